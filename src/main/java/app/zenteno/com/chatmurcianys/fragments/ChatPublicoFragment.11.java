package app.zenteno.com.chatmurcianys.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ReceivingActivity;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.ChatPetition;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.services.MyUploadService;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a public radio chat. Song-request replies, media previews and forwarding all go through
 * this fragment, and it listens for upload and download broadcasts while started.
 */
public class ChatPublicoFragment extends Fragment implements View.OnLongClickListener {
    private final List<Message> lstMessages = new ArrayList<>();
    private Context context;
    private String radioName, radioID, radioStream, userName, userId, Logo;

    private DatabaseReference radioChatReference;
    private DatabaseReference chatBookmarksReference;

    private EditText etMessage;
    private ImageButton btnSendMessage, btnSendAudio, btnRemoveGif;
    private RelativeLayout rlGifInput, rlVideo;
    private ImageView ivGif;

    private File pictureFile = null;
    private String mCurrentPhotoPath;
    private String filePath;
    private boolean blnUploadImage;
    private boolean isCompressed;
    private boolean isVideoUpload;
    private boolean isFromGallery;

    private String videoPath;

    private Dialog dialog;
    private boolean isForwarding;
    private BroadcastReceiver broadcastReceiver;
    private AlertDialog.Builder builder;

