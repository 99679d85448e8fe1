/**
 * A figure or object of the level: the hero's base class and every scene record's live form.
 * Positions are 8.8 fixed point with the origin at the bottom centre of the body, so a sprite
 * standing on a tile row has y 1 px above the row's top. Boxes are {left, top, right, bottom} in
 * px from the origin, both edges included, mirrored when the sprite faces left.
 */
public class Sprite {
    int type;
    SpriteSheet sheet;
    /** 0 faces left, 1 grounded, 2 always live, 3 shown. */
    boolean[] flags = new boolean[4];
    int action;
    int frameIndex = -1;
    byte[] frameBounds = new byte[4];
    byte[] attackBounds = new byte[4];
    boolean animationDone;
    int x;
    int y;
    int velocityX;
    int velocityY;
    int targetX;
    int targetY;
    Sprite target;
    int health;
    int maxHealth;
    int hurtTimer;
    int respawnX;
    int respawnY;
    int groundContact;
    int topContact;
    int leftContact;
    int rightContact;
    byte[] attributes;
    /** The record's live box in level px: left, top, right, bottom. */
    int[] liveBox = new int[4];
    private int step;
    private int ticks;
    /** Set once the current attack step has hit something. */
    private boolean hitDone;

    /**
     * Reads the scene record at offset: +2 type, +3 sheet, +4 flags, +5 action, +6 x, +8 y, +10
     * live box, +18 attributes up to the record's end.
     */
    final void load(byte[] data, int offset) {
        type = data[offset + 2];
        sheet = LevelManager.spriteSheets[data[offset + 3]];
        for (int i = 0; i < 4; i++) {
            flags[i] = (data[offset + 4] >> i & 1) != 0;
        }
        x = (short) PrinceOfPersiaCanvas.readShort(data, offset + 6) << 8;
        y = (short) PrinceOfPersiaCanvas.readShort(data, offset + 8) << 8;
        for (int i = 0; i < 4; i++) {
            liveBox[i] = (short) PrinceOfPersiaCanvas.readShort(data, offset + 10 + 2 * i);
        }
        attributes = new byte[PrinceOfPersiaCanvas.readShort(data, offset) - 16];
        System.arraycopy(data, offset + 18, attributes, 0, attributes.length);
        velocityX = 0;
        velocityY = 0;
        setAction(data[offset + 5], 1);
        init();
    }

    /** Writes flags, action, position and attributes back to the record at offset. */
    final void save(byte[] data, int offset) {
        int bits = data[offset + 4] & ~15;
        for (int i = 0; i < 4; i++) {
            if (flags[i]) {
                bits |= 1 << i;
            }
        }
        data[offset + 4] = (byte) bits;
        data[offset + 5] = (byte) action;
        data[offset + 6] = (byte) (x >> 16);
        data[offset + 7] = (byte) (x >> 8);
        data[offset + 8] = (byte) (y >> 16);
        data[offset + 9] = (byte) (y >> 8);
        System.arraycopy(attributes, 0, data, offset + 18, attributes.length);
    }

    /** An enemy's health is its first attribute; the companion follows the hero. */
    void init() {
        if (type == 1) {
            health = attributes[0];
            maxHealth = health;
        } else if (type == 4 && flags[2]) {
            target = LevelManager.hero;
        }
    }

    /**
     * Mode 1 starts the action from its first frame and applies the animation's motion: flag 0x02
     * sets velocityX from extras[0] along the facing, 0x04 sets velocityY from extras[1]. Mode 0
     * only switches the pose.
     */
    final void setAction(int newAction, int mode) {
        action = newAction;
        step = 0;
        ticks = 0;
        hitDone = false;
        if (mode == 1) {
            animationDone = false;
            if (action < sheet.flags.length) {
                int animFlags = sheet.flags[action];
                if ((animFlags & 2) != 0) {
                    velocityX = flags[0] ? -sheet.extras[action * 4] : sheet.extras[action * 4];
                }
                if ((animFlags & 4) != 0) {
                    velocityY = sheet.extras[action * 4 + 1];
                }
            }
        }
        refreshFrame();
    }

    /**
     * A step above 0 jumps to that step of the action; 0 shows the current pair one more tick and
     * moves on when its ticks are over, wrapping a looping animation and holding the last frame of
     * any other. Either way animationDone is set once the last pair is over.
     */
    final void stepAnimation(int newStep) {
        if (newStep > 0) {
            step = newStep;
            ticks = 0;
        } else if (frameIndex >= 0 && ++ticks >= sheet.getTicks(action, step)) {
            ticks = 0;
            if (++step >= sheet.counts[action]) {
                animationDone = true;
                if ((sheet.flags[action] & 1) != 0) {
                    step = 0;
                } else {
                    step--;
                    refreshFrame();
                    return;
                }
            }
            hitDone = false;
        }
        refreshFrame();
    }

