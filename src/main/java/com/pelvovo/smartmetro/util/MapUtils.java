package com.pelvovo.smartmetro.Util;

import android.support.annotation.NonNull;

import java.util.Map;

public class MapUtils {

    /**
     * Returns the value to which the specified key is mapped, or {@code defaultValue} if this map
     * contains no mapping for the key.
     */
    public static <K, V> V getOrDefault(@NonNull Map<K, V> map, K key, V defaultValue) {
        V v;
        // containsKey separates a key mapped to null from a missing key. A null mapping returns
        // null, not defaultValue.
        return (((v = map.get(key)) != null) || map.containsKey(key))
                ? v
                : defaultValue;
    }
}
