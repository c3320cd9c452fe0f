/*
 * Binds one grid cell per path for the sent-snaps page, showing only an image with no title.
 * ".jpg" paths are loaded straight from the file, and ".mp4" paths from their cached
 * "name.mp4.thumb" file in SaveMySnaps/Thumbnails. A tap opens PhotoSavedActivity or
 * VideoSavedActivity with the path as the "url" extra, or shows a toast when the file has been
 * removed since the grid was drawn. Rows are recycled through a ViewHolder stored in the view tag.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.io.File;
import java.util.ArrayList;

public class GallerySentAdapter extends ArrayAdapter {
	
	private Context context;
	private int layoutResourceId;
	private ArrayList<String> data = new ArrayList<String>();
	 
	public GallerySentAdapter(Context context, int layoutResourceId, ArrayList<String> data ) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.data = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;
	 
		if(row == null)
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(R.layout.gallery_sent_list_item, parent, false);
	                
			holder = new ViewHolder();
			holder.image = (ImageView)row.findViewById(R.id.image);
	                
			// Keeping the holder in the tag means later binds of a recycled row reuse the found
			// ImageView.
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)row.getTag();
		}
	 
		if (data == null || position > data.size()){
			
			//Nothing to show
			
		}else{
			
			//Get file
			final String file = data.get(position);
			final File snapFile = new File(file);
			final String filename = snapFile.getName();

			if (filename.endsWith(".jpg")){
				AQuery aq = new AQuery(context);
				// AQuery caches in memory and on file, downsamples to about 100 px wide, and falls
				// back to R.drawable.fail.
				aq.id(holder.image).image(snapFile.getAbsolutePath(), true, true, 100, R.drawable.fail);
				
				//Open on click
				holder.image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						if(!snapFile.exists()){
							Toast.makeText(context, "This Photo no longer exists!", Toast.LENGTH_SHORT).show();
						}else{
							
							Intent intent = new Intent(context, PhotoSavedActivity.class);
							intent.putExtra("url", file);
							context.startActivity(intent);
							
						}
						
						
					}
				});
			}
			
			//VIDEO
			if (filename.endsWith(".mp4")){
				
				File thumbCacheDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Thumbnails");
				// The thumbnail folder is shared with the saved page, and names are keyed only by
				// file name. A sent and a saved video with the same name therefore use one
				// thumbnail.
				final File thumbnailFile = new File(thumbCacheDir, filename + ".thumb");

				AQuery aq = new AQuery(context);
				// play_video is shown when no thumbnail file exists, such as when frame extraction
				// failed.
				aq.id(holder.image).image(thumbnailFile.getAbsolutePath(), true, true, 100, R.drawable.play_video);
				
				//Open on click
				holder.image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						if(!snapFile.exists()){
							Toast.makeText(context, "This Video no longer exists!", Toast.LENGTH_SHORT).show();
						}else{
							
							Intent intent = new Intent(context, VideoSavedActivity.class);
							intent.putExtra("url", file);
							context.startActivity(intent);
							
						}
						
						
					}
				});
			}
           
		}
		
        
		
		return row;
	}
	
	static class ViewHolder
	{
		ImageView image;
	}
}
