/*
 * Robolectric tests of the editor screen, each started through Editor with its blue cut-out PNG in
 * place. They check the first launch: the sixteen raw videos copied, storage permission asked,
 * full screen, video v0 looping, the cut-out as the only layer and background 4's image. They also
 * check the sixteen-item background list, the twenty-eight-item sticker list and back. Images are
 * told apart by the colour of their centre pixel alone.
 */
package welvevex.videobackgroundchnager.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.thepark.video.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import welvevex.videobackgroundchnager.R;

@RunWith(RobolectricTestRunner.class)
public class InsertBackgroundActivityTest {

    /**
     * Application package, used both for resource lookups by name and in android.resource URIs.
     */
    static final String PACKAGE = "welvevex.videobackgroundchnager";

    /**
     * Finds raw video vN by name so tests can loop over n; an unknown name gives 0, and
     * openRawResource then throws.
     */
    static int rawVideo(int n) {
        return org.robolectric.RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("v" + n, "raw", PACKAGE);
    }

    /**
     * Reads the pixel at (width/2, height/2) with integer division, so a 96x96 bitmap is read at
     * (48,48).
     */
    static int centreColor(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static int centreColor(ImageView view) {
        // The view must hold a BitmapDrawable; any other drawable fails the cast with a
        // ClassCastException.
        return centreColor(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    /**
     * Reference colour of an asset, loaded through the activity's own getBitmapFromAsset so both
     * sides decode it the same way.
     */
    static int assetColor(String name) {
        return centreColor(InsertBackgroundActivity.getBitmapFromAsset(org.robolectric.RuntimeEnvironment.getApplication(), name));
    }

    @Test
    public void launchCopiesTheVideosAndShowsTheCutOutOverVideoV0() throws Exception {
        Editor editor = new Editor();
        InsertBackgroundActivity activity = editor.activity;

        // The first dialog shown during setup must be the initialising one, with its message
        // exactly as the app shows it.
        assertEquals("Plese Wait Initializing...", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        assertTrue(Editor.file("VideoBackgroundChanger").isDirectory());
        // Each of v0 to v15 must be copied byte for byte into VideoTai as vN.mp4.
        for (int n = 0; n < 16; n++) {
            try (InputStream raw = activity.getResources().openRawResource(rawVideo(n))) {
                assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(Editor.file("VideoTai/v" + n + ".mp4").toPath()));
            }
        }
        // Only checks that write access to external storage is among the permissions in the last
        // request.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.viewV));
        // The preview plays v0 by resource URI; the next line pins R.raw.v0 to the number in this
        // string, so a change of resource ids shows up there.
        assertEquals("android.resource://" + PACKAGE + "/2131689472", video.getVideoURIString());
        assertEquals(R.raw.v0, 2131689472);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        MediaPlayer player = new MediaPlayer();
        // Calling the listener with a fresh player shows that it turns looping on.
        video.getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());

        // At launch the frame holds only the cut-out, which is also the layer in edit.
        assertEquals(1, editor.frame.getChildCount());
        assertSame(editor.frame.getChildAt(0), editor.activity.mCurrentView);
        // The frame's centre falls on the narrow, centred cut-out, so it shows the cut-out colour.
        assertEquals(Editor.CUT_OUT_COLOR, centreColor(Editor.render(editor.frame)));
        // Background 4 is the one shown before any choice is made.
        assertEquals(assetColor("Background/b4.jpg"), centreColor((ImageView) activity.findViewById(R.id.imageViewBackground)));
    }

    @Test
    public void eachBackgroundShowsItsImageAndPlaysItsVideo() throws Exception {
        Editor editor = new Editor();
        editor.click(R.id.buttonBackground);
        HorizontalListView list = editor.activity.findViewById(R.id.listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(16, list.getAdapter().getCount());
        ShadowVideoView video = shadowOf((VideoView) editor.activity.findViewById(R.id.viewV));
        ImageView background = editor.activity.findViewById(R.id.imageViewBackground);
        for (int n = 0; n < 16; n++) {
            // Each item view holds its thumbnail as an ImageView whose id is its position n.
            View item = list.getAdapter().getView(n, null, list);
            assertEquals(assetColor("ThumbBackground/b" + n + ".png"), centreColor((ImageView) item.findViewById(n)));
            // A click on item n must switch both the playing video to raw vN and the still
            // background to Background/bN.jpg.
            list.performItemClick(item, n, 0);
            assertEquals("android.resource://" + PACKAGE + "/" + rawVideo(n), video.getVideoURIString());
            assertEquals(assetColor("Background/b" + n + ".jpg"), centreColor(background));
        }
    }

    @Test
    public void aStickerIsAddedAsTheLayerInEdit() throws Exception {
        Editor editor = new Editor();
        editor.click(R.id.buttonBackground);
        editor.click(R.id.buttonSticker);
        HorizontalListView stickers = editor.activity.findViewById(R.id.listSticker);
        // Opening the sticker list hides the background list opened by the click before it.
        assertEquals(View.GONE, editor.activity.findViewById(R.id.listview).getVisibility());
        assertEquals(View.VISIBLE, stickers.getVisibility());
        assertEquals(28, stickers.getAdapter().getCount());

        // Choosing sticker 5 adds a second layer on top and makes it the layer in edit; the frame
        // centre then shows the sticker's colour.
        stickers.performItemClick(null, 5, 0);
        assertEquals(2, editor.frame.getChildCount());
        assertSame(editor.frame.getChildAt(1), editor.activity.mCurrentView);
        assertEquals(assetColor("Sticker/sticker_5.png"), centreColor(Editor.render(editor.frame)));
    }

    @Test
    public void backFinishesTheActivity() throws Exception {
        Editor editor = new Editor();
        editor.activity.onBackPressed();
        assertTrue(editor.activity.isFinishing());
    }
}
