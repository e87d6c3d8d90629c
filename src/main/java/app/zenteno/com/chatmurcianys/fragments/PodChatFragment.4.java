package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.text.Html;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.classes.User;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import java.util.Date;

/**
 * Sends chat messages for one podcast. Each send writes the message under podChatRef and
 * overwrites the single bookmark at chatBookmarksReference with a preview of the latest message.
 */
public class PodChatFragment extends Fragment {

    // widgets
    private EditText etMessage;

    //vars
    private Podcast podcast;
    private Context context;
    private User user = new User();
    private DatabaseReference podChatRef, chatBookmarksReference;
    private Message replyMessage;
    private String podId, messageKey, gifUrl, userId,
            mCurrentPhotoPath, phoneFilePath, filePath;
    private boolean isFromGallery, isMessageReply;
    private int adapterPosition;

    /**
     * Sends a "Picture" message from either the gallery path or the camera path, optionally as a
     * reply. It writes the message under a fresh key, updates the bookmark and removes the image
     * preview. The reply fields copied depend on the replied-to message's type.
     */
    private void sendPictureMessage() {

        Message message;
        // push() only makes a unique, time-ordered key on the client and writes nothing. The
        // message is stored under that same key further down, so the key kept in the message
        // matches its node.
        messageKey = podChatRef.push().getKey();

        if (isFromGallery) {
            // A gallery pick with no phone path falls back to the camera photo path, so the
            // message is never given a null local path from here.
            if (phoneFilePath == null) {
                phoneFilePath = mCurrentPhotoPath;
            }

            if (isMessageReply) {

                String replyTo = replyMessage.getType();
                String replySenderName = replyMessage.getUserName();
                String replySenderId = replyMessage.getUserId();
                String replyMessageKey = replyMessage.getMessage_key();
                String type = replyMessage.getType();

                // A switch on a String throws NullPointerException for a null value, so
                // replyMessage and its type must be set whenever isMessageReply is true. replyTo
                // and type hold the same value.
                switch (type) {
                    case "Text": { // Picture Text Message

                        // Html.fromHtml strips the markup, so the reply preview stores the
                        // replied-to message as plain text.
                        String reText = String
                                .valueOf(Html.fromHtml(replyMessage.getTextMessage()));

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                true, phoneFilePath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, reText, null,
                                null);

                        break;
                    }
                    case "Picture":
                    case "Gif": { // Picture Message

                        String reVideoUrl = replyMessage.getFilePath();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                true, phoneFilePath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, null, reVideoUrl,
                                null);

                        break;
                    }
                    case "Video": { // Video Message

                        // For a video reply, the thumbnail goes in the slot that holds the file
                        // path for picture replies, and the video length goes in the last slot.
                        String reVideoThumbPath = replyMessage.getVideoThumb();
                        String reVideoLength = replyMessage.getVideoLength();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                true, phoneFilePath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, null,
                                reVideoThumbPath, reVideoLength);

                        break;
                    }
                    case "Audio": { // Audio Message

                        // The stored audio length must parse as an int. A null or non-numeric
                        // value throws NumberFormatException and nothing is sent.
                        String reAudioTime = Common
                                .getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                true, phoneFilePath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, null, null, reAudioTime);

                        break;
                    }
                    case "TextPicture":
                    case "TextGif": { // Text Picture Message

                        String reText = String
                                .valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reVideoUrl = replyMessage.getFilePath();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                true, phoneFilePath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, reText, reVideoUrl, null);

