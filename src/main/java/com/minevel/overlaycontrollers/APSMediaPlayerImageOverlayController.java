/*
 * Downloads the "url" parameter's image synchronously in load, which runs off the main thread, and
 * keeps the decoded bitmap for createView. load's result decides whether the overlay shows at all.
 * A tap listener is attached only when a "clickthrough" parameter exists.
 */
package com.minevel.overlaycontrollers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Shows the picture at the "url" parameter, downloaded while the overlay loads; a tap opens the
 * optional "clickthrough" URL.
 */
public class APSMediaPlayerImageOverlayController extends APSMediaPlayerOverlayController implements View.OnClickListener {

    private Bitmap _bitmap;

    @Override
    public boolean load() {
        try {
            // Any exception, including an empty or malformed URL, lands in the catch and fails the
            // overlay.
            Response response = new OkHttpClient().newCall(new Request.Builder().url(parameter("url", "")).build()).execute();
            byte[] bytes = response.body().bytes();
            // A non-success status leaves _bitmap null, and so do bytes that don't decode, so both
            // return false.
            if(response.isSuccessful()) {
                _bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            _bitmap = null;
        }
        return _bitmap != null;
    }

    @Override
    protected View createView(Activity activity) {
        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(_bitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if(_overlay.parameters.get("clickthrough") != null) {
            imageView.setOnClickListener(this);
        }
        return imageView;
    }

    @Override
    public void onClick(View view) {
        openURL(_overlay.parameters.get("clickthrough"));
    }
}
