/*
 * Forwards info messages to android.util.Log.i, keeping the tag.
 */
package com.ralvalor.reckon.common;

/**
 * 日志输出，交给 android.util.Log
 */
public class Log {

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
