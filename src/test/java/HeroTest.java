/*
 * Drives the running game through the shared Game harness: each test starts a numbered level,
 * often moves the hero with placeHero, then presses keys and polls the hero's fields until an
 * expected action code or pixel position shows up. The @Before step here runs after GameTest's
 * startGame, so every level begins from cleared records and with hints off. Positions read through
 * hero(...) are compared as whole pixels, while raw sprite fields are shifted right by 8, so they
 * hold pixels with 8 fraction bits. One test stops the game and draws a SpriteSheet into an
 * off-screen image to check where a part lands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Playing a level and the hero's moves, on the game's own levels with hints off. */
public class HeroTest extends GameTest {
    /**
     * Hints are turned off before any level loads, so no hint can freeze the hero partway through
     * a move.
     */
    @Before
    public void menu() throws Exception {
        menuWithoutHints();
    }

    /**
     * Marks each given item as owned by writing 1 into its slot of Hero.stats; the tests use it to
     * unlock attacking (1), vine climbing (2), the wall boost (3) and the sprint (4).
     */
    private void own(int... items) throws Exception {
        for (int item : items) {
            game.setElement("Hero", "stats", item, 1);
        }
    }

    /**
     * Read straight from LevelManager and compared below with hero("x"), so it is in the same
     * pixel units.
     */
    private int camera() throws Exception {
        return game.num("LevelManager", "cameraX");
    }

    @Test
    public void aLevelScrollsWithTheHeroAndShowsTheBars() throws Exception {
        game.playLevel(2);
        assertEquals(72, game.num("PrinceOfPersiaCanvas", "mapWidth"));
        // The health bar is red from the start; the stamina bar at 120,7 stays black until item 2
        // is owned.
        assertEquals("health bar", 0xff0000, game.pixel(16, 7));
        assertEquals("no stamina bar before item 2", 0, game.pixel(120, 7));
        game.hold(Game.RIGHT, "item 2", () -> game.element("Hero", "stats", 2) == 1, 5000);
        // Waiting for action 0 lets the pickup finish before the bar is sampled.
        game.waitAction(0, 3000);
        assertEquals("stamina bar once item 2 is owned", 0x0080f0, game.pixel(120, 7));
        game.hold(Game.RIGHT, "the hero to reach x 96", () -> game.hero("x") >= 96, 3000);
        // Moving right, the camera leads by 32 px: a hero at 96 gives cameraX 64.
        game.waitFor("the camera to look 32 px ahead", () -> camera() == game.hero("x") - 32, 3000);
        game.tap(Game.LEFT);
        // After one tap left, the camera keeps the hero 96 px from its left edge, clamped at 0: a
        // hero at 96 or less gives 0, and a hero at 120 gives 24.
        game.waitFor("the camera to look back", () -> camera() == Math.max(0, game.hero("x") - 96), 3000);
    }

    @Test
    public void heroRunsClimbsFallsJumpsUpAndHangs() throws Exception {
        game.playLevel(1);
        // x 92 is where the low wall blocks the run, and UP only climbs once the hero is idle in
        // action 0.
        game.hold(Game.RIGHT, "the low wall to stop the hero", () -> game.hero("x") == 92, 3000);
        game.waitAction(0, 2000);
        game.tap(Game.UP);
        // The climb lifts the hero 24 px, from y 111 on the floor to 87 on the wall top.
        game.waitFor("the hero on the wall", () -> game.hero("y") == 87 && game.hero("action") == 0, 3000);
        game.hold(Game.RIGHT, "the hero to walk off the wall", () -> game.hero("action") == 4, 3000);
        game.waitFor("the landing", () -> game.hero("y") == 111 && game.hero("action") == 0, 3000);
        game.hold(Game.RIGHT, "the platform to stop the hero", () -> game.hero("x") == 180, 3000);
        game.waitAction(0, 2000);
        game.tap(Game.UP);
        // Against the higher platform, UP grabs the ledge instead of climbing; action 18 is that
        // hang, 3 px further right at 183 and 32 px above the floor.
        game.waitAction(18, 3000);
        assertEquals("hangs at the ledge corner", 183, game.hero("x"));
        assertEquals(79, game.hero("y"));
        game.tap(Game.UP);
        game.waitFor("the hero on the platform", () -> game.hero("y") == 79 && game.hero("action") == 0, 3000);
    }

