/*
 * Finishes a confirmed language-model deletion for the row that the DeleteClickListener captured.
 * On success the model leaves the adapter list; on failure the delete button comes back; in both
 * cases the language code leaves pendingDeletes.
 */
package adapters;

import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class DeleteCompleteListener implements OnCompleteListener {
    final DeleteClickListener clickListener;

    @Override
    public void onComplete(Task task) {
        clickListener.holder.deletingMessage.setVisibility(View.GONE);
        clickListener.holder.progressBar.setVisibility(View.GONE);
        if (task.isSuccessful()) {
            // The model is looked up again here because rows can shift while the task runs, and
            // the stored click position is not used.
            int index = clickListener.adapter.items.indexOf(clickListener.language);
            clickListener.adapter.items.remove(index);
            clickListener.adapter.notifyItemRemoved(index);
        } else {
            clickListener.holder.deleteButton.setVisibility(View.VISIBLE);
        }
        // This runs after both outcomes, so a failed delete can be retried and later binds treat
        // the row as normal again.
        clickListener.adapter.pendingDeletes.remove(clickListener.language.getLanguage());
    }

    DeleteCompleteListener(DeleteClickListener deleteClickListener) {
        clickListener = deleteClickListener;
    }
}
