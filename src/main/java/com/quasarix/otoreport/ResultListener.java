/*
 * Callback for a finished request: the parsed response plus id, result and message strings.
 */
package com.quasarix.otoreport;

import org.json.JSONObject;

public interface ResultListener {
    void onResult(JSONObject response, String id, String result, String message);
}
