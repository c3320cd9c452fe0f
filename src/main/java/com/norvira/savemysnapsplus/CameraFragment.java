/*
 * A pager page that offers three ways to get media into the editors: the system camera through
 * takePhoto, a separate CameraActivity, or a gallery pick of a photo or an mp4 video. onCreate
 * must run before takePhoto or onActivityResult, because both use mActivity. The media-type
 * dialog's buttons set chooseVideo, which onActivityResult later reads to route the picked file.
 * The camera photo's path is passed from takePhoto to onActivityResult through default shared
 * preferences under "takephotourl".
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.UUID;

public class CameraFragment extends SherlockFragment {
    /**
     * Holds the current media-type dialog so its own button listeners can dismiss it; it is
     * reassigned each time the gallery button is tapped.
     */
    AlertDialog alertDialog;
    Activity mActivity;
    /**
     * Request codes; onActivityResult tells the gallery flow and the camera flow apart by these
     * two values.
     */
    int RESULT_CHOOSE_GALLERY = 1;
    int RESULT_TAKE_PHOTO = 2;
    /**
     * Set when Video is picked in the media-type dialog; it forces the video branch in
     * onActivityResult even when the path does not end in "mp4".
     */
    boolean chooseVideo = false;
    protected SessionApplication session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        session = (SessionApplication) mActivity.getApplication();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu item for other handlers, because this fragment handles
        // none.
        return false;
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_native_camera, container, false);

        Button galleryButton = (Button) rootView.findViewById(R.id.galleryButton);
        Button cameraButton = (Button) rootView.findViewById(R.id.cameraButton);
        Button cameraActivityButton = (Button) rootView.findViewById(R.id.cameraActivityButton);
        ImageView leftButton = (ImageView) rootView.findViewById(R.id.leftButton);
        ImageView rightButton = (ImageView) rootView.findViewById(R.id.rightButton);

        // The arrows move the host pager one page left or right from its current index, for
        // example from page 1 to page 0 or page 2; the cast requires the host to be MainActivity.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((MainActivity) getActivity()).setCurrentPagerItem(((MainActivity) getActivity()).getCurrentPagerItem() - 1);
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((MainActivity) getActivity()).setCurrentPagerItem(((MainActivity) getActivity()).getCurrentPagerItem() + 1);
            }
        });



        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                takePhoto();

            }
        });

        cameraActivityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Going to camera activity
                Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
                cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(cameraIntent);
            }
        });

        // Shows a two-button dialog that asks for photo or video; either button dismisses the
        // dialog and opens the content picker with a matching MIME type under the same request
        // code.
        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater li = LayoutInflater.from(getActivity());
                View promptsView = li.inflate(R.layout.dialog_double, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setView(promptsView);
                alertDialogBuilder.setCancelable(true);

                TextView messageText = (TextView) promptsView.findViewById(R.id.messageText);
                messageText.setText(R.string.choose_media_type);
                messageText.setGravity(Gravity.CENTER_HORIZONTAL);

                Button leftButton = (Button) promptsView.findViewById(R.id.leftButton);
                leftButton.setText(R.string.title_photo);

                Button rightButton = (Button) promptsView.findViewById(R.id.rightButton);
                rightButton.setText(R.string.title_video);

                leftButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertDialog.dismiss();

                        chooseVideo = false;
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, RESULT_CHOOSE_GALLERY);
                    }
                });

                rightButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertDialog.dismiss();

                        chooseVideo = true;
                        // Only warns about video size before the picker opens; the limit itself is
                        // enforced in onActivityResult.
                        Toast.makeText(getActivity(), R.string.video_size_warning, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("video/mp4");
                        startActivityForResult(intent, RESULT_CHOOSE_GALLERY);
                    }
                });

                // create alert dialog
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });

        return rootView;
    }

    public void takePhoto(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File folder = new File(Environment.getExternalStorageDirectory() + "/SaveMySnaps/Cache/");
        // The cache folder is requested on every capture, and mkdirs does nothing when the folder
        // already exists.
        folder.mkdirs();

        // A random UUID name keeps each capture from overwriting an earlier one.
        String photoFileName = UUID.randomUUID().toString() + ".jpg.nomedia";
        File photo = new File(folder, photoFileName);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The path is committed before the camera starts, so onActivityResult reads it back from
        // preferences, which outlive this fragment instance, rather than from a field or the
        // returned intent.
        settings.edit().putString("takephotourl", photo.getAbsolutePath()).commit();

        // The camera app writes its full-size image to this file URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

        startActivityForResult(intent, RESULT_TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_CHOOSE_GALLERY && resultCode == Activity.RESULT_OK) {
            String fileUrl = functions.getPath(getActivity(), data.getData());
            if (fileUrl == null){
                functions.showErrorOccured(mActivity);
            } else if (fileUrl.contains("http://") || fileUrl.contains("https://")){
                functions.showWebFilesPopup(mActivity);
            } else if (fileUrl.endsWith("mp4") || chooseVideo){
                File file = new File(fileUrl);
                // The size in MB as a fraction, so anything over 2.5 MB is refused.
                double sizeMB = file.length()/1024.0/1024.0;
                // For example, 3,000,000 bytes is about 2.86 MB and is refused with a toast, while
                // 2,000,000 bytes is about 1.91 MB and opens the video editor.
                if (sizeMB > 2.5){
                    Toast.makeText(mActivity, R.string.video_size_exceeded, Toast.LENGTH_LONG).show();
                } else {
                    // Unlike the photo branch, this branch leaves the current activity running
                    // behind the video editor.
                    Intent editorIntent = new Intent(getActivity(), VideoEditorActivity.class);
                    editorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    editorIntent.putExtra("url", fileUrl);
                    startActivity(editorIntent);
                }
            } else {
                Intent editorIntent = new Intent(getActivity(), EditorActivity.class);
                editorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                editorIntent.putExtra("url", fileUrl);
                editorIntent.putExtra("saved", true);
                startActivity(editorIntent);
                // Finishing the host means the photo editor replaces it instead of stacking on top
                // of it.
                getActivity().finish();
            }
        } else if(requestCode == RESULT_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
            String fileUrl = settings.getString("takephotourl", "");
            Intent editorIntent = new Intent(getActivity(), EditorActivity.class);
            editorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            editorIntent.putExtra("url", fileUrl);
            editorIntent.putExtra("saved", true);
            // The extra "defaultcamera" marks images that came from the system camera rather than
            // from the gallery.
            editorIntent.putExtra("defaultcamera", true);
            startActivity(editorIntent);
            getActivity().finish();
        }
    }
}
