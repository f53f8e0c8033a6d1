import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the race levels level_N.pcf in LevelLoader's layout: entry 0 the level stream (grid,
 * objects, settings, start point, graphics header), entry 1 a zero depth map, entry 2 a flat-colour
 * picture of the course drawn with the header's matrix. Run: java tools/MakeLevels.java src/main/resources
 *
 * A course is a list of regions in cells (end coordinates exclusive) with heights in cells (1024
 * units each). Flat regions are save cells (surface bit 2), where a lost marble rises again. The
 * keys steer along the grid: 6 (Right) is +x, 2 (Up) is +y; on screen +x runs right and down, +y
 * right and up, so a course leads from left to right. obj(...) appends a raw object record
 * (LevelLoader.readObjects types 2-19: the type byte, then its fields; an S field is two bytes, high first).
 */
public class MakeLevels {
    // Rows world x, y, z, w; columns screen x, projected y (up), depth (larger = nearer), unused.
    // One cell along x is 8 px right and 4 px down, along y 8 px right and 4 px up, a cell of height 8 px up:
    // the 11 px marble is about one cell across, as its radius of half a cell has it.
    static final int[][] M = {{8192, -4096, 1024, 0}, {8192, 4096, -1024, 0}, {0, 8192, 1024, 0}, {0, 0, 0, 0}};
    static final int SAVE = 4, NO_CRASH = 8, GRIP = 0x82;
    static File dir;

    /** High and low byte of an S field in obj(...). */
    static int hi(int v) { return v >> 8 & 255; }
    static int lo(int v) { return v & 255; }

