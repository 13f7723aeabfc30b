/*
 * Models every game object as one mutable class whose type field selects behaviour: the
 * constructor sets up fields per type and usually passes the actor to GameCanvas.addObject,
 * update() runs each tick and dispatches to a per-type handler, hit() and activate() route damage
 * and script signals by type, and draw() renders by type. Positions are fixed-point world units,
 * 256 per pixel and 4096 per 16-pixel tile, tested against GameCanvas.tileAt and the active actor
 * buckets. Static fields share state between actors: the player, the camera, the nearest enemies
 * found on each player update, and the fire and spawn cooldowns.
 */
import javax.microedition.lcdui.Graphics;

/** Game actor: the player, enemies, projectiles, triggers and level objects, initialised by type. */
public final class Actor {
    /**
     * World X in fixed point: the constructors shift pixel coordinates left by 8, and x >> 12
     * gives the tile column, so one 16-pixel tile spans 4096 units. Most tile tests use (x + 2048)
     * >> 12 and that column minus one, the two columns an actor straddles.
     */
    public int x;
    /**
     * World Y in the same units. For standing actors snapToGround leaves it 3840 units (15 pixels)
     * below the top of the free tile row, so y >> 12 is the row the feet occupy.
     */
    public int y;
    /**
     * Offset of the current frame, already added to x. advanceFrame subtracts the previous value
     * before adding the new one, so offsets do not pile up; setAnimation and the loop wrap in
     * advanceAnimation zero it without touching x, which leaves the last offset in place, so a
     * looping animation moves the actor on by its final offset each cycle.
     */
    public int dx;
    public int dy;
    /**
     * Draw layer. The main constructor starts at 2 when GameCanvas.levelStage is nonzero and at 1
     * otherwise, and most types then overwrite it.
     */
    public int layer;
    /**
     * Selects the handler in update, hit, activate and draw. Among the types the main constructor
     * handles, only 19211 has bit 0x100 set, so the (type & 0x100) tests pick out those actors;
     * bit 0x4000 is set on 18954, 19211, 17420 and 17421, the types update sends through its
     * shared state-0 animation path.
     */
    public int type;
    /**
     * Bit set read throughout: bit 0 mirrors horizontally and marks facing left, bit 1 mirrors
     * vertically, 0x8000 and 0x10000 let advanceFrame undo an X or Y move into a wall, 0x20000 is
     * the crouch bit, 0x2000000 makes frame offsets move the actor, 0x20000000 freezes
     * advanceAnimation, 0x40000000 lets getBounds refresh while off-screen, 0x80000 skips update
     * and 0x800000 skips drawing.
     */
    public int flags;
	/**
	 * Copied from params[0] by several types; in this class it is read only by updateAimSwing,
	 * which keeps flag bits 30 and 31 when tag is -2.
	 */
	public int tag;
    /**
     * Visibility bits rebuilt by updateVisibility: 5 when the box overlaps the camera's box, 1
     * when only the position is in the camera's area, 0 otherwise. getBounds, loadBounds and
     * advanceFrame also read bits 0x400, 0x200 and 0x800, which that rebuild clears.
     */
    public int mask;

	/**
	 * Set to -1 for type 7 actors, both in the constructor and in initSpawn.
	 */
	public int objectId;
    /**
     * Main state number whose meaning depends on type; for 18954 and 19211 it selects the handler
     * in updatePlayer or updateState, and state 0 on bit-0x4000 types means a one-shot animation
     * that update hands over to subState when it ends.
     */
    public int state;
    /**
     * Second state number per type. For bit-0x4000 types update copies it into state when a
     * state-0 animation ends, which is how enterState chains one animation into the next state.
     */
    public int subState;
    /**
     * Decremented at the start of update unless flag 0x80000 skips the actor, so handlers test
     * timer < 0 or timer <= 0 as expired. A positive timer keeps a new projectile undrawn and at
     * full speed.
     */
    public int timer;
    /**
     * Skips exactly one draw call: draw clears it and returns.
     */
    public boolean hidden = false;
    /**
     * Hit points for 18954 and 19211, but a counter for other types: remaining spawns for 1039,
     * 17420 and 17421, and an entry delay for 1025 triggers.
     */
    public int hp;
    /**
     * Set on the pooled actors that spawnAt creates.
     */
    public boolean inactive = false;
    public boolean collidable;

    /**
     * Sheet from GameCanvas.sprites; null for area-only types, which drawSprite and getBounds then
     * skip.
     */
    public Sprite sprite;
	/**
	 * Animation group within the sprite. With subFrame at -1, a non-negative value draws a whole
	 * image instead of an animated entry.
	 */
	public int animIndex;
    /**
     * Frame within the animation group, or a part index when animIndex and subFrame are both -1.
     * The ladder code steps it by hand while flag 0x20000000 freezes advanceAnimation.
     */
    public int frame;
    /**
     * Tick counter within the current frame; a negative value marks a static actor, which
     * advanceAnimation skips and loadBounds and drawSprite draw as an image or part.
     */
    public int subFrame;
    /**
     * Collision box as left, top, right, bottom in world units, refilled by loadBounds unless mask
     * bit 0x400 is set; trigger and area types store their area here instead.
     */
    public int[] bounds;
    /**
     * Type-specific slots: 4 for the blank constructor, 25 for the player, 32 for 19211, and the
     * same index means different things per type, so a change to one index must be checked against
     * every method that reads it for that type.
     */
    public int[] vars;
    /**
     * Paired actor: a projectile's or grenade's shooter, a spawner's current child and that
     * child's spawner, the 1039's last bomb, or the item the player is using. retire clears both
     * directions.
     */
    public Actor linked;
    /**
     * Set only around a hit call so the victim can credit the player's own shots, then cleared by
     * the caller.
     */
    public Actor attacker;

    /**
     * Action lists indexed by vars[16] and stepped by vars[17] in updateChase: 0 uncrouches and
     * waits, 1 shoots, 2 crouches and waits, 3 tries a melee. Example: row 0 {1, 0, 2, 2} shoots,
     * stands, crouches twice, then wraps to the start.
     */
    public static final int[][] patrolSequences = { { 1, 0, 2, 2 }, { 1, 0, 2 }, { 0 }, { 0 }, { 1, 0 }, { 1, 1, 0 }, { 1, 3, 2, 2 }, { 1, 0, 0 }, { 2, 2, 1, 3, 2 }, { 1, 3, 2, 1 } };
    /**
     * Its x and y are the negated view origin: screen maths adds camera.x, and -camera.x is the
     * left edge used in range checks. updateVisibility reads camera.bounds and camera.vars.
     */
    public static Actor camera;
    /**
     * Target of most AI and collision code; several scans run only while its type is 18954.
     */
    public static Actor player;
    /**
     * Set by clearTimer on each player update. After its swap for a left-facing player,
     * nearestLeft is the closest qualifying enemy behind the player.
     */
    public static Actor nearestLeft;
    /**
     * The closest qualifying enemy in front of the player; updateAiCombat uses it for close
     * combat.
     */
    public static Actor nearestRight;
    /**
     * While true, type 7 projectiles whose start timer has run out move at a third of their speed,
     * the player takes no damage from applyPlayerHit or grenade blasts, and beams do not hit.
     * spawnAt and clearSlowMotion reset it.
     */
    public static boolean slowMotion = false;
    /**
     * Shared by all enemies: set to 5 or 10 after a shot in updateChase and counted down once per
     * player update, so other enemies hold their fire for that window.
     */
    public static int fireCooldown;
    /**
     * Set to 15 when an enemy starts its melee run-in and counted down in updatePlayer.
     */
    public static int spawnCooldown;
    public static int savedAbilityFlags;
    /**
     * Bit 2 lets the player counter an enemy's melee in updateAiCombat, bit 4 enables the rear
     * throw in updateCombatTransitions.
     */
    public static int abilityFlags;

    /**
     * Shared temporary rectangle reused by blasts, shots and beams; its contents are valid only
     * until the next method writes it, so callers fill it right before rectsOverlap.
     */
    public static int[] scratchRect = new int[4];
    /**
     * Second scratch rectangle; the hitscan shot and the beams fill it with a copy of another box
     * so that actor's stored bounds stay untouched.
     */
    public static int[] scratchRect2 = new int[4];
    /** The camera's view in world units (left, top, right, bottom), tested against spawn areas. */
    public static int[] viewRect = new int[4];

    /**
     * Decides whether a candidate found by acquireTarget may be struck. Actors without bit 0x100
     * qualify unless they are type 18954; 18954 and bit-0x100 actors qualify only while hp > 0.
     */
    private boolean isTargetable(Actor target) {
        if ((target.type & 0x100) == 0 && target.type != 18954 || target.type == 18954 && target.hp > 0
                || (target.type & 0x100) != 0 && target.hp > 0) {
            // Target must lie beyond the linked actor in facing direction
            if (linked != null) {
                // With a shooter linked, the target must lie strictly past the shooter's x on the
                // side the projectile faces (flag bit 0 set means leftward), so a shot never
                // strikes behind its source.
                if ((flags & 1) == 0) {
                    if (target.x <= linked.x) return false;
                } else {
                    if (target.x >= linked.x) return false;
                }
            }

            // getBounds hands back the target's own bounds array, so the two writes below change
            // its stored box until getBounds next refreshes it.
            int[] rect = target.getBounds();
            // Characters use a fixed-width box
            if (target.type == 18954 || target.type == 19211) {
                // A box 2048 units (8 pixels) either side of x, whatever the width of the current
                // frame.
                rect[0] = target.x - 2048;
                rect[2] = target.x + 2048;
            }
            // The projectile's own bounds were just set by acquireTarget to cover this tick's
            // path, so this tests the whole sweep.
            if (rectsOverlap(bounds, rect)) return true;
        }
        return false;
    }

    /**
     * Called by moveStep with the position before this tick's move. It builds a box spanning both
     * positions, strikes the suitable actor nearest the old position, and otherwise walks the tile
     * row between the two positions and hands the projectile to GameCanvas.removeObject if a
     * blocking tile lies on it. vars[4] holds the mode set by the shooter: 0 for the player's
     * direct shot, 1 and 3 for enemy single and burst fire.
     */
    private void acquireTarget(int targetX, int targetY) {
        int left = this.x;
        int top = this.y;
        Actor found = null;
        int mode = this.vars[4];
        // Starts as a sliver 768 units (3 pixels) each side of the current x with zero height.
        bounds[0] = this.x - 768;
        bounds[2] = this.x + 768;
        bounds[1] = this.y;
        bounds[3] = this.y;

        // Only extend bounds for modes 0 and 2
        if (mode != 1 && mode != 3) {
            // Modes 0 and 2 stretch the sliver back to the old position. Example: moving right
            // from 10000 to 19216 gives left 18448 - 9216 = 9232 and right 19984, so the box
            // covers the whole path; modes 1 and 3 keep only the sliver.
            if (left > targetX) {
                bounds[0] -= left - targetX;
            } else {
                bounds[2] += targetX - left;
            }
            if (top > targetY) {
                bounds[1] -= top - targetY;
            } else {
                bounds[3] += targetY - top;
            }
        }

        // Targets are looked for only while the global player has type 18954.
        if (player.type == 18954) {
            // Check entities in active buckets
            for (int idx = 0; idx < GameCanvas.activeBucketCount; idx++) {
                byte bucket = GameCanvas.activeBuckets[idx];
                for (int slot = 0; slot < GameCanvas.bucketCounts[bucket]; slot++) {
                    Actor candidate = GameCanvas.actorBuckets[bucket][slot];

                    // On difficulty above 0, a shot whose linked shooter is a 19211 passes through
                    // other 19211 actors.
                    if (GameCanvas.difficulty > 0 && this.linked.type == 19211 && candidate.type == 19211) continue;

                    // 0x415, 0x416 and 0x417 are types 1045, 1046 and 1047. The 0x417 clause
                    // reduces to "1047, unless the linked actor is type 0x4b0b".
                    boolean targetable = candidate.type == 0x4a0a
                            || candidate.type == 0x4b0b
                            || candidate.type == 14
                            || ((candidate.type == 0x417 && (candidate.type != 0x417 || this.linked == null || this.linked.type != 0x4b0b)))
                            || (candidate.type == 0x415 && candidate.state == 0)
                            || (candidate.type == 0x416 && candidate.state == 0);

                    // 0x4a0a and 0x4b0b are 18954 and 19211 written in hex; 1045 and 1046 count
                    // only in state 0.
                    if (!targetable) continue;

                    // Skips a 19211 in states 2, 3 and 11, and in state 8 until that animation has
                    // finished.
                    if (candidate.type == 0x4b0b && (candidate.state == 2 || candidate.state == 0xb || (candidate.state == 8 && !candidate.isAnimationDone()) || candidate.state == 3))
                        continue;

                    // A 1047 in state 1 or 2 is already set to go off and is not struck again.
                    if (candidate.type == 0x417 && (candidate.state == 2 || candidate.state == 1)) continue;

                    // Other targets need mask value 4, which updateVisibility sets only when their
                    // box overlaps the camera's; 1045 and 1046 need only bit 1.
                    if (!(candidate.type == 0x415 || candidate.type == 0x416) && !candidate.hasFlag(4)) continue;

                    if ((candidate.type == 0x415 || candidate.type == 0x416) && !candidate.hasFlag(1)) continue;

                    if (candidate == this.linked) continue;

                    // Off-screen actors count only when flag 0x40000000 keeps their bounds
                    // refreshed.
                    if ((candidate.flags & 0x40000000) == 0 && !candidate.hasFlag(1)) continue;

                    if (this.isTargetable(candidate)) {
                        // Keeps the candidate whose x is nearest the old position, which is the
                        // first one the shot crossed this tick.
                        if (found == null || GameCanvas.abs(targetX - found.x) > GameCanvas.abs(targetX - candidate.x)) {
                            found = candidate;
                        }
                    }
                }
            }
        }

        if (found != null) {
            found.attacker = this;
            // Damage by mode: mode 1 from a 19211 shooter deals 10 with kind 5, mode 0 deals 5
            // with kind 7, mode 3 deals 10 with kind 4; any other mode and shooter deals no
            // damage.
            if (mode == 1 && this.linked.type == 19211) {
                found.hit(10, this.flags & 1, 5);
            } else if (mode == 0) {
                found.hit(5, this.flags & 1, 7);
            } else if (mode == 3) {
                found.hit(10, this.flags & 1, 4);
            }
            found.attacker = null;
            // 0x4a0a is 18954: a shot that strikes that actor is not removed here; state 1 makes
            // the next moveStep remove it.
            if (found.type == 0x4a0a) {
                // Player hit: transition to state 1, timer=-1
                this.state = 1;
                this.timer = -1;
            } else {
                // Projectile is consumed
                GameCanvas.removeObject(this);
            }
            return;
        }

        if (player.type == 18954) {
            int goalX = targetX >> 12;
            int curX = left >> 12;
            int goalY = (targetY - 1792) >> 12, x = goalX;
            int dir = targetX > left ? -1 : 1;
            curX += dir;
            while (x != curX) {
                int tile = tileAt(x, goalY);
                if (isBlockingTile(tile)) {
                    GameCanvas.removeObject(this);
                    return;
                }
                x += dir;
            }
        }
    }

    private void moveStep() {
        int curState = this.state;
        if (player.type == 18954 && curState == 1) {
            GameCanvas.removeObject(this);
            return;
        }
        if (this.vars[4] == 0) {
            setAnimation(0);
        }
        int oldX = this.x;
        int oldY = this.y;
        this.vars[5] = this.x;
        this.vars[6] = this.y;
        if (!hasFlag(1)) {
            GameCanvas.removeObject(this);
            return;
        }
        if (!slowMotion || this.timer > 0) {
            this.x += this.vars[0];
            this.y += this.vars[1];
            this.vars[0] += this.vars[2];
            this.vars[1] += this.vars[3];
        } else {
            this.x += this.vars[0] / 3;
            this.y += this.vars[1] / 3;
            this.vars[0] += this.vars[2] / 3;
            this.vars[1] += this.vars[3] / 3;
        }
        acquireTarget(oldX, oldY);
    }

    private void bounceFromTiles(int cornerIndex, int verticalIndex, int horizontalIndex) {
        if (this.vars[9 + verticalIndex] == this.vars[9 + horizontalIndex] && this.vars[9 + cornerIndex] != 8) {
            vars[0] = -(vars[0] / 100) * 50;
            vars[1] = -(vars[1] / 100) * 33;
        } else {
            if (vars[9 + verticalIndex] != 8 && vars[9 + horizontalIndex] == 8) {
                vars[0] = vars[0] / 100 * 50;
                vars[1] = -(vars[1] / 100) * 33;
            } else {
                if (vars[9 + verticalIndex] == 8 && vars[9 + horizontalIndex] != 8) {
                    vars[0] = -(vars[0] / 100) * 50;
                    vars[1] = vars[1] / 100 * 33;
                } else {
                    vars[0] = 0;
                    vars[1] = 0;
                }
            }
        }
    }

    private void blastNearby() {
        boolean hitAny = false;

        int[] blastParams = {0, 0, 1};
        new Actor(8, 2, this.x >> 8, this.y >> 8, blastParams);
        this.vars[8] = 1;

        // Blast area around the centre
        scratchRect[0] = this.x - 12288;
        scratchRect[1] = this.y - 12288;
        scratchRect[2] = this.x + 12288;
        scratchRect[3] = this.y + 12288;

        for (int bi = 0; bi < GameCanvas.activeBucketCount - 1; bi++) {
            byte b = GameCanvas.activeBuckets[bi];
            for (int i = 0; i < GameCanvas.bucketCounts[b]; i++) {
                Actor other = GameCanvas.actorBuckets[b][i];

                if ((other.type & 0x100) == 0) {
                    if (other.type == 14 && rectsOverlap(scratchRect, other.getBounds())) {
                        other.attacker = this;
                        other.hit(70, x < other.x ? 0 : 1, 6);
                        other.attacker = null;
                        hitAny = true;
                    } else if (other.type == 1047 && rectsOverlap(scratchRect, other.getBounds())) {
                        other.hit(70, 0, 6);
                    } else if (other.type == 1046 && rectsOverlap(scratchRect, other.getBounds())
                            && other.state == 0) {
                        other.hit(70, 0, 6);
                    }
                } else {
                    // Standard hit with damage 70 and type 6 (explosion)
                    if (rectsOverlap(scratchRect, other.getBounds())) {
                        other.attacker = this;
                        other.hit(70, x < other.x ? 0 : 1, 6);
                        other.attacker = null;
                        hitAny = true;
                    }
                }
            }
        }

        if (hitAny && linked == player) {
            GameCanvas.itemsCollected++;
        }

        // The player is only hurt outside slow motion and invincibility
        if (slowMotion || GameCanvas.inCutscene) return;

        // Shrink the area by 4096 on each side
        scratchRect[0] += 4096;
        scratchRect[1] += 4096;
        scratchRect[2] -= 4096;
        scratchRect[3] -= 4096;

        if (rectsOverlap(scratchRect, player.getBounds())) {
            player.hit(70, x < player.x ? 0 : 1, 6);
        }
    }

    private void updateRolling() {
        int oldX = this.x;
        this.flags |= 0x40000000;

        if (this.vars[8] != 0 || (this.vars[1] >> 6) * (this.vars[1] >> 6) + (this.vars[0] >> 6) * (this.vars[0] >> 6) <= 32) {
            this.vars[7]++;
            if (this.vars[7] < 12) {
                this.setAnimation(5);
                return;
            }
            if (this.vars[7] == 12 && this.vars[8] == 0) {
                GameCanvas.playSound(9);
                this.blastNearby();
                return;
            }
            if (this.vars[7] == 16) {
                GameCanvas.removeObject(this);
                // GameCanvas.focusActor must not be left pointing at a removed actor.
                if (GameCanvas.focusActor == this) {
                    GameCanvas.focusActor = null;
                }
                return;
            }
        } else {
            this.x += this.vars[0];
            this.y += this.vars[1];
            int px = this.x >> 12;
            int py = this.y >> 12;
            for (int rowOffset = -1; rowOffset <= 1; rowOffset++) {
                for (int columnOffset = -1; columnOffset <= 1; columnOffset++) {
                    int tile = tileAt(px + columnOffset, py + rowOffset);
                    if (tile == -1) tile = 8;
                    if (tile == 4) {
                        int left = tileAt(px + 1, py);
                        int right = tileAt(px - 1, py);
                        if (left == 8 && right == 8) tile = 8;
                    }
                    this.vars[9 + (1 + rowOffset) * 3 + (1 + columnOffset)] = tile;
                }
            }
            // Check center tile
            if (this.vars[13] == 8) {
                if (this.linked == player) {
                    GameCanvas.playSound(9);
                    this.blastNearby();
                } else if (this.vars[0] > 0) {
                    if (this.vars[1] > 0) this.bounceFromTiles(0, 1, 3);
                    else if (this.vars[1] < 0) this.bounceFromTiles(6, 7, 3);
                    else {
                        this.vars[0] = -(this.vars[0] / 100) * 50;
                        this.vars[1] = -(this.vars[1] / 100) * 33;
                    }
                } else if (this.vars[0] < 0) {
                    if (this.vars[1] > 0) this.bounceFromTiles(2, 1, 5);
                    else if (this.vars[1] < 0) this.bounceFromTiles(8, 7, 5);
                    else {
                        this.vars[0] = -(this.vars[0] / 100) * 50;
                        this.vars[1] = this.vars[1] / 100 * 33;
                    }
                } else {
                    this.vars[0] = this.vars[0] / 100 * 50;
                    this.vars[1] = -(this.vars[1] / 100) * 33;
                }
            } else {
                int[] r = this.getBounds();
                // The scan stops once the grenade has gone off (vars[8]), so it explodes once.
                for (int bi = 0; bi < GameCanvas.activeBucketCount && this.vars[8] == 0; bi++) {
                    byte b = GameCanvas.activeBuckets[bi];
                    for (int i = 0; i < GameCanvas.bucketCounts[b] && this.vars[8] == 0; i++) {
                        Actor other = GameCanvas.actorBuckets[b][i];
                        int[] otherR = other.getBounds();
                        if (other.type == 0x415 || other.type == 0x416) {
                            if (rectsOverlap(r, otherR) && other.state == 0) {
                                if (this.linked == player) {
                                    GameCanvas.playSound(9);
                                    this.blastNearby();
                                } else if (oldX < other.x) {
                                    this.x -= otherR[0] - this.x;
                                    this.vars[0] = -(this.vars[0] / 100) * 50;
                                    this.vars[1] = this.vars[1] / 100 * 33;
                                } else {
                                    this.x -= otherR[2] - this.x;
                                    this.vars[0] = -(this.vars[0] / 100) * 50;
                                    this.vars[1] = this.vars[1] / 100 * 33;
                                }
                            }
                        } else if (this.linked == player) {
                            if (other.type == 14 && rectsOverlap(r, other.getBounds())) {
                                GameCanvas.playSound(9);
                                this.blastNearby();
                            } else if (other.type == 19211) {
                                int[] dr = other.getBounds();
                                dr[0] = other.x - 4096;
                                dr[2] = other.x + 4096;
                                if ((other.flags & 0x20000) != 0) dr[1] = dr[3] - 8192;
                                if (rectsOverlap(r, dr)) {
                                    GameCanvas.playSound(9);
                                    this.blastNearby();
                                }
                            }
                        }
                    }
                }
            }
            this.vars[1] += this.vars[3];
            if (this.vars[1] > 4096) this.vars[1] = 4096;
            if (this.vars[1] < -4096) this.vars[1] = -4096;
            this.vars[6]++;
        }
    }