    @Test
    public void fallsLandOnTheFloorAndOnBlocks() throws Exception {
        game.playLevel(2);
        // The fourth argument starts the hero in action 4, the fall seen above, so it drops from y
        // 60 with no jump or walk.
        game.placeHero(190, 60, false, 4);
        game.waitAction(0, 3000);
        assertEquals("lands 1 px above the floor row", 119, game.hero("y"));
        game.placeHero(232, 60, false, 4);
        game.waitAction(0, 3000);
        // The block top is 16 px above the floor landing at 119, so the landing y is 103, with
        // velocityY cleared to 0.
        assertEquals("lands on the block", 103, game.hero("y"));
        assertEquals(0, Game.num(game.hero(), "velocityY"));
    }

    @Test
    public void aRunningJumpStopsAtAWall() throws Exception {
        game.playLevel(1);
        game.placeHero(130, 111, false);
        // RIGHT stays held through the jump; the wall must stop the jump at x 180, the same spot
        // that stops a walk, and RIGHT is released only after the landing.
        game.press(Game.RIGHT);
        game.waitAction(1, 2000);
        game.tap(Game.UP);
        game.waitFor("the hero to land by the platform", () -> game.hero("x") == 180 && game.hero("y") == 111, 4000);
        game.release(Game.RIGHT);
    }

    @Test
    public void droppingFromALedgeLandsBelowAndALedgeTooHighIsNotGrabbed() throws Exception {
        game.playLevel(1);
        game.placeHero(180, 111, false);
        game.tap(Game.UP);
        game.waitAction(18, 3000);
        // DOWN while hanging lets go, and the hero lands back on y 111 rather than climbing up.
        game.tap(Game.DOWN);
        game.waitFor("the landing", () -> game.hero("action") == 0 && game.hero("y") == 111, 3000);
        game.leave();
        game.playLevel(2);
        game.placeHero(316, 119, false);
        game.tap(Game.UP);
        game.waitFor("the jump", () -> game.hero("action") != 0, 2000);
        game.waitAction(0, 3000);
        // The jump does happen, since action leaves 0, yet y returns to 119, so the ledge on top
        // of the 6-tile wall was never grabbed.
        assertEquals("the 6-tile wall is out of reach", 119, game.hero("y"));
    }

    @Test
    public void climbingDownNeedsAnEdge() throws Exception {
        game.playLevel(1);
        game.placeHero(228, 79, false);
        game.tap(Game.DOWN);
        // With no edge here, DOWN must leave the hero idle; the 300 ms sleep gives the game frames
        // to react before the check.
        Thread.sleep(300);
        assertEquals(0, game.hero("action"));
        assertEquals(228, game.hero("x"));
        game.placeHero(268, 79, false);
        game.tap(Game.DOWN);
        // At 268, DOWN moves the hero 4 px on to 272 and into the hang, with flag 0 set so it
        // faces back onto the ledge.
        game.waitAction(18, 3000);
        assertEquals(272, game.hero("x"));
        assertTrue("faces back onto the ledge", Game.flag(game.hero(), 0));
    }

    @Test
    public void attacksNeedTheBladeAndHitOnceAStrike() throws Exception {
        game.playLevel(1);
        game.placeHero(368, 111, false);
        game.tap(Game.FIRE);
        // Without item 1, FIRE must not start action 11, the attack.
        assertTrue(game.hero("action") != 11);
        own(1);
        Object enemy = game.sprites(1).get(0);
        // The raw enemy x is shifted by 8; at 384 the enemy is 16 px from the hero at 368.
        game.waitFor("the enemy to close in", () -> Game.num(enemy, "x") >> 8 <= 384, 3000);
        game.tap(Game.FIRE);
        game.waitAction(0, 2000);
        // One strike takes exactly one point, leaving 1, so a strike counts once and not once per
        // frame.
        assertEquals(1, Game.num(enemy, "health"));
        game.tap(Game.FIRE);
        game.waitFor("the enemy to die and vanish", () -> !Game.flag(enemy, 3), 3000);
    }

    @Test
    public void aDoubleTapSprintsWhileStaminaLasts() throws Exception {
        own(4);
        game.playLevel(1);
        game.press(Game.RIGHT);
        // Press for 100 ms, release for 60 ms and press again: a double tap quick enough to start
        // action 6, the sprint.
        Thread.sleep(100);
        game.release(Game.RIGHT);
        Thread.sleep(60);
        game.press(Game.RIGHT);
        game.waitAction(6, 2000);
        assertEquals(1024, Game.num(game.hero(), "velocityX"));
        game.waitFor("the sprint to end", () -> game.hero("action") != 6, 3000);
        game.release(Game.RIGHT);
        // The sprint ends with stamina down to 12 or less.
        assertTrue(game.hero("stamina") <= 12);
    }

