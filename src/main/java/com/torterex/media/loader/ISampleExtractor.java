package com.torterex.media.loader;

import com.torterex.media.util.CopyDescriptor;

/**
 * Gathers elementary stream pieces into whole samples.
 */
public interface ISampleExtractor {

    /**
     * @return true when this piece completed a sample
     */
    boolean write(CopyDescriptor copyDescriptor);

    int getSampleCount();

    int getSampleCapacity();

    long getEarliestPositionUs();

    long getLatestPositionUs();
}
