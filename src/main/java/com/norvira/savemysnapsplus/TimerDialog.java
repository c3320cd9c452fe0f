/*
 * Shows an alert that cannot be cancelled, whose only button counts down once per second and at
 * zero becomes an enabled OK button that dismisses it. show builds and displays an inner
 * AlertDialog, then schedules a Timer task whose work is posted through a Handler, so the button
 * is changed on the thread that created this object. dismiss stops the timer and closes the inner
 * dialog.
 */
package com.norvira.savemysnapsplus;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

public class TimerDialog extends AlertDialog {
	
	/**
	 * Created along with this object, so it posts to the looper of the thread that constructs the
	 * dialog, normally the UI thread.
	 */
	Handler handler = new Handler();
	private AlertDialog alertDialog;
	private Timer timer;
	private TimerTask timerTask;
	private Context mContext;
	
    public TimerDialog(Context context) {
		super(context);
		this.mContext = context;
	}    
    
    public void show(String title, String message, int time){    	
    	
    	timer = new Timer();
    	
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
	    
	    if(title != null)
	      alertDialogBuilder.setTitle(title);
	    
	    if(message != null)
	      alertDialogBuilder.setMessage(message);
	     
	    alertDialogBuilder.setCancelable(false);
	    
	    // The button label starts as the number of seconds and doubles as the countdown state read
	    // back on each tick.
	    alertDialogBuilder.setPositiveButton(String.valueOf(time), null);
	    
	    alertDialog = alertDialogBuilder.create();
	
	    alertDialog.show();
	
	    // getButton returns the button only after show has created the dialog, so this call must
	    // follow show.
	    final Button dismissButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    dismissButton.setEnabled(false);
	    
	    timerTask = new TimerTask() {
	        @Override
	        public void run()
	        {
	            handler.post(new Runnable() {
	                @Override
	                public void run()
	                {
	                	// Once the label reads OK the countdown is over: timeleft stays 0 and a
	                	// tick only repeats the finishing steps.
	                	String dismiss = mContext.getString(R.string.button_ok);
	                	int timeleft = 0;
	                	if(!dismissButton.getText().toString().equals(dismiss)){
	                		try {
	                			// An unparseable label leaves timeleft at 0 and ends the countdown
	                			// at once.
	                			timeleft = Integer.parseInt(dismissButton.getText().toString());
	                			timeleft--;
	                        } catch (Exception e) { }
	                	}
	                	
	                    dismissButton.setText(String.valueOf(timeleft));
	                    
	                    if(timeleft == 0){
	                    	
	                    	// stop timers
	                    	timer.cancel();
	                    	timerTask.cancel();
	                    	
	                    	// set text
	                    	dismissButton.setText(dismiss);
	                    	
	                    	// enable button
	                    	dismissButton.setEnabled(true);
	                    	
	                    	// set dismiss onclick event
		                    dismissButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// shutdown timers
									timer.cancel();
			                    	timerTask.cancel();
			                    	
			                    	// dismiss dialog
									alertDialog.dismiss();
								}
		                    });
	                    	
	                    }
	                    
	                }
	            }); 
	            
	        }};
	
	    // The first tick runs immediately, so with time 3 the label goes from 3 to 2 right away,
	    // to 1 a second later, and to OK one second after that.
	    timer.schedule(timerTask, 0, 1000);
    	    	
    }
    
	/**
	 * Closing this dialog also stops the timer and closes the inner dialog that is actually on
	 * screen.
	 */
	@Override
    public void dismiss() {
		// Each field is null until show runs, so dismiss is also valid before show.
		if(timer != null)
			timer.cancel();
		if(timerTask != null)
			timerTask.cancel();
		if(alertDialog != null)
			alertDialog.dismiss();
    }
	
}
