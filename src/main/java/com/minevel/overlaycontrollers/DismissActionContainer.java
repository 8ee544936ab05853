/*
 * A single-instance enum holding one pending dismiss action and the overlay controller that set
 * it. openURL writes the pair, and it is read when the browser closes. All access is synchronized.
 * unsetDismissAction returns the pair to no action with no overlay.
 */
package com.minevel.overlaycontrollers;

/**
 * What performPostTapAction does when the web browser that an overlay opened closes.
 */
public enum DismissActionContainer {
    INSTANCE;

    public enum DismissAction {
        APSNoActionOnWebviewDismiss,
        APSHideOverlayOnWebviewDismiss,
        APSSkipUnitOnWebviewDismiss
    }

    private DismissAction _action = DismissAction.APSNoActionOnWebviewDismiss;
    private APSMediaPlayerOverlayController _overlay;

    public synchronized void setDismissAction(DismissAction action, APSMediaPlayerOverlayController overlay) {
        _action = action;
        _overlay = overlay;
    }

    public synchronized DismissAction getDismissAction() {
        return _action;
    }

    public synchronized APSMediaPlayerOverlayController getDismissOverlay() {
        return _overlay;
    }

    public synchronized void unsetDismissAction() {
        setDismissAction(DismissAction.APSNoActionOnWebviewDismiss, null);
    }
}
