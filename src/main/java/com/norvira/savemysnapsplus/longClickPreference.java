package com.norvira.savemysnapsplus;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A settings row that also receives long clicks, forwarded by SettingsActivity's list. The long
 * press does nothing and returns false, so the list treats it as not handled.
 */
public class longClickPreference extends Preference implements View.OnLongClickListener {

    public longClickPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

}
