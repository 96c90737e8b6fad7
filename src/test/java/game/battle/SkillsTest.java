/*
 * Casts each skill in one shared field game, in name order, so mana, cooldowns, upgrades and enemy
 * positions carry from test to test. Keys 49, 51, 55 and 57 are the characters '1', '3', '7' and
 * '9'. cast waits until the player is idle and the skill's private cooldown flag is clear before
 * holding the key. awaitPlaying closes boxes while it waits, so kill messages do not pause the
 * world.
 */
package game.battle;

import static game.battle.Emulator.*;
import static org.junit.Assert.*;

import game.battle.Emulator.Check;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The six cast skills, their refusals and enemy casts in the headless emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsTest {
  static WorldMap world;
  static TowerScreen player;

  @BeforeClass
  public static void start() {
    world = newGame();
    player = world.player;
    holdUntil(RIGHT, "the field", () -> world.flagVar(2, 0, false) == 1);
    for (int i = 0; i < world.npcs.size(); i++)
      ((Unit) world.npcs.elementAt(i)).state[10] = 100;
  }

  /**
   * n is an npcs index, so the same helper also places the skeleton; dx counts tiles to the right
   * of the player.
   */
  static Unit slime(int n, int dx) {
    Unit u = (Unit) world.npcs.elementAt(n);
    u.setPosition(player.state[0] + dx, player.state[1], true);
    u.setAction(3, 0);
    u.state[10] = 100;
    return u;
  }

  /** Every enemy but the one kept falls (hidden, out of the way). */
  static void clearField(Unit kept) {
    for (int i = 0; i < world.npcs.size(); i++) {
      Unit u = (Unit) world.npcs.elementAt(i);
      // Units without attributes are skipped; passing null as kept makes every enemy fall.
      if (u != kept && u.attributes != null)
        u.die();
    }
  }

  /** Casts with the key once the player is idle and the skill has cooled down. */
  static void cast(int key, int skill) {
    waitFor("idle", () -> player.state[9] < 2 && !((boolean[]) field(player, "active"))[skill]);
    hold(key, 100);
  }

  /** Waits while closing the kill messages that pause the world. */
  static void awaitPlaying(String what, Check check) {
    waitFor(what, () -> {
      if (WorldMap.boxOpen)
        closeBox();
      return check.ok();
    });
  }

  @Test
  public void a_blastHurtsAroundHimForManaAndCoolsDown() {
    Unit slime = slime(1, 1);
    int mana = player.getStat(1);
    cast(49, 0);
    assertEquals(mana - player.costs[0][0], player.getStat(1));
    assertTrue(((boolean[]) field(player, "active"))[0]);
    assertTrue(world.effects.elementAt(0) instanceof Summon);
    // Assumes the slime starts at 30 health and takes exactly skillValues[0][0][0] from the blast.
    waitFor("the blast", () -> slime.attributes[0] == 30 - player.skillValues[0][0][0]);
    waitFor("the blast to end", () -> world.effects.isEmpty());
  }

  @Test
  public void b_aMissileFliesWhereHeFaces() {
    Unit slime = slime(2, 3);
    cast(51, 3);
    Summon missile = (Summon) world.effects.elementAt(0);
    int x = missile.stats[0];
    // The missile must move more than 16 pixels from where it spawned, and its hit must remove
    // between 12 and 18 health.
    waitFor("the flight", () -> missile.stats[0] > x + 16);
    waitFor("the hit", () -> slime.attributes[0] < 30);
    assertTrue(30 - slime.attributes[0] >= 12 && 30 - slime.attributes[0] <= 18);
  }

  @Test
  public void c_rageRaisesAttackAndTakesExactlyThatBack() {
    int attack = player.getStat(2);
    cast(55, 1);
    assertTrue(player.enraged);
    // Rage adds attack * value / 100 in integer arithmetic: attack 17 and value 30 give 17 + 5 =
    // 22, and ending the rage must restore exactly 17.
    assertEquals(attack + attack * player.skillValues[1][0][0] / 100, player.getStat(2));
    assertTrue(player.statuses.contains(Integer.valueOf(1)));
    waitFor("the rage to end", () -> !player.enraged);
    assertEquals(attack, player.getStat(2));
    assertFalse(player.statuses.contains(Integer.valueOf(1)));
  }

  @Test
  public void d_reflectReturnsBlowsAndDrainsManaUntilSwitchedOff() {
    player.adjustStat(100, 1);
    cast(57, 4);
    assertTrue(player.reflecting);
    int mana = player.getStat(1);
    waitFor("the drain", () -> player.getStat(1) < mana);
    Unit slime = slime(3, 1);
    // With state[10] = 0 and full health, the slime attacks so that a blow can come back;
    // afterwards it goes to state[2], state[3] and is held again.
    slime.state[10] = 0;
    slime.attributes[0] = 30;
    waitFor("a blow returned", () -> slime.attributes[0] < 30);
    slime.setPosition(slime.state[2], slime.state[3], true);
    slime.state[10] = 100;
    if (WorldMap.boxOpen)
      closeBox();
    cast(57, 4);
    assertFalse(player.reflecting);
    assertFalse(player.statuses.contains(Integer.valueOf(0)));
  }

  @Test
  public void e_refusalsForCoolingNoManaAndNotLearned() {
    clearField(null);
    // A second press right after the first cast hits the cooldown and shows text (21, 2). An empty
    // mana pool shows (21, 1). Binding hotkey 0 to skill 2, which is not yet learned, shows (21,
    // 14).
    cast(49, 0);
    waitFor("idle", () -> player.state[9] < 2);
    hold(49, 100);
    assertEquals(Main.canvas.getText(21, 2), readBox());
    waitFor("the cooldown", () -> !((boolean[]) field(player, "active"))[0]);
    player.adjustStat(-player.getStat(1), 1);
    waitFor("idle", () -> player.state[9] < 2);
    hold(49, 100);
    assertEquals(Main.canvas.getText(21, 1), readBox());
    player.adjustStat(100, 1);
    TowerScreen.setHotkey(0, 2);
    waitFor("idle", () -> player.state[9] < 2);
    hold(49, 100);
    assertEquals(Main.canvas.getText(21, 14), readBox());
  }

  @Test
  public void f_stunAndTheTimedSpiritAfterUpgrades() {
    // Four skill points pay for four upgrades, leaving 0; after them, key 49 casts skill 2, and
    // key 51 casts skill 5 once hotkey 1 is bound to it.
    player.adjustStat(4, 15);
    player.upgrade(0);
    player.upgrade(2);
    player.upgrade(3);
    player.upgrade(5);
    assertEquals(0, player.getStat(15));
    Unit skeleton = slime(6, 1);
    cast(49, 2);
    waitFor("the stun", () -> skeleton.state[9] == 6 && (Boolean) field(skeleton, "shielded"));
    TowerScreen.setHotkey(1, 5);
    cast(51, 5);
    Summon spirit = null;
    // The spirit is found by summonType 14. Its duration is skills[5][5] times 1000 (20 gives
    // 20000), and it is cut to 300 so that the spirit leaves soon.
    for (int i = 0; i < world.effects.size(); i++)
      if (((Summon) world.effects.elementAt(i)).summonType == 14)
        spirit = (Summon) world.effects.elementAt(i);
    assertNotNull(spirit);
    assertEquals(TowerScreen.skills[5][5] * 1000, spirit.duration);
    spirit.duration = 300;
    final Summon s = spirit;
    awaitPlaying("the spirit to leave", () -> !world.effects.contains(s) && !world.sprites.contains(s));
  }

  @Test
  public void g_enemiesCastFromTheirList() {
    Unit skeleton = (Unit) world.npcs.elementAt(5);
    clearField(skeleton);
    skeleton.setPosition(player.state[0] + 1, player.state[1], true);
    skeleton.setAction(3, 0);
    skeleton.state[10] = 0;
    skeleton.attributes[15] = 100;
    // A cast counts once any effect exists while the player's state[9] is below 7.
    awaitPlaying("an enemy cast", () -> world.effects.size() > 0 && player.state[9] < 7);
  }
}
