/*
 * Shows full-screen players for the camera list taken from MainActivity, one PlayerFragment per
 * camera, in a ViewPager2 with a zoom-out swipe effect. onCreate decodes the shared preset and
 * click bitmaps at once, then posts the PTZ bitmap scaling and adapter setup to the main looper so
 * they run after onCreate returns. Fragments read shared state from this activity through its
 * public getters and fields, such as screen size, bitmaps, the start index and the swipe-guide
 * flag. A force-termination service is started with the activity and stopped in cleanup, which
 * also recycles every shared bitmap exactly once on pause-while-finishing or on destroy.
 */
package kr.co.torrorex.iptime_cam;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.utils.DetectForceTermService;
import kr.co.torrorex.iptime_cam.utils.Utils;

public class PlayerActivity extends FragmentActivity
{
    public static final int PT_PRESET_UPDATE    = 0xffff;
    public static final int SETTING_ACTIVITY_RESULT = 129;
    private FragmentStateAdapter pagerAdapter;

    public int mScreenWidth;
    public int mScreenHeight;
    public Bitmap[] m_preset_preview_number = null;
    boolean mbFinished = false;
    /**
     * Set true in onResume and false in onPause, so fragments can tell whether the player is in
     * the foreground.
     */
    boolean mbIsAcitvityOnForeground = false;

    /**
     * Guards cleanup_player_activity so onPause and onDestroy together run it only once.
     */
    boolean bCleanup_processed = false;

    private int mCurrentIdx = 0;
    private int mLastIdx = 0;

    private ArrayList<ipCAM_Obj> mCam_array_list;
    ViewPager2 videoview_pager2;

    PlayerFragment current_player_fragment = null;

    Bitmap[] preset_click_bitmap_array;

    //  ptz ui
    Bitmap scaledColorfulbitmap, scaledGrayBitmap, scaledBeginGrayBitmap, pt_not_supportedBitmap;
    /**
     * Pixel width of the PTZ controller, computed in the posted setup block; it stays 0 until that
     * block runs.
     */
    int mPtz_controller_width;
    int mPtz_status_width;
    int mPtz_preset_width;

    //  page index that was selected last in the view pager
    int curPage = -1;

    boolean bNeed_show_swipe_ui = false;
    public boolean get_need_swipe_ui(){return bNeed_show_swipe_ui;}
    /**
     * Any call, whatever the value, passes true to the swipe-guide helper. onCreate calls the same
     * helper with false and negates the result to decide whether to show the guide.
     */
    public void set_need_swipe_ui(boolean need){
        bNeed_show_swipe_ui = need;
        Utils.get_set_swipe_guide_shown(PlayerActivity.this, true);
    }

    public int get_start_index(){return mCurrentIdx;}

    boolean bUse_voice_recognition = true;
    public boolean get_voice_recording_use_voice_recognition(){return bUse_voice_recognition;}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back goes to the current fragment first. If it returns true the key is consumed
            // here, otherwise normal back handling finishes the activity.
            case KeyEvent.KEYCODE_BACK:
                if(current_player_fragment != null)
                    if(current_player_fragment.back_key_pressed() == true)
                        return true;
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mbFinished = false;
        bCleanup_processed = false;

        setContentView(R.layout.player_host_layout);

        // Start page and the camera list are read from MainActivity's static fields, so that
        // activity must have filled them before this one starts.
        mCurrentIdx = MainActivity.selected_index;

        mCam_array_list = MainActivity.mCam_array_list;
        // Index of the last camera, passed to every PlayerFragment. An empty list gives -1, and
        // with one camera it is 0, which also keeps the swipe guide off.
        mLastIdx = mCam_array_list.size() - 1;

        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        m_preset_preview_number = new Bitmap[5];

        int[] preset_number_array = {
                R.drawable.preset_01, R.drawable.preset_02, R.drawable.preset_03
                , R.drawable.preset_04, R.drawable.preset_05
        };

        for(int idx = 0 ; idx < 5 ; idx++){
            m_preset_preview_number[idx] = BitmapFactory.decodeResource(getResources(), preset_number_array[idx]);
        }

