/*
 * Answers whether the active network is connected and is either wifi or mobile.
 */
package com.android.aserver.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {

    /**
     * Check whether the device has an active wifi or mobile connection.
     */
    public static boolean isConnected(Context ctx) {
        try {
            ConnectivityManager connectMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netinfo = connectMgr.getActiveNetworkInfo();
            // Other transports, such as Ethernet, count as offline even when connected. No active
            // network gives null and so false.
            if(netinfo != null && netinfo.isConnected() && (netinfo.getType() == ConnectivityManager.TYPE_WIFI || netinfo.getType() == ConnectivityManager.TYPE_MOBILE))
                return true;
            else
                return false;
        }
        catch (Exception e)
        {
            // Any failure, such as a missing connectivity service, is printed and treated as
            // offline.
            e.printStackTrace();
            return false;
        }
    }
}
