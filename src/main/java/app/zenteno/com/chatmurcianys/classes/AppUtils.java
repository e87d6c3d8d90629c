package app.zenteno.com.chatmurcianys.classes;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.zenteno.com.chatmurcianys.R;

/**
 * Static helpers shared by the screens and services: the app's preferences, the media folders,
 * formats of durations and dates, languages and countries, keyboard, notifications and window
 * flags. Several callers name the same helper differently; those names call one implementation.
 */
public class AppUtils {

    /** Sent to AudioPlayerService to mark the player inactive. */
    public static final String ACTION_DEACTIVATE = "deactivate";

    /** Set once the Pro subscription has been checked in this process. */
    public static boolean proStatusChecked = false;

    /** Keys of the days under radioSkd, starting on Sunday (the schedule wizard writes m t w r f s u). */
    public static final String[] dayKeyNames = {"u", "m", "t", "w", "r", "f", "s"};

    /** The same keys starting on Monday, the order of the schedule's day pages and checkboxes. */
    public static final String[] monWeekDays = {"m", "t", "w", "r", "f", "s", "u"};

    /** Tag nodes under "tag" that the podcast wizard keeps references to. */
    public static final String firstTag = "first";
    public static final String secondTag = "second";
    public static final String thirdTag = "third";

    /** Languages the translator offers, in the order of R.array.languages. */
    private static final String[] languageCodes = {"af", "ar", "be", "bg", "bn", "ca", "cs", "cy",
            "da", "de", "el", "en", "eo", "es", "et", "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi",
            "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms",
            "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq", "sv", "sw", "ta", "te", "th",
            "tl", "tr", "uk", "ur", "vi", "zh"};

    // ================= PREFERENCES =================

    /** The app's default preferences file (the one PreferenceManager would give). */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void removeKey(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /** The signed-in user's id saved at login under "uid", or null. */
    public static String getUserId(Context context) {
        return getString(context, "uid", null);
    }

    public static void saveBoolean(Context context, String key, boolean value) { putBoolean(context, key, value); }
    public static void putBooleanPref(Context context, String key, boolean value) { putBoolean(context, key, value); }
    public static void saveBooleanPref(Context context, String key, boolean value) { putBoolean(context, key, value); }
    public static void setOnlineFlag(Context context, String key, boolean value) { putBoolean(context, key, value); }
    public static void setProductActive(Context context, String key, boolean value) { putBoolean(context, key, value); }
    public static void setScreenActive(Context context, String key, boolean value) { putBoolean(context, key, value); }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) { return getBoolean(context, key, defValue); }
    public static boolean getPrefBoolean(Context context, String key, boolean defValue) { return getBoolean(context, key, defValue); }
    public static boolean getBooleanPreference(Context context, String key, boolean defValue) { return getBoolean(context, key, defValue); }
    public static boolean loadBoolean(Context context, String key, boolean defValue) { return getBoolean(context, key, defValue); }
    public static boolean getPrefBoolean(Context context, String key) { return getBoolean(context, key); }
    public static boolean getPrefFlag(Context context, String key) { return getBoolean(context, key); }
    public static boolean readBoolean(Context context, String key) { return getBoolean(context, key); }

    public static void saveString(Context context, String key, String value) { putString(context, key, value); }
    public static void savePrefString(Context context, String key, String value) { putString(context, key, value); }
    public static void savePreference(Context context, String key, String value) { putString(context, key, value); }
    public static void putStringPref(Context context, String key, String value) { putString(context, key, value); }
    public static void saveSubscribedTopic(Context context, String key, String value) { putString(context, key, value); }
    public static void saveTopicSubscription(Context context, String key, String value) { putString(context, key, value); }
    public static void saveLocalFavorite(Context context, String key, String value) { putString(context, key, value); }

    public static String getStringPref(Context context, String key, String defValue) { return getString(context, key, defValue); }
    public static String getPrefString(Context context, String key, String defValue) { return getString(context, key, defValue); }
    public static String getSavedString(Context context, String key, String defValue) { return getString(context, key, defValue); }
    public static String getStoredString(Context context, String key, String defValue) { return getString(context, key, defValue); }
    public static String getPref(Context context, String key, String defValue) { return getString(context, key, defValue); }
    public static String getPreference(Context context, String key, String defValue) { return getString(context, key, defValue); }
    public static String getPrefString(Context context, String key) { return getString(context, key, ""); }
    public static String getSavedString(Context context, String key) { return getString(context, key, ""); }
    public static String getPrefValue(Context context, String key) { return getString(context, key, ""); }
    public static String readString(Context context, String key) { return getString(context, key, ""); }

