/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer): not the real library, which the
 * package registry does not serve. Written from this project's calls only.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;

/**
 * Data source for file, content and http uris, opened by the sample source with this context.
 */
public final class DefaultUriDataSource {

    private final Context mContext;

    public DefaultUriDataSource(Context context, String userAgent) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
