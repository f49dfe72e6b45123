/*
 * Sends one HTTP request per call to the server address and access token kept in the app's shared
 * preferences, and returns the reply body parsed as JSON. The request body is either a WAV file
 * streamed from disk or a JSON object sent as UTF-8, and the file wins when both are given. A
 * reply of 400 or more is read from the error stream and raised as ApiError, using the server's
 * "error" text when it has one. Each call opens its own connection and disconnects it on every
 * path.
 */
package cn.calnovex.dialogue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The phone's client of its server: one HTTP request per call, JSON back. */
public final class Api {
    /** A reply of 400 or more: the HTTP status and the server's error text. */
    public static final class ApiError extends Exception {
        /**
         * The HTTP status of the failed reply, for example 401 or 502.
         */
        public final int code;
        public ApiError(int code, String message) { super(message); this.code = code; }
    }

    private final Context context;

    /**
     * Holding the application context keeps an activity passed in from being held by this object.
     */
    public Api(Context context) { this.context = context.getApplicationContext(); }

    /** True once a server address is set. */
    public boolean configured() { return !Store.prefs(context).getString("server", "").trim().isEmpty(); }

    /** Sends the file (as WAV) or else the JSON body, if any, and returns the JSON reply. */
    public JSONObject call(String method, String path, File upload, JSONObject body) throws Exception {
        SharedPreferences prefs = Store.prefs(context);
        // Trailing slashes are stripped so that a typed "host/" and a path of "/x" give "host/x"
        // rather than "host//x".
        String server = prefs.getString("server", "").trim().replaceAll("/+$", ""), token = prefs.getString("token", "").trim();
        if (server.isEmpty()) throw new IOException("请先在设置中填写服务器地址");
        // An address typed without a scheme is treated as plain http.
        if (!server.contains("://")) server = "http://" + server;
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(120_000);
            connection.setRequestProperty("Accept", "application/json");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            // The upload is checked first, so a body passed along with a file is ignored.
            if (upload != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "audio/wav");
                // The declared length is the file size, so the file streams without being buffered
                // in memory. The file must keep that size until the copy ends.
                connection.setFixedLengthStreamingMode(upload.length());
                try (InputStream input = new FileInputStream(upload); OutputStream output = connection.getOutputStream()) {
                    byte[] buffer = new byte[32_768];
                    for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                }
            } else if (body != null) {
                // The length must be the UTF-8 byte count, not the character count. Each Chinese
                // character here takes three bytes.
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            // This waits for the server's reply. When no body was written, it also sends the
            // request.
            int code = connection.getResponseCode();
            String text = "";
            // Replies of 400 or more come from the error stream, which can be null when the server
            // sent no body. The null check covers that case.
            try (InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input != null) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                    text = output.toString("UTF-8");
                }
            }
            if (code >= 400) {
                String message = "";
                // A body that is not JSON, or has no "error" field, leaves the message empty. The
                // fallback then names only the status, for example 502.
                try { message = new JSONObject(text).optString("error"); } catch (Exception ignored) { }
                throw new ApiError(code, message.isEmpty() ? "服务器返回错误 " + code : message);
            }
            // An empty or blank reply becomes an empty object instead of a JSON parse error.
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }
}
