import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All sprite state lives in parallel 64-entry arrays indexed by current, so current must stay in
 * 0..63. Each update method below works on sprite current and returns 0, except updateKnockedDown,
 * which can return 2.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private String menuStatusText = "";
    private String menuNoticeText = "";

    private Image gameImage;

    public final int[] ANIM_FRAME_BASE = {0, 3, 4};
    public final int[] STATE_TIMER_VALUES = {64, 44};
    public final int[] BLOCK_TIMER_VALUES = {50, 35};
    public final int[] AI_FLAG_TABLE = {50, 15, 50, 15, 70, 100};
    public final int[] GROUND_THRESHOLDS = {-12, -4, 24, 8};
    public final int[] HORIZONTAL_ACCEL_TABLE = {1, 1, 2, 1, 1, 2, 3};

    /**
     * The row is menuScreen << 1, plus 1 when sprPushBack is 0, so menuScreen must be 0 or 1. The
     * column is B_stage, so it must be 0..7. Entries are damage multipliers in sixteenths: 16
     * leaves damage unchanged, 8 halves it and 24 gives 1.5x.
     */
    public final int[][] VERTICAL_ACCEL_TABLE = {
            {12, 12, 16, 20, 20, 24, 24, 32},
            {20, 20, 16, 16, 12, 12, 8, 8},
            {8, 8, 12, 16, 16, 20, 20, 24},
            {24, 24, 20, 20, 16, 16, 12, 12}
    };

    public int stateCounter = 0;

    public final int[][] BONUS_MESSAGE_TABLE = {
            {0, -1, 290},
            {290, 290, 600},
            {590, 590, 799},
            {-1, -1, -1}
    };

    public final int[][] STAGE_TABLE = {
            {0, 0, 180},
            {180, 180, 340},
            {290, 290, 550},
            {550, -1, 760},
            {700, 700, 1069},
            {-1, -1, -1}
    };

    public final int[][] HEALTH_DROP_TABLE = {
            {0, -1, 170},
            {270, 270, 520},
            {610, 610, 800},
            {800, 800, 989},
            {-1, -1, -1}
    };

    public final int[][] GRAVITY_TABLE = {
            {430, 2, 12, 470, 10},
            {670, 4, 17, 710, 20},
            {620, 3, 14, 660, 30}
    };

    public byte playerFacing;
    public int posX_mirrorOffset;
    public int B_enemyCount;
    public byte currentStage;
    public int[][] currentLevelLayout;
    public int currentBackgroundImageOffset;
    public int[][] currentLevelZones = new int[4][64];
    public byte menuScreen;
    public byte B_stage;
    public short B_lastWaveIndex;
    public short B_lastWaveBonus;
    public int elapsedTime;
    public int score;
    public int waveBonus;
    public int finalScore;
    public int spriteCount;
    public int winStateTicks;
    public int spawnTimer;
    public int credits;
    public int modeFlags;
    public int bonusTextId;
    public int enemyFlags;
    public int playerFlags;
    public int stateTimer;
    public int longJumpCooldown;
    public int sceneTimer;
    public int pressedKeys;
    public int grabbedSprite;
    public int current;

    public int[] sprActionId = new int[64];
    public int[] sprPushBack = new int[64];
    public int[] sprActionDuration = new int[64];
    public int[] sprActionTick = new int[64];
    public byte[] sprHp = new byte[64];
    public int[] sprFixX = new int[64];
    public int[] sprFixXSpeed = new int[64];
    public int[] sprFixY = new int[64];
    public int[] sprFixZ = new int[64];
    public int[] sprFixZSpeed = new int[64];
    public int[] sprBackupPrevX = new int[64];
    public int[] sprBackupPrevY = new int[64];
    public int[] sprActionAim = new int[64];
    public int[] sprSpecIdx = new int[64];
    public int[] sprStartFrame = new int[64];
    public int[] sprPalParam = new int[64];
    public byte[] sprFacing = new byte[64];
    public int[] sprAnimFlags = new int[64];
    public int[] sprStateFlags = new int[64];
    public int[] sprTypeFlags = new int[64];
    public int[] sprTarget = new int[64];
    public int[] sprThrowTarget = new int[64];
    public int[] sprThrowType = new int[64];
    public int[] sprAttackId = new int[64];
    public int[] sprLife = new int[64];
    public int[] sprDamageTaken = new int[64];
    public int[] sprStunTimer = new int[64];
    public int[] sprStunLevel = new int[64];
    public int soundOff;
    public int[] saveData = new int[16];

    private int updateHurt() {
        advanceAnimation(1);
        applyFriction();
        if (sprFixZSpeed[current] == 0) {
            sprBackupPrevX[current] = 0;
        }
        // Bits 4 and 8 together mark a combined state. The sprite then gains 0x10 and sets bit 0
        // of playerFlags when sprPushBack is 0, otherwise bit 0 of enemyFlags.
        if ((sprStateFlags[current] & 4) != 0 && (sprStateFlags[current] & 8) != 0) {
            sprStateFlags[current] |= 0x10;
            if (sprPushBack[current] == 0) {
                playerFlags |= 1;
            } else {
                enemyFlags |= 1;
            }
        }
        // This check runs before the animation-end check, so a sprite with no life and a zero
        // sprBackupPrevY goes to action 32 instead of recovering, even on the last frame.
        if (sprBackupPrevY[current] == 0 && sprLife[current] == 0) {
            sprSpecIdx[current] = 34;
            sprActionId[current] = 32;
            advanceAnimation(1);
        } else if ((sprAnimFlags[current] & 1) != 0) {
            if ((sprStateFlags[current] & 4) != 0 && (sprStateFlags[current] & 8) != 0) {
                sprSpecIdx[current] = 12;
                sprActionId[current] = 13;
                advanceAnimation(1);
                // Clears bits 4 and 8 so the combined-state check at the top no longer sets 0x10
                // on later frames.
                sprStateFlags[current] &= ~0xc;
                sprActionDuration[current] = 0;
            } else {
                sprSpecIdx[current] = 0;
                sprActionId[current] = 1;
                advanceAnimation(1);
            }
        }
        resolveCollisions();
        applyVelocity();
        finishUpdate(2);
        // This is decremented after finishUpdate on every frame, including the frame that reset it
        // to 0, so it ends that frame at -1.
        sprActionDuration[current]--;
        return 0;
    }

    private int updateHurtHeld() {
        advanceAnimation(1);
        // Unlike updateHurt, 0x10 and the side flag are set on every frame. 0x10 is cleared only
        // when the animation ends.
        sprStateFlags[current] |= 0x10;
        if (sprPushBack[current] == 0) {
            playerFlags |= 1;
        } else {
            enemyFlags |= 1;
        }
        applyFriction();
        if (sprFixZSpeed[current] == 0) {
            sprBackupPrevX[current] = 0;
        }
        if (sprBackupPrevY[current] == 0 && sprLife[current] == 0) {
            sprSpecIdx[current] = 34;
            sprActionId[current] = 32;
            advanceAnimation(1);
        } else if ((sprAnimFlags[current] & 1) != 0) {
            sprStateFlags[current] &= ~0x10;
            sprSpecIdx[current] = 0;
            sprActionId[current] = 1;
            advanceAnimation(1);
        }
        resolveCollisions();
        applyVelocity();
        finishUpdate(2);
        return 0;
    }

    private int updateKnockback() {
        advanceAnimation(1);
        sprStateFlags[current] |= 0x800;
        applyGravity();
        // Rebound off a wall
        if ((sprStateFlags[current] & 0x40) != 0) {
            // The arithmetic shift keeps the sign, so a speed of 262144 rebounds at -65536.
            // Negative odd values round down, so -5 becomes -2.
            setHorizontalMotion(current, -(sprFixZSpeed[current] >> 2), 0);
            setVerticalMotion(current, -393216, 1048576);
            sprSpecIdx[current] = 16;
            sprActionId[current] = 15;
            advanceAnimation(1);
            // && binds tighter than ||. Vibration fires when sprBackupPrevY is 0, or when type
            // flag 0x10 is set and life has reached 0.
            if (sprBackupPrevY[current] == 0 || (sprTypeFlags[current] & 0x10) != 0 && sprLife[current] == 0) {
                vibrate(200);
            }
        }
        if (hasLanded()) {
            landOnGround();
            spawnLandingDust(current);
            setHorizontalMotion(current, sprFixZSpeed[current] >> 2, 0);
            setVerticalMotion(current, -131072, 131072);
            sprActionId[current] = 15;
            advanceAnimation(1);
            if (sprBackupPrevY[current] == 0 || (sprTypeFlags[current] & 0x10) != 0 && sprLife[current] == 0) {
                vibrate(200);
            }
        }
        clampToStage();
        applyVelocity();
        finishUpdate(2);
        return 0;
    }

    private int updateFalling() {
        advanceAnimation(1);
        sprStateFlags[current] |= 0x800;
        applyGravity();
        if ((sprStateFlags[current] & 0x40) != 0) {
            setHorizontalMotion(current, -(sprFixZSpeed[current] >> 2), 0);
            setVerticalMotion(current, -393216, 1048576);
            sprSpecIdx[current] = 16;
            sprActionId[current] = 15;
            advanceAnimation(1);
            if (sprBackupPrevY[current] == 0 || (sprTypeFlags[current] & 0x10) != 0 && sprLife[current] == 0) {
                vibrate(200);
            }
        }
        if (hasLanded()) {
            landOnGround();
            spawnLandingDust(current);
            setHorizontalMotion(current, 0, 0);
            setVerticalMotion(current, 0, 0);
            // Spec 16 comes from a wall rebound, so a landing after a rebound uses 17 and any
            // other landing uses 14.
            sprSpecIdx[current] = sprSpecIdx[current] == 16 ? 17 : 14;
            sprActionId[current] = 19;
            advanceAnimation(1);
            if (sprBackupPrevY[current] == 0 || (sprTypeFlags[current] & 0x10) != 0 && sprLife[current] == 0) {
                vibrate(500);
            }
        }
        finishUpdate(2);
        return 0;
    }

    private int updateSlide() {
        // The animation is not advanced here, so the sprite keeps its current frame while moving.
        applyVelocity();
        finishUpdate(2);
        return 0;
    }

    private int updateLaunched() {
        advanceAnimation(1);
        sprStateFlags[current] |= 0x800;
        // Gravity, rebound and landing apply only while animation flag 0x10 is set. This method
        // never calls applyVelocity.
        if ((sprAnimFlags[current] & 0x10) != 0) {
            applyGravity();
            if ((sprStateFlags[current] & 0x40) != 0) {
                setHorizontalMotion(current, -(sprFixZSpeed[current] >> 2), 0);
                setVerticalMotion(current, -393216, 1048576);
                sprSpecIdx[current] = 16;
                sprActionId[current] = 15;
                advanceAnimation(1);
            }
            if (hasLanded()) {
                landOnGround();
                spawnLandingDust(current);
                setHorizontalMotion(current, sprFixZSpeed[current] >> 2, 0);
                setVerticalMotion(current, -131072, 131072);
                sprSpecIdx[current] = 14;
                sprActionId[current] = 15;
                advanceAnimation(1);
            }
        }
        clampToStage();
        finishUpdate(2);
        return 0;
    }

    private int updateRecoil() {
        sprStateFlags[current] |= 0x800;
        advanceAnimation(1);
        // Once the animation ends, the sprite switches to action 14 and is launched 655360
        // horizontally toward its facing side.
        if ((sprAnimFlags[current] & 1) != 0) {
            sprSpecIdx[current] = 13;
            sprActionId[current] = 14;
            setMotion(current, sprFacing[current] != 0 ? 655360 : -655360, -1572864, 0, 0, 983040, 0);
            advanceAnimation(1);
        }
        finishUpdate(2);
        return 0;
    }

    // Returns 2 once a defeated player's animation has finished.
    private int updateKnockedDown() {
        advanceAnimation(1);
        // A held sprite is released here exactly once. sprThrowTarget and sprThrowType are reset
        // to -1 afterwards, so later frames skip this block. The released sprite is first moved
        // onto the holder's position.
        if (sprThrowTarget[current] != -1) {
            int thrown = sprThrowTarget[current];
            setPosition(thrown, sprFixX[current], sprFixY[current], sprFixZ[current]);
            if (sprThrowType[current] == 2) {
                // setHorizontalSpeed gets small values (±6), while setHorizontalMotion below gets
                // much larger ones, so the two calls are not interchangeable.
                setHorizontalSpeed(thrown, sprFacing[current] != 0 ? -6 : 6, 0);
                setVerticalMotion(thrown, -458752, 237568);
                sprStunTimer[thrown] = 0;
                sprStunLevel[thrown] = 0;
                sprSpecIdx[thrown] = 0;
                sprActionId[thrown] = 44;
            } else {
                sprAnimFlags[thrown] = 0;
                // Throw type 3 leaves the released sprite stunned for 6. Any other type except 2
                // clears the stun.
                sprStunTimer[thrown] = sprThrowType[current] == 3 ? 6 : 0;
                setHorizontalMotion(thrown, sprFacing[current] != 0 ? -131072 : 131072, 0);
                setVerticalMotion(thrown, -262144, 262144);
                sprActionId[thrown] = 43;
            }
            sprThrowTarget[current] = -1;
            sprThrowType[current] = -1;
        }
        if (sprLife[current] > 0) {
            if ((sprAnimFlags[current] & 1) != 0) {
                // A sprite that still has life picks its get-up spec from the landing spec: 14
                // leads to 15, anything else to 18.
                sprSpecIdx[current] = sprSpecIdx[current] == 14 ? 15 : 18;
                sprActionId[current] = 20;
                advanceAnimation(1);
            }
        } else if (sprBackupPrevY[current] != 0) {
            sprAnimFlags[current] |= 0x20;
            if ((sprAnimFlags[current] & 1) != 0) {
                // When credits drop to 0 or below, the record is saved before modeFlags is
                // cleared. The save check reads bit 0x20 of modeFlags, so the order matters.
                if ((modeFlags & 1) != 0) {
                    credits--;
                    if (credits <= 0) {
                        posX_mirrorOffset |= 1;
                        if ((modeFlags & 0x20) != 0) {
                            saveData[6] = currentStage + 3;
                            saveRecords();
                        }
                        credits = 0;
                        modeFlags = 0;
                    }
                }
                if ((sprTypeFlags[current] & 8) != 0) {
                    handlePlayerDefeat();
                } else if ((sprTypeFlags[current] & 0x10) != 0) {
                    playSound(14);
                    sceneTimer = 0;
                    playerFacing = 3;
                }
                // Returning here skips finishUpdate for this frame.
                return 2;
            }
        } else if ((sprAnimFlags[current] & 1) != 0) {
            sprSpecIdx[current] = 34;
            sprActionId[current] = 32;
            advanceAnimation(1);
        }
        finishUpdate(2);
        return 0;
    }

    private int updateGetUp() {
        advanceAnimation(1);
        if ((sprAnimFlags[current] & 1) != 0) {
            // Getting up sets 0x80, zeroes all motion and resets the attack state before the next
            // frame.
            sprActionTick[current] = 1;
            sprStateFlags[current] |= 0x80;
            sprSpecIdx[current] = 0;
            sprActionId[current] = 1;
            advanceAnimation(1);
            setMotion(current, 0, 0, 0, 0, 0, 0);
            resetAttackState();
        }
        finishUpdate(2);
        return 0;
    }

    private int updateGrabHold() {
        int target = sprTarget[current];
        advanceAnimation(1);
        if ((sprAnimFlags[current] & 0x10) != 0) {
            setPositionX(target, sprFacing[current] != 0 ? sprFixX[current] - 20 : sprFixX[current] + 20);
        }
        if ((sprAnimFlags[current] & 1) != 0) {
            setAnimationAndAction(current, 49, 25);
            setAnimationAndAction(target, 23, 16);
            sprStateFlags[target] &= ~0x1c;
        }
        applyVelocity();
        finishUpdate(2);
        return 0;
    }

    private int updateGrabControl() {
        int target = sprTarget[current];
        advanceAnimation(1);
        // Key bit 0x10 throws and 0x20 knees, and the throw wins when both are pressed.
        // applyVelocity runs only on frames without a throw.
        if ((pressedKeys & 0x10) != 0) {
            sprStateFlags[target] &= ~0x1c;
            setAnimationAndAction(current, 47, 26);
            setAnimationAndAction(target, 21, 17);
            setPositionX(target, sprFacing[current] != 0 ? sprFixX[current] - 20 : sprFixX[current] + 20);
            // The launch direction follows the target's own facing, while the placement beside the
            // holder follows the holder's facing.
            if (sprFacing[target] != 0) {
                setMotion(target, -655360, -1441792, 0, 0, 524288, 0);
            } else {
                setMotion(target, 655360, -1441792, 0, 0, 524288, 0);
            }
        } else {
            if ((pressedKeys & 0x20) != 0) {
                setAnimationAndAction(current, 48, 27);
                if ((sprStateFlags[target] & 4) != 0 && (sprStateFlags[target] & 8) != 0) {
                    setAnimationAndAction(target, 13, 14);
                    setMotion(target, sprFacing[current] != 0 ? -262144 : 262144, -2097152, 0, 0, 786432, 0);
                    sprStateFlags[target] |= 0x10;
                    sprStateFlags[target] &= ~0x400;
                } else {
                    setAnimationAndAction(target, 22, 16);
                    sprStateFlags[target] |= sprStateFlags[target] + 4 & ~4;
                    sprStateFlags[target] |= 4;
                }
            }
            applyVelocity();
        }
        finishUpdate(2);
        return 0;
    }

    private int updateThrowFinish() {
        int target = sprTarget[current];
        advanceAnimation(1);
        if ((sprAnimFlags[current] & 1) != 0) {
            // sprTarget must hold a valid index here, since it is used directly as an array index.
            // Life is stored before the hit so that, after the clamp at zero, sprDamageTaken holds
            // only the damage actually dealt: 20 life hit for 30 records 20.
            sprDamageTaken[target] = sprLife[target];
            if (sprPushBack[current] == 0) {
                score += attackTable[sprAttackId[current]][1];
                // The multiply runs before the shift, so this is (base * scale) >> 4. For example,
                // base 10 with scale 24 removes 15. A zero sprPushBack takes the odd row and also
                // adds score and bumps B_lastWaveIndex.
                sprLife[target] -= attackTable[sprAttackId[current]][0]
                        * VERTICAL_ACCEL_TABLE[1 + (menuScreen << 1)][B_stage] >> 4;
                B_lastWaveIndex++;
                B_lastWaveBonus = 10;
            } else {
                sprLife[target] -= attackTable[sprAttackId[current]][0]
                        * VERTICAL_ACCEL_TABLE[menuScreen << 1][B_stage] >> 4;
                B_lastWaveBonus = 0;
            }
            if (sprLife[target] < 0) {
                sprLife[target] = 0;
            }
            sprDamageTaken[target] = sprDamageTaken[target] - sprLife[target];
            setHorizontalMotion(current, 0, 0);
            sprSpecIdx[current] = 0;
            sprActionId[current] = 1;
            advanceAnimation(1);
            // The thrower turns round once the throw completes.
            sprFacing[current] ^= 1;
            sprActionAim[current] = 0;
            B_enemyCount = 0;
            sprStateFlags[target] &= ~0x400;
            sprTarget[current] = -1;
        }
        finishUpdate(2);
        return 0;
    }

    private int updateGrabKnee() {
        int target = sprTarget[current];
        if ((sprAnimFlags[current] & 0x10) != 0) {
            // The effect's X has currentBackgroundImageOffset subtracted before spawnSprite. The
            // holder's position is used unshifted everywhere else.
            int effectX = sprFacing[current] != 0 ? sprFixX[current] - 12 : sprFixX[current] + 12;
            int effect = spawnSprite(38, 5, 7, effectX - currentBackgroundImageOffset, sprFixY[current] - 18,
                    sprFixZ[current], 0);
            sprHp[effect] = 3;
            sprStartFrame[effect] = -1;
            sprLife[effect] = 10;
            sprDamageTaken[target] = sprLife[target];
            if (sprPushBack[current] == 0) {
                score += attackTable[sprAttackId[current]][1];
                sprLife[target] -= attackTable[sprAttackId[current]][0]
                        * VERTICAL_ACCEL_TABLE[1 + (menuScreen << 1)][B_stage] >> 4;
                B_lastWaveIndex++;
                B_lastWaveBonus = 10;
            } else {
                sprLife[target] -= attackTable[sprAttackId[current]][0]
                        * VERTICAL_ACCEL_TABLE[menuScreen << 1][B_stage] >> 4;
                B_lastWaveBonus = 0;
            }
            if (sprLife[target] < 0) {
                sprLife[target] = 0;
            }
            sprDamageTaken[target] = sprDamageTaken[target] - sprLife[target];
            // The hit sound is skipped when soundOff is nonzero or playerFacing is 29.
            if (soundOff == 0 && playerFacing != 29) {
                playSound(attackTable[sprAttackId[current]][2]);
            }
        }
        advanceAnimation(1);
        if ((sprAnimFlags[current] & 1) != 0) {
            // If the target carries 0x10, the hold ends. Otherwise both sprites return to the hold
            // pair 49/25 and 23/16, the same pair updateGrabHold sets.
            if ((sprStateFlags[target] & 0x10) != 0) {
                sprStateFlags[target] &= ~0x1c;
                sprSpecIdx[current] = 0;
                sprActionId[current] = 1;
                advanceAnimation(1);
                sprTarget[current] = -1;
            } else {
                setAnimationAndAction(current, 49, 25);
                setAnimationAndAction(target, 23, 16);
            }
        }
        applyVelocity();
        finishUpdate(2);
        return 0;
    }

    private int updateAirborne() {
        advanceAnimation(1);
        applyGravity();
        applyAirControl();
        clampToStage();
        applyVelocity();
        finishUpdate(2);
        return 0;
    }

    private int updateSkid() {
        advanceAnimation(1);
        if ((sprAnimFlags[current] & 0x10) != 0) {
            applyFriction();
            // Stop once the speed points against the facing direction
            if (sprFacing[current] != 0 ? sprFixZSpeed[current] > 0 : sprFixZSpeed[current] < 0) {
                setHorizontalMotion(current, 0, 0);
            }
        }
        if ((sprAnimFlags[current] & 1) != 0) {
            sprSpecIdx[current] = 0;
            sprActionId[current] = 1;
            advanceAnimation(1);
        }
        resolveCollisions();
        clampToStage();
        applyVelocity();
        finishUpdate(2);
        return 0;
    }

    private int updateGrabPunchFinish() {
        int target = sprTarget[current];
        advanceAnimation(1);
        if ((sprAnimFlags[current] & 1) != 0) {
            sprDamageTaken[target] = sprLife[target];
            sprLife[target] -= attackTable[sprAttackId[current]][0]
                    * VERTICAL_ACCEL_TABLE[menuScreen << 1][B_stage] >> 4;
            if (sprLife[target] < 0) {
                sprLife[target] = 0;
            }
            sprDamageTaken[target] = sprDamageTaken[target] - sprLife[target];
            B_lastWaveBonus = 0;
            setHorizontalMotion(current, 0, 0);
            sprSpecIdx[current] = 0;
            sprActionId[current] = 1;
            advanceAnimation(1);
            // Damage goes to sprTarget, but the 0x400 release uses grabbedSprite.
            sprStateFlags[grabbedSprite] &= ~0x400;
            sprTarget[current] = -1;
        }
        finishUpdate(2);
        return 0;
    }

    private int updateCarry() {
        int target = sprTarget[current];
        advanceAnimation(1);
        // Animation flag 4 marks the hit frame. The held sprite is placed 29 to the facing side
        // and 21 up, then damaged. Without flag 4 or 0x10 it is held 18 to the side and 15 up.
        // With 0x10 alone it is not moved.
        if ((sprAnimFlags[current] & 4) != 0) {
            setPositionX(grabbedSprite, sprFacing[current] != 0 ? sprFixX[current] - 29 : sprFixX[current] + 29);
            setPositionY(grabbedSprite, sprFixY[current] - 21);
            sprDamageTaken[target] = sprLife[target];
            sprLife[target] -= attackTable[sprAttackId[current]][0]
                    * VERTICAL_ACCEL_TABLE[menuScreen << 1][B_stage] >> 4;
            if (sprLife[target] < 0) {
                sprLife[target] = 0;
            }
            sprDamageTaken[target] = sprDamageTaken[target] - sprLife[target];
            B_lastWaveBonus = 0;
            if (soundOff == 0 && playerFacing != 29) {
                playSound(attackTable[sprAttackId[current]][2]);
            }
        } else if ((sprAnimFlags[current] & 0x10) == 0) {
            setPositionX(grabbedSprite, sprFacing[current] != 0 ? sprFixX[current] - 18 : sprFixX[current] + 18);
            setPositionY(grabbedSprite, sprFixY[current] - 15);
        }
        if ((sprAnimFlags[current] & 1) != 0) {
            setHorizontalMotion(current, 0, 0);
            sprSpecIdx[current] = 0;
            sprActionId[current] = 1;
            advanceAnimation(1);
            sprStateFlags[grabbedSprite] &= ~0x400;
            sprTarget[current] = -1;
        }
        finishUpdate(2);
        return 0;
    }

    private int updateExit() {
        advanceAnimation(1);
        // Bit 2 of posX_mirrorOffset is set on every frame of this action. On animation end the
        // method switches to action 50 and returns without finishUpdate.
        posX_mirrorOffset |= 2;
        if ((sprAnimFlags[current] & 1) != 0) {
            enemyFlags |= 2;
            stateTimer = 0;
            sprActionId[current] = 50;
            return 0;
        }
        finishUpdate(2);
        return 0;
    }

    private static int updateNone() {
        return 0;
    }

    private int updateThrownLand() {
        advanceAnimation(1);
        if ((sprAnimFlags[current] & 1) != 0) {
            sprSpecIdx[current] = sprThrowType[current] == 2 ? 31 : 30;
            sprActionId[current] = 1;
            advanceAnimation(1);
        }
        applyVelocity();
        finishUpdate(2);
        return 0;
    }
}
