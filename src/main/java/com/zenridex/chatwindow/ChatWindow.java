/*
 * Runs a one-to-one chat screen for one account and one buddy, named by five strings read from the
 * launching intent or, after recreation, from the saved state under the same keys. Sending escapes
 * the input text, queues a send command through NetworkMgr and records the message in the buddy's
 * conversation history. The shown history is refreshed by updateHistory on create, on resume and
 * whenever HistoryHandler receives an update message. HistoryHandler is attached to the
 * conversation in onResume and detached in onPause, and the send button is enabled only while the
 * input is non-empty.
 */
package com.zenridex.chatwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenridex.Buddy;
import com.zenridex.Conversation;
import com.zenridex.R;
import com.zenridex.Util;
import com.zenridex.accounts.Account;
import com.zenridex.accounts.AccountProvider;
import com.zenridex.addbuddy.AddBuddyActivity;
import com.zenridex.buddylist.BuddyListActivity;
import com.zenridex.service.NetworkMgr;
import com.zenridex.service.Session;

import java.util.HashMap;

public class ChatWindow extends Activity {
    private String mUsername;
    private String mProtocol;
    private String mMyAlias;
    private String mBuddyname;
    private String mBuddyAlias;
    private EditText mImEditText;
    private Button mSendButton;

    /**
     * Created in onResume and set back to null in onPause once it has been removed from the
     * conversation; the null check in onResume keeps it from being registered twice.
     */
    private HistoryHandler mHistoryHandler;

    /**
     * Found in onCreateOptionsMenu and shown or hidden in onPrepareOptionsMenu, which the
     * framework calls after the menu is created.
     */
    private MenuItem mMenuItemAddBuddy;
    private MenuItem mMenuItemRemoveBuddy;

    private static final int DIALOG_EMOTICON_PALETTE = 1;

    /**
     * Appends to the existing filters instead of replacing them, so any filter already set on the
     * view keeps working; one existing filter gives an array of two, with the tab filter last.
     */
    private static void addMessageInputFilter(TextView tv) {
	InputFilter f[] = tv.getFilters();
	InputFilter nf[] = new InputFilter[f.length + 1];
	System.arraycopy(f, 0, nf, 0, f.length);
	nf[f.length] = new MessageInputFilter();
	tv.setFilters(nf);
    }