    public static void main(String[] args) throws IOException {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        // Beginner set (levelSteps row 0): 1-6.
        new L(1, 45).flat(2, 4, 10, 10, 4).rampX(10, 4, 18, 10, 4, 2).flat(18, 4, 28, 10, 2)
            .start(4, 6, 4, 8).goal(23, 4, 5, 6)
            .obj(17, 23, 4, 0, 20).obj(17, 23, 9, 2, 20).write();
        new L(2, 50).flat(2, 4, 9, 10, 6).rampX(9, 4, 17, 10, 6, 4).flat(17, 4, 23, 10, 4)
            .rampY(17, 10, 23, 18, 4, 2).flat(17, 18, 23, 26, 2).start(4, 6, 4, 8).goal(17, 22, 6, 4)
            .obj(4, 2, 2, 19, 4, 19, 9, 0).obj(4, 2, 2, 17, 19, 22, 19, 1).obj(15, 21, 4, hi(2000), lo(2000)).write();
        new L(3, 55).flat(2, 10, 8, 15, 7).rampX(8, 10, 16, 15, 7, 5).flat(16, 10, 21, 15, 5)
            .flat(21, 10, 27, 15, 4).rampY(21, 15, 27, 21, 4, 2.5).flat(21, 21, 27, 27, 2.5)
            .rampX(27, 22, 35, 26, 2.5, 0.5).flat(35, 21, 43, 27, 0.5).start(4, 11, 4, 13).goal(39, 21, 4, 6)
            .obj(49, 21, 10, 2, 5, hi(500), lo(500)).obj(6, 3, 35, 21, 4, 2, 0).write();
        new L(4, 60).flat(2, 20, 8, 25, 9).rampX(8, 20, 20, 25, 9, 6).flat(20, 20, 25, 25, 6)
            .rampY(21, 25, 24, 33, 6, 4).flat(20, 33, 26, 38, 4).rampX(26, 34, 34, 37, 4, 2)
            .flat(34, 33, 42, 38, 2).start(4, 21, 4, 23).goal(38, 33, 4, 5)
            .obj(8, 20, 34, hi(7000), lo(7000), hi(0), lo(0), hi(7000), lo(7000)).obj(49, 22, 34, 10, 3, hi(500), lo(500))
            .obj(19, 34, 33, 4, 2, hi(0), lo(0), hi(-6000), lo(-6000)).write();
        new L(5, 60).flat(2, 4, 8, 10, 12).rampX(8, 4, 16, 10, 12, 8).flat(16, 4, 22, 10, 8)
            .flat(22, 4, 27, 10, 7).rampY(22, 10, 27, 18, 7, 5).flat(22, 18, 27, 23, 5)
            .flat(27, 18, 33, 23, 4).rampX(33, 18, 41, 23, 4, 2).flat(41, 18, 49, 23, 2)
            .start(4, 6, 4, 8).goal(45, 18, 4, 5)
            .obj(18, 1, 18, 4, 2, 1, 0, 0, 0, 0, 29, 20, hi(3000), lo(3000), 0, 0, 0, 0, 0, 0, 0, 0, hi(500), lo(500), 3, 18, 4)
            .obj(12, 22, 21, 2, 2, hi(-8000), lo(-8000), 0, 0, 0, 0).write();
        new L(6, 75).flat(2, 30, 8, 36, 14).rampX(8, 31, 20, 35, 14, 11).flat(20, 30, 26, 36, 11)
            .rampY(21, 18, 25, 30, 8, 11).flat(20, 12, 26, 18, 8).flat(26, 12, 31, 18, 7)
            .rampX(31, 13, 43, 17, 7, 4).flat(43, 12, 49, 18, 4).rampY(44, 18, 48, 26, 4, 2)
            .flat(43, 26, 55, 32, 2).start(4, 32, 4, 34).goal(50, 26, 5, 6)
            .own(28, 13).obj(16, 28, 13, 1, 1, 1, 0)
            .obj(2, 2, 44, 27, 48, 30, hi(2500), lo(2500), hi(5000), lo(5000), hi(4096), lo(4096), hi(3072), lo(3072), 0).write();
        // Expert set (levelSteps row 1): 7, 13, 15, 14, 11. Narrower, steeper, with drops of 1.5 cells.
        new L(7, 45).flat(2, 10, 7, 15, 12).rampX(7, 11, 19, 14, 12, 6).flat(19, 10, 24, 15, 6)
            .flat(24, 11, 30, 14, 5).rampX(30, 11, 38, 14, 5, 3).flat(38, 10, 46, 15, 3)
            .start(4, 11, 4, 13).goal(42, 10, 4, 5)
            .obj(10, 24, 11, 1, 3, 6, 0, 1).obj(5, 0, 45, 10, 38, 10).write();
        // The bridge (type 9) ramps toward 12, but MovingPlatform drops each tick's remainder, so at
        // the game's 25 ms and longer frames its peak stops at 11.67 to 12: the side plateau sits at
        // 11.75, where a step up of under 100 units or a small drop takes the marble onto it.
        new L(13, 50).flat(2, 20, 7, 25, 14).rampX(7, 21, 15, 24, 14, 10).flat(15, 20, 20, 25, 10)
            .rampY(16, 12, 19, 20, 7, 10).flat(15, 8, 20, 12, 7).flat(20, 8, 26, 12, 5.5)
            .rampX(26, 9, 38, 11, 5.5, 2.5).flat(38, 7, 45, 13, 2.5).flat(20, 23, 24, 25, 10).flat(24, 22, 28, 26, 11.75).start(4, 21, 4, 23).goal(41, 7, 4, 6)
            .obj(9, 19, 23, 5, 2, 0).obj(4, 2, 2, 25, 23, 27, 23, 1).obj(13, 38, 11, 2, 2, hi(300), lo(300), 0).write();
        new L(15, 55).flat(2, 24, 7, 29, 16).rampX(7, 25, 15, 28, 16, 12).flat(15, 25, 19, 28, 12)
            .flat(19, 24, 24, 29, 10.5).rampY(20, 16, 23, 24, 8.5, 10.5).flat(19, 12, 24, 16, 8.5)
            .rampX(24, 13, 36, 15, 8.5, 5.5).flat(36, 12, 40, 16, 5.5).flat(40, 11, 46, 17, 4)
            .rampX(46, 12, 54, 16, 4, 2).flat(54, 11, 62, 17, 2).start(4, 25, 4, 27).goal(58, 11, 4, 6)
            .obj(7, 41, 11, 4, 3).obj(48, 1, 19, 28, 2, 1, 0, 0, 0, 0, 55, 15, hi(2000), lo(2000), 0, 0, 0, 0, 0, 0, 0, 0, hi(1000), lo(1000)).write();
        new L(14, 60).flat(2, 30, 7, 35, 18).rampX(7, 31, 15, 34, 18, 14).flat(15, 30, 20, 35, 14)
            .rampY(16, 20, 19, 30, 9, 14).flat(15, 16, 20, 20, 9).flat(20, 16, 24, 20, 7.5)
            .rampX(24, 17, 32, 19, 7.5, 5.5).flat(32, 16, 37, 20, 5.5).rampY(33, 20, 36, 26, 5.5, 4)
            .flat(32, 26, 37, 31, 4).flat(37, 26, 42, 31, 2.5, SAVE | NO_CRASH).rampX(42, 27, 50, 30, 2.5, 0.5)
            .flat(50, 26, 58, 31, 0.5).start(4, 31, 4, 33).goal(54, 26, 4, 5)
            .obj(6, 3, 32, 29, 3, 2, 1).obj(2, 2, 33, 17, 35, 17, hi(2000), lo(2000), 0, 0, hi(2048), lo(2048), 0, 0, 1).write();
        new L(11, 65).flat(2, 36, 7, 41, 20).rampX(7, 37, 19, 40, 20, 14).flat(19, 36, 23, 41, 14)
            .flat(23, 36, 28, 41, 12.5).rampY(24, 26, 27, 36, 10, 12.5).flat(23, 22, 28, 26, 10)
            .rampX(28, 23, 40, 25, 10, 7).flat(40, 22, 44, 26, 7).rampY(41, 26, 43, 34, 7, 5)
            .flat(40, 34, 45, 38, 5).flat(45, 34, 50, 38, 3.5).rampX(50, 35, 62, 37, 3.5, 0.5)
            .flat(62, 33, 70, 39, 0.5).start(4, 37, 4, 39).goal(66, 33, 4, 6)
            .obj(49, 45, 34, 2, 4, hi(500), lo(500)).obj(12, 40, 34, 1, 2, hi(-6000), lo(-6000), hi(-6000), lo(-6000), 0, 0).write();
    }

