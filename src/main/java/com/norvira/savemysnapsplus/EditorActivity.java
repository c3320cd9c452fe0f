/*
 * Lets the user edit a photo given by a file path, then save or send it. onCreate reads the "url"
 * extra and refuses a missing path or a web address. It decodes the file at reduced size with
 * decodeFile, then turns or mirrors it according to the "saved", "frontcamera", "defaultcamera"
 * and "inappcamera" extras and the "fixphotorotation" setting, keeping the result in
 * adjustedBitmap, which flip and rotate later replace. Drawing goes to a DrawingView, and a
 * caption EditTextBackEvent is attached to and detached from captionArea; its look is kept in
 * captionState, enableFullDrag and variableTextSize, which the text and size buttons and the
 * caption's touch listener share. saveView and exportView hide the tool bars, draw the whole
 * window into one bitmap and write it as a JPEG, and exportView then hands that path and the
 * chosen time to SendActivity.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.norvira.AndroidLDialog.CustomDialog;
import com.norvira.AndroidLDialog.DialogClickListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Views found in onCreate are kept in fields because menu actions, dialogs and both background
 * tasks reach them later.
 */
public class EditorActivity extends Activity {

    Canvas canvas;
    Bitmap canvasBitmap;
    Paint paint;
    /**
     * The bitmap shown in imageView. onCreate builds it from originalBitmap, and each flip or
     * rotate replaces it with a transformed copy, so changes build on each other rather than on
     * the original.
     */
    Bitmap adjustedBitmap;
    /**
     * The downsampled decode of the source file; in the code here it is read only in onCreate, to
     * build the first adjustedBitmap.
     */
    Bitmap originalBitmap;

    /**
     * Display time passed to SendActivity. It is loaded from the "time" preference (10 by default)
     * and changed through the picker, which allows 1 to 10.
     */
    int time;
    /**
     * A random UUID plus ".jpg", fixed for the life of this activity, so every send from one
     * editing session reuses the same cache and Sent file names.
     */
    String filename;
    String fileUrl;

    /**
     * Maps the three EXIF rotation constants to degrees; every other orientation value, including
     * the flipped and undefined ones, gives 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else {
            return 0;
        }
    }

    /**
     * Hidden by both background tasks during capture so they stay out of the saved image, and
     * shown again afterwards.
     */
    LinearLayout editToolsTop;
    LinearLayout editToolsBottom;
    LinearLayout galleryTools;

    /**
     * Kept in fields so the Set button and the font rows, whose listeners are built before the
     * dialog exists, can dismiss it when clicked.
     */
    AlertDialog timeDialog;
    AlertDialog fontDialog;
    AlertDialog stretchDialog;

    /**
     * Default shared preferences: "time", "fixphotorotation" and "savesentsnaps" are read, and
     * "time" is also written.
     */
    SharedPreferences settings;

    /**
     * Drawing surface placed in the drawingPad layout; it is given the caption view and container
     * and asks this activity to remove the caption through its listener.
     */
    DrawingView mDrawingView;

    /**
     * The single caption field, created once in onCreate. It is attached to captionArea when a
     * caption starts and detached when it ends, so style settings carry over unless removeCaption
     * or a new caption resets them.
     */
    EditTextBackEvent captionText;

    /**
     * captionArea holds captionText while a caption is shown; mContainer takes focus back from the
     * caption in stopEditText.
     */
    RelativeLayout captionArea;
    RelativeLayout mContainer;

    /**
     * Reports the activity's start to the analytics tracker, paired with the stop report in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.finish();
    }

    /**
     * Back first ends caption editing if the caption has focus; only a back press with the caption
     * unfocused offers to leave the editor.
     */
    @Override
    public void onBackPressed() {
        if (captionText.hasFocus()) {
            stopEditText();
        } else {
            askDestroy();
        }
    }

    /**
     * Menu check states. onCreateOptionsMenu copies them into the items, and onCreate sets
     * imageStretched to match the scale type it picks.
     */
    boolean imageFlipped = false;
    boolean imageStretched = false;

