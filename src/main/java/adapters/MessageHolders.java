/*
 * Picks one of nine chat row layouts for a RecyclerView item and caches that layout's child views
 * in one shared set of fields. The constructor probes the inflated item view for a marker id, in a
 * fixed order, through has(). The first marker found selects exactly one bind method, and that
 * method fills only the fields its layout owns. Several layouts reuse the same field for their own
 * view, so code that reads a field has to know which layout the holder was built from.
 */
package adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;

/**
 * View holders of the podcast chat (MessageAdapter4).
 */
public class MessageHolders {

    /**
     * One holder for every message layout. The layout is told apart by the id of its message
     * block, and only the views of that layout are looked up; the others stay null.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        /**
         * Which of these fields are filled depends on the layout. timeText is set by the
         * sensitive, audio, picture and video layouts, while the two text layouts use messageTime
         * instead. senderName is set only by the received text layout; the other received layouts
         * and the sensitive one use userName, and no sent layout sets either. The translation
         * group (originalText through translationStatus) and editedLabel exist only for text,
         * picture and video rows.
         */
        TextView dateHeader, userName, senderName, messageText, messageTime, timeText, imageTime,
                captionText, gifLabel, videoLength, downloadStatus, audioDuration, replyText,
                replySenderName, editedLabel, originalText, translationText, closeTranslation,
                translationStatus;
        /**
         * Every bind method assigns messageContainer from the same marker id that has() matched,
         * so it is non-null whenever any layout was recognised. The view carrying each marker id
         * must really be a LinearLayout, or the generic findViewById cast throws
         * ClassCastException at assignment.
         */
        LinearLayout messageContainer, translationLayout, translationProgressLayout;
        /**
         * replyLayout is filled for every layout except the sensitive one; captionLayout only for
         * picture and video rows.
         */
        RelativeLayout replyLayout, captionLayout;
        /**
         * imageView is filled only by picture rows and the three video icons only by video rows.
         * replyThumbnail is filled for all layouts but the sensitive one.
         */
        ImageView imageView, videoThumbnail, playIcon, downloadIcon, replyThumbnail;
        /**
         * playButton belongs to audio rows, gifPlayButton to picture rows, and menuButton to every
         * layout except the sensitive one.
         */
        ImageButton playButton, gifPlayButton, menuButton;
        /**
         * Audio, picture and video rows fill progressBar; text and sensitive rows leave it null.
         */
        ProgressBar progressBar;
        /**
         * Only the two audio layouts fill this.
         */
        SeekBar audioSeekBar;
        /**
         * Only the sensitive layout fills this; it is that layout's only button.
         */
        Button revealButton;
        /**
         * Filled for all layouts except the sensitive one, which has no selection highlight.
         */
        View selectionOverlay;

        /**
         * All lookups happen once, when the holder is created. A recycled holder keeps these
         * references and is never searched again.
         */
        public MessageViewHolder(View itemView) {
            super(itemView);

            // The checks stop at the first hit. An item tree holding two markers is bound as
            // whichever comes earlier here, with the sensitive marker winning over all others.
            // When no marker matches, no bind method runs and every field stays null.
            if (has(itemView, R.id.scMsg_parent))
                bindSensitive(itemView);
            else if (has(itemView, R.id.item_sent_layout))
                bindTextSent(itemView);
            else if (has(itemView, R.id.item_received_layout))
                bindTextReceived(itemView);
            else if (has(itemView, R.id.audioSent_llParent))
                bindAudioSent(itemView);
            else if (has(itemView, R.id.audioReceived_llParent))
                bindAudioReceived(itemView);
            else if (has(itemView, R.id.pictureSent_llParent))
                bindPictureSent(itemView);
            else if (has(itemView, R.id.pictureReceived_llParent))
                bindPictureReceived(itemView);
            else if (has(itemView, R.id.videoSent_llParent))
                bindVideoSent(itemView);
            else if (has(itemView, R.id.videoReceived_llParent))
                bindVideoReceived(itemView);
        }

        /** The layout's message block (its root or a child of it) carries this id. */
        private static boolean has(View itemView, int id) {
            // findViewById walks the whole subtree, so each probe is a full search. A miss on a
            // row lower in the list costs one walk per earlier check.
            return itemView != null && itemView.findViewById(id) != null;
        }

        /**
         * Only five views are read here, so the menu, reply, selection and translation fields stay
         * null for this layout. Any code touching them on a sensitive row must check for null
         * first.
         */
        private void bindSensitive(View v) {
            messageContainer = v.findViewById(R.id.scMsg_parent);
            dateHeader = v.findViewById(R.id.scMsg_tvDate);
            revealButton = v.findViewById(R.id.scMsg_btnView);
            timeText = v.findViewById(R.id.scMsg_tvTime);
            userName = v.findViewById(R.id.scMsg_tvName);
        }

