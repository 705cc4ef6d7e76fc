/*
 * Shows one alert built from the launching intent's extras and ends the activity when the alert
 * goes away. onCreate reads the title, error text and optional icon into fields, then requests the
 * managed dialog. onCreateDialog builds the alert from those fields, so the fields must be set
 * before showDialog runs.
 */
package com.zenridex.errordialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zenridex.R;

public class ErrorDialog extends Activity {

  private CharSequence mErrorText;
  private String mTitleText;
  private int mIconId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent intent = getIntent();
    mTitleText = intent.getStringExtra("title_text");
    mErrorText = intent.getCharSequenceExtra("error_text");
    mIconId = intent.getIntExtra("icon_id", 0);
    
    // onCreateDialog ignores the id, so 0 simply names the one dialog.
    showDialog(0);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(mTitleText);
    View view = getLayoutInflater().inflate(R.layout.findable_alert_dialog, null);
    TextView text = (TextView)view.findViewById(R.id.findable_alert_dialog_text);
    text.setText(mErrorText);
    // Makes links inside a styled error text tappable.
    text.setMovementMethod(LinkMovementMethod.getInstance());
    builder.setView(view);
    // 0 is the getIntExtra default when no icon_id extra is given, and it means no icon.
    if (mIconId != 0) {
      builder.setIcon(mIconId);
    }
    // Both cancelling and OK finish the activity, so dismissing the alert either way ends it.
    builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
      @Override
      public void onCancel(DialogInterface dialog) {
        ErrorDialog.this.finish();
      }
    });
    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ErrorDialog.this.finish();
      }
    });
    return builder.create();
  }

}
