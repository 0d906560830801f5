/*
 * Debounces button presses by comparing the time since the previously recorded time with a delay.
 * A press is allowed only when more than the delay has passed. After the first check, every call
 * records the current time, so a steady run of taps each under the delay is rejected. Example:
 * with the 500 ms default, calls at 1000 and 1300 give a delta of 300 and return false, and a call
 * at 1900 gives 600 and returns true.
 */
package com.ralrorel.ralrorel.controller;

import android.util.Log;

public class TimeController {

    private static final String TAG = "TimeController";
    public static final int timeDelay = 500;
    public long lastUpdatedTime;

    //this method determines whether buttons are available, using the default timeout
    public boolean isButtonAvailable(){
        boolean result = true;
        // The first call just records the time and allows the press.
        if (lastUpdatedTime == 0) {
            setLastUpdatedTime();
            Log.w(TAG, "lastUpdatedTime=0, new lastUpdatedTime=" + lastUpdatedTime);
        } else {
            long currentTime = System.currentTimeMillis();
            long currentDelta = currentTime - lastUpdatedTime;
            result = currentDelta > timeDelay;
            Log.w(TAG, "Getting time " + System.currentTimeMillis() + " " + lastUpdatedTime + " " + currentDelta + " " + Boolean.toString(result));
            lastUpdatedTime = currentTime;
        }
        return result;
    }

    //this method determines whether buttons are available, using the given timeout
    public boolean isButtonAvailable(int _timeDelay){
        boolean result = true;
        // Unlike the default overload, this leaves lastUpdatedTime at zero, so it keeps returning
        // true until the time is recorded elsewhere.
        if (lastUpdatedTime == 0) {
            result = true;
        }else{
            long currentTime = System.currentTimeMillis();
            long currentDelta = currentTime - lastUpdatedTime;
            result = currentDelta > _timeDelay;
            lastUpdatedTime = currentTime;
            Log.w(TAG, "Getting time " + System.currentTimeMillis() + " " + lastUpdatedTime + " " + currentDelta + " " + Boolean.toString(result));
        }
        return result;
    }

    /**
     * This method sets updated time
     */
    public void setLastUpdatedTime(){
        lastUpdatedTime = System.currentTimeMillis();
    }

}
