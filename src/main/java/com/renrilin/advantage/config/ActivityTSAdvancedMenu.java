/*
 * Technician menu that launches each settings screen with the same CommissioningData. Which
 * buttons appear depends on the app package name and on AppUtils.isVams(). The activation code
 * button is disabled once the data carries any status other than noCode. Back returns to
 * ActivityTSLaunch.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.zone10.R;

public class ActivityTSAdvancedMenu extends ConfigActivity
{
  private static CommissioningData commissioningData;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.tsadvanced_menu);
    commissioningData = (CommissioningData)getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");
    Button localButton1 = (Button)findViewById(R.id.buttonActivationCode);
    localButton1.setOnClickListener(this);
    findViewById(R.id.buttonBalanceZones).setOnClickListener(this);
    Button temperatureSensorsButton = findViewById(R.id.buttonTemperatureSensors);
    // Package names containing "zone10" hide the temperature sensors button. Its click listener is
    // set only when the button is shown.
    if (ActivityMain.getAppPackageName().contains("zone10"))
    {
      temperatureSensorsButton.setVisibility(View.GONE);
    }
    else
    {
      temperatureSensorsButton.setVisibility(View.VISIBLE);
      temperatureSensorsButton.setOnClickListener(this);
    }
    findViewById(R.id.buttonBack).setOnClickListener(this);
    Button freshAirButton = findViewById(R.id.buttonFreshAir);
    // Fresh air appears only when the package is not zone10 and the build is not VAMS. VAMS builds
    // show detection mode instead.
    if ((!ActivityMain.getAppPackageName().contains("zone10")) && (!AppUtils.isVams()))
    {
      freshAirButton.setVisibility(View.VISIBLE);
      freshAirButton.setOnClickListener(this);
    }
    else
    {
      freshAirButton.setVisibility(View.GONE);
    }
    Button vamsDetectionModeButton = findViewById(R.id.buttonVamsDetectionMode);
    if (AppUtils.isVams())
    {
      vamsDetectionModeButton.setVisibility(View.VISIBLE);
      vamsDetectionModeButton.setOnClickListener(this);
    }
    else
    {
      vamsDetectionModeButton.setVisibility(View.GONE);
    }
    // Without commissioning data the activation button stays enabled. With a code already present,
    // it is disabled, marked selected and relabelled.
    if ((commissioningData != null) && (commissioningData.activationCodeStatus != AirconData.ActivationCodeStatus.noCode))
    {
      localButton1.setEnabled(false);
      localButton1.setSelected(true);
      localButton1.setText(getString(R.string.tsActivationAlreadySet));
    }
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    default:
      return;
    case R.id.buttonActivationCode:
      launchFromActivity(ActivityTSActivationCode1.class, commissioningData);
      return;
    case R.id.buttonBalanceZones:
      launchFromActivity(ActivityTSBalanceZones.class, commissioningData);
      return;
    case R.id.buttonFreshAir:
      launchFromActivity(ActivityTSFreshAir.class, commissioningData);
      return;
    case R.id.buttonVamsDetectionMode:
      launchFromActivity(ActivityTSVamsDetectionMode.class, commissioningData);
      return;
    case R.id.buttonTemperatureSensors:
      launchFromActivity(ActivityTSTemperatureSensors.class, commissioningData);
      return;
    // Back falls out of the switch to the launch below.
    case R.id.buttonBack:
    }
    launchFromActivity(ActivityTSLaunch.class, commissioningData);
  }
}
