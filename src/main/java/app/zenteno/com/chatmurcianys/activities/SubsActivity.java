/*
 * Shows a signed-in user the "chatm_pro" subscription, sells it through Google Play Billing and
 * mirrors the result into Firebase Realtime Database. Start-up is a chain of asynchronous steps:
 * resolve the user id, connect the billing client, fetch the product details, then listen on the
 * user's cmPro node. The first snapshot from that node restores existing purchases and only then
 * wires the buttons. A completed purchase is acknowledged and written to cmPro and to a purchase
 * list, and BalanceUpdater then adds 50 to the user's coin balance. Callbacks that touch views are
 * posted to the UI thread and skipped once the activity is finishing.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import com.google.common.collect.ImmutableList;

public class SubsActivity extends AppCompatActivity {

    /**
     * Points at cmPro/<userId>. A node there means the user is treated as pro, and the listener on
     * it drives the plan buttons.
     */
    private DatabaseReference proRef;
    private View loadingView;
    private TextView loadingText;
    private Button freeButton, upgradeButton;
    /**
     * Kept so that onDestroy can detach it. It stays null until product details have arrived.
     */
    private ValueEventListener proListener;
    private BillingClient billingClient;
    private PurchasesUpdatedListener purchaseListener;
    private String userId;
    /**
     * Set from the first product-details result. Upgrade clicks do nothing while it is null.
     */
    private ProductDetails proDetails;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subs);
        setupActionBar();
        loadUserId();
        // without a user there is nothing to load
        if (isFinishing()) {
            return;
        }
        // Order matters: initDatabase needs userId, and setupBilling starts the asynchronous chain
        // that later uses proRef and the views found here.
        findViews();
        initDatabase();
        setupBilling();
    }


    /**
     * The free button is enabled only while the user is pro (see updatePlanButtons), so this
     * dialog is the way to leave the subscription.
     */
    private void onFreeClicked(View v) {
        showTutorialDialog();
    }

    private void showTutorialDialog() {
        View dialogView = View.inflate(this, R.layout.alert_tutorial, null);
        TextView tvTitle = dialogView.findViewById(R.id.alertTutor_tvTitle);
        TextView tvMessage = dialogView.findViewById(R.id.alertTutor_tvMessage);
        Button alertTutor_btnRed = dialogView.findViewById(R.id.alertTutor_btnRed);
        Button alertTutor_btnBlue = dialogView.findViewById(R.id.alertTutor_btnBlue);

        tvTitle.setText(getString(R.string.confirm));
        tvMessage.setText(getString(R.string.cancel_pro_sub));

        // Avoids showing a dialog for an activity that is already being closed.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.create();
            AlertDialog dialog;
            dialog = builder.show();
            dialog.setCancelable(false);
            Window dialogWindow = dialog.getWindow();
            // The transparent window background lets the inflated layout's own shape show instead
            // of the default dialog frame.
            Objects.requireNonNull(dialogWindow).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The listeners are attached after show() because they need the dialog instance in
            // order to dismiss it.
            alertTutor_btnRed.setOnClickListener(view -> dismissDialog(dialog, view));
            alertTutor_btnBlue.setOnClickListener(view -> openSubscriptionManagement(dialog, view));
        }
    }

    private static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    private void loadUserId() {
        // An explicit "uid" extra takes precedence, and AppUtils is consulted only when the extra
        // is absent.
        userId = getIntent().getStringExtra("uid");
        if (userId == null) userId = AppUtils.getUserId(this);
        // An empty id is treated like a missing one. finish() only marks the activity, which is
        // why onCreate checks isFinishing afterwards.
        if (userId == null || userId.isEmpty()) {
            finish();
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Only purchases in the PURCHASED state that are not yet acknowledged go further. Pending
        // or already acknowledged purchases are left alone, and savePurchase runs only after Play
        // confirms the acknowledgement.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The response may arrive off the main thread, and savePurchase
                            // updates views, so it is posted to the UI thread.
                            if (!isFinishing()) runOnUiThread(() -> savePurchase(purchase));
                        }
                    }
                });

            }
        }
    }

    private void setupBilling() {
        // Receives the result of launchBillingFlow. An OK code with a list shows the overlay and
        // acknowledges each purchase. A cancel gives a short notice. Any other code, or OK with a
        // null list, shows the generic error.
        purchaseListener = (billingResult, purchases) -> {
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            showProcessing();
                            for (Purchase purchase : purchases) {
                                acknowledgePurchase(purchase);
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            showMessage(getString(R.string.purchase_cancelled), Toast.LENGTH_SHORT);
                        } else {
                            showMessage(getString(R.string.error_message), Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        };

        // Pending purchases are accepted here, but acknowledgePurchase ignores them until their
        // state becomes PURCHASED.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();

        startBillingConnection();
    }

    private void initDatabase() {
        FirebaseDatabase database = FirebaseDatabase.getInstance("https://sample-project.example/");
        DatabaseReference baseRef = database.getReference();
        DatabaseReference cmProRef = baseRef.child("cmPro");
        // Each user's pro record lives at cmPro/<userId>. savePurchase writes it, and
        // restorePurchases deletes it.
        proRef = cmProRef.child(userId);
    }


    /**
     * Called only after the first cmPro snapshot, so taps cannot act before the plan state and
     * product details are known.
     */
    private void setupClickListeners() {
        upgradeButton.setOnClickListener(this::onUpgradeClicked);
        freeButton.setOnClickListener(this::onFreeClicked);
    }

    private void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.subscriptions));
        }
    }

    private void findViews() {
        freeButton = findViewById(R.id.subs_btnFree);
        upgradeButton = findViewById(R.id.subs_btnUpgradePro);
        loadingView = findViewById(R.id.subs_inLoad);
        // The status text sits inside the included loading view, so it is looked up there rather
        // than in the activity layout.
        loadingText = loadingView.findViewById(R.id.alertLoader_tvMsg);
    }


    private void openSubscriptionManagement(AlertDialog dialog, View v) {
        dialog.dismiss();

        String productId = "chatm_pro";

        // MessageFormat fills {0} with the product id and {1} with the package name, which opens
        // the Play Store subscription page for this product and app.
        String url = MessageFormat.format("https://play.google.com/store/account/subscriptions?sku={0}&package={1}", productId, getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    private void onUpgradeClicked(View v) {
        // Taps before the details query succeeds are ignored.
        if (proDetails != null) {
            launchBillingFlow();
        }
    }

    /**
     * The trailing Void only carries the success-listener argument through and is never read.
     */
    private void addCoinsToBalance(DatabaseReference coinRef, DatabaseReference purchaseRef,
                                   String purchaseId, Void unused) {
        loadingText.setText(getString(R.string.updating_balance));
        // The handler receives the purchase list reference and key so that, when the transaction
        // completes, it can mark that entry as added.
        coinRef.runTransaction(new BalanceUpdater(this, purchaseRef, purchaseId));
    }

    private void savePurchaseRecord(String productId, Purchase purchase, DatabaseReference walletRef,
                                    String uid, DatabaseReference coinRef, Void unused) {
        // Runs only after savePurchase's write to proRef has succeeded, and adds the flag to that
        // record.
        proRef.child("added").setValue(true);
        // Unlike savePurchase's record, this one has the fixed product "chatm_pro" and "50" as
        // strings in its last two positions. The 50 matches the amount BalanceUpdater adds.
        app.zenteno.com.chatmurcianys.classes.Purchase purchaseRecord =
                new app.zenteno.com.chatmurcianys.classes.Purchase(
                        userId, productId, purchase.getPurchaseToken(), "chatm_pro", String.valueOf(50));
        // Here uid is the pushed key from savePurchase, not the user id, so the record lands at
        // purchase/<userId>/coin/<key>. Coins are added only after this write succeeds.
        walletRef.child(uid).setValue(purchaseRecord).addOnSuccessListener(unused1 -> {
            addCoinsToBalance(coinRef, walletRef, uid, unused1);
        });
    }


    /**
     * Package-private and final so that BalanceUpdater can call it after the balance transaction.
     */
    final void playIntroVideo() {
        // Builds an android.resource URI from the package name and a fixed number.
        String videoUrl = "android.resource://" + getPackageName() + "/2131886088";
        ExoPlayer player = new ExoPlayer.Builder(this).build();
        // No field keeps the player, so these callbacks are the only place it is released.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.Listener.super.onPlaybackStateChanged(playbackState);
                // release the player once playback has ended
                if (playbackState == 4) {
                    player.release();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                player.release();
            }
        });
        player.setMediaItem(MediaItem.fromUri(Uri.parse(videoUrl)));
        player.prepare();
        player.setPlayWhenReady(true);

    }

    private void launchBillingFlow() {
        // Uses the first subscription offer, so getSubscriptionOfferDetails must return a
        // non-empty list here.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams
                                .newBuilder()
                                .setProductDetails(proDetails)
                                .setOfferToken(proDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                .build()))
                .build();
        BillingResult result = billingClient.launchBillingFlow(this, billingFlowParams);
        // OK only means the Play purchase screen opened. The actual purchase result arrives later
        // in purchaseListener.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            showPurchaseStarting();
        } else {
            Toast.makeText(this, getString(R.string.error_purchase_start), Toast.LENGTH_SHORT).show();
        }
    }

    private void queryProDetails() {
        ImmutableList<QueryProductDetailsParams.Product> productList =
                ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("chatm_pro")
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                // A non-OK code or an empty list leaves nothing to sell, so the activity shows an
                // error and closes.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only one product was requested, so the first entry is it.
                                // observeProState starts only now, so the buttons are never wired
                                // without product details.
                                proDetails = productDetailsList.get(0);
                                observeProState();
                            }
                        });
                    }
                } else {
                    showMessage(getString(R.string.error_message), Toast.LENGTH_SHORT);
                    finish();
                }
            }
        });
    }

    /**
     * When pro, upgrade is disabled as the current plan and free is enabled to open the cancel
     * dialog. Otherwise the roles are reversed.
     */
    private void updatePlanButtons(boolean isPro) {
        if (isPro) {
            upgradeButton.setEnabled(false);
            upgradeButton.setText(getString(R.string.current_plan));
            // Index 2 of getCompoundDrawables is the right-hand drawable, so each button's layout
            // must define one for these tint calls.
            Drawable upgradeIcon = DrawableCompat.wrap(upgradeButton.getCompoundDrawables()[2]);
            DrawableCompat.setTint(upgradeIcon, getResources().getColor(R.color.m_gray));
            freeButton.setEnabled(true);
            freeButton.setText(getString(R.string.activate_plan));
            freeButton.setTextColor(getResources().getColor(R.color.text_gray));
            Drawable freeIcon = DrawableCompat.wrap(freeButton.getCompoundDrawables()[2]);
            DrawableCompat.setTint(freeIcon, getResources().getColor(R.color.m_green));
        } else {
            upgradeButton.setEnabled(true);
            upgradeButton.setText(getString(R.string.activate_plan));
            Drawable upgradeIcon = DrawableCompat.wrap(upgradeButton.getCompoundDrawables()[2]);
            DrawableCompat.setTint(upgradeIcon, getResources().getColor(R.color.d_blue));
            freeButton.setEnabled(false);
            freeButton.setText(getString(R.string.current_plan));
            freeButton.setTextColor(getResources().getColor(R.color.m_gray));
            Drawable freeIcon = DrawableCompat.wrap(freeButton.getCompoundDrawables()[2]);
            DrawableCompat.setTint(freeIcon, getResources().getColor(R.color.m_gray));
        }
    }

    private void showProcessing() {
        loadingText.setText(getString(R.string.processing));
        loadingView.setVisibility(View.VISIBLE);
    }


    private void showPurchaseStarting() {
        loadingText.setText(getString(R.string.processing));
        loadingView.setVisibility(View.VISIBLE);
    }


    /**
     * Also hides the loading overlay, so every message ends the busy state. It is package-private
     * and final so BalanceUpdater can use it.
     */
    final void showMessage(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
        loadingView.setVisibility(View.GONE);
    }

    private void showSavingTransaction() {
        loadingText.setText(getString(R.string.saving_transaction));
        loadingView.setVisibility(View.VISIBLE);
    }


    /**
     * Writes the pro record first, then the purchase entry, then the balance, with each step in
     * the success listener of the one before, so a failed write stops the chain at that step.
     */
    private void savePurchase(Purchase purchase) {
        showSavingTransaction();
        // Only the first product of the purchase is recorded.
        String productId = purchase.getProducts().get(0);
        String purchaseToken = purchase.getOrderId();
        app.zenteno.com.chatmurcianys.classes.Purchase purchaseRecord =
                new app.zenteno.com.chatmurcianys.classes.Purchase(
                        userId, productId, purchase.getPurchaseToken(), userId, purchaseToken);
        // Marks the record active using the purchase time from Play, in milliseconds.
        purchaseRecord.setActive(purchase.getPurchaseTime());

        FirebaseDatabase walletDb = FirebaseDatabase.getInstance("https://sample-project.example/");
        DatabaseReference walletRootRef = walletDb.getReference();
        DatabaseReference walletRef = walletRootRef.child("purchase").child(userId).child("coin");
        DatabaseReference coinRef = walletRootRef.child("balance").child(userId).child("coin");

        // push().getKey() generates a unique key locally without writing anything. It becomes the
        // id of this purchase's entry in the list.
        String purchaseId = walletRef.push().getKey();

        // Without a key no entry path can be built, so the chain is not started.
        if (purchaseId != null) {
            proRef.setValue(purchaseRecord).addOnSuccessListener(unused1 -> {
                savePurchaseRecord(productId, purchase, walletRef, purchaseId, coinRef, unused1);
            });
        } else {
            showMessage(getString(R.string.error_message), Toast.LENGTH_SHORT);
        }
    }


    @Override
    public void onBackPressed() {
        // When this is the only activity in its task, back opens DrawerActivity instead of leaving
        // the app. CLEAR_TOP closes anything above an existing DrawerActivity.
        if (isTaskRoot()) {
            Intent i = new Intent(SubsActivity.this, DrawerActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // proListener stays null if the chain never reached observeProState. Detaching it stops
        // snapshots from reaching the views of a destroyed activity.
        if (proListener != null) {
            proRef.removeEventListener(proListener);
        }
        // billingClient is null when onCreate returned early for a missing user.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, consuming it even when it is not home.
        return true;
    }

    private void observeProState() {
        // isFirstListen belongs to this listener instance, so restore and button wiring happen
        // once, and later snapshots only refresh the buttons.
        proListener = proRef.addValueEventListener(new ValueEventListener() {
            boolean isFirstListen = true;

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                updatePlanButtons(snapshot.exists());
                if (isFirstListen) {
                    isFirstListen = false;
                    Log.d("SubsActivity", "Billing subs: starting listeners");
                    // Passes whether a cmPro node existed so that restore knows if there is a
                    // record to remove.
                    restorePurchases(snapshot.exists());
                    setupClickListeners();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                //no code needed
            }
        });
    }


    /**
     * Reconciles Play's subscription purchases with the cmPro record and the local product state
     * kept by AppUtils.
     */
    private void restorePurchases(boolean isPro) {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // An empty list means Play reports no subscription, so the cmPro node and the
                    // local product state are cleared.
                    if (list.isEmpty()) {
                        proRef.removeValue();
                        AppUtils.clearProduct(SubsActivity.this, "chatm_pro");

                    } else {
                        for (Purchase purchase : list) {
                            int purchaseState = purchase.getPurchaseState();
                            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                if (!purchase.isAcknowledged()) {
                                    // This goes through the same acknowledge-and-save path as a
                                    // new purchase, so cmPro is rewritten and 50 coins are added
                                    // through BalanceUpdater.
                                    acknowledgePurchase(purchase);
                                } else {
                                    AppUtils.setProductActive(SubsActivity.this, "chatm_pro", true);
                                }
                            } else {
                                // A purchase that is not in the PURCHASED state, such as a pending
                                // one, clears the pro record only when a cmPro node existed.
                                if (isPro) {
                                    proRef.removeValue();
                                    AppUtils.clearProduct(SubsActivity.this, "chatm_pro");
                                }
                            }
                        }
                    }
                }

            }

        });
    }

    private void startBillingConnection() {
        // The connection is asynchronous, and product details are queried only after an OK setup.
        // Any other setup code leads to no further step.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect shows an error, unless the activity is already finishing, and
                // always closes the activity.
                if (!isFinishing()) {
                    Toast.makeText(SubsActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });
    }


}
