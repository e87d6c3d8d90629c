/*
 * Last check in the per-candidate search chain. It reads reject/{current user}/{candidate} and
 * decides whether the candidate joins the results. With no reject record the candidate is listed.
 * An old record is deleted and the candidate is listed. A recent one keeps the candidate out.
 * Whatever the outcome, the candidate is counted once, and the count that reaches the search total
 * ends the search display.
 */
package app.chat.ui;

import android.view.View;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;

/**
 * Reaches the candidate id, snapshot and total through the BlockStatusListener and
 * SearchResultListener that started it.
 */
class BlockedRecheckListener implements ValueEventListener {

    final BlockStatusListener statusListener;
    /**
     * The same reject path that was read, so removeValue deletes exactly the record that was
     * checked.
     */
    final DatabaseReference blockRef;

    @Override
    public void onDataChange(DataSnapshot ds) {

        SearchResultListener resultListener = statusListener.resultListener;
        if (!ds.exists()) {
            resultListener.queryListener.fragment.addSearchResult(resultListener.snapshot, resultListener.userId);
        } else {

            // The reject record is read as a User only for its date, in milliseconds since the
            // epoch.
            User rejectRecord = ds.getValue(User.class);
            // 2592000000 ms is 30 × 24 × 60 × 60 × 1000. A record older than that goes to
            // blockRef.removeValue() and the candidate is listed.
            long now = new Date().getTime();

            // Reject entries older than 30 days are removed
            if (now - rejectRecord.getDate() > 2592000000L) {

                // For example, a record 31 days old lies 2678400000 ms behind now, which is above
                // the limit, so it is deleted and the candidate is listed. A 10-day-old record
                // (864000000 ms) fails the test, so the candidate stays out but is still counted
                // below.
                blockRef.removeValue();
                resultListener.queryListener.fragment.addSearchResult(resultListener.snapshot, resultListener.userId);
            }
        }

        // This runs after every branch, so each candidate adds one to loadedCount here.
        resultListener.queryListener.fragment.loadedCount++;

        if(resultListener.queryListener.fragment.loadedCount == resultListener.total){

            resultListener.queryListener.fragment.loadingProgress.setVisibility(View.GONE);

            if(resultListener.queryListener.fragment.searchResults.isEmpty()){
                resultListener.queryListener.fragment.showNotFound(resultListener.queryListener.query);
            }else{
                String msg = resultListener.queryListener.fragment.context.getString(R.string.found_int, resultListener.queryListener.fragment.searchResults.size());
                resultListener.queryListener.fragment.noResultsText.setText(msg);
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {

        // A failed read counts the candidate through countLoaded, so the search still finishes.
        statusListener.resultListener.countLoaded();
    }

    BlockedRecheckListener(BlockStatusListener blockStatusListener, DatabaseReference blockRef) {
        statusListener = blockStatusListener;
        this.blockRef = blockRef;
    }

}
