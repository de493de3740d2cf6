/*
 * Builds the base URL for the client API from the ip and port saved in shared preferences. A
 * built-in default replaces either value when its key is missing or empty. Each call also
 * overwrites the static ip and port fields.
 */
package com.ralvalor.reckon.api;

import android.content.Context;

import com.ralvalor.reckon.share.SharePrefUtil;

public class Constants {
    private static String ip;
    private static String port;

    public static String getServerAddress(Context context) {
        String ipSp = SharePrefUtil.getString(context, "ip", "192.168.22.213");
        String portSp = SharePrefUtil.getString(context, "port", "8030");
        ip = ipSp.isEmpty()?"192.168.22.213":ipSp;
        port = portSp.isEmpty()?"8030":portSp;
        return "http://"+ip+":"+port+"/as/clientSdkApi/";
    }
}
