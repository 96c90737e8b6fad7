/*
 * Drives a full-screen MIDP game: it loads packed resources, runs a fixed-rate state machine on
 * its own thread and paints sprites, text, message boxes and a loading bar. The constructor reads
 * the resource index (tables, texts, cells, sprite parts, animations, screen size, key map) and
 * the data sets, then starts run(). Each loop pass of run() consumes the single pendingKey written
 * by keyPressed, advances the current state, then calls refreshScreen so paint draws synchronously
 * from the same fields. Images are reference-counted: sprite Vectors hold [image ids, frame ids],
 * and updateImageRefs loads or frees images in sweeps. Music uses one static Player that is
 * recreated on every restart.
 */
package game.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
  /*
   * ****************************************************************************************************************
   * Variables
   */
  private LogoScreen logoScreen = null;

  /**
   * Resource index read once by the constructor: table offsets, texts, lookup, cells, sprite
   * parts, animations and an optional screen and key block.
   */
  private String resPath = "/res.png";
  /**
   * Image archive; updateImageRefs skips resOffsets[3][0] bytes, then walks the images in id
   * order, each stored as an unsigned short length followed by PNG bytes.
   */
  private String imagePath = "/resimg.png";
  /**
   * UI sprite sets; set id lives at byte offset resOffsets[4][id] and holds two length-prefixed
   * short arrays.
   */
  private String uiDataPath = "/resUI.bin";
  /**
   * Data set archive; set n starts at byte offset resOffsets[1][n].
   */
  private String dataSetsPath = "/resDataSets.bin";

  /**
   * One slot per image id (the length of resOffsets[3]); a slot is null until a sweep loads it and
   * is set back to null once its count drops to zero or below.
   */
  private Image[] images;
  /**
   * Never changed in this class, so the loading bar in paint depends only on loadPercent.
   */
  private boolean showProgress = true;

  /**
   * Raised by updateImageRefs when mode bit 0 is set and lowered otherwise; only the sweep (mode
   * bit 1) acts on the counts.
   */
  private byte[] imageRefs; // hold reference count for each image
  /**
   * Index tables from the resource header; table 1 holds data set offsets, 3 image offsets, 4 UI
   * set offsets, and the length of table 5 is used as the map count.
   */
  private int[][] resOffsets;

  // two ints per cell: [image(8) | clipX(12) | clipY(12)], [transform(8) | width(12) | height(12)]
  int[] cells;
  /**
   * Read by getLookup; a negative entry returns 0 instead of indexing.
   */
  private int[] lookup;

  /**
   * One empty Vector per UI set offset.
   */
  private Vector[] vectorGroups;

  // parts of each sprite frame: cell(11) | x(10) | y(10)
  protected int[][] spriteParts;

  /**
   * animFrames[i][j] is frame j of the animation whose id is animIds[i]; both are sized by an
   * unsigned byte count.
   */
  protected short[][][] animFrames;
  protected int[] animIds;
  /**
   * Text blocks of newline-separated lines; getLine and getText pick single lines, and loadTexts
   * overwrites entries 0 to 2 and extends entries 3 and 4.
   */
  protected String[] texts;
  protected int[] baseIndices;

  // screen parameters
  static short screenWidth = 128;
  /**
   * Starts at 128, is replaced by the resource header when it carries a screen block, and is
   * overwritten again by run() and by every paint() call.
   */
  static short screenHeight = 128;

  /**
   * Flat pairs of byte key codes [from, to]; keyPressed replaces a code by the partner of the
   * first matching even slot.
   */
  private byte[] keyMap = null;

  private int pendingKey = 0; // current processing key

  /**
   * Frame counter driving animation phases; the sweep resets it to 0 when it shows the loading
   * bar.
   */
  int tick = 0;
  int menuOffset; // current menu index / scroll offset
  /**
   * Number of extra scroll positions of the open message box, set by showDialog; 0 means the text
   * fits.
   */
  private int nMaxH; // max scroll offset

  /**
   * Loading bar percentage as a byte; paint shows the bar only while it is above 0, and -1 means
   * no loading is in progress.
   */
  private byte loadPercent;

  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * Two pixels of spacing over the font height; every box height and scroll step in this class is
   * a multiple of this value.
   */
  protected byte lineHeight = (byte) (font.getHeight() + 2);

  /**
   * Run state: -1 before the logo exists, 0 logo, 1 sound prompt, 3 menu loading, 4 splash, 5 exit
   * screen, 100 main menu, 101 in game.
   */
  private byte state = -1;

  /**
   * Each sprite Vector is empty until loadSpriteData fills it with [short[] image ids, short[]
   * frame ids]; drawing code treats fewer than two elements as nothing to draw.
   */
  Vector titleSprites = new Vector();
  /**
   * UI set 1: frame 0 holds arrow and soft key parts, frame 1 holds the corner and edge parts that
   * drawFrame tiles.
   */
  Vector spriteArrow = new Vector();
  /**
   * Frame 10 holds the digit parts: part color + d draws digit d and part color + 10 the separator
   * used by drawNumberAt.
   */
  protected Vector digitSprites = new Vector();
  protected Vector spriteBackground;
  protected Vector spriteFrame;
  protected Vector spriteListBox;
  protected Vector spriteIcon;
  protected Vector stageSprites;
  protected Vector labelSprites;
  protected Vector effectSprites;
  protected Vector altImageSprites;
  protected Vector tileSprites;
  protected Vector npcSprites;
  protected Vector itemSprites;
  protected Vector iconSprites;
  protected Vector altIconSprites;
  protected Vector mapSprites;
  protected Vector portraitSprites;
  protected Vector extraSprites;
  private Vector cellData;
  /**
   * Rows of image ids taken from UI set 19: row 0 images are tinted when loaded, rows 1 to 4 gate
   * or swap images in drawCell, row 5 picks digit colors in drawIcon.
   */
  static int[][] specialImageIds;
  /**
   * One int list per data set 8 row, parsed from a '^'-separated string field.
   */
  static int[][] paramLists;
  protected Vector spriteHouse;
  Vector levelTable = new Vector();
  Vector skillTable = new Vector();
  Vector hitSprite = new Vector();
  Vector critHitSprite = new Vector();
  Vector rageSprite = new Vector();
  Vector armorSprite = new Vector();
  Vector shieldSprite = new Vector();
  Vector reflectSprite = new Vector();
  Vector overlaySprites = new Vector();
  Vector panelSprites = new Vector();
  Vector levelUpSprite = new Vector();
  /**
   * World state created in run state 3; drawCell and several key handlers check it for null
   * because they can run before it exists.
   */
  WorldMap gameState;
  /**
   * Ends the run() loop once set.
   */
  private boolean quitRequested;
  /**
   * Set by hideNotify and cleared by showNotify; while set the loop only sleeps.
   */
  private boolean paused;
  /**
   * -1 while the main menu reads keys; otherwise the action number chosen from choiceIndexes[0],
   * handled on the next loop pass.
   */
  private int subState;
  private boolean firstMenuPass;
  private String[] menuLines;
  /**
   * Three rows of action numbers parsed from the "n:" prefixes of the first three lines of
   * /CH.txt.
   */
  int[][] choiceIndexes;
  /**
   * Toggled by key 0 and forced on by hideNotify; while set run() discards keys and paint draws
   * only the help overlay.
   */
  private boolean helpVisible;
  public boolean textPagerActive;
  public boolean volumeMenuActive;

  Vector mainMenuItems;
  Vector mapTable;
  Vector questTable;
  Vector spareSprites;

  Vector unitTable;
  Vector itemTable;

  /**
   * Only used during construction to fill Unit.DROP_CHANCES, then set to null.
   */
  private Vector dropChanceTable;
  /**
   * Only used during construction to rebuild colorPalette, then set to null.
   */
  private Vector paletteData;

  private byte logoIndex;

  /**
   * Loading tip lines built by setLoadPercent and drawn under the bar; null when no load is
   * running.
   */
  private String[] progressLines;

  private int transparentColor;
  /**
   * Pixels equal to transparentColor or maskColor are written as maskColor by tintImage; all
   * others get a new alpha.
   */
  private int maskColor;

  /**
   * Toggles a colored run in text: an opening '$' is followed by one palette code character, and
   * the next '$' closes the run.
   */
  private char markupChar;
  /**
   * String form of markupChar used for a quick indexOf test before per-character drawing.
   */
  String markupMarker;
  private Vector wrapBuffer;

  /**
   * Replaced in the constructor by one color per data set 7 row, parsed as hexadecimal; codes '0'
   * to '9' pick entries 0 to 9 and 'a' to 'z' pick entries 9 onward.
   */
  private int[] colorPalette;

  /**
   * Wrapped lines of the open message box; a non-null value makes paint draw the box unless the
   * loading bar is showing.
   */
  private String[] wrappedLines;

  private String[] cachedLines;

  private short nBoxW, nBoxH, nBoxY, nBoxX;
  /**
   * Soft key bits of the open box: bit 0 left label, bits 1 and 2 right label; the value 8 alone
   * marks a box whose result is discarded on close.
   */
  private byte boxFlags;

  /**
   * Selected row of a list-style box created by showWarning.
   */
  byte infoSelect;

  /**
   * Box type passed to showDialog; 1 centers the text, 2 draws a full-screen text page.
   */
  private byte boxStyle;
  private boolean boxVisible;
  public short[] boxSprite;
  boolean anchorLeft;
  /**
   * Result of the last closed box: 1 left, 2 or 4 right, 0 none; menu states read and reset it.
   */
  int pendingAction;

  /**
   * Set by showWarning to the wrapped lines so the box becomes a selectable list; cleared when the
   * box closes.
   */
  private String[] infoLines;
  /**
   * When set, each loop pass repaints and then sleeps so a pass takes at least 50 ms, about 20
   * passes a second.
   */
  private static boolean throttleFrames = true;
  public String[] pageTexts;

  /**
   * Hides the sweep's loading bar while the menu reports its own fixed percentages.
   */
  boolean progressSuppressed;

  private int textMargin;

  /**
   * Part index of the left soft key icon in spriteArrow frame 0; -1 hides it, and paint resets
   * both indexes on every frame.
   */
  private int leftKeyAction;
  private int rightKeyAction;

  /**
   * The only Player; stopAllMusic closes it and sets it to null, so playMusic always builds a new
   * one.
   */
  private static Player music;

  /**
   * Volume step from 0 to 5; applyVolume maps each step to 20 points of the 0 to 100 level, and 0
   * stops the music.
   */
  private static int volumeLevel = 3;
  private static boolean musicOn = false;
  /**
   * In game the track "/<songId>.mid" is played, for example songId 3 gives "/3.mid".
   */
  public static byte songId = 0;

  /**
   * Loads the resource index, texts and data sets, then starts the game thread.
   */
  public GameCanvas() {
    spriteBackground = new Vector();
    spriteFrame = new Vector();
    spriteListBox = new Vector();
    spriteIcon = new Vector();
    stageSprites = new Vector();
    labelSprites = new Vector();
    effectSprites = new Vector();
    altImageSprites = new Vector();
    tileSprites = new Vector();
    npcSprites = new Vector();
    itemSprites = new Vector();
    iconSprites = new Vector();
    altIconSprites = new Vector();
    mapSprites = new Vector();
    portraitSprites = new Vector();
    extraSprites = new Vector();
    cellData = new Vector();
    spriteHouse = new Vector();
    quitRequested = false;
    paused = false;
    subState = -1;
    firstMenuPass = true;
    menuLines = null;
    // Three rows, filled by parseTextBlock for the first three lines of /CH.txt; loadTexts needs
    // this array before it runs.
    choiceIndexes = new int[3][];
    helpVisible = false;
    textPagerActive = false;
    volumeMenuActive = false;
    mainMenuItems = new Vector();
    mapTable = new Vector();
    questTable = new Vector();
    spareSprites = new Vector();
    unitTable = new Vector();
    itemTable = new Vector();
    dropChanceTable = new Vector();
    paletteData = new Vector();
    logoIndex = 0;
    transparentColor = 0xFFFF00FF;
    maskColor = 1677215;
    markupChar = '$';
    markupMarker = "$";
    wrapBuffer = null;
    // Built-in palette that stays in use only if data set 7 cannot be read before the assignment
    // below.
    colorPalette = new int[] { -1, 16711680, 3537664, 7191807, 15584768, 14834400, 15859696, 16773264, 58326,
        16125696, 1045248, 15732480, 16711680, 1044480, 986880, 1048560, 15793935, 16715760, 1048560, 1044720, 3840,
        15728640, 16711920, 65535 };
    wrappedLines = null;
    cachedLines = null;
    boxVisible = false;
    boxSprite = null;
    anchorLeft = true;
    pendingAction = 0;
    infoLines = null;
    progressSuppressed = false;
    textMargin = 20;
    leftKeyAction = 5;
    rightKeyAction = 6;

    DataInputStream d = null;
    try {
      InputStream in = this.getClass().getResourceAsStream(resPath);
      d = new DataInputStream(in);
      // The header int packs the number of index tables in its top byte and the screen and key
      // block flag in bit 23.
      int h = d.readInt();
      // For a header of 0x06800000, h >> 24 gives 6 tables and bit 23 is set, so the trailing
      // block is read.
      boolean directColor = (h >> 23 & 0x01) != 0;

      // resource index tables
      resOffsets = new int[h >> 24][];
      for (int i = 0; i < resOffsets.length; i++) {
        // Each index table is a short count followed by that many ints.
        resOffsets[i] = (int[]) readArray(d, 0, 1);
      }

      // Table 3 has one offset per image, so its length sets the number of image slots and
      // reference counts.
      images = new Image[resOffsets[3].length];
      imageRefs = new byte[images.length];

      vectorGroups = new Vector[resOffsets[4].length];
      for (int i = 0; i < vectorGroups.length; i++) {
        vectorGroups[i] = new Vector();
      }
      for (int j = 0; j < imageRefs.length; j++) {
        imageRefs[j] = 0;
      }

      // A leading UTF string is read only to advance the stream.
      d.readUTF();
      // Texts
      texts = (String[]) readArray(d, 0, 0);
      // Must run after the texts array is read, because it overwrites texts 0 to 2 and appends to
      // texts 3 and 4.
      this.loadTexts();

      baseIndices = (int[]) readArray(d, 0, 1);
      // Lookup table
      lookup = (int[]) readArray(d, 0, 1);
      // A short array is read and dropped only to keep the stream aligned with the next table.
      readArray(d, 0, 2);
      // Cells
      cells = new int[d.readShort() << 1];
      // Passing a positive count makes readArray skip the length prefix and read exactly that many
      // ints.
      cells = (int[]) readArray(d, cells.length, 1);
      // Sprites
      h = d.readShort();
      spriteParts = new int[h][];
      for (int i = 0; i < h; i++) {
        spriteParts[i] = (int[]) readArray(d, 0, 1);
      }
      // Animations
      h = d.readByte();
      if (h < 0)
        h += 256;
      animIds = new int[h];
      animFrames = new short[h][][];
      for (int i = 0; i < h; i++) {
        animIds[i] = d.readInt();
        // Frame counts per animation are also unsigned bytes.
        short k = d.readByte();
        if (k < 0)
          k += 256;
        animFrames[i] = new short[k][];
        for (int j = 0; j < k; j++)
          animFrames[i][j] = (short[]) readArray(d, 0, 2);
      }
      // The screen size and key map follow only when header bit 23 is set.
      if (directColor) {
        d.readByte();

        screenWidth = d.readShort();
        screenHeight = d.readShort();

        // Number of key pairs; the map then has twice as many bytes.
        h = d.readByte();

        if (h > 0) {
          keyMap = (byte[]) readArray(d, h << 1, 3); // pairs of key codes
        }
      }
      d.close();

      // Each data set load reopens the data set file and seeks by its offset, so the order of
      // these calls does not matter.
      loadDataSet(2, mapTable);
      loadDataSet(3, questTable);
      loadDataSet(1, unitTable);
      loadDataSet(5, itemTable);
      loadDataSet(6, dropChanceTable);

      // Each drop chance is read with cell = i from the descriptors of group 0 of data set 6; the
      // table is then dropped.
      for (int i = 0; i < Unit.DROP_CHANCES.length; i++) {
        Unit.DROP_CHANCES[i] = readCellBits(dropChanceTable, 0, i, 0, null, false);
      }
      dropChanceTable.removeAllElements();
      dropChanceTable = null;

      loadDataSet(7, paletteData);
      // A data set Vector holds two header elements and two arrays per row, so a size of 10 gives
      // 4 colors.
      colorPalette = new int[(paletteData.size() - 2) / 2];
      String[] s = { "" };
      for (int i = 0; i < colorPalette.length; i++) {
        // Reads column 0 of row i into s[0]; it only writes s[0] when that column's descriptor
        // marks it as a string.
        readCellBits(paletteData, i, 0, 0, s, false);
        colorPalette[i] = Integer.parseInt(s[0], 16);
      }

      paletteData.removeAllElements();
      paletteData = null;

      // UI set 19 is loaded without loading images, only so its part image ids can be copied out;
      // releaseSprites below drops the references again.
      loadSpriteData(19, cellData, false);
      specialImageIds = new int[getSpriteCount(cellData)][];
      for (int i = 0; i < specialImageIds.length; i++) {
        // When the set is empty getSpriteCount already returns 0, so this size expression is never
        // reached with a negative size.
        specialImageIds[i] = new int[cellData.size() < 2 ? -1 : getPartCount((short[]) cellData.elementAt(1), i)];
        for (int j = 0; j < specialImageIds[i].length; j++) {
          specialImageIds[i][j] = getCellValue(cellData, i, j);
        }
      }
      releaseSprites(cellData);

      Vector lists = new Vector();
      loadDataSet(8, lists);
      // Same row layout as data set 7: (size - 2) / 2 rows.
      paramLists = new int[(lists.size() - 2) / 2][];

      s[0] = "";
      for (int i = 0; i < paramLists.length; i++) {
        readCellBits(lists, i, 0, 0, s, false);

        // s is replaced by the split parts, so the next row's string is written into the first
        // slot of this array.
        s = splitBy(s[0], '^');

        paramLists[i] = new int[s.length];
        for (int j = 0; j < s.length; j++) {
          paramLists[i][j] = Integer.parseInt(s[j]);
        }
      }
      lists.removeAllElements();
      // The loop thread starts only after every step above succeeded; any exception jumps to the
      // empty catch and no thread is started.
      new Thread(this).start();
    }

    catch (final Exception ex) {
    }
    // Runs whether or not loading succeeded.
    this.setFullScreenMode(true);
  }

  // ******************************************************************************************************
  // load text from txt file
  // ******************************************************************************************************
  private void loadTexts() {
    // Reads five lines from /CH.txt as UTF-8. '|' becomes a line break and '\r' is dropped. Lines
    // 0-2 become texts[0..2] with their "n:" prefixes moved into choiceIndexes, and lines 3 and 4
    // are appended to texts[4] and texts[3]. A line ends at '\n' or at the end of the file.
    String line = null;
    try {
      InputStream in = this.getClass().getResourceAsStream("/CH.txt");
      InputStreamReader isr = new InputStreamReader(in, "UTF-8");
      int mapping[] = { 0, 1, 2, 4, 3 };
      for (int r = 0; r < 5; r++) {
        line = "";
        char t = ' ';
        // isr.read() returns -1 at the end of the stream, which becomes 0xFFFF as a char; it ends
        // the current line, and any later rows are read as empty lines.
        while (t != '\n' && t != 0xFFFF) {
          t = (char) isr.read();
          if (t == '\r' || t == '\n' || t == 0xFFFF)
            continue;
          else if (t == '|')
            line += '\n';
          else
            line += t;
        }

        switch (r) {
        case 2:
        case 1:
        case 0:
          // Also fills choiceIndexes[r] with the action numbers of line r.
          texts[mapping[r]] = parseTextBlock(line, choiceIndexes, r);
          break;
        case 4:
        case 3:
          texts[mapping[r]] = new StringBuffer().append(texts[mapping[r]]).append(line).toString();
          break;
        }
      }

      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Splits a '|'-converted line into rows, moves each "n:" prefix into indexArr[idx] and joins the
   * rows again; a row without a colon after its first character keeps its own position as index.
   * For "2:Load\nHelp" the indexes are [2, 1] and the result is "Load\nHelp".
   */
  private String parseTextBlock(String raw, int[][] indexArr, int idx) {
    String s = "";
    String[] lines = splitBy(raw, '\n');
    // Remove "index:" prefixes and store the indexes
    indexArr[idx] = new int[lines.length];
    for (int p = 0; p < lines.length; p++) {
      int q = lines[p].indexOf(":");

      if (q > 0) {
        indexArr[idx][p] = Integer.parseInt(lines[p].substring(0, q));
        lines[p] = lines[p].substring(q + 1);
      } else {
        indexArr[idx][p] = p;
      }
    }
    for (int t = 0; t < lines.length; t++) {
      s = new StringBuffer().append(s).append(lines[t]).toString();
      s = new StringBuffer().append(s).append('\n').toString();
    }
    // trim removes the newline added after the last row.
    return s.trim();
  }

  /**
   * Empties the map lists and drops all map arrays; the map images are only decremented here (mode
   * 0, no sweep), so they stay loaded until loadMap's sweep finds they are no longer needed.
   */
  final void resetLevel(WorldMap gameState) {
    gameState.sprites.removeAllElements();
    gameState.npcs.removeAllElements();
    gameState.effects.removeAllElements();
    gameState.groundItems.removeAllElements();

    updateImageRefs(gameState.mapImageIds, 0, null, false);
    gameState.mapImageIds = null;
    gameState.title = null;
    gameState.mapInfo = null;
    gameState.backgroundColors = null;
    gameState.tileAttrs = null;
    gameState.scriptText = null;
    gameState.scripts = null;
    gameState.tileMap = null;
  }

  /**
   * Reads a map file just far enough to reach its script count, also filling gameState.mapInfo on
   * the way. Returns the count plus one for the header script slot, -1 for an unknown map id, and
   * 0 if reading fails before the count.
   */
  final int readScriptCount(int mapId, WorldMap gameState) {
    if (this.resOffsets[5] == null || mapId < 0 || mapId >= this.resOffsets[5].length) {
      return -1;
    }

    int scriptCount = 0;

    // Map n is the resource "/resmap<n>.bin", for example "/resmap3.bin".
    String resName = new StringBuffer().append("/resmap").append(mapId).append(".bin").toString();

    InputStream in = this.getClass().getResourceAsStream(resName);
    DataInputStream d = new DataInputStream(in);

    try {
      d.readUTF();
      // Skips the image ids, the header texts and the header script in the same order loadMap
      // reads them.
      readArray(d, 0, 2);
      readArray(d, 0, 0);
      readArray(d, 0, 1);
      gameState.mapInfo = new byte[12];
      d.readFully(gameState.mapInfo);

      // Five background color ints.
      readArray(d, 5, 1);

      int v;
      v = d.readShort();
      if (v > 0) {
        // The tile attribute table holds two shorts per entry.
        readArray(d, v << 1, 2);
      }

      // skip the tiles of both layers
      for (int i = 0; i < 2; i++) {
        // Each layer is a short count followed by one byte per tile.
        byte[] tiles = new byte[d.readShort()];
        d.readFully(tiles);
      }

      int nScript = d.readShort();
      scriptCount = nScript + 1;

      d.close();
    } catch (Exception e) {
    }

    return scriptCount;
  }

  // Read map from resource file
  final boolean loadMap(int n, WorldMap map, boolean followCamera) {
    // Resets first, so even an invalid map id leaves the previous map released and the method
    // returns false.
    resetLevel(map);

    if (this.resOffsets[5] == null || n < 0 || n >= this.resOffsets[5].length) {
      // no such map
      return false;
    }
    String resName = new StringBuffer().append("/resmap").append(n).append(".bin").toString();
    InputStream in = this.getClass().getResourceAsStream(resName);
    DataInputStream d = new DataInputStream(in);
    try {

      try {
        map.title = d.readUTF();
        map.mapImageIds = (short[]) readArray(d, 0, 2);

        String[] text = (String[]) readArray(d, 0, 0);
        int[] headerScript = (int[]) readArray(d, 0, 1);

        map.mapInfo = new byte[12];
        d.readFully(map.mapInfo);

        // Layer
        map.backgroundColors = (int[]) readArray(d, 5, 1);
        // Tile LUT
        int attrCount;
        attrCount = d.readShort();
        if (attrCount > 0) {
          map.tileAttrs = (short[]) readArray(d, attrCount << 1, 2);
        }
        // Tiles of 2 layers
        for (int i = 0; i < 2; i++) {
          final int nTiles = d.readShort();
          map.layerTiles[i] = new short[nTiles];
          for (int j = 0; j < nTiles; j++) {
            // Tile indexes are unsigned bytes widened to shorts, so 0 to 255.
            short tile = d.readByte();
            if (tile < 0)
              tile += 256;
            map.layerTiles[i][j] = tile;
          }
        }

        int scriptCount = d.readShort();
        // Slot 0 holds the header text and script read earlier; scripts 1..scriptCount follow.
        map.scriptText = new String[scriptCount + 1][];
        map.scripts = new int[scriptCount + 1][];
        map.scriptText[0] = text;
        map.scripts[0] = headerScript;
        for (int i = 0; i < scriptCount; i++) {
          map.scriptText[i + 1] = (String[]) readArray(d, 0, 0);
          map.scripts[i + 1] = (int[]) readArray(d, 0, 1);
        }
        final byte nCols = d.readByte();
        final byte nRows = d.readByte();

        map.tileMap = new int[nRows][];

        for (int i = 0; i < nRows; i++) {
          // Each row is read with an explicit count of nCols ints and no length prefix.
          map.tileMap[i] = (int[]) readArray(d, nCols, 1);
        }
        // Pixel width: nCols * mapInfo[6] + nRows * mapInfo[9]; with 10 columns, 8 rows, 16 and 0
        // it is 160.
        map.camera[8] = (short) (nCols * map.mapInfo[6] + nRows * map.mapInfo[9]);

        map.camera[9] = (short) (nRows * map.mapInfo[8] + nCols * map.mapInfo[7]);

        map.camera[10] = nCols;
        map.camera[11] = nRows;

        // A map narrower than the screen is centered: with a 128 screen and a 100 pixel map the
        // view starts at (128 - 100) >> 1 = 14 and is 100 wide; otherwise the view is the whole
        // screen width.
        if (map.camera[8] < screenWidth) {
          map.viewBounds[0] = (short) (screenWidth - map.camera[8] >> 1);
          map.viewBounds[2] = map.camera[8];
        } else {
          map.viewBounds[0] = 0;
          map.viewBounds[2] = screenWidth;
        }
        if (map.camera[9] < screenHeight) {
          map.viewBounds[1] = (short) (screenHeight - map.camera[9] >> 1);
          map.viewBounds[3] = map.camera[9];
        } else {
          map.viewBounds[1] = 0;
          map.viewBounds[3] = screenHeight;
        }
        // Half the view size, read from camera[12] and camera[13].
        map.camera[12] = (short) (map.viewBounds[2] >> 1);
        map.camera[13] = (short) (map.viewBounds[3] >> 1);

      }

      catch (final Exception e) {
      }
      d.close();
      // Mode 3 raises the counts of this map's images and sweeps, loading them with the loading
      // bar when the state allows it.
      updateImageRefs(map.mapImageIds, 3, null, true);
    } catch (final Exception e) {
    }
    // Returns true for any valid map id, even when reading the file failed.
    return true;
  }

  /**
   * Reads a typed array: number <= 0 means a short length prefix is read first, and a length <= 0
   * returns null. Types: 0 UTF strings, 1 ints, 2 shorts, 3 raw bytes, 4 booleans; other types
   * return null after consuming the prefix. Stream errors are rethrown unwrapped through rethrow.
   */
  protected static Object readArray(DataInputStream dis, int number, int type) {
    Object obj = null;
    try {
      int i;
      if (number <= 0)
        number = dis.readShort();
      if (number <= 0)
        return null;

      switch (type) {
      case 0:
        // Read indexed strings
        obj = new String[number];
        for (i = 0; i < number; i++)
          ((String[]) obj)[i] = dis.readUTF();
        break;
      case 1:
        // Read int values
        obj = new int[number];
        for (i = 0; i < number; i++)
          ((int[]) obj)[i] = dis.readInt();
        break;
      case 2:
        // Read short values
        obj = new short[number];
        for (i = 0; i < number; i++)
          ((short[]) obj)[i] = dis.readShort();
        break;
      case 3:
        // Read byte values
        obj = new byte[number];
        dis.readFully((byte[]) obj);
        break;
      case 4:
        // Read boolean values
        obj = new boolean[number];
        for (i = 0; i < number; i++)
          ((boolean[]) obj)[i] = dis.readBoolean();
        break;
      default:
        break;
      }
    } catch (final Throwable t) {
      throw rethrow(t);
    }
    return obj;
  }

  /**
   * Mirror of readArray: writes a short length and then the elements. A null array writes length
   * 0, which readArray turns back into null, and so does an empty array.
   */
  protected static void writeArray(DataOutputStream dos, Object obj, int type) {
    try {
      int i, j;
      if (obj == null) {
        dos.writeShort(0);
        return;
      }

      switch (type) {
      case 0:
        // Write indexed strings
        j = ((String[]) obj).length;
        dos.writeShort(j);
        for (i = 0; i < j; i++)
          dos.writeUTF(((String[]) obj)[i]);
        break;
      case 1:
        // Write int values
        j = ((int[]) obj).length;
        dos.writeShort(j);
        for (i = 0; i < j; i++)
          dos.writeInt(((int[]) obj)[i]);
        break;
      case 2:
        // Write short values
        j = ((short[]) obj).length;
        dos.writeShort(j);
        for (i = 0; i < j; i++)
          dos.writeShort(((short[]) obj)[i]);
        break;
      case 3:
        j = ((byte[]) obj).length;
        dos.writeShort(j);
        dos.write((byte[]) obj);
        break;
      case 4:
        j = ((boolean[]) obj).length;
        dos.writeShort(j);
        for (i = 0; i < j; i++)
          dos.writeBoolean(((boolean[]) obj)[i]);
      }

    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Data set descriptors sit in element 1; a low byte of 0 marks a string column, and an index
   * beyond the descriptors counts as not text.
   */
  static boolean isTextCell(Vector vector, int loc) {
    int cells[] = (int[]) vector.elementAt(1);
    if (loc >= cells.length) {
      return false;
    }

    if ((cells[loc] & 0xFF) == 0) {
      return true;
    }
    return false;
  }

  /**
   * Reads one field of a data set built by loadDataSet, where row g keeps its strings at element
   * 2g + 2 and its ints at 2g + 3. A negative group is taken as an unsigned byte. Returns 0 for a
   * missing row or column and for string columns, which are written to str[0] when str is given.
   * The incoming field value is not used.
   */
  static int readCellBits(Vector vector, int group, int cell, int field, String[] str, boolean mode) {
    if (group < 0) {
      group += 256;
    }

    int block = (group << 1) + 2;
    if (block + 1 >= vector.size()) {
      return 0;
    }

    int descriptors[] = (int[]) vector.elementAt(1);
    if (cell >= descriptors.length) {
      return 0;
    }

    int descriptor = descriptors[cell];

    int index, shift, size;

    // Descriptor layout: low byte column type, bits 8 to 15 index into the row array, bits 16 to
    // 23 shift, top byte field size.
    index = descriptor >> 8 & 0xFF;
    shift = descriptor >> 16 & 0xFF;
    size = descriptor >>> 24;

    if ((descriptor & 0xFF) == 0) {
      if (str != null) {
        str[0] = ((String[]) vector.elementAt(block))[index];
      }
      return 0;
    }

    field = ((int[]) vector.elementAt(block + 1))[index];

    field >>= shift;

    // For sizes 8 and 16 the casts turn the mask into -1, so the field comes back sign-extended.
    // Size 32 and sizes other than 8 and 16 keep every bit above the shift.
    if (size == 8) {
      field = (byte) field & (byte) ((1 << size) - 1);
    } else if (size == 16) {
      field = (short) field & (short) ((1 << size) - 1);
    } else if (size == 32) {
      field &= (int) ((1L << size) - 1);
    }
    return field;
  }

  // ======================================================================
  // OTHER
  // ======================================================================
  private void updateImageRefs(short[] imageIds, int mode, short[] partRange, boolean withProgress) {

    if (imageIds != null) {
      for (int i = 0; i < imageIds.length; i++) {
        final short imageId = imageIds[i];
        // Out-of-range ids are skipped.
        if (imageId < 0 || imageId >= this.images.length)
          continue;
        if ((mode & 1) != 0)
          this.imageRefs[imageId]++;
        else
          this.imageRefs[imageId]--;
      }
    }

    if ((mode & 2) != 0) {
      // Check for image references
      int total = 0;
      // First pass: drop unreferenced images and count how many referenced ones still need
      // loading.
      for (int i = 0; i < this.imageRefs.length; i++) {
        if (this.imageRefs[i] <= 0) {
          this.images[i] = null;
        } else if (this.images[i] == null) {
          total++;
        }
      }
      // Any images to load?
      if (total > 0) {
        // Progress runs from 5 points above the current value up to 100. It is shown only from
        // state 3 on and only when withProgress is set.
        final int startPct = this.loadPercent + 5;
        if (this.state >= 3 && withProgress && !this.progressSuppressed) {
          this.tick = 0;
          setLoadPercent(startPct);
        }
        int count = 0;
        try {
          final InputStream in = this.getClass().getResourceAsStream(this.imagePath);
          final DataInputStream d = new DataInputStream(in);
          // The archive is read front to back once, so the stream position must always match image
          // i.
          d.skipBytes(this.resOffsets[3][0]);
          // Read images by parts
          int sizeCounter = 0;
          // Every iteration must consume exactly image i's bytes: a loaded image by its own length
          // prefix, a skipped one by the difference of consecutive offsets.
          for (int i = 0; i < this.imageRefs.length; i++) {
            sizeCounter++;
            if (this.imageRefs[i] > 0 && this.images[i] == null) {
              // Load single image to memory
              int length = d.readShort();
              if (length < 0)
                length += 65536;
              final byte[] bytes = new byte[length];
              d.readFully(bytes);
              this.images[i] = Image.createImage(bytes, 0, length);
              // Images listed in row 0 of specialImageIds are replaced by a copy with alpha 130,
              // about half opaque.
              for (int idx = 0; idx < specialImageIds[0].length; idx++) {
                if (i == specialImageIds[0][idx]) {
                  images[i] = this.tintImage(images[i], 130);
                  break;
                }
              }
              // Resetting to 0 makes the progress test below fire after each loaded image as well
              // as after every ten skipped ones.
              sizeCounter = 0;
              count++;
            } else {
              // Skip unused images
              if (i + 1 < this.imageRefs.length) {
                d.skipBytes(this.resOffsets[3][i + 1] - this.resOffsets[3][i]);
              }
            }

            // Display
            if (this.state >= 3 && withProgress && sizeCounter % 10 == 0) {
              // Example: start 10, 4 images to load, 2 done gives 10 + 90 * 2 / 4 = 55 percent.
              setLoadPercent(startPct + ((100 - startPct) * count) / total);
            }
          } // EndFor: i
          // Clearing with -1 also removes the tip lines, and makes the next setLoadPercent call
          // pick a new tip.
          if (this.loadPercent >= 0 && !this.progressSuppressed) {
            setLoadPercent(-1);
          }
          d.close();
        } catch (final Exception ex) {
        }
      }
    }
  } // updateImageRefs()

  /**
   * Copies the pixels with a new alpha byte; pixels equal to transparentColor or maskColor are
   * written as maskColor. The result is a new RGB image with alpha processing on.
   */
  private Image tintImage(Image img, final int alpha) {
    final int w = img.getWidth();
    final int h = img.getHeight();
    int[] pixels = new int[w * h];

    img.getRGB(pixels, 0, w, 0, 0, w, h);

    for (int i = 0; i < pixels.length; i++) {
      if (pixels[i] != transparentColor && pixels[i] != maskColor) {
        pixels[i] &= 0xffffff;
        pixels[i] |= (alpha << 24);
      } else {
        pixels[i] = maskColor;
      }
    }
    img = Image.createRGBImage(pixels, w, h, true);
    return img;
  }

  /**
   * Only decrements counts without a sweep, so the images remain in memory until the next sweep
   * that runs with mode bit 1.
   */
  final void releaseSprites(final Vector vRes) {
    if (vRes.size() > 0) {
      this.updateImageRefs((short[]) vRes.elementAt(0), 0, null, false);
    }
    vRes.removeAllElements();
  }

  /**
   * Fills vRes with [image ids, frame ids into spriteParts] from resource resID of the UI file,
   * after releasing what it held. With loadNow set the images load now (mode 3). Without it only
   * references are added, and the images arrive with the next sweep, as in state 3 of run().
   * Always returns true.
   */
  final boolean loadSpriteData(final int resID, final Vector vRes, final boolean loadNow) {
    this.releaseSprites(vRes);
    final String resName = this.uiDataPath;
    final InputStream in = this.getClass().getResourceAsStream(resName);
    final DataInputStream d = new DataInputStream(in);

    short[] ims = null;
    try {
      try {
        // Seeks to the set's byte offset; the two arrays after it are image ids and frame ids, the
        // latter indexing spriteParts.
        d.skip(this.resOffsets[4][resID]);
        ims = (short[]) readArray(d, 0, 2);
        final short[] cells = (short[]) readArray(d, 0, 2);
        vRes.addElement(ims);
        vRes.addElement(cells);
      } catch (final Exception ex) {
      }
      d.close();
      // If reading failed, ims is null so no counts change, but loadNow still runs a sweep.
      this.updateImageRefs(ims, loadNow ? 3 : 1, null, false);
    } catch (Exception ex2) {
    }
    return true;
  }

  /**
   * Fills the Vector as [column names, column descriptors, then per row a String[] and an int[]],
   * so a data set of r rows has 2r + 2 elements. Always returns true, even when reading failed
   * part way.
   */
  final boolean loadDataSet(final int n, final Vector vDataSets) {
    vDataSets.removeAllElements();

    final String resName = this.dataSetsPath;
    final InputStream in = this.getClass().getResourceAsStream(resName);
    final DataInputStream d = new DataInputStream(in);
    try {
      try {
        d.skip(this.resOffsets[1][n]);

        // Column count and row count, then one name and one descriptor per column, read without
        // prefixes.
        final int nItems = d.readShort();
        final int nRows = d.readShort();
        final String[] srcStrings = (String[]) readArray(d, nItems, 0);

        final int[] srcValues = (int[]) readArray(d, nItems, 1);
        int s, k;

        vDataSets.addElement(srcStrings);
        vDataSets.addElement(srcValues);

        // Every row has the same number of string and int fields.
        final int nStrs = d.readShort();
        final int nInts = d.readShort();

        for (s = 0; s < nRows; s++) {
          final String[] nis = new String[nStrs];
          for (k = 0; k < nStrs; k++)
            nis[k] = d.readUTF();
          vDataSets.addElement(nis);

          final int[] nui = new int[nInts];
          for (k = 0; k < nInts; k++)
            nui[k] = d.readInt();
          vDataSets.addElement(nui);

        }
      } catch (final Exception ex) {
      }
      d.close();
    } catch (final Exception ex2) {
    }
    return true;
  }

  /**
   * ****************************************************************************************************************
   * DRAWING FUNCTIONS
   * ****************************************************************************************************************
   */

  // draw sprite frame at location (x, y) with the given frameIndex
  final void drawSpriteFrame(final Graphics g, final short[] animSet, final int x, final int y, final int frameIndex,
      final int part, final short[] clip) {
    // frameIndex picks the frame modulo the frame count. part >= 0 draws only that part and -1 draws
    // every part.
    final short[] image = animSet;
    int ci, frNum, partIndex;
    frNum = frameIndex % image.length;

    // Get all parts to draw
    final int[] parts = spriteParts[image[frNum]];

    // Walk each part: cellId(11 bit) : x(10 bit) : y(10 bit)
    for (partIndex = 0; partIndex < parts.length; partIndex++) {

      if (part >= 0 && partIndex != part)
        continue;
      ci = parts[partIndex] >> 20 & 2047;
      // Offsets are stored biased by 512 in 10 bits, so a stored x of 520 places the part 8 pixels
      // right of x.
      drawCell(g, ci, x + ((parts[partIndex] >> 10 & 1023) - 512), y + ((parts[partIndex] & 1023) - 512), clip, 0);

    } // EndFor: partIndex

  } // drawSpriteFrame()

  /**
   * ****************************************************************************************************************
   * SPRITE AND CELL MANIPULATION FUNCTIONS
   * ****************************************************************************************************************
   */

  final void drawVectorSprite(final Graphics g, final Vector sprite, final int x, final int y, final int frameIndex,
      final int part) {
    drawVectorSpriteClipped(g, sprite, x, y, frameIndex, part, null);
  }

  private void drawVectorSpriteClipped(final Graphics g, final Vector sprite, final int x, final int y,
      final int frameIndex, final int part, final short[] clip) {
    // A sprite that was never loaded or was released has fewer than two elements and draws
    // nothing.
    if (sprite.size() < 2)
      return;
    final short[] animSet = (short[]) sprite.elementAt(1);
    drawSpriteFrame(g, animSet, x, y, frameIndex, part, clip);
  }

  // number of parts in a frame
  final int getPartCount(final short[] animSet, final int frameIndex) {
    // Indexes animSet directly, without the modulo that drawing applies.
    return spriteParts[animSet[frameIndex]].length;
  }

  // number of frames
  static int getSpriteCount(final Vector sprite) {
    if (sprite.size() < 2)
      return 0;
    return ((short[]) sprite.elementAt(1)).length;
  }

  // image id of a part in a frame
  private int getCellValue(final Vector sprite, final int frameIndex, final int part) {
    // Returns -1 for an unloaded sprite or part -1; drawCell and drawIcon treat -1 as nothing to
    // draw.
    if (sprite.size() < 2)
      return -1;
    if (part == -1)
      return -1;
    return getPartImage((short[]) sprite.elementAt(1), frameIndex, part);
  }

  // image id of a part in a frame
  final int getPartImage(final short[] spFrames, final int frameIndex, final int part) {
    // The part's 11-bit cell id selects the cell's first int, whose top byte is the image id.
    return cells[(spriteParts[spFrames[frameIndex]][part] >> 20 & 0x7FF) << 1] >>> 24;
  }

  // {ImageID : ImageX : ImageY : Transf : Width : Height}
  final void drawCell(final Graphics g, final int cellID, final int x, final int y, short[] clip, final int mode) {
    // Draws one cell centered on (x, y), trimmed to clip when given, then resets the clip to the
    // whole screen. Cells whose image is not loaded, or that the specialImageIds rules hide, draw
    // nothing.
    final int index = cellID << 1;
    int img = cells[index] >>> 24;
    // Once the player's level is above 1, the image in specialImageIds[1][0] is replaced by
    // part level - 1 of altImageSprites.
    if (gameState != null && gameState.player != null) {
      if (gameState.player.skillValues != null && gameState.player.getStat(11) > 1
          && (cells[index] >>> 24) == specialImageIds[1][0]) {
        img = getCellValue(altImageSprites, 0, gameState.player.getStat(11) - 1);
      }
    }
    // A negative id, from a missing alternate part, draws nothing.
    if (img < 0) {
      return;
    }

    final Image CImg = this.images[img];
    // 8 | 12 | 12
    int sx = (cells[index] >> 12 & 0xFFF) - 2048;
    int sy = (cells[index] & 0xFFF) - 2048;
    int trans = cells[index + 1] >>> 24;
    int w = cells[index + 1] >> 12 & 0xFFF;
    int h = cells[index + 1] & 0xFFF;

    if (CImg == null) {
      return;
    }

    // This image is drawn only while the start map is shown.
    if (gameState != null && (cells[index] >>> 24) == specialImageIds[2][1]) {
      if (WorldMap.isOnStartMap() == false) {
        return;
      }
    }

    // These two images are drawn only while flag variable (2, 0) is between 18 and 23.
    if (gameState != null
        && ((cells[index] >>> 24) == specialImageIds[3][0] || (cells[index] >>> 24) == specialImageIds[3][1])) {
      if (gameState.flagVar(2, 0, false) < 18 || gameState.flagVar(2, 0, false) > 23) {
        return;
      }
    }

    // The reverse rule: this image is hidden on the start map and inside the 18 to 23 range.
    if (gameState != null && ((cells[index] >>> 24) == specialImageIds[4][0])) {

      if (WorldMap.isOnStartMap() || (gameState.flagVar(2, 0, false) >= 18 && gameState.flagVar(2, 0, false) <= 23)) {
        return;
      }
    }

    // Cell clipping
    int dx = x - (w >> 1);
    int dy = y - (h >> 1);
    int bx1 = dx, by1 = dy, bx2 = w + bx1, by2 = h + by1;

    // clip is [left, top, right, bottom] with exclusive right and bottom edges.
    if (clip != null) {
      if (bx1 < clip[0])
        bx1 = clip[0];
      if (by1 < clip[1])
        by1 = clip[1];
      if (bx2 > clip[2])
        bx2 = clip[2];
      if (by2 > clip[3])
        by2 = clip[3];
    }
    if (bx2 <= bx1 || by2 <= by1)
      return;
    // A cell lying entirely above or left of the screen is skipped.
    if (bx2 <= 0 || by2 <= 0)
      return;

    // Cell outbound offset
    if (sx < 0) {
      w += sx;
      dx -= sx;
      sx = 0;
    }
    if (sy < 0) {
      h += sy;
      dy -= sy;
      sy = 0;
    }
    // The region is cut to the image; a region starting past the edge draws nothing.
    if (sx + w > CImg.getWidth()) {
      w = CImg.getWidth() - sx;
      if (w < 0)
        return;
    }
    if (sy + h > CImg.getHeight()) {
      h = CImg.getHeight() - sy;
      if (h < 0)
        return;
    }

    // Rotations by 90 and 270 swap width and height, so the clip is rebuilt around the same center
    // with swapped sizes.
    if (trans == 3 && w != h) {
      g.setClip(bx1 + (w - h) / 2, by1 + (h - w) / 2, h, w);
    } else if (trans == 1 && w != h) {
      g.setClip(bx1 + (w - h) / 2, by1 + (h - w) / 2, h, w);
    } else {
      g.setClip(bx1, by1, bx2 - bx1, by2 - by1);
    }

    // Transform codes: 0 none, 1 ROT270, 2 ROT180, 3 ROT90, 4 MIRROR, 5 MIRROR_ROT180. Other codes
    // draw nothing.
    switch (trans) {
    case 0:
      g.drawImage(CImg, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
      break;
    case 1:
      g.drawRegion(CImg, sx, sy, w, h, Sprite.TRANS_ROT270, dx + (w - h) / 2, dy + (h - w) / 2,
          Graphics.TOP | Graphics.LEFT);
      break;
    case 2:
      g.drawRegion(CImg, sx, sy, w, h, Sprite.TRANS_ROT180, dx, dy, Graphics.TOP | Graphics.LEFT);
      break;
    case 3:
      g.drawRegion(CImg, sx, sy, w, h, Sprite.TRANS_ROT90, dx + (w - h) / 2, dy + (h - w) / 2,
          Graphics.TOP | Graphics.LEFT);
      break;
    case 4:
      g.drawRegion(CImg, sx, sy, w, h, Sprite.TRANS_MIRROR, dx, dy, Graphics.TOP | Graphics.LEFT);
      break;
    case 5:
      g.drawRegion(CImg, sx, sy, w, h, Sprite.TRANS_MIRROR_ROT180, dx, dy, Graphics.TOP | Graphics.LEFT);
      break;
    }

    g.setClip(0, 0, screenWidth, screenHeight); // Always restore
  }

  /**
   * Writes the bounds of the frame (modulo the frame count) into clip; nothing is drawn.
   */
  final void getFrameBounds(final int x, final int y, final Vector sprite, final int frame, final short[] clip,
      final int mode) {
    if (sprite.size() < 2)
      return;
    final short[] cellMap = (short[]) sprite.elementAt(1);
    computeBounds(x, y, cellMap[frame % cellMap.length], clip, 0);
  }

  /**
   * Box is [left, top, right, bottom], centered on (x, y), with width and height swapped for
   * rotations 1 and 3. A 16 by 8 cell with transform 1 at (50, 50) gives 46, 42, 54, 58.
   */
  private void computeCellBounds(final int x, final int y, final int cellID, final short[] box) {
    final int c = cellID << 1;

    int w = (cells[c + 1] >> 12 & 0xFFF);
    int h = cells[c + 1] & 0xFFF;
    int tf = cells[c + 1] >>> 24;
    // rotated cells swap width and height
    if (tf == 1 || tf == 3) {
      int temp = w;
      w = h;
      h = temp;
    }
    box[0] = (short) (x - (w >> 1));
    box[1] = (short) (y - (h >> 1));
    box[2] = (short) (box[0] + w);
    box[3] = (short) (box[1] + h);
  }

  /**
   * Unites the boxes of the frame's parts into box; cid >= 0 limits it to that part. Parts with
   * the top bit set, such as the end marker read by getLastCell, are skipped. When no part
   * qualifies, box keeps its old contents.
   */
  final void computeBounds(final int x, final int y, final int id, final short[] box, int cid) {
    int ci;
    final short[] spriteCellRect = { 0, 0, 0, 0 };
    // Bounds of this part
    boolean updated = false;
    // The mask clears the sign bit before the frame id is used as an index.
    final int[] parts = this.spriteParts[id & 0x7FFFFFFF];
    if (parts.length <= 0)
      return;

    for (int j = 0; j < parts.length; j++) {
      if (cid >= 0 && j != cid)
        continue; // Select a single cell
      if (parts[j] < 0)
        continue;

      ci = parts[j] >> 20 & 2047;
      final int nPartX = (parts[j] >> 10 & 1023) - 512;
      final int nPartY = (parts[j] & 1023) - 512;
      if (!updated) {
        this.computeCellBounds(x + nPartX, y + nPartY, ci, box);
        updated = true;
      } else {
        // Merge bounds
        this.computeCellBounds(x + nPartX, y + nPartY, ci, spriteCellRect);
        if (box[0] > spriteCellRect[0])
          box[0] = spriteCellRect[0];
        if (box[1] > spriteCellRect[1])
          box[1] = spriteCellRect[1];
        if (box[2] < spriteCellRect[2])
          box[2] = spriteCellRect[2];
        if (box[3] < spriteCellRect[3])
          box[3] = spriteCellRect[3];
      }
    }

  }

  /**
   * Boxes are [left, top, right, bottom]; boxes that only share an edge do not overlap.
   */
  static boolean rectsOverlap(final short[] box, final short[] box2) {
    if (box[2] <= box2[0] || box[0] >= box2[2] || box[3] <= box2[1] || box[1] >= box2[3])
      return false;
    return true;
  }

  // format a string template, replacing %0..%9 with the arguments
  static String formatTemplate(String templ, final String[] args) {
    String dest = "";

    char c;
    for (int p = 0; p < templ.length(); p++) {
      c = templ.charAt(p);
      if (c != '%') {
        dest = new StringBuffer().append(dest).append(c).toString();
      }

      // argument code
      else {
        c = templ.charAt(++p);
        if (c >= '0' && c <= '9') {
          int k = c - '0';
          if (k < args.length && args[k] != null)
            dest = new StringBuffer().append(dest).append(args[k]).toString();
        }
        // not an argument
        else
          dest = new StringBuffer().append(dest).append(c).toString();
      }
    } // run p
    return dest;
  }

  /**
   * serviceRepaints blocks until paint has run, so each loop pass draws before it sleeps.
   */
  private void refreshScreen() {
    this.repaint();
    this.serviceRepaints();
  }

  // ****************************************************************************************************
  // WAIT
  // ****************************************************************************************************

  private static void sleep(final long millis) {
    try {
      Thread.sleep(millis);
    } catch (final Exception ex) {
    }
  }

  /**
   * nParam < 0 returns the whole block; otherwise line nParam of it.
   */
  final String getText(int i, final int nParam) {
    if (i < 0 || i >= this.texts.length)
      return null;
    if (nParam < 0)
      return this.texts[i];
    return getLine(this.texts[i], nParam);
  }

  /**
   * Returns line n counting from 0, or "" past the end; a negative n returns the first line. For
   * "a\nb\nc" and n = 1 the result is "b".
   */
  static String getLine(String s, final int n) {
    int k;
    String line;
    int remaining = n;
    while (s.length() > 0) {
      if ((k = s.indexOf('\n')) < 0) {
        line = s;
        s = "";
      } else {
        line = s.substring(0, k);
        s = s.substring(k + 1);
      }
      if (remaining <= 0)
        return line;
      remaining--;
    }
    return "";
  }

  /**
   * Fills widths with each line's pixel width when given and returns the widest; null input
   * returns 0.
   */
  final int measureLines(final String[] texts, final int[] widths, final boolean stripped) {
    if (texts == null)
      return 0;
    int maxWidth = this.measureText(texts[0], false);
    if (widths != null)
      widths[0] = maxWidth;
    int w;
    for (int i = 1; i < texts.length; i++) {
      w = this.measureText(texts[i], false);
      if (widths != null)
        widths[i] = w;
      if (maxWidth < w)
        maxWidth = w;
    }
    return maxWidth;
  }

  final int measureText(final String s, final boolean b) {
    return this.font.stringWidth(b ? this.stripMarkup(s) : s);
  }

  final String[] splitLines(final String text) {
    return splitBy(text, '\n');
  }

  /**
   * Splitting stops when the separator is the first character of the remainder, so empty fields
   * are not produced: "a\n\nb" gives "a" and "\nb".
   */
  static String[] splitBy(String text, final char sep) {
    int n;
    final Vector lines = new Vector();
    while ((n = text.indexOf(sep)) > 0) {
      lines.addElement(text.substring(0, n));
      text = text.substring(n + 1);
    }
    lines.addElement(text);
    final String[] parts = new String[lines.size()];
    for (int q = 0; q < lines.size(); q++)
      parts[q] = (String) lines.elementAt(q);
    lines.removeAllElements();
    return parts;
  }

  /**
   * Wraps character by character rather than by word: the character that would pass width w starts
   * the next line. A '\n' always ends a line, so blank lines are kept, but a trailing empty line
   * is dropped.
   */
  final String[] wrapByWidth(final String str, final int w) {
    final Vector buffer = new Vector();
    int len = str.length();

    String temp = "";
    String temp2;
    for (int i = 0; i < len; i++) {
      final char c = str.charAt(i);

      if (c == '\n') {
        buffer.addElement(temp);
        temp = "";
      } else {
        temp2 = new StringBuffer().append(temp).append(c).toString();
        if (this.font.stringWidth(temp2) > w) {
          buffer.addElement(temp);
          temp = new StringBuffer().append("").append(c).toString();
        } else {
          temp = temp2;
        }
      }
    }
    if (temp.length() > 0)
      buffer.addElement(temp);

    final String[] result = new String[buffer.size()];

    for (int j = 0; j < buffer.size(); j++) {
      result[j] = (String) buffer.elementAt(j);
    }

    buffer.removeAllElements();
    return result;
  }

  /**
   * Wraps text at '^', '\n' or width w while keeping '$' colored runs intact: a line cut inside a
   * run is closed with '$', and the next line starts with the saved '$' and color code. A hard
   * break ends the run. The ch parameter is not used.
   */
  private String[] wrapMarkup(final String str, char ch, final int w) {
    int offset = 0;
    int width = 0;

    int len = str.length();
    boolean f = false;
    int i = 0;
    String fs = "";
    String fs2 = "";

    if (this.wrapBuffer == null)
      this.wrapBuffer = new Vector();
    this.wrapBuffer.removeAllElements();
    char c;
    while (i < len) {
      c = str.charAt(i);
      if (c == this.markupChar) {
        f = !f;
        i++;
        if (!f) {
          fs2 = "";
          continue;
        }
        // Saves "$" plus the color code to reopen the run on the next line; the code character is
        // then skipped by the increment below, so it adds no width.
        fs2 = str.substring(i - 1, i - 1 + 2);
      } else {
        width += this.font.charWidth(c);
        if (c == '^' || c == '\n') {
          this.wrapBuffer.addElement(new StringBuffer().append(fs).append(str.substring(offset, i)).append(f ? "$" : "")
              .toString());

          f = false;
          width = 0;
          i++;
          offset = i;
          continue;
        }
        if (width > w) {
          this.wrapBuffer.addElement(new StringBuffer().append(fs).append(str.substring(offset, i)).append(f ? "$" : "")
              .toString());
          if (f)
            fs = fs2;
          width = this.font.charWidth(c);
          offset = i;
          i++;
          continue;
        }
      }
      i++;
    }
    this.wrapBuffer.addElement(new StringBuffer().append(fs).append(str.substring(offset, i)).append(f ? "$" : "")
        .toString());
    final String[] lines = new String[i = this.wrapBuffer.size()];
    for (int z = 0; z < i; z++) {
      lines[z] = (String) this.wrapBuffer.elementAt(z);
    }

    this.wrapBuffer.removeAllElements();
    this.wrapBuffer = null;
    return lines;
  }

  /**
   * The shadow in c2 sits one pixel right and down, under the text in c1.
   */
  private static void drawShadowedText(String text, final int x, final int y, final Graphics g, final int c1,
      final int c2) {
    g.setColor(c2);
    g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(c1);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Same wrapping as wrapMarkup, except that the break character is ch and the reopening prefix is
   * cleared when a line is cut outside a colored run.
   */
  public final String[] wrapMarkupChar(final String str, final char ch, final int w) {
    int offset = 0;
    int width = 0;

    final int len = str.length();
    boolean f = false;
    int i = 0;

    String fs = "";
    String fs2 = "";
    if (this.wrapBuffer == null)
      this.wrapBuffer = new Vector();

    this.wrapBuffer.removeAllElements();
    char c;
    while (i < len) {
      c = str.charAt(i);
      if (c == this.markupChar) {
        f = !f;
        i++;
        if (!f) {
          fs2 = "";
          continue;
        }
        fs2 = str.substring(i - 1, i - 1 + 2);
      } else {
        width += this.font.charWidth(c);
        if (c == ch || c == '\n') {
          this.wrapBuffer.addElement(new StringBuffer().append(fs).append(str.substring(offset, i)).append(f ? "$" : "")
              .toString());

          f = false;
          width = 0;
          i++;
          offset = i;
          continue;
        }

        if (width > w) {
          this.wrapBuffer.addElement(new StringBuffer().append(fs).append(str.substring(offset, i)).append(f ? "$" : "")
              .toString());
          if (f)
            fs = fs2;
          else
            fs = "";
          width = this.font.charWidth(c);
          offset = i;
          i++;
          continue;
        }
      }
      i++;
    }
    this.wrapBuffer.addElement(new StringBuffer().append(fs).append(str.substring(offset, i)).append(f ? "$" : "")
        .toString());
    final String[] lines = new String[i = this.wrapBuffer.size()];
    for (int z = 0; z < i; z++) {
      lines[z] = (String) this.wrapBuffer.elementAt(z);
    }
    this.wrapBuffer.removeAllElements();
    this.wrapBuffer = null;
    return lines;
  }

  /**
   * Removes the markup: an opening '$' and its color code are skipped and a closing '$' is
   * dropped, so "$1Hi$ there" becomes "Hi there". Null gives "".
   */
  public final String stripMarkup(final String str) {
    if (str == null)
      return "";

    boolean f = false;
    final StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < str.length(); i++) {
      final char c = str.charAt(i);

      if (c == this.markupChar) {
        f = !f;
        if (f)
          i++;
      } else
        buffer.append(c);
    }
    return buffer.toString();
  }

  /**
   * Plain text is drawn in one call; text with '$' is drawn character by character with the
   * graphics font, switching to the palette color named by each run's code and back to colorText
   * outside runs. A code outside '0'-'9' and 'a'-'z' keeps the current color. Drawing stops when a
   * '$' is the last character. The anchor argument is not used.
   */
  public final void drawColoredText(final Graphics g, final String str, int x, final int y, final int anchor,
      int colorText) {
    boolean f = false;
    int start = 0;
    char c;
    if (str == null)
      return;

    if (str.indexOf(this.markupMarker) != -1) {

      for (int i = 0; i < str.length(); i++) {
        c = str.charAt(i);
        if (c == this.markupChar) {
          f = !f;
          if (f) {
            i++;
            if (i < str.length())
              c = str.charAt(i);
            else
              return;
            if (c >= '0' && c <= '9')
              g.setColor(this.colorPalette[c - '0']);
            else if (c >= 'a' && c <= 'z')
              g.setColor(this.colorPalette[c - 'a' + 9]);
          }
        } else {
          if (!f)
            g.setColor(colorText);
          g.drawChar(c, x + start, y, 0);
          start += g.getFont().charWidth(c);
        }
      }
    } else {
      g.setColor(colorText);
      g.drawString(str, x, y, 0);
    }
  }

  /**
   * Draws the box frame, then, only while the box is visible, the icon above it, the visible lines
   * from index n and the scroll arrows.
   */
  private void drawInfoPanel(final Graphics g, final int x, final int y, int nW, final int nH, final String[] s,
      final int n, final short[] icon, final boolean xCenter) {
    int nVisLines;
    int y0;
    this.drawMenuFrame(g, x, y, nW, nH, 15466420);

    if (!this.boxVisible)
      return;

    // Sprite
    if (icon != null) {
      final short[] spriteRect = { 0, 0, 0, 0 };
      this.computeBounds(0, 0, icon[0], spriteRect, -1);
      // The icon sits above the box at its left or right edge, using the bounds of its first
      // frame, and switches between frames 0 and 1 every 6 ticks.
      if (this.anchorLeft)
        this.drawSpriteFrame(g, icon, x - spriteRect[0], y - spriteRect[3], this.tick / 6 % 2, -1, null);
      else
        this.drawSpriteFrame(g, icon, x + nW - spriteRect[0] - spriteRect[2] + 4, y - spriteRect[3],
            this.tick / 6 % 2, -1, null);
    }

    // Lines
    g.setClip(x, y, nW, nH);
    y0 = y + 3;
    // With a line height of 14 and a 48 pixel box, 3 lines fit, one fewer when the soft key labels
    // take space.
    nVisLines = nH / this.lineHeight;
    if (this.wrappedLines != null) {
      if ((this.boxFlags & (1 | 2 | 4)) != 0) {
        nVisLines--; // leave room for the soft key labels
      }
    }
    if (xCenter) {
      if (s.length < nVisLines)
        y0 += ((nVisLines - s.length) * this.lineHeight) / 2;
    }
    if (this.infoLines != null) {
      y0 += 4;
    }
    for (int i = 0; i < nVisLines; i++) {
      final int strIdx = i + n;
      if (strIdx >= s.length)
        break;
      // In centered mode x is (screenWidth - text width) >> 1; otherwise a 5 pixel margin. The
      // selected row of a list box is red.
      this.drawColoredText(g, s[strIdx], xCenter ? screenWidth - this.measureText(s[strIdx], true) >> 1 : x + 4
          + 1, y0, 0, (this.infoLines != null && this.infoSelect == strIdx) ? 0xFF0000 : 0);
      y0 += this.lineHeight;
    }

    g.setClip(0, 0, screenWidth, screenHeight);
    // scroll arrows
    if (this.infoLines != null) {
      if (this.infoSelect > 0) {
        this.drawVectorSprite(g, spriteArrow, screenWidth / 2, y + 4, 0, 2);
      }
    }
    // A down arrow is shown while more scroll positions remain.
    if (this.menuOffset + 1 < this.nMaxH) {
      this.drawVectorSprite(g, spriteArrow, screenWidth / 2, y + nH - 4, 0, 3);
    }
  }

  /**
   * nAnchor high nibble: 0x10 centers vertically, 0x20 puts the text above y. Low nibble: 0x01
   * centers, 0x02 right-aligns. So 17 (0x11) centers on the point, 32 anchors bottom-left and 34
   * bottom-right. Bit 0x08 of style adds a random flame behind the text. Its low three bits pick
   * the style: 1 a shadow in c2, 2 a c1 shadow under c2 text, 3 an eight-way outline in c2. The
   * text is then drawn in c1, except in style 2.
   */
  public final void drawLabel(final Graphics g, int x, int y, final String str, final int nAnchor, final int style,
      final int c1, final int c2) {
    if (str == null)
      return;
    int tx, ty;
    tx = x;
    ty = y;
    int i = 0;
    switch (nAnchor & 0xF0) {
    case 0x10:
      // Vertical center
      ty -= this.lineHeight >> 1;
      break;
    case 0x20:
      // Bottom
      ty -= this.lineHeight;
      break;
    } // EndSwitch
    // The two pixel offset is applied after the anchor adjustment, for every anchor.
    ty += 2;
    final Font currentFont = this.font;
    g.setFont(currentFont);
    switch (nAnchor & 0x0F) {
    case 0x01:
      // Horizontal center
      tx -= currentFont.stringWidth(str) >> 1;
      break;
    case 0x02:
      // Right
      tx -= currentFont.stringWidth(str);
      break;
    } // EndSwitch

    // flame effect
    if ((style & 0x08) == 0x08) {
      // Three layers of randomly jittered copies; green is 15 times a random value plus an offset
      // of 0, then 60, then 120, giving reds below and yellower copies on top.
      for (i = 0; i < 4; i++) {
        g.setColor(255, (WorldMap.randomBelow(8) * 15), 0);
        g.drawString(str, tx - 2 + WorldMap.randomBelow(5), ty - WorldMap.randomBelow(8) - 4,
            Graphics.TOP | Graphics.LEFT);
      }
      for (i = 0; i < 4; i++) {
        g.setColor(255, ((WorldMap.randomBelow(8) + 4) * 15), 0);
        g.drawString(str, tx - 2 + WorldMap.randomBelow(5), ty - WorldMap.randomBelow(6) - 2,
            Graphics.TOP | Graphics.LEFT);
      }
      for (i = 0; i < 5 + WorldMap.randomBelow(5); i++) {
        g.setColor(255, ((WorldMap.randomBelow(8) + 8) * 15), 0);
        g.drawString(str, tx - 2 + WorldMap.randomBelow(5), ty + 2 - WorldMap.randomBelow(6),
            Graphics.TOP | Graphics.LEFT);
      }
    }
    switch (style & 0x07) {
    case 0x01:
      // Fake outline
      g.setColor(c2);
      g.drawString(str, tx + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
      break;
    case 0x02:
      // 2 colors
      g.setColor(c1);
      g.drawString(str, tx + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(c2);
      g.drawString(str, tx, ty, Graphics.TOP | Graphics.LEFT);
      // Style 2 ends here so the c2 text is not covered by the c1 pass below.
      return;
    case 0x03:
      // Outline
      g.setColor(c2);
      g.drawString(str, tx - 1, ty - 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(str, tx + 1, ty - 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(str, tx + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(str, tx - 1, ty + 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(str, tx, ty - 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(str, tx, ty + 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(str, tx - 1, ty, Graphics.TOP | Graphics.LEFT);
      g.drawString(str, tx + 1, ty, Graphics.TOP | Graphics.LEFT);
      break;
    } // EndSwitch

    g.setColor(c1);
    g.drawString(str, tx, ty, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Writes the bounds of the part of the frame (modulo the frame count) into clip; nothing is
   * drawn. paint uses it to place the house cursor.
   */
  final void getPartBounds(final int x, final int y, final Vector sprite, final int frame, final short[] clip,
      final int part) {
    if (sprite.size() < 2)
      return;
    final short[] cellMap = (short[]) sprite.elementAt(1);
    computeBounds(x, y, cellMap[frame % cellMap.length], clip, part);
  }

  /**
   * Width of the given part of frame nFrID, or the largest part width when part < 0. 0 for an empty
   * sprite.
   */
  final short getPartWidth(final Vector p, final int nFrID, final int part) {
    if (p.size() < 2)
      return 0;
    final short[] animSet = (short[]) p.elementAt(1);
    final int frNum = nFrID % animSet.length;
    final short[] rect = new short[4];
    computeSpriteBounds(animSet[frNum], rect, part);
    return rect[2];
  }

  /**
   * Height of the given part of frame nFrID, or the largest part height when part < 0. 0 for an empty
   * sprite.
   */
  final short getPartHeight(final Vector p, final int nFrID, final int part) {
    if (p.size() < 2)
      return 0;
    final short[] animSet = (short[]) p.elementAt(1);
    final int frNum = nFrID % animSet.length;
    final short[] rect = new short[4];
    computeSpriteBounds(animSet[frNum], rect, part);
    return rect[3];
  }

  /**
   * Measures sizes rather than positions: box[2] and box[3] become the largest width and height
   * among the chosen parts, with rotations 1 and 3 swapped. Negative parts are skipped.
   */
  private void computeSpriteBounds(final int id, final short[] box, int cid) {
    int cellX;
    int cellY;
    final short spriteCellRect[] = { 0, 0, 0, 0 };

    // Bounds of this part
    boolean updated = false;
    final int[] parts = this.spriteParts[id & 0x7FFFFFFF];
    final int nParts = parts.length;
    if (nParts <= 0)
      return;
    for (int j = 0; j < nParts; j++) {
      if (cid >= 0 && j != cid)
        continue; // Select a single cell
      if (parts[j] < 0)
        continue;
      final int cellID = parts[j] >> 20 & 2047;
      cellX = (parts[j] >> 10 & 1023) - 512;
      cellY = (parts[j] & 1023) - 512;
      if (!updated) {
        this.computeCellRect(cellID, box);
        box[0] = (short) (cellX);
        box[1] = (short) (cellY);
        updated = true;
      } else {
        this.computeCellRect(cellID, spriteCellRect);
        if (box[0] > spriteCellRect[0])
          box[0] = spriteCellRect[0];
        if (box[1] > spriteCellRect[1])
          box[1] = spriteCellRect[1];
        if (box[2] < spriteCellRect[2])
          box[2] = spriteCellRect[2];
        if (box[3] < spriteCellRect[3])
          box[3] = spriteCellRect[3];
      }
    }
  }

  /**
   * A rectangle at the origin with the cell's drawn size, swapped for rotations 1 and 3.
   */
  private void computeCellRect(final int cellID, final short[] box) {
    final int c = cellID << 1;
    int w = (cells[c + 1] >> 12 & 0xFFF);
    int h = cells[c + 1] & 0xFFF;
    int trans = cells[c + 1] >>> 24;
    if (trans == 1 || trans == 3) {
      final int temp = w;
      w = h;
      h = temp; // Revert
    }
    box[0] = 0;
    box[1] = 0;
    box[2] = (short) w;
    box[3] = (short) h;
  }

  /**
   * Fills the rectangle with color, then tiles the edge parts of frame 1 (6 and 7 left and right,
   * 4 and 5 top and bottom) in steps of the corner size, and draws the corners 0 to 3 last so they
   * cover the edge ends. All parts are clipped to the rectangle. A zero width or height draws
   * nothing.
   */
  private void drawFrame(final Graphics g, final int x, final int y, final int w, final int h, final Vector frame,
      final int nModPart, final int color) {
    if (w == 0 || h == 0)
      return;
    final short[] clipR = new short[] { (short) x, (short) y, (short) (x + w), (short) (y + h) };
    // Fill
    g.setColor(color);
    g.setClip(x, y, w, h);
    g.fillRect(x, y, w, h);
    // Corner and edge sizes
    final short v = getPartHeight(frame, 1, 0);
    final short u = getPartWidth(frame, 1, 0);
    final short r = getPartWidth(frame, 1, 6);
    final short d = getPartHeight(frame, 1, 4);

    // Edges
    for (int i = y + v; i < h + y - v; i += v) {
      this.drawVectorSpriteClipped(g, frame, x, i, 1, 6, clipR);
      this.drawVectorSpriteClipped(g, frame, x + w - r, i, 1, 7, clipR);
    }
    for (int i = x + u; i < w + x - u; i += u) {
      this.drawVectorSpriteClipped(g, frame, i, y, 1, 4, clipR);
      this.drawVectorSpriteClipped(g, frame, i, y + h - d, 1, 5, clipR);
    }

    // Corners
    this.drawVectorSpriteClipped(g, frame, x, y, 1, 0, clipR);
    this.drawVectorSpriteClipped(g, frame, x, y + h - v, 1, 1, clipR);
    this.drawVectorSpriteClipped(g, frame, x + w - u, y, 1, 2, clipR);
    this.drawVectorSpriteClipped(g, frame, x + w - u, y + h - v, 1, 3, clipR);
  }

  protected final void drawMenuFrame(final Graphics g, final int x, final int y, final int w, final int h,
      final int color) {
    this.drawFrame(g, x, y, w, h, this.spriteArrow, 1, color);
  }

  public final void drawNumber(final Graphics g, final short[] sData, final int number, final int type) {
    drawNumberAt(g, sData, number, type, 0);
  }

  // two-digit minimum, with a separator before the last digit
  public final void drawNumberAt(final Graphics g, final short[] nData, final int number, final int type,
      final int color) {
    int idx;
    int xVal = 0;
    short yVal = 0;

    if (number < 0)
      return;
    String s = new StringBuffer().append("").append(number).toString();
    if (s.length() < 2)
      s = new StringBuffer().append(0).append(s).toString();

    final int cx = this.getPartWidth(this.digitSprites, 10, color) + 1;
    final int countLen = s.length() + 1;

    switch (type) {
    case 0x01:
      xVal = nData[0] + ((nData[2] - nData[0] - countLen * cx) >> 1);
      yVal = nData[1];
      break;
    case 0x04:
      xVal = nData[0];
      yVal = nData[1];
      break;
    case 0x08:
      xVal = nData[0] + (nData[2] - nData[0] - countLen * cx);
      yVal = nData[1];
      break;
    } // End Switch Position
    for (idx = 0; idx < countLen - 2; idx++) {
      this.drawVectorSprite(g, this.digitSprites, xVal + idx * cx, yVal, 10,
          Integer.parseInt(s.substring(idx, idx + 1)) + color);
    }
    this.drawVectorSprite(g, this.digitSprites, xVal + (countLen - 2) * cx, yVal, 10, color + 10);
    this.drawVectorSprite(g, this.digitSprites, xVal + (countLen - 1) * cx, yVal, 10,
        Integer.parseInt(s.substring(countLen - 2, countLen - 2 + 1)) + color);
  }

  /**
   * Draws the count nData[3] over the icon's first part; a negative count draws nothing. nData[2]
   * == 14 picks iconSprites, anything else altIconSprites. The digit color base is 47, or 27 or 37
   * for the two images listed in row 5 of specialImageIds.
   */
  public final void drawIcon(final Graphics g, final int x, final int y, final short[] nData) {
    if (nData[3] < 0)
      return;
    int nX, nY;
    final Vector spr = (nData[2] == 14) ? this.gameState.canvas.iconSprites : this.gameState.canvas.altIconSprites;

    final short nStc = nData[1];
    // Check the image exists
    final int imageId = this.getCellValue(spr, nStc, 0);
    if (imageId == -1)
      return;

    // Get position of the first part
    final short[] it = (short[]) spr.elementAt(1);
    final int fid = nStc % it.length;
    final int[] parts = this.spriteParts[it[fid]];
    nX = ((parts[0] >> 10 & 1023) - 512);
    nY = ((parts[0] & 1023) - 512);
    int color = 47;
    if (imageId == specialImageIds[5][0])
      color = 27;
    if (imageId == specialImageIds[5][1])
      color = 37;
    // The box has zero width, so centering puts the number's middle on the part position: 3 digits
    // with a step of 6 start 9 pixels left of it.
    this.drawNumberJustified(g, new short[] { (short) (x + nX), (short) (y + nY), (short) (x + nX),
        (short) (y + nY) }, nData[3], 1, color);
  }

  /**
   * Like drawNumberAt but without zero padding or separator: one digit part per character.
   */
  public final void drawNumberJustified(final Graphics g, final short[] nData, final int number, final int type,
      final int color) {

    int idx;
    int xVal = 0;
    short yVal = 0;
    if (number < 0)
      return;

    final String s = new StringBuffer().append("").append(number).toString();

    final int digitStep = this.getPartWidth(this.digitSprites, 10, color) + 1;
    final int strLen = s.length();
    switch (type) {
    case 0x01:
      // Center
      xVal = nData[0] + ((nData[2] - nData[0] - strLen * digitStep) >> 1);
      yVal = nData[1];
      break;
    case 0x04:
      // Left
      xVal = nData[0];
      yVal = nData[1];
      break;
    case 0x08:
      // Right
      xVal = nData[0] + (nData[2] - nData[0] - strLen * digitStep);
      yVal = nData[1];
      break;
    } // End Switch Position

    for (idx = 0; idx < strLen; idx++) {
      this.drawVectorSprite(g, this.digitSprites, xVal + idx * digitStep, yVal, 10,
          Integer.parseInt(s.substring(idx, idx + 1)) + color);
    }
  }

  public final void drawNumberSimple(final Graphics g, final short[] nData, final int number, final int type) {
    drawNumberJustified(g, nData, number, type, 0);
  }

  /**
   * Moves through a one-column list of nSize items. nLRow bits allow moves: 0 left, 1 right, 2 up,
   * 3 down, 4 wrap left and right, 5 wrap up and down. Example: wrapCell(0, 6, -4, 1 | 2) gives 1,
   * and at 5 the same call stays at 5.
   */
  final int wrapCell(final int nCurSel, final int nSize, final int nKey, final int nLRow) {
    return (stepCell(nCurSel, nSize, nKey, nLRow, 1, nSize));
  }

  /**
   * Moves the selection in a grid of col columns and nRow rows. Keys -1 to -4 and the number keys
   * 2, 4, 6, 8 are up, down, left and right; nLRow bits are as in wrapCell. Wrapping up from the
   * top row lands in the same column of the last row, stepping up one row when that cell is past
   * nSize.
   */
  static int stepCell(int nCurSel, final int nSize, final int nKey, final int nLRow, final int col, final int nRow) {
    // Down
    if (nKey == -2 || nKey == KEY_NUM8) {
      if ((nLRow & (1 << 3)) != 0) {
        if (nCurSel + col < nSize)
          nCurSel += col;
        else if ((nLRow & (1 << 5)) != 0)
          nCurSel %= col;
      }
    }

    // Right
    if (nKey == -4 || nKey == KEY_NUM6) {
      if ((nLRow & (1 << 1)) != 0) {
        if (nCurSel + 1 < nSize)
          nCurSel++;
        else if ((nLRow & (1 << 4)) != 0)
          nCurSel = 0;
      }
    }

    // Up
    if (nKey == -1 || nKey == KEY_NUM2) {
      if ((nLRow & (1 << 2)) != 0) {
        if (nCurSel - col >= 0)
          nCurSel -= col;
        else if ((nLRow & (1 << 5)) != 0) {
          // Example: 3 columns, 4 rows, selection 1 gives 12 - (3 - 1) = 10; with only 9 items it
          // becomes 7.
          if ((nCurSel = col * nRow - (col - nCurSel % col)) >= nSize)
            nCurSel -= col;
        }
      }
    }

    // Left
    if (nKey == -3 || nKey == KEY_NUM4) {
      if ((nLRow & (1 << 0)) != 0) {
        if (nCurSel - 1 >= 0)
          nCurSel -= 1;
        else if ((nLRow & (1 << 4)) != 0)
          nCurSel = nSize - 1;
      }
    }

    return nCurSel;
  }

  /**
   * Counts the entries that are not -1.
   */
  static int countValid(final int[] line) {
    int v = 0;
    for (int i = 0; i < line.length; i++) {
      if (line[i] != -1)
        v++;
    }
    return v;
  }

  /**
   * Navigates a grid b whose holes are -1 and returns the new item value. The current item is
   * found first; if it is absent, the search starts at row 0, column 0. After a move, a hole is
   * replaced by the next filled cell of that row, searching right for up, down and right moves and
   * left for left moves. Wrap rules follow the nLRow bits of wrapCell.
   */
  static int navigateIndex(int nCurSel, final int nSize, final int nKey, final int nLRow, final int[][] b) {
    int i, j;
    int r = 0, cl = 0;
    // find row and column of the current selection
    for (i = 0; i < b.length; i++) {
      for (j = 0; j < b[i].length; j++) {
        if (nCurSel == b[i][j]) {
          r = i;
          cl = j;
          break;
        }
      }
    }
    // Down
    if (nKey == -2 || nKey == KEY_NUM8) {
      if ((nLRow & (1 << 3)) != 0) {
        // Down also stops at row nSize - 1, so nSize caps the usable rows.
        if (r + 1 < b.length && r + 1 < nSize)
          r++;
        else if ((nLRow & (1 << 5)) != 0)
          r = 0;
        if (cl >= b[r].length)
          cl = b[r].length - 1;
        if (b[r][cl] == -1) {
          for (i = cl; i < cl + b[r].length; i++) {
            if (b[r][i % b[r].length] != -1) {
              cl = i % b[r].length;
              break;
            }
          }
        }

      }
    }

    // Up
    if (nKey == -1 || nKey == KEY_NUM2) {
      if ((nLRow & (1 << 2)) != 0) {
        if (r - 1 >= 0)
          r--;
        else if ((nLRow & (1 << 5)) != 0) {
          r = nSize - 1;
        }
        if (cl >= b[r].length)
          cl = b[r].length - 1;
        if (b[r][cl] == -1) {
          for (i = cl; i < cl + b[r].length; i++) {
            if (b[r][i % b[r].length] != -1) {
              cl = i % b[r].length;
              break;
            }
          }
        }

      }
    }

    // Right
    if (nKey == -4 || nKey == KEY_NUM6) {
      if ((nLRow & (1 << 1)) != 0) {
        if (cl + 1 < b[r].length)
          cl++;
        else if ((nLRow & (1 << 4)) != 0)
          cl = 0;
        if (b[r][cl] == -1) {
          for (i = cl; i < cl + b[r].length; i++) {
            if (b[r][i % b[r].length] != -1) {
              cl = i % b[r].length;
              break;
            }
          }
        }

      }
    }

    // Left
    if (nKey == -3 || nKey == KEY_NUM4) {
      if ((nLRow & (1 << 0)) != 0) {
        if (cl - 1 >= 0)
          cl--;
        else if ((nLRow & (1 << 4)) != 0)
          cl = b[r].length - 1;
        if (b[r][cl] == -1) {
          for (i = cl + b[r].length - 1; i >= cl; i--) {
            if (b[r][i % b[r].length] != -1) {
              cl = i % b[r].length;
              break;
            }
          }
        }

      }
    }
    return (b[r][cl]);
  }

  /**
   * Moves in a fixed 5 by 5 grid without wrapping: from 7 right gives 8, and from 9 right stays 9.
   */
  static int moveGridCell(int nCurSel, final int nKey, final int nLRow, final int nRec, final int nSize) {
    int i = nCurSel / 5;
    int j = nCurSel % 5;

    if (nKey == -2 || nKey == KEY_NUM8) {
      if (i + 1 < 5)
        i++;
    }
    if (nKey == -1 || nKey == KEY_NUM2) {
      if (i - 1 >= 0)
        i--;
    }
    if (nKey == -4 || nKey == KEY_NUM6) {
      if (j + 1 < 5)
        j++;
    }
    if (nKey == -3 || nKey == KEY_NUM4) {
      if (j - 1 >= 0)
        j--;
    }

    return (i * 5 + j);
  }

  /**
   * Id 0 clears the stage text; otherwise line i of texts[id] is wrapped at '|' to width row.
   */
  final void setStageText(final int id, final int i, final int row) {
    if (id == 0) {
      WorldMap.stageTextLines = null;
      return;
    }
    WorldMap.stageTextLines = this.wrapMarkupChar(getLine(this.texts[id], i), '|', row);
  }

  /**
   * Always shows a bottom box with flags 8, so the box closes on a key and its result is
   * discarded.
   */
  final void showMessage(final String text, final short[] sIcon, final int boxType) {
    this.showDialog(text, null, boxType, 8);
  }

  /**
   * Shows a bottom box with flags 11, so both soft key labels appear and the result reaches
   * pendingAction.
   */
  final void showNotice(final String s, final int sItextraID) {
    this.showDialog(s, null, 4, 11);
  }

  /**
   * Shows a half-width centered box with flags 11 whose wrapped lines also become a selectable
   * list.
   */
  final void showWarning(final String s, final int n) {
    this.showDialog(s, null, 1, (1 | 2 | 4) + 4);
    this.infoLines = this.wrappedLines;
  }

  // ******************************************************************************************************
  // Show a dialog of the given type with the given soft key flags
  // ******************************************************************************************************
  final void showDialog(String s, final short[] sIcon, int nType, final int nAction) {
    // Sizes, places and shows the message box. WorldMap.boxOpen = true makes run() send keys to
    // handleKeyAction until an action closes the box. Types: 1 is half width, 3 full width minus
    // 8, both centered with up to six lines. 2 fills the screen and wraps to three quarters of its
    // width. 0 and the rest are full width minus 8 at the bottom. nAction bit 0 shows the left
    // label, bits 1 and 2 the right one.
    this.boxStyle = (byte) nType;
    int boxWidth;
    int maxH, minH;
    // Calculate frame size
    switch (nType) {
    case 0:
      boxWidth = screenWidth - 8;
      maxH = minH = 3 * this.lineHeight + 6;
      break;
    case 1:
      boxWidth = screenWidth >> 1;
      maxH = 6 * this.lineHeight + 6;
      minH = 3 * this.lineHeight + 6;
      break;
    case 2:
      boxWidth = screenWidth;
      maxH = minH = screenHeight;
      break;
    case 3:
      boxWidth = screenWidth - 8;
      maxH = 6 * this.lineHeight + 6;
      minH = 2 * this.lineHeight + 6;
      break;
    default:
      boxWidth = screenWidth - 8;
      maxH = minH = 3 * this.lineHeight + 6;
      break;
    } // EndSwitch
    this.nBoxW = (short) boxWidth;
    this.boxSprite = sIcon;
    final int textW = this.nBoxW - 8;
    this.boxFlags = (byte) nAction;
    // determine the height based on the number of lines
    if (this.boxStyle == 2)
      this.wrappedLines = this.wrapMarkupChar(s, '|', boxWidth - screenWidth / 4);
    else
      this.wrappedLines = this.wrapMarkupChar(s, '|', textW);
    // Example with a 14 pixel line: 4 lines give 62, soft key labels add 22 to give 84; against a
    // maxH of 48 that is (84 - 48) / 14 + 1 = 3 scroll positions.
    this.nBoxH = (short) (this.wrappedLines.length * this.lineHeight + 6);
    if ((this.boxFlags & (1 | 2 | 4)) != 0) {
      this.nBoxH += this.lineHeight + 8;
    }

    if (this.nBoxH > maxH) {
      this.nMaxH = (this.nBoxH - maxH) / this.lineHeight;
      this.nBoxH = (short) maxH;
      this.nMaxH++;
    } else {
      // Short text still gets at least minH.
      this.nBoxH = (short) Math.min(Math.max(this.wrappedLines.length * this.lineHeight + 6, minH), maxH);
      this.nMaxH = 0;
    }
    // Select 1st item
    this.pendingAction = 0;
    this.menuOffset = 0;
    this.infoSelect = 0;
    // Set position
    int boxY;
    short xPos;

    switch (nType) {
    case 1:
    case 3:
      boxY = (screenHeight - this.nBoxH) / 2;
      xPos = (short) ((screenWidth - this.nBoxW) / 2);
      break;
    default:
      boxY = screenHeight - this.nBoxH - 4;
      xPos = (short) ((screenWidth - this.nBoxW) / 2);
      break;
    }
    this.nBoxY = (short) boxY;
    this.nBoxX = xPos;
    this.boxVisible = true;
    WorldMap.boxOpen = true;
  }

  /**
   * Handles one key for the open box: first scrolling or moving the list selection, then the soft
   * and fire keys that set pendingAction. Any nonzero action closes the box; flags 8 alone turn
   * the action back to 0, so callers see no result.
   */
  private void handleKeyAction(final int key) {
    if (key != 0) {
      if (this.infoLines != null) {
        // Up and down only, without wrapping.
        this.infoSelect = (byte) this.wrapCell(this.infoSelect, this.infoLines.length, key, 4 | 8);

        if (this.nMaxH > 0) {
          // scrolled
          final int firstScrolled = this.infoLines.length - this.nMaxH;
          if (this.infoSelect >= firstScrolled)
            this.menuOffset = this.infoSelect - firstScrolled;
        }
        System.out.println(" nInfoSelect=" + this.infoSelect + " nOffset=" + this.menuOffset + " nMaxH="
            + this.nMaxH);
      } else if (this.nMaxH > 0) {
        this.menuOffset = stepCell(this.menuOffset, this.nMaxH, key, 4 | 8, 1, this.nMaxH);
      }
      switch (key) {
      case -7:
      case -8: {
        // Without labels the box closes as action 4 and the world state is told the menu closed.
        if ((this.boxFlags & (1 | 2 | 4)) == 0) {
          this.pendingAction = 4;
          this.gameState.menuClosed = true;
          WorldMap.idleReady = true;
        }
        if ((this.boxFlags & (1 << 1)) == (1 << 1)) {
          this.pendingAction = 2;
        } else if ((this.boxFlags & (1 << 2)) == (1 << 2)) {
          this.pendingAction = 4;
        }
      }
        break;
      case KEY_NUM5:
      case -5:
      case -6: {
        // Plain text boxes first scroll down one line; only a press that cannot scroll further
        // closes an unlabeled box.
        if (this.infoLines == null && this.boxStyle <= 3) {
          // scroll down, close at the end
          final int old = this.menuOffset;
          this.menuOffset = this.wrapCell(this.menuOffset, this.nMaxH, -2, (1 << 3));
          if (old == this.menuOffset) {
            if ((this.boxFlags & (1 | 2 | 4)) == 0) {
              this.pendingAction = 4;
            }
          }
        } else {
          if ((this.boxFlags & (1 | 2 | 4)) == 0) {
            this.pendingAction = 4;
          }
          if ((this.boxFlags & (1 << 0)) == (1 << 0)) {
            // With both bits set, bit 2 wins and the result is 4.
            this.pendingAction = 1;
          }
          if ((this.boxFlags & (1 << 2)) == (1 << 2)) {
            this.pendingAction = 4;
          }
        }
      }
        break;
      }
    }

    // The key is consumed whatever it did, so one press acts only once.
    this.pendingKey = 0;
    if (this.pendingAction != 0) {
      WorldMap.boxOpen = false;
      if (this.boxFlags == 8)
        this.pendingAction = 0;
      if (this.infoLines != null) {
        this.infoLines = null;
        this.wrappedLines = null;
      }
      if (WorldMap.idleReady) {
        this.boxSprite = null;
        this.wrappedLines = null;
        this.cachedLines = null;
      }
    }
  }

  @Override
  public final void run() {
    // The real size replaces the header values once the canvas exists.
    screenWidth = (short) this.getWidth();
    screenHeight = (short) this.getHeight();
    this.logoIndex = 1;
    try {
      // Only tests whether /logo1.png exists; the image is discarded, and tick starts at 20 when
      // it is there and at 1 otherwise.
      Image.createImage(new StringBuffer().append("/logo").append(this.logoIndex).append(".png").toString());
      this.tick = 20;
      this.logoIndex++;
    } catch (IOException e) {
      this.tick = 1;
    }
    try {
      long now;
      long lastTime = System.currentTimeMillis();
      // Each pass handles at most one pending key: help, the volume screen and the text pager take
      // keys before the state machine.
      while (!this.quitRequested) {
        if (this.paused) {
          sleep(50L);
        } else {
          if (!this.helpVisible) {
            int key;
            if (this.volumeMenuActive) {
              int oldLevel;
              key = this.pendingKey;
              oldLevel = GameCanvas.volumeLevel;
              if (key != 0) {
                // Left and right move the step between 0 and 5; 0 mutes and stops the player, any
                // other step turns music on, starts a player if none exists and applies the
                // volume.
                GameCanvas.volumeLevel = this.wrapCell(GameCanvas.volumeLevel, 6, key, (1 | 2));
                if (oldLevel != GameCanvas.volumeLevel) {
                  if (GameCanvas.volumeLevel <= 0) {
                    GameCanvas.volumeLevel = 0;
                    GameCanvas.musicOn = false;
                    GameCanvas.stopAllMusic();
                  } else {
                    GameCanvas.musicOn = true;
                    if (GameCanvas.volumeLevel >= 5) {
                      GameCanvas.volumeLevel = 5;
                    }
                    if (GameCanvas.music == null) {
                      this.restartMusic();
                    }
                    if (GameCanvas.music != null) {
                      this.applyVolume();
                    }

                  }
                }

                switch (key) {
                case -7:
                case -8:
                  this.gameState.redrawFlags = 63;
                  this.volumeMenuActive = false;
                  break;
                }
                this.pendingKey = 0;
              }
            } else if (this.textPagerActive) {
              // The key is not cleared while the pager stays open, so a held key keeps scrolling
              // every pass until keyReleased clears it.
              key = this.pendingKey;
              if (key != 0) {
                this.gameState.scrollState[0] = this.wrapCell(this.gameState.scrollState[0], this.pageTexts.length,
                    key, 4 | 8);
                switch (key) {
                case -7:
                case -8:
                  this.pendingKey = 0;
                  this.textPagerActive = false;
                  this.pageTexts = null;
                  this.gameState.redrawFlags = 63;
                  break;
                }
              }
            } else {

              switch (this.state) {
              // Creates the logo screen the first time the loop runs, then waits in state 0.
              case -1:
                this.logoScreen = LogoScreen.create(screenWidth, screenHeight);
                this.setState((byte) 0);
                break;
              // Logo / splash
              case 0:
                if (!LogoScreen.ready)
                  break;
                key = this.pendingKey;

                // The logo waits for -6 (music on) or -7 (music off).
                if (key != -6 && key != -7)
                  break;

                if (key == -6) {
                  GameCanvas.musicOn = true;
                  LogoScreen.soundEnabled = true;
                  if (GameCanvas.musicOn) {
                    this.restartMusic();
                  }
                } else {
                  GameCanvas.musicOn = false;
                }
                // Loaded with loadNow set, so the frame and soft key sprites exist before later
                // screens paint.
                this.loadSpriteData(1, this.spriteArrow, true);
                this.pendingKey = 0;
                this.setState((byte) 4);

                break;
              // Sound prompt
              case 1:
                key = this.pendingKey;
                if (key != -6 && key != -7)
                  break;
                if (key == -6) {
                  GameCanvas.musicOn = true;
                  if (GameCanvas.musicOn) {
                    this.restartMusic();
                  }
                } else {
                  if (key == -7) {
                    GameCanvas.musicOn = false;
                  }
                }
                this.setState((byte) 3);
                break;
              // Load menu resources
              case 3:
                // Sets only references while reporting fixed percentages; the single sweep below
                // then loads every needed image with the loading bar.
                this.setLoadPercent(5);
                this.loadSpriteData(0, this.titleSprites, false);
                this.setLoadPercent(20);
                this.loadSpriteData(8, this.labelSprites, false);
                this.setLoadPercent(25);
                this.loadSpriteData(9, this.effectSprites, false);
                this.setLoadPercent(40);
                this.setLoadPercent(45);
                this.loadSpriteData(7, this.stageSprites, false);
                this.setLoadPercent(50);
                this.loadSpriteData(1, this.spriteArrow, false);
                this.setLoadPercent(55);
                this.updateImageRefs(null, 3, null, true);
                // The world state gets the map count, the length of index table 5.
                this.gameState = new WorldMap(this, (this.resOffsets[5] == null ? 0 : this.resOffsets[5].length));
                this.setState((byte) 100);
                break;
              case 4:
                this.logoScreen.update();
                if (this.logoScreen.finished) {
                  this.logoScreen.stop();
                  this.logoScreen.dispose();
                  this.setState((byte) 3);
                }
                break;
              // The exit screen quits on -6 or -7; -6 first asks the platform to open a page.
              case 5:
                key = this.pendingKey;
                if (key != -6 && key != -7)
                  break;
                if (key == -6) {
                  try {
                    Main.instance.platformRequest("http://portal.example/more");
                  } catch (Exception exception) {

                  } finally {
                    this.quitRequested = true;
                    Main.quit();
                  }
                  break;
                }
                this.quitRequested = true;
                Main.quit();
                break;
              // Main menu
              case 100:
                key = this.pendingKey;

                // While a box is open every key goes to handleKeyAction and the menu does not
                // move.
                if (WorldMap.boxOpen) {
                  this.handleKeyAction(key);
                  break;
                }
                switch (this.subState) {
                case -1: {
                  this.firstMenuPass = false;
                  this.menuLines = splitBy(this.texts[0], '\n');
                  this.gameState.redrawFlags = 127;
                  this.tick++;

                  if (key != 0) {
                    final int nOld = this.menuOffset;
                    // Up and down with wrapping; any change restarts the menu timer that drives
                    // the arrow bounce.
                    this.menuOffset = this.wrapCell(this.menuOffset, this.menuLines.length, key, (1 | 2 | 4 | 8
                        | 16 | 32));
                    if (nOld != this.menuOffset) {
                      WorldMap.timers[3] = 0;
                    }

                    switch (key) {
                    case -7:
                    case -8:
                      if (!this.firstMenuPass) {
                      }
                      break;
                    case KEY_NUM5:
                    case -5:
                    case -6:
                      // The row maps through the "n:" numbers of the first text line, so the
                      // visible order can differ from the action numbers.
                      this.subState = this.choiceIndexes[0][this.menuOffset];
                      break;
                    }
                  }

                }
                  break;
                case 0: // new game
                  // With a save present, the first pass only shows the overwrite notice and keeps
                  // subState 0; after the box closes, action 1 goes on to a new game and any other
                  // result returns to the menu.
                  if (this.pendingAction == 0 && this.gameState.hasSave()) {
                    this.showNotice(getLine(this.texts[4], 7), 4);
                    break;
                  }
                  if (this.gameState.hasSave() && this.pendingAction != 1) {
                    this.pendingAction = 0;
                  } else {
                    // progressSuppressed keeps sweeps from drawing their own bar while these fixed
                    // percentages are shown.
                    this.progressSuppressed = true;
                    this.setLoadPercent(2);
                    this.gameState.deleteSave();
                    this.setLoadPercent(4);
                    this.releaseSprites(this.titleSprites);
                    this.setLoadPercent(6);
                    this.releaseSprites(this.labelSprites);
                    this.setLoadPercent(8);
                    this.releaseSprites(this.effectSprites);
                    this.setLoadPercent(10);
                    this.progressSuppressed = false;
                    this.gameState.clearScriptStates();
                    this.menuLines = null;
                    this.gameState.dialogMode = true;
                    this.gameState.flagVar(0, 0, true);
                    this.gameState.dialogMode = true;
                    this.setState((byte) 101);
                  }
                  this.subState = -1;
                  break;
                case 1: // continue
                  // Loading releases the menu sprites first; the state switches only when loadGame
                  // succeeds, and without a save a message is shown.
                  if (this.gameState.hasSave()) {
                    this.progressSuppressed = true;
                    this.setLoadPercent(2);
                    this.releaseSprites(this.titleSprites);
                    this.setLoadPercent(4);
                    this.releaseSprites(this.labelSprites);
                    this.setLoadPercent(8);
                    this.releaseSprites(this.effectSprites);
                    this.setLoadPercent(12);
                    if (this.gameState.loadGame()) {
                      this.menuLines = null;
                      this.gameState.player.resetTimers();
                      this.setState((byte) 101);
                    }
                  } else {
                    this.showDialog(getLine(this.texts[4], 2), null, 1, 8);
                  }
                  this.pendingAction = 0;
                  this.subState = -1;
                  break;
                case 2: // music
                  this.subState = -1;
                  this.volumeMenuActive = true;
                  break;
                case 3: // help
                  this.subState = -1;
                  this.pageTexts = this.wrapByWidth(this.texts[3], screenWidth - 10);
                  this.gameState.scrollState[0] = 0;
                  this.textPagerActive = true;
                  break;
                case 4: { // more games
                  try {
                    Main.instance.platformRequest("http://portal.example/more");
                  } catch (Exception exception) {

                  } finally {
                    this.quitRequested = true;
                    Main.quit();
                  }
                }
                  break;
                case 5: // exit
                  // Same confirmation pattern as a new game: the notice first, then action 1 stops
                  // the music and shows the exit screen, and anything else returns to the menu.
                  if (this.pendingAction == 0) {
                    this.showNotice(getLine(this.texts[4], 12), 4);
                    break;
                  }
                  if (this.pendingAction == 1) {
                    GameCanvas.stopAllMusic();
                    this.setState((byte) 5);
                    break;
                  }
                  this.pendingAction = 0;
                  this.subState = -1;
                  this.setState((byte) 100);
                  break;
                }
                // Counts menu passes; drawTextList uses it for the arrow bounce.
                WorldMap.timers[3]++;
                this.pendingKey = 0;

                break;
              // In game
              case 101:
                this.tick++;
                key = this.pendingKey;

                if (WorldMap.boxOpen) {
                  this.handleKeyAction(key);
                  break;
                }

                // When TowerScreen.activeQuest is 100 the update is skipped and busy() is called;
                // otherwise busy() runs only when update returns true.
                if (TowerScreen.activeQuest != 100 && !this.gameState.update(key)) {
                  break;
                }
                this.gameState.busy();
                break;
              default:
                break;
              }
            }
          } else {
            this.pendingKey = 0;
          }

          if (GameCanvas.throttleFrames)
            this.refreshScreen();
        }
        // Example: a pass taking 18 ms sleeps 32 ms more, keeping each pass at least 50 ms long.
        if (GameCanvas.throttleFrames && ((now = System.currentTimeMillis()) - lastTime < 50)) {
          sleep(50 - (now - lastTime));
        }
        lastTime = System.currentTimeMillis();
      }
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Moves gameState.actionIndex up and down with wrapping and returns -2 while undecided, -1 when
   * cancelled (actionIndex also becomes -1), or the chosen index on a fire key.
   */
  final int selectMenuItem(final String[] texts, final int nKey) {
    int result = -2;

    if (texts == null) {
      return -2;
    }
    if (nKey != 0) {

      this.gameState.actionIndex = this.wrapCell(this.gameState.actionIndex, texts.length, nKey, (4 | 8 | 32));

      switch (nKey) {
      case -7:
      case -8:
        result = -1;
        this.gameState.actionIndex = -1;
        this.gameState.redrawFlags = 127;
        break;
      case KEY_NUM5:
      case -5:
      case -6:
        this.gameState.redrawFlags = 127;
        result = this.gameState.actionIndex;
        break;
      }
      this.pendingKey = 0;
    }

    return result;
  }

  // ************************************************
  // Paint()
  // ************************************************
  @Override
  public final void paint(final Graphics g) {
    // Draws one frame: a full-screen overlay (help, text pager or volume) returns early; otherwise
    // the state's screen, then either the loading bar or the open message box, then the soft key
    // icons.
    g.setFont(this.font);

    // Get resolution
    screenWidth = (short) this.getWidth();
    screenHeight = (short) this.getHeight();

    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0xFF0000);

    // Help screen on top of everything
    if (this.helpVisible) {
      g.setColor(0x000000);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      // In game, the world is rendered on top of the black fill before the two help lines.
      if (this.state == 101) {
        this.gameState.render(g);
      }
      g.drawString(getLine(this.texts[25], 2), screenWidth >> 1, screenHeight - g.getFont().getHeight() * 3,
          Graphics.TOP | Graphics.HCENTER);
      g.drawString(getLine(this.texts[25], 1), screenWidth >> 1, screenHeight - (g.getFont().getHeight() << 1),
          Graphics.TOP | Graphics.HCENTER);
      return;
    }
    if (this.textPagerActive) {
      this.drawTextListSimple(g, 0, 0, screenWidth, screenHeight, this.pageTexts, this.gameState.scrollState, false,
          0);
      this.leftKeyAction = -1;
      this.rightKeyAction = 4;
      this.drawSoftKeys(g);
      return;
    }
    if (this.volumeMenuActive) {
      this.tick++;
      this.drawFrame(g, 0, 0, screenWidth, screenHeight, this.spriteArrow, 1, 15466420);
      this.drawLabel(g, screenWidth >> 1, screenHeight >> 1, getLine(this.texts[25], (GameCanvas.musicOn ? 4 : 5)),
          17, 0, 0, 0);
      this.drawLabel(g, screenWidth >> 1, (screenHeight >> 1) + 30, new StringBuffer()
          .append(GameCanvas.volumeLevel * 20).append("%").toString(), 17, 0, 0, 0);
      if (GameCanvas.volumeLevel != 0)
        this.drawVectorSprite(g, spriteArrow, (screenWidth >> 2) + (this.tick / 4) % 2, (screenHeight >> 1) + 30, 0,
            0);
      if (GameCanvas.volumeLevel != 5)
        this.drawVectorSprite(g, spriteArrow, screenWidth - (screenWidth >> 2) - (this.tick / 4) % 2,
            (screenHeight >> 1) + 30, 0, 1);
      this.leftKeyAction = -1;
      this.rightKeyAction = 4;
      this.drawSoftKeys(g);
      return;
    }

    switch (this.state) {
    // Logo / splash
    case 0:
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
      this.logoScreen.paintLogo(g);
      break;
    // Sound prompt
    case 1: {
      this.leftKeyAction = -1;
      this.rightKeyAction = -1;

      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // Lines split at '^'; the block starts half the screen above its height, but not above half
      // a line from the top.
      final String[] s = this.wrapMarkup(getLine(this.texts[4], 6), '^', screenWidth - this.textMargin);
      int y0 = (screenHeight >> 1) - (s.length * this.lineHeight);
      if (y0 < (this.lineHeight / 2))
        y0 = this.lineHeight / 2;
      for (int i = 0; i < s.length; i++) {
        this.drawLabel(g, screenWidth >> 1, y0 + (i * this.lineHeight), s[i], 17, 0, 0xFFFFFF, 0xFFFFFF);
      }
      this.drawLabel(g, 0, screenHeight, getLine(this.texts[5], 4), 32, 0, 0xFFFFFF, 0xFFFFFF);
      this.drawLabel(g, screenWidth, screenHeight, getLine(this.texts[5], 5), 34, 0, 0xFFFFFF, 0xFFFFFF);
    }
      break;
    case 4:
      this.logoScreen.paintSplash(g);
      break;
    case 5:
      this.logoScreen.paintExit(g);
      break;
    // Main menu
    case 100:
      this.leftKeyAction = 5;
      this.rightKeyAction = -1;
      if (this.titleSprites.size() > 0) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        final int num = ((short[]) this.titleSprites.elementAt(1)).length;
        this.tick++;
        this.drawVectorSprite(g, this.titleSprites, screenWidth / 2, screenHeight / 2, (this.tick / 2) % num, -1);
      }
      if (this.menuLines != null) {
        if (this.state == 101) {
          this.gameState.drawPanel(g);
          this.leftKeyAction = 5;
          this.rightKeyAction = 6;
          break;
        }
        final int num = getSpriteCount(this.effectSprites);
        if (num != 0) {
          this.drawVectorSprite(g, this.effectSprites, (screenWidth / 2), screenHeight, (this.tick / 2) % num, -1);
        }
        // The label frame is the action number of the selected row, so the graphic follows
        // choiceIndexes rather than the row order.
        this.drawVectorSprite(g, this.labelSprites, (screenWidth / 2), screenHeight,
            this.choiceIndexes[0][this.menuOffset], -1);
      }
      break;
    // In game
    case 101:
      // Flag variable (0, 0) selects the in-game overlay: 6 hides the soft keys, 8 the status
      // screen, 7 the panel, 13 the world map page.
      if (this.gameState.flagVar(0, 0, false) == 6) {
        this.leftKeyAction = -1;
        this.rightKeyAction = -1;
      }
      this.gameState.drawWorld(g);
      if (this.gameState.flagVar(0, 0, false) == 8) {
        this.gameState.redrawFlags = 127;
        this.gameState.drawStatus(g);
        this.leftKeyAction = 5;
        this.rightKeyAction = 6;
        this.gameState.player.paint(g);
        break;
      }
      if (this.gameState.flagVar(0, 0, false) == 7) {
        this.gameState.drawPanel(g);
        this.leftKeyAction = 5;
        this.rightKeyAction = 6;
        this.gameState.player.paint(g);
        break;
      }
      if (this.gameState.flagVar(0, 0, false) == 13) {
        this.drawVectorSprite(g, this.spriteHouse, screenWidth / 2, screenHeight / 2, this.gameState.worldMapPage, -1);
        // worldMapMarker packs the frame in its high 16 bits and the part in its low 16. The
        // cursor is drawn at the top-left of that part.
        if (this.gameState.worldMapMarker >> 16 == this.gameState.worldMapPage) {
          final short[] box = new short[4];
          this.getPartBounds(screenWidth >> 1, screenHeight >> 1, this.spriteHouse,
              5 + this.gameState.worldMapPage, box, this.gameState.worldMapMarker & 0xffff);
          this.drawVectorSprite(g, this.spriteHouse, box[0], box[1], 4, -1);
        }
        this.leftKeyAction = -1;
        this.rightKeyAction = 6;
        this.gameState.player.paint(g);
        break;
      }
      this.gameState.player.paint(g);
      break;
    default:
      break;
    }

    // The loading bar takes the whole screen and hides any message box; the bar width is w *
    // percent / 100, so 55 percent of 60 pixels is 33.
    if (this.loadPercent > 0 && this.showProgress) {
      this.leftKeyAction = -1;
      this.rightKeyAction = -1;
      g.setColor(0x000000);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // Loading bar
      final String s = getLine(this.texts[4], 1);
      final int w = this.font.stringWidth(s) + 4;
      final int x = (screenWidth - w) >> 1;
      final int y = screenHeight - this.lineHeight - 16;
      this.drawMenuFrame(g, x - 3, y - 3, w + 6, this.lineHeight + 6, 15466420);
      g.setColor(0x22B664);
      g.fillRect(x, y, (w * this.loadPercent) / 100, this.lineHeight);
      drawShadowedText(s, x + 2, y + 1, g, 0x005F00, 0xCFCFCF);
      if (this.progressLines != null) {
        // Tip text
        g.setColor(~g.getColor());
        for (int j = 0; j < this.progressLines.length; j++) {
          this.drawColoredText(g, this.progressLines[j], (screenWidth - this.measureText(this.progressLines[j], false))
              / 2, 20 + j * this.lineHeight, 0, g.getColor());
        }
      }
      this.tick++;
    } else if (this.wrappedLines != null) {

      final short xOrigin = this.nBoxX;
      final short yOrigin = this.nBoxY;
      final int yEndButton = yOrigin + this.nBoxH;
      // Style 2 is a full-screen black page whose text starts at one eighth of the width and one
      // sixth of the height and uses two thirds of the height, centered vertically when short.
      if (this.boxStyle == 2) {
        g.setColor(0x000000);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);

        int nVisLines = (screenHeight - (screenHeight / 3)) / this.lineHeight;
        int xVal = screenWidth / 8;
        int yVal = screenHeight / 6;

        if (this.wrappedLines != null) {
          if ((this.boxFlags & (4 | 2 | 1)) != 0) {
            nVisLines--;
          }
        }
        if (this.wrappedLines.length < nVisLines)
          yVal += ((nVisLines - this.wrappedLines.length) * this.lineHeight) / 2;
        for (int i = 0; i < nVisLines; i++) {
          final int strIdx = i + this.menuOffset;
          if (strIdx >= this.wrappedLines.length)
            break;
          this.drawColoredText(g, this.wrappedLines[strIdx], xVal + 1, yVal + 3, 0, -1);
          yVal += this.lineHeight;
        }
      } else {
        this.drawInfoPanel(g, xOrigin, yOrigin, this.nBoxW, this.nBoxH, this.wrappedLines, this.menuOffset,
            this.boxSprite, this.boxStyle == 1);
      }

      if (this.boxStyle == 0 || this.boxStyle == 2) {
        if (this.gameState != null && this.gameState.dialogMode) {
          g.setColor(0x000000);
          g.setClip(0, 20, screenWidth, this.lineHeight);
          g.fillRect(0, 20, screenWidth, this.lineHeight);
          this.drawColoredText(g, getLine(this.texts[21], 0), screenWidth - this.measureText(getLine(
              this.texts[21], 0), true) >> 1, 20, 0, -1);
        }
      }

      // Soft key labels
      if (this.boxVisible) {
        g.setClip(xOrigin, yOrigin, this.nBoxW, this.nBoxH);
        final int yVal = yEndButton - 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        final String[] s = splitBy(this.texts[5], '\n');

        // An unlabeled box blinks a down arrow, visible in two of every three 3-tick steps.
        if ((this.boxFlags & (1 | 2 | 4)) == 0 && this.tick / 3 % 3 != 0)
          this.drawVectorSprite(g, spriteArrow, screenWidth - 1, yEndButton + 2, 1, 3);

        if ((this.boxFlags & (1 << 2)) == (1 << 2)) {
          this.drawSoftLabel(xOrigin + this.nBoxW - 2, yVal, g, s[3], true);
        }

        if ((this.boxFlags & (1 << 1)) == (1 << 1)) {
          this.drawSoftLabel(xOrigin + this.nBoxW - 2, yVal, g, s[1], true);
        }

        if ((this.boxFlags & (1 << 0)) == (1 << 0)) {
          this.drawSoftLabel(xOrigin + 2, yVal, g, s[0], false);
        }

        // The soft key icons are hidden while a box is shown.
        this.leftKeyAction = -1;
        this.rightKeyAction = -1;
      }
    }

    this.drawSoftKeys(g);

    // ******************************************************************
    // Reset clip before exiting
    // ******************************************************************
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0xFF0000);
  }

  /**
   * Draws a scrolling list. When the list does not fit, iInfo[0] is clamped in place to the valid
   * scroll range. With highlightSelection it acts as a selection: that row is red and the arrows
   * follow it. A list that fits is centered vertically.
   */
  final void drawTextList(final Graphics g, final int x, final int y, final int w, final int h, final String[] sLST,
      final int[] iInfo, final boolean highlightSelection, final int align, final boolean shouldFrame) {
    // 20 pixels are reserved for arrows and padding; a list longer than the visible lines starts
    // 10 pixels below y.
    final int visibleLines = (h - 20) / this.lineHeight;
    // Optionally draw frame border
    if (shouldFrame)
      this.drawFrame(g, x, y, w, h, this.spriteArrow, 1, 15466420);
    // Compute starting position for text
    int xVal = 0;
    int yVal = y + (h - 10 - sLST.length * this.lineHeight) / 2;
    int startIdx = 0;
    int selected = iInfo[0];
    // Select start index
    if (sLST.length > visibleLines) {
      // Example: 8 items, 5 visible and a stored index of 6 clamp to a start of 3, which is also
      // written back.
      if (iInfo[0] >= sLST.length - visibleLines) {
        startIdx = sLST.length - visibleLines;
        iInfo[0] = startIdx;
      } else if (iInfo[0] <= 0) {
        iInfo[0] = 0;
        startIdx = 0;
      } else
        startIdx = iInfo[0];
      // Item up/down arrows, bouncing
      if (highlightSelection) {
        // The bounce is timers[3] % 8 / 4: one pixel up during 4 of every 8 passes.
        if (selected < sLST.length - 1)
          this.drawVectorSprite(g, spriteArrow, (w - this.getPartWidth(this.spriteArrow, 0, 3) >> 1) + x, h + y - 5
              - this.getPartHeight(this.spriteArrow, 0, 3) - (WorldMap.timers[3] % 8 / 4 == 0 ? 0 : 1), 0, 3);
        if (selected > 0)
          this.drawVectorSprite(g, spriteArrow, (w + this.getPartWidth(this.spriteArrow, 0, 3) >> 1) + x, y - 5
              - this.getPartHeight(this.spriteArrow, 0, 3) - (WorldMap.timers[3] % 8 / 4 == 0 ? 0 : 1), 0, 2);
      } else {
        if (startIdx < sLST.length - visibleLines)
          this.drawVectorSprite(g, spriteArrow, (w - this.getPartWidth(this.spriteArrow, 0, 3) >> 1) + x, h + y - 5
              - this.getPartHeight(this.spriteArrow, 0, 3) - (WorldMap.timers[3] % 8 / 4 == 0 ? 0 : 1), 0, 3);
        if (startIdx > 0)
          this.drawVectorSprite(g, spriteArrow, (w + this.getPartWidth(this.spriteArrow, 0, 3) >> 1) + x, y + 5
              - this.getPartHeight(this.spriteArrow, 0, 3) - (WorldMap.timers[3] % 8 / 4 == 0 ? 0 : 1), 0, 2);
      }

      yVal = y + 10;
    }
    g.setClip(0, 0, screenWidth, screenHeight); // Clear all clipping
    for (int i = startIdx; i < visibleLines + startIdx && i < sLST.length; i++) {
      // highlight the selected item
      if (i == selected && highlightSelection)
        g.setColor(255, 0, 0);
      else
        g.setColor(0);
      switch (align & 0xF) {
      case 1:
        xVal = (w - this.measureText(sLST[i], true)) / 2 + x;
        break;
      case 2:
        xVal = x + w - 2 - this.measureText(sLST[i], true);
        break;
      default:
        xVal = x + 4;
        break;
      }
      this.drawColoredText(g, sLST[i], xVal, yVal + (i - startIdx) * this.lineHeight, 0, g.getColor());
    }
  }

  final void drawTextListSimple(final Graphics g, final int x, final int y, final int w, final int h, final String[] s,
      final int[] sm, final boolean sItextraID, final int align) {
    // Always draws the frame and never highlights a row.
    drawTextList(g, x, y, w, h, s, sm, false, align, true);
  }

  /**
   * With alignRight set the label ends at xPos; otherwise it starts there.
   */
  private void drawSoftLabel(final int xPos, final int yPos, final Graphics g, final String text,
      final boolean alignRight) {
    final int labelWidth = this.font.stringWidth(text) + 8;
    final int textboxHeight = this.lineHeight + 4;
    final int xVal;
    if (alignRight) {
      xVal = xPos - labelWidth;
    } else {
      xVal = xPos;
    }
    // The label text sits a line height plus one pixel above yPos.
    final int yVal = (yPos - textboxHeight + 3);

    drawShadowedText(text, xVal + 4, yVal, g, 0x3f3f3f, 0xffffff);
  }

  /**
   * No icons on the logo, loading, splash and exit screens; otherwise left and right icons sit in
   * the bottom corners, placed by their part sizes.
   */
  private void drawSoftKeys(final Graphics g) {
    switch (this.state) {
    case -1:
    case 0:
    case 3:
    case 4:
    case 5:
      return;
    }
    if (this.leftKeyAction != -1) {
      this.drawVectorSprite(g, spriteArrow, 0, screenHeight - this.getPartHeight(this.spriteArrow, 0, this.leftKeyAction),
          0, this.leftKeyAction);
    }
    if (this.rightKeyAction != -1) {
      this.drawVectorSprite(g, spriteArrow, screenWidth - this.getPartWidth(this.spriteArrow, 0, this.rightKeyAction),
          screenHeight - this.getPartHeight(this.spriteArrow, 0, this.rightKeyAction), 0, this.rightKeyAction);
    }
  }

  // ************************************************
  // KeyEvent Functions
  // ************************************************
  protected final void clearKey() {
    this.pendingKey = 0;
  }

  @Override
  protected final void keyReleased(final int keyCode) {
    // Clearing here is what stops handlers that leave pendingKey set from repeating a held key.
    this.pendingKey = 0;
  }

  @Override
  protected final void keyPressed(final int keyCode) {
    int key = keyCode;

    // Map key
    if (this.keyMap != null) {
      for (int i = 0; i < this.keyMap.length; i += 2) {
        if (key == this.keyMap[i]) {
          key = this.keyMap[i + 1];
          break;
        }
      }
    }

    // Key 0, after remapping, toggles help and stops or restarts the music; it is still stored,
    // but run() discards keys while help shows, so it only reaches handlers when help closes.
    if (key == KEY_NUM0) {
      this.helpVisible = (!this.helpVisible);
      if (this.gameState != null) {
        this.gameState.redrawFlags = 63;
      }
      if (this.helpVisible)
        GameCanvas.stopAllMusic();
      else
        this.restartMusic();
    }
    this.pendingKey = key;
  }

  @Override
  public final void hideNotify() {
    // Showing help on hide means play resumes only after key 0 closes it.
    this.paused = true;
    GameCanvas.stopAllMusic();
    this.helpVisible = true;
  }

  @Override
  public final void showNotify() {
    this.paused = false;
    if (this.gameState != null) {
      // Asks the world state for a full redraw after the canvas is shown again.
      this.gameState.redrawFlags = 127;
    }
  }

  // ************************************************
  // GAME FUNCTIONS
  // ************************************************

  // last part of a frame when it carries the end marker, otherwise -1
  public final int getLastCell(final int frID) {
    // Returns the last part of frame frID when its top two bits are 10, so the value shifted right
    // by 30 is -2 (for example 0x80000000); otherwise -1.
    int partCount;
    int marker;
    int lastPart;

    partCount = this.spriteParts[frID].length;

    lastPart = this.spriteParts[frID][partCount - 1];
    marker = lastPart >> 30;
    if (marker == -2)
      return lastPart;
    return -1;
  }

  public final int getLookup(final int entry) {
    if (entry < 0)
      return 0;
    return this.lookup[entry];
  }

  final void resetCursor(final int clear) {
    // uiMode is set to 0 just before the test, so subCursor becomes -1; the menu timer restarts as
    // well.
    this.gameState.uiMode = 0;
    if (this.gameState.uiMode == 0) {
      this.gameState.subCursor = -1;
    } else
      this.gameState.subCursor = 0;
    WorldMap.timers[3] = 0;
  }

  // ==================================================================================================
  // Set the new state
  // ==================================================================================================
  final void setState(final byte dState) {
    this.state = dState;
    // Entering the main menu resets the selection and starts the menu track.
    if (dState == 100) {
      this.menuOffset = 0; // Reset menu option index
      this.restartMusic();
    }
  }

  // ******************************************************************************************************
  // Set loading percentage
  // ******************************************************************************************************
  final void setLoadPercent(final int percent) {
    if (this.loadPercent == -1) {
      // title line plus a random tip
      final StringBuffer h = new StringBuffer().append(getLine(this.texts[23], 0)).append("\n");

      this.progressLines = this.wrapByWidth(h.append(getLine(this.texts[23], WorldMap.randomBelow(splitBy(
          this.getText(23, -1), '\n').length - 1) + 1)).toString(), screenWidth - this.textMargin);
    }
    // Stored as a byte, and repainted at once so the bar updates in the middle of loading on the
    // loop thread.
    this.loadPercent = (byte) percent;
    if (percent == -1)
      this.progressLines = null;

    this.refreshScreen();
  }

  /**
   * Always stops the current player; with music on, state 100 plays the menu track and state 101
   * plays "/<songId>.mid", while other states stay silent.
   */
  public final void restartMusic() {

    GameCanvas.stopAllMusic();
    if (GameCanvas.musicOn) {
      switch (this.state) {
      default:
        break;
      case 100:
        this.playMusic("/music_main.mid");
        this.startMusic();
        this.applyVolume();
        return;

      case 101:
        this.playMusic(new StringBuffer().append("/").append(GameCanvas.songId).append(".mid").toString());

        this.startMusic();
        this.applyVolume();

        break;
      }
    }
  }

  private void applyVolume() {
    // Maps steps 1 to 5 to volume levels 20 to 100; step 0 stops the music, and a missing player
    // or volume control changes nothing.
    final VolumeControl vcm = GameCanvas.music == null ? null : (VolumeControl) (GameCanvas.music.getControl("VolumeControl"));

    if (vcm != null) {
      switch (GameCanvas.volumeLevel) {
      default:
        break;
      case 0:
        GameCanvas.stopAllMusic();
        return;
      case 1:
        vcm.setLevel(20);
        break;

      case 2:
        vcm.setLevel(40);
        break;
      case 3:
        vcm.setLevel(60);
        break;

      case 4:
        vcm.setLevel(80);
        break;

      case 5:
        vcm.setLevel(100);
        break;
      }
    }

  }

  /**
   * Builds a looping MIDI player for path and realizes it; on failure music stays null and
   * startMusic does nothing.
   */
  private void playMusic(final String path) {
    GameCanvas.stopAllMusic();
    try {
      if (GameCanvas.music == null) {
        GameCanvas.music = Manager
            .createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
        GameCanvas.music.setLoopCount(-1);
        GameCanvas.music.realize();
      }
    } catch (final Exception ex1) {
    }
  }

  /**
   * The volume is applied before start; musicOn is set even if prefetch or start failed.
   */
  private void startMusic() {
    if (GameCanvas.music != null) {
      try {
        this.applyVolume();

        GameCanvas.music.prefetch();
        GameCanvas.music.start();
      } catch (Exception ex) {
      }
      GameCanvas.musicOn = true;
    }
  }

  /**
   * Closing releases the player, and nulling it makes the next playMusic build a fresh one.
   */
  public static synchronized void stopAllMusic() {
    if (GameCanvas.music != null) {
      GameCanvas.music.close();
      GameCanvas.music = null;
    }
  }

  // Passes checked stream errors on to the caller without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets checked stream exceptions leave readArray and writeArray unwrapped;
    // callers write throw rethrow(t) only to satisfy the compiler, since this call itself always
    // throws.
    throw (T) thrown;
  }

}
