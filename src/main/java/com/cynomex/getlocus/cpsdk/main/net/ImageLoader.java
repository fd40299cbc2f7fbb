/*
 * Performs one blocking GET with the given headers and 10-second connect and read timeouts, then
 * chooses one of three callback outcomes: a non-2xx status, the open body stream when no save path
 * is set, or the saved file's path after the body is copied to disk. Any I/O failure becomes
 * onError(-1), and the connection is always disconnected before load returns.
 */
package com.cynomex.getlocus.cpsdk.main.net;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads one image on the caller's thread: the callback gets the body as a stream, or the file
 * it was saved to when a save path is given, or the HTTP status (-1 for no answer) on failure.
 */
public class ImageLoader {

    public interface Callback {
        void onStream(InputStream inputStream);

        void onSucceed(String path);

        void onError(int statusCode);
    }

    private final Context context;
    private final String url;
    private final String savePath;
    private final Map<String, String> headers;

    public ImageLoader(Context context, String url, String savePath, Map<String, String> headers) {
        this.context = context;
        this.url = url;
        this.savePath = savePath;
        this.headers = headers;
    }

    public void load(Callback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // headers must be non-null; an empty map sends no extra headers.
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 204 give 2 and go on, while
            // 304 gives 3 and goes to onError(304).
            if (code / 100 != 2) {
                callback.onError(code);
                return;
            }
            InputStream input = connection.getInputStream();
            // Null and the empty string both mean stream mode.
            if (savePath == null || savePath.equals("")) {
                callback.onStream(input);
                return;
            }
            OutputStream output = new FileOutputStream(savePath);
            byte[] buffer = new byte[4096];
            for (int len; (len = input.read(buffer)) != -1; )
                output.write(buffer, 0, len);
            output.close();
            callback.onSucceed(savePath);
        } catch (IOException e) {
            // Also reached for a malformed URL, a timeout or a failed file write, since those are
            // all IOExceptions.
            callback.onError(-1);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
