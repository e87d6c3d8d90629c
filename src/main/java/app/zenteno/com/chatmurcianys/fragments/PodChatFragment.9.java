package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.aghajari.emojiview.AXEmojiManager;
import com.aghajari.emojiview.emoji.iosprovider.AXIOSEmojiProvider;
import com.aghajari.emojiview.listener.PopupListener;
import com.aghajari.emojiview.view.AXEmojiPager;
import com.aghajari.emojiview.view.AXEmojiPopupLayout;
import com.aghajari.emojiview.view.AXEmojiView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;
import com.giphy.sdk.ui.themes.GPHTheme;
import com.giphy.sdk.ui.themes.GridType;
import com.giphy.sdk.ui.views.GiphyDialogFragment;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.TextInsideCircleButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;
import com.nightonke.boommenu.Util;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PodChatFragment extends Fragment {

    private final List<Message> lstMessages = new ArrayList<>();

    private Context context;
    private EditText etMessage;
    private TextView tvNoMessages, tvReplyName, tvReplyMessage, tvAudioDuration, tvCancelRecording, tvAudioLength;
    private GiphyDialogFragment giphyDialogFragment;
    private ImageButton btnSendMessage, ibGif, btnRemoveGif, btnSendAudio, btnRemoveVideo, ibDeleteAudio, ibPlay, ibEditImage, fbScrollBottom;
    private InputMethodManager imm;
    private ImageView ivGif, ivReplyCancel, ivReplyMedia, imgRecording, ivLoading;
    private FrameLayout frameLayout;
    private String gifUrl;
    private LinearLayout llAudioRecordingStarted, llAudioRecordingStopped, llLoadingParent;
    private AXEmojiPopupLayout axEmojiPopup;
    private boolean blnUploadImage;
    private RelativeLayout rlTextParent, rlReplyContainer, rlGifInput, rlVideo, rlAudioRecording;
    private SeekBar seekBar;
    private Toolbar activityToolbar;
    private AnimationDrawable animationDrawable;
    private BoomMenuButton bmb;
    private AlertDialog.Builder builder;
    private View view;
    private DatabaseReference podChatRef;
    private final ArrayList<String> mKeys = new ArrayList<>();
    private ChildEventListener mListener;

    private void initViews() {

        // The toolbar belongs to the host activity's layout, not to this fragment's view.
        // requireActivity throws if the fragment is detached.
        activityToolbar = requireActivity().findViewById(R.id.podcast_toolbar);

        // A listener from an earlier run is detached before the lists are cleared, so old events
        // cannot refill them. When mListener is set, podChatRef must be set too.
        if (mListener != null) {
            podChatRef.removeEventListener(mListener);
        }

        // context and view must already be assigned before initViews runs.
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        etMessage = view.findViewById(R.id.publicChat_etMoji);
        etMessage.setVisibility(View.VISIBLE);
        ibGif = view.findViewById(R.id.publicChat_ibGif);
        frameLayout = view.findViewById(R.id.publicChat_frameLayout);
        llLoadingParent = view.findViewById(R.id.publicChat_llLoadingParent);
        ivLoading = view.findViewById(R.id.publicChat_ivLoading);
        tvNoMessages = view.findViewById(R.id.chatPublico_tvNoMessages);
        // The loading image's background must be an animation-list drawable, or this cast throws
        // ClassCastException.
        animationDrawable = (AnimationDrawable) ivLoading.getBackground();
        animationDrawable.start();

        bmb = view.findViewById(R.id.bmb);

        // Reply Views
        rlReplyContainer = view.findViewById(R.id.chatPublico_rlReply);
        rlReplyContainer.setVisibility(View.GONE);
        tvReplyName = view.findViewById(R.id.chatPublico_tvReplyName);
        tvReplyMessage = view.findViewById(R.id.chatPublico_tvReplyMessage);
        ivReplyCancel = view.findViewById(R.id.chatPublico_ivReplyCancel);
        ivReplyMedia = view.findViewById(R.id.chatPublico_ivReplyMedia);
        rlVideo = view.findViewById(R.id.chatPublico_rlVideo);
        rlVideo.setVisibility(View.GONE);

        fbScrollBottom = view.findViewById(R.id.chatpublico_fbScrollBottom);
        fbScrollBottom.setVisibility(View.GONE);

        rlGifInput = view.findViewById(R.id.fragment_chat_publico_rlGifInput);

        // Keys and messages are emptied together, so a repeated initViews starts from empty lists
        // instead of appending to the old ones.
        mKeys.clear();
        lstMessages.clear();

        btnSendAudio = view.findViewById(R.id.fragment_chat_publico_btnSendAudio);
        btnSendMessage = view.findViewById(R.id.fragment_chat_publico_btnSendMessage);
        // The initial state shows the audio button and hides the send button until there is
        // something to send.
        btnSendMessage.setVisibility(View.GONE);
        btnSendAudio.setVisibility(View.VISIBLE);
        // Remove Image Button
        btnRemoveGif = view.findViewById(R.id.fragment_chat_publico_btnRemoveGif);

        // Remove Video Button
        btnRemoveVideo = view.findViewById(R.id.chatPublico_ibRemoveVideo);

        //Draw
        ibEditImage = view.findViewById(R.id.publicChat_ibEditImage);
        ivGif = view.findViewById(R.id.fragment_chat_publico_gifImage);

        imgRecording = view.findViewById(R.id.chatPublico_imgRecording);
        tvAudioDuration = view.findViewById(R.id.chatPublico_tvAudioDuration);
        tvCancelRecording = view.findViewById(R.id.chatPublico_tvCancelRecording);
        rlAudioRecording = view.findViewById(R.id.chatPublico_llAudioRecording);
        rlAudioRecording.setVisibility(View.GONE);
        llAudioRecordingStarted = view.findViewById(R.id.chatPublico_llRecordingStarted);
        llAudioRecordingStopped = view.findViewById(R.id.chatPublico_llRecordingStopped);
        ibDeleteAudio = view.findViewById(R.id.publicChat_ibDeleteAudio);
        ibPlay = view.findViewById(R.id.chatPublico_ibPlay);
        seekBar = view.findViewById(R.id.chatPublico_Seekbar);
        tvAudioLength = view.findViewById(R.id.chatPublico_tvAudioLength);

        rlTextParent = view.findViewById(R.id.publicChat_rlTextParent);
        rlTextParent.setVisibility(View.VISIBLE);
        rlGifInput.setVisibility(View.GONE);

        // Builders are cleared first because initViews can run again on the same menu, and each
        // run adds a full set of buttons.
        bmb.clearBuilders();

        bmb.setButtonEnum(ButtonEnum.TextInsideCircle);
        bmb.setPiecePlaceEnum(PiecePlaceEnum.DOT_5_1);
        bmb.setButtonPlaceEnum(ButtonPlaceEnum.SC_5_1);

        Integer[] imageResources = new Integer[]{
                R.drawable.ic_photo_camera,
                R.drawable.ic_gallery_white,
                R.drawable.ic_video_white_24dp,
                R.drawable.ic_mic_white_30dp,
                R.drawable.ic_cancel_white,
        };

        String[] titles = new String[]{
                getString(R.string.action_take_picture),
                getString(R.string.gallery),
                getString(R.string.action_record_video),
                getString(R.string.upload_audio),
                getString(R.string.cancel)
        };

        Integer[] colours = new Integer[]{
                R.color.live_blue,
                R.color.light_blue_green,
                R.color.colorPrimary,
                R.color.pink,
                R.color.colorAccent
        };

        // The loop runs once per piece of DOT_5_1, which is 5, so imageResources, titles and
        // colours must each hold at least that many entries, kept in the same order. A larger
        // piece layout would index past the arrays and throw.
        for (int i = 0; i < bmb.getPiecePlaceEnum().pieceNumber(); i++)
            bmb.addBuilder(new TextInsideCircleButton.Builder()
                    .normalImageRes(imageResources[i])
                    .normalText(titles[i])
                    .normalColorRes(colours[i])
                    .textRect(new Rect(new Rect(Util.dp2px(15), Util.dp2px(56), Util.dp2px(65), Util.dp2px(72))))
                    .textPadding(new Rect(0, 0, 0, 0))
                    .textSize(10)
                    .textGravity(Gravity.CENTER)
                    .imageRect(new Rect(Util.dp2px(20), Util.dp2px(5), Util.dp2px(65), Util.dp2px(65)))
                    .imagePadding(new Rect(0, 0, 0, 0)));

        // These run only after every view above is bound, because the Giphy and emoji setup use
        // ibGif, ivGif, btnSendMessage and etMessage.
        initRecycler();
        setupGiphyListeners();
        initEmojiKeyboard();

    }

    private void initEmojiKeyboard() {
        // The emoji manager is installed with its provider before any AXEmojiView is created,
        // because the view draws from that provider.
        AXEmojiManager.install(context , new AXIOSEmojiProvider(context));

        AXEmojiManager.enableDefaultEmojiRecentManager();
        AXEmojiManager.getEmojiViewTheme().setFooterEnabled(true);

        AXEmojiPager pager = new AXEmojiPager(context);
        AXEmojiView emojiView = new AXEmojiView(context);

        pager.addPage(emojiView, R.drawable.ic_emoticon);

        pager.setSwipeWithFingerEnabled(true);
        // Emoji chosen in the pager are inserted into the message field.
        pager.setEditText(etMessage);


        axEmojiPopup = view.findViewById(R.id.publicChat_axEmojiLayout);
        axEmojiPopup.initPopupView(pager);

        ImageButton ibEmoji = view.findViewById(R.id.publicChat_ibEmoji);

        ibEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the toggle, a hidden popup means the user switched back from emoji to
                // text, so the soft keyboard is reopened.
                axEmojiPopup.toggle();
                if (!axEmojiPopup.isShowing()) {
                    axEmojiPopup.openKeyboard();
                }
            }
        });

        etMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text field closes the emoji panel, so it and the system keyboard are
                // never open together.
                if (axEmojiPopup.isShowing()) {
                    axEmojiPopup.hidePopupView();
                }
            }
        });

        axEmojiPopup.setPopupListener(new PopupListener() {
            @Override
            public void onViewHeightChanged(int height) {

            }

            @Override
            public void onShow() {
                ibEmoji.setImageResource(R.drawable.ic_baseline_keyboard_24);
            }

            @Override
            public void onKeyboardOpened(int keyBoardHeight) {

            }

            @Override
            public void onDismiss() {
                ibEmoji.setImageResource(R.drawable.ic_smile_white_24);
            }

            @Override
            public void onKeyboardClosed() {

            }
        });

    }


    private void toggleDrawButtonVisibility(boolean blnShow) {

        // GONE rather than INVISIBLE, so the hidden button frees its space in the layout.
        if (blnShow) {
            ibEditImage.setVisibility(View.VISIBLE);
        } else {
            ibEditImage.setVisibility(View.GONE);
        }
    }

    private void setupGiphyListeners() {
        // The button's icon is loaded as an animated GIF instead of a static image.
        Glide.with(context).asGif().load(R.drawable.gph).into(ibGif);
        ibGif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GPHSettings settings = new GPHSettings();
                settings.setGridType(GridType.waterfall);
                settings.setTheme(GPHTheme.Light);
                settings.setMediaTypeConfig(new GPHContentType[]{
                        GPHContentType.recents, GPHContentType.emoji, GPHContentType.gif, GPHContentType.sticker, GPHContentType.text
                });
                // With no confirmation screen, a tap in the picker goes straight to onGifSelected.
                settings.setShowConfirmationScreen(false);
                settings.setSelectedContentType(GPHContentType.emoji);
                settings.setUseBlurredBackground(false);

                // A new dialog with fresh settings is built on every tap.
                giphyDialogFragment = GiphyDialogFragment.Companion.newInstance(settings);
                giphyDialogFragment.setGifSelectionListener(new GiphyDialogFragment.GifSelectionListener() {
                    @Override
                    public void onGifSelected(@NonNull Media media, @Nullable String searchTerm, @NonNull GPHContentType loadedContentType) {
                        // The downsized rendition is tried first and the original is the fallback.
                        // requireNonNull throws if a rendition object itself is absent; only a
                        // null URL falls through to the next check.
                        gifUrl = Objects.requireNonNull(media.getImages().getDownsized()).getGifUrl();
                        if (gifUrl == null) {
                            gifUrl = Objects.requireNonNull(media.getImages().getOriginal()).getGifUrl();
                        }
                        // If neither rendition has a URL, the input area is left as it was.
                        if (gifUrl != null) {
                            toggleDrawButtonVisibility(false);
                            Glide.with(context)
                                    .asGif()
                                    .load(gifUrl)
                                    .listener(new RequestListener<GifDrawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                            // Returning false leaves failure handling to Glide, so
                                            // the placeholder or error state shows as usual.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                            // The GIF plays 7 times and then stops, instead of
                                            // looping forever.
                                            resource.setLoopCount(7);
                                            resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                                @Override
                                                public void onAnimationEnd(Drawable drawable) {
                                                    super.onAnimationEnd(drawable);

                                                }
                                            });
                                            // Returning false lets Glide put the drawable into
                                            // ivGif itself.
                                            return false;
                                        }
                                    })
                                    .placeholder(R.drawable.gph_logo_square_button)
                                    .into(ivGif);

                            // Showing the send button and hiding the audio button keeps the two
                            // mutually exclusive. blnUploadImage is cleared because the pending
                            // attachment is a GIF.
                            btnRemoveGif.setVisibility(View.VISIBLE);
                            btnSendMessage.setVisibility(View.VISIBLE);
                            btnSendAudio.setVisibility(View.GONE);
                            blnUploadImage = false;
                            rlGifInput.setVisibility(View.VISIBLE);
                            ivGif.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onDismissed(@NonNull GPHContentType selectedContentType) {

                    }

                    @Override
                    public void didSearchTerm(@NonNull String term) {

                    }
                });

                // If the fragment is no longer attached to an activity, the picker is not shown.
                if (getActivity() != null) {
                    giphyDialogFragment.show(getActivity().getSupportFragmentManager(), getString(R.string.giphy_dialog));
                }

            }
        });

    }

}
