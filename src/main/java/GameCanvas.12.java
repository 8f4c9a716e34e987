import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private String label = "";

    private String hint = "";

    private Image backgroundImage;

    public final int[] speedTable = {145, 145, 145};

    public final int[] frameOrder = {0, 3, 4};

    public final int[] menuWidths = {64, 44};

    public final int[] menuOffsets = {50, 35};

    public final int[] hitboxOffsets = {-12, -4, 24, 8};

    /**
     * Damage multipliers in sixteenths, indexed [row][animPhase]. Rows 0 and 2 serve non-player
     * attackers and rows 1 and 3 serve the player.
     */
    public final int[][] animationSteps = new int[][]{{12, 12, 16, 20, 20, 24, 24, 32}, {20, 20, 16, 16, 12, 12, 8, 8}, {8, 8, 12, 16, 16, 20, 20, 24}, {24, 24, 20, 20, 16, 16, 12, 12}};

    public final int[][][] levelLayouts = new int[][][]{{{145, 35}, {160, 35}, {175, 35}, {155, 20}, {170, 20}, {185, 20}, {155, 20}, {170, 50}, {185, 50}}, {{215, 35}, {230, 35}, {245, 35}, {225, 20}, {240, 20}, {255, 20}, {225, 50}, {240, 50}, {255, 50}}};

    public int actionCode = 0;

    public byte facing;

    public int counter;

    public int[][] grid;

    public int scrollX;

    public byte activeCount;

    public byte enemyCount;

    /**
     * activeList and enemyYs hold entity indices, counted by activeCount and enemyCount. Attackers
     * come from the first list and targets from the second.
     */
    public int[] activeList = new int[64];

    public int[] enemyYs = new int[64];

    public byte countdown;

    public byte attackPhase;

    public byte animPhase;

    public short comboCount;

    public short hitFlashTimer;

    public int score;

    public int attackTimer;

    public int comboTimer;

    public int chargeLevel;

    public int playerIndex;

    public int currentIndex;

    /**
     * Per-entity arrays are indexed by the entity slot 0..63.
     */
    public int[] actionCodes = new int[64];

    public int[] frameCounters = new int[64];

    public byte[] enabled = new byte[64];

    public int[] posX = new int[64];

    public int[] yFixed = new int[64];

    public int[] baseY = new int[64];

    public int[] zPos = new int[64];

    public int[] accelXFixed = new int[64];

    public int[] accelYFixed = new int[64];

    public int[] airTime = new int[64];

    public int[] animType = new int[64];

    public int[] animState = new int[64];

    public int[] entityAnim = new int[64];

    public int[] delays = new int[64];

    public int[] animFrame = new int[64];

    public int[] debrisXs = new int[64];

    public int[] debrisYs = new int[64];

    public int[] attackPower = new int[64];

    public int[] attackIndex = new int[64];

    public int[] boxLeft = new int[64];

    public int[] angle = new int[64];

    public int[] blockStates = new int[64];

    public int[] boxWidth = new int[64];

    public int[] boxHeight = new int[64];

    public int[] boxDepth = new int[64];

    public int[] actionState = new int[64];

    public int[] offsetX = new int[64];

    public int[] bottomEdges = new int[64];

    public int[] leftEdges = new int[64];

    public int[] extentX = new int[64];

    public int[] extentY = new int[64];

    public int[] extentZ = new int[64];

    public int[] spriteTimer = new int[64];

    public byte[] facingFlags = new byte[64];

    public int[] controlFlags = new int[64];

    public int[] stateFlags = new int[64];

    public int[] hitboxIds = new int[64];

    public int[] attackIds = new int[64];

    public int[] grabTarget = new int[64];

    public int[] childIndex = new int[64];

    public int[] effects = new int[64];

    public int[] rightBounds = new int[64];

    public int[] damage = new int[64];

    public int[] damageTaken = new int[64];

    public int[] actionTimers = new int[64];

    public int[] actionIds = new int[64];

    /**
     * Indexed by animType. Each row is an animation script read by advanceFrame.
     */
    public int[][][] actTables = new int[8][][];

    public int bossTimerValue;

    public int[] settings = new int[16];


    private void updateCollisions() {
        int[] attackBox = new int[6];
        int[] hurtBox = new int[6];

        for (int activeSlot = 0; activeSlot < this.activeCount; ++activeSlot) {
            int attacker = this.activeList[activeSlot];
            // A set facing flag mirrors the box about posX. For example, with offset 10, extent 20
            // and posX 100, the box spans 110..130 unmirrored and 70..90 mirrored.
            if (this.facingFlags[attacker] != 0) {
                attackBox[0] = -this.offsetX[attacker] - this.extentX[attacker];
            } else {
                attackBox[0] = this.offsetX[attacker];
            }

            attackBox[0] += this.posX[attacker];
            attackBox[1] = this.bottomEdges[attacker] + this.baseY[attacker] - this.zPos[attacker];
            attackBox[2] = -this.zPos[attacker] + this.leftEdges[attacker];
            attackBox[3] = attackBox[0] + this.extentX[attacker];
            attackBox[4] = attackBox[1] + this.extentY[attacker];
            attackBox[5] = attackBox[2] + this.extentZ[attacker];

            for (int targetSlot = 0; targetSlot < this.enemyCount; ++targetSlot) {
                int target = this.enemyYs[targetSlot];
                // A pair is tested only if all of these hold. The two are on different sides by
                // enabled[], unless the attacker has control bit 2. They are not the same entity.
                // The target is not already locked to this attacker. A target with bit 128 is hit
                // only by an attacker with bit 64. The player is skipped while state bit 1024 is
                // set.
                if ((this.enabled[attacker] != this.enabled[target] || (this.controlFlags[attacker] & 2) != 0) && attacker != target && this.hitboxIds[target] != attacker && ((this.controlFlags[target] & 128) == 0 || (this.controlFlags[attacker] & 64) != 0) && (target != this.playerIndex || (this.stateFlags[this.playerIndex] & 1024) == 0)) {
                    // The hurt box is mirrored the same way as the attack box, using the box
                    // fields set by script opcode -3.
                    if (this.facingFlags[target] != 0) {
                        hurtBox[0] = -this.boxLeft[target] - this.boxWidth[target];
                    } else {
                        hurtBox[0] = this.boxLeft[target];
                    }

                    hurtBox[0] += this.posX[target];
                    hurtBox[1] = this.angle[target] + this.baseY[target] - this.zPos[target];
                    hurtBox[2] = -this.zPos[target] + this.blockStates[target];
                    hurtBox[3] = hurtBox[0] + this.boxWidth[target];
                    hurtBox[4] = hurtBox[1] + this.boxHeight[target];
                    hurtBox[5] = hurtBox[2] + this.boxDepth[target];
                    if (overlap3D(attackBox, hurtBox)) {
                        // This rewrites the attacker's hit type before it selects the row of
                        // hitReactionTable below, so it must stay ahead of that lookup.
                        if ((this.animType[target] == 0 && (this.chargeLevel & 2) != 0) || (this.animState[target] == 12 && (this.actionState[attacker] == 1 || this.actionState[attacker] == 2 || this.actionState[attacker] == 3))) {
                            this.actionState[attacker] = 5;
                        }

                        // Bit 2 of chargeLevel is cleared after any landed hit, so it can upgrade
                        // only one hit.
                        this.chargeLevel &= -3;
                        // A carried child is dropped before the reaction is applied. Effect 2
                        // throws it with action 44, and any other effect sends it off with action
                        // 43. The link is then cleared so it is not dropped twice.
                        if (this.childIndex[target] != -1) {
                            int child = this.childIndex[target];
                            if (this.effects[target] == 2) {
                                if (this.facingFlags[target] != 0) {
                                    this.setSpeed(child, -8, 0);
                                } else {
                                    this.setSpeed(child, 8, 0);
                                }

                                if (this.yFixed[target] - this.yFixed[child] <= 0) {
                                    this.setY(child, this.baseY[child] - 8);
                                }

                                // Speeds and accelerations use 65536 per unit, like `unit` below.
                                // -524288 is -8.0 and 327680 is 5.0.
                                this.setAccelerationY(child, -524288, 327680);
                                this.actionTimers[child] = 0;
                                this.actionIds[child] = 0;
                                this.animState[child] = 0;
                                this.actionCodes[child] = 44;
                            } else {
                                this.controlFlags[child] = 0;
                                this.actionTimers[child] = this.effects[target] == 3 ? 6 : 0;
                                if (this.facingFlags[target] != 0) {
                                    this.setAcceleration(child, -262144, 0);
                                } else {
                                    this.setAcceleration(child, 262144, 0);
                                }

                                if (this.yFixed[target] - this.yFixed[child] <= 0) {
                                    this.setY(child, this.baseY[child] - 6);
                                }

                                this.setAccelerationY(child, -393216, 524288);
                                this.actionCodes[child] = 43;
                            }

                            this.childIndex[target] = -1;
                            this.effects[target] = -1;
                        }

                        // Reaction kind and animation come from the airborne or grounded columns of the hit type.
                        int hitType = this.actionState[attacker];
                        int reaction;
                        int reactionAnim;
                        if (this.baseY[target] < this.getGroundDistance(target)) {
                            reaction = this.hitReactionTable[hitType][2];
                            reactionAnim = this.hitReactionTable[hitType][3];
                        } else {
                            reaction = this.hitReactionTable[hitType][0];
                            reactionAnim = this.hitReactionTable[hitType][1];
                        }

                        // A target of animType 0 in animation 35, 36 or 37, hit by an attacker
                        // facing the other way, turns reaction 1 or 2 into reaction 9. Reaction 9
                        // takes no damage.
                        if (this.animType[target] == 0 && this.facingFlags[target] != this.facingFlags[attacker]) {
                            switch (this.animState[target]) {
                                case 35:
                                    if (reaction == 1) {
                                        reaction = 9;
                                        reactionAnim = 36;
                                    } else if (reaction == 2) {
                                        reaction = 9;
                                        reactionAnim = 37;
                                    }
                                    break;
                                case 36:
                                case 37:
                                    if (reaction == 1 || reaction == 2) {
                                        reaction = 9;
                                        reactionAnim = 35;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (this.grabTarget[target] != -1) {
                            // advanceFrame and the setters act on currentIndex, so it is assigned
                            // before each use.
                            this.currentIndex = this.grabTarget[target];
                            if ((this.stateFlags[this.currentIndex] & 1024) != 0) {
                                this.animState[this.currentIndex] = 9;
                                this.actionCodes[this.currentIndex] = 6;
                                this.advanceFrame(1);
                                // Round the height up to the next multiple of 10.
                                int snappedZ = (this.zPos[this.currentIndex] / 10 + (this.zPos[this.currentIndex] % 10 == 0 ? 0 : 1)) * 10;
                                if (snappedZ >= this.zPos[this.currentIndex]) {
                                    this.setHeight(this.currentIndex, snappedZ - 2);
                                }

                                // The released entity is stepped 5 units away from its facing. The
                                // step is undone unless adjustHorizontal leaves state bit 64 set.
                                int previousX = this.posX[this.currentIndex];
                                int direction = this.facingFlags[this.currentIndex] == 0 ? -1 : 1;
                                this.setX(this.currentIndex, this.posX[this.currentIndex] + direction * 5);
                                this.adjustHorizontal(previousX);
                                if ((this.stateFlags[this.currentIndex] & 64) == 0) {
                                    this.setX(this.currentIndex, this.posX[this.currentIndex] + direction * -1 * 5);
                                }
                            }

                            // -1053 is ~1052, which clears state bits 4, 8, 16 and 1024 on the
                            // released entity.
                            this.stateFlags[this.currentIndex] &= -1053;
                            this.grabTarget[target] = -1;
                        }

                        this.stateFlags[target] &= -17;
                        if (reaction != 1) {
                            // -13 clears bits 4 and 8. Reaction 1 keeps them because case 1 sets
                            // one of them again and restarts frameCounters at 10 itself.
                            this.stateFlags[target] &= -13;
                            this.frameCounters[target] = 0;
                        }

                        this.currentIndex = target;
                        int directionX;
                        int directionY;
                        int unit = 65536;
                        // Reactions 1, 2 and 9 push via setAcceleration. Reactions 3 to 8 launch
                        // via setFrameData. In both cases the horizontal sign follows the
                        // attacker's facing.
                        switch (reaction) {
                            case 1:
                                if (this.animState[attacker] == 3) {
                                    this.stateFlags[this.currentIndex] |= 4;
                                } else if (this.animState[attacker] == 4) {
                                    this.stateFlags[this.currentIndex] |= 8;
                                }

                                this.animState[this.currentIndex] = reactionAnim;
                                this.actionCodes[this.currentIndex] = 12;
                                this.frameCounters[this.currentIndex] = 10;
                                if (this.facingFlags[attacker] != 0) {
                                    directionX = -1;
                                    directionY = 1;
                                } else {
                                    directionX = 1;
                                    directionY = -1;
                                }

                                // 16384 is 0.25 of a unit, so the target is pushed 1.0 sideways
                                // and 0.25 vertically.
                                this.setAcceleration(this.currentIndex, directionX * unit, directionY * 16384);
                                this.advanceFrame(1);
                                break;
                            case 2:
                                this.animState[this.currentIndex] = reactionAnim;
                                this.actionCodes[this.currentIndex] = 13;
                                if (this.facingFlags[attacker] != 0) {
                                    directionX = -1;
                                    directionY = 1;
                                } else {
                                    directionX = 1;
                                    directionY = -1;
                                }

                                this.setAcceleration(this.currentIndex, directionX * 131072, directionY * 65536);
                                this.advanceFrame(1);
                                break;
                            case 3:
                                this.animState[this.currentIndex] = reactionAnim;
                                this.actionCodes[this.currentIndex] = 14;
                                if (this.facingFlags[attacker] != 0) {
                                    directionX = -3;
                                } else {
                                    directionX = 3;
                                }

                                this.setFrameData(this.currentIndex, directionX * unit, -36 * unit, 0, 0, 16 * unit, 0);
                                this.advanceFrame(1);
                                break;
                            case 4:
                                this.animState[this.currentIndex] = reactionAnim;
                                this.actionCodes[this.currentIndex] = 14;
                                if (this.facingFlags[attacker] != 0) {
                                    directionX = -10;
                                } else {
                                    directionX = 10;
                                }

                                this.setFrameData(this.currentIndex, directionX * unit, -24 * unit, 0, 0, 15 * unit, 0);
                                this.advanceFrame(1);
                                break;
                            case 5:
                                this.animState[this.currentIndex] = reactionAnim;
                                this.actionCodes[this.currentIndex] = 14;
                                if (this.facingFlags[attacker] != 0) {
                                    directionX = -10;
                                } else {
                                    directionX = 10;
                                }

                                this.setFrameData(this.currentIndex, directionX * unit, -22 * unit, 0, 0, 15 * unit, 0);
                                this.advanceFrame(1);
                                break;
                            case 6:
                                this.animState[this.currentIndex] = reactionAnim;
                                this.actionCodes[this.currentIndex] = 14;
                                if (this.facingFlags[attacker] != 0) {
                                    directionX = -8;
                                } else {
                                    directionX = 8;
                                }

                                this.setFrameData(this.currentIndex, directionX * unit, -40 * unit, 0, 0, 16 * unit, 0);
                                this.advanceFrame(1);
                                break;
                            case 7:
                                this.animState[this.currentIndex] = reactionAnim;
                                this.actionCodes[this.currentIndex] = 14;
                                if (this.facingFlags[attacker] != 0) {
                                    directionX = -3;
                                } else {
                                    directionX = 3;
                                }

                                this.setFrameData(this.currentIndex, directionX * unit, -40 * unit, 0, 0, 16 * unit, 0);
                                this.advanceFrame(1);
                                break;
                            case 8:
                                this.animState[this.currentIndex] = reactionAnim;
                                this.actionCodes[this.currentIndex] = 15;
                                if (this.facingFlags[attacker] != 0) {
                                    directionX = -4;
                                } else {
                                    directionX = 4;
                                }

                                this.setFrameData(this.currentIndex, directionX * unit, -6 * unit, 0, 0, 10 * unit, 0);
                                this.advanceFrame(1);
                                break;
                            case 9:
                                this.animState[this.currentIndex] = reactionAnim;
                                this.actionCodes[this.currentIndex] = 5;
                                if (this.facingFlags[attacker] != 0) {
                                    directionX = -1;
                                    directionY = 1;
                                } else {
                                    directionX = 1;
                                    directionY = -1;
                                }

                                this.setAcceleration(this.currentIndex, directionX * unit, directionY * 32768);
                                this.advanceFrame(1);
                                break;
                            default:
                                break;
                        }

                        // Reaction 9 deals no damage. damageTaken first holds the health before
                        // the hit and, after the clamp, the amount actually lost. For example,
                        // health 30 hit for 50 ends at 0 with damageTaken 30.
                        if (reaction != 9) {
                            this.damageTaken[target] = this.damage[target];
                            if (attacker != this.playerIndex && (this.stateFlags[attacker] & 512) == 0) {
                                // The damage is (base × step) >> 4, since * binds tighter than >>,
                                // so a step of 16 means ×1. For example, base 20 with step 12
                                // gives 240 >> 4 = 15. Even rows of animationSteps apply here and
                                // odd rows in the branch below. attackPhase must be 0 or 1 and
                                // animPhase 0..7, or the index is out of range.
                                this.damage[target] -= this.soundEventTable[this.rightBounds[attacker]][0] * this.animationSteps[this.attackPhase << 1][this.animPhase] >> 4;
                                this.hitFlashTimer = 0;
                            } else {
                                this.score += this.soundEventTable[this.rightBounds[attacker]][1];
                                this.damage[target] -= this.soundEventTable[this.rightBounds[attacker]][0] * this.animationSteps[1 + (this.attackPhase << 1)][this.animPhase] >> 4;
                                ++this.comboCount;
                                this.hitFlashTimer = 10;
                            }

                            if (this.damage[target] < 0) {
                                this.damage[target] = 0;
                            }

                            this.damageTaken[target] -= this.damage[target];
                        }

                        if (this.bossTimerValue == 0 && this.facing != 29) {
                            this.queueTrack(this.soundEventTable[this.rightBounds[attacker]][2]);
                        }

                        // Locks the target to this attacker and its current animation, so one
                        // swing cannot hit it again on later ticks.
                        this.hitboxIds[target] = attacker;
                        this.attackIds[target] = this.animState[attacker];
                        // The hit effect is spawned at the centre of the hurt box, in screen x
                        // (scrollX subtracted).
                        this.currentIndex = this.allocSprite(38, 5, 7, hurtBox[0] + (this.boxWidth[target] >> 1) - this.scrollX, this.angle[target] + this.baseY[target] + (this.boxHeight[target] >> 1), this.zPos[target], 0);
                        this.enabled[this.currentIndex] = 3;
                        this.animFrame[this.currentIndex] = -1;
                        this.damage[this.currentIndex] = 10;
                        if (this.enabled[attacker] == 2 && this.effects[attacker] == 0) {
                            this.tryLock(attacker);
                        }
                    }
                }
            }
        }

    }

    // Boxes are {minX, minY, minZ, maxX, maxY, maxZ}.
    private static boolean overlap3D(int[] first, int[] second) {
        boolean overlapping = false;
        // Comparisons are strict, so boxes that only touch do not overlap. For example, a max x of
        // 10 against a min x of 10 is no hit.
        if (first[3] > second[0] && first[0] < second[3] && first[4] > second[1] && first[1] < second[4] && first[5] > second[2] && first[2] < second[5]) {
            overlapping = true;
        }

        return overlapping;
    }

    private void advanceFrame(int mode) {
        // The hit lock set at 465 lasts only while the attacker stays in the animation that landed
        // the hit. Once that changes, the same attacker can hit this entity again.
        if (this.hitboxIds[this.currentIndex] != -1 && this.attackIds[this.currentIndex] != this.animState[this.hitboxIds[this.currentIndex]]) {
            this.hitboxIds[this.currentIndex] = -1;
            this.attackIds[this.currentIndex] = -1;
        }

        // Clears bit 64 so that the check after adjustHorizontal at 297 sees only what that call
        // sets.
        this.stateFlags[this.currentIndex] &= -65;
        // While the animation is unchanged, only mode 1 counts the frame timer down. The script
        // advances once the timer goes below zero. A new animState restarts the script at position
        // 0 with cleared control flags.
        if (this.animState[this.currentIndex] == this.entityAnim[this.currentIndex]) {
            if ((this.controlFlags[this.currentIndex] & 1) != 0) {
                return;
            }

            if (mode == 1) {
                this.spriteTimer[this.currentIndex]--;
            }

            if (this.spriteTimer[this.currentIndex] >= 0) {
                return;
            }
        } else {
            this.entityAnim[this.currentIndex] = this.animState[this.currentIndex];
            this.delays[this.currentIndex] = 0;
            this.controlFlags[this.currentIndex] = 0;
        }

        int[][] table = this.actTables[this.animType[this.currentIndex]];
        int anim = this.animState[this.currentIndex];
        int position = this.delays[this.currentIndex];

        // Negative entries are opcodes: -2 jump, -3 hurt box, -4 attack box, -7 hit type, -5 skip, -1 end.
        int entry;
        // Each row of the animation script is a flat int list read from delays[] onward. A -2
        // entry jumps to the position stored in the next slot. Then the opcodes are honoured only
        // in this fixed order: -3, -4, -7, -5, then a frame. A row that lists them in another
        // order leaves the later ones for the next call.
        if ((entry = table[anim][position]) == -2) {
            position = table[anim][position + 1];
            entry = table[anim][position];
        }

        if (entry == -3) {
            int index = position + 1;
            this.boxLeft[this.currentIndex] = table[anim][index++];
            this.angle[this.currentIndex] = table[anim][index++];
            this.blockStates[this.currentIndex] = table[anim][index++];
            this.boxWidth[this.currentIndex] = table[anim][index++];
            this.boxHeight[this.currentIndex] = table[anim][index++];
            this.boxDepth[this.currentIndex] = table[anim][index];
            position += 7;
            entry = table[anim][position];
        }

        if (entry == -4) {
            int index = position + 1;
            this.actionState[this.currentIndex] = table[anim][index++];
            this.offsetX[this.currentIndex] = table[anim][index++];
            this.bottomEdges[this.currentIndex] = table[anim][index++];
            this.leftEdges[this.currentIndex] = table[anim][index++];
            this.extentX[this.currentIndex] = table[anim][index++];
            this.extentY[this.currentIndex] = table[anim][index++];
            this.extentZ[this.currentIndex] = table[anim][index];
            position += 8;
            entry = table[anim][position];
        }

        if (entry == -7) {
            ++position;
            this.rightBounds[this.currentIndex] = table[anim][position++];
            entry = table[anim][position];
        }

        if (entry == -5) {
            position += 4;
            entry = table[anim][position];
        }

        // A non-negative entry starts a frame lasting that many ticks, followed by five values.
        // The six slots are consumed and the position saved, so the next call resumes after this
        // frame.
        if (entry >= 0) {
            this.spriteTimer[this.currentIndex] = entry;
            int index = position + 1;
            this.controlFlags[this.currentIndex] = table[anim][index++];
            this.debrisXs[this.currentIndex] = table[anim][index++];
            this.debrisYs[this.currentIndex] = table[anim][index++];
            this.attackPower[this.currentIndex] = table[anim][index++];
            this.attackIndex[this.currentIndex] = table[anim][index];
            position += 6;
            this.delays[this.currentIndex] = position;
            return;
        }

        // -1 sets control bit 1, which makes later calls return early while the animation stays
        // the same, holding the last frame.
        if (entry == -1) {
            this.controlFlags[this.currentIndex] |= 1;
            ++position;
        }

        this.delays[this.currentIndex] = position;
    }

    private void updateFinisher() {
        // Counter bit 2 makes the finisher run only once. If the timer has reached 0 while the
        // player is off the ground, it retries on each call until the player lands.
        if ((this.counter & 2) == 0) {
            if (this.comboTimer > 0) {
                --this.comboTimer;
            }

            if (this.comboTimer == 0) {
                // Set before isOnGround and advanceFrame, which act on currentIndex.
                this.currentIndex = this.playerIndex;
                if (this.isOnGround()) {
                    this.counter |= 2;
                    this.animState[this.playerIndex] = 34;
                    this.actionCodes[this.playerIndex] = 32;
                    // damageTaken keeps the health the player had before it is set to 0.
                    this.damageTaken[this.playerIndex] = this.damage[this.playerIndex];
                    this.damage[this.playerIndex] = 0;
                    if (this.childIndex[this.playerIndex] != -1) {
                        int child = this.childIndex[this.playerIndex];
                        if (this.effects[this.playerIndex] == 2) {
                            if (this.facingFlags[this.playerIndex] != 0) {
                                this.setSpeed(child, -6, 0);
                            } else {
                                this.setSpeed(child, 6, 0);
                            }

                            this.setAccelerationY(child, -458752, 237568);
                            this.actionTimers[child] = 0;
                            this.actionIds[child] = 0;
                            this.animState[child] = 0;
                            this.actionCodes[child] = 44;
                        } else {
                            this.controlFlags[child] = 0;
                            this.actionTimers[child] = this.effects[this.playerIndex] == 3 ? 6 : 0;
                            if (this.facingFlags[this.playerIndex] != 0) {
                                this.setAcceleration(child, -131072, 0);
                            } else {
                                this.setAcceleration(child, 131072, 0);
                            }

                            this.setAccelerationY(child, -262144, 262144);
                            this.actionCodes[child] = 43;
                        }

                        this.childIndex[this.playerIndex] = -1;
                        this.effects[this.playerIndex] = -1;
                    }

                    // Unlike the release in updateCollisions, the grabbed entity here gets no
                    // height snap or push.
                    if (this.grabTarget[this.playerIndex] != -1) {
                        int grabbed = this.grabTarget[this.playerIndex];
                        if ((this.stateFlags[grabbed] & 1024) != 0) {
                            this.animState[grabbed] = 9;
                            this.actionCodes[grabbed] = 6;
                            this.currentIndex = grabbed;
                            this.advanceFrame(1);
                        }

                        this.stateFlags[grabbed] &= -1053;
                        this.grabTarget[this.playerIndex] = -1;
                    }
                }
            }

        }
    }

    private void updateScore() {
        // Caps the score at 8 digits.
        if (this.score > 99999999) {
            this.score = 99999999;
        }

        // attackTimer holds the score from the previous call. Crossing 20000, and then each
        // multiple of 50000, adds one to countdown, capped at 9. Only one is added per call, so a
        // jump from 19000 to 52000 adds just one.
        if (this.attackTimer < 20000 && this.score >= 20000) {
            ++this.countdown;
            if (this.countdown > 9) {
                this.countdown = 9;
            }
        } else if (this.score / 50000 > this.attackTimer / 50000) {
            ++this.countdown;
            if (this.countdown > 9) {
                this.countdown = 9;
            }
        }

        this.attackTimer = this.score;
    }

    /**
     * settings[10..14] hold the top five scores in descending order. A higher score shifts the
     * lower ones down, and the last one drops off. The method returns the rank 0..4, or -1 if the
     * score beats none. Because the test is strict, a tie ranks below the existing equal score.
     */
    private int recordHighScore(int newScore) {
        int rank = -1;
        int slot = 0;

        while (slot < 5) {
            if (this.settings[10 + slot] < newScore) {
                for (int shift = 4; shift > slot; --shift) {
                    this.settings[10 + shift] = this.settings[10 + shift - 1];
                }

                this.settings[10 + slot] = newScore;
                rank = slot;
                break;
            }

            ++slot;
        }

        return rank;
    }

    /**
     * The black bars are filled after the sprites, so they cover anything drawn into the bottom
     * strip or the 2-pixel side margins. The HUD is drawn over them last.
     */
    private void paintHud(Graphics graphics) {
        this.drawBackground(graphics);
        this.renderSprites(graphics);
        graphics.setColor(0);
        this.setClipAt(graphics, 0, 125, 132, 22);
        this.fillRectAt(graphics, 0, 125, 132, 22);
        graphics.setColor(0);
        this.setClipAt(graphics, 0, 0, 2, 176);
        this.fillRectAt(graphics, 0, 0, 2, 176);
        this.setClipAt(graphics, 130, 0, 2, 176);
        this.fillRectAt(graphics, 130, 0, 2, 176);
        this.renderHud(graphics);
        // Runs once per painted frame and compares against the score seen at the previous paint.
        this.updateScore();
    }
}
