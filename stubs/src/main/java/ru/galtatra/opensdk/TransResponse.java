/*
 * Stand-in for the payment app's OpenSDK (no registry serves it): the response of a card
 * transaction or report, read from the payment app's result extras under these keys.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

import java.util.ArrayList;

public class TransResponse extends BaseResponse {
    public static final String OPER_TYPE = "oper_type", CARD_NO = "card_no", VOUCHER_NO = "voucher_no",
            REF_NO = "ref_no", AUTH_CODE = "auth_code", AMOUNT = "amount", TRANS_TIME = "trans_time",
            PAYMENT_SYSTEM = "payment_system", CARD_TYPE = "card_type", REPORT_TEXT = "report_text",
            REPORT_LIST = "report_list";

    private final Bundle e;

    TransResponse(Bundle extras) {
        super(extras);
        e = extras;
    }

    public int getOperType() { return e.getInt(OPER_TYPE); }
    public String getCardNo() { return e.getString(CARD_NO); }
    public long getVoucherNo() { return e.getLong(VOUCHER_NO); }
    public String getRefNo() { return e.getString(REF_NO); }
    public String getAuthCode() { return e.getString(AUTH_CODE); }
    public String getAmount() { return e.getString(AMOUNT); }
    public String getTransTime() { return e.getString(TRANS_TIME); }
    public String getPaymentSystemName() { return e.getString(PAYMENT_SYSTEM); }
    public int getCardType() { return e.getInt(CARD_TYPE); }
    public String getReportTextData() { return e.getString(REPORT_TEXT); }
    public ArrayList<String> getReportListData() { return e.getStringArrayList(REPORT_LIST); }
}
