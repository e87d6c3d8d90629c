/*
 * Lets a user pick a gift tile in a bottom sheet, pay for it in coins and hand it to
 * MyUploadService for sending. Values from readArguments feed listenToBalance, which keeps balance
 * and its label in step with the database and also tracks a gift alert Note for the receiver and
 * group. Tapping a tile compares its cost from getGiftValue with balance, then selectGift builds
 * the Gift and shows the confirm row. The send button notifies GiftListener and starts the
 * service. A local broadcast receiver, registered between onStart and onStop, closes the sheet
 * when a broadcast carries key "gift".
 */
package app.chat.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Gift;
import app.zenteno.com.chatmurcianys.classes.Note;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import app.zenteno.com.chatmurcianys.enums.GiftType;

import java.util.ArrayList;
import java.util.List;

public class SelectGiftDialog extends BottomSheetDialogFragment {
    
    private View rootView;
    private Context context;
    /**
     * Built by selectGift on each accepted tile tap. It stays null until then, and while it is
     * null sendGift does nothing.
     */
    private Gift selectedGift;

    /**
     * Index into giftViews of the highlighted tile. -1 means none, so there is no previous
     * background to reset.
     */
    private int selectedIndex = -1;
    /**
     * The LinearLayout children of giftsLayout, in layout order. That order maps each tile to its
     * price in getGiftValue.
     */
    private List giftViews;
    public SelectGiftDialog() { }

    private BroadcastReceiver receiver;
    private GiftListener listener;

    private ImageButton backButton;
    private Button sendButton;
    private ImageView giftImage;
    private TextView giftValue;
    private LinearLayout giftsLayout;
    private LinearLayout confirmLayout;
    private LinearLayout rechargeLayout;
    private ProgressBar progressBar;

    private Button rechargeButton;
    private TextView balanceText;

    private ValueEventListener giftAlertListener;
    /**
     * Path of the receiver's gift alert for this group. It and its listener stay null when
     * receiverId or groupId is missing.
     */
    private DatabaseReference giftAlertRef;

    private ValueEventListener balanceListener;
    private DatabaseReference balanceRef;

    /**
     * Latest gift alert read for the receiver and group, or null if there is none. It is forwarded
     * with the upload.
     */
    private Note alertNote;

