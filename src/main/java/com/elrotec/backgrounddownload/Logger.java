/*
 * Sends debug and error messages to Android's log under one shared tag, so all of this library's
 * output can be filtered together.
 */
package com.elrotec.backgrounddownload;

import android.util.Log;

public class Logger
{
    private static final String TAG = "BackGroundDownload";

    public static void d1( String message )
    {
        Log.d( TAG, message );
    }

    public static void e( String message )
    {
        Log.e( TAG, message );
    }
}
