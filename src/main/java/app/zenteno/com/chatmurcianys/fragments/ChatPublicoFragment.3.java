package app.zenteno.com.chatmurcianys.fragments;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A simple {@link Fragment} subclass.
 */
@SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
public class ChatPublicoFragment extends Fragment implements View.OnLongClickListener {
	private Uri Media_2;
	//Media player
	private MediaPlayer mediaPlayer = null;

	private final List<Message> lstMessages = new ArrayList<>();

	//Recording
	private String mFileName = null;

	private DatabaseReference radioChatReference, chatBookmarksReference;

	//Propiedades de la clase
	private Context context;
	private View view;

	private RecyclerView recyclerView;
	private EditText etMessage;

	private boolean blnUploadImage;

	private boolean isVideoUpload;

	private String mCurrentPhotoPath;

	private String messageKey;

	private String radioID;
	private String radioName;
	private String radioStream;
	private String Logo;
	private final Handler handler;
	private boolean isMessageReply, isFromGallery;

	private Message replyMessage;
	private Message forwardedMessage;
	private int adapterPosition;
	private String gifUrl;

	private String videoPath;
	private String filePath;

	//playing audio
	private boolean startPlaying;
	private ImageButton ibPlay;
	private TextView tvAudioLength;
	private SeekBar seekBar;

	private int playingAudioLength;

	private Runnable runnable;
	private AudioManager mAudioManager;

	private String userId;
	private String userName;

	private boolean isCompressed;

