/*
 * Keeps a two-level map from group name to type name to registered class, and turns a lookup into
 * a fresh instance through the class's no-argument constructor. Registration and map reads are
 * synchronized on the hub. adapterForTypeInGroup works on the copy returned by adaptersForGroup,
 * so instantiation runs outside the lock and later registrations never disturb it.
 */
package com.minevel.hub;

import java.util.HashMap;

/**
 * The registry of pluggable classes, by group and type. A caller registers its own renderers,
 * DRM unit managers or overlay types the same way.
 */
public class KRHub {

    private final HashMap<String, HashMap<String, Object>> _groups = new HashMap<>();

    public synchronized void registerClassInGroup(Class cls, String group, String type) {
        HashMap<String, Object> adapters = _groups.get(group);
        if(adapters == null) {
            adapters = new HashMap<>();
            _groups.put(group, adapters);
        }
        // A second registration under the same group and type replaces the first.
        adapters.put(type, cls);
    }

    /**
     * A new instance of the class registered under type, or null when there is none or it cannot
     * be created.
     */
    public Object adapterForTypeInGroup(String type, String group) {
        Class cls = (Class)adaptersForGroup(group).get(type);
        if(cls == null) {
            return null;
        }
        try {
            // Needs an accessible no-argument constructor; any exception while creating the
            // instance becomes null.
            return cls.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * type -> registered Class; an empty map for an unknown group.
     */
    public synchronized HashMap<String, Object> adaptersForGroup(String group) {
        HashMap<String, Object> adapters = _groups.get(group);
        return adapters == null ? new HashMap<String, Object>() : new HashMap<>(adapters);
    }
}
