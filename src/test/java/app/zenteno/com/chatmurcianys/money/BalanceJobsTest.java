/*
 * Seeds one database update for user u1 before each test: 150 coins, 6000 rubies, one 100-coin
 * product at 0.99, one recharge, one received gift and one PayPal withdrawal method. The tests
 * then check the balance, coin purchase, withdrawal and withdrawal-method screens against that
 * data. Screens are launched with u1 as the userId extra and no sign-in, and each action is
 * followed by idle() before the database is read back through read and readMap.
 */
package app.zenteno.com.chatmurcianys.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import app.chat.dialog.CoinListDialog;
import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddWdMethodActivity;
import app.zenteno.com.chatmurcianys.activities.BalanceActivity;
import app.zenteno.com.chatmurcianys.activities.WithdrawalActivity;

public class BalanceJobsTest extends AppTestBase {

    /**
     * A single updateChildren call with slash-separated keys writes each leaf path without
     * replacing the other children of its parents. The idle() call lets those writes land before
     * any screen opens.
     */
    @Before
    public void seed() {
        Map<String, Object> m = new HashMap<>();
        m.put("balance/u1/coin", 150L);
        m.put("balance/u1/ruby", 6000L);
        m.put("product/coins100/value", "100");
        m.put("product/coins100/price", "0.99");
        m.put("purchase/u1/coin/p1/value", "100");
        m.put("purchase/u1/coin/p1/added", true);
        m.put("purchase/u1/coin/p1/date", 1700000000000L);
        m.put("gifted/u1/g1", true);
        m.put("gift/g1/sender", "Ann");
        m.put("gift/g1/value", 100L);
        m.put("gift/g1/date", 1700000000000L);
        m.put("wdMethod/u1/m1/method", "PAYPAL");
        m.put("wdMethod/u1/m1/email", "a@b.co");
        FirebaseDatabase.getInstance().getReference().updateChildren(m);
        idle();
    }

    /**
     * Opens on tab position 0 for user u1.
     */
    private BalanceActivity openBalance() {
        // the intent DrawerActivity's mnu_balance builds
        return launch(BalanceActivity.class,
                new Intent(context, BalanceActivity.class).putExtra("pos", 0).putExtra("userId", "u1"));
    }

    /** Job 80: balances, recharges and gifts received. */
    @Test
    public void balanceShowsCoinsRubiesRechargesAndGifts() {
        BalanceActivity activity = openBalance();
        // Both balances are shown as plain numbers, with no formatting.
        assertEquals("150", ((TextView) activity.findViewById(R.id.balance_tvBalance)).getText().toString());
        assertEquals("6000", ((TextView) activity.findViewById(R.id.balance_tvRubyBalance)).getText().toString());
        // The recharge list has the one seeded purchase under purchase/u1/coin.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recharges_rvRecharges)).getAdapter().getItemCount());
        ((LinearLayout) activity.findViewById(R.id.balance_llTabButtons)).getChildAt(2).performClick();
        idle();
        // The one received gift comes from gifted/u1/g1 joined with the gift/g1 details.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.gifts_rvGifts)).getAdapter().getItemCount());
    }

