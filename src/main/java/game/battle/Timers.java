package game.battle;

/**
 * Millisecond timers: 0-12 the skills, 14 the summon, 15 the rage, 16 the grace time after a map is
 * entered. A paused timer stands still until it is resumed.
 */
final class Timers {
  private static final long[] started = new long[18];
  private static final long[] pausedAt = new long[18];

  static long elapsed(int i) {
    return (pausedAt[i] != 0 ? pausedAt[i] : System.currentTimeMillis()) - started[i];
  }

  static void restart(int i) {
    started[i] = System.currentTimeMillis();
    pausedAt[i] = 0;
  }

  static void pause(int i) {
    if (pausedAt[i] == 0)
      pausedAt[i] = System.currentTimeMillis();
  }

  static void resume(int i) {
    if (pausedAt[i] != 0) {
      started[i] += System.currentTimeMillis() - pausedAt[i];
      pausedAt[i] = 0;
    }
  }
}
