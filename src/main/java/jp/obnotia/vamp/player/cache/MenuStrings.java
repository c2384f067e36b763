/*
 * Holds the fixed Japanese labels for a three-entry menu.
 */
package jp.obnotia.vamp.player.cache;

/**
 * メニュー用の文字列。
 */
public final class MenuStrings {
    public static final String[] menuItems = new String[] { 
            "リロード",
            "リンクをコピー",
            "他のアプリで開く"};
}
