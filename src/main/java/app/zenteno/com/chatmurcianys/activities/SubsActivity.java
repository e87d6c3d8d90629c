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

import media.MediaItem;
import media.MediaOptionsSheet;
import media.PlaybackException;
import media.Player;

import database.DataChangeListener;
import database.DatabaseErrorInfo;

import collect.ImmutableList;

public class SubsActivity extends AppCompatActivity {

    private DatabaseReference proRef;
    private View loadingView;
    private TextView loadingText;
    private Button freeButton, upgradeButton;
    private DataChangeListener proListener;
    private BillingClient billingClient;
    private PurchasesUpdatedListener purchaseListener;
    private String userId;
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
        findViews();
        initDatabase();
        setupBilling();
    }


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

        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.create();
            AlertDialog dialog;
            dialog = builder.q();
            dialog.setCancelable(false);
            Window dialogWindow = dialog.getWindow();
            Objects.requireNonNull(dialogWindow).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            alertTutor_btnRed.setOnClickListener(view -> dismissDialog(dialog, view));
            alertTutor_btnBlue.setOnClickListener(view -> openSubscriptionManagement(dialog, view));
        }
    }

    private static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    private void loadUserId() {
        userId = getIntent().getStringExtra("uid");
        if (userId == null) userId = AppUtils.getUserId(this);
        if (userId == null || userId.isEmpty()) {
            finish();
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.d() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.h()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.b()
                                .b(purchase.f())
                                .a();
                billingClient.a(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void c(BillingResult billingResult) {
                        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                            if (!isFinishing()) runOnUiThread(() -> savePurchase(purchase));
                        }
                    }
                });

            }
        }
    }

    private void setupBilling() {
        purchaseListener = (billingResult, purchases) -> {
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (billingResult.b() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            showProcessing();
                            for (Purchase purchase : purchases) {
                                acknowledgePurchase(purchase);
                            }
                        } else if (billingResult.b() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            showMessage(getString(R.string.purchase_cancelled), Toast.LENGTH_SHORT);
                        } else {
                            showMessage(getString(R.string.error_message), Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        };

        billingClient = BillingClient.e(this)
                .c(purchaseListener)
                .b()
                .a();

        startBillingConnection();
    }

    private void initDatabase() {
        FirebaseDatabase database = FirebaseDatabase.e("https://sample-project.example/");
        DatabaseReference baseRef = database.f();
        DatabaseReference cmProRef = baseRef.B("cmPro");
        proRef = cmProRef.B(userId);
    }


    private void setupClickListeners() {
        upgradeButton.setOnClickListener(this::onUpgradeClicked);
        freeButton.setOnClickListener(this::onFreeClicked);
    }

    private void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().r(true);
            getSupportActionBar().z(getString(R.string.subscriptions));
        }
    }

    private void findViews() {
        freeButton = findViewById(R.id.subs_btnFree);
        upgradeButton = findViewById(R.id.subs_btnUpgradePro);
        loadingView = findViewById(R.id.subs_inLoad);
        loadingText = loadingView.findViewById(R.id.alertLoader_tvMsg);
    }


    private void openSubscriptionManagement(AlertDialog dialog, View v) {
        dialog.dismiss();

        String productId = "chatm_pro";

        String url = MessageFormat.format("https://play.google.com/store/account/subscriptions?sku={0}&package={1}", productId, getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    private void onUpgradeClicked(View v) {
        if (proDetails != null) {
            launchBillingFlow();
        }
    }

    private void addCoinsToBalance(DatabaseReference coinRef, DatabaseReference purchaseRef,
                                   String purchaseId, Void unused) {
        loadingText.setText(getString(R.string.updating_balance));
        coinRef.H(new BalanceUpdater(this, purchaseRef, purchaseId));
    }

    private void savePurchaseRecord(String productId, Purchase purchase, DatabaseReference walletRef,
                                    String uid, DatabaseReference coinRef, Void unused) {
        proRef.B("added").J(true);
        app.zenteno.com.chatmurcianys.classes.Purchase purchaseRecord =
                new app.zenteno.com.chatmurcianys.classes.Purchase(
                        userId, productId, purchase.f(), "chatm_pro", String.valueOf(50));
        walletRef.B(uid).J(purchaseRecord).addOnSuccessListener(unused1 -> {
            addCoinsToBalance(coinRef, walletRef, uid, unused1);
        });
    }


    final void playIntroVideo() {
        String videoUrl = "android.resource://" + getPackageName() + "/2131886088";
        MediaOptionsSheet player = new MediaOptionsSheet.Builder(this).build();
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
        BillingFlowParams billingFlowParams = BillingFlowParams.a()
                .b(ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams
                                .a()
                                .c(proDetails)
                                .b(proDetails.d().get(0).a())
                                .a()))
                .a();
        BillingResult result = billingClient.d(this, billingFlowParams);
        if (result.b() == BillingClient.BillingResponseCode.OK) {
            showPurchaseStarting();
        } else {
            Toast.makeText(this, getString(R.string.error_purchase_start), Toast.LENGTH_SHORT).show();
        }
    }

    private void queryProDetails() {
        ImmutableList<QueryProductDetailsParams.Product> productList =
                ImmutableList.of(
                        QueryProductDetailsParams.Product.a()
                                .b("chatm_pro")
                                .c(BillingClient.ProductType.SUBS)
                                .a());

        QueryProductDetailsParams params = QueryProductDetailsParams.a()
                .b(productList)
                .a();

        billingClient.f(params, new ProductDetailsResponseListener() {
            @Override
            public void a(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                if (billingResult.b() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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

    private void updatePlanButtons(boolean isPro) {
        if (isPro) {
            upgradeButton.setEnabled(false);
            upgradeButton.setText(getString(R.string.current_plan));
            Drawable upgradeIcon = DrawableCompat.r(upgradeButton.getCompoundDrawables()[2]);
            DrawableCompat.n(upgradeIcon, getResources().getColor(R.color.m_gray));
            freeButton.setEnabled(true);
            freeButton.setText(getString(R.string.activate_plan));
            freeButton.setTextColor(getResources().getColor(R.color.text_gray));
            Drawable freeIcon = DrawableCompat.r(freeButton.getCompoundDrawables()[2]);
            DrawableCompat.n(freeIcon, getResources().getColor(R.color.m_green));
        } else {
            upgradeButton.setEnabled(true);
            upgradeButton.setText(getString(R.string.activate_plan));
            Drawable upgradeIcon = DrawableCompat.r(upgradeButton.getCompoundDrawables()[2]);
            DrawableCompat.n(upgradeIcon, getResources().getColor(R.color.d_blue));
            freeButton.setEnabled(false);
            freeButton.setText(getString(R.string.current_plan));
            freeButton.setTextColor(getResources().getColor(R.color.m_gray));
            Drawable freeIcon = DrawableCompat.r(freeButton.getCompoundDrawables()[2]);
            DrawableCompat.n(freeIcon, getResources().getColor(R.color.m_gray));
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


    final void showMessage(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
        loadingView.setVisibility(View.GONE);
    }

    private void showSavingTransaction() {
        loadingText.setText(getString(R.string.saving_transaction));
        loadingView.setVisibility(View.VISIBLE);
    }


    private void savePurchase(Purchase purchase) {
        showSavingTransaction();
        String productId = purchase.c().get(0);
        String purchaseToken = purchase.a();
        app.zenteno.com.chatmurcianys.classes.Purchase purchaseRecord =
                new app.zenteno.com.chatmurcianys.classes.Purchase(
                        userId, productId, purchase.f(), userId, purchaseToken);
        purchaseRecord.setActive(purchase.e());

        FirebaseDatabase walletDb = FirebaseDatabase.e("https://sample-project.example/");
        DatabaseReference walletRootRef = walletDb.f();
        DatabaseReference walletRef = walletRootRef.B("purchase").B(userId).B("coin");
        DatabaseReference coinRef = walletRootRef.B("balance").B(userId).B("coin");

        String purchaseId = walletRef.F().C();

        if (purchaseId != null) {
            proRef.J(purchaseRecord).addOnSuccessListener(unused1 -> {
                savePurchaseRecord(productId, purchase, walletRef, purchaseId, coinRef, unused1);
            });
        } else {
            showMessage(getString(R.string.error_message), Toast.LENGTH_SHORT);
        }
    }


    @Override
    public void onBackPressed() {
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
        if (proListener != null) {
            proRef.q(proListener);
        }
        if (billingClient != null) {
            billingClient.c();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    private void observeProState() {
        proListener = proRef.d(new DataChangeListener() {
            boolean isFirstListen = true;

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                updatePlanButtons(snapshot.c());
                if (isFirstListen) {
                    isFirstListen = false;
                    Log.d("SubsActivity", "Billing subs: starting listeners");
                    restorePurchases(snapshot.c());
                    setupClickListeners();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseErrorInfo error) {
                //no code needed
            }
        });
    }


    private void restorePurchases(boolean isPro) {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.a()
                .b(BillingClient.ProductType.SUBS)
                .a();

        billingClient.g(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void a(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {

                if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                    if (list.isEmpty()) {
                        proRef.G();
                        AppUtils.clearProduct(SubsActivity.this, "chatm_pro");

                    } else {
                        for (Purchase purchase : list) {
                            int purchaseState = purchase.d();
                            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                if (!purchase.h()) {
                                    acknowledgePurchase(purchase);
                                } else {
                                    AppUtils.setProductActive(SubsActivity.this, "chatm_pro", true);
                                }
                            } else {
                                if (isPro) {
                                    proRef.G();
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
        billingClient.h(new BillingClientStateListener() {
            @Override
            public void d(@NonNull BillingResult billingResult) {
                if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                    queryProDetails();
                }
            }

            @Override
            public void e() {
                if (!isFinishing()) {
                    Toast.makeText(SubsActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });
    }


}
