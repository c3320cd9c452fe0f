package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.habosa.javasnap.Snap;
import com.habosa.javasnap.Snapchat;

import java.io.File;
import java.io.IOException;

public class PhotoSnapFragment extends DialogFragment {
	
	protected SessionApplication session;
	SharedPreferences settings;
	
	Snap snap;
	File snapFile;
	Activity mActivity;
	
	// The system makes the fragment anew through this one after a rotation; the snap comes back
	// from the arguments.
	public PhotoSnapFragment(){
		super();
	}
	
	PhotoSnapFragment(Snap snap){
		super();
		this.snap = snap;
		Bundle arguments = new Bundle();
		arguments.putSerializable("snap", snap);
		setArguments(arguments);
	}
	
	@Override
	public void onCancel(DialogInterface di){
		super.onCancel(di);
		
		boolean snapsviewed = settings.getBoolean("snapsviewed", false);
		if(snapsviewed){
			Toast.makeText(getActivity(), "Auto Marking Viewed", Toast.LENGTH_SHORT).show();
			new setSnapFlags(session.getSnapchat()).execute(true, false, false);
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    snap = (Snap) getArguments().getSerializable("snap");
	    mActivity = getActivity();
	    setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar_Fullscreen);
	    
	 // get session for setting recipient
		session = (SessionApplication) getActivity().getApplication();
	    
	    InterstitialManager.try_display(getActivity(), session);
	    
	    settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
	    
	    boolean showsnaptime = settings.getBoolean("showsnaptime", false);
	    if(showsnaptime){
	    	Toast.makeText(mActivity, snap.getTime()+" seconds", Toast.LENGTH_SHORT).show();
	    }
	    
	    AppRater.app_launched(getActivity());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View rootView = inflater.inflate(R.layout.activity_photo, container, false);
		
		functions.setupFragmentAd(getActivity(), rootView.findViewById(R.id.adView));
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		ImageView snapimage = (ImageView) rootView.findViewById(R.id.imageView);

		// progress dialog shown while the photo loads
		ProgressDialog progressDialog;
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading Photo");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);


		File cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Cache");
		String filename = snap.getId() + ".jpg.nomedia";
		snapFile = new File(cacheDir, filename);

		if(snapFile.length() == 0){
			Toast.makeText(getActivity(), "Snap not Cached. Please 'Pull to Refresh'", Toast.LENGTH_SHORT).show();
			snapFile.delete();
			dismiss();
			return rootView;
		}

		AQuery aq;
		aq = new AQuery(getActivity());
		aq.id(snapimage).progress(progressDialog).image(snapFile,1024);


		ImageView menuButton = (ImageView) rootView.findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMenu();
			}
		});

		boolean autosave = settings.getBoolean("savesnaps",  false);
		if(autosave){
			File saveDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps");
			File file = new File(cacheDir, snap.getId()+".jpg.nomedia");
			File dst = new File(saveDir, snap.getSender()+"_"+snap.getId()+".jpg");
			try {
				Helper.copy(file,dst);
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(Uri.fromFile(dst));
				getActivity().sendBroadcast(mediaScanIntent);
				Toast.makeText(getActivity(), "Auto Saved", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				Toast.makeText(getActivity(), "Failed to Auto Save Photo", Toast.LENGTH_SHORT).show();
			}
		}

		return rootView;
	}
	
	public void showMenu(){

		final CharSequence[] items = {"Mark Viewed", "Save", "Share", "Send as Snap", "Mark Screenshot", "Mark Replayed", "Reply" };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Choose Action");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("Mark Viewed")) {
					Toast.makeText(getActivity(), "Marking Viewed", Toast.LENGTH_SHORT).show();
					new setSnapFlags(session.getSnapchat()).execute(true, false, false);
				} else if (items[item].equals("Mark Screenshot")) {
					new setSnapFlags(session.getSnapchat()).execute(false, true, false);
				} else if (items[item].equals("Mark Replayed")) {
					new setSnapFlags(session.getSnapchat()).execute(false, false, true);
				} else if (items[item].equals("Save")) {
					File cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Cache");
					File saveDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps");
					File file = new File(cacheDir, snap.getId()+".jpg.nomedia");
					File dst = new File(saveDir, snap.getSender()+"_"+snap.getId()+".jpg");
					try {
						Helper.copy(file,dst);
					} catch (IOException e) {
						Toast.makeText(getActivity(), "Failed to Save Photo", Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(getActivity(), "Photo Saved", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.fromFile(dst));
					getActivity().sendBroadcast(intent);

				}else if(items[item].equals("Share")){
					File cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Cache");
					File file = new File(cacheDir, snap.getId() + ".jpg.nomedia");
					File dst = new File(cacheDir, snap.getId() + ".jpg");
					try {
						Helper.copy(file,dst);
					} catch (IOException e) {
						Toast.makeText(getActivity(), "Failed to Save Photo", Toast.LENGTH_SHORT).show();
						return;
					}

					file = dst;

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/jpeg");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					startActivity(Intent.createChooser(intent, "Share via:"));
				} else if (items[item].equals("Send as Snap")) {
					File cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Cache");
					File file = new File(cacheDir, snap.getId()+".jpg.nomedia");

					Intent EditorIntent  = new Intent(getActivity(),EditorActivity.class);
					EditorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					EditorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

					EditorIntent.putExtra("url", file.getAbsolutePath());
					EditorIntent.putExtra("saved", true);

					startActivity(EditorIntent);
					dismiss();
					
				} else if (items[item].equals("Reply")) {
					
					Toast.makeText(getActivity(), snap.getSender()+" set as Recipient!", Toast.LENGTH_SHORT).show();

					session.setRecipient(snap.getSender());

					Intent mainIntent  = new Intent(getActivity(),MainActivity.class);
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

					getActivity().startActivity(mainIntent);
					getActivity().finish();
					dismiss();
					
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	// marks a snap as viewed, screenshot and/or replayed (via asynchronous task)
	private class setSnapFlags extends AsyncTask<Object, Void, Boolean> {

		private Snapchat snapchat;

		public setSnapFlags(Snapchat sc) {
			snapchat = sc;
		}

		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Object... params) {
			
			try {
				return snapchat.setSnapFlags(snap, (Boolean) params[0], (Boolean) params[1], (Boolean) params[2]);
			} catch (Exception e) {
				return false;
			}
		}

		protected void onPostExecute(Boolean success) {
			if (success) {
				Toast.makeText(mActivity, "Action Completed Successfully!", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(mActivity, "Action Failed!", Toast.LENGTH_SHORT).show();
			}
		}

	}

}
