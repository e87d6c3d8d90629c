/*
 * Shows one remote video per uid in a RecyclerView grid through Agora's RtcEngine. Each bind
 * replaces any earlier SurfaceView in the row with a new one, tags it with the uid and hands it to
 * setupRemoteVideo for that uid. The surface for position 0 is remembered for getFirstSurface.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;

import io.agora.rtc2.RtcEngine;

import java.util.ArrayList;

public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.VideoViewHolder> {

    static class VideoViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout containerLayout;

        public VideoViewHolder(View v) {
            super(v);
            containerLayout = v.findViewById(R.id.listVideo_rlParent);
        }

    }

    private Context context;
    private SurfaceView firstSurface;

    private String channelName; // declaring video channel name
    /**
     * Uids are held as strings and parsed to int when bound, so every entry must be a decimal
     * integer string.
     */
    private final ArrayList uids;
    private RtcEngine engine;

    public VideoGridAdapter(Context context, String channelName, ArrayList uids, RtcEngine engine) {
        this.context = context;
        this.uids = uids;
        this.channelName = channelName;
        this.engine = engine;

    }

    /**
     * Affects only later binds; surfaces already set up stay with the previous engine.
     */
    public void setEngine(RtcEngine engine) {
        this.engine = engine;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Position as view type keeps each holder tied to one position.
        return position;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_video, parent, false);
        VideoViewHolder holder = new VideoViewHolder(row);
        return holder;
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        bindVideo(holder, position);
    }

    @Override
    public int getItemCount() {
        return uids.size();
    }

    public void bindVideo(final VideoViewHolder holder, final int position) {
        // Walks backwards so removeViewAt doesn't shift the children still to be checked.
        for (int i = holder.containerLayout.getChildCount() - 1; i >= 0; i--) {
            if (holder.containerLayout.getChildAt(i) instanceof SurfaceView)
                holder.containerLayout.removeViewAt(i); // dropping the surface from an earlier bind
        }
        SurfaceView surface = new SurfaceView(context); // generating a SurfaceView for video
        surface.setTag(uids.get(position)); // tagging the surface with its uid
        holder.containerLayout.addView(surface); // adding the surface to the containing relative layout

        // Hidden mode fills the view and crops the video rather than letterboxing it.
        int broadcastType = io.agora.rtc2.video.VideoCanvas.RENDER_MODE_HIDDEN; // render mode of the video canvas
        int uidTag = Integer.parseInt((String) uids.get(position)); // uid shown on this surface
        engine.setupRemoteVideo(new io.agora.rtc2.video.VideoCanvas(surface, broadcastType, uidTag));
        // Refreshed every time position 0 binds, and null until it first does.
        if (position == 0)
            firstSurface = surface;
    }

    public SurfaceView getFirstSurface() {
        return firstSurface;
    }

}
