/*
 * A bottom sheet where a user buys coin packs through Google Play Billing and has them credited to
 * a coin balance in Firebase Realtime Database. When the view is created it reads its arguments,
 * binds views and builds a three-column grid, then loads the balance and the product catalog.
 * Which of the two loads first depends on whether a balance was passed in. The catalog fills the
 * parallel skus and prices lists, and those drive a billing connection that queries product
 * details and existing purchases. A bought item is consumed, recorded under the user's purchase
 * node and credited through a CoinPurchaseCallback transaction, which reads purchaseRef and
 * context directly.
 */
package app.chat.dialog;

import adapters.CoinAdapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Product;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import java.util.ArrayList;
import java.util.List;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import kotlin.Pair;

public class CoinListDialog extends BottomSheetDialogFragment {

    /**
     * Package-visible because CoinPurchaseCallback writes the "added" flag under this node; it is
     * set in loadBalance.
     */
    DatabaseReference purchaseRef;
    private DatabaseReference productRef;
    private DatabaseReference balanceRef;

    private String userId, groupId;
    /**
     * Set in onAttach and replaced by the container's context in onCreateView;
     * CoinPurchaseCallback reads it for strings.
     */
    Context context;
    /**
     * -1 marks an unknown balance, and loadBalance uses it to fetch the balance before the
     * catalog.
     */
    private long balance = -1;

    private RecyclerView coinList;
    private TextView balanceText, loadingText;
    private ImageButton backButton;
    private LinearLayout loadingLayout;
    private ProgressBar loadingBar;
    private Button okButton;

    private CoinAdapter adapter;
    /**
     * skus and prices are parallel: prices at index i holds the value of the product whose ID is
     * skus at index i, and lookups go through skus.indexOf.
     */
    private List skus = new ArrayList();
    private List prices = new ArrayList();
    /**
     * Shared by reference with CoinAdapter, so every change here is followed by a notify call on
     * the adapter.
     */
    private final List coinItems = new ArrayList();
    /**
     * Kept across onCreateView calls so the layout is inflated only once per fragment instance.
     */
    private View rootView;


    private BillingClient billingClient;
    private PurchasesUpdatedListener purchaseListener;


    /**
     * Lee los argumentos que llegan del bundle.
     */
    private void readArguments() {
        // Returning here skips the user-ID fallbacks, so userId stays unset and balance stays -1
        // without arguments.
        if (getArguments() == null) {
            return;
        }
        userId = getArguments().getString("userId");
        groupId = getArguments().getString("groupId");
        balance = getArguments().getLong("balance", -1);

        // Tries the argument first, then the ID stored by AppUtils, then the signed-in Firebase
        // user; the assignment in the condition only runs when the argument is null.
        if (userId == null && (userId = AppUtils.getUserId(context)) == null) {
            userId = FirebaseAuth.getInstance().getUid();
        }
    }


