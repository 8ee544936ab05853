package com.minevel.overlaycontrollers;

public class APSMediaPlayerYoutubeOverlayController extends APSMediaPlayerOverlayController {
}