    /** With no value the key is cleared (the saved uid on account deletion, a favourite). */
    public static void saveString(Context context, String key) { removeKey(context, key); }
    public static void removePreference(Context context, String key) { removeKey(context, key); }
    public static void removePref(Context context, String key) { removeKey(context, key); }
    public static void remove(Context context, String key) { removeKey(context, key); }
    public static void clearOnlineFlag(Context context, String key) { removeKey(context, key); }
    public static void clearProduct(Context context, String key) { removeKey(context, key); }
    public static void clearScreenActive(Context context, String key) { removeKey(context, key); }
    public static void removeSubscribedTopic(Context context, String key) { removeKey(context, key); }
    public static void removeTopicSubscription(Context context, String key) { removeKey(context, key); }
    public static void removeLocalFavorite(Context context, String key) { removeKey(context, key); }
    /** The upload flag saved under a message key while MyUploadService sends it. */
    public static void clearPendingUpload(Context context, String messageKey) { removeKey(context, messageKey); }
    public static void clearPendingMessage(Context context, String messageKey) { removeKey(context, messageKey); }
    public static void clearUploadingMessage(Context context, String messageKey) { removeKey(context, messageKey); }

    public static String getSavedUserId(Context context) { return getUserId(context); }
    public static String getStoredUserId(Context context) { return getUserId(context); }
    public static String getCurrentUserId(Context context) { return getUserId(context); }
    public static String getSavedUid(Context context) { return getUserId(context); }
    public static String getUid(Context context) { return getUserId(context); }
    public static String loadStoredUserId(Context context) { return getUserId(context); }
    public static String initializeContext(Context context) { return getUserId(context); }

    /**
     * Called where a screen got no user id. Without a saved session the app restarts at its
     * launcher, which routes to the login screen, and this screen closes; the caller's own code
     * still runs.
     */
    public static void handleMissingUser(Activity activity) {
        if (getUserId(activity) == null) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            if (intent != null) {
                activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
            activity.finish();
        }
    }

    public static void requireLogin(Activity activity) { handleMissingUser(activity); }
    public static void checkUserSession(Activity activity) { handleMissingUser(activity); }

    // ================= MEDIA FILES =================

    /**
     * The media folder of a message type, the same folders MyUploadService creates for
     * action_folders: Audio, Picture (also TextPicture), Video (also TextVideo) and Gif.
     */
    public static File getMediaDir(Context context, String type) {
        String folder;
        switch (type) {
            case "Audio":
                folder = "CM Audios";
                break;
            case "Video":
            case "TextVideo":
                folder = "CM Videos";
                break;
            case "Gif":
                folder = "CM Animations";
                break;
            default:
                folder = "CM Images";
                break;
        }
        String base = context.getString(R.string.app_name).replace(" ", "");
        File root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? context.getApplicationContext().getExternalFilesDir(null)
                : Environment.getExternalStorageDirectory();
        if (root == null) root = context.getFilesDir();
        return new File(root, base + "/" + folder);
    }

    public static File getDirectory(Context context, String type) { return getMediaDir(context, type); }

    /** The saved copy of a message's media: its key plus the type's extension in the type's folder. */
    public static File getMediaFile(Context context, String type, String key) {
        String extension;
        switch (type) {
            case "Audio":
                extension = ".m4a";
                break;
            case "Video":
            case "TextVideo":
                extension = ".mp4";
                break;
            case "Gif":
                extension = ".gif";
                break;
            default:
                extension = ".jpg";
                break;
        }
        if (key == null || key.isEmpty()) key = "CM_" + System.currentTimeMillis();
        return new File(getMediaDir(context, type), key + extension);
    }

    public static File getFile(Context context, String type, String key) { return getMediaFile(context, type, key); }

    /** A media file to write into, with its folder made; an empty key gives a new time-based name. */
    public static File createMediaFile(Context context, String type, String key) {
        File file = getMediaFile(context, type, key);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        return file;
    }

    public static File createImageFile(Context context, String type, String key) { return createMediaFile(context, type, key); }
    public static File createFile(Context context, String type, String key) { return createMediaFile(context, type, key); }

