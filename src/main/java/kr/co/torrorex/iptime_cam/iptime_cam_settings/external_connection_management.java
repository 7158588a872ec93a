/*
 * Edits a camera's external-access rules: a country-based accept or drop policy with its country
 * list, and a list of allowed IP address ranges, each shown in its own tab. Clicks and confirm
 * popups call doAction, which starts an ActionThread that posts one form request to the camera,
 * turns the reply into a result code and checks the shared lists for duplicates. noti_result then
 * moves back to the UI thread, where refresh_ui applies the same change to the lists in
 * mMain.settings and redraws the adapters that read them. mbSetting_policy_accept holds the policy
 * picked on screen, and mMain.settings.bCurrentPolicy_accept holds the applied one. Country edits
 * stay disabled until the two match again.
 */
package kr.co.torrorex.iptime_cam.iptime_cam_settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.URLEncoder;
import java.util.Map;

import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.Utils;
import kr.co.torrorex.iptime_cam.utils.iptimeCAM_settings;

/**
 * Fragment that is its own click listener for the tab headers, policy radio rows, apply button,
 * country picker and add-IP button; the two adapters below handle row delete buttons.
 */
public class external_connection_management extends Fragment implements View.OnClickListener {

    MainActivity mMain;
    ListView country_list, ips_list;
    EditText ip_addr1, ip_addr2, ip_addr3, ip_addr4, edit_desc;
    EditText subnet_addr1, subnet_addr2, subnet_addr3, subnet_addr4;

    FrameLayout layout_select_country;

    String[] countryArr;
    protected NotiPopup mNotiPopup;

    Button btn_apply_policy;
    Button btn_add_ips;

    CountryListAdapter countryListAdapter;
    IPListAdapter ipListAdapter;

    LinearLayout item_layout_country, item_layout_ips;

    ImageView img_checked_country, img_checked_ips;

    LinearLayout main_country_layout, main_ips_layout;

    LinearLayout con_drop_layout, con_accept_layout;

    ImageView img_drop,img_accept;
    TextView tv_country_label;

    /**
     * Policy chosen on screen (true = accept). It only becomes the applied policy after a
     * successful set-policy request, in refresh_ui.
     */
    boolean mbSetting_policy_accept;

    int selectedColor;

    /**
     * Mode codes given to doAction; ActionThread uses them to choose both the request it sends and
     * the local list change made afterwards.
     */
    final int THREAD_MODE_SET_POLICY = 0;
    final int THREAD_MODE_ADD_DROP_LIST = 1;
    final int THREAD_MODE_ADD_ACCEPT_LIST = 2;
    final int THREAD_MODE_DELETE_DROP_LIST = 3;
    final int THREAD_MODE_DELETE_ACCEPT_LIST = 4;
    final int THREAD_MODE_ADD_IP_LIST = 5;
    final int THREAD_MODE_DELETE_IP_LIST = 6;

    ActionThread mActionThread = null;

    InputMethodManager imm;

    boolean bFragmentDestroyed = false;

    /**
     * Visible tab: 0 shows the country layout, 1 shows the IP list layout. It starts at 0 to match
     * the country tab being shown first.
     */
    int mCurMode = 0;

    /**
     * Index into countryArr of the country last picked in the add dialog; the confirm callback
     * reads it to name the new entry.
     */
    int selected_country_index = -1;

    /**
     * Row index currently highlighted in each list, -1 for none. The adapters show a row's delete
     * button only when that row is the selected one.
     */
    int selected_country_list_index=-1;
    int selected_ips_list_index=-1;

    /**
     * The four octet fields of the start address and of the end address, grouped so they can be
     * looped over for validation and clearing.
     */
    EditText sip_ary[] = new EditText[4];
    EditText eip_ary[] = new EditText[4];

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity; the cast throws ClassCastException otherwise, and every
        // later method relies on mMain for settings, popups and progress.
        mMain = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for hideKeyboard, which returns early while this is null.
        imm = (InputMethodManager) mMain.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = inflater.inflate(R.layout.iptime_setting_external_connection, container, false);

        bFragmentDestroyed = false;

        item_layout_country = view.findViewById(R.id.item_layout_country);
        item_layout_ips = view.findViewById(R.id.item_layout_ips);

        img_checked_country = view.findViewById(R.id.img_checked_country);
        img_checked_ips = view.findViewById(R.id.img_checked_ips);

        item_layout_country.setOnClickListener(this);
        item_layout_ips.setOnClickListener(this);

        // TAB 1
        main_country_layout = view.findViewById(R.id.main_country_layout);

