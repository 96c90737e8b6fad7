/*
 * Drives a character controlled by key input: its attributes, inventory slots, equipment, skills,
 * quest flags and hotkeys, along with its per-tick behaviour, save format and HUD drawing.
 * loadStartRow builds everything from one row of the level table and from the skill table.
 * adjustStat is the single path for stat changes: it cascades primary stats into derived ones and
 * handles experience and level-ups. Each tick, update(int) advances animation, movement and
 * attacks and passes keys to onMove, while update() handles regeneration, skill timeouts and quest
 * progress. The quest indices, skill rows, hotkeys, kill counters and slot count are static, so
 * every instance shares them, and save and load must handle the same fields in the same order.
 */
package game.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Builds on the inherited Unit arrays. attributes holds the 23 character values that getStat reads
 * and adjustStat changes. stats holds position, tick counters and frame indices. state holds tile,
 * direction and action codes.
 */
public final class TowerScreen extends Unit {

    /**
     * Taken from world.canvas in the constructor before loadStartRow runs, because loading reads
     * the canvas tables through it.
     */
    private GameCanvas canvas;
    /**
     * One row per quest, indexed like the quest table; isQuestTaken reads bit 0 of byte 0 and
     * isQuestReady reads bit 1, and setQuestFlag is the method here that changes single bits.
     */
    public byte[][] quests;
    /**
     * Index of the quest whose goals update() re-checks each tick, or -1 for none; setQuestFlag
     * sets it when bit 0 is set and clears it when bit 0 is cleared.
     */
    static int activeQuest = -1;
    /**
     * Quest whose flag byte updateQuestMarkers copies to matching NPCs; unlike activeQuest, it
     * stays set when the quest's bit 0 is cleared.
     */
    private static int markedQuest = -1;
    /**
     * Capacity of slots: eight rows of seven, 56 entries.
     */
    private static int maxSlots = 8 * 7;
    /**
     * Number of slots in use; every inventory search and fill loop stops at it, while save, load
     * and getItemsOfType walk the whole slots array.
     */
    static int slotCount = maxSlots;
    /**
     * Each row is item id (0 for empty), stack count and attached gem id; compact treats a count
     * of 0 as empty.
     */
    public short[][] slots = new short[maxSlots][3];
    /**
     * Each row is item id and attached gem id, loaded from the six columns before the last two of
     * the level row; row 0 supplies the damage range read by getDamagePenalty.
     */
    public short[][] equipment = new short[6][2];
    /**
     * Two strings per skill, read from skill table columns 0 and 9.
     */
    public String[][] names;
    /**
     * Eight ints per skill: [0] prerequisite skill or -1, [1] rank needed in it, [2] current rank
     * (0 means not learned), [3] value passed to spawnUnit, [4] seconds the skill stays active,
     * [5] seconds used for the enrage and summon durations, [6] column 6, [7] growth mode for
     * skillValues.
     */
    public static int[][] skills;
    /**
     * Mana cost per skill per rank, indexed by rank minus 1.
     */
    public short[][] costs;
    /**
     * Per skill and rank, the values parsed from the template column; upgrade reads element 0, and
     * the enrage cast reads it as a percentage.
     */
    public short[][][] skillValues;
    /**
     * Per skill, true from a cast until skills[skill][4] seconds have passed on that skill's
     * timer; while it is set the skill cannot be cast again and paint shades its icon.
     */
    private boolean[] active;
    /**
     * Positions 0 to 3 hold skill indices for keys 1, 3, 7 and 9; positions 4 and 5 hold slot
     * indices used by '*' and '#'; -1 means unbound.
     */
    public static int[] hotkeys = {-1, -1, -1, -1, -1, -1};
    /**
     * Index 0 is the attack bonus added by the enrage skill and taken back when it ends, 5 is the
     * mana added every 15 ticks, and 6 is the percentage applied to stat 3 in getStat; load also
     * takes back indices 0, 1 and 5 before reading.
     */
    protected int[] bonuses = new int[7];
    /**
     * Set by every level change in adjustStat; paint(Graphics, short[]) plays the level-up sprite
     * while it is set and clears it at the end.
     */
    boolean levelUpPending = false;
    /**
     * One counter per row of the unit table, raised by countKill and compared by questGoalsMet.
     */
    static int[] killCounts;
    /**
     * Consecutive attack presses; setAction uses it modulo 3 to pick the attack row, and every
     * third press lunges.
     */
    private int comboCount;
    /**
     * Ticks spent outside the attack action; once it reaches three animation delays, comboCount
     * resets.
     */
    private int attackTicks;
    /**
     * Paints elapsed in the level-up animation, two per sprite frame.
     */
    private int levelUpFrame;

    /**
     * Starts at pixel position 0,0 with its counters cleared, then loads the character from level
     * table row 0.
     */
    public TowerScreen(WorldMap world) {
        super(world, 0, 0);
        this.comboCount = 0;
        this.attackTicks = 0;
        this.levelUpFrame = 0;
        this.canvas = world.canvas;
        this.loadStartRow(0);
    }

