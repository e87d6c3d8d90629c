/*
 * Hands the picture selector its image loading through Glide, plus two helper engines built on
 * request: a crop step that passes the picked file to uCrop, and a transform step that copies a
 * picked file into the app sandbox. The image engine is created lazily and kept in a static field,
 * so every factory method returns that one object, while the crop and sandbox factories build a
 * new lambda on each call. Each loading method first checks the context with
 * ActivityCompatHelper.assertValidRequest and returns without starting Glide when that check
 * fails.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.utils.ActivityCompatHelper;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.yalantis.ucrop.UCrop;

/**
 * The image loader given to the picture selector: it loads the thumbnails, album covers and
 * previews of the picker with Glide. One shared instance; every factory name returns it.
 */
public class PickerConfig implements ImageEngine {

    /**
     * Created on the first factory call and then kept for the life of the process.
     */
    private static PickerConfig instance;

    /**
     * Private, so instances come only from createImageEngine.
     */
    private PickerConfig() {
    }

    /**
     * The first call builds the instance; every later call returns that same object.
     */
    public static PickerConfig createImageEngine() {
        if (instance == null) {
            instance = new PickerConfig();
        }
        return instance;
    }

    /**
     * Each of these delegates to createImageEngine, so whichever name a caller uses, it gets the
     * same shared engine.
     */
    public static PickerConfig createEngine() { return createImageEngine(); }
    public static PickerConfig getEngine() { return createImageEngine(); }
    public static PickerConfig getConfig() { return createImageEngine(); }

    /** The crop step of pickers written for the selector's v2 (isEnableCrop): v3 crops through uCrop. */
    public static CropFileEngine createCropEngine() {
        // The crop starts only while the fragment is attached to an activity; otherwise the
        // request is dropped and no crop result comes back.
        return (fragment, source, destination, dataSource, requestCode) -> {
            if (fragment.getActivity() != null)
                UCrop.of(source, destination, dataSource).start(fragment.getActivity(), fragment, requestCode);
        };
    }

    /** v2's isAndroidQTransform: the picked file is copied into the app's sandbox. */
    public static UriToFileTransformEngine createSandboxEngine() {
        // The listener gets the original path together with the sandbox copy; with a null listener
        // nothing is copied at all.
        return (context, path, mimeType, listener) -> {
            if (listener != null)
                listener.onCallback(path, SandboxTransformUtils.copyPathToSandbox(context, path, mimeType));
        };
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) return;
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
        if (!ActivityCompatHelper.assertValidRequest(context)) return;
        // override bounds the decoded size to maxWidth by maxHeight, so a large picture is not
        // decoded at full resolution.
        Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView);
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) return;
        // Album covers are decoded at 180x180, then sizeMultiplier 0.5 halves that to about 90x90
        // pixels, and the result is cropped to fill the view.
        Glide.with(context).asBitmap().load(url).override(180, 180).sizeMultiplier(0.5f)
                .centerCrop().placeholder(com.luck.picture.lib.R.drawable.ps_image_placeholder)
                .into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) return;
        // Grid thumbnails are 200x200 and centre-cropped; the picker's placeholder shows until
        // loading ends.
        Glide.with(context).load(url).override(200, 200).centerCrop()
                .placeholder(com.luck.picture.lib.R.drawable.ps_image_placeholder)
                .into(imageView);
    }

    @Override
    public void pauseRequests(Context context) {
        if (!ActivityCompatHelper.assertValidRequest(context)) return;
        // Pauses the requests tied to this context until resumeRequests is called with it.
        Glide.with(context).pauseRequests();
    }

    @Override
    public void resumeRequests(Context context) {
        if (!ActivityCompatHelper.assertValidRequest(context)) return;
        Glide.with(context).resumeRequests();
    }
}
