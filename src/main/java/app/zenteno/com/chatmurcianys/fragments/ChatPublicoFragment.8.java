package app.zenteno.com.chatmurcianys.fragments;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.adapters.PublicMessageAdapter;
import app.zenteno.com.chatmurcianys.classes.ChatPetition;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.aghajari.emojiview.AXEmojiManager;
import com.aghajari.emojiview.emoji.iosprovider.AXIOSEmojiProvider;
import com.aghajari.emojiview.listener.PopupListener;
import com.aghajari.emojiview.view.AXEmojiPager;
import com.aghajari.emojiview.view.AXEmojiPopupLayout;
import com.aghajari.emojiview.view.AXEmojiView;
import com.amulyakhare.textdrawable.TextDrawable;
import com.google.firebase.database.DatabaseReference;
import com.dorrifen.emojirain.EmojiRainLayout;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.TextInsideCircleButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;
import com.nightonke.boommenu.Util;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ChatPublicoFragment extends Fragment implements View.OnLongClickListener {

    private ImageButton btnSendAudio,btnSendMessage, ibEditImage, btnRemoveVideo,
            ibPlay,btnRemoveGif,ibGif,ibDeleteAudio;
    private RelativeLayout rlReplyContainer,rlTextParent,rlAudioRecording;
    private ImageView ivGif,imgRecording,ivLoading,ivReplyCancel,ivReplyMedia;
    private RecyclerView recyclerView;
    private EditText etMessage;
    private TextView tvSong,tvWarning,tvAudioDuration,tvCancelRecording,tvNoMessages,tvReplyName,tvReplyMessage,tvAudioLength;
    private Button btnLikeSong;
    private EmojiRainLayout emojiRainLayout;
    private LinearLayout llCurrentSong, llLoadingParent,llAudioRecordingStarted,llAudioRecordingStopped;
    private ChatRadioActivities chatRadioActivities;
    private FrameLayout frameLayout;
    private SeekBar seekBar;
    private ChatPetition currentPetition;
    private InputMethodManager imm;
    private BoomMenuButton bmb;
    private PublicMessageAdapter publicMessageAdapter;
    private LinearLayoutManager linearLayoutManager;
    private AnimationDrawable animationDrawable;
    private RelativeLayout rlGifInput,rlVideo;
    private AlertDialog.Builder builder;
    private ImageButton fbScrollBottom;
    private AXEmojiPopupLayout axEmojiPopup;

    private DatabaseReference radioChatReference;
    private DatabaseReference ongoingSongRef;
    private DatabaseReference chatBookmarksReference;
    private final List<Message> lstMessages = new ArrayList<>();
    private final ArrayList<String> mKeys = new ArrayList<>();

    private View view;
    private Context context;
    private String radioName,likedSong,userName,radioID;
    private boolean isHighlightingMode;
    private int highlightPosition;

    /**
     * Expects view and context to be set already, and reads radioName, radioID and userName, so
     * those must be assigned before this runs.
     */
    private void initViews() {

        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        emojiRainLayout = view.findViewById(R.id.publicChat_emojiRain);
        tvSong = view.findViewById(R.id.publicChat_tvSong);
        tvWarning = view.findViewById(R.id.publicChat_tvWarning);
        btnLikeSong = view.findViewById(R.id.publicChat_btnLikeSong);
        llCurrentSong = view.findViewById(R.id.publicChat_llCurrentSong);

        etMessage = view.findViewById(R.id.publicChat_etMoji);
        etMessage.setVisibility(View.VISIBLE);
        ibGif = view.findViewById(R.id.publicChat_ibGif);
        frameLayout = view.findViewById(R.id.publicChat_frameLayout);
        llLoadingParent = view.findViewById(R.id.publicChat_llLoadingParent);
        ivLoading = view.findViewById(R.id.publicChat_ivLoading);
        tvNoMessages = view.findViewById(R.id.chatPublico_tvNoMessages);
        // The cast requires the loading image's background to be an AnimationDrawable, otherwise
        // it throws ClassCastException.
        animationDrawable = (AnimationDrawable) ivLoading.getBackground();
        animationDrawable.start();
        bmb =  view.findViewById(R.id.bmb);


        //Views relacionadas con la respuesta a un mensaje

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

        //Vistas relacionadas con el input de la Gif
        rlGifInput = view.findViewById(R.id.fragment_chat_publico_rlGifInput);

        //Fin de vistas relacionadas con la respuesta a un mensaje
        publicMessageAdapter = new PublicMessageAdapter(lstMessages, this, new PublicMessageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Message message, int position) {

                determineReplyAction(message, position);

            }

            @Override
            public void onReplyClick(int position,String messageId) {
                if (recyclerView!=null){
                    isHighlightingMode=true;
                    highlightPosition = position;
                    // The replied-to message is found by its key in mKeys, which lines up index
                    // for index with lstMessages. If the key is absent, highlightPosition keeps
                    // the tapped row and nothing scrolls.
                    if (mKeys.contains(messageId)){
                        int mPosition = mKeys.indexOf(messageId);
                        highlightPosition = mPosition;

                        if (mKeys.size()>0){
                            // The offset of 100 px places the target row below the top edge rather
                            // than flush against it.
                            linearLayoutManager.scrollToPositionWithOffset(mPosition,100);
                        }
                        else linearLayoutManager.scrollToPositionWithOffset(mPosition,0);
                        publicMessageAdapter.notifyItemChanged(mPosition);
                    }
                }
            }

            @Override
            public void onEdit(Message message, int position) {
                // showEditDialog reads mKeys.get(position), so a position past the loaded keys is
                // ignored here rather than throwing.
                if (position < mKeys.size()) showEditDialog(message, position);
            }
        });
        publicMessageAdapter.setRadioName(radioName);
        publicMessageAdapter.setRadioId(radioID);


        recyclerView = view.findViewById(R.id.fragment_chat_publico_rvMessagesList);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end fills the list from the bottom, next to the input bar.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(publicMessageAdapter);
        // Keys and messages are cleared together to keep their indexes aligned for the reply and
        // edit lookups.
        mKeys.clear();
        lstMessages.clear();


        btnSendAudio = view.findViewById(R.id.fragment_chat_publico_btnSendAudio);
        btnSendMessage = view.findViewById(R.id.fragment_chat_publico_btnSendMessage);
        btnSendMessage.setVisibility(View.GONE);
        btnSendAudio.setVisibility(View.VISIBLE);

        btnRemoveGif = view.findViewById(R.id.fragment_chat_publico_btnRemoveGif);
        btnRemoveVideo = view.findViewById(R.id.chatPublico_ibRemoveVideo);
        ibEditImage = view.findViewById(R.id.publicChat_ibEditImage);

        ivGif = view.findViewById(R.id.fragment_chat_publico_gifImage);


        //Audio Playback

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

        //FAB
        bmb.clearBuilders();
        bmb.setButtonEnum(ButtonEnum.TextInsideCircle);
        bmb.setPiecePlaceEnum(PiecePlaceEnum.DOT_5_1);
        bmb.setButtonPlaceEnum(ButtonPlaceEnum.SC_5_1);

        Integer[] images = new Integer[]{R.drawable.ic_photo_camera,
                R.drawable.ic_gallery_white, R.drawable.ic_video_white_24dp, R.drawable.ic_mic_white_30dp, R.drawable.ic_cancel_white};

        String[] strings = new String[]{
                getString(R.string.action_take_picture),
                getString(R.string.gallery),
                getString(R.string.action_record_video),
                getString(R.string.upload_audio),getString(R.string.cancel)};

        Integer[] color = new Integer[]{
                R.color.live_blue,
                R.color.light_blue_green,
                R.color.colorPrimary,
                R.color.pink,
                R.color.colorAccent
        };

        // The piece count set above drives this loop, and each index reads images, strings and
        // color, so all three arrays need at least that many entries or this throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < bmb.getPiecePlaceEnum().pieceNumber(); i++) {
            TextInsideCircleButton.Builder builder = new TextInsideCircleButton.Builder()
                    .normalImageRes(images[i])
                    .normalText(strings[i])
                    .normalColorRes(color[i])
                    .textRect(new Rect(new Rect(Util.dp2px(15), Util.dp2px(56), Util.dp2px(65), Util.dp2px(72))))
                    .textPadding(new Rect(0, 0, 0, 0))
                    .textSize(10)
                    .textGravity(Gravity.CENTER)
                    .imageRect(new Rect(Util.dp2px(20), Util.dp2px(5), Util.dp2px(65), Util.dp2px(65)))
                    .imagePadding(new Rect(0, 0, 0, 0));
            bmb.addBuilder(builder);
        }

        setupGiphyListeners();
        initCurrentSongViews();
        initKeyboardListener();
        initEmojiKeyboard();
    }

    /**
     * Opens a dialog to change a message's text. position must index mKeys, because the key to
     * update is taken from there.
     */
    private void showEditDialog(Message message, int position){

        View mView = View.inflate(context,R.layout.alert_edit,null);
        final EditText etEdit = mView.findViewById(R.id.alertEdit_etMessage);
        final Button btnCancel = mView.findViewById(R.id.alertEdit_btnCancel);
        final Button btnEdit = mView.findViewById(R.id.alertEdit_btnEdit);

        String key = mKeys.get(position);
        String originalMessage = message.getTextMessage();
        // A message that was already edited opens with its latest text, and one never edited opens
        // with the original.
        String edit = message.getEdit()!=null ? message.getEdit() : originalMessage;

        etEdit.setText(edit);
        etEdit.setHint(edit);


        // Showing a dialog while the host activity is finishing can fail with a window token
        // error, so the dialog is only built when it is not.
        if (!chatRadioActivities.isFinishing()){
            final AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
            mBuilder.setView(mView);
            AlertDialog mDialog = mBuilder.create();
            mDialog = mBuilder.show();
            // Back and outside taps do not close it, and only the two buttons do.
            mDialog.setCancelable(false);
            Window window = mDialog.getWindow();
            // The transparent window lets the layout's own background shape show. requireNonNull
            // throws if the dialog has no window.
            Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            AlertDialog finalMDialog = mDialog;
            btnCancel.setOnClickListener(v -> finalMDialog.dismiss());
            btnEdit.setOnClickListener(v -> {
                String charSequence = etEdit.getText().toString().trim();
                // Text that is blank after trimming is refused with a shake and a toast, and the
                // dialog stays open.
                if (charSequence.isEmpty()){
                    etEdit.startAnimation(AnimationUtils.loadAnimation(context,R.anim.shake_left_right));
                    Toast.makeText(context, getString(R.string.error_msg_empty), Toast.LENGTH_SHORT).show();
                }
                else {
                    // Unchanged text closes the dialog without writing to the database.
                    if (!charSequence.equals(edit)){
                        updateMessage(key,charSequence);
                    }
                    finalMDialog.dismiss();
                }
            });
        }
    }

    private void updateMessage(String key,String edit){
        // The new text goes under the message's "edit" child, and the original text is left as it
        // is.
        radioChatReference.child(key).child("edit").setValue(edit);
        chatBookmarksReference.child("message").setValue(edit);
    }

    private void initEmojiKeyboard(){
        // Initialize AXEmojiManager
        AXEmojiManager.install(context, new AXIOSEmojiProvider(context));
        AXEmojiManager.enableDefaultEmojiRecentManager();
        AXEmojiManager.getEmojiViewTheme().setFooterEnabled(true);

        // Initialize the emoji pager
        AXEmojiPager emojiPager = new AXEmojiPager(context);
        emojiPager.addPage(new AXEmojiView(context), R.drawable.ic_emoticon);
        emojiPager.setSwipeWithFingerEnabled(true);

        // Bind the pager to the EditText
        emojiPager.setEditText(etMessage);

        // Initialize AXEmojiPopupLayout
        axEmojiPopup = view.findViewById(R.id.publicChat_axEmojiLayout);
        // Initialize Popup View
        axEmojiPopup.initPopupView(emojiPager);

        // Find the emoji button and set the listeners
        ImageButton ibEmoji = view.findViewById(R.id.publicChat_ibEmoji);
        ibEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                axEmojiPopup.toggle();
                // After toggling, if the emoji popup is now closed, the system keyboard is opened
                // so the user is never left without an input method.
                if (!axEmojiPopup.isShowing()) axEmojiPopup.openKeyboard();

            }
        });

        etMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text field hides the emoji popup so it does not sit alongside the
                // soft keyboard.
                if (axEmojiPopup.isShowing()) axEmojiPopup.hidePopupView();

            }
        });

        axEmojiPopup.setPopupListener(new PopupListener() {
            @Override
            public void onDismiss() {
                // The icon shows what the button switches to. The smile icon appears when the
                // popup is closed.
                ibEmoji.setImageResource(R.drawable.ic_smile_white_24);
            }

            @Override
            public void onShow() {
                ibEmoji.setImageResource(R.drawable.ic_baseline_keyboard_24);

            }

            @Override
            public void onKeyboardOpened(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClosed() {

            }

            @Override
            public void onViewHeightChanged(int height) {

            }
        });
    }

    private void initCurrentSongViews(){
        // Only names longer than one character add their first letter as a falling tile, so a
        // one-letter name gets hearts only.
        if (userName!=null && userName.length() > 1){
            TextDrawable emoji = TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.BLUE)
                    .height(60)
                    .width(60)
                    .endConfig()
                    .buildRect(userName.substring(0,1), 0);
            emojiRainLayout.addEmoji(emoji);
        }

        emojiRainLayout.setDuration(2000);
        emojiRainLayout.addEmoji(AppCompatResources.getDrawable(context,R.drawable.ic_heart_favorites));
        btnLikeSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiRainLayout.startDropping();
                // likedSong has to be non-null here. Comparing it with the song key allows one
                // like per song: a repeat tap on the same song only plays the rain.
                if (currentPetition!=null && !likedSong.equals(currentPetition.getKey())){

                    likedSong = currentPetition.getKey();
                    // The count comes from the locally held petition. For example, 4 likes shows 5
                    // and writes 5.
                    btnLikeSong.setText(String.valueOf(currentPetition.getLikes()+1));
                    ongoingSongRef.child("likes").setValue(currentPetition.getLikes()+1);
                    // Saving under radioID + "like" keeps the liked song separate for each radio.
                    Common.saveUserData(context,radioID+"like",likedSong);

                }
            }
        });
    }

    private void setCurrentSong(ChatPetition song,boolean goOnline,boolean startNow){
        // Hides the song bar. song is not read in this case.
        if(!goOnline){
            llCurrentSong.setVisibility(View.GONE);
        }
        else {
            //Concatenate


            String songKey = song.getSong()!=null ? song.getSong() : "";
            songKey +=  song.getArtist()!=null ? ": "+ song.getArtist() : "";
            tvSong.setText(songKey);
            llCurrentSong.setVisibility(View.VISIBLE);
            currentPetition = song;
            // The like count is written to the button only when this user already liked the song.
            // Otherwise the button text is left unchanged.
            if (likedSong.equals(song.getKey())) btnLikeSong.setText(String.valueOf(song.getLikes()));
            // The rain plays only for a song that already has likes and only when startNow is
            // false.
            if (song.getLikes()!=0 && !startNow) emojiRainLayout.startDropping();
        }
    }

}
