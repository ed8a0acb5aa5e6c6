/*
 * Reads three text sources and packs them into binary resource files. strings.txt becomes a shared
 * character table plus one byte a character, flow.txt becomes the flow block the engine reads, and
 * packs.txt lines become typed entries and solid-colour images. Everything collects in the packs
 * map by pack name and entry number, and write lays out each pack only at the end, so entries may
 * arrive in any order. readStrings must run before readPacks, whose label table checks which
 * labels exist.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Builds the game's resource packs from the readable sources in one folder and writes them into
 * another (the jar's root): strings.txt into l0_0, flow.txt into r0 #0, packs.txt into the other
 * entries of r1 and up, with blank one-colour placeholder art.
 *
 * A pack is: total length (int), entry count (int), one start offset (int) per entry counted from
 * the file start, then the entries. A resource id is (pack << 16) | entry.
 *
 * Usage: java Packer.java SOURCE_DIR OUTPUT_DIR
 */
public class Packer {
   /** Label n of the label table is string 1000 + n. */
   static final int LABEL_BASE = 1000;
   /**
    * Fixed length of the label table; a label missing from strings.txt is written as -1.
    */
   static final int LABELS = 216;
   /**
    * Number of slots in the sprite table; a sprite number at or above this fails when it is
    * stored.
    */
   static final int SPRITES = 344;

   /**
    * Sorted by id, which fixes both the character table order and the entry order.
    */
   final Map<Integer, String> strings = new TreeMap<>();
   /**
    * Maps each pack name to its entries, keyed by entry number.
    */
   final Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();

   public static void main(String[] args) throws IOException {
      Packer packer = new Packer();
      File source = new File(args[0]);
      packer.readStrings(new File(source, "strings.txt"));
      // The flow is entry 0 of pack r0.
      packer.put("r0", 0, packer.flow(new File(source, "flow.txt")));
      // Comes after readStrings, because the labels kind looks the strings up.
      packer.readPacks(new File(source, "packs.txt"));
      File out = new File(args[1]);
      out.mkdirs();
      packer.write(out);
   }

