/*
 * Drives the chat window through the buddy list. Tests sign accounts on, tap a buddy to open its
 * ChatWindow, and check sending, receiving, unread counts, menus, emoticon images and the input
 * filter, plus Conversation's unread summary on its own. openChat waits until the buddy is online
 * in the adapter, calls BuddyListBuddyClicked with that group and child, and takes the started
 * ChatWindow. Both ends of a chat are accounts on the same host, so a message sent by alice is
 * checked again in bob's conversation.
 */
package com.zenridex.chatwindow;

import static com.zenridex.Host.context;
import static com.zenridex.Host.idleUntil;
import static com.zenridex.Host.requested;
import static com.zenridex.Host.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenridex.Buddy;
import com.zenridex.Conversation;
import com.zenridex.Host;
import com.zenridex.R;
import com.zenridex.accounts.Account;
import com.zenridex.accounts.AccountProvider;
import com.zenridex.buddylist.BuddyListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest {
    @Before
    public void setUp() throws Exception {
        // Clears Host state before each test so counts of requests and unread messages start from
        // nothing.
        Host.reset();
    }

    private static Account account(String name) {
        return AccountProvider.getAccount(context(), name, "aim");
    }

    /** Taps the account's buddy in the buddy list, which opens its chat window. */
    private static ChatWindow openChat(BuddyListActivity buddyList, Account of, String name) throws Exception {
        ExpandableListView list = buddyList.getExpandableListView();
        // The lambda can only change captured locals through an array, so the group and child
        // indexes are passed out in it.
        int[] at = new int[2];
        idleUntil(() -> {
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    Buddy b = (Buddy) adapter.getChild(g, c);
                    // Only an online buddy matches, so the wait also covers the presence update,
                    // not just the row.
                    if (b.account == of && b.name.equals(name) && b.isOnline()) {
                        at[0] = g;
                        at[1] = c;
                        return true;
                    }
                }
            }
            return false;
        });
        // The click listener is called directly with a null view and id 0; the group and child
        // found above are what select the buddy.
        new com.zenridex.buddylist.BuddyListBuddyClicked().onChildClick(list, null, at[0], at[1], 0);
        return startedActivity(ChatWindow.class);
    }

    private static String history(ChatWindow chat) {
        return ((TextView) chat.findViewById(R.id.chatwindow_history)).getText().toString();
    }

    @Test
    public void sendAndReceiveIms() throws Exception {
        BuddyListActivity buddyList = Host.signOnAll(new String[] { "aim", "alice", "wonderland" },
                new String[] { "aim", "bob", "builder" });
        ChatWindow chat = openChat(buddyList, account("alice"), "bob");
        assertEquals("Zenridex IM with Bob", chat.getTitle().toString());
        EditText input = (EditText) chat.findViewById(R.id.chatwindow_input);
        Button send = (Button) chat.findViewById(R.id.chatwindow_send_button);
        // With empty input, the button is disabled and Enter sends nothing; the single send
        // request counted below proves it.
        assertFalse(send.isEnabled());
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)); // nothing to send

        input.setText("1 < 2 & \"so\"");
        assertTrue(send.isEnabled());
        send.performClick();
        Host.idle();
        // After a send the input is cleared and the button is disabled again.
        assertEquals("", input.getText().toString());
        assertFalse(send.isEnabled());
        assertTrue(history(chat), history(chat).endsWith("Alice: 1 < 2 & \"so\""));
        idleUntil(() -> requested("mcmd/send"));
        // the text goes HTML-escaped
        assertTrue(Host.stub.requests().stream().anyMatch(r -> r.startsWith("mcmd/send")
                && r.contains("msg=1+%26lt%3B+2+%26amp%3B+%26quot%3Bso%26quot%3B")));
        assertEquals(1, Host.stub.requests().stream().filter(r -> r.startsWith("mcmd/send")).count());

        // bob's side got it while no window shows that chat: unread
        idleUntil(() -> Buddy.getBuddy(account("bob"), "alice").getConversation() != null
                && Buddy.getBuddy(account("bob"), "alice").getConversation().getUnreadMessagesCount() == 1);
        assertTrue(Buddy.getBuddy(account("bob"), "alice").getConversation().getHistory().toString()
                .endsWith("Alice: 1 < 2 & \"so\""));

        // Enter sends too, and an IM from bob shows in alice's open window without counting as unread
        input.setText("bye");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.send("aim", "bob", "alice", "see you");
        idleUntil(() -> history(chat).endsWith("Bob: see you"));
        assertTrue(history(chat).contains("Alice: bye"));
        // Alice's window shows the chat, so bob's reply adds nothing to her unread count.
        assertEquals(0, Buddy.getBuddy(account("alice"), "bob").getConversation().getUnreadMessagesCount());

        // opening bob's chat clears his unread message
        Conversation bobs = Buddy.getBuddy(account("bob"), "alice").getConversation();
        assertTrue(Conversation.getUnreadConversationsCount() >= 1);
        // Opening the chat from bob's side clears his unread message and shows the earlier
        // history.
        ChatWindow other = openChat(buddyList, account("bob"), "alice");
        assertEquals(0, bobs.getUnreadMessagesCount());
        assertTrue(history(other).contains("Alice: 1 < 2"));

        // the menu offers Remove for a buddy on the list, from all its groups
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(chat);
        chat.onCreateOptionsMenu(menu);
        chat.onPrepareOptionsMenu(menu);
        // Add is hidden because bob is on alice's list; Remove prompts without a group name and
        // takes bob off all groups.
        assertFalse(menu.findItem(R.id.chatwindow_menuitem_add).isVisible());
        shadowOf(chat).clickMenuItem(R.id.chatwindow_menuitem_remove);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Bob?", shadowOf(prompt).getMessage().toString());
        Host.press(prompt, AlertDialog.BUTTON_POSITIVE);
        // The Buddy object survives removal while its conversation is open; it leaves only the
        // buddy list.
        idleUntil(() -> !Buddy.getBuddy(account("alice"), "bob").isOnBuddyList());

        // Close conversation ends it
        shadowOf(chat).clickMenuItem(R.id.chatwindow_menuitem_close);
        assertTrue(chat.isFinishing());
        assertNull(Buddy.getBuddy(account("alice"), "bob")); // kept only by its conversation, now closed
    }

    @Test
    public void emoticonsFromThePaletteAndInMessagesShowAsImages() throws Exception {
        BuddyListActivity buddyList = Host.signOnAll(new String[] { "aim", "alice", "wonderland" },
                new String[] { "aim", "bob", "builder" });
        ChatWindow chat = openChat(buddyList, account("alice"), "bob");
        ((ImageButton) chat.findViewById(R.id.chatwindow_emoticon_button)).performClick();
        AlertDialog palette = ShadowAlertDialog.getLatestAlertDialog();
        TableLayout table = (TableLayout) shadowOf(palette).getView();
        // The fourth button of the palette's first row inserts ";-)" and dismisses the palette.
        ImageButton wink = (ImageButton) ((TableRow) table.getChildAt(0)).getChildAt(3);
        assertTrue(wink.getDrawable() != null);
        wink.performClick();
        Host.idle();
        assertFalse(palette.isShowing());
        EditText input = (EditText) chat.findViewById(R.id.chatwindow_input);
        assertEquals(";-)", input.getText().toString());

        ((Button) chat.findViewById(R.id.chatwindow_send_button)).performClick();
        Host.send("aim", "bob", "alice", "hi :-D");
        TextView history = (TextView) chat.findViewById(R.id.chatwindow_history);
        // Waits for two images in the history: the wink alice sent, then the big smile from bob's
        // ":-D", in that order.
        idleUntil(() -> ((Spanned) history.getText()).getSpans(0, history.length(), ImageSpan.class).length == 2);
        ImageSpan[] images = ((Spanned) history.getText()).getSpans(0, history.length(), ImageSpan.class);
        assertEquals("wink", images[0].getSource());
        assertEquals("big_smile", images[1].getSource());
    }

    @Test
    public void emoticonReplacementOrderAndTheInputFilter() throws Exception {
        // Inputs are written with ">" already as "&gt;", the escaped form the replacement works
        // on.
        assertEquals("<img src=\"angry\"/>", EmoticonImageGetter.replaceEmoticonsWithImgTags("&gt;:o"));
        assertEquals("<img src=\"smug\"/>", EmoticonImageGetter.replaceEmoticonsWithImgTags(":-&gt;"));
        assertEquals("<img src=\"cry\"/>", EmoticonImageGetter.replaceEmoticonsWithImgTags(":'("));
        // each of these holds a shorter one (smile, sad, neutral) that must not take it first
        String[][] longerFirst = { { ":))", "lol" }, { "O:)", "angel" }, { "&gt;:)", "evil" }, { "/:)", "sarcasm" },
                { "&gt;:(", "mad" }, { ":(|)", "monkey" }, { "//:|", "emo" } };
        // Each longer emoticon must become its own image rather than be split by a shorter one it
        // contains.
        for (String[] e : longerFirst) {
            assertEquals("<img src=\"" + e[1] + "\"/>", EmoticonImageGetter.replaceEmoticonsWithImgTags(e[0]));
        }

        BuddyListActivity buddyList = Host.signOnAll(new String[] { "aim", "alice", "wonderland" },
                new String[] { "aim", "bob", "builder" });
        ChatWindow chat = openChat(buddyList, account("alice"), "bob");
        EditText input = (EditText) chat.findViewById(R.id.chatwindow_input);
        // A lone tab is dropped by the input filter, while a tab between other characters is kept.
        input.setText("\t");
        assertEquals("", input.getText().toString());
        input.setText("a\tb");
        assertEquals("a\tb", input.getText().toString());
    }

    @Test
    public void unreadMessagesListTheNewestFiveAndCountTheOlderOnes() throws Exception {
        Host.signOnAll(new String[] { "aim", "alice", "wonderland" });
        Conversation conversation = Buddy.addBuddy(context(), account("alice"), "eve", null).addConversation();
        // Seven messages are added while no window shows the chat, so all seven count as unread.
        for (int i = 1; i <= 7; i++) conversation.addMessageToHistory(context(), "Eve", "line " + i, false);
        String unread = conversation.getUnreadMessages().toString();
        assertFalse(unread.contains("line 2\n"));
        assertTrue(unread.contains("line 3\n") && unread.contains("line 7\n"));
        assertTrue(unread.endsWith("and 2 older messages"));
        assertEquals(7, Conversation.getTotalUnreadMessageCount());
        // Making the conversation visible leaves no conversation counted as unread.
        conversation.setVisible(true);
        assertEquals(0, Conversation.getUnreadConversationsCount());
    }
}
