package com.minevel.overlaycontrollers;

public class APSMediaPlayerTextOverlayController extends APSMediaPlayerOverlayController {
}
