package com.minevel.media.renderers;

public class ExoPlayerRenderer extends MediaPlayerRenderer {

    public static String rendererIdentifier = "com.minevel.mp.renderers.exoplayer";
}
