/*
 * Holds the level's sprite records, the live Sprite objects built from them, and the camera.
 * loadSprites reads a count followed by length-prefixed records into levelData. A sprite is
 * created from its record when its bounds enter the 128x96 view and saved back when it leaves.
 * swapSpriteState snapshots levelData at a checkpoint and restores it on death, keeping only the
 * hero and companion instances. Each frame, updateActiveSprites creates, drops and updates
 * sprites, then eases the camera.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class LevelManager {

    /**
     * Checkpoint copy of levelData, the same length, filled by swapSpriteState(true).
     */
    static byte[] levelBackup;
    static SpriteSheet[] spriteSheets;
    static boolean scrolled;

    /**
     * Records start at offset 2, each a 2-byte length followed by that many bytes, with byte 2 as
     * the type. Only the Hero (type 5) and the companion (type 4 with bit 0x4 of byte 4) are built
     * here, and neither is loaded yet. Records of lengths 20 and 30 sit at offsets 2 and 24, and
     * 56 is returned.
     */
    public final int loadSprites(DataInputStream inputStream, int levelDataLength) throws IOException {
        levelData = new byte[levelDataLength];
        levelBackup = new byte[levelDataLength];
        inputStream.readFully(levelData, 0, levelDataLength);
        spriteCount = PrinceOfPersiaCanvas.readShort(levelData, 0);
        sprites = new Sprite[spriteCount];
        spriteOffsets = new int[spriteCount];
        // No sprite exists yet, so this only copies the fresh data into levelBackup as the first
        // checkpoint.
        swapSpriteState(true);
        int offset = 2;
        for (int index = 0; index < spriteCount; index++) {
            spriteOffsets[index] = offset;
            if (levelData[offset + 2] == 5) {
                hero = new Hero();
                sprites[index] = hero;
            } else if (levelData[offset + 2] == 4 && (levelData[offset + 4] & 0x4) != 0) {
                companion = new Sprite();
                sprites[index] = companion;
            }
            offset += 2 + PrinceOfPersiaCanvas.readShort(levelData, offset);
        }
        return offset;
    }

    public final void releaseSprites() {
        if (spriteSheets != null) {
            for (int index = 0; index < spriteSheets.length; index++) {
                spriteSheets[index].image = null;
                spriteSheets[index] = null;
            }
            spriteSheets = null;
        }
        if (sprites != null) {
            for (int index = 0; index < spriteCount; index++) {
                sprites[index] = null;
            }
            sprites = null;
        }
        spriteOffsets = null;
        spriteCount = 0;
        levelData = null;
        levelBackup = null;
    }

    /**
     * Type 4 with an action below 6 gets the companion as target; type 6 runs collide once at
     * creation.
     */
    static final Sprite createSprite(int index) {
        Sprite sprite = new Sprite();
        sprites[index] = sprite;
        sprite.load(levelData, spriteOffsets[index]);
        if (sprite.type == 4 && sprite.action < 6) {
            sprite.target = companion;
        } else if (sprite.type == 6) {
            sprite.collide(1, true);
        }
        return sprite;
    }

    /**
     * Saving first keeps the sprite's changes for when it is recreated; a focus on it is dropped
     * so moveCamera stops tracking it.
     */
    private static final void removeSprite(int index) {
        sprites[index].save(levelData, spriteOffsets[index]);
        if (focusSprite != null && focusSprite.equals(sprites[index])) {
            focusSprite = null;
        }
        sprites[index] = null;
    }

    static final void swapSpriteState(boolean saveState) {
        if (saveState) {
            for (int index = 0; index < spriteCount; index++) {
                if (sprites[index] != null) {
                    sprites[index].save(levelData, spriteOffsets[index]);
                }
            }
            System.arraycopy(levelData, 0, levelBackup, 0, levelData.length);
        } else {
            // All instances except the hero and companion are discarded and rebuilt from the
            // restored records when next in view; the kept instances keep their current values.
            System.arraycopy(levelBackup, 0, levelData, 0, levelData.length);
            for (int index = 0; index < spriteCount; index++) {
                if (sprites[index] != null && !sprites[index].equals(hero) && !sprites[index].equals(companion)) {
                    sprites[index] = null;
                }
            }
            focusSprite = null;
            System.gc();
        }
    }

    /**
     * Rebuilds the scene after loading: loads existing instances from their records, jumps the
     * camera, creates sprites already in view, and zeroes the cached bar widths so drawHud
     * repaints any nonzero bar.
     */
    public final void updateSprites() {
        for (int index = 0; index < spriteSheets.length; index++) {
            spriteSheets[index].selectImage();
        }
        for (int index = 0; index < spriteCount; index++) {
            Sprite sprite = sprites[index];
            if (sprite != null) {
                sprite.load(levelData, spriteOffsets[index]);
            }
        }
        focusSprite = null;
        moveCamera(true);
        for (int index = 0; index < spriteCount; index++) {
            if (isInView(cameraX, cameraY, levelData, spriteOffsets[index]) && sprites[index] == null) {
                createSprite(index);
            }
        }
        healthBarWidth = 0;
        staminaBarWidth = 0;
        hero.alignToGround(true);
    }

    public final void render() {
        for (int index = 0; index < spriteCount; index++) {
            if (sprites[index] != null && sprites[index].flags[3]) {
                sprites[index].draw(cameraX, cameraY - 16);
            }
        }
        PrinceOfPersiaCanvas.graphics.setClip(0, 0, 128, 128);
        if (hero != null) {
            if (!scrolled) {
            }
            drawHud();
        }
    }

    // Draws the health bar and, once unlocked, the stamina bar.
    private void drawHud() {
        // A full bar is 53 px, so health 3 of 7 gives 53*3/7 = 22 px. The stamina bar is
        // right-aligned to end at x 125, so maxStamina 100 gives staminaX = 72. Each bar repaints
        // only when its width changes or redrawTop is set.
        int x = 15;
        int y = 6;
        int h = 4;
        int maxLength = 53;
        int maxHealthWidth = maxLength * hero.maxHealth / 7;
        int healthWidth = maxLength * hero.health / 7;
        if (healthWidth != healthBarWidth || PrinceOfPersiaCanvas.redrawTop) {
            healthBarWidth = healthWidth;
            PrinceOfPersiaCanvas.graphics.setColor(16711680);
            PrinceOfPersiaCanvas.graphics.fillRect(x, y, healthBarWidth, h);
            PrinceOfPersiaCanvas.graphics.setColor(2097152);
            PrinceOfPersiaCanvas.graphics.fillRect(x + healthBarWidth, y, maxHealthWidth - healthBarWidth, h);
            PrinceOfPersiaCanvas.graphics.setColor(16777215);
            PrinceOfPersiaCanvas.graphics.drawRoundRect(x, y - 1, maxHealthWidth, h + 1, 2, 2);
        }
        if (Hero.stats[2] <= 0) {
            return;
        }
        int maxStaminaWidth = maxLength * hero.maxStamina / 100;
        int staminaWidth = maxLength * hero.stamina / 100;
        if (PrinceOfPersiaCanvas.nowTime % 600 > 300 && ((staminaWidth * 10) / maxStaminaWidth < 4 || PrinceOfPersiaCanvas.pendingMessage == 7)) {
            return;
        }
        if (staminaWidth != staminaBarWidth || PrinceOfPersiaCanvas.redrawTop) {
            staminaBarWidth = staminaWidth;
            int staminaX = 125 - maxStaminaWidth;
            PrinceOfPersiaCanvas.graphics.setColor(33008);
            PrinceOfPersiaCanvas.graphics.fillRect((staminaX + maxStaminaWidth) - staminaBarWidth, y, staminaBarWidth, h);
            PrinceOfPersiaCanvas.graphics.setColor(4128);
            PrinceOfPersiaCanvas.graphics.fillRect(staminaX, y, maxStaminaWidth - staminaBarWidth, h);
            PrinceOfPersiaCanvas.graphics.setColor(16777215);
            PrinceOfPersiaCanvas.graphics.drawRoundRect(staminaX, y - 1, maxStaminaWidth, h + 1, 2, 2);
        }
    }

    /**
     * Scans from the last index down and returns the first live sprite, other than the caller,
     * with type 1 to 5 that canReach accepts, or null.
     */
    static final Sprite findTarget(Sprite sprite) {
        int index = spriteCount - 1;
        while (index >= 0) {
            Sprite other = sprites[index];
            if (other != null && other.flags[3] && other != sprite && other.type >= 1 && other.type <= 5 && sprite.canReach(other)) {
                return other;
            }
            index--;
        }
        return null;
    }

    static final boolean hasCollisionWith(Sprite sprite) {
        int index = spriteCount - 1;
        while (index >= 0) {
            Sprite other = sprites[index];
            if (other != null && other.flags[3]) {
                if (other.type == 5 || other.type == 6 || other.type == 4) {
                    if (sprite.intersects(other)) {
                        return true;
                    }
                }
            }
            index--;
        }
        return false;
    }

    public final void updateActiveSprites() {
        // An in-view record gets an instance; an out-of-view one is saved and dropped unless
        // flags[2] is set, and a dropped one skips update. The camera moves after all updates.
        for (int index = spriteCount - 1; index >= 0; index--) {
            if (isInView(cameraX, cameraY, levelData, spriteOffsets[index])) {
                if (sprites[index] == null) {
                    sprites[index] = createSprite(index);
                }
            } else if (sprites[index] != null && !sprites[index].flags[2]) {
                removeSprite(index);
                continue;
            }
            if (sprites[index] != null) {
                sprites[index].update(cameraX, cameraY);
            }
        }
        moveCamera(false);
    }

    /**
     * Bit 0x4 keeps a record always in view. Otherwise the shorts at offsets 10, 12, 14 and 16 act
     * as minimum x, minimum y, maximum x and maximum y; x bounds of 200 to 300 stay in view for
     * cameraX from 72 to 300.
     */
    private final boolean isInView(int cameraX, int cameraY, byte[] levelData, int offset) {
        if ((levelData[offset + 4] & 0x4) != 0) {
            return true;
        }
        int limit = PrinceOfPersiaCanvas.readShort(levelData, offset + 16);
        if (cameraX > PrinceOfPersiaCanvas.readShort(levelData, offset + 14) || cameraY > limit) {
            return false;
        }
        limit = PrinceOfPersiaCanvas.readShort(levelData, offset + 12);
        if (cameraX + 128 < PrinceOfPersiaCanvas.readShort(levelData, offset + 10) || cameraY + 96 < limit) {
            return false;
        }
        return true;
    }

    /**
     * A gap no larger than the speed is taken whole. Otherwise the step is 1 px, or 2 px when the
     * gap left after the speed is 16 or more, plus the speed when moving the same way: gap 40 at
     * speed 3 gives 5, and gap -20 at speed 2 gives -2.
     */
    private static int clampStep(int delta, int velocity) {
        if (Math.abs(delta) > Math.abs(velocity)) {
            if (velocity != 0 && delta / velocity > 0) {
                delta = delta - velocity;
            }
            if (delta > 0) {
                if (delta < 16) {
                    delta = 1;
                } else {
                    delta = 2;
                }
                if (velocity > 0) {
                    delta = delta + velocity;
                }
            } else {
                if (delta > -16) {
                    delta = -1;
                } else {
                    delta = -2;
                }
                if (velocity < 0) {
                    delta = delta + velocity;
                }
            }
        }
        return delta;
    }

    /**
     * destX and destY are offsets from the current camera position, centring the 128x96 view on
     * the hero's mid-height. A focus sprite within 96 by 72 px shifts the centre to the midpoint
     * between them; farther away the focus is dropped. With no focus, a hero at 200 px with
     * lookAheadX 32 and cameraX 100 gives destX 68.
     */
    static final void moveCamera(boolean immediate) {
        int destX = -1;
        int destY = -1;
        if (focusSprite != null) {
            int dx = hero.x - focusSprite.x >> 8;
            int dy = hero.y - focusSprite.y >> 8;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            if (dx < 96 && dy < 72) {
                destX = (hero.x + focusSprite.x) / 2 >> 8;
                destX = destX - 64;
                destX -= cameraX;
                destY = (hero.y + focusSprite.y) / 2 >> 8;
                destY += (hero.getBounds()[3] + hero.getBounds()[1]) / 2;
                destY -= 48;
                destY -= cameraY;
            } else {
                focusSprite = null;
                destX = -1;
                destY = destX;
            }
        }
        if (focusSprite == null) {
            destX = (hero.x >> 8) - 64;
            destY = (hero.y >> 8) + (hero.getBounds()[3] + hero.getBounds()[1]) / 2 - 48;
            destX += Hero.lookAheadX - cameraX;
            destY += Hero.lookAheadY - cameraY;
        }
        if (immediate) {
            PrinceOfPersiaCanvas.needsRedraw = true;
            cameraX += destX;
            cameraY += destY;
        } else {
            // Eased mode follows clampStep using the hero's speed in pixels; a shake adds plus or
            // minus 4 px while shakeTimer counts down.
            cameraX += clampStep(destX, hero.velocityX >> 8);
            cameraY += clampStep(destY, hero.velocityY >> 8);
            if (shakeTimer > 0) {
                cameraY += shakeTimer % 2 == 1 ? 4 : -4;
                shakeTimer--;
            }
        }
        // Clamped last so the view stays inside the map; mapWidth 40 caps cameraX at 40 * 8 - 128
        // = 192.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > PrinceOfPersiaCanvas.mapWidth * 8 - 128) {
            cameraX = PrinceOfPersiaCanvas.mapWidth * 8 - 128;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > PrinceOfPersiaCanvas.mapHeight * 8 - 96) {
            cameraY = PrinceOfPersiaCanvas.mapHeight * 8 - 96;
        }
    }
    static Hero hero;
    static Sprite companion;
    static int spriteCount;
    static Sprite[] sprites;
    static int[] spriteOffsets;
    static byte[] levelData;
    static int cameraX;
    static int cameraY;
    static int shakeTimer;
    static Sprite focusSprite;
    /**
     * Last drawn bar widths, which drawHud compares to skip unchanged repaints.
     */
    private int healthBarWidth;
    private int staminaBarWidth;
}
