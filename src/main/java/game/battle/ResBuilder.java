/*
 * Packs the plain text sources of the data directory into the binary resource files, all written
 * big-endian through DataOutputStream. readRes parses res.txt first into in-memory tables of
 * boxes, generated single-colour images, cells, frames, animations and UI lists, which every later
 * writer indexes by list position. writeImages, writeUi and writeDataSets then write their own
 * files and return the byte offset of each entry, each map file is written, and build writes
 * res.png last with those offset tables, the texts and the cell, frame and animation tables. Names
 * resolve to ids through the maps, so anything referenced by name must be defined on an earlier
 * line.
 */
package game.battle;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build step (run by Maven, not part of the game): writes /res.png, /resimg.png, /resUI.bin,
 * /resDataSets.bin, /resmap<N>.bin, the placeholder logos and the silent music from the plain text
 * in src/main/data, in the layout that GameCanvas reads. Usage: ResBuilder dataDir outputDir.
 */
public final class ResBuilder {
  /** Cell 64 is where a frame's end marker points (rate 1, box index below 128); it stays empty. */
  private static final int MARKER_CELL = 64;

  private final File in;
  private final File out;
  /**
   * Box name to its index in lookup.
   */
  private final Map<String, Integer> boxes = new HashMap<String, Integer>();
  /**
   * Packed box values from packBox, in definition order.
   */
  private final List<Integer> lookup = new ArrayList<Integer>();
  private final Map<String, Integer> images = new HashMap<String, Integer>();
  private final List<byte[]> pngs = new ArrayList<byte[]>();
  /**
   * Cell name to index in cells; each cell is a pair of packed ints built by addCell.
   */
  private final Map<String, Integer> cellIds = new HashMap<String, Integer>();
  private final List<int[]> cells = new ArrayList<int[]>();
  /**
   * Frame name to index in frames; each frame is its packed parts plus an optional end marker.
   */
  private final Map<String, Integer> frameIds = new HashMap<String, Integer>();
  private final List<int[]> frames = new ArrayList<int[]>();
  private final Map<String, Integer> animIds = new HashMap<String, Integer>();
  /**
   * Animation type codes, kept parallel to anims by index.
   */
  private final List<Integer> typeCodes = new ArrayList<Integer>();
  private final List<List<short[]>> anims = new ArrayList<List<short[]>>();
  /**
   * UI id to its frame names, resolved only when writeUi runs.
   */
  private final Map<Integer, String[]> uis = new HashMap<Integer, String[]>();
  private int[] base = new int[0];

  private ResBuilder(File in, File out) {
    this.in = in;
    this.out = out;
    // Index 0 is reserved, so the first defined box gets index 1 and a "-" box token resolves to
    // this zero entry.
    this.lookup.add(0);
  }

  public static void main(String[] args) throws IOException {
    new ResBuilder(new File(args[0]), new File(args[1])).build();
  }