    /**
     * Rebuilds the whole character from one level-table row. The row's columns are, in order: one
     * value per attribute index, six equipment item ids, a skill rank string and a hotkey binding
     * string, with both strings made of '^'-separated pairs. The shared statics are reset too, so
     * calling this on any instance affects the others.
     */
    final void loadStartRow(int row) {
        activeQuest = -1;
        markedQuest = -1;
        // Keeps the current slot count and only recomputes the scroll row count.
        setSlotCount(slotCount);
        // Sized with the same (size - 2) / 2 row formula used for the quest and skill tables.
        killCounts = new int[(this.canvas.unitTable.size() - 2) / 2];
        this.slots = new short[maxSlots][3];
        this.equipment = new short[6][2];
        this.bonuses = new int[7];
        hotkeys = new int[]{-1, -1, -1, -1, -1, -1};
        // Each quest row holds three bytes: the flag bits, then the two values written by
        // setQuestGiver and matched in updateQuestMarkers.
        this.quests = new byte[(this.canvas.questTable.size() - 2) / 2][3];
        this.canvas.loadDataSet(0, this.canvas.levelTable);
        // The int array at element 1 gives the column count; the last eight columns are equipment
        // and the two strings, and the rest are attributes.
        int columns = ((int[])this.canvas.levelTable.elementAt(1)).length;

        // A fresh zeroed array, so every adjustStat below adds onto zero and cascades from a clean
        // start.
        this.attributes = new int[23];

        int i;
        // Columns 0 and 1 fill maxima 19 and 20 first. adjustStat clamps health to 19 and mana to
        // 20, so setting the current value while its maximum is still 0 would clamp it to 0. Other
        // columns cascade as usual; for example, column 5 adds ten times its value to stats 19 and
        // 0.
        for (i = 0; i < columns - this.equipment.length - 2; i++) {
            if (i == 0) {
                this.adjustStat(GameCanvas.readCellBits(this.canvas.levelTable, row, i, 0, null, false), 19, false);
            } else if (i == 1) {
                this.adjustStat(GameCanvas.readCellBits(this.canvas.levelTable, row, i, 0, null, false), 20, false);
            }

            this.adjustStat(GameCanvas.readCellBits(this.canvas.levelTable, row, i, 0, null, false), i, false);
        }

        // attributes[21] is the maximum of the experience bar in paint.
        this.attributes[21] = experienceForLevel(this.attributes[11]);
        this.attributes[22] = 0;

        // Equipment gem ids are still 0 from the fresh array, so applyItem adds only each item's
        // own stats.
        for (i = columns - this.equipment.length - 2; i < columns - 2; i++) {
            this.equipment[i - (columns - this.equipment.length - 2)][0] = (short)GameCanvas.readCellBits(this.canvas.levelTable, row, i, 0, null, false);
            this.applyItem(this.equipment[i - (columns - this.equipment.length - 2)][0], this.equipment[i - (columns - this.equipment.length - 2)][1], false);
        }

        // Data set 4 fills skillTable, which is emptied again once parsed.
        this.canvas.loadDataSet(4, this.canvas.skillTable);
        int skillCount = (this.canvas.skillTable.size() - 2) / 2;
        this.names = new String[skillCount][2];
        skills = new int[skillCount][8];
        this.costs = new short[skillCount][7];
        this.skillValues = new short[skillCount][7][];
        this.active = new boolean[skillCount];

        int j;
        for (int skill = 0; skill < skillCount; skill++) {
            String[] text = new String[]{""};
            GameCanvas.readCellBits(this.canvas.skillTable, skill, 0, 0, text, false);
            this.names[skill][0] = text[0];
            GameCanvas.readCellBits(this.canvas.skillTable, skill, 9, 0, text, false);
            this.names[skill][1] = text[0];
            GameCanvas.readCellBits(this.canvas.skillTable, skill, 1, 0, text, false);
            String[] parts;
            // Column 1 holds 'skill^rank' for a prerequisite; without it, [0] is -1 and [1] stays
            // 0, which upgrade treats as no requirement.
            if ((parts = GameCanvas.splitBy(text[0], '^')).length > 1) {
                skills[skill][0] = Integer.parseInt(parts[0]);
                skills[skill][1] = Integer.parseInt(parts[1]);
            } else {
                skills[skill][0] = -1;
            }

            // Column 2 is the starting rank, which the row's own rank string may replace below.
            skills[skill][2] = GameCanvas.readCellBits(this.canvas.skillTable, skill, 2, 0, null, false);
            skills[skill][3] = GameCanvas.readCellBits(this.canvas.skillTable, skill, 3, 0, null, false);
            skills[skill][4] = GameCanvas.readCellBits(this.canvas.skillTable, skill, 4, 0, null, false);
            skills[skill][5] = GameCanvas.readCellBits(this.canvas.skillTable, skill, 5, 0, null, false);
            skills[skill][6] = GameCanvas.readCellBits(this.canvas.skillTable, skill, 6, 0, null, false);
            skills[skill][7] = GameCanvas.readCellBits(this.canvas.skillTable, skill, 7, 0, null, false);
            text = new String[]{""};
            GameCanvas.readCellBits(this.canvas.skillTable, skill, 8, 0, text, false);
            // Column 8 must hold four '^' parts: '-'-separated base values, a step, a base cost
            // and a cost step.
            String[] template = GameCanvas.splitBy(text[0], '^');

            for (int level = 0; level < 7; level++) {
                // Cost grows linearly with rank: base 10 and step 5 give 10, 15, ..., 40 over the
                // seven ranks.
                this.costs[skill][level] = (short)(Integer.parseInt(template[2]) + Integer.parseInt(template[3]) * level);
                parts = GameCanvas.splitBy(template[0], '-');
                this.skillValues[skill][level] = new short[parts.length];

                for (j = 0; j < parts.length; j++) {
                    // Mode 0 adds the step per rank, so base 20 and step 5 give 20, 25, ..., 50.
                    // Any other mode multiplies the previous rank by the step, so base 2 and step
                    // 3 give 2, 6, 18, and so on. Results are cut to short.
                    if (skills[skill][7] == 0) {
                        this.skillValues[skill][level][j] = (short)(Integer.parseInt(parts[j]) + Integer.parseInt(template[1]) * level);
                    } else if (level == 0) {
                        this.skillValues[skill][level][j] = (short)Integer.parseInt(parts[j]);
                    } else {
                        this.skillValues[skill][level][j] = (short)(this.skillValues[skill][level - 1][j] * Integer.parseInt(template[1]));
                    }
                }
            }
        }

        // Parsing is finished; methods in this class use the arrays from here on, not the table.
        this.canvas.skillTable.removeAllElements();

        for (j = 0; j < hotkeys.length; j++) {
            hotkeys[j] = -1;
        }

        String[] text = new String[]{""};
        GameCanvas.readCellBits(this.canvas.levelTable, row, columns - 2, 0, text, false);
        String[] skillLevels;
        // Pairs of 'skill^rank'; the whole string is ignored unless it has more than one part and
        // an even number of them.
        if ((skillLevels = GameCanvas.splitBy(text[0], '^')).length > 1 && skillLevels.length % 2 == 0) {
            for (j = 0; j < skillLevels.length / 2; j++) {
                skills[Integer.parseInt(skillLevels[j << 1])][2] = Integer.parseInt(skillLevels[(j << 1) + 1]);
            }
        }

        text = new String[]{""};
        GameCanvas.readCellBits(this.canvas.levelTable, row, columns - 1, 0, text, false);
        String[] bindings;
        // Pairs of 'skill^key'; keys 1, 3, 7 and 9 bind hotkeys 0 to 3, matching the keypad in
        // onMove, and any other key value is skipped.
        if ((bindings = GameCanvas.splitBy(text[0], '^')).length > 1 && bindings.length % 2 == 0) {
            for (j = 0; j < bindings.length / 2; j++) {
                switch (Integer.parseInt(bindings[(j << 1) + 1])) {
                    case 1:
                        hotkeys[0] = Integer.parseInt(bindings[j << 1]);
                        break;
                    case 3:
                        hotkeys[1] = Integer.parseInt(bindings[j << 1]);
                        break;
                    case 7:
                        hotkeys[2] = Integer.parseInt(bindings[j << 1]);
                        break;
                    case 9:
                        hotkeys[3] = Integer.parseInt(bindings[j << 1]);
                }
            }
        }

        // Emptied after use; each loadStartRow call loads it again at the start.
        this.canvas.levelTable.removeAllElements();

        for (i = 0; i < this.bonuses.length; i++) {
            this.bonuses[i] = 0;
        }

        // Loading the level column sets levelUpPending through the level cascade. Clearing it here keeps
        // the level-up animation from playing after a reset.
        this.levelUpPending = false;
        this.levelUpFrame = 0;
        // stats[7] holds the last damage taken, and stats[8] selects the hit or critical hit
        // sprite in setAction.
        this.stats[7] = 0;
        this.stats[8] = 0;
        // Reapplies the current direction and action so the frame row and frame index match the
        // reset state.
        this.setAction(this.state[8], this.state[9]);
    }

    /**
     * Returns the character to level-table row 0.
     */
    final void reset() {
        this.loadStartRow(0);
    }

    /**
     * Cancels enrage and reflect, drops statuses, effects and every sprite, then re-adds the
     * player and each NPC, so only those remain in the sprite list.
     */
    final void clearAll() {
        this.enraged = false;
        this.reflecting = false;
        this.statuses.removeAllElements();
        this.world.effects.removeAllElements();
        this.world.sprites.removeAllElements();
        this.world.addSprite(this.world.player);

        for (int i = 0; i < this.world.npcs.size(); i++) {
            this.world.addSprite((Unit)this.world.npcs.elementAt(i));
        }
    }

