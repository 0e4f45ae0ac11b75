// Stand-in for Bukkit's ChatColor (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

/** Stand-in for Bukkit's legacy ChatColor: the section-sign codes. */
public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'),
    GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'),
    WHITE('f'), MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';

    private final char code;

    ChatColor(char code) { this.code = code; }

    public char getChar() { return code; }

    public boolean isColor() { return ordinal() < MAGIC.ordinal(); }

    public boolean isFormat() { return !isColor() && this != RESET; }

    public static ChatColor getByChar(char code) {
        // An upper-case code also finds its colour here; Bukkit's own getByChar looks up the char
        // as given, so 'A' gives null there.
        for (ChatColor colour : values()) if (colour.code == Character.toLowerCase(code)) return colour;
        return null;
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00A7[0-9A-FK-ORX]", "");
    }

    public static String translateAlternateColorCodes(char alt, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == alt && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[i + 1]) > -1) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    @Override
    public String toString() { return new String(new char[] {COLOR_CHAR, code}); }
}
