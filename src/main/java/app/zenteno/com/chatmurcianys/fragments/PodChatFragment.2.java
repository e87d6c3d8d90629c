package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.Html;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.firebase.database.DatabaseReference;

import java.io.File;

/**
 * Podcast chat fragment. Builds and sends chat messages, including text-with-video
 * and video messages, reply handling and media duration lookup.
 */
public class PodChatFragment extends Fragment {
    //Firebase
    private DatabaseReference podChatRef;
    private DatabaseReference chatBookmarksReference;

    //Variable used to send media messages to firebase
    private String messageKey;
    private int adapterPosition;
    //Video message vars
    private String videoPath;
    /**
     * Routes a send to the video paths in detectMessageType. It is only checked after the GIF and
     * image flags.
     */
    private boolean isVideoUpload;
    //Message reply variables
    private boolean isMessageReply;
    /**
     * Must be non-null whenever isMessageReply is true. Both send methods read it without a check.
     */
    private Message replyMessage;
    //Whether the video has been compressed before sending it to firebase
    private boolean isCompressed;
    private User user = new User();
    private Podcast podcast;
    private String podId;
    //Context
    private Context context;
    //Whether the video has been loaded from the Gallery
    private boolean isFromGallery;
    private String userId;
    private String mCurrentPhotoPath;
    private String gifUrl;
    private boolean blnUploadImage;
    private String filePath;
    private EditText etMessage;

    /**
     * Takes the message and, depending on the conditions specified, proceeds to send some type of message.
     *
     * @param message The message to be sent
     */
    private void detectMessageType(String message) {
        //Text message
        if (!message.isEmpty() && gifUrl == null && !blnUploadImage && !isVideoUpload) {
            // Reached only when no GIF, image or video is pending. Otherwise a non-empty message
            // goes out as the text part of one of the combined types below.
            sendTextMessage(message);
        }
        //Text and GIF message
        else if (gifUrl != null && !message.equals("")) {
            sendTextGifMessage(message);
        }
        //GIF message
        else if (gifUrl != null) {
            sendGifMessage();
        }
        //Image message
        else if (blnUploadImage && message.equals("")) {
            sendPictureMessage();
        }
        //Image and Text message
        else if (blnUploadImage) {
            sendTextPictureMessage(message);
        }
        //Video Message
        else if (isVideoUpload && message.equals("")) {
            sendVideoMessage();
        }
        //Video and Text message
        else if (isVideoUpload) {
            // Branch order decides the type when several flags are set: a pending GIF wins over an
            // image or video, and an image wins over a video. An empty message with no GIF, image
            // or video pending matches no branch, so nothing is sent.
            sendTextVideoMessage(message);
        }
    }

