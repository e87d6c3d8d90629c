package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.adapters.PublicMessageAdapter;
import app.zenteno.com.chatmurcianys.classes.Block;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Chat fragment for the public room of a radio station.
 */
public class ChatPublicoFragment extends Fragment implements View.OnLongClickListener {
    private ImageView ivGif;
    private ImageButton ibGif;
    private ImageButton btnSendAudio;
    private ImageButton btnSendMessage;
    private ImageButton btnRemoveGif;
    private RelativeLayout rlGifInput;
    private GiphyDialogFragment giphyDialogFragment;
    private boolean blnUploadImage;
    private String gifUrl;

    // replying vars
    private String userId;
    private String userName;
    private String radioName;
    private String radioID;
    private boolean isMessageReply;
    private int adapterPosition;
    private Message replyMessage;
    private RelativeLayout rlReplyContainer;
    private TextView tvReplyMessage;
    private TextView tvReplyName;
    private ImageView ivReplyMedia;

    private ChatRadioActivities chatRadioActivities;
    private Context context;
    private EditText etMessage;
    private InputMethodManager imm;
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference radioChatReference;
    private PublicMessageAdapter publicMessageAdapter;
    private RecyclerView recyclerView;
    private final List<Message> lstMessages = new ArrayList<>();
    private final ArrayList<String> mKeys = new ArrayList<>();

