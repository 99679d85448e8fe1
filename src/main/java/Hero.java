/**
 * Controls the player: update runs a state machine keyed on the current action, reading key
 * states, contact counts and tile types around the frame bounds, then applies any new action and
 * sets the static look-ahead that LevelManager.moveCamera reads. handleEvent takes attach,
 * release, damage and checkpoint events with the sprite involved. Positions carry 8 fractional
 * bits, so x >> 8 is pixels and 256 is one pixel. stats outlives respawn because init only reads
 * it.
 */
public class Hero extends Sprite {
    /**
     * Action at the start of this update. When nextState differs from it at the end, nextState is
     * applied, so branches that call setAction themselves also sync state to avoid a second call.
     */
    int state;
    int nextState;
    int stamina;
    int maxStamina;
    /**
     * Owned-item flags set to 1 by takeItem, except index 0, which counts extra health from 0 to
     * 4. stats[1] enables action 11, stats[2] action 15 and the stamina bar, stats[3] the tryBoost
     * move, stats[4] sprinting and stats[5] the 100-point stamina pool.
     */
    static byte[] stats = new byte[10];
    static int lookAheadX;
    static int lookAheadY;
    boolean respawnFacingLeft;
    /**
     * Counts spawns, since init increments it; the first spawn plus three respawns reach 4, so the
     * fourth death ends the level.
     */
    int deathCount;
    int invulnerableTimer;

    /**
     * Runs on every spawn and counts it in deathCount. maxHealth is 3 plus stats[0], and stats[0]
     * is capped at 4 by takeItem, so at most 7, the full bar in drawHud. maxStamina is 60, or
     * 100 with stats[5] set.
     */
    final void init() {
        LevelManager.scrolled = true;
        deathCount++;
        respawnX = x;
        respawnY = y;
        respawnFacingLeft = flags[0];
        maxHealth = 3 + stats[0];
        health = maxHealth;
        maxStamina = 60 + stats[5] * 40;
        stamina = maxStamina;
        lookAheadX = 32;
        lookAheadY = -16;
        target = null;
    }

    /**
     * Adds one health point and starts action 21, which update returns to 0 after its animation;
     * at full health it does nothing and returns false.
     */
    final boolean tryHeal() {
        if (health >= maxHealth) {
            return false;
        }
        setAction(21, 1);
        PrinceOfPersiaCanvas.playSound(3, 1);
        PrinceOfPersiaCanvas.resetInput();
        health++;
        return true;
    }

    /**
     * Returns false when refused: an owned item below 6, or an owned item 6 or above while health
     * is full; otherwise an owned item 6 or above just refills health. Item 0 silently resets
     * maxHealth to 3 plus stats[0] and refills. A first item 6 or above adds one to maxHealth and
     * to stats[0], the latter capped at 4. item indexes stats, so it must be 0 to 9.
     */
    final boolean takeItem(int item) {
        if (item == 0) {
            maxHealth = 3 + stats[0];
            health = maxHealth;
            return true;
        }
        if (stats[item] > 0) {
            if (item < 6 || health >= maxHealth) {
                return false;
            }
            health = maxHealth;
        } else {
            if (item == 5) {
                maxStamina = 100;
                stamina = maxStamina;
            } else if (item >= 6) {
                maxHealth++;
                health = maxHealth;
                if (stats[0] < 4) {
                    stats[0] += 1;
                }
            }
            stats[item] = 1;
        }
        setAction(22, 1);
        PrinceOfPersiaCanvas.playSound(4, 1);
        PrinceOfPersiaCanvas.resetInput();
        return true;
    }

    /**
     * Returns the stamina left, clamped at 0, which callers test as exhausted; stamina 4 with
     * drain 6 returns 0.
     */
    private final int drainStamina(int drain) {
        stamina -= drain;
        if (stamina < 0) {
            stamina = 0;
        }
        return stamina;
    }

    /**
     * Needs a non-null target. Passes the hero's velocityX to it and lays the hero flush against
     * it: with flags[0] set, the hero's bounds[0] goes on the target's bounds[2], otherwise
     * bounds[2] on bounds[0]; bounds 6 and -5 put x at target.x plus 11 px. Contact 3 or more on
     * that side releases the target through handleEvent(2).
     */
    private final void attachToTarget() {
        target.velocityX = velocityX;
        if (flags[0]) {
            if (leftContact < 3) {
                x = target.x + (target.getBounds()[2] - getBounds()[0] << 8);
                return;
            }
        } else if (rightContact < 3) {
            x = target.x + (target.getBounds()[0] - getBounds()[2] << 8);
            return;
        }
        handleEvent(2, target);
    }

