/*
 * Shows group chats in a list where some entries carry a NativeAd instead of group data.
 * getItemViewType maps ad entries to type 0 and groups to type 1, and onCreateViewHolder inflates
 * list_ad_group or list_group to match. GroupViewHolder then picks its view ids by checking the
 * root id. bindGroup either registers the ad views with the NativeAdView and fills them from the
 * ad, or fills the group name and icon and sends card taps to the GroupClickListener given at
 * construction.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.GroupChat;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for entries that hold a native ad. Type 0 also selects list_ad_group in
     * onCreateViewHolder.
     */
    private final int adViewType = 0;
    private final List<GroupChat> groups;
    private final GroupClickListener listener;
    /**
     * View type for plain group entries, which get list_group.
     */
    private final int groupViewType = 1;
    private final Context context;

    public GroupAdapter(List<GroupChat> groups, Context context, GroupClickListener listener) {
        this.groups = groups;
        this.context = context;
        this.listener = listener;
    }

    public void bindGroup(GroupViewHolder holder, int pos) {

        GroupChat group = groups.get(pos);
        // An entry counts as an ad whenever it holds a NativeAd, whatever its group fields
        // contain.
        if (group.getNativeAd() != null) {
            holder.adBadge.setVisibility(View.VISIBLE);
            holder.actionButton.setVisibility(View.VISIBLE);
            NativeAd nativeAd = group.getNativeAd();

            // The asset views are registered with the NativeAdView before setNativeAd is called
            // below, so the ads SDK knows which view shows the headline, body, image and call to
            // action.
            holder.nativeAdView.setHeadlineView(holder.nameView);
            holder.nativeAdView.setBodyView(holder.descView);
            holder.nativeAdView.setImageView(holder.iconView);
            holder.nativeAdView.setCallToActionView(holder.actionButton);

            holder.nameView.setText(nativeAd.getHeadline());

            holder.descView.setText(nativeAd.getBody());

            // An ad without images leaves the icon empty, because get(0) on an empty list throws.
            if (!nativeAd.getImages().isEmpty())
                Glide.with(context)
                        .load(nativeAd.getImages().get(0).getDrawable())
                        .transform(new com.bumptech.glide.load.resource.bitmap.CircleCrop())
                        .into(holder.iconView);
            else
                Glide.with(context).clear(holder.iconView);

            holder.descView.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.actionButton.setText(nativeAd.getCallToAction());
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.moreLayout.setVisibility(View.VISIBLE);
            holder.nativeAdView.setVisibility(View.VISIBLE);
            // The ad is attached only after its views are filled and registered.
            holder.nativeAdView.setNativeAd(nativeAd);
            holder.actionButton.setText(nativeAd.getCallToAction());
        } else {
            holder.adBadge.setVisibility(View.GONE);
            holder.moreLayout.setVisibility(View.GONE);
            // A group shows its icon as a circle-cropped remote image, or the group placeholder
            // when no icon is set.
            if (group.getIcon() != null)
                Glide.with(context)
                        .load(group.getIcon())
                        .transform(new com.bumptech.glide.load.resource.bitmap.CircleCrop())
                        .into(holder.iconView);
            else
                holder.iconView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_group_chat_ph));
            holder.nameView.setText(group.getGroupName());
            holder.nameView.setVisibility(View.VISIBLE);
            // Group rows hide the description and ad badge and label the action button with the
            // visit string.
            holder.descView.setVisibility(View.GONE);

            holder.actionButton.setText(context.getString(R.string.visit));
            holder.actionButton.setVisibility(View.VISIBLE);

            // Only group rows get a card click. cardView exists only in list_group, which group
            // entries always receive through their view type. pos is the position at bind time.
            holder.cardView.setOnClickListener(view -> onGroupClicked(pos, group, view));
        }
    }

    @NotNull
    @Override
    public GroupAdapter.GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The ad type inflates list_ad_group and any other type inflates list_group. The holder
        // then detects which one by root id.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == adViewType ? R.layout.list_ad_group : R.layout.list_group, parent, false);
        return new GroupViewHolder(view);
    }

    private void onGroupClicked(int pos, GroupChat group, View view) {
        listener.onGroupClick(pos, view, group);
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        bindGroup((GroupViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type decides the layout, so if a GroupChat gains or loses its ad, it must be
        // rebound with a notify call to switch layouts.
        return groups.get(position).getNativeAd() != null ? adViewType : groupViewType;
    }

    @Override
    public long getItemId(int position) {
        // Mirrors the view type, so every ad entry reports id 0 and every group entry reports id
        // 1.
        return groups.get(position).getNativeAd() != null ? adViewType : groupViewType;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public interface GroupClickListener {
        /**
         * Receives the bind-time position, the tapped card and the group.
         */
        void onGroupClick(int pos, View view, GroupChat group);
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView, descView;
        private final ImageView iconView, adBadge;
        private final Button actionButton;
        private final LinearLayout moreLayout;
        private CardView cardView;
        private NativeAdView nativeAdView;

        public GroupViewHolder(View itemView) {
            super(itemView);


            // list_group's root has id lGroup_rlParent, and any other root is taken as the ad
            // layout. Ad holders therefore have a null cardView, and group holders have a null
            // nativeAdView.
            if (itemView.getId() == R.id.lGroup_rlParent) {
                nameView = itemView.findViewById(R.id.lGroup_tvName);
                descView = itemView.findViewById(R.id.lGroup_tvDesc);
                iconView = itemView.findViewById(R.id.lGroup_ivIcon);
                adBadge = itemView.findViewById(R.id.lGroup_ivAdBadge);
                cardView = itemView.findViewById(R.id.lGroup_rlParent);
                actionButton = itemView.findViewById(R.id.lGroup_btnAction);
                moreLayout = itemView.findViewById(R.id.lGroup_llMore);
            } else {
                nameView = itemView.findViewById(R.id.adGroup_tvName);
                descView = itemView.findViewById(R.id.adGroup_tvDesc);
                iconView = itemView.findViewById(R.id.adGroup_ivIcon);
                adBadge = itemView.findViewById(R.id.adGroup_ivAdBadge);
                nativeAdView = itemView.findViewById(R.id.adGroup_nvParent);
                actionButton = itemView.findViewById(R.id.adGroup_btnAction);
                moreLayout = itemView.findViewById(R.id.adGroup_llMore);
            }
        }
    }
}
