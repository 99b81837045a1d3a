/*
 * Reads the member from the default shared preferences, the same store that setting reads
 * serverUrl from.
 */
package com.quasarix.otoreport.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

/** The logged-in member, as the login of the larger program stores it: idmem and kunci. */
public class SessionManager {

    private final SharedPreferences pref;

    private SessionManager(Context context) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each call builds a new manager, but all of them read the one default store, so any instance
     * sees the same values.
     */
    public static SessionManager getInstance(Context context) {
        return new SessionManager(context);
    }

    public HashMap<String, String> getSessionDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        // A key never stored maps to null instead of being absent, so the map always holds both
        // keys.
        user.put("idmem", pref.getString("idmem", null));
        user.put("kunci", pref.getString("kunci", null));
        return user;
    }
}