    /**
     * Returns true so the menu is shown, with the flip and stretch items checked from the fields
     * rather than from their layout defaults.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_editor, menu);
        menu.findItem(R.id.action_flip_horizontal).setChecked(imageFlipped);
        menu.findItem(R.id.action_stretch_photo).setChecked(imageStretched);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_font:
                openFontChooser();
                return true;

            case R.id.action_font_colour:
                openFontColourChooser();
                return true;

            case R.id.action_caption_background:
                openCaptionBackgroundColourChooser();
                return true;

            case R.id.action_drawing_effects:
                openDrawingEffectChooser();
                return true;

            case R.id.action_filters:
                openPhotoFilterChooser();
                return true;

            // Both branches mirror adjustedBitmap once more. Mirroring twice restores the image,
            // so imageFlipped and the check mark only record whether an odd number of flips has
            // been applied.
            case R.id.action_flip_horizontal:
                if (imageFlipped) {
                    item.setChecked(false);
                    imageFlipped = false;
                    Matrix m = new Matrix();
                    m.preScale(-1, 1);
                    adjustedBitmap = Bitmap.createBitmap(adjustedBitmap, 0, 0, adjustedBitmap.getWidth(), adjustedBitmap.getHeight(), m, true);
                    imageView.setImageBitmap(adjustedBitmap);
                } else {
                    item.setChecked(true);
                    imageFlipped = true;
                    Matrix m = new Matrix();
                    m.preScale(-1, 1);
                    adjustedBitmap = Bitmap.createBitmap(adjustedBitmap, 0, 0, adjustedBitmap.getWidth(), adjustedBitmap.getHeight(), m, true);
                    imageView.setImageBitmap(adjustedBitmap);
                }
                return true;

            // CENTER_CROP fills the view and cuts off overflowing edges, while FIT_CENTER shows
            // the whole image with empty bands. Only the view changes, but since saving captures
            // the screen, this choice decides what is saved.
            case R.id.action_stretch_photo:
                if (imageStretched) {
                    item.setChecked(false);
                    imageStretched = false;
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    item.setChecked(true);
                    imageStretched = true;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                return true;

            // Unhandled items return false so the framework can pass them on.
            default:
                return false;
        }
    }

    /**
     * Builds the editor: sets up the window and views, wires the tool buttons and loads the image.
     * Each way of failing to get an image (no path, a web address, a missing or undecodable file)
     * shows a message, opens MainActivity without animation and finishes. In that case the
     * listeners registered after those checks are never set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Requests portrait and a fullscreen window, so the decor view later captured covers the
        // whole display.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        CrashManager.registerExceptions(this);

        setContentView(R.layout.activity_editor);

        // One name per editor session; exportView builds the cache and Sent file names from it.
        filename = UUID.randomUUID().toString() + ".jpg";

        imageView = (ImageView) findViewById(R.id.imageView);
        ImageView cancelButton = (ImageView) findViewById(R.id.cancelButton);

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mContainer = (RelativeLayout) findViewById(R.id.container);

        // Screen size in pixels, stored in screenWidth and screenHeight.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        // Created in code rather than taken from the layout; it appears only once the text button
        // adds it to captionArea.
        captionText = new EditTextBackEvent(this);

        captionText.setCursorVisible(true);

        float scale = getResources().getDisplayMetrics().scaledDensity;

        // Dividing pixels by scaledDensity gives sp, the unit setTextSize(float) expects.
        // bigTextSize is 150 px in sp.
        defaultTextSize = captionText.getTextSize() / scale;
        bigTextSize = 150 / scale;

        // The working size that the size buttons step; the text button resets it to
        // defaultTextSize or bigTextSize as the style changes.
        variableTextSize = defaultTextSize;

        captionArea = (RelativeLayout) findViewById(R.id.captionArea);

        mDrawingView = new DrawingView(this, captionText, mContainer);

        // The drawing view calls back here to drop the caption, so that removal goes through the
        // same reset as every other.
        mDrawingView.setDrawViewCaptionListener(new DrawViewCaptionListener() {

            @Override
            public void onDoRemoveCaption() {
                removeCaption();
            }

        });

        editToolsTop = (LinearLayout) findViewById(R.id.edittoolsTop);
        editToolsBottom = (LinearLayout) findViewById(R.id.edittoolsBottom);

        galleryTools = (LinearLayout) findViewById(R.id.galleryTools);

        // Swallows taps so they don't reach the drawing view underneath
        View.OnClickListener nothingClickListener = new View.OnClickListener() {
            public void onClick(View v) {
            }
        };

        editToolsTop.setOnClickListener(nothingClickListener);
        editToolsBottom.setOnClickListener(nothingClickListener);
        galleryTools.setOnClickListener(nothingClickListener);

        final ImageView rotateButton = (ImageView) findViewById(R.id.rotateButton);
        ImageView menuButton = (ImageView) findViewById(R.id.menuButton);

        final TextView timeText = (TextView) findViewById(R.id.timeText);

        ImageView decreaseSizeButton = (ImageView) findViewById(R.id.decreaseSizeButton);
        ImageView increaseSizeButton = (ImageView) findViewById(R.id.increaseSizeButton);

        ImageView saveButton = (ImageView) findViewById(R.id.saveButton);

        // A long press steps down by 25 sp, but only while the size is above 25, so it stays
        // positive: 40 goes to 15 and then stops. Returning false when nothing changed leaves the
        // press unconsumed, so the view can still treat it as a click, which then steps by 1.
        decreaseSizeButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                boolean response = false;
                if (variableTextSize > 25) {
                    variableTextSize = variableTextSize - 25;
                    captionText.setTextSize(variableTextSize);
                    response = true;
                }
                return response;
            }
        });

        // A tap steps down by 1 sp while the size is above 1.
        decreaseSizeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (variableTextSize > 1) {
                    variableTextSize = variableTextSize - 1;
                    captionText.setTextSize(variableTextSize);
                }
            }

        });

        // A long press steps up by 25 sp. The limit is checked before adding, so the size can end
        // up to 25 sp past it: with scaledDensity 3 the limit is 500 sp, and 490 steps to 515.
        increaseSizeButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                boolean response = false;
                // The upper bound is 1500 px expressed in sp.
                if (variableTextSize < 1500 / scale) {
                    variableTextSize = variableTextSize + 25;
                    captionText.setTextSize(variableTextSize);
                    response = true;
                }
                return response;
            }
        });

        // A tap steps up by 1 sp under the same limit.
        increaseSizeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (variableTextSize < 1500 / scale) {
                    variableTextSize = variableTextSize + 1;
                    captionText.setTextSize(variableTextSize);
                }
            }

        });

        // Ending the edit first hides the keyboard and cursor and drops an empty caption, so none
        // of them appear in the capture.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopEditText();

                new saveView(EditorActivity.this).execute();
            }

        });

        // Shows the stored display time beside the time button, using 10 when none was stored.
        time = settings.getInt("time", 10);
        timeText.setText(String.valueOf(time));

        LinearLayout mDrawingPad = (LinearLayout) findViewById(R.id.drawingPad);
        mDrawingPad.addView(mDrawingView);

        // The image path comes from the launching intent, and everything below depends on it.
        fileUrl = getIntent().getStringExtra("url");

        if (fileUrl == null) {
            Toast.makeText(EditorActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            Intent MainIntent = new Intent(EditorActivity.this, MainActivity.class);
            MainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(MainIntent);
            finish();
            return;
        }

        // A path containing a web scheme anywhere is refused, because the image is read from local
        // storage.
        if (fileUrl.contains("https://") || fileUrl.contains("http://")) {

            Toast.makeText(EditorActivity.this, R.string.web_files, Toast.LENGTH_SHORT).show();
            Intent MainIntent = new Intent(EditorActivity.this, MainActivity.class);
            MainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(MainIntent);
            finish();
            return;

        }

        // Decoded at reduced size; decodeFile returns null on any failure, which the check below
        // turns into a message.
        originalBitmap = decodeFile(new File(fileUrl));

        if (originalBitmap == null) {

            // A missing file and a file that exists but cannot be decoded get different messages.
            if (new File(fileUrl).exists() == false) {
                Toast.makeText(EditorActivity.this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(EditorActivity.this, R.string.invalid_file, Toast.LENGTH_LONG).show();
            }

            Intent MainIntent = new Intent(EditorActivity.this, MainActivity.class);
            MainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(MainIntent);
            finish();
            return;
        }

        // Without the "saved" extra the image is treated as a fresh capture: it is turned 90
        // degrees and cropped to fill the view. preScale puts the mirror before the turn, so a
        // "frontcamera" image is flipped along its original horizontal axis first.
        if (getIntent().hasExtra("saved") == false) {

            imageStretched = true;

            Matrix m = new Matrix();
            m.postRotate(90);

            if (getIntent().hasExtra("frontcamera")) {
                m.preScale(-1, 1);
            }

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            adjustedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), m, true);
            imageView.setImageBitmap(adjustedBitmap);

        } else {

            // With "saved" present the image is shown whole and unturned, and mirrored only for
            // "frontcamera".
            imageStretched = false;

            Matrix m = new Matrix();

            if (getIntent().hasExtra("frontcamera")) {
                m.preScale(-1, 1);
            }

            try {
                adjustedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), m, true);
                imageView.setImageBitmap(adjustedBitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(EditorActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }

            // A "defaultcamera" image gets a further 90 degree turn on top of any mirroring.
            if (getIntent().hasExtra("defaultcamera")) {

                Matrix m2 = new Matrix();
                m2.postRotate(90);

                imageView.setImageBitmap(null);
                adjustedBitmap = Bitmap.createBitmap(adjustedBitmap, 0, 0, adjustedBitmap.getWidth(), adjustedBitmap.getHeight(), m2, true);
                imageView.setImageBitmap(adjustedBitmap);

            }

        }

        // Turns in-app camera shots a further 270 degrees when "fixphotorotation" is on. For a
        // fresh capture this follows the earlier 90 degree turn, 360 in total, so the image ends
        // unturned (mirrored if it came from the front camera).
        if (settings.getBoolean("fixphotorotation", false) && getIntent().hasExtra("inappcamera")) {

            Matrix m = new Matrix();
            m.postRotate(270);

            imageView.setImageBitmap(null);
            adjustedBitmap = Bitmap.createBitmap(adjustedBitmap, 0, 0, adjustedBitmap.getWidth(), adjustedBitmap.getHeight(), m, true);
            imageView.setImageBitmap(adjustedBitmap);

        }

        // Opens the options menu built by onCreateOptionsMenu.
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openOptionsMenu();
            }

        });

        // Each tap turns adjustedBitmap another 90 degrees, swapping its width and height; four
        // taps bring it back to where it started.
        rotateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Matrix m = new Matrix();
                m.postRotate(90);

                imageView.setImageBitmap(null);
                adjustedBitmap = Bitmap.createBitmap(adjustedBitmap, 0, 0, adjustedBitmap.getWidth(), adjustedBitmap.getHeight(), m, true);
                imageView.setImageBitmap(adjustedBitmap);

            }

        });

        // Cancel asks for confirmation through askDestroy, as back does when the caption is not
        // focused.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                askDestroy();
            }

        });

        ImageView drawButton = (ImageView) findViewById(R.id.drawButton);

        drawButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The picker starts from the drawing view's current colour; choosing one also
                // switches the drawing view back to normal mode before setting the colour.
                HSVColorPickerDialog cpd = new HSVColorPickerDialog(EditorActivity.this, mDrawingView.getColor(), new HSVColorPickerDialog.OnColorSelectedListener() {

                    @Override
                    public void colorSelected(Integer color) {
                        mDrawingView.enableNormalMode();
                        mDrawingView.setColor(color);
                    }

                });

                cpd.setTitle(R.string.action_select_colour);
                cpd.show();

            }

        });

        ImageView timeButton = (ImageView) findViewById(R.id.timeButton);

        // Builds a fresh dialog from the dialog_number layout on each tap, with the NumberPicker
        // limited to 1 to 10 and starting at the current time.
        timeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LayoutInflater layoutInflater = LayoutInflater.from(EditorActivity.this);
                View promptsView = layoutInflater.inflate(R.layout.dialog_number, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditorActivity.this);
                alertDialogBuilder.setView(promptsView);
                alertDialogBuilder.setCancelable(true);

                final NumberPicker numberPicker = (NumberPicker) promptsView.findViewById(R.id.numberPicker);
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(10);
                numberPicker.setValue(time);

                final Button setButton = (Button) promptsView.findViewById(R.id.setButton);
                setButton.setText(R.string.action_set);
                setButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Set stores the value with commit, which writes synchronously, updates
                        // the label and closes the dialog. Closing the dialog any other way
                        // changes nothing.
                        time = numberPicker.getValue();

                        settings.edit().putInt("time", time).commit();
                        timeText.setText(String.valueOf(time));
                        timeDialog.dismiss();
                    }

                });

                timeDialog = alertDialogBuilder.create();
                timeDialog.show();

            }

        });

        // Undo is left entirely to the drawing view.
        ImageView undoButton = (ImageView) findViewById(R.id.undoButton);

        undoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDrawingView.onClickUndo();
            }
        });

        ImageView textButton = (ImageView) findViewById(R.id.textButton);

        // Starts a caption when none is shown, or moves the shown caption to its next style. State
        // 0 is the starting dark bar and 1 a light bar; 2 to 5 are large transparent text in white
        // or black, centred for 2 and 3 and left-aligned for 4 and 5. The next tap removes it.
        textButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Full drag stays off unless one of the large styles below turns it back on.
                enableFullDrag = false;

                if (captionText.isShown()) {

                    stopEditText();

                    // stopEditText has already removed an empty caption; this repeats the removal
                    // and resets the size. The style steps below then act on the detached view,
                    // and because isShown() is false once it has no parent, the next tap starts a
                    // new caption.
                    if (captionText.getText().toString().equalsIgnoreCase("") == true) {
                        removeCaption();
                        variableTextSize = defaultTextSize;
                    }

                    // Cycle through the caption styles on each tap
                    captionState++;
                    // Every style change moves the caption back to one third of the way down the
                    // caption area, e.g. 400 px in an area 1200 px high.
                    captionText.setY(captionArea.getHeight() / 3);

                    // Only the light style keeps up to 100 lines and vertical-only dragging. The
                    // large styles cap the text at three lines, move it to the left edge and allow
                    // free dragging.
                    if (captionState == 1) {
                        enableFullDrag = false;
                        captionText.setMaxLines(100);
                        // 0x99 alpha is about 60% opacity.
                        captionText.setBackgroundColor(Color.parseColor("#99FFFFFF"));
                        captionText.setTextColor(Color.BLACK);
                        captionText.setTextSize(defaultTextSize);
                        variableTextSize = defaultTextSize;
                    } else if (captionState == 2) {
                        enableFullDrag = true;
                        captionText.setX(0);
                        captionText.setMaxLines(3);
                        captionText.setBackgroundColor(Color.TRANSPARENT);
                        captionText.setTextColor(Color.WHITE);
                        captionText.setTextSize(bigTextSize);
                        variableTextSize = bigTextSize;
                    } else if (captionState == 3) {
                        enableFullDrag = true;
                        captionText.setX(0);
                        captionText.setMaxLines(3);
                        captionText.setBackgroundColor(Color.TRANSPARENT);
                        captionText.setTextColor(Color.BLACK);
                        captionText.setTextSize(bigTextSize);
                        variableTextSize = bigTextSize;
                    } else if (captionState == 4) {
                        enableFullDrag = true;
                        captionText.setX(0);
                        captionText.setMaxLines(3);
                        captionText.setBackgroundColor(Color.TRANSPARENT);
                        captionText.setTextColor(Color.WHITE);
                        captionText.setTextSize(bigTextSize);
                        variableTextSize = bigTextSize;
                        captionText.setGravity(Gravity.LEFT);
                    } else if (captionState == 5) {
                        enableFullDrag = true;
                        captionText.setX(0);
                        captionText.setMaxLines(3);
                        captionText.setBackgroundColor(Color.TRANSPARENT);
                        captionText.setTextColor(Color.BLACK);
                        captionText.setTextSize(bigTextSize);
                        variableTextSize = bigTextSize;
                        captionText.setGravity(Gravity.LEFT);
                    } else {
                        // Past the last style the caption is removed, which resets captionState to
                        // 0.
                        removeCaption();
                    }

                } else {

                    // New caption: state 0 with a translucent black bar, white centred text at the
                    // default size, no rotation and full width.
                    captionState = 0;

                    captionText.setVisibility(View.VISIBLE);
                    captionText.setBackgroundColor(Color.parseColor("#99000000"));
                    captionText.setTextColor(Color.WHITE);
                    captionText.setTextSize(defaultTextSize);
                    variableTextSize = defaultTextSize;

                    captionText.setGravity(Gravity.CENTER);

                    captionText.setY(captionArea.getHeight() / 3);
                    horizontalCaption = false;
                    captionText.setRotation(0);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    captionText.setLayoutParams(params);

                    // Makes the field focusable by touch so the requestFocus call below can give
                    // it the keyboard.
                    captionText.setFocusableInTouchMode(true);

                    // Long press and text selection are turned off, and the callback refuses every
                    // action mode by returning false from onCreateActionMode, so no copy and paste
                    // bar covers the image.
                    captionText.setLongClickable(false);
                    captionText.setTextIsSelectable(false);
                    captionText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                        @Override
                        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(android.view.ActionMode mode) {

                        }

                        @Override
                        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                            return false;
                        }

                    });

                    // Back pressed while the keyboard is up ends editing, just as the activity's
                    // back handling does.
                    captionText.setOnEditTextImeBackListener(new EditTextImeBackListener() {

                        public void onImeBack(EditTextBackEvent ctrl, String text) {
                            stopEditText();
                        }
                    });

                    // Drags the caption vertically, or freely when full drag is enabled
                    View.OnTouchListener captionTouchListener = new View.OnTouchListener() {
                        // Last raw touch position and the time the current touch began.
                        private int prevX;
                        private int prevY;
                        private long downTime;

                        public boolean onTouch(View view, MotionEvent event) {
                            boolean onDragResponse = false;
                            // Raw screen coordinates are used because the view itself moves while
                            // being dragged; coordinates relative to the view would shift with
                            // each move and distort the deltas.
                            final int X = (int) event.getRawX();
                            final int Y = (int) event.getRawY();
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                downTime = System.currentTimeMillis();
                                prevY = Y;
                                if (enableFullDrag || horizontalCaption) {
                                    prevX = X;
                                }
                                break;

                            case MotionEvent.ACTION_MOVE:

                                // Any drag ends editing, so the keyboard is hidden before the
                                // caption moves.
                                stopEditText();

                                // The caption moves by the finger's travel since the last event:
                                // going from raw y 500 to 530 moves it 30 px down.
                                captionText.setY(captionText.getY() + ((int) event.getRawY()) - prevY);

                                if (enableFullDrag || horizontalCaption) {
                                    captionText.setX(captionText.getX() + ((int) event.getRawX()) - prevX);
                                }

                                prevY = Y;
                                if (enableFullDrag || horizontalCaption) {
                                    prevX = X;
                                }

                                onDragResponse = true;
                                break;

                            case MotionEvent.ACTION_UP:
                                // A press longer than 300 ms is consumed as a drag. A shorter one
                                // is not consumed, so the EditText still handles it as a tap, and
                                // the cursor is shown again.
                                if (System.currentTimeMillis() - downTime > 300) {
                                    onDragResponse = true;
                                } else {
                                    captionText.setCursorVisible(true);
                                }
                                break;
                            }
                            return onDragResponse;
                        }
                    };

                    captionText.setOnTouchListener(captionTouchListener);

                    // Attaching the view makes isShown() true, which sends the next text button
                    // tap to the style cycle.
                    captionArea.addView(captionText);

                    // The keyboard is forced open and focus requested so typing can start at once.
                    InputMethodManager inputmgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                    captionText.requestFocus();
                }
            }

        });

        ImageView sendButton = (ImageView) findViewById(R.id.sendButton);

        // Send ends editing for the same reasons as save, then exportView captures the screen and
        // opens SendActivity.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                stopEditText();
                new exportView(EditorActivity.this).execute();
            }

        });

    }

    ImageView imageView;

    /**
     * Display size in pixels, recorded in onCreate.
     */
    int screenWidth;
    int screenHeight;

