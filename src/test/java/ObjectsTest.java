/*
 * Exercises the sprites placed in the levels by putting the hero next to them and waiting for
 * health, flags, camera fields or screens to change. Sprites are fetched by kind with
 * game.sprites(kind), and the first element is the one under test; raw x and y are shifted right
 * by 8 to get pixels, and flag 3 is read as the sprite being shown. Every test starts with hints
 * off, and the hint test turns them back on partway through. Deaths, checkpoints, the exit and the
 * save go through the canvas and Hero fields and the POP2RECORD record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The level objects: enemies, hazards, checkpoints, items, hints, the companion and the exit. */
public class ObjectsTest extends GameTest {
    @Before
    public void menu() throws Exception {
        menuWithoutHints();
    }

    private int x(Object sprite) throws Exception {
        // Drops the 8 fraction bits to get whole pixels.
        return Game.num(sprite, "x") >> 8;
    }

    /** Attacks until the sprite is hidden. */
    private void fight(Object enemy) throws Exception {
        // At most 20 taps, so a fight that never ends fails the assertion instead of hanging.
        for (int i = 0; i < 20 && Game.flag(enemy, 3); i++) {
            game.tap(Game.FIRE);
        }
        assertFalse(Game.flag(enemy, 3));
    }

    @Test
    public void anEnemyClosesInHurtsTheHeroAndStaysDead() throws Exception {
        // Item 1 is owned so the hero can fight back later in the test.
        game.setElement("Hero", "stats", 1, 1);
        game.playLevel(1);
        game.placeHero(350, 111, false);
        Object enemy = game.sprites(1).get(0);
        game.waitFor("the enemy's hit", () -> game.hero("health") == 2, 6000);
        // The enemy has to walk in below x 388 to strike, and its hit takes health from 3 to 2.
        assertTrue(x(enemy) < 388);
        assertSame(enemy, game.get("LevelManager", "focusSprite"));
        assertEquals(1, game.num("PrinceOfPersiaCanvas", "hurtCount"));
        assertTrue("the hero blinks", game.hero("hurtTimer") > 0);
        // The camera centres on the midpoint of the two, less half of the 128 px view: a hero at
        // 350 and an enemy at 380 give 301.
        int middle = (game.hero("x") + x(enemy)) / 2 - 64;
        game.waitFor("the camera to frame both", () -> Math.abs(game.num("LevelManager", "cameraX") - middle) <= 2, 3000);
        game.pause();
        // While paused, the exact midpoint is taken from the raw values before the shift.
        int exact = ((Game.num(game.hero(), "x") + Game.num(enemy, "x")) / 2 >> 8) - 64;
        game.set("LevelManager", "cameraX", exact + 1);
        // Even when started 1 px right of the exact spot, moveCamera(true) must settle exactly on
        // it.
        game.callStatic("LevelManager", "moveCamera", true);
        assertEquals("frames both also from 1 px right of the midpoint", exact, game.num("LevelManager", "cameraX"));
        game.resume();
        fight(enemy);
        assertEquals(null, game.get("LevelManager", "focusSprite"));
        game.placeHero(60, 111, false);
        // Far away at x 60, the enemy drops out of the kind 1 list.
        game.waitFor("the enemy to be dropped", () -> game.sprites(1).isEmpty(), 2000);
        game.placeHero(350, 111, false);
        Object again = game.sprites(1).get(0);
        assertNotSame(enemy, again);
        // Back near its spot a new object is made, but it is not shown, so the kill is remembered.
        assertFalse(Game.flag(again, 3));
    }

    @Test
    public void spikesHurtButNotWhileTheHeroIsInvulnerable() throws Exception {
        game.playLevel(1);
        // On the spikes with flag 0 set; after the hit flag 0 is still set, so the hero was not
        // turned.
        game.placeHero(336, 111, true);
        game.waitFor("the spikes' hit", () -> game.hero("health") == 2, 3000);
        assertTrue("spikes do not turn the hero", Game.flag(game.hero(), 0));
        // hurtTimer counts down the blinking, and a second hit is only tested once it reaches 0.
        game.waitFor("the blinking to end", () -> game.hero("hurtTimer") == 0, 4000);
        // With invulnerableTimer at 100, two seconds on the spikes cost no health.
        Game.put(game.hero(), "invulnerableTimer", 100);
        Thread.sleep(2000);
        assertEquals(2, game.hero("health"));
    }

    @Test
    public void aStoneDropsOnTheHeroAndShakesTheCamera() throws Exception {
        game.playLevel(4);
        game.placeHero(212, 111, false);
        Object stone = game.sprites(3).get(0);
        game.waitFor("the stone's hit", () -> game.hero("health") == 2, 3000);
        // A falling stone sets shakeTimer and breaks up, which clears its flag 3.
        game.waitFor("the shake", () -> game.num("LevelManager", "shakeTimer") > 0, 2000);
        assertFalse("the stone breaks up", Game.flag(stone, 3));
    }

