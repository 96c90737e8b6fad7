package game.battle;

import static game.battle.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, main menu, music, help, the help overlay and exit through the MIDlet in the headless emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
  static GameCanvas canvas;

  @BeforeClass
  public static void start() {
    // Emulator.start launches the MIDlet only while Main.canvas is null, so this reuses a canvas
    // already started in the same JVM.
    canvas = Emulator.start();
  }

  static void toMenu() {
    // Waiting for no open box as well keeps a test from pressing keys into a message box left by
    // the previous test.
    waitFor("the main menu", () -> state() == 100 && !WorldMap.boxOpen);
  }

  /**
   * Paints the canvas over red with the logo screen that an early start makes, before full-screen
   * mode: 176 x 176. Returns the pixels of its last 20 rows.
   */
  static int[] bottomOfEarlyStartScreen() throws Exception {
    Field logo = GameCanvas.class.getDeclaredField("logoScreen");
    logo.setAccessible(true);
    // Puts a fresh 176 x 176 logo screen in place by reflection so that paint draws it over the
    // whole canvas.
    logo.set(canvas, LogoScreen.create(176, 176));
    int w = canvas.getWidth(), h = canvas.getHeight();
    Image image = Image.createImage(w, h);
    Graphics g = image.getGraphics();
    g.setColor(0xFF0000);
    // Red marks every pixel the paint leaves untouched, so counting 0xFF0000 afterwards shows any
    // uncovered area.
    g.fillRect(0, 0, w, h);
    canvas.paint(g);
    int[] rows = new int[w * 20];
    // Copies rows h-20 to h-1 with scan length w, so rows[y * w + x] is pixel x of the y-th of
    // those rows.
    image.getRGB(rows, 0, w, 0, h - 20, w, 20);
    return rows;
  }

  static int count(int[] pixels, int rgb) {
    int n = 0;
    for (int p : pixels)
      n += (p & 0xFFFFFF) == rgb ? 1 : 0;
    return n;
  }

  @Test
  public void a_logoThenSplashThenLoadingThenMenu() throws Exception {
    waitFor("the logo", () -> LogoScreen.ready);
    assertEquals(0, state());
    // Black pixels in the last 20 rows show that the sound captions are drawn at the bottom edge.
    assertTrue("the sound captions stand on the bottom edge", count(bottomOfEarlyStartScreen(), 0) > 0);
    press(RIGHT_SOFT);
    // Right soft on the logo starts the game with music off.
    assertFalse((Boolean) field(canvas, "musicOn"));
    toMenu();
    assertTrue("menu sprites loaded", canvas.titleSprites.size() == 2 && canvas.labelSprites.size() == 2);
    assertNotNull(canvas.gameState);
  }

  @Test
  public void b_menuMovesAndWraps() {
    toMenu();
    assertEquals(0, canvas.menuOffset);
    press(UP);
    assertEquals("up from the first item wraps to the last", 5, canvas.menuOffset);
    press(DOWN);
    assertEquals(0, canvas.menuOffset);
    press(DOWN);
    press(DOWN);
    assertEquals(2, canvas.menuOffset);
    assertEquals("the line's action id", 2, canvas.choiceIndexes[0][canvas.menuOffset]);
  }

  @Test
  public void c_musicVolumeStaysWithinItsBounds() {
    toMenu();
    press(FIRE);
    waitFor("the volume screen", () -> canvas.volumeMenuActive);
    // Seven presses are more than the range allows, so the level stopping at 5 proves the upper
    // clamp; seven left presses then prove it stops at 0.
    for (int i = 0; i < 7; i++)
      press(RIGHT);
    assertEquals(5, field(canvas, "volumeLevel"));
    assertTrue((Boolean) field(canvas, "musicOn"));
    for (int i = 0; i < 7; i++)
      press(LEFT);
    assertEquals(0, field(canvas, "volumeLevel"));
    assertFalse("level 0 is off", (Boolean) field(canvas, "musicOn"));
    press(RIGHT_SOFT);
    waitFor("the volume screen to close", () -> !canvas.volumeMenuActive);
  }

  @Test
  public void d_helpPagesScrollAndClose() {
    toMenu();
    press(DOWN);
    assertEquals(3, canvas.menuOffset);
    press(FIRE);
    waitFor("the help pages", () -> canvas.textPagerActive);
    assertTrue("CH.txt line 4 is appended", canvas.texts[3].endsWith("bring the elder their jelly."));
    hold(DOWN, 150);
    // Holding DOWN for 150 ms moves the first scroll value above 0.
    assertTrue(canvas.gameState.scrollState[0] > 0);
    press(RIGHT_SOFT);
    waitFor("the help pages to close", () -> !canvas.textPagerActive);
  }

  @Test
  public void e_keyZeroAndHidingShowTheHelpOverlay() {
    toMenu();
    // 48 is the MIDP key code of the 0 key, and it toggles the overlay.
    press(48);
    assertTrue((Boolean) field(canvas, "helpVisible"));
    press(DOWN);
    assertEquals("the overlay swallows keys", 3, canvas.menuOffset);
    press(48);
    assertFalse((Boolean) field(canvas, "helpVisible"));
    // Showing another screen pauses the canvas, and the pause turns the overlay on; it stays on
    // after resuming until 0 is pressed again.
    Display.getDisplay(Main.instance).setCurrent(new Form("away"));
    waitFor("the pause", () -> (Boolean) field(canvas, "paused"));
    assertTrue((Boolean) field(canvas, "helpVisible"));
    Display.getDisplay(Main.instance).setCurrent(canvas);
    waitFor("the resume", () -> !(Boolean) field(canvas, "paused"));
    press(48);
    assertFalse((Boolean) field(canvas, "helpVisible"));
  }

  @Test
  public void f_exitAsksThenShowsTheExitScreenThenQuits() throws Exception {
    toMenu();
    press(DOWN);
    press(DOWN);
    assertEquals(5, canvas.menuOffset);
    press(FIRE);
    waitFor("the confirm box", () -> WorldMap.boxOpen);
    press(RIGHT_SOFT);
    toMenu();
    assertNull("the closed box is gone", field(canvas, "wrappedLines"));
    assertEquals("no returns to the menu, on its first item", 0, canvas.menuOffset);
    press(UP);
    press(FIRE);
    waitFor("the confirm box", () -> WorldMap.boxOpen);
    // Left soft confirms the exit, where right soft above cancelled it.
    press(LEFT_SOFT);
    waitFor("the exit screen", () -> state() == 5);
    int[] bottom = bottomOfEarlyStartScreen();
    // No red left means the exit screen paints all the way to the bottom edge.
    assertEquals("white to the bottom edge", 0, count(bottom, 0xFF0000));
    assertTrue("its captions on the bottom edge", count(bottom, 0) > 0);
    press(RIGHT_SOFT);
    // Right soft on the exit screen quits, after which the emulator's current MIDlet is no longer
    // Main.instance.
    waitFor("the quit", () -> MIDletBridge.getCurrentMIDlet() != Main.instance);
    assertTrue((Boolean) field(canvas, "quitRequested"));
  }
}
