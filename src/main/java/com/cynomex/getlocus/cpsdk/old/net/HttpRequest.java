/*
 * A request is set up with setMethod and addParam, optionally prepared ahead with prepare(), then
 * run. prepare builds the URL and connection; run prepares lazily, writes a POST body, reads a 2xx
 * body into memory and always disconnects. The connection is cleared after every run, so the same
 * object can run again with a fresh connection.
 */
package com.cynomex.getlocus.cpsdk.old.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: GET sends its params in the query, POST as a form body. run() performs it (on
 * the caller's thread, or on a Thread it is handed to); getResponseBody() is the body of a 2xx
 * answer, else null.
 */
public class HttpRequest implements Runnable {

    public enum HttpMethod {
        GET, POST
    }

    private final String url;
    private HttpMethod method = HttpMethod.GET;
    private final Map<String, String> params = new LinkedHashMap<>();
    private HttpURLConnection connection;
    /**
     * Reset to null at the start of each run, so a failed run never leaves an earlier body behind.
     */
    private byte[] responseBody;

    public HttpRequest(Context context, String url) {
        this.url = url;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public void addParam(String key, String value) {
        // A repeated key replaces the value but keeps its first position; a null value is sent as
        // empty.
        params.put(key, value);
    }

    public void prepare() throws IOException {
        String target = url;
        if (method == HttpMethod.GET && !params.isEmpty())
            target += (url.contains("?") ? "&" : "?") + encodedParams();
        connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setRequestMethod(method.name());
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
    }

    @Override
    public void run() {
        responseBody = null;
        try {
            if (connection == null)
                prepare();
            // The body must be written before getResponseCode(), which sends the request.
            if (method == HttpMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(encodedParams().getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() / 100 == 2) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int len; (len = in.read(buffer)) != -1; )
                    body.write(buffer, 0, len);
                in.close();
                responseBody = body.toByteArray();
            }
        } catch (IOException e) {
            responseBody = null;
        } finally {
            if (connection != null)
                connection.disconnect();
            connection = null;
        }
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    private String encodedParams() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0)
                sb.append('&');
            // Keys and values are both encoded: the pair 'a b' to 'c&d' becomes a+b=c%26d.
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
