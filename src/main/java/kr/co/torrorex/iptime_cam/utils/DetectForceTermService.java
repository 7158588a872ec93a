/*
 * A service that does no work itself and accepts no binding; it only stops itself when the app's
 * task is removed.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DetectForceTermService extends Service {

    @Override
    public void onCreate(){

    }

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        this.stopSelf();
    }

}
