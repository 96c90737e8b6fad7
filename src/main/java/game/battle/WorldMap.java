package game.battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The in-game world: the loaded map, its units and scripts, the player, the camera and the save.
 */
final class WorldMap {
  /** Steps of the four directions: 0 down, 1 right, 2 up, 3 left. */
  static final int[][] DIRS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
  /** [0] world tick, [3] menu arrow bounce. */
  static int[] timers = new int[4];
  /** True while a message box takes the keys. */
  static boolean boxOpen;
  /** Set: a closed box also drops its icon and text, so it is no longer drawn. */
  static boolean idleReady = true;
  static String[] stageTextLines;
  static int scrollRowCount;
  /** Tile category under the player; 0 is the start map. */
  static int playerTileCategory;
  /** Countdown of each script of each map. */
  static int[][] scriptCountdowns;
  private static final Random random = new Random();
  private static final String SAVE = "save";
  /** UI resources of the game sprites, in the order of the sprite list in the constructor. */
  private static final int[] GAME_SPRITES = { 2, 3, 4, 5, 6, 10, 11, 12, 13, 14, 15, 16, 17 };

  GameCanvas canvas;
  TowerScreen player;
  Vector sprites = new Vector();
  Vector npcs = new Vector();
  Vector effects = new Vector();
  Vector groundItems = new Vector();
  Vector pendingEvents = new Vector();

  String title;
  short[] mapImageIds;
  byte[] mapInfo;
  int[] backgroundColors;
  short[] tileAttrs;
  short[][] layerTiles = new short[2][];
  String[][] scriptText;
  int[][] scripts;
  int[][] tileMap;
  short[] camera = new short[14];
  short[] viewBounds = new short[4];

  int redrawFlags;
  int[] scrollState = new int[1];
  int actionIndex;
  int uiMode;
  int subCursor;
  int worldMapPage;
  int worldMapMarker;
  boolean dialogMode;
  boolean menuClosed;
  int[] hudLayout;
  int[][] typeLists;
  int shakeDx;
  int shakeDy;
  int shakeTicks;
  boolean fast;
  /** flagVar values: 0 mode, 2 current map. */
  private int[] vars = new int[4];
  /** State of each script of each map. */
  private byte[][] scriptStates;
  /** The player's tile when loot was last tried. */
  private int lootTile = -1;

  WorldMap(GameCanvas canvas, int mapCount) {
    this.canvas = canvas;
    scriptCountdowns = new int[mapCount][];
    this.scriptStates = new byte[mapCount][];
    for (int m = 0; m < mapCount; m++) {
      int n = Math.max(canvas.readScriptCount(m, this), 1);
      scriptCountdowns[m] = new int[n];
      this.scriptStates[m] = new byte[n];
    }
    this.mapInfo = null;
    int[] base = canvas.baseIndices;
    this.typeLists = new int[base.length][];
    for (int i = 0; i < base.length; i++) {
      int end = i + 1 < base.length ? base[i + 1] : canvas.animIds.length;
      this.typeLists[i] = new int[end - base[i]];
      for (int j = 0; j < this.typeLists[i].length; j++)
        this.typeLists[i][j] = base[i] + j;
    }
    this.hudLayout = GameCanvas.paramLists[0];
    Vector[] vectors = { canvas.digitSprites, canvas.hitSprite, canvas.critHitSprite, canvas.rageSprite,
        canvas.armorSprite, canvas.shieldSprite, canvas.reflectSprite, canvas.overlaySprites, canvas.panelSprites,
        canvas.iconSprites, canvas.altIconSprites, canvas.levelUpSprite, canvas.spriteHouse };
    for (int i = 0; i < vectors.length; i++)
      canvas.loadSpriteData(GAME_SPRITES[i], vectors[i], true);
    this.player = new TowerScreen(this);
  }

  static int randomBelow(int n) {
    return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
  }

  static int randomRange(int low, int high) {
    return low + randomBelow(high - low + 1);
  }

  static boolean isOnStartMap() {
    return playerTileCategory == 0;
  }

