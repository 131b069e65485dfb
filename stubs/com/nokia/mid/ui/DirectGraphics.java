// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

/**
 * Pixel-level drawing on a Graphics.
 */
public interface DirectGraphics {

	/**
	 * Draws width x height pixels of the given format, row by row from offset,
	 * scanlength apart, at (x, y).
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format);
}
