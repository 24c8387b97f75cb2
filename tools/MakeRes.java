/*
 * MakeRes: writes the game's data files; run from the project root with `java tools/MakeRes.java`
 * (plain JDK). Output under src/main/resources/res/:
 *   sp0..sp3.png      splash placeholders (flat colours; sp3 is 100x40)
 *   date/0..2.mid     three one-track MIDI tunes (menu, maps 0/8-16/20, maps 1-7)
 *   date/p.dat        images 0..17: flat-colour sheets (4 = HUD bar), 7..9 = 16x16 tilesets
 *   date/t.dat        help text, primary texts 0..14, secondary texts 0..115 (Chinese)
 *   date/a.dat        anim sets 0..54 drawn as flat-colour rectangles, with the boxes the code reads
 *   date/m.dat        map 0 (start 26,20: one of every feature) and map 1 (boss room)
 *   date/script.bin   150 scripts: dialogues, camera pan, warp, boss wake, boss defeat and ending
 * The layouts are those read by GameUtil.loadTextTable/loadImages/loadRecords, AnimSet.readFrom,
 * TileMap.readMap and ScriptRunner.loadEvent; the map legend is in cell() and objects() below.
 */
import java.io.*;
import java.util.*;
import java.util.zip.*;

public class MakeRes {
    static final String OUT = "src/main/resources/res/";
    // p.dat image ids of the flat colours (7, 8 and 9 are the tilesets)
    static final int LIGHT = 0, YELLOW = 1, HERO = 2, RED = 3, HUD = 4, BROWN = 5, GREEN = 6,
            PURPLE = 10, CYAN = 11, NAVY = 12, ORANGE = 13, BLACK = 14, WHITE = 15, GREY = 16, PINK = 17;
    /**
     * Slots 7, 8 and 9 stay 0 because main() writes tilesets into those image ids instead of flat
     * sheets.
     */
    static final int[] FLAT = {0xd0d0d0, 0xffe040, 0x2050e0, 0xd02020, 0x30d030, 0x906030, 0x20a040, 0, 0, 0,
            0xa030c0, 0x40e0e0, 0x101848, 0xff8020, 0x000000, 0xffffff, 0x707070, 0xff60a0};

    /**
     * DataOutputStream writes big-endian; sh keeps only the low 16 bits of each value and returns
     * this for chaining.
     */
    static class B extends DataOutputStream {
        B() { super(new ByteArrayOutputStream()); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        B sh(int... v) throws IOException { for (int x : v) writeShort(x); return this; }
    }

    static void save(String name, byte[] b) throws IOException {
        File f = new File(OUT + name);
        // Creates the date/ folder on first use.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
        System.out.println(f + " " + b.length);
    }

    // ---- PNG (8-bit palette)
    static byte[] png(int w, int h, int[] pal, int[] px) throws IOException {
        B b = new B(), ih = new B(), pl = new B();
        // PNG file signature.
        b.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // Rest of IHDR: bit depth 8, colour type 3 (palette), deflate compression, filter method
        // 0, no interlace. Pixels are one-byte palette indexes, so a palette holds at most 256
        // colours.
        ih.writeInt(w); ih.writeInt(h); ih.write(new byte[] {8, 3, 0, 0, 0});
        chunk(b, "IHDR", ih.bytes());
        for (int c : pal) { pl.write(c >> 16); pl.write(c >> 8); pl.write(c); }
        chunk(b, "PLTE", pl.bytes());
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) {
            for (int y = 0; y < h; y++) {
                // Every scanline starts with filter type 0 (none). With px null every pixel is
                // index 0, the first palette colour.
                d.write(0);
                for (int x = 0; x < w; x++) d.write(px == null ? 0 : px[y * w + x]);
            }
        }
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.bytes();
    }

    static void chunk(B b, String type, byte[] data) throws IOException {
        CRC32 c = new CRC32();
        // The CRC covers the chunk type and data but not the length, as PNG requires.
        c.update(type.getBytes("ISO-8859-1")); c.update(data);
        b.writeInt(data.length); b.writeBytes(type); b.write(data); b.writeInt((int) c.getValue());
    }

    static byte[] flat(int rgb, int w, int h) throws IOException { return png(w, h, new int[] {rgb}, null); }

