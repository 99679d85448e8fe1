/*
 * Checks the start screens, the main menu, level select, the pause menu and the saved record by
 * pressing keys on the live MIDlet and reading the canvas's fields. Tests set progress by writing
 * into levelCompleted, levelScores and Hero.stats, then end the MIDlet with Exit or the END key so
 * that it saves, and some start a fresh Game to see what loads back. The POP2RECORD record store
 * is opened directly to read or replace record 1, a 50-byte record in which byte 10 follows level
 * 1's completed flag. game.sound() is compared before and after keys to see which sound, if any,
 * played.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The start, the menus, pausing and the saved record, driven through the running MIDlet. */
public class MenuTest extends GameTest {
    /**
     * Index of the highlighted main menu entry, as the tests choose them: 0 New Game, 1 Continue,
     * 2 level select, 3 hints, 4 sound, 5 controls, 6 about, 7 Exit.
     */
    private int cursor() throws Exception {
        return game.num("PrinceOfPersiaCanvas", "mainCursor");
    }

    @Test
    public void startScrollsTheTextsByThemselvesThenPlaysTheMenu() throws Exception {
        game.waitScreen(14, 5000);
        // textOffset reaching 6 shows that the first text turned one six-line page without any
        // key, and screen 15 then follows by itself as well.
        game.waitFor("the copyright text to turn a page", () -> game.num("PrinceOfPersiaCanvas", "textOffset") >= 6, 5000);
        game.waitScreen(15, 8000);
        game.toMenu();
        // Reaching the menu plays sound 12 and leaves the cursor on New Game.
        assertEquals(12, game.sound());
        assertEquals(0, cursor());
        int ticks = game.num("PrinceOfPersiaCanvas", "keyTicks");
        Thread.sleep(800);
        // In 800 ms at one frame per 80 ms the counter can rise by 10, plus 1 for a frame that
        // starts at the edge of the window.
        assertTrue("at most one frame per 80 ms", game.num("PrinceOfPersiaCanvas", "keyTicks") - ticks <= 11);
    }

    @Test
    public void keysMoveTheMenuCursorWithASound() throws Exception {
        game.toMenu();
        game.tap(Game.DOWN);
        assertEquals(1, cursor());
        assertEquals(9, game.sound());
        // RIGHT steps forward like DOWN, and LEFT steps back like UP, so LEFT then UP returns from
        // 2 to 0.
        game.tap(Game.RIGHT);
        assertEquals(2, cursor());
        game.tap(Game.LEFT);
        game.tap(Game.UP);
        assertEquals(0, cursor());
        game.tap(Game.UP);
        // There are eight entries, so moving up from 0 wraps to 7.
        assertEquals("up from the first entry wraps to Exit", 7, cursor());
        game.tap(Game.SOFT_RIGHT);
        game.waitScreen(Game.QUIT, 2000);
        // SOFT_RIGHT on Exit opens the quit screen and plays sound 11.
        assertEquals(11, game.sound());
    }

    @Test
    public void newGameWithoutProgressGoesStraightToTheStory() throws Exception {
        game.toMenu();
        // With nothing completed and no items owned, New Game skips the reset question.
        game.choose(0);
        game.waitScreen(Game.STORY, 2000);
    }

    @Test
    public void newGameAsksToResetThenTellsTheStoryAndStartsLevelOne() throws Exception {
        game.toMenu();
        // This progress, one level and item 1, makes New Game ask first; SOFT_LEFT declines back
        // to the menu, and SOFT_RIGHT accepts.
        game.setElement("PrinceOfPersiaCanvas", "levelCompleted", 0, 1);
        game.setElement("Hero", "stats", 1, 1);
        game.choose(0);
        game.waitScreen(Game.NEW_GAME, 2000);
        game.tap(Game.SOFT_LEFT);
        game.waitScreen(Game.MAIN_MENU, 2000);
        game.choose(0);
        game.waitScreen(Game.NEW_GAME, 2000);
        game.tap(Game.SOFT_RIGHT);
        game.waitScreen(Game.STORY, 2000);
        int pages = 0;
        // Each FIRE turns one page, so the offsets run 0, 6, 12 and so on; the wait accepts either
        // the next page or the end of the story.
        while (game.screen() == Game.STORY) {
            int offset = game.num("PrinceOfPersiaCanvas", "textOffset");
            assertEquals("a key turns a page of six lines", 6 * pages, offset);
            game.tap(Game.FIRE);
            game.waitFor("the next page", () -> game.screen() != Game.STORY || game.num("PrinceOfPersiaCanvas", "textOffset") != offset, 2000);
            pages++;
        }
        assertTrue(pages > 3);
        // After more than three pages, the story leads into level index 0 with the progress set
        // above cleared.
        game.waitScreen(Game.RUN, 5000);
        assertEquals(0, game.num("PrinceOfPersiaCanvas", "currentLevel"));
        assertEquals(0, game.element("PrinceOfPersiaCanvas", "levelCompleted", 0));
        assertEquals(0, game.element("Hero", "stats", 1));
    }

