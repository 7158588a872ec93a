package kr.co.torrorex.iptime_cam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.util.HashMap;
import kr.co.torrorex.iptime_cam.utils.NotifyTapped;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.iptime_cam.utils.OnRecordInterface;
import kr.co.torrorex.iptime_cam.utils.Swipe_noti;
import kr.co.torrorex.iptime_cam.utils.ZoomableTextureView;
import org.videolan.libvlc.IVLCVout;

public class PlayerFragment extends Fragment implements IVLCVout.Callback,
		IVLCVout.OnNewVideoLayoutListener,
		TextureView.SurfaceTextureListener,
		View.OnClickListener, OnNASRecordFileRetrieved, OnCaptchaLoginFinished, OnRecordInterface, NotifyTapped, Swipe_noti
{
	LinearLayout dim_layout;
	ImageButton btn_quality_iptime_streaming;

	LinearLayout horizon_pannel;
	LinearLayout title_layout;
	RelativeLayout pannel;

	LinearLayout south_vertical_layout;
	private ImageButton vertical_rec_sound_btn;
	ImageButton hor_rec_sound_btn;

	int btn_play_on_view_bottom_margin_portrait;
	int btn_play_on_view_bottom_margin_landscape;
	LinearLayout hor_ptz_background_layout;
	FrameLayout ptz_layout;

	PlayerActivity mPlayerActivity;
	private ImageButton btn_mirror;
	private ImageButton btn_hor_mirror;
	private ImageButton btn_flip;
	private ImageButton btn_hor_flip;

	ImageView snapshot_img;
	ImageButton[] preset_btn;
	ImageButton[] preset_hor_btn;
	LinearLayout preset_select_layout;
	LinearLayout preset_hor_select_layout ;
	Button save_preset;
	Button save_hor_preset;
	ImageView img_rec_sound_send_waiting;
	LinearLayout rec_sound_display_layout;
	TextView tv_rec_sound_count;
	TextView tv_rec_sound_message;
	VoiceRecordingThread voiceRecordingThread;
	private LinearLayout rec_display_layout;
	
	
	int rec_layout_default_bottom_margin;
	int rec_layout_expanded_bottom_margin;
	int rec_voice_landscape_left_margin;

	PTZController ptz_controller;
	PTZController ptz_hor_controller;

	ImageView btn_play_on_view;

	boolean mbIsAcitvityOnForeground = false;
	boolean isRecording = false;
	private boolean bipTIME_CAM = false;
	int rec_sound_count_down = 10;
	boolean bipTIME_CAM_support_ptz = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	boolean bMirrorOn =false;
	boolean bFlipOn = false;
	boolean bIs_pause_ui = false;

	int m_current_preset_btn_idx = -1;
	boolean bPt_init_support = false;
	boolean mbOnSound_recording = false;

	boolean bLayouted = false;

	boolean bVideoRotatedClockWise = false;

	/**
	 * Ends the preset display: stops the PTZ click animation, re-enables preset saving and hides
	 * the marker.
	 */
	final Runnable hide_current_preset_location = new Runnable() {
		@Override
		public void run() {
			ptz_start_click_ani(false);
			enable_preset_save_ui(true);
			refresh_preset_preview_on_pt_controller(-1, 0, 0, false);
		}
	};

	private boolean isViewVisibile(View view){
		return (view.getVisibility() == View.VISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration t_Newconfig)
	{
		super.onConfigurationChanged(t_Newconfig);
		
		handle_screen_orientation(t_Newconfig.orientation == Configuration.ORIENTATION_PORTRAIT);

	}

	public void handle_screen_orientation(boolean bPortrait)
	{
		FrameLayout.LayoutParams rec_display_layout_params = (FrameLayout.LayoutParams)this.rec_display_layout.getLayoutParams();
		FrameLayout.LayoutParams proper_snapshot_params = (FrameLayout.LayoutParams)this.snapshot_img.getLayoutParams();
		FrameLayout.LayoutParams lp = null;
		if ( bPortrait )
		{
			
			mPlayerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mPlayerActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 

			this.pannel.setVisibility(View.VISIBLE);
			this.south_vertical_layout.setVisibility(View.VISIBLE);
			this.horizon_pannel.setVisibility(View.INVISIBLE);
			rec_display_layout_params.bottomMargin = this.rec_layout_default_bottom_margin;

			proper_snapshot_params.gravity = Gravity.BOTTOM |Gravity.RIGHT;
			snapshot_img.setLayoutParams(proper_snapshot_params);

			if ( bipTIME_CAM )
			{
				this.ptz_layout.setVisibility(View.VISIBLE);
				
				if ( bipTIME_CAM_support_ptz)
				{
					this.hor_ptz_background_layout.setVisibility(View.INVISIBLE);
				}
				

				lp = (FrameLayout.LayoutParams)rec_sound_display_layout.getLayoutParams();
				lp.gravity = Gravity.CENTER;
				lp.leftMargin = 0;
				lp.bottomMargin = 0;

				// The post waits for layout so that getX and getWidth of the PTZ controller hold
				// real values. It runs once, because bLayouted stays true afterwards.
				if ( mbIsAcitvityOnForeground && !bLayouted )
				{
					// align the bottom layout with the PTZ controller once it has been laid out
					south_vertical_layout.post(new Runnable() {
						@Override
						public void run() {
							float f = ptz_controller.getX();	
							
							RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)south_vertical_layout.getLayoutParams();
							rl.width = ptz_controller.getWidth();
							south_vertical_layout.setX(f);
							south_vertical_layout.setLayoutParams(rl);
							bLayouted =  true;
							
						}
					});

				}
			}

		}
		else
		{
			mPlayerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			// Landscape hides the status bar and all portrait panels.
			mPlayerActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 

			this.pannel.setVisibility(View.GONE);
			this.south_vertical_layout.setVisibility(View.GONE);

			proper_snapshot_params.gravity = Gravity.TOP |Gravity.LEFT;
			snapshot_img.setLayoutParams(proper_snapshot_params);

			if ( bipTIME_CAM )
			{
				this.ptz_layout.setVisibility(View.INVISIBLE);

				boolean bIsTitleVisible = this.title_layout.getVisibility() == View.VISIBLE ? true:false;


				lp = (FrameLayout.LayoutParams)rec_sound_display_layout.getLayoutParams();
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp.leftMargin = this.rec_voice_landscape_left_margin;

				// With the title shown, the sound overlay sits at the PTZ background's margin so
				// the panel does not cover it.
				if ( bIsTitleVisible )
				{
					lp.bottomMargin = ((FrameLayout.LayoutParams)hor_ptz_background_layout.getLayoutParams()).bottomMargin;
				}
				else
				{
					lp.bottomMargin = rec_layout_default_bottom_margin;
				}
			}
			
			

			if ( this.title_layout.getVisibility() == View.VISIBLE)
			{
				this.horizon_pannel.setVisibility(View.VISIBLE);
				if ( bipTIME_CAM && bipTIME_CAM_support_ptz)
				{
					this.hor_ptz_background_layout.setVisibility(View.VISIBLE);
				}
				rec_display_layout_params.bottomMargin = this.rec_layout_expanded_bottom_margin;
			}
			else
			{
				rec_display_layout_params.bottomMargin = this.rec_layout_default_bottom_margin;
			}

		}

		this.rec_display_layout.setLayoutParams(rec_display_layout_params);


		if ( bipTIME_CAM )
		{
			// lp is only set when bipTIME_CAM is true.
			if ( lp != null )
			{
				this.rec_sound_display_layout.setLayoutParams(lp);
			}
		}

		// resize other activity UIs and video layout as well according to screen orientation
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(mTexture != null)
					setSize(-1,-1);
			}
		});


		// A hidden play button keeps its old margin until it is shown again.
		if ( this.btn_play_on_view.getVisibility() == View.VISIBLE )
		{
			FrameLayout.LayoutParams lp_play = (FrameLayout.LayoutParams)btn_play_on_view.getLayoutParams();
			lp_play.bottomMargin  = (bPortrait == true) ? this.btn_play_on_view_bottom_margin_portrait : this.btn_play_on_view_bottom_margin_landscape;;
			this.btn_play_on_view.setLayoutParams(lp_play);
			
		}
	}

	public boolean back_key_pressed()
	{
		// Returns true when the back key is consumed by closing the info overlay.
		if ( this.dim_layout.getVisibility() == View.VISIBLE )
		{
			this.showCamInfo(false);
			return true;
		}
		return false;
	}

	

	Animation getRotationAni()
	{
		return AnimationUtils.loadAnimation(this.mPlayerActivity, R.anim.rotate);
	}

	public void showProgress(String message)
	{
		// Only one dialog is shown at a time. A null message falls back to the default loading
		// text, and the user cannot dismiss it.
		if (progress != null && progress.isShowing()) {

			progress.dismiss();
		}

		String msg = null;

		msg = (message == null) ? getString(R.string.loading_massage) : message;

		progress = new ProgressDialog(mPlayerActivity, AlertDialog.THEME_HOLO_LIGHT);
		progress.setTitle("");
		progress.setMessage(msg);

		progress.setCancelable(false);
		progress.show();
	}

	public void hideProgress()
	{
		if (progress != null && progress.isShowing())
		{
			progress.dismiss();
		}

	}

	/**
	 * Negative actions are ignored. Actions 0 to 3 are directions, 4 takes the controller's axis,
	 * 5 sends 6 or a fixed angle, and 7 moves to the given axis, which must not be null.
	 */
	void process_ptz_request(PTZController controller, int action, Point axis)
	{				
		if ( action < 0 )
		{
			return;
		}
		Point angle = null;
		
		// Any action except 7 drops the shown preset marker, because the camera is leaving that
		// preset.
		if ( action != 7  )
		{
			if ( ptz_controller.current_preset != -1)
			{
				refresh_preset_preview_on_pt_controller(-1, 0, 0, false);
			}
			
		}

		// Cancel a pending hide so it cannot re-enable the save UI or clear the marker while this
		// move runs.
		handler.removeCallbacks(hide_current_preset_location);
		enable_preset_save_ui(true);
		
		
		int act = action ;
		if ( action == 4 )
		{
			angle = controller.getPTZ_Axis();

			// When the video is rotated clockwise, the controller's origin values replace its
			// current axis before any mirror or flip is applied.
			if ( bVideoRotatedClockWise )
			{
				angle.set(ptz_controller.get_origin_x(false), ptz_controller.get_origin_y(false));
			}

			if ( bMirrorOn == true)
			{
				if ( bVideoRotatedClockWise)
				{
					// With rotation, mirroring inverts y against 90, so y 30 is sent as 60.
					angle.y =(int) (90 - angle.y) ;
				}
				else
				{
					// Without rotation, mirroring inverts x against MAX_x_angle, and flipping
					// inverts y against MAX_y_angle.
					angle.x = ptz_controller.MAX_x_angle  - angle.x;
				}

			}

			if ( bFlipOn)
			{
				if ( this.bVideoRotatedClockWise )
				{
					// With rotation, flipping inverts x against 355, so x 100 is sent as 255.
					angle.x = (int) (355 - angle.x) ;
				}
				else
				{
					angle.y = ptz_controller.MAX_y_angle  - angle.y;
				}
			}
		}
		else if ( action == 5)
		{
			// Devices with bPt_init_support take command 6 and no angle. Others get a fixed angle
			// under action 5.
			if ( this.bPt_init_support == true )
			{
				act = 6 ;
			}
			else
			{
				angle = new Point(177, 30);
			}
		}
		else if ( action == 7 )
		{
			if ( axis == null )
			{
				return;
			}
			angle = new Point();
			angle.x = axis.x;
			angle.y = axis.y;
		}
		else
		{
			// Without rotation, mirroring swaps 0 and 2 and flipping swaps 1 and 3, so the camera
			// moves the way the picture shows.
			if ( bVideoRotatedClockWise == false )
			{
				if ( bMirrorOn == true)
				{
					if ( action == 0 )
					{
						act = 2;
					}
					else if ( action == 2 )
					{
						act = 0;
					}
				}
				
				if ( bFlipOn)
				{
					if ( action == 1 )
					{
						act = 3;
					}
					else if ( action == 3 )
					{
						act = 1;
					}
				}
			}
			else
			{//시계 방향 90도 돌린 것이다. 
				// Rotated 90 degrees clockwise, each direction maps onto the other axis. Mirror or
				// flip picks the sign.
				if ( action == 0 )
				{
					act = bMirrorOn ? 1 : 3;
				}
				else if ( action == 2 )
				{
					act = bMirrorOn ? 3 : 1;
				}
				else if ( action == 1 )
				{
					act = bFlipOn ? 2 : 0;
				}
				else if ( action == 3 )
				{
					act = bFlipOn ? 0 : 2;
				}
			}

		}


		this.enter_ptz_show_ui(true);
		ptz_thread thread = new ptz_thread(angle, act);
		thread.start();

	}
	
	

	
	private void SoundRecord(boolean bSoundRecrd)
	{
		this.mbOnSound_recording = bSoundRecrd;
		if ( bSoundRecrd )
		{//녹음을 시작한다.
			this.isRecording = true;
			this.tv_rec_sound_count.setVisibility(View.VISIBLE);
			
			// Clear the waiting animation before hiding the image so it does not keep running.
			if ( this.img_rec_sound_send_waiting.getAnimation() != null )
			{
				this.img_rec_sound_send_waiting.clearAnimation();
			}
					
			this.img_rec_sound_send_waiting.setVisibility(View.GONE);
			this.tv_rec_sound_message.setText(R.string.voice_record_start);
			
			voiceRecordingThread = new VoiceRecordingThread();
			voiceRecordingThread.start();

			vertical_rec_sound_btn.setImageResource(R.drawable.rec_sound_vertical_on);
			hor_rec_sound_btn.setImageResource(R.drawable.rec_sound_hor_on);
			this.rec_sound_display_layout.setVisibility(View.VISIBLE);
			// The countdown starts at 10 and RecSoundCouter ticks once a second. Stopping removes
			// the pending tick.
			rec_sound_count_down = 10;
			this.tv_rec_sound_count.setText(Integer.toString(rec_sound_count_down));

			handler.postDelayed(RecSoundCouter, 1000);
		}
		else
		{
			this.isRecording = false;

			vertical_rec_sound_btn.setImageResource(R.drawable.rec_sound_vertical_defalut);
			hor_rec_sound_btn.setImageResource(R.drawable.rec_sound_hor_defalut);

			handler.removeCallbacks(RecSoundCouter);
		}
	}

	@Override
	public void onTappedNotify()
	{
		// Toggles between VISIBLE and INVISIBLE, never GONE, so the layout keeps its space.
		int visibility = this.title_layout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
		this.show_title_layout(visibility);
		
	}

	private void show_title_layout(int layout_visibility)
	{
		this.title_layout.setVisibility(layout_visibility);
		int iOrientation = getResources().getConfiguration().orientation;

		// Portrait needs no change here. Only the landscape panels follow the title.
		if ( iOrientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			this.horizon_pannel.setVisibility(layout_visibility);
			if ( this.bipTIME_CAM )
			{
				if ( bipTIME_CAM_support_ptz)
				{
					this.hor_ptz_background_layout.setVisibility(layout_visibility);
				}
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.rec_sound_display_layout.getLayoutParams();
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp.leftMargin = this.rec_voice_landscape_left_margin;

				if ( layout_visibility == View.INVISIBLE )
				{
					lp.bottomMargin = this.rec_layout_default_bottom_margin;
				}
				else
				{
					lp.bottomMargin = ((FrameLayout.LayoutParams) this.hor_ptz_background_layout.getLayoutParams()).bottomMargin;
				}
				this.rec_sound_display_layout.setLayoutParams(lp);
			}


			FrameLayout.LayoutParams rec_display_layout_params = (FrameLayout.LayoutParams) this.rec_display_layout.getLayoutParams();

			rec_display_layout_params.bottomMargin = (layout_visibility == View.INVISIBLE ? this.rec_layout_default_bottom_margin : this.rec_layout_expanded_bottom_margin);
			this.rec_display_layout.setLayoutParams(rec_display_layout_params);
		}
	}

	
	void update_pause_ui()
	{
		// Paused controls are disabled and dimmed to 0.3 alpha.
		this.ptz_controller.setEnabled(!this.bIs_pause_ui);
		this.ptz_hor_controller.setEnabled(!this.bIs_pause_ui);

		this.ptz_controller.setAlpha(bIs_pause_ui ? 0.3f : 1f);
		this.ptz_hor_controller.setAlpha(bIs_pause_ui ? 0.3f : 1f);


		this.btn_mirror.setEnabled(!bIs_pause_ui);
		this.btn_hor_mirror.setEnabled(!bIs_pause_ui);

		this.btn_mirror.setAlpha(bIs_pause_ui ? 0.3f : 1f);
		this.btn_hor_mirror.setAlpha(bIs_pause_ui ? 0.3f : 1f);

		this.btn_flip.setEnabled(!bIs_pause_ui);
		this.btn_hor_flip.setEnabled(!bIs_pause_ui);

		this.btn_flip.setAlpha(bIs_pause_ui ? 0.3f : 1f);
		this.btn_hor_flip.setAlpha(bIs_pause_ui ? 0.3f : 1f);


		this.btn_quality_iptime_streaming.setEnabled( ( !bIs_pause_ui ) );

		this.btn_quality_iptime_streaming.setAlpha(( !bIs_pause_ui? 1.0f : 0.3f ));

	}

	private void enable_preset_save_ui(boolean bEnable )
	{
		float alpha = (bEnable== true) ? 1.0f: 0.3f;
		this.save_preset.setAlpha(alpha);
		this.save_preset.setEnabled(bEnable);

		this.save_hor_preset.setAlpha(alpha);
		this.save_hor_preset.setEnabled(bEnable);

		this.preset_select_layout.setAlpha(alpha);
		this.preset_select_layout.setEnabled(bEnable);

		this.preset_hor_select_layout.setAlpha(alpha);
		this.preset_hor_select_layout.setEnabled(bEnable);
	}


	int bkColor_vert_preset_enabled;
	int bkColor_hor_preset_enabled;
	/**
	 * Only indices 1 to 5 have buttons, in array slots 0 to 4. Any other index, such as -1, just
	 * clears the previous highlight.
	 */
	private void set_activated_preset_button(int preset_idx)
	{
		// Repeating the same index does nothing, so the highlight is never reset and set again.
		if ( preset_idx == this.m_current_preset_btn_idx )
		{
			return;
		}

		boolean bCurrentPresetActive = (preset_idx >= 1 && preset_idx <= 5) ? true : false;
		boolean bPreviousPresetActive = (m_current_preset_btn_idx >= 1 && m_current_preset_btn_idx <= 5) ? true : false;
		if ( bPreviousPresetActive )
		{
			// The vertical buttons return to white and the horizontal ones to transparent, since
			// their backgrounds differ.
			this.preset_btn[m_current_preset_btn_idx - 1].setBackgroundColor(Color.WHITE);
			this.preset_hor_btn[m_current_preset_btn_idx - 1].setBackgroundColor(Color.TRANSPARENT);
		}
		if ( bCurrentPresetActive )
		{
			this.preset_btn[preset_idx-1].setBackgroundColor(bkColor_vert_preset_enabled);
			this.preset_hor_btn[preset_idx-1].setBackgroundColor(bkColor_hor_preset_enabled);
		}

		m_current_preset_btn_idx = preset_idx;
	}

	HashMap<Integer, Point> mPresetMap;
	
	void refresh_preset_preview_on_pt_controller(int index, int x, int y, boolean bMoveSuccess)
	{
		// An x of 65535 means restore: the position comes from mPresetMap. An unknown index
		// returns without changing anything.
		boolean preset_restore = (x == 65535 ? true : false );

		if ( preset_restore )
		{
			Point p = this.mPresetMap.get(index);
			if ( p == null )
			{
				return;
			}
			x = p.x;
			y = p.y;
		}
		
		// A restored preset is always marked as reached, whatever bMoveSuccess says.
		ptz_controller.m_preset_move_ok = preset_restore ? true : bMoveSuccess;
		ptz_hor_controller.m_preset_move_ok = preset_restore ? true : bMoveSuccess;
		
		// The transforms invert the mapping in process_ptz_request. Example: x 100, y 20 with
		// mirror on and no rotation gives x 255. With rotation and flip, x becomes 255 and then x
		// and y swap, giving x 20, y 255.
		if(index != -1) { // if set -1, just hide
			if(bMirrorOn) {
				if(bVideoRotatedClockWise) y = 90 - y;
				else x = 355 - x;
			}
			if(bFlipOn) {
				if(bVideoRotatedClockWise) x = 355 - x;
				else y = 90 - y;
			}

			if(bVideoRotatedClockWise) {
				int temp = y;
				y = x;
				x = temp;
			}
		}
		
		set_activated_preset_button(index);
		
		ptz_controller.set_preset_markup(index, x, y);
		ptz_hor_controller.set_preset_markup(index, x, y);
		
	}

	private ProgressDialog progress = null;

	private ZoomableTextureView mTexture;
}
