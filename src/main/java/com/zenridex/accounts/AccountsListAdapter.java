/*
 * Binds each row of an accounts cursor into a list row: the constructor resolves four column
 * indices once, newView inflates the row layout, and bindView fills in the protocol icon, the
 * username and a status line. The status line joins the account's state from the cursor with the
 * global status and message in shared preferences, so it is recomputed every time a row is bound.
 */
package com.zenridex.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenridex.R;

/**
 * Adapter to display accounts.
 */
public class AccountsListAdapter extends CursorAdapter {
    /**
     * The cursor is used right away, so it must be non-null; a missing column gives index -1 and
     * makes later reads in bindView fail.
     */
    public AccountsListAdapter(Context context, Cursor c) {
        super(context, c);

        // Look up the column indices once instead of on every call to
        // bindView().
        mColumnNumberIconId = c.getColumnIndex("icon_id");
        mColumnNumberProtocol = c.getColumnIndex(
                "protocol"); 
        mColumnNumberState = c.getColumnIndex(
                "state");
        mColumnNumberUsername = c.getColumnIndex(
                "username");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        LinearLayout layout = (LinearLayout)view;

        // Protocol Icon.
        ImageView protocolIcon =
            (ImageView)layout.findViewById(R.id.accounts_row_protocolicon);
        // The icon_id column holds a drawable resource id.
        protocolIcon.setImageResource(cursor.getInt(mColumnNumberIconId));

        // Username.
        TextView usernameView =
            (TextView)layout.findViewById(R.id.accounts_row_name);
        usernameView.setText(cursor.getString(mColumnNumberUsername));

        // Status.
        SharedPreferences sharedPrefs =
            context.getSharedPreferences("com.zenridex_preferences",
                                         Context.MODE_PRIVATE);
        // Fall back to "available" and an empty message when the preferences were never set.
        String statusGlobal = sharedPrefs.getString("setstatus_status",
                                                    "available");
        String statusMessage = sharedPrefs.getString("setstatus_message",
                                                     "");
        int accountState = cursor.getInt(mColumnNumberState);
        String protocol = cursor.getString(mColumnNumberProtocol);

        // FIXME: these statuses will still be wrong since they should be
        // from INFO messages, not available globally in this way.
        String status = null;
        // Branches are tried in order. Example: connected on aim with the global status
        // "invisible" and message "brb" gives "Invisible - brb", while facebook and jabber
        // accounts skip that branch and go on to the next one.
        if (accountState == Account.STATE_CONNECTING ||
            accountState == Account.STATE_WAITING_FOR_SESSION) {
            // Signing on.
            status = context.getString(R.string.Signing_on) + "...";
        } else if (accountState == Account.STATE_CONNECTED &&
                   statusGlobal.equals("invisible") &&
                   !protocol.equals("facebook") &&
                   !protocol.equals("jabber")) {
            status = context.getString(R.string.Invisible);
            if (statusMessage.length() > 0) {                         
                status += " - " + statusMessage;
            }
        } else if (accountState == Account.STATE_CONNECTED) {
            // Show the status message, except for facebook.
            if (statusMessage.length() > 0 &&
                !protocol.equals("facebook")) {                         
                // A connected account with an empty message, or any connected facebook account,
                // leaves status null, which hides the line.
                status = statusMessage;
            }
        } else {
            // Every remaining state, such as disconnected, shows Offline.
            status = context.getString(R.string.Offline);
        }

        // Status
        TextView statusView =
            (TextView)layout.findViewById(R.id.accounts_row_info);
        // GONE hides the status line and frees its space.
        if (status != null) {
            statusView.setText(status);
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // bindView casts the inflated root to LinearLayout, so the row layout's root must be one.
        View view = inflater.inflate(R.layout.accounts_row, null);
        return view;
    }

    private final int mColumnNumberIconId;
    private final int mColumnNumberProtocol;
    private final int mColumnNumberState;
    private final int mColumnNumberUsername;
}
