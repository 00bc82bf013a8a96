/*
 * Extends the generic refund request with a transaction identifier carried in an Android Bundle
 * under the "transaction_id_compass" key. fromBundle and toBundle call the parent first, so the
 * shared refund fields are handled before the extra field, and toLog appends it to the parent's
 * log text.
 */
package ru.galtatra.opensdk.compass;

import android.os.Bundle;

import ru.galtatra.opensdk.IntentUtil;
import ru.galtatra.opensdk.RefundMsg;

public class RefundCompassMsg {
    public static class Request extends RefundMsg.Request {

        private String transactionId;

        public Request() {
        }

        /**
         * Reads every field, inherited ones included, from the given extras through the overriding
         * fromBundle.
         */
        public Request(Bundle extras) {
            fromBundle(extras);
        }

        public String getTransactionId() {
            return transactionId;
        }

        public void setTransactionId(String transactionId) {
            this.transactionId = transactionId;
        }

        @Override
        protected void fromBundle(Bundle extras) {
            super.fromBundle(extras);
            // Uses the same key that toBundle writes, so a value survives a round trip through a
            // Bundle.
            transactionId = IntentUtil.getStringExtra(extras, "transaction_id_compass");

        }

        @Override
        protected Bundle toBundle(Bundle extras) {
            Bundle result = super.toBundle(extras);
            result.putString("transaction_id_compass", transactionId);

            return result;
        }

        @Override
        public String toLog() {
            return super.toLog() + "\n"
                    + "Transaction Id = " + transactionId;
        }
    }
}