    private void updateStatic() {
        if (this.vars[1] == 0 && this.isAnimationDone()) {
            if (player.linked == this) player.linked = null;
            GameCanvas.removeObject(this);
        } else {
            if (!this.hasFlag(1)) {
                GameCanvas.removeObject(this);
            }
        }
    }

    private static int tileAt(int tileX, int tileY) {
        return GameCanvas.tileAt(tileX, tileY);
    }

    public static final boolean isWallTile(int tile) {
        if (tile == 8) return true;
        if (tile == 4) return true;
        return false;
    }

    private static boolean isBlockingTile(int tile) {
        if (tile == 8) return true;
        if (tile == -1) return true;
        return false;
    }

    private static boolean isPlatformTile(int tile) {
        if (tile == 4) return true;
        return false;
    }

    /**
     * Set the current animation by group index.
     * <p>
     * Invalid requests (negative, no data, out of bounds or zero-length) are
     * ignored. If the animation differs from the current one, its frame and
     * sub-frame counters and frame offsets are reset. When bit 25 is set, the
     * frame offsets are applied right away.
     *
     * @param anim animation group index to apply
     */
    public final void setAnimation(int anim) {
        if (anim < 0)
            return;
        if (sprite.groupStarts == null)
            return;
        if (anim >= sprite.groupStarts.length - 1)
            return;
        if (sprite.groupStarts[anim + 1] - sprite.groupStarts[anim] <= 0)
            return;
        if (anim != animIndex) {
            animIndex = anim;
            frame = 0;
            subFrame = 0;
            dx = 0;
            dy = 0;
        }
        if ((flags & 0x2000000) != 0) {
            advanceFrame();
        }
    }

    /**
     * Apply the current frame's position offset.
     * <p>
     * Reads the frame's offset data, negates it for horizontal/vertical flip and
     * updates x/y. When bits 15 or 16 are set and mask bit 11 is set, a wall hit
     * reverts x (bit 15) or y (bit 16) to the pre-move value.
     */
    public final void advanceFrame() {
        int ox = x;
        int oy = y;

        // Subtract previous frame's delta
        x -= dx;
        y -= dy;

        // Read new frame deltas from sprite data
        int entry = sprite.groupStarts[animIndex] + frame;
        dx = (sprite.entryData[entry + sprite.entryXOffset]) << 8;
        if ((flags & 1) != 0)
            dx = -dx; // H flip: negate X
        dy = (sprite.entryData[entry + sprite.entryYOffset]) << 8;
        if ((flags & 2) != 0)
            dy = -dy; // V flip: negate Y

        // Add new frame's delta
        x += dx;
        y += dy;

        if ((flags & 0x18000) != 0) {
            int gy = y >> 12;
            if ((mask & 0x800) != 0
                    && (isBlockingTile(tileAt(x + 2048 >> 12, gy)) || isBlockingTile(tileAt((x + 2048 >> 12) - 1, gy)))) {
                if ((flags & 0x8000) != 0)
                    x = ox; // stop X
                if ((flags & 0x10000) != 0)
                    y = oy; // stop Y
            }
        }
    }

    /**
     * Check if the current animation has completed.
     * <p>
     * Done when the frame is the last of the sequence and either the frame has
     * no duration or the sub-frame counter has reached its last tick.
     *
     * @return true if the animation has reached its last frame and last sub-frame
     */
    public final boolean isAnimationDone() {
        if (frame != sprite.groupStarts[animIndex + 1] - sprite.groupStarts[animIndex] - 1)
            return false;
        int val = sprite.getEntryByte(animIndex, frame);
        if (val == 0)
            return true;
        if (subFrame == val - 1)
            return true;
        return false;
    }

    private int[] getBounds() {
        if (this.bounds == null) {
            this.bounds = new int[4];
        }
        if ((this.mask & 0x400) != 0) {
            return this.bounds;
        }
        if (this.sprite != null && (this.hasFlag(1) || (this.flags & 0x40000000) != 0)) {
            this.loadBounds();
        }
        return this.bounds;
    }

    private void loadBounds() {
        if (this.subFrame >= 0) {
            this.sprite.computeEntryBounds(this.bounds, this.animIndex, this.frame, this.x, this.y, this.flags, 0, 0);
        } else if (this.animIndex >= 0) {
            this.sprite.computeFrameBounds(this.bounds, this.animIndex, this.x, this.y);
        } else if (this.frame >= 0) {
            this.sprite.computePartBounds(this.bounds, this.frame, this.x, this.y, this.flags, 0, 0);
        }
        if ((this.mask & 0x200) != 0) {
            this.bounds[1] += 1792;
            this.bounds[3] += 1792;
        }
    }

    public static boolean rectsOverlap(int[] a, int[] b) {
        if (a[0] > b[2]) return false;
        if (a[2] < b[0]) return false;
        if (a[1] > b[3]) return false;
        return a[3] < b[1] ? false : true;
    }

    private static boolean boxesOverlap(int ax1, int ax2, int ay1, int ay2,
                                         int bx1, int bx2, int by1, int by2) {
        if (ax1 > bx2) return false;
        if (ax2 < bx1) return false;
        if (ay1 > by2) return false;
        return ay2 >= by1;
    }

    public static boolean pointInRect(int px, int py, int[] rect) {
        if (px < rect[0]) return false;
        if (px > rect[2]) return false;
        if (py < rect[1]) return false;
        return py <= rect[3];
    }

    public final void updateVisibility() {
        this.getBounds();
        this.mask = 0;
        if (rectsOverlap(this.bounds, camera.bounds)) {
            this.mask += 5;
            return;
        }
        if (pointInRect(this.x, this.y, camera.vars)) {
            this.mask += 1;
        }
    }

    public final boolean hasFlag(int bit) {
        return (this.mask & bit) != 0;
    }

    private void enterState(int anim, int sub) {
        setAnimation(anim);
        state = 0;
        subState = sub;
    }

    public final void startAction(int anim, int sub, boolean reverse) {
        setAnimationSafe(anim);
        state = 3;
        subState = sub;
        vars[4] = 0;
        if (reverse) {
            vars[18] = 1;
        } else {
            vars[18] = 0;
        }
        if (type == 19211 && (sub == 2 || sub == 4)) {
            hp = 0;
        }
    }

    public final void snapToGround() {
        if (type == 18954 && (state == 11 || state == 12)) return;
        if (type == 19211 && state == 8) return;

        int px = (x + 2048) >> 12;
        int py = y >> 12;

        // Scan downward for the first blocking tile
        while (true) {
            int tileLeft = tileAt(px - 1, py);
            int tileRight = tileAt(px, py);
            if (isBlockingTile(tileLeft) || isBlockingTile(tileRight)) break;
            py++;
            if (py >= GameCanvas.mapHeight - 1) break;
        }

        // Scan upward back to first non-blocking tile
        while (true) {
            int tileLeft = tileAt(px - 1, py);
            int tileRight = tileAt(px, py);
            if (!isBlockingTile(tileLeft) && !isBlockingTile(tileRight)) break;
            py--;
            if (py <= 0) break;
        }

        y = (py << 12) + 3840;
    }

    // Returns true if the other actor lies in the facing direction
    private boolean isAhead(Actor other) {
        if ((flags & 1) != 0) {
            // Flipped — other should be at lower X
            if (other.x < x) return true;
        } else {
            if (other.x > x) return true;
        }
        return false;
    }

    private void faceTarget(Actor other) {
        if (!isAhead(other)) {
            flags ^= 1;
        }
    }

    // Check the tiles below. If both are solid, snap to grid. If neither is solid, start falling.
    // If only one is solid, step off the edge when allowed.
    private boolean updateLanding(boolean allowJump) {
        vars[3] = y;
        if (state == 0) return false;

        int px = ((x + 2048) >> 12);
        int py = y >> 12;
        if (py - 3 >= GameCanvas.mapHeight) return false;

        boolean leftSolid = isWallTile(tileAt(px, py + 1));
        boolean rightSolid = isWallTile(tileAt(px - 1, py + 1));

        if (leftSolid && rightSolid) {
            // Both below are solid — snap to grid
            y = (py << 12) + 3840;
            return false;
        }

        if (!leftSolid && !rightSolid) {
            // Neither below is solid — drop
            vars[4] = 0;
            state = 4;
            flags &= ~0x20000;
            updateFallDown();
            return true;
        }

        // One is solid
        if (!allowJump) return false;

        if (isBlockingTile(tileAt(px, py + 1)) && rightSolid == ((flags & 1) != 0)) {
            x = px << 12;
            y = (py << 12) + 3840;
            state = 5;
            vars[11] = 12;
            subState = 0;
            flags &= 0xFDFFFFFF;
            return true;
        }

        // Step toward empty side then snap
        x = px << 12;
        y = (py << 12) + 3840;
        if ((flags & 1) == 0) {
            x += 2048;
        } else {
            x -= 2048;
        }
        if (isBlockingTile(tileAt((x + 2048) >> 12, py + 1))) {
            if ((flags & 1) == 0) {
                x += 2048;
            } else {
                x -= 2048;
            }
        }
        y += 4096;
        state = 4;
        flags &= 0xFFFDFFFF;
        flags &= 0xFDFFFFFF;
        vars[4] = 0;
        return true;
    }

    // Landing after a fall: hits enemies below, then applies fall damage or recovers
    private void updateWaiting() {
        int fallTiles = (y - vars[3]) >> 12;
        if (fallTiles > 2) {
            knockBackNearby(true);
        }
        if (fallTiles > 9 || hp == 0) {
            hp = 0;
            GameCanvas.dirtyFlags |= 0xFFFF0000;
            startAction(73, 2, false);
            GameCanvas.playSound(10);
        } else if (fallTiles > 1) {
            enterState(18, 1);
        } else {
            // Check if the ground is still clear
            if (!isGroundClear(true)) {
                flags |= 0x20000;
                state = 1;
            } else {
                enterState(18, 1);
            }
        }
    }

    private static boolean canStandAt(int px, int py) {
        int tx = (px + 2048) >> 12;
        int ty = py >> 12;
        if (!isBlockingTile(tileAt(tx, ty)) && !isBlockingTile(tileAt(tx - 1, ty))) {
            return true;
        }
        return false;
    }

    // Both tiles at feet level must be free; optionally the tiles 2 above as well
    private boolean isGroundClear(boolean checkAbove) {
        if (state == 11) return true;

        int px = ((x + 2048) >> 12);
        int py = y >> 12;

        if (!isBlockingTile(tileAt(px, py)) && !isBlockingTile(tileAt(px - 1, py))) {
            if (checkAbove && (isBlockingTile(tileAt(px, py - 2)) || isBlockingTile(tileAt(px - 1, py - 2)))) {
                return false; // ceiling is blocked
            }
            return true;
        }

        // At least one tile at feet level blocks
        return false;
    }

    private void setAnimationSafe(int anim) {
        int ox = x;
        int oy = y;
        setAnimation(anim);
        if (!isGroundClear((flags & 0x20000) == 0)) {
            x = ox;
            y = oy;
            flags &= 0xFDFFFFFF;
        }
    }

    /**
     * The layout is 12 header ints followed by vars. Example: the player's 25 vars give a 37-int
     * array. Slot 0 holds objectId, which loadState does not read back.
     */
    public final int[] saveState() {
        int varCount = vars != null ? vars.length : 0;
        int[] out = new int[12 + varCount];
        out[0] = objectId;
        out[1] = x;
        out[2] = y;
        out[3] = dx;
        out[4] = dy;
        out[5] = flags;
        out[6] = state;
        out[7] = subState;
        out[8] = hp;
        out[9] = animIndex;
        out[10] = frame;
        out[11] = subFrame;
        for (int i = 0; i < varCount; i++) {
            out[12 + i] = vars[i];
        }
        return out;
    }

    public final void loadState(int[] data) {
        x = data[1];
        y = data[2];
        dx = data[3];
        dy = data[4];
        flags = data[5];
        state = data[6];
        subState = data[7];
        hp = data[8];
        animIndex = data[9];
        frame = data[10];
        subFrame = data[11];
        int i = 0;
        for (int len = data.length - 12; i < len; i++) {
            vars[i] = data[12 + i];
        }
    }

    // Starting hit points, scaled by difficulty
    private int computeMaxHp() {
        int result = 10;
        if (linked != null && linked.type == 17421) {
            result = 20;
        } else if (vars[12] == 2) {
            result = 20;
        } else if (vars[12] == 3) {
            result = 20;
        }
        return result * (GameCanvas.difficulty + 2) / 2;
    }

    // Creates a blank Actor shell.
    public Actor() {
        this.bounds = new int[4];
        this.vars = new int[4];
    }

    /** Main actor constructor. Initializes vars/flags/animation based on type. */
    public Actor(int type, int sub, int pixelX, int pixelY, int[] params) {
        this.x = pixelX << 8;
        this.y = pixelY << 8;
        this.layer = (GameCanvas.levelStage != 0) ? 2 : 1;
        this.type = type;
        this.sprite = getSprite(sub);
        this.bounds = new int[4];
        this.inactive = false;

        switch (this.type) {

            case 7: {
                this.vars = params;
                this.flags |= 0x40000000;
                this.mask = 5;
                this.objectId = -1;
                this.setAnimation(this.vars[4]);
                this.timer = 2;
                if (this.vars[0] < 0) {
                    this.flags |= 1;
                }
                this.layer = 1;
                this.state = 0;
                break;
            }
            case 8: {
                this.vars = params;
                this.setAnimation(params[0]);
                this.flags |= 0xC0000000;
                this.mask = 5;
                this.layer = 2;
                break;
            }

            case 9: {
                this.state = 0;
                this.subState = 0;
                if (params != null) {
                    this.setAnimation(params[0]);
                    this.flags |= params[1];
                    if (params[2] == 1000) {
                        this.subState = 1;
                        this.flags |= 0x2000000;
                        this.layer = 2;
                    } else {
                        this.layer = params[2];
                    }
                }
                break;
            }

            case 14: {
                this.setAnimation(67);
                this.state = 0;
                this.vars = new int[6];
                this.flags = 0x2000000;
                this.vars[0] = -1;
                this.hp = 1;
                if (GameCanvas.loadingObjects) {
                    GameCanvas.totalShotsA++;
                } else {
                    GameCanvas.totalShotsB++;
                }
                break;
            }

            case 28: {
                this.vars = new int[18];
                this.initFromTemplate(pixelX, pixelY, params);
                return;
            }

            case 1025: {
                this.vars = new int[5];
                this.vars[0] = this.x + (params[0] << 8);
                this.vars[1] = this.y + (params[1] << 8);
                this.subState = 0;
                this.vars[2] = params[2];
                this.vars[3] = params[3];
                this.vars[4] = params[4];
                if (this.vars[4] == 2) {
                    this.vars[4] = 1;
                    this.flags |= 0x100000;
                }
                this.bounds[0] = this.x;
                this.bounds[1] = this.y;
                this.bounds[2] = this.vars[0];
                this.bounds[3] = this.vars[1];
                break;
            }
            case 1026: {
                this.vars = new int[6];
                this.vars[0] = this.x + (params[0] << 8);
                this.vars[1] = this.y + (params[1] << 8);
                this.subState = 0;
                this.vars[2] = params[2];
                this.vars[3] = params[3];
                this.vars[5] = 1;
                this.vars[4] = params[5];
                this.bounds[0] = this.x;
                this.bounds[1] = this.y;
                this.bounds[2] = this.vars[0];
                this.bounds[3] = this.vars[1];
                break;
            }
            case 1027: {
                this.vars = new int[5];
                this.vars[2] = this.x;
                this.vars[3] = this.y;
                this.x += params[0] << 8;
                this.y += params[1] << 8;
                this.vars[0] = this.x + (params[2] << 8);
                this.vars[1] = this.y + (params[3] << 8);
                this.subState = 0;
                if (params[4] < 0) {
                    this.sprite = null;
                } else {
                    this.flags |= 32;
                    this.setAnimation(params[4]);
                }
                this.vars[4] = params[5];
                this.bounds[0] = this.x;
                this.bounds[1] = this.y;
                this.bounds[2] = this.vars[0];
                this.bounds[3] = this.vars[1];
                break;
            }
            case 1028: {
                this.tag = params[0];
                this.subFrame = -1;
                this.animIndex = -1;
                this.frame = params[1];
                if (params[2] == 0) {
                    this.flags = 0x20800000;
                }
                this.layer = 1;
                break;
            }
            case 1030: {
                this.sprite = getSprite(params[0]);
                if (params[1] >= 0 || params[2] >= 0) {
                    this.animIndex = params[1];
                    this.frame = params[2];
                    this.subFrame = -1;
                } else {
                    this.setAnimation(params[3]);
                    this.frame = params[4];
                    if ((params[5] & 1) == 0) {
                        this.flags |= 0x20000000;
                    }
                }
                if ((params[5] & 2) != 0) {
                    this.flags |= 1;
                }
                if ((params[5] & 4) != 0) {
                    this.flags |= 2;
                }
                this.subState = params[6];
                this.layer = 1;
                this.flags |= 0x20;
                if (this.subFrame >= 0) {
                    this.sprite.computeEntryBounds(this.bounds, this.animIndex, this.frame, this.x, this.y, this.flags, 0, 0);
                } else if (this.animIndex >= 0) {
                    this.sprite.computeFrameBounds(this.bounds, this.animIndex, this.x, this.y);
                } else if (this.frame >= 0) {
                    this.sprite.computePartBounds(this.bounds, this.frame, this.x, this.y, this.flags, 0, 0);
                }
                break;
            }

            case 1039: {
                this.tag = params[0];
                this.hp = params[1];
                this.vars = new int[4];
                this.vars[0] = this.hp;
                this.vars[2] = params[2];
                this.vars[1] = params[3];
                this.bounds[0] = this.x;
                this.bounds[1] = this.y;
                this.bounds[2] = this.x;
                this.bounds[3] = this.y;
                this.state = 1;
                this.layer = 1;
                break;
            }

            case 1040: {
                this.vars = new int[3];
                this.vars[0] = params[1];
                this.vars[1] = params[2];
                params[0] &= 0xFFFF;
                this.subState = difficultyDigit(params[0] & 0xFFFF);
                if (this.subState == 0) {
                    return;
                }
                this.subState--;
                this.state = 0;
                if (this.subState == 5) {
                    this.setAnimation(1);
                } else {
                    this.setAnimation(0);
                }
                this.layer = 1;
                this.sprite.computeEntryBounds(this.bounds, this.animIndex, this.frame, this.x, this.y, this.flags, 0, 0);
                break;
            }
            case 1042: {
                this.initTemplateVars(params);
                this.setAnimation(this.state + 0);
                this.layer = 2;
                this.bounds[0] = this.x - 1024;
                this.bounds[1] = this.y - 1024 - (this.vars[6] << 8);
                this.bounds[2] = this.x + 1024;
                this.bounds[3] = this.y + 1024;
                break;
            }

            case 1044: {
                this.vars = new int[9];
                this.tag = params[0];
                this.vars[0] = params[1];
                this.sprite = getSprite(6);
                this.vars[1] = params[2];
                this.vars[2] = params[3];
                if (GameCanvas.difficulty == 0) {
                    this.vars[4] = params[5] % 10;
                } else if (GameCanvas.difficulty == 1) {
                    this.vars[4] = params[5] / 10 % 10;
                }
                this.vars[5] = -1;
                this.vars[6] = params[7];
                this.vars[7] = params[8];
                this.state = 1;
                if (this.vars[0] == 0) {
                    this.setAnimation(16);
                } else if (this.vars[0] == 2) {
                    this.setAnimation(7);
                } else if (this.vars[0] == 1) {
                    this.setAnimation(6);
                }
                this.layer = 1;
                this.sprite.computeEntryBounds(this.bounds, this.animIndex, this.frame, this.x, this.y, this.flags, 0, 0);
                break;
            }

            case 1045: {
                this.tag = params[0];
                this.state = params[1];
                if (this.state == 0) {
                    this.setAnimation(13);
                } else if (this.state == 4) {
                    this.setAnimation(15);
                }
                this.sprite.computeEntryBounds(this.bounds, this.animIndex, this.frame, this.x, this.y, this.flags, 0, 0);
                this.layer = 1;
                break;
            }

            case 1046: {
                this.state = 0;
                this.setAnimation(29);
                this.sprite.computeEntryBounds(this.bounds, this.animIndex, this.frame, this.x, this.y, this.flags, 0, 0);
                this.layer = 1;
                break;
            }

            case 1047: {
                this.setAnimation(1 + params[2]);
                this.sprite.computeEntryBounds(this.bounds, this.animIndex, this.frame, this.x, this.y, this.flags, 0, 0);
                this.layer = 1;
                break;
            }

            case 1053: {
                this.initTemplateVars(params);
                switch (this.state) {
                    case 3:
                        this.subState = 0;
                        break;
                    case 2:
                        this.subState = this.vars[3];
                        break;
                    case 1:
                        this.subState = 0;
                        break;
                    case 0:
                        this.subState = this.vars[2];
                        break;
                }
                this.setAnimation(this.state + 0 + 4);
                this.layer = 1;
                this.bounds[0] = this.x - 1024;
                this.bounds[1] = this.y - 1024;
                this.bounds[2] = this.x + 4096;
                this.bounds[3] = this.y + 4096 + (this.vars[6] << 8);
                break;
            }

            case 1124: {
                this.vars = new int[2];
                this.vars[0] = this.x + (params[2] << 8);
                this.vars[1] = this.y + (params[3] << 8);
                this.bounds[0] = this.x;
                this.bounds[1] = this.y;
                this.bounds[2] = this.vars[0];
                this.bounds[3] = this.vars[1];
                break;
            }
            case 17420: {
                this.tag = params[0];
                this.hp = params[9] / 1000;
                this.vars = new int[14];
                for (int i = 1; i < params.length; i++) {
                    this.vars[i - 1] = params[i];
                }
                this.vars[9] = this.vars[8] / 1000;
                this.vars[10] = this.vars[8] % 1000;
                this.vars[11] = this.vars[5] % 1000;
                this.vars[5] /= 1000;
                this.vars[13] = 0;
                this.state = 1;
                this.setAnimation(10);
                this.layer = 1;
                this.sprite.computeEntryBounds(this.bounds, this.animIndex, this.frame, this.x, this.y, this.flags, 0, 0);
                break;
            }
            case 17421: {
                this.tag = params[0];
                this.vars = new int[14];
                for (int i = 1; i < params.length; i++) {
                    this.vars[i - 1] = params[i];
                }
                this.vars[10] = 0;
                this.vars[9] = this.vars[8] / 1000;
                this.vars[10] = this.vars[8] % 1000;
                this.hp = this.vars[9];
                this.state = 1;
                this.layer = 1;
                this.bounds[0] = this.x;
                this.bounds[1] = this.y;
                this.bounds[2] = this.x;
                this.bounds[3] = this.y;
                break;
            }
            case 18954: {
                this.vars = new int[25];
                this.layer = 1;
                this.flags = -1040187392;
                return;
            }

            case 19211: {
                this.vars = new int[32];
                this.initFromData(pixelX, pixelY, params);
                break;
            }
            default:
                break;
        }
        GameCanvas.addObject(this);
        if (this.sprite != null && this.bounds[0] == 0 && this.bounds[1] == 0 && this.bounds[2] == 0
                && this.bounds[3] == 0) {
            this.loadBounds();
        }
    }

