// Stand-in for the Giphy SDK (a GIF service that can't be had here; see ui/Giphy): the kinds of content the picker offers.
package com.giphy.sdk.ui;

public enum GPHContentType {
    gif,
    sticker,
    text,
    emoji,
    recents
}
