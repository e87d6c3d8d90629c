/*
 * Lets the user choose one image from the gallery or camera, crop it, and see it circle-cropped as
 * the podcast icon. An existing icon URL passed as the "data" argument is shown first, and a host
 * calls validateIcon to read the picked Uri and flag a missing icon. Picking starts from either
 * the upload area or the button; without the media permission it first goes through
 * permissionLauncher, which opens the picker once the permission is granted. onViewCreated reads
 * the argument and the permission state before it sets up the views and click listeners.
 */
package app.chat.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.PickerConfig;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropImageEngine;

import java.io.File;
import java.util.ArrayList;

public class PodcastIconFragment extends Fragment {
    private ImageView iconView;
    private View rootView;
    /**
     * Set only by a local pick; iconUrl holds the previously stored icon and is never turned into
     * a Uri.
     */
    private Uri iconUri;
    private String iconUrl;
    private Button uploadButton;
    private TextView errorView;
    private LinearLayout uploadParent;
    private String permission;
    private boolean hasPermission;
    private Context context;

    /**
     * Registered in a field initializer because an activity-result launcher has to be registered
     * before the fragment is created.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
    registerForActivityResult(new RequestPermission(),
            result -> {
                // Handle Permission granted/rejected
                if (result) {
                    // Caches the grant so that later clicks open the picker directly.
                    hasPermission = true;
                    pickImage();
                }
                else
                    Toast.makeText(context, getString(R.string.perm_read), Toast.LENGTH_LONG).show();
            });

    private void checkPermission()
    {
        // From API 33 on, reading images needs READ_MEDIA_IMAGES; older releases are asked for
        // WRITE_EXTERNAL_STORAGE.
        permission = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) ?
                android.Manifest.permission.READ_MEDIA_IMAGES :
                Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Check whether permission has been granted.
        hasPermission = ContextCompat.checkSelfPermission(context,permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void readIconArgument() {
        Bundle b = getArguments();
        // Without a "data" key iconUrl stays null, and validateIcon then requires a pick.
        if (b != null && b.containsKey("data")) {
            iconUrl = b.getString("data");
        }
    }

    private void showIcon(Uri uri) {

        iconUri = uri;
        errorView.setVisibility(View.GONE);

        // Skips the Glide load once the host activity is gone or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {

            Glide.with(context)
                    .load(iconUri)
                    .circleCrop()
                    .into(iconView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void bindClickListeners()
    {
        uploadParent.setOnClickListener(this::onUploadParentClick);
        uploadButton.setOnClickListener(this::onUploadButtonClick);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated once and reused, so a picked icon stays on screen when the view is re-created.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_icon, container, false);
        }
        context = container.getContext();
        return rootView;

    }

    private void findViews()
    {
        uploadParent = rootView.findViewById(R.id.icon_llUploadParent);
        errorView = rootView.findViewById(R.id.icon_tvError);
        iconView = rootView.findViewById(R.id.icon_ivIcon);
        uploadButton = rootView.findViewById(R.id.icon_btnUploadIcon);
        // Shows the stored icon from the argument, with the same activity check as showIcon.
        if (iconUrl != null && getActivity() != null && !getActivity().isFinishing()) {

            Glide.with(context)
                    .load(iconUrl)
                    .circleCrop()
                    .into(iconView);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // readIconArgument must come before findViews, which loads iconUrl, and checkPermission
        // must set permission before any click can launch the request.
        readIconArgument();
        checkPermission();
        findViews();
        bindClickListeners();
    }

    private void onUploadParentClick(View ignored) {
        pickImage();
    }

    private void onUploadButtonClick(View ignored) {
        pickImage();
    }

    private void pickImage() {

        // hasPermission is the value cached by checkPermission or the launcher callback; it is not
        // checked again here.
        if (hasPermission) {
            // Picks one image and returns it without a confirm step; GIFs are listed, WEBP images
            // are not, and the camera tile is shown.
            PictureSelector
                    .create(PodcastIconFragment.this)
                    .openGallery(SelectMimeType.ofImage())
                    .setImageEngine(PickerConfig.getEngine())
                    .setMaxSelectNum(1)
                    .isOriginalControl(true)
                    .isDisplayCamera(true)
                    .isPreviewImage(true)
                    .isGif(true)
                    .isWebp(false)
                    .isDirectReturnSingle(true)
                    .setCropEngine(new CropFileEngine() {
                        @Override
                        public void onStartCrop(@NonNull Fragment fragment, @NonNull Uri uri, @NonNull Uri uri2, @NonNull ArrayList arrayList, int i) {
                            // uri is the source image and uri2 the crop destination, with
                            // arrayList passed on to UCrop; i is the request code used to start
                            // the crop activity.
                            UCrop uCrop = UCrop.of(uri, uri2, arrayList);
                            uCrop.setImageEngine(new UCropImageEngine() {
                                @Override
                                public void loadImage(@NonNull Context context, @NonNull String s, @NonNull ImageView imageView) {
                                    // UCrop loads its preview through Glide from a string path.
                                    Glide.with(context).load(s).into(imageView);
                                }

                                @Override
                                public void loadImage(@NonNull Context context, @NonNull Uri uri, int i, int i1, @NonNull UCropImageEngine.OnCallbackListener listener) {

                                }
                            });

                            UCrop.Options options = new UCrop.Options();
                            options.setHideBottomControls(true);
                            // This option and setSkipCropMimeType below both keep GIF and WEBP
                            // files out of the cropper.
                            options.isForbidCropGifWebp(true);
                            uCrop.withOptions(options);
                            // The crop only starts while the fragment is attached to an activity.
                            if (fragment.getActivity() != null) uCrop.start(fragment.getActivity(), fragment, i);
                        }
                    })
                    .setSkipCropMimeType(PictureMimeType.ofGIF(), PictureMimeType.ofWEBP())
                    .setSandboxFileEngine((context, path, mimeType, listener) -> {
                        if (listener != null) {
                            // Copies the picked file into the app sandbox and passes both the
                            // original and the new path back to the picker.
                            String newPath = SandboxTransformUtils.copyPathToSandbox(context, path, mimeType);
                            listener.onCallback(path, newPath);
                        }
                    })
                    .forResult(new OnResultCallbackListener() {
                        @Override
                        public void onResult(ArrayList result) {

                            // Only the first item is used; an empty result leaves the current icon
                            // unchanged.
                            if (result.size() > 0) {
                                LocalMedia mediaFile = (LocalMedia) result.get(0);
                                long size = mediaFile.getSize();
                                // A zero size counts as a failed pick and shows an error toast
                                // instead of the image.
                                if (size > 0) {
                                    // The path falls back in order getCutPath(), getRealPath(), getCompressPath(), getPath();
                                    // the first non-empty one wins.
                                    String path;
                                    if (mediaFile.getCutPath() != null && !mediaFile.getCutPath().isEmpty()) {
                                        path = mediaFile.getCutPath();
                                    } else if (mediaFile.getRealPath() != null && !mediaFile.getRealPath().isEmpty()) {
                                        path = mediaFile.getRealPath();

                                    } else if (mediaFile.getCompressPath() != null && !mediaFile.getCompressPath().isEmpty()) {
                                        path = mediaFile.getCompressPath();
                                    } else {
                                        path = mediaFile.getPath();
                                    }
                                    // fromFile expects a plain filesystem path, which the chosen
                                    // path is.
                                    iconUri = Uri.fromFile(new File(path));
                                    showIcon(iconUri);
                                } else
                                    Toast.makeText(context, getString(R.string.error_image), Toast.LENGTH_SHORT).show();

                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
        else permissionLauncher.launch(permission);
    }

    public Uri validateIcon() {
        // An existing iconUrl counts as an icon, so no error is shown, yet the method still
        // returns null when nothing new was picked; a null return alone does not mean the icon is
        // missing.
        if (iconUri == null && iconUrl == null) {

            errorView.setText(context.getString(R.string.error_img));
            errorView.setVisibility(View.VISIBLE);
            Animation shake = AnimationUtils.loadAnimation(context,
                    R.anim.shake_left_right);
            // The shake runs on the upload area the user taps.
            uploadParent.startAnimation(shake);
        }
        return iconUri;
    }
}
