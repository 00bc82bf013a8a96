/*
 * Stand-in for the payment app's OpenSDK (no registry serves it): service operation of the given
 * type (1 = emergency cancel of the last transaction).
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

public class ServiceMsg {
    public static final String COMMAND = "SERVICE";

    public static class Request extends BaseRequest {
        private int serviceType;

        public void setServiceType(int serviceType) { this.serviceType = serviceType; }

        @Override
        String command() { return ServiceMsg.COMMAND; }

        @Override
        protected Bundle toBundle(Bundle extras) {
            super.toBundle(extras).putInt(SERVICE_TYPE, serviceType);
            return extras;
        }
    }
}
