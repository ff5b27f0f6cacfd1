/**
 * Runs one cutscene track script. Each command block of the script drives an
 * object or the camera, and its sub-commands fire events on given frames.
 */
public final class TimelineTrack {

    private short programCounter;    // Current frame; -1 before resume, -2 once finished.
    private int[] offsets;           // Read position inside each command block.

    public int scriptIndex = -1;     // Index into Game.animData; -1 when unset.
    /**
     * While set, tick returns before running any block unless skipping is on, so a skip still
     * advances the track.
     */
    public boolean paused;
    private Actor target = null;    // Object driven by every block, or null to look objects up by id.

    public boolean skipping;         // Set while the cutscene is being skipped.
    private boolean restart;         // Set by event 1; the track starts over when it finishes.
    public int pendingDx = 0;        // Last x step of a move while lockToggle is set.

    /**
     * Set by opcode-1 blocks on every tick they run. finish reads it to pick the screen mode to
     * return to.
     */
    private boolean requestMenu = false;
    /**
     * Flipped by one-parameter event 10 and cleared by start.
     */
    public boolean cameraFree;
    /**
     * Flipped by one-parameter event 11. While set, object moves copy their x step into pendingDx.
     */
    public boolean lockToggle;
    public boolean interruptible = false; // Event 12 lets the skip key end the track.

    /**
     * Slot chosen by three-parameter event 2 when it retargets this very track. tick resets it to
     * -1 at its start and, if it is set at the end, restarts the track on that slot.
     */
    private int nextScript = -1;
    /**
     * Script id named by event 108 for the next main track. After all blocks, tick replaces
     * Game.currentAnim with it and sets it back to -1.
     */
    private int queuedLayer = -1;
    /**
     * Set to 1 by event 107 so that event 108 runs on every frame, not only on its end frame.
     * Event 108 sets it back to -1 when its wait ends through result 1.
     */
    private int waitState = -1;
    /**
     * Set by event 108 when Game.advanceSprites returns 1. At the end frame it selects idA rather
     * than idB as the next script; event 107 clears it.
     */
    private boolean waiting = false;

    public int selection = 1;        // Choice in the two-option menu.
    public boolean menuActive = false;
    private int menuX = -1;
    private int menuY = -1;

    /**
     * Leaves the track idle: scriptIndex is -1, so isFinished is true and tick returns before
     * touching any block until start is called.
     */
    public TimelineTrack() {
    }

    // ── Start ──

    public final void start(int script, Actor owner) {
        // The script is loaded but programCounter stays at -1, so tick does nothing until resume
        // sets it to 0. paused, skipping and interruptible are not touched here.
        target = owner;
        programCounter = -1;
        requestMenu = false;
        restart = false;
        cameraFree = false;
        lockToggle = false;
        pendingDx = 0;
        // One byte array per command block, and offsets gets one entry per block.
        byte[][] cmds = Game.animData[script];
        offsets = new int[cmds.length];
        for (int i = 0; i < cmds.length; i++) {
            // For example, a block ending in the bytes 0x2C 0x01 starts reading at 44 + 256 = 300.
            byte[] cmd = cmds[i];
            // The resume offset sits in the last two bytes of each block, low byte first. The high
            // byte is masked with 0xFF before the shift, so both bytes count as unsigned.
            offsets[i] = (cmd[cmd.length - 2] & 0xFF)
                    + ((cmd[cmd.length - 1] & 0xFF) << 8);
        }
        // Stored so that finish can reload the same script when event 1 asked for a restart.
        scriptIndex = script;
    }

    /**
     * Makes the track runnable by setting programCounter to 0. start must have filled offsets
     * first, because tick reads them as soon as the counter is non-negative.
     */
    public final void resume() {
        skipping = false;
        programCounter = 0;
        // Only the main track ends the player's forced event scene when it begins.
        if (Game.currentAnim != null && Game.currentAnim == this && Game.player.forced) {
            Game.player.endState();
        }
        // A skip requested before this track began is taken over here. The flag is consumed once,
        // the track runs in skipping mode, and an open dialog is torn down with its sprites.
        if (Game.skipPending) {
            Game.skipPending = false;
            skipping = true;
            Game.onSkip();
            if (Game.activeDialog != null) {
                Game.activeDialog.reset();
                TransitionEffect.clearSprites();
                Game.activeDialog = null;
            }
        }
    }

