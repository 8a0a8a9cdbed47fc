package org.bukkit;

/** Stand-in for Bukkit's ChatColor: the colours DuneNPC uses, as section-sign codes, and stripColor for printing. */
public enum ChatColor {
    GOLD('6'), GRAY('7'), RED('c'), LIGHT_PURPLE('d');
    private final char code;
    ChatColor(char code) { this.code = code; }
    @Override public String toString() { return "\u00a7" + code; }
    public static String stripColor(String text) { return text.replaceAll("\u00a7.", ""); }
}
