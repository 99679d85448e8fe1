/*
 * Builds the game's binary resources from tables held in this class. Text maps become tile grids
 * and object records, the hand-built sprite sheets become rect, frame and animation blocks, and
 * note lists become bit-packed tones. dataFile nests each piece inside length tables, where
 * table() gives each block a count and cumulative end offsets, so every piece must be complete
 * before it is framed. main writes the two binary files first and then the one-colour PNGs, all
 * into one folder that it creates if needed. Nothing is read back, and each run rebuilds and
 * overwrites every file.
 */
import java.awt.Color;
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
 * Writes the game's resources into the folder given as the argument (src/main/resources): the data
 * file o.bin (strings, six maps, six scenes, three sprite sheets) in the layout the canvas's
 * checkData reads, sound.bin as loadSounds reads it, and the images as blank placeholders of one
 * flat colour each. Run: java tools/MakeData.java src/main/resources
 */
public class MakeData {
    /**
     * The same constant fills STRINGS[0] and names the tile image that main writes, so one rename
     * changes both.
     */
    static final String TILE_SET = "tiles.png";

    /** Index 0 names the tile set (the maps' header number); the others are hint messages. */
    static final String[] STRINGS = {
        TILE_SET,
        "Press 4 and 6^to run, 2 to jump.^A wall up to^three tiles high^is climbed with 2.",
        "Under a ledge,^2 jumps up to it^and hangs there.^2 climbs up,^8 lets go.",
        "At an edge, 8^climbs down and^hangs from it.",
        "Run into a block^to grab it, 4/6^push or pull it,^2 climbs onto it,^5 lets go.",
        "Checkpoints keep^the level as it^is when you die.",
        "You found a^blade! Press 5^to attack.",
        "The bar on the^right is stamina.^In the middle of^vines, jump, then^hold 2 to climb.",
        "Tap 4 or 6 twice^and hold it^to sprint.",
        "Falling by a^marked wall, 2^boosts off it.",
        "At a fountain,^5 heals you.",
    };

    // ---------------------------------------------------------------- sprite sheets

    static class Sheet {
        /**
         * Written as the sheet's first short; each builder passes its own number.
         */
        final int imageId;
        /**
         * Each entry is {x, y, w, h}. rect() always sets x and y to 0, so every part samples the
         * top-left corner of the sheet's image.
         */
        final List<int[]> rects = new ArrayList<>();
        /**
         * Per frame: slot 0 holds the body box and slot 1 the attack box, either of which may be
         * null. One {rect, flags, dx, dy} array follows for each drawn part.
         */
        final List<int[][]> frames = new ArrayList<>(); // {body}, {attack or null}, parts...
        /**
         * Indexed by action. Each entry holds flags, vx, vy and gravity, then frame and tick
         * pairs.
         */
        final List<int[]> anims = new ArrayList<>();    // flags, vx, vy, gravity, pairs...

        Sheet(int imageId) {
            this.imageId = imageId;
        }

        /**
         * Returns the new rect's index, which frames then name in their parts. write() sends w and
         * h out as single bytes, so only values up to 255 survive unchanged.
         */
        int rect(int w, int h) {
            rects.add(new int[] {0, 0, w, h});
            return rects.size() - 1;
        }

        /** parts: rect, flags, dx, dy, ... drawn facing right with dx, dy from the origin. */
        int frame(int[] body, int[] attack, int... parts) {
            // One slot is made per complete group of four part values, and integer division drops
            // a trailing group of fewer than four. With two parts (8 values), f has 4 slots.
            int[][] f = new int[2 + parts.length / 4][];
            f[0] = body;
            f[1] = attack;
            for (int i = 0; i < parts.length / 4; i++) {
                f[2 + i] = new int[] {parts[4 * i], parts[4 * i + 1], parts[4 * i + 2], parts[4 * i + 3]};
            }
            frames.add(f);
            return frames.size() - 1;
        }

        /** Animation with index = action: flags, velocityX, velocityY, gravity, then frame, ticks pairs. */
        void anim(int action, int flags, int vx, int vy, int gravity, int... pairs) {
            // Actions may come out of order or with gaps, and filler entries keep the list index
            // equal to the action. The enemy sheet sets 0, 1, 11, 13 and 14, so 2-10 and 12 become
            // empty entries and it writes 15 animations.
            while (anims.size() <= action) {
                anims.add(new int[] {0, 0, 0, 0});
            }
            // The four settings sit at indices 0-3 and the pairs are copied from index 4 on;
            // write() recovers the pair count as (length - 4) / 2.
            int[] a = new int[4 + pairs.length];
            a[0] = flags;
            a[1] = vx;
            a[2] = vy;
            a[3] = gravity;
            System.arraycopy(pairs, 0, a, 4, pairs.length);
            anims.set(action, a);
        }

