/*
 * Binds a public chat's message list to a RecyclerView, choosing one of nine row layouts from each
 * message's type string and from whether its user id matches the signed-in user. onBindViewHolder
 * draws the day header, hands the message to a per-type setup method, and then wires selection,
 * the options popup, edit viewing and translation. Pending media sent from this device is handed
 * to an upload service (pictures, videos) or uploaded straight to Firebase Storage (voice notes).
 * Translation state lives in key lists shared by all rows, so a recycled holder is redrawn from
 * them and from the translation stored on the message. Audio plays through one MediaPlayer,
 * tracked by playingPosition and playingHolder, or through one shared ExoPlayer for ogg files.
 * Sharing copies or downloads the media into app storage and passes a FileProvider URI to a
 * chooser.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.VideoPlayerActivity;
import app.zenteno.com.chatmurcianys.activities.ViewImageActivity;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.fragments.ChatPublicoFragment;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.aghajari.emojiview.AXEmojiUtils;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PublicMessageAdapter extends RecyclerView.Adapter<PublicMessageAdapter.MessageViewHolder> {

    private static final String TAG = "PublicMessageAdapter";
    /**
     * View-type codes. getItemViewType and getItemId return them, and onCreateViewHolder maps each
     * to a layout. The picture and GIF codes of one direction share a single image layout, so
     * eleven codes give nine layouts.
     */
    public static final int SENT_MESSAGE = 10;
    public static final int RECEIVED_MESSAGE = 12;
    public static final int SENT_AUDIO = 21;
    public static final int RECEIVED_AUDIO = 31;
    public static final int RECEIVED_PICTURE = 41;
    public static final int SENT_PICTURE = 51;
    public static final int RECEIVED_VIDEO = 61;
    public static final int SENT_VIDEO = 71;
    public static final int SONG_REQUEST = 81;
    public static final int SENT_GIF = 91;
    public static final int RECEIVED_GIF = 101;

    /**
     * Static, so this handler is shared by every adapter instance. Seek-bar updates are posted to
     * it and removed from it through the runnable field below.
     */
    private static Handler handler = new Handler();
    /**
     * Static flag: true means the next tap on a MediaPlayer-backed play button starts or resumes
     * playback, and false means it pauses. onPlay sets it from the result of startPlaying, and the
     * pause, completion and stop paths reset it to true.
     */
    private static boolean mStartPlaying = true;
    /**
     * Holds the last seek-bar update posted by changeSeekBar, so that stop, pause and completion
     * can remove it from the handler and end the update loop.
     */
    private static Runnable runnable;
    /**
     * Keys of the messages highlighted in action mode. Keys rather than positions are kept, so a
     * recycled holder can tell on bind whether its current message is selected.
     */
    private final ArrayList<String> selectedMessagesIdList = new ArrayList<>();
    private final List<Message> userMessagesList;
    private final OnItemClickListener listener;
    /**
     * Taken from the parent in onCreateViewHolder, so it stays null until the first holder is
     * created. Every bind, click and async callback in this class relies on it.
     */
    private Context context;
    private String currentUserId;
    private ChatPublicoFragment chatPublicoFragment;
    /**
     * Local copy of the fragment's action mode. A qualifying long press sets it, and a bind clears
     * it when the fragment reports that action mode is off. Click handlers read it to choose
     * between opening media and toggling selection.
     */
    private boolean isInActionMode;
    private MediaPlayer mediaPlayer = null;
    /**
     * Adapter position of the row whose MediaPlayer audio last started, -1 before any. onPlay and
     * pausePlaying compare it to the tapped holder's position to tell a tap on the playing row
     * from a tap on another row.
     */
    private int playingPosition = -1;
    /**
     * Length in milliseconds parsed from the playing message's audio length. It is used to put the
     * full duration back on that row's label when playback stops or completes.
     */
    private int playingAudioLength;
    /**
     * Holder of the row whose audio the MediaPlayer is playing. onPlay and pausePlaying stop and
     * reset this holder when another row is tapped.
     */
    private MessageViewHolder playingHolder = null;
    private ClipboardManager myClipboard;
    /**
     * Gives a stable color for each user id, so a sender's name is drawn in the same color on
     * every text row.
     */
    private ColorGenerator generator = ColorGenerator.Companion.getDEFAULT();
    private LanguageIdentifier languageIdentifier;
    /**
     * Language codes of the translation models on the device. The constructor fills it
     * asynchronously, and translateText adds each language after a successful model download.
     * detectTransAction reads it to decide whether a download is needed.
     */
    private final List<String> installedLanguages = new ArrayList<>();
    /**
     * Keys of messages whose translation is currently shown. initTranslate shows the translation
     * row only for these keys, and only when the message also carries stored translated text.
     */
    private final List<String> translatedList = new ArrayList<>();
    /**
     * Keys of messages whose translation the user hid; auto-translate skips them.
     */
    private final List<String> hiddenTransList = new ArrayList<>();
    /**
     * Keys of messages with a translation in progress. A bind shows the loading row for them, and
     * auto-translate skips them so a rebind does not start a second request. Every exit path of
     * the translate flow removes the key.
     */
    private final List<String> transLoadingList = new ArrayList<>();
    /**
     * Keys of voice messages with an upload in progress.
     */
    private final List<String> audioUploadingList = new ArrayList<>();
    /**
     * One ExoPlayer, created on the first ogg tap and shared by all rows. Each tap attaches it to
     * the tapped row's PlayerView and replaces playerListener, so only the last-tapped row's
     * button follows its state changes.
     */
    private ExoPlayer player;
    private Player.Listener playerListener;
    private AudioManager mAudioManager;
    /**
     * radioId is the prefix of the per-station preference keys for language and auto-translate,
     * and a path segment in every storage upload path built here.
     */
    private String radioId, radioName;
    /**
     * Progress dialog shown while media downloads for sharing. setDialog creates it lazily and
     * clears builder on hide, so a non-null builder means a dialog exists.
     */
    private Dialog dialog;
    private AlertDialog.Builder builder;
    /**
     * Built fresh in shareContent, then filled in by shareGif or downloadFireBaseMedia. Those may
     * finish it later inside a download callback.
     */
    private Intent sharingIntent;

    /**
     * Reads the signed-in user's id once; every sent-or-received decision compares message user
     * ids to this value. The lookup of installed translation models is async, so
     * installedLanguages may still be empty during the first binds.
     */
    public PublicMessageAdapter(List<Message> userMessagesList, ChatPublicoFragment chatPublicoFragment, OnItemClickListener listener) {

        this.userMessagesList = userMessagesList;
        this.listener = listener;
        this.chatPublicoFragment = chatPublicoFragment;

        currentUserId = FirebaseAuth.getInstance().getUid();
        languageIdentifier = LanguageIdentification.getClient();
        getInstalledLanguages();

    }

    /**
     * Only stored. It is not read anywhere in this file.
     */
    public void setRadioName(String radioName) {
        this.radioName = radioName;
    }

    /**
     * Must be set before binding: preference keys and storage upload paths are built by
     * concatenating this value.
     */
    public void setRadioId(String radioId) {
        this.radioId = radioId;
    }

    /**
     * Asks ML Kit for the translation models already downloaded and records each model's language
     * code. The answer arrives later, and no failure listener is attached, so a failed lookup
     * leaves the list empty and detectTransAction then treats every language as missing.
     */
    private void getInstalledLanguages() {

        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class)
                .addOnSuccessListener(new OnSuccessListener<Set<TranslateRemoteModel>>() {
                    @Override
                    public void onSuccess(Set<TranslateRemoteModel> models) {
                        if (models.size() > 0) {
                            for (TranslateRemoteModel model : models) {
                                installedLanguages.add(model.getLanguage());
                            }
                        }
                    }
                });

    }

    /**
     * SongRequest wins regardless of sender. Otherwise the sender picks the sent or received
     * family and the type string picks the code within it. Any type not listed, "Video" and
     * "TextVideo" included, falls to the video code. Example: a "TextGif" from another user gives
     * RECEIVED_GIF (101), and a "TextVideo" of one's own gives SENT_VIDEO (71).
     */
    @Override
    public int getItemViewType(int position) {

        if (userMessagesList.get(position).getType().equals("SongRequest")) {
            return SONG_REQUEST;
        } else if (userMessagesList.get(position).getUserId().equals(currentUserId)) {
            switch (userMessagesList.get(position).getType()) {

                case "Audio":
                    return SENT_AUDIO;

                case "Text":
                    return SENT_MESSAGE;

                case "Picture":
                case "TextPicture":
                    return SENT_PICTURE;

                case "Gif":
                case "TextGif":
                    return SENT_GIF;

                default:
                    return SENT_VIDEO;

            }
        }
        switch (userMessagesList.get(position).getType()) {

            case "Audio":
                return RECEIVED_AUDIO;

            case "Text":
                return RECEIVED_MESSAGE;

            case "Picture":
            case "TextPicture":
                return RECEIVED_PICTURE;

            case "Gif":
            case "TextGif":
                return RECEIVED_GIF;

            default:
                return RECEIVED_VIDEO;

        }

    }

    /**
     * Inflates the layout for the view-type code, with picture and GIF codes sharing the image
     * layouts. The MessageViewHolder constructor then picks which views to look up from the
     * inflated root's id.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = null;

        switch (viewType) {

            case SENT_MESSAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_text_out, parent, false);
                break;

            case RECEIVED_MESSAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_text_in, parent, false);
                break;

            case SENT_AUDIO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_audio_out, parent, false);
                break;

            case RECEIVED_AUDIO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_audio_in, parent, false);
                break;

            case RECEIVED_PICTURE:
            case RECEIVED_GIF:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_image_in, parent, false);
                break;

            case SENT_PICTURE:
            case SENT_GIF:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_image_out, parent, false);
                break;

            case RECEIVED_VIDEO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_video_in, parent, false);
                break;

            case SENT_VIDEO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_video_out, parent, false);
                break;

            case SONG_REQUEST:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_song_request, parent, false);
                break;

        }
        // context and the clipboard are refreshed from the parent on each creation, not in the
        // constructor. Until a holder is created, nothing that uses context can run.
        context = parent.getContext();
        myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return new MessageViewHolder(view);

    }

    /**
     * The order of steps matters: day header, per-type setup, selection highlight, action-mode
     * reset, one-off highlight fade, click and long-click wiring, options popup, then edits and
     * translation. The per-type setup may hide llParent for media that is still uploading from
     * another device.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final MessageViewHolder holder, int position) {

        final Message message = userMessagesList.get(position);
        final String messageType = message.getType();
        // The header carries the full month name, for example "March 05, 2024". The block below
        // decides whether it is visible.
        holder.tvDate.setText(android.text.format.DateFormat.format("MMMM dd, yyyy", message.getMessageTime()));
        // The header shows on the first row and wherever the day differs from the previous row.
        // Comparing dd/MM/yyyy strings compares calendar days in the device's time zone. Example:
        // messages at 23:50 and at 00:10 the next day give different strings, so the second row
        // shows its date.
        if (position > 0) {

            String date1 = String.valueOf(android.text.format.DateFormat.format("dd/MM/yyyy", userMessagesList.get(position).getMessageTime()));
            String date2 = String.valueOf(android.text.format.DateFormat.format("dd/MM/yyyy", userMessagesList.get(position - 1).getMessageTime()));
            if (date1.equalsIgnoreCase(date2)) {
                holder.tvDate.setVisibility(View.GONE);
            } else {
                holder.tvDate.setVisibility(View.VISIBLE);
            }
        } else {
            holder.tvDate.setVisibility(View.VISIBLE);
        }

        // A type string with no case here gets only the shared wiring below and no type-specific
        // drawing.
        switch (messageType) {

            case "Text":
                initTextMessage(message, holder);
                break;

            case "Picture":
                setupPictureMessage(message, holder);
                break;

            case "Video":
                setupVideoMessage(message, holder);
                break;

            case "Gif":
            case "TextGif":
                setupGifMessage(message, holder);
                break;

            case "Audio":
                setupAudioMessage(message, holder);
                break;

            case "TextPicture":
                setupTextPictureMessage(message, holder);
                break;

            case "TextVideo":
                setupTextVideoMessage(message, holder);
                break;

            case "SongRequest":
                initSongRequest(message, holder);
                break;

        }

        // Set the background color of selected items
        if (selectedMessagesIdList.contains(message.getMessage_key())) {

            // The highlight is redrawn from the key list because holders are recycled. Without the
            // else branch, a reused holder would keep the previous row's tint.
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));

        } else {

            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        }

        // Remove the highlight effect and the selection when action mode is off
        if (!chatPublicoFragment.isInActionMode()) {

            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            // Clearing the whole list here means the first bind after the fragment leaves action
            // mode drops every selection, not just this row's.
            selectedMessagesIdList.clear();
            holder.highlightView.clearFocus();

            // imgVideo exists only in the video layouts. A video tap may have been disabled during
            // action mode, so it is re-enabled here.
            if (holder.imgVideo != null) holder.imgVideo.setEnabled(true);

            isInActionMode = false;

        }

        // Remove the highlighting effect from the viewed message
        if (chatPublicoFragment.isHighlightingMode()) {
            // Fades this row from the selection tint to transparent over 5000 ms. The fragment's
            // flag is cleared at once, so only the first row bound after highlighting is turned on
            // gets the fade.
            ObjectAnimator colorFade = ObjectAnimator.ofObject(holder.llParent, "backgroundColor", new ArgbEvaluator(), context.getResources().getColor(R.color.light_blue_purple_transparent), context.getResources().getColor(R.color.transparent));
            chatPublicoFragment.setIsHighlightingMode(false);
            colorFade.setDuration(5000);
            colorFade.start();

        }

        // Returning true consumes the long press, so the click listener below does not also fire
        // and toggle the selection a second time.
        holder.llParent.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                startActionMode(holder, message);
                return true;

            }

        });

        // A plain tap only toggles selection, and selectItem ignores it unless the fragment is in
        // action mode.
        holder.llParent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                selectItem(holder, message);

            }

        });

        if (messageType.equals("Text")) {

            // Set on touch listener to handle the selection
            holder.llParent.setClickable(false);
            // Text rows route selection through the highlight overlay instead of llParent. The
            // overlay consumes every touch only in action mode. Returning false otherwise leaves
            // touches to the views below it, such as the long-press copy on the text.
            holder.highlightView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (isInActionMode) {

                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                            // Toggling only on ACTION_UP means one tap toggles once, even though
                            // the down and move events are consumed too.
                            selectItem(holder, message);

                        }
                        return true;

                    }
                    return false;

                }

            });

        }
        // The song-request layout has no reply container, so rlReplyContainer is null for those
        // rows and must not be touched.
        if (!message.getType().equals("SongRequest")) {

            // Hands the listener the stored position and key of the message replied to, so it can
            // scroll back to the original.
            holder.rlReplyContainer.setOnClickListener(view -> listener.onReplyClick(message.getRePosition(), message.getReMessageKey()));

        }
        // Call 'setOnClickListener' to handle the action when message options is clicked
        holder.ibOptions.setOnClickListener(view -> {

            // Options are ignored while selecting, so a tap on the options button cannot open the
            // popup in action mode.
            if (isInActionMode) return;

            PopupMenu popup = new PopupMenu(context, holder.ibOptions);
            popup.inflate(R.menu.menu_messages);
            Menu menu = popup.getMenu();

            // Delete is shown to admins, chat admins and the sender. Copy is shown for every type
            // containing "Text" (Text, TextPicture, TextGif, TextVideo). Translate and edit also
            // exclude notes, and edit is further limited to the sender. Block and report are
            // always hidden.
            menu.findItem(R.id.mnu_message_delete).setVisible(chatPublicoFragment.getIsAdmin() || message.getUserId().equals(currentUserId) || chatPublicoFragment.getIsChatMAdmin());
            menu.findItem(R.id.mnu_message_copy).setVisible(messageType.contains("Text"));
            menu.findItem(R.id.mnu_trans).setVisible(messageType.contains("Text") && !message.isNote());
            menu.findItem(R.id.mnu_message_block).setVisible(false);
            menu.findItem(R.id.mnu_message_report).setVisible(false);
            menu.findItem(R.id.mnu_message_edit).setVisible(currentUserId.equals(message.getUserId()) && messageType.contains("Text") && !message.isNote());

            popup.setOnMenuItemClickListener(item -> {

                // The popup may stay open while action mode starts, so a tapped item is ignored if
                // selection is active by then.
                if (isInActionMode) return false;

                int itemId = item.getItemId();
                if (itemId == R.id.mnu_message_copy) {

                    // Copies the edited text when there is one, otherwise the trimmed original.
                    // copyText trims again before writing to the clipboard.
                    if (message.getEdit() != null) {

                        copyText(message.getEdit());

                    } else {

                        copyText(message.getTextMessage().trim());

                    }
                    return true;

                } else if (itemId == R.id.mnu_message_edit) {

                    // position is the value captured when this row was bound, not read again from
                    // the holder at tap time.
                    listener.onEdit(message, position);
                    return false;

                } else if (itemId == R.id.mnu_message_reply) {

                    // Reply a message
                    listener.onItemClick(message, message.getRePosition());
                    // Passes the message together with its stored reply position to the listener.
                    return true;

                } else if (itemId == R.id.mnu_trans) {

                    translateTo(holder, message, position);
                    return true;

                } else if (itemId == R.id.mnu_message_share) {

                    // Share a message
                    if (chatPublicoFragment.getPermissionWriteExternal()) {
                        // Without write permission only the permission request runs. The user must
                        // pick share again after granting it.
                        shareContent(message);

                    } else {

                        chatPublicoFragment.requestWritePermission();

                    }
                    return true;

                } else if (itemId == R.id.mnu_message_forward) {

                    // Forward a message to a contact
                    chatPublicoFragment.forwardMessage(position);
                    // Forwarding goes through the fragment using the bound position.
                    return true;

                } else if (itemId == R.id.mnu_message_report) {

                    // The report item is always hidden above, so this branch only runs if that
                    // visibility changes.
                    chatPublicoFragment.reportMessage(message);
                    return true;

                } else if (itemId == R.id.mnu_message_delete) {

                    // Wraps the single message in a list because the fragment's delete method
                    // takes a batch, the same shape a multi-selection uses.
                    List<Message> deleteMessageList = new ArrayList<>();
                    deleteMessageList.add(message);
                    chatPublicoFragment.updatePrivateChatDatabase(deleteMessageList);
                    return true;

                }
                return false;

            });
            popup.show();

        });

        // Edit viewing and translation apply only to text-bearing types that are not notes. Other
        // rows leave those views as the layout or an earlier bind left them.
        if (message.getType().contains("Text") && !message.isNote()) {

            initEdits(holder, message);
            initTranslate(holder, message, position);

        }

    }

    /**
     * Redraws a row's translation state from the shared key lists and the message's stored text,
     * then may start an automatic translation. Audio and song-request layouts have no translation
     * views, so llTrans is null for them and the method returns at once.
     */
    private void initTranslate(MessageViewHolder holder, Message message, int position) {

        if (holder.llTrans == null) return;

        // Hiding moves the key from translatedList to hiddenTransList. This keeps auto-translate
        // from running again for the message, and the contains check stops duplicate keys.
        holder.tvHideTrans.setOnClickListener(view -> {

            holder.llTrans.setVisibility(View.GONE);
            translatedList.remove(message.getMessage_key());
            if (!hiddenTransList.contains(message.getMessage_key())) hiddenTransList.add(message.getMessage_key());

        });

        // Both conditions are needed: the key says a translation should be visible, and getTrans
        // supplies the text that a recycled holder would otherwise lack.
        if (translatedList.contains(message.getMessage_key()) && message.getTrans() != null) {

            holder.llTrans.setVisibility(View.VISIBLE);
            holder.tvTrans.setText(message.getTrans());

        } else {

            holder.llTrans.setVisibility(View.GONE);

        }

        // Mirrors transLoadingList, so a recycled holder does not keep another message's spinner
        // or lose this message's.
        holder.llTransLoad.setVisibility(transLoadingList.contains(message.getMessage_key()) ? View.VISIBLE : View.GONE);
        // Reads the per-station target language under radioId + "defLangCode", the same key
        // detectTransAction writes when the user picks a language explicitly.
        String langCode = Common.getDefLang(context, radioId + "defLangCode");
        String text = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
        // Auto-translation runs only with the switch on and only for text that is not just emojis.
        // It runs once per message: never while a translation is loading, after one exists or
        // after the user hid it.
        if (Common.isAutoTrans(context, radioId + "autoTrans") && !AXEmojiUtils.isOnlyEmojis(text) && !transLoadingList.contains(message.getMessage_key()) && !translatedList.contains(message.getMessage_key()) && !hiddenTransList.contains(message.getMessage_key())) {

            languageIdentifier.identifyLanguage(text).addOnSuccessListener(new OnSuccessListener<String>() {

                @Override
                public void onSuccess(String languageCode) {

                    // "und" is ML Kit's code for an undetermined language. Translation is skipped
                    // for that, and for text already in the target language. Example: target "es"
                    // and text identified as "en" give detectTransAction(..., false, ...), so the
                    // preference is not rewritten and no download prompt appears when not on
                    // Wi-Fi.
                    if (!languageCode.equals("und") && !languageCode.equals(langCode)) {

                        detectTransAction(holder, message, langCode, false, position);

                    }

                }

            });
        }

    }

    /**
     * Opens a single-choice language picker. Picking an item translates at once; OK translates to
     * the preselected language. Both paths pass isTransTo true, so detectTransAction saves the
     * choice as the station's default.
     */
    private void translateTo(MessageViewHolder holder, Message message, int position) {

        if (holder.llTrans == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.translate_to));
        String langCode = Common.getSavedUserData(context, radioId + "defLangCode", "");
        // Preselects the saved language, or the device language when nothing is saved. The key
        // matches the one initTranslate reads.
        final String defLangCode = langCode.isEmpty() ? Locale.getDefault().getLanguage() : langCode;
        int langIndex = Common.getLangIndex(defLangCode);
        // A language missing from the list gives index -1, and English is preselected instead.
        // Example: device language "xx", with nothing saved, gives getLangIndex("en").
        int langIndexDefault = langIndex == -1 ? Common.getLangIndex("en") : langIndex;
        // Items come from R.array.languages, and Common.getLangCode maps a picked index back to a
        // code, so the two must stay in the same order.
        builder.setSingleChoiceItems(context.getResources().getStringArray(R.array.languages), langIndexDefault, (dialogInterface, which) -> {

            String langCode1 = Common.getLangCode(which);
            detectTransAction(holder, message, langCode1, true, position);
            dialogInterface.dismiss();

        });
        builder.setNegativeButton(context.getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());
        builder.setPositiveButton(context.getString(R.string.OK), (dialogInterface, i) -> {

            detectTransAction(holder, message, Common.getLangCode(langIndexDefault), true, position);
            dialogInterface.dismiss();

        });
        builder.create();
        builder.show();

    }

    /**
     * Marks the message as loading, then picks a path. If the model is installed it translates
     * directly. On Wi-Fi it downloads the model, requiring Wi-Fi, and translates. For an explicit
     * request off Wi-Fi it asks before downloading. For an automatic request off Wi-Fi it quietly
     * gives up and clears the loading state.
     */
    private void detectTransAction(MessageViewHolder holder, Message message, String langCode, boolean isTransTo, int position) {

        // Only an explicit choice from the picker becomes the station's default language;
        // automatic translation never changes it.
        if (isTransTo) Common.saveUserData(context, radioId + "defLangCode", langCode);
        holder.tvMsg.setText(context.getString(R.string.processing_trans));
        holder.llTransLoad.setVisibility(View.VISIBLE);
        // The key is added before any async step, so a rebind in the meantime shows the spinner
        // and auto-translate does not start a second request.
        transLoadingList.add(message.getMessage_key());

        if (installedLanguages.contains(langCode)) {

            // isWifi true with an installed model: downloadModelIfNeeded finds nothing to fetch,
            // so the Wi-Fi condition has no effect here.
            translateText(holder, message, true, langCode, false, position);

        } else {

            if (Common.checkWifiOnAndConnected(context)) {

                translateText(holder, message, true, langCode, true, position);

            } else if (isTransTo) {

                showTransDownloadDialog(holder, message, langCode, position);

            } else {

                holder.llTransLoad.setVisibility(View.GONE);
                transLoadingList.remove(message.getMessage_key());

            }

        }

    }

    // This function displays an alertDialog to ask the user for permission to download the language
    private void showTransDownloadDialog(MessageViewHolder holder, Message message, String langCode, int position) {

        // Asks before downloading a model off Wi-Fi. Cancel clears the loading state. Download
        // calls translateText with isWifi false, so the model may download over any network.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.download_lang));
        builder.setMessage(context.getString(R.string.msg_lang_download_perm));
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                holder.llTransLoad.setVisibility(View.GONE);
                transLoadingList.remove(message.getMessage_key());
                dialogInterface.dismiss();

            }

        });
        builder.setPositiveButton(context.getString(R.string.download), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                translateText(holder, message, false, langCode, true, position);

            }

        });
        builder.create();
        builder.show();

    }

    /**
     * Identifies the source language, builds a translator to langCode, downloads the model if
     * needed, then translates. Every terminal branch clears the message's loading key and hides
     * the spinner, and closes the translator once it exists. Results go into the holder captured
     * when the request started.
     */
    private void translateText(MessageViewHolder holder, Message message, boolean isWifi, String langCode, boolean showTransDownload, int position) {

        // With a download expected, the loading row tells the user a language model is being
        // fetched.
        if (showTransDownload) {
            String msg = context.getString(R.string.downloading_lang) + "\n" + context.getString(R.string.msg_manage_lang);
            holder.tvMsg.setText(msg);
            holder.llTransLoad.setVisibility(View.VISIBLE);

        }
        // The source language is identified again from the edited text, or the trimmed original,
        // instead of being passed in from initTranslate.
        String text = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
        languageIdentifier.identifyLanguage(text).addOnSuccessListener(new OnSuccessListener<String>() {

            @Override
            public void onSuccess(String languageCode) {

                // An undetermined language ends the flow with a toast, because a translator needs
                // a source code.
                if (languageCode.equals("und")) {

                    holder.llTransLoad.setVisibility(View.GONE);
                    transLoadingList.remove(message.getMessage_key());
                    Toast.makeText(context, context.getString(R.string.error_lang_unidentified), Toast.LENGTH_SHORT).show();

                } else {

                    TranslatorOptions options = new TranslatorOptions.Builder()
                            .setSourceLanguage(languageCode)
                            .setTargetLanguage(langCode)
                            .build();
                    final Translator translator = Translation.getClient(options);

                    // requireWifi makes the download wait for Wi-Fi. The builder without it allows
                    // any network.
                    DownloadConditions conditions = isWifi ? new DownloadConditions.Builder().requireWifi().build() : new DownloadConditions.Builder().build();
                    translator.downloadModelIfNeeded(conditions)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {

                                @Override
                                public void onSuccess(Void aVoid) {

                                    holder.tvMsg.setText(context.getString(R.string.processing_trans));
                                    // Recording the language lets later requests skip the Wi-Fi
                                    // check and the download prompt.
                                    if (!installedLanguages.contains(langCode)) installedLanguages.add(langCode);
                                    translator.translate(text)
                                            .addOnSuccessListener(new OnSuccessListener<String>() {

                                                @Override
                                                public void onSuccess(String translatedText) {

                                                    // Success order: hide the spinner, drop the loading
                                                    // key, show the text, then record the key so
                                                    // initTranslate will redraw it after recycling.
                                                    holder.llTransLoad.setVisibility(View.GONE);
                                                    transLoadingList.remove(message.getMessage_key());
                                                    holder.tvTrans.setText(translatedText);
                                                    holder.llTrans.setVisibility(View.VISIBLE);
                                                    translatedList.add(message.getMessage_key());
                                                    // Stored on the message so initTranslate can show it
                                                    // again after the holder is recycled.
                                                    message.setTrans(translatedText);

                                                    // Fades the translation in from the left over 700
                                                    // ms.
                                                    YoYo.with(Techniques.FadeInLeft).duration(700).playOn(holder.llTrans);
                                                    // Closing releases the translator's model resources.
                                                    // It is called on every path that got this far.
                                                    translator.close();

                                                }

                                            })
                                            .addOnFailureListener(new OnFailureListener() {

                                                @Override
                                                public void onFailure(@NonNull Exception e) {

                                                    holder.llTransLoad.setVisibility(View.GONE);
                                                    transLoadingList.remove(message.getMessage_key());
                                                    Toast.makeText(context, context.getString(R.string.error_translate), Toast.LENGTH_SHORT).show();
                                                    translator.close();

                                                }

                                            });

                                }

                            })
                            .addOnFailureListener(new OnFailureListener() {

                                @Override
                                public void onFailure(@NonNull Exception e) {

                                    // A failed model download clears the loading state without a
                                    // toast.
                                    holder.llTransLoad.setVisibility(View.GONE);
                                    transLoadingList.remove(message.getMessage_key());
                                    translator.close();

                                }

                            });

                }

            }

        }).addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(@NonNull Exception e) {

                // Failure to identify the language clears the loading state without a toast.
                holder.llTransLoad.setVisibility(View.GONE);
                transLoadingList.remove(message.getMessage_key());

            }

        });

    }

    /**
     * tvOriginal always receives the original text. The toggle shows it only when the message has
     * an edit. Layouts without these views (audio, song request) return early.
     */
    private void initEdits(MessageViewHolder holder, Message message) {

        if (holder.tvOriginal == null || holder.tvViewEdit == null) return;

        holder.tvOriginal.setText(message.getTextMessage());
        if (message.getEdit() != null) {

            holder.tvViewEdit.setVisibility(View.VISIBLE);

        } else {

            holder.tvViewEdit.setVisibility(View.GONE);

        }
        // The flag lives inside this listener, and each bind installs a new one, so after a bind
        // the first tap always shows the original.
        holder.tvViewEdit.setOnClickListener(new View.OnClickListener() {

            private boolean isOriginalShowing;

            @Override
            public void onClick(View view) {

                if (!isOriginalShowing) {

                    holder.tvOriginal.setVisibility(View.VISIBLE);
                    holder.tvViewEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_visibility_off_18), null);

                } else {

                    holder.tvOriginal.setVisibility(View.GONE);
                    holder.tvViewEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_visibility_on_18), null);

                }
                isOriginalShowing = !isOriginalShowing;
            }

        });

    }

    /**
     * Uses the clipboard fetched in onCreateViewHolder. The label "text" is what the clipboard
     * reports to the system.
     */
    private void copyText(String textToCopy) {

        ClipData myClip = ClipData.newPlainText("text", textToCopy.trim());
        myClipboard.setPrimaryClip(myClip);

    }

    /**
     * Builds one styled text: the requester's name in bold accent color, then a line saying the
     * request was seen or which song is playing, then the announcer's name in bold. Example:
     * requester R, song S and announcer A give "R,\n<song_playing> "S" <is_playing>
     * <thank_you>\nA".
     */
    private void initSongRequest(Message message, MessageViewHolder holder) {

        SpannableStringBuilder labelHour = null;
        final String labelRequester = message.getRequesterName();
        final String labelInfo;
        String labelAnnouncer = message.getUserName();
        final SpannableStringBuilder labelAnnouncerWithStyle = new SpannableStringBuilder(labelAnnouncer);
        // A null requester gives an empty prefix, so the text starts with the comma line.
        if (labelRequester != null) {

            labelHour = new SpannableStringBuilder(labelRequester);
            labelHour.setSpan(new StyleSpan(Typeface.BOLD), 0, labelRequester.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            labelHour.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorAccent)), 0, labelRequester.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {

            labelHour = new SpannableStringBuilder("");

        }

        // The announcer span covers the whole user name. A null user name would fail at the
        // builder above.
        labelAnnouncerWithStyle.setSpan(new StyleSpan(Typeface.BOLD), 0, labelAnnouncer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without a song, the request_viewed text is shown in its place.
        if (message.getSong() == null) {

            labelInfo = ",\n" + context.getString(R.string.request_viewed) + context.getString(R.string.thank_you) + "\n";

        } else {

            labelInfo = ",\n" + context.getString(R.string.song_playing) + " \"" + message.getSong() + "\" " + context.getString(R.string.is_playing) + " " + context.getString(R.string.thank_you) + "\n";

        }

        // TextUtils.concat keeps the spans of the styled parts, which String concatenation would
        // drop.
        CharSequence finalLabel = TextUtils.concat(labelHour, labelInfo, labelAnnouncerWithStyle);
        holder.tvMessage.setText(finalLabel);

        // Song requests show a 12-hour time such as "07:45 PM".
        holder.tvTime.setText(android.text.format.DateFormat.format("hh:mm a", message.getMessageTime()));

    }

    // This function handles the user selection
    private void selectItem(MessageViewHolder holder, Message message) {

        // Toggles only while the fragment is in action mode, and only for admins or the message's
        // sender; anyone else's taps do nothing.
        if (chatPublicoFragment.isInActionMode() && (chatPublicoFragment.getIsAdmin() || message.getUserId().equals(currentUserId))) {

            if (!selectedMessagesIdList.contains(message.getMessage_key())) {

                selectedMessagesIdList.add(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
                // Tells the fragment which position was added or removed, so the fragment can keep
                // its own selection in step.
                chatPublicoFragment.prepareSelection(holder.getAdapterPosition(), true);

            } else {

                selectedMessagesIdList.remove(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                chatPublicoFragment.prepareSelection(holder.getAdapterPosition(), false);

            }
        }
    }

    // Turns on action mode and toggles the selection of the message
    private void startActionMode(MessageViewHolder holder, Message message) {

        // Admins, chat admins and the sender may start action mode on a message. For anyone else a
        // long press does nothing.
        if (chatPublicoFragment.getIsAdmin() || message.getUserId().equals(currentUserId) || chatPublicoFragment.getIsChatMAdmin()) {

            isInActionMode = true;
            // Requesting focus from touch puts the parent into touch focus before the fragment
            // switches modes.
            holder.llParent.requestFocusFromTouch();

            // By calling onLongClick we can turn on actionMode
            chatPublicoFragment.onLongClick(holder.llParent);

            // The long-pressed message is toggled the same way selectItem does it, so a long press
            // on an already selected message deselects it.
            if (!selectedMessagesIdList.contains(message.getMessage_key())) {

                selectedMessagesIdList.add(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
                chatPublicoFragment.prepareSelection(holder.getAdapterPosition(), true);

            } else {

                selectedMessagesIdList.remove(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                chatPublicoFragment.prepareSelection(holder.getAdapterPosition(), false);

            }
        }
    }

    /**
     * Builds a new ACTION_SEND intent for each share, so extras from an earlier share do not carry
     * over. Text goes straight to the chooser. Media is resolved to a local file, downloaded first
     * if needed, and sent as a content URI.
     */
    private void shareContent(Message message) {

        sharingIntent = new Intent(Intent.ACTION_SEND);

        switch (message.getType()) {

            case "Text":
            case "SongRequest":

                sharingIntent.setType("text/plain");

                // Shares the edited text when there is one. The body is the "from" label and the
                // user name, the text, then a dash and the app name.
                String text = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();

                String shareBody = context.getString(R.string.from) + message.getUserName() + "\n" + text + "\n-" + context.getString(R.string.app_name);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
                break;

            case "Picture":
            case "TextPicture":
                // Pictures whose phone path contains "gif" are shared as GIFs.
                if (message.getPhoneFilePath() != null && message.getPhoneFilePath().contains("gif")) {

                    shareGif(message);

                } else {

                    // The MIME type is set before downloadFireBaseMedia, which may finish
                    // asynchronously and only adds the stream and flags.
                    sharingIntent.setType("image/*");
                    downloadFireBaseMedia(message);

                }
                break;

            case "Gif":
            case "TextGif":

                shareGif(message);
                break;

            case "Video":
            case "TextVideo":

                sharingIntent.setType("video/*");
                downloadFireBaseMedia(message);
                break;

            case "Audio":

                sharingIntent.setType("audio/*");
                downloadFireBaseMedia(message);
                break;

        }

    }

    /**
     * Tries the phone file first, then a cached copy in the Gif directory. If neither exists, it
     * downloads the file through Glide, copies it into that cached path and shares it. Each exit
     * from the download hides the progress dialog.
     */
    private void shareGif(Message message) {

        sharingIntent.setType("image/gif");
        String shareBody = context.getString(R.string.sent_from_chat_murcianys) + "\n" + context.getString(R.string.short_ps_url);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        // The cached copy is named after the key path when there is one, otherwise the message
        // key, the same rule setupGifMessage uses to find cached GIFs.
        final File outputFile = Common.getNewFile(context, "Gif", message.getKeyPath() != null ? message.getKeyPath() : message.getMessage_key());
        // A null phone path becomes an empty path, which never exists, so the cached copy is tried
        // next.
        File imageFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
        if (!imageFile.exists()) imageFile = outputFile;
        if (imageFile.exists()) {

            // FileProvider wraps the file in a content URI, and the read-grant flag lets the
            // receiving app open it.
            Uri photoURI = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", imageFile);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));

        } else {

            setDialog(true);
            // asFile fetches the remote GIF into Glide's cache. override(SIZE_ORIGINAL) gives
            // Glide a size up front, so it starts the load without waiting on getSize, which here
            // never calls back.
            Glide.with(context).asFile().load(message.getFilePath())
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .override(Target.SIZE_ORIGINAL))
                    .into(new Target<File>() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {

                            setDialog(false);
                            Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {

                            // try-with-resources closes both streams even when the copy throws.
                            // transferTo copies the cached file into outputFile in one call.
                            try (FileOutputStream outputStream = new FileOutputStream(outputFile);
                                 FileInputStream inputStream = new FileInputStream(resource)) {

                                FileChannel inChannel = inputStream.getChannel();
                                FileChannel outChannel = outputStream.getChannel();
                                inChannel.transferTo(0, inChannel.size(), outChannel);
                                outChannel.close();
                                inChannel.close();

                                setDialog(false);
                                Uri photoURI = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", outputFile);
                                // Scanning adds the new copy to the media store. The empty
                                // callback means nothing waits on it.
                                MediaScannerConnection.scanFile(context, new String[]{outputFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {


                                    }

                                });
                                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                                context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));

                            } catch (IOException e) {

                                e.printStackTrace();
                                setDialog(false);
                                Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();

                            }

                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void getSize(@NonNull SizeReadyCallback cb) {

                        }

                        @Override
                        public void setRequest(@Nullable Request request) {

                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        @Override
                        public void removeCallback(@NonNull SizeReadyCallback cb) {


                        }

                    });

        }

    }

    /**
     * Shares media from the first file that exists and is non-empty: the phone file, then the copy
     * at outputFile. Otherwise it downloads from Firebase Storage into outputFile with a progress
     * dialog and shares that copy.
     */
    private void downloadFireBaseMedia(Message message) {

        // With no phone path the method returns without sharing and without any message to the
        // user.
        if (message.getPhoneFilePath() == null) return;
        final File videoFile = new File(message.getPhoneFilePath());
        // The copy goes into the directory for the message type, named after the key path or,
        // failing that, the message key.
        final File outputFile = message.getKeyPath() != null ? Common.getNewFile(context, message.getType(), message.getKeyPath()) : Common.getNewFile(context, message.getType(), message.getMessage_key());
        // Recording the message key as the key path makes later lookups for this message use the
        // same file name.
        if (message.getKeyPath() == null) message.setKeyPath(message.getMessage_key());
        final File file = videoFile.exists() && videoFile.length() > 0 ? videoFile : outputFile;
        if ("Audio".equals(message.getType())) {

            // Audio shares also carry the chosen file's absolute path under "audioFile". A missing
            // file path is filled from the audio URL so the download below has a source.
            sharingIntent.putExtra("audioFile", file.getAbsolutePath());
            if (message.getFilePath() == null) message.setFilePath(message.getAudioFile());

        }

        if (file.exists() && file.length() > 0) {

            Uri photoURI = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", file);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));

        } else {

            setDialog(true);
            // getReferenceFromUrl takes the stored URL, and getFile writes the download straight
            // into outputFile.
            FirebaseStorage.getInstance().getReferenceFromUrl(message.getFilePath()).getFile(outputFile)
                    .addOnSuccessListener(taskSnapshot -> {

                        setDialog(false);
                        // Scanning adds the downloaded copy to the media store before it is
                        // shared.
                        MediaScannerConnection.scanFile(context, new String[]{outputFile.getAbsolutePath()}, null, null);
                        Uri photoURI = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", outputFile);
                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));

                    })
                    .addOnFailureListener(exception -> {

                        setDialog(false);
                        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();

                    });

        }

    }

    /**
     * Creates the non-cancelable progress dialog on first use. Hiding it also drops the builder,
     * so the next show builds a new dialog. A call with false when none exists builds one and
     * dismisses it at once.
     */
    private void setDialog(boolean show) {

        if (builder == null) {

            builder = new AlertDialog.Builder(context);
            builder.setView(R.layout.progress_dialog);
            builder.setCancelable(false);
            dialog = builder.create();

        }

        if (show) {

            dialog.show();

        } else {

            dialog.dismiss();
            builder = null;

        }

    }

    /**
     * Fills the quoted-message box from the reply fields stored on the message. It shows "you"
     * when the quoted sender is the current user, and picks a thumbnail, icon and label by the
     * quoted message's type.
     */
    private void setupReplyContainer(Message message, MessageViewHolder holder) {

        if (!currentUserId.equals(message.getReSenderId())) {

            holder.tvReplyName.setText(message.getReSenderName());

        } else {

            holder.tvReplyName.setText(context.getString(R.string.you));

        }

        // The icon and media view are reset before the switch, because a recycled holder may still
        // show the previous row's reply.
        holder.rlReplyContainer.setVisibility(View.VISIBLE);
        holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.ivReplyMedia.setVisibility(View.GONE);
        // Types not listed, such as "TextVideo", reach the default branch, which shows the quoted
        // text with its media length and a video-camera icon.
        switch (message.getReType()) {

            case "Gif":

                // dontAnimate makes a quoted GIF show a still first frame instead of playing.
                Glide.with(context).load(message.getReFileUrl()).dontAnimate().into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                holder.replyMessage.setText(context.getString(R.string.picture));
                break;

            case "Picture":

                Glide.with(context).load(message.getReFileUrl()).into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                drawable = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                holder.replyMessage.setText(context.getString(R.string.picture));
                break;

            case "Video":

                Glide.with(context).load(message.getReFileUrl()).into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                drawable = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                // A quoted video reads as the video label with its length, for example "Video
                // (0:12)" when the stored length is "0:12".
                String audio = context.getString(R.string.video) + " (" + message.getReMediaLength() + ")";
                holder.replyMessage.setText(audio);
                break;

            case "Text":
            case "SongRequest":

                // Text containing "<div" is treated as HTML: Html.fromHtml drops the markup, and
                // trimming removes the whitespace the block elements leave.
                if (message.getReText().contains("<div")) {
                    holder.replyMessage.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());
                } else {
                    holder.replyMessage.setText(message.getReText());
                }
                break;

            case "Audio":

                audio = context.getString(R.string.voice_message) + " (" + message.getReMediaLength() + ")";
                drawable = AppCompatResources.getDrawable(context, R.drawable.ic_mic_dark);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                holder.replyMessage.setText(audio);
                break;

            case "TextPicture":

                Glide.with(context).load(message.getReFileUrl()).into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                drawable = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                if (message.getReText().contains("<div")) {

                    holder.replyMessage.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());

                } else {

                    holder.replyMessage.setText(message.getReText());

                }
                break;

            case "TextGif":

                Glide.with(context).load(message.getReFileUrl()).dontAnimate().into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                drawable = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                if (message.getReText().contains("<div")) {

                    holder.replyMessage.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());

                } else {

                    holder.replyMessage.setText(message.getReText());

                }
                break;

            default:

                Glide.with(context).load(message.getReFileUrl()).into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                drawable = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                if (message.getReText().contains("<div")) {

                    // Example: quoted text "Hi" with media length "0:12" gives "Hi (0:12)".
                    audio = String.valueOf(Html.fromHtml(message.getReText())).trim() + " (" + message.getReMediaLength() + ")";

                } else {

                    audio = message.getReText() + " (" + message.getReMediaLength() + ")";

                }
                holder.replyMessage.setText(audio);
                break;

        }

    }

    /**
     * A video with a caption. While not uploaded, the sender's own device shows the caption and
     * starts the upload, and other devices hide the row. Once uploaded it shows the thumbnail,
     * picks the best local or remote copy, and wires tap to play or download.
     */
    private void setupTextVideoMessage(Message textMessage, MessageViewHolder holder) {

        holder.ivDownloadVideo.setVisibility(View.GONE);
        holder.tvMessageTime.setVisibility(View.GONE);
        // Caption is the edited text when there is one, otherwise the trimmed original; the
        // long-press copy below reuses it.
        String edit = textMessage.getEdit() != null ? textMessage.getEdit() : textMessage.getTextMessage().trim();
        if (!textMessage.isIsUploaded()) {

            holder.imgVideo.setEnabled(false);
            // Check if the current user is the sender of the message
            if (textMessage.getUserId().equals(currentUserId) && !textMessage.isWeb()) {

                // The row stays visible on the sending device so its upload progress shows. isWeb
                // messages were not sent from this app, so they stay hidden here too.
                holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
                holder.lblVideoLength.setText(textMessage.getVideoLength());
                holder.tvMessage.setText(edit);
                holder.tvTime.setText(android.text.format.DateFormat.format("hh:mm a", textMessage.getMessageTime()));
                uploadVideo(textMessage, holder);

            } else {

                // Another user's video still uploading is hidden until the upload marks it as
                // uploaded.
                holder.llParent.setVisibility(View.GONE);

            }

        } else {

            if (textMessage.isIsReply()) {

                setupReplyContainer(textMessage, holder);

            } else {

                holder.rlReplyContainer.setVisibility(View.GONE);

            }
            holder.lblVideoLength.setText(textMessage.getVideoLength());
            holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
            holder.tvMessage.setText(edit);
            holder.tvTime.setText(android.text.format.DateFormat.format("hh:mm a", textMessage.getMessageTime()));
            holder.llParent.setVisibility(View.VISIBLE);
            // Thumbnail choice: the local thumbnail when it exists, is non-empty and read
            // permission is granted; otherwise the remote thumbnail. Only without any thumbnail
            // path does it load the video URL itself.
            if (textMessage.getVideoThumbPhone() != null) {

                File file = new File(textMessage.getVideoThumbPhone());
                if (file.exists() && file.length() != 0 && chatPublicoFragment.getPermissionReadExternal()) {

                    Glide.with(context).load(textMessage.getVideoThumbPhone()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.imgVideo);

                } else {

                    if (textMessage.getVideoThumb() != null) Glide.with(context).load(textMessage.getVideoThumb()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.imgVideo);

                }

            } else {

                if (textMessage.getVideoThumb() != null) {

                    Glide.with(context).load(textMessage.getVideoThumb()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.imgVideo);

                } else {

                    Glide.with(context).load(textMessage.getFilePath()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.imgVideo);

                }

            }
            // Path choice: the phone file, then the downloaded copy in the Video directory, then
            // the remote URL. Without a phone path or write permission it goes straight to the
            // remote URL.
            String trueStoragePath;
            if (textMessage.getPhoneFilePath() != null && chatPublicoFragment.getPermissionWriteExternal()) {

                File outputFile;
                if (textMessage.getKeyPath() == null) {

                    outputFile = Common.getNewFile(context, "Video", textMessage.getMessage_key());
                    // The message key becomes the key path, so downloadVideo and
                    // startVideoActivity look up the same file name later.
                    textMessage.setKeyPath(textMessage.getMessage_key());

                } else {

                    outputFile = Common.getNewFile(context, "Video", textMessage.getKeyPath());

                }
                File videoFile = new File(textMessage.getPhoneFilePath());
                if (videoFile.exists()) {

                    trueStoragePath = videoFile.getAbsolutePath();

                } else if (outputFile.exists()) {

                    trueStoragePath = outputFile.getAbsolutePath();

                } else {

                    trueStoragePath = textMessage.getFilePath();

                }

            } else {

                trueStoragePath = textMessage.getFilePath();

            }

            // Landing on the remote URL means there is no local copy: the row shows the download
            // icon, and a tap downloads instead of playing. Example: the phone file was deleted
            // and nothing was downloaded, so trueStoragePath equals the file path and downloaded
            // becomes false.
            if (trueStoragePath.equals(textMessage.getFilePath())) {

                textMessage.setDownloaded(false);
                holder.ivDownloadVideo.setVisibility(View.VISIBLE);
                holder.pbUploading.setVisibility(View.GONE);
                holder.tvUploadProgress.setVisibility(View.GONE);
                holder.imgVideo.setEnabled(true);
                holder.imgPlay.setVisibility(View.GONE);

            } else {

                textMessage.setDownloaded(true);
                holder.pbUploading.setVisibility(View.GONE);
                holder.tvUploadProgress.setVisibility(View.GONE);
                holder.imgVideo.setEnabled(true);

            }
            // Restores full opacity, which uploadVideo dims to 100 of 255 while an upload runs.
            holder.imgVideo.setImageAlpha(255);
            holder.imgVideo.setEnabled(true);
            if (!textMessage.getUserId().equals(currentUserId)) {

                holder.tvUserName.setText(textMessage.getUserName());

            }
            // Tap order: in action mode it toggles selection; otherwise, without read permission,
            // it asks for it; otherwise it plays a downloaded video or starts the download.
            holder.imgVideo.setOnClickListener(view -> {

                if (!isInActionMode) {

                    if (chatPublicoFragment.getPermissionReadExternal()) {

                        if (textMessage.isDownloaded()) {

                            startVideoActivity(textMessage, holder);

                        } else {

                            downloadVideo(textMessage, holder);

                        }

                    } else {

                        chatPublicoFragment.requestReadPermission();

                    }

                } else {

                    selectItem(holder, textMessage);

                }

            });
            holder.imgVideo.setOnLongClickListener(view -> {

                startActionMode(holder, textMessage);
                return true;

            });
            // A long press on the caption copies it instead of starting action mode.
            holder.tvMessage.setOnLongClickListener(view -> {
                copyText(edit);
                return true;

            });

        }

    }

    /**
     * Same flow as setupTextVideoMessage without a caption: the caption row is hidden and the time
     * sits on the video. Here read permission is checked before the local thumbnail is probed.
     */
    private void setupVideoMessage(Message textMessage, MessageViewHolder holder) {

        holder.ivDownloadVideo.setVisibility(View.GONE);
        holder.rlMessageTimeParent.setVisibility(View.GONE);
        if (!textMessage.isIsUploaded()) {

            holder.imgVideo.setEnabled(false);
            // Check if the current user is the sender of the message
            if (textMessage.getUserId().equals(currentUserId) && !textMessage.isWeb()) {

                // Only the sender's own non-web device uploads. Other devices hide the row until
                // the message is uploaded.
                uploadVideo(textMessage, holder);

            } else {

                holder.llParent.setVisibility(View.GONE);

            }

        } else {

            if (textMessage.isIsReply()) {

                setupReplyContainer(textMessage, holder);

            } else {

                holder.rlReplyContainer.setVisibility(View.GONE);

            }

            // Set the finished uploaded message visible
            holder.llParent.setVisibility(View.VISIBLE);
            if (textMessage.getVideoThumbPhone() != null && chatPublicoFragment.getPermissionReadExternal()) {

                File file = new File(textMessage.getVideoThumbPhone());
                if (file.exists() && file.length() != 0) {

                    Glide.with(context).load(textMessage.getVideoThumbPhone()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.imgVideo);

                } else {

                    if (textMessage.getVideoThumb() != null) Glide.with(context).load(textMessage.getVideoThumb()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.imgVideo);

                }

            } else {

                if (textMessage.getVideoThumb() != null) {

                    Glide.with(context).load(textMessage.getVideoThumb()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.imgVideo);

                } else {

                    Glide.with(context).load(textMessage.getFilePath()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.imgVideo);

                }

            }
            String trueStoragePath;
            if (textMessage.getPhoneFilePath() != null && chatPublicoFragment.getPermissionWriteExternal()) {

                File outputFile;
                if (textMessage.getKeyPath() == null) {

                    outputFile = Common.getNewFile(context, "Video", textMessage.getMessage_key());
                    textMessage.setKeyPath(textMessage.getMessage_key());

                } else {

                    outputFile = Common.getNewFile(context, "Video", textMessage.getKeyPath());

                }
                File videoFile = new File(textMessage.getPhoneFilePath());
                if (videoFile.exists()) {

                    trueStoragePath = videoFile.getAbsolutePath();

                } else if (outputFile.exists()) {

                    trueStoragePath = outputFile.getAbsolutePath();

                } else {

                    trueStoragePath = textMessage.getFilePath();

                }

            } else {

                trueStoragePath = textMessage.getFilePath();

            }
            if (trueStoragePath.equals(textMessage.getFilePath())) {

                textMessage.setDownloaded(false);
                holder.ivDownloadVideo.setVisibility(View.VISIBLE);
                holder.pbUploading.setVisibility(View.GONE);
                holder.tvUploadProgress.setVisibility(View.GONE);
                holder.imgVideo.setEnabled(true);
                holder.imgPlay.setVisibility(View.GONE);

            } else {

                textMessage.setDownloaded(true);
                holder.pbUploading.setVisibility(View.GONE);
                holder.tvUploadProgress.setVisibility(View.GONE);
                holder.imgVideo.setEnabled(true);

            }
            holder.imgVideo.setImageAlpha(255);
            // The time and length are set after the path choice, because a recycled holder may
            // still show the previous video's values.
            holder.tvMessageTime.setText(android.text.format.DateFormat.format("hh:mm a", textMessage.getMessageTime()));
            holder.lblVideoLength.setText(textMessage.getVideoLength());
            if (!textMessage.getUserId().equals(currentUserId)) {

                holder.tvUserName.setText(textMessage.getUserName());

            }
            holder.imgVideo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (!isInActionMode) {

                        if (chatPublicoFragment.getPermissionReadExternal()) {

                            // downloaded is set on the message by the path choice above and by
                            // downloadVideo, so the next tap after a download plays it.
                            if (textMessage.isDownloaded()) {

                                startVideoActivity(textMessage, holder);

                            } else {

                                downloadVideo(textMessage, holder);

                            }

                        } else {

                            chatPublicoFragment.requestReadPermission();

                        }


                    } else {

                        selectItem(holder, textMessage);

                    }
                }

            });
            holder.imgVideo.setOnLongClickListener(view -> {

                startActionMode(holder, textMessage);
                return true;

            });

        }
    }

    /**
     * Downloads the video through Glide into its cache and copies it into the Video directory
     * under the key path. On success it marks the message downloaded, shows the play icon and
     * hides the download icon. A failed load or copy re-enables the tap and shows a toast.
     */
    private void downloadVideo(Message textMessage, MessageViewHolder holder) {

        holder.pbUploading.setVisibility(View.VISIBLE);
        holder.tvUploadProgress.setVisibility(View.VISIBLE);
        holder.imgVideo.setEnabled(false);
        holder.tvUploadProgress.setText(context.getString(R.string.downloading_media));
        final File outputFile;
        if (textMessage.getKeyPath() == null) {

            outputFile = Common.getNewFile(context, "Video", textMessage.getMessage_key());
            // Sets the key path the first time, so later binds and startVideoActivity find the
            // same file.
            textMessage.setKeyPath(textMessage.getMessage_key());

        } else {

            outputFile = Common.getNewFile(context, "Video", textMessage.getKeyPath());

        }
        // override(SIZE_ORIGINAL) lets Glide start this file load without the empty getSize below
        // ever calling back.
        Glide.with(context).asFile().load(textMessage.getFilePath())
                .apply(new RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .override(Target.SIZE_ORIGINAL))
                .into(new Target<File>() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStop() {

                    }

                    @Override
                    public void onDestroy() {

                    }

                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {

                        holder.pbUploading.setVisibility(View.GONE);
                        holder.tvUploadProgress.setVisibility(View.GONE);
                        holder.imgVideo.setEnabled(true);
                        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {

                        try (FileOutputStream outputStream = new FileOutputStream(outputFile);
                             FileInputStream inputStream = new FileInputStream(resource)) {

                            FileChannel inChannel = inputStream.getChannel();
                            FileChannel outChannel = outputStream.getChannel();
                            // Copies the whole cached file in one transferTo call; the
                            // try-with-resources block closes both streams afterwards.
                            inChannel.transferTo(0, inChannel.size(), outChannel);
                            outChannel.close();
                            inChannel.close();
                            MediaScannerConnection.scanFile(context, new String[]{outputFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(String path, Uri uri) {


                                }

                            });
                            holder.pbUploading.setVisibility(View.GONE);
                            holder.tvUploadProgress.setVisibility(View.GONE);
                            holder.imgVideo.setEnabled(true);
                            holder.imgPlay.setVisibility(View.VISIBLE);
                            holder.ivDownloadVideo.setVisibility(View.GONE);
                            // Marking the message downloaded makes the next tap open the player
                            // instead of downloading again.
                            textMessage.setDownloaded(true);

                        } catch (IOException exception) {

                            exception.printStackTrace();
                            holder.pbUploading.setVisibility(View.GONE);
                            holder.tvUploadProgress.setVisibility(View.GONE);
                            holder.imgVideo.setEnabled(true);
                            Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();

                        }

                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void getSize(@NonNull SizeReadyCallback cb) {

                    }

                    @Override
                    public void setRequest(@Nullable Request request) {

                    }

                    @Nullable
                    @Override
                    public Request getRequest() {
                        return null;
                    }

                    @Override
                    public void removeCallback(@NonNull SizeReadyCallback cb) {


                    }

                });

    }

    /**
     * Opens the player with the sender, receiver, time, adapter position, thumbnail, path and
     * duration. The path is the phone file, then the downloaded copy, then the remote URL; without
     * write permission it is always the remote URL.
     */
    private void startVideoActivity(Message textMessage, MessageViewHolder holder) {

        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("SenderName", textMessage.getUserName());
        intent.putExtra("ReceiverId", textMessage.getReceiverId());
        intent.putExtra("MessageTime", android.text.format.DateFormat.format("hh:mm a", textMessage.getMessageTime()));
        intent.putExtra("AdapterPosition", holder.getAdapterPosition());

        // Set the thumbnail
        if (textMessage.getVideoThumbPhone() != null) {

            File file = new File(textMessage.getVideoThumbPhone());
            if (file.exists() && file.length() != 0) {

                intent.putExtra("VideoThumb", textMessage.getVideoThumbPhone());

            } else {

                if (textMessage.getVideoThumb() != null) intent.putExtra("VideoThumb", textMessage.getVideoThumb());

            }

        }
        if (chatPublicoFragment.getPermissionWriteExternal()) {

            File outputFile;
            if (textMessage.getKeyPath() == null) {

                outputFile = Common.getNewFile(context, "Video", textMessage.getMessage_key());
                textMessage.setKeyPath(textMessage.getMessage_key());

            } else {

                outputFile = Common.getNewFile(context, "Video", textMessage.getKeyPath());

            }
            // An empty path never exists, so a null phone path moves the check on to the
            // downloaded copy.
            File videoFile = new File(textMessage.getPhoneFilePath() != null ? textMessage.getPhoneFilePath() : "");
            if (videoFile.exists()) {

                intent.putExtra("VideoPath", videoFile.getAbsolutePath());

            } else if (outputFile.exists()) {

                intent.putExtra("VideoPath", outputFile.getAbsolutePath());

            } else {

                intent.putExtra("VideoPath", textMessage.getFilePath());

            }

        } else {

            intent.putExtra("VideoPath", textMessage.getFilePath());

        }
        intent.putExtra("VideoDuration", textMessage.getVideoLength());
        context.startActivity(intent);

    }

    /**
     * Shows the local file dimmed to alpha 100 of 255 with a spinner while the upload runs. The
     * upload itself is handed to MyUploadService with the database path, storage paths and the
     * message.
     */
    private void uploadVideo(Message textMessage, MessageViewHolder holder) {

        holder.tvMessageTime.setText(android.text.format.DateFormat.format("hh:mm a", textMessage.getMessageTime()));
        holder.lblVideoLength.setText(textMessage.getVideoLength());
        holder.pbUploading.setVisibility(View.VISIBLE);
        Glide.with(context).load(textMessage.getFilePath()).into(holder.imgVideo);
        holder.imgVideo.setImageAlpha(100);
        holder.imgVideo.setEnabled(false);
        // A saved true flag under the message key skips starting the service, so rebinding does
        // not queue the same upload again. This class only reads that flag.
        if (!Common.getSavedUserData(context, textMessage.getMessage_key(), false)) {

            String messageKey = textMessage.getMessage_key();
            // Append a thumb tag to the key for the thumbnail
            String thumbKey = textMessage.getMessage_key() + "thumb";
            // Get the data and storage path
            String dataPath = "Chats/" + textMessage.getReceiverId() + "/" + textMessage.getMessage_key();
            // Video and thumbnail go to sibling storage paths under the station's Videos folder;
            // the thumbnail's name is the message key plus "thumb".
            String storagePath = "Radio Stations/" + radioId + "/Videos/" + messageKey;
            String storageThumbPath = "Radio Stations/" + radioId + "/Videos/" + thumbKey;
            // The message travels in the intent extras, along with the "publicChat" upload type
            // the service receives.
            context.startService(new Intent(context, MyUploadService.class).setAction("action_upload").putExtra("uploadType", "publicChat").putExtra("dataPath", dataPath).putExtra("storagePath", storagePath).putExtra("thumbPath", storageThumbPath).putExtra("message", textMessage));

        }

    }

    /**
     * A picture with a caption. While not uploaded it behaves like the video rows: the sender's
     * device uploads and other devices hide the row. Once uploaded it loads the best available
     * copy, animating it when the phone path names a GIF file.
     */
    private void setupTextPictureMessage(Message textMessage, MessageViewHolder holder) {

        holder.ibPlayGif.setVisibility(View.GONE);
        holder.tvGiphy.setVisibility(View.GONE);
        String edit = textMessage.getEdit() != null ? textMessage.getEdit() : textMessage.getTextMessage().trim();
        if (!textMessage.isIsUploaded()) {

            // Check if the current user is the sender of the message
            if (textMessage.getUserId().equals(currentUserId) && !textMessage.isWeb()) {

                holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
                holder.tvMessageTime.setVisibility(View.GONE);
                holder.tvMessage.setText(edit);
                holder.tvTime.setText(android.text.format.DateFormat.format("hh:mm a", textMessage.getMessageTime()));
                uploadPicture(textMessage, holder);

            } else {

                holder.llParent.setVisibility(View.GONE);

            }

        } else {

            if (textMessage.isIsReply()) {

                setupReplyContainer(textMessage, holder);

            } else {

                holder.rlReplyContainer.setVisibility(View.GONE);

            }
            holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
            holder.tvMessageTime.setVisibility(View.GONE);
            holder.tvMessage.setText(edit);
            holder.tvTime.setText(android.text.format.DateFormat.format("hh:mm a", textMessage.getMessageTime()));
            holder.llParent.setVisibility(View.VISIBLE);
            holder.ivPicture.requestLayout();
            String trueStoragePath;
            // Path choice matches the video rows, but looks in the Picture directory; here a
            // missing key path is not written back to the message.
            if (textMessage.getPhoneFilePath() != null && chatPublicoFragment.getPermissionWriteExternal()) {

                File outputFile;
                if (textMessage.getKeyPath() == null) {

                    outputFile = Common.getNewFile(context, "Picture", textMessage.getMessage_key());

                } else {

                    outputFile = Common.getNewFile(context, "Picture", textMessage.getKeyPath());

                }
                File imageFile = new File(textMessage.getPhoneFilePath());
                if (imageFile.exists()) {

                    trueStoragePath = imageFile.getAbsolutePath();

                } else if (outputFile.exists()) {

                    trueStoragePath = outputFile.getAbsolutePath();

                } else {

                    trueStoragePath = textMessage.getFilePath();

                }
                // ".gif" in the phone path switches to loadGif and shows the credit label. The
                // play button stays hidden until four loops finish.
                if (textMessage.getPhoneFilePath().contains(".gif")) {

                    holder.ibPlayGif.setVisibility(View.GONE);
                    holder.tvGiphy.setVisibility(View.VISIBLE);
                    holder.ibPlayGif.setOnClickListener(view -> {

                        if (!isInActionMode) {

                            holder.ibPlayGif.setVisibility(View.GONE);
                            loadGif(trueStoragePath, holder);

                        }

                    });
                    loadGif(trueStoragePath, holder);

                } else {

                    // Loads the local copy when there is one. If it fails, Glide loads the remote
                    // URL instead, and shows the gallery placeholder while loading.
                    Glide.with(context).load(trueStoragePath)
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .error(Glide.with(context).load(textMessage.getFilePath()))
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .placeholder(R.drawable.ic_gallery_white)
                            .into(holder.ivPicture);

                }

            } else {

                // Without a phone path or write permission, the remote image is loaded directly,
                // with no placeholder or error image.
                Glide.with(context).load(textMessage.getFilePath()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.ivPicture);

            }
            holder.ivPicture.setImageAlpha(255);
            holder.ivPicture.setEnabled(true);
            if (!textMessage.getUserId().equals(currentUserId)) {

                holder.tvUserName.setText(textMessage.getUserName());

            }
            // Hides the upload spinner that uploadPicture may have shown on this holder before it
            // was recycled.
            holder.pbUploading.setVisibility(View.GONE);
            holder.ivPicture.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (!isInActionMode) {

                        startViewImageActivity(textMessage);

                    } else {

                        selectItem(holder, textMessage);

                    }

                }

            });
            holder.ivPicture.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    startActionMode(holder, textMessage);
                    return true;

                }

            });

            holder.tvMessage.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    copyText(edit);
                    return true;

                }

            });

        }
    }

    /**
     * Same flow as setupTextPictureMessage without a caption. The caption row is hidden, and a
     * missing key path is set to the message key.
     */
    private void setupPictureMessage(Message pictureMessage, MessageViewHolder holder) {

        holder.ibPlayGif.setVisibility(View.GONE);
        holder.tvGiphy.setVisibility(View.GONE);
        holder.rlMessageTimeParent.setVisibility(View.GONE);
        if (!pictureMessage.isIsUploaded()) {

            // Check if the current user is the sender of the message
            if (pictureMessage.getUserId().equals(currentUserId) && !pictureMessage.isWeb()) {

                // The time is set before the upload, so it is already on screen while the row is
                // dimmed.
                holder.tvMessageTime.setText(android.text.format.DateFormat.format("hh:mm a", pictureMessage.getMessageTime()));
                uploadPicture(pictureMessage, holder);

            } else {

                holder.llParent.setVisibility(View.GONE);

            }

        } else {

            if (pictureMessage.isIsReply()) {

                setupReplyContainer(pictureMessage, holder);

            } else {

                holder.rlReplyContainer.setVisibility(View.GONE);

            }

            // Set the finished uploaded message visible
            holder.llParent.setVisibility(View.VISIBLE);
            holder.ivPicture.requestLayout();
            String trueStoragePath;
            if (pictureMessage.getPhoneFilePath() != null && chatPublicoFragment.getPermissionWriteExternal()) {

                File outputFile;
                if (pictureMessage.getKeyPath() == null) {

                    outputFile = Common.getNewFile(context, "Picture", pictureMessage.getMessage_key());
                    pictureMessage.setKeyPath(pictureMessage.getMessage_key());

                } else {

                    outputFile = Common.getNewFile(context, "Picture", pictureMessage.getKeyPath());

                }
                File imageFile = new File(pictureMessage.getPhoneFilePath());
                if (imageFile.exists()) {

                    trueStoragePath = imageFile.getAbsolutePath();

                } else if (outputFile.exists()) {

                    trueStoragePath = outputFile.getAbsolutePath();

                } else {

                    trueStoragePath = pictureMessage.getFilePath();

                }
                if (pictureMessage.getPhoneFilePath().contains(".gif")) {

                    holder.ibPlayGif.setVisibility(View.GONE);
                    holder.tvGiphy.setVisibility(View.VISIBLE);
                    holder.ibPlayGif.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if (!isInActionMode) {

                                holder.ibPlayGif.setVisibility(View.GONE);
                                loadGif(trueStoragePath, holder);

                            }

                        }

                    });
                    loadGif(trueStoragePath, holder);

                } else {

                    Glide.with(context).load(trueStoragePath).transform(new FitCenter(), new RoundedCorners(20)).error(Glide.with(context).load(pictureMessage.getFilePath())).transform(new FitCenter(), new RoundedCorners(20)).placeholder(R.drawable.ic_gallery_white).into(holder.ivPicture);

                }

            } else {

                // Without a local copy the remote image loads, falling back to the gallery
                // placeholder if it fails.
                Glide.with(context).load(pictureMessage.getFilePath())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .error(Glide.with(context).load(R.drawable.ic_gallery_white))
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .placeholder(R.drawable.ic_gallery_white)
                        .into(holder.ivPicture);

            }
            holder.ivPicture.setImageAlpha(255);
            holder.ivPicture.setEnabled(true);
            holder.tvMessageTime.setText(android.text.format.DateFormat.format("hh:mm a", pictureMessage.getMessageTime()));
            if (!pictureMessage.getUserId().equals(currentUserId)) {

                holder.tvUserName.setText(pictureMessage.getUserName());

            }
            holder.pbUploading.setVisibility(View.GONE);
            holder.ivPicture.setOnClickListener(view -> {

                if (!isInActionMode) {

                    startViewImageActivity(pictureMessage);

                } else {

                    selectItem(holder, pictureMessage);

                }

            });
            holder.ivPicture.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    startActionMode(holder, pictureMessage);
                    return true;

                }

            });

        }
    }

    /**
     * Plays a GIF into ivPicture for four loops, then shows the replay button. Both listener
     * methods return false, so Glide still sets the image or error on the view itself.
     */
    private void loadGif(String trueStoragePath, MessageViewHolder holder) {

        Glide.with(context).asGif().load(trueStoragePath).transform(new FitCenter(), new RoundedCorners(20)).listener(new RequestListener<GifDrawable>() {

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {

                return false;

            }

            @Override
            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {

                // Example: a GIF with a 2-second cycle plays about 8 seconds before the replay
                // button appears.
                resource.setLoopCount(4);
                resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {

                    @Override
                    public void onAnimationEnd(Drawable drawable) {

                        holder.ibPlayGif.setVisibility(View.VISIBLE);
                        super.onAnimationEnd(drawable);

                    }

                });
                return false;

            }

        }).into(holder.ivPicture);

    }

    /**
     * Opens the image viewer with sender, time and an image path chosen like the picture rows:
     * phone file, then the downloaded copy, then the remote URL.
     */
    private void startViewImageActivity(Message textMessage) {

        Intent intent = new Intent(context, ViewImageActivity.class);
        intent.putExtra("senderName", textMessage.getUserName());
        // The viewer gets a short date and time, for example "Mar 5, 07:45 PM".
        intent.putExtra("sentTime", android.text.format.DateFormat.format("MMM d, hh:mm a", textMessage.getMessageTime()));
        if (chatPublicoFragment.getPermissionWriteExternal()) {

            File outputFile;
            if (textMessage.getKeyPath() == null) {

                outputFile = Common.getNewFile(context, "Picture", textMessage.getMessage_key());
                textMessage.setKeyPath(textMessage.getMessage_key());

            } else {

                outputFile = Common.getNewFile(context, "Picture", textMessage.getKeyPath());

            }
            File imageFile = new File(textMessage.getPhoneFilePath() != null ? textMessage.getPhoneFilePath() : "");
            if (imageFile.exists()) {

                intent.putExtra("image", imageFile.getAbsolutePath());

            } else if (outputFile.exists()) {

                intent.putExtra("image", outputFile.getAbsolutePath());

            } else {

                intent.putExtra("image", textMessage.getFilePath());

            }

        } else {

            intent.putExtra("image", textMessage.getFilePath());

        }
        context.startActivity(intent);

    }

    /**
     * Shows the local picture dimmed to alpha 100 with a spinner and disabled taps, then hands the
     * upload to MyUploadService unless the saved flag under the message key is already true.
     */
    private void uploadPicture(Message pictureMessage, MessageViewHolder holder) {

        holder.pbUploading.setVisibility(View.VISIBLE);
        Glide.with(context).load(pictureMessage.getFilePath()).into(holder.ivPicture);
        holder.ivPicture.setImageAlpha(100);
        holder.ivPicture.setEnabled(false);
        if (!Common.getSavedUserData(context, pictureMessage.getMessage_key(), false)) {

            // Get the data and storage path
            String dataPath = "Chats/" + pictureMessage.getReceiverId() + "/" + pictureMessage.getMessage_key();
            // Pictures go under the station's Images folder, named by message key; the database
            // path is Chats/<receiver>/<key>.
            String storagePath = "Radio Stations/" + radioId + "/Images/" + pictureMessage.getMessage_key();
            context.startService(new Intent(context, MyUploadService.class).setAction("action_upload").putExtra("uploadType", "publicChat").putExtra("dataPath", dataPath).putExtra("storagePath", storagePath).putExtra("message", pictureMessage));

        }

    }

    /**
     * Draws a text row: the sender's name in a per-user color on received rows, the time, the
     * edited or original text sized by emoji content, the reply box, and a long-press copy.
     */
    private void initTextMessage(Message message, MessageViewHolder holder) {
        int color = generator.getColor(message.getUserId());

        // Only received layouts have messageUser. Sent rows are always the current user's, so this
        // check also keeps the null view out of reach.
        if (!message.getUserId().equals(currentUserId)) {

            holder.messageUser.setText(message.getUserName());
            holder.messageUser.setTextColor(color);

        }

        holder.messageTime.setText(android.text.format.DateFormat.format("hh:mm a", message.getMessageTime()));
        String text = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
        holder.messageText.setText(text);
        // Pure-emoji text is drawn larger. More than one emoji uses the m_emoji size, a single
        // emoji the l_emoji size, and any other text s_emoji. Example: text made of one emoji gets
        // l_emoji.
        if (AXEmojiUtils.isOnlyEmojis(text)) {

            if (AXEmojiUtils.getEmojisCount(text) > 1) {

                holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.m_emoji));

            } else {

                holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.l_emoji));

            }

        } else {

            holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.s_emoji));

        }
        if (message.isIsReply()) {

            setupReplyContainer(message, holder);

        } else {

            holder.rlReplyContainer.setVisibility(View.GONE);

        }

        holder.messageText.setOnLongClickListener(view -> {

            copyText(text);
            return true;

        });

    }

    /**
     * GIFs have no upload phase, so the row is always shown. A "TextGif" adds a caption row. The
     * GIF loads from a cached copy when there is one and write permission is granted, otherwise
     * from the remote URL.
     */
    private void setupGifMessage(Message message, MessageViewHolder holder) {

        // tvUserName exists only in the received image layout, and sent rows are the current
        // user's, so they skip this.
        if (!message.getUserId().equals(currentUserId)) {

            holder.tvUserName.setText(message.getUserName());

        }

        holder.ibPlayGif.setVisibility(View.GONE);
        holder.tvGiphy.setVisibility(View.VISIBLE);
        // "TextGif" shows the caption with its time, while plain "Gif" hides the caption row and
        // shows the time on the image instead.
        if (message.getType().equals("TextGif")) {

            String edit = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
            holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
            holder.tvMessageTime.setVisibility(View.GONE);
            holder.tvMessage.setText(edit);
            holder.tvTime.setText(android.text.format.DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.tvMessage.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    copyText(edit);
                    return true;

                }

            });

        } else {

            holder.rlMessageTimeParent.setVisibility(View.GONE);
            holder.tvMessageTime.setText(android.text.format.DateFormat.format("hh:mm a", message.getMessageTime()));

        }
        if (message.isIsReply()) {

            setupReplyContainer(message, holder);

        } else {

            holder.rlReplyContainer.setVisibility(View.GONE);

        }
        holder.llParent.setVisibility(View.VISIBLE);
        String gifImage;
        if (chatPublicoFragment.getPermissionWriteExternal()) {

            String keyPath = message.getKeyPath();
            // Looks for the cached GIF under the key path, else the message key. Without write
            // permission or a cached file, the remote URL is loaded.
            File gifFile = Common.getNewFile(context, "Gif", keyPath != null ? keyPath : message.getMessage_key());
            if (gifFile.exists()) {

                gifImage = gifFile.getAbsolutePath();

            } else {

                gifImage = message.getFilePath();

            }

        } else {

            gifImage = message.getFilePath();

        }
        loadGif(gifImage, holder);
        holder.ivPicture.setImageAlpha(255);
        holder.ivPicture.setEnabled(true);
        holder.pbUploading.setVisibility(View.GONE);
        holder.ivPicture.setOnClickListener(view -> {
            if (!isInActionMode) {

                startViewImageActivity(message);

            } else {

                selectItem(holder, message);

            }

        });
        holder.ivPicture.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                startActionMode(holder, message);
                return true;

            }

        });
        // Replay reloads the same path chosen above. loadGif shows the button again after the next
        // four loops.
        holder.ibPlayGif.setOnClickListener(view -> {

            if (!isInActionMode) {

                holder.ibPlayGif.setVisibility(View.GONE);
                loadGif(gifImage, holder);

            }

        });

    }

    /**
     * Voice notes. While not uploaded, the sender's own device uploads the recording and other
     * devices hide the row. Once uploaded it shows the length and wires the play button to
     * ExoPlayer for ogg files or to the MediaPlayer path.
     */
    private void setupAudioMessage(Message audioMessage, MessageViewHolder holder) {

        if (!audioMessage.isIsUploaded()) {

            holder.ibPlayAudio.setEnabled(false);
            // Check if the current user is the sender of the message
            if (audioMessage.getUserId().equals(currentUserId) && !audioMessage.isWeb()) {

                uploadAudio(audioMessage, holder);

            } else {

                holder.llParent.setVisibility(View.GONE);

            }

        } else {

            if (audioMessage.isIsReply()) {

                setupReplyContainer(audioMessage, holder);

            } else {

                holder.rlReplyContainer.setVisibility(View.GONE);

            }

            // Set the finished uploaded message visible
            holder.llParent.setVisibility(View.VISIBLE);
            holder.ibPlayAudio.setEnabled(true);
            holder.tvTime.setText(android.text.format.DateFormat.format("hh:mm a", audioMessage.getMessageTime()));
            // The stored audio length is parsed as milliseconds. Example: "75000" gives " 1:15".
            holder.tvAudioDuration.setText(getAudioTime(Integer.parseInt(audioMessage.getAudioLength())));
            if (!audioMessage.getUserId().equals(currentUserId)) {

                holder.tvUserName.setText(audioMessage.getUserName());

            }
            holder.pbUploading.setVisibility(View.GONE);

            holder.ibPlayAudio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Audio whose phone path contains "ogg" goes through the one shared ExoPlayer.
                    // Everything else, a null phone path included, uses MediaPlayer through onPlay.
                    if (audioMessage.getPhoneFilePath() != null && audioMessage.getPhoneFilePath().contains("ogg")) {

                        // Source order for ogg: the downloaded copy, then the phone file (each
                        // only if non-empty), then the remote audio URL.
                        File outputFile = Common.getNewFile(context, "Audio", audioMessage.getKeyPath() != null ? audioMessage.getKeyPath() : audioMessage.getMessage_key());
                        File audioFile = new File(audioMessage.getPhoneFilePath() != null ? audioMessage.getPhoneFilePath() : "");
                        MediaItem mediaItem;
                        holder.playerView.setVisibility(View.VISIBLE);
                        // The shared player is created lazily and attached to this row's view. The
                        // previous row's view then no longer shows it.
                        if (player == null) player = new ExoPlayer.Builder(context).build();
                        holder.playerView.setPlayer(player);
                        if (outputFile.exists() && outputFile.length() > 0) {

                            mediaItem = MediaItem.fromUri(Uri.parse(outputFile.getAbsolutePath()));

                        } else if (audioFile.exists() && audioFile.length() > 0) {

                            mediaItem = MediaItem.fromUri(Uri.parse(audioFile.getAbsolutePath()));

                        } else {

                            mediaItem = MediaItem.fromUri(audioMessage.getAudioFile());

                        }
                        player.setMediaItem(mediaItem);
                        player.prepare();
                        player.setPlayWhenReady(true);
                        // Removing the old listener keeps the previous row's button from following
                        // this row's playback.
                        if (playerListener != null) player.removeListener(playerListener);
                        playerListener = new Player.Listener() {

                            @Override
                            public void onPlaybackStateChanged(int state) {

                                // STATE_ENDED restores the play icon and lets the screen sleep
                                // again. STATE_READY shows pause and keeps the screen on while
                                // audio plays.
                                if (state == Player.STATE_ENDED) {

                                    holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                                    chatPublicoFragment.clearFlags();

                                } else if (state == Player.STATE_READY) {

                                    holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_pause);
                                    chatPublicoFragment.keepScreenOn();

                                }

                            }

                        };
                        player.addListener(playerListener);

                    } else {

                        holder.playerView.setVisibility(View.GONE);
                        // The icon follows the shared flag before onPlay runs: true means this tap
                        // starts, so pause is shown. onPlay may override it when another row was
                        // playing.
                        if (mStartPlaying) {

                            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_pause);
                            chatPublicoFragment.keepScreenOn();

                        } else {

                            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);

                        }
                        onPlay(mStartPlaying, audioMessage, holder);

                    }

                }

            });

        }

    }

    /**
     * With no MediaPlayer it picks a source, prepares asynchronously, and starts in onPrepared.
     * With a paused player it resumes directly. Either way it takes audio focus and starts the
     * seek-bar loop, and the listeners below are set again on each call.
     */
    private void startPlaying(Message audioMessage, MessageViewHolder holder) {

        if (mediaPlayer == null) {

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {

                File outputFile = Common.getNewFile(context, "Audio", audioMessage.getKeyPath() != null ? audioMessage.getKeyPath() : audioMessage.getMessage_key());
                File audioFile = new File(audioMessage.getPhoneFilePath() != null ? audioMessage.getPhoneFilePath() : "");
                String audio;
                // Source order: the downloaded copy and the phone file (each only if non-empty),
                // then the audio URL, then the file path.
                if (outputFile.exists() && outputFile.length() > 0) {

                    audio = outputFile.getAbsolutePath();

                } else if (audioFile.exists() && audioFile.length() > 0) {

                    audio = audioFile.getAbsolutePath();

                } else if (audioMessage.getAudioFile() != null) {

                    audio = audioMessage.getAudioFile();

                } else {

                    audio = audioMessage.getFilePath();

                }

                // No source at all releases the new player and shows an error. onPlay then sees a
                // null player and leaves mStartPlaying true.
                if (audio == null) {

                    mediaPlayer.release();
                    mediaPlayer = null;
                    holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                    chatPublicoFragment.clearFlags();
                    Toast.makeText(context, context.getString(R.string.error_audio), Toast.LENGTH_LONG).show();
                    return;

                }
                // Uri.parse of an absolute path gives a URI with no scheme, which
                // MediaPlayer.setDataSource(Context, Uri) opens as a file path.
                mediaPlayer.setDataSource(context, Uri.parse(audio));
                mediaPlayer.prepareAsync();

            } catch (Exception e) {

                mediaPlayer.release();
                mediaPlayer = null;
                holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                chatPublicoFragment.clearFlags();
                Toast.makeText(context, context.getString(R.string.error_audio), Toast.LENGTH_LONG).show();
                return;

            }

        } else {

            mediaPlayer.start();
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            changeSeekBar(holder);

        }

        holder.sbAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags seek, so the progress updates from changeSeekBar do not feed
                // back into seekTo.
                if (fromUser && mediaPlayer != null) {

                    mediaPlayer.seekTo(progress);

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }

        });
        mediaPlayer.setOnPreparedListener(mp -> {

            // Starts from the bar's current progress, so a position dragged before preparation
            // finished is kept; after a completion the bar is back at 0.
            mediaPlayer.seekTo(holder.sbAudio.getProgress());
            mediaPlayer.start();
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // The seek bar's range is the track length in milliseconds, the same unit seekTo and
            // getCurrentPosition use.
            holder.sbAudio.setMax(mp.getDuration());
            changeSeekBar(holder);

        });
        mediaPlayer.setOnCompletionListener(mp -> {

            // Completion releases the player and puts the row back to its idle state: play icon,
            // bar at 0, full length on the label. mStartPlaying returns to true, so the next tap
            // starts from the beginning.
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(runnable);
            holder.sbAudio.setOnSeekBarChangeListener(null);
            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
            holder.sbAudio.setProgress(0);
            holder.tvAudioDuration.setText(getAudioTime(playingAudioLength));
            if (mAudioManager != null) mAudioManager.abandonAudioFocus(null);
            chatPublicoFragment.clearFlags();
            mStartPlaying = true;

        });

    }

    /**
     * Sets the bar to the current position and, while playing, posts itself with no delay. It
     * therefore runs on each pass of the main loop until the player pauses, stops or is released.
     * Each pass also writes the elapsed time into the duration label.
     */
    private void changeSeekBar(MessageViewHolder holder) {

        if (mediaPlayer != null) holder.sbAudio.setProgress(mediaPlayer.getCurrentPosition());
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {

            runnable = new Runnable() {

                @Override
                public void run() {

                    changeSeekBar(holder);
                    holder.tvAudioDuration.setText(getAudioTime(mediaPlayer.getCurrentPosition()));

                }

            };
            handler.postDelayed(runnable, 0);

        }

    }

    /**
     * Starts, pauses or switches MediaPlayer playback. Example: row 3 is playing and row 7 is
     * tapped. Row 3's player is released and its row reset, start is forced to true, and row 7
     * becomes the playing row.
     */
    private void onPlay(boolean start, Message audioMessage, MessageViewHolder holder) {

        if (mediaPlayer != null && playingPosition != holder.getAdapterPosition()) {

            stopPlaying(playingHolder);
            playingHolder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
            playingHolder.tvAudioDuration.setText(getAudioTime(playingAudioLength));
            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_pause);
            start = true;

        }
        if (start) {

            playingPosition = holder.getAdapterPosition();
            // The length is saved here so stop and completion can put the full duration back on
            // this row's label.
            playingAudioLength = Integer.parseInt(audioMessage.getAudioLength());
            playingHolder = holder;
            startPlaying(audioMessage, holder);
            // After a successful start the player exists, so the next tap pauses. After a failed
            // start it is null, so the next tap tries to start again.
            mStartPlaying = mediaPlayer == null;

        } else {

            chatPublicoFragment.clearFlags();
            pausePlaying(holder);
            mStartPlaying = true;

        }

    }

    /**
     * Releases the player and resets the given row's icon, bar and seek listener, and gives up
     * audio focus. The duration label is left to the caller.
     */
    private void stopPlaying(MessageViewHolder holder) {

        if (mediaPlayer != null) {

            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(runnable);
            holder.sbAudio.setOnSeekBarChangeListener(null);
            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
            holder.sbAudio.setProgress(0);
            if (mAudioManager != null) mAudioManager.abandonAudioFocus(null);

        }

    }

    /**
     * Releases both players and resets the playing row, if any, to its full length. The next ogg
     * tap builds a new ExoPlayer, and the next MediaPlayer tap starts from the beginning.
     */
    public void stopMediaPlayer() {

        if (mediaPlayer != null) {

            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(runnable);
            mStartPlaying = true;
            if (playingHolder != null) {

                playingHolder.sbAudio.setOnSeekBarChangeListener(null);
                playingHolder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                playingHolder.sbAudio.setProgress(0);
                playingHolder.tvAudioDuration.setText(getAudioTime(playingAudioLength));

            }
            if (mAudioManager != null) mAudioManager.abandonAudioFocus(null);

        }
        if (player != null) {

            player.release();
            player = null;

        }

    }

    /**
     * Pausing keeps the MediaPlayer, so the next start goes through startPlaying's resume branch.
     * A pause request for a different row stops the playing row instead.
     */
    private void pausePlaying(MessageViewHolder holder) {

        if (mediaPlayer != null) {

            if (playingPosition == holder.getAdapterPosition()) {
                mediaPlayer.pause();
                handler.removeCallbacks(runnable);
                holder.sbAudio.setOnSeekBarChangeListener(null);
                holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                mStartPlaying = true;
                if (mAudioManager != null) mAudioManager.abandonAudioFocus(null);

            } else {

                stopPlaying(playingHolder);

            }

        }

    }

    /**
     * Formats milliseconds as minutes and seconds, with minutes padded to two characters. Example:
     * 75000 ms gives 1 minute and 75 − 60 = 15 seconds, shown as " 1:15".
     */
    private String getAudioTime(int millis) {

        return String.format(Locale.getDefault(), "%2d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

    }

    private void uploadAudio(Message message, MessageViewHolder holder) {

        // Display the length of the audio
        holder.tvAudioDuration.setText(getAudioTime(Integer.parseInt(message.getAudioLength())));
        // Get the message reference and its key
        DatabaseReference messageRef = FirebaseDatabase.getInstance().getReference().child("Chats").child(message.getReceiverId()).child(message.getMessage_key());
        // The key names both the storage object and the audioUploadingList entry, so it is
        // captured before any async step.
        final String audioMessageKey = message.getMessage_key();
        File audioFileAux = new File(message.getAudioFile());
        // An empty or missing recording has length 0 and stops here, before the spinner is shown.
        if (audioFileAux.length() == 0) return;
        Uri audioFileUri = Uri.fromFile(new File(message.getAudioFile()));
        final StorageMetadata metadata = new StorageMetadata.Builder().setContentType("audio/m4a").build();
        holder.pbUploading.setVisibility(View.VISIBLE);
        // The spinner is shown before this check, so a rebind during an upload still shows
        // progress without starting a second upload.
        if (audioUploadingList.contains(audioMessageKey)) return;
        audioUploadingList.add(audioMessageKey);
        final StorageReference audioStorageRef = FirebaseStorage.getInstance().getReference().child("Radio Stations").child(radioId).child("Audios").child(audioMessageKey);
        // Upload, then fetch the download URL. A failed upload returns no URL task, and the
        // completion handler below takes its failure branch.
        audioStorageRef.putFile(audioFileUri, metadata).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {

            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {

                if (!task.isSuccessful()) return null;
                return audioStorageRef.getDownloadUrl();

            }

        }).addOnCompleteListener(new OnCompleteListener<Uri>() {

            @Override
            public void onComplete(@NonNull Task<Uri> task) {

                // The key is removed on success and on failure, so a failed upload can be retried
                // on the next bind.
                audioUploadingList.remove(audioMessageKey);
                if (task.isSuccessful()) {

                    holder.pbUploading.setVisibility(View.GONE);
                    Uri downloadUri = task.getResult();
                    // The local recording path moves to the phone path, and the download URL
                    // becomes both the audio file and the file path. The message is then marked
                    // uploaded and written to Chats/<receiver>/<key>.
                    message.setPhoneFilePath(message.getAudioFile());
                    message.setAudioFile(downloadUri.toString());
                    message.setFilePath(message.getAudioFile());
                    message.setUploaded(true);
                    messageRef.setValue(message);
                    File auxFile = new File(message.getPhoneFilePath());
                    // Only once the recording itself is deleted does this clear the Audio
                    // directory of the recorder's older files (named "CM_" and the time when no
                    // message key is given), and rescans each so the media store drops it.
                    // Downloaded copies, named after their message keys, stay.
                    if (auxFile.delete()) {

                        File fileDir = Common.getFileDir(context, "Audio");
                        if (fileDir.isDirectory()) {
                            String[] children = fileDir.list();
                            if (children != null && children.length > 0) {

                                for (String child : children) {

                                    File file = new File(fileDir, child);
                                    // compareTo is plain string order, so "older" means sorting
                                    // before the deleted recording's name.
                                    if (child.startsWith("CM_") && child.compareTo(auxFile.getName()) < 0 && file.delete()) {

                                        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);

                                    }

                                }

                            }

                        }
                        // Rescans the deleted recording's own path so the media store drops it
                        // too.
                        MediaScannerConnection.scanFile(context, new String[]{message.getPhoneFilePath()}, null, null);

                    }

                } else {

                    holder.pbUploading.setVisibility(View.GONE);
                    Toast.makeText(context, context.getString(R.string.error_audio), Toast.LENGTH_LONG).show();

                }
            }

        });

    }

    /**
     * Returns the same codes as getItemViewType, so every row of one kind reports the same id.
     */
    @Override
    public long getItemId(int position) {

        if (userMessagesList.get(position).getType().equals("SongRequest")) {

            return SONG_REQUEST;

        } else if (userMessagesList.get(position).getUserId().equals(currentUserId)) {

            switch (userMessagesList.get(position).getType()) {

                case "Audio":
                    return SENT_AUDIO;

                case "Text":
                    return SENT_MESSAGE;

                case "Picture":
                case "TextPicture":
                    return SENT_PICTURE;

                case "Gif":
                case "TextGif":
                    return SENT_GIF;

                default:
                    return SENT_VIDEO;

            }

        }

        switch (userMessagesList.get(position).getType()) {

            case "Audio":
                return RECEIVED_AUDIO;

            case "Text":
                return RECEIVED_MESSAGE;

            case "Picture":
            case "TextPicture":
                return RECEIVED_PICTURE;

            case "Gif":
            case "TextGif":
                return RECEIVED_GIF;

            default:
                return RECEIVED_VIDEO;

        }

    }

    @Override
    public int getItemCount() {
        return userMessagesList.size();
    }

    /**
     * Callbacks to the fragment for reply, jump to a quoted message, and edit.
     */
    public interface OnItemClickListener {

        void onItemClick(Message message, int position);

        void onReplyClick(int originalPosition, String messageKey);

        void onEdit(Message message, int position);

    }

    /**
     * Picks the lookup method from the inflated root's id, so each holder sets only the fields its
     * layout has and leaves the rest null. This is why the bind code checks llTrans, tvOriginal,
     * tvViewEdit and imgVideo for null.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {

        // Class variables for the message_received text views
        TextView messageUser, messageText, messageTime;
        // Class variable for the message request text view
        TextView tvMessage, tvTime;
        // Class variables for the media item lists
        TextView tvAudioDuration, tvDate, tvUserName, replyMessage, tvReplyName, tvUploadProgress, tvMessageTime, lblVideoLength, tvViewEdit, tvOriginal, tvTrans, tvHideTrans, tvGiphy, tvMsg;
        SeekBar sbAudio;
        ImageButton ibPlayAudio, ibOptions, ibPlayGif;
        ImageView ivReplyMedia, ivDownloadVideo, imgVideo, imgPlay, ivPicture;
        RelativeLayout rlReplyContainer, rlMessageTimeParent;
        ProgressBar pbUploading;
        LinearLayout llParent, llMessageParent, llTrans, llTransLoad;
        View highlightView;
        PlayerView playerView;

        MessageViewHolder(View itemView) {
            super(itemView);

            // Each layout's root id must match one of these ids; otherwise every field stays null.
            int id = itemView.getId();
            if (id == R.id.songRequest_llParent) {

                getRequestLayout(itemView);

            } else if (id == R.id.item_sent_layout) {

                getItemSentLayout(itemView);

            } else if (id == R.id.item_received_layout) {

                getItemReceivedLayout(itemView);

            } else if (id == R.id.audioSent_llParent) {

                getAudioSentLayout(itemView);

            } else if (id == R.id.audioReceived_llParent) {

                getAudioReceivedLayout(itemView);

            } else if (id == R.id.pictureSent_llParent) {

                getPictureSentLayout(itemView);

            } else if (id == R.id.pictureReceived_llParent) {

                getPictureReceivedLayout(itemView);

            } else if (id == R.id.videoSent_llParent) {

                getVideoSentLayout(itemView);

            } else if (id == R.id.videoReceived_llParent) {

                getVideoReceivedLayout(itemView);

            }

        }

        /**
         * The song-request layout has only these six views. It has no reply container and no
         * translation or edit views.
         */
        private void getRequestLayout(View itemView) {

            llParent = itemView.findViewById(R.id.songRequest_llParent);
            tvDate = itemView.findViewById(R.id.songRequest_tvDate);
            tvMessage = itemView.findViewById(R.id.songRequest_tvRequestInfo);
            tvTime = itemView.findViewById(R.id.songRequest_tvTime);
            highlightView = itemView.findViewById(R.id.songRequest_highlightView);
            ibOptions = itemView.findViewById(R.id.songRequest_ibOptions);

        }

        private void getVideoReceivedLayout(View itemView) {

            tvUserName = itemView.findViewById(R.id.videoReceived_tvUserName);
            llParent = itemView.findViewById(R.id.videoReceived_llParent);
            tvDate = itemView.findViewById(R.id.videoReceived_tvDate);
            imgVideo = itemView.findViewById(R.id.videoReceived_ivVideo);
            imgPlay = itemView.findViewById(R.id.videoReceived_ivPlayVideo);
            pbUploading = itemView.findViewById(R.id.videoReceived_progressBar);
            lblVideoLength = itemView.findViewById(R.id.videoReceived_tvVideoLength);
            tvMessageTime = itemView.findViewById(R.id.videoReceived_tvMessageTime);
            rlMessageTimeParent = itemView.findViewById(R.id.videoReceived_rlMessagePlusTimeParent);
            tvMessage = itemView.findViewById(R.id.videoReceived_tvMessage);
            tvTime = itemView.findViewById(R.id.videoReceived_tvTime);
            tvUploadProgress = itemView.findViewById(R.id.videoReceived_tvUploadProgress);
            rlReplyContainer = itemView.findViewById(R.id.videoReceived_rlReply);
            // Reply views start hidden, and setupReplyContainer shows them only for replies.
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = itemView.findViewById(R.id.videoReceived_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = itemView.findViewById(R.id.videoReceived_tvReplyMessage);
            tvReplyName = itemView.findViewById(R.id.videoReceived_tvReplyName);
            highlightView = itemView.findViewById(R.id.videoReceived_highlightView);
            ivDownloadVideo = itemView.findViewById(R.id.videoReceived_ivDownloadVideo);
            ibOptions = itemView.findViewById(R.id.videoReceived_ibOptions);
            tvViewEdit = itemView.findViewById(R.id.videoReceived_tvViewEdit);
            tvOriginal = itemView.findViewById(R.id.videoReceived_tvOriginal);
            llTrans = itemView.findViewById(R.id.videoReceived_llTrans);
            tvTrans = itemView.findViewById(R.id.videoReceived_tvTrans);
            tvHideTrans = itemView.findViewById(R.id.videoReceived_tvHideTrans);
            llTransLoad = itemView.findViewById(R.id.videoReceived_llTransLoad);
            tvMsg = itemView.findViewById(R.id.videoReceived_tvMsg);

        }

        private void getVideoSentLayout(View itemView) {

            llParent = itemView.findViewById(R.id.videoSent_llParent);
            tvDate = itemView.findViewById(R.id.videoSent_tvDate);
            imgVideo = itemView.findViewById(R.id.videoSent_ivVideo);
            imgPlay = itemView.findViewById(R.id.videoSent_ivPlayVideo);
            pbUploading = itemView.findViewById(R.id.videoSent_progressBar);
            lblVideoLength = itemView.findViewById(R.id.videoSent_tvVideoLength);
            tvMessageTime = itemView.findViewById(R.id.videoSent_tvMessageTime);
            rlMessageTimeParent = itemView.findViewById(R.id.videoSent_rlMessagePlusTimeParent);
            tvMessage = itemView.findViewById(R.id.videoSent_tvMessage);
            tvTime = itemView.findViewById(R.id.videoSent_tvTime);
            tvUploadProgress = itemView.findViewById(R.id.videoSent_tvUploadProgress);
            rlReplyContainer = itemView.findViewById(R.id.videoSent_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = itemView.findViewById(R.id.videoSent_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = itemView.findViewById(R.id.videoSent_tvReplyMessage);
            tvReplyName = itemView.findViewById(R.id.videoSent_tvReplyName);
            highlightView = itemView.findViewById(R.id.videoSent_highlightView);
            ivDownloadVideo = itemView.findViewById(R.id.videoSent_ivDownloadVideo);
            ibOptions = itemView.findViewById(R.id.videoSent_ibOptions);
            tvViewEdit = itemView.findViewById(R.id.videoSent_tvViewEdit);
            tvOriginal = itemView.findViewById(R.id.videoSent_tvOriginal);
            llTrans = itemView.findViewById(R.id.videoSent_llTrans);
            tvTrans = itemView.findViewById(R.id.videoSent_tvTrans);
            tvHideTrans = itemView.findViewById(R.id.videoSent_tvHideTrans);
            llTransLoad = itemView.findViewById(R.id.videoSent_llTransLoad);
            tvMsg = itemView.findViewById(R.id.videoSent_tvMsg);

        }

        private void getPictureReceivedLayout(View itemView) {

            pbUploading = itemView.findViewById(R.id.pictureReceived_progressBar);
            ivPicture = itemView.findViewById(R.id.pictureReceived_ivPicture);
            tvMessage = itemView.findViewById(R.id.pictureReceived_tvMessage);
            tvTime = itemView.findViewById(R.id.pictureReceived_tvTime);
            tvUserName = itemView.findViewById(R.id.pictureReceived_tvUserName);
            tvDate = itemView.findViewById(R.id.pictureReceived_tvDate);
            tvMessageTime = itemView.findViewById(R.id.pictureReceived_tvPicTime);
            rlMessageTimeParent = itemView.findViewById(R.id.pictureReceived_rlMessageTimeParent);
            llParent = itemView.findViewById(R.id.pictureReceived_llParent);
            rlReplyContainer = itemView.findViewById(R.id.pictureReceived_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = itemView.findViewById(R.id.pictureReceived_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = itemView.findViewById(R.id.pictureReceived_tvReplyMessage);
            tvReplyName = itemView.findViewById(R.id.pictureReceived_tvReplyName);
            highlightView = itemView.findViewById(R.id.pictureReceived_highlightView);
            tvGiphy = itemView.findViewById(R.id.pictureReceived_tvGiphyCredit);
            // The GIF credit starts hidden, and only the GIF paths show it.
            tvGiphy.setVisibility(View.GONE);
            ibPlayGif = itemView.findViewById(R.id.pictureReceived_ibPlayGif);
            ibOptions = itemView.findViewById(R.id.pictureReceived_ibOptions);
            tvViewEdit = itemView.findViewById(R.id.pictureReceived_tvViewEdit);
            tvOriginal = itemView.findViewById(R.id.pictureReceived_tvOriginal);
            llTrans = itemView.findViewById(R.id.pictureReceived_llTrans);
            tvTrans = itemView.findViewById(R.id.pictureReceived_tvTrans);
            tvHideTrans = itemView.findViewById(R.id.pictureReceived_tvHideTrans);
            llTransLoad = itemView.findViewById(R.id.pictureReceived_llTransLoad);
            tvMsg = itemView.findViewById(R.id.pictureReceived_tvMsg);

        }

        private void getPictureSentLayout(View itemView) {

            pbUploading = itemView.findViewById(R.id.pictureSent_progressBar);
            ivPicture = itemView.findViewById(R.id.pictureSent_ivPicture);
            tvMessage = itemView.findViewById(R.id.pictureSent_tvMessage);
            tvTime = itemView.findViewById(R.id.pictureSent_tvTime);
            tvDate = itemView.findViewById(R.id.pictureSent_tvDate);
            tvMessageTime = itemView.findViewById(R.id.pictureSent_tvPicTime);
            rlMessageTimeParent = itemView.findViewById(R.id.pictureSent_rlMessageTimeParent);
            llParent = itemView.findViewById(R.id.pictureSent_llParent);
            rlReplyContainer = itemView.findViewById(R.id.pictureSent_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = itemView.findViewById(R.id.pictureSent_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = itemView.findViewById(R.id.pictureSent_tvReplyMessage);
            tvReplyName = itemView.findViewById(R.id.pictureSent_tvReplyName);
            highlightView = itemView.findViewById(R.id.pictureSent_highlightView);
            tvGiphy = itemView.findViewById(R.id.pictureSent_tvGiphyCredit);
            tvGiphy.setVisibility(View.GONE);
            ibPlayGif = itemView.findViewById(R.id.pictureSent_ibPlayGif);
            ibOptions = itemView.findViewById(R.id.pictureSent_ibOptions);
            tvViewEdit = itemView.findViewById(R.id.pictureSent_tvViewEdit);
            tvOriginal = itemView.findViewById(R.id.pictureSent_tvOriginal);
            llTrans = itemView.findViewById(R.id.pictureSent_llTrans);
            tvTrans = itemView.findViewById(R.id.pictureSent_tvTrans);
            tvHideTrans = itemView.findViewById(R.id.pictureSent_tvHideTrans);
            llTransLoad = itemView.findViewById(R.id.pictureSent_llTransLoad);
            tvMsg = itemView.findViewById(R.id.pictureSent_tvMsg);

        }

        private void getAudioReceivedLayout(View itemView) {

            pbUploading = itemView.findViewById(R.id.audioReceived_pbAudioUploading);
            tvUserName = itemView.findViewById(R.id.audioReceived_tvUserName);
            tvTime = itemView.findViewById(R.id.audioReceived_tvTime);
            ibPlayAudio = itemView.findViewById(R.id.audioReceived_imgBtnPlay);
            tvDate = itemView.findViewById(R.id.audioReceived_tvDate);
            sbAudio = itemView.findViewById(R.id.audioReceived_sbAudio);
            tvAudioDuration = itemView.findViewById(R.id.audioReceived_tvAudioDuration);
            llParent = itemView.findViewById(R.id.audioReceived_llParent);
            rlReplyContainer = itemView.findViewById(R.id.audioReceived_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = itemView.findViewById(R.id.audioReceived_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = itemView.findViewById(R.id.audioReceived_tvReplyMessage);
            tvReplyName = itemView.findViewById(R.id.audioReceived_tvReplyName);
            highlightView = itemView.findViewById(R.id.audioReceived_highlightView);
            playerView = itemView.findViewById(R.id.audioReceived_playerView);
            // Each audio row's PlayerView starts hidden, and is shown only when an ogg file is
            // played on that row.
            playerView.setVisibility(View.GONE);
            ibOptions = itemView.findViewById(R.id.audioReceived_ibOptions);

        }

        private void getAudioSentLayout(View itemView) {

            pbUploading = itemView.findViewById(R.id.audioSent_pbAudioUploading);
            tvTime = itemView.findViewById(R.id.audioSent_tvTime);
            ibPlayAudio = itemView.findViewById(R.id.audioSent_imgBtnPlay);
            tvDate = itemView.findViewById(R.id.audioSent_tvDate);
            sbAudio = itemView.findViewById(R.id.audioSent_sbAudio);
            tvAudioDuration = itemView.findViewById(R.id.audioSent_tvAudioDuration);
            llParent = itemView.findViewById(R.id.audioSent_llParent);
            rlReplyContainer = itemView.findViewById(R.id.audioSent_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = itemView.findViewById(R.id.audioSent_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = itemView.findViewById(R.id.audioSent_tvReplyMessage);
            tvReplyName = itemView.findViewById(R.id.audioSent_tvReplyName);
            highlightView = itemView.findViewById(R.id.audioSent_highlightView);
            playerView = itemView.findViewById(R.id.audioSent_playerView);
            playerView.setVisibility(View.GONE);
            ibOptions = itemView.findViewById(R.id.audioSent_ibOptions);

        }

        private void getItemReceivedLayout(View itemView) {

            // The received text layout is the only one with messageUser, which initTextMessage
            // fills with the colored sender name.
            messageUser = itemView.findViewById(R.id.itemReceived_tvName);
            messageTime = itemView.findViewById(R.id.itemReceived_tvTime);
            messageText = itemView.findViewById(R.id.itemReceived_tvMessage);
            tvDate = itemView.findViewById(R.id.itemReceived_tvDate);
            llParent = itemView.findViewById(R.id.item_received_layout);
            rlReplyContainer = itemView.findViewById(R.id.itemReceived_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = itemView.findViewById(R.id.itemReceived_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = itemView.findViewById(R.id.itemReceived_tvReplyMessage);
            tvReplyName = itemView.findViewById(R.id.itemReceived_tvReplyName);
            highlightView = itemView.findViewById(R.id.itemReceived_highlightView);
            llMessageParent = itemView.findViewById(R.id.messageReceived_rlMessageParent);
            ibOptions = itemView.findViewById(R.id.itemReceived_ibOptions);
            tvViewEdit = itemView.findViewById(R.id.itemReceived_tvViewEdit);
            tvOriginal = itemView.findViewById(R.id.itemReceived_tvOriginal);
            llTrans = itemView.findViewById(R.id.itemReceived_llTrans);
            tvTrans = itemView.findViewById(R.id.itemReceived_tvTrans);
            tvHideTrans = itemView.findViewById(R.id.itemReceived_tvHideTrans);
            llTransLoad = itemView.findViewById(R.id.itemReceived_llTransLoad);
            tvMsg = itemView.findViewById(R.id.itemReceived_tvMsg);

        }

        /**
         * Same as the received text layout minus the sender name, since sent rows are always the
         * current user's.
         */
        private void getItemSentLayout(View itemView) {

            messageTime = itemView.findViewById(R.id.itemSent_tvTime);
            messageText = itemView.findViewById(R.id.itemSent_tvMessage);
            tvDate = itemView.findViewById(R.id.list_item_sent_tvDate);
            llParent = itemView.findViewById(R.id.item_sent_layout);
            rlReplyContainer = itemView.findViewById(R.id.itemSent_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = itemView.findViewById(R.id.itemSent_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = itemView.findViewById(R.id.itemSent_tvReplyMessage);
            tvReplyName = itemView.findViewById(R.id.itemSent_tvReplyName);
            highlightView = itemView.findViewById(R.id.itemSent_highlightView);
            llMessageParent = itemView.findViewById(R.id.itemSent_llMessageParent);
            ibOptions = itemView.findViewById(R.id.itemSent_ibOptions);
            tvViewEdit = itemView.findViewById(R.id.itemSent_tvViewEdit);
            tvOriginal = itemView.findViewById(R.id.itemSent_tvOriginal);
            llTrans = itemView.findViewById(R.id.itemSent_llTrans);
            tvTrans = itemView.findViewById(R.id.itemSent_tvTrans);
            tvHideTrans = itemView.findViewById(R.id.itemSent_tvHideTrans);
            llTransLoad = itemView.findViewById(R.id.itemSent_llTransLoad);
            tvMsg = itemView.findViewById(R.id.itemSent_tvMsg);

        }

    }
}