  /** Start of the handler of event for state (-1 in the script matches any state), or -1. */
  private static int findHandler(int[] script, int event, int state) {
    for (int i = 0; script != null && i + 2 < script.length; i += 3 + script[i + 2])
      if (script[i] == event && (script[i + 1] == state || script[i + 1] == -1))
        return i;
    return -1;
  }

  static boolean hasEvent(int[] script, int event, int state) {
    return findHandler(script, event, state) >= 0;
  }

  final int flagVar(int var, int value, boolean write) {
    if (write)
      this.vars[var] = value;
    return this.vars[var];
  }

  /** A script's state; map -1 is the current map. */
  final int scriptState(int map, int script, int value, boolean write) {
    if (map < 0)
      map = this.flagVar(2, 0, false);
    if (write)
      this.scriptStates[map][script] = (byte) value;
    return this.scriptStates[map][script];
  }

  /** Forgets every script state and countdown, for a new game. */
  final void clearScriptStates() {
    for (int m = 0; m < this.scriptStates.length; m++) {
      this.scriptStates[m] = new byte[this.scriptStates[m].length];
      scriptCountdowns[m] = new int[scriptCountdowns[m].length];
    }
  }

  final boolean hasSave() {
    try {
      RecordStore rs = RecordStore.openRecordStore(SAVE, false);
      int n = rs.getNumRecords();
      rs.closeRecordStore();
      return n > 0;
    } catch (Exception e) {
      return false;
    }
  }

  final void deleteSave() {
    try {
      RecordStore.deleteRecordStore(SAVE);
    } catch (Exception e) {
    }
  }

