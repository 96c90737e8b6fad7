package game.battle;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The logo with the sound question, the splash of /logo1.png, /logo2.png ... and the exit screen,
 * drawn at the canvas's size of the frame (GameCanvas.paint reads it anew each time).
 */
final class LogoScreen {
  static boolean ready;
  static boolean soundEnabled;
  /** Frames each splash image stays. */
  private static final int FRAMES_PER_LOGO = 30;

  boolean finished;
  private Vector logos = new Vector();
  private int frame;

  static LogoScreen create(int w, int h) {
    LogoScreen screen = new LogoScreen();
    try {
      for (int i = 1;; i++)
        screen.logos.addElement(Image.createImage("/logo" + i + ".png"));
    } catch (IOException end) {
    }
    ready = true;
    return screen;
  }

  void update() {
    if (++this.frame >= this.logos.size() * FRAMES_PER_LOGO)
      this.finished = true;
  }

  void stop() {
    this.finished = true;
  }

  void dispose() {
    this.logos.removeAllElements();
  }

  private void drawLogo(Graphics g, int index) {
    if (index < this.logos.size())
      g.drawImage((Image) this.logos.elementAt(index), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
          Graphics.HCENTER | Graphics.VCENTER);
  }

  /** The first logo with the sound question and its two soft key answers. */
  void paintLogo(Graphics g) {
    this.drawLogo(g, 0);
    this.paintChoice(g, Main.canvas.getText(4, 6), Main.canvas.getText(5, 4), Main.canvas.getText(5, 5));
  }

  void paintSplash(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    this.drawLogo(g, this.frame / FRAMES_PER_LOGO);
  }

  /** Left soft opens more games, right soft quits. */
  void paintExit(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    this.paintChoice(g, Main.canvas.getText(4, 13), Main.canvas.getText(5, 6), Main.canvas.getText(5, 7));
  }

  private void paintChoice(Graphics g, String question, String left, String right) {
    g.setColor(0x000000);
    g.drawString(question, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 2,
        Graphics.HCENTER | Graphics.TOP);
    g.drawString(left, 2, GameCanvas.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
    g.drawString(right, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
  }
}
