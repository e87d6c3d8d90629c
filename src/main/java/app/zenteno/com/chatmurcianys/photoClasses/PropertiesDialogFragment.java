/*
 * Bottom sheet offering a colour strip and two sliders, opacity and brush size, whose changes go
 * to a PropertiesListener. onCreateView inflates the layout, and onViewCreated registers this
 * fragment as both sliders' change listener and fills the horizontal colour list from a
 * ColorPickerAdapter. Slider moves are forwarded live without closing the sheet, while a colour
 * tap closes it.
 */
package app.zenteno.com.chatmurcianys.photoClasses;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class PropertiesDialogFragment extends BottomSheetDialogFragment
        implements SeekBar.OnSeekBarChangeListener {
    private PropertiesListener listener;
    private Context context;

    public PropertiesDialogFragment() {
    }

    /**
     * Keeps the context used for the colour list's layout manager and adapter; the no-argument
     * constructor leaves it null.
     */
    public PropertiesDialogFragment(Context context) {
        this.context = context;
    }

    public void setListener(PropertiesListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_bottom_properties_dialog, viewGroup, false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        switch (seekBar.getId()) {
            case R.id.properties_sbOpacity:
                if (listener != null) listener.onOpacityChanged(i);
                break;
            case R.id.properties_sbBrushSize:
                if (listener != null) listener.onBrushSizeChanged(i);
                break;
        }
    }

    /**
     * Touch start and stop need no handling, since progress is forwarded on every change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView rvColor = view.findViewById(R.id.properties_rvColor);
        SeekBar sbOpacity = view.findViewById(R.id.properties_sbOpacity);
        SeekBar sbBrushSize = view.findViewById(R.id.properties_sbBrushSize);

        sbOpacity.setOnSeekBarChangeListener(this);
        sbBrushSize.setOnSeekBarChangeListener(this);

        // Horizontal and not reversed, so colours run left to right in adapter order.
        rvColor.setLayoutManager(
                new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        rvColor.setHasFixedSize(true);

        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(
                context);
        colorPickerAdapter.setOnColorPickListener(new ColorPickerAdapter.OnColorPickListener() {
            @Override
            public void onColorPick(int colorCode) {
                // With no listener set, a colour tap does nothing at all, dismiss() included.
                // Otherwise dismiss() runs before the listener hears the colour.
                if (listener != null) {
                    PropertiesDialogFragment.this.dismiss();
                    listener.onColorSelected(colorCode);
                }
            }
        });

        rvColor.setAdapter(colorPickerAdapter);
    }

    public interface PropertiesListener {
        void onColorSelected(int colorCode);

        void onOpacityChanged(int opacity);

        void onBrushSizeChanged(int brushSize);
    }
}
