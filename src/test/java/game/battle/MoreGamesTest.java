/*
 * Drives the emulator from the logo to the main menu: left soft turns music on, then four presses
 * down and fire pick an entry that replaces the running MIDlet and raises a platform request.
 */
package game.battle;

import static game.battle.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Left soft on the logo turns music on; More games makes the platform request and quits. */
public class MoreGamesTest {
  @Test
  public void musicOnThenMoreGamesRequestsThePortalAndQuits() {
    final Vector<String> messages = new Vector<String>();
    // Registered before start so that every message text, whatever its level, is kept for the
    // final check.
    Message.addListener((level, title, text, thrown) -> messages.add(text));
    GameCanvas canvas = Emulator.start();
    waitFor("the logo", () -> LogoScreen.ready);
    press(LEFT_SOFT);
    assertTrue((Boolean) field(canvas, "musicOn"));
    assertTrue(LogoScreen.soundEnabled);
    waitFor("the main menu", () -> state() == 100);
    for (int i = 0; i < 4; i++)
      press(DOWN);
    press(FIRE);
    waitFor("the quit", () -> MIDletBridge.getCurrentMIDlet() != Main.instance);
    waitFor("the platform request", () -> messages.toString().contains("http://portal.example/more"));
  }
}
