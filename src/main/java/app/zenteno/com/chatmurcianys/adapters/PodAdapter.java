/*
 * Lists podcasts as rows with an icon, a title, and optional share and edit buttons. A tap opens
 * either a podcast screen or an editor. Each bind loads the icon with Glide, falling back to a
 * bundled drawable, and wires click handlers that go through detect. detect chooses the target
 * activity from the kind of tap and the podcast's verified flag. sharePod builds a text link from
 * the title and offers it through the system chooser.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.PodEditActivity;
import app.zenteno.com.chatmurcianys.activities.PodcastActivity;
import app.zenteno.com.chatmurcianys.classes.Podcast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PodAdapter extends RecyclerView.Adapter<PodAdapter.PodViewHolder> {
    private final Context context;
    private final ArrayList<Podcast> podsList;
    private final String userId;
    /**
     * Defaults to true, so the three-argument constructor always shows edit buttons.
     */
    private boolean isEdit = true;

    public PodAdapter(ArrayList<Podcast> podsList, Context context, String userId) {
        this.podsList = podsList;
        this.context = context;
        this.userId = userId;
    }

    public PodAdapter(ArrayList<Podcast> podsList, Context context, String userId, boolean isEdit) {
        this.podsList = podsList;
        this.context = context;
        this.userId = userId;
        this.isEdit = isEdit;
    }

    @Override
    public PodViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_radios, viewGroup, false);
        return new PodViewHolder(view);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Each position gets its own view type, so holders are not shared between positions.
     */
    @Override
    public int getItemViewType(int i) {
        return i;
    }

    @Override
    public void onBindViewHolder(PodViewHolder holder, int i) {
        final Podcast podcast = podsList.get(i);
        // The placeholder and the error image are the same default drawable; without an icon URL,
        // that drawable is set directly with no load.
        if (podcast.getIcon() != null)
            Glide.with(context).load(podcast.getIcon())
                    .placeholder(AppCompatResources.getDrawable(context, R.drawable.ic_podcast))
                    .error(AppCompatResources.getDrawable(context, R.drawable.ic_podcast))
                    .into(holder.ivIcon);
        else
            holder.ivIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_podcast));
        holder.tvName.setText(podcast.getTitle());
        // Only verified podcasts get a share button.
        if (podcast.isVerified()) {
            holder.ibShare.setVisibility(View.VISIBLE);
            holder.ibShare.setOnClickListener(view -> {
                sharePod(podcast);
            });
        } else holder.ibShare.setVisibility(View.GONE);

        // When isEdit is false, the edit button keeps the visibility the layout gives it, since
        // there is no else branch.
        if (isEdit) {
            holder.ibEdit.setVisibility(View.VISIBLE);
            holder.ibEdit.setOnClickListener(view -> {
                detect(podcast, true);
            });
        }

        holder.llParent.setOnClickListener(view -> {
            detect(podcast, false);
        });

    }

    private void sharePod(Podcast podcast) {
        // Dashes are doubled first so spaces can be encoded as single dashes
        String pod = podcast.getTitle();
        // For example, "Rock - Live" becomes "Rock -- Live" and then "Rock----Live".
        pod = pod.replace("-", "--");
        pod = pod.replace(" ", "-");
        String linkToShare = "https://podcasts.example/chat/p=" + pod;
        // Plain-text send intent shown through a chooser titled with the share_with string.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, linkToShare);
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
    }

    /**
     * b is true for the edit button, which always opens PodEditActivity. A plain tap opens
     * PodcastActivity only for verified podcasts; unverified ones go to the editor. The podcast,
     * its pid and userId travel as extras, and CLEAR_TOP removes activities above an existing
     * instance of the target in the task.
     */
    private void detect(Podcast podcast, boolean b) {
        Intent intent = (!b && podcast.isVerified()) ? new Intent(context, PodcastActivity.class) :
                new Intent(context, PodEditActivity.class);
        intent.putExtra("podcast", podcast);
        intent.putExtra("id", podcast.getPid());
        intent.putExtra("userId", userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return podsList.size();
    }

    /**
     * Static holder that looks up the row views by id in list_item_radios once per inflation.
     */
    public static class PodViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivIcon;
        private final ImageButton ibEdit;
        private final TextView tvName;
        private final LinearLayout llParent;
        private final ImageButton ibShare;

        public PodViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.radioList_ivLogo);
            tvName = itemView.findViewById(R.id.radioList_tvName);
            ibShare = itemView.findViewById(R.id.radioList_ibShare);
            ibEdit = itemView.findViewById(R.id.radioList_ibEdit);
            llParent = itemView.findViewById(R.id.radioList_llParent);
        }
    }
}
