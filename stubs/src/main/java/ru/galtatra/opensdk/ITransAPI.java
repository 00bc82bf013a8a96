/*
 * Stand-in for the payment app's OpenSDK (no registry serves it): decodes the payment app's
 * answer handed to onActivityResult; null when the answer is not an OpenSDK response.
 */
package ru.galtatra.opensdk;

import android.content.Intent;

public interface ITransAPI {
    BaseResponse onResult(int requestCode, int resultCode, Intent data);
}
