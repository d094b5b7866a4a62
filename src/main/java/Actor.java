import javax.microedition.lcdui.Graphics;

/**
 * Every game object: the player, enemies, camera zones, triggers, pick-ups, effects, and the bare
 * sprites GameCanvas uses for the HUD, buttons and dialog portraits. An actor stands on its feet
 * at (posX, posY) in map pixels, draws frame stage of animation kind from its sheet, and runs one
 * frame of logic by category in update(). Categories with behaviour: 0 player, 1 and 9 enemies, 2
 * camera zone, 5 pick-up, 12 effect, 22 trigger; the others only hold their fields.
 */
final class Actor {

    /**
     * Screen of the frame being painted (set by GameCanvas.paint); censored (GL-Censored) turns
     * blood off. flipFlag, debugCam, grabbed, grabTimerA/B, forceFollow, lockCamera, flagActor,
     * modeActive, eventActive, healthValue, lastSelect, pendingHit, lastTarget and bottomLimit
     * are GameCanvas's flags and values; no behaviour here sets them.
     */
    public static Graphics graphics;
    public static boolean censored;
    public static boolean flipFlag;
    public static boolean debugCam;
    /**
     * The enemy the player is fighting; the camera frames both while they are close.
     */
    public static Actor focus;
    public static Actor grabbed;
    public static int grabTimerA;
    public static int grabTimerB;
    public static boolean forceFollow;
    public static boolean lockCamera;
    public static Actor flagActor;
    public static boolean modeActive;
    public static boolean eventActive;
    public static int healthValue;
    public static int lastSelect = -1;
    public static boolean pendingHit;
    public static int lastTarget = -1;
    public static int bottomLimit;
    /**
     * The actor made by the last spawn().
     */
    public static Actor spawned;
    /**
     * [1] caps the drawn energy bar.
     */
    public static int[] energyBars = new int[2];
    /**
     * By character index: enemy health (the Alt table is for category 19's bar), the player's
     * look and the player's attack bonus.
     */
    public static int[] maxHealthTable = { 4, 5, 6 };
    public static int[] maxHealthTableAlt = { 6, 8, 10 };
    public static int[] styleTable = { 0, 1, 2 };
    public static int[] modeTable = { 0, 1, 1 };
    /**
     * The player's look (its animations are playerStyle * 8 + action in sheet 0) and the bonus
     * added to its attack damage.
     */
    public static int playerStyle;
    public static int playerMode;
    /**
     * modeFlags: bit m set by enableMode(m), bit 1 lets the player run. itemFlags: bit id set by
     * grantItem(id), bit 0 adds 1 to the damage, bit 2 adds 2. flagsC is saved and restored only.
     */
    public static int modeFlags;
    public static int itemFlags;
    public static int flagsC;
    /**
     * Sprite sheet (pack /2 entry) by category, -1 for none.
     */
    public static int[] sheetForType = { 0, 1, -1, -1, -1, 5, -1, -1, -1, 9, -1, -1, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, 11, -1 };
    private static int nextId = 1;

    /**
     * Feet position in map pixels.
     */
    public int posX;
    public int posY;
    /**
     * Current animation; stage is its frame and substage the tick within the frame.
     */
    public int kind;
    public int stage;
    public int substage;
    public int category;
    /**
     * 0x1 facing left, 0x10 kept awake, 0x20 asleep, 0x80 hidden, 0x100 owned by another actor,
     * 0x200 trigger fired.
     */
    public int flags;
    /**
     * 0 idle, 1 alerted, 2 and up dead.
     */
    public int phase;
    public Actor mount;
    public Actor guide;
    public SpriteSheet sheet;
    /**
     * Rectangles as left, top, right, bottom in map pixels (right and bottom exclusive): area is
     * the body, or a zone's or trigger's rectangle; bounds the drawn cell. A linked camera zone's
     * hitBox[2] and [3] give updateCamera the point it keeps the player at.
     */
    public int[] hitBox = new int[4];
    public int[] area = new int[4];
    public int[] bounds = new int[4];
    public int zoneType;
    /**
     * id is unique per object; uid is the level record's id, used by scripts.
     */
    public int id;
    public int uid;
    /**
     * Save slot in actorData: -98 none (addActor), -1 never added.
     */
    public int slot = -1;
    public boolean flipped;
    /**
     * Horizontal speed in 1/256 px a frame.
     */
    public int velocityX;
    /**
     * Drawing order: posY.
     */
    public int sortKey;
    /**
     * Health for enemies, life for effects.
     */
    public int timer;
    public int subtype;
    public int variant;
    public int progress;
    public int maxProgress;

