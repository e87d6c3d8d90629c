/*
 * Shows remote video streams from an Agora RtcEngine in a RecyclerView grid, one row per entry in
 * the list handed in. Each bind creates a fresh SurfaceView, registers it with the engine as a
 * remote video canvas, and swaps it into the row's container in place of any earlier SurfaceView.
 * The surface bound for position 0 is kept so the host can fetch it through getSvFirst. The
 * context must be a ChatRadioActivities, since the constructor casts it.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;

public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.VideoGridViewHolder> {
    private static final String TAG = "VideoGridAdapter";
    private ArrayList<String> remoteVideoList;
    private final Context context;
    private String userId;
    private RtcEngine rtcEngine;
    private SurfaceView svFirst;
    private ChatRadioActivities chatRadioActivities;

    public VideoGridAdapter(Context context, String userId, ArrayList<String> remoteUidList, RtcEngine rtcEngine) {
        this.context = context;
        remoteVideoList = remoteUidList;
        this.userId = userId;
        this.rtcEngine = rtcEngine;
        // Throws ClassCastException when the context is not a ChatRadioActivities.
        chatRadioActivities= (ChatRadioActivities) context;
    }

    @NonNull
    @Override
    public VideoGridViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.list_video, viewGroup, false);
        return new VideoGridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoGridViewHolder viewHolder, final int i) {
        // A new surface is created on every bind, even when the holder is rebound for the same
        // entry.
        SurfaceView surface = RtcEngine
                .CreateRendererView(context);


        // Passes the list entry at i and 0 to VideoCanvas in fit mode, which scales the video
        // uniformly to fit inside the surface.
        rtcEngine.setupRemoteVideo(new VideoCanvas(surface,
                VideoCanvas.RENDER_MODE_FIT, remoteVideoList.get(i),0));

        surface.getHolder().setFormat(PixelFormat.TRANSPARENT);
        // Walks the children backwards so removing one never shifts an index still to be visited:
        // with children [A, S1, S2], c=2 removes S2 and c=1 removes S1, and A stays.
        for (int c = viewHolder.rlParent.getChildCount() - 1; c >= 0; c--) {
            if (viewHolder.rlParent.getChildAt(c) instanceof SurfaceView) {
                viewHolder.rlParent.removeViewAt(c);
            }
        }
        viewHolder.rlParent.addView(surface);
        // svFirst stays null until position 0 is bound and is replaced on each later bind of
        // position 0.
        if (i==0){
            svFirst = surface;
        }
    }

    @Override
    public int getItemCount() {
        return remoteVideoList.size();
    }

    public SurfaceView getSvFirst() {
        return svFirst;
    }

    /**
     * Only binds made after this call use the new engine; surfaces already added were set up
     * through the previous one.
     */
    public void setRtcEngine(RtcEngine rtcEngine) {
        this.rtcEngine = rtcEngine;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }


    public interface onItemListener {
        void onItemClick(int index, int position, SurfaceView svSurfaceView);

        void onItemLongClick(int index, int position, SurfaceView svSurfaceView);

    }

    static class VideoGridViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout rlParent;

        public VideoGridViewHolder(View rootView) {
            super(rootView);
            rlParent = rootView.findViewById(R.id.listVideo_rlParent);


        }
    }
}
