/*
 * Loads a native library on the host activity's UI thread: show() posts this object there and
 * run() calls System.loadLibrary, logging any failure. Separately, a static, cached log directory
 * is resolved and passed to a native method.
 */
package ru.obmenia.ethernetscanner;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;

public class Adapter1c implements Runnable {
    private static final String TAG = "Adapter1c";

    Activity mActivity;
    Context mcontext;

    private static int pp;
    long mCallObject;

    public Adapter1c(Activity activity, long callObject) {
        mActivity = activity;
        mCallObject = callObject;
        Log.w(TAG, "Adapter1c() ctor");
    }

    private static String logDir = null;

    /**
     * The first call fixes the path for the whole process, and later calls ignore their context.
     * Preference goes to app-specific external storage, falling back to internal files; mkdirs
     * results are unchecked.
     */
    public static String getLogDir(Context context) {
        if (logDir == null) {
            File dir = context
                    .getExternalFilesDir("EthernetScanner1CDriver");
            if (dir != null) {
                dir.mkdirs();
                logDir = dir.getAbsolutePath();
                return logDir;
            }
            // No external storage available: fall back to internal files dir
            dir = new File(context.getFilesDir(),
                    "PrimSmEthernetScanner1CDriver");
            dir.mkdirs();
            logDir = dir.getAbsolutePath();
        }
        return logDir;
    }

    /**
     * The native method links only after the library has loaded, as run() does; before that this
     * call throws UnsatisfiedLinkError.
     */
    public void initLogDir(Context context) {
        nativeSetLogDir(getLogDir(context));
    }

    private native void nativeSetLogDir(String logDir);

    Context context;
    boolean fSN = false;
    int ErrorCode = 0;
    String ModulName = "Adapter1c";
    String FuncName = "";
    String ExceptionText = "";
    String SerialNumber = "";

    public void show() {
    	try {
    		mActivity.runOnUiThread(this);
    	} catch ( Throwable err ) {
    
    	}
    }

    public void run() {
        try {            
            System.loadLibrary("ru_obmenia_EthernetScanner");
        } catch (Throwable t) {
            Log.e(TAG, "loadLibrary failed", t);
        }
    }
}
