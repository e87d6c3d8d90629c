/*
 * Binds a mixed list of chat radio or podcast entries to RecyclerView rows, and shows any entry
 * that carries a native ad as an ad row instead. The constructor used fixes the showPodcasts flag,
 * which selects the list that backs the adapter. getItemViewType picks the ad or group layout for
 * each entry, onCreateViewHolder inflates that layout and captures the Context, and
 * onBindViewHolder passes to bindGroup. bindGroup either fills a group row or hands off to
 * bindNativeAd. Group rows open a detail screen when tapped and, when editable, show edit and
 * share buttons.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.activities.EditRadioActivity;
import app.zenteno.com.chatmurcianys.activities.PodEditActivity;
import app.zenteno.com.chatmurcianys.activities.PodcastActivity;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.Podcast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter {

    /**
     * Only one of these lists is set. The three-argument constructor fills items with ChatRadios
     * entries and the four-argument one fills podcasts with Podcast entries. showPodcasts decides
     * which list every lookup reads.
     */
    private List items, podcasts;

    /**
     * getItemViewType returns these, and onCreateViewHolder compares against them to choose
     * between the ad layout (0) and the group layout (1).
     */
    private final int viewTypeAd = 0, viewTypeGroup = 1;
    /**
     * editable reveals the more-options area with its edit and share buttons. showPodcasts stays
     * false after the three-argument constructor, so that path reads items.
     */
    private boolean compact, editable, showPodcasts;
    /**
     * Taken from the parent in onCreateViewHolder, so it is set before any bind runs. Binding,
     * image loads and every click handler start activities or Glide requests through it.
     */
    private Context context;

    /**
     * Radio mode: podcasts stays null and showPodcasts stays false, so the list must hold
     * ChatRadios objects for the casts in bindGroup and getItemViewType to succeed.
     */
    public GroupListAdapter(List items, boolean compact, boolean editable){
        this.items = items;
        this.compact = compact;
        this.editable = editable;
    }

    /**
     * Podcast mode: items stays null, so showPodcasts must be passed as true for getItemCount and
     * the lookups to read this list. Entries must be Podcast objects.
     */
    public GroupListAdapter(List podcasts, boolean compact, boolean editable, boolean showPodcasts){
        this.podcasts = podcasts;
        this.compact = compact;
        this.editable = editable;
        this.showPodcasts = showPodcasts;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Any value other than viewTypeAd gets the group layout. GroupViewHolder later tells the
        // two layouts apart by the root view's id.
        int layout = viewType == viewTypeAd ? R.layout.list_ad_group : R.layout.list_group;

        v = inflater.inflate(layout, parent, false);

        context = parent.getContext();

        return new GroupViewHolder(v);
    }

    /**
     * Holds views for both row layouts. Views that exist only in the other layout stay null:
     * likesText, rootCard, editButton and shareButton on ad rows, and nativeAdView on group rows.
     * Each bind path therefore touches only its own layout's fields.
     */
    static class GroupViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private TextView likesText;
        private final TextView descText;
        private final ImageView iconView, adBadgeView, logoView;
        private LinearLayout moreLayout;
        private CardView rootCard;
        private NativeAdView nativeAdView;
        private Button actionButton;
        private Button editButton;
        private ImageButton shareButton;

        GroupViewHolder(View itemView){
            super(itemView);

            // Group rows and native ad rows are inflated from different layouts
            if(itemView.getId() == R.id.lGroup_rlParent) {
                nameText = itemView.findViewById(R.id.lGroup_tvName);
                likesText = itemView.findViewById(R.id.lGroup_tvLikes);
                descText = itemView.findViewById(R.id.lGroup_tvDesc);
                iconView = itemView.findViewById(R.id.lGroup_ivIcon);
                adBadgeView = itemView.findViewById(R.id.lGroup_ivAdBadge);
                logoView = itemView.findViewById(R.id.lGroup_ivLogo);
                rootCard = itemView.findViewById(R.id.lGroup_rlParent);
                actionButton = itemView.findViewById(R.id.lGroup_btnAction);
                editButton = itemView.findViewById(R.id.lGroup_btnEdit);
                moreLayout = itemView.findViewById(R.id.lGroup_llMore);
                shareButton = itemView.findViewById(R.id.lGroup_ibShare);
            }else {
                nameText = itemView.findViewById(R.id.adGroup_tvName);
                descText = itemView.findViewById(R.id.adGroup_tvDesc);
                iconView = itemView.findViewById(R.id.adGroup_ivIcon);
                adBadgeView = itemView.findViewById(R.id.adGroup_ivAdBadge);
                logoView = itemView.findViewById(R.id.adGroup_ivLogo);
                nativeAdView = itemView.findViewById(R.id.adGroup_nvParent);
                actionButton = itemView.findViewById(R.id.adGroup_btnAction);
                moreLayout = itemView.findViewById(R.id.adGroup_llMore);

            }
        }
    }

    /**
     * Fills an ad row in three steps. It registers the headline, body, image and call-to-action
     * views with the NativeAdView, fills them from the ad, and finally hands the ad to the view
     * with setNativeAd once every asset view is in place.
     */
    private void bindNativeAd(GroupViewHolder holder, final NativeAd nativeAd) {
        holder.adBadgeView.setVisibility(View.VISIBLE);
        holder.actionButton.setVisibility(View.VISIBLE);

        holder.nativeAdView.setHeadlineView(holder.nameText);
        holder.nativeAdView.setBodyView(holder.descText);
        holder.nativeAdView.setImageView(holder.iconView);
        holder.nativeAdView.setCallToActionView(holder.actionButton);

        holder.nameText.setText(nativeAd.getHeadline());
        holder.descText.setText(nativeAd.getBody());

        // Only the first image is used. With an empty image list, no icon load is started and the
        // icon is cleared.
        if(nativeAd.getImages().size() > 0)
            Glide.with(context)
                    .load(nativeAd.getImages().get(0).getDrawable())
                    .transform(new CircleCrop())
                    .into(holder.iconView);
        else {
            // Clearing cancels any Glide load still pending on this recycled view. An earlier
            // row's image therefore cannot arrive later and overwrite the empty icon.
            Glide.with(context).clear(holder.iconView);
            holder.iconView.setImageDrawable(null);
        }

        holder.descText.setVisibility(View.VISIBLE);
        holder.iconView.setVisibility(View.VISIBLE);

        // With editable off, the more-options area is hidden, yet the call-to-action button is
        // still shown above and labelled below.
        if(editable) {
            holder.actionButton.setText(nativeAd.getCallToAction());
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.moreLayout.setVisibility(View.VISIBLE);
        }else
            holder.moreLayout.setVisibility(View.GONE);

        holder.nativeAdView.setVisibility(View.VISIBLE);

        holder.nativeAdView.setNativeAd(nativeAd);

        holder.actionButton.setText(nativeAd.getCallToAction());
    }

    /**
     * Fills one row for the entry at position in the active list. Views are recycled, so each
     * branch sets visibility and click listeners again rather than relying on inflated defaults.
     * An entry whose native ad is non-null goes to bindNativeAd, matching the ad layout that
     * getItemViewType chose for it.
     */
    public void bindGroup(GroupViewHolder holder, int position){
        if(showPodcasts){
            final Podcast podcast = (Podcast) podcasts.get(position);

            if(podcast.getNativeAd() == null) {

                // Likes are shown as a plain number; for example, 12 likes becomes the text 12.
                holder.likesText.setVisibility(View.VISIBLE);
                holder.likesText.setText(String.valueOf(podcast.getLikes()));

                if (editable) {
                    holder.moreLayout.setVisibility(View.VISIBLE);
                    holder.editButton.setVisibility(View.VISIBLE);
                    holder.shareButton.setVisibility(View.VISIBLE);

                    // The edit screen receives the podcast object and its id as separate extras.
                    holder.editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.startActivity(new Intent(context, PodEditActivity.class)
                                    .putExtra("podcast", podcast)
                                    .putExtra("id", podcast.getPid()));
                        }
                    });

                    holder.shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String podcastTitle = podcast.getTitle();

                            // Hyphens are doubled before spaces become hyphens, so original
                            // hyphens stay distinguishable: the title My-Pod Cast becomes
                            // My--Pod-Cast. Swapping the two replace calls would double the new
                            // hyphens too, giving My--Pod--Cast.
                            String shareText = "https://share-host.example/chat/p=" +
                                    podcastTitle.replace("-", "--").replace(" ", "-");

                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");

                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
                        }
                    });
                } else
                    holder.moreLayout.setVisibility(View.GONE);

                // A null icon skips Glide and shows the default podcast drawable. A non-null icon
                // that fails to load falls back to the same drawable through error.
                if(podcast.getIcon() != null){
                    Uri url = Uri.parse(podcast.getIcon());

                    Glide.with(context)
                            .load(url)
                            .transform(new CircleCrop())
                            .error(R.drawable.ic_podcast)
                            .placeholder(R.drawable.ic_podcast)
                            .into(holder.iconView);
                }else
                    holder.iconView.setImageResource(R.drawable.ic_podcast);


                holder.nameText.setText(podcast.getTitle());

                // Tapping the card opens the podcast screen with the id and the whole podcast
                // object as extras.
                holder.rootCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), PodcastActivity.class);
                        intent.putExtra("id", podcast.getPid());
                        intent.putExtra("podcast", podcast);
                        context.startActivity(intent);
                    }
                });
            }else
                bindNativeAd(holder, podcast.getNativeAd());
        }else {
            // Radio rows mirror the podcast path but fill a logo and a banner image, and they open
            // the chat screen through openRadio.
            final ChatRadios chatRadios = (ChatRadios) items.get(position);

            if (chatRadios.getNativeAd() == null) {

                holder.likesText.setVisibility(View.VISIBLE);
                holder.likesText.setText(String.valueOf(chatRadios.getNumLikes()));

                if (editable) {
                    holder.moreLayout.setVisibility(View.VISIBLE);
                    holder.editButton.setVisibility(View.VISIBLE);
                    holder.shareButton.setVisibility(View.VISIBLE);

                    holder.editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.startActivity(new Intent(context, EditRadioActivity.class)
                                    .putExtra("chatRadios", chatRadios));
                        }
                    });

                    holder.shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String radioName = chatRadios.getRadio_Name();

                            // Uses the same share-link encoding as podcasts, without the p=
                            // segment in the path; for example, Radio-One FM becomes
                            // Radio--One-FM.
                            String shareText = "https://share-host.example/chat/" +
                                    radioName.replace("-", "--").replace(" ", "-");

                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");

                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
                        }
                    });
                } else
                    holder.moreLayout.setVisibility(View.GONE);

                holder.logoView.setVisibility(View.VISIBLE);

                // Radio images load with the application Context, so these requests follow the app
                // lifecycle rather than the screen's.
                if(chatRadios.getRadio_image() != null)

                    Glide.with(context.getApplicationContext())
                            .load(chatRadios.getRadio_image())
                            .transform(new CircleCrop())
                            .placeholder(R.drawable.ic_radio_icon)
                            .error(R.drawable.ic_radio_icon)
                            .into(holder.logoView);
                else
                    holder.logoView.setImageResource(R.drawable.ic_radio_icon);

                // With a banner, the image is circle-cropped into the icon view. Without one, the
                // sound wave drawable is loaded untransformed.
                if(chatRadios.getBanner() != null)
                    Glide.with(context.getApplicationContext())
                        .load(chatRadios.getBanner() != null ? chatRadios.getBanner() : R.drawable.ic_sound_wave)
                        .transform(new CircleCrop())
                        .placeholder(R.drawable.ic_sound_wave)
                        .error(R.drawable.ic_sound_wave)
                        .into(holder.iconView);
                else
                    Glide.with(context.getApplicationContext())
                            .load(R.drawable.ic_sound_wave)
                            .dontTransform()
                            .placeholder(R.drawable.ic_sound_wave)
                            .into(holder.iconView);

                holder.nameText.setText(chatRadios.getRadio_Name());

                // The lambda captures this bind's chatRadios, so a recycled row opens whichever
                // radio it was last bound to.
                holder.rootCard.setOnClickListener(v -> openRadio(chatRadios, v));
            } else
                bindNativeAd(holder, chatRadios.getNativeAd());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates GroupViewHolder instances.
        bindGroup((GroupViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Counts only the list selected by showPodcasts; the other list is null.
        return showPodcasts ? podcasts.size() : items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id returned is the row's view type, 0 or 1, and every row of the same kind shares it.
        boolean isGroup = showPodcasts ? ((Podcast)podcasts.get(position)).getNativeAd() == null :
                ((ChatRadios) items.get(position)).getNativeAd() == null;

        return isGroup ? viewTypeGroup : viewTypeAd;
    }

    @Override
    public int getItemViewType(int position) {
        // An entry is an ad row exactly when getNativeAd is non-null. getItemId and bindGroup
        // repeat the same test, so the layout, the id and the bind path agree.
        boolean isGroup = showPodcasts ? ((Podcast)podcasts.get(position)).getNativeAd() == null :
                ((ChatRadios) items.get(position)).getNativeAd() == null;

        return isGroup ? viewTypeGroup : viewTypeAd;
    }

    /**
     * Passes the radio's id, name, stream and image as separate string extras to the chat screen.
     */
    private void openRadio(ChatRadios item, View v){
        Intent chatActivities = new Intent(v.getContext(), ChatRadioActivities.class);

        String above_id = item.getRadio_ID();
        String above_name = item.getRadio_Name();
        String above_url = item.getRadio_Stream();
        String above_image = item.getRadio_image();

        chatActivities.putExtra("RadioId", above_id);
        chatActivities.putExtra("RadioName", above_name);
        chatActivities.putExtra("RadioStream", above_url);
        chatActivities.putExtra("RadioImage", above_image);

        // The banner extra is added only when present, so the receiving screen sees no banner key
        // for radios without one.
        if(item.getBanner() != null)
            chatActivities.putExtra("banner", item.getBanner());

        context.startActivity(chatActivities);
    }
}
