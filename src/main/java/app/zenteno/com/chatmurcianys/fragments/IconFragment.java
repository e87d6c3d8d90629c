/*
 * Lets the user pick one image from the gallery or camera, crop it, and show it as a circular
 * preview. It also shows an existing icon URL passed in through the "data" argument. onViewCreated
 * reads that argument before binding views, so the stored URL is loaded into the image view at
 * start. A successful pick stores the image's file Uri in uriIcon and replaces the preview. A host
 * later calls getVerifiedIcon, which shakes the upload area and shows an error only when there is
 * neither a picked Uri nor an existing URL.
 */
package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.GlideEngine;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.util.List;

public class IconFragment extends Fragment {

    private Context context;
    /**
     * Root view inflated once and kept; onCreateView returns this same instance when the view is
     * recreated, and every lookup in initViews goes through it.
     */
    private View view;

    private LinearLayout llUploadParent;
    private TextView tvError;
    private ImageView ivIcon;
    private Button btnUploadIcon;

    /**
     * Existing icon address from the "data" argument; getVerifiedIcon checks only whether it is
     * set and never returns it.
     */
    private String iconURL;
    /**
     * File Uri of the image picked on this screen; null until the picker returns a non-empty
     * image.
     */
    private Uri uriIcon;


    public IconFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_icon, container, false);
        }

        // Context comes from the container, and Glide, the toast and the shake animation below all
        // use it.
        context = container.getContext();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Extras must be read before initViews, because initViews loads iconURL into the preview.
        getExtras();
        initViews();
        initListeners();
    }

    /*
     * In this case we want to obtain the icon url to show it on the screen
     */
    private void getExtras() {
        if (getArguments() != null) {
            if (getArguments().containsKey("data")) {
                iconURL = getArguments().getString("data");
            }
        }
    }

    private void initListeners() {
        llUploadParent.setOnClickListener(v -> openGallery());
        btnUploadIcon.setOnClickListener(v -> openGallery());
    }

    private void openGallery() {
        // Single-image picker with camera, crop and gif options; with single direct return the
        // callback fires right after one choice, and onCancel does nothing, so a cancelled pick
        // keeps the previous icon.
        PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .imageEngine(GlideEngine.createGlideEngine())
                        .selectionMode(PictureConfig.SINGLE)
                        .isCamera(true)
                        .isEnableCrop(true)
                        .isGif(true)
                        .freeStyleCropMode(1)
                        .isCropDragSmoothToCenter(true)
                        .isZoomAnim(true)
                        .scaleEnabled(true)
                        .rotateEnabled(true)
                        .isPreviewVideo(false)
                        .isDragFrame(true)
                        .isSingleDirectReturn(true)
                        .isAndroidQTransform(true)
                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(List<LocalMedia> result) {

                                if (result.size() > 0) {
                                    LocalMedia localMedia = result.get(0);
                                    // A zero-size file is rejected with a toast and leaves uriIcon
                                    // unchanged.
                                    if (localMedia.getSize() > 0) {

                                        /*
                                         * Prefer the Android Q path, then the cropped path,
                                         * and fall back to the original path
                                         */
                                        String path;
                                        if (localMedia.getAndroidQToPath() != null && !localMedia.getAndroidQToPath().isEmpty())
                                            path =  localMedia.getAndroidQToPath();
                                        else if (localMedia.getCutPath()!= null && !localMedia.getCutPath().isEmpty())
                                            path = localMedia.getCutPath();
                                        else
                                            path = localMedia.getPath();

                                        // Uri.fromFile turns the chosen filesystem path into a
                                        // file-scheme Uri, which becomes the new uriIcon.
                                        getIconData(Uri.fromFile(new File(path)));
                                    }
                                    else
                                        Toast.makeText(context, getString(R.string.error_image), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
    }

    private void initViews() {
        llUploadParent = view.findViewById(R.id.icon_llUploadParent);
        tvError = view.findViewById(R.id.icon_tvError);
        ivIcon = view.findViewById(R.id.icon_ivIcon);
        btnUploadIcon = view.findViewById(R.id.icon_btnUploadIcon);

        // If icon exists then show the icon in the image view button
        if (iconURL != null && getActivity() != null && !getActivity().isFinishing()) {
            // Loads only while the host activity exists and is not finishing; the image is cropped
            // to a circle.
            Glide   .with(context)
                    .load(iconURL)
                    .circleCrop()
                    .into(ivIcon);
        }
    }

    /**
     * Hides any error an earlier getVerifiedIcon call showed, so a successful pick clears the
     * message.
     */
    private void getIconData(Uri uri) {
        this.uriIcon = uri;
        tvError.setVisibility(View.GONE);

        // Showing the uri image with glide
        if (getActivity() != null && !getActivity().isFinishing()) {
            Glide   .with(context)
                    .load(uriIcon)
                    .circleCrop()
                    .into(ivIcon);
        }
    }

    /*
     * Checks that the icon field is not empty, otherwise it returns an error message to the user
     */
    public Uri getVerifiedIcon() {

        // Fails only when nothing was picked and no URL was passed in. When only iconURL is set,
        // the method also returns null but shows no error, so null alone does not tell these two
        // cases apart.
        if (uriIcon == null && iconURL == null) {
            tvError.setText(context.getString(R.string.error_img));
            tvError.setVisibility(View.VISIBLE);

            Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake_left_right);
            // The shake targets the upload area, which is the part of the screen the missing value
            // belongs to.
            llUploadParent.startAnimation(shakeAnimation);

            return null;
        }

        return uriIcon;
    }
}
