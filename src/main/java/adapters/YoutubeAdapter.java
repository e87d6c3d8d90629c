/*
 * Shows YouTube videos as thumbnail cards, highlighting the selected position and optionally
 * showing the title, channel and description. Binding an item that is not yet loaded loads its
 * thumbnail through Glide. If that fails, it falls back to the YouTube thumbnail loader, which
 * needs an API key read from Firebase and cached in apiKey. selectPosition changes the selection
 * and rebinds the old and new rows. Card taps are reported to YoutubeClickListener with the
 * position and the card view.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Youtube;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

/**
 * The type Yt adapters.
 */
public class YoutubeAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final List videos;
    /**
     * The position drawn highlighted. It starts at firstPosition and changes only through
     * selectPosition.
     */
    private int selectedPosition;
    private final YoutubeClickListener listener;
    /**
     * Null until the first Firebase read succeeds; after that, bindVideo skips the read. Each bind
     * made before that first read returns starts a read of its own.
     */
    private String apiKey;
    private boolean showDetails;

    public YoutubeAdapter(Context context, List videos, int firstPosition, YoutubeClickListener listener, boolean showDetails) {
        this.context = context;
        this.videos = videos;
        this.selectedPosition = firstPosition;
        this.listener = listener;
        this.showDetails = showDetails;
    }

    /**
     * Reads the key asynchronously and loads the thumbnail only when snapshot.exists() returns true. A
     * cancelled read does nothing and is not retried, so that item gets no thumbnail and no click
     * listener from this bind.
     */
    private void fetchApiKey(int position, YoutubeViewHolder holder, Youtube youtubeItem){
        // The key is read as a String from the App/api/yt path.
        FirebaseDatabase.getInstance().getReference().child("App").child("api").child("yt").addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot){
                if(snapshot.exists()){
                    apiKey = snapshot.getValue(String.class);
                    loadThumbnail(position, holder, apiKey, youtubeItem);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError){}
        });
    }

    private void loadThumbnail(int position, YoutubeViewHolder holder, String apiKey, Youtube youtubeItem){
        // Uses the item's own thumbnail URL if it has one. Otherwise it uses the standard YouTube
        // default thumbnail URL, with the videoId placeholder replaced by the item's video id.
        String thumbUrl = youtubeItem.getThumb() != null ? youtubeItem.getThumb() : "https://img.youtube.com/vi/videoId/default.jpg".replace("videoId", youtubeItem.getVideoId());

        Glide.with(context).load(thumbUrl).addListener(new RequestListener() {
            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource){
                // Clearing the background removes any lock drawable left by an earlier failed
                // load. Returning false lets Glide still place the image into the view.
                holder.thumbnail.setBackground(null);
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource){
                // Falls back to the YouTube thumbnail loader when the image could not be loaded
                holder.thumbnail.initialize(apiKey, new YouTubeThumbnailView.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader ytTmbLoader) {
                        // The video id is read again from the list at the bound position, not
                        // taken from youtubeItem.
                        ytTmbLoader.setVideo(((Youtube) videos.get(position)).getVideoId());
                        ytTmbLoader.setOnThumbnailLoadedListener(new YouTubeThumbnailLoader.OnThumbnailLoadedListener(){
                            @Override
                            public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String video) {
                                // The loader is released once it has delivered either a thumbnail
                                // or an error.
                                ytTmbLoader.release();
                                holder.thumbnail.setBackground(null);
                            }

                            @Override
                            public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason YouTubeThumbnailLoadResult) {
                                ytTmbLoader.release();
                                // On error, the lock icon is shown as the background.
                                holder.thumbnail.setBackground(AppCompatResources.getDrawable(context, R.drawable.ic_lock));
                            }
                        });
                    }

                    @Override
                    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult YouTubeInitializationResult) {}
                });

                // Returning false lets Glide carry on with its own failure handling for the
                // target.
                return false;
            }
        }).into(holder.thumbnail);

        // The click listener is attached only on this thumbnail path. A card whose item isLoaded()
        // returns true gets no listener from bindVideo, and a card waiting on the key read gets
        // one only after that read succeeds.
        holder.card.setOnClickListener(v -> onThumbClick(position, holder, v));
    };

    public void bindVideo(YoutubeViewHolder holder, int position) {
        // The selected row gets the dark blue card with the play icon hidden, and every other row
        // is white with the icon shown. Both branches set both values, because selectPosition
        // rebinds the old row to undo its highlight.
        if(position == selectedPosition){
            holder.card.setCardBackgroundColor(context.getResources().getColor(R.color.av_dark_blue));
            holder.playIcon.setVisibility(View.GONE);
        }
        else{
            holder.card.setCardBackgroundColor(context.getResources().getColor(R.color.white));
            holder.playIcon.setVisibility(View.VISIBLE);
        }

        Youtube youtubeItem = (Youtube)this.videos.get(position);

        if(!youtubeItem.isLoaded()){
            if(this.apiKey == null){
                fetchApiKey(position, holder, youtubeItem);
            }
            else{
                loadThumbnail(position, holder, this.apiKey, youtubeItem);
            }
        }

        // Details appear only when showDetails is set and the item has a title. A missing channel
        // or description shows as blank text.
        if(showDetails && youtubeItem.getTitle() != null) {
            holder.titleText.setText(youtubeItem.getTitle());
            holder.channelText.setText(youtubeItem.getChannel() != null ? youtubeItem.getChannel() : "");
            holder.descText.setText(youtubeItem.getDesc() != null ? youtubeItem.getDesc() : "");
            holder.infoLayout.setVisibility(View.VISIBLE);
        } else{
            holder.infoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public YoutubeAdapter.YoutubeViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_yt_video_thumb, parent, false);
        return new YoutubeViewHolder(v);
    }

    public void selectPosition(int position, boolean smoothScroll){
        // Positions at or past the list size are ignored, and so is the current position. Example:
        // with 2 selected, selectPosition(5) on a list of 8 sets the selection to 5 and notifies
        // rows 2 and 5, which bindVideo redraws as white and dark blue.
        if(position < videos.size() && position != selectedPosition){
            int oldPosition = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(oldPosition);
            notifyItemChanged(selectedPosition);
        }
    }

    private void onThumbClick(int position, YoutubeViewHolder holder, View view){
        // The listener receives the card, not the view that was tapped.
        listener.onItemClick(position, holder.card);
    }

    @Override public long getItemId(int position) { return position; }

    /**
     * Using the position as the view type gives every video its own holder, so a holder is rebound
     * only to the same position.
     */
    @Override public int getItemViewType(int position) { return position; }

    @Override public int getItemCount() { return this.videos.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        YoutubeAdapter.YoutubeViewHolder videoHolder = (YoutubeAdapter.YoutubeViewHolder)holder;
        bindVideo(videoHolder, position);
    }

    /**
     * The interface Video click listener.
     */
    public interface YoutubeClickListener {
        /**
         * On item click.
         *
         * @param position the clicked video position
         * @param view     the clicked card
         */
        void onItemClick(int position, View view);
    }

    /**
     * The type Video view holder.
     */
    public static class YoutubeViewHolder extends RecyclerView.ViewHolder {
        private final CardView card;
        private final YouTubeThumbnailView thumbnail;
        private final ImageView playIcon;
        private final LinearLayout infoLayout;
        private final TextView titleText, channelText, descText;

        /**
         * Instantiates a new Video view holder.
         *
         * @param itemView the item view
         */
        public YoutubeViewHolder(View itemView) {
            super(itemView);

            this.card = itemView.findViewById(R.id.yt_cvParent);
            this.thumbnail = itemView.findViewById(R.id.yt_ytVideoThumb);
            this.playIcon = itemView.findViewById(R.id.yt_ivPlay);
            this.infoLayout = itemView.findViewById(R.id.yt_llVideoInfo);
            this.titleText = itemView.findViewById(R.id.yt_tvTitle);
            this.channelText = itemView.findViewById(R.id.yt_tvChan);
            this.descText = itemView.findViewById(R.id.yt_tvDesc);
        }
    }
}
