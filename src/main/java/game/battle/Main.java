package game.battle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, shows it and quits on request.
 */
public final class Main extends MIDlet {
  static Main instance;
  static GameCanvas canvas;

  public Main() {
    instance = this;
    canvas = null;
  }

  protected void startApp() {
    if (canvas == null)
      canvas = new GameCanvas();
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    GameCanvas.stopAllMusic();
  }

  static void quit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
}