    List<Point> points = new ArrayList<Point>();
    List<Integer> newLine = new ArrayList<Integer>();

    float downx = 0;
    float downy = 0;

    float upx = 0;
    float upy = 0;

    /**
     * Current caption style, 0 to 5; the text button advances it, and removeCaption or a new
     * caption resets it to 0.
     */
    int captionState;

    /**
     * Sizes in sp: defaultTextSize is the caption's initial size, bigTextSize the size used by the
     * large styles, and variableTextSize the current size that the size buttons step.
     */
    float defaultTextSize;
    float bigTextSize;
    float variableTextSize = 0;

    Path mPath;

    int lastEvent;

    /**
     * Ends caption editing and removes the caption if its text is empty. It is called before save
     * and send, on back, when a drag starts and from the keyboard's back event.
     */
    public void stopEditText() {

        InputMethodManager inputmgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputmgr.hideSoftInputFromWindow(captionText.getWindowToken(), 0);

        captionText.clearFocus();
        captionText.clearComposingText();

        captionText.setCursorVisible(false);

        // Moving focus to the container keeps the caption from holding focus, and onBackPressed
        // checks exactly that.
        mContainer.requestFocus();

        if (captionText.getText().toString().equalsIgnoreCase("") == true) {

            removeCaption();

        }

    }

