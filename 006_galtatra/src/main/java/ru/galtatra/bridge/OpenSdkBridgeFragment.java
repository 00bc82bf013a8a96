/*
 * Runs one operation. It builds a typed request from its argument Bundle, starts the external
 * activity for result, decodes the returned Intent and hands at most one result or error to native
 * code before removing itself. The started flag, which is also saved in instance state, keeps
 * onResume from launching twice. The delivered flag stops later paths from reporting again, and
 * each delivery clears the bridge's pending record. Because the instance is retained, its fields
 * survive Activity recreation, while the API object is rebuilt on every attach.
 */
package ru.galtatra.bridge;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ru.galtatra.opensdk.BaseRequest;
import ru.galtatra.opensdk.BaseResponse;
import ru.galtatra.opensdk.ITransAPI;
import ru.galtatra.opensdk.OpenSdkRequestIntent;
import ru.galtatra.opensdk.TransAPIFactory;

/** Скрытый фрагмент, запускающий операцию OpenSDK в BFA. */
public final class OpenSdkBridgeFragment extends Fragment {

    private static final String TAG = "OpenSdkBridgeFragment";
    private static final String STATE_STARTED = "started";

    private long opId;
    private ITransAPI api;
    /**
     * True once a launch was attempted. It is restored from saved state, so a recreated fragment
     * does not start the operation again.
     */
    private boolean started;
    /**
     * Set by the first deliverResult or deliverError. It also makes onResume skip the launch after
     * onCreate has already reported missing arguments.
     */
    private boolean delivered;

    public static OpenSdkBridgeFragment create(long opId, Bundle request) {
        OpenSdkBridgeFragment fragment = new OpenSdkBridgeFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(BundleKeys.EXTRA_OP_ID, opId);
        arguments.putBundle(BundleKeys.EXTRA_REQUEST, request);
        fragment.setArguments(arguments);
        // Keeps this instance, with its opId, started and delivered values, across Activity
        // recreation so the result returns to the same object.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created on each attach so it is bound to the current Activity; onActivityResult decodes
        // through it.
        api = TransAPIFactory.createTransAPI(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            deliverError(-1002, "Параметры фрагмента OpenSDK отсутствуют");
            removeSelf();
            return;
        }
        opId = arguments.getLong(BundleKeys.EXTRA_OP_ID);
        started = savedInstanceState != null && savedInstanceState.getBoolean(STATE_STARTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (started || delivered) return;
        started = true;
        Bundle opParams = getArguments().getBundle(BundleKeys.EXTRA_REQUEST);
        if (opParams == null) {
            deliverError(-1002, "Запрос OpenSDK отсутствует");
            removeSelf();
            return;
        }
        try {
            BaseRequest request = OpenSdkRequestBuilder.build(opParams);
            // build returns null for INTERRUPT, for a missing opType and for any unknown value.
            if (request == null) {
                deliverError(-29,
                        "Неподдерживаемый тип операции: "
                                + opParams.getString(BundleKeys.OP_TYPE, "?"));
                removeSelf();
                return;
            }
            // onActivityResult checks request code 100 again and treats any other code as an
            // error.
            startActivityForResult(OpenSdkRequestIntent.create(getActivity(), request), 100);
            Log.i(TAG, "Запрос BFA отправлен: opId=" + opId);
        } catch (ActivityNotFoundException e) {
            deliverError(-1001, "Приложение BFA не найдено");
            removeSelf();
        } catch (RuntimeException | LinkageError e) {
            deliverError(-1002,
                    "Не удалось запустить операцию OpenSDK: " + e);
            removeSelf();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_STARTED, started);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 100) {
            deliverError(-1002,
                    "Неожиданный код ответа OpenSDK: " + requestCode);
            removeSelf();
            return;
        }
        try {
            // A null Intent is reported as -21, and removeSelf still runs from the finally block.
            if (data == null) {
                deliverError(-21, "BFA не вернул данные операции");
                return;
            }
            // When the API gives no typed response, the raw extras are tried instead.
            BaseResponse response = api.onResult(requestCode, resultCode, data);
            if (response != null) {
                Bundle result = OpenSdkResponseEncoder.encode(response);
                deliverResult(response.getRspCode(), response.getRspMsg(), result);
            } else {
                deliverUntypedResult(data);
            }
        } catch (RuntimeException | LinkageError e) {
            deliverError(-1002,
                    "Не удалось обработать ответ BFA: " + e);
        } finally {
            removeSelf();
        }
    }

    /**
     * Falls back to the raw "response_code" and "response_message" extras; without a code the
     * reply becomes error -21. For example, extras holding code 0 and no message give a result
     * Bundle with only RSP_CODE = 0.
     */
    private void deliverUntypedResult(Intent data) {
        Bundle raw = data.getExtras();
        if (raw != null && raw.containsKey("response_code")) {
            int rspCode = raw.getInt("response_code");
            String rspMsg = raw.getString("response_message");
            Bundle result = new Bundle();
            result.putInt(BundleKeys.RSP_CODE, rspCode);
            if (rspMsg != null) result.putString(BundleKeys.RSP_MSG, rspMsg);
            deliverResult(rspCode, rspMsg, result);
            return;
        }
        deliverError(-21,
                "OpenSDK не распознал ответ BFA");
    }

    private void deliverResult(int rspCode, String rspMsg, Bundle result) {
        // Keeps native code from getting a second callback for the same opId, e.g. an error after
        // a result.
        if (delivered) return;
        delivered = true;
        GaltatraOpenSdkBridge.get().clearPending();
        Log.i(TAG, "Ответ BFA получен: opId=" + opId + ", код=" + rspCode);
        OpenSdkBridgeNative.onResult(opId, rspCode, rspMsg, result);
    }

    private void deliverError(int rspCode, String rspMsg) {
        if (delivered) return;
        delivered = true;
        GaltatraOpenSdkBridge.get().clearPending();
        Log.w(TAG, "Ошибка операции: opId=" + opId + ", код=" + rspCode
                + ", сообщение=" + rspMsg);
        OpenSdkBridgeNative.onError(opId, rspCode, rspMsg);
    }

    /**
     * commitAllowingStateLoss lets the removal go through after the Activity has saved its state,
     * where a plain commit would throw. The isAdded check skips a fragment that is not attached.
     */
    private void removeSelf() {
        Activity activity = getActivity();
        if (activity != null && isAdded()) {
            activity.getFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
        }
    }
}