    /**
     * Record words 12 to 15: mode (zone type or trigger action) and three parameters.
     */
    private int mode;
    private int param1;
    private int param2;
    private int param3;
    /**
     * Vertical speed in px a frame.
     */
    private int speedY;
    private boolean onGround;
    /**
     * Player: frames left of the attack and of safety after a hit; running after a double tap.
     * Enemy: the record's x (centre of the patrol) and frames left of the hurt animation.
     */
    private int attackTimer;
    private int safeTimer;
    private boolean running;
    private int homeX;
    private int hurtTimer;

    /**
     * A bare sprite (HUD, buttons, portraits).
     */
    Actor() {
        id = nextId++;
    }

    /**
     * An actor from a level record, with what the save keeps: category, kind, position, uid,
     * flags and variant. The array is GameCanvas's reused buffer, so only values are taken.
     */
    Actor(short[] words) {
        id = nextId++;
        category = words[0];
        kind = words[1];
        posX = words[2];
        posY = words[3];
        uid = words[4];
        flags = words[5];
        variant = words[6];
        homeX = posX;
    }

    /**
     * Sets what the save does not keep, after a possible restore: sheet, area, mode and
     * parameters, zone type, health, facing from flags, bounds.
     */
    public void applyScript(short[] words) {
        if (category >= 0 && category < sheetForType.length && sheetForType[category] != -1) {
            sheet = GameCanvas.getSheet(sheetForType[category]);
        }
        mode = words[12];
        param1 = words[13];
        param2 = words[14];
        param3 = words[15];
        if (category == 2 || category == 22) {
            area[0] = words[7];
            area[1] = words[8];
            area[2] = words[9];
            area[3] = words[10];
        }
        if (category == 2) {
            zoneType = mode;
        }
        if (category == 1 || category == 9) {
            timer = maxHealthTable[GameCanvas.characterIndex];
        }
        flipped = (flags & 1) != 0;
        updateArea();
        updateBounds();
    }

