/*
 * The command-line arguments name a data folder and an output folder, and every output file is
 * built from one of them or from fixed values. The language list from lang.txt drives one text
 * file and one label image per language, then images, two fonts, palettes, two tunes and the level
 * files follow. The shared helpers are png for solid-colour art, lines for reading data files, and
 * write for dumping bytes. Binary output goes through DataOutputStream, so numbers are big-endian
 * and each writeUTF string carries its own 2-byte length.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Turns the readable game data in data/ into the resources the MIDlet reads,
 * and makes the blank placeholder art. The build runs it:
 * java tools/DataTool.java DATA_DIR OUT_DIR [demo]
 */
public class DataTool {

    public static void main(String[] args) throws Exception {
        File data = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // Only an exact third argument "demo" turns the demo marker on; missing folder arguments
        // throw ArrayIndexOutOfBoundsException.
        boolean demo = args.length > 2 && args[2].equals("demo");
        // This must run first, because the language codes it returns name the per-language files
        // built below.
        List<String> languages = writeLang(data, out, demo);
        for (String language : languages) {
            writeText(new File(data, "text_" + language + ".txt"), new File(out, "text__" + language + ".txt"));
            // The label colour is the low 24 bits of the code's hashCode, so "en" gives 101*31+110
            // = 3241, which is 0x000CA9.
            write(new File(out, "lp__" + language), withLength(png(80, 14, language.hashCode() & 0xffffff, false)));
        }
        writeImages(new File(data, "images.txt"), out);
        // font slots 0 and 1: glyph cell width and colour; a Latin font and a Cyrillic one
        write(new File(out, "font"), font(65, 90, 97, 122, ""));
        // The letter ranges are Cyrillic А..Я and а..я, and the extra symbols add the Latin
        // letters plus Ё and ё.
        write(new File(out, "font__ru"), font(1040, 1071, 1072, 1103, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u0401\u0451"));
        // Each palette takes 1+16*3 = 49 bytes, so 36 palettes fill 1764 bytes and the last 16 of
        // 1780 stay zero.
        write(new File(out, "0.bin"), palettes(36, 16, 1780));
        writeMidi(new File(out, "menu.mid"), new int[] {60, 64, 67, 72, 67, 64});
        writeMidi(new File(out, "effect.mid"), new int[] {72, 76});
        writeLevels(data, out);
    }

    /** lang.txt: the language codes on the first line, then "key value" lines. */
    static List<String> writeLang(File data, File out, boolean demo) throws IOException {
        List<String> lines = lines(new File(data, "lang.txt"));
        List<String> languages = new ArrayList<>();
        // The trim keeps leading spaces from making an empty first code.
        for (String code : lines.get(0).trim().split("\\s+")) {
            languages.add(code);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        // Only the codes are counted; the key/value pairs and the optional demo marker simply run
        // to the end of the stream.
        dos.writeShort(languages.size());
        for (String code : languages) {
            dos.writeUTF(code);
        }
        for (String line : lines.subList(1, lines.size())) {
            // Each line must hold a space, or substring(0, -1) throws; the value is everything
            // after the first space, spaces included.
            int space = line.indexOf(' ');
            dos.writeUTF(line.substring(0, space));
            dos.writeUTF(line.substring(space + 1));
        }
        if (demo) {
            dos.writeUTF("demo");
        }
        write(new File(out, "lang"), bytes.toByteArray());
        return languages;
    }

    /** text_xx.txt: "hN text" header lines, then "N text" lines, numbered from 0 without gaps. */
    static void writeText(File source, File target) throws IOException {
        List<String> headers = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (String line : lines(source)) {
            List<String> list = line.startsWith("h") ? headers : texts;
            int space = line.indexOf(' ');
            // "h2 Title" yields number 2 and text "Title"; a bare "7" yields text 7 with an empty
            // string.
            String number = line.substring(line.startsWith("h") ? 1 : 0, space < 0 ? line.length() : space);
            // Headers and texts are numbered separately from 0, so any gap, repeat or reordering
            // throws.
            if (Integer.parseInt(number) != list.size()) {
                throw new IOException(source + ": expected entry " + list.size() + " at: " + line);
            }
            list.add(space < 0 ? "" : line.substring(space + 1));
        }
        if (texts.size() != 75) {
            throw new IOException(source + ": 75 texts expected, found " + texts.size());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        // Headers come first, then texts, each block preceded by its own 2-byte count.
        for (List<String> list : List.of(headers, texts)) {
            dos.writeShort(list.size());
            for (String text : list) {
                dos.writeUTF(text);
            }
        }
        write(target, bytes.toByteArray());
    }

    /** images.txt: "name width height RRGGBB [P]" lines; P makes a 16-colour palette PNG. */
    static void writeImages(File source, File out) throws IOException {
        for (String line : lines(source)) {
            String[] f = line.trim().split("\\s+");
            // The colour field is read as hexadecimal, and the optional fifth field must be
            // exactly "P".
            boolean palette = f.length > 4 && f[4].equals("P");
            write(new File(out, f[0] + ".png"),
                    png(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3], 16), palette));
        }
    }

    static byte[] png(int width, int height, int rgb, boolean palette) throws IOException {
        BufferedImage image;
        // A fresh indexed image has every pixel at index 0, so setting only entry 0 colours the
        // whole image while the other 15 entries stay black.
        if (palette) {
            byte[] r = new byte[16], g = new byte[16], b = new byte[16];
            r[0] = (byte) (rgb >> 16);
            g[0] = (byte) (rgb >> 8);
            b[0] = (byte) rgb;
            image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, r, g, b));
        } else {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(rgb));
            graphics.fillRect(0, 0, width, height);
            graphics.dispose();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * A font in BitmapFont.load's format: two slots, each a one-colour glyph strip
     * (the upper case letters, the lower case letters, then the symbols) with its widths.
     */
    static byte[] font(int upperStart, int upperEnd, int lowerStart, int lowerEnd, String extra) throws IOException {
        String symbols = "0123456789.,:;!?-+*/#%&'\"()<>=_@" + extra;
        // The 32 base symbols give a Latin font 26+26+32 = 84 glyphs, so slot 0's strip is 84*6 =
        // 504 pixels wide.
        int glyphs = (upperEnd - upperStart + 1) + (lowerEnd - lowerStart + 1) + symbols.length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        int[] cellWidths = {6, 7};
        int[] colours = {0xffffff, 0xffe080};
        dos.writeShort(2);
        for (int slot = 0; slot < 2; slot++) {
            byte[] strip = png(glyphs * cellWidths[slot], 8, colours[slot], false);
            // Each slot writes a zero byte, the 2-byte PNG length and the PNG bytes.
            dos.writeByte(0);
            dos.writeShort(strip.length);
            dos.write(strip);
        }
        dos.writeUTF("");
        dos.writeUTF("");
        dos.writeShort(0);
        dos.writeShort(0);
        dos.writeShort(0);
        // After the fixed fields come each slot's metrics, in the same slot order as the strips.
        for (int slot = 0; slot < 2; slot++) {
            dos.writeUTF(symbols);
            dos.writeShort(2);
            dos.writeByte(1);
            dos.writeShort(glyphs);
            for (int i = 0; i < glyphs; i++) {
                // Every glyph gets the full cell width.
                dos.writeByte(cellWidths[slot]);
            }
            // 8 matches the strip height passed to png above.
            dos.writeByte(8);
            dos.writeByte(cellWidths[slot] - 2);
        }
        return bytes.toByteArray();
    }

    /** /0.bin: palettes, each a colour count and RGB triples, padded to the size the game reads. */
    static byte[] palettes(int count, int colours, int size) {
        byte[] data = new byte[size];
        int at = 0;
        for (int p = 0; p < count; p++) {
            data[at++] = (byte) colours;
            for (int c = 0; c < colours; c++) {
                // Hue steps with the palette index, while saturation rises from 0.3 and brightness
                // falls from 1 down the colours; p=9, c=8 gives hue 0.25, saturation 0.65,
                // brightness 0.75.
                int rgb = Color.HSBtoRGB(p / (float) count, 0.3f + 0.7f * c / colours, 1f - 0.5f * c / colours);
                // HSBtoRGB returns ARGB, and the byte casts keep red, green and blue while
                // dropping alpha.
                data[at++] = (byte) (rgb >> 16);
                data[at++] = (byte) (rgb >> 8);
                data[at++] = (byte) rgb;
            }
        }
        return data;
    }

    static void writeMidi(File target, int[] notes) throws Exception {
        // At 4 ticks per quarter note, each note starts one beat after the last and stops after 3
        // ticks, at velocity 90 on channel 0.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
        }
        // Type 0 keeps the single track as written.
        MidiSystem.write(sequence, 0, target);
    }

