/*
 * Robolectric tests of layer gestures and of the text round trip. Before each test the editor
 * holds the 40x200 cut-out with sticker 0 in edit above it. fitted recomputes where each layer
 * draws, so touches can aim at corners and centres. The tests cover delete, top, touches falling
 * through to lower layers, drag and scale, the text screen writing its PNG and flag, the editor
 * turning them into a third layer on resume, and the refusal of empty text.
 */
package welvevex.videobackgroundchnager.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.thepark.video.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import welvevex.videobackgroundchnager.R;

@RunWith(RobolectricTestRunner.class)
public class LayersAndTextTest {

    /**
     * Preference key that EditTextActivity sets after saving text; the test expects the editor to
     * clear it once the layer is added.
     */
    static final String TEXT_FLAG = "com.tai.cutout.bubble_id.true";

    Editor editor;
    FrameLayout frame;
    RectF cutOut;
    RectF sticker;

    /** The cut-out (40x200) and, over it in edit, sticker 0 (96x96). */
    @Before
    public void addSticker() throws Exception {
        editor = new Editor();
        frame = editor.frame;
        editor.click(R.id.buttonSticker);
        ((HorizontalListView) editor.activity.findViewById(R.id.listSticker)).performItemClick(null, 0, 0);
        // Lays the frame out so that its width and height, which fitted reads, are set.
        Editor.render(frame);
        cutOut = fitted(40, 200);
        sticker = fitted(96, 96);
    }

    /** Where a layer draws a bitmap of this size: fitted and centred, with room for the controls. */
    RectF fitted(int w, int h) {
        // Twice the 12 dp control radius, matching the layers' own fit; e.g. at density 1, a
        // 320x470 frame and a 96x96 sticker give room 24 and scale min(296/96, 446/96), about
        // 3.083, so the sticker is a 296x296 square at left 12, top 87.
        float room = 2 * 12 * frame.getResources().getDisplayMetrics().density;
        float scale = Math.min((frame.getWidth() - room) / w, (frame.getHeight() - room) / h);
        float left = (frame.getWidth() - w * scale) / 2;
        float top = (frame.getHeight() - h * scale) / 2;
        return new RectF(left, top, left + w * scale, top + h * scale);
    }

    @Test
    public void deleteRemovesAStickerButNotTheCutOut() {
        // Two pixels inside the sticker's top-left corner is on its delete control, which removes
        // it and leaves only the cut-out.
        assertTrue(editor.touch(sticker.left + 2, sticker.top + 2));
        assertEquals(1, frame.getChildCount());

        // A tap inside the cut-out puts it in edit so that its delete control answers.
        editor.touch(cutOut.centerX(), cutOut.centerY());
        assertSame(frame.getChildAt(0), editor.activity.mCurrentView);
        editor.touch(cutOut.left + 2, cutOut.top + 2);
        // The cut-out's delete shows this toast instead and leaves the layer in place.
        assertEquals("Not me >.<", ShadowToast.getTextOfLatestToast());
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void topAddsACopyAsTheLayerInEdit() {
        // The top-right control of the sticker in edit adds a copy as a third layer.
        editor.touch(sticker.right - 2, sticker.top + 2);
        assertEquals(3, frame.getChildCount());
        assertSame(frame.getChildAt(2), editor.activity.mCurrentView);
    }

    @Test
    public void aTouchGoesToTheLayerUnderItAndItsControlsAnswerOnlyInEdit() {
        View stickerView = frame.getChildAt(1);
        // (2,2) lies outside both layers, so no view takes the down.
        assertFalse(editor.touch(2, 2));
        // Near the top of the tall cut-out, above the square sticker, the touch falls through to
        // the cut-out, which becomes the layer in edit.
        assertTrue(editor.touch(cutOut.centerX(), cutOut.top + 5));
        assertSame(frame.getChildAt(0), editor.activity.mCurrentView);

        // Out of edit, the sticker's delete corner edits it instead of deleting it.
        assertTrue(editor.touch(sticker.left + 2, sticker.top + 2));
        // Nothing was deleted, and the sticker is the layer in edit again.
        assertEquals(2, frame.getChildCount());
        assertSame(stickerView, editor.activity.mCurrentView);
    }

    @Test
    public void aDragMovesTheStickerAndItsHandleScalesIt() {
        // Drags the sticker's centre by (-8, 20); each touch is one down, one move to the end
        // point and one up.
        editor.touch(sticker.centerX(), sticker.centerY(), sticker.centerX() - 8, sticker.centerY() + 20);
        // Grabs the handle where the drag left it and pulls it 40 px towards the centre on each
        // axis, shrinking the sticker about its centre.
        editor.touch(sticker.right - 8, sticker.bottom + 20, sticker.right - 48, sticker.bottom - 20);
        // The delete control followed: moved by (-8, 20), then in by 40 as the sticker shrank.
        editor.touch(sticker.left + 32 + 2, sticker.top + 60 + 2);
        // The tap on the moved delete control removed the sticker, so both moves landed as
        // computed.
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void typedTextComesBackAsANewLayer() throws Exception {
        // This button opens the text screen.
        editor.click(R.id.buttonUndo);
        Intent intent = shadowOf(editor.activity).getNextStartedActivity();
        assertEquals(EditTextActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is replayed into a real text screen.
        EditTextActivity text = Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
        ((EditText) text.findViewById(R.id.editText)).setText("Hello");
        text.findViewById(R.id.buttonDone).performClick();
        assertTrue(text.isFinishing());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(text);
        assertTrue(preferences.getBoolean(TEXT_FLAG, false));
        Bitmap png = BitmapFactory.decodeFile(Editor.file("temporary_new_cut_out_text_tai.png").getPath());
        // "Hello" is wider than it is tall, and the corner pixel is clear where a white frame
        // would have been, so the PNG holds the text alone.
        assertTrue(png.getWidth() > png.getHeight());
        assertEquals(Color.TRANSPARENT, png.getPixel(0, 0));

        // Pausing and resuming the editor makes it pick up the saved PNG and flag.
        editor.controller.pause().resume();
        assertEquals(3, frame.getChildCount());
        assertSame(frame.getChildAt(2), editor.activity.mCurrentView);
        // The editor cleared the flag when it added the layer.
        assertFalse(preferences.getBoolean(TEXT_FLAG, true));
        Bitmap shown = Editor.render(frame.getChildAt(2));
        // The colour expected in the text's glyphs; one exact match anywhere on the middle row is
        // enough.
        int textColor = Color.rgb(0xFF, 0xD6, 0);
        boolean textShown = false;
        for (int x = 0; x < shown.getWidth(); x++) {
            textShown |= shown.getPixel(x, shown.getHeight() / 2) == textColor;
        }
        assertTrue(textShown);
    }

    @Test
    public void emptyTextIsRefused() {
        // Started without an intent, with nothing typed.
        EditTextActivity text = Robolectric.buildActivity(EditTextActivity.class).setup().get();
        text.findViewById(R.id.buttonDone).performClick();
        assertFalse(text.isFinishing());
        assertEquals("Please type some text", ShadowToast.getTextOfLatestToast());
        // A refused text writes no file.
        assertFalse(Editor.file("temporary_new_cut_out_text_tai.png").exists());
    }
}
