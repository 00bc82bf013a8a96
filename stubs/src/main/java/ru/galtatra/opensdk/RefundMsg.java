/*
 * Stand-in for the payment app's OpenSDK (no registry serves it): refund request, optionally
 * naming the original transaction (amount, auth code, reference number).
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

public class RefundMsg {
    public static final String COMMAND = "REFUND";

    public static class Request extends BaseRequest {
        private long amount, orgAmount;
        private String currency, authCode, orgRefNo;

        public void setAmount(long amount) { this.amount = amount; }
        public void setCurrency(String currency) { this.currency = currency; }
        public void setOrgAmount(long orgAmount) { this.orgAmount = orgAmount; }
        public void setAuthCode(String authCode) { this.authCode = authCode; }
        public void setOrgRefNo(String orgRefNo) { this.orgRefNo = orgRefNo; }

        @Override
        String command() { return RefundMsg.COMMAND; }

        @Override
        protected void fromBundle(Bundle extras) {
            amount = extras.getLong(AMOUNT);
            orgAmount = extras.getLong(ORG_AMOUNT);
            currency = IntentUtil.getStringExtra(extras, CURRENCY);
            authCode = IntentUtil.getStringExtra(extras, AUTH_CODE);
            orgRefNo = IntentUtil.getStringExtra(extras, ORG_REF_NO);
        }

        @Override
        protected Bundle toBundle(Bundle extras) {
            super.toBundle(extras).putLong(AMOUNT, amount);
            extras.putLong(ORG_AMOUNT, orgAmount);
            extras.putString(CURRENCY, currency);
            extras.putString(AUTH_CODE, authCode);
            extras.putString(ORG_REF_NO, orgRefNo);
            return extras;
        }

        @Override
        protected String toLog() {
            return super.toLog() + "\nAmount = " + amount + " " + currency + "\nOrg ref no = " + orgRefNo;
        }
    }
}
