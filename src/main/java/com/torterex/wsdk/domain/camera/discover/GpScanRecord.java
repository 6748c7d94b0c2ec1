/*
 * Gathers what scans on different networks report about one camera. The id is fixed, while the
 * name, the network set and a string-keyed map of typed extras can change as records for the same
 * camera are merged in. The typed getters fall back to the supplied default when a key is absent
 * or holds a value of another type.
 */
package com.torterex.wsdk.domain.camera.discover;

import com.torterex.wsdk.domain.camera.GpNetworkType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * One discovered camera: id, name, the networks it was seen on and what each scan told about it.
 */
public class GpScanRecord {

    private final String mId;
    private String mName;
    /**
     * Mutable, and getTypes returns this set itself, so a caller that changes it changes the
     * record.
     */
    private final EnumSet<GpNetworkType> mTypes;
    private final Map<String, Object> mExtras = new HashMap<>();

    public GpScanRecord(String id, String name, GpNetworkType type) {
        mId = id;
        mName = name;
        // EnumSet.of rejects a null type with NullPointerException, so every record starts with
        // exactly one network.
        mTypes = EnumSet.of(type);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public EnumSet<GpNetworkType> getTypes() {
        return mTypes;
    }

    public void putExtra(String key, String value) {
        mExtras.put(key, value);
    }

    public void putExtra(String key, int value) {
        mExtras.put(key, value);
    }

    public void putExtra(String key, boolean value) {
        mExtras.put(key, value);
    }

    public String getExtra(String key) {
        Object value = mExtras.get(key);
        return value == null ? null : value.toString();
    }

    public int getIntExtra(String key, int defaultValue) {
        Object value = mExtras.get(key);
        // An int read as a boolean, or a string read as an int, gives the default; getExtra
        // instead returns any stored type as a string.
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public boolean getBooleanExtra(String key, boolean defaultValue) {
        Object value = mExtras.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * Adds the other record's networks and extras; its extras win on equal keys.
     */
    public void mergeWith(GpScanRecord other) {
        mTypes.addAll(other.mTypes);
        mExtras.putAll(other.mExtras);
    }

    public void replaceNameWith(GpScanRecord other) {
        // Only the name is copied; networks and extras need mergeWith.
        mName = other.mName;
    }

    @Override
    public String toString() {
        return mName + " " + mTypes + " (" + mId + ")";
    }
}