    /**
     * Always marks the track finished with -2. The player clean-up below applies only to the main
     * track, and the restart or release of the script comes last, so the clean-up still sees the
     * old state.
     */
    public final void finish() {
        interruptible = false;
        skipping = false;
        programCounter = -2;

        if (Game.currentAnim == this) {
            // Dropping the focus and re-enabling Player.autoReset and autoRun happen for the main
            // track even when the player is in none of the listed states.
            Game.cutsceneFocus = null;
            if (Game.player != null) {
                Player.autoReset = true;
                Player.autoRun = true;
                // Only a player left in one of these states is moved out of it. The first matching
                // branch below picks the new state, and the velocity is then zeroed.
                if (Game.player.state == 10 || Game.player.state == 50
                        || Game.player.state == 51 || Game.player.state == 0
                        || Game.player.state == 44 || Game.player.state == 64
                        || Game.player.state == 42 || Game.player.state == 23) {
                    if (Game.isStateResult()) {
                        // The chained assignment writes 0 into each field from right to left, here
                        // layer, accel, velX and velY, and likewise for the four Game fields on
                        // the next line.
                        Game.player.velY = ((Actor) Game.player).velX = Game.player.accel = ((Actor) Game.player).layer = 0;
                        Game.frameCount = Game.keyState = Game.scrollX = Game.lives = 0;
                        Game.player.state = 63;
                    } else if (Game.isStatePaused()) {
                        Game.player.state = 69;
                    } else if (Game.player.attributes[1] == 81) {
                        if (Game.player.getCurrentAction() != 78) {
                            Game.player.state = 86;
                        }
                    } else {
                        Game.player.setPlayerState(1);
                    }
                    ((Actor) Game.player).velX = Game.player.velY = 0;
                }
                // Independently of the state list, a player on a water tile who is in none of
                // states 7 or 82 to 85 is set to frame 5 and state 4.
                if (Game.player.isInWaterTile() && Game.player.state != 7
                        && Game.player.state != 83 && Game.player.state != 82
                        && Game.player.state != 84 && Game.player.state != 85) {
                    Game.player.setFrame(5, -1);
                    Game.player.state = 4;
                }
            }
        }

        // The branches are tried in order and the first match sets the screen mode, so a player in
        // state 17 wins over a paused player. Only the last branch also picks Game.nextMenu: 5
        // when gameMode is 0 and 32 otherwise.
        if (requestMenu) {
            if (Game.player != null && Game.player.state == 17) {
                Game.setScreenMode(7);
                Game.clearRect(Game.layerValues);
            } else if (Game.player != null && Player.paused) {
                Game.setScreenMode(10);
            } else if (Game.player != null && Game.player.state == 76) {
                Game.setScreenMode(12);
                Game.clearRect(Game.layerValues);
            } else if (Game.isStatePaused()) {
                Game.setScreenMode(11);
            } else if (Game.player != null && Game.player.owner != null &&
                    Game.player.owner.type == 23) {
                Game.setScreenMode(14);
            } else {
                Game.setScreenMode(1);
                Game.clearRect(Game.layerValues);
                if (Game.gameMode == 0) {
                    Game.nextMenu = 5;
                } else {
                    Game.nextMenu = 32;
                }
            }
        }

        // A restart reloads the offsets from the block trailers through start and then sets
        // programCounter to 0 directly. This bypasses resume, so the pending-skip and forced-scene
        // checks are not repeated. interruptible is cleared because start leaves it alone.
        if (restart) {
            interruptible = false;
            start(scriptIndex, target);
            programCounter = 0;
        } else {
            // Without a restart the per-block positions and the target are dropped. tick checks
            // offsets for null after calling finish in mid-loop.
            offsets = null;
            target = null;
        }
    }

    public final void pause() { paused = true; }
    public final void unpause() { paused = false; }

    /**
     * Searches Game.animIds linearly for a script id and returns the first matching slot, or -1.
     * Callers pass the result to start as the index into Game.animData.
     */
    public static int findSlot(int uid) {
        for (int i = 0; i < Game.animIds.length; i++) {
            if (Game.animIds[i] == uid) return i;
        }
        return -1;
    }

    /**
     * True only between resume and finish, because start leaves the counter at -1 and finish sets
     * it to -2.
     */
    public final boolean isRunning() {
        return scriptIndex >= 0 && programCounter >= 0;
    }

    /**
     * An unset track counts as finished. A track that is loaded but not yet resumed (-1) does not.
     */
    public final boolean isFinished() {
        if (scriptIndex < 0) return true;
        if (programCounter == -2) return true;
        return false;
    }

    // ── Tick: execute all commands ──

