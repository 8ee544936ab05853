package com.minevel.overlaycontrollers;

public class APSMediaPlayerMidrollOverlayController extends APSMediaPlayerOverlayController {
}
