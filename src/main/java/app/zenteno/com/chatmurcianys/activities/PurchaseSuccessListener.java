/*
 * Success callback that continues the purchase flow by passing its purchase to
 * SplashScreenActivity.recordPurchase once the attached write succeeds.
 */
package app.zenteno.com.chatmurcianys.activities;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnSuccessListener;

class PurchaseSuccessListener implements OnSuccessListener<Void> {

	final SplashScreenActivity activity;
	final Purchase purchase;

	PurchaseSuccessListener(SplashScreenActivity activity, Purchase purchase) {
		this.activity = activity;
		this.purchase = purchase;
	}

	@Override
  public void onSuccess(Void aVoid) {
    activity.recordPurchase(purchase);
  }
}
