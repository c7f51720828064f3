package fourier.milab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * LaunchActivity manage the application launch. It shows the terms of use until the user
 * accepted them, otherwise it moves on to the splash screen.
 */
public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		
		SharedPreferences settings = getSharedPreferences("milab", Activity.MODE_PRIVATE);

		// Terms keep showing until this preference is stored as false; a missing key counts as not
		// accepted.
		if(settings.getBoolean("displayTermsOfConditions", true)){
			// display terms of condition
			Intent termsIntent = new Intent(this, TermsOfUseActivity.class);
			startActivity(termsIntent);
		}
		else{
			// move to splash screen
			Intent splashIntent = new Intent(this, ASplashActivity.class);
			startActivity(splashIntent);
		}
		
		// Finishing here means Back from the next screen does not return to this activity.
		finish();
		
	}
	
}