    @Test
    public void dyingRespawnsAtTheCheckpointWithTheLevelAsItWasThere() throws Exception {
        game.setElement("Hero", "stats", 1, 1);
        game.playLevel(1);
        game.placeHero(290, 111, false);
        // respawnX is raw, so shifting it by 8 gives 300, the checkpoint the hero walked over.
        game.hold(Game.RIGHT, "the checkpoint", () -> game.hero("respawnX") >> 8 == 300, 2000);
        game.placeHero(366, 111, false);
        Object enemy = game.sprites(1).get(0);
        fight(enemy);
        // Health 1 on the spikes makes the next hit fatal.
        Game.put(game.hero(), "health", 1);
        game.placeHero(336, 111, false);
        // The respawn puts the hero back at 300 with health 3 and invulnerableTimer running, and
        // deathCount goes from 1 to 2.
        game.waitFor("the respawn", () -> game.hero("x") == 300 && game.hero("health") == 3, 6000);
        assertTrue(game.hero("invulnerableTimer") > 0);
        assertEquals(2, game.hero("deathCount"));
        // The enemy killed after the checkpoint comes back shown, because the level returns to how
        // it was at the checkpoint.
        game.waitFor("the enemy back", () -> !game.sprites(1).isEmpty() && Game.flag(game.sprites(1).get(0), 3), 3000);
    }

    /** Dies on the spikes as if for the fourth time. */
    private void dieForTheFourthTime() throws Exception {
        // Starting from deathCount 4, the fatal hit fails the level instead of respawning the
        // hero.
        Game.put(game.hero(), "deathCount", 4);
        Game.put(game.hero(), "health", 1);
        game.placeHero(336, 111, false);
        game.waitScreen(Game.GAME_OVER, 6000);
    }

    @Test
    public void theFourthDeathFailsTheLevel() throws Exception {
        game.playLevel(1);
        dieForTheFourthTime();
        // SOFT_RIGHT retries the level, with deathCount back at 1; SOFT_LEFT on the second game
        // over goes to the menu.
        game.tap(Game.SOFT_RIGHT);
        game.waitScreen(Game.RUN, 5000);
        assertEquals(1, game.hero("deathCount"));
        dieForTheFourthTime();
        game.tap(Game.SOFT_LEFT);
        game.waitScreen(Game.MAIN_MENU, 2000);
    }

    @Test
    public void itemsAreTakenOnceAndTheFountainHealsBelowFullHealth() throws Exception {
        game.playLevel(3);
        game.hold(Game.RIGHT, "item 3", () -> game.element("Hero", "stats", 3) == 1, 3000);
        assertFalse(Game.flag(game.sprites(8).get(0), 3));
        game.placeHero(280, 127, false);
        // Item 7 raises maxHealth to 4, fills health to 4 and sets stats slot 0.
        game.hold(Game.RIGHT, "item 7", () -> game.hero("maxHealth") == 4, 3000);
        assertEquals(4, game.hero("health"));
        assertEquals(1, game.element("Hero", "stats", 0));
        game.placeHero(148, 175, false);
        // FIRE at the fountain heals only below maxHealth, one point per use: 4 stays at 4, and 2
        // becomes 3.
        game.tap(Game.FIRE);
        assertEquals(4, game.hero("health"));
        Game.put(game.hero(), "health", 2);
        game.tap(Game.FIRE);
        assertEquals(3, game.hero("health"));
        game.leave();
        game.playLevel(3);
        game.hold(Game.RIGHT, "the hero past item 3", () -> game.hero("x") >= 64, 3000);
        // On a replay, the sprite for an owned item is found with flag 3 set.
        assertTrue("an owned item stays", Game.flag(game.sprites(8).get(0), 3));
    }

    @Test
    public void hintsShowLineByLineOnlyWhileOn() throws Exception {
        game.setElement("Hero", "stats", 1, 1);
        game.playLevel(1);
        game.hold(Game.RIGHT, "the hero past hint 1", () -> game.hero("x") >= 70, 3000);
        // With hints off, walking past hint 1 leaves pendingMessage at -1.
        assertEquals(-1, game.num("PrinceOfPersiaCanvas", "pendingMessage"));
        game.set("PrinceOfPersiaCanvas", "hintsOn", (byte) 1);
        game.placeHero(130, 111, false);
        // With hintsOn set partway through the level, the next hint, 2, becomes pending.
        game.hold(Game.RIGHT, "hint 2", () -> game.num("PrinceOfPersiaCanvas", "pendingMessage") == 2, 3000);
        int x = game.hero("x");
        game.tap(Game.FIRE);
        assertEquals("a key waits for a moment", 0, game.num("PrinceOfPersiaCanvas", "messageIndex"));
        Thread.sleep(1000);
        for (int line = 1; line < 5; line++) {
            game.tap(Game.FIRE);
            assertEquals(line, game.num("PrinceOfPersiaCanvas", "messageIndex"));
        }
        assertEquals("play waits", x, game.hero("x"));
        game.tap(Game.FIRE);
        assertEquals(-1, game.num("PrinceOfPersiaCanvas", "pendingMessage"));
        game.placeHero(216, 79, false);
        game.hold(Game.RIGHT, "hint 6", () -> game.num("PrinceOfPersiaCanvas", "pendingMessage") == 6, 3000);
        Thread.sleep(1000);
        while (game.num("PrinceOfPersiaCanvas", "pendingMessage") == 6) {
            game.tap(Game.FIRE);
        }
        // Tapping until hint 6 closes leaves the hero in action 11, the attack the hint ends on.
        assertEquals("the closing attack lesson", 11, game.hero("action"));
    }

