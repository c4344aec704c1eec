/*
 * main sets the output folder, reads width tables out of the game's source, then renders each
 * image, sprite file and sound straight to a file, and packs the photo and map bytes into two
 * indexed archives. Every writer ends in write(), which resolves names against the static dir, so
 * main must set dir before any helper runs. Maps are built by painting tile rectangles into a
 * row-major byte grid with fill() and framing it with map(). Sprite files pair a packed frame
 * table with the PNG of the sheet it describes.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

// Writes the game's resources: glyph grids rendered from DejaVu Sans (fonts-dejavu) to RaceGame's width
// tables (read from src/main/java), flat-colour placeholder art, silent MIDI, the maps and the two archives.
// Run: java tools/MakeResources.java src/main/resources
public class MakeResources {
    /**
     * Output folder, set once at the start of main; write() puts every file here.
     */
    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        dir.mkdirs();
        // The game source is found beside the output folder, as java/RaceGame.java under its
        // parent, so args[0] must sit next to the java folder as src/main/resources does.
        String game = new String(Files.readAllBytes(new File(dir.getParentFile(), "java/RaceGame.java").toPath()), "UTF-8");
        // 96 cells, codes 32 to 127: columns 0 to 11 of 22 pixels give 264, and 8 rows of 26 give
        // 208; the table must hold at least count entries or glyphs throws.
        glyphs("sFont2.png", 264, 208, 22, 26, 32, 96, 16f, widths(game, "glyphWidths"));
        // 64 cells, codes 192 to 255, in 8 columns by 8 rows of 30 pixels.
        glyphs("xFont2.png", 180, 240, 20, 30, 192, 64, 16f, widths(game, "symbolWidths"));
        png("menu.png", flat(240, 320, 0x101830));
        png("igames.png", flat(160, 80, 0x303030));
        png("iw.png", flat(160, 80, 0x404040));
        png("dirt0.png", dirt());
        for (int i = 0; i < 4; i++) {
            // These colours have a zero alpha byte, so carFrames paints them opaque.
            png("car" + i + ".png", carFrames(new int[] {0xD02020, 0x2040D0, 0xE0C020, 0x20A040}[i]));
        }
        // Alpha 0x60 is non-zero, so carFrames keeps this shadow translucent.
        png("shadow.png", carFrames(0x60000000));
        sprite("sound.spr", new int[][] {{120, 40, 0, 0, 0x602020}, {120, 40, 0, 40, 0x206020}}, 120, 80);
        sprite("banner.spr", new int[][] {{200, 60, 0, 0, 0x602020}, {24, 24, 0, 60, 0xC0C0C0},
            {24, 24, 24, 60, 0xC0C0C0}, {24, 24, 48, 60, 0xC0C0C0}, {24, 24, 72, 60, 0xC0C0C0}}, 200, 84);
        sprite("icon.spr", new int[][] {{40, 40, 0, 0, 0x602020}}, 40, 40);
        sprite("marker.spr", new int[][] {{24, 24, 0, 0, 0xFF3030}, {24, 24, 24, 0, 0x3060FF}, {24, 24, 48, 0, 0x30FF60},
            {1, 1, 72, 0, 0}, {16, 16, 0, 24, 0xFF3030}, {16, 16, 16, 24, 0x3060FF}, {16, 16, 32, 24, 0x30FF60},
            {1, 1, 48, 24, 0}, {240, 20, 0, 40, 0x202020}}, 240, 60);
        sprite("hud.spr", new int[][] {{240, 20, 0, 0, 0x202020}, {100, 10, 0, 20, 0xFF8800}}, 240, 30);
        // The same minimal file is written under each of the three names.
        for (String name : new String[] {"intro.mid", "lose.mid", "win.mid"}) {
            write(name, new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
        }
        List<byte[]> photos = new ArrayList<>();
        for (int i = 0; i < 13; i++) {
            // The last photo gets its own colour; the others step by 0x0C0804 per index, e.g. i =
            // 11 gives 0x202020 + 0x84582C = 0xA4784C with no carry between channels.
            photos.add(pngBytes(flat(240, 320, i == 12 ? 0x182018 : 0x202020 + i * 0x0C0804)));
        }
        archive("photos", photos);
        List<byte[]> tracks = new ArrayList<>();
        tracks.add(city());
        // 26 points, each sharing a row or column with the next and the last joining the first;
        // with the 3-tile margin the road spans x 5 to 61 and y 3 to 45, inside the 66x48 grid
        // even when mirrored.
        int[][] path = {{50, 6}, {40, 6}, {30, 6}, {20, 6}, {8, 6}, {8, 12}, {8, 18}, {18, 18}, {28, 18}, {38, 18},
            {48, 18}, {48, 30}, {38, 30}, {28, 30}, {18, 30}, {8, 30}, {8, 42}, {18, 42}, {28, 42}, {38, 42}, {48, 42},
            {58, 42}, {58, 32}, {58, 22}, {58, 12}, {58, 6}};
        // per slot: mirrored, reversed, the path index of route point 0, the sprint's last checkpoint
        tracks.add(track(path, false, false, 15, 20));
        tracks.add(track(path, true, false, 17, 23));
        tracks.add(track(path, false, false, 0, 20));
        tracks.add(track(path, false, true, 17, 20));
        // A 308-row strip.
        tracks.add(dragStrip(300));
        tracks.add(missions());
        archive("tracks", tracks);
    }

    static BufferedImage flat(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb | 0xFF000000, true));
        g.fillRect(0, 0, w, h);
        return image;
    }

    // Cell for code c at column (c-first)>>3, row (c-first)&7: the glyph fits the width the game clips it at
    // (widths[c-first] << 1 from the cell's left edge), squeezed when wider, centred when narrower
    static void glyphs(String name, int w, int h, int cellW, int cellH, int firstChar, int count, float size,
            int[] widths) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Deriving from a size-1 font keeps the family and bold style while setting a fractional
        // point size.
        Font font = new Font("DejaVu Sans", Font.BOLD, 1).deriveFont(size);
        g.setColor(Color.WHITE);
        // Each glyph's baseline is placed ascent pixels below its cell's top.
        int ascent = g.getFontMetrics(font).getAscent();
        for (int i = 0; i < count; i++) {
            int x = (i >> 3) * cellW;
            int y = (i & 7) * cellH;
            // A table value of 5 gives a 10-pixel slot.
            int width = widths[i] << 1;
            GlyphVector glyph = font.createGlyphVector(g.getFontRenderContext(), String.valueOf((char) (firstChar + i)));
            Rectangle2D ink = glyph.getVisualBounds();
            // A 14-pixel-wide ink in a 10-pixel slot scales by 10/14, about 0.71, horizontally
            // only; a narrower ink keeps scale 1. A blank glyph has zero ink width, so the ratio
            // is infinite and clamps to 1.
            double scale = Math.min(1, width / ink.getWidth());
            // Transforms act on the outline in reverse order: first the ink's left edge moves to
            // 0, then the squeeze, then this offset into the cell with the leftover width split
            // evenly.
            AffineTransform place = AffineTransform.getTranslateInstance(x + Math.floor((width - ink.getWidth() * scale) / 2), y + ascent);
            place.scale(scale, 1);
            place.translate(-ink.getX(), 0);
            // Clipping stops ink that overruns the cell height from bleeding into the cell below.
            g.setClip(x, y, cellW, cellH);
            g.fill(place.createTransformedShape(glyph.getOutline()));
        }
        png(name, image);
    }

    // A width table of RaceGame's, read from its source
    static int[] widths(String source, String table) {
        // Takes the first brace after the table's declaration and everything up to the next
        // closing brace.
        int start = source.indexOf('{', source.indexOf(table + "[] = {"));
        // Trimming first keeps leading whitespace from yielding an empty first token that parseInt
        // would reject.
        String[] values = source.substring(start + 1, source.indexOf('}', start)).trim().split("[\\s,]+");
        int[] widths = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            widths[i] = Integer.parseInt(values[i]);
        }
        return widths;
    }

    static BufferedImage dirt() {
        BufferedImage image = new BufferedImage(16, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xB0, 0x90, 0x60, 0xC0));
        for (int i = 0; i < 6; i++) {
            // Radii run 3 to 8, each blob centred in its own 16-pixel-tall frame; the last one
            // spans the full 16-pixel width.
            int r = 3 + i;
            g.fillOval(8 - r, i * 16 + 8 - r, 2 * r, 2 * r);
        }
        return image;
    }

    // 19 frames of 38x38 in a column: frame f is heading f*1724/256 (0 up, 64 right)
    static BufferedImage carFrames(int argb) {
        BufferedImage image = new BufferedImage(38, 38 * 19, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // A zero alpha byte means an opaque colour; any other alpha is kept as given.
        g.setColor(new Color(argb | (argb >>> 24 == 0 ? 0xFF000000 : 0), true));
        for (int f = 0; f < 19; f++) {
            // Angles count 256 units per turn: f = 1 gives 6.73 units, about 9.5 degrees. The turn
            // is about the frame's centre, and the 16x32 body, 35.8 pixels on the diagonal, stays
            // inside the 38-pixel frame at every angle.
            AffineTransform turn = AffineTransform.getRotateInstance(f * 1724.0 / 256 * Math.PI * 2 / 256, 19, f * 38 + 19);
            g.fill(turn.createTransformedShape(new Rectangle2D.Double(11, f * 38 + 3, 16, 32)));
        }
        return image;
    }

    // frames as {w, h, x, y, rgb}
    static void sprite(String name, int[][] frameList, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(frameList.length);
        for (int[] f : frameList) {
            // Frame colours are forced opaque.
            g.setColor(new Color(f[4] | 0xFF000000, true));
            g.fillRect(f[2], f[3], f[0], f[1]);
            // Width, height, x and y each take one byte of the int, so each must be 0 to 255 or
            // its bits spill into the next field.
            out.writeInt(f[0] << 24 | f[1] << 16 | f[2] << 8 | f[3]);
        }
        // The header (frame count, packed frames) is followed by the sheet's PNG length and bytes.
        byte[] png = pngBytes(image);
        out.writeInt(png.length);
        out.write(png);
        write(name, bytes.toByteArray());
    }

    static byte[] pngBytes(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void png(String name, BufferedImage image) throws IOException {
        write(name, pngBytes(image));
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    // .arc holds the items one after another; .dat = short (count of offsets - 1), then the offsets
    static void archive(String name, List<byte[]> items) throws IOException {
        ByteArrayOutputStream arc = new ByteArrayOutputStream();
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(dat);
        // Item i spans offsets i and i+1 of the .arc, so n items need n+1 offsets after the count;
        // the tracks archive holds 7 items and 8 offsets.
        index.writeShort(items.size());
        for (byte[] item : items) {
            index.writeInt(arc.size());
            arc.write(item);
        }
        index.writeInt(arc.size());
        write(name + ".arc", arc.toByteArray());
        write(name + ".dat", dat.toByteArray());
    }

    // A map: shorts width, height, finishX, trackEnd, bottomY; route pair count and pairs; the tiles
    static byte[] map(int w, int h, int finishX, int trackEnd, int bottomY, int[][] route, byte[] tiles) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(w);
        out.writeShort(h);
        out.writeShort(finishX);
        out.writeShort(trackEnd);
        out.writeShort(bottomY);
        // The route count and each coordinate take one byte, so writeByte keeps only the low 8
        // bits of larger values.
        out.writeByte(route.length);
        for (int[] p : route) {
            out.writeByte(p[0]);
            out.writeByte(p[1]);
        }
        // Tiles follow as w*h bytes in row-major order, the layout fill() writes.
        out.write(tiles);
        return bytes.toByteArray();
    }

    static void fill(byte[] tiles, int w, int x0, int y0, int x1, int y1, int tile) {
        // Both corners are inclusive; a rectangle reaching past the grid throws
        // ArrayIndexOutOfBoundsException.
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                tiles[y * w + x] = (byte) tile;
            }
        }
    }

    /**
     * Tile codes stored one byte per tile.
     */
    static final int ROAD = 0, LINE = 1, GRASS = 7, WALL = 100;
    static final int[][] CITY_COLS = {{2, 6}, {21, 25}, {45, 50}, {63, 67}};
    static final int[][] CITY_ROWS = {{2, 6}, {22, 27}, {32, 37}, {62, 67}};

    // 70x70: a ring road, two roads each way through it, the middle ones out to the race entries
    // at the edges; between them grass round a building
    static byte[] city() throws IOException {
        byte[] t = new byte[70 * 70];
        fill(t, 70, 0, 0, 69, 69, GRASS);
        int[] gaps = {7, 20, 26, 44, 51, 62};
        int[] rowGaps = {7, 21, 28, 31, 38, 61};
        for (int i = 0; i < 6; i += 2) {
            for (int j = 0; j < 6; j += 2) {
                // Each wall block fills strictly between a gap pair, e.g. columns 8 to 19 and rows
                // 8 to 20; roads lie inside the gaps, leaving a grass verge such as column 20
                // beside road columns 21 to 25.
                fill(t, 70, gaps[i] + 1, rowGaps[j] + 1, gaps[i + 1] - 1, rowGaps[j + 1] - 1, WALL);
            }
        }
        for (int i = 0; i < 4; i++) {
            boolean through = i == 1 || i == 2;
            // The outer ring, i = 0 and 3, spans 2 to 67; the through roads, i = 1 and 2, run edge
            // to edge.
            fill(t, 70, CITY_COLS[i][0], through ? 0 : 2, CITY_COLS[i][1], through ? 69 : 67, ROAD);
            fill(t, 70, through ? 0 : 2, CITY_ROWS[i][0], through ? 69 : 67, CITY_ROWS[i][1], ROAD);
        }
        // The city has no route, and zero finish, end and bottom values.
        return map(70, 70, 0, 0, 0, new int[0][], t);
    }

    // One loop road, 7 tiles wide, through the checkpoints; the lap starts at the last one heading left
    static byte[] track(int[][] path, boolean mirrored, boolean reversed, int shift, int sprintEnd) throws IOException {
        int n = path.length;
        int[][] route = new int[n][];
        for (int k = 0; k < n; k++) {
            // Forward, route[k] = path[(k + shift) % n]. Reversed with n = 26 and shift 17, k = 0
            // gives (51 - 17) % 26 = 8, then 7, 6, and so on, walking the path backwards; adding
            // 2n keeps the index non-negative while k + shift stays below 2n.
            int[] p = path[reversed ? (2 * n - 1 - (k + shift)) % n : (k + shift) % n];
            // Mirroring flips x about 33, so 50 becomes 16.
            route[k] = new int[] {mirrored ? 66 - p[0] : p[0], p[1]};
        }
        byte[] t = new byte[66 * 48];
        fill(t, 66, 0, 0, 65, 47, GRASS);
        for (int k = 0; k < n; k++) {
            int[] a = route[k], b = route[(k + 1) % n];
            // Legs are axis-aligned, so each rectangle grown by 3 on all sides is a 7-wide strip,
            // and neighbouring strips overlap to fill the corners.
            fill(t, 66, Math.min(a[0], b[0]) - 3, Math.min(a[1], b[1]) - 3, Math.max(a[0], b[0]) + 3, Math.max(a[1], b[1]) + 3, ROAD);
        }
        int[] start = route[n - 1];
        // A 7-tile-tall vertical line at the start point's x, across the road.
        fill(t, 66, start[0], start[1] - 3, start[0], start[1] + 3, LINE);
        // Unmirrored, shift 15, sprint end 20: route[20] = path[9] = (38, 18) and route[21] =
        // path[10] = (48, 18), giving finishX 43. sprintEnd + 1 must be below n.
        int finishX = (route[sprintEnd][0] + route[sprintEnd + 1][0]) / 2;
        // trackEnd is the road's far edge 3 tiles past the start column.
        return map(66, 48, finishX, start[0] + 3, 0, route, t);
    }

    // Lanes at columns 5, 8 and 11; the karts start at row bottomY - 1 and finish above row 5
    static byte[] dragStrip(int bottomY) throws IOException {
        // Room for the rows past bottomY.
        int h = bottomY + 8;
        byte[] t = new byte[15 * h];
        fill(t, 15, 0, 0, 14, h - 1, GRASS);
        fill(t, 15, 3, 0, 12, h - 1, ROAD);
        // One full-width line across the road at row 4.
        fill(t, 15, 3, 4, 12, 4, LINE);
        return map(15, h, 0, 0, bottomY, new int[0][], t);
    }

    // 21 meeting points, then 21 delivery points, on the city's roads
    static byte[] missions() {
        // 4, 23, 47 and 65 lie inside the four road columns, and rows 4, 24, 34 and 64 inside the
        // four road rows; 13, 35, 56, 14 and 50 fall between crossings along those roads.
        int[] cols = {4, 23, 47, 65, 13, 35, 56};
        int[] rows = {4, 24, 34, 64, 14, 50};
        List<int[]> points = new ArrayList<>();
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < cols.length; c++) {
                points.add(new int[] {cols[c], rows[r]});
            }
        }
        for (int r = 4; r < 6; r++) {
            for (int c = 0; c < 4; c++) {
                points.add(new int[] {cols[c], rows[r]});
            }
        }
        // 28 crossings plus 8 extra points make 36; removing one leaves 35, and later indices
        // shift down by one.
        points.remove(2 * cols.length + 2); // (47, 34): beside the city's start point
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int pass = 0; pass < 2; pass++) {
            // Each pass is a count byte followed by coordinate byte pairs.
            bytes.write(21);
            for (int m = 0; m < 21; m++) {
                // Since 4 and 35 share no factor, m*4 mod 35 differs for every m below 35, so the
                // 21 points of a pass are distinct; pass 1 starts at index 9.
                int[] p = points.get((m * 4 + pass * 9) % points.size());
                bytes.write(p[0]);
                bytes.write(p[1]);
            }
        }
        return bytes.toByteArray();
    }
}