    // Tileset of 8x2 tiles; tile byte n shows tile n-1. {base, mark, pattern}: b border, r ladder,
    // s stripes, w waves, x cross, d centre block
    static byte[] tileset(int floor, int edge) throws IOException {
        // Entries are tiles 0..11; tiles 12..15 match no pattern and come out black. floor is the
        // base of tiles 0, 6 and 10; edge only borders tile 0.
        int[][] t = {{floor, edge, 'b'}, {0x5a5a66, 0x3c3c46, 'b'}, {0x2f6fd0, 0x7fb0f0, 'w'}, {0x7a5a30, 0xd8b070, 'r'},
            {0x5c4228, 0x3e2a14, 's'}, {0x000000, 0x802020, 'b'}, {floor, 0xffe040, 'x'}, {0xd8c890, 0xb0a070, 'b'},
            {0xc4d6a8, 0xa8ba8c, 'b'}, {0x5a5a66, 0xff8020, 'x'}, {floor, 0xffffff, 'd'}, {0xc050c0, 0xffffff, 'd'}};
        int w = 128, h = 32;
        List<Integer> pal = new ArrayList<>();
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Tile index on the 8-wide grid of 16px tiles: pixel (40,20) gives n = 1*8 + 2 =
                // 10, at u = 8, v = 4.
                int n = y / 16 * 8 + x / 16, u = x % 16, v = y % 16;
                int[] d = n < t.length ? t[n] : new int[] {0, 0, 'n'};
                boolean m = d[2] == 'b' ? u == 0 || v == 0 || u == 15 || v == 15
                        : d[2] == 'r' ? u < 2 || u > 13 || v % 4 == 1
                        : d[2] == 's' ? u % 4 == 0
                        : d[2] == 'w' ? (u + 2 * v) % 8 == 0
                        : d[2] == 'x' ? u == v || u == 15 - v
                        : d[2] == 'd' && u > 4 && u < 11 && v > 4 && v < 11;
                int c = m ? d[1] : d[0];
                // Palette in first-seen order; colours match only on exact RGB.
                if (!pal.contains(c)) pal.add(c);
                px[y * w + x] = pal.indexOf(c);
            }
        return png(w, h, pal.stream().mapToInt(i -> i).toArray(), px);
    }

    // ---- anim sets: modules are whole flat-colour images cut to w x h, placed by frames
    static class AS {
        /**
         * mods hold {image, w, h}; frames hold placements plus three boxes; anims hold frame ids.
         */
        List<int[]> mods = new ArrayList<>();
        List<int[][]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();

        // rects: groups of {image, x, y, w, h}; boxes {x, y, w, h} or null
        int frame(int[] b0, int[] b1, int[] b2, int... r) {
            // Four shorts per placement: module, x, y and a fourth that stays 0.
            int[] pl = new int[r.length / 5 * 4];
            for (int i = 0; i < r.length / 5; i++) {
                int[] m = {r[5 * i], r[5 * i + 3], r[5 * i + 4]};
                int k = 0;
                while (k < mods.size() && !Arrays.equals(mods.get(k), m)) k++;
                if (k == mods.size()) mods.add(m);
                pl[4 * i] = k; pl[4 * i + 1] = r[5 * i + 1]; pl[4 * i + 2] = r[5 * i + 2];
            }
            frames.add(new int[][] {pl, b0, b1, b2});
            return frames.size() - 1;
        }

        AS anim(int... f) { anims.add(f); return this; }
        AS anims(int n, int... f) { for (int i = 0; i < n; i++) anim(f); return this; }

        /**
         * Anim set layout: modules as {image, 0, 0, w, h}, cut from the image's top-left corner;
         * per frame the placement count, the placements and three boxes, each 0 or 1 plus {x, y,
         * w, h}; then the anim count, a false flag and each anim's length and frame ids.
         */
        void write(B o) throws IOException {
            o.sh(mods.size());
            for (int[] m : mods) o.sh(m[0], 0, 0, m[1], m[2]);
            o.sh(frames.size());
            for (int[][] f : frames) {
                o.sh(f[0].length / 4).sh(f[0]);
                for (int k = 1; k < 4; k++) if (f[k] == null) o.sh(0); else o.sh(1).sh(f[k]);
            }
            o.sh(anims.size()).writeBoolean(false);
            for (int[] a : anims) o.sh(a.length).sh(a);
        }
    }

    static int[] cat(int[]... a) {
        int[] r = new int[0];
        for (int[] x : a) { int n = r.length; r = Arrays.copyOf(r, n + x.length); System.arraycopy(x, 0, r, n, x.length); }
        return r;
    }

    static int[] rect(int img, int x, int y, int w, int h) { return new int[] {img, x, y, w, h}; }

    // n small 4x4 squares in a row, so menu rows and page numbers can be told apart
    static int[] dots(int img, int n, int x, int y) {
        int[] r = new int[0];
        // Squares 4 px wide, 6 px apart: n = 3 at x gives squares at x, x+6 and x+12.
        for (int j = 0; j < n; j++) r = cat(r, rect(img, x + 6 * j, y, 4, 4));
        return r;
    }

    static AS blank(int n) { AS s = new AS(); return s.anims(n, s.frame(null, null, null)); }

    // a Unit kind whose anims 0..3 follow its state (0 idle, 1 on/done, 2 switching)
    static AS unit(int[] box, int[] r0, int[] r1, int[] r2) {
        AS s = new AS();
        int a = s.frame(box, null, null, r0), b = s.frame(box, null, null, r1), c = s.frame(box, null, null, r2);
        // Anim 2 shows the switching frame twice; anim 3 repeats the idle frame.
        return s.anim(a).anim(b).anim(c, c).anim(a);
    }

    static AS[] sets() {
        AS[] s = new AS[55];
        // Every id 0..54 starts as a one-anim blank set, so ids not built below still read as
        // valid sets.
        for (int i = 0; i < s.length; i++) s[i] = blank(1);
        // 0: hero. anim 3*action+facing (facing 0 up, 1 side, 2 down; right is the side frame mirrored)
        AS h = s[0] = new AS();
        int[] b0 = {-6, -8, 12, 8}, b1 = {-10, -16, 20, 24};
        int[][] mark = {{-2, -12}, {-6, -7}, {-2, -2}}, shield = {{-7, -15, 14, 3}, {-10, -12, 3, 14}, {-7, 2, 14, 3}},
                hand = {{-3, -18, 6, 6}, {-12, -8, 6, 6}, {-3, 2, 6, 6}};
        int[] body = new int[3], swim = new int[3], guard = new int[3], strike = new int[3], hurt = new int[3];
        for (int f = 0; f < 3; f++) {
            int[] m = rect(WHITE, mark[f][0], mark[f][1], 4, 4);
            body[f] = h.frame(b0, b1, null, cat(rect(HERO, -6, -12, 12, 14), m));
            hurt[f] = h.frame(b0, b1, null, cat(rect(RED, -6, -12, 12, 14), m));
            swim[f] = h.frame(b0, b1, null, cat(rect(CYAN, -7, -6, 14, 8), rect(HERO, mark[f][0], -4, 4, 4)));
            guard[f] = h.frame(b0, b1, null, cat(rect(HERO, -6, -12, 12, 14), m, rect(LIGHT, shield[f][0], shield[f][1], shield[f][2], shield[f][3])));
            strike[f] = h.frame(b0, b1, null, cat(rect(HERO, -6, -12, 12, 14), m, rect(YELLOW, hand[f][0], hand[f][1], 6, 6)));
        }
        int dive = h.frame(b0, b1, null, rect(NAVY, -5, -2, 10, 4));
        // No second box while dead.
        int dead = h.frame(b0, null, null, rect(GREY, -7, -4, 14, 8));
        int ring = h.frame(null, null, null, rect(CYAN, -8, 2, 16, 3));
        int shot = h.frame(new int[] {-3, -3, 6, 6}, null, null, cat(rect(CYAN, -3, -3, 6, 6), rect(WHITE, -1, -1, 2, 2)));
        // 53 anims. 0..32 are act 0..10 by facing, e.g. a = 14 is act 4 facing down, its strike
        // frame shown three times. 41..45 and 50..52 fall back to the body frame, with 44 and 45
        // always facing down.
        for (int a = 0; a < 53; a++) {
            int f = a % 3, act = a / 3;
            if (a < 33) {
                int[] set = act == 3 || act == 10 ? swim : act == 4 || act == 5 ? strike : act == 6 ? guard : act == 9 ? hurt : body;
                if (act == 4 || act == 5) h.anim(set[f], set[f], set[f]); else h.anim(set[f]);
            } else if (a == 33 || a == 34) h.anim(body[a - 33]);
            else if (a == 35 || a == 36) h.anim(body[0], body[0], body[0], body[0]);
            else if (a == 37) h.anims(1, dead, dead, dead, dead, dead, dead);
            else if (a == 38 || a == 39) h.anim(ring);
            else if (a == 40) h.anim(dive, dive, dive, dive);
            else if (a >= 46 && a <= 49) h.anim(shot);
            else h.anim(body[a == 44 || a == 45 ? 2 : f]);
        }
        // 1: main menu at (120,160): 0 background, 1 title, 2-6 selected rows, 7-11 rows, 12 cursor
        AS m = s[1] = new AS();
        m.anim(m.frame(null, null, null, cat(rect(NAVY, 0, 0, 240, 320), rect(GREY, 0, 0, 6, 320), rect(GREY, 120, 0, 2, 320))));
        m.anim(m.frame(null, null, null, cat(rect(ORANGE, -70, -110, 140, 30), rect(YELLOW, -60, -104, 120, 18))));
        for (int sel = 0; sel < 2; sel++)
            for (int i = 0; i < 5; i++)
                m.anim(m.frame(null, null, null, cat(rect(sel == 0 ? YELLOW : GREY, -40, 20 + 22 * i, 80, 16), dots(NAVY, i + 1, -36, 26 + 22 * i))));
        m.anim(m.frame(null, null, null, rect(RED, 44, -4, 8, 8)));
        // 2: in-game menu and volume at (120,160): 0 panel (box 0 = filled area), 1-5 selected rows, 6-10 rows,
        // 11-15 volume bars on, 16-20 off (bar i is drawn at y 200-12i)
        AS p = s[2] = new AS();
        p.anim(p.frame(new int[] {-80, -96, 160, 192}, null, null, rect(YELLOW, -80, -96, 160, 4)));
        for (int sel = 0; sel < 2; sel++)
            for (int i = 0; i < 5; i++)
                p.anim(p.frame(null, null, null, cat(rect(sel == 0 ? YELLOW : GREY, -50, -70 + 22 * i, 100, 16), dots(NAVY, i + 1, -46, -64 + 22 * i))));
        for (int on = 0; on < 2; on++)
            for (int i = 0; i < 5; i++)
                p.anim(p.frame(null, null, null, rect(on == 0 ? YELLOW : GREY, -8 - 8 * i, -4, 16 + 16 * i, 8)));
        // 3: 0-2 mode icon (normal, guard, attack; box 0 sizes it), 3 HP bar (box 0 = bar), 4 dialogue footer
        // at (0,320), 5 help panel at (120,160); box 0 = text area, box 1 = background
        AS u = s[3] = new AS();
        int[] icon = {0, 0, 16, 16};
        u.anim(u.frame(icon, null, null, cat(rect(GREY, 0, 0, 16, 16), rect(LIGHT, 4, 4, 8, 8))));
        u.anim(u.frame(icon, null, null, cat(rect(LIGHT, 0, 0, 16, 16), rect(HERO, 4, 4, 8, 8))));
        u.anim(u.frame(icon, null, null, cat(rect(YELLOW, 0, 0, 16, 16), rect(RED, 4, 4, 8, 8))));
        u.anim(u.frame(new int[] {10, 5, 60, 6}, null, null, rect(BLACK, 8, 3, 64, 10)));
        u.anim(u.frame(new int[] {4, -76, 232, 72}, new int[] {0, -80, 240, 80}, null, rect(YELLOW, 0, -80, 240, 2)));
        u.anim(u.frame(new int[] {-100, -130, 200, 250}, new int[] {-110, -140, 220, 272}, null, rect(YELLOW, -110, -140, 220, 2)));
        // 52: dialogue page number k+1 as k+1 dots
        AS pc = s[52] = new AS();
        // k+1 dots span 6(k+1)-2 px starting at x = -3(k+1), which keeps them about centred on 0.
        for (int k = 0; k < 9; k++) pc.anim(pc.frame(null, null, null, dots(YELLOW, k + 1, -3 * (k + 1), -8)));
        // map objects (the set id is the object type)
        AS sel = s[4] = new AS();
        sel.anim(sel.frame(null, null, null, rect(YELLOW, -3, -22, 6, 8)));
        s[5] = unit(null, cat(rect(GREY, -6, -6, 12, 12), rect(LIGHT, -3, -3, 6, 6)), rect(GREEN, -6, -6, 12, 12), rect(YELLOW, -6, -6, 12, 12));
        s[6] = unit(null, cat(rect(BROWN, -8, -10, 16, 16), rect(ORANGE, -6, -8, 12, 3)), cat(rect(BROWN, -8, -10, 16, 16), rect(GREEN, -6, -8, 12, 3)),
                cat(rect(BROWN, -8, -10, 16, 16), rect(GREEN, -6, -8, 12, 3)));
        s[10] = unit(null, cat(rect(GREY, -6, -12, 12, 14), rect(BLACK, -3, -9, 6, 6)), cat(rect(GREY, -6, -12, 12, 14), rect(YELLOW, -3, -9, 6, 6)),
                cat(rect(GREY, -6, -12, 12, 14), rect(YELLOW, -3, -9, 6, 6)));
        // 14: beam pieces, anim = direction: 0-3 corners (dots on the two open sides), 4/5 start pieces
        AS mi = s[14] = new AS();
        int[] box14 = {-7, -7, 14, 14};
        int[][] open = {{3, -2, -2, 3}, {-7, -2, -2, 3}, {-2, -7, -7, -2}, {-2, -7, 3, -2}};
        for (int k = 0; k < 4; k++)
            mi.anim(mi.frame(box14, null, null, cat(rect(CYAN, -7, -7, 14, 14), rect(NAVY, open[k][0], open[k][1], 4, 4), rect(NAVY, open[k][2], open[k][3], 4, 4))));
        // Anims 4 and 5 share one start frame.
        mi.anims(2, mi.frame(box14, null, null, cat(rect(YELLOW, -7, -7, 14, 14), rect(WHITE, -2, -2, 4, 4))));
        int[] pulled = cat(rect(GREY, -2, -10, 4, 12), rect(GREEN, 0, -4, 6, 4));
        s[11] = unit(null, cat(rect(GREY, -2, -10, 4, 12), rect(BROWN, -6, -14, 6, 4)), pulled, pulled);
        s[21] = unit(null, rect(GREY, -5, -5, 10, 10), rect(GREEN, -5, -5, 10, 10), rect(YELLOW, -5, -5, 10, 10));
        int[] g = cat(rect(LIGHT, -5, -12, 10, 10), rect(HERO, -3, -10, 6, 6)), at = cat(rect(YELLOW, -5, -12, 10, 10), rect(RED, -3, -10, 6, 6)),
                hl = cat(rect(PINK, -5, -12, 10, 10), rect(WHITE, -1, -11, 2, 8), rect(WHITE, -4, -8, 8, 2));
        s[23] = unit(null, g, g, g);
        s[24] = unit(null, at, at, at);
        s[32] = unit(null, hl, hl, hl);
        s[54] = unit(null, cat(rect(ORANGE, -6, -6, 12, 12), rect(BLACK, -2, -2, 4, 4)), rect(YELLOW, -6, -6, 12, 12), rect(RED, -6, -6, 12, 12));
        // 38: knight (anim 0 idle/move/attack, 1 knocked back); body box 0
        AS k = s[38] = new AS();
        int[] kb = {-6, -12, 12, 14};
        k.anim(k.frame(kb, null, null, cat(rect(RED, -6, -14, 12, 16), rect(BLACK, -2, -12, 4, 4))));
        k.anim(k.frame(kb, null, null, cat(rect(ORANGE, -6, -14, 12, 16), rect(BLACK, -2, -12, 4, 4))));
        // 46: archer boss: 0 dormant, 1 waking, 2-6 standing/throwing, 7 hit, 8 fleeing; 9/11/13 thrown stones
        // winding up, 10/12/14 falling stones (box 0 hits the hero)
        AS bo = s[46] = new AS();
        int[] bb = {-8, -18, 16, 20}, crown = rect(YELLOW, -6, -22, 12, 4);
        int sleep = bo.frame(bb, null, null, cat(rect(GREY, -8, -20, 16, 22), crown));
        int stand = bo.frame(bb, null, null, cat(rect(PURPLE, -8, -20, 16, 22), crown));
        int hit = bo.frame(bb, null, null, cat(rect(ORANGE, -8, -20, 16, 22), crown));
        int flee = bo.frame(bb, null, null, cat(rect(RED, -8, -20, 16, 22), crown));
        int wind = bo.frame(null, null, null, rect(ORANGE, -4, -4, 8, 8));
        int stone = bo.frame(new int[] {-3, -3, 6, 6}, null, null, rect(ORANGE, -3, -3, 6, 6));
        bo.anim(sleep).anim(sleep, sleep, sleep, sleep);
        for (int i = 2; i < 7; i++) bo.anim(stand, stand, stand, stand);
        bo.anim(hit).anim(flee);
        for (int i = 0; i < 3; i++) bo.anim(wind, wind, wind, wind).anim(stone);
        // 50: hit spark (0), boss death (1), enemy death (2); 51: light source marker
        AS fx = s[50] = new AS();
        int sp = fx.frame(null, null, null, cat(rect(ORANGE, -6, -10, 12, 12), rect(YELLOW, -3, -7, 6, 6)));
        fx.anim(sp, sp).anims(1, sp, sp, sp, sp, sp, sp, sp, sp).anim(sp, sp, sp, sp);
        AS ls = s[51] = new AS();
        ls.anim(ls.frame(null, null, null, rect(YELLOW, -3, -3, 6, 6)));
        return s;
    }

    // ---- maps. Legend: . floor  # wall  ~ water  = shore step (leave water)  H ladder  | cliff face
    // ^ plateau floor (kind 2)  % plateau wall  O pit (kind 0)  G goal cell  X beam stop  S/T floor with
    // trigger 1  W plateau floor with trigger 2  @ start; object letters stand on floor (see objects)
    static int[] cell(char c) {
        // {tile byte, kind, second field, trigger}. map() packs the last three as kind | field <<
        // 4 | trigger << 10, so kind must stay below 16 and the field below 64.
        switch (c) {
            case '#': return new int[] {2, 1, 1, 0};
            case '~': return new int[] {3, 1, 2, 0};
            case '=': return new int[] {8, 1, 4, 0};
            case 'H': return new int[] {4, 1, 3, 0};
            case '|': return new int[] {5, 1, 1, 0};
            case '^': return new int[] {9, 2, 0, 0};
            case '%': return new int[] {2, 2, 1, 0};
            case 'O': return new int[] {6, 0, 0, 0};
            case 'G': return new int[] {7, 1, 5, 0};
            case 'X': return new int[] {10, 1, 6, 0};
            case 'S': case 'T': return new int[] {11, 1, 0, 1};
            case 'W': return new int[] {12, 2, 0, 2};
            default: return new int[] {1, 1, 0, 0};
        }
    }

    /**
     * Six bits each: x bits 0-5, y 6-11, w 12-17, h 18-23, so each must be below 64, and bits
     * 24-31 stay free for a boss event. area(2, 12, 6, 5) = 2 + 768 + 24576 + 1310720 = 1336066.
     */
    static int area(int x, int y, int w, int h) { return x | y << 6 | w << 12 | h << 18; }

    // {type, state, direction, slot, ref}. Unit ref: bit 0 flag kind, 1-7 flag/group id, 8-15 event on
    // contact; Enemy/GameUnit ref: home area cells, top byte = event when a boss is beaten;
    // PathWalker ref: bit 0 beam on, 16 visible, 24 no 8px shift
    static int[][] objects(char c) {
        switch (c) {
            case 'g': return new int[][] {{23, 0, 0, 1, 10 << 8}};        // item slot 0 (guard, # key), script 10
            case 'a': return new int[][] {{24, 0, 0, 1, 12 << 8}};        // item slot 1 (attack mode, * key), script 12
            case 'h': return new int[][] {{32, 0, 0, 1, 0}};              // heal
            case 'p': return new int[][] {{5, 0, 0, 0, 1 << 1}};          // pressure plate: story flag 1 -> script 1
            case 's': return new int[][] {{21, 0, 0, 0, 2 << 1}};         // floor switch set: flag 2 -> script 6
            case 'r': return new int[][] {{54, 0, 0, 0, 5 << 1}};         // reset plate: puts group 5 back
            case 'b': return new int[][] {{6, 0, 0, 1, 5 << 1}};          // push block, group 5
            case 'c': return new int[][] {{14, 0, 1, 1, 5 << 1}};         // beam corner (right -> down), group 5
            // This cell gets two objects; the second is a beam start piece with direction 5.
            case 'L': return new int[][] {{63, 0, 0, 0, 1 | 1 << 16 | 1 << 24}, {14, 0, 5, 1, 0}}; // light, beam goes right
            case 'R': return new int[][] {{10, 0, 0, 1, 3 << 1}};         // receptor: flag 3 -> script 9
            case 'l': return new int[][] {{11, 0, 0, 1, 4 << 1}};         // lever: flag 4 -> script 13
            case 'k': return new int[][] {{38, 0, 0, 1, area(2, 12, 6, 5)}};                  // knight
            case 'B': return new int[][] {{46, 0, 0, 1, area(1, 1, 13, 10) | 4 << 24}};       // archer boss, script 4
            default: return new int[0][];
        }
    }

    /**
     * 32 x 30 cells. Every row must be as long as row 0, because map() takes the width from row 0
     * only.
     */
    static final String[] MAP0 = {
        "################################",
        "#^^^^^^^^^^^^^^%################",
        "#^^^^^^^^^^^^^^%..#...#........#",
        "#^^^W^^^^^^^^^^%.#L........X...#",
        "#^^^^^^^^^^^^^^%..#...c........#",
        "#^^^^^^^^^^^^^^%...............#",
        "#^^^^^^^^^^^^^^%......R........#",
        "#|||||||H||||||#......X........#",
        "#|||||||H||||||#...............#",
        "#|||||||H||||||#...............#",
        "#..............................#",
        "#......................r.......#",
        "#..............................#",
        "#.........~~~~~=...............#",
        "#...k.....~~~~~=...............#",
        "#.........~~~~~=...............#",
        "#.........~~~~~=....G.b........#",
        "#.........~~~~~=...............#",
        "#.........................S..l.#",
        "#..............................#",
        "#.......................g.@.a..#",
        "#..............................#",
        "#.....................p...h....#",
        "#..............................#",
        "#...........................sss#",
        "#..............................#",
        "#.........................O....#",
        "#..............................#",
        "#..............................#",
        "################################"};

    static final String[] MAP1 = new String[20];
    static {
        for (int y = 0; y < 20; y++)
            MAP1[y] = y == 0 || y == 19 ? "###############" : y == 4 ? "#......B......#" : y == 12 ? "#TTTTTTTTTTTTT#" : "#.............#";
    }

    static byte[] map(String[] rows, int... trig) throws IOException {
        B b = new B();
        List<int[]> objs = new ArrayList<>();
        // Header holds width then height as shorts, followed by 3 bytes per cell in row order.
        b.sh(rows[0].length(), rows.length);
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < rows[y].length(); x++) {
                int[] d = cell(rows[y].charAt(x));
                b.writeByte(d[0]);
                // 'W' gives tile byte 12 and the short 2 | 0 << 4 | 2 << 10 = 2050.
                b.writeShort(d[1] | d[2] << 4 | d[3] << 10);
                for (int[] o : objects(rows[y].charAt(x)))
                    objs.add(new int[] {o[0] | o[1] << 6 | o[2] << 11 | o[3] << 14 | x << 17 | y << 25, o[4]});
            }
        // A zero short, then the trigger count and one int per trigger.
        b.sh(0, trig.length);
        for (int t : trig) b.writeInt(t);
        // Objects follow as {packed word, ref} int pairs, in row order.
        b.sh(objs.size());
        for (int[] o : objs) { b.writeInt(o[0]); b.writeInt(o[1]); }
        return b.bytes();
    }

    // ---- texts
    static final String HELP = "方向键：行走、转身^中键或5：拉动机关；攻击形态下施放法术^*键：切换攻击形态（需要法杖）^"
            + "#键：举盾（需要盾牌）^推木箱：朝木箱一直按住方向键^水中按中键：潜水或上浮^左软键：游戏菜单^右软键：暂停";
    static final String[] PRIMARY = {"新游戏", "继续游戏", "音量", "帮助", "退出", "保存", "主菜单", "返回", "确定", "取消",
        "跳过", "暂停", "开启声音吗？", "是", "否"};

    static String[] secondary() {
        String[] t = new String[116];
        // Unused ids stay empty strings, so all 116 slots are written and every id up to 115
        // resolves.
        Arrays.fill(t, "");
        t[0] = "很久以前，王国被黑暗笼罩。^^年轻的守护者醒来时，^身边只有一把旧钥匙。^^穿过水池与高台，^解开古老的机关，^找到通往城堡的路。";
        t[1] = "弓手首领倒下了，^城堡重归宁静。^^守护者回望来时的路，^水池、高台与光之机关^都已沉睡。^^谢谢游玩！";
        t[2] = "1路牌：向北是光之机关，^向西是水池与高台。";
        t[3] = "2提示：推木箱时请一直^按住方向键。|";
        t[4] = "0脚下的石板沉了下去，^远处高台上的传送阵^亮了起来。|";
        t[5] = "0三块地砖全都亮了！|";
        t[11] = "0光线射进了晶石，^机关发出低沉的响声。|";
        t[12] = "0传送阵启动了……^前往城堡！|";
        t[13] = "0弓手首领：^竟敢闯进我的城堡！|";
        t[15] = "0弓手首领：^怎么可能……|";
        t[16] = "0得到了盾牌！^按#键举盾。|";
        t[17] = "0得到了法杖！^按*键切换攻击形态，^再按中键施放法术。|";
        t[18] = "0拉杆被拉下，远处传来咔哒一声。|";
        t[115] = "你倒下了……^^按右软键返回主菜单。";
        return t;
    }

    /**
     * Entry count and total char count as ints, then each string as a char-count short and
     * UTF-16BE chars; PRIMARY totals 36 chars.
     */
    static void table(B b, String[] t) throws IOException {
        int n = 0;
        for (String s : t) n += s.length();
        b.writeInt(t.length); b.writeInt(n);
        for (String s : t) { b.sh(s.length()); b.writeChars(s); }
    }

    // ---- scripts: entries {op, args...}; every argument is a short constant (operand type 11)
    static Map<Integer, int[][]> scripts() {
        Map<Integer, int[][]> m = new HashMap<>();
        m.put(1, new int[][] {{14, 4, 3}, {17, 15}, {1, 4, 1}});  // plate: pan to the warp cell, wait, dialogue (text 4)
        m.put(6, new int[][] {{1, 5, 1}});                        // switch set: text 5
        m.put(9, new int[][] {{1, 6, 1}});                        // receptor: text 11
        m.put(10, new int[][] {{1, 10, 1}});                      // guard item: text 16
        m.put(12, new int[][] {{1, 11, 1}});                      // attack item: text 17
        m.put(13, new int[][] {{1, 12, 1}});                      // lever: text 18
        m.put(2, new int[][] {{1, 7, 1}, {10, 1, 7, 17, 0}});     // warp cell: text 12, go to map 1 cell 7,17 facing up
        m.put(3, new int[][] {{1, 8, 1}, {9, 46, 0}});            // map 1 trigger: text 13, wake the boss
        m.put(4, new int[][] {{12, 46, 0}, {18}, {1, 9, 1}, {24, 9, 2}}); // boss beaten: death, wait, text 15, ending
        return m;
    }

    static byte[] scriptBin(int count) throws IOException {
        Map<Integer, int[][]> m = scripts();
        B bodies = new B();
        int[] at = new int[count];
        // Every script id without a body points at this zero entry count.
        bodies.sh(0);                                             // shared empty body at offset 0
        for (int i = 0; i < count; i++) {
            if (!m.containsKey(i)) continue;
            at[i] = bodies.size();
            bodies.sh(m.get(i).length);
            for (int[] e : m.get(i)) {
                // Entry layout: op short, arg count byte, then per argument the type byte 11 and a
                // short value.
                bodies.sh(e[0]).writeByte(e.length - 1);
                for (int j = 1; j < e.length; j++) { bodies.writeByte(11); bodies.sh(e[j]); }
            }
        }
        B b = new B();
        b.sh(0, count);                                           // no script variables
        // Offsets count from just after their own short: entry i ends at byte 6 + 2i and bodies
        // start at 4 + 2*count. With 150 scripts, absent id 0 stores 304 - 6 = 298, landing on the
        // shared empty body at byte 304.
        for (int i = 0; i < count; i++) b.sh(4 + 2 * count + at[i] - (6 + 2 * i));
        b.write(bodies.bytes());
        return b.bytes();
    }

    static byte[] midi(int... notes) throws IOException {
        B t = new B(), m = new B();
        // Per note: delta 0 note-on (channel 0, velocity 0x50), then after 0x60 = 96 ticks, one
        // beat, the note-off. Notes must be below 128, and 0x60 fits a one-byte delta.
        for (int n : notes) t.write(new byte[] {0, (byte) 0x90, (byte) n, 0x50, 0x60, (byte) 0x80, (byte) n, 0});
        // End-of-track meta event.
        t.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        // Format 0, one track, 96 ticks per quarter note.
        m.writeBytes("MThd"); m.writeInt(6); m.sh(0, 1, 96);
        m.writeBytes("MTrk"); m.writeInt(t.size()); m.write(t.bytes());
        return m.bytes();
    }

    public static void main(String[] args) throws Exception {
        save("sp0.png", flat(0x2050e0, 80, 80));
        save("sp1.png", flat(0xff8020, 160, 40));
        save("sp2.png", flat(0x20a040, 160, 40));
        save("sp3.png", flat(0xffe040, 100, 40));
        save("date/0.mid", midi(60, 64, 67, 72));
        save("date/1.mid", midi(57, 60, 64, 60));
        save("date/2.mid", midi(50, 53, 57, 53));

        List<byte[]> img = new ArrayList<>();
        for (int i = 0; i < FLAT.length; i++)
            img.add(i == 7 || i == 9 ? tileset(0x9cb07c, 0x8a9e6c) : i == 8 ? tileset(0xa0a0a8, 0x8c8c94) : flat(FLAT[i], 240, 320));
        B p = new B();
        p.writeInt(img.size());
        int off = 0;
        // Each PNG is stored without its 8-byte signature and 12-byte empty IEND chunk (20 bytes),
        // keeping IHDR, PLTE and IDAT. The first offset is 0 and each next adds 4 + the previous
        // stored length.
        for (byte[] b : img) { p.writeInt(off); off += 4 + b.length - 20; }
        for (byte[] b : img) { p.writeInt(b.length - 20); p.write(b, 8, b.length - 20); }
        save("date/p.dat", p.bytes());

        B t = new B();
        // Help is one length-prefixed UTF-16 string ahead of the two tables.
        t.sh(HELP.length()); t.writeChars(HELP);
        table(t, PRIMARY);
        table(t, secondary());
        save("date/t.dat", t.bytes());

        B a = new B();
        AS[] sets = sets();
        a.sh(sets.length);
        for (AS s : sets) s.write(a);
        save("date/a.dat", a.bytes());

        byte[] m0 = map(MAP0, 2 << 4 | 2, 2 << 16 | 10), m1 = map(MAP1, 3 << 16 | 10);
        B m = new B();
        // Map count, then each map's offset from the start of map 0: 0 and m0.length.
        m.sh(2); m.writeInt(0); m.writeInt(m0.length); m.write(m0); m.write(m1);
        save("date/m.dat", m.bytes());

        // 150 offsets are written although only ids 1-4, 6, 9, 10, 12 and 13 have bodies.
        save("date/script.bin", scriptBin(150));
    }
}
