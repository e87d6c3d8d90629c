package app.zenteno.com.chatmurcianys.fragments;

import android.text.Html;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.classes.User;
import com.google.firebase.database.DatabaseReference;

/*
 * This file shows one section of the PodChatFragment class. This section builds a
 * text-and-picture chat message for the podcast chat, depending on whether the
 * message is from the gallery or is a reply, then saves it and its bookmark.
 * Members used here and declared in other sections:
 *   private void removeCapturedImageView()
 *   private void clearMessagesImageView(String source)
 */
public class PodChatFragment extends Fragment {

    private int adapterPosition;
    private DatabaseReference chatBookmarksReference;
    private EditText etMessage;
    private String filePath;
    private boolean isFromGallery;
    private boolean isMessageReply;
    private String mCurrentPhotoPath;
    private String messageKey;
    private DatabaseReference podChatRef;
    private String podId;
    private Podcast podcast;
    private Message replyMessage;
    private String userId;
    private User user = new User();

    /**
     * Builds a "TextPicture" message from the typed text and the picture at mCurrentPhotoPath,
     * stores it under a new push key, then overwrites the chat bookmark and resets the input. The
     * gallery branch passes true in the argument after the text and the other branch passes false.
     * Apart from that, the matching constructor calls are identical.
     */
    private void sendTextPictureMessage(String message) {
        Message textPictMessage;
        if(isFromGallery) {
            // The push key is generated on the device and kept in messageKey so that the write
            // further down stores the message under its own key. Each call makes a new key, so
            // sending twice gives two messages.
            messageKey = podChatRef.push().getKey();
            if (isMessageReply) {
                String replyType = replyMessage.getType();
                String replyUserId = replyMessage.getUserId();
                String replyUserName = replyMessage.getUserName();
                String replyMessageKey = replyMessage.getMessage_key();
                // A reply needs a non-null replyMessage with a non-null type, because switching on
                // a null String throws NullPointerException. In every case, the last three
                // constructor arguments carry the reply's text, its image or thumbnail, and its
                // length, with null in the slots a type does not use.
                switch (replyMessage.getType()) {
                    case "Gif":
                    case "Picture": {
                        String replyImageFileName = replyMessage.getFilePath();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, true, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, null,
                                replyImageFileName, null);
                    }
                    break;
                    case "Text": {
                        String replyText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, true, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, replyText,
                                null, null);
                    }
                    break;
                    case "Video": {
                        String replyVideoLength = replyMessage.getVideoLength();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, true, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, null,
                                replyVideoThumb, replyVideoLength);
                    }
                    break;
                    case "TextGif":
                    case "TextPicture": {
                        String replyText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyImageFileName = replyMessage.getFilePath();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, true, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, replyText,
                                replyImageFileName, null);
                    }
                    break;
                    case "Audio": {
                        // Integer.parseInt throws NumberFormatException if the stored audio length
                        // is not a plain integer string. In that case nothing is sent and the
                        // input is left as it is.
                        int replyAudioLength = Integer.parseInt(replyMessage.getAudioLength());
                        String replyDisplayLength = Common.getAudioTime(replyAudioLength);
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, true, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, null,
                                null, replyDisplayLength);
                    }
                    break;
                    // Any type not listed, including null-safe unknown strings, keeps the reply's
                    // text, video thumbnail and video length together.
                    default: {
                        String replyText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, true, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, replyText,
                                replyVideoThumb, replyVideoLength);
                    }
                    break;
                }
                // The reply preview is cleared only on reply paths, after the message object is
                // built from replyMessage.
                clearMessagesImageView("Reply");
                // The flag is reset so the next send takes the non-gallery branch unless a gallery
                // pick sets it again.
                isFromGallery = false;
            } else {
                // This shorter constructor carries no reply fields.
                textPictMessage = new Message(userId, user.getName(), "TextPicture",
                        podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                        message, true, mCurrentPhotoPath);
                isFromGallery = false;
            }
        } else {
            messageKey = podChatRef.push().getKey();
            if(isMessageReply) {
                String replyType = replyMessage.getType();
                String replyUserId = replyMessage.getUserId();
                String replyUserName = replyMessage.getUserName();
                String replyMessageKey = replyMessage.getMessage_key();
                switch (replyMessage.getType()) {
                    case "Text": {
                        String replyText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, false, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, replyText,
                                null, null);
                    }
                    break;
                    case "Video": {
                        String replyVideoLength = replyMessage.getVideoLength();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, false, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, null,
                                replyVideoThumb, replyVideoLength);
                    }
                    break;
                    case "TextPicture":{
                        String replyText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyImageFileName = replyMessage.getFilePath();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, false, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, replyText,
                                replyImageFileName, null);
                    }
                    break;
                    case "Picture": {
                        String replyImageFileName = replyMessage.getFilePath();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, false, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, null,
                                replyImageFileName, null);
                    }
                    break;
                    case "Audio": {
                        // The same parse rule applies as on the gallery path: a non-numeric audio
                        // length throws before anything is written.
                        int replyAudioLength = Integer.parseInt(replyMessage.getAudioLength());
                        String replyDisplayLength = Common.getAudioTime(replyAudioLength);
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, false, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, null,
                                null, replyDisplayLength);
                    }
                    break;
                    case "Gif":
                    case "TextGif":
                    // Here Gif and TextGif replies share the default case, so they read the
                    // video-thumb and video-length fields rather than getFilePath as the gallery
                    // branch does.
                    default: {
                        String replyText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyGifFileName = replyMessage.getVideoThumb();
                        String replyGifIdentifier = replyMessage.getVideoLength();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, false, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, replyText,
                                replyGifFileName, replyGifIdentifier);
                    }
                    break;
                }
                clearMessagesImageView("Reply");
            } else {
                textPictMessage = new Message(userId, user.getName(), "TextPicture",
                        podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                        message, false, mCurrentPhotoPath);
            }
        }
        // setValue is asynchronous and is not awaited, so the steps below run whether or not the
        // write later succeeds.
        podChatRef.child(messageKey).setValue(textPictMessage);
        // The bookmark records the plain typed text and the "TextPicture" type, not the reply
        // details.
        Bookmarks chatBookmark = new Bookmarks(0, "podChat", podcast.getTitle(),
                podId, podcast.getFeed(), podcast.getIcon(),
                message, "TextPicture", "");
        // setValue replaces whatever is at chatBookmarksReference, so only the most recent
        // message's bookmark is kept there.
        chatBookmarksReference.setValue(chatBookmark);
        // The captured image view and the text field are cleared only after both writes are
        // dispatched, since mCurrentPhotoPath and the text are already copied into the message.
        removeCapturedImageView();
        etMessage.setText("");
        etMessage.requestFocus();
    }
}
