/*
 * Base class for every overlay type. The player sets the parent overlay, calls load off the main
 * thread, then calls buildView on the main thread. buildView stores createView's result in _view
 * for addViewToContainer, hideOverlay, getAlpha and removeView. Subclasses usually override
 * createView, and load when they need data first. parameter reads the overlay's strings with a
 * fallback, and openURL records a dismiss action before the player opens a link.
 */
package com.minevel.overlaycontrollers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.minevel.media.APSMediaPlayer;
import com.minevel.media.events.APSMediaOverlay;

/**
 * Loads and shows one overlay. A type is registered in kAPSMediaPlayerOverlayControllersGroup;
 * each overlay gets a new instance. load runs on a background thread, the view work on the main
 * thread.
 */
public class APSMediaPlayerOverlayController {

    protected APSMediaOverlay _overlay;
    protected View _view;

    public void setParentOverlay(APSMediaOverlay overlay) {
        _overlay = overlay;
    }

    public View getView() {
        return _view;
    }

    /** The view's alpha; 0 when hidden. */
    public float getAlpha() {
        // A null or non-visible view counts as fully transparent. For example, after hideOverlay
        // this returns 0 even though the view's alpha is still 1.
        return _view == null || _view.getVisibility() != View.VISIBLE ? 0 : _view.getAlpha();
    }

    public void addViewToContainer(ViewGroup container) {
        container.addView(_view);
    }

    public void hideOverlay() {
        _view.setVisibility(View.INVISIBLE);
    }

    /** The overlay's data, loaded off the main thread; false fails the overlay. */
    public boolean load() {
        return true;
    }

    /** On the main thread, when the overlay is triggered. */
    public void buildView(Activity activity) {
        _view = createView(activity);
    }

    protected View createView(Activity activity) {
        return null;
    }

    public void removeView() {
        // Held in a final local because the removal runs later, on the player's handler.
        final View view = _view;
        if(view == null) {
            return;
        }
        APSMediaPlayer.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The parent check makes a repeated removal, or removing a view never added, do
                // nothing.
                if(view.getParent() != null) {
                    ((ViewGroup)view.getParent()).removeView(view);
                }
            }
        });
    }

    protected String parameter(String name, String fallback) {
        String value = _overlay.parameters.get(name);
        return value == null ? fallback : value;
    }

    /** Records the overlay's dismissAction ("hide" or "skip") for after the browser, then opens url. */
    protected void openURL(String url) {
        String action = parameter("dismissAction", "");
        DismissActionContainer.INSTANCE.setDismissAction(action.equals("hide") ? DismissActionContainer.DismissAction.APSHideOverlayOnWebviewDismiss
                : action.equals("skip") ? DismissActionContainer.DismissAction.APSSkipUnitOnWebviewDismiss
                : DismissActionContainer.DismissAction.APSNoActionOnWebviewDismiss, this);
        APSMediaPlayer.getInstance().openURL(url);
    }
}