    private void refreshFrame() {
        frameIndex = sheet.getFrame(action, step);
        if (frameIndex >= 0) {
            mirror(frameIndex * 8, frameBounds);
            mirror(frameIndex * 8 + 4, attackBounds);
        }
    }

    private void mirror(int at, byte[] box) {
        byte[] offsets = sheet.offsets;
        box[0] = flags[0] ? (byte) -offsets[at + 2] : offsets[at];
        box[1] = offsets[at + 1];
        box[2] = flags[0] ? (byte) -offsets[at] : offsets[at + 2];
        box[3] = offsets[at + 3];
    }

    final byte[] getBounds() {
        return frameBounds;
    }

    final void setFacing(boolean left) {
        flags[0] = left;
        refreshFrame();
    }

    final void setGrounded(boolean grounded) {
        flags[1] = grounded;
    }

    /** Links the pair: the other sprite's target becomes this one. */
    final void attachTo(Sprite sprite) {
        sprite.target = this;
    }

    /** Bodies overlap; a sprite never collides with itself or the sprite linked to it. */
    final boolean intersects(Sprite other) {
        return other != this && other != target && overlaps(frameBounds, other, 0);
    }

    /** This frame's attack box overlaps the other's body. */
    final boolean canReach(Sprite other) {
        return attackBounds[0] != attackBounds[2] && overlaps(attackBounds, other, 0);
    }

    /**
     * The box, placed at this sprite and widened by margin px left and right, meets the other's
     * body.
     */
    private boolean overlaps(byte[] box, Sprite other, int margin) {
        int px = x >> 8;
        int py = y >> 8;
        int ox = other.x >> 8;
        int oy = other.y >> 8;
        byte[] body = other.frameBounds;
        return px + box[0] - margin <= ox + body[2] && ox + body[0] <= px + box[2] + margin
                && py + box[1] <= oy + body[3] && oy + body[1] <= py + box[3];
    }

    private static int cell(int px, int size) {
        return px < 0 ? -1 : px / size;
    }

    /** The highest tile type under the px rectangle. */
    private static int tileTypeIn(int left, int top, int right, int bottom) {
        int type = 0;
        for (int row = cell(top, PrinceOfPersiaCanvas.tileHeight); row <= cell(bottom, PrinceOfPersiaCanvas.tileHeight); row++) {
            for (int column = cell(left, PrinceOfPersiaCanvas.tileWidth); column <= cell(right, PrinceOfPersiaCanvas.tileWidth); column++) {
                type = Math.max(type, PrinceOfPersiaCanvas.tileType(column, row));
            }
        }
        return type;
    }