        /**
         * Sheet layout, big-endian: image id, rect count and rects (4 bytes each), frame count and
         * frames, then animation count and animations. Apart from the counts, the id and the three
         * velocity shorts, every value is one byte, so a negative offset such as -23 goes out as
         * 0xE9.
         */
        void write(DataOutputStream out) throws IOException {
            out.writeShort(imageId);
            out.writeShort(rects.size());
            for (int[] r : rects) {
                for (int v : r) {
                    out.writeByte(v);
                }
            }
            out.writeShort(frames.size());
            for (int[][] f : frames) {
                // Every frame starts with a zero byte; nothing here ever varies it.
                out.writeByte(0);
                // Presence bits: 0x80 when a body box follows the parts and 0x40 when an attack
                // box does, so a frame with both writes 0xC0.
                out.writeByte((f[0] != null ? 0x80 : 0) | (f[1] != null ? 0x40 : 0));
                out.writeByte(f.length - 2);
                for (int i = 2; i < f.length; i++) {
                    for (int v : f[i]) {
                        out.writeByte(v);
                    }
                }
                // Boxes follow the parts, body before attack, and a null box writes nothing. The
                // flag byte is therefore the only record of how many box bytes follow.
                for (int i = 0; i < 2; i++) {
                    if (f[i] != null) {
                        for (int v : f[i]) {
                            out.writeByte(v);
                        }
                    }
                }
            }
            out.writeShort(anims.size());
            for (int[] a : anims) {
                // A filler entry has no pairs, so its count is 0.
                int count = (a.length - 4) / 2;
                // Byte length of the rest of the entry: the count byte, two bytes per pair, the
                // flags byte and three shorts. For run, 2, stand, 2 the count is 2 and the length
                // is 1 + 4 + 1 + 6 = 12; a filler entry gives 8.
                out.writeByte(1 + count * 2 + 1 + 3 * 2);
                out.writeByte(count);
                for (int i = 4; i < a.length; i++) {
                    out.writeByte(a[i]);
                }
                // Flags and the three shorts trail the pairs, the reverse of their order in the
                // array.
                out.writeByte(a[0]);
                out.writeShort(a[1]);
                out.writeShort(a[2]);
                out.writeShort(a[3]);
            }
        }
    }

    /**
     * Animation flag bits, one bit each, ORed into anim()'s flags argument.
     */
    static final int LOOP = 1;
    static final int SET_VX = 2;
    static final int SET_VY = 4;
    /**
     * STOP is not a bit of its own but SET_VX and SET_VY together, value 6, so LOOP | STOP writes
     * 7.
     */
    static final int STOP = SET_VX | SET_VY;
    /**
     * At this scale one pixel is 256 units, so velocities read the same way: 512 is 2 px per tick
     * and -1280 is -5 px per tick.
     */
    static final int G = 128; // gravity, 0.5 px per tick per tick

    /**
     * A box given as left, top, right, bottom around an origin at the feet, 7 px wide (-4 to 3)
     * and 23 high. Every hero frame except the two hanging ones uses it.
     */
    static final int[] HERO_BODY = {-4, -23, 3, 0};

