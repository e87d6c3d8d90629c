/*
 * Binds a private chat's messages to RecyclerView rows: getItemViewType picks one of eleven view
 * types from the call-note flag, the sender and the type string, onCreateViewHolder inflates one
 * of nine layouts, and onBindViewHolder routes each message to a type-specific setup method. Rows
 * call PrivateChatActivity for permissions, selection, forwarding, deleting and unread counts, and
 * report taps through OnItemClickListener. Pending media goes through MyUploadService or, for
 * audio, straight to Firebase, so setFriendId, setFriendReferences and setUserInfo must run before
 * binding. Translation, selection and upload state lives in lists keyed by message key so recycled
 * holders redraw correctly, and audio plays through one shared MediaPlayer or ExoPlayer.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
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
import app.zenteno.com.chatmurcianys.activities.PrivateChatActivity;
import app.zenteno.com.chatmurcianys.activities.VideoPlayerActivity;
import app.zenteno.com.chatmurcianys.activities.ViewImageActivity;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.aghajari.emojiview.AXEmojiUtils;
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

public class PrivateMessageAdapter extends RecyclerView.Adapter<PrivateMessageAdapter.MessageViewHolder> {

	private static final String TAG = "PrivateMessageAdapter";
	/**
	 * These three are static, so they are shared by every instance of the adapter. handler posts
	 * the seek bar refresh loop from changeSeekBar, and runnable holds the last posted refresh so
	 * it can be removed when playback stops, pauses or completes.
	 */
	private static Handler handler = new Handler();
	private static Runnable runnable;
	/**
	 * Tells onPlay whether the next MediaPlayer tap should start or pause. It is true while
	 * nothing plays, false after a start that left a live player, and reset to true on pause,
	 * completion, stop and release.
	 */
	private static boolean mStartPlaying = true;
	/**
	 * Message keys picked in action mode. onBindViewHolder reads it to choose each row's highlight
	 * colour and empties it whenever a row binds while the activity is not in action mode.
	 */
	private final ArrayList<String> selectedMessagesIdList = new ArrayList<>();
	/**
	 * getItemViewType returns these values and onCreateViewHolder switches on them; pictures and
	 * GIFs of the same direction share one image layout, so the eleven types map onto nine
	 * layouts.
	 */
	private final int SENT_MESSAGE = 0, RECEIVED_MESSAGE = 1, SENT_AUDIO = 2, RECEIVED_AUDIO = 3, RECEIVED_PICTURE = 4, SENT_PICTURE = 5, RECEIVED_VIDEO = 6, SENT_VIDEO = 7, SENT_GIF = 8,
			RECEIVED_GIF = 9, CALL_NOTE = 10;
	/**
	 * Held by reference, not copied; every adapter position indexes straight into this list, so
	 * the caller must notify the adapter after changing it.
	 */
	private final List<Message> userMessagesList;
	private final OnItemClickListener listener;
	/**
	 * One ML Kit language identifier reused for every row, both for the automatic check in
	 * initTranslate and again inside translateText.
	 */
	private final LanguageIdentifier languageIdentifier;
	/**
	 * Language codes of translation models known to be on the device. Filled asynchronously by
	 * getInstalledLanguages and extended after each successful model download, it lets
	 * detectTransAction translate without checking Wi-Fi.
	 */
	private final List<String> installedLanguages = new ArrayList<>();
	/**
	 * Keys whose translation is in progress; initTranslate shows the spinner for them, and every
	 * finishing path of a translation removes the key again.
	 */
	private final List<String> transLoadingList = new ArrayList<>();
	/**
	 * Keys whose translated panel should be shown; a key is added after a successful translation
	 * and removed when the user hides the panel.
	 */
	private final List<String> translatedList = new ArrayList<>();
	/**
	 * Keys whose translation the user hid; initTranslate skips automatic translation for them so
	 * the panel does not reappear.
	 */
	private final List<String> hiddenTransList = new ArrayList<>();
	/**
	 * Keys whose audio upload has started. It blocks a second upload when the same row rebinds;
	 * the key is removed only when the upload fails, so a failed upload can be retried on the next
	 * bind.
	 */
	private final List<String> uploadingAudioList = new ArrayList<>();
	/**
	 * The listener currently attached to the shared ExoPlayer; it is removed before a new one is
	 * added so only the latest tapped row reacts to state changes.
	 */
	private Player.Listener playerListener;
	/**
	 * Built by shareContent and then finished by shareGif or downloadFireBaseMedia, sometimes
	 * inside a download callback, so a second share started before the first completes replaces
	 * this intent.
	 */
	private Intent sharingIntent;
	private PrivateChatActivity privateChatActivity;
	private DatabaseReference friendBookmarkRef, friendChatRef;
	/**
	 * Local copy of the selection mode, set by startActionMode and cleared on any bind while the
	 * activity reports it is not in action mode; taps on media, the options popup and GIF replay
	 * check it.
	 */
	private boolean isInActionMode;
	private String currentUserId, userName, userEmail, userImage;
	private ClipboardManager myClipboard;
	private String friendId;
	private Context context;
	private AudioManager mAudioManager;
	/**
	 * setDialog builds the progress dialog lazily from builder; a null builder means the next show
	 * must create a new dialog.
	 */
	private Dialog dialog;
	private AlertDialog.Builder builder;
	/**
	 * Content URI of the last media file handed to a share chooser.
	 */
	private Uri uri;
	/**
	 * The MediaPlayer used for non-ogg audio. It is null when nothing is loaded, created by
	 * startPlaying and released on completion, on stop and in stopMediaPlayer.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * One ExoPlayer for ogg audio, created lazily on the first ogg tap and released only in
	 * stopMediaPlayer.
	 */
	private ExoPlayer player;
	/**
	 * playingPosition is the adapter position of the MediaPlayer row, -1 before any playback;
	 * playingAudioLength is that message's stored length in milliseconds, used to restore its time
	 * label when it stops.
	 */
	private int playingPosition = -1, playingAudioLength;
	/**
	 * Holder of the row that owns the MediaPlayer, so onPlay and stopMediaPlayer can reset its
	 * icon, seek bar and time after it has scrolled or another row is tapped.
	 */
	private MessageViewHolder playingHolder = null;
	
	/**
	 * The context is cast to PrivateChatActivity, so any other context throws ClassCastException
	 * here. A null user id falls back to the signed-in Firebase user, and the query for downloaded
	 * translation models starts at once without waiting.
	 */
	public PrivateMessageAdapter(List<Message> userMessagesList, String currentUserId, Context context, OnItemClickListener listener) {
		
		this.userMessagesList = userMessagesList;
		this.listener = listener;
		this.context = context;
		this.privateChatActivity = (PrivateChatActivity) context;
		this.currentUserId = currentUserId;
		
		if (currentUserId == null) {
			this.currentUserId = FirebaseAuth.getInstance()
											 .getUid();
		}
		
		this.myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		this.languageIdentifier = LanguageIdentification.getClient();
		getInstalledLanguages();
	}
	
	/**
	 * Adds each downloaded translation model's language code when the query succeeds. Until then,
	 * or if it fails, the list stays empty and early translations take the Wi-Fi or
	 * download-dialog route in detectTransAction.
	 */
	private void getInstalledLanguages() {
		RemoteModelManager.getInstance()
						  .getDownloadedModels(TranslateRemoteModel.class)
						  .addOnSuccessListener(new OnSuccessListener<Set<TranslateRemoteModel>>() {
							  @Override
							  public void onSuccess(final Set<TranslateRemoteModel> models) {
								  if (models.size() > 0) {
									  for (TranslateRemoteModel model : models) {
										  installedLanguages.add(model.getLanguage());
									  }
								  }
							  }
						  });
	}
	
	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}

	/**
	 * Uses the same mapping as getItemViewType, so the returned id names the row kind, not the
	 * individual message.
	 */
	@Override
	public long getItemId(int position) {
		
		if (userMessagesList.get(position)
							.isNote()) {
			return CALL_NOTE;
		}
		if (userMessagesList.get(position)
							.getUserId()
							.equals(FirebaseAuth.getInstance()
												.getUid())) {

			switch (userMessagesList.get(position)
									.getType()) {

				case "Audio":
					return SENT_AUDIO;
				case "Text":
					return SENT_MESSAGE;
				case "Gif":
				case "TextGif":
					return SENT_GIF;
				case "Video":
				case "TextVideo":
					return SENT_VIDEO;
				case "TextPicture":
				case "Picture":
					return SENT_PICTURE;
				default:
					return SENT_VIDEO;
			}
		} else {
			switch (userMessagesList.get(position)
									.getType()) {
				case "Audio":
					return RECEIVED_AUDIO;
				case "Text":
					return RECEIVED_MESSAGE;
				case "Gif":
				case "TextGif":
					return RECEIVED_GIF;
				case "Video":
				case "TextVideo":
					return RECEIVED_VIDEO;
				case "TextPicture":
				case "Picture":
					return RECEIVED_PICTURE;
				default:
					return RECEIVED_VIDEO;
			}
		}
	}
	
	/**
	 * Call notes are checked first. Otherwise the sender is compared with the signed-in Firebase
	 * uid rather than the currentUserId field, and the type string picks the kind; paired types
	 * share a kind, and any unlisted type gets the video kind. Example: a "TextGif" from the
	 * friend returns RECEIVED_GIF, 9.
	 */
	@Override
	public int getItemViewType(int position) {
		
		if (userMessagesList.get(position)
							.isNote()) {
			return CALL_NOTE;
		}
		if (userMessagesList.get(position)
							.getUserId()
							.equals(FirebaseAuth.getInstance()
												.getUid())) {

			switch (userMessagesList.get(position)
									.getType()) {
				case "Audio":
					return SENT_AUDIO;
				case "Text":
					return SENT_MESSAGE;
				case "Gif":
				case "TextGif":
					return SENT_GIF;
				case "Video":
				case "TextVideo":
					return SENT_VIDEO;
				case "TextPicture":
				case "Picture":
					return SENT_PICTURE;
				default:
					return SENT_VIDEO;
			}
		} else {
			switch (userMessagesList.get(position)
									.getType()) {
				case "Audio":
					return RECEIVED_AUDIO;
				case "Text":
					return RECEIVED_MESSAGE;
				case "Gif":
				case "TextGif":
					return RECEIVED_GIF;
				case "Video":
				case "TextVideo":
					return RECEIVED_VIDEO;
				case "TextPicture":
				case "Picture":
					return RECEIVED_PICTURE;
				default:
					return RECEIVED_VIDEO;
			}
		}
	}
	
	/**
	 * Each view type inflates its own layout; MessageViewHolder then reads the inflated root's id
	 * to decide which child views to look up, so every layout's root id must match one of its
	 * branches.
	 */
	@Override
	public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = null;
		switch (viewType) {
			case SENT_MESSAGE:
				view = LayoutInflater.from(viewGroup.getContext())
									 .inflate(R.layout.list_msg_text_out, viewGroup, false);
				break;
			case RECEIVED_MESSAGE:
				view = LayoutInflater.from(viewGroup.getContext())
									 .inflate(R.layout.list_msg_text_in, viewGroup, false);
				break;
			case SENT_AUDIO:
				view = LayoutInflater.from(viewGroup.getContext())
									 .inflate(R.layout.list_msg_audio_out, viewGroup, false);
				break;
			case RECEIVED_AUDIO:
				view = LayoutInflater.from(viewGroup.getContext())
									 .inflate(R.layout.list_msg_audio_in, viewGroup, false);
				break;
			case RECEIVED_PICTURE:
			case RECEIVED_GIF:
				view = LayoutInflater.from(viewGroup.getContext())
									 .inflate(R.layout.list_msg_image_in, viewGroup, false);
				break;
				
			case SENT_PICTURE:
			case SENT_GIF:
				view = LayoutInflater.from(viewGroup.getContext())
									 .inflate(R.layout.list_msg_image_out, viewGroup, false);
				break;
			case RECEIVED_VIDEO:
				view = LayoutInflater.from(viewGroup.getContext())
									 .inflate(R.layout.list_msg_video_in, viewGroup, false);
				break;
			case SENT_VIDEO:
				view = LayoutInflater.from(viewGroup.getContext())
									 .inflate(R.layout.list_msg_video_out, viewGroup, false);
				break;
			case CALL_NOTE:
				view = LayoutInflater.from(viewGroup.getContext())
									 .inflate(R.layout.list_call_note, viewGroup, false);
				break;
		}
		return new MessageViewHolder(view, privateChatActivity);
	}
	
	/**
	 * Binds in a fixed order: date header, type-specific setup, read receipts, selection
	 * highlight, action-mode reset, reply highlight fade, click listeners, options popup, then
	 * edit and translate panels for text types. Listeners are replaced on every bind because a
	 * recycled holder still carries those of its previous message.
	 */
	@Override
	public void onBindViewHolder(final MessageViewHolder holder, final int position) {
		
		final Message m = userMessagesList.get(position);
		final String type = m.getType();

		// Initialize date separators.
		holder.tvDate.setText(DateFormat.format("MMMM dd, yyyy", m.getMessageTime()));

		if (position > 0) {

			// The first string is this message's day and the second is the previous message's day.
			// Example: messages at 23:50 and 00:10 the next morning format to different dd/MM/yyyy
			// strings, so the later row keeps its header visible.
			String previousSeparator = String.valueOf(DateFormat.format("dd/MM/yyyy", userMessagesList.get(position)
																									  .getMessageTime()));
			String message = String.valueOf(DateFormat.format("dd/MM/yyyy", userMessagesList.get(position - 1)
																							.getMessageTime()));

			if (previousSeparator.equalsIgnoreCase(message)) {
				holder.tvDate.setVisibility(View.GONE);
			} else {
				holder.tvDate.setVisibility(View.VISIBLE);
			}
		} else {
			holder.tvDate.setVisibility(View.VISIBLE);
		}

		// "Text" covers both plain text and call notes, which are told apart by isNote; types not
		// listed here get no type-specific setup.
		switch (type) {
			case "Text":
				if (m.isNote()) {
					initCallInfo(m, holder);
				} else {
					setupTextMessage(m, holder);
				}
				break;

			case "TextPicture":
				setupTextPictureMessage(m, holder);
				break;

			case "Video":
				setupVideoMessage(m, holder, position);
				break;

			case "TextVideo":
				setupTextVideoMessage(m, holder, position);
				break;

			case "Picture":
				setupPictureMessage(m, holder);
				break;

			case "Audio":
				setupAudioMessage(m, holder, position);
				break;

			case "Gif":
			case "TextGif":
				setupGifMessage(m, holder);
				break;

			default:
				break;
		}

		// Only the sent layouts look up tvMessageStatus, so received rows skip read receipts.
		if (holder.tvMessageStatus != null) {
			setUpReadReceipts(holder, m);
		}

		// Restores the highlight for a recycled row from the selection list, since the colour is
		// otherwise left over from the previous message bound to this holder.
		if (selectedMessagesIdList.contains(m.getMessage_key())) {
			holder.highlightView.setBackgroundColor(context.getResources()
														   .getColor(R.color.light_blue_purple_transparent));
		} else {
			holder.highlightView.setBackgroundColor(context.getResources()
														   .getColor(R.color.transparent));
		}

		// Clear previous selections.
		if (!privateChatActivity.isInActionMode()) {
			holder.highlightView.setBackgroundColor(context.getResources()
														   .getColor(R.color.transparent));
			// Outside action mode any bind empties the whole shared selection list, not only this
			// row's key, and makes the row's thumbnail and links tappable again.
			selectedMessagesIdList.clear();
			holder.highlightView.clearFocus();
			if (holder.imgVideo != null) {
				holder.imgVideo.setEnabled(true);
			}
			// Keeps the local flag in step with the activity so taps stop being treated as
			// selections once action mode ends.
			isInActionMode = false;
			if (holder.messageText != null) {
				holder.messageText.setLinksClickable(true);
			}
			if (holder.tvMessage != null) {
				holder.tvMessage.setLinksClickable(true);
			}
			holder.highlightView.setClickable(false);
		}

		// Smoothly transition out of item highlighting when a reply is clicked.
		if (privateChatActivity.isHighlightingMode()) {

			// Fades the row background from the selection colour to transparent over 5000 ms; the
			// activity's highlighting mode is switched off before the animator starts.
			int durationTime = 5000;
			final ObjectAnimator animator = ObjectAnimator.ofObject(holder.llParent, "backgroundColor", new ArgbEvaluator(),
																	context.getResources()
																		   .getColor(R.color.light_blue_purple_transparent),
																	context.getResources()
																		   .getColor(R.color.transparent));
			privateChatActivity.setIsHighlightingMode(false);
			animator.setDuration(durationTime);
			animator.start();
		}

		// A long press enters action mode and selects this row; the video thumbnail is disabled so
		// a tap on it cannot start playback while selecting.
		holder.llParent.setOnLongClickListener(view -> {
			startActionMode(holder, m);
			if (holder.imgVideo != null) {
				holder.imgVideo.setEnabled(false);
			}
			return true;
		});

		// Register click to select items when in action mode.
		holder.llParent.setOnClickListener(view -> selectItem(holder, m));

		// Text rows stop the parent from taking clicks and let the highlight overlay handle
		// touches instead: in action mode it consumes every event and selects on ACTION_UP,
		// otherwise it returns false so links in the text still receive the touch.
		if (type.equals("Text")) {

			holder.llParent.setClickable(false);

			holder.highlightView.setOnTouchListener((view, event) -> {
				if (isInActionMode) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						selectItem(holder, m);
					}
					return true;
				}
				return false;
			});
		}

		// Layouts without a reply strip leave rlReplyContainer null. A tap passes the stored reply
		// position and reply key so the activity can scroll to the quoted message.
		if (holder.rlReplyContainer != null) {
			holder.rlReplyContainer.setOnClickListener(view -> listener.onReplyClick(m.getRePosition(), m.getReMessageKey()));
		}

		// The popup does not open in action mode, and the item listener checks the flag again in
		// case action mode started while the popup was showing.
		holder.ibOptions.setOnClickListener(view -> {

			if (isInActionMode) {
				return;
			}

			PopupMenu popup = new PopupMenu(context, holder.ibOptions);
			popup.inflate(R.menu.menu_messages);

			Menu pm = popup.getMenu();
			// Copy shows for every type containing "Text"; edit only for the user's own non-note
			// text types; translate for non-note text types; block and report are always hidden in
			// this chat.
			pm.findItem(R.id.mnu_message_copy)
			  .setVisible(type.contains("Text"));
			pm.findItem(R.id.mnu_message_edit)
			  .setVisible(currentUserId.equals(m.getUserId()) && type.contains("Text") && !m.isNote());
			pm.findItem(R.id.mnu_trans)
			  .setVisible(type.contains("Text") && !m.isNote());
			pm.findItem(R.id.mnu_message_block)
			  .setVisible(false);
			pm.findItem(R.id.mnu_message_report)
			  .setVisible(false);

			popup.setOnMenuItemClickListener(item -> {

				if (isInActionMode) {
					return false;
				}

				int itemId = item.getItemId();

				if (itemId == R.id.mnu_message_copy) {
					// Copies the edited text when there is one, otherwise the trimmed original;
					// copyText trims again either way.
					copyText(m.getEdit() != null ? m.getEdit() : m.getTextMessage()
																   .trim());
					return true;

				} else if (itemId == R.id.mnu_message_edit) {
					// This branch has no return of its own, so after onEdit the listener reaches
					// the final return false.
					listener.onEdit(m, position);

				} else if (itemId == R.id.mnu_message_reply) {
					// Reply hands the message and its stored reply position to the listener.
					listener.onItemClick(m, m.getRePosition());
					return true;

				} else if (itemId == R.id.mnu_trans) {
					translateTo(holder, m, position);
					return true;

				} else if (itemId == R.id.mnu_message_share) {
					// Without write permission the share is not queued; the permission request is
					// made and the user has to choose share again.
					if (privateChatActivity.getPermissionWriteExternal()) {
						shareContent(m);
					} else {
						privateChatActivity.requestWritePermission();
					}
					return true;

				} else if (itemId == R.id.mnu_message_forward) {
					// Forwarding works by adapter position, so the activity reads the message from
					// the same list this adapter holds.
					privateChatActivity.forwardMessage(position);
					return true;

				} else if (itemId == R.id.mnu_message_delete) {
					// Deletion goes through the activity's list-based update with a single-item
					// list.
					List<Message> messageList = new ArrayList<>();
					messageList.add(m);
					privateChatActivity.updatePrivateChatDatabase(messageList);
					return true;
				}

				return false;
			});

			popup.show();
		});
		
		// Edit and translate panels apply to every type whose name contains "Text" but never to
		// call notes.
		if (m.getType()
			 .contains("Text") && !m.isNote()) {
			initEdits(holder, m);
			initTranslate(holder, m, position);
		}
	}
	
	/**
	 * Redraws translation state for a recycled row from the key lists, then may start an automatic
	 * translation. That needs the per-friend auto setting, text that is not only emojis, and a key
	 * that is not loading, translated or hidden; it goes ahead only when the detected language is
	 * known and differs from the friend's default target.
	 */
	private void initTranslate(MessageViewHolder holder, Message m, int position) {
		
		// Layouts without a translation panel, the audio and call-note ones, leave llTrans null.
		if (holder.llTrans == null) {
			return;
		}

		holder.tvHideTrans.setOnClickListener(view -> {
			holder.llTrans.setVisibility(View.GONE);
			// Removing the key and recording it as hidden keeps the panel hidden after recycling,
			// also under auto translation. The stored translation on the message is kept.
			translatedList.remove(m.getMessage_key());
			if (!hiddenTransList.contains(m.getMessage_key())) {
				hiddenTransList.add(m.getMessage_key());
			}
		});
		
		// Show translated text and load status of trans if there is one.
		if (translatedList.contains(m.getMessage_key()) && m.getTrans() != null) {
			// The panel shows only when the key is marked translated and the message still holds a
			// translation; a key without stored text keeps it hidden.
			holder.llTrans.setVisibility(View.VISIBLE);
			holder.tvTrans.setText(m.getTrans());
		} else {
			holder.llTrans.setVisibility(View.GONE);
		}
		
		// The spinner follows transLoadingList, so a row recycled while its translation runs shows
		// progress again when bound.
		holder.llTransLoad.setVisibility(transLoadingList.contains(m.getMessage_key()) ? View.VISIBLE : View.GONE);
		
		// Per-friend settings are stored under keys made by appending a suffix to friendId; with
		// friendId never set, Java string concatenation makes the key begin with "null".
		final String langCode = Common.getDefLang(context, friendId + "defLangCode");
		// The edited text is used as it stands; only the original text is trimmed.
		String text = m.getEdit() != null ? m.getEdit() : m.getTextMessage()
														   .trim();
		
		// Automatic language translation.
		if (Common.isAutoTrans(context, friendId + "autoTrans") && !AXEmojiUtils.isOnlyEmojis(text) && !transLoadingList.contains(m.getMessage_key()) && !translatedList.contains(
				m.getMessage_key()) && !hiddenTransList.contains(m.getMessage_key())) {
			
			languageIdentifier.identifyLanguage(text)
							  .addOnSuccessListener(new OnSuccessListener<String>() {
								  @Override
								  public void onSuccess(final String languageCode) {
									  // ML Kit reports "und" when it cannot tell the language;
									  // such text, and text already in the target language, is
									  // left untranslated.
									  if (!languageCode.equals("und") && !languageCode.equals(langCode)) {
										  detectTransAction(holder, m, langCode, false, position);
									  }
								  }
							  });
		}
	}
	
	/**
	 * Opens a single-choice list preselected with this friend's default language, or English when
	 * the saved code has no index. Picking an item translates at once; OK uses the preselected one.
	 */
	private void translateTo(MessageViewHolder holder, Message m, int position) {
		
		if (holder.llTrans == null) {
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.translate_to));
		
		String langCode = Common.getDefLang(context, friendId + "defLangCode");
		int langPos = Common.getLangIndex(langCode);
		
		// A -1 index falls back to English so the list always has a preselected item.
		if (langPos == -1) {
			langPos = Common.getLangIndex("en");
		}
		final String okLangCode = Common.getLangCode(langPos);
		
		builder.setSingleChoiceItems(context.getResources()
											.getStringArray(R.array.languages), langPos, (dialogInterface, i) -> {
											
											// A picked item translates into that language and,
											// because isFromPopup is true, also saves it as this
											// friend's default target.
											detectTransAction(holder, m, Common.getLangCode(i), true, position);
											dialogInterface.dismiss();
										});
		builder.setNegativeButton(context.getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());
		// OK translates into the language preselected when the dialog opened and saves it as the
		// default the same way.
		builder.setPositiveButton(context.getString(R.string.OK), (dialogInterface, i) -> {
			detectTransAction(holder, m, okLangCode, true, position);
			dialogInterface.dismiss();
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * Marks the key as loading and picks a route. An installed model translates at once; on Wi-Fi
	 * the model may be downloaded with the download message shown; without Wi-Fi a manual request
	 * asks the user to allow a download on any network, while an automatic one is dropped and its
	 * spinner hidden.
	 */
	private void detectTransAction(MessageViewHolder holder, Message m, String langCode, boolean isFromPopup, int position) {
		
		if (isFromPopup) {
			Common.saveUserData(context, friendId + "defLangCode", langCode);
		}
		
		holder.tvMsg.setText(context.getString(R.string.processing_trans));
		holder.llTransLoad.setVisibility(View.VISIBLE);
		
		// Guards against duplicate keys when the same row is translated again before the first
		// attempt ends.
		if (!transLoadingList.contains(m.getMessage_key())) {
			transLoadingList.add(m.getMessage_key());
		}
		
		// Language already installed.
		if (installedLanguages.contains(langCode)) {
			// With the model already present the Wi-Fi condition has no effect, and no download
			// message is shown.
			translateText(holder, m, true, langCode, false, position);
		}
		
		// Wifi is on and connected.
		else if (Common.checkWifiOnAndConnected(context)) {
			// Requires Wi-Fi for the model download and shows the downloading text so the user
			// knows why it takes longer.
			translateText(holder, m, true, langCode, true, position);
		}
		
		// No wifi connection available.
		else {
			// Only a request from the language dialog may prompt for a download; automatic
			// translation must not start a download without Wi-Fi.
			if (isFromPopup) {
				showTransDownloadDialog(holder, m, langCode, position);
			} else {
				holder.llTransLoad.setVisibility(View.GONE);
				transLoadingList.remove(m.getMessage_key());
			}
		}
	}

	/**
	 * Identifies the source language again, builds a translator from it to langCode, downloads the
	 * model if needed under the given conditions, then translates. Every ending clears the loading
	 * key and hides the spinner; success also records the key in translatedList and stores the
	 * result on the message so a later bind can show it. The translator is closed in each outcome
	 * once created.
	 */
	private void translateText(final MessageViewHolder holder, final Message m, boolean isWifiReq, final String langCode, boolean showMsg, final int position) {
		
		if (showMsg) {
			String msg = context.getString(R.string.downloading_lang) + "\n" + context.getString(R.string.msg_manage_lang);
			holder.tvMsg.setText(msg);
			holder.llTransLoad.setVisibility(View.VISIBLE);
		}
		
		// The same text choice as initTranslate, so the identified language matches the text
		// shown.
		final String text = m.getEdit() != null ? m.getEdit() : m.getTextMessage()
																 .trim();
		
		languageIdentifier.identifyLanguage(text)
						  .addOnSuccessListener(new OnSuccessListener<String>() {
							  @Override
							  public void onSuccess(@NonNull String lang) {
								  // Unidentifiable text ends the attempt here with a toast and no
								  // translator is created.
								  if (lang.equals("und")) {
									  holder.llTransLoad.setVisibility(View.GONE);
									  transLoadingList.remove(m.getMessage_key());
									  Toast.makeText(context, context.getString(R.string.error_lang_unidentified), Toast.LENGTH_SHORT)
										   .show();
								  } else {

									  final Translator translator = Translation.getClient(
											  new TranslatorOptions.Builder().setSourceLanguage(lang)
																			 .setTargetLanguage(langCode)
																			 .build());
									  
									  // isWifiReq true limits the model download to Wi-Fi; the
									  // download dialog passes false so the model can download on
									  // any network.
									  DownloadConditions conditions = isWifiReq ? new DownloadConditions.Builder().requireWifi()
																												   .build() : new DownloadConditions.Builder().build();
									  
									  translator.downloadModelIfNeeded(conditions)
												.addOnSuccessListener(new OnSuccessListener<Void>() {
													@Override
													public void onSuccess(final Void unused) {
														holder.tvMsg.setText(context.getString(R.string.processing_trans));

														// Remembering the language lets later requests skip
														// the Wi-Fi check and the download dialog.
														if (!installedLanguages.contains(langCode)) {
															installedLanguages.add(langCode);
														}

														translator.translate(text)
																  .addOnSuccessListener(new OnSuccessListener<String>() {
																	  @Override
																	  public void onSuccess(@NonNull String s) {
																		  holder.llTransLoad.setVisibility(View.GONE);
																		  transLoadingList.remove(m.getMessage_key());
																		  holder.tvTrans.setText(s);
																		  holder.llTrans.setVisibility(View.VISIBLE);

																		  // Kept unique so a single remove from the hide
																		  // button is enough to clear the key.
																		  if (!translatedList.contains(m.getMessage_key())) {
																		      translatedList.add(m.getMessage_key());
																		  }

																		  // The translation is stored on the translated message itself.
																		  m.setTrans(s);

																		  // Fades the panel in from the left over 700 ms after
																		  // the text is set.
																		  YoYo.with(Techniques.FadeInLeft).duration(700).playOn(holder.llTrans);
																		  translator.close();
																	  }
																  })
																  .addOnFailureListener(new OnFailureListener() {
																	  @Override
																	  public void onFailure(@NonNull Exception e) {
																		  holder.llTransLoad.setVisibility(View.GONE);
																		  transLoadingList.remove(m.getMessage_key());
																		  Toast.makeText(context, context.getString(R.string.error_translate), Toast.LENGTH_SHORT)
																			   .show();
																		  translator.close();
																	  }
																  });
													}
												})
												.addOnFailureListener(new OnFailureListener() {
													@Override
													public void onFailure(@NonNull Exception e) {
														// A failed model download only clears the loading
														// state, without a message.
														holder.llTransLoad.setVisibility(View.GONE);
														transLoadingList.remove(m.getMessage_key());
														translator.close();
													}
												});
								  }
							  }
						  })
						  .addOnFailureListener(new OnFailureListener() {
							  @Override
							  public void onFailure(@NonNull Exception e) {
								  // If identification itself fails, the spinner is hidden
								  // silently.
								  holder.llTransLoad.setVisibility(View.GONE);
								  transLoadingList.remove(m.getMessage_key());
							  }
						  });
	}

	/**
	 * Shown only for manual requests when Wi-Fi is off. Cancel clears the loading state; Download
	 * retries translateText without the Wi-Fi condition and with the download message shown.
	 */
	private void showTransDownloadDialog(final MessageViewHolder holder, final Message m, final String langCode, final int position) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.download_lang));
		builder.setMessage(context.getString(R.string.msg_lang_download_perm));
		builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int i) {
				holder.llTransLoad.setVisibility(View.GONE);
				transLoadingList.remove(m.getMessage_key());
				dialogInterface.dismiss();
			}
		});
		builder.setPositiveButton(context.getString(R.string.download), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int i) {
				translateText(holder, m, false, langCode, true, position);
			}
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * Puts the original text in tvOriginal and shows the view-edit toggle only when the message
	 * has an edit. The toggle keeps its own isOriginalShowing flag in the listener, and a new
	 * listener is set on every bind, so a recycled row starts with the flag false.
	 */
	private void initEdits(MessageViewHolder holder, Message m) {
		// Only layouts holding both views support edits; call notes and audio rows return here.
		if (holder.tvOriginal == null || holder.tvViewEdit == null) {
			return;
		}

		holder.tvOriginal.setText(m.getTextMessage());

		if (m.getEdit() != null) {
			holder.tvViewEdit.setVisibility(View.VISIBLE);
		} else {
			holder.tvViewEdit.setVisibility(View.GONE);
		}

		// Each tap flips between showing and hiding the original text and swaps the eye icon to
		// match.
		holder.tvViewEdit.setOnClickListener(new View.OnClickListener() {
			boolean isOriginalShowing = false;
			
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
	 * Fills a call-note row: the caller label reads "you" for the current user's notes, the stored
	 * markers are swapped for localised call strings, the time is shown and a long press copies
	 * the text.
	 */
	private void initCallInfo(final Message m, final MessageViewHolder holder) {

		if (m.getUserId() != null && m.getUserId()
									  .equals(currentUserId)) {
			holder.tvUserName.setText(context.getString(R.string.you));
		} else {
			holder.tvUserName.setText(m.getUserName());
		}

		// Text containing "@" anywhere uses the prefixed markers, otherwise the bare ones; each
		// replaceFirst swaps only the first occurrence of its marker for the voice, video, missed
		// or missed-video call string.
		if (m.getTextMessage()
			 .contains("@")) {
			holder.tvMessage.setText(m.getTextMessage()
									  .replaceFirst("@25", context.getString(R.string.voice_call))
									  .replaceFirst("@26", context.getString(R.string.video_call))
									  .replaceFirst("@30", context.getString(R.string.missed_call))
									  .replaceFirst("@31", context.getString(R.string.missed_video_call)));
		} else {
			holder.tvMessage.setText(m.getTextMessage()
									  .replaceFirst("25", context.getString(R.string.voice_call))
									  .replaceFirst("26", context.getString(R.string.video_call))
									  .replaceFirst("30", context.getString(R.string.missed_call))
									  .replaceFirst("31", context.getString(R.string.missed_video_call)));
		}

		// Only display time in items.
		holder.tvTime.setText(DateFormat.format("hh:mm a", m.getMessageTime()));

		// Copy message if user choses.
		holder.tvMessage.setOnLongClickListener(view -> {
			// Copies the stored text with its markers, not the substituted labels shown in the
			// row.
			copyText(m.getTextMessage());
			return true;
		});

		if (m.isNote()) {

			// Call notes get no options button.
			holder.ibOptions.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only the current user's own messages show a status: hidden until the message is marked sent,
	 * then "seen" in the primary colour once read, otherwise "sent" in gray.
	 */
	private void setUpReadReceipts(MessageViewHolder holder, Message m) {
		
		if (m.getUserId()
			 .equals(currentUserId)) {

			if (m.isSent()) {
				holder.tvMessageStatus.setVisibility(View.VISIBLE);
				if (m.isIsRead()) {
					holder.tvMessageStatus.setText(context.getString(R.string.seen));
					holder.tvMessageStatus.setTextColor(context.getResources()
															   .getColor(R.color.colorPrimary));
				} else {
					holder.tvMessageStatus.setText(context.getString(R.string.message_sent));
					holder.tvMessageStatus.setTextColor(context.getResources()
															   .getColor(R.color.darker_gray));
				}
			} else {
				holder.tvMessageStatus.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Toggles this message's key in the selection list and its highlight, and tells the activity
	 * the adapter position and new state; it does nothing unless the activity reports action mode.
	 */
	private void selectItem(MessageViewHolder holder, Message m) {
		if (privateChatActivity.isInActionMode()) {
			if (!selectedMessagesIdList.contains(m.getMessage_key())) {
				selectedMessagesIdList.add(m.getMessage_key());
				holder.highlightView.setBackgroundColor(context.getResources()
															   .getColor(R.color.light_blue_purple_transparent));
				// getAdapterPosition is read at tap time, so the activity gets the row's current
				// position even if items moved since binding.
				privateChatActivity.prepareSelection(holder.getAdapterPosition(), true);
			} else {
				selectedMessagesIdList.remove(m.getMessage_key());
				holder.highlightView.setBackgroundColor(context.getResources()
															   .getColor(R.color.transparent));
				privateChatActivity.prepareSelection(holder.getAdapterPosition(), false);
			}
		}
	}
	
	/**
	 * Sets the local flag, asks the activity to enter action mode, then toggles this message like
	 * selectItem, so a long press on a row already selected deselects it.
	 */
	private void startActionMode(MessageViewHolder holder, Message m) {
		isInActionMode = true;
		holder.llParent.requestFocusFromTouch();
		// The activity receives the row's parent view, as if the long press had reached it
		// directly.
		privateChatActivity.onLongClick(holder.llParent);
		
		if (!selectedMessagesIdList.contains(m.getMessage_key())) {
			selectedMessagesIdList.add(m.getMessage_key());
			holder.highlightView.setBackgroundColor(context.getResources()
														   .getColor(R.color.light_blue_purple_transparent));
			privateChatActivity.prepareSelection(holder.getAdapterPosition(), true);
		} else {
			selectedMessagesIdList.remove(m.getMessage_key());
			holder.highlightView.setBackgroundColor(context.getResources()
														   .getColor(R.color.transparent));
			privateChatActivity.prepareSelection(holder.getAdapterPosition(), false);
		}
	}
	
	/**
	 * Builds an ACTION_SEND intent by message type. Text is shared inline with the sender and app
	 * name; GIFs, and pictures whose phone path contains "gif", go through shareGif; audio, other
	 * pictures and videos go through downloadFireBaseMedia, which attaches a local file or
	 * downloads one first.
	 */
	private void shareContent(Message m) {
		
		sharingIntent = new Intent(Intent.ACTION_SEND);
		
		switch (m.getType()) {
			case "Text":
				
				// Call notes get the same marker substitution as initCallInfo, but it is written
				// into the message and the note flag cleared, so the shared Message object keeps
				// the new text and type for later binds.
				if (m.isNote()) {
					
					if (m.getTextMessage()
						 .contains("@")) {
						m.setTextMessage(m.getTextMessage()
										  .replaceFirst("@25", context.getString(R.string.voice_call))
										  .replaceFirst("@26", context.getString(R.string.video_call))
										  .replaceFirst("@30", context.getString(R.string.missed_call))
										  .replaceFirst("@31", context.getString(R.string.missed_video_call)));
					} else {
						m.setTextMessage(m.getTextMessage()
										  .replaceFirst("25", context.getString(R.string.voice_call))
										  .replaceFirst("26", context.getString(R.string.video_call))
										  .replaceFirst("30", context.getString(R.string.missed_call))
										  .replaceFirst("31", context.getString(R.string.missed_video_call)));
					}
					
					m.setNote(false);
				}
				
				sharingIntent.setType("text/plain");
				
				String message;
				
				if (m.getEdit() != null) {
					message = m.getEdit();
				} else {
					message = m.getTextMessage()
							   .trim();
				}
				
				// Shared text layout: the "from" label and sender name, a newline, the message, a
				// newline, then a dash and the app name.
				String are = context.getString(R.string.from) + m.getUserName() + "\n" + message + "\n-" + context.getString(R.string.app_name);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, are);
				context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
				
				break;
			
			// The MIME type is set before downloadFireBaseMedia, which may start the chooser
			// asynchronously after a download.
			case "Audio":
				sharingIntent.setType("audio/*");
				downloadFireBaseMedia(m);
				break;
			
			case "TextPicture":
			case "Picture":
				
				// Share pictures.
				if (m.getPhoneFilePath() != null && m.getPhoneFilePath().contains("gif")) {
					shareGif(m);
				} else {
					sharingIntent.setType("image/*");
					downloadFireBaseMedia(m);
				}
				break;
			
			case "Gif":
			case "TextGif":
				shareGif(m);
				break;
			
			case "TextVideo":
			case "Video":
				sharingIntent.setType("video/*");
				downloadFireBaseMedia(m);
				break;
		}
	}
	
	/**
	 * Looks for the GIF at the phone path, then at the cache file named from keyPath or the
	 * message key. If neither exists, Glide fetches the file behind the progress dialog, it is
	 * copied into the cache file, scanned and shared. The intent also carries a text extra built
	 * from two string resources.
	 */
	private void shareGif(Message m) {
		
		sharingIntent.setType("image/gif");
		String msg = context.getString(R.string.sent_from_chat_murcianys) + "\n" + context.getString(R.string.short_ps_url);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
		
		String fKey;
		File copyFile;
		
		if (m.getKeyPath() != null) {
			fKey = m.getKeyPath();
		} else {
			fKey = m.getMessage_key();
		}
		
		// The same cache location setupGifMessage checks, so a GIF saved here is later shown from
		// disk.
		copyFile = Common.getNewFile(context, "Gif", fKey);
		String phoneFile = m.getPhoneFilePath() != null ? m.getPhoneFilePath() : "";
		
		File gifFile = new File(phoneFile);
		
		// An empty phone path makes a File that does not exist, which sends the lookup to the
		// cache copy.
		if (!gifFile.exists()) {
			gifFile = copyFile;
		}
		
		if (gifFile.exists()) {
			// Shared through the app's FileProvider with a read grant so the receiving app can
			// open the file.
			Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", gifFile);
			
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
		} else {
			
			// The progress dialog stays up until the load either fails or finishes copying.
			setDialog(true);
			
			// asFile has Glide download into its own cache and hand back that file; SIZE_ORIGINAL
			// keeps it from resizing.
			Glide.with(context)
				 .asFile()
				 .load(m.getFilePath())
				 .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)
											.override(Target.SIZE_ORIGINAL))
				 .into(new Target<File>() {
					 @Override
					 public void onLoadStarted(final Drawable drawable) {
					 
					 }
					 
					 @Override
					 public void onLoadFailed(final Drawable drawable) {
						 setDialog(false);
						 Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT)
							  .show();
					 
					 }
					 
					 @Override
					 public void onResourceReady(final File source, final Transition<? super File> transition) {
						 try {
							 
							 // Try-with-resources closes both channels even when the copy throws;
							 // transferTo copies from offset 0 for the source's full size.
							 try (FileChannel outChannel = new FileOutputStream(copyFile).getChannel();
								  FileChannel inChannel = new FileInputStream(source).getChannel()) {
								 inChannel.transferTo(0, inChannel.size(), outChannel);
							 }
							 
							 setDialog(false);
							 
							 Uri photoUri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", copyFile);
							 // Scanning registers the new file with the media store.
							 MediaScannerConnection.scanFile(context, new String[]{copyFile.getAbsolutePath()}, null, null);
							 
							 sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							 sharingIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
							 context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
						 } catch (IOException e) {
							 e.printStackTrace();
							 setDialog(false);
							 Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT)
								  .show();
						 }
					 }
					 
					 @Override
					 public void onLoadCleared(final Drawable drawable) {
					 
					 }
					 
					 @Override
					 public void getSize(@NonNull final SizeReadyCallback sizeReadyCallback) {
					 
					 }
					 
					 @Override
					 public void removeCallback(@NonNull final SizeReadyCallback sizeReadyCallback) {
					 
					 }
					 
					 @Override
					 public void setRequest(@Nullable final Request request) {
					 
					 }
					 
					 @Nullable
					 @Override
					 public Request getRequest() {
						 return null;
					 }
					 
					 @Override
					 public void onStart() {
					 
					 }
					 
					 @Override
					 public void onStop() {
					 
					 }
					 
					 @Override
					 public void onDestroy() {
					 
					 }
				 });
		}
	}
	
	/**
	 * Returns without sharing when the message has no phone path. Otherwise it shares the phone
	 * file if it exists and is non-empty, else the cache file for this type and key, downloading
	 * that from Firebase Storage first when it is missing or empty.
	 */
	private void downloadFireBaseMedia(Message m) {

		if (m.getPhoneFilePath() == null) {
			return;
		}
		
		String phoneFile = m.getPhoneFilePath() != null ? m.getPhoneFilePath() : "";
		File newMedia = new File(phoneFile);
		File copyFile = null;
		
		// The cache file name comes from keyPath when set, else from the message key, and its
		// folder from the message type.
		if (m.getKeyPath() != null) {
			copyFile = Common.getNewFile(context, m.getType(), m.getKeyPath());
		} else {
			copyFile = Common.getNewFile(context, m.getType(), m.getMessage_key());
		}
		
		// Storing the key as keyPath makes later lookups for this message find the same cache
		// file.
		if (m.getKeyPath() == null) {
			m.setKeyPath(m.getMessage_key());
		}
		
		// A zero-length phone file is treated as missing so an empty file is never shared.
		File mediaFile = newMedia.exists() && newMedia.length() > 0 ? newMedia : copyFile;
		
		// Audio shares also carry the file's absolute path as an extra, and an empty filePath is
		// filled from audioFile so the Storage download below has a URL.
		if ("Audio".equals(m.getType())) {
			
			sharingIntent.putExtra("audioFile", mediaFile.getAbsolutePath());
			
			if (m.getFilePath() == null) {
				m.setFilePath(m.getAudioFile());
			}
		}
		
		// A cache copy from an earlier download is reused without going to the network.
		if (mediaFile.exists() && mediaFile.length() > 0) {
			
			uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", mediaFile);
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
		} else {
			
			// The dialog is dismissed in both the failure and success listeners.
			setDialog(true);
			final File mfTarget = copyFile;
			// getReferenceFromUrl turns the message's download URL back into a Storage reference,
			// and getFile writes its bytes into the cache file.
			FirebaseStorage.getInstance()
						   .getReferenceFromUrl(m.getFilePath())
						   .getFile(copyFile)
						   .addOnFailureListener(new OnFailureListener() {
							   @Override
							   public void onFailure(@NonNull Exception e) {
								   setDialog(false);
								   Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT)
										.show();
							   }
						   })
						   .addOnSuccessListener(taskSnapshot -> {
							   
							   setDialog(false);

                               MediaScannerConnection.scanFile(context, new String[]{mfTarget.getAbsolutePath()}, null, null);
								uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", mfTarget);
								sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
								context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
						   });
		}
	}
	
	/**
	 * Keeps at most one progress dialog: builder doubles as the marker that a dialog exists.
	 * Showing builds it when needed; dismissing also drops builder so the next show builds afresh.
	 * Dismissing when none exists builds one first and dismisses it.
	 */
	private void setDialog(boolean isShowing) {
		
		// A builder kept from an earlier show means that dialog is still the one to show or
		// dismiss.
		if (builder == null) {
			builder = new AlertDialog.Builder(context);
			builder.setView(R.layout.progress_dialog);
			dialog = builder.create();
		}
		
		if (isShowing) {
			dialog.show();
		} else {
			dialog.dismiss();
			builder = null;
		}
	}

	/**
	 * Fills the quoted-message strip from the reply fields: sender label, then thumbnail, icon and
	 * caption by reply type. Replies containing "<div" are rendered from HTML and trimmed to plain
	 * text. The icon and thumbnail are cleared first because a recycled holder may still show an
	 * earlier reply.
	 */
	private void setupReplyContainer(Message m, MessageViewHolder holder) {

		// A reply to someone else's message shows their stored name; a reply to the user's own
		// message shows "you".
		if (!currentUserId.equals(m.getReSenderId())) {
			holder.tvReplyName.setText(m.getReSenderName());
		} else {
			holder.tvReplyName.setText(context.getString(R.string.you));
		}

		holder.rlReplyContainer.setVisibility(View.VISIBLE);
		holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		holder.ivReplyMedia.setVisibility(View.GONE);

		switch (m.getReType()) {

			case "Picture":
				Glide.with(context)
					 .load(m.getReFileUrl())
					 .into(holder.ivReplyMedia);

				holder.ivReplyMedia.setVisibility(View.VISIBLE);
				Drawable drawableCam = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
				holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawableCam, null, null, null);
				holder.replyMessage.setText(context.getString(R.string.picture));
				break;

			case "TextPicture":
				Glide.with(context)
					 .load(m.getReFileUrl())
					 .into(holder.ivReplyMedia);

				holder.ivReplyMedia.setVisibility(View.VISIBLE);
				Drawable drawableCam2 = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
				holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawableCam2, null, null, null);

				// The "<div" check decides whether the stored reply text is HTML to flatten or
				// plain text to show as is.
				if (m.getReText()
					 .contains("<div")) {
					
					String text = String.valueOf(Html.fromHtml(m.getReText()))
										.trim();
					holder.replyMessage.setText(text);
				} else {
					holder.replyMessage.setText(m.getReText());
				}

				break;

			case "Text":
				if (m.getReText()
					 .contains("<div")) {
					
					String text = String.valueOf(Html.fromHtml(m.getReText()))
										.trim();
					holder.replyMessage.setText(text);
				} else {
					holder.replyMessage.setText(m.getReText());
				}

				break;

			case "Audio":
				
				// Audio replies show the voice-message label with the stored length in
				// parentheses.
				String mpVoice = context.getString(R.string.voice_message) + " (" + m.getReMediaLength() + ")";
				Drawable drawableMic = AppCompatResources.getDrawable(context, R.drawable.ic_mic_dark);
				holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawableMic, null, null, null);
				holder.replyMessage.setText(mpVoice);
				break;
			
			case "Gif":
				
				Glide.with(context)
					 .asGif()
					 .load(m.getReFileUrl())
					 .listener(new RequestListener<GifDrawable>() {
						 @Override
						 public boolean onLoadFailed(@Nullable final GlideException e, final Object o, final Target<GifDrawable> target, final boolean b) {
							 return false;
						 }
						 
						 @Override
						 public boolean onResourceReady(final GifDrawable resource, final Object model, final Target<GifDrawable> target, final DataSource dataSource, final boolean isFirstResource) {
							 // The reply thumbnail GIF plays twice and then stops; the callback
							 // only passes on to the default handling.
							 resource.setLoopCount(2);
							 resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
								 @Override
								 public void onAnimationEnd(final Drawable drawable) {
									 super.onAnimationEnd(drawable);
								 }
							 });
							 return false;
						 }
					 })
					 .into(holder.ivReplyMedia);

				holder.ivReplyMedia.setVisibility(View.VISIBLE);
				Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
				holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				holder.replyMessage.setText(context.getString(R.string.gif));
				break;

			case "TextGif":
				
				Glide.with(context)
					 .asGif()
					 .load(m.getReFileUrl())
					 .listener(new RequestListener<GifDrawable>() {
						 @Override
						 public boolean onLoadFailed(@Nullable final GlideException e, final Object o, final Target<GifDrawable> target, final boolean b) {
							 return false;
						 }
						 
						 @Override
						 public boolean onResourceReady(final GifDrawable resource, final Object model, final Target<GifDrawable> target, final DataSource dataSource, final boolean isFirstResource) {
							 resource.setLoopCount(2);
							 resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
								 @Override
								 public void onAnimationEnd(final Drawable drawable) {
									 super.onAnimationEnd(drawable);
								 }
							 });
							 return false;
						 }
					 })
					 .into(holder.ivReplyMedia);

				holder.ivReplyMedia.setVisibility(View.VISIBLE);
				Drawable drawable1 = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
				holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawable1, null, null, null);

				if (m.getReText()
					 .contains("<div")) {

					String text = String.valueOf(Html.fromHtml(m.getReText()))
										.trim();
					holder.replyMessage.setText(text);
				} else {
					holder.replyMessage.setText(m.getReText());
				}
				
				break;

			case "Video":

				Glide.with(context)
					 .load(m.getReFileUrl())
					 .into(holder.ivReplyMedia);

				holder.ivReplyMedia.setVisibility(View.VISIBLE);
				Drawable drawableVideo = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
				holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawableVideo, null, null, null);

				String mpVideo = context.getString(R.string.video) + " (" + m.getReMediaLength() + ")";
				holder.replyMessage.setText(mpVideo);
				break;

			// Any other reply type is shown like a captioned video: thumbnail, camera icon, and
			// the reply text with the stored length in parentheses.
			default:

				Glide.with(context)
					 .load(m.getReFileUrl())
					 .into(holder.ivReplyMedia);
				
				holder.ivReplyMedia.setVisibility(View.VISIBLE);
				Drawable drawable2 = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
				holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null, null);
				
				String message;
			
				if (m.getReText()
					 .contains("<div")) {

					String text = Html.fromHtml(m.getReText())
									  .toString()
									  .trim();
					message = text + " (" + m.getReMediaLength() + ")";
				} else {
					message = m.getReText() + " (" + m.getReMediaLength() + ")";
				}
				
				holder.replyMessage.setText(message);
				break;
		}
	}

	/**
	 * Captioned video. Before upload, the current user's in-app messages show caption and time and
	 * start uploadVideo, while any other pending row is hidden. After upload it sets the reply
	 * strip, caption, time and thumbnail, then decides whether the video is on the device.
	 */
	private void setupTextVideoMessage(Message m, MessageViewHolder holder, int position) {

		holder.ivDownloadVideo.setVisibility(View.GONE);
		holder.tvMessageTime.setVisibility(View.GONE);

		// The thumbnail is disabled so a pending video cannot be opened.
		if (!m.isIsUploaded()) {
			holder.imgVideo.setEnabled(false);

			// Current user uploading videos in app, not web site.
			if (m.getUserId()
				 .equals(currentUserId) && !m.isWeb()) {
				// The length and caption show while uploading so the row looks complete.
				holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
				holder.lblVideoLength.setText(m.getVideoLength());

				String textMessage;

				if (m.getEdit() != null) {
					textMessage = m.getEdit();
				} else {
					textMessage = m.getTextMessage()
								   .trim();
				}

				holder.tvMessage.setText(textMessage);
				holder.tvTime.setText(DateFormat.format("hh:mm a", m.getMessageTime()));

				uploadVideo(m, holder);
			} else {
				// Not our video.
				holder.llParent.setVisibility(View.GONE);
			}
		} else {

			// The reply strip is cleared when there is no reply because the holder may have shown
			// one for an earlier message.
			if (m.isIsReply()) {
				setupReplyContainer(m, holder);
			} else {
				holder.rlReplyContainer.setVisibility(View.GONE);
			}

			holder.lblVideoLength.setText(m.getVideoLength());
			holder.rlMessageTimeParent.setVisibility(View.VISIBLE);

			String textMessage;

			if (m.getEdit() != null) {
				textMessage = m.getEdit();
			} else {
				textMessage = m.getTextMessage()
							   .trim();
			}

			holder.tvMessage.setText(textMessage);
			holder.tvTime.setText(DateFormat.format("hh:mm a", m.getMessageTime()));

			holder.llParent.setVisibility(View.VISIBLE);
			// Thumbnail order: a readable, non-empty phone thumbnail, then the remote thumbnail,
			// then a frame Glide loads from the video URL itself.
			if (m.getVideoThumbPhone() != null && privateChatActivity.getPermissionReadExternal()) {
				File file = new File(m.getVideoThumbPhone());

				if (file.exists() && file.length() != 0) {
					Glide.with(context)
						 .load(m.getVideoThumbPhone())
						 .transform(new FitCenter(), new RoundedCorners(20))
						 .into(holder.imgVideo);
				} else if (m.getVideoThumb() != null) {
					Glide.with(context)
						 .load(m.getVideoThumb())
						 .transform(new FitCenter(), new RoundedCorners(20))
						 .into(holder.imgVideo);
				}
			} else if (m.getVideoThumb() != null) {
				Glide.with(context)
					 .load(m.getVideoThumb())
					 .transform(new FitCenter(), new RoundedCorners(20))
					 .into(holder.imgVideo);
			} else {
				Glide.with(context)
					 .load(m.getFilePath())
					 .transform(new FitCenter(), new RoundedCorners(20))
					 .into(holder.imgVideo);
			}

			// Resolves where the video lives: the phone file, then the cache copy under keyPath or
			// the key, else the remote URL; phone paths are checked only with write permission.
			String filePath = null;

			if (m.getPhoneFilePath() != null && privateChatActivity.getPermissionWriteExternal()) {
				File copyFile;
				if (m.getKeyPath() == null) {
					copyFile = Common.getNewFile(context, "Video", m.getMessage_key());
				} else {
					copyFile = Common.getNewFile(context, "Video", m.getKeyPath());
				}
				
				File videoFile = new File(m.getPhoneFilePath());
				
				if (videoFile.exists()) {
					filePath = videoFile.getAbsolutePath();
				} else if (copyFile.exists()) {
					filePath = copyFile.getAbsolutePath();
				} else {
					filePath = m.getFilePath();
				}
			} else {
				filePath = m.getFilePath();
			}

			// A path equal to the remote URL means nothing is on the device, so the row shows the
			// download icon and hides the play icon, and a tap downloads instead of playing.
			if (filePath.equals(m.getFilePath())) {
				m.setDownloaded(false);
				holder.ivDownloadVideo.setVisibility(View.VISIBLE);
				holder.pbUploading.setVisibility(View.GONE);
				holder.tvUploadProgress.setVisibility(View.GONE);
				holder.imgVideo.setEnabled(true);
				holder.imgPlay.setVisibility(View.GONE);
			} else {
				m.setDownloaded(true);
				holder.pbUploading.setVisibility(View.GONE);
				holder.tvUploadProgress.setVisibility(View.GONE);
				holder.imgVideo.setEnabled(true);
			}

			// Full opacity undoes the dimming that uploadVideo applies while uploading.
			holder.imgVideo.setImageAlpha(255);
			// Other people's videos show the sender name.
			if (!m.getUserId()
				  .equals(FirebaseAuth.getInstance()
									  .getUid())) {
				holder.tvUserName.setText(m.getUserName());
			}

			// Start player if all conditions are fulfilled.
			holder.imgVideo.setOnClickListener(v -> {

				// In action mode a tap selects; otherwise read permission is requested first, then
				// a downloaded video opens in the player and any other is downloaded.
				if (!isInActionMode) {

					if (!privateChatActivity.getPermissionReadExternal()) {
						privateChatActivity.requestReadPermission();
					} else {
						if (m.isDownloaded()) {
							startVideoActivity(m, holder, position);
						} else {
							downloadVideo(m, holder);
						}
					}
				} else {
					selectItem(holder, m);
				}
			});

			holder.imgVideo.setOnLongClickListener(view -> {
				startActionMode(holder, m);
				return true;
			});

			// A long press on the caption copies it rather than entering action mode.
			holder.tvMessage.setOnLongClickListener(view -> {
				copyText(textMessage);
				return true;
			});
		}
	}
	
	/**
	 * Binds an uncaptioned video. While it is not uploaded the thumbnail is disabled, and
	 * uploadVideo runs for the current user's own messages not sent from the web.
	 */
	private void setupVideoMessage(Message m, MessageViewHolder holder, int position) {
		holder.ivDownloadVideo.setVisibility(View.GONE);
		// Uncaptioned videos hide the caption-and-time block and show their time in tvMessageTime
		// instead.
		holder.rlMessageTimeParent.setVisibility(View.GONE);

		// Video uploading in action.
		if (!m.isIsUploaded()) {
			// Unlike the captioned version, a pending video from someone else or from the web
			// keeps its row visible with the thumbnail disabled.
			holder.imgVideo.setEnabled(false);
			if (m.getUserId()
				 .equals(currentUserId) && !m.isWeb()) {
				uploadVideo(m, holder);
			}
		} else {

			if (m.isIsReply()) {
				setupReplyContainer(m, holder);
			} else {
				holder.rlReplyContainer.setVisibility(View.GONE);
			}
			
			holder.llParent.setVisibility(View.VISIBLE);
			if (m.getVideoThumbPhone() != null && privateChatActivity.getPermissionReadExternal()) {
				File file = new File(m.getVideoThumbPhone());

				if (file.exists() && file.length() != 0) {
					Glide.with(context)
						 .load(m.getVideoThumbPhone())
						 .transform(new FitCenter(), new RoundedCorners(20))
						 .into(holder.imgVideo);
				} else if (m.getVideoThumb() != null) {
					Glide.with(context)
						 .load(m.getVideoThumb())
						 .transform(new FitCenter(), new RoundedCorners(20))
						 .into(holder.imgVideo);
				}
			} else if (m.getVideoThumb() != null) {
				Glide.with(context)
					 .load(m.getVideoThumb())
					 .transform(new FitCenter(), new RoundedCorners(20))
					 .into(holder.imgVideo);
			} else {
				Glide.with(context)
					 .load(m.getFilePath())
					 .transform(new FitCenter(), new RoundedCorners(20))
					 .into(holder.imgVideo);
			}

			// Same local-first path resolution as the captioned version: phone file, cache copy,
			// then the remote URL.
			String filePath = null;

			if (m.getPhoneFilePath() != null && privateChatActivity.getPermissionWriteExternal()) {
				File copyFile;
				if (m.getKeyPath() == null) {
					copyFile = Common.getNewFile(context, "Video", m.getMessage_key());
				} else {
					copyFile = Common.getNewFile(context, "Video", m.getKeyPath());
				}

				File videoFile = new File(m.getPhoneFilePath());

				if (videoFile.exists()) {
					filePath = videoFile.getAbsolutePath();
				} else if (copyFile.exists()) {
					filePath = copyFile.getAbsolutePath();
				} else {
					filePath = m.getFilePath();
				}
			} else {
				filePath = m.getFilePath();
			}

			// As above, the remote URL means not downloaded, which shows the download icon and
			// makes a tap download.
			if (filePath.equals(m.getFilePath())) {
				m.setDownloaded(false);
				holder.ivDownloadVideo.setVisibility(View.VISIBLE);
				holder.pbUploading.setVisibility(View.GONE);
				holder.tvUploadProgress.setVisibility(View.GONE);
				holder.imgVideo.setEnabled(true);
				holder.imgPlay.setVisibility(View.GONE);
			} else {
				m.setDownloaded(true);
				holder.pbUploading.setVisibility(View.GONE);
				holder.tvUploadProgress.setVisibility(View.GONE);
				holder.imgVideo.setEnabled(true);
			}
			
			holder.imgVideo.setImageAlpha(255);
			// Time and length are set after the thumbnail in this branch.
			holder.tvMessageTime.setText(DateFormat.format("hh:mm a", m.getMessageTime()));
			holder.lblVideoLength.setText(m.getVideoLength());

			if (!m.getUserId()
				  .equals(FirebaseAuth.getInstance()
									  .getUid())) {
				holder.tvUserName.setText(m.getUserName());
			}
			
			// Start player if all conditions are fulfilled.
			holder.imgVideo.setOnClickListener(v -> {

				if (!isInActionMode) {
					if (!privateChatActivity.getPermissionReadExternal()) {
						privateChatActivity.requestReadPermission();
					} else {
						if (m.isDownloaded()) {
							startVideoActivity(m, holder, position);
						} else {
							downloadVideo(m, holder);
						}
					}
				} else {
					selectItem(holder, m);
				}
			});

			holder.imgVideo.setOnLongClickListener(view -> {
				startActionMode(holder, m);
				return true;
			});
		}
	}
	
	/**
	 * Downloads the video through Glide, copies it into the cache file under keyPath or the
	 * message key, scans it and flips the row to playable. The spinner and downloading text show
	 * meanwhile, and the thumbnail is disabled so repeat taps cannot start a second download.
	 */
	private void downloadVideo(Message m, MessageViewHolder holder) {
		
		holder.pbUploading.setVisibility(View.VISIBLE);
		holder.tvUploadProgress.setVisibility(View.VISIBLE);
		holder.imgVideo.setEnabled(false);
		holder.tvUploadProgress.setText(context.getString(R.string.downloading_media));

		// Setting keyPath when it was missing lets later lookups find this cache file under the
		// same name.
		File copyFile;
		if (m.getKeyPath() == null) {
			copyFile = Common.getNewFile(context, "Video", m.getMessage_key());
			m.setKeyPath(m.getMessage_key());
		} else {
			copyFile = Common.getNewFile(context, "Video", m.getKeyPath());
		}
		
		final File videoFile = copyFile;

		Glide.with(context)
			 .asFile()
			 .load(m.getFilePath())
			 .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)
			 							.override(Target.SIZE_ORIGINAL))
			 .into(new Target<File>() {
				 @Override
				 public void onLoadStarted(final Drawable drawable) {

				 }

				 @Override
				 public void onLoadFailed(final Drawable drawable) {

					 holder.pbUploading.setVisibility(View.GONE);
					 holder.tvUploadProgress.setVisibility(View.GONE);
					 holder.imgVideo.setEnabled(true);
					 Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT)
						  .show();
				 }

				 @Override
				 public void onResourceReady(final File source, final Transition<? super File> transition) {
					 try {

						 // Both channels close when the copy ends or throws, and the whole source
						 // file is copied.
						 try (FileChannel outChannel = new FileOutputStream(videoFile).getChannel();
							  FileChannel inChannel = new FileInputStream(source).getChannel()) {
							 inChannel.transferTo(0, inChannel.size(), outChannel);
						 }

						 // Scanning makes the saved video visible to the media store.
						 MediaScannerConnection.scanFile(context, new String[]{videoFile.getAbsolutePath()}, null, null);

						 // Hide the views.
						 holder.pbUploading.setVisibility(View.GONE);
						 holder.tvUploadProgress.setVisibility(View.GONE);
						 holder.imgVideo.setEnabled(true);
						 holder.imgPlay.setVisibility(View.VISIBLE);
						 holder.ivDownloadVideo.setVisibility(View.GONE);
						 // Marking it downloaded makes the next tap open the player.
						 m.setDownloaded(true);
					 } catch (IOException e) {
						 e.printStackTrace();
						 holder.pbUploading.setVisibility(View.GONE);
						 holder.tvUploadProgress.setVisibility(View.GONE);
						 holder.imgVideo.setEnabled(true);
						 Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT)
							  .show();
					 }
				 }

				 @Override
				 public void onLoadCleared(final Drawable drawable) {

				 }

				 @Override
				 public void getSize(@NonNull final SizeReadyCallback sizeReadyCallback) {

				 }

				 @Override
				 public void removeCallback(@NonNull final SizeReadyCallback sizeReadyCallback) {

				 }

				 @Override
				 public void setRequest(@Nullable final Request request) {

				 }

				 @Nullable
				 @Override
				 public Request getRequest() {
					 return null;
				 }

				 @Override
				 public void onStart() {

				 }

				 @Override
				 public void onStop() {

				 }

				 @Override
				 public void onDestroy() {

				 }
			 });
	}
	
	/**
	 * Extras read by VideoPlayerActivity. VideoThumb is sent only when a local thumbnail path
	 * exists. VideoPath follows the same local-first order as binding; a missing phone path goes
	 * straight to the copy.
	 */
	private void startVideoActivity(Message m, MessageViewHolder holder, int position) {

		Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.putExtra("SenderName", m.getUserName());
		intent.putExtra("ReceiverId", m.getReceiverId());
		intent.putExtra("MessageTime", DateFormat.format("hh:mm a", m.getMessageTime()));
		// The adapter position goes to the player screen along with sender, receiver, time,
		// thumbnail and duration.
		intent.putExtra("AdapterPosition", position);

		if (m.getVideoThumbPhone() != null) {
			File file = new File(m.getVideoThumbPhone());

			if (file.exists() && file.length() != 0) {
				intent.putExtra("VideoThumb", m.getVideoThumbPhone());
			} else if (m.getVideoThumb() != null) {
				intent.putExtra("VideoThumb", m.getVideoThumb());
			}
		}

		// Without write permission the player always gets the remote URL.
		if (privateChatActivity.getPermissionWriteExternal()) {
			File copyFile;
			if (m.getKeyPath() == null) {
				copyFile = Common.getNewFile(context, "Video", m.getMessage_key());
			} else {
				copyFile = Common.getNewFile(context, "Video", m.getKeyPath());
			}
			
			File videoFile = new File(m.getPhoneFilePath() != null ? m.getPhoneFilePath() : "");
			String filePath;
			
			if (videoFile.exists()) {
				filePath = videoFile.getAbsolutePath();
			} else {
				if (copyFile.exists()) {
					filePath = copyFile.getAbsolutePath();
				} else {
					filePath = m.getFilePath();
				}
			}
			
			intent.putExtra("VideoPath", filePath);
		} else {
			intent.putExtra("VideoPath", m.getFilePath());
		}
		
		// Duration is passed as the stored length string.
		intent.putExtra("VideoDuration", m.getVideoLength());
		context.startActivity(intent);
	}
	
	/**
	 * Dims the thumbnail and shows progress, then hands the upload to MyUploadService with
	 * database, bookmark, storage, thumbnail and friend paths plus the message and a bookmark. If
	 * a saved flag under the message key reads true, it returns before starting the service; a
	 * missing value counts as false.
	 */
	private void uploadVideo(final Message m, final MessageViewHolder holder) {
		
		holder.tvMessageTime.setText(DateFormat.format("hh:mm a", m.getMessageTime()));
		holder.lblVideoLength.setText(m.getVideoLength());
		holder.pbUploading.setVisibility(View.VISIBLE);
		
		Glide.with(context)
			 .load(m.getFilePath())
			 .into(holder.imgVideo);
		// Alpha 100 of 255 marks the video as pending, and setupVideoMessage restores 255 once it
		// is uploaded.
		holder.imgVideo.setImageAlpha(100);
		holder.imgVideo.setEnabled(false);
		
		final String dataPath;
		final String bookmarkPath;
		final String storagePath;
		final String thumbPath;
		final String friendPath;
		final String messageKey;
		final String thumbKey;
		
		// The saved flag is read with a default of false, so a message with no stored value goes
		// on to upload.
		if (!Common.getSavedUserData(context, m.getMessage_key(), false)) {
			
			messageKey = m.getMessage_key();
			thumbKey = m.getMessage_key() + "thumb";
			
			// Example with current user A, receiver and friend B, and key k: data
			// PrivateChat/A/B/k, bookmark Users/B/Chat_Bookmarks/A, storage Users/A/B/Videos/k,
			// thumbnail Users/A/B/Videos/kthumb, friend chat PrivateChat/B/A.
			dataPath = "PrivateChat/" + currentUserId + "/" + m.getReceiverId() + "/" + m.getMessage_key();
			bookmarkPath = "Users/" + friendId + "/Chat_Bookmarks/" + currentUserId;
			storagePath = "Users/" + currentUserId + "/" + m.getReceiverId() + "/Videos/" + messageKey;
			thumbPath = "Users/" + currentUserId + "/" + m.getReceiverId() + "/Videos/" + thumbKey;
			friendPath = "PrivateChat/" + friendId + "/" + currentUserId;
		} else {
			return;
		}
		
		Bookmarks bm;
		
		// A plain video's bookmark preview is the localised "video" label with an empty last
		// field; a captioned video uses its text and the user name.
		if (m.getType()
			 .equals("Video")) {
			
			bm = new Bookmarks(userEmail, null, 0,
							   "privateChat", userName, currentUserId, userImage, context.getString(R.string.video), m.getType(), "");
		} else {
			bm = new Bookmarks(userEmail, null, 0,
							   "privateChat", userName, currentUserId, userImage, m.getTextMessage(), m.getType(), userName);
		}

		// While the friend is offline their unread count goes up by one and the new count is
		// copied into the bookmark.
		if (privateChatActivity.isFriendOffline()) {
			privateChatActivity.setFriendUnreadMessages(privateChatActivity.getFriendUnreadMessages() + 1);
			bm.setUnread_messages(privateChatActivity.getFriendUnreadMessages());
		}

		// The message and bookmark go to the service as intent extras along with all paths.
		Intent intent = new Intent(context, MyUploadService.class)
				.setAction("action_upload")
				.putExtra("uploadType", "privateChat")
				.putExtra("dataPath", dataPath)
				.putExtra("bmkPath", bookmarkPath)
				.putExtra("storagePath", storagePath)
				.putExtra("thumbPath", thumbPath)
				.putExtra("message", m)
				.putExtra("bookmark", bm)
				.putExtra("friendPath", friendPath);

		// The service carries the upload and writes from here; this method keeps no handle on it.
		context.startService(intent);
	}

	/**
	 * Captioned picture. The caption and time are set before the upload check so a pending row
	 * shows them too. Once uploaded it loads the image from the device when possible, animates
	 * GIFs, and wires the tap, long-press and copy actions.
	 */
	private void setupTextPictureMessage(Message m, MessageViewHolder holder) {

		holder.ibPlayGif.setVisibility(View.GONE);
		holder.tvGiphy.setVisibility(View.GONE);
		holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
		holder.tvMessageTime.setVisibility(View.GONE);

		String textMessage;

		if (m.getEdit() != null) {
			textMessage = m.getEdit();
		} else {
			textMessage = m.getTextMessage()
						   .trim();
		}

		// tvMessage shows the edited text when there is one.
		holder.tvMessage.setText(textMessage);
		holder.tvTime.setText(DateFormat.format("hh:mm a", m.getMessageTime()));

		// Pending pictures start an upload only for the current user's in-app messages.
		if (!m.isIsUploaded()) {
			// Current user uploading pictures in app, not web site.
			if (m.getUserId()
				 .equals(currentUserId) && !m.isWeb()) {
				uploadPicture(m, holder);
			}

		} else {

			if (m.isIsReply()) {
				setupReplyContainer(m, holder);
			} else {
				holder.rlReplyContainer.setVisibility(View.GONE);
			}

			holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
			holder.tvMessageTime.setVisibility(View.GONE);
			holder.tvTime.setText(DateFormat.format("hh:mm a", m.getMessageTime()));
			holder.llParent.setVisibility(View.VISIBLE);
			// requestLayout makes the image view measure again for the new picture after
			// recycling.
			holder.ivPicture.requestLayout();

			// Local-first path resolution: phone file, cache copy under keyPath or key, then the
			// remote URL; phone paths are checked only with write permission.
			if (m.getPhoneFilePath() != null && privateChatActivity.getPermissionWriteExternal()) {
				File copyFile;
				if (m.getKeyPath() == null) {
					copyFile = Common.getNewFile(context, "Picture", m.getMessage_key());
				} else {
					copyFile = Common.getNewFile(context, "Picture", m.getKeyPath());
				}

				File imageFile = new File(m.getPhoneFilePath());

				String imagePath;
				if (imageFile.exists()) {
					imagePath = imageFile.getAbsolutePath();
				} else if (copyFile.exists()) {
					imagePath = copyFile.getAbsolutePath();
				} else {
					imagePath = m.getFilePath();
				}

				// A phone path containing ".gif" means an animated picture: the credit label shows
				// and the replay button stays hidden until loadGif's loops end.
				if (m.getPhoneFilePath()
					 .contains(".gif")) {
					holder.ibPlayGif.setVisibility(View.GONE);
					holder.tvGiphy.setVisibility(View.VISIBLE);

					// Replay is ignored in action mode; otherwise the button hides and the GIF
					// loads again.
					holder.ibPlayGif.setOnClickListener((v) -> {
						if (!isInActionMode) {
							holder.ibPlayGif.setVisibility(View.GONE);
							loadGif(imagePath, holder);
						}
					});

					loadGif(imagePath, holder);

				} else {

					// Loads the resolved path and falls back to the remote URL if that fails, with
					// the gallery icon as placeholder.
					Glide.with(context)
						 .load(imagePath)
						 .transform(new FitCenter(), new RoundedCorners(20))
						 .error(Glide.with(context)
									 .load(m.getFilePath()))
						 .transform(new FitCenter(), new RoundedCorners(20))
						 .placeholder(R.drawable.ic_gallery_white)
						 .into(holder.ivPicture);
				}
			} else {
				Glide.with(context)
					 .load(m.getFilePath())
					 .transform(new FitCenter(), new RoundedCorners(20))
					 .into(holder.ivPicture);
			}

			// Full opacity and enabled state undo what uploadPicture set while pending.
			holder.ivPicture.setImageAlpha(255);
			holder.ivPicture.setEnabled(true);

			if (!m.getUserId()
				  .equals(FirebaseAuth.getInstance()
									  .getUid())) {
				holder.tvUserName.setText(m.getUserName());
			}
			holder.pbUploading.setVisibility(View.GONE);

			holder.ivPicture.setOnClickListener(v -> {

				if (!isInActionMode) {
					startViewImageActivity(m);
				} else {
					selectItem(holder, m);
				}
			});

			holder.ivPicture.setOnLongClickListener(view -> {
				startActionMode(holder, m);
				return true;
			});

			holder.tvMessage.setOnLongClickListener(view -> {
				copyText(textMessage);
				return true;
			});
		}
	}
	
	/**
	 * Uncaptioned picture. Pending pictures upload only when they are the user's own in-app
	 * messages; a pending picture from anyone else matches neither branch and gets no further
	 * setup here.
	 */
	private void setupPictureMessage(Message m, MessageViewHolder holder) {
		
		holder.ibPlayGif.setVisibility(View.GONE);
		holder.tvGiphy.setVisibility(View.GONE);
		// The time goes in tvMessageTime since uncaptioned pictures hide the caption block.
		holder.rlMessageTimeParent.setVisibility(View.GONE);
		holder.tvMessageTime.setText(DateFormat.format("hh:mm a", m.getMessageTime()));
		
		// uploadPicture handles its own duplicate check through the saved flag.
		if (!m.isIsUploaded() && m.getUserId()
								  .equals(currentUserId) && !m.isWeb()) {
			
			uploadPicture(m, holder);
		} else if (m.isIsUploaded()) {

			if (m.isIsReply()) {
				setupReplyContainer(m, holder);
			} else {
				holder.rlReplyContainer.setVisibility(View.GONE);
			}

			holder.llParent.setVisibility(View.VISIBLE);
			holder.ivPicture.requestLayout();
			
			if (m.getPhoneFilePath() != null && privateChatActivity.getPermissionWriteExternal()) {
				File copyFile;
				if (m.getKeyPath() == null) {
					copyFile = Common.getNewFile(context, "Picture", m.getMessage_key());
				} else {
					copyFile = Common.getNewFile(context, "Picture", m.getKeyPath());
				}
				
				File imageFile = new File(m.getPhoneFilePath());
				
				String imagePath;
				if (imageFile.exists()) {
					imagePath = imageFile.getAbsolutePath();
				} else if (copyFile.exists()) {
					imagePath = copyFile.getAbsolutePath();
				} else {
					imagePath = m.getFilePath();
				}
				
				if (m.getPhoneFilePath()
					 .contains(".gif")) {
					holder.ibPlayGif.setVisibility(View.GONE);
					holder.tvGiphy.setVisibility(View.VISIBLE);
					holder.ivPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
					holder.ivPicture.requestLayout();
					
					holder.ibPlayGif.setOnClickListener((v) -> {
						if (!isInActionMode) {
							holder.ibPlayGif.setVisibility(View.GONE);
							loadGif(imagePath, holder);
						}
					});
					
					loadGif(imagePath, holder);
					
				} else {
					
					Glide.with(context)
						 .load(imagePath)
						 .transform(new FitCenter(), new RoundedCorners(20))
						 .error(Glide.with(context)
									 .load(m.getFilePath()))
						 .transform(new FitCenter(), new RoundedCorners(20))
						 .placeholder(R.drawable.ic_gallery_white)
						 .into(holder.ivPicture);
				}
			} else {
				// With no phone path or no write permission the remote URL is loaded, and the
				// gallery icon shows both while loading and on error.
				Glide.with(context)
					 .load(m.getFilePath())
					 .transform(new FitCenter(), new RoundedCorners(20))
					 .error(Glide.with(context)
								 .load(R.drawable.ic_gallery_white)
								 .transform(new FitCenter(), new RoundedCorners(20)))
					 .placeholder(R.drawable.ic_gallery_white)
					 .into(holder.ivPicture);
			}
			
			// Restores the picture after the dimmed pending state.
			holder.ivPicture.setImageAlpha(255);
			holder.ivPicture.setEnabled(true);
			holder.pbUploading.setVisibility(View.GONE);
			
			holder.ivPicture.setOnClickListener(v -> {
				
				if (!isInActionMode) {
					startViewImageActivity(m);
				} else {
					selectItem(holder, m);
				}
			});
			
			holder.ivPicture.setOnLongClickListener(view -> {
				startActionMode(holder, m);
				return true;
			});
		}
	}
	
	/**
	 * Loads the path as an animated GIF with fitted, rounded corners, plays it four times and then
	 * shows the replay button; replay calls loadGif again with the same path.
	 */
	private void loadGif(String path, MessageViewHolder holder) {
		
		Glide.with(context)
			 .asGif()
			 .load(path)
			 .transform(new FitCenter(), new RoundedCorners(20))
			 .listener(new RequestListener<GifDrawable>() {
				 @Override
				 public boolean onLoadFailed(@Nullable final GlideException e, final Object o, final Target<GifDrawable> target, final boolean b) {
					 return false;
				 }
				 
				 @Override
				 public boolean onResourceReady(final GifDrawable resource, final Object model, final Target<GifDrawable> target, final DataSource dataSource, final boolean isFirstResource) {
					 // The loop count is set when the resource is ready, before the drawable
					 // starts playing.
					 resource.setLoopCount(4);
					 resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
						 @Override
						 public void onAnimationEnd(final Drawable drawable) {
							 // Showing the replay button once the loops end lets the user start
							 // the animation again.
							 holder.ibPlayGif.setVisibility(View.VISIBLE);
							 super.onAnimationEnd(drawable);
						 }
					 });
					 return false;
				 }
			 })
			 .into(holder.ivPicture);
	}
	
	/**
	 * Opens the full-screen viewer with sender name, a time formatted as "MMM d, hh:mm a" and an
	 * image path resolved the same local-first way as binding.
	 */
	private void startViewImageActivity(Message m) {
		Intent intent = new Intent(context, ViewImageActivity.class);
		intent.putExtra("senderName", m.getUserName());
		// hh:mm a is a twelve-hour clock, so 15:05 is shown as 03:05 with the afternoon marker.
		intent.putExtra("sentTime", DateFormat.format("MMM d, hh:mm a", m.getMessageTime()));
		
		// Without write permission the viewer always receives the remote URL.
		if (privateChatActivity.getPermissionWriteExternal()) {
			File copyFile;
			if (m.getKeyPath() == null) {
				copyFile = Common.getNewFile(context, "Picture", m.getMessage_key());
			} else {
				copyFile = Common.getNewFile(context, "Picture", m.getKeyPath());
			}
			
			String imagePath = m.getPhoneFilePath() != null ? m.getPhoneFilePath() : "";
			File imageFile = new File(imagePath);
			
			String filePath;
			
			if (imageFile.exists()) {
				filePath = imageFile.getAbsolutePath();
			} else {
				if (copyFile.exists()) {
					filePath = copyFile.getAbsolutePath();
				} else {
					filePath = m.getFilePath();
				}
			}
			
			intent.putExtra("image", filePath);
		} else {
			intent.putExtra("image", m.getFilePath());
		}
		
		context.startActivity(intent);
	}
	
	/**
	 * Same flow as uploadVideo without a thumbnail path: dims the picture, shows progress and
	 * hands the upload to MyUploadService, with the storage path under Images.
	 */
	private void uploadPicture(final Message m, final MessageViewHolder holder) {
		
		holder.pbUploading.setVisibility(View.VISIBLE);
		Glide.with(context)
			 .load(m.getFilePath())
			 .into(holder.ivPicture);
		// Alpha 100 marks the picture as pending until the uploaded bind sets it back to 255.
		holder.ivPicture.setImageAlpha(100);
		holder.ivPicture.setEnabled(false);
		
		final String dataPath;
		final String bookmarkPath;
		final String storagePath;
		final String friendPath;
		
		// A true saved flag for this key stops the method before any service call; a missing value
		// counts as false.
		if (!Common.getSavedUserData(context, m.getMessage_key(), false)) {
			dataPath = "PrivateChat/" + currentUserId + "/" + m.getReceiverId() + "/" + m.getMessage_key();
			bookmarkPath = "Users/" + friendId + "/Chat_Bookmarks/" + currentUserId;
			storagePath = "Users/" + currentUserId + "/" + m.getReceiverId() + "/Images/" + m.getMessage_key();
			friendPath = "PrivateChat/" + friendId + "/" + currentUserId;
		} else {
			return;
		}

		Bookmarks bm;

		// A plain picture's bookmark preview is the localised "picture" label; a captioned one
		// uses its text and the user name.
		if (m.getType()
			 .equals("Picture")) {
			bm = new Bookmarks(userEmail, null, 0,
							   "privateChat", userName, currentUserId, userImage, context.getString(R.string.picture), m.getType(), "");
		} else {
			bm = new Bookmarks(userEmail, null, 0,
							   "privateChat", userName, currentUserId, userImage, m.getTextMessage(), m.getType(), userName);
		}
		
		// Increment the friend's unread count while the friend is offline.
		if (privateChatActivity.isFriendOffline()) {
			privateChatActivity.setFriendUnreadMessages(privateChatActivity.getFriendUnreadMessages() + 1);
			bm.setUnread_messages(privateChatActivity.getFriendUnreadMessages());
		}

		// The message and bookmark travel as intent extras with all four paths.
		Intent intent = new Intent(context, MyUploadService.class)
				.setAction("action_upload")
				.putExtra("uploadType", "privateChat")
				.putExtra("dataPath", dataPath)
				.putExtra("bmkPath", bookmarkPath)
				.putExtra("storagePath", storagePath)
				.putExtra("message", m)
				.putExtra("bookmark", bm)
				.putExtra("friendPath", friendPath);

		context.startService(intent);
	}

	/**
	 * Plain text row: shows edited or trimmed text, sizes emoji-only messages larger, sets up the
	 * reply strip and copies the text on long press.
	 */
	private void setupTextMessage(Message m, MessageViewHolder holder) {

		holder.messageTime.setText(DateFormat.format("hh:mm a", m.getMessageTime()));

		String message;
		if (m.getEdit() != null) {
			message = m.getEdit();
		} else {
			message = m.getTextMessage()
					   .trim();
		}

		holder.messageText.setText(message);

		// Emoji-only text picks a larger size than mixed text. Example: a message of one emoji has
		// count 1 and gets l_emoji; two emojis get m_emoji; "hi" with an emoji is not emoji-only
		// and gets s_emoji.
		if (AXEmojiUtils.isOnlyEmojis(m.getEdit() != null ? m.getEdit() : m.getTextMessage()
				   																		.trim())) {

			int emojisCount = AXEmojiUtils.getEmojisCount(m.getEdit() != null
					? m.getEdit() : m.getTextMessage()
			   			  	 			 .trim());

			// More than one emoji uses m_emoji, a single emoji l_emoji.
			if (emojisCount > 1) {
				holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						context.getResources()
							   .getInteger(R.integer.m_emoji));
			} else {
				holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						context.getResources()
							   .getInteger(R.integer.l_emoji));
			}
		} else {
			holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					context.getResources()
						   .getInteger(R.integer.s_emoji));
		}

		if (m.isIsReply()) {
			setupReplyContainer(m, holder);
		} else {
			holder.rlReplyContainer.setVisibility(View.GONE);
		}

		// Copies what the row shows, the edited text when present.
		holder.messageText.setOnLongClickListener(view -> {
			copyText(message);
			return true;
		});
	}
	
	/**
	 * Trims again before copying, and labels the clip "text".
	 */
	private void copyText(String message) {
		ClipData clip = ClipData.newPlainText("text", message.trim());
		myClipboard.setPrimaryClip(clip);
	}
	
	/**
	 * GIF row for both "Gif" and "TextGif". Only TextGif shows a caption with its time in tvTime;
	 * plain GIFs put the time in tvMessageTime. The file is read from the cache copy when present,
	 * and loadGif plays it with a replay button.
	 */
	private void setupGifMessage(Message m, MessageViewHolder holder) {
		
		holder.ibPlayGif.setVisibility(View.GONE);
		holder.tvGiphy.setVisibility(View.VISIBLE);
		holder.ivPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		holder.ivPicture.requestLayout();
		
		// Only the captioned type fills the caption and makes it copyable on long press.
		if (m.getType()
			 .equals("TextGif")) {
			holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
			holder.tvMessageTime.setVisibility(View.GONE);
			
			String message;
			
			if (m.getEdit() != null) {
				message = m.getEdit();
			} else {
				message = m.getTextMessage()
						   .trim();
			}
			
			holder.tvMessage.setText(message);
			holder.tvTime.setText(DateFormat.format("hh:mm a", m.getMessageTime()));
			
			holder.tvMessage.setOnLongClickListener(view -> {
				copyText(message);
				return true;
			});
		} else {
			// Plain GIFs hide the caption block.
			holder.rlMessageTimeParent.setVisibility(View.GONE);
			holder.tvMessageTime.setText(DateFormat.format("hh:mm a", m.getMessageTime()));
		}

		if (m.isIsReply()) {
			setupReplyContainer(m, holder);
		} else {
			holder.rlReplyContainer.setVisibility(View.GONE);
		}

		holder.llParent.setVisibility(View.VISIBLE);

		String imagePath;
		// Without write permission the remote URL is always used.
		if (privateChatActivity.getPermissionWriteExternal()) {
			// The cached GIF is looked up under keyPath, else the message key, as shareGif saves it.
			File copyFile = Common.getNewFile(context, "Gif", m.getKeyPath() != null ? m.getKeyPath() : m.getMessage_key());

			if (copyFile.exists()) {
				imagePath = copyFile.getAbsolutePath();
			} else {
				imagePath = m.getFilePath();
			}
		} else {
			imagePath = m.getFilePath();
		}
		
		// Autoplays at bind; the replay button is hidden until the loops finish.
		loadGif(imagePath, holder);
		
		holder.ivPicture.setImageAlpha(255);
		holder.ivPicture.setEnabled(true);
		holder.pbUploading.setVisibility(View.GONE);
		
		holder.ivPicture.setOnClickListener(v -> {
			if (!isInActionMode) {
				startViewImageActivity(m);
			} else {
				selectItem(holder, m);
			}
		});

		holder.ivPicture.setOnLongClickListener(view -> {
			startActionMode(holder, m);
			return true;
		});

		String finalImagePath = imagePath;
		// The replay listener uses the path resolved at bind time.
		holder.ibPlayGif.setOnClickListener((v) -> {

			if (!isInActionMode) {
				holder.ibPlayGif.setVisibility(View.GONE);
				loadGif(finalImagePath, holder);
			}
		});
	}
	
	/**
	 * Audio row. Pending audio disables the play button and uploads non-web messages. Uploaded
	 * audio enables it: ogg files, found through the phone path, play in the shared ExoPlayer, and
	 * everything else in the shared MediaPlayer through onPlay.
	 */
	private void setupAudioMessage(final Message m, final MessageViewHolder holder, int position) {
		
		// A holder not bound to the playing position loses its seek listener so dragging it cannot
		// seek the MediaPlayer of another row.
		if (position != playingPosition) {
			holder.sbAudio.setOnSeekBarChangeListener(null);
		}
		
		holder.tvTime.setText(DateFormat.format("hh:mm a", m.getMessageTime()));
		// The stored length is parsed as milliseconds, so a non-numeric value throws
		// NumberFormatException here.
		holder.tvAudioDuration.setText(getAudioTime(Integer.parseInt(m.getAudioLength())));
		
		// uploadAudio returns early for a file that is empty or not on this device.
		if (!m.isIsUploaded()) {

			holder.ibPlayAudio.setEnabled(false);

			// Audio sent from the app, not the web site, is uploaded here.
			if (!m.isWeb()) {
				uploadAudio(m, holder);
			}

		} else {

			if (m.isIsReply()) {
				setupReplyContainer(m, holder);
			} else {
				holder.rlReplyContainer.setVisibility(View.GONE);
			}

			holder.llParent.setVisibility(View.VISIBLE);
			// Enables playback only once the audio is uploaded.
			holder.ibPlayAudio.setEnabled(true);
			holder.pbUploading.setVisibility(View.GONE);
			
			holder.ibPlayAudio.setOnClickListener(view -> {

				// A null phone path takes the MediaPlayer path.
				if (m.getPhoneFilePath() != null && m.getPhoneFilePath().contains("ogg")) {

					// Cache copy under keyPath or the key, checked before the phone file.
					File oggFile;

					if (m.getKeyPath() != null) {
						oggFile = Common.getNewFile(context, "Audio", m.getKeyPath());
					} else {
						oggFile = Common.getNewFile(context, "Audio", m.getMessage_key());
					}

					String phoneFile = m.getPhoneFilePath() != null ? m.getPhoneFilePath() : "";
					File downloadedOggFile = new File(phoneFile);

					holder.playerView.setVisibility(View.VISIBLE);

					// One ExoPlayer for the whole adapter, created on the first ogg tap and
					// released in stopMediaPlayer. Each tap replaces the previous tap's listener.
					if (player == null) {
						player = new ExoPlayer.Builder(context).build();
					}

					holder.playerView.setPlayer(player);

					String uri;

					// Ogg source order: non-empty cache copy, then the non-empty phone file, then
					// the remote audio URL.
					if (oggFile.exists() && oggFile.length() > 0) {
						uri = oggFile.getAbsolutePath();
					} else if (downloadedOggFile.exists() && downloadedOggFile.length() > 0) {
						uri = downloadedOggFile.getAbsolutePath();
					} else {
						uri = m.getAudioFile();
					}

					MediaItem mediaItem = MediaItem.fromUri(Uri.parse(uri));
					player.setMediaItem(mediaItem);
					player.prepare();
					player.setPlayWhenReady(true);

					// Dropping the previous tap's listener keeps earlier rows from reacting to
					// this playback.
					if (playerListener != null) {
						player.removeListener(playerListener);
					}
					// Ready sets the pause icon and keeps the screen on; ended restores the play
					// icon and clears the screen flag.
					playerListener = new Player.Listener() {
						@Override
						public void onPlaybackStateChanged(int state) {

							if (state == Player.STATE_ENDED) {
								holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
								privateChatActivity.clearFlags();
							} else if (state == Player.STATE_READY) {
								holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_pause);
								privateChatActivity.keepScreenOn();
							}
						}
					};
					player.addListener(playerListener);
				} else {

					// The MediaPlayer path hides the ExoPlayer view.
					holder.playerView.setVisibility(View.GONE);
					// The icon is set from mStartPlaying before onPlay acts, showing pause when
					// this tap starts playback.
					if (mStartPlaying) {
						holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_pause);
						privateChatActivity.keepScreenOn();
					} else {
						holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
					}

					onPlay(mStartPlaying, m, holder, position);
				}
			});
		}
	}
	
	/**
	 * The first call creates the MediaPlayer and prepares it asynchronously; onPrepared then seeks
	 * to the seek bar's current progress and starts, so a drag before tapping sets the start
	 * point. A call with an existing player resumes it. Completion releases the player and resets
	 * the row and mStartPlaying.
	 */
	private void startPlaying(final Message m, final MessageViewHolder holder) {
		
		// A null player means nothing is paused, so a new player is built for this message.
		if (mediaPlayer == null) {
			
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			try {

				File copyFile;
				
				if (m.getKeyPath() != null) {
					copyFile = Common.getNewFile(context, "Audio", m.getKeyPath());
				} else {
					copyFile = Common.getNewFile(context, "Audio", m.getMessage_key());
				}

				String phoneFile = m.getPhoneFilePath() != null ? m.getPhoneFilePath() : "";
				File downloadedFile = new File(phoneFile);
				
				String uri;

				// MediaPlayer source order: non-empty cache copy, then the non-empty phone file,
				// then the audio URL, then filePath.
				if (copyFile.exists() && copyFile.length() > 0) {
					uri = copyFile.getAbsolutePath();
				} else if (downloadedFile.exists() && downloadedFile.length() > 0) {
					uri = downloadedFile.getAbsolutePath();
				} else {
					if (m.getAudioFile() != null) {
						uri = m.getAudioFile();
					} else {
						uri = m.getFilePath();
					}
				}

				// A null source can only occur when both the audio URL and filePath are null; the
				// player is released and the error shown.
				if (uri == null) {
					mediaPlayer.release();
					mediaPlayer = null;
					holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
					privateChatActivity.clearFlags();
					Toast.makeText(context, context.getString(R.string.error_audio), Toast.LENGTH_LONG)
							.show();
					return;
				}
				
				mediaPlayer.setDataSource(context, Uri.parse(uri));
				// prepareAsync returns at once; playback starts in the prepared listener set
				// below.
				mediaPlayer.prepareAsync();
				
			} catch (IOException e) {
				mediaPlayer.release();
				mediaPlayer = null;
				holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
				privateChatActivity.clearFlags();
				Toast.makeText(context, context.getString(R.string.error_audio), Toast.LENGTH_LONG)
						.show();
				return;
			}
		} else {

			// Resuming a paused player needs no prepare step.
			mediaPlayer.start();
			mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Request audio focus for playback.
			mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			
			changeSeekBar(holder);
		}
		
		// The seek listener is attached on every start or resume and removed on pause, stop and
		// completion.
		holder.sbAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int i, final boolean b) {
				// Only seeks for user drags, so the refresh loop setting progress does not seek
				// back into the player.
				if (b) {
					mediaPlayer.seekTo(i);
				}
			}
			
			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
			
			}
			
			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
			
			}
		});
		
		// The listener is set after prepareAsync, before preparation can complete on the main
		// thread, so the start is not missed.
		mediaPlayer.setOnPreparedListener(mediaPlayer -> {
			
			// Starts from wherever the seek bar sits, 0 for a fresh row.
			PrivateMessageAdapter.this.mediaPlayer.seekTo(holder.sbAudio.getProgress());
			PrivateMessageAdapter.this.mediaPlayer.start();
			mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			//Request audio focus for playback.
			mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			
			// When the player reports a zero duration, the stored length sets the seek bar range
			// instead.
			if (mediaPlayer.getDuration() == 0) {
				
				holder.sbAudio.setMax(Integer.parseInt(m.getAudioLength()));
			} else {
				holder.sbAudio.setMax(mediaPlayer.getDuration());
			}
			changeSeekBar(holder);
		});
		
		// Releasing on completion makes the next tap create a fresh player from the start.
		mediaPlayer.setOnCompletionListener(mediaPlayer -> {
			
			PrivateMessageAdapter.this.mediaPlayer.release();
			PrivateMessageAdapter.this.mediaPlayer = null;
			handler.removeCallbacks(runnable);
			holder.sbAudio.setOnSeekBarChangeListener(null);
			holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
			holder.sbAudio.setProgress(0);
			holder.tvAudioDuration.setText(getAudioTime(playingAudioLength));
			
			if (mAudioManager != null) {
				mAudioManager.abandonAudioFocus(null);
			}

			privateChatActivity.clearFlags();
			// Arms the next tap to start playback.
			mStartPlaying = true;
		});
	}
	
	/**
	 * Sets the seek bar to the playback position and, while playing, posts itself again through
	 * the shared handler with no delay, updating the time label each pass. The loop ends when the
	 * player stops playing or the callback is removed.
	 */
	private void changeSeekBar(final MessageViewHolder holder) {
		
		if (mediaPlayer != null) {
			holder.sbAudio.setProgress(mediaPlayer.getCurrentPosition());
		}
		
		// After a pause or release the loop is not re-posted.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			runnable = () -> {
				changeSeekBar(holder);
				holder.tvAudioDuration.setText(getAudioTime(mediaPlayer.getCurrentPosition()));
			};
			// A zero delay reruns the update on the next pass of the main looper.
			handler.postDelayed(runnable, 0);
		}
	}
	
	/**
	 * Switching rows stops the old one, resets its icon and time and forces a start. A start
	 * records the row and calls startPlaying; otherwise it pauses. Example: row 3 plays, then row
	 * 5 is tapped: the player exists and 3 differs from 5, so row 3 stops and row 5 starts.
	 */
	private void onPlay(boolean start, Message m, MessageViewHolder newHolder, int position) {
		
		// playingHolder is set whenever the player exists, because only this method sets both.
		if (mediaPlayer != null && playingPosition != position) {
			stopPlaying(playingHolder);
			playingHolder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
			playingHolder.tvAudioDuration.setText(getAudioTime(playingAudioLength));
			newHolder.ibPlayAudio.setBackgroundResource(R.drawable.ic_pause);
			start = true;
		}
		// Recording position, length and holder first lets a later tap on another row find and
		// reset this one.
		if (start) {
			playingPosition = position;
			playingAudioLength = Integer.parseInt(m.getAudioLength());
			playingHolder = newHolder;
			startPlaying(m, newHolder);
			// The player is null after startPlaying only when it failed, in which case the next
			// tap tries to start again.
			mStartPlaying = mediaPlayer == null;
		} else {

			// Pausing clears the keep-screen-on flag.
			privateChatActivity.clearFlags();
			pausePlaying(newHolder, position);
			mStartPlaying = true;
		}
	}
	
	/**
	 * Releases the player and resets the given row, so the next start builds a new player from the
	 * beginning.
	 */
	private void stopPlaying(MessageViewHolder holder) {
		
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			handler.removeCallbacks(runnable);
			holder.sbAudio.setOnSeekBarChangeListener(null);
			holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
			holder.sbAudio.setProgress(0);
			
			if (mAudioManager != null) {
				mAudioManager.abandonAudioFocus(null);
			}
		}
	}
	
	/**
	 * Releases the audio players and resets the item that was playing.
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
			
			if (mAudioManager != null) {
				mAudioManager.abandonAudioFocus(null);
			}
		}
		
		// The ExoPlayer is released even when no MediaPlayer exists, and the next ogg tap builds a
		// new one.
		if (player != null) {
			player.release();
			player = null;
		}
	}
	
	/**
	 * Pauses only when the tapped row is the one playing; for any other row the playing row is
	 * stopped.
	 */
	private void pausePlaying(final MessageViewHolder holder, final int position) {
		
		if (mediaPlayer != null) {
			// Pausing keeps the player so the next tap resumes from the same point.
			if (playingPosition == position) {
				mediaPlayer.pause();
				handler.removeCallbacks(runnable);
				holder.sbAudio.setOnSeekBarChangeListener(null);
				holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
				mStartPlaying = true;
				
				if (mAudioManager != null) {
					mAudioManager.abandonAudioFocus(null);
				}
			} else {
				// A tap on a different row while the player exists stops the row that owns it.
				stopPlaying(playingHolder);
			}
		}
	}
	
	/**
	 * Formats milliseconds as minutes and zero-padded seconds. Example: 125000 ms is 2 minutes and
	 * 125 - 120 = 5 seconds, giving " 2:05" since %2d pads one-digit minutes with a space.
	 */
	private String getAudioTime(int duration) {
		
		return String.format(Locale.getDefault(), "%2d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(
				TimeUnit.MILLISECONDS.toMinutes(duration)));
	}
	
	/**
	 * Uploads the local recording with an ogg or m4a content type and fetches its download URL. On
	 * success it rewrites the message, writes it under the friend's chat, then writes the
	 * bookmark, marks it sent and writes the sender's copy. Failure clears the in-progress mark so
	 * a later bind can retry.
	 */
	private void uploadAudio(Message m, MessageViewHolder holder) {

		holder.tvAudioDuration.setText(getAudioTime(Integer.parseInt(m.getAudioLength())));
		// The sender's own copy of the message, written only after the friend's write completes.
		DatabaseReference chatRef = FirebaseDatabase.getInstance()
													.getReference()
													.child("PrivateChat")
													.child(currentUserId)
													.child(m.getReceiverId())
													.child(m.getMessage_key());
		
		String key = m.getMessage_key();
		// audioFile is read as a local path at this point; the method later swaps it for the
		// download URL.
		File file = new File(m.getAudioFile());
		
		// A zero length, which also covers a file not on the device, returns before the key is
		// marked so nothing is uploaded.
		if (file.length() == 0) {
			return;
		}
		
		// A rebind during an upload only shows the spinner again and starts nothing new.
		if (uploadingAudioList.contains(key)) {
			holder.pbUploading.setVisibility(View.VISIBLE);
			return;
		}
		uploadingAudioList.add(key);
		
		final Uri uri = Uri.fromFile(file);
		
		// Defaults to m4a; a content type mentioning ogg switches to audio/ogg.
		String contentType = "audio/m4a";
		
		if (m.getContentType() != null && m.getContentType()
										   .contains("ogg")) {
			contentType = "audio/ogg";
		}

		StorageMetadata metadata = new StorageMetadata.Builder()
				.setContentType(contentType)
				.build();

		holder.pbUploading.setVisibility(View.VISIBLE);

		// Stored under Users, then the current user, then the receiver, then Audios, then the
		// message key.
		final StorageReference audioRef = FirebaseStorage.getInstance().getReference()
						  																 .child("Users")
						  																 .child(currentUserId)
						  																 .child(m.getReceiverId())
						  																 .child("Audios")
						  																 .child(key);
		
		audioRef.putFile(uri, metadata)
				.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
					@Override
					public Task<Uri> then(@NonNull final Task<UploadTask.TaskSnapshot> task) throws Exception {
					
						// Rethrowing fails the whole chained task, so the complete listener takes
						// its failure branch.
						if (!task.isSuccessful()) {
							throw task.getException();
						}
						return audioRef.getDownloadUrl();
					}
				})
				.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        holder.pbUploading.setVisibility(View.GONE);
                        Uri downloadUri = task.getResult();

                        // The bookmark preview for audio carries the stored audio length.
                        Bookmarks bm = new Bookmarks(userEmail, null, "privateChat", userName, currentUserId, userImage, m.getAudioLength(), "Audio", 0);
                        // The local file path moves to the phone path, the download URL becomes
                        // both the audio URL and filePath, and the message is marked uploaded.
                        m.setPhoneFilePath(m.getAudioFile());
                        m.setAudioFile(downloadUri.toString());
                        m.setFilePath(m.getAudioFile());
                        m.setUploaded(true);
                        // friendChatRef and friendBookmarkRef come from setFriendReferences. The
                        // remaining writes run once the friend's write completes, whether or not
                        // it succeeded.
                        friendChatRef.child(m.getMessage_key())
                                     .setValue(m)
                                     .addOnCompleteListener(task1 -> {

                                         // The unread count is raised while the friend is offline
                                         // and copied into the bookmark.
                                         if (privateChatActivity.isFriendOffline()) {
                                             privateChatActivity.setFriendUnreadMessages(privateChatActivity.getFriendUnreadMessages() + 1);
                                             bm.setUnread_messages(privateChatActivity.getFriendUnreadMessages());
                                         }

                                         friendBookmarkRef.setValue(bm);
                                         m.setSent(true);
                                         // Written last, after the sent flag is set, so the
                                         // sender's copy shows the sent status.
                                         chatRef.setValue(m);
                                     });
                    } else {
                        // The key is removed only here, so a retry can start on a later bind.
                        holder.pbUploading.setVisibility(View.GONE);
                        uploadingAudioList.remove(key);
                        Toast.makeText(context, context.getString(R.string.error_audio), Toast.LENGTH_SHORT)
                             .show();
                    }
				});
	}
	
	/**
	 * Must be called before any audio upload finishes, since uploadAudio writes through both
	 * references.
	 */
	public void setFriendReferences(final DatabaseReference friendBookmarkRef, final DatabaseReference friendChatRef) {
		this.friendBookmarkRef = friendBookmarkRef;
		this.friendChatRef = friendChatRef;
	}
	
	/**
	 * These values fill the bookmarks built for uploads, so they should be set before rows bind.
	 */
	public void setUserInfo(String userImage, String userName, String userEmail) {
		this.userImage = userImage;
		this.userName = userName;
		this.userEmail = userEmail;
	}
	
	@Override
	public int getItemCount() {
		return userMessagesList.size();
	}
	
	/**
	 * Callbacks the chat screen implements for taps this adapter cannot handle alone.
	 */
	public interface OnItemClickListener {
		
		/**
		 * Fired by the popup's reply action with the message and its stored reply position.
		 */
		void onItemClick(Message m, int position);
		
		/**
		 * Fired when the quoted strip is tapped, with the reply position and the replied message's
		 * key.
		 */
		void onReplyClick(int position, String rM);

		/**
		 * Fired by the popup's edit action with the message and its adapter position.
		 */
		void onEdit(Message m, int position);
	}
	
	/**
	 * One holder class for every layout: the root view's id chooses which lookup method runs, and
	 * views a layout lacks stay null, which is why binding checks tvMessageStatus, llTrans,
	 * tvOriginal, imgVideo and rlReplyContainer before use.
	 */
	static class MessageViewHolder extends RecyclerView.ViewHolder {

		TextView tvDate, messageTime, messageText, tvTime, tvMessageTime, tvGiphy, tvOriginal, tvHideTrans, tvTrans, tvMsg;
		TextView tvUserName, replyMessage, tvReplyName, tvMessage, tvAudioDuration, tvMessageStatus, messageUser, tvUploadProgress, tvViewEdit, lblVideoLength;
		LinearLayout llParent, llTrans, llTransLoad;
		RelativeLayout rlReplyContainer, rlMessageTimeParent;
		ImageView ivPicture, imgVideo, ivReplyMedia, imgPlay, ivDownloadVideo;
		ProgressBar pbUploading;
		ImageButton ibPlayAudio, ibPlayGif, ibOptions;
		SeekBar sbAudio;
		PrivateChatActivity privateChatActivity;
		View highlightView;
		PlayerView playerView;
		
		MessageViewHolder(View itemView, PrivateChatActivity privateChatActivity) {
			super(itemView);
			
			// The root id is checked against each known parent id; a root matching none leaves
			// every view field null.
			int id = itemView.getId();

			if (id == R.id.callNote_llParent) {
				getCallNoteLayout(itemView);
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
			
			this.privateChatActivity = privateChatActivity;
		}

		/**
		 * Call-note rows hold no reply strip, media or translation views.
		 */
		private void getCallNoteLayout(final View itemView) {

			llParent = itemView.findViewById(R.id.callNote_llParent);
			tvDate = itemView.findViewById(R.id.callNote_tvDate);
			tvMessage = itemView.findViewById(R.id.callNote_tvMessage);
			tvTime = itemView.findViewById(R.id.callNote_tvTime);
			highlightView = itemView.findViewById(R.id.callNote_highlightView);
			ibOptions = itemView.findViewById(R.id.callNote_ibOptions);
			tvUserName = itemView.findViewById(R.id.callNote_tvCallee);
		}

		/**
		 * Received video rows start with the reply strip, its thumbnail and the user name hidden;
		 * they have no status view.
		 */
		private void getVideoReceivedLayout(final View itemView) {
			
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
			rlReplyContainer.setVisibility(View.GONE);
			ivReplyMedia = itemView.findViewById(R.id.videoReceived_ivReplyMedia);
			ivReplyMedia.setVisibility(View.GONE);
			replyMessage = itemView.findViewById(R.id.videoReceived_tvReplyMessage);
			tvReplyName = itemView.findViewById(R.id.videoReceived_tvReplyName);
			tvUserName.setVisibility(View.GONE);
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
		
		/**
		 * Sent video rows add the status view and do not look up a user name.
		 */
		private void getVideoSentLayout(View itemView) {
			
			tvMessageStatus = itemView.findViewById(R.id.videoSent_tvStatus);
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
		
		/**
		 * Received picture rows also serve GIFs, so the credit label starts hidden and the replay
		 * button is looked up.
		 */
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
			tvUserName.setVisibility(View.GONE);
			highlightView = itemView.findViewById(R.id.pictureReceived_highlightView);
			tvGiphy = itemView.findViewById(R.id.pictureReceived_tvGiphyCredit);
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
		
		/**
		 * Sent picture rows add the status view and share the GIF views with received ones.
		 */
		private void getPictureSentLayout(View itemView) {
			
			tvMessageStatus = itemView.findViewById(R.id.pictureSent_tvStatus);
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
		
		/**
		 * Audio rows have no edit or translation views, and the ExoPlayer view starts hidden until
		 * an ogg file is played.
		 */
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
			tvUserName.setVisibility(View.GONE);
			highlightView = itemView.findViewById(R.id.audioReceived_highlightView);
			playerView = itemView.findViewById(R.id.audioReceived_playerView);
			playerView.setVisibility(View.GONE);
			ibOptions = itemView.findViewById(R.id.audioReceived_ibOptions);
		}
		
		/**
		 * Sent audio rows add the status view; the player view starts hidden here too.
		 */
		private void getAudioSentLayout(View itemView) {
			
			tvMessageStatus = itemView.findViewById(R.id.audioSent_tvStatus);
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
		
		/**
		 * Received text rows hold the sender name view, hidden here, and all edit and translation
		 * views.
		 */
		private void getItemReceivedLayout(View itemView) {
			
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
			messageUser.setVisibility(View.GONE);
			highlightView = itemView.findViewById(R.id.itemReceived_highlightView);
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
		 * Sent text rows add the status view and, like received ones, use messageText and
		 * messageTime rather than tvMessage and tvTime.
		 */
		private void getItemSentLayout(View itemView) {
			
			tvMessageStatus = itemView.findViewById(R.id.itemSent_tvStatus);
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