                        break;
                    }
                    default: { // Picture Message

                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reVideoThumbPath = replyMessage.getVideoThumb();
                        String reVideoLength = replyMessage.getVideoLength();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                true, phoneFilePath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, reText, reVideoThumbPath,
                                reVideoLength);

                        break;
                    }
                }

                // Runs only after every reply field has been copied into the message.
                clearMessagesImageView("Reply");

            } else {

                // The boolean after the photo path is true for gallery picks, paired with
                // phoneFilePath. The camera branch passes false and gives mCurrentPhotoPath for
                // both paths.
                message = new Message(userId, user.getName(), "Picture",
                        podcast.getTitle(), podId, messageKey, false,
                        mCurrentPhotoPath, true, phoneFilePath);
            }

            // Reset so the next picture send takes the camera branch unless a gallery pick sets
            // this again.
            isFromGallery = false;

        } else {

            if (isMessageReply) {

                String replyTo = replyMessage.getType();
                String replySenderName = replyMessage.getUserName();
                String replySenderId = replyMessage.getUserId();
                String replyMessageKey = replyMessage.getMessage_key();
                String type = replyMessage.getType();

                // This camera branch has no Gif or TextGif case, so those replies reach default.
                // Default copies text, thumbnail and length rather than the file path.
                switch (type) {
                    case "Text": { // Picture Text Message

                        String reText = String
                                .valueOf(Html.fromHtml(replyMessage.getTextMessage()));

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                false, mCurrentPhotoPath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, reText, null,
                                null);

                        break;
                    }
                    case "Picture": { // Picture Message

                        String reVideoUrl = replyMessage.getFilePath();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                false, mCurrentPhotoPath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, null, reVideoUrl,
                                null);

                        break;
                    }
                    case "TextPicture": { // Text Picture Message

                        String reText = String
                                .valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reVideoUrl = replyMessage.getFilePath();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                false, mCurrentPhotoPath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, reText, reVideoUrl, null);

                        break;
                    }
                    case "Video": { // Video Message

                        String reVideoThumbPath = replyMessage.getVideoThumb();
                        String reVideoLength = replyMessage.getVideoLength();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                false, mCurrentPhotoPath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, null,
                                reVideoThumbPath, reVideoLength);

                        break;
                    }
                    case "Audio": { // Audio Message

                        String reAudioTime = Common
                                .getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                false, mCurrentPhotoPath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, null, null, reAudioTime);

                        break;
                    }
                    default: { // Picture Message

                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reVideoThumbPath = replyMessage.getVideoThumb();
                        String reVideoLength = replyMessage.getVideoLength();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                false, mCurrentPhotoPath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, reText, reVideoThumbPath,
                                reVideoLength);

                        break;
                    }
                }

                clearMessagesImageView("Reply");

            } else {

                message = new Message(userId, user.getName(), "Picture",
                        podcast.getTitle(), podId, messageKey, false,
                        mCurrentPhotoPath, false, mCurrentPhotoPath);
            }
        }

        podChatRef.child(messageKey).setValue(message);

        Bookmarks bookmarks = new Bookmarks(0, "podChat", podcast.getTitle(),
                podId, podcast.getFeed(), podcast.getIcon(),
                context.getString(R.string.picture), "Picture", "");

        // setValue replaces whatever is at the bookmark node, so it only ever holds the latest
        // message's preview. Here it is written as soon as the chat write is queued, without
        // waiting for that write to succeed.
        chatBookmarksReference.setValue(bookmarks);

        removeCapturedImageView();
    }

    /**
     * Sends a "Gif" message built with setters, marked uploaded because gifUrl is stored as the
     * file path directly. The bookmark is updated only after the write succeeds.
     */
    private void sendGifMessage() {

        // messageKey is overwritten on every send, so it always holds the key of the most recent
        // picture, gif or text-gif message.
        Message message = new Message();

        messageKey = podChatRef.push().getKey();
        message.setUserId(userId);
        message.setUserName(user.getName());
        message.setType("Gif");
        message.setReceiverName(podcast.getTitle());
        message.setReceiverId(podId);
        message.setMessage_key(messageKey);
        message.setUploaded(true);
        message.setFilePath(gifUrl);
        // Device clock, in milliseconds since the epoch.
        message.setMessageTime(new Date().getTime());

        if (isMessageReply) {

            message.setReply(true);
            message.setReType(replyMessage.getType());
            message.setReSenderId(replyMessage.getUserId());
            message.setReSenderName(replyMessage.getUserName());
            message.setReMessageKey(replyMessage.getMessage_key());
            message.setRePosition(adapterPosition);

            String type = replyMessage.getType();

            switch (type) {
                case "Text": { // Text Gif Message

                    // trim() drops trailing whitespace that fromHtml can leave after block tags.
                    // The text-gif and text sends store the untrimmed text.
                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                    message.setReText(reText);

                    break;
                }
                case "Picture":
                case "Gif": { // Gif Message

                    String reVideoUrl = replyMessage.getFilePath();
                    message.setReFileUrl(reVideoUrl);

                    break;
                }
                case "TextPicture":
                case "TextGif": { // Text Gif Message

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                    String reVideoUrl = replyMessage.getFilePath();

                    message.setReFileUrl(reVideoUrl);
                    message.setReText(reText);

                    break;
                }
                case "Video": { // Video Message

                    // A gif reply to a video stores the video's file path, while the picture and
                    // text sends store its thumbnail.
                    String reVideoUrl = replyMessage.getFilePath();

                    message.setReMediaLength(replyMessage.getVideoLength());
                    message.setReFileUrl(reVideoUrl);

                    break;
                }
                case "Audio": { // Audio Message

                    String reMediaLength = Common.getAudioTime(Integer.parseInt(
                            replyMessage.getAudioLength()));
                    message.setReMediaLength(reMediaLength);

                    break;
                }
                default: { // Unknown type: copy text, file and length

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reVideoUrl = replyMessage.getFilePath();
                    String reVideoLength = replyMessage.getVideoLength();

                    message.setReFileUrl(reVideoUrl);
                    message.setReText(reText);
                    message.setReMediaLength(reVideoLength);

                    break;
                }
            }

            clearMessagesImageView("Reply");
        }

        podChatRef.child(messageKey).setValue(message)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        Bookmarks bookmarks = new Bookmarks(0, "podChat", podcast.getTitle(),
                                podId, podcast.getFeed(), podcast.getIcon(),
                                context.getString(R.string.gif), "Gif", "");
                        // The bookmark changes only after the chat write succeeds; if it fails,
                        // the previous bookmark stays. podcast and context are read when the
                        // callback runs, not when the message was sent.
                        chatBookmarksReference.setValue(bookmarks);
                    }
                });

        removeCapturedImageView();
    }

    /**
     * Sends a "TextGif" message: gifUrl as the file and reTextGifUrl as the text. The reply fields
     * are copied the same way as in sendGifMessage, apart from trimming.
     */
    private void sendTextGifMessage(String reTextGifUrl) {

        Message textGifMessage = new Message();

        messageKey = podChatRef.push().getKey();
        // reTextGifUrl is stored both as the message text and as the bookmark preview. The GIF
        // itself comes from gifUrl.
        textGifMessage.setTextMessage(reTextGifUrl);
        textGifMessage.setUserId(userId);
        textGifMessage.setUserName(user.getName());
        textGifMessage.setType("TextGif");
        textGifMessage.setReceiverName(podcast.getTitle());
        textGifMessage.setReceiverId(podId);
        textGifMessage.setMessage_key(messageKey);
        textGifMessage.setUploaded(true);
        textGifMessage.setFilePath(gifUrl);
        textGifMessage.setMessageTime(new Date().getTime());

        if (isMessageReply) {

            textGifMessage.setReply(true);
            textGifMessage.setReType(replyMessage.getType());
            textGifMessage.setReSenderId(replyMessage.getUserId());
            textGifMessage.setReSenderName(replyMessage.getUserName());
            textGifMessage.setReMessageKey(replyMessage.getMessage_key());
            textGifMessage.setRePosition(adapterPosition);

            String type = replyMessage.getType();

            switch (type) {
                case "Text": { // Text Gif Message

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage()));

                    textGifMessage.setReText(reText);

                    break;
                }
                case "Picture":
                case "Gif": { // Gif Message

                    String reVideoUrl = replyMessage.getFilePath();

                    textGifMessage.setReFileUrl(reVideoUrl);

                    break;
                }
                case "TextPicture":
                case "TextGif": { // Text Gif Message

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reVideoUrl = replyMessage.getFilePath();

                    textGifMessage.setReFileUrl(reVideoUrl);
                    textGifMessage.setReText(reText);

                    break;
                }
                case "Video": { // Video Message

                    String reVideoUrl = replyMessage.getFilePath();

                    textGifMessage.setReMediaLength(replyMessage.getVideoLength());
                    textGifMessage.setReFileUrl(reVideoUrl);

                    break;
                }
                case "Audio": { // Audio Message

                    String reMediaLength = Common.getAudioTime(Integer.parseInt(
                            replyMessage.getAudioLength()));

                    textGifMessage.setReMediaLength(reMediaLength);

                    break;
                }
                default: { // Unknown type: copy text, file and length

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reVideoUrl = replyMessage.getFilePath();
                    String reVideoLength = replyMessage.getVideoLength();

                    textGifMessage.setReFileUrl(reVideoUrl);
                    textGifMessage.setReText(reText);
                    textGifMessage.setReMediaLength(reVideoLength);

                    break;
                }
            }

            clearMessagesImageView("Reply");
        }

        podChatRef.child(messageKey).setValue(textGifMessage)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        Bookmarks bookmarks = new Bookmarks(0, "podChat",
                                podcast.getTitle(), podId, podcast.getFeed(),
                                podcast.getIcon(), reTextGifUrl, "TextGif", "");
                        chatBookmarksReference.setValue(bookmarks);
                    }
                });

        removeCapturedImageView();
        // Only the text and text-gif sends clear and refocus the input; picture and gif sends
        // leave it as it is.
        etMessage.setText("");
        etMessage.requestFocus();
    }

    /**
     * Sends a "Text" message, optionally as a reply. The bookmark preview is the raw message text.
     * The bookmark is written without waiting for the chat write.
     */
    private void sendTextMessage(String message) {

        Message textMessage;

        if (isMessageReply) {
            String replySenderName = replyMessage.getUserName();
            String replySenderId = replyMessage.getUserId();
            String replyTo = replyMessage.getType();
            String replyMessageKey = replyMessage.getMessage_key();
            String type = replyMessage.getType();

            switch (type) {
                case "Picture":
                case "Gif": { // Picture Message

                    String reVideoUrl = replyMessage.getFilePath();

                    textMessage = new Message(message, user.getName(),
                            userId, "Text", true, adapterPosition, replySenderName,
                            replySenderId, replyTo, replyMessageKey,
                            null, reVideoUrl, null);
                    break;
                }
                case "Text": { // Text Message

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage()));

                    textMessage = new Message(message, user.getName(),
                            userId, "Text", true, adapterPosition, replySenderName,
                            replySenderId, replyTo, replyMessageKey,
                            reText, null, null);
                    break;
                }
                case "TextPicture":
                case "TextGif": { // Text Picture Message

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reVideoUrl = replyMessage.getFilePath();

                    textMessage = new Message(message, user.getName(),
                            userId, "Text", true, adapterPosition, replySenderName,
                            replySenderId, replyTo, replyMessageKey,
                            reText, reVideoUrl, null);
                    break;
                }
                case "Video": { // Video Message

                    String reVideoThumbPath = replyMessage.getVideoThumb();
                    String reVideoLength = replyMessage.getVideoLength();

                    textMessage = new Message(message, user.getName(),
                            userId, "Text", true, adapterPosition, replySenderName,
                            replySenderId, replyTo, replyMessageKey,
                            null, reVideoThumbPath, reVideoLength);
                    break;
                }
                case "Audio": { // Audio Message

                    String reAudioTime = Common
                            .getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

                    textMessage = new Message(message, user.getName(),
                            userId, "Text", true, adapterPosition, replySenderName,
                            replySenderId, replyTo, replyMessageKey,
                            null, null, reAudioTime);
                    break;
                }
                default: { // Text Message

                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reVideoThumbPath = replyMessage.getVideoThumb();
                    String reVideoLength = replyMessage.getVideoLength();

                    textMessage = new Message(message, user.getName(),
                            userId, "Text", true, adapterPosition, replySenderName,
                            replySenderId, replyTo, replyMessageKey,
                            reText, reVideoThumbPath, reVideoLength);
                    break;
                }
            }

            clearMessagesImageView("Reply");

        } else {

            textMessage = new Message(message, user.getName(), userId, "Text");
        }

        // Set after construction because neither constructor call above takes these values.
        textMessage.setUploaded(true);
        textMessage.setReceiverName(podcast.getTitle());

        // Unlike the other send methods, this push() key is neither stored in messageKey nor given
        // to the message. Neither constructor call above receives podId.
        podChatRef.push().setValue(textMessage);

        Bookmarks bookmarks = new Bookmarks("podChat", podcast.getTitle(), podId,
                podcast.getFeed(), podcast.getIcon(), message, "Text", 0);

        chatBookmarksReference.setValue(bookmarks);

        etMessage.setText("");
        etMessage.requestFocus();
    }

}