    final void handleEvent(int event, Sprite sprite) {
        switch (event) {
            case 2: {
                // Release applies only to the held sprite; from actions 8, 9 or 10 it returns the
                // hero to 0, otherwise it runs collide(1, true).
                if (target != null && target.equals(sprite)) {
                    target.velocityX = 0;
                    target = null;
                    if (action == 9 || action == 10 || action == 8) {
                        setAction(0, 1);
                        return;
                    }
                    collide(1, true);
                }
                return;
            }
            case 4: {
                // Checkpoint: the respawn point and facing are taken now, and
                // swapSpriteState(true) snapshots every record for a later death to restore.
                respawnX = sprite.x;
                respawnY = sprite.y;
                respawnFacingLeft = flags[0];
                LevelManager.swapSpriteState(true);
                return;
            }
            case 3: {
                // Hits are ignored while hurtTimer runs (30 updates) or in actions 13 and 14; a
                // held target is dropped first, and from action 18 the hero falls before losing
                // health.
                if (hurtTimer != 0 || action == 13 || action == 14) {
                    return;
                }
                if (action == 8 || action == 10 || action == 9) {
                    target.velocityX = 0;
                    target = null;
                }
                PrinceOfPersiaCanvas.hurtCount++;
                if (action == 18) {
                    dropFromLedge(true);
                }
                health--;
                // With health still above 0, action 13 starts unless the hero is already in 4, and
                // facing follows the source's x unless its type is 2 or 3; at 0, action 14 starts.
                if (health > 0) {
                    if (action != 4) {
                        setAction(13, 1);
                    }
                    if (sprite.type != 2 && sprite.type != 3) {
                        setFacing(x > sprite.x);
                    }
                    hurtTimer = 30;
                    PrinceOfPersiaCanvas.playSound(6, 1);
                    return;
                }
                setAction(14, 1);
                PrinceOfPersiaCanvas.playSound(2, 1);
                return;
            }
            case 1: {
                if (target == null || !target.equals(sprite)) {
                    target = sprite;
                    attachTo(target);
                }
                // ^ binds tighter than &&, so action 8 starts only when flags[0] xor (x <
                // sprite.x) holds, the hero is in action 1, attributes[0] is positive, the
                // vertical gap is under 512 (2 px) and contact on the facing side is below 3.
                if (flags[0] ^ x < sprite.x && action == 1 && sprite.attributes[0] > 0 && Math.abs(y - sprite.y) < 512 && (!flags[0] || leftContact < 3) && (flags[0] || rightContact < 3)) {
                    setAction(8, 1);
                    attachToTarget();
                }
                return;
            }
        }
    }

    /**
     * Returns true whenever the facing side reports contact 4, even if the boost cannot fire, so
     * state 4 skips its other key-0 handling. With stats[3] and at least 24 stamina it turns the
     * hero around, requests 16 and spends 24.
     */
    private boolean tryBoost() {
        if (flags[0] && leftContact == 4 || !flags[0] && rightContact == 4) {
            if (stats[3] > 0 && stamina >= 24) {
                setFacing(!flags[0]);
                nextState = 16;
                drainStamina(24);
            }
            return true;
        }
        return false;
    }

