package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * A tank on the 24-px cell grid: sprite and frame tables, turning and stepping from cell to cell,
 * firing, timed effects, death and rebuild, and the keys of the local player's tank. On a Unit,
 * PlayerStats mode is the team, state the slot, width/height the cell and capacity/ammo the cell
 * it is stepping to (the cell itself at rest). Facing codes: 4 up, 0 down, 8 left, -8 right.
 */
public class Unit extends PlayerStats {

    // Times in ms: one turn frame lasts TURN_TICK * turnFrameLimit, walk and fire frames ANIM_TICK,
    // a step STEP_MS at speed 100 %.
    private static final int TURN_TICK = 40, ANIM_TICK = 100, STEP_MS = 600, DEATH_MS = 1000, REBUILD_MS = 1500;

    public byte[] walkUpFrames, walkDownFrames, walkHorizontalFrames,
                  attackUpFrames, attackDownFrames, attackHorizontalFrames,
                  turnUpFrames, turnUpLeftFrames, turnLeftDownFrames, turnDownRightFrames,
                  turnUpDownFrames, turnDownUpFrames, turnRightLeftFrames, turnLeftRightFrames,
                  deathFrames, buildFrames;
    public byte turnFrameLimit = 3;
    public byte unitType = 0;
    public Sprite sprite = null, buildSprite = null;
    public boolean showBuildBar, dying, inMotion, needsRedraw, inactive, selected, hidden;
    /** 0 idle, 1 turning, 2 stepping, 3 firing, 11 exploding, 40 rebuilding, 41 to be removed. */
    public int activity = 0;
    public long flashTime, deathStartTime, collapseStartTime, moveStartTime, moveElapsed;
    public int pixelOffsetX, pixelOffsetY;
    public byte facing = 0, pendingFacing = -2, lastFacing = 0;
    public int goalX = -1, goalY = -1, homeX, homeY;
    /** Patrol cells {x, y}, and the wait in ms at each of them. */
    public short[][] waypoints = null;
    public short[] spawnPoint = null;
    /** AI mode (0 hold, 1 guard home, 2 hunt), speed in percent, and the reload time in ms. */
    public int enabled, tag = 100, health;

    Unit leader = null;
    int waypointIndex;
    long waitStart, blockedSince, nextThink;
    private long lastFire, animTime;
    private byte turnTarget = -2;

    public void configure(int x, int y, Image img, int lives, int armourPct, int hpPct, int code,
                          int speedPct, int facing, int aiMode, int rounds, int flag, int bulletType) {
        width = capacity = x;
        height = ammo = y;
        this.lives = lives;
        progress = armourPct;
        shield = hpPct;
        tag = speedPct;
        enabled = aiMode;
        this.facing = lastFacing = (byte) (isFacing(facing) ? facing : 0);
        pendingFacing = (byte) flag;
        if (bulletType < 1 || bulletType > 8) {
            bulletType = 1;
        }
        // The player's tank takes back the items completeLevel saved.
        if (flag == -1 && !Game.networked) {
            for (int i = 0; i < 9; i++) {
                itemCounts[i] = Game.slotLevels[i];
                unlocked[i] = Game.slotLocked[i];
            }
        }
        itemCounts[bulletType] = (short) rounds;
        itemIndex = (byte) bulletType;
        unlocked[bulletType] = true;
        setSprite(img);
        this.code = health = code;
    }

    /** Sets the team and slot; the step time follows tag and speed by itself (stepTime). */
    public void updateSpeed(int team, int slot) {
        mode = team;
        state = slot;
    }

    /** Takes the frame tables, turn timing and reload time of skin t. */
    public void selectUnitType(int t) {
        SceneLoader.applyUnitPreset(this, SpriteData.tankNames[t]);
        health = code;
    }

    /** Square frames as tall as the image in one row, anchored at their centre. */
    public void setSprite(Image img) {
        selectUnitType(unitType);
        if (img == null) {
            return;
        }
        short side = (short) img.getHeight();
        sprite = new Sprite(img, side, side);
        sprite.setAnchor((short) (side >> 1), (short) (side >> 1));
        if (buildSprite == null) {
            Image blast = ImageLoader.load(SpriteData.explosionNames[4]);
            if (blast != null) {
                buildSprite = new Sprite(blast, SpriteData.explosionFrameWidths[4], SpriteData.explosionFrameHeights[4]);
                buildSprite.setAnchor((short) (SpriteData.explosionFrameWidths[4] >> 1), (short) (SpriteData.explosionFrameHeights[4] >> 1));
            }
        }
        pose(activity == 11 ? deathFrames : activity == 40 ? buildFrames : attackFrames(facing));
    }

