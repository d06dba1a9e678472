// Stand-in for the device's camera (android.hardware.Camera) under Robolectric: a shadow whose
// takePicture hands the jpeg callback real JPEG bytes, where Robolectric's own ShadowCamera hands
// an empty array. The picture is the image file named by the system property
// signit.camera.picture, else a made one: a white page with a dark text block and a blue mark.
// Use it with @Config(shadows = ShadowDeviceCamera.class).
package com.dorvaza.signit.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
	public static final String PICTURE_PROPERTY = "signit.camera.picture";

	@RealObject
	private Camera camera;

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		// As on a device, the preview stops when the picture is taken.
		stopPreview();
		if (shutter != null)
			shutter.onShutter();
		if (raw != null)
			raw.onPictureTaken(null, camera);
		if (jpeg != null)
			jpeg.onPictureTaken(picture(), camera);
	}

	/** The JPEG bytes of the picture the camera "sees". */
	public static byte[] picture() {
		String path = System.getProperty(PICTURE_PROPERTY);
		try {
			if (path != null && !path.isEmpty())
				return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.DKGRAY);
		canvas.drawRect(60, 80, 420, 360, paint);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(340, 520, 50, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		bitmap.recycle();
		return out.toByteArray();
	}
}
