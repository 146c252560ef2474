/*
 * Keeps objects by string key in a HashMap: a second set under the same key replaces the first
 * value, and get returns null for a key never set or already removed.
 */
package com.mellelia.jackpot;

import java.util.HashMap;
import java.util.Map;

/**
 * The store behind JackpotActivity's InstanceHolder.
 */
public class InstanceHolderImpl implements InstanceHolder {
    private final Map<String, Object> mInstances = new HashMap<>();

    @Override
    public void set(String key, Object valueObj) {
        mInstances.put(key, valueObj);
    }

    @Override
    public Object get(String key) {
        return mInstances.get(key);
    }

    @Override
    public void remove(String key) {
        mInstances.remove(key);
    }
}
