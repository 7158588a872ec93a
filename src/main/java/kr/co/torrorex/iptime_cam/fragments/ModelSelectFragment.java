/*
 * Lets the user pick a camera model by tapping one of two layouts: the first stores MODEL_ID 0 and
 * the second stores 1 in the shared iptimeSettings, then both move to page 1. IntroFragment and
 * NetworkSelectFragment read that value to switch the guide image and to force wireless setup.
 */
package kr.co.torrorex.iptime_cam.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import kr.co.torrorex.iptime_cam.NewCAM_ipTIME;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.utils.iptimeSettings;

public class ModelSelectFragment extends Fragment implements View.OnClickListener {

    NewCAM_ipTIME mBase;
    RelativeLayout model_c200_layout, model_c200e_layout;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if hosted by any other activity.
        mBase = (NewCAM_ipTIME)context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reg_qr_model_select_layout, container, false);
        model_c200_layout = (RelativeLayout)view.findViewById(R.id.model_c200_layout);
        model_c200e_layout = (RelativeLayout)view.findViewById(R.id.model_c200e_layout);
        model_c200_layout.setOnClickListener(this);
        model_c200e_layout.setOnClickListener(this);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onClick(View v) {
        // Views are matched by identity; a click from any other view leaves modelIndex at -1, so
        // nothing is stored and the page does not change.
        int modelIndex = -1;
        if(v == model_c200_layout)
            modelIndex = 0;
        else if(v == model_c200e_layout)
            modelIndex = 1;

        if(modelIndex != -1) {
            iptimeSettings.MODEL_ID = modelIndex;
            mBase.movePage(1);
        }
    }
}
