/*
 * onCreate builds the single PhotoEditor over the layout's PhotoEditorView. From then on the
 * activity is the listener of every part: tool taps arrive in onToolSelected, which toggles the
 * filter strip or opens the matching dialog, sheet or picker, and the brush property, emoji,
 * filter and text callbacks each apply their value to that one editor. A sticker takes a detour
 * through a gallery pick, which comes back in onActivityResult under PICK_STICKER and is added as
 * an image. Undo, redo and Done act on the same editor, and the activity finishes with a result
 * only after a save succeeds.
 */
package app.zenteno.com.chatmurcianys.photoClasses;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import java.io.InputStream;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.PhotoFilter;
import ja.burhanrashid52.photoeditor.SaveSettings;
import ja.burhanrashid52.photoeditor.ViewType;

/**
 * The photo editor, started for a result with the image to edit in the "filePath" extra. The tool
 * strip (EditingToolsAdapter) draws with the brush (PropertiesDialogFragment sets its colour,
 * opacity and size), erases, adds text (TextEditorDialogFragment; a tap on added text edits it),
 * emoji (EmojiBSFragment), a picture from the gallery as a sticker, or applies a filter. "Done"
 * saves the result as a new picture and returns RESULT_OK with its path under "filePath", as the
 * callers read it.
 */