    /**
     * Each button's tag holds the emoticon text; a click appends that text to the input and closes
     * the palette dialog. The file name is used only to load the image.
     */
    private void addEmoticon(EmoticonImageGetter imgGetter, TableRow row,
	    String file, CharSequence text) {
	ImageButton button = new ImageButton(this);
	button.setImageDrawable(imgGetter.getDrawable(file));
	button.setTag(text);
	button.setMinimumWidth(55);
	button.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		String text = (String) v.getTag();
		mImEditText.append(text);
		dismissDialog(DIALOG_EMOTICON_PALETTE);
	    }
	});
	row.addView(button);
    }

    /**
     * The early return on empty input also covers Enter presses made while the send button is
     * disabled.
     */
    private void handleImSend() {
	if (mImEditText.length() == 0) {
	    // nothing to send
	    return;
	}

	CharSequence msgFieldTxt = mImEditText.getText();
	// The escaped text is both sent and stored in the local history, so the history holds the
	// HTML-escaped form.
	String msgFieldTxtEscaped = Util.stringToHtmlString(msgFieldTxt
		.toString());

	// send the message
	HashMap<String, String> params = new HashMap<String, String>();
	params.put("protocol", mProtocol);
	params.put("sender", mUsername);
	params.put("receiver", mBuddyname);
	params.put("msg", msgFieldTxtEscaped);
	NetworkMgr.queueCommand(NetworkMgr.CommandType.MODULE, "send", Session.getInstance()
		.getSessionKey(), Session.getInstance().getClientId(), params);

	// if this is the first message to this buddy, then add it to the local state
	Account account = AccountProvider.getAccount(this, mUsername, mProtocol);
	Buddy b = Buddy.getBuddy(account, mBuddyname);
	if (b == null) {
	    b = Buddy.addBuddy(this, account, mBuddyname, null);
	    b.setOnline(true);
	}
	if (b != null) {
	    Conversation c = b.addConversation();
	    // The sender label is the user's own alias when one is set, otherwise the username.
	    c.addMessageToHistory(this, ((mMyAlias != null) ? mMyAlias
		    : mUsername), msgFieldTxtEscaped, true);
	}

	// clear the chat input field
	mImEditText.setText("");
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Bundle extras;
	// The saved state takes precedence over the intent; both use the keys written by
	// onSaveInstanceState and by BuddyListBuddyClicked.
	if (savedInstanceState != null) {
	    extras = savedInstanceState;

	    mUsername = extras.getString("USERNAME");
	    mMyAlias = extras.getString("MYALIAS");
	    mProtocol = extras.getString("PROTOCOL");
	    mBuddyname = extras.getString("BUDDYNAME");
	    mBuddyAlias = extras.getString("BUDDYALIAS");
	} else {
	    extras = getIntent().getExtras();

	    mUsername = extras.getString("USERNAME");
	    mMyAlias = extras.getString("MYALIAS");
	    mProtocol = extras.getString("PROTOCOL");
	    mBuddyname = extras.getString("BUDDYNAME");
	    mBuddyAlias = extras.getString("BUDDYALIAS");
	}

	setContentView(R.layout.chatwindow);

	// setup our window title
	setTitle(getString(R.string.Zenridex_IM_with_x, (mBuddyAlias != null) ? mBuddyAlias
		: mBuddyname));

	// emoticon button
	ImageButton emo = (ImageButton) findViewById(R.id.chatwindow_emoticon_button);
	emo.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		showDialog(DIALOG_EMOTICON_PALETTE);
	    }
	});

	// event handler for the send button
	mSendButton = (Button) findViewById(R.id.chatwindow_send_button);
	mSendButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		handleImSend();
	    }
	});
	// Starts disabled because the input starts empty; ImEntryTextWatcher enables it once text
	// appears.
	mSendButton.setEnabled(false);

	mImEditText = (EditText) findViewById(R.id.chatwindow_input);
	addMessageInputFilter(mImEditText);
	mImEditText.addTextChangedListener(new ImEntryTextWatcher());

	// send on enter or dpad center
	mImEditText.setOnKeyListener(new View.OnKeyListener() {
	    @Override
	    public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean returnCondition = false;

		// Only the key-down half acts, so one press sends once; returning true consumes the event
		// so the input field does not handle that key itself.
		if (event.getAction() == KeyEvent.ACTION_DOWN
			&& (keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {

		    handleImSend();
		    returnCondition = true;
		}

		return returnCondition;
	    }

	});

	updateHistory();

	// give the input field focus
	mImEditText.requestFocus();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	// The framework calls this the first time showDialog is used with an id and keeps the dialog
	// for later calls, so the palette is built once per activity.
	Dialog dialog = null;
	AlertDialog.Builder builder = new AlertDialog.Builder(this);

	switch (id) {
	case DIALOG_EMOTICON_PALETTE:
	    EmoticonImageGetter imgGetter = new EmoticonImageGetter(this);

	    TableLayout tl = new TableLayout(this);

	    // row 1
	    TableRow tr1 = new TableRow(this);
	    // Three rows of four buttons each; the first string names the image and the second is the
	    // text inserted.
	    addEmoticon(imgGetter, tr1, "smile", ":-)");
	    addEmoticon(imgGetter, tr1, "big_smile", ":-D");
	    addEmoticon(imgGetter, tr1, "tongue", ":-P");
	    addEmoticon(imgGetter, tr1, "wink", ";-)");
	    tl.addView(tr1);

	    // row 2
	    TableRow tr2 = new TableRow(this);
	    addEmoticon(imgGetter, tr2, "sad", ":-(");
	    addEmoticon(imgGetter, tr2, "cry", ":'(");
	    addEmoticon(imgGetter, tr2, "oops", ":-x");
	    addEmoticon(imgGetter, tr2, "angry", ">:-o");
	    tl.addView(tr2);

	    // row 3
	    TableRow tr3 = new TableRow(this);
	    addEmoticon(imgGetter, tr3, "cool", "B-)");
	    addEmoticon(imgGetter, tr3, "kiss", ":-*");
	    addEmoticon(imgGetter, tr3, "yikes", ":-o");
	    addEmoticon(imgGetter, tr3, "pirate", "(pirate)");
	    tl.addView(tr3);

	    builder.setView(tl);
	    builder.setNegativeButton(R.string.Cancel, null); // do nothing on
								// cancel

	    dialog = builder.create();
	    break;
	default:
	    dialog = super.onCreateDialog(id);
	}

	return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
	getMenuInflater().inflate(R.menu.chatwindow, menu);

	mMenuItemAddBuddy = menu.findItem(R.id.chatwindow_menuitem_add);
	mMenuItemRemoveBuddy = menu.findItem(R.id.chatwindow_menuitem_remove);
	return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	boolean handled = false;
	Account a = null;
	Buddy b = null;

	switch (item.getItemId()) {
	case R.id.chatwindow_menuitem_add:
	    Intent intentAddBuddy = new Intent(this, AddBuddyActivity.class);

	    // These keys are lowercase, unlike the uppercase keys ChatWindow itself reads.
	    intentAddBuddy.putExtra("username", mUsername);
	    intentAddBuddy.putExtra("protocol", mProtocol);
	    intentAddBuddy.putExtra("buddyname", mBuddyname);

	    startActivity(intentAddBuddy);

	    handled = true;
	    break;

	case R.id.chatwindow_menuitem_remove:
	    a = AccountProvider.getAccount(this, mUsername, mProtocol);
	    b = Buddy.getBuddy(a, mBuddyname);

	    // Removal is offered only for a buddy the account already knows.
	    if (b != null) {
		Util.showRemoveBuddyPrompt(this, b, null);
	    }

	    handled = true;
	    break;
	case R.id.chatwindow_menuitem_buddylist:
	    Intent buddyListIntent = new Intent(this, BuddyListActivity.class);
	    startActivity(buddyListIntent);
	    // Finishing takes this chat off the back stack; the conversation itself is kept.
	    finish();

	    handled = true;
	    break;

	case R.id.chatwindow_menuitem_close:
	    a = AccountProvider.getAccount(this, mUsername, mProtocol);
	    b = Buddy.getBuddy(a, mBuddyname);

	    if (b != null) {
		// Unlike the buddy list item, closing discards the conversation before leaving.
		b.clearConversation();
	    }

	    finish();
	    handled = true;
	    break;
	default:
	    handled = super.onMenuItemSelected(featureId, item);
	}

	return handled;
    }

    @Override
    protected void onPause() {
	super.onPause();

	Account a = AccountProvider.getAccount(this, mUsername, mProtocol);
	Buddy b = Buddy.getBuddy(a, mBuddyname);
	if (b != null) {
	    Conversation c = b.getConversation();
	    if (c != null) {
		// Detaching stops update messages from reaching this activity while it is not in front.
		if (mHistoryHandler != null) {
		    c.removeListener(mHistoryHandler);
		    mHistoryHandler = null;
		}

		c.setVisible(false);
	    }
	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	Account a = AccountProvider.getAccount(this, mUsername, mProtocol);

	// Networks without add/remove support hide both items; otherwise exactly one of Add or Remove
	// is shown, depending on whether the buddy is on the list.
	if (!a.network.supportsBuddyAddRemove) {
	    mMenuItemAddBuddy.setVisible(false);
	    mMenuItemRemoveBuddy.setVisible(false);
	} else {
	    Buddy b = Buddy.getBuddy(a, mBuddyname);

	    // if the person is on the list, then remove the Add menu item
	    if (b != null && b.isOnBuddyList()) {
		mMenuItemAddBuddy.setVisible(false);
		mMenuItemRemoveBuddy.setVisible(true);
	    } else {
		mMenuItemAddBuddy.setVisible(true);
		mMenuItemRemoveBuddy.setVisible(false);
	    }
	}

	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
	super.onResume();

	Account a = AccountProvider.getAccount(this, mUsername, mProtocol);
	Buddy b = Buddy.getBuddy(a, mBuddyname);

	if (mHistoryHandler == null) {
	    mHistoryHandler = new HistoryHandler();
	    // If no buddy is found, the handler is created but not attached.
	    if (b != null) {
		Conversation c = b.addConversation();
		c.addListener(mHistoryHandler);
	    }
	}

	if (b != null) {
	    Conversation c = b.addConversation();
	    c.setVisible(true);
	}

	// Refreshes to pick up messages that arrived while the activity was paused.
	updateHistory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

	// onCreate reads these same keys back on recreation.
	outState.putString("USERNAME", mUsername);
	outState.putString("MYALIAS", mMyAlias);
	outState.putString("PROTOCOL", mProtocol);
	outState.putString("BUDDYNAME", mBuddyname);
	outState.putString("BUDDYALIAS", mBuddyAlias);
    }

    /**
     * Unlike handleImSend, this checks for a missing account; an unknown buddy is created and
     * marked online so there is a conversation to show.
     */
    private void updateHistory() {
	Account a = AccountProvider.getAccount(this, mUsername, mProtocol);
	if (a != null) {
	    Buddy b = Buddy.getBuddy(a, mBuddyname);
	    if (b == null) {
		b = Buddy.addBuddy(this, a, mBuddyname, null);
		b.setOnline(true);
	    }
	    if (b != null) {
		Conversation c = b.addConversation();
		TextView ch = (TextView) findViewById(R.id.chatwindow_history);
		ch.setText(c.getHistory());

		// Links are added after setText, because new text replaces any earlier spans.
		Linkify.addLinks(ch, Linkify.ALL);
	    }
	}
    }

    /**
     * Created with no Looper argument in onResume, so it handles messages on the main thread,
     * where updateHistory can touch views.
     */
    public class HistoryHandler extends Handler {
	public static final int MESSAGE_HISTORY_UPDATED = 1;

	@Override
	public void handleMessage(Message msg) {

	    if (msg.what == MESSAGE_HISTORY_UPDATED) {
		updateHistory();
	    }
	}
    }

    /**
     * Toggles the send button only when the input changes between empty and non-empty: typing the
     * first letter enables it, and deleting the last letter disables it.
     */
    private class ImEntryTextWatcher implements TextWatcher {
	public void afterTextChanged(Editable s) {
	    // nothing to do
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
	    // nothing to do
	}

	public void onTextChanged(CharSequence s, int start, int before,
		int count) {
	    if (mSendButton.isEnabled()) {
		if (mImEditText.length() == 0) {
		    // don't allow to send empty messages to IM
		    mSendButton.setEnabled(false);
		}
	    } else {
		if (mImEditText.length() > 0) {
		    mSendButton.setEnabled(true);
		}
	    }
	}
    }

    /**
     * Drops an insertion equal to a single tab by replacing it with an empty string; anything
     * else, including text that only contains a tab among other characters, is kept as typed.
     */
    private static class MessageInputFilter implements InputFilter {
	public CharSequence filter(CharSequence src, int start, int end,
		Spanned dest, int dstart, int dend) {
	    if (src.equals("\t")) {
		return "";
	    }
	    return src;
	}
    }

}
