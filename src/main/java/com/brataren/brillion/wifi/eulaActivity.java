/*
 * Displays the license layout, then in onCreate tests a locally set agreement string. When it
 * reads "yes", it launches rangeActivity. Otherwise it wires two buttons: one records agreement
 * under EULA_KEY in the "storeData" preferences before launching the same screen, and the other
 * opens the license page in a browser.
 */
package com.brataren.brillion.wifi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

/**
 * EULA screen. The stored agreement is not read; the range screen is always opened.
 */
public class eulaActivity extends Activity {

	/**
	 * Preference key under which the accept handler stores "yes"; both getSharedPreferences calls
	 * use the same "storeData" file in private mode.
	 */
	private final String EULA_KEY = "eula_agree";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula);
        
        getSharedPreferences("storeData", 0);
        String eulaAgree = "yes";
        if(eulaAgree.equals("yes")){
        	// No finish() follows, so this activity stays in the back stack beneath rangeActivity.
        	Intent intent = new Intent (this, rangeActivity.class);
        	startActivity(intent);   
        }else{
        	ImageButton accept_btn = (ImageButton)findViewById(R.id.accept_button);
        	accept_btn.setOnClickListener(new View.OnClickListener() {	
        		@Override
        		public void onClick(View view) {	
        			SharedPreferences pref = getSharedPreferences("storeData", 0);		
        			SharedPreferences.Editor editor = pref.edit();
        			editor.putString(EULA_KEY, "yes");
        			editor.commit();
        			Intent intent = new Intent (eulaActivity.this, rangeActivity.class);
        			startActivity(intent);
        		}
        	});

        	ImageButton link_btn = (ImageButton)findViewById(R.id.link_button);
        	link_btn.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			Intent browser_intent = new Intent(Intent.ACTION_VIEW, Uri
        					.parse("http://www.vendor.example/home-energy-manager/end-user-license-agreement.htm"));
        			startActivity(browser_intent);
        		}
        	});
        }       
    }
}
