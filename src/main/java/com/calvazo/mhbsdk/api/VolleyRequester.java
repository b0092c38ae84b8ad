package com.calvazo.mhbsdk.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.io.File;

import java.util.Map;

/**
 * Sends the SDK's requests through Volley; the answer, or the failure, arrives on the main thread.
 */
public class VolleyRequester {
    private static RequestQueue queue;
    private ResultCallback callback;

    public interface ResultCallback {
        void onSuccess(String response);

        void onFailure();
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /** POSTs the parameters as form fields. */
    public void postWithParams(Context context, String url, final Map<String, String> params) {
        queue(context).add(new StringRequest(Request.Method.POST, url, response -> callback.onSuccess(response), error -> callback.onFailure()) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }

    public void requestUrl(Context context, String url) {
        queue(context).add(new StringRequest(Request.Method.GET, url, response -> callback.onSuccess(response), error -> callback.onFailure()));
    }

    private static synchronized RequestQueue queue(Context context) {
        if (queue == null) {
            File cache = new File(context.getApplicationContext().getCacheDir(), "volley");
            queue = new RequestQueue(new DiskBasedCache(cache), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }
}
