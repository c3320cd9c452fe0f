/*
 * Lets the user decorate a local video with a caption and freehand drawing, then either copy the
 * raw video to storage or package it for sending. onCreate turns away web URLs, starts the video
 * looping and wires the toolbar buttons. The caption is an edit text made in code and attached to
 * the caption area on demand, while drawing is handed to a drawing view placed in the drawing pad.
 * Export snapshots the overlay layout on the UI thread, then a background task writes it as an
 * image, zips it with the source video in the cache folder and passes the zip path to the send
 * screen. captionState, enableFullDrag and variableTextSize are shared by the text button, the
 * caption touch handler, the size buttons and removeCaption.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norvira.AndroidLDialog.CustomDialog;
import com.norvira.AndroidLDialog.DialogClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Fields are package-visible and shared by the listeners built in onCreate and by the two
 * background tasks; exportView's doInBackground writes filename and zipFileUrl, and its
 * onPostExecute then reads zipFileUrl.
 */
@SuppressWarnings("deprecation")
public class VideoEditorActivity extends Activity {
    /**
     * Set by the export task to mediaId plus .mp4 and used as the name of the copy in the Sent
     * folder.
     */
    String filename;
    /**
     * Whole seconds of video, set once the player prepares; it stays 0 until then and goes to the
     * send screen as a string.
     */
    long videoDuration;
    RelativeLayout mContainer;
    VideoView videoView;

    Bitmap adjustedBitmap;
    AlertDialog alertDialog;
    RelativeLayout overlayLayout;
    /**
     * Default shared preferences, read by the export task for the savesentsnaps flag.
     */
    SharedPreferences settings;
    /**
     * Kept as a field so each font row's click listener can dismiss the dialog that holds it.
     */
    AlertDialog fontDialog;

    //Drawing
    Path mPath;
    Bitmap originalBitmap;
    Bitmap canvasBitmap;
    Canvas canvas;
    Paint paint;
    List<Point> points = new ArrayList<>();
    List<Integer> newLine = new ArrayList<>();
    AlertDialog stretchDialog;
    DrawingView mDrawingView;

    //Draw on touch
    int lastEvent;
    float downx = 0;
    float downy = 0;
    float upx = 0;
    float upy = 0;

    //Timer
    AlertDialog timeDialog;
    int time;

    //Pen
    ArrayList<Pair<Path, Paint>> paths = new ArrayList<Pair<Path, Paint>>();

    /**
     * Random uppercase UUID made once per activity instance; it names the cache zip, the overlay
     * image, the zip entries and the Sent copy, so every export from one screen reuses the same
     * names.
     */
    String mediaId;
    EditTextBackEvent captionText;
    int screenWidth, screenHeight;
    /**
     * Active caption style: 0 is the dark bar a new caption starts with, 1 to 5 are the styles the
     * text button cycles through, and the next press after 5 removes the caption.
     */
    int captionState;
    LinearLayout editToolsTop, editToolsBottom;
    LinearLayout galleryTools;
    String fileUrl;
    /**
     * When true the caption drags on both axes, otherwise only vertically; styles 2 to 5 turn it
     * on.
     */
    boolean enableFullDrag = false;
    ImageView imageView;
    /**
     * Both sizes are in sp, the unit setTextSize(float) takes.
     */
    float defaultTextSize, bigTextSize;
    /**
     * Current caption size in sp; the size buttons change it and each applied style resets it.
     */
    float variableTextSize = 0;
    /**
     * Absolute path of the zip, set only after the export task has written it.
     */
    String zipFileUrl;

    /**
     * Analytics tracking starts here and is paired with activityStop in onStop.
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
     * While the caption is on screen, Back only ends editing: it hides the keyboard and moves
     * focus to the container, without the empty-caption removal that stopEditText adds. Otherwise
     * it closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (captionText.isShown()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(captionText.getWindowToken(), 0);
            captionText.clearFocus();
            captionText.clearComposingText();
            captionText.setCursorVisible(false);
            mContainer.requestFocus();
        } else {
            this.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_video_editor, menu);
        return true;
    }

    /**
     * Handled items return true; any other id returns false so the framework can pass it on.
     */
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