        preset_click_bitmap_array = new Bitmap[2];
        preset_click_bitmap_array[0] = BitmapFactory.decodeResource(getResources(), R.drawable.click_bottom);
        preset_click_bitmap_array[1] = BitmapFactory.decodeResource(getResources(), R.drawable.click_top);

        videoview_pager2 = (ViewPager2) findViewById(R.id.viewPager);
        videoview_pager2.setPageTransformer(new ZoomOutPageTransformer());

        // The guide is shown only if the helper returns false and there are at least two cameras
        // to swipe between.
        bNeed_show_swipe_ui = (!Utils.get_set_swipe_guide_shown(PlayerActivity.this, false) && mLastIdx > 0);
        bUse_voice_recognition = Utils.get_set_audio_record_sound(PlayerActivity.this, false, false);
        // Posted to the main looper so the PTZ bitmaps and the adapter are set up after onCreate
        // returns, not during it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                // PTZ width is the screen width minus 40dp, capped at 1200 px. For a 1080 px wide
                // screen at density 3, 40dp is 120 px, giving 960. The height is ceil(960 * 0.472)
                // = 454.
                int ptz_horizontal_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

                int tmpwidth = mScreenWidth - ptz_horizontal_margin;
                mPtz_controller_width = tmpwidth > 1200 ? 1200 : tmpwidth;

                int controller_height = (int)Math.ceil(mPtz_controller_width * 0.472);

                Bitmap bitmap_0 = BitmapFactory.decodeResource(PlayerActivity.this.getResources(), R.drawable.ptz_back_gray);
                Bitmap bitmap_1 = BitmapFactory.decodeResource(PlayerActivity.this.getResources(), R.drawable.ptz_back_colorful);
                Bitmap bitmap_2 = BitmapFactory.decodeResource(PlayerActivity.this.getResources(), R.drawable.ptz_begin_gray);

                Rect background_rect = PTZController.get_ptz_rect(mPtz_controller_width, controller_height);

                int width = background_rect.width();
                int height = background_rect.height();
                // The three backgrounds are scaled to the rect from PTZController, and the
                // full-size originals are recycled right after, so only the scaled copies stay in
                // memory.
                scaledColorfulbitmap = Bitmap.createScaledBitmap(bitmap_1, width, height, false);
                scaledGrayBitmap = Bitmap.createScaledBitmap(bitmap_0, width, height, false);
                scaledBeginGrayBitmap = Bitmap.createScaledBitmap(bitmap_2, width, height, false);
                pt_not_supportedBitmap = BitmapFactory.decodeResource(PlayerActivity.this.getResources(), R.drawable.pt_not_support_icon);

                bitmap_1.recycle();
                bitmap_0.recycle();
                bitmap_2.recycle();


                pagerAdapter = new PlayFragmenAdapter(PlayerActivity.this);

