package com.torterex.wsdk.domain.camera.operation.media;

import java.util.List;

/**
 * What a media-list parser returns for the media on the camera's SD card; it keeps no media.
 */
public class MediaResponse<T>
{

    public MediaResponse(List<T> media)
    {
    }
}