    // Constructor for simple decoration actors — sprite index, tile pos, layer
    public Actor(int spriteIndex, int pixelX, int pixelY, int layerNum) {
        this.x = pixelX << 8;
        this.y = pixelY << 8;
        this.layer = layerNum;
        this.type = 5;
        this.sprite = getSprite(spriteIndex);
        this.animIndex = 0;
        this.frame = 0;
        this.subFrame = 0;
        this.flags = 32;
    }

    // Set the spawn position and initialize all per-spawn fields.
    public final void spawnAt(int kind, int posX, int posY, boolean facingLeft, int extra) {
        this.hp = 100;
        slowMotion = false;
        this.state = 1;
        this.subState = 0;
        if (facingLeft) {
            this.flags |= 1;
        } else {
            this.flags &= ~1;
        }
        this.flags &= ~0x20000;
        this.flags &= 0xDFFFFFFF;
        this.flags &= ~0x800000;
        this.setAnimation(0);
        this.linked = null;
        this.x = posX;
        this.y = posY - 1792;
        if (kind == 18954) {
            // Player spawn — initialize player and object pools
            GameCanvas.cameraLocked = false;
            // A zero in checkpointData[0] means a fresh start. The weapon set comes from extra: bit 1
            // gives slot 1, bit 2 slot 2 with 12 ammo, and bit 4 slot 4 with 4 ammo. The highest
            // owned slot is selected.
            if (GameCanvas.checkpointData[0] == 0) {
                this.vars[4] = 0;
                this.vars[21] = 0;
                this.vars[22] = 0;
                this.vars[13] = 0;
                this.vars[14] = 0;
                this.vars[6] = extra;
                if ((extra & 1) != 0) {
                    this.vars[5] = 1;
                }
                if ((extra & 2) != 0) {
                    this.vars[13] = 12;
                    this.vars[5] = 2;
                }
                if ((extra & 4) != 0) {
                    this.vars[14] = 4;
                    this.vars[5] = 4;
                }
                GameCanvas.totalShotsB = 0;
                GameCanvas.hitCount = 0;
            } else {
                this.vars[5] = GameCanvas.checkpointData[1];
                this.vars[6] = GameCanvas.checkpointData[2];
                this.vars[13] = GameCanvas.checkpointData[3];
                this.vars[14] = GameCanvas.checkpointData[4];
                GameCanvas.totalShotsB = GameCanvas.checkpointData[9];
                GameCanvas.hitCount = GameCanvas.checkpointData[10];
            }
            this.snapToGround();
            GameCanvas.particleObjects = new Actor[10];
            int[] r = new int[8];
            for (int i = 0; i < 10; i++) {
                GameCanvas.particleObjects[i] = new Actor(7, 7, 0, 0, r);
                GameCanvas.particleObjects[i].mask = 0;
                GameCanvas.particleObjects[i].flags = 0;
                GameCanvas.particleObjects[i].inactive = true;
                GameCanvas.particleObjects[i].collidable = false;
            }
            GameCanvas.particleCount = 10;
            GameCanvas.shotObjects = new Actor[5];
            r[4] = 0;
            for (int i = 0; i < 5; i++) {
                GameCanvas.shotObjects[i] = new Actor(28, 7, 0, 0, r);
                GameCanvas.shotObjects[i].mask = 0;
                GameCanvas.shotObjects[i].flags = 0;
                GameCanvas.shotObjects[i].inactive = true;
                GameCanvas.shotObjects[i].collidable = false;
            }
            GameCanvas.shotCount = 5;
            GameCanvas.enemyPool = new Actor[5];
            for (int i = 0; i < 5; i++) {
                GameCanvas.enemyPool[i] = new Actor(19211, 1, -10, -10, r);
                GameCanvas.enemyPool[i].mask = 0;
                GameCanvas.enemyPool[i].flags = 0;
                GameCanvas.enemyPool[i].inactive = true;
                GameCanvas.enemyPool[i].collidable = false;
            }
            GameCanvas.totalShotsA -= 5;
        }
        this.vars[1] = this.x;
        this.vars[2] = this.y;
        this.vars[3] = this.y;
        GameCanvas.dirtyFlags = -1;
    }

    // Copy params to vars for template-based level objects
    private void initTemplateVars(int[] data) {
        this.frame = -1;
        this.animIndex = -1;
        this.subFrame = -1;
        this.timer = -1;
        this.vars = new int[7];
        this.vars[5] = 0;
        this.vars[4] = data[0];
        this.state = data[1];
        this.vars[2] = data[2];
        this.vars[3] = data[3];
        this.vars[1] = data[4];
        this.tag = data[5];
        this.vars[6] = data[6];
    }

    // Picks the digit for the current difficulty
    private static int difficultyDigit(int value) {
        if (GameCanvas.difficulty == 0) {
            return value % 10;
        }
        return value / 10 % 10;
    }

    private static int difficultyScaled(int value) {
        if (GameCanvas.difficulty == 0) {
            return value;
        }
        return value * 10;
    }

    public final void initSpawn(int spriteIndex, int pixelX, int pixelY, int[] params) {
        this.sprite = getSprite(spriteIndex);
        this.x = pixelX << 8;
        this.y = pixelY << 8;
        this.vars = params;
        this.flags |= 0x40000000;
        this.mask = 5;
        this.objectId = -1;
        this.setAnimation(this.vars[4]);
        this.timer = 2;
        if (this.vars[0] < 0) {
            this.flags |= 1;
        }
        this.layer = 1;
        this.state = 0;
    }

    // Copy params into vars, zero the rest and set position.
    public final void initFromTemplate(int pixelX, int pixelY, int[] params) {
        this.x = pixelX << 8;
        this.y = pixelY << 8;
        int idx;
        for (idx = 0; idx < params.length; idx++) {
            this.vars[idx] = params[idx];
        }
        for (; idx < this.vars.length; idx++) {
            this.vars[idx] = 0;
        }
        this.flags |= 0x40000000;
        this.mask = 5;
        this.setAnimation(2);
        if (this.vars[0] < 0) {
            this.flags |= 1;
        }
        this.layer = 2;
        this.timer = 1;
    }

    public final void initFromData(int pixelX, int pixelY, int[] data) {
        this.x = pixelX << 8;
        this.y = pixelY << 8;
        for (int i = 0; i < this.vars.length; i++) {
            this.vars[i] = 0;
        }
        this.layer = 1;
        if (GameCanvas.loadingObjects) {
            GameCanvas.totalShotsA++;
        } else {
            GameCanvas.totalShotsB++;
        }
        data[4] &= 0xFFFF;
        this.vars[5] = data[0] << 8;
        this.vars[6] = data[1] << 8;
        this.vars[7] = data[2];
        this.vars[8] = data[3];
        this.vars[11] = (data[4] >> 1) % 2;
        this.vars[30] = difficultyDigit(data[4] / 100);
        this.vars[12] = data[5];
        this.vars[16] = (data[5] << 1) + data[6];
        this.vars[17] = 0;
        this.vars[21] = data[7] / 100;
        this.vars[22] = data[7] % 100;
        if (this.linked != null && this.linked.type == 17421) {
            this.vars[20] = 45056;
            this.vars[26] = -4096;
        } else if (this.vars[12] == 2) {
            this.vars[20] = 10240 * 4;
            this.vars[26] = 1536;
        } else if (this.vars[12] == 3) {
            this.vars[20] = 11264 * 4;
            this.vars[26] = -10240 * 4;
        } else {
            this.vars[26] = -4096;
            this.vars[20] = 6400 * 4;
        }
        this.hp = this.computeMaxHp();
        if (this.vars[5] > this.vars[6]) {
            int swap = this.vars[5];
            this.vars[5] = this.vars[6];
            this.vars[6] = swap;
        }
        this.flags = 0x2000000;
        if ((data[4] & 1) != 0) {
            this.flags |= 1;
        }
        this.snapToGround();
        this.setAnimation(0);
        this.state = 5;
        this.subState = 4;
        this.vars[15] = this.y;
    }

    private void updateDropping() {
        if (this.state == 8) return;
        if (this.state == 4) return;
        if (!isGroundClear(true)) {
            this.x = vars[1];
            this.y = vars[2];
            this.flags |= 0x40000000;
            int tx = ((x + 2048) >> 12);
            int ty = y >> 12;
            if (!isWallTile(tileAt(tx, ty + 1)) || !isWallTile(tileAt(tx - 1, ty + 1))) {
                this.state = 4;
                setAnimation(17);
            }
        }
    }

    // Move off a ledge when only one foot is supported; returns false when standing on solid ground.
    private boolean tryStep() {
        if (slowMotion) return false;

        int tx = ((x + 2048) >> 12);
        int ty = y >> 12;
        boolean leftSolid = isWallTile(tileAt(tx, ty + 1));
        boolean rightSolid = isWallTile(tileAt(tx - 1, ty + 1));

        if (leftSolid && !rightSolid) {
            x -= 4096;
            int step = vars[4];
            y += step + 256;
            int acc = step + 512;
            if (acc > 3072) acc = 3072;
            vars[4] = acc;
            flags |= 0x40000000;
            return true;
        }

        if (!leftSolid && rightSolid) {
            x += 4096;
            int step = vars[4];
            y += step + 256;
            int acc = step + 512;
            if (acc > 3072) acc = 3072;
            vars[4] = acc;
            flags |= 0x40000000;
            return true;
        }

        if (!leftSolid && !rightSolid) {
            y += 4096;
            int step = vars[4];
            y += step + 256;
            int acc = step + 512;
            if (acc > 3072) acc = 3072;
            vars[4] = acc;
            flags |= 0x40000000;
            return true;
        }

        // Both feet on solid ground
        y = (ty << 12) + 3840;
        return false;
    }

    // Optionally remove self, then clear references held by the player and the linked actor.
    private void retire(boolean drop) {
        if (drop) {
            GameCanvas.removeObject(this);
            GameCanvas.hitCount++;
        }
        if (player.linked == this) {
            player.linked = null;
        }
        if (this.linked != null) {
            this.linked.linked = null;
        }
    }

    /** The frame offsets stop moving the actor (script actors halted by a cutscene). */
    public final void stopMovement() {
        flags &= 0xFDFFFFFF;
    }

    /** Enemy soldier update — dispatches by state. */
    private void updateState() {
        this.flags |= 0x2018000;

        if (GameCanvas.phase == 1) {
            int tx = ((x + 2048) >> 12);
            int ty = y >> 12;
            while (true) {
                int below = tileAt(tx - 1, ty);
                int center = tileAt(tx, ty);
                if (isBlockingTile(below) || isBlockingTile(center)) break;
                ty++;
                if (ty >= GameCanvas.mapHeight - 1) break;
            }
            while (true) {
                int below = tileAt(tx - 1, ty);
                int center = tileAt(tx, ty);
                if (!isBlockingTile(below) && !isBlockingTile(center)) break;
                ty--;
                if (ty <= 0) break;
            }
            this.y = (ty << 12) + 3840;
            if (state != 2 && state != 3 && state != 4) {
                setAnimation(0);
            } else {
                setAnimation(11);
            }
            return;
        }

        if (this.linked != null && (this.linked.type == 17421 || this.linked.type == 17420)
                && state != 2 && GameCanvas.timer >= 0 && GameCanvas.timer < 6 && this.hasFlag(4)) {
            GameCanvas.timer += 6;
        }

        if (this.animIndex == 0 || this.animIndex == 4) {
            this.snapToGround();
        }

        if ((this.y >> 12) - 3 >= GameCanvas.mapHeight) {
            this.retire(true);
            return;
        }

        if (this.animIndex == 5 || this.animIndex == 48) {
            if (!this.isAnimationDone()) return;
        }

        int dir = this.classifyPlayerAction();
        int drop = 0;
        if (dir != 0) {
            this.getBounds();
            int vDist = GameCanvas.abs(player.y - this.y);
            int hDist = GameCanvas.abs(this.x - player.x);
            boolean inRange = vDist < 10240 && hDist < 8 * 256 * 4;

            if (inRange) {
                if (dir == 1 && (player.flags & 0x2000000) == 0) dir = 2;

                if (dir == 1) {
                    int oldPlayerX = player.x;
                    int delta = 8 * 256 * 4;
                    if (player.x < this.x) delta = -delta;
                    player.x = this.x + delta;

                    if (GameCanvas.cameraLocked && player.x < 4096 - GameCanvas.cameraTargetX
                            && player.state != 3 && player.state != 2) {
                        player.x = oldPlayerX;
                        player.setAnimation(0);
                        player.hit(0, 0, 5);
                    }

                    if (GameCanvas.cameraLocked && player.x > -GameCanvas.cameraTargetX + 43520
                            && player.state != 3 && player.state != 2) {
                        player.x = oldPlayerX;
                        player.setAnimation(0);
                        player.hit(0, 1, 5);
                    }

                    int px = ((player.x + 2048) >> 12);
                    int py = player.y >> 12;
                    if (!isWallTile(tileAt(px - 1, py + 1))
                            || !isWallTile(tileAt(px, py + 1))) {
                        int fall = (player.y - player.vars[3]) >> 12;
                        if (fall > 9) {
                            player.hp = 0;
                            GameCanvas.dirtyFlags |= 0xFFFF0000;
                            player.setAnimation(11);
                            player.state = 2;
                        } else {
                            player.enterState(17, 1);
                        }
                    }

                    if (!player.isGroundClear(true)) player.x = oldPlayerX;

                } else if (dir == 2) {
                    int oldX = this.x;
                    int delta = 8 * 256 * 4;
                    if (!slowMotion && !GameCanvas.cameraLocked || player.x >= -camera.x + 8192) {
                        if (!slowMotion && !GameCanvas.cameraLocked || player.x <= -camera.x + 47616 - 8192) {
                            if (player.x > this.x) delta = -delta;
                            this.x = player.x + delta;
                        } else {
                            this.x = player.x - 8192;
                        }
                    } else {
                        this.x = player.x + 8192;
                    }

                    if (!this.isGroundClear(true)) this.x = oldX;
                    boolean leftSolid = isWallTile(
                            tileAt(this.x + 2048 >> 12, (this.y >> 12) + 1));
                    boolean rightSolid = isWallTile(
                            tileAt(((this.x + 2048) >> 12) - 1, (this.y >> 12) + 1));
                    if (!leftSolid || !rightSolid) {
                        this.x = oldX;
                        player.flags &= 0xFDFFFFFF;
                    }

                } else if (dir == 3) {
                    player.flags &= 0xFDFFFFFF;
                    this.flags &= 0xFDFFFFFF;
                }
            }
        }

        if (this.state == 5 || this.state == 6 || this.state == 7) {
            for (int bi = 0; bi < GameCanvas.activeBucketCount - 1; bi++) {
                byte b = GameCanvas.activeBuckets[bi];
                for (int i = 0; i < GameCanvas.bucketCounts[b]; i++) {
                    Actor other = GameCanvas.actorBuckets[b][i];
                    if (other.type == 14 && other.state != 3 && this.isAhead(other)
                            && GameCanvas.abs(this.x - other.x) < 12288
                            && this.y > other.y && other.y > this.y - 12288) {
                        other.state = 6;
                        if (this.x < other.x) {
                            other.flags &= ~1;
                            this.flags &= ~1;
                        } else {
                            other.flags |= 1;
                            this.flags |= 1;
                        }
                        other.vars[5] = 512;
                        other.vars[4] = 4096;
                        other.timer = 2;
                        this.setAnimation(48);
                        return;
                    }
                }
            }
        }

        switch (this.state) {

            case 2: {
                this.flags |= 0x40000000;
                this.tryStep();
                if (this.vars[29] == 0) {
                    this.layer = 1;
                    this.snapToGround();
                    if (player.linked == this) player.linked = null;
                    this.setAnimation(11);
                    this.fireCooldownReset();
                    this.vars[29] = 1;
                    this.vars[14] = 15;
                }
                --this.vars[14];
                if (this.vars[14] <= 0) {
                    this.retire(true);
                    if (this.vars[30] != 0) {
                        int[] props = {difficultyScaled(this.vars[30]), 0, 0};
                        new Actor(1040, 8, this.x >> 8, (this.y >> 8) + 7, props);
                        return;
                    }
                }
                break;
            }
            case 3: {
                this.flags |= 0x40000000;
                boolean result = this.tryStep();
                if (this.vars[18] == 1) {
                    this.knockBackNearby(true);
                }
                for (int ei = 0; ei < GameCanvas.effectCount; ei++) {
                    Actor other = GameCanvas.effectObjects[ei];
                    if (other.hasFlag(1) && boxesOverlap(this.x - 2048, this.x + 2048, this.y - 2048 * 4, this.y, other.x - 2048, other.x + 2048, other.y - 2048 * 4, other.y)) {
                        other.hit(5, this.flags ^ 1, 7);
                    }
                }
                if (this.isAnimationDone()) {
                    if (result) {
                        this.setAnimation(17);
                        this.state = 4;
                        return;
                    }
                    this.state = this.subState;
                    if (this.state == 2) {
                        this.vars[29] = 0;
                        this.hp = 0;
                        return;
                    }
                }
                break;
            }
            case 4: {
                this.flags |= 0x40000000;
                if (this.animIndex == 57 || this.animIndex == 63) {
                    this.setAnimation(63);
                } else if (this.animIndex == 11) {
                    this.setAnimation(11);
                } else {
                    this.setAnimation(17);
                }
                boolean result = this.tryStep();
                if (!result) {
                    this.layer = 1;
                    this.snapToGround();
                    if (this.timer <= 0) {
                        this.knockBackNearby(true);
                    }
                    if (this.animIndex == 57 || this.animIndex == 63) {
                        this.enterState(64, 2);
                    } else {
                        this.enterState(11, 2);
                    }
                    this.vars[29] = 0;
                    return;
                }
                break;
            }
            case 5: {
                this.updateAimSwing();
                return;
            }
            case 6: {
                this.updateApproach();
                return;
            }
            case 7: {
                this.updateChase();
                return;
            }
            case 8: {
                GameCanvas.forceVisibleUpdate = true;
                if (this.isAnimationDone()) {
                    this.setAnimation(0);
                    this.state = 5;
                    this.subState = 4;
                    return;
                }
                break;
            }
            case 11: {
                --this.vars[14];
                if (this.vars[14] <= 0) {
                    this.state = 7;
                    this.subState = 0;
                    this.vars[14] = 1;
                }
                break;
            }
            default:
                break;
        }
    }

    private void knockBackNearby(boolean ignoreCheck) {
        for (int bi = 0; bi < GameCanvas.activeBucketCount - 1; bi++) {
            byte b = GameCanvas.activeBuckets[bi];
            for (int i = 0; i < GameCanvas.bucketCounts[b]; i++) {
                Actor other = GameCanvas.actorBuckets[b][i];
                if ((other.type & 256) == 0
                        || other == this
                        || !boxesOverlap(
                        this.x - 2048,
                        this.x + 2048,
                        this.y - 2048 * 4,
                        this.y,
                        other.x - 2048,
                        other.x + 2048,
                        other.y - 3072 * 4,
                        other.y)
                        || other.hp <= 0
                        || other.state == 2
                        || other.state == 3
                        || other.timer > 0
                        || (!ignoreCheck && other.y < this.y + 1024 * 4))
                    continue;
                other.hit(999, other.x < this.x ? 0 : 1, 0);
                if (this.type == 19211) {
                    this.vars[18] = 0;
                }
                break;
            }
        }
    }

    // Range and direction test toward a target
    private boolean canSeeTarget(Actor target, int maxDist, boolean ignoreDirection, boolean shortRange) {
        if (GameCanvas.abs(this.x - target.x) > maxDist) return false;
        if (GameCanvas.abs(this.y - target.y) > 5120 * 4) return false;
        if (shortRange && GameCanvas.abs(this.y - target.y) > 1024 * 4) return false;
        if (GameCanvas.abs(this.y - target.y) > GameCanvas.abs(this.x - target.x)) return false;
        if (!ignoreDirection) {
            if ((this.flags & 1) == 0) {
                if (target.x < this.x) return false;
            } else {
                if (target.x > this.x) return false;
            }
        }
        return true;
    }

