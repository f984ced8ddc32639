// Stand-in for Facebook of Facebook's old Android SDK. No sign-in service is rebuilt: authorize
// signs in at once with a fresh token (system property facebook.stub.signin=fail refuses it),
// "me" answers the account named by facebook.stub.user ("First Last"), and a posted message or
// picture is kept in the folder named by facebook.stub.dir (default <java.io.tmpdir>/facebook-stub)
// as <id>.txt (caption or message) and <id>.jpg (picture), answered with that new id.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook
{
	private static final long EXPIRES_IN = 60L * 60 * 1000;
	private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

	private String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public interface DialogListener
	{
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	public boolean isSessionValid()
	{
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener)
	{
		if ("fail".equals(System.getProperty("facebook.stub.signin")))
		{
			listener.onFacebookError(new FacebookError("Sign-in to " + mAppId + " refused"));
			return;
		}
		// The permissions and activityCode are ignored here; in the SDK they name the rights asked
		// for and the request code of single sign-on.
		mAccessToken = UUID.randomUUID().toString();
		mAccessExpires = System.currentTimeMillis() + EXPIRES_IN;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(EXPIRES_IN / 1000));
		listener.onComplete(values);
	}

	/**
	 * Only clears the token and expiry and answers "true", with no network call; the SDK's logout
	 * also clears the sign-in cookies and asks the server to end the session, answering with its
	 * reply.
	 */
	public String logout(Context context) throws IOException
	{
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	public String request(String graphPath) throws IOException
	{
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException
	{
		try
		{
			if (!isSessionValid())
				return error("OAuthException", "An active access token must be used");
			// Any POST is stored whatever graphPath names, unlike the SDK, which posts to that
			// path.
			if ("POST".equals(httpMethod))
				return post(parameters);
			if ("me".equals(graphPath))
			{
				String name = System.getProperty("facebook.stub.user", "Test User");
				int space = name.lastIndexOf(' ');
				return new JSONObject().put("id", "1").put("name", name)
						.put("first_name", space < 0 ? name : name.substring(0, space))
						.put("last_name", space < 0 ? "" : name.substring(space + 1)).toString();
			}
			return error("GraphMethodException", "Unsupported get request: " + graphPath);
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	private String post(Bundle parameters) throws IOException, JSONException
	{
		File dir = new File(System.getProperty("facebook.stub.dir",
				new File(System.getProperty("java.io.tmpdir"), "facebook-stub").getPath()));
		dir.mkdirs();
		String id = String.valueOf(nextId.incrementAndGet());
		byte[] picture = parameters.getByteArray("picture");
		if (picture != null)
			write(new File(dir, id + ".jpg"), picture);
		String text = parameters.getString(picture != null ? "caption" : "message");
		write(new File(dir, id + ".txt"), (text == null ? "" : text).getBytes("UTF-8"));
		return new JSONObject().put("id", id).toString();
	}

	private static void write(File file, byte[] data) throws IOException
	{
		OutputStream out = new FileOutputStream(file);
		try
		{
			out.write(data);
		}
		finally
		{
			out.close();
		}
	}

	private static String error(String type, String message) throws JSONException
	{
		return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public void setAccessToken(String token)
	{
		mAccessToken = token;
	}

	public long getAccessExpires()
	{
		return mAccessExpires;
	}

	public void setAccessExpires(long time)
	{
		mAccessExpires = time;
	}
}
