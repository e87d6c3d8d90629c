// Stand-in for FindVariantListener of the AXEmojiView keyboard library (not served here). This
// keyboard has no skin-tone variants, so the type is only handed to AXEmojiRecyclerView.
package com.aghajari.emojiview.listener;

public interface FindVariantListener {
}