    /** The hero's sheet (image 19): every action 0-23 as the hero class codes them. */
    static Sheet heroSheet() {
        // Rects are registered first so the frames can name their indices, and frames next so the
        // animations can name theirs. Every rect starts at 0,0, so the widest (lying, 24) and
        // tallest (stretched, 30) must fit the sheet's image.
        Sheet s = new Sheet(19);
        int body = s.rect(8, 24);
        int stride = s.rect(10, 22);
        int blade = s.rect(12, 2);
        int kneel = s.rect(8, 16);
        int lying = s.rect(24, 6);
        int tuck = s.rect(8, 20);
        int armsUp = s.rect(8, 28);
        int stretched = s.rect(8, 30);
        int[] b = HERO_BODY;
        // Poses share the body box, so a change of pose changes only the drawn parts.
        int stand = s.frame(b, null, body, 0, -4, -23);
        int run = s.frame(b, null, stride, 0, -5, -21);
        int jump = s.frame(b, null, tuck, 0, -4, -21);
        int land = s.frame(b, null, kneel, 0, -4, -15);
        // windUp draws the blade at dx -14, behind the origin. strike moves it to dx 4, in front,
        // and is the only hero frame with an attack box.
        int windUp = s.frame(b, null, body, 0, -4, -23, blade, 0, -14, -16);
        // The attack box spans 0 to 18 px ahead and 20 to 8 px above the origin, covering the 12x2
        // blade drawn from x 4 to 16 at y -16.
        int strike = s.frame(b, new int[] {0, -20, 18, -8}, body, 0, -4, -23, blade, 0, 4, -16);
        int hurt = s.frame(b, null, stride, 0, -7, -21);
        int dead = s.frame(b, null, lying, 0, -12, -5);
        // Hanging from a ledge corner: hands at its top, body below beside it, arms stretched.
        int[] hanging = {-7, 1, 0, 30};
        // This box lies below the origin and to its left, around the stretched part drawn at dx
        // -7, dy 1.
        int hang = s.frame(hanging, null, stretched, 0, -7, 1);
        int swing = s.frame(hanging, null, stretched, 0, -6, 1);
        int pullUp = s.frame(b, null, body, 0, -7, -7);
        int kneelOn = s.frame(b, null, kneel, 0, -6, -15);
        int cheer = s.frame(b, null, armsUp, 0, -4, -27);
        int heal = s.frame(b, null, body, 0, -4, -23, blade, 0, -6, -27);
        int push = s.frame(b, null, stride, 0, -3, -21);
        int pull = s.frame(b, null, stride, 0, -7, -21);
        int climb = s.frame(b, null, armsUp, 0, -4, -23);
        int boost = s.frame(b, null, tuck, 0, -4, -19);
        // Arguments are action, flags, vx, vy, gravity, then frame and tick pairs; here one frame
        // is held for 8 ticks.
        s.anim(0, LOOP | STOP, 0, 0, G, stand, 8);
        // Running sets vx 512 (2 px per tick) and alternates run and stand every 2 ticks. Action 6
        // doubles the speed to 1024.
        s.anim(1, LOOP | STOP, 512, 0, G, run, 2, stand, 2);
        // vy -1280 is 5 px per tick upward. With G adding 128 each tick, the vertical speed
        // returns to 0 after 10 ticks.
        s.anim(2, STOP, 0, -1280, G, jump, 8);
        // A jump keeps the speed it starts with: straight up from standing, forward from running.
        s.anim(3, SET_VY, 0, -1024, G, jump, 4);
        s.anim(4, LOOP, 0, 0, G, jump, 4);
        s.anim(5, STOP, 0, 0, G, land, 2, stand, 1);
        s.anim(6, LOOP | STOP, 1024, 0, G, run, 1, stand, 1);
        s.anim(7, STOP, 768, 0, G, run, 2);
        s.anim(8, LOOP | STOP, 0, 0, G, push, 8);
        s.anim(9, LOOP | STOP, 256, 0, G, push, 2, run, 2);
        // Pulling is the push speed of action 9, 256, negated.
        s.anim(10, LOOP | STOP, -256, 0, G, pull, 2, stand, 2);
        s.anim(11, STOP, 0, 0, G, windUp, 2, strike, 2, stand, 2);
        s.anim(12, SET_VX, 512, 0, G, land, 4);
        s.anim(13, SET_VX, 0, 0, G, hurt, 4);
        s.anim(14, SET_VX, 0, 0, G, hurt, 3, dead, 9);
        // Actions 15, 18, 19 and 20 pass gravity 0; every other hero action uses G.
        s.anim(15, LOOP | STOP, 0, -1024, 0, climb, 2, cheer, 2);
        s.anim(16, STOP, 512, -1024, G, boost, 3);
        s.anim(17, LOOP, 0, 0, G, jump, 4);
        // hang, swing, hang for 4 ticks each makes a 12-tick cycle.
        s.anim(18, LOOP | STOP, 0, 0, 0, hang, 4, swing, 4, hang, 4);
        s.anim(19, STOP, 0, 0, 0, hang, 2, pullUp, 2, kneelOn, 2, stand, 1);
        s.anim(20, STOP, 0, 0, 0, kneelOn, 2, pullUp, 2, hang, 2);
        s.anim(21, SET_VX, 0, 0, G, heal, 3, stand, 3);
        s.anim(22, STOP, 0, 0, G, cheer, 6);
        s.anim(23, LOOP, 0, 0, G, jump, 4);
        return s;
    }

    /** The enemies' sheet (image 20): 0 stand, 1 walk, 11 attack, 13 hurt, 14 death. */
    static Sheet enemySheet() {
        // Same scheme as the hero with smaller rects and a body box 21 high. Only the five listed
        // actions get real entries.
        Sheet s = new Sheet(20);
        int body = s.rect(8, 22);
        int blade = s.rect(14, 2);
        int lying = s.rect(22, 6);
        int stride = s.rect(10, 20);
        int[] b = {-4, -21, 3, 0};
        int stand = s.frame(b, null, body, 0, -4, -21);
        int walk = s.frame(b, null, stride, 0, -5, -19);
        int windUp = s.frame(b, null, body, 0, -4, -21, blade, 0, -16, -14);
        // The strike reaches the same 18 px forward as the hero's, but the box ends 6 px above the
        // feet instead of 8.
        int strike = s.frame(b, new int[] {0, -20, 18, -6}, body, 0, -4, -21, blade, 0, 4, -14);
        int hurt = s.frame(b, null, stride, 0, -6, -19);
        int dead = s.frame(b, null, lying, 0, -11, -5);
        s.anim(0, LOOP | STOP, 0, 0, G, stand, 8);
        s.anim(1, LOOP | STOP, 256, 0, G, walk, 3, stand, 3);
        // windUp 5, strike 2 and stand 4 ticks make an 11-tick attack, against 6 for the hero's
        // action 11.
        s.anim(11, STOP, 0, 0, G, windUp, 5, strike, 2, stand, 4);
        s.anim(13, STOP, 0, 0, G, hurt, 4);
        s.anim(14, STOP, 0, 0, G, hurt, 3, dead, 8);
        return s;
    }

