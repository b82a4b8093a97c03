/*
 * Lets the user set a date and time for the unit. The pickers are prefilled from CommissioningData
 * in onCreate. On Done/Next the chosen values are written back, including a weekday numbered
 * Monday 1 to Sunday 7 and a 1-based month. The data is then sent through ActivityTSSender as a
 * TS_WIZARD operation. Polling from the base activity is started on create and on resume and
 * stopped on pause.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.model.CommissioningData.OperationType;
import com.renrilin.advantage.zone10.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Sets date and time.
 */
public class ActivityTSDate extends BaseActivity implements View.OnClickListener {

	/**
	 * Filled from the launching intent in onCreate, then updated with the chosen date and time on
	 * Done/Next.
	 */
	private static CommissioningData commissioningData;
	private DatePicker datePicker;
	private TimePicker timePicker;

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.buttonBack:
			ConfigActivity.launchActivity(this, ActivityTSDealerPhone.class, commissioningData);
			break;

		case R.id.buttonDoneNext:

			Integer year = datePicker.getYear();
			Integer month = datePicker.getMonth();
			Integer day = datePicker.getDayOfMonth();

			Integer hours = timePicker.getCurrentHour();
			Integer mins = timePicker.getCurrentMinute();

			// Only year, month and day are set. The time fields keep the current time, which does
			// not change the weekday.
			Calendar cal = GregorianCalendar.getInstance();
			cal.set(year.intValue(), month.intValue(), day.intValue());
			Date selectedDate = cal.getTime();

			// The English locale keeps the abbreviations matching the case labels whatever the
			// device language is.
			String dayOfTheWeek = new SimpleDateFormat("EEE", Locale.ENGLISH).format(selectedDate);

			// The data structure wants Monday (1) through to Sunday (7).
			int dow = -1;
			// Two steps: Monday to Saturday become 0 to 5 and anything else stays -1, then the
			// next switch adds one and maps -1 to 7. Example: a Wednesday gives "Wed", then 2,
			// then dateDOW 3; a Sunday matches nothing and ends as 7.
			switch (dayOfTheWeek) {
			case "Mon":
				dow = 0;
				break;
			case "Tue":
				dow = 1;
				break;
			case "Wed":
				dow = 2;
				break;
			case "Thu":
				dow = 3;
				break;
			case "Fri":
				dow = 4;
				break;
			case "Sat":
				dow = 5;
				break;
			}

			switch (dow) {
			case 0:
				commissioningData.dateDOW = 1;
				break;
			case 1:
				commissioningData.dateDOW = 2;
				break;
			case 2:
				commissioningData.dateDOW = 3;
				break;
			case 3:
				commissioningData.dateDOW = 4;
				break;
			case 4:
				commissioningData.dateDOW = 5;
				break;
			case 5:
				commissioningData.dateDOW = 6;
				break;
			// Default is Sunday
			default:
				commissioningData.dateDOW = 7;
				break;
			}

			commissioningData.dateYear = year;
			// DatePicker months run from 0 while the stored month runs from 1; onCreate subtracts
			// 1 for the same reason.
			commissioningData.dateMonth = month + 1;
			commissioningData.dateDay = day;

			commissioningData.hours = hours;
			commissioningData.minutes = mins;

			commissioningData.operationType = OperationType.TS_WIZARD;
			ConfigActivity.launchActivity(this, ActivityTSSender.class, commissioningData);

			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tsdate);

		commissioningData = getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

		datePicker = (DatePicker) findViewById(R.id.tsDatePicker);
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		// The stored month is 1-based, so 1 is taken off for the picker.
		datePicker.updateDate(commissioningData.dateYear, commissioningData.dateMonth - 1, commissioningData.dateDay);

		timePicker = (TimePicker) findViewById(R.id.tsTimePicker);
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker.setCurrentHour(commissioningData.hours);
		timePicker.setCurrentMinute(commissioningData.minutes);

		View backButton = findViewById(R.id.buttonBack);
		backButton.setOnClickListener(this);

		View doneNextButton = findViewById(R.id.buttonDoneNext);
		doneNextButton.setOnClickListener(this);

		// Polling starts, then stops at once if HardwareDetector reports the service is not
		// installed. onResume starts it again without that check.
		startPolling();
		if (!HardwareDetector.isAaserviceInstalled(this)) {
			stopPolling();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Tasks stop whenever the screen leaves the foreground; onResume starts polling again.
		stopTasks();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshDate();
		startPolling();
	}

	/**
	 * Called from onResume. The body is empty, so resuming leaves the pickers as they are.
	 */
	void refreshDate() {
	}

}
