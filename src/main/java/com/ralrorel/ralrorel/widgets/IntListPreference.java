/*
 * ListPreference that stores its selected entry value as an int in shared preferences instead of a
 * string. It converts in both directions, so the list itself still works with strings.
 */
package com.ralrorel.ralrorel.widgets;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IntListPreference extends ListPreference 
{
    
    public IntListPreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public IntListPreference(Context context) 
    {
        super(context);
    }
    
    public int getPersistedIntValue(int defaultIntValue)
    {
        return getPersistedInt(defaultIntValue);
    }
    
    @Override
    protected boolean persistString(String value) 
    {
        // A null value stores nothing and reports failure; a non-numeric string makes
        // Integer.valueOf throw NumberFormatException.
        return (value==null ? false : persistInt(Integer.valueOf(value).intValue()));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) 
    {
        // With no stored value, the given default string is returned unchanged; otherwise the
        // stored int is returned as text, e.g. 2048 becomes "2048".
        if (getSharedPreferences().contains(getKey()))
        {
            // This fallback is used only if the default string is not a number; the parse failure
            // is printed and ignored.
            int defIntValue = 1024;
            try
            {
                defIntValue = Integer.parseInt(defaultReturnValue);
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
            
            int intValue = getPersistedInt(defIntValue);
            defaultReturnValue = String.valueOf(intValue);
        }
        return defaultReturnValue;
    }

    
}