    /** The level files /1.bin to /5.bin, from data/levels.txt. */
    static void writeLevels(File data, File out) throws IOException {
        // Record names stand for their position plus one, so "walker" is 1 and "boss" is 7.
        List<String> records = List.of("walker", "path", "flyer", "chain", "pickup", "board", "boss");
        List<ByteArrayOutputStream> entries = new ArrayList<>();
        String name = null;
        for (String line : lines(new File(data, "levels.txt"))) {
            // Trailing # comments are cut here, since lines only drops whole comment lines.
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f[0].equals("file")) {
                // This flushes the previous file before starting the next; the first call has a
                // null name and writes nothing.
                writeSamples(out, name, entries);
                name = f[1];
                entries.clear();
            } else if (f[0].equals("skip")) {
                // "skip N" adds N empty entries, each with zero length.
                for (int i = Integer.parseInt(f[1]); i > 0; i--) {
                    entries.add(new ByteArrayOutputStream());
                }
            } else if (f[0].equals("sample")) {
                entries.add(new ByteArrayOutputStream());
            } else {
                for (String word : f) {
                    // Words that are not record names must be decimal numbers in 0..255.
                    int value = records.contains(word) ? records.indexOf(word) + 1 : Integer.parseInt(word);
                    if (value < 0 || value > 255) {
                        throw new IOException("levels.txt: not a byte: " + line);
                    }
                    // Data lines append to the latest entry, so one needs a preceding sample or
                    // skip line, or get(-1) throws.
                    entries.get(entries.size() - 1).write(value);
                }
            }
        }
        // This flushes the last file, which no later "file" line would flush.
        writeSamples(out, name, entries);
    }

    /** GameCanvas.loadSamples' format: a 2-byte count, 3-byte file offsets of the entries and of their end, the bytes. */
    static void writeSamples(File out, String name, List<ByteArrayOutputStream> entries) throws IOException {
        // With no name yet, entries gathered before the first "file" line are dropped.
        if (name == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeShort(entries.size());
        // The header is 2 count bytes plus 3 bytes per entry and one end offset. Two entries of 5
        // and 0 bytes start at 11, giving offsets 11, 16 and 16.
        int offset = 2 + 3 * (entries.size() + 1);
        for (int i = 0; i <= entries.size(); i++) {
            // The short holds bits 8 to 23 and the byte holds bits 0 to 7, giving a 24-bit
            // big-endian offset.
            dos.writeShort(offset >> 8);
            dos.writeByte(offset);
            // One entry's length is the difference between its offset and the next, so the extra
            // end offset bounds the final entry.
            offset += i < entries.size() ? entries.get(i).size() : 0;
        }
        for (ByteArrayOutputStream entry : entries) {
            entry.writeTo(dos);
        }
        write(new File(out, name + ".bin"), bytes.toByteArray());
    }

    static byte[] withLength(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        // The prefix counts lengths only up to 65535.
        dos.writeShort(data.length);
        dos.write(data);
        return bytes.toByteArray();
    }

    /** The lines of a data file, less blank lines and # comments. */
    static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // Only lines whose first character is # count as comments; an indented # line is kept.
            if (!line.isBlank() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    static void write(File file, byte[] data) throws IOException {
        // Any existing file is overwritten, and the stream is closed even when writing fails.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }
}
