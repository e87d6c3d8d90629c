/*
 * Lets the user pick or take one image as the podcast logo during registration, shows it, and
 * tells RegisterPodcastActivity whether a logo is available. Tapping the logo or the upload button
 * opens the same picker. The picker callback stores the chosen file's Uri in uriIcon.
 * getVerifiedIcon then returns that Uri, or shows an error and a shake animation and returns null
 * when none was chosen.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.RegisterPodcastActivity;
import app.zenteno.com.chatmurcianys.classes.GlideEngine;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.util.List;

public class PodLogoFragment extends Fragment implements View.OnClickListener {

    private View view;
    private Context context;
    private ImageView ivLogo;
    private Button btnUploadLogo;
    private TextView tvError;
    private Uri uriIcon;

    private RegisterPodcastActivity registerPodcastActivity;

    public PodLogoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused across view recreation, so the shown logo survives.
        if(view == null) view = inflater.inflate(R.layout.fragment_pod_logo, container, false);
        context = container.getContext();
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host must be a RegisterPodcastActivity, otherwise the cast throws.
        registerPodcastActivity = (RegisterPodcastActivity) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();
        initListeners();
    }

    private void initListeners() {
        ivLogo.setOnClickListener(this);
        btnUploadLogo.setOnClickListener(this);
    }

    private void initViews() {
        ivLogo = view.findViewById(R.id.podLogo_ivLogo);
        tvError = view.findViewById(R.id.podLogo_tvError);
        btnUploadLogo = view.findViewById(R.id.podLogo_btnUploadLogo);
    }

    @Override
    public void onClick(View view) {
        // Both the image and the button lead to the same picker.
        switch(view.getId()) {
            case R.id.podLogo_ivLogo:
            case R.id.podLogo_btnUploadLogo:
                openGallery();
                break;
        }
    }

    private void openGallery() {
        // Image-only picker with camera capture and cropping enabled. The selection is delivered
        // to onResult below.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .selectionMode(1)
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
                        // Only the first item is used, and a zero-size file is rejected with a
                        // toast.
                        if(result.size() > 0) {
                            LocalMedia file = result.get(0);
                            if(file.getSize() > 0) {
                                // Path precedence: the Android Q copy path if non-empty, else the
                                // crop path if non-empty, else the original path. E.g. no Q path
                                // and a crop path of "/x/crop.jpg" gives "/x/crop.jpg".
                                String uriStr = file.getAndroidQToPath() != null &&
                                        !file.getAndroidQToPath().isEmpty() ? file.getAndroidQToPath() :
                                        file.getCutPath() != null && !file.getCutPath().isEmpty() ?
                                                file.getCutPath() : file.getPath();

                                uriIcon = Uri.fromFile(new File(uriStr));
                                Glide.with(context).load(uriIcon).into(ivLogo);
                                tvError.setVisibility(View.GONE);

                                registerPodcastActivity.toggleContinue(true);
                            } else {
                                Toast.makeText(context, getString(R.string.error_image), Toast.LENGTH_SHORT).show();
                            }
                        } else if(uriIcon == null) {
                            registerPodcastActivity.toggleContinue(false);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Returns null when no logo exists, after showing the error text and shaking the upload
     * button.
     */
    public Uri getVerifiedIcon() {
        if(uriIcon == null) {
            tvError.setText(context.getString(R.string.error_img));
            tvError.setVisibility(View.VISIBLE);

            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake_left_right);
            btnUploadLogo.startAnimation(shake);

            return null;
        }

        return uriIcon;
    }
}