    public void setLeader(Unit l) {
        leader = l;
    }

    public void render(Graphics g) {
        if (sprite == null || activity == 40 && (Midlet.currentTime - flashTime) / 150 % 2 == 1) {
            return;
        }
        short x = (short) screenX(), y = (short) screenY();
        sprite.setPosition(x, y);
        sprite.paint(g);
        if (showBuildBar && buildSprite != null) {
            buildSprite.setPosition(x, y);
            buildSprite.paint(g);
        }
    }

    public void renderBars(Graphics g) {
        if (immune || sprite == null) {
            return;
        }
        int x = screenX() - 10, y = screenY() - 16;
        g.setColor(0x00FF00);
        g.fillRect(x, y, 20 * hp / (hpMax > 0 ? hpMax : 1), 2);
        g.setColor(0x0000FF);
        g.fillRect(x, y + 2, 20 * curX / (maxX > 0 ? maxX : 1), 2);
    }

    public void updateAction() {
        long now = Midlet.currentTime;
        if (sprite == null || activity == 41) {
            return;
        }
        if (speed != 1 && now - startTime >= defaultDuration) {
            speed = 1;
        }
        if (repeat != 1 && now - endTime >= defaultLimit) {
            repeat = 1;
        }
        if (effectActive && now - timerStart > interval) {
            effectActive = false;
        }
        if (immune) {
            updateDeath(now);
            return;
        }
        if (hp <= 0 && authority()) {
            die(now);
            return;
        }
        if (!isFacing(pendingFacing)) {
            pendingFacing = -2;
        }
        if (activity == 1) {
            if (now - animTime >= TURN_TICK * turnFrameLimit) {
                animTime = now;
                if (sprite.nextFrame()) {
                    facing = turnTarget;
                    if (pendingFacing == facing) {
                        pendingFacing = -2;
                    }
                    activity = 0;
                    pose(attackFrames(facing));
                    moveStartTime = now;
                } else if (sprite.frameIndex > sprite.frameOrder.length / 2 && (turnTarget == 8 || turnTarget == -8)) {
                    sprite.transform = (byte) (turnTarget == -8 ? 2 : 0);
                }
            }
        } else if (pendingFacing != -2 && pendingFacing != facing && !effectActive) {
            beginTurn(pendingFacing);
        } else if (capacity != width || ammo != height) {
            pendingFacing = -2;
            if (activity != 2) {
                activity = 2;
                pose(walkFrames(facing));
            }
            if (!inMotion) {
                moveElapsed = now - moveStartTime;
                int d = (int) (moveElapsed * 24 / stepTime());
                if (d > 24) {
                    d = 24;
                }
                pixelOffsetX = (capacity - width) * d;
                pixelOffsetY = (ammo - height) * d;
                if (now - animTime >= ANIM_TICK) {
                    animTime = now;
                    sprite.nextFrame();
                }
                if (d == 24) {
                    handleArrival(false, capacity, ammo);
                }
            }
        } else if (activity == 3 && now - animTime >= ANIM_TICK) {
            animTime = now;
            if (sprite.nextFrame()) {
                activity = 0;
            }
        }
        if (mode == GameFlow.localTeam && state == 0 && Game.menuMode == 3) {
            control();
        }
    }

    /** The local player's keys: arrows turn and step, the centre (FIRE) key shoots. */
    private void control() {
        if (Keys.firePressed) {
            Keys.firePressed = false;
            Keys.selectPressed = false;
            shoot();
        }
        int d = Keys.upPressed ? 4 : Keys.downPressed ? 0 : Keys.left ? 8 : Keys.right ? -8 : -2;
        if (d != -2 && idle()) {
            tryStep(d);
        }
    }

    /** Forgets the current plan: waits, blocked time and think delay. */
    public void clearPathState() {
        waitStart = 0L;
        blockedSince = 0L;
        nextThink = 0L;
        needsRedraw = true;
    }

