// Stand-in for AXEmojiManager of the AXEmojiView keyboard library (not served here): holds the
// installed emoji provider, the theme and the recent-emoji store the keyboard views use.
package com.aghajari.emojiview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aghajari.emojiview.emoji.Emoji;
import com.aghajari.emojiview.emoji.EmojiProvider;
import com.aghajari.emojiview.shared.RecentEmoji;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class AXEmojiManager {

    private static EmojiProvider provider;
    private static RecentEmoji recentEmoji;
    private static Context appContext;
    private static final AXEmojiTheme theme = new AXEmojiTheme();

    private AXEmojiManager() {
    }

    public static void install(Context context, EmojiProvider emojiProvider) {
        appContext = context.getApplicationContext();
        provider = emojiProvider;
    }

    /** Recent emoji are kept (most recent first) in the app's preferences. */
    public static void enableDefaultEmojiRecentManager() {
        if (appContext == null) throw new IllegalStateException("install() the AXEmojiManager first");
        recentEmoji = new RecentEmojiManager(appContext);
    }

    public static AXEmojiTheme getEmojiViewTheme() {
        return theme;
    }

    public static EmojiProvider getProvider() {
        if (provider == null) throw new IllegalStateException("install() the AXEmojiManager first");
        return provider;
    }

    /** Null while no recent manager is enabled. */
    public static RecentEmoji getRecentEmoji() {
        return recentEmoji;
    }

    /** This keyboard has no skin-tone variants. */
    public static boolean isVariantsEnabled() {
        // This is fixed at false in this stub, whereas the library can offer skin-tone variants of
        // an emoji.
        return false;
    }

    private static final class RecentEmojiManager implements RecentEmoji {
        private static final int MAX = 40;
        private final SharedPreferences prefs;
        private final LinkedList<Emoji> recent = new LinkedList<>();

        RecentEmojiManager(Context context) {
            prefs = context.getSharedPreferences("ax-emoji-recent", Context.MODE_PRIVATE);
            String saved = prefs.getString("recent", "");
            for (String unicode : TextUtils.split(saved, "\t")) {
                if (!unicode.isEmpty()) recent.add(new Emoji(unicode));
            }
        }

        @Override
        public Collection<Emoji> getRecentEmojis() {
            return new ArrayList<>(recent);
        }

        @Override
        public boolean isEmpty() {
            return recent.isEmpty();
        }

        @Override
        public void addEmoji(Emoji emoji) {
            recent.remove(emoji);
            recent.addFirst(emoji);
            while (recent.size() > MAX) recent.removeLast();
            ArrayList<String> codes = new ArrayList<>();
            for (Emoji e : recent) codes.add(e.getUnicode());
            prefs.edit().putString("recent", TextUtils.join("\t", codes)).apply();
        }
    }
}
