// Stand-in for the Giphy SDK (a GIF service that can't be had here; see ui/Giphy): the picker's settings.
package com.giphy.sdk.ui;

import com.giphy.sdk.ui.themes.GPHTheme;
import com.giphy.sdk.ui.themes.GridType;

/**
 * Keeps the picker's options; of them only selectedContentType can be read back, which
 * GiphyDialogFragment passes to onDismissed.
 */
public class GPHSettings {
    private GridType gridType = GridType.waterfall;
    private GPHTheme theme = GPHTheme.Light;
    private GPHContentType[] mediaTypeConfig = GPHContentType.values();
    private GPHContentType selectedContentType = GPHContentType.gif;
    private boolean showConfirmationScreen;
    private boolean useBlurredBackground;

    public void setGridType(GridType gridType) {
        this.gridType = gridType;
    }

    public void setTheme(GPHTheme theme) {
        this.theme = theme;
    }

    public void setMediaTypeConfig(GPHContentType[] mediaTypeConfig) {
        this.mediaTypeConfig = mediaTypeConfig;
    }

    public void setSelectedContentType(GPHContentType selectedContentType) {
        this.selectedContentType = selectedContentType;
    }

    public GPHContentType getSelectedContentType() {
        return selectedContentType;
    }

    public void setShowConfirmationScreen(boolean showConfirmationScreen) {
        this.showConfirmationScreen = showConfirmationScreen;
    }

    public void setUseBlurredBackground(boolean useBlurredBackground) {
        this.useBlurredBackground = useBlurredBackground;
    }
}