    /** One level: regions (x0, y0, x1, y1, corner heights 0-3 in units, surface), start cells, goal box. */
    static class L {
        int number, seconds, gravity = 7500, airGravity = 7500, stunFall = 2048, fatalFall = 3072;
        List<int[]> regions = new ArrayList<>();
        List<byte[]> objects = new ArrayList<>();
        List<int[]> bare = new ArrayList<>();
        int[] start, goal;

        L(int number, int seconds) { this.number = number; this.seconds = seconds; }

        L flat(int x0, int y0, int x1, int y1, double h) { return flat(x0, y0, x1, y1, h, SAVE); }
        L flat(int x0, int y0, int x1, int y1, double h, int surface) { return region(x0, y0, x1, y1, h, h, h, h, surface); }
        /** Slope along x from height a at x0 to b at x1. */
        L rampX(int x0, int y0, int x1, int y1, double a, double b) { return region(x0, y0, x1, y1, a, b, b, a, 0); }
        /** Slope along y from height a at y0 to b at y1. */
        L rampY(int x0, int y0, int x1, int y1, double a, double b) { return region(x0, y0, x1, y1, a, a, b, b, 0); }

        L region(int x0, int y0, int x1, int y1, double h0, double h1, double h2, double h3, int surface) {
            int[] r = {x0, y0, x1, y1, u(h0), u(h1), u(h2), u(h3), surface};
            if ((r[5] - r[4]) % (x1 - x0) != 0 || (r[7] - r[4]) % (y1 - y0) != 0)
                throw new IllegalArgumentException("level " + number + ": slope not a whole step per cell");
            regions.add(r);
            return this;
        }

        L start(int x0, int y0, int x1, int y1) { start = new int[] {x0, y0, x1, y1}; return this; }
        L goal(int x, int y, int w, int h) { goal = new int[] {x, y, w, h}; return this; }
        L obj(int... bytes) {
            byte[] b = new byte[bytes.length];
            for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
            objects.add(b);
            return this;
        }

        /**
         * Cuts cell (x, y) out of the flat region holding it into a region of its own with surface 0,
         * left out of the picture: a ground trap (type 16) writes its cell's corners, and a cell
         * shared by a whole region would take the region with it. The trap's sprite shows the cell.
         */
        L own(int x, int y) {
            for (int[] r : regions)
                if (x >= r[0] && x < r[2] && y >= r[1] && y < r[3]) {
                    regions.remove(r);
                    int[][] parts = {{r[0], r[1], x, r[3]}, {x + 1, r[1], r[2], r[3]}, {x, r[1], x + 1, y}, {x, y + 1, x + 1, r[3]}};
                    for (int[] p : parts)
                        if (p[0] < p[2] && p[1] < p[3]) flat(p[0], p[1], p[2], p[3], r[4] / 1024.0, r[8]);
                    bare.add(new int[] {x, y});
                    return region(x, y, x + 1, y + 1, r[4] / 1024.0, r[4] / 1024.0, r[4] / 1024.0, r[4] / 1024.0, 0);
                }
            throw new IllegalArgumentException("level " + number + ": no region at " + x + "," + y);
        }

