/*
 * Decides where the app goes at launch. onCreate starts ads, forwards any update extra to
 * MyUploadService and checks sign-in state. A signed-in user who is not mid-registration gets a
 * stored uid and a billing connection. Subscriptions are then queried: unacknowledged ones are
 * acknowledged and saved under cmPro/<uid>, acknowledged ones are compared by order id, and coins
 * may be credited through recordPurchase. Most branches end in handleDeepLink, which routes a view
 * link to a podcast, radio, edit screen or the drawer.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class SplashScreenActivity extends AppCompatActivity {

	/**
	 * Holds the uid stored locally under "uid" if present, else the Firebase user's uid. It keys
	 * every user-scoped database path and the ownership checks in link handling.
	 */
	private String userId;
	/**
	 * Points at cmPro/<userId>. It is assigned only in checkSubscriptions after a successful
	 * query, so savePurchase, checkPurchaseToken, onPurchaseRecorded and CoinPurchaseTransaction
	 * depend on that query having run first.
	 */
	DatabaseReference proRef;
	private BillingClient billingClient;

	private void openRegister() {
		Intent intent = new Intent(this, RegisterActivity.class);
		// NEW_TASK with CLEAR_TASK clears the task, so back does not return to this screen. Every
		// screen opened from here uses the same flags.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private void checkAuthState() {
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

		// While the "registering" flag is set, a signed-in user is sent back to registration with
		// no billing check or link routing.
		if (AppUtils.getBoolean(this, "registering", false)) {
			if (user != null) {
				openRegister();
			} else {
				openMain();
			}
		} else {
			if (user != null) {
				String uid = AppUtils.getString(this, "uid", "");

				// A previously stored uid wins over the current Firebase uid. Either way the
				// chosen value is written back, so later launches reuse it.
				if (uid.isEmpty()) {
					userId = user.getUid();
				} else {
					userId = uid;
				}

				AppUtils.putString(this, "uid", userId);
				startBillingConnection();
			} else {
				openMain();
			}
		}
	}

	private void startBillingConnection() {
		// Purchase updates are not handled on the splash screen
		PurchasesUpdatedListener purchaseUpdateListener = (billingResult, purchases) -> {
		};

		billingClient = BillingClient.newBuilder(this).setListener(purchaseUpdateListener).enablePendingPurchases().build();

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// A failed setup or a dropped connection skips the subscription check and goes
				// straight to link routing, leaving the local pro flag as it was.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					checkSubscriptions();
				} else {
					handleDeepLink();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				handleDeepLink();
			}
		});
	}

	private void handleUpdateIntent() {
		// The float "update" extra is forwarded unchanged to MyUploadService with the
		// action_update_app action.
		if (getIntent() != null && getIntent().hasExtra("update")) {
			float val = getIntent().getFloatExtra("update", 0f);
			Intent intent = new Intent(this, MyUploadService.class);
			intent.setAction("action_update_app");
			intent.putExtra("update", val);
			startService(intent);
		}
	}

	private void acknowledgePurchase(Purchase purchase) {
		AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

		// Both outcomes are posted to the UI thread. After a successful acknowledgement nothing
		// more happens if the activity is already finishing, while a failure still routes the
		// link.
		billingClient.acknowledgePurchase(acknowledgeParams, billingResult -> {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				if (!isFinishing()) {
					runOnUiThread(() -> onAcknowledged(purchase));
				}
			} else {
				runOnUiThread(this::handleDeepLink);
			}
		});
	}

	void handleDeepLink() {
		// Only ACTION_VIEW intents whose data contains "chat/" are routed. Anything else opens the
		// drawer, including a null URI, which String.valueOf turns into "null".
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			String search = String.valueOf(getIntent().getData());

			if (search.contains("chat/")) {

				// The link shape decides between podcast and radio, by id or by name
				if (search.contains("up=") || search.contains("pod/$v=")) {
					handlePodcastLink(search);
				} else if (search.contains("$v=") || search.contains("ur=")) {
					handleRadioLink(search);
				} else if (search.contains("pod/") || search.contains("p=")) {
					lookupPodcast(search, false);
				} else {
					lookupRadio(search, false);
				}

			} else {
				openDrawer();
			}
		} else {
			openDrawer();
		}
	}

	private void initAds() {
		MobileAds.initialize(this);

		AudienceNetworkAds.initialize(this);
	}

	private void onPurchaseRecorded(Purchase purchase, Task<Void> task) {
		// When the subscription record was saved, its "added" child is set and then recordPurchase
		// credits coins. On failure the local pro flag is removed, but the status still counts as
		// checked.
		if (task.isSuccessful()) {
			proRef.child("added").setValue(true)
					.addOnSuccessListener(new PurchaseSuccessListener(this, purchase));
		} else {
			AppUtils.removeKey(this, "chatm_pro");
			AppUtils.proStatusChecked = true;
			handleDeepLink();
		}
	}

	private void handlePodcastLink(String search) {
		// The id is everything after the last '='; for example "chat/ur=r42" gives "r42". The
		// callers only reach here when the link contains '='.
		String id = search.substring(search.lastIndexOf("=") + 1);

		FirebaseDatabase.getInstance().getReference().child("verify")
				.child("podcast").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {
					Podcast podcast = dataSnapshot.getValue(Podcast.class);
					podcast.setPid(id);

					if (podcast.getUid() != null && userId.equals(podcast.getUid())) {
						Intent editPodcast = new Intent(SplashScreenActivity.this, PodEditActivity.class);
						editPodcast.putExtra("podcast", podcast);
						editPodcast.putExtra("id", id);
						editPodcast.putExtra("userId", userId);
						editPodcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(editPodcast);
					} else {
						openDrawer();
					}
				} else {
					lookupPodcast(id, true);
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});
	}

	private void handleRadioLink(String search) {
		String id = search.substring(search.lastIndexOf("=") + 1);

		FirebaseDatabase.getInstance().getReference().child("verify")
				.child("radio").child(id).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {
					ChatRadios chatRadios = dataSnapshot.getValue(ChatRadios.class);

					if (chatRadios != null) {
						chatRadios.setRadio_ID(id);

						if (chatRadios.getAdmin_ID() != null && userId.equals(chatRadios.getAdmin_ID())) {
							Intent editIntent = new Intent(SplashScreenActivity.this, EditRadioActivity.class);
							editIntent.putExtra("chatRadios", chatRadios);
							editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(editIntent);
						} else {
							openChatRadio(chatRadios);
						}
					}
				} else {
					lookupRadio(id, true);
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});
	}

	private void openDrawer() {
		Intent intent = new Intent(SplashScreenActivity.this, DrawerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private void openMain() {
		Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private void openPodcast(Podcast podcast) {
		Intent intent = new Intent(SplashScreenActivity.this, PodcastActivity.class);
		intent.putExtra("id", podcast.getPid());
		intent.putExtra("userId", userId);
		intent.putExtra("podcast", podcast);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * When key is true, search is already a podcast node key and is read directly. When false,
	 * search is the full link, reduced to its last path segment and matched by url or title.
	 */
	private void lookupPodcast(String search, final boolean key) {
		Query ref;

		if (key) {
			ref = FirebaseDatabase.getInstance().getReference()
					.child("podcast").child(search);
		} else {
			// A segment containing "id=" is matched unchanged against url. Otherwise it is decoded
			// as a title: "p=my--show-name" becomes "my_show-name", then "my_show name", then
			// "my-show name". Any underscore in the link also ends up as a hyphen.
			String url = search.substring(search.lastIndexOf("/") + 1);
			String child;

			if (url.contains("id=")) {
				child = "url";
			} else {
				child = "title";
				url = url.replace("--", "_").replace("-", " ").replace("_", "-");
				url = url.replace("p=", "");
			}

			ref = FirebaseDatabase.getInstance().getReference()
					.child("podcast").orderByChild(child).equalTo(url);
		}

		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {

					if (key) {
						Podcast result = dataSnapshot.getValue(Podcast.class);
						if (result != null) {
							result.setPid(dataSnapshot.getKey());
							openPodcast(result);
						} else {
							openDrawer();
						}
					} else {
						// Several podcasts may match. The first child that deserializes opens, and
						// the drawer opens only if none do.
						for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
							Podcast result = snapshot.getValue(Podcast.class);
							if (result != null) {
								result.setPid(snapshot.getKey());
								openPodcast(result);
								return;
							}
						}
						openDrawer();
					}

				} else {
					openDrawer();
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});
	}

	private void openChatRadio(ChatRadios chatRadios) {
		Intent i = new Intent(SplashScreenActivity.this, ChatRadioActivities.class);
		i.putExtra("RadioId", chatRadios.getRadio_ID());
		i.putExtra("RadioName", chatRadios.getRadio_Name());
		i.putExtra("RadioStream", chatRadios.getRadio_Stream());
		i.putExtra("RadioImage", chatRadios.getRadio_image());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// The banner extra is added only when the station has one.
		if (chatRadios.getBanner() != null) {
			i.putExtra("banner", chatRadios.getBanner());
		}

		startActivity(i);
	}

	private void lookupRadio(String search, final boolean key) {
		Query ref;

		if (key) {
			ref = FirebaseDatabase.getInstance().getReference()
					.child("Radio Stations").child(search);
		} else {
			// Uses the same slug decoding as podcasts: "r=late--night-mix" becomes "late-night
			// mix". That text is matched against each station's info/radio_Name.
			String url = search.substring(search.lastIndexOf("/") + 1);
			url = url.replace("--", "_").replace("-", " ").replace("_", "-");
			url = url.replace("r=", "");

			ref = FirebaseDatabase.getInstance().getReference()
					.child("Radio Stations").orderByChild("info/radio_Name").equalTo(url);
		}

		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {

					if (key) {
						// In key mode the snapshot is the station node itself, so its info child
						// is read and its key becomes the radio id.
						ChatRadios chatRadio = dataSnapshot.child("info").getValue(ChatRadios.class);
						String key = dataSnapshot.getKey();

						if (chatRadio != null && key != null) {
							chatRadio.setRadio_ID(key);
							openChatRadio(chatRadio);
						} else {
							openDrawer();
						}
					} else {
						for (DataSnapshot ds : dataSnapshot.getChildren()) {
							ChatRadios chatRadio = ds.child("info").getValue(ChatRadios.class);
							String key = ds.getKey();

							if (chatRadio != null && key != null) {
								chatRadio.setRadio_ID(key);
								openChatRadio(chatRadio);
								return;
							}
						}
						openDrawer();
					}

				} else {
					openDrawer();
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});
	}

	final void recordPurchase(Purchase purchase) {
		// Only the first product id of the purchase is recorded.
		String productId = purchase.getProducts().get(0);

		DatabaseReference transactionRef = FirebaseDatabase.getInstance("https://appdata.example/")
				.getReference().child("purchase").child(userId).child("coin");

		DatabaseReference coinRef = FirebaseDatabase.getInstance("https://appdata.example/")
				.getReference().child("balance").child(userId).child("coin");

		// push() generates a new unique key on the client. A null key skips the credit and
		// continues to link routing.
		String transactionId = transactionRef.push().getKey();

		if (transactionId != null) {
			// Arguments are positional; the last two are "chatm_pro" and "50" as text, the same
			// amount CoinPurchaseTransaction adds.
			app.zenteno.com.chatmurcianys.classes.Purchase pur = new app.zenteno.com.chatmurcianys.classes.Purchase(userId, productId,
					purchase.getPurchaseToken(), "chatm_pro", String.valueOf(50));

			// The balance transaction starts only after the purchase record is written, so
			// onComplete can mark that record's "added" child.
			transactionRef.child(transactionId).setValue(pur).addOnSuccessListener(aVoid ->
					coinRef.runTransaction(new CoinPurchaseTransaction(SplashScreenActivity.this, transactionRef, transactionId, purchase)));
		} else {
			handleDeepLink();
		}
	}

	private void savePurchase(Purchase purchase) {
		String productId = purchase.getProducts().get(0);
		String orderId = purchase.getOrderId();

		app.zenteno.com.chatmurcianys.classes.Purchase pur = new app.zenteno.com.chatmurcianys.classes.Purchase(userId, productId,
				purchase.getPurchaseToken(), userId, orderId);

		// Purchase time, in milliseconds since the epoch as the billing library reports it, is
		// stored through setActive.
		pur.setActive(purchase.getPurchaseTime());

		// Overwrites the whole cmPro/<userId> node. onPurchaseRecorded handles both success and
		// failure.
		proRef.setValue(pur)
				.addOnCompleteListener(task -> onPurchaseRecorded(purchase, task));
	}

	private void onAcknowledged(Purchase purchase) {
		savePurchase(purchase);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAds();
		// Ads start and the update extra is forwarded before auth routing, which may leave this
		// screen.
		handleUpdateIntent();
		checkAuthState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// billingClient exists only if startBillingConnection ran, which happens for a signed-in
		// user who is not registering.
		if (billingClient != null) {
			billingClient.endConnection();
		}
	}

	private void checkPurchaseToken(Purchase purchase) {
		// cmPro/<userId>/value holds the order id written after a coin credit. A match with this
		// purchase means it was already credited, and a different value triggers a new credit. No
		// value at all sets pro locally without crediting.
		proRef.child("value").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {
					String token = dataSnapshot.getValue(String.class);

					if (token != null && token.equals(purchase.getOrderId())) {
						AppUtils.putBoolean(SplashScreenActivity.this, "chatm_pro", true);
						AppUtils.proStatusChecked = true;
						handleDeepLink();
					} else {
						recordPurchase(purchase);
					}
				} else {
					AppUtils.putBoolean(SplashScreenActivity.this, "chatm_pro", true);
					AppUtils.proStatusChecked = true;
					handleDeepLink();
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});
	}

	private void checkSubscriptions() {
		// The query is limited to subscription purchases.
		billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build(),
				(billingResult, list) -> {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

						proRef = FirebaseDatabase.getInstance("https://appdata.example/")
								.getReference().child("cmPro").child(userId);

						// An empty list deletes cmPro/<userId> and goes straight to routing.
						if (list.isEmpty()) {
							proRef.removeValue();
							handleDeepLink();
						} else {
							// Each purchase is handled on its own. Purchased ones are acknowledged
							// first if needed; any other state, such as pending, removes the
							// server record and the local pro flag.
							for (Purchase purchase : list) {
								if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
									if (!purchase.isAcknowledged()) {
										acknowledgePurchase(purchase);
									} else {
										checkPurchaseToken(purchase);
									}
								} else {
									proRef.removeValue();
									AppUtils.proStatusChecked = true;
									AppUtils.removeKey(this, "chatm_pro");
									handleDeepLink();
								}
							}
						}

					} else {
						handleDeepLink();
					}
				});
	}
}
