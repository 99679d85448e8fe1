/*
 * Runs a single-threaded game on a 128×128 screen. run() calls init once, then each tick calls
 * updateState to advance a screen-state machine from the key state, asks for a repaint, spins
 * until paint sets frameReady, and sleeps out the rest of frameDelay. Starting a level reads
 * /o.bin through checkData, which reads the strings, the level's tile map, its scene (handed to
 * LevelManager) and the sprite sheets in that order, checking each block against an offset table.
 * The map is drawn through a wrapping back buffer, so scrolling only renders newly exposed tile
 * rows and columns. Key callbacks fill keyStates and pendingKeys, which updateKeys ages once per
 * tick; progress, options and scores persist in a 50-byte record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas: runs the main loop, the menus, level loading, the scrolling
 * tile map, key input, sounds and the saved record.
 */
public class PrinceOfPersiaCanvas extends FullCanvas implements Runnable {
  /**
   * Graphics of the paint call in progress; paint sets it first and clears it last, so the static
   * draw helpers that use it only work inside paint.
   */
  static Graphics graphics;

  /**
   * Has the same lifetime as graphics: set at the start of paint and cleared at its end.
   */
  static DirectGraphics directGraphics;

  /**
   * 0: logo / menu background, 1: start-up logo, 2: menu overlay.
   */
  static Image[] menuImages = new Image[3];

  /**
   * Loaded by loadImages in both modes; unloadImages drops it only when given true.
   */
  static Image princeImage;

  /**
   * Holds the arrow and icon graphics; callers clip to a small window and shift the whole image so
   * only one region shows.
   */
  static Image miscImage;

  /**
   * Loaded only for levels (loadImages(false)) and released by every unloadImages call.
   */
  static Image sandmanImage;

  /**
   * Tile set of the current level.
   */
  static Image tileSetImage;

  /**
   * Two bytes per map cell: attributes and tile number.
   */
  static byte[] mapData;

  /**
   * Selects bits 1 to 5 of a cell's attribute byte; tileType shifts the result right by one.
   */
  private static final int TILE_COLLISION_MASK = 0x003e;

  /**
   * Wrapping buffer holding the rendered part of the map.
   */
  Image backBuffer;

  /**
   * Leftmost tile column last rendered into backBuffer; drawView compares it with the camera's
   * column to find columns that scrolled into view.
   */
  int viewTileX;

  /**
   * Top tile row last rendered into backBuffer, compared with the camera's row in the same way.
   */
  int viewTileY;

  /**
   * Rightmost rendered column, inclusive; drawView starts new columns just past it when scrolling
   * right.
   */
  int viewTileRight;

  /**
   * Bottom rendered row, inclusive; drawView starts new rows just past it when scrolling down.
   */
  int viewTileBottom;

  /**
   * Pixel width of backBuffer; a world x coordinate is stored at x modulo this value, which is
   * what makes the buffer wrap.
   */
  int bufferWidth;

  /**
   * Pixel height of backBuffer; world y coordinates wrap modulo this value.
   */
  int bufferHeight;

  /**
   * Read from the level header; used as the row stride of mapData and as the bound for in-map
   * checks.
   */
  static int mapWidth;

  static int mapHeight;

  /**
   * Strings read from the data file.
   */
  static String[] strings;

  /**
   * Asks the next play-state paint to clear the 16-pixel strip at y 112; paint resets it after
   * clearing.
   */
  static boolean redrawBottom;

  /**
   * Asks the next play-state paint to clear the 16-pixel top strip and redraw its icon; paint
   * resets it after each such frame.
   */
  static boolean redrawTop;

  /**
   * Makes drawView render every visible tile into backBuffer once; set whenever a new back buffer
   * is created.
   */
  static boolean needsRedraw;

  /**
   * Pixel height of font; text layouts use it, or one more than it, as line spacing.
   */
  static short lineHeight;

  static Font font;

  /**
   * Line of the message being shown.
   */
  static int messageIndex;

  /**
   * Main loop runs while this is not 0.
   */
  byte running = 1;

  /**
   * Loaded sounds
   */
  static byte[][] sounds;

  /**
   * Number of entries in sounds.
   */
  static int soundCount;

  /**
   * One Sound object reused for every effect, so starting an effect replaces the one playing.
   */
  static Sound currentSound;

  /**
   * Per-button state: 1 pressed, 2 held, 3 quick repeat, -1 released, 0 idle.
   */
  static byte[] keyStates = new byte[7];

  /**
   * Key changes that arrived before the current state was consumed;
   * applied on the next tick.
   */
  static byte[] pendingKeys = new byte[7];

  /**
   * Last button pressed, -1 if none.
   */
  static byte lastKey = -1;

  /**
   * Ticks since the last key press.
   */
  static int keyTicks;

  /**
   * Ignore key events while set.
   */
  static boolean busy = false;

  /**
   * Indexes into keyStates and pendingKeys; updateKeys ages only indexes up to BUTTON_FIRE and
   * forces the two soft keys back to idle each tick.
   */
  private static final int BUTTON_UP = 0;

  private static final int BUTTON_DOWN = 1;

  private static final int BUTTON_LEFT = 2;

  private static final int BUTTON_RIGHT = 3;

  private static final int BUTTON_FIRE = 4;

  private static final int BUTTON_SOFT_LEFT = 5;

  private static final int BUTTON_SOFT_RIGHT = 6;

  /**
   * Values held in keyStates; screens test soft keys with >= KEY_PRESSED, so HELD and DOUBLE_TAP
   * count as pressed there too.
   */
  private static final byte KEY_RELEASED = -1;

  private static final byte KEY_IDLE = 0;

  private static final byte KEY_PRESSED = 1;

  private static final byte KEY_HELD = 2;

  /**
   * Set by keyPressed on a quick second left or right press in play; updateKeys leaves it as is
   * until a queued change arrives or the key is released.
   */
  private static final byte KEY_DOUBLE_TAP = 3;

  /**
   * Horizontal centre of the 128-pixel-wide screen, used as the x anchor for centred text.
   */
  private static final int COORD_MID = 64;

  private static final int MENU_COLOR = 0xFEFEFE;

  private static final int MENU_COLOR_LIGHT = 0xFFE45F;

  /**
   * mainCursor values 0 to 7 index this array in updateState and drawMenuItems; entries 3 and 4
   * get "On" or "Off" appended when drawn.
   */
  final String[] menuItems = {
    "New Game",
    "Continue",
    "Level Select",
    "Hints:",
    "Sound:",
    "Controls",
    "About",
    "Exit"
  };

  /**
   * pauseCursor values 0 to 4 index this array; entries 1 and 2 get "On" or "Off" appended when
   * drawn.
   */
  final String[] pauseItems = {
    "Resume", 
    "Hints:",
    "Sound:",
    "Exit",
    "Menu" };

  /**
   *	closing lines with credit, copyright
   */
  final String copyrightText = "\u00A9 2003 Brightmoor.^Based on Prince^of Persia created^by Sam Carver.^All Rights^Reserved.^Brightmoor and^the Brightmoor logo^are trademarks^of Brightmoor^in the US and/or^other countries.^Prince of Persia^The Sands of Time^is a trademark of^Sam Carver^used under license^by Brightmoor.";

  /**
   * Like the other texts, '^' separates lines for drawScrollText, and an empty segment such as
   * "^^" gives a blank line.
   */
  final String platformsText = "^Available on^PlayStation 2,^PC CD-ROM and^GameBoyAdvance^^www.^sands-game.^example";

  final String creditsText = "^Info and support:^www.brightmoor.example^support@brightmoor.^example^^Prince of Persia^Sands of Time^Version 1.0.9^^Copyright 2003^Brightmoor SA^^Credits^^Project Manager^Anna Berg^^^Producer^Lee Park^^Game Designer^Lee Park^Programmers^Tom Hale^Ivy Lane^^Sound Designer^Mark Reed^^Artists^Rose Dale^Kim Ford^Jo Marsh^^Testers^Paul Grant^Nina Holt^Eric Moss^J.K. Warren^Dan Price^Luis Vega^Hugo Blake^Clara West^Ben Cole^Sue Lowe^Ray Kent";

  final String controlsText = "Controls^^2: Jump, Climb Up^8: Climb Down^4: Move Left^6: Move Right^Right Soft Key:^Select In Menu^Pause In Game^^5: Select In Menu^Attack In Game";

  final String storyText = "Many moons ago,^in the ancient^kingdom of^Persia, King^Shahraman and his^young son, the^Prince, were at^the war with^The Maharajah of^India. They were^helped by a Vizier^who betrayed the^Maharajah and^allowed the^Persian army to^sack the palace.^When the palace^was plundered,^the Vizier asked^the Prince to^steal a magic^Dagger which was^locked up in the^Maharajah's^vaults, under^heavy guard.^Little did the^Prince know,^however, that the^Vizier had his^greedy eye on^quite another^prize: the Sands^of Time!";

