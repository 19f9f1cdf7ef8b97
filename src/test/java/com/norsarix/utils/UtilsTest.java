/*
 * Checks two Utils helpers: the mobile-number check against length, leading digit and non-digit
 * characters, and saving the icon as a PNG at a path whose parent folders do not exist yet.
 */
package com.norsarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mobileNumbersAreElevenDigitsStartingWithOne() {
		assertTrue(Utils.isMobileNO("13812345678"));
		assertFalse(Utils.isMobileNO("1381234567"));
		assertFalse(Utils.isMobileNO("138123456789"));
		assertFalse(Utils.isMobileNO("23812345678"));
		assertFalse(Utils.isMobileNO("1381234567a"));
	}

	@Test
	public void iconIsSavedAsPngCreatingFolders() throws Exception {
		File file = new File(tmp.getRoot(), "a/b/icon.png");
		Utils.saveDrawableToFile(file.getPath(), RuntimeEnvironment.getApplication());
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		// Decoding the file back and checking its width and the opaque colour at (10, 10) confirms
		// that a real image was written, not an empty one.
		assertEquals(48, bitmap.getWidth());
		assertEquals(0xFF2E7D32, bitmap.getPixel(10, 10));
	}
}
