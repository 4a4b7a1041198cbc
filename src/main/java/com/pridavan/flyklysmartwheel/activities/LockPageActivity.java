/*
 * Shows a lock screen that converts the minutes reported in each data notification into hours and
 * minutes, and lets the user unlock by holding down the lock image. A press starts a 4 ms
 * repeating timer that fills a progress wheel. A long enough release inside the image's bitmap
 * bounds sends the unlock command, sets the shared lock status to UNLOCK_REQUEST, and shows an
 * input-blocking overlay. The request then resolves one of two ways: a notification whose mode is
 * not LOCKED finishes the page with RESULT_OK after one second, or a check timer that still finds
 * UNLOCK_REQUEST shows an "impossible to unlock" alert. The back key must be pressed twice within
 * two seconds to leave with RESULT_CANCELED.
 */
package com.pridavan.flyklysmartwheel.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.flyklysmartwheel.R;
import com.pridavan.flyklysmartwheel.model.PridaVanApplication;
import com.pelvano.utilities.customgui.ProgressWheel;

import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.DemoModeService;
import it.zalvanex.bikeplus.model.enumeratives.BikePlusMode;
import it.zalvanex.bikeplus.model.enumeratives.LockStatus;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class LockPageActivity extends BaseActivity {
    private static final String TAG = LockPageActivity.class.getSimpleName();

    @InjectView(R.id.lockview_hours_lbl) TextView hoursLbl = null;
    @InjectView(R.id.lockview_hours_um_lbl) TextView hoursUmLbl = null;
    @InjectView(R.id.lockview_minutes_lbl) TextView minutesLbl = null;
    @InjectView(R.id.lockview_minutes_um_lbl) TextView minutesUmLbl = null;
    @InjectView(R.id.lockview_background_layout) RelativeLayout backgroundLayout = null;
    @InjectView(R.id.lockview_lock_img) ImageView lockImg = null;
    @InjectView(R.id.lockview_unlock_animation_progress_wheel) ProgressWheel unlockAnimationProgressWheel = null;
    @InjectView(R.id.lockview_included_progresslayout) RelativeLayout progressLayout = null;

    /**
     * Set by the first back press, and cleared either by a helper thread after 2000 ms or by the
     * second press.
     */
    private boolean firstTimeBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_lock);
        analyticsScreenName = "LockPage";

        this.hoursLbl.setTypeface(this.boldFace);
        this.hoursUmLbl.setTypeface(this.mediumFace);
        this.minutesLbl.setTypeface(this.boldFace);
        this.minutesUmLbl.setTypeface(this.mediumFace);

        this.lockImg.setOnTouchListener(new View.OnTouchListener() {
            // Shared across all events of this listener; null means no press is in progress.
            private Date onTouchStartAtTime = null;
            // Holds the wheel animation timer only. The check timer created after an unlock is a
            // separate local variable that shadows this field.
            private Timer timer = null;
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    Log.d(TAG, "lock clicked");
                    // The start time is kept until ACTION_UP or ACTION_CANCEL resets it to null. For
                    // a fresh press, timeDiff below is therefore 0.
                    if(onTouchStartAtTime == null){
                        onTouchStartAtTime = new Date();
                    }

                    long timeDiff = new Date().getTime() - onTouchStartAtTime.getTime();
                    Log.d("LOCK BTN", "time diff: "+timeDiff);

                    // This is the period in ms between wheel increments. The wheel stops at 360,
                    // so filling it takes 360 ticks, about 1440 ms if every tick runs on time.
                    int millis = 4;
                    // Resetting the wheel on each press restarts the animation from empty instead
                    // of continuing a previous attempt.
                    unlockAnimationProgressWheel.resetCount();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Ticks already posted to the UI thread can still run after
                                    // release. The null check stops them from showing the wheel
                                    // again once onTouchStartAtTime has been cleared.
                                    if(onTouchStartAtTime != null) {
                                        unlockAnimationProgressWheel.setVisibility(View.VISIBLE);
                                        if(unlockAnimationProgressWheel.getProgress() < 360)
                                            unlockAnimationProgressWheel.incrementProgress();
                                    }
                                }
                            });
                        }
                    }, 0L, millis);

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // This requires the lock image to be a BitmapDrawable. The touch position is
                    // bounded by the bitmap's pixel size, not the view's size. A cancelled gesture
                    // never unlocks.
                    Bitmap bitmap = ((BitmapDrawable) lockImg.getDrawable()).getBitmap();
                    // Needs a hold longer than MILLIS_TIMEOUT_TO_UNLOCK_GESTURE, and a release
                    // point strictly inside the bitmap's pixel size. For example, a release at x =
                    // 0 or at x equal to the bitmap width fails even after a long enough hold.
                    if (event.getAction() == MotionEvent.ACTION_UP && (new Date().getTime() - onTouchStartAtTime.getTime()) > PridaVanApplication.MILLIS_TIMEOUT_TO_UNLOCK_GESTURE
                            && bitmap != null && event.getX() > 0 && event.getX() < bitmap.getWidth()
                            && event.getY() > 0 && event.getY() < bitmap.getHeight()) {
                        progressLayout.setVisibility(View.VISIBLE);

                        Commander.unlockBike();
                        // This static status is read by the check timer below and overwritten by
                        // dataReceivedNotification, and that race decides which outcome the user
                        // sees.
                        BikePlusModel.actualLockProcessStatus = LockStatus.UNLOCK_REQUEST;

                        // With DEBUG_GUI on, the demo thread (if one is running) is set to the OFF
                        // mode one second later.
                        if (BikePlusModel.DEBUG_GUI) {
                            (new Timer()).schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (DemoModeService.instance().demoThread() != null)
                                        DemoModeService.instance().demoThread().setBikeMode(BikePlusMode.BIKEPLUS_MODE_OFF.getValue());
                                }
                            }, 1000);
                        }

                        // This local timer fires once after MILLIS_TIMEOUT_TO_CHECK_UNLOCK. The
                        // cleanup below cancels only the field, so this timer is never cancelled.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Acts only if no notification has moved the status past
                                        // UNLOCK_REQUEST in the meantime. It then hides the
                                        // overlay and sets BIKE_UNLOCKED before alerting.
                                        if (BikePlusModel.actualLockProcessStatus == LockStatus.UNLOCK_REQUEST) {
                                            progressLayout.setVisibility(View.GONE);
                                            BikePlusModel.actualLockProcessStatus = LockStatus.BIKE_UNLOCKED;
                                            new AlertDialog.Builder(LockPageActivity.this)
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .setTitle(R.string.alertdialog_impossible_to_unlock_title)
                                                    .setMessage(R.string.alertdialog_impossible_to_unlock_message)
                                                    .setNegativeButton(R.string.alertdialog_answer_ok, null)
                                                    .show();
                                        }
                                    }
                                });
                            }
                        }, PridaVanApplication.MILLIS_TIMEOUT_TO_CHECK_UNLOCK);
                    }

                    // This is the animation timer field, which is cancelled on every release or
                    // cancel whether or not an unlock was sent.
                    if(timer!=null) {
                        timer.cancel();
                        timer = null;
                    }
                    // Hiding the wheel and clearing the start time together end the press, so any
                    // tick still queued does nothing.
                    unlockAnimationProgressWheel.setVisibility(View.GONE);
                    onTouchStartAtTime = null;

                }
                return true;
            }
        });

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Same rule as the reset page: while the unlock overlay is up, the activity drops every
        // touch.
        if (progressLayout.getVisibility() == View.VISIBLE) {
            // progress is showing, block any input
            return false;
        }else
        {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void dataReceivedNotification() {
        super.dataReceivedNotification();

        LockPageActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The value read from getCommandfeedback1 is treated as the minutes available.
                int minutesAvailable = DataModel.instance().getCommandfeedback1();
                Log.d("Lock", "LockActivity - minutesAvailable (cmFdbk): "+minutesAvailable);
                Log.d("Lock", "mode: "+ DataModel.instance().getMode());

                double hours = 0.0;
                double minutes = minutesAvailable;
                // For example, 135 minutes gives 135 / 60 = 2 hours and 135 % 60 = 15 minutes,
                // shown as "02" and "15". Below 60, such as 7, hours stays 0.0 and the labels read
                // "00" and "07".
                if (minutesAvailable >= 60) {
                    hours = Math.floor(minutesAvailable / 60);
                    minutes = minutesAvailable % 60;
                }

                Log.d("Lock", "= hours: " + hours + " and minutes: " + minutes);
                hoursLbl.setText(((hours < 10) ? "0" : "") + String.format("%.0f", hours));
                minutesLbl.setText(((minutes < 10) ? "0" : "") + String.format("%.0f", minutes));

                // Any mode other than LOCKED counts as unlocked. This branch runs again on each
                // notification received in that state.
                if (DataModel.instance().getMode() != BikePlusMode.BIKEPLUS_MODE_LOCKED.getValue()) {
                    // bike unlocked
                    progressLayout.setVisibility(View.GONE);
                    lockImg.setImageResource(R.drawable.lockview_unlocked);
                    BikePlusModel.actualLockProcessStatus = LockStatus.BIKE_UNLOCKED;
                    Commander.exitServiceFromLock();
                    // After a one-second delay, the result is set to RESULT_OK and finish() is
                    // called from the Timer thread.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }, 1000);
                }

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first press shows a toast and starts a thread that clears the flag after 2000
            // ms. A second press inside that window leaves the page.
            if (!firstTimeBackPressed) {
                firstTimeBackPressed = true;
                Toast.makeText(getApplicationContext(), "Touch another time to return to connect page", Toast.LENGTH_SHORT).show();
                Thread exit = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            firstTimeBackPressed = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };

                exit.start();
                return true;
            } else {
                // The shared status is reset to unknown. Any exception from unregistering the
                // receiver is ignored, so leaving still succeeds if it is no longer registered.
                BikePlusModel.actualLockProcessStatus = LockStatus.LOCK_STATUS_UNKNOWN;
                try {
                    unregisterReceiver(bluetoothDisconnectionReceiver);
                } catch (Exception e) {

                }
                finish();
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                firstTimeBackPressed = false;
                return true;
            }
        }
        // Keys other than back get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
