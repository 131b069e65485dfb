/*
 * Runs a GameCanvas, built with this MIDlet, on its own thread and clears the display on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SoulDaddyInLAMain extends MIDlet
{
    private GameCanvas canvas;
    
    public SoulDaddyInLAMain() {
        this.canvas = new GameCanvas(this);
    }
    
    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }
    
    protected void pauseApp() {
    }
    
    protected void startApp() {
        try {
            new Thread(this.canvas).start();
        }
        catch (Error error) {
            this.notifyDestroyed();
        }
    }
}
