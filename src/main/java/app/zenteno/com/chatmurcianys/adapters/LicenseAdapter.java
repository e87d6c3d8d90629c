/*
 * Shows a list of licences, each row with a name and a type, and opens the licence's link when its
 * card is tapped. The names come from the caller, while the types and links come from two resource
 * arrays read through the AboutActivity. All three are matched by index.
 */
package app.zenteno.com.chatmurcianys.adapters;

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

public class LicenseAdapter extends RecyclerView.Adapter<LicenseAdapter.LicenseViewHolder> {

    /**
     * These are parallel lists in which entry i of each one describes the same licence. The name
     * list sets the item count, so both resource arrays need at least that many entries.
     */
    private List<String> licenceNameList, licenseTypeList, licenseLinkList;
    private AboutActivity aboutActivity;

    public LicenseAdapter(List<String> licenceNameList, AboutActivity aboutActivity) {
        this.licenceNameList = licenceNameList;
        this.aboutActivity = aboutActivity;
        initializeLists();
    }

    private void initializeLists() {
        // Runs from the constructor, so the resource lists are filled before any bind reads them.
        licenseTypeList = Arrays.asList(aboutActivity.getResources().getStringArray(R.array.licenses_type));
        licenseLinkList = Arrays.asList(aboutActivity.getResources().getStringArray(R.array.licenses_link));
    }

    @Override
    public LicenseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_license, parent, false);
        return new LicenseViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LicenseViewHolder holder, final int position) {
        holder.tvLicenseName.setText(licenceNameList.get(position));
        holder.tvLicenseType.setText(licenseTypeList.get(position));
        holder.cvParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the link through an ACTION_VIEW intent, started from the activity. It uses
                // the position captured when the row was bound.
                aboutActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(licenseLinkList.get(position))));
            }
        });
    }

    @Override
    public int getItemCount() {
        return licenceNameList.size();
    }

    class LicenseViewHolder extends RecyclerView.ViewHolder {

        TextView tvLicenseName, tvLicenseType;
        CardView cvParent;

        LicenseViewHolder(View itemView) {
            super(itemView);
            cvParent = itemView.findViewById(R.id.license_cvParent);
            tvLicenseName = itemView.findViewById(R.id.license_tvName);
            tvLicenseType = itemView.findViewById(R.id.license_tvType);
        }
    }

    /**
     * The item id is simply the row's position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
