/*
 * Keeps one process-wide validator that sends an asynchronous GET to the licence server, with the
 * package name as the package query parameter. The OkHttp callback records, on its own thread,
 * whether the answer was a success and that an answer arrived. The two volatile flags let other
 * threads poll isLicenseRetrieved before relying on isLicenseValid. The package name is read when
 * startLicenseRetrieval runs, so setPackageName must come first.
 */
package com.minevel.licensing;

import android.util.Log;

import com.minevel.utilities.Constants;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Asks the licence server at Constants.licenseServerURL whether this package holds a licence. An
 * HTTP success grants it, any other answer refuses it.
 */
public class LicenseValidator {

    private static LicenseValidator instance;

    private String _packageName;
    /**
     * Both stay false until a response arrives; a network failure only logs, so the licence then
     * counts as never retrieved.
     */
    private volatile boolean _licenseRetrieved = false;
    private volatile boolean _licenseValid = false;

    public static synchronized LicenseValidator getInstance() {
        if(instance == null) {
            instance = new LicenseValidator();
        }
        return instance;
    }

    public void setPackageName(String packageName) {
        _packageName = packageName;
    }

    /**
     * Asynchronous. Nothing is asked while Constants.licenseServerURL is null.
     */
    public void startLicenseRetrieval() {
        if(Constants.licenseServerURL == null) {
            return;
        }

        HttpUrl url = HttpUrl.parse(Constants.licenseServerURL).newBuilder().addQueryParameter("package", _packageName).build();
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.d("VastPlayer", "licence retrieval failed: " + e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Any status outside 200 to 299, for example 403, refuses the licence. Valid is
                // written before retrieved, so a thread that sees retrieved as true also sees the
                // result.
                _licenseValid = response.isSuccessful();
                _licenseRetrieved = true;
                // Closing the body frees the connection; its content is never read.
                response.body().close();
            }
        });
    }

    public boolean isLicenseRetrieved() {
        return _licenseRetrieved;
    }

    public boolean isLicenseValid() {
        return _licenseValid;
    }
}
