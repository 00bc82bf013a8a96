/*
 * Stand-in for the payment app's OpenSDK (no registry serves it): base of the typed requests.
 * A request travels to the payment app as Intent extras: its command plus its own fields.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

public abstract class BaseRequest {
    public static final String COMMAND = "command", AMOUNT = "amount", CURRENCY = "currency",
            PHONE = "phone", EMAIL = "email", ORG_AMOUNT = "org_amount", AUTH_CODE = "auth_code",
            ORG_REF_NO = "org_ref_no", VOUCHER_NO = "voucher_no", SERVICE_TYPE = "service_type";

    abstract String command();

    protected void fromBundle(Bundle extras) {
    }

    protected Bundle toBundle(Bundle extras) {
        extras.putString(COMMAND, command());
        return extras;
    }

    protected String toLog() {
        return "Command = " + command();
    }
}