    /** The file path behind a file or media-store Uri, or null when there is none. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            // no data column for this provider
        }
        return null;
    }

    public static String getPathFromUri(Context context, Uri uri) { return getPath(context, uri); }

    /** The mime type of a content or file Uri, "" when unknown. */
    public static String getMimeType(Uri uri, Context context) {
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            type = context.getContentResolver().getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null)
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        }
        return type != null ? type : "";
    }

    /**
     * Writes the picked image to file as a JPEG, turned upright from its EXIF orientation and no
     * longer than 1280 px on its longer side. Returns the file's Uri, or null on failure.
     */
    public static Uri compressImage(Bitmap bitmap, Uri source, File file, Context context) {
        if (bitmap == null) return null;
        try {
            Matrix matrix = new Matrix();
            try (InputStream in = context.getContentResolver().openInputStream(source)) {
                if (in != null) {
                    int orientation = new ExifInterface(in).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
                }
            } catch (Exception e) {
                // no EXIF data: keep the bitmap as it is
            }
            float scale = Math.min(1f, 1280f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            matrix.postScale(scale, scale);
            Bitmap out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            try (OutputStream os = new FileOutputStream(file)) {
                out.compress(Bitmap.CompressFormat.JPEG, 80, os);
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            return null;
        }
    }

    public static Uri compressImage(Bitmap bitmap, Uri source, Context context) {
        return compressImage(bitmap, source, createMediaFile(context, "Picture", ""), context);
    }

    public static Uri compressBitmap(Bitmap bitmap, Uri source, Context context) { return compressImage(bitmap, source, context); }
    public static Uri saveBitmapToFile(Bitmap bitmap, Uri source, File file, Context context) { return compressImage(bitmap, source, file, context); }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 128;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 128;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The display name the content provider gives a picked file, or null. */
    public static String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return null;
    }

    /** The compressor needs a readable local file with a video track. */
    public static boolean canCompressVideo(Context context, String path) {
        if (path == null || !new File(path).canRead()) return false;
        return "yes".equals(getMediaMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
    }

    /** One metadata value (a MediaMetadataRetriever key) of a media file, or null when it can't be read. */
    public static String getMediaMetadata(String path, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(key);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    // ================= NETWORK =================

    /** Language models are downloaded on Wi-Fi only. */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isOnline(Context context) { return isWifiConnected(context); }
    public static boolean isDownloadAllowed(Context context) { return isWifiConnected(context); }
    public static boolean isAutoDownloadAllowed(Context context) { return isWifiConnected(context); }

    // ================= FORMATS =================

    /** Milliseconds as mm:ss (minutes go past 59). */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDate(String pattern, long date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(date));
    }

    /** Milliseconds from date to now. */
    public static long timeDifference(long now, long date) {
        return now - date;
    }

    /** What a reply or edit bar shows for a message: its (edited) text, else the kind of media. */
    public static String previewText(Context context, Message message) {
        String text = message.getEdit() != null ? message.getEdit() : message.getTextMessage();
        if (text != null && !text.isEmpty()) return text;
        switch (message.getType()) {
            case "Audio":
                return context.getString(R.string.voice_message);
            case "Video":
                return context.getString(R.string.video);
            case "Gif":
                return context.getString(R.string.gif);
            default:
                return context.getString(R.string.picture);
        }
    }

    public static String extractYoutubeId(String link) {
        Matcher matcher = Pattern.compile("(?:youtu\\.be/|v=|/embed/|/shorts/|/v/)([\\w-]{11})").matcher(link);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** The rule the name fields use: the name ends in two Latin letters. */
    public static boolean isValidName(String name) {
        return name.matches(".*[a-zA-Z]{2}");
    }

    /** A notification id made from a chat or radio id; -1 when there is none. */
    public static int getNotificationId(String key) {
        if (key == null || key.isEmpty()) return -1;
        int sum = 0;
        for (int i = 0; i < key.length(); i++) sum += key.charAt(i);
        return sum;
    }

    // ================= LANGUAGES AND COUNTRIES =================

    /** Index of a language code in R.array.languages, -1 when it is not offered. */
    public static int getLanguageIndex(String code) {
        if (code == null) return -1;
        if (code.equals("iw")) code = "he";
        else if (code.equals("in")) code = "id";
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(code)) return i;
        }
        return -1;
    }

    public static String getLanguageCode(int index) {
        return index >= 0 && index < languageCodes.length ? languageCodes[index] : "en";
    }

    public static String getLanguageName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.languages);
        return index >= 0 && index < names.length ? names[index] : "";
    }

    public static String getGenreName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.genres);
        return index >= 0 && index < names.length ? names[index] : "";
    }

    /** The display name of an ISO country code, in the device language. */
    public static String getCountryName(String code) {
        if (code == null || code.isEmpty()) return "";
        return new Locale("", code).getDisplayCountry();
    }

    public static String formatCountry(String code) { return getCountryName(code); }

    /** The ISO code of a country display name (the reverse of getCountryName), "" when unknown. */
    public static String getCountryCode(String name) {
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getDisplayCountry().equalsIgnoreCase(name)) return code;
        }
        return "";
    }

    // ================= SCREEN, KEYBOARD, NOTIFICATIONS =================

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Keeps the screen on while audio plays. */
    public static void onAudioStarted(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void onAudioStopped(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** A video call keeps the screen on until the call screen is paused. */
    public static void prepareVideoCall(Activity activity) { onAudioStarted(activity); }
    public static void onActivityPaused(Activity activity) { onAudioStopped(activity); }

    /** Turns the screen on and shows the activity over the lock screen. */
    public static void wakeScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(id);
    }

}
