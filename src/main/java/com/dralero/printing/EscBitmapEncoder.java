/*
 * Turns a bitmap into ESC * printer commands. The image is shrunk to at most 384 pixels wide and
 * cut into strips 8 rows high. Each strip becomes one byte array with a 5-byte header and one byte
 * per column. The static buffer field is reassigned for every strip and is shared by all calls.
 */
package com.dralero.printing;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.dralero.mpos.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 将图片按每8行切分,编码为ESC *位图打印指令<br/>
 * 每一条都新生成一个data流<br/>
 * 
 */
public class EscBitmapEncoder {
	private static ByteArrayOutputStream buffer;
	private static int maxWidth = 384;// 最大打印宽度
	private static int whiteMask = 0xFFFFFFFF;
	private static int blackPixel = 0xFF000000;
	private static int grayThreshold = 0xC0; // 转灰阀值

	/**
	 * 把图片编码成按8点行切分的打印数据<br/>
	 * 
	 * @param bitmap 待打印图片
	 * @return 每8行一条的打印指令
	 */
	public static ArrayList<byte[]> encodeStrips(Bitmap bitmap) {
		Bitmap[] pieces = splitIntoStrips(bitmap);
		ArrayList<byte[]> datas = new ArrayList<byte[]>();
		for (int slice = 0; slice < pieces.length; ++slice) {
			buffer = new ByteArrayOutputStream();
			int width = pieces[slice].getWidth();
			int height = pieces[slice].getHeight();
			// ESC * 位图指令
			buffer.write(0x1b);
			buffer.write(0x2a);
			buffer.write(0x01);
			// nL, nH: 列数(最多384, 即0x80 0x01)
			buffer.write(width & 0xFF);
			buffer.write(width >> 8);
			for (int x = 0; x < width; x++) {
				int ones = 0;
				// Bit 7 holds the strip's top row and bit 0 its eighth, so a column dark only in
				// row 0 is written as 0x80.
				for (int bits = 0; bits < 8; bits += 1) {
					if (bits < height) {
						int pixel = pieces[slice].getPixel(x, bits);
						pixel &= 0x00FFFFFF;// 去透明字节
						// A gray level (0.299 R + 0.587 G + 0.114 B) at or below 0x80 prints as a
						// black dot. For example, 0x404040 sets the bit and 0xC0C0C0 leaves it 0.
						int gray = ((pixel >> 16) * 299 + (pixel >> 8 & 0xFF) * 587 + (pixel & 0xFF) * 114) / 1000;
						if (gray > 0x80) {
							ones += 0;
						} else {
							ones += 0x01 << (7 - bits);
						}
					} else {
						// 超出图片高度的点按白色处理
						int pixel = 0xFFFFFFFF;
						pixel &= 0x00FFFFFF;
						if (pixel > 0x808080) {
							ones += 0;
						} else {
							ones += 0x01 << (7 - bits);
						}
					}
				}
				buffer.write(ones);
			}
			datas.add(buffer.toByteArray());
			try {
				buffer.flush();
				buffer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return datas;
	}

	/** 按8像素点切图片 */
	private static Bitmap[] splitIntoStrips(Bitmap bitmap) {
		Bitmap scaled = scaleToMaxWidth(bitmap);
		int height = scaled.getHeight();
		int width = scaled.getWidth();
		// 按8行切图片
		int piece = height % 8 == 0 ? height / 8 : (height / 8) + 1;
		Logger.log("piece", piece + "==" + height + "==" + width);
		Bitmap[] ret = new Bitmap[piece];
		for (int index = 0; index < ret.length; index++) {
			if ((index + 1) * 8 > height) {
				ret[index] = Bitmap.createBitmap(scaled, 0, 8 * index, width,
						height - 8 * index);
			} else {
				ret[index] = Bitmap.createBitmap(scaled, 0, 8 * index, width, 8);
			}
		}
		return ret;
	}

	/** 按最大打印宽度缩放 */
	private static Bitmap scaleToMaxWidth(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Narrower images are kept as they are and never enlarged; wider ones are scaled by
		// 384/width on both axes with filtering, so 768×100 becomes 384×50.
		if (width < maxWidth) {
			return bitmap;
		} else {
			float scalW = 1f;
			float scalH = 1f;
			if (width >= maxWidth) {
				scalW = scalH = (float) maxWidth / width;
			}// 缩小
			Matrix matrix = new Matrix();
			matrix.postScale(scalW, scalH);

			return Bitmap.createBitmap(bitmap, 0, 0, width, height,
					matrix, true);
		}
	}

}
