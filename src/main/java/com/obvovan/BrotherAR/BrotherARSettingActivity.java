/*
 * Settings screen with one toggle that turns the AR guide on or off, storing the choice as "1" or
 * "0" in a private app file. On creation the file is read to set the toggle, and that read also
 * passes ARGuideState.setState the opposite of the stored flag; each later toggle change only
 * rewrites the file.
 */
package com.obvovan.BrotherAR;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BrotherARSettingActivity extends Activity {
	
	ToggleButton toggleButton;
	 
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_page);

		toggleButton = (ToggleButton) findViewById(R.id.ccbtn_setting_arg_enable);
		
		// The checked state is set before the listener is attached, so this initial setting does
		// not trigger a file write.
		if (checkArGuideEnableFile()) {
			toggleButton.setChecked(true);
		}else {
			toggleButton.setChecked(false);
		}
		addListenerOnButton();
	  }
	  
	  protected void onResume()
	  {

	        super.onResume();
	      
	  }
	    
	  protected void onStop()
	  {

	        super.onStop();
	      
	  }
	  

	  public void addListenerOnButton() {
		 
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	  
			  public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
	  
				if(isChecked){
					 toggleArGuide("1");
				}else{
					 toggleArGuide("0");
				}
	  
			  }
			 });
	  
		}
		
		/**
		 * A missing file, a read error or any content other than "1", compared ignoring case,
		 * counts as disabled; for example a stored "1" sets ARGuideState to false and returns
		 * true.
		 */
		private Boolean checkArGuideEnableFile(){
			String FILENAME = getString(R.string.ar_guide_enable_file);
		    FileInputStream inputFileStrm;

		    String ar_guide_enable = "0";
		    
		    try {
			    int byteRead = 0;
			    // A single read of at most 128 bytes; only the bytes actually read become the flag
			    // string.
			    byte[] tmpBuffer = new byte[128];
		        inputFileStrm = openFileInput(FILENAME);
		        InputStream in = new BufferedInputStream(inputFileStrm);
		        if (in != null) {
		        	try (in) {
		        		// read the stored enable flag
		        		byteRead = in.read(tmpBuffer, 0, 128);
		        		in.close();
		        	} catch (IOException e) {
		        		e.printStackTrace();
		        	}
		        	finally {
		        		// an empty file reads as -1
		        		ar_guide_enable = new String(tmpBuffer, 0, Math.max(byteRead, 0));
		        	}
		        }
		        

		    } catch (FileNotFoundException e1) {
		    	e1.printStackTrace();
		    }
		    
		    if (ar_guide_enable.equalsIgnoreCase("1")) {
		    	ARGuideState.setState(false);
		    	return true;
		    }else {
		    	ARGuideState.setState(true);
		    	return false;
		    }
		}    
	  
		/**
		 * MODE_PRIVATE replaces any existing content, so the file always holds just the latest
		 * flag.
		 */
		private void toggleArGuide(String ar_guide_enable){
			String FILENAME = getString(R.string.ar_guide_enable_file);
		    FileOutputStream fos = null;

		    try {
		        fos = openFileOutput(FILENAME, MODE_PRIVATE);
		    } catch (FileNotFoundException e) {
		        e.printStackTrace();
		    }
	        if (fos != null) {
	        	try {
	        		fos.write(ar_guide_enable.getBytes());
	        		fos.close();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        }
		}
	  
		      
	}
