/*
 * Checks the data file behind every level. The first test starts levels 1 to 6 from the main menu
 * and checks the map size, that the hero and companion are shown, one hero and one exit record per
 * scene, and an image for each sprite sheet. The second writes damaged copies of o.bin and expects
 * level 1 to be refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The data file o.bin as the canvas's checkData reads it. */
public class DataTest extends GameTest {
    @Before
    public void menu() throws Exception {
        game.toMenu();
    }

    @Test
    public void everyLevelLoadsWithItsSprites() throws Exception {
        for (int level = 1; level <= 6; level++) {
            game.playLevel(level);
            int cells = game.num("PrinceOfPersiaCanvas", "mapWidth") * game.num("PrinceOfPersiaCanvas", "mapHeight");
            // Two bytes per map cell, so a 10 by 8 map needs 160 bytes.
            assertEquals(cells * 2, ((byte[]) game.get("PrinceOfPersiaCanvas", "mapData")).length);
            assertTrue(Game.flag(game.hero(), 3));
            assertTrue(Game.flag(game.get("LevelManager", "companion"), 3));
            byte[] scene = (byte[]) game.get("LevelManager", "levelData");
            int heroes = 0;
            int exits = 0;
            for (int offset : (int[]) game.get("LevelManager", "spriteOffsets")) {
                // Byte 2 of each scene record is its type: 5 is counted as the hero, 11 as the
                // exit.
                heroes += scene[offset + 2] == 5 ? 1 : 0;
                exits += scene[offset + 2] == 11 ? 1 : 0;
            }
            assertEquals(1, heroes);
            assertEquals(1, exits);
            for (Object sheet : (Object[]) game.get("LevelManager", "spriteSheets")) {
                assertTrue(Game.of(sheet, "image") != null);
            }
            // Back on the main menu, so the next pass of playLevel can start from there.
            game.leave();
        }
    }

    /** Starts level 1 from a changed copy of o.bin; the canvas must refuse it. */
    private void refused(byte[] data) throws Exception {
        Path file = Paths.get(ClassLoader.getSystemResource("o.bin").toURI());
        byte[] good = Files.readAllBytes(file);
        Files.write(file, data);
        try {
            game.choose(1);
            // Gives the canvas time to try the load before checking that it stayed on the main
            // menu.
            Thread.sleep(1000);
            assertEquals(Game.MAIN_MENU, game.screen());
        } finally {
            // Runs even when the assertion fails, so later tests read the intact file.
            Files.write(file, good);
        }
    }

    @Test
    public void aBlockOfTheWrongSizeOrAShortFileIsRefused() throws Exception {
        byte[] good = Files.readAllBytes(Paths.get(ClassLoader.getSystemResource("o.bin").toURI()));
        byte[] longerScenes = good.clone();
        // The third entry of the block table (after the u16 count) ends the scene block.
        longerScenes[2 + 4 * 2 + 3]++;
        refused(longerScenes);
        refused(Arrays.copyOf(good, good.length - 100));
        // With the file restored, level 1 must now start, so the refusals above came from the
        // damage.
        game.choose(1);
        game.waitScreen(Game.RUN, 5000);
    }
}