    // Range test plus a clear line to the player.
    private boolean tryAttackRange(int maxDist, boolean ignoreDirection, boolean engaged, boolean shortRange) {
        if (!ignoreDirection) {
            this.vars[24] = 0;
        }
        if (canSeeTarget(GameCanvas.player, maxDist, ignoreDirection, shortRange)) {
            if (this.isPathClear()) return true;
        }
        return false;
    }

    // Obstacle scan: checks grid and bullets between this actor and the player
    private boolean isPathClear() {
        int ox = this.x >> 12;
        int px = player.x >> 12;
        int oy = this.y >> 12;
        int py = player.y >> 12;
        // Swap so (ox,oy) is the top-left
        if (ox > px) {
            int tmp = ox;
            ox = px;
            px = tmp;
        }
        if (oy > py) {
            int tmp = oy;
            oy = py;
            py = tmp;
        }
        // Scan grid for blocking tiles
        for (int tx = ox; tx <= px; tx++) {
            for (int ty = oy; ty <= py; ty++) {
                if (isBlockingTile(tileAt(tx, ty))) return false;
            }
        }
        // Scan bullets for obstacles
        for (int i = 0; i < GameCanvas.bulletCount; i++) {
            Actor bullet = GameCanvas.bulletObjects[i];
            if (bullet.state == 0 && (((bullet.x - this.x) >> 8) * ((bullet.x - player.x) >> 8)) < 0) {
                int bulletDistY = GameCanvas.abs(bullet.y - this.y);
                if (bulletDistY < 12800) return false;
            }
        }
        return true;
    }

    private boolean tryLaunchAttack() {
        if (tryAttackRange(this.vars[13], false, false, false)
                && this.x >= -GameCanvas.camera.x + this.vars[26]
                && this.x <= -GameCanvas.camera.x + 47616 - this.vars[26]) {
            if (this.linked != null && this.linked.type == 17420 && this.timer > 0) {
                this.state = 7;
                this.subState = 0;
                this.vars[14] = 1;
            } else {
                this.state = 6;
                if (this.vars[12] == 2) {
                    this.vars[14] = 1;
                } else if (this.vars[12] == 3) {
                    this.vars[14] = 0;
                } else {
                    this.vars[14] = 3;
                }
            }
            return true;
        }
        return false;
    }

    /** Patrol between the two patrol bounds until the player comes into range. */
    private void updateAimSwing() {
        if (this.tag != -2) {
            this.flags &= 0x3FFFFFFF;
        }
        this.vars[13] = this.vars[20];
        if (this.tryLaunchAttack()) return;
        switch (this.subState) {
            case 0: {
                this.setAnimation(0);
                this.flags &= ~1;
                if (this.vars[14] < 0) return;
                --this.vars[14];
                if (this.vars[14] <= 0) {
                    this.flags |= 1;
                    this.subState = 3;
                    return;
                }
                return;
            }
            case 1: {
                this.setAnimation(0);
                this.flags |= 1;
                if (this.vars[14] < 0) return;
                --this.vars[14];
                if (this.vars[14] <= 0) {
                    this.flags &= ~1;
                    this.subState = 2;
                    return;
                }
                return;
            }
            case 2: {
                if (this.x >= this.vars[6]) {
                    this.subState = 0;
                    this.vars[14] = this.vars[8];
                    return;
                }
                this.flags &= ~1;
                this.setAnimation(1);
                return;
            }
            case 3: {
                if (this.x <= this.vars[5]) {
                    this.subState = 1;
                    this.vars[14] = this.vars[7];
                    return;
                }
                this.flags |= 1;
                this.setAnimation(1);
                return;
            }
            case 4: {
                this.setAnimation(0);
                if (this.vars[15] != this.y) {
                    this.vars[5] = this.x;
                    this.vars[6] = this.x;
                    this.vars[7] = -1;
                    this.vars[8] = -1;
                }
                if ((this.flags & 1) == 0) {
                    if (this.x < this.vars[6]) {
                        this.subState = 2;
                        return;
                    }
                    this.subState = 0;
                    this.vars[14] = this.vars[8];
                    return;
                }
                if (this.x > this.vars[5]) {
                    this.subState = 3;
                    return;
                }
                this.subState = 1;
                this.vars[14] = this.vars[7];
            }
        }
    }

    private void updateApproach() {
        this.vars[13] = this.vars[20];
        if (this.animIndex == 5) {
            if (!this.isAnimationDone()) return;
        }
        this.setAnimation(0);
        this.faceTarget(player);
        --this.vars[14];
        if (this.vars[14] <= 0) {
            if (!this.tryAttackRange(this.vars[13], false, true, false)
                    || this.x < -GameCanvas.camera.x + this.vars[26]
                    || this.x > -GameCanvas.camera.x + 47616 - this.vars[26]) {
                this.state = 5;
                this.subState = 4;
                return;
            }
            this.state = 7;
            this.subState = 0;
            this.vars[14] = 1;
        }
    }

    private void setSubStateFacing(int sub) {
        if (!this.isAhead(player)) {
            this.flags ^= 1;
        }
        this.subState = sub;
        this.flags &= ~0x20000;
    }

    /** Attack behaviour: follows the patrol pattern and attacks the player. */
    private void updateChase() {
        if (this.animIndex != 5 && this.animIndex != 48) {
            // Not in a hit or kick animation
        } else if (!this.isAnimationDone()) return;

        this.vars[13] = this.vars[20] << 1;
        boolean crouching = (this.flags & 0x20000) != 0;

        // Run pending delayed command
        if (this.vars[21] > 0) {
            GameCanvas.handleCommand(this.vars[21] + 100, 1);
            this.vars[21] = 0;
        }

        if (this.subState == 0) {
            --this.vars[14];
            if (crouching) {
                this.setAnimation(2);
            } else {
                this.setAnimation(0);
            }

            // Check if outside the view
            if (this.x < -GameCanvas.camera.x + this.vars[26]
                    || this.x > -GameCanvas.camera.x + 47616 - this.vars[26]) {
                this.state = 6;
                this.vars[14] = 24;
                this.flags &= ~0x20000;
            }

            if (this.vars[14] > 0) {
                if (!this.tryAttackRange(this.vars[13], false, true, false)) {
                    this.state = 6;
                    this.vars[14] = 2;
                    this.flags &= ~0x20000;
                    return;
                }
            } else {
                // Evaluate current pattern entry
                int pat = this.vars[17];
                int action = patrolSequences[this.vars[16]][pat];

                if (action == 2) {
                    if (GameCanvas.levelType == 0) {
                        this.vars[14] = 5;
                    } else {
                        this.vars[14] = 10;
                    }
                    this.flags |= 0x20000;
                    pat = (pat + 1) % patrolSequences[this.vars[16]].length;

                } else if (action == 0) {
                    if (GameCanvas.levelType == 0) {
                        this.vars[14] = 5;
                    } else {
                        this.vars[14] = 10;
                    }
                    this.flags &= ~0x20000;
                    pat = (pat + 1) % patrolSequences[this.vars[16]].length;

                } else if (action == 1) { // shoot when the shared cooldown allows
                    if (fireCooldown <= 0) {
                        if (this.vars[12] == 3) {
                            this.setSubStateFacing(8);
                            this.vars[25] = 3;
                        } else {
                            this.setSubStateFacing(2);
                        }
                        pat = (pat + 1) % patrolSequences[this.vars[16]].length;
                    } else {
                        if (GameCanvas.levelType == 0) {
                            this.vars[14] = 5;
                        } else {
                            this.vars[14] = 10;
                        }
                    }

                } else if (action == 3) { // melee when the floor to the player is solid
                    boolean canMelee = true;
                    int tx = this.x >> 12;
                    int playerTx = player.x >> 12;
                    int ty = player.y >> 12;

                    int dir = tx > playerTx ? -1 : 1;
                    for (int column = tx; column != playerTx; column += dir) {
                        if (!isWallTile(tileAt(column, ty + 1))) {
                            canMelee = false;
                            break;
                        }
                    }

                    if (this.vars[24] == 1) canMelee = false;

                    if (canMelee) {
                        this.subState = 7;
                        spawnCooldown = 15;
                    } else {
                        if (GameCanvas.levelType == 0) {
                            this.vars[14] = 5;
                        } else {
                            this.vars[14] = 10;
                        }
                        this.flags &= ~0x20000;
                    }
                    pat = (pat + 1) % patrolSequences[this.vars[16]].length;
                }

                this.vars[17] = pat;
            }
        }

        // Animation + action based on subState

        if (this.subState == 2) {
            if (this.vars[12] == 2) {
                this.setAnimation(66);
            } else {
                this.setAnimation(53);
            }

            if (this.frame == 3 && this.subFrame == 0 && this.vars[12] == 2) {
                int[] p = {(this.flags & 1) != 0 ? -1536 : 1536, -1536, 0, 512};
                Actor a = GameCanvas.spawnActor(28, 7,
                        (this.x >> 8) + ((this.flags & 1) != 0 ? -32 : 32),
                        (this.y >> 8) - 48 + 7, p);
                a.linked = this;
                a.flags |= this.flags & 1;
            } else if (this.frame == 4 && this.subFrame == 0 && this.vars[12] == 0) {
                // Fire bullet
                GameCanvas.playSound(13);
                int fy = (this.y >> 8) - 38 + 7;
                int fx = (this.x >> 8) + ((this.flags & 1) != 0 ? -15 : 15);
                int[] p = {(this.flags & 1) != 0 ? -2304 : 2304, 0, 0, 0, 0, 0, 0};
                p[4] = 1;
                Actor a = GameCanvas.spawnActor(7, 7, fx, fy, p);
                a.flags |= this.flags & 1;
                a.linked = this;
                a.update();
            }

            if (this.isAnimationDone()) {
                this.vars[14] = -1;
                if (GameCanvas.levelType == 0) {
                    fireCooldown = 5;
                } else {
                    fireCooldown = 10;
                }
                this.subState = 0;
            }

        } else if (this.subState == 5) {
            // Melee attack
            this.setAnimation(60);

            if (this.frame == 7 && this.isAhead(player)
                    && GameCanvas.abs(player.x - this.x) < 12288) {
                // Reposition before attacking
                if ((this == nearestLeft && canStandAt(
                        this.x + ((this.flags & 1) == 0 ? 12288 : -12288), player.y))
                        || (this == nearestRight && canStandAt(
                        this.x + ((this.flags & 1) == 0 ? 12288 : -12288), player.y))) {
                    player.x = this.x + ((this.flags & 1) == 0 ? 12288 : -12288);
                } else {
                    if (canStandAt(
                            player.x - ((this.flags & 1) == 0 ? 12288 : -12288), this.y)) {
                        this.x = player.x - ((this.flags & 1) == 0 ? 12288 : -12288);
                    }
                }
                player.hit(15, this.flags & 1, 3);
            }

            if (this.isAnimationDone() || !this.isAhead(player)) {
                this.vars[14] = -1;
                this.subState = 0;
            }

        } else if (this.subState == 7) {
            if ((this.mask & 4) == 0) {
                this.mask |= 4;
            }
            this.setAnimation(62);

            if (this.isAnimationDone()) {
                if (this.vars[24] == 0) {
                    if (this.isAhead(player)
                            && GameCanvas.abs(player.x - this.x) < 12288) {
                        // Strike
                        this.subState = 5;
                    } else {
                        // Turn to face, then shoot
                        if (!this.isAhead(player)) {
                            this.faceTarget(player);
                        }
                        this.setSubStateFacing(8);
                        this.vars[25] = 3;
                    }
                } else {
                    this.subState = 0;
                    this.flags |= 0x20000;
                    this.vars[14] = -1;
                }
            }

        } else if (this.subState == 8) {
            // Burst of shots
            this.setAnimation(65);

            if (this.frame == 1 && this.subFrame == 0) {
                GameCanvas.playSound(12);
                int fy = (this.y >> 8) - 38 + 7;
                int fx = (this.x >> 8) + ((this.flags & 1) != 0 ? -15 : 15);
                int[] p = {(this.flags & 1) != 0 ? -2816 : 2816, 0, 0, 0, 0, 0, 0};
                p[4] = 3;
                Actor a = GameCanvas.spawnActor(7, 7, fx, fy, p);
                a.flags |= this.flags & 1;
                a.linked = this;
                a.update();
                --this.vars[25];
            }

            if (this.vars[25] == 0) {
                this.subState = 0;
                this.vars[14] = -1;
            }
        }
    }

    // Damage handling for enemy soldiers
    private void applyHit(int damage, int direction, int kind) {
        if (this.hp <= 0) return;
        if (this.state == 2) return;
        if (this.state == 8) return;
        if (this.state == 3) return;

        if (kind != 6) {
            GameCanvas.playSound(11);
        }

        this.hp -= damage;

        if (this.attacker != null && this.attacker.linked == player
                && this.attacker.type != 28) {
            GameCanvas.itemsCollected++;
        }

        if ((direction & 1) == 0) {
            this.flags |= 1;
        } else {
            this.flags &= ~1;
        }

        if (this.hp <= 0) {
            // Death — select fall animation based on hit type
            if (kind == 5) {
                this.startAction(54, 2, false);
            } else if (kind == 6) {
                this.startAction(54, 2, false);
            } else if (kind == 7) {
                this.startAction(58, 2, false);
            } else if (kind == 4) {
                this.startAction(58, 2, false);
            } else if (kind == 9) {
                this.enterState(51, 2);
            } else if (kind == 8) {
                this.startAction(58, 2, false);
            } else if (kind == 0) {
                this.startAction(58, 2, false);
            } else {
                this.state = 2;
            }

            this.flags |= 0x40000000;

            // Clean up linked spawner
            if (this.linked != null && (this.linked.type == 17420 || this.linked.type == 17421)) {
                this.linked.linked = null;
            }
            return;
        }

        if (kind == 8) {
            this.vars[14] = 51;
            this.state = 11;
            this.setAnimation(0);
            return;
        }

        if (this.state == 0) return;

        // Flinch/react to hit
        if ((this.flags & 0x20000) == 0) {
            this.setAnimation(5);
        }

        if (this.state == 7) {
            this.subState = 0;
            this.vars[14] = 1;
        } else {
            this.state = 6;
            this.vars[14] = 1;
        }
    }

    // Reaction to the player standing close: 0 none, 1 push the player back,
    // 2 move this actor aside, 3 only clear the move flags.
    private int classifyPlayerAction() {
        if (player.state == 2) return 0;

        int playerAnim = player.animIndex;
        if (playerAnim != 28 && playerAnim != 26 && playerAnim != 27
                && player.state != 12 && player.state != 11
                && playerAnim != 21 && playerAnim != 23 && playerAnim != 25
                && playerAnim != 47 && playerAnim != 22
                && playerAnim != 17 && playerAnim != 18) {

            if (this.state != 2 && this.state != 4) {

                if (!slowMotion && !GameCanvas.cameraLocked
                        || player.x >= -camera.x + 8192 && player.x <= -camera.x + 47616 - 8192
                        || this.state == 8 && !this.isAnimationDone()) {
                    if (this.state == 3 && this.hp <= 0) return 0;
                    if (this.state == 8 && !this.isAnimationDone()) return 0;

                    if (this.state == 7 && this.subState == 7) {
                        if (player.animIndex == 9) return 3;
                        return 2;
                    }

                    if (playerAnim != 39 && playerAnim != 40 && playerAnim != 41
                            && playerAnim != 42 && playerAnim != 43
                            && playerAnim != 14 && playerAnim != 44
                            && playerAnim != 45 && playerAnim != 46
                            && playerAnim != 15) {
                        return 1;
                    }
                    return 2;
                }
                return 2;
            }
            return 0;
        }

        return 0;
    }

    private void fireCooldownReset() {
        if (this.vars[22] > 0) {
            GameCanvas.handleCommand(this.vars[22] + 100, 1);
            this.vars[22] = 0;
        }
    }

    /** Spawner AI for enemy generators. */
    private void updateSpawner() {
        if (this.state == 3) {
            // Spawn minion
            if (this.hp > 0 && (this.linked == null || this.linked.state == 2)) {
                this.consumeSpawnSlot();
                if (this.linked != null && this.linked.state == 2) {
                    this.linked.retire(true);
                }

                this.enterState(12, 1);
                this.timer = this.vars[10] % 1000;

                if ((this.vars[4] & 1) != 0) {
                    this.linked = GameCanvas.spawnActor(19211, 1, this.vars[1], this.y >> 8, this.vars);
                } else {
                    this.linked = GameCanvas.spawnActor(19211, 1, this.vars[0], this.y >> 8, this.vars);
                }

                this.linked.linked = this;
                this.linked.timer = 6;
                if (this.vars[12] == 0 && this.vars[11] > 0) {
                    this.vars[12] = this.vars[11];
                }
                --this.hp;
            }
        } else if (this.state == 1) {
            this.setAnimation(10);

            if (this.hp > 0) {
                if (this.timer < 0 && this.hp < this.vars[9]
                        && (this.linked == null || this.linked.state == 2)) {
                    this.consumeSpawnSlot();
                    this.enterState(11, 3);
                }
                if (this.vars[12] > 1) {
                    --this.vars[12];
                } else {
                    if (this.vars[12] == 1) {
                        this.hp = 0;
                    }
                }
            }
        }
    }

    // Start spawn when: cooldown expired AND below max AND (no child OR child dead)
    private void updateSpawnerSecondary() {
        if (this.state == 3) {
            if (this.hp > 0 && (this.linked == null || this.linked.state == 2)) {
                this.consumeSpawnSlot();
                if (this.linked != null && this.linked.state == 2) {
                    this.linked.retire(true);
                }

                this.state = 1;
                this.timer = this.vars[10] % 1000; // cooldown

                int savedSpriteIdx = this.vars[5];
                if (this.hp == 1 && this.vars[9] == 3) {
                    this.vars[5] = 2;
                }

                // Spawns appear 16 to 31 pixels inside the left or right edge of a 186-pixel span
                // starting at GameCanvas.cameraLockX. Example: with cameraLockX at pixel 1000, that is
                // 1016..1031 or 1155..1170.
                if ((this.vars[4] & 1) == 0) {
                    this.linked = GameCanvas.spawnActor(19211, 1,
                            (GameCanvas.cameraLockX >> 8) + 16 + (GameCanvas.nextRandom() & 0xF),
                            this.y >> 8, this.vars);
                } else {
                    this.linked = GameCanvas.spawnActor(19211, 1,
                            (GameCanvas.cameraLockX >> 8) + 186 - 16 - (GameCanvas.nextRandom() & 0xF),
                            this.y >> 8, this.vars);
                }

                this.vars[5] = savedSpriteIdx;
                this.linked.linked = this;
                this.linked.state = 8;
                this.linked.y = this.y;
                this.linked.snapToGround();
                this.linked.setAnimation(59);
                this.linked.vars[13] = 25600;
                this.linked.vars[17] = 0;

                if (this.linked.vars[12] == 2) {
                    this.linked.vars[16] = 4 + this.vars[6];
                } else {
                    this.linked.vars[16] = 8 + this.vars[6];
                }

                --this.hp;
            }
        } else if (this.state == 1 && this.hp > 0) {
            if (this.timer < 0 && this.hp < this.vars[9]
                    && (this.linked == null || this.linked.state == 2)) {
                this.consumeSpawnSlot();
                this.state = 3;
            }
        }
    }

    // Push the shared timer past 6 while it is in the range 0..5
    private void consumeSpawnSlot() {
        if (this.hasFlag(4) && GameCanvas.timer >= 0 && GameCanvas.timer < 6) {
            GameCanvas.timer += 6;
        }
    }

    /** Spawner of type 14 actors. */
    private void updateTurret() {
        if (this.state == 2) {
            if (this.hp > 0 && this.timer < 0) {
                --this.hp;
                this.linked = new Actor(14, 1, this.x >> 8, this.y >> 8, null);
                this.timer = this.vars[2];
            }
        } else if (this.state == 1) {
            if (this.hp > 0 && this.timer < 0
                    && this.hp < this.vars[0]) {
                this.state = 2;
            }
        }
    }

    /** Player update — dispatches by state. */
    private void updatePlayer() {
        if (this.state != 11 && this.state != 7 && this.state != 8 && this.state != 15) {
            this.vars[21] = 0;
        }

        if (fireCooldown > 0) --fireCooldown;
        if (spawnCooldown > 0) --spawnCooldown;

        clearTimer(true);
        if (slowMotion) clearSlowMotion();

        // Camera lock ends when no spawner-linked enemy is near and the timer has run out
        if (GameCanvas.cameraLocked) {
            // The lock ends only when neither nearest enemy comes from a spawner and GameCanvas.timer
            // is at or below 0.
            Actor linkedRight = nearestRight;
            if (linkedRight == null || linkedRight.linked == null
                    || (linkedRight.linked.type != 17421 && linkedRight.linked.type != 17420)) {
                Actor linkedLeft = nearestLeft;
                if (linkedLeft == null || linkedLeft.linked == null
                        || (linkedLeft.linked.type != 17421 && linkedLeft.linked.type != 17420)) {
                    if (GameCanvas.timer <= 0) {
                        GameCanvas.cameraLocked = false;
                        GameCanvas.unlockedCountSeen = 3;
                    }
                }
            }
        }

        this.flags |= 0xC2008000;

        if (this.state == 4 || this.state == 11 || this.state == 12 || this.vars[22] == 1) {
            this.flags &= ~0x18000;
        }

        if (this.animIndex == 47) {
            this.flags |= 0x10000;
        }

        if (this.animIndex == 5) {
            if (((GameCanvas.keysPressed & 2304) != 0
                    || (GameCanvas.keysHeld & 2304) != 0)
                    && this.animIndex == 5) {
                this.flags |= 0x20000;
                this.setAnimation(2);
            }
            if (!this.isAnimationDone()) return;
        }

        if (this.state != 2 && this.state != 4
                && this.animIndex != 73 && this.animIndex != 33
                && this.animIndex != 33 && this.animIndex != 47) {
            if (this.hp <= 0 || (this.y >> 12) - 3 >= GameCanvas.mapHeight) {
                this.hp = 0;
                this.startAction(73, 2, false);
            }
        }

        switch (this.state) {
            case 1:
                this.updateIdleAi();
                return;
            case 2:
                this.updateStandby();
                return;
            case 3:
                this.updateAction();
                break;
            case 4:
                this.updateFallDown();
                return;
            case 5:
                this.updateCharging();
                return;
            case 6:
                this.updateRetreat();
                return;
            case 7:
                this.updateRun();
                return;
            case 8:
                this.updateCornered();
                return;
            case 9:
                this.updateClimbState();
                return;
            case 10:
                this.updateStartMove();
                return;
            case 11:
                this.updateMissile();
                return;
            case 12:
                this.updateJump();
                return;
            case 15:
                this.updateAttackCombo();
                return;
            default:
                break;
        }
    }

