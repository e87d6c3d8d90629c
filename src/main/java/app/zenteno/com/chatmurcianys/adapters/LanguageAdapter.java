/*
 * Lists the downloaded translation models and lets the user delete each one after a confirmation.
 * A row shows a display name from the languages resource array, indexed through
 * Common.getLangIndex. A confirmed delete swaps the delete button for a spinner and message, then
 * asks RemoteModelManager to remove the model asynchronously. deletingList records the languages
 * whose delete is still running, so that rebinding leaves those rows in their busy state until the
 * task completes.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Common;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LangViewHolder> {

    private RemoteModelManager remoteModelManager;
    private List<TranslateRemoteModel> modelList;
    private Context context;
    /**
     * deletingList holds the language codes whose delete is still running.
     */
    private List<String> languages, deletingList;

    public LanguageAdapter(Context context, List<TranslateRemoteModel> translateRemoteModelList, RemoteModelManager remoteModelManager) {
        deletingList = new ArrayList<>();
        this.modelList = translateRemoteModelList;
        this.context = context;
        this.remoteModelManager = remoteModelManager;
        // Display names, indexed by the value Common.getLangIndex returns for a model's language
        // code.
        languages = Arrays.asList(context.getResources().getStringArray(R.array.languages));
    }

    @Override
    public LangViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_languages, parent, false);
        return new LangViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final LangViewHolder holder, int position) {

        final TranslateRemoteModel model = modelList.get(position);
        // Maps the model's language code to a position in the languages array, which gives the row
        // label.
        int langPosition = Common.getLangIndex(model.getLanguage());
        holder.tvName.setText(languages.get(langPosition));
        holder.ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the holder's adapter position as read at click time, not the position
                // captured during binding.
                showConfirmDialog(holder, holder.getAbsoluteAdapterPosition(), model);
            }
        });

        // A row whose language is still being deleted is left as it is, so the spinner stays
        // visible. Every other row is reset to its idle state, which clears any spinner left on a
        // reused holder.
        if(!deletingList.contains(model.getLanguage())) {
            holder.progressBar.setVisibility(View.GONE);
            holder.tvDeletingMsg.setVisibility(View.GONE);
            holder.ibDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the user before deleting. Cancel only closes the dialog.
     */
    private void showConfirmDialog(final LangViewHolder holder, final int position, TranslateRemoteModel model) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.confirm_delete_language));
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Swaps the button for the spinner before the delete starts. The language is
                // marked busy so a rebind does not reset the row mid-delete.
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.tvDeletingMsg.setVisibility(View.VISIBLE);
                holder.ibDelete.setVisibility(View.GONE);
                deletingList.add(model.getLanguage());
                // The delete runs asynchronously, and this listener fires once the task ends,
                // whether it succeeded or failed.
                remoteModelManager.deleteDownloadedModel(model).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        holder.tvDeletingMsg.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                        // On success the model leaves the list and the row is animated out. On
                        // failure the button returns so the user can try again. Either way the
                        // language stops being busy.
                        if(task.isSuccessful()) {
                            // Finds the model's current index with indexOf instead of using the
                            // clicked position, because other removals may have shifted the rows
                            // in the meantime.
                            int index = modelList.indexOf(model);
                            modelList.remove(index);
                            notifyItemRemoved(index);
                        }
                        else {
                            holder.ibDelete.setVisibility(View.VISIBLE);
                        }
                        deletingList.remove(model.getLanguage());
                    }
                });
            }
        });
        builder.create();
        builder.show();

    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    /**
     * Caches the row's label, delete button, spinner and deleting message, which the dialog
     * callbacks switch between.
     */
    public class LangViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvDeletingMsg;
        private ImageButton ibDelete;
        private ProgressBar progressBar;

        public LangViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.lang_tvName);
            ibDelete = itemView.findViewById(R.id.lang_ibDelete);
            progressBar = itemView.findViewById(R.id.lang_progress);
            tvDeletingMsg = itemView.findViewById(R.id.lang_tvDeletingMsg);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
