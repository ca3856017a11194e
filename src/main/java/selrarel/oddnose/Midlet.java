/*
 * Runs the game as a MIDlet. The first startApp builds the game canvas, shows it on the display,
 * and gives the display to GameEngine. Later startApp calls, such as after a pause, return at once
 * and keep the same canvas. Any command shows the canvas again.
 */
package selrarel.oddnose;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import selrarel.GameEngine;

public class Midlet extends MIDlet implements CommandListener {

    private boolean firstStart = true;
    private static Display display;

    public static Canvas canvas;

    protected void startApp() throws MIDletStateChangeException {
        // This guard stops a resume from building a second canvas.
        if (!firstStart) return;
        firstStart = false;

        canvas = new OddNoseCanvas(this);
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        GameEngine.display = display;
    }

    protected void pauseApp() {

    }

    public void commandAction(Command c, Displayable d) {
        display.setCurrent(canvas);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Ends the MIDlet whatever the value of unconditional is.
        notifyDestroyed();
    }

}
