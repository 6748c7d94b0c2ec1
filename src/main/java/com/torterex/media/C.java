package com.torterex.media;

/**
 * Constants of the media package.
 */
public final class C {

    /** Output width 0: the width of the source video. */
    public static final int OUTPUT_WIDTH_SAME_AS_SOURCE = 0;
    /** Output height 0: the height of the source video. */
    public static final int OUTPUT_HEIGHT_SAME_AS_SOURCE = 0;
    /** Clip length -1: the whole source. */
    public static final long CLIP_LENGTH_SAME_AS_SOURCE = -1L;
    /** One frame at 60 fps, in microseconds. */
    public static final long FRAME_PERIOD_60_FPS_US = 16667L;

    private C() {
    }
}