  /**
   * Parsed lines of a data file; blank lines and lines starting with # are dropped.
   */
  private List<String[]> lines(String name) throws IOException {
    List<String[]> result = new ArrayList<String[]>();
    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File(in, name)), "UTF-8"));
    for (String line; (line = r.readLine()) != null;) {
      // A line with a tab splits on tabs and keeps empty fields ("a\t\tb" gives a, "", b); any
      // other line splits on runs of whitespace.
      if (!line.trim().isEmpty() && !line.startsWith("#"))
        result.add(line.contains("\t") ? line.split("\t", -1) : line.trim().split("\\s+"));
    }
    r.close();
    return result;
  }

  /**
   * A w by h PNG filled with one colour given as hex digits; bad hex throws NumberFormatException.
   */
  private static byte[] png(int w, int h, String rgb) throws IOException {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    int c = Integer.parseInt(rgb, 16);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        img.setRGB(x, y, c);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(img, "png", b);
    return b.toByteArray();
  }

  /** A MIDI file with a tempo and four silent bars. */
  private static byte[] silentMidi() {
    return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12, 0,
        (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20, (byte) 0x8C, 0, (byte) 0xFF, 0x2F, 0 };
  }

  private void write(String name, byte[] data) throws IOException {
    FileOutputStream f = new FileOutputStream(new File(out, name));
    f.write(data);
    f.close();
  }

  /**
   * Tokens 2 to 5 each get 128 added and keep the low byte, packed first to last; for -2 -4 4 8
   * that is 126, 124, 132, 136, so 0x7E7C8488. Values outside -128..127 wrap.
   */
  private static int packBox(String[] t) {
    int v = 0;
    for (int i = 2; i < 6; i++)
      v = v << 8 | (Integer.parseInt(t[i]) + 128) & 0xFF;
    return v;
  }

  /**
   * First int: image in the top 8 bits, x + 2048 and y + 2048 in 12 bits each, so offsets from
   * -2048 to 2047 fit. Second int: type t in the top 8 bits, w and h in 12 bits each.
   */
  private void addCell(String name, int image, int x, int y, int w, int h, int t) {
    // The cell list skips index 64 with an empty pair, so no named cell takes the slot the frame
    // end marker points at; this fires at most once.
    if (cells.size() == MARKER_CELL)
      cells.add(new int[] { 0, 0 });
    cellIds.put(name, cells.size());
    cells.add(new int[] { image << 24 | (x + 2048) << 12 | (y + 2048), t << 24 | w << 12 | h });
  }

  /**
   * Resolves "body=name" or "hurt=name" to a box index; an unknown name fails with a
   * NullPointerException on unboxing.
   */
  private int box(String token) {
    String name = token.substring(token.indexOf('=') + 1);
    return name.equals("-") ? 0 : boxes.get(name);
  }

  /**
   * Lines are handled in file order; an unknown keyword throws IOException.
   */
  private void readRes() throws IOException {
    // The list of the latest anim line; a sprite line before any anim fails with a
    // NullPointerException.
    List<short[]> sprites = null;
    for (String[] t : lines("res.txt")) {
      switch (t[0]) {
      case "base":
        base = new int[t.length - 1];
        for (int i = 1; i < t.length; i++)
          base[i - 1] = Integer.parseInt(t[i]);
        break;
      case "box":
        boxes.put(t[1], lookup.size());
        lookup.add(packBox(t));
        break;
      case "image":
        images.put(t[1], pngs.size());
        pngs.add(png(Integer.parseInt(t[2]), Integer.parseInt(t[3]), t[4]));
        // Each image also becomes a whole-image cell of type 0 under the same name.
        addCell(t[1], images.get(t[1]), 0, 0, Integer.parseInt(t[2]), Integer.parseInt(t[3]), 0);
        break;
      case "cell":
        addCell(t[1], images.get(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]), Integer.parseInt(t[5]),
            Integer.parseInt(t[6]), Integer.parseInt(t[7]));
        break;
      case "frame": {
        List<Integer> parts = new ArrayList<Integer>();
        int body = -1, hurt = -1;
        for (int i = 2; i < t.length; i++) {
          if (t[i].startsWith("body="))
            body = box(t[i]);
          else if (t[i].startsWith("hurt="))
            hurt = box(t[i]);
          else {
            // A part is written name@x,y; it packs the cell index above bit 20 and x + 512, y +
            // 512 in 10 bits each, so "a@-3,5" with cell 7 gives 7 << 20 | 509 << 10 | 517.
            String[] p = t[i].split("[@,]");
            parts.add(cellIds.get(p[0]) << 20 | (Integer.parseInt(p[1]) + 512) << 10 | (Integer.parseInt(p[2]) + 512));
          }
        }
        // The end marker: top bits 10, animation rate 1, body box index, hurt box index.
        if (body >= 0 || hurt >= 0)
          parts.add(0x80000000 | 1 << 26 | Math.max(body, 0) << 13 | Math.max(hurt, 0));
        // When only one box is given, the other takes index 0, the reserved lookup entry.
        int[] f = new int[parts.size()];
        for (int i = 0; i < f.length; i++)
          f[i] = parts.get(i);
        frameIds.put(t[1], frames.size());
        frames.add(f);
        break;
      }
      case "anim":
        animIds.put(t[1], anims.size());
        typeCodes.add(Integer.parseInt(t[2]));
        // Later sprite lines attach to this animation until the next anim line.
        anims.add(sprites = new ArrayList<short[]>());
        break;
      case "sprite":
        sprites.add(frameList(t, 1));
        break;
      case "ui":
        // Names stay unresolved here, so a UI list may name frames defined further down res.txt.
        uis.put(Integer.parseInt(t[1]), java.util.Arrays.copyOfRange(t, 2, t.length));
        break;
      // Writes a standalone image file straight into the output directory.
      case "file":
        write(t[1], png(Integer.parseInt(t[2]), Integer.parseInt(t[3]), t[4]));
        break;
      case "midi":
        write(t[1], silentMidi());
        break;
      default:
        throw new IOException("res.txt: " + t[0]);
      }
    }
  }

  /**
   * Frame ids for tokens from index from on; an unknown name throws NullPointerException.
   */
  private short[] frameList(String[] t, int from) {
    short[] s = new short[t.length - from];
    for (int i = from; i < t.length; i++)
      s[i - from] = (short) (int) frameIds.get(t[i]);
    return s;
  }

  /** Image ids that the parts of these frames use. */
  private short[] imagesOf(short[] frameList) {
    // Insertion order keeps image ids in first-use order and drops repeats.
    LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>();
    // The end marker has its top bit set, so it is negative and the part < 0 test skips it; other
    // parts hold the cell index above bit 20.
    for (short f : frameList)
      for (int part : frames.get(f))
        if (part >= 0)
          ids.add(cells.get(part >> 20 & 2047)[0] >>> 24);
    short[] s = new short[ids.size()];
    int i = 0;
    for (int id : ids)
      s[i++] = (short) id;
    return s;
  }

  /**
   * Each PNG goes out as a two-byte length then its bytes; offsets[i] is where image i's length
   * starts, and image ids are positions in pngs.
   */
  private int[] writeImages() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    int[] offsets = new int[pngs.size()];
    for (int i = 0; i < offsets.length; i++) {
      offsets[i] = d.size();
      d.writeShort(pngs.get(i).length);
      d.write(pngs.get(i));
    }
    write("resimg.png", b.toByteArray());
    return offsets;
  }

  /**
   * One entry per id up to the highest; with ids 0 and 3 there are four entries, and 1 and 2 get
   * null for both arrays.
   */
  private int[] writeUi() throws IOException {
    int count = 0;
    for (int id : uis.keySet())
      count = Math.max(count, id + 1);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    int[] offsets = new int[count];
    for (int i = 0; i < count; i++) {
      offsets[i] = d.size();
      short[] list = uis.containsKey(i) ? frameList(uis.get(i), 0) : null;
      // Each entry holds the image ids its frames use, then the frame ids.
      GameCanvas.writeArray(d, list == null ? null : imagesOf(list), 2);
      GameCanvas.writeArray(d, list, 2);
    }
    write("resUI.bin", b.toByteArray());
    return offsets;
  }

  /** Data sets: "set N", a tab separated "cols" line (a trailing $ marks a text column), rows. */
  private int[] writeDataSets() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    List<Integer> offsets = new ArrayList<Integer>();
    List<String[]> all = lines("datasets.txt");
    for (int i = 0; i < all.size(); i++) {
      // Lines before the first set line are skipped.
      if (!all.get(i)[0].startsWith("set"))
        continue;
      // The line right after a set line is the column line; its first token is a label, which is
      // why nCols is its length minus one.
      String[] cols = all.get(++i);
      List<String[]> rows = new ArrayList<String[]>();
      while (i + 1 < all.size() && !all.get(i + 1)[0].startsWith("set"))
        rows.add(all.get(++i));
      // Offsets follow the order of the set lines in the file; the number after set is not read.
      offsets.add(d.size());
      int nCols = cols.length - 1;
      d.writeShort(nCols);
      d.writeShort(rows.size());
      int nStrs = 0, nInts = 0;
      int[] desc = new int[nCols];
      for (int c = 0; c < nCols; c++) {
        boolean text = cols[c + 1].endsWith("$");
        d.writeUTF(text ? cols[c + 1].substring(0, cols[c + 1].length() - 1) : cols[c + 1]);
        // type 0 marks a text cell; size 0 keeps the whole int
        desc[c] = text ? nStrs++ << 8 : 1 | nInts++ << 8;
      }
      for (int v : desc)
        d.writeInt(v);
      d.writeShort(nStrs);
      d.writeShort(nInts);
      // Each row's first field is skipped like the column label; a row writes its text cells
      // first, then its int cells, each in column order.
      for (String[] row : rows) {
        for (int c = 0; c < nCols; c++)
          if ((desc[c] & 0xFF) == 0)
            d.writeUTF(row[c + 1]);
        for (int c = 0; c < nCols; c++)
          if ((desc[c] & 0xFF) != 0)
            d.writeInt(Integer.parseInt(row[c + 1].trim()));
      }
    }
    write("resDataSets.bin", b.toByteArray());
    int[] o = new int[offsets.size()];
    for (int i = 0; i < o.length; i++)
      o[i] = offsets.get(i);
    return o;
  }

  /**
   * A word's position here is its op code, matching the op numbers of WorldMap.runTrigger.
   */
  private static final String[] OPS = { "line", "state", "var", "countdown", "give", "take", "stat", "quest", "done",
      "goto", "walk", "revive", "lowhp" };

  /** A map: title, info, color, tile, row, unit (one script each), say and on lines of that script. */
  private void writeMap(File file, int n) throws IOException {
    String title = "";
    byte[] info = new byte[12];
    int color = 0;
    List<String[]> tiles = new ArrayList<String[]>();
    List<String> rows = new ArrayList<String>();
    List<Integer> units = new ArrayList<Integer>();
    List<List<String>> says = new ArrayList<List<String>>();
    List<List<Integer>> handlers = new ArrayList<List<Integer>>();
    for (String[] t : lines(file.getName())) {
      switch (t[0]) {
      case "title":
        title = t[1];
        break;
      case "info":
        for (int i = 0; i < 12; i++)
          info[i] = (byte) Integer.parseInt(t[i + 1]);
        break;
      case "color":
        color = Integer.parseInt(t[1], 16);
        break;
      case "tile":
        tiles.add(t);
        break;
      case "row":
        rows.add(t[1]);
        break;
      case "unit":
        // Five ints per unit: the animation id (or -1 as written), then the four numbers that
        // follow.
        units.add(t[1].equals("-1") ? -1 : animIds.get(t[1]));
        for (int i = 2; i < 6; i++)
          units.add(Integer.parseInt(t[i]));
        // Say and on lines attach to the latest unit, so one before any unit line throws
        // IndexOutOfBoundsException.
        says.add(new ArrayList<String>());
        handlers.add(new ArrayList<Integer>());
        break;
      case "say":
        says.get(says.size() - 1).add(String.join(" ", java.util.Arrays.copyOfRange(t, 1, t.length)));
        break;
      case "on": {
        List<Integer> h = handlers.get(handlers.size() - 1);
        h.add(Integer.parseInt(t[1]));
        h.add(Integer.parseInt(t[2]));
        int lengthAt = h.size();
        h.add(0);
        for (int i = 3; i < t.length; i++)
          h.add(t[i].matches("-?\\d+") ? Integer.parseInt(t[i]) : java.util.Arrays.asList(OPS).indexOf(t[i]));
        h.set(lengthAt, h.size() - lengthAt - 1);
        break;
      }
      default:
        throw new IOException(file.getName() + ": " + t[0]);
      }
    }
    // Ground tiles are the layer 0 list, upper tiles (index 0 = none) the layer 1 list.
    List<Integer> ground = new ArrayList<Integer>(), upper = new ArrayList<Integer>();
    List<Short> attrs = new ArrayList<Short>();
    Map<Character, Integer> codes = new HashMap<Character, Integer>();
    LinkedHashSet<Integer> used = new LinkedHashSet<Integer>();
    // Upper index 0 means no upper tile, so real upper tiles start at 1.
    upper.add(0);
    for (String[] t : tiles) {
      int u = 0;
      if (t.length > 5) {
        u = upper.size();
        upper.add(cellIds.get(t[5]));
      }
      // A tile code packs the ground index in the low byte and the upper index above it, which
      // drawWorld unpacks per layer; both must stay below 256 to fit.
      codes.put(t[1].charAt(0), ground.size() | u << 8);
      ground.add(cellIds.get(t[2]));
      // The two attrs per tile are read by WorldMap as tileAttrs[i << 1] (bit 0 blocks) and
      // tileAttrs[(i << 1) + 1] (the tile category).
      attrs.add(Short.parseShort(t[3]));
      attrs.add(Short.parseShort(t[4]));
    }
    for (int c : ground)
      used.add(cells.get(c)[0] >>> 24);
    for (int c : upper.subList(1, upper.size()))
      used.add(cells.get(c)[0] >>> 24);
    // Every animation's images are listed too, whether or not this map places a unit with it.
    for (List<short[]> sprites : anims)
      for (short[] s : sprites)
        for (short id : imagesOf(s))
          used.add((int) id);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeUTF(title);
    short[] mapImageIds = new short[used.size()];
    int k = 0;
    for (int id : used)
      mapImageIds[k++] = (short) id;
    GameCanvas.writeArray(d, mapImageIds, 2);
    GameCanvas.writeArray(d, null, 0);
    int[] placed = new int[units.size()];
    for (int i = 0; i < placed.length; i++)
      placed[i] = units.get(i);
    GameCanvas.writeArray(d, placed, 1);
    d.write(info);
    d.writeInt(color);
    // Four zero ints follow the colour.
    for (int i = 1; i < 5; i++)
      d.writeInt(0);
    d.writeShort(ground.size());
    for (short a : attrs)
      d.writeShort(a);
    for (List<Integer> layer : java.util.Arrays.asList(ground, upper)) {
      d.writeShort(layer.size());
      for (int c : layer)
        d.writeByte(c);
    }
    d.writeShort(says.size());
    for (int i = 0; i < says.size(); i++) {
      // A unit without say or on lines writes null arrays.
      GameCanvas.writeArray(d, says.get(i).isEmpty() ? null : says.get(i).toArray(new String[0]), 0);
      int[] h = new int[handlers.get(i).size()];
      for (int j = 0; j < h.length; j++)
        h[j] = handlers.get(i).get(j);
      GameCanvas.writeArray(d, h.length == 0 ? null : h, 1);
    }
    // The width comes from the first row; a row char with no tile line throws
    // NullPointerException.
    d.writeByte(rows.get(0).length());
    d.writeByte(rows.size());
    for (String row : rows)
      for (char c : row.toCharArray())
        d.writeInt(codes.get(c));
    write("resmap" + n + ".bin", b.toByteArray());
  }

  /** Texts: "@N" starts text N, the lines after it are its lines. */
  private String[] readTexts() throws IOException {
    List<String> texts = new ArrayList<String>();
    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File(in, "texts.txt")),
        "UTF-8"));
    int current = -1;
    for (String line; (line = r.readLine()) != null;) {
      if (line.startsWith("@")) {
        current = Integer.parseInt(line.substring(1).trim());
        while (texts.size() <= current)
          texts.add(null);
      } else if (current >= 0) {
        texts.set(current, texts.get(current) == null ? line : texts.get(current) + "\n" + line);
      }
    }
    r.close();
    for (int i = 0; i < texts.size(); i++)
      if (texts.get(i) == null)
        texts.set(i, "");
    return texts.toArray(new String[0]);
  }

  /**
   * readRes must run first, since every writer reads its tables.
   */
  private void build() throws IOException {
    out.mkdirs();
    readRes();
    int[] imageOffsets = writeImages();
    int[] uiOffsets = writeUi();
    int[] setOffsets = writeDataSets();
    int maps = 0;
    // Maps are map0.txt, map1.txt and on; the first missing number ends the list.
    while (new File(in, "map" + maps + ".txt").exists()) {
      writeMap(new File(in, "map" + maps + ".txt"), maps);
      maps++;
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeInt(6 << 24);
    // Six offset tables, null where a slot is not used; the map slot only holds one zero per map.
    int[][] tables = { null, setOffsets, null, imageOffsets, uiOffsets, new int[maps] };
    for (int[] table : tables)
      GameCanvas.writeArray(d, table, 1);
    d.writeUTF("res");
    GameCanvas.writeArray(d, readTexts(), 0);
    GameCanvas.writeArray(d, base, 1);
    int[] look = new int[lookup.size()];
    for (int i = 0; i < look.length; i++)
      look[i] = lookup.get(i);
    GameCanvas.writeArray(d, look, 1);
    GameCanvas.writeArray(d, null, 2);
    // Cells are written in index order, so the ids stored in frames and maps stay valid.
    d.writeShort(cells.size());
    for (int[] c : cells) {
      d.writeInt(c[0]);
      d.writeInt(c[1]);
    }
    d.writeShort(frames.size());
    for (int[] f : frames)
      GameCanvas.writeArray(d, f, 1);
    // The animation count is one byte, so only its low 8 bits are kept.
    d.writeByte(anims.size());
    for (int i = 0; i < anims.size(); i++) {
      d.writeInt(typeCodes.get(i));
      d.writeByte(anims.get(i).size());
      for (short[] s : anims.get(i))
        GameCanvas.writeArray(d, s, 2);
    }
    write("res.png", b.toByteArray());
  }
}