    /**
     * Per-tick game logic, separate from the animation in update(int). While health is above 0 it
     * regenerates, expires skills and re-checks the active quest. At 0 or below it either shows
     * the death dialog or unloads the map, depending on canvas.pendingAction.
     */
    final void update() {
        if (this.getStat(0) > 0) {

            // regenerate health and mana every 60 ticks
            if (WorldMap.timers[0] % 60 == 0) {
                // Integer maths gives 5 percent of max health, so a maximum of 150 restores 7, and
                // a maximum below 20 restores nothing.
                this.adjustStat(this.attributes[19] * 5 / 100, 0, false);
            }

            if (WorldMap.timers[0] % 60 == 0) {
                this.adjustStat(this.attributes[20] * 5 / 100, 1, false);
            }

            // Extra mana from bonuses[5], which upgrading skill 11 sets.
            if (this.bonuses[5] > 0) {
                if (WorldMap.timers[0] % 15 == 0) {
                    this.adjustStat(this.bonuses[5], 1, false);
                }
            }

            // Skills 0 to 12 each use the timer with their own index.
            for (int skill = 0; skill < 13; skill++) {
                if (skill == 4) {
                    if (this.reflecting) {
                        // reflecting skill drains mana once per second
                        if (Timers.elapsed(skill) / 1000L > this.counter) {
                            this.counter++;
                            this.adjustStat(-this.costs[4][skills[4][2] - 1], 1, false);
                        }

                        // Running out of mana ends reflecting and removes its status.
                        if (this.getStat(1) <= 0) {
                            this.reflecting = false;
                            this.removeStatus(0);
                            this.active[skill] = false;
                        }

                        if (this.active[skill] && Timers.elapsed(skill) > skills[skill][4] * 1000) {
                            this.active[skill] = false;
                        }
                    }
                } else {
                    if (this.active[skill] && Timers.elapsed(skill) > skills[skill][4] * 1000) {
                        this.active[skill] = false;
                    }
                }
            }

            // Timer 15 measures the enrage; after skills[1][5] seconds the stat 2 bonus is
            // removed, and bonuses[0] is cleared so it is not taken back twice.
            if (this.enraged && Timers.elapsed(15) > skills[1][5] * 1000) {
                this.enraged = false;
                this.removeStatus(1);
                this.adjustStat(-this.bonuses[0], 2, false);
                this.bonuses[0] = 0;
            }

            boolean questChanged = false;
            // Quest 0 is never checked here, because activeQuest must be above 0.
            if (activeQuest > 0 && activeQuest < this.quests.length) {
                int cell = activeQuest;
                // Only quests with bit 0 set and bit 2 clear are re-evaluated. A negative byte
                // counts as having no bits set.
                if (isQuestTaken(cell, this.quests) && !(this.quests[cell][0] > 0 && (this.quests[cell][0] >> 2 & 1) != 0)) {
                    Vector table = this.world.canvas.questTable;
                    // Columns 1 to 4 of the quest row are counter id, counter amount, item id and
                    // item amount, the same fields questGoalsMet reads.
                    int counterId = GameCanvas.readCellBits(table, cell, 1, 0, null, false);
                    int counterNeeded = GameCanvas.readCellBits(table, cell, 2, 0, null, false);
                    int itemId = GameCanvas.readCellBits(table, cell, 3, 0, null, false);
                    int itemNeeded = GameCanvas.readCellBits(table, cell, 4, 0, null, false);
                    // Rows without a requirement (both ids -1, or both amounts 0) are skipped.
                    // Otherwise bit 1 is brought in line with questGoalsMet, and only a change counts
                    // as an update.
                    if (!(counterId == -1 && itemId == -1 || counterNeeded == 0 && itemNeeded == 0) && this.questGoalsMet(cell, this.world.canvas.questTable) != isQuestReady(cell, this.quests)) {
                        // Bit 1 is written with mode 0; because the bit is not 0, activeQuest and
                        // markedQuest stay unchanged.
                        this.setQuestFlag(cell, 1, this.questGoalsMet(cell, this.world.canvas.questTable) ? 1 : 0, 0);
                        if (this.questGoalsMet(cell, this.world.canvas.questTable)) {
                            // When goals become met, one event of kind 14 is queued for each
                            // script from 1 upward, and flag 14 is raised if any were queued.
                            for (int script = 1; script < this.world.scripts.length; script++) {
                                this.world.pendingEvents.addElement(new Effect(script, 14, this.world.scriptState(-1, script, 0, false), null, false));
                            }

                            if (this.world.pendingEvents.size() > 0) {
                                this.world.flagVar(0, 14, true);
                            }
                        }

                        questChanged = true;
                    }
                }
            }

            if (questChanged) {
                this.updateQuestMarkers();
            }
        } else {
            // The 200 ms sleep blocks whichever thread calls update before the death dialog is
            // shown.
            if (this.canvas.pendingAction == 0) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                this.canvas.clearKey();
                this.canvas.showDialog(GameCanvas.getLine(this.canvas.texts[4], 15), null, 1, 16);
            } else {
                this.canvas.clearKey();
                this.world.unloadMap();
            }
        }
    }

    /**
     * Replaces the saved state from stream, reading fields in the order save writes them.
     */
    final void load(DataInputStream stream) throws IOException {
        // Takes the bonus-driven amounts back out of stats 7, 2 and 3 and zeroes them before the
        // stream's values are read.
        this.adjustStat(-this.bonuses[5], 7, false);
        this.adjustStat(-this.bonuses[0], 2, false);
        this.adjustStat(-this.bonuses[1], 3, false);
        this.bonuses[5] = 0;
        this.bonuses[0] = 0;
        this.bonuses[1] = 0;
        super.load(stream);

        // active quest in the high half, marked quest in the low half
        activeQuest = stream.readInt();
        // The short cast keeps the low 16 bits with their sign, and >>= 16 keeps the sign of the
        // high half, so active -1 with marked 5 (0xFFFF0005) comes back as -1 and 5.
        markedQuest = (short)activeQuest;
        activeQuest >>= 16;

        for (int quest = 0; quest < this.quests.length; quest++) {
            // readArray's last argument matches the one save passes to writeArray for the same
            // field: 3 for byte rows, 2 for short rows and 1 for int arrays.
            this.quests[quest] = (byte[])GameCanvas.readArray(stream, 0, 3);
        }

        killCounts = (int[])GameCanvas.readArray(stream, 0, 1);
        // Goes through setSlotCount so the scroll row count follows the saved slot count.
        setSlotCount(stream.readInt());

        int i;
        for (i = 0; i < this.slots.length; i++) {
            this.slots[i] = (short[])GameCanvas.readArray(stream, 0, 2);
        }

        for (i = 0; i < this.equipment.length; i++) {
            this.equipment[i] = (short[])GameCanvas.readArray(stream, 0, 2);
        }

        for (i = 0; i < skills.length; i++) {
            skills[i] = (int[])GameCanvas.readArray(stream, 0, 1);
        }

        this.bonuses = (int[])GameCanvas.readArray(stream, 0, 1);
        hotkeys = (int[])GameCanvas.readArray(stream, 0, 1);
    }

    /**
     * The field order here must match load. All rows of slots are written, not only the first
     * slotCount.
     */
    final void save(DataOutputStream stream) throws IOException {
        // Base state is written first because load reads it first.
        super.save(stream);
        // Both indices are packed into one int, with the active quest in the upper 16 bits and
        // the marked quest added into the lower half. Active 3 and marked 5 give 0x00030005, and load
        // splits that back into 3 and 5.
        stream.writeInt((activeQuest << 16) + markedQuest);

        int i;
        for (i = 0; i < this.quests.length; i++) {
            GameCanvas.writeArray(stream, this.quests[i], 3);
        }

        GameCanvas.writeArray(stream, killCounts, 1);
        stream.writeInt(slotCount);

        for (i = 0; i < this.slots.length; i++) {
            GameCanvas.writeArray(stream, this.slots[i], 2);
        }

        for (i = 0; i < this.equipment.length; i++) {
            GameCanvas.writeArray(stream, this.equipment[i], 2);
        }

        for (i = 0; i < skills.length; i++) {
            GameCanvas.writeArray(stream, skills[i], 1);
        }

        GameCanvas.writeArray(stream, this.bonuses, 1);
        GameCanvas.writeArray(stream, hotkeys, 1);
    }

    /**
     * Most stats are returned as stored. Stat 3 is raised by bonuses[6] percent, so 40 with a
     * bonus of 25 gives 50. Stats 12 to 14 are kept ten times larger than shown, so 135 gives 13,
     * matching the tenfold cascades in adjustStat.
     */
    final int getStat(int stat) {
        int value;
        switch (stat) {
            case 3:
                value = this.attributes[stat] * (100 + this.bonuses[6]) / 100;
                break;
            case 12:
            case 13:
            case 14:
                value = this.attributes[stat] / 10;
                break;
            default:
                value = this.attributes[stat];
                break;
        }
        return value;
    }

    final void adjustStat(int amount, int stat) {
        this.adjustStat(amount, stat, false);
    }

    /**
     * Adds amount to one stat, or replaces it when set is true, then applies that stat's side
     * effects, which can recurse. Health and mana are clamped to their maxima whenever either
     * value or its maximum changes. The cascaded calls always add amount itself, so with set true
     * the derived stats gain the whole new value.
     */
    final void adjustStat(int amount, int stat, boolean set) {
        if (set) {
            this.attributes[stat] = amount;
        } else {
            this.attributes[stat] += amount;
        }

        switch (stat) {
            // Clamps only downward; a current value below 0 is left as it is.
            case 0:
            case 19:
                if (this.attributes[0] > this.attributes[19]) {
                    this.attributes[0] = this.attributes[19];
                }
                break;
            case 1:
            case 20:
                if (this.attributes[1] > this.attributes[20]) {
                    this.attributes[1] = this.attributes[20];
                }
                break;
            case 4:
                // Experience is spent level by level. At level 2 the threshold is 300, so 650
                // becomes level 3 with 350 left, since experienceForLevel(3) = 600 is not reached.
                while (this.attributes[4] > 0 && this.attributes[4] >= experienceForLevel(this.attributes[11])) {
                    this.attributes[4] -= experienceForLevel(this.attributes[11]);
                    this.adjustStat(1, 11);
                }
                break;
            // Stat 5 adds ten times its amount to max health and health, and stat 8 does the same
            // for max mana and mana. Stat 6 adds ten times to stats 12 and 13, and stat 7 adds
            // double to stat 2 and once to stat 3.
            case 5:
                this.adjustStat(amount * 10, 19);
                this.adjustStat(amount * 10, 0);
                break;
            case 7:
                this.adjustStat(amount << 1, 2);
                this.adjustStat(amount, 3);
                break;
            case 6:
                this.adjustStat(amount * 10, 13);
                this.adjustStat(amount * 10, 12);
                break;
            case 8:
                this.adjustStat(amount * 10, 20);
                this.adjustStat(amount * 10, 1);
                break;
            case 11: {
                // Counts the levels that grant points. When the level was 0 before, as in
                // loadStartRow, the first level gives nothing: loading level 5 gives 4 rounds,
                // while going from 2 to 3 gives 1. Each round adds one to stat 15, which upgrade
                // spends, and 3 to stat 9.
                int levels = this.attributes[stat] - amount > 0 ? amount : amount - 1;
                this.attributes[21] = experienceForLevel(this.attributes[11]);

                for (int i = 0; i < levels; i++) {
                    this.adjustStat(1, 15);
                    this.adjustStat(3, 9);
                }

                // A level change refills health and mana to their maxima.
                this.attributes[0] = this.attributes[19];
                this.attributes[1] = this.attributes[20];
                this.levelUpPending = true;
            }
        }

    }

    // experience needed for the given level
    private static int experienceForLevel(int level) {
        // Level 1 needs 100, level 2 needs 300, level 3 needs 600 and level 4 needs 1000.
        return level * ((level + 1) * 100) / 2;
    }

    /**
     * Restarts all 18 timers; this class uses 0 to 12 for skills, 14 for summons and 15 for the
     * enrage.
     */
    final void resetTimers() {
        for (int i = 0; i < 18; i++) {
            Timers.restart(i);
        }

    }

    /**
     * Resumes all 18 timers and logs to standard output.
     */
    final void resumeTimers() {
        for (int i = 0; i < 18; i++) {
            Timers.resume(i);
        }

        System.out.println(" resumeTimer");
    }

    /**
     * Pauses all 18 timers and logs to standard output.
     */
    final void pauseTimers() {
        for (int i = 0; i < 18; i++) {
            Timers.pause(i);
        }

        System.out.println(" pauseTimer");
    }

    /**
     * Only with mode 0, and only for quests whose counter amount in column 2 is above 0, zeroes
     * the kill counter named in column 1.
     */
    public final void resetQuestKills(int quest, int mode) {
        if (mode == 0) {
            if (GameCanvas.readCellBits(this.canvas.questTable, quest, 2, 0, null, false) > 0) {
                killCounts[GameCanvas.readCellBits(this.canvas.questTable, quest, 1, 0, null, false)] = 0;
            }
        }

    }

    public final void setQuestFlag(int quest, int bit, int value, int mode) {
        // Only writes to bit 0 move the selection: setting it makes the quest active and clearing it
        // deselects. Both record the quest as the marked one, and no bits change unless mode is 0.
        if (mode == 0 && bit == 0) {
            if (value != 0) {
                markedQuest = quest;
                activeQuest = quest;
            } else {
                activeQuest = -1;
                markedQuest = quest;
            }
        }

        if (value != 0) {
            if (mode == 0) {
                // A negative flag byte is reset to 0 before the change, so any other bits it held
                // are dropped.
                if (this.quests[quest][0] < 0) {
                    this.quests[quest][0] = 0;
                }

                // value is shifted as given, so value 1 with bit 2 ORs in 4.
                this.quests[quest][0] |= value << bit;
            }
        } else if (mode == 0) {
            if (this.quests[quest][0] < 0) {
                this.quests[quest][0] = 0;
            }

            this.quests[quest][0] &= ~(1 << bit);
        }

        // Markers are refreshed on every call, even when mode leaves the flags untouched.
        this.updateQuestMarkers();
    }

    /**
     * With mode 0, stores the two values that updateQuestMarkers compares against flag variable 2
     * and the NPC's state 7; the byte casts wrap values outside -128 to 127.
     */
    public final void setQuestGiver(int quest, int map, int script, int mode) {
        if (mode == 0) {
            this.quests[quest][1] = (byte)map;
            this.quests[quest][2] = (byte)script;
        }

        this.updateQuestMarkers();
    }

    final void updateQuestMarkers() {
        // NPCs without frames are skipped, and NPCs that do not match keep whatever marker they
        // had.
        for (int i = 0; i < this.world.npcs.size(); i++) {
            Unit npc = (Unit)this.world.npcs.elementAt(i);
            // When flag variable 2 equals the marked quest's first value, NPCs whose state 7 matches
            // its second value show its flag byte as their quest marker. Nothing happens while markedQuest is
            // -1.
            if (markedQuest != -1 && this.quests[markedQuest][1] == this.world.flagVar(2, 0, false) && npc.frames != null && npc.state[7] == this.quests[markedQuest][2]) {
                npc.setQuestMarker(this.quests[markedQuest][0]);
            }
        }

    }

    static boolean isQuestTaken(int quest, byte[][] questRows) {
        // Flag byte 3 is taken and ready, 2 is ready only, and any negative byte is neither.
        return questRows[quest][0] > 0 && (questRows[quest][0] & 1) != 0;
    }

    static boolean isQuestReady(int quest, byte[][] questRows) {
        return questRows[quest][0] > 0 && (questRows[quest][0] >> 1 & 1) != 0;
    }

    private boolean questGoalsMet(int quest, Vector table) {
        byte hasItems = 0;
        byte hasKills = 0;
        int counterId = GameCanvas.readCellBits(table, quest, 1, 0, null, false);
        int counterNeeded = GameCanvas.readCellBits(table, quest, 2, 0, null, false);
        int itemId = GameCanvas.readCellBits(table, quest, 3, 0, null, false);
        int itemNeeded = GameCanvas.readCellBits(table, quest, 4, 0, null, false);
        // Both halves must hold. A negative item id or counter id fails its half, so the result is
        // true only when a row names both. The item amount sums the stacks of that id across the
        // first slotCount slots.
        if (itemId >= 0) {
            int itemCount = 0;

            for (int i = 0; i < slotCount; i++) {
                if (this.slots[i][0] == itemId) {
                    itemCount += this.slots[i][1];
                }
            }

            if (itemCount >= itemNeeded) {
                hasItems = 1;
            }
        }

        // An amount of 0 is met by any count, but only when the counter id is 0 or more.
        if (counterId >= 0 && killCounts[counterId] >= counterNeeded) {
            hasKills = 1;
        }

        return hasItems != 0 && hasKills != 0;
    }

    static void countKill(int counterId) {
        // counterId must be below the unit-table row count that sized killCounts.
        ++killCounts[counterId];
    }

    public final boolean allSlotsFilled() {
        // Only the first slotCount slots count, so with slotCount 0 the result is true.
        for (int i = 0; i < slotCount; i++) {
            if (this.slots[i][0] == 0) {
                return false;
            }
        }

        return true;
    }

    public final void decrementSlot(int slot) {
        // -1 means no slot and is ignored. When the count falls to 0 or below, the item and gem
        // ids are cleared, but the count keeps the value it reached.
        if (slot != -1) {
            this.slots[slot][1]--;
            if (this.slots[slot][1] <= 0) {
                this.slots[slot][0] = 0;
                this.slots[slot][2] = 0;
            }

        }
    }

    /**
     * Returns the first of the first slotCount slots holding itemId, or -1; itemId 0 finds the
     * first empty slot.
     */
    public final int findSlot(int itemId) {
        int found = -1;

        for (int i = 0; i < slotCount; i++) {
            if (this.slots[i][0] == itemId) {
                found = i;
                break;
            }
        }

        return found;
    }

    final boolean addItem(int itemId, int count) {
        int stackSlot = -1;

        // stackable items (type 8 and above) join an existing stack below 99
        for (int i = 0; i < slotCount; i++) {
            // A stack at 99 is skipped, so the next unit of that item opens a new stack.
            if (this.slots[i][0] == itemId && this.typeOf(this.slots[i][0]) >= 8 && this.slots[i][1] < 99) {
                stackSlot = i;
                break;
            }
        }

        // A new stack starts at count 1 in the first empty slot (id 0). False means there is no
        // free slot among the first slotCount.
        if (stackSlot == -1) {
            for (int i = 0; i < slotCount; i++) {
                if (this.slots[i][0] == 0) {
                    this.slots[i][0] = (short)itemId;
                    this.slots[i][1] = 1;
                    this.slots[i][2] = 0;
                    return true;
                }
            }

            return false;
        }

        // Grows the found stack by one.
        this.slots[stackSlot][1]++;
        return true;
    }

    /**
     * Moves every slot with a nonzero count toward the front, keeping their order, and leaves the
     * empty rows at the end. next is the position being filled, and scan looks ahead for the next
     * filled row. Counts [0,5,0,3] become [5,3,0,0] after two swaps. Hotkeys 4 and 5 follow a
     * moved row only when its item has type 8.
     */
    public final void compact() {
        int next = 0;
        int scan = 0;

        for (int current = 0; current < slotCount && scan < slotCount; current = next) {
            if (this.slots[current][1] == 0) {
                boolean checkScan;
                // scan is kept ahead of next; when it has fallen behind, it restarts just past
                // next.
                if (scan < next) {
                    scan = next + 1;
                    checkScan = true;
                } else {
                    checkScan = false;
                }

                while (true) {
                    if (checkScan) {
                        if (scan < slotCount && this.slots[scan][1] == 0) {
                            checkScan = false;
                            continue;
                        }

                        // scan at or past slotCount means no filled row remains, and the outer
                        // loop then ends.
                        if (scan < slotCount) {
                            if (this.typeOf(this.slots[scan][0]) == 8) {
                                if (hotkeys[4] == scan) {
                                    hotkeys[4] = current;
                                }

                                if (hotkeys[5] == scan) {
                                    hotkeys[5] = current;
                                }
                            }

                            // The row arrays are swapped, so the empty row takes scan's place.
                            short[] moved = this.slots[scan];
                            this.slots[scan] = this.slots[next];
                            this.slots[next] = moved;
                        }
                        break;
                    }

                    scan++;
                    checkScan = true;
                }
            }

            next++;
        }

    }

    /**
     * Item type from column 1 of the item table; describe, addItem, useSlot and applyItem treat
     * type 7 and types 8 and above specially.
     */
    final int typeOf(int itemId) {
        return GameCanvas.readCellBits(this.world.canvas.itemTable, itemId, 1, 0, null, false);
    }

    final int readField(int itemId, int column, String[] text) {
        return GameCanvas.readCellBits(this.world.canvas.itemTable, itemId, column, 0, text, false);
    }

    /**
     * Builds the text for an item and an optional gem: the name from column 0, a ':' suffix from
     * column 11 when present, then one line per positive field from 3 to 8, labelled by the item
     * type. A type 0 item gives an empty string. A type 7 gem adds its positive fields 3 to 10,
     * each wrapped in canvas.markupMarker, with 2 after the opening marker. trim drops the
     * trailing newline left when nothing follows.
     */
    final String describe(int itemId, int gemId) {
        StringBuffer text = new StringBuffer();
        if (this.typeOf(itemId) != 0) {
            String[] cell = new String[]{""};
            this.readField(itemId, 0, cell);
            text.append(cell[0]);
            cell[0] = "";
            this.readField(itemId, 11, cell);
            if (!cell[0].equals("")) {
                text.append(":");
                text.append(cell[0]);
            }

            text.append("\n");
            int lines = 0;
            int type;
            // Type 7 items list no fields of their own; only the gem part below can add lines.
            if ((type = this.readField(itemId, 1, null)) != 7) {
                for (int field = 3; field <= 8; field++) {
                    int value;
                    if ((value = this.readField(itemId, field, null)) > 0) {
                        if (lines > 0) {
                            text.append("\n");
                        }

                        ++lines;
                        // Type 1 uses texts[13] in the form 'label:value', type 8 uses texts[11]
                        // in the form 'label+value', and other types use texts[14]; the line index
                        // is the field number.
                        switch (type) {
                            case 1:
                                text.append(GameCanvas.getLine(this.canvas.texts[13], field));
                                text.append(":");
                                break;
                            case 8:
                                text.append(GameCanvas.getLine(this.canvas.texts[11], field));
                                text.append("+");
                                break;
                            default:
                                text.append(GameCanvas.getLine(this.canvas.texts[14], field));
                                text.append(":");
                        }

                        text.append(value);
                    }
                }
            }

            if (this.readField(gemId, 1, null) == 7) {
                text.append("\n");
                int gemLines = 0;

                for (int field = 3; field <= 10; field++) {
                    int value;
                    if ((value = this.readField(gemId, field, null)) > 0) {
                        if (gemLines > 0) {
                            text.append("\n");
                        }

                        ++gemLines;
                        text.append(new StringBuffer().append(this.canvas.markupMarker).append(2).toString());
                        text.append(GameCanvas.getLine(this.canvas.texts[7], field));
                        text.append("+");
                        text.append(value);
                        text.append(this.canvas.markupMarker);
                    }
                }
            }
        }

        return text.toString().trim();
    }

    /**
     * Passes the difference of columns 8 and 7 of the item in equipment row 0 to randomBelow, so
     * columns 7 and 8 of 10 and 15 give randomBelow(5).
     */
    final int getDamagePenalty() {
        return WorldMap.randomBelow(this.readField(this.equipment[0][0], 8, null) - this.readField(this.equipment[0][0], 7, null));
    }

    /**
     * Items of type 8 and above restore health from column 3 and mana from column 4, clamped to
     * the maxima by adjustStat. Every item loses one unit, and when its slot empties, hotkeys 4
     * and 5 stop pointing at it.
     */
    public final void useSlot(int slot) {
        if (this.readField(this.slots[slot][0], 1, null) >= 8) {
            this.adjustStat(this.readField(this.slots[slot][0], 3, null), 0, false);
            this.adjustStat(this.readField(this.slots[slot][0], 4, null), 1, false);
        }

        this.decrementSlot(slot);
        if (this.slots[slot][1] == 0) {
            if (hotkeys[4] == slot) {
                hotkeys[4] = -1;
            }

            if (hotkeys[5] == slot) {
                hotkeys[5] = -1;
            }
        }

    }

    /**
     * Equips the item in slot at equipIndex and puts the old equipment back in the slot, with gems
     * moving alongside. The old item's stats are removed and the new one's are added before the
     * swap. The slot count becomes 1 for the returned item, or 0 (empty) when nothing was
     * equipped. A slot outside 0 to slotCount - 1 changes nothing.
     */
    public final void swapSlots(int equipIndex, int slot) {
        if (slot >= 0 && slot < slotCount) {
            this.applyItem(this.equipment[equipIndex][0], this.equipment[equipIndex][1], true);
            this.applyItem(this.slots[slot][0], this.slots[slot][2], false);
            if (this.equipment[equipIndex][0] == 0) {
                this.slots[slot][1] = 0;
            } else {
                this.slots[slot][1] = 1;
            }

            short swapped = this.slots[slot][0];
            this.slots[slot][0] = this.equipment[equipIndex][0];
            this.equipment[equipIndex][0] = swapped;
            swapped = this.slots[slot][2];
            this.slots[slot][2] = this.equipment[equipIndex][1];
            this.equipment[equipIndex][1] = swapped;
        }

    }

    /**
     * Adds each stat column of an item and then of its gem, or subtracts them when remove is true.
     * Column 3 goes to stat 5, 4 to stat 8, 5 to stat 7 and 6 to stat 6. Column 8 goes to stat 2
     * for type 1 and to stat 3 for other types up to 6. For higher types it goes to both, along
     * with column 10 to stat 16 and column 9 to stat 17. Each target stat cascades through
     * adjustStat.
     */
    public final void applyItem(int itemId, int gemId, boolean remove) {
        // gemId is an attached gem (type 7), applied after the item itself
        for (int id = itemId; id > 0; id = itemId) {
            // After the first pass, itemId holds the gem and gemId holds 0. So at most two passes
            // run: the item, then the gem, but only if its id is positive and its type is 7.
            itemId = gemId;
            if (remove) {
                this.adjustStat(-this.readField(id, 3, null), 5, false);
                this.adjustStat(-this.readField(id, 4, null), 8, false);
                this.adjustStat(-this.readField(id, 5, null), 7, false);
                this.adjustStat(-this.readField(id, 6, null), 6, false);
                if (this.readField(id, 1, null) == 1) {
                    this.adjustStat(-this.readField(id, 8, null), 2, false);
                } else if (this.readField(id, 1, null) <= 6) {
                    this.adjustStat(-this.readField(id, 8, null), 3, false);
                } else {
                    this.adjustStat(-this.readField(id, 8, null), 2, false);
                    this.adjustStat(-this.readField(id, 8, null), 3, false);
                    this.adjustStat(-this.readField(id, 10, null), 16, false);
                    this.adjustStat(-this.readField(id, 9, null), 17, false);
                }

                if (itemId <= 0) {
                    break;
                }

                gemId = 0;
                if (this.readField(itemId, 1, null) != 7) {
                    break;
                }
            } else {
                this.adjustStat(this.readField(id, 3, null), 5, false);
                this.adjustStat(this.readField(id, 4, null), 8, false);
                this.adjustStat(this.readField(id, 5, null), 7, false);
                this.adjustStat(this.readField(id, 6, null), 6, false);
                if (this.readField(id, 1, null) == 1) {
                    this.adjustStat(this.readField(id, 8, null), 2, false);
                } else if (this.readField(id, 1, null) <= 6) {
                    this.adjustStat(this.readField(id, 8, null), 3, false);
                } else {
                    this.adjustStat(this.readField(id, 8, null), 2, false);
                    this.adjustStat(this.readField(id, 8, null), 3, false);
                    this.adjustStat(this.readField(id, 10, null), 16, false);
                    this.adjustStat(this.readField(id, 9, null), 17, false);
                }

                if (itemId <= 0) {
                    break;
                }

                gemId = 0;
                if (this.readField(itemId, 1, null) != 7) {
                    break;
                }
            }
        }

    }

    /**
     * Scans every row of slots, not just the first slotCount, and returns the ids whose item type
     * is 7, in slot order and trimmed to the count found; the result is null when none match.
     */
    public final short[] getItemsOfType(int type) {
        int count = 0;
        short[] found = new short[this.slots.length];
        short[] result = null;

        for (int slot = 0; slot < this.slots.length; slot++) {
            if (this.typeOf(this.slots[slot][0]) == 7) {
                found[count++] = this.slots[slot][0];
            }
        }

        if (count > 0) {
            result = new short[count];
            System.arraycopy(found, 0, result, 0, count);
        }

        return result;
    }

    /**
     * Handles one key for the idle or walking character. Key 0 ends a walk on a redraw tick, and
     * action 15 ignores all keys.
     */
    final void onMove(int key, boolean redrawn) {
        if (key == 0) {
            if (redrawn && this.state[9] != 0) {
                this.setAction(this.state[8], 0);
            }

        } else if (this.state[9] != 15) {
            int dir = -1;
            // Each direction digit shares a case with a negative key code. Keys 1, 3, 7 and 9 cast
            // the skills in hotkeys 0–3, and '*' and '#' use the item slots in hotkeys 4 and 5.
            switch (key) {
                case -5:
                case Canvas.KEY_NUM5:
                    // setAction runs before the increment, so the attack row uses the count of
                    // earlier presses, and the first attack uses row offset 0.
                    this.attackTicks = 0;
                    this.setAction(this.state[8], 3);
                    ++this.comboCount;
                    break;
                // Keys 8, 6, 2 and 4 give directions 0, 1, 2 and 3, which setAction uses as the
                // column within each row of four frames.
                case -4:
                case Canvas.KEY_NUM6:
                    dir = 1;
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    dir = 3;
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    dir = 0;
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    dir = 2;
                    break;
                case Canvas.KEY_POUND:
                    if (hotkeys[5] != -1) {
                        this.useSlot(hotkeys[5]);
                    }

                    this.canvas.clearKey();
                    break;
                case Canvas.KEY_STAR:
                    if (hotkeys[4] != -1) {
                        this.useSlot(hotkeys[4]);
                    }

                    this.canvas.clearKey();
                    break;
                case Canvas.KEY_NUM0:
                    this.canvas.clearKey();
                    break;
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM9: {
                    int skill = -1;
                    switch (key) {
                        case Canvas.KEY_NUM1:
                            skill = hotkeys[0];
                            break;
                        case Canvas.KEY_NUM3:
                            skill = hotkeys[1];
                            break;
                        case Canvas.KEY_NUM7:
                            skill = hotkeys[2];
                            break;
                        case Canvas.KEY_NUM9:
                            skill = hotkeys[3];
                    }

                    // Only indices 0 to 12 are skills; -1 (unbound) and other values leave the key
                    // uncleared and do nothing.
                    if (skill >= 0 && skill <= 12) {
                        this.canvas.clearKey();
                        if (skills[skill][2] > 0) {
                            if (!this.active[skill]) {
                                // The cost is for the current rank, so rank 3 reads
                                // costs[skill][2], compared against current mana.
                                if (this.costs[skill][skills[skill][2] - 1] <= this.attributes[1]) {
                                    this.adjustStat(-this.costs[skill][skills[skill][2] - 1], 1, false);
                                    Timers.restart(skill);
                                    this.active[skill] = true;
                                    switch (skill) {
                                        case 0:
                                            Timers.restart(0);
                                            this.setAction(this.state[8], 7);
                                            this.spawnUnit(skills[skill][3], skill, 0, true);
                                            break;
                                        case 1:
                                            Timers.restart(1);
                                            Timers.restart(15);
                                            this.enraged = true;
                                            this.removeStatus(1);
                                            this.statuses.addElement(new Integer(1));
                                            // A percentage of the current stat 2: 80 with a value
                                            // of 25 adds 20. It is kept in bonuses[0] so update()
                                            // can remove it later.
                                            this.bonuses[0] = this.getStat(2) * this.skillValues[skill][skills[skill][2] - 1][0] / 100;
                                            this.adjustStat(this.bonuses[0], 2, false);
                                            this.setAction(this.state[8], 8);
                                            this.spawnUnit(skills[skill][3], skill, 0, true);
                                            break;
                                        case 2:
                                            Timers.restart(2);
                                            this.setAction(this.state[8], 9);
                                            this.spawnUnit(skills[skill][3], skill, 0, true);
                                            break;
                                        case 3:
                                            Timers.restart(3);
                                            this.setAction(this.state[8], 10);
                                            this.spawnUnit(skills[skill][3], skill, this.state[8], true);
                                            break;
                                        case 4:
                                            // Casting while reflecting turns reflecting off: the
                                            // cost is still paid, active is cleared and the status
                                            // is removed.
                                            if (!this.reflecting) {
                                                Timers.restart(4);
                                                this.setAction(this.state[8], 11);
                                                this.spawnUnit(skills[skill][3], skill, 0, true);
                                                this.removeStatus(0);
                                                this.statuses.addElement(new Integer(0));
                                            } else {
                                                this.active[4] = false;
                                                this.removeStatus(0);
                                            }

                                            // counter restarts so the per-second drain in update()
                                            // counts from this cast.
                                            this.reflecting = !this.reflecting;
                                            this.counter = 0;
                                            break;
                                        case 5:
                                            Timers.restart(5);
                                            Timers.restart(14);
                                            this.setAction(this.state[8], 12);
                                            Summon summon = (Summon)this.spawnUnit(skills[skill][3], skill, 0, true);
                                            // The summon lasts skills[5][5] seconds, stored in
                                            // milliseconds.
                                            summon.duration = skills[skill][5] * 1000;
                                            summon.summonType = 14;
                                    }

                                    // Cleared after any successful cast; update(int) sets it again
                                    // once the action leaves 7 to 12.
                                    this.aggressive = false;
                                } else {
                                    this.world.canvas.showMessage(GameCanvas.getLine(this.canvas.texts[21], 1), null, 0);
                                }
                            } else {
                                this.world.canvas.showMessage(GameCanvas.getLine(this.canvas.texts[21], 2), null, 0);
                            }
                        } else {
                            this.world.canvas.showWarning(GameCanvas.getLine(this.canvas.texts[21], 14), 0);
                        }
                    }
                    break;
                }
            }

            if (dir >= 0) {
                // A direction key first turns the character; pressing the same direction again
                // starts the walk action, sets frame index 1 and asks for a redraw.
                if (this.state[8] != dir) {
                    this.setAction(dir, this.state[9]);
                } else if (this.state[9] != 1) {
                    this.setAction(dir, 1);
                    this.stats[9] = 1;
                    this.world.redrawFlags |= 5;
                }
            }

        }
    }

    /**
     * Binding a skill to positions 0–3 first clears that value from positions 0 to 3.
     */
    static void setHotkey(int position, int value) {
        if (position < 4) {
            for (int i = 0; i < 4; i++) {
                if (value == hotkeys[i]) {
                    hotkeys[i] = -1;
                }
            }
        }

        // Positions 4 and 5 are set without clearing duplicates.
        hotkeys[position] = value;
    }

    public final void upgrade(int skill) {
        if (this.getStat(15) > 0) {
            // A skill without a prerequisite has [1] = 0, so its [0] of -1 is never used as an
            // index.
            if (skills[skill][1] == 0 || skills[skills[skill][0]][2] >= skills[skill][1]) {
                if (skills[skill][2] < 7) {
                    switch (skill) {
                        case 6:
                            // skillValues is read at the current rank before the increment, which is
                            // the row for the new rank. Skills 6 and 11 replace their bonus with
                            // that value; the others add it on top.
                            this.bonuses[6] = this.skillValues[skill][skills[skill][2]][0];
                            break;
                        case 7:
                            this.adjustStat(this.skillValues[skill][skills[skill][2]][0], 6, false);
                            this.adjustStat(this.skillValues[skill][skills[skill][2]][0], 7, false);
                            this.adjustStat(this.skillValues[skill][skills[skill][2]][0], 8, false);
                            break;
                        case 8:
                            this.adjustStat(this.skillValues[skill][skills[skill][2]][0], 7, false);
                            break;
                        case 9:
                            this.adjustStat(this.skillValues[skill][skills[skill][2]][0], 6, false);
                            break;
                        case 10:
                            this.adjustStat(this.skillValues[skill][skills[skill][2]][0], 8, false);
                            break;
                        case 11:
                            this.bonuses[5] = this.skillValues[skill][skills[skill][2]][0];
                            break;
                        case 12:
                            // Stat 13 is stored tenfold, so a value of 2 adds 200 and getStat(13)
                            // rises by 20.
                            this.adjustStat(this.skillValues[skill][skills[skill][2]][0] * 100, 13, false);
                    }

                    // Spends a point and raises the rank; skills 0 to 5 only gain rank here, and
                    // their effect comes from casting in onMove.
                    this.adjustStat(-1, 15, false);
                    skills[skill][2]++;
                } else {
                    this.world.canvas.showWarning(GameCanvas.getLine(this.canvas.texts[21], 4), 0);
                }
            } else {
                this.world.canvas.showWarning(GameCanvas.getLine(this.canvas.texts[21], 5), 0);
            }
        } else {
            this.world.canvas.showWarning(GameCanvas.getLine(this.canvas.texts[21], 3), 0);
        }

    }

    /**
     * Draws the HUD: health, mana and experience bars with their numbers, the two bottom corner
     * sprites, and one icon and label per bound hotkey, with a cooldown shade on active skills.
     * Coordinates are centred on the screen, so hudLayout values are offset by half the screen
     * size. Any exception while drawing is printed, and the rest of the HUD is skipped.
     */
    final void paint(Graphics g) {
        if (this.frames == null) {
            return;
        }
        this.canvas.drawVectorSprite(g, this.canvas.digitSprites, 0, 0, 19, -1);

        try {
            if (this.world.hudLayout != null) {
                // health, mana and experience bars
                int[] barStats = new int[]{0, 19, 1, 20, 4, 21};
                for (int bar = 0; bar < 3; bar++) {
                    // hudLayout holds four inclusive values per bar: x1, y1, x2, y2. The dark
                    // fill covers the missing part from the right end, so width 50, maximum 200
                    // and current 150 shade 12 pixels.
                    int width = this.world.hudLayout[(bar << 2) + 2] - this.world.hudLayout[bar << 2] + 1;
                    int height = this.world.hudLayout[(bar << 2) + 3] - this.world.hudLayout[(bar << 2) + 1] + 1;
                    int shade = width * (this.getStat(barStats[(bar << 1) + 1]) - this.getStat(barStats[bar << 1])) / this.getStat(barStats[(bar << 1) + 1]);
                    int left = -GameCanvas.screenWidth / 2;
                    int top = -GameCanvas.screenHeight / 2;
                    g.setColor(0x383838);
                    g.fillRect(left + this.world.hudLayout[(bar << 2) + 2] - shade, top + this.world.hudLayout[(bar << 2) + 1], shade, height);
                    // The current value is drawn inside the bar's rectangle.
                    this.canvas.drawNumberSimple(g, new short[]{(short)(left + this.world.hudLayout[bar << 2]), (short)(top + this.world.hudLayout[(bar << 2) + 1]), (short)(left + this.world.hudLayout[(bar << 2) + 2]), (short)(top + this.world.hudLayout[(bar << 2) + 3])}, this.getStat(barStats[bar << 1]), 1);
                }
                int bottom = GameCanvas.screenHeight / 2;
                this.canvas.drawVectorSprite(g, this.canvas.stageSprites, 0, GameCanvas.screenHeight, 0, -1);
                this.canvas.drawVectorSprite(g, this.canvas.stageSprites, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, -1);

                for (int hotkey = 0; hotkey < hotkeys.length; hotkey++) {
                    if (hotkeys[hotkey] != -1) {
                        int edgeX;
                        // Hotkeys 0 to 2 are placed from the left edge and 3 to 5 from the right;
                        // bottom is the lower edge.
                        if (hotkey < 3) {
                            edgeX = -(GameCanvas.screenWidth >> 1);
                        } else {
                            edgeX = GameCanvas.screenWidth >> 1;
                        }

                        if (hotkey >= 4) {
                            // "hotkey + 6 << 1" means (hotkey + 6) * 2, because + binds tighter than
                            // <<. Icon positions are pairs from index 12, and label positions are
                            // pairs from index 24.
                            this.canvas.drawVectorSprite(g, this.canvas.digitSprites, edgeX + this.world.hudLayout[hotkey + 6 << 1], bottom + this.world.hudLayout[(hotkey + 6 << 1) + 1], 11, this.readField(this.slots[hotkeys[hotkey]][0], 2, null) - 1);
                        } else {
                            // Skill icons use frame skill + 39; item icons in the branch above use
                            // column 2 of the item minus 1.
                            this.canvas.drawVectorSprite(g, this.canvas.digitSprites, edgeX + this.world.hudLayout[hotkey + 6 << 1], bottom + this.world.hudLayout[(hotkey + 6 << 1) + 1], 11, hotkeys[hotkey] + 39);
                        }

                        // Each position also draws its key label as frame hotkey + 21.
                        this.canvas.drawVectorSprite(g, this.canvas.digitSprites, edgeX + this.world.hudLayout[hotkey + 12 << 1], bottom + this.world.hudLayout[(hotkey + 12 << 1) + 1], 10, hotkey + 21);
                        if (hotkey < 4 && this.active[hotkeys[hotkey]]) {
                            // cooldown shade over the skill icon
                            g.setColor(0);
                            int x = edgeX + this.world.hudLayout[hotkey + 12 << 1];
                            int y = bottom + this.world.hudLayout[(hotkey + 12 << 1) + 1] + 1;
                            // Width and height are twice the offset from label to icon. The fill
                            // starts lower as the timer runs: with h 20 and 1500 of 3000 ms
                            // elapsed it starts 10 pixels down, so the shade shrinks toward the
                            // bottom.
                            int w = this.world.hudLayout[hotkey + 6 << 1] - this.world.hudLayout[hotkey + 12 << 1] << 1;
                            int h = this.world.hudLayout[(hotkey + 6 << 1) + 1] - this.world.hudLayout[(hotkey + 12 << 1) + 1] << 1;
                            g.setClip(x, y, w, h);
                            g.fillRect(x, y + (int)(h * Timers.elapsed(hotkeys[hotkey]) / (skills[hotkeys[hotkey]][4] * 1000)), w, h);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets facing and action, then the frame row in stats[5]. Actions below 6 use direction + 4 *
     * action, action 16 uses direction + 8, and all others use direction + 24, so walking (1)
     * facing 3 gives row 7. A direction above 3 is replaced by a random one. Without frames,
     * stats[5] becomes -1, which update(int) and paint treat as nothing to show.
     */
    final void setAction(int direction, int animation) {
        if (direction > 3) {
            direction = WorldMap.randomBelow(4);
        }

        // stats[3] is the tick counter that the animation delay is measured against.
        this.stats[3] = 0;
        this.state[8] = (byte)direction;
        this.state[9] = (byte)animation;
        if (this.frames == null) {
            this.stats[5] = -1;
        } else {
            if (this.state[9] < 6) {
                if (this.state[9] == 3) {
                    // Attack frames cycle through three rows by comboCount. Direction 2 with
                    // comboCount 4 gives 2 + 4*(3+1) = 18.
                    this.stats[5] = (short)(this.state[8] + 4 * (this.state[9] + this.comboCount % 3));
                } else {
                    this.stats[5] = (short)(this.state[8] + 4 * this.state[9]);
                }
            } else if (this.state[9] == 16) {
                this.stats[5] = (short)(this.state[8] + 8);
            } else {
                this.stats[5] = (short)(this.state[8] + 24);
            }

            // Action 2 also starts an effect overlay whose length comes from the hit sprite when
            // stats[8] is 0 and from the critical hit sprite otherwise.
            if (animation == 2) {
                this.effectFrame = 0;
                this.effectFrames = (byte)GameCanvas.getSpriteCount(this.stats[8] == 0 ? this.world.canvas.hitSprite : this.world.canvas.critHitSprite);
            } else {
                this.effectFrame = -1;
            }

            this.stats[9] = 0;
            this.loadFrame(this.stats[5], this.stats[9]);
        }
    }

    /**
     * Per-tick animation, movement and attack step. It returns true only when a kind 0 walk stops
     * at a frameless blocker or at one with script event 4, which also skips input and the tick
     * count.
     */
    final boolean update(int key) {
        int kind = this.getKind();
        boolean redrawn = false;
        boolean animDone = false;
        if (this.stats[5] >= 0 && this.frames != null) {
            int delay;
            // The animation steps once every delay ticks; a product below 2 steps every tick.
            if ((delay = (this.typeCode & 0xf) * this.animRate) < 2 || this.stats[3] % delay == 0) {
                this.stats[3] = 0;
                // When the row runs out, the index wraps to 0, and animDone marks the finished
                // cycle.
                if (this.stats[9] + 1 < this.frames[this.stats[5]].length) {
                    this.stats[9]++;
                } else {
                    this.stats[9] = 0;
                    animDone = true;
                }

                this.loadFrame(this.stats[5], this.stats[9]);
                this.world.redrawFlags |= 5;
                redrawn = true;
            }

            // The overlay steps the same way with its own rate and counter stats[4], cycling
            // state[17] through the overlay frames.
            int overlayDelay = (this.timer & 0xf) * this.speedFactor;
            if (this.overlay != null && (overlayDelay < 2 || this.stats[4] % overlayDelay == 0)) {
                this.stats[4] = 0;
                if (this.state[17] + 1 < this.overlay.length) {
                    this.state[17]++;
                } else {
                    this.state[17] = 0;
                }

                this.world.redrawFlags |= 5;
            }

            if (this.state[9] != 3) {
                ++this.attackTicks;
                // Outside the attack action, three animation delays without a press end the combo,
                // so delay 4 resets it after 12 ticks.
                if (this.attackTicks >= delay * 3) {
                    this.attackTicks = 0;
                    this.comboCount = 0;
                }
            }
        }

        // Skill cast actions 7 to 12 leave aggressive as onMove set it.
        if (this.state[9] < 7 || this.state[9] > 12) {
            this.aggressive = true;
        }

        Unit blocker;
        switch (this.state[9]) {
            case 0:
                // state[4] counts down idle ticks; a nonzero count at the end of a cycle switches
                // to waiting action 15, which runs the count down.
                if (this.state[4] > 0) {
                    this.state[4]--;
                }

                if (animDone) {
                    if (this.state[4] > 0) {
                        this.setAction(this.state[8], 15);
                    } else if (kind > 0) {
                        this.act(kind);
                    }
                }
                break;
            case 1:
                if (this.frames != null) {
                    short[] step;
                    // The step length is getRange(), so steps are half as long on the start map.
                    short nx = (step = this.world.projectStep(this.stats[0], this.stats[1], this.getRange(), this.state[8]))[0];
                    short ny = step[1];
                    if ((blocker = this.world.findTargetAt(nx, ny, 8, 8, this, true)) != null && blocker != this) {
                        // For kind 0, a frameless blocker stops the walk, and a blocker with
                        // script event 4 queues that script's event. Other kinds take the first
                        // direction shuffleDirections gives for the player's position and attack.
                        if (kind == 0) {
                            if (blocker.frames == null) {
                                return true;
                            }

                            if (blocker.hasScriptEvent(4)) {
                                this.world.pendingEvents.addElement(new Effect(blocker.state[7], 4, this.world.scriptState(-1, blocker.state[7], 0, false), blocker));
                                this.world.flagVar(0, 14, true);
                                return true;
                            }
                        } else {
                            byte[] dirs = new byte[]{0, 0, 0, 0};
                            this.shuffleDirections(dirs, this.world.player.stats[0], this.world.player.stats[1]);
                            this.setAction(dirs[0], 3);
                        }

                        // A frameless blocker does not stop other kinds, which then still move.
                        if (blocker.frames == null) {
                            blocker = null;
                        }
                    }

                    if (blocker == null) {
                        this.stats[0] = nx;
                        this.stats[1] = ny;
                        // The tile is derived from the new pixel position; kind 0 also recentres
                        // the camera.
                        short[] tile = this.world.pixelToTile(this.stats[0], this.stats[1], null, true);
                        this.state[0] = (byte)tile[0];
                        this.state[1] = (byte)tile[1];
                        if (kind == 0) {
                            this.world.centerCamera(this.stats[0], this.stats[1], false, false);
                        }

                        this.world.redrawFlags |= 6;
                    }
                }

                if (animDone && kind != 0) {
                    this.act(kind);
                }
                break;
            default:
                // every third combo attack lunges forward
                if (!animDone && this.comboCount != 0 && this.comboCount % 3 == 0 && redrawn && this.stats[9] > 0 && this.stats[9] < 4) {
                    short[] step;
                    // The lunge moves 16 pixels on redraw ticks for frames 1 to 3, and a blocker
                    // that has frames stops it.
                    short nx = (step = this.world.projectStep(this.stats[0], this.stats[1], 16, this.state[8]))[0];
                    short ny = step[1];
                    if ((blocker = this.world.findTargetAt(nx, ny, 8, 8, this, true)) != null && blocker != this && blocker.frames == null) {
                        blocker = null;
                    }

                    if (blocker == null) {
                        this.stats[0] = nx;
                        this.stats[1] = ny;
                        short[] tile = this.world.pixelToTile(this.stats[0], this.stats[1], null, true);
                        this.state[0] = (byte)tile[0];
                        this.state[1] = (byte)tile[1];
                        if (kind == 0) {
                            this.world.centerCamera(this.stats[0], this.stats[1], false, false);
                        }

                        this.world.redrawFlags |= 6;
                    }
                }

                // There is no break after this, so attack actions fall into case 2 and end with
                // act when the animation finishes.
                if (this.strikeX2 != 0 && this.strikeY2 != 0) {
                    // Hits targets using stat 2 as the attack value on each tick that strikeX2 and
                    // strikeY2 are both nonzero.
                    this.attackTargets(true, this.getStat(2), -1);
                }
            case 2:
            case 17:
                if (animDone) {
                    this.act(kind);
                }
                break;
            case 15:
                // Waits out state[4] ticks, then returns to idle.
                if (this.state[4] > 0) {
                    this.state[4]--;
                } else {
                    this.setAction(this.state[8], 0);
                }
                break;
            case 16:
                if (animDone) {
                    // The death action ends in die once its animation completes.
                    super.die();
                }
        }

        // Keys are handled only in idle and walk.
        if (this.state[9] < 2) {
            this.onMove(key, redrawn);
        }

        this.stats[3]++;
        // Stores the tile category under the character in a static field of WorldMap.
        WorldMap.playerTileCategory = this.world.getTileCategory(this.state[0], this.state[1]);
        return false;
    }

    /**
     * Draws the character through the base class, then, while a level-up is pending, draws the
     * level-up sprite at the camera-adjusted position.
     */
    final void paint(Graphics g, short[] clip) {
        super.paint(g, clip);
        if (this.stats[5] < 0) {
            return;
        }
        int x = this.stats[0] + this.world.camera[6];
        int y = this.stats[1] + this.world.camera[7];
        if (this.levelUpPending) {
            // level-up animation
            if (this.levelUpFrame / 2 < GameCanvas.getSpriteCount(this.canvas.levelUpSprite)) {
                // Each overlay frame is held for two paints, and levelUpPending is cleared once the frames
                // run out.
                this.canvas.drawVectorSprite(g, this.canvas.levelUpSprite, x, y, this.levelUpFrame / 2, -1);
                ++this.levelUpFrame;
                return;
            }

            this.levelUpFrame = 0;
            this.levelUpPending = false;
        }

    }

    /**
     * Inactive when there is no frame row or during death action 16.
     */
    final boolean isInactive(boolean strict) {
        if (this.stats[5] < 0) {
            return true;
        }
        if (this.state[9] == 16) {
            return true;
        }
        return false;
    }

    private void setSlotCount(int count) {
        slotCount = count;
        // seven slots per row
        int rows = count / 7 + (slotCount % 7 == 0 ? 0 : 1);
        // Rows round up. 20 slots make 3 rows and keep the minimum of 6, while 56 slots make 8
        // rows and give 11.
        if (rows > 3) {
            WorldMap.scrollRowCount = rows + 6 - 3;
        } else {
            WorldMap.scrollRowCount = 6;
        }

    }

    /**
     * Damage is at least 1 and at most the remaining health, so the return value is the health
     * actually lost: 50 against 30 health returns 30 and starts death action 16. A survivor turns
     * opposite to the attacker's facing, (attacker direction + 2) % 4, so an attacker facing 1
     * turns it to 3, and it plays hit action 2. stats[7] keeps the amount.
     */
    final int takeDamage(int damage, Unit attacker) {
        if (damage <= 0) {
            damage = 1;
        }

        if (damage > this.attributes[0]) {
            damage = this.attributes[0];
        }

        this.attributes[0] -= damage;
        this.stats[7] = (short)damage;
        if (this.attributes[0] <= 0) {
            this.setAction(this.state[8], 16);
        } else {
            this.state[8] = (byte)((attacker.state[8] + 2) % 4);
            this.setAction(this.state[8], 2);
        }

        return damage;
    }

    /**
     * Walking step length is 6 plus stat 16, halved by integer division on the start map, so stat
     * 16 of 4 gives 10, or 5 on the start map.
     */
    final int getRange() {
        byte divisor = 2;
        if (!WorldMap.isOnStartMap()) {
            divisor = 1;
        }

        return (6 + this.getStat(16)) / divisor;
    }
}
