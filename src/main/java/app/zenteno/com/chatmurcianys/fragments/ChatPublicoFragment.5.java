package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Message;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import java.util.Date;

/**
 * Public radio chat screen. Each send writes one node under radioChatReference and overwrites the
 * single bookmark node for this radio with a summary of the latest message.
 */
public class ChatPublicoFragment extends Fragment implements View.OnLongClickListener{

    private EditText etMessage;
    private Message replyMessage;

    private Context context;

    private DatabaseReference radioChatReference, chatBookmarksReference;

    private boolean isFromGallery, isMessageReply;

    private String userName, userId, radioName, radioStream, radioID, Logo, filePath, messageKey;

    private String mCurrentPhotoPath;

    private String phoneFilePath;

    private String gifUrl;

    private int adapterPosition;

    /**
     * Sends a plain text message. When replying, a snapshot of the replied-to message is copied
     * into the new one, so the reply preview does not depend on the original later.
     */
    private void sendTextMessage(String message) {
        Message textMessage;
        if(isMessageReply) {
            String messageType = replyMessage.getType();
            String receiverName = replyMessage.getUserName();
            String receiverId = replyMessage.getUserId();
            String rePosition = replyMessage.getMessage_key();

            // A switch on a String throws NullPointerException if the replied-to message has no
            // type.
            switch (replyMessage.getType()) {
                case "Video": {
                    String reMediaLength = replyMessage.getVideoLength();
                    String reVideoThumbUrl = replyMessage.getVideoThumb();
                    textMessage = new Message(message, userName, userId, "Text", true, adapterPosition, receiverName, receiverId, messageType, rePosition, null, reVideoThumbUrl, reMediaLength);
                    break;
                }

                case "Audio": {
                    // parseInt throws NumberFormatException if the stored audio length is null or
                    // not a plain integer, and the message is then never sent.
                    String reMediaLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));
                    textMessage = new Message(message, userName, userId, "Text", true, adapterPosition, receiverName, receiverId, messageType, rePosition, null, null, reMediaLength);
                    break;
                }

                case "Text": {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    textMessage = new Message(message, userName, userId, "Text", true, adapterPosition, receiverName, receiverId, messageType, rePosition, reText, null, null);
                    break;
                }

                case "TextGif":
                case "TextPicture": {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reFileUrl = replyMessage.getFilePath();
                    textMessage = new Message(message, userName, userId, "Text", true, adapterPosition, receiverName, receiverId, messageType, rePosition, reText, reFileUrl, null);
                    break;
                }

                case "Gif":
                case "Picture": {
                    String reFileUrl = replyMessage.getFilePath();
                    textMessage = new Message(message, userName, userId, "Text", true, adapterPosition, receiverName, receiverId, messageType, rePosition, null, reFileUrl, null);
                    break;
                }

                // Any other type copies text, video thumbnail and video length together, leaving
                // whichever the original lacks as null.
                default: {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reVideoThumbUrl = replyMessage.getVideoThumb();
                    String reMediaLength = replyMessage.getVideoLength();
                    textMessage = new Message(message, userName, userId, "Text", true, adapterPosition, receiverName, receiverId, messageType, rePosition, reText, reVideoThumbUrl, reMediaLength);
                    break;
                }
            }

