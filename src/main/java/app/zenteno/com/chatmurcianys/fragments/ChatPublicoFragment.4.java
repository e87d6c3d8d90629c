package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Message;
import com.google.firebase.database.DatabaseReference;

import java.io.File;

/**
 * Fragment that posts chat messages under radioChatReference and keeps a one-entry summary under
 * chatBookmarksReference. The send methods read fields that earlier UI steps must set first:
 * videoPath or mCurrentPhotoPath, isFromGallery, isMessageReply with replyMessage, isCompressed
 * and adapterPosition.
 */
public class ChatPublicoFragment extends Fragment implements View.OnLongClickListener {
    private Context context;
    private EditText etMessage;
    private DatabaseReference radioChatReference;
    private DatabaseReference chatBookmarksReference;
    private String messageKey;
    private String radioName;
    private String videoPath;
    private boolean isMessageReply;
    private Message replyMessage;
    private String userName;
    private String mCurrentPhotoPath;
    /**
     * Set when the media came from the gallery. Both send methods clear it after a gallery send.
     */
    private boolean isFromGallery;
    /**
     * Applies to the next video only; sendVideoMessage clears it after writing.
     */
    private boolean isCompressed;
    private String radioStream;
    private String Logo;
    private String filePath;
    private String radioID;
    private String userId;
    /**
     * Sent with every reply as it stands; nothing here updates it.
     */
    private int adapterPosition;

    /**
     * Sends the video at videoPath as a message of type "Video". The duration is read first; if
     * that fails a toast is shown and nothing is written.
     */
    private void sendVideoMessage() {
        Message message;
        // push().getKey() only creates a unique key on the client, and nothing is stored until
        // setValue below. So the early return after a failed duration read leaves no entry behind.
        // The key goes into the field messageKey, which every send overwrites.
        messageKey = radioChatReference.push().getKey();
        String videoTotalTime;
        videoTotalTime = getMediaDuration(Uri.fromFile(new File(videoPath)));
        // A null here covers an unreadable file and a missing or non-numeric duration alike. The
        // return comes before any flag is reset, so isFromGallery, isCompressed and the reply
        // selection stay as they were and a retry sends with the same choices.
        if (videoTotalTime == null) {
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isFromGallery) {

            if (isMessageReply) {

                // The replied message's type is what goes into replyKeyAuthor and into that
                // constructor slot. The switch below reads the same type again.
                String replyKeyAuthor = replyMessage.getType();
                String replyIdUsuario = replyMessage.getUserId();
                String replyName = replyMessage.getUserName();
                String replyMessageKey = replyMessage.getMessage_key();

                // Switching on a String throws NullPointerException when getType() is null, so a
                // reply needs a replyMessage with a type. Each case fills the last three arguments
                // differently: quoted text, a file path or thumbnail, and a length. Any of these a
                // type lacks is passed as null.
                switch (replyMessage.getType()) {

                    case "Picture": {

                        String replyFilePath = replyMessage.getFilePath();

                        // The ninth argument is true here and false in the matching camera case
                        // below, and it is the only argument that differs between them. The
                        // twelfth, true, marks a reply. It is followed by adapterPosition and the
                        // quoted message's fields.
                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "TextGif":
                    case "TextPicture": {

                        // Html.fromHtml removes the markup stored with the text before it is
                        // quoted. trim drops the spaces and line breaks the conversion can leave
                        // at either end.
                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyFilePath = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "Gif": {

                        String replyFilePath = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "Text": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                null,
                                null
                        );

                        break;

                    }

                    case "Audio": {

                        // The audio length is stored as an integer string and formatted here,
                        // while a video reply's length is passed on as stored. parseInt throws on
                        // null or non-numeric text. That exception is not caught and ends the send
                        // before anything is written or the reply preview is cleared.
                        String replyAudioLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                null,
                                replyAudioLength
                        );

                        break;

                    }

                    case "Video": {

                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                    // Any other type, including ones added later, sends text, video thumbnail and
                    // video length together. Whatever the getters return for that type, null
                    // included, is passed on as is.
                    default: {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                }

                // The reply fields were already copied into the message, so the reply preview can
                // be cleared before the write.
                clearMessagesImageView("Reply");

            } else {

                message = new Message(
                        userId,
                        userName,
                        "Video",
                        radioName,
                        radioID,
                        messageKey,
                        false,
                        videoPath,
                        true,
                        mCurrentPhotoPath,
                        videoTotalTime
                );

            }

            // The gallery choice is one-shot: the next send counts as camera unless the flag is
            // set again. The camera branch needs no reset because the flag is already false there.
            isFromGallery = false;

        } else {

            if (isMessageReply) {

                String replyKeyAuthor = replyMessage.getType();
                String replyIdUsuario = replyMessage.getUserId();
                String replyName = replyMessage.getUserName();
                String replyMessageKey = replyMessage.getMessage_key();

                switch (replyMessage.getType()) {

                    case "Picture": {

                        String replyFilePath = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                false,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "TextPicture": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyImageUrl = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                false,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyImageUrl,
                                null
                        );

                        break;

                    }

                    case "Text": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                false,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                null,
                                null
                        );

                        break;

                    }

                    case "Audio": {

                        String replyAudioLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                false,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                null,
                                replyAudioLength
                        );

                        break;

                    }

                    case "Video": {

                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                false,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                    default: {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                false,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                }

                clearMessagesImageView("Reply");

            } else {

                message = new Message(
                        userId,
                        userName,
                        "Video",
                        radioName,
                        radioID,
                        messageKey,
                        false,
                        videoPath,
                        false,
                        mCurrentPhotoPath,
                        videoTotalTime
                );

            }

        }

        // isCompressed is copied onto the message before it is written and cleared at the end of
        // the method. Each video therefore carries only the compression state set for it.
        message.setCompressed(isCompressed);

        // setValue runs asynchronously and its outcome is not observed. The bookmark write and
        // view cleanup go ahead whether or not this write succeeds.
        radioChatReference.child(messageKey).setValue(message);

        Bookmarks bookmarks = new Bookmarks(
                0,
                "RadioChat",
                radioName,
                radioID,
                radioStream,
                Logo,
                context.getString(R.string.video),
                "Video",
                ""
        );

        // setValue replaces the whole bookmark node, so after each send it holds only a summary of
        // that latest message. For a video the preview text is the localized R.string.video label,
        // since a video carries no user text.
        chatBookmarksReference.setValue(bookmarks);

        removeCapturedImageView();

        isCompressed = false;

    }