        /**
         * This matches the received text binding field for field, except that senderName is not
         * set. The time goes into messageTime, not timeText.
         */
        private void bindTextSent(View v) {
            messageContainer = v.findViewById(R.id.item_sent_layout);
            dateHeader = v.findViewById(R.id.list_item_sent_tvDate);
            messageText = v.findViewById(R.id.itemSent_tvMessage);
            messageTime = v.findViewById(R.id.itemSent_tvTime);
            selectionOverlay = v.findViewById(R.id.itemSent_highlightView);
            menuButton = v.findViewById(R.id.itemSent_ibOptions);
            replyLayout = v.findViewById(R.id.itemSent_rlReply);
            replyThumbnail = v.findViewById(R.id.itemSent_ivReplyMedia);
            replyText = v.findViewById(R.id.itemSent_tvReplyMessage);
            replySenderName = v.findViewById(R.id.itemSent_tvReplyName);
            editedLabel = v.findViewById(R.id.itemSent_tvViewEdit);
            originalText = v.findViewById(R.id.itemSent_tvOriginal);
            translationLayout = v.findViewById(R.id.itemSent_llTrans);
            translationText = v.findViewById(R.id.itemSent_tvTrans);
            closeTranslation = v.findViewById(R.id.itemSent_tvHideTrans);
            translationProgressLayout = v.findViewById(R.id.itemSent_llTransLoad);
            translationStatus = v.findViewById(R.id.itemSent_tvMsg);
        }

        /**
         * senderName is set only here, from the received layout's name view.
         */
        private void bindTextReceived(View v) {
            messageContainer = v.findViewById(R.id.item_received_layout);
            dateHeader = v.findViewById(R.id.itemReceived_tvDate);
            senderName = v.findViewById(R.id.itemReceived_tvName);
            messageText = v.findViewById(R.id.itemReceived_tvMessage);
            messageTime = v.findViewById(R.id.itemReceived_tvTime);
            selectionOverlay = v.findViewById(R.id.itemReceived_highlightView);
            menuButton = v.findViewById(R.id.itemReceived_ibOptions);
            replyLayout = v.findViewById(R.id.itemReceived_rlReply);
            replyThumbnail = v.findViewById(R.id.itemReceived_ivReplyMedia);
            replyText = v.findViewById(R.id.itemReceived_tvReplyMessage);
            replySenderName = v.findViewById(R.id.itemReceived_tvReplyName);
            editedLabel = v.findViewById(R.id.itemReceived_tvViewEdit);
            originalText = v.findViewById(R.id.itemReceived_tvOriginal);
            translationLayout = v.findViewById(R.id.itemReceived_llTrans);
            translationText = v.findViewById(R.id.itemReceived_tvTrans);
            closeTranslation = v.findViewById(R.id.itemReceived_tvHideTrans);
            translationProgressLayout = v.findViewById(R.id.itemReceived_llTransLoad);
            translationStatus = v.findViewById(R.id.itemReceived_tvMsg);
        }

        /**
         * Audio rows have no editedLabel or translation views, so those fields stay null. The
         * duration label and seek bar are read alongside the play button.
         */
        private void bindAudioSent(View v) {
            messageContainer = v.findViewById(R.id.audioSent_llParent);
            dateHeader = v.findViewById(R.id.audioSent_tvDate);
            progressBar = v.findViewById(R.id.audioSent_pbAudioUploading);
            timeText = v.findViewById(R.id.audioSent_tvTime);
            playButton = v.findViewById(R.id.audioSent_imgBtnPlay);
            audioSeekBar = v.findViewById(R.id.audioSent_sbAudio);
            audioDuration = v.findViewById(R.id.audioSent_tvAudioDuration);
            selectionOverlay = v.findViewById(R.id.audioSent_highlightView);
            menuButton = v.findViewById(R.id.audioSent_ibOptions);
            replyLayout = v.findViewById(R.id.audioSent_rlReply);
            replyThumbnail = v.findViewById(R.id.audioSent_ivReplyMedia);
            replyText = v.findViewById(R.id.audioSent_tvReplyMessage);
            replySenderName = v.findViewById(R.id.audioSent_tvReplyName);
        }

