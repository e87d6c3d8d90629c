/*
 * Shows a bottom sheet with a five-column grid of emoji loaded from a string array resource.
 * setupDialog builds the sheet's content, makes its container transparent and watches the sheet,
 * so swiping it hidden dismisses the fragment. Tapping an emoji passes its string to the
 * EmojiListener, if one was set, and then closes the sheet.
 */
package app.zenteno.com.chatmurcianys.photoClasses;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class EmojiBSFragment extends BottomSheetDialogFragment {

    /**
     * Optional; taps still close the sheet when it is null.
     */
    private EmojiListener emojiListener;


    public void setEmojiListener(EmojiListener emojiListener) {
        this.emojiListener = emojiListener;
    }

    /**
     * Dismisses the fragment once the sheet reaches STATE_HIDDEN, so swiping the sheet away also
     * ends the fragment.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
                dismiss();
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sticker_emoji_dialog, null);
        dialog.setContentView(contentView);
        // The content's parent is the sheet container inside the dialog's CoordinatorLayout. Its
        // layout params carry the behavior that the callback is attached to.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        // The instanceof check skips the callback if the container has some other behavior.
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(bottomSheetCallback);
        }

        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(R.color.transparent));
        RecyclerView rvEmoji = contentView.findViewById(R.id.bs_rvEmojis);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        rvEmoji.setLayoutManager(gridLayoutManager);
        // Each time the dialog is set up, a new adapter is made, and with it a fresh copy of the
        // emoji array.
        EmojiAdapter emojiAdapter = new EmojiAdapter(getContext());
        rvEmoji.setAdapter(emojiAdapter);
    }

    public interface EmojiListener {
        void onEmojiClick(String emojiUnicode);
    }

    /**
     * A non-static inner class, so row clicks can reach the enclosing fragment's emojiListener and
     * dismiss.
     */
    public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.ViewHolder> {

        private ArrayList<String> emojisList;


        private EmojiAdapter(Context context) {
            // The emoji list (photoeditor 3 has no getEmojis: the app's own array) is loaded once per adapter.
            emojisList = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.photo_editor_emoji)));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView tvEmoji;

            public ViewHolder(View itemView) {
                super(itemView);
                tvEmoji = itemView.findViewById(R.id.emoji_tvEmoji);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the emoji at the row's layout position at tap time. dismiss runs
                        // whether or not a listener is set.
                        if (emojiListener != null)
                            emojiListener.onEmojiClick(emojisList.get(getLayoutPosition()));
                        dismiss();
                    }
                });

            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_emoji, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.tvEmoji.setText(emojisList.get(position));
        }

        @Override
        public int getItemCount() {
            return emojisList.size();
        }


    }
}
