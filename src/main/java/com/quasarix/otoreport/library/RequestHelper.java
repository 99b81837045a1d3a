/*
 * Blocking HTTP GET that returns the response body as UTF-8 text.
 */
package com.quasarix.otoreport.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestHelper {

    /** GETs the URL and returns the body; an answer other than 2xx throws an IOException. */
    public String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream sends the request and throws IOException for an error status, before any
        // body is read.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        try {
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so "\r\n" and "\n" both come back as '\n' and a
                // non-empty body always ends with one.
                body.append(line).append('\n');
            }
            return body.toString();
        } finally {
            reader.close();
        }
    }
}
