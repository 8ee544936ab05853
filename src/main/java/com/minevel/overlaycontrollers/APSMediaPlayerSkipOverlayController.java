package com.minevel.overlaycontrollers;

public class APSMediaPlayerSkipOverlayController extends APSMediaPlayerOverlayController {
}
