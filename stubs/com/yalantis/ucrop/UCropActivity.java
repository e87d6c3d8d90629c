// Stand-in for the crop screen of PictureSelector's uCrop fork (not served here): it has no cropping
// UI; it copies the source image to the destination (each image of a multiple selection next to it)
// and returns RESULT_OK with the output in the extras PictureSelector reads, or 96 with the error.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class UCropActivity extends Activity {

    private static final int RESULT_ERROR = 96;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri source = in.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        ArrayList<String> dataSource = in.getStringArrayListExtra(UCrop.EXTRA_DATA_SOURCE);
        Intent result = new Intent();
        try {
            // The option extras bundled by UCrop.Options are never read here, whereas the
            // library's crop screen applies them.
            if (dataSource != null && dataSource.size() > 1) {
                File dir = new File(destination.getPath()).getParentFile();
                JSONArray outputs = new JSONArray();
                for (int i = 0; i < dataSource.size(); i++) {
                    String item = dataSource.get(i);
                    Uri uri = item.startsWith("/") ? Uri.fromFile(new File(item)) : Uri.parse(item);
                    // The bytes are copied unchanged, so the file is named .jpg whatever its real
                    // format, whereas the library re-encodes the cropped bitmap.
                    File out = new File(dir, "CROP_" + i + "_" + System.currentTimeMillis() + ".jpg");
                    int[] size = copy(uri, Uri.fromFile(out));
                    JSONObject o = new JSONObject();
                    o.put("outPutPath", out.getAbsolutePath());
                    o.put("imageWidth", size[0]);
                    o.put("imageHeight", size[1]);
                    // With nothing cropped, the offsets are always zero, and the size and ratio
                    // are those of the whole image, not of a chosen crop area.
                    o.put("offsetX", 0);
                    o.put("offsetY", 0);
                    o.put("aspectRatio", size[1] == 0 ? 0 : (double) size[0] / size[1]);
                    outputs.put(o);
                }
                result.putExtra(UCrop.EXTRA_OUTPUT_URI, outputs.toString());
            } else {
                int[] size = copy(source, destination);
                result.putExtra(UCrop.EXTRA_OUTPUT_URI, destination);
                result.putExtra("com.yalantis.ucrop.ImageWidth", size[0]);
                result.putExtra("com.yalantis.ucrop.ImageHeight", size[1]);
                result.putExtra("com.yalantis.ucrop.CropAspectRatio", size[1] == 0 ? 0f : (float) size[0] / size[1]);
            }
            setResult(RESULT_OK, result);
        } catch (IOException | JSONException | RuntimeException e) {
            setResult(RESULT_ERROR, result.putExtra("com.yalantis.ucrop.Error", e));
        }
        finish();
    }

    /** Copies the image and gives its width and height. */
    private int[] copy(Uri from, Uri to) throws IOException {
        try (InputStream is = open(from); OutputStream os = "file".equals(to.getScheme())
                ? new FileOutputStream(mkdirs(new File(to.getPath())))
                : getContentResolver().openOutputStream(to)) {
            if (os == null) throw new IOException("cannot write " + to);
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) != -1; ) os.write(buffer, 0, n);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = open(to)) {
            BitmapFactory.decodeStream(is, null, bounds);
        }
        return new int[]{Math.max(0, bounds.outWidth), Math.max(0, bounds.outHeight)};
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream is = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : getContentResolver().openInputStream(uri);
        if (is == null) throw new IOException("cannot read " + uri);
        return is;
    }

    private static File mkdirs(File file) {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        return file;
    }
}
