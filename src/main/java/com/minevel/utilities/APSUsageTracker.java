/*
 * An AsyncTask that builds a URL from Constants.usageTrackerURL with "type" and "package" query
 * parameters. It sends one GET off the main thread and closes the response unread.
 */
package com.minevel.utilities;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;

/**
 * execute(type, packageName) sends one GET with both to Constants.usageTrackerURL; nothing while
 * that setting is null.
 */
public class APSUsageTracker extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        if(Constants.usageTrackerURL == null) {
            return null;
        }
        // Both params[0] and params[1] must be passed; the builder encodes them as query values.
        HttpUrl url = HttpUrl.parse(Constants.usageTrackerURL).newBuilder()
                .addQueryParameter("type", params[0])
                .addQueryParameter("package", params[1])
                .build();
        try {
            new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().close();
        } catch (IOException e) {
            // Network failures are only logged, and the task never retries.
            Log.d("VastPlayer", "usage tracking failed: " + e);
        }
        return null;
    }
}