    private boolean chooseSlot() {
        boolean found = false;
        int current = this.vars[5];
        while (!found) {
            current <<= 1;
            if (current > 4) current = 1;
            if ((this.vars[6] & current) == 0
                    || (current == 2 && this.vars[13] <= 0)
                    || (current == 4 && this.vars[14] <= 0)) continue;
            GameCanvas.dirtyFlags |= 0xFFFF0000;
            this.vars[5] = current;
            found = true;
        }
        return found;
    }

    private boolean tryGrabNearby() {
        if (nearestLeft != null && GameCanvas.abs(this.x - nearestLeft.x) <= 3 * 4096) return false;
        if (nearestRight != null && GameCanvas.abs(this.x - nearestRight.x) <= 3 * 4096) return false;
        for (int i = 0; i < GameCanvas.effectCount; i++) {
            Actor obj = GameCanvas.effectObjects[i];
            if (!obj.hasFlag(4) || GameCanvas.abs(this.y - obj.y) >= 2048 * 2) continue;
            if (obj.state != 0) continue;
            boolean facingLeft = (this.flags & 1) == 0;
            boolean withinLeft = this.x < obj.x && obj.x < this.x + 3 * 4096;
            boolean withinRight = (this.flags & 1) != 0;
            boolean inRangeRight = this.x > obj.x && obj.x > this.x - 3 * 4096;
            if (facingLeft && withinLeft || withinRight && inRangeRight) {
                this.startAction(50, this.state, false);
                obj.attacker = null;
                obj.hit(9, this.flags ^ 1, 7);
                return true;
            }
        }
        return false;
    }

