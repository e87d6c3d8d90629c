/*
 * Binds podcast episodes, given as RSS Article items, into rows that show an image, a title, a
 * description and a play button. It also tracks which row shows the now-playing label. A play tap
 * stores the tapped holder in selectedHolder or pendingHolder and reports the position to
 * EpisodeClickListener. The caller later calls setNowPlaying, which applies that choice to the
 * rows. The two holder fields are the only state shared between taps and setNowPlaying, so
 * setNowPlaying(true) does something only after at least one tap.
 */
package adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;

import com.bumptech.glide.Glide;
import com.prof.rssparser.Article;

import java.util.List;

/**
 * The type Episode adapters.
 */
public class EpisodeAdapter extends RecyclerView.Adapter {

    private final List episodes;
    private final Context context;
    /**
     * selectedHolder is the row whose label is shown or about to be shown. pendingHolder is a
     * different row tapped while another is selected; it waits for setNowPlaying(true) to take
     * over.
     */
    private EpisodeViewHolder selectedHolder, pendingHolder;
    private final EpisodeClickListener listener;

    public EpisodeAdapter(List episodes, Context context, EpisodeClickListener listener){
        this.episodes = episodes;
        this.context = context;
        this.listener = listener;
    }

    /**
     * The first tap only sets selectedHolder. Later taps set pendingHolder to the tapped holder,
     * or clear it when the same row is tapped again, so that setNowPlaying(true) re-shows the
     * current row. The listener is called in every case, with the position RecyclerView reports at
     * tap time.
     */
    private void onItemSelected(EpisodeViewHolder holder, View view){
        int position = holder.getBindingAdapterPosition();

        if(this.selectedHolder == null){
            this.selectedHolder = holder;

            listener.onEpisodeClick(position, view);
        } else {
            this.pendingHolder = holder != this.selectedHolder ? holder : null;

            listener.onEpisodeClick(position, view);
        }
    }

    /**
     * On bind episode.
     *
     * @param holder   the holder
     * @param position the position
     */
    public void bindEpisode(EpisodeViewHolder holder, int position) {
        Article episode = (Article)this.episodes.get(position);

        // A missing image URL loads the bundled podcast icon instead.
        Glide.with(this.context).load(episode.getImage() != null ? episode.getImage() : R.drawable.ic_podcast).into(holder.icon);
        // The fallback uses the one-based position, so the first episode without a name shows
        // episode_num with 1.
        holder.nameText.setText(episode.getTitle() != null ? episode.getTitle() : context.getString(R.string.episode_num, position + 1));
        // The description is rendered from HTML. With no description, the row shows the same
        // episode_num text as the title fallback.
        holder.descText.setText(episode.getDescription() != null ? Html.fromHtml(episode.getDescription()) : context.getString(R.string.episode_num, position + 1));

        // The play button gets a listener only when getAudio() is non-null; otherwise the button does
        // nothing on tap.
        if(episode.getAudio() != null){
            holder.playButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    onItemSelected(holder, view);
                }
            });
        }
    }

    /**
     * On create viewholder.
     *
     * @param parent   the parent
     * @param viewType the view type
     * @return the episode view holder
     */
    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_episode, parent, false);
        return new EpisodeViewHolder(v);
    }

    /**
     * Example: tap row 0, then call setNowPlaying(true), and row 0 shows the label and hides its
     * button. Tap row 2, then call setNowPlaying(true), and row 2 shows the label, row 0 gets its
     * button back, and row 2 becomes selectedHolder.
     */
    public void setNowPlaying(boolean nowPlaying){
        if(nowPlaying){
            if(this.pendingHolder == null && this.selectedHolder != null){
                this.selectedHolder.nowPlayingText.setVisibility(View.VISIBLE);
                this.selectedHolder.playButton.setVisibility(View.GONE);
            } else if(this.selectedHolder != null) {
                this.pendingHolder.nowPlayingText.setVisibility(View.VISIBLE);
                this.pendingHolder.playButton.setVisibility(View.GONE);
                this.selectedHolder.nowPlayingText.setVisibility(View.GONE);
                this.selectedHolder.playButton.setVisibility(View.VISIBLE);
                this.selectedHolder = this.pendingHolder;
                this.pendingHolder = null;
            }
        } else{
            // With false, the selected row shows its play button again but stays selectedHolder,
            // so a later true shows its label again unless another row was tapped in between.
            if(this.selectedHolder != null){
                this.selectedHolder.nowPlayingText.setVisibility(View.GONE);
                this.selectedHolder.playButton.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override public long getItemId(int position) { return position; }

    /**
     * Each position is its own view type, so a holder made for one row is reused only for that
     * same position. The holder references kept in selectedHolder and pendingHolder therefore keep
     * pointing at their rows.
     */
    @Override public int getItemViewType(int position) { return position; }

    @Override
    public int getItemCount() {
        return this.episodes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindEpisode((EpisodeViewHolder) holder, position);
    }

    /**
     * The interface Episode click listener.
     */
    public interface EpisodeClickListener {
        /**
         * On episode click.
         *
         * @param position the clicked episode position
         * @param view     the clicked view
         */
        void onEpisodeClick(int position, View view);
    }

    /**
     * The type Episode view holder.
     */
    public static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText, descText, nowPlayingText;
        private final ImageButton playButton;
        private final ImageView icon;

        /**
         * Instantiates a new Episode view holder.
         *
         * @param itemView the item view
         */
        public EpisodeViewHolder(View itemView) {
            super(itemView);

            this.nameText = itemView.findViewById(R.id.episode_tvName);
            this.descText = itemView.findViewById(R.id.episode_tvDesc);
            this.nowPlayingText = itemView.findViewById(R.id.episode_tvNowPlaying);
            this.playButton = itemView.findViewById(R.id.episode_ibPlay);
            this.icon = itemView.findViewById(R.id.episode_ivIcon);
        }
    }
}
