package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (7.html) of a live stream's server and reports it as a
 * {@link LoadResult}. A page without a body is error -1, a body that isn't a status line is
 * error -3, and a server that can't be reached is error -2; each names the stream's URL and is
 * followed by a null result, so the listener still shows what the playlist knows.
 */
public class ShoutcastInfoTask extends BackgroundLoadTask<String, LoadResult> {
    public interface ResultListener {
        void onResult(LoadResult result);

        void onError(String url, int code);
    }

    static final int ERROR_NO_BODY = -1;
    static final int ERROR_UNREACHABLE = -2;
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    private final ResultListener listener;
    private String url;
    private int error;

    public ShoutcastInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(new URL(url), "7.html").openConnection();
            // Shoutcast servers answer browsers only, so the request says it is one.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                page = bytes.toString("UTF-8");
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        }
        int start = page.toLowerCase().indexOf("<body>");
        int end = page.toLowerCase().indexOf("</body>");
        if (start < 0 || end < start) {
            error = ERROR_NO_BODY;
            return null;
        }
        LoadResult result = LoadResult.parse(Html.fromHtml(page.substring(start + 6, end)).toString());
        if (result == null) {
            error = ERROR_NOT_A_STATUS_PAGE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            listener.onError(url, error);
        }
        listener.onResult(result);
    }
}
