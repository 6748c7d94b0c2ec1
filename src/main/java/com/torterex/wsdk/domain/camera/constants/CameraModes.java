package com.torterex.wsdk.domain.camera.constants;

/**
 * Capture modes. DualHero comes before Unknown so that Unknown wins where both share a value
 * pair (the later constant wins when the parser inverts its table).
 */
public enum CameraModes {
    Video,
    VideoTimeLapse,
    VideoPlusPhoto,
    Looping,
    Photo,
    ContinuousShot,
    Night,
    Burst,
    TimeLapse,
    NightLapse,
    Settings,
    Playback,
    SelfTimer,
    DualHero,
    Unknown;

    /**
     * Mode groups, as selected on the camera.
     */
    public enum ModeGroup {
        Video,
        Photo,
        Multishot,
        Broadcast,
        Playback,
        Setup,
        None
    }
}
