/*
 * Shows a modal dialog that logs into a camera or a NAS with account credentials, a captcha code,
 * or both. The constructor picks a base URL and stores it on the shared ipCAM_Obj. onCreate copies
 * that URL and the stored credentials into an EFMNas and, when a captcha is needed, starts
 * CaptchaThread in mode 0, which fetches a captcha name and then its GIF. The OK button checks the
 * input and runs mode 1, the login. The result code left in the shared mResult field then decides
 * whether the dialog reports success, reloads the captcha or reports failure to the delegate.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.torrorex.iptime_cam.EFMNas;
import kr.co.torrorex.iptime_cam.HttpConnection;
import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.NASRecordedFile;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.ipCAM_Obj;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;

/**
 * The constructor makes the dialog non-cancelable. It therefore closes only through the cancel,
 * success or failure paths, and each of them calls the delegate before dismiss.
 */
public class CaptchaDialog extends Dialog implements View.OnClickListener {

    /**
     * Request state read by the fetch and login calls: URL, credentials, login type, captcha image
     * name and code, and the session id after a successful login. It is created fresh in onCreate.
     */
    EFMNas  mNasDevice;
    private Button  ok_btn;
    private Button  cancel_btn;
    Button refresh_captcha_refresh_btn;
    private EditText edit_user_id;
    private EditText edit_user_pw;

    EditText    refresh_captcha_code;
	ImageView	refresh_captcha_image;
    TextView    captcha_status;
    ProgressBar waiting;
    private LinearLayout account_layout;
    private LinearLayout captcha_layout;
    private ProgressDialog progress;

    TextView tv_title;

    InputMethodManager inputManager;
    Bitmap bitmap;

    
    /**
     * Set once in the constructor. When bNewOnVIF_ipTIME_CAM is true the other two stay false. The
     * test (bipTIME_CAM && !bipTIME_CAM_ON_NAS) || bNewOnVIF_ipTIME_CAM selects the camera-side
     * endpoints, texts and login call throughout the class.
     */
    boolean bipTIME_CAM = false;
    boolean bipTIME_CAM_ON_NAS = false;
    boolean bNewOnVIF_ipTIME_CAM = false;

    private boolean mbAccountOnly = false;

    // interface for passing values to caller
    OnCaptchaLoginFinished mDelegate;
    /**
     * Written by the background helpers and read in onPostExecute. -1 means failure or no reply, 0
     * success, 10 a switch to captcha login, and other values come from the server reply.
     */
    int mResult = -1;

    NASRecordedFile mFile;
    Context mContext;
    ipCAM_Obj    mCamObj = null;

    /**
     * nasObj must not be null. Its NasURL is always overwritten for camera cases, but for NAS
     * cases it is only filled in when it is still null.
     */
    public CaptchaDialog(Context context, ipCAM_Obj nasObj, NASRecordedFile pFile, OnCaptchaLoginFinished delegate, boolean mbAccountOnly, boolean bNewOnVIF_ipTIME_CAM)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.setCancelable(false);


        this.mbAccountOnly = mbAccountOnly;
        this.bNewOnVIF_ipTIME_CAM = bNewOnVIF_ipTIME_CAM;
        
        this.mContext = context;
        this.mCamObj = nasObj;
        this.mDelegate = delegate;
        this.mFile = pFile;

