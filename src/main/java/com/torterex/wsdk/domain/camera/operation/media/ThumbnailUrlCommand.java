/*
 * Builds a thumbnail URL without contacting the camera: the path is fixed at construction and each
 * execute fills in only the sender's IP address. There is no BLE overload, so over BLE the base
 * failure is returned.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.net.Uri;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.HttpSenderBase;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.util.Locale;

/**
 * Resolves a media file's thumbnail URL: the media metadata URL without a type.
 */
public class ThumbnailUrlCommand extends CameraCommandBase<Uri>
{

    private final String mFormatUrl;

    public ThumbnailUrlCommand(String filePathOnCamera)
    {
        // A path without a leading slash gets one, so "100GOPRO/GOPR0001.JPG" and
        // "/100GOPRO/GOPR0001.JPG" give the same URL; a null path throws here. After decoding,
        // each "%" is doubled so the second String.format prints it literally.
        String filepath = filePathOnCamera.startsWith("/") ? filePathOnCamera : "/" + filePathOnCamera;
        // The path is filled in now, as in ScreennailUrlCommand, so only the address is left.
        mFormatUrl = "http://%1$s:8080/gp/gpMediaMetadata" + String.format("?p=%s", Uri.decode(filepath).replace("%", "%%"));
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
        return new CameraCommandResult<>(true, Uri.parse(String.format(Locale.US, mFormatUrl, sender.getIpAddress())));
    }

    @Override
    public String getCommandKey()
    {
        // This key is listed only among the Wi-Fi commands in CommandConfig.
        return "LOCAL_WIFI";
    }
}
