/*
 * Plays one shared game from the village start through walking, walls, the door, melee, crits,
 * loot, enemy attacks, levelling and death. Tests run in name order because each continues from
 * the world the previous one left. enemyBeside picks the first live field enemy of a row and parks
 * it next to the player. The death test ends the game, clearing the tile map and returning to the
 * main menu, so it has to run last.
 */
package game.battle;

import static game.battle.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, walking, fighting, growth and death in the headless emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
  static WorldMap world;
  static TowerScreen player;

  @BeforeClass
  public static void start() {
    world = newGame();
    player = world.player;
  }

  /** A field enemy placed beside the player, resting so that it stays. */
  static Unit enemyBeside(int row, int dx) {
    // A unit qualifies with state[18] equal to the row, non-null attributes and stats[5] >= 0,
    // which turns false once a death animation ends; when none qualifies, an AssertionError names
    // the row.
    for (int i = 0; i < world.npcs.size(); i++) {
      Unit u = (Unit) world.npcs.elementAt(i);
      if (u.state[18] == row && u.attributes != null && u.stats[5] >= 0) {
        u.setPosition(player.state[0] + dx, player.state[1], true);
        u.setAction(dx > 0 ? 3 : 1, 0);
        return u;
      }
    }
    throw new AssertionError("no enemy of row " + row);
  }

  @Test
  public void a_newGamePlacesThePlayerOnTheStartMapWithTheHud() {
    assertEquals("Village", world.title);
    assertTrue("no loading bar", ((Byte) field(Main.canvas, "loadPercent")) <= 0);
    assertEquals(0, world.flagVar(2, 0, false));
    assertEquals(9, player.state[0]);
    assertEquals(10, player.state[1]);
    assertTrue(WorldMap.isOnStartMap());
    assertEquals("the elder and the door", 2, world.npcs.size());
    assertTrue(world.sprites.contains(player));
    // Timer 16 measures the grace period; the chase test later expects it past 5000 ms when an
    // enemy hits.
    assertTrue("grace time running", Timers.elapsed(16) < 5000);
    // camera[6] is added to the player's pixel x, so centred means the sum equals half the screen
    // width.
    assertEquals("player centred", GameCanvas.screenWidth / 2, player.stats[0] + world.camera[6]);
    assertEquals(player.attributes[19], player.getStat(0));
    assertNotNull(world.hudLayout);
    assertTrue(Main.canvas.digitSprites.size() == 2 && Main.canvas.stageSprites.size() == 2);
    // Builds a one-cell set: a name, the descriptor 32 << 24 | 1 with 32 in the top byte, a name
    // slot and the data word. Reading cell 0 must return 0x12345678 with its high bits intact.
    java.util.Vector<Object> set = new java.util.Vector<Object>();
    set.addElement(new String[] { "gold" });
    set.addElement(new int[] { 32 << 24 | 1 });
    set.addElement(new String[1]);
    set.addElement(new int[] { 0x12345678 });
    assertEquals("a 32-bit cell keeps all its bits", 0x12345678, GameCanvas.readCellBits(set, 0, 0, 0, null, false));
  }

  @Test
  public void b_aTapTurnsHoldingWalksAndTheCameraFollows() {
    int y = player.stats[1];
    holdUntil(UP, "the turn", () -> player.state[8] == 2);
    assertEquals("a tap only turns", 10, player.state[1]);
    assertTrue(y - player.stats[1] <= 3);
    int x = player.stats[0];
    short cam = world.camera[6];
    holdUntil(LEFT, "a walk to the left", () -> player.state[0] <= 7);
    assertTrue(player.stats[0] < x);
    assertTrue("the camera follows", world.camera[6] > cam);
  }

  @Test
  public void c_wallsStopHimAndTheCameraStopsAtTheEdge() {
    // Tile column 1 with pixel x at most 24 is against the west wall; holding LEFT for another 400
    // ms must not take him below 23 pixels.
    holdUntil(LEFT, "the west wall", () -> player.state[0] == 1 && player.stats[0] <= 24);
    hold(LEFT, 400);
    assertEquals(1, player.state[0]);
    assertTrue("no step into the wall tile", player.stats[0] >= 16 + 7);
    assertEquals("camera clamped at the map edge", world.viewBounds[0], world.camera[6]);
    short[] here = { player.stats[0], player.stats[1] };
    short[] step = world.projectStep(here[0], here[1], 6, 3);
    assertArrayEquals("a step toward a blocked tile stays", here, step);
  }

  @Test
  public void d_theDoorLeadsToTheFieldWhereEnemiesStopHim() {
    Unit elder = (Unit) world.npcs.elementAt(0);
    elder.setPosition(6, 7, true);
    elder.state[10] = 100;
    holdUntil(RIGHT, "the field", () -> world.flagVar(2, 0, false) == 1);
    assertFalse(WorldMap.isOnStartMap());
    assertEquals(1, player.state[0]);
    Unit slime = enemyBeside(0, 1);
    slime.state[10] = 100;
    int x = player.stats[0];
    hold(RIGHT, 400);
    assertEquals("the slime blocks the way", x, player.stats[0]);
    // The slime must be the target found in an 8 by 8 box 6 pixels right of the player.
    assertSame(slime, world.findTargetAt(x + 6, player.stats[1], 8, 8, player, true));
    slime.state[10] = 0;
  }

  @Test
  public void e_fireHitsWithNumbersAndAKillGivesGoldAndExperience() {
    Unit slime = enemyBeside(0, 1);
    int gold = player.getStat(10), xp = player.getStat(4), kills = TowerScreen.killCounts[0];
    holdUntil(FIRE, "a hit", () -> slime.attributes[0] < 30);
    assertEquals("hit reaction", 2, slime.state[9]);
    assertTrue("a floating number", ((java.util.Vector<?>) field(slime, "effects")).size() > 0);
    assertTrue("health bar shown", slime.state[12] > 0);
    // Each round puts the slime back beside the player and copies its health into hp, an
    // effectively final local the lambda can read, until the health reaches 0.
    while (slime.attributes[0] > 0) {
      int hp = slime.attributes[0];
      enemyBeside(0, 1);
      holdUntil(FIRE, "another hit", () -> slime.attributes[0] < hp);
    }
    // Closes the kill message; this enemy pays 5 gold and 30 experience.
    closeBox();
    assertEquals(gold + 5, player.getStat(10));
    assertEquals(xp + 30, player.getStat(4));
    assertEquals(kills + 1, TowerScreen.killCounts[0]);
    waitFor("the death animation to end", () -> slime.stats[5] < 0);
  }

  @Test
  public void ea_oneSwingHitsEachOverlappingEnemyWithThePlayersPower() {
    Unit[] two = new Unit[2];
    int[] home = new int[4], hp = new int[2];
    // Walks npcs backwards and takes the last two live row-0 enemies, saving their tiles and
    // health so both can be stacked on the tile right of the player and put back afterwards.
    for (int i = world.npcs.size() - 1, n = 0; n < 2; i--) {
      Unit u = (Unit) world.npcs.elementAt(i);
      if (u.state[18] == 0 && u.attributes != null && u.stats[5] >= 0) {
        home[2 * n] = u.state[0];
        home[2 * n + 1] = u.state[1];
        hp[n] = u.attributes[0];
        u.setPosition(player.state[0] + 1, player.state[1], true);
        two[n++] = u;
      }
    }
    waitFor("both in the sprite list", () -> world.sprites.contains(two[0]) && world.sprites.contains(two[1]));
    Main.canvas.keyPressed('0'); // the help overlay holds the game loop, so the swing below is the only one
    sleep(100);
    // Stat 13 raised by 10000 is the same boost the crit test uses; setAction(1, 3), the frame
    // load and attackTargets make one swing, and each change is undone after it.
    player.adjustStat(10000, 13);
    player.setAction(1, 3);
    player.loadFrame(player.stats[5], 1);
    player.attackTargets(true, -1, -1);
    player.adjustStat(-10000, 13);
    player.setAction(1, 0);
    for (int n = 0; n < 2; n++)
      two[n].setPosition(home[2 * n], home[2 * n + 1], true);
    Main.canvas.keyPressed('0');
    for (int n = 0; n < 2; n++) {
      int dealt = hp[n] - two[n].attributes[0];
      // Both enemies must take crit damage from the same swing; with power 10 the window runs from
      // 2 * 5 = 10 to 2 * 9 = 18.
      assertTrue("crit damage " + dealt, dealt >= 2 * (player.getStat(2) - 4 - 1) && dealt <= 2 * (player.getStat(2) - 1));
    }
  }

  @Test
  public void f_critsDoubleTheDamageAndShakeTheScreen() {
    Unit slime = enemyBeside(0, 1);
    player.adjustStat(10000, 13);
    int before = slime.attributes[0];
    holdUntil(FIRE, "a hit", () -> slime.attributes[0] < before);
    player.adjustStat(-10000, 13);
    int dealt = before - slime.attributes[0];
    // power - roll(weapon 2..6) - defence 1, doubled
    assertTrue("crit damage " + dealt, dealt >= 2 * (player.getStat(2) - 4 - 1) && dealt <= 2 * (player.getStat(2) - 1));
    assertEquals(1, slime.stats[8]);
    assertTrue(world.shakeTicks > 0 || world.shakeDx != 0);
  }

  @Test
  public void g_walkingOntoLootPicksItUpUnlessTheBagIsFull() {
    // A Projectile of kind 6 lies one tile below the player; stepping onto it moves it from
    // groundItems into the bag.
    Projectile potion = new Projectile(world, 0, 0, 6);
    potion.setPosition(player.state[0], player.state[1] + 1, true);
    world.groundItems.addElement(potion);
    holdUntil(DOWN, "the pick-up", () -> !world.groundItems.contains(potion));
    assertTrue(player.findSlot(6) >= 0);
    // Empty slots are filled with item 3 so that no slot is free; the loop after the check empties
    // every slot holding 3.
    for (int i = 0; i < TowerScreen.slotCount; i++)
      if (player.slots[i][0] == 0)
        player.slots[i][0] = 3;
    Projectile gem = new Projectile(world, 0, 0, 5);
    // The gem lies two tiles up, so holding UP reaches it; it stays on the ground once the
    // full-bag box opens.
    gem.setPosition(player.state[0], player.state[1] - 2, true);
    world.groundItems.addElement(gem);
    holdUntil(UP, "the full bag message", () -> WorldMap.boxOpen);
    assertEquals("Your bag is full.", ((String[]) field(Main.canvas, "wrappedLines"))[0]);
    closeBox();
    assertTrue(world.groundItems.contains(gem));
    for (int i = 0; i < TowerScreen.slotCount; i++)
      if (player.slots[i][0] == 3)
        player.slots[i][0] = 0;
  }

  @Test
  public void h_enemiesChaseAndHitAfterTheGraceTime() {
    // Three tiles away and with state[10] = 0, the slime must close to within two tiles and land a
    // hit after timer 16 passes 5000 ms.
    Unit slime = enemyBeside(0, 3);
    slime.state[10] = 0;
    int hp = player.getStat(0);
    waitFor("an enemy hit", () -> player.getStat(0) < hp);
    assertTrue(Timers.elapsed(16) > 5000);
    assertTrue("it came close", Math.abs(slime.state[0] - player.state[0]) <= 2);
  }

  @Test
  public void i_experienceLevelsUpHealsAndRegenerates() {
    for (int i = 0; i < world.npcs.size(); i++)
      if (((Unit) world.npcs.elementAt(i)).attributes != null)
        ((Unit) world.npcs.elementAt(i)).die();
    if (WorldMap.boxOpen)
      closeBox();
    int level = player.getStat(11), points = player.getStat(9), skills = player.getStat(15);
    // Losing 20 health first makes the full heal visible; adding attributes[21] experience reaches
    // the next level.
    player.adjustStat(-20, 0);
    player.adjustStat(player.attributes[21], 4);
    assertEquals(level + 1, player.getStat(11));
    assertEquals(points + 3, player.getStat(9));
    assertEquals(skills + 1, player.getStat(15));
    assertEquals("full heal", player.attributes[19], player.getStat(0));
    assertTrue("level-up animation", player.levelUpPending);
    player.adjustStat(-50, 0);
    int hp = player.getStat(0);
    waitFor("regeneration", () -> player.getStat(0) > hp);
    // One regeneration step adds 5% of maximum health, rounded down: a maximum of 130 gives 6.
    assertEquals(hp + player.attributes[19] * 5 / 100, player.getStat(0));
  }

  @Test
  public void j_deathShowsTheBoxThenTheMainMenu() {
    player.adjustStat(-player.getStat(0), 0);
    waitFor("the death box", () -> WorldMap.boxOpen);
    assertEquals(Main.canvas.getText(4, 15).substring(0, 8), ((String[]) field(Main.canvas, "wrappedLines"))[0].substring(0, 8));
    press(FIRE);
    waitFor("the main menu", () -> state() == 100);
    assertNull(world.tileMap);
    assertEquals("the menu sprites are back", 2, Main.canvas.titleSprites.size());
  }
}
