/*
 * Calls the server at the base URL that setting reads. getProductList joins that URL with the
 * produk path and encoded parameters, fetches the body through RequestHelper and parses it as a
 * JSON object; isValidJson checks whether text parses as an object or an array.
 */
package com.quasarix.otoreport.library;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

public class ApiClient {

    private final Context context;
    private final RequestHelper requestHelper = new RequestHelper();

    public ApiClient(Context context) {
        this.context = context;
    }

    public boolean isValidJson(String text) {
        try {
            new JSONObject(text);
        } catch (JSONException e) {
            // Tried only after object parsing fails, so "[1]" gives true and "abc" false.
            try {
                new JSONArray(text);
            } catch (JSONException e2) {
                return false;
            }
        }
        return true;
    }

    /** The member's products ("0101"), or null when the request fails. */
    public JSONObject getProductList(String memberId, String regId) {
        try {
            // A null regId is sent as an empty value, while memberId must not be null.
            String url = new setting(context).serverUrl + "produk?idmem=" + URLEncoder.encode(memberId, "UTF-8")
                    + "&regid=" + URLEncoder.encode(regId == null ? "" : regId, "UTF-8");
            return new JSONObject(requestHelper.get(url));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
