/*
 * Builds a URL that asks the camera's gpMediaMetadata endpoint for a file's screennail (t=scr),
 * with the sender's IP address filled in. When a thumbnail is requested instead, it defers to a
 * ThumbnailUrlCommand run through the same sender.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.net.Uri;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.HttpSenderBase;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;

import java.util.Locale;

public class ScreennailUrlCommand extends CameraCommandBase<Uri>
{
    private final ICameraCommand<Uri> mThumbnailUri;
    private final String mFormatUrl;

    public ScreennailUrlCommand(String filePathOnCamera, boolean isThumbnail)
    {
        // Only present when a thumbnail was requested; create then uses it in place of the
        // screennail URL.
        mThumbnailUri = isThumbnail ? new ThumbnailUrlCommand(filePathOnCamera) : null;
        String baseFormat = "?p=%s&t=scr";
        // The path is URL-decoded before use, so an encoded "%20" becomes a space.
        String filepath = filePathOnCamera.startsWith("/") ? filePathOnCamera : "/" + filePathOnCamera;
        // The path is filled in now so that only "%1$s" remains for the camera address. A '%' left
        // after decoding is escaped, as create formats the URL again.
        baseFormat = String.format(baseFormat, Uri.decode(filepath).replace("%", "%%"));
        mFormatUrl = "http://%1$s:8080/gp/gpMediaMetadata" + baseFormat;
    }

    @Override
    public CameraCommandResult<Uri> execute(GpControlHttpCommandSender sender)
    {
        return create(sender);
    }

    @Override
    public CameraCommandResult<Uri> execute(LegacyCameraCommandSender sender)
    {
        return create(sender);
    }

    private CameraCommandResult<Uri> create(HttpSenderBase sender)
    {
        if (mThumbnailUri != null)
        {
            // The thumbnail command's result is returned unchanged.
            return sender.process(mThumbnailUri);
        }
        else
        {
            // Only the address placeholder is left to fill at this point.
            final Uri uri = Uri.parse(String.format(Locale.US, mFormatUrl, sender.getIpAddress()));
            return new CameraCommandResult<Uri>(true, uri);
        }
    }

    @Override
    public String getCommandKey()
    {
        return "LOCAL_WIFI";
    }
}
