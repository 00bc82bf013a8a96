/*
 * Stand-in for the payment app's OpenSDK (no registry serves it): card sale request.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

public class SaleMsg {
    public static final String COMMAND = "SALE";

    public static class Request extends BaseRequest {
        private long amount;
        private String currencyCode, phoneNumber, mailAddress;

        public void setAmount(long amount) { this.amount = amount; }
        public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
        public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
        public void setMailAddress(String mailAddress) { this.mailAddress = mailAddress; }

        @Override
        String command() { return SaleMsg.COMMAND; }

        @Override
        protected Bundle toBundle(Bundle extras) {
            super.toBundle(extras).putLong(AMOUNT, amount);
            extras.putString(CURRENCY, currencyCode);
            extras.putString(PHONE, phoneNumber);
            extras.putString(EMAIL, mailAddress);
            return extras;
        }

        @Override
        protected String toLog() { return super.toLog() + "\nAmount = " + amount + " " + currencyCode; }
    }
}
