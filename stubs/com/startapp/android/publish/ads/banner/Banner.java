// Stand-in for the StartApp banner (an ad service that can't be had here): a plain view that gets no ad and
// shows nothing.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    public Banner(Context context) {
        super(context);
    }
}