        /**
         * Differs from the sent audio binding only by adding userName.
         */
        private void bindAudioReceived(View v) {
            messageContainer = v.findViewById(R.id.audioReceived_llParent);
            dateHeader = v.findViewById(R.id.audioReceived_tvDate);
            userName = v.findViewById(R.id.audioReceived_tvUserName);
            progressBar = v.findViewById(R.id.audioReceived_pbAudioUploading);
            timeText = v.findViewById(R.id.audioReceived_tvTime);
            playButton = v.findViewById(R.id.audioReceived_imgBtnPlay);
            audioSeekBar = v.findViewById(R.id.audioReceived_sbAudio);
            audioDuration = v.findViewById(R.id.audioReceived_tvAudioDuration);
            selectionOverlay = v.findViewById(R.id.audioReceived_highlightView);
            menuButton = v.findViewById(R.id.audioReceived_ibOptions);
            replyLayout = v.findViewById(R.id.audioReceived_rlReply);
            replyThumbnail = v.findViewById(R.id.audioReceived_ivReplyMedia);
            replyText = v.findViewById(R.id.audioReceived_tvReplyMessage);
            replySenderName = v.findViewById(R.id.audioReceived_tvReplyName);
        }

        /**
         * Pictures carry two time labels: timeText and imageTime each come from their own id. The
         * caption view goes into captionText, so messageText stays null for picture rows.
         */
        private void bindPictureSent(View v) {
            messageContainer = v.findViewById(R.id.pictureSent_llParent);
            dateHeader = v.findViewById(R.id.pictureSent_tvDate);
            progressBar = v.findViewById(R.id.pictureSent_progressBar);
            imageView = v.findViewById(R.id.pictureSent_ivPicture);
            captionText = v.findViewById(R.id.pictureSent_tvMessage);
            timeText = v.findViewById(R.id.pictureSent_tvTime);
            imageTime = v.findViewById(R.id.pictureSent_tvPicTime);
            captionLayout = v.findViewById(R.id.pictureSent_rlMessageTimeParent);
            gifLabel = v.findViewById(R.id.pictureSent_tvGiphyCredit);
            gifPlayButton = v.findViewById(R.id.pictureSent_ibPlayGif);
            selectionOverlay = v.findViewById(R.id.pictureSent_highlightView);
            menuButton = v.findViewById(R.id.pictureSent_ibOptions);
            replyLayout = v.findViewById(R.id.pictureSent_rlReply);
            replyThumbnail = v.findViewById(R.id.pictureSent_ivReplyMedia);
            replyText = v.findViewById(R.id.pictureSent_tvReplyMessage);
            replySenderName = v.findViewById(R.id.pictureSent_tvReplyName);
            editedLabel = v.findViewById(R.id.pictureSent_tvViewEdit);
            originalText = v.findViewById(R.id.pictureSent_tvOriginal);
            translationLayout = v.findViewById(R.id.pictureSent_llTrans);
            translationText = v.findViewById(R.id.pictureSent_tvTrans);
            closeTranslation = v.findViewById(R.id.pictureSent_tvHideTrans);
            translationProgressLayout = v.findViewById(R.id.pictureSent_llTransLoad);
            translationStatus = v.findViewById(R.id.pictureSent_tvMsg);
        }

        /**
         * Same set as the sent picture binding, plus userName.
         */
        private void bindPictureReceived(View v) {
            messageContainer = v.findViewById(R.id.pictureReceived_llParent);
            dateHeader = v.findViewById(R.id.pictureReceived_tvDate);
            userName = v.findViewById(R.id.pictureReceived_tvUserName);
            progressBar = v.findViewById(R.id.pictureReceived_progressBar);
            imageView = v.findViewById(R.id.pictureReceived_ivPicture);
            captionText = v.findViewById(R.id.pictureReceived_tvMessage);
            timeText = v.findViewById(R.id.pictureReceived_tvTime);
            imageTime = v.findViewById(R.id.pictureReceived_tvPicTime);
            captionLayout = v.findViewById(R.id.pictureReceived_rlMessageTimeParent);
            gifLabel = v.findViewById(R.id.pictureReceived_tvGiphyCredit);
            gifPlayButton = v.findViewById(R.id.pictureReceived_ibPlayGif);
            selectionOverlay = v.findViewById(R.id.pictureReceived_highlightView);
            menuButton = v.findViewById(R.id.pictureReceived_ibOptions);
            replyLayout = v.findViewById(R.id.pictureReceived_rlReply);
            replyThumbnail = v.findViewById(R.id.pictureReceived_ivReplyMedia);
            replyText = v.findViewById(R.id.pictureReceived_tvReplyMessage);
            replySenderName = v.findViewById(R.id.pictureReceived_tvReplyName);
            editedLabel = v.findViewById(R.id.pictureReceived_tvViewEdit);
            originalText = v.findViewById(R.id.pictureReceived_tvOriginal);
            translationLayout = v.findViewById(R.id.pictureReceived_llTrans);
            translationText = v.findViewById(R.id.pictureReceived_tvTrans);
            closeTranslation = v.findViewById(R.id.pictureReceived_tvHideTrans);
            translationProgressLayout = v.findViewById(R.id.pictureReceived_llTransLoad);
            translationStatus = v.findViewById(R.id.pictureReceived_tvMsg);
        }

