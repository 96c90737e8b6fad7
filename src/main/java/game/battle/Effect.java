package game.battle;

import java.util.Vector;

/**
 * A running script event: the handler of event in script for the script's state. cursor is the
 * next op in the script, -1 before the handler is found and the script's length once it ended.
 * dialog shows the dialog header over its lines.
 */
final class Effect {
  final int script;
  final int event;
  final int state;
  final Unit unit;
  final boolean dialog;
  int cursor = -1;
  Vector walkers = new Vector();

  Effect(int script, int event, int state, Unit unit) {
    this(script, event, state, unit, true);
  }

  Effect(int script, int event, int state, Unit unit, boolean dialog) {
    this.script = script;
    this.event = event;
    this.state = state;
    this.unit = unit;
    this.dialog = dialog;
  }
}
