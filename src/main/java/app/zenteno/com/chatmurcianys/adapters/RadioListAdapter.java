/*
 * Lists radio stations with a logo and a name. Tapping a row opens ChatRadioActivities with the
 * station's id, name, stream and image, plus its banner when it has one, as extras. The share
 * button sends a plain-text link built from the station name through a chooser. The context field
 * is captured in onCreateViewHolder and then used by binding and by the share handler, so a holder
 * must be created before either of them runs.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import app.zenteno.com.chatmurcianys.classes.ChatRadios;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class RadioListAdapter extends RecyclerView.Adapter<RadioListAdapter.RadioViewHolder> {

    private final List<ChatRadios> radiosList;
    private Context context;

    public RadioListAdapter(List<ChatRadios> radios) {
            this.radiosList = radios;
    }

    @NonNull
    @Override
    public RadioViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_radios, viewGroup, false);
        // Taken from the parent, so Glide and the share chooser run against the context of the
        // RecyclerView's hosting screen.
        context = viewGroup.getContext();
        return new RadioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RadioViewHolder holder, int position) {
        final ChatRadios chatRadios = radiosList.get(position);


        if (chatRadios.getRadio_image() != null) {
            // override(90) decodes the logo at 90×90 px, and fitCenter scales it inside that box
            // without cropping.
            Uri imageUri = Uri.parse(chatRadios.getRadio_image());
            RequestOptions options = new RequestOptions()
                    .override(90);
            Glide.with(context)
                    .load(imageUri)
                    .apply(options.fitCenter())
                    .into(holder.ivRadioLogo);
        }else {
            // Resetting to the default icon keeps a reused row from showing another station's
            // logo.
            holder.ivRadioLogo.setImageResource(R.drawable.ic_radio_icon);
        }
        holder.tvRadioName.setText(chatRadios.getRadio_Name());
        holder.llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ChatRadioActivities.class);
                intent.putExtra("RadioId", chatRadios.getRadio_ID());
                intent.putExtra("RadioName", chatRadios.getRadio_Name());
                intent.putExtra("RadioStream", chatRadios.getRadio_Stream());
                intent.putExtra("RadioImage", chatRadios.getRadio_image());

                // The banner extra is added only when present, so the receiving screen sees a
                // missing key rather than a null value.
                if (chatRadios.getBanner() != null) {
                    intent.putExtra("banner", chatRadios.getBanner());
                }
                v.getContext().startActivity(intent);
            }
        });

        holder.ibShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = chatRadios.getRadio_Name();
                // Spaces in the name become hyphens, so "Radio Uno" gives a path ending in
                // "Radio-Uno". A null name throws here.
                String absoluteLink = "https://radiochat.example/chat/" + name.replace(" ", "-");

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, absoluteLink);
                // Wrapping in a chooser makes the user pick an app each time, and the chooser
                // title comes from a string resource.
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_with)));

            }
        });
    }

    @Override
    public int getItemCount() {
        return radiosList.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position, so it is not stable across insertions or removals.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position means a holder is only reused for the same index.
        return position;
    }

    class RadioViewHolder extends RecyclerView.ViewHolder {
        TextView tvRadioName;
        ImageView ivRadioLogo;
        LinearLayout llParent;
        ImageButton ibShare;

        RadioViewHolder(View itemView) {
            super(itemView);
            ivRadioLogo = itemView.findViewById(R.id.radioList_ivLogo);
            tvRadioName = itemView.findViewById(R.id.radioList_tvName);
            llParent = itemView.findViewById(R.id.radioList_llParent);
            ibShare = itemView.findViewById(R.id.radioList_ibShare);
        }
    }
}
