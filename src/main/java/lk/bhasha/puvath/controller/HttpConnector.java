/*
 * Performs blocking HTTP GET and form POST requests through HttpURLConnection and reads the whole
 * response body as UTF-8 text. GET first checks connectivity through Deserializer and reports both
 * offline and failure as the NO_CONNECTION sentinel. POST skips that check and reports failure as
 * null. Both share readBody, which always disconnects.
 */
package lk.bhasha.puvath.controller;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP requests that return the answer's body as text.
 */
public class HttpConnector {

    /**
     * Package-private so that Deserializer.getServerResponse can compare against it and turn it
     * into null.
     */
    static final String NO_CONNECTION = "no_connection";

    /**
     * GETs the url. Gives "no_connection" when the device is offline or the request fails.
     */
    public String doGet(String url, Context context) {
        if (!Deserializer.hasConnection(context)) {
            return NO_CONNECTION;
        }
        try {
            // HttpURLConnection throws from getInputStream for HTTP error statuses, so a 404 or
            // 500 also comes back as NO_CONNECTION.
            return readBody((HttpURLConnection) new URL(url).openConnection());
        } catch (IOException e) {
            return NO_CONNECTION;
        }
    }

    /**
     * POSTs names[i]=values[i] form-urlencoded and gives the body of the answer, null when the
     * request fails.
     */
    public String postNameValue(String url, String[] names, String[] values) {
        try {
            StringBuilder form = new StringBuilder();
            // Names and values are paired by index, so values needs at least names.length entries.
            for (int i = 0; i < names.length; i++) {
                if (i > 0) {
                    form.append('&');
                }
                // URLEncoder turns spaces into +. Names {"a","b"} with values {"x y","1"} give
                // "a=x+y&b=1".
                form.append(URLEncoder.encode(names[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(values[i], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            return readBody(connection);
        } catch (IOException e) {
            return null;
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } finally {
            // The finally block disconnects even when reading throws. The exception still reaches
            // the caller.
            connection.disconnect();
        }
    }
}
