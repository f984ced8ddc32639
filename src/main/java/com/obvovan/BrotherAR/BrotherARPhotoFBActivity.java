/*
 * Shows a snapshot, read from a file path passed in the launching intent, and lets the user save
 * it as a JPEG under external storage or post it to Facebook from the options menu. The menu is
 * rebuilt each time it opens from the network check and the login flag, so share and logout appear
 * only while some network is connected. Sharing fetches a caption on a worker thread, then on the
 * UI thread either uploads at once through an AsyncTask or logs in first and uploads from the auth
 * callback. The photo_saved and photo_uploaded flags block a repeat of each action after it
 * succeeds, until logout clears the upload flag, and each success also sends a tracking POST.
 */
package com.obvovan.BrotherAR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Snapshot Activity
 */
public class BrotherARPhotoFBActivity extends Activity {
	private FacebookConnector facebookConnector;
	private static final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
	private static final String FACEBOOK_PERMISSION = "publish_stream";

	/**
	 * Consecutive item IDs starting at Menu.FIRST; onOptionsItemSelected switches on these same
	 * constants.
	 */
	public static final int btnSavePhotoID = Menu.FIRST;
	public static final int btnSharePhotoID = Menu.FIRST+1;
	public static final int btnFBLogoutID = Menu.FIRST+2;
	

