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
 * Last step of the chain and the only place a candidate is added. It counts the candidate on every
 * callback, whether or not it was added, then writes the summary once loadedCount reaches total.
 */
class BlockedRecheckListener implements ValueEventListener {

    final BlockStatusListener statusListener;
    final DatabaseReference blockRef;

    @Override
    public void onDataChange(DataSnapshot ds) {

        SearchResultListener trp = statusListener.resultListener;
        if (!ds.exists()) {
            trp.queryListener.fragment.addSearchResult(trp.snapshot, trp.userId);
        } else {

            User crs = ds.getValue(User.class);
            // 2592000000 ms is 30 × 24 × 60 × 60 × 1000. A record older than that goes to
            // blockRef.removeValue() and the candidate is listed.
            long now = new Date().getTime();

            // Reject entries older than 30 days are removed
            if (now - crs.getDate() > 2592000000L) {

                blockRef.removeValue();
                trp.queryListener.fragment.addSearchResult(trp.snapshot, trp.userId);
            }
        }

        trp.queryListener.fragment.loadedCount++;

        if(trp.queryListener.fragment.loadedCount == trp.total){

            trp.queryListener.fragment.loadingProgress.setVisibility(View.GONE);

            if(trp.queryListener.fragment.searchResults.isEmpty()){
                trp.queryListener.fragment.showNotFound(trp.queryListener.query);
            }else{
                String msg = trp.queryListener.fragment.context.getString(R.string.found_int, trp.queryListener.fragment.searchResults.size());
                trp.queryListener.fragment.noResultsText.setText(msg);
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {

        statusListener.resultListener.countLoaded();
    }

    BlockedRecheckListener(BlockStatusListener blockStatusListener, DatabaseReference blockRef) {
        statusListener = blockStatusListener;
        this.blockRef = blockRef;
    }

}
