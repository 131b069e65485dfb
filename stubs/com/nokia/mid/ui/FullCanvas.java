// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that takes the whole screen. Its key constants are Canvas's.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Unlike Nokia's FullCanvas, this stub declares none of the KEY_SOFTKEY constants.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