        /**
         * For video rows imageTime is filled from the video message-time id, so the field is not
         * specific to pictures. downloadStatus is read from the upload progress view.
         */
        private void bindVideoSent(View v) {
            messageContainer = v.findViewById(R.id.videoSent_llParent);
            dateHeader = v.findViewById(R.id.videoSent_tvDate);
            videoThumbnail = v.findViewById(R.id.videoSent_ivVideo);
            playIcon = v.findViewById(R.id.videoSent_ivPlayVideo);
            downloadIcon = v.findViewById(R.id.videoSent_ivDownloadVideo);
            progressBar = v.findViewById(R.id.videoSent_progressBar);
            videoLength = v.findViewById(R.id.videoSent_tvVideoLength);
            imageTime = v.findViewById(R.id.videoSent_tvMessageTime);
            captionLayout = v.findViewById(R.id.videoSent_rlMessagePlusTimeParent);
            captionText = v.findViewById(R.id.videoSent_tvMessage);
            timeText = v.findViewById(R.id.videoSent_tvTime);
            downloadStatus = v.findViewById(R.id.videoSent_tvUploadProgress);
            selectionOverlay = v.findViewById(R.id.videoSent_highlightView);
            menuButton = v.findViewById(R.id.videoSent_ibOptions);
            replyLayout = v.findViewById(R.id.videoSent_rlReply);
            replyThumbnail = v.findViewById(R.id.videoSent_ivReplyMedia);
            replyText = v.findViewById(R.id.videoSent_tvReplyMessage);
            replySenderName = v.findViewById(R.id.videoSent_tvReplyName);
            editedLabel = v.findViewById(R.id.videoSent_tvViewEdit);
            originalText = v.findViewById(R.id.videoSent_tvOriginal);
            translationLayout = v.findViewById(R.id.videoSent_llTrans);
            translationText = v.findViewById(R.id.videoSent_tvTrans);
            closeTranslation = v.findViewById(R.id.videoSent_tvHideTrans);
            translationProgressLayout = v.findViewById(R.id.videoSent_llTransLoad);
            translationStatus = v.findViewById(R.id.videoSent_tvMsg);
        }

        /**
         * Same set as the sent video binding, plus userName.
         */
        private void bindVideoReceived(View v) {
            messageContainer = v.findViewById(R.id.videoReceived_llParent);
            dateHeader = v.findViewById(R.id.videoReceived_tvDate);
            userName = v.findViewById(R.id.videoReceived_tvUserName);
            videoThumbnail = v.findViewById(R.id.videoReceived_ivVideo);
            playIcon = v.findViewById(R.id.videoReceived_ivPlayVideo);
            downloadIcon = v.findViewById(R.id.videoReceived_ivDownloadVideo);
            progressBar = v.findViewById(R.id.videoReceived_progressBar);
            videoLength = v.findViewById(R.id.videoReceived_tvVideoLength);
            imageTime = v.findViewById(R.id.videoReceived_tvMessageTime);
            captionLayout = v.findViewById(R.id.videoReceived_rlMessagePlusTimeParent);
            captionText = v.findViewById(R.id.videoReceived_tvMessage);
            timeText = v.findViewById(R.id.videoReceived_tvTime);
            downloadStatus = v.findViewById(R.id.videoReceived_tvUploadProgress);
            selectionOverlay = v.findViewById(R.id.videoReceived_highlightView);
            menuButton = v.findViewById(R.id.videoReceived_ibOptions);
            replyLayout = v.findViewById(R.id.videoReceived_rlReply);
            replyThumbnail = v.findViewById(R.id.videoReceived_ivReplyMedia);
            replyText = v.findViewById(R.id.videoReceived_tvReplyMessage);
            replySenderName = v.findViewById(R.id.videoReceived_tvReplyName);
            editedLabel = v.findViewById(R.id.videoReceived_tvViewEdit);
            originalText = v.findViewById(R.id.videoReceived_tvOriginal);
            translationLayout = v.findViewById(R.id.videoReceived_llTrans);
            translationText = v.findViewById(R.id.videoReceived_tvTrans);
            closeTranslation = v.findViewById(R.id.videoReceived_tvHideTrans);
            translationProgressLayout = v.findViewById(R.id.videoReceived_llTransLoad);
            translationStatus = v.findViewById(R.id.videoReceived_tvMsg);
        }
    }
}
