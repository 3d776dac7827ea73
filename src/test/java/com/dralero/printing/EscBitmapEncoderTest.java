/*
 * Checks that EscBitmapEncoder.encodeStrips scales an image wider than 384 dots down to 384 and
 * cuts it into strips of 8 rows. Each strip must be one ESC * command, 1B 2A 01 nL nH, then one
 * byte per column whose top bit is the strip's first row. Colour pixels must print black or white
 * by gray level. Native graphics mode makes setPixel and scaling do real pixel work.
 */
package com.dralero.printing;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EscBitmapEncoderTest {

	@Test
	public void scalesToPrintWidthAndEncodesEachEightDotStrip() {
		// 768 x 38, scaled to 384 x 19: strips of 8, 8 and 3 rows. The left half is black; the
		// right half is black from scaled row 8 on.
		Bitmap bitmap = Bitmap.createBitmap(768, 38, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 38; y++) {
			for (int x = 0; x < 768; x++) {
				bitmap.setPixel(x, y, x < 384 || y >= 16 ? Color.BLACK : Color.WHITE);
			}
		}
		List<byte[]> strips = EscBitmapEncoder.encodeStrips(bitmap);
		assertEquals(3, strips.size());
		// The right half turns black from original row 16, scaled row 8, so strip 0 is white there
		// and strip 1 all black. Strip 2 has 3 rows, filling only the top bits: 0xE0.
		int[][] expected = { { 0xFF, 0x00 }, { 0xFF, 0xFF }, { 0xE0, 0xE0 } };
		for (int s = 0; s < 3; s++) {
			byte[] strip = strips.get(s);
			assertEquals(5 + 384, strip.length);
			assertEquals(0x1b, strip[0]);
			assertEquals(0x2a, strip[1]);
			assertEquals(0x01, strip[2]);
			// 384 is 0x180, sent low byte first: 0x80, then 0x01.
			assertEquals(0x80, strip[3] & 0xff);
			assertEquals(0x01, strip[4]);
			assertEquals("strip " + s + " left", expected[s][0], strip[5 + 10] & 0xff);
			assertEquals("strip " + s + " right", expected[s][1], strip[5 + 300] & 0xff);
		}
	}

	@Test
	public void narrowImageKeepsItsWidthInTheHeaderAndPrintsColoursByGrayLevel() {
		// 100 x 8, unscaled: dark red on the left prints black, bright green on the right white.
		Bitmap bitmap = Bitmap.createBitmap(100, 8, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 100; x++) {
				bitmap.setPixel(x, y, x < 50 ? 0xFF900000 : 0xFF00FF00);
			}
		}
		byte[] strip = EscBitmapEncoder.encodeStrips(bitmap).get(0);
		assertEquals(5 + 100, strip.length);
		// 100 dots fit in the low byte, so the high byte is 0.
		assertEquals(100, strip[3] & 0xff);
		assertEquals(0, strip[4]);
		assertEquals(0xFF, strip[5 + 10] & 0xff);
		assertEquals(0x00, strip[5 + 90] & 0xff);
	}
}