    private void setupGiphyListeners() {

        // The GIF button shows an animated GIF rather than a still icon.
        Glide.with(context).asGif().load(R.drawable.gph).into(ibGif);
        ibGif.setOnClickListener(view -> {
            GPHSettings settings = new GPHSettings();
            settings.setGridType(GridType.waterfall);
            settings.setTheme(GPHTheme.Light);
            settings.setMediaTypeConfig(new GPHContentType[] {
                    GPHContentType.recents, GPHContentType.emoji, GPHContentType.gif, GPHContentType.sticker, GPHContentType.text
            });
            settings.setShowConfirmationScreen(false);
            settings.setSelectedContentType(GPHContentType.emoji);
            settings.setUseBlurredBackground(false);

            giphyDialogFragment = GiphyDialogFragment.Companion.newInstance(settings);
            giphyDialogFragment.setGifSelectionListener(new GiphyDialogFragment.GifSelectionListener() {


                @Override
                public void onDismissed(@Nullable GPHContentType gphContentType) {

                }

                @Override
                public void didSearchTerm(@NonNull String s) {

                }

                @Override
                public void onGifSelected(@NonNull Media media, @Nullable String s, @NonNull GPHContentType gphContentType) {

                    // The downsized rendition is preferred and the original is the fallback.
                    // requireNonNull throws if the images or the chosen rendition are missing,
                    // rather than skipping the GIF.
                    gifUrl = Objects.requireNonNull(Objects.requireNonNull(media.getImages()).getDownsized()).getGifUrl();
                    if (gifUrl == null) {
                        gifUrl = Objects.requireNonNull(Objects.requireNonNull(media.getImages()).getOriginal()).getGifUrl();
                    }
                    // When neither rendition has a URL, the input area is left unchanged.
                    if (gifUrl != null) {
                        toggleDrawButtonVisibility(false);
                        Glide.with(context).asGif().load(gifUrl).listener(new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object o, Target<GifDrawable> target, boolean b) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable drawable, Object o, Target<GifDrawable> target, DataSource dataSource, boolean b) {
                                // The selected GIF stops after 7 loops instead of animating
                                // without end.
                                drawable.setLoopCount(7);
                                drawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                    @Override
                                    public void onAnimationEnd(Drawable drawable) {
                                        super.onAnimationEnd(drawable);
                                    }
                                });
                                // Returning false lets Glide still place the drawable into ivGif.
                                return false;
                            }
                        }).placeholder(R.drawable.gph_logo_square_button).into(ivGif);
                        btnRemoveGif.setVisibility(View.VISIBLE);
                        btnSendMessage.setVisibility(View.VISIBLE);
                        // With a GIF attached, the send button replaces the audio button.
                        btnSendAudio.setVisibility(View.GONE);
                        // Cleared so that the pending attachment is a GIF, not an image upload.
                        blnUploadImage = false;
                        rlGifInput.setVisibility(View.VISIBLE);
                        ivGif.setVisibility(View.VISIBLE);
                    }
                }
            });

            giphyDialogFragment.show(chatRadioActivities.getSupportFragmentManager(), getString(R.string.giphy_dialog));
        });
        }


    private void determineReplyAction(Message m, int pos) {
        this.adapterPosition = pos;
        // The reply bar is reused between replies, and the text builders set no icon, so the
        // previous icon is cleared first.
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        if (!m.getUserId().equals(userId)) {
            tvReplyName.setText(m.getUserName());
        } else {
            tvReplyName.setText(getString(R.string.you));
        }
        isMessageReply = true;

        // Hidden first so that only the media builders, which set it visible again, show a
        // preview.
        ivReplyMedia.setVisibility(View.GONE);
        // Text and SongRequest share one builder, as do Gif and TextGif, by falling through to the
        // next case.
        switch (m.getType()) {
            case "Picture":
                // picture
                buildPicReply(m);
                break;
            case "Text":
                // text
            case "SongRequest":
                // Song request
                buildTextReply(m);
                break;
            case "Gif":
                // Gif
            case "TextGif":
                // Gif with text
                buildGifReply(m);
                break;
            case "Video":
                // video
                buildVideoReply(m);
                break;
            case "Audio":
                // audio
                buildAudioReply(m);
                break;
            case "TextPicture":
                // Text/picture message
                buildTextPicReply(m);
                break;
            case "TextVideo":
                // Text/video message
                buildTextVideoReply(m);
                break;
            default:
                break;
        }
        rlReplyContainer.setVisibility(View.VISIBLE);

        // Stored after the preview is built, so it always matches what the reply bar shows.
        replyMessage = m;
        etMessage.requestFocus();
        imm.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
    }

    public void reportMessage(Message m) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.confirm_report);
        // The report entry is written only after the message is flagged as reported. It is stored
        // under the room and the sender's user id, so a later report of the same user replaces the
        // earlier one.
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> radioChatReference.child(m.getMessage_key()).child("reported").setValue(true).addOnSuccessListener(aVoid -> {
            firebaseDatabase.getReference().child("report").child(radioID).child(m.getUserId()).setValue(new Block(m.getUserName(),m.getMessage_key(),1));
            Toast.makeText(context, getString(R.string.message_reported), Toast.LENGTH_SHORT).show();
        }));
        builder.setNegativeButton(getString(R.string.No), (dialog, which) -> dialog.dismiss());
        builder.create();
        builder.show();
    }

    private void buildGifReply(Message m) {
        Glide.with(this).load(m.getFilePath()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable answerPic = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(answerPic,null,null,null);
        // TextGif shows its caption; a plain Gif shows the picture label.
        if (m.getType().equals("TextGif")) {
            // Converting to String drops the HTML formatting, so the preview shows plain text.
            tvReplyMessage.setText(String.valueOf(Html.fromHtml(m.getTextMessage())));
        } else {
            tvReplyMessage.setText(getString(R.string.picture));
        }
    }

    private void buildTextVideoReply(Message m) {
        // The thumbnail is loaded only when present; the media view is made visible either way.
        if (m.getVideoThumb() != null) {
            Glide.with(context).load(m.getVideoThumb()).into(ivReplyMedia);
        }
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable answerPic1 = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(answerPic1,null,null,null);
        String rply1 = m.getTextMessage() + " (" + m.getVideoLength() + ")";
        // The Spanned result is passed straight to the view, so HTML formatting in the text stays
        // in the preview, unlike the text and picture replies.
        tvReplyMessage.setText(Html.fromHtml(rply1));
    }

    private void buildVideoReply(Message m) {
        if (m.getVideoThumb() != null) {
            Glide.with(context).load(m.getVideoThumb()).into(ivReplyMedia);
        }
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable answerPic1 = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(answerPic1,null,null,null);
        String rply1 = getString(R.string.video) + " (" + m.getVideoLength() + ")";
        tvReplyMessage.setText(rply1);
    }

    private void buildTextPicReply(Message m) {
        Glide.with(context).load(m.getFilePath()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable answerPic = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(answerPic,null,null,null);
        tvReplyMessage.setText(String.valueOf(Html.fromHtml(m.getTextMessage())));
    }

    private void buildPicReply(Message m) {
        Glide.with(context).load(m.getFilePath()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable answerPic = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(answerPic,null,null,null);
        tvReplyMessage.setText(getString(R.string.picture));
    }

    /**
     * No media preview is shown for audio; it stays hidden because determineReplyAction hides it
     * before building the reply.
     */
    private void buildAudioReply(Message m) {
        // getAudioLength must hold a whole number as text; Integer.parseInt throws
        // NumberFormatException on null, empty or non-numeric values.
        String rply1 = getString(R.string.voice_message) + " (" + getAudioTime(Integer.parseInt(m.getAudioLength())) + ")";
        Drawable answerPic1 = AppCompatResources.getDrawable(context, R.drawable.ic_mic_dark);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(answerPic1,null,null,null);
        tvReplyMessage.setText(rply1);
    }

    private void buildTextReply(Message m) {
        tvReplyMessage.setText(String.valueOf(Html.fromHtml(m.getTextMessage())));
    }

    private void sendWelcomeMessage() {
        // show the welcome message at most once every 30 minutes per room
        String key = radioID + "welcome";
        boolean welcomeTime;
        // get the last time the welcome check was done
        Date getFavDate = new Date(Common.getSavedUserData(context, key, 0L));
        Date currentDate = new Date(System.currentTimeMillis());
        Common.saveUserData(context, key, currentDate.getTime());

        if (getFavDate.getTime() != 0) {
            // skip the welcome message if the last check was less than 30 minutes ago
            welcomeTime = (currentDate.getTime() - getFavDate.getTime()) >= 1800000;
        } else {
            welcomeTime = true;
        }

        if (welcomeTime) {
            // The welcome text is read once per check and is not kept in sync; later edits to it
            // only show on a later welcome.
            firebaseDatabase.getReference().child("Radio Stations").child(radioID).child("info").child("welcome").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        // get custom welcome
                        String message = userName + "\n" + snapshot.getValue(String.class);
                        Message m = new Message(message, radioName, radioID, "Text");
                        m.setMessage_key("welcome");
                        // mKeys and lstMessages are appended together so that a key and its
                        // message sit at the same index, which the insert notification relies on.
                        mKeys.add("welcome");
                        lstMessages.add(m);
                        // indexOf returns the first "welcome" entry in mKeys.
                        publicMessageAdapter.notifyItemInserted(mKeys.indexOf("welcome"));
                        recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                    } else {
                        // generated welcome
                        String message = "\uD83D\uDC4B" + context.getResources().getString(R.string.welcome) + " " + userName + "\uD83D\uDC4B";
                        Message m = new Message(message, radioName, radioID, "Text");
                        m.setMessage_key("welcome");
                        mKeys.add("welcome");
                        lstMessages.add(m);
                        publicMessageAdapter.notifyItemInserted(mKeys.indexOf("welcome"));
                        recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

    }
}
