/*
 * The player's log: every component writes its trace lines here; they go to the Android log.
 */
package com.e1c.player;

import android.util.Log;

public class PLogger
{
  public static final String TAG = "1C-Player";

  public static void write( String message ) {
    Log.i( TAG, "" + message );
  }
}
