/*
 * Fills a grid with one square cell per path in the given list, loading each picture through
 * Picasso and opening a viewer when a cell is tapped. Paths ending in ".mp4" show their cached
 * ".thumb" image from SaveMySnaps/Thumbnails with a play icon over it, and any other path is
 * loaded as a photo. Tapping a file that no longer exists removes its path from the list and
 * redraws the grid, so the caller's list object is changed in place.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class GalleryGridAdapter extends BaseAdapter {

	/**
	 * Absolute file paths backing the grid. This is the caller's own list, so a removal made on
	 * tap is seen by the caller as well.
	 */
	private ArrayList<String> _files = null;
	private Activity _activity;
	/**
	 * Side length in pixels of each square cell. The image and the overlay both get it as their
	 * width and height.
	 */
	private int imageWidth;
	private Picasso picasso;
	/**
	 * Only forwarded to the photo viewer as the "showdisplaynames" extra, and only when true.
	 */
	private boolean showDisplayNames;

	public GalleryGridAdapter(Activity activity, ArrayList<String> files, int imageWidth, boolean showDisplayNames) {
		_activity = activity;
		_files = files;
		this.imageWidth = imageWidth;
		picasso = Picasso.with(_activity);
		this.showDisplayNames = showDisplayNames;
	}

	public int getCount() {
		return _files.size();
	}

	public Object getItem(int position) {
		return _files.get(position);
	}

	/**
	 * The id is the position itself, so ids shift down by one for every entry after a removed
	 * path.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final File file = new File(_files.get(position));
		final boolean isVideo;
		
		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated on every call and convertView is not reused, so images and
		// listeners never carry over from another position.
		View view = inflater.inflate(R.layout.gallery_item, null);

		//Initialize View Objects
		ImageView imageView  = (ImageView) view.findViewById(R.id.imageView);
		ImageView overlayView  = (ImageView) view.findViewById(R.id.overlayView);
		
		//Load in Thumbnail images
		if (file.getName().endsWith(".mp4")){
			//It's a video, show video icon
			File thumbCacheDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Thumbnails");
			// The thumbnail name is the video name plus ".thumb", so "a_1.mp4" maps to
			// "a_1.mp4.thumb". This is the same name the gallery fragments write when they
			// generate thumbnails.
			File thumbnailFile = new File(thumbCacheDir, file.getName() + ".thumb");
			
			//Set photo thumbnail
			picasso.load(thumbnailFile).skipMemoryCache().fit().error(R.drawable.not_found).centerCrop().into(imageView);
			
			//Set play icon
			overlayView.setImageResource(R.drawable.play_64);
                        
			//Set isVideo to true
			isVideo = true;
		}else{
			//Assume it's a Photo
			picasso.load(file).skipMemoryCache().fit().error(R.drawable.not_found).centerCrop().into(imageView);
			
			//Set isVideo to false
			isVideo = false;
		}
		
	

		//Format images
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Both views get the same square RelativeLayout size, so the overlay sits exactly on top
		// of the image. CENTER keeps the play icon at its own size in the middle of the cell.
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageWidth));
		
		overlayView.setScaleType(ImageView.ScaleType.CENTER);
		overlayView.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageWidth));
		
		//Set on click listner
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Existence is checked at tap time rather than when the cell is drawn, so a file
				// deleted after drawing is caught here.
				if(file.exists()){
					if(isVideo){
						//Video
						Intent intent = new Intent(_activity, VideoSavedActivity.class);
						intent.putExtra("url", file.getAbsolutePath());
						_activity.startActivity(intent);
					}else{
						//Image
						Intent intent = new Intent(_activity, PhotoSwipeActivity.class);
						// The photo viewer gets the tapped position together with the whole path
						// list, video paths included, so the position indexes into that same list.
						intent.putExtra("position", position);
						intent.putExtra("files", _files);
                        if(showDisplayNames){
                        	intent.putExtra("showdisplaynames", true);
                        }
						_activity.startActivity(intent);
					}
				}else{
					//File not found, maybe it was moved or deleted, let's refresh the gallery
					Toast.makeText(_activity, R.string.gallery_not_found, Toast.LENGTH_SHORT).show();
					// Removes the path at the position captured when this cell was built.
					// notifyDataSetChanged then redraws the grid, and every later cell moves to a
					// new position.
					_files.remove(position);
					notifyDataSetChanged();
				}
			}
		});

		return view;
	}

}
