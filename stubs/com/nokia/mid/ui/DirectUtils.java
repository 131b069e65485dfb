// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hands out the DirectGraphics of a Graphics.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format) {
				if (width <= 0 || height <= 0) {
					return;
				}
				// Format 4444: ARGB, 4 bits a channel, alpha in the top nibble; manipulation 0 draws as stored
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						int c = ((p & 0xF000) << 16) | ((p & 0x0F00) << 12) | ((p & 0x00F0) << 8) | ((p & 0x000F) << 4);
						c |= c >>> 4;
						argb[row * width + col] = transparency ? c : c | 0xFF000000;
					}
				}
				// drawImage, unlike this host's drawRGB, honours the translation and the clip
				g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
