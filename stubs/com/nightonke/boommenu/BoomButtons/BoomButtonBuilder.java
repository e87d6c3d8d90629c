// Stand-in for BoomButtonBuilder of the BoomMenu library (not served here): makes one item button.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;

public abstract class BoomButtonBuilder {

    public abstract BoomButton build(Context context);
}
