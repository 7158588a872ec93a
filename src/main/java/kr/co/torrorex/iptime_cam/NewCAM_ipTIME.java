/*
 * Runs the multi-step wizard that registers a new camera, with each step shown as a fragment
 * inside one activity. movePage swaps the fragment in R.id.content, sets the top-bar title and
 * records the step in mCurrentPageId. Both back paths read that field: the top-bar back area walks
 * back one step through pageProcessBackPage, while the system back key always goes to
 * askCancelRegisteringCAM. Shared registration values in iptimeSettings are cleared on each fresh
 * start, and a recreated instance closes itself at once. A single progress dialog and a single
 * notice popup are kept as fields and replaced on each show.
 */
package kr.co.torrorex.iptime_cam;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

import kr.co.torrorex.iptime_cam.fragments.AccountSettingFragment;
import kr.co.torrorex.iptime_cam.fragments.FinishFragment;
import kr.co.torrorex.iptime_cam.fragments.IntroFragment;
import kr.co.torrorex.iptime_cam.fragments.ModelSelectFragment;
import kr.co.torrorex.iptime_cam.fragments.NetworkSelectFragment;
import kr.co.torrorex.iptime_cam.fragments.ProgressFragment;
import kr.co.torrorex.iptime_cam.fragments.QRCodeScanFragment;
import kr.co.torrorex.iptime_cam.fragments.ResetFragment;
import kr.co.torrorex.iptime_cam.fragments.WiFiSelectFragment;
import kr.co.torrorex.iptime_cam.fragments.ddns_fragment;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.iptimeSettings;

public class NewCAM_ipTIME extends FragmentActivity implements View.OnClickListener

{
    TextView topbar_text;

    /**
     * Public static so other classes can reach it; nothing in this activity reads or writes it.
     */
    public static HashMap<String, Integer> map_exist_cam_list;

    LinearLayout main_back_layout;

    /**
     * Page ids that pageProcessBackPage and askCancelRegisteringCAM compare against. movePage
     * switches on the same values written as literals, so renumbering one of these means changing
     * its case in movePage too.
     */
    public static final int PAGE_SELECT_MODEL = 0;
    public static final int PAGE_INTRO = 1;
    public static final int PAGE_RESET_GUIDE = 2;
    public static final int PAGE_ID_SELECT_NETWORK = 3;
    public static final int PAGE_ID_WIRELESS_AP_LIST = 4;
    public static final int PAGE_ID_SET_CAMERA_NAME_AND_USER_ACCOUNT = 5;

    public static final int PAGE_ID_QR_CODE = 6;
    public static final int PAGE_ID_WAITING_FOR_SETTING = 7;
    public static final int PAGE_ID_SETTING_DDNS = 8;
    public static final int PAGE_ID_COMPLETE = 9;

    /**
     * Id of the page now on screen, or 0 before the first movePage. It is updated only after a
     * transaction is committed, and it decides both the slide direction and where back goes.
     */
    int mCurrentPageId = 0;

    private ProgressDialog progress;
    /**
     * Only one dialog exists at a time: a dialog still showing is dismissed before a new one is
     * built. A null message falls back to the default loading string. The dialog cannot be
     * cancelled, so hideProgress must be called to remove it.
     */
    public void showProgress(String message){
        if(progress != null && progress.isShowing()){
            progress.dismiss();
        }

        if(message == null) message = getString(R.string.loading_massage);

        progress = new ProgressDialog(this, 3);
        progress.setTitle("");
        progress.setMessage(message);
        progress.setCancelable(false);
        progress.show();
    }

    public void hideProgress(){
        if(progress != null && progress.isShowing()) progress.dismiss();
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the system recreates the activity after its process or state was torn down, the
        // wizard does not try to resume mid-flow. It finishes instead, so every run starts from
        // model selection with settings cleared.
        if(savedInstanceState != null)
        {
            finish();

            return;
        }

        setContentView(R.layout.main_new_iptime_cam);

        // Clears values left over from an earlier registration before the first page is shown.
        iptimeSettings.clearValue();


        main_back_layout =  (LinearLayout) findViewById(R.id.main_back_layout);
        main_back_layout.setOnClickListener(this);

        topbar_text = (TextView) findViewById(R.id.topbar_text);
        topbar_text.setText(R.string.cam_init_state_title);

        movePage(PAGE_SELECT_MODEL);
    }  //  End of onCreate


