/*
 * Lists downloaded translation models as rows, each with a delete button. Tapping delete opens a
 * confirmation dialog whose positive button is a DeleteClickListener. That listener and
 * DeleteCompleteListener reach back into items, pendingDeletes, deleteHandler and the holder
 * views, so those members are package-private. pendingDeletes keys rows by language code, so a row
 * that is rebound while its model is being deleted keeps its progress state.
 */
package adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter {
    /**
     * Holds TranslateRemoteModel objects; bindLanguage casts each entry to that type.
     */
    List items;
    // Language codes whose deletion is still in progress
    List pendingDeletes = new ArrayList<>();
    /**
     * Performs the actual model deletion when DeleteClickListener runs.
     */
    RemoteModelManager deleteHandler;
    private Context context;
    private List languageNames;

    public LanguageAdapter(Context appContext, List languages, RemoteModelManager deleteHandler) {
        items = languages;
        context = appContext;
        this.deleteHandler = deleteHandler;
        // Display names are fetched by the index that AppUtils.getLanguageIndex returns for a
        // language code, so this array must follow that index order.
        languageNames = Arrays.asList(context.getResources().getStringArray(R.array.languages));
    }

    @Override
    public LanguageAdapter.LanguageViewHolder onCreateViewHolder(ViewGroup
                                                                         viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate
                (R.layout.list_languages, viewGroup, false);
        LanguageAdapter.LanguageViewHolder viewHolder = new
                LanguageAdapter.LanguageViewHolder(view);
        return viewHolder;
    }

    /**
     * Cancel only dismisses the dialog, so nothing changes until the delete button is pressed.
     */
    private void showDeleteDialog(LanguageViewHolder holder, int position, TranslateRemoteModel language) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.confirm_delete_language));

        builder.setNegativeButton(context.getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The listener captures the holder and the position read at tap time, and it starts the
        // delete only after the user confirms.
        builder.setPositiveButton(context.getString(R.string.delete), new DeleteClickListener(this,holder,position,language));

        builder.create();
        builder.show();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    @Override
    public int getItemViewType(int i) {
        return super.getItemViewType(i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLanguage((LanguageAdapter.LanguageViewHolder) holder, position);
    }

    /**
     * Binding sets the name and a fresh click listener on every call, so a recycled holder never
     * acts on the model it showed before.
     */
    public void bindLanguage(LanguageViewHolder holder, int position) {
        final TranslateRemoteModel language = (TranslateRemoteModel) items.get(position);

        int indexLanguage = AppUtils.getLanguageIndex(language.getLanguage());
        holder.nameView.setText((String) languageNames.get(indexLanguage));

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the button is tapped, not when the row was bound,
                // because removals shift rows.
                showDeleteDialog(holder, holder.getAbsoluteAdapterPosition(), language);
            }
        });
        // Restore the normal row state unless this row is being deleted
        if (!pendingDeletes.contains(language.getLanguage())) {
            holder.progressBar.setVisibility(View.GONE);
            holder.deletingMessage.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This is an inner class, and its view fields are package-private so the delete listeners can
     * toggle them.
     */
    public class LanguageViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        ImageButton deleteButton;
        ProgressBar progressBar;
        TextView deletingMessage;

        public LanguageViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.lang_tvName);
            deleteButton = (ImageButton) v.findViewById(R.id.lang_ibDelete);
            progressBar = (ProgressBar) v.findViewById(R.id.lang_progress);
            deletingMessage = (TextView) v.findViewById(R.id.lang_tvDeletingMsg);
        }
    }
}
