/*
 * Binds Call records from callList to list_call rows in a RecyclerView. Only the name text is set.
 * For a guest call that has a uid, the row shows the caller when the call came from that uid and
 * the callee otherwise. The holder also looks up the row's profile images, video frame and option
 * and remove buttons.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Call;

import java.util.ArrayList;
import java.util.List;

public class CallAdapter  extends RecyclerView.Adapter<CallAdapter.CallViewHolder>{
    /**
     * Starts as an empty list; getItemCount and onBindViewHolder both read it by position.
     */
    private List<Call> callList = new ArrayList<>();
    private Context context;
    private String uid;

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_call,parent,false);

        return new CallViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CallViewHolder holder, int position) {
        Call currentCall = callList.get(position);
        // Non-guest calls, and guest calls with no uid, leave tvName as the layout or an earlier
        // bind left it.
        if(currentCall.isGuest()){
            if(currentCall.getUid() != null){
                // getFromId must be non-null here, because equals is called on it. For example, a
                // call whose fromId equals its uid shows the caller's name.
                if(currentCall.getFromId().equals(currentCall.getUid())){
                    holder.tvName.setText(currentCall.getCaller());
                }else{
                    holder.tvName.setText(currentCall.getCallee());
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        return callList.size();
    }

    /**
     * Both overrides defer to RecyclerView.Adapter, so all rows share one view type and carry the
     * default no-id value.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Looks up each view of a list_call row once, when the holder is created, so binding needs no
     * repeated findViewById calls.
     */
    static class CallViewHolder extends RecyclerView.ViewHolder{
        private ConstraintLayout clParent;
        private ImageView ivProfile;
        private ImageView ivSmallProfile;
        private FrameLayout flVideo;
        private TextView tvName;
        private ImageButton ibCallOptions;
        private ImageButton ibRemoveCall;
        public CallViewHolder(View itemView) {
            super(itemView);
            clParent = itemView.findViewById(R.id.listCall_clParent);
            ivProfile = itemView.findViewById(R.id.listCall_ivProfile);
            ivSmallProfile = itemView.findViewById(R.id.listCall_ivSmallProfile);
            flVideo = itemView.findViewById(R.id.listCall_flVideo);
            tvName = itemView.findViewById(R.id.listCall_tvName);
            ibCallOptions = itemView.findViewById(R.id.listCall_ibCallOptions);
            ibRemoveCall = itemView.findViewById(R.id.listCall_ibRemoveCall);
        }
    }
}
