package com.minevel.overlaycontrollers;

public class APSMediaPlayerControlsOverlayController extends APSMediaPlayerOverlayController {
}