                videoview_pager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        if(curPage != -1 && curPage != position){
                            //  ask the page being left for a preview snapshot
                            PlayerFragment oldPage = (PlayerFragment) getSupportFragmentManager().findFragmentByTag("f" + curPage);
                            if(oldPage != null) oldPage.request_snapshot_preview();
                        }
                        curPage = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        super.onPageScrollStateChanged(state);
                    }
                });
                videoview_pager2.setAdapter(pagerAdapter);
                videoview_pager2.setCurrentItem(mCurrentIdx);
            }
        });

        startService(new Intent(this, DetectForceTermService.class));
    }  //  End of onCreate()

    private class PlayFragmenAdapter extends FragmentStateAdapter
    {
        public PlayFragmenAdapter(FragmentActivity fa)
        {
            super(fa);
        }

        /**
         * One fresh PlayerFragment per position, given its camera, its index and the last index.
         */
        @Override public Fragment createFragment(int position)
        {
            ipCAM_Obj cam_obj = mCam_array_list.get(position);

            return new PlayerFragment(cam_obj, position, mLastIdx);
        }

        @Override public int getItemCount()
        {
            return mCam_array_list.size();
        }
    }

    public int get_current_item_index(){
        return videoview_pager2.getCurrentItem();
    }

    /**
     * Stops the service and ignores any failure, then recycles and nulls the preset and click
     * bitmaps and releases the four PTZ bitmaps.
     */
    private void cleanup_player_activity(){
        mbFinished = true;

        try
        {
            stopService(new Intent(this, DetectForceTermService.class));
        } catch (Exception e) {
        }

        if(m_preset_preview_number != null){
            for(int idx = 0 ; idx < m_preset_preview_number.length ; idx++){
                if(m_preset_preview_number[idx] != null && !m_preset_preview_number[idx].isRecycled()){
                    m_preset_preview_number[idx].recycle();
                    m_preset_preview_number[idx] = null;
                }

            }
        }
        if(preset_click_bitmap_array != null) {
            for (int idx = 0; idx < 2; idx++) {
                if(preset_click_bitmap_array[idx] != null && !preset_click_bitmap_array[idx].isRecycled()){
                    preset_click_bitmap_array[idx].recycle();
                    preset_click_bitmap_array[idx] = null;
                }
            }
        }

        Utils.releaseBitmap(scaledGrayBitmap);
        Utils.releaseBitmap(scaledColorfulbitmap);
        Utils.releaseBitmap(scaledBeginGrayBitmap);
        Utils.releaseBitmap(pt_not_supportedBitmap);
    }

    @Override
    public void onResume(){
        super.onResume();
        mbIsAcitvityOnForeground = true;
    }

    @Override
    protected void onPause(){
        super.onPause();

        mbIsAcitvityOnForeground = false;

        // When the activity is finishing, cleanup runs here rather than waiting for onDestroy, and
        // the flag stops onDestroy from running it again.
        if(isFinishing())   {           // executed just before last end of finish
            bCleanup_processed = true;
            cleanup_player_activity();
        }
    }  //  End of onPause()

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Covers a destroy that was not preceded by a finishing pause.
        if(bCleanup_processed == false)   {
            bCleanup_processed = true;
            cleanup_player_activity();
        }
    }

    public static class ZoomOutPageTransformer implements ViewPager2.PageTransformer
    {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        /**
         * Position is the page's offset from centre in page widths. Pages beyond one width either
         * side are made transparent.
         */
        @Override public void transformPage(View view, float position)
        {

            int pageWidth  = view.getWidth();
            int pageHeight = view.getHeight();

            if(position < -1)  view.setAlpha(0);        //  [-Infinity, -1) 왼쪽 view 들
            else if(position <= 1)      //  [-1, 1]
            {
                // Scale drops from 1 at the centre to 0.85 by an offset of 0.15 and stays there.
                // For example, 0.1 gives a scale of 0.9 and 0.5 gives 0.85.
                float scale_factor = Math.max(MIN_SCALE, 1 - Math.abs(position));       //  [0.85, 1]
                float vertical_margin   = pageHeight * (1 - scale_factor) / 2;      //  0 to pageHeight * 0.15 / 2
                float horizontal_margin = pageWidth  * (1 - scale_factor) / 2;      //  0 to pageWidth * 0.15 / 2

                // Pulls a shrunken side page toward the centre. For a 1000 x 2000 page at scale
                // 0.85, the horizontal margin is 75 and the vertical margin is 150, so the shift
                // is 75 - 75 = 0.
                if(position < 0) view.setTranslationX(horizontal_margin - vertical_margin / 2);
                else             view.setTranslationX(-horizontal_margin + vertical_margin / 2);

                view.setScaleX(scale_factor);    //  [0.85, 1]
                view.setScaleY(scale_factor);    //  [0.85, 1]
                //  alpha 0.5 ~ 1
                float weight_alpha = (scale_factor - MIN_SCALE) / (1 - MIN_SCALE) * MIN_ALPHA + MIN_ALPHA;
                view.setAlpha(weight_alpha);

                // Alpha reaches 1 only when the scale is 1, which happens only at position 0. So
                // the nav layout is hidden only on the page that has settled fully centred.
                if(weight_alpha >= 1.0f){
                    final LinearLayout cam_nav_layout = (LinearLayout) view.findViewById(R.id.cam_nav_layout);
                    cam_nav_layout.setVisibility(View.INVISIBLE);
                }
            } else  view.setAlpha(0);                   //  (1, +inf] 오른쪽 view 들
        }  //  End of transformPage()
    }

}  //  End of PlayerActivity
