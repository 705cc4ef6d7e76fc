/*
 * Exercises the buddy list screen under Robolectric, covering grouping, group order, row text,
 * context and options menus, adding and removing buddies, authorization prompts, status changes,
 * icons, and the sort order of a bare BuddyListTree. Each test starts from Host.reset and signs
 * accounts on through Host. It then waits with idleUntil for the list to reach a state before
 * asserting, because buddy and message updates arrive after the sign-on call has returned. The
 * private helpers find a buddy by group label, account and name as a packed position. From that
 * position they render its row, build its context menu or select one of its context items, so no
 * test relies on fixed row indices.
 */
package com.zenridex.buddylist;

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

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zenridex.Buddy;
import com.zenridex.BuddyListTree;
import com.zenridex.Host;
import com.zenridex.R;
import com.zenridex.accounts.Account;
import com.zenridex.accounts.AccountProvider;
import com.zenridex.accounts.AccountsActivity;
import com.zenridex.addbuddy.AddBuddyActivity;
import com.zenridex.service.NetworkMgr;
import com.zenridex.service.Session;
import com.zenridex.setstatus.SetStatusActivity;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BuddyListActivityTest {
    /**
     * Protocol, user name and password triples passed to Host.signOnAll; DAVE is signed on only by
     * the authorization test.
     */
    private static final String[] ALICE = { "aim", "alice", "wonderland" }, BOB = { "aim", "bob", "builder" },
            DAVE = { "aim", "dave", "diver" };

    @Before
    public void setUp() throws Exception {
        // Runs before every test so that sessions, buddies and recorded requests from one test are
        // not seen by the next.
        Host.reset();
    }

    /**
     * find compares accounts with ==, so the object returned here must be the same instance that
     * the listed buddies hold.
     */
    private static Account account(String name) {
        return AccountProvider.getAccount(context(), name, "aim");
    }

    private static ExpandableListAdapter adapter(BuddyListActivity buddyList) {
        return buddyList.getExpandableListView().getExpandableListAdapter();
    }

    /** The packed position of a buddy of the given account in the shown group, or -1. */
    private static long find(BuddyListActivity buddyList, String group, Account of, String name) {
        // Reads the adapter afresh on each call, so polling through idleUntil sees groups and rows
        // that were added since the last call.
        ExpandableListAdapter adapter = adapter(buddyList);
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // A buddy in several groups shows up under each of them; matching the label picks the
            // one row the caller asked about.
            if (!adapter.getGroup(g).equals(group)) continue;
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Buddy b = (Buddy) adapter.getChild(g, c);
                // Group and child index are packed into one long, which row, contextMenu and
                // select unpack again with the ExpandableListView helpers.
                if (b.account == of && b.name.equals(name)) return ExpandableListView.getPackedPositionForChild(g, c);
            }
        }
        // Callers use -1 in idleUntil conditions to wait either for a buddy to appear or for it to
        // leave a group.
        return -1;
    }

    private static View row(BuddyListActivity buddyList, long packed) {
        // Builds a new child view with no view to reuse, so the row reflects Buddy fields that a
        // test changed directly, such as idle and message.
        return adapter(buddyList).getChildView(ExpandableListView.getPackedPositionGroup(packed),
                ExpandableListView.getPackedPositionChild(packed), false, null, buddyList.getExpandableListView());
    }

    private static ContextMenu contextMenu(BuddyListActivity buddyList, long packed) {
        // The menu and an ExpandableListContextMenuInfo holding the packed position are handed
        // straight to onCreateContextMenu, with a null target view and id 0, so no long press is
        // needed.
        ContextMenu menu = new ContextMenuBuilder(buddyList);
        buddyList.onCreateContextMenu(menu, buddyList.getExpandableListView(),
                new ExpandableListView.ExpandableListContextMenuInfo(null, packed, 0));
        return menu;
    }

    private static void select(BuddyListActivity buddyList, long packed, int item) {
        // The selected item carries the same menu info as the context menu would. Host.idle then
        // runs posted work, so dialogs or list changes caused by the item exist when this returns.
        buddyList.onContextItemSelected(Host.contextItem(item,
                new ExpandableListView.ExpandableListContextMenuInfo(null, packed, 0)));
        Host.idle();
    }

    @Test
    public void groupsComeExpandedAndOrderedWithEachBuddysState() throws Exception {
        BuddyListActivity buddyList = Host.signOnAll(ALICE, BOB);
        Account alice = account("alice");
        // Waits for both the online bob under Buddies and the offline dave under Offline, so group
        // order is read only after both groups exist.
        idleUntil(() -> find(buddyList, "Buddies", alice, "bob") != -1 && find(buddyList, "Offline", alice, "dave") != -1);
        ExpandableListAdapter adapter = adapter(buddyList);
        assertEquals("Buddies", adapter.getGroup(0));
        assertEquals("Offline", adapter.getGroup(adapter.getGroupCount() - 1));
        // Every group starts expanded, not only the first.
        for (int g = 0; g < adapter.getGroupCount(); g++) assertTrue(buddyList.getExpandableListView().isGroupExpanded(g));

        Buddy bob = Buddy.getBuddy(alice, "bob");
        // These fields are set with no event behind them; the rebuilt row reads them, giving "Bob
        // - idle - at work" with "Bob" (chars 0 to 3) in bold.
        bob.idle = true;
        bob.message = "at work";
        TextView name = (TextView) row(buddyList, find(buddyList, "Buddies", alice, "bob")).findViewById(R.id.buddylist_buddy_name);
        assertEquals("Bob - idle - at work", name.getText().toString());
        StyleSpan[] bold = ((Spanned) name.getText()).getSpans(0, 3, StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        TextView dave = (TextView) row(buddyList, find(buddyList, "Offline", alice, "dave")).findViewById(R.id.buddylist_buddy_name);
        // Offline dave's name carries no StyleSpan over its four characters, so bold marks only
        // online buddies.
        assertEquals(0, ((Spanned) dave.getText()).getSpans(0, 4, StyleSpan.class).length);

        // a conversation brings Current Conversations first, with the unread badge; closing it
        // takes the empty group away again
        Host.send("aim", "bob", "alice", "ping");
        // Also waits for the unread count to reach 1, so the badge is checked only after the
        // message has been counted.
        idleUntil(() -> find(buddyList, "Current Conversations", alice, "bob") != -1
                && bob.getConversation().getUnreadMessagesCount() == 1);
        assertEquals("Current Conversations", adapter(buddyList).getGroup(0));
        for (int g = 0; g < adapter.getGroupCount(); g++) assertTrue(buddyList.getExpandableListView().isGroupExpanded(g));
        long chat = find(buddyList, "Current Conversations", alice, "bob");
        TextView badge = (TextView) row(buddyList, chat).findViewById(R.id.buddylist_buddy_new_messages);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge text ends with the latest message followed by a newline.
        assertTrue(badge.getText().toString().endsWith("ping\n"));
        assertNotNull(contextMenu(buddyList, chat).findItem(2)); // Close conversation
        select(buddyList, chat, 2);
        // Closing the only conversation removes the group label from both the tree's group order
        // and its set of expanded groups.
        idleUntil(() -> !Host.data().mBuddyListData.mGroupsOrder.contains("Current Conversations"));
        assertFalse(Host.data().mBuddyListData.mExpandedGroups.contains("Current Conversations"));

        // the profile
        select(buddyList, find(buddyList, "Buddies", alice, "bob"), 5);
        AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Profile for Bob", shadowOf(profile).getTitle().toString());
        String text = ((TextView) profile.findViewById(R.id.findable_alert_dialog_text)).getText().toString();
        // The profile text joins the idle status, the away message and the web profile link; the
        // text is the failure message if one part is missing.
        assertTrue(text, text.contains("Status: Idle") && text.contains("Message: at work") && text.contains("View web profile"));

        // the menu: two accounts on give "Sign off all"; set status and add buddy are on
        Host.pause(buddyList);
        Host.resume(buddyList);
        Menu menu = new RoboMenu(buddyList);
        buddyList.onCreateOptionsMenu(menu);
        buddyList.onPrepareOptionsMenu(menu);
        // With two accounts signed on, the sign-off item takes its plural title.
        assertEquals("Sign off all", menu.findItem(R.id.buddylist_menuitem_signoff).getTitle().toString());
        assertTrue(menu.findItem(R.id.buddylist_menuitem_addbuddy).isEnabled());
        assertTrue(menu.findItem(R.id.buddylist_menuitem_setstatus).isEnabled());

        // signing off all from the menu ends the session and returns to the accounts screen
        buddyList.onOptionsItemSelected(menu.findItem(R.id.buddylist_menuitem_signoff));
        // Both conditions are awaited: the session is gone and the activity is finishing. Only
        // then must the next started activity be AccountsActivity.
        idleUntil(() -> Session.getInstance() == null && buddyList.isFinishing());
        assertEquals(AccountsActivity.class.getName(),
                shadowOf(buddyList).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contextMenuItemsFollowTheGroupAndNetwork() throws Exception {
        BuddyListActivity buddyList = Host.signOnAll(ALICE);
        Account alice = account("alice");
        // Only alice signs on, so bob appears in alice's Offline group.
        idleUntil(() -> find(buddyList, "Offline", alice, "bob") != -1);
        ContextMenu menu = contextMenu(buddyList, find(buddyList, "Offline", alice, "bob"));
        assertNotNull(menu.findItem(4)); // Send IM
        assertNotNull(menu.findItem(5)); // View profile
        assertNotNull(menu.findItem(3)); // Remove, since bob is on the list
        // Item 1 is absent because bob is already on alice's list; the Add and Remove items
        // exclude each other.
        assertNull(menu.findItem(1));
        assertNull(menu.findItem(2)); // Close conversation only in Current Conversations

        // someone not on the list can be added
        Buddy stranger = Buddy.addBuddy(buddyList, alice, "eve", null);
        stranger.addConversation();
        Host.idle();
        idleUntil(() -> find(buddyList, "Current Conversations", alice, "eve") != -1);
        menu = contextMenu(buddyList, find(buddyList, "Current Conversations", alice, "eve"));
        // For a buddy not on the list, Add (1) is offered and Remove (3) is not.
        assertNotNull(menu.findItem(1));
        assertNull(menu.findItem(3));
    }

    @Test
    public void addABuddyToANewGroup() throws Exception {
        // The zenridex account is signed on and a facebook account is added, yet neither may be
        // offered as an account to add a buddy to.
        BuddyListActivity buddyList = Host.signOnAll(ALICE, BOB, new String[] { "zenridex", "zed", "zenpass" });
        Host.addAccount("facebook", "fred", "x");
        shadowOf(buddyList).clickMenuItem(R.id.buddylist_menuitem_addbuddy);
        AddBuddyActivity add = startedActivity(AddBuddyActivity.class);

        Spinner accounts = (Spinner) add.findViewById(R.id.addbuddy_account);
        int alice = -1;
        for (int i = 0; i < accounts.getCount(); i++) {
            String key = (String) accounts.getItemAtPosition(i);
            // Spinner entries are account keys, so the check goes by the ending of each key and
            // alice's index is found by her account's toString.
            assertFalse(key, key.endsWith("facebook") || key.endsWith("zenridex"));
            if (key.equals(account("alice").toString())) alice = i;
        }
        accounts.setSelection(alice);
        Spinner groups = (Spinner) add.findViewById(R.id.addbuddy_groupname);
        // All entries but the last are existing groups, and neither Offline nor Current
        // Conversations is offered as a target.
        for (int i = 0; i < groups.getCount() - 1; i++) {
            assertFalse(groups.getItemAtPosition(i).equals("Offline") || groups.getItemAtPosition(i).equals("Current Conversations"));
        }
        groups.setSelection(groups.getCount() - 1); // the new-group entry
        // After posted work runs, the selected view of the new-group entry is an EditText, which
        // takes the new group name.
        Host.idle();
        ((EditText) groups.getSelectedView()).setText("Work");
        Button addButton = (Button) add.findViewById(R.id.addbuddy_add_button);
        // The Add button stays disabled while the buddy name is empty.
        assertFalse(addButton.isEnabled());
        ((EditText) add.findViewById(R.id.addbuddy_buddyname)).setText("bob");
        // The click finishes the activity at once; the new group row and the add request show up
        // only later, hence the wait.
        addButton.performClick();
        assertTrue(add.isFinishing());

        idleUntil(() -> find(buddyList, "Work", account("alice"), "bob") != -1);
        assertTrue(requested("mcmd/add"));
    }

    @Test
    public void anAuthorizationRequestIsAcceptedOrDeclined() throws Exception {
        BuddyListActivity buddyList = Host.signOnAll(ALICE, BOB, DAVE);
        // Alice and dave each ask, through a queued module add command, to put bob in Friends. The
        // command uses the current session key and client id, as a client would.
        for (String adder : new String[] { "alice", "dave" }) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user", adder);
            params.put("protocol", "aim");
            params.put("buddy", "bob");
            params.put("group", "Friends");
            NetworkMgr.queueCommand(NetworkMgr.CommandType.MODULE, "add", Session.getInstance().getSessionKey(),
                    Session.getInstance().getClientId(), params);
        }
        // The two adds leave six pending authorization requests in the session; the dialog shown
        // is for the first adder.
        idleUntil(() -> Session.getInstance().mAuthorizationRequests.size() == 6);
        AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("alice wants to add bob to their buddy list.", shadowOf(request).getMessage().toString());

        Host.press(request, AlertDialog.BUTTON_NEUTRAL); // Ignore keeps it
        assertEquals(6, Session.getInstance().mAuthorizationRequests.size());
        Host.press(request, AlertDialog.BUTTON_POSITIVE);
        // Accepting removes three entries, alice's, and sends an auth command carrying the session
        // key.
        assertEquals(3, Session.getInstance().mAuthorizationRequests.size());
        idleUntil(() -> requested("mcmd/auth sessionKey"));
        Host.pause(buddyList);
        Host.resume(buddyList); // the next request gets its own dialog
        request = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("dave wants to add bob to their buddy list.", shadowOf(request).getMessage().toString());
        Host.press(request, AlertDialog.BUTTON_NEGATIVE); // dave declined: bob leaves dave's list
        assertEquals(0, Session.getInstance().mAuthorizationRequests.size());
        // Declining drops bob from dave's Friends group and removes dave's Buddy for bob, while
        // alice's bob keeps Friends.
        idleUntil(() -> find(buddyList, "Friends", account("dave"), "bob") == -1
                && Buddy.getBuddy(account("dave"), "bob") == null);
        assertTrue(Buddy.getBuddy(account("alice"), "bob").getGroups().contains("Friends"));
    }

    @Test
    public void removeABuddyFromItsGroupOrFromAllOfThem() throws Exception {
        BuddyListActivity buddyList = Host.signOnAll(ALICE, BOB);
        Account alice = account("alice");
        idleUntil(() -> find(buddyList, "Buddies", alice, "bob") != -1 && find(buddyList, "Offline", alice, "zedaim") != -1);

        // Item 3 is Remove; from a named group the prompt names that group.
        select(buddyList, find(buddyList, "Buddies", alice, "bob"), 3);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Bob from the group Buddies?", shadowOf(prompt).getMessage().toString());
        Host.press(prompt, AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> find(buddyList, "Buddies", alice, "bob") == -1);
        // The removal goes out as an rbs command with the session key and touches only alice's
        // list.
        assertTrue(requested("mcmd/rbs sessionKey"));
        assertFalse(Buddy.getBuddy(account("bob"), "alice") == null); // bob's own list keeps alice

        // from Offline the prompt names no group, and every group of the buddy goes
        select(buddyList, find(buddyList, "Offline", alice, "zedaim"), 3);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Zed on AIM?", shadowOf(prompt).getMessage().toString());
        Host.press(prompt, AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> find(buddyList, "Offline", alice, "zedaim") == -1);
        // Removing from Offline takes every group away, and the Buddy object for zedaim is dropped
        // entirely.
        assertNull(Buddy.getBuddy(alice, "zedaim"));
    }

    @Test
    public void setStatusGoesToTheAccountsInUse() throws Exception {
        BuddyListActivity buddyList = Host.signOnAll(ALICE, BOB);
        shadowOf(buddyList).clickMenuItem(R.id.buddylist_menuitem_setstatus);
        SetStatusActivity status = startedActivity(SetStatusActivity.class);
        Spinner states = (Spinner) status.findViewById(R.id.setstatus_status);
        // Choosing index 1 stores "away" in the preferences, which is checked right after the OK
        // click.
        assertEquals(3, states.getCount()); // aim allows invisible
        states.setSelection(1);
        ((EditText) status.findViewById(R.id.setstatus_message)).setText("at lunch");
        ((Button) status.findViewById(R.id.setstatus_ok_button)).performClick();
        assertTrue(status.isFinishing());
        assertEquals("away", context().getSharedPreferences("com.zenridex_preferences", 0).getString("setstatus_status", ""));

        // Bob's status, as seen from alice's list, becomes away with the message. So the status is
        // applied to every signed-on account, bob's included.
        idleUntil(() -> Buddy.getBuddy(account("alice"), "bob").away
                && "at lunch".equals(Buddy.getBuddy(account("alice"), "bob").message));
        assertTrue(requested("mcmd/setstatus"));
        // The account's own icon switches to the away variant of the aim icon.
        assertEquals(R.drawable.protocols_aimbig_away, account("alice").getIconId(context()));
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        // A newly built AccountsActivity shows the status message in the first account's row.
        View row = accounts.getListView().getAdapter().getView(0, null, accounts.getListView());
        assertEquals("at lunch", ((TextView) row.findViewById(R.id.accounts_row_info)).getText().toString());
    }

    @Test
    public void invisibleIsOfferedOnlyWhenAnAccountAllowsIt() throws Exception {
        // Neither gtalk nor facebook is an aim account, and the spinner then offers two states
        // instead of the three offered when aim is in use.
        Host.addAccount("gtalk", "carol", "singer");
        Host.addAccount("facebook", "fred", "x");
        SetStatusActivity status = Robolectric.buildActivity(SetStatusActivity.class).setup().get();
        assertEquals(2, ((Spinner) status.findViewById(R.id.setstatus_status)).getCount());
    }

    @Test
    public void buddyIconsAreFetchedAndShown() throws Exception {
        BuddyListActivity buddyList = Host.signOnAll(ALICE, BOB);
        // Waits for the icon itself, not just the buddy, since it is fetched after the buddy list
        // arrives.
        idleUntil(() -> Buddy.getBuddy(account("alice"), "bob") != null && Buddy.getBuddy(account("alice"), "bob").icon != null);
        Buddy bob = Buddy.getBuddy(account("alice"), "bob");
        assertTrue(requested("icons/bob.png"));
        // The buddy keeps the same relative path that was requested from the host.
        assertEquals("icons/bob.png", bob.iconUrl);
        idleUntil(() -> find(buddyList, "Buddies", account("alice"), "bob") != -1);
        ImageView icon = (ImageView) row(buddyList, find(buddyList, "Buddies", account("alice"), "bob"))
                .findViewById(R.id.buddylist_buddy_icon);
        // Identity comparison: the row and the context menu header both show the very Drawable
        // held by the buddy.
        assertTrue(icon.getDrawable() == bob.icon);
        ContextMenuBuilder menu = (ContextMenuBuilder) contextMenu(buddyList, find(buddyList, "Buddies", account("alice"), "bob"));
        assertTrue(menu.getHeaderIcon() == bob.icon);
    }

    @Test
    public void buddiesSortOnlineFirstThenActiveThenByName() throws Exception {
        Host.signOnAll(ALICE);
        // A standalone tree, filled through the Buddy constructor, so sorting is checked apart
        // from any activity.
        BuddyListTree tree = new BuddyListTree();
        Buddy zoe = new Buddy(account("alice"), "zoe", tree), amy = new Buddy(account("alice"), "amy", tree),
                bea = new Buddy(account("alice"), "Bea", tree), cat = new Buddy(account("alice"), "cat", tree);
        for (Buddy b : new Buddy[] { zoe, amy, bea, cat }) b.addToGroup("Friends");
        zoe.setOnline(true);
        bea.setOnline(true);
        cat.setOnline(true);
        // Zoe is online and active, bea is away, cat is idle and amy is offline. The result is
        // zoe, then Bea and cat by name after her, and amy alone in Offline.
        bea.away = true;
        cat.idle = true;
        tree.sort();
        assertEquals(java.util.Arrays.asList(zoe, bea, cat), tree.mBuddiesOrder.get("Friends"));
        assertEquals(java.util.Arrays.asList(amy), tree.mBuddiesOrder.get("Offline"));
        // A conversation on any buddy puts Current Conversations before Friends, with Offline
        // still last.
        zoe.addConversation();
        tree.sort();
        assertEquals(java.util.Arrays.asList("Current Conversations", "Friends", "Offline"), tree.mGroupsOrder);

        // resources are cut from jabber names, and meebome conference rooms are no buddies
        Host.addAccount("jabber", "joe@example.org", "x");
        // The jabber account is looked up as the plain address with "/Zenridex" appended.
        Account joe = AccountProvider.getAccount(context(), "joe@example.org/Zenridex", "jabber");
        // The resource after the slash is cut, so the buddy name is the bare address.
        assertEquals("kim@example.org", Buddy.addBuddy(context(), joe, "kim@example.org/phone", null).name);
        Host.addAccount("meebome", "me@zenridex.org", "x");
        Account me = AccountProvider.getAccount(context(), "me@zenridex.org/Zenridex", "meebome");
        // A conference address gives null, while an ordinary address on the same account is kept
        // with its resource cut.
        assertNull(Buddy.addBuddy(context(), me, "room@conference.gc1.meebo.org", "Rooms"));
        assertEquals("pal@zenridex.org", Buddy.addBuddy(context(), me, "pal@zenridex.org/web", "Rooms").name);
    }
}
