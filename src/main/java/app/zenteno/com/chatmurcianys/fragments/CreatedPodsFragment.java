/*
 * Lists the podcasts of the user whose id arrives in the "userId" argument and keeps them in sync
 * with Firebase Realtime Database. A child listener on Users/<userId>/podcast reacts to each
 * podcast key. The key's boolean value chooses whether details come from podcast/<id> (true) or
 * verify/podcast/<id> (false or null). A value listener on that path is then stored in
 * podListeners. podsList and podKeyList are parallel, and the adapter is bound to podsList, so
 * each change is followed by the matching notify call. onDestroyView detaches every listener and
 * empties both lists so that getPods can reload when the view is recreated.
 */
package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.adapters.PodAdapter;
import app.zenteno.com.chatmurcianys.classes.Podcast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CreatedPodsFragment extends Fragment {

    private View view;
    private Context context;

    //Widgets
    private LinearLayout llEmpty;
    private RecyclerView rvPods;

    //Firebase
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference userPodsRef;
    private ChildEventListener userPodsListener;
    /**
     * Maps each attached value listener to the reference it is registered on, so each one can be
     * removed from the right place.
     */
    private final HashMap<ValueEventListener, DatabaseReference> podListeners = new HashMap<>();

    //Data
    private String userId;
    /**
     * Same index in podsList and podKeyList means the same podcast; both lists must always change
     * together.
     */
    private final ArrayList<Podcast> podsList=new ArrayList<>();
    private final ArrayList<String> podKeyList=new ArrayList<>();

    //Other
    private PodAdapter podAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused when the fragment's view is recreated.
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_created_pods, container, false);
        }
        context = container.getContext();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getExtras();
        initViews();
        // The adapter must exist before getPods, because the database callbacks call notify
        // methods on it.
        initListeners();
        getPods();
    }

    @Override
    public void onDestroyView() {
        // userPodsRef is set whenever userPodsListener is, since getPods assigns both.
        if(userPodsListener != null) {
            userPodsRef.removeEventListener(userPodsListener);
            userPodsListener = null;
        }
        for(Map.Entry<ValueEventListener, DatabaseReference> entry : podListeners.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        podListeners.clear();
        // getPods runs again when the view is recreated and reloads both lists.
        podsList.clear();
        podKeyList.clear();
        // The placeholder is shown again so the rebuilt view starts as empty until a podcast
        // loads.
        llEmpty.setVisibility(View.VISIBLE);
        super.onDestroyView();
    }

    private void getPods() {

        firebaseDatabase = FirebaseDatabase.getInstance();

        //Get podcast list
        userPodsRef = firebaseDatabase.getReference()
                .child("Users")
                .child(userId)
                .child("podcast");
        // addChildEventListener returns the listener it was given, and that listener is kept for
        // removal in onDestroyView.
        userPodsListener = userPodsRef
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String previousKey) {

                        String id = snapshot.getKey();
                        // The key's value is read as a Boolean flag; an absent value counts as
                        // unverified.
                        boolean isVerified = (snapshot.getValue() != null) ? (Boolean) snapshot.getValue() : false;

                        if(id != null){

                            DatabaseReference podsRef;
                            if(isVerified) {
                                podsRef = firebaseDatabase.getReference().child("podcast").child(id);
                            } else {
                                podsRef = firebaseDatabase.getReference().child("verify").child("podcast").child(id);
                            }

                            // The returned listener is the map key and its reference is the map
                            // value.
                            podListeners.put(podsRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {

                                    if(snapshot.exists()) {

                                        Podcast pod = snapshot.getValue(Podcast.class);
                                        if(pod != null) {
                                            String id = snapshot.getKey();
                                            pod.setPid(id);//Save pod id

                                            // An unknown key is appended at the end; a known key
                                            // is replaced in place. For example, keys [a, b] and
                                            // an update for b replace index 1 and call
                                            // notifyItemChanged(1).
                                            if(!podKeyList.contains(id)) {

                                                podsList.add(pod);
                                                podKeyList.add(id);

                                                podAdapter.notifyItemInserted(podsList.size()-1);
                                            } else {

                                                int index = podKeyList.indexOf(id);
                                                podsList.set(index, pod);
                                                podAdapter.notifyItemChanged(index);
                                            }

                                            // The empty placeholder is hidden once any podcast
                                            // loads. onChildRemoved shows it again when the list empties.
                                            if(llEmpty.getVisibility() == View.VISIBLE){
                                                llEmpty.setVisibility(View.GONE);
                                            }

                                        }

                                    } else {
                                        // When the path holds no data, this listener detaches
                                        // itself from it.
                                        podsRef.removeEventListener(this);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError error) {

                                }
                            }), podsRef);
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot snapshot, String previousKey) {

                        String id = snapshot.getKey();
                        boolean isVerified = (snapshot.getValue() != null) ? (Boolean) snapshot.getValue() : false;

                        if(id != null){

                            DatabaseReference podsRef;
                            if(isVerified) {
                                podsRef= firebaseDatabase.getReference().child("podcast").child(id);
                            } else {
                                podsRef= firebaseDatabase.getReference().child("verify").child("podcast").child(id);
                            }

                            podListeners.put(podsRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {

                                    if(snapshot.exists()) {

                                        Podcast pod = snapshot.getValue(Podcast.class);
                                        String id = snapshot.getKey();

                                        // The pod is replaced only if its key is already listed;
                                        // otherwise nothing changes.
                                        if(pod != null && podKeyList.contains(id)){

                                            pod.setPid(id);//Save pod id

                                            int index = podKeyList.indexOf(id);
                                            podsList.set(index, pod);
                                            podAdapter.notifyItemChanged(index);
                                        }
                                    } else {
                                        podsRef.removeEventListener(this);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError error) {

                                }
                            }), podsRef);
                        }
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {

                        String id = snapshot.getKey();

                        // A reference's key is its last path segment, so this matches listeners on
                        // both the verified and unverified paths for the removed id. it.remove()
                        // removes entries while looping without breaking the iteration.
                        Iterator<Map.Entry<ValueEventListener, DatabaseReference>> it = podListeners.entrySet().iterator();
                        while(it.hasNext()) {
                            Map.Entry<ValueEventListener, DatabaseReference> entry = it.next();
                            if(entry.getValue().getKey() != null && entry.getValue().getKey().equals(id)) {
                                entry.getValue().removeEventListener(entry.getKey());
                                it.remove();
                            }
                        }

                        if(podKeyList.contains(id)){

                            // The same index is removed from both lists to keep them aligned. For
                            // example, keys [a, b, c] with b removed give index 1, lists [a, c]
                            // and notifyItemRemoved(1).
                            int index = podKeyList.indexOf(id);

                            podsList.remove(index);
                            podKeyList.remove(index);

                            podAdapter.notifyItemRemoved(index);

                            // Removing the last podcast brings back the empty placeholder hidden
                            // in onDataChange.
                            if(podsList.isEmpty()){
                                llEmpty.setVisibility(View.VISIBLE);
                            }
                        }

                    }

                    @Override
                    public void onChildMoved(DataSnapshot snapshot, String previousKey) {

                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
    }

    private void initListeners() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        // The adapter holds the same podsList instance, so changes to the list appear once the
        // matching notify call is made.
        podAdapter = new PodAdapter(podsList, context, userId);
        rvPods.setLayoutManager(linearLayoutManager);
        rvPods.setAdapter(podAdapter);
    }

    private void initViews() {

        llEmpty = view.findViewById(R.id.createdPods_llEmpty);
        rvPods = view.findViewById(R.id.createdPods_rvPods);
    }

    private void getExtras() {

        if(getArguments() != null) {
            // getPods builds the user's podcast path from this id.
            userId = getArguments().getString("userId");
        }
    }
}