    // Actions of the objects' sheet.
    static final int COMPANION = 0;
    /**
     * Action 5 has no constant and no anim call, so it is written as an empty entry, while
     * COMPANION + 1 fills index 1.
     */
    static final int BLOCK = 2;
    static final int SPIKES = 3;
    static final int STONE = 4;
    static final int RESTING = 6;
    static final int CHECKPOINT = 7;
    static final int ITEM = 8;
    static final int MESSAGE = 9;
    static final int FOUNTAIN = 10;
    static final int EXIT = 11;

    /** The objects' sheet (image 18, drawn from misc.png). */
    static Sheet objectSheet() {
        // Only the block and stone animations pass G; every other object uses gravity 0.
        Sheet s = new Sheet(18);
        int figure = s.rect(6, 14);
        int block = s.rect(16, 16);
        int spikesUp = s.rect(16, 6);
        int spikesDown = s.rect(16, 2);
        int stone = s.rect(8, 8);
        int pole = s.rect(4, 16);
        int gem = s.rect(6, 6);
        int basin = s.rect(12, 10);
        int door = s.rect(14, 24);
        int sitting = s.rect(8, 10);
        int[] fig = {-3, -13, 2, 0};
        int stand = s.frame(fig, null, figure, 0, -3, -13);
        int walk = s.frame(fig, null, figure, 0, -3, -12);
        // The box runs -8 to 7 across and -15 to 0 down, around the 16x16 rect drawn at dx -8, dy
        // -15.
        int blockFrame = s.frame(new int[] {-8, -15, 7, 0}, null, block, 0, -8, -15);
        int[] spikes = {-8, -5, 7, 0};
        int down = s.frame(spikes, null, spikesDown, 0, -8, -1);
        // Only the raised frame carries an attack box, the same array as its body box. Of the
        // spikes' 18-tick cycle, 10 ticks have no attack box and 8 have one.
        int up = s.frame(spikes, spikes, spikesUp, 0, -8, -5);
        int[] rock = {-4, -7, 3, 0};
        // The stone's one frame uses its body box as the attack box too.
        int stoneFrame = s.frame(rock, rock, stone, 0, -4, -7);
        int rest = s.frame(new int[] {-4, -9, 3, 0}, null, sitting, 0, -4, -9);
        int flag = s.frame(new int[] {-2, -15, 1, 0}, null, pole, 0, -2, -15);
        int[] item = {-3, -7, 2, 0};
        int itemLow = s.frame(item, null, gem, 0, -3, -6);
        int itemHigh = s.frame(item, null, gem, 0, -3, -8);
        // A 31 px tall body box with no parts, so write() gives this frame a part count of 0.
        int trigger = s.frame(new int[] {-8, -31, 7, 0}, null);
        int fountain = s.frame(new int[] {-6, -9, 5, 0}, null, basin, 0, -6, -9);
        int exit = s.frame(new int[] {-7, -23, 6, 0}, null, door, 0, -7, -23);
        // COMPANION + 1 differs only by the walk frame, whose part is drawn at dy -12 instead of
        // -13.
        s.anim(COMPANION, LOOP | STOP, 0, 0, 0, stand, 8);
        s.anim(COMPANION + 1, LOOP | STOP, 0, 0, 0, walk, 2, stand, 2);
        s.anim(BLOCK, LOOP | STOP, 0, 0, G, blockFrame, 8);
        s.anim(SPIKES, LOOP | STOP, 0, 0, 0, down, 10, up, 8);
        s.anim(STONE, LOOP | STOP, 0, 0, G, stoneFrame, 8);
        s.anim(RESTING, LOOP | STOP, 0, 0, 0, rest, 8);
        s.anim(CHECKPOINT, LOOP | STOP, 0, 0, 0, flag, 8);
        s.anim(ITEM, LOOP | STOP, 0, 0, 0, itemLow, 4, itemHigh, 4);
        s.anim(MESSAGE, LOOP | STOP, 0, 0, 0, trigger, 8);
        s.anim(FOUNTAIN, LOOP | STOP, 0, 0, 0, fountain, 8);
        s.anim(EXIT, LOOP | STOP, 0, 0, 0, exit, 8);
        return s;
    }

    // Sheet indices into LevelManager.spriteSheets, in the order the animation block holds them.
    static final int HERO_SHEET = 0;
    /**
     * These numbers equal both the sheet's position in dataFile's array and the sheet byte scene()
     * writes into each record, so they must change together.
     */
    static final int ENEMY_SHEET = 1;
    static final int OBJECT_SHEET = 2;

    // ---------------------------------------------------------------- levels

