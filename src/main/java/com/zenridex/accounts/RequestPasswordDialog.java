/*
 * Shows a hidden activity that hosts a password prompt for one account row, chosen by the "id"
 * intent extra. The dialog is prefilled from the row's stored password and remember flag. OK
 * writes both back to the row. Cancel, back, or leaving the screen sets the row's status to
 * offline instead. mActionHasBeenTaken ties the two paths together so that onPause does not report
 * a cancel after the user has already answered.
 */
package com.zenridex.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenridex.R;

public class RequestPasswordDialog extends Activity
{
    /**
     * URI of the single account row; both callbacks write their updates to it.
     */
    private Uri mAccountUri;

    private EditText mPasswordView;
    private CheckBox mRememberPasswordCheckbox;

    private Cursor mCursor;

    /**
     * Set by either callback so that onPause, which still runs after finish(), skips
     * cancelCallback once the user has answered.
     */
    private boolean mActionHasBeenTaken = false;

    /**
     * Only "status" is written, so the stored password and remember flag stay as they were.
     */
    private void cancelCallback()
    {
        ContentValues values = new ContentValues();
        values.put("status", "offline");
        getContentResolver().update(mAccountUri, values, null, null);

        mActionHasBeenTaken = true;
        finish();
    }

    /**
     * The checkbox is stored as 1 or 0; "status" is not touched here.
     */
    private void okCallback()
    {
        int rememberPassword = mRememberPasswordCheckbox.isChecked() ? 1 : 0;

        ContentValues values = new ContentValues();
        values.put("remember_password", rememberPassword);
        values.put("password", mPasswordView.getText()
                .toString());
        getContentResolver().update(mAccountUri, values, null, null);

        mActionHasBeenTaken = true;
        finish();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setVisible(false);

        // A missing extra gives -1, so the URI ends in "/-1" and the row count check below decides
        // what happens.
        int id = getIntent().getIntExtra("id", -1);
        mAccountUri = Uri.withAppendedPath(AccountProvider.CONTENT_URI, Integer
                .toString(id));
        // onCreateDialog reads these columns by index: 0 username, 1 icon_id, 2 remember_password,
        // 3 password.
        mCursor = managedQuery(mAccountUri, new String[] {
                "username", "icon_id",
                "remember_password",
                "password"
        }, null, null, null);

        if (mCursor == null)
        {
            Log.e(getClass().getName(), "Unknown account id " + id);
            finish();
        }
        else if (mCursor.getCount() != 1)
        {
            Log.e(getClass().getName(), "Expected 1 row for account id " + id
                    + " but received " + mCursor.getCount());
            finish();
        }
        else
        {
            // onCreateDialog reads from the current row, so the cursor must be on it first.
            mCursor.moveToFirst();
            // onCreateDialog ignores the id and always builds the password dialog.
            showDialog(0);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        View layout = getLayoutInflater().inflate(R.layout.request_password,
                null);

        mPasswordView = (EditText) layout
                .findViewById(R.id.request_password_password);
        mPasswordView.setText(mCursor.getString(3));

        mRememberPasswordCheckbox = (CheckBox) layout
                .findViewById(R.id.remember_password_check_box);
        if (mCursor != null)
        {
            int rememberPassword = mCursor.getInt(2);
            // Only a stored value of exactly 1 checks the box; 0 or any other value leaves it
            // unchecked.
            mRememberPasswordCheckbox.setChecked(rememberPassword == 1);
        }
        else
        {
            // checked by default
            mRememberPasswordCheckbox.setChecked(true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Password_required_for_x, mCursor
                .getString(0)));
        builder.setIcon(mCursor.getInt(1));
        builder.setView(layout);
        // Title and icon have already been read, and no later code reads the cursor.
        mCursor.close();
        // Dismissing with back counts the same as pressing Cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                cancelCallback();
            }
        });
        builder.setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        cancelCallback();
                    }
                });
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        okCallback();
                    }
                });
        return builder.create();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Leaving without choosing, for example by switching away, counts as a cancel, so the
        // account goes offline.
        if (!mActionHasBeenTaken)
        {
            cancelCallback();
        }
    }
}