    ArrayList<Pair<Path, Paint>> paths = new ArrayList<Pair<Path, Paint>>();

    boolean enableFullDrag = false;

    /**
     * Detaches the caption and restores the look a new caption starts with, so the next one begins
     * from state 0. It can run with the caption already detached, e.g. from stopEditText and then
     * again from the text button.
     */
    public void removeCaption() {

        enableFullDrag = false;

        captionState = 0;
        captionText.setX(0);
        captionText.setMaxLines(100);
        captionText.setGravity(Gravity.CENTER);
        captionText.setBackgroundColor(Color.parseColor("#99000000"));
        captionText.setTextColor(Color.WHITE);

        RelativeLayout captionArea = (RelativeLayout) findViewById(R.id.captionArea);
        InputMethodManager inputmgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputmgr.hideSoftInputFromWindow(captionText.getWindowToken(), 0);
        try {
            // Any exception from removing the view is only logged.
            captionArea.removeView(captionText);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    AlertDialog alertDialog;

    /**
     * Lists the .ttf files in the SaveMySnaps/Fonts folder on external storage, between a default
     * entry and a download entry, and applies the chosen typeface to the caption. If the folder is
     * missing, list() returns null, the loop throws, and the catch shows fonts_list_error instead
     * of the dialog.
     */
    public void openFontChooser() {

        final File fontsfolder = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Fonts");

        try {

            String[] fontfiles = fontsfolder.list();

            final ArrayList<String> fontarray = new ArrayList<String>();

            // The first entry clears the typeface back to the system font.
            fontarray.add(getString(R.string.default_font));

            for (String f : fontfiles) {

                if (f.endsWith(".ttf")) {

                    // Names are stored without the extension, and the row code adds it back to
                    // find the file.
                    fontarray.add(f.replace(".ttf", ""));

                }

            }

            fontarray.add(getString(R.string.download_fonts));

            // Each row carries its own click listener, which acts and then closes fontDialog,
            // instead of using the ListView's item listener. Special rows are recognised by
            // comparing their label text.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1, fontarray) {

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                    TextView text2 = (TextView) view.findViewById(android.R.id.text2);

                    if (fontarray.get(position).equals(getString(R.string.default_font))) {

                        text1.setText(R.string.default_font);
                        text1.setTypeface(null);

                        text2.setText(R.string.use_system_font);

                        view.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                captionText.setTypeface(null);
                                fontDialog.dismiss();
                            }
                        });

                    } else if (fontarray.get(position).equals(getString(R.string.download_fonts))) {

                        text1.setText(R.string.download_fonts);
                        text1.setTypeface(null);

                        text2.setText(R.string.get_more_fonts);

                        view.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                fontDialog.dismiss();
                                Intent FontsIntent = new Intent(EditorActivity.this, FontsActivity.class);
                                startActivity(FontsIntent);
                            }
                        });

                    } else {

                        String name = fontarray.get(position).replace(".ttf", "");
                        final File fontFile = new File(fontsfolder, fontarray.get(position) + ".ttf");
                        // A font row loads its typeface from the file each time the row is drawn,
                        // so its name is shown in that font.
                        final Typeface font = Typeface.createFromFile(fontFile);

                        text1.setText(name);
                        text1.setTypeface(font);

                        text2.setText(name);

                        view.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                captionText.setTypeface(font);
                                fontDialog.dismiss();

                            }
                        });
                    }

                    return view;
                }
            };

            ListView listView = new ListView(this);
            listView.setAdapter(adapter);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(listView);
            alertDialogBuilder.setCancelable(true);

            fontDialog = alertDialogBuilder.create();
            fontDialog.show();

        } catch (Exception e) {
            Toast.makeText(this, R.string.fonts_list_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * The picker always starts from white rather than the caption's current colour, and the choice
     * sets only the text colour.
     */
    public void openFontColourChooser() {

        HSVColorPickerDialog cpd = new HSVColorPickerDialog(this, Color.WHITE, new HSVColorPickerDialog.OnColorSelectedListener() {

            @Override
            public void colorSelected(Integer color) {
                captionText.setTextColor(color);
            }

        });

        cpd.setTitle(R.string.action_select_colour);
        cpd.show();

    }

    /**
     * Sets the caption background to the picked colour, then lowers its alpha.
     */
    public void openCaptionBackgroundColourChooser() {

        HSVColorPickerDialog cpd = new HSVColorPickerDialog(this, Color.WHITE, new HSVColorPickerDialog.OnColorSelectedListener() {

            @Override
            public void colorSelected(Integer color) {
                captionText.setBackgroundColor(color);
                // getBackground() returns the drawable that setBackgroundColor just set, so the
                // alpha must come after it; 153 out of 255 is 0.6.
                captionText.getBackground().setAlpha(153); // 0.6 opacity
            }

        });

        cpd.setTitle(R.string.action_select_colour);
        cpd.show();

    }

    /**
     * Offers the drawing modes by label, and the choice is matched back by comparing label
     * strings, so each label must be distinct. The last entry only shows an information dialog.
     */
    public void openDrawingEffectChooser() {

        final ArrayList<String> drawingarray = new ArrayList<String>();
        drawingarray.add(getString(R.string.mode_normal));
        drawingarray.add(getString(R.string.mode_rainbow));
        drawingarray.add(getString(R.string.mode_bumblebee));
        drawingarray.add(getString(R.string.mode_christmas));
        drawingarray.add(getString(R.string.mode_more));

        final CharSequence[] drawingeffects = drawingarray.toArray(new CharSequence[drawingarray.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_choose_drawing_effect);
        builder.setItems(drawingeffects, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                if (drawingeffects[item].equals(getString(R.string.mode_normal))) {

                    mDrawingView.enableNormalMode();
                    Toast.makeText(EditorActivity.this, R.string.mode_normal_enabled, Toast.LENGTH_SHORT).show();

                } else if (drawingeffects[item].equals(getString(R.string.mode_rainbow))) {

                    mDrawingView.enableRainbowMode();
                    Toast.makeText(EditorActivity.this, R.string.mode_rainbow_enabled, Toast.LENGTH_SHORT).show();

                } else if (drawingeffects[item].equals(getString(R.string.mode_bumblebee))) {

                    mDrawingView.enableBumbleBeeMode();
                    Toast.makeText(EditorActivity.this, R.string.mode_bumblebee_enabled, Toast.LENGTH_SHORT).show();

                } else if (drawingeffects[item].equals(getString(R.string.mode_christmas))) {

                    mDrawingView.enableChristmasMode();
                    Toast.makeText(EditorActivity.this, R.string.mode_christmas_enabled, Toast.LENGTH_SHORT).show();

                } else if (drawingeffects[item].equals(getString(R.string.mode_more))) {

                    // The OK button's listener is empty; the dialog closes by itself when the
                    // button is pressed.
                    new AlertDialog.Builder(new ContextThemeWrapper(EditorActivity.this, android.R.style.Theme_Holo_Light_Dialog))
                            .setTitle(R.string.drawing_effects)
                            .setMessage(R.string.more_drawing_effects_message)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                            .show();

                }

            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Sets a colour filter on the image view instead of changing adjustedBitmap, so later flips
     * and rotations keep it. The filter still reaches the output because save and send capture the
     * screen.
     */
    public void openPhotoFilterChooser() {
        final CharSequence[] items = {
                getString(R.string.effect_normal), getString(R.string.effect_black_white),
                getString(R.string.effect_invert), getString(R.string.effect_sepia)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_choose_effect);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals(getString(R.string.effect_normal))) {

                    // Normal removes any filter.
                    imageView.setColorFilter(null);
                    imageView.invalidate();

                } else if (items[item].equals(getString(R.string.effect_black_white))) {

                    imageView.setColorFilter(Filters.grayscale);
                    imageView.invalidate();

                } else if (items[item].equals(getString(R.string.effect_invert))) {

                    imageView.setColorFilter(Filters.invert);
                    imageView.invalidate();

                } else if (items[item].equals(getString(R.string.effect_sepia))) {

                    imageView.setColorFilter(Filters.sepia);
                    imageView.invalidate();

                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Captures the screen for sending. onPreExecute hides the tool bars, doInBackground draws the
     * window's decor view into a bitmap and writes it, and onPostExecute restores the bars and
     * opens SendActivity on success.
     */
    private class exportView extends AsyncTask<String, Void, Boolean> {

        Context mContext;
        String url;

        public exportView(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {

            editToolsTop.setVisibility(View.INVISIBLE);
            editToolsBottom.setVisibility(View.INVISIBLE);

            galleryTools.setVisibility(View.INVISIBLE);

        }

        protected void onProgressUpdate(Void... progress) {

        }

        /**
         * url is set before writing so onPostExecute can pass the path on.
         */
        protected Boolean doInBackground(String... params) {

            View v = getWindow().getDecorView();

            Canvas c = new Canvas();

            // The bitmap matches the decor view's size, so the capture covers the full window at
            // screen resolution.
            Bitmap bmp = Bitmap.createBitmap(1 * v.getWidth(), 1 * v.getHeight(), Bitmap.Config.ARGB_8888);
            c.setBitmap(bmp);
            c.scale(1, 1);

            // Drawing the decor view renders the image, drawing pad and caption together, so the
            // output matches the screen minus the hidden bars.
            v.draw(c);

            // The capture is turned to match the orientation the display reports: 90° for
            // landscape and 270° for reverse landscape.
            if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                Matrix m = new Matrix();
                m.postRotate(90);
                adjustedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                bmp = adjustedBitmap;
                adjustedBitmap = null;
            } else if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                Matrix m = new Matrix();
                m.postRotate(270);
                adjustedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                bmp = adjustedBitmap;
                adjustedBitmap = null;
            }

            try {

                File cacheFolder = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Cache");
                // The cache name is the session file name plus a .nomedia suffix, and it is
                // rewritten on every send from this session.
                File cacheFile = new File(cacheFolder, filename + ".nomedia");
                cacheFile.getParentFile().mkdirs();
                url = cacheFile.getAbsolutePath();

                FileOutputStream cacheOut = new FileOutputStream(cacheFile);

                // Written as JPEG at quality 92.
                bmp.compress(Bitmap.CompressFormat.JPEG, 92, cacheOut);
                cacheOut.close();

                // With "savesentsnaps" on, a copy goes to SaveMySnaps/Sent under the plain session
                // name and is passed to functions.scanFile.
                Boolean savesentsnaps = settings.getBoolean("savesentsnaps", false);

                if (savesentsnaps == true) {
                    File sentFolder = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Sent");
                    File sentFile = new File(sentFolder, filename);
                    sentFile.getParentFile().mkdirs();

                    try {
                        Helper.copy(cacheFile, sentFile);
                        functions.scanFile(EditorActivity.this, sentFile);
                    } catch (IOException e) {
                        // Toasts must be shown on the UI thread, so the copy failure is posted
                        // there from the background thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(EditorActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

            } catch (IOException e) {
                // Only failure to open or close the output file reports failure. A failed Sent
                // copy shows its own message, and the send still goes ahead.
                e.printStackTrace();
                return false;
            }

            return true;

        }

        protected void onPostExecute(Boolean result) {

            editToolsTop.setVisibility(View.VISIBLE);
            editToolsBottom.setVisibility(View.VISIBLE);

            galleryTools.setVisibility(View.VISIBLE);

            // On success SendActivity receives the time as a string and the cache file path. On
            // failure only a message is shown, and the editor stays open.
            if (result) {

                Intent SendIntent = new Intent(EditorActivity.this, SendActivity.class);
                SendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                SendIntent.putExtra("time", String.valueOf(time));
                SendIntent.putExtra("url", url);
                startActivity(SendIntent);

            } else {

                Toast.makeText(EditorActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();

            }

        }

    }

    /**
     * Saves the same kind of screen capture as exportView, but into the SaveMySnaps folder under a
     * new file name each time, then shows whether it worked.
     */
    private class saveView extends AsyncTask<String, Void, Boolean> {

        Context mContext;
        String url;

        public saveView(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {

            editToolsTop.setVisibility(View.INVISIBLE);
            editToolsBottom.setVisibility(View.INVISIBLE);

            galleryTools.setVisibility(View.INVISIBLE);

        }

        protected void onProgressUpdate(Void... progress) {

        }

        protected Boolean doInBackground(String... params) {

            View v = getWindow().getDecorView();

            Canvas c = new Canvas();

            Bitmap bmp = Bitmap.createBitmap(1 * v.getWidth(), 1 * v.getHeight(), Bitmap.Config.ARGB_8888);
            c.setBitmap(bmp);
            c.scale(1, 1);

            v.draw(c);

            if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                Matrix m = new Matrix();
                m.postRotate(90);
                adjustedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                bmp = adjustedBitmap;
                adjustedBitmap = null;
            } else if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                Matrix m = new Matrix();
                m.postRotate(270);
                adjustedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                bmp = adjustedBitmap;
                adjustedBitmap = null;
            }

            try {

                // A new name is built for each save from functions.getMyUsername and
                // functions.uuidString.
                String saved_filename = functions.getMyUsername(EditorActivity.this) + "_" + functions.uuidString() + ".jpg";

                File directory = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/");
                File file = new File(directory, saved_filename);
                file.getParentFile().mkdirs();
                url = file.getAbsolutePath();

                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 92, out);
                out.close();

                functions.scanFile(EditorActivity.this, file);

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;

        }

        /**
         * Restores the tool bars and reports success or failure; the editor stays open either way.
         */
        protected void onPostExecute(Boolean result) {

            editToolsTop.setVisibility(View.VISIBLE);
            editToolsBottom.setVisibility(View.VISIBLE);

            galleryTools.setVisibility(View.VISIBLE);

            if (result) {
                Toast.makeText(EditorActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(EditorActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Returns the current orientation as an ActivityInfo constant for devices whose natural
     * orientation is either portrait or landscape. A device counts as portrait-natural when
     * rotation 0 or 180 shows a tall screen, or 90 or 270 a wide one. A portrait-natural phone at
     * ROTATION_90 showing 1920 by 1080 gives LANDSCAPE, while a landscape-natural tablet at
     * ROTATION_90 shows a tall screen and gives PORTRAIT. A square display falls to the
     * landscape-natural branch.
     */
    private int getScreenOrientation() {

        final int rotation = getWindowManager().getDefaultDisplay().getRotation();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int orientation;

        // Devices whose natural orientation is portrait
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
            switch (rotation) {
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                Log.e("EditorActivity", "Unknown screen orientation. Defaulting to portrait.");
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            }
        } else {
            // Landscape-natural devices: rotation 0 is landscape, and each quarter turn moves one
            // step through portrait, reverse landscape and reverse portrait.
            switch (rotation) {
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Surface.ROTATION_270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                Log.e("EditorActivity", "Unknown screen orientation. Defaulting to landscape.");
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            }
        }

        return orientation;
    }

    /**
     * Largest side, in pixels, that decodeFile aims for when it picks a sample size.
     */
    int IMAGE_MAX_SIZE = 1920;

    /**
     * Reads the file twice to limit memory: first only its bounds, then its pixels with a sample
     * size chosen from those bounds. Returns null when the file cannot be opened or read, or when
     * BitmapFactory cannot decode it.
     */
    private Bitmap decodeFile(File f) {
        Bitmap b = null;

        try {

            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            // Power-of-two sample size that keeps both sides within IMAGE_MAX_SIZE
            int scale = 1;
            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                // The exponent is the base-0.5 logarithm of the ratio, rounded up. For a 4000 by
                // 3000 image, 1920/4000 = 0.48, which gives about 1.06 and rounds up to 2, so the
                // sample size is 4 and the decode is 1000 by 750. At exactly 3840 the exponent is
                // 1, and the result is 1920.
                scale = (int) Math.pow(2, (int) Math.ceil(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // The first stream was closed, so a new one is opened for the full decode.
            fis = new FileInputStream(f);

            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();

        } catch (Exception e) {
            e.printStackTrace();
            b = null;
        }

        return b;
    }

    /**
     * Asks before leaving: Exit returns to MainActivity, and Cancel just closes the dialog.
     */
    public void askDestroy() {

        CustomDialog.Builder builder = new CustomDialog.Builder(this);

        builder.titleText(R.string.title_exit_editor);

        builder.setContent(R.string.exit_editor_photo);

        builder.setPositiveButton(R.string.button_exit, new DialogClickListener() {

            @Override
            public void onClick() {
                Intent MainIntent = new Intent(EditorActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK replaces the whole task with MainActivity, so back from
                // there does not return to the editor.
                MainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(MainIntent);
                finish();
            }

        });

        builder.setNegativeButton(R.string.button_cancel, null);

        CustomDialog customDialog = builder.build();
        customDialog.show();
    }

    /**
     * When true, the caption can also be dragged sideways; a new caption sets it to false.
     */
    boolean horizontalCaption = false;

}
