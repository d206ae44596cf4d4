// Stand-in for Minecraft's MutableComponent (stubs/): a literal text or a translation key with %s arguments, resolved on getString().
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

import net.minecraft.locale.Language;

/**
 * No style or siblings here, unlike Minecraft's MutableComponent.
 */
public final class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args.clone();
    }

    @Override
    public String getString() {
        if (text != null) {
            return text;
        }
        String template = Language.getOrDefault(key, fallback != null ? fallback : key);
        Object[] strings = Arrays.stream(args)
                .map(arg -> arg instanceof Component component ? component.getString() : String.valueOf(arg))
                .toArray();
        try {
            return String.format(Locale.ROOT, template, strings);
        } catch (IllegalFormatException e) {
            return template;
        }
    }

    @Override
    public String toString() {
        // Minecraft's toString is a debug form, not the resolved text.
        return getString();
    }
}
