/*
 * Shows a swipeable viewer over the recorded-file list held in RecordedFileActivity.record_list,
 * with one pager page per entry and a header showing the position and timestamp of the current
 * entry. The list is used by reference, so a deletion here also removes the entry from that shared
 * list. Video entries open FilePlayerActivity, either at start-up or when a page calls
 * onRequestVideoPlay. The player's navigation result codes 2001, 2003 and 2004 are passed back to
 * this activity's caller before it finishes. The static context and listener fields let pages
 * toggle the info overlay, and onDestroy clears them only when this instance still owns them.
 */
package kr.co.torrorex.iptime_cam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.OnRequestVideoPlay;
import kr.co.torrorex.iptime_cam.utils.Utils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends FragmentActivity implements View.OnClickListener, OnRequestVideoPlay{

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this instance, so a
	 * newer instance's value is kept.
	 */
	public static Context context;
	
	/**
	 * Byte limits for the estimated decoded image size, 4 MiB and 20 MiB, which
	 * calculateInSampleSize compares against.
	 */
	protected static final int thresHold = (1024 * 1024 * 4);
	protected static final int thresHold_2 = (1024 * 1024 * 20);
	/**
	 * Filled in onCreate from the default display's metrics.
	 */
	public static int screenWidth;
	public static int screenHeight;
	
	ViewPager mViewPager = null;
	AlternativeAdapter mPagerAdapter = null;
	
	TextView title_ic_back_label;
	public TextView locationAndCount, imagefilePath;
	public RelativeLayout info_layout;
	private ImageButton show_live_btn, show_iptime_cam_sdcard_btn, show_nas_btn;
	
	/**
	 * Comes from the "recLocation" extra. Values of 0 or less get the local share/delete menu;
	 * values above 0 get the NAS share menu.
	 */
	private int mLocationId;
	/**
	 * Same list object as RecordedFileActivity.record_list, so removals made by deleteFile are
	 * visible to that class as well.
	 */
	private ArrayList<NASRecordedFile> mCamFileList = null;
	private int selectedIndex = 0;
	/**
	 * Pager position at the last local share or delete; deleteFile uses it to choose the page to
	 * show next.
	 */
	private int mLastSelectedIndex = 0;
	private ImageButton btn_do_menu;
	private ipCAM_Obj mCamObj;
	protected NotiPopup mNotiPopup;
	private NASRecordedFile recordedFile;
	private PopupWindow mPopupWindow;
	private View popupView;

	/**
	 * Both static listeners toggle info_layout between VISIBLE and GONE, for page views that have
	 * no direct reference to this activity.
	 */
	public static PhotoViewAttacher.OnViewTapListener tapListener;
	public static View.OnClickListener OnLoadingLayoutClickListener;
	
	@Override
	public void onNewIntent(Intent intent) { super.onNewIntent(intent); }
	
	@Override
	protected void onDestroy() {
		// Another ImageActivity may already have replaced these statics, so they are cleared only
		// if they still belong to this one.
		if (context == this) {
			context = null;
			tapListener = null;
			OnLoadingLayoutClickListener = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStop() { super.onStop(); }
	
	@Override
	public void onBackPressed() { super.onBackPressed(); }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		// Any restored instance finishes at once instead of rebuilding. onSaveInstanceState
		// empties the bundle, but a non-null bundle still arrives here.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		context = this;
		Intent intent = getIntent();
		mCamFileList = null;
		mLocationId = intent.getIntExtra("recLocation", 0);
		mCamObj = (ipCAM_Obj) intent.getSerializableExtra("camObj");
		selectedIndex = intent.getIntExtra("selected_idx", 0);
		/*********************************************
		 * 보여줄 파일 리스트 가져오기
		 *********************************************/
		mCamFileList = RecordedFileActivity.record_list;
		// The list must be non-null and "selected_idx" must be in range, or the get call below
		// throws. This size is only used for the first header; onPageSelected reads the size
		// again.
		int size = mCamFileList.size();
		
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		setContentView(R.layout.image_activity);
		mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
		info_layout = (RelativeLayout) findViewById(R.id.images_infomation);
		locationAndCount = (TextView) findViewById(R.id.location_and_count);
		imagefilePath = (TextView) findViewById(R.id.imagefilePath);
		title_ic_back_label = (TextView) findViewById(R.id.title_ic_back_label);
		title_ic_back_label.setOnClickListener(this);
		show_live_btn = (ImageButton) findViewById(R.id.show_live_btn);
		show_iptime_cam_sdcard_btn = (ImageButton) findViewById(R.id.show_iptime_cam_sdcard_btn);
		show_nas_btn = (ImageButton) findViewById(R.id.show_nas_btn);
		show_live_btn.setOnClickListener(this);
		show_iptime_cam_sdcard_btn.setOnClickListener(this);
		show_nas_btn.setOnClickListener(this);
		
		// Locations 0 and 1 hide both source buttons and location 2 hides the SD-card one.
		// Location 3 enables each button only when its status is 1 and dims it to 30% alpha
		// otherwise. Other values keep the layout defaults.
		switch(mCamObj.location){
		case 0 : case 1:
			show_iptime_cam_sdcard_btn.setVisibility(View.GONE);
			show_nas_btn.setVisibility(View.GONE);
			break;
		case 2:
			show_iptime_cam_sdcard_btn.setVisibility(View.GONE);
			break;
		case 3:
			show_nas_btn.setEnabled((mCamObj.nas_nvr_status==1));
			show_nas_btn.setAlpha((mCamObj.nas_nvr_status==1)?1.0f:0.3f);
			show_iptime_cam_sdcard_btn.setEnabled((mCamObj.sd_card_status==1));
			show_iptime_cam_sdcard_btn.setAlpha((mCamObj.sd_card_status==1)?1.0f:0.3f);
			break;
		}
		
		btn_do_menu = (ImageButton)findViewById(R.id.btn_do_menu);
		btn_do_menu.setOnClickListener(this);
		// popupView must be inflated here, before any btn_do_menu click builds the PopupWindow
		// around it.
		init_TopRight_menu();
		
		mPagerAdapter = new AlternativeAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		
		recordedFile = mCamFileList.get(selectedIndex);
		// With hour 9, min 5 and sec 7 this gives "<mDate> 09:05:07".
		String time_label = String.format("%s %02d:%02d:%02d", recordedFile.mDate, recordedFile.hour, recordedFile.min, recordedFile.sec);
		// For selectedIndex 2 in a list of 10 the header ends with " (3/10)".
		locationAndCount.setText(getString(R.string.local_file_view_title)+" (" + (selectedIndex + 1) + "/" + size + ")");
		imagefilePath.setText(time_label);

		mViewPager.setCurrentItem(selectedIndex);
		
		tapListener = new PhotoViewAttacher.OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				if (info_layout.getVisibility() == View.GONE)	info_layout.setVisibility(View.VISIBLE);
				else															info_layout.setVisibility(View.GONE);
			}
		};
		
		OnLoadingLayoutClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (info_layout.getVisibility() == View.GONE)	info_layout.setVisibility(View.VISIBLE);
				else															info_layout.setVisibility(View.GONE);
			}
		};
		
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			// Rebuilds the header for the new page and reads the list size each time, so counts
			// stay right after deletions.
			@Override
			public void onPageSelected(int selectedIdx) {
				NASRecordedFile mFileInfo = mCamFileList.get(selectedIdx);
				String tmpdate = String.format("%s %02d:%02d:%02d", mFileInfo.mDate, mFileInfo.hour, mFileInfo.min, mFileInfo.sec);
				locationAndCount.setText(getString(R.string.local_file_view_title)+" (" + (selectedIdx + 1) + "/" + mCamFileList.size() + ")");
				imagefilePath.setText(tmpdate);
			}
		});
		//videoplay at first
		if(recordedFile.mMediaType == 1){
			// When the entry opened first is a video (mMediaType 1), the player starts straight
			// away with request code 1, and this activity stays underneath for its result.
			Intent intentVideoPlayer = new Intent(this, FilePlayerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("camObj", mCamObj);
			intentVideoPlayer.putExtras(bundle);
			intentVideoPlayer.putExtra("selected_idx", selectedIndex);
			intentVideoPlayer.putExtra("recLocation", mLocationId);
			startActivityForResult(intentVideoPlayer,1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked. A -1024 result on a local list deletes the file on the
		// current page. Codes 2001, 2003 and 2004 are passed on to this activity's caller, and
		// then this activity finishes.
		if (mLocationId == 0 && resultCode == -1024) {
			deleteFile();
		} else if (resultCode == 2001) {
			setResult(2001);
			finish();
		} else if (resultCode == 2003) {
			setResult(2003);
			finish();
		} else if (resultCode == 2004) {
			setResult(2004);
			finish();
		}
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Uses 2 bytes per pixel, matching RGB_565. 1920x1080 gives 4,147,200 bytes, under
		// 4,194,304, so the sample size is 1. 2560x1440 gives 7,372,800, so 2. 4000x3000 gives
		// 24,000,000, above 20,971,520, so 4.
		int memoryImgSize = options.outHeight * options.outWidth * 2;
		final int sampleSize = (memoryImgSize > thresHold) ? ((memoryImgSize > thresHold_2) ? 4 : 2) : 1;
		return sampleSize;
	}

	public static Bitmap decodeSampledBitmapFromResource(String resourceStr, int reqWidth, int reqHeight, BitmapFactory.Options options) {

		// First decode with inJustDecodeBounds=true to check dimensions
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(resourceStr, options);
		if (options.outHeight <= 0 || options.outWidth <= 0)
			return null;

		int rotationAngle = 0;
		// Only the three plain-rotation EXIF values set an angle. A missing tag, mirrored
		// orientations or any read failure leave the image unrotated.
		try {
			ExifInterface exif = new ExifInterface(resourceStr);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotationAngle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotationAngle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotationAngle = 270;
					break;
				}
			}
		} catch (Exception e) {}

		// The sample size must be set and inJustDecodeBounds reset before the second decode;
		// otherwise that decode would again return no bitmap.
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;

		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap resultBM = null;
		try {
			resultBM = BitmapFactory.decodeFile(resourceStr, options);
		} catch (OutOfMemoryError e) {
			System.gc();
			return null;
		}
		if (resultBM == null)
			return null;

		// createBitmap may return the source itself. The source is recycled only when a new bitmap
		// was made. If rotation fails, the unrotated decode is returned.
		if (rotationAngle != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotationAngle);
			Bitmap newBM;
			try {
				newBM = Bitmap.createBitmap(resultBM, 0, 0, resultBM.getWidth(), resultBM.getHeight(), matrix, false);
				if (newBM != resultBM) {
					resultBM.recycle();
					resultBM = newBM;
				}
			} catch (Exception e) {} catch (OutOfMemoryError e) {
				System.gc();
			}
		}

		return resultBM;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Clearing after super drops the saved view and fragment state. onCreate finishes on any
		// restore in any case.
		outState.clear();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_ic_back_label :
			finish();
			break;
		// These buttons set the same result codes the player returns, so the caller handles both
		// paths the same way.
		case R.id.show_live_btn :
			setResult(2001);
			finish();
			break;
		case R.id.show_iptime_cam_sdcard_btn :
			setResult(2003);
			finish();
			break;
		case R.id.show_nas_btn :
			setResult(2004);
			finish();
			break;
		case R.id.btn_do_menu:
			// The popup toggles on each press and is built only once. Focusable and
			// outside-touchable are set, and the interceptor consumes ACTION_OUTSIDE events before
			// the popup's own touch handling sees them.
			if (mPopupWindow!=null&&mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			} else {
				if (mPopupWindow == null) {
					mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					mPopupWindow.setFocusable(true);
					mPopupWindow.setOutsideTouchable(true);
					mPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_OUTSIDE) { return true; }
							return false;
						}
					});
				}
				mPopupWindow.showAsDropDown(btn_do_menu);
			}
			break;
		// Sharing only runs for local lists (mLocationId 0 or below) and uses the file of the page
		// now showing, not the one first opened. The menu closes in every case.
		case R.id.rec_menu_1:
			if(mLocationId <= 0){
				mLastSelectedIndex = mViewPager.getCurrentItem();
				NASRecordedFile fileInfo = mCamFileList.get(mLastSelectedIndex);
				File file = new File(fileInfo.fullPath);
				Utils.runFileShare(this, file);
			}
			mPopupWindow.dismiss();
			break;
		// For local lists a confirmation popup is shown, and deleteFile runs only from its confirm
		// button. The menu closes right away.
		case R.id.rec_menu_2:
			if(mLocationId > 0){
				int nas_inputtype = mCamObj.nas_inputtype;
			} else {
				noti_popup(getString(R.string.notification), "파일을 삭제하시겠습니까?", 
						1, 
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mNotiPopup.dismiss();
								deleteFile();
							}
						});
			}
			mPopupWindow.dismiss();
			break;
		}
	}
	
	private void init_TopRight_menu(){
		// The two-item menu is labelled by mLocationId. For NAS views, a nas_inputtype of 1 hides
		// the second item.
		popupView = getLayoutInflater().inflate(R.layout.record_file_menu_two, null);
		LinearLayout rec_menu_1 = (LinearLayout) popupView.findViewById(R.id.rec_menu_1);
		LinearLayout rec_menu_2 = (LinearLayout) popupView.findViewById(R.id.rec_menu_2);
		rec_menu_1.setOnClickListener(this);
		rec_menu_2.setOnClickListener(this);
		ImageView rec_icon_1 = (ImageView) popupView.findViewById(R.id.rec_icon_1);
		ImageView rec_icon_2 = (ImageView) popupView.findViewById(R.id.rec_icon_2);
		TextView rec_text_1 = (TextView) popupView.findViewById(R.id.rec_text_1);
		TextView rec_text_2 = (TextView) popupView.findViewById(R.id.rec_text_2);
		
		if(mLocationId > 0) {//NAS_VIEW
			rec_icon_1.setImageResource(R.drawable.ic_menu_share);
			rec_text_1.setText(R.string.menu_share);
			rec_icon_2.setImageResource(R.drawable.ic_menu_share);
			rec_text_2.setText(R.string.menu_url_share);
			int inputtype = mCamObj.nas_inputtype;
			if (inputtype==1) {
				rec_menu_2.setVisibility(View.GONE);
			}
		}
		else{//CURRENT_FILE
			rec_icon_1.setImageResource(R.drawable.ic_menu_share);
			rec_text_1.setText(R.string.menu_share_local);
			rec_icon_2.setImageResource(R.drawable.ic_menu_delete);
			rec_text_2.setText(R.string.menu_delete_file);
		}
	}
	
	/********************************************
	 * 파일삭제
	 ********************************************/
	private void deleteFile() {
		// This local variable hides the selectedIndex field, so the deletion targets the current
		// pager page. Only an existing regular file is deleted.
		int selectedIndex = mViewPager.getCurrentItem();
		mLastSelectedIndex = selectedIndex;
		String date;
		NASRecordedFile deleteFileInfo = mCamFileList.get(selectedIndex);
		
		File delfile = new File(deleteFileInfo.fullPath);
		boolean result = false;
		if(delfile.exists() && delfile.isFile()){
			result = delfile.delete();
			if (result) {
				mCamFileList.remove(deleteFileInfo);
				// getItemPosition returns POSITION_NONE, so this rebuilds every page from the
				// shortened list.
				mPagerAdapter.notifyDataSetChanged();
				
				if (mCamFileList.size() > 0) {
					// The index is clamped to the new end. Deleting index 4 of 5 shows index 3;
					// deleting index 1 of 5 keeps index 1, which now holds the former index 2.
					int nextIndex = (mCamFileList.size() - 1 < mLastSelectedIndex) ? (mCamFileList.size() - 1) : mLastSelectedIndex;
					NASRecordedFile nextFileInfo = mCamFileList.get(nextIndex);
					// This header is built from mDate and mTime, unlike the zero-padded
					// hour:min:sec used elsewhere.
					date = nextFileInfo.mDate + " " + nextFileInfo.mTime;
					locationAndCount.setText(getString(R.string.local_file_view_title)+" (" + (nextIndex + 1) + "/" + mCamFileList.size()+ ")");
					imagefilePath.setText(date);
					mViewPager.setCurrentItem(nextIndex);
				} else {
					// When the last file has been deleted, the activity returns result 0 and
					// closes without a toast.
					setResult(0);
					finish();
					return;
				}
			}
		}
		Toast.makeText(this, result?"파일이 삭제되었습니다":"파일삭제에 실패하였습니다", Toast.LENGTH_SHORT).show();
	}

	/********************************************
	 * Notification 팝업창
	 ********************************************/
	protected void noti_popup(String title, String content, int btnType, View.OnClickListener btn_listener){
		// A new NotiPopup replaces the field on each call. The confirm listener is attached only
		// for btnType 1 with a non-null listener.
		mNotiPopup = new NotiPopup(this, title, content, btnType);
		if( btnType == 1 ){
			if(btn_listener!=null)
			mNotiPopup.setConfirmClickListener(btn_listener);
		}
		mNotiPopup.show();
	}
	
	@Override
	public void onRequestVideoPlay() {
		// Starts the player for the page now showing, with request code 1, so its result comes
		// back through onActivityResult.
		int selected_idx = mViewPager.getCurrentItem();
		Intent intentVideoPlayer = new Intent(this, FilePlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("camObj", mCamObj);
		intentVideoPlayer.putExtras(bundle);
		intentVideoPlayer.putExtra("selected_idx", selected_idx);
		intentVideoPlayer.putExtra("recLocation", mLocationId);
		startActivityForResult(intentVideoPlayer,1);
	}
	
	private class AlternativeAdapter extends FragmentStatePagerAdapter {
		public AlternativeAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is created from the list entry at that position, and this activity is
			// passed for callbacks.
			return FragmentElement.create(position, mCamFileList.get(position), false, ImageActivity.this);
		}
		
		/**
		 * 一定要重写此方法,才能动态刷新主界面!!!
		 */
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and recreate all pages on notifyDataSetChanged,
			// so removed entries do not stay on screen.
			return POSITION_NONE;
		}
		
		@Override
		public int getCount() {
			// The count is read live from the shared list.
			return mCamFileList.size();
		}
	}
}
