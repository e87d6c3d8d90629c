package adapters;

import android.content.DialogInterface;
import android.view.View;

import com.google.mlkit.nl.translate.TranslateRemoteModel;

/**
 * Runs once the user confirms. It switches the row to its progress state, marks the language
 * pending by its code, and hands the task result to DeleteCompleteListener.
 */
class DeleteClickListener implements DialogInterface.OnClickListener {
    final LanguageAdapter adapter;
    final LanguageAdapter.LanguageViewHolder holder;
    final int position;
    final TranslateRemoteModel language;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.deletingMessage.setVisibility(View.VISIBLE);
        holder.deleteButton.setVisibility(View.GONE);
        // Stored as the language code, which DeleteCompleteListener removes.
        adapter.pendingDeletes.add(language.getLanguage());

        adapter.deleteHandler.deleteDownloadedModel(language).addOnCompleteListener(new DeleteCompleteListener(this));
    }

    DeleteClickListener(LanguageAdapter adapter,LanguageAdapter.LanguageViewHolder holder,int position,TranslateRemoteModel language) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
        this.language = language;
    }
}
