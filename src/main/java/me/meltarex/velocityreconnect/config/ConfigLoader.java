/*
 * Turns config.yml into a PluginConfig plus the animation set. load writes the bundled default if
 * the file is absent, parses the YAML into string-keyed maps, then reads each key through typed
 * helpers that return a default for a missing key and throw for a wrongly typed one. The timing
 * and queue sections are read once as shared values, then each entry under their servers
 * subsection is read over them. The public static helpers are also used to read the per-locale
 * message files.
 */
package me.meltarex.velocityreconnect.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import me.meltarex.velocityreconnect.animation.Animation;
import me.meltarex.velocityreconnect.animation.Animations;
import me.meltarex.velocityreconnect.lib.snakeyaml.Yaml;

/**
 * Reads config.yml from the data directory, writing the bundled default on first start. Anything
 * that can't be read as this config throws, so the caller keeps its running config.
 */
public final class ConfigLoader {

    private final Path dataDirectory;
    private final Logger logger;

    public ConfigLoader(Path dataDirectory, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    /**
     * Every failure happens before anything is returned. YAML syntax errors come from the parser,
     * wrong types come as IllegalArgumentException, and a bad regex comes from Pattern.compile.
     */
    public LoadedConfig load() throws IOException {
        Map<String, Object> root = read(saveDefault(dataDirectory.resolve("config.yml"), "config.yml", logger));

        // The shared timing is read over the built-in DEFAULTS and then becomes the base for every
        // per-server timing section below; the queue section is handled the same way.
        Map<String, Object> timingSection = section(root, "timing");
        ServerTiming timing = ServerTiming.read(timingSection, ServerTiming.DEFAULTS);
        Map<String, Object> queueSection = section(root, "queue");
        QueueSettings queue = QueueSettings.read(queueSection, QueueSettings.DEFAULTS);

        Map<String, Object> permissionSection = section(root, "reconnect-permissions");
        // Keeps file order. Each key is a server name, a key with no value maps to an empty
        // string, and a nested value throws.
        Map<String, String> permissions = new LinkedHashMap<>();
        for (String name : permissionSection.keySet()) {
            permissions.put(name, string(permissionSection, name, ""));
        }

        PluginConfig config = new PluginConfig(
            string(root, "shutdown-message", "Server closed"),
            pattern(root, "shutdown-pattern"),
            pattern(root, "exclude-pattern"),
            strings(root, "servers"),
            bool(root, "server-list-is-whitelist", false),
            string(root, "holding-server", ""),
            strings(root, "fallback-servers"),
            bool(root, "virtual-holding", true),
            (int) number(root, "max-reconnects", 3),
            permissions,
            string(root, "default-locale", "en-US"),
            bool(root, "debug", false),
            timing,
            perServer(timingSection, timing, ServerTiming::read),
            queue,
            perServer(queueSection, queue, QueueSettings::read)
        );

        List<Animation> animationList = new ArrayList<>();
        Map<String, Object> animationSection = section(root, "animations");
        for (String name : animationSection.keySet()) {
            // Each child of animations must itself be a section. The placeholder defaults to the
            // key in braces, so the key spin gives {spin}. A missing frames list gives an empty
            // list, which the Animation leaves unreplaced.
            Map<String, Object> animation = section(animationSection, name);
            animationList.add(new Animation(string(animation, "placeholder", "{" + name + "}"), strings(animation, "frames"), number(animation, "frame-millis", 500L)));
        }
        // Built only after every entry has parsed, so a failing entry throws before any animation
        // is set.
        Animations animations = new Animations();
        animations.setAll(animationList);
        return new LoadedConfig(config, animations);
    }

    /**
     * Copies the bundled resource to the target when the target does not exist yet.
     */
    public static Path saveDefault(Path target, String resource, Logger logger) throws IOException {
        // An existing file, even an empty one, is never overwritten.
        if (Files.notExists(target)) {
            Files.createDirectories(target.getParent());
            // The leading slash makes the lookup start from the classpath root instead of this
            // class's package.
            try (InputStream in = ConfigLoader.class.getResourceAsStream("/" + resource)) {
                // getResourceAsStream returns null when the resource is absent from the jar.
                if (in == null) {
                    throw new IOException("Missing bundled " + resource);
                }
                Files.copy(in, target);
            }
            logger.info("Wrote default " + target.getFileName());
        }
        return target;
    }

    public static Map<String, Object> read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            // Wrapped so the whole file is checked like any other section; an empty file is empty.
            Map<String, Object> wrapper = new HashMap<>();
            // A top-level scalar or list makes section throw with the file name as the key, for
            // example "config.yml must be a section".
            wrapper.put(file.getFileName().toString(), new Yaml().load(reader));
            return section(wrapper, file.getFileName().toString());
        }
    }

    /**
     * A missing or null key gives an immutable empty map; otherwise a new mutable copy is
     * returned.
     */
    public static Map<String, Object> section(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            return Map.of();
        }
        if (!(value instanceof Map<?, ?> mapping)) {
            throw new IllegalArgumentException(key + " must be a section");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // Keys are stringified, so a YAML key 1 becomes "1". The LinkedHashMap keeps file order.
        mapping.forEach((name, element) -> result.put(String.valueOf(name), element));
        return result;
    }

    public static String string(Map<String, Object> map, String key, String defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Any scalar is accepted and stringified, so 5 becomes "5" and true becomes "true"; only
        // maps and lists are rejected.
        if (value instanceof Map<?, ?> || value instanceof List<?>) {
            throw new IllegalArgumentException(key + " must be text");
        }
        return String.valueOf(value);
    }

    static boolean bool(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Strict: a quoted "true" is a String and throws.
        if (!(value instanceof Boolean bool)) {
            throw new IllegalArgumentException(key + " must be true or false");
        }
        return bool;
    }

    static long number(Map<String, Object> map, String key, long defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        // A decimal such as 1.5 or any text throws, so the Number cast below only ever sees
        // Integer or Long.
        if (!(value instanceof Integer || value instanceof Long)) {
            throw new IllegalArgumentException(key + " must be a whole number");
        }
        return ((Number) value).longValue();
    }

    private static List<String> strings(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?> list)) {
            throw new IllegalArgumentException(key + " must be a list");
        }
        // Elements are stringified one by one, so a null element becomes "null" and a nested map
        // becomes its toString. The returned list is immutable.
        List<String> result = new ArrayList<>();
        for (Object element : list) {
            result.add(String.valueOf(element));
        }
        return List.copyOf(result);
    }

    /**
     * Each server's own section under servers, read over the defaults.
     */
    private static <T> Map<String, T> perServer(Map<String, Object> section, T defaults, BiFunction<Map<String, Object>, T, T> reader) {
        // Each server is read over the section-wide defaults, not over another server. Example:
        // queue players-per-batch 4 with game at 9 gives game 9 and keeps the shared interval.
        Map<String, Object> servers = section(section, "servers");
        Map<String, T> result = new LinkedHashMap<>();
        for (String name : servers.keySet()) {
            result.put(name, reader.apply(section(servers, name), defaults));
        }
        return result;
    }

    /**
     * Empty means unset. An invalid regex throws.
     */
    private static Pattern pattern(Map<String, Object> map, String key) {
        String regex = string(map, key, "");
        // A missing key, like an empty one, yields null. Otherwise the regex is compiled once here
        // at load.
        return regex.isEmpty() ? null : Pattern.compile(regex);
    }

    /**
     * Pairs the config with its animations so a caller can swap both in together.
     */
    public record LoadedConfig(PluginConfig config, Animations animations) {
    }
}
