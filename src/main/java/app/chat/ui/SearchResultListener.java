/*
 * First check of a candidate in the online search: whether the candidate blocked the current user.
 * If so, the candidate is counted and not listed; otherwise BlockStatusListener continues the
 * chain. It keeps the candidate's snapshot for addSearchResult at the end of the chain, and the
 * total for countLoaded.
 */
package app.chat.ui;

import android.view.View;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

class SearchResultListener implements  ValueEventListener {

    final SearchQueryListener queryListener;
    final String userId;
    /**
     * The candidate's node from the search query, passed unchanged to addSearchResult.
     */
    final DataSnapshot snapshot;
    /**
     * The number of candidates in this search, which loadedCount must reach.
     */
    final int total;

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        if (!dataSnapshot.exists()) {

            // No record from the candidate, so the reverse record at block/{current
            // user}/{candidate} is checked next.
            FirebaseDatabase.getInstance().getReference().child("block").child(queryListener.fragment.currentUserId).child(userId).addListenerForSingleValueEvent(new BlockStatusListener(this));
        } else {

            countLoaded();
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {

        countLoaded();
    }

    /**
     * Counts one candidate as done. A cancelled block check counts the same way, so the search
     * still ends.
     */
    void countLoaded() {

        queryListener.fragment.loadedCount++;
        // For example, with a total of 3 the third count hides the progress bar and shows the
        // found count, or not-found if nothing was added.
        if (queryListener.fragment.loadedCount == total) {

            queryListener.fragment.loadingProgress.setVisibility(View.GONE);

            if (queryListener.fragment.searchResults.isEmpty()) {
                queryListener.fragment.showNotFound(queryListener.query);
            } else {
                String msg = queryListener.fragment.context.getString(R.string.found_int, queryListener.fragment.searchResults.size());
                queryListener.fragment.noResultsText.setText(msg);
            }
        }
    }

    SearchResultListener(SearchQueryListener searchQueryListener, String userId, DataSnapshot snapshot, int total) {
        queryListener = searchQueryListener;
        this.userId = userId;
        this.snapshot = snapshot;
        this.total = total;
    }
}
