package com.telmeno.helpers;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Blocking HTTP client; call it off the main thread. Methods that return a Response return null
 * when no response came (no network, refused, timeout); the caller closes the response.
 * Parameter arrays alternate name and value.
 */
public class HttpHelper {
    private static final String TAG = HttpHelper.class.getSimpleName();

    private final Context context;
    private final OkHttpClient client;

    /**
     * With useCache, responses are cached (1 MB) in the folder "OkHttpCache" of the app's cache
     * directory, following the servers' cache headers.
     */
    public HttpHelper(Context context, boolean useCache) {
        this.context = context;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (useCache) {
            builder.cache(new Cache(new File(context.getCacheDir(), "OkHttpCache"), 1024 * 1024));
        }
        client = builder.build();
    }

    public static boolean checkHttpResponse(Response response) {
        return response != null && response.isSuccessful();
    }

    private Response execute(Request request) {
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            Log.alwaysWarn(TAG, request.method() + " " + request.url() + " failed: " + e.getMessage());
            return null;
        }
    }

    public Response get(String url) {
        try {
            return execute(new Request.Builder().url(url).build());
        } catch (IllegalArgumentException e) { // a malformed URL: no response either
            Log.alwaysWarn(TAG, "GET " + url + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The body of a 2xx response, or null.
     */
    public String getText(String url) {
        Response response = get(url);
        if (response == null) {
            return null;
        }
        try {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException e) {
            return null;
        } finally {
            response.close();
        }
    }

    /**
     * Posts the pairs as an url-encoded form (a missing last value is sent empty) and returns the
     * body whatever the status, so that error bodies reach the caller. Without network it returns
     * "Device not online", and when no response came "Cloud Default Response".
     */
    public String postText(String url, String... params) {
        if (!ConnectivityHelper.isOnline(context)) {
            return "Device not online";
        }
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], i + 1 < params.length ? params[i + 1] : "");
        }
        Response response = execute(new Request.Builder().url(url).post(form.build()).build());
        String result = "Cloud Default Response";
        if (response != null) {
            try {
                result = response.body().string();
            } catch (IOException e) {
                Log.alwaysWarn(TAG, "POST " + url + " body: " + e.getMessage());
            } finally {
                response.close();
            }
        }
        return result;
    }

    /**
     * Writes the body of a 2xx response to a file of the calling thread beside localPath, then
     * renames it over localPath: a reader sees the old file or the whole new one, and two downloads
     * of one path at once write apart. A non-empty etag is sent as If-None-Match,
     * so a 304 leaves the file untouched. Returns null also when the file cannot be written.
     */
    public Response downloadFile(String url, String localPath, String etag) {
        Request.Builder request = new Request.Builder().url(url);
        if (etag != null && !etag.isEmpty()) {
            request.header("If-None-Match", etag);
        }
        Response response = execute(request.build());
        if (response != null && response.isSuccessful()) {
            File file = new File(localPath + "." + Thread.currentThread().getId() + ".part");
            file.getParentFile().mkdirs();
            try {
                try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                    sink.writeAll(response.body().source());
                }
                if (!file.renameTo(new File(localPath))) throw new IOException("cannot replace it");
            } catch (IOException e) {
                Log.alwaysWarn(TAG, "Cannot write " + localPath + ": " + e.getMessage());
                response.close();
                file.delete();
                return null;
            }
        }
        return response;
    }

    /**
     * Multipart POST of the form fields followed by the file, in the part "file".
     */
    public Response uploadFile(String filePath, String url, String[] params) {
        File file = new File(filePath);
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i + 1 < params.length; i += 2) {
            body.addFormDataPart(params[i], params[i + 1]);
        }
        body.addFormDataPart("file", file.getName(),
                RequestBody.create(file, MediaType.parse("application/octet-stream")));
        return execute(new Request.Builder().url(url).post(body.build()).build());
    }

    /**
     * The Content-Length of a HEAD request, or -1.
     */
    public long getFileSize(String url) {
        Response response = execute(new Request.Builder().url(url).head().build());
        if (response == null) {
            return -1;
        }
        try {
            String length = response.header("Content-Length");
            return response.isSuccessful() && length != null ? Long.parseLong(length) : -1;
        } finally {
            response.close();
        }
    }
}