  final String endingText = "And so it was the^Prince's Dagger^that struck home^and the Vizier^breathed his last.^The Sands of Time^came back to bless^the people of In-^dia. And long may^those good souls^continue to live^in peace and feli-^city, for our hero^- the Prince -^dwells on, forever^in their hearts!";

  /**
   * The score screen picks levelScores/100, capped at 4; a score of 250 shows "Expert" and 620
   * shows "Grand Master".
   */
  final String[] rankNames = {
    "Qualified",
    "Skilled",
    "Expert",
    "Master",
    "Grand Master" };

  /**
   * Values of screenState; updateState and paint each switch on them, one for logic and one for
   * drawing.
   */
  private static final int STATE_MAIN_MENU = 2;

  private static final int STATE_CONTROLS = 11;

  private static final int STATE_ENDING = 10;

  private static final int STATE_CREDITS = 12;

  private static final int STATE_STORY = 9;

  /**
   * Transient: the next updateState loads the level here and moves on to STATE_RUN, or back to the
   * main menu if loading fails.
   */
  private static final int STATE_LEVEL = 4;

  private static final int STATE_SCORE = 5;

  /**
   * "reset data?" question
   */
  private static final int STATE_NEW_GAME = 7;

  /**
   * Shown only while init runs; run sets it and forces a paint before the slow loading starts.
   */
  private static final int STATE_LOGO = 6;

  private static final int STATE_MENU_LEVELS = 8;

  private static final int STATE_COPYRIGHT = 14;

  private static final int STATE_PLATFORMS = 15;

  /**
   * "Level Failed" screen
   */
  private static final int STATE_GAME_OVER = 13;

  private static final int STATE_RUN = 0;

  /**
   * "quit game?" question
   */
  private static final int STATE_QUIT = 1;

  private static final int STATE_PAUSE = 3;

  /**
   * Highlighted main-menu entry, 0 to 7; once levelCompleted[5] is set, entry 1 is skipped both
   * when moving up (updateState) and when moving down (paint).
   */
  static int mainCursor;

  /**
   * -1 when no game is paused; the quit dialog uses it to return to the main menu or the pause
   * menu, and paint uses it to pick the background.
   */
  static int pauseCursor = -1;

  /**
   * Cleared at the start of each drawScrollText call and set when the text's last line is reached
   * on the current page.
   */
  static boolean scrollDone;

  /**
   * Number of text lines scrolled past; drawScrollText adds 6 per key press, and screens reset it
   * to 0 before showing a new text.
   */
  static int textOffset;

  /**
   * Set to 1 by paint() once a frame is drawn.
   */
  byte frameReady;

  /**
   * One flag per level; nonzero means finished, which makes the level selectable in Level Select.
   * Saved in bytes 10 to 15.
   */
  static byte[] levelCompleted = new byte[6];

  /**
   * 1 or 0, flipped with 1 - value; saved in byte 20. hintsOn below is handled the same way and
   * saved in byte 21.
   */
  static byte soundOn = 1;

  static byte hintsOn = 1;

  /**
   * Index into strings of the tile set file name, read from the level header; loadImages puts '/'
   * in front of it.
   */
  static int tileSetIndex;

  /**
   * Save record layout: bytes 0-9 Hero.stats, 10-15 levelCompleted, 20 soundOn, 21 hintsOn, 30-41
   * six scores low byte first; other bytes keep whatever the buffer held.
   */
  static byte[] saveBuffer = new byte[50];

  /**
   * Score per level, clamped at 0 by endLevel and shown on the score screen.
   */
  static short[] levelScores = new short[6];

  static int screenState;

  /**
   * Level index 0 to 5; readPlayfield resets it to 0 if the data file has no map for it.
   */
  static int currentLevel;

  /**
   * Set by run to the time spent on the current frame's update and paint, which decides how long
   * to sleep.
   */
  static long frameDelta;

  /**
   * Time in milliseconds taken at the start of each tick; timers and the blinking rank text
   * compare against it.
   */
  static long nowTime;

  /**
   * Holds the level start time while playing and the elapsed milliseconds while paused, so paused
   * time is not counted. Example: start 10000, pause at 25000 gives 15000, resume at 40000 gives a
   * start of 25000, and winning at 55000 gives 30 seconds.
   */
  static long elapsedTime;

  /**
   * Reset when a level starts; endLevel subtracts 30 points for each one.
   */
  static int hurtCount;

  static LevelManager levelManager;

  /**
   * Minimum frame length in milliseconds; 80 allows at most 12.5 frames per second.
   */
  static long frameDelay = 80;

  /**
   * Replaced by each level's header before the back buffer is sized; tileHeight below is handled
   * the same way.
   */
  static int tileWidth = 8;

  static int tileHeight = 8;

  /**
   * Number of tiles in one row of tileSetImage, computed in setViewMode(1) and used to turn a tile
   * number into a source position.
   */
  int tilesPerRow;

  Pop2MIDlet midlet;

  /**
   * Index in strings of the message being shown, -1 if none.
   */
  static int pendingMessage;

  /**
   * While 0, a key press advances the message by a line; a nonzero value is compared with nowTime
   * and reset to 0 once that time has passed.
   */
  static long messageTimeout;

  public PrinceOfPersiaCanvas(Pop2MIDlet midlet) {
    this.midlet = midlet;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    // Every text position and scroll step is derived from this height.
    lineHeight = (short) font.getHeight();
  }

  /**
   * Sets up sounds, common images and the saved record, then highlights New Game if level 1 is
   * unfinished, Level Select once the last level is done, and Continue otherwise.
   */
  private void init() {
    levelManager = new LevelManager();

    loadSounds();
    loadImages(true);
    loadRecords();
    // Start-up logo shown under the platforms text; loadImage leaves the slot null if the resource
    // is missing, which makes the platforms screen be skipped.
    loadImage(1, "/ubilogo.png");
    textOffset = 0;

    screenState = STATE_COPYRIGHT;

    if (levelCompleted[0] == 0) {
      mainCursor = 0;
    } else if(levelCompleted[5] > 0) {
      mainCursor = 2;
    } else mainCursor = 1;
  }

  /* Main loop: one update and one repaint per frame, at most one frame
   * every frameDelay milliseconds.
   */
  public final void run() {
    // The logo state is painted and serviceRepaints waits for that paint, so something is on
    // screen while init loads data.
    screenState = STATE_LOGO;
    this.repaint();
    this.serviceRepaints();
    init();

    // bump out initial frame delay so that the images display
    try {
      Thread.sleep(1000);
    } catch (Exception e) { }

    while (running != 0) {
      try {
        frameDelta = nowTime;
        nowTime = System.currentTimeMillis();
        updateState();

        frameReady = 0;
        repaint();

        // Blocks the loop until paint has drawn this tick's state, so state changes never run
        // ahead of drawing.
        while (frameReady == 0) {
          Thread.yield();
        }

        try {
          frameDelta = System.currentTimeMillis() - nowTime;

          // Sleeps only the time left in the frame; 30 ms of work sleeps 50 ms, while a frame of
          // 80 ms or more, or a negative delta from a clock change, does not sleep.
          if ((frameDelta >= 0) && (frameDelta < frameDelay)) {
            Thread.sleep(frameDelay - frameDelta);
          }
        } catch (Exception e) {}
      } catch (Exception e) {}
    }

    // The loop ends once running is 0, set by the quit dialog's Yes or by key code -11.
    midlet.notifyDestroyed();
    midlet.destroyApp(true);
  }

