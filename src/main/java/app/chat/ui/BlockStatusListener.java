/*
 * Third check in the per-candidate search chain, reached only when the candidate has not blocked
 * the current user. It reads block/{current user}/{candidate}, and the result decides between
 * counting the candidate as done and passing it on to the reject check. Each path through it leads
 * to one increment of the fragment's loadedCount, so the search's completion test still holds.
 */
package app.chat.ui;

import android.view.View;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Third step, reading the block record with the two ids in the opposite order. One branch counts
 * the candidate without adding it; the other reads the reject record through
 * BlockedRecheckListener, which then does the counting.
 */
class BlockStatusListener implements ValueEventListener {

    final SearchResultListener resultListener;

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        // No block record means the current user has not blocked this candidate, so the reject
        // record at reject/{current user}/{candidate} is read next.
        if (!dataSnapshot.exists()) {
            DatabaseReference blockRef = FirebaseDatabase.getInstance().getReference().child("reject").child(resultListener.queryListener.fragment.currentUserId).child(resultListener.userId);
            blockRef.addListenerForSingleValueEvent(new BlockedRecheckListener(this, blockRef));

        } else {

            // This branch runs when the current user has a block record on this candidate. If this
            // count reaches total, the search ends: the progress bar hides, and the text shows
            // not-found when nothing was kept or the found count otherwise.
            resultListener.queryListener.fragment.loadedCount++;
            if (resultListener.queryListener.fragment.loadedCount == resultListener.total) {

                resultListener.queryListener.fragment.loadingProgress.setVisibility(View.GONE);
                if (resultListener.queryListener.fragment.searchResults.isEmpty()) {
                    resultListener.queryListener.fragment.showNotFound(resultListener.queryListener.query);
                } else {
                    String msg = resultListener.queryListener.fragment.context.getString(R.string.found_int, resultListener.queryListener.fragment.searchResults.size());
                    resultListener.queryListener.fragment.noResultsText.setText(msg);
                }
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {

        // A failed read still counts the candidate, so loadedCount can reach total.
        resultListener.countLoaded();
    }

    BlockStatusListener(SearchResultListener searchResultListener) {
        resultListener = searchResultListener;
    }
}