    /**
     * Creates the shot of type item in Game.units at slot, or at a free slot when slot is -1 (then
     * only if the unit may fire). Returns the slot used, or -1. Sends nothing.
     */
    public int fire(int cx, int cy, byte dir, byte item, int slot) {
        if (item < 0 || item >= itemCounts.length || !inMap(cx, cy)) {
            return -1;
        }
        if (slot == -1) {
            if (!canFire(item)) {
                return -1;
            }
            for (int i = Game.units.length; --i >= 0 && slot == -1;) {
                Game.lastUnitIndex = (Game.lastUnitIndex + 1) % Game.units.length;
                if (Game.units[Game.lastUnitIndex] == null) {
                    slot = Game.lastUnitIndex;
                }
            }
            if (slot == -1) {
                return -1;
            }
        }
        MovingUnit shot = new MovingUnit(item, cx, cy, slot, state, mode);
        shot.rank = dir;
        shot.itemIndex = item;
        shot.combo = cx;
        shot.streak = cy;
        shot.startTime2 = Midlet.currentTime;
        Game.units[slot] = shot;
        if (item == 7 || item == 8) {
            SceneLoader.cellGrid[0][cx][cy] = shot;
        }
        lastFire = Midlet.currentTime;
        if (itemCounts[item] > 0) {
            itemCounts[item]--;
        }
        if (mode == GameFlow.localTeam && state == 0) {
            Game.hudLabels[3] = new Label(itemCounts[itemIndex] + "");
        }
        if (activity == 0) {
            activity = 3;
            pose(attackFrames(facing));
        }
        GameMain.sound.play(item == 2 ? 4 : 3, 1);
        return slot;
    }

    /** Puts the unit at rest on (x, y), leaving any step and the cells it held. */
    public void moveToCell(int x, int y) {
        if (!inMap(x, y)) {
            return;
        }
        if (inMap(width, height) && SceneLoader.cellGrid[1][width][height] == this) {
            SceneLoader.cellGrid[1][width][height] = null;
        }
        if (inMap(capacity, ammo) && SceneLoader.cellGrid[1][capacity][ammo] == this) {
            SceneLoader.cellGrid[1][capacity][ammo] = null;
        }
        width = capacity = x;
        height = ammo = y;
        pixelOffsetX = pixelOffsetY = 0;
        moveElapsed = 0L;
        SceneLoader.cellGrid[1][x][y] = this;
        if (activity < 11) {
            activity = 0;
            pendingFacing = -2;
            pose(attackFrames(facing));
        }
    }

    /**
     * Starts a step to the neighbouring cell (x, y) and reserves it; a step still in progress is
     * finished first, a cell further away is jumped to. Returns the facing to turn to before
     * moving, or none when the unit already faces that way.
     */
    public byte startMove(int x, int y, byte none) {
        if (capacity != width || ammo != height) {
            handleArrival(true, capacity, ammo);
        }
        int dx = x - width, dy = y - height;
        if (dx == 0 && dy == 0 || !inMap(x, y)) {
            return none;
        }
        if (dx * dx + dy * dy != 1) {
            moveToCell(x, y);
            return none;
        }
        byte d = dir(dx, dy);
        capacity = x;
        ammo = y;
        SceneLoader.cellGrid[1][x][y] = this;
        moveStartTime = Midlet.currentTime;
        moveElapsed = 0L;
        pixelOffsetX = pixelOffsetY = 0;
        inMotion = false;
        return d == facing ? none : d;
    }

    /**
     * The unit has reached (a, b): ends the step there, or resynchronises when (a, b) is neither
     * its cell nor its target. The host relays arrivals it computed itself as message 36.
     */
    public void handleArrival(boolean remote, int a, int b) {
        if (!inMap(a, b)) {
            return;
        }
        if (a == capacity && b == ammo && (a != width || b != height)) {
            if (SceneLoader.cellGrid[1][width][height] == this) {
                SceneLoader.cellGrid[1][width][height] = null;
            }
            width = a;
            height = b;
        } else if (a != width || b != height) {
            moveToCell(a, b);
        } else if (remote) {
            return;
        }
        pixelOffsetX = pixelOffsetY = 0;
        moveElapsed = 0L;
        SceneLoader.cellGrid[1][a][b] = this;
        if (activity == 2) {
            activity = 0;
            pose(attackFrames(facing));
        }
        if (!remote && Game.networked && GameFlow.gameMode == 1) {
            GameFlow.sendIntQuad(facing, a, b, state, (byte) 36, (byte) mode);
        }
    }

