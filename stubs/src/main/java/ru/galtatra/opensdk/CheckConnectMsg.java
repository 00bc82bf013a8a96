/*
 * Stand-in for the payment app's OpenSDK (no registry serves it): connection check.
 */
package ru.galtatra.opensdk;

public class CheckConnectMsg {
    public static final String COMMAND = "CHECK_CONNECT";

    public static class Request extends BaseRequest {
        @Override
        String command() { return CheckConnectMsg.COMMAND; }
    }
}
