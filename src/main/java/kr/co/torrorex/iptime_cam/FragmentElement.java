/*
 * Shows one page of a recorded-file viewer: either a still image decoded to fit the screen, or a
 * representative frame of a video with a play button. onActivityCreated chooses the path and
 * starts a worker thread that fills the shared bm field and posts a Runnable to the main thread.
 * onDestroyView sets mbOnClearance so late results are dropped, cancels an image decode in
 * progress, and recycles the bitmap.
 */
package kr.co.torrorex.iptime_cam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import kr.co.torrorex.iptime_cam.utils.OnRequestVideoPlay;

import uk.co.senab.photoview.PhotoView;

public class FragmentElement extends Fragment {

    public NASRecordedFile recordedFile;
    public OnRequestVideoPlay mDelegate;

    public ipCAM_Obj mCamObj;

    private PhotoView mPhoto;
    private ProgressBar transfer_progress;
    private TextView percent;
    private LinearLayout loadingBackView;
    private LinearLayout brokenImageView;
    private LinearLayout video_layout;

    private LinearLayout root;
    private int mPageNumber;
    private boolean mbIsNasFiles;

    private ImageButton video_play_btn;
    private ImageView video_thumb;

    /**
     * Only the page number and isNetwork flag go into the arguments bundle; the file and play
     * callback are set straight on the fields, so they exist only on the instance built here.
     */
    public static FragmentElement create(int pageNumber, NASRecordedFile nasRecordedFile, boolean isNetwork, OnRequestVideoPlay onRequestVideoPlay) {
        FragmentElement fragment = new FragmentElement();
        Bundle args = new Bundle();

        args.putInt("page", pageNumber);
        args.putBoolean("isNetwork", isNetwork);
        fragment.mDelegate = onRequestVideoPlay;
        fragment.recordedFile = nasRecordedFile;

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is set only by create, so a fragment built any other way fails here.
        mPageNumber = getArguments().getInt("page");
        mbIsNasFiles = getArguments().getBoolean("isNetwork");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_element, container, false);
        mPhoto = (PhotoView) rootView.findViewById(R.id.imageToShow);
        loadingBackView = (LinearLayout) rootView.findViewById(R.id.loadingLayout);
        brokenImageView = (LinearLayout) rootView.findViewById(R.id.fail_layout);
        transfer_progress = (ProgressBar) rootView.findViewById(R.id.transfer_progress);
        percent = (TextView) rootView.findViewById(R.id.percent);

        root = (LinearLayout) rootView.findViewById(R.id.root);
        video_layout = (LinearLayout) rootView.findViewById(R.id.video_layout);
        video_play_btn = (ImageButton) rootView.findViewById(R.id.video_play_btn);
        video_thumb = (ImageView) rootView.findViewById(R.id.video_thumb);

        // A null delegate means taps on the play button do nothing.
        video_play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDelegate != null) mDelegate.onRequestVideoPlay();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image path runs only for local files (not NAS) whose mMediaType is 0; NAS files and
        // local files of any other type, such as videos, take the frame-grab path. Both paths read
        // recordedFile.fullPath, so recordedFile must already be set.
        if(!mbIsNasFiles && recordedFile.mMediaType == 0) {
            loadingBackView.setOnClickListener(ImageActivity.OnLoadingLayoutClickListener);
            mPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Taps on the photo and clicks on the loading layout go to listeners held as statics
            // on ImageActivity.
            mPhoto.setOnViewTapListener(ImageActivity.tapListener);
            mStrImgPath = recordedFile.fullPath;
            new ImageGet().start();
        } else {
            root.setOnClickListener(ImageActivity.OnLoadingLayoutClickListener);
            loadingBackView.setVisibility(View.GONE);
            video_layout.setVisibility(View.VISIBLE);

            new VideoFrameGet().start();
        }
    }

    private NASRecordedFile		mRecordedFile;
    private final int ERROR_SUCCESS = 0;
    private final int ERROR_FILE_DOWNLOAD = -1;
    private final int ERROR_IMAGE_BITMAP_LOAD = -2;

    private Bitmap bm = null;
    private String mStrImgPath;
    private boolean bIsThreadRun = false;
    private BitmapFactory.Options options = null;
    private boolean mbOnClearance = false;
    /**
     * Bound to the main looper, so Runnables posted from the worker threads touch views on the UI
     * thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    private int	nOperationLastError = -1;
    private long checkSize = 0;

    private FileOutputStream outFile = null;
    private InputStream inFile = null;
    private BufferedInputStream in = null;
    private BufferedOutputStream bout = null;

    @Override
    public void onDestroyView() {

        // Set first, so any result Runnable that is already posted but has not run yet returns
        // without touching the destroyed views.
        mbOnClearance = true;

        // Only the image decode can be cancelled, through the options object that ImageGet created
        // and passed to the decoder; a frame grab keeps running and video_run drops its result.
        if(bIsThreadRun && options != null) {
            options.requestCancelDecode();
        }

        // The thumbnail is cleared before recycling so it no longer draws the freed bitmap.
        if (bm != null && !bm.isRecycled()) {
            video_thumb.setImageBitmap(null);
            bm.recycle();
            bm  = null;
        }

        super.onDestroyView();
    }

    class ImageGet extends Thread {

        @Override
        public void run() {

            // These flags are written on this worker and read by onDestroyView on the main thread
            // to decide whether to cancel.
            bIsThreadRun = true;
            options = new BitmapFactory.Options();

            // 화면 크기에 따라서 적당한 비트맵을 샘플링해서 읽음
            bm = ImageActivity.decodeSampledBitmapFromResource(mStrImgPath, ImageActivity.screenWidth,ImageActivity.screenHeight, options);

            // run shows the broken-image layout when bm comes back null.
            handler.post(run);

            bIsThreadRun = false;
        }
    }

    class VideoFrameGet extends Thread {

        @Override
        public void run() {

            bIsThreadRun = true;
            // Any failure to open the file or extract a frame leaves bm null; release always runs
            // in finally, and its own errors are ignored.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(recordedFile.fullPath);
                bm = mmr.getFrameAtTime();
            } catch (Exception e) {
                bm = null;
            } finally {
                try {
                    mmr.release();
                } catch (Exception e) {
                }
            }

            handler.post(video_run);

            bIsThreadRun = false;
        }
    }

    final Runnable video_run = new Runnable() {

        @Override
        public void run() {

            // 현재 해당 프래그먼트가 활성화 상태가 아니면
            if(mbOnClearance) return;

            // A null bm simply leaves the thumbnail empty.
            video_thumb.setImageBitmap(bm);
        }
    };

    final Runnable run = new Runnable() {

        @Override
        public void run() {

            // 현재 해당 프래그먼트가 활성화 상태가 아니면
            if(mbOnClearance) return;

            // The loading overlay is hidden in both outcomes; after that, either the photo or the
            // failure layout is made visible.
            loadingBackView.setVisibility(View.GONE);
            if (bm != null) {

                mPhoto.setVisibility(View.VISIBLE);
                mPhoto.setImageBitmap(bm);
            } else {
                brokenImageView.setVisibility(View.VISIBLE);
            }
        }
    };
}
