/*
 * Stand-in for the payment app's OpenSDK (no registry serves it): cancel (void) of an earlier
 * transaction found by voucher number or reference number.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

public class CancelMsg {
    public static final String COMMAND = "CANCEL";

    public static class Request extends BaseRequest {
        private final Bundle fields = new Bundle();

        public void setVoucherNo(int voucherNo) { fields.putInt(VOUCHER_NO, voucherNo); }
        public void setAmount(long amount) { fields.putLong(AMOUNT, amount); }
        public void setAuthCode(String authCode) { fields.putString(AUTH_CODE, authCode); }
        public void setOrgRefNo(String orgRefNo) { fields.putString(ORG_REF_NO, orgRefNo); }
        public void setCurrency(String currency) { fields.putString(CURRENCY, currency); }

        @Override
        String command() { return CancelMsg.COMMAND; }

        @Override
        protected Bundle toBundle(Bundle extras) {
            super.toBundle(extras).putAll(fields);
            return extras;
        }
    }
}