    /** Job 80: switching from the received gifts to the empty given list shows the empty image. */
    @Test
    public void emptyGivenGiftsShowEmptyImage() {
        BalanceActivity activity = openBalance();
        ((LinearLayout) activity.findViewById(R.id.balance_llTabButtons)).getChildAt(2).performClick();
        idle();
        // The empty image stays hidden while the received list has an entry.
        assertEquals(View.GONE, activity.findViewById(R.id.gifts_ivGift).getVisibility());
        // No given gifts are seeded, so switching to that list empties it and shows the empty
        // image.
        activity.findViewById(R.id.gifts_chipGiven).performClick();
        idle();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.gifts_rvGifts)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gifts_ivGift).getVisibility());
    }

    /** Job 79: buying coins through the store; unpaid nothing changes, paid the coins are added. */
    @Test
    public void buyingCoinsAddsThemOnlyWhenPaid() {
        BalanceActivity activity = openBalance();
        activity.findViewById(R.id.balance_btnRecharge).performClick();
        idle();
        // The recharge button is expected to show the coin list as a fragment tagged "dialog",
        // with one row per product (one here).
        CoinListDialog dialog = (CoinListDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        RecyclerView coins = dialog.getView().findViewById(R.id.coinDialog_rvCoinList);
        assertEquals(1, coins.getAdapter().getItemCount());
        // The dialog's list is measured and laid out directly so its buy button exists to click.
        coins.measure(1000, 1000);
        coins.layout(0, 0, 1000, 1000);
        View buy = coins.getChildAt(0).findViewById(R.id.listCoin_btnBuy);
        buy.performClick();
        idle();
        // Before the flag below is set, a buy tap leaves the balance at 150.
        assertEquals(150L, read("balance/u1/coin"));

        // With userPaysForTests set on BillingClient, the same button completes the purchase. The
        // product's value of 100 is added, 150 + 100 = 250, and the balance text follows the new
        // stored value.
        BillingClient.userPaysForTests = true;
        buy.performClick();
        idle();
        assertEquals(250L, read("balance/u1/coin"));
        assertEquals("250", ((TextView) activity.findViewById(R.id.balance_tvBalance)).getText().toString());
    }

    /** Job 81: withdrawing 55 dollars takes 5500 rubies and records the request. */
    @Test
    public void withdrawalTakesRubiesAndRecordsRequest() {
        WithdrawalActivity activity = launch(WithdrawalActivity.class, new Intent(context, WithdrawalActivity.class)
                .putExtra("userId", "u1").putExtra("balance", "150"));
        // The USD figure comes from the 6000 stored rubies, not the balance extra of 150: at 100
        // rubies per dollar, 6000 gives 60.00.
        assertEquals("60.00", ((TextView) activity.findViewById(R.id.wdl_tvUsdBal)).getText().toString());
        ((EditText) activity.findViewById(R.id.wda_etAmount)).setText("55");
        Button next = activity.findViewById(R.id.wdl_btnNext);
        // Next is pressed three times, with idle() after each, to step through the withdrawal flow
        // to the recorded request.
        for (int step = 0; step < 3; step++) {
            next.performClick();
            idle();
        }
        // 55 dollars at 100 rubies each takes 5500, leaving 6000 - 5500 = 500.
        assertEquals(500L, read("balance/u1/ruby"));
        // Exactly one request entry is stored under withdraw/u1.
        assertEquals(1, readMap("withdraw/u1").size());
    }

    /** The withdrawal screen rebuilt after a rotation still takes an amount. */
    @Test
    public void withdrawalTakesAmountAfterRotation() {
        ActivityController<WithdrawalActivity> controller = Robolectric.buildActivity(WithdrawalActivity.class,
                new Intent(context, WithdrawalActivity.class).putExtra("userId", "u1").putExtra("balance", "150")).setup();
        idle();
        // recreate destroys and rebuilds the activity as a configuration change would. The field
        // is then looked up on the new instance, so the test checks the rebuilt screen.
        controller.recreate();
        idle();
        EditText amount = controller.get().findViewById(R.id.wda_etAmount);
        amount.setText("55");
        idle();
        assertEquals("55", amount.getText().toString());
    }

    /** Job 82: a Zelle method is saved unverified. */
    @Test
    public void addingZelleMethodSavesItUnverified() {
        AddWdMethodActivity activity = launch(AddWdMethodActivity.class,
                new Intent(context, AddWdMethodActivity.class).putExtra("userId", "u1"));
        ((RadioButton) activity.findViewById(R.id.addWd_rbZelle)).performClick();
        activity.findViewById(R.id.addWd_btnNext).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.addWd_etEmailPhone)).setText("5551234567");
        activity.findViewById(R.id.addWd_btnNext).performClick();
        idle();
        activity.findViewById(R.id.addWd_btnNext).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // There are two entries: the seeded PayPal method m1 and the new Zelle one.
        assertEquals(2, readMap("wdMethod/u1").size());
        boolean found = false;
        // The new method's key is not known beforehand, so the entry is found by its value, which
        // may sit under either email or phone.
        for (Object method : readMap("wdMethod/u1").values()) {
            Map<?, ?> fields = (Map<?, ?>) method;
            if ("5551234567".equals(fields.get("email")) || "5551234567".equals(fields.get("phone"))) {
                // The verified field must hold Boolean false; a missing field would not match.
                found = Boolean.FALSE.equals(fields.get("verified"));
            }
        }
        assertTrue(found);
    }
}
