// Stand-in for NeoForge's ModConfigSpec (stubs/): typed values kept in a TOML file through night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModConfigSpec {
    private static final Logger LOGGER = LogManager.getLogger();

    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    // Called by ModContainer.registerConfig: reads the file, corrects ill-typed or out-of-range values
    // and rewrites the file when it was absent, unreadable or corrected.
    public void load(Path file) {
        this.file = file;
        CommentedConfig read = null;
        try {
            read = Files.exists(file) ? new TomlParser().parse(file, FileNotFoundAction.THROW_ERROR) : null;
        } catch (RuntimeException e) {
            LOGGER.warn("Config {} is not valid TOML, rewriting it with defaults: {}", file, e.getMessage());
        }
        boolean rewrite = read == null;
        for (ConfigValue<?> value : values) {
            Object raw = read == null ? null : read.get(value.path);
            Object corrected = value.load(raw);
            if (!corrected.equals(raw)) {
                rewrite = true;
                if (read != null) {
                    LOGGER.warn("Config {}: {} was {}, corrected to {}", file, String.join(".", value.path), raw, corrected);
                }
            }
        }
        if (rewrite) {
            save();
        }
    }

    public void save() {
        if (file == null) {
            throw new IllegalStateException("Config spec is not loaded");
        }
        CommentedConfig out = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        for (ConfigValue<?> value : values) {
            out.set(value.path, value.get());
            out.setComment(value.path, value.comment);
        }
        new TomlWriter().write(out, file, WritingMode.REPLACE_ATOMIC);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = " " + String.join("\n ", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            // A comment given just before push is dropped in this stub, whereas NeoForge keeps it
            // as the comment of the pushed section.
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue, note(null)));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, note(min + " ~ " + max), min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, note(min + " ~ " + max), min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private List<String> key(String name) {
            List<String> key = new ArrayList<>(path);
            key.add(name);
            return List.copyOf(key);
        }

        private String note(String range) {
            String text = range == null ? comment : (comment == null ? "" : comment + "\n") + " Range: " + range;
            comment = null;
            return text;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        // What the file holds -> the value to use: itself when valid, clamped when out of range, else the default.
        private final Function<Object, T> corrector;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Function<Object, T> corrector) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.corrector = raw -> raw == null ? defaultValue : corrector.apply(raw);
        }

        private T load(Object raw) {
            value = corrector.apply(raw);
            return value;
        }

        @Override
        public T get() {
            // Before load this stub returns the default, unlike NeoForge, which throws
            // IllegalStateException when get is called on a config that is not loaded yet.
            return value != null ? value : defaultValue;
        }

        public void set(T newValue) {
            value = newValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean b ? b : defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment, raw -> raw instanceof Integer || raw instanceof Long
                    ? (int) Math.min(Math.max(((Number) raw).longValue(), min), max) : defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment, raw -> raw instanceof Number n && !Double.isNaN(n.doubleValue())
                    ? Math.min(Math.max(n.doubleValue(), min), max) : defaultValue);
        }
    }
}