        con_drop_layout = view.findViewById(R.id.con_drop_layout);
        con_accept_layout = view.findViewById(R.id.con_accept_layout);

        btn_apply_policy = view.findViewById(R.id.btn_apply_policy);

        tv_country_label = view.findViewById(R.id.tv_country_label);

        img_drop = view.findViewById(R.id.img_drop);
        img_accept = view.findViewById(R.id.img_accept);

        con_drop_layout.setOnClickListener(this);
        con_accept_layout.setOnClickListener(this);

        btn_apply_policy.setOnClickListener(this);

        layout_select_country = view.findViewById(R.id.layout_select_country);
        layout_select_country.setOnClickListener(this);

        country_list = view.findViewById(R.id.country_list);

        countryListAdapter = new CountryListAdapter(mMain);
        country_list.setAdapter(countryListAdapter);

        // TAB2
        main_ips_layout = view.findViewById(R.id.main_ips_layout);
        ips_list = view.findViewById(R.id.ips_list);

        ipListAdapter = new IPListAdapter(mMain);
        ips_list.setAdapter(ipListAdapter);

        ip_addr1 = view.findViewById(R.id.ip_addr1);
        ip_addr2 = view.findViewById(R.id.ip_addr2);
        ip_addr3 = view.findViewById(R.id.ip_addr3);
        ip_addr4 = view.findViewById(R.id.ip_addr4);

        // Fills sip_ary and eip_ary with the start and end octet fields in display order, so index
        // 0 is the first octet.
        sip_ary[0] = ip_addr1;
        sip_ary[1] = ip_addr2;
        sip_ary[2] = ip_addr3;
        sip_ary[3] = ip_addr4;

        subnet_addr1 = view.findViewById(R.id.subnet_addr1);
        subnet_addr2 = view.findViewById(R.id.subnet_addr2);
        subnet_addr3 = view.findViewById(R.id.subnet_addr3);
        subnet_addr4 = view.findViewById(R.id.subnet_addr4);

        eip_ary[0] = subnet_addr1;
        eip_ary[1] = subnet_addr2;
        eip_ary[2] = subnet_addr3;
        eip_ary[3] = subnet_addr4;

        edit_desc = view.findViewById(R.id.edit_desc);

        btn_add_ips = view.findViewById(R.id.btn_add_ips);
        btn_add_ips.setOnClickListener(this);

        // Must run after every view above is bound, because it sets labels, enables controls and
        // notifies both adapters.
        initUI_with_data();

