/*
 * Plays one recorded camera video with LibVLC on a TextureView and drives the playback controls
 * around it: a seek bar for files on the phone, or a motion timeline for files read over HTTP from
 * camera storage or a NAS. onCreate reads the camera object, storage location and list index from
 * the intent, orders the shared record list and wires the buttons to onClick. For remote files it
 * also builds mFilePath through set_iptime_sd_card_event, and createPlayer later plays that path
 * once onSurfaceTextureAvailable fires. MyPlayerListener turns player events into duration,
 * elapsed-time and play/pause icon updates. Motion events come either from the file's own event
 * list (camera storage) or from an event file fetched and parsed by GetAndParseMotionData (NAS),
 * and both end up in iptime_motion_Array for the previous/next event buttons. mLocationId selects
 * nearly every branch: 0 or less is a local file, 2 is the camera's storage, and 1 and 3 are NAS
 * locations.
 */
package kr.co.torrorex.iptime_cam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import kr.co.torrorex.iptime_cam.utils.CaptchaDialog;
import kr.co.torrorex.iptime_cam.utils.DownloadNASRecFile;
import kr.co.torrorex.iptime_cam.utils.GetSecureURL;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.OnSecureURLFinished;
import kr.co.torrorex.iptime_cam.utils.OnURLShareExpireDuration;
import kr.co.torrorex.iptime_cam.utils.Utils;
import kr.co.torrorex.iptime_cam.utils.secureURLDialog;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class FilePlayerActivity extends Activity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, TextureView.SurfaceTextureListener, OnClickListener, OnURLShareExpireDuration, OnCaptchaLoginFinished, OnSecureURLFinished {

   /**
    * Labels for the NAS sensitivity menu, indexed by nas_current_threshold_index; entry i matches
    * event_threshold_array[i] and the i-th percentage button, so the three must keep the same
    * length and order.
    */
   private static final String[] sensitivity_level_string_array = {"평균값 +10%", "평균값 +20%", "평균값 +30%", "평균값 +40%", "평균값 +50%", };

   /**
    * Inflated once in init_TopRight_menu and reused by the lazily created mPopupWindow on every
    * menu tap.
    */
   private View popupView;
   private PopupWindow mPopupWindow;
   ImageButton btn_do_menu;

   /**
    * Holds the smaller display dimension, and mScreenHeight the larger, so the pair does not
    * depend on the orientation at creation time.
    */
   private int mScreenWidth;
   private int mScreenHeight;
   /**
    * The list that previous/next moves walk through; selectedIndex is a position in this list, not
    * in the unsorted source list.
    */
   public ArrayList<NASRecordedFile> mCamFileList;
   private int selectedIndex;
   /**
    * The file that is currently playing; iptime_cam_sd_recode_file_move replaces it before
    * rebuilding the player.
    */
   private NASRecordedFile recordedFile;

   LinearLayout iptime_motion_navi_layout;
   TextView tv_event;
   ImageView img_event_left;
   ImageView img_event_right;
   /**
    * Start times in seconds of the motion events that the jump buttons visit; currentEventIndex is
    * a one-based position into it, with 0 meaning no event chosen yet.
    */
   ArrayList<Integer> iptime_motion_Array;

   private ProgressDialog progress;
   /**
    * Only one progress dialog is kept: an existing one is dismissed before a new one is built. A
    * null message falls back to the loading string resource. The dialog cannot be cancelled by the
    * user, so it stays until hideProgress runs on the Playing, error or end events.
    */
   public void showProgress(String msg) {
      if (progress != null && progress.isShowing()) {
         progress.dismiss();
      }

      if (msg == null) {
         msg = getString(R.string.loading_massage);
      }

      progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
      progress.setTitle("");
      progress.setMessage(msg);
      progress.setCancelable(false);
      progress.show();
   }

   public void hideProgress() {
      if (progress != null && progress.isShowing()) {
         progress.dismiss();
      }
   }

   /**
    * Re-applies the fullscreen flags and the motion timeline layout for the new orientation, then
    * refits the video view.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Window.setFlags keeps only the bits inside the mask, and FLAG_FULLSCREEN has no bit inside
      // FLAG_FORCE_NOT_FULLSCREEN, so this pair of calls leaves portrait with neither flag set.
      if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
         // Remote files in portrait use the full, non-compact timeline; for NAS files the
         // compact/full toggle is hidden because it is only offered in landscape.
         if (mLocationId > 0) {
            motion_view.setCompactMode(false, mLocationId == 2);
            if (mLocationId == 2) {
               set_motion_navi_bottom_margin(true);
            } else {
               if (mbEnableMotionProgress) {
                  motion_show_layout.setVisibility(View.GONE);
               }
               set_motion_navi_bottom_margin(true);
            }
            zoom_top_btn.setImageResource(R.drawable.zoom_in_rec);
         } else {
            zoom_btn.setImageResource(R.drawable.zoom_in_rec);
         }
      } else {
         // Landscape: camera-storage files are forced to the compact timeline, NAS files with
         // motion data get the toggle with an icon for the mode a tap would switch to, and NAS
         // files without data are forced compact.
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
         if (mLocationId > 0) {
            if (mLocationId == 2) {
               motion_view.setCompactMode(true, true);
               set_motion_navi_bottom_margin(false);
            }
            if (mbEnableMotionProgress) {
               if (mLocationId == 1 || mLocationId == 3) {
                  motion_show_layout.setVisibility(View.VISIBLE);
                  if (motion_view.getCompactMode()) {
                     motion_show_img.setImageResource(R.drawable.motion_full);
                  } else {
                     motion_show_img.setImageResource(R.drawable.motion_compact);
                  }
               }
            } else {
               motion_view.setCompactMode(true, mLocationId == 2);
            }
            if (mIsRecordedFileOnNAS) {
               set_motion_navi_bottom_margin(false);
            }
            zoom_top_btn.setImageResource(R.drawable.zoom_out_rec);
         } else {
            zoom_btn.setImageResource(R.drawable.zoom_out_rec);
         }
      }
      // Passing -1 keeps the stored video size and only refits the texture to the rotated window.
      if (mTexture != null)
         setSize(-1, -1);
   }


   private TextureView mTexture;

   LinearLayout root;
   RelativeLayout title_layout;
   LinearLayout horizon_pannel;
   private LinearLayout nas_motion_sensitivity_layout;
   private TextView tv_nas_sensitivity_level;

   LinearLayout nas_motion_popup_menu;
   Button btn_10_percent, btn_20_percent, btn_30_percent, btn_40_percent, btn_50_percent;
   /**
    * Index of the selected sensitivity step; 0 is the first step, which GetAndParseMotionData also
    * uses for its initial event list.
    */
   int   nas_current_threshold_index = 0;
   /**
    * Fraction above the average motion value that counts as an event, filled in onCreate only for
    * NAS files; other locations leave it all zeros.
    */
   final float[] event_threshold_array = new float[5];
   /**
    * Integer average of all motion values from the parsed NAS event file, kept so a sensitivity
    * change can recompute the threshold without refetching.
    */
   int nas_motion_average = 0;
   /**
    * Maps a second offset in the recording to its motion value, as parsed from the NAS event file.
    */
   HashMap<Integer, Integer> m_nas_motionMap;

   private ImageButton play_pause_btn;
   public  String      mCamName;
   /**
    * Storage location from the intent: 0 or less means a local file, 2 the camera's storage, 1 and
    * 3 a NAS.
    */
   private int         mLocationId;
   TextView            title_ic_back_label, tv_storage_name, file_name;
   ImageView			img_icon;

   ImageButton			show_live_btn;
   ImageButton			show_local_btn;
   ImageButton			show_iptime_cam_sdcard_btn;
   ImageButton			show_nas_btn;
   ImageView            sd_prev_btn, sd_next_btn;
   LinearLayout         sd_prev_layout, sd_next_layout;

   /**
    * True for locations 1 and 3; it switches the motion data source from the file's own event list
    * to the fetched NAS event file.
    */
   private boolean mIsRecordedFileOnNAS = false;
   /**
    * One-based position of the current motion event as shown in the "n/total" label; 0 means none
    * has been jumped to.
    */
   private int currentEventIndex = 0;

   LinearLayout motion_show_layout;
   ImageView motion_show_img;

   ImageView zoom_top_btn;
   LinearLayout motion_progress_layout;
   MotionProgressView motion_view;
   ImageButton motion_playpause_btn;
   TextView motion_elapsed_time;
   TextView motion_total_time;
   /**
    * Playback length in milliseconds, -1 until the first Playing event reads it from the player.
    */
   private int total_duration;
   SeekBar play_seekbar;
   TextView elapsed_time;
   TextView play_time;

   private ipCAM_Obj mCamObj;

   /**
    * Created in createPlayer and released in releasePlayer; both are set back to null on release,
    * so a non-null value means a live instance.
    */
   private LibVLC libvlc               = null;
   private MediaPlayer mMediaPlayer    = null;
   /**
    * Either a local file path or an HTTP URL; it must be set before createPlayer runs because that
    * is the only media source the player gets.
    */
   public  String      mFilePath;
   private MediaPlayer.EventListener mPlayerListener = null;

   /**
    * currentTime is the last reported player position in ms; prevTime is the position last shown
    * in the UI, and -1 forces the next TimeChanged event to redraw.
    */
   private int currentTime;
   private int prevTime;
   /**
    * Set by the first Playing event for a file; it gates seek-bar seeking and lets EndReached tell
    * a file that never started apart from a normal finish.
    */
   boolean mbFirstPlayStarted = false;   
   /**
    * True only while motion data is loaded for the current file; the event jump buttons do nothing
    * while it is false.
    */
   boolean mbEnableMotionProgress = false;
   private int mVideoHeight;
   private int mVideoWidth;

   private ImageButton zoom_btn;
   protected NotiPopup mNotiPopup;

   /**
    * Kept so a running fetch can be cancelled when the user moves to another NAS file before the
    * previous result arrives.
    */
   private GetAndParseMotionData GetAndParseMotionData_NAS = null;

   /**
    * Reads the intent, builds the ordered file list, binds all views and listeners, sets the
    * orientation-dependent layout and decides where the media comes from. The player itself is
    * created later, in onSurfaceTextureAvailable.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.file_player_layout);

      Intent intent = getIntent();
      // The camera object carries the name, storage statuses, credentials and addresses used later
      // to build media URLs.
      mCamObj = (ipCAM_Obj)intent.getSerializableExtra("camObj");

      // A missing extra defaults to 0, which selects the local-file branches throughout.
      mLocationId = intent.getIntExtra("recLocation", 0);
      selectedIndex = intent.getIntExtra("selected_idx", 0);

      iptime_motion_navi_layout = (LinearLayout)findViewById(R.id.iptime_motion_navi_layout);
      tv_event = (TextView)findViewById(R.id.tv_event);
      img_event_left = (ImageView)findViewById(R.id.img_event_left);
      img_event_right = (ImageView)findViewById(R.id.img_event_right);
      iptime_motion_navi_layout.setOnClickListener(this);
      tv_event.setOnClickListener(this);
      img_event_left.setOnClickListener(this);
      img_event_right.setOnClickListener(this);

      // Fills the thresholds as (i+1)*0.1, so index 0 is 0.1 and index 4 is 0.5; a threshold is
      // then average*(1+fraction), for example 200 at index 2 gives 260.
      mIsRecordedFileOnNAS = (mLocationId == 1 || mLocationId == 3);
      if (mIsRecordedFileOnNAS) {
         for (int i=0; i < event_threshold_array.length; i++) {
            event_threshold_array[i] = (float)((float)(i + 1) * 0.1f);
         }
         nas_current_threshold_index = 0;
      }

      // 녹화 리스트를 정렬한다.

      if (mLocationId <= 0 || RecordedFileActivity.record_list.size() < 2) {
         // Local files, and remote lists with fewer than two entries, use the shared list as it
         // is, so selectedIndex stays valid without a search.
         mCamFileList = RecordedFileActivity.record_list;
         recordedFile = RecordedFileActivity.record_list.get(selectedIndex);
      } else {
         // The selected file is read from the unsorted list first; its position in the list sorted
         // by Utils.fileSort is then found by filename. If no name matches, selectedIndex keeps
         // its original value.
         recordedFile = RecordedFileActivity.record_list.get(selectedIndex);
         int offset = 0;
         mCamFileList = Utils.fileSort(RecordedFileActivity.record_list, 1);
         for (NASRecordedFile file : mCamFileList) {
            if (file.filename.equals(recordedFile.filename)) {
               selectedIndex = offset;
               break;
            }
            offset++;
         }
      }

      mCamName = mCamObj.mCamName;

      root = (LinearLayout) findViewById(R.id.root);
      title_layout = (RelativeLayout) findViewById(R.id.title_layout);
      title_ic_back_label = (TextView) findViewById(R.id.title_ic_back_label);
      title_ic_back_label.setOnClickListener(this);

      tv_storage_name = (TextView) findViewById(R.id.tv_storage_name);
      file_name = (TextView) findViewById(R.id.file_name);
      img_icon = (ImageView) findViewById(R.id.img_icon);

      show_live_btn = (ImageButton) findViewById(R.id.show_live_btn);
      show_local_btn = (ImageButton) findViewById(R.id.show_local_btn);
      show_iptime_cam_sdcard_btn = (ImageButton) findViewById(R.id.show_iptime_cam_sdcard_btn);
      show_nas_btn = (ImageButton) findViewById(R.id.show_nas_btn);
      show_live_btn.setOnClickListener(this);
      show_local_btn.setOnClickListener(this);
      show_iptime_cam_sdcard_btn.setOnClickListener(this);
      show_nas_btn.setOnClickListener(this);

      sd_prev_btn = (ImageView) findViewById(R.id.sd_prev_btn);
      sd_next_btn = (ImageView) findViewById(R.id.sd_next_btn);
      sd_prev_layout = (LinearLayout) findViewById(R.id.sd_prev_layout);
      sd_next_layout = (LinearLayout) findViewById(R.id.sd_next_layout);
      sd_prev_layout.setOnClickListener(this);
      sd_next_layout.setOnClickListener(this);

      nas_motion_sensitivity_layout = (LinearLayout) findViewById(R.id.nas_motion_sensitivity_layout);
      nas_motion_sensitivity_layout.setVisibility(mIsRecordedFileOnNAS ? View.VISIBLE : View.GONE);

      tv_nas_sensitivity_level = (TextView) findViewById(R.id.tv_nas_sensitivity_level);
      if (mIsRecordedFileOnNAS) {
         nas_motion_sensitivity_layout.setOnClickListener(this);
      }

      nas_motion_popup_menu = (LinearLayout) findViewById(R.id.nas_motion_popup_menu);
      btn_10_percent = (Button) findViewById(R.id.btn_10_percent);
      btn_20_percent = (Button) findViewById(R.id.btn_20_percent);
      btn_30_percent = (Button) findViewById(R.id.btn_30_percent);
      btn_40_percent = (Button) findViewById(R.id.btn_40_percent);
      btn_50_percent = (Button) findViewById(R.id.btn_50_percent);
      btn_10_percent.setOnClickListener(this);
      btn_20_percent.setOnClickListener(this);
      btn_30_percent.setOnClickListener(this);
      btn_40_percent.setOnClickListener(this);
      btn_50_percent.setOnClickListener(this);

      // Camera location 3 keeps both storage buttons visible but dims and disables each one whose
      // status is not 1.
      int location = mCamObj.location;

      StringBuilder title_msg = new StringBuilder();
      title_msg.append(recordedFile.mDate).append(" ");

      // Remote files show their mTime string; local files format hour, minute and second to two
      // digits each, so 9, 5 and 3 give "09:05:03".
      if (mLocationId > 0) {
         title_msg.append(recordedFile.mTime);

         tv_storage_name.setText(mLocationId == 2 ? "CAM 보관함" : "NAS 보관함");
         img_icon.setImageResource(mLocationId == 2 ? R.drawable.ic_sdcard : R.drawable.nas);

         // Case 1 has no break, so location 1 hides both the camera-storage and NAS buttons,
         // location 3 hides only the NAS button, and location 2 hides only the camera-storage
         // button.
         switch (mLocationId) {
         case 1:
            show_iptime_cam_sdcard_btn.setVisibility(View.GONE);
         case 3:
            show_nas_btn.setVisibility(View.GONE);
            break;
         case 2:
            show_iptime_cam_sdcard_btn.setVisibility(View.GONE);
            break;
         }

         // Disabled buttons stay on screen at 0.3 alpha so their storage reads as present but
         // unavailable.
         if (location == 3) {
            show_nas_btn.setEnabled(mCamObj.nas_nvr_status == 1); 
            show_nas_btn.setAlpha(mCamObj.nas_nvr_status == 1 ? 1.0f : 0.3f);

            show_iptime_cam_sdcard_btn.setEnabled(mCamObj.sd_card_status == 1);
            show_iptime_cam_sdcard_btn.setAlpha(mCamObj.sd_card_status == 1 ? 1.0f : 0.3f);
         }
      } else {
         title_msg.append(String.format("%02d:%02d:%02d", recordedFile.hour, recordedFile.min, recordedFile.sec));

         tv_storage_name.setText("로컬 보관함");
         img_icon.setImageResource(R.drawable.local);
         show_local_btn.setVisibility(View.GONE);

         // Cases 0 and 1 fall through into case 2, so they hide both the NAS and camera-storage
         // buttons while case 2 hides only the camera-storage button.
         switch (location) {
         case 0:
         case 1:
            show_nas_btn.setVisibility(View.GONE);
         case 2:
            show_iptime_cam_sdcard_btn.setVisibility(View.GONE);
            break;

         case 3:
            show_nas_btn.setEnabled(mCamObj.nas_nvr_status == 1);
            show_nas_btn.setAlpha(mCamObj.nas_nvr_status == 1 ? 1.0f : 0.3f);

            show_iptime_cam_sdcard_btn.setEnabled(mCamObj.sd_card_status == 1);
            show_iptime_cam_sdcard_btn.setAlpha(mCamObj.sd_card_status == 1 ? 1.0f : 0.3f);
            break;
         }
      }

      file_name.setText(title_msg.toString());

      root.setOnClickListener(this);
      zoom_btn = (ImageButton)findViewById(R.id.zoom_btn);

      play_pause_btn = (ImageButton) findViewById(R.id.play_pause_btn);
      horizon_pannel = (LinearLayout) findViewById(R.id.horizon_pannel);
      btn_do_menu = (ImageButton)findViewById(R.id.btn_do_menu);

      zoom_btn.setOnClickListener(this);
      play_pause_btn.setOnClickListener(this);
      btn_do_menu.setOnClickListener(this);

      play_seekbar =  (SeekBar) findViewById(R.id.play_seekbar);
      elapsed_time = (TextView)findViewById(R.id.elapsed_time);
      play_time = (TextView)findViewById(R.id.play_time);

      motion_show_layout = (LinearLayout)findViewById(R.id.motion_show_layout);
      motion_show_layout.setOnClickListener(this);
      motion_show_img = (ImageView)findViewById(R.id.motion_show_img);
      zoom_top_btn = (ImageView)findViewById(R.id.zoom_top_btn);
      zoom_top_btn.setOnClickListener(this);
      motion_progress_layout = (LinearLayout)findViewById(R.id.motion_progress_layout);
      motion_view = (MotionProgressView)findViewById(R.id.motion_view);
      motion_playpause_btn = (ImageButton)findViewById(R.id.motion_playpause_btn);
      motion_elapsed_time = (TextView)findViewById(R.id.motion_elapsed_time);
      motion_total_time = (TextView)findViewById(R.id.motion_total_time);
      motion_playpause_btn.setOnClickListener(this);
      motion_playpause_btn.setAlpha(0.8f);

      mbEnableMotionProgress = false;
      DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
      // Taking the smaller dimension as the width makes the value the same whichever way the
      // device is held when the activity starts.
      mScreenWidth = (metrics.widthPixels < metrics.heightPixels)? metrics.widthPixels : metrics.heightPixels;
      mScreenHeight = (metrics.widthPixels < metrics.heightPixels)? metrics.heightPixels : metrics.widthPixels;

      // Converts a touch x into a time in ms as x*duration/width, so x=270 on a 540-pixel view of
      // a 600000 ms file gives 300000. Down and move only redraw the marker; release seeks the
      // player and clears prevTime so the next TimeChanged redraws. Touches are swallowed until a
      // duration is known.
      motion_view.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            int touchAction = event.getAction();
            if (mMediaPlayer == null || mMediaPlayer.getMedia() == null || total_duration <= 0) {
               return true;
            }
            int pos = (int)((event.getX() * total_duration) / ((float)motion_view.getWidth()));
            switch (touchAction) {
            case MotionEvent.ACTION_DOWN:
               motion_view.setActionDown(true);
               motion_view.setProgress(pos, true);
               break;
            case MotionEvent.ACTION_MOVE:
               if (motion_view.isTouchDown()) {
                  motion_view.setProgress(pos, true);
               }
               break;
            case MotionEvent.ACTION_UP:
               motion_view.setActionDown(false);
               motion_view.setProgress(pos, true);
               mMediaPlayer.setTime(pos);
               prevTime = -1;
               break;
            }
            return true;
         }
      });

      // In compact mode, touches on the timeline container are forwarded to motion_view. A press
      // above the top of the elapsed-time label returns false, so that touch is not handled here;
      // in full mode the container handles nothing.
      motion_progress_layout.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if (motion_view.getCompactMode()) {
               if (event.getAction() != MotionEvent.ACTION_DOWN) {
                  motion_view.dispatchTouchEvent(event);
                  return true;
               } else if (event.getY() < motion_elapsed_time.getTop()) {
                  return false;
               }
               motion_view.dispatchTouchEvent(event);
               return true;
            }
            return false;
         }
      });

      // Starts every time display at zero and marks duration and positions unknown until the first
      // Playing event.
      play_seekbar.setProgress(0);
      elapsed_time.setText("00:00");
      play_time.setText("00:00");

      motion_elapsed_time.setText("00:00");
      motion_total_time.setText("00:00");

      total_duration = -1;
      currentTime = -1;
      prevTime = -1;
      mbFirstPlayStarted = false;

      play_seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {}
         
         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {}
         
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only after the first Playing event, when the player exists
            // and the seek bar max has been set to the duration.
            if (fromUser && mbFirstPlayStarted) {
               mMediaPlayer.setTime((long)progress);
               prevTime = -1;
            }
         }
      });

      // The listener holds the activity through a WeakReference rather than a strong one.
      mPlayerListener = new MyPlayerListener(this);

      mTexture = (TextureView) findViewById(R.id.surface);
      mTexture.setKeepScreenOn(true);
      // The player is built from onSurfaceTextureAvailable, so no video output exists before the
      // texture surface does.
      mTexture.setSurfaceTextureListener(this);
      // Stays up until the Playing, error or failed-end event hides it.
      showProgress("영상을 준비 중 입니다");

      init_TopRight_menu();

      // Local files use the simple seek-bar panel and remote files use the motion timeline; the
      // unused one is made invisible, not gone, so the layout keeps its space.
      horizon_pannel.setVisibility(mLocationId > 0 ? View.INVISIBLE : View.VISIBLE);
      motion_progress_layout.setVisibility(mLocationId > 0 ? View.VISIBLE : View.INVISIBLE);

      // Applies the same fullscreen flag rules as onConfigurationChanged, because a start in
      // landscape gets no configuration change call.
      boolean is_portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
      if (is_portrait) {
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      } else {
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }

      if (mLocationId > 0) {
         if (is_portrait) {
            motion_view.setCompactMode(false, mLocationId == 2);
         } else {
            motion_view.setCompactMode(true, mLocationId == 2);
         }
         motion_show_layout.setVisibility(View.GONE);
         zoom_top_btn.setImageResource(is_portrait ? R.drawable.zoom_in_rec : R.drawable.zoom_out_rec);
      } else {
         zoom_btn.setImageResource(is_portrait ? R.drawable.zoom_in_rec : R.drawable.zoom_out_rec);
         zoom_top_btn.setVisibility(View.GONE);
      }

      // Remote files build mFilePath and motion data in set_iptime_sd_card_event; local files play
      // their stored full path. Either way mFilePath is ready before createPlayer reads it.
      if (mLocationId > 0) {
         currentEventIndex = 0;
         iptime_motion_navi_layout.setVisibility(View.VISIBLE);
         set_motion_navi_bottom_margin(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
         set_iptime_sd_card_event();
      } else {
         mFilePath = recordedFile.fullPath;
      }
   }

   /**
    * Builds the two-item overflow menu. Remote files get download-share and secure-URL share, and
    * the URL item is hidden for nas_inputtype 1 and for locations 2 and 3; local files get share
    * and delete. The view is made 70% opaque.
    */
   private void init_TopRight_menu() {
      popupView = getLayoutInflater().inflate(R.layout.record_file_menu_two, null);
      LinearLayout menu1 = (LinearLayout)popupView.findViewById(R.id.rec_menu_1);
      LinearLayout menu2 = (LinearLayout)popupView.findViewById(R.id.rec_menu_2);

      menu1.setOnClickListener(this);
      menu2.setOnClickListener(this);

      ImageView icon1 = (ImageView)popupView.findViewById(R.id.rec_icon_1);
      ImageView icon2 = (ImageView)popupView.findViewById(R.id.rec_icon_2);

      TextView text1 = (TextView)popupView.findViewById(R.id.rec_text_1);
      TextView text2 = (TextView)popupView.findViewById(R.id.rec_text_2);

      if (mLocationId > 0) {
         icon1.setImageResource(R.drawable.ic_menu_share);
         text1.setText(R.string.menu_share);
         if (mCamObj.nas_inputtype == 1 || mLocationId == 2 || mLocationId == 3) {
            menu2.setVisibility(View.GONE);
         }
         icon2.setImageResource(R.drawable.ic_menu_share);
         text2.setText(R.string.menu_url_share);
      } else {
         icon1.setImageResource(R.drawable.ic_menu_share);
         text1.setText(R.string.menu_share_local);
         icon2.setImageResource(R.drawable.ic_menu_delete);
         text2.setText(R.string.menu_delete_file);
      }
      popupView.setAlpha(0.7f);
   }

   /**
    * One handler for every clickable view. It first closes the sensitivity menu when needed, then
    * dispatches by view id, and finally applies a sensitivity change if a percentage button was
    * pressed.
    */
   @Override
   public void onClick(View v) {
      // Stays -1 unless a percentage button is pressed; the threshold update after the switch runs
      // only when it was set.
      int new_threshold_index = -1;
      int id = v.getId();
      // While the sensitivity menu is open, a tap on its own opener only closes it, which makes
      // that opener a toggle; any other tap except the five percentage buttons closes the menu and
      // then goes on to its normal action.
      if (mIsRecordedFileOnNAS && nas_motion_popup_menu.getVisibility() == View.VISIBLE) {
         if (id == R.id.nas_motion_sensitivity_layout) {
            nas_motion_popup_menu.setVisibility(View.INVISIBLE);
            return;
         }

         switch (id) {
         case R.id.btn_10_percent:
         case R.id.btn_20_percent:
         case R.id.btn_30_percent:
         case R.id.btn_40_percent:
         case R.id.btn_50_percent:
            break;
         default:
            nas_motion_popup_menu.setVisibility(View.INVISIBLE);
            break;
         }
      }

      switch (id) {
      case R.id.zoom_btn:
      case R.id.zoom_top_btn:
         // Requests the other orientation; the layout work then happens in onConfigurationChanged.
         boolean is_portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
         if (is_portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
         } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
         }
         break;
      case R.id.title_ic_back_label:
         finish();
         break;
      case R.id.nas_motion_sensitivity_layout:
         // Places the menu above the sensitivity control: left is its screen x plus 5dp, top is
         // its screen y minus 154dp minus 10 pixels, minus a further 24dp when the visible frame's
         // top is non-zero. At density 2 with y=1500 and a non-zero frame top this gives
         // 1500-(48+308+10)=1134. The cast requires the menu's parent to be a FrameLayout.
         Rect frame = new Rect();
         getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
         int dp = (frame.top != 0? (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()) : 0);
         int[] arr = new int[2];
         nas_motion_sensitivity_layout.getLocationOnScreen(arr);
         FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) nas_motion_popup_menu.getLayoutParams();
         lp.leftMargin = arr[0] + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
         lp.topMargin = arr[1] - (dp + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 154, getResources().getDisplayMetrics()) + 10);
         nas_motion_popup_menu.setLayoutParams(lp);
         nas_motion_popup_menu.setVisibility(View.VISIBLE);
         break;
      case R.id.root:
      case R.id.textureview_layout:
         // Shows or hides the overlays together, using the title bar's current visibility as the
         // state to invert.
         int visibility = (title_layout.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
         title_layout.setVisibility(visibility);
         if (mLocationId > 0) {
            motion_progress_layout.setVisibility(visibility);
         } else {
            horizon_pannel.setVisibility(visibility);
         }
         if (mLocationId > 0) {
            iptime_motion_navi_layout.setVisibility(visibility);
         }
         break;

      // The percentage buttons only record the chosen index here; the threshold is recomputed
      // after the switch.
      case R.id.btn_10_percent:new_threshold_index = 0; break;
      case R.id.btn_20_percent:new_threshold_index = 1; break;
      case R.id.btn_30_percent:new_threshold_index = 2; break;
      case R.id.btn_40_percent:new_threshold_index = 3; break;
      case R.id.btn_50_percent:new_threshold_index = 4; break;

      case R.id.btn_do_menu:
         // The popup is created on first use and reused afterwards, so the listeners in popupView
         // are bound only once.
         if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
         } else {
            if (mPopupWindow == null){
               // 팝업 생성
               mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

               // 외부 영역 선택시 PopUp 종료
               mPopupWindow.setFocusable(true);
               mPopupWindow.setOutsideTouchable(true);
               mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
               // Returning true only for ACTION_OUTSIDE consumes an outside tap, and the popup
               // dismisses itself because it is outside-touchable; all other touches reach the
               // menu items.
               mPopupWindow.setTouchInterceptor(new OnTouchListener() {
                  @Override
                  public boolean onTouch(View v, MotionEvent event) {
                     return event.getAction() == MotionEvent.ACTION_OUTSIDE;
                  }
               });
            }
            // 팝업 실행
            mPopupWindow.showAsDropDown(btn_do_menu);
         }
         break;

      case R.id.img_event_left:
         // Jumps are ignored until motion data has been loaded for this file.
         if (mbEnableMotionProgress) {
            iptime_event_jump(false);
         }
         break;

      case R.id.img_event_right:
         if (mbEnableMotionProgress) {
            iptime_event_jump(true);
         }
         break;

      case R.id.rec_menu_1:
         // Remote files are downloaded through the DownloadNASRecFile dialog; local files go
         // straight to the system share flow.
         if (mLocationId > 0) {
            new DownloadNASRecFile(FilePlayerActivity.this, mCamObj, recordedFile).show();
         } else {
            Utils.runFileShare(FilePlayerActivity.this, new File(recordedFile.fullPath));
         }
         mPopupWindow.dismiss();
         break;

      case R.id.rec_menu_2:
         // The secure-URL dialog is offered only for nas_inputtype 0. Its chosen expiry comes back
         // through onURLShareExpireDuration, which starts GetSecureURL, and that in turn answers
         // in onSecureURLFinished.
         if (mLocationId > 0) {
            if ( mCamObj.nas_inputtype == 0 ) {
               new secureURLDialog(FilePlayerActivity.this, mCamObj, recordedFile, this).show();
            }
         } else {
            // The confirmation popup uses type 1 so that noti_popup attaches the confirm listener.
            // On confirm this activity only returns result -1024 and finishes; it removes no file
            // itself.
            noti_popup(getString(R.string.notification), "파일을 삭제하시겠습니까?", 1, new  OnClickListener() {
               @Override
               public void onClick(View v) {
                  mNotiPopup.dismiss();
                  setResult(-1024);
                  finish();
               }
            });
         }
         mPopupWindow.dismiss();
         break;

      case R.id.sd_prev_layout:
         // The arrows act only at full alpha, which iptime_cam_sd_move_btn_state sets when a move
         // in that direction is possible.
         if (sd_prev_btn.getAlpha() == 1.0f)
            iptime_cam_sd_recode_file_move(false);
         break;
      case R.id.sd_next_layout:
         if (sd_next_btn.getAlpha() == 1.0f)
            iptime_cam_sd_recode_file_move(true);
         break;

      case R.id.motion_show_layout :
         // The icon shows the mode a further tap would switch to. The navigation margin is
         // recomputed because in landscape the NAS margin depends on compact mode.
         boolean isCompact = motion_view.getCompactMode();
         motion_view.setCompactMode(!isCompact, mLocationId == 2);
         if (isCompact) {
            motion_show_img.setImageResource(R.drawable.motion_compact);
         } else {
            motion_show_img.setImageResource(R.drawable.motion_full);
         }
         set_motion_navi_bottom_margin(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
         break;

      case R.id.motion_playpause_btn:
      case R.id.play_pause_btn:
         // Only toggles the player; the button icons change when the resulting Playing or Paused
         // event arrives in MyPlayerListener.
         if (mMediaPlayer != null && mMediaPlayer.getMedia() != null) {
            if ( mMediaPlayer.isPlaying() ) {
               mMediaPlayer.pause();
            } else  {
               mMediaPlayer.play();
            }
         }
         break;

      case R.id.show_iptime_cam_sdcard_btn:
         // Result codes 2001 to 2004 tell the caller which view to open after this activity
         // finishes.
         setResult(2003);
         finish();
         break;

      case R.id.show_nas_btn:
         setResult(2004);
         finish();
         break;

      case R.id.show_live_btn:
         setResult(2001);
         finish();
         break;

      case R.id.show_local_btn:
         setResult(2002);
         finish();
         break;
      }

      if (new_threshold_index != -1) {
         // Choosing the step that is already active just closes the menu.
         if (new_threshold_index == nas_current_threshold_index) {
            hide_nas_popup();
            return;
         }

         nas_current_threshold_index = new_threshold_index;
         tv_nas_sensitivity_level.setText(sensitivity_level_string_array[nas_current_threshold_index]);
         // The new threshold is average + ceil(average*fraction); for example, an average of 200
         // with 0.3 gives 200+60=260.
         int new_threshold = nas_motion_average + (int)Math.ceil(nas_motion_average * event_threshold_array[nas_current_threshold_index]);

         // Rebuilds the event list from the NAS motion map with every second whose value reaches
         // the new threshold, then sorts it ascending because HashMap iteration order is
         // unspecified. Without a loaded map, only the label and the selected index change.
         if (m_nas_motionMap != null && m_nas_motionMap.size() > 0) {
            if (iptime_motion_Array == null) {
               iptime_motion_Array = new ArrayList<Integer>();
            }
            iptime_motion_Array.clear();

            for (Map.Entry<Integer, Integer> entry : m_nas_motionMap.entrySet()) {
               int key = entry.getKey();
               int value = entry.getValue();
               if (value >= new_threshold) {
                  iptime_motion_Array.add(key);
               }
            }
            int new_event_count = iptime_motion_Array.size();
            if (new_event_count >= 2) {
               Collections.sort(iptime_motion_Array, new Comparator<Integer>() {
                  @Override
                  public int compare(Integer o1, Integer o2) {
                     return o1.compareTo(o2);
                  }
               });
            }

            // Keeps the current position within the new count, so a position of 5 with only 3
            // events left becomes 3.
            currentEventIndex = (currentEventIndex < new_event_count) ? currentEventIndex : new_event_count;
            String str_event = String.format("%d/%d", currentEventIndex, iptime_motion_Array.size());
            tv_event.setText(str_event);
            motion_view.update_motion_threshold(new_threshold);
         }
         hide_nas_popup();
      }
   }

   void hide_nas_popup() {
      nas_motion_popup_menu.setVisibility(View.INVISIBLE);
   }

   /**
    * Moves the one-based event position and seeks to that event's start. With 3 events, going up
    * from 3 gives 4, which wraps to 1; going down from 1 gives 0, which only updates the label to
    * "0/3" and does not seek. The event time in seconds is converted to ms before seeking.
    */
   void iptime_event_jump(boolean up) {
      if (iptime_motion_Array == null || mMediaPlayer == null) return;
      int totalEvents = iptime_motion_Array.size();
      if (totalEvents <= 0) return;
      if (up) {
         currentEventIndex ++;
      } else {
         currentEventIndex --;
      }
      if (currentEventIndex >= totalEvents + 1) {
         currentEventIndex = 1;
      } else if (currentEventIndex < 0) {
         currentEventIndex = 0;
      }

      String str_event = String.format("%d/%d", currentEventIndex, iptime_motion_Array.size());
      tv_event.setText(str_event);

      if (currentEventIndex > 0) {
         int start_index = (currentEventIndex-1);
         long event_seconds = iptime_motion_Array.get(start_index);
         int event_milliseconds = (int)(event_seconds * 1000);
         motion_view.setProgress(event_milliseconds, true);
         mMediaPlayer.setTime(event_milliseconds);
         // While paused no TimeChanged event follows a seek, so the elapsed label is set here
         // directly.
         if (!mMediaPlayer.isPlaying()) {
            String strTime = getFormattedTime(event_milliseconds).toString();
            motion_elapsed_time.setText(strTime);
         }
      }
   }

   /**
    * Does nothing while the event navigator is hidden. For NAS files the bottom margin is 115dp in
    * portrait, and 20dp or 70dp in landscape for compact or full timelines; for camera storage it
    * is 90dp or 25dp. The cast requires a FrameLayout parent.
    */
   void set_motion_navi_bottom_margin(boolean isPortrait) {
      if (iptime_motion_navi_layout.getVisibility() != View.VISIBLE) return;
      FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) iptime_motion_navi_layout.getLayoutParams();
      if (mIsRecordedFileOnNAS) {
         if (isPortrait) {
            lp.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics());
         } else {
            lp.bottomMargin = 
                  motion_view.getCompactMode() ?
                     (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()) : (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
         }
      } else {
         lp.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isPortrait ? 90 : 25, getResources().getDisplayMetrics());
      }
      iptime_motion_navi_layout.setLayoutParams(lp);
   }

   /**
    * Zero-sized layouts are ignored; otherwise the reported video size is stored and the texture
    * is refitted to it.
    */
   @Override
   public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
      if (width * height == 0)
         return;

      // store video size
      mVideoWidth = width;
      mVideoHeight = height;
      setSize(mVideoWidth, mVideoHeight);
   }

   /**
    * The first availability creates the player. A later one, when a player with media already
    * exists, moves the video output onto the new texture and resumes from the last known position,
    * or from 0 if none was recorded.
    */
   @Override
   public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
      if (mMediaPlayer == null) {
         createPlayer(mFilePath);
      } else {
         Media m = mMediaPlayer.getMedia();
         if (m != null) {
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.detachViews();
            vout.setVideoView(mTexture);
            vout.addCallback(this);
            vout.attachViews(this);
            
            // currentTime is -1 before any TimeChanged event, so it is clamped to 0 for the seek.
            mMediaPlayer.setTime(currentTime < 0 ? 0 : currentTime);
            mMediaPlayer.play();
         }
      }
   }

   /**
    * The new surface size replaces the stored video size, so the texture is then fitted using the
    * view's own aspect ratio.
    */
   @Override
   public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
      // store video size
      mVideoWidth = width;
      mVideoHeight = height;
      setSize(width, height);
   }

   /**
    * Returning true lets the TextureView release the SurfaceTexture itself after this call.
    */
   @Override
   public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
      return true;
   }

   @Override
   public void onSurfaceTextureUpdated(SurfaceTexture surface) {
   }

   @Override
   public void onSurfacesCreated(IVLCVout vlcVout) {

   }

   @Override
   public void onSurfacesDestroyed(IVLCVout vlcVout) {

   }

   /**
    * Letterboxes the video inside the window. A width of -1 keeps the stored size, and a stored
    * area of 1 or less (0 after releasePlayer) skips the resize.
    */
   private void setSize(int width, int height) {
      if (width != -1) {
         mVideoWidth = width;
         mVideoHeight = height;
      }
      if (mVideoWidth * mVideoHeight <= 1)
         return;

      if(mTexture == null)
         return;

      // get screen size
      int w = getWindow().getDecorView().getWidth();
      // The decor view's size is swapped when its longer side does not match the configured
      // orientation, so w and h follow the orientation the layout is meant to have.
      int h = getWindow().getDecorView().getHeight();

      boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
      if(w > h && isPortrait || w < h && !isPortrait) {
         int i = w;
         w = h;
         h = i;
      }

      // Fits by aspect ratio: a 1080x1920 portrait window with 1920x1080 video has screenAR 0.5625
      // below videoAR 1.78, so the height becomes 1080/1.78, about 607, and the width stays 1080.
      float videoAR = (float) mVideoWidth / (float) mVideoHeight;
      float screenAR = (float) w / (float) h;

      if (screenAR < videoAR)
         h = (int) (w / videoAR);
      else
         w = (int) (h * videoAR);

      ViewGroup.LayoutParams lp = mTexture.getLayoutParams();
      lp.width = w;
      lp.height = h;
      mTexture.setLayoutParams(lp);
      mTexture.invalidate();
   }

   /**
    * Tears down any previous player and LibVLC instance first. Because releasePlayer leaves both
    * null, each call builds a fresh LibVLC, player and media for the given path, attaches the
    * texture and starts playback.
    */
   private void createPlayer(String path) {
      releasePlayer();
      try {
         if (libvlc == null) {
            final ArrayList<String> options = new ArrayList<String>();
            // Passed to LibVLC as creation options; they cannot be changed on an existing
            // instance, which is one reason a new one is built per file.
            options.add("--audio-time-stretch"); // time stretching
            options.add("--vout=android_display");
            libvlc = new LibVLC(this, options);
         }
         if (this.mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer(libvlc);
            mMediaPlayer.setEventListener(mPlayerListener);
         }
         final IVLCVout vout = mMediaPlayer.getVLCVout();
         vout.setVideoView(mTexture);
         vout.addCallback(this);
         vout.attachViews(this);
         
         if (mMediaPlayer.getMedia() == null) {
            Media m;
            // Remote paths are HTTP URLs and are parsed as a Uri; local paths are passed as plain
            // file paths.
            if (mLocationId > 0) {
                m = new Media(libvlc, Uri.parse(path));
           } else {
               m = new Media(libvlc, path);
           }
            mMediaPlayer.setMedia(m);
         }

         mMediaPlayer.play();
      } catch (Exception e) {
         // Any failure while building or starting the player hides the progress dialog and shows
         // the playback error toast instead of leaving the screen waiting.
         hideProgress();
         Toast.makeText(this, "영상을 재생할 수 없습니다", Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Stops and detaches the player before releasing it, releases LibVLC afterwards, and clears
    * both references so later calls can see there is no player. Zeroing the video size makes
    * setSize a no-op until a new layout arrives.
    */
   private void releasePlayer() {
      if (mMediaPlayer != null) {
         mMediaPlayer.stop();
         final IVLCVout vout = mMediaPlayer.getVLCVout();
         vout.removeCallback(this);
         vout.detachViews();
         if ( ! mMediaPlayer.isReleased() ) {
            mMediaPlayer.release();  
         }
      }
      mMediaPlayer = null;

      if (libvlc != null && ! libvlc.isReleased() ) {
         libvlc.release();
      }
      libvlc = null;
      mVideoWidth = 0;
      mVideoHeight = 0;
   }

   @Override
   public void onResume() {
      super.onResume();
      // With the listener still set, an existing player that has media resumes here after onPause
      // paused it.
      if (mTexture.getSurfaceTextureListener() == null) {
         mTexture.setSurfaceTextureListener(this);
      } else {
         if (mMediaPlayer != null && mMediaPlayer.getMedia() != null) {
            mMediaPlayer.play();
         }
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Playback is paused whenever the activity leaves the foreground, but the player is released
      // only when the activity is finishing, so a temporary pause can resume from onResume.
      if (mMediaPlayer != null) {
         final boolean playing = mMediaPlayer.isPlaying();
         if (playing) {
            mMediaPlayer.pause();
         }
      }
      if (isFinishing()) {
         hideProgress();
         releasePlayer();
      }
   }

   @Override
   protected void onDestroy() {
      // releasePlayer copes with already-null fields, so calling it again after onPause released
      // the player is harmless.
      super.onDestroy();
      releasePlayer();
   }
 
   /**
    * Listener for MediaPlayer events.
    */
   private class MyPlayerListener implements MediaPlayer.EventListener {
      /**
       * Weak reference to the activity; each event reads it back through get before updating the
       * activity's views.
       */
      private WeakReference<FilePlayerActivity> mOwner;

      private MyPlayerListener(FilePlayerActivity owner) {
         mOwner = new WeakReference<FilePlayerActivity>(owner);
      }

      /**
       * Maps LibVLC player events to UI state: duration setup on the first Playing event,
       * throttled position updates, play/pause icons, and error or end handling.
       */
      @Override
      public void onEvent(MediaPlayer.Event event) {
         FilePlayerActivity player = mOwner.get();

         switch (event.type) {
         // An end before any Playing event counts as a failure: the player is released and the
         // error toast shown. A normal end shows the full duration, stops the player and resets
         // the positions and the started flag, so the next Playing event sets up the duration
         // again.
         case MediaPlayer.Event.EndReached:
            // 재생이 시작되기 전에 끝나면 재생 실패로 처리한다.
             if (!mbFirstPlayStarted) {
               player.releasePlayer();
               Toast.makeText(player, "영상을 재생할 수 없습니다", Toast.LENGTH_LONG).show();
               player.hideProgress();
            } else {
               String strTotalTime = getFormattedTime(total_duration).toString();
               if (mLocationId > 0) {
                  player.motion_elapsed_time.setText(strTotalTime);
                  player.motion_view.setProgress(total_duration, false);
               } else {
                  player.elapsed_time.setText(strTotalTime);
                  play_seekbar.setProgress(total_duration);
               }
               mbFirstPlayStarted = false;
               mMediaPlayer.stop();

               currentTime = -1;
               prevTime = -1;
            }
            break;
         case MediaPlayer.Event.EncounteredError:
            Toast.makeText(player, "영상을 재생할 수 없습니다", Toast.LENGTH_LONG).show();
            player.hideProgress();
            break;
         case MediaPlayer.Event.Opening:
            if (mLocationId > 0) {
               motion_playpause_btn.setImageResource(R.drawable.motion_live_play);
            } else {
               play_pause_btn.setImageResource(R.drawable.live_play);
            }
            break;
         // Only the first Playing event for a file reads the length and sets up the timeline or
         // seek bar; later Playing events, such as after a pause, only hide the progress dialog
         // and switch the icon.
         case MediaPlayer.Event.Playing:
            if (!mbFirstPlayStarted) {
               total_duration = (int) player.mMediaPlayer.getLength();
               if (mLocationId == 2) { // IPTIMECAM_ON_SD_CARD
                  // For camera storage a length of 0h29m59s, that is 1799000 to 1799999 ms, is
                  // rounded up to exactly 1800000 ms; for example 1799500 splits into 0, 29 and 59
                  // and is replaced.
                  int hour = total_duration / (1*60*60*1000);
                  int minute = ((total_duration % (1*60*60*1000)) / (60*1000)); //분
                  int second = ((total_duration % (1*60*60*1000)) % (60*1000)) / 1000; //초
                  if ((hour == 0) && (minute == 29) && (second == 59)) {
                     total_duration = (int)(30 * 60 * 1000);
                  }
               }
               currentTime = -1;
               prevTime = -1;
               String strTotalTime = getFormattedTime(total_duration).toString();
               if (mLocationId > 0) {
                  player.motion_elapsed_time.setText("00:00");
                  player.motion_view.setProgress(0, false);
                  player.motion_view.setMax(total_duration);
                  player.motion_total_time.setText(strTotalTime);
               } else {
                  play_seekbar.setProgress(0);
                  player.elapsed_time.setText("00:00");
                  play_seekbar.setMax(total_duration);
                  player.play_time.setText(strTotalTime);
               }
               mbFirstPlayStarted = true;
            }
            player.hideProgress();
            if (mLocationId > 0) {
               motion_playpause_btn.setImageResource(R.drawable.motion_live_pause);
            } else {
               play_pause_btn.setImageResource(R.drawable.live_pause);
            }
            break;

         case MediaPlayer.Event.TimeChanged:
            // The UI is redrawn only when the whole second changes: with prevTime 4200, an event
            // at 4900 is skipped because both are second 4, and one at 5010 redraws. A prevTime of
            // -1 always redraws.
            currentTime = (int) mMediaPlayer.getTime();
            if (prevTime == -1) {
               prevTime = currentTime;
            } else {
               if ( (currentTime / 1000) == (prevTime / 1000) ) return;
               prevTime = currentTime;
            }
            String strTime = getFormattedTime(currentTime).toString();
            if (mLocationId > 0) {
               player.motion_view.setProgress(currentTime, false);
               player.motion_elapsed_time.setText(strTime);
            } else {
               play_seekbar.setProgress(currentTime);
             player.elapsed_time.setText(strTime);
            }
            break;
         case MediaPlayer.Event.Paused:
            if (mLocationId > 0) {
               motion_playpause_btn.setImageResource(R.drawable.motion_live_play);
            } else {
               play_pause_btn.setImageResource(R.drawable.live_play);
            }
            break;
         case MediaPlayer.Event.Stopped:
            if (mLocationId > 0) {
               motion_playpause_btn.setImageResource(R.drawable.motion_live_play);
            } else {
               play_pause_btn.setImageResource(R.drawable.live_play);
            }
            break;
         case MediaPlayer.Event.Buffering:
            break;

         case MediaPlayer.Event.ESAdded:
            break;
         }
      }
   }

   /**
    * Formats milliseconds as mm:ss, adding an hh: prefix only when at least one hour has passed:
    * 125000 gives "02:05" and 3725000 gives "01:02:05". A value of -1 gives "00:00" because each
    * integer division truncates to 0.
    */
   private StringBuffer getFormattedTime(int time) {
      int hour = time / (1*60*60*1000);
      int minute = ((time % (1*60*60*1000)) / (60*1000)); //분
      int second = ((time % (1*60*60*1000)) % (60*1000)) / 1000; //초

      StringBuffer sb = new StringBuffer();
      if ( hour > 0 ) {
         sb.append(String.format("%02d", hour));
         sb.append(":");
      }
      sb.append(String.format("%02d", minute)).append(":").append(String.format("%02d", second));
      return sb;
   }

   /**
    * Saves the chosen expiry on the camera object, where GetSecureURL can read it, and starts the
    * request; its answer comes back through onSecureURLFinished.
    */
   @Override
   public void onURLShareExpireDuration(String expire_time, NASRecordedFile rec_file) {
      mCamObj.m_expiry_time = expire_time;
      new GetSecureURL(mCamObj, rec_file, this).execute();
   }

   @Override
   public void onCaptchaLoginCancelled() {

   }

   /**
    * A result of -1 shows the communication-failure popup; any other result retries the secure URL
    * request after the captcha login.
    */
   @Override
   public void onCaptchaLoginFinished(int result, NASRecordedFile rec_file) {
      if (result == -1) {
         String msg = "NAS와의 통신에 실패하였습니다";
         noti_popup(getString(R.string.notification), msg, 0, null);
         return;
      }
      new GetSecureURL(mCamObj, rec_file, this).execute();
   }

   /**
    * Result 0 shares the NAS base URL joined to the returned path as plain text through a chooser,
    * and a null path does nothing. Result 1 opens the captcha dialog, which answers through
    * onCaptchaLoginFinished. Any other result shows the failure popup.
    */
   @Override
   public void onSecureURLFinished(int result, String path, NASRecordedFile rec_file) {
      if (result == 0) {
         if (path == null) return;
         Intent intent = new Intent();
         intent.setAction(Intent.ACTION_SEND);
         intent.putExtra(Intent.EXTRA_TEXT, mCamObj.NasURL+"/"+path);
         intent.setType("text/plain");
         startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_secure_url)));
         return;
      }
      if (result == 1) {
         new CaptchaDialog(this, mCamObj, rec_file, this, false, false).show();
         return;
      }
      String msg = "NAS와의 통신에 실패하였습니다";
      noti_popup(getString(R.string.notification), msg, 0, null);
   }

   /**
    * The confirm listener is attached only for type 1 popups; other types ignore the listener even
    * when one is passed.
    */
   protected void noti_popup(final String title, final String text, final int type,  final OnClickListener certifyListener){
      mNotiPopup = new NotiPopup(this, title, text, type);
      if (type == 1 && certifyListener != null) {
         mNotiPopup.setConfirmClickListener(certifyListener);
      }
      mNotiPopup.show();
   }

   /**
    * Resets the playback and event state for recordedFile, builds mFilePath for its location and
    * loads its motion data. iptime_cam_sd_recode_file_move calls it before createPlayer, so the
    * new path must be ready when it returns.
    */
   void set_iptime_sd_card_event() {
      mbEnableMotionProgress = false;
      currentEventIndex = 0;
      motion_elapsed_time.setText("00:00");
      motion_total_time.setText("00:00");
      total_duration = -1;
      currentTime = -1;
      prevTime = -1;
      mbFirstPlayStarted = false;
      tv_event.setText("0/0");
      iptime_motion_Array = null;

      img_event_left.setAlpha(0.5f);
      img_event_right.setAlpha(0.5f);

      // Camera storage: the URL puts the URL-encoded ID and password in the userinfo part,
      // followed by either the external DDNS host and port or the local address and port.
      if (!mIsRecordedFileOnNAS) {
         String encoded_camName_password;
         try {
            // URLEncoder uses form encoding, which turns a space into '+', and '+' is not a space
            // inside a URL, so each '+' is replaced by %20.
            String encoded_id = URLEncoder.encode(mCamObj.mCam_ID, "UTF-8");
            String encoded_pw = URLEncoder.encode(mCamObj.mCam_PW, "UTF-8");
            encoded_camName_password = String.format("%s:%s", encoded_id.replace("+", "%20"), encoded_pw.replace("+", "%20"));
         } catch (Exception e) {
            // If encoding fails, the raw ID and password are used as they are.
            encoded_camName_password = String.format("%s:%s", mCamObj.mCam_ID, mCamObj.mCam_PW);
         }

         String mHost = null;
         if (mCamObj.iptimeCAM_connected_external) {
            mHost = String.format("http://%s@%s.iptimecam.com:%d", encoded_camName_password, mCamObj.iptimeCAM_ddns_host, mCamObj.iptimeCAM_ext_http_port);
         } else {
            mHost = String.format("http://%s@%s:%d", encoded_camName_password, mCamObj.ipCamAddr, mCamObj.iptimeCAM_http_port);
         }
         mFilePath = mHost + "/files/" + NASRecordedFile.g_currentDirName + "/" + recordedFile.filename;

         // The file's event list is a flat sequence of pairs [start second, value, ...]; only an
         // even count of at least 2 is used. For example [12,3,40,5] gives the map {12:3, 40:5},
         // the jump list [12,40] and the label "0/2"; the jump list keeps the order of the source
         // list.
         if (recordedFile.event_time_in_sec != null && recordedFile.event_time_in_sec.size() >= 2) {
            HashMap<Integer,Integer> motionMap = new HashMap<Integer,Integer>();
            int event_count = recordedFile.event_time_in_sec.size();
            if ((event_count % 2) == 0) {
               iptime_motion_Array = new ArrayList<Integer>();
               for (int i = 0; i < event_count; i+=2) {
                  motionMap.put(recordedFile.event_time_in_sec.get(i), recordedFile.event_time_in_sec.get(i+1));
                  iptime_motion_Array.add(recordedFile.event_time_in_sec.get(i));
               }
               String str_event = String.format("%d/%d", 0, iptime_motion_Array.size());
               tv_event.setText(str_event);
               motion_view.setMotionData(motionMap, 1, 1, 1, true);
               mbEnableMotionProgress = true;
               motion_view.enableMotionDraw(true);
               motion_show_layout.setVisibility(View.GONE);
               img_event_left.setAlpha(1.0f);
               img_event_right.setAlpha(1.0f);
            }
         }
         // With no usable pairs the timeline is cleared and motion drawing turned off, so a
         // previous file's data is not shown.
         if (!mbEnableMotionProgress) {
            motion_view.setMotionData(null, 1, 1, 1, true);
            motion_view.enableMotionDraw(false);
         }
      } else {
         // NAS: the base URL is built only when NasURL is still null, so a value set earlier is
         // reused. Location 3 uses the NAS address, with a port for nas_inputtype 0; location 1
         // uses a DDNS host name with port for inputtype 0 and the plain address with port
         // otherwise.
         boolean isCamOnNas = (mLocationId == 3);
         String tempPath = null;
         if (isCamOnNas) {
            if (mCamObj.NasURL == null) {
               if (mCamObj.nas_inputtype == 0) {
                  mCamObj.NasURL = String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
               } else {
                  mCamObj.NasURL = String.format("http://%s", mCamObj.nas_addr);
               }
            }
         } else {
            if (mCamObj.NasURL == null) {
               if (mCamObj.nas_inputtype == 0) {
                  mCamObj.NasURL = String.format("http://%s.ipdisk.co.kr:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
               } else {
                  mCamObj.NasURL = String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
               }
            }
         }
         // Location 3 uses cam_name_for_iptime_cam_on_nas and location 1 uses internalName for the
         // folder name; it is encoded with '+' turned into %20 as for the credentials.
         tempPath = isCamOnNas ? mCamObj.cam_name_for_iptime_cam_on_nas : mCamObj.internalName;
         try {
            tempPath = URLEncoder.encode(tempPath, "utf-8");
         } catch (Exception e) {}
         tempPath = tempPath.replace("+", "%20");
         mFilePath = mCamObj.NasURL + "/ipcam-" + tempPath + "/"+ recordedFile.filename;

         // Hides the toggle and the sensitivity control and resets the average and step until
         // GetAndParseMotionData delivers new data; compact mode follows the current orientation.
         motion_show_layout.setVisibility(View.GONE);
         nas_motion_sensitivity_layout.setVisibility(View.GONE);
         nas_motion_average = 0;
         nas_current_threshold_index = 0;
         tv_nas_sensitivity_level.setText(sensitivity_level_string_array[nas_current_threshold_index]);
         motion_view.setMotionData(null, 1, 1, 1, false);
         motion_view.enableMotionDraw(false);
         boolean isPortrie = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
         motion_view.setCompactMode(!isPortrie, false);
         set_motion_navi_bottom_margin(isPortrie);
         // A fetch still running for the previous file is cancelled, so its onPostExecute is
         // skipped and cannot overwrite this file's state; the new fetch runs on the thread-pool
         // executor.
         if (GetAndParseMotionData_NAS != null) {
            if (GetAndParseMotionData_NAS.getStatus() == AsyncTask.Status.RUNNING) {
               GetAndParseMotionData_NAS.cancel(true);
               GetAndParseMotionData_NAS = null;
            }
         }
         GetAndParseMotionData_NAS = new GetAndParseMotionData();
         GetAndParseMotionData_NAS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }

      // Refreshes the arrow states because selectedIndex may have changed before this call.
      iptime_cam_sd_move_btn_state();
   }

   /**
    * list_count is the last valid index: with 5 files it is 4, so index 0 dims previous and
    * enables next. With one file both arrows stay dimmed.
    */
   void iptime_cam_sd_move_btn_state() {
      int list_count = mCamFileList.size()-1;
      boolean can_next = list_count > 0 ? selectedIndex < list_count : false;
      boolean can_prev = list_count > 0 ? selectedIndex > 0 : false;
      sd_prev_btn.setAlpha(can_prev ? 1.0f : 0.5f);
      sd_next_btn.setAlpha(can_next ? 1.0f : 0.5f);
   }

   /**
    * Steps selectedIndex within the list bounds, refreshes the arrows, then stops the current
    * playback, resets the timers and title, rebuilds the path and motion data, and starts a fresh
    * player for the new file.
    */
   void iptime_cam_sd_recode_file_move(boolean isNext) {
      int maxCount = mCamFileList.size()-1;
      if (isNext)	{
         if (selectedIndex < maxCount) {
            selectedIndex ++;
         }
      } else {
         if (selectedIndex > 0) {
            selectedIndex --;
         }
      }

      iptime_cam_sd_move_btn_state();

      // Only reached with an out-of-range index, for example when the list is empty and maxCount
      // is -1.
      if (selectedIndex > maxCount || selectedIndex < 0) {
         return;
      }

      showProgress("영상을 준비 중 입니다");
      recordedFile = mCamFileList.get(selectedIndex);
      if (mMediaPlayer != null) {
         mMediaPlayer.stop();
      }

      // The title uses the remote date and time strings, since moves happen only in the remote
      // timeline view.
      String file_name_time = recordedFile.mDate + " " + recordedFile.mTime;
      file_name.setText(file_name_time);

      motion_elapsed_time.setText("00:00");
      motion_total_time.setText("00:00");
      total_duration = -1;
      currentTime = -1;
      prevTime = -1;
      mbFirstPlayStarted = false;

      // Must run before createPlayer because it sets mFilePath for the new recordedFile.
      set_iptime_sd_card_event();
      createPlayer(mFilePath);
   }

   /**
    * Fetches the motion event file for the current NAS recording and parses it in the background,
    * then applies the result on the UI thread. Its fields carry the parsed map, statistics and
    * event list from doInBackground to onPostExecute.
    */
   private class GetAndParseMotionData extends AsyncTask<Void, Void, Integer> {
      HttpURLConnection con;
      StringBuffer sb;
      private HashMap<Integer,Integer> motionMap = null;
      int max = 0;
      int min = 0;
      int average = 0;
      private ArrayList<Integer> eventArray = null;
      
      public GetAndParseMotionData() {}

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
      }

      /**
       * Returns 0 when a sensitivity line was found and parsed, otherwise -1. The event-file URL
       * is NasURL/ipcam-<encoded name>/<folder>/ievt/<base name>.isevt.
       */
      protected Integer doInBackground(Void ...args) {
         StringBuilder sbUrl = new StringBuilder();
         sbUrl.append(mCamObj.NasURL).append("/ipcam-");
         boolean isCamOnNas = (mLocationId == 3);
         int result = -1;
         try {
            String tempPath = isCamOnNas ? mCamObj.cam_name_for_iptime_cam_on_nas : mCamObj.internalName;
            try {
               tempPath = URLEncoder.encode(tempPath, "utf-8");
            } catch (Exception e) {}
            tempPath = tempPath.replace("+", "%20");
            sbUrl.append(tempPath);

            tempPath = null;
            boolean is_url_enabled = false;
            // The recording name must hold a folder part before a '/', and the file part must have
            // an extension: "d1/clip.mp4" gives "/d1/ievt/clip.isevt". Otherwise no request is
            // made and the result stays -1.
            int offs = recordedFile.filename.indexOf("/");
            if (offs != -1) {
               tempPath = "/" + recordedFile.filename.substring(0, offs) + "/ievt/";
               String filename = recordedFile.filename.substring(offs + 1);
               int lastIndexOf = filename.lastIndexOf(".");
               if (lastIndexOf != -1) {
                  String new_name = filename.substring(0, lastIndexOf);
                  new_name = new_name + ".isevt";
                  tempPath = tempPath + new_name;
                  sbUrl.append(tempPath);
                  is_url_enabled = true;
               } else {
                  is_url_enabled = false;
               }
            } else {
               is_url_enabled = false;
            }

            if (is_url_enabled) {
               URL url = new URL(sbUrl.toString());
                con = (HttpURLConnection)url.openConnection();
               con.setConnectTimeout(10000);
               con.setReadTimeout(10000);
               con.setUseCaches(false);
               con.setDoInput(true);
               con.setRequestProperty("Referer", sbUrl.toString());

               con.setRequestMethod("GET");

               // Only a 200 response is read, in chunks of at most 1499 characters; any network
               // exception leaves sb null and the result at -1.
               if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                  final int BUFFER_SIZE = 1500;
                  BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                  sb = new StringBuffer();
                  char[] buffer = new char[BUFFER_SIZE];
                  while (true) {
                     int cnt = reader.read(buffer, 0, BUFFER_SIZE-1);
                     if (cnt <= 0) break;
                     sb.append(buffer, 0, cnt);
                  }
                  reader.close();
               }
            }
         } catch (Exception e) {
         }
         // Disconnects even after a failed read, since con is set as soon as the connection was
         // opened.
         try {
            if (con != null) {
               con.disconnect();
            }
         } catch (Exception e) {}

         if (sb != null) {
            String content = sb.toString();
            // The body must start with "filename="; after the carriage returns are removed, the
            // first line starting with "sensitivity=" that has a bracketed section supplies the
            // data.
            if (content.startsWith("filename=")) {
               content = content.replace("\r", "");
               String[] lines = content.split("\n");
               String sensitivityString = null;
               if (lines != null && lines.length > 0) {
                  for (String line : lines) {
                     if (line.startsWith("sensitivity=")) {
                        int start = line.indexOf("[");
                        int end = line.indexOf("]");
                        if (start != -1 && end != -1 && end > start) {
                           sensitivityString = line.substring(start+1, end);
                           break;
                        }
                     }
                  }
               }
               if (sensitivityString != null) {
                  result = 0;
                  motionMap = new HashMap<Integer,Integer>();
                  try {
                     // The bracketed text holds whitespace-separated "second:value" items. For
                     // example "[0:120 5:300 10:90]" gives the map {0:120, 5:300, 10:90}, max 300,
                     // min 90 and average 510/3=170; items without a colon are skipped.
                     String[] keyValues = sensitivityString.split("\\s+");
                     if (keyValues != null && keyValues.length > 0) {
                        max = -1;
                        min = -1;
                        int totalEvent = 0;
                        long totalValue = 0;
                        for (String keyValue : keyValues) {
                           int offs = keyValue.indexOf(":");
                           if (offs == -1) continue;

                           // A non-numeric key or value throws, which the outer catch turns into
                           // result -1 with no map.
                           int key = Integer.parseInt(keyValue.substring(0, offs));
                           int value = Integer.parseInt(keyValue.substring(offs+1));

                           if (max == -1 && min == -1) {
                              max = value;
                              min = value;
                           } else {
                              if (value > max) {
                                 max = value;
                              }
                              else if (value < min) {
                                 min = value;
                              }
                           }
                           motionMap.put(key, value);

                           totalEvent++;
                           totalValue += value;
                        }

                        // Integer average; it stays 0 when every value is 0 or no item parsed.
                        if (totalValue > 0 && totalEvent > 0) {
                           average = (int)(totalValue / totalEvent);
                        }

                        try {
                           if (eventArray == null) {
                              eventArray = new ArrayList<Integer>();
                           }
                           // The first event list uses the first sensitivity step of 10% above
                           // average: with average 170 the threshold is 170+17=187, so only second
                           // 5 (value 300) becomes an event. The list is sorted because HashMap
                           // order is unspecified.
                           int newtThreshold = average + (int)Math.ceil((average * 0.10f));
                           for (Map.Entry<Integer, Integer> entry : motionMap.entrySet()) {
                              int key = entry.getKey();
                              int value = entry.getValue();
                              if (value >= newtThreshold) {
                                 eventArray.add(key);
                              }
                           }
                           int event_count = eventArray.size();
                           if (event_count >= 2) {
                              Collections.sort(eventArray, new Comparator<Integer>() {
                                 @Override
                                 public int compare(Integer o1, Integer o2) {
                                    return o1.compareTo(o2);
                                 }
                              });
                           }
                        } catch (Exception e) {
                           motionMap = null;
                        }
                     } else {
                        result = -1;
                     }
                  } catch (Exception e) {
                     // Any parse failure discards the map, so onPostExecute treats the file as
                     // having no motion data.
                     result = -1;
                     motionMap = null;
                  }
               }
            }
         }
         return Integer.valueOf(result);
      }

      /**
       * Runs on the UI thread. The event list is assigned before the result is checked, so a
       * failed parse leaves iptime_motion_Array null or empty.
       */
      @Override
      protected void onPostExecute(Integer result) {
         iptime_motion_Array = eventArray;
         if (result == 0) {
            // Data is applied only with a non-empty map and a positive max. The map and average
            // are kept for later sensitivity changes, and the timeline threshold uses the same
            // first-step formula as the event list.
            if (motionMap != null && motionMap.size() > 0 && max > 0) {
               m_nas_motionMap = motionMap;
               nas_motion_average = average;
               int new_average = average + (int)Math.ceil(average * event_threshold_array[0]);
               motion_view.setMotionData(motionMap, max, min, new_average, false);
               mbEnableMotionProgress = true;
               motion_view.setCompactMode(false, mLocationId == 2);
               motion_view.enableMotionDraw(true);
               // The compact/full toggle is offered only in landscape; portrait keeps the full
               // timeline.
               if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                  motion_show_layout.setVisibility(View.GONE);
                  set_motion_navi_bottom_margin(true);
               } else {
                  motion_show_layout.setVisibility(View.VISIBLE);
                  set_motion_navi_bottom_margin(false);
               }
               // The jump arrows and the sensitivity control appear only when at least one second
               // passed the threshold.
               boolean nas_event = iptime_motion_Array != null && iptime_motion_Array.size() > 0 ? true : false;
               if (nas_event) {
                  img_event_left.setAlpha(1.0f);
                  img_event_right.setAlpha(1.0f);
                  nas_motion_sensitivity_layout.setVisibility(View.VISIBLE);
               }
               if (iptime_motion_Array != null) {
                  String str_event = String.format("%d/%d", 0, iptime_motion_Array.size());
                  tv_event.setText(str_event);
               }
            }
         }
      }

      /**
       * A cancelled fetch changes nothing, leaving the reset state that set_iptime_sd_card_event
       * applied for the new file.
       */
      @Override
      protected void onCancelled(Integer result) {
         
      }
   }

}
