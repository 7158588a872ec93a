package kr.co.torrorex.iptime_cam;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import androidx.fragment.app.Fragment;
import kr.co.torrorex.iptime_cam.utils.NotifyTapped;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.iptime_cam.utils.OnRecordInterface;
import kr.co.torrorex.iptime_cam.utils.Swipe_noti;
import org.videolan.libvlc.IVLCVout;

public class PlayerFragment extends Fragment implements
        IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, TextureView.SurfaceTextureListener,View.OnClickListener,
        OnNASRecordFileRetrieved, OnCaptchaLoginFinished, OnRecordInterface, NotifyTapped, Swipe_noti
{

    public int[] preset_btn_assgined_img_array=new int[]{
            R.drawable.preset_01,
            R.drawable.preset_02,
            R.drawable.preset_03,
            R.drawable.preset_04,
            R.drawable.preset_05,
    };

    /**
     * Read with the same index as preset_btn_assgined_img_array, so both arrays must keep the same
     * length and order.
     */
    public int[] preset_btn_assgined_hor_img_array=new int[]{
            R.drawable.preset_h01,
            R.drawable.preset_h02,
            R.drawable.preset_h03,
            R.drawable.preset_h04,
            R.drawable.preset_h05,
    };


    ImageView img_selected_index, img_hor_selected_index;
    PopupWindow mPopupWindow;
    /**
     * 0-based slot into both preset image arrays, 0 to 4; starts on the first preset.
     */
    int m_preset_selected_idx=0;

    class ptz_popup_select_event_handler implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int index = -1;
            switch (view.getId()) {
                case R.id.select_popup_layout_01:
                    index = 1;
                    break;
                case R.id.select_popup_layout_02:
                    index = 2;
                    break;
                case R.id.select_popup_layout_03:
                    index = 3;
                    break;
                case R.id.select_popup_layout_04:
                    index = 4;
                    break;
                case R.id.select_popup_layout_05:
                    index = 5;
                    break;
            }

            if (index != -1) {
                // Layout numbers are 1-based but the image arrays are 0-based, so
                // select_popup_layout_03 gives index 3 and slot 2, showing preset_03 and
                // preset_h03.
                m_preset_selected_idx = index - 1;
                img_selected_index.setImageResource(preset_btn_assgined_img_array[m_preset_selected_idx]);
                img_hor_selected_index.setImageResource(preset_btn_assgined_hor_img_array[m_preset_selected_idx]);
            }

            // Runs for any click, so the popup closes even when no preset was matched.
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
    }
}