	private ImageView imageView;
	private Bitmap bitmap;
	private String picLocation;
	private String appID;
	private Integer channelID;
	/**
	 * Default caption, kept whenever receivePhotoCaption cannot fetch or parse a replacement; it
	 * is overwritten only once both the text and the link fields parse.
	 */
	private String photoMsg = "Experience the product in 3D on your mobile device! Search for \"Brother AR\" and download the application from iTunes\n" +
	                          "http://link.example/app";
	private String photoTxt = "";
	private String photoLink = "";
	/**
	 * Each flag is set only after its action finishes, so a second request just shows a toast
	 * instead of repeating the save or upload.
	 */
	private boolean photo_saved;
	private boolean photo_uploaded;
	private ProgressDialog progressDialog;
	private JSONObject jsonobj;
	/**
	 * Whether the session was valid at the last check; onPrepareOptionsMenu reads it to decide
	 * whether to offer logout.
	 */
	private boolean fb_login_status = false;
	private String user_name = "";


    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photofbdialog);
		
		// The snapshot file path is used three ways: decoded for display, re-encoded by savePhoto,
		// and uploaded as a file by the upload task; channelID falls back to 0 when the intent
		// lacks it.
		picLocation = getIntent().getStringExtra("BitmapLocation");
		appID = getIntent().getStringExtra("AppID");
        channelID = getIntent().getIntExtra("ChannelID", 0);
        
		//set the bitmap for display
    	BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
    	// ARGB_8888 keeps full colour depth both for display and for the later JPEG compression in
    	// savePhoto.
    	bfoOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    bitmap = BitmapFactory.decodeFile(picLocation, bfoOptions);
	           
	    imageView = (ImageView) findViewById(R.id.photoView);
	    imageView.setImageBitmap(bitmap);      
	    
	    photo_saved = false;
	    photo_uploaded = false;
	    
        facebookConnector = new FacebookConnector(FACEBOOK_APPID, this, 
            getApplicationContext(), 
            new String[] {FACEBOOK_PERMISSION});
        //show fb login ID information
        if ( isNetworkAvailable() )
        {
            // With a cached valid session the account name is shown at once; otherwise the label
            // stays blank until a login started from postPhoto succeeds.
            if (facebookConnector.getFacebook().isSessionValid()) {
            	fb_login_status = true;
            	user_name = "Your current facebook account is " + facebookConnector.getUserName();
            }else {
            	fb_login_status = false;
            	user_name = "";
            }
        }else {
            // Without a network the session is not checked at all, so fb_login_status and
            // user_name keep their initial false and empty values.
            Toast.makeText(getApplicationContext(), R.string.no_network_available, Toast.LENGTH_SHORT).show();
        }
        
        //get fb facebook id information and set to TextView
        setFacebookIDInfo();
	}
	
	private void setFacebookIDInfo(){
        TextView textId = (TextView)findViewById( R.id.textFbUserName);
        textId.setText(user_name);
	}
	
    public boolean onPrepareOptionsMenu(Menu menu)
    {
            // Clearing first lets the items track the current network state and login flag each
            // time the menu opens, instead of piling up duplicates.
            menu.clear();

    		// Save Photo
            MenuItem item = menu.add(0, btnSavePhotoID, 0,R.string.savephoto);
            item.setIcon(R.drawable.ic_tab_save_photo);        
            if ( isNetworkAvailable() )
            {
        		// Share Photo
                MenuItem item1 = menu.add(0, btnSharePhotoID, 0,R.string.sharephoto);
                item1.setIcon(R.drawable.ic_tab_share_photo);
                // fb logout
        		if (fb_login_status == true) {
                    MenuItem item2 = menu.add(0, btnFBLogoutID, 0,R.string.fblogout);
                    item2.setIcon(R.drawable.ic_tab_share_photo);
        		}
            }

    		return true;
    }
    
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId()) {
	        case btnSavePhotoID:
	        	if (photo_saved == false) {
	        		savePhoto();
	        	}else {
		            Toast.makeText(getApplicationContext(),
		            		R.string.photo_had_saved,
		                    Toast.LENGTH_SHORT).show();	        		
	        	}
	
	            break;
	        case btnSharePhotoID:
	        	if (photo_uploaded == false) {
	        		sharePhotoToFB();
	        	}else {
		            Toast.makeText(getApplicationContext(),
		            		R.string.photo_had_uploaded,
		                    Toast.LENGTH_SHORT).show();	        		
	        	}
	            break;
	        // Logout also clears photo_uploaded, so the same snapshot can be posted again after a
	        // fresh login, and blanks the account label.
	        case btnFBLogoutID:
	        	facebookConnector.logout();
	        	fb_login_status = false;
	        	photo_uploaded = false;
	        	user_name = "";
	        	Toast.makeText(getApplicationContext(),
	            		R.string.fb_msg_logout,
	                    Toast.LENGTH_SHORT).show();
	        	setFacebookIDInfo();
	            break;
	    }
    	return true;    	
    }    
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    }
        
    @Override
    protected void onStop()
    {
    	super.onStop();
    }

    
    public void returnToView (){
		setResult (RESULT_OK);
		finish();
    }  
    
    /**
     * Encodes the bitmap as a JPEG at quality 90 into DCIM/BrotherAR under external storage,
     * naming it brothers_ar_ plus a yyyyMMdd_HHmmss timestamp and .jpg.
     */
    private void savePhoto()
    {
    	String root = Environment.getExternalStorageDirectory().toString();
    	root = root + "/DCIM/BrotherAR/";
    	
    	String fileName = "brothers_ar_" + DateFormat.format("yyyyMMdd_HHmmss", new Date()).toString() + ".jpg";

    	
    	File pictureDir = new File (root);
    	File pictureFile = new File (root, fileName);
    	
    	// mkdir creates only the last directory level and its result is not checked; if the folder
    	// still does not exist, opening the stream throws FileNotFoundException and the
    	// cannot-be-saved dialog appears.
    	pictureDir.mkdir();

	    try (OutputStream outstrm = new FileOutputStream(pictureFile)) {
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outstrm);
	        outstrm.flush();
	        outstrm.close();
	        
	        showMsgDialog(fileName + " is saved");
	        
	        appUserActionType("snapshot");
	        // Reached only when nothing above threw, so a failed save leaves the flag false and
	        // can be retried.
	        photo_saved = true;
	        
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	        
	        showMsgDialog(fileName + " cannot be saved");
	    } catch (IOException e) {
	        e.printStackTrace();
	        
	        showMsgDialog(fileName + " cannot be saved");
	    }    	
    }
   
    /**
     * Checks Wi-Fi, then mobile data, then the active network, stopping at the first one that is
     * connected; a null NetworkInfo counts as not connected, and only when all three fail is false
     * returned.
     */
    private boolean isNetworkAvailable() {
    	NetworkInfo info;
        boolean result = true;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        
        //check wifi is connected
        info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((info == null || !info.isConnected())){
        	//check mobile network connection status
        	info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info == null || !info.isConnected()){
            	//check any other active network connection is exist
            	info = cm.getActiveNetworkInfo();
                if (info == null || !info.isConnected()) {
                    	//all network connections are not found
                        result = false;
                }
            }
        }   	
        return result;
    }
    
    
    private void sharePhotoToFB()
    {
    	// The caption is fetched off the UI thread; the post starts back on it.
    	new Thread() {
    		public void run() {
    			// postPhoto is queued only after this blocking fetch returns, so the upload reads
    			// the updated photoMsg; it must run on the UI thread because it shows dialogs and
    			// starts an AsyncTask.
    			receivePhotoCaption();
    			runOnUiThread(new Runnable() {
    				public void run() {
    					postPhoto();
    				}
    			});
    		}
    	}.start();
    }
    
    /**
     * Sends a POST carrying the action name and appID, with any failure only logged; a new client
     * is built for each call and its connection manager is shut down once the request ends.
     */
    public void appUserActionType(String actionType) {
        //send user action type --- snapshot or post to FB
        final HttpClient httpClient = new DefaultHttpClient();
        
        String url = "http://tracking.example/trackandroid.php?act=" + actionType + "&uid=" + appID;
        url += "&d=&l=";

        final HttpPost httpPost = new HttpPost(url);
        // Sent off the UI thread, which must not wait on the network.
        new Thread() {
            public void run() {
                try {
                    httpClient.execute(httpPost);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                httpClient.getConnectionManager().shutdown();
            }
        }.start();
    }
    
    
	/**
	 * Fetches a JSON caption for channelID and sets photoMsg to its text and link joined by a
	 * newline; a network, JSON or parse error leaves the previous photoMsg in place.
	 */
	private void receivePhotoCaption (){
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		
		String urlGet = "http://tracking.example/facebookpostv1_2.php?channelID=" + channelID.toString();
		
		HttpGet httpGet = new HttpGet(urlGet);

		try {
			HttpResponse response = httpClient.execute(httpGet, localContext);
			BufferedReader in = new BufferedReader(new InputStreamReader(
			response.getEntity().getContent()));
			
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
					// readLine strips line endings, so the platform separator is added back after
					// each line.
					sb.append(line + NL);
			}
			in.close();
	    	try {
	    		// parseJson can throw FacebookError as well as JSONException; either one is
	    		// logged, and since photoMsg is assigned last, a missing field leaves the caption
	    		// unchanged.
	    		jsonobj = Util.parseJson(sb.toString());
	    		photoTxt = jsonobj.getString("text");
	    		photoLink = jsonobj.getString("link");
	    		photoMsg = photoTxt + "\n" + photoLink;
	    		Log.d("BrotherAR", "Photo caption is " + photoMsg);
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	} catch (FacebookError e) {
	    		e.printStackTrace();
	    	}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
	}    
   
    /**
     * With a valid session the upload starts immediately; otherwise an auth listener is registered
     * before login begins, and the upload starts from onAuthSucceed.
     */
    public void postPhoto() {
        if (facebookConnector.getFacebook().isSessionValid()) {
        	fb_login_status = true;
            Log.d("BrotherAR", "start photo upload with valid session..");
            FBPhotoUploadTask fb_upload_task=new FBPhotoUploadTask();
            fb_upload_task.execute(1);
        } else {
        	SessionEvents.AuthListener loginResults = new SessionEvents.AuthListener() {

                public void onAuthSucceed() {
                	// Each callback removes its own listener first, so a later login does not
                	// rerun this upload.
                	SessionEvents.removeAuthListener(this);
                	fb_login_status = true;
                	user_name = "Your current facebook account is " + facebookConnector.getUserName();
                	
                	//get fb facebook id information and set to TextView
                	setFacebookIDInfo();
                	
                    FBPhotoUploadTask fb_upload_task = new FBPhotoUploadTask();
                    Log.d("BrotherAR", "start photo upload after auth succeed..");
                    fb_upload_task.execute(1);
                }

                public void onAuthFail(String error) {
                	SessionEvents.removeAuthListener(this);
                    Toast.makeText(getBaseContext(), R.string.fb_msg_login_error, Toast.LENGTH_LONG).show();
                }
            };
            SessionEvents.addAuthListener(loginResults);
            Log.d("BrotherAR", "loging to facebook now");
            facebookConnector.login();
        }
    } 
    
    /**
     * Shows an alert whose single OK button does nothing beyond the dialog's own dismissal.
     */
    protected void showMsgDialog(final String msgString){
    	
    	AlertDialog alertDialog;
    	alertDialog = new AlertDialog.Builder(BrotherARPhotoFBActivity.this).create();
    	alertDialog.setMessage(msgString);
    	alertDialog.setButton( "OK",
    			new DialogInterface.OnClickListener()
    			{
    			public void onClick( DialogInterface dialog, int which)
    				{
    				return;
    				} }
    			);
    			alertDialog.show(); 
    }

    /**
     * Runs the upload off the UI thread behind a progress dialog; the Integer 1 passed to execute
     * and returned from doInBackground is not read.
     */
    private class FBPhotoUploadTask extends AsyncTask <Integer, Integer, Integer> {


		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(BrotherARPhotoFBActivity.this, "", "Uploading to facebook album now");
		}

		@Override
		protected Integer doInBackground(Integer... params) {
            // Uploads from the file path rather than the decoded bitmap, with the caption as it
            // stood when the task ran.
            facebookConnector.postImageOnWall(picLocation, photoMsg);
			return 1;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Integer result) {
            // onPostExecute runs on the UI thread, so the dialog is closed and the flag set here
            // before the tracking call and the confirmation.
            progressDialog.cancel();
            progressDialog = null;
            photo_uploaded = true;
                    
            appUserActionType("fbpost");
            showMsgDialog(getString(R.string.fb_msg_uploaded));

		}

		
    	
    }

}
