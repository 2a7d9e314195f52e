/*
 * Robolectric tests of the export path, checked with the real ffmpeg and ffprobe command-line
 * tools on the host. The first test chooses background 3 and sticker 0, renders the layer frame
 * and saves. It then checks the started result screen, the toast, the output name, the video size,
 * the duration against the source, and the colours of one exported frame against the rendered
 * layers. It also plays the result in the done screen. The second test deletes the source video
 * first and expects a failure toast, no result screen and a dismissed dialog.
 */
package welvevex.videobackgroundchnager.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.thepark.video.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import welvevex.videobackgroundchnager.R;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * Runs a host command with stderr merged into stdout; a non-zero exit fails the test with the
     * full output as its message, and the trimmed output is returned.
     */
    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output.trim();
    }

    /**
     * Reads one entry of the first video stream, or of the format, as bare comma-separated values
     * with no key, e.g. 640,480 for width and height.
     */
    static String probe(String entry, String video) throws Exception {
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry, "-of", "csv=p=0", video);
    }

    /**
     * Colours match when red, green and blue each differ by less than 24, which leaves room for
     * video compression; alpha is not compared.
     */
    static void assertNear(int expected, int actual) {
        assertTrue(expected + " ~ " + actual, Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    @Test
    public void saveLaysTheLayersOverTheChosenVideoAndOpensTheResult() throws Exception {
        Editor editor = new Editor();
        editor.click(R.id.buttonBackground);
        ((HorizontalListView) editor.activity.findViewById(R.id.listview)).performItemClick(null, 3, 0);
        editor.click(R.id.buttonSticker);
        ((HorizontalListView) editor.activity.findViewById(R.id.listSticker)).performItemClick(null, 0, 0);
        // Rendered before saving, so this is the picture the exported frame is compared with.
        Bitmap layers = Editor.render(editor.frame);
        editor.click(R.id.buttonSave);

        // waitFor keeps idling the main looper until a started activity is queued, for up to 600
        // tries of 50 ms, about 30 seconds.
        Editor.waitFor(() -> shadowOf(editor.activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(editor.activity).getNextStartedActivity();
        assertEquals(InsertBackgroundDoneActivity.class.getName(), result.getComponent().getClassName());
        assertNull("no ad is shown: the stand-in never loads one", shadowOf(editor.activity).getNextStartedActivity());
        assertEquals("Export Video Successful", ShadowToast.getTextOfLatestToast());
        String video = result.getStringExtra("link_photo_es");
        assertTrue(video, video.matches(Editor.file("VideoBackgroundChanger").getPath() + "/Video_\\d+\\.mp4"));
        // Editor wrote this file fully blue, so a transparent pixel at (2,2) shows that saving
        // rewrote it.
        assertEquals(Color.TRANSPARENT, BitmapFactory.decodeFile(Editor.file("temporary_new_cut_out_tai.png").getPath()).getPixel(2, 2));

        // The video is 640x480 whatever size the rendered frame has, so layer points are scaled by
        // sx and sy below.
        assertEquals("640,480", probe("stream=width,height", video));
        String source = Editor.file("VideoTai/v3.mp4").getPath();
        // The durations must agree within 0.1 s, so the export keeps the whole length of source
        // video v3.
        assertEquals(Double.parseDouble(probe("format=duration", source)), Double.parseDouble(probe("format=duration", video)), 0.1);
        File frame = new File(video + ".png");
        // Grabs the frame at one second into a PNG placed next to the video.
        run("ffmpeg", "-v", "error", "-ss", "1", "-i", video, "-frames:v", "1", frame.getPath());
        Bitmap exported = BitmapFactory.decodeFile(frame.getPath());
        // Factors from layer pixels to video pixels; a 1080-wide frame, for example, gives sx =
        // 640/1080, about 0.593.
        float sx = 640f / layers.getWidth();
        float sy = 480f / layers.getHeight();
        // The corner lies outside both layers, so it must show the chosen background, compared
        // with the centre colour of its image b3.
        assertNear(InsertBackgroundActivityTest.assetColor("Background/b3.jpg"), exported.getPixel(2, 2));
        // The cut-out above the sticker, then the sticker in the middle.
        int[][] points = {{layers.getWidth() / 2, 20}, {layers.getWidth() / 2, layers.getHeight() / 2}};
        // Each layer point is checked at its scaled position; the int casts truncate, so a point
        // can land up to one pixel short.
        for (int[] p : points) {
            assertNear(layers.getPixel(p[0], p[1]), exported.getPixel((int) (p[0] * sx), (int) (p[1] * sy)));
        }

        // The result intent is replayed into the done screen to check its path, its start and its
        // looping.
        VideoView view = Robolectric.buildActivity(InsertBackgroundDoneActivity.class, result).setup().get().findViewById(R.id.videoView);
        ShadowVideoView player = shadowOf(view);
        assertEquals(video, player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        MediaPlayer mediaPlayer = new MediaPlayer();
        player.getOnPreparedListener().onPrepared(mediaPlayer);
        assertTrue(mediaPlayer.isLooping());
    }

    @Test
    public void aFailedExportIsReportedAndOpensNoResult() throws Exception {
        Editor editor = new Editor();
        editor.click(R.id.buttonBackground);
        ((HorizontalListView) editor.activity.findViewById(R.id.listview)).performItemClick(null, 3, 0);
        // Removing the source video after it is chosen makes the export fail.
        assertTrue(Editor.file("VideoTai/v3.mp4").delete());
        editor.click(R.id.buttonSave);

        // Waits until the initialising toast is replaced by another one.
        Editor.waitFor(() -> !"Done".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Export Video Failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor.activity).getNextStartedActivity());
        // The latest dialog must no longer be showing once the failure is reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