  /** Writes map, tile, player, script states and countdowns. */
  private void saveGame() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(this.flagVar(2, 0, false));
    out.writeByte(this.player.state[0]);
    out.writeByte(this.player.state[1]);
    this.player.save(out);
    for (int m = 0; m < this.scriptStates.length; m++) {
      GameCanvas.writeArray(out, this.scriptStates[m], 3);
      GameCanvas.writeArray(out, scriptCountdowns[m], 1);
    }
    byte[] b = bytes.toByteArray();
    RecordStore rs = RecordStore.openRecordStore(SAVE, true);
    if (rs.getNumRecords() == 0)
      rs.addRecord(b, 0, b.length);
    else
      rs.setRecord(1, b, 0, b.length);
    rs.closeRecordStore();
  }

  final boolean loadGame() {
    try {
      RecordStore rs = RecordStore.openRecordStore(SAVE, false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      rs.closeRecordStore();
      // The map's images drive the loading bar again and hide it when they are in.
      this.canvas.progressSuppressed = false;
      this.enterMap(in.readByte(), in.readByte(), in.readByte());
      this.player.load(in);
      for (int m = 0; m < this.scriptStates.length; m++) {
        this.scriptStates[m] = (byte[]) GameCanvas.readArray(in, 0, 3);
        scriptCountdowns[m] = (int[]) GameCanvas.readArray(in, 0, 1);
      }
      this.player.updateQuestMarkers();
      this.centerCamera(this.player.stats[0], this.player.stats[1], true, true);
      this.flagVar(0, 0, true);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Loads map n and places the player on tile (tx, ty), or on the map's start tile for -1, and every
   * unit of scripts[0]: animation type, unit row, tile x, tile y, direction for each script id.
   */
  final void enterMap(int n, int tx, int ty) {
    this.canvas.loadMap(n, this, true);
    this.pendingEvents.removeAllElements();
    this.flagVar(2, n, true);
    if (tx < 0) {
      tx = this.mapInfo[0];
      ty = this.mapInfo[1];
    }
    this.player.place(tx, ty, this.typeLists[0][0], 0, 0);
    this.player.setAction(this.mapInfo[2], 0);
    int[] list = this.scripts[0];
    for (int i = 0; list != null && i + 4 < list.length; i += 5) {
      Unit unit = new Unit(this, 0, 0);
      unit.place(list[i + 2], list[i + 3], list[i], i / 5 + 1, 0);
      unit.loadData(list[i + 1]);
      unit.setAction(list[i + 4], 0);
      this.npcs.addElement(unit);
    }
    this.player.clearAll();
    this.player.updateQuestMarkers();
    playerTileCategory = this.getTileCategory(tx, ty);
    this.centerCamera(this.player.stats[0], this.player.stats[1], true, true);
    GameCanvas.songId = this.mapInfo[3];
    this.canvas.restartMusic();
    Timers.restart(16);
    this.redrawFlags = 127;
  }

  /** Leaves the map for the main menu. */
  final void unloadMap() {
    this.canvas.resetLevel(this);
    this.pendingEvents.removeAllElements();
    this.canvas.pendingAction = 0;
    this.flagVar(0, 0, true);
    this.canvas.loadSpriteData(0, this.canvas.titleSprites, true);
    this.canvas.loadSpriteData(8, this.canvas.labelSprites, true);
    this.canvas.loadSpriteData(9, this.canvas.effectSprites, true);
    this.canvas.setState((byte) 100);
  }

  final int getTileCategory(int tx, int ty) {
    return this.tileAttrs[(this.tileAt(tx, ty) << 1) + 1];
  }

  /** Ground tile index, with coordinates clamped to the map. */
  private int tileAt(int tx, int ty) {
    ty = Math.max(0, Math.min(ty, this.tileMap.length - 1));
    tx = Math.max(0, Math.min(tx, this.tileMap[ty].length - 1));
    return this.tileMap[ty][tx] & 0xFF;
  }

  private boolean blocked(int x, int y) {
    int tx = x / this.mapInfo[6];
    int ty = y / this.mapInfo[8];
    return x < 0 || y < 0 || ty >= this.tileMap.length || tx >= this.tileMap[ty].length
        || (this.tileAttrs[this.tileAt(tx, ty) << 1] & 1) != 0;
  }

  /** Position after a step of range pixels in dir; the same position when a blocked tile is ahead. */
  final short[] projectStep(int x, int y, int range, int dir) {
    int nx = x + DIRS[dir][0] * range;
    int ny = y + DIRS[dir][1] * range;
    if (this.blocked(nx + DIRS[dir][0] * (this.mapInfo[6] / 2 - 1), ny + DIRS[dir][1] * (this.mapInfo[8] / 2 - 1)))
      return new short[] { (short) x, (short) y };
    return new short[] { (short) nx, (short) ny };
  }

  /** Tile centre of (tx, ty) in map pixels, written into out[0..1]. */
  final short[] tileToPixel(int tx, int ty, short[] out) {
    if (out == null)
      out = new short[2];
    out[0] = (short) (tx * this.mapInfo[6] + (this.mapInfo[6] >> 1));
    out[1] = (short) (ty * this.mapInfo[8] + (this.mapInfo[8] >> 1));
    return out;
  }

  /** The tile under map pixel (x, y) with toTile, else the point itself. */
  final short[] pixelToTile(int x, int y, short[] out, boolean toTile) {
    if (out == null)
      out = new short[2];
    out[0] = (short) (toTile ? x / this.mapInfo[6] : x);
    out[1] = (short) (toTile ? y / this.mapInfo[8] : y);
    return out;
  }

  /** Keeps (x, y) in the middle of the view as far as the map edges allow. */
  final void centerCamera(int x, int y, boolean immediate, boolean force) {
    this.camera[0] = (short) x;
    this.camera[1] = (short) y;
    this.camera[6] = (short) Math.max(this.viewBounds[0] + this.viewBounds[2] - this.camera[8], Math.min(
        this.viewBounds[0], this.viewBounds[0] + this.camera[12] - x));
    this.camera[7] = (short) Math.max(this.viewBounds[1] + this.viewBounds[3] - this.camera[9], Math.min(
        this.viewBounds[1], this.viewBounds[1] + this.camera[13] - y));
    this.camera[2] = (short) ((this.viewBounds[0] - this.camera[6]) / this.mapInfo[6]);
    this.camera[3] = (short) ((this.viewBounds[1] - this.camera[7]) / this.mapInfo[8]);
    this.camera[4] = (short) (this.camera[2] + this.viewBounds[2] / this.mapInfo[6] + 1);
    this.camera[5] = (short) (this.camera[3] + this.viewBounds[3] / this.mapInfo[8] + 1);
    this.redrawFlags |= 7;
  }

  /** Adds the unit in depth order (getDepth). */
  final void addSprite(Unit unit) {
    int i = this.sprites.size();
    while (i > 0 && ((Unit) this.sprites.elementAt(i - 1)).getDepth(0) > unit.getDepth(0))
      i--;
    this.sprites.insertElementAt(unit, i);
  }

  /** The first unit but self whose box meets the box of w, h around (x, y); effects are passed by. */
  final Unit findTargetAt(int x, int y, int w, int h, Unit self, boolean solidOnly) {
    short[] rect = { (short) (x - w), (short) (y - h), (short) (x + w), (short) (y + h) };
    for (int i = 0; i < this.sprites.size(); i++) {
      Unit unit = (Unit) this.sprites.elementAt(i);
      if (unit != self && !(solidOnly && unit instanceof Summon) && unit.collidesWith(rect))
        return unit;
    }
    return null;
  }

  /**
   * Runs the handler of effect.event for effect.state in its script from effect.cursor. Ops: 0 line
   * n (a box; waits until it is closed), 1 state map script s (map -1 the current one, script 0
   * its own), 2 variable v x, 3 countdown t, 4 give item, 5
   * take item count, 6 stat index amount, 7 take quest q, 8 finish quest q, 9 go to map x y, 10 walk
   * script n x1 y1 ... (script 0 is the player; waits until the walk ends), 11 revive, 12 low health
   * threshold p. Returns false when the script has no such handler.
   */
  final boolean runTrigger(Effect effect) {
    int[] s = this.scripts[effect.script];
    int start = findHandler(s, effect.event, effect.state);
    if (start < 0) {
      effect.cursor = s == null ? 0 : s.length;
      return false;
    }
    int end = start + 3 + s[start + 2];
    if (effect.cursor < 0)
      effect.cursor = start + 3;
    while (effect.cursor < end) {
      int c = effect.cursor;
      switch (s[c]) {
      case 0:
        this.dialogMode = effect.dialog;
        this.canvas.showMessage(this.scriptText[effect.script][s[c + 1]], null, 0);
        effect.cursor += 2;
        return true;
      case 1:
        this.scriptState(s[c + 1], s[c + 2] == 0 ? effect.script : s[c + 2], s[c + 3], true);
        effect.cursor += 4;
        break;
      case 2:
        this.flagVar(s[c + 1], s[c + 2], true);
        effect.cursor += 3;
        break;
      case 3:
        scriptCountdowns[this.flagVar(2, 0, false)][effect.script] = s[c + 1];
        effect.cursor += 2;
        break;
      case 4:
        this.player.addItem(s[c + 1], 1);
        effect.cursor += 2;
        break;
      case 5:
        for (int i = 0; i < s[c + 2]; i++)
          this.player.decrementSlot(this.player.findSlot(s[c + 1]));
        effect.cursor += 3;
        break;
      case 6:
        this.player.adjustStat(s[c + 2], s[c + 1]);
        effect.cursor += 3;
        break;
      case 7:
        this.player.setQuestGiver(s[c + 1], this.flagVar(2, 0, false), effect.script, 0);
        this.player.resetQuestKills(s[c + 1], 0);
        this.player.setQuestFlag(s[c + 1], 0, 1, 0);
        effect.cursor += 2;
        break;
      case 8:
        this.player.setQuestFlag(s[c + 1], 2, 1, 0);
        effect.cursor += 2;
        break;
      case 9:
        effect.cursor = s.length;
        this.enterMap(s[c + 1], s[c + 2], s[c + 3]);
        return true;
      case 10: {
        Unit walker = this.player;
        for (int i = 0; i < this.npcs.size(); i++)
          if (((Unit) this.npcs.elementAt(i)).state[7] == s[c + 1])
            walker = (Unit) this.npcs.elementAt(i);
        walker.path = new Vector();
        for (int i = 0; i < s[c + 2]; i++)
          walker.path.addElement(new byte[] { (byte) s[c + 3 + 2 * i], (byte) s[c + 4 + 2 * i] });
        walker.pathIndex = 0;
        walker.lastDir = -1;
        effect.walkers.addElement(walker);
        effect.cursor += 3 + 2 * s[c + 2];
        this.flagVar(0, 6, true);
        return true;
      }
      case 11:
        effect.unit.revive();
        effect.cursor += 1;
        break;
      case 12:
        effect.unit.state[16] = (byte) s[c + 1];
        effect.cursor += 2;
        break;
      default:
        effect.cursor = end;
      }
    }
    effect.cursor = s.length;
    return true;
  }

  /**
   * Works off the queued events (mode 14) and scripted walks (mode 6). Returns true while one waits
   * for a box or a walk.
   */
  final boolean busy() {
    if (this.flagVar(0, 0, false) == 6) {
      Effect effect = (Effect) this.pendingEvents.elementAt(0);
      for (int i = effect.walkers.size() - 1; i >= 0; i--)
        ((Unit) effect.walkers.elementAt(i)).followPath(effect);
      if (effect.walkers.size() > 0)
        return true;
      this.flagVar(0, 14, true);
    }
    while (this.pendingEvents.size() > 0) {
      if (boxOpen || this.flagVar(0, 0, false) == 6)
        return true;
      Effect effect = (Effect) this.pendingEvents.elementAt(0);
      if (this.runTrigger(effect) && this.pendingEvents.indexOf(effect) == 0
          && effect.cursor != this.scripts[effect.script].length)
        continue;
      this.pendingEvents.removeElement(effect);
    }
    if (this.flagVar(0, 0, false) == 14)
      this.flagVar(0, 0, true);
    this.dialogMode = false;
    return false;
  }

  /**
   * One game tick for the key. Returns true when queued events or walks wait for busy().
   */
  final boolean update(int key) {
    if (this.tileMap == null) {
      this.player.reset();
      this.enterMap(0, -1, -1);
    }
    switch (this.flagVar(0, 0, false)) {
    case 6:
    case 14:
      return true;
    case 0:
      break;
    default:
      return this.updateMenu(key);
    }
    if (key == -6) {
      this.openMenu();
      return false;
    }
    timers[0]++;
    if (this.player.update(key)) {
      // He walked into a unit with an event: he stops; a frameless one runs its event 4 here.
      this.player.setAction(this.player.state[8], 0);
      short[] step = this.projectStep(this.player.stats[0], this.player.stats[1], this.player.getRange(),
          this.player.state[8]);
      Unit door = this.findTargetAt(step[0], step[1], 8, 8, this.player, true);
      if (door != null && door.frames == null && door.hasScriptEvent(4)) {
        this.pendingEvents.addElement(new Effect(door.state[7], 4, this.scriptState(-1, door.state[7], 0, false), door));
        this.flagVar(0, 14, true);
      }
    }
    this.player.update();
    if (this.tileMap == null)
      return false;
    for (int i = 0; i < this.npcs.size(); i++)
      ((Unit) this.npcs.elementAt(i)).update(0);
    for (int i = this.effects.size() - 1; i >= 0; i--)
      ((Unit) this.effects.elementAt(i)).update(0);
    // Loot is tried once each time he reaches a tile.
    int tile = this.player.state[0] << 8 | this.player.state[1] & 0xFF;
    for (int i = this.groundItems.size() - 1; i >= 0 && tile != this.lootTile; i--) {
      Projectile loot = (Projectile) this.groundItems.elementAt(i);
      if (loot.state[0] == this.player.state[0] && loot.state[1] == this.player.state[1]) {
        if (this.player.addItem(loot.itemId, 1))
          this.groundItems.removeElementAt(i);
        else
          this.canvas.showMessage(GameCanvas.getLine(this.canvas.texts[21], 6), null, 0);
      }
    }
    this.lootTile = tile;
    Vector order = this.sprites;
    this.sprites = new Vector();
    for (int i = 0; i < order.size(); i++)
      this.addSprite((Unit) order.elementAt(i));
    return this.flagVar(0, 0, false) == 14;
  }

  private void openMenu() {
    this.canvas.clearKey();
    this.player.pauseTimers();
    this.canvas.resetCursor(0);
    this.actionIndex = 0;
    this.flagVar(0, 7, true);
  }

  private void closeMenu() {
    this.player.resumeTimers();
    this.canvas.resetCursor(0);
    this.flagVar(0, 0, true);
  }

  private static boolean isFire(int key) {
    return key == -5 || key == Canvas.KEY_NUM5;
  }

  /** World map pages: one more than the highest page of the map table (data set 2). */
  private int pageCount() {
    int pages = 1;
    for (int i = 0; i < (this.canvas.mapTable.size() - 2) / 2; i++)
      pages = Math.max(pages, GameCanvas.readCellBits(this.canvas.mapTable, i, 1, 0, null, false) + 1);
    return pages;
  }

  /**
   * The items page: the equipped items in row 0, then the bag in rows of seven (scrollRowCount
   * counts three rows more than the bag has); -1 marks holes.
   */
  private static int[][] itemGrid() {
    int[][] grid = new int[1 + scrollRowCount - 3][7];
    for (int r = 0; r < grid.length; r++)
      for (int c = 0; c < 7; c++) {
        int i = r == 0 ? c : 6 + (r - 1) * 7 + c;
        grid[r][c] = r == 0 ? (c < 6 ? c : -1) : (i < 6 + TowerScreen.slotCount ? i : -1);
      }
    return grid;
  }

  /** Item and gem under the items page cursor: equipped for 0-5, else bag slot subCursor - 6. */
  private int[] selectedItem() {
    if (this.subCursor < 6)
      return new int[] { this.player.equipment[this.subCursor][0], this.player.equipment[this.subCursor][1] };
    return new int[] { this.player.slots[this.subCursor - 6][0], this.player.slots[this.subCursor - 6][2] };
  }

  /** The item actions of texts[2]: 0 use, 1 equip or take off, 2 put a gem in, 3 bind to *, 4 to #. */
  private void itemAction(int action) {
    int equipped = this.subCursor < 6 ? this.subCursor : -1;
    int slot = this.subCursor - 6;
    int id = this.selectedItem()[0];
    int type = this.player.typeOf(id);
    switch (action) {
    case 0:
      if (equipped < 0 && type >= 8)
        this.player.useSlot(slot);
      break;
    case 1:
      if (equipped >= 0 && !this.player.allSlotsFilled())
        this.player.swapSlots(equipped, this.player.findSlot(0));
      else if (equipped < 0 && type >= 1 && type <= 6)
        this.player.swapSlots(type - 1, slot);
      break;
    case 2: {
      short[] gems = this.player.getItemsOfType(7);
      if (equipped >= 0 && id != 0 && gems != null) {
        int old = this.player.equipment[equipped][1];
        this.player.applyItem(id, old, true);
        this.player.equipment[equipped][1] = gems[0];
        this.player.applyItem(id, gems[0], false);
        this.player.decrementSlot(this.player.findSlot(gems[0]));
        if (old > 0)
          this.player.addItem(old, 1);
      }
      break;
    }
    default:
      if (equipped < 0 && type >= 8)
        TowerScreen.setHotkey(action + 1, slot);
    }
    this.player.compact();
  }

  /**
   * Keys of the in-game menu: mode 7 with uiMode 0 the list, 2 the skills, 3 the items and 4 an
   * item's actions; mode 8 the status; mode 13 the world map.
   */
  private boolean updateMenu(int key) {
    if (key == 0)
      return false;
    this.canvas.clearKey();
    int mode = this.flagVar(0, 0, false);
    if (mode == 8 || mode == 13) {
      if (mode == 8)
        this.subCursor = GameCanvas.stepCell(this.subCursor, 4, key, 4 | 8 | 32, 1, 4);
      else
        this.worldMapPage = GameCanvas.stepCell(this.worldMapPage, this.pageCount(), key, 1 | 2 | 16, 1, 1);
      // Stat points go into stats 5-8.
      if (mode == 8 && isFire(key) && this.player.getStat(9) > 0) {
        this.player.adjustStat(1, 5 + this.subCursor);
        this.player.adjustStat(-1, 9);
      }
      if (key == -7)
        this.flagVar(0, 7, true);
      return false;
    }
    switch (this.uiMode) {
    case 2:
      this.subCursor = GameCanvas.stepCell(this.subCursor, TowerScreen.skills.length, key, 4 | 8 | 32, 1,
          TowerScreen.skills.length);
      int hotkey = key == Canvas.KEY_NUM1 ? 0 : key == Canvas.KEY_NUM3 ? 1 : key == Canvas.KEY_NUM7 ? 2
          : key == Canvas.KEY_NUM9 ? 3 : -1;
      if (hotkey >= 0 && TowerScreen.skills[this.subCursor][4] > 0)
        TowerScreen.setHotkey(hotkey, this.subCursor);
      if (isFire(key))
        this.player.upgrade(this.subCursor);
      break;
    case 3:
      int[][] grid = itemGrid();
      this.subCursor = GameCanvas.navigateIndex(this.subCursor, grid.length, key, 15, grid);
      if (isFire(key) && this.selectedItem()[0] != 0) {
        this.uiMode = 4;
        this.actionIndex = 0;
      }
      break;
    case 4:
      int action = this.canvas.selectMenuItem(GameCanvas.splitBy(this.canvas.texts[2], '\n'), key);
      if (action >= 0)
        this.itemAction(this.canvas.choiceIndexes[2][action]);
      if (action != -2)
        this.uiMode = 3;
      return false;
    default:
      int choice = this.canvas.selectMenuItem(GameCanvas.splitBy(this.canvas.texts[1], '\n'), key);
      if (choice == -1)
        this.closeMenu();
      if (choice < 0)
        return false;
      this.actionIndex = choice;
      switch (this.canvas.choiceIndexes[1][choice]) {
      case 0:
        this.closeMenu();
        break;
      case 1:
        this.subCursor = 0;
        this.flagVar(0, 8, true);
        break;
      case 2:
      case 3:
        this.uiMode = this.canvas.choiceIndexes[1][choice];
        this.subCursor = 0;
        break;
      case 4:
        this.worldMapPage = this.mapInfo[4];
        this.worldMapMarker = this.mapInfo[4] << 16 | this.mapInfo[5];
        this.flagVar(0, 13, true);
        break;
      case 5:
        try {
          this.saveGame();
          this.canvas.showMessage(GameCanvas.getLine(this.canvas.texts[21], 7), null, 0);
        } catch (Exception e) {
          this.canvas.showMessage(GameCanvas.getLine(this.canvas.texts[21], 8), null, 0);
        }
        break;
      case 6:
        this.player.resumeTimers();
        this.unloadMap();
        break;
      }
      return false;
    }
    if (key == -7)
      this.canvas.resetCursor(0);
    return false;
  }

  /** The world and the HUD, under the help overlay. */
  final void render(Graphics g) {
    this.drawWorld(g);
    this.player.paint(g);
  }

  /** Both tile layers, the loot, the units in depth order and their overlays. */
  final void drawWorld(Graphics g) {
    if (this.tileMap == null)
      return;
    if (this.shakeTicks > 0) {
      this.shakeTicks--;
      this.shakeDx = this.shakeTicks % 2 == 0 ? 2 : -2;
      this.shakeDy = -this.shakeDx;
    } else {
      this.shakeDx = this.shakeDy = 0;
    }
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(this.backgroundColors[0]);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    short[] clip = { this.viewBounds[0], this.viewBounds[1], (short) (this.viewBounds[0] + this.viewBounds[2]),
        (short) (this.viewBounds[1] + this.viewBounds[3]) };
    int tw = this.mapInfo[6];
    int th = this.mapInfo[8];
    for (int layer = 0; layer < 2; layer++)
      for (int ty = Math.max(0, this.camera[3]); ty < Math.min(this.camera[5], this.tileMap.length); ty++)
        for (int tx = Math.max(0, this.camera[2]); tx < Math.min(this.camera[4], this.tileMap[ty].length); tx++) {
          int tile = this.tileMap[ty][tx] >> (layer << 3) & 0xFF;
          if (layer == 0 || tile != 0)
            this.canvas.drawCell(g, this.layerTiles[layer][tile], tx * tw + (tw >> 1) + this.camera[6]
                - this.shakeDx, ty * th + (th >> 1) + this.camera[7] - this.shakeDy, clip, 0);
        }
    for (int i = 0; i < this.groundItems.size(); i++) {
      Unit loot = (Unit) this.groundItems.elementAt(i);
      if (loot.isVisibleIn(clip))
        loot.paint(g, clip);
    }
    for (int i = 0; i < this.sprites.size(); i++) {
      Unit unit = (Unit) this.sprites.elementAt(i);
      if (unit.isVisibleIn(clip))
        unit.paint(g, clip);
    }
    for (int i = 0; i < this.sprites.size(); i++)
      ((Unit) this.sprites.elementAt(i)).paintOverlay(g, clip);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  /** A framed list with the selected line in red. */
  private void drawList(Graphics g, String[] lines, int selected) {
    this.canvas.drawTextList(g, 8, 24, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 64, lines,
        new int[] { selected }, true, 1, true);
  }

  /** A text under the list box. */
  private void drawNote(Graphics g, String text) {
    String[] lines = this.canvas.wrapMarkupChar(text, '|', GameCanvas.screenWidth - 8);
    for (int i = 0; i < lines.length; i++)
      this.canvas.drawColoredText(g, lines[i], 4, GameCanvas.screenHeight - 40 + i * this.canvas.lineHeight, 0,
          0xFFFFFF);
  }

  /** The in-game menu (mode 7): the list, the skills page or the items page. */
  final void drawPanel(Graphics g) {
    if (this.uiMode == 2) {
      String[] lines = new String[TowerScreen.skills.length];
      for (int i = 0; i < lines.length; i++)
        lines[i] = this.player.names[i][0] + " " + GameCanvas.getLine(this.canvas.texts[21], 9) + " "
            + TowerScreen.skills[i][2];
      this.drawList(g, lines, this.subCursor);
      this.drawNote(g, this.player.names[this.subCursor][1]);
    } else if (this.uiMode >= 3) {
      this.drawItems(g);
    } else {
      this.drawList(g, GameCanvas.splitBy(this.canvas.texts[1], '\n'), this.actionIndex);
    }
  }

  private void drawItems(Graphics g) {
    int[][] grid = itemGrid();
    int x0 = (GameCanvas.screenWidth - 7 * 16) / 2;
    this.canvas.drawMenuFrame(g, x0 - 6, 22, 7 * 16 + 12, grid.length * 16 + 10, 15466420);
    for (int r = 0; r < grid.length; r++)
      for (int c = 0; c < 7; c++) {
        if (grid[r][c] < 0)
          continue;
        int x = x0 + c * 16, y = 27 + r * 16;
        int id = grid[r][c] < 6 ? this.player.equipment[grid[r][c]][0] : this.player.slots[grid[r][c] - 6][0];
        g.setColor(grid[r][c] == this.subCursor ? 0xFF0000 : 0x404040);
        g.drawRect(x, y, 15, 15);
        if (id != 0)
          this.canvas.drawVectorSprite(g, this.canvas.digitSprites, x + 8, y + 8, 11, this.player.readField(id, 2, null) - 1);
      }
    int[] item = this.selectedItem();
    this.drawNote(g, this.player.describe(item[0], item[1]));
    if (this.uiMode == 4)
      this.canvas.drawTextList(g, GameCanvas.screenWidth / 4, GameCanvas.screenHeight / 3, GameCanvas.screenWidth / 2,
          6 * this.canvas.lineHeight + 20, GameCanvas.splitBy(this.canvas.texts[2], '\n'), new int[] { this.actionIndex },
          true, 1, true);
  }

  /** The status page (mode 8): stats 5-8 take the stat points, then the others. */
  final void drawStatus(Graphics g) {
    int[][] shown = { { 5 }, { 6 }, { 7 }, { 8 }, { 9 }, { 11 }, { 0, 19 }, { 1, 20 }, { 4, 21 }, { 2 }, { 3 }, { 15 },
        { 10 } };
    String[] lines = new String[shown.length];
    for (int i = 0; i < shown.length; i++)
      lines[i] = GameCanvas.getLine(this.canvas.texts[8], shown[i][0]) + " " + this.player.getStat(shown[i][0])
          + (shown[i].length > 1 ? "/" + this.player.getStat(shown[i][1]) : "");
    this.drawList(g, lines, this.subCursor);
  }
}
