/*
 * Downloads one recorded file from an ipTIME camera or a NAS into the local record folder, shows
 * progress in a dimmed, non-cancelable dialog, and then shares the file. The constructor works out
 * the source kind from the camera object and fixes the local target path. onCreate binds the views
 * and starts the DownLoadThread AsyncTask. The task builds the HTTP URL, streams the body to the
 * file while publishing percentages, and deletes the file on failure or cancel. The cancel button
 * reaches the task through finishOperation, which sets a shared cancel flag and disconnects the
 * HTTP connection. onPostExecute reads that flag when it reports the outcome.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import kr.co.torrorex.iptime_cam.NASRecordedFile;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.ipCAM_Obj;

public class DownloadNASRecFile extends Dialog {

    ProgressBar progress_step;
    Button cancel_button;
    TextView percent_text, downlod_path, filename_text;
    NASRecordedFile mFile;
    Context mContext;
    DownLoadThread downLoadThread;

    ipCAM_Obj mCamObj;
    /**
     * Set for cameras whose location is 3. Together with bipTIME_CAM_ON_NAS it picks the source:
     * the camera itself (only this flag set), a camera recording to NAS (both set), or any other
     * NAS camera (neither set).
     */
    boolean mbIPTIME_CAM = false;
    boolean bipTIME_CAM_ON_NAS = false;
    String downloadPath, filename;
    File downloadedFile;
    public DownloadNASRecFile(Context ctx, ipCAM_Obj camObj, NASRecordedFile file)
    {
        super(ctx, android.R.style.Theme_Translucent_NoTitleBar);

        setCancelable(false);

        mContext = ctx;
        mCamObj = camObj;
        mFile = file;

        mbIPTIME_CAM = (mCamObj.location == 3) ? true : false;
        bipTIME_CAM_ON_NAS = (mCamObj.location == 3 && mCamObj.record_storage_access_mode == 2) ? true : false;

        // Camera-side files keep the name as given; NAS entries are split on / and the second
        // segment is used, e.g. dir/clip.avi gives clip.avi; a name without a slash leaves
        // filename null.
        if(mbIPTIME_CAM == true && bipTIME_CAM_ON_NAS == false){
            filename = mFile.filename;
        }else{
            String[] temps = mFile.filename.split("/");
            if(temps != null && temps.length > 1){
                filename = temps[1];
            }
        }

        /* create download path */
        String recordPath = Utils.getRecordPath(mContext);
        String downPath;
        if(recordPath == null) downPath = "";
        else downPath = recordPath + "/download";
        downloadPath = downPath;
        File downFileFolder = new File(downPath);
        if (!downFileFolder.exists()) {
            downFileFolder.mkdirs();
        }
        String fileName = null;
        // The local name is prefixed with the camera name, and NAS files also get nDate, so files
        // from different cameras or days do not collide.
        if(mbIPTIME_CAM == true && bipTIME_CAM_ON_NAS == false){
            fileName = String.format("/%s_%s", mCamObj.mCamName, mFile.filename);
        }else{
            fileName = String.format("/%s_%d_%s", mCamObj.mCamName, mFile.nDate, filename);
        }
        // Only the last path segment is kept, so the file is written directly in the download
        // folder even when the composed name contains slashes; e.g. /Cam_sub/clip.avi becomes
        // /clip.avi.
        fileName = "/" + new File(fileName).getName();
        // downloadPath ends up equal to fullPath; it is the text shown in the dialog.
        downloadPath += fileName;
        String fullPath = downPath + fileName;
        downloadedFile = new File(fullPath);
    }

    @Override
    protected void onCreate(Bundle saveIntance)
    {
        super.onCreate(saveIntance);

        // New LayoutParams with only the dimming values set replace the window attributes, dimming
        // what lies behind the dialog by half.
        WindowManager.LayoutParams lpWindows = new WindowManager.LayoutParams();
        lpWindows.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindows.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindows);
        setContentView(R.layout.nas_file_download_layout);

        filename_text = (TextView) findViewById(R.id.filename_text);
        percent_text = (TextView) findViewById(R.id.percent_text);
        downlod_path = (TextView) findViewById(R.id.downlod_path);
        filename_text.setText(this.filename);
        percent_text.setText("0%");
        /* set download path */
        downlod_path.setText(downloadPath);

        progress_step = (ProgressBar)findViewById(R.id.progress_step);
        progress_step.setMax(100);
        progress_step.setProgress(0);

        cancel_button = (Button)findViewById(R.id.cancel_button);
        // The transfer is flagged and disconnected first and the dialog is dismissed after;
        // onPostExecute then reports the cancellation.
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDownload();
                dismiss();
            }
        });

        // The transfer starts as soon as the dialog is created and relies on filename,
        // downloadPath and downloadedFile already set by the constructor.
        downLoadThread = new DownLoadThread();
        downLoadThread.execute();
    }

    /**
     * Does nothing before onCreate has created the task; otherwise marks it canceled and drops its
     * connection.
     */
    public void cancelDownload()
    {
        if(downLoadThread != null)
        {
            downLoadThread.finishOperation(true);
        }
    }

    class DownLoadThread extends AsyncTask<Void, Integer, Integer>
    {
        /**
         * Set only by finishOperation(true), and read by the cleanup in doInBackground and by
         * onPostExecute.
         */
        boolean mbCancel;
        int progStyle;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mbCancel = false;
        }

        private HttpURLConnection httpURLConnection = null;

        /**
         * Synchronized because it runs on the UI thread for a cancel and on the worker thread at
         * the end. Disconnecting makes a blocked read throw, which the worker turns into -1 before
         * deleting the partial file. The final call with false only releases the connection.
         */
        public synchronized void finishOperation(boolean bCancel)
        {
            if(bCancel == true )
            {
                mbCancel = bCancel;
            }

            /* close connection */
            try
            {
                if(httpURLConnection != null)
                {
                    httpURLConnection.disconnect();
                    httpURLConnection = null;
                }
            }catch (Exception e){}

        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            int ret = -1;
            String address;
            BufferedInputStream inputSocket = null;
            BufferedOutputStream outputFile = null;

            // The block runs once; break leaves it after success or an exception, and a non-200
            // reply falls out with ret at -1.
            do
            {
                try
                {
                    // MakeURL
                    address = "";
                    String base64 = "";
                    URL url;
                    // A direct camera is reached through its DDNS host and external port when
                    // connected from outside, otherwise through its LAN address and HTTP port, and
                    // it needs Basic authentication.
                    if( mbIPTIME_CAM == true && bipTIME_CAM_ON_NAS == false){
                        address = (mCamObj.iptimeCAM_connected_external == true) ? String.format("http://%s.iptimecam.com:%d", mCamObj.iptimeCAM_ddns_host, mCamObj.iptimeCAM_ext_http_port) :
                                String.format("http://%s:%d", mCamObj.ipCamAddr, mCamObj.iptimeCAM_http_port);

                        String auth = String.format("%s:%s", mCamObj.mCam_ID, mCamObj.mCam_PW);
                        byte[] data = auth.getBytes();
                        base64 = Base64.encodeToString(data, Base64.NO_WRAP);

                        address += "/files/";
                        // The path follows the directory currently being browsed, read from a
                        // static field of NASRecordedFile, so that field must still hold it when
                        // the task runs.
                        String currentDir = NASRecordedFile.g_currentDirName;
                        address += currentDir + "/" + mFile.filename;
                    }else{
                        if(bipTIME_CAM_ON_NAS == true){
                            // NasURL is kept on the shared camera object and built only when null,
                            // so a URL set earlier is reused unchanged.
                            if( mCamObj.NasURL  == null){

                                if( mCamObj.nas_inputtype == 0){
                                    mCamObj.NasURL = String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
                                }else{
                                    mCamObj.NasURL = String.format("http://%s", mCamObj.nas_addr);
                                }
                            }
                        }else{

                            if( mCamObj.NasURL  == null){
                                mCamObj.NasURL = (mCamObj.nas_inputtype == 0) ? String.format("http://%s.ipdisk.co.kr:%d", mCamObj.nas_addr, mCamObj.nas_http_port) : String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
                            }
                        }

                        String camName = null;
                        if(bipTIME_CAM_ON_NAS == true){
                            camName = mCamObj.cam_name_for_iptime_cam_on_nas;
                        }else{
                            camName = mCamObj.internalName;
                        }
                        String dir_name;
                        try{
                            dir_name = URLEncoder.encode(camName,"utf-8");
                        }catch(Exception ex){
                            dir_name = (bipTIME_CAM_ON_NAS == true) ? mCamObj.cam_name_for_iptime_cam_on_nas : mCamObj.internalName;
                        }

                        // URLEncoder uses form encoding and turns spaces into +, which a URL path
                        // does not read as a space; e.g. front door becomes front+door and then
                        // front%20door.
                        dir_name = dir_name.replace("+", "%20");

                        address = mCamObj.NasURL;
                        address += "/ipcam-" + dir_name + "/" + mFile.filename;
                    }

                    url = new URL(address);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setConnectTimeout(10000);
                    httpURLConnection.setReadTimeout(10000);
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setRequestProperty("Referer", address);
                    httpURLConnection.setRequestProperty("Connection", "close");
                    if(mbIPTIME_CAM == true && bipTIME_CAM_ON_NAS == false)
                        httpURLConnection.setRequestProperty("Authorization", "Basic " + base64);
                    ret = -1;
                    if(httpURLConnection.getResponseCode() == 200) {
                        ret  = -1;
                        inputSocket = new BufferedInputStream(httpURLConnection.getInputStream());
                        outputFile = new BufferedOutputStream(new FileOutputStream(downloadedFile));
                        byte[]buffer = new byte[10*1024];
                        int len = -1;
                        int totalSize = 0;

                        // getContentLength returns -1 when the server gives no length; in that
                        // case percent stays 0 until the forced 100 after the loop.
                        int contentsLen = httpURLConnection.getContentLength();
                        int percent=0;
                        long updateTime, oldTime;
                        oldTime =  System.currentTimeMillis();
                        while((len = inputSocket.read(buffer, 0, buffer.length)) > 0)
                        {
                            totalSize += len;
                            outputFile.write(buffer, 0, len);
                            if(contentsLen > 0)
                            {
                                // e.g. 5,120,000 of 20,480,000 bytes received gives 25.
                                percent = (int)(((float)totalSize/(float)(contentsLen))*100);
                            }
                            updateTime = System.currentTimeMillis();
                            // Progress is posted at most every 200 ms, so fast transfers do not
                            // flood the UI thread.
                            if((updateTime - oldTime) >= 200)
                            {
                                // The first value is not used; onProgressUpdate reads only the
                                // second.
                                publishProgress(0, percent);
                                oldTime = updateTime;
                            }
                        }
                        percent = 100;
                        publishProgress(0, percent);
                        inputSocket.close();
                        outputFile.close();
                        ret = 0;
                        break;
                    }
                }catch (Exception ex)
                {
                    ret = -1;
                    break;
                }
                finally {
                    try { if(inputSocket != null) inputSocket.close(); } catch (Exception e) {}
                    try { if(outputFile != null) outputFile.close(); } catch (Exception e) {}
                    // This cleanup runs on every exit. The streams are closed, again after
                    // success, with errors ignored. The target file is deleted unless the download
                    // finished and was not canceled, so a partial file is never shared.
                    try
                    {
                        if( ret == 0 && mbCancel == false)
                        {

                        }else
                        {
                            if(downloadedFile  != null &&
                                    downloadedFile.exists() &&
                                    downloadedFile.isFile())
                            {
                                downloadedFile.delete();
                            }
                        }
                    }catch (Exception ex)
                    {
                        break;
                    }
                }
            }while(false);

            // Releases the connection without setting the cancel flag.
            finishOperation(false);
            return (Integer)ret;
        }

        @Override
        protected void onProgressUpdate(Integer... params)
        {
            progress_step.setProgress(params[1]);
            percent_text.setText(String.format("%d%%", params[1]));
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            DownloadNASRecFile.this.dismiss();
            // A cancellation takes precedence over the result, so a transfer canceled after it
            // completed is reported as canceled, and its file has already been deleted. A success
            // hands the file to Utils.runFileShare; any other result shows a failure toast.
            if( mbCancel == true)
            {
                String msg = mContext.getString(R.string.cancel_share_message);
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                return;
            }
            if( result == 0 )
            {
                // just share selected file
                Utils.runFileShare(mContext, downloadedFile);
            }else {
                String msg = mContext.getString(R.string.fail_share_message);
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
