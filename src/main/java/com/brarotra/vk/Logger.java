/*
 * Writes messages to the Android log under one fixed tag. Debug and every Error overload stay
 * silent while the static flag is off, and the flag starts out true.
 */
package com.brarotra.vk;

import android.util.Log;

public final class Logger {
    private static final String _TAG = "BraroTra.VKBridge";
    private static boolean _enable = true;
    public static void SetEnable(boolean enable){
        // Logged before the change and without checking the flag, so a call that disables logging
        // still shows up.
        Log.d(_TAG, "Logger.SetEnable enable=" + enable);
        _enable = enable;
    }

    public static void Debug(String sText){
        if(_enable){
            Log.d(_TAG,sText);
        }
    }
    public static void Error(String sText){
        Error(sText, null);
    }

    public static void Error(Exception e) {
        Error("", e);
    }

    public static void Error(String sText, Exception e){
        if(_enable){
            if(e==null){
                Log.e(_TAG,sText);
            }
            else{
                Log.e(_TAG,sText, e);
            }
        }
    }
}
