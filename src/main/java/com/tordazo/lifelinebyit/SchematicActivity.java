/*
 * Shows the ship map with the current rooms of Taylor and T2, read from the story variables
 * $loctay and $loct2. Each room key is looked up twice, once for a text label and once for a
 * drawable name suffix, and the drawable is found by name at run time. The activity sends the
 * player to SplashActivity whenever the story data is not loaded. It uses mContinueMusic to tell
 * onPause whether leaving should keep the shared background music playing.
 */
package com.tordazo.lifelinebyit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.StoryData;
import com.was.m.RewardManager;

import java.util.HashMap;

public class SchematicActivity extends Activity {

    public static Logger LOGGER = new AnswersLogger();

    /**
     * Shared audio engine, set in onResume and checked for null in onPause.
     */
    AudioEngine mAudioEngine;

    /**
     * Becomes true once the player closes the map through the close button or Back, so onPause
     * leaves music running for the screen returned to; reset to false on each resume.
     */
    boolean mContinueMusic;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On tablets the configuration change is not passed to the base class.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            super.onConfigurationChanged(newConfig);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Phones are held in portrait, either way up; tablets keep any orientation.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        RewardManager.onCreate(this);

        // Without loaded data the player goes back to SplashActivity, clearing the activities
        // above it, and this one closes before any layout is set.
        if (!StoryData.getInstance(this).isDataLoaded()) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.dialog_map);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again here because onResume also runs after the activity was stopped, and
        // everything below reads story data.
        if (!StoryData.getInstance(this).isDataLoaded()) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // Before Jelly Bean, full screen comes from a window flag; later versions hide the status
        // bar through the decor view, and this is reapplied on each resume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;

            decorView.setSystemUiVisibility(uiOptions);
        }

        // When music is enabled and not already playing, it is started. The engine is fetched here
        // with the activity context and again just below with the application context.
        if (StoryData.getInstance(this).getMusicState()) {
            if (mAudioEngine == null) {
                mAudioEngine = AudioEngine.sharedInstance(this);
            }

            if (!mAudioEngine.mMediaPlayer.isPlaying()) {
                mAudioEngine.playMusic(this);
            }
        }

        mAudioEngine = AudioEngine.sharedInstance(getApplicationContext());

        mContinueMusic = false;

        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        getDisplaySize(windowManager.getDefaultDisplay());

        Typeface futura = Typeface.createFromAsset(getAssets(), "fonts/Futura-Regular.ttf");

        // The map image itself acts as the close button.
        ImageView closeButton = (ImageView)findViewById(R.id.map_base);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioEngine.sharedInstance(getApplicationContext()).playSound(R.raw.button_tap, getApplicationContext());
                mContinueMusic = true;
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });

        ImageView tayImage = (ImageView)findViewById(R.id.map_tay_image);
        ImageView t2Image = (ImageView)findViewById(R.id.map_t2_image);
        TextView tayText = (TextView)findViewById(R.id.map_tay_text);
        TextView t2Text = (TextView)findViewById(R.id.map_t2_text);

        String tayLoc = (String)StoryData.getInstance(this).playerData.getVariable("$loctay");
        String t2Loc = (String)StoryData.getInstance(this).playerData.getVariable("$loct2");

        // Maps a room key to the label shown after each name; a key missing from the map shows as
        // null.
        HashMap<String, String> mapText = new HashMap<>();
        mapText.put("forecargo", "船头货物");
        mapText.put("hub", "中心");
        mapText.put("infirmary", "医务室");
        mapText.put("storage", "储藏间");
        mapText.put("portDock", "港口码头");
        mapText.put("starboardberths", "泊位");
        mapText.put("galley", "厨房");
        mapText.put("starboardDock", "右舷船坞");
        mapText.put("aft1", "技术实验室");
        mapText.put("green", "温室");
        mapText.put("cupola", "冲天炉");
        mapText.put("ready", "准备室");
        mapText.put("shuttledock", "船坞");
        mapText.put("fore1", "管理室");
        mapText.put("fore2", "生物实验室");
        mapText.put("fore3", "物理实验室");
        mapText.put("fore4", "地球实验室");
        mapText.put("aftcargo", "船尾货物");
        mapText.put("null", "???");

        // Maps a room key to a drawable suffix. Several keys share one, such as forecargo and
        // fore4, or cupola and aftcargo.
        HashMap<String, String> mapImage = new HashMap<>();
        mapImage.put("forecargo", "fore4");
        mapImage.put("hub", "hub");
        mapImage.put("infirmary", "port1");
        mapImage.put("storage", "port2");
        mapImage.put("portDock", "port_dock");
        mapImage.put("starboardberths", "starboard1");
        mapImage.put("galley", "starboard2");
        mapImage.put("starboardDock", "starboard_dock");
        mapImage.put("aft1", "aft1");
        mapImage.put("green", "aft2");
        mapImage.put("cupola", "aft3");
        mapImage.put("ready", "aft4");
        mapImage.put("shuttledock", "aft_dock");
        mapImage.put("fore1", "fore1");
        mapImage.put("fore2", "fore2");
        mapImage.put("fore3", "fore3");
        mapImage.put("fore4", "fore4");
        mapImage.put("aftcargo", "aft3");
        mapImage.put("null", "");

        tayText.setText("Taylor: " + mapText.get(tayLoc));
        t2Text.setText("T2: " + mapText.get(t2Loc));
        // Example: Taylor in hub and T2 in galley load map_tay_hub and map_t2_starboard2, while
        // both in hub load map_both_hub and clear T2's image. getIdentifier returns 0 when no
        // drawable has that name.
        if (tayLoc.equals(t2Loc)) {
            tayImage.setImageResource(getResources().getIdentifier("map_both_" + mapImage.get(tayLoc), "drawable", getPackageName()));
            t2Image.setImageResource(android.R.color.transparent);
        } else {
            tayImage.setImageResource(getResources().getIdentifier("map_tay_" + mapImage.get(tayLoc), "drawable", getPackageName()));
            t2Image.setImageResource(getResources().getIdentifier("map_t2_" + mapImage.get(t2Loc), "drawable", getPackageName()));
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close button: tap sound, fade transition, and music kept for the
        // next screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        AudioEngine.sharedInstance(getApplicationContext()).playSound(R.raw.button_tap, getApplicationContext());
        mContinueMusic = true;
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Music pauses only when leaving by other means, such as the home key, and never during a
        // configuration change.
        if (mAudioEngine != null && mAudioEngine.mMediaPlayer != null && mAudioEngine.mMediaPlayer.isPlaying()
                && !isChangingConfigurations() && !mContinueMusic)
        {
            mAudioEngine.pauseMusic(getApplicationContext(), false);
        }
    }

    /**
     * Example: a 2000x1000 image for a 400x200 target halves to 1000x500. At 1, 1000>400 and
     * 500>200 give 2; at 2, 500>400 and 250>200 give 4; at 4, 125 is not above 200, so the result
     * is 4 and the image decodes at 500x250. An image already within the target returns 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Half of the raw height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Largest power of two that keeps both halved dimensions
            // above the requested height and width.
            while ((heightRatio / inSampleSize) > reqHeight
                    && (widthRatio / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes the same resource twice. The first pass only fills outWidth and outHeight without
     * allocating pixels, which calculateInSampleSize needs; the second decodes at the chosen
     * reduction. RGB_565 uses two bytes per pixel and has no alpha.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inPreferredConfig = Bitmap.Config.RGB_565;

        options.inDither = true;

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Display.getSize appeared in API 13. On older systems the call throws NoSuchMethodError, and
     * the deprecated width and height getters fill the point instead.
     */
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) { // Older device
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }
}
