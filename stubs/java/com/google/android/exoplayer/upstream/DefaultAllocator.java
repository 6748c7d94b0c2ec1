/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer): not the real library, which the
 * package registry does not serve. Written from this project's calls only.
 */
package com.google.android.exoplayer.upstream;

/**
 * Sizes the sample source's memory blocks; the stand-in's source reads through MediaExtractor
 * and takes none.
 */
public final class DefaultAllocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
