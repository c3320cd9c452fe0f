/*
 * Builds the sent-snaps gallery page in the same way as the saved page, but it reads
 * SaveMySnaps/Sent and its arrow steps the pager one page back. onCreateView wires the ad, title
 * and buttons, then starts a task whose background phase sorts the folder newest first and creates
 * missing video thumbnails in the shared SaveMySnaps/Thumbnails folder. The same phase builds a
 * GallerySentAdapter from the ".jpg" and ".mp4" paths. Its UI phase attaches the adapter and shows
 * the grid in place of the "no sent snaps" message when any entry exists. rootView and
 * customGridAdapter carry state from one phase to the next, under a non-cancelable progress
 * dialog.
 */
package com.norvira.savemysnapsplus;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class GallerySentFragment extends Fragment {
	
	private GallerySentAdapter customGridAdapter;

	ViewGroup mContainer;
	LayoutInflater mInflater;
	View rootView;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mInflater = inflater;
	    mContainer = container;
	    
		// rootView must be set before the task starts, because both of the task's phases look
		// views up in it.
		rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
		
		functions.setupFragmentAd(getActivity(), rootView);
		
		//Set title
		TextView titleText = (TextView) rootView.findViewById(R.id.titleText);
		titleText.setText(R.string.title_sent);
		
		//Set exit button
		ImageView exitButton  = (ImageView) rootView.findViewById(R.id.exitButton);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((GalleryActivity)getActivity()).closeGallery();
			}
		});
		
		//Set messages
		TextView messageText = (TextView) rootView.findViewById(R.id.textView);
		messageText.setText(R.string.gallery_no_sent_snaps);
		
		//Set arrow button
		ImageView arrowButton  = (ImageView) rootView.findViewById(R.id.arrowButton);
		arrowButton.setImageResource(R.drawable.left48);
		arrowButton.setOnClickListener(new View.OnClickListener() {
			// Steps the pager back one page, toward the saved page whose arrow steps forward.
			public void onClick(View v) {
				((GalleryActivity)getActivity()).setCurrentPagerItem(((GalleryActivity)getActivity()).getCurrentPagerItem()-1);
			}
		});
		
		//Start asyntask to generate datas
		new generateThumbnnails().execute();

		return rootView;
		
	}
	
	private class generateThumbnnails extends AsyncTask<String, Void, String> {
		
		 private ProgressDialog dialog;
		
		@Override
		protected String doInBackground(String... params) {
			
			ArrayList<String> files = new ArrayList<String>();
	       
			// Get Save My Snaps - Sent Dir
			File sentDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Sent/");
			
			//Get files in Sent dir
			File[] filearray = sentDir.listFiles();
			// A missing or unreadable Sent folder gives null, and the empty array keeps the
			// empty-state message on screen.
			if (filearray == null)
				filearray = new File[0];
			
			// sort list - Putting the most recent image at the top
	        Arrays.sort( filearray, new Comparator()
	        {
	            public int compare(final Object o1, final Object o2) {
	                // Newest first: for lastModified values 500 and 300 the result is -1, so 500
	                // sorts ahead, and ties return 0.
	                return ((File) o1).lastModified() > ((File) o2).lastModified() ? -1 : ((File) o1)
	                        .lastModified() < ((File) o2).lastModified() ? 1 : 0;
	            }

	        });
	        
	        
	        //Create thumbnail cache dir if needed
	        File thumbCacheDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Thumbnails");
	        // Thumbnails go into the same folder the saved page uses, not into a subfolder of
	        // Sent.
	        if (!thumbCacheDir.exists())
	        	thumbCacheDir.mkdir();

	        // Only files directly inside Sent are considered, and anything not ending in ".jpg" or
	        // ".mp4" is left out of the grid.
	        for (File file : filearray){
	        	
				if (file.getName().endsWith(".jpg") || file.getName().endsWith(".mp4")){
		        	
					//VIDEOS
					if (file.getName().endsWith(".mp4")){
						//Let's make sure a thumb doesn't exist already
						File thumbnailFile = new File(thumbCacheDir, file.getName() + ".thumb");
						// An existing thumbnail is never regenerated, even if the video file
						// changed later.
						if(!thumbnailFile.exists()){
							//Create thumb
							Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);
				        	// A null micro thumbnail writes nothing, and the adapter then falls
				        	// back to the play_video icon.
				        	if(thumbnail != null){
				        		try {
									FileOutputStream out = new FileOutputStream(thumbnailFile);
									thumbnail.compress(Bitmap.CompressFormat.JPEG, 92, out);
									// JPEG quality 92. An I/O failure is only logged, and the
									// video still appears in the list.
									out.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
				        	}
						}
					}
						
				    //ADD TO ARRAYLIST
					files.add(file.getAbsolutePath());
		        	
				}
	        	
	        }

	        //Make sure files list exists
	        if( files != null ){
	        	//Set grid adpater
	        	customGridAdapter = new GallerySentAdapter(rootView.getContext(), R.layout.gallery_sent_list_item, files);
	        }
            
			// The result string is not used by onPostExecute.
			return "Executed";
		}
		  
		@Override
		protected void onPostExecute(String result) {
			//Stop and hide dialog if needed
		    if(dialog != null){
		    	// Exceptions from dismiss are ignored, so a torn-down window does not stop the
		    	// grid setup below.
		    	try{ dialog.dismiss();}catch(Exception e){}
		    }

		    //Populate gridview
		    GridView gridView = (GridView) rootView.findViewById(R.id.gridView);
	        // This runs on the UI thread, after doInBackground has finished building the adapter.
	        gridView.setAdapter(customGridAdapter);
	        
	        //Hide text and show grid
	        if(customGridAdapter.getCount() > 0){
				((TextView)rootView.findViewById(R.id.textView)).setVisibility(View.GONE);
	        	// The grid is only made visible when there is at least one entry.
	        	gridView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			//Setup and start loading dialog
			dialog = new ProgressDialog(new ContextThemeWrapper(getActivity(),android.R.style.Theme_Holo_Light_Dialog));
			dialog.setMessage(getString(R.string.generating_thumbnails));
			dialog.setCanceledOnTouchOutside(false);
			// The dialog can't be dismissed by the user, so it stays until the task completes.
			dialog.setCancelable(false);
	        if(!dialog.isShowing()){
	        	try{ dialog.show();}catch(Exception e){}
	        }
		}

		@Override
		protected void onProgressUpdate(Void... values){}
		   
	}
	
}
