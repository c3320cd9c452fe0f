/*
 * Turns a duration in milliseconds into localized text that names only its largest whole unit,
 * from years down to seconds, and tells whether a duration reaches a year. Both methods scan the
 * shared times list from the largest unit to the smallest and stop at the first unit that fits at
 * least once.
 */
package com.norvira.savemysnapsplus;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TimeAgo {
	/**
	 * Ordered largest first, and toDuration's label lists must keep the same order; a month counts
	 * as 30 days and a year as 365.
	 */
	public static final List<Long> times = Arrays.asList(
            TimeUnit.DAYS.toMillis(365),
            TimeUnit.DAYS.toMillis(30),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(1),
            TimeUnit.SECONDS.toMillis(1));
	
    public static String toDuration(long duration, Context context) {
  
    	List<String> timesString = Arrays.asList(
    		context.getString(R.string.timeago_year),
    		context.getString(R.string.timeago_month),
    		context.getString(R.string.timeago_day),
    		context.getString(R.string.timeago_hour),
    		context.getString(R.string.timeago_minute),
    		context.getString(R.string.timeago_second));
    	
    	List<String> timesStringPlural = Arrays.asList(
        		context.getString(R.string.timeago_years),
        		context.getString(R.string.timeago_months),
        		context.getString(R.string.timeago_days),
        		context.getString(R.string.timeago_hours),
        		context.getString(R.string.timeago_minutes),
        		context.getString(R.string.timeago_seconds));
    	
        StringBuffer res = new StringBuffer();
        // Only the largest whole unit is shown and the remainder is dropped.
        for(int i=0;i<times.size(); i++) {
            Long current = times.get(i);
            // For 90 minutes (5,400,000 ms) year, month and day give 0 and hour gives 1, so the
            // singular hour text is used with $1 replaced by 1.
            long count = duration/current;
            if(count>0) {
            	if(count>=2){
                    res.append( timesStringPlural.get(i).replace("$1", String.valueOf(count)) );
            	} else {
                    res.append( timesString.get(i).replace("$1", String.valueOf(count)) );
            	}
                break;
            }
        }
        // Nothing was appended when the duration is under one second, which includes zero and
        // negative values.
        if("".equals(res.toString()))
            return context.getString(R.string.timeago_now);
        else
            return res.toString();
    }
    
    /**
     * True exactly when the duration is at least 365 days, since only the first unit can give i ==
     * 0.
     */
    public static boolean isYears(long duration) {
        for(int i=0;i<times.size(); i++) {
        	Long current = times.get(i);
        	long count = duration/current;
        	if(count>0) {
        		if(i==0) return true;
        		break;
        	}
        }
        return false;
    }
}
