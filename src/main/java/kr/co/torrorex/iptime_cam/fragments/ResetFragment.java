/*
 * Shows the reset guide picture for the selected camera model and moves to page 1 when the next
 * button is pressed. MODEL_ID 1 picks the C200E variant of the picture, any other value keeps the
 * default, and no other state is changed.
 */
package kr.co.torrorex.iptime_cam.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import kr.co.torrorex.iptime_cam.NewCAM_ipTIME;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.utils.iptimeSettings;

public class ResetFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity set in onAttach; the cast throws if the host is any other activity type.
     */
    NewCAM_ipTIME mBase = null;

    ImageView guide_img;
    Button next_btn;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mBase = (NewCAM_ipTIME) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_guide_reset, container, false);

        guide_img = (ImageView) v.findViewById(R.id.guide_img);

        // The default picture also covers MODEL_ID values other than 0 and 1.
        int res = R.drawable.init_img_02;
        if (iptimeSettings.MODEL_ID == 0) res = R.drawable.init_img_02;
        else if (iptimeSettings.MODEL_ID == 1) res = R.drawable.init_img_02_c200e;

        guide_img.setImageResource(res);

        next_btn = (Button) v.findViewById(R.id.next_btn);
        next_btn.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_btn) {
            // Navigation only; the saved settings are left as they are.
            mBase.movePage(1);
        }
    }
}