    @Test
    public void vinesAreClimbedWithItemTwo() throws Exception {
        game.playLevel(2);
        game.placeHero(152, 175, false);
        game.tap(Game.UP);
        // Without item 2, UP is only a jump, so holding UP ends in the fall back to action 0
        // instead of a climb.
        game.hold(Game.UP, "the fall back", () -> game.hero("action") == 0, 3000);
        own(2);
        game.tap(Game.UP);
        // With item 2, holding UP climbs the vine to a hole and hangs there at 159,119, 56 px
        // above the start.
        game.hold(Game.UP, "the hero to hang at the hole", () -> game.hero("action") == 18, 4000);
        assertEquals(159, game.hero("x"));
        assertEquals(119, game.hero("y"));
    }

    @Test
    public void aMarkedWallBoostsTheHeroToAHighLedge() throws Exception {
        own(3);
        game.playLevel(3);
        game.placeHero(236, 175, false);
        game.press(Game.LEFT);
        game.waitAction(1, 2000);
        game.tap(Game.UP);
        // leftContact 4 is the value the test waits for as the hero touching the marked pillar.
        game.waitFor("the pillar", () -> game.hero("leftContact") == 4, 3000);
        game.release(Game.LEFT);
        // A second UP against the pillar, with item 3 owned, boosts the hero into a hang at
        // 239,127, 48 px above the floor at 175.
        game.tap(Game.UP);
        game.waitAction(18, 3000);
        assertEquals(239, game.hero("x"));
        assertEquals(127, game.hero("y"));
    }

    /** A part's own flip flags turn its image only; the sprite's mirroring moves it. */
    @Test
    public void aPartWithItsOwnFlipIsDrawnInItsPlace() throws Exception {
        // The MIDlet is stopped first, and its SpriteSheet class is then used directly.
        game.stop();
        Object sheet = game.type("SpriteSheet").newInstance();
        // A new mutable MIDP image starts white, so the part shows up on the black screen.
        Game.put(sheet, "image", Image.createImage(8, 8));
        Game.put(sheet, "coords", new byte[] {0, 0, 8, 8});
        // One 8 px part, flipped both ways, 10 px right of and 20 px below the sprite's origin.
        Game.put(sheet, "frames", new byte[][] {{0, 3, 10, 20}});
        // Unmirrored, the part sits at 50+10 and 60+20.
        assertEquals("60,80", drawnAt(sheet, false));
        // Mirrored both ways, the offset and the part's 8 px size flip to the other side: 50-10-8
        // = 32 and 60-20-8 = 32.
        assertEquals("32,32", drawnAt(sheet, true));
    }

    /** Draws the sheet's frame 0 at 50, 60 on a black screen; gives the top left of what shows. */
    private String drawnAt(Object sheet, boolean mirrored) throws Exception {
        Image screen = Image.createImage(128, 128);
        Graphics g = screen.getGraphics();
        // A new Graphics draws in black by default, so this fills the screen black.
        g.fillRect(0, 0, 128, 128);
        game.set("PrinceOfPersiaCanvas", "graphics", g);
        // Both canvas drawing fields point at this image, the second through the Nokia DirectUtils
        // helper, so whichever one the sheet uses draws here.
        game.set("PrinceOfPersiaCanvas", "directGraphics", game.callStatic("com.nokia.mid.ui.DirectUtils", "getDirectGraphics", g));
        Game.call(sheet, "drawFrame", 50, 60, mirrored, mirrored, 0);
        int[] rgb = new int[128 * 128];
        screen.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        // The scan goes row by row, so the first non-black pixel is the drawn part's top-left
        // corner: index i gives x = i % 128 and y = i / 128.
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0) {
                return i % 128 + "," + i / 128;
            }
        }
        return "nothing";
    }

    @Test
    public void aBlockIsPushedPulledAndClimbed() throws Exception {
        game.playLevel(2);
        Object block = game.sprites(6).get(0);
        game.placeHero(200, 119, false);
        // The push ends once the block's pixel x reaches 248, and action 8 is awaited before the
        // pull starts.
        game.hold(Game.RIGHT, "the block to be pushed", () -> Game.num(block, "x") >> 8 >= 248, 5000);
        game.waitAction(8, 2000);
        // Holding LEFT from beside the block pulls it back to 240 or less.
        game.hold(Game.LEFT, "the block to be pulled", () -> Game.num(block, "x") >> 8 <= 240, 5000);
        game.waitAction(8, 2000);
        // UP from the ground climbs onto the block, whose top stands at y 103.
        game.tap(Game.UP);
        game.waitFor("the hero on the block", () -> game.hero("action") == 0 && game.hero("y") == 103, 3000);
    }
}