    /**
     * Lee de firebase la información de los productos y balances del usuario.
     */
    private void loadProducts(final boolean firstLoad) {
        // Reads the catalog once, from a different database instance than the balance and purchase
        // nodes.
        productRef = FirebaseDatabase.getInstance(
                "https://app-database-two.example/").getReference().child("product");

        productRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                if (ds.exists()) {
                    // Each child is keyed by product ID, and the key stands in for a missing SKU:
                    // a child "p1" with value 100 and no SKU adds "p1" to skus and 100 to prices.
                    for (DataSnapshot snk : ds.getChildren()) {
                        String key = snk.getKey();
                        Product prod = snk.getValue(Product.class);
                        if (key != null && prod != null) {
                            if (prod.getSku() == null)
                                prod.setSku(key);

                            // Entries are only appended, so a repeated load adds duplicates and
                            // indexOf then resolves to the first match.
                            skus.add(prod.getSku());
                            prices.add(Long.valueOf(prod.getValue()));
                        }
                    }

                    // Billing starts only when the catalog exists, so an empty catalog leaves the
                    // grid empty.
                    initBilling();
                }
                // true only when the balance came from the arguments; the balance listener is then
                // attached with false so it does not load the catalog again.
                if (firstLoad) {
                    fetchBalance(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError de) { }
        });
    }

    /**
     * Obtiene el saldo del usuario.
     */
    private void fetchBalance(final boolean firstLoad) {
        // A persistent listener, so the balance text also refreshes when the purchase transaction
        // changes the stored value.
        balanceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dss) {
                if (dss.exists() && dss.getValue() != null) {
                    // Firebase returns whole numbers as Long, which this cast relies on; a missing
                    // node shows as 0.
                    balance = (long) dss.getValue();
                } else {
                    balance = 0;
                }
                balanceText.setText(context.getString(R.string.balance_int, balance));

                // productRef is null only until loadProducts first runs, so with an unknown
                // balance only the first event loads the catalog and later events just update the
                // text.
                if (firstLoad && productRef == null) {
                    loadProducts(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError de) { }
        });
    }


    /**
     * Realiza la conexión con el servicio de billing de Google.
     */
    private void initBilling() {
        // Receives the outcome of launchBillingFlow; the work is posted to the UI thread and
        // dropped if the fragment has no activity.
        purchaseListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 0: OK, 1: cancelado por el usuario
                            if (billingResult.getResponseCode() == 0 && purchases != null) {
                                // On success the overlay shows "processing" and each purchase goes
                                // through handlePurchase; a cancel or error toasts and hides the
                                // overlay through showMessage.
                                showProcessingState();

                                for (Purchase purchase : (List<Purchase>) purchases) {
                                    handlePurchase(purchase);
                                }
                            } else if (billingResult.getResponseCode() == 1) {
                                showMessage(context.getString(R.string.purchase_cancelled), Toast.LENGTH_SHORT);
                            } else {
                                showMessage(context.getString(R.string.error_message), Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
            }
        };

        // enablePendingPurchases lets delayed payments arrive in the PENDING state, which
        // handlePurchase shows as a pending message.
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();

        startBillingConnection();
    }

    /**
     * Añade los detalles de los productos comprables.
     */
    private void addProductDetails(List skuDetailsList) {
        // Clearing first keeps a repeated details query from doubling the grid.
        if (coinItems.size() != 0) {
            coinItems.clear();
            adapter.notifyDataSetChanged();
        }

        for (int i = 0; i < skuDetailsList.size(); i++) {
            // Maps each returned detail back to its catalog price by ID: with skus ["a","b"] and
            // prices [10,50], a detail for "b" gives pos 1 and the item (50, detail). Items follow
            // the billing response order.
            int pos = skus.indexOf(((ProductDetails) skuDetailsList.get(i)).getProductId());

            coinItems.add(new Pair<>((Long) prices.get(pos), (ProductDetails) skuDetailsList.get(i)));
            adapter.notifyItemInserted(coinItems.size() - 1);
        }
    }

    /**
     * Guarda la compra realizada.
     */
    private void savePurchaseRecord(Purchase purchase) {
        // Only the first product of the purchase is credited, since each flow is launched with a
        // single product.
        showSavingState();

        List products = purchase.getProducts();
        String prod = (String) products.get(0);

        int pos = skus.indexOf(prod);
        long price = (long) prices.get(pos);
        // The record's group is the user's own ID when no groupId was given.
        String groupIdf = groupId != null ? groupId : userId;
        // The push key is generated locally; the balance is credited only after this record is
        // written, and the key lets the callback mark the record as added.
        String key = purchaseRef.push().getKey();
        app.zenteno.com.chatmurcianys.classes.Purchase purchaseObj = new app.zenteno.com.chatmurcianys.classes.Purchase(userId, prod, purchase.getPurchaseToken(), groupIdf, String.valueOf(price));

        if (key != null) {
            purchaseRef.child(key).setValue(purchaseObj).addOnSuccessListener(v -> updateCoinBalance(price, key, v));
        } else {
            // Without a key the overlay is hidden and nothing is credited.
            hideLoader();
        }
    }
    // Inicio del diálogo

    public static CoinListDialog newInstance(String userId, String groupId, long balance) {
        // Passing -1 as balance makes the dialog read the balance before the catalog; any other
        // value is shown right away.
        CoinListDialog fragment = new CoinListDialog();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putString("groupId", groupId);
        args.putLong("balance", balance);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Carga la información necesaria para que el diálogo se muestre.
     */
    private void loadBalance() {
        // Both references sit under the user's ID with a "coin" child: purchase records in one and
        // the running balance in the other.
        purchaseRef = FirebaseDatabase.getInstance(
                "https://app-database-one.example/")
                .getReference()
                .child("purchase")
                .child(userId)
                .child("coin");

        balanceRef = FirebaseDatabase.getInstance(
                "https://app-database-one.example/")
                .getReference()
                .child("balance")
                .child(userId)
                .child("coin");


        // With an unknown balance, fetchBalance(true) loads the catalog after the first value;
        // otherwise loadProducts(true) attaches the balance listener afterwards.
        if (balance == -1) {
            fetchBalance(true);
        } else {
            loadProducts(true);
        }
    }

    /**
     * Muestra la información de los elementos para añadir al carrito para poder realizar la compra.
     */
    private void setupList() {
        // Each cell holds a price/details pair from coinItems, and a tap starts the billing flow
        // for that cell's ProductDetails.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);

        coinList.setLayoutManager(layoutManager);
        adapter = new CoinAdapter(coinItems, context, new CoinAdapter.CoinClickListener() {
            @Override
            public void onCoinClick(int position, ProductDetails detail) {
                launchPurchaseFlow(position, detail);
            }
        });

        coinList.setAdapter(adapter);

        backButton.setOnClickListener(v -> onBackClicked(v));
        okButton.setOnClickListener(v -> onOkClicked(v));
    }

    /**
     * Referencia a las vistas.
     */
    private void bindViews() {
        coinList = rootView.findViewById(R.id.coinDialog_rvCoinList);
        balanceText = rootView.findViewById(R.id.coinDialog_tvBalance);
        backButton = rootView.findViewById(R.id.coinDialog_ibBack);
        loadingLayout = rootView.findViewById(R.id.coinDialog_llLoader);
        loadingText = rootView.findViewById(R.id.coinDialog_tvLoadMsg);
        okButton = rootView.findViewById(R.id.coinDialog_btnOk);
        loadingBar = rootView.findViewById(R.id.coinDialog_pbLoader);
        // Shows the argument balance at once, which is -1 until fetchBalance replaces it when none
        // was passed.
        balanceText.setText(context.getString(R.string.balance_int, balance));

        TextView policyText = rootView.findViewById(R.id.coinDialog_tvPol);
        // LinkMovementMethod makes the links in the policy text clickable.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Resultado de consumir una compra.
     */
    private void onPurchaseResult(Purchase purchase, BillingResult billingResult, String purchaseToken) {
        // Only a successful consume (code 0) moves on to saving the record, on the UI thread.
        if (billingResult.getResponseCode() == 0 && getActivity() != null) {
            getActivity().runOnUiThread(() -> onPurchaseReady(purchase));
        }
    }

    /**
     * Actualiza en firebase el balance en base a un código comprado.
     */
    private void updateCoinBalance(long amount, String key, Void v) {
        // A transaction rather than a plain write, so concurrent changes to the balance are not
        // overwritten.
        loadingText.setText(context.getString(R.string.updating_balance));
        balanceRef.runTransaction(new CoinPurchaseCallback(this, amount, key));
    }

    /**
     * Reproduce un sonido.
     */
    final void playSound() {
        // A new player is built for each call and releases itself when playback ends or fails.
        ExoPlayer componentInstance = new ExoPlayer.Builder(context).build();
        componentInstance.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                Player.Listener.super.onPlaybackStateChanged(state);
                if (state == Player.STATE_ENDED) {
                    componentInstance.release();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                componentInstance.release();
            }

        });

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse("android.resource://" + context.getPackageName() + "/2131886081"));

        componentInstance.setMediaItem(mediaItem);
        componentInstance.prepare();
        componentInstance.setPlayWhenReady(true);
    }

    /**
     * Inicia el flujo del pago de los códigos en Google.
     */
    private void launchPurchaseFlow(int pos, ProductDetails skuDetails) {
        // launchBillingFlow needs an Activity, so the attached context is cast to one.
        Activity ctx = (Activity) context;

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(skuDetails)
                        .build()))
                .build();

        BillingResult responseCode = billingClient.launchBillingFlow(ctx, flowParams);

        // 0: OK
        if (responseCode.getResponseCode() == 0) {
            // Code 0 only means the billing screen opened; the overlay stays until
            // onPurchasesUpdated reports the outcome.
            showProcessingState();
        } else {
            Toast.makeText(context, getString(R.string.error_purchase_start), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hace una query para obtener los detalles del SKU.
     */
    private void querySkuDetails() {
        // Builds one "inapp" product entry for each catalog SKU, duplicates included.
        List skuList = new ArrayList();

        for (Object sku : skus) {
            QueryProductDetailsParams.Product param = QueryProductDetailsParams.Product.newBuilder().setProductId((String) sku).setProductType("inapp").build();
            skuList.add(param);
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(skuList).build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List skud) {
                // An error or empty response leaves the grid as it is.
                if (billingResult.getResponseCode() == 0 && !skud.isEmpty() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addProductDetails(skud);

                        }
                    });
                }
            }
        });
    }

    /**
     * Comienza conexión de billing.
     */
    private void startBillingConnection() {
        // After setup the dialog queries product details and existing purchases; if the service
        // disconnects, it shows a toast when still attached and dismisses itself.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    querySkuDetails();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (context != null && getActivity() != null && isAdded()) {
                    Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
                dismiss();
            }
        });
    }

    /**
     * Inicia el manejo de una compra.
     */
    private void handlePurchase(Purchase purchase) {
        // Purchased items are consumed so the same pack can be bought again; pending ones show a
        // message with an OK button; other states are ignored.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            showPendingState(purchase);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            ConsumeResponseListener listener = (billingResult, purchaseToken) -> onPurchaseResult(purchase, billingResult, purchaseToken);
            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * Realiza una query para validar las compras de sku internas.
     */
    private void queryPurchases() {
        // Runs once per successful connection and sends each purchased, unacknowledged item
        // through the same consume path as new purchases.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List queryPurchases) {
                if (billingResult.getResponseCode() == 0) {
                    for (Purchase purchase : (List<Purchase>) queryPurchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                            handlePurchase(purchase);
                        }
                    }
                }
            }
        });

    }

    // Estados de la pantalla.

    private void showPendingState(Purchase purchase) {
        loadingText.setText(context.getString(R.string.purchase_pending));
        // The spinner is hidden and the OK button shown; onOkClicked only hides the overlay, and
        // the purchase completes later through onPurchasesUpdated.
        loadingBar.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void showProcessingState() {
        loadingText.setText(context.getString(R.string.processing));
        loadingBar.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.GONE);

        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void showSavingState() {
        loadingText.setText(context.getString(R.string.saving_transaction));
        loadingBar.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.GONE);

        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Package-visible so CoinPurchaseCallback can report the result; it also hides the overlay.
     */
    final void showMessage(String message, int time) {
        Toast.makeText(context, message, time).show();
        loadingLayout.setVisibility(View.GONE);
    }


    // Botones.

    private void onBackClicked(View v) {
        dismiss();
    }

    private void onOkClicked(View v) {
        loadingLayout.setVisibility(View.GONE);
    }

    private void onPurchaseReady(Purchase purhcase) {
        savePurchaseRecord(purhcase);
    }

    // Listeners al ciclo de vida del diálogo.

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // A reused rootView skips inflation, so views bound earlier stay the same objects.
            rootView = inflater.inflate(R.layout.fragment_coin_list_dialog, container, false);
        }

        if (container != null) {
            // Overrides the onAttach context with the container's context when a container is
            // given.
            context = container.getContext();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Order matters: arguments supply the balance that bindViews shows, views must exist
        // before setupList, and the adapter must exist before loadBalance can lead to
        // addProductDetails.
        readArguments();
        bindViews();
        setupList();
        loadBalance();
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialogTheme;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            // Closes the billing connection opened in initBilling, if billing was ever started.
            billingClient.endConnection();
        }
    }
}