   static List<String[]> lines(File file) throws IOException {
      List<String[]> lines = new ArrayList<>();
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
         // Lines that are blank or start with # after trimming are dropped; the rest are split on
         // runs of whitespace.
         if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
            lines.add(line.trim().split("\\s+"));
         }
      }
      return lines;
   }

   void put(String pack, int entry, byte[] data) {
      // A later put for the same pack and entry replaces the earlier data.
      packs.computeIfAbsent(pack, k -> new TreeMap<>()).put(entry, data);
   }

   /** Lines "ID TEXT" or "LN TEXT" for label N; the text is taken as it stands. */
   void readStrings(File file) throws IOException {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
         // Here only a # in the first column marks a comment, and the text after the first space
         // is kept exactly, spaces included.
         if (line.trim().isEmpty() || line.startsWith("#")) {
            continue;
         }
         int space = line.indexOf(' ');
         String key = line.substring(0, space);
         // Example: L12 becomes id 1012, while 40 stays 40.
         int id = key.startsWith("L") ? LABEL_BASE + Integer.parseInt(key.substring(1)) : Integer.parseInt(key);
         strings.put(id, line.substring(space + 1));
      }
      // Entry 0 holds the character table; every other entry one byte a character, indexing it.
      StringBuilder table = new StringBuilder();
      // Characters are numbered in first-seen order, walking the strings by id. Example: the
      // strings ab then ba give table ab, encoded as 0 1 and 1 0.
      for (String text : strings.values()) {
         for (char c : text.toCharArray()) {
            if (table.indexOf(String.valueOf(c)) < 0) {
               table.append(c);
            }
         }
      }
      // More than 256 characters would not fit a one-byte index.
      if (table.length() > 256) {
         throw new IOException("more than 256 different characters in " + file);
      }
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(head);
      // Entry 0 is two zero bytes, then the table as writeUTF writes it: a two-byte length
      // followed by modified UTF-8.
      out.writeByte(0);
      out.writeByte(0);
      out.writeUTF(table.toString());
      put("l0_0", 0, head.toByteArray());
      for (Map.Entry<Integer, String> e : strings.entrySet()) {
         byte[] text = new byte[e.getValue().length()];
         for (int i = 0; i < text.length; i++) {
            // Indices above 127 wrap negative in the byte cast, but their low eight bits are
            // unchanged.
            text[i] = (byte) table.indexOf(String.valueOf(e.getValue().charAt(i)));
         }
         put("l0_0", e.getKey(), text);
      }
   }

   /** The menu flow, in the layout that GameCanvas.initFlow reads. */
   byte[] flow(File file) throws IOException {
      List<String[]> lines = lines(file);
      // Keeps declaration order, which fixes each screen's number within its kind.
      Map<String, List<String[]>> screens = new LinkedHashMap<>();
      List<String> frames = new ArrayList<>(), switches = new ArrayList<>(), branches = new ArrayList<>();
      Map<Integer, String> targets = new HashMap<>();
      String start = null, current = null;
      int buttons = 0;
      for (String[] w : lines) {
         // Each line is a keyword line or a screen declaration, KIND NAME FIELDS. Any kind other
         // than frame or switch counts as a branch, and item lines attach to the screen declared
         // last.
         switch (w[0]) {
            case "buttons": buttons = Integer.parseInt(w[1]); break;
            case "target":
               for (int i = 1; i < w.length - 1; i++) {
                  // For target B... NAME, each listed button number leads to the named screen.
                  targets.put(Integer.parseInt(w[i]), w[w.length - 1]);
               }
               break;
            case "start": start = w[1]; break;
            case "item": screens.get(current).add(w); break;
            default:
               current = w[1];
               (w[0].equals("frame") ? frames : w[0].equals("switch") ? switches : branches).add(current);
               screens.put(current, new ArrayList<>());
               screens.get(current).add(w);
         }
      }
      // Screens are numbered frames first, then switches, then branches, so the kind of a screen
      // follows from its number's range.
      List<String> order = new ArrayList<>(frames);
      order.addAll(switches);
      order.addAll(branches);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Header: the button count, a 0 byte and one target short per button, then a 0 byte and the
      // three screen counts.
      out.writeByte(buttons);
      out.writeByte(0);
      for (int b = 0; b < buttons; b++) {
         // A button with no target line gets -1, and so does a target naming an undeclared screen,
         // through indexOf.
         out.writeShort(targets.containsKey(b) ? order.indexOf(targets.get(b)) : -1);
      }
      out.writeByte(0);
      out.writeByte(frames.size());
      out.writeByte(switches.size());
      out.writeByte(branches.size());
      List<byte[]> records = new ArrayList<>();
      for (String name : order) {
         String[] w = screens.get(name).get(0);
         Map<String, String> f = fields(w, 2);
         int listener = f.containsKey("panel") ? 0 : 1;
         // Top bit 0 for a panel screen, 1 for a ui screen; the id must stay below 128 to leave
         // that bit alone.
         out.writeByte(listener << 7 | Integer.parseInt(f.getOrDefault("panel", f.get("ui"))));
         records.add(record(w[0], screens.get(name), order));
      }
      // Offset of the first record from the flow start. Example: 2 buttons and 3 screens give 10
      // header bytes and 3 screen bytes, so the offset is 13 + 3 × 2 + 1 = 20.
      int offset = bytes.size() + order.size() * 2 + 1;
      for (byte[] record : records) {
         out.writeShort(offset);
         offset += record.length;
      }
      // The start screen's number; an undeclared start gives -1, written as 255.
      out.writeByte(order.indexOf(start));
      for (byte[] record : records) {
         out.write(record);
      }
      return bytes.toByteArray();
   }

   /** Words after the first `from` taken as "key value" pairs; a key may take several values. */
   static Map<String, String> fields(String[] w, int from) {
      Map<String, String> f = new LinkedHashMap<>();
      String key = null;
      for (int i = from; i < w.length; i++) {
         // Lowercase-only words other than none are keys, and everything else is a value joined by
         // spaces. Example: frame main ui 3 keys 1 none gives ui 3 and keys 1 none.
         if (w[i].matches("[a-z]+") && !w[i].equals("none")) {
            key = w[i];
            f.put(key, "");
         } else {
            f.put(key, (f.get(key) + " " + w[i]).trim());
         }
      }
      return f;
   }

   static int[] numbers(String values) {
      if (values == null || values.isEmpty()) {
         return new int[0];
      }
      String[] w = values.split(" ");
      int[] n = new int[w.length];
      for (int i = 0; i < w.length; i++) {
         // The word none becomes -1.
         n[i] = w[i].equals("none") ? -1 : Integer.parseInt(w[i]);
      }
      return n;
   }

   static byte[] record(String kind, List<String[]> lines, List<String> order) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      Map<String, String> f = fields(lines.get(0), 2);
      if (!kind.equals("frame")) {
         // A switch lists its targets, a branch its true and false targets: 255 is none.
         String[] targets = f.get("targets").split(" ");
         // Only a switch writes its target count; a branch writes its targets with no count.
         if (kind.equals("switch")) {
            out.writeByte(targets.length);
         }
         for (String t : targets) {
            out.writeByte(t.equals("none") ? 255 : order.indexOf(t));
         }
         return bytes.toByteArray();
      }
      out.writeByte(Integer.parseInt(f.get("mode")));
      out.writeByte(Integer.parseInt(f.get("size")));
      out.writeByte(Integer.parseInt(f.get("align")));
      // Only the first title number is used; none writes -1, which is stored as 0xFFFF.
      out.writeShort(numbers(f.get("title"))[0]);
      out.writeByte(Integer.parseInt(f.get("style")));
      // keys must list two values, because build reads exactly two slot bytes.
      for (int key : numbers(f.get("keys"))) {
         out.writeByte(key == -1 ? 255 : key);
      }
      int[] defaults = numbers(f.get("defaults"));
      out.writeByte(defaults.length);
      for (int b : defaults) {
         out.writeShort(b);
      }
      out.writeByte(0); // no picture entries
      // The first line is the declaration; every further line is an item.
      out.writeByte(lines.size() - 1);
      for (String[] item : lines.subList(1, lines.size())) {
         // item INDEX TYPE TEXT BUTTON [OPTION TEXTS...]
         out.writeByte(Integer.parseInt(item[1]));
         // Any type word other than action or text becomes 5, an option item.
         out.writeByte(item[2].equals("action") ? 0 : item[2].equals("text") ? 1 : 5);
         out.writeShort(Integer.parseInt(item[3]));
         out.writeShort(Integer.parseInt(item[4]));
         // Every word after the button is an option text id, counted in one byte.
         out.writeByte(item.length - 5);
         for (int i = 5; i < item.length; i++) {
            out.writeShort(Integer.parseInt(item[i]));
         }
      }
      return bytes.toByteArray();
   }

   static int id(String pack, String entry) {
      // Example: id("r5", "3") is 5 << 16 | 3 = 327683.
      return Integer.parseInt(pack.substring(1)) << 16 | Integer.parseInt(entry);
   }

   static byte[] ints(int[] values) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int v : values) {
         // Each value is written as four big-endian bytes.
         out.writeInt(v);
      }
      return bytes.toByteArray();
   }

   static byte[] png(int width, int height, int rgb) throws IOException {
      // Every pixel gets the same RGB, and ImageIO does the PNG encoding.
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            image.setRGB(x, y, rgb);
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(image, "png", bytes);
      return bytes.toByteArray();
   }

   /**
    * A palette image as Renderer.decodeImage reads it: the row width (short), the Adler-32 and the
    * CRC-32 of the IDAT chunk that Renderer.encodePng writes for it unscaled (it copies them), then
    * one palette index a pixel.
    */
   static byte[] pixels(int width, int height, int index) throws IOException {
      // raw is the PNG scanline data: each row is a 0 filter byte followed by the row's indices,
      // and pixels leaves the filter bytes out. Example: width 2, height 1, index 3 gives raw 0 3
      // 3 and pixels 3 3.
      byte[] raw = new byte[(width + 1) * height];
      byte[] pixels = new byte[width * height];
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            raw[y * (width + 1) + 1 + x] = (byte) index;
            pixels[y * width + x] = (byte) index;
         }
      }
      if (raw.length > 65531) {
         throw new IOException("a palette image must fit one stored deflate block");
      }
      Adler32 adler = new Adler32();
      adler.update(raw);
      // The IDAT chunk: type, zlib header, one final stored block, the Adler-32.
      ByteArrayOutputStream chunk = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(chunk);
      out.writeBytes("IDAT");
      // The zlib header 78 01, then one final stored block: 01, the length little-endian, then its
      // ones' complement.
      out.write(new byte[]{0x78, 0x01, 0x01, (byte) raw.length, (byte) (raw.length >> 8), (byte) ~raw.length, (byte) (~raw.length >> 8)});
      out.write(raw);
      out.writeInt((int) adler.getValue());
      CRC32 crc = new CRC32();
      // The CRC covers the chunk type and data, as PNG defines it, but not the chunk length.
      crc.update(chunk.toByteArray());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeShort(width);
      data.writeInt((int) adler.getValue());
      data.writeInt((int) crc.getValue());
      data.write(pixels);
      return bytes.toByteArray();
   }

   /** Lines "PACK ENTRY KIND VALUES...", and "sprite N WIDTH HEIGHT RGB" into pack r5. */
   void readPacks(File file) throws IOException {
      // Maps each sprite number to a resource id, with -1 where no sprite is declared.
      int[] sprites = new int[SPRITES];
      java.util.Arrays.fill(sprites, -1);
      int spriteEntry = 0;
      String[] spriteTable = null;
      for (String[] w : lines(file)) {
         if (w[0].equals("sprite")) {
            // Sprites take consecutive r5 entries in file order, and the colour is read as hex.
            sprites[Integer.parseInt(w[1])] = id("r5", String.valueOf(spriteEntry));
            put("r5", spriteEntry++, png(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4], 16)));
            continue;
         }
         int entry = Integer.parseInt(w[1]);
         byte[] data;
         switch (w[2]) {
            case "bytes": {
               // In bytes entries the word none becomes -1, stored as the byte 0xFF.
               int[] values = numbers(String.join(" ", java.util.Arrays.copyOfRange(w, 3, w.length)));
               data = new byte[values.length];
               for (int i = 0; i < values.length; i++) {
                  data[i] = (byte) values[i];
               }
               break;
            }
            case "ints":
               data = ints(numbers(String.join(" ", java.util.Arrays.copyOfRange(w, 3, w.length))));
               break;
            case "ids": {
               // Values come as pack and entry pairs, and an odd trailing word is ignored.
               int[] values = new int[(w.length - 3) / 2];
               for (int i = 0; i < values.length; i++) {
                  values[i] = id(w[3 + 2 * i], w[4 + 2 * i]);
               }
               data = ints(values);
               break;
            }
            case "labels": {
               int[] values = new int[LABELS];
               for (int i = 0; i < LABELS; i++) {
                  // Label i is id 1000 + i when strings.txt defines it.
                  values[i] = strings.containsKey(LABEL_BASE + i) ? LABEL_BASE + i : -1;
               }
               data = ints(values);
               break;
            }
            case "sprites":
               // Marks where the sprite table goes. It is written after all lines, so sprites
               // listed later still count.
               data = null;
               break;
            case "png":
               data = png(Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5], 16));
               break;
            case "picture": {
               // byte (frames - 1) << 4, the image's id, its palette number
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(bytes);
               out.writeByte(0);
               out.writeInt(id(w[3], w[4]));
               out.writeByte(Integer.parseInt(w[5]));
               data = bytes.toByteArray();
               break;
            }
            case "pixels":
               data = pixels(Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]));
               break;
            default:
               throw new IOException("unknown entry kind " + w[2]);
         }
         if (data == null) {
            spriteTable = new String[]{w[0], w[1]};
         } else {
            put(w[0], entry, data);
         }
      }
      // packs.txt needs a sprites line, since the table is placed at that line's pack and entry.
      put(spriteTable[0], Integer.parseInt(spriteTable[1]), ints(sprites));
   }

   void write(File out) throws IOException {
      for (Map.Entry<String, TreeMap<Integer, byte[]>> pack : packs.entrySet()) {
         TreeMap<Integer, byte[]> entries = pack.getValue();
         // Entries may have gaps: count runs up to the highest entry, and a missing entry gets an
         // empty slot at the same offset as the next one.
         int count = entries.lastKey() + 1;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(bytes);
         // Example: entry 0 of 3 bytes and entry 2 of 5 bytes give count 3, offsets 20, 23, 23 and
         // total 28.
         int offset = 8 + 4 * count;
         int total = offset;
         for (byte[] e : entries.values()) {
            total += e.length;
         }
         data.writeInt(total);
         data.writeInt(count);
         for (int i = 0; i < count; i++) {
            data.writeInt(offset);
            offset += entries.containsKey(i) ? entries.get(i).length : 0;
         }
         for (int i = 0; i < count; i++) {
            if (entries.containsKey(i)) {
               data.write(entries.get(i));
            }
         }
         // Each pack is written to a file named after the pack.
         try (FileOutputStream file = new FileOutputStream(new File(out, pack.getKey()))) {
            file.write(bytes.toByteArray());
         }
      }
   }
}
