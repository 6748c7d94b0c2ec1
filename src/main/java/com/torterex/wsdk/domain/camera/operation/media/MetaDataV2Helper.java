/*
 * Requests one file's metadata from the camera's gpMediaMetadata endpoint, after checking the
 * file's extension against an allowed list. It wraps the result as a CameraCommandResult: a
 * rejected extension or an IOException gives a failure with a message, and otherwise success
 * depends on the HTTP status.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

class MetaDataV2Helper
{
    private static final String TAG = "MetaDataV2Helper";

    /**
     * A disallowed extension returns an error without any network call.
     */
    public <T> CameraCommandResult<T> execute(
            GpControlHttpCommandSender sender,
            String filePath,
            String[] validExtensions,
            IHttpResponseHandler<T> handler)
    {
        HttpResponse<T> response;
        //early out if this file extension is not handled
        if (!checkFileExtension(filePath, validExtensions))
        {
            return new CameraCommandResult<T>("Cannot process this file. Expected one of the following file extensions: " + Arrays.toString(validExtensions));
        }

        try
        {
            // Both timeouts are 5000. The file path is inserted into the query unencoded.
            response = sender.send(getUri(filePath), 5000, 5000, handler);
        }
        catch (IOException e)
        {
            Log.e(TAG, "execute:error", e);
            return new CameraCommandResult<T>(false, null, e.getMessage());
        }

        int responseCode = response.getResponseCode();
        // Integer division accepts any 2xx code: 204 is ok, but 304 and 404 are not.
        boolean ok = responseCode / 100 == 2;
        return new CameraCommandResult<T>(ok, response.getBody());
    }

    /**
     * Both sides are lowercased, so "MP4" matches "mp4". A path with no extension, or an empty
     * list, gives false.
     */
    @VisibleForTesting
    boolean checkFileExtension(String filePath, String... validExtensions)
    {
        String ext = getFileExtension(filePath);
        if (ext==null)
        {
            return false;
        }
        for (String validExtension: validExtensions)
        {
            if (TextUtils.equals(ext, validExtension.toLowerCase(Locale.US)))
            {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private String getFileExtension(String filePath)
    {
        final String[] filePathExtensionSplit = GPTextUtil.splitFilePathExtension(filePath);
        // Fewer than two parts means the path has no extension.
        if (filePathExtensionSplit.length < 2)
        {
            return null;
        }
        return filePathExtensionSplit[filePathExtensionSplit.length-1].toLowerCase(Locale.US);
    }

    private String getUri(String filePath)
    {
        return "http://%1$s:8080/gp/gpMediaMetadata?p="+ filePath +"&t=v4info";
    }
}
