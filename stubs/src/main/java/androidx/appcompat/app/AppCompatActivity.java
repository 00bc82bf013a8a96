/*
 * Stand-in for the AndroidX AppCompat library's AppCompatActivity (its AAR is served by no
 * reachable registry): a plain android.app.Activity, enough for what MainActivity calls
 * (onCreate, setContentView, findViewById).
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