        static int u(double cells) { return (int) Math.round(cells * 1024); }

        /** Corner heights of cell (x, y) of region r, as LevelLoader.readTileGrid computes them. */
        static int[] cell(int[] r, int x, int y) {
            int dw = (r[5] - r[4]) / (r[2] - r[0]), dh = (r[7] - r[4]) / (r[3] - r[1]);
            int h = r[4] + dw * (x - r[0]) + dh * (y - r[1]);
            return new int[] {h, h + dw, h + dw + dh, h + dh};
        }

        boolean isBare(int x, int y) {
            for (int[] b : bare) if (b[0] == x && b[1] == y) return true;
            return false;
        }

        void write() throws IOException {
            int w = 0, h = 0, cap = 0, lo = 9999, hi = 0;
            for (int[] r : regions) {
                w = Math.max(w, r[2] + 2);
                h = Math.max(h, r[3] + 2);
                lo = Math.min(lo, r[0] + r[1]);
                hi = Math.max(hi, r[2] + r[3]);
                boolean flat = r[4] == r[5] && r[4] == r[6] && r[4] == r[7];
                cap += flat ? 1 : r[4] == r[5] ? r[3] - r[1] : r[2] - r[0];
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeShort(w); d.writeShort(h); d.writeShort(regions.size()); d.writeShort(cap);
            for (int[] r : regions) {
                int[][] c = {{r[0], r[1]}, {r[2], r[1]}, {r[2], r[3]}, {r[0], r[3]}};
                for (int k = 0; k < 4; k++) { d.writeByte(c[k][0]); d.writeByte(c[k][1]); d.writeShort(r[4 + k]); }
                d.writeByte(r[8]);
                d.writeByte(GRIP);
            }
            // Objects: start cells (0/1 solo, 2/3 two players), the goal zone, then the extra records.
            d.writeByte(2 + objects.size());
            d.write(new byte[] {1, (byte) start[0], (byte) start[1], (byte) start[2], (byte) start[3],
                (byte) start[0], (byte) start[1], (byte) start[2], (byte) start[3]});
            d.write(new byte[] {50, (byte) goal[0], (byte) goal[1], (byte) goal[2], (byte) goal[3], 0, 0, 1});
            for (byte[] o : objects) d.write(o);
            // Settings 1-4 in every level: GameState keeps the last level's values otherwise.
            d.writeByte(4);
            d.writeByte(1); d.writeShort(gravity); d.writeShort(airGravity);
            d.writeByte(2); d.writeShort(lo); d.writeShort(hi);
            d.writeByte(3); d.writeShort(seconds);
            d.writeByte(4); d.writeShort(stunFall); d.writeShort(fatalFall);
            d.writeShort(start[0]); d.writeShort(start[1]); d.writeShort(0); // start point (not read)
            // Picture: cell tops by nearness (depth grows with x - y), then the faces toward the viewer.
            int[][][] grid = new int[w][h][];
            int[][] kind = new int[w][h];
            for (int[] r : regions)
                for (int x = r[0]; x < r[2]; x++)
                    for (int y = r[1]; y < r[3]; y++) {
                        if (grid[x][y] != null) throw new IllegalArgumentException("level " + number + ": regions overlap at " + x + "," + y);
                        grid[x][y] = cell(r, x, y);
                        kind[x][y] = r[8];
                    }
            int left = 1 << 20, top = 1 << 20, right = -left, bottom = -top, dMin = 1 << 30, dMax = -dMin;
            for (int x = 0; x < w; x++)
                for (int y = 0; y < h; y++)
                    if (grid[x][y] != null)
                        for (int k = 0; k < 4; k++) {
                            int[] p = project(x + (k == 1 || k == 2 ? 1 : 0), y + (k >= 2 ? 1 : 0), grid[x][y][k] - 2048);
                            int[] q = project(x + (k == 1 || k == 2 ? 1 : 0), y + (k >= 2 ? 1 : 0), grid[x][y][k] + 4096);
                            left = Math.min(left, p[0]); right = Math.max(right, p[0]);
                            top = Math.min(top, q[1]); bottom = Math.max(bottom, p[1]);
                            dMin = Math.min(dMin, p[2]); dMax = Math.max(dMax, q[2]);
                        }
            BufferedImage im = new BufferedImage(right - left + 1, bottom - top + 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            for (int s = -h; s <= w; s++)
                for (int x = Math.max(0, s); x < w && x - s < h; x++) {
                    int y = x - s;
                    int[] c = grid[x][y];
                    if (c == null || isBare(x, y)) continue;
                    boolean inGoal = x >= goal[0] && x < goal[0] + goal[2] && y >= goal[1] && y < goal[1] + goal[3];
                    int shade = 64 * (c[3] - c[1]) / 1024 + ((x + y) % 2) * 12; // lit from the viewer's side
                    Color top0 = inGoal ? new Color(0xE8C020) : (x == start[0] && y == start[1]) ? new Color(0x60A0FF)
                        : (kind[x][y] & SAVE) != 0 ? new Color(0x90C070) : new Color(0x70A0A0);
                    g.setColor(shadeOf(top0, shade));
                    g.fillPolygon(poly(left, top, new int[][] {{x, y, c[0]}, {x + 1, y, c[1]}, {x + 1, y + 1, c[2]}, {x, y + 1, c[3]}}));
                    // +x face (corners 1-2) and -y face (corners 0-1) down to the lower neighbour, or a slab of 1.5 cells.
                    int[] nx = x + 1 < w ? grid[x + 1][y] : null, ny = y > 0 ? grid[x][y - 1] : null;
                    face(g, left, top, new Color(0x6A4A30), x + 1, y, c[1], x + 1, y + 1, c[2], nx == null ? null : new int[] {nx[0], nx[3]});
                    face(g, left, top, new Color(0x8A6440), x, y, c[0], x + 1, y, c[1], ny == null ? null : new int[] {ny[3], ny[2]});
                }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(im, "png", png);
            d.writeShort(0); d.writeShort(0); d.writeShort(0); d.writeShort(0); d.writeShort(0); // W, H, 3 unused
            for (int[] row : M) for (int v : row) d.writeInt(v);
            d.writeInt(dMin); d.writeInt(dMax - dMin + 1);
            d.writeShort(left); d.writeShort(top); d.writeShort(right); d.writeShort(bottom);
            byte[] depth = new byte[((right - left + 2) / 2) * ((bottom - top + 2) / 2)];
            pcf("level_" + number + ".pcf", bytes.toByteArray(), depth, png.toByteArray());
        }
    }

    static void face(Graphics2D g, int left, int top, Color c, int xa, int ya, int ha, int xb, int yb, int hb, int[] below) {
        int la = below == null ? ha - 1536 : below[0], lb = below == null ? hb - 1536 : below[1];
        if (la >= ha && lb >= hb) return;
        g.setColor(c);
        g.fillPolygon(poly(left, top, new int[][] {{xa, ya, ha}, {xb, yb, hb}, {xb, yb, Math.min(lb, hb)}, {xa, ya, Math.min(la, ha)}}));
    }

    static Color shadeOf(Color c, int s) {
        return new Color(clamp(c.getRed() + s), clamp(c.getGreen() + s), clamp(c.getBlue() + s));
    }

    static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    static Polygon poly(int left, int top, int[][] pts) {
        Polygon p = new Polygon();
        for (int[] q : pts) {
            int[] s = project(q[0], q[1], q[2]);
            p.addPoint(s[0] - left, s[1] - top);
        }
        return p;
    }

    /** GameScreen.toScreen for cell corner (x, y) at height z (W = H = 0): map pixel x, y and depth. */
    static int[] project(int x, int y, int z) {
        int[] world = {x << 10, y << 10, z, 1024}, out = new int[3];
        for (int col = 0; col < 3; col++)
            for (int k = 0; k < 4; k++) out[col] += world[k] * M[k][col] >> 10;
        return new int[] {out[0] >> 10, -(out[1] >> 10), out[2]};
    }

    /** ResourceLoader's container: 2-byte entry count, then a 3-byte length and the data per entry. */
    static void pcf(String name, byte[]... entries) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(entries.length >> 8);
            f.write(entries.length);
            for (byte[] e : entries) {
                f.write(e.length >> 16);
                f.write(e.length >> 8);
                f.write(e.length);
                f.write(e);
            }
        }
    }
}