  /**
   * Advances the current screen by one tick from keyStates; updateKeys runs only at the end, so
   * every case sees the same key snapshot.
   */
  private final void updateState() {
    if (busy) {
      busy = false;
    }

    switch (screenState) {
      case STATE_COPYRIGHT:
      case STATE_PLATFORMS:
        busy = true;

        if (keyTicks > 7) {
          keyTicks = 0;

          if (scrollDone) {
            // Without the start-up logo the platforms screen is skipped; the logo is released
            // before the menu is shown.
            if (screenState == STATE_PLATFORMS || menuImages[1] == null) {
              menuImages[1] = null;
              screenState = STATE_MAIN_MENU;
              playSound(12, 1);
            } else {
              textOffset = 0;
              screenState = STATE_PLATFORMS;
            }
          } else {
            lastKey = BUTTON_FIRE; // scroll on by itself
          }
        }
        break;
      case STATE_QUIT:
        if (keyStates[BUTTON_SOFT_LEFT] >= KEY_PRESSED) {
          // The quit dialog's No returns to wherever it came from: the pause menu if a game is
          // paused, otherwise the main menu.
          screenState = (pauseCursor < 0) ? STATE_MAIN_MENU : STATE_PAUSE;
          redrawBottom = true;
        } else if (keyStates[BUTTON_SOFT_RIGHT] >= KEY_PRESSED) {
          running = 0;
        }

        break;
      case STATE_MAIN_MENU:
        if (keyStates[BUTTON_SOFT_RIGHT] >= KEY_PRESSED) {
          switch (mainCursor) {
            case 0:
              // The cursor moves to Continue so that is highlighted when the player comes back;
              // the reset question is asked only if level 1 was already finished.
              mainCursor++;
              screenState = (levelCompleted[0] > 0) ? STATE_NEW_GAME : STATE_STORY;

              break;

            case 1:
              // Picks the first unfinished level; if every level is finished, currentLevel keeps
              // its old value.
              for (int i = 0; i < levelCompleted.length; i++) {
                if (levelCompleted[i] == 0) {
                  currentLevel = i;

                  break;
                }
              }

              screenState = STATE_LEVEL;

              break;

            case 2:
              screenState = STATE_MENU_LEVELS;

              break;

            case 3:
              hintsOn = (byte) (1 - hintsOn);

              break;

            case 4:
              soundOn = (byte) (1 - soundOn);

              break;

            case 5:
              screenState = STATE_CONTROLS;

              break;

            case 6:
              screenState = STATE_CREDITS;

              break;

            case 7:
              screenState = STATE_QUIT;

              break;
            default:
          }

          // Every selection starts the next text from its top and clears input so the same press
          // is not acted on again by the next screen.
          textOffset = 0;
          playSound(11, 1);
          resetInput();
        } else if ((keyStates[BUTTON_UP] == KEY_PRESSED)
            || (keyStates[BUTTON_LEFT] == KEY_PRESSED)) {
          playSound(9, 1);
          // Adding 8 - 1 keeps the remainder non-negative: moving up from 0 gives 7.
          mainCursor = (mainCursor + 8 - 1) % 8;

          // Skips Continue when moving up once the last level is finished, landing on New Game.
          if (mainCursor == 1 && levelCompleted[5] > 0) {
            mainCursor = 0;
          }
        } else if ((keyStates[BUTTON_DOWN] == KEY_PRESSED)
            || (keyStates[BUTTON_RIGHT] == KEY_PRESSED)) {
          playSound(9, 1);
          mainCursor = (mainCursor + 1) % 8;
        }

        break;

      case STATE_PAUSE:
        if (keyStates[BUTTON_SOFT_RIGHT] >= KEY_PRESSED) {
          switch (pauseCursor) {
            case 0:
              pauseCursor = -1;
              screenState = STATE_RUN;
              // Turns the stored elapsed time back into an effective start time, as described at
              // elapsedTime.
              elapsedTime = nowTime - elapsedTime;

              break;

            case 1:
              hintsOn = (byte) (1 - hintsOn);

              break;

            case 2:
              soundOn = (byte) (1 - soundOn);

              break;

            case 3:
              screenState = STATE_QUIT;

              break;

            case 4:
              pauseCursor = -1;

              // Leaving to the menu frees the level's tile set and sandman images; the prince and
              // misc images stay loaded.
              unloadImages(false);

              screenState = STATE_MAIN_MENU;

              break;

            default:
          }

          playSound(11, 1);
          resetInput();
          redrawTop = true;
          redrawBottom = true;
        } else if ((keyStates[BUTTON_UP] == KEY_PRESSED)
            || (keyStates[BUTTON_LEFT] == KEY_PRESSED)) {
          playSound(9, 1);
          pauseCursor = (pauseCursor + 5 - 1) % 5;
        } else if ((keyStates[BUTTON_DOWN] == KEY_PRESSED)
            || (keyStates[BUTTON_RIGHT] == KEY_PRESSED)) {
          playSound(9, 1);
          pauseCursor = (pauseCursor + 1) % 5;
        }

        break;

      case STATE_MENU_LEVELS:
        if (keyStates[BUTTON_SOFT_LEFT] >= KEY_PRESSED) {
          playSound(11, 1);
          screenState = STATE_MAIN_MENU;
        } else if (keyStates[BUTTON_SOFT_RIGHT] >= KEY_PRESSED) {
          // Only finished levels can be started from Level Select.
          if (levelCompleted[currentLevel] > 0) {
            playSound(11, 1);
            screenState = STATE_LEVEL;
          }
        } else if (keyStates[BUTTON_UP] == KEY_PRESSED) {
          playSound(9, 1);
          // Adding 6 - 1 wraps level 0 around to 5.
          currentLevel = (currentLevel + 6 - 1) % 6;
        } else if (keyStates[BUTTON_DOWN] == KEY_PRESSED) {
          playSound(9, 1);
          currentLevel = (currentLevel + 1) % 6;
        }

        break;

      case STATE_GAME_OVER:
        if (keyStates[BUTTON_SOFT_RIGHT] >= KEY_PRESSED) {
          // Again reloads the same level through STATE_LEVEL.
          screenState = STATE_LEVEL;
        } else if (keyStates[BUTTON_SOFT_LEFT] >= KEY_PRESSED) {
          screenState = STATE_MAIN_MENU;
        }

        break;

      case STATE_LEVEL:

        try {
          // The previous level and the menu images are released before the tile set loads. The
          // back buffer is made only afterwards, because setViewMode(1) reads tileSetImage's
          // width.
          mapData = null;

          levelManager.releaseSprites();

          setViewMode(0);

          // A read failure or a block size mismatch in /o.bin returns to the main menu.
          if (!checkData()) {
            screenState = STATE_MAIN_MENU;
            break;
          }

          // If the tile set is not loaded here, setViewMode(1) throws on the null image and the
          // catch returns to the menu.
          loadImages(false);

          setViewMode(1);

          levelManager.updateSprites();

          redrawTop = true;
          redrawBottom = true;

          resetInput();
          playSound(7, 1);

          // Clears the message display, hurt count and timer for the new attempt; elapsedTime
          // starts as the level's start time.
          pendingMessage = -1;
          messageIndex = -1;
          messageTimeout = 0;
          hurtCount = 0;
          elapsedTime = nowTime;
          screenState = STATE_RUN;
        } catch (Exception e) {
          unloadImages(false);
          screenState = STATE_MAIN_MENU;
        }

        break;

      case STATE_SCORE:
        if (keyStates[BUTTON_SOFT_RIGHT] >= KEY_PRESSED) {
          // After the last level, Next plays the ending; the Menu key is ignored there. On other
          // levels both keys move currentLevel on, so Continue starts at the next level.
          if (currentLevel == 5) {
            currentLevel = 0;
            textOffset = 0;
            resetInput();
            screenState = STATE_ENDING;

            playSound(14, 1);
          } else {
            currentLevel++;
            screenState = STATE_LEVEL;
          }
        } else if (keyStates[BUTTON_SOFT_LEFT] >= KEY_PRESSED && currentLevel != 5) {
          currentLevel++;
          screenState = STATE_MAIN_MENU;
        }

        break;

      case STATE_NEW_GAME:

        // Yes goes to the story, which wipes the records only after it has been paged through; No
        // keeps the data.
        if (keyStates[BUTTON_SOFT_RIGHT] >= KEY_PRESSED) {
          textOffset = 0;
          screenState = STATE_STORY;
          resetInput();
        } else if (keyStates[BUTTON_SOFT_LEFT] >= KEY_PRESSED) {
          screenState = STATE_MAIN_MENU;
        }

        break;

      case STATE_STORY:
        if (scrollDone && lastKey != -1) {
          // resetRecords clears Hero.stats and the completion flags; scores and options are kept.
          resetRecords();
          currentLevel = 0;
          screenState = STATE_LEVEL;
        }

        break;

      case STATE_ENDING:
        if (scrollDone && lastKey != -1) {
          screenState = STATE_MAIN_MENU;
          // Returns with Level Select highlighted, since every level is now finished.
          mainCursor = 2;
        }

        break;

      case STATE_CREDITS:
      case STATE_CONTROLS:
        if (scrollDone && lastKey != -1) {
          screenState = STATE_MAIN_MENU;
        }

        break;
      case STATE_RUN:
        // While a message is shown, the game is frozen and the pause key is ignored; paint
        // advances the message.
        if (pendingMessage < 0) {
          if (keyStates[BUTTON_SOFT_RIGHT] >= KEY_PRESSED) {
            pauseGame();
          } else {
            levelManager.updateActiveSprites();
          }
        }

        break;
    }

    // Aging keys after the state logic means a press is seen as KEY_PRESSED for exactly one tick.
    updateKeys();
  }

  /**
   * Called by the pause key in play and by hideNotify; it only acts in STATE_RUN, where it turns
   * the start time into elapsed milliseconds.
   */
  private final void pauseGame() {
    if (screenState == STATE_RUN) {
      pauseCursor = 0;
      screenState = STATE_PAUSE;

      elapsedTime = nowTime - elapsedTime;
    } else if (screenState == STATE_LEVEL) {
      Thread.yield();
    }
  }