    /**
     * -1 means the balance is not yet known. While it stays -1, every tile tap fails the balance
     * >= cost check.
     */
    private long balance = -1;
    private String userId;
    private String userName;
    private String receiverId;
    private String receiverName;
    private String groupId;
    private String icon;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflated once and kept in rootView, so later calls reuse the same view tree and bound
        // fields.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_select_gift_dialog,
                    container, false);

        if (container != null)
            context = container.getContext();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each listener is removed only if it was registered. giftAlertListener stays null when
        // receiverId or groupId was missing.
        if (balanceListener != null)
            balanceRef.removeEventListener(balanceListener);
        if (giftAlertListener != null)
            giftAlertRef.removeEventListener(giftAlertListener);
    }

    @Override
    public int getTheme() { return R.style.CustomBottomSheetDialogTheme; }

    @Override
    public void onStart() {
        super.onStart();

        // createReceiver reuses an existing instance, so repeated start and stop cycles register
        // and unregister the same receiver object. The filter comes from MyUploadService.
        createReceiver();
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver,
                        MyUploadService.buildStatusFilter()
                );
    }

    @Override
    public void onStop() {
        super.onStop();

        if (receiver != null)
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(receiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters here: the arguments supply userId, receiverId and groupId for the database
        // paths, and bindViews must run before listenToBalance and initListeners touch the views.
        readArguments();
        bindViews();
        listenToBalance();
        initListeners();
    }

    private void listenToBalance() {
        balanceRef = FirebaseDatabase.getInstance("https://realtime-db.example/")
                .getReference()
                .child("balance")
                .child(userId)
                .child("coin");

        balanceListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                // A missing or null coin value counts as zero, so an absent balance shows 0 rather
                // than staying at -1. Otherwise the stored value is cast straight to long.
                if (!s.exists() || s.getValue() == null)
                    balance = 0;
                else
                    balance = (long) s.getValue();

                balanceText.setText(String.valueOf(balance));
            }

            @Override
            public void onCancelled(DatabaseError d) { }
        };

        balanceRef.addValueEventListener(balanceListener);

        // The sender name is fetched once, and only when the arguments did not supply it. It
        // reaches userName asynchronously, so a gift built before it arrives carries a null name.
        if (userName == null) {
            FirebaseDatabase.getInstance()
                    .getReference()
                    .child("Users")
                    .child(userId)
                    .child("info")
                    .child("name")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot s) {
                            if (s.exists())
                                userName = s.getValue(String.class);
                        }

                        @Override
                        public void onCancelled(DatabaseError d) {

                        }
                    });
        }

        // Without a receiver or a group there is no alert path, so the alert listener is skipped.
        if (receiverId == null || groupId == null)
            return;

        giftAlertRef = FirebaseDatabase.getInstance()
                .getReference()
                .child("giftAlert")
                .child(receiverId)
                .child(groupId);

        giftAlertListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot s) {
                // Replaced on every change, so sendGift forwards whichever alert was read last.
                if (s.exists())
                    alertNote = s.getValue(Note.class);
                else
                    alertNote = null;
            }

            @Override
            public void onCancelled(DatabaseError d) { }
        };

        giftAlertRef.addValueEventListener(giftAlertListener);
    }

    private void readArguments() {
        if (getArguments() == null)
            return;

        userId = getArguments().getString("userId");
        groupId = getArguments().getString("groupId");

        // Execution continues after dismiss, so the remaining fields below are still read.
        if (groupId == null)
            dismiss();

        // -1 when the caller passed no balance. bindViews then leaves the label untouched until
        // the database listener answers.
        balance = getArguments().getLong("balance", -1);

        // Fallbacks in order: the argument, then the id from AppUtils, then the signed-in Firebase
        // uid.
        if (userId == null) {
            userId = AppUtils.getUserId(context);

            if (userId == null)
                userId = FirebaseAuth.getInstance().getUid();
        }

        userName = getArguments().getString("name", null);
        receiverId = getArguments().getString("receiverId", null);
        receiverName = getArguments().getString("receiverName", null);
        icon = getArguments().getString("icon", null);

        if (receiverId == null || receiverName == null)
            dismiss();
    }

    private void createReceiver() {
        if (receiver != null)
            return;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a broadcast with an action and a key extra equal to "gift" closes the
                // sheet. Other broadcasts are ignored.
                if (intent.getAction() != null &&
                        intent.hasExtra("key")) {
                    String s = intent.getStringExtra("key");

                    if (s != null && s.equals("gift")) {
                        dismiss();
                    }
                }
            }
        };
    }


    /**
     * Click to recharge coins. Opens the coin list dialog.
     * */
    private void onRechargeClicked(View v) {
        // Passes the current balance, which is still -1 if neither the arguments nor the database
        // have supplied one.
        CoinListDialog.newInstance(userId, groupId, balance)
                .show(getChildFragmentManager(), "dialog");
    }

    private void onBackClicked(View v) {
        dismiss();
    }

    private void initListeners() {
        // Only LinearLayout children become tiles and other children are skipped, so a tile index
        // can differ from its child index.
        int giftsLayoutCount = giftsLayout.getChildCount();

        giftViews = new ArrayList<LinearLayout>();

        Log.d("SelectGiftDialogFrag", "initListeners: count: " + giftsLayoutCount);

        for (int i = 0; i < giftsLayoutCount; i++) {
            View v = giftsLayout.getChildAt(i);

            if (v instanceof LinearLayout)
                giftViews.add((LinearLayout) v);
        }

        // Example: with four tiles, index 2 gets cost 500. A fifth tile would get cost 0 from the
        // default branch.
        for (int i = 0; i < giftViews.size(); i++) {
            long giftValue = getGiftValue(i);

            setGiftClickListener(((LinearLayout) giftViews.get(i)), giftValue, i);
        }

        sendButton.setOnClickListener(v -> {
            onSendClicked(v);
        });

        rechargeButton.setOnClickListener(v -> {
            onRechargeClicked(v);
        });

        backButton.setOnClickListener(v -> {
            onBackClicked(v);
        });
    }

    private long getGiftValue(int index) {
        // The price comes from the tile's position alone, so reordering the tiles in the layout
        // changes which tile costs what.
        switch (index) {
            case 0 : return 1;
            case 1 : return 100;
            case 2 : return 500;
            case 3 : return 1000;
            default: return 0;
        }
    }

    private void setGiftClickListener(LinearLayout layout, long value, int index) {
        // The lambda captures value and index, so each tile keeps reporting the price fixed when
        // the listeners were set.
        layout.setOnClickListener(v -> {
            onGiftClicked(value, layout, index, v);
        });
    }

    private void bindViews() {
        backButton = rootView.findViewById(R.id.selGift_ibBack);
        giftsLayout = rootView.findViewById(R.id.selGift_llDefGifts);

        giftImage = rootView.findViewById(R.id.selGift_ivGift);
        giftValue = rootView.findViewById(R.id.selGift_tvGiftValue);
        balanceText = rootView.findViewById(R.id.selGift_tvBalance);

        rechargeButton = rootView.findViewById(R.id.selGift_btnRecharge);
        sendButton = rootView.findViewById(R.id.selGift_btnSend);

        confirmLayout = rootView.findViewById(R.id.selGift_llConfirm);
        rechargeLayout = rootView.findViewById(R.id.selGift_llRecharge);

        progressBar = rootView.findViewById(R.id.selGift_progress);

        // Shows the balance passed in the arguments right away, before the database listener
        // answers.
        if (balance != -1)
            balanceText.setText(String.valueOf(balance));
    }

    /**
     * Click to confirm gift selection.
     * */
    private void onSendClicked(View v) {
        // The listener, if any, is told before the upload starts. With nothing selected it receives
        // null, and sendGift does nothing.
        if (listener != null)
            listener.onGiftSelected(selectedGift);
        sendGift();
    }


    /**
     * Select gift. Update selected layout background and
     * store the selected gift to send later to fb.
     * @param txtResId - the clicked gift layout. Its background is set to the
     *                 selected border, and the previously selected layout gets
     *                 its default background back.
     * @param index - gift layout index.
     * */
    private void selectGift(LinearLayout txtResId, long cost, int index) {
        // A fresh ruby Gift is built on every accepted tap, even on the tile already selected, so
        // it picks up the current userName and cost.
        selectedGift = new Gift(userId, userName, receiverId, receiverName, groupId, GiftType.RUBY.name(), "ruby", cost);
        selectedGift.setPfp(icon);
        
        // Visual changes run only when the tapped tile differs from the current one. Tapping the
        // same tile again leaves the highlight and animation as they are.
        if (selectedIndex != index && index < giftViews.size()) {
            txtResId.setBackground(AppCompatResources.getDrawable(context,
                    R.drawable.rounded_border_tv));

            // Resets the previous tile to its default background before selectedIndex moves.
            if (selectedIndex != -1)
                ((LinearLayout) giftViews.get(selectedIndex))
                        .setBackground(AppCompatResources.getDrawable(context,
                                R.drawable.button_trans_bry_state_bkg));

            if (confirmLayout.getVisibility() == View.GONE)
                confirmLayout.setVisibility(View.VISIBLE);

            YoYo.with(Techniques.FlipInX)
                    .duration(700)
                    .playOn(confirmLayout);

            giftValue.setText(String.valueOf(cost));

            //Set gift color
            switch (index) {
                // Tints the gift image to match the tile. An index above 3 keeps whatever tint was
                // set before.
                case 0: giftImage.setColorFilter(
                        ContextCompat.getColor(context, R.color.white),
                        PorterDuff.Mode.MULTIPLY); break;

                case 1: giftImage.setColorFilter(
                        ContextCompat.getColor(context, R.color.green),
                        PorterDuff.Mode.MULTIPLY); break;

                case 2: giftImage.setColorFilter(
                        ContextCompat.getColor(context, R.color.colorPrimary),
                        PorterDuff.Mode.MULTIPLY); break;

                case 3: giftImage.setColorFilter(
                        ContextCompat.getColor(context, R.color.blue),
                        PorterDuff.Mode.MULTIPLY); break;
            }
        }

        // Updated even when the index did not change, so the next tap is compared against this
        // tile.
        selectedIndex = index;
    }

    /**
     * On gift click, first check if there are enough coins to select the gift, if not, error.
     * */
    private void onGiftClicked(long cost, LinearLayout txtResId, int index, View v) {
        // Example: with balance 250, the 100-coin tile is selected, while the 500-coin tile shows
        // the toast and pulses the recharge row.
        if (balance >= cost)
            selectGift(txtResId, cost, index);
        else {
            String toast = getString(R.string.not_enough_coins);
            Toast.makeText(context,
                    toast, Toast.LENGTH_SHORT).show();

            YoYo.with(Techniques.Pulse)
                    .duration(700)
                    .playOn(rechargeLayout);
        }

    }

    /**
     * Starts the service to send the gift to fb.
     * */
    private void sendGift() {
        // With nothing selected, no service starts and the progress bar stays hidden. Once shown,
        // the progress bar is not hidden again by this class.
        if (selectedGift != null) {
            context.startService(new Intent(context, MyUploadService.class)
                    .putExtra("gift", selectedGift)
                    .putExtra("userId", userId)
                    .putExtra("name", userName)
                    .putExtra("receiverId", receiverId)
                    .putExtra("receiverName", receiverName)
                    .putExtra("groupId", groupId)
                    .putExtra("alert", alertNote)
                    .putExtra("uploadType", "gift")
                    .setAction("action_upload"));

            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new gift dialog fragment,
     * inits variables and attaches GiftListener.
     * */
    public static SelectGiftDialog newInstance(String userId, String userName,
                                               String icon, String receiverId,
                                               String receiverName, String groupId,
                                               long balance, GiftListener listener)
    {

        // The listener goes through the constructor, while everything else travels in the
        // arguments Bundle that readArguments reads. A recreated instance keeps the arguments but
        // loses the listener.
        SelectGiftDialog frag = new SelectGiftDialog(listener);

        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putString("name", userName);
        args.putString("icon", icon);
        args.putString("receiverId", receiverId);
        args.putString("receiverName", receiverName);
        args.putString("groupId", groupId);
        args.putLong("balance", balance);

        frag.setArguments(args);
        return frag;
    }

    public SelectGiftDialog(GiftListener listener) { this.listener = listener; }

    public interface GiftListener {
        void onGiftSelected(Gift gift);
    }
}
