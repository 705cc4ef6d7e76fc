/*
 * Runs the Session service end to end under Robolectric, with Host.stub answering its web
 * requests. The service runs work on its own threads, so each check that waits for it polls with
 * idleUntil, and only effects known to be immediate are asserted directly. Each scenario is
 * started from the activities as a user would, usually the sign-on/off button of AccountsActivity.
 * Its outcome is then read from three places: account state in AccountProvider, the ongoing
 * notification and the requests the stub logged. Some tests reach private members by reflection:
 * the events loop thread, its back-off delay and handleEvents.
 */
package com.zenridex.service;

import static com.zenridex.Host.context;
import static com.zenridex.Host.idleUntil;
import static com.zenridex.Host.requested;
import static com.zenridex.Host.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenridex.Buddy;
import com.zenridex.Conversation;
import com.zenridex.Host;
import com.zenridex.R;
import com.zenridex.accounts.Account;
import com.zenridex.accounts.AccountProvider;
import com.zenridex.accounts.AccountsActivity;
import com.zenridex.accounts.RequestPasswordDialog;
import com.zenridex.buddylist.BuddyListActivity;
import com.zenridex.errordialog.ErrorDialog;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    private static Account account(String username, String protocol) {
        // Looked up again on each call by username and protocol, so a polling condition sees the
        // current state. It can be null before an account exists, which the child-account test
        // checks before reading state.
        return AccountProvider.getAccount(context(), username, protocol);
    }

    private static Notification ongoing() {
        // The session's ongoing notification is posted under the id R.string.app_name; it reads
        // null once the session has cancelled it, as the sign-off test asserts.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.app_name);
    }

    private static String text(Notification n) {
        return shadowOf(n).getContentText().toString();
    }

    @Test
    public void signOnAllOpensTheBuddyListAndFillsIt() throws Exception {
        Host.addAccount("aim", "alice", "wonderland");
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ((Button) accounts.findViewById(R.id.accounts_signonoff_button)).performClick();
        // The returned Session gives the session key that the stub must later see in the login
        // request.
        Session session = Host.startSession();
        assertEquals("Signing on", text(ongoing()));
        BuddyListActivity buddyList = startedActivity(BuddyListActivity.class);
        // the "Signing on" progress goes away once the account is online
        idleUntil(() -> account("alice", "aim").state == Account.STATE_CONNECTED
                && (org.robolectric.shadows.ShadowDialog.getLatestDialog() == null
                        || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()));
        // The stub logs each request as path, "?query" and body, so this shows that start carried
        // type, allowIPChange and bcookie in its query string and that login carried the session
        // key.
        assertTrue(requested("mcmd/start?type=android&allowIPChange=true&bcookie="));
        assertTrue(requested("mcmd/login sessionKey=" + session.getSessionKey()));
        idleUntil(() -> text(ongoing()).equals("Available with 1 account"));
        idleUntil(() -> buddyList.getExpandableListView().getExpandableListAdapter().getGroupCount() == 1);
        // Every buddy of alice is offline here, so the list has a single Offline group with three
        // children.
        assertEquals("Offline", buddyList.getExpandableListView().getExpandableListAdapter().getGroup(0));
        assertEquals(3, buddyList.getExpandableListView().getExpandableListAdapter().getChildrenCount(0));

        ListView list = accounts.getListView();
        idleUntil(() -> ((Button) accounts.findViewById(R.id.accounts_signonoff_button)).getText().toString()
                .equals("Sign off"));
        // The accounts list is cursor-backed; column 3 of alice's row is the large AIM protocol
        // icon resource.
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals(R.drawable.protocols_aimbig, row.getInt(3));
    }

    @Test
    public void aMissingPasswordIsAskedForAndCancelLeavesTheAccountOffline() throws Exception {
        // Accounts with no stored password make the session stop and prompt. Both count as
        // connecting when the button is pressed and still while the prompts wait.
        Host.addAccount("aim", "alice", null);
        Host.addAccount("aim", "bob", null);
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ((Button) accounts.findViewById(R.id.accounts_signonoff_button)).performClick();
        assertEquals(2, AccountProvider.getNumberConnecting());
        Host.startSession();
        idleUntil(() -> account("bob", "aim").state == Account.STATE_REQUESTING_PASSWORD);
        assertEquals(2, AccountProvider.getNumberConnecting());

        // one prompt each; OK with the typed password for bob, Cancel for alice
        for (int i = 0; i < 2; i++) {
            // The two prompts come in no fixed order, so each prompt's title decides which button
            // it gets.
            RequestPasswordDialog request = startedActivity(RequestPasswordDialog.class);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            if (shadowOf(prompt).getTitle().toString().equals("Password required for bob")) {
                ((EditText) prompt.findViewById(R.id.request_password_password)).setText("builder");
                ((android.widget.CheckBox) prompt.findViewById(R.id.remember_password_check_box)).setChecked(true);
                // OK with remember checked should store builder as bob's password and set
                // rememberPassword to 1, as asserted after the loop.
                Host.press(prompt, AlertDialog.BUTTON_POSITIVE);
            } else {
                assertEquals("Password required for alice", shadowOf(prompt).getTitle().toString());
                Host.press(prompt, AlertDialog.BUTTON_NEGATIVE);
            }
            // Both OK and Cancel finish the prompt activity.
            assertTrue(request.isFinishing());
        }
        idleUntil(() -> account("bob", "aim").state == Account.STATE_CONNECTED);
        // Cancel leaves alice disconnected while bob connects, giving 1 connected and 0
        // connecting, and the session keeps running for bob.
        assertEquals(Account.STATE_DISCONNECTED, account("alice", "aim").state);
        assertEquals(1, AccountProvider.getNumberConnected());
        assertEquals(0, AccountProvider.getNumberConnecting());
        assertEquals("builder", account("bob", "aim").password);
        assertEquals(1, account("bob", "aim").rememberPassword);
        assertNotNull(Session.getInstance());
    }

    @Test
    public void aSecondAccountSignsOnInTheRunningSessionAndSigningOffAllEndsIt() throws Exception {
        // The buddy list opened by sign-on is paused here and resumed after sign-off, to check how
        // it reacts when the session is gone.
        BuddyListActivity buddyList = Host.signOnAll(new String[] { "aim", "bob", "builder" });
        Host.addAccount("aim", "alice", "wonderland");
        Host.pause(buddyList);
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        // a tap on alice's row (the first) signs on alice, wherever the list left its cursor
        ListView list = accounts.getListView();
        assertEquals("alice", ((Cursor) list.getAdapter().getItem(0)).getString(0));
        // Rendering row 1 moves the adapter's cursor off row 0, so the click below proves the
        // click handler uses the clicked position rather than the cursor's current row.
        list.getAdapter().getView(1, null, list);
        // Clicking an offline account signs it on and brings up the buddy list.
        list.performItemClick(null, 0, 0);
        assertEquals(BuddyListActivity.class.getName(),
                shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
        // bob's row is position 1, after alice; the position goes into the context-menu info
        // below.
        int bob = 1;
        idleUntil(() -> text(ongoing()).equals("Available with 2 accounts"));
        // Exactly one mcmd/start in the whole test shows that alice joined the running session and
        // no second session was made.
        assertEquals(1, Host.stub.requests().stream().filter(r -> r.startsWith("mcmd/start")).count());

        // one account: logout reaches the server and the session goes on
        accounts.onContextItemSelected(Host.contextItem(Menu.FIRST + 2, new AdapterContextMenuInfo(null, bob, 0)));
        idleUntil(() -> requested("mcmd/logout") && account("bob", "aim").state == Account.STATE_DISCONNECTED);
        assertNotNull(Session.getInstance());

        // all: the session ends, with its notification and alarm, and the buddy list goes back
        ((Button) accounts.findViewById(R.id.accounts_signonoff_button)).performClick();
        // Pressed with accounts online, the button signs off all of them; the service instance
        // clears and quit reaches the stub.
        idleUntil(() -> Session.getInstance() == null && requested("mcmd/quit"));
        assertEquals(Account.STATE_DISCONNECTED, account("alice", "aim").state);
        assertNull(ongoing());
        // No alarm may be left scheduled once the session has ended.
        assertTrue(shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        // Resumed with no session, the buddy list finishes and sends the user back to
        // AccountsActivity.
        Host.resume(buddyList);
        assertTrue(buddyList.isFinishing());
        assertEquals(AccountsActivity.class.getName(),
                shadowOf(buddyList).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordEndsOfflineWithTheLoginFailedNotice() throws Exception {
        // The stub answers a password that differs from its data with a user::offline event whose
        // description is "Wrong username or password", the text the error dialog shows below.
        Host.addAccount("aim", "alice", "queen");
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ((Button) accounts.findViewById(R.id.accounts_signonoff_button)).performClick();
        Host.startSession();
        Account alice = account("alice", "aim");
        // With its only account failed, the session ends by itself, so getInstance goes null.
        idleUntil(() -> alice.state == Account.STATE_DISCONNECTED && Session.getInstance() == null);

        // Per-account failure notices use the account's id as notification id, apart from the
        // session's ongoing one.
        Notification notice = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(alice.id);
        assertEquals("Login failed for alice (aim)", shadowOf(notice).getContentTitle().toString());
        // The notice's pending intent opens ErrorDialog, and the dialog is built from that saved
        // intent as a tap would build it.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        ErrorDialog error = Robolectric.buildActivity(ErrorDialog.class, open).setup().get();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong username or password",
                ((TextView) shown.findViewById(R.id.findable_alert_dialog_text)).getText().toString());
        Host.press(shown, AlertDialog.BUTTON_POSITIVE);
        assertTrue(error.isFinishing());
    }

    @Test
    public void unreadImsShowInTheNotificationWithTheSettingsSoundAndVibration() throws Exception {
        Host.signOnAll(new String[] { "aim", "alice", "wonderland" }, new String[] { "aim", "bob", "builder" },
                new String[] { "aim", "dave", "diver" });
        Host.send("aim", "bob", "alice", "hello");
        // A single unread IM gets the sender in the title and the message as text. Its intent
        // opens the chat for that buddy and receiving account.
        idleUntil(() -> shadowOf(ongoing()).getContentTitle().toString().equals("Bob said"));
        Notification one = ongoing();
        assertEquals("Bob said", shadowOf(one).getContentTitle().toString());
        assertEquals("hello", text(one));
        // With the default settings, sound, vibration and lights are all on.
        assertNotNull(one.sound);
        assertTrue((one.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertTrue((one.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        Intent chat = shadowOf(one.contentIntent).getSavedIntent();
        assertEquals("bob", chat.getStringExtra("BUDDYNAME"));
        assertEquals("alice", chat.getStringExtra("USERNAME"));

        // commit writes synchronously, so the next notification already sees an empty sound and
        // vibrate and blink turned off.
        context().getSharedPreferences("com.zenridex_preferences", 0).edit().putString("notification_sound", "")
                .putBoolean("notification_vibrate", false).putBoolean("notification_blink", false).commit();
        Host.send("aim", "dave", "alice", "hi there");
        // A second unread message, from another buddy, switches the text to a count. The intent
        // then opens the buddy list instead of a single chat.
        idleUntil(() -> text(ongoing()).equals("You have 2 unread messages"));
        Notification two = ongoing();
        assertNull(two.sound);
        assertEquals(0, two.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(0, two.flags & Notification.FLAG_SHOW_LIGHTS);
        assertEquals(BuddyListActivity.class.getName(),
                shadowOf(two.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootConnectsTheAccountsThatWereOnlineAndNothingElse() throws Exception {
        Host.signOnAll(new String[] { "aim", "alice", "wonderland" });
        // bob is added but never signed on, so only alice should be marked wasOnline.
        Host.addAccount("aim", "bob", "builder");
        // the process ends with alice online; a new one loads the accounts from the database
        Host.reset();
        // Dropping the loaded accounts and registering a new provider makes the accounts load from
        // the database again, where wasOnline must have been kept.
        Host.forgetAccounts();
        Robolectric.setupContentProvider(AccountProvider.class);
        assertTrue(account("alice", "aim").wasOnline);

        // After the boot broadcast, only alice, who was online before, reconnects, and bob stays
        // disconnected.
        new StartSessionReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.startSession();
        idleUntil(() -> account("alice", "aim").state == Account.STATE_CONNECTED);
        assertEquals(Account.STATE_DISCONNECTED, account("bob", "aim").state);

        // with no account that was online, the alarm starts nothing
        Host.reset();
        // An Intent with no action takes the same receiver path, and no service may be started.
        new StartSessionReceiver().onReceive(context(), new Intent());
        assertNull(shadowOf((android.app.Application) context()).getNextStartedService());
    }

    @Test
    public void aDroppedSessionBacksOffAndStartsAgain() throws Exception {
        BuddyListActivity buddyList = Host.signOnAll(new String[] { "aim", "alice", "wonderland" });
        android.net.Uri bob = Host.addAccount("aim", "bob", "builder");
        Session session = Session.getInstance();
        // The events loop thread is kept so the test can see it sleep in back-off and cut the
        // sleep short.
        Thread loop = (Thread) Host.field(Session.class, "mEventsLoop").get(session);
        Host.stub.reset(); // the server forgets the session: errorcode 99
        // TIMED_WAITING together with a Disconnected ongoing notification marks the back-off sleep
        // after the stub's errorcode 99.
        idleUntil(() -> loop.getState() == Thread.State.TIMED_WAITING && ongoing() != null
                && shadowOf(ongoing()).getContentTitle().toString().equals("Disconnected"));
        // The test accepts any delay from 8 to 60, so it checks the range of the back-off without
        // pinning its exact step.
        long delay = (Long) Host.field(loop.getClass(), "mReconnectDelay").get(loop);
        assertTrue(delay >= 8 && delay <= 60);
        // While the session is down, the ongoing notification opens AccountsActivity.
        assertEquals(AccountsActivity.class.getName(),
                shadowOf(ongoing().contentIntent).getSavedIntent().getComponent().getClassName());

        // bob signed on while the session is down waits for it
        android.content.ContentValues connect = new android.content.ContentValues();
        // An update of the account URI with change_state=connect asks for sign-on; with no live
        // server session the account only waits.
        connect.put("change_state", "connect");
        context().getContentResolver().update(bob, connect, null, null);
        assertEquals(Account.STATE_WAITING_FOR_SESSION, account("bob", "aim").state);

        loop.interrupt(); // the back-off wait ends early
        idleUntil(() -> requested("mcmd/start"));
        // The same Session object carries on; only the server-side session is new.
        assertTrue(session == Session.getInstance());
        // the new session signs alice on again, with bob, and the buddy list fills again
        idleUntil(() -> AccountProvider.getNumberConnected() == 2
                && buddyList.getExpandableListView().getExpandableListAdapter().getGroupCount() > 0);
    }

    @Test
    public void aZenridexAccountBringsItsChildrenAndTheChatLog() throws Exception {
        // On login of a zenridex account the stub sends account::add for each child of it and
        // signs each child on with the parent's state and message.
        Host.signOnAll(new String[] { "zenridex", "zed", "zenpass" });
        Session session = Session.getInstance();
        idleUntil(() -> "zed".equals(session.getZenridexName()) && account("zedaim", "aim") != null
                && account("zedaim", "aim").state == Account.STATE_CONNECTED);
        Account child = account("zedaim", "aim");
        // Children arrive with meebochild set and the alias from the server. Only the parent is
        // stored, so the meebochild=false query counts one row.
        assertTrue(child.meebochild);
        assertEquals("Zed on AIM", child.alias);
        Cursor stored = context().getContentResolver().query(AccountProvider.CONTENT_URI,
                new String[] { "username" }, "meebochild=false", null, null);
        assertEquals(1, stored.getCount());
        stored.close();

        // The older line is sent before the conversation exists. On opening, the history is
        // fetched with cl_proxy and must come out ahead of the newer local line.
        Host.send("aim", "zedaim", "alice", "an older line");
        idleUntil(() -> requested("mcmd/send"));
        Buddy alice = Buddy.getBuddy(child, "alice");
        Conversation conversation = alice.addConversation();
        conversation.addMessageToHistory(context(), "Zed", "a new line", true);
        idleUntil(() -> conversation.getHistory().toString().contains("an older line"));
        String history = conversation.getHistory().toString();
        assertTrue(history.indexOf("an older line") < history.indexOf("a new line"));
        assertTrue(requested("cmd/cl_proxy"));
    }

    @Test
    public void aFirstLoginGivesContactsWithTheBuddysEmailAnImEntry() throws Exception {
        // Registers the contacts stub under the authority "contacts", which the
        // android.provider.Contacts URIs used below point to.
        com.zenridex.stub.ContactsStub stub = Robolectric.setupContentProvider(com.zenridex.stub.ContactsStub.class, "contacts");
        android.content.ContentResolver contacts = context().getContentResolver();
        android.net.Uri methods = android.provider.Contacts.ContactMethods.CONTENT_URI;
        // Columns are person, kind, data, type and aux_data. Person 1 has only an email, person 2
        // has the email and already an IM row (kind 3), and person 3 has an unrelated address.
        Object[][] rows = { { 1, 1, "erin@gmail.com", 1, null }, { 2, 1, "erin@gmail.com", 1, null },
                { 2, 3, "erin", 3, "pre:5" }, { 3, 1, "someone@example.org", 1, null } };
        for (Object[] row : rows) {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put("person", (Integer) row[0]);
            v.put("kind", (Integer) row[1]);
            v.put("data", (String) row[2]);
            v.put("type", (Integer) row[3]);
            v.put("aux_data", (String) row[4]);
            contacts.insert(methods, v);
        }
        Host.signOnAll(new String[] { "gtalk", "carol", "singer" });
        // After sign-on, person 1 gets one IM row copying the email as data, with type 3 and
        // aux_data pre:5, the same values as person 2's existing row.
        idleUntil(() -> ims(contacts, "1") == 1);
        Cursor added = contacts.query(methods, new String[] { "data", "type", "aux_data" }, "person=? AND kind=?",
                new String[] { "1", "3" }, null);
        added.moveToFirst();
        assertEquals("erin@gmail.com", added.getString(0));
        assertEquals(3, added.getInt(1));
        assertEquals("pre:5", added.getString(2));
        added.close();
        // Person 2 keeps its single IM row and person 3 gets none.
        assertEquals(1, ims(contacts, "2")); // it had one already
        assertEquals(0, ims(contacts, "3"));
        // Every cursor the code opened on the stub must end up closed.
        idleUntil(() -> stub.cursors.stream().allMatch(Cursor::isClosed));
    }

    private static int ims(android.content.ContentResolver contacts, String person) {
        // Counts one person's IM rows, which are the kind 3 rows.
        Cursor c = contacts.query(android.provider.Contacts.ContactMethods.CONTENT_URI, null, "person=? AND kind=3",
                new String[] { person }, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void eventsThatDoNotParseOrNameAnUnknownAccountAreSkipped() throws Exception {
        Host.signOnAll(new String[] { "aim", "alice", "wonderland" });
        Session session = Session.getInstance();
        // handleEvents is private, so reflection calls it with a hand-built event list, with no
        // events loop or server involved.
        java.lang.reflect.Method handle = Session.class.getDeclaredMethod("handleEvents",
                com.zenridex.Data.class, JSONObject.class);
        handle.setAccessible(true);
        // The events are a bare number, one with no data, one with no protocol, one for an unknown
        // user and one valid event. Only the last may change the buddy list.
        handle.invoke(session, Host.data(), new JSONObject("{\"rev\":1,\"events\":["
                + "42,"
                + "{\"type\":\"buddy::online\"},"
                + "{\"type\":\"buddy::online\",\"data\":{\"user\":\"alice\"}},"
                + "{\"type\":\"buddy::online\",\"data\":{\"user\":\"nobody\",\"protocol\":\"aim\",\"buddy\":\"x\","
                + "\"buddyalias\":\"\",\"data\":\"Ghosts\"}},"
                + "{\"type\":\"buddy::online\",\"data\":{\"user\":\"alice\",\"protocol\":\"aim\",\"buddy\":\"eve\","
                + "\"buddyalias\":\"Eve\",\"data\":\"Buddies\",\"data2\":\"around\"}}]}"));
        // Only eve lands in Buddies, with buddyalias as alias and data2 as message. The unknown
        // user's group Ghosts is never created.
        List<Buddy> buddies = Host.data().mBuddyListData.mBuddiesOrder.get("Buddies");
        assertEquals(1, buddies.size());
        assertEquals("Eve", buddies.get(0).alias);
        assertEquals("around", buddies.get(0).message);
        assertFalse(Host.data().mBuddyListData.mGroupsOrder.contains("Ghosts"));
    }
}
