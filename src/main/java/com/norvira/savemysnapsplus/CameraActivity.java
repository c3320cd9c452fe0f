/*
 * Runs a full-screen camera preview with a shutter button and a camera switch. The camera is
 * opened in onResume and released in onPause. The preview starts in openCamera if the surface
 * already exists, and otherwise in surfaceCreated. The shutter calls takePicture with
 * jpegCallback. The callback writes the JPEG bytes to a new file in the cache folder, starts
 * EditorActivity with the file path and flags, and finishes this activity.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The in-app camera: a preview, a shutter and a front/back switch. The photo is written to the
 * cache folder and opened in EditorActivity, flagged as taken in-app (and with the front camera
 * when it was).
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Null whenever no camera is held: before opening, after closeCamera, or after a failed open.
     * The shutter handler and surfaceCreated check for this.
     */
    private Camera camera;
    /**
     * The index passed to Camera.open; it starts at the first camera and the switch button changes
     * it.
     */
    private int cameraId = 0;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashManager.registerExceptions(this);

        // Must come before setContentView, which is why it follows super.onCreate directly.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);

        holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
        holder.addCallback(this);

        findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    // Disabled so a second tap cannot start another capture while one is running.
                    // It is enabled again in onResume or after a failed write.
                    v.setEnabled(false);
                    camera.takePicture(null, null, jpegCallback);
                }
            }
        });

        View switchButton = findViewById(R.id.switch_camera);
        // With fewer than two cameras the switch is hidden, though its listener is still attached
        // below.
        if (Camera.getNumberOfCameras() < 2) {
            switchButton.setVisibility(View.GONE);
        }
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles through the cameras; with 2 cameras the index goes 0, 1, 0. The current
                // camera is released before the next one is opened.
                cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
                closeCamera();
                openCamera();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the shutter, which a capture may have left disabled.
        findViewById(R.id.take_photo).setEnabled(true);
        openCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released before super.onPause so that other apps can open it while this
        // one is paused.
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        try {
            camera = Camera.open(cameraId);
            // Turns the preview by 90 degrees for a portrait screen.
            camera.setDisplayOrientation(90);
            // On the first resume the surface may not exist yet; surfaceCreated starts the preview
            // in that case.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
            camera = null;
            Toast.makeText(this, R.string.failed_to_open_camera, Toast.LENGTH_SHORT).show();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private boolean isFrontCamera() {
        // An index at or beyond the camera count is treated as not front-facing.
        if (cameraId >= Camera.getNumberOfCameras()) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            File folder = new File(Environment.getExternalStorageDirectory() + "/SaveMySnaps/Cache/");
            // The result of mkdirs is ignored; if the folder already exists, nothing changes.
            folder.mkdirs();
            File photo = new File(folder, functions.uuidString() + ".jpg.nomedia");
            try {
                FileOutputStream out = new FileOutputStream(photo);
                out.write(data);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                functions.showErrorOccured(CameraActivity.this);
                findViewById(R.id.take_photo).setEnabled(true);
                return;
            }

            Intent EditorIntent = new Intent(CameraActivity.this, EditorActivity.class);
            EditorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Besides the path, inappcamera is always set to true. frontcamera is added only when
            // the current camera faces front and is otherwise left absent.
            EditorIntent.putExtra("url", photo.getAbsolutePath());
            EditorIntent.putExtra("inappcamera", true);
            if (isFrontCamera()) {
                EditorIntent.putExtra("frontcamera", true);
            }
            startActivity(EditorIntent);
            // The animation is turned off both for starting the editor and for this finish. finish
            // removes the camera screen from the back stack.
            overridePendingTransition(0, 0);
            finish();
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Starts the preview when the camera was opened before its surface existed.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

}
