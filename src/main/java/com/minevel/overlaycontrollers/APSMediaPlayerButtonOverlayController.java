package com.minevel.overlaycontrollers;

public class APSMediaPlayerButtonOverlayController extends APSMediaPlayerOverlayController {
}
