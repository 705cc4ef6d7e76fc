package com.zenridex.service;

import static com.zenridex.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.zenridex.Data;
import com.zenridex.Host;
import com.zenridex.R;
import com.zenridex.accounts.Account;
import com.zenridex.accounts.AccountProvider;
import com.zenridex.accounts.AccountsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void signOnAllFromTheAccountsScreen() throws Exception {
        Host.addAccount("aim", "alice", "wonderland");
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ((Button) accounts.findViewById(R.id.accounts_signonoff_button)).performClick();
        Host.startSession();
        final Account alice = AccountProvider.getAccount(accounts, "alice", "aim");
        final Data data = (Data) accounts.getApplication();
        idleUntil(() -> alice.state == Account.STATE_CONNECTED && data.mBuddyListData.mGroupsOrder.contains("Offline"));
        assertTrue(Host.requested("mcmd/start?"));
        assertTrue(Host.requested("mcmd/login "));
        assertEquals(1, AccountProvider.getNumberConnected());
    }
}
