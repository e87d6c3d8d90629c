/*
 * Lists podcast episodes parsed as RSS Article objects and tracks which row is marked as now
 * playing. A tap on a row's play button goes through toggleEpisodePlay, which records the tapped
 * holder and passes the position to OnEpisodeClickListener. The owner then calls setPlayViews to
 * switch the now-playing label and the play button. The two holder fields carry the marked row and
 * a pending row between those calls, so a setPlayViews call must follow each tap to keep the marks
 * in step.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;

import com.bumptech.glide.Glide;
import com.prof.rssparser.Article;

import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {
    private final List<Article> episodeList;
    private final Context context;
    private final OnEpisodeClickListener onEpisodeClickListener;
    /**
     * Holder currently shown as playing, or null until the first tap.
     */
    private EpisodeViewHolder playHolder;
    private int playPos;
    /**
     * Holder tapped while another row was marked. It is cleared once setPlayViews swaps it in, or
     * when the marked row is tapped again.
     */
    private EpisodeViewHolder holdPlayHolder;
    private int holdPlayPos;

    public EpisodeAdapter(List<Article> episodeList, Context context, OnEpisodeClickListener onEpisodeClickListener){
        this.episodeList = episodeList;
        this.context = context;
        this.onEpisodeClickListener = onEpisodeClickListener;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_episode,parent,false);

        return new EpisodeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final EpisodeViewHolder holder, int position) {
        Article episode = episodeList.get(position);

        // Missing image falls back to the podcast icon. A missing title or description shows
        // episode_num with the one-based position, so the first row gets 1.
        Glide.with(context).load(episode.getImage() != null ? episode.getImage() : R.drawable.ic_podcast).into(holder.ivIcon);
        holder.tvName.setText(episode.getTitle() != null ? episode.getTitle() : context.getString(R.string.episode_num,position + 1));
        holder.tvDesc.setText(episode.getDescription() != null ? Html.fromHtml(episode.getDescription()) : context.getString(R.string.episode_num,position + 1));
        // Rows without an audio URL get no play listener, so tapping their button does nothing.
        if(episode.getAudio() != null){
            holder.ibPlay.setOnClickListener(view ->{
                toggleEpisodePlay(holder,view);
            });
        }
    }

    private void toggleEpisodePlay(EpisodeViewHolder playHolder,View view){
        // The position is read at tap time rather than captured at bind.
        int position = playHolder.getBindingAdapterPosition();
        // The first tap, or a tap on the marked row, claims playHolder; taps on other rows are
        // parked in holdPlayHolder until setPlayViews swaps them.
        if(this.playHolder == null || this.playHolder == playHolder){
            this.playHolder = playHolder;
            holdPlayHolder = null;
        }else{
            holdPlayHolder = playHolder;
        }

        // The listener is called on every tap, whether or not the tapped row became playHolder.
        onEpisodeClickListener.onPlayClick(position,view);

    }

    /**
     * Worked example. Tap row 2 first: playHolder becomes row 2, and setPlayViews(true) shows its
     * label. Tap row 5: holdPlayHolder becomes row 5, and setPlayViews(true) shows row 5's label,
     * restores row 2's play button and makes row 5 playHolder. setPlayViews(false) restores the
     * play button of the marked row, which stays playHolder.
     */
    public void setPlayViews(boolean isPlay){
        if(isPlay){
            if(holdPlayHolder == null && playHolder != null){
                playHolder.tvNowPlaying.setVisibility(View.VISIBLE);
                playHolder.ibPlay.setVisibility(View.GONE);
            }else{
                // Reaching this branch with playHolder non-null means holdPlayHolder is also
                // non-null, so the swap can use it. With playHolder null, nothing changes.
                if(playHolder != null){
                    holdPlayHolder.tvNowPlaying.setVisibility(View.VISIBLE);
                    holdPlayHolder.ibPlay.setVisibility(View.GONE);
                    playHolder.tvNowPlaying.setVisibility(View.GONE);
                    playHolder.ibPlay.setVisibility(View.VISIBLE);

                    playHolder = holdPlayHolder;
                    holdPlayHolder = null;
                }
            }

        }else{
            if(playHolder != null) {
                playHolder.tvNowPlaying.setVisibility(View.GONE);
                playHolder.ibPlay.setVisibility(View.VISIBLE);
            }
        }


    }

    public interface OnEpisodeClickListener {
        void onPlayClick(int position, View view);

    }

    public static class EpisodeViewHolder extends RecyclerView.ViewHolder{
        private final TextView tvName;
        private final TextView tvDesc;
        private final TextView tvNowPlaying;
        private final ImageButton ibPlay;
        private final ImageView ivIcon;

        public EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.episode_tvName);
            tvDesc = itemView.findViewById(R.id.episode_tvDesc);
            tvNowPlaying = itemView.findViewById(R.id.episode_tvNowPlaying);
            ibPlay = itemView.findViewById(R.id.episode_ibPlay);
            ivIcon = itemView.findViewById(R.id.episode_ivIcon);
        }
    }

    @Override
    public int getItemCount() {
        return episodeList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
