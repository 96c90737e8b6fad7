package game.battle;

/**
 * A skill's effect unit, placed by Unit.spawnUnit. It plays its animation, moves ahead when the
 * skill has a speed (column 6 of the skill table), hurts through attackTargets while its frame
 * has a strike box, and leaves the world when its animation is done or, for summonType 14, when
 * timer 14 passes duration.
 */
final class Summon extends Unit {
  int damage;
  int duration;
  int summonType;
  private int skill;
  private final boolean byPlayer;

  Summon(WorldMap world, int statCount, int stateCount, boolean byPlayer) {
    super(world, statCount, stateCount);
    this.byPlayer = byPlayer;
  }

  void loadSkill(int skill) {
    this.skill = skill;
  }

  boolean update(int key) {
    boolean done = true;
    if (this.stats[5] >= 0) {
      done = false;
      int delay = (this.typeCode & 0xf) * this.animRate;
      if (delay < 2 || this.stats[3] % delay == 0) {
        if (this.stats[9] + 1 < this.frames[this.stats[5]].length)
          this.stats[9]++;
        else {
          this.stats[9] = 0;
          done = true;
        }
        this.loadFrame(this.stats[5], this.stats[9]);
        this.world.redrawFlags |= 5;
      }
      this.stats[3]++;
      int speed = TowerScreen.skills[this.skill][6];
      if (speed > 0) {
        short[] step = this.world.projectStep(this.stats[0], this.stats[1], speed, this.state[8]);
        // A blocked step ends the flight.
        done |= step[0] == this.stats[0] && step[1] == this.stats[1];
        this.stats[0] = step[0];
        this.stats[1] = step[1];
        short[] tile = this.world.pixelToTile(step[0], step[1], null, true);
        this.state[0] = (byte) tile[0];
        this.state[1] = (byte) tile[1];
      }
      if (this.strikeX2 != 0 && this.strikeY2 != 0)
        this.attackTargets(this.byPlayer, this.damage, this.skill);
    }
    if (this.summonType == 14 ? Timers.elapsed(14) > this.duration : done) {
      this.world.effects.removeElement(this);
      this.world.sprites.removeElement(this);
    }
    return false;
  }
}
