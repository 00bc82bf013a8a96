/*
 * Flattens an OpenSDK response into a Bundle keyed by BundleKeys. Every response gives its code
 * and, when non-null, its message; a TransResponse adds its transaction fields.
 */
package ru.galtatra.bridge;

import android.os.Bundle;

import java.util.ArrayList;

import ru.galtatra.opensdk.BaseResponse;
import ru.galtatra.opensdk.TransResponse;

/** Преобразует типизированный ответ OpenSDK в Bundle для JNI-моста. */
public final class OpenSdkResponseEncoder {

    /** Кодирует ответ OpenSDK в Bundle для JNI-моста. */
    public static Bundle encode(BaseResponse response) {
        Bundle result = new Bundle();
        result.putInt(BundleKeys.RSP_CODE, response.getRspCode());
        putIfNotNull(result, BundleKeys.RSP_MSG, response.getRspMsg());

        // Other response types carry only the code and message.
        if (response instanceof TransResponse) {
            TransResponse transResponse = (TransResponse) response;
            result.putInt(BundleKeys.OPER_TYPE, transResponse.getOperType());
            // String fields are left out when null, so a missing key means the response had no
            // value; the int and long fields are always written.
            putIfNotNull(result, BundleKeys.CARD_NO, transResponse.getCardNo());
            result.putLong(BundleKeys.VOUCHER_NO, transResponse.getVoucherNo());
            putIfNotNull(result, BundleKeys.REF_NO, transResponse.getRefNo());
            putIfNotNull(result, BundleKeys.AUTH_CODE, transResponse.getAuthCode());
            putIfNotNull(result, BundleKeys.AMOUNT_ACT, transResponse.getAmount());
            putIfNotNull(result, BundleKeys.TRANS_TIME, transResponse.getTransTime());
            putIfNotNull(result, BundleKeys.PAYMENT_SYS, transResponse.getPaymentSystemName());
            result.putInt(BundleKeys.CARD_TYPE, transResponse.getCardType());
            putIfNotNull(result, BundleKeys.REPORT_TEXT, transResponse.getReportTextData());

            ArrayList<String> reportList = transResponse.getReportListData();
            // A null or empty report list leaves REPORT_LIST out instead of storing an empty list.
            if (reportList != null && !reportList.isEmpty()) {
                result.putStringArrayList(BundleKeys.REPORT_LIST, reportList);
            }
        }
        return result;
    }

    /**
     * Bundle accepts null strings, so this check is what keeps absent values out of the key set.
     */
    private static void putIfNotNull(Bundle result, String key, String value) {
        if (value != null) result.putString(key, value);
    }

    private OpenSdkResponseEncoder() {
    }
}
