package com.minevel.overlaycontrollers;

public class APSMediaPlayerVimeoOverlayController extends APSMediaPlayerOverlayController {
}
