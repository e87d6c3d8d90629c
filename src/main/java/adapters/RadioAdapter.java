/*
 * Lists chat radio stations with a logo, a name and a share button, and opens ChatRadioActivities
 * when a row is tapped. The Context used for image loading and sharing is taken from the parent in
 * onCreateViewHolder. Binding therefore relies on that call having happened first, which
 * RecyclerView does for every new holder. A row tap passes the station's id, name, stream, image
 * and, when present, banner to the activity as intent extras.
 */
package adapters;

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

import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * The type Radio adapters.
 */
public class RadioAdapter extends RecyclerView.Adapter {
    private final List radios;
    /**
     * Not final, because it is assigned from the parent view in onCreateViewHolder rather than in
     * the constructor.
     */
    private Context context;

    public RadioAdapter(List radios){
        this.radios = radios;
    }

    /**
     * On bind radio.
     *
     * @param holder   the holder
     * @param position the position
     */
    public void bindRadio(RadioViewHolder holder, int position) {
        final ChatRadios radio = (ChatRadios) this.radios.get(position);

        if(radio.getRadio_image() != null){
            // The image string is parsed as a URI and loaded with an override size of 90 pixels,
            // scaled with fitCenter to fit inside that box.
            Uri imageUri = Uri.parse(radio.getRadio_image());

            Glide.with(this.context).load(imageUri).apply(new RequestOptions().override(90).fitCenter()).into(holder.logoImage);
        } else{
            // Without an image, the bundled radio icon is shown.
            holder.logoImage.setImageResource(R.drawable.ic_radio_icon);
        }

        holder.nameText.setText(radio.getRadio_Name());

        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is started from the tapped view's context, so this path does not
                // depend on the context field.
                Intent radioIntent = new Intent(view.getContext(), ChatRadioActivities.class);
                radioIntent.putExtra("RadioId", radio.getRadio_ID());
                radioIntent.putExtra("RadioName", radio.getRadio_Name());
                radioIntent.putExtra("RadioStream", radio.getRadio_Stream());
                radioIntent.putExtra("RadioImage", radio.getRadio_image());

                // When the station has no banner, the banner extra is left out rather than set to
                // null.
                if(radio.getBanner() != null) radioIntent.putExtra("banner", radio.getBanner());

                view.getContext().startActivity(radioIntent);
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link ends with the station name, each space replaced by a hyphen; for
                // example, Radio Uno becomes Radio-Uno.
                String link = "https://chatradio.example/chat/" + radio.getRadio_Name().replace(" ", "-");

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, link);

                // A chooser titled with the share_with string lets the user pick which app
                // receives the plain-text link.
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_with)));
            }
        });
    }

    /**
     * On create viewholder.
     *
     * @param parent   the parent
     * @param viewType the view type
     * @return the radio view holder
     */
    @Override
    public RadioViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_radios, parent, false);
        // Setting the context here is what lets the Glide call and the share chooser in bindRadio
        // work.
        context = parent.getContext();
        return new RadioAdapter.RadioViewHolder(v);
    }

    @Override public long getItemId(int position) { return position; }

    @Override public int getItemViewType(int position) { return position; }

    @Override
    public int getItemCount() {
        return radios.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRadio((RadioViewHolder) holder, position);
    }

    /**
     * The type Radio view holder.
     */
    static class RadioViewHolder extends RecyclerView.ViewHolder {
        ImageView logoImage;
        TextView nameText;
        LinearLayout parentLayout;
        ImageButton shareButton;

        /**
         * Instantiates a new Radio view holder.
         *
         * @param itemView the item view
         */
        RadioViewHolder(View itemView) {
            super(itemView);

            this.logoImage = itemView.findViewById(R.id.radioList_ivLogo);
            this.nameText = itemView.findViewById(R.id.radioList_tvName);
            this.parentLayout = itemView.findViewById(R.id.radioList_llParent);
            this.shareButton = itemView.findViewById(R.id.radioList_ibShare);
        }
    }
}