    /**
     * Scans the column 7 px past the front edge, from one body height above the frame top down to
     * its bottom row. A type-3 tile in the column one tile back ends the scan with false. The
     * first type-3 tile in the front column succeeds only between topY and bottomY - 1, setting
     * targetX on that tile's side nearest the hero and targetY one pixel above it.
     */
    private boolean tryGrabLedge() {
        int tileX = ((x >> 8) + (flags[0] ? frameBounds[0] - 7 : frameBounds[2] + 7)) / PrinceOfPersiaCanvas.tileWidth;
        int nextX = tileX + (flags[0] ? 1 : -1);
        int bottomY = ((y >> 8) + frameBounds[3]) / PrinceOfPersiaCanvas.tileHeight;
        int topY = ((y >> 8) + frameBounds[1]) / PrinceOfPersiaCanvas.tileHeight;
        for (int row = topY - (bottomY - topY); row <= bottomY; row++) {
            if (PrinceOfPersiaCanvas.tileType(nextX, row) == 3) {
                return false;
            }
            if (PrinceOfPersiaCanvas.tileType(tileX, row) == 3) {
                if (row < bottomY && row >= topY) {
                    if (flags[0]) {
                        targetX = (tileX + 1) * PrinceOfPersiaCanvas.tileWidth << 8;
                    } else {
                        targetX = tileX * PrinceOfPersiaCanvas.tileWidth - 1 << 8;
                    }
                    targetY = row * PrinceOfPersiaCanvas.tileHeight - 1 << 8;
                    return true;
                }
                return false;
            }
        }
        if (target != null) {
            byte[] hitbox = target.getBounds();
            if (y == target.y) {
                if (flags[0] && x > target.x) {
                    targetX = target.x + (hitbox[2] << 8);
                    targetY = target.y + (hitbox[1] << 8);
                    return true;
                }
                if (!flags[0] && x < target.x) {
                    targetX = target.x + (hitbox[0] << 8);
                    targetY = target.y + (hitbox[1] << 8);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks up to three columns forward from the front hitbox edge, in the row above the head and
     * then one higher. The first type-3 tile in a row settles that row: it matches only when
     * neither the tile above it nor the tile one column back is type 3; otherwise the next row up
     * is tried.
     */
    private boolean snapToPlatform() {
        int direction = flags[0] ? -1 : 1;
        byte[] hitbox = getBounds();
        int tileX = ((x >> 8) + (flags[0] ? hitbox[0] : hitbox[2])) / PrinceOfPersiaCanvas.tileWidth;
        int tileY = ((y >> 8) + hitbox[1]) / PrinceOfPersiaCanvas.tileHeight - 1;
        int depth = 0;
        while (depth < 2) {
            for (int check = tileX, i = 0; i < 3; i++, check += direction) {
                if (PrinceOfPersiaCanvas.tileType(check, tileY) == 3) {
                    if (PrinceOfPersiaCanvas.tileType(check, tileY - 1) != 3
                            && PrinceOfPersiaCanvas.tileType(check - direction, tileY) != 3) {
                        if (flags[0]) {
                            targetX = (check + 1) * PrinceOfPersiaCanvas.tileWidth << 8;
                        } else {
                            targetX = check * PrinceOfPersiaCanvas.tileWidth - 1 << 8;
                        }
                        targetY = tileY * PrinceOfPersiaCanvas.tileHeight - 1 << 8;
                        return true;
                    }
                    break;
                }
            }
            depth++;
            tileY--;
        }
        return false;
    }

    /**
     * Single-tile test 7 px past the front and 3 px below the frame top. A type-3 tile sets the
     * same target corner as tryGrabLedge, provided the tile above it and the two tiles one column
     * back are not type 3.
     */
    private boolean snapToFloor() {
        int tileX = ((x >> 8) + (flags[0] ? frameBounds[0] - 7 : frameBounds[2] + 7)) / PrinceOfPersiaCanvas.tileWidth;
        int tileY = ((y >> 8) + frameBounds[1] + 3) / PrinceOfPersiaCanvas.tileHeight;
        if (PrinceOfPersiaCanvas.tileType(tileX, tileY) == 3
                && PrinceOfPersiaCanvas.tileType(tileX, tileY - 1) != 3
                && PrinceOfPersiaCanvas.tileType(tileX - (flags[0] ? -1 : 1), tileY) != 3
                && PrinceOfPersiaCanvas.tileType(tileX - (flags[0] ? -1 : 1), tileY - 1) != 3) {
            if (flags[0]) {
                targetX = (tileX + 1) * PrinceOfPersiaCanvas.tileWidth << 8;
            } else {
                targetX = tileX * PrinceOfPersiaCanvas.tileWidth - 1 << 8;
            }
            targetY = tileY * PrinceOfPersiaCanvas.tileHeight - 1 << 8;
            return true;
        }
        return false;
    }

    /**
     * Trial climb: moves to targetX/targetY in the action-18 pose. It accepts when the tiles at
     * the frame's centre column, in the bottom row and the row above, are not type 3, leaving the
     * hero there with nextState 18. Otherwise position and action are restored.
     */
    private boolean tryClimb() {
        int savedX = x;
        int savedY = y;
        x = targetX;
        y = targetY;
        setAction(18, 0);
        stepAnimation(2);
        int checkX = ((x >> 8) + (frameBounds[0] + frameBounds[2]) / 2) / PrinceOfPersiaCanvas.tileWidth;
        int checkY = ((y >> 8) + frameBounds[3]) / PrinceOfPersiaCanvas.tileHeight;
        if (PrinceOfPersiaCanvas.tileType(checkX, checkY) != 3
                && PrinceOfPersiaCanvas.tileType(checkX, checkY - 1) != 3) {
            nextState = 18;
            return true;
        }
        x = savedX;
        y = savedY;
        setAction(this.state, 0);
        return false;
    }

    /**
     * Moves down by the hitbox height, then away from the facing side by half the width plus a
     * pixel (width 10 gives 6 px). It forces action 4 with both state fields set, so update
     * applies no further change; if collide(1, true) reports true, the hero becomes action 0
     * instead.
     */
    private void dropFromLedge(boolean cancelAnim) {
        if (cancelAnim) {
            setAction(18, 0);
            stepAnimation(2);
        }
        byte[] hitbox = getBounds();
        y += hitbox[3] - hitbox[1] << 8;
        setAction(4, 1);
        this.nextState = 4;
        this.state = 4;
        byte[] hitbox2 = getBounds();
        int pushBack = (hitbox2[2] - hitbox2[0]) / 2 + 1 << 8;
        x += flags[0] ? pushBack : -pushBack;
        if (collide(1, true)) {
            setAction(0, 1);
            this.nextState = 0;
            this.state = 0;
        }
    }

    /**
     * Checks only the side behind the facing: with flags[0] set it needs rightContact below 3 and
     * probeWall(false) at most 0, otherwise the left pair. True means that side is open; action 8
     * needs it before starting 10.
     */
    private final boolean isBlocked() {
        return (flags[0] || leftContact < 3 && probeWall(true) <= 0)
                && (!flags[0] || rightContact < 3 && probeWall(false) <= 0);
    }

    /**
     * With stats[4] and key 2 or 3 at value 3, stamina above 12 requests action 7; below that the
     * key drops to 2 so the press is not read again. Every other path sets nextState 1 and returns
     * false.
     */
    private boolean trySprint() {
        if (stats[4] > 0 && (PrinceOfPersiaCanvas.keyStates[2] == 3 || PrinceOfPersiaCanvas.keyStates[3] == 3)) {
            if (stamina > 12) {
                nextState = 7;
                return true;
            }
            if (PrinceOfPersiaCanvas.keyStates[2] == 3) {
                PrinceOfPersiaCanvas.keyStates[2] = 2;
            } else {
                PrinceOfPersiaCanvas.keyStates[3] = 2;
            }
        }
        nextState = 1;
        return false;
    }

    /**
     * Does nothing and returns false while flags[3] is clear or frameIndex is -1. Otherwise it
     * regenerates one stamina point, counts down both timers and switches on the action; 21 falls
     * into 0, and 3 and 17 fall into 4.
     */
    public final boolean update(int deltaX, int deltaY) {
        if (!flags[3]) {
            return false;
        }
        if (frameIndex == -1) {
            return false;
        }
        super.update(deltaX, deltaY);
        if (stamina < maxStamina) {
            stamina++;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (invulnerableTimer > 0) {
            invulnerableTimer--;
        }
        this.state = this.nextState = action;
        switch (this.state) {
            case 21:
                if (animationDone) {
                    this.nextState = 0;
                }
            case 0:
                if (groundContact < 2) {
                    this.nextState = 4;
                } else if (PrinceOfPersiaCanvas.keyStates[1] == 1 && groundContact >= 3) {
                    if (probeWall(false) == 2) {
                        setFacing(true);
                    } else {
                        if (probeWall(true) != 2) {
                            break;
                        }
                        setFacing(false);
                    }
                    x = targetX;
                    y = targetY;
                    this.nextState = 20;
                } else if (PrinceOfPersiaCanvas.keyStates[2] >= 1 || PrinceOfPersiaCanvas.keyStates[3] >= 1) {
                    setFacing(PrinceOfPersiaCanvas.keyStates[2] >= 1);
                    trySprint();
                } else if (PrinceOfPersiaCanvas.keyStates[0] == 1) {
                    if (tryGrabLedge()) {
                        x = targetX;
                        y = targetY;
                        this.nextState = 19;
                    } else if (snapToPlatform()) {
                        this.nextState = 2;
                    } else {
                        this.nextState = 3;
                    }
                } else if (stats[1] > 0 && PrinceOfPersiaCanvas.keyStates[4] == 1) {
                    this.nextState = 11;
                }
                break;
            case 1:
                if (groundContact < 2) {
                    this.nextState = 4;
                    break;
                }
                if (trySprint()) {
                    break;
                }
                if (PrinceOfPersiaCanvas.keyStates[0] == 1) {
                    this.nextState = 3;
                    break;
                }
                if ((PrinceOfPersiaCanvas.keyStates[2] < 1 && PrinceOfPersiaCanvas.keyStates[3] < 1)
                        || flags[0] != PrinceOfPersiaCanvas.keyStates[2] >= 1) {
                    this.nextState = 0;
                }
                break;
            case 3:
            case 17:
                // Moving faster than 768 (3 px) downward, 3 and 17 switch to action 4 at once,
                // syncing state, then fall through to its checks.
                if (velocityY > 768) {
                    setAction(4, 1);
                    this.nextState = 4;
                    this.state = 4;
                }
            case 4:
                if (snapToFloor() && tryClimb()) {
                    break;
                }
                if (PrinceOfPersiaCanvas.keyStates[0] == 1) {
                    if (tryBoost()) {
                        break;
                    }
                    // Stamina is drained only after the earlier tests pass, and a drain that
                    // reaches 0 is still spent without starting 15.
                    if (action != 17 && groundContact == 1 && stats[2] > 0 && drainStamina(6) > 0) {
                        this.nextState = 15;
                        break;
                    }
                }
                if (velocityY >= 0 && groundContact >= 2) {
                    this.nextState = 5;
                }
                break;
            case 2:
                // Keeps rising while no floor edge is found, topContact is below 2 and velocityY
                // is negative, pulled an eighth of the gap to targetX each update (4096 gives
                // 512). Otherwise tryClimb is tried, and failure gives action 4.
                velocityX = (targetX - x) / 8;
                if (!snapToFloor() && topContact < 2 && velocityY < 0 || tryClimb()) {
                    break;
                }
                this.nextState = 4;
                break;
            case 5:
                if (animationDone) {
                    this.nextState = 0;
                }
                break;
            case 6:
                if (groundContact < 2) {
                    this.nextState = 4;
                    byte[] hitbox = getBounds();
                    y += (hitbox[3] - hitbox[1]) / 2 << 8;
                    break;
                }
                // Each update nets 5 stamina (6 drained, 1 regenerated), so 60 lasts about 12
                // updates while key 2 or 3 stays at 3.
                if (drainStamina(6) > 0 && (PrinceOfPersiaCanvas.keyStates[2] == 3 || PrinceOfPersiaCanvas.keyStates[3] == 3)) {
                    break;
                }
                if (PrinceOfPersiaCanvas.keyStates[2] >= 1 || PrinceOfPersiaCanvas.keyStates[3] >= 1) {
                    setFacing(PrinceOfPersiaCanvas.keyStates[2] >= 1);
                }
                this.nextState = 0;
                break;
            case 7:
                if (animationDone) {
                    this.nextState = 6;
                }
                break;
            case 8:
                // With no direction key, key 4 or 1 lets go and shifts x by 512 (2 px), negative
                // with flags[0] set; key 0 tries the ledge grab.
                if (PrinceOfPersiaCanvas.keyStates[2] < 1 && PrinceOfPersiaCanvas.keyStates[3] < 1) {
                    if (PrinceOfPersiaCanvas.keyStates[4] >= 1 || PrinceOfPersiaCanvas.keyStates[1] >= 1) {
                        this.nextState = 0;
                        target.velocityX = 0;
                        x += flags[0] ? -512 : 512;
                    } else if (PrinceOfPersiaCanvas.keyStates[0] >= 1 && tryGrabLedge()) {
                        x = targetX;
                        y = targetY;
                        this.nextState = 19;
                    }
                } else {
                    boolean leftPressed = PrinceOfPersiaCanvas.keyStates[2] >= 1;
                    // Pressing toward the target's side starts 9; pressing away starts 10 only if
                    // isBlocked reports the back side open. The action is applied and state synced
                    // here, so attachToTarget places the hero in this same update.
                    if ((leftPressed && x > target.x) || (!leftPressed && x < target.x)) {
                        this.nextState = 9;
                    } else if (isBlocked()) {
                        this.nextState = 10;
                    } else {
                        break;
                    }
                    setAction(this.nextState, 1);
                    this.state = this.nextState;
                    attachToTarget();
                    break;
                }
                break;
            case 9:
            case 10:
                attachToTarget();
                if (target != null) {
                    if (velocityX != 0) {
                        // Movement continues while velocityX is nonzero, unless in 9 the key for
                        // the facing side (2 with flags[0] set, else 3) is up, or in 10 the
                        // opposite key is up or isBlocked is false; stopping returns to 8.
                        if (!(action == 9 && ((flags[0] && PrinceOfPersiaCanvas.keyStates[2] <= 0) || (!flags[0] && PrinceOfPersiaCanvas.keyStates[3] <= 0)) || action == 10 && ((!flags[0] && PrinceOfPersiaCanvas.keyStates[2] <= 0) || (flags[0] && PrinceOfPersiaCanvas.keyStates[3] <= 0) || !isBlocked()))) {
                            break;
                        }
                    }
                    this.nextState = 8;
                    target.velocityX = 0;
                }
                break;
            case 11:
                if (animationDone) {
                    this.nextState = 0;
                }
                break;
            case 12:
                if (animationDone) {
                    velocityX = 0;
                }
                break;
            case 13:
            case 22:
                if (animationDone) {
                    this.nextState = 0;
                }
                break;
            case 14:
                if (animationDone && velocityY == 0) {
                    if (deathCount > 3) {
                        PrinceOfPersiaCanvas.endLevel(false);
                        break;
                    }
                    // Restores the checkpoint before moving back. Action 21 is set while state and
                    // nextState stay 14, so the end-of-update check leaves it in place.
                    LevelManager.swapSpriteState(false);
                    x = respawnX;
                    y = respawnY;
                    setFacing(respawnFacingLeft);
                    init();
                    invulnerableTimer = 100;
                    LevelManager.moveCamera(true);
                    setAction(21, 1);
                }
                break;
            case 15:
                if (drainStamina(6) != 0 && PrinceOfPersiaCanvas.keyStates[0] >= 2
                        && groundContact == 1 && leftContact < 2 && rightContact < 2) {
                    break;
                }
                this.nextState = 4;
                break;
            case 16:
                if (animationDone) {
                    this.nextState = (stamina == 0) ? 4 : 17;
                }
                break;
            case 18:
                if (PrinceOfPersiaCanvas.keyStates[0] == 1) {
                    this.nextState = 19;
                    break;
                }
                if (PrinceOfPersiaCanvas.keyStates[1] == 1) {
                    dropFromLedge(true);
                    break;
                }
                if (PrinceOfPersiaCanvas.keyStates[4] == 1) {
                    lookAheadY = -lookAheadY;
                }
                break;
            case 19:
                if (animationDone) {
                    x += (flags[0] ? -1 : 1) << 8;
                    this.nextState = 0;
                }
                break;
            case 20:
                if (animationDone && !tryClimb()) {
                    dropFromLedge(false);
                }
                break;
        }
        // Entering 11 plays sound 10, entering 4 drops y by 1 px and halves velocityX, and
        // entering 0 aligns to the ground.
        if (this.state != this.nextState) {
            setAction(this.nextState, 1);
            if (this.nextState == 11) {
                PrinceOfPersiaCanvas.playSound(10, 1);
            } else if (this.nextState == 4) {
                y += 256;
                velocityX /= 2;
            } else if (this.nextState == 0) {
                alignToGround(true);
            }
        }
        if (this.nextState == 18 || this.nextState == 2 || this.nextState == 3 || this.nextState == 14
                || this.nextState == 4 || this.nextState == 23) {
            setGrounded(false);
        }
        // Looks 16 px down in 20 and 4, and up when 18 starts from 4; otherwise it looks 32 px
        // toward the facing side and up. A continuing 18 keeps its values, so key-4 flips there
        // persist. Held keys override last.
        if (this.nextState == 20 || this.nextState == 4) {
            lookAheadY = 16;
        } else if (this.nextState == 18 && this.state == 4) {
            lookAheadY = -16;
        } else if (this.nextState != 18) {
            if (flags[0]) {
                lookAheadX = -32;
            } else {
                lookAheadX = 32;
            }
            lookAheadY = -16;
        }
        if (PrinceOfPersiaCanvas.keyStates[1] >= 1) {
            lookAheadY = 16;
        } else if (PrinceOfPersiaCanvas.keyStates[2] >= 1) {
            lookAheadX = -32;
        } else if (PrinceOfPersiaCanvas.keyStates[3] >= 1) {
            lookAheadX = 32;
        }
        return true;
    }

    /**
     * While pendingMessage is 0 or more, the hero is drawn every frame.
     */
    public final void draw(int cameraX, int cameraY) {
        // Blink while hurt by skipping every other frame.
        if (hurtTimer % 2 == 1 && PrinceOfPersiaCanvas.pendingMessage < 0) {
            stepAnimation(0);
        } else {
            super.draw(cameraX, cameraY);
        }
    }
}