    /*
     * Map legend: '.' empty, '#' black cell (solid), '=' solid ledge (type 3), 'B' boostable wall
     * (type 4), 'H' vines (climbable, type 1). Objects stand in an empty cell, their feet on its
     * bottom: 'P' hero, 'C' companion, 'Q' figure following the companion, 'Z' resting figure,
     * 'E' enemy (2 health), 'W' enemy (3 health), 'S' spikes, 'R' falling stone (hangs in its
     * cell), 'K' pushable block and 'L' fixed block (2x2 cells, the letter in the bottom left),
     * 'V' checkpoint, '1'-'9' items, 'a'-'j' hint messages 1-10, 'F' fountain, 'X' exit.
     */
    static final String[][] LEVELS = {
        {
            "################################################################",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#.........................1.f..c...............................#",
            "#......................###########.............................#",
            "#...........##.........###########.............................#",
            "#...........##.........###########.............................#",
            "#CP...a.....##....b....###########.e.V...S......E...........X..#",
            "################################################################",
            "################################################################",
        },
        {
            "########################################################################",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#.............................................V.....6.......E.......X..#",
            "#.......................................################################",
            "#.......................................################################",
            "#.......................................################################",
            "#.......................................################################",
            "#.......................................################################",
            "#.....................d.....K...........################################",
            "#...........######HH####################################################",
            "#...........######HH####################################################",
            "#.................HH....################################################",
            "#.................HH....################################################",
            "#.................HH....################################################",
            "#.................HH....################################################",
            "#CP...2.g....L....HH....################################################",
            "########################################################################",
            "########################################################################",
        },
        {
            "########################################################################",
            "#.........................B............................................#",
            "#.........................B............................................#",
            "#.........................B............................................#",
            "#.........................B............................................#",
            "#.........................B............................................#",
            "#.........................B............................................#",
            "#.........................B............................................#",
            "#.........................B............................................#",
            "#.........................B............................................#",
            "#.........................B............................................#",
            "#.........................B............................................#",
            "#.........................B............................................#",
            "#.........................B............................................#",
            "#.........................B............................................#",
            "#.........................B.........7...V.......E.....S.....W.......X..#",
            "#.........................B...##########################################",
            "#.........................B...##########################################",
            "#.........................B...##########################################",
            "#.............................##########################################",
            "#.............................##########################################",
            "#CP...3.i..S....j.F...........##########################################",
            "########################################################################",
            "########################################################################",
        },
        {
            "################################################################################",
            "#.....................#############################............................#",
            "#.....................#############################............................#",
            "#.....................#############################............................#",
            "#.....................#############################............................#",
            "#.....................#############################............................#",
            "#.........................R......R......R......R...............................#",
            "#..............................................................................#",
            "#..............................................................................#",
            "#..............................................................................#",
            "#..............................................................................#",
            "#..............................................................................#",
            "#..............................................................................#",
            "#CP..Q..Q..Z..4.h..V..........................................E......W......X..#",
            "######################################################S..#######################",
            "################################################################################",
        },
        {
            "########################################################################",
            "#...........................................############################",
            "#...........................................############################",
            "#...........................................############################",
            "#...........................................############################",
            "#...........................................############################",
            "#...............................................R.......R..............#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#...........................K..............V.8......W.........E.....X..#",
            "#...........####HH####################..################################",
            "#...........####HH####################..################################",
            "#...............HH....##################################################",
            "#...............HH....##################################################",
            "#...............HH....##################################################",
            "#...............HH....##################################################",
            "#...............HH....##################################################",
            "#...............HH....##################################################",
            "#CP...5..g......HH....##################################################",
            "########################################################################",
            "########################################################################",
        },
        {
            "################################################################################",
            "#.................................................B............................#",
            "#.................................................B............................#",
            "#.................................................B............................#",
            "#.................................................B............................#",
            "#.................................................B.......V.....E.....W.....X..#",
            "#.................................................B...##########################",
            "#.................................................B...##########################",
            "#.................................................B...##########################",
            "#.....................................................##########################",
            "#.....................................................##########################",
            "#.......................................W....S........##########################",
            "#.............................###HH#############################################",
            "#.............................###HH#############################################",
            "#................................HH............#################################",
            "#................................HH............#################################",
            "#................................HH............#################################",
            "#......................F..V......HH............#################################",
            "#...................##########...HH............#################################",
            "#.........##........##########...HH............#################################",
            "#.........##........##########...HH............#################################",
            "#CP..9....##...S....##########...HH............#################################",
            "################################################################################",
            "################################################################################",
        },
    };

    /**
     * Keeps the left, top, right, bottom order that record() writes for every live box.
     */
    static int[] box(int left, int top, int right, int bottom) {
        return new int[] {left, top, right, bottom};
    }

    /** Writes one record: type, sheet, flags, action, x, y, live box, attributes. */
    static void record(DataOutputStream out, int type, int sheet, int flags, int action, int x, int y, int[] box, int... attrs)
            throws IOException {
        // The length excludes itself: four single-byte fields, x, y and four box shorts make 16
        // bytes, plus one per attribute. An enemy with its health byte gives 17.
        out.writeShort(16 + attrs.length);
        out.writeByte(type);
        out.writeByte(sheet);
        out.writeByte(flags);
        out.writeByte(action);
        out.writeShort(x);
        out.writeShort(y);
        for (int v : box) {
            out.writeShort(v);
        }
        for (int v : attrs) {
            out.writeByte(v);
        }
    }

    /**
     * Record flag bits, combined in scene(): the hero gets SHOWN | GROUNDED | ALWAYS_LIVE = 14 and
     * an enemy SHOWN | GROUNDED | FACE_LEFT = 11.
     */
    static final int FACE_LEFT = 1;
    static final int GROUNDED = 2;
    static final int ALWAYS_LIVE = 4;
    static final int SHOWN = 8;