    @Test
    public void theCompanionFollowsTheHeroAndFiguresFollowTheCompanion() throws Exception {
        game.playLevel(4);
        // The companion is held in LevelManager and also turns up among the kind 4 sprites, so the
        // loop below skips it.
        Object companion = game.get("LevelManager", "companion");
        game.hold(Game.RIGHT, "the hero at x 60", () -> game.hero("x") >= 60, 3000);
        // It trails 16 px behind the hero, give or take 2 px.
        game.waitFor("the companion behind the hero", () -> Math.abs(x(companion) - (game.hero("x") - 16)) <= 2, 3000);
        for (Object figure : game.sprites(4)) {
            if (figure == companion) {
                continue;
            }
            // A figure in action 6 or higher stays resting at 92; the others trail 16 px behind
            // the companion.
            if (Game.num(figure, "action") >= 6) {
                assertEquals("the resting figure stays", 92, x(figure));
            } else {
                game.waitFor("a figure behind the companion", () -> Math.abs(x(figure) - (x(companion) - 16)) <= 2, 3000);
            }
        }
    }

    @Test
    public void theExitScoresTheLevelAndSavesIt() throws Exception {
        game.playLevel(1);
        game.placeHero(470, 111, false);
        game.hold(Game.RIGHT, "the score screen", () -> game.screen() == Game.SCORE, 3000);
        long seconds = ((Number) game.get("PrinceOfPersiaCanvas", "elapsedTime")).longValue();
        // The score is 500 minus the seconds taken plus 50, so 120 s gives 430; here elapsedTime
        // is read as seconds.
        assertEquals(500 - seconds + 50, game.element("PrinceOfPersiaCanvas", "levelScores", 0));
        assertEquals(1, game.element("PrinceOfPersiaCanvas", "levelCompleted", 0));
        RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);
        // Finishing the level saves at once, and byte 10 of record 1 follows level 1's completed
        // flag.
        assertEquals(1, store.getRecord(1)[10]);
        store.closeRecordStore();
        // SOFT_RIGHT goes on to the next level, index 1.
        game.tap(Game.SOFT_RIGHT);
        game.waitScreen(Game.RUN, 5000);
        assertEquals(1, game.num("PrinceOfPersiaCanvas", "currentLevel"));
    }

    @Test
    public void afterTheLastLevelNextShowsTheEnding() throws Exception {
        game.playLevel(6);
        game.placeHero(600, 47, false);
        game.hold(Game.RIGHT, "the score screen", () -> game.screen() == Game.SCORE, 3000);
        // SOFT_LEFT does nothing after the last level, and SOFT_RIGHT leads to the ending.
        game.tap(Game.SOFT_LEFT);
        assertEquals("no Menu after the last level", Game.SCORE, game.screen());
        game.tap(Game.SOFT_RIGHT);
        game.waitScreen(Game.ENDING, 2000);
        while (game.screen() == Game.ENDING) {
            game.tap(Game.FIRE);
        }
        game.waitScreen(Game.MAIN_MENU, 2000);
        // After the ending, the main menu cursor sits on entry 2, level select.
        assertEquals(2, game.num("PrinceOfPersiaCanvas", "mainCursor"));
    }

    @Test
    public void aBlockPushedOffAnEdgeFallsAndLetsGoOfTheHero() throws Exception {
        game.playLevel(5);
        Object block = game.sprites(6).get(0);
        game.placeHero(210, 103, false);
        // The block's y passing 103 means it has left the ledge, and by then its target must be
        // null, so the hero is let go.
        game.hold(Game.RIGHT, "the block to fall", () -> Game.num(block, "y") >> 8 > 103, 8000);
        assertEquals(null, Game.of(block, "target"));
        // The block comes to rest at y 119 in the pit, and the hero then crosses on top of it at y
        // 103.
        game.waitFor("the block in the pit", () -> Game.num(block, "y") >> 8 == 119, 3000);
        game.hold(Game.RIGHT, "the hero across the pit", () -> game.hero("x") >= 330, 3000);
        assertEquals(103, game.hero("y"));
    }
}
