/*
 * Maps the opType string of a request Bundle to the matching OpenSDK request object, copying only
 * the fields that operation uses. OpenSdkBridgeFragment calls build once per operation and treats
 * null as an unsupported type.
 */
package ru.galtatra.bridge;

import android.os.Bundle;

import ru.galtatra.opensdk.BaseRequest;
import ru.galtatra.opensdk.CancelMsg;
import ru.galtatra.opensdk.CheckConnectMsg;
import ru.galtatra.opensdk.RefundMsg;
import ru.galtatra.opensdk.SaleMsg;
import ru.galtatra.opensdk.ServiceMsg;
import ru.galtatra.opensdk.SettleMsg;

/**
 * Преобразует Bundle Java-слоя в типизированный BaseRequest OpenSDK.
 *
 * <p>Используются ключи {@link BundleKeys}.</p>
 */
public final class OpenSdkRequestBuilder {

    private OpenSdkRequestBuilder() {
    }

    public static BaseRequest build(Bundle p) {
        // A missing opType becomes "", which falls to default and yields null, the same as
        // INTERRUPT.
        switch (p.getString(BundleKeys.OP_TYPE, "")) {
            case BundleKeys.OP_SALE: return buildSale(p);
            case BundleKeys.OP_REFUND: return buildRefund(p);
            case BundleKeys.OP_CANCEL: return buildCancel(p);
            // Settle and connection check take no parameters from the Bundle.
            case BundleKeys.OP_SETTLE: return new SettleMsg.Request();
            case BundleKeys.OP_EMERGENCY: return buildEmergency(p);
            case BundleKeys.OP_CHECK_CONNECT: return new CheckConnectMsg.Request();
            case BundleKeys.OP_INTERRUPT:
            default: return null;
        }
    }

    private static SaleMsg.Request buildSale(Bundle p) {
        SaleMsg.Request request = new SaleMsg.Request();
        // getLong gives 0 when the amount key is absent; currency falls back to "643" when absent.
        request.setAmount(p.getLong(BundleKeys.AMOUNT));
        request.setCurrencyCode(p.getString(BundleKeys.CURRENCY, "643"));
        // Phone and email are set only when their keys are present, leaving the request's own
        // values otherwise.
        if (p.containsKey(BundleKeys.PHONE)) request.setPhoneNumber(p.getString(BundleKeys.PHONE));
        if (p.containsKey(BundleKeys.EMAIL)) request.setMailAddress(p.getString(BundleKeys.EMAIL));
        return request;
    }

    private static RefundMsg.Request buildRefund(Bundle p) {
        RefundMsg.Request request = new RefundMsg.Request();
        request.setAmount(p.getLong(BundleKeys.AMOUNT));
        // Refund sets currency through setCurrency, while sale uses setCurrencyCode; the
        // original-transaction fields below are copied only when present.
        request.setCurrency(p.getString(BundleKeys.CURRENCY, "643"));
        if (p.containsKey(BundleKeys.ORG_AMOUNT)) request.setOrgAmount(p.getLong(BundleKeys.ORG_AMOUNT));
        if (p.containsKey(BundleKeys.AUTH_CODE)) request.setAuthCode(p.getString(BundleKeys.AUTH_CODE));
        if (p.containsKey(BundleKeys.ORG_REF_NO)) request.setOrgRefNo(p.getString(BundleKeys.ORG_REF_NO));
        return request;
    }

    private static CancelMsg.Request buildCancel(Bundle p) {
        CancelMsg.Request request = new CancelMsg.Request();
        // Every cancel field is optional, and unlike sale and refund the currency gets no default;
        // the voucher number is read as an int.
        if (p.containsKey(BundleKeys.VOUCHER_NO)) request.setVoucherNo(p.getInt(BundleKeys.VOUCHER_NO));
        if (p.containsKey(BundleKeys.AMOUNT)) request.setAmount(p.getLong(BundleKeys.AMOUNT));
        if (p.containsKey(BundleKeys.AUTH_CODE)) request.setAuthCode(p.getString(BundleKeys.AUTH_CODE));
        if (p.containsKey(BundleKeys.ORG_REF_NO)) request.setOrgRefNo(p.getString(BundleKeys.ORG_REF_NO));
        if (p.containsKey(BundleKeys.CURRENCY)) request.setCurrency(p.getString(BundleKeys.CURRENCY));
        return request;
    }

    private static ServiceMsg.Request buildEmergency(Bundle p) {
        ServiceMsg.Request request = new ServiceMsg.Request();
        // Service type is 1 when the Bundle does not set it.
        request.setServiceType(p.getInt(BundleKeys.SERVICE_TYPE, 1));
        return request;
    }
}
