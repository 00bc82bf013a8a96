/*
 * Stand-in for the payment app's OpenSDK (no registry serves it): settlement (end of day).
 */
package ru.galtatra.opensdk;

public class SettleMsg {
    public static final String COMMAND = "SETTLE";

    public static class Request extends BaseRequest {
        @Override
        String command() { return SettleMsg.COMMAND; }
    }
}
