/*
 * Drives a single shared player through a playlist of media units and standalone events.
 * processQueue takes the next entry, picks the highest-priority renderer and schedules the unit's
 * overlays and events. A one-second Timer tick then moves each event from _eventsToTrigger through
 * _preloadedEvents to _triggeredEvents by playback time, and unitFinished clears all per-unit
 * state before calling processQueue again. Overlay controllers are reached by reflection, so a
 * controller that lacks a called method is passed over. Tracking URLs go out as background GETs
 * and also reach registered listeners through emitEvent; init must run with a host activity before
 * playback.
 */
package com.minevel.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minevel.hub.KRHub;
import com.minevel.licensing.LicenseInvalidException;
import com.minevel.licensing.LicenseValidator;
import com.minevel.licensing.RootedPhoneException;
import com.minevel.media.events.APSMediaEvent;
import com.minevel.media.events.APSMediaEventStateListener;
import com.minevel.media.events.APSMediaEventTimeoutListener;
import com.minevel.media.events.APSMediaOverlay;
import com.minevel.media.events.APSMediaUnit;
import com.minevel.media.renderers.ExoPlayerRenderer;
import com.minevel.media.renderers.IVeeplayRenderer;
import com.minevel.media.renderers.MediaPlayerRenderer;
import com.minevel.overlaycontrollers.APSMediaPlayerButtonOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerControlsOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerHTMLOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerImageOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerMidrollOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerSkipOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerTextOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerVimeoOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerYoutubeOverlayController;
import com.minevel.overlaycontrollers.DismissActionContainer;
import com.minevel.utilities.APSMediaPlayerActionDelegate;
import com.minevel.utilities.APSMediaPlayerTrackingEventListener;
import com.minevel.utilities.APSUsageTracker;
import com.minevel.utilities.AsyncWorker;
import com.minevel.utilities.Constants;
import com.minevel.utilities.LivestreamInternalTimer;
import com.minevel.utilities.UnitManager;
import com.minevel.utilities.VPUtilities;
import com.minevel.utilities.VolumeChangeObserver;
import com.minevel.utilities.VolumeChangedInterface;
import com.minevel.utilities.WebBrowser;
import com.minevel.vast.APSVASTXMLNode;
import com.minevel.vastplayer.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton hub for playback: it registers controller and renderer classes with KRHub at creation
 * and receives volume changes and the state and timeout callbacks of standalone events it
 * preloads.
 */
public class APSMediaPlayer extends KRHub implements VolumeChangedInterface, APSMediaEventStateListener, APSMediaEventTimeoutListener {

    /**
     * Group keys for registerClassInGroup and the adapter lookups. Renderers are chosen from the
     * renderers group by getRendererByPriority, and a unit's manager type is looked up in the DRM
     * group by processUnit and unitFinished.
     */
    public static final String kAPSMediaPlayerOverlayControllersGroup   = "com.minevel.mp.controllers.overlay";
    public static final String kAPSMediaPlayerFrameworkExtensionsGroup  = "com.minevel.mp.frameworkextensions";
    public static final String kAPSMediaPlayerRenderersGroup            = "com.minevel.mp.renderers";
    public static final String kAPSMediaPlayerDRMPluginsGroup           = "com.minevel.mp.drm";


    /**
     * Action broadcast through LocalBroadcastManager when a single tap reaches the overlay
     * container.
     */
    public static final String APSMoviePlayerWasTappedNotification = "com.minevel.mp.notifications.playertapped";

    public static final String APSMoviePlayerControlsDisplayedNotification = "com.minevel.mp.notifications.controlsdisplayed";

    /**
     * Broadcast at the end of every unitFinished.
     */
    public static final String APSMoviePlayerControlsHiddenNotification   = "com.minevel.mp.notifications.controlshidden";

    /**
     * Broadcast on every one-second timer tick.
     */
    public static final String APSMoviePlayerUpdateNotification         = "com.minevel.mp.notifications.update";

    /**
     * Broadcast once processQueue finds no entry left.
     */
    public static final String APSMoviePlayerFinishedNotification       = "com.minevel.mp.notifications.finished";

    /**
     * Broadcast when a unit finishes with MPMovieFinishReasonPlaybackError, before any teardown.
     */
    public static final String APSMoviePlayerErrorNotification          = "com.minevel.mp.notifications.error";

    /**
     * Not broadcast here; playbackStateChanged passes it to listeners as the description of each
     * status event.
     */
    public static final String APSMoviePlayerStatusChangedNotification  = "com.minevel.mp.notifications.statuschanged";


    /**
     * PlaybackEnded, UserExited and PlaybackError select the complete, close/closeLinear and error
     * tracking in unitFinished; UserExited also stops the queue from advancing.
     */
    public enum MPMovieFinishReason {

        MPMovieFinishReasonNone,
        MPMovieFinishReasonPlaybackEnded,
        MPMovieFinishReasonUserExited,
        MPMovieFinishReasonPlaybackError


    }


    /**
     * The two seeking states are transient: playbackStateChanged with tracking on fires rewind or
     * forward, then stores Paused or Playing according to _paused.
     */
    public enum MPMoviePlaybackState {

        MPMoviePlaybackPaused,
        MPMoviePlaybackPlaying,
        MPMoviePlaybackStopped,
        MPMoviePlaybackSeekingBackward,
        MPMoviePlaybackSeekingForward



    }

    private Activity activity;

    private RelativeLayout _mainView;
    private RelativeLayout _rendererContainer;
    /**
     * Loading animation centred on the main view, kept on top by add order; showHud makes it
     * visible while a unit manager takes over playback.
     */
    ImageView hudlessLoadImageView;


    public boolean isProcessing() {
        return isProcessing;
    }

    /**
     * True from the moment processQueue starts a unit until the playlist runs out; playMediaUnits
     * only starts the queue when this is false.
     */
    private boolean isProcessing;
    /**
     * Playlist holding APSMediaUnit entries and standalone APSMediaEvent entries;
     * _nextPlaylistIndex points at the next one to play.
     */
    private ArrayList<APSMediaEvent> _mediaUnits;

    /**
     * Unit being played; null between units, which many methods below treat as "no unit" and fall
     * back to the displayed overlays.
     */
    public APSMediaUnit _currentUnit;

    /**
     * Set by pause and cleared by play; resumePlay does nothing unless it is set.
     */
    private boolean _paused = false;
    public boolean restrictRootedAccess = false;
    /**
     * Set by skip so that unitFinished leaves out complete, close and error tracking; reset by
     * unitFinished.
     */
    private boolean _skipped = false;

    /**
     * Overlays triggered and now on screen. The CopyOnWriteArrayList fields let the timer thread
     * and the handler iterate over snapshots while entries are added or removed, including removal
     * inside their own loops.
     */
    public CopyOnWriteArrayList<APSMediaOverlay> _overlaysDisplayed;
    /**
     * Events waiting for their start point (seconds), filled by processQueue,
     * positionDynamicEvents, repeats and _eventsToInsert.
     */
    CopyOnWriteArrayList<APSMediaEvent> _eventsToTrigger;
    /**
     * Overlays from addOverlays, merged into _eventsToTrigger at the start of the next tick.
     */
    CopyOnWriteArrayList<APSMediaEvent> _eventsToInsert;
    /**
     * Events whose preload started before their start point, or whose preload had not finished
     * when they became due.
     */
    CopyOnWriteArrayList<APSMediaEvent> _preloadedEvents;
    /**
     * Triggered events with an end point, watched by processTriggeredEvents until they end.
     */
    CopyOnWriteArrayList<APSMediaEvent> _triggeredEvents;

    /**
     * One timer per unit, created in createTimer and cancelled in unitFinished and finish.
     */
    Timer timer;
    TimerTask timerTask;
    VolumeChangeObserver volumeChangeObserver;
    private RelativeLayout _overlayContainer;
    boolean _muted = false;

    /**
     * Progress tracking URLs keyed by a second count as a string, or by a percentage such as "25%"
     * until durationAvailable converts it into seconds.
     */
    HashMap<String, ArrayList<String>> _dynamicTracking;

    /**
     * Static handler built in getInstance on the calling thread's looper; view changes and
     * triggers from the timer and AsyncWorker are posted here.
     */
    private static Handler handler;
    private ScaleGestureDetector pinchFullscreen;

    private GestureDetectorCompat gestureDetector;

    private boolean _isFullscreen;

    /**
     * Value stored by setPlayableDuration and returned by playableDuration while the unit has a
     * URL.
     */
    private int _playableDuration = 0;

    private  MPMoviePlaybackState _playbackState = MPMoviePlaybackState.MPMoviePlaybackStopped;

    /**
     * Requested orientation captured in init and restored by exitFullscreen.
     */
    private int orientationDefaultState;

    /**
     * True once durationAvailable has converted relative points for the current unit. Playing,
     * Stopped and unitFinished clear it, and seekTo only reaches the renderer while it is set.
     */
    private boolean _durationAvailable = false;

    /**
     * Set by back and consumed by the next getNextUnit call to step backwards.
     */
    private boolean _goBack = false;

    /**
     * Index of the next playlist entry. Replayable units stay in the list and move it on; other
     * entries are removed, so it then points at the following one.
     */
    private int _nextPlaylistIndex;



    private String youtubeApiKey = null;

    private ArrayList<APSMediaPlayerTrackingEventListener> eventListeners = new ArrayList<>();

    /**
     * Defaults to true; only stored and returned here.
     */
    private boolean secureSurfaceView = true;


    public String advertisingIdentifier;

    /**
     * Started in the constructor and quit in finish.
     */
    public HandlerThread handlerThread;


    /**
     * Offered every URL that openURL does not treat as a player command; when it can respond, its
     * answer is openURL's result.
     */
    public APSMediaPlayerActionDelegate actionDelegate;

    private static APSMediaPlayer instance = null;

    /**
     * Current renderer; setCurrentRenderer replaces it and finish sets it to null.
     */
    private IVeeplayRenderer _renderer;


