/*
 * Shows the game canvas when constructed, runs it on its own thread once started, and keeps a
 * static instance so quit can end the MIDlet from elsewhere.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

  Display display;
  GameCanvas canvas = new GameCanvas();
  /**
   * Set by the constructor and cleared by quit, which needs it non-null.
   */
  static GameMidlet instance;
  
  public GameMidlet() {
    super();
    display = Display.getDisplay(this);
    display.setCurrent(canvas);
    instance = this;
  }
  
  /**
   * Initiator function for MIDlet
   */
  protected void startApp() throws MIDletStateChangeException {
    // The canvas runs as a Runnable, so startApp returns immediately.
    new Thread(canvas).start();
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {}
  
  /**
   * Destroys the running MIDlet and notifies the application manager.
   */
  public static void quit() {
    try {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
    } catch (MIDletStateChangeException e) {
      e.printStackTrace();
      System.out.println("quit");
    }
  }
}
