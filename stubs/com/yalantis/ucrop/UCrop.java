// Stand-in for UCrop of PictureSelector's uCrop fork (io.github.lucksiege:ucrop, not served here):
// starts UCropActivity, which hands the image(s) back uncropped (copied to the destination) in the
// result extras PictureSelector reads.
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class UCrop {

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_DATA_SOURCE = "com.yalantis.ucrop.DataSource";

    private final Intent cropIntent = new Intent();
    private UCropImageEngine imageEngine;

    private UCrop(Uri source, Uri destination, ArrayList<String> dataSource) {
        cropIntent.putExtra(EXTRA_INPUT_URI, source);
        cropIntent.putExtra(EXTRA_OUTPUT_URI, destination);
        cropIntent.putStringArrayListExtra(EXTRA_DATA_SOURCE, dataSource);
    }

    public static UCrop of(Uri source, Uri destination, ArrayList<String> dataSource) {
        return new UCrop(source, destination, dataSource);
    }

    /** Kept for the crop screen; this one shows no preview, so it loads nothing. */
    public void setImageEngine(UCropImageEngine engine) {
        imageEngine = engine;
    }

    public UCrop withOptions(Options options) {
        cropIntent.putExtras(options.optionBundle);
        return this;
    }

    public void start(Context context, Fragment fragment, int requestCode) {
        cropIntent.setClass(context, UCropActivity.class);
        fragment.startActivityForResult(cropIntent, requestCode);
    }

    public static class Options {
        final Bundle optionBundle = new Bundle();

        public void isForbidCropGifWebp(boolean forbid) {
            optionBundle.putBoolean("com.yalantis.ucrop.ForbidCropGifWebp", forbid);
        }

        public void setHideBottomControls(boolean hide) {
            optionBundle.putBoolean("com.yalantis.ucrop.HideBottomControls", hide);
        }
    }
}
