/*
 * Wraps a Facebook SDK client for one activity. The constructor restores any saved session and
 * registers a listener, so a successful login saves the session and a finished logout clears it.
 * Posting a message or a photo sends the Graph request at once when the session is valid;
 * otherwise it starts login and returns without posting. The dialog listener forwards login
 * outcomes to SessionEvents, and logout runs asynchronously, with its completion posted back
 * through the Handler created in the constructor.
 */
package com.obvovan.BrotherAR;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class FacebookConnector {

	private Facebook facebook = null;
	private String[] permissions;
	/**
	 * A single listener serves both auth and logout events: it saves the session when login
	 * succeeds and clears it when logout finishes.
	 */
	private SessionListener mSessionListener = new SessionListener();
	private Context context;
	private String imgFileLocation = "";
	private String uploadMsg = "";
	private Handler mHandler;
	private Activity activity;
	
	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
		facebook = new Facebook(appId);
		SessionStore.restore(facebook, context);
		SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
		this.context = context;
		this.permissions = permissions;
		
		// Created on the thread that builds the connector, so logout completion is delivered on
		// that thread's looper.
		mHandler = new Handler();
		
		this.activity = activity;
	}



	public void login() {
		Log.d("BrotherAR", "facebook connector login");
		// Login starts only when the restored session is missing or no longer valid; otherwise
		// nothing happens.
		if (!facebook.isSessionValid()) {
			Log.d("BrotherAR", "facebook connector session invalid");
			facebook.authorize(activity, permissions, -1, new LoginDialogListener());
		}
	}

	public void logout() {
		// Listeners hear that logout has begun before the asynchronous request is sent; the finish
		// event follows from LogoutRequestListener.
		SessionEvents.onLogoutBegin();
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
		asyncRunner.logout(context, new LogoutRequestListener());
	}

	public String getUserName() {
		String userName = ""; 
		if (facebook.isSessionValid()) {
			try {
				// This request blocks. Any request or parse failure, or a missing name field,
				// leaves userName as "".
				JSONObject json = Util.parseJson(facebook.request("me"));
				String first_name = json.getString("first_name");
				String last_name = json.getString("last_name");
				userName = first_name+" "+last_name;
			} catch (Exception | FacebookError e) {}
		}
		return userName;
	}
	
	public void postMessageOnWall(String msg) {
		
		if (facebook.isSessionValid()) {
			Bundle parameters = new Bundle();
			parameters.putString("message", msg);

			try {
				// The response string is only printed and not checked, so an error body from the
				// server never reaches the caller.
				String response = facebook.request( "me/feed", parameters, "POST");
				System.out.println(response);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			login();
		}
	}
	
	private void uploadImage(String fileLocation, String photoMsg){
   
		      // The file is decoded and re-encoded as JPEG at quality 100, so a PNG screenshot is
		      // uploaded as JPEG bytes.
		      Bitmap bi = BitmapFactory.decodeFile(fileLocation);
			  ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			  bi.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
			  byte[] data = baos.toByteArray();  
	      
		      Bundle params = new Bundle(); 
		      params.putString("access_token", facebook.getAccessToken());
		      // A null graph path together with a method parameter makes the SDK send this as a
		      // REST photos.upload call.
		      params.putString("method", "photos.upload"); 
		      params.putString("caption", photoMsg); 
		      params.putByteArray("picture", data); 
		      try { 
		              String response = facebook.request (null, params, "POST"); 
		              System.out.println(response); 
		      } catch (FileNotFoundException e) { 
		              e.printStackTrace(); 
		      } catch (MalformedURLException e) { 
		              e.printStackTrace(); 
		      } catch (IOException e) { 
		              e.printStackTrace(); 
		      } 
	}
	
	
	public void postImageOnWall(String fileLocation , String photoMsg) {
		// The path and caption are stored before the session check, so they are still set after
		// the login started below.
		this.imgFileLocation = fileLocation;
		this.uploadMsg = photoMsg;
		if (facebook.isSessionValid()) {
		      uploadImage(fileLocation, photoMsg);
		} else {
			login();
		}
	}
	
	public Facebook getFacebook() {
		return facebook;
	}
	
	private final class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			Log.d("BrotherAR", "facebookOnComplete");
			SessionEvents.onLoginSuccess();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.d("BrotherAR", "facebookonFacebookError");
			// Every outcome other than success, cancel included, is reported as a login error with
			// a message.
			SessionEvents.onLoginError(e.getMessage());
		}

		@Override
		public void onError(DialogError e) {
			Log.d("BrotherAR", "facebooonErrore");
			SessionEvents.onLoginError(e.getMessage());
		}

		@Override
		public void onCancel() {
			Log.d("BrotherAR", "facebookonCancel");
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	public class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			// callback should be run in the original thread,
			// not the background thread
			mHandler.post(new Runnable() {
				
					@Override
					public void run() {
						SessionEvents.onLogoutFinish();
					}
			});
		}
	}

	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		public void onAuthSucceed() {
			// The token is saved only after a successful login, so a later constructor call can
			// restore it.
			SessionStore.save(facebook, context);
		}
		
		public void onAuthFail(String error) {
		}

		public void onLogoutBegin() {
		}


		public void onLogoutFinish() {
			// Because stored data is cleared when logout finishes, the next connector starts with
			// no session.
			SessionStore.clear(context);
		}
	}

}
