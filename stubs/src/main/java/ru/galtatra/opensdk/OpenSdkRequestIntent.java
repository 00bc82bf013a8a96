/*
 * Stand-in for the payment app's OpenSDK (no registry serves it): the Intent that asks the
 * payment app to run a request (implicit ACTION, request fields as extras).
 */
package ru.galtatra.opensdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class OpenSdkRequestIntent {
    public static final String ACTION = "ru.galtatra.opensdk.action.TRANSACTION";
    public static final String CALLER = "caller_package";

    private OpenSdkRequestIntent() {
    }

    public static Intent create(Activity activity, BaseRequest request) {
        Log.i("OpenSdk", request.toLog());
        return new Intent(ACTION).putExtras(request.toBundle(new Bundle()))
                .putExtra(CALLER, activity.getPackageName());
    }
}
