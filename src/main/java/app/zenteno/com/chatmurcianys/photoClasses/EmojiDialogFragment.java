/*
 * Shows a bottom sheet whose layout holds an emoji list laid out as a three-column grid, and
 * closes the sheet for good once it is dragged fully hidden. setupDialog inflates the layout,
 * attaches behaviorCallback to the sheet's BottomSheetBehavior and makes the sheet container
 * transparent, so only the layout's own background shows.
 */
package app.zenteno.com.chatmurcianys.photoClasses;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class EmojiDialogFragment extends BottomSheetDialogFragment {
    private EmojiListener listener;
    private Context context;
    /**
     * Calls dismiss() once the sheet reaches STATE_HIDDEN; slide offsets are ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View view, int i) {
            if (BottomSheetBehavior.STATE_HIDDEN == i) {
                EmojiDialogFragment.this.dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View view, float v) {

        }
    };

    public EmojiDialogFragment() {
    }

    /**
     * The stored context is what setupDialog gives the grid layout manager; the no-argument
     * constructor leaves it null.
     */
    public EmojiDialogFragment(Context context) {
        this.context = context;
    }

    public void setListener(EmojiListener listener) {
        this.listener = listener;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sticker_emoji_dialog, null);
        dialog.setContentView(contentView);
        // contentView only has a parent once setContentView has run, so this lookup must follow
        // it; the callback is added only if that parent's layout params carry a
        // BottomSheetBehavior.
        CoordinatorLayout.Behavior behavior =
                ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();
        if (behavior instanceof BottomSheetBehavior)
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(behaviorCallback);
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(R.color.transparent));
        RecyclerView rvEmoji = contentView.findViewById(R.id.bs_rvEmojis);
        rvEmoji.setLayoutManager(new GridLayoutManager(context, 3));
    }

    /**
     * Declares no methods.
     */
    public interface EmojiListener {

    }
}
