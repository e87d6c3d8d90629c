/*
 * Shows license entries as tappable cards. For each position, the name comes from the licenses
 * list, while the type and link come from two string resource arrays at the same index. All three
 * must therefore stay in the same order, and both arrays must hold at least as many entries as
 * licenses. Tapping a card opens its link through the hosting activity with an ACTION_VIEW intent.
 */
package adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AboutActivity;

import java.util.Arrays;
import java.util.List;

public class LicenseAdapter extends RecyclerView.Adapter {
    private List licenses;
    private AboutActivity activity;
    private List licenseTypes;
    private List licenseLinks;

    public LicenseAdapter(List licenses, AboutActivity activity) {
        this.licenses = licenses;
        this.activity = activity;
        loadLicenses();
    }

    /**
     * Both arrays are read once at construction, so later changes to licenses are not matched by
     * new types or links.
     */
    private void loadLicenses() {
        licenseTypes = Arrays.asList(activity.getResources().getStringArray(R.array.licenses_type));
        licenseLinks = Arrays.asList(activity.getResources().getStringArray(R.array.licenses_link));
    }

    @Override
    public LicenseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.list_item_license, viewGroup, false);
        return new LicenseViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return licenses.size();
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the stable id.
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        // Every position gets its own view type, so RecyclerView reuses a holder only for the same
        // position.
        return i;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLicense((LicenseViewHolder) holder, position);
    }

    public void bindLicense(LicenseViewHolder holder, int position) {
        final String licenseName = (String) licenses.get(position);
        holder.nameView.setText(licenseName);
        holder.typeView.setText((String) licenseTypes.get(position));
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is captured at bind time, and the link string is parsed only when
                // the card is tapped.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((String) licenseLinks.get(position)))));
            }
        });
    }

    class LicenseViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nameView;
        TextView typeView;

        LicenseViewHolder(View v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.license_cvParent);
            nameView = (TextView) v.findViewById(R.id.license_tvName);
            typeView = (TextView) v.findViewById(R.id.license_tvType);
        }
    }
}
