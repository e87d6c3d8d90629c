// Stand-in for LightCompressor's VideoCompressor: re-encoding video is beyond any library served here, so this
// hands back the video it was given, copied to the destination path on a worker thread. The listener hears
// onStart, onProgress as the bytes are copied, and onSuccess or onFailure, all on the main looper.
package com.abedelazizshe.lightcompressorlibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.abedelazizshe.lightcompressorlibrary.config.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VideoCompressor {
    private VideoCompressor() {
    }

    /**
     * Unlike the library, which re-encodes the video to the quality, size and bitrate in the
     * configuration, this stub ignores the configuration and writes the source bytes unchanged to
     * destPath.
     */
    public static void start(final Context context, final Uri srcUri, final String srcPath, final String destPath,
                             final CompressionListener listener, Configuration configuration) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copy(context, srcUri, srcPath, destPath, listener, main);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(e.getMessage() != null ? e.getMessage() : e.toString());
                        }
                    });
                }
            }
        }, "VideoCompressor").start();
    }

    private static void copy(Context context, Uri srcUri, String srcPath, String destPath,
                             final CompressionListener listener, Handler main) throws IOException {
        if (destPath == null) {
            throw new IOException("No destination path");
        }
        long total;
        InputStream in;
        if (srcUri != null && context != null) {
            in = context.getContentResolver().openInputStream(srcUri);
            total = -1;
        } else if (srcPath != null) {
            in = new FileInputStream(srcPath);
            total = new File(srcPath).length();
        } else {
            throw new IOException("No source video");
        }
        if (in == null) {
            throw new IOException("Cannot open " + srcUri);
        }
        File dest = new File(destPath);
        if (srcPath != null && srcUri == null && dest.getCanonicalFile().equals(new File(srcPath).getCanonicalFile())) {
            in.close();
            return;
        }
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
                if (total > 0) {
                    final float percent = Math.min(100f, copied * 100f / total);
                    // Progress is posted to the main looper here, whereas the library calls
                    // onProgress off the main thread and leaves the switch to the listener.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(percent);
                        }
                    });
                }
            }
        }
        if (total <= 0) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(100f);
                }
            });
        }
    }
}
