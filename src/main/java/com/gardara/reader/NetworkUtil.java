/*
 * Reports whether the active network has internet capability, and treats any case it cannot judge
 * as online.
 */
package com.gardara.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** 网络可用判断：当前网络具备互联网能力才算；无法判断时按在线处理 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    public static boolean isOnline(Context c) {
        // A null context, a missing service or an exception means online, so callers never block
        // the user on a failed check.
        if (c == null) return true;
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Network n = cm.getActiveNetwork();
            // No active network is the only definite offline answer apart from a network that
            // lacks internet capability.
            if (n == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable ignore) {
            return true;
        }
    }
}