    /**
     * Returns the raw duration string in milliseconds, unformatted, e.g. "83500". It is null both
     * when reading throws, which shows a toast, and when the source has no duration, which shows
     * nothing. Callers must check for null in either case.
     */
    private String getAudioDuration(Uri video) {

        String duration = null;

        try {

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getContext(), video);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();

        } catch (Exception e) {

            Toast.makeText(context, getString(R.string.error_file_support), Toast.LENGTH_SHORT).show();

        }

        return duration;

    }

    /**
     * Returns the formatted duration of the media at the Uri, or null on any failure. It shows no
     * message itself; sendVideoMessage turns null into its own error toast and stops.
     */
    private String getMediaDuration(Uri video) {

        String videoTotalTime;

        try {

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getContext(), video);
            // extractMetadata gives the duration in milliseconds as text, or null when the source
            // has none. parseInt(null) then throws, so an unreadable source and a missing duration
            // both land in the catch and return null. Example: "83500" becomes 83500 and goes to
            // getAudioTime. Anything above 2147483647 ms, about 596 hours, overflows int and also
            // returns null.
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            videoTotalTime = getAudioTime(Integer.parseInt(time));
            retriever.release();

        } catch (Exception e) {

            videoTotalTime = null;

        }

        return videoTotalTime;

    }

    /**
     * Sends the picture at mCurrentPhotoPath with textMessage as its caption, as type
     * "TextPicture". There is no duration step here, and isCompressed is neither applied nor reset
     * on this path.
     */
    private void sendTextPictureMessage(String textMessage) {

        messageKey = radioChatReference.push().getKey();
        Message message;

        if (isFromGallery) {

            if (isMessageReply) {

                String replyKeyAuthor = replyMessage.getType();
                String replyIdUsuario = replyMessage.getUserId();
                String replyName = replyMessage.getUserName();
                String replyMessageKey = replyMessage.getMessage_key();

                switch (replyMessage.getType()) {

                    case "Picture": {

                        String replyFilePath = replyMessage.getFilePath();

                        // mCurrentPhotoPath fills both the eighth and the eleventh argument. The
                        // tenth mirrors isFromGallery and is the only argument that differs from
                        // the matching camera case.
                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "TextGif":
                    case "TextPicture": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyFilePath = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "Gif": {

                        String replyFilePath = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "Text": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                null,
                                null
                        );

                        break;

                    }

                    case "Audio": {

                        String replyAudioLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                null,
                                replyAudioLength
                        );

                        break;

                    }

                    case "Video": {

                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                    default: {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                }

                clearMessagesImageView("Reply");

            } else {

                message = new Message(
                        userId,
                        userName,
                        "TextPicture",
                        radioName,
                        radioID,
                        messageKey,
                        false,
                        mCurrentPhotoPath,
                        textMessage,
                        true,
                        mCurrentPhotoPath
                );

            }

            // One-shot like in sendVideoMessage: the next picture counts as camera unless the
            // gallery flag is set again.
            isFromGallery = false;

        } else {

            if (isMessageReply) {

                String replyKeyAuthor = replyMessage.getType();
                String replyIdUsuario = replyMessage.getUserId();
                String replyName = replyMessage.getUserName();
                String replyMessageKey = replyMessage.getMessage_key();

                switch (replyMessage.getType()) {

                    //Respuesta a una imagen
                    case "Picture": {

                        String replyFilePath = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                false,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "TextPicture": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyImageUrl = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                false,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyImageUrl,
                                null
                        );

                        break;

                    }

                    case "Text": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                false,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                null,
                                null
                        );

                        break;

                    }

                    case "Audio": {

                        String replyAudioLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                false,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                null,
                                replyAudioLength
                        );

                        break;

                    }

                    case "Video": {

                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                false,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                    default: {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                false,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                }

                clearMessagesImageView("Reply");

            } else {

                message = new Message(
                        userId,
                        userName,
                        "TextPicture",
                        radioName,
                        radioID,
                        messageKey,
                        false,
                        mCurrentPhotoPath,
                        textMessage,
                        false,
                        mCurrentPhotoPath
                );

            }

        }

        // Asynchronous like the video write. The bookmark write and the input reset below do not
        // wait for it.
        radioChatReference.child(messageKey).setValue(message);

        Bookmarks bookmarks = new Bookmarks(
                0,
                "RadioChat",
                radioName,
                radioID,
                radioStream,
                Logo,
                textMessage,
                "TextPicture",
                ""
        );

        // Replaces the bookmark node like the video path, but here the preview text is the caption
        // itself.
        chatBookmarksReference.setValue(bookmarks);

        removeCapturedImageView();
        // Emptying and refocusing the input lets the next message be typed at once. It comes last
        // because the caption has already been copied into both the message and the bookmark.
        etMessage.setText("");
        etMessage.requestFocus();

    }

}
