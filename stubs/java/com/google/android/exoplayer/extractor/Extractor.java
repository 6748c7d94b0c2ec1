/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer): not the real library, which the
 * package registry does not serve. Written from this project's calls only.
 */
package com.google.android.exoplayer.extractor;

/**
 * Marks a container format the sample source may read.
 */
public interface Extractor {
}
