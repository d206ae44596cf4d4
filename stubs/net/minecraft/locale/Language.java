// Stand-in for Minecraft's Language (stubs/): en_us strings read from assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Map<String, String> STRINGS = new ConcurrentHashMap<>();

    private Language() {}

    /**
     * Minecraft's Language is an instance from getInstance(); here both methods are static over
     * one map filled only by loadNamespace calls.
     */
    public static void loadNamespace(String namespace) {
        String resource = "assets/" + namespace + "/lang/en_us.json";
        try (InputStream in = Language.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                        .entrySet().forEach(entry -> STRINGS.put(entry.getKey(), entry.getValue().getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    public static String getOrDefault(String key, String fallback) {
        return STRINGS.getOrDefault(key, fallback);
    }
}