    /**
     * Builds the fragment for pageId, sets the title and replaces the content area. An id outside
     * 0 to 9 leaves fragment null, so nothing changes and mCurrentPageId keeps its old value.
     * Back-button visibility is changed only here: page 0 shows it and page 8 hides it. Other
     * pages leave it as it was, so after the DDNS page it stays hidden on the complete page.
     */
    public void movePage(int pageId){
        Fragment fragment = null;
        switch(pageId){
            case 0:
                main_back_layout.setVisibility(View.VISIBLE);
                topbar_text.setText("등록할 IP CAM 모델 선택");
                fragment = Fragment.instantiate(NewCAM_ipTIME.this, ModelSelectFragment.class.getName());
                break;
            case 1:
                topbar_text.setText(R.string.cam_init_state_title);
                fragment = Fragment.instantiate(NewCAM_ipTIME.this, IntroFragment.class.getName());
                break;
            case 2:
                topbar_text.setText(R.string.cam_reset_guide_title);
                fragment = Fragment.instantiate(NewCAM_ipTIME.this, ResetFragment.class.getName());
                break;
            case 3:
                topbar_text.setText(R.string.network_select_title);
                fragment = Fragment.instantiate(NewCAM_ipTIME.this, NetworkSelectFragment.class.getName());
                break;
            case 4:
                topbar_text.setText(R.string.wifi_select_title);
                fragment = Fragment.instantiate(NewCAM_ipTIME.this, WiFiSelectFragment.class.getName());
                break;
            case 5:
                topbar_text.setText(R.string.account_page_title);
                fragment = Fragment.instantiate(NewCAM_ipTIME.this, AccountSettingFragment.class.getName());
                break;
            case 6:
                topbar_text.setText(R.string.qr_code_title);
                fragment = Fragment.instantiate(NewCAM_ipTIME.this, QRCodeScanFragment.class.getName());
                break;
            case 7:
                topbar_text.setText(R.string.progress_title);
                fragment = Fragment.instantiate(NewCAM_ipTIME.this, ProgressFragment.class.getName());
                break;
            case 8:
                hideMainBackButton();
                topbar_text.setText(R.string.reg_ddns_title);
                fragment = Fragment.instantiate(NewCAM_ipTIME.this, ddns_fragment.class.getName());
                break;
            case 9:
                topbar_text.setText(R.string.reg_finish_title);
                fragment = Fragment.instantiate(NewCAM_ipTIME.this, FinishFragment.class.getName());
                break;

        }

        if(fragment != null){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Forward means a larger id. Going from 3 to 4 slides the new page in from the right,
            // while going from 4 to 3, or reloading the same id, slides it in from the left.
            boolean bForward = mCurrentPageId < pageId;
            transaction.setCustomAnimations(bForward ? R.anim.slide_in_right : R.anim.slide_in_left,
                    bForward ? R.anim.slide_out_left : R.anim.slide_out_right);
            transaction.replace(R.id.content, fragment);
            // Runs the replace synchronously, so the new fragment exists when movePage returns. It
            // also does not throw if the activity state has already been saved.
            transaction.commitNowAllowingStateLoss();

            mCurrentPageId = pageId;
        }
    }


    public void hideMainBackButton(){
        main_back_layout.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps each page to the one before it. The reset guide and network selection both return to
     * the intro. The Wi-Fi list and the account page both return to network selection. The QR page
     * returns to the account page and the waiting page returns to the QR page. The first page and
     * the DDNS page ask for confirmation, and the complete page finishes.
     */
    void pageProcessBackPage(){
        switch(mCurrentPageId){
            case PAGE_SELECT_MODEL:
                askCancelRegisteringCAM();
                break;
            case PAGE_INTRO:
                movePage(PAGE_SELECT_MODEL);
                break;
            case PAGE_RESET_GUIDE:
                movePage(PAGE_INTRO);
                break;
            case PAGE_ID_SELECT_NETWORK:
                movePage(PAGE_INTRO);
                break;
            case PAGE_ID_WIRELESS_AP_LIST:
                movePage(PAGE_ID_SELECT_NETWORK);
                break;
            case PAGE_ID_QR_CODE:
                movePage(PAGE_ID_SET_CAMERA_NAME_AND_USER_ACCOUNT);
                break;
            case PAGE_ID_SET_CAMERA_NAME_AND_USER_ACCOUNT:
                movePage(PAGE_ID_SELECT_NETWORK);
                break;
            case PAGE_ID_WAITING_FOR_SETTING:
                movePage(PAGE_ID_QR_CODE);
                break;
            case PAGE_ID_SETTING_DDNS:
                askCancelRegisteringCAM();
                break;
            case PAGE_ID_COMPLETE:
                finish();       //  registering process complete
                break;
            default:
                askCancelRegisteringCAM();
                break;
        }
    }

    @Override public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.main_back_layout:
                pageProcessBackPage();
                break;
        }

    }  //  End of onClick()

    public NotiPopup mNotiPopup;

    /**
     * The confirmation depends on the page. On the DDNS page, confirming skips ahead to the
     * complete page rather than leaving. On the complete page the activity finishes with no
     * prompt. Anywhere else, confirming abandons the registration and finishes.
     */
    public void askCancelRegisteringCAM(){
        if(mCurrentPageId == PAGE_ID_SETTING_DDNS) {
            noti_popup(getString(R.string.notification), getString(R.string.ddns_not_register_noti), 1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNotiPopup.dismiss();
                    movePage(PAGE_ID_COMPLETE);
                }
            });
        } else if(mCurrentPageId == PAGE_ID_COMPLETE){
            finish();
        } else {
            noti_popup(getString(R.string.notification), getString(R.string.cancel_add_new_iptime_cam), 1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNotiPopup.dismiss();
                    finish();           //  새 ipTIME cam update ui 를 나감.
                }
            });
        }
    }

    /**
     * Each call replaces mNotiPopup, so the listeners above always dismiss the most recent popup.
     * The confirm listener is attached only when mode is 1 and a listener is given.
     */
    public void noti_popup(String title, String message, int mode, View.OnClickListener listener){
        mNotiPopup = new NotiPopup(this, title, message, mode);
        if(mode == 1 && listener != null) mNotiPopup.setConfirmClickListener(listener);
        mNotiPopup.show();
    }

    /**
     * Like noti_popup, but listener2 goes to the NotiPopup constructor while listener1 becomes the
     * confirm handler under the same mode-1 rule.
     */
    public void noti_popup_with_cancel(String title, String message, int mode, View.OnClickListener listener1, View.OnClickListener listener2){
        mNotiPopup = new NotiPopup(this, title, message, mode, listener2);
        if(mode == 1 && listener1 != null) mNotiPopup.setConfirmClickListener(listener1);
        mNotiPopup.show();
    }

    @Override
    public void onBackPressed(){
        askCancelRegisteringCAM();
    }

    @Override protected void  onActivityResult(int request_code, int result_code, Intent return_intent)
    {
        super.onActivityResult(request_code, result_code, return_intent);

    }  //  End of onActivityResult()

}
