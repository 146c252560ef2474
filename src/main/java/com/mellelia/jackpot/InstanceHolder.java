package com.mellelia.jackpot;

/**
 * A keyed object store that plug-in parts keep their instances in.
 */
public interface InstanceHolder {
    void set(String key, Object valueObj);

    Object get(String key);

    void remove(String key);
}
