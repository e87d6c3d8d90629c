/*
 * Handles the result of the prefix query run by searchUsers. With no match it shows not-found and
 * empties the results. Otherwise it resets loadedCount, empties the results, and starts one check
 * chain per candidate through SearchResultListener. Each chain is given the candidate count as the
 * total it counts toward.
 */
package app.chat.ui;

import android.view.View;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

class SearchQueryListener implements ValueEventListener {

    final PersonalFriendsFragment fragment;
    final String query;

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        if(!dataSnapshot.exists()){

            String setShow = fragment.context.getString(R.string.was_not_found, query);
            fragment.loadingProgress.setVisibility(View.GONE);
            fragment.noResultsText.setText(setShow);
            fragment.noResultsText.setVisibility(View.VISIBLE);
            fragment.searchResults.clear();
            fragment.searchResultIds.clear();
            fragment.searchAdapter.notifyDataSetChanged();
        }else{
            // getChildrenCount returns a long, which is cast to int for the total; for example,
            // three matching users give a total of 3.
            int loadLimit = (int) dataSnapshot.getChildrenCount();
            // Reset before any chain starts, because each chain adds one and the search ends when
            // the count equals the total.
            fragment.loadedCount = 0;
            fragment.searchResults.clear();
            fragment.searchResultIds.clear();
            fragment.searchAdapter.notifyDataSetChanged();

            for(DataSnapshot s: dataSnapshot.getChildren()){

                String userId = s.getKey();

                // The first check reads block/{candidate}/{current user}, that is, whether the
                // candidate blocked the current user.
                FirebaseDatabase.getInstance().getReference().child("block").child(userId).child(fragment.currentUserId).addListenerForSingleValueEvent(new SearchResultListener(this, userId, s, loadLimit));
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {

    }

    SearchQueryListener(PersonalFriendsFragment fragment, String query) {
        this.fragment = fragment;
        this.query = query;
    }
}
