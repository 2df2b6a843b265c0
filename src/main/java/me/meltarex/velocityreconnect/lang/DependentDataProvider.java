/*
 * Reads every *.yml in lang/ into a DependentData keyed by the Locale parsed from its file name,
 * after writing the bundled messages.yml under the default locale's tag if that file is absent.
 * setDefaultLocale has to run before load, because load uses it to name the file to write and
 * getForLocale falls back to it. Texts missing from a file become empty strings.
 */
package me.meltarex.velocityreconnect.lang;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import me.meltarex.velocityreconnect.config.ConfigLoader;

/**
 * Loads one messages file a locale from lang/ in the data directory, named by its language tag
 * (en-US.yml). The bundled default is written for the default locale when it has no file.
 */
public final class DependentDataProvider {

    private final Path dataDirectory;
    private final Logger logger;
    /**
     * load only adds or replaces entries here; it never removes any.
     */
    private final Map<Locale, DependentData> byLocale = new HashMap<>();
    /**
     * Stays US until setDefaultLocale is called.
     */
    private Locale defaultLocale = Locale.US;

    public DependentDataProvider(Path dataDirectory, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    public void setDefaultLocale(String tag) {
        this.defaultLocale = Locale.forLanguageTag(tag);
    }

    public void load() throws IOException {
        Path langDirectory = dataDirectory.resolve("lang");
        // Example: default-locale de-DE writes lang/de-DE.yml if it does not exist yet.
        ConfigLoader.saveDefault(langDirectory.resolve(defaultLocale.toLanguageTag() + ".yml"), "messages.yml", logger);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(langDirectory, "*.yml")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                // Strips ".yml", so de.yml gives the tag de, a German locale with no country. A
                // file that fails to parse throws out of load, and entries already put stay.
                byLocale.put(Locale.forLanguageTag(name.substring(0, name.length() - ".yml".length())), read(ConfigLoader.read(file)));
            }
        }
    }

    /**
     * The player's locale, else a file of its language, else the default locale.
     */
    public DependentData getForLocale(Locale locale) {
        DependentData data = locale == null ? null : byLocale.get(locale);
        if (data == null && locale != null) {
            // Example: a de-DE player with only de.yml present matches on language de. If several
            // files share the language, the first in HashMap iteration order wins, not a fixed
            // one.
            data = byLocale.entrySet().stream()
                .filter(entry -> entry.getKey().getLanguage().equals(locale.getLanguage()))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
        }
        return data != null ? data : byLocale.get(defaultLocale);
    }

    private static DependentData read(Map<String, Object> root) {
        return new DependentData(
            entry(ConfigLoader.section(root, "reconnecting")),
            entry(ConfigLoader.section(root, "connecting")),
            entry(ConfigLoader.section(root, "fail")),
            ConfigLoader.string(root, "fail-kick-message", "")
        );
    }

    /**
     * A missing section arrives as an empty map, so all three texts become empty strings.
     */
    private static TitleViewEntry entry(Map<String, Object> section) {
        return new TitleViewEntry(
            ConfigLoader.string(section, "title", ""),
            ConfigLoader.string(section, "subtitle", ""),
            ConfigLoader.string(section, "action-bar", "")
        );
    }
}