  /**
   * Score = 500 - seconds - 30 per hurt + a level bonus (50, 60, 70, 80 or 120). Example: level
   * index 1 in 95 s with 3 hurts gives 500 - 95 - 90 + 60 = 375, rank "Master"; negative results
   * become 0.
   */
  static final void endLevel(boolean won) {
    int score;

    switch (currentLevel) {
      case 0:
        score = 50;

        break;

      case 3:
        score = 70;

        break;

      case 4:
        score = 80;

        break;

      case 5:
        score = 120;

        break;

      default:
        score = 60;
    }

    // Level images are freed whether the level was won or lost.
    unloadImages(false);

    if (won) { // completed the level
      levelCompleted[currentLevel] = 1;
      // elapsedTime becomes whole seconds from here on; the score screen shows this value.
      elapsedTime = (nowTime - elapsedTime) / 1000;
      levelScores[currentLevel] = (short) (500 - elapsedTime - hurtCount * 30 + score);

      if (levelScores[currentLevel] < 0) {
        levelScores[currentLevel] = 0;
      }

      playSound(8, 1);
      // Completion and score are written to the record at once.
      writeSave();
      screenState = STATE_SCORE;
    } else {
      screenState = STATE_GAME_OVER;
    }
  }

  /**
   * Per-tick key aging: a change queued while a key was still KEY_PRESSED is applied now;
   * otherwise PRESSED becomes HELD and RELEASED becomes IDLE. A press and release within one tick
   * is seen as PRESSED, then RELEASED, then IDLE.
   */
  private static final void updateKeys() {
    keyTicks++;

    for (int i = 0; i <= BUTTON_FIRE; i++) {
      if (pendingKeys[i] == KEY_IDLE) {
        if (keyStates[i] == KEY_PRESSED) {
          keyStates[i] = KEY_HELD;
        } else if (keyStates[i] == KEY_RELEASED) {
          keyStates[i] = KEY_IDLE;
        }
      } else {
        keyStates[i] = pendingKeys[i];
        pendingKeys[i] = KEY_IDLE;
      }
    }

    // Soft keys only count for one tick
    keyStates[BUTTON_SOFT_LEFT] = KEY_IDLE;
    keyStates[BUTTON_SOFT_RIGHT] = KEY_IDLE;
  }

