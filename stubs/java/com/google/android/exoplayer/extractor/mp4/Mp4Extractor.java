/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer): not the real library, which the
 * package registry does not serve. Written from this project's calls only.
 */
package com.google.android.exoplayer.extractor.mp4;

import com.google.android.exoplayer.extractor.Extractor;

/**
 * MP4 container; the stand-in's ExtractorSampleSource reads it through android.media.MediaExtractor.
 */
public final class Mp4Extractor implements Extractor {
}
