/*
 * Writes a 40 by 30 PNG into a temporary .jpg file, opens SavePicActivity on that path through the
 * "savepath" extra, checks the shown drawable, presses the save button and reads the file back to
 * see it rewritten.
 */
package com.elbefen.hhgnews.mams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elbefen.hhgnews.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The camera's photo is shown and asked about; yes saves it as a JPEG for the form's upload. */
@RunWith(RobolectricTestRunner.class)
public class SavePicActivityTest {

	@Test
	public void takenPhotoIsShownAndSavedOnYes() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// PNG data, so the JPEG check at the end can only pass if the activity rewrote the file.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		SavePicActivity ask = Robolectric.buildActivity(SavePicActivity.class,
				new Intent().putExtra("savepath", photo.getPath())).setup().get();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) ask.findViewById(R.id.imageView)).getDrawable();
		assertNotNull(shown);
		// The shown bitmap keeps the file's width of 40.
		assertEquals(40, shown.getBitmap().getWidth());

		ask.findViewById(R.id.savepic).performClick();
		assertTrue(ask.isFinishing());
		// 17 is the result code expected on yes, returned with the same path under "savepath".
		assertEquals(17, shadowOf(ask).getResultCode());
		assertEquals(photo.getPath(), shadowOf(ask).getResultIntent().getStringExtra("savepath"));
		byte[] saved = Files.readAllBytes(photo.toPath());
		// A JPEG begins with the bytes 0xFF 0xD8; masking with 0xFF turns the signed bytes -1 and
		// -40 into 255 and 216, so the shift and or give 0xFFD8.
		assertEquals("a JPEG now", 0xFFD8, ((saved[0] & 0xFF) << 8) | (saved[1] & 0xFF));
		photo.delete();
	}
}
