import org.junit.After;
import org.junit.Before;

/** Each test starts the game on a phone where it never ran and ends it afterwards. */
public abstract class GameTest {
    protected Game game;

    @Before
    public void startGame() throws Exception {
        Game.clearRecords();
        game = Game.start();
    }

    @After
    public void stopGame() throws Exception {
        game.stop();
    }

    /** Waits for the main menu and turns the hints off, so no hint stops play. */
    protected void menuWithoutHints() throws Exception {
        game.toMenu();
        game.set("PrinceOfPersiaCanvas", "hintsOn", (byte) 0);
    }
}