    /** True when the unit stands still on its cell, neither turning nor about to turn. */
    boolean idle() {
        return capacity == width && ammo == height && activity != 1 && (pendingFacing == -2 || pendingFacing == facing);
    }

    /** Turns toward d, or steps one cell in direction d when already facing it; tells the others. */
    boolean tryStep(int d) {
        if (effectActive || immune) {
            return false;
        }
        if (d != facing) {
            pendingFacing = lastFacing = (byte) d;
            if (Game.networked) {
                GameFlow.sendIntQuad(width, height, d, state, (byte) 14, (byte) mode);
            }
            return true;
        }
        int x = width + dx(d), y = height + dy(d);
        if (!inMap(x, y) || SceneLoader.canPlaceAt(this, x, y) || SceneLoader.tileRateAt(x, y) == 0) {
            return false;
        }
        startMove(x, y, (byte) -2);
        lastFacing = facing;
        if (Game.networked) {
            GameFlow.sendIntQuad(x, y, d, state, (byte) 14, (byte) mode);
        }
        return true;
    }

    /** Fires the selected weapon from the nearer of the unit's cells; a client only asks the host. */
    boolean shoot() {
        int x = width, y = height;
        if (Math.abs(pixelOffsetX) + Math.abs(pixelOffsetY) > 12) {
            x = capacity;
            y = ammo;
        }
        if (!canFire(itemIndex)) {
            return false;
        }
        if (Game.networked && GameFlow.gameMode == 2) {
            lastFire = Midlet.currentTime;
            GameFlow.sendTypedQuad((byte) state, x, y, itemIndex, -1, facing, (byte) 12, (byte) mode);
            return true;
        }
        int slot = fire(x, y, facing, itemIndex, -1);
        if (slot >= 0 && Game.networked) {
            GameFlow.sendTypedQuad((byte) state, x, y, itemIndex, slot, facing, (byte) 12, (byte) mode);
        }
        return slot >= 0;
    }

    private boolean canFire(int item) {
        return !immune && !effectActive && item > 0 && item < itemCounts.length && itemCounts[item] > 0
                && Midlet.currentTime - lastFire >= code / (repeat > 1 ? repeat : 1);
    }

    private void die(long now) {
        immune = dying = true;
        activity = 11;
        deathStartTime = collapseStartTime = flashTime = now;
        if (capacity != width || ammo != height) {
            if (SceneLoader.cellGrid[1][capacity][ammo] == this) {
                SceneLoader.cellGrid[1][capacity][ammo] = null;
            }
            capacity = width;
            ammo = height;
        }
        pixelOffsetX = pixelOffsetY = 0;
        pendingFacing = -2;
        pose(deathFrames);
        if (buildSprite != null) {
            buildSprite.setFrame(0);
        }
        shield = 0;
        showBuildBar = inMotion = true;
        if (mode == GameFlow.localTeam && state == 0 || enabled == 0) {
            GameMain.sound.play(7, 1);
            Game.startShake((short) 2);
        } else {
            GameMain.sound.play(6, 1);
            Game.startShake((short) 3);
        }
        if (Game.networked && state == 0) {
            GameFlow.sendInt(0, (byte) 37, (byte) mode);
        }
    }

