package com.torterex.wsdk.domain.camera.operation.media;

import java.util.List;

/**
 * What a media-list parser read: the media found on the camera's SD card.
 */
public class MediaResponse<T>
{

    private final List<T> mMedia;

    public MediaResponse(List<T> media)
    {
        mMedia = media;
    }

    public List<T> getMedia()
    {
        return mMedia;
    }
}
