// Stand-in for the Giphy SDK (a GIF service that can't be had here; see ui/Giphy): the picker's theme.
package com.giphy.sdk.ui.themes;

public enum GPHTheme {
    Light
}
