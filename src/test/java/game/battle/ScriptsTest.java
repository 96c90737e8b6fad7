/*
 * Plays one shared game through the elder's quest and the guardian's fight, running tests in name
 * order because each starts from the world the previous one left. walkInto finds a unit by script
 * number, parks it beside the player and walks into it to open its dialog; readBox and the flagVar
 * and scriptState reads then follow the handler. flagVar(0, 0, false) reads 14 or 6 while a
 * handler runs and 0 once it ends, and flagVar(2, 0, false) is 0 in the village and 1 in the
 * field.
 */
package game.battle;

import static game.battle.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scripts in the headless emulator: the elder's quest, doors, low health, countdown and revive. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptsTest {
  static WorldMap world;
  static TowerScreen player;

  @BeforeClass
  public static void start() {
    world = newGame();
    player = world.player;
  }

  /** Puts the script's unit beside the player (dx -1 left, 1 right) and walks into it until a box opens. */
  static Unit walkInto(int script, int dx) {
    // The last unit whose state[7] equals the script number wins; with no match, unit stays null
    // and setPosition throws.
    Unit unit = null;
    for (int i = 0; i < world.npcs.size(); i++)
      if (((Unit) world.npcs.elementAt(i)).state[7] == script)
        unit = (Unit) world.npcs.elementAt(i);
    unit.setPosition(player.state[0] + dx, player.state[1], true);
    unit.setAction(2 - dx, 0);
    unit.state[10] = 100;
    holdUntil(dx < 0 ? LEFT : RIGHT, "a dialog", () -> WorldMap.boxOpen);
    return unit;
  }

  @Test
  public void a_theElderTalksAndGivesTheQuestWithItsMarker() {
    Unit elder = walkInto(1, -1);
    assertTrue("the dialog header", world.dialogMode);
    assertEquals(14, world.flagVar(0, 0, false));
    assertTrue(readBox().startsWith("The slimes in"));
    assertTrue("the handler waited and resumed", readBox().startsWith("Defeat three"));
    waitFor("the script's end", () -> world.flagVar(0, 0, false) == 0);
    assertEquals(1, TowerScreen.activeQuest);
    assertEquals(1, player.quests[1][0]);
    assertEquals(1, world.scriptState(-1, 1, 0, false));
    // Once the quest is taken, the elder's overlay is iconSprites element 1; the return visit
    // expects panelSprites element 1 when the quest is ready and null when it is done.
    assertSame("the taken-quest marker", Main.canvas.iconSprites.elementAt(1), elder.overlay);
    walkInto(1, -1);
    assertTrue("the next talk in state 1", readBox().startsWith("Three slimes"));
  }

  @Test
  public void b_handlersAreFoundByEventAndState() {
    // scripts[1] is the elder's table; hasEvent matches event and script state together, so event
    // 14 is found in state 1 but not in state 0, and a null table gives false rather than an
    // error.
    int[] elder = world.scripts[1];
    assertTrue(WorldMap.hasEvent(elder, 4, 0));
    assertTrue(WorldMap.hasEvent(elder, 14, 1));
    assertFalse(WorldMap.hasEvent(elder, 14, 0));
    assertFalse(WorldMap.hasEvent(elder, 2, 0));
    assertTrue("state -1 is any state", WorldMap.hasEvent(world.scripts[2], 4, 7));
    assertFalse(WorldMap.hasEvent(null, 4, 0));
  }

  @Test
  public void c_killsCountAndTheQuestIsReadyOnlyWithBothHalves() {
    holdUntil(RIGHT, "the field", () -> world.flagVar(2, 0, false) == 1);
    player.addItem(8, 1);
    sleep(300);
    assertFalse("the jelly alone", TowerScreen.isQuestReady(1, player.quests));
    // Scans npcs from index 0 and kills the first three live row-0 units with damage far past
    // their health; each kill opens a box, which is closed so the world keeps running.
    for (int i = 0, killed = 0; killed < 3; i++) {
      Unit u = (Unit) world.npcs.elementAt(i);
      if (u.state[18] == 0 && u.attributes != null) {
        u.takeDamage(1000, player);
        closeBox();
        killed++;
      }
    }
    assertEquals(3, TowerScreen.killCounts[0]);
    waitFor("the quest ready", () -> TowerScreen.isQuestReady(1, player.quests));
    waitFor("event 14 worked off", () -> world.flagVar(0, 0, false) == 0);
    // The kills move the elder's script on map 0 to state 2, while the same script on map 1 stays
    // at 0.
    assertEquals("the field's door told the elder", 2, world.scriptState(0, 1, 0, false));
    assertEquals("state is kept per map", 0, world.scriptState(1, 1, 0, false));
  }

  @Test
  public void d_theElderTakesTheJellyRewardsAndWalksOff() {
    holdUntil(LEFT, "the village", () -> world.flagVar(2, 0, false) == 0);
    Unit elder = (Unit) world.npcs.elementAt(0);
    assertSame("the ready marker", Main.canvas.panelSprites.elementAt(1), elder.overlay);
    int gold = player.getStat(10), x = player.state[0], y = player.state[1];
    // Standing at (7, 7) makes walkInto put the elder at (6, 7), and its scripted walk ends at (9,
    // 7).
    player.setPosition(7, 7, true);
    walkInto(1, -1);
    assertTrue(readBox().startsWith("You did it"));
    waitFor("the scripted walk", () -> world.flagVar(0, 0, false) == 6);
    waitFor("the walk's end", () -> world.flagVar(0, 0, false) == 0);
    assertEquals(9, elder.state[0]);
    assertEquals(7, elder.state[1]);
    // A single-waypoint path to (18, 7) is fed to followPath five times; after that the elder must
    // have dropped out of the effect's walker list.
    Effect far = new Effect(1, 4, 3, elder);
    elder.path = new java.util.Vector<Object>();
    elder.path.addElement(new byte[] { 18, 7 });
    elder.pathIndex = 0;
    far.walkers.addElement(elder);
    for (int i = 0; i < 5; i++)
      elder.followPath(far);
    assertTrue("a waypoint out of reach is left after five steps", far.walkers.isEmpty());
    player.setPosition(x, y, true);
    // The reward handler takes the jelly (item 8), gives item 2 and 50 gold, and sets quest 1 to
    // 7.
    assertEquals(-1, player.findSlot(8));
    assertTrue(player.findSlot(2) >= 0);
    assertEquals(gold + 50, player.getStat(10));
    assertEquals(7, player.quests[1][0]);
    assertNull("no marker once done", elder.overlay);
    assertEquals(3, world.scriptState(-1, 1, 0, false));
  }

  @Test
  public void e_theGuardianCallsForLowHealthThenComesBackAfterItsCountdown() {
    holdUntil(RIGHT, "the field", () -> world.flagVar(2, 0, false) == 1);
    Unit guardian = walkInto(8, 1);
    assertTrue(readBox().startsWith("Who dares"));
    waitFor("the script's end", () -> world.flagVar(0, 0, false) == 0);
    assertEquals(30, guardian.state[16]);
    guardian.state[10] = 100;
    // state[16] reads 30 after the greeting; damage of health minus 40 leaves exactly 40, which
    // runs the low-health handler, hands over the gem and sets state[16] to 0.
    guardian.takeDamage(guardian.attributes[0] - 40, player);
    assertTrue(readBox().startsWith("Enough!"));
    assertTrue("the gem", player.findSlot(5) >= 0);
    assertEquals(0, guardian.state[16]);
    waitFor("the countdown", () -> WorldMap.boxOpen);
    assertTrue(readBox().startsWith("I am not finished"));
    assertEquals("revived", guardian.attributes[17], guardian.attributes[0]);
  }
}
