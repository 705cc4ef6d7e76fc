/*
 * Spinner adapter over parallel lists of ids, names and icon ids, with an optional editable entry
 * placed after the listed rows. When editable, getCount adds one row, at index mIds.size(): the
 * drop-down shows the label there and the closed spinner shows a lazily created EditText, whose
 * typed text getItem returns. Icons show on every row once any row was added with a nonzero icon
 * id, and are hidden on all rows otherwise.
 */
package com.zenridex;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class GenericNameIconSpinnerAdapter implements SpinnerAdapter
{
  private EditText mEditable;
  /**
   * Set to true once and never reset, so icon visibility depends on every row added so far.
   */
  private boolean mHaveIconIds;
  private final ArrayList<Integer> mIconIds = new ArrayList<Integer>();
  private final ArrayList<String> mIds = new ArrayList<String>();
  private final ArrayList<String> mNames = new ArrayList<String>();
  private Context mContext;
  /**
   * Non-null only in editable mode; the rest of the class uses it to tell whether the extra row
   * exists.
   */
  private String mEditableLabel;

  
  public GenericNameIconSpinnerAdapter(Context context)
  {
    this(context, false, null);
  }


  public GenericNameIconSpinnerAdapter(Context context, boolean editable, String editableLabel)
  {
    mContext = context;
    mEditableLabel = null;
    if (editable) {
      if (editableLabel == null)
        // no editableLabel from caller, fall back on R.string.Add_new
        mEditableLabel = context.getString(R.string.Add_new);
      else
        // the caller gave a label, use that instead of Add_new
        mEditableLabel = editableLabel;
    }
  }
    
    
  public void add(String id, String name, int iconId)
  {
    mIds.add(id);
    mNames.add(name);
    mIconIds.add(iconId);
    if (iconId != 0)
      mHaveIconIds = true;
  }


  private void createEditableView(int viewId)
  {
    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mEditable = (EditText)inflater.inflate(viewId, null);
  }

  
  @Override
  public int getCount()
  {
    // For example 3 rows plus the editable entry give 4, and position 3 is the editable one.
    return mIds.size() + (mEditableLabel != null ? 1 : 0);
  }


  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent)
  {
    // The editable position uses icon id 0; with icons enabled, that row keeps an empty icon slot
    // for alignment.
    if (position == mIds.size())
    {
      return getGenericNameIconView(R.layout.generic_spinner_dropdown_item, convertView, mEditableLabel, 0);
    }
    else
    {
      return getGenericNameIconView(R.layout.generic_spinner_dropdown_item, convertView, mNames.get(position), mIconIds
          .get(position));
    }
  }

  private View getGenericNameIconView(int viewId, View convertView, String name, int iconId)
  {
    LinearLayout linearLayout;
    if (convertView != null)
    {
      linearLayout = (LinearLayout)convertView;
    }
    else
    {
      LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      linearLayout = (LinearLayout)inflater.inflate(viewId, null);
    }

    // The layouts must hold the icon as child 0 and the label as child 1.
    ImageView iconIv = (ImageView)linearLayout.getChildAt(0);
    iconIv.setImageResource(iconId);
    iconIv.setVisibility(mHaveIconIds ? View.VISIBLE : View.GONE);

    TextView labelTv = (TextView)linearLayout.getChildAt(1);
    labelTv.setText(name);

    return linearLayout;
  }

  @Override
  public Object getItem(int position)
  {
    // For the editable position this is the typed text, or null if the EditText was never created.
    // Other positions return the id string, not the name.
    return position == mIds.size() ? (mEditable == null ? null : mEditable.getText().toString()) : mIds.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  /**
   * Returns -1 for an unknown id, as indexOf does.
   */
  public int getItemId(String id)
  {
    return mIds.indexOf(id);
  }

  @Override
  public int getItemViewType(int position)
  {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View view;
    if (position == mIds.size())
    {
      // One EditText is reused for every request, so typed text survives across calls.
      if (mEditable == null)
        // saves creating it unless we need it
        createEditableView(R.layout.generic_spinner_editable_item);
      view = mEditable;
    }
    else
    {
      // Closed-spinner rows are inflated fresh each time, since convertView is passed as null.
      view = getGenericNameIconView(R.layout.generic_spinner_item, null, mNames.get(position), mIconIds.get(position));
    }
    return view;
  }

  @Override
  public int getViewTypeCount()
  {
    return 1;
  }

  @Override
  public boolean hasStableIds()
  {
    // Ids are not reported stable when the editable row exists.
    return mEditableLabel == null;
  }

  @Override
  public boolean isEmpty()
  {
    return mEditableLabel == null && mIds.size() == 0;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer)
  {
    return;

  }

  /**
   * Creates the EditText if needed, so a value can be set before the spinner first shows the
   * editable row.
   */
  public void setEditableValue(String value)
  {
    if (mEditable == null)
      // saves creating it unless we need it
      createEditableView(R.layout.generic_spinner_editable_item);
    mEditable.setText(value);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer)
  {
    return;
  }

}
