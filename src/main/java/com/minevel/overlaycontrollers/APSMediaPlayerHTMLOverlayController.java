package com.minevel.overlaycontrollers;

public class APSMediaPlayerHTMLOverlayController extends APSMediaPlayerOverlayController {
}
