/*
 * First of two entry screens for a four-character activation code. It reads CommissioningData from
 * the launching Intent and focuses a monospace field with the soft keyboard shown. As soon as the
 * field holds four characters, it stores them in activationCode1 and opens
 * ActivityTSActivationCode2 to confirm them. Back returns to the advanced menu, and Clear empties
 * the field.
 */
package com.renrilin.advantage.config;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.zone10.R;

public class ActivityTSActivationCode1 extends ConfigActivity
{
  /**
   * Static, so each onCreate overwrites the one instance shared by every screen of this class.
   */
  private static CommissioningData commissioningData;
  private EditText activationCodeEdit;

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Feature 1 is Window.FEATURE_NO_TITLE, which has to be requested before setContentView.
    requestWindowFeature(1);
    setContentView(R.layout.tsactivation1);
    commissioningData = (CommissioningData)getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");
    ((Button)findViewById(R.id.buttonBack)).setOnClickListener(this);
    this.activationCodeEdit = ((EditText)findViewById(R.id.activationCode));
    this.activationCodeEdit.setFocusable(true);
    this.activationCodeEdit.setTypeface(Typeface.MONOSPACE);
    this.activationCodeEdit.setFocusableInTouchMode(true);
    this.activationCodeEdit.requestFocus();
    ((InputMethodManager)getSystemService("input_method")).showSoftInput(this.activationCodeEdit, 1);
    this.activationCodeEdit.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
      {
        // Ignore whole-text replacements such as the setText below
        if ((paramInt1 == 0) && (paramInt2 == paramInt3))
          return;
        Editable localEditable = ActivityTSActivationCode1.this.activationCodeEdit.getText();
        if (localEditable != null)
        {
          String str = localEditable.toString();
          // Only an exact length of 4 submits. Fewer characters just wait for more input.
          if (str.length() == 4)
          {
            // Setting the field to its own text fires onTextChanged with start 0 and equal before
            // and after counts, which the guard above ignores, so the code is not submitted twice.
            ActivityTSActivationCode1.this.activationCodeEdit.setText(ActivityTSActivationCode1.this.activationCodeEdit.getText());
            ActivityTSActivationCode1.this.submitActivationCode1(str);
          }
        }
      }

      @Override
      public void afterTextChanged(Editable paramEditable)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
      {
      }
    });
    ((Button)findViewById(R.id.buttonClear)).setOnClickListener(this);
  }

  @Override
  public void onClick(View paramView)
  {
    switch (paramView.getId())
    {
    default:
      return;
    case R.id.buttonClear:
      this.activationCodeEdit.setText("");
      return;
    // Back has no return and falls out of the switch to the launch below.
    case R.id.buttonBack:
    }
    launchFromActivity(ActivityTSAdvancedMenu.class, commissioningData);
  }

  /**
   * Records the first entry and hands the same data object on to the confirmation screen.
   */
  private void submitActivationCode1(String paramString)
  {
    commissioningData.activationCode1 = paramString;
    launchFromActivity(ActivityTSActivationCode2.class, commissioningData);
  }
}
