package com.pridavan.flyklysmartwheel.activities;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridavan.flyklysmartwheel.R;
import com.pridavan.flyklysmartwheel.model.PridaVanApplication;
import com.pridavan.flyklysmartwheel.model.PridaVanApplication.PridaVanPreferences;
import com.pelvano.utilities.Utils;

import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.DemoModeService;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

import ua.org.pritavia.zvalidations.Field;
import ua.org.pritavia.zvalidations.Form;
import ua.org.pritavia.zvalidations.ValidationResult;
import ua.org.pritavia.zvalidations.validations.NotEmpty;
import ua.org.pritavia.zvalidations.validations.Validation;

public class EndOfLineSettingsPageActivity
		extends BaseActivity
{
	// Static Fields
	private static final String TAG = EndOfLineSettingsPageActivity.class.getSimpleName();

	/** The time (ms) to wait for a command feedback. */
	private static final long FEEDBACK_COMMAND_DELAY = 3000L;

	// ---------------------------------------------------------------------------------------------------------------
	//
	// SavingProcessStatus
	//
	// ---------------------------------------------------------------------------------------------------------------
	private enum SavingProcessStatus
	{
		/**
		 * Save sequence: UNKNOWN moves to STARTED when service mode is requested. STARTED moves to
		 * VALUES_SENDED once feedback 3 reads 21, 22 or 23. VALUES_SENDED returns to UNKNOWN once
		 * feedback 3 leaves that set.
		 */
		UNKNOWN, STARTED, VALUES_SENDED
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Widgets
	// ---------------------------------------------------------------------------------------------------------------

	/** The back button layout widget. */
	@InjectView(R.id.endoflinesetuppage_back_layout) FrameLayout backButtonLayout = null;
	/** The back button image widget. */
	@InjectView(R.id.endoflinesetuppage_back_img) ImageView backButtonImg = null;
	/** The title of the circumference. */
	@InjectView(R.id.endoflinesetuppage_circumference_title_lbl) TextView circumferenceTitleLbl = null;
	/** The circumference u.m.. */
	@InjectView(R.id.endoflinesetuppage_circumference_um_lbl) TextView circumferenceUmLbl = null;
	/** The circumference's value. */
	@InjectView(R.id.endoflinesetuppage_circumference_value_edittext) EditText circumferenceValueEditText = null;
	/** The title of the front ring gear. */
	@InjectView(R.id.endoflinesetuppage_front_ring_gear_title_lbl) TextView frontRingGearTitleLbl = null;
	/** The front ring gear u.m.. */
	@InjectView(R.id.endoflinesetuppage_front_ring_gear_um_lbl) TextView frontRingGearUmLbl = null;
	/** The front ring gear's value. */
	@InjectView(R.id.endoflinesetuppage_front_ring_gear_value_edittext) EditText frontRingGearValueEditText = null;
	/** The title of the rear ring gear. */
	@InjectView(R.id.endoflinesetuppage_rear_ring_gear_title_lbl) TextView rearRingGearTitleLbl = null;
	/** The rear ring gear u.m.. */
	@InjectView(R.id.endoflinesetuppage_rear_ring_gear_um_lbl) TextView rearRingGearUmLbl = null;
	/** The rear ring gear's value. */
	@InjectView(R.id.endoflinesetuppage_rear_ring_gear_value_edittext) EditText rearRingGearValueEditText = null;
	/** The widget containing the save button widgets. */
	@InjectView(R.id.endoflinesetuppage_save_btn_layout) FrameLayout saveButtonLayout = null;
	/** The save button's label. */
	@InjectView(R.id.endoflinesetuppage_save_btn_lbl) TextView saveButtonLbl = null;
	/** The widget containing the progress. */
	@InjectView(R.id.endoflinesetuppage_included_progresslayout) RelativeLayout progressLayout = null;

	// ---------------------------------------------------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------------------------------------------------

	/** The saving process status.. */
	private SavingProcessStatus savingProcessStatus = SavingProcessStatus.UNKNOWN;

	/**
	 * The wait for a command feedback timer. Used when the user updates the remote device's parameters and we are
	 * waiting for a communication feedback.
	 */
	private Timer waitForEnterServiceTimer = null;

	// The form validator
	Form form = null;

	// ---------------------------------------------------------------------------------------------------------------
	// BaseActivity extension
	// ---------------------------------------------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * @see com.pridavan.flyklysmartwheel.activities.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Call the super.
		super.onCreate(savedInstanceState);

		// Set the content view.
		setContentView(R.layout.activity_endofline_setup);

		// Set the screen name.
		this.analyticsScreenName = "EndOfLineSettingsPage";

		// Set the widgets' typefaces.
		circumferenceTitleLbl.setTypeface(this.demiBoldFace);
		circumferenceValueEditText.setTypeface(this.demiBoldFace);
		circumferenceUmLbl.setTypeface(this.mediumFace);
		frontRingGearTitleLbl.setTypeface(this.demiBoldFace);
		frontRingGearValueEditText.setTypeface(this.demiBoldFace);
		frontRingGearUmLbl.setTypeface(this.mediumFace);
		rearRingGearTitleLbl.setTypeface(this.demiBoldFace);
		rearRingGearValueEditText.setTypeface(this.demiBoldFace);
		rearRingGearUmLbl.setTypeface(this.mediumFace);
		saveButtonLbl.setTypeface(this.mediumFace);

		// Touch listener to the back button.
		backButtonLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Pressed state shows the selected back icon until release.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					backButtonImg.setImageResource(R.drawable.ic_action_back_selected);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					backButtonImg.setImageResource(R.drawable.ic_action_back);
					// Back fires only when the finger is lifted inside the button. Sliding off
					// before release cancels it.
					if(Utils.isPointInsideView(event.getX(), event.getY(), backButtonLayout))
						back();
				}

				// Returning true keeps this view receiving the rest of the gesture, including
				// ACTION_UP.
				return true;
			}
		});

		// Touch listener to the save button.
		saveButtonLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Label turns black while pressed and returns to light blue on release.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					saveButtonLbl.setTextColor(Color.BLACK);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					saveButtonLbl.setTextColor(getResources().getColor(R.color.pridavan_light_blue));
					// Save fires only on release inside the button, as with the back button.
					if(Utils.isPointInsideView(event.getX(), event.getY(), saveButtonLayout))
						save();
				}

				return true;
			}
		});

		// Fill the fields with the stored preferences.
		circumferenceValueEditText.setText(""
				+ ((PridaVanApplication) this.getApplication())
						.getPreference(PridaVanPreferences.CIRCUMFERENCE));
		// String concatenation turns the stored preference value into the text shown.
		frontRingGearValueEditText.setText(""
				+ ((PridaVanApplication) this.getApplication())
						.getPreference(PridaVanPreferences.FRONT_RING_GEAR));
		rearRingGearValueEditText.setText(""
				+ ((PridaVanApplication) this.getApplication())
						.getPreference(PridaVanPreferences.REAR_RING_GEAR));

		// Create the form validator.
		form = new Form(this);
		// One field per input, each checked for emptiness and then for range; form.isValid() in
		// save() gates the whole sequence.
		form.addField(Field.using(circumferenceValueEditText).validate((NotEmpty.build(this)))
				.validate(new Validation()
				{
					@Override
					public ValidationResult validate(Field field)
					{
						// Check if the value of the circumference is correct.
						boolean result = false;
						int circum = Integer.parseInt(circumferenceValueEditText.getText()
								.toString());
						// Accepted circumference range is 0 to 4999 inclusive. NotEmpty is added
						// before this validation for the same field.
						if((circum >= 0) && (circum < 5000))
						{
							result = true;
						}

						// Build the validation result.
						ValidationResult valResult;
						if(result == true)
						{
							valResult = ValidationResult.buildSuccess(circumferenceValueEditText);
						}
						else
						{
							valResult = ValidationResult
									.buildFailed(
											circumferenceValueEditText,
											getString(R.string.endoflinesetuppage_circumference_exceeded_limits));
						}

						// Return the validation result.
						return valResult;
					}
				}));
		form.addField(Field.using(frontRingGearValueEditText).validate((NotEmpty.build(this)))
				.validate(new Validation()
				{
					@Override
					public ValidationResult validate(Field field)
					{
						// Check if the value of the front ring gear is correct.
						boolean result = false;
						int frontRingGear = Integer.parseInt(frontRingGearValueEditText.getText()
								.toString());
						// Accepted front ring gear range is 0 to 100 inclusive.
						if((frontRingGear >= 0) && (frontRingGear <= 100))
						{
							result = true;
						}

						// Build the validation result.
						ValidationResult valResult;
						if(result == true)
						{
							valResult = ValidationResult
									.buildSuccess(frontRingGearValueEditText);
						}
						else
						{
							valResult = ValidationResult
									.buildFailed(
											frontRingGearValueEditText,
											getString(R.string.endoflinesetuppage_front_ring_gear_exceeded_limits));
						}

						// Return the validation result.
						return valResult;
					}
				}));
		form.addField(Field.using(rearRingGearValueEditText).validate((NotEmpty.build(this)))
				.validate(new Validation()
				{
					@Override
					public ValidationResult validate(Field field)
					{
						// Check if the value of the rear ring gear is correct.
						boolean result = false;
						int rearRingGear = Integer.parseInt(rearRingGearValueEditText.getText()
								.toString());
						// Accepted rear ring gear range is 0 to 100 inclusive.
						if((rearRingGear >= 0) && (rearRingGear <= 100))
						{
							result = true;
						}

						// Build the validation result.
						ValidationResult valResult;
						if(result == true)
						{
							valResult = ValidationResult
									.buildSuccess(rearRingGearValueEditText);
						}
						else
						{
							valResult = ValidationResult
									.buildFailed(
											rearRingGearValueEditText,
											getString(R.string.endoflinesetuppage_rear_ring_gear_exceeded_limits));
						}

						// Return the validation result.
						return valResult;
					}
				}));
	}

	/**
	 * Invoked when finish is called.
	 */
	@Override
	public void finish()
	{
		super.finish();
		// Called after super.finish() so the closing uses the left-to-right slide instead of the
		// default transition.
		this.overridePendingTransition(R.anim.slide_enter_from_left_to_right,
				R.anim.slide_exit_from_left_to_right);
	}

	/**
	 * Invoked when some touch event happen.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Lock the screen while the progress dialog is visible.
		if(this.progressLayout.getVisibility() == View.VISIBLE)
		{
			// Returning false drops every touch while the progress layout is visible. This stops a
			// second save or a back press during the exchange.
			return false;
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Go back to the previous screen.
	 */
	private void back()
	{
		this.finish();
	}

	/**
	 * Save circumference, front gear and rear gear.
	 */
	private void save()
	{
		// Check if the remote device is in stopped state.
		if(DataModel.instance().getBikespeed() == 0.0f)
		{
			// Check if the form is valid.
			if(form.isValid())
			{
				// Show the progress dialog.
				this.progressLayout.setVisibility(View.VISIBLE);
				// Request the service mode. A command feedback 3 of 21, 22 or 23 means
				// we can send the parameters.
				Commander.enterService();
				// Set the saving process status to started.
				this.savingProcessStatus = SavingProcessStatus.STARTED;
				// Start the 3 seconds countdown to check if the user receives a communication
				// feedback.
				this.waitForEnterServiceTimer = new Timer();
				// If no 21/22/23 feedback arrives within FEEDBACK_COMMAND_DELAY (3000 ms), the
				// device is sent back to normal mode and an error is shown. The progress layout is
				// hidden so touches work again.
				this.waitForEnterServiceTimer.schedule(new TimerTask()
				{
					// TimerTask runs on the Timer's own thread, so widget and dialog work must go
					// through runOnUiThread.
					@Override
					public void run()
					{
						// Return to normal mode, and let a late feedback find no save under way.
						savingProcessStatus = SavingProcessStatus.UNKNOWN;
						Commander.enterNormalMode();

						// Run on the UI thread.
						EndOfLineSettingsPageActivity.this.runOnUiThread(new Runnable()
						{
							// The dialog is skipped once the activity is finishing, because it
							// would have no window to attach to.
							public void run()
							{
								// Check if the activity is not finishing.
								if(!EndOfLineSettingsPageActivity.this.isFinishing())
								{
									// Hide the progressbar.
									progressLayout.setVisibility(View.GONE);

									// Error shown when service mode was not confirmed in time.
									new AlertDialog.Builder(EndOfLineSettingsPageActivity.this)
											.setTitle(R.string.alertdialog_communication_error_title)
											.setMessage(R.string.alertdialog_communication_error_message)
											.setNegativeButton(R.string.alertdialog_answer_ok, null)
											.show();
								}
							}
						});
					}
				}, EndOfLineSettingsPageActivity.FEEDBACK_COMMAND_DELAY);

				// Check if debug is enabled.
				if(BikePlusModel.DEBUG_GUI)
				{
					// In GUI debug mode the demo thread fakes feedback 3 = 21, which drives the
					// STARTED branch of dataReceivedNotification.
					DemoModeService.instance().demoThread().setCommandFeedback3(21);
				}
			}
		}
		else
		{
			new AlertDialog.Builder(this)
					.setTitle(R.string.dashboardpage_velocity_error_title)
					.setMessage(R.string.dashboardpage_velocity_error_message)
					.setNegativeButton(R.string.alertdialog_answer_ok, null).show();
		}
	}

	/**
	 * Invoked when new data is received from the remote device.
	 */
	@Override
	public void dataReceivedNotification()
	{
		// Call the super.
		super.dataReceivedNotification();

		// Check if the saving process state is started.
		if((this.savingProcessStatus == SavingProcessStatus.STARTED)
				&& ((DataModel.instance().getCommandFeedback3() == 21)
						|| (DataModel.instance().getCommandFeedback3() == 22) || (DataModel
							.instance().getCommandFeedback3() == 23)))
		{
			// Stop the wait for a command feedback timer.
			if(this.waitForEnterServiceTimer != null)
			{
				// Nulling the timer after cancel lets later notifications skip the cancel. The
				// same field is reused for the second 3000 ms wait.
				this.waitForEnterServiceTimer.cancel();
				this.waitForEnterServiceTimer = null;
			}

			// Log the action.
			Log.d(TAG, "Invio circumference: " + circumferenceValueEditText.getText()
					+ ", front ring gear: " + frontRingGearValueEditText.getText()
					+ ", rear ring gear: " + rearRingGearValueEditText.getText());

			// Build the values to save.
			String circumferenceString = circumferenceValueEditText.getText().toString();
			// The circumference is sent as two numbers: the last two digits and everything before
			// them. For example, "2096" gives part 2 = "96" and part 1 = "20". Values of one or
			// two digits, such as "7" or "96", keep part 1 at "0".
			String circumferenceStringPart2 = circumferenceString;
			// Strings shorter than two characters are used whole as the last part.
			if(circumferenceStringPart2.length() >= 2)
			{
				circumferenceStringPart2 = circumferenceStringPart2.substring(
						circumferenceStringPart2.length() - 2, circumferenceStringPart2.length());
			}

			// Default head for circumferences shorter than three digits.
			String circumferenceStringPart1 = "0";
			// Part 1 is taken only when digits remain in front of the last two. Otherwise it stays
			// "0", so "96" becomes [0, 96], not ["", 96].
			if(circumferenceStringPart2.length() < circumferenceString.length())
			{
				circumferenceStringPart1 = circumferenceString.substring(0, circumferenceString
						.length() - circumferenceStringPart2.length());
			}

			Log.d(TAG, "splitting circumferencestring [" + circumferenceStringPart1 + ", "
					+ circumferenceStringPart2 + "]");
			// Slot order is fixed: circumference head, front gear, rear gear, circumference last
			// two digits, then six zeros. Ten values in all, sent with code 0x02.
			int[] values = {
					Integer.parseInt(circumferenceStringPart1), // circumference, first part
					Integer.parseInt(frontRingGearValueEditText.getText().toString()), // front gear
					Integer.parseInt(rearRingGearValueEditText.getText().toString()), // rear gear
					Integer.parseInt(circumferenceStringPart2), // circumference, last two digits
					0,
					0,
					0,
					0,
					0,
					0,
			};

			// Send the values.
			Commander.sendValuesEffective(0x02, values);

			// Set the saving process status to values sent.
			this.savingProcessStatus = SavingProcessStatus.VALUES_SENDED;

			// Check if debug is enabled.
			if(BikePlusModel.DEBUG_GUI)
			{
				// The demo feedback is reset to 0 so the next notification takes the VALUES_SENDED
				// branch.
				DemoModeService.instance().demoThread().setCommandFeedback3(0);
			}

			// Start the 3 seconds countdown to check if the user receives a communication
			// feedback.
			this.waitForEnterServiceTimer = new Timer();
			// A second 3000 ms wait covers the period after the values are sent, until feedback 3
			// leaves 21/22/23.
			this.waitForEnterServiceTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Return to normal mode, and let a late feedback find no save under way.
					savingProcessStatus = SavingProcessStatus.UNKNOWN;
					Commander.enterNormalMode();

					// Run on the UI thread.
					EndOfLineSettingsPageActivity.this.runOnUiThread(new Runnable()
					{
						// Here the progress layout is hidden before the finishing check, so it is
						// hidden even if the activity is closing.
						public void run()
						{
							// Hide the progressbar.
							progressLayout.setVisibility(View.GONE);

							// Check if the activity is not finishing.
							if(!EndOfLineSettingsPageActivity.this.isFinishing())
							{
								// Error shown when the values were not confirmed in time.
								new AlertDialog.Builder(EndOfLineSettingsPageActivity.this)
										.setTitle(R.string.alertdialog_communication_error_title)
										.setMessage(R.string.alertdialog_communication_error_message)
										.setNegativeButton(R.string.alertdialog_answer_ok, null)
										.show();
							}
						}
					});
				}
			}, EndOfLineSettingsPageActivity.FEEDBACK_COMMAND_DELAY);
		}
		else if((this.savingProcessStatus == SavingProcessStatus.VALUES_SENDED)
				&& (DataModel.instance().getCommandFeedback3() != 21)
				&& (DataModel.instance().getCommandFeedback3() != 22)
				&& (DataModel.instance().getCommandFeedback3() != 23))
		{
			// Stop the wait for a command feedback timer.
			if(this.waitForEnterServiceTimer != null)
			{
				// Feedback 3 has left 21/22/23 after the values went out, which is taken as the
				// device accepting them. Only now are the preferences written and the page closed.
				this.waitForEnterServiceTimer.cancel();
				this.waitForEnterServiceTimer = null;
			}

			// The parameters are sended.
			Log.d(TAG, "Invio parametri completato");

			// Check if debug is enabled.
			if(BikePlusModel.DEBUG_GUI)
			{
				// Clears the demo feedback so a later save starts from a value outside 21/22/23.
				DemoModeService.instance().demoThread().setCommandFeedback3(0);
			}

			// Set the value of the circumference into the app properties.
			((PridaVanApplication) this.getApplication())
					.setPreference(PridaVanPreferences.CIRCUMFERENCE,
							Integer.parseInt(circumferenceValueEditText.getText().toString()));
			// Set the value of the front ring gear into the app properties.
			((PridaVanApplication) this.getApplication())
					.setPreference(PridaVanPreferences.FRONT_RING_GEAR,
							Integer.parseInt(frontRingGearValueEditText.getText().toString()));
			// Set the value of the rear ring gear into the app properties.
			((PridaVanApplication) this.getApplication())
					.setPreference(PridaVanPreferences.REAR_RING_GEAR,
							Integer.parseInt(rearRingGearValueEditText.getText().toString()));

			// Finish the activity.
			this.finish();

			// RE-Set the saving process.
			this.savingProcessStatus = SavingProcessStatus.UNKNOWN;
		}
	}
}