    /**
     * One frame of logic by category.
     */
    public void update() {
        switch (category) {
            case 0:
                updatePlayer();
                break;
            case 1:
            case 9:
                updateEnemy();
                break;
            case 2:
                updateZone();
                break;
            case 5:
                if (GameCanvas.player != null && overlaps(area, GameCanvas.player.area)) {
                    GameCanvas.tickStage();
                    GameCanvas.removeActor(this);
                }
                break;
            case 12:
                if (--timer <= 0) {
                    GameCanvas.removeActor(this);
                }
                break;
            case 22:
                updateTrigger();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current frame in the world, under the 27-px HUD band, and advances the animation
     * unless an overlay screen freezes the world.
     */
    public void think() {
        if ((flags & 0x80) == 0 && sheet != null && graphics != null) {
            sheet.drawFrame(graphics, kind, stage, posX - GameCanvas.cameraX, posY - GameCanvas.cameraY + 27, flipped ? 1 : 0, 0, 0);
        }
        if (!GameCanvas.overlayActive) {
            draw();
        }
    }

    /**
     * Draws the current frame at screen position (posX + dx, posY + dy).
     */
    public void drawAt(int dx, int dy) {
        if ((flags & 0x80) == 0 && sheet != null && graphics != null) {
            sheet.drawFrame(graphics, kind, stage, posX + dx, posY + dy, flipped ? 1 : 0, 0, 0);
        }
    }

    /**
     * Advances the animation one tick.
     */
    public void draw() {
        tickFrame();
    }

    /**
     * Starts animation n at its first frame.
     */
    public void setAnim(int n) {
        kind = n;
        stage = 0;
        substage = 0;
    }

    /**
     * Advances one tick; true when the animation wrapped back to its first frame.
     */
    public boolean tickFrame() {
        if (sheet == null) {
            return false;
        }
        int count = sheet.frameCount(kind);
        if (count <= 0) {
            stage = 0;
            substage = 0;
            return false;
        }
        if (stage < 0 || stage >= count) {
            stage = 0;
        }
        if (++substage >= sheet.frameDuration(kind, stage)) {
            substage = 0;
            if (++stage >= count) {
                stage = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Updates bounds and tests them against the camera's view.
     */
    public boolean isVisible() {
        updateBounds();
        return overlaps(bounds, GameCanvas.viewRect);
    }

    /**
     * Sets bounds to the drawn cell (zones and triggers: their area, missing frames: the body or
     * a 16x16 box on the feet) and sortKey to posY.
     */
    public void updateBounds() {
        sortKey = posY;
        if (category != 2 && category != 22 && sheet != null
                && sheet.frameBounds(kind, stage, posX, posY, flipped ? 1 : 0, bounds)) {
            return;
        }
        if (category == 2 || category == 22 || area[2] > area[0]) {
            bounds[0] = area[0];
            bounds[1] = area[1];
            bounds[2] = area[2];
            bounds[3] = area[3];
        } else {
            bounds[0] = posX - 8;
            bounds[1] = posY - 16;
            bounds[2] = posX + 8;
            bounds[3] = posY;
        }
    }

    /**
     * Drops the sheet and links and hides the actor (a removed script actor still in the script
     * pool is then no longer drawn); called when it leaves the level.
     */
    public void release() {
        if (focus == this) {
            focus = null;
        }
        mount = null;
        guide = null;
        sheet = null;
        flags |= 0x80;
    }

    /**
     * Makes a category-12 actor at this actor's position plus (dx, dy) playing animation kind for
     * life frames, adds it to the level and leaves it in spawned.
     */
    public void spawn(int dx, int kind, int dy, int life) {
        Actor effect = new Actor();
        effect.category = 12;
        effect.sheet = GameCanvas.getSheet(sheetForType[12]);
        effect.posX = posX + dx;
        effect.posY = posY + dy;
        effect.flipped = flipped;
        effect.setAnim(kind);
        effect.timer = life;
        effect.updateArea();
        effect.updateBounds();
        GameCanvas.addActor(effect);
        spawned = effect;
    }

    /**
     * what 10 is a noise at (x, y): an idle category-1 enemy within 150 px becomes alerted.
     */
    public void onNotify(int what, int x, int y, Actor source) {
        if (what == 10 && category == 1 && phase == 0 && GameCanvas.approxDistance(x - posX, y - posY) <= 150) {
            alert();
        }
    }

    /**
     * Places the actor's feet at (x, y).
     */
    public void moveTo(int x, int y) {
        posX = x;
        posY = y;
        speedY = 0;
        updateArea();
        updateBounds();
    }

    /**
     * Clears the per-level statics. Character, items and looks (modeFlags, itemFlags, flagsC,
     * playerStyle, playerMode) stay: startLevel restores or sets them around the level load.
     */
    public static void reset() {
        focus = null;
        grabbed = null;
        grabTimerA = 0;
        grabTimerB = 0;
        forceFollow = false;
        lockCamera = false;
        flagActor = null;
        modeActive = false;
        eventActive = false;
        healthValue = 0;
        lastSelect = -1;
        pendingHit = false;
        lastTarget = -1;
        spawned = null;
    }

    /**
     * True when rectangles a and b (left, top, right, bottom; right and bottom exclusive) share
     * any pixel.
     */
    public static boolean overlaps(int[] a, int[] b) {
        return a != null && b != null && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static void enableMode(int m) {
        modeFlags |= 1 << m;
    }

    public static void grantItem(int itemId) {
        itemFlags |= 1 << itemId;
    }

    /**
     * Walks, runs, jumps and attacks from the keys, falls and collides with the grid, and takes
     * damage from enemies it touches.
     */
    private void updatePlayer() {
        if (safeTimer > 0) {
            safeTimer--;
        }
        velocityX = 0;
        if (attackTimer > 0) {
            attackTimer--;
        } else if (GameCanvas.isKeyPressed(65568)) {
            attack();
        } else {
            boolean left = GameCanvas.isKeyHeld(4112);
            boolean right = GameCanvas.isKeyHeld(8256);
            if ((modeFlags & 2) != 0 && (GameCanvas.isDoubleTap(4112) || GameCanvas.isDoubleTap(8256))) {
                running = true;
            }
            if (left == right) {
                running = false;
            } else {
                flipped = left;
                velocityX = (running ? 8 : 4) * 256 * (left ? -1 : 1);
            }
            if (onGround && GameCanvas.isKeyPressed(16388)) {
                speedY = -15;
            }
        }
        if (flipped) {
            flags |= 1;
        } else {
            flags &= ~1;
        }

        fall();
        moveX(velocityX / 256);
        updateArea();

        // touching a living enemy costs energy, then a short time of safety
        if (safeTimer == 0) {
            Actor[] actors = GameCanvas.actors;
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Actor a = actors[i];
                if (a != null && a.isEnemy() && overlaps(a.area, area)) {
                    safeTimer = 20;
                    GameCanvas.energy = (byte) (GameCanvas.energy > 8 ? GameCanvas.energy - 8 : 0);
                    GameCanvas.hudDirty = true;
                    if (GameCanvas.energy <= 0) {
                        play(playerStyle * 8 + 6);
                        GameCanvas.cursor = 0;
                        GameCanvas.setState(13);
                        return;
                    }
                    break;
                }
            }
        }

        int action = 0;
        if (attackTimer > 0) {
            action = 3;
        } else if (safeTimer > 14) {
            action = 4;
        } else if (!onGround) {
            action = 2;
        } else if (velocityX != 0) {
            action = running ? 5 : 1;
        }
        play(playerStyle * 8 + action);
        updateBounds();
    }

    /**
     * Hits every living enemy in the 30-px box in front, then lets the guards hear it.
     */
    private void attack() {
        attackTimer = 4;
        int[] box = { flipped ? posX - 30 : posX, posY - 28, flipped ? posX : posX + 30, posY };
        int damage = 1 + playerMode + ((itemFlags & 4) != 0 ? 2 : (itemFlags & 1) != 0 ? 1 : 0);
        Actor[] actors = GameCanvas.actors;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor a = actors[i];
            if (a != null && a.isEnemy() && overlaps(a.area, box)) {
                a.hurt(damage);
            }
        }
        GameCanvas.notifyNearbyActors(this);
    }

    private boolean isEnemy() {
        return (category == 1 || category == 9) && phase < 2;
    }

    /**
     * Patrols 60 px either side of its start, turning at walls and ledges, until it sees the
     * player close in front; alerted, it follows the player, stopping 20 px off where the bodies
     * do not touch but a blow reaches, and is the camera's focus while near.
     */
    private void updateEnemy() {
        Actor p = GameCanvas.player;
        if (p == null) {
            return;
        }
        int dx = p.posX - posX;
        int dir = flipped ? -1 : 1;
        if (phase == 0 && dx * dir >= 0 && dx * dir <= 70 && Math.abs(p.posY - posY) < 30) {
            alert();
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }

        fall();
        int anim;
        if (phase == 0) {
            if (flipped && posX < homeX - 60 || !flipped && posX > homeX + 60 || !moveX(dir) || !groundAhead(dir)) {
                flipped = !flipped;
            }
            anim = 1;
        } else {
            if (dx != 0) {
                flipped = dx < 0;
                dir = flipped ? -1 : 1;
            }
            if (Math.abs(dx) > 20) {
                if (groundAhead(dir)) {
                    moveX(2 * dir);
                }
                anim = 2;
            } else {
                anim = 3;
            }
            if (Math.abs(dx) < 100) {
                if (focus == null) {
                    focus = this;
                }
            } else if (focus == this) {
                focus = null;
            }
        }
        flags = flipped ? flags | 1 : flags & ~1;
        updateArea();
        play(hurtTimer > 0 ? 4 : anim);
    }

    /**
     * Idle to alerted: counts as a time spotted.
     */
    private void alert() {
        phase = 1;
        GameCanvas.addStat(3);
    }

    /**
     * Takes damage; at health 0 the enemy dies, bleeds and leaves the level.
     */
    private void hurt(int damage) {
        if (phase == 0) {
            alert();
        }
        timer -= damage;
        hurtTimer = 3;
        if (timer <= 0) {
            timer = 0;
            phase = 2;
            GameCanvas.addStat(0);
            if (GameCanvas.hasBlood && !censored) {
                spawn(0, 0, -14, 6);
            }
            GameCanvas.removeActor(this);
        }
    }

    /**
     * Links the camera while the player is wholly inside. Type 1 walls the area off and lets go
     * once no living enemy is left in it; types 0 and 2 let go when the player leaves.
     */
    private void updateZone() {
        Actor p = GameCanvas.player;
        if (p == null) {
            return;
        }
        boolean inside = p.area[0] >= area[0] && p.area[1] >= area[1] && p.area[2] <= area[2] && p.area[3] <= area[3];
        if (GameCanvas.linkedActor == this) {
            if (zoneType == 1 ? !enemyInside() : !inside) {
                GameCanvas.clearCameraLink();
            }
        } else if (inside && GameCanvas.linkedActor == null && (mode != 1 || enemyInside())) {
            zoneType = mode;
            hitBox[2] = posX + param1;
            hitBox[3] = posY + param2;
            GameCanvas.setCameraLink(this);
        }
    }

    private boolean enemyInside() {
        Actor[] actors = GameCanvas.actors;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (actors[i] != null && actors[i].isEnemy() && overlaps(actors[i].area, area)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fires once when the player's area meets its own (flag 0x200); a prompt trigger then waits
     * for the prompt's confirmation.
     */
    private void updateTrigger() {
        Actor p = GameCanvas.player;
        if ((flags & 0x200) == 0 && p != null && overlaps(area, p.area)) {
            flags |= 0x200;
            fire();
        }
        if (mode == 4 && GameCanvas.dialogConfirmed && GameCanvas.dialogChoice == param1) {
            GameCanvas.dialogConfirmed = false;
            GameCanvas.dialogChoice = -1;
            int script = GameCanvas.findScriptIndex(param2);
            if (script >= 0) {
                GameCanvas.triggerScript(script);
            }
        }
    }

    /**
     * Actions: 0 dialog then script (param1 script id, params 2 and 3 the level text lines; line
     * -1 runs the script at once), 1 checkpoint (param1 the message line in text sheet 1), 2
     * level end (dialog lines params 2 and 3, then the results), 3 countdown of param1 seconds, 4
     * power-up prompt param1 running script param2 when confirmed.
     */
    private void fire() {
        switch (mode) {
            case 0:
                GameCanvas.pendingSelection = GameCanvas.findScriptIndex(param1);
                if (param2 == -1) {
                    if (GameCanvas.pendingSelection >= 0) {
                        GameCanvas.triggerScript(GameCanvas.pendingSelection);
                    }
                } else if (GameCanvas.loadMenu(2, 2 + GameCanvas.level, param2, param3)) {
                    GameCanvas.setState(21);
                }
                break;
            case 1:
                checkpoint();
                break;
            case 2:
                if (GameCanvas.loadMenu(3, 2 + GameCanvas.level, param2, param3)) {
                    GameCanvas.setState(21);
                } else {
                    GameCanvas.setState(15);
                }
                break;
            case 3:
                GameCanvas.timerEnabled = true;
                GameCanvas.timerDuration = param1 * 1000L;
                GameCanvas.deadline = System.currentTimeMillis() + GameCanvas.timerDuration;
                break;
            case 4:
                GameCanvas.dialogChoice = param1;
                GameCanvas.setState(28);
                break;
            default:
                break;
        }
    }

    /**
     * Saves what startLevel(true) reads back (short 15 = 1, then shorts 16 to 36) and every
     * actor's record, and shows the message.
     */
    private void checkpoint() {
        byte[] save = GameCanvas.saveData;
        Actor p = GameCanvas.player;
        // short 15 overlaps byte 16, so it goes first
        GameCanvas.writeShort(save, 15, (short) 1);
        GameCanvas.writeShort(save, 16, (short) p.posX);
        GameCanvas.writeShort(save, 18, (short) p.posY);
        GameCanvas.writeShort(save, 20, (short) (p.flipped ? 1 : 0));
        GameCanvas.writeShort(save, 22, (short) itemFlags);
        GameCanvas.writeShort(save, 24, (short) flagsC);
        GameCanvas.writeShort(save, 32, (short) GameCanvas.statCounters[0]);
        GameCanvas.writeShort(save, 34, (short) GameCanvas.statCounters[3]);
        GameCanvas.writeShort(save, 36, (short) (GameCanvas.statCounters[2] / 1000));
        GameCanvas.writeShort(save, 26, (short) GameCanvas.energyMax);
        GameCanvas.writeShort(save, 28, (short) GameCanvas.energy);
        GameCanvas.writeShort(save, 30, (short) GameCanvas.score);

        // removed actors stay removed; live ones (even if once removed) are saved as they are
        for (int s = 0; s < GameCanvas.maxActors; s++) {
            if (GameCanvas.actorSlotState[s] == -99) {
                GameCanvas.actorData[s * 14] = -99;
            }
        }
        Actor[] actors = GameCanvas.actors;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (actors[i] != null && actors[i].slot >= 0) {
                GameCanvas.saveActor(actors[i], actors[i].slot);
            }
        }

        GameCanvas.pendingScoreBackup = GameCanvas.pendingScore;
        GameCanvas.persistSave(true);
        GameCanvas.message = GameCanvas.getText(1, param1);
        GameCanvas.messageTimer = 30;
        GameCanvas.hudDirty = true;
    }

    /**
     * Sets the body rectangle from the feet; zones and triggers keep their record's area.
     */
    private void updateArea() {
        if (category == 2 || category == 22) {
            return;
        }
        int half = halfWidth();
        area[0] = posX - half;
        area[1] = posY - height();
        area[2] = posX + half;
        area[3] = posY;
    }

    private int halfWidth() {
        return category == 0 ? 7 : category == 1 || category == 9 ? 8 : 4;
    }

    private int height() {
        return category == 0 ? 28 : category == 1 || category == 9 ? 30 : 8;
    }

    /**
     * Plays animation n unless it is already playing.
     */
    private void play(int n) {
        if (kind != n) {
            setAnim(n);
        }
    }

    /**
     * Moves dx px a pixel at a time, testing only a grid column the body's leading edge newly
     * enters (so a body inside a zone wall can still walk out); false when a solid cell stopped
     * it.
     */
    private boolean moveX(int dx) {
        int step = dx > 0 ? 1 : -1;
        int half = halfWidth();
        while (dx != 0) {
            int edge = step > 0 ? posX + half : posX - half - 1;
            if (cell(edge) != cell(edge - step) && solid(edge, posY - height(), edge, posY - 1)) {
                return false;
            }
            posX += step;
            dx -= step;
        }
        return true;
    }

    /**
     * Gravity: moves speedY px (up to a ceiling or down to the ground), then adds 2, falling at
     * most 12 px a frame.
     */
    private void fall() {
        int half = halfWidth();
        onGround = standing();
        if (onGround && speedY >= 0) {
            speedY = 0;
            return;
        }
        int dy = speedY;
        int step = dy > 0 ? 1 : -1;
        while (dy != 0) {
            int edge = step > 0 ? posY : posY - height() - 1;
            if (cell(edge) != cell(edge - step) && solid(posX - half, edge, posX + half - 1, edge)) {
                speedY = 0;
                break;
            }
            posY += step;
            dy -= step;
        }
        onGround = speedY >= 0 && standing();
        if (!onGround && (speedY += 2) > 12) {
            speedY = 12;
        }
    }

    /**
     * True when the feet are on a cell boundary with solid cells right under them.
     */
    private boolean standing() {
        int half = halfWidth();
        return cell(posY) != cell(posY - 1) && solid(posX - half, posY, posX + half - 1, posY);
    }

    /**
     * True when the cell under the leading foot is solid.
     */
    private boolean groundAhead(int dir) {
        int x = dir > 0 ? posX + halfWidth() : posX - halfWidth() - 1;
        return solid(x, posY, x, posY);
    }

    /**
     * True when any grid cell under the pixel rectangle (inclusive corners) is solid.
     */
    private static boolean solid(int left, int top, int right, int bottom) {
        for (int row = cell(top); row <= cell(bottom); row++) {
            for (int col = cell(left); col <= cell(right); col++) {
                if (GameCanvas.getTile(col, row) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Grid index of a pixel coordinate, rounding down for negative ones.
     */
    private static int cell(int px) {
        return px >= 0 ? px / 15 : (px - 14) / 15;
    }
}
