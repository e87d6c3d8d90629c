package app.zenteno.com.chatmurcianys.money;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.BalanceActivity;

public class BalanceJobsTest extends AppTestBase {

    /** Job 80: the drawer's mnu_balance intent shows the coin and ruby balances of the user. */
    @Test
    public void balanceShowsCoinsAndRubies() {
        put("balance/u1/coin", 150L);
        put("balance/u1/ruby", 6000L);
        BalanceActivity activity = launch(BalanceActivity.class,
                new Intent(context, BalanceActivity.class).putExtra("pos", 0).putExtra("userId", "u1"));
        assertEquals("150", ((TextView) activity.findViewById(R.id.balance_tvBalance)).getText().toString());
        assertEquals("6000", ((TextView) activity.findViewById(R.id.balance_tvRubyBalance)).getText().toString());
    }
}
