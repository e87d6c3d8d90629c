/*
 * Drives the subscription screen and the gift dialog through their buttons, then checks the stored
 * balances and records that result. The Pro test clicks upgrade twice, once before and once after
 * the billing flag is set, so the unpaid click shows nothing is recorded. Both gift tests share
 * giftDialog. It seeds 150 coins and a sender name, then shows the dialog in a bare themed host
 * activity.
 */
package app.zenteno.com.chatmurcianys.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.chat.dialog.CoinListDialog;
import app.chat.dialog.SelectGiftDialog;
import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.SubsActivity;

public class ProGiftJobsTest extends AppTestBase {

    /** Job 78: Pro is recorded with its 50 bonus coins only when the store is paid. */
    @Test
    public void proIsBoughtOnlyWhenPaid() {
        // Starts at 10 coins, so the later 60 shows exactly the 50 bonus added once.
        put("balance/u1/coin", 10L);
        // DrawerActivity.openSubs
        SubsActivity activity = launch(SubsActivity.class, new Intent(context, SubsActivity.class).putExtra("uid", "u1"));
        activity.findViewById(R.id.subs_btnUpgradePro).performClick();
        idle();
        // While the billing flag is still unset, the click must leave no Pro record at all.
        assertNull(read("cmPro/u1"));
        BillingClient.userPaysForTests = true;
        activity.findViewById(R.id.subs_btnUpgradePro).performClick();
        idle();
        assertEquals(Boolean.TRUE, read("cmPro/u1/added"));
        assertEquals(60L, read("balance/u1/coin"));
    }

    private SelectGiftDialog giftDialog() {
        put("balance/u1/coin", 150L);
        put("Users/u1/info/name", "Bob");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Applies the app theme to the bare host before the dialog inflates its views.
        host.setTheme(R.style.AppTheme);
        // ChatRadioActivities' gift button (its listener does nothing with the pick)
        SelectGiftDialog dialog = SelectGiftDialog.newInstance("u1", "Bob", null, "host1", "Dj Ann", "r1", -1, gift -> { });
        dialog.show(host.getSupportFragmentManager(), "gift");
        idle();
        return dialog;
    }

    /** Job 66: a 100-coin gift moves the coins from the sender to the host's rubies and is counted. */
    @Test
    public void giftMovesCoinsToHost() {
        View view = giftDialog().getView();
        // The 150 seeded coins show as the balance. The gift at index 1 is then picked as the
        // 100-coin one.
        assertEquals("150", ((TextView) view.findViewById(R.id.selGift_tvBalance)).getText().toString());
        ((LinearLayout) view.findViewById(R.id.selGift_llDefGifts)).getChildAt(1).performClick();
        idle();
        view.findViewById(R.id.selGift_btnSend).performClick();
        // The send runs through a started service, which must be run and then given time before
        // the balances are read.
        runStartedServices();
        idleFor(500);
        // 150 minus 100 leaves 50 coins, and the host receives the same 100 as rubies.
        assertEquals(50L, read("balance/u1/coin"));
        assertEquals(100L, read("balance/host1/ruby"));
        assertEquals(1, readMap("gift").size());
        assertTrue(read("giftCount/r1/host1/u1") != null);
    }

    /** A gift above the balance is not offered; recharging opens the coin list. */
    @Test
    public void giftAboveBalanceLeadsToCoins() {
        SelectGiftDialog dialog = giftDialog();
        View view = dialog.getView();
        ((LinearLayout) view.findViewById(R.id.selGift_llDefGifts)).getChildAt(2).performClick();
        idle();
        // The gift at index 2 costs more than the 150 coins, so the confirm row stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.selGift_llConfirm).getVisibility());
        view.findViewById(R.id.selGift_btnRecharge).performClick();
        idle();
        // The coin list opens as a child fragment of the gift dialog under the tag "dialog".
        assertTrue(dialog.getChildFragmentManager().findFragmentByTag("dialog") instanceof CoinListDialog);
    }
}