  /**
   * Draws the current screenState; play states draw the map, the strips and sprites, then the
   * overlay for the message, quit or pause.
   */
  public final void paint(Graphics g) {
    try {
      graphics = g;

      directGraphics = DirectUtils.getDirectGraphics(graphics);

      switch (screenState) {
        case STATE_PAUSE:
        case STATE_RUN:
        case STATE_QUIT:
          // The quit dialog from the main menu draws over the story background; from the pause
          // menu it draws over the frozen level.
          if (screenState == STATE_QUIT && pauseCursor < 0) {
            drawBackground(1);
          } else {
            drawView(LevelManager.cameraX, LevelManager.cameraY);

            // prepare top of screen
            if (redrawTop) {
              // The clip is reset because drawView leaves it on the last buffer part it copied.
              g.setClip(0, 0, 128, 128);
              g.setColor(0);
              g.fillRect(0, 0, 128, 16);
              drawHintIcon(1);
            }

            levelManager.render();

            // The top strip is cleared once per request; the low-stamina check below requests it
            // again each frame.
            redrawTop = false;

            // prepare bottom of screen
            if (redrawBottom) {
              redrawBottom = false;
              g.setClip(0, 0, 128, 128);
              g.setColor(0);
              g.fillRect(0, 112, 128, 16);
            }
          }

          if (screenState == STATE_QUIT) {
            drawText("Do you want to", COORD_MID, 50 - lineHeight, MENU_COLOR, -1, Graphics.HCENTER | Graphics.TOP);
            drawText("quit game?", COORD_MID, 50, MENU_COLOR, -1, Graphics.HCENTER | Graphics.TOP);
            drawSoftKeys("No", "Yes");

            break;
          }

          if (screenState == STATE_RUN) {
            if (pendingMessage < 0) {
              if (LevelManager.hero != null) {
                // keep the status bar redrawn while stamina is below 40%
                if (LevelManager.hero.stamina * 10/LevelManager.hero.maxStamina < 4){
                  redrawTop = true;
                }
              }
            } else {
              // Draws line messageIndex of the current message at the bottom; when no such line
              // exists the message ends and play continues.
              boolean done = drawMessageLine(strings[pendingMessage], messageIndex);

              if (done) {
                if (pendingMessage == 6) {
                  LevelManager.hero.setAction(11, 1);
                }

                pendingMessage = -1;
                messageIndex = -1;
              } else {
                // A key advances one line only when no timeout is pending; an expired timeout is
                // cleared so the next key can advance.
                if (messageTimeout == 0 && lastKey > -1) {
                  messageIndex++;
                } else if (nowTime > messageTimeout) {
                  messageTimeout = 0;
                }
              }

              // Input is cleared every message frame, so presses go only to the message and not to
              // the game when it resumes.
              resetInput();
              redrawBottom = true;
            }
          } else {
            drawText("LEVEL " + (currentLevel + 1), COORD_MID, 50 - lineHeight, MENU_COLOR, 0, Graphics.HCENTER | Graphics.TOP);
            drawText("PAUSE", COORD_MID, 52, MENU_COLOR, 0, Graphics.HCENTER | Graphics.TOP);
            drawMenuItems(80, pauseCursor, MENU_COLOR);
          }

          drawHintIcon(0);

          break;

        case STATE_MAIN_MENU:
          // Moving down from New Game onto Continue after the game is finished jumps here to Level
          // Select.
          if (mainCursor == 1 && levelCompleted[5] > 0) {
            mainCursor = 2;
          }

          drawBackground(2);
          drawMenuItems(75, mainCursor, MENU_COLOR_LIGHT);
          drawHintIcon(0);

          break;

        case STATE_LEVEL:
          drawBackground(2);
          drawText("Level " + (currentLevel + 1), COORD_MID, 75, MENU_COLOR, -1, Graphics.HCENTER | Graphics.TOP);

          break;

        case STATE_CREDITS:
          drawBackground(1);
          drawHintIcon(0);
          drawScrollText(creditsText);

          break;

        case STATE_MENU_LEVELS:
          drawBackground(1);

          // Five rows: the selected level centred with two neighbours above and below, wrapping
          // around the six levels.
          for (int i = -2; i <= 2; i++) {
            drawMenuLevel(i);
          }
          if (levelCompleted[(currentLevel + 6) % 6] != 0) {
            drawSoftKeys("Menu", "Select");
          } else drawSoftKeys("Menu", null);

          break;

        case STATE_SCORE: {
          drawBackground(1);
          drawText("TIME:  ", 25, 40 - lineHeight, MENU_COLOR, -1, Graphics.LEFT | Graphics.TOP);
          drawText("HURT:  ", 25, 40, MENU_COLOR, -1, Graphics.LEFT | Graphics.TOP);
          drawText("SCORE: ", 25, 40 + lineHeight, MENU_COLOR, -1, Graphics.LEFT | Graphics.TOP);
          drawText(elapsedTime + "s", 103, 40 - lineHeight, MENU_COLOR, -1, Graphics.RIGHT | Graphics.TOP);
          drawText(hurtCount + "", 103, 40, MENU_COLOR, -1, Graphics.RIGHT | Graphics.TOP);
          drawText(levelScores[currentLevel] + "", 103, 40 + lineHeight, MENU_COLOR, -1, Graphics.RIGHT | Graphics.TOP);

          // Hundreds of points select the rank, capped at the last entry.
          int rank = levelScores[currentLevel] / 100;

          if (rank > 4) {
            rank = 4;
          }

          // The rank text blinks: drawn only in the second half of each second.
          if (nowTime % 1000 > 500) {
            drawText(rankNames[rank], COORD_MID, 40 + lineHeight * 2, 0xFEFE00, -1, Graphics.HCENTER | Graphics.TOP);
          }

          if (currentLevel == 5) {
            drawSoftKeys(null, "Next");
          } else {
            drawSoftKeys("Menu", "Next");
          }

          break;
        }

        case STATE_ENDING:
          drawBackground(1);
          drawHintIcon(0);
          drawScrollText(endingText);

          break;

        case STATE_CONTROLS:
          drawBackground(1);
          drawHintIcon(0);
          drawScrollText(controlsText);

          break;

        case STATE_NEW_GAME:
          drawBackground(1);
          drawText("Do you want to", COORD_MID, 50 - lineHeight, MENU_COLOR, -1, Graphics.HCENTER | Graphics.TOP);
          drawText("reset data?", COORD_MID, 50, MENU_COLOR, -1, Graphics.HCENTER | Graphics.TOP);
          drawSoftKeys("No", "Yes");

          break;

        case STATE_GAME_OVER:
          drawBackground(1);
          drawText("Level Failed", COORD_MID, 50, MENU_COLOR, -1, Graphics.HCENTER | Graphics.TOP);
          drawSoftKeys("Menu", "Again");

          break;

        case STATE_STORY:
          drawBackground(1);
          drawHintIcon(0);
          drawScrollText(storyText);

          break;

        case STATE_LOGO:
          // The logo is loaded on each logo paint and dropped right after drawing, so it is held
          // only briefly.
          loadImage(0, "/gameloft.png");

          if (menuImages[0] != null) {
            g.setClip(0, 0, 128, 128);
            g.drawImage(menuImages[0], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
            menuImages[0] = null;
          }

          break;

        case STATE_COPYRIGHT:
        case STATE_PLATFORMS:
          drawBackground(0);

          if (screenState == STATE_COPYRIGHT) {
            drawScrollText(copyrightText);

            break;
          }

          drawScrollText(platformsText);

          if (scrollDone) {
            drawHintIcon(2);
          }

          break;
      }

      // Releases run's wait; the graphics fields are cleared so helpers cannot use this frame's
      // context later.
      frameReady = 1;

      graphics = null;

      directGraphics = null;
    } catch (Exception e) {
      // The game loop waits for frameReady, so a frame that failed must still release it.
      frameReady = 1;
    }
  }

  /**
   * Draws text with the full screen as clip; a negative bgColor skips the outline, otherwise the
   * text is first drawn in bgColor at four one-pixel offsets.
   */
  private static final void drawText(String text, int posX, int posY, int fgColor, int bgColor, int anchor) {
    graphics.setFont(font);

    graphics.setClip(0, 0, 128, 128);

    // Draw outline
    if (bgColor >= 0) {
      graphics.setColor(bgColor);
      graphics.drawString(text, posX + 1, posY, anchor);
      graphics.drawString(text, posX - 1, posY, anchor);
      graphics.drawString(text, posX, posY + 1, anchor);
      graphics.drawString(text, posX, posY - 1, anchor);
    }

    graphics.setColor(fgColor);
    graphics.drawString(text, posX, posY, anchor);
  }

  /**
   * Type 0 fills the screen black without images; 1 draws the background image; 2 also overlays
   * parts of the menu image. Types 1 and 2 go through setViewMode, which may load images and drops
   * the back buffer.
   */
  private void drawBackground(int drawType) {
    if (drawType > 0) {
      setViewMode(3);

      graphics.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

      if (drawType > 1) {
        setViewMode(2);
        graphics.setClip(0, 20, 128, 31);
        // The overlay is drawn at y 10 inside a clip that starts at y 20, so its rows 10 to 40
        // appear at screen rows 20 to 50; the second copy shows its top-left 65×10 area at (31,
        // 113).
        graphics.drawImage(menuImages[2], 0, 10, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(31, 113, 65, 10);
        graphics.drawImage(menuImages[2], 31, 113, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);
    }
  }

  /**
   * Draws only the highlighted entry, with arrows on both sides; the cursor is normalised with + n
   * % n, so pauseCursor -1 shows the last pause entry.
   */
  private void drawMenuItems(int y, int cursor, int color) {
    // MAIN MENU
    String label = "";

    if (screenState == STATE_MAIN_MENU) {
      int cur = (cursor + 8) % 8;
      label = menuItems[cur];

      if (cur == 3) {
        label += (hintsOn != 0) ? "On" : "Off";
      } else if (cur == 4) {
        label += (soundOn != 0) ? "On" : "Off";
      }

      drawText(label, COORD_MID, y, color, -1, Graphics.HCENTER | Graphics.TOP);
    } else { // PAUSE MENU
      int cur = (cursor + 5) % 5;
      label = pauseItems[cur];

      if (cur == 1) {
        label += (hintsOn != 0) ? "On" : "Off";
      } else if (cur == 2) {
        label += (soundOn != 0) ? "On" : "Off";
      }

      drawText(label, COORD_MID, y, color, 0, Graphics.HCENTER | Graphics.TOP);
    }

    // blinking arrows
    if (frameDelta % 1000 > 500) {
      // Each arrow is a 5×9 window into miscImage: the image is shifted so its column 39 appears
      // at x 17 and its column 43 at x 105, both from image row 69.
      graphics.setClip(17, y + 4, 5, 9);
      graphics.drawImage(miscImage, -22, y + 4 - 69, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(105, y + 4, 5, 9);
      graphics.drawImage(miscImage, 62, y + 4 - 69, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * yOffset -2 to 2 picks a level around currentLevel, wrapping; the selected one is yellow, the
   * others cyan. Unfinished levels use half the colour: 0xFEFE00 / 2 is 0x7F7F00, since each
   * channel is even.
   */
  private void drawMenuLevel(int yOffset) {
    int level = (currentLevel + yOffset + 6) % 6;
    int color = (yOffset == 0) ? 0xFEFE00 : 0x00FEFE;

    if (levelCompleted[level] == 0) {
      color /= 2;
    }

    drawText("Level " + (level + 1), COORD_MID, 50 + lineHeight * yOffset, color, -1, Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * Labels sit in the bottom corners on one text line; a null label is not drawn.
   */
  private static void drawSoftKeys(String left, String right) {
    if (left != null) {
      drawText(left, 2, 128 - lineHeight, MENU_COLOR, 0, Graphics.LEFT | Graphics.TOP);
    }

    if (right != null) {
      drawText(right, 126, 128 - lineHeight, MENU_COLOR, 0, Graphics.RIGHT | Graphics.TOP);
    }
  }

  /**
   * Type 0 shows miscImage's 9×5 region at (12, 35) in the bottom-right corner; type 1 shows its
   * 9×11 region at (28, 6) at the top left; other types show the start-up logo if it is still
   * loaded.
   */
  private static void drawHintIcon(int type) {
    if (type == 0) {
      graphics.setClip(118, 122, 9, 5);
      graphics.drawImage(miscImage, 106, 87, Graphics.TOP | Graphics.LEFT);
    } else if (type == 1) {
      graphics.setClip(3, 3, 9, 11);
      graphics.drawImage(miscImage, -25, -3, Graphics.TOP | Graphics.LEFT);
    } else if (menuImages[1] != null) {
      graphics.setClip(0, 0, 128, 128);
      graphics.drawImage(menuImages[1], 64, 98, Graphics.HCENTER | Graphics.BOTTOM);
    }
  }

  /**
   * Draws up to six '^'-separated lines starting textOffset lines into the text. Example: with
   * lineHeight 15 the spacing is 16, so page two (textOffset 6) starts at y 10 - 96 = -86; the
   * first six lines are skipped and the next six land at y 10, 26, ... 90.
   */
  private void drawScrollText(String srcText) {
    final int POS_Y = 10;
    final int MAX_LINE_COUNT = 6;
    int offsetY = POS_Y - textOffset * (lineHeight + 1);
    int textEnd;
    int textStart = 0;
    String line;
    scrollDone = false;

    for (int i = 0; offsetY < POS_Y + (lineHeight + 1) * MAX_LINE_COUNT;
        i++) {
      textEnd = srcText.indexOf('^', textStart);

      if (textEnd == -1) {
        textEnd = srcText.length();
      }

      line = srcText.substring(textStart, textEnd);

      // Lines above the window still have to be walked to find where the visible ones start, but
      // they are not drawn.
      if (offsetY >= POS_Y) {
        drawText(line, COORD_MID + 1, offsetY + 1, 0x444444, -1, Graphics.HCENTER | Graphics.TOP);
        drawText(line, COORD_MID, offsetY, MENU_COLOR_LIGHT, -1, Graphics.HCENTER | Graphics.TOP);
      }

      offsetY += lineHeight + 1;
      textStart = textEnd + 1;

      // Reaching the end sets scrollDone and returns before the page-turn check, so the last page
      // stays put; the calling screen reacts to the key instead.
      if (textStart > srcText.length()) {
        scrollDone = true;

        return;
      }
    }

    // next page on any key
    if (lastKey != -1) {
      // Any key turns the page by six lines; clearing input consumes the press.
      textOffset += MAX_LINE_COUNT;
      resetInput();
    }
  }

  /**
   * Draws the given line of a '^'-separated message.
   * @return true if the message has no such line
   */
  private static final boolean drawMessageLine(String srcText, int line) {
    boolean done=true;
    int textEnd;
    int textStart = 0;
    String text;

    for (int i = 0; true; i++) {
      textEnd = srcText.indexOf('^', textStart);

      if (textEnd == -1) {
        textEnd = srcText.length();
      }

      if (i == line) {
        text = srcText.substring(textStart, textEnd);

        drawText(text, COORD_MID, 128 - lineHeight - 1, 0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP);

	done=false;
	break;
      }

      // move along string
      textStart = textEnd + 1;

      if (textStart > srcText.length()) { // finish message

        break;
      }
    }

    return done;
  }

  /**
   * Switches which images are held in memory: 0 none, 1 the map back buffer,
   * 2 menu and background images, 3 the background image.
   */
  private final void setViewMode(int mode) {
    // The current mode is inferred from which images are held: a back buffer means 1, else the
    // menu overlay means 2, else the background means 3.
    int cur;

    if (backBuffer != null) {
      cur = 1;
    } else if (menuImages[2] != null) {
      cur = 2;
    } else if (menuImages[0] != null) {
      cur = 3;
    } else {
      cur = 0;
    }

    if (cur == mode) {
      return;
    }

    // The back buffer is freed on any change away from mode 1, before anything new is loaded.
    if (cur == 1) {
      backBuffer = null;

      System.gc();
    }

    switch (mode) {
      case 0:
      case 1:
        menuImages[2] = null;
        menuImages[0] = null;

        System.gc();

        if (mode == 1) {
          // tileSetImage must already be loaded here. A tile number from mapData is split into a
          // row and a column of this image.
          tilesPerRow = tileSetImage.getWidth() / tileWidth;
          // + binds tighter than &, so 8-pixel tiles give (128 + 16) & ~7 = 144 pixels, 18
          // columns, and (96 + 16) & ~7 = 112 pixels, 14 rows. That is exactly the tileX0..tileX1
          // and tileY0..tileY1 ranges drawView renders, so each buffer cell holds one distinct
          // tile.
          bufferWidth = 128 + tileWidth * 2 & (~(tileWidth - 1));
          bufferHeight = 96 + tileHeight * 2 & (~(tileHeight - 1));
          backBuffer = Image.createImage(bufferWidth, bufferHeight);
          needsRedraw = true;
        }

        break;

      // Mode 2 falls through to mode 3 so the background is also loaded.
      case 2:
        if (menuImages[2] == null) {
          loadImage(2, "/menu.png");
        }
      case 3:
      default:
        if (menuImages[0] == null) {
          loadImage(0, "/story.png");
        }

        // This path uses graphics, so modes 2 and 3 may only be requested during paint; modes 0
        // and 1 do not touch it.
        graphics.setClip(0, 0, 128, 128);

        break;
    }
  }

  /**
   * Checks the resource exists before createImage, so a missing file leaves the slot as it was;
   * errors are swallowed.
   */
  private static final void loadImage(int index, String filename) {
    try {
      InputStream probe = filename.getClass().getResourceAsStream(filename);
      if (probe != null) {
        probe.close();
        menuImages[index] = Image.createImage(filename);
      }
    } catch (Exception e) {}
  }

  /**
   * Opens the store, creating it if needed; record 1 is used only if it holds exactly 50 bytes,
   * otherwise progress is reset.
   */
  private static final void loadRecords() {
    try {
      RecordStore store = RecordStore.openRecordStore("POP2RECORD", true);

      if (store.getNumRecords() > 0 && store.getRecord(1, saveBuffer, 0) == 50) {
        for (int i = 0; i < 10; i++) {
          Hero.stats[i] = saveBuffer[i];
        }

        for (int i = 0; i < 6; i++) {
          levelCompleted[i] = saveBuffer[i + 10];
        }

        soundOn = saveBuffer[20];
        hintsOn = saveBuffer[21];

        for (int i = 0; i < 6; i++) {
          // The low byte is masked to 0-255 and the high byte keeps its sign: bytes 0x77, 0x01
          // give 119 + 256 = 375.
          levelScores[i] = (short) ((saveBuffer[2 * i + 30] & 255) + (saveBuffer[2 * i + 31] << 8));
        }
      } else {
        resetRecords();
      }

      store.closeRecordStore();
    } catch (Exception e) {}
  }

  /**
   * Only Hero.stats and the completion flags are cleared, in memory; writeSave stores them later.
   */
  private static final void resetRecords() {
    for (int i = 0; i < 10; i++) {
      Hero.stats[i] = 0;
    }

    for (int i = 0; i < 6; i++) {
      levelCompleted[i] = 0;
    }
  }

  static final void writeSave() {
    try {
      // Opens without creating; this relies on loadRecords having created the store at start-up.
      RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);

      for (int i = 0; i < 10; i++) {
        saveBuffer[i] = Hero.stats[i];
      }

      for (int i = 0; i < 6; i++) {
        saveBuffer[10 + i] = levelCompleted[i];
      }

      saveBuffer[20] = soundOn;
      saveBuffer[21] = hintsOn;

      for (int i = 0; i < 6; i++) {
        // Low byte first, then high byte: 375 is stored as 0x77, 0x01.
        saveBuffer[30 + 2 * i] = (byte) levelScores[i];
        saveBuffer[30 + 2 * i + 1] = (byte) (levelScores[i] >> 8);
      }

      if (store.getNumRecords() > 0) {
        store.setRecord(1, saveBuffer, 0, 50);
      } else {
        store.addRecord(saveBuffer, 0, 50);
      }

      store.closeRecordStore();
    } catch (Exception e) {}
  }

  /**
   * Big-endian unsigned 16-bit read: bytes 0x01, 0xF4 give 256 + 244 = 500, the +256 undoing the
   * sign of each negative byte.
   */
  static final int readShort(byte[] array, int offset) {
    int value = array[offset++];

    if (array[offset - 1] < 0) {
      value += 256;
    }

    value = (value << 8) + array[offset];

    if (array[offset] < 0) {
      value += 256;
    }

    return value;
  }

  /**
   * Big-endian 32-bit read, adding 256 for each negative byte: 00 00 01 2C gives 300.
   */
  static final int readInt(byte[] array, int offset) {
    int value = 0;
    int i = 0;

    while (i++ < 4) {
      value = (value << 8) + array[offset];

      if (array[offset] < 0) {
        value += 256;
      }

      ++offset;
    }

    return value;
  }

  /**
   * Little-endian 32-bit read, from byte 3 down to byte 0: 10 00 00 00 gives 16.
   */
  private static final int readIntLE(byte[] array, int offset) {
    int value = 0;

    for (int i = 3; i >= 0; i--) {
      value = (value << 8) + array[i + offset];

      if (array[i + offset] < 0) {
        value += 256;
      }
    }

    return value;
  }

  /**
   * Reads the strings, the playfield, the scene and the animations of the
   * current level from /o.bin and checks each block size.
   */
  private final boolean checkData() {
    // /o.bin starts with a block count and a 4-byte cumulative end offset per block, measured from
    // the end of that table. Each reader returns the bytes it used, and the running total must
    // match the table after each block; with four blocks the table ends at byte 18, so strings
    // ending at 1200 must leave curOffset at 1218.
    DataInputStream stream = null;
    try {
      int curOffset = 0;

      stream = new DataInputStream(this.getClass().getResourceAsStream("/o.bin"));

      int blocks = stream.readUnsignedShort();
      byte[] offsets = new byte[blocks * 4];
      stream.readFully(offsets, 0, blocks * 4);

      curOffset += 2 + blocks * 4;

      // Strings are read only on the first level load; later loads skip the block by its size.
      if (strings == null) {
        curOffset += readStrings(stream);
      } else {
        curOffset += stream.skipBytes(readInt(offsets, 4 * 0));
      }

      if (curOffset != readInt(offsets, 4 * 0) + (2 + blocks * 4)) {
        throw new Exception("error string size");
      }

      curOffset += readPlayfield(stream);

      if (curOffset != readInt(offsets, 4 * 1) + (2 + blocks * 4)) {
        throw new Exception("error playfield size");
      }

      curOffset += readScene(stream);

      if (curOffset != readInt(offsets, 4 * 2) + (2 + blocks * 4)) {
        throw new Exception("error scene size");
      }

      curOffset += readAnimations(stream);

      if (curOffset != readInt(offsets, 4 * 3) + (2 + blocks * 4)) {
        throw new Exception("error animation size");
      }

      stream.close();

      stream = null;
    } catch (Exception ex) {
      try {
        stream.close();
      } catch (Exception e) {}
      return false;
    }

    return true;
  }

  /**
   * Reads a count, skips one 4-byte offset per string, then reads the strings; the byte count adds
   * 2 plus length() per string, which matches only when each character is stored in one byte.
   */
  private final int readStrings(DataInputStream stream) {
    try {
      int curOffset = 0;
      int msgCount = stream.readUnsignedShort();
      stream.skipBytes(msgCount * 4); // no need to use strOffsets

      curOffset += 2 + msgCount * 4;

      if (strings == null) {
        strings = new String[msgCount];
      }

      for (int i = 0; i < msgCount; i++) {
        strings[i] = stream.readUTF();

        curOffset += 2 + strings[i].length();
      }

      return curOffset;
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Skips the maps before currentLevel using the cumulative end offsets, reads a header of five
   * shorts, reads the rest of this map into mapData, and skips the maps after it. Example: ends
   * 400, 900, 1500 and level 1 give a 400-byte skip, a 500-byte map with 490 bytes of cells, and a
   * 600-byte skip.
   */
  private final int readPlayfield(DataInputStream stream) {
    int read;

    try {
      int curOffset = 0;
      byte[] mapOffsets = null;

      int mapCount = stream.readUnsignedShort();
      mapOffsets = new byte[mapCount * 4];
      stream.readFully(mapOffsets, 0, mapCount * 4);

      // check if level exists
      if (currentLevel >= mapCount || currentLevel < 0) {
        // A level the file does not contain falls back to level 0 for this and the following
        // blocks.
        currentLevel = 0;
      }

      if (currentLevel > 0) {
        read = readInt(mapOffsets, 4 * (currentLevel - 1));
      } else {
        read = 0;
      }

      int curSize = readInt(mapOffsets, 4 * currentLevel) - read;
      curOffset += 2 + mapCount * 4;
      curOffset += stream.skipBytes(read); // skip maps on the left

      // Bytes left after this map: the last end offset minus this map's size and everything before
      // it.
      read = readInt(mapOffsets, 4 * (mapCount - 1)) - curSize - read;

      tileSetIndex = stream.readUnsignedShort();
      mapWidth = stream.readUnsignedShort();
      mapHeight = stream.readUnsignedShort();
      tileWidth = stream.readUnsignedShort();
      tileHeight = stream.readUnsignedShort();

      curOffset += 5 * 2;
      curSize -= 10;
      mapData = new byte[curSize];
      // A file that ends early throws, so 0 is returned and checkData rejects the level.
      stream.readFully(mapData, 0, curSize);
      curOffset += curSize;
      curOffset += stream.skipBytes(read);

      return curOffset;
    } catch (Exception e) {}

    return 0;
  }

  /**
   * Uses the same layout as the playfield block: the level's scene data goes to
   * levelManager.loadSprites with its size, and its return value is counted toward the size check.
   */
  private final int readScene(DataInputStream stream) {
    int read;

    try {
      int curOffset = 0;
      int curSize;
      byte[] sceneOffsets = null;
      int sceneCount = stream.readUnsignedShort();

      sceneOffsets = new byte[sceneCount * 4];
      stream.readFully(sceneOffsets, 0, sceneCount * 4);

      if (currentLevel > 0) {
        read = readInt(sceneOffsets, 4 * (currentLevel - 1));
      } else {
        read = 0;
      }

      curSize = readInt(sceneOffsets, 4 * currentLevel) - read;
      curOffset += 2 + sceneCount * 4;
      curOffset += stream.skipBytes(read); // skip scene on the left
      curOffset += levelManager.loadSprites(stream, curSize);

      read = readInt(sceneOffsets, 4 * (sceneCount - 1)) - curSize - read;
      curOffset += stream.skipBytes(read);

      return curOffset;
    } catch (Exception e) {}

    return 0;
  }

  /**
   * Loads the sprite sheets into LevelManager.spriteSheets
   */
  private final int readAnimations(DataInputStream stream) {
    // Reads every sheet in the block, not only those of the current level, replacing
    // LevelManager.spriteSheets each time.
    int curOffset = 0;
    SpriteSheet sheet;
    int sheetCount = 0;

    try {
      sheetCount = stream.readUnsignedShort();
      curOffset += 2;
      LevelManager.spriteSheets = new SpriteSheet[sheetCount];

      for (int i = 0; i < sheetCount; i++) {
        stream.readUnsignedShort(); // ignore
        curOffset += 2;
        sheet = new SpriteSheet();
        LevelManager.spriteSheets[i] = sheet;
        curOffset += sheet.load(stream);
      }
    } catch (Exception e) {
      return 0;
    }

    return curOffset;
  }

  /**
   * Loads only the images not already held: misc and prince always, plus sandman and the level's
   * tile set when menu is false. On failure it returns false and turns a loading level into the
   * pause state.
   */
  private static final boolean loadImages(boolean menu) {
    try {
      System.gc();

      if (miscImage == null) {
        miscImage = Image.createImage("/misc.png");
      }

      if (princeImage == null) {
        princeImage = Image.createImage("/prince.png");
      }

      if (!menu) {
        if (sandmanImage == null) {
          sandmanImage = Image.createImage("/sandman.png");
        }

        if (tileSetImage == null) {
          tileSetImage = Image.createImage("/" + strings[tileSetIndex]);
        }
      }
    } catch (Exception outOfMemory) {
      if (screenState == STATE_LEVEL) {
        screenState = STATE_PAUSE;
      }

      return false;
    }

    return true;
  }

  /**
   * Drops the level images; true also drops the prince and misc images.
   */
  private static final void unloadImages(boolean gameOver) {
    sandmanImage = null;

    tileSetImage = null;

    if (gameOver) {
      princeImage = null;

      miscImage = null;
    }
  }

  /**
   * /sound.bin holds little-endian ints: a header n, then n more ints, then the sound data, with
   * soundCount = n - 1. The second and later ints are cumulative end offsets: with n = 3 and
   * values 120 and 300, sound 0 is 120 bytes and sound 1 is 180.
   */
  private final void loadSounds() {
    int bufferSize;

    try {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/sound.bin"));
      byte[] buffer = new byte[4];
      stream.readFully(buffer);
      soundCount = readIntLE(buffer, 0) - 1;
      buffer = new byte[soundCount * 4 + 4];
      stream.readFully(buffer, 0, soundCount * 4 + 4);
      int offset = 0;
      sounds = new byte[soundCount][];

      for (int i = 0; i < soundCount; i++) {
        bufferSize = readIntLE(buffer, 4 + 4 * i) - offset;
        sounds[i] = new byte[bufferSize];
        stream.readFully(sounds[i], 0, bufferSize);
        offset += bufferSize;
      }

      stream.close();

      stream = null;
      buffer = null;
    } catch (Exception e) {
      // Error opening the stream
    }
  }

  /**
   *  Play the sound specified, stopping any currently active sounds.
   * @param soundIndex The sound to be played, -1 only stops the current one.
   * @param times How many times to play it.
   */
  static final void playSound(int soundIndex, int times) {
    // Nothing plays, and nothing is stopped, while sound is off.
    if (soundOn == 0 || soundIndex > soundCount) {
      return;
    }

    if (soundIndex == -1) { //stop if playing
      if (currentSound != null && currentSound.getState() == 0) {
        currentSound.stop();
      }

      return;
    }

    if (sounds == null || sounds[soundIndex] == null) {
      return;
    }

    try {
      if (currentSound == null) {
        // The first call creates the Sound; later calls stop it if needed and reload the same
        // object with the new tone data, so only one effect plays at a time.
        currentSound = new Sound(sounds[soundIndex], Sound.FORMAT_TONE);
      } else {
        if (currentSound.getState() == 0) {
          currentSound.stop();
        }

        currentSound.init(sounds[soundIndex], Sound.FORMAT_TONE);
      }

      currentSound.play(times);
    } catch (Exception e) {
      // Error play sound
    }
  }

  /**
   * viewX and viewY are the world pixel coordinates of the view's top-left corner. The method
   * brings backBuffer up to date with any tile columns or rows that came into view, then copies
   * the 128×96 window to screen y 16, in up to four parts where the buffer wraps.
   */
  private final void drawView(final int viewX, final int viewY) {
    Graphics backGC = backBuffer.getGraphics();
    final int tileX0 = viewX / tileWidth;
    final int tileX1 = tileX0 + (128 / tileWidth) + 1;
    final int tileY0 = viewY / tileHeight;
    final int tileY1 = tileY0 + (96 / tileHeight) + 1;

    if (needsRedraw) {
      needsRedraw = false;
      drawTiles(backGC, tileX0, tileY0, tileX1, tileY1);

      // Store the viewport parameters for drawing
      viewTileX = tileX0;
      viewTileY = tileY0;
      viewTileRight = tileX1;
      viewTileBottom = tileY1;
    }

    // Draw any new horizontal tiles
    if (viewTileX != tileX0) {
      int startX, endX;

      // Scrolling right by one tile from column 10 draws column 28 (old right edge 27 + 1) at
      // pixel 224 % 144 = 80, exactly where column 10 was, so the departing column is overwritten.
      if (viewTileX < tileX0) {
        startX = viewTileRight + 1;
        endX = tileX1;
      } else {
        startX = tileX0;
        endX = viewTileX - 1;
      }

      drawTiles(backGC, startX, tileY0, endX, tileY1);
      viewTileX = tileX0;
      viewTileRight = tileX1;
    }

    // Draw any new vertical tiles
    if (viewTileY != tileY0) {
      int startY, endY;

      if (viewTileY < tileY0) {
        startY = viewTileBottom + 1;
        endY = tileY1;
      } else {
        startY = tileY0;
        endY = viewTileY - 1;
      }

      drawTiles(backGC, tileX0, startY, tileX1, endY);
      viewTileY = tileY0;
      viewTileBottom = tileY1;
    }

    // Figure out how much of each part of the buffers to draw.
    final int partX0 = viewX % bufferWidth;
    final int partY0 = viewY % bufferHeight;
    final int partX1 = (viewX + 128) % bufferWidth;
    final int partY1 = (viewY + 96) % bufferHeight;

    // Example: viewX 100 gives partX0 100 and partX1 228 % 144 = 84, so it wraps: buffer x 100-143
    // goes to screen x 0-43 and buffer x 0-83 to screen x 44-127. Wrapped rows are placed so they
    // end at screen y 111.
    if (partX1 > partX0) { // does not wrap horizontally
      if (partY1 > partY0) // does not wrap vertically
      {
        drawPart(partX0, partY0, 128, 96, 0, 16);
      } else // wraps vertically
      {
        drawPart(partX0, partY0, 128, 96 - partY1, 0, 16);
        drawPart(partX0, 0, 128, partY1, 0, 112 - partY1);
      }
    } else // wraps horizontally
    {
      if (partY1 > partY0) // does not wrap vertically
      {
        drawPart(partX0, partY0, 128 - partX1, 96, 0, 16);
        drawPart(0, partY0, partX1, 96, 128 - partX1, 16);
      } else // wraps vertically
      {
        drawPart(partX0, partY0, 128 - partX1, 96 - partY1, 0, 16);
        drawPart(partX0, 0, 128 - partX1, partY1, 0, 112 - partY1);
        drawPart(0, partY0, partX1, 96 - partY1, 128 - partX1, 16);
        drawPart(0, 0, partX1, partY1, 128 - partX1, 112 - partY1);
      }
    }
  }

  /**
   * Renders tiles in the inclusive rectangle tileX0..tileX1, tileY0..tileY1 into the wrapping
   * buffer, starting at each tile's position modulo the buffer size and wrapping as it advances.
   * Each cell is clipped to one tile, and the whole tile set is drawn shifted so only that tile
   * shows.
   */
  private final void drawTiles(final Graphics backGraphics,
      final int tileX0, final int tileY0,
      final int tileX1, final int tileY1) {
    final DirectGraphics backDG = DirectUtils.getDirectGraphics(backGraphics);

    // Tile positions in mapData
    int tileIndex;

    // Pixel positions in buffer
    int posX;
    int posY = (tileY0 * tileHeight) % bufferHeight;
    int imageTileY;
    int imageTileX;
    int transform;

    for (int tileY = tileY0; tileY <= tileY1; tileY++) {
      posX = (tileX0 * tileWidth) % bufferWidth;

      for (int tileX = tileX0; tileX <= tileX1; tileX++) {
        // Find the tile index to draw into the current cell.
        tileIndex = tileIndex(tileX, tileY);

        backGraphics.setClip(posX, posY,
            tileWidth, tileHeight);

        // Cells outside the map, and cells whose attribute byte is -1, are filled black.
        if (tileIndex >= 0 && mapData[tileIndex] != -1) {  // is this a valid tile?
          final int attributes = mapData[tileIndex];
          // The tile number has 9 bits, with bit 0 of the attribute byte as the top bit; bit 6
          // flips horizontally and bit 7 vertically. Attribute 0x41 and byte 0x05 give tile 261,
          // flipped horizontally.
          final int tileNumber = (mapData[tileIndex + 1]&255) + ((attributes&1) << 8);

          // With 16 tiles per row, tile 261 comes from row 16, column 5 of the tile set.
          imageTileY = (tileNumber / tilesPerRow) * tileHeight;
          imageTileX = (tileNumber % tilesPerRow) * tileWidth;

          if ((attributes&192) == 0) {
            backGraphics.drawImage(tileSetImage, posX - imageTileX, posY - imageTileY, Graphics.TOP | Graphics.LEFT);
          } else {
            transform = 0;

            if ((attributes&64) != 0) {
              transform |= DirectGraphics.FLIP_HORIZONTAL;
              // A flip mirrors the whole tile set image, so the tile's source position is mirrored
              // too: x becomes width - x - tileWidth.
              imageTileX = tileSetImage.getWidth() - imageTileX - tileWidth;
            }

            if ((attributes&128) != 0) {
              transform |= DirectGraphics.FLIP_VERTICAL;
              imageTileY = tileSetImage.getHeight() - imageTileY - tileHeight;
            }

            backDG.drawImage(tileSetImage, posX - imageTileX, posY - imageTileY, Graphics.TOP | Graphics.LEFT, transform);
          }
        } else {
          backGraphics.setColor(0);
          backGraphics.fillRect(posX, posY, tileWidth, tileHeight);
        }

        // Advance the x position to the next column
        posX += tileWidth;

        if (posX >= bufferWidth) {
          posX -= bufferWidth;
        }
      }

      // Advance the y position to the next row
      posY += tileHeight;

      if (posY >= bufferHeight) {
        posY -= bufferHeight;
      }
    }
  }

  // Returns the corresponding index in mapData, or -1 outside the map
  private final int tileIndex(final int x, final int y) {
    // Make sure the position is within the bounds of the map
    if ((x >= 0) && (x < mapWidth) && (y >= 0) && (y < mapHeight)) {
      // Two bytes per cell, in row-major order: with a map 40 cells wide, cell (3, 2) starts at (2
      // * 40 + 3) * 2 = 166.
      return (((y * mapWidth) + x) * 2);
    }

    return -1;
  }

  // Collision type of a map cell; cells outside the map count as 3
  static final byte tileType(final int x, final int y) {
    if ((x >= 0) && (x < mapWidth) && (y >= 0) && (y < mapHeight)) {
      // Takes bits 1 to 5 of the attribute byte; value 2 is returned as 1, value 1 as 3, and any
      // other value as is. Attribute 0x04 gives 2, which is returned as 1.
      final byte attrib = (byte) ((mapData[(((y * mapWidth) + x) * 2)]&TILE_COLLISION_MASK) >> 1);

      if (attrib == 2) {
        return 1;
      }

      if (attrib == 1) {
        return 3;
      }

      return attrib;
    }

    return 3;
  }

  /**
   * Copies the backBuffer rectangle at (partX, partY) of size partW×partH to screen position
   * (posX, posY) by clipping and offsetting the whole buffer.
   */
  private final void drawPart(final int partX, final int partY, final int partW, final int partH, final int posX, final int posY) {
    graphics.setClip(posX, posY, partW, partH);
    graphics.drawImage(backBuffer, posX - partX, posY - partY, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Clears all key state, queued changes, the last key and the tick counter, so nothing pressed so
   * far reaches the next screen.
   */
  static final void resetInput() {
    for (int i = 0; i < 7; i++) {
      keyStates[i] = KEY_IDLE;
      pendingKeys[i] = KEY_IDLE;
    }

    lastKey = -1;
    keyTicks = 0;
  }

  /**
   * Maps key codes to buttons and records the press; code -11 stops the main loop. The 5 and
   * select keys act as fire in play and as the confirm (soft-right) key elsewhere.
   */
  protected final void keyPressed(int keyCode) {
    if (busy) {
      return;
    }

    int button = -1;

    switch (keyCode) {
      case -11:
        running = 0;

        break;

      case -7:
        button = BUTTON_SOFT_RIGHT;

        break;

      case -6:
        button = BUTTON_SOFT_LEFT;

        break;

      case -5:
      case KEY_NUM5:
        lastKey = -1;
        button = (screenState == STATE_RUN) ? BUTTON_FIRE : BUTTON_SOFT_RIGHT;

        break;

      case -4:
      case KEY_NUM6:
        button = BUTTON_RIGHT;

        break;

      case -3:
      case KEY_NUM4:
        button = BUTTON_LEFT;

        break;

      case -2:
      case KEY_NUM8:
        button = BUTTON_DOWN;

        break;

      case -1:
      case KEY_NUM2:
        button = BUTTON_UP;

        break;

      default:
    }

    if (button > -1) {
      // quick second press of left or right while playing
      if (screenState == STATE_RUN && lastKey == button && (lastKey == BUTTON_LEFT || lastKey == BUTTON_RIGHT) && keyTicks <= 4) {
        keyStates[button] = KEY_DOUBLE_TAP;
      } else {
        lastKey = (byte) button;
        keyTicks = 0;

        // A press arriving while the previous release is still visible is queued, so that release
        // is seen for a tick first.
        if (keyStates[button] == KEY_RELEASED) {
          pendingKeys[button] = KEY_PRESSED;
        } else {
          keyStates[button] = KEY_PRESSED;
          pendingKeys[button] = KEY_IDLE;
        }
      }
    }
  }

  /**
   * Records releases of the direction keys, and of 5 or select only in play; soft keys need no
   * release because updateKeys clears them every tick.
   */
  protected final void keyReleased(int keyCode) {
    if (busy) {
      return;
    }

    int button = -1;

    switch (keyCode) {
      case -5:
      case KEY_NUM5:
        if (screenState == STATE_RUN) {
          button = BUTTON_FIRE;
        }

        break;

      case -4:
      case KEY_NUM6:
        button = BUTTON_RIGHT;

        break;

      case -3:
      case KEY_NUM4:
        button = BUTTON_LEFT;

        break;

      case -2:
      case KEY_NUM8:
        button = BUTTON_DOWN;

        break;

      case -1:
      case KEY_NUM2:
        button = BUTTON_UP;

        break;

      default:
    }

    if (button > -1) {
      // A release of a key that is still KEY_PRESSED is queued, so the press is seen for a full
      // tick before the release.
      if (keyStates[button] == KEY_PRESSED) {
        pendingKeys[button] = KEY_RELEASED;
      } else {
        keyStates[button] = KEY_RELEASED;
        pendingKeys[button] = KEY_IDLE;
      }
    }
  }

  protected final void hideNotify() {
    // pause the game when the canvas is hidden
    pauseGame();
  }

  /**
   * Nothing happens when the canvas is shown again; a paused game waits for Resume in the pause
   * menu.
   */
  protected final void showNotify() {
  }
}