    /** Solid tiles or the body of a shown block other than this one fill part of the rectangle. */
    private boolean solidIn(int left, int top, int right, int bottom) {
        if (tileTypeIn(left, top, right, bottom) >= 3) {
            return true;
        }
        for (int index = 0; index < LevelManager.spriteCount; index++) {
            Sprite other = LevelManager.sprites[index];
            if (other != null && other != this && other.type == 6 && other.flags[3]) {
                int ox = other.x >> 8;
                int oy = other.y >> 8;
                if (ox + other.frameBounds[0] <= right && left <= ox + other.frameBounds[2]
                        && oy + other.frameBounds[1] <= bottom && top <= oy + other.frameBounds[3]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves by the velocity one px at a time on each axis and stops at the first solid px. A
     * stopped fall or rise ends the vertical speed.
     */
    private void move() {
        int left = frameBounds[0];
        int top = frameBounds[1];
        int right = frameBounds[2];
        int bottom = frameBounds[3];
        int px = x >> 8;
        int py = y >> 8;
        int to = x + velocityX >> 8;
        int dir = to > px ? 1 : -1;
        while (px != to && !solidIn(px + (dir > 0 ? right + 1 : left - 1), py + top, px + (dir > 0 ? right + 1 : left - 1), py + bottom)) {
            px += dir;
        }
        x = px == to ? x + velocityX : px << 8;
        to = y + velocityY >> 8;
        dir = to > py ? 1 : -1;
        while (py != to && !solidIn(px + left, py + (dir > 0 ? bottom + 1 : top - 1), px + right, py + (dir > 0 ? bottom + 1 : top - 1))) {
            py += dir;
        }
        if (py == to) {
            y += velocityY;
        } else {
            y = py << 8;
            velocityY = 0;
        }
    }

    /**
     * Refreshes the contacts distance px beyond the edges: tile types, with a block below counting
     * as solid ground. With snap a sprite sunk into a solid floor is first lifted out of it.
     * Returns true when it stands on ground.
     */
    final boolean collide(int distance, boolean snap) {
        int px = x >> 8;
        int py = y >> 8;
        byte[] box = frameBounds;
        if (snap) {
            int lifted = 0;
            while (lifted < PrinceOfPersiaCanvas.tileHeight && solidIn(px + box[0], py + box[3], px + box[2], py + box[3])) {
                py--;
                lifted++;
            }
            if (lifted > 0 && lifted < PrinceOfPersiaCanvas.tileHeight) {
                y = py << 8;
            } else {
                py = y >> 8;
            }
        }
        int below = py + box[3] + distance;
        groundContact = tileTypeIn(px + box[0], below, px + box[2], below);
        if (groundContact < 3 && solidIn(px + box[0], below, px + box[2], below)) {
            groundContact = 3;
        }
        topContact = tileTypeIn(px + box[0], py + box[1] - distance, px + box[2], py + box[1] - distance);
        leftContact = tileTypeIn(px + box[0] - distance, py + box[1], px + box[0] - distance, py + box[3]);
        rightContact = tileTypeIn(px + box[2] + distance, py + box[1], px + box[2] + distance, py + box[3]);
        return groundContact >= 2;
    }

    /** Rests the feet on the floor at most a tile below and marks the sprite grounded or not. */
    final void alignToGround(boolean grounded) {
        collide(1, true);
        int px = x >> 8;
        int py = y >> 8;
        for (int drop = 0; drop < PrinceOfPersiaCanvas.tileHeight; drop++, py++) {
            if (solidIn(px + frameBounds[0], py + frameBounds[3] + 1, px + frameBounds[2], py + frameBounds[3] + 1)) {
                y = py << 8;
                velocityY = 0;
                break;
            }
        }
        flags[1] = grounded;
    }

    /**
     * 2 where the floor ends half a tile beyond the body on that side, with targetX and targetY set
     * to the corner of its last tile as a ledge corner for a sprite facing back onto it; 0 where it
     * goes on.
     */
    final int probeWall(boolean left) {
        int edge = (x >> 8) + (left ? frameBounds[0] - PrinceOfPersiaCanvas.tileWidth / 2 : frameBounds[2] + PrinceOfPersiaCanvas.tileWidth / 2);
        int column = cell(edge, PrinceOfPersiaCanvas.tileWidth);
        int row = cell((y >> 8) + frameBounds[3] + 1, PrinceOfPersiaCanvas.tileHeight);
        int corner = left ? column + 1 : column - 1;
        if (PrinceOfPersiaCanvas.tileType(column, row) >= 3 || PrinceOfPersiaCanvas.tileType(column, row - 1) >= 3
                || PrinceOfPersiaCanvas.tileType(corner, row) < 3) {
            return 0;
        }
        targetX = (left ? corner * PrinceOfPersiaCanvas.tileWidth - 1 : column * PrinceOfPersiaCanvas.tileWidth) << 8;
        targetY = row * PrinceOfPersiaCanvas.tileHeight - 1 << 8;
        return 2;
    }

    /**
     * Event 3 is a hit: a sprite with health loses a point and plays its hurt action 13, or at 0
     * its death 14, after which it is hidden.
     */
    void handleEvent(int event, Sprite sprite) {
        if (event == 3 && health > 0) {
            health--;
            attributes[0] = (byte) health;
            setAction(health > 0 ? 13 : 14, 1);
        }
    }

    /**
     * Returns false while hidden or frameless. Otherwise gravity, motion and tile collision, the
     * contacts, the attack check, then the type's own behaviour.
     */
    public boolean update(int cameraX, int cameraY) {
        if (!flags[3] || frameIndex == -1) {
            return false;
        }
        Hero hero = LevelManager.hero;
        if (type == 4) {
            follow();
        } else {
            if (!flags[1]) {
                velocityY += sheet.extras[action * 4 + 2];
            }
            int oldX = x;
            move();
            if (type == 6 && x != oldX && LevelManager.hasCollisionWith(this)) {
                x = oldX;
                velocityX = 0;
            }
        }
        boolean ground = collide(1, false);
        if (!hitDone && attackBounds[0] != attackBounds[2]) {
            Sprite victim = LevelManager.findTarget(this);
            if (victim != null && !(victim == hero && hero.invulnerableTimer > 0)) {
                hitDone = true;
                victim.handleEvent(3, this);
            }
        }
        switch (type) {
            case 1:
                fight(hero);
                break;
            case 3:
                // Drops once the hero is beneath it and breaks up where it lands.
                if (flags[1]) {
                    if (hero.y > y && Math.abs(hero.x - x) < 12 << 8) {
                        flags[1] = false;
                    }
                } else if (ground) {
                    LevelManager.shakeTimer = 8;
                    flags[3] = false;
                }
                break;
            case 6:
                push(hero, ground);
                break;
            case 7:
                if (intersects(hero)) {
                    // Hidden first, so the checkpoint's snapshot keeps it used.
                    flags[3] = false;
                    hero.handleEvent(4, this);
                }
                break;
            case 8:
                if (intersects(hero) && hero.takeItem(attributes[0])) {
                    flags[3] = false;
                }
                break;
            case 9:
                if (PrinceOfPersiaCanvas.hintsOn != 0 && intersects(hero)) {
                    PrinceOfPersiaCanvas.pendingMessage = attributes[0];
                    PrinceOfPersiaCanvas.messageIndex = 0;
                    PrinceOfPersiaCanvas.messageTimeout = PrinceOfPersiaCanvas.nowTime + 1000;
                    flags[3] = false;
                }
                break;
            case 10:
                if (intersects(hero) && PrinceOfPersiaCanvas.keyStates[4] == 1) {
                    hero.tryHeal();
                }
                break;
            case 11:
                if (intersects(hero)) {
                    PrinceOfPersiaCanvas.endLevel(true);
                }
                break;
        }
        return true;
    }

    /**
     * Enemy: while the hero is inside its live box it is the camera's focus, faces him, walks up
     * to him and attacks within reach. Hurt, attack and death play out first; after death it is
     * hidden.
     */
    private void fight(Hero hero) {
        if (action == 11 || action == 13 || action == 14) {
            if (!animationDone) {
                return;
            }
            if (action == 14) {
                flags[3] = false;
                if (LevelManager.focusSprite == this) {
                    LevelManager.focusSprite = null;
                }
                return;
            }
            setAction(0, 1);
        }
        int heroX = hero.x >> 8;
        int heroY = hero.y >> 8;
        if (hero.health <= 0 || heroX < liveBox[0] || heroX > liveBox[2] || heroY < liveBox[1] || heroY > liveBox[3]) {
            if (LevelManager.focusSprite == this) {
                LevelManager.focusSprite = null;
            }
            if (action != 0) {
                setAction(0, 1);
            }
            return;
        }
        LevelManager.focusSprite = this;
        if (hero.x < x != flags[0]) {
            setFacing(hero.x < x);
            setAction(0, 1);
        } else if (Math.abs(heroX - (x >> 8)) <= 16 && Math.abs(heroY - (y >> 8)) < 16) {
            setAction(11, 1);
        } else if (probeWall(flags[0]) == 0 && (flags[0] ? x >> 8 > liveBox[0] : x >> 8 < liveBox[2])) {
            if (action != 1) {
                setAction(1, 1);
            }
        } else if (action != 0) {
            setAction(0, 1);
        }
    }

    /** Glides to a point 16 px behind its target and walks while it is more than 4 px away. */
    private void follow() {
        if (target == null || action >= 6) {
            return;
        }
        int goalX = target.x + (target.flags[0] ? 16 << 8 : -16 << 8);
        velocityX = (goalX - x) / 4;
        velocityY = (target.y - y) / 4;
        x += velocityX;
        y += velocityY;
        int walking = Math.abs(goalX - x) > 4 << 8 ? 1 : 0;
        if (walking == 1 && goalX < x != flags[0]) {
            setFacing(goalX < x);
        }
        if (action != walking) {
            setAction(walking, 1);
        }
    }

    /**
     * Block: falls off an edge, releasing the hero; otherwise it offers itself to a hero that
     * touches its side and faces it, and lets go of him once he no longer touches it.
     */
    private void push(Hero hero, boolean ground) {
        if (ground != flags[1]) {
            flags[1] = ground;
            if (!ground && target != null) {
                release();
            }
        }
        if (!ground) {
            return;
        }
        boolean touching = hero.flags[3] && overlaps(frameBounds, hero, 1);
        if (touching && hero.flags[0] == hero.x > x) {
            hero.handleEvent(1, this);
        } else if (!touching && target != null) {
            release();
        }
    }

    private void release() {
        target.handleEvent(2, this);
        target = null;
        velocityX = 0;
    }

    public void draw(int cameraX, int cameraY) {
        stepAnimation(0);
        if (frameIndex >= 0) {
            sheet.drawFrame((x >> 8) - cameraX, (y >> 8) - cameraY, flags[0], false, frameIndex);
        }
    }
}