    public final void tick() {
        // Two-option menu opened by sub-command 110
        if (menuActive) {
            // Each press of the first key flips selection between 1 and 0, and the second key
            // closes the menu. The return below means no block advances while the menu is open, so
            // the script waits on the player's choice.
            if (Game.isKeyPressed(12368)) selection = (selection == 1) ? 0 : 1;
            if (Game.isKeyPressed(49184)) {
                menuActive = false;
            }
            return;
        }

        // Cleared on each tick, so only an event 2 in this tick can request a self-switch.
        nextScript = -1;
        // Holds the object looked up by sub-commands 34 to 36. It is reset once their parameters
        // have been read.
        Actor shared = null;

        // Skip key ends the cutscene early
        if (interruptible && Game.isKeyPressed(65536)) {
            Game.playShortSound(27);
            // From here on, the sound, fade, dialog, explosion and warp events below check this
            // flag and do nothing while it is set.
            skipping = true;
            Game.onSkip();
            if (Game.activeDialog != null) {
                Game.activeDialog.reset();
                TransitionEffect.clearSprites();
                Game.activeDialog = null;
            }
        }

        // A paused track still runs while skipping, so that the skip can carry it through.
        if (paused && !skipping) return;

        // Nothing runs before resume (-1) or after finish (-2).
        if (scriptIndex < 0 || programCounter < 0) return;

        boolean done = true;
        byte[][] cmds = Game.animData[scriptIndex];

        // The value is taken before the increment, so the first tick after resume sees frame 0.
        // Every time check below uses this copy, so events that write programCounter only affect
        // the next tick.
        short frame = programCounter;

        // In slow motion (Game.helpShown) only every difficulty-th frame advances the track. This
        // check comes before the increment, so held frames repeat the same frame number.
        if (!skipping && Game.helpShown && (MathUtil.frameCounter % Game.difficulty) != 0) return;

        programCounter++;

        // Every block runs on every tick. Each block is independent and keeps its own read
        // position in offsets.
        for (int ci = 0; ci < cmds.length; ci++) {
            // Reset for each block, so only this block's header lookup decides which object its
            // sub-commands act on.
            Actor obj = null;
            byte[] cmd = cmds[ci];

            // A block whose position has reached its two-byte trailer is exhausted, and it is
            // skipped entirely, including its header.
            if (offsets[ci] < cmd.length - 2) {
                // Byte 0 selects the block kind. Kind 1 drives the camera; kinds 2 and 3 look up
                // an object from the id in bytes 2 and 3, and a non-null target overrides both
                // lookups.
                byte opcode = cmd[0];

                switch (opcode) {
                    case 1: {
                        // Runs on every tick while the block has groups left. The flag makes
                        // finish choose a screen mode afterwards.
                        Game.setScreenMode(2);
                        requestMenu = true;
                        break;
                    }
                    case 2: {
                        int uid = (cmd[2] & 0xFF) + ((cmd[3] & 0xFF) << 8);
                        // A track started with an owner drives that owner in every object block,
                        // whatever uid the block names.
                        obj = (target != null) ? target : Game.findEntityAt(uid);
                        // On the very first frame, the lowest two flag bits of the object are
                        // cleared.
                        if (frame == 0 && obj != null) obj.flags &= ~3;
                        if (obj == null) new StringBuffer().append("unknow uid=").append(uid).append(" in CTRACK OBJ LAYER");
                        break;
                    }
                    case 3: {
                        int packed = (cmd[2] & 0xFF) + ((cmd[3] & 0xFF) << 8);
                        // The id combines the packed value, the script index and the block index.
                        // For example, packed 5, scriptIndex 3 and block 2 give 5*65536 + 3*256 +
                        // 2 = 328450. The short cast sign-extends, so packed values of 0x8000 and
                        // above give negative ids.
                        int uid = (((short) packed) << 16)
                                + (scriptIndex << 8) + ci;
                        obj = (target != null) ? target : Game.findEntityAt(uid);
                        if (obj == null) new StringBuffer().append("unknow uid=").append(uid).append(" in SI");
                        break;
                    }
                    default: break;
                }

                // From here the block is read as groups: a two-byte end frame, a one-byte count,
                // then that many sub-commands. p walks the current group, and offsets[ci] only
                // moves past the group once its end frame is reached.
                int p = offsets[ci];
                int targetX = 0, targetY = 0;
                // Stays -1 unless a move sub-command is active on this frame. It drives the easing
                // after the group.
                short moveEnd = -1;

                // Little-endian end frame. The short cast makes values of 0x8000 and above
                // negative, so they are already past on frame 0.
                int time = (cmd[p] & 0xFF) + ((cmd[p + 1] & 0xFF) << 8);
                short endFrame = (short) time;
                p += 2;

                // The count byte is signed, so a value of 0x80 or more makes the loop run zero
                // times.
                int count = cmd[p++];
                for (int n = 0; n < count; n++) {
                    byte subOp = cmd[p++];
                    // Because subOp is a signed byte, only 100 to 127 reach this event branch. Its
                    // arguments are skipped by length afterwards, whether or not the event fires.
                    if (subOp >= 100) {
                        int argStart = p;
                        // Game.getAnimLength gives the argument size for the event, which lets p
                        // jump past the arguments even when the switch below reads fewer bytes or
                        // none.
                        int argLength = Game.getAnimLength(subOp);
                        // Events fire only on their group's end frame. The exception is 108, which
                        // runs on every frame while waitState is non-negative, as set by event
                        // 107.
                        if ((waitState >= 0 && subOp == 108) || frame == endFrame) {
                            switch (subOp) {
                                case 100: {
                                    short entId = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8)); p+=2;
                                    short subEvt = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8)); p+=2;
                                    short val = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8));
                                    Actor e = Game.findEntityAt(entId);
                                    // Sub-event 0 sets the timer, 1 changes flag bits according to
                                    // val, 2 removes the entity and 3 sets attributes[15] to 1.
                                    // Any other value does nothing.
                                    if (e != null) switch (subEvt) {
                                        case 0: e.timer = val; break;
                                        case 1: switch (val) {
                                            // Each case toggles: if the flag bit is clear it is
                                            // set through updateIdleState (0x10000) or onRemoved
                                            // (0x20), otherwise the bit is cleared.
                                            case 0: if ((e.flags & 65536)==0) e.updateIdleState(); else e.flags &= ~65536; break;
                                            // Val 1 handles bit 0x20 the same way as val 2, then
                                            // flips bit 0x10.
                                            case 1: if ((e.flags & 32)==0) e.onRemoved(); else e.flags &= ~32;
                                                if ((e.flags & 16)==0) e.flags |= 16; else e.flags &= ~16; break;
                                            case 2: if ((e.flags & 32)==0) e.onRemoved(); else e.flags &= ~32; break;
                                            // Val 3 does not toggle anything: it clears bits 0x20
                                            // and 0x10 and sets bits 8 and 4.
                                            case 3: e.flags &= ~32; e.flags &= ~16; e.flags |= 8|4; break;
                                            case 4: if ((e.flags & 16)==0) e.flags |= 16; else e.flags &= ~16; break;
                                        } break;
                                        case 2: e.markRemoved(); break;
                                        case 3: e.attributes[15] = 1; break;
                                    }
                                    break; }
                                case 101: {
                                    short charId = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8)); p+=2;
                                    short objId = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8)); p+=2;
                                    short flag = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8));
                                    Actor ch = Game.findEntityAt(charId);
                                    // The grab only happens when the first id is a type-0 actor
                                    // and the second a type-6 actor. It is the player, not ch, who
                                    // gets the grab, and flag 0 also stops the player from moving.
                                    if (ch == null || ch.type != 0) break;
                                    Actor ob = Game.findEntityAt(objId);
                                    if (ob == null || ob.type != 6) break;
                                    Game.player.target2 = ob;
                                    Game.player.grabbing = true;
                                    if (flag == 0) Game.player.canMove = false;
                                    break; }
                                case 102: {
                                    short entId = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8)); p+=2;
                                    // A single flag byte sits between the id and the three shorts,
                                    // so this event's arguments take 9 bytes.
                                    boolean oneShot = (cmd[p]&0xFF)==1; p++;
                                    short xPos = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8)); p+=2;
                                    short yAdj = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8)); p+=2;
                                    short yOrig = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8));
                                    Actor ent = Game.findEntityAt(entId);
                                    // With no entity, the effect becomes the global
                                    // Game.activeDialog instead. Any previous dialog is closed
                                    // first, and while skipping nothing replaces it.
                                    if (ent == null) {
                                        if (Game.activeDialog != null) { Game.activeDialog.reset(); TransitionEffect.clearSprites(); Game.activeDialog = null; }
                                        if (skipping) break;
                                        Game.activeDialog = new TransitionEffect();
                                        Game.activeDialog.start(null, Game.sprites[4], oneShot, xPos, yAdj, yOrig);
                                        break;
                                    }
                                    // With an entity, an existing effect is always reset and
                                    // dropped, but a new one is only created when not skipping.
                                    if (skipping) { if (ent.effect != null) { ent.effect.reset(); ent.effect = null; } break; }
                                    if (ent.effect != null) { ent.effect.reset(); ent.effect = null; }
                                    ent.effect = new TransitionEffect();
                                    ent.effect.start(ent, Game.sprites[4], oneShot, xPos, yAdj, yOrig);
                                    break; }
                                case 103: {
                                    short shadowId = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8));
                                    Actor e = Game.findEntityAt(shadowId);
                                    // Only a type-23 entity is removed; other types with this id
                                    // are left alone.
                                    if (e != null && e.type == 23) e.markRemoved();
                                    break; }
                                case 104: {
                                    short trapId = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8)); p+=2;
                                    short setState = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8));
                                    Actor e = Game.findEntityAt(trapId);
                                    // The new state is applied only to type-6 entities.
                                    if (e != null && e.type == 6) e.state = setState;
                                    break; }
                                case 105: {
                                    // Mode 1 starts slow motion at the given rate; any other mode ends it.
                                    short slowMode = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8)); p+=2;
                                    short slowRate = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8));
                                    if (slowMode == 1) Game.setRepeat(slowRate);
                                    else Game.clearRepeat();
                                    break; }
                                case 106: {
                                    short entId = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8)); p+=2;
                                    short duration = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8));
                                    Actor ent = Game.findEntityAt(entId);
                                    // The camera turns to the entity (mode 8) for the given frames.
                                    if (ent != null) Game.panTo(ent, duration);
                                    break; }
                                case 107: {
                                    int idA = (cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8); p+=2;
                                    int idB = (cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8);
                                    // The two ids go to Game.layerOffsets, and cameraLayers counts
                                    // how many are used: 2 normally, or 1 when the second id is
                                    // above 9.
                                    Game.layerOffsets[0] = idA;
                                    Game.layerOffsets[1] = idB;
                                    Game.cameraLayers = 2;
                                    if (Game.layerOffsets[1] == -1 || Game.layerOffsets[1] > 9) Game.cameraLayers = 1;
                                    Game.player.stopMotion();
                                    Game.resetSprites(0x78, 0x6E, false);
                                    // Setting waitState to 1 hands control to event 108, which
                                    // then runs every frame. waiting is cleared so that 108 starts
                                    // by polling.
                                    waitState = 1;
                                    waiting = false;
                                    break; }
                                case 108: {
                                    int idA = (cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8); p+=2;
                                    int idB = (cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8);
                                    // Starts as this tick's frame and is set to the new
                                    // programCounter when the wait ends through result 1.
                                    short current = frame;
                                    if (current < endFrame && !waiting) {
                                        // Before the end frame, and while not yet waiting,
                                        // Game.advanceSprites is polled on each frame. Its
                                        // argument is true within the last 15 frames; for example,
                                        // with endFrame 40 it is true from frame 26 on.
                                        int state = Game.advanceSprites((current + 15) > endFrame);
                                        // Results 2 and 1 both jump ahead. With endFrame 40 on
                                        // frame 12, programCounter becomes 39, so the next tick is
                                        // frame 39 and the one after reaches 40. Result 1 also
                                        // sets waiting and drops waitState, so from then on 108
                                        // runs only on its end frame.
                                        if (state == 2) programCounter = (short)(endFrame - 1);
                                        else if (state == 1) {
                                            waiting = true;
                                            waitState = -1;
                                            programCounter = (short)(endFrame - 1);
                                            current = programCounter;
                                        }
                                    }
                                    // At the end frame Game.reset runs, then the next main script
                                    // is queued. That is idA if the wait ended through result 1,
                                    // otherwise idB, with counters[6] set to 1. Ids outside 1 to
                                    // 59999 queue nothing.
                                    if (current == endFrame) {
                                        Game.reset();
                                        if (waiting) {
                                            if (idA > 0 && idA < 60000) queuedLayer = idA;
                                        } else {
                                            Game.counters[6] = 1;
                                            if (idB > 0 && idB < 60000) queuedLayer = idB;
                                        }
                                    }
                                    break; }
                                case 110: {
                                    int mx = (cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8); p+=2;
                                    int my = (cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8);
                                    menuX = mx; menuY = my;
                                    // The menu takes effect from the next tick. tick then only
                                    // reads keys until the choice is confirmed.
                                    menuActive = true;
                                    break; }
                                case 111: {
                                    // The id is read only when not skipping, so a skipped track
                                    // plays no sound here.
                                    if (!skipping) {
                                        int soundId = (cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8);
                                        Game.playShortSound(soundId);
                                    }
                                    break; }
                                case 112: {
                                    // The flag byte comes first, followed by three shorts for the
                                    // fade colour. All four are read before the skip check.
                                    boolean fadeIn = (cmd[p]&0xFF)==1; p++;
                                    short tr = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8)); p+=2;
                                    short tg = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8)); p+=2;
                                    short tb = (short)((cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8));
                                    if (skipping) break;
                                    Game.fadeRed = tr; Game.fadeGreen = tg; Game.fadeBlue = tb;
                                    Game.fadeIn = fadeIn;
                                    break; }
                                case 113: {
                                    // Stops the sound that event 111 started.
                                    int soundId = (cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8);
                                    Game.stopSound(soundId);
                                    break; }
                            }
                        }
                        // Jumping from argStart keeps the stream position independent of how far
                        // each event case advanced p.
                        p = argStart + argLength;
                        continue;
                    }

                    // Below 100, each sub-command reads its own arguments inline. p must therefore
                    // advance by exactly their size even when nothing happens on this frame.
                    // Unknown codes read nothing.
                    switch (subOp) {
                        case 11: case 12: case 21: case 31: case 41: {
                            // Java evaluates the operands left to right, so the first p++ gives
                            // the low byte and the second the high byte.
                            short x = (short)((cmd[p++]&0xFF)+((cmd[p++]&0xFF)<<8));
                            short y = (short)((cmd[p++]&0xFF)+((cmd[p++]&0xFF)<<8));
                            // Moves are active on every frame up to the end frame, so the easing
                            // below closes part of the gap on each tick. Code 12 first shifts the
                            // point by 120 and 160, and codes 11 and 12 clamp it to the bounds in
                            // Game.mapSize.
                            if (frame <= endFrame) {
                                targetX = x; targetY = y;
                                if (subOp == 12) { targetX -= 120; targetY -= 160; }
                                if (subOp == 11 || subOp == 12) {
                                    targetX = Game.clamp(targetX, Game.mapSize[7], Game.mapSize[8]);
                                    targetY = Game.clamp(targetY, Game.mapSize[9], Game.mapSize[10]);
                                }
                                moveEnd = endFrame;
                            }
                            continue;
                        }
                        case 22: case 32: case 42: {
                            // The frame number is a single unsigned byte, so a stored -1 becomes
                            // 255.
                            int v = cmd[p++]; if (v < 0) v += 256;
                            // Takes effect once the end frame is reached. Because the group is
                            // then consumed, this normally runs once. Type-21 objects restart
                            // their animator track instead of setting a frame.
                            if (endFrame <= frame && obj != null) {
                                if (obj.type == 21)
                                    obj.animator.startTrack(v, -1);
                                else obj.setFrame(v, -1);
                            }
                            continue;
                        }
                        case 23: case 43: {
                            // Four bytes form a little-endian 32-bit mask that is OR-ed into the
                            // flags, and syncVisible is called after the change.
                            int v = (cmd[p++]&0xFF)+((cmd[p++]&0xFF)<<8)
                                +((cmd[p++]&0xFF)<<16)+((cmd[p++]&0xFF)<<24);
                            if (endFrame <= frame && obj != null) { obj.flags |= v; obj.syncVisible(); }
                            continue;
                        }
                        case 24: case 44: {
                            int v = (cmd[p++]&0xFF)+((cmd[p++]&0xFF)<<8)
                                +((cmd[p++]&0xFF)<<16)+((cmd[p++]&0xFF)<<24);
                            // Uses the same mask layout as 23 and 43, but the bits are cleared and
                            // syncVisible is not called.
                            if (endFrame <= frame && obj != null) obj.flags &= ~v;
                            continue;
                        }
                        case 25: {
                            // The two-byte selector is read on every frame. The trailing p+=2
                            // then skips the value bytes.
                            int sub = (cmd[p++]&0xFF)+((cmd[p++]&0xFF)<<8);
                            if (frame == endFrame) {
                                if (obj != null) switch (sub) {
                                    // Selector 0 reads the timer value from the two bytes that the
                                    // trailing skip passes over.
                                    case 0: obj.timer=(cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8); break;
                                    case 1: if((obj.flags&65536)==0)obj.updateIdleState();else obj.flags&=~65536; break;
                                    case 2: obj.markRemoved(); break;
                                }
                            }
                            p+=2; continue;
                        }
                        case 26: {
                            int start = p;
                            // The mode is read without advancing p. The fixed jump to start + 8
                            // keeps the 8-byte argument block in step whether or not mode 0 ran.
                            int mode = (cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8);
                            if (frame == endFrame) {
                                if (obj != null) switch (mode) {
                                    case 0:
                                        p+=2;
                                        // Mode 0 writes three static Actor fields rather than
                                        // fields of obj, though it still requires obj to have been
                                        // found.
                                        Actor.mode=(cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8); p+=2;
                                        Actor.targetTileY=(cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8); p+=2;
                                        Actor.hitCount=(cmd[p]&0xFF)+((cmd[p+1]&0xFF)<<8);
                                        break;
                                }
                            }
                            p = start + 8; continue;
                        }
                        case 34: case 35: case 36: {
                            int uid = (cmd[p++]&0xFF)+((cmd[p++]&0xFF)<<8);
                            // A fixed target wins over the uid, matching the lookup in the block
                            // header.
                            if (target != null) shared = target;
                            else shared = Game.findEntityAt(uid);
                            break;
                        }
                        // Codes 37 to 39 read the same parameters but do no lookup.
                        case 37: case 38: case 39:
                            break;
                        // Any other code below 100 takes no arguments and is skipped.
                        default:
                            continue;
                    }

                    // Sub-commands 34..39 carry one to three parameters
                    int params = (subOp - 34) % 3 + 1;  // 1, 2, or 3
                    // For example, 34 and 37 read one value, 35 and 38 read two, and 36 and 39
                    // read three. Values that are not read stay -1.
                    int a = -1, b = -1, c = -1;
                    if (params >= 1) { a = (cmd[p++]&0xFF)+((cmd[p++]&0xFF)<<8); }
                    if (params >= 2) { b = (cmd[p++]&0xFF)+((cmd[p++]&0xFF)<<8); }
                    if (params >= 3) { c = (cmd[p++]&0xFF)+((cmd[p++]&0xFF)<<8); }

                    // When 34 to 36 found an object, its parameters are consumed and the
                    // sub-command ends here. The events below run for 37 to 39, and for 34 to 36
                    // when the lookup found nothing.
                    if (shared != null) { shared = null; continue; }

                    // Three-parameter event 6 runs on every frame up to the end frame, not only on
                    // the end frame itself.
                    if (frame <= endFrame && params == 3 && a == 6) {
                        // Ramp a field of object b toward value c by the block's end frame
                        Actor blockObj = obj;
                        obj = Game.findEntityAt(b);
                        // Each tick adds 1/duration of the remaining gap, so the value lands on c
                        // at the end frame, where duration is 1. With frame 10, endFrame 14, a
                        // value of 50 and c of 100, duration 5 adds 10, then 40/4 adds another 10.
                        // Integer division truncates.
                        int duration = endFrame - frame + 1;
                        if (obj != null && obj.type == 0) {
                            obj.attributes[19] += (c - obj.attributes[19]) / duration;
                        } else if (obj != null && obj.type == 8) {
                            obj.attributes[1] += (c - obj.attributes[1]) / duration;
                        } else if (obj != null && obj.type == 1) {
                            obj.attributes[11] += (c - obj.attributes[11]) / duration;
                        } else if (obj != null && obj.type == 5) {
                            obj.attributes[15] += (c - obj.attributes[15]) / duration;
                        } else if (obj != null && obj.type == 20) {
                            obj.attributes[3] += (c - obj.attributes[3]) / duration;
                        } else {
                            new StringBuffer().append("Wrong Event---SetScale ID ").append(obj != null ? obj.ownerId : b);
                        }
                        // obj is restored so that the block's easing still moves the header
                        // object.
                        obj = blockObj;
                        continue;
                    }

                    // One-parameter events fire only on the end frame, and a holds the event
                    // number.
                    if (frame == endFrame && params == 1) switch (a) {
                        // This only sets the flag; finish acts on it when the track ends.
                        case 1: restart = true; break;
                        case 2:
                            Game.resetFadeIn();
                            if (Game.currentAnim != null && Game.currentAnim == this) {
                                ((Actor) Game.player).velX = Game.player.velY = 0;
                            }
                            break;
                        case 3: Game.resetFadeOut(); break;
                        case 4:
                            // Releases whatever the player holds. A type-6 hold has its state,
                            // attributes[4] and frame restored; a type-8 hold only has its state
                            // and overlay reset. Both set the player timer to 20.
                            if (Game.player.target2 != null && Game.player.target2.type == 6) {
                                Actor rope = Game.player.target2;
                                rope.state = 0;
                                rope.attributes[4] = 0;
                                rope.setFrame(rope.attributes[1], -1);
                                rope.overlaySprite = null;
                                ((Actor) Game.player).timer = 20;
                                Game.player.target2 = null;
                            }
                            if (Game.player.target2 != null && Game.player.target2.type == 8) {
                                Game.player.target2.state = 0;
                                Game.player.target2.overlaySprite = null;
                                ((Actor) Game.player).timer = 20;
                                Game.player.target2 = null;
                            }
                            Game.player.owner = null;
                            Game.player.stopMotion();
                            // After the player is detached and stopped, the new state is state
                            // 0x3f with frame 0 in the result state, otherwise state 1. Screen
                            // mode 1 is then set and the three timers are reset.
                            if (Game.isStateResult()) {
                                Game.player.setPlayerState(0x3f);
                                Game.player.setFrame(0, -1);
                            } else Game.player.setPlayerState(1);
                            Game.player.velY = ((Actor) Game.player).velX = 0;
                            Game.setScreenMode(1);
                            Game.eventTimer = Game.holdTimer = Player.bonusTimerB = 0;
                            break;
                        case 5: Game.setSpeedSlow(); break;
                        case 6: Game.setSpeedFast(); break;
                        case 7: Game.player.flipped = !Game.player.flipped; break;
                        case 8: Game.setBlendNormal(); break;
                        case 9: Game.setBlendAdditive(); break;
                        case 10: cameraFree = !cameraFree; break;
                        case 11: lockToggle = !lockToggle; break;
                        // Only this event lets the skip key end the track, and finish clears it
                        // again.
                        case 12: interruptible = true; break;
                        case 13:
                            if (Game.player != null && Game.player.owner != null) Game.player.owner = null;
                            Game.holdTimer = 0;
                            break;
                        case 15: Actor.aiMode = 2; break;
                        case 16: Game.player.attributes[19] = 100; break;
                        case 17: ((Actor) Game.player).velX = Game.player.velY = Game.player.accel = ((Actor) Game.player).layer = 0; break;
                        case 18: Game.hudHidden = !Game.hudHidden; break;
                        case 19: Actor.releaseTarget(); break;
                        case 20: Game.clearRect(Game.layerValues); Game.enemy.selectTarget(); break;
                        case 21: Game.player.health = 0; Game.enemy.setMode(0); Game.player.setPlayerState(34); Game.player.setFrame(214,-1); break;
                        case 22: Game.player.revive(); break;
                        case 23: Game.player.setPlayerState(76); Game.setScreenMode(12); break;
                        case 24: Player.boosted=!Player.boosted; if(Player.boosted)Game.player.setFrame(24,-1);else Game.player.setFrame(0,-1); break;
                        case 25: Player.frozen = !Player.frozen; break;
                        case 26: Player.bonusTimerB = 0; break;
                        case 27:
                            if (Game.player.target2 != null) {
                                Game.player.target2.attributes[18] = Game.player.posX + 38400;
                                Game.player.target2.attributes[19] = Game.player.posY - 15360;
                            }
                            break;
                        case 28: Game.cameraFrozen = !Game.cameraFrozen; break;
                        case 29: Game.player.inputDisabled = !Game.player.inputDisabled; Game.player.flipped = !Game.player.flipped; break;
                        case 30: Game.inputLocked = !Game.inputLocked; break;
                    }
                    else if (frame == endFrame && params == 2) switch (a) {
                        case 1:
                            if (b == 0) Game.setScreenMode(0);
                            else if (b == 1) Game.setScreenMode(1);
                            else if (b == 2) Game.setScreenMode(3);
                            else if (b == 3) Game.setScreenMode(6); break;
                        case 2: Game.driftX = MathUtil.toFixed(b); break;
                        case 3: Game.driftY = MathUtil.toFixed(b); break;
                        case 4: Game.player.takeDamage(null, b, 0); break;
                        case 5: Game.scrollLocked = (b != 0); break;
                        // A b of 1 turns active3 on; any other value turns it off and puts the
                        // player into state 69.
                        case 8: Game.player.active3 = (b == 1); if (!Game.player.active3) Game.player.setPlayerState(69); break;
                        case 9:
                            Actor enemy = Game.findEntityAt(b);
                            if (enemy != null) enemy.state = 12;
                            break;
                    }
                    else if (frame == endFrame && params == 3) switch (a) {
                        // Explosions are given in pixels and shifted into 8-bit fixed point.
                        // They are ignored while skipping so none plays.
                        case 0: if (!skipping) Game.queueSceneCueSimple(b<<8, c<<8, 0, true, true, true, true); break;
                        // The second kind passes -1 and a different flag set. For example, b 10
                        // and c 4 become 2560 and 1024.
                        case 1: if (!skipping) Game.queueSceneCueSimple(b<<8, c<<8, -1, false, true, false, true); break;
                        // Event 2 chooses a script for a track by the id in c. A b of 0 or less
                        // replaces the main track; a positive b targets the AI track of that
                        // entity. A c of 0 or less only stops the track.
                        case 2:
                            if (b <= 0) {
                                if (Game.currentAnim != null) { Game.currentAnim.finish(); Game.currentAnim = null; }
                                if (c > 0) {
                                    Game.currentAnim = new TimelineTrack();
                                    // The new main track has no owner, so its object blocks look
                                    // objects up by uid.
                                    Game.currentAnim.start(findSlot(c), null);
                                    Game.currentAnim.resume();
                                    Actor.aiMode = 0;
                                }
                            } else {
                                Actor ce = Game.findEntityAt(b);
                                if (ce != null) {
                                    // An entity without an AI track gets a new idle one. An
                                    // existing track that is not this one is finished first.
                                    if (ce.ai != null) {
                                        if (ce.ai != this) ce.ai.finish();
                                    } else {
                                        ce.ai = new TimelineTrack();
                                    }
                                    if (c > 0) {
                                        int slot = findSlot(c);
                                        if (ce.ai == this) {
                                            // This track switches itself; the switch happens after the tick.
                                            nextScript = slot;
                                        } else {
                                            if (ce.ai != null) ce.ai.finish();
                                            ce.ai.start(slot, null);
                                            ce.ai.resume();
                                        }
                                    } else {
                                        // Stopping this very track leaves offsets null when no
                                        // restart was requested, so the tick ends here.
                                        if (ce.ai != null) { ce.ai.finish(); ce.ai = null; if (offsets == null) return; }
                                    }
                                }
                            }
                            break;
                        // Only type-1 entities take the value.
                        case 3: { Actor ce = Game.findEntityAt(b); if (ce != null && ce.type == 1) ce.attributes[31] = c; break; }
                        case 4: Game.spawnX = b; Game.spawnY = c; break;
                        // b fills the upper 16 bits and c the lower ones, so b 3 and c 7 give
                        // 0x30007.
                        case 5: if (!skipping) { Game.warpTarget = ((b)<<16)|c; Game.playShortSound(10); Game.startWarp(); } break;
                        // Red border flash; the halved value is passed on but setJumpTimer does not use it.
                        case 7: if (!skipping) Game.setJumpTimer((b)>>1); break;
                        case 9: Game.setShake(2, 4, b); break;
                        case 10: { Actor ce = Game.findEntityAt(b); if (ce != null && ce.effect != null) { ce.effect.reset(); ce.effect = null; } break; }
                        case 11: { Actor ce = Game.findEntityAt(b); if (ce != null && ce.type == 8) ce.attributes[7] = c; break; }
                        case 12: { Actor ce = Game.findEntityAt(b); if (ce != null && ce.type == 8) { ce.attributes[3] = c; ce.attributes[8] = c; } break; }
                        case 13: Game.queueCue(b<<8, c<<8); break;
                        case 14: { Actor ce = Game.findEntityAt(b); if (ce != null && ce.type == 1) ce.attributes[28] = c; break; }
                        case 15: { Actor ce = Game.findEntityAt(b); if (ce != null) switch (ce.type) {
                            // For types 0 and 1 the hit amount is capped at one below
                            // attributes[3] or attributes[9]. For example, c 50 with a limit of 30
                            // becomes 29. The entity is passed as both target and source.
                            case 0: if (c>=ce.attributes[3]) c=ce.attributes[3]-1; ce.onHit(ce,c,2,0,0); break;
                            case 1: if (c>=ce.attributes[9]) c=ce.attributes[9]-1; ce.onHit(ce,c,2,0,0); break;
                            default: ce.onHit(ce,c,0,0,0); break; } break; }
                        case 16: Game.showText(b, c); break;
                        case 17: Game.unlock(b, c == 1); break;
                        case 18: Game.respawnX = b; Game.respawnY = c; break;
                        case 19: Game.startFade(b, c == 1); break;
                        case 20: Game.showTimedText(b, c); break;
                    }
                    // Once the main track has been replaced above, this tick ends at once, and
                    // later sub-commands and blocks of this track do not run.
                    if (frame == endFrame && a == 2 && b <= 0 && params == 3) return;
                }

                // Reaching or passing the end frame commits p, so the next tick starts at the next
                // group. Before that, the group is re-read from the same position on each tick.
                if (endFrame == frame) offsets[ci] = p;
                else if (endFrame < frame) offsets[ci] = p;
                // The track is done only when no block has a group left after this tick.
                if (offsets[ci] < cmd.length - 2) done = false;

                // Ease the camera or the object toward the target position
                if (moveEnd >= 0) {
                    // Camera blocks move Game.viewX and viewY, which are used here as plain
                    // pixels.
                    if (opcode == 1) {
                        Game.viewX += (targetX - Game.viewX)/(moveEnd-frame+1);
                        Game.viewY += (targetY - Game.viewY)/(moveEnd-frame+1);
                    } else if (obj != null) {
                        // Object positions keep 8 fractional bits, so the gap is taken in whole
                        // pixels and the step is shifted back up.
                        int dx = (targetX - (obj.posX>>8))/(moveEnd-frame+1);
                        int dy = (targetY - (obj.posY>>8))/(moveEnd-frame+1);
                        // Holds the last x step in whole pixels.
                        if (lockToggle) pendingDx = dx;
                        // Type-14 objects in these conditions end the track instead of moving
                        if (obj.type == 14 && (obj.attributes[1] == 0 || (obj.attributes[1] == 5 && obj.attributes[15] == 1)) && obj.attributes[2] <= 0) {
                            // finish() is called mid-loop here and can clear offsets; the tick
                            // then stops so later blocks do not index a null array.
                            finish();
                            if (offsets == null) return;
                        } else {
                            obj.posX += dx<<8;
                            obj.posY += dy<<8;
                        }
                    }
                }
            }
        }

        // If all commands done, stop this track
        if (done) finish();

        // A track that switched itself restarts with the new script
        if (nextScript != -1) {
            // finish runs first so that the old state and any restart are handled. start then
            // loads the slot with no owner, and resume begins it at frame 0.
            finish(); start(nextScript, null); resume();
        }

        // Sub-command 108 can name the next main track
        if (queuedLayer != -1) {
            // The old main track, which may be this one, is finished before the new one takes its
            // place. queuedLayer is cleared before resume runs.
            if (Game.currentAnim != null) { Game.currentAnim.finish(); Game.currentAnim = null; }
            Game.currentAnim = new TimelineTrack();
            Game.currentAnim.start(findSlot(queuedLayer), null);
            queuedLayer = -1;
            Game.currentAnim.resume();
            // aiMode goes back to 0, as it does when event 2 replaces the main track.
            Actor.aiMode = 0;
        }
    }
}
