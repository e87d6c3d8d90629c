/*
 * Lists YouTube videos as thumbnail cards in a RecyclerView, highlighting one selected position
 * and, for search results, showing title, channel and description. On bind, a video not yet marked
 * loaded gets its thumbnail through Glide from its own thumb URL or from a standard URL built from
 * its id. If that load fails, the YouTube thumbnail API is tried with the app's key.
 * setSelectedPos moves the highlight and asks RecyclerView to rebind only the old and new rows,
 * and card clicks go to the OnItemClickListener given at construction.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import java.util.List;

public class YoutubeVideoAdapter extends RecyclerView.Adapter<YoutubeVideoAdapter.YoutubeViewHolder> {
    private static final String TAG = "YoutubeVideoAdapter";
    private final List<Youtube> videoList;
    /**
     * Highlighted position; it is not checked against the list at construction, and a value
     * outside 0..size-1 highlights no card.
     */
    private int selectedPos;
    private final OnItemClickListener onItemClickListener;
    private final Context context;
    /**
     * Fixed at construction; it decides whether search details are shown on each bind.
     */
    private boolean isSearch;

    public interface OnItemClickListener {
        void onItemClick( int position, View view);
    }

    public static class YoutubeViewHolder extends RecyclerView.ViewHolder {
        private final YouTubeThumbnailView ytVideoThumb;
        private final ImageView ivPLay;
        private final LinearLayout llVideoInfo;
        private final TextView tvTitle;
        private final TextView tvChan;
        private final TextView tvDesc;
        private final CardView cvParent;

        public YoutubeViewHolder(View view) {
            super(view);
            cvParent = view.findViewById(R.id.yt_cvParent);
            ytVideoThumb = view.findViewById(R.id.yt_ytVideoThumb);
            ivPLay = view.findViewById(R.id.yt_ivPlay);
            llVideoInfo = view.findViewById(R.id.yt_llVideoInfo);
            tvTitle = view.findViewById(R.id.yt_tvTitle);
            tvChan = view.findViewById(R.id.yt_tvChan);
            tvDesc = view.findViewById(R.id.yt_tvDesc);

        }
    }

    public YoutubeVideoAdapter(Context context, List<Youtube> videoList, int selectedPos, OnItemClickListener onItemClickListener, boolean isSearch) {
        this.videoList = videoList;
        this.context = context;
        this.selectedPos = selectedPos;
        this.onItemClickListener = onItemClickListener;
        this.isSearch = isSearch;
    }

    @NonNull
    @Override

    public YoutubeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_yt_video_thumb, viewGroup, false);
        return new YoutubeViewHolder(view);
    }

    @Override

    public void onBindViewHolder(@NonNull final YoutubeViewHolder holder, final int position) {
        // The selected card gets a dark blue background with the play icon hidden, and every other
        // card is white with the icon shown. Both branches set both views so a rebound holder
        // loses an old highlight.
        if (position == selectedPos) {
            holder.cvParent.setCardBackgroundColor(context.getResources().getColor(R.color.av_dark_blue));
            holder.ivPLay.setVisibility(View.GONE);
        } else {
            holder.cvParent.setCardBackgroundColor(context.getResources().getColor(R.color.white));
            holder.ivPLay.setVisibility(View.VISIBLE);
        }

        Youtube youtube = videoList.get(position);
        // Rows whose video reports isLoaded skip both the thumbnail request and the click-listener
        // setup below.
        if (!youtube.isLoaded()) {
            // Without a thumb URL, the template's videoId placeholder is replaced by the video's
            // id, so id abc gives a path ending in /vi/abc/default.jpg.
            Glide.with(context)
                    .load(youtube.getThumb() != null ? youtube.getThumb() : "https://img.youtube.com/vi/videoId/default.jpg".replace("videoId", youtube.getVideoId()))
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // On a Glide failure the thumbnail view is initialized with the key
                            // from the yt_api string resource, and the player library fetches the
                            // thumbnail itself; returning false below still lets Glide apply its
                            // own failure handling.
                            holder.ytVideoThumb.initialize(context.getString(R.string.yt_api),
                                    new YouTubeThumbnailView.OnInitializedListener() {
                                        @Override
                                        public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, final YouTubeThumbnailLoader youTubeThumbnailLoader) {
                                            // Runs only after initialization completes, and reads
                                            // the list again at the position captured at bind
                                            // time.
                                            youTubeThumbnailLoader.setVideo(videoList.get(position).getVideoId());
                                            youTubeThumbnailLoader.setOnThumbnailLoadedListener(new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
                                                @Override
                                                public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String s) {
                                                    // Each loader serves one thumbnail, so it is
                                                    // released on success and on error alike.
                                                    youTubeThumbnailLoader.release();
                                                    holder.ytVideoThumb.setBackground(null);
                                                }

                                                @Override
                                                public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {
                                                    youTubeThumbnailLoader.release();
                                                    // A failed API thumbnail leaves the ic_lock drawable
                                                    // as the card's background.
                                                    holder.ytVideoThumb.setBackground(AppCompatResources.getDrawable(context, R.drawable.ic_lock));
                                                }
                                            });
                                        }

                                        @Override
                                        public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                                        }
                                    });

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Clears the background once Glide has the image; returning false lets
                            // Glide set it into the view.
                            holder.ytVideoThumb.setBackground(null);
                            return false;

                        }
                    }).into(holder.ytVideoThumb);

            // Reports the position captured at bind time together with the card view.
            holder.cvParent.setOnClickListener(v -> onItemClickListener.onItemClick(position, holder.cvParent));
        }

        // Details show only in search mode with a non-null title; a null channel or description is
        // shown as an empty string.
        if (isSearch && youtube.getTitle() != null) {
            holder.tvTitle.setText(youtube.getTitle());
            holder.tvChan.setText(youtube.getChannel() != null ? youtube.getChannel() : "");
            holder.tvDesc.setText(youtube.getDesc() != null ? youtube.getDesc() : "");
            holder.llVideoInfo.setVisibility(View.VISIBLE);
        } else holder.llVideoInfo.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    /**
     * Positions at or past the list size and the already selected position are ignored. Otherwise
     * both rows are rebound, e.g. selected 2 then setSelectedPos(5) rebinds 2 as plain and 5 as
     * highlighted.
     */
    public void setSelectedPos(int position,boolean isSearch) {
        if (position < videoList.size()) {
            if (position != this.selectedPos) {
                int oldPosition = this.selectedPos;
                this.selectedPos = position;
                notifyItemChanged(oldPosition);
                notifyItemChanged(this.selectedPos);
            }
        }

    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply positions.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so holders are only reused for the same position.
        return position;
    }

}
