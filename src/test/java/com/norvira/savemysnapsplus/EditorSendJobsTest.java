package com.norvira.savemysnapsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import org.robolectric.shadows.ShadowAlertDialog;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.assertSame;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSendJobsTest {


    // job 13: gallery photo → photo editor (main closes); video → video editor; over 2.5 MB refused
    @Test
    public void galleryPickOpensTheEditors() throws Exception {
        MainActivity main = start();
        File video = bytes(new File(root(), "Cache/small.mp4"), 1024 * 1024);
        Intent videoEditor = pick(main, R.id.rightButton, video);
        assertEquals(VideoEditorActivity.class.getName(), videoEditor.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), videoEditor.getStringExtra("url"));

        bytes(video, 2900 * 1000);
        assertNull(pick(main, R.id.rightButton, video));
        assertEquals(main.getString(R.string.video_size_exceeded), ShadowToast.getTextOfLatestToast());

        File photo = jpeg(new File(root(), "Cache/picked.jpg"), 40, 30);
        Intent editor = pick(main, R.id.leftButton, photo);
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), editor.getStringExtra("url"));
        assertTrue(editor.hasExtra("saved"));
        assertTrue(main.isFinishing());
    }

    // job 14: the system camera writes to the path it was given; the editor opens that photo, turned 90°
    @Test
    public void systemCameraPhotoOpensTheEditor() throws Exception {
        MainActivity main = start();
        // the phone's media store, as far as the capture intent needs it: a scanned file keeps its own Uri
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        camera(main).findViewById(R.id.cameraButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        File photo = jpeg(new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40, 30);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(photo.getAbsolutePath(), intent.getStringExtra("url"));
        assertTrue(main.isFinishing());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }

    // job 15: the in-app camera hands its photo to the editor, marked in-app, and front-camera from the front one
    @Test
    public void inAppCameraOpensTheEditor() throws Exception {
        MainActivity main = start();
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        camera(main).findViewById(R.id.cameraActivityButton).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());

        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        cam.findViewById(R.id.take_photo).performClick();
        Intent taken = shadowOf(cam).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), taken.getComponent().getClassName());
        assertTrue(new File(taken.getStringExtra("url")).exists());
        assertTrue(taken.hasExtra("inappcamera"));
        assertFalse(taken.hasExtra("frontcamera"));
        assertTrue(cam.isFinishing());

        cam = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        cam.findViewById(R.id.switch_camera).performClick();
        cam.findViewById(R.id.take_photo).performClick();
        taken = shadowOf(cam).getNextStartedActivity();
        assertTrue(taken.hasExtra("inappcamera"));
        assertTrue(taken.hasExtra("frontcamera"));
    }

    // job 27: rotate, flip, stretch, filter and timer; Send captures the screen as edited and opens the send screen
    @Test
    public void photoEditorEditsAndSends() throws Exception {
        MainActivity main = start();
        EditorActivity editor = openEditor(main);
        ImageView image = (ImageView) editor.findViewById(R.id.imageView);
        assertTrue(menu(editor, R.id.action_flip_horizontal).isChecked());
        assertEquals(BLUE, shown(image).getPixel(5, 15));
        editor.findViewById(R.id.rotateButton).performClick();
        assertEquals(30, shown(image).getWidth());
        assertEquals(BLUE, shown(image).getPixel(15, 5));
        assertTrue(menu(editor, R.id.action_stretch_photo).isChecked());
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        assertFalse(menu(editor, R.id.action_stretch_photo).isChecked());
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
        String[] filters = {null, "grayscale", "invert", "sepia"};
        for (int i = 3; i >= 0; i--) {
            menu(editor, R.id.action_filters);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            assertEquals(i == 0 ? null : Filters.class.getField(filters[i]).get(null), image.getColorFilter());
        }
        menu(editor, R.id.action_filters);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        editor.findViewById(R.id.timeButton).performClick();
        NumberPicker picker = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker);
        assertEquals(1, picker.getMinValue());
        assertEquals(10, picker.getMaxValue());
        picker.setValue(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.setButton).performClick();
        assertEquals("3", ((TextView) editor.findViewById(R.id.timeText)).getText().toString());

        editor.findViewById(R.id.sendButton).performClick();
        AppHost.settle();
        Intent send = shadowOf(editor).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("3", send.getStringExtra("time"));
        Bitmap sent = decode(new File(send.getStringExtra("url")));
        assertEquals(editor.getWindow().getDecorView().getWidth(), sent.getWidth());
        assertClose(0xFFFFFF33, sent.getPixel(160, 100)); // the blue half, inverted
        assertEquals("3", ((TextView) openEditor(start()).findViewById(R.id.timeText)).getText().toString());
    }

    // job 27: draw in a chosen colour, in each drawing mode, and undo stroke by stroke
    @Test
    public void photoEditorDrawsAndUndoes() throws Exception {
        EditorActivity editor = openEditor(start());
        View pad = ((ViewGroup) editor.findViewById(R.id.drawingPad)).getChildAt(0);
        editor.findViewById(R.id.drawButton).performClick();
        chooseColour(120);
        stroke(pad, 20);
        assertEquals(0xFF00FF00, pixel(pad, 40, 20));
        int[][] modes = {{}, {}, {Color.YELLOW, Color.BLACK}, {Color.RED, Color.GREEN}};
        for (int mode = 1; mode <= 3; mode++) {
            menu(editor, R.id.action_drawing_effects);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
            stroke(pad, 20 + 40 * mode);
            int a = pixel(pad, 28, 20 + 40 * mode), b = pixel(pad, 44, 20 + 40 * mode);
            assertTrue(a != b && a != 0xFF00FF00 && b != 0);
            if (mode > 1) {
                assertTrue(modes[mode][0] == a || modes[mode][1] == a);
            }
        }
        for (int mode = 3; mode >= 0; mode--) {
            editor.findViewById(R.id.undoButton).performClick();
            assertEquals(0, pixel(pad, 40, 20 + 40 * mode));
            assertTrue(mode == 0 || pixel(pad, 40, 20) != 0);
        }
        editor.findViewById(R.id.undoButton).performClick();
        assertEquals(editor.getString(R.string.undo_nothing), ShadowToast.getTextOfLatestToast());
    }

    // job 27: a caption through its styles, dragged, resized, in a font from the fonts folder
    @Test
    public void photoEditorCaption() throws Exception {
        EditorActivity editor = openEditor(start());
        copy(new File("stubs/standin/webhost/fonts/DejaVuSerif.ttf"), new File(root(), "Fonts/DejaVuSerif.ttf"));
        ViewGroup area = (ViewGroup) editor.findViewById(R.id.captionArea);
        editor.findViewById(R.id.textButton).performClick();
        EditText caption = (EditText) area.getChildAt(0);
        assertTrue(caption.hasFocus());
        caption.setText("hello");
        Dialog before = ShadowDialog.getLatestDialog();
        editor.onBackPressed();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(caption.hasFocus());
        float size = caption.getTextSize();
        editor.findViewById(R.id.increaseSizeButton).performClick();
        assertTrue(caption.getTextSize() > size);
        int[] backgrounds = {0x99FFFFFF, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT};
        int[] colours = {Color.BLACK, Color.WHITE, Color.BLACK, Color.WHITE, Color.BLACK};
        for (int style = 0; style < 5; style++) {
            editor.findViewById(R.id.textButton).performClick();
            assertEquals(backgrounds[style], ((ColorDrawable) caption.getBackground()).getColor());
            assertEquals(colours[style], caption.getCurrentTextColor());
        }
        assertEquals(Gravity.LEFT, caption.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        float x = caption.getX(), y = caption.getY();
        long t = SystemClock.uptimeMillis();
        caption.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        caption.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 60, 0));
        assertEquals(x + 30, caption.getX(), 0.5);
        assertEquals(y + 50, caption.getY(), 0.5);

        menu(editor, R.id.action_font);
        ListView fonts = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        View serif = fonts.getAdapter().getView(1, null, fonts);
        serif.performClick();
        assertNotNull(caption.getTypeface());
        assertSame(((TextView) serif.findViewById(android.R.id.text1)).getTypeface(), caption.getTypeface());
        editor.findViewById(R.id.textButton).performClick();
        assertEquals(0, area.getChildCount());
    }
    // --- helpers ---

    private static File root() {
        return new File(Environment.getExternalStorageDirectory(), "SaveMySnaps");
    }

    private static MainActivity start() throws Exception {
        AppHost.up();
        return AppHost.logIn(AppHost.launch());
    }

    private static final int RED = 0xFFCC0000, BLUE = 0xFF0000CC;

    /** A photo (left half red, right half blue) picked from the gallery on the camera page; gives the editor it opens. */
    private static EditorActivity openEditor(MainActivity main) throws Exception {
        File file = new File(root(), "Cache/picked.jpg");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BLUE);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, 20, 30);
        canvas.drawColor(RED);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, pick(main, R.id.leftButton, file)).setup().get();
        AppHost.settle();
        return editor;
    }

    /** Taps the menu button, then the item; gives the item. */
    private static MenuItem menu(Activity activity, int id) {
        activity.findViewById(R.id.menuButton).performClick();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        activity.onOptionsItemSelected(item);
        return item;
    }

    /** Sets the hue slider of the colour picker on screen, then OK. */
    private static void chooseColour(int hue) throws Exception {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        all(picker.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(hue);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    /** A finger stroke from x 20 to 180 along y, in 4-pixel moves. */
    private static void stroke(View view, int y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int x = 24; x <= 180; x += 4) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 180, y, 0));
    }

    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static Bitmap shown(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static void assertClose(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >>> shift) & 0xFF, (actual >>> shift) & 0xFF, 12);
        }
    }

    private static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static File copy(File from, File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    private static View camera(MainActivity main) {
        return ((MainActivity) main).cameraFragment.getView();
    }

    /** Taps the gallery button, the photo or video choice, and returns the picked file; gives the intent started next. */
    private static Intent pick(MainActivity main, int choice, File file) throws Exception {
        camera(main).findViewById(R.id.galleryButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppHost.settle();
        return shadowOf(main).getNextStartedActivity();
    }

    public static class MediaStand extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    private static File bytes(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }
}
