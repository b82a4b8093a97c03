/*
 * Confirmation screen for the activation code: the user retypes the four characters entered on the
 * first screen. A match stores activationCode2, hides the keyboard, locks the field and shows the
 * match panel. A mismatch shows the fail panel. The fail button clears both codes and restarts at
 * the first screen. The match button marks the data as codeEnabled with operation TS_ACTIVATION
 * and hands it to ActivityTSSender. Back clears only the second code.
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
import android.widget.LinearLayout;

import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.zone10.R;

public class ActivityTSActivationCode2 extends ConfigActivity
{
  /**
   * Static, so it is shared by every instance of this screen and replaced on each onCreate.
   */
  private static CommissioningData commissioningData;
  private EditText activationCodeEdit;
  private Button clearButton;
  private LinearLayout failLayout;
  private LinearLayout matchLayout;

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    requestWindowFeature(1);
    setContentView(R.layout.tsactivation2);
    commissioningData = (CommissioningData)getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");
    ((Button)findViewById(R.id.buttonBack)).setOnClickListener(this);
    this.clearButton = ((Button)findViewById(R.id.buttonClear));
    this.clearButton.setOnClickListener(this);
    this.activationCodeEdit = ((EditText)findViewById(R.id.activationCode));
    this.activationCodeEdit.setFocusable(true);
    this.activationCodeEdit.setFocusableInTouchMode(true);
    this.activationCodeEdit.setTypeface(Typeface.MONOSPACE);
    this.activationCodeEdit.requestFocus();
    this.failLayout = ((LinearLayout)findViewById(R.id.llCodeFail));
    // Visibility 8 is View.GONE, so both result panels stay hidden until a full code has been
    // typed.
    this.failLayout.setVisibility(8);
    ((Button)findViewById(R.id.buttonCodeFail)).setOnClickListener(this);
    this.matchLayout = ((LinearLayout)findViewById(R.id.llCodesMatch));
    this.matchLayout.setVisibility(8);
    ((Button)findViewById(R.id.buttonCodesMatch)).setOnClickListener(this);
    ((InputMethodManager)getSystemService("input_method")).showSoftInput(this.activationCodeEdit, 1);
    this.activationCodeEdit.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
      {
        // Ignore whole-text replacements such as the setText below
        if ((paramInt1 == 0) && (paramInt2 == paramInt3))
          return;
        // Visibility 4 is View.INVISIBLE. Each edit hides both panels before the new text is
        // judged again.
        ActivityTSActivationCode2.this.failLayout.setVisibility(4);
        ActivityTSActivationCode2.this.matchLayout.setVisibility(4);
        Editable localEditable = ActivityTSActivationCode2.this.activationCodeEdit.getText();
        if (localEditable != null)
        {
          String str = localEditable.toString();
          // The comparison runs only at exactly four characters, so a partial entry never shows
          // the fail panel.
          if (str.length() == 4)
          {
            // The second entry has to repeat the first one
            if (commissioningData.activationCode1.equals(ActivityTSActivationCode2.this.activationCodeEdit.getText().toString()))
            {
              ((InputMethodManager)ActivityTSActivationCode2.this.getSystemService("input_method")).hideSoftInputFromWindow(ActivityTSActivationCode2.this.activationCodeEdit.getWindowToken(), 0);
              commissioningData.activationCode2 = str;
              // Re-setting the same text is ignored by the guard at the top of this listener.
              ActivityTSActivationCode2.this.activationCodeEdit.setText(ActivityTSActivationCode2.this.activationCodeEdit.getText());
              ActivityTSActivationCode2.this.clearButton.setVisibility(4);
              ActivityTSActivationCode2.this.matchLayout.setVisibility(0);
              // Making the field unfocusable and invisible and disabling Clear fixes the confirmed
              // code. After this, the match panel's button is the only way forward.
              ActivityTSActivationCode2.this.activationCodeEdit.setFocusable(false);
              ActivityTSActivationCode2.this.activationCodeEdit.setVisibility(4);
              ActivityTSActivationCode2.this.clearButton.setEnabled(false);
            }
            else
            {
              // On a mismatch the text stays, so the user can clear and retype or use the fail
              // button to start over.
              ActivityTSActivationCode2.this.failLayout.setVisibility(0);
            }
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
    case R.id.buttonBack:
      // Only the second code is cleared. The first screen replaces activationCode1 once four new
      // characters are entered.
      commissioningData.activationCode2 = "";
      launchFromActivity(ActivityTSActivationCode1.class, commissioningData);
      return;
    case R.id.buttonCodeFail:
      this.activationCodeEdit.setText("");
      commissioningData.activationCode1 = "";
      commissioningData.activationCode2 = "";
      launchFromActivity(ActivityTSActivationCode1.class, commissioningData);
      return;
    case R.id.buttonCodesMatch:
      // These two fields tell ActivityTSSender what to send.
      commissioningData.activationCodeStatus = AirconData.ActivationCodeStatus.codeEnabled;
      commissioningData.operationType = CommissioningData.OperationType.TS_ACTIVATION;
      launchFromActivity(ActivityTSSender.class, commissioningData);
      return;
    }
  }
}