            default:
                return false;
        }

    }

    public VideoEditorActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //No Titlebar and fullscreen and force portrait
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        CrashManager.registerExceptions(this);

        mediaId = UUID.randomUUID().toString().toUpperCase();

        // The window features requested above must be set before content is added, so they come
        // ahead of setContentView.
        setContentView(R.layout.activity_video_editor);
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        fileUrl = getIntent().getStringExtra("url");

        // A url extra with an http or https scheme is refused with a toast and a return to the
        // main screen; the return stops the rest of the setup from running.
        if (fileUrl.contains("https://") || fileUrl.contains("http://")) {

            Toast.makeText(VideoEditorActivity.this, R.string.web_files, Toast.LENGTH_SHORT).show();
            Intent MainIntent = new Intent(this, MainActivity.class);
            MainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            MainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(MainIntent);
            this.finish();
            return;
        }

        File videoFile = new File(fileUrl);
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping keeps the preview playing behind the editing tools.
                mp.setLooping(true);
                // getDuration is in milliseconds, and integer division truncates to whole seconds,
                // the value later sent as the "time" extra.
                videoDuration = videoView.getDuration() / 1000;
                Log.d("Video Duration", String.valueOf(videoDuration));
            }
        });
        videoView.setVideoURI(Uri.parse(videoFile.getPath()));
        videoView.requestFocus();
        videoView.start();

        ImageView cancelButton = (ImageView) findViewById(R.id.cancelButton);
        mContainer = (RelativeLayout) findViewById(R.id.container);
        overlayLayout = (RelativeLayout) findViewById(R.id.overlayLayer);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        // The caption is built in code and stays detached until the text button adds it to the
        // caption area.
        captionText = new EditTextBackEvent(this);
        captionText.setCursorVisible(true);
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // getTextSize returns pixels, so dividing by scaledDensity gives sp: 42 px at a
        // scaledDensity of 3 becomes 14 sp, which setTextSize later turns back into 42 px.
        defaultTextSize = (captionText.getTextSize() / scaledDensity);
        // setTextSize(float) takes sp, while sizes on screen are in pixels. Dividing by
        // scaledDensity turns 150 px into sp.
        bigTextSize = (150 / scaledDensity);
        variableTextSize = defaultTextSize;
        final RelativeLayout captionArea = (RelativeLayout) findViewById(R.id.captionArea);

        // When the drawing view asks for the caption to go, the listener routes the request to
        // removeCaption, so caption state is reset the same way as from the text button.
        mDrawingView = new DrawingView(this, captionText, mContainer);
        mDrawingView.setDrawViewCaptionListener(new DrawViewCaptionListener() {
            @Override
            public void onDoRemoveCaption() {
                removeCaption();
            }
        });
        // Needed so the export task can read this layout's drawing cache as the overlay image.
        overlayLayout.setDrawingCacheEnabled(true);

        editToolsTop = (LinearLayout) findViewById(R.id.edittoolsTop);
        editToolsBottom = (LinearLayout) findViewById(R.id.edittoolsBottom);
        galleryTools = (LinearLayout) findViewById(R.id.galleryTools);

        //Set clicklisteners for toplayer
        OnClickListener nothingClick = new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        };
        editToolsTop.setOnClickListener(nothingClick);
        editToolsBottom.setOnClickListener(nothingClick);
        galleryTools.setOnClickListener(nothingClick);

        ImageView decreaseSizeButton = (ImageView) findViewById(R.id.decreaseSizeButton);
        ImageView increaseSizeButton = (ImageView) findViewById(R.id.increaseSizeButton);
        ImageView menuButton = (ImageView) findViewById(R.id.menuButton);
        ImageView saveButton = (ImageView) findViewById(R.id.saveButton);

        decreaseSizeButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long press lowers the size by 25 only when it is above 25, so it stays above 0:
                // 30 becomes 5. At 20 it returns false, and releasing the press still counts as a
                // normal click that lowers the size by 1.
                if (variableTextSize > 25) {
                    variableTextSize = variableTextSize - 25;
                    captionText.setTextSize(variableTextSize);
                    return true;
                }
                return false;
            }
        });
        decreaseSizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lowers by 1 only while the size is above 1, so it never reaches 0 or below.
                if (variableTextSize > 1) {
                    variableTextSize = variableTextSize - 1;
                    captionText.setTextSize(variableTextSize);
                }
            }
        });

        increaseSizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cap is 1500 px expressed in sp.
                if (variableTextSize < (1500 / scaledDensity)) {
                    // At a scaledDensity of 3 the cap works out to 500 sp.
                    variableTextSize = variableTextSize + 1;
                    captionText.setTextSize(variableTextSize);
                }
            }
        });
        increaseSizeButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long press adds 25 at a time while the size is under the same cap.
                if (variableTextSize < (1500 / scaledDensity)) {
                    variableTextSize = variableTextSize + 25;
                    captionText.setTextSize(variableTextSize);
                    return true;
                }
                return false;
            }
        });

        RelativeLayout mDrawingPad = (RelativeLayout) findViewById(R.id.drawingPad);
        mDrawingPad.addView(mDrawingView);

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the menu inflated in onCreateOptionsMenu, the same one the overflow key
                // opens.
                openOptionsMenu();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving goes through a confirmation dialog instead of closing at once.
                askDestroy();
            }
        });

        ImageView drawButton = (ImageView) findViewById(R.id.drawButton);
        drawButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // initialize color picker dialog
                HSVColorPickerDialog cpd = new HSVColorPickerDialog(VideoEditorActivity.this, mDrawingView.getColor(), new HSVColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void colorSelected(Integer color) {
                        // Choosing a colour first switches the drawing view to normal mode, so any
                        // effect mode picked from the menu is turned off before the colour is
                        // applied.
                        mDrawingView.enableNormalMode();
                        Toast.makeText(VideoEditorActivity.this, R.string.mode_normal_enabled, Toast.LENGTH_SHORT).show();
                        mDrawingView.setColor(color);
                    }
                });
                cpd.setTitle(R.string.action_select_colour);
                cpd.show();
            }
        });
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing is ended first so the keyboard hides and an empty caption is removed;
                // the save task copies only the source video, so the caption and drawing are not
                // in the saved file.
                stopEditText();
                new saveView(VideoEditorActivity.this).execute();
            }
        });
        ImageView undoButton = (ImageView) findViewById(R.id.undoButton);
        undoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawingView.onClickUndo();
            }
        });
        final ImageView textButton = (ImageView) findViewById(R.id.textButton);
        textButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each press starts with vertical-only dragging; styles 2 to 5 turn full dragging
                // back on.
                enableFullDrag = false;

                // isShown is true only while the caption is attached and visible, so once
                // removeCaption detaches it the next press takes the else branch and starts again
                // at state 0.
                if (captionText.isShown()) {
                    stopEditText();
                    // An empty caption is detached here; the state still advances below, but the
                    // next press goes through the else branch, which resets every style.
                    if (captionText.getText().toString().equalsIgnoreCase("")) {
                        removeCaption();
                        variableTextSize = defaultTextSize;
                    }
                    // Presses step through states 1 to 5 and then 6: a new caption at 0 becomes 1,
                    // a translucent white bar with black text, and the sixth press after creation
                    // reaches 6 and removes it.
                    captionState = captionState + 1;
                    // Each style change puts the caption a third of the way down the caption area.
                    captionText.setY((captionArea.getHeight()) / 3);
                    if (captionState == 1) {
                        enableFullDrag = false;
                        captionText.setMaxLines(100);
                        captionText.setBackgroundColor(Color.parseColor("#99FFFFFF"));
                        captionText.setTextColor(Color.BLACK);
                        captionText.setTextSize(defaultTextSize);
                        variableTextSize = defaultTextSize;
                    } else if (captionState == 2) {
                        // Styles 2 to 5 are large borderless text limited to three lines, white
                        // and black in turn, with 4 and 5 left-aligned; X goes back to 0 because
                        // these styles can be dragged sideways.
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
                        // Past state 5 the caption is removed, which also sets captionState back
                        // to 0.
                        removeCaption();
                    }
                } else {
                    // A new caption is a full-width dark translucent bar with white, centred,
                    // default-size text a third of the way down the area.
                    captionState = 0;
                    RelativeLayout captionArea = (RelativeLayout) findViewById(R.id.captionArea);
                    captionText.setVisibility(View.VISIBLE);
                    captionText.setBackgroundColor(Color.parseColor("#99000000"));
                    captionText.setTextColor(Color.WHITE);
                    captionText.setTextSize(defaultTextSize);
                    variableTextSize = defaultTextSize;
                    captionText.setGravity(Gravity.CENTER);
                    captionText.setY((captionArea.getHeight()) / 3);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    captionText.setLayoutParams(params);

                    // Long press, text selection and the selection action mode are all turned off,
                    // so a long press or drag moves the caption instead of opening selection;
                    // returning false from onCreateActionMode stops that mode from starting.
                    captionText.setFocusableInTouchMode(true);
                    captionText.setLongClickable(false);
                    captionText.setTextIsSelectable(false);
                    captionText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            return false;
                        }

                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            return false;
                        }

                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            return false;
                        }

                        public void onDestroyActionMode(ActionMode mode) {
                        }
                    });
                    // Back from the keyboard ends editing through stopEditText, which also drops
                    // an empty caption.
                    captionText.setOnEditTextImeBackListener(new EditTextImeBackListener() {
                        @Override
                        public void onImeBack(EditTextBackEvent ctrl, String text) {
                            stopEditText();
                        }
                    });


                    // Dragging uses raw screen coordinates, so the deltas are not thrown off by
                    // the caption moving under the finger.
                    captionText.setOnTouchListener(new View.OnTouchListener() {
                        int prevX, prevY;
                        long startTime;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                // Returning false on down lets the edit text handle the press too,
                                // so a tap can still focus it.
                                case MotionEvent.ACTION_DOWN:
                                    startTime = System.currentTimeMillis();
                                    prevY = (int) event.getRawY();
                                    if (enableFullDrag) {
                                        prevX = (int) event.getRawX();
                                    }
                                    return false;
                                // Each move ends editing and shifts the caption by the change
                                // since the last event: a raw Y going from 400 to 430 moves it
                                // down 30 px.
                                case MotionEvent.ACTION_MOVE:
                                    stopEditText();
                                    captionText.setY(captionText.getY() + (int) event.getRawY() - prevY);
                                    if (enableFullDrag) {
                                        captionText.setX(captionText.getX() + (int) event.getRawX() - prevX);
                                    }
                                    prevY = (int) event.getRawY();
                                    if (enableFullDrag) {
                                        prevX = (int) event.getRawX();
                                    }
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    // A touch held longer than 300 ms is consumed; a shorter one
                                    // shows the cursor and leaves the switch to return false, so
                                    // the edit text handles it as a tap.
                                    if (System.currentTimeMillis() - startTime > 300) {
                                        return true;
                                    } else {
                                        captionText.setCursorVisible(true);
                                    }
                            }

                            return false;
                        }
                    });
                    // Added only after styling and listeners are set; the forced keyboard toggle
                    // and requestFocus then start editing on it.
                    captionArea.addView(captionText);
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    captionText.requestFocus();
                }

            }

        });

        ImageView sendButton = (ImageView) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopEditText();
                // stopEditText runs first so the hidden cursor, and the removal of an empty
                // caption, show in the overlay snapshot that onPreExecute takes.
                new exportView(VideoEditorActivity.this).execute();
            }
        });
    }
    /**
     * Ends caption editing by hiding the keyboard, clearing focus, composing text and the cursor,
     * and moving focus to the container; an empty caption is then detached. Called before save and
     * export and on every caption drag.
     */
    public void stopEditText() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(captionText.getWindowToken(), 0);
        captionText.clearFocus();
        captionText.clearComposingText();
        captionText.setCursorVisible(false);
        mContainer.requestFocus();
        if (captionText.getText().toString().equalsIgnoreCase("")) {
            removeCaption();
        }
    }

    /**
     * Restores the state-0 look and captionState, then detaches the caption; text size and
     * typeface are left unchanged. A failure in removeView is only logged.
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
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(captionText.getWindowToken(), 0);
        try {
            captionArea.removeView(captionText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the .ttf files in the Fonts folder on external storage, between a system-font entry
     * and a download entry. If that folder is missing, list() returns null, the loop throws, and
     * the catch shows an error toast.
     */
    public void openFontChooser() {
        final File fontsfolder = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Fonts");
        try {
            String[] fontfiles = fontsfolder.list();
            final ArrayList<String> fontarray = new ArrayList<String>();
            fontarray.add(getString(R.string.default_font));
            for (String f : fontfiles) {
                if (f.endsWith(".ttf")) {
                    // Entries lose their extension, so Title.ttf appears as Title; the row code
                    // adds .ttf back to find the file.
                    fontarray.add(f.replace(".ttf", ""));

                }
            }
            fontarray.add(getString(R.string.download_fonts));
            // Rows are told apart by their label text, not their position, and each row view gets
            // its own click listener that applies its choice and dismisses fontDialog.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1, fontarray) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                    TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                    if (fontarray.get(position).equals(getString(R.string.default_font))) {
                        text1.setText(R.string.default_font);
                        text1.setTypeface(null);
                        text2.setText(R.string.use_system_font);
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A null typeface puts the caption back on the default font.
                                captionText.setTypeface(null);
                                fontDialog.dismiss();
                            }
                        });
                    } else if (fontarray.get(position).equals(getString(R.string.download_fonts))) {
                        text1.setText(R.string.download_fonts);
                        text1.setTypeface(null);
                        text2.setText(R.string.get_more_fonts);
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fontDialog.dismiss();
                                Intent FontsIntent = new Intent(VideoEditorActivity.this, FontsActivity.class);
                                startActivity(FontsIntent);
                            }
                        });
                    } else {
                        String name = fontarray.get(position).replace(".ttf", "");
                        File fontFile = new File(fontsfolder, fontarray.get(position) + ".ttf");
                        // The typeface is loaded again each time the row is bound, and the same
                        // object is both shown in the row and applied to the caption.
                        final Typeface font = Typeface.createFromFile(fontFile);
                        text1.setText(name);
                        text1.setTypeface(font);
                        text2.setText(name);
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                captionText.setTypeface(font);
                                fontDialog.dismiss();
                            }
                        });
                    }
                    return view;
                }
            };
            final ListView listView = new ListView(this);
            listView.setAdapter(adapter);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(listView);
            alertDialogBuilder.setCancelable(true);
            // Stored before show so that row listeners, created later as rows are bound, can
            // dismiss it.
            fontDialog = alertDialogBuilder.create();
            fontDialog.show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.fonts_list_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public void openFontColourChooser() {
        // initialize color picker dialog
        HSVColorPickerDialog cpd = new HSVColorPickerDialog(this, Color.WHITE, new HSVColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void colorSelected(Integer color) {
                captionText.setTextColor(color);
            }
        });

        cpd.setTitle(R.string.action_select_colour);
        cpd.show();
    }

    public void openCaptionBackgroundColourChooser() {

        // initialize color picker dialog
        HSVColorPickerDialog cpd = new HSVColorPickerDialog(this, Color.WHITE, new HSVColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void colorSelected(Integer color) {
                captionText.setBackgroundColor(color);
                // setBackgroundColor replaces the background with a plain colour drawable; alpha
                // 153 is 0x99, so, like the #99 backgrounds the styles use, the chosen colour
                // shows at 60% opacity.
                captionText.getBackground().setAlpha(153);
            }
        });

        cpd.setTitle(R.string.action_select_colour);
        cpd.show();

    }

    public void openDrawingEffectChooser() {
        ArrayList<String> drawingarray = new ArrayList<String>();
        drawingarray.add(getString(R.string.mode_normal));
        drawingarray.add(getString(R.string.mode_rainbow));
        drawingarray.add(getString(R.string.mode_bumblebee));
        drawingarray.add(getString(R.string.mode_christmas));
        drawingarray.add(getString(R.string.mode_more));

        final CharSequence[] drawingeffects = drawingarray.toArray(new CharSequence[drawingarray.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_choose_drawing_effect);
        // The tapped label is compared with each string resource, so the labels must stay
        // distinct; the last entry only opens an information dialog whose OK button does nothing
        // more.
        builder.setItems(drawingeffects, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                if (drawingeffects[item].equals(getString(R.string.mode_normal))) {
                    mDrawingView.enableNormalMode();
                    Toast.makeText(VideoEditorActivity.this, R.string.mode_normal_enabled, Toast.LENGTH_SHORT).show();

                } else if (drawingeffects[item].equals(getString(R.string.mode_rainbow))) {
                    mDrawingView.enableRainbowMode();
                    Toast.makeText(VideoEditorActivity.this, R.string.mode_rainbow_enabled, Toast.LENGTH_SHORT).show();

                } else if (drawingeffects[item].equals(getString(R.string.mode_bumblebee))) {
                    mDrawingView.enableBumbleBeeMode();
                    Toast.makeText(VideoEditorActivity.this, R.string.mode_bumblebee_enabled, Toast.LENGTH_SHORT).show();

                } else if (drawingeffects[item].equals(getString(R.string.mode_christmas))) {
                    mDrawingView.enableChristmasMode();
                    Toast.makeText(VideoEditorActivity.this, R.string.mode_christmas_enabled, Toast.LENGTH_SHORT).show();
                } else if (drawingeffects[item].equals(getString(R.string.mode_more))) {
                    new AlertDialog.Builder(
                            new ContextThemeWrapper(VideoEditorActivity.this,
                                    android.R.style.Theme_Holo_Light_Dialog))
                            .setTitle(R.string.drawing_effects)
                            .setMessage(R.string.more_drawing_effects_message)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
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
     * Exit opens the main screen in a cleared task and closes the editor; Cancel is given no
     * listener.
     */
    public void askDestroy() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.titleText(R.string.title_exit_editor);
        builder.setContent(R.string.exit_editor_video);
        builder.setPositiveButton(R.string.button_exit, new DialogClickListener() {
            @Override
            public void onClick() {
                Intent MainIntent = new Intent(VideoEditorActivity.this, MainActivity.class);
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
     * Returns a video-sized bitmap with the overlay scaled to the video's width and centred
     * vertically. The video size is taken from the frame that MediaMetadataRetriever returns; if
     * reading fails, the catch leaves both dimensions at 0.
     */
    public Bitmap scaleOverlayToVideo(String videoFile, Bitmap overlayBitmap) {

        int videoWidth = 0;
        int videoHeight = 0;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(videoFile);
            Bitmap bmp = retriever.getFrameAtTime();
            videoHeight = bmp.getHeight();
            videoWidth = bmp.getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create a new bitmap the same size as the video
        Bitmap background =
                Bitmap.createBitmap(
                        videoWidth,
                        videoHeight,
                        Bitmap.Config.ARGB_8888);

        float originalWidth = overlayBitmap.getWidth();
        float originalHeight = overlayBitmap.getHeight();

        Canvas canvas = new Canvas(background);

        // The scale fits the width: a 1080 px wide overlay on a 720 px video gives 0.667.
        float scale = (float) videoWidth / originalWidth;

        float xTranslation = 0.0f;
        // This centres the scaled overlay vertically.
        float yTranslation = ((float) videoHeight - originalHeight * scale) / 2.0f;

        // preScale makes the scale apply before the translation, so the overlay is scaled about
        // the origin and then moved down: a 1080x1600 overlay on a 720x1280 video becomes
        // 720x1066.7 and shifts down (1280 - 1066.7) / 2 = 106.7 px.
        Matrix transformation = new Matrix();
        transformation.postTranslate(xTranslation, yTranslation);
        transformation.preScale(scale, scale);

        Paint paint = new Paint();
        // Filtering smooths the bitmap as it is scaled.
        paint.setFilterBitmap(true);

        canvas.drawBitmap(overlayBitmap, transformation, paint);

        return background;
    }

    //Save to sd
    private class saveView extends AsyncTask<String, String, Boolean> {
        private ProgressDialog dialog;
        Context mContext;
        String url;

        public saveView(Context mContext) {
            this.mContext = mContext;
        }

        /**
         * Copies the source video unchanged into the app's folder on external storage, under a new
         * name made of two helper results joined by an underscore, then passes it to the scan
         * helper. An IOException from the copy and any other exception both return false.
         */
        protected Boolean doInBackground(String... params) {
            try {
                String saved_filename = functions.getMyUsername(VideoEditorActivity.this) + "_" + functions.uuidString() + ".mp4";

                publishProgress(getString(R.string.saving));

                File saveDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/");
                File savedFile = new File(saveDir, saved_filename);

                try {
                    Helper.copy(new File(fileUrl), savedFile);
                    functions.scanFile(VideoEditorActivity.this, savedFile);
                } catch (IOException e) {
                    return false;
                }

                return true;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        /**
         * Runs on the UI thread: closes the progress dialog, ignoring any failure to dismiss it,
         * shows the toolbars hidden in onPreExecute again and reports the result.
         */
        protected void onPostExecute(Boolean success) {
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    // nothing
                }
            }

            editToolsTop.setVisibility(View.VISIBLE);
            editToolsBottom.setVisibility(View.VISIBLE);

            if (success) {

                Toast.makeText(VideoEditorActivity.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();

            } else {

                Toast.makeText(VideoEditorActivity.this, getString(R.string.action_failed_save), Toast.LENGTH_SHORT).show();

            }
        }

        /**
         * Hides the toolbars while saving and shows a progress dialog that an outside touch can't
         * close and that onProgressUpdate retitles.
         */
        protected void onPreExecute() {

            editToolsTop.setVisibility(View.INVISIBLE);
            editToolsBottom.setVisibility(View.INVISIBLE);

            dialog = new ProgressDialog(
                    new ContextThemeWrapper(VideoEditorActivity.this, android.R.style.Theme_Holo_Light_Dialog)
            );
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCanceledOnTouchOutside(false);
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }

        /**
         * Shows the latest publishProgress text; only the first argument is used.
         */
        protected void onProgressUpdate(String... message) {
            super.onProgressUpdate(message);
            if (dialog != null && dialog.isShowing()) {
                dialog.setMessage(message[0]);
            }
        }
    }

    //Export to zip and open send screen
    private class exportView extends AsyncTask<String, String, Boolean> {
        private ProgressDialog dialog;
        Context mContext;
        String url;
        /**
         * Copy of the overlay's drawing cache, taken on the UI thread in onPreExecute and
         * compressed in doInBackground.
         */
        Bitmap overlay;

        public exportView(Context mContext) {
            this.mContext = mContext;
        }

        /**
         * Writes the overlay image and the zip into the Cache folder, both named from mediaId. The
         * zip holds two entries, overlay and media, each named with a fixed prefix, a tilde and
         * the mediaId; the zip is built in memory and written in one call. Any exception returns
         * false.
         */
        protected Boolean doInBackground(String... params) {
            try {
                filename = mediaId + ".mp4";

                publishProgress(getString(R.string.creating_zip));


                File cacheDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Cache");
                File zipFile = new File(cacheDir, mediaId + ".zip");
                // Creates the Cache folder, with its parents, before the overlay image and the zip
                // are written into it.
                zipFile.getParentFile().mkdirs(); // creates the directory.

                //Save overlay temp file to system
                File overlayFile = new File(cacheDir, mediaId + ".jpg.nomedia");

                String overlayfileUrl = overlayFile.getAbsolutePath();
                FileOutputStream out = new FileOutputStream(overlayfileUrl);
                publishProgress(getString(R.string.compressing_canvas));
                // PNG keeps the alpha channel of the overlay copy.
                overlay.compress(Bitmap.CompressFormat.PNG, 92, out);
                out.close();

                publishProgress(getString(R.string.exporting_video));

                // Create the ZIP file
                ZipArchive ziparchive = new ZipArchive();
                ziparchive.add("overlay~Snapchat-" + mediaId, overlayfileUrl);
                ziparchive.add("media~Snapchat-" + mediaId, fileUrl);
                ziparchive.closeZip();
                byte[] zipBytes = ziparchive.getBytes();

                //Write zipfile to cache folder on sdcard.
                FileOutputStream zipOut = new FileOutputStream(zipFile.getAbsolutePath());
                zipOut.write(zipBytes, 0, zipBytes.length);
                zipOut.close();

                // Off by default; when it is on, the source video is also copied to the Sent
                // folder under filename.
                Boolean savesentsnaps = settings.getBoolean("savesentsnaps", false);

                //Auto-export to SaveMySnaps/Sent Folder
                if (savesentsnaps) {
                    //Sent Snaps
                    File sentDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Sent");
                    File sentFile = new File(sentDir, filename);
                    sentFile.getParentFile().mkdirs(); // creates the directory.

                    // A failed copy to Sent only shows a toast; the export itself still succeeds.
                    try {
                        Helper.copy(new File(fileUrl), sentFile);
                        functions.scanFile(VideoEditorActivity.this, sentFile);
                    } catch (IOException e) {
                        // Toasts must be shown from the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(VideoEditorActivity.this, getString(R.string.action_failed_autosave), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                //Link zipfile
                zipFileUrl = zipFile.getAbsolutePath();
                // zipFileUrl is assigned just before this, so onPostExecute reads it only after
                // the zip has been written.
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        /**
         * On success the send screen gets the zip path, flags marking it as a video zip and the
         * duration, and the editor closes; on failure the toolbars come back and an error toast
         * shows.
         */
        protected void onPostExecute(Boolean success) {
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    // nothing
                }
            }

            //Show buttons again
            editToolsTop.setVisibility(View.VISIBLE);
            editToolsBottom.setVisibility(View.VISIBLE);
            galleryTools.setVisibility(View.VISIBLE);

            if (success) {

                //Go to video send screen
                Intent SendIntent = new Intent(VideoEditorActivity.this, SendActivity.class);
                SendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // videoDuration is whole seconds, so a 12800 ms clip is sent as "12".
                SendIntent.putExtra("time", String.valueOf(videoDuration));
                SendIntent.putExtra("isvideo", true);
                SendIntent.putExtra("url", zipFileUrl);
                SendIntent.putExtra("iszip", true);

                startActivity(SendIntent);
                editToolsTop.setVisibility(View.VISIBLE);
                editToolsBottom.setVisibility(View.VISIBLE);
                finish();

            } else {
                Toast.makeText(VideoEditorActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * On the UI thread, before doInBackground starts, it hides the three toolbars, copies the
         * overlay and shows the progress dialog.
         */
        protected void onPreExecute() {
            editToolsTop.setVisibility(View.INVISIBLE);
            editToolsBottom.setVisibility(View.INVISIBLE);
            galleryTools.setVisibility(View.INVISIBLE);
            // getDrawingCache only returns a bitmap because drawing cache was enabled on
            // overlayLayout in onCreate; the copy is what doInBackground compresses.
            overlay = overlayLayout.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);

            dialog = new ProgressDialog(
                    new ContextThemeWrapper(VideoEditorActivity.this, android.R.style.Theme_Holo_Light_Dialog)
            );
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCanceledOnTouchOutside(false);
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }

        /**
         * Shows the latest publishProgress text; only the first argument is used.
         */
        protected void onProgressUpdate(String... message) {
            super.onProgressUpdate(message);
            if (dialog != null && dialog.isShowing()) {
                dialog.setMessage(message[0]);
            }
        }
    }
}
