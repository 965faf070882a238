/*
 * Used in two steps: connect() opens the connection and, for a POST, sends the UTF-8 form body;
 * readResponse() then reads the whole body into memory and disconnects. A failure in connect() is
 * logged and leaves the connection null, so readResponse() returns null without touching the
 * network. Callers can therefore tell "answered 200" apart from every other outcome only by
 * checking the result for null. An empty 200 body gives a zero-length array, not null.
 */
package app.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One request to the app's server: a GET, or a form POST when a form is given. readResponse()
 * gives the body when the server answers 200, else null; nothing is thrown to the caller.
 */
public class HttpRequest {
    private final String url;
    private final String form;
    private HttpURLConnection connection = null;

    public HttpRequest(String url) {
        this(url, null);
    }

    public HttpRequest(String url, String form) {
        this.url = url;
        this.form = form;
    }

    public void connect() {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each of the two timeouts is 15000 ms, so a server that never answers fails connect()
            // or readResponse() after about 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Getting the output stream opens the connection itself, so the explicit connect()
                // is needed only for a GET.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                connection.connect();
            }
        } catch (IOException | RuntimeException e) {
            Log.e("HttpRequest", "connect failed: " + url, e);
            // The null connection is the failure marker that readResponse checks first.
            connection = null;
        }
    }

    public byte[] readResponse() {
        if (connection == null) {
            return null;
        }
        try {
            // Any other status gives null, for example 404, 500 or a redirect that was not
            // followed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until read() returns -1; n is the number of bytes actually
                // filled in each pass.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toByteArray();
        } catch (IOException e) {
            Log.e("HttpRequest", "read failed: " + url, e);
            return null;
        } finally {
            // Runs after the non-200 early return, the full read and the IOException alike, so the
            // connection is always released once readResponse has reached its try block.
            connection.disconnect();
        }
    }
}
