package game.battle;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless mode and presses its keys.
 */
final class Emulator {
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  private Emulator() {
  }

  /** Starts the MIDlet once for this test JVM and waits for its canvas. */
  static GameCanvas start() {
    if (Main.canvas == null) {
      Headless.main(new String[] { "--appclassloader", "system", "game.battle.Main" });
      waitFor("the canvas", () -> Main.canvas != null);
    }
    return Main.canvas;
  }

  interface Check {
    boolean ok() throws Exception;
  }

  static void waitFor(String what, Check check) {
    long end = System.currentTimeMillis() + 15000;
    try {
      while (!check.ok()) {
        if (System.currentTimeMillis() > end)
          throw new AssertionError("timed out waiting for " + what);
        Thread.sleep(20);
      }
    } catch (AssertionError e) {
      throw e;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Presses a key and releases it once the game loop has taken it (at most 3 s). */
  static void press(int key) {
    Main.canvas.keyPressed(key);
    long end = System.currentTimeMillis() + 3000;
    while (((Number) field(Main.canvas, "pendingKey")).intValue() != 0 && System.currentTimeMillis() < end)
      sleep(10);
    Main.canvas.keyReleased(key);
    sleep(60);
  }

  static void hold(int key, long millis) {
    Main.canvas.keyPressed(key);
    sleep(millis);
    Main.canvas.keyReleased(key);
    sleep(60);
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** A private field of the canvas, read the way a debugger would. */
  static Object field(Object owner, String name) {
    try {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** From the logo, with music off, through the main menu's New game into the start map. */
  static WorldMap newGame() {
    GameCanvas canvas = start();
    waitFor("the logo", () -> LogoScreen.ready);
    press(RIGHT_SOFT);
    waitFor("the main menu", () -> state() == 100);
    press(FIRE);
    waitFor("the start map", () -> state() == 101 && canvas.gameState.tileMap != null);
    sleep(200);
    return canvas.gameState;
  }

  /** Holds the key until the check holds (at most 10 s). */
  static void holdUntil(int key, String what, Check check) {
    Main.canvas.keyPressed(key);
    try {
      waitFor(what, check);
    } finally {
      Main.canvas.keyReleased(key);
    }
  }

  /** Closes the message box that is open now (a script may open its next line at once). */
  static void closeBox() {
    waitFor("a message box", () -> WorldMap.boxOpen);
    Object shown = field(Main.canvas, "wrappedLines");
    press(FIRE);
    waitFor("the box to close", () -> !WorldMap.boxOpen || field(Main.canvas, "wrappedLines") != shown);
  }

  /** The text of the message box open now, its wrapped lines joined. */
  static String boxText() {
    waitFor("a message box", () -> WorldMap.boxOpen);
    return String.join("", (String[]) field(Main.canvas, "wrappedLines"));
  }

  /** Reads and closes the message box open now. */
  static String readBox() {
    String text = boxText();
    closeBox();
    return text;
  }

  static int state() {
    return ((Number) field(Main.canvas, "state")).intValue();
  }
}
