/*
 * Lists the podcasts a user has created and keeps the list live from the Realtime Database. A
 * child listener on Users/<userId>/podcast yields podcast ids with a boolean flag. For each id it
 * attaches a value listener on either podcast/<id> or verify/podcast/<id>, and those listeners
 * fill two parallel lists that back the RecyclerView adapter. Per-id references and listeners are
 * kept in two maps so each id has at most one live value listener. All of them are removed in
 * onDestroyView. The lifecycle order matters: arguments give userId, views are found, the adapter
 * is built over the shared list, and only then are listeners attached.
 */
package app.chat.ui;

import adapters.PodcastAdapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Podcast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;



public class CreatedPodsFragment extends Fragment {

    private View rootView;
    private Context context;
    private FirebaseDatabase database;

    /**
     * Parallel to podcastIds: index i of both lists always refers to the same podcast, so every
     * insert, replace and remove changes both at the same index.
     */
    private final ArrayList podcasts = new ArrayList();
    private final ArrayList podcastIds = new ArrayList();
    private PodcastAdapter adapter;
    private LinearLayout emptyView;

    private RecyclerView podcastList;

    private String userId;

    private DatabaseReference podcastsRef;
    private ChildEventListener podcastsListener;
    /**
     * Keyed by podcast id, with podcastListeners holding the listener attached to the same
     * reference, so detachPodcast can undo exactly one subscription.
     */
    private final HashMap<String, DatabaseReference> podcastRefs = new HashMap<>();
    private final HashMap<String, ValueEventListener> podcastListeners = new HashMap<>();

    /**
     * Removes the id from both maps and detaches its listener. Unknown ids and entries missing
     * from either map are ignored, so it can be called before any subscription exists.
     */
    private void detachPodcast(String pid) {
        DatabaseReference oldRef = podcastRefs.remove(pid);
        ValueEventListener oldListener = podcastListeners.remove(pid);
        if (oldRef != null && oldListener != null) oldRef.removeEventListener(oldListener);
    }

    private void loadArguments() {
        if (getArguments() == null) return;

        userId = getArguments().getString("userId");
    }

