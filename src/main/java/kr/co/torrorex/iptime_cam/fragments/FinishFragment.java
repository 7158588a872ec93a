/*
 * Shows a summary of the camera just set up, taken from the static fields of iptimeSettings that
 * earlier pages filled, and closes the host NewCAM_ipTIME activity when the finish button is
 * tapped. All values are written once, in onCreateView. Nothing here writes back to
 * iptimeSettings, so edits made in the summary's text fields are not kept.
 */
package kr.co.torrorex.iptime_cam.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.co.torrorex.iptime_cam.NewCAM_ipTIME;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.utils.iptimeSettings;

public class FinishFragment extends Fragment implements View.OnClickListener {
    NewCAM_ipTIME mBase;
    ImageView finish_icon;
    Button finish_btn;

    TextView tv_model;
    EditText edit_admin_id, edit_admin_pw;
    TextView tv_network_type;
    EditText edit_wireless_ap_name;
    TextView tv_ip_addr;
    EditText edit_ddns_addr;
    EditText edit_cam_name;

    LinearLayout wireless_only_layout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a NewCAM_ipTIME; here mBase is only used to finish it.
        mBase = (NewCAM_ipTIME) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reg_finish, container, false);

        finish_icon = rootView.findViewById(R.id.finish_icon);
        int icon_id;
        // MODEL_ID 1 selects the model-specific icon; 0 and every other value fall back to the
        // default icon.
        if( iptimeSettings.MODEL_ID == 0 ) {
            icon_id = R.drawable.finish_icon;
        } else {
            if( iptimeSettings.MODEL_ID == 1 ) {
                icon_id = R.drawable.finish_icon_c200e;
            } else {
                icon_id = R.drawable.finish_icon;
            }
        }
        finish_icon.setImageResource(icon_id);

        finish_btn = rootView.findViewById(R.id.finish_btn);
        finish_btn.setOnClickListener(this);

        tv_model = (TextView) rootView.findViewById(R.id.tv_model);
        edit_admin_id = (EditText) rootView.findViewById(R.id.edit_admin_id);
        edit_admin_pw = (EditText) rootView.findViewById(R.id.edit_admin_pw);
        tv_network_type = (TextView) rootView.findViewById(R.id.tv_network_type);
        edit_wireless_ap_name = (EditText) rootView.findViewById(R.id.edit_wireless_ap_name);
        tv_ip_addr = (TextView) rootView.findViewById(R.id.tv_ip_addr);
        edit_ddns_addr = (EditText) rootView.findViewById(R.id.edit_ddns_addr);
        edit_cam_name = (EditText) rootView.findViewById(R.id.edit_cam_name);

        wireless_only_layout = rootView.findViewById(R.id.wireless_only_layout);

        // Each null check keeps the layout's placeholder text for a value that was never set.
        if( iptimeSettings.cameraModel != null )
            tv_model.setText(iptimeSettings.cameraModel);
        if( iptimeSettings.cameraName != null )
            edit_cam_name.setText(iptimeSettings.cameraName);
        if( iptimeSettings.id != null )
            edit_admin_id.setText(iptimeSettings.id);
        if( iptimeSettings.pw != null )
            edit_admin_pw.setText(iptimeSettings.pw);

        // networkType 0: 유선
        tv_network_type.setText(iptimeSettings.networkType == 0 ? "유선" : "무선");
        // For a wired camera the whole wireless-only block is set to GONE, so it takes no space in
        // the layout. For any non-zero type, the changed SSID is filled in when one was stored.
        if( iptimeSettings.networkType == 0 ) {
            wireless_only_layout.setVisibility(View.GONE);
        } else {
            if( iptimeSettings.changed_ssid != null )
                edit_wireless_ap_name.setText(iptimeSettings.changed_ssid);
        }

        // ip_addr is shown exactly as stored, with no formatting.
        if( iptimeSettings.ip_addr != null )
            tv_ip_addr.setText(iptimeSettings.ip_addr);

        // ddnsAddress holds only the host label, so the suffix is added here: "mycam" becomes
        // "mycam.iptimecam.com". Without a successful registration, the not-registered text is
        // shown instead.
        if( (iptimeSettings.bDdnsRegisterSuccess) && (iptimeSettings.ddnsAddress != null) ) {
            String tmp = iptimeSettings.ddnsAddress + ".iptimecam.com";
            edit_ddns_addr.setText(tmp);
        } else {
            edit_ddns_addr.setText(R.string.ddns_not_registered);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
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
    public void onClick( View v ) {
        switch( v.getId() ) {
            case R.id.finish_btn:
                // Ends the whole host activity, not only this page.
                mBase.finish();
                break;
        }
    }
}
