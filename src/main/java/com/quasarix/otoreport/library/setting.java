package com.quasarix.otoreport.library;

import android.content.Context;
import android.preference.PreferenceManager;

import com.otoreport.pay2payapp.R;

/** The app's settings: serverUrl, the server's base URL, ending with a slash. */
public class setting {

    public String serverUrl;

    public setting(Context context) {
        serverUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("serverUrl", context.getString(R.string.server_url));
    }
}
