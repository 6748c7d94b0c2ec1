package com.torterex.wsdk.domain.camera.operation.media;

import com.torterex.wsdk.domain.camera.GoProCamera;

/**
 * Media operations of one camera. The URL commands (PhotoDownloadUrlCommand,
 * VideoDownloadUrlCommand, ScreennailUrlCommand, ThumbnailUrlCommand) run through
 * {@link GoProCamera#process}.
 */
public class GpMediaGateway
{

    public GpMediaGateway(GoProCamera camera)
    {
    }
}
