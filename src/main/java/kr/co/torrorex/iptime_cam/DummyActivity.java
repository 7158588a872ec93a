/*
 * Starts the app's launch activity only when this activity is the root of its task, then always
 * finishes itself so it never stays on screen.
 */
package kr.co.torrorex.iptime_cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DummyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(isTaskRoot()) {
			  Intent Launch = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
			  startActivity(Launch);
		}
		
		finish();
	}
}