        if (bNewOnVIF_ipTIME_CAM) {
            if (mCamObj.iptimeCAM_connected_external == true) {
                // An external connection uses the DDNS host name with the external HTTP port.
                // Otherwise the camera's local address and local HTTP port are used.
                mCamObj.NasURL = String.format("http://%s.iptimecam.com:%d", mCamObj.iptimeCAM_ddns_host, mCamObj.iptimeCAM_ext_http_port);
            } else {
                mCamObj.NasURL = String.format("http://%s:%d", mCamObj.ipCamAddr, mCamObj.iptimeCAM_http_port);
            }
        } else {
            // Location 3 sets bipTIME_CAM. Together with access mode 2 it sets bipTIME_CAM_ON_NAS,
            // which sends the request to the NAS-address branch below.
            bipTIME_CAM = (nasObj.location == 3);
            bipTIME_CAM_ON_NAS = (nasObj.location == 3 && nasObj.record_storage_access_mode == 2);
            // bNewOnVIF_ipTIME_CAM is always false inside this else branch, so only the first
            // operand decides.
            if ((bipTIME_CAM && !bipTIME_CAM_ON_NAS) || bNewOnVIF_ipTIME_CAM) {
                if (mCamObj.iptimeCAM_connected_external == true) {
                    mCamObj.NasURL = String.format("http://%s.iptimecam.com:%d", mCamObj.iptimeCAM_ddns_host, mCamObj.iptimeCAM_ext_http_port);
                } else {
                    mCamObj.NasURL = String.format("http://%s:%d", mCamObj.ipCamAddr, mCamObj.iptimeCAM_http_port);
                }
            } else if (bipTIME_CAM_ON_NAS) {
                if (mCamObj.NasURL == null) {
                    // nas_inputtype 0 appends nas_http_port. Any other value uses the bare
                    // address, which means the default HTTP port 80.
                    mCamObj.NasURL = (nasObj.nas_inputtype==0) ? String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port) :
                            String.format("http://%s", mCamObj.nas_addr);
                }
            } else {
                if (mCamObj.NasURL == null) {
                    // For input type 0, nas_addr is used as a subdomain of a fixed DDNS domain.
                    // Otherwise nas_addr is used directly; both forms carry nas_http_port.
                    mCamObj.NasURL = (nasObj.nas_inputtype==0) ? String.format("http://%s.ipdisk.co.kr:%d", mCamObj.nas_addr, mCamObj.nas_http_port) :
                            String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
                }
            }
        }
    }
    
    /**
     * Any progress dialog already showing is dismissed first so two never stack. The new one
     * cannot be cancelled, and mode 1's onPostExecute closes it through hideProgress.
     */
    public void showProgress() {
        if (progress != null && progress.isShowing() == true) {
            progress.dismiss();
        }
        progress = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
        progress.setTitle("");
        progress.setMessage(((bipTIME_CAM && !bipTIME_CAM_ON_NAS) || bNewOnVIF_ipTIME_CAM) ? "CAM에 로그인 중 입니다" : "NAS에 로그인 중 입니다");
        progress.setCancelable(false);
        progress.show();
    }
    
    public void hideProgress() {
        if (progress != null && progress.isShowing() == true) {
            progress.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces the window attributes and dims whatever is behind the
        // dialog by half.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;
        getWindow().setAttributes(layoutParams);
        
        setContentView(R.layout.captcha_layout);
        
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(((bipTIME_CAM && !bipTIME_CAM_ON_NAS) || bNewOnVIF_ipTIME_CAM) ? R.string.iptime_cam_captcha_title : R.string.captcha_title);
        refresh_captcha_code = (EditText) findViewById(R.id.refresh_captcha_code);
        refresh_captcha_image = (ImageView) findViewById(R.id.refresh_captcha_image);
        refresh_captcha_refresh_btn = (Button) findViewById(R.id.refresh_captcha_refresh_btn);
        captcha_status = (TextView) findViewById(R.id.captcha_status);
        waiting = (ProgressBar) findViewById(R.id.waiting);
        waiting.setVisibility(View.INVISIBLE);
        
        refresh_captcha_refresh_btn.setOnClickListener(this);
        captcha_status.setVisibility(View.INVISIBLE);

        ok_btn = (Button) findViewById(R.id.ok_btn);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);
        
        ok_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
        
        account_layout = (LinearLayout)findViewById(R.id.account_layout);
        edit_user_id = (EditText)findViewById(R.id.edit_user_id);
        edit_user_pw = (EditText)findViewById(R.id.edit_user_pw);
        captcha_layout = (LinearLayout)findViewById(R.id.captcha_layout);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        inputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // mNasDevice must be filled in before reloadCaptcha runs, because the background fetch
        // reads its NasURL.
        mNasDevice = new EFMNas();
        if (bNewOnVIF_ipTIME_CAM) {
            // Login type 4 always asks for a captcha here. Both the account and captcha sections
            // are shown, prefilled with the stored camera credentials so the user can edit them.
            mNasDevice.m_loginType = 4;
            mNasDevice.nas_usrid = mCamObj.mCam_ID;
            mNasDevice.nas_usrpw = mCamObj.mCam_PW;
            mNasDevice.NasURL = mCamObj.NasURL;
            edit_user_id.setText(mNasDevice.nas_usrid);
            edit_user_pw.setText(mNasDevice.nas_usrpw);

            account_layout.setVisibility(View.VISIBLE);
            captcha_layout.setVisibility(View.VISIBLE);
        } else {
            // mbAccountOnly selects type 1 and, further down, hides the captcha section. Camera
            // cases not on a NAS use the camera ID and password; all other cases use the NAS ones.
            // Null values show as empty text.
            mNasDevice.m_loginType = mbAccountOnly ? 1 : 4;
            mNasDevice.nas_usrid = (bipTIME_CAM && !bipTIME_CAM_ON_NAS) ? mCamObj.mCam_ID : mCamObj.nas_usrid;
            mNasDevice.nas_usrpw = (bipTIME_CAM && !bipTIME_CAM_ON_NAS) ? mCamObj.mCam_PW : mCamObj.nas_usrpw;
            mNasDevice.NasURL = mCamObj.NasURL;
            edit_user_id.setText(mNasDevice.nas_usrid == null ? "" : mNasDevice.nas_usrid );
            edit_user_pw.setText(mNasDevice.nas_usrpw == null ? "" : mNasDevice.nas_usrpw );

            if (bipTIME_CAM_ON_NAS) {
                // For a camera recording to a NAS with no stored NAS password, the account fields
                // are shown so the password can be entered.
                if (mCamObj.nas_usrpw == null || (mCamObj.nas_usrpw != null && mCamObj.nas_usrpw.length() <= 0))
                    account_layout.setVisibility(View.VISIBLE);
            }

            if (mbAccountOnly) {
                account_layout.setVisibility(View.VISIBLE);
                captcha_layout.setVisibility(View.GONE);
            }
        }

        
        // Only type 4 fetches a captcha on open. Type 1 waits for OK and may later be switched to
        // 4 by result 10.
        if (mNasDevice.m_loginType == 4)
            reloadCaptcha();
    }

    /**
     * The view is cleared before recycling, so it never holds a recycled bitmap.
     */
    void releaseBitmap()
    {
        refresh_captcha_image.setImageBitmap(null);
        if(bitmap != null && bitmap.isRecycled() == false)
        {
            bitmap.recycle();
            bitmap = null;
        }
    }
    
    /**
     * The manager is looked up again if it is still null, because cancel can run before onCreate
     * has set it.
     */
    void hideSoftKeyboard()
    {
        if(inputManager == null)
        	inputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        if(inputManager != null)
            inputManager.hideSoftInputFromWindow(refresh_captcha_code.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    /**
     * All three buttons stay disabled until showUI re-enables them. This keeps a second fetch or a
     * login from starting while a fetch is running. The old code text and bitmap are dropped
     * first.
     */
    void reloadCaptcha()
    {
        refresh_captcha_code.setText("");
        releaseBitmap();
        
        refresh_captcha_refresh_btn.setEnabled(false);
        ok_btn.setEnabled(false);
        cancel_btn.setEnabled(false);
        refresh_captcha_image.setVisibility(View.INVISIBLE);
        waiting.setVisibility(View.VISIBLE);
    
        new CaptchaThread(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Camera endpoints only ask for the name, while NAS endpoints renew the captcha. The whole
     * response body, with its lines joined without separators, becomes the image name. mResult
     * becomes 0 only on HTTP 200; any exception leaves it unchanged.
     */
    void getCaptchaImageFileName() 
    {
        final String requestURL = (bipTIME_CAM && !bipTIME_CAM_ON_NAS || bNewOnVIF_ipTIME_CAM) ? (mNasDevice.NasURL + "/captcha.cgi?act=nameonly") :
            (mNasDevice.NasURL + "/captcha.cgi?act=renew");
    
        HttpURLConnection conn = null;
        try 
        {           
            URL url = new URL(requestURL);
            
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            // The Referer header is set to the request URL itself.
            conn.setRequestProperty("Referer", requestURL);
            conn.setRequestMethod("GET");
            int response = conn.getResponseCode();
    
            if(response == HttpURLConnection.HTTP_OK){
                String line;
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer resp = new StringBuffer();
                while ((line=br.readLine()) != null){
                    resp.append(line);
                }
                mResult = 0;
                mNasDevice.m_captcha_image_name = resp.toString();
            }
        } catch (Exception e) {
        } finally {
            if(conn != null)
                conn.disconnect();
        }
    }
    
    /**
     * Builds NasURL + "/captcha/" + name + ".gif" from the name found by getCaptchaImageFileName.
     * The response code is not checked, so a non-image body leaves bitmap null, and showUI treats
     * that as a failure.
     */
    void getCaptchaBitmap()
    {
        HttpURLConnection conn = null;

        try
        {
            final String requestURL = mNasDevice.NasURL + "/captcha/" + mNasDevice.m_captcha_image_name + ".gif";
            URL url = new URL(requestURL);

            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");

            // Decoding happens on the worker thread; the view only gets the bitmap later, in
            // showUI on the UI thread.
            bitmap = BitmapFactory.decodeStream(conn.getInputStream());
            mResult = 0;

        } catch (IOException e) {
        } finally {
            if(conn != null)
                conn.disconnect();
        }
    }
    
    void showUI()
    {
        // Both conditions are needed because mResult can be 0 even when decoding returned null.
        if(mResult == 0 && bitmap != null)
        {
            refresh_captcha_image.setImageBitmap(bitmap);
        }
        else
        {
            captcha_status.setVisibility(View.VISIBLE);
            captcha_status.setText("새로고침 버튼을 클릭하세요");
        }
        
        refresh_captcha_refresh_btn.setEnabled(true);
        ok_btn.setEnabled(true);
        cancel_btn.setEnabled(true);
        refresh_captcha_image.setVisibility(View.VISIBLE);
        waiting.setVisibility(View.INVISIBLE);
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.refresh_captcha_refresh_btn:
			reloadCaptcha();
			break;
			
		case R.id.ok_btn:
            // Credentials are read and checked only while the account section is visible.
            // Otherwise the values set in onCreate are sent.
            if(account_layout.getVisibility() == View.VISIBLE)
            {
                mNasDevice.nas_usrid = edit_user_id.getText().toString();
                mNasDevice.nas_usrpw = edit_user_pw.getText().toString();

                if(mNasDevice.nas_usrid.length() <= 0)
                {
                    captcha_status.setVisibility(View.VISIBLE);
                    captcha_status.setText("ID를 입력하세요");
                    return;
                }

                if(mNasDevice.nas_usrpw.length() <= 0)
                {
                    captcha_status.setVisibility(View.VISIBLE);
                    captcha_status.setText("암호를 입력하세요");
                    return;
                }
            }

			String captchaCode = refresh_captcha_code.getText().toString();

            // At least 5 characters are required and longer input passes. With the captcha section
            // hidden, any code, including an empty one, is accepted.
            if(captcha_layout.getVisibility() == View.VISIBLE && captchaCode.length() < 5)
			{
				captcha_status.setVisibility(View.VISIBLE);
				captcha_status.setText("보안문자 5글자를 입력하세요");
				return;
			}
            mNasDevice.m_captcha_code = captchaCode;
			
            captcha_status.setVisibility(View.INVISIBLE);
            hideSoftKeyboard();
            
			new CaptchaThread(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
			
		case R.id.cancel_btn:
            
            // The delegate is told first; the bitmap, keyboard and dialog are then cleaned up.
            mDelegate.onCaptchaLoginCancelled();
            
			releaseBitmap();			
            hideSoftKeyboard();
			this.dismiss();
			break;
		}
	}
	
	
    /**
     * Mode 0 fetches a captcha and mode 1 logs in. Only mode 1 shows the blocking progress dialog;
     * mode 0 uses the inline spinner set by reloadCaptcha.
     */
    class CaptchaThread extends AsyncTask<Void, Void, Integer> {

        int mMode;
        
        public CaptchaThread(int mode)
        {
            this.mMode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            if (mMode == 1)
                showProgress();
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // Reset so that a helper that fails without writing mResult reports -1.
            mResult = -1;
            
            if(mMode == 0)
            {
                getCaptchaImageFileName();
                // The image is requested only after the name lookup succeeds. mResult is reset so
                // that it then reflects the image fetch alone.
                if(mResult == 0) {
                    mResult = -1;
                    getCaptchaBitmap();
                }
            }
            else
            {
                if ((bipTIME_CAM && !bipTIME_CAM_ON_NAS) || bNewOnVIF_ipTIME_CAM) {
                    String resp = iptimeCamConnection.Login(true, mNasDevice.NasURL, mNasDevice.nas_usrid, mNasDevice.nas_usrpw,
                            mNasDevice.m_captcha_image_name, mNasDevice.m_captcha_code);

                    if (resp != null) {
                        // The camera login returns null when there is no reply, which maps to -1.
                        // The literal "fail" maps to 8, and any other text is kept as the session
                        // id.
                        if (resp.equals("fail")) {
                            mResult = 8;
                        } else {
                            mResult = 0;
                            mNasDevice.m_session_id = resp;
                            // New-style cameras keep the session only on mCamObj, set in
                            // onPostExecute. Other camera cases also store it through
                            // MainActivity.
                            if (!bNewOnVIF_ipTIME_CAM)
                                MainActivity.getSetNASSession(1, mCamObj, resp);
                        }
                    } else {
                        mResult = -1;
                    }
                } else {
                    String json = HttpConnection.doLogin(mNasDevice);
                    // An empty reply maps to 8. It also fails the length check below, so 8 stands;
                    // a null reply leaves -1.
                    if(json != null && json.equals(""))
                        mResult = 8;

                    if(json != null && json.length() > 0) {
                        if(!json.contains("error")) {
                            mResult = 0;
                            mNasDevice.m_session_id = json;
                            if (bipTIME_CAM_ON_NAS) {
                                mCamObj.nas_session_id_for_iptime_cam = json;
                                MainActivity.getSetNASSession_on_iptime_cam(1, mCamObj, json);
                            } else {
                                MainActivity.getSetNASSession(1, mCamObj, json);
                            }
                        } else {
                            // A failed credentials-only login asks the server for the login type.
                            // If it is 3 or 4, the type becomes 4 and result 10 makes
                            // onPostExecute show and load a captcha.
                            if (mNasDevice.m_loginType == 1) {
                                int loginType = HttpConnection.getLoginType(mNasDevice.NasURL, mNasDevice.nas_usrid);                        
                                if(loginType == 3 ||  loginType == 4) {                            
                                    mNasDevice.m_loginType = 4;
                                    mResult = 10;
                                    return mResult;
                                }
                            }
                            
                            try
                            {
                                // The single character at index 6 of the reply is taken as the
                                // error code; for example, if it is '4', mResult becomes 4. A
                                // reply shorter than 7 characters, or a non-digit at that
                                // position, gives -1.
                                mResult = Integer.parseInt(json.substring(6, 7));
                            }
                            catch(Exception ex)
                            {
                                mResult = -1;
                            }
                        }
                    }
                }
            }

            return mResult;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if(mMode == 0)
            {
                showUI();
            }
            else
            {
                hideProgress();
                boolean bAccountVisible = account_layout.getVisibility() == View.VISIBLE;
                boolean bRefreshVisible = captcha_layout.getVisibility() == View.VISIBLE;
                // The switch reads the field rather than result. Both hold the same value, because
                // doInBackground returns mResult.
                switch(mResult)
                {
                case 0: // successfully logged in
                    
                    // Only new-style cameras write the entered ID and password back to mCamObj.
                    // Every success copies the session id to mCamObj before the delegate is
                    // called.
                    if(bNewOnVIF_ipTIME_CAM) {
                        mCamObj.mCam_ID = mNasDevice.nas_usrid;
                        mCamObj.mCam_PW = mNasDevice.nas_usrpw;
                    }
                    mCamObj.m_session_id = mNasDevice.m_session_id;
                    mDelegate.onCaptchaLoginFinished(mResult, mFile);
                    
                    releaseBitmap();
                    hideSoftKeyboard();
                    dismiss();
                    
                    break;
                    
                // The message names whatever was visible: both sections, only the account, or only
                // the captcha. A new captcha is then fetched even if the captcha section is
                // hidden.
                case 9:
                case 8:
                case 3:
                    captcha_status.setVisibility(View.VISIBLE);
                    captcha_status.setText((bAccountVisible && bRefreshVisible) ? "ID/암호 또는 보안문자가 잘못 되었습니다." :
                        (bAccountVisible) ? "ID 또는 암호가 잘못 되었습니다." :
                            "보안문자가 잘못 되었습니다.");
                    reloadCaptcha();
                    break;
                    
                case 10:
                    // Makes the captcha section visible for the retry that the type switch to 4
                    // requires.
                    if (captcha_layout.getVisibility() != View.VISIBLE)
                        captcha_layout.setVisibility(View.VISIBLE);
                    reloadCaptcha();
                    break;
                    
                // Same messages as 3, 8 and 9, but a new captcha is fetched only for login type 4.
                case 2:
                case 4:
                    captcha_status.setVisibility(View.VISIBLE);
                    captcha_status.setText((bAccountVisible && bRefreshVisible) ? "ID/암호 또는 보안문자가 잘못 되었습니다." :
                        (bAccountVisible) ? "ID 또는 암호가 잘못 되었습니다." :
                            "보안문자가 잘못 되었습니다.");
                    if (mNasDevice.m_loginType == 4)
                        reloadCaptcha();
                    break;
                    
                // Covers -1 and every code not listed above. The delegate always receives -1 here,
                // and the dialog closes.
                default:
                    // Unable to connect
                    mDelegate.onCaptchaLoginFinished(-1, mFile);
                    
                    releaseBitmap();
                    hideSoftKeyboard();
                    
                    dismiss();
                    break;
                }
            }
        }
    }
}
