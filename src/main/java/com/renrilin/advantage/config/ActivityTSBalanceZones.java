/*
 * Shows one zone at a time with its name and its minimum and maximum damper percentages. The user
 * steps each damper in units of 5 and moves through zones with wrap-around: zones 3 to
 * numZonesWanted on VAMS builds, 1 to numZonesWanted otherwise. All edits go straight into the
 * shared CommissioningData object. Done/Next passes that object to ActivityTSSender as a
 * TS_ZONE_BALANCING operation. showZone is the single place that renders a zone and records it as
 * selected, and every button handler acts on that recorded zone.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.model.CommissioningData.OperationType;
import com.renrilin.advantage.zone10.R;

public class ActivityTSBalanceZones extends ConfigActivity {

	/**
	 * Loaded from the launching intent in onCreate. The damper arrays are edited in place, and
	 * this same object is handed to the next screen, so the changes go with it.
	 */
	private static CommissioningData commissioningData;
	/**
	 * Zone now on screen. Only showZone sets it, and every button handler reads it, so showZone
	 * must run before the first click; onCreate does this.
	 */
	private static Integer selectedZone;
	private TextView zoneNameText;
	private TextView minDamperText;
	private TextView maxDamperText;
	private Button doneNextButton;

	private void decreaseMaxDamper(Integer zone) {
		// Steps down by 5 only while the gap is above 5. With min 20 and max 30 the gap is 10, so
		// max drops to 25; at 25 the gap is 5 and the press is ignored.
		int minMaxSeparation = commissioningData.zoneMaxDamper[zone] - commissioningData.zoneMinDamper[zone];
		// Max should be at least 5% above minimum
		if (minMaxSeparation > 5) {
			commissioningData.zoneMaxDamper[zone] = commissioningData.zoneMaxDamper[zone] - 5;
			showZone(zone);
		}
	}

	private void decreaseMinDamper(Integer zone) {
		// Lowers the minimum only when at least 5 remains. A value of 5 goes to 0, while 0 or 3
		// stays as is, so a non-negative minimum never goes below zero.
		if (commissioningData.zoneMinDamper[zone] >= 5) {
			commissioningData.zoneMinDamper[zone] = commissioningData.zoneMinDamper[zone] - 5;
			showZone(zone);
		}
	}

	/**
	 * Rebuilds all three labels from the arrays indexed by zone number, using 20dp labels and 35dp
	 * values, then records the zone as selected. Every adjustment calls it, so the display always
	 * matches the data.
	 */
	private void showZone(Integer zoneIndex) {

		SpannableStringBuilder ssb1 = new SpannableStringBuilder();
		SpannableString ss1 = new SpannableString(
				(AppUtils.isVams() ? "" : ("Zone " + zoneIndex + "\n")));
		ss1.setSpan(new AbsoluteSizeSpan(20, true), 0, ss1.length(), 0);
		ssb1.append(ss1);
		SpannableString ss2 = new SpannableString(commissioningData.zoneNames[zoneIndex]);
		ss2.setSpan(new AbsoluteSizeSpan(35, true), 0, ss2.length(), 0);
		ssb1.append(ss2);
		zoneNameText.setText(ssb1, TextView.BufferType.SPANNABLE);

		SpannableStringBuilder ssbMin = new SpannableStringBuilder();
		SpannableString ss3 = new SpannableString("Min ");
		ss3.setSpan(new AbsoluteSizeSpan(20, true), 0, ss3.length(), 0);
		ssbMin.append(ss3);
		SpannableString ss4 = new SpannableString(commissioningData.zoneMinDamper[zoneIndex] + " %");
		ss4.setSpan(new AbsoluteSizeSpan(35, true), 0, ss4.length(), 0);
		ssbMin.append(ss4);
		minDamperText.setText(ssbMin);

		SpannableStringBuilder ssbMax = new SpannableStringBuilder();
		SpannableString ss5 = new SpannableString("Max ");
		ss5.setSpan(new AbsoluteSizeSpan(20, true), 0, ss5.length(), 0);
		ssbMax.append(ss5);
		SpannableString ss6 = new SpannableString(commissioningData.zoneMaxDamper[zoneIndex] + " %");
		ss6.setSpan(new AbsoluteSizeSpan(35, true), 0, ss6.length(), 0);
		ssbMax.append(ss6);
		maxDamperText.setText(ssbMax);

		selectedZone = zoneIndex;
	}

	private void increaseMaxDamper(Integer zone) {
		// Accepts 95 or less, so 95 becomes 100 and a maximum of 100 is left unchanged.
		if (commissioningData.zoneMaxDamper[zone] <= 95) {
			commissioningData.zoneMaxDamper[zone] = commissioningData.zoneMaxDamper[zone] + 5;
			showZone(zone);
		}

	}

	private void increaseMinDamper(Integer zone) {
		// Uses the same gap test as decreaseMaxDamper. With min 20 and max 30 the minimum rises to
		// 25, and then the gap of 5 blocks further increases.
		int minMaxSeparation = commissioningData.zoneMaxDamper[zone] - commissioningData.zoneMinDamper[zone];
		// Max should be at least 5% above minimum
		if (minMaxSeparation > 5) {
			commissioningData.zoneMinDamper[zone] = commissioningData.zoneMinDamper[zone] + 5;
			showZone(zone);
		}
	}

	private void nextZone(Integer zone) {
		// Wraps at the end. With 4 zones wanted, zone 4 goes back to the first zone, which is 3 on
		// VAMS and 1 otherwise.
		if (zone < commissioningData.numZonesWanted) {
			showZone(zone + 1);
		} else {
			if (AppUtils.isVams()) {
				showZone(3);
			} else {
				showZone(1);
			}
		}

	}

	private void previousZone(Integer zone) {
		// Mirror of nextZone: stepping back past the first zone (3 on VAMS, 1 otherwise) wraps to
		// the last wanted zone.
		if (AppUtils.isVams()) {
			if (zone > 3) {
				showZone(zone - 1);
			} else {
				showZone(commissioningData.numZonesWanted);
			}
		} else {
			if (zone > 1) {
				showZone(zone - 1);
			} else {
				showZone(commissioningData.numZonesWanted);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.buttonNextZone:
			nextZone(selectedZone);

			break;
		case R.id.buttonPreviousZone:
			previousZone(selectedZone);
			break;
		case R.id.buttonMoreMin:
			increaseMinDamper(selectedZone);
			break;
		case R.id.buttonLessMin:
			decreaseMinDamper(selectedZone);
			break;
		case R.id.buttonMoreMax:
			increaseMaxDamper(selectedZone);
			break;
		case R.id.buttonLessMax:
			decreaseMaxDamper(selectedZone);
			break;
		case R.id.buttonBack:
			launchFromActivity(ActivityTSAdvancedMenu.class, commissioningData);
			break;

		case R.id.buttonDoneNext:
			// The label changes before the sender screen is launched with the data carrying the
			// zone-balancing operation type.
			doneNextButton.setText("SAVING");
			commissioningData.operationType = OperationType.TS_ZONE_BALANCING;
			launchFromActivity(ActivityTSSender.class, commissioningData);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tsbalance_zones);

		commissioningData = getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

		Button zoneUpButton = (Button) findViewById(R.id.buttonNextZone);
		zoneUpButton.setOnClickListener(this);
		Button zoneDownButton = (Button) findViewById(R.id.buttonPreviousZone);
		zoneDownButton.setOnClickListener(this);

		Button increaseMinButton = (Button) findViewById(R.id.buttonMoreMin);
		increaseMinButton.setOnClickListener(this);
		Button decreaseMinButton = (Button) findViewById(R.id.buttonLessMin);
		decreaseMinButton.setOnClickListener(this);

		Button increaseMaxButton = (Button) findViewById(R.id.buttonMoreMax);
		increaseMaxButton.setOnClickListener(this);
		Button decreaseMaxButton = (Button) findViewById(R.id.buttonLessMax);
		decreaseMaxButton.setOnClickListener(this);

		Button backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(this);

		doneNextButton = (Button) findViewById(R.id.buttonDoneNext);
		doneNextButton.setOnClickListener(this);

		zoneNameText = (TextView) findViewById(R.id.tvZoneName);
		minDamperText = (TextView) findViewById(R.id.tvMinDamper);
		maxDamperText = (TextView) findViewById(R.id.tvMaxDamper);

		// The starting zone matches the wrap target used by nextZone.
		if (AppUtils.isVams()) {
			showZone(3);
		} else {
			showZone(1);
		}

	}

}
