/*
 * Shows live ride data from a shared DataModel (distance, speed, battery, motor power and a
 * rotating fault icon) and drives a hold-to-lock sequence for the bike. updateDashboard is the
 * single refresh path. It runs on the UI thread after onCreate and after each data notification,
 * converts units, rebuilds the static fault-icon list that a periodic timer cycles through, and
 * sends a change-to-pedelec command when the bike reports another unlocked mode. Locking goes
 * through three steps: lock() sends a request that LockMultipleTentativesTask resends until the
 * bike echoes the minutes; updateDashboard then resends lockBike until the bike reports locked
 * mode; that report opens LockPageActivity. The shared BikePlusModel.actualLockProcessStatus
 * carries the progress between these steps.
 */
package com.pridavan.flyklysmartwheel.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.flyklysmartwheel.R;
import com.pridavan.flyklysmartwheel.model.PridaVanApplication;
import com.pelvano.utilities.MathUtils;
import com.pelvano.utilities.Utils;
import com.pelvano.utilities.customgui.ProgressWheel;

import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.DemoModeService;
import it.zalvanex.bikeplus.model.enumeratives.BikePlusMode;
import it.zalvanex.bikeplus.model.enumeratives.LockStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class DashboardPageActivity extends BaseActivity {

    // private statics //////////
    private final static String TAG = DashboardPageActivity.class.getSimpleName();
    /**
     * Passed to startActivityForResult for LockPageActivity so that onActivityResult can pick out
     * that page's result.
     */
    private final static int LOCK_ACTIVITY_REQUEST_CODE = 13121;

    /**
     * Retry timer for the lock request. It is static and created by lock().
     * LockMultipleTentativesTask cancels it when it gives up or sees confirmation, and
     * updateDashboard cancels it when the bike confirms.
     */
    private static Timer multipleTentativeLockTimer = null;

    @InjectView(R.id.dashboardpage_settings_btn_layout)
    FrameLayout settingsButtonLayout = null;
    @InjectView(R.id.dashboardpage_settings_btn_img)
    ImageView settingsButtonImg = null;
    @InjectView(R.id.dashboardpage_lock_btn_layout)
    FrameLayout lockButtonLayout = null;
    @InjectView(R.id.dashboardpage_lock_btn_img)
    ImageView lockButtonImg = null;
    @InjectView(R.id.dashboardpage_lock_animation_progresswheel)
    ProgressWheel lockProgressWheel = null;
    @InjectView(R.id.dashboardpage_distance_icon_img)
    ImageView distanceIconImg = null;
    @InjectView(R.id.dashboardpage_distance_title_lbl)
    TextView distanceTitleLbl = null;
    @InjectView(R.id.dashboardpage_distance_value_lbl)
    TextView distanceValueLbl = null;
    @InjectView(R.id.dashboardpage_distance_um_lbl)
    TextView distanceUmLbl = null;

    @InjectView(R.id.dashboardpage_velocity_value_lbl)
    TextView velocityValueLbl = null;
    @InjectView(R.id.dashboardpage_velocity_um_lbl)
    TextView velocityUmLbl = null;

    @InjectView(R.id.dashboardpage_warning_icon_img)
    ImageView warningIconImg = null;
    /**
     * Drawable ids of the faults now active, with no duplicates and at most five, since the two
     * temperature icons exclude each other. updateDashboard and the fault timer touch it only from
     * runnables posted to the UI thread, so they never run at the same time.
     */
    private static ArrayList<Integer> faultsImages = null;
    /**
     * Cycles the fault icons; cancelled in onDestroy.
     */
    private Timer faultsTimer = null;

    @InjectView(R.id.dashboardpage_battery_background_layout)
    FrameLayout batteryBackgroundLayout = null;
    @InjectView(R.id.dashboardpage_battery_img)
    ImageView batteryImg = null;
    @InjectView(R.id.dashboardpage_battery_level_lbl)
    TextView batteryLabelLbl = null;

    @InjectView(R.id.dashboardpage_motorpower_value_lbl)
    TextView motorPowerValueLbl = null;
    @InjectView(R.id.dashboardpage_included_progresslayout)
    RelativeLayout progressLayout = null;


    /**
     * Last mode decoded from DataModel. Any mode code that updateDashboard does not list leaves
     * this value unchanged.
     */
    private BikePlusMode actualBikeMode = BikePlusMode.BIKEPLUS_MODE_OFF;
    /**
     * Time in ms of the last changeBikeMode command. Starting at 0 lets the first refresh send one
     * at once.
     */
    private long millisToCheckBikeMode = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RoboGuice fills the @InjectView fields when the content view is set, so no view field
        // may be used before this call.
        setContentView(R.layout.activity_dashboard_page);
        analyticsScreenName = "DashboardPage";

        // Recreated on each creation because the list is static and would otherwise keep icons
        // from an earlier instance.
        faultsImages = new ArrayList<Integer>();

        this.distanceTitleLbl.setTypeface(lightFace);
        this.distanceValueLbl.setTypeface(mediumFace);
        this.distanceUmLbl.setTypeface(lightFace);

        this.velocityValueLbl.setTypeface(mediumFace);
        this.velocityUmLbl.setTypeface(boldFace);

        this.batteryLabelLbl.setTypeface(demiBoldFace);
        this.motorPowerValueLbl.setTypeface(lightFace);


        // The unit labels come from the application's settings; updateDashboard reads the same
        // distance unit to decide on conversion.
        this.distanceUmLbl.setText(((PridaVanApplication)getApplication()).getDistanceUm());
        this.velocityUmLbl.setText(((PridaVanApplication)getApplication()).getVelocityUm());

        /// ACTIONS
        this.settingsButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    settingsButtonImg.setImageResource(R.drawable.dashboardpage_selected_gear);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    settingsButtonImg.setImageResource(R.drawable.dashboardpage_unselected_gear);
                    // Navigates only if the finger is lifted while still inside the button, so
                    // sliding off cancels the tap; the image is reset either way.
                    if (Utils.isPointInsideView(event.getX(), event.getY(), settingsButtonLayout))
                        goToSettingsPage();
                }

                // Returning true consumes the gesture, which is what makes Android deliver the
                // later ACTION_UP to this listener.
                return true;
            }
        });
        this.lockButtonLayout.setOnTouchListener(new  View.OnTouchListener() {

            // Start of the current hold, or null when no hold is in progress. Clearing it on
            // release also stops queued wheel updates from acting.
            private Date onTouchStartAtTime = null;
            // Timer that fills the wheel; it is kept so that a new ACTION_DOWN or the release can
            // cancel it.
            private Timer timer = null;
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lockButtonImg.setImageResource(R.drawable.dashboardpage_unlocked_selected);
                    lockProgressWheel.setVisibility(View.VISIBLE);
                    Log.d(TAG, "lock clicked");
                    // The start time is kept until ACTION_UP or ACTION_CANCEL clears it, so the hold
                    // is measured from the first ACTION_DOWN.
                    if (this.onTouchStartAtTime == null)
                        this.onTouchStartAtTime = new Date();

                    long timeDiff = new Date().getTime() - this.onTouchStartAtTime.getTime();
                    Log.d("LOCK BTN", "time diff: "+ timeDiff);

                        // fill the progress wheel while the button is held down
                        final int millis = 5;
                        // Each ACTION_DOWN restarts the wheel from zero and replaces any running
                        // fill timer, so two timers never fill it at once.
                        lockProgressWheel.resetCount();
                        if (timer != null)
                            timer.cancel();
                        timer = new Timer();
                        // Ticks every 5 ms on the timer's own thread. The wheel may only be
                        // changed on the UI thread, so each tick posts through runOnUiThread, and
                        // progress stops growing at 360, a full circle.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A tick already posted when the finger lifts finds the
                                        // start time cleared and does nothing, so the hidden wheel
                                        // does not reappear.
                                        if (onTouchStartAtTime != null) {
                                            lockProgressWheel.setVisibility(View.VISIBLE);
                                            if (lockProgressWheel.getProgress() < 360)
                                                lockProgressWheel.incrementProgress();
                                        }
                                    }
                                });
                            }
                        }, 0, millis);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    lockButtonImg.setImageResource(R.drawable.dashboardpage_unlocked);
                    // A hold longer than 2000 ms starts the lock; a shorter press, or a gesture the
                    // system cancels, only resets the button.
                    if (event.getAction() == MotionEvent.ACTION_UP && (new Date().getTime() - this.onTouchStartAtTime.getTime()) > PridaVanApplication.MILLIS_TIMEOUT_TO_LOCK_GESTURE)
                        lock();
                    // Stops the fill. The wheel is hidden and the start cleared so the next press
                    // begins a new hold.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    lockProgressWheel.setVisibility(View.GONE);
                    this.onTouchStartAtTime = null;
                }

                return true;
            }
        });


        this.warningIconImg.setVisibility(View.INVISIBLE);
        // Fills the labels once with the current data before the first notification arrives.
        updateDashboard();

        // Cycles through the listed fault icons, one every 2 s, until the dashboard is destroyed.
        faultsTimer = new Timer();
        faultsTimer.schedule(new TimerTask() {
            // Starts at -1 so the first tick shows index 0.
            int actualIndex = -1;
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long animationDuration = 200;
                        if (faultsImages.size() > 0) {

                            // Wraps to 0 at the end of the list or when the list has shrunk under
                            // the index. With icons a, b, c the ticks show 0, 1, 2, 0; with two
                            // icons left and the index at 3, the next tick shows 0.
                            if (actualIndex >= faultsImages.size() - 1)
                                actualIndex = 0;
                            else
                                actualIndex++;

                            // Only animates when the id differs from the one stored in the view's
                            // tag, so a single active fault stays still instead of blinking on
                            // every tick.
                            if ((Integer) warningIconImg.getTag() != faultsImages.get(actualIndex)) {

                                // Fades out only an icon that is showing, then swaps the image and
                                // tag and fades the new one in.
                                if (warningIconImg.getAlpha() > 0.0f) {
                                    Animation fadeOutAnimation = new AlphaAnimation(1, 0.0f);
                                    fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
                                    fadeOutAnimation.setDuration(animationDuration);
                                    warningIconImg.startAnimation(fadeOutAnimation);
                                }
                                warningIconImg.setVisibility(View.VISIBLE);
                                warningIconImg.setImageResource(faultsImages.get(actualIndex));
                                warningIconImg.setTag(faultsImages.get(actualIndex));
                                Animation fadeInAnimation = new AlphaAnimation(0.0f, 1);
                                fadeInAnimation.setInterpolator(new AccelerateInterpolator());
                                fadeInAnimation.setDuration(animationDuration);
                                warningIconImg.startAnimation(fadeInAnimation);

                            }
                        } else {
                            // With no faults the index resets, and the icon fades out only if it
                            // was shown before being hidden.
                            actualIndex = 0;
                            if (warningIconImg.getAlpha() > 0.0f && warningIconImg.getVisibility() == View.VISIBLE) {
                                Animation fadeOutAnimation = new AlphaAnimation(1, 0.0f);
                                fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
                                fadeOutAnimation.setDuration(animationDuration);
                                warningIconImg.startAnimation(fadeOutAnimation);
                            }
                            warningIconImg.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }, 0, PridaVanApplication.MILLIS_TIMEOUT_TO_CHANGE_FAULTS_IMAGE);
        // In GUI debug mode a demo thread provides the data; finish stops it.
        if (BikePlusModel.DEBUG_GUI)
            DemoModeService.instance().startDemoThread(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate runs only once, so the units are read again each time the screen returns to the
        // front.
        this.distanceUmLbl.setText(((PridaVanApplication) getApplication()).getDistanceUm());
        this.velocityUmLbl.setText(((PridaVanApplication)getApplication()).getVelocityUm());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the fault-icon cycling so it no longer posts work for a destroyed activity.
        faultsTimer.cancel();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void finish() {
        super.finish();
        if (DemoModeService.instance() != null)
            DemoModeService.instance().stopDemoThread();
        // Must follow finish to replace the default exit transition with the slide.
        overridePendingTransition(R.anim.slide_enter_from_left_to_right, R.anim.slide_exit_from_left_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the lock page's result is handled; other request codes are ignored.
        switch (requestCode) {
            case LOCK_ACTIVITY_REQUEST_CODE:
                // RESULT_CANCELED is also the result when an activity finishes without setting
                // one; the dashboard then disconnects and closes.
                if (resultCode == RESULT_CANCELED) {
                    disconnect();
                    finish();
                }
                break;
        }
    }

    /* Utilizzato per gestire un overlay progress */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the lock overlay is visible, every touch is dropped before it reaches any view, so
        // neither button can be pressed during a lock attempt.
        return progressLayout.getVisibility() == View.VISIBLE ? false : super.dispatchTouchEvent(ev);
    }

    // publics events ////////

    /// called when new data is received
    @Override
    public void dataReceivedNotification() {
        // Lets the base class handle the notification first, then refreshes the screen.
        super.dataReceivedNotification();
        updateDashboard();
    }

    // privates events
    private void updateDashboard() {

        // Posted to the UI thread because notifications can come from other threads. When already
        // on the UI thread, runOnUiThread runs the work at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Maps the raw mode code to the enum. Code 5, and any other code not listed, falls
                // to default and keeps the previous mode.
                switch (DataModel.instance().getMode()) {
                    case 0:
                        actualBikeMode = BikePlusMode.BIKEPLUS_MODE_OFF;
                        break;
                    case 1:
                        actualBikeMode = BikePlusMode.BIKEPLUS_MODE_BIKEPLUS;
                        break;
                    case 2:
                        actualBikeMode = BikePlusMode.BIKEPLUS_MODE_PEDELEC;
                        break;
                    case 3:
                        actualBikeMode = BikePlusMode.BIKEPLUS_MODE_HYBRID_3;
                        break;
                    case 4:
                        actualBikeMode = BikePlusMode.BIKEPLUS_MODE_PEDELEC_4;
                        break;
                    case 6:
                        actualBikeMode = BikePlusMode.BIKEPLUS_MODE_HYBRID_6;
                        break;
                    case 7:
                        actualBikeMode = BikePlusMode.BIKEPLUS_MODE_HYBRID_7;
                        break;
                    case 8:
                        actualBikeMode = BikePlusMode.BIKEPLUS_MODE_BIKEPLUS_MOUNTAIN;
                        break;
                    case 9:
                        actualBikeMode = BikePlusMode.BIKEPLUS_MODE_LOCKED;
                        break;
                    default:
                        break;
                }

                // Any mode other than pedelec or locked gets a change-to-pedelec command, at most
                // one per MILLIS_TIMEOUT_TO_CHECK_BIKE_MODE. Math.abs keeps a backward clock
                // change from blocking it.
                if (actualBikeMode != BikePlusMode.BIKEPLUS_MODE_PEDELEC &&  actualBikeMode != BikePlusMode.BIKEPLUS_MODE_LOCKED) {

                    if (Math.abs(millisToCheckBikeMode - System.currentTimeMillis()) > PridaVanApplication.MILLIS_TIMEOUT_TO_CHECK_BIKE_MODE) {
                        Commander.changeBikeMode(BikePlusMode.BIKEPLUS_MODE_PEDELEC.getValue());
                        millisToCheckBikeMode = System.currentTimeMillis();
                    }

                }

                float totalDistanceValue = DataModel.instance().getTotalkm();
                float velocityValue = DataModel.instance().getBikespeed();
                // Distance and speed arrive in kilometres. Both are converted when the chosen
                // distance unit matches the miles string.
                if (((PridaVanApplication) getApplication()).getDistanceUm().equalsIgnoreCase(getString(R.string.settingspage_um_mi)))   {

                    Log.d("total distance", "totaldistance: " + totalDistanceValue);
                    totalDistanceValue *= MathUtils.KILOMETERS_TO_MILES_FACTOR;
                    Log.d("total distance", "totaldistance 2: " + totalDistanceValue);
                    velocityValue *= MathUtils.KILOMETERS_TO_MILES_FACTOR;
                }

                // Flooring before formatting truncates: 12.9 shows "12", whereas "%.0f" alone
                // would round it to "13".
                distanceValueLbl.setText(String.format("%.0f", Math.floor(totalDistanceValue)));
                velocityValueLbl.setText(String.format("%.0f", Math.floor(velocityValue)));

                batteryLabelLbl.setText(DataModel.instance().getSoc() + "%");
                // Colour bands: above 50 is light blue, above 20 up to 50 is orange, and 20 or
                // less is red.
                if (DataModel.instance().getSoc() > 50) {
                    batteryBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.pridavan_battery_light_blue));
                } else if (DataModel.instance().getSoc() > 20) {
                    batteryBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.pridavan_battery_orange));
                } else {
                    batteryBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.pridavan_battery_red));
                }
                // The coloured background is cut to the charge share of the battery image width:
                // 200 px at 35% gives 70 px. Before the first layout pass getWidth returns 0, so
                // the bar stays 0 wide until a later update.
                int totalWidth = batteryImg.getWidth();
                int partialWidth = (int) (totalWidth * (DataModel.instance().getSoc() / 100.0f));
                batteryBackgroundLayout.getLayoutParams().width = partialWidth;
                batteryBackgroundLayout.requestLayout();

                motorPowerValueLbl.setText(DataModel.instance().getMotopower()  + "W");

                // At most one temperature icon is listed at a time: none below the first
                // threshold, orange below the second, and red at or above the second.
                if (DataModel.instance().getTemperature() < BikePlusModel.FIRST_TEMPERATURE_THREASHOLD) {
                    removeResourceIdFromFaultsArray(R.drawable.dashboardpage_warning_temp_orange);
                    removeResourceIdFromFaultsArray(R.drawable.dashboardpage_warning_temp_red);
                } else if (DataModel.instance().getTemperature() < BikePlusModel.SECOND_TEMPERATURE_THREASHOLD) {
                    removeResourceIdFromFaultsArray(R.drawable.dashboardpage_warning_temp_red);
                    addResourceIdIntoFaultsArray(R.drawable.dashboardpage_warning_temp_orange);
                } else {
                    removeResourceIdFromFaultsArray(R.drawable.dashboardpage_warning_temp_orange);
                    addResourceIdIntoFaultsArray(R.drawable.dashboardpage_warning_temp_red);
                }


                // Each fault icon stays listed while any of its bits in the two fault arrays is
                // set, and is removed otherwise. Adding an id already present or removing one that
                // is absent changes nothing.
                if (DataModel.instance().getFaults1()[2] || DataModel.instance().getFaults1()[3] || DataModel.instance().getFaults2()[7])
                    addResourceIdIntoFaultsArray(R.drawable.dashboardpage_warning_battery);
                else
                    removeResourceIdFromFaultsArray(R.drawable.dashboardpage_warning_battery);

                if (DataModel.instance().getFaults1()[1] || DataModel.instance().getFaults1()[6] || DataModel.instance().getFaults1()[13] || DataModel.instance().getFaults1()[14] || DataModel.instance().getFaults2()[5])
                    addResourceIdIntoFaultsArray(R.drawable.dashboardpage_warning_powertrain);
                else
                    removeResourceIdFromFaultsArray(R.drawable.dashboardpage_warning_powertrain);

                if (DataModel.instance().getFaults1()[4])
                    addResourceIdIntoFaultsArray(R.drawable.dashboardpage_warning_connectivity);
                else
                    removeResourceIdFromFaultsArray(R.drawable.dashboardpage_warning_connectivity);

                if (DataModel.instance().getFaults1()[10] || DataModel.instance().getFaults1()[11] || DataModel.instance().getFaults2()[4])
                    addResourceIdIntoFaultsArray(R.drawable.dashboardpage_warning_pedaling);
                else
                    removeResourceIdFromFaultsArray(R.drawable.dashboardpage_warning_pedaling);

                // The bike confirms a lock request by echoing the minutes that were sent. The
                // LOCK_CHECK test makes this step run only once, because the status changes right
                // after.
                if (DataModel.instance().getCommandfeedback1() == Commander.getLastValueOfMinutesToLock()) {
                    Log.d(TAG, "command feedback: LOCK CONFIRMED!");
                    if (BikePlusModel.actualLockProcessStatus == LockStatus.LOCK_CHECK) {

                        BikePlusModel.actualLockProcessStatus = LockStatus.LOCK_CONFIRM;
                        // Stops LockMultipleTentativesTask from resending the request.
                        multipleTentativeLockTimer.cancel();

                        int minutesAvailable = DataModel.instance().getCommandfeedback1();
                        double hours = 0;
                        double minutes = minutesAvailable;
                        // Example: 135 minutes gives 2 hours and 15 minutes; 45 minutes stays 0
                        // hours and 45 minutes. The division is integer division, so floor does not
                        // change the result.
                        if (minutesAvailable >= 60) {
                            hours = Math.floor(minutesAvailable / 60);
                            minutes = minutesAvailable % 60;
                        }

                        // The hours and minutes split is only written to the log.
                        Log.d("Lock", "= hours: " + hours + " and minutes: " + minutes);
                        // Second phase: the lock command itself, which the timer below resends.
                        BikePlusModel.actualLockProcessStatus = LockStatus.LOCK_REQUEST;
                        Commander.lockBike();
                        if (BikePlusModel.DEBUG_GUI) {
                            // In GUI debug mode the demo thread reports locked mode after 1 s, so
                            // the locked-mode branch below is reached without a bike.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (DemoModeService.instance().demoThread() != null)
                                        DemoModeService.instance().demoThread().setBikeMode(BikePlusMode.BIKEPLUS_MODE_LOCKED.getValue());
                                }
                            }, 1000);
                        }

                        // Resends lockBike every period. It stops when the status becomes
                        // BIKE_LOCKED, which the locked-mode branch below sets, or gives up once
                        // five resends have not moved the status off LOCK_REQUEST.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            int counter = 0;
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                            // The counter reaches 5 after five resends, so the
                                            // sixth tick gives up: it hides the overlay, leaves
                                            // the lock service, marks the bike unlocked and shows
                                            // an alert.
                                            if (BikePlusModel.actualLockProcessStatus == LockStatus.LOCK_REQUEST && counter >= 5) {
                                                progressLayout.setVisibility(View.GONE);
                                                Commander.exitServiceFromLock();
                                                BikePlusModel.actualLockProcessStatus = LockStatus.BIKE_UNLOCKED;
                                                new AlertDialog.Builder(DashboardPageActivity.this)
                                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                                        .setTitle(R.string.alertdialog_impossible_to_lock_title)
                                                        .setMessage(R.string.alertdialog_impossible_to_lock_message)
                                                        .setNegativeButton(R.string.alertdialog_answer_ok, null)
                                                        .show();
                                                timer.cancel();
                                            } else if (BikePlusModel.actualLockProcessStatus == LockStatus.BIKE_LOCKED) {
                                                timer.cancel();
                                            } else {
                                                Commander.lockBike();
                                                counter++;
                                            }
                                    }
                                });
                            }
                        }, PridaVanApplication.MILLIS_TIMEOUT_TO_CHECK_LOCK_MULTIPLE_TIMES, PridaVanApplication.MILLIS_TIMEOUT_TO_CHECK_LOCK_MULTIPLE_TIMES);

                    }
                }

                // A locked-mode report enters the locked state once and opens the lock page. The
                // BIKE_LOCKED and UNLOCK_REQUEST checks keep later reports from reopening it.
                if (actualBikeMode == BikePlusMode.BIKEPLUS_MODE_LOCKED) { //should be locked
                    Log.d(TAG, "bike locked!");

                    if (BikePlusModel.actualLockProcessStatus != LockStatus.BIKE_LOCKED && BikePlusModel.actualLockProcessStatus != LockStatus.UNLOCK_REQUEST) {
                        BikePlusModel.actualLockProcessStatus = LockStatus.BIKE_LOCKED;

                        // Hiding the overlay lets touches reach the screen again.
                        progressLayout.setVisibility(View.GONE);

                        Intent intent = new Intent(DashboardPageActivity.this, LockPageActivity.class);
                        startActivityForResult(intent, LOCK_ACTIVITY_REQUEST_CODE);
                    }
                }


            }
        });
    }


    private void goToSettingsPage() {                                                                   //Bridge between DashboardActivity and SettingsActivity
        Intent intent = new Intent(this, SettingsPageActivity.class);
        startActivity(intent);
        // Fade transition into the settings page, in place of the default one.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Starts a lock only when the bike is stopped, the charge is above 20 and the activity is not
     * finishing. Otherwise a toast names the speed or charge problem; when only the finishing test
     * fails, nothing is shown.
     */
    private void lock() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "LockButtonClick");
                if (DataModel.instance().getBikespeed() == 0 && DataModel.instance().getSoc() > 20 && !DashboardPageActivity.this.isFinishing()) {
                    progressLayout.setVisibility(View.VISIBLE);
                    // Offers 30 minutes for each percent of charge above 20; for example, 50%
                    // gives 900 minutes.
                    final double minutesAvailable = (DataModel.instance().getSoc() - 20) * 30;
                    Log.d("Lock", "minuti lock: "+minutesAvailable);
                    Commander.requestBikeLock((int)minutesAvailable);
                    // In LOCK_CHECK, updateDashboard waits for the bike to echo these minutes.
                    BikePlusModel.actualLockProcessStatus = LockStatus.LOCK_CHECK;
                    if (BikePlusModel.DEBUG_GUI) {
                        if (DemoModeService.instance().demoThread() != null)
                            DemoModeService.instance().demoThread().setCommandFeedback1((int) minutesAvailable);
                    }

                    // The first resend comes after one period, then one follows every period.
                    multipleTentativeLockTimer = new Timer();
                    multipleTentativeLockTimer.schedule(new LockMultipleTentativesTask(multipleTentativeLockTimer, (int)minutesAvailable), PridaVanApplication.MILLIS_TIMEOUT_TO_CHECK_LOCK_MULTIPLE_TIMES, PridaVanApplication.MILLIS_TIMEOUT_TO_CHECK_LOCK_MULTIPLE_TIMES);

                } else if (DataModel.instance().getBikespeed() > 0) {
                    Toast.makeText(DashboardPageActivity.this.getApplicationContext(), getString(R.string.dashboardpage_velocity_error_message), Toast.LENGTH_SHORT).show();
                } else if (DataModel.instance().getSoc() <= 20) {
                    Toast.makeText(DashboardPageActivity.this.getApplicationContext(), getString(R.string.dashboardpage_lock_soc_error_toast_message), Toast.LENGTH_SHORT).show();
                }
            }
        });




    }


    /**
     * A linear scan is enough because the list never holds more than five ids.
     */
    private void addResourceIdIntoFaultsArray(int resourceId) {
        boolean alreadyIn = false;
        for (Integer i : faultsImages) {
            if (i == resourceId) {
                alreadyIn = true;
                break;
            }
        }
        if (!alreadyIn)
            faultsImages.add(resourceId);
    }

    /**
     * Removes the first match. elementToRemove is an Integer, so remove(Object) is chosen rather
     * than remove(int), which would treat the id as an index.
     */
    private void removeResourceIdFromFaultsArray(int resourceId) {
        Integer elementToRemove = null;
        for (Integer i : faultsImages) {
            if (i == resourceId) {
                elementToRemove = i;
                break;
            }
        }
        if (elementToRemove != null)
            faultsImages.remove(elementToRemove);
    }


    /**
     * Resends the lock request with the same minutes and counts the attempts. Its timer is the
     * static multipleTentativeLockTimer as it was at creation.
     */
    private class LockMultipleTentativesTask extends TimerTask {

        int minutesAvailable = 0;
        int counter = 0;
        Timer timer = null;
        public LockMultipleTentativesTask(Timer timer, int minutesAvailable) {
            this.timer = timer;
            this.minutesAvailable = minutesAvailable;
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("lockmultipler", "counter: " + counter);
                    // After five resends, the sixth tick gives up if the status is still
                    // LOCK_CHECK. The alert is skipped when the activity is finishing.
                    if (BikePlusModel.actualLockProcessStatus == LockStatus.LOCK_CHECK & counter >= 5) {
                        Log.d("lockmultipler", "cancel timer");
                        progressLayout.setVisibility(View.GONE);
                        BikePlusModel.actualLockProcessStatus = LockStatus.BIKE_UNLOCKED;
                        Commander.exitServiceFromLock();
                        if (!DashboardPageActivity.this.isFinishing()) {
                            new AlertDialog.Builder(DashboardPageActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.alertdialog_impossible_to_lock_title)
                                    .setMessage(R.string.alertdialog_impossible_to_lock_message)
                                    .setNegativeButton(R.string.alertdialog_answer_ok, null)
                                    .show();
                        }
                        LockMultipleTentativesTask.this.timer.cancel();
                        multipleTentativeLockTimer.cancel();
                    } else if (BikePlusModel.actualLockProcessStatus == LockStatus.LOCK_CONFIRM) {
                        LockMultipleTentativesTask.this.timer.cancel();
                        multipleTentativeLockTimer.cancel();
                    } else {
                        // Any other status resends the request and counts one more attempt.
                        Log.d("lockmultipler", "retry");
                        Commander.requestBikeLock(minutesAvailable);
                        counter++;
                    }
                }
            });
        }

    };

}
