// Stand-in for Minecraft's TranslatableContents (stubs/; not part of the mod jar).
package net.minecraft.network.chat.contents;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

/** A translation key with arguments, resolved through {@link Language#getInstance()}. */
public final class TranslatableContents implements ComponentContents {

    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String resolve() {
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        try {
            return format(format);
        } catch (IllegalArgumentException e) {
            // As the game does, a format it can't fill is shown as it stands.
            return format;
        }
    }

    /** Fills %s (in turn), %n$s (by position) and %% the way the game's translator does. */
    private String format(String format) {
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int next = 0;
        int end = 0;
        while (m.find(end)) {
            out.append(format, end, m.start());
            end = m.end();
            String type = m.group(2);
            if (type.equals("%") && m.group(1) == null) {
                out.append('%');
            } else if (type.equals("s")) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (index < 0 || index >= args.length) {
                    throw new IllegalArgumentException("Invalid index " + index + " in " + format);
                }
                out.append(argument(args[index]));
            } else {
                throw new IllegalArgumentException("Unsupported format: '" + m.group() + "'");
            }
        }
        return out.append(format.substring(end)).toString();
    }

    private static String argument(Object arg) {
        return arg instanceof FormattedText text ? text.getString() : String.valueOf(arg);
    }
}
