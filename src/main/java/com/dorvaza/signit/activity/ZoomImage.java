/*
 * Shows a local image file full screen in a TouchImageView whose touches can show or hide the
 * header bar through an ImageTouchInterface callback. The image path comes from the "image_path"
 * intent extra, and the close button finishes the activity.
 */
package com.dorvaza.signit.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dorvaza.signit.R;
import com.dorvaza.signit.imagezoom.ImageTouchInterface;
import com.dorvaza.signit.imagezoom.TouchImageView;

public class ZoomImage extends Activity
{
	private TouchImageView imgDocument;
	private ImageButton btnClose;
	private RelativeLayout headerLayout;
	private ImageTouchInterface imageInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_zoom);
		initComponents();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public void initComponents()
	{
		btnClose = (ImageButton) findViewById(R.id.btnClose);
		imgDocument = (TouchImageView) findViewById(R.id.imgDocZoom);
		headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
		// Callback the TouchImageView uses to toggle the header; the arrow callback is left empty.
		imageInterface = new ImageTouchInterface()
		{
			@Override
			public void onTouchShowHideHeader(boolean isShow)
			{
				if (!isShow)
				{
					headerLayout.setVisibility(View.GONE);
				}
				else
				{
					headerLayout.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onTouchShowArrow(boolean isShow)
			{
			}
		};

		// Registered before the bitmap is set, so touch callbacks are wired before any image is
		// shown.
		imgDocument.SetInterface(imageInterface);

		try
		{
			String docUrl = getIntent().getStringExtra("image_path");
			try
			{
				// BitmapFactory.decodeFile returns null rather than throwing when the file cannot
				// be decoded, so a bad path reaches setImageBitmap as null.
				Bitmap bitmapDocument = BitmapFactory.decodeFile(docUrl);
				imgDocument.setImageBitmap(bitmapDocument);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ZoomImage.this.finish();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}
}
