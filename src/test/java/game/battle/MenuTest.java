/*
 * Plays through a new game in the headless emulator and its in-game menu: continue without a save,
 * opening and closing the menu, stat points, skills, items and gems, potion hotkeys, the world
 * map, save and continue, and new game over a save. The tests run in name order, and a_ sets world
 * and player. Later tests build on what earlier ones leave, such as the potions bound in e_ that
 * f_ drinks, or the save h_ makes that i_ overwrites. world.flagVar(0, 0, false) is read as the
 * menu page: 0 when closed, 7 for the in-game menu.
 */
package game.battle;

import static game.battle.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, continue, quick items, the in-game menu, its pages and save in the headless emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  /**
   * Set by a_ once the start map loads; a test that ran before it would see null.
   */
  static GameCanvas canvas;
  static WorldMap world;
  static TowerScreen player;

  @BeforeClass
  public static void start() {
    canvas = Emulator.start();
    // Stops at the main menu, unlike Emulator.newGame, so a_ can try Continue first.
    waitFor("the logo", () -> LogoScreen.ready);
    press(RIGHT_SOFT);
    waitFor("the main menu", () -> state() == 100);
  }

  /** Opens the in-game menu and picks its line n. */
  static void menu(int n) {
    press(LEFT_SOFT);
    // Page 7 confirms the menu opened; the DOWN presses then count lines from its first line.
    assertEquals(7, world.flagVar(0, 0, false));
    for (int i = 0; i < n; i++)
      press(DOWN);
    press(FIRE);
  }

  @Test
  public void a_continueWithoutASaveSaysSoThenNewGame() {
    press(DOWN);
    press(FIRE);
    assertEquals(canvas.getText(4, 2), boxText());
    closeBox();
    assertEquals(100, state());
    assertEquals("the box reset the selection", 0, canvas.menuOffset);
    press(FIRE);
    waitFor("the start map", () -> state() == 101 && canvas.gameState.tileMap != null);
    world = canvas.gameState;
    player = world.player;
  }

  @Test
  public void b_leftSoftOpensTheMenuWithTimersPausedAndBackResumes() {
    press(LEFT_SOFT);
    assertEquals(7, world.flagVar(0, 0, false));
    // Timers.elapsed(16) staying equal over 200 ms proves the timers stop while the menu is open.
    long t = Timers.elapsed(16);
    sleep(200);
    assertEquals("paused", t, Timers.elapsed(16));
    press(DOWN);
    assertEquals(1, world.actionIndex);
    press(RIGHT_SOFT);
    assertEquals(0, world.flagVar(0, 0, false));
    sleep(100);
    assertTrue("running again", Timers.elapsed(16) > t);
  }

  @Test
  public void c_statusPointsGoIntoStatsFiveToEight() {
    menu(1);
    assertEquals(8, world.flagVar(0, 0, false));
    int points = player.getStat(9), maxHealth = player.getStat(19), vitality = player.getStat(5);
    int strength = player.getStat(7), attack = player.getStat(2);
    press(FIRE);
    assertEquals(vitality + 1, player.getStat(5));
    assertEquals(maxHealth + 10, player.getStat(19));
    press(DOWN);
    press(DOWN);
    press(FIRE);
    assertEquals(strength + 1, player.getStat(7));
    assertEquals(attack + 2, player.getStat(2));
    assertEquals(points - 2, player.getStat(9));
    // The first right soft returns from page 8 to the menu, and the second closes the menu.
    press(RIGHT_SOFT);
    assertEquals(7, world.flagVar(0, 0, false));
    press(RIGHT_SOFT);
  }

  @Test
  public void d_skillsPageUpgradesRefusesAndBinds() {
    menu(2);
    assertEquals(2, world.uiMode);
    press(FIRE);
    // With no skill points, the first upgrade is refused with text (21, 3).
    assertEquals(canvas.getText(21, 3), boxText());
    closeBox();
    // Raising stat 4 by attributes[21] + 600 yields at least two points in stat 15 for the
    // upgrades below.
    player.adjustStat(player.attributes[21] + 600, 4);
    int points = player.getStat(15);
    assertTrue(points >= 2);
    press(FIRE);
    assertEquals("blast rank 2", 2, TowerScreen.skills[0][2]);
    for (int i = 0; i < 5; i++)
      press(DOWN);
    press(FIRE);
    assertEquals(canvas.getText(21, 5), boxText());
    closeBox();
    press(UP);
    press(UP);
    press(UP);
    press(FIRE);
    assertEquals("stun learned after blast 2", 1, TowerScreen.skills[2][2]);
    // 57 is the 9 key. It binds the skill under the cursor into hotkeys[3], first 2 and then 0,
    // and the second binding also clears 0 from hotkeys[0].
    press(57);
    assertEquals(2, TowerScreen.hotkeys[3]);
    press(UP);
    press(UP);
    press(57);
    assertEquals("rebinding moves blast from key 1 to key 9", 0, TowerScreen.hotkeys[3]);
    assertEquals(-1, TowerScreen.hotkeys[0]);
    // With the rank forced to 7 and one point put into stat 15, the upgrade is refused with text
    // (21, 4); the rank is then set back to 2.
    TowerScreen.skills[0][2] = 7;
    player.adjustStat(1, 15);
    press(FIRE);
    assertEquals(canvas.getText(21, 4), boxText());
    closeBox();
    TowerScreen.skills[0][2] = 2;
    press(RIGHT_SOFT);
    assertEquals(0, world.uiMode);
    press(RIGHT_SOFT);
  }

  @Test
  public void e_itemsPageEquipsBothWaysGemsAndBinds() {
    player.addItem(2, 1);
    player.addItem(6, 1);
    player.addItem(7, 1);
    player.addItem(5, 1);
    menu(3);
    assertEquals(3, world.uiMode);
    int attack = player.getStat(2);
    press(DOWN);
    // The bag's slot 0 sits at subCursor 6, while subCursor 0 is the equipped weapon.
    assertEquals("bag slot 0", 6, world.subCursor);
    press(FIRE);
    assertEquals(4, world.uiMode);
    press(DOWN);
    press(FIRE);
    assertEquals("long sword on", 2, player.equipment[0][0]);
    assertEquals("short sword back in the bag", 1, player.slots[0][0]);
    // Worked example: with attack A, swapping sword 6 for sword 12 plus strength 1 expects A - 6 +
    // 12 + 2.
    assertEquals("sword 6 off, sword 12 and strength 1 on", attack - 6 + 12 + 2, player.getStat(2));
    press(FIRE);
    press(DOWN);
    press(FIRE);
    assertEquals("and back", attack, player.getStat(2));
    // Each RIGHT, FIRE, DOWN presses, FIRE sequence binds a bag item: item 1 to hotkeys[4] for the
    // * key, then item 2 to hotkeys[5] for #.
    press(RIGHT);
    press(FIRE);
    press(DOWN);
    press(DOWN);
    press(DOWN);
    press(FIRE);
    assertEquals("health potion bound to *", 1, TowerScreen.hotkeys[4]);
    press(RIGHT);
    press(FIRE);
    for (int i = 0; i < 4; i++)
      press(DOWN);
    press(FIRE);
    assertEquals("mana potion bound to #", 2, TowerScreen.hotkeys[5]);
    press(UP);
    // Two LEFT presses bring the cursor back to the equipped weapon, where FIRE then sets gem 5
    // into equipment[0][1] and takes it out of the bag.
    press(LEFT);
    press(LEFT);
    assertEquals("the equipped weapon", 0, world.subCursor);
    int defense = player.getStat(3);
    press(FIRE);
    press(DOWN);
    press(DOWN);
    press(FIRE);
    assertEquals("the gem is set", 5, player.equipment[0][1]);
    assertEquals(-1, player.findSlot(5));
    // the red gem: strength 1 (attack 2, defense 1) and power 2 on both
    assertEquals(attack + 4, player.getStat(2));
    assertEquals(defense + 3, player.getStat(3));
    press(RIGHT_SOFT);
    press(RIGHT_SOFT);
    assertEquals(0, world.flagVar(0, 0, false));
  }

  @Test
  public void f_starAndHashDrinkTheBoundPotions() {
    // Lowering health by 50 and mana by 30 first leaves room for the potions' +40 and +30.
    player.adjustStat(-50, 0);
    player.adjustStat(-30, 1);
    int hp = player.getStat(0), mp = player.getStat(1);
    // 42 and 35 are the MIDP key codes of * and #; drinking the potion empties its slot, which
    // resets the binding to -1.
    hold(42, 100);
    assertEquals(hp + 40, player.getStat(0));
    assertEquals("a used-up slot unbinds", -1, TowerScreen.hotkeys[4]);
    hold(35, 100);
    assertEquals(mp + 30, player.getStat(1));
    assertEquals(-1, TowerScreen.hotkeys[5]);
  }

  @Test
  public void g_theWorldMapShowsWhereHeIs() {
    menu(4);
    assertEquals(13, world.flagVar(0, 0, false));
    assertEquals(0, world.worldMapPage);
    assertEquals(0, world.worldMapMarker);
    // RIGHT moves to page 1, and a second RIGHT goes back to page 0.
    press(RIGHT);
    assertEquals("the field's page", 1, world.worldMapPage);
    press(RIGHT);
    assertEquals(0, world.worldMapPage);
    press(RIGHT_SOFT);
    assertEquals(7, world.flagVar(0, 0, false));
    press(RIGHT_SOFT);
  }

  @Test
  public void h_saveThenContinueRestoresMapPlacePlayerAndQuests() {
    // Walks right until flagVar(2, 0, false) reads 1, so continue has to restore a map other than
    // the start map.
    holdUntil(RIGHT, "the field", () -> world.flagVar(2, 0, false) == 1);
    player.setQuestFlag(1, 0, 1, 0);
    world.scriptState(0, 1, 2, true);
    // stats[0], gold (stat 10) and level (stat 11) are snapshotted here and compared after
    // continuing.
    int x = player.stats[0], gold = player.getStat(10), level = player.getStat(11);
    menu(5);
    assertEquals(canvas.getText(21, 7), boxText());
    closeBox();
    assertEquals("the menu stays open", 7, world.flagVar(0, 0, false));
    press(DOWN);
    press(FIRE);
    waitFor("the main menu", () -> state() == 100);
    press(DOWN);
    press(FIRE);
    waitFor("the game", () -> state() == 101);
    // Waiting for loadPercent to reach 0 or below makes sure loading is done before the checks.
    waitFor("the loading bar to go", () -> ((Byte) field(canvas, "loadPercent")) <= 0);
    assertEquals(1, world.flagVar(2, 0, false));
    assertEquals(x, player.stats[0]);
    assertEquals(gold, player.getStat(10));
    assertEquals(level, player.getStat(11));
    // Maps weapon 1 to 2, so either sword that e_ may have left equipped passes.
    assertEquals(2, player.equipment[0][0] == 1 ? 2 : player.equipment[0][0]);
    assertEquals(5, player.equipment[0][1]);
    assertEquals(1, TowerScreen.activeQuest);
    // The script state set to 2 above has to come back from the save.
    assertEquals(2, world.scriptState(0, 1, 0, false));
  }

  @Test
  public void i_newGameAsksBeforeOverwritingTheSave() {
    menu(6);
    waitFor("the main menu", () -> state() == 100);
    // FIRE on New game while a save exists asks first with text (4, 7); right soft declines and
    // keeps the save.
    press(FIRE);
    assertEquals(canvas.getText(4, 7), boxText());
    press(RIGHT_SOFT);
    waitFor("the box to close", () -> !WorldMap.boxOpen);
    assertEquals(100, state());
    assertTrue(world.hasSave());
    press(FIRE);
    boxText();
    // Left soft accepts, so the new game starts on map 0 and the save is gone.
    press(LEFT_SOFT);
    waitFor("the new game on the start map", () -> state() == 101 && world.tileMap != null
        && world.flagVar(2, 0, false) == 0);
    assertFalse(world.hasSave());
  }
}