    /**
     * Needs userId from loadArguments and the adapter and emptyView from setupRecyclerView and
     * findViews, since the callbacks touch all of them.
     */
    private void subscribePodcasts() {
        database = FirebaseDatabase.getInstance();
        podcastsRef = database.getReference()
                .child("Users")
                .child(userId)
                .child("podcast");
        podcastsListener = podcastsRef
                .addChildEventListener(
                        new ChildEventListener() {
                            @Override
                            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                String pid = dataSnapshot.getKey();
                                // The child value is the public flag. A null value means the
                                // podcast is read from the verify branch.
                                boolean isPublic = dataSnapshot.getValue() != null ? (boolean) dataSnapshot.getValue() : false;

                                if (pid != null) {
                                    // The child's flag decides whether the podcast is read from "podcast" or "verify/podcast"
                                    DatabaseReference ref = isPublic
                                            ? database.getReference()
                                            .child("podcast")
                                            .child(pid)
                                            : database.getReference()
                                            .child("verify")
                                            .child("podcast")
                                            .child(pid);


                                    // Detaching first keeps a second onChildAdded for the same id
                                    // from stacking another listener, which would deliver every
                                    // update twice.
                                    detachPodcast(pid);
                                    podcastRefs.put(pid, ref);
                                    podcastListeners.put(pid, ref
                                            .addValueEventListener(
                                                    new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                            if (dataSnapshot.exists()) {
                                                                Podcast podcast = dataSnapshot.getValue(Podcast.class);
                                                                if (podcast == null) return;
                                                                String podcastId = dataSnapshot.getKey();

                                                                podcast.setPid(podcastId);

                                                                // The first snapshot for an id appends to the end of
                                                                // the list; later snapshots replace it in place. For
                                                                // example, with ids [a, b], an update for b replaces
                                                                // position 1 and notifies item 1.
                                                                if (!podcastIds.contains(podcastId)) {
                                                                    podcasts.add(podcast);
                                                                    podcastIds.add(podcastId);
                                                                    // After the add, the new item is at the last index,
                                                                    // size minus one.
                                                                    adapter.notifyItemInserted(podcasts.size() - 1);
                                                                } else {
                                                                    int position = podcastIds.indexOf(podcastId);
                                                                    podcasts.set(position, podcast);
                                                                    adapter.notifyItemChanged(position);
                                                                }

                                                                // Any loaded podcast hides the empty placeholder. It
                                                                // is shown again only by onChildRemoved when the
                                                                // list becomes empty.
                                                                if (emptyView.getVisibility() == View.VISIBLE) emptyView.setVisibility(View.GONE);
                                                            } else {
                                                                // Stop listening once the podcast no longer exists
                                                                ref.removeEventListener(this);
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                                        }
                                                    }
                                            ));
                                }
                            }

                            @Override
                            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                String pid = dataSnapshot.getKey();
                                // A changed flag re-resolves the path, so the subscription moves
                                // between podcast and verify/podcast for the same id.
                                boolean isPublic = dataSnapshot.getValue() != null ? (boolean) dataSnapshot.getValue() : false;

                                if (pid != null) {
                                    DatabaseReference ref = isPublic
                                            ? database.getReference()
                                            .child("podcast")
                                            .child(pid)
                                            : database.getReference()
                                            .child("verify")
                                            .child("podcast")
                                            .child(pid);

                                    // Replaces the id's previous listener, possibly on the other
                                    // path, before attaching the new one.
                                    detachPodcast(pid);
                                    podcastRefs.put(pid, ref);
                                    podcastListeners.put(pid, ref
                                            .addValueEventListener(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    if (dataSnapshot.exists()) {
                                                        Podcast podcast = dataSnapshot.getValue(Podcast.class);
                                                        String podcastId = dataSnapshot.getKey();

                                                        // This listener only updates rows already in the
                                                        // list; an id that has not been added yet is not
                                                        // inserted here.
                                                        if (podcast == null || !podcastIds.contains(podcastId)) return;

                                                        podcast.setPid(podcastId);

                                                        int position = podcastIds.indexOf(podcastId);
                                                        podcasts.set(position, podcast);

                                                        adapter.notifyItemChanged(position);
                                                    } else {
                                                        ref.removeEventListener(this);
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                }
                                            }));
                                }
                            }

                            @Override
                            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                                // Drops the subscription whether or not the podcast was ever shown
                                // in the list.
                                String podcastId = dataSnapshot.getKey();
                                detachPodcast(podcastId);

                                if (podcastIds.contains(podcastId)) {
                                    // One index serves both lists because they are kept parallel.
                                    // For example, with ids [a, b, c], removing b deletes position
                                    // 1 from both lists and notifies removal at 1.
                                    int position = podcastIds.indexOf(podcastId);

                                    podcasts.remove(position);
                                    podcastIds.remove(position);

                                    adapter.notifyItemRemoved(position);

                                    // Shows the placeholder again once the last podcast is gone.
                                    if (podcasts.isEmpty()) emptyView.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        }
                );
    }

    /**
     * The adapter gets the same podcasts list object the listeners mutate, so the notify calls
     * match its contents.
     */
    private void setupRecyclerView() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        adapter = new PodcastAdapter(podcasts, context, userId);
        podcastList.setLayoutManager(layoutManager);
        podcastList.setAdapter(adapter);
    }

    private void findViews() {
        emptyView = rootView.findViewById(R.id.createdPods_llEmpty);
        podcastList = rootView.findViewById(R.id.createdPods_rvPods);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and reused if the fragment's view is created again.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_created_pods, container, false);
        
        // Later steps use the container's context for the layout manager and adapter.
        context = container.getContext();
        
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order is required: userId must exist before the database path is built, and the views
        // and adapter must exist before callbacks can touch them.
        loadArguments();
        findViews();
        setupRecyclerView();
        subscribePodcasts();
    }

    @Override
    public void onDestroyView() {
        // Stops the child listener so no further ids are added after the view is gone.
        if (podcastsRef != null && podcastsListener != null) podcastsRef.removeEventListener(podcastsListener);
        podcastsListener = null;
        // Iterates over a copy of the keys because detachPodcast removes entries from the map
        // being looped over.
        for (String pid : new ArrayList<>(podcastRefs.keySet())) detachPodcast(pid);
        super.onDestroyView();
    }
}
