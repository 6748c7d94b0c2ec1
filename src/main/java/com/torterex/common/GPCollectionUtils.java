package com.torterex.common;

import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * Collection helpers.
 */
public final class GPCollectionUtils
{

    private GPCollectionUtils()
    {
    }

    /**
     * A new ArrayMap holding the entries of map (none when map is null).
     */
    public static <K, V> ArrayMap<K, V> newArrayMap(Map<K, V> map)
    {
        ArrayMap<K, V> result = new ArrayMap<>();
        if (map != null)
        {
            result.putAll(map);
        }
        return result;
    }
}
