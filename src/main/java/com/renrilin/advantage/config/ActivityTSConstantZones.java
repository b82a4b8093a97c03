/*
 * Lets the user choose, for each constant slot from 1 to numConstantZonesWanted, which zone that
 * slot uses, and stores the choice in commissioningData.constantZones, where 0 means unset. Each
 * slot is shown as a grid of zone buttons. refreshZoneButtons sets which buttons are visible,
 * preselects the slot's stored zone or the lowest free one, and hides zones taken by other slots.
 * Zone taps go through selectZoneCount, which moves the highlight. Back and Done/Next move between
 * slots or leave the screen. On VAMS builds zones 1 and 2 are hidden and refused with a dialog,
 * and the last slot leads to either the sender or ActivityTSDealerPIN.
 */
package com.renrilin.advantage.config;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.model.CommissioningData.OperationType;
import com.renrilin.advantage.zone10.R;

public class ActivityTSConstantZones extends ConfigActivity {

	/**
	 * Filled from the launching intent in onCreate, and passed on unchanged in identity to
	 * whichever screen comes next.
	 */
	private static CommissioningData commissioningData;
	/**
	 * The constant slot being chosen, starting at 1. Its pick is stored in
	 * commissioningData.constantZones at this index.
	 */
	private static Integer currentZoneIndex;
	/**
	 * Indexed by zone number 1 to 10; slot 0 is never assigned and stays null.
	 */
	private final Button[] zoneButtons = new Button[11];
	private Button doneNextButton;