    /**
     * The scene of a level: the companion and figures first, hazards, objects, then enemies and the
     * hero last, since a hit goes to the highest record it reaches.
     */
    static byte[] scene(String[] map) throws IOException {
        // One buffer per group, so records found in map order come out grouped: 0 companion and
        // figures, 1 spikes and stones, 2 blocks and other objects, 3 enemies, 4 the hero.
        ByteArrayOutputStream[] groups = new ByteArrayOutputStream[5];
        DataOutputStream[] out = new DataOutputStream[5];
        for (int i = 0; i < 5; i++) {
            groups[i] = new ByteArrayOutputStream();
            out[i] = new DataOutputStream(groups[i]);
        }
        // Total records across all groups. It is raised for every cell and lowered again in the
        // default branch when the character makes no record.
        int count = 0;
        // Size in pixels at 8 px a cell, taken from the first row: a 64 by 16 map gives 512 by
        // 128.
        int width = map[0].length() * 8;
        int height = map.length * 8;
        int[] whole = box(0, 0, width, height);
        for (int row = 0; row < map.length; row++) {
            for (int col = 0; col < map[row].length(); col++) {
                char c = map[row].charAt(col);
                // The origin is the cell's horizontal centre and its bottom pixel row: 'P' at row
                // 13, column 2 gives x 20, y 111.
                int x = col * 8 + 4;
                int y = row * 8 + 7;
                // The default live box reaches 16 px either side, 40 above and 8 below the origin;
                // for that 'P' it is 4, 71, 36, 119.
                int[] near = box(x - 16, y - 40, x + 16, y + 8);
                int shown = SHOWN | GROUNDED;
                count++;
                switch (c) {
                    case 'P':
                        // Only the hero goes into group 4, so it is the scene's last record
                        // wherever it stands on the map.
                        record(out[4], 5, HERO_SHEET, shown | ALWAYS_LIVE, 0, x, y, whole);
                        break;
                    case 'C':
                        record(out[0], 4, OBJECT_SHEET, shown | ALWAYS_LIVE, COMPANION, x, y, whole);
                        break;
                    case 'Q':
                        record(out[0], 4, OBJECT_SHEET, shown, COMPANION, x, y, near);
                        break;
                    case 'Z':
                        record(out[0], 4, OBJECT_SHEET, shown, RESTING, x, y, near);
                        break;
                    case 'E':
                    case 'W':
                        // Enemies get a 56 px reach either side and one health attribute: 2 for
                        // 'E', 3 for 'W'.
                        record(out[3], 1, ENEMY_SHEET, shown | FACE_LEFT, 0, x, y, box(x - 56, y - 40, x + 56, y + 8), c == 'E' ? 2 : 3);
                        break;
                    case 'S':
                        // Spikes and blocks are 16 px wide, so x + 4 puts the origin on the
                        // boundary between the letter's cell and the next.
                        record(out[1], 2, OBJECT_SHEET, shown, SPIKES, x + 4, y, near);
                        break;
                    case 'R':
                        // A stone's live box reaches 96 px (12 cells) below its origin and only 8
                        // above.
                        record(out[1], 3, OBJECT_SHEET, shown, STONE, x, y, box(x - 16, y - 8, x + 16, y + 96));
                        break;
                    case 'K':
                    case 'L':
                        // The attribute is 1 for 'K' and 0 for 'L'. The block's other cells are
                        // '.', so playfield() writes them as empty.
                        record(out[2], 6, OBJECT_SHEET, shown | ALWAYS_LIVE, BLOCK, x + 4, y, whole, c == 'K' ? 1 : 0);
                        break;
                    case 'V':
                        record(out[2], 7, OBJECT_SHEET, shown, CHECKPOINT, x, y, near);
                        break;
                    case 'F':
                        record(out[2], 10, OBJECT_SHEET, shown, FOUNTAIN, x, y, near);
                        break;
                    case 'X':
                        record(out[2], 11, OBJECT_SHEET, shown, EXIT, x, y, near);
                        break;
                    default:
                        if (c >= '1' && c <= '9') {
                            // The attribute is the digit's value, 1 to 9.
                            record(out[2], 8, OBJECT_SHEET, shown, ITEM, x, y, near, c - '0');
                        } else if (c >= 'a' && c <= 'j') {
                            // 'a' to 'j' become 1 to 10, the positions of the hint texts in
                            // STRINGS after the tile set name.
                            record(out[2], 9, OBJECT_SHEET, shown, MESSAGE, x, y, near, c - 'a' + 1);
                        } else {
                            count--;
                        }
                }
            }
        }
        // The count as a short, then the groups back to back in index order. The count is known
        // only after the scan, hence the separate buffers.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        new DataOutputStream(all).writeShort(count);
        for (ByteArrayOutputStream g : groups) {
            all.write(g.toByteArray());
        }
        return all.toByteArray();
    }

