// Stand-in of the Paper server API for running LogPass here.
package org.bukkit.potion;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.NamespacedKey;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> TYPES = Stream.of("speed", "slowness", "haste", "strength",
            "jump_boost", "regeneration", "resistance", "night_vision", "invisibility", "poison")
            .map(NamespacedKey::minecraft).map(PotionEffectType::new)
            .collect(Collectors.toMap(type -> type.key.getKey(), Function.identity()));

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    public static PotionEffectType getByKey(NamespacedKey key) {
        // Only the ten keys above are known, so other vanilla effects give null here, unlike
        // Bukkit.
        return key.namespace().equals("minecraft") ? TYPES.get(key.getKey()) : null;
    }

    public NamespacedKey getKey() {
        return key;
    }
}
