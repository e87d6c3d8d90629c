/*
 * Lists RadioInfo entries with a name, a logo and, for verified radios, a share button. A row tap
 * opens ChatRadioActivities for verified radios or EditRadioActivity otherwise, passing the radio
 * fields and the userId. When a logo fails to load, the adapter reads the radio's info node from
 * Firebase, under Radio Stations for verified radios or verify/radio otherwise. It copies any
 * non-empty image found there into the user's My_Radios entry. The Context comes from
 * onCreateViewHolder and userId from setUserId, so both must be in place before rows bind, are
 * tapped or fail to load.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.activities.EditRadioActivity;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.RadioInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class RadioAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taken from the parent view in onCreateViewHolder; null until then.
     */
    private Context context;
    private final List<RadioInfo> radios;
    /**
     * Used in the My_Radios write path and as an intent extra, and null until setUserId is called.
     */
    private String userId;

    public RadioAdapter2(List<RadioInfo> radios) {
        this.radios = radios;
    }

    public void bindRadio(final RadioViewHolder holder, final int position) {
        final RadioInfo radio = radios.get(position);
        String radioName = radio.getRadio_Name();

        // A null name leaves the text view unchanged.
        if (radioName != null)
            holder.nameView.setText(radioName);

        String radioImage = radio.getRadio_image();
        if (radioImage != null) {
            // Loading through the application context keeps the request independent of the hosting
            // activity's lifecycle.
            Glide.with(context.getApplicationContext())
                    .load(radioImage)
                    .apply(new RequestOptions().centerInside())
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // copy the radio's current image from its info node into the user's saved radios
                            if (radio.isVerified()) {
                                FirebaseDatabase.getInstance().getReference().child("Radio Stations").child(radio.getKey()).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists()) {
                                            ChatRadios radios = dataSnapshot.getValue(ChatRadios.class);
                                            // Only a non-null, non-empty radio_image from Radio
                                            // Stations/<key>/info is written to
                                            // Users/<userId>/My_Radios/<key>/radio_image.
                                            if (radios != null && radios.getRadio_image() != null && !radios.getRadio_image().isEmpty())
                                                FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("My_Radios").child(radio.getKey()).child("radio_image").setValue(radios.getRadio_image());
                                        }
                                    }

                                    // A cancelled read is ignored, so the stored image stays as it
                                    // was.
                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                            } else
                                FirebaseDatabase.getInstance().getReference().child("verify").child("radio").child(radio.getKey()).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists()) {
                                            ChatRadios radios = dataSnapshot.getValue(ChatRadios.class);
                                            // Same copy as for verified radios, but the source is
                                            // verify/radio/<key>/info.
                                            if (radios != null && radios.getRadio_image() != null && !radios.getRadio_image().isEmpty())
                                                FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("My_Radios").child(radio.getKey()).child("radio_image").setValue(radios.getRadio_image());
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                            // Returning false leaves the failure to Glide's normal handling for
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // False lets Glide place the loaded drawable into the logo as usual.
                            return false;
                        }
                    })
                    .into(holder.logo);
        } else
            holder.logo.setImageResource(R.drawable.ic_radio_icon);

        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String radioId = radio.getRadio_ID();
                String image = radio.getRadio_image();
                String slogan = radio.getRadio_Slogan();
                String name = radio.getRadio_Name();
                String banner = radio.getBanner();

                final Intent intent;
                // Verification picks the destination: the chat screen for verified radios, the
                // edit screen otherwise. Both receive the same extras.
                if (radio.isVerified())
                    intent = new Intent(context, ChatRadioActivities.class);
                else
                    intent = new Intent(context, EditRadioActivity.class);
                intent.putExtra("RadioName", name);
                intent.putExtra("userId", userId);
                intent.putExtra("RadioId", radioId);
                intent.putExtra("banner", banner);
                intent.putExtra("RadioImage", image);
                intent.putExtra("unverified", radio.isVerified());
                // CLEAR_TOP reuses an existing instance of the target activity in the task and
                // finishes the activities above it, instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });
        //share button
        if (radio.isVerified()) {
            holder.shareButton.setVisibility(View.VISIBLE);
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sharing needs a name; without one the tap does nothing.
                    if (radio.getRadio_Name() == null)
                        return;
                    // Spaces become hyphens in the shared link, so the name "Radio Uno" ends the
                    // link with "Radio-Uno".
                    String shareLink = "https://radios.example/chat/" + radio.getRadio_Name().replace(" ", "-");
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
                    // The chooser, titled with the share_with string, lets the user pick which app
                    // sends the link.
                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
                }
            });
        } else {
            // Unverified radios get no share button.
            holder.shareButton.setVisibility(View.GONE);
        }
    }

    @NotNull
    @Override
    public RadioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_radios, parent, false);
        context = parent.getContext();
        return new RadioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        bindRadio((RadioViewHolder) holder, position);
    }

    /**
     * Must be called before rows can be tapped or logo loads can fail, because both read this
     * field at that moment.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int getItemViewType(int position) {
        // A distinct view type per position keeps each holder tied to the row it was created for.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return radios.size();
    }

    /**
     * Holds the list_item_radios views that bindRadio fills and wires.
     */
    static class RadioViewHolder extends RecyclerView.ViewHolder {

        LinearLayout parent;
        ImageButton shareButton;
        private ImageView logo;
        private TextView nameView;

        RadioViewHolder(@NonNull View v) {
            super(v);
            parent = v.findViewById(R.id.radioList_llParent);
            logo = v.findViewById(R.id.radioList_ivLogo);
            nameView = v.findViewById(R.id.radioList_tvName);
            shareButton = v.findViewById(R.id.radioList_ibShare);
        }
    }
}
