/*
 * Drives the app's photo and video editors, its camera paths and its send screen through
 * Robolectric, one test per job. The tests check the intents started, the files written under the
 * app's external-storage folder, toasts, and rendered pixels. Every test first calls
 * startWithFriends, directly or through start, which brings the host up, makes the named
 * friendships on the service and logs the test user in. Each test then walks the screens as a user
 * would: pick reaches the editors through the gallery dialog, export and sendScreen carry an
 * edited photo to SendActivity, and build and click let the app settle after each step. Pixel
 * checks rest on the 40x30 red-and-blue image from photo().
 */
package com.norvira.savemysnapsplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.hardware.Camera;
import android.media.*;
import android.net.*;
import android.os.*;
import android.preference.*;
import android.provider.*;
import android.view.*;
import android.widget.*;

import com.habosa.javasnap.Snap;
import com.habosa.javasnap.Snapchat;
import com.habosa.javasnap.server.SnapServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Native graphics mode makes Bitmap drawing, compression and getPixel work on real pixels, which
 * the colour assertions throughout depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSendJobsTest {

    // job 13: a picked video opens the video editor unless over 2.5 MB; a picked photo opens the editor, main closes
    @Test
    public void galleryPick() throws Exception {
        MainActivity main = start();
        // 1 << 20 is 1,048,576 bytes, well under the 2.5 MB video limit, so the video editor
        // opens.
        File video = bytes(new File(root(), "Cache/clip.mp4"), 1 << 20);
        Intent intent = pick(main, R.id.rightButton, video);
        assertIs(VideoEditorActivity.class, intent);
        assertEquals(video.getPath(), intent.getStringExtra("url"));
        // Rewrites the same file to 2,900,000 bytes, which is over 2.5 MB whether a megabyte is
        // counted as 1,000,000 or 1,048,576 bytes. No activity starts, so pick returns null.
        assertNull(pick(main, R.id.rightButton, bytes(video, 2900000)));
        assertEquals(main.getString(R.string.video_size_exceeded), toast());
        // leftButton is the photo choice in the gallery dialog; rightButton is the video choice.
        intent = pick(main, R.id.leftButton, photo());
        assertIs(EditorActivity.class, intent);
        assertTrue(intent.hasExtra("saved") && main.isFinishing());
    }

    // job 14: the system camera writes where it is told; the editor shows that photo turned 90°
    @Test
    public void systemCamera() throws Exception {
        MainActivity main = start();
        // Registers MediaStand under the media store authority, so a call the app makes to it
        // answers with a file Uri for the given path.
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        click(camera(main), R.id.cameraButton);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The app names the output file through EXTRA_OUTPUT; the test writes the photo exactly
        // there before reporting success.
        File out = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(photo().toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        Bitmap shown = shown(build(EditorActivity.class, shadowOf(main).getNextStartedActivity()));
        // A width of 30 shows that the 40x30 photo was turned on its side. Red at (15, 5) puts the
        // former left half on top, which is a clockwise turn.
        assertTrue(shown.getWidth() == 30 && shown.getPixel(15, 5) == RED);
    }

    // job 15: the in-app camera opens the editor marked in-app, and front-camera from the front camera
    @Test
    public void inAppCamera() throws Exception {
        MainActivity main = start();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 keeps the default facing, which is back, and camera 1 faces front. This lets
        // the switch button move from one to the other.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        click(camera(main), R.id.cameraActivityButton);
        Intent open = shadowOf(main).getNextStartedActivity();
        // Each round builds a fresh CameraActivity from the same intent. Round 0 shoots with the
        // starting camera; round 1 switches first, so only round 1 may carry the frontcamera
        // extra.
        for (int switches = 0; switches < 2; switches++) {
            CameraActivity cam = build(CameraActivity.class, open);
            if (switches == 1) {
                click(cam, R.id.switch_camera);
            }
            click(cam, R.id.take_photo);
            Intent taken = shadowOf(cam).getNextStartedActivity();
            assertIs(EditorActivity.class, taken);
            assertTrue(new File(taken.getStringExtra("url")).exists() && taken.hasExtra("inappcamera") && cam.isFinishing());
            assertEquals(switches == 1, taken.hasExtra("frontcamera"));
        }
    }

    // job 27: flip, rotate, stretch, filters, the timer; Send captures the screen as edited for the send screen,
    // with a copy in the sent folder ("save sent snaps"); a failed copy says so and the send goes on
    @Test
    public void photoEditorEditsAndSends() throws Exception {
        MainActivity main = start();
        // With savesentsnaps on, Send also copies the capture into the Sent folder, which is
        // checked further down.
        turnOn(main, "savesentsnaps");
        EditorActivity editor = openEditor(main);
        assertOnScreen(editor, R.id.sendButton, R.id.menuButton);
        ImageView image = (ImageView) editor.findViewById(R.id.imageView);
        // menu() selects the item and returns it. After the flip, the pixel at (5, 15), left of
        // centre, is blue, where the unflipped photo is red.
        assertTrue(menu(editor, R.id.action_flip_horizontal).isChecked() && shown(editor).getPixel(5, 15) == BLUE);
        click(editor, R.id.rotateButton);
        // Rotating the flipped image carries the blue half to the top, so (15, 5) reads blue.
        assertEquals(BLUE, shown(editor).getPixel(15, 5));
        menu(editor, R.id.action_stretch_photo);
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        assertFalse(menu(editor, R.id.action_stretch_photo).isChecked());
        // Dialog positions map to filters: 0 none, 1 grayscale, 2 invert, 3 sepia. Visiting them
        // in the order 3, 1, 0, 2 checks each change, including going back to none. The loop ends
        // on invert, which the sent capture must show.
        Object[] filters = {null, Filters.grayscale, Filters.invert, Filters.sepia};
        for (int i : new int[]{3, 1, 0, 2}) {
            menu(editor, R.id.action_filters);
            item(i);
            assertEquals(filters[i], image.getColorFilter());
        }
        click(editor, R.id.timeButton);
        NumberPicker picker = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker);
        assertEquals("1-10", picker.getMinValue() + "-" + picker.getMaxValue());
        picker.setValue(3);
        click(ShadowDialog.getLatestDialog(), R.id.setButton);
        // The time picked as 3 travels to the send screen as the string extra "time".
        Intent send = export(editor);
        assertIs(SendActivity.class, send);
        assertEquals("3", send.getStringExtra("time"));
        File cached = new File(send.getStringExtra("url")), sent = new File(root(), "Sent");
        // Inversion subtracts each colour byte from 255. BLUE 0xFF0000CC becomes 0xFFFFFF33,
        // because 00 turns into FF and CC turns into 33.
        assertClose(0xFFFFFF33, decode(cached).getPixel(160, 100)); // blue, inverted
        // The cached capture's name carries ".nomedia"; its copy in Sent has the same name without
        // it and the same bytes.
        assertArrayEquals(read(cached), read(new File(sent, cached.getName().replace(".nomedia", ""))));
        // Empties Sent so the folder itself can be deleted next.
        for (File f : sent.listFiles()) {
            f.delete();
        }
        // Deletes the empty Sent folder and writes an ordinary file of that name in its place, so
        // the next copy into Sent cannot succeed. The size argument only carries the delete call.
        bytes(sent, sent.delete() ? 1 : 0);
        assertIs(SendActivity.class, export(editor));
        // The failed copy shows the error toast, yet the send screen still opened just above.
        assertEquals(editor.getString(R.string.error_occurred), toast());
        // A new main screen and editor show 3 in the time field, so the chosen time outlives the
        // editor that set it.
        assertEquals("3", ((TextView) openEditor(start()).findViewById(R.id.timeText)).getText().toString());
    }

    // job 27: draw in a chosen colour and in each drawing mode; undo stroke by stroke
    @Test
    public void photoEditorDraws() throws Exception {
        EditorActivity editor = openEditor(start());
        View pad = pad(editor);
        click(editor, R.id.drawButton);
        // Hue 120 at full saturation and value is pure green, 0xFF00FF00, as the next pixel check
        // expects.
        chooseColour(120);
        stroke(pad, 20);
        assertEquals(Color.GREEN, pixel(pad, 40, 20));
        // Modes 1 to 3 each draw a stroke 40 pixels lower, at y 60, 100 and 140. The pixels at x
        // 28 and x 44 must differ, so none of these strokes is a plain line in the chosen colour.
        // Mode 3 must show red at 28 and green at 44.
        for (int mode = 1; mode <= 3; mode++) {
            menu(editor, R.id.action_drawing_effects);
            item(mode);
            stroke(pad, 20 + 40 * mode);
            int a = pixel(pad, 28, 20 + 40 * mode), b = pixel(pad, 44, 20 + 40 * mode);
            assertTrue(a != b && a != Color.GREEN && b != 0 && (mode != 3 || a == Color.RED && b == Color.GREEN));
        }
        // Undo removes strokes newest first, clearing y 140, 100 and 60 in turn. The first stroke
        // at y 20 stays until the last of these undos.
        for (int mode = 3; mode >= 0; mode--) {
            click(editor, R.id.undoButton);
            assertTrue(pixel(pad, 40, 20 + 40 * mode) == 0 && (mode == 0 || pixel(pad, 40, 20) != 0));
        }
        // All four strokes are gone, so one more undo only shows a toast.
        click(editor, R.id.undoButton);
        assertEquals(editor.getString(R.string.undo_nothing), toast());
    }

    // job 27: a caption: Back ends typing; size; the styles in turn; dragged; removed
    @Test
    public void photoEditorCaption() throws Exception {
        EditorActivity editor = openEditor(start());
        ViewGroup area = (ViewGroup) editor.findViewById(R.id.captionArea);
        // The first tap on the text button adds an EditText as the caption area's first child.
        click(editor, R.id.textButton);
        EditText caption = (EditText) area.getChildAt(0);
        caption.setText("hello");
        // Back while typing only ends the typing. Unlike Back in photoEditorAsksBeforeLeaving, it
        // opens no exit dialog.
        editor.onBackPressed();
        assertFalse(caption.hasFocus() || ShadowDialog.getLatestDialog().isShowing());
        float size = caption.getTextSize();
        click(editor, R.id.increaseSizeButton);
        assertTrue(caption.getTextSize() > size);
        // Pairs of background colour and text colour, one pair for each further text-button tap.
        // The loop steps by two through five pairs.
        int[] looks = {0x99FFFFFF, Color.BLACK, 0, Color.WHITE, 0, Color.BLACK, 0, Color.WHITE, 0, Color.BLACK};
        for (int style = 0; style < 10; style += 2) {
            click(editor, R.id.textButton);
            assertEquals(looks[style], ((ColorDrawable) caption.getBackground()).getColor());
            assertEquals(looks[style + 1], caption.getCurrentTextColor());
        }
        // Dragging from (10, 10) to (40, 60) moves the caption by 30 across and 50 down, so x plus
        // y grows by 80.
        float xy = caption.getX() + caption.getY();
        long t = SystemClock.uptimeMillis();
        caption.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        caption.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 60, 0));
        assertEquals(xy + 80, caption.getX() + caption.getY(), 0.5);
        // After the five style taps, the next tap removes the caption from the area.
        click(editor, R.id.textButton);
        assertEquals(0, area.getChildCount());
    }

    // job 28: Save writes the photo as edited to the saved folder
    @Test
    public void photoEditorSaves() throws Exception {
        EditorActivity editor = openEditor(start());
        menu(editor, R.id.action_filters);
        // Position 1 in the filter dialog is grayscale.
        item(1);
        click(editor, R.id.saveButton);
        assertEquals(editor.getString(R.string.saved), toast());
        // The saved photo is found by name pattern in the app folder.
        File[] saved = root().listFiles((dir, name) -> name.matches("alice_.*\\.jpg"));
        assertClose(0xFF3D3D3D, decode(saved[0]).getPixel(80, 235)); // red, in black and white
    }

    // job 29: Cancel and Back ask first; Exit opens a fresh main screen
    @Test
    public void photoEditorAsksBeforeLeaving() throws Exception {
        EditorActivity editor = openEditor(start());
        click(editor, R.id.cancelButton);
        assertTrue(shows(editor, R.string.exit_editor_photo));
        // Cancelling the dialog leaves the editor open, and Back then asks again instead of
        // leaving.
        click(ShadowDialog.getLatestDialog(), R.id.dialog_custom_cancel);
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        click(ShadowDialog.getLatestDialog(), R.id.dialog_custom_confirm);
        // Confirming opens MainActivity with FLAG_ACTIVITY_CLEAR_TASK and finishes the editor.
        Intent main = shadowOf(editor).getNextStartedActivity();
        assertIs(MainActivity.class, main);
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && editor.isFinishing());
    }

    // job 30: the video loops; drawing and caption make the overlay; Send zips overlay and video (sent copy kept)
    // job 31: Save copies the video to the saved folder
    @Test
    public void videoEditorSends() throws Exception {
        MainActivity main = start();
        turnOn(main, "savesentsnaps");
        // 5000 bytes is under the size limit, so the gallery pick opens the video editor.
        File video = bytes(new File(root(), "Cache/clip.mp4"), 5000);
        VideoEditorActivity editor = build(VideoEditorActivity.class, pick(main, R.id.rightButton, video));
        assertOnScreen(editor, R.id.sendButton, R.id.menuButton);
        VideoView player = (VideoView) editor.findViewById(R.id.videoView);
        // With a 4000 ms duration set, firing onPrepared by hand must make the app loop the player
        // and start it. The send later reports that duration as "4".
        shadowOf(player).setDuration(4000);
        MediaPlayer mp = new MediaPlayer();
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        assertTrue(mp.isLooping() && player.isPlaying());
        click(editor, R.id.saveButton);
        // Save copies the video byte for byte into a file matching the name pattern.
        assertArrayEquals(read(video), read(root().listFiles((dir, name) -> name.matches("alice_.*\\.mp4"))[0]));
        click(editor, R.id.drawButton);
        // Hue 240 is pure blue, 0xFF0000FF. The stroke along y 100 passes (100, 100), where the
        // overlay is read.
        chooseColour(240);
        stroke(pad(editor), 100);
        click(editor, R.id.textButton);
        ((EditText) ((ViewGroup) editor.findViewById(R.id.captionArea)).getChildAt(0)).setText("hi");
        click(editor, R.id.sendButton);
        Intent send = shadowOf(editor).getNextStartedActivity();
        assertEquals("4", send.getStringExtra("time"));
        assertTrue(send.hasExtra("isvideo") && send.hasExtra("iszip") && editor.isFinishing());
        // The zip's name without ".zip" is the snap id that names both entries and the kept copy
        // in Sent.
        String id = new File(send.getStringExtra("url")).getName().replace(".zip", "");
        ZipFile zip = new ZipFile(send.getStringExtra("url"));
        assertArrayEquals(read(video), zip.getInputStream(zip.getEntry("media~Snapchat-" + id)).readAllBytes());
        byte[] overlay = zip.getInputStream(zip.getEntry("overlay~Snapchat-" + id)).readAllBytes();
        assertEquals(0xFF0000FF, BitmapFactory.decodeByteArray(overlay, 0, overlay.length).getPixel(100, 100));
        assertArrayEquals(read(video), read(new File(root(), "Sent/" + id + ".mp4")));
    }

    // job 32: the rows; nothing chosen says so; a group (its members) and a friend get one snap each, no one else
    @Test
    public void sendToAGroupAndAFriend() throws Exception {
        MainActivity main = startWithFriends("bob", "carol", "dave", "eve");
        // The groups add-on is bought through Settings before any group is made.
        buyGroups(main);
        SnapGroupsManager groups = new SnapGroupsManager(main);
        groups.addGroup("team");
        groups.addUsername(groups.getAllGroups().get(0).getId(), "bob");
        groups.addUsername(groups.getAllGroups().get(0).getId(), "carol");
        SendActivity send = sendScreen(openEditor(main));
        // The list rows come in a fixed order: the two fixed targets, the Groups heading with its
        // groups, three friend headings, then each friend.
        assertEquals(Arrays.asList("All friends", "My story", "Groups", "team", "Best friends", "Recent friends",
                "Friends", "bob", "carol", "dave", "eve"), rows(list(send)));
        // With no row chosen, Send only shows a toast.
        click(send, R.id.sendButton);
        assertEquals(send.getString(R.string.choose_recipients), toast());
        row(list(send), "team").performClick();
        row(list(send), "dave").performClick();
        click(send, R.id.sendButton);
        assertEquals(send.getString(R.string.snap_sent), toast());
        assertTrue(shadowOf(send).getNextStartedActivity().hasExtra("sent"));
        // bob and carol receive through the team, dave directly, and eve gets nothing. Each
        // receiver holds exactly one snap, sent by alice.
        for (String name : new String[]{"bob", "carol", "dave", "eve"}) {
            Snap[] snaps = snaps(name);
            assertEquals(name, name.equals("eve") ? 0 : 1, snaps.length);
            assertTrue(name.equals("eve") || snaps[0].getSender().equals("alice"));
        }
    }

    // job 32: the recipient set on the friends page comes first, chosen; "all friends" goes to every friend;
    // My Story alone posts a story; a failed send shows its dialog
    @Test
    public void sendToAllFriendsAndMyStory() throws Exception {
        MainActivity main = startWithFriends("bob", "carol");
        // Page 3 of the pager is the friends page. Tapping carol there picks her as the recipient
        // before the editor opens.
        main.setCurrentPagerItem(3);
        AppHost.settle();
        row(((PullToRefreshListView) main.friendsFragment.getView().findViewById(R.id.pull_to_refresh_listview))
                .getRefreshableView(), "carol").performClick();
        EditorActivity editor = openEditor(main);
        SendActivity send = sendScreen(editor);
        // The chosen friend sits third, after "All friends" and "My story", and is named in the
        // names text.
        assertEquals("carol", rows(list(send)).get(2));
        assertEquals("[carol]", ((TextView) send.findViewById(R.id.namesText)).getText().toString());
        row(list(send), "All friends").performClick();
        click(send, R.id.sendButton);
        // bob and carol hold two snaps between them once "All friends" is added to the choice of
        // carol.
        assertEquals(1, snaps("bob").length + snaps("carol").length - 1);

        // The same editor is exported again for each of the next two sends.
        send = sendScreen(editor);
        row(list(send), "My story").performClick();
        click(send, R.id.sendButton);
        // bob still holds a single snap, so My Story alone sent no snap to friends; he sees one
        // story from alice.
        assertEquals(1, snaps("bob").length);
        assertEquals(1, client("bob").getGroupedStories().get("alice").length);

        send = sendScreen(editor);
        row(list(send), "bob").performClick();
        // With the service unavailable, the send fails and its dialog must appear.
        SnapServer.setAvailable(false);
        click(send, R.id.sendButton);
        assertTrue(shows(send, R.string.failed_send_snap));
    }

    // job 40: the host's fonts minus the downloaded ones; preview; download; the editor's caption takes it; delete
    @Test
    public void fontsScreen() throws Exception {
        EditorActivity editor = openEditor(start());
        click(editor, R.id.textButton);
        // The second row of the font dialog opens the fonts screen.
        fontRow(editor, 1).performClick();
        FontsActivity fonts = build(FontsActivity.class, shadowOf(editor).getNextStartedActivity());
        ListView list = ((PullToRefreshListView) fonts.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
        // Before any download, the host's two fonts are listed as available and the downloaded
        // section is empty.
        List<String> before = Arrays.asList("Available fonts", "DejaVuSansMono", "DejaVuSerif", "Downloaded fonts");
        assertEquals(before, rows(list));
        // The clear-cache setting removes the Cache folder. Previewing a font then writes it to
        // Cache and sets it on its row's title. The latest toast stays the one from the setting.
        AppHost.tapSetting(settings(fonts), "preference_extras_cache");
        assertFalse(new File(root(), "Cache").exists());
        View serif = row(list, "DejaVuSerif");
        serif.performClick();
        AppHost.settle();
        assertTrue(new File(root(), "Cache/DejaVuSerif.ttf.nomedia").exists());
        assertEquals(fonts.getString(R.string.cache_cleared), toast());
        assertNotNull(((TextView) serif.findViewById(R.id.titleText)).getTypeface());
        // The row's button downloads the font into Fonts, equal to the host's file. The font then
        // moves under "Downloaded fonts".
        click(serif, R.id.imageButton);
        File font = new File(root(), "Fonts/DejaVuSerif.ttf");
        assertArrayEquals(read(new File(FONTS, "DejaVuSerif.ttf")), read(font));
        assertEquals(Arrays.asList("Available fonts", "DejaVuSansMono", "Downloaded fonts", "DejaVuSerif"), rows(list));
        // The dialog's second row now holds the downloaded font, and choosing it gives the caption
        // the same Typeface object.
        View offered = fontRow(editor, 1);
        offered.performClick();
        TextView caption = (TextView) ((ViewGroup) editor.findViewById(R.id.captionArea)).getChildAt(0);
        assertSame(((TextView) offered.findViewById(android.R.id.text1)).getTypeface(), caption.getTypeface());
        // On a downloaded row the button asks first; rightButton confirms the delete, which
        // removes the file and restores the first listing.
        click(row(list, "DejaVuSerif"), R.id.imageButton);
        click(ShadowDialog.getLatestDialog(), R.id.rightButton);
        assertFalse(font.exists());
        assertEquals(before, rows(list));
    }

    private static final int RED = 0xFFCC0000, BLUE = 0xFF0000CC;
    /**
     * Folder, relative to the working directory, holding the fonts the host serves; a download is
     * compared with these files.
     */
    private static final String FONTS = "stubs/standin/webhost/fonts";

    /**
     * App folder on external storage holding Cache, Sent, Fonts and the saved files.
     */
    private static File root() {
        return new File(Environment.getExternalStorageDirectory(), "SaveMySnaps");
    }

    private static MainActivity start() throws Exception {
        return startWithFriends();
    }

    /** alice and her friends add each other through the service before she opens the app. */
    private static MainActivity startWithFriends(String... names) throws Exception {
        // Each friend adds the user and the user adds each friend before launch, so the login sees
        // every friendship in both directions.
        AppHost.up();
        Snapchat alice = Snapchat.login(AppHost.USERNAME, AppHost.PASSWORD);
        for (String name : names) {
            AppHost.friend(name).addFriend(AppHost.USERNAME);
            alice.addFriend(name);
        }
        return AppHost.logIn(AppHost.launch());
    }

    private static Snapchat client(String friend) {
        Snapchat client = AppHost.friend(friend);
        // Refreshing pulls the friend's current state from the service, so the snap and story
        // counts include what was just sent.
        client.refresh();
        return client;
    }

    private static Snap[] snaps(String friend) {
        return client(friend).getSnaps();
    }

    private static View camera(MainActivity main) {
        return main.cameraFragment.getView();
    }

    /** Gallery button, photo or video, the file handed back as a picker does; gives the intent started next. */
    private static Intent pick(MainActivity main, int choice, File file) throws Exception {
        click(camera(main), R.id.galleryButton);
        click(ShadowDialog.getLatestDialog(), choice);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Robolectric records a startActivityForResult in both started lists. Dropping its plain
        // entry here lets the final call return the activity started after the result, or null
        // when none started.
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppHost.settle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** A 40x30 photo, left half red, right half blue. */
    private static File photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BLUE);
        Canvas canvas = new Canvas(bitmap);
        // Clipping to the left 20 columns makes drawColor paint only that half red, over the blue
        // fill.
        canvas.clipRect(0, 0, 20, 30);
        canvas.drawColor(RED);
        // Writing zero bytes first creates the Cache folder and the file that compress then fills.
        File file = bytes(new File(root(), "Cache/photo.png"), 0);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static EditorActivity openEditor(MainActivity main) throws Exception {
        return build(EditorActivity.class, pick(main, R.id.leftButton, photo()));
    }

    /**
     * Opens the menu button, then hands the item straight to onOptionsItemSelected. The item is
     * returned so callers can check its checked state.
     */
    private static MenuItem menu(Activity activity, int id) throws Exception {
        click(activity, R.id.menuButton);
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        activity.onOptionsItemSelected(item);
        return item;
    }

    private static void item(int i) {
        // Clicks list entry i of the latest alert dialog, such as the filter or drawing-effect
        // choices.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
    }

    private static View fontRow(Activity editor, int i) throws Exception {
        menu(editor, R.id.action_font);
        // Builds row i from the first ListView in the font dialog. The row is a fresh view from
        // the adapter and is not shown on screen.
        ListView list = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        return list.getAdapter().getView(i, null, list);
    }

    private static void chooseColour(int hue) throws Exception {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Sets the first SeekBar of the latest alert dialog to the hue, then confirms with the
        // positive button.
        all(picker.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(hue);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    private static void stroke(View view, int y) {
        long t = SystemClock.uptimeMillis();
        // DOWN at x 20, MOVE every 4 pixels from 24 to 176, UP at 180: 41 events along one row,
        // all with the same time stamp.
        for (int x = 20; x <= 180; x += 4) {
            int action = x == 20 ? MotionEvent.ACTION_DOWN : x == 180 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
    }

    private static int pixel(View view, int x, int y) {
        // Draws the view into a bitmap of its own size and reads one pixel; the view must already
        // have a width and height above zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private static View pad(Activity editor) {
        return ((ViewGroup) editor.findViewById(R.id.drawingPad)).getChildAt(0);
    }

    private static boolean shows(Activity activity, int text) {
        return AppHost.texts(AppHost.screen(activity)).contains(activity.getString(text));
    }

    private static Bitmap shown(EditorActivity editor) {
        // The image view must hold a BitmapDrawable; its bitmap reflects flip and rotation but not
        // the colour filter.
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] data = read(file);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static void assertClose(int expected, int actual) {
        // Compares each of the four colour bytes, from the lowest up, within 12. For example,
        // 0xFF3D3D3D and 0xFF404040 pass, since each byte differs by 3. The failure message gives
        // the actual colour in hex.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >>> shift) & 0xFF, (actual >>> shift) & 0xFF, 12);
        }
    }

    /** Each view lies wholly within the window's width, where a person can tap it. */
    private static void assertOnScreen(Activity activity, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            // A width above zero rules out a collapsed view; both edges must fall within the decor
            // view's width.
            assertTrue(view.getWidth() > 0 && at[0] >= 0 && at[0] + view.getWidth() <= activity.getWindow().getDecorView().getWidth());
        }
    }

    private static void assertIs(Class<?> type, Intent intent) {
        // Compares by component class name, so the intent needs an explicit component.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    private static Intent export(EditorActivity editor) throws Exception {
        click(editor, R.id.sendButton);
        return shadowOf(editor).getNextStartedActivity();
    }

    private static SendActivity sendScreen(EditorActivity editor) throws Exception {
        return build(SendActivity.class, export(editor));
    }

    private static ListView list(SendActivity send) {
        return (ListView) send.findViewById(R.id.listview);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // The adapter counts header views too, so reading starts after them and stops before the
        // footers. Each row's first text stands for the row.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            rows.add(AppHost.texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return rows;
    }

    private static View row(ListView list, String text) {
        int i = rows(list).indexOf(text);
        assertTrue(text, i >= 0);
        // indexOf counts from the first non-header row, so the header count is added back to get
        // the adapter position.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    /**
     * Depth-first search that includes the view itself and every descendant of the wanted type.
     */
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

    /** Taps the view with that id in a view, dialog or activity, and lets the app work. */
    private static void click(Object on, int id) throws Exception {
        (on instanceof View ? ((View) on).findViewById(id)
                : on instanceof Dialog ? ((Dialog) on).findViewById(id) : ((Activity) on).findViewById(id)).performClick();
        AppHost.settle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Overwrites or creates the file with size zero bytes, making parent folders first. It returns
     * the same file so calls can be chained.
     */
    private static File bytes(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    // the groups add-on, bought in Settings as the user does
    private static void buyGroups(MainActivity main) throws Exception {
        SettingsActivity settings = settings(main);
        AppHost.buyGroups(settings);
        // Closing Settings once bought leaves the main screen on top again.
        settings.finish();
    }

    private static SettingsActivity settings(Activity from) throws Exception {
        return build(SettingsActivity.class, new Intent(from, SettingsActivity.class));
    }

    private static void turnOn(Activity activity, String pref) {
        // commit writes synchronously, so the app reads the setting on the very next screen.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(pref, true).commit();
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) throws Exception {
        // setup runs the activity through create, start and resume to visible before the app
        // settles.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.settle();
        return activity;
    }

    /** The phone's media store, as far as a capture intent needs it: a scanned file keeps its own Uri. */
    public static class MediaStand extends ContentProvider {
        /**
         * Ignores the method name and answers any call with a file Uri for the path, under
         * EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        /**
         * The other provider methods do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
