package com.minevel.overlaycontrollers;

public class APSMediaPlayerImageOverlayController extends APSMediaPlayerOverlayController {
}