    private boolean updateAiCombat() {
        if (this.tryGrabNearby()) return true;

        // Find nearest type 14 actor within kick range
        Actor enemy = null;
        for (int bi = 0; bi < GameCanvas.activeBucketCount - 1; bi++) {
            byte b = GameCanvas.activeBuckets[bi];
            for (int i = 0; i < GameCanvas.bucketCounts[b]; i++) {
                Actor other = GameCanvas.actorBuckets[b][i];
                if (other.type != 14
                        || other.state == 3
                        || this.y <= other.y
                        || other.y <= this.y - 4096 * 4
                        || (this.isAhead(other)
                        ? GameCanvas.abs(this.x - other.x) >= 16384
                        : GameCanvas.abs(this.x - other.x) >= 4096))
                    continue;
                if (enemy == null || GameCanvas.abs(other.x - this.x) < GameCanvas.abs(enemy.x - this.x)) {
                    enemy = other;
                }
            }
        }

        if (enemy != null) {
            // Check that nothing lies in between
            int ex = enemy.x >> 12;
            int px = this.x >> 12;
            int ey = enemy.y >> 12;
            if (px < ex) {
                int tmp = ex; ex = px; px = tmp;
            }
            boolean clear = true;
            for (int tx = ex; tx <= px; tx++) {
                if (isBlockingTile(tileAt(tx, ey))) {
                    clear = false;
                    break;
                }
            }
            for (int ei = 0; ei < GameCanvas.effectCount && clear; ei++) {
                Actor other = GameCanvas.effectObjects[ei];
                if (((other.x - this.x >> 4) * (other.x - enemy.x >> 4)) < 0
                        && GameCanvas.abs(other.y - this.y) < 4096) {
                    clear = false;
                }
            }
            for (int bi = 0; bi < GameCanvas.bulletCount && clear; bi++) {
                Actor other = GameCanvas.bulletObjects[bi];
                if (((other.x - this.x >> 4) * (other.x - enemy.x >> 4)) < 0
                        && GameCanvas.abs(other.y - this.y) < 4096) {
                    clear = false;
                }
            }
            if (clear) {
                enemy.state = 6;
                if (this.x < enemy.x) {
                    enemy.flags &= ~1;
                    this.flags &= ~1;
                } else {
                    enemy.flags |= 1;
                    this.flags |= 1;
                }
                enemy.vars[5] = 512;
                enemy.vars[4] = 4096;
                enemy.timer = 2;
                this.enterState(48, this.state);
                return true;
            }
        }

        // Close combat with the enemy in front
        if (nearestRight != null && GameCanvas.abs(this.x - nearestRight.x) <= 3 * 4096
                && nearestRight.state != 0) {
            if (nearestRight.isAhead(this)) {
                this.flags &= ~0x20000;
                if (nearestRight.state == 7 && nearestRight.subState == 5) {
                    if (nearestRight.frame <= 4) {
                        if ((abilityFlags & 2) != 0) {
                            this.enterState(35, this.state);
                            nearestRight.startAction(61, 2, false);
                        } else {
                            if (canStandAt(nearestRight.x - ((this.flags & 1) == 0 ? 3 * 4096 : -3 * 4096), this.y)) {
                                this.x = nearestRight.x - ((this.flags & 1) == 0 ? 3 * 4096 : -3 * 4096);
                            } else if (canStandAt(this.x + ((this.flags & 1) == 0 ? 3 * 4096 : -3 * 4096), nearestRight.y)) {
                                nearestRight.x = this.x + ((this.flags & 1) == 0 ? 3 * 4096 : -3 * 4096);
                            }
                            this.enterState(26, this.state);
                            nearestRight.startAction(54, 2, true);
                        }
                    }
                } else {
                    if (canStandAt(nearestRight.x - ((this.flags & 1) == 0 ? 3 * 4096 : -3 * 4096), this.y)) {
                        this.x = nearestRight.x - ((this.flags & 1) == 0 ? 3 * 4096 : -3 * 4096);
                    } else if (canStandAt(this.x + ((this.flags & 1) == 0 ? 3 * 4096 : -3 * 4096), nearestRight.y)) {
                        nearestRight.x = this.x + ((this.flags & 1) == 0 ? 3 * 4096 : -3 * 4096);
                    }
                    this.enterState(26, this.state);
                    nearestRight.startAction(54, 2, true);
                }
            } else {
                this.flags &= ~0x20000;
                if (canStandAt(nearestRight.x - ((this.flags & 1) == 0 ? 8704 : -8704), this.y)) {
                    this.x = nearestRight.x - ((this.flags & 1) == 0 ? 8704 : -8704);
                } else {
                    nearestRight.x = this.x + ((this.flags & 1) == 0 ? 8704 : -8704);
                }
                if (nearestRight.state != 11) {
                    this.enterState(27, this.state);
                    if (nearestRight.isAhead(this)) {
                        nearestRight.flags ^= 1;
                    }
                    nearestRight.startAction(56, 2, true);
                }
            }
            return true;
        }

        if (nearestRight == null || nearestRight.state == 2 || !nearestRight.hasFlag(4)) {
            // Check player bounding box against pickups
            int[] pBounds = this.getBounds();
            for (int i = 0; i < GameCanvas.pickupCount; i++) {
                Actor item = GameCanvas.pickupObjects[i];
                if (item.state == 1 && rectsOverlap(pBounds, item.bounds)) {
                    this.linked = item;
                    this.enterState(19, 1);
                    return true;
                }
            }

            for (int bi = 0; bi < GameCanvas.activeBucketCount - 1; bi++) {
                byte b = GameCanvas.activeBuckets[bi];
                for (int i = 0; i < GameCanvas.bucketCounts[b]; i++) {
                    Actor other = GameCanvas.actorBuckets[b][i];
                    if (other.type == 1040 && other.state == 0
                            && rectsOverlap(pBounds, other.bounds)
                            && other.subState != 5) {
                        this.enterState(38, 1);
                        other.setAnimation(2);
                        other.state = 1;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void startAttack() {
        if (this.updateAiCombat()) {
            if (this.animIndex != 48 && this.animIndex != 19
                    && this.animIndex != 38 && this.animIndex != 50) {
                GameCanvas.comboCount++;
                GameCanvas.itemsCollected++;
                GameCanvas.itemCount++;
            }
            return;
        }

        boolean crouching = (this.flags & 0x20000) != 0;

        if (this.state == 15) {
            this.vars[21]++;
        } else {
            this.vars[21] = 0;
        }

        if (crouching && !this.isGroundClear(true)) return;

        int anim;
        if (this.vars[5] == 4) {
            anim = crouching ? 2 : 0;
        } else {
            anim = 4;
        }
        this.setAnimation(anim);

        // choose weapon based on remaining ammo
        if (this.vars[5] == 1) {
            this.timer = 2;
            this.state = 15;
        } else if (this.vars[5] == 2 && this.vars[13] > 0) {
            this.timer = 10;
            this.state = 15;
        } else if (this.vars[5] == 4 && this.vars[14] > 0) {
            this.timer = 8;
            this.state = 15;
        } else {
            this.state = 1;
        }

        this.vars[24] = 1;
    }

    private void updateAttackCombo() {
        int anim;
        boolean crouching = (this.flags & 0x20000) != 0;

        if (this.updateCombatTransitions()) return;

        if (this.vars[24] == 1) {
            if (this.vars[5] == 4) {
                for (int i = 0; i < GameCanvas.bulletCount; i++) {
                    Actor bullet = GameCanvas.bulletObjects[i];
                    if (bullet.state != 4 && player.isAhead(bullet)
                            && GameCanvas.abs(this.x - bullet.x) < 2 * 4096
                            && GameCanvas.abs(this.y - bullet.y) < 2048 * 2) {
                        this.state = 1;
                        this.setAnimation(0);
                        return;
                    }
                }
                anim = crouching ? 36 : 36;
            } else if (this.vars[5] == 2) {
                if (crouching && this.isGroundClear(true)) anim = 49;
                else if (!crouching) anim = 49;
                else anim = -1;
            } else {
                if (crouching && this.isGroundClear(true)) anim = 3;
                else if (!crouching) anim = 3;
                else anim = -1;
            }
            this.setAnimation(anim);

            if (this.frame == 3 && this.subFrame == 0 && this.vars[5] == 4) {
                // Throw grenade
                if (crouching && !this.isGroundClear(true)) return;
                int[] p = {(this.flags & 1) != 0 ? -1536 : 1536, -1536, 0, 512};
                Actor a = GameCanvas.spawnActor(28, 7,
                        (this.x >> 8) + ((this.flags & 1) != 0 ? -32 : 32),
                        (this.y >> 8) - 48 + 7, p);
                this.vars[24] = 0;
                GameCanvas.itemCount++;
                a.linked = this;
                a.flags |= this.flags & 1;
                GameCanvas.focusActor = a;
                --this.vars[14];
                if (this.vars[14] <= 0) {
                    if ((this.vars[6] & 2) != 0 && this.vars[13] > 0) {
                        this.vars[5] = 2;
                    } else {
                        this.vars[5] = 1;
                    }
                }
                GameCanvas.dirtyFlags |= 0xFFFF0000;
            } else if (this.frame == 0 && this.subFrame == 0 && this.vars[5] == 1) {
                // Direct shot
                if (crouching && !this.isGroundClear(true)) return;
                GameCanvas.playSound(12);
                int fy = this.y >> 8;
                fy = crouching ? fy - 27 : fy - 28;
                int fx = this.x >> 8;
                fx = (this.flags & 1) != 0 ? fx + 12 : fx - 12;
                fx = this.findGroundX(fx, fy);
                int[] p = {(this.flags & 1) != 0 ? -9216 : 9216, 0, 0, 0, 0, 0, 0};
                p[4] = 0;
                Actor a = GameCanvas.spawnActor(7, 7, fx, fy, p);
                this.vars[24] = 0;
                GameCanvas.itemCount++;
                a.flags |= this.flags & 1;
                a.linked = this;
                a.update();
            } else if (this.frame == 0 && this.subFrame == 0 && this.vars[5] == 2) {
                // Instant shot across the screen
                if (crouching && !this.isGroundClear(true)) return;
                GameCanvas.playSound(13);
                --this.vars[13];
                if (this.vars[13] == 0) {
                    this.vars[5] = 1;
                }
                GameCanvas.dirtyFlags |= 0xFFFF0000;

                // Muzzle effect
                int[] p = {31, this.flags & 1, 1000};
                new Actor(9, 0, this.x >> 8, (this.y >> 8) + 7, p);

                GameCanvas.itemCount++;
                this.vars[24] = 0;

                // Find the nearest target on the shot line
                Actor target = null;
                int targetDist = 0;
                scratchRect[1] = this.y;
                if (crouching) {
                    scratchRect[1] -= 6912; // 27*256
                } else {
                    scratchRect[1] -= 7168; // 28*256
                }
                scratchRect[3] = scratchRect[1];
                scratchRect[0] = -camera.x;
                scratchRect[2] = -camera.x + 186 * 256;

                for (int bi = 0; bi < GameCanvas.activeBucketCount - 1; bi++) {
                    byte b = GameCanvas.activeBuckets[bi];
                    for (int i = 0; i < GameCanvas.bucketCounts[b]; i++) {
                        Actor other = GameCanvas.actorBuckets[b][i];
                        boolean ok = other.type == 19211
                                || other.type == 14
                                || other.type == 1047 && (other.type != 1047 || this.linked == null || this.linked.type != 19211)
                                || other.type == 1045 && other.state == 0
                                || other.type == 1046 && other.state == 0;
                        if (!ok) continue;
                        if (other.type == 19211 && (other.state == 2 || other.state == 11 || other.state == 3)) continue;
                        if (((other.flags & 0x40000000) == 0 && !other.hasFlag(1))
                                || ((this.flags & 1) == 0 ? !(other.x > this.x) : !(other.x < this.x))) continue;

                        other.getBounds();
                        scratchRect2[0] = other.bounds[0];
                        scratchRect2[1] = other.bounds[1];
                        scratchRect2[2] = other.bounds[2];
                        scratchRect2[3] = other.bounds[3];

                        if (other.type == 19211) {
                            scratchRect2[0] = other.x - 7 * 256; // 1792
                            scratchRect2[2] = other.x + 7 * 256;
                        }

                        if (rectsOverlap(scratchRect, scratchRect2)) {
                            if (target == null
                                    || GameCanvas.abs(other.x - this.x) < targetDist) {
                                target = other;
                                targetDist = GameCanvas.abs(other.x - this.x);
                            }
                        }
                    }
                }

                if (target != null) {
                    target.hit(10, this.flags & 1, 5);
                }
            }
        }

        if (this.isAnimationDone()) {
            if (this.vars[5] == 4 && this.vars[14] <= 0) {
                this.vars[5] = 1;
                GameCanvas.dirtyFlags |= 0xFFFF0000;
            } else if (this.vars[5] == 2 && this.vars[13] <= 0) {
                this.vars[5] = 1;
                GameCanvas.dirtyFlags |= 0xFFFF0000;
            }
            this.state = 1;
        }
    }

    private void updateIdleAi() {
        if (this.updateLanding(true)) return;
        if ((this.flags & 0x20000) == 0 && !this.isGroundClear(true)) {
            this.flags |= 0x20000;
        }
        if ((this.flags & 0x20000) == 0) {
            this.setAnimation(0);
        } else {
            this.setAnimation(2);
        }
        this.updateCombatTransitions();
    }

    private boolean updateCombatTransitions() {
        boolean crouching = (this.flags & 0x20000) != 0;
        boolean attackPressed = (GameCanvas.keysPressed & 16416) != 0; // attack button
        boolean switchPressed = (GameCanvas.keysPressed & 262144) != 0; // weapon switch
        boolean upHeld = (GameCanvas.keysHeld & 1028) != 0;
        boolean downHeld = (GameCanvas.keysHeld & 2304) != 0;
        boolean forwardPressed = this.isForwardPressed();
        boolean backPressed = this.isBackPressed();
        boolean upForwardHeld = isUpForwardHeld(GameCanvas.keysHeld, this.flags);
        boolean upBackHeld = isUpForwardHeld(GameCanvas.keysHeld, this.flags ^ 1);
        boolean downForwardHeld = isDownForwardHeld(GameCanvas.keysHeld, this.flags);
        boolean downBackHeld = isDownForwardHeld(GameCanvas.keysHeld, this.flags ^ 1);

        if (attackPressed) {
            if (this.timer <= 0) {
                this.startAttack();
                return true;
            }
        } else if (switchPressed) {
            if (this.chooseSlot()) return true;
        } else {
            if (downForwardHeld) {
                this.flags |= 0x20000;
                if (this.tryChangeDirection()) return true;
                if (this.updateLanding(this.isAnimationDone())) return true;
                this.state = 8;
                return true;
            }
            if (downBackHeld) {
                this.flags ^= 1;
                this.flags |= 0x20000;
                if (this.tryChangeDirection()) return true;
                if (this.updateLanding(this.isAnimationDone())) return true;
                this.state = 8;
                return true;
            }
            if (backPressed) {
                if (nearestLeft != null
                        && GameCanvas.abs(this.x - nearestLeft.x) <= 3 * 4096
                        && nearestLeft.state != 0
                        && nearestLeft.isAhead(this)
                        && (abilityFlags & 4) != 0) {
                    nearestLeft.x = this.x + ((this.flags & 1) != 0 ? 2 * 4096 + 512 * 4 : -2 * 4096 - 512 * 4);
                    this.flags &= ~0x20000;
                    this.enterState(28, 1);
                    nearestLeft.startAction(55, 2, false);
                    GameCanvas.comboCount++;
                    GameCanvas.itemsCollected++;
                    GameCanvas.itemCount++;
                    return true;
                }
                this.flags ^= 1;
                if (crouching) {
                    this.enterState(2, this.state);
                } else {
                    this.setAnimation(0);
                    this.state = 1;
                }
                return true;
            }
            if (!crouching) {
                if (upForwardHeld) {
                    this.updateGrabAndAttack();
                    return true;
                }
                if (upBackHeld) {
                    this.flags ^= 1;
                    this.updateGrabAndAttack();
                    return true;
                }
                if (downHeld) {
                    this.flags |= 0x20000;
                    this.state = 1;
                    this.setAnimation(2);
                    return true;
                }
                if (forwardPressed) {
                    this.state = 5;
                    this.vars[11] = 12;
                    this.subState = 0;
                    return true;
                }
            } else if (upHeld) {
                if (this.isGroundClear(true)) {
                    this.flags &= ~0x20000;
                    this.setAnimation(0);
                    this.state = 1;
                    return true;
                }
            } else if (upForwardHeld) {
                if (this.isGroundClear(true)) {
                    this.flags &= ~0x20000;
                    this.updateGrabAndAttack();
                    return true;
                }
            } else if (upBackHeld) {
                if (this.isGroundClear(true)) {
                    this.flags &= ~0x20000;
                    this.flags ^= 1;
                    this.updateGrabAndAttack();
                    return true;
                }
            } else if (downHeld) {
                if (this.tryClimbLedge()) return true;
                if (this.state == 15) {
                    this.flags |= 0x20000;
                    this.state = 1;
                    this.setAnimation(2);
                    return true;
                }
            } else if (forwardPressed) {
                this.state = 7;
                return true;
            }
        }
        return false;
    }

    private boolean tryClimbLedge() {
        int tx = x + 2048 >> 12;
        int ty = y >> 12;
        if (tryLedgeDrop(tx, tx - 1, tx + ((flags & 1) == 0 ? 1 : -2), ty)) {
            if (animIndex == 15) {
                flags ^= 1;
            }
            return true;
        }
        if (tryLedgeDrop(tx, tx - 1, tx + ((flags & 1) == 0 ? -2 : 1), ty)) {
            if (animIndex != 15) {
                flags ^= 1;
            }
            return true;
        }
        if (!GameCanvas.cameraLocked) {
            if (isPlatformTile(tileAt(tx, ty + 1))) {
                x = (tx << 12) + 2048;
                enterState(21, 12);
                return true;
            }
            if (isPlatformTile(tileAt(tx - 1, ty + 1))) {
                x = (tx << 12) - 2048;
                enterState(21, 12);
                return true;
            }
        }
        return false;
    }

    // Drop down from a ledge at column edgeX, landing 2 to 4 tiles lower or hanging
    private boolean tryLedgeDrop(int tx, int standX, int edgeX, int ty) {
        if (!isWallTile(tileAt(standX, ty + 1))) return false;
        if (isWallTile(tileAt(edgeX, ty))) return false;
        if (isWallTile(tileAt(edgeX, ty + 1))) return false;
        if (standX >= 0 && standX < GameCanvas.mapWidth && edgeX >= 0 && edgeX < GameCanvas.mapWidth) {
            if (isWallTile(tileAt(edgeX, ty + 2))) {
                setAnimation(0);
                if ((flags & 1) == 0) {
                    x = edgeX << 12;
                } else {
                    x = (edgeX << 12) + 4096;
                }
                flags &= ~0x20000;
                enterState(44, 1);
                return true;
            }
            if (isWallTile(tileAt(edgeX, ty + 3))) {
                if ((flags & 1) == 0) {
                    x = edgeX << 12;
                } else {
                    x = (edgeX << 12) + 4096;
                }
                flags &= ~0x20000;
                enterState(45, 1);
                return true;
            }
            if (isWallTile(tileAt(edgeX, ty + 4))) {
                if ((flags & 1) == 0) {
                    x = edgeX << 12;
                } else {
                    x = (edgeX << 12) + 4096;
                }
                flags &= ~0x20000;
                enterState(46, 1);
                return true;
            }
            x = tx << 12;
            enterState(15, 10);
            flags &= ~0x20000;
            return true;
        }
        return false;
    }

    private void startStepUp(int height) {
        enterState(39 + height - 1, 1);
    }

    private void startHighClimb(int height) {
        enterState(42 + height - 4, 10);
        flags &= ~0x20000;
    }

    private int checkStepAhead() {
        int tx = x + 2048 >> 12;
        int aheadX = tx + ((flags & 1) == 0 ? 1 : -2);
        int ty = y >> 12;
        int wallBits = 0;
        for (int i = 0; i < 3; i++) {
            if (isBlockingTile(tileAt(aheadX, ty - i))) {
                wallBits |= 1 << i;
            }
        }
        if (wallBits == 0) {
            if (isWallTile(tileAt(aheadX, ty + 1))) {
                vars[12] = 0;
                return 0;
            }
            if (vars[12] < 1) {
                setAnimation(20);
                vars[11] = 20;
                state = 5;
                vars[12]++;
            } else {
                vars[12] = 0;
                x = tx << 12;
                if (!tryClimbLedge()) {
                    flags &= 0xFDFFFFFF;
                }
            }
            return 1;
        }
        x = tx << 12;
        if (y != vars[3]) {
            state = 1;
            flags &= 0xFDFFFFFF;
        } else {
            enterState(20, 1);
        }
        return 6;
    }

    private void updateCharging() {
        if ((GameCanvas.keysHeld & 0x4020) != 0) {
            startAttack();
            return;
        }
        setAnimation(vars[11]);
        if (animIndex == 12 && checkStepAhead() != 0) {
            return;
        }
        if (updateLanding(isAnimationDone())) {
            return;
        }
        if (animIndex != 20 && isForwardHeld()) {
            state = 6;
            subState = 0;
            updateRetreat();
            return;
        }
        if (isAnimationDone()) {
            state = 1;
        }
    }

    private void updateRetreat() {
        if ((GameCanvas.keysHeld & 0x4020) != 0) {
            startAttack();
            return;
        }
        if (isUpForwardHeld(GameCanvas.keysHeld, flags)) {
            updateGrabAndAttack();
            return;
        }
        setAnimation(1);
        if (checkStepAhead() != 0) {
            return;
        }
        if (updateLanding(isAnimationDone())) {
            return;
        }
        if (!isForwardHeld()) {
            setAnimation(0);
            state = 1;
        }
    }

    private boolean tryChangeDirection() {
        int tx = x + 2048 >> 12;
        int aheadX = tx + ((flags & 1) == 0 ? 1 : -2);
        int ty = y >> 12;
        if (!isBlockingTile(tileAt(aheadX, ty)) && !isBlockingTile(tileAt(aheadX, ty - 1))) {
            return false;
        }
        if (!isBlockingTile(tileAt(tx, ty))) {
            x = tx << 12;
        }
        enterState(2, 1);
        return true;
    }

    private void updateRun() {
        setAnimation(10);
        if (tryChangeDirection()) {
            return;
        }
        if (updateLanding(isAnimationDone())) {
            return;
        }
        if (isForwardHeld()) {
            vars[21]++;
            if (vars[21] >= 4) {
                state = 8;
                return;
            }
        } else {
            vars[21] = 0;
            if (isAnimationDone()) {
                state = 1;
            }
        }
    }

    private void updateCornered() {
        setAnimation(9);
        if (tryChangeDirection()) {
            return;
        }
        if (updateLanding(isAnimationDone())) {
            return;
        }
        if (isAnimationDone()) {
            state = 1;
        }
    }

    private void updateFallDown() {
        flags &= 0xDFFFFFFF;
        if (animIndex != 11) {
            setAnimation(17);
        }
        int speed = vars[4];
        y += speed + 256;
        int nextSpeed;
        if ((nextSpeed = speed + 512) > 3072) {
            nextSpeed = 3072;
        }
        vars[4] = nextSpeed;
        int tx = x + 2048 >> 12;
        int ty;
        if ((ty = y >> 12) - 3 >= GameCanvas.mapHeight) {
            hp = 0;
            setAnimation(11);
            state = 2;
            return;
        }
        boolean solidLeft = isWallTile(tileAt(tx - 1, ty));
        boolean solidRight = isWallTile(tileAt(tx, ty));
        if (solidLeft && solidRight) {
            snapToGround();
            updateWaiting();
            return;
        }
        if (!GameCanvas.cameraLocked) {
            // Catch a ladder while falling
            if ((isPlatformTile(tileAt(tx, ty)) || isPlatformTile(tileAt(tx, ty - 1))) && isPlatformTile(tileAt(tx, ty - 2)) && isPlatformTile(tileAt(tx, ty - 3))) {
                x = (tx << 12) + 2048;
                setAnimation(22);
                state = 11;
                flags |= 0x20000000;
                return;
            }
            if ((isPlatformTile(tileAt(tx - 1, ty)) || isPlatformTile(tileAt(tx - 1, ty - 1))) && isPlatformTile(tileAt(tx - 1, ty - 2)) && isPlatformTile(tileAt(tx - 1, ty - 3))) {
                x = (tx << 12) - 2048;
                setAnimation(22);
                state = 11;
                flags |= 0x20000000;
                return;
            }
        }
        if (hp <= 0 && (solidLeft || solidRight)) {
            state = 2;
            return;
        }
        boolean blockedLeft = isBlockingTile(tileAt(tx - 1, ty));
        boolean blockedRight = isBlockingTile(tileAt(tx, ty));
        if (blockedLeft) {
            tx++;
            x = tx << 12;
        }
        if (blockedRight) {
            tx--;
            x = tx << 12;
        }
        if (y - vars[3] > 24576) {
            return;
        }
        // Grab a ledge near the falling position
        int offset = 999;
        if ((flags & 1) != 0) {
            if (isClearEdge(tx - 1, tx - 0, ty - 2, ty - 3)) {
                offset = 1;
            } else if (isClearEdge(tx - 2, tx - 1, ty - 2, ty - 3)) {
                offset = 0;
            } else if (isClearEdge(tx - 3, tx - 2, ty - 2, ty - 3)) {
                offset = -1;
            }
        } else if (isClearEdge(tx + 0, tx - 1, ty - 2, ty - 3)) {
            offset = -1;
        } else if (isClearEdge(tx + 1, tx + 0, ty - 2, ty - 3)) {
            offset = 0;
        } else if (isClearEdge(tx + 2, tx + 1, ty - 2, ty - 3)) {
            offset = 1;
        }
        if (offset != 999) {
            x = tx + offset << 12;
            y = (ty + 1 << 12) + 3840;
            flags &= ~0x20000;
            state = 10;
            setAnimation(13);
        }
    }

    private void updateAction() {
        flags |= 0x40000000;
        flags |= 0x8000;
        flags &= 0xDFFFFFFF;
        setAnimationSafe(animIndex);
        int tx = x + 2048 >> 12;
        int ty = y >> 12;
        if (animIndex != 47) {
            if (!isBlockingTile(tileAt(tx, ty + 1)) && !isPlatformTile(tileAt(tx, ty + 1))
                    || !isBlockingTile(tileAt(tx - 1, ty + 1)) && !isPlatformTile(tileAt(tx - 1, ty + 1))) {
                int speed = vars[4];
                y += speed + 256;
                int nextSpeed;
                if ((nextSpeed = speed + 512) > 3072) {
                    nextSpeed = 3072;
                }
                vars[4] = nextSpeed;
                if ((ty = y >> 12) - 3 >= GameCanvas.mapHeight) {
                    hp = 0;
                    GameCanvas.dirtyFlags |= 0xFFFF0000;
                    setAnimation(11);
                    state = 2;
                    return;
                }
                boolean solidLeft = isWallTile(tileAt(tx - 1, ty));
                boolean solidRight = isWallTile(tileAt(tx, ty));
                if (solidLeft && solidRight) {
                    snapToGround();
                    int fall = y - vars[3] >> 12;
                    if (ty - 3 < GameCanvas.mapHeight && fall <= 9) {
                        state = subState;
                        return;
                    }
                    hp = 0;
                    GameCanvas.dirtyFlags |= 0xFFFF0000;
                    setAnimation(11);
                    state = 2;
                    return;
                }
                if (hp <= 0 && (solidLeft || solidRight)) {
                    state = 2;
                    return;
                }
                if (solidLeft) {
                    tx++;
                    x = tx << 12;
                }
                if (solidRight) {
                    tx--;
                    x = tx << 12;
                }
                if (y - vars[3] > 24576) {
                    state = 4;
                    return;
                }
            } else {
                snapToGround();
            }
        } else if (animIndex == 47
                && (!isBlockingTile(tileAt(tx, ty + 1)) && !isPlatformTile(tileAt(tx, ty + 1))
                || !isBlockingTile(tileAt(tx - 1, ty + 1)) && !isPlatformTile(tileAt(tx - 1, ty + 1)))) {
            state = 4;
            vars[4] = 512;
            return;
        }
        if (isAnimationDone()) {
            if (animIndex != 47
                    && (!isBlockingTile(tileAt(tx, ty + 1)) && !isPlatformTile(tileAt(tx, ty + 1))
                    || !isBlockingTile(tileAt(tx - 1, ty + 1)) && !isPlatformTile(tileAt(tx - 1, ty + 1)))) {
                state = 4;
            } else {
                state = subState;
            }
        }
    }

    public static void clearSlowMotion() {
        if (slowMotion) {
            if (!GameCanvas.cameraLocked) {
                GameCanvas.unlockedCountSeen = 3;
            }
            slowMotion = false;
            GameCanvas.hudStateTimer = -1;
            GameCanvas.hudState = -1;
        }
    }

    // Climb onto the obstacle ahead, or start a jump when nothing blocks
    private void updateGrabAndAttack() {
        if (tryGrabNearby()) {
            return;
        }
        int tx = x + 2048 >> 12;
        int aheadX = tx + ((flags & 1) == 0 ? 1 : -2);
        int frontX = tx + ((flags & 1) == 0 ? 0 : -1);
        int backX = tx + ((flags & 1) == 0 ? -1 : 0);
        int ty = y >> 12;
        vars[22] = 0;
        if (!GameCanvas.cameraLocked) {
            if (isPlatformTile(tileAt(tx, ty)) || isPlatformTile(tileAt(tx, ty - 1))) {
                x = (tx << 12) + 2048;
                enterState(25, 12);
                return;
            }
            if (isPlatformTile(tileAt(tx - 1, ty)) || isPlatformTile(tileAt(tx - 1, ty - 1))) {
                x = (tx << 12) - 2048;
                enterState(25, 12);
                return;
            }
        }
        int aheadBits = 0;
        int frontBits = 0;
        int backBits = 0;
        for (int i = 0; i < 6; i++) {
            if (isBlockingTile(tileAt(aheadX, ty - i))) {
                aheadBits |= 1 << i;
            }
            if (isBlockingTile(tileAt(frontX, ty - i))) {
                frontBits |= 1 << i;
            }
            if (isBlockingTile(tileAt(backX, ty - i))) {
                backBits |= 1 << i;
            }
        }
        int height;
        if ((aheadBits & 0x70) == 16 && (frontBits & 0x70) == 0) {
            height = 5;
        } else if ((frontBits & 0x70) == 16 && (backBits & 0x70) == 0) {
            height = -5;
        } else if ((aheadBits & 0x38) == 8 && (frontBits & 0x38) == 0) {
            height = 4;
        } else if ((frontBits & 0x38) == 8 && (backBits & 0x38) == 0) {
            height = -4;
        } else if ((aheadBits & 0x1c) == 4 && (frontBits & 0x1c) == 0) {
            height = 3;
        } else if ((aheadBits & 0xe) == 2 && (frontBits & 0xe) == 0) {
            height = 2;
        } else {
            if ((aheadBits & 7) != 1 || (frontBits & 7) != 0) {
                if ((aheadBits & 7) == 0 && (frontBits & 7) == 0) {
                    if (state == 6) {
                        state = 9;
                        subState = 0;
                    } else {
                        state = 9;
                        subState = 1;
                    }
                    updateClimbState();
                    return;
                }
                enterState(20, 1);
                return;
            }
            height = 1;
        }
        if (height < 0) {
            if ((flags & 1) == 0) {
                tx--;
            } else {
                tx++;
            }
            height = -height;
        }
        x = tx << 12;
        y = (ty << 12) + 3840;
        if (height < 4) {
            startStepUp(height);
            return;
        }
        startHighClimb(height);
    }

    private void updateClimb(int anim) {
        setAnimation(anim);
        int tx = x + 2048 >> 12;
        int aheadX = tx + ((flags & 1) == 0 ? 1 : -2);
        int ty = y >> 12;
        if (!GameCanvas.cameraLocked && (vars[22] == 0 || subState == 4)) {
            // Catch a ladder
            if ((isPlatformTile(tileAt(tx, ty)) || isPlatformTile(tileAt(tx, ty - 1))) && isPlatformTile(tileAt(tx, ty - 3))) {
                x = (tx << 12) + 2048;
                setAnimation(22);
                state = 11;
                flags |= 0x20000000;
                return;
            }
            if ((isPlatformTile(tileAt(tx - 1, ty)) || isPlatformTile(tileAt(tx - 1, ty - 1))) && isPlatformTile(tileAt(tx - 1, ty - 3))) {
                x = (tx << 12) - 2048;
                setAnimation(22);
                state = 11;
                flags |= 0x20000000;
                return;
            }
            if ((isPlatformTile(tileAt(tx, ty + 1)) || isPlatformTile(tileAt(tx, ty))) && isPlatformTile(tileAt(tx, ty - 2))) {
                x = (tx << 12) + 2048;
                y = ty + 1 << 12;
                setAnimation(22);
                state = 11;
                flags |= 0x20000000;
                return;
            }
            if ((isPlatformTile(tileAt(tx - 1, ty + 1)) || isPlatformTile(tileAt(tx - 1, ty))) && isPlatformTile(tileAt(tx - 1, ty - 2))) {
                x = (tx << 12) - 2048;
                y = ty + 1 << 12;
                setAnimation(22);
                state = 11;
                flags |= 0x20000000;
                return;
            }
        }
        if (!GameCanvas.cameraLocked) {
            // Grab a ledge
            int offsetX = 999;
            int offsetY = 2;
            if ((flags & 1) != 0) {
                if (isClearEdge(tx, tx + 1, ty - 2, ty - 3)) {
                    offsetX = 2;
                } else if (isClearEdge(tx - 1, tx, ty - 2, ty - 3)) {
                    offsetX = 1;
                } else if (isClearEdge(tx - 2, tx - 1, ty - 2, ty - 3)) {
                    offsetX = 0;
                } else if (anim == 7 || anim == 6) {
                    if (isClearEdge(tx, tx + 1, ty - 3, ty - 4)) {
                        offsetX = 2;
                        offsetY = 1;
                    } else if (isClearEdge(tx - 1, tx, ty - 3, ty - 4)) {
                        offsetX = 1;
                        offsetY = 1;
                    } else if (isClearEdge(tx - 2, tx - 1, ty - 3, ty - 4)) {
                        offsetX = 0;
                        offsetY = 1;
                    } else if (isClimbableEdge(tx, tx + 1, ty - 1, ty - 2)) {
                        offsetX = 2;
                        offsetY = 0;
                    } else if (isClimbableEdge(tx - 1, tx, ty - 1, ty - 2)) {
                        offsetX = 1;
                        offsetY = 0;
                    } else if (isClimbableEdge(tx - 2, tx - 1, ty - 1, ty - 2)) {
                        offsetX = 0;
                        offsetY = 0;
                    }
                }
            } else if (isClearEdge(tx - 1, tx - 2, ty - 2, ty - 3)) {
                offsetX = -2;
            } else if (isClearEdge(tx, tx - 1, ty - 2, ty - 3)) {
                offsetX = -1;
            } else if (isClearEdge(tx + 1, tx, ty - 2, ty - 3)) {
                offsetX = 0;
            } else if (anim == 7 || anim == 6) {
                if (isClearEdge(tx - 1, tx - 2, ty - 3, ty - 4)) {
                    offsetX = -2;
                    offsetY = 1;
                } else if (isClearEdge(tx, tx - 1, ty - 3, ty - 4)) {
                    offsetX = -1;
                    offsetY = 1;
                } else if (isClearEdge(tx + 1, tx, ty - 3, ty - 4)) {
                    offsetX = 0;
                    offsetY = 1;
                } else if (isClimbableEdge(tx - 1, tx - 2, ty - 1, ty - 2)) {
                    offsetX = -2;
                    offsetY = 0;
                } else if (isClimbableEdge(tx, tx - 1, ty - 1, ty - 2)) {
                    offsetX = -1;
                    offsetY = 0;
                } else if (isClimbableEdge(tx + 1, tx, ty - 1, ty - 2)) {
                    offsetX = 0;
                    offsetY = 0;
                }
            }
            if (offsetX != 999) {
                x = tx + offsetX << 12;
                y = (ty + offsetY << 12) - 256;
                flags &= ~0x20000;
                if (offsetY != 0) {
                    state = 10;
                    setAnimation(13);
                    vars[22] = 0;
                }
                return;
            }
        }
        boolean wallAhead = isBlockingTile(tileAt(aheadX, ty));
        boolean wallAheadAbove = isBlockingTile(tileAt(aheadX, ty - 1));
        if (!wallAhead && !wallAheadAbove) {
            boolean wallHere = isBlockingTile(tileAt(tx, ty));
            boolean wallLeft = isBlockingTile(tileAt(tx - 1, ty));
            if (!wallHere && !wallLeft) {
                if (anim == 8) {
                    if (frame == 1) {
                        int checkX;
                        if ((flags & 1) == 0) {
                            checkX = x + 3840 >> 12;
                        } else {
                            checkX = x + 256 >> 12;
                        }
                        int checkY = y >> 12;
                        boolean solidA = isWallTile(tileAt(checkX, checkY + 1));
                        boolean solidB = isWallTile(tileAt(checkX - 1, checkY + 1));
                        if (!solidA || !solidB) {
                            vars[4] = 0;
                            state = 4;
                            flags &= 0xFDFDFFFF;
                            vars[22] = 0;
                            return;
                        }
                    }
                    if (isAnimationDone()) {
                        state = 1;
                        vars[22] = 0;
                        return;
                    }
                } else if (anim == 72) {
                    if (frame == 1) {
                        int checkX;
                        if ((flags & 1) == 0) {
                            checkX = x + 5120 >> 12;
                        } else {
                            checkX = x - 1024 >> 12;
                        }
                        int checkY = y >> 12;
                        boolean ladderA = isPlatformTile(tileAt(checkX, checkY));
                        boolean ladderB = isPlatformTile(tileAt(checkX - 1, checkY));
                        if (!ladderA && !ladderB) {
                            vars[4] = 0;
                            state = 4;
                            flags &= 0xFDFDFFFF;
                            vars[22] = 0;
                            return;
                        }
                    }
                    if (isAnimationDone()) {
                        vars[4] = 0;
                        state = 4;
                        flags &= 0xFDFDFFFF;
                        vars[22] = 0;
                        return;
                    }
                } else if (isAnimationDone()) {
                    if (subState == 2) {
                        subState = 4;
                        return;
                    }
                    subState = 3;
                }
                return;
            }
            x = tx << 12;
            y = (ty << 12) - 256;
            enterState(18, 1);
            vars[22] = 0;
            return;
        }
        x = tx << 12;
        vars[22] = 0;
        state = 4;
        flags &= 0xFDFDFFFF;
    }

    private static boolean isUpForwardHeld(int keys, int facing) {
        if ((keys & 0x404) == 0 && ((keys & 8) == 0 || (facing & 1) != 0) && ((keys & 2) == 0 || (facing & 1) == 0)) {
            return false;
        }
        return true;
    }

    private static boolean isDownForwardHeld(int keys, int facing) {
        if ((keys & 0x200) != 0 && (facing & 1) == 0 || (keys & 0x80) != 0 && (facing & 1) != 0) {
            return true;
        }
        return false;
    }

    private void adjustClimbHeight() {
        int tx = x + 2048 >> 12;
        int ty = y >> 12;
        if ((isBlockingTile(tileAt(tx, ty - 2)) && !isBlockingTile(tileAt(tx, ty - 1))
                || isBlockingTile(tileAt(tx - 1, ty - 2)) && !isBlockingTile(tileAt(tx - 1, ty - 1)))
                && (animIndex != 6 || frame != 4 && frame != 3) && (animIndex != 7 || frame != 2)) {
            y = (ty + 1 << 12) - 256;
        }
    }

    private void updateClimbState() {
        switch (subState) {
            case 0:
                adjustClimbHeight();
                updateClimb(7);
                return;
            case 1:
                adjustClimbHeight();
                updateClimb(6);
                return;
            case 2:
                adjustClimbHeight();
                updateClimb(71);
                return;
            case 3:
                updateClimb(8);
                return;
            case 4:
                updateClimb(72);
                break;
            default:
                break;
        }
    }

    private void updateJump() {
        setAnimation(22);
        flags |= 0x20000000;
        state = 11;
    }

    // Ladder movement
    private void updateMissile() {
        boolean up = (GameCanvas.keysPressed & 0x404) != 0;
        boolean down = (GameCanvas.keysPressed & 0x900) != 0;
        boolean left = (GameCanvas.keysHeld & 0x1012) != 0;
        boolean right = (GameCanvas.keysHeld & 0x2048) != 0;
        if ((GameCanvas.keysHeld & 0x900) == 0) {
            vars[21] = 0;
        } else {
            vars[21]++;
        }
        if (vars[21] >= 4) {
            down = true;
            setAnimation(24);
        } else {
            setAnimation(22);
        }
        flags |= 0x20000000;
        if (up) {
            if (!isPlatformTile(tileAt(x >> 12, (y >> 12) - 3)) && !isWallTile(tileAt(x >> 12, (y >> 12) - 3))) {
                if (isWallTile(tileAt((x >> 12) - 1, (y >> 12) - 2)) || isWallTile(tileAt((x >> 12) + 1, (y >> 12) - 2))) {
                    enterState(23, 1);
                    flags &= 0xDFFFFFFF;
                }
                return;
            }
            frame++;
            if (frame >= sprite.groupStarts[animIndex + 1] - sprite.groupStarts[animIndex]) {
                frame = 0;
            }
            if (isPlatformTile(tileAt(x >> 12, (y >> 12) - 3))) {
                y -= 2048;
                return;
            }
        } else if (down) {
            if (!isPlatformTile(tileAt(x >> 12, (y >> 12) + 1))) {
                if (isWallTile(tileAt(x >> 12, (y >> 12) + 1))) {
                    flags &= 0xDFFFFFFF;
                    state = 1;
                    y = (y & ~0xfff) + 3840;
                    return;
                }
                flags &= 0xDFFFFFFF;
                state = 4;
                flags &= 0xFDFDFFFF;
                vars[4] = 0;
                y = (y & ~0xfff) + 4096;
                return;
            }
            knockBackNearby(false);
            if (vars[21] >= 4) {
                frame = 0;
                if (isPlatformTile(tileAt(x >> 12, (y >> 12) + 1))) {
                    y += 4096;
                    return;
                }
            } else {
                frame--;
                if (frame < 0) {
                    frame = sprite.groupStarts[animIndex + 1] - sprite.groupStarts[animIndex] - 1;
                }
                if (isPlatformTile(tileAt(x >> 12, (y >> 12) + 1))) {
                    y += 2048;
                    return;
                }
            }
        } else if (left) {
            int tx = x + 2048 >> 12;
            int ty = y >> 12;
            if (!isBlockingTile(tileAt(tx - 2, ty - 3)) && !isBlockingTile(tileAt(tx - 2, ty - 2)) && !isBlockingTile(tileAt(tx - 2, ty - 1))
                    && tileAt(tx - 1, ty - 3) != 8 && tileAt(tx - 1, ty - 2) != 8 && tileAt(tx - 1, ty - 1) != 8) {
                flags |= 1;
                state = 9;
                vars[22] = 1;
                subState = 2;
                flags &= 0xDFFFFFFF;
                vars[3] = y;
                return;
            }
        } else if (right) {
            int tx = x + 2048 >> 12;
            int ty = y >> 12;
            if (!isBlockingTile(tileAt(tx + 2, ty - 3)) && !isBlockingTile(tileAt(tx + 2, ty - 2)) && !isBlockingTile(tileAt(tx + 2, ty - 1))
                    && tileAt(tx + 1, ty - 3) != 8 && tileAt(tx + 1, ty - 2) != 8 && tileAt(tx + 1, ty - 1) != 8) {
                flags &= ~1;
                state = 9;
                vars[22] = 1;
                subState = 2;
                flags &= 0xDFFFFFFF;
                vars[3] = y;
            }
        }
    }

    private void updateStandby() {
        if (updateLanding(false)) {
            return;
        }
        flags &= 0xDFFFFFFF;
        setAnimation(11);
    }

    private boolean tryThrowEnemy(boolean crouchIfBlocked) {
        if ((flags & 1) == 0) {
            x += 8192;
        } else {
            x -= 8192;
        }
        y -= 16384;
        if (crouchIfBlocked && !isGroundClear(true)) {
            flags |= 0x20000;
        }
        for (int bi = 0; bi < GameCanvas.activeBucketCount - 1; bi++) {
            byte b = GameCanvas.activeBuckets[bi];
            for (int i = 0; i < GameCanvas.bucketCounts[b]; i++) {
                Actor other = GameCanvas.actorBuckets[b][i];
                if (other.type == 19211 && other.state != 0 && other.state != 2 && other.state != 3
                        && GameCanvas.abs(x - other.x) < 8192 && GameCanvas.abs(y - other.y) < 4096) {
                    if ((flags & 1) == 0) {
                        x -= 8192;
                    } else {
                        x += 8192;
                    }
                    y += 16384;
                    other.x = x + ((flags & 1) == 0 ? 13312 : -13312);
                    if (other.isAhead(this)) {
                        other.flags ^= 1;
                    }
                    enterState(29, 10);
                    other.startAction(57, 4, true);
                    return true;
                }
            }
        }
        if ((flags & 1) == 0) {
            x -= 8192;
        } else {
            x += 8192;
        }
        y += 16384;
        return false;
    }

    private void climbOrThrow() {
        if (!tryThrowEnemy(true)) {
            enterState(14, 1);
        }
    }

    private void updateStartMove() {
        setAnimation(13);
        x = x + 2048 & ~0xfff;
        if ((GameCanvas.keysHeld & 0x404) == 0 && !isForwardHeld()) {
            if ((GameCanvas.keysHeld & 0x900) == 0 && !isBackHeld()) {
                if ((GameCanvas.keysHeld & 0x4020) != 0) {
                    tryThrowEnemy(false);
                }
                return;
            }
            state = 1;
            return;
        }
        climbOrThrow();
    }

    // Damage handling for the player
    private void applyPlayerHit(int damage, int direction, int kind) {
        flags &= 0xDFFFFFFF;
        if (hp <= 0) {
            return;
        }
        if (state == 2) {
            return;
        }
        if (!slowMotion && !GameCanvas.inCutscene) {
            hp -= damage;
            if (damage > 0) {
                GameCanvas.dirtyFlags |= 0xFFFF0000;
            }
            if (damage > 0) {
                if (kind == 1) {
                    GameCanvas.playSound(15);
                } else {
                    GameCanvas.playSound(10);
                }
            }
            if (hp <= 0) {
                if (state != 3 && state != 4) {
                    if ((direction & 1) == 0) {
                        flags |= 1;
                    } else {
                        flags &= ~1;
                    }
                    if (state == 11) {
                        flags |= 0x10000;
                        startAction(47, 2, true);
                        return;
                    }
                    if (kind != 5 && kind != 4) {
                        if (kind == 6) {
                            startAction(33, 2, true);
                            return;
                        }
                        startAction(73, 2, false);
                        return;
                    }
                    startAction(33, 2, true);
                    return;
                }
            } else if (canFlinch()) {
                if ((direction & 1) == 0) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
                flags |= 0x8000;
                if (kind == 3) {
                    startAction(37, 1, true);
                    return;
                }
                if (kind == 1) {
                    startAction(37, 1, true);
                    return;
                }
                if (kind == 5) {
                    startAction(34, 1, true);
                    return;
                }
                if (kind == 6) {
                    startAction(37, 1, true);
                    return;
                }
                if (kind == 4) {
                    int oldY = y;
                    snapToGround();
                    if (y - oldY >= 12288) {
                        y = oldY;
                        state = 4;
                        vars[4] = 2048;
                        return;
                    }
                    startAction(5, 1, true);
                    return;
                }
                if (kind == 8) {
                    startAction(32, 1, true);
                    return;
                }
                if ((flags & 0x20000) == 0) {
                    setAnimation(5);
                    return;
                }
            } else if (state == 11) {
                flags |= 0x10000;
                startAction(47, 11, true);
            }
            return;
        }
    }

    private boolean canFlinch() {
        if (state != 11 && animIndex != 26 && animIndex != 21 && animIndex != 22 && animIndex != 23 && animIndex != 27
                && animIndex != 28 && animIndex != 32 && animIndex != 34 && animIndex != 33 && animIndex != 33
                && state != 4) {
            return true;
        }
        return false;
    }

    // Finds the closest enemies on both sides of the player
    private static void clearTimer(boolean near) {
        nearestLeft = null;
        nearestRight = null;
        for (int bi = 0; bi < GameCanvas.activeBucketCount - 1; bi++) {
            byte b = GameCanvas.activeBuckets[bi];
            for (int i = 0; i < GameCanvas.bucketCounts[b]; i++) {
                Actor other = GameCanvas.actorBuckets[b][i];
                if ((other.type & 0x100) != 0 && (other.flags & 0x800000) == 0 && other.state != 3 && other.state != 8
                        && other.state != 2 && ((other.flags & 0x40000000) != 0 || other.hasFlag(1)) && other.hp > 0
                        && (!near || GameCanvas.abs(player.y - other.y) <= 4096) && (near || GameCanvas.abs(player.y - other.y) <= 12288)) {
                    if (player.x > other.x) {
                        if (nearestLeft == null || nearestLeft.x < other.x) {
                            nearestLeft = other;
                        }
                    } else if (nearestRight == null || nearestRight.x > other.x) {
                        nearestRight = other;
                    }
                }
            }
        }
        for (int i = 0; i < GameCanvas.bulletCount; i++) {
            Actor bullet = GameCanvas.bulletObjects[i];
            if (nearestLeft != null && bullet.state != 4 && (bullet.x - player.x >> 8) * (bullet.x - nearestLeft.x >> 8) < 0
                    && player.y > bullet.y - 5120 && player.y < bullet.y + 5120) {
                nearestLeft = null;
            }
            if (nearestRight != null && bullet.state != 4 && (bullet.x - player.x >> 8) * (bullet.x - nearestRight.x >> 8) < 0
                    && player.y > bullet.y - 5120 && player.y < bullet.y + 5120) {
                nearestRight = null;
            }
        }
        for (int i = 0; i < GameCanvas.effectCount; i++) {
            Actor effect = GameCanvas.effectObjects[i];
            if (nearestLeft != null && effect.state == 0 && (effect.x - player.x >> 8) * (effect.x - nearestLeft.x >> 8) < 0
                    && player.y > effect.y - 5120 && player.y < effect.y + 5120) {
                nearestLeft = null;
            }
            if (nearestRight != null && effect.state == 0 && (effect.x - player.x >> 8) * (effect.x - nearestRight.x >> 8) < 0
                    && player.y > effect.y - 5120 && player.y < effect.y + 5120) {
                nearestRight = null;
            }
        }
        int px = player.x >> 12;
        int py = player.y >> 12;
        if (near && nearestLeft != null) {
            for (int tx = nearestLeft.x >> 12; tx < px; tx++) {
                if (isBlockingTile(tileAt(tx, py - 2))) {
                    nearestLeft = null;
                    break;
                }
            }
        }
        if (near && nearestRight != null) {
            int endX = nearestRight.x >> 12;
            for (int tx = px; tx < endX; tx++) {
                if (isBlockingTile(tileAt(tx, py - 2))) {
                    nearestRight = null;
                    break;
                }
            }
        }
        if ((player.flags & 1) != 0) {
            Actor swap = nearestLeft;
            nearestLeft = nearestRight;
            nearestRight = swap;
        }
        if (!near && nearestLeft != null && !nearestLeft.hasFlag(4)) {
            nearestLeft = null;
        }
        if (!near && nearestRight != null && !nearestRight.hasFlag(4)) {
            nearestRight = null;
        }
    }

    private int findGroundX(int px, int py) {
        if ((flags & 1) == 0) {
            int tx;
            for (tx = px >> 4; isBlockingTile(tileAt(tx, py >> 4)); tx++) {}
            return (tx << 4) + 1;
        }
        px += 3;
        int tx;
        for (tx = px >> 4; isBlockingTile(tileAt(tx, py >> 4)); tx--) {}
        return (tx << 4) + 15;
    }

    // Walking bomb: waits for the player on its floor, runs at them and explodes
    private void updateBomb() {
        if (GameCanvas.phase == 1) {
            if (state == 3) {
                GameCanvas.removeObject(this);
                return;
            }
            setAnimation(67);
            return;
        }
        if (state == 0) {
            int tx = x >> 12;
            int ty;
            for (ty = y >> 12; ty < GameCanvas.mapHeight && !isBlockingTile(tileAt(tx, ty)); ty++) {}
            if (player.y >> 12 == ty - 1 && player.animIndex != 23 && player.animIndex != 21 && player.animIndex != 25
                    && player.animIndex != 14 && player.animIndex != 15 && player.animIndex != 17 && player.animIndex != 8
                    && player.animIndex != 6 && player.animIndex != 7) {
                int oldY = y;
                y = player.y;
                if (tryAttackRange(23040, true, false, false)) {
                    vars[0] = player.x;
                    faceTarget(player);
                    state = 1;
                }
                y = oldY;
                return;
            }
        } else if (state == 1) {
            setAnimation(67);
            if ((flags & 1) == 0) {
                x += 2048;
            } else {
                x -= 2048;
            }
            if (GameCanvas.abs(x - vars[0]) < 4096 || GameCanvas.abs(x - player.x) < 4096) {
                state = 2;
                return;
            }
            if (isBlockingTile(tileAt(x >> 12, y >> 12))) {
                state = 3;
                return;
            }
        } else if (state == 2) {
            setAnimation(68);
            if (isAnimationDone()) {
                state = 3;
                return;
            }
        } else if (state == 3) {
            setAnimation(69);
            if (frame == 1 && subFrame == 0) {
                GameCanvas.playSound(9);
                scratchRect[0] = x - 8192;
                scratchRect[1] = y - 8192;
                scratchRect[2] = x + 8192;
                scratchRect[3] = y + 8192;
                for (int bi = 0; bi < GameCanvas.activeBucketCount - 1; bi++) {
                    byte b = GameCanvas.activeBuckets[bi];
                    for (int i = 0; i < GameCanvas.bucketCounts[b]; i++) {
                        Actor other = GameCanvas.actorBuckets[b][i];
                        if ((other.type == 19211 || other.type == 1046 && other.state == 0 || other.type == 1047
                                || (other.type == 1053 || other.type == 1042) && other.vars[5] == 1 && other.state >= 2
                                || other.type == 14 && other.state != 3) && other.hasFlag(4) && rectsOverlap(scratchRect, other.getBounds())) {
                            other.attacker = null;
                            other.hit(100, x < other.x ? 0 : 1, 8);
                        }
                    }
                }
                if (GameCanvas.abs(x - player.x) < 8192 && y > player.y - 12288 && y < player.y + 4096) {
                    player.hit(20, x < player.x ? 0 : 1, 8);
                }
            }
            if (isAnimationDone()) {
                GameCanvas.removeObject(this);
                GameCanvas.hitCount++;
                return;
            }
        } else if (state == 6) {
            // Kicked: slide until stopped or hitting something
            setAnimation(67);
            if (timer >= 0) {
                return;
            }
            if ((flags & 1) == 0) {
                x += vars[4];
            } else {
                x -= vars[4];
            }
            vars[4] -= vars[5];
            if (vars[4] < 0) {
                state = 0;
                return;
            }
            if (isBlockingTile(tileAt(x >> 12, y >> 12))) {
                state = 3;
                return;
            }
            scratchRect[0] = x - 4096;
            scratchRect[1] = y - 4096;
            scratchRect[2] = x + 4096;
            scratchRect[3] = y + 4096;
            for (int bi = 0; bi < GameCanvas.activeBucketCount - 1; bi++) {
                byte b = GameCanvas.activeBuckets[bi];
                for (int i = 0; i < GameCanvas.bucketCounts[b]; i++) {
                    Actor other = GameCanvas.actorBuckets[b][i];
                    if (other.type == 19211 && other.hasFlag(4) && rectsOverlap(getBounds(), other.getBounds())) {
                        state = 3;
                        return;
                    }
                    if (other.type == 1046 && other.hasFlag(4) && rectsOverlap(getBounds(), other.getBounds()) && other.state == 0) {
                        state = 3;
                        return;
                    }
                    if (other.type == 1047 && other.hasFlag(4) && rectsOverlap(getBounds(), other.getBounds())) {
                        state = 3;
                        return;
                    }
                    if ((other.type == 1053 || other.type == 1042) && other.vars[5] == 1 && other.state >= 2 && other.hasFlag(4)
                            && rectsOverlap(getBounds(), other.getBounds())) {
                        state = 3;
                        return;
                    }
                }
            }
        }
    }

    private void triggerBomb() {
        if (attacker != null && attacker.linked == player && state != 3 && attacker.type != 28) {
            GameCanvas.itemsCollected++;
        }
        state = 3;
    }

    private void setStateAnimation(int base) {
        setAnimation(0 + state + base);
    }

    // Cycles state 0..3 over time: off, warning, on, ending
    private void cycleStateAnimation(int base) {
        int firstEnd = vars[3];
        int secondEnd = firstEnd + 16;
        int thirdEnd = secondEnd + vars[2];
        int cycle = thirdEnd + 16;
        int phase;
        if ((phase = (GameCanvas.frameTicks + vars[1]) % cycle) < firstEnd) {
            state = 0;
        } else if (phase < secondEnd) {
            state = 1;
        } else if (phase < thirdEnd) {
            state = 2;
        } else {
            state = 3;
        }
        setAnimation(0 + state + base);
    }

    private void updateVerticalBeam() {
        if (vars[5] == 1 && timer < 0) {
            if (vars[3] >= 0 && vars[2] >= 0) {
                cycleStateAnimation(0);
            } else {
                setStateAnimation(0);
            }
            scratchRect[0] = x - 256;
            scratchRect[2] = x + 256;
            scratchRect[1] = y - (vars[6] << 8);
            scratchRect[3] = y;
            scratchRect2[0] = player.x - 2048;
            scratchRect2[1] = player.y + 1792 - ((player.flags & 0x20000) == 0 ? 12288 : 8192);
            scratchRect2[2] = player.x + 2048;
            scratchRect2[3] = player.y + 1792;
            if (state >= 2 && rectsOverlap(scratchRect, scratchRect2) && !slowMotion) {
                timer = 24;
                if (vars[4] <= 100) {
                    player.hit(20, player.flags ^ 1, 1);
                }
            }
        }
        if (timer == 0 && vars[4] > 100) {
            GameCanvas.handleCommand(247, vars[4]);
        }
    }

    private void updateDiagonalBeam() {
        if (vars[5] == 1 && timer < 0) {
            if (vars[3] >= 0 && vars[2] >= 0) {
                cycleStateAnimation(4);
            } else {
                setStateAnimation(4);
            }
            scratchRect[0] = x - 256;
            scratchRect[1] = y - 256;
            scratchRect[2] = x + 1280;
            scratchRect[3] = y + 256;
            scratchRect2[0] = player.x - 2048;
            scratchRect2[1] = player.y - ((player.flags & 0x20000) == 0 ? 12288 : 8192);
            scratchRect2[2] = player.x + 2048;
            scratchRect2[3] = player.y;
            if (state >= 2 && rectsOverlap(scratchRect, scratchRect2) && !slowMotion) {
                timer = 24;
                if (vars[4] <= 100) {
                    player.hit(20, player.flags ^ 1, 1);
                }
            }
        }
        if (timer == 0 && vars[4] > 100) {
            GameCanvas.handleCommand(247, vars[4]);
        }
    }

    private void updateDoor() {
        if (state != 4) {
            pushOut(player, 6144);
            for (int bi = 0; bi < GameCanvas.activeBucketCount - 1; bi++) {
                byte b = GameCanvas.activeBuckets[bi];
                for (int i = 0; i < GameCanvas.bucketCounts[b]; i++) {
                    Actor other = GameCanvas.actorBuckets[b][i];
                    if ((other.type == 14 || other.type == 19211) && other.hasFlag(1)) {
                        pushOut(other, 6144);
                    }
                }
            }
        }
        if (state == 0) {
            setAnimation(13);
            return;
        }
        if (state == 4) {
            setAnimation(15);
            return;
        }
        if (state == 3) {
            setAnimation(14);
            if (isAnimationDone()) {
                state = 4;
                flags &= 0xBFFFFFFF;
                return;
            }
        } else if (state == 5) {
            setAnimation(31);
            if (isAnimationDone()) {
                state = 0;
                flags &= 0xBFFFFFFF;
            }
        }
    }

    private void updateBarrier() {
        if (state == 0) {
            pushOut(player, 6144);
            for (int bi = 0; bi < GameCanvas.activeBucketCount - 1; bi++) {
                byte b = GameCanvas.activeBuckets[bi];
                for (int i = 0; i < GameCanvas.bucketCounts[b]; i++) {
                    Actor other = GameCanvas.actorBuckets[b][i];
                    if ((other.type == 14 || other.type == 19211) && (other.type != 19211 || other.state != 3) && other.hasFlag(1)) {
                        pushOut(other, 6144);
                    }
                }
            }
            setAnimation(29);
            return;
        }
        setAnimation(30);
        if (isAnimationDone()) {
            GameCanvas.removeObject(this);
        }
    }

    private void updateSwitch() {
        if (state == 1 && player.linked != this && GameCanvas.abs(x - player.x) < 20480 && GameCanvas.abs(y - player.y) < 20480 && vars[5] == -1
                || vars[5] >= 0) {
            vars[5]++;
        }
        if (vars[5] > 5) {
            vars[5] = 5;
        }
        if (state == 1) {
            if (vars[0] == 0) {
                setAnimation(16);
            }
        } else if (state == 2) {
            if (vars[0] == 0) {
                setAnimation(17);
            }
        } else if (state == 0 && isAnimationDone()) {
            state = 2;
            if (vars[2] > 100) {
                GameCanvas.handleCommand(vars[2], 0);
            } else if (vars[2] < 100 && vars[2] >= 0 && vars[4] > 0) {
                GameCanvas.handleCommand(251, vars[2]);
            }
            if (vars[0] == 0) {
                GameCanvas.handleCommand(vars[1], 1);
            } else {
                GameCanvas.handleCommand(vars[1], vars[0]);
            }
        }
        if (timer <= 0 && GameCanvas.hintIndex < -1 && vars[8] == 1) {
            GameCanvas.clearHint();
            vars[8] = 0;
        }
    }

    // Keeps another actor outside this one's horizontal span
    private boolean pushOut(Actor other, int range) {
        if (other == null) {
            return false;
        }
        other.getBounds();
        if (boxesOverlap(x - range + 256, x + range - 256, bounds[1], bounds[3], other.x, other.x, other.bounds[1], other.bounds[3])) {
            if (type == 1046 && other.type == 18954 && (slowMotion || other.state == 9 || other.state == 4)) {
                hit(999, flags ^ 1, 0);
                return false;
            }
            if (other.x >= x && (other.x != x || (other.flags & 1) != 0)) {
                other.x = x + range;
            } else {
                other.x = x - range;
            }
            if (other.type == 19211) {
                other.flags &= 0xFDFFFFFF;
            } else if (other.type == 18954) {
                int savedFallY = player.vars[3];
                boolean grounded = !other.updateLanding(false);
                player.vars[3] = savedFallY;
                if (grounded) {
                    if (other.state == 9) {
                        other.snapToGround();
                        other.state = 1;
                        other.setAnimation(0);
                    } else if (other.animIndex != 21 && other.animIndex != 23 && other.animIndex != 44 && other.animIndex != 45
                            && other.animIndex != 46 && other.animIndex != 39 && other.animIndex != 40 && other.animIndex != 41
                            && other.animIndex != 14 && other.animIndex != 15) {
                        other.flags &= 0xFDFFFFFF;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public final void drawSprite(Graphics graphics) {
        if (sprite == null) {
            return;
        }
        int sx = 0 + ((x + camera.x) * 11 >> 4 >> 8);
        int sy = 22 + ((y + camera.y) * 11 >> 4 >> 8);
        if (subFrame >= 0) {
            sprite.drawEntry(graphics, animIndex, frame, sx, sy, flags, 0, 0);
            return;
        }
        if (animIndex >= 0) {
            sprite.drawImageAt(graphics, animIndex, sx, sy, flags);
            return;
        }
        if (frame >= 0) {
            sprite.drawFrame(graphics, frame, sx, sy, flags, 0, 0);
        }
    }

    private void drawShadow(Graphics graphics) {
        if ((flags & 0x800000) != 0) {
            return;
        }
        int px = x;
        int py = y;
        if (type == 18954 && (animIndex == 13 || animIndex == 15 || animIndex == 14 || animIndex == 29)) {
            if (type != 18954 || (animIndex != 15 || frame != 0) && (animIndex != 14 || frame != 6)) {
                if ((flags & 1) == 0) {
                    px += 4096;
                } else {
                    px -= 4096;
                }
            }
            if (type == 18954 && (animIndex == 15 || animIndex == 14) && frame > 0 && frame < 6) {
                py = y + 16384;
            }
        }
        int tx = px + 2048 >> 12;
        int tile;
        for (int ty = (py >> 12) + 1; (tile = tileAt(tx, ty)) != -1; ty++) {
            int leftTile;
            if ((leftTile = tileAt(tx - 1, ty)) == -1) {
                return;
            }
            int aboveTile = tileAt(tx, ty - 1);
            int aboveLeftTile = tileAt(tx - 1, ty - 1);
            if (isBlockingTile(tile) && isBlockingTile(leftTile)
                    || isBlockingTile(tile) && !isBlockingTile(leftTile) && !isBlockingTile(aboveTile)
                    || !isBlockingTile(tile) && isBlockingTile(leftTile) && !isBlockingTile(aboveLeftTile)) {
                int groundY = (ty << 12) + 1792;
                int shadowFrame = groundY - y >= 3584 ? 1 : 0;
                int sx = 0 + ((px + camera.x) * 11 >> 4 >> 8);
                int sy = 22 + ((groundY + camera.y) * 11 >> 4 >> 8);
                GameCanvas.sprites[4].drawFrame(graphics, shadowFrame, sx, sy - 2, 0, 0, 0);
                return;
            }
        }
    }

    public final void draw(Graphics graphics) {
        if ((flags & 0x800000) != 0) {
            return;
        }
        if (hidden) {
            hidden = false;
            return;
        }
        switch (type) {
            case 5:
                break;
            case 7:
                if (timer > 0) {
                    return;
                }
                drawSprite(graphics);
                return;
            case 28:
                if (vars[8] == 1) {
                    return;
                }
                if (vars[7] > 0 && vars[7] < 12) {
                    graphics.setColor(16711704);
                    int sx = 0 + ((x + camera.x) * 11 >> 4 >> 8);
                    int sy = 22 + ((y + camera.y) * 11 >> 4 >> 8);
                    int phase = (vars[7] - 1) % 5;
                    if (phase > 1) {
                        int radius = phase - 1 << 1;
                        graphics.drawArc(sx - radius, sy - radius, radius << 1, radius << 1, 30, 390);
                    }
                }
                drawSprite(graphics);
                return;
            case 1027:
                if (!GameCanvas.subtitlesOn) {
                    return;
                }
                if (subState == 1 && sprite != null) {
                    int savedX = x;
                    x = vars[2];
                    int savedY = y;
                    y = vars[3];
                    drawSprite(graphics);
                    x = savedX;
                    y = savedY;
                }
                // falls through
            case 1025:
            case 1026:
                return;
            case 1028:
                if (!GameCanvas.subtitlesOn) {
                    return;
                }
                break;
            case 1030:
                drawSprite(graphics);
                return;
            case 1042:
            case 1053: {
                int sx = 0 + ((x + camera.x) * 11 >> 4 >> 8);
                int sy = 22 + ((y + camera.y) * 11 >> 4 >> 8);
                drawSprite(graphics);
                if (vars[5] == 1 && state >= 2) {
                    drawBeam(graphics, sx, sy);
                }
                return;
            }
            case 1044:
                if (vars[5] >= 0) {
                    int sx = 0 + ((x + camera.x) * 11 >> 4 >> 8);
                    int sy = 22 + ((y + camera.y) * 11 >> 4 >> 8);
                    Sprite sheet = getSprite(6);
                    sheet.drawEntry(graphics, 23, vars[5], sx, sy, 0, 0, 0);
                }
                drawSprite(graphics);
                return;
            case 18954:
                drawShadow(graphics);
                y += 1792;
                sprite.charMapIndex = -1;
                sprite.currentLayer = 0;
                drawSprite(graphics);
                y -= 1792;
                return;
            case 19211:
                if (state != 2 || GameCanvas.abs(timer) % 4 < 2 || GameCanvas.phase == 1) {
                    drawShadow(graphics);
                    y += 1792;
                    if (vars[12] == 2) {
                        sprite.charMapIndex = 1;
                    } else if (vars[12] == 3) {
                        sprite.charMapIndex = 2;
                    } else if (linked != null && linked.type == 17421) {
                        sprite.charMapIndex = 0;
                    } else {
                        sprite.charMapIndex = 0;
                    }
                    drawSprite(graphics);
                    y -= 1792;
                }
                return;
            default:
                drawSprite(graphics);
                return;
        }
        sprite.charMapIndex = subState - 1;
        drawSprite(graphics);
        sprite.charMapIndex = -1;
    }

    private void drawBeam(Graphics graphics, int sx, int sy) {
        if (type == 1053) {
            if (timer < 0) {
                graphics.setColor(1437785);
                graphics.drawLine(sx - 1, sy, sx - 1 + 11, sy + 11);
                graphics.drawLine(sx + 1, sy, sx + 1 + 11, sy + 11);
                graphics.setColor(15597462);
                graphics.drawLine(sx, sy, sx + 11, sy + 11);
                return;
            }
            graphics.setColor(16711680);
            graphics.drawLine(sx - 1, sy, sx - 1 + 11, sy + 11);
            graphics.drawLine(sx + 1, sy, sx + 1 + 11, sy + 11);
            graphics.drawLine(sx, sy, sx + 11, sy + 11);
            return;
        }
        if (type == 1042) {
            int length = vars[6] * 11 >> 4;
            if (timer < 0) {
                graphics.setColor(1437785);
                graphics.drawLine(sx - 1, sy - length, sx - 1, sy);
                graphics.drawLine(sx + 1, sy - length, sx + 1, sy);
                graphics.setColor(15597462);
                graphics.drawLine(sx, sy - length, sx, sy);
                return;
            }
            graphics.setColor(16711680);
            graphics.drawLine(sx - 1, sy - length, sx - 1, sy);
            graphics.drawLine(sx, sy - length, sx, sy);
            graphics.drawLine(sx + 1, sy - length, sx + 1, sy);
            return;
        }
        int length = vars[6] * 11 >> 4;
        if (timer < 0) {
            graphics.setColor(1437785);
            graphics.drawLine(sx, sy - 1, sx + length, sy - 1);
            graphics.drawLine(sx, sy + 1, sx + length, sy + 1);
            graphics.setColor(15597462);
            graphics.drawLine(sx, sy, sx + length, sy);
            return;
        }
        graphics.setColor(16711680);
        graphics.drawLine(sx, sy - 1, sx + length, sy - 1);
        graphics.drawLine(sx, sy + 1, sx + length, sy + 1);
        graphics.drawLine(sx, sy, sx + length, sy);
    }

    private void collectPickup() {
        if (subState == 4) {
            player.hp = 100;
            GameCanvas.dirtyFlags |= 0xFFFF0000;
        } else if (subState == 0) {
            player.vars[6] |= 2;
            player.vars[13] += 12;
            if (player.vars[5] <= 2) {
                player.vars[5] = 2;
            }
            if (player.vars[5] == 2) {
                GameCanvas.dirtyFlags |= 0xFFFF0000;
            }
        } else if (subState == 1) {
            player.vars[6] |= 4;
            player.vars[14] += 4;
            if (player.vars[5] <= 4) {
                player.vars[5] = 4;
            }
            if (player.vars[5] == 4) {
                GameCanvas.dirtyFlags |= 0xFFFF0000;
            }
        } else if (subState == 2 && (player.vars[6] & 2) != 0) {
            player.vars[13] += 12;
            if (player.vars[5] == 2) {
                GameCanvas.dirtyFlags |= 0xFFFF0000;
            }
        } else if (subState == 3 && (player.vars[6] & 4) != 0) {
            player.vars[14] += 4;
            if (player.vars[5] == 4) {
                GameCanvas.dirtyFlags |= 0xFFFF0000;
            }
        }
        int[] params = {3 + subState, 0, 1000};
        new Actor(9, 8, x >> 8, y >> 8, params);
        GameCanvas.handleCommand(vars[0], vars[1]);
    }

    private void updatePickup() {
        if (state == 0) {
            if (subState == 5 && rectsOverlap(player.getBounds(), bounds)) {
                collectPickup();
                GameCanvas.removeObject(this);
                return;
            }
        } else if (state == 1) {
            if (frame == 0 && subFrame == 6 && player.animIndex != 73 && player.state != 2) {
                collectPickup();
                return;
            }
            if (isAnimationDone()) {
                setAnimation(9);
                sprite.computeEntryBounds(bounds, animIndex, frame, x, y, flags, 0, 0);
                state = 4;
            }
        }
    }

    private static Sprite getSprite(int index) {
        if (index < 0) {
            return null;
        }
        return GameCanvas.sprites[index];
    }

    private boolean isBackPressed() {
        if ((flags & 1) == 0) {
            if ((GameCanvas.keysPressed & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.keysPressed & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private boolean isForwardPressed() {
        if ((flags & 1) != 0) {
            if ((GameCanvas.keysPressed & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.keysPressed & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private boolean isBackHeld() {
        if ((flags & 1) == 0) {
            if ((GameCanvas.keysHeld & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.keysHeld & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private boolean isForwardHeld() {
        if ((flags & 1) != 0) {
            if ((GameCanvas.keysHeld & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.keysHeld & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isClimbableEdge(int x1, int x2, int y1, int y2) {
        if (isBlockingTile(tileAt(x1, y1)) && tileAt(x1, y2) == 6 && tileAt(x2, y1) == 6 && tileAt(x2, y2) == 6) {
            return true;
        }
        return false;
    }

    private static boolean isClearEdge(int x1, int x2, int y1, int y2) {
        if (isClimbableEdge(x1, x2, y1, y2) && !isBlockingTile(tileAt(x2, y1 + 1)) && !isBlockingTile(tileAt(x2, y1 + 2))
                && !isBlockingTile(tileAt(x2, y1 + 3))) {
            return true;
        }
        return false;
    }

    private void updateEffect() {
        switch (state) {
            case 0:
                if (isAnimationDone()) {
                    if (subState == 1) {
                        state = 3;
                        GameCanvas.removeObject(this);
                        return;
                    }
                    state = 1;
                    return;
                }
                break;
            case 1:
                GameCanvas.removeObject(this);
                return;
            case 2:
                state = 0;
                break;
            default:
                break;
        }
    }

    // Sets subState to 1 while the player is inside the trigger area
    private void checkTriggerZone() {
        if (player.hp <= 0) {
            subState = 0;
            return;
        }
        if (type == 1025 && (vars[2] == 231 || vars[2] == 252 || vars[2] == 253 || vars[2] == 230)) {
            if (-GameCanvas.camera.y <= y && GameCanvas.abs(-GameCanvas.camera.y - y) < 16384) {
                subState = 1;
            }
            return;
        }
        int[] rect = player.getBounds();
        int right = vars[0];
        int bottom = vars[1];
        if (subState != 0) {
            if (rect[0] > right + 4096 || rect[2] < x - 4096 || rect[1] > bottom + 4096 || rect[3] < y - 4096) {
                subState = 0;
                return;
            }
        } else if (rect[0] <= right && rect[2] >= x && rect[1] <= bottom) {
            if (rect[3] < y) {
                return;
            }
            subState = 1;
        }
    }

    private void updateTrigger() {
        if (!GameCanvas.subtitlesOn && (flags & 0x100000) != 0) {
            return;
        }
        int wasInside = this.subState;
        checkTriggerZone();
        if (wasInside == 0 && this.subState == 1) {
            if (vars[2] == 255
                    && (nearestLeft != null && GameCanvas.abs(nearestLeft.x - player.x) < 24576 || nearestRight != null && GameCanvas.abs(nearestRight.x - player.x) < 24576)) {
                hp = 30;
            }
            if (hp > 0) {
                hp--;
                this.subState = 0;
                return;
            }
            if (vars[2] != 0) {
                if (vars[2] == 254 || vars[2] == 231 || vars[2] == 252 || vars[2] == 230) {
                    GameCanvas.cameraLockX = x;
                    GameCanvas.cameraLockY = y;
                }
                GameCanvas.handleCommand(vars[2], vars[3]);
            }
            if (vars[4] != 0) {
                GameCanvas.removeObject(this);
            }
        }
    }

    private void updateWarpTrigger() {
        if (slowMotion) {
            return;
        }
        if (player.state == 4) {
            return;
        }
        int wasInside = this.subState;
        checkTriggerZone();
        if (wasInside == 0 && this.subState == 1) {
            boolean faceLeft = false;
            switch (vars[5]) {
                case 0:
                case 1:
                    faceLeft = (player.flags & 1) != 0;
                    break;
                case 2:
                case 3:
                    faceLeft = true;
                    break;
                case 4:
                case 5:
                    faceLeft = false;
                    break;
                default:
                    break;
            }
            if (vars[5] != 0) {
                GameCanvas.removeObject(this);
            }
            GameCanvas.setCheckpoint(vars[2], vars[3], faceLeft, vars[4]);
        }
    }

    private void updateHintTrigger() {
        if (!GameCanvas.subtitlesOn) {
            return;
        }
        int wasInside = this.subState;
        checkTriggerZone();
        if (wasInside == 0 && this.subState == 1) {
            frame = 0;
            subFrame = 0;
            if (vars[4] >= 0) {
                GameCanvas.showHint(vars[4]);
                return;
            }
        } else if (wasInside == 1 && this.subState == 0 && vars[4] >= 0) {
            GameCanvas.clearHint();
        }
    }

    public final void advanceAnimation() {
        if (sprite == null) {
            return;
        }
        if (subFrame < 0) {
            return;
        }
        if ((flags & 0x20000000) != 0) {
            return;
        }
        int duration;
        if ((duration = sprite.getEntryByte(animIndex, frame)) == 0) {
            return;
        }
        subFrame++;
        if (duration > subFrame) {
            return;
        }
        subFrame = 0;
        frame++;
        if (frame >= sprite.groupStarts[animIndex + 1] - sprite.groupStarts[animIndex]) {
            frame = 0;
            dx = 0;
            dy = 0;
        }
        if ((flags & 0x2000000) != 0) {
            advanceFrame();
        }
    }

    /** Per-frame update, dispatched by type. */
    public final void update() {
        if ((flags & 0x80000) != 0) {
            return;
        }
        timer--;
        flags &= ~0x18000;
        if (type == 18954) {
            if (linked != null && linked.type == 1044 && animIndex == 19 && frame == 4) {
                linked.activate(1);
                linked = null;
            }
            if (GameCanvas.cameraLocked) {
                if (x < 4096 - GameCanvas.cameraTargetX) {
                    x = 4096 - GameCanvas.cameraTargetX;
                }
                if (x > 43520 - GameCanvas.cameraTargetX) {
                    x = 43520 - GameCanvas.cameraTargetX;
                }
                if (y < 4096 - GameCanvas.cameraTargetY) {
                    y = 4096 - GameCanvas.cameraTargetY;
                }
                if (y > 36096 - GameCanvas.cameraTargetY) {
                    y = 36096 - GameCanvas.cameraTargetY;
                }
            }
        }
        if ((type & 0x4000) != 0 && state == 0) {
            if (subFrame == 0 && type == 18954) {
                if (animIndex == 29 && frame == 3) {
                    GameCanvas.playSound(8);
                }
                if (animIndex == 27 && frame == 3 || animIndex == 26 && frame == 2 || animIndex == 35 && frame == 7) {
                    GameCanvas.playSound(7);
                }
                if (animIndex == 28 && frame == 3) {
                    GameCanvas.playSound(7);
                }
                if (animIndex == 38 && frame == 4) {
                    GameCanvas.playSound(14);
                }
            }
            if (type == 18954) {
                if (animIndex != 21 && animIndex != 23 && animIndex != 44 && animIndex != 45 && animIndex != 46
                        && animIndex != 39 && animIndex != 40 && animIndex != 41 && animIndex != 14 && animIndex != 15) {
                    flags |= 0xC2018000;
                } else {
                    flags |= 0x2000000;
                }
            }
            if (type == 19211) {
                flags |= 0x2008000;
            }
            if (isAnimationDone()) {
                state = subState;
                subState = 0;
            }
        } else {
            switch (type) {
                case 7:
                    moveStep();
                    break;
                case 8:
                    updateStatic();
                    break;
                case 9:
                    updateEffect();
                    break;
                case 14:
                    updateBomb();
                    break;
                case 28:
                    updateRolling();
                    break;
                case 1025:
                    updateTrigger();
                    break;
                case 1026:
                    updateWarpTrigger();
                    break;
                case 1027:
                    updateHintTrigger();
                    break;
                case 1039:
                    updateTurret();
                    break;
                case 1040:
                    updatePickup();
                    break;
                case 1042:
                    updateVerticalBeam();
                    break;
                case 1044:
                    updateSwitch();
                    break;
                case 1045:
                    updateDoor();
                    break;
                case 1046:
                    updateBarrier();
                    break;
                case 1047:
                    if (state == 1 && timer <= 0) {
                        hit(999, 0, 5);
                        break;
                    }
                    if (state == 2 && isAnimationDone()) {
                        GameCanvas.removeObject(this);
                        if (this == GameCanvas.focusActor) {
                            GameCanvas.focusActor = null;
                        }
                    }
                    break;
                case 1053:
                    updateDiagonalBeam();
                    break;
                case 17420:
                    updateSpawner();
                    break;
                case 17421:
                    updateSpawnerSecondary();
                    break;
                case 18954:
                    updatePlayer();
                    break;
                case 19211:
                    updateState();
                    updateDropping();
                    break;
                default:
                    break;
            }
        }
        if ((type == 18954 || type == 19211) && state != 4 && state != 0 && state != 3) {
            vars[1] = x;
            vars[2] = y;
        }
        if (type == 19211 && state == 3) {
            vars[1] = x;
            vars[2] = y;
        }
    }

    private void hit(int damage, int direction, int kind) {
        switch (type) {
            case 14:
                triggerBomb();
                return;
            case 1042:
            case 1053:
                activate(0);
                break;
            case 1046:
                state++;
                return;
            case 1047:
                if (state == 2) {
                    return;
                }
                if (attacker != null && attacker.type == 7 && attacker.linked.type == 19211) {
                    return;
                }
                if (attacker != null && attacker.linked == player && attacker.type != 28) {
                    GameCanvas.itemsCollected++;
                }
                GameCanvas.playSound(9);
                state = 2;
                flags |= 0x40000000;
                bounds[0] -= 8192;
                bounds[1] -= 8192;
                bounds[2] += 8192;
                bounds[3] += 8192;
                for (int bi = 0; bi < GameCanvas.activeBucketCount - 1; bi++) {
                    byte b = GameCanvas.activeBuckets[bi];
                    for (int i = 0; i < GameCanvas.bucketCounts[b]; i++) {
                        Actor other = GameCanvas.actorBuckets[b][i];
                        if (other.hasFlag(1) && (other.type == 19211 || other.type == 1046) && rectsOverlap(bounds, other.getBounds())) {
                            other.attacker = null;
                            other.hit(100, x < other.x ? 0 : 1, 5);
                        } else if (other.type == 1047 && other != this && other.state == 0 && rectsOverlap(bounds, other.getBounds())) {
                            // Chain reaction with a short delay
                            other.state = 1;
                            other.timer = 5;
                            other.flags |= 0x40000000;
                        }
                    }
                }
                bounds[0] = x - 4096;
                bounds[2] = x + 4096;
                bounds[1] = y - 4096;
                bounds[3] = y + 4096;
                if (rectsOverlap(bounds, player.getBounds())) {
                    player.hit(70, x < player.x ? 0 : 1, 5);
                }
                sprite = GameCanvas.sprites[2];
                setAnimation(2 + animIndex - 1);
                flags |= 0x80000000;
                if (hasFlag(4)) {
                    GameCanvas.focusActor = this;
                    return;
                }
                break;
            case 18954:
                applyPlayerHit(damage, direction, kind);
                return;
            case 19211:
                applyHit(damage, direction, kind);
                return;
            default:
                break;
        }
    }

    public final void activate(int value) {
        switch (type) {
            case 1028:
                if (value == 0) {
                    flags |= 0x800000;
                    return;
                }
                flags &= ~0x800000;
                return;
            case 1039:
                if (value == 0) {
                    hp = 0;
                    return;
                }
                hp = vars[0];
                timer = vars[1];
                state = 2;
                return;
            case 1042:
            case 1053:
                vars[5] = value;
                timer = -1;
                return;
            case 1044:
                if (value > 0) {
                    if (vars[4] > 0) {
                        setAnimation(18);
                        state = 0;
                        vars[5] = -2;
                        return;
                    }
                    if (vars[0] == 0) {
                        vars[5] = -2;
                        setAnimation(18);
                        state = 0;
                        if (vars[2] < 100 && vars[2] >= 0) {
                            GameCanvas.handleCommand(251, vars[2]);
                            return;
                        }
                        break;
                    }
                    state = 2;
                    if (vars[2] < 100 && vars[2] >= 0) {
                        GameCanvas.handleCommand(251, vars[2]);
                    } else {
                        GameCanvas.handleCommand(vars[2], 0);
                    }
                    GameCanvas.handleCommand(vars[1], vars[0]);
                    return;
                }
                vars[5] = -2;
                if (vars[0] == 0) {
                    setAnimation(18);
                    state = 0;
                    return;
                }
                state = 2;
                break;
            case 1045:
                if (state == 0) {
                    GameCanvas.playSound(16);
                    setAnimation(14);
                    state = 3;
                    flags |= 0x40000000;
                    return;
                }
                if (state == 4) {
                    setAnimation(31);
                    state = 5;
                    flags |= 0x40000000;
                    return;
                }
                break;
            case 17420:
                if (value == 0) {
                    hp = 0;
                    return;
                }
                if (hasFlag(4) && hp > 0) {
                    GameCanvas.handleCommand(248, 10);
                }
                if (vars[11] == 0) {
                    if (linked != null && linked.state != 2 || state != 1 || hp <= 0) {
                        break;
                    }
                    enterState(11, 3);
                    return;
                }
                state = 1;
                timer = vars[11];
                hp--;
                return;
            case 17421:
                if (value == 0) {
                    hp = 0;
                    return;
                }
                hp = vars[9];
                if (linked != null && linked.state != 2 || state != 1) {
                    break;
                }
                state = 3;
                return;
            default:
                break;
        }
    }
}