    @Test
    public void continueStartsTheFirstLevelNotCompleted() throws Exception {
        game.toMenu();
        game.setElement("PrinceOfPersiaCanvas", "levelCompleted", 0, 1);
        game.setElement("PrinceOfPersiaCanvas", "levelCompleted", 1, 1);
        game.choose(1);
        game.waitScreen(Game.RUN, 5000);
        // Levels 0 and 1 are done, so Continue starts index 2, the first one not completed.
        assertEquals(2, game.num("PrinceOfPersiaCanvas", "currentLevel"));
    }

    @Test
    public void levelSelectStartsOnlyCompletedLevels() throws Exception {
        game.toMenu();
        game.setElement("PrinceOfPersiaCanvas", "levelCompleted", 0, 1);
        game.setElement("PrinceOfPersiaCanvas", "levelCompleted", 1, 1);
        game.choose(2);
        game.waitScreen(Game.LEVEL_SELECT, 2000);
        game.tap(Game.UP);
        // On this screen currentLevel is the cursor; UP from 0 wraps to 5 across the six levels.
        assertEquals("up from level 1 wraps to level 6", 5, game.num("PrinceOfPersiaCanvas", "currentLevel"));
        game.tap(Game.SOFT_RIGHT);
        // Level index 5 is not completed, so SOFT_RIGHT stays on this screen.
        assertEquals(Game.LEVEL_SELECT, game.screen());
        game.tap(Game.SOFT_LEFT);
        game.waitScreen(Game.MAIN_MENU, 2000);
        game.choose(2);
        game.waitScreen(Game.LEVEL_SELECT, 2000);
        game.tap(Game.DOWN);
        game.tap(Game.DOWN);
        // Two DOWNs from where the cursor stands on reopening end on index 1, a completed level,
        // which then starts.
        assertEquals(1, game.num("PrinceOfPersiaCanvas", "currentLevel"));
        game.tap(Game.SOFT_RIGHT);
        game.waitScreen(Game.RUN, 5000);
        assertEquals(1, game.num("PrinceOfPersiaCanvas", "currentLevel"));
    }

    @Test
    public void hintsToggleInTheMainAndPauseMenus() throws Exception {
        game.toMenu();
        game.choose(3);
        // Choosing entry 3 toggles hints to 0 here, and another SOFT_RIGHT turns them back on.
        assertEquals(0, game.num("PrinceOfPersiaCanvas", "hintsOn"));
        game.tap(Game.SOFT_RIGHT);
        assertEquals(1, game.num("PrinceOfPersiaCanvas", "hintsOn"));
        game.playLevel(1);
        game.pause();
        // In the pause menu, the hints entry sits one below the first entry, and SOFT_RIGHT
        // toggles it back to 0.
        game.tap(Game.DOWN);
        game.tap(Game.SOFT_RIGHT);
        assertEquals(0, game.num("PrinceOfPersiaCanvas", "hintsOn"));
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        game.toMenu();
        game.choose(4);
        assertEquals(0, game.num("PrinceOfPersiaCanvas", "soundOn"));
        // Sound is off now; before keeps the last sound, so any sound played after this would
        // change it.
        int before = game.sound();
        // DOWN to Controls plays 9 when sound is on, yet here the last sound stays the same
        // through the move and through opening the screen.
        game.tap(Game.DOWN);
        game.tap(Game.SOFT_RIGHT);
        game.waitScreen(Game.CONTROLS, 2000);
        assertEquals(before, game.sound());
        game.tap(Game.FIRE);
        game.tap(Game.FIRE);
        game.toMenu();
        // Toggling sound back on plays 11 at once.
        game.choose(4);
        assertEquals(1, game.num("PrinceOfPersiaCanvas", "soundOn"));
        assertEquals(11, game.sound());
    }

    /** Pages through a scrolling text with keys; it ends back in the main menu. */
    private void readToTheEnd(int entry, int screen) throws Exception {
        game.toMenu();
        game.choose(entry);
        game.waitScreen(screen, 2000);
        int pages = 0;
        // At most 20 taps, so a text that never leaves its screen still ends the loop; each tap
        // turns one page.
        while (game.screen() == screen && pages < 20) {
            game.tap(Game.FIRE);
            pages++;
        }
        game.waitScreen(Game.MAIN_MENU, 2000);
        assertTrue("the text has more than one page", pages > 1);
    }

    @Test
    public void controlsTextScrollsAndReturns() throws Exception {
        readToTheEnd(5, Game.CONTROLS);
    }

    @Test
    public void aboutTextScrollsAndReturns() throws Exception {
        readToTheEnd(6, Game.CREDITS);
    }

