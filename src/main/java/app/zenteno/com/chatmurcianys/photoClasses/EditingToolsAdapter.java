/*
 * Shows the photo editor's tool bar as a list of rows, each with an icon and a label, and reports
 * the tapped tool to an OnItemSelected callback. The constructor fills seven entries in a fixed
 * order, from none through sticker, and resolves their labels with the given context. Each row
 * holds only display data. A tap looks up the entry by layout position and passes on its ToolType.
 */
package app.zenteno.com.chatmurcianys.photoClasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;

import java.util.ArrayList;
import java.util.List;

public class EditingToolsAdapter extends RecyclerView.Adapter<EditingToolsAdapter.ViewHolder> {

    /**
     * Filled once in the constructor and not changed afterwards, so each position maps to the same
     * tool for the adapter's lifetime.
     */
    private List<ToolModel> toolModelList = new ArrayList<>();
    private OnItemSelected onItemSelected;


    /**
     * The callback must not be null, since taps call it without a check.
     */
    public EditingToolsAdapter(OnItemSelected onItemSelected, Context context) {
        this.onItemSelected = onItemSelected;
        toolModelList.add(new ToolModel(context.getString(R.string.exo_track_selection_none), R.drawable.ic_none_white_24dp, ToolType.NONE));
        toolModelList.add(new ToolModel(context.getString(R.string.brush), R.drawable.ic_brush, ToolType.BRUSH));
        toolModelList.add(new ToolModel(context.getString(R.string.text), R.drawable.ic_text_fields_white_24dp, ToolType.TEXT));
        toolModelList.add(new ToolModel(context.getString(R.string.eraser), R.drawable.ic_eraser, ToolType.ERASER));
        toolModelList.add(new ToolModel(context.getString(R.string.filter), R.drawable.ic_photo_filter_white_24dp, ToolType.FILTER));
        toolModelList.add(new ToolModel(context.getString(R.string.emojis), R.drawable.ic_emoticon, ToolType.EMOJI));
        toolModelList.add(new ToolModel(context.getString(R.string.sticker), R.drawable.ic_sticker, ToolType.STICKER));
    }

    public interface OnItemSelected {
        void onToolSelected(ToolType toolType);
    }


    /**
     * Holds a label, a drawable resource id and the ToolType that is passed back on a tap.
     */
    private class ToolModel {
        private String toolName;
        private int toolIcon;
        private ToolType toolType;

        private ToolModel(String toolName, int toolIcon, ToolType toolType) {
            this.toolName = toolName;
            this.toolIcon = toolIcon;
            this.toolType = toolType;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivToolIcon;
        TextView tvToolName;

        public ViewHolder(View itemView) {
            super(itemView);
            ivToolIcon = itemView.findViewById(R.id.tools_ivTool);
            tvToolName = itemView.findViewById(R.id.tools_tvToolName);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout position at tap time selects the entry, so the reported tool
                    // matches the row as currently laid out.
                    onItemSelected.onToolSelected(toolModelList.get(getLayoutPosition()).toolType);
                }
            });
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_editing_tools, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binds only the label and icon; the click handler reads the ToolType from the list, not
        // from the holder.
        ToolModel item = toolModelList.get(position);
        holder.tvToolName.setText(item.toolName);
        holder.ivToolIcon.setImageResource(item.toolIcon);
    }

    @Override
    public int getItemCount() {
        return toolModelList.size();
    }
}
