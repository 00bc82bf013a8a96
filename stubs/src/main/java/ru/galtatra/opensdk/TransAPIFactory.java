/*
 * Stand-in for the payment app's OpenSDK (no registry serves it): builds the ITransAPI that reads
 * the payment app's result extras; a connection check gives a plain BaseResponse.
 */
package ru.galtatra.opensdk;

import android.app.Activity;
import android.os.Bundle;

public final class TransAPIFactory {
    private TransAPIFactory() {
    }

    public static ITransAPI createTransAPI(Activity activity) {
        return (requestCode, resultCode, data) -> {
            Bundle extras = data == null ? null : data.getExtras();
            if (extras == null || !extras.containsKey(BaseResponse.RSP_CODE)) return null;
            return CheckConnectMsg.COMMAND.equals(extras.getString(BaseRequest.COMMAND))
                    ? new BaseResponse(extras) : new TransResponse(extras);
        };
    }
}
