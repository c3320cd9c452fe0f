package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.habosa.javasnap.Snap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Adapter for the snaps list. Each row shows who sent or received a snap, how long ago it was
 * touched, and an icon for its kind and state. Unviewed incoming snaps are first downloaded to the
 * cache directory, then opened from there.
 */
public class SnapslistviewAdapter<ParentClass> extends BaseAdapter {
	
	Activity activity;
	private static final String LAYOUT_INFLATER_SERVICE = null;
	public ArrayList<Snap> list;
	public ImageView snapImage;
	private SessionApplication mSession;
	private AlertDialog alertDialog;
	public LinearLayout dynamiclayout;
	public View rootView;
	
	/**
	 * Counts cacheSnapTask runs between onPreExecute and onPostExecute. Both run on the UI thread,
	 * so only UI code changes it. Tap handlers refuse to start a new download once it reaches 5.
	 */
	public int runningRequests = 0;

	public SnapslistviewAdapter(Activity activity,
			ArrayList<Snap> list, SessionApplication session, View root) {
		/** Take the reference passed and use it */
		this.activity = activity;
		this.list = list;
		this.mSession = session;
		this.rootView = root;
	}

	@Override
	public int getCount() {
		/** Return the size of the list */
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		/** Return the item at the specified position */
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		/** Inflate the resource with the given layout id */
		LayoutInflater inflater = activity.getLayoutInflater();
		// Rows are recycled. A reused view keeps the ViewHolder set as its tag when it was first
		// inflated, so every field below must be set again for the new snap.
		ViewHolder holder;
		if (convertView == null) {
			
				convertView = inflater.inflate(R.layout.snaps_list_item, null);
			
			

			holder = new ViewHolder();
			holder.item_layout = (LinearLayout) convertView
					.findViewById(R.id.item_layout);
			holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
			holder.thumbnailView = (ImageView) convertView
					.findViewById(R.id.thumbnailView);
			holder.txtUsername = (TextView) convertView.findViewById(R.id.UsernameText);
			holder.txtTime = (TextView) convertView.findViewById(R.id.timeText);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind, recycled rows too. onPostExecute compares it with the task's
		// position to decide whether the row is still its own.
		holder.position = position;
		Snap tempsnap = null;
		// The list can shrink between getCount and getView. An out-of-range position returns the
		// view without binding it rather than throwing.
		try {
			tempsnap = list.get(position);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return convertView;
		}
		final Snap snap = tempsnap;
		
			if (snap.isIncoming()) {
				final String display = mSession.getDisplay(snap.getSender());
				// A missing or empty display name falls back to the raw username.
				if (display!=null && !display.equals("") && !display.isEmpty()) {
					holder.txtUsername.setText(display);
				} else {
					holder.txtUsername.setText(snap.getSender());
				}
				
			} else if (!snap.isIncoming()) {
				final String display = mSession.getDisplay(snap.getRecipient());
				if (display!=null && !display.equals("") && !display.isEmpty()) {
					holder.txtUsername.setText(display);
				} else {
					holder.txtUsername.setText(snap.getRecipient());
				}
			}
			// Default text. Branches below replace it with a relative time once that time is
			// known.
			holder.txtTime.setText(R.string.action_taptoload);
			
			
			if (snap.isIncoming()) {
				if (snap.isViewed()) {
					if (snap.isImage()) {
						Drawable snapIcon = parent.getResources().getDrawable(R.drawable.received_image_viewed);
						holder.thumbnailView.setImageDrawable(snapIcon);
						Long currenttimestamp = new Date().getTime();
						Long snaptimestamp = snap.getLastInteractionTime();
						// Age in milliseconds since the last interaction; TimeAgo turns it into text.
						Long timeagolong = currenttimestamp - snaptimestamp;
						String timeago = TimeAgo.toDuration(timeagolong, activity);
						holder.txtTime.setText(timeago);
						// Viewed and sent rows cannot be opened. A tap makes this user the
						// recipient and moves the pager one page forward.
						holder.item.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Toast.makeText(activity, activity.getString(R.string.recipient_set).replace("$1", snap.getSender()), Toast.LENGTH_SHORT).show();
										mSession.setRecipient(snap.getSender());
										((MainActivity)activity).setCurrentPagerItem(((MainActivity)activity).getCurrentPagerItem()+1);
									}
								}
								);
					} else if (snap.isVideo()) {
						Drawable snapIcon = parent.getResources().getDrawable(R.drawable.received_video_viewed);
						holder.thumbnailView.setImageDrawable(snapIcon);
						Long currenttimestamp = new Date().getTime();
						Long snaptimestamp = snap.getLastInteractionTime();
						Long timeagolong = currenttimestamp - snaptimestamp;
						String timeago = TimeAgo.toDuration(timeagolong, activity);
						holder.txtTime.setText(timeago);
						holder.item.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Toast.makeText(activity, activity.getString(R.string.recipient_set).replace("$1", snap.getSender()), Toast.LENGTH_SHORT).show();
										mSession.setRecipient(snap.getSender());
										((MainActivity)activity).setCurrentPagerItem(((MainActivity)activity).getCurrentPagerItem()+1);
									}
								}
								);
					}
				} else { // Snap is not viewed yet
					if (snap.isImage()) {
						Drawable snapIcon = parent.getResources().getDrawable(R.drawable.received_image_unviewed);
						holder.thumbnailView.setImageDrawable(snapIcon);
						
						// The row can be opened only when the file is already in the cache.
						// Otherwise a tap starts a download.
						if (snapCached(snap) == true) {
							
							holder.progressBar.setVisibility(View.INVISIBLE);
							holder.thumbnailView.setVisibility(View.VISIBLE);
							holder.thumbnailView
									.setImageDrawable(snapIcon);
							Long currenttimestamp = new Date().getTime();
							Long snaptimestamp = snap.getLastInteractionTime();
							Long timeagolong = currenttimestamp - snaptimestamp;
							String timeago = TimeAgo.toDuration(timeagolong, activity);
							holder.txtTime.setText(timeago);
							final ViewHolder holder1 = holder;
							holder.item.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											viewSnap(snap, holder1, holder1.position);
										}
									}
									);
						} else if (snapCached(snap) == false) {
							
							// Not cached yet: tapping caches the snap
							if (runningRequests >= 5) {
								final String display = mSession.getDisplay(snap.getSender());
								if (display!=null && !display.equals("") && !display.isEmpty()) {
									holder.txtUsername.setText(display);
								} else {
									holder.txtUsername.setText(snap.getSender());
								}
								holder.txtTime.setText(R.string.action_taptoload);
								holder.progressBar.setVisibility(View.INVISIBLE);
								holder.thumbnailView.setVisibility(View.VISIBLE);
								
								final ViewHolder holder1 = holder;
								holder.item.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (runningRequests >= 5) {
													holder1.progressBar.setVisibility(View.INVISIBLE);
													holder1.thumbnailView.setVisibility(View.VISIBLE);
													final String display = mSession.getDisplay(snap.getSender());
													if (display!=null && !display.equals("") && !display.isEmpty()) {
														holder1.txtUsername.setText(display);
													} else {
														holder1.txtUsername.setText(snap.getSender());
													}
													holder1.txtTime.setText(R.string.action_taptoload);
													Toast.makeText(activity, R.string.action_taptoload_wait, Toast.LENGTH_SHORT).show();
													return;
												}
												final String display = mSession.getDisplay(snap.getSender());
												if (display!=null && !display.equals("") && !display.isEmpty()) {
													holder1.txtUsername.setText(display);
												} else {
													holder1.txtUsername.setText(snap.getSender());
												}
												holder1.txtTime.setText(R.string.action_downloading);
												holder1.progressBar.setVisibility(View.VISIBLE);
												holder1.thumbnailView.setVisibility(View.VISIBLE);
												// The task captures the adapter position, not
												// holder.position, so onPostExecute can tell if the
												// row was rebound meanwhile.
												new cacheSnapTask(activity, snap, position, holder1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											}
										}
										);
							} else {
								final String display = mSession.getDisplay(snap.getSender());
								if (display!=null && !display.equals("") && !display.isEmpty()) {
									holder.txtUsername.setText(display);
								} else {
									holder.txtUsername.setText(snap.getSender());
								}
								holder.txtTime.setText(R.string.action_taptoload);
								holder.progressBar.setVisibility(View.INVISIBLE);
								holder.thumbnailView.setVisibility(View.VISIBLE);
								
								final ViewHolder holder1 = holder;
								holder.item.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Below the limit when bound, but the limit is
												// rechecked at tap time. A tap made at the limit is
												// ignored without a message.
												if (runningRequests >= 5) {
													return;
												}
												final String display = mSession.getDisplay(snap.getSender());
												if (display!=null && !display.equals("") && !display.isEmpty()) {
													holder1.txtUsername.setText(display);
												} else {
													holder1.txtUsername.setText(snap.getSender());
												}
												holder1.txtTime.setText(R.string.action_downloading);
												holder1.progressBar.setVisibility(View.VISIBLE);
												holder1.thumbnailView.setVisibility(View.VISIBLE);
												new cacheSnapTask(activity, snap, position, holder1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											}
										}
										);
							}
							
						}
					} else if (snap.isVideo()) {
						Drawable snapIcon = parent.getResources().getDrawable(R.drawable.received_video_unviewed);
						holder.thumbnailView.setImageDrawable(snapIcon);
						
						if (snapCached(snap) == true) {
							
							holder.progressBar.setVisibility(View.INVISIBLE);
							holder.thumbnailView.setVisibility(View.VISIBLE);
							holder.thumbnailView
									.setImageDrawable(snapIcon);
							Long currenttimestamp = new Date().getTime();
							Long snaptimestamp = snap.getLastInteractionTime();
							Long timeagolong = currenttimestamp - snaptimestamp;
							String timeago = TimeAgo.toDuration(timeagolong, activity);
							holder.txtTime.setText(timeago);
							final ViewHolder holder1 = holder;
							holder.item.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											viewSnap(snap, holder1, holder1.position);
										}
									}
									);
						} else if (snapCached(snap) == false) {
							
							// Not cached yet: tapping caches the snap
							if (runningRequests >= 5) {
								final String display = mSession.getDisplay(snap.getSender());
								if (display!=null && !display.equals("") && !display.isEmpty()) {
									holder.txtUsername.setText(display);
								} else {
									holder.txtUsername.setText(snap.getSender());
								}
								holder.txtTime.setText(R.string.action_taptoload);
								holder.progressBar.setVisibility(View.INVISIBLE);
								holder.thumbnailView.setVisibility(View.VISIBLE);
								
								final ViewHolder holder1 = holder;
								holder.item.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (runningRequests >= 5) {
													holder1.progressBar.setVisibility(View.INVISIBLE);
													holder1.thumbnailView.setVisibility(View.VISIBLE);
													final String display = mSession.getDisplay(snap.getSender());
													if (display!=null && !display.equals("") && !display.isEmpty()) {
														holder1.txtUsername.setText(display);
													} else {
														holder1.txtUsername.setText(snap.getSender());
													}
													holder1.txtTime.setText(R.string.action_taptoload);
													Toast.makeText(activity, R.string.action_taptoload_wait, Toast.LENGTH_SHORT).show();
													return;
												}
												final String display = mSession.getDisplay(snap.getSender());
												if (display!=null && !display.equals("") && !display.isEmpty()) {
													holder1.txtUsername.setText(display);
												} else {
													holder1.txtUsername.setText(snap.getSender());
												}
												holder1.txtTime.setText(R.string.action_downloading);
												holder1.progressBar.setVisibility(View.VISIBLE);
												holder1.thumbnailView.setVisibility(View.VISIBLE);
												new cacheSnapTask(activity, snap, position, holder1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											}
										}
										);
							} else {
								final String display = mSession.getDisplay(snap.getSender());
								if (display!=null && !display.equals("") && !display.isEmpty()) {
									holder.txtUsername.setText(display);
								} else {
									holder.txtUsername.setText(snap.getSender());
								}
								holder.txtTime.setText(R.string.action_taptoload);
								holder.progressBar.setVisibility(View.INVISIBLE);
								holder.thumbnailView.setVisibility(View.VISIBLE);
								
								final ViewHolder holder1 = holder;
								holder.item.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (runningRequests >= 5) {
													return;
												}
												final String display = mSession.getDisplay(snap.getSender());
												if (display!=null && !display.equals("") && !display.isEmpty()) {
													holder1.txtUsername.setText(display);
												} else {
													holder1.txtUsername.setText(snap.getSender());
												}
												holder1.txtTime.setText(R.string.action_downloading);
												holder1.progressBar.setVisibility(View.VISIBLE);
												holder1.thumbnailView.setVisibility(View.VISIBLE);
												new cacheSnapTask(activity, snap, position, holder1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											}
										}
										);
							}
							
						}
					}
				}
			} else if (!snap.isIncoming()) {
				if (snap.isScreenshoted()) {
					if (snap.isImage()) {
						Drawable snapIcon = parent.getResources().getDrawable(R.drawable.sent_image_screenshot);
						holder.thumbnailView.setImageDrawable(snapIcon);
						Long currenttimestamp = new Date().getTime();
						Long snaptimestamp = snap.getLastInteractionTime();
						Long timeagolong = currenttimestamp - snaptimestamp;
						String timeago = TimeAgo.toDuration(timeagolong, activity);
						holder.txtTime.setText(timeago);
						holder.item.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Toast.makeText(activity, activity.getString(R.string.recipient_set).replace("$1", snap.getRecipient()), Toast.LENGTH_SHORT).show();
										mSession.setRecipient(snap.getRecipient());
										((MainActivity)activity).setCurrentPagerItem(((MainActivity)activity).getCurrentPagerItem()+1);
									}
								}
								);
					} else if (snap.isVideo()) {
						Drawable snapIcon = parent.getResources().getDrawable(R.drawable.sent_video_screenshot);
						holder.thumbnailView.setImageDrawable(snapIcon);
						Long currenttimestamp = new Date().getTime();
						Long snaptimestamp = snap.getLastInteractionTime();
						Long timeagolong = currenttimestamp - snaptimestamp;
						String timeago = TimeAgo.toDuration(timeagolong, activity);
						holder.txtTime.setText(timeago);
						holder.item.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Toast.makeText(activity, activity.getString(R.string.recipient_set).replace("$1", snap.getRecipient()), Toast.LENGTH_SHORT).show();
										mSession.setRecipient(snap.getRecipient());
										((MainActivity)activity).setCurrentPagerItem(((MainActivity)activity).getCurrentPagerItem()+1);
									}
								}
								);
					}
				} else {
					if (snap.isViewed()) {
						if (snap.isImage()) {
							Drawable snapIcon = parent.getResources().getDrawable(R.drawable.sent_image_viewed);
							holder.thumbnailView.setImageDrawable(snapIcon);
							Long currenttimestamp = new Date().getTime();
							Long snaptimestamp = snap.getLastInteractionTime();
							Long timeagolong = currenttimestamp - snaptimestamp;
							String timeago = TimeAgo.toDuration(timeagolong, activity);
							holder.txtTime.setText(timeago);
							holder.item.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Toast.makeText(activity, activity.getString(R.string.recipient_set).replace("$1", snap.getRecipient()), Toast.LENGTH_SHORT).show();
											mSession.setRecipient(snap.getRecipient());
											((MainActivity)activity).setCurrentPagerItem(((MainActivity)activity).getCurrentPagerItem()+1);
										}
									}
									);
						} else if (snap.isVideo()) {
							Drawable snapIcon = parent.getResources().getDrawable(R.drawable.sent_video_viewed);
							holder.thumbnailView.setImageDrawable(snapIcon);
							Long currenttimestamp = new Date().getTime();
							Long snaptimestamp = snap.getLastInteractionTime();
							Long timeagolong = currenttimestamp - snaptimestamp;
							String timeago = TimeAgo.toDuration(timeagolong, activity);
							holder.txtTime.setText(timeago);
							holder.item.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Toast.makeText(activity, activity.getString(R.string.recipient_set).replace("$1", snap.getRecipient()), Toast.LENGTH_SHORT).show();
											mSession.setRecipient(snap.getRecipient());
											((MainActivity)activity).setCurrentPagerItem(((MainActivity)activity).getCurrentPagerItem()+1);
										}
									}
									);
						}
					} else {
						if (snap.isImage()) {
							Drawable snapIcon = parent.getResources().getDrawable(R.drawable.sent_image_unviewed);
							holder.thumbnailView.setImageDrawable(snapIcon);
							Long currenttimestamp = new Date().getTime();
							Long snaptimestamp = snap.getLastInteractionTime();
							Long timeagolong = currenttimestamp - snaptimestamp;
							String timeago = TimeAgo.toDuration(timeagolong, activity);
							holder.txtTime.setText(timeago);
							holder.item.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Toast.makeText(activity, activity.getString(R.string.recipient_set).replace("$1", snap.getRecipient()), Toast.LENGTH_SHORT).show();
											mSession.setRecipient(snap.getRecipient());
											((MainActivity)activity).setCurrentPagerItem(((MainActivity)activity).getCurrentPagerItem()+1);
										}
									}
									);
						} else if (snap.isVideo()) {
							Drawable snapIcon = parent.getResources().getDrawable(R.drawable.sent_video_unviewed);
							holder.thumbnailView.setImageDrawable(snapIcon);
							Long currenttimestamp = new Date().getTime();
							Long snaptimestamp = snap.getLastInteractionTime();
							Long timeagolong = currenttimestamp - snaptimestamp;
							String timeago = TimeAgo.toDuration(timeagolong, activity);
							holder.txtTime.setText(timeago);
							holder.item.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Toast.makeText(activity, activity.getString(R.string.recipient_set).replace("$1", snap.getRecipient()), Toast.LENGTH_SHORT).show();
											mSession.setRecipient(snap.getRecipient());
											((MainActivity)activity).setCurrentPagerItem(((MainActivity)activity).getCurrentPagerItem()+1);
										}
									}
									);
						}
					}
				}
			}
		
		return convertView;
	}
	
	/**
	 * Must build the same file name as viewSnap and cacheSnapTask. A mismatch makes cached snaps
	 * look missing. An id "abc" video maps to Cache/abc.mp4.nomedia; a snap that is neither image
	 * nor video gets ".jpg".
	 */
	public boolean snapCached(Snap snap) {
		File cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Cache");
		String fileExt = ".jpg";
		if (snap.isImage()) {
			fileExt = ".jpg";
		} else if (snap.isVideo()) {
			fileExt = ".mp4";
		}
		String fileName = snap.getId()+fileExt+".nomedia";
		File snapFile = new File(cacheDir, fileName);
		if(snapFile.exists()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Opens a cached snap in the photo or video screen. An empty cache file instead shows a dialog
	 * that resets the row so the snap can be downloaded again.
	 */
	public void viewSnap(final Snap snap, ViewHolder holder, final int position) {
		File cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Cache");
		String fileExt = ".jpg";
		if (snap.isImage()) {
			fileExt = ".jpg";
		} else if (snap.isVideo()) {
			fileExt = ".mp4";
		}
		String fileName = snap.getId()+fileExt+".nomedia";
		final File snapFile = new File(cacheDir, fileName);
		// File.length() is also 0 when the file does not exist, so a deleted cache file takes this
		// branch too.
		if (snapFile.length() == 0) {
			// Prompt dialog message
			/** Get the layout inflater */
		    LayoutInflater li = LayoutInflater.from(activity);
		    View promptsView = li.inflate(R.layout.dialog_single, null);
			
			/** Use the Alert Builder class to create the builder object */
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

			/** Set the prompt view from XML */
			alertDialogBuilder.setView(promptsView);

			/** Set the "Cancelable" property to enable the back key */
			alertDialogBuilder.setCancelable(true);

			/** Initiate the message text view */
			TextView messageText = (TextView) promptsView
					.findViewById(R.id.messageText);
			messageText.setText(R.string.file_not_cached);

			/** Initialize the ok button */
			Button okButton = (Button) promptsView.findViewById(R.id.okButton);
			okButton.setText(R.string.button_ok);
			final ViewHolder holder1 = holder;
			okButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// Reset the item so that the snap can be loaded again
							
							snapFile.delete();
							// alertDialog is a field so this listener can close the dialog built
							// below it. Only the most recently shown dialog is held.
							alertDialog.dismiss();
							final String display = mSession.getDisplay(snap.getSender());
							if (display!=null && !display.equals("") && !display.isEmpty()) {
								holder1.txtUsername.setText(display);
							} else {
								holder1.txtUsername.setText(snap.getSender());
							}
							holder1.txtTime.setText(R.string.action_taptoload);
							holder1.progressBar.setVisibility(View.INVISIBLE);
							holder1.thumbnailView.setVisibility(View.VISIBLE);
							Drawable snapIcon = activity.getResources().getDrawable(R.drawable.fail);
							holder1.thumbnailView
									.setImageDrawable(snapIcon);
							
							// After a reset, a tap downloads again. At the download limit the tap
							// is ignored.
							holder1.item.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (runningRequests >= 5) {
												return;
											}
											holder1.txtUsername.setText(mSession.getDisplay(snap.getSender()));
											holder1.txtTime.setText(R.string.action_downloading);
											holder1.progressBar.setVisibility(View.VISIBLE);
											holder1.thumbnailView.setVisibility(View.VISIBLE);
											new cacheSnapTask(activity, snap, position, holder1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										}
									}
									);
						}
					});

			/** Create an alert dialog */
			alertDialog = alertDialogBuilder.create();

			/** show the alert dialog */
			alertDialog.show();
		} else {
			Intent intent = null;
			// The receiving activities must look up the extra "data" and, inside it, the key
			// "snap".
			HashMap<String, Snap> bundle = new HashMap<String, Snap>();
		    bundle.put("snap", snap);
			if (snap.isImage()) {
				intent = new Intent(activity, PhotoSnapActivity.class);
			} else if (snap.isVideo()) {
				intent = new Intent(activity, VideoSnapActivity.class);
			}
			intent.putExtra("data", bundle);
			activity.startActivity(intent);
		}
	}

	/**
	 * Checks that file resolves inside dir after ".." and links are resolved. The separator keeps
	 * a sibling such as Cache2/x from matching Cache. Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			// For example, with dir /sdcard/SaveMySnaps/Cache the base is
			// "/sdcard/SaveMySnaps/Cache/". A file named "../x.jpg" resolves to
			// /sdcard/SaveMySnaps/x.jpg and is rejected.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * View references for one row, stored as the row view's tag.
	 */
	private class ViewHolder {
		RelativeLayout item;
		LinearLayout item_layout;
		TextView txtUsername;
		TextView txtTime;
		ImageView thumbnailView;
		ProgressBar progressBar;
		int position;
	}
	
	/**
	 * Downloads one snap into the cache directory and, if enabled, copies it to the save folder.
	 * The Boolean result says whether the cache write finished.
	 */
	private class cacheSnapTask extends AsyncTask<Void, Void, Boolean> {

		private Activity mActivity;
		private Snap snap;
		private int position;
		private ViewHolder holder;
		private boolean saveFailed;
		
		public cacheSnapTask(Activity activity, Snap snap, int position, ViewHolder holder) {
			mActivity = activity;
			this.snap = snap;
			this.position = position;
			this.holder = holder;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Creates the cache directory on first use. If it exists, mkdirs does nothing.
			File cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Cache");
			cacheDir.mkdirs();
			String fileExt = ".jpg";
			if (snap.isImage()) {
				fileExt = ".jpg";
			} else if (snap.isVideo()) {
				fileExt = ".mp4";
			}
	        // Names must match snapCached and viewSnap. The ".nomedia" suffix is part of every
	        // cache file name.
	        File snapFile = new File(cacheDir, snap.getId()+fileExt+".nomedia");
	        File snapFileOverlay = new File(cacheDir, snap.getId()+"_overlay.jpg"+".nomedia");
	        // The snap id comes from the server and is part of the file name. Ids that would
	        // escape the cache directory end the task as a failure.
	        if (!isInsideDir(cacheDir, snapFile) || !isInsideDir(cacheDir, snapFileOverlay)) {
	        	return false;
	        }
			ByteArrayInputStream zipInput;
			byte[] snapBytes;
			try {
				snapBytes = mSession.getSnapchat().getSnap(snap);
			} catch (StackOverflowError e) {
				return false;
			}
			// Fewer than 2 bytes cannot hold the ZIP check below and count as a failure.
			if (snapBytes == null || snapBytes.length < 2) {
				return false;
			}
			Boolean cached = false;
			// Check for ZIP magic bytes
			if (snapBytes != null && snapBytes.length >= 2 && 
				    snapBytes[0] == 0x50 && snapBytes[1] == 0x4B) {
			  //Now we know it's the first two letters of "PK" in ASCII.
			  Log.d("snapBytes", "Snap is compressed in a ZIP file");
			  
			  zipInput = new ByteArrayInputStream(snapBytes);
			  // unzip
			  try {
				  ZipInputStream zis = new ZipInputStream(zipInput);
				  ZipEntry ze = zis.getNextEntry();
				  while (ze != null) {
					  String fileName = ze.getName();
					  // Entries are matched by substring. An entry whose name contains "media"
					  // becomes the snap file, and one containing "overlay" becomes the overlay
					  // file. Other entries are skipped.
					  if (fileName.contains("media")) {
						  // unzip and save the snap file
						  FileOutputStream out = new FileOutputStream(snapFile);
						  byte [] buffer = new byte[1024];
						  int leido;
						  // Copies the current entry in 1024-byte chunks until the entry ends.
						  try {
							  while ((leido = zis.read(buffer)) > 0) {
								  out.write(buffer, 0, leido);
							  }
						  } finally {
							  out.close();
						  }
					  }
					  if (fileName.contains("overlay")) {
						  // unzip and save the snap overlay file
						  FileOutputStream out = new FileOutputStream(snapFileOverlay);
						  byte [] buffer = new byte[1024];
						  int leido;
						  try {
							  while ((leido = zis.read(buffer)) > 0) {
								  out.write(buffer, 0, leido);
							  }
						  } finally {
							  out.close();
						  }
					  }
					  ze = zis.getNextEntry();
				  }
				  zis.close();
				  final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
				  // The "savesnapsload" preference, off by default, also keeps a copy in
				  // SaveMySnaps as <sender>_<id><ext>.
				  Boolean savesnapsload = settings.getBoolean("savesnapsload", false);
				  // Save snap
				  if (savesnapsload == true) {
					  File saveDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps");
					  File dst = new File(saveDir, snap.getSender()+"_"+snap.getId()+fileExt);
					  if (isInsideDir(saveDir, dst)) {
					  try {
						// A failed copy sends no media scan and is told to the user once the task
						// ends. The snap still counts as cached.
						Helper.copy(snapFile, dst);
						// Asks the media scanner to index the copy so gallery apps can see it.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						mediaScanIntent.setData(Uri.fromFile(dst));
						activity.sendBroadcast(mediaScanIntent);
					} catch(Exception e) {
						saveFailed = true;
					}
					  }
				  }
				  cached = true;
			  } catch (FileNotFoundException e) {
				cached = false;
				e.printStackTrace();
			  } catch (IOException e) {
				cached = false;
				e.printStackTrace();
			  }
			} else {
				Log.d("snapBytes", "Snap is NOT compressed in a ZIP file");
				
				try {
					// Not a ZIP: the bytes are the media itself and are written as-is.
					FileOutputStream out = new FileOutputStream(snapFile);
					try {
						out.write(snapBytes, 0, snapBytes.length);
					} finally {
						out.close();
					}
					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
					Boolean savesnapsload = settings.getBoolean("savesnapsload", false);
					// Save snap
					if (savesnapsload == true) {
						File saveDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps");
						File dst = new File(saveDir, snap.getSender()+"_"+snap.getId()+fileExt);
						if (isInsideDir(saveDir, dst)) {
							try {
								Helper.copy(snapFile, dst);
								Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								mediaScanIntent.setData(Uri.fromFile(dst));
								activity.sendBroadcast(mediaScanIntent);
							} catch(Exception e) {
								saveFailed = true;
							}
						}
					}
					cached = true;
				} catch (FileNotFoundException e) {
					cached = false;
					e.printStackTrace();
				} catch (IOException e) {
					cached = false;
					e.printStackTrace();
				}
			}
			
			
			return cached;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// Balances the increment in onPreExecute for success and failure alike.
			runningRequests--;
			Log.d("Running Snap Requests", runningRequests + "");
			if (saveFailed) {
				Toast.makeText(activity, R.string.action_failed_autosave, Toast.LENGTH_SHORT).show();
			}
			// Only updates the row if its holder still carries the position this task started for.
			// Otherwise the result shows when the row is next bound.
			if (holder.position == position) {
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.thumbnailView.setVisibility(View.VISIBLE);
				if (success) {
					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
					Boolean savesnapsload = settings.getBoolean("savesnapsload", false);
					Drawable snapIcon = null;
					if(snap.isImage()) {
						snapIcon = activity.getResources().getDrawable(R.drawable.received_image_unviewed);
					} else if (snap.isVideo()) {
						snapIcon = activity.getResources().getDrawable(R.drawable.received_video_unviewed);
					}
					Long currenttimestamp = new Date().getTime();
					Long snaptimestamp = snap.getLastInteractionTime();
					Long timeagolong = currenttimestamp - snaptimestamp;
					String timeago = TimeAgo.toDuration(timeagolong, activity);
					holder.txtTime.setText(timeago);
					holder.thumbnailView.setImageDrawable(snapIcon);
					holder.item.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Reads holder.position at tap time, not this task's position.
									viewSnap(snap, holder, holder.position);
								}
							}
							);
				} else {
					holder.progressBar.setVisibility(View.INVISIBLE);
					holder.thumbnailView.setVisibility(View.VISIBLE);
					Drawable failIcon = activity.getResources().getDrawable(R.drawable.fail);
					holder.thumbnailView.setImageDrawable(failIcon);
					final String display = mSession.getDisplay(snap.getSender());
					if (display!=null && !display.equals("") && !display.isEmpty()) {
						holder.txtUsername.setText(display);
					} else {
						holder.txtUsername.setText(snap.getSender());
					}
					holder.txtTime.setText(R.string.action_failed_tapagain);
					holder.item.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Retrying after a failure does not check the download limit.
									new cacheSnapTask(activity, snap, position, holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}
							);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			runningRequests++;
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.thumbnailView.setVisibility(View.VISIBLE);
			// While the download runs, a tap asks the user to wait, as a second task for the same
			// snap would write the same cache file. Once it has ended, a tap starts another task if
			// fewer than 5 are running.
			holder.item.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getStatus() == Status.FINISHED && runningRequests < 5) {
								new cacheSnapTask(activity, snap, position, holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								Toast.makeText(activity, R.string.action_taptoload_wait, Toast.LENGTH_SHORT).show();
							}
						}
					}
					);
		}
		
	}

}