    /**
     * Posts a reply to a listener's request and stores it as the chat bookmark. With no song, the
     * text thanks the listener without appending userName. With a song, it names the song and ends
     * with userName.
     */
    public void sendRequestMessage(ChatPetition request) {
        String message = "";
        if (request.getSong() == null) {
            message = request.getName() + ",\n" + context.getString(R.string.request_viewed) + context.getString(R.string.thank_you) + "\n" + context.getString(R.string.yours_truly) + "\n";
        } else {
            message = request.getName() + ",\n" + context.getString(R.string.song_playing) + " \"" + request.getSong() + "\" " + context.getString(R.string.is_playing) + " " + context.getString(R.string.thank_you) + "\n" + context.getString(R.string.yours_truly) + "\n" + userName;
        }
        // The anonymous listener below can only capture effectively final locals, and message is
        // reassigned above, so it needs this copy.
        String bookmark_message = message;
        Message chatMessage = new Message(message, userName, userId, "SongRequest");
        chatMessage.setRequesterName(request.getName());
        chatMessage.setSong(request.getSong());


        radioChatReference.push().setValue(chatMessage).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The bookmark is written only from the push's completion callback, so it always
                // follows the chat write.
                Bookmarks bookmarks = new Bookmarks("RadioChat", radioName, radioID, radioStream, Logo, bookmark_message, "Text", 0);
                chatBookmarksReference.setValue(bookmarks);
            }
        });
        // The input is cleared as soon as the push starts, without waiting for it to complete.
        etMessage.setText("");
        etMessage.requestFocus();
    }

    private void displaySharedMedia(String mCurrentPhotoPath, boolean isVideo) {
        toggleDrawButtonVisibility(!isVideo);
        File photoFile = new File(mCurrentPhotoPath);
        pictureFile = photoFile;
        this.mCurrentPhotoPath = mCurrentPhotoPath;
        // Already compressed media is previewed from its own path and nothing is copied.
        if (isCompressed) {
            isFromGallery = false;
            if (isVideo) {
                Uri photoURI = FileProvider.getUriForFile(context,
                        "app.zenteno.com.chatmurcianys.provider",
                        photoFile);
                this.mCurrentPhotoPath = pictureFile.getAbsolutePath();
                // This uses the parameter, not the field set on the line above.
                videoPath = mCurrentPhotoPath;
                isVideoUpload = true;
                isFromGallery = true;
                playVideo(photoURI);
                rlVideo.setVisibility(View.VISIBLE);
                btnSendMessage.setVisibility(View.VISIBLE);
                btnSendAudio.setVisibility(View.GONE);
                return;
            } else {
                Glide.with(this).load(this.mCurrentPhotoPath).into(ivGif);
                btnRemoveGif.setVisibility(View.VISIBLE);
                blnUploadImage = true;
                btnSendMessage.setVisibility(View.VISIBLE);
                btnSendAudio.setVisibility(View.GONE);
                rlGifInput.setVisibility(View.VISIBLE);
                ivGif.setVisibility(View.VISIBLE);
                return;
            }
        }
        // From here on the media is uncompressed, so it is read through the provider URI.
        Uri photoURI = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", photoFile);
        if (!isVideo) {
            try {
                // Creates a new target file and points the path fields at it before decoding. If
                // an IOException follows, the fields keep the new path, but the preview stays
                // hidden and blnUploadImage stays unchanged.
                pictureFile = Common.getNewFile(context, "Picture", "");
                this.mCurrentPhotoPath = pictureFile.getAbsolutePath();
                Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoURI);
                InputStream inputStream = context.getContentResolver().openInputStream(photoURI);
                try {
                    // EXIF is read from the source stream before the re-encode, because decoding
                    // to a Bitmap and compressing drops the metadata.
                    ExifInterface ei = new ExifInterface(inputStream);
                    String property = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                    FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);
                    // Re-encodes as JPEG at quality 60 into the new file.
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    isFromGallery = true;

                    // Keep the original orientation on the compressed copy
                    if (property != null) {
                        ei = new ExifInterface(this.mCurrentPhotoPath);
                        ei.setAttribute(ExifInterface.TAG_ORIENTATION, property);
                        ei.saveAttributes();
                    }
                    Glide.with(this).load(this.mCurrentPhotoPath).into(ivGif);
                    btnRemoveGif.setVisibility(View.VISIBLE);

                    blnUploadImage = true;
                    btnSendMessage.setVisibility(View.VISIBLE);
                    btnSendAudio.setVisibility(View.GONE);
                    rlGifInput.setVisibility(View.VISIBLE);
                    ivGif.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Playback uses the source URI, while videoPath names the new, still empty "Video"
            // file.
            pictureFile = Common.getNewFile(context, "Video", "");
            this.mCurrentPhotoPath = pictureFile.getAbsolutePath();
            videoPath = mCurrentPhotoPath;
            isVideoUpload = true;
            isFromGallery = true;
            playVideo(photoURI);
            rlVideo.setVisibility(View.VISIBLE);
            btnSendMessage.setVisibility(View.VISIBLE);
            btnSendAudio.setVisibility(View.GONE);
        }
    }

    public void forwardMessage(int position) {
        // Guards against a position from an adapter that is out of date. Negative positions are
        // not checked.
        if (position >= lstMessages.size()) return;
        Message message = lstMessages.get(position);
        // Text and song requests are shared as plain text, prefixed with the sender's name.
        if (message.getType().equals("Text") || message.getType().equals("SongRequest")) {
            String sharedText = context.getString(R.string.from) + message.getUserName() + "\n" + message.getTextMessage();
            Intent sharingIntent = new Intent(context, ReceivingActivity.class);
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
            sharingIntent.putExtra("fromStory", true);
            startActivity(sharingIntent);
        } else {
            String type;
            switch (message.getType()) {
                case "Picture":
                case "TextPicture":
                case "Gif":
                case "TextGif":
                    type = "image/*";
                    break;
                case "Audio":
                    type = "audio/*";
                    break;
                // Any type not listed above is forwarded as video.
                default:
                    type = "video/*";
                    break;
            }
            // This changes the Message object held in lstMessages, not a copy.
            message.setForwarded(true);
            // Falls back to the message key when no key path was set.
            if(message.getKeyPath() == null) {
                message.setKeyPath(message.getMessage_key());
            }
            startActivity(new Intent(context, ReceivingActivity.class).setAction(Intent.ACTION_SEND).setType(type).putExtra("fromStory", true).putExtra("filePath", filePath).putExtra("isCompressed", isCompressed).putExtra("message", message));
        }
    }

    public void startReceivingActivity(String filePath, String type, boolean isCompressed) {
        startActivity(new Intent(context, ReceivingActivity.class).setAction(Intent.ACTION_SEND).setType(type).putExtra("fromStory", true).putExtra("filePath", filePath).putExtra("isCompressed", isCompressed));
    }

    /**
     * Dismisses the progress dialog. If builder is still set, the dialog it built is dismissed.
     * Otherwise a new one is built just to be dismissed, so dialog is never null on the next line.
     * builder is cleared either way.
     */
    private void setDialog() {
        if (builder == null) {
            builder = new AlertDialog.Builder(context);
            builder.setView(R.layout.progress_dialog);
            builder.setCancelable(false);
            dialog = builder.create();
        }
        dialog.dismiss();
        builder = null;
    }

    private void startBroadcastReceiver() {
        // Keeps one receiver instance, so onStart can register the same object after every onStop.
        if (broadcastReceiver != null) {
            return;
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) return;
                switch (intent.getAction()) {
                    case "download_completed":
                        setDialog();
                        // A completed download opens ReceivingActivity only when a forward asked
                        // for it. The flag is cleared first, so a repeated broadcast opens it only
                        // once.
                        if (isForwarding) {
                            isForwarding = false;
                            startReceivingActivity(intent.getStringExtra("filePath"), intent.getStringExtra("type"), true);
                        }
                        break;
                    case "download_error":
                        setDialog();
                        Toast toast = Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        if (isForwarding) {
                            isForwarding = false;
                        }
                        break;
                    // Upload errors show a toast but leave the progress dialog as it is.
                    case "upload_error":
                        toast = Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        startBroadcastReceiver();
        // Registration is paired with onStop, so broadcasts are only handled while the fragment is
        // started. context must be set before this runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, MyUploadService.getIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }
}