	private void hideInvalidZoneButtons() {
		// On VAMS, indexes up to 2 are hidden. Index 0 holds null, so the exception it raises is
		// caught here, and zones 1 and 2 end up invisible.
		for (int i = 0; i < 10; i++) {
			if (AppUtils.isVams()) {
				if (i <= 2) {
					try {
						zoneButtons[i].setVisibility(View.INVISIBLE);
					} catch (Exception e) {
						// NA for VAMS
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Message shown when a VAMS user picks zone 1 or 2. Touching outside does not close it; only
	 * OK does.
	 */
	private void showClashDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.program_clash_dialog_layout);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		Button buttonOK = dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		LayoutParams attr = dialog.getWindow().getAttributes();
		attr.gravity = Gravity.CENTER_HORIZONTAL;

		TextView txtMessage = dialog.findViewById(R.id.Message);
		txtMessage.setText(getResources().getString(R.string.vams_error_constant));
		TextView txtDescription = dialog.findViewById(R.id.renameDescription);
		txtDescription.setText(getResources().getString(R.string.vams_error_constant_desc));

		// make the dialog not focusable while copying the main window's system UI
		// visibility to it
		dialog.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);

		dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());

		// setting the dialog focusable again and apply it
		dialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
	}

	void selectZoneCount(Integer previousZones, Integer zoneCountIndex) {
		// Clears the highlight on every zone button so only the new pick stays highlighted.
		for (Integer i = 1; i <= 10; i++) {
			zoneButtons[i].setSelected(false);
		}
		// If we previously chose say 3 zones, and now choose say 2, we need to
		// make the 3 button again visible
		if ((previousZones != 0) && (!previousZones.equals(zoneCountIndex))) {
			// The old pick is shown again only if it is within the wanted zone count.
			if (previousZones <= commissioningData.numZonesWanted) {
				zoneButtons[previousZones].setVisibility(View.VISIBLE);
			}
		}
		zoneButtons[zoneCountIndex].setSelected(true);

		// Applied last because the step above can make zone 1 or 2 visible again on VAMS.
		hideInvalidZoneButtons();
	}

	@Override
	public void onClick(View v) {

		// Read before the switch so selectZoneCount knows which zone this slot held before the
		// press.
		Integer previousZones = commissioningData.constantZones[currentZoneIndex];

		switch (v.getId()) {
		case R.id.button1Zone:
			selectZoneCount(previousZones, 1);
			commissioningData.constantZones[currentZoneIndex] = 1;
			break;
		case R.id.button2Zones:
			selectZoneCount(previousZones, 2);
			commissioningData.constantZones[currentZoneIndex] = 2;
			break;
		case R.id.button3Zones:
			selectZoneCount(previousZones, 3);
			commissioningData.constantZones[currentZoneIndex] = 3;
			break;
		case R.id.button4Zones:
			selectZoneCount(previousZones, 4);
			commissioningData.constantZones[currentZoneIndex] = 4;
			break;
		case R.id.button5Zones:
			selectZoneCount(previousZones, 5);
			commissioningData.constantZones[currentZoneIndex] = 5;
			break;
		case R.id.button6Zones:
			selectZoneCount(previousZones, 6);
			commissioningData.constantZones[currentZoneIndex] = 6;
			break;
		case R.id.button7Zones:
			selectZoneCount(previousZones, 7);
			commissioningData.constantZones[currentZoneIndex] = 7;
			break;
		case R.id.button8Zones:
			selectZoneCount(previousZones, 8);
			commissioningData.constantZones[currentZoneIndex] = 8;
			break;
		case R.id.button9Zones:
			selectZoneCount(previousZones, 9);
			commissioningData.constantZones[currentZoneIndex] = 9;
			break;
		case R.id.button10Zones:
			selectZoneCount(previousZones, 10);
			commissioningData.constantZones[currentZoneIndex] = 10;
			break;
		case R.id.buttonBack:
			// Back from the first slot leaves for ActivityTSNumConstants. Otherwise it steps one
			// slot down and refreshes, which highlights that slot's stored zone.
			if (currentZoneIndex == 1) {
				launchFromActivity(ActivityTSNumConstants.class, commissioningData);
			} else {
				currentZoneIndex = currentZoneIndex - 1;
				showInstructionTitle(currentZoneIndex);
				refreshZoneButtons();
			}
			break;

		case R.id.buttonDoneNext:
			if (AppUtils.isVams()) {
				// VAMS will not move on while zone 1 or 2 is highlighted; the return keeps the
				// slot and its choice as they are.
				if (zoneButtons[1].isSelected() || zoneButtons[2].isSelected()) {
					showClashDialog();
					return;
				}
			}
			// At or past the last wanted slot, Anywair builds send the data at once as a TS_WIZARD
			// operation, and other builds go to ActivityTSDealerPIN.
			if (currentZoneIndex >= commissioningData.numConstantZonesWanted) {
				if (AppUtils.isAnywair()) {
					commissioningData.operationType = OperationType.TS_WIZARD;
					launchFromActivity(ActivityTSSender.class, commissioningData);
				} else {
					launchFromActivity(ActivityTSDealerPIN.class, commissioningData);
				}
			} else {
				zoneButtons[currentZoneIndex].setVisibility(View.INVISIBLE);

				// After advancing, refreshZoneButtons picks a default for the new slot and hides
				// zones used by the other slots.
				currentZoneIndex = currentZoneIndex + 1;
				showInstructionTitle(currentZoneIndex);
				refreshZoneButtons();
			}
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tsconstant_zones);

		commissioningData = getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

		zoneButtons[1] = (Button) findViewById(R.id.button1Zone);
		zoneButtons[2] = (Button) findViewById(R.id.button2Zones);
		zoneButtons[3] = (Button) findViewById(R.id.button3Zones);
		zoneButtons[4] = (Button) findViewById(R.id.button4Zones);
		zoneButtons[5] = (Button) findViewById(R.id.button5Zones);
		zoneButtons[6] = (Button) findViewById(R.id.button6Zones);
		zoneButtons[7] = (Button) findViewById(R.id.button7Zones);
		zoneButtons[8] = (Button) findViewById(R.id.button8Zones);
		zoneButtons[9] = (Button) findViewById(R.id.button9Zones);
		zoneButtons[10] = (Button) findViewById(R.id.button10Zones);

		for (Integer i = 1; i <= 10; i++) {
			zoneButtons[i].setOnClickListener(this);
		}

		Button backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(this);

		doneNextButton = (Button) findViewById(R.id.buttonDoneNext);
		doneNextButton.setOnClickListener(this);

		// Starts at slot 1 when constantZonesLowestFirst is set, otherwise at the last wanted
		// slot. In the second case the first Done/Next press already finishes, because the slot is
		// already at numConstantZonesWanted.
		if (commissioningData.constantZonesLowestFirst) {
			currentZoneIndex = 1;
		} else {
			currentZoneIndex = commissioningData.numConstantZonesWanted;
		}
		for (Integer i = 1; i <= commissioningData.numZonesWanted; i++) {
			// Each label is the zone number, a dot, a line break, then the zone name. Buttons
			// above numZonesWanted keep their layout text.
			zoneButtons[i].setText("" + i + ".\n" + commissioningData.zoneNames[i]);
		}
		showInstructionTitle(currentZoneIndex);
		refreshZoneButtons();

	}

	/**
	 * Recomputes button visibility and the highlighted zone for the current slot. It is called on
	 * start and after every slot change.
	 */
	void refreshZoneButtons() {

		// Hide all buttons beyond the number of zones in use, show the rest.
		for (Integer i = 10; i >= 1; i--) {
			if (i > commissioningData.numZonesWanted) {
				zoneButtons[i].setVisibility(View.INVISIBLE);
			} else {
				zoneButtons[i].setVisibility(View.VISIBLE);
			}

		}

		// Select the zone already chosen for this constant, otherwise the first
		// zone not yet taken
		if (currentZoneIndex == 1) {
			// A stored pick is kept only if it is non-zero and within the wanted zones. Otherwise
			// the lowest zone used by none of slots 1 to 3 is stored as the default. Example: with
			// 5 zones, slot 1 holding 1 and slot 2 at 0, zone 1 is taken, so slot 2 gets 2. If
			// every zone is taken, nothing is stored or highlighted.
			if ((commissioningData.constantZones[1] != 0)
					&& (commissioningData.constantZones[1] <= commissioningData.numZonesWanted)) {
				zoneButtons[commissioningData.constantZones[1]].setVisibility(View.VISIBLE);
				zoneButtons[commissioningData.constantZones[1]].setSelected(true);
			} else {
				Boolean found = false;
				for (Integer i = 1; i <= commissioningData.numZonesWanted && !found; i++) {
					if (!commissioningData.constantZones[1].equals(i)
							&& !commissioningData.constantZones[2].equals(i)
							&& !commissioningData.constantZones[3].equals(i)) {
						found = true;
						commissioningData.constantZones[1] = i;
						zoneButtons[i].setSelected(true);
					}
				}
			}

		} else if (currentZoneIndex == 2) {
			// Same rule as for slot 1, applied to slot 2.
			if ((commissioningData.constantZones[2] != 0)
					&& (commissioningData.constantZones[2] <= commissioningData.numZonesWanted)) {
				zoneButtons[commissioningData.constantZones[2]].setVisibility(View.VISIBLE);
				zoneButtons[commissioningData.constantZones[2]].setSelected(true);
			} else {
				Boolean found = false;
				for (Integer i = 1; i <= commissioningData.numZonesWanted && !found; i++) {
					if (!commissioningData.constantZones[1].equals(i)
							&& !commissioningData.constantZones[2].equals(i)
							&& !commissioningData.constantZones[3].equals(i)) {
						found = true;
						commissioningData.constantZones[2] = i;
						zoneButtons[i].setSelected(true);
					}
				}
			}
		} else if (currentZoneIndex == 3) {
			// Same rule again for slot 3. No slot above 3 is handled here.
			if ((commissioningData.constantZones[3] != 0)
					&& (commissioningData.constantZones[3] <= commissioningData.numZonesWanted)) {
				zoneButtons[commissioningData.constantZones[3]].setVisibility(View.VISIBLE);
				zoneButtons[commissioningData.constantZones[3]].setSelected(true);
			} else {
				Boolean found = false;
				for (Integer i = 1; i <= commissioningData.numZonesWanted && !found; i++) {
					if (!commissioningData.constantZones[1].equals(i)
							&& !commissioningData.constantZones[2].equals(i)
							&& !commissioningData.constantZones[3].equals(i)) {
						found = true;
						commissioningData.constantZones[3] = i;
						zoneButtons[i].setSelected(true);
					}
				}
			}
		}

		// Invisible all buttons that have already been selected (but not the
		// current one)
		for (Integer i = 1; i <= 3; i++) {
			// Hides the zones held by the other slots, so a zone in use is not offered again; the
			// current slot's own pick stays visible.
			if (!currentZoneIndex.equals(i)) {
				if (commissioningData.constantZones[i] != 0) {
					zoneButtons[commissioningData.constantZones[i]].setVisibility(View.INVISIBLE);
				}
			}
		}

		// Hide buttons not valid on VAMS
		hideInvalidZoneButtons();

		// Only Anywair builds relabel the button: SAVE on the last slot, where the next press
		// sends, and NEXT before that.
		if (AppUtils.isAnywair()) {
			// Update button text
			if (currentZoneIndex >= commissioningData.numConstantZonesWanted) {
				doneNextButton.setText("SAVE");
			} else {
				doneNextButton.setText("NEXT");
			}
		}

	}

	private void showInstructionTitle(Integer currentZoneIndex) {

		TextView title = (TextView) findViewById(R.id.txtTSTitleString);
		// The title is the instruction string followed by a space and the slot number, for example
		// " 2" for the second constant.
		title.setText(getString(R.string.tsConstantZonesInstructionString) + " " + currentZoneIndex.toString());

	}

}
