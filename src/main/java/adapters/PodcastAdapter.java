/*
 * Shows Podcast items in RecyclerView rows built from list_item_radios, with a logo, a title, and
 * optional share and edit buttons, and turns taps into activity launches. A row tap opens
 * PodcastActivity for a verified podcast and PodEditActivity otherwise; an edit tap always opens
 * PodEditActivity. Both launches pass the podcast, its id and the userId given at construction.
 * The share button appears only for verified podcasts and offers a link built from the title
 * through the system chooser. The edit button is made visible only when showEdit is true.
 */
package adapters;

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

public class PodcastAdapter extends RecyclerView.Adapter {

    private final ArrayList podcasts;
    private final Context context;
    private final String userId;

    /**
     * Only the four-argument constructor can change this; the three-argument one keeps it true.
     */
    private boolean showEdit = true;

    public PodcastAdapter(ArrayList items, Context context, String userId) {
        this.podcasts = items;
        this.context = context;
        this.userId = userId;
    }

    public PodcastAdapter(ArrayList items, Context context, String userId, boolean showEdit) {
        this.podcasts = items;
        this.context = context;
        this.userId = userId;
        this.showEdit = showEdit;
    }

    public void bindPodcast(PodcastViewHolder viewHolder, final int i){

        Podcast currentPodcast = (Podcast) podcasts.get(i);

        if(currentPodcast.getIcon() != null) {

            // The placeholder and the error image are the same drawable, so a failed load looks
            // the same as a podcast with no icon.
            Glide.with(context)
                    .load(currentPodcast.getIcon())
                    .placeholder(AppCompatResources.getDrawable(context, R.drawable.ic_podcast))
                    .error(AppCompatResources.getDrawable(context, R.drawable.ic_podcast))
                    .into(viewHolder.logoView);

        }else {
            viewHolder.logoView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_podcast));
        }

        viewHolder.nameText.setText(currentPodcast.getTitle());

        // Visibility is set in both branches, so a row's share button never keeps state from an
        // earlier bind.
        if(currentPodcast.isVerified()){
            viewHolder.shareButton.setVisibility(View.VISIBLE);
            viewHolder.shareButton.setOnClickListener(view -> onShareClicked(currentPodcast, view));
        }else {
            viewHolder.shareButton.setVisibility(View.GONE);
        }

        // When showEdit is false, nothing runs here, and the button keeps the visibility the
        // layout gives it.
        if(showEdit){
            viewHolder.editButton.setVisibility(View.VISIBLE);
            viewHolder.editButton.setOnClickListener(view -> onEditClicked(currentPodcast, view));
        }

        viewHolder.parentLayout.setOnClickListener(view -> onPodcastClicked(currentPodcast, view));
    }

    @Override
    public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.list_item_radios, parent, false);

        return new PodcastViewHolder(view);
    }

    private void onPodcastClicked(Podcast podcast, View view){
        openPodcast(podcast, true);
    }

    private void onEditClicked(Podcast podcast, View view){
        openPodcast(podcast, false);
    }

    private void onShareClicked(Podcast podcast, View view){
        sharePodcast(podcast);
    }

    /**
     * verifiedOnly is true for row taps and false for edit taps. A row tap on a verified podcast
     * gives PodcastActivity; a row tap on an unverified one, or any edit tap, gives
     * PodEditActivity.
     */
    private void openPodcast(Podcast podcast, boolean verifiedOnly){
        Intent intent;

        if(!verifiedOnly || !podcast.isVerified()){
            intent = new Intent(context, PodEditActivity.class);
        }else {
            //Open Podcast viewer
            intent = new Intent(context, PodcastActivity.class);
        }

        // This putExtra overload requires Podcast to be Serializable or Parcelable.
        intent.putExtra("podcast", podcast);
        intent.putExtra("id", podcast.getPid());
        intent.putExtra("userId", userId);

        // Clear the activities above the target in the back stack
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Context here is the one given to the constructor; from a non-Activity context, Android
        // refuses the start unless FLAG_ACTIVITY_NEW_TASK is added.
        context.startActivity(intent);
    }

    /**
     * Dashes are doubled before spaces are replaced, so an original dash stays distinguishable
     * from a replaced space. For example, "Night-Talk Show" becomes "Night--Talk-Show" before it
     * is appended to the base link.
     */
    private void sharePodcast(Podcast podcast){

        // Dashes in the title are doubled, spaces become dashes
        String podcastLink = "https://podcasts.example/chat/p="
                + podcast.getTitle().replace("-", "--").replace(" ", "-");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, podcastLink);

        // The chooser title comes from R.string.share_with; the recipient app receives the link as
        // plain text.
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_with)));
    }

    @Override
    public int getItemCount() {
        return podcasts.size();
    }



    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only rebound to the same index.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        bindPodcast((PodcastViewHolder) holder, i);
    }

    /**
     * Holds the row views looked up once at creation so bindPodcast does not repeat findViewById.
     */
    public static class PodcastViewHolder extends RecyclerView.ViewHolder{

        private final TextView nameText;
        private final ImageView logoView;
        private final LinearLayout parentLayout;
        private final ImageButton shareButton;
        private final ImageButton editButton;

        public PodcastViewHolder(View view){
            super(view);

            logoView = view.findViewById(R.id.radioList_ivLogo);
            nameText = view.findViewById(R.id.radioList_tvName);
            shareButton = view.findViewById(R.id.radioList_ibShare);
            editButton = view.findViewById(R.id.radioList_ibEdit);
            parentLayout = view.findViewById(R.id.radioList_llParent);
        }
    }
}