    /**
     * Anything outside the map counts as solid, so the map's edge never looks open.
     */
    static boolean solid(String[] map, int row, int col) {
        if (row < 0 || row >= map.length || col < 0 || col >= map[row].length()) {
            return true;
        }
        char c = map[row].charAt(col);
        // 'H' vines and every object letter count as open.
        return c == '#' || c == '=' || c == 'B';
    }

    /**
     * The map: header (tile set string, width, height, tile size) and two bytes a cell. A black
     * cell at a top corner, open above and beside, becomes a ledge (type 3) for the hero to grab;
     * the other solid cells stay black, so the rock shows against the flat tile colour.
     */
    static byte[] playfield(String[] map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: string index 0, width and height in cells, then the tile size twice.
        out.writeShort(0);
        out.writeShort(map[0].length());
        out.writeShort(map.length);
        out.writeShort(8);
        out.writeShort(8);
        // Every row must match map[0]'s length, since the header's width comes from it and the
        // cells follow with no row separator.
        for (int r = 0; r < map.length; r++) {
            String row = map[r];
            for (int col = 0; col < row.length(); col++) {
                // tileType reports a raw type 2 as 1 (climbable) and 1 as 3.
                int type;
                char c = row.charAt(col);
                // The test reads the unchanged map, so a converted cell never makes its neighbour
                // look open. In level 0, row 10 column 23 has '.' above and to its left and
                // becomes a ledge, while column 24 has '#' on both sides and stays black. Row 0
                // never converts, because above it counts as solid.
                if (c == '#' && !solid(map, r - 1, col) && (!solid(map, r, col - 1) || !solid(map, r, col + 1))) {
                    c = '=';
                }
                switch (c) {
                    case '#':
                        // writeByte(-1) writes 0xFF, so a black cell is 0xFF, 0; continue skips
                        // the type bytes below.
                        out.writeByte(-1);
                        out.writeByte(0);
                        continue;
                    case '=':
                        type = 3;
                        break;
                    case 'B':
                        type = 4;
                        break;
                    case 'H':
                        type = 2;
                        break;
                    default:
                        type = 0;
                }
                // Type shifted left one bit, then 1 for any non-empty type: a ledge writes 6, 1, a
                // 'B' wall 8, 1, vines 4, 1 and empty space 0, 0.
                out.writeByte(type << 1);
                out.writeByte(type == 0 ? 0 : 1);
            }
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- file layout

    /** u16 count, count u32 cumulative end offsets from the end of the table, then the parts. */
    static byte[] table(List<byte[]> parts) throws IOException {
        // Parts of 10, 20 and 5 bytes write count 3, ends 10, 30 and 35, then the 35 bytes after a
        // 14-byte header. An empty list writes only a zero count.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(parts.size());
        int end = 0;
        for (byte[] p : parts) {
            end += p.length;
            out.writeInt(end);
        }
        for (byte[] p : parts) {
            out.write(p);
        }
        return bytes.toByteArray();
    }

    /**
     * Four top-level blocks in fixed order: strings, maps, scenes and sprite sheets.
     */
    static byte[] dataFile() throws IOException {
        List<byte[]> blocks = new ArrayList<>();
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(strings);
        out.writeShort(STRINGS.length);
        int end = 0;
        for (String s : STRINGS) {
            // These ends assume writeUTF writes a 2-byte length plus one byte per character, which
            // holds only for characters 1 to 127; any other character shifts every later offset.
            end += 2 + s.length();
            out.writeInt(end);
        }
        for (String s : STRINGS) {
            out.writeUTF(s);
        }
        blocks.add(strings.toByteArray());
        List<byte[]> maps = new ArrayList<>();
        List<byte[]> scenes = new ArrayList<>();
        // Level i's map and scene both sit at index i of their tables, so they stay paired by
        // position.
        for (String[] level : LEVELS) {
            maps.add(playfield(level));
            scenes.add(scene(level));
        }
        blocks.add(table(maps));
        blocks.add(table(scenes));
        ByteArrayOutputStream sheets = new ByteArrayOutputStream();
        out = new DataOutputStream(sheets);
        // The array order supplies the index written before each sheet: 0, 1 and 2.
        Sheet[] all = {heroSheet(), enemySheet(), objectSheet()};
        out.writeShort(all.length);
        for (int i = 0; i < all.length; i++) {
            out.writeShort(i);
            all[i].write(out);
        }
        blocks.add(sheets.toByteArray());
        return table(blocks);
    }

    // ---------------------------------------------------------------- sounds

    /** Packs bits most significant first, as the phone's ringing tone format wants them. */
    static class Bits {
        /**
         * bytes holds the finished bytes, current up to 7 pending bits, and used counts those
         * bits.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int current;
        int used;

        /**
         * Writes value's low count bits, highest first, and ignores any higher bits. put(5, 3)
         * then put(1, 5) gives 101 00001, the byte 0xA1.
         */
        void put(int value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                // A byte is flushed as soon as 8 bits gather, so one value may span two bytes.
                if (++used == 8) {
                    bytes.write(current);
                    current = 0;
                    used = 0;
                }
            }
        }

        /**
         * Pads a partial last byte with zero bits; when used is 0 nothing is added.
         */
        byte[] done() {
            if (used > 0) {
                put(0, 8 - used);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * A short tone in the ringing tone format: programming and sound commands, a basic song of
     * one pattern with scale, style, tempo and volume, then the notes (1-12 within the scale,
     * durations 0 full to 5 1/32).
     */
    static byte[] tone(int tempo, int... notes) {
        // notes holds note and duration pairs, so an odd length makes notes[i + 1] throw. Each
        // value must fit its field: tempo 5 bits (0-31), note 4 bits, duration 3 bits.
        Bits b = new Bits();
        b.put(2, 8);            // two commands follow
        b.put(0x25, 7);         // ringing tone programming
        b.put(0x1d, 7);         // sound
        b.put(1, 3);            // basic song
        b.put(0, 4);            // no title
        b.put(1, 8);            // one pattern
        b.put(0, 3);            // pattern header
        b.put(0, 2);            // pattern A
        b.put(0, 4);            // played once
        // The pattern's instruction count: the four settings below plus one per note, so three
        // notes give 7.
        b.put(4 + notes.length / 2, 8);
        b.put(2, 3);
        b.put(2, 2);            // scale 2
        b.put(3, 3);
        b.put(0, 2);            // natural style
        b.put(4, 3);
        b.put(tempo, 5);
        b.put(5, 3);
        b.put(12, 4);           // volume
        // Each note adds 12 bits: a 3-bit 1, the note, the duration and two zero bits. With the 79
        // bits before the notes and the 8-bit end, one note totals 99 bits, padded to 13 bytes;
        // three notes give 123 bits, 16 bytes.
        for (int i = 0; i < notes.length; i += 2) {
            b.put(1, 3);
            b.put(notes[i], 4);
            b.put(notes[i + 1], 3);
            b.put(0, 2);
        }
        b.put(0, 8);            // end of commands
        return b.done();
    }

    /**
     * A tone's index is its position in this array, which the offset table follows.
     */
    static byte[] soundFile() throws IOException {
        byte[][] tones = {
            tone(20, 1, 4),
            tone(20, 5, 4),
            tone(12, 8, 3, 5, 3, 1, 2),      // 2 the hero dies
            tone(20, 5, 4, 8, 4, 12, 3),     // 3 healing
            tone(22, 8, 4, 12, 4, 8, 4, 12, 3), // 4 an item
            tone(20, 3, 4),
            tone(24, 3, 4, 1, 4),            // 6 the hero is hurt
            tone(18, 1, 3, 5, 3, 8, 3),      // 7 a level starts
            tone(18, 8, 3, 10, 3, 12, 2),    // 8 a level is completed
            tone(26, 10, 5),                 // 9 menu cursor
            tone(26, 6, 5, 9, 5),            // 10 attack
            tone(26, 12, 5),                 // 11 menu select
            tone(16, 1, 3, 3, 3, 5, 3, 8, 2),  // 12 main menu
            tone(20, 7, 4),
            tone(14, 8, 3, 7, 3, 5, 3, 8, 1),  // 14 ending
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Little-endian header: an entry count one above the tone count, then that many offsets
        // starting at 0, so tone k lies between entries k and k + 1. With 15 tones the header is 4
        // + 16 * 4 = 68 bytes.
        writeIntLE(bytes, tones.length + 1);
        writeIntLE(bytes, 0);
        int end = 0;
        // Offsets are cumulative from the first tone byte, so a first tone of 13 bytes makes the
        // second entry 13.
        for (byte[] t : tones) {
            end += t.length;
            writeIntLE(bytes, end);
        }
        for (byte[] t : tones) {
            bytes.write(t);
        }
        return bytes.toByteArray();
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits of its argument, so the shifts emit
     * the lowest byte first: 0x0102 writes 02 01 00 00.
     */
    static void writeIntLE(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) {
            out.write(v >> 8 * i);
        }
    }

    // ---------------------------------------------------------------- images

    static void image(File dir, String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so every pixel is opaque in the given colour.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(img, "png", new File(dir, name));
    }

    /**
     * Replaces any existing file; try-with-resources closes the stream even when write throws.
     */
    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        // With no argument, the path is resolved against the working directory.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        // Creates missing parent folders too; an existing folder is left as is, and the returned
        // flag is not used.
        dir.mkdirs();
        // The binary files come first, so an exception while building them stops main before any
        // image is written.
        write(new File(dir, "o.bin"), dataFile());
        write(new File(dir, "sound.bin"), soundFile());
        // Each image is one colour throughout. Since every sheet rect starts at 0,0, each rect
        // must stay within the image its sheet is drawn from.
        image(dir, "gameloft.png", 96, 48, 0x3050a0);
        image(dir, "ubilogo.png", 64, 24, 0x80a0c0);
        image(dir, "story.png", 128, 128, 0x302010);
        image(dir, "menu.png", 128, 123, 0x604020);
        image(dir, "misc.png", 48, 78, 0xd0b050);
        image(dir, "prince.png", 24, 30, 0xf0f0f0);
        image(dir, "sandman.png", 22, 22, 0xc03030);
        image(dir, TILE_SET, 32, 32, 0x283848);
    }
}
