package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.habosa.javasnap.Story;
import com.norvira.AndroidLDialog.CustomDialog;
import com.norvira.AndroidLDialog.DialogClickListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Adapter for the stories list, in the order the fragment gives (own stories first). Each row
 * shows who posted the story and how long ago. A tap downloads the story into the cache directory
 * and opens it; the user's own stories also have a delete button, which asks the parent fragment
 * (StoriesFragment or StoriesGroupedFragment) to delete it. StoriesGroupedAdapter builds its story
 * rows through getStoryView.
 */
public class StorieslistviewAdapter<ParentClass> extends BaseAdapter {

	Activity activity;
	public ArrayList<Story> list;
	private SessionApplication mSession;
	private ParentClass fragment;

	// Running downloads. Like the snaps list, no new download starts once 5 are running.
	public int runningRequests = 0;

	public StorieslistviewAdapter(Activity activity,
			ArrayList<Story> list, SessionApplication session, View root, ParentClass fragment) {
		// built in doInBackground, so only the references are kept here
		this.activity = activity;
		this.list = list;
		this.mSession = session;
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getStoryView(list.get(position), parent);
	}

	/**
	 * Inflates and binds one story row. A new row is inflated each time, so a download in
	 * progress only ever updates the row it started from.
	 */
	public View getStoryView(final Story story, ViewGroup parent) {

		final View rowView = activity.getLayoutInflater().inflate(R.layout.stories_list_item, parent, false);

		TextView txtUsername = (TextView) rowView.findViewById(R.id.UsernameText);
		final TextView txtTime = (TextView) rowView.findViewById(R.id.timeText);
		final ImageView thumbnailView = (ImageView) rowView.findViewById(R.id.thumbnailView);
		ImageView deleteButton = (ImageView) rowView.findViewById(R.id.deleteButton);

		String display = mSession.getDisplay(story.getUsername());
		if (display != null && !display.equals("")) {
			txtUsername.setText(display);
		} else {
			txtUsername.setText(story.getUsername());
		}

		final String timeago = TimeAgo.toDuration(new Date().getTime() - story.getTimestamp(), activity);
		txtTime.setText(timeago);

		thumbnailView.setImageResource(story.isVideo() ? R.drawable.received_video_unviewed : R.drawable.received_image_unviewed);

		rowView.findViewById(R.id.item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (storyFile(story).length() > 0) {
					viewStory(story);
				} else if (runningRequests >= 5) {
					Toast.makeText(activity, R.string.action_taptoload_wait, Toast.LENGTH_SHORT).show();
				} else {
					new cacheStoryTask(story, rowView, timeago).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});

		// only the user's own stories can be deleted
		if (story.getUsername() != null && story.getUsername().equalsIgnoreCase(functions.getMyUsername(activity))) {
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(story);
				}
			});
		}

		return rowView;
	}

	private void confirmDelete(final Story story) {
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.titleText(R.string.title_confirm_delete);
		builder.setContent(R.string.delete_story);
		builder.setPositiveButton(R.string.button_delete, new DialogClickListener() {
			@Override
			public void onClick() {
				Toast.makeText(activity, R.string.deleting_story, Toast.LENGTH_SHORT).show();
				if (fragment instanceof StoriesGroupedFragment) {
					((StoriesGroupedFragment) fragment).deleteStory(story);
				} else {
					((StoriesFragment) fragment).deleteStory(story);
				}
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.build().show();
	}

	// Cache/<id>.jpg.nomedia or Cache/<id>.mp4.nomedia
	private static File storyFile(Story story) {
		File cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Cache");
		return new File(cacheDir, story.getId() + (story.isVideo() ? ".mp4" : ".jpg") + ".nomedia");
	}

	private void viewStory(Story story) {
		Intent intent = new Intent(activity, story.isVideo() ? VideoSavedActivity.class : PhotoSavedActivity.class);
		intent.putExtra("url", storyFile(story).getAbsolutePath());
		activity.startActivity(intent);
	}

	/**
	 * Checks that file resolves inside dir, so a story id from the server cannot name a file
	 * outside the cache directory.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Downloads one story into the cache directory, unzipping the media entry of a zipped video,
	 * then opens it. The row shows the progress and, on failure, asks for another tap.
	 */
	private class cacheStoryTask extends AsyncTask<Void, Void, Boolean> {

		private Story story;
		private View rowView;
		private String timeago;

		public cacheStoryTask(Story story, View rowView, String timeago) {
			this.story = story;
			this.rowView = rowView;
			this.timeago = timeago;
		}

		@Override
		protected void onPreExecute() {
			runningRequests++;
			rowView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			((TextView) rowView.findViewById(R.id.timeText)).setText(R.string.action_downloading);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			File storyFile = storyFile(story);
			File cacheDir = storyFile.getParentFile();
			cacheDir.mkdirs();
			if (!isInsideDir(cacheDir, storyFile)) {
				return false;
			}
			byte[] storyBytes = mSession.getSnapchat().getStory(story);
			if (storyBytes == null || storyBytes.length < 2) {
				return false;
			}
			try {
				FileOutputStream out = new FileOutputStream(storyFile);
				// "PK": a zip holding the media and an overlay; only the media is kept
				if (storyBytes[0] == 0x50 && storyBytes[1] == 0x4B) {
					ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(storyBytes));
					ZipEntry ze;
					while ((ze = zis.getNextEntry()) != null) {
						if (ze.getName().contains("media")) {
							byte[] buffer = new byte[1024];
							int read;
							while ((read = zis.read(buffer)) > 0) {
								out.write(buffer, 0, read);
							}
						}
					}
					zis.close();
				} else {
					out.write(storyBytes);
				}
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				storyFile.delete();
				return false;
			}
			return storyFile.length() > 0;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			runningRequests--;
			rowView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			if (success) {
				((TextView) rowView.findViewById(R.id.timeText)).setText(timeago);
				viewStory(story);
			} else {
				((ImageView) rowView.findViewById(R.id.thumbnailView)).setImageResource(R.drawable.fail);
				((TextView) rowView.findViewById(R.id.timeText)).setText(R.string.action_failed_tapagain);
			}
		}

	}

}