    @Test
    public void exitAsksAndNoGoesBackWhereItCameFrom() throws Exception {
        game.toMenu();
        game.choose(7);
        // No on the quit screen returns to the screen that asked: the main menu here, and the
        // pause menu below.
        game.waitScreen(Game.QUIT, 2000);
        game.tap(Game.SOFT_LEFT);
        game.waitScreen(Game.MAIN_MENU, 2000);
        game.playLevel(1);
        game.pause();
        // Three DOWNs from pause entry 0 reach its Exit entry, 3.
        for (int i = 0; i < 3; i++) {
            game.tap(Game.DOWN);
        }
        game.tap(Game.SOFT_RIGHT);
        game.waitScreen(Game.QUIT, 2000);
        game.tap(Game.SOFT_LEFT);
        game.waitScreen(Game.PAUSE, 2000);
    }

    @Test
    public void exitYesEndsTheGameAndSaves() throws Exception {
        game.toMenu();
        game.setElement("PrinceOfPersiaCanvas", "levelCompleted", 0, 1);
        game.choose(7);
        game.tap(Game.SOFT_RIGHT);
        game.waitFor("the MIDlet to end", () -> game.ended(), 3000);
        // The record is read right after the MIDlet ends, so Yes must have saved before ending.
        RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(50, record.length);
        // Byte 10 follows the levelCompleted[0] value set above.
        assertEquals(1, record[10]);
    }

    @Test
    public void endKeyEndsTheGame() throws Exception {
        game.toMenu();
        // END ends the MIDlet straight from the menu, with no question asked.
        game.tap(Game.END);
        game.waitFor("the MIDlet to end", () -> game.ended(), 3000);
    }

    @Test
    public void pauseMenuResumesWithoutCountingPausedTime() throws Exception {
        game.toMenu();
        game.playLevel(1);
        long started = ((Number) game.get("PrinceOfPersiaCanvas", "elapsedTime")).longValue();
        game.pause();
        assertEquals(0, game.num("PrinceOfPersiaCanvas", "pauseCursor"));
        Thread.sleep(1500);
        game.resume();
        long resumed = ((Number) game.get("PrinceOfPersiaCanvas", "elapsedTime")).longValue();
        // After a 1500 ms pause the start time must have moved on, with 100 ms allowed for timing.
        assertTrue("the start time moves on by the paused time", resumed - started >= 1400);
        // The canvas being hidden pauses too; Menu leaves the level.
        Display display = Display.getDisplay(game.midlet);
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the canvas, and the level pauses just as it does with
        // the pause key.
        display.setCurrent(new Form("call"));
        game.waitScreen(Game.PAUSE, 2000);
        display.setCurrent(canvas);
        game.tap(Game.UP);
        // UP from entry 0 wraps to 4, the last of the five pause entries, and SOFT_RIGHT there
        // leaves for the main menu.
        assertEquals(4, game.num("PrinceOfPersiaCanvas", "pauseCursor"));
        game.tap(Game.SOFT_RIGHT);
        game.waitScreen(Game.MAIN_MENU, 2000);
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        game.toMenu();
        // Entry 3 turns hints off, then DOWN and SOFT_RIGHT turn sound off; both settings must
        // load back after the restart.
        game.choose(3);
        game.tap(Game.DOWN);
        game.tap(Game.SOFT_RIGHT);
        game.setElement("PrinceOfPersiaCanvas", "levelCompleted", 2, 1);
        game.setElement("PrinceOfPersiaCanvas", "levelScores", 2, 415);
        game.setElement("Hero", "stats", 3, 1);
        // Level index 2, score 415 and item 3 are written straight into memory, so only END's save
        // can carry them over.
        game.tap(Game.END);
        game.waitFor("the MIDlet to end", () -> game.ended(), 3000);
        // A fresh Game reads the record END wrote, since clearRecords runs only in the @Before
        // step.
        game = Game.start();
        game.toMenu();
        assertEquals(1, game.element("PrinceOfPersiaCanvas", "levelCompleted", 2));
        assertEquals(415, game.element("PrinceOfPersiaCanvas", "levelScores", 2));
        assertEquals(1, game.element("Hero", "stats", 3));
        assertEquals(0, game.num("PrinceOfPersiaCanvas", "hintsOn"));
        assertEquals(0, game.num("PrinceOfPersiaCanvas", "soundOn"));
    }

    @Test
    public void aRecordOfAnotherSizeResetsProgress() throws Exception {
        game.toMenu();
        game.setElement("PrinceOfPersiaCanvas", "levelCompleted", 0, 1);
        game.setElement("Hero", "stats", 1, 1);
        game.tap(Game.END);
        game.waitFor("the MIDlet to end", () -> game.ended(), 3000);
        RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);
        // A 40-byte record, not 50, with byte 10 still set: loading must throw it out on size and
        // start with no progress.
        byte[] shorter = new byte[40];
        shorter[10] = 1;
        store.setRecord(1, shorter, 0, shorter.length);
        store.closeRecordStore();
        game = Game.start();
        game.toMenu();
        assertEquals(0, game.element("PrinceOfPersiaCanvas", "levelCompleted", 0));
        assertEquals(0, game.element("Hero", "stats", 1));
        // With no progress loaded, the cursor starts on New Game.
        assertEquals("the menu starts on New Game", 0, cursor());
    }
}