    /**
     * Lazily builds the singleton and registers each overlay controller class under its type key
     * and both renderers under their identifiers. The static handler is built here with new
     * Handler(), so the first call must come from a thread with a Looper.
     */
    public static APSMediaPlayer getInstance(){
        if(instance == null){
            instance = new APSMediaPlayer();
            instance.registerClassInGroup(APSMediaPlayerButtonOverlayController.class, kAPSMediaPlayerOverlayControllersGroup, "button");
            instance.registerClassInGroup(APSMediaPlayerTextOverlayController.class, kAPSMediaPlayerOverlayControllersGroup, "com.minevel.mp.overlays.text");
            instance.registerClassInGroup(APSMediaPlayerImageOverlayController.class, kAPSMediaPlayerOverlayControllersGroup, "com.minevel.mp.overlays.image");
            instance.registerClassInGroup(APSMediaPlayerSkipOverlayController.class, kAPSMediaPlayerOverlayControllersGroup, "com.minevel.mp.overlays.skip");
            instance.registerClassInGroup(APSMediaPlayerHTMLOverlayController.class, kAPSMediaPlayerOverlayControllersGroup, "com.minevel.mp.overlays.html");
            instance.registerClassInGroup(APSMediaPlayerControlsOverlayController.class, kAPSMediaPlayerOverlayControllersGroup, "controls");
            instance.registerClassInGroup(APSMediaPlayerMidrollOverlayController.class, kAPSMediaPlayerOverlayControllersGroup, "com.minevel.mp.overlays.midroll");
            instance.registerClassInGroup(APSMediaPlayerYoutubeOverlayController.class, kAPSMediaPlayerOverlayControllersGroup, "com.minevel.mp.overlays.youtube");
            instance.registerClassInGroup(APSMediaPlayerVimeoOverlayController.class, kAPSMediaPlayerOverlayControllersGroup, "com.minevel.mp.overlays.vimeo");
            instance.registerClassInGroup(MediaPlayerRenderer.class, kAPSMediaPlayerRenderersGroup, MediaPlayerRenderer.rendererIdentifier);
            instance.registerClassInGroup(ExoPlayerRenderer.class, kAPSMediaPlayerRenderersGroup, ExoPlayerRenderer.rendererIdentifier);

            handler = new Handler();
        }
        return instance;
    }

    public Activity getActivity(){
        return activity;
    }

    public Handler getHandler(){
        return handler;
    }


    /**
     * Starts the background HandlerThread and AsyncWorker; views are built later in init, once an
     * activity exists.
     */
    private APSMediaPlayer(){
        _mediaUnits = new ArrayList<>();
        _overlaysDisplayed = new CopyOnWriteArrayList<>();
        _eventsToTrigger = new CopyOnWriteArrayList<>();
        _eventsToInsert = new CopyOnWriteArrayList<>();
        _preloadedEvents = new CopyOnWriteArrayList<>();
        _triggeredEvents = new CopyOnWriteArrayList<>();
        _dynamicTracking = new HashMap<>();

        _nextPlaylistIndex = 0;

        isProcessing = false;

        handlerThread = new HandlerThread("veesoAsyncHandler");
        handlerThread.start();

        AsyncWorker.getInstance().init();
    }




    /**
     * Builds the synthetic controls overlay from the current unit's settings, so _currentUnit must
     * be set. It spans 0 to Integer.MAX_VALUE so it stays until unitFinished, is full width and 30
     * high, sits at the bottom only for APSMediaControlsDisplayBottom and at the top otherwise,
     * and skip_tracking keeps it out of usage tracking.
     */
    public APSMediaOverlay controlsOverlay(){
        APSMediaOverlay controlsOverlay = new APSMediaOverlay();
        controlsOverlay.type = "controls";

        controlsOverlay.parameters = _currentUnit.controlsParameters;
        controlsOverlay.setStartPoint("0");
        controlsOverlay.setEndPoint("" + Integer.MAX_VALUE);

        controlsOverlay.width = "100%";
        controlsOverlay.height = "30";

        controlsOverlay.position = (_currentUnit.controlsDisplay == APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayBottom) ? APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionBottom : APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionTop;
        controlsOverlay.zIndex = 0;

        controlsOverlay.metadata.put("skip_tracking", "true");
        return controlsOverlay;
    }

    /**
     * Runs for every onScale callback. A scale factor above 1 while windowed enters fullscreen and
     * one below 1 while fullscreen exits; for example 1.2 while windowed toggles once, and further
     * spreading does nothing because the flag is then set.
     */
    public void userPinched(float scale) {
        if(_currentUnit != null && _currentUnit.pinchToFullscreen) {
            if (scale > 1 && !_isFullscreen || (scale < 1 && _isFullscreen)) {
                toggleFullscreen();
            }
        }
    }

    public boolean isFullscreen() {
        return _isFullscreen;
    }

    /**
     * Controllers get the reflective fullscreenToggled after enterFullscreen or exitFullscreen has
     * sent its own entered or exited call. The renderer is resized after the view has moved, and
     * overlays are laid out again for the new size.
     */
    public void toggleFullscreen() {
        if(_isFullscreen) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }

        for(APSMediaOverlay overlay : _overlaysDisplayed) {


            try {
                Method method_toggled = overlay.controller.getClass().getMethod("fullscreenToggled");
                method_toggled.invoke(overlay.controller);
            } catch (Exception e) {}
        }


        _renderer.playingSurfaceSizeChanged();

