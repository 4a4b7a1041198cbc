/*
 * Infers whether the whole app went to or came back from the background by watching the sequence
 * of pause, stop and resume events reported by base activities. Each event is appended to a shared
 * static history, and the history is matched against five patterns in turn. A match either acts at
 * once or arms a one-second Timer that acts later, and most matches clear the history. Going to
 * background sets _goneToBackground, may send commands through Commander and resets the lock
 * status. Resuming clears the flag and tells the delegate whether to return to the dashboard.
 */
package it.zalvanex.bikeplus.model;

import android.util.Log;
import android.util.Pair;

import it.zalvanex.bikeplus.BikePlusBaseActivity;
import it.zalvanex.bikeplus.bluetooth.BluetoothConstants;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.enumeratives.LockStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundRecognizer{
	/**
	 * Milliseconds. Pattern timers fire after this delay, and the idle history-clearing timer
	 * fires after twice it (2000 ms).
	 */
	private static final int TIMEOUT_TO_WAIT_FOR_BACKGROUND_RECOGNIZATION_EVENT = 1000;
	
	public static enum ActivityEventForBackgroundRecognizer{
		ON_PAUSE,
		ON_STOP,
		ON_RESUME
	}
	
	
	private static BackgroundRecognizer _instance = null;
	/**
	 * Event history shared by all checks. It is created only in instance(), so instance() must run
	 * before any event is reported.
	 */
	private static List<Pair<ActivityEventForBackgroundRecognizer, BikePlusBaseActivity>> _lastEvents = null;
	/**
	 * Only one pending task is tracked here. A match cancels and replaces it, so a later event can
	 * abort an armed background or resume action.
	 */
	private static Timer _checkTimer = null;
	/**
	 * True between goToBackground and resumeFromBackground. Both resume checks fire only while it
	 * is set.
	 */
	private static boolean _goneToBackground = false;
	/**
	 * Simple class names, compared case-insensitively with the current activity. Resuming on any
	 * of them skips the dashboard redirect.
	 */
	private static final String[] activityWhichDontNeedDashboardRedirect = {
		"DashboardPageActivity",
		"ConnectPageActivity",
		"PINRequestDialogActivity",
		"RegistrationDialogActivity",
		"OnRegistrationMenuActivity"
	};
	
	private BackgroundRecognizerDelegate delegate = null;
	
	private BackgroundRecognizer(){}
	
	public void setDelegate(BackgroundRecognizerDelegate delegate){
		this.delegate = delegate;
	}
	
	/**
	 * Lazily creates the singleton together with its event list.
	 */
	public static BackgroundRecognizer instance(){
		if(_instance == null){
			_instance = new BackgroundRecognizer();
			_lastEvents = new ArrayList<Pair<ActivityEventForBackgroundRecognizer,BikePlusBaseActivity>>();
		}
		return _instance;
	}
	
	/**
	 * Pull the application to background separately by the specific activity event
	 */
	public void goToBackground(){
		// Set first so that the resume checks can recognise the next resume as a return from
		// background.
		_goneToBackground = true;
		// enterNormalMode and enableCommunication(true) are sent only while the service is
		// transferring data and the current activity is neither the dashboard nor the connect
		// screen.
		if(BikePlusModel.mService != null &&
		BikePlusModel.mService.getServiceStatus() == BluetoothConstants.STATUS_TRANSFER_DATA
		&& !BikePlusApplication.getActualActivity().getClass().getSimpleName().equalsIgnoreCase("DashboardPageActivity")
		&& !BikePlusApplication.getActualActivity().getClass().getSimpleName().equalsIgnoreCase("ConnectPageActivity")){
			Commander.enterNormalMode();
			Commander.enableCommunication(true);
		}
		// Reset on every background transition, whether or not commands were sent.
		BikePlusModel.actualLockProcessStatus = LockStatus.LOCK_STATUS_UNKNOWN;
	}
	 /**
     * Resume Application from background separately by the specific activity event
     */
    public void resumeFromBackground(){
    	// Cleared before anything else, so the resume checks stop matching even when no data
    	// transfer is running.
    	_goneToBackground = false;
    	if(BikePlusModel.mService != null &&
		BikePlusModel.mService.getServiceStatus() == BluetoothConstants.STATUS_TRANSFER_DATA){
			 // Defaults to redirect. For example, resuming on ConnectPageActivity matches an entry
			 // and sets it false, while any activity not in the list keeps it true.
			 boolean returnToDashboard = true;
			 for(int i=0;i<activityWhichDontNeedDashboardRedirect.length;i++){
				 if(BikePlusApplication.getActualActivity().getClass().getSimpleName().equalsIgnoreCase(activityWhichDontNeedDashboardRedirect[i])){
					 returnToDashboard = false;
					 break;
				 }
			 }
    		// Without a delegate the result is dropped.
    		if(delegate != null){
    			delegate.resumeFromBackground(returnToDashboard);
    		}
		}
    }
    
    /**
     * Synchronized with the timer tasks, which clear the same list under this instance's lock from
     * the Timer thread.
     */
    public synchronized void setEventHappensForBaseActivity(ActivityEventForBackgroundRecognizer event, BikePlusBaseActivity activity){
    	_lastEvents.add(new Pair<BackgroundRecognizer.ActivityEventForBackgroundRecognizer, BikePlusBaseActivity>(event, activity));
    	Log.d("Background test", "_lastEvents debug");
    	for(int i=0;i<_lastEvents.size();i++){
    		Log.d("Background test", "> event " + i + "-" + _lastEvents.get(i).first + "/" + _lastEvents.get(i).second);
    	}
    	// Order matters here. The two simple checks always return false but may arm a timer as a
    	// side effect, so the chain continues. A later true from navigation or an advanced check
    	// lands in the else branch, which cancels that timer. For example, pause A, resume B, stop
    	// A is taken as navigation and clears the history.
    	if(checkIfResumeFromBackground() == false &&
    	checkIfThereIsANavigationEvent() == false &&
    	checkIfGoToBackgroundSimple() == false &&
    	checkIfGoToBackgroundAdvanced() == false &&
    	checkIfResumeFromBackgroundAdvanced() == false){
	    	// With no match, a clearing timer is armed only when none is tracked or the history
	    	// exceeds four events. The stale events are then dropped 2000 ms later.
	    	if(_checkTimer == null || _lastEvents.size() > 4){
	    		_checkTimer = new Timer();
				_checkTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						Log.d("Background test", "Clear lastEvents2");
						synchronized(BackgroundRecognizer.this){
							_lastEvents.clear();
						}
					}
				}, TIMEOUT_TO_WAIT_FOR_BACKGROUND_RECOGNIZATION_EVENT*2);
	    	}
    	}else{
    		// A pattern was recognised, so the history and any pending timer are dropped, which
    		// stops the same events from matching again.
    		_lastEvents.clear();
    		if(_checkTimer != null){
				_checkTimer.cancel();
				_checkTimer = null;
			}
    	}
    }
    
    /**
     * Arms a delayed resumeFromBackground for any ON_RESUME while the app is marked as in
     * background. It always returns false, leaving the decision to the later checks and the timer.
     */
    private boolean checkIfResumeFromBackground(){
    	for(int i=0;i<_lastEvents.size();i++){
			if(_lastEvents.get(i).first == ActivityEventForBackgroundRecognizer.ON_RESUME){
				if(_goneToBackground == true){
					if(_checkTimer != null){
						_checkTimer.cancel();
						_checkTimer = null;
					}
					_checkTimer = new Timer();
					_checkTimer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							Log.d("Background test", " RESUME FROM BACKGROUND simple");
							resumeFromBackground();
							synchronized(BackgroundRecognizer.this){
								_lastEvents.clear();
							}
						}
					}, TIMEOUT_TO_WAIT_FOR_BACKGROUND_RECOGNIZATION_EVENT);
				}
			}
		}
    	return false;
    }

    
    /**
     * Detects a move between two activities: pause A, resume B, stop A, or pause A, stop A, resume
     * B, where A and B differ by simple name. It needs three events from the pause onward.
     */
    private boolean checkIfThereIsANavigationEvent(){
    	boolean result = false;
    	for(int i=0;i<_lastEvents.size();i++){
			if(_lastEvents.get(i).first == ActivityEventForBackgroundRecognizer.ON_PAUSE){
				if(_lastEvents.size() >= i+3){
					if((_lastEvents.get(i).first == ActivityEventForBackgroundRecognizer.ON_PAUSE &&
					_lastEvents.get(i+1).first == ActivityEventForBackgroundRecognizer.ON_RESUME &&
					_lastEvents.get(i+2).first == ActivityEventForBackgroundRecognizer.ON_STOP &&
					_lastEvents.get(i).second.getClass().getSimpleName().equalsIgnoreCase(_lastEvents.get(i+2).second.getClass().getSimpleName()) &&
					_lastEvents.get(i).second.getClass().getSimpleName().equalsIgnoreCase(_lastEvents.get(i+1).second.getClass().getSimpleName()) == false)
					||
					(_lastEvents.get(i).first == ActivityEventForBackgroundRecognizer.ON_PAUSE &&
					_lastEvents.get(i+1).first == ActivityEventForBackgroundRecognizer.ON_STOP &&
					_lastEvents.get(i+2).first == ActivityEventForBackgroundRecognizer.ON_RESUME &&
					_lastEvents.get(i).second.getClass().getSimpleName().equalsIgnoreCase(_lastEvents.get(i+1).second.getClass().getSimpleName()) &&
					_lastEvents.get(i).second.getClass().getSimpleName().equalsIgnoreCase(_lastEvents.get(i+2).second.getClass().getSimpleName()) == false)){
						Log.d("Background test", "NAVIGATION THROUGHT ACTIVITIES");
						result = true;
						break;
					}
				}
			}
		}
    	return result;
    }

    
    /**
     * Arms a delayed goToBackground on pause then stop of the same activity, or on pause A, stop,
     * stop A. For example, pressing home gives pause A, stop A. It returns false, so later checks
     * can still cancel the timer.
     */
    private boolean checkIfGoToBackgroundSimple(){
    	for(int i=0;i<_lastEvents.size();i++){
			if((_lastEvents.size() >= i+2 &&
			_lastEvents.get(i).first == ActivityEventForBackgroundRecognizer.ON_PAUSE &&
			_lastEvents.get(i+1).first == ActivityEventForBackgroundRecognizer.ON_STOP &&
			_lastEvents.get(i).second.getClass().getSimpleName().equalsIgnoreCase(_lastEvents.get(i+1).second.getClass().getSimpleName()))
			||
			(_lastEvents.size() >= i+3 &&
			_lastEvents.get(i).first == ActivityEventForBackgroundRecognizer.ON_PAUSE &&
			_lastEvents.get(i+1).first == ActivityEventForBackgroundRecognizer.ON_STOP &&
			_lastEvents.get(i+2).first == ActivityEventForBackgroundRecognizer.ON_STOP &&
			_lastEvents.get(i).second.getClass().getSimpleName().equalsIgnoreCase(_lastEvents.get(i+2).second.getClass().getSimpleName()))){
				if(_checkTimer != null){
					_checkTimer.cancel();
					_checkTimer = null;
				}
				_checkTimer = new Timer();
				_checkTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						Log.d("Background test", "GO TO BACKGROUND TO TASK LIST, CALL, etc");
						goToBackground();
						synchronized(BackgroundRecognizer.this){
							_lastEvents.clear();
						}
					}
				}, TIMEOUT_TO_WAIT_FOR_BACKGROUND_RECOGNIZATION_EVENT);
			}
		}
    	return false;
    }
    
    
    /**
     * Pause, stop, resume, pause of one activity, logged as a lock screen, calls goToBackground at
     * once and returns true.
     */
    private boolean checkIfGoToBackgroundAdvanced(){
    	boolean result = false;
    	for(int i=0;i<_lastEvents.size();i++){
			if(_lastEvents.size() >= i+4 &&
			_lastEvents.get(i).first == ActivityEventForBackgroundRecognizer.ON_PAUSE &&
			_lastEvents.get(i+1).first == ActivityEventForBackgroundRecognizer.ON_STOP &&
			_lastEvents.get(i+2).first == ActivityEventForBackgroundRecognizer.ON_RESUME &&
			_lastEvents.get(i+3).first == ActivityEventForBackgroundRecognizer.ON_PAUSE &&
			_lastEvents.get(i).second.getClass().getSimpleName().equalsIgnoreCase(_lastEvents.get(i+1).second.getClass().getSimpleName()) &&
			_lastEvents.get(i+1).second.getClass().getSimpleName().equalsIgnoreCase(_lastEvents.get(i+2).second.getClass().getSimpleName()) &&
			_lastEvents.get(i+2).second.getClass().getSimpleName().equalsIgnoreCase(_lastEvents.get(i+3).second.getClass().getSimpleName())){
				Log.d("Background test", "GO TO BACKGROUND LOCK SCREEN");
				goToBackground();
				result = true;
				break;
			}
		}
    	return result;
    }
    
    
    /**
     * Resume, pause, stop, resume of one activity while _goneToBackground is set calls
     * resumeFromBackground at once.
     */
    private boolean checkIfResumeFromBackgroundAdvanced(){
    	boolean result = false;
    	for(int i=0;i<_lastEvents.size();i++){
			if(_lastEvents.size() >= i+4 &&
			_goneToBackground == true &&
			_lastEvents.get(i).first == ActivityEventForBackgroundRecognizer.ON_RESUME &&
			_lastEvents.get(i+1).first == ActivityEventForBackgroundRecognizer.ON_PAUSE &&
			_lastEvents.get(i+2).first == ActivityEventForBackgroundRecognizer.ON_STOP &&
			_lastEvents.get(i+3).first == ActivityEventForBackgroundRecognizer.ON_RESUME &&
			_lastEvents.get(i).second.getClass().getSimpleName().equalsIgnoreCase(_lastEvents.get(i+1).second.getClass().getSimpleName()) &&
			_lastEvents.get(i+1).second.getClass().getSimpleName().equalsIgnoreCase(_lastEvents.get(i+2).second.getClass().getSimpleName()) &&
			_lastEvents.get(i+2).second.getClass().getSimpleName().equalsIgnoreCase(_lastEvents.get(i+3).second.getClass().getSimpleName())){
				Log.d("Background test", "RESUME FROM BACKGROUND ADVANCED");
				resumeFromBackground();
				result = true;
				break;
			}
		}
    	return result;
    }
	
	/**
	 * Receives the resume decision. The flag is false when the current activity is in the
	 * no-redirect list.
	 */
	public interface BackgroundRecognizerDelegate{
		public void resumeFromBackground(boolean needToGoToDashboard);
	}
	
}