    /**
     * Explosion for DEATH_MS, then (host or offline) a rebuild while lives remain (always in a
     * network match, at a free respawn point) or removal; the rebuild ends after REBUILD_MS.
     */
    private void updateDeath(long now) {
        if (activity == 11) {
            if (buildSprite != null) {
                long frame = (now - deathStartTime) / ANIM_TICK;
                int last = buildSprite.frameOrder.length - 1;
                buildSprite.setFrame(frame < last ? (int) frame : last);
            }
            if (now - deathStartTime < DEATH_MS || !authority()) {
                return;
            }
            if (lives <= 0 && !Game.networked) {
                activity = 41;
                return;
            }
            if (!Game.networked) {
                lives--;
            }
            activity = 40;
            collapseStartTime = flashTime = now;
            pose(buildFrames);
            showBuildBar = false;
            if (mode == GameFlow.localTeam && state == 0) {
                Game.hudLabels[0] = new Label(lives + "");
            }
            if (Game.networked) {
                if (state == 0) {
                    GameFlow.sendInt(0, (byte) 38, (byte) mode);
                }
                respawn();
            }
        } else if (activity == 40 && now - collapseStartTime >= REBUILD_MS) {
            hp = hpMax;
            curX = maxX;
            shield = shieldMax;
            progress = scale;
            immune = dying = inMotion = false;
            activity = 0;
            pose(attackFrames(facing));
            if (mode == GameFlow.localTeam && state == 0) {
                Game.hudLabels[0] = new Label(lives + "");
                Game.hudLabels[1] = new Label(curX * 100 / 150 + "");
                Game.hudLabels[2] = new Label(hp * 100 / 150 + "");
                Game.hudLabels[3] = new Label(itemCounts[itemIndex] + "");
            }
        }
    }

    /** Moves to a random respawn point with a free cell (or its own), if any, and tells the clients. */
    private void respawn() {
        if (SceneLoader.respawnCount == 0) {
            return;
        }
        SceneLoader.pickFreeRespawn();
        int x = SceneLoader.respawnX, y = SceneLoader.respawnY;
        if (SceneLoader.cellGrid[1][x][y] == null || SceneLoader.cellGrid[1][x][y] == this) {
            moveToCell(x, y);
            GameFlow.sendIntQuad(facing, x, y, state, (byte) 24, (byte) mode);
        }
    }

    private void beginTurn(byte to) {
        boolean fromSide = facing == 8 || facing == -8, toSide = to == 8 || to == -8;
        byte[] frames;
        if (fromSide && toSide) {
            frames = facing == -8 ? turnRightLeftFrames : turnLeftRightFrames;
        } else if (toSide) {
            frames = facing == 4 ? turnUpLeftFrames : turnDownRightFrames;
        } else if (fromSide) {
            frames = to == 4 ? turnUpFrames : turnLeftDownFrames;
        } else {
            frames = facing == 4 ? turnUpDownFrames : turnDownUpFrames;
        }
        pose(frames);
        if (toSide && !fromSide) {
            sprite.transform = (byte) (to == -8 ? 2 : 0);
        }
        turnTarget = to;
        activity = 1;
    }

    private void pose(byte[] frames) {
        if (sprite != null) {
            sprite.setFrameOrder(frames);
            sprite.transform = (byte) (facing == -8 ? 2 : 0);
        }
        animTime = Midlet.currentTime;
    }

    /** One step in ms at the unit's speed percent (tag) and speed bonus. */
    private int stepTime() {
        return STEP_MS * SceneLoader.baseSpeed / (tag > 0 ? tag : 100) / (speed > 1 ? speed : 1);
    }

    private byte[] walkFrames(int f) {
        return f == 4 ? walkUpFrames : f == 0 ? walkDownFrames : walkHorizontalFrames;
    }

    private byte[] attackFrames(int f) {
        return f == 4 ? attackUpFrames : f == 0 ? attackDownFrames : attackHorizontalFrames;
    }

    private int screenX() {
        return width * 24 + 12 + pixelOffsetX - SceneLoader.scrollView.getScrollX();
    }

    private int screenY() {
        return height * 24 + 12 + pixelOffsetY - SceneLoader.scrollView.getScrollY();
    }

    /** Host or offline: the device that decides deaths and rebuilds. */
    private static boolean authority() {
        return !Game.networked || GameFlow.gameMode != 2;
    }

    static boolean inMap(int x, int y) {
        return x >= 0 && y >= 0 && x < SceneLoader.mapWidth && y < SceneLoader.mapHeight;
    }

    static boolean isFacing(int f) {
        return f == 0 || f == 4 || f == 8 || f == -8;
    }

    static int dx(int f) {
        return f == 8 ? -1 : f == -8 ? 1 : 0;
    }

    static int dy(int f) {
        return f == 4 ? -1 : f == 0 ? 1 : 0;
    }

    static byte dir(int dx, int dy) {
        return (byte) (dx > 0 ? -8 : dx < 0 ? 8 : dy > 0 ? 0 : 4);
    }
}
