/*
 * Stand-in for the payment app's OpenSDK (no registry serves it): a response read from the
 * payment app's result extras (code 0 = success).
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

public class BaseResponse {
    public static final String RSP_CODE = "rsp_code";
    public static final String RSP_MSG = "rsp_msg";

    private final int rspCode;
    private final String rspMsg;

    BaseResponse(Bundle extras) {
        rspCode = extras.getInt(RSP_CODE);
        rspMsg = extras.getString(RSP_MSG);
    }

    public int getRspCode() {
        return rspCode;
    }

    public String getRspMsg() {
        return rspMsg;
    }
}
