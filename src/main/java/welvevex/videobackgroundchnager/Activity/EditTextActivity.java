/*
 * Lets the user type text and mirrors each change into a framed preview. On Done it renders that
 * preview without its frame into a transparent bitmap sized to the text, then writes it as a PNG
 * under a fixed name in external storage. After the write succeeds it sets a static flag on the
 * editor and a preference flag, then finishes. Blank input is refused with a toast and nothing is
 * written.
 */
package welvevex.videobackgroundchnager.Activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.thepark.video.view.BubbleTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import welvevex.videobackgroundchnager.R;

/**
 * Opened by the Text button of InsertBackgroundActivity. Done writes the typed text as a
 * transparent PNG, which the editor adds as a sticker on its next resume.
 */
public class EditTextActivity extends AppCompatActivity {

    EditText editText;
    BubbleTextView bubbleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
        editText = findViewById(R.id.editText);
        bubbleTextView = findViewById(R.id.bubbleTextView);
        bubbleTextView.setInEdit(true);
        // Only onTextChanged acts; it copies the whole current text into the preview on every
        // edit.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                bubbleTextView.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveText();
            }
        });
    }

    private void saveText() {
        // Text of spaces alone counts as empty, so no file is written and the screen stays open.
        if (editText.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "Please type some text", Toast.LENGTH_SHORT).show();
            return;
        }
        // Out of edit, so the frame is not saved; measured on its own, so the PNG holds just the text.
        bubbleTextView.setInEdit(false);
        bubbleTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = bubbleTextView.getMeasuredWidth();
        int h = bubbleTextView.getMeasuredHeight();
        // Laying the view out at the origin gives it exactly the measured size, so draw fills a
        // bitmap of w by h.
        bubbleTextView.layout(0, 0, w, h);
        // An ARGB_8888 bitmap starts fully transparent, so pixels outside the glyphs stay
        // transparent in the PNG.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bubbleTextView.draw(new Canvas(bitmap));
        File file = new File(Environment.getExternalStorageDirectory(), "temporary_new_cut_out_text_tai.png");
        // The stream is closed even when writing fails; a failed write shows a toast, leaves both
        // flags unset and keeps the screen open.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(this, "Cannot save the text", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both flags are set only after the PNG has been written.
        InsertBackgroundActivity.isTextOK = true;
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("com.tai.cutout.bubble_id.true", true).apply();
        finish();
    }
}
