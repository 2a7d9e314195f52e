/*
 * Shows a looping background video with a cut-out image over it, lets the user switch among 16
 * bundled backgrounds and add image stickers, and exports the result as a video. On create it
 * makes two folders on external storage and, when VideoTai is unreadable or short of 16 files,
 * copies the raw videos there with CopyVideo. The cut-out and stickers are CutView children of
 * frameLayoutSticker, listed in mViews, with mCurrentView as the one in edit mode. Save draws
 * frameLayoutSticker into a PNG in SaveThread, then createVideo builds an ffmpeg overlay command
 * over VideoTai/v<videoIndex>.mp4 and execFFmpegBinarySave runs it, opening the result screen on
 * success. onResume reloads an interstitial ad and, when the static isTextOK flag is set, adds the
 * text image as a sticker.
 */
package welvevex.videobackgroundchnager.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.thepark.video.FFMPEG;
import com.thepark.video.HorizontalListView;
import com.thepark.video.view.BubbleTextView;
import com.thepark.video.view.CutView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import welvevex.videobackgroundchnager.R;

public class InsertBackgroundActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView imageViewBackground;
    LinearLayout buttonBackground, buttonUndo, buttonSticker, buttonSave;
    HorizontalListView listview;

    private String path;
    VideoView viewV;
    /**
     * Position last picked in the background list, 0 until a pick. It selects which copied file in
     * VideoTai is exported, so it must stay in step with the raw resource put in path.
     */
    private int videoIndex = 0;
    /**
     * Result of the PNG write. It is set on the worker thread in SaveThread, and an empty string
     * there means the write failed.
     */
    private String linkSave = "";
    FrameLayout frameLayoutSticker;
    HorizontalListView listSticker;

    /**
     * Every CutView placed on frameLayoutSticker. A sticker leaves it when deleted, while the
     * cut-out's delete handler only shows a toast, so the cut-out stays.
     */
    private ArrayList<View> mViews;


    /**
     * Display size in pixels, set in onCreate. Inside createVideo these names are hidden by its
     * parameters of the same names.
     */
    static int width;
    static int height;
    MediaScannerConnection msConn;

    /**
     * Background thumbnails read from ThumbBackground/b0.png to b15.png. The count of 16 has to
     * match the 16 cases in bindBackgroundList and the 16 raw videos copied by CopyVideo.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return 16;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated and the asset decoded again on every call, because convertView
            // is never reused.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewitem_square, null);
            ImageView imageFrame = view.findViewById(R.id.imageFrame);
            Bitmap bm = getBitmapFromAsset(InsertBackgroundActivity.this, "ThumbBackground/b" + position + ".png");
            imageFrame.setImageBitmap(bm);
            // The image's id becomes its list position, 0 to 15.
            imageFrame.setId(position);
            return view;
        }

        private View.OnClickListener mOnButtonClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.imageFrame:
                        break;
                }
            }
        };
    };

    /**
     * Sticker thumbnails from Sticker/sticker_0.png to sticker_27.png. The click listener in
     * bindview builds the same name from position, so a tap adds the image the user saw.
     */
    private BaseAdapter mAdapterSticker = new BaseAdapter() {
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return 28;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, null);
            ImageView imageFrame = view.findViewById(R.id.imageFrame);
            Bitmap bm = getBitmapFromAsset(InsertBackgroundActivity.this, "Sticker/sticker_" + position + ".png");
            imageFrame.setImageBitmap(bm);
            imageFrame.setId(position);
            return view;
        }

        private View.OnClickListener mOnButtonClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.imageFrame:
                        break;
                }
            }
        };
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which runs a few lines below;
        // the platform throws when it is called later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Display display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();

        setContentView(R.layout.activity_insert_background);
        // The permission request returns at once, so the folders are made and listed below before
        // the user has answered.
        verifyStoragePermissions(this);
        File newCache = new File((Environment.getExternalStorageDirectory() + File.separator + "VideoBackgroundChanger"));
        newCache.mkdirs();
        File newCacheTai = new File((Environment.getExternalStorageDirectory() + File.separator + "VideoTai"));
        newCacheTai.mkdirs();
        FFMPEG.getInstance(this);
        File f = new File(Environment.getExternalStorageDirectory() + "/VideoTai");
        // listFiles gives null when the path is not a readable directory, which is why the null
        // case also starts a copy.
        File file[] = f.listFiles();
        // The copy runs when VideoTai is unreadable or holds fewer than the 16 videos, so a copy
        // cut short is made again.
        if (file == null) {
            new CopyVideo().execute();
        } else {
            if (file.length < 16) {
                new CopyVideo().execute();
            }
        }

        bindview();
    }

    /**
     * Order matters here: mViews and frameLayoutSticker must be set before addCutOutView, which
     * adds to both and selects the new view.
     */
    private void bindview() {
        mViews = new ArrayList<View>();
        viewV = findViewById(R.id.viewV);
        frameLayoutSticker = findViewById(R.id.frameLayoutSticker);
        // Makes the preview loop; this listener does not start playback.
        viewV.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        // Same URI as position 0 in bindBackgroundList, and videoIndex also starts at 0, so
        // preview and export begin on the first entry.
        path = "android.resource://" + getPackageName() + "/" + R.raw.v0;
        viewV.setVideoURI(Uri.parse(path));
        viewV.start();
        // Loads the PNG that savePhotoTextCollage overwrites on each save, so a later launch
        // starts from the last saved composite. decodeFile gives null if the file is missing or
        // cannot be decoded.
        addCutOutView(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/temporary_new_cut_out_tai.png"));

        buttonBackground = findViewById(R.id.buttonBackground);
        buttonBackground.setOnClickListener(this);
        buttonUndo = findViewById(R.id.buttonUndo);
        buttonUndo.setOnClickListener(this);

        listview = findViewById(R.id.listview);
        imageViewBackground = findViewById(R.id.imageViewBackground);

        // Background/b4.jpg is shown until an item is picked from the background list.
        imageViewBackground.setImageBitmap(getBitmapFromAsset(InsertBackgroundActivity.this, "Background/b4.jpg"));

        listSticker = findViewById(R.id.listSticker);
        listSticker.setAdapter(mAdapterSticker);
        // Each tap adds a new CutView, so the same sticker can be placed many times.
        listSticker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bitmap bitmap = getBitmapFromAsset(InsertBackgroundActivity.this, "Sticker/sticker_" + position + ".png");
                addStickerView(bitmap);
            }
        });


        buttonSticker = findViewById(R.id.buttonSticker);
        buttonSticker.setOnClickListener(this);

        buttonSave = findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(this);
    }

    /**
     * Places the cut-out as a full-size CutView and selects it. Its delete callback only shows a
     * toast, and onTop places a sticker copy of the same bitmap through addStickerView.
     */
    private void addCutOutView(final Bitmap bitmap) {
        final CutView cutView = new CutView(this);
        cutView.setImageBitmap(bitmap);
        cutView.setOperationListener(new CutView.OperationListener() {
            @Override
            public void onDeleteClick() {
                Toast.makeText(getApplicationContext(), "Not me >.<", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onEdit(CutView cutView) {
                // Moves edit mode from the selected view to the tapped one. mCurrentView is not
                // null here because setCurrentEdit ran when this view was added.
                if (mCurrentEditTextView != null) {
                    mCurrentEditTextView.setInEdit(false);
                }

                mCurrentView.setInEdit(false);
                mCurrentView = cutView;
                mCurrentView.setInEdit(true);
            }

            @Override
            public void onTop(CutView cutView) {
                addStickerView(bitmap);
            }
        });
        frameLayoutSticker.addView(cutView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mViews.add(cutView);
        setCurrentEdit(cutView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonBackground:
                hideLists();
                listview.setVisibility(View.VISIBLE);
                bindBackgroundList();
                break;
            case R.id.buttonUndo:
                // The other screen hands its text image back through the static isTextOK flag and
                // a fixed file, and onResume reads both.
                Intent intent = new Intent(InsertBackgroundActivity.this, EditTextActivity.class);
                startActivity(intent);
                break;
            case R.id.buttonSticker:
                hideLists();
                listSticker.setVisibility(View.VISIBLE);
                break;
            case R.id.buttonSave:
                savefb = true;
                // Takes the selected view out of edit mode before the frame is captured on the
                // next line.
                if (mCurrentView != null) {
                    mCurrentView.setInEdit(false);
                }
                // The capture runs on the UI thread, and only the PNG write moves to the
                // background task.
                Bitmap photobit = getBitmapFromView(frameLayoutSticker);
                new SaveThread(photobit, false).execute();
                break;
        }
    }

    public void hideLists() {
        listview.setVisibility(View.GONE);
        listSticker.setVisibility(View.GONE);
    }

    /**
     * Gives null when the asset is missing or cannot be opened, because the IOException is
     * swallowed. decodeStream also gives null for data it cannot decode.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName) {
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();


        } catch (IOException e) {
        }

        return bitmap;
    }

    private void bindBackgroundList() {
        // The adapter and click listener are set again on each press of the background button,
        // replacing the earlier ones.
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bitmap bm = getBitmapFromAsset(InsertBackgroundActivity.this, "Background/b" + position + ".jpg");
                imageViewBackground.setImageBitmap(bm);
                videoIndex = position;
                // Position n sets path to R.raw.v<n>. For example, tapping position 3 shows
                // Background/b3.jpg, sets videoIndex to 3, previews v3, and a later export reads
                // VideoTai/v3.mp4. A position above 15 leaves path unchanged.
                switch (position) {
                    case 0:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v0;
                        viewV.start();
                        break;
                    case 1:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v1;
                        viewV.start();
                        break;
                    case 2:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v2;
                        viewV.start();
                        break;

                    case 3:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v3;
                        viewV.start();
                        break;
                    case 4:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v4;
                        viewV.start();
                        break;

                    case 5:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v5;
                        viewV.start();
                        break;
                    case 6:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v6;
                        viewV.start();
                        break;
                    case 7:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v7;
                        viewV.start();
                        break;
                    case 8:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v8;
                        viewV.start();
                        break;
                    case 9:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v9;
                        viewV.start();
                        break;
                    case 10:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v10;
                        viewV.start();
                        break;
                    case 11:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v11;
                        viewV.start();
                        break;
                    case 12:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v12;
                        viewV.start();
                        break;
                    case 13:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v13;
                        viewV.start();
                        break;
                    case 14:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v14;
                        viewV.start();
                        break;
                    case 15:
                        path = "android.resource://" + getPackageName() + "/" + R.raw.v15;
                        viewV.start();
                        break;
                }
                // Every case sets path, so the URI set here is the one for the picked position.
                viewV.setVideoURI(Uri.parse(path));
            }
        });
    }

    /**
     * Copies a raw resource into path in 1 KB chunks, overwriting any existing file. The loop
     * stops when read returns -1 at the end of the stream, and finally closes both streams even
     * when a read or write throws.
     */
    private void CopyRAWtoSDCard(int id, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        InputStream in = getResources().openRawResource(id);
        byte[] buff = new byte[1024];
        int read = 0;

        try {
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Adds a full-size sticker and selects it. Delete removes it from both mViews and the layout,
     * and onTop adds and selects a new sticker with the same bitmap.
     */
    private void addStickerView(final Bitmap bitmap) {
        final CutView stickerView = new CutView(this);
        stickerView.setImageBitmap(bitmap);
        stickerView.setOperationListener(new CutView.OperationListener() {
            @Override
            public void onDeleteClick() {
                mViews.remove(stickerView);
                frameLayoutSticker.removeView(stickerView);
            }

            @Override
            public void onEdit(CutView cutView) {
                if (mCurrentEditTextView != null) {
                    mCurrentEditTextView.setInEdit(false);
                }

                mCurrentView.setInEdit(false);
                mCurrentView = cutView;
                mCurrentView.setInEdit(true);
            }

            @Override
            public void onTop(CutView cutView) {
                addStickerView(bitmap);
            }

        });
        frameLayoutSticker.addView(stickerView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mViews.add(stickerView);
        setCurrentEdit(stickerView);
    }

    /**
     * Null until the first CutView is added; bindview adds the cut-out during onCreate, so it is
     * set from then on.
     */
    public CutView mCurrentView;
    /**
     * Whenever a CutView is selected, this view is taken out of edit mode if it is set.
     */
    public BubbleTextView mCurrentEditTextView;


    /**
     * Keeps at most one CutView and one BubbleTextView in edit mode. Each instance keeps its own
     * selection.
     */
    private void setCurrentEdit(CutView stickerView) {
        if (mCurrentView != null) {
            mCurrentView.setInEdit(false);
        }
        if (mCurrentEditTextView != null) {
            mCurrentEditTextView.setInEdit(false);
        }
        mCurrentView = stickerView;
        stickerView.setInEdit(true);
    }

    /**
     * Both storage permissions are requested together.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Only the write permission is checked. If it is not granted, both permissions are requested
     * with request code 1.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    1
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new interstitial is created and loaded on every resume, replacing the earlier one.
        loadFBInterstitialAd();

        viewV.start();

        try {
            final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);

            // isTextOK is set from outside this instance. Once the text image is added, the
            // preference is written false, and the flag is cleared below so the image is added
            // only once. Any exception in this block is swallowed.
            if (isTextOK) {
                addStickerView(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/temporary_new_cut_out_text_tai.png"));
                SharedPreferences.Editor editor = shared.edit();
                editor.putBoolean("com.tai.cutout.bubble_id.true", false);
                editor.apply();
            }
            isTextOK = false;

        } catch (Exception e) {

        }
    }

    /**
     * Static so it can be set without a reference to this activity.
     */
    public static boolean isTextOK = false;


    /**
     * The view must already be laid out, because Bitmap.createBitmap throws for a width or height
     * of 0. ARGB_8888 uses 4 bytes per pixel, so a 1080x1920 view takes about 8.3 MB. The view's
     * background, or white if it has none, is drawn first and the view on top.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }

    ProgressDialog savingProcessing;
    ProgressDialog progressStatus;

    /**
     * The constructor shows the dialog on the calling UI thread. doInBackground only writes the
     * PNG, and onPostExecute runs on the UI thread, so the export is started from there.
     */
    public class SaveThread extends AsyncTask<Void, Void, Void> {

        private boolean share;
        Bitmap bitmap;

        public SaveThread(Bitmap btm, boolean share) {
            this.bitmap = btm;
            this.share = share;
            savingProcessing = new ProgressDialog(InsertBackgroundActivity.this);
            savingProcessing.setMessage("Saving..");
            savingProcessing.show();
        }


        @Override
        protected Void doInBackground(Void... params) {

            // AsyncTask makes this write visible to onPostExecute, which reads linkSave.
            linkSave = savePhotoTextCollage(bitmap);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            savingProcessing.dismiss();
            // The video step runs only once the PNG write returned a path, with share false as
            // passed by the save button.
            if (linkSave.equals("")) {
                Toast.makeText(InsertBackgroundActivity.this, "Export Video Failed", Toast.LENGTH_SHORT).show();
            } else if (!share) {
                // Fields are joined without separators, each at least two digits wide, so two
                // distinct seconds give distinct names. MONTH is zero-based.
                Calendar c = Calendar.getInstance();
                StringBuilder sb = new StringBuilder();
                sb.append(fromInt(c.get(Calendar.MONTH)));
                sb.append(fromInt(c.get(Calendar.DATE)));
                sb.append(fromInt(c.get(Calendar.YEAR)));
                sb.append(fromInt(c.get(Calendar.HOUR_OF_DAY)));
                sb.append(fromInt(c.get(Calendar.MINUTE)));
                sb.append(fromInt(c.get(Calendar.SECOND)));
                // The export source is VideoTai/v<videoIndex>.mp4, the copy made by CopyVideo,
                // not the preview URI in path. The overlay is the PNG just written by SaveThread.
                createVideo(Environment.getExternalStorageDirectory() + "/VideoTai/v" + videoIndex + ".mp4", Environment.getExternalStorageDirectory() + "/temporary_new_cut_out_tai.png", Environment.getExternalStorageDirectory() + "/VideoBackgroundChanger/Video_" + sb.toString() + ".mp4", 640, 480, 24);
            }
        }
    }

    /**
     * Always writes to the same fixed file, overwriting the last one, and gives an empty string if
     * the stream cannot be opened or the write fails. The quality value has no effect for PNG,
     * which is lossless.
     */
    public String savePhotoTextCollage(Bitmap bmp) {
        FileOutputStream stream;
        File file = new File(Environment.getExternalStorageDirectory(), "/temporary_new_cut_out_tai.png");
        try {
            stream = new FileOutputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
            // The scan request is asynchronous, and this method returns without waiting for it.
            scanPhoto(file.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return file.toString();
    }

    /**
     * The connection is kept in msConn so that the callbacks can reach it. The file is scanned
     * once the connection is up, and the connection is closed once the scan completes.
     */
    public void scanPhoto(final String imageFileName) {
        msConn = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
            public void onMediaScannerConnected() {
                msConn.scanFile(imageFileName, null);
                Log.i("msClient obj", "connection established");
            }

            public void onScanCompleted(String path, Uri uri) {
                msConn.disconnect();
                Log.i("msClient obj", "scan completed");
            }
        });
        msConn.connect();
    }

    /**
     * Pads one-digit values with a leading zero: 7 gives "07" and 23 gives "23".
     */
    public String fromInt(int val) {
        return (val < 10 ? "0" : "") + val;
    }


    /**
     * Set to true on each press of save; static, so it is kept across instances.
     */
    public static boolean savefb = false;

    /**
     * Here width and height are the parameters, not the static display fields. The dialog opened
     * here is closed in execFFmpegBinarySave's onFinish.
     */
    public void createVideo(String videoPath, String imagePath, String outputPath, int width, int height, int fps) {
        progressStatus = new ProgressDialog(InsertBackgroundActivity.this);
        progressStatus.setMessage("Please...");
        progressStatus.show();

        // The command is later split on single spaces, so no path passed in may contain a space.
        // The filter draws a blank width x height canvas, lays the video on it with shortest=1 so
        // output ends with the video, then lays the PNG on top. With 640x480 at 24, both inputs
        // are scaled to 640x480 and the image input is read at 24 fps.
        String command = "-i " + videoPath
                + " -r " + fps
                + " -i " + imagePath
                + " -filter_complex " + "nullsrc=size=" + width + "x" + height + "[base];"
                + "[0:v]setpts=PTS-STARTPTS,scale=" + width + "x" + height + "[upper0];"
                + "[1:v]setpts=PTS-STARTPTS,scale=" + width + "x" + height + "[upper1];"
                + "[base][upper0]overlay=shortest=1:x=0:y=0[temp0];"
                + "[temp0][upper1]overlay=shortest=0:x=0:y=0"
                + " -vcodec mpeg4 -preset ultrafast -q:v 1 -strict experimental "
                + outputPath;

        // A list of argument arrays, so several commands could be chained; here it holds one.
        ArrayList<String[]> cmds = new ArrayList<>();
        String[] cmdArray = command.split(" ");
        cmds.add(cmdArray);

        execFFmpegBinarySave(0, cmds, outputPath);
    }

    /**
     * Runs cmds one after another, starting at index next. Each onFinish starts the following
     * entry. Only after the last one does it close the progress dialog and open the result screen
     * with nameOutput. A failed command closes the dialog, reports the failure and ends the run.
     */
    private void execFFmpegBinarySave(final int next, final ArrayList<String[]> cmds, final String nameOutput) {
        try {
            // Called again before every command, as onCreate does, before FFMPEG.ffmpeg is used.
            FFMPEG.getInstance(this);
            FFMPEG.ffmpeg.execute(cmds.get(next), new ExecuteBinaryResponseHandler() {
                // One flag per command's handler. onFinish reads it, so it relies on onFailure
                // arriving first.
                boolean failed;

                @Override
                public void onFailure(String s) {
                    failed = true;
                }

                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onProgress(String s) {
                    // Each line of ffmpeg output is written to the dialog so the user sees
                    // progress.
                    Log.d("TAG", "Processs command : ffmpeg " + s);
                    if (progressStatus != null) {
                        progressStatus.setMessage("Processing\n" + s);
                    }
                }

                @Override
                public void onStart() {

                }

                @SuppressLint("WrongConstant")
                @Override
                public void onFinish() {
                    // next is zero-based, so with a single command (size 1) this branch is taken
                    // right after index 0. A failed command ends the run here too.
                    if (failed || next + 1 == cmds.size()) {
                        try {
                            if (progressStatus != null && progressStatus.isShowing()) {
                                progressStatus.dismiss();
                            }
                            // Nulled so that later onProgress calls, and a later createVideo, do
                            // not touch a dismissed dialog.
                            progressStatus = null;
                        } catch (Exception ignored) {
                        } catch (Throwable t) {
                            progressStatus = null;
                        }
                        if (failed) {
                            Toast.makeText(InsertBackgroundActivity.this, "Export Video Failed", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(InsertBackgroundActivity.this, "Export Video Successful", Toast.LENGTH_SHORT).show();


                        Intent intent = new Intent(InsertBackgroundActivity.this, InsertBackgroundDoneActivity.class);
                        // The result screen gets the output video path under this extra, with
                        // request code 2000.
                        intent.putExtra("link_photo_es", nameOutput);
                        startActivityForResult(intent, 2000);
                        // Shown only if the ad loaded by onResume is ready.
                        showFBInterstitial();

                    } else {
                        // Goes on with the next command; only the last command, or a failure, ends
                        // the run.
                        execFFmpegBinarySave(next + 1, cmds, nameOutput);
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {

        }
    }


    /**
     * Copies the 16 raw videos into VideoTai behind a dialog. Its own savingProcessing field hides
     * the activity's field of the same name.
     */
    public class CopyVideo extends AsyncTask<Void, Void, Void> {
        ProgressDialog savingProcessing;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            savingProcessing = new ProgressDialog(InsertBackgroundActivity.this);
            savingProcessing.setMessage("Plese Wait Initializing...");
            savingProcessing.show();
        }

        // copies the bundled background videos to external storage so ffmpeg can read them
        @Override
        protected Void doInBackground(Void... params) {
            // Array order matches the file names v<index>.mp4, so R.raw.v3 becomes
            // VideoTai/v3.mp4, the file createVideo reads for videoIndex 3.
            int[] videoID = {R.raw.v0, R.raw.v1, R.raw.v2, R.raw.v3, R.raw.v4, R.raw.v5, R.raw.v6, R.raw.v7, R.raw.v8, R.raw.v9, R.raw.v10, R.raw.v11, R.raw.v12, R.raw.v13, R.raw.v14, R.raw.v15};
            int index = 0;
            while (index < videoID.length) {
                try {
                    String folder_main = Environment.getExternalStorageDirectory() + "/VideoTai";
                    File demoFile = new File(folder_main);
                    // mkdirs is true when it creates the folder and isDirectory when the folder
                    // already exists; either way the copy runs. Every branch and the catch move
                    // index on, so the loop ends after 16 steps even when copies fail.
                    if (demoFile.mkdirs() || demoFile.isDirectory()) {
                        CopyRAWtoSDCard(videoID[index], folder_main + File.separator + "v" + index + ".mp4");
                        index++;
                    } else {
                        index++;
                    }

                } catch (IOException e) {
                    // A failed copy is logged and skipped, and the remaining videos are still
                    // copied.
                    e.printStackTrace();
                    index++;
                }
            }
            return null;
        }

        @SuppressLint("WrongConstant")
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after all 16 steps, whatever their outcome.
            savingProcessing.dismiss();
            Toast.makeText(InsertBackgroundActivity.this, "Done", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    /**
     * Replaced on each onResume by loadFBInterstitialAd.
     */
    private InterstitialAd interstitialAdFB;

    /**
     * Creates the ad with the id in R.string.fb_interstitial2 and starts loading it. The listener
     * callbacks are empty, so the ad is only shown later by showFBInterstitial.
     */
    private void loadFBInterstitialAd() {
        interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial2));
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        interstitialAdFB.loadAd();
    }

    /**
     * Does nothing when no ad has been created or the ad has not finished loading.
     */
    private void showFBInterstitial() {
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }
}
