/*
 * Loads a packed 16-bit ARGB image from a resource and draws it straight into the shared
 * GameCanvas graphics through Nokia DirectGraphics.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet
{
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int stride;
    private Image image;
    private short[] pixels;
    
    public SpriteSheet(final String name) {
        try {
            // Layout is two skipped ints, origin x and y, width, height, row stride, then stride ×
            // height shorts; a read error leaves the remaining fields at their defaults.
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(name));
            in.readInt();
            in.readInt();
            this.originX = in.readInt();
            this.originY = in.readInt();
            this.width = in.readInt();
            this.height = in.readInt();
            this.stride = in.readInt();
            this.pixels = new short[this.stride * this.height];
            for (int i = 0; i < this.pixels.length; ++i) {
                this.pixels[i] = in.readShort();
            }
        }
        catch (Exception ex) {}
    }
    
    void draw(final int x, final int y) {
        if (GameCanvas.graphics == null) {
            return;
        }
        // Format 4444 is 4-bit-per-channel ARGB with transparency on; stride is the scan length,
        // and the stored origin shifts every draw.
        DirectUtils.getDirectGraphics(GameCanvas.graphics).drawPixels(this.pixels, true, 0, this.stride, x + this.originX, y + this.originY, this.width, this.height, 0, 4444);
    }
    
    void drawCentered(final int centerX, final int centerY) {
        // A 20×10 sheet centred at (50,40) is drawn from (40,35), before the origin offset is
        // added.
        this.draw(centerX - (this.width >> 1), centerY - (this.height >> 1));
    }
    
    int getWidth() {
        return this.width;
    }
    
    int getHeight() {
        return this.height;
    }
}
