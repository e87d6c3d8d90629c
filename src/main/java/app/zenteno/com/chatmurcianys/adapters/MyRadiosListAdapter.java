/*
 * Shows the user's saved radio stations with name, logo and, for verified stations, a share
 * button. If a stored logo fails to load, the station's info record is read once from Firebase,
 * and any non-empty logo found there is written back into the user's My_Radios entry. Tapping a
 * row opens RadioInformationActivity for a verified station or EditRadioActivity otherwise, and
 * passes the station details as extras. setUserId has to be called before binding, since both the
 * logo repair path and the launch extras use userId.
 */
package app.zenteno.com.chatmurcianys.adapters;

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
import app.zenteno.com.chatmurcianys.activities.EditRadioActivity;
import app.zenteno.com.chatmurcianys.activities.RadioInformationActivity;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.RadioInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

public class MyRadiosListAdapter extends RecyclerView.Adapter<MyRadiosListAdapter.MyRadiosViewHolder> {

    private final List<RadioInfo> myRadiosList;
    /**
     * Taken from the parent in onCreateViewHolder, which runs before any bind that uses it.
     */
    private Context context;
    /**
     * Set through setUserId and used in the My_Radios write path and in the launch extras.
     */
    private String userId;

    public MyRadiosListAdapter(List<RadioInfo> myRadiosList) {
        this.myRadiosList = myRadiosList;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public MyRadiosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_radios, parent, false);
        context = parent.getContext();
        return new MyRadiosViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyRadiosViewHolder holder, int position) {

        final RadioInfo radioInfo = myRadiosList.get(position);
        String radioName = radioInfo.getRadio_Name();

        // A null name leaves whatever text the reused holder already had. Without an image URL,
        // the default radio icon is shown instead.
        if (radioName != null)
            holder.tvRadioName.setText(radioName);

        String radioImage = radioInfo.getRadio_image();

        if (radioImage != null) {

            // The load is tied to the application context, and the image is scaled with
            // centerInside.
            Glide.with(context.getApplicationContext()).load(radioImage)
                    .apply(new RequestOptions().centerInside())
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {

                            // The stored logo failed to load: copy the station's current logo into the user's radio entry
                            DatabaseReference databaseReference;
                            if(radioInfo.isVerified())
                                databaseReference =  FirebaseDatabase.getInstance().getReference().child("Radio Stations").child(radioInfo.getKey()).child("info");
                            else
                                databaseReference =  FirebaseDatabase.getInstance().getReference().child("verify").child("radio").child(radioInfo.getKey()).child("info");

                            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if(dataSnapshot.exists()) {
                                        ChatRadios chatRadios = dataSnapshot.getValue(ChatRadios.class);
                                        // The user's copy is overwritten only when the station
                                        // record exists and has a non-empty image. If the read is
                                        // cancelled, nothing happens.
                                        if(chatRadios != null && chatRadios.getRadio_image() != null && !chatRadios.getRadio_image().isEmpty()) {
                                            FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("My_Radios").child(radioInfo.getKey()).child("radio_image").setValue(chatRadios.getRadio_image());
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });

                            // Returning false lets Glide continue with its normal failure handling
                            // for the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            return false;
                        }
                    })
                    .into(holder.ivRadioLogo);
        } else
            holder.ivRadioLogo.setImageResource(R.drawable.ic_radio_icon);


        holder.llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String radioKey = radioInfo.getRadio_ID();
                String radioImageGoto = radioInfo.getRadio_image();
                String radioSlogan = radioInfo.getRadio_Slogan();
                String radioName = radioInfo.getRadio_Name();
                String radioBanner = radioInfo.getBanner();
                // The screen opened depends on isVerified(), while the extras are the same for
                // both screens.
                Intent goToRadio;
                if(radioInfo.isVerified()) {
                    goToRadio = new Intent(context, RadioInformationActivity.class);
                }
                else {
                    goToRadio = new Intent(context, EditRadioActivity.class);
                }

                goToRadio.putExtra("radioName", radioName);
                goToRadio.putExtra("userId", userId);
                goToRadio.putExtra("radioId", radioKey);
                goToRadio.putExtra("radioBanner", radioBanner);
                goToRadio.putExtra("radioImage", radioImageGoto);
                goToRadio.putExtra("radioSlogan", radioSlogan);
                // The "unverified" extra carries the isVerified() value exactly as returned.
                goToRadio.putExtra("unverified", radioInfo.isVerified());
                // FLAG_ACTIVITY_CLEAR_TOP is set on the intent that starts the chosen screen.
                goToRadio.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(goToRadio);
            }
        });

        // Only verified stations show the share button. Every other row hides it, which also
        // resets reused holders.
        if(radioInfo.isVerified()) {
            holder.ibShare.setVisibility(View.VISIBLE);
            holder.ibShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String shareName = radioInfo.getRadio_Name();
                    if (shareName == null)
                        return;
                    // Spaces in the name become hyphens to build the shared path, so "Radio Uno"
                    // becomes "Radio-Uno". A station without a name shares nothing.
                    String url = "https://radiochat.example/chat/" + shareName.replace(" ", "-");
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                    // The text is sent as plain text through a chooser titled with the share_with
                    // string.
                    context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_with)));
                }
            });
        }
        else
            holder.ibShare.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return myRadiosList.size();
    }

    static class MyRadiosViewHolder extends RecyclerView.ViewHolder {
        ImageView ivRadioLogo;
        TextView tvRadioName;
        ImageButton ibShare;
        LinearLayout llParent;

        MyRadiosViewHolder(View itemView) {
            super(itemView);
            llParent = itemView.findViewById(R.id.radioList_llParent);
            ivRadioLogo = itemView.findViewById(R.id.radioList_ivLogo);
            tvRadioName = itemView.findViewById(R.id.radioList_tvName);
            ibShare = itemView.findViewById(R.id.radioList_ibShare);
        }

    }

    /**
     * Returning the position gives each row its own view type, so RecyclerView reuses a holder
     * only for that same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * The item id is simply the row's position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
