/*
 * Credits coins for a purchase in a Firebase transaction and then hands control back to the splash
 * screen. doTransaction adds to whatever balance node it is run on. onComplete then marks the
 * purchase record as added and writes the order id under the activity's proRef. It also saves the
 * pro flag locally before calling handleDeepLink.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.android.billingclient.api.Purchase;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

class CoinPurchaseTransaction implements Transaction.Handler {

	final SplashScreenActivity activity;
	final DatabaseReference purchaseRef;
	final String key;
	final Purchase purchase;

	CoinPurchaseTransaction(SplashScreenActivity activity, DatabaseReference purchaseRef, String key, Purchase purchase) {
		this.activity = activity;
		this.purchaseRef = purchaseRef;
		this.key = key;
		this.purchase = purchase;
	}

	@Override
	public Transaction.Result doTransaction(MutableData mutableData) {
		// Adds 50 coins to the stored balance
		long val = mutableData.getValue() != null ? (long) mutableData.getValue() : 0;
		long totalValue = val + 50;

		mutableData.setValue(totalValue);

		return Transaction.success(mutableData);
	}

	@Override
	public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
		// purchaseRef and key locate the record that recordPurchase wrote before starting this
		// transaction.
		purchaseRef.child(key).child("added").setValue(true);
		activity.proRef.child("value").setValue(purchase.getOrderId());
		Toast.makeText(activity, activity.getString(R.string.pro_purchased), Toast.LENGTH_LONG).show();
		AppUtils.putBoolean(activity, "chatm_pro", true);
		AppUtils.proStatusChecked = true;
		activity.handleDeepLink();
	}
}
