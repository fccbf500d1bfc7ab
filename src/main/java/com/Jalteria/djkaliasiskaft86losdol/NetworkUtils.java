package com.Jalteria.djkaliasiskaft86losdol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * True when the ConnectivityManager reports a connected active network. It uses the
     * application context that AudioplayerApplication keeps.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                AudioplayerApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null != manager ? manager.getActiveNetworkInfo() : null;
        return null != info && info.isConnected();
    }
}
