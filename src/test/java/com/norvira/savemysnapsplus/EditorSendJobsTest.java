package com.norvira.savemysnapsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.VideoView;
import com.habosa.javasnap.Snapchat;
import com.habosa.javasnap.server.SnapServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import org.robolectric.shadows.ShadowVideoView;
import java.util.Arrays;
import java.util.zip.ZipFile;
import static org.junit.Assert.assertArrayEquals;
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
    // job 28: Save writes the photo as edited to the saved folder
    @Test
    public void photoEditorSaves() throws Exception {
        EditorActivity editor = openEditor(start());
        menu(editor, R.id.action_filters);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        editor.findViewById(R.id.saveButton).performClick();
        AppHost.settle();
        assertEquals(editor.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        File[] saved = root().listFiles((dir, name) -> name.matches("alice_.*\\.jpg"));
        assertEquals(1, saved.length);
        assertClose(0xFF3D3D3D, decode(saved[0]).getPixel(80, 235)); // the red half, in black and white
    }

    // job 29: Cancel and Back ask first; Exit opens a fresh main screen
    @Test
    public void photoEditorAsksBeforeLeaving() throws Exception {
        EditorActivity editor = openEditor(start());
        editor.findViewById(R.id.cancelButton).performClick();
        assertTrue(AppHost.texts(AppHost.screen(editor)).contains(editor.getString(R.string.exit_editor_photo)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_cancel).performClick();
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_confirm).performClick();
        Intent main = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(editor.isFinishing());
    }

    // "save sent snaps": Send keeps a copy in the sent folder; when the copy fails it says so and the send goes on
    @Test
    public void sentSnapCopyIsKept() throws Exception {
        MainActivity main = start();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("savesentsnaps", true).commit();
        EditorActivity editor = openEditor(main);
        Intent send = export(editor);
        File sent = new File(root(), "Sent/" + new File(send.getStringExtra("url")).getName().replace(".nomedia", ""));
        assertArrayEquals(Files.readAllBytes(new File(send.getStringExtra("url")).toPath()), Files.readAllBytes(sent.toPath()));

        delete(new File(root(), "Sent"));
        bytes(new File(root(), "Sent"), 1);
        assertEquals(SendActivity.class.getName(), export(editor).getComponent().getClassName());
        assertEquals(editor.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
    }

    // job 30: the video loops; drawing and caption make the overlay; Send zips overlay and video for the send screen
    @Test
    public void videoEditorSendsTheZip() throws Exception {
        MainActivity main = start();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("savesentsnaps", true).commit();
        File video = bytes(new File(root(), "Cache/clip.mp4"), 5000);
        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, pick(main, R.id.rightButton, video)).setup().get();
        AppHost.settle();
        VideoView player = (VideoView) editor.findViewById(R.id.videoView);
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        shadowOf(player).setDuration(4000);
        MediaPlayer mp = new MediaPlayer();
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        assertTrue(mp.isLooping());

        editor.findViewById(R.id.drawButton).performClick();
        chooseColour(240);
        stroke(((ViewGroup) editor.findViewById(R.id.drawingPad)).getChildAt(0), 100);
        editor.findViewById(R.id.textButton).performClick();
        ((EditText) ((ViewGroup) editor.findViewById(R.id.captionArea)).getChildAt(0)).setText("hi");
        editor.findViewById(R.id.sendButton).performClick();
        AppHost.settle();
        Intent send = shadowOf(editor).getNextStartedActivity();
        assertEquals("4", send.getStringExtra("time"));
        assertTrue(send.hasExtra("isvideo") && send.hasExtra("iszip"));
        assertTrue(editor.isFinishing());
        String id = new File(send.getStringExtra("url")).getName().replace(".zip", "");
        ZipFile zip = new ZipFile(send.getStringExtra("url"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), read(zip, "media~Snapchat-" + id));
        byte[] overlay = read(zip, "overlay~Snapchat-" + id);
        Bitmap drawn = BitmapFactory.decodeByteArray(overlay, 0, overlay.length);
        assertEquals(0xFF0000FF, drawn.getPixel(100, 100));
        assertEquals(0, drawn.getPixel(100, 300));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(root(), "Sent/" + id + ".mp4").toPath()));
    }

    // job 31: Save copies the video to the saved folder
    @Test
    public void videoEditorSavesTheVideo() throws Exception {
        MainActivity main = start();
        File video = bytes(new File(root(), "Cache/clip.mp4"), 5000);
        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, pick(main, R.id.rightButton, video)).setup().get();
        editor.findViewById(R.id.saveButton).performClick();
        AppHost.settle();
        File[] saved = root().listFiles((dir, name) -> name.matches("alice_.*\\.mp4"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved[0].toPath()));
    }

    // job 32: nothing chosen says so; a group and a friend get one snap each, others none
    @Test
    public void sendToAGroupAndAFriend() throws Exception {
        MainActivity main = startWithFriends("bob", "carol", "dave", "eve");
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("groups", true).commit(); // the add-on bought
        SnapGroupsManager groups = new SnapGroupsManager(main);
        groups.addGroup("team");
        groups.addUsername(groups.getAllGroups().get(0).getId(), "bob");
        groups.addUsername(groups.getAllGroups().get(0).getId(), "carol");
        SendActivity send = sendScreen(openEditor(main));
        List<String> rows = rows(send);
        assertEquals(Arrays.asList("All friends", "My story", "Groups", "team"), rows.subList(0, 4));
        assertTrue(rows.containsAll(Arrays.asList("Best friends", "Friends", "bob", "carol", "dave", "eve")));
        send.findViewById(R.id.sendButton).performClick();
        assertEquals(send.getString(R.string.choose_recipients), ShadowToast.getTextOfLatestToast());

        tick(send, "team");
        tick(send, "dave");
        send.findViewById(R.id.sendButton).performClick();
        AppHost.settle();
        assertEquals(send.getString(R.string.snap_sent), ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(send).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.hasExtra("sent"));
        for (String name : new String[]{"bob", "carol", "dave", "eve"}) {
            Snapchat friend = AppHost.friend(name);
            friend.refresh();
            assertEquals(name, name.equals("eve") ? 0 : 1, friend.getSnaps().length);
            assertTrue(name.equals("eve") || friend.getSnaps()[0].getSender().equals("alice") && friend.getSnaps()[0].isImage());
        }
    }

    // job 32: My Story alone posts a story; a failed send shows its dialog
    @Test
    public void sendToMyStoryAndAFailedSend() throws Exception {
        EditorActivity editor = openEditor(startWithFriends("bob"));
        SendActivity send = sendScreen(editor);
        tick(send, "My story");
        send.findViewById(R.id.sendButton).performClick();
        AppHost.settle();
        Snapchat bob = AppHost.friend("bob");
        bob.refresh();
        assertEquals(0, bob.getSnaps().length);
        assertEquals(1, bob.getGroupedStories().get("alice").length);

        send = sendScreen(editor);
        tick(send, "bob");
        SnapServer.setAvailable(false);
        send.findViewById(R.id.sendButton).performClick();
        AppHost.settle();
        assertTrue(AppHost.texts(AppHost.screen(send)).contains(send.getString(R.string.failed_send_snap)));
    }

    // job 32: the recipient set on the friends page comes first and chosen; "all friends" sends to every friend
    @Test
    public void sendToThePresetRecipientAndAllFriends() throws Exception {
        MainActivity main = startWithFriends("bob", "carol");
        main.setCurrentPagerItem(3);
        AppHost.settle();
        ListView friends = ((PullToRefreshListView) main.friendsFragment.getView().findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
        row(friends, "carol").performClick();
        assertEquals(1, main.getCurrentPagerItem());
        SendActivity send = sendScreen(openEditor(main));
        assertEquals("carol", rows(send).get(2));
        assertEquals("[carol]", ((TextView) send.findViewById(R.id.namesText)).getText().toString());
        tick(send, "All friends");
        send.findViewById(R.id.sendButton).performClick();
        AppHost.settle();
        for (String name : new String[]{"bob", "carol"}) {
            Snapchat friend = AppHost.friend(name);
            friend.refresh();
            assertEquals(1, friend.getSnaps().length);
        }
        assertTrue(rows(sendScreen(openEditor(start()))).size() > 0);
    }

    // job 40: the host's fonts minus the downloaded ones; preview, download, then delete; the editor offers it
    @Test
    public void fontsScreen() throws Exception {
        EditorActivity editor = openEditor(start());
        menu(editor, R.id.action_font);
        ListView chooser = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        chooser.getAdapter().getView(1, null, chooser).performClick();
        FontsActivity fonts = Robolectric.buildActivity(FontsActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        AppHost.settle();
        ListView list = ((PullToRefreshListView) fonts.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
        assertEquals(Arrays.asList("Available fonts", "DejaVuSansMono", "DejaVuSerif", "Downloaded fonts"), rows(list));
        View serif = row(list, "DejaVuSerif");
        serif.performClick();
        AppHost.settle();
        assertNotNull(((TextView) serif.findViewById(R.id.titleText)).getTypeface());
        serif.findViewById(R.id.imageButton).performClick();
        AppHost.settle();
        assertEquals(fonts.getString(R.string.font_downloaded), ShadowToast.getTextOfLatestToast());
        File font = new File(root(), "Fonts/DejaVuSerif.ttf");
        assertArrayEquals(Files.readAllBytes(new File("stubs/standin/webhost/fonts/DejaVuSerif.ttf").toPath()), Files.readAllBytes(font.toPath()));
        assertEquals(Arrays.asList("Available fonts", "DejaVuSansMono", "Downloaded fonts", "DejaVuSerif"), rows(list));

        menu(editor, R.id.action_font);
        chooser = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        assertEquals("DejaVuSerif", rows(chooser).get(1));

        row(list, "DejaVuSerif").findViewById(R.id.imageButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rightButton).performClick();
        AppHost.settle();
        assertFalse(font.exists());
        assertEquals(Arrays.asList("Available fonts", "DejaVuSansMono", "DejaVuSerif", "Downloaded fonts"), rows(list));
    }

    // --- helpers ---

    /** alice's friends, added both ways through the service before she opens the app. */
    private static MainActivity startWithFriends(String... names) throws Exception {
        AppHost.up();
        Snapchat alice = Snapchat.login(AppHost.USERNAME, AppHost.PASSWORD);
        for (String name : names) {
            AppHost.friend(name).addFriend(AppHost.USERNAME);
            alice.addFriend(name);
        }
        return AppHost.logIn(AppHost.launch());
    }

    /** Send in the photo editor; gives the intent it starts. */
    private static Intent export(EditorActivity editor) throws Exception {
        editor.findViewById(R.id.sendButton).performClick();
        AppHost.settle();
        return shadowOf(editor).getNextStartedActivity();
    }

    private static SendActivity sendScreen(EditorActivity editor) throws Exception {
        SendActivity send = Robolectric.buildActivity(SendActivity.class, export(editor)).setup().get();
        AppHost.settle();
        return send;
    }

    private static void tick(SendActivity send, String text) {
        row((ListView) send.findViewById(R.id.listview), text).performClick();
    }

    private static List<String> rows(SendActivity send) {
        return rows((ListView) send.findViewById(R.id.listview));
    }

    /** The first text of each row. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = AppHost.texts(list.getAdapter().getView(i, null, list));
            if (!texts.isEmpty() && i >= list.getHeaderViewsCount() && i < list.getAdapter().getCount() - list.getFooterViewsCount()) {
                rows.add(texts.get(0));
            }
        }
        return rows;
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppHost.texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static byte[] read(ZipFile zip, String entry) throws Exception {
        return zip.getInputStream(zip.getEntry(entry)).readAllBytes();
    }

    private static void delete(File file) {
        for (File f : file.isDirectory() ? file.listFiles() : new File[0]) {
            delete(f);
        }
        file.delete();
    }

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
