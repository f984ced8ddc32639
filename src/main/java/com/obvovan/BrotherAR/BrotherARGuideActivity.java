package com.obvovan.BrotherAR;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The AR guide, shown over the AR view
 */
public class BrotherARGuideActivity extends Activity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.arguidedialog);

		// Once shown, the guide does not come back for this AR view
		ARGuideState.setState(false);

		ImageView guideView = (ImageView) findViewById(R.id.arGuideView);
		try {
			InputStream in = getAssets().open(getString(R.string.ar_guide_gif));
			guideView.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		findViewById(R.id.idButtonClose).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				ARGuideState.setState(false);
				finish();
			}
		});
	}
}
