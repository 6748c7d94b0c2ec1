/*
 * Builds the URL for downloading a photo from the camera, without making a request itself.
 * Normally this is the file's address under the sender's DCIM root, with the sender's IP address
 * filled into "%1$s". For a screennail, it returns whatever the ScreennailUrlCommand gives when
 * run through the same sender.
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

public class PhotoDownloadUrlCommand extends CameraCommandBase<Uri>
{
    private final ICameraCommand<Uri> mScreennailUriCommand;
    private final String mFilePathOnCamera;

    public PhotoDownloadUrlCommand(String filePathOnCamera, boolean isScreennail)
    {
        // When isScreennail is true, create delegates to ScreennailUrlCommand; when it is false,
        // the direct DCIM URL is built.
        mScreennailUriCommand = isScreennail ? new ScreennailUrlCommand(filePathOnCamera, false) : null;
        // The leading slash lets the path join directly onto the DCIM root.
        mFilePathOnCamera = filePathOnCamera.startsWith("/") ? filePathOnCamera : "/" + filePathOnCamera;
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
        if (mScreennailUriCommand != null)
        {
            // The delegate's result, success or failure, is returned unchanged.
            return sender.process(mScreennailUriCommand);
        }
        else
        {
            // The path becomes part of the format string, so its '%' are escaped.
            final Uri uri = Uri.parse(String.format(Locale.US, dcimRootFormat + mFilePathOnCamera.replace("%", "%%"), sender.getIpAddress()));
            return new CameraCommandResult<Uri>(true, uri);
        }
    }

    @Override
    public String getCommandKey()
    {
        return "LOCAL_WIFI";
    }
}
