/*
 * Builds a detail screen from the data manager's selected POI and reports the user's choice to the
 * caller through the activity result. onCreate fills the texts and the thumbnail, then addAction
 * packs the POI's non-empty URLs into the first action buttons in the order sound, video, website.
 * Each button is tagged with its label resource ID, and onClick dispatches on that tag.
 */
package com.velrora.junaio.plugin.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrora.junaio.plugin.JunaioPlugin;
import com.velrora.junaio.plugin.R;
import com.velrora.junaio.plugin.util.JunaioUtils;
import com.velrora.world.VelroraWorldPOI;

/**
 * Shows the details of the selected POI: thumbnail, name, distance, description,
 * and a button for each of its actions (sound, video, website).
 * The result is 102 when closed, 101 with the sound URL when the sound is to be played.
 */
public class POIDetailDialog extends Activity implements View.OnClickListener
{
	public static final int RESULT_PLAY_SOUND = 101;
	public static final int RESULT_CLOSED = 102;
	
	private static final int[] ACTION_BUTTONS = { R.id.buttonAction0, R.id.buttonAction1, R.id.buttonAction2, R.id.buttonAction3, R.id.buttonAction4 };
	
	private VelroraWorldPOI mPOI;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		JunaioPlugin.log("POIDetailDialog.onCreate()");
		
		// Leaving the dialog in any way closes it
		setResult(RESULT_CLOSED);
		
		setContentView(R.layout.poidetaildialog);
		
		RotatedLayout layout = (RotatedLayout) findViewById(R.id.layoutRotated);
		// The key is the package name joined directly to ROTATEDLAYOUT_ORIENTATION, with no dot; 0
		// is used when the caller sets no such extra.
		layout.setOrientation(getIntent().getIntExtra(getPackageName() + "ROTATEDLAYOUT_ORIENTATION", 0));
		
		findViewById(R.id.buttonClose).setOnClickListener(this);
		
		mPOI = JunaioPlugin.dataManager.getSelectedPOI();
		// With no selected POI the dialog closes at once, and RESULT_CLOSED is already set.
		if ( mPOI == null )
		{
			finish();
			return;
		}
		
		((TextView) findViewById(R.id.textPOIName)).setText(mPOI.getName());
		((TextView) findViewById(R.id.textPOILocation)).setText(JunaioUtils.getRelativeLocationString(mPOI.getCurrentDistance(), 0, false));
		((TextView) findViewById(R.id.textPOIDescription)).setText(mPOI.getDescription());
		
		// getImage gives null for an empty URL, an asset not yet downloaded, or a file that does
		// not decode, so the layout's thumbnail is kept then.
		Bitmap thumbnail = JunaioPlugin.remoteAssetsManager.getImage(mPOI.getThumbnailURL());
		if ( thumbnail != null )
			((ImageView) findViewById(R.id.imagePOIThumbnail)).setImageBitmap(thumbnail);
		
		// A button for each action of the POI, the others are hidden
		int count = 0;
		// Example: no sound but a video and a website give the video buttonAction0 and the website
		// buttonAction1, and the loop hides buttons 2 to 4; at most three of the five buttons are
		// ever filled.
		count = addAction(count, mPOI.getSoundURL(), R.string.BTN_PLAY_AUDIO);
		count = addAction(count, mPOI.getVideoURL(), R.string.BTN_PLAY_VIDEO);
		count = addAction(count, mPOI.getWebsiteURL(), R.string.BTN_OPEN_WEB);
		for ( ; count < ACTION_BUTTONS.length ; ++count )
			findViewById(ACTION_BUTTONS[count]).setVisibility(View.GONE);
	}
	
	private int addAction(int index, String url, int label)
	{
		if ( url == null || url.length() == 0 )
			return index;
		
		Button button = (Button) findViewById(ACTION_BUTTONS[index]);
		button.setText(label);
		// onClick switches on this tag, so each action must use a distinct label resource.
		button.setTag(Integer.valueOf(label));
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);
		return index + 1;
	}
	
	@Override
	public void onClick(View v)
	{
		if ( v.getId() == R.id.buttonClose )
		{
			setResult(RESULT_CLOSED);
			finish();
			return;
		}
		
		// Only buttons set up by addAction carry a tag; the close button returns above before this
		// cast.
		switch ( ((Integer) v.getTag()).intValue() )
		{
			case R.string.BTN_PLAY_AUDIO:
				// The live view plays the sound
				Intent data = new Intent();
				// The caller reads the URL under the package name plus ".URL", together with
				// RESULT_PLAY_SOUND.
				data.putExtra(getPackageName() + ".URL", mPOI.getSoundURL());
				setResult(RESULT_PLAY_SOUND, data);
				finish();
				break;
				
			case R.string.BTN_PLAY_VIDEO:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(mPOI.getVideoURL()), "video/*");
				try
				{
					// When no player can take the video, the failure is only logged and the dialog
					// stays open.
					startActivity(intent);
				}
				catch(Exception e)
				{
					JunaioPlugin.log(Log.ERROR, "POIDetailDialog: no video player: " + e.getMessage());
				}
				break;
				
			case R.string.BTN_OPEN_WEB:
				// openURL returns false for an invalid URL or when no app can open it; the result
				// is not checked, so the dialog stays open either way.
				JunaioPlugin.openURL(this, mPOI.getWebsiteURL(), false, false);
				break;
		}
	}
}
