/*
 * Lets the user pick one image as the podcast logo during registration, crop it, and see it
 * unscaled. The fragment must be attached to a RegisterPodcastActivity, whose Next button it
 * enables once a usable image is picked. Clicks on the logo or the upload button go to onClick,
 * which opens the picker or first asks for the media permission through permissionLauncher. A host
 * calls validateLogo to get the Uri and to flag the error when no logo was picked.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.RegisterPodcastActivity;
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

public class PodcastLogoFragment extends Fragment implements View.OnClickListener {
    private ImageView logoView;
    /**
     * Null until a pick succeeds; it is the only logo state, as no stored URL is read.
     */
    private Uri logoUri;
    private View rootView;
    private TextView errorView;
    private String permission;
    private boolean hasPermission;
    private RegisterPodcastActivity activity;
    private Button uploadButton;
    private Context context;
    // Define the launcher

    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new RequestPermission(),
                    this::onPermissionResult   // Usamos un método separado
            );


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

    private void bindClickListeners() {
        logoView.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
    }

    private void findViews() {
        logoView = rootView.findViewById(R.id.podLogo_ivLogo);
        errorView = rootView.findViewById(R.id.podLogo_tvError);
        uploadButton = rootView.findViewById(R.id.podLogo_btnUploadLogo);
    }

    private void onPermissionResult(Boolean isGranted){
        // hasPermission stays false after a grant here, so each later click goes through the
        // launcher again.
        if (isGranted) openImagePicker();
        else Toast.makeText(context,getString(R.string.perm_read),Toast.LENGTH_LONG).show();
    }

    private void openImagePicker() {

        // Uses the same settings as the picker in PodcastIconFragment: one image returned
        // directly, GIFs listed, WEBP not, with the camera tile shown.
        PictureSelector.create(PodcastLogoFragment.this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(PickerConfig.getEngine())
                .setMaxSelectNum(1)
                .isDisplayCamera(true)
                .isOriginalControl(true)
                .isPreviewImage(true)
                .isGif(true)
                .isWebp(false)
                .isDirectReturnSingle(true)
                .setCropEngine(new CropFileEngine() {
                    @Override
                    public void onStartCrop(@NonNull Fragment fragment, @NonNull Uri uri, @NonNull Uri uri2, @NonNull ArrayList arrayList, int i) {
                        // uri is the source image and uri2 the crop destination; i is the request
                        // code the crop activity is started with.
                        UCrop uCrop = UCrop.of(uri, uri2, arrayList);
                        uCrop.setImageEngine(new UCropImageEngine() {
                            @Override
                            public void loadImage(@NonNull Context context, @NonNull String s, @NonNull ImageView imageView) {
                                Glide.with(context).load(s).into(imageView);
                            }

                            @Override
                            public void loadImage(@NonNull Context context, @NonNull Uri uri, int i, int i1, @NonNull UCropImageEngine.OnCallbackListener listener) {

                            }
                        });

                        UCrop.Options options = new UCrop.Options();
                        options.setHideBottomControls(true);
                        // Together with setSkipCropMimeType, this keeps GIF and WEBP files out of
                        // the cropper.
                        options.isForbidCropGifWebp(true);
                        uCrop.withOptions(options);
                        // The crop only starts while the fragment is attached to an activity.
                        if (fragment.getActivity() != null) uCrop.start(fragment.getActivity(), fragment, i);

                    }
                })
                .setSkipCropMimeType(PictureMimeType.ofGIF(), PictureMimeType.ofWEBP())
                .setSandboxFileEngine((context, path, mimeType, listener) -> {
                    if (listener != null) {
                        // Copies the picked file into the app sandbox and reports both paths back
                        // to the picker.
                        String newPath = SandboxTransformUtils.copyPathToSandbox(context, path, mimeType);
                        listener.onCallback(path, newPath);
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> selectionResult) {

                        if (selectionResult.size() > 0) {
                            LocalMedia mediaFile = selectionResult.get(0);
                            long size = mediaFile.getSize();
                            // A zero size counts as a failed pick and only shows an error toast.
                            if (size > 0) {
                                // The path falls back in order getCutPath() (when cropped), getRealPath(), getCompressPath(),
                                // getPath(). The first non-empty one wins, and getPath() is used without a check.
                                String path;
                                // Unlike the icon fragment, the cut path is used only when isCut()
                                // reports the image was cropped.
                                if (mediaFile.isCut() && mediaFile.getCutPath() != null && !mediaFile.getCutPath().isEmpty()) {
                                    path = mediaFile.getCutPath();
                                } else if (mediaFile.getRealPath() != null && !mediaFile.getRealPath().isEmpty()) {
                                    path = mediaFile.getRealPath();

                                } else if (mediaFile.getCompressPath() != null && !mediaFile.getCompressPath().isEmpty()) {
                                    path = mediaFile.getCompressPath();
                                } else {
                                    path = mediaFile.getPath();
                                }
                                logoUri = Uri.fromFile(new File(path));

                                // The logo is loaded without circle cropping and without checking
                                // the activity state.
                                Glide.with(context)
                                        .load(logoUri)
                                        .into(logoView);

                                errorView.setVisibility(View.GONE);
                                // A successful pick unlocks the next registration step.
                                activity.setNextEnabled(true);
                            } else
                                Toast.makeText(context, getString(R.string.error_image), Toast.LENGTH_SHORT).show();

                        } else {
                            // An empty result disables Next only when no logo was picked before,
                            // so an earlier pick keeps Next enabled.
                            if (logoUri == null)
                                activity.setNextEnabled(false);
                        }

                    }

                    @Override
                    public void onCancel() {
                    }
                });

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Any other host activity fails this cast with a ClassCastException.
        activity = (RegisterPodcastActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        // Both the logo image and the button open the picker.
        if (vid == R.id.podLogo_ivLogo || vid == R.id.podLogo_btnUploadLogo)
        {
            if (hasPermission) openImagePicker();
            else permissionLauncher.launch(permission);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated once and reused, so a picked logo survives view re-creation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_pod_logo, container, false);
        }
        context = container.getContext();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // checkPermission needs the context set in onCreateView, and findViews must run before
        // bindClickListeners.
        checkPermission();
        findViews();
        bindClickListeners();
    }

    public Uri validateLogo() {
        // With no pick the method shakes the upload button, shows the error and returns null.
        if (logoUri == null) {

            errorView.setText(context.getString(R.string.error_img));
            errorView.setVisibility(View.VISIBLE);
            Animation shake = AnimationUtils.loadAnimation(context,
                    R.anim.shake_left_right);
            uploadButton.startAnimation(shake);
        }
        return logoUri;
    }

}
