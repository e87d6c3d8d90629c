/*
 * Shows DJs, admins or group participants as short profile cards and asks the host screen for an
 * options menu when a card is tapped. Two constructors serve RadioInformationActivity and one
 * serves GroupInfoActivity; click handling and getUserImage check which host is set. Each row
 * picks its image in a fixed order (DJ image, then admin image, then profile image, then
 * placeholder). When the profile-image load fails, getUserImage reads the current URL from
 * Firebase Realtime Database, stores it on the User and reloads the row if that row still shows
 * the same user.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.GroupInfoActivity;
import app.zenteno.com.chatmurcianys.activities.RadioInformationActivity;
import app.zenteno.com.chatmurcianys.classes.User;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

public class RadioPresentersAdapter extends RecyclerView.Adapter<RadioPresentersAdapter.PresenterViewHolder> {

    private static final String TAG = "RadioPresentersAdapter";
    private final Context context;
    private RadioInformationActivity radioInformationActivity;
    private GroupInfoActivity groupInfoActivity;
    private final List<User> djProfile;
    /**
     * isDj is true only through the two-argument constructor; the other two leave it false, so DJ
     * images are never used for them.
     */
    private boolean isDj = false, isSetAdmins;
    private String userId;

    public RadioPresentersAdapter(List<User> djProfile, Context context) {
        this.djProfile = djProfile;
        this.context = context;
        this.radioInformationActivity = (RadioInformationActivity) this.context;
        isSetAdmins = false;
        isDj = true;
    }

    public RadioPresentersAdapter(List<User> djProfile, Context context, boolean isSetAdmins) {
        this.djProfile = djProfile;
        this.context = context;
        // As in the first constructor, the context must be a RadioInformationActivity or the cast
        // throws.
        this.radioInformationActivity = (RadioInformationActivity) this.context;
        this.isSetAdmins = isSetAdmins;
    }

    public RadioPresentersAdapter(List<User> djProfile, GroupInfoActivity groupInfoActivity, boolean isSetAdmins) {
        this.djProfile = djProfile;
        // The application context is kept for strings and Glide loads, while the activity
        // reference serves callbacks and finishing checks.
        this.context = groupInfoActivity.getApplicationContext();
        this.groupInfoActivity = groupInfoActivity;
        this.isSetAdmins = isSetAdmins;
    }

    public void setUserId (String id) {
        userId = id;
    }

    @NonNull
    @Override
    public PresenterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.list_short_profile_item, viewGroup, false);
        return new PresenterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PresenterViewHolder holder, int position) {
        final User user = djProfile.get(position);

        if (user.getUserId().equals(userId)) {
            holder.tvName.setText(context.getString(R.string.you));
        }else {
            holder.tvName.setText(user.getName());
        }


        // The order of checks sets the image priority. For example, with isDj false and both a DJ
        // and an admin image set, the admin image is shown. Empty strings are skipped for DJ and
        // admin images, but not for the profile image.
        if (isDj && user.getDjImage() != null && !user.getDjImage().isEmpty()) {
            Glide.with(context)
                .load(user.getDjImage())
                .placeholder(R.drawable.ic_profile_placeholder)
                .into(holder.ivProfile);
        }else if (user.getAdminImage() != null && !user.getAdminImage().isEmpty()) {
            Glide.with(context)
                .load(user.getAdminImage())
                .placeholder(R.drawable.ic_profile_placeholder)
                .into(holder.ivProfile);
        }else if (user.getProfile_Image() != null) {
            Glide.with(context)
                    .load(user.getProfile_Image()).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // A failed load triggers the database lookup, in case the stored URL
                            // is stale.
                            getUserImage(user, holder);
                            // Returning false lets Glide go on to show the error drawable while
                            // the lookup runs.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .error(R.drawable.ic_profile_placeholder)
                    .into(holder.ivProfile);
        }else {
            holder.ivProfile.setImageResource(R.drawable.ic_profile_placeholder);
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radioInformationActivity != null) {
                    // RadioInformationActivity also receives isSetAdmins and isDj so it can tailor
                    // its options; when neither host is set, a tap does nothing.
                    radioInformationActivity.showOptions(user, isSetAdmins, false, isDj);
                }else  if (groupInfoActivity != null) {
                    groupInfoActivity.showParticipantOptions(user, false);
                }

            }
        });
    }

    /**
     * Obtiene la imagen del usuario
     */
    private void getUserImage(final User user, final PresenterViewHolder holder) {
        //Obtenemos la imagen de perfil
        FirebaseDatabase.getInstance().getReference()
                .child("Users")
                .child(user.getUserId())
                .child("info")
                .child("profile_Image")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            // This updates the shared User object, so later binds of this row load
                            // the fresh URL directly.
                            user.setProfile_Image(snapshot.getValue(String.class));
                            // && binds tighter than ||, so this loads if either host is set and
                            // still running, and the row still shows this user.
                            int pos = holder.getAdapterPosition();
                            // The callback arrives asynchronously, so the holder may have been
                            // recycled or the list may have shrunk; the position and id checks
                            // keep the image from landing on another user's row.
                            if (pos != RecyclerView.NO_POSITION && pos < djProfile.size()
                                    && djProfile.get(pos).getUserId().equals(user.getUserId())
                                    && (groupInfoActivity != null  && !groupInfoActivity.isFinishing() || radioInformationActivity != null && !radioInformationActivity.isFinishing())) {
                                // This reload uses a 90 px circular crop, unlike the uncropped
                                // loads in onBindViewHolder.
                                Glide.with(context)
                                        .load(user.getProfile_Image())
                                        .apply(new RequestOptions().override(90).circleCrop())
                                        .into(holder.ivProfile);
                            }
                        }
                    }

                    // Database errors are ignored, so the row keeps the placeholder.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    @Override
    public int getItemCount() {
        return djProfile.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id equals the position, so it changes when the list is reordered.
        return position;
    }

    class PresenterViewHolder extends RecyclerView.ViewHolder {
        ImageView ivProfile;
        TextView tvName;
        CardView cardView;
        ImageButton ibRemovePerson;

        PresenterViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.listProfile_cvParent);
            tvName = itemView.findViewById(R.id.listProfile_tvName);
            ivProfile = itemView.findViewById(R.id.listProfile_imageView);
            ibRemovePerson = itemView.findViewById(R.id.listProfile_ibRemove);
            // The remove button in the shared layout is never shown by this adapter.
            ibRemovePerson.setVisibility(View.GONE);
        }
    }
}
