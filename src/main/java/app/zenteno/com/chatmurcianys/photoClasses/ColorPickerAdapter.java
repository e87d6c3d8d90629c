/*
 * Lists color swatches in a RecyclerView; each one is a circle drawable tinted with one color and
 * labeled with its name for accessibility. Colors are kept as pairs of a color int and a display
 * name. The package-level constructor fills them with a fixed palette of thirteen. When a row is
 * tapped, the color int at that position is passed to the listener set through
 * setOnColorPickListener.
 */
package app.zenteno.com.chatmurcianys.photoClasses;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ViewHolder> {

    /**
     * Receives the chosen color as a resolved color int, not as a resource id.
     */
    public interface OnColorPickListener {
        void onColorPick(int colorCode);
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * Each pair holds the color int first and its localized name second. The list order is the
     * order on screen.
     */
    private List<Pair<Integer, String>> colorPickerColors;
    private OnColorPickListener onColorPickerClickListener;

    /**
     * Accepts any list of colors, but it is private, so code outside this class can only use the
     * package-level constructor with the default palette.
     */
    private ColorPickerAdapter(Context context, List<Pair<Integer, String>> colorPickerColors) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.colorPickerColors = colorPickerColors;
    }

    ColorPickerAdapter(Context context) {
        // getDefaultColors is static so the palette can be built in the this() arguments, where
        // instance methods cannot be called.
        this(context, getDefaultColors(context));
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    void setOnColorPickListener(OnColorPickListener onColorPickerClickListener) {
        this.onColorPickerClickListener = onColorPickerClickListener;
    }

    /**
     * Resolves each color resource to an int and each name to a string against the given context,
     * in a fixed order from black through brown.
     */
    private static List<Pair<Integer, String>> getDefaultColors(Context context) {
        List<Pair<Integer, String>> colorPickerColors = new ArrayList<>();

        colorPickerColors.add(
                new Pair(ContextCompat.getColor(context, R.color.black), context.getString(R.string.black)));

        colorPickerColors.add(
                new Pair(ContextCompat.getColor(context, R.color.gray), context.getString(R.string.gray)));

        colorPickerColors.add(
                new Pair(ContextCompat.getColor(context, R.color.white), context.getString(R.string.white)));

        colorPickerColors.add(new Pair(ContextCompat.getColor(context, R.color.red),
                context.getString(R.string.red)));

        colorPickerColors.add(new Pair(ContextCompat.getColor(context, R.color.orange),
                context.getString(R.string.orange)));

        colorPickerColors.add(new Pair(ContextCompat.getColor(context, R.color.bright_yellow),
                context.getString(R.string.yellow)));

        colorPickerColors.add(new Pair(ContextCompat.getColor(context, R.color.green),
                context.getString(R.string.green)));

        colorPickerColors.add(new Pair(ContextCompat.getColor(context, R.color.light_blue_green),
                context.getString(R.string.light_blue_green)));

        colorPickerColors.add(new Pair(ContextCompat.getColor(context, R.color.blue),
                context.getString(R.string.blue)));

        colorPickerColors.add(new Pair(ContextCompat.getColor(context, R.color.colorPrimary_lightestBlue),
                context.getString(R.string.sky_blue)));

        colorPickerColors.add(new Pair(ContextCompat.getColor(context, R.color.indigo),
                context.getString(R.string.indigo)));

        colorPickerColors.add(
                new Pair(ContextCompat.getColor(context, R.color.violet), context.getString(R.string.violet)));

        colorPickerColors.add(new Pair(ContextCompat.getColor(context, R.color.brown),
                context.getString(R.string.brown)));

        return colorPickerColors;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_color_picker, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The color name becomes the content description, so screen readers can announce the
        // color.
        holder.colorPickerView.setContentDescription(colorPickerColors.get(position).second);
        Drawable drawable =
                AppCompatResources.getDrawable(context, R.drawable.ic_filler_circle_24dp);

        // If the circle drawable cannot be loaded, the row is left without an image.
        if (drawable != null) {
            // Wrapping lets DrawableCompat apply the tint across API levels.
            Drawable wrapped = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrapped, colorPickerColors.get(position).first);
            holder.colorPickerView.setImageDrawable(wrapped);
        }
    }

    @Override
    public int getItemCount() {
        return colorPickerColors.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView colorPickerView;

        public ViewHolder(View itemView) {
            super(itemView);
            colorPickerView = itemView.findViewById(R.id.colorPick_view);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is optional, and taps are ignored until
                    // setOnColorPickListener is called.
                    if (onColorPickerClickListener != null) {
                        // The position is read at tap time, so the color matches the row's current
                        // place in the list.
                        onColorPickerClickListener.onColorPick(
                                colorPickerColors.get(getAdapterPosition()).first
                        );
                    }
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so a holder made for one
        // position is not reused for another.
        return position;
    }
}