        return view;
    }

    /**
     * Syncs the screen with the applied settings: the pending policy starts equal to the applied
     * one, radios and label follow it, the country display names are collected for the picker, and
     * both list selections are cleared.
     */
    void initUI_with_data()
    {
        mbSetting_policy_accept = mMain.settings.bCurrentPolicy_accept;
        tv_country_label.setText(mbSetting_policy_accept ? R.string.external_con_list_accept : R.string.external_con_list_drop);
        img_drop.setImageResource(mbSetting_policy_accept ? R.drawable.ic_radio_off : R.drawable.ic_radio_on);
        img_accept.setImageResource(mbSetting_policy_accept ? R.drawable.ic_radio_on : R.drawable.ic_radio_off);

        check_need_to_appy();

        selectedColor = Color.parseColor("#F0F5EA");

        // COUNTRY LIST
        countryArr= new String[mMain.settings.mapCountryList.size()];
        int i=0;
        for (Map.Entry<String, String> entry : mMain.settings.mapCountryList.entrySet()) {
            // The length check keeps the copy inside the array sized from size().
            if(entry!=null && i<countryArr.length)
                countryArr[i++]=entry.getKey();
        }

        selected_country_list_index=-1;
        selected_ips_list_index=-1;

        // Tapping a row only records the selection; the redraw then shows that row's delete button
        // and highlight.
        country_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selected_country_list_index=i;
                countryListAdapter.notifyDataSetChanged();
            }
        });
        ips_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selected_ips_list_index=i;
                ipListAdapter.notifyDataSetChanged();
            }
        });

        countryListAdapter.notifyDataSetChanged();
        ipListAdapter.notifyDataSetChanged();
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
        bFragmentDestroyed = true;
        super.onDestroyView();
        // Stops a running request so its result is not posted to this fragment after its view is
        // gone.
        cancelPrevThread();
    }

    /**
     * Stores the popup in mNotiPopup so the confirm listener can dismiss it. Every call here uses
     * button type 1 for a confirm dialog whose OK action is the given listener.
     */
    public void choice_popup(String title, String message, int btn_type, View.OnClickListener mOkBtnClickListener)
    {
        mNotiPopup = new NotiPopup(mMain, title, message, btn_type);
        if (mOkBtnClickListener != null) mNotiPopup.setConfirmClickListener(mOkBtnClickListener);
        mNotiPopup.show();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_layout_country: {
                // Tapping the tab that is already open does nothing, so the keyboard and layouts
                // are left untouched.
                if(mCurMode==0)
                    return;
                hideKeyboard();
                mCurMode=0;

                img_checked_country.setVisibility(View.VISIBLE);
                img_checked_ips.setVisibility(View.INVISIBLE);
                main_country_layout.setVisibility(View.VISIBLE);
                main_ips_layout.setVisibility(View.GONE);
                break;

            }
            case R.id.item_layout_ips: {
                if( mCurMode==1)
                    return;
                hideKeyboard();
                mCurMode=1;
                img_checked_country.setVisibility(View.INVISIBLE);
                img_checked_ips.setVisibility(View.VISIBLE);
                main_country_layout.setVisibility(View.GONE);
                main_ips_layout.setVisibility(View.VISIBLE);
            }
            break;
            case R.id.con_drop_layout:
                // Choosing drop when drop is already pending is a no-op; otherwise the label,
                // radios and pending flag switch, and check_need_to_appy recomputes which controls
                // are usable.
                if(!mbSetting_policy_accept)
                    return;

                tv_country_label.setText(R.string.external_con_list_drop);

                img_drop.setImageResource(R.drawable.ic_radio_on);
                img_accept.setImageResource(R.drawable.ic_radio_off);

                mbSetting_policy_accept = false;

                check_need_to_appy();

                break;

            case R.id.con_accept_layout:
                if(mbSetting_policy_accept)
                    return;

                tv_country_label.setText(R.string.external_con_list_accept);

                img_drop.setImageResource(R.drawable.ic_radio_off);
                img_accept.setImageResource(R.drawable.ic_radio_on);

                mbSetting_policy_accept = true;

                check_need_to_appy();

                break;

            case R.id.btn_apply_policy: {
                // Sends the pending policy. The applied flag only changes in refresh_ui after the
                // camera answers with "ok".
                doAction(THREAD_MODE_SET_POLICY, null, null);
                break;
            }

            case R.id.layout_select_country: {

                AlertDialog.Builder builder = new AlertDialog.Builder(mMain, R.style.Theme_AppCompat_Light_Dialog_Alert);
                // The title follows the applied policy, because the picker is disabled while the
                // pending policy differs from it.
                builder.setTitle(mMain.settings.bCurrentPolicy_accept ? "접속을 허용할 국가 선택" : "접속을 차단할 국가 선택");

                builder.setItems(countryArr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Guards the dialog index before it is used with countryArr and the map.
                        if(i>=0 && i<countryArr.length)
                        {
                            // Turns the chosen display name into its country code through the same
                            // map that supplied the names.
                            String code = mMain.settings.mapCountryList.get(countryArr[i]);
                            selected_country_index = i;

                            String tmp_str = String.format("%s 국가를 추가하시겠습니까?",countryArr[selected_country_index] );
                            choice_popup("알림", tmp_str, 1, new View.OnClickListener() {
                                @Override
                                public void onClick(View View) {
                                    mNotiPopup.dismiss();
                                    // The target list follows the applied policy: accept adds to
                                    // the accept list, drop to the drop list, and the CountryInfo
                                    // policy field is set to 1 or 0 to match.
                                    int mode = mMain.settings.bCurrentPolicy_accept ? THREAD_MODE_ADD_ACCEPT_LIST : THREAD_MODE_ADD_DROP_LIST;

                                    iptimeCAM_settings.CountryInfo new_countryInfo = new iptimeCAM_settings.CountryInfo();
                                    new_countryInfo.name = countryArr[selected_country_index];
                                    new_countryInfo.code = code;
                                    new_countryInfo.policy = mMain.settings.bCurrentPolicy_accept ? 1 : 0;
                                    doAction(mode, new_countryInfo, null);
                                }
                            });

                        }
                    }
                }).create().show();
                break;
            }
            case R.id.btn_add_ips: {
                // validate_ip_addr shows its own error popup and returns null on bad input, so no
                // request is sent then.
                iptimeCAM_settings.WhiteList new_wl_item = validate_ip_addr();
                if(new_wl_item!=null)
                    doAction(THREAD_MODE_ADD_IP_LIST, null, new_wl_item);
                break;
            }
        }
    }

    /**
     * Compares pending and applied policy. Example: applied accept and the user taps drop, so bRes
     * is true; the country picker is dimmed to 0.3 alpha and disabled, and only the apply button
     * is enabled. Picking accept again makes bRes false and reverses both.
     */
    void check_need_to_appy()
    {
        boolean bRes = (mMain.settings.bCurrentPolicy_accept!=mbSetting_policy_accept);
        layout_select_country.setAlpha( bRes? 0.3f:1.0f );
        layout_select_country.setEnabled(!bRes);
        btn_apply_policy.setEnabled(bRes);

        // Clears the country selection so no delete button stays visible after the policy view
        // changes.
        selected_country_list_index=-1;
        countryListAdapter.notifyDataSetChanged();
    }

    /**
     * Acts only on a thread that is still running. setStop makes that thread skip its UI callback,
     * so the progress indicator is hidden here instead.
     */
    void cancelPrevThread() {
        if (mActionThread != null) {
            if (mActionThread.isAlive()) {
                mActionThread.setStop();
                mMain.hideProgress();
                mActionThread = null;
            }
        }
    }

    /**
     * The ActionThread constructor shows the progress indicator on this (UI) thread before the
     * request starts in the background.
     */
    void doAction(int _mode, iptimeCAM_settings.CountryInfo _country_info, iptimeCAM_settings.WhiteList _white_list_info)
    {
        hideKeyboard();
        mActionThread = new ActionThread(_mode, _country_info, _white_list_info);
        mActionThread.start();
    }


    iptimeCAM_settings.WhiteList validate_ip_addr() {
        int sip_cnt = 0, eip_cnt = 0;
        String[] ip_addr_full = new String[4];
        for (int i = 0; i < sip_ary.length; i++) {
            sip_cnt += sip_ary[i].getText().length();
            ip_addr_full[i] = sip_ary[i].getText().toString();
        }
        if (sip_cnt <= 0) {
            mMain.noti_popup(mMain.getString(R.string.notification), "IP주소를 입력하세요.", 0, null);
            return null;
        }

        if (!Utils.checkValidIP(ip_addr_full)) {
            mMain.noti_popup(mMain.getString(R.string.notification), "IP주소 형식이 잘못되었습니다.", 0, null);
            return null;
        }

        String sip = String.format("%s.%s.%s.%s", ip_addr_full[0], ip_addr_full[1], ip_addr_full[2], ip_addr_full[3]);
        String eip = null;

        // The ip_addr_full array is reused for the end octets once the start string has been built
        // from it.
        for (int i = 0; i < eip_ary.length; i++) {
            eip_cnt += eip_ary[i].getText().length();
            ip_addr_full[i] = eip_ary[i].getText().toString();
        }
        if (eip_cnt > 0) {

            if (!Utils.checkValidIP(ip_addr_full)) {
                mMain.noti_popup(mMain.getString(R.string.notification), "IP주소 형식이 잘못되었습니다.", 0, null);
                return null;
            }
            eip = String.format("%s.%s.%s.%s", ip_addr_full[0], ip_addr_full[1], ip_addr_full[2], ip_addr_full[3]);
        }

        iptimeCAM_settings.WhiteList new_white_info = new iptimeCAM_settings.WhiteList();
        new_white_info.sip = sip;
        new_white_info.eip = eip;
        // The description is taken as typed and may be empty; set_white_list URL-encodes it when
        // sending.
        new_white_info.desc = edit_desc.getText().toString();

        return new_white_info;
    }

    /**
     * Hides the soft keyboard only when the focused view is a focused EditText, so other focus
     * states are left alone.
     */
    private void hideKeyboard() {
        if (imm == null)
            return;
        View view = mMain.getCurrentFocus();
        if (view instanceof EditText) {
            if (view.hasFocus()) {
                imm.hideSoftInputFromWindow(view.getWindowToken(),0);
            }
        }
    }
    // only drop , accept list --------------------------------------------------------------------

    class Holder{
        TextView tv_country_name;
        LinearLayout layout_delete;
    }

    /**
     * Shows the accept or drop list from mMain.settings chosen by the pending policy, so toggling
     * the radio switches which list is displayed before anything is applied.
     */
    class CountryListAdapter extends BaseAdapter implements View.OnClickListener {
        private final Context mContext;
        public CountryListAdapter(Context context) { mContext=context; }
        @Override
        public int getCount() {return mbSetting_policy_accept ? mMain.settings.mArray_accept_list.size() : mMain.settings.mArray_drop_list.size(); }

        @Override
        public Object getItem(int i) {return null;}
        @Override
        public long getItemId(int i) { return i; }
        @Override
        public View getView(int i, View cv, ViewGroup viewGroup) {

            Holder holder = null;
            if (cv == null) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cv = inflater.inflate(R.layout.external_country_list_item, null);
                holder = new Holder();
                holder.tv_country_name = cv.findViewById(R.id.tv_country_name);
                holder.layout_delete = cv.findViewById(R.id.layout_delete);
                // One listener, the adapter, serves every row's delete button; the row index
                // travels in the button's tag.
                holder.layout_delete.setOnClickListener(this);
                cv.setTag(holder);
            }
            else
                holder = (Holder)cv.getTag();

            iptimeCAM_settings.CountryInfo info = mbSetting_policy_accept ? mMain.settings.mArray_accept_list.get(i) : mMain.settings.mArray_drop_list.get(i);
            holder.tv_country_name.setText(info.name);

            // A row counts as selected only while pending and applied policy agree, so delete is
            // never offered for a list the pending policy is only previewing.
            boolean bSelected = (i==selected_country_list_index) && (mbSetting_policy_accept == mMain.settings.bCurrentPolicy_accept);
            cv.setBackgroundColor(bSelected ? selectedColor : Color.WHITE);
            holder.layout_delete.setVisibility(bSelected ? View.VISIBLE : View.GONE);
            // The tag is reset on every bind because a recycled view may have held another row's
            // index.
            holder.layout_delete.setTag(i);

            return cv;
        }


        @Override
        public void onClick(View view) {
            int idx = (int)view.getTag();

            // Reads from the applied policy's list. It matches the displayed list, because the
            // delete button is hidden whenever the two policies differ.
            iptimeCAM_settings.CountryInfo info = mMain.settings.bCurrentPolicy_accept ? mMain.settings.mArray_accept_list.get(idx) : mMain.settings.mArray_drop_list.get(idx);
            String del_message = String.format("%s 국가를 삭제하시겠습니까?", info.name);

            choice_popup(mMain.getString(R.string.notification), del_message, 1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNotiPopup.dismiss();
                    int mode = mMain.settings.bCurrentPolicy_accept ? THREAD_MODE_DELETE_ACCEPT_LIST : THREAD_MODE_DELETE_DROP_LIST;
                    // The exact object from the list is passed on so refresh_ui can remove that
                    // same entry after the camera confirms.
                    doAction(mode, info, null);
                }
            });
        }
    }


    class IPListHolder{
        TextView tv_ip_addr, tv_desc;
        LinearLayout layout_delete, layout_desc;
    }

    /**
     * Lists the allowed IP ranges from mMain.settings.mArray_white_list, one row per entry, as
     * "start - end" with an optional description.
     */
    class IPListAdapter extends BaseAdapter implements View.OnClickListener {
        private final Context mContext;
        public IPListAdapter(Context context) { mContext=context; }
        @Override
        public int getCount() {return mMain.settings.mArray_white_list.size(); }
        @Override
        public Object getItem(int i) {return null;}
        @Override
        public long getItemId(int i) { return i; }
        @Override
        public View getView(int i, View cv, ViewGroup viewGroup) {

            IPListHolder holder = null;
            if (cv == null) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cv = inflater.inflate(R.layout.external_ip_list_item, null);
                holder = new IPListHolder();
                holder.tv_ip_addr = cv.findViewById(R.id.tv_ip_addr);
                holder.tv_desc = cv.findViewById(R.id.tv_desc);
                holder.layout_desc = cv.findViewById(R.id.layout_desc);
                holder.layout_delete = cv.findViewById(R.id.layout_delete);
                holder.layout_delete.setOnClickListener(this);
                cv.setTag(holder);
            }
            else
                holder = (IPListHolder)cv.getTag();

            iptimeCAM_settings.WhiteList info = mMain.settings.mArray_white_list.get(i);
            String ip_str=String.format("%s - %s",info.sip, info.eip);
            holder.tv_ip_addr.setText(ip_str);

            // The description block is hidden when the text is null or empty, so rows without one
            // stay compact.
            boolean bDesc = info.desc!=null && info.desc.length()>0;
            holder.layout_desc.setVisibility(bDesc ? View.VISIBLE : View.GONE);
            if(bDesc)
                holder.tv_desc.setText(info.desc);

            boolean bSelected = (i==selected_ips_list_index);
            cv.setBackgroundColor(bSelected ? selectedColor : Color.WHITE);
            holder.layout_delete.setVisibility(bSelected ? View.VISIBLE : View.GONE);
            holder.layout_delete.setTag(i);

            return cv;
        }


         @Override
        public void onClick(View view) {
            int idx = (int)view.getTag();

            // The entry is read before the popup opens and held by the callback, which deletes it
            // after confirmation.
            iptimeCAM_settings.WhiteList info = mMain.settings.mArray_white_list.get(idx);
             choice_popup(mMain.getString(R.string.notification), "규칙을 삭제하시겠습니까?", 1, new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     mNotiPopup.dismiss();
                     doAction(THREAD_MODE_DELETE_IP_LIST, null, info);
                 }
             });

        }
    }



    /**
     * Runs one camera request per instance. The constructor runs on the caller's thread and shows
     * progress; run builds the base URL, sends the request for its mode, maps the reply to a code,
     * checks for duplicates on success and reports through noti_result.
     */
    class ActionThread extends Thread {
        private boolean bStop = false;
        private int mode;
        iptimeCAM_settings.CountryInfo mCountryInfo;
        iptimeCAM_settings.WhiteList mWhite_info;
        /**
         * True only for the set-policy mode, so a success popup appears just for policy changes
         * and list edits refresh silently.
         */
        private boolean bNeedCompletePopupMsg;

        /**
         * Starts true. run clears it when a successful add matches an entry already in the local
         * list, so refresh_ui does not add a duplicate.
         */
        private boolean bNewEntryElem;
        /**
         * Index of an existing allowed-range entry with the same start and end, whose description
         * is then replaced in refresh_ui.
         */
        int white_list_desc_changed_idx =-1;

        public ActionThread(int _mode, iptimeCAM_settings.CountryInfo _country_info, iptimeCAM_settings.WhiteList _white_list_info) {
            mMain.showProgress("설정을 적용 중 입니다");
            mCountryInfo = _country_info;
            mWhite_info = _white_list_info;
            bStop = false;
            mode = _mode;
            bNeedCompletePopupMsg = false;
            bNewEntryElem = true;
            white_list_desc_changed_idx =-1;
        }

        /**
         * Only stops the result from being posted; a request already in progress still runs to its
         * end.
         */
        public void setStop() {
            bStop = true;
        }

        /**
         * Codes: 0 means the reply contained "ok", 1 means any other reply, -5 means a captcha is
         * required, and -1 means no reply. Unlisted codes fall through default into the -1 branch.
         */
        void noti_result(final int final_code) {
            if (!bStop) {
                mMain.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMain.hideProgress();
                        switch (final_code) {
                            default:
                            case -1: {// 기타 unknown
                                mMain.noti_popup(mMain.getString(R.string.notification), "CAM과의 통신에 실패 하였습니다.", 0, null);
                                break;
                            }
                            case 0: {
                                if( bNeedCompletePopupMsg )
                                    mMain.noti_popup(mMain.getString(R.string.notification), "설정이 완료 되었습니다.", 0, null);

                                // Runs inside the runOnUiThread block because it changes views and
                                // the lists the adapters read.
                                refresh_ui();
                                break;
                            }
                            case 1:
                                mMain.noti_popup(mMain.getString(R.string.notification), "설정에 실패 하였습니다.", 0, null);
                                break;
                            case -5:
                                mMain.settingManager.showCaptchaUI();
                                break;
                        }
                    }
                });
            }
        }

        /**
         * Mirrors the confirmed server change in the local settings and redraws, using the mode
         * and the data captured when the thread was created.
         */
        private void refresh_ui() {
            switch (mode) {
                case THREAD_MODE_SET_POLICY:
                    // Commits the pending policy; check_need_to_appy then sees the two values
                    // equal and re-enables the country picker.
                    mMain.settings.bCurrentPolicy_accept = mbSetting_policy_accept;
                    img_drop.setImageResource(mbSetting_policy_accept ? R.drawable.ic_radio_off : R.drawable.ic_radio_on);
                    img_accept.setImageResource(mbSetting_policy_accept ? R.drawable.ic_radio_on : R.drawable.ic_radio_off);

                    check_need_to_appy();
                    break;

                case THREAD_MODE_ADD_DROP_LIST:
                    selected_country_list_index=-1;
                    // When the country already exists locally, only the selection is cleared and
                    // the list is left unchanged.
                    if (bNewEntryElem) {
                        mMain.settings.mArray_drop_list.add(mCountryInfo);
                        countryListAdapter.notifyDataSetChanged();
                   }
                    break;


                case THREAD_MODE_ADD_ACCEPT_LIST:
                    selected_country_list_index=-1;
                    if (bNewEntryElem) {
                        mMain.settings.mArray_accept_list.add(mCountryInfo);
                        countryListAdapter.notifyDataSetChanged();
                    }
                    break;
                case THREAD_MODE_DELETE_DROP_LIST:
                    selected_country_list_index=-1;
                    // Removes the object that was taken from this list when delete was pressed.
                    mMain.settings.mArray_drop_list.remove(mCountryInfo);
                    countryListAdapter.notifyDataSetChanged();
                    break;
                case THREAD_MODE_DELETE_ACCEPT_LIST:
                    selected_country_list_index=-1;
                    mMain.settings.mArray_accept_list.remove(mCountryInfo);
                    countryListAdapter.notifyDataSetChanged();
                    break;

                case THREAD_MODE_ADD_IP_LIST: {
                    // Clears the input fields after a successful add so the next range starts
                    // empty.
                    for (int i = 0; i < sip_ary.length; i++) {
                        sip_ary[i].setText("");
                        eip_ary[i].setText("");
                    }
                    edit_desc.setText("");

                    // A null end address means a single address, stored as start equal to end.
                    if (mWhite_info.eip == null)
                        mWhite_info.eip = mWhite_info.sip;

                    if (bNewEntryElem)
                        mMain.settings.mArray_white_list.add(mWhite_info);
                    else {
                        // Bounds check before updating the description of the existing entry found
                        // in run; a null description is stored as empty text.
                        if (white_list_desc_changed_idx>=0 && white_list_desc_changed_idx < mMain.settings.mArray_white_list.size()) {
                            mMain.settings.mArray_white_list.get(white_list_desc_changed_idx).desc = mWhite_info.desc!=null ? mWhite_info.desc : "";
                        }
                    }
                    selected_ips_list_index=-1;
                    ipListAdapter.notifyDataSetChanged();
                    break;
                }
                case THREAD_MODE_DELETE_IP_LIST:
                    selected_ips_list_index=-1;
                    mMain.settings.mArray_white_list.remove(mWhite_info);
                    ipListAdapter.notifyDataSetChanged();

                    break;
            }
        }

        @Override
        public void run() {


            int result = -1;

            String url_base = "";

            // When connected from outside, the request goes to the DDNS host name and external
            // HTTP port; otherwise it goes to the camera's local address and its HTTP port.
            if (mMain.mCurrentCamObj.iptimeCAM_connected_external)
                url_base = String.format("http://%s.iptimecam.com:%d", mMain.mCurrentCamObj.iptimeCAM_ddns_host, mMain.mCurrentCamObj.iptimeCAM_ext_http_port);
            else
                url_base = String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, mMain.mCurrentCamObj.iptimeCAM_http_port);

            // Stays null when no mode matches or the request returns nothing, which leaves result
            // at -1.
            String response = null;

            switch (mode) {
                case THREAD_MODE_SET_POLICY: {

                    bNeedCompletePopupMsg = true;

                    response = set_policy(url_base);
                    break;
                }

                case THREAD_MODE_ADD_DROP_LIST:
                case THREAD_MODE_ADD_ACCEPT_LIST: {
                    response = set_country_list(url_base, false);
                    break;
                }

                case THREAD_MODE_DELETE_DROP_LIST:
                case THREAD_MODE_DELETE_ACCEPT_LIST: {
                    response = set_country_list(url_base, true);
                    break;
                }

                case THREAD_MODE_ADD_IP_LIST: {
                    response = set_white_list(url_base, false);
                    break;
                }

                case THREAD_MODE_DELETE_IP_LIST: {
                    response = set_white_list(url_base, true);
                    break;
                }

            }

            // response parse;
            if (response != null) {
                // Any reply containing "ok" counts as success. Only the exact text "need_captcha",
                // which postQuery returns after a failed session refresh, maps to -5.
                if (response.contains("ok"))
                    result = 0;
                else if (response.equals("need_captcha"))
                    result = -5;
                else
                    result = 1;
            }


            // check to already contained item from list
            if(result==0)
            {
                switch (mode) {

                    case THREAD_MODE_ADD_DROP_LIST:
                    {
                        for( iptimeCAM_settings.CountryInfo item : mMain.settings.mArray_drop_list )
                        {
                            // Countries are matched by code, so an entry with the same code but
                            // another display name still counts as a duplicate.
                            if( item.code.equals(mCountryInfo.code) )
                            {
                                bNewEntryElem = false;
                                break;
                            }
                        }
                        break;
                    }
                    case THREAD_MODE_ADD_ACCEPT_LIST:
                    {
                        for( iptimeCAM_settings.CountryInfo item : mMain.settings.mArray_accept_list )
                        {
                            if( item.code.equals(mCountryInfo.code) )
                            {
                                bNewEntryElem = false;
                                break;
                            }
                        }
                        break;
                    }
                    case THREAD_MODE_ADD_IP_LIST:
                    {
                        if (mWhite_info.eip == null)
                            mWhite_info.eip = mWhite_info.sip;

                        int idx = 0;
                        for( iptimeCAM_settings.WhiteList item : mMain.settings.mArray_white_list )
                        {
                            if( item.sip.equals(mWhite_info.sip) && item.eip.equals(mWhite_info.eip) )
                            {
                                bNewEntryElem = false;
                                white_list_desc_changed_idx = idx;
                                break;
                            }
                            idx++;
                        }
                        break;
                    }
                }
            }

            noti_result(result);
        }

        String set_white_list(String url_base, boolean bDelete)
        {
            String call_url = url_base + "/cgi/iux_set.cgi";

            StringBuilder sb = new StringBuilder();

            if(bDelete) {

                String realDelID = "";
                if (mWhite_info.eip==null || (mWhite_info.eip != null && mWhite_info.eip.length() <= 0))
                    realDelID = String.format("%s_%s", mWhite_info.sip, mWhite_info.sip);
                else
                    realDelID = String.format("%s_%s", mWhite_info.sip, mWhite_info.eip);


                String delID = realDelID;

                sb.append("tmenu=network&smenu=geoip&");
                sb.append("service_name=rm_wl&delid=");
                sb.append(delID);
            }
            else
            {
                sb.append("tmenu=network&smenu=geoip&");
                sb.append("service_name=add_wl&startip=");
                sb.append(mWhite_info.sip);
                sb.append("&endip=");

                // A null end address leaves the endip parameter empty.
                if( mWhite_info.eip!=null )
                    sb.append(mWhite_info.eip);

                sb.append("&desc=");

                if( mWhite_info.desc != null && mWhite_info.desc.length() > 0) {

                    String enc = "";
                    try {
                        // The description is URL-encoded as UTF-8 so spaces and non-ASCII text fit
                        // the form body; if encoding throws, the raw text is sent.
                        enc = URLEncoder.encode(mWhite_info.desc, "UTF-8");
                    }
                    catch (Exception e) {
                        enc = mWhite_info.desc;
                    }

                    sb.append(enc);
                }
            }


            return postQuery(call_url, sb.toString(), 15000);
        }

        /**
         * Builds the country add or remove form body. Adds carry the applied policy so the country
         * lands in the list the picker was opened for.
         */
        String set_country_list( String url_base, boolean bDelete)
        {
            String call_url = url_base + "/cgi/iux_set.cgi";
            StringBuilder sb = new StringBuilder();

            if(bDelete) {
                String param = String.format("tmenu=network&smenu=geoip&service_name=rm&country=%s", mCountryInfo.code);
                sb.append(param);
            }
            else
            {
                String policy = mMain.settings.bCurrentPolicy_accept ? "accept" : "drop";
                String param = String.format("tmenu=network&smenu=geoip&service_name=add&policy=%s&country=%s", policy, mCountryInfo.code);
                sb.append(param);

            }

            return postQuery(call_url, sb.toString(), 15000);
        }



        String set_policy( String url_base )
        {
            String call_url = url_base + "/cgi/iux_set.cgi";
            StringBuilder sb = new StringBuilder();

            // Sends the pending policy, which refresh_ui commits as applied only after success.
            String policy = mbSetting_policy_accept ? "accept" : "drop";

            sb.append("tmenu=network&smenu=geoip&");
            sb.append("service_name=policy&policy=");
            sb.append(policy);

            return postQuery(call_url, sb.toString(), 15000);
        }






        /**
         * Posts the form with the current session id, passing 12000 and the caller's timeout to
         * the connection helper. If the reply holds the "//session_timeout" marker, the session is
         * refreshed: "need_captcha" is returned as is, and any other value except "fail" is stored
         * as the new session id before the request is resent once. A refresh that returns null or
         * "fail" leaves resp as that value, which run maps to -1 or 1.
         */
        String postQuery(String _url, String _query, int _timeout) {
            mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);
            String resp = iptimeCamConnection.sendviaHttpURLConnectionPost(_url, _query, 12000, _timeout, mMain.mCurrentCamObj.m_session_id);

            if( resp!=null && resp.contains("//session_timeout") )
            {
                resp = iptimeCamConnection.sessionRefresh(mMain.mCurrentCamObj);
                if(resp!=null)
                {
                    if(resp.equals("need_captcha"))
                    {
                        return "need_captcha";
                    }
                    else if( resp.equals("fail") == false ) {
                        mMain.mCurrentCamObj.m_session_id = resp;
                        MainActivity.getSetNASSession(1, mMain.mCurrentCamObj, resp);
                        resp = iptimeCamConnection.sendviaHttpURLConnectionPost(_url, _query, 12000, _timeout, mMain.mCurrentCamObj.m_session_id);
                    }
                }
            }
            return resp;
        }
    }
}