	// Re-posts forwardedMessage under its existing key in the radio chat, with the current user's
	// name. The bookmark is written and the list scrolled only after the message write succeeds.
	// Types not listed here, such as "Text", send nothing.
	private void sendMessage() {

		// A forwarded message keeps its content but is shown as sent by the current user.
		if (!forwardedMessage.getUserName().equals(userName)) {
			forwardedMessage.setUserName(userName);
		}

		switch (forwardedMessage.getType()) {
			case "Gif":
			case "TextGif":
				radioChatReference.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void unused) {
						// The label starts as the GIF placeholder string and is replaced by the
						// message's own text when it has one.
						final Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo,
								getString(R.string.gif), forwardedMessage.getType(), "");

						if (forwardedMessage.getTextMessage() != null) {
							bookmarks.setMessage(forwardedMessage.getTextMessage());
						}

						chatBookmarksReference.setValue(bookmarks);

						// Guarding on an empty list avoids scrolling to position -1.
						if (!lstMessages.isEmpty()) {
							recyclerView.scrollToPosition(lstMessages.size() - 1);
						}
					}
				});
				break;
			case "Audio":
				radioChatReference.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void unused) {
						// Audio bookmarks use a separate constructor that carries the audio length
						// instead of a label.
						final Bookmarks bookmarks = new Bookmarks("RadioChat", radioName, radioID, Logo,
								forwardedMessage.getAudioLength(), "Audio", 0, radioStream);

						chatBookmarksReference.setValue(bookmarks);
						if (!lstMessages.isEmpty()) {
							recyclerView.scrollToPosition(lstMessages.size() - 1);
						}
					}
				});

				break;
			case "Video":
			case "TextVideo":
				radioChatReference.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void unused) {
						final Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo,
								getString(R.string.video), forwardedMessage.getType(), "");

						if (forwardedMessage.getTextMessage() != null) {
							bookmarks.setMessage(forwardedMessage.getTextMessage());
						}

						chatBookmarksReference.setValue(bookmarks);

						if (!lstMessages.isEmpty()) {
							recyclerView.scrollToPosition(lstMessages.size() - 1);
						}
					}
				});

				break;
			case "Picture":
			case "TextPicture":
				radioChatReference.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void unused) {
						final Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo,
								getString(R.string.picture), forwardedMessage.getType(), "");

						if (forwardedMessage.getTextMessage() != null) {
							bookmarks.setMessage(forwardedMessage.getTextMessage());
						}

						chatBookmarksReference.setValue(bookmarks);

						if (!lstMessages.isEmpty()) {
							recyclerView.scrollToPosition(lstMessages.size() - 1);
						}
					}
				});
				break;
		}
	}

	// Copies the picked audio into a local file and stores its absolute path in filePath. On any
	// exception filePath keeps its previous value and an error toast is shown.
	private void copyAudioFile() {
		try {
			final InputStream in = context.getContentResolver().openInputStream(Media_2);

			final String fileNameFromUri = Common.getFileName(context, Media_2);

			final File audioFile;
			// A URI without a display name still gets a file, named from an empty base.
			if (fileNameFromUri == null) {
				audioFile = new File(getAudioFileName(""));
			} else {
				audioFile = new File(getAudioFileName(fileNameFromUri));
			}

			final OutputStream out = new FileOutputStream(audioFile);
			byte[] buf = new byte[1024];
			int len;
			// The loop stops at end of stream, where read returns -1.
			while ((in != null && (len = in.read(buf)) > 0)) {
				out.write(buf, 0, len);
			}

			out.close();
			// a missing input stream ends up in the error toast below
			in.close();

			// filePath is set only after the whole copy has finished and both streams are closed.
			filePath = audioFile.getAbsolutePath();
			// Makes the new file known to the media store. Nothing is done when the scan
			// completes.
			MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
		}
	}


	// startPlaying true means the next tap starts or resumes playback; false means it pauses.
	private void onPlay() {
		if (startPlaying) {
			startPlaying();
			startPlaying = false;
		} else {
			pausePlaying();
			startPlaying = true;
		}
	}

	// Pausing keeps the prepared player so a resume skips preparation. It also stops seek-bar
	// updates and gives up audio focus.
	private void pausePlaying() {

		if (mediaPlayer != null) {
			mediaPlayer.pause();

			handler.removeCallbacks(runnable);
			seekBar.setOnSeekBarChangeListener(null);

			ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);
			startPlaying = true;
			if (mAudioManager != null) {
				mAudioManager.abandonAudioFocus(null);
			}
		} else {
			stopPlaying();
		}
	}

	// Unlike pause, this releases the player and resets the bar to 0, so playback restarts from
	// the beginning.
	private void stopPlaying() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;

			handler.removeCallbacks(runnable);
			seekBar.setOnSeekBarChangeListener(null);

			ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);
			seekBar.setProgress(0);

			if (mAudioManager != null) {
				mAudioManager.abandonAudioFocus(null);
			}
		}
	}

	// The first call creates the player and prepares it asynchronously, and playback starts in
	// onPrepared. Later calls resume the existing paused player directly.
	private void startPlaying() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				mediaPlayer.setDataSource(context, Uri.parse(mFileName));
				mediaPlayer.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			mediaPlayer.start();
			mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			changeSeekbar();
		}

		// Seek bar progress and MediaPlayer positions are both in milliseconds, so they map one to
		// one. Only drags by the user seek, so progress updates made in code don't loop back into
		// the player.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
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

		// Starts at the seek bar's current progress, so a position dragged before the first play
		// is honoured. The bar's max is the track duration: a 90 s clip gives 90000.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				ChatPublicoFragment.this.mediaPlayer.seekTo(seekBar.getProgress());
				ChatPublicoFragment.this.mediaPlayer.start();
				mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				seekBar.setMax(mediaPlayer.getDuration());
				changeSeekbar();
			}
		});

		// Releasing and nulling the player here makes the next play go through a fresh prepare.
		// The length label is restored to the full clip length.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				ChatPublicoFragment.this.mediaPlayer.release();
				ChatPublicoFragment.this.mediaPlayer = null;

				handler.removeCallbacks(runnable);
				seekBar.setOnSeekBarChangeListener(null);

				ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);
				seekBar.setProgress(0);
				tvAudioLength.setText(getAudioTime(playingAudioLength));

				if (mAudioManager != null) {
					mAudioManager.abandonAudioFocus(null);
				}

				startPlaying = true;
			}
		});
	}

	// Syncs the bar with the player. While the player is playing, it posts a runnable that calls
	// back into this method, so updates keep running until playback stops.
	private void changeSeekbar() {
		if (mediaPlayer != null) {
			seekBar.setProgress(mediaPlayer.getCurrentPosition());
		}

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			runnable = new Runnable() {
				@Override
				public void run() {
					changeSeekbar();
					tvAudioLength.setText(getAudioTime(mediaPlayer.getCurrentPosition()));
				}
			};

			handler.postDelayed(runnable, 0);
		}
	}

	// Throws if the list has no layout manager. Returns RecyclerView.NO_POSITION when nothing is
	// visible.
	private int getCurrentItem() {
		final LinearLayoutManager layoutManager = (LinearLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager());
		return layoutManager.findLastVisibleItemPosition();
	}

	// Branch order sets precedence. Plain text goes out only when no GIF, picture or video is
	// pending. A pending GIF wins over a picture or video, and a picture wins over a video. Empty
	// text with nothing pending sends nothing.
	private void detectMessageType(String messageText) {
		if (!messageText.isEmpty() && gifUrl == null && !blnUploadImage && !isVideoUpload) {
			sendTextMessage(messageText);
		} else if (gifUrl != null && !messageText.equals("")) {
			sendTextGifMessage(messageText);
		} else if (gifUrl != null) {
			sendGifMessage();
		} else if (blnUploadImage && messageText.equals("")) {
			sendPictureMessage();
		} else if (blnUploadImage) {
			sendTextPictureMessage(messageText);
		} else if (isVideoUpload && messageText.equals("")) {
			sendVideoMessage();
		} else if (isVideoUpload) {
			sendTextVideoMessage(messageText);
		}
	}

	private void sendTextVideoMessage(String messageText) {
		// push().getKey() only generates a unique key locally; nothing is written until setValue
		// below.
		messageKey = radioChatReference.push().getKey();
		Uri videoFileUri = Uri.fromFile(new File(videoPath));

		final String videoDuration = getMediaDuration(videoFileUri);

		// A video whose duration can't be read is not sent. Pending state such as the reply,
		// gallery flag and compression flag is left as it was.
		if (videoDuration == null) {
			Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
			return;
		}

		final String replyUserId, replyUserName, replyMessageKey, replyMessageText,
				replyThumb, replyMediaDuration, replyMessageType, replyAudioTime, replyFileUri;

		final Message message;

		// video picked from the gallery
		if (isFromGallery) {
			// Each reply type fills different reply fields. Text types carry the stripped text,
			// pictures and GIFs carry the file path, videos carry thumbnail and length, and audio
			// carries formatted time. The second-to-last argument holds the file path for pictures
			// and GIFs and the thumbnail for videos.
			if (isMessageReply) {
				replyMessageType = replyMessage.getType();
				replyUserId = replyMessage.getUserId();
				replyUserName = replyMessage.getUserName();
				replyMessageKey = replyMessage.getMessage_key();

				switch (replyMessage.getType()) {
					case "Text":
						// Html.fromHtml turns stored markup into plain text for the reply preview.
						replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

						// The boolean after messageText is true only for gallery videos;
						// everything else matches the non-gallery branch.
						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								true, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, replyMessageText,
								null, null);

						break;
					case "TextGif":
					case "TextPicture":
						replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

						replyFileUri = replyMessage.getFilePath();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								true, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, replyMessageText,
								replyFileUri, null);

						break;
					case "Gif":
					case "Picture":
						replyFileUri = replyMessage.getFilePath();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								true, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, null,
								replyFileUri, null);

						break;
					case "Video":
						replyThumb = replyMessage.getVideoThumb();
						replyMediaDuration = replyMessage.getVideoLength();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								true, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, null,
								replyThumb, replyMediaDuration);

						break;
					case "Audio":
						// getAudioLength is a string; a non-numeric value throws
						// NumberFormatException here.
						replyAudioTime = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								true, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, null,
								null, replyAudioTime);

						break;
					default:
						replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
						replyThumb = replyMessage.getVideoThumb();
						replyMediaDuration = replyMessage.getVideoLength();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								true, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, replyMessageText,
								replyThumb, replyMediaDuration);

						break;
				}

				clearMessagesImageView("Reply");
			} else {
				message = new Message(userId, userName, "TextVideo", radioName, radioID,
						messageKey, false, videoPath, messageText, true, mCurrentPhotoPath, videoDuration);
			}

			// The gallery flag is reset only on this branch; the other branch never sets it.
			isFromGallery = false;
		}
		// video not picked from the gallery
		else {

			if (isMessageReply) {

				replyMessageType = replyMessage.getType();
				replyUserId = replyMessage.getUserId();
				replyUserName = replyMessage.getUserName();
				replyMessageKey = replyMessage.getMessage_key();

				switch (replyMessage.getType()) {
					case "Text":
						replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								false, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, replyMessageText,
								null, null);

						break;
					case "TextGif":
					case "TextPicture":
						replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

						replyFileUri = replyMessage.getFilePath();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								false, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, replyMessageText,
								replyFileUri, null);

						break;
					case "Gif":
					case "Picture":
						replyFileUri = replyMessage.getFilePath();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								false, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, null,
								replyFileUri, null);

						break;
					case "Video":
						replyThumb = replyMessage.getVideoThumb();
						replyMediaDuration = replyMessage.getVideoLength();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								false, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, null,
								replyThumb, replyMediaDuration);

						break;
					case "Audio":
						replyAudioTime = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								false, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, null,
								null, replyAudioTime);

						break;
					default:
						replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
						replyMediaDuration = replyMessage.getVideoLength();
						replyThumb = replyMessage.getVideoThumb();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								false, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, replyMessageText,
								replyThumb, replyMediaDuration);

						break;
				}

				clearMessagesImageView("Reply");

			} else {
				message = new Message(userId, userName, "TextVideo", radioName, radioID,
						messageKey, false, videoPath, messageText, false, mCurrentPhotoPath, videoDuration);
			}
		}

		// The compression flag must be set before the write so it is stored with the message.
		message.setCompressed(isCompressed);

		// The write is not awaited. The bookmark and input reset below run at once, whatever the
		// result.
		radioChatReference.child(messageKey).setValue(message);

		final Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo, messageText, "TextVideo", "");
		chatBookmarksReference.setValue(bookmarks);

		removeCapturedImageView();

		etMessage.setText("");
		etMessage.requestFocus();

		// Reset so the next video starts as uncompressed unless the flag is set again.
		isCompressed = false;
	}


}
