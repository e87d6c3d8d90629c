/*
 * Lists either radio stations or podcasts as small cards, selected by isPod. The podcast
 * constructor fills podList and sets isPod, the station constructor fills radiosList, and the
 * other list stays null. Each bind shows a logo and a name, and depending on isFavorites either
 * the favorite button or a like count; with isEdit it also shows edit and share buttons. Tapping
 * the card opens the station chat or podcast screen, edit opens the matching edit screen, and
 * share builds a link from the name for a system chooser. The Context used throughout is taken
 * from the parent in onCreateViewHolder.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.activities.EditRadioActivity;
import app.zenteno.com.chatmurcianys.activities.PodEditActivity;
import app.zenteno.com.chatmurcianys.activities.PodcastActivity;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.Podcast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class SmallRadioListAdapter extends RecyclerView.Adapter<SmallRadioListAdapter.RadioViewHolder> {

    private List<ChatRadios> radiosList;
    private List<Podcast> podList;
    private boolean isFavorites;
    private boolean isEdit;
    private boolean isPod;
    private Context context;

    public SmallRadioListAdapter(List<ChatRadios> radiosList, boolean isFavorites, boolean isEdit) {
        this.radiosList = radiosList;
        this.isFavorites = isFavorites;
        this.isEdit = isEdit;
    }

    /**
     * Podcast mode depends on isPod being true. The list given here is read only in that mode.
     */
    public SmallRadioListAdapter(List<Podcast> podList, boolean isFavorites, boolean isEdit, boolean isPod) {
        this.podList = podList;
        this.isFavorites = isFavorites;
        this.isEdit = isEdit;
        this.isPod = isPod;
    }

    @NonNull
    @Override
    public SmallRadioListAdapter.RadioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_short_radio, parent, false);
        // The Context is only known once a parent exists. RecyclerView creates a holder before
        // binding it, so this field is set before onBindViewHolder uses it.
        context = parent.getContext();
        return new SmallRadioListAdapter.RadioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SmallRadioListAdapter.RadioViewHolder holder, final int pos) {
        if (isPod) {
            final Podcast podcast = podList.get(pos);
            // In favorites mode the favorite button is shown and the like count is hidden.
            // Otherwise the count is shown, and the favorite button keeps whatever visibility the
            // layout gives it.
            if (isFavorites) {
                holder.ibFavorite.setVisibility(View.VISIBLE);
                holder.tvLikes.setVisibility(View.GONE);
            } else {
                holder.tvLikes.setVisibility(View.VISIBLE);
                holder.tvLikes.setText(String.valueOf(podcast.getLikes()));
            }

            if (isEdit) {
                holder.btnEditRadio.setVisibility(View.VISIBLE);
                holder.ibShare.setVisibility(View.VISIBLE);
                holder.btnEditRadio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The edit screen receives the whole podcast object and its id under the
                        // separate keys "podcast" and "id".
                        context.startActivity(new Intent(context, PodEditActivity.class)
                                .putExtra("podcast", podcast).putExtra("id", podcast.getPid()));
                    }
                });

                holder.ibShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hyphens are doubled before spaces become hyphens, so original hyphens
                        // stay distinguishable from converted spaces: "My-Pod Show" becomes
                        // "My--Pod Show" and then "My--Pod-Show". Podcast links add a "p=" segment
                        // that station links lack.
                        String radioName = podcast.getTitle().replace("-", "--").replace(" ", "-");
                        String url = "https://radioshare.example/chat/p=" + radioName;

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, url);
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_with)));
                    }
                });
            }

            // Icon URLs load with a 20-pixel corner radius, and a missing icon falls back to the
            // podcast drawable.
            if (podcast.getIcon() != null) {
                Uri uri = Uri.parse(podcast.getIcon());
                Glide.with(this.context).load(uri).apply(RequestOptions.bitmapTransform(new RoundedCorners(20))).into(holder.ivRadioLogo);
            } else {
                holder.ivRadioLogo.setImageResource(R.drawable.ic_podcast);
            }
            holder.tvRadioName.setText(podcast.getTitle());
            holder.cvParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // PodcastActivity receives the podcast id and the full object. The station
                    // branch below passes separate fields instead.
                    Intent intent = new Intent(view.getContext(), PodcastActivity.class);
                    intent.putExtra("id", podcast.getPid());
                    intent.putExtra("podcast", podcast);
                    context.startActivity(intent);
                }
            });

        } else {
            // Applies the same favorites and edit visibility rules as the podcast branch, using
            // the station's like count.
            final ChatRadios chatRadios = radiosList.get(pos);
            if (isFavorites) {
                holder.ibFavorite.setVisibility(View.VISIBLE);
                holder.tvLikes.setVisibility(View.GONE);
            } else {
                holder.tvLikes.setVisibility(View.VISIBLE);
                holder.tvLikes.setText(String.valueOf(chatRadios.getNumLikes()));
            }

            if (isEdit) {
                holder.btnEditRadio.setVisibility(View.VISIBLE);
                holder.ibShare.setVisibility(View.VISIBLE);
                holder.btnEditRadio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(context, EditRadioActivity.class)
                                .putExtra("chatRadios", chatRadios));
                    }
                });

                holder.ibShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the same name encoding as for podcasts, so "Radio Uno" becomes
                        // "Radio-Uno", but with no "p=" segment in the path.
                        String radioName = chatRadios.getRadio_Name().replace("-", "--").replace(" ", "-");
                        String url = "https://radioshare.example/chat/" + radioName;

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, url);
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_with)));
                    }
                });
            }

            if (chatRadios.getRadio_image() != null) {
                Uri uri = Uri.parse(chatRadios.getRadio_image());
                // Loading through the application context ties the Glide request to the app's
                // lifecycle rather than to the hosting screen's.
                Glide.with(this.context.getApplicationContext()).load(uri).apply(RequestOptions.bitmapTransform(new RoundedCorners(20))).into(holder.ivRadioLogo);
            } else {
                holder.ivRadioLogo.setImageResource(R.drawable.ic_radio_icon);
            }
            holder.tvRadioName.setText(chatRadios.getRadio_Name());

            holder.cvParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chat screen receives the station as four separate string extras rather
                    // than as one object. The banner extra is added only when the station has one.
                    String radioId = chatRadios.getRadio_ID();
                    String radioName = chatRadios.getRadio_Name();
                    String radioStream = chatRadios.getRadio_Stream();
                    String radioImage = chatRadios.getRadio_image();

                    Intent intent = new Intent(view.getContext(), ChatRadioActivities.class);
                    intent.putExtra("RadioId", radioId);
                    intent.putExtra("RadioName", radioName);
                    intent.putExtra("RadioStream", radioStream);
                    intent.putExtra("RadioImage", radioImage);
                    if (chatRadios.getBanner() != null) {
                        intent.putExtra("banner", chatRadios.getBanner());
                    }
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts whichever list isPod selects; the other list is null.
        if (isPod) {
            return podList.size();
        } else {
            return radiosList.size();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every position gets its own view type, so a holder is rebound only to the same position.
     * Visibility set for one row therefore never shows up on another row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    static class RadioViewHolder extends RecyclerView.ViewHolder {

        TextView tvLikes, tvRadioName;
        ImageButton ibFavorite, ibShare;
        ImageView ivRadioLogo;
        Button btnEditRadio;
        CardView cvParent;

        RadioViewHolder(View itemView) {
            super(itemView);
            tvLikes = itemView.findViewById(R.id.shortRadio_tvLikes);
            ibFavorite = itemView.findViewById(R.id.shortRadio_ibFavorite);
            ivRadioLogo = itemView.findViewById(R.id.shortRadio_ivLogo);
            tvRadioName = itemView.findViewById(R.id.shortRadio_tvName);
            cvParent = itemView.findViewById(R.id.shortRadio_cvParent);
            ibShare = itemView.findViewById(R.id.shortRadio_ibShare);
            btnEditRadio = itemView.findViewById(R.id.shortRadio_btnEditRadio);
        }
    }
}
