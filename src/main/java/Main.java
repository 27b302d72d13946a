/*
 * Starts the application by creating one BadazGame on first start and making it the current
 * display; any throwable raised there is shown on an error form with its class name and any
 * message. Pausing does nothing, and destroy calls the game's onSuspend.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {

		private BadazGame game;

    public final void startApp() throws javax.microedition.midlet.MIDletStateChangeException {
    	Display display = null;
			try{
        if(game==null) game = new BadazGame(this);
        display = Display.getDisplay(this);
        display.setCurrent(game);
    	} catch(Throwable t) {
        Form alert = new Form("Error");
        alert.append(t.getClass().getName());
        if(t.getMessage()!=null) alert.append(t.getMessage());
        Display.getDisplay(this).setCurrent(alert);
      }
    }

		public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException {
        if(game!=null) game.onSuspend();
    }
}
