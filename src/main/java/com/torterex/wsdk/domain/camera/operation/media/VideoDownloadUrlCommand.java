/*
 * Builds the download URL for a video, or for its low-res ".lrv" companion, under the sender's
 * DCIM root, with the sender's IP address filled into "%1$s". No request is made, and the result
 * is always a success.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.net.Uri;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.HttpSenderBase;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.util.Locale;

public class VideoDownloadUrlCommand extends CameraCommandBase<Uri>
{
    private final String mFilePathOnCamera;

    public VideoDownloadUrlCommand(String filePathOnCamera, boolean isHighRes)
    {
        if(isHighRes) {
            mFilePathOnCamera = filePathOnCamera.startsWith("/") ? filePathOnCamera : "/" + filePathOnCamera;
        }
        else
        {
            // The last four characters are replaced whatever they are, so "100GOPRO/GOPR0042.MP4"
            // becomes "/100GOPRO/GOPR0042.lrv". A path shorter than four characters throws.
            String lowResPath = filePathOnCamera.substring(0, filePathOnCamera.length() - ".mp4".length()) + ".lrv";
            mFilePathOnCamera = lowResPath.startsWith("/") ? lowResPath : "/" + lowResPath;
        }
    }

    @Override
    public CameraCommandResult<Uri> execute(GpControlHttpCommandSender sender)
    {
        String dcimRoot = "http://%1$s:8080/videos/DCIM";
        // The "%1$s" placeholder is filled with the sender's IP address in create.
        return create(sender, dcimRoot);
    }

    @Override
    public CameraCommandResult<Uri> execute(LegacyCameraCommandSender sender)
    {
        // Legacy senders supply their own DCIM root format.
        return create(sender, sender.getDCIMRootFormatString());
    }

    private CameraCommandResult<Uri> create(HttpSenderBase sender, String dcimRootFormat)
    {
        // The path becomes part of the format string, so its '%' are escaped.
        final Uri uri = Uri.parse(String.format(Locale.US, dcimRootFormat + mFilePathOnCamera.replace("%", "%%"), sender.getIpAddress()));
        // Success is reported without checking that the file exists.
        return new CameraCommandResult<Uri>(true, uri);
    }

    @Override
    public String getCommandKey()
    {
        return "LOCAL_WIFI";
    }
}