        resetDisplayedOverlays();
    }

    private Dialog videoDialog;
    private int videoViewPosition;
    private ViewGroup mainViewParent;


    /**
     * Moves _mainView from its parent into a fullscreen Dialog, keeping the parent and child index
     * so exitFullscreen can put it back in place. _mainView must already be attached to a parent;
     * a second call while fullscreen returns at once.
     */
    public void enterFullscreen() {
        log("Entering fullscreen");

        if(_isFullscreen)
            return;

        mainViewParent = (ViewGroup)_mainView.getParent();



        RelativeLayout fullscreenContainer = new RelativeLayout(activity);

        // The index is read before removal so that the view returns to the same place among its
        // siblings.
        videoViewPosition = mainViewParent.indexOfChild(_mainView);

        mainViewParent.removeView(_mainView);
        fullscreenContainer.addView(_mainView);

        videoDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        videoDialog.setCanceledOnTouchOutside(false);
        videoDialog.setContentView(fullscreenContainer);
        // Cancelling the dialog, for example with the back key, goes through exitFullscreen so the
        // view is returned to its parent rather than left in a closed dialog.
        videoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                exitFullscreen();
            }
        });
        videoDialog.show();

        // FULL_SENSOR allows all four orientations on newer APIs; older ones fall back to SENSOR.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        else

        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        }

        if(_currentUnit != null) {
            trackforEvent(_currentUnit.trackingURLs.get("fullscreen"), "fullscreen", APSMediaTrackingEvents.MediaEventType.FULLSCREEN);
        }

        _isFullscreen = true;

        for(APSMediaOverlay overlay : _overlaysDisplayed) {
            try {
                Method method_fullscreen_enter = overlay.controller.getClass().getMethod("fullscreenEntered");
                method_fullscreen_enter.invoke(overlay.controller);
            } catch (Exception e) {}
        }
    }

    /**
     * Reverses enterFullscreen: it detaches the view from the dialog container, reinserts it at
     * the saved index, dismisses the dialog and restores the orientation from init. It returns at
     * once when not fullscreen, which lets processQueue call it at the end of every playlist.
     */
    public void exitFullscreen() {
        log("Exiting fullscreen");
        if(!_isFullscreen)
            return;

        ViewGroup parent = (ViewGroup)_mainView.getParent();

        parent.removeView(_mainView);
        mainViewParent.addView(_mainView, videoViewPosition);

        videoDialog.dismiss();

        mainViewParent = null;
        videoDialog = null;
        activity.setRequestedOrientation(orientationDefaultState);

        if(_currentUnit != null) {
            trackforEvent(_currentUnit.trackingURLs.get("exitFullscreen"), "exitFullscreen", APSMediaTrackingEvents.MediaEventType.EXIT_FULLSCREEN);
        }

        _isFullscreen = false;

        for(APSMediaOverlay overlay : _overlaysDisplayed) {
            try {
                Method method_fullscreen_exit = overlay.controller.getClass().getMethod("fullscreenExited");
                method_fullscreen_exit.invoke(overlay.controller);
            } catch (Exception e) {}
        }
    }


    /**
     * Only the first call builds views, the renderer, gesture detectors and the volume observer;
     * later calls just replace the activity and the status bar flag, and the views keep the first
     * activity's context.
     */
    public void init(Activity hostActivity, boolean statusBarVisible) {
        boolean skipInit = false;
        if(activity != null) {
            skipInit = true;
        }

        activity = hostActivity;
        Constants.statusBarDefaultState = statusBarVisible;

        if(skipInit)
            return;


        // License retrieval starts here; play throws only once retrieval has finished and found
        // the license invalid.
        LicenseValidator.getInstance().setPackageName(activity.getPackageName());
        LicenseValidator.getInstance().startLicenseRetrieval();


        Constants.deviceIsTablet = activity.getResources().getBoolean(R.bool.isTablet);

        orientationDefaultState = activity.getRequestedOrientation();



        Constants.display = activity.getWindowManager().getDefaultDisplay();

        // Platform dimensions are looked up by name; an identifier of 0 means none exists, and the
        // Constants value is then left untouched.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0) {
            Constants.statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }

        resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if(resourceId > 0) {
            Constants.navigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }


        _mainView = new RelativeLayout(activity);


        _rendererContainer = new RelativeLayout(activity);

        // A new unit's default renderer type is used so that the container already holds a
        // renderer view before the first unit is queued.
        setCurrentRenderer(new APSMediaUnit().renderer);




        _overlayContainer = new RelativeLayout(activity);

        RelativeLayout.LayoutParams fullViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fullViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        _overlayContainer.setLayoutParams(fullViewParams);



        pinchFullscreen = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                userPinched(detector.getScaleFactor());


                return true;
            }
        });

        // Only onSingleTapUp does anything: it broadcasts the tapped notification.
        gestureDetector  = new GestureDetectorCompat(activity, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                playerTapped();

                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }
        });

        // Touches with more than one pointer go to the pinch detector and the rest to the tap
        // detector. Returning true consumes every touch that reaches the container.
        _overlayContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.performClick();
                if(motionEvent.getPointerCount() > 1) {
                    pinchFullscreen.onTouchEvent(motionEvent);
                } else {
                    gestureDetector.onTouchEvent(motionEvent);
                }
                return true;
            }
        });


        // Observes all of Settings.System (descendants included) and reports to volumeChanged.
        volumeChangeObserver = new VolumeChangeObserver(activity, new Handler(), this);


        activity.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeChangeObserver);

        //hudless
        hudlessLoadImageView = new ImageView(activity);
        hudlessLoadImageView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        hudlessLoadImageView.setLayoutParams(lp);
        hudlessLoadImageView.setScaleType(ImageView.ScaleType.CENTER);
        hudlessLoadImageView.setImageResource(R.drawable.loading);



        // The drawable is cast to AnimationDrawable and started from a posted runnable, after init
        // has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(hudlessLoadImageView != null) {
                    ((AnimationDrawable)hudlessLoadImageView.getDrawable()).start();
                }
            }
        });


        _rendererContainer.setGravity(Gravity.CENTER);
        _rendererContainer.setLayoutParams(fullViewParams);




        // Add order sets the z-order: renderer at the bottom, overlay container above it, loading
        // image on top.
        _mainView.addView(_rendererContainer);
        _mainView.addView(_overlayContainer);
        _mainView.addView(hudlessLoadImageView);


    }

    public void playerTapped() {
        try {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerWasTappedNotification));
        } catch (Exception e) {}
    }

    /**
     * Forward: returns the entry at _nextPlaylistIndex. A standalone event or a unit without
     * canReplay is removed from the list, so the index then points at the following entry; a
     * replayable unit stays and the index moves on. For [A replayable, E, B] with index 0, calls
     * return A (index 1), then E (list becomes [A, B]), then B. Returns null past the end.
     */
    private Object getNextUnit() {
        if (_goBack) {
            _goBack = false;

            //current unit is at (_nextPlaylistIndex - 1)
            //index for new unit should be (_nextPlaylistIndex - 2)

            int index = _nextPlaylistIndex - 1;

            // Back: with _nextPlaylistIndex 3 the current unit sits at 2, so the index drops to 2
            // and the entry at 1 is returned. From the first entry, entry 0 is returned again and
            // the index is kept.
            if(index > 0) {
                _nextPlaylistIndex--;
                return _mediaUnits.get(index - 1);
            } else if(_mediaUnits.size() > 0) {
                return _mediaUnits.get(0);
            } else {
                return null;
            }
        } else {
            if (_nextPlaylistIndex < _mediaUnits.size()) {
                APSMediaEvent unit = _mediaUnits.get(_nextPlaylistIndex);

                if (!(isMediaUnit(unit))) {
                    _mediaUnits.remove(unit);
                } else {
                    //it's a mediaUnit

                    APSMediaUnit mediaUnit = (APSMediaUnit) unit;


                    //if we cannot play it again - we must delete it

                    if (!mediaUnit.canReplay) {
                        _mediaUnits.remove(unit);
                    } else {
                        _nextPlaylistIndex++;
                    }
                }
                return unit;
            } else {
                return null;
            }
        }
    }


    /**
     * Keeps the renderer when its type already matches. Otherwise the old view is detached and the
     * renderer released before the new one is built from the renderers group, initialised with the
     * activity and added to the container. It needs the activity from init.
     */
    private void setCurrentRenderer(String renderer) {

        if(_renderer != null) {
            if(_renderer.type().equals(renderer))
                return;

            _rendererContainer.removeView(_renderer.getView());

            _renderer.release();
        }

        log("Initializing new renderer of type - " + renderer);

        _renderer = (IVeeplayRenderer)adapterForTypeInGroup(renderer, kAPSMediaPlayerRenderersGroup);

        _renderer.init(activity);


        _rendererContainer.addView(_renderer.getView());
    }

    /**
     * Reads _currentUnit.manager rather than unit.manager, so callers set _currentUnit to unit
     * first, as processQueue and switchRenderer do. With a URL and no manager, the renderer plays
     * the URL directly.
     */
    public void processUnit(APSMediaUnit unit)
    {

        if(unit.url != null && _renderer != null && _renderer.getView() != null) {
            _renderer.getView().setVisibility(View.VISIBLE);

            if(_currentUnit.manager == null) {
                _renderer.playVideo(unit.url);
            } else {
                log("Unit Manager detected - " + unit.manager);

                // A manager that cannot be resolved skips to the next queue entry, with nothing of
                // this unit left scheduled. A resolved one takes over playback while the loading
                // image shows.
                UnitManager manager = (UnitManager)adapterForTypeInGroup(unit.manager, kAPSMediaPlayerDRMPluginsGroup);

                if(manager != null) {
                    manager.start(_currentUnit);
                    showHud();
                } else {
                    _currentUnit = null;
                    processQueue();
                }

            }
        }

        // A unit with no URL (overlays only) hides the renderer view, and the public playback
        // methods then act on overlay controllers instead.
        if(unit.url == null && _renderer != null && _renderer.getView() != null) {
            _renderer.getView().setVisibility(View.GONE);
        }


    }

    /**
     * Advances the playlist by one entry. A media unit gets a renderer, usage tracking and its
     * scheduled events; a standalone event is preloaded and later resumes the queue through the
     * listener callbacks; anything else is skipped by recursing. With no entry left, the
     * playlist-finished steps run. Listeners get START_PROCESSING_NEW_UNIT first on every call.
     */
    public void processQueue() {

        emitEvent(new ArrayList<String>(), "START_PROCESSING_NEW_UNIT", APSMediaTrackingEvents.MediaEventType.START_PROCESSING_NEW_UNIT, new Bundle());
        Object nextUnit = getNextUnit();

        if(nextUnit != null) {
            if(nextUnit instanceof APSMediaUnit) {
                APSMediaUnit unit = (APSMediaUnit) nextUnit;


                // The renderer is chosen for each unit before processUnit so the URL goes to the
                // highest-priority renderer.
                setCurrentRenderer(getRendererByPriority());


                log("playing new unit");

                trackUnitUsage(unit);

                // A unit plays when it has a URL or at least one overlay.
                if(unit.url != null || unit.overlays().size() > 0) {
                    log("unit url: " + unit.url);

                    isProcessing = true;
                    _currentUnit = unit;

                    processUnit(unit);
                    // When its manager cannot be resolved, processUnit clears _currentUnit and
                    // recurses into the next entry. Returning here stops this unit's events from
                    // being scheduled on top of that one.
                    if(_currentUnit != unit) {
                        return;
                    }

                    _eventsToTrigger.addAll(unit.overlays());
                    _eventsToTrigger.addAll(unit.events());

                    log("VeePlay_EVENTS: We have " + _eventsToTrigger.size() + " events scheduled");
                    for (APSMediaEvent event : _eventsToTrigger) {

                        log("VeePlay_EVENTS: event scheduled at: " + event.startPoint());
                        event.adjustForAbsoluteDuration();



                    }

                    // The controls overlay goes to the front of the list, so the time-0 pass below
                    // posts it before the unit's own overlays.
                    if(unit.controlsDisplay != APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayNone) {
                        _eventsToTrigger.add(0, controlsOverlay());
                    }

                    // Percentage keys are stored as they are and turned into seconds once
                    // durationAvailable runs.
                    addDynamicTrackingEvents(unit);
                    // Events that start at 0 are handled at once, before the first tick, which
                    // only runs after loadStatePlayable creates the timer.
                    processToTriggerEvents(0);
                } else {
                    // A unit with neither URL nor overlays counts as an empty break: launch and
                    // finish are fired back to back and the queue moves on by recursion, one level
                    // per consecutive empty entry.
                    log("no url");
                    trackforEvent(unit.trackingURLs.get("launch"), "empty break start", APSMediaTrackingEvents.MediaEventType.LAUNCH);
                    trackforEvent(unit.trackingURLs.get("finish"), "empty break end", APSMediaTrackingEvents.MediaEventType.FINISH);
                    processQueue();

                }
            } else if(nextUnit instanceof APSMediaEvent) {

                final APSMediaEvent event = (APSMediaEvent)nextUnit;

                // A standalone event is preloaded off the main thread. onEventStateChanged or
                // onEventTimeout later resumes the queue, once it is triggered or has failed.
                if(event.getState() == APSMediaEvent.APSMediaEventState.APSMediaEventStateUnloaded) {
                    AsyncWorker.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            event.preloadPoint = currentPlaybackTime();
                            event.registerEventStateListener(APSMediaPlayer.this);
                            event.registerTimeoutListener(APSMediaPlayer.this);
                            event.preload();
                        }
                    });

                } else if(event.getState() == APSMediaEvent.APSMediaEventState.APSMediaEventStatePreloading) {
                    event.registerEventStateListener(this);
                    event.registerTimeoutListener(this);
                } else {
                    processQueue();

                }

            } else {
                processQueue();
            }
        } else {
            // End of the playlist: processing stops, fullscreen is left, and listeners and the
            // finished broadcast are told.
            isProcessing = false;
            exitFullscreen();
            trackforEvent(new ArrayList<String>(), "playlist_finished", APSMediaTrackingEvents.MediaEventType.PLAYLIST_FINISHED);
            try {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerFinishedNotification));
            } catch (Exception e) {

            }
        }
    }

    /**
     * The three quartile keys map to "25%", "50%" and "75%". Any other key that
     * APSVASTXMLNode.durationFromString parses to a value other than -1 is stored under that value
     * as a string, which the tick compares with playback seconds. URLs are appended, so keys that
     * meet the same point share one list.
     */
    private void addDynamicTrackingEvents(APSMediaUnit unit) {
        int duration;
        for(String event : unit.trackingURLs.keySet()) {
            switch (event) {

                case "firstQuartile":
                    appendDataToArray(_dynamicTracking, "25%", unit.trackingURLs.get(event));
                    break;

                case "midpoint":
                    appendDataToArray(_dynamicTracking, "50%", unit.trackingURLs.get(event));
                    break;

                case "thirdQuartile":
                    appendDataToArray(_dynamicTracking, "75%", unit.trackingURLs.get(event));
                    break;

                default:
                    if((duration = APSVASTXMLNode.durationFromString(event)) != -1) {
                        appendDataToArray(_dynamicTracking, String.valueOf(duration), unit.trackingURLs.get(event));
                    }
                    break;
            }
        }
    }




    /**
     * Reports usage under the unit's aps_meta_type, or the default content category when that is
     * absent. Nothing is sent when skip_tracking is present with any value, or before init has set
     * the activity.
     */
    private void trackUnitUsage(APSMediaUnit unit) {
        String unitUsageType = (String)unit.metadata.get("aps_meta_type");

        if(unitUsageType == null) {
            unitUsageType = "content_units.";
        }

        if(unit.metadata.get("skip_tracking") == null) {
            if(activity != null) {
                new APSUsageTracker().execute(unitUsageType, activity.getPackageName());
            }
        }
    }



    public void log(String message) {
        Log.d("VastPlayer", message);
    }


    /**
     * Listeners are told first, even when urls is null because the unit has no URLs for that key.
     * Each URL then gets its own trackURL task; on HONEYCOMB and later they run on the thread
     * pool, so requests go out in parallel rather than one at a time.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void trackforEvent(ArrayList<String> urls, String event, APSMediaTrackingEvents.MediaEventType type) {
        emitEvent(urls, event, type, new Bundle());

        if(urls == null) {
            return;
        }

        for(String url : urls) {

            log("## Tracking for " + event + " ## " + url);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                new trackURL(). executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else{
                new trackURL().execute(url);
            }

        }
    }


    /**
     * Requires a current unit; _currentUnit is dereferenced without a check.
     */
    public String getCurrentPlayingUrl() {
        return _currentUnit.url;
    }


    /**
     * With no current unit this returns true.
     */
    public boolean shouldAutoplay() {
        if(_currentUnit == null || _currentUnit.shouldAutoplay) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Snapshot of the running unit for playing it again elsewhere: the copy starts at the current
     * playback time and holds clones of the displayed overlays plus the events still waiting to
     * trigger. Controls and midroll overlays are left out; processQueue adds controls again when
     * the copy is played.
     */
    public APSMediaUnit currentUnit() {
        if(_currentUnit == null) {
            return null;
        }
        APSMediaUnit unitCopy = _currentUnit.copyWithZone();

        unitCopy.initialPlaybackTime = currentPlaybackTime();
        unitCopy.clearOverlays();

        for(APSMediaOverlay overlay : _overlaysDisplayed) {

            if(overlay.type.equals("controls") || overlay.type.equals("com.minevel.mp.overlays.midroll"))
                continue;

            // Each clone is pointed at the copy, and its controller is reflectively told its new
            // parent overlay so the two stay linked.
            APSMediaOverlay overlayCopy = overlay.cloneOverlay();

            overlayCopy.parentUnit = unitCopy;

            try {
                final Method method = overlayCopy.controller.getClass().getMethod("setParentOverlay", APSMediaOverlay.class);
                method.invoke(overlayCopy.controller, overlayCopy);
            } catch (Exception e) {

            }
            unitCopy.addOverlay(overlayCopy);
        }

        unitCopy.setEvents(new ArrayList<>(_eventsToTrigger));

        return unitCopy;
    }

    /**
     * URLs starting with "apsplayer" are player commands matched by their ending (play, pause,
     * skip, fullscreen); other endings do nothing. The action delegate is asked before the http
     * check, so it can claim web links. http(s) links open in the in-app WebBrowser and anything
     * else goes to ACTION_VIEW. The result is true except where the delegate answers.
     */
    public boolean openURL(String url) {

        if(url.startsWith("apsplayer")) {
            if(url.endsWith("play")) {
                try {
                    // License and root failures from play are only printed here.
                    play();
                } catch (LicenseInvalidException | RootedPhoneException e) {
                    e.printStackTrace();
                }
            } else if(url.endsWith("pause")) {
                pause();
            } else if(url.endsWith("skip")) {
                skip();
            } else if(url.endsWith("fullscreen")) {
                toggleFullscreen();
            }
        } else if(actionDelegate != null && actionDelegate.canRespondTo(url)) {
            return actionDelegate.respondTo(url);
        } else if(url.startsWith("http") || url.startsWith("https")) {

            Intent openWebBrowser = new Intent(_mainView.getContext(), WebBrowser.class);
            openWebBrowser.putExtra("url", url);
            activity.startActivityForResult(openWebBrowser, 999);


        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The intent flag is chosen by API level: CLEAR_WHEN_TASK_RESET before LOLLIPOP,
            // NEW_DOCUMENT from it on.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            } else {
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            activity.startActivityForResult(browserIntent, 999);


        }
        return true;
    }

    /**
     * Runs after the web view closes. The hide action is unset only when there is an overlay to
     * hide; the skip action is unset once it is used.
     */
    public void performPostTapAction() {
        log("performing post click action");

        switch (DismissActionContainer.INSTANCE.getDismissAction()) {
            case APSHideOverlayOnWebviewDismiss:
                APSMediaPlayerOverlayController ov = DismissActionContainer.INSTANCE.getDismissOverlay();
                if(ov != null) {
                    ov.hideOverlay();
                    DismissActionContainer.INSTANCE.unsetDismissAction();
                }
                break;

            case APSSkipUnitOnWebviewDismiss:

                // skip runs 500 ms later through a Handler on the calling thread's looper. The
                // action is unset at once, so a second call in the meantime does nothing.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        APSMediaPlayer.this.skip();
                    }
                }, 500);
                DismissActionContainer.INSTANCE.unsetDismissAction();
                break;
            default:
                break;
        }
    }


    /**
     * Null is ignored and entries are appended to the end. The queue only starts when nothing is
     * processing; otherwise new entries wait until the current ones finish.
     */
    public void playMediaUnits(ArrayList<APSMediaEvent> mediaUnits) {
        if(mediaUnits == null)
            return;

        _mediaUnits.addAll(mediaUnits);

        if(!isProcessing) {
            processQueue();
        }
    }



    /**
     * Does nothing before init has built the main view.
     */
    public void setSize(int width, int height) {
        if(_mainView == null)
            return;

        _mainView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    }


    public View viewController() {
        return _mainView;
    }

    public IVeeplayRenderer player() {
        return _renderer;
    }


    /**
     * Every call stores the new state and emits a status event. Tracking, and clearing
     * _durationAvailable on Playing and Stopped so the next tick runs durationAvailable again,
     * only happen when track is true and a unit is current.
     */
    public void playbackStateChanged(MPMoviePlaybackState newState, boolean track) {

        log("playback state changed" + newState.toString());
        emitEvent(new ArrayList<String>(), APSMoviePlayerStatusChangedNotification, APSMediaTrackingEvents.MediaEventType.PLAYBACK_STATE_CHANGED, new Bundle());


        _playbackState = newState;

        if(track && _currentUnit != null) {
            switch (newState) {
                case MPMoviePlaybackPaused:
                    trackforEvent(_currentUnit.trackingURLs.get("pause"), "pause", APSMediaTrackingEvents.MediaEventType.PAUSE);
                    break;
                case MPMoviePlaybackPlaying:
                    _durationAvailable = false;
                    trackforEvent(_currentUnit.trackingURLs.get("resume"), "resume", APSMediaTrackingEvents.MediaEventType.RESUME);
                    break;
                case MPMoviePlaybackStopped:
                    _durationAvailable = false;
                    break;
                // Seeking states fire rewind or forward and then collapse into Paused or Playing,
                // so playbackState never reports seeking once tracked.
                case MPMoviePlaybackSeekingBackward:
                    trackforEvent(_currentUnit.trackingURLs.get("rewind"), "rewind", APSMediaTrackingEvents.MediaEventType.REWIND);
                    if(_paused) {
                        _playbackState = MPMoviePlaybackState.MPMoviePlaybackPaused;
                    } else {
                        _playbackState = MPMoviePlaybackState.MPMoviePlaybackPlaying;
                    }
                    break;
                case MPMoviePlaybackSeekingForward:
                    trackforEvent(_currentUnit.trackingURLs.get("forward"), "forward", APSMediaTrackingEvents.MediaEventType.FORWARD);
                    if(_paused) {
                        _playbackState = MPMoviePlaybackState.MPMoviePlaybackPaused;
                    } else {
                        _playbackState = MPMoviePlaybackState.MPMoviePlaybackPlaying;
                    }
                    break;
            }


        }
    }

    /**
     * For a unit without a URL, the first displayed overlay whose controller has playbackState
     * answers; with none, the result is Stopped. Otherwise the stored state is returned.
     */
    public MPMoviePlaybackState playbackState() {

        if(_currentUnit == null || _currentUnit.url == null) {

            for(APSMediaOverlay overlay : _overlaysDisplayed) {

                try {
                    Method method_playback_state = overlay.controller.getClass().getMethod("playbackState");

                    return (MPMoviePlaybackState)method_playback_state.invoke(overlay.controller);
                } catch (Exception e) {}


            }
            return MPMoviePlaybackState.MPMoviePlaybackStopped;
        }

        return _playbackState;
    }

    /**
     * Without a URL or a renderer, pause goes to every displayed overlay controller that has it;
     * playback state and _paused are then left unchanged.
     */
    public void pause() {
        log("video paused");

        if(_currentUnit == null || _currentUnit.url == null || _renderer == null) {

            for(APSMediaOverlay overlay : _overlaysDisplayed) {

                try {
                    Method method_pause = overlay.controller.getClass().getMethod("pause");
                    method_pause.invoke(overlay.controller);
                } catch (Exception e) {}


            }
            return;
        }


        _renderer.pause();
        // The livestream clock stops too, so a live position does not advance while paused.
        LivestreamInternalTimer.INSTANCE.stop();
        playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackPaused, true);
        _paused = true;
    }

    /**
     * Acts only after pause. The livestream clock restarts only when play does not throw.
     */
    public void resumePlay() {
        log("resume called");

        if(_paused) {
            try {
                play();
                LivestreamInternalTimer.INSTANCE.start();
            } catch (LicenseInvalidException | RootedPhoneException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPaused() {
        return _paused;
    }

    /**
     * The license check only applies once retrieval has finished, so play goes ahead while it is
     * still pending. With restrictRootedAccess set, a rooted device throws RootedPhoneException.
     */
    public void play() throws LicenseInvalidException, RootedPhoneException{
        log("play called");

        if (LicenseValidator.getInstance().isLicenseRetrieved()) {
            if(!LicenseValidator.getInstance().isLicenseValid()) {
                throw new LicenseInvalidException();
            }
        }

        if(restrictRootedAccess && VPUtilities.isRooted()) {
            throw new RootedPhoneException();
        }


        // Overlay-only unit: play is sent to every displayed controller that has it. When none has
        // it, the unit finishes with reason None and the queue advances.
        if(_currentUnit != null && _currentUnit.url == null) {
            boolean overlaysPlayable = false;

            for(APSMediaOverlay overlay : _overlaysDisplayed) {

                try {
                    Method method_play = overlay.controller.getClass().getMethod("play");
                    method_play.invoke(overlay.controller);
                    overlaysPlayable = true;
                } catch (Exception e) {}
            }

            if(!overlaysPlayable) {
                unitFinished(MPMovieFinishReason.MPMovieFinishReasonNone);
            }

            return;
        }
        // The playing state is recorded only when the renderer reports a resume, and resume
        // tracking fires only when coming back from pause. _paused is cleared either way.
        if(_renderer != null) {
            if(_renderer.resumePlay()) {
                _playbackState = MPMoviePlaybackState.MPMoviePlaybackPlaying;
                playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackPlaying, _paused);
            }

            _paused = false;
        }

    }

    /**
     * With no current unit, only the overlays are stopped. Otherwise the unit finishes with reason
     * None, which also starts the next entry.
     */
    public void stop() {
        log("stop called");
        if(_currentUnit == null) {
            for(APSMediaOverlay overlay : _overlaysDisplayed) {

                try {
                    Method method_stop = overlay.controller.getClass().getMethod("stop");
                    method_stop.invoke(overlay.controller);

                } catch (Exception e) {

                }
            }
            return;
        }
        unitFinished(MPMovieFinishReason.MPMovieFinishReasonNone);
    }

    /**
     * Result is in milliseconds. Overlay-only units take the first controller that answers, or 0.
     * A live stream (duration 0) reads LivestreamInternalTimer; other units ask the renderer.
     */
    public int currentPlaybackTime() {
        if(_currentUnit == null || _currentUnit.url == null) {

            for(APSMediaOverlay overlay : _overlaysDisplayed) {

                try {
                    Method method_current_playback_time = overlay.controller.getClass().getMethod("currentPlaybackTime");

                    return (Integer) method_current_playback_time.invoke(overlay.controller);

                } catch (Exception e) {

                }
            }
            return 0;
        }
        if(movieSourceTypeIsLiveStream()) {
            return LivestreamInternalTimer.INSTANCE.getCurrentTime();
        }

        return _renderer.getCurrentPosition();
    }


    /**
     * For overlay-only units the argument is multiplied by the first controller's
     * playableDuration: 60 with a controller result of 2 gives 120, and no answering controller
     * gives 0. Units with a URL return the stored _playableDuration and ignore the argument.
     */
    public int playableDuration(int duration) {
        if(_currentUnit == null || _currentUnit.url == null) {
            for(APSMediaOverlay overlay : _overlaysDisplayed) {

                try {
                    Method method_playable_duration = overlay.controller.getClass().getMethod("playableDuration");

                    return duration*((Integer) method_playable_duration.invoke(overlay.controller));

                } catch (Exception e) {

                }
            }
            return 0;
        }
        return _playableDuration;
    }

    /**
     * Takes pos in milliseconds. Until the duration is known, or for overlay-only units, every
     * displayed controller with setCurrentPlaybackTime gets pos. Otherwise the direction is
     * tracked, breaks are pruned, and the seek is clamped: with duration 120000, a pos of 130000
     * goes to 119000.
     */
    public void seekTo(int pos) {

        log("VeePlay_EVENTS: seekTo called for: " + pos);
        if(!_durationAvailable || _currentUnit == null || _currentUnit.url == null) {

            for(APSMediaOverlay overlay : _overlaysDisplayed) {

                try {
                    Method method_seek = overlay.controller.getClass().getMethod("setCurrentPlaybackTime", int.class);

                    method_seek.invoke(overlay.controller, pos);

                } catch (Exception e) {

                }
            }
            return;
        }

        // The position is read twice; a pos equal to it fires neither seek state.
        if(currentPlaybackTime() > pos) {
            playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackSeekingBackward, true);
        }
        if(currentPlaybackTime() < pos) {
            playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackSeekingForward, true);
        }

        handleSeekBehavior(pos);


        if (pos < duration()) {
            _renderer.seekTo(pos);
        } else {
            _renderer.seekTo(duration() - 1000);
        }
    }

    /**
     * Works in seconds, since event start points are seconds: 40000 ms becomes 40. It finds the
     * earliest and latest start before pos. For breaks at 10, 30 and 50 with pos 40,
     * PlayFirstBreak keeps 10 and drops 30, and PlayLastBreak keeps 30 and drops 10; 50 is
     * untouched. The kept break is already due, so the next tick triggers it. PlayAllBreaks keeps
     * all.
     */
    private void handleSeekBehavior(int pos) {
        if(_currentUnit.seekHandling == APSMediaUnit.APSHandleSeekEvent.APSHandleSeekEventPlayAllBreaks) {
            return;
        }

        pos /= 1000;

        int firstStartPoint = -1;
        int lastStartPoint = -1;
        boolean skippedBreak = false;

        for(APSMediaEvent event : _eventsToTrigger) {
            if(event.startPoint() < pos) {
                if(firstStartPoint == -1) {
                    firstStartPoint = event.startPoint();
                } else {
                    if(event.startPoint() < firstStartPoint) {
                        firstStartPoint = event.startPoint();
                    }
                }

                if(lastStartPoint == -1) {
                    lastStartPoint = event.startPoint();
                } else {
                    if(event.startPoint() > lastStartPoint) {
                        lastStartPoint = event.startPoint();
                    }
                }
            }
        }

        CopyOnWriteArrayList<APSMediaEvent> toRemove = new CopyOnWriteArrayList<>();

        switch (_currentUnit.seekHandling) {
            case APSHandleSeekEventPlayFirstBreak: {
                log("seek handling: first");
                // While any event is preloaded, every passed event is dropped and none is kept.
                if(_preloadedEvents.size() > 0) {
                    for(APSMediaEvent event : _eventsToTrigger) {
                        if (event.startPoint() < pos) {
                            toRemove.add(event);
                        }
                    }
                } else {
                    //we can remove all but the first
                    for(APSMediaEvent event : _eventsToTrigger) {
                        if (event.startPoint() < pos) {
                            if (event.startPoint() != firstStartPoint) {
                                toRemove.add(event);
                            } else {
                                // When several events share the kept start point, skippedBreak
                                // keeps only the first in list order.
                                if (!skippedBreak) {
                                    skippedBreak = true;
                                } else {
                                    toRemove.add(event);
                                }
                            }
                        }
                    }
                }
                _eventsToTrigger.removeAll(toRemove);
                break;
            }

            case APSHandleSeekEventPlayLastBreak: {
                log("seek handling: last");
                //remove all but last
                if(_preloadedEvents.size() > 0 && _eventsToTrigger.size() == 0) {
                    return;
                }
                _preloadedEvents.clear();
                for(APSMediaEvent event : _eventsToTrigger) {
                    if (event.startPoint() < pos) {
                        if (event.startPoint() != lastStartPoint) {
                            toRemove.add(event);
                        } else {
                            if (!skippedBreak) {
                                skippedBreak = true;
                            } else {
                                toRemove.add(event);
                            }
                        }
                    }
                }
                _eventsToTrigger.removeAll(toRemove);
                break;
            }
            default:
                break;

        }
    }

    /**
     * Milliseconds. Overlay-only units take the first controller with duration, or 0; units with a
     * URL ask the renderer, or get 0 when there is none.
     */
    public int duration() {
        if(_currentUnit == null || _currentUnit.url == null) {

            for(APSMediaOverlay overlay : _overlaysDisplayed) {

                try {
                    Method method_duration = overlay.controller.getClass().getMethod("duration");

                    return (Integer) method_duration.invoke(overlay.controller);

                } catch (Exception e) {

                }
            }
            return 0;
        }

        if(_renderer != null) {
            return _renderer.duration();
        } else {
            return 0;
        }
    }

    public boolean isPlaying() {
        if(playbackState() == MPMoviePlaybackState.MPMoviePlaybackPlaying) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any duration of 0 counts as live, including a renderer that has not reported one yet and
     * overlay-only units without an answering controller.
     */
    public boolean movieSourceTypeIsLiveStream() {
        if(duration() == 0) {
            return true;
        }
        return false;
    }


    /**
     * Skip tracking fires here; the flag then keeps unitFinished from also firing complete, close
     * or error for this unit.
     */
    public void skip() {
        if(_currentUnit != null) {
            trackforEvent(_currentUnit.trackingURLs.get("skip"), "skip", APSMediaTrackingEvents.MediaEventType.SKIP);
        }
        _skipped = true;
        unitFinished(MPMovieFinishReason.MPMovieFinishReasonNone);
    }


    /**
     * The flag makes the next getNextUnit step back, so finishing the current unit starts the
     * previous entry.
     */
    public void back() {
        _goBack = true;
        unitFinished(MPMovieFinishReason.MPMovieFinishReasonNone);
    }


    /**
     * Starts the per-unit tick, then starts the livestream clock from initialPlaybackTime,
     * stopping it again when the unit does not autoplay. It seeks to the initial time unless the
     * renderer applies it itself, and fires the unit's launch, impression, creativeView and start
     * tracking.
     */
    public void loadStatePlayable() {
        createTimer();
        if(_currentUnit != null) {
            LivestreamInternalTimer.INSTANCE.start(_currentUnit.initialPlaybackTime);
            if(!_currentUnit.shouldAutoplay) {
                LivestreamInternalTimer.INSTANCE.stop();
            }

            if(_currentUnit != null && _renderer != null) {

                if (_currentUnit.initialPlaybackTime > 0 && _renderer.handlesInitialPlaybackTime() == false) {
                    _renderer.seekTo(_currentUnit.initialPlaybackTime);
                    log("initial playback set. seeking to " + _currentUnit.initialPlaybackTime);
                } else {
                    log("no initial playback time set");
                }
            }

            trackforEvent(_currentUnit.trackingURLs.get("launch"), "launch for non-linear", APSMediaTrackingEvents.MediaEventType.LAUNCH);
            trackforEvent(_currentUnit.trackingURLs.get("impression"), "impression", APSMediaTrackingEvents.MediaEventType.IMPRESSION);
            trackforEvent(_currentUnit.trackingURLs.get("creativeView"), "creativeView", APSMediaTrackingEvents.MediaEventType.CREATIVE_VIEW);
            trackforEvent(_currentUnit.trackingURLs.get("start"), "start", APSMediaTrackingEvents.MediaEventType.START);
        }
    }


    /**
     * Central teardown for the current unit. In order: error broadcast, renderer notice,
     * stopped-state tracking, stop and finish tracking for each displayed overlay, linear tracking
     * by reason, buffet fallback, finish tracking, view cleanup, manager end, state reset, timer
     * cancel, controls-hidden broadcast, then the next entry unless the user exited.
     */
    public void unitFinished(final MPMovieFinishReason reason) {



        if(reason == MPMovieFinishReason.MPMovieFinishReasonPlaybackError) {
            try {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerErrorNotification));
            } catch (Exception e) {

            }
        }



        if(_renderer != null) {
            _renderer.unitFinished(reason);
        }

        playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackStopped, true);

        //unload all, stopping media overlays so that they no longer play or finish a unit
        for(APSMediaOverlay overlay : _overlaysDisplayed) {
            try {
                Method method_stop = overlay.controller.getClass().getMethod("stop");
                method_stop.invoke(overlay.controller);
            } catch (Exception e) {}

            // Midroll overlays get no finish tracking here.
            if(!overlay.type.equals("com.minevel.mp.overlays.midroll")) {
                trackforEvent(overlay.trackingURLs.get("finish"), "finish for non-linear" ,APSMediaTrackingEvents.MediaEventType.FINISH);
            }


            // The controls view lives in _mainView, not the overlay container, so clearing the
            // container below would not remove it.
            if(overlay.type.equals("controls")) {
                try {
                    Method method_get_view = overlay.controller.getClass().getMethod("getView");
                    final View viewToRemove = (View)method_get_view.invoke(overlay.controller);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _mainView.removeView(viewToRemove);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //unload linear
        if(_currentUnit != null && !_skipped) {
            if (reason == MPMovieFinishReason.MPMovieFinishReasonPlaybackEnded) {
                trackforEvent(_currentUnit.trackingURLs.get("complete"), "complete", APSMediaTrackingEvents.MediaEventType.COMPLETE);
            } else if (reason == MPMovieFinishReason.MPMovieFinishReasonUserExited) {
                trackforEvent(_currentUnit.trackingURLs.get("close"), "close", APSMediaTrackingEvents.MediaEventType.CLOSE);
                trackforEvent(_currentUnit.trackingURLs.get("closeLinear"), "closeLinear", APSMediaTrackingEvents.MediaEventType.CLOSE_LINEAR);
            } else if (reason == MPMovieFinishReason.MPMovieFinishReasonPlaybackError) {
                trackforEvent(_currentUnit.trackingURLs.get("error"), "linear playback error", APSMediaTrackingEvents.MediaEventType.ERROR);


                // On a playback error, the next buffet alternative is put at _nextPlaylistIndex of
                // the queue, so it plays next, with the ones left as its own buffet: each error
                // uses up one alternative.
                if (_currentUnit.buffet != null && _currentUnit.buffet.size() > 0) {
                    // With buffet [B, C], B is inserted with C added to its own buffet; a further
                    // error on B moves on to C.
                    APSMediaUnit alternative = _currentUnit.buffet.remove(0);
                    alternative.buffet.addAll(_currentUnit.buffet);
                    _mediaUnits.add(_nextPlaylistIndex, alternative);
                }
            }
        }

        if(_currentUnit != null) {
            trackforEvent(_currentUnit.trackingURLs.get("finish"), "finish", APSMediaTrackingEvents.MediaEventType.FINISH);
        }

        // Posted to the handler because this method can run on the timer thread or AsyncWorker,
        // not only the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(_overlayContainer != null) {
                    _overlayContainer.removeAllViews();
                }
            }
        });

        // The manager is looked up again by its type in the DRM group, and end is called on the
        // instance that lookup returns.
        if(_currentUnit != null && _currentUnit.manager != null) {
            UnitManager manager = (UnitManager)(adapterForTypeInGroup(_currentUnit.manager, APSMediaPlayer.kAPSMediaPlayerDRMPluginsGroup));
            if(manager != null) {
                manager.end();
            }
        }

        // All per-unit state is reset before processQueue so the next unit starts from empty
        // lists.
        _currentUnit = null;



        _paused = false;
        _skipped = false;
        _durationAvailable = false;
        _overlaysDisplayed.clear();
        _eventsToTrigger.clear();
        _eventsToInsert.clear();
        _preloadedEvents.clear();
        _triggeredEvents.clear();
        _dynamicTracking.clear();

        // Cancelling the timer stops the tick until loadStatePlayable creates one for the next
        // unit.
        if(timerTask != null)
            timerTask.cancel();
        if(timer != null)
            timer.cancel();

        LivestreamInternalTimer.INSTANCE.stop();
        LivestreamInternalTimer.INSTANCE.reset();


        try {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerControlsHiddenNotification));
        } catch (Exception e) {

        }

        // UserExited, which finish uses, leaves the queue where it is instead of starting the next
        // entry.
        if(reason != MPMovieFinishReason.MPMovieFinishReasonUserExited) {
            processQueue();
        }
    }


    /**
     * Mute tracking fires every time a volume of 0 is reported, even when already muted. Unmute
     * only fires on the change from muted, so volumes 0, 0, 5, 7 give mute, mute, unmute.
     */
    @Override
    public void volumeChanged(int volume) {
        if(volume == 0) {
            _muted = true;
            if(_currentUnit != null) {
                trackforEvent(_currentUnit.trackingURLs.get("mute"), "mute", APSMediaTrackingEvents.MediaEventType.MUTE);
            }
        } else if(_muted){
            _muted = false;
            if(_currentUnit != null) {
                trackforEvent(_currentUnit.trackingURLs.get("unmute"), "unmute", APSMediaTrackingEvents.MediaEventType.UNMUTE);
            }
        }
    }

    public void finish() {
        // unitFinished below stops the displayed overlays and the unit's timer thread.
        if(timerTask != null)
            timerTask.cancel();

        // UserExited keeps unitFinished from starting the next entry while the player is being
        // torn down.
        unitFinished(MPMovieFinishReason.MPMovieFinishReasonUserExited);

        if(_renderer != null) {
            _renderer.release();
        }

        // With the renderer null, the null checks in the pass-through methods make later calls do
        // nothing.
        _renderer = null;

        if(activity != null && volumeChangeObserver != null) {
            activity.getContentResolver().unregisterContentObserver(volumeChangeObserver);
        }

        if(_mainView != null) {
            _mainView.removeAllViews();
        }

        AsyncWorker.getInstance().stop();
        handlerThread.quit();
        // Work this player still has queued, such as an overlay trigger, must not reach the next one.
        handler.removeCallbacksAndMessages(null);

        // With the instance cleared, the next getInstance builds a fresh player with new
        // registrations and a new handler.
        instance = null;

    }

    /**
     * Finishes as if playback ended, so complete tracking fires and the queue advances.
     */
    public void next() {
        unitFinished(MPMovieFinishReason.MPMovieFinishReasonPlaybackEnded);
    }

    /**
     * Finishes with reason None: no complete or close tracking, and the queue advances.
     */
    public void step() {
        unitFinished(MPMovieFinishReason.MPMovieFinishReasonNone);
    }



    /**
     * Takes duration in milliseconds and adjusts event and overlay points with seconds. Percentage
     * keys become seconds as floor(p × duration / 1000 / 100): "25%" with 200000 ms becomes "50",
     * merged into any list already there. Keys are read from a copy because the map changes in the
     * loop.
     */
    public void durationAvailable(int duration) {

        //we have to adjust the event points
        for(APSMediaEvent event : _eventsToTrigger) {
            event.adjustRelativeToDuration(duration / 1000);
        }

        for(APSMediaOverlay overlay : _overlaysDisplayed) {
            overlay.adjustRelativeToDuration(duration / 1000);
        }

        HashMap<String, ArrayList<String>> trackingCopy = new HashMap<>(_dynamicTracking);

        int adjustedTime;
        for(String event : trackingCopy.keySet()) {
            if (event.contains("%")) {
                adjustedTime = (int) Math.floor((double) Integer.parseInt(event.replace("%", "")) * duration / 1000.0 / 100.0);
                appendDataToArray(_dynamicTracking, String.valueOf(adjustedTime), _dynamicTracking.get(event));
                _dynamicTracking.remove(event);
            }
        }

        _durationAvailable = true;
    }

    /**
     * A one-second tick, starting immediately on a java.util.Timer background thread. View work
     * from here is posted to handler. Any earlier task and its timer thread are cancelled first, so
     * only one tick runs per unit.
     */
    public void createTimer() {

        if(timerTask != null)
            timerTask.cancel();
        if(timer != null)
            timer.cancel();


        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {

                // Duration is polled each tick until positive; durationAvailable then runs once,
                // until a Playing or Stopped state clears the flag.
                int duration = duration();
                if(duration > 0 && !_durationAvailable) {
                    durationAvailable(duration);
                }

                if(_eventsToInsert.size() > 0) {
                    _eventsToTrigger.addAll(_eventsToInsert);
                    _eventsToInsert.clear();
                }

                // Event checks use whole seconds; a zero or negative position counts as 0.
                int currentPlaybackTime = currentPlaybackTime();
                if(currentPlaybackTime > 0) {
                    currentPlaybackTime /= 1000;
                } else {
                    currentPlaybackTime = 0;
                }



                // Order matters: due events are started or preloaded first, then earlier preloads
                // are checked, then triggered events are updated or ended.
                processToTriggerEvents(currentPlaybackTime);
                processPreloadedEvents(currentPlaybackTime);
                processTriggeredEvents(currentPlaybackTime);



                // Dynamic events and progress tracking need the duration, so both wait until it is
                // known.
                if(_durationAvailable) {
                    //handle position for all dynamic events
                    positionDynamicEvents();

                    HashMap<String, ArrayList<String>> trackingCopy = new HashMap<>(_dynamicTracking);
                    try {
                        for (String tag : trackingCopy.keySet()) {
                            // Each point at or before the current second fires once and is
                            // removed, so a seek past several points fires them all on one tick.
                            if (Integer.parseInt(tag) <= currentPlaybackTime) {
                                trackforEvent(_dynamicTracking.get(tag), "progress to " + tag, APSMediaTrackingEvents.MediaEventType.POSITION);
                                _dynamicTracking.remove(tag);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //let's also check if we want to preload the next unit.. if there's one
                    if(_nextPlaylistIndex < _mediaUnits.size()) {
                        APSMediaEvent event = _mediaUnits.get(_nextPlaylistIndex);
                        if(!(isMediaUnit(event))) {
                            if(event.getState() == APSMediaEvent.APSMediaEventState.APSMediaEventStateUnloaded && (duration() - currentPlaybackTime()) < event.preloadInterval) {
                                event.preload();
                            }
                        }
                    }


                }


                try {
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerUpdateNotification));
                } catch (Exception e) {

                }

                // Listeners get the position in seconds and the duration in milliseconds.
                Bundle additionalInfo = new Bundle();
                additionalInfo.putInt("position", currentPlaybackTime);
                additionalInfo.putInt("duration", duration);

                emitEvent(new ArrayList<String>(), "clock_tick", APSMediaTrackingEvents.MediaEventType.CLOCK_TICK, additionalInfo);
            }
        };


        timer.schedule(timerTask, 0, 1000);
    }



    /**
     * Takes the time in seconds. An event inside [start − preloadInterval, start) starts
     * preloading and moves to _preloadedEvents; one at or past its start is preloaded and, if
     * ready at once, triggered on the handler. With start 30 and interval 5, seconds 25 to 29
     * preload and 30 onwards triggers. Either way it leaves _eventsToTrigger at once, while the
     * other lists are filled later on AsyncWorker.
     */
    public void processToTriggerEvents(int currentPlaybackTime) {
        //check for events to trigger
        for(final APSMediaEvent event : _eventsToTrigger) {

            if(currentPlaybackTime >= event.startPoint() - event.preloadInterval && currentPlaybackTime < event.startPoint()) {
                //must preload
                AsyncWorker.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        event.preloadPoint = currentPlaybackTime;
                        event.preload();
                    }
                });

                _preloadedEvents.add(event);
                _eventsToTrigger.remove(event);
            } else if(currentPlaybackTime >= event.startPoint()){


                AsyncWorker.getInstance().post(new Runnable() {
                    @Override
                    public void run() {

                        event.preloadPoint = currentPlaybackTime;
                        event.preload();

                        // The state is read right after preload returns. When it is not yet
                        // Preloaded, the event waits in _preloadedEvents for
                        // processPreloadedEvents.
                        if(event.getState() == APSMediaEvent.APSMediaEventState.APSMediaEventStatePreloaded) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    event.trigger();

                                    if (event instanceof APSMediaOverlay) {
                                        if (((APSMediaOverlay) event).metadata.get("skip_tracking") == null) {
                                            new APSUsageTracker().execute("overlays.", activity.getPackageName());
                                        }

                                        _overlaysDisplayed.add((APSMediaOverlay) event);

                                        updateDisplayedOverlays();


                                    }
                                }
                            });


                            // An end point of -1 means no end, so the event is never tracked for
                            // ending and stays until unitFinished.
                            if(event.endPoint() != -1) {
                                _triggeredEvents.add(event);
                            }

                        } else {
                            _preloadedEvents.add(event);
                        }
                    }
                });

                _eventsToTrigger.remove(event);

            }
        }
    }

    /**
     * Places a unit's dynamic events once, working in milliseconds until the gap is turned into
     * seconds. Duration 600000 with offsets 60 and 60 gives a range of 480000. Four events give a
     * gap of 120000; with a minimum spacing of 180 the count falls to 3 (160000) and then 2
     * (240000). The gap of 240 then places events at 60, 300 and 540.
     */
    public void positionDynamicEvents() {
        if(_currentUnit == null)
            return;


        if(_currentUnit._positionedDynamicEvents || _currentUnit.dynamicEvents().size() == 0)
            return;


        int adRange = duration() - (_currentUnit.midcontentAdMinimumInitialOffset * 1000) - (_currentUnit.midcontentAdMinimumFinalOffset * 1000);

        // Offsets alone fill the duration, so the unit is marked done and nothing is placed.
        if(adRange <= 0) {
            log("impossible to position any midcontent events");
            _currentUnit._positionedDynamicEvents = true;
            return;
        }


        int numberOfEvents = _currentUnit.dynamicEvents().size();
        int optimalGap = adRange / numberOfEvents;

        log("MIDROLLS -- we have " + numberOfEvents + " events to position in total ad time: " + adRange + " for duration: " + duration() + " initial offset" + _currentUnit.midcontentAdMinimumInitialOffset + " final offset " + _currentUnit.midcontentAdMinimumFinalOffset);

        //loop through events and bring down until we don't have sppacing less than minimum spacing

        while(optimalGap < _currentUnit.midcontentAdMinimumSpacing * 1000 && numberOfEvents > 1) {
            numberOfEvents--;

            optimalGap = adRange / numberOfEvents;
        }

        if(numberOfEvents == 0) {
            log("impossible to position any midcontent events");
            _currentUnit._positionedDynamicEvents = true;
            return;
        }

        optimalGap /= 1000;

        log("MIDROLLS -- final optimal spacing: " + optimalGap + ". positioning " + (numberOfEvents + 1) + " events");

        int startpoint = _currentUnit.midcontentAdMinimumInitialOffset;


        for(APSMediaEvent event : _currentUnit.dynamicEvents()) {
            // The loop runs while numberOfEvents + 1 is positive, so it places one more event than
            // the final count, as the log above states.
            if(numberOfEvents + 1 <= 0) {
                break;
            }

            log("MIDROLLS -- positioning event at: " + startpoint);

            event.setStartPoint(String.valueOf(startpoint));
            // An end of -1 keeps each placed event out of _triggeredEvents, and clearing
            // dynamicPosition marks it as placed.
            event.setEndPoint("-1");
            event.dynamicPosition = false;


            // Placed events join _eventsToTrigger and are handled like fixed events from the next
            // tick on.
            _eventsToTrigger.add(event);
            startpoint = startpoint + optimalGap;
            numberOfEvents--;
        }



        _currentUnit._positionedDynamicEvents = true;


    }



    /**
     * Takes the time in seconds. Failed events are dropped. Preloaded events that are due are
     * triggered on the handler and, when they have an end point, added to _triggeredEvents. Events
     * still preloading are dropped once the time passes preloadPoint + timeout: preloadPoint 25
     * with timeout 10 drops them at 35.
     */
    public void processPreloadedEvents(int currentPlaybackTime) {
        for(final APSMediaEvent event : _preloadedEvents) {


            if(event.getState() == APSMediaEvent.APSMediaEventState.APSMediaEventStateFailed) {
                _preloadedEvents.remove(event);
            } else if(event.getState() != APSMediaEvent.APSMediaEventState.APSMediaEventStatePreloading) {
                if(event.getState() == APSMediaEvent.APSMediaEventState.APSMediaEventStatePreloaded){
                    //now we would like to process it as it should be processed.. in place when it's the time

                    if(currentPlaybackTime >= event.startPoint()) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                event.trigger();

                                if (event instanceof APSMediaOverlay) {
                                    if (((APSMediaOverlay) event).metadata.get("skip_tracking") == null) {
                                        new APSUsageTracker().execute("overlays.", activity.getPackageName());
                                    }

                                    _overlaysDisplayed.add((APSMediaOverlay) event);

                                    updateDisplayedOverlays();
                                }
                            }
                        });


                        if(event.endPoint() != -1) {
                            _triggeredEvents.add(event);
                        }
                    }

                }
            } else {
                long timeoutPoint = event.preloadPoint + event.timeout;

                // The timeout point never falls below timeout itself, which only matters when
                // preloadPoint is negative.
                if(timeoutPoint < event.timeout) {
                    timeoutPoint = event.timeout;
                }

                if(currentPlaybackTime >= timeoutPoint) {
                    _preloadedEvents.remove(event);

                    log("Removed timed out event. Preload interval: " + event.preloadInterval + " timeout: " + event.timeout + " timeoutPint: " + timeoutPoint);
                }
            }
        }
    }

    /**
     * Each triggered entry is handled as an overlay. While its end point is at or after the
     * current second and it is not finished, its controller gets a posted update with the duration
     * and position in milliseconds. Otherwise it is unloaded, and when repeatAfter is not -1 a
     * clone shifted by that interval is scheduled; it also leaves the display list.
     */
    public void processTriggeredEvents(int currentPlaybackTime) {

        for(APSMediaEvent triggeredEvent : _triggeredEvents) {
            final APSMediaOverlay event = (APSMediaOverlay)triggeredEvent;
            if(event.endPoint() >= currentPlaybackTime && event.getState() != APSMediaEvent.APSMediaEventState.APSMediaEventStateFinished) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Method method_update = event.controller.getClass().getMethod("update", int.class, int.class);
                            // The tick's second count is multiplied back by 1000, so the
                            // controller gets the position in milliseconds rounded down to the
                            // second.
                            method_update.invoke(event.controller, duration(), currentPlaybackTime * 1000);
                        } catch (Exception e) {

                        }
                    }
                });



            } else {
                event.onUnload();
                _triggeredEvents.remove(event);

                if(event.repeatAfter != -1) {
                    APSMediaOverlay copy = event.cloneOverlay();
                    copy.incrementStartAndEndPointsWithInterval(event.repeatAfter);

                    _eventsToTrigger.add(copy);
                }
                if(_overlaysDisplayed.contains(event)) {
                    _overlaysDisplayed.remove(event);
                    updateDisplayedOverlays();
                }


            }
        }
    }


    /**
     * Controllers without getAlpha are skipped. Visible overlays are laid out again for the
     * current size.
     */
    public void resetDisplayedOverlays() {
        for (APSMediaOverlay overlay : _overlaysDisplayed) {

            try {
                Method method_get_alpha = overlay.controller.getClass().getMethod("getAlpha");
                float alpha = (Float)method_get_alpha.invoke(overlay.controller);

                if (alpha != 0) {
                    positionOverlay(overlay);
                } else {
                    // hidden overlays are stopped instead of repositioned
                    try {
                        Method method_stop = overlay.controller.getClass().getMethod("stop");
                        method_stop.invoke(overlay.controller);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public void orientationWillChange() {
        resetDisplayedOverlays();
    }

    /**
     * Attaches each displayed overlay whose view is in neither container: it is laid out, hidden
     * at once with a zero-alpha animation, added (controls to _mainView, others to the overlay
     * container) and faded in over fadeInDuration truncated to whole seconds, so 1.5 gives 1000
     * ms. Launch, impression and creativeView fire on attach, also when the view is null; views
     * already attached are passed over.
     */
    public void updateDisplayedOverlays() {
        for(APSMediaOverlay overlay : _overlaysDisplayed) {

            try {
                Method method_get_view = overlay.controller.getClass().getMethod("getView");
                final View viewToUpdate = (View)method_get_view.invoke(overlay.controller);

                if(_overlayContainer.indexOfChild(viewToUpdate) == -1 && _mainView.indexOfChild(viewToUpdate) == -1) {
                    try {
                        if (viewToUpdate != null) {
                            positionOverlay(overlay);

                            AlphaAnimation alphaOut = new AlphaAnimation(0, 0);
                            alphaOut.setDuration(100);
                            alphaOut.setFillAfter(true);
                            viewToUpdate.startAnimation(alphaOut);

                            Method method_add_view_to_container = overlay.controller.getClass().getMethod("addViewToContainer", ViewGroup.class);

                            if (overlay.type.equals("controls")) {
                                method_add_view_to_container.invoke(overlay.controller, _mainView);
                            } else {
                                method_add_view_to_container.invoke(overlay.controller, _overlayContainer);
                            }

                            AlphaAnimation alphaIn = new AlphaAnimation(0, 1);
                            alphaIn.setDuration(((int) overlay.fadeInDuration) * 1000);
                            alphaIn.setFillAfter(true);
                            viewToUpdate.startAnimation(alphaIn);
                        }

                        trackforEvent(overlay.trackingURLs.get("launch"), "launch for non-linear", APSMediaTrackingEvents.MediaEventType.LAUNCH);
                        trackforEvent(overlay.trackingURLs.get("impression"), "impression for ad", APSMediaTrackingEvents.MediaEventType.IMPRESSION);
                        trackforEvent(overlay.trackingURLs.get("creativeView"), "creativeView for non-linear", APSMediaTrackingEvents.MediaEventType.CREATIVE_VIEW);
                    } catch (Exception e){}
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Sizes come from strings: "%" is a share of VPUtilities width or height, with the percentage
     * truncated first, so "50%" of 320 is 160. An "h" width is a multiple of the height ("1.5h"
     * with height 90 gives 135), and a "w" height a multiple of the width; plain numbers are used
     * as they are. Any parse or reflection failure leaves the view's layout unchanged.
     */
    public void positionOverlay(APSMediaOverlay overlay) {

        try {
            Method method_get_view = overlay.controller.getClass().getMethod("getView");
            View view = (View)method_get_view.invoke(overlay.controller);

            int width = 0, height = 0;
            float widthWeight = -1;
            float offsetX, offsetY;

            if(overlay.width.contains("%")) {
                width = ((int)Float.parseFloat(overlay.width.replace("%", "")) * VPUtilities.getWidth()) / 100;
            } else if (overlay.width.contains("h")) {
                widthWeight = Float.parseFloat(overlay.width.replace("h", ""));
            } else {
                width = Integer.parseInt(overlay.width);
            }

            if(overlay.height.contains("%")) {
                height = ((int)Float.parseFloat(overlay.height.replace("%", "")) * VPUtilities.getHeight()) / 100;
            } else if(overlay.height.contains("w")) {
                // Uses the width computed above, which is still 0 when the width is an "h" weight,
                // so that pairing gives a height of 0.
                height = (int)Math.floor(width * Float.parseFloat(overlay.height.replace("w", "")));
            } else {
                height = Integer.parseInt(overlay.height);
            }


            if(widthWeight > 0) {
                width = (int)Math.floor(widthWeight * height);
            }

            offsetY = 0;
            if(overlay.absoluteOffsetY != null) {
                if (overlay.absoluteOffsetY.contains("%")) {
                    offsetY = (VPUtilities.getHeight() * Float.parseFloat(overlay.absoluteOffsetY.replace("%", ""))) / 100;
                } else {
                    offsetY = Float.parseFloat(overlay.absoluteOffsetY);
                }
            }

            offsetX = 0;
            if(overlay.absoluteOffsetX != null) {
                if(overlay.absoluteOffsetX.contains("%")) {
                    offsetX = (VPUtilities.getWidth() * Float.parseFloat(overlay.absoluteOffsetX.replace("%", ""))) / 100;
                } else if (overlay.absoluteOffsetX.contains("h")) {
                    offsetX = (int)Math.floor(height * Float.parseFloat(overlay.absoluteOffsetX.replace("h", "")));
                } else {
                    offsetX = Float.parseFloat(overlay.absoluteOffsetX);
                }

            }

            RelativeLayout.LayoutParams lp;

            // Width and height go through iPhoneXToAndroid and iPhoneYToAndroid before becoming
            // layout parameters; the margins below are converted the same way.
            lp = new RelativeLayout.LayoutParams(VPUtilities.iPhoneXToAndroid(width), VPUtilities.iPhoneYToAndroid(height));

            switch(overlay.position) {
                case kAPSMediaOverlayPositionTopLeft:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    break;
                case kAPSMediaOverlayPositionBottomLeft:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    break;
                case kAPSMediaOverlayPositionBottomRight:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
                case kAPSMediaOverlayPositionTopRight:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
                case kAPSMediaOverlayPositionTop:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    break;
                case kAPSMediaOverlayPositionBottom:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    lp.bottomMargin = VPUtilities.iPhoneYToAndroid((int)offsetY);
                    break;
                // Any other position fills the parent, although the margins below still apply.
                default:
                    lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    break;

            }

            // The top and left offsets apply to every position, bottom ones included, which also
            // get a bottom margin.
            lp.topMargin = VPUtilities.iPhoneYToAndroid((int)offsetY);
            lp.leftMargin = VPUtilities.iPhoneXToAndroid((int)offsetX);

            //position controllers overlay

            if(overlay.controller instanceof APSMediaPlayerControlsOverlayController) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if(_currentUnit.controlsDisplay == APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayTop) {
                    params.addRule(RelativeLayout.BELOW, R.id.controlsoverlay);
                } else if(_currentUnit.controlsDisplay == APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayBottom) {
                    params.addRule(RelativeLayout.ABOVE, R.id.controlsoverlay);
                }

                _overlayContainer.setLayoutParams(params);



            }


            view.setLayoutParams(lp);


        } catch (Exception e){

        }


    }


    /**
     * Extends the list stored under point, or stores a new one, so repeated points gather all
     * their URLs.
     */
    public void appendDataToArray(HashMap<String, ArrayList<String>> hashMap, String point, ArrayList<String> data) {
        ArrayList<String> pointData = hashMap.get(point);

        if(pointData == null) {
            pointData = new ArrayList<>();
        }

        pointData.addAll(data);

        hashMap.put(point, pointData);
    }


    /**
     * Both are posted so they can be called from any thread; they only toggle visibility.
     */
    public void showHud() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(hudlessLoadImageView != null) {
                    hudlessLoadImageView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    public void hideHud() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(hudlessLoadImageView != null) {
                    hudlessLoadImageView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * True when "m3u8" appears anywhere in the URL, query included.
     */
    public boolean isStreamingUrl(String url) {
        if(url.contains("m3u8")) {
            return true;
        }

        return false;
    }

    public void setYouTubeApiKey(String key) {
        youtubeApiKey = key;
    }

    public String getYoutubeApiKey() {
        return youtubeApiKey;
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void addTrackingEventListener(APSMediaPlayerTrackingEventListener listener) {
        if(listener != null) {
            if(!eventListeners.contains(listener)) {
                eventListeners.add(listener);
            }
        }
    }

    public void removeTrackingEventListener(APSMediaPlayerTrackingEventListener listener) {
        eventListeners.remove(listener);
    }

    /**
     * A new list replaces the old one, so a pass over the old list already running in emitEvent is
     * not affected.
     */
    public void removeAllTrackingEventListeners() {
        eventListeners = new ArrayList<>();
    }

    public RelativeLayout getMainView() {
        return _mainView;
    }

    public RelativeLayout getOverlayContainer() {
        return _overlayContainer;
    }

    /**
     * The urls and description are written into the caller's bundle, which is then shared by every
     * listener. Listeners run on the calling thread, which for clock ticks is the timer thread; a
     * null bundle is passed on unchanged.
     */
    public void emitEvent(ArrayList<String> externalTrackingUrls, String description, APSMediaTrackingEvents.MediaEventType eventType, Bundle eventData) {
        if(eventData != null) {
            eventData.putSerializable("urls", externalTrackingUrls);
            eventData.putString("description", description);
        }

        for(APSMediaPlayerTrackingEventListener eventListener : eventListeners) {
            eventListener.onTrackingEventReceived(eventType, eventData);
        }
    }




    /**
     * Handles events preloaded from processQueue. Preloaded triggers the event, then advances the
     * queue. Any non-preloading state other than Unloaded, such as Failed, advances the queue. Both
     * paths detach this player first.
     */
    @Override
    public void onEventStateChanged(final APSMediaEvent event, APSMediaEvent.APSMediaEventState newEventState) {
        // Unloaded is ignored and Preloading falls through both checks, so the listeners stay
        // attached until a later state.
        if(event.getState() == APSMediaEvent.APSMediaEventState.APSMediaEventStateUnloaded) {

        } else if(event.getState() == APSMediaEvent.APSMediaEventState.APSMediaEventStatePreloaded) {
            event.unregisterEventStateListener(this);
            event.unregisterEventTimeoutListener(this);

            // Triggering and advancing are posted together so the event is on screen before the
            // next entry is handled.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    event.trigger();
                    processQueue();
                }
            });

        } else if (event.getState() != APSMediaEvent.APSMediaEventState.APSMediaEventStatePreloading) {
            event.unregisterEventStateListener(this);
            event.unregisterEventTimeoutListener(this);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    processQueue();
                }
            });


        }
    }

    /**
     * Acts only while the event is still preloading. Listeners are detached before the state
     * becomes Failed, so this player advances the queue only through the post below.
     */
    @Override
    public void onEventTimeout(final APSMediaEvent event) {
        if(event.getState() != APSMediaEvent.APSMediaEventState.APSMediaEventStatePreloading) {
            return;
        }



        event.unregisterEventStateListener(this);
        event.unregisterEventTimeoutListener(this);

        event.updateState(APSMediaEvent.APSMediaEventState.APSMediaEventStateFailed);

        handler.post(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        });
    }

    public boolean isMediaUnit(Object event) {

        if (event instanceof APSMediaUnit) {


            return true;
        } else {
            return false;
        }
    }



    /**
     * Replaces the entry just before _nextPlaylistIndex with the given units. With [A, B, C] and
     * index 2, B is removed, the index drops to 1 and X, Y go in, giving [A, X, Y, C] with X next.
     * Does nothing when the index is 0.
     */
    public void replaceCurrentUnitWithUnits(ArrayList<APSMediaUnit> units) {
        if(_nextPlaylistIndex > 0) {
            _nextPlaylistIndex--;
            _mediaUnits.remove(_nextPlaylistIndex);
            insertMediaUnits(units);
        }
    }

    /**
     * Inserts in order at _nextPlaylistIndex without moving it, so the first kept unit plays next.
     * Units with neither a non-empty URL nor any tracking key are skipped.
     */
    public void insertMediaUnits(ArrayList<APSMediaUnit> units) {
        int index = _nextPlaylistIndex;
        for(APSMediaUnit unit : units) {
            if((unit.url != null && !unit.url.equals("")) || (unit.trackingURLs != null && unit.trackingURLs.keySet().size() > 0)) {
                _mediaUnits.add(index, unit);
                index++;
            }
        }
    }

    /**
     * Replaces the playlist and starts over at index 0 without starting playback; null gives an
     * empty list.
     */
    public void setMediaUnits(ArrayList<APSMediaEvent> events) {
        _mediaUnits.clear();
        _nextPlaylistIndex = 0;
        if(events != null)
            _mediaUnits.addAll(events);
    }

    /**
     * With the duration known, relative points are adjusted at once. The overlays reach
     * _eventsToTrigger at the start of the next tick.
     */
    public void addOverlays(ArrayList<APSMediaOverlay> overlays) {

        if(_durationAvailable) {
            for(APSMediaOverlay overlay : overlays) {
                overlay.adjustRelativeToDuration(duration() / 1000);
            }
        }

        _eventsToInsert.addAll(overlays);
    }

    public void setSecureSurfaceView(boolean secure) {
        this.secureSurfaceView = secure;
    }

    public boolean isSecureSurfaceView() {
        return secureSurfaceView;
    }


    public void setPlayableDuration(int duration) {
        _playableDuration = duration;
    }

    /**
     * Returns the layout width as set by setSize or a parent, which can be a MATCH_PARENT or
     * WRAP_CONTENT constant rather than pixels.
     */
    public int getMainViewWidth() {
        return _mainView.getLayoutParams().width;
    }

    public int getMainViewHeight() {
        return _mainView.getLayoutParams().height;
    }




    public void playVideo(String url) {
        if(_renderer != null)
            _renderer.playVideo(url);
    }

    public void computeSurfaceSize() {
        if(_renderer != null)
            _renderer.playingSurfaceSizeChanged();
    }

    public void onActivityPaused() {
        if(_renderer != null)
            _renderer.onActivityPaused();
    }

    public void onActivityResumed() {
        if(_renderer != null)
            _renderer.onActivityResumed();
    }


    /**
     * Calls each registered renderer class's static getPriorityIndex reflectively; a class without
     * it counts as 0. The highest value wins, so priorities 1 and 2 pick the class with 2. A tie
     * keeps whichever the HashMap yields first, and an empty group returns "".
     */
    public String getRendererByPriority() {

        HashMap<String, Object> renderers = adaptersForGroup(kAPSMediaPlayerRenderersGroup);

        int priority = -1;
        String returnType = "";

        Method m;

        for (HashMap.Entry<String, Object> pair : renderers.entrySet()) {

            Class<?> cls = (Class<?>) pair.getValue();

            String type = pair.getKey();

            int tmpPrio = 0;
            try {
                m = cls.getDeclaredMethod("getPriorityIndex", (Class[]) null);

                System.out.println("Prio Got method: " + m);
                tmpPrio = (int) m.invoke(null, (Object[]) null);

                System.out.println("Prio Output: " + tmpPrio);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            }

            log("priority for " + type + ": " + tmpPrio);


            if(priority < tmpPrio) {
                priority = tmpPrio;
                returnType = type;
            }
        }

        return returnType;
    }

    /**
     * Acts only when the top-priority renderer differs from the current one. The position is saved
     * as initialPlaybackTime before the swap, so the replayed unit can start from there;
     * _currentUnit must be set.
     */
    public void switchRenderer() {
        log("should switch renderer");
        String renderer = getRendererByPriority();

        if (_renderer != null &&  !renderer.equals(_renderer.type())) {
            log("switching renderer to " + renderer);
            _currentUnit.initialPlaybackTime = currentPlaybackTime();
            pause();
            setCurrentRenderer(renderer);
            processUnit(_currentUnit);
        }


    }



    /**
     * One GET per URL. The response is closed unread and failures are only logged.
     */
    private class trackURL extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(String... params) {
            // A new OkHttpClient is built for every request.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(params[0]).build();
            try {
                client.newCall(request).execute().body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