    /**
     * Sends video and text message to the node
     *
     * @param message The typed message to send with the video
     */
    private void sendTextVideoMessage(String message) {
        // push().getKey() only creates a unique child key on the client and writes nothing. If the
        // duration check below returns early, the key is dropped and nothing is stored under it.
        messageKey = podChatRef.push().getKey();
        Message mMessage;
        String audioLength;
        Uri audioPathUri = Uri.fromFile(new File(videoPath));
        // The duration is read from the local video file before any branch runs. A null result
        // means the file could not be opened or gave no numeric duration, and the send stops
        // before anything is written.
        audioLength = getMediaDuration(audioPathUri);
        //Return if the media duration could not be read
        if (audioLength == null) {
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        // Gallery videos pass true as the tenth Message argument and camera videos pass false.
        // Apart from the reply cases listed, this is the only difference between the two branches.
        if (isFromGallery) {
            if (isMessageReply) {
                String messageTypeReply = replyMessage.getType();
                String userIdReply = replyMessage.getUserId();
                String userNameReply = replyMessage.getUserName();
                String messageKeyReply = replyMessage.getMessage_key();
                // Each case fills only the reply preview fields its type has (text, file path or
                // thumbnail, or a length) and passes null for the rest. Types not listed take the
                // default arm, which reads text, video thumbnail and video length together.
                switch (replyMessage.getType()) {
                    case "Text":
                        String textMessageReply = replyMessage.getTextMessage();
                        mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), null, null);
                        break;
                    case "Gif":
                    case "Picture":
                        String thumbnailUrlReply1 = replyMessage.getFilePath();
                        mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, thumbnailUrlReply1, null);
                        break;
                    case "Audio":
                        String audioLength1 = replyMessage.getAudioLength();
                        // The stored audio length must parse as an integer. A null or non-numeric
                        // value throws here, before setValue, so nothing is written for this send.
                        audioLength1 = Common.getAudioTime(Integer.parseInt(audioLength1));
                        mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, null, audioLength1);
                        break;
                    case "Video":
                        String videoThumbnail = replyMessage.getVideoThumb();
                        String mVideoLength = replyMessage.getVideoLength();
                        mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, videoThumbnail, mVideoLength);
                        break;
                    case "TextGif":
                    case "TextPicture":
                        // Html.fromHtml turns the stored markup into plain text for the preview.
                        // trim drops whitespace the conversion leaves at either end.
                        String textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String thumbnailUrlReply = replyMessage.getFilePath();
                        mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, textMessage, thumbnailUrlReply, null);
                        break;
                    default:
                        textMessageReply = replyMessage.getTextMessage();
                        videoThumbnail = replyMessage.getVideoThumb();
                        mVideoLength = replyMessage.getVideoLength();
                        mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), videoThumbnail, mVideoLength);
                        break;
                }
                //Clears the reply UI
                clearMessagesImageView("Reply");
            } else {
                mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength);
            }
            // Reset so the next video counts as camera-captured unless a gallery pick sets the
            // flag again. The camera branch never sets it.
            isFromGallery = false;
        }
        //File captured from the app camera
        else if (isMessageReply) {
            String messageTypeReply = replyMessage.getType();
            String userIdReply = replyMessage.getUserId();
            String userNameReply = replyMessage.getUserName();
            String messageKeyReply = replyMessage.getMessage_key();
            // Unlike the gallery switch, this one has no Gif or TextGif case, so those reply types
            // take the default arm.
            switch (replyMessage.getType()) {
                case "Text":
                    String textMessageReply = replyMessage.getTextMessage();
                    mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), null, null);
                    break;
                case "Picture":
                    String thumbnailUrlReply1 = replyMessage.getFilePath();
                    mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, thumbnailUrlReply1, null);
                    break;
                case "Audio":
                    String audioLength1 = replyMessage.getAudioLength();
                    audioLength1 = Common.getAudioTime(Integer.parseInt(audioLength1));
                    mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, null, audioLength1);
                    break;
                case "Video":
                    String videoThumbnail = replyMessage.getVideoThumb();
                    String mVideoLength = replyMessage.getVideoLength();
                    mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, videoThumbnail, mVideoLength);
                    break;
                case "TextPicture":
                    String textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                    String thumbnailUrlReply = replyMessage.getFilePath();
                    mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, textMessage, thumbnailUrlReply, null);
                    break;
                default:
                    textMessageReply = replyMessage.getTextMessage();
                    videoThumbnail = replyMessage.getVideoThumb();
                    mVideoLength = replyMessage.getVideoLength();
                    mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), videoThumbnail, mVideoLength);
                    break;
            }
            clearMessagesImageView("Reply");
        } else {
            mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength);
        }

        // The compression state is copied onto the message before the write. It is reset at the
        // end so the next message does not inherit it.
        mMessage.setCompressed(isCompressed);
        // Stored under the key generated above. setValue replaces whatever that child held.
        podChatRef.child(messageKey).setValue(mMessage);
        Bookmarks bookmark = new Bookmarks(0, "podChat", podcast.getTitle(), podId, podcast.getFeed(), podcast.getIcon(), message, "TextVideo", "");
        // This reference holds a single value, so each send overwrites it with the latest message,
        // here using the typed text as its preview.
        chatBookmarksReference.setValue(bookmark);
        removeCapturedImageView();
        // The text box is cleared only after the message was built from the message argument, so
        // clearing it cannot change what was sent.
        etMessage.setText("");
        etMessage.requestFocus();
        isCompressed = false;
    }

    /**
     * Returns the media duration formatted by Common.getAudioTime, or null on any exception. This
     * covers a source that cannot be opened and a missing or non-numeric duration, since parseInt
     * throws on both.
     */
    private String getMediaDuration(Uri mediaUri) {
        String mediaLength;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(getContext(), mediaUri);
            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever
                    .METADATA_KEY_DURATION);
            // METADATA_KEY_DURATION is given in milliseconds as a string and may be null. A null
            // or non-numeric value lands in the catch below.
            mediaLength = Common.getAudioTime(Integer.parseInt(durationStr));
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            mediaLength = null;
        }
        return mediaLength;
    }

    /**
     * Sends video message to the node
     */
    private void sendVideoMessage() {
        // Creates a new child key locally with no write. If the duration check fails, it is
        // discarded unused.
        messageKey = podChatRef.push().getKey();
        Message mMessage;
        String audioLength;
        Uri audioPathUri = Uri.fromFile(new File(videoPath));
        // Same duration lookup as the text-and-video path. A null result stops the send with an
        // error toast.
        audioLength = getMediaDuration(audioPathUri);
        //Return if the media duration could not be read
        if (audioLength == null) {
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isFromGallery) {
            if (isMessageReply) {
                String messageTypeReply = replyMessage.getType();
                String userIdReply = replyMessage.getUserId();
                String userNameReply = replyMessage.getUserName();
                String messageKeyReply = replyMessage.getMessage_key();
                switch (replyMessage.getType()) {
                    case "Text":
                        String textMessageReply = replyMessage.getTextMessage();
                        mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), null, null);
                        break;
                    case "Gif":
                    case "Picture":
                        String thumbnailUrlReply1 = replyMessage.getFilePath();
                        mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, thumbnailUrlReply1, null);
                        break;
                    case "Audio":
                        String audioLength1 = replyMessage.getAudioLength();
                        audioLength1 = Common.getAudioTime(Integer.parseInt(audioLength1));
                        mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, null, audioLength1);
                        break;
                    case "Video":
                        String videoThumbnail = replyMessage.getVideoThumb();
                        String mVideoLength = replyMessage.getVideoLength();
                        mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, videoThumbnail, mVideoLength);
                        break;
                    case "TextGif":
                    case "TextPicture":
                        String textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String thumbnailUrlReply = replyMessage.getFilePath();
                        mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, textMessage, thumbnailUrlReply, null);
                        break;
                    default:
                        textMessageReply = replyMessage.getTextMessage();
                        videoThumbnail = replyMessage.getVideoThumb();
                        mVideoLength = replyMessage.getVideoLength();
                        mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), videoThumbnail, mVideoLength);
                        break;
                }
                //Clears the reply UI
                clearMessagesImageView("Reply");
            } else {
                mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength);
            }
            isFromGallery = false;
        }
        //File captured from the app camera
        else if (isMessageReply) {
            String messageTypeReply = replyMessage.getType();
            String userIdReply = replyMessage.getUserId();
            String userNameReply = replyMessage.getUserName();
            String messageKeyReply = replyMessage.getMessage_key();
            // As in the other camera-branch switch, Gif and TextGif replies have no case of their
            // own and fall to the default arm.
            switch (replyMessage.getType()) {
                case "Text":
                    String textMessageReply = replyMessage.getTextMessage();
                    mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), null, null);
                    break;
                case "Picture":
                    String thumbnailUrlReply = replyMessage.getFilePath();
                    mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, thumbnailUrlReply, null);
                    break;
                case "Audio":
                    String audioLength1 = replyMessage.getAudioLength();
                    // A reply to an audio message needs a numeric stored length. Parsing fails on
                    // anything else and aborts the send before the write.
                    audioLength1 = Common.getAudioTime(Integer.parseInt(audioLength1));
                    mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, null, audioLength1);
                    break;
                case "Video":
                    String videoThumbnail = replyMessage.getVideoThumb();
                    String mVideoLength = replyMessage.getVideoLength();
                    mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, videoThumbnail, mVideoLength);
                    break;
                case "TextPicture":
                    String textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                    String thumbnailUrlReply1 = replyMessage.getFilePath();
                    mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, textMessage, thumbnailUrlReply1, null);
                    break;
                default:
                    textMessageReply = replyMessage.getTextMessage();
                    videoThumbnail = replyMessage.getVideoThumb();
                    mVideoLength = replyMessage.getVideoLength();
                    mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), videoThumbnail, mVideoLength);
                    break;
            }
            clearMessagesImageView("Reply");
        } else {
            mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength);
        }

        mMessage.setCompressed(isCompressed);
        podChatRef.child(messageKey).setValue(mMessage);
        // A video-only message has no typed text, so the bookmark preview uses the localized video
        // label instead.
        Bookmarks bookmark = new Bookmarks(0, "podChat", podcast.getTitle(), podId, podcast.getFeed(), podcast.getIcon(), context.getString(R.string.video), "Video", "");
        chatBookmarksReference.setValue(bookmark);
        removeCapturedImageView();
        // The text box is not touched here: this path is reached only when the typed message is
        // empty.
        isCompressed = false;
    }
}