public class EditImageActivity extends AppCompatActivity implements OnPhotoEditorListener,
        EditingToolsAdapter.OnItemSelected, PropertiesDialogFragment.PropertiesListener,
        EmojiBSFragment.EmojiListener, FilterListener {

    /**
     * Marks the gallery pick in onActivityResult; results for any other request code go only to
     * super.
     */
    private static final int PICK_STICKER = 52;

    /**
     * Created once in onCreate, before any listener can fire; undo, redo, save and every callback
     * act on this instance.
     */
    private PhotoEditor photoEditor;
    private RecyclerView rvFilters;
    /**
     * Both are created once and shown again on each tap rather than rebuilt.
     */
    private PropertiesDialogFragment propertiesDialog;
    private EmojiBSFragment emojiSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);

        // May be null; then no bitmap is set and the editor opens on the layout's empty source.
        String filePath = getIntent().getStringExtra("filePath");

        Toolbar toolbar = findViewById(R.id.editImage_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.edit_image));
        }

        PhotoEditorView photoEditorView = findViewById(R.id.editImage_photoEditorView);
        if (filePath != null) {
            // BitmapFactory returns null for a file it cannot decode, and the source is then left
            // without a picture.
            photoEditorView.getSource().setImageBitmap(BitmapFactory.decodeFile(filePath));
        }
        // With pinch text scaling on, added text can be resized with two fingers.
        photoEditor = new PhotoEditor.Builder(this, photoEditorView).setPinchTextScalable(true).build();
        // Registering the activity is what makes a tap on added text reach
        // onEditTextChangeListener.
        photoEditor.setOnPhotoEditorListener(this);

        RecyclerView rvTools = findViewById(R.id.editImage_rvTools);
        rvTools.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvTools.setAdapter(new EditingToolsAdapter(this, this));

        rvFilters = findViewById(R.id.editImage_rvFilters);
        rvFilters.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvFilters.setAdapter(new FilterAdapter());

        propertiesDialog = new PropertiesDialogFragment(this);
        propertiesDialog.setListener(this);
        emojiSheet = new EmojiBSFragment();
        emojiSheet.setEmojiListener(this);

        findViewById(R.id.editImage_btnUndo).setOnClickListener(v -> photoEditor.undo());
        findViewById(R.id.editImage_btnRedo).setOnClickListener(v -> photoEditor.redo());
        // Done sets a result only if saving succeeds.
        findViewById(R.id.editImage_btnDone).setOnClickListener(v -> saveImage());
    }

    /**
     * Saves the edited picture into a new file of the app's Picture folder and returns its path.
     */
    private void saveImage() {
        String path = AppUtils.createMediaFile(this, "Picture", "").getAbsolutePath();
        // With clear views enabled, the editor removes the added text, emoji and sticker views
        // once they are saved into the file.
        SaveSettings settings = new SaveSettings.Builder().setClearViewsEnabled(true).build();
        photoEditor.saveAsFile(path, settings, new PhotoEditor.OnSaveListener() {
            @Override
            public void onSuccess(@NonNull String imagePath) {
                // Callers read the saved picture's path under the same "filePath" key the input
                // used.
                setResult(RESULT_OK, new Intent().putExtra("filePath", imagePath));
                finish();
            }

            @Override
            public void onFailure(@NonNull Exception exception) {
                // On failure the activity stays open, so the user can try again.
                Toast.makeText(EditImageActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onToolSelected(ToolType toolType) {
        // For example, a FILTER tap shows the strip when it is hidden and hides it when it is
        // shown, and any other tool hides it.
        rvFilters.setVisibility(toolType == ToolType.FILTER && rvFilters.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        switch (toolType) {
            case NONE:
                // NONE turns brush drawing off.
                photoEditor.setBrushDrawingMode(false);
                break;
            case BRUSH:
                // Brush mode is switched on before the dialog opens, so the chosen colour, opacity
                // and size apply to the drawing.
                photoEditor.setBrushDrawingMode(true);
                propertiesDialog.show(getSupportFragmentManager(), "properties");
                break;
            case TEXT:
                // The typed text is added as a new view in the chosen colour.
                TextEditorDialogFragment.show(this).setListener((text, color) -> photoEditor.addText(text, color));
                break;
            case ERASER:
                photoEditor.brushEraser();
                break;
            case EMOJI:
                emojiSheet.show(getSupportFragmentManager(), "emoji");
                break;
            case STICKER:
                // The picked image arrives in onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_STICKER);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without data or a Uri, is ignored.
        if (requestCode == PICK_STICKER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // The stream is closed by try-with-resources. A picture that cannot be decoded gives
            // null and adds nothing, and any exception while opening or reading shows the error
            // toast.
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                Bitmap sticker = BitmapFactory.decodeStream(input);
                if (sticker != null) {
                    photoEditor.addImage(sticker);
                }
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.error_file_support), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onColorSelected(int colorCode) {
        photoEditor.setBrushColor(colorCode);
    }

    @Override
    public void onOpacityChanged(int opacity) {
        photoEditor.setOpacity(opacity);
    }

    @Override
    public void onBrushSizeChanged(int brushSize) {
        photoEditor.setBrushSize(brushSize);
    }

    @Override
    public void onEmojiClick(String emojiUnicode) {
        photoEditor.addEmoji(emojiUnicode);
    }

    @Override
    public void onFilterSelected(PhotoFilter photoFilter) {
        // A filter acts on the whole photo, not on the added views.
        photoEditor.setFilterEffect(photoFilter);
    }

    /**
     * A tap on text already on the photo opens it in the text editor again.
     */
    @Override
    public void onEditTextChangeListener(View rootView, String text, int colorCode) {
        // editText changes that same view's text and colour in place instead of adding a new one.
        TextEditorDialogFragment.showWithText(this, text, colorCode)
                .setListener((inputText, newColor) -> photoEditor.editText(rootView, inputText, newColor));
    }

    /**
     * Required by OnPhotoEditorListener; nothing is done on these events.
     */
    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
    }

    @Override
    public void onTouchSourceImage(MotionEvent event) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like back and sets no result, so the caller gets RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The library's filters by name; a tap applies one through FilterListener.
     */
    private class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterHolder> {
        /**
         * The strip shows the filters in the order of PhotoFilter.values().
         */
        private final PhotoFilter[] filters = PhotoFilter.values();

        @NonNull
        @Override
        public FilterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Reuses the row layout of the tool strip.
            return new FilterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_editing_tools, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull FilterHolder holder, int position) {
            // The constant's name becomes its label; for example, ONE_TWO shows as "one two".
            holder.name.setText(filters[position].name().replace('_', ' ').toLowerCase());
            // The position is read when the click happens, so the filter matches the row's current
            // position rather than the one it was bound at.
            holder.itemView.setOnClickListener(v -> onFilterSelected(filters[holder.getAdapterPosition()]));
        }

        @Override
        public int getItemCount() {
            return filters.length;
        }

        class FilterHolder extends RecyclerView.ViewHolder {
            final TextView name;

            FilterHolder(View itemView) {
                super(itemView);
                // Every filter row shows the same filter icon; only its name differs.
                name = itemView.findViewById(R.id.tools_tvToolName);
                ((ImageView) itemView.findViewById(R.id.tools_ivTool)).setImageResource(R.drawable.ic_photo_filter_white_24dp);
            }
        }
    }
}