            // Runs only after every field has been read from replyMessage.
            clearMessagesImageView("Reply");
        } else {
            textMessage = new Message(message, userName, userId, "Text");
        }

        // Text has no file to upload, so it is marked uploaded before it is written.
        textMessage.setUploaded(true);
        // Set after construction, so the stored receiver name is always the radio name, whatever
        // the constructor put there.
        textMessage.setReceiverName(radioName);
        // push() makes a new unique key here. Unlike the other senders, that key is not stored
        // inside the message itself.
        radioChatReference.push().setValue(textMessage);

        // The bookmark is written straight away without waiting for the message write. The gif
        // senders wait for success first.
        Bookmarks bookmarks = new Bookmarks("RadioChat", radioName, radioID, radioStream, Logo, message, "Text", 0);
        // setValue replaces the whole bookmark node, so only the latest message's summary is kept.
        chatBookmarksReference.setValue(bookmarks);

        etMessage.setText("");
        etMessage.requestFocus();
    }

    private void sendPictureMessage() {
        // The key is reserved before the message is built so the same key is stored in the message
        // and used as its node path.
        messageKey = radioChatReference.push().getKey();
        Message pictureMessage;
        // Gallery pictures keep their own phone path; camera shots reuse the captured photo path
        if(isFromGallery) {
            // A gallery pick with no phone path falls back to the captured photo path.
            if(phoneFilePath == null) {
                phoneFilePath = mCurrentPhotoPath;
            }
            if(isMessageReply) {
                String messageType = replyMessage.getType();
                String receiverName = replyMessage.getUserName();
                String receiverId = replyMessage.getUserId();
                String rePosition = replyMessage.getMessage_key();

                switch (replyMessage.getType()) {
                    case "Video": {
                        String reMediaLength = replyMessage.getVideoLength();
                        String reVideoThumbUrl = replyMessage.getVideoThumb();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, null, reVideoThumbUrl, reMediaLength);
                        break;
                    }

                    case "Audio": {
                        String reMediaLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, null, null, reMediaLength);
                        break;
                    }

                    case "Text": {
                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, reText, null, null);
                        break;
                    }

                    case "TextGif":
                    case "TextPicture": {
                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reFileUrl = replyMessage.getFilePath();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, reText, reFileUrl, null);
                        break;
                    }

                    case "Gif":
                    case "Picture": {
                        String reFileUrl = replyMessage.getFilePath();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, null, reFileUrl, null);
                        break;
                    }

                    default: {
                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reVideoThumbUrl = replyMessage.getVideoThumb();
                        String reMediaLength = replyMessage.getVideoLength();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, reText, reVideoThumbUrl, reMediaLength);
                        break;
                    }
                }
                clearMessagesImageView("Reply");
            } else {
                pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath);
            }
            // Reset so the next picture defaults to the camera branch unless a new gallery pick
            // sets it again.
            isFromGallery = false;
        } else {
            if(isMessageReply) {
                String messageType = replyMessage.getType();
                String receiverName = replyMessage.getUserName();
                String receiverId = replyMessage.getUserId();
                String rePosition = replyMessage.getMessage_key();

                switch (replyMessage.getType()) {
                    case "Video": {
                        String reMediaLength = replyMessage.getVideoLength();
                        String reVideoThumbUrl = replyMessage.getVideoThumb();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, null, reVideoThumbUrl, reMediaLength);
                        break;
                    }

                    case "Audio": {
                        String reMediaLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, null, null, reMediaLength);
                        break;
                    }

                    case "Text": {
                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, reText, null, null);
                        break;
                    }

                    case "TextGif":
                    case "TextPicture": {
                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reFileUrl = replyMessage.getFilePath();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, reText, reFileUrl, null);
                        break;
                    }

                    case "Gif":
                    case "Picture": {
                        String reFileUrl = replyMessage.getFilePath();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, null, reFileUrl, null);
                        break;
                    }

                    default: {
                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reVideoThumbUrl = replyMessage.getVideoThumb();
                        String reMediaLength = replyMessage.getVideoLength();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, reText, reVideoThumbUrl, reMediaLength);
                        break;
                    }
                }
                clearMessagesImageView("Reply");
            } else {
                pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath);
            }
        }

        // Written under the key reserved above, so the stored message_key matches its node.
        radioChatReference.child(messageKey).setValue(pictureMessage);

        // A picture has no caption, so the bookmark shows the localized "picture" label.
        Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo, context.getString(R.string.picture), "Picture", "");
        chatBookmarksReference.setValue(bookmarks);

        removeCapturedImageView();
    }

    /**
     * Sends a gif with caption text. The gif itself is referenced by gifUrl, so the message is
     * marked uploaded at once.
     */
    private void sendTextGifMessage(String message) {
        messageKey = radioChatReference.push().getKey();
        Message textMessage = new Message();
        textMessage.setTextMessage(message);
        textMessage.setUserId(userId);
        textMessage.setUserName(userName);
        textMessage.setType("TextGif");
        textMessage.setReceiverName(radioName);
        textMessage.setReceiverId(radioID);
        textMessage.setMessage_key(messageKey);
        textMessage.setUploaded(true);
        // Device clock in milliseconds since the epoch, not a server timestamp.
        textMessage.setMessageTime(new Date().getTime());
        textMessage.setFilePath(gifUrl);
        if (isMessageReply) {
            textMessage.setReply(true);
            textMessage.setReType(replyMessage.getType());
            textMessage.setReSenderId(replyMessage.getUserId());
            textMessage.setReSenderName(replyMessage.getUserName());
            textMessage.setReMessageKey(replyMessage.getMessage_key());
            // The adapter position of the replied-to message is stored alongside its key.
            textMessage.setRePosition(adapterPosition);
            switch (replyMessage.getType()) {
                case "Video": {
                    // For a video reply this copies the file path, not the thumbnail used by the
                    // text and picture senders.
                    String reFileUrl = replyMessage.getFilePath();
                    String reMediaLength = replyMessage.getVideoLength();
                    textMessage.setReMediaLength(reMediaLength);
                    textMessage.setReFileUrl(reFileUrl);
                    break;
                }

                case "Gif":
                case "Picture": {
                    String reFileUrl = replyMessage.getFilePath();
                    textMessage.setReFileUrl(reFileUrl);
                    break;
                }

                case "Audio": {
                    String reMediaLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));
                    textMessage.setReMediaLength(reMediaLength);
                    break;
                }

                case "Text": {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    textMessage.setReText(reText);
                    break;
                }

                case "TextGif":
                case "TextPicture": {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reFileUrl = replyMessage.getFilePath();
                    textMessage.setReText(reText);
                    textMessage.setReFileUrl(reFileUrl);
                    break;
                }

                default: {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reMediaLength = replyMessage.getVideoLength();
                    String reFileUrl = replyMessage.getFilePath();
                    textMessage.setReText(reText);
                    textMessage.setReMediaLength(reMediaLength);
                    textMessage.setReFileUrl(reFileUrl);
                    break;
                }
            }
            clearMessagesImageView("Reply");
        }

        // The bookmark only updates once the message write succeeds. On failure the previous
        // bookmark stays. The listener reads message, radioName and the other fields when it runs,
        // not when it is registered.
        radioChatReference.child(messageKey).setValue(textMessage).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo, message, "TextGif", "");
                chatBookmarksReference.setValue(bookmarks);
            }
        });

        // Input and preview are cleared immediately, before the write completes.
        removeCapturedImageView();
        etMessage.setText("");
        etMessage.requestFocus();
    }

    /**
     * Sends a gif with no caption. It is built like sendTextGifMessage but with type "Gif" and no
     * text.
     */
    private void sendGifMessage() {
        messageKey = radioChatReference.push().getKey();
        Message gifMessage;
        gifMessage = new Message();
        gifMessage.setUserId(userId);
        gifMessage.setUserName(userName);
        gifMessage.setType("Gif");
        gifMessage.setReceiverName(radioName);
        gifMessage.setReceiverId(radioID);
        gifMessage.setMessage_key(messageKey);
        gifMessage.setUploaded(true);
        gifMessage.setFilePath(gifUrl);
        gifMessage.setMessageTime(new Date().getTime());
        if (isMessageReply) {
            gifMessage.setReply(true);
            gifMessage.setReType(replyMessage.getType());
            gifMessage.setReSenderId(replyMessage.getUserId());
            gifMessage.setReSenderName(replyMessage.getUserName());
            gifMessage.setReMessageKey(replyMessage.getMessage_key());
            gifMessage.setRePosition(adapterPosition);
            switch (replyMessage.getType()) {
                case "Video": {
                    String reFileUrl = replyMessage.getFilePath();
                    String reMediaLength = replyMessage.getVideoLength();
                    gifMessage.setReMediaLength(reMediaLength);
                    gifMessage.setReFileUrl(reFileUrl);
                    break;
                }

                case "Gif":
                case "Picture": {
                    String reFileUrl = replyMessage.getFilePath();
                    gifMessage.setReFileUrl(reFileUrl);
                    break;
                }

                case "Audio": {
                    String reMediaLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));
                    gifMessage.setReMediaLength(reMediaLength);
                    break;
                }

                case "Text": {
                    // fromHtml can leave trailing newlines after paragraph markup. They are
                    // trimmed in these two cases, though not in the default case below.
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                    gifMessage.setReText(reText);
                    break;
                }

                case "TextGif":
                case "TextPicture": {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                    String reFileUrl = replyMessage.getFilePath();
                    gifMessage.setReText(reText);
                    gifMessage.setReFileUrl(reFileUrl);
                    break;
                }

                default: {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reMediaLength = replyMessage.getVideoLength();
                    String reFileUrl = replyMessage.getFilePath();
                    gifMessage.setReText(reText);
                    gifMessage.setReMediaLength(reMediaLength);
                    gifMessage.setReFileUrl(reFileUrl);
                    break;
                }
            }
            clearMessagesImageView("Reply");
        }

        radioChatReference.child(messageKey).setValue(gifMessage).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The context is read when the write succeeds, which may be after this call has
                // returned.
                Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo, context.getString(R.string.gif), "Gif", "");
                chatBookmarksReference.setValue(bookmarks);
            }
        });

        removeCapturedImageView();
    }


}
