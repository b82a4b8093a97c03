/*
 * Lets the user choose whether the measured temperature is shown. The screen starts from
 * commissioningData.showMeasuredTemp. The Enable and Disable buttons change only a pending flag
 * and swap which button looks selected. Done copies the flag into the data, sets operation
 * TS_ACTUAL_TEMPERATURE_STATE and opens ActivityTSSender. Back returns to the advanced menu
 * without copying the choice.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.zone10.R;

public class ActivityTSActualTemperature extends ConfigActivity
{
  private static CommissioningData commissioningData;
  /**
   * Pending choice, committed to commissioningData only by Done. Being static, it is shared across
   * instances.
   */
  private static Boolean measuredTempEnabled;
  private Button enableButton;
  private Button disableButton;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.tsactualtemperature);
    commissioningData = getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");
    this.enableButton = findViewById(R.id.buttonActualTemperatureEnable);
    this.enableButton.setOnClickListener(this);
    this.disableButton = findViewById(R.id.buttonActualTemperatureDisable);
    this.disableButton.setOnClickListener(this);
    findViewById(R.id.buttonBack).setOnClickListener(this);
    findViewById(R.id.buttonDoneNext).setOnClickListener(this);
    // showMeasuredTemp must be non-null here, because booleanValue is called on it.
    measuredTempEnabled = commissioningData.showMeasuredTemp;
    if (measuredTempEnabled.booleanValue())
    {
      // as_button marks the current choice and as_button_dark_grey marks the other option. The
      // click handlers keep the same pairing.
      this.disableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
      this.enableButton.setBackgroundResource(R.drawable.as_button);
      return;
    }
    this.disableButton.setBackgroundResource(R.drawable.as_button);
    this.enableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    default:
      return;
    case R.id.buttonActualTemperatureEnable:
      measuredTempEnabled = Boolean.valueOf(true);
      this.enableButton.setBackgroundResource(R.drawable.as_button);
      this.disableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
      return;
    case R.id.buttonActualTemperatureDisable:
      measuredTempEnabled = Boolean.valueOf(false);
      this.enableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
      this.disableButton.setBackgroundResource(R.drawable.as_button);
      return;
    case R.id.buttonBack:
      launchFromActivity(ActivityTSAdvancedMenu.class, commissioningData);
      return;
    // Done falls out of the switch to the commit below.
    case R.id.buttonDoneNext:
    }
    commissioningData.operationType = CommissioningData.OperationType.TS_ACTUAL_TEMPERATURE_STATE;
    commissioningData.showMeasuredTemp = measuredTempEnabled;
    launchFromActivity(ActivityTSSender.class, commissioningData);
  }
}
