/*
 * Shared string keys for the Bundles that pass between the bridge, the fragment, the request
 * builder and the response encoder. OpenSdkRequestBuilder reads the request keys.
 * OpenSdkResponseEncoder and the fragment's untyped fallback write the response keys. The two
 * extras name the fragment's arguments.
 */
package ru.galtatra.bridge;

/** Ключи Bundle, используемые JNI-мостом. */
public final class BundleKeys {

    // Управление
    public static final String OP_TYPE = "opType";
    public static final String KIOSK_MODE = "kioskMode";
    /**
     * Only copied into the pending-operation record by writePending, which writes "?" when the key
     * is absent.
     */
    public static final String REQUEST_ID = "requestId";

    // Значения OP_TYPE
    public static final String OP_SALE = "SALE";
    public static final String OP_REFUND = "REFUND";
    public static final String OP_CANCEL = "CANCEL";
    public static final String OP_SETTLE = "SETTLE";
    public static final String OP_EMERGENCY = "EMERGENCY";
    public static final String OP_CHECK_CONNECT = "CHECK_CONNECT";
    /**
     * OpenSdkRequestBuilder returns null for this value, so the fragment reports it as unsupported
     * with code -29.
     */
    public static final String OP_INTERRUPT = "INTERRUPT";

    // Запрос (request)
    public static final String AMOUNT = "amount";
    public static final String CURRENCY = "currency";
    public static final String REF_NO = "refNo";
    public static final String VOUCHER_NO = "voucherNo";
    public static final String ORG_AMOUNT = "orgAmount";
    public static final String AUTH_CODE = "authCode";
    public static final String ORG_REF_NO = "orgRefNo";
    public static final String SERVICE_TYPE = "serviceType";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";

    // Ответ (response)
    public static final String RSP_CODE = "rspCode";
    public static final String RSP_MSG = "rspMsg";
    public static final String OPER_TYPE = "operType";
    public static final String CARD_NO = "cardNo";
    public static final String CARD_TYPE = "cardType";
    /**
     * Holds the actual amount from a response as a string, kept apart from the request's long
     * AMOUNT.
     */
    public static final String AMOUNT_ACT = "amountActual";
    public static final String PAYMENT_SYS = "paymentSystem";
    public static final String TERMINAL_ID = "terminalId";
    public static final String TRANS_TIME = "transTime";
    public static final String REPORT_TEXT = "reportText";
    public static final String REPORT_LIST = "reportList";

    // Внутренние Intent-extras вида «ru.galtatra.bridge.*»
    public static final String EXTRA_OP_ID = "ru.galtatra.bridge.OP_ID";
    /**
     * Both extras are keys of the fragment's argument Bundle, which wraps the request Bundle.
     */
    public static final String EXTRA_REQUEST = "ru.galtatra.bridge.REQUEST";

    private BundleKeys() {
    }
}
