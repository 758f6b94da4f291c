/*
 * Registers each activity with BabyApplication on create and unregisters it on finish. exit
 * finishes this one, then every registered activity, and ends the process.
 */
package com.taltavel.babynet;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BabyApplication ba = (BabyApplication)getApplication();
		ba.addActivity(this);
	}
	
	@Override
	public void finish() {
		super.finish();
		BabyApplication ba = (BabyApplication)getApplication();
		ba.removeActivity(this);
	}

	public void exit(){
		super.finish();
		BabyApplication ba = (BabyApplication)getApplication();
		ba.exit();		
	}
}
