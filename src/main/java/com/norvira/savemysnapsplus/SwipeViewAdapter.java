/*
 * Backs a swipeable pager of saved snaps, one page per file path, with images and video thumbnails
 * loaded by Picasso. instantiateItem inflates the same photo layout for both kinds of file. It
 * makes a video's thumbnail open the video player and the menu button open showMenu, and it can
 * add a name caption taken from the file name and arrow buttons that call back into the hosting
 * PhotoSwipeActivity. showMenu offers delete and share for every file and send-as-snap for photos
 * only, telling the options apart by their label text.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class SwipeViewAdapter extends PagerAdapter {
	
	// ArrayList of files to display
	private ArrayList<String> _files;
	private boolean showDisplayNames = false;
	private Activity _activity;
	private LayoutInflater inflater;
	private Picasso picasso;
	protected SessionApplication session;

	// constructor
	public SwipeViewAdapter(Activity activity,
			ArrayList<String> files, SessionApplication session) {
		this._activity = activity;
		// Keeps the caller's list itself, so pages map straight to its entries by position, and
		// the caller must call notifyDataSetChanged after changing it.
		this._files = files;
		picasso = Picasso.with(_activity);
		this.session = session;
	}
	
	/**
	 * Read each time a page is built, so the setting only affects pages instantiated after the
	 * call.
	 */
	public void showDisplayNames(boolean show){
		this.showDisplayNames = show;
	}

	@Override
	public int getCount() {
		return this._files.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the inflated root view itself, so the layout root must be a
		// LinearLayout for this cast and the one in destroyItem to succeed.
		return view == ((LinearLayout) object);
	}
		
	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// view object
		View rootView;

		// current image
		final File file = new File(_files.get(position));

		inflater = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Are we dealing with IMAGE or VIDEO?
		final boolean isPhoto;
		// Only a .mp4 ending marks a video; every other file is loaded as an image.
		if(file.getName().endsWith(".mp4")){

			isPhoto = false;
			
			// stick playbutton overlay on preview
			File previewFolder = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Thumbnails/");
			// A video's preview is looked up by name, so clip.mp4 maps to
			// SaveMySnaps/Thumbnails/clip.mp4.thumb on external storage; if that file is missing,
			// Picasso shows the not_found drawable.
			File previewImage = new File(previewFolder, file.getName() + ".thumb");

			rootView = inflater.inflate(R.layout.activity_photo, container,
					false);
			
			ImageView imgView = (ImageView) rootView
					.findViewById(R.id.imageView);
			
			ImageView overlayView = (ImageView) rootView
					.findViewById(R.id.overlayView);

			// load image
			Picasso.with(_activity)
			.load(previewImage)
			.skipMemoryCache()
			.error(R.drawable.not_found)
			.into(imgView);
			
			// Tapping the thumbnail passes the video's absolute path to VideoSavedActivity as the
			// url extra.
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(_activity, VideoSavedActivity.class);
					intent.putExtra("url", file.getAbsolutePath());
					_activity.startActivity(intent);					
				}
			});

			// CENTER keeps the play icon at its own size on top of the preview instead of
			// stretching it.
			overlayView.setImageResource(R.drawable.play_128);
			overlayView.setScaleType(ImageView.ScaleType.CENTER);			

		} else {
			
			isPhoto = true;

			rootView = inflater.inflate(R.layout.activity_photo, container,
					false);

			ImageView imgView = (ImageView) rootView
					.findViewById(R.id.imageView);

			// load image
			Picasso.with(_activity)
			.load(file)
			.skipMemoryCache()
			.error(R.drawable.not_found)
			.into(imgView);
			
		}

		// setup menu button
		ImageView menuButton = (ImageView) rootView
				.findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isPhoto decides whether the menu includes send as snap.
				showMenu(file.getAbsolutePath(), isPhoto);
			}
		});

		// display username caption on top of image
		if(showDisplayNames){
			
			// Names are expected as username_timestamp. For alice_12345.jpg the last underscore is
			// at index 5, giving alice. With no underscore lastIndexOf returns -1, substring
			// throws, and the caption falls back to Unknown.
			String filename = file.getName();			
			String username;
			try {
				// get location of last occurrence of _, filename is username_timestamp
				int last = filename.lastIndexOf("_");
				// get string before last _
				username = filename.substring(0, last);
			} catch (Exception e) {
				e.printStackTrace();
				username = "Unknown";
			}
			
			 String display = session.getDisplay(username);
			 // Without a stored display name the raw username is shown.
			 if(display == null || display.equals("")){
				 display = username;
			 }
			 
			TextView nameText = (TextView) rootView.findViewById(R.id.nameText);
			// #99000000 is black at partial alpha, so the white caption stays readable over the
			// image.
			nameText.setBackgroundColor(Color.parseColor("#99000000"));
			nameText.setTextColor(Color.WHITE);
			nameText.setText(display);			
			
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
		// Arrows show unless the preference is switched off.
		if(settings.getBoolean("showswipearrows", true)){

			// set onclick listeners for swipe buttons
			View.OnClickListener goLeft = new View.OnClickListener() {
				// The arrow handlers cast the activity, so while this preference is on the adapter
				// must be hosted by PhotoSwipeActivity.
				@Override
				public void onClick(View view) {
					((PhotoSwipeActivity)_activity).goLeft();
				}
			};

			View.OnClickListener goRight = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((PhotoSwipeActivity)_activity).goRight();
				}
			};

			// show arrow buttons
			FrameLayout swipeButtons = (FrameLayout) rootView.findViewById(R.id.swipeButtons);

			swipeButtons.setVisibility(View.VISIBLE);

			FrameLayout leftFrame = (FrameLayout) rootView.findViewById(R.id.leftFrame);
			FrameLayout rightFrame = (FrameLayout) rootView.findViewById(R.id.rightFrame);

			leftFrame.setOnClickListener(goLeft);
			rightFrame.setOnClickListener(goRight);

		}		

		((ViewPager) container).addView(rootView);

		// The returned view is the key object the pager later passes to isViewFromObject and
		// destroyItem.
		return rootView;
	}

	// Removes a page's view from the pager
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((LinearLayout) object);
	}
	
	public void showMenu(final String url, Boolean isPhoto) {
			
		final CharSequence[] sequences;
		
		// Photos get a third option; both arrays start with delete and share in that order.
		if(isPhoto){
			sequences = new CharSequence[]{_activity.getString(R.string.delete), _activity.getString(R.string.share), _activity.getString(R.string.send_as_snap)};
		} else {
			sequences = new CharSequence[]{_activity.getString(R.string.delete), _activity.getString(R.string.share)};
		}	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle(R.string.choose_action);
		builder.setItems(sequences, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				// Choices are matched by their label text rather than by index, so the two arrays
				// can differ in length without shifting meanings.
				if (sequences[item].equals(_activity.getString(R.string.delete))) {
					
					File toDelete = new File(url);
					// The pager is not updated after deleting, so the page stays until the screen
					// is reopened; the toast reports only the result of File.delete.
					boolean deleted = toDelete.delete();
					
					Toast.makeText(_activity, deleted ? R.string.deleted_close_to_refresh : R.string.action_failed, Toast.LENGTH_SHORT).show();
					
				} else if (sequences[item].equals(_activity.getString(R.string.share))) {
					
					File toRead = new File(url);
					Intent share = new Intent(Intent.ACTION_SEND);
					// The MIME type follows the same .mp4 rule used when building pages; every
					// other file is sent as JPEG.
					if(toRead.getName().endsWith(".mp4")){
						share.setType("video/mp4");
					} else {
						share.setType("image/jpeg");
					}					
					share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toRead));
					_activity.startActivity(Intent.createChooser(share, _activity.getString(R.string.share_via)));				
					
				} else if (sequences[item].equals(_activity.getString(R.string.send_as_snap))){
				
					File toRead = new File(url);
					Intent EditorIntent = new Intent(_activity, EditorActivity.class);
					EditorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				    EditorIntent.putExtra("url", toRead.getAbsolutePath());
				    EditorIntent.putExtra("saved", true);
					_activity.startActivity(EditorIntent);
					_activity.overridePendingTransition(0, 0);
					// The editor replaces this screen: the pending transition is cleared and this
					// activity finishes, so it is not left behind the editor.
					_activity.finish();		
					
				}
			}
		});
	
		AlertDialog alert = builder.create();
		alert.show();
	
	}	

}
