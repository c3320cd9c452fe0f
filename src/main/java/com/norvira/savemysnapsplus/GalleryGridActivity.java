/*
 * Shows the .jpg and .mp4 files of one directory as a three-column grid, newest first. onCreate
 * reads the directory from the intent, sets up the action bar and ads, sizes the grid in
 * InitilizeGridLayout and then starts generateThumbnnails. That task shows a blocking progress
 * dialog, lists and sorts the files, and writes a JPEG thumbnail for each video that lacks one. It
 * builds the adapter off the UI thread, and onPostExecute sets it on the grid or shows a no-media
 * toast. columnWidth must be computed before the task starts, because the adapter receives it.
 */
package com.norvira.savemysnapsplus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class GalleryGridActivity extends SherlockActivity {

    private Utils utils;
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private GalleryGridAdapter adapter;
    private GridView gridView;
    String mediaDirectory;
    private int columnWidth;
    private int filecount;
    protected SessionApplication session;
    
    // Number of columns of Grid View
    private final int NUM_OF_COLUMNS = 3;

    // Gridview image padding
    private final int GRID_PADDING = 8; // in dp
    /**
     * Passed to the adapter; it stays false unless the intent carries the "showdisplaynames"
     * extra.
     */
    private boolean showDisplayNames = false;
    
    @Override
    public void onStart() {
      super.onStart();
      // Paired with activityStop in onStop, so each visible period is reported with a start and a
      // stop.
      EasyTracker.getInstance(this).activityStart(this);
    }
  
    @Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_gallery);
        CrashManager.registerExceptions(this);
		session = (SessionApplication) getApplication();
		// Action bar settings
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.title_gallery);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		Intent intent = getIntent();
		// The "url" extra is a filesystem path and must be present.
		mediaDirectory = intent.getStringExtra("url");
		
		// hasExtra only checks that the key exists, so any value, even false, turns display names
		// on.
		if(intent.hasExtra("showdisplaynames")){
			showDisplayNames = true;
		}
		
		functions.setupActivityAd(this, (LinearLayout) findViewById(R.id.adView));
		InterstitialManager.try_display(this, session);
        gridView = (GridView) findViewById(R.id.grid_view);
        utils = new Utils(this);

        // Initilizing Grid View
        InitilizeGridLayout();
        
        // Started last, so the grid and columnWidth are ready when the background step builds the
        // adapter.
        new generateThumbnnails().execute();
    }

    /**
     * Method to generate thumbnails and place in adapter
     * It runs as an asynctask as this process could take a while to process
     */
    private class generateThumbnnails extends AsyncTask<String, Void, String> {
    	private ProgressDialog dialog;
		@Override
        protected String doInBackground(String... args) {
    		// Stays "nomedia" unless at least one matching file is found; onPostExecute only looks
    		// for "true".
    		String result = "nomedia";
    		ArrayList<String> files = new ArrayList<String>();
            File mediaDir = new File(mediaDirectory);  
            // listFiles returns null when the path does not exist or is not a directory; that case
            // ends with "nomedia" after the thumbnail folder step.
            File[] filearray = mediaDir.listFiles();
            if(filearray != null){
	            // Sorts newest first by lastModified.
	            Arrays.sort( filearray, new Comparator() {
	                public int compare(Object o1, Object o2) {
	
	                    // Compares lastModified values directly instead of subtracting them, so
	                    // large millisecond gaps cannot overflow an int result.
	                    if (((File)o1).lastModified() > ((File)o2).lastModified()) {
	                        return -1;
	                    } else if (((File)o1).lastModified() < ((File)o2).lastModified()) {
	                        return 1;
	                    } else {
	                        return 0;
	                    }
	                }
	
	            });
            }
          //Create the thumbnails directory if it is not there
            File thumbnailDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Thumbnails/");
            if(!thumbnailDir.exists()) thumbnailDir.mkdir();
            if(filearray == null) return result;
            for (File file : filearray) {
                // The suffix test is case-sensitive, so names ending in ".JPG" or ".MP4" are left
                // out.
                if ((file.getName().endsWith(".jpg") || file.getName().endsWith(".mp4"))) {
                    if(file.getName().endsWith(".mp4")){
                        //check if the video thumbnail has already been created
                        File thumbnailFile = new File(thumbnailDir , file.getName()+".thumb");
                        // Thumbnails are cached by name, e.g. clip.mp4 becomes clip.mp4.thumb, so
                        // a video is decoded only when no thumbnail file exists yet.
                        if(!thumbnailFile.exists()){
                        	// This can return null for a video it cannot read; then nothing is
                        	// written, but the video is still listed.
                        	Bitmap thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
		                    if(thumbnailBitmap != null){
		                    	try {
		                    		FileOutputStream out = new FileOutputStream(thumbnailFile);
		                    		// Saved as JPEG at quality 92; a write failure is printed and
		                    		// the loop moves on to the next file.
		                    		thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
		                    		out.close();
		                    	} catch (Exception e) {
		                    		e.printStackTrace();
		                    	}
		                    }
                        }
                    }
                    // Images and videos are listed by absolute path in sorted order, so the grid
                    // stays newest first.
                    files.add(file.getAbsolutePath());
                }
            }
            if(files.size() > 0){
	            // Gridview adapter
				adapter = new GalleryGridAdapter(GalleryGridActivity.this, files, columnWidth, showDisplayNames);
				filecount = adapter.getCount();
				result = "true";
            }
			
            return result;    	 	
        }

        @Override
        protected void onPostExecute(String result) {
                // Errors from dismissing are ignored, so a dialog whose window is gone does not
                // stop the grid from being set.
                if (dialog !=null) {
                 try{
                    dialog.dismiss();
                 }
                 catch(Exception e){}
                }
                // setting grid view adapter
                
                if(adapter != null && result.equals("true")){
                	gridView.setAdapter(adapter);
                }else{
                	Toast.makeText(GalleryGridActivity.this, R.string.no_media, Toast.LENGTH_SHORT).show();
                }
            }
      @Override
      protected void onProgressUpdate(Void... values) {
      }
      @Override
      protected void onPreExecute() {
                // Neither back nor an outside touch cancels it, so the dialog stays until
                // onPostExecute dismisses it.
                dialog = new ProgressDialog(new ContextThemeWrapper(GalleryGridActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                dialog.setMessage(GalleryGridActivity.this.getString(R.string.generating_thumbnails));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                if(!dialog.isShowing()){
                	try{
                		dialog.show();
                	}catch(Exception e){}
                }
      }
    }

    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void InitilizeGridLayout() {
        Resources r = getResources();
        float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, GRID_PADDING, r.getDisplayMetrics());

        // Splits the screen width minus four paddings (two edges plus two gaps) among three
        // columns. Example: a 1080 px screen at density 3 gives 24 px padding and (1080 - 96) / 3
        // = 328 px per column.
        columnWidth = (int) ((utils.getScreenWidth() - ((NUM_OF_COLUMNS + 1) * padding)) / NUM_OF_COLUMNS);

        gridView.setNumColumns(NUM_OF_COLUMNS);
        gridView.setColumnWidth(columnWidth);
        // NO_STRETCH keeps every column at exactly columnWidth, the same size handed to the
        // adapter.
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) padding, (int) padding, (int) padding,
                (int) padding);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);
    }
}
