/*
 * Serves account data through the Cursor interface without a database query: on construction, and
 * again on each requery of an open cursor, it asks AccountProvider.lookupAccounts for accounts
 * matching the URI and selection. It then flattens the requested columns into one row-major Object
 * array. Every typed getter goes through get, which checks the column index and the position that
 * AbstractCursor keeps, and then casts the cached cell. The projection fixes the column order for
 * the cursor's whole life, while the row snapshot is replaced on each requery.
 */
package com.zenridex.accounts;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Collection;

/**
 * A cursor over {@link Account}s rather than rows in the database.
 * All results are cached and only updated when something explicitly
 * calls {@link #requery}.
 */
class AccountsCursor extends AbstractCursor {
    @Override
    public String[] getColumnNames() {
        // Returns the projection array given to the constructor, so column indices follow
        // projection order.
        return mColumnNames;
    }

    @Override
    public int getCount() {
        // Number of accounts captured by the last snapshot, not a live count.
        return mCount;
    }

    @Override
    public double getDouble(int column) {
        // A cell holding a non-Number fails the cast with ClassCastException, and a null cell
        // gives NullPointerException; the other numeric getters behave the same way.
        return ((Number)get(column)).doubleValue();
    }

    @Override
    public float getFloat(int column) {
        return ((Number)get(column)).floatValue();
    }

    @Override
    public int getInt(int column) {
        return ((Number)get(column)).intValue();
    }

    @Override
    public long getLong(int column) {
        return ((Number)get(column)).longValue();
    }

    @Override
    public short getShort(int column) {
        return ((Number)get(column)).shortValue();
    }

    @Override
    public String getString(int column) {
        // A null cell passes the cast, so this returns null for it.
        return (String)get(column);
    }

    /**
     * The snapshot is taken immediately, so projection must be non-null and contain only mapped
     * column names, or construction throws.
     */
    AccountsCursor(Context context,
                   Uri uri,
                   String[] projection,
                   String selection,
                   String[] selectionArgs) {
        mContext = context;
        mUri = uri;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mColumnNames = projection;
        // Cached as the row stride for mRows.
        mColumnCount = mColumnNames.length;
        grabNewSnapshotOfAccounts();
    }

    @Override
    public boolean isNull(int column) {
        // Still throws for a bad column or position, because it reads through get.
        return get(column) == null;
    }

    @Override
    public boolean requery() {
        // A closed cursor is not reloaded and reports failure.
        if (isClosed()) {
            return false;
        } else {
            // The new rows are in place before super.requery resets state and notifies observers,
            // so listeners see the fresh data.
            grabNewSnapshotOfAccounts();
            return super.requery();
        }
    }

    // Returns the cached value of the given column in the current row.
    private Object get(int column) {
        // The column is checked first, then the position against both ends; AbstractCursor starts
        // mPos at -1, so a read before any move fails here.
        if (column < 0 || column >= mColumnCount) {
            throw new CursorIndexOutOfBoundsException("Requested column: "
                    + column + ", # of columns: " + mColumnCount);
        } else if (mPos < 0) {
            throw new CursorIndexOutOfBoundsException("Before first row.");
        } else if (mPos >= mCount) {
            throw new CursorIndexOutOfBoundsException("After last row.");
        }
        // Row-major index: with 3 columns, row 2 column 1 is slot 2*3+1 = 7.
        return mRows[mPos * mColumnCount + column];
    }

    private void grabNewSnapshotOfAccounts() {
        Collection<Account> accounts =
            AccountProvider.lookupAccounts(mContext,
                                           mUri,
                                           mSelection,
                                           mSelectionArgs);
        // Sized exactly for the accounts found; an empty result gives a zero-length array and a
        // count of 0.
        mRows = new Object[mColumnCount * accounts.size()];
        // mCount is the row being filled and ends equal to accounts.size().
        mCount = 0;
        for(Account a : accounts) {
            // Hard coded mapping between columns and account
            // information.
            int curColumn = 0;
            // Walks the projection in order, so curColumn matches each name's index; a name
            // repeated in the projection is filled in each of its slots.
            for (String col : mColumnNames) {
                Object value;
                if (col.equals("username")) {
                    value = a.username;
                } else if (col.equals("protocol")) {
                    value = a.protocol;
                } else if (col.equals("network")) {
                    // Stores the network's name string, not the Network object.
                    value = a.network.name;
                } else if (col.equals("state")) {
                    value = a.state;
                } else if (col.equals("icon_id")) {
                    // The icon id is resolved once per snapshot, using the cursor's context.
                    value = a.getIconId(mContext);
                } else if (col.equals("remember_password")) {
                    value = a.rememberPassword;
                } else if (col.equals("password")) {
                    value = a.password;
                } else if (col.equals("meebochild")) {
                    // The boolean becomes the shared Integer 1 or 0, so getInt and the other
                    // numeric getters work on this column.
                    value = a.meebochild ? ONE : ZERO;
                } else if (col.equals("time_last_synced")) {
                    value = a.timeLastSynced;
                } else if (col.equals("was_online")) {
                    value = a.wasOnline;
                } else if (col.equals(BaseColumns._ID)) {
                    value = a.id;
                } else {
                    // Any column without a mapping ends the snapshot with this exception.
                    throw new IllegalArgumentException(
                            "Unknown column '" + col + "'");
                }
                // Example: with 4 columns, the third account's second column goes to slot 2*4+1 =
                // 9.
                mRows[mCount * mColumnCount + curColumn] = value;
                curColumn += 1;
            }
            mCount += 1;
        }
    }

    private Context mContext;
    private Uri mUri;
    private String mSelection;
    private String[] mSelectionArgs;
    private final String[] mColumnNames;
    private final int mColumnCount;
    private Object[] mRows;
    private int mCount = 0;

    /**
     * Shared boxed values used for the meebochild column.
     */
    private final static Integer ONE = new Integer(1);
    private final static Integer ZERO = new Integer(0);
}
