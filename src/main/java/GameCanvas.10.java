import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private String label = "";
    private Image backgroundImage;
    private String hint = "";
    private int cameraY = 0;
    public final int[][] frameRects = {
        {92, 18, 21, 7, 0, 0}, {34, 0, 74, 9, 37, 0}, {0, 9, 112, 9, 56, 0},
        {0, 18, 79, 8, 0, 0}, {0, 26, 66, 61, 0, 0}, {79, 18, 8, 8, 0, 0}
    };
    public final int[] frameOrder = {0, 3, 4};
    public final int[] hitboxOffsets = {-12, -4, 24, 8};
    public final int[][] boxTable = {{-10, -7, 20, 14}, {-10, -7, 20, 14}, {-20, -5, 40, 25}, {-30, -20, 50, 25}};
    public final int[] actionMasks = {15, 7, 4, 8, 0, 0, 0, 0};
    public final String[] stageNames = {
        "[Double Dragon]", "[Fase 1: Periferia]", "[Fase 2: F\u00e1brica]",
        "[Fase 3: Castelo]", "[Chefe Final]", "[Fight of Fate]", "[Miss\u00e3o Conclu\u00edda]"
    };
    public RandomSource random = new RandomSource();
    public int heldKeys;
    public int pressedKeys;
    public int extraKeys;
    public int scrollX;
    public byte difficultyLevel;
    public int score;
    public int[][] spawnScript;
    public int spawnIndex;
    public int gameFlags;
    public int playerFlags;
    public int aiCommand;
    public int playerIndex;
    public int currentEntity;
    // linked lists of entities: next index, or -1 at the end
    public int[] nextEntity = new int[64];
    public int[] entityVelocityX = new int[64];
    public int[] entityVelocityY = new int[64];
    public int[] entityVelocityZ = new int[64];
    public int[] entityState = new int[64];
    public int[] entityX = new int[64];
    public int[] entityGround = new int[64];
    public int[] entityLevel = new int[64];
    public int[] entityDrawOrder = new int[64];
    public int[] entityY = new int[64];
    public int[] entityKind = new int[64];
    public int[] entityInput = new int[64];
    public int[] entityAction = new int[64];
    public int[] entityHealth = new int[64];
    public byte[] entityFacing = new byte[64];
    public int[] entityStatus = new int[64];
    public int[] entityFlags = new int[64];
    public int[] aiFlags = new int[64];
    public int[] entityGrabbedBy = new int[64];
    public int[] entityHeldItem = new int[64];
    public int[] entityItemType = new int[64];
    public int[] aiTimer = new int[64];
    // heads of the entity lists
    public int[] listHeads = new int[6];
    public int[] listCounts = new int[6];
    public int[] settings = new int[16];

    private boolean hasNearbyEnemy() {
        // Nothing is found unless bit 0 of gameFlags or playerFlags is set. Only lists 0 and 2 are
        // scanned, and only members with flag 16.
        if ((gameFlags & 1) == 0 && (playerFlags & 1) == 0) return false;
        for (int i = 0; i <= 2; i += 2) {
            for (int adversary = listHeads[i]; adversary != -1; adversary = nextEntity[adversary]) {
                if ((entityFlags[adversary] & 16) == 0) continue;
                boolean inRange = false;
                if (entityFacing[currentEntity] != 0) {
                    // The reach is 40 pixels toward smaller x for a nonzero facing, and toward
                    // larger x for facing 0. The two ±4 y bands overlap when y differs by at most
                    // 8.
                    if (entityX[adversary] >= entityX[currentEntity] - 40 && entityX[adversary] <= entityX[currentEntity] && entityY[adversary] - 4 <= entityY[currentEntity] + 4 && entityY[adversary] + 4 >= entityY[currentEntity] - 4) {
                        inRange = true;
                    }
                } else if (entityX[adversary] <= entityX[currentEntity] + 40 && entityX[adversary] >= entityX[currentEntity] && entityY[adversary] - 4 <= entityY[currentEntity] + 4 && entityY[adversary] + 4 >= entityY[currentEntity] - 4) {
                    inRange = true;
                }
                if (inRange) return true;
            }
        }
        return false;
    }

    private int tryGrabEnemy() {
        // Only a kind 0 entity with an empty hand can grab, and only when bit 0 of gameFlags or
        // playerFlags is set. The method returns the grabbed index, or -1.
        if (entityHeldItem[currentEntity] != -1) return -1;
        if (entityKind[currentEntity] != 0) return -1;
        if ((gameFlags & 1) == 0 && (playerFlags & 1) == 0) return -1;
        for (int i = 0; i <= 2; i += 2) {
            for (int adversary = listHeads[i]; adversary != -1; adversary = nextEntity[adversary]) {
                if ((entityFlags[adversary] & 16) == 0) continue;
                if (entityFacing[currentEntity] != 0) {
                    // A nonzero facing grabs only an adversary facing 0 that stands 0 to 20 pixels
                    // toward smaller x, within 8 on y and on the same level.
                    if (entityFacing[adversary] != 0 || entityX[adversary] < entityX[currentEntity] - 20 || entityX[adversary] > entityX[currentEntity] || entityY[adversary] - 4 > entityY[currentEntity] + 4 || entityY[adversary] + 4 < entityY[currentEntity] - 4 || entityLevel[adversary] != entityLevel[currentEntity]) continue;
                    int originalEntity = currentEntity;
                    int originalX = entityX[adversary];
                    // currentEntity points at the adversary during adjustHorizontal. The grabber
                    // is then placed from the adversary's resulting x, so the 15-pixel gap holds
                    // even if the adversary moved.
                    setX(adversary, entityX[originalEntity] - 15);
                    currentEntity = adversary;
                    adjustHorizontal(originalX);
                    currentEntity = originalEntity;
                    setX(originalEntity, entityX[adversary] + 15);
                    entityLevel[adversary] = entityLevel[originalEntity];
                    entityGround[adversary] = entityGround[originalEntity];
                    int previousEntity = currentEntity;
                    int previousHeight = entityY[adversary];
                    // The adversary takes the grabber's level, ground and y. The grabber then
                    // takes the adversary's y after adjustVertical, so both end at one height.
                    entityY[adversary] = entityY[originalEntity];
                    currentEntity = adversary;
                    adjustVertical(previousHeight);
                    currentEntity = previousEntity;
                    setHeight(currentEntity, entityY[adversary]);
                    // The grabbed entity is drawn one step after the grabber.
                    entityDrawOrder[adversary] = entityDrawOrder[currentEntity] + 1;
                    return adversary;
                }
                if (entityFacing[adversary] != 1 || entityX[adversary] > entityX[currentEntity] + 20 || entityX[adversary] < entityX[currentEntity] || entityY[adversary] - 4 > entityY[currentEntity] + 4 || entityY[adversary] + 4 < entityY[currentEntity] - 4 || entityLevel[adversary] != entityLevel[currentEntity]) continue;
                int originalEntity = currentEntity;
                int originalX = entityX[adversary];
                setX(adversary, entityX[originalEntity] + 15);
                currentEntity = adversary;
                adjustHorizontal(originalX);
                currentEntity = originalEntity;
                setX(originalEntity, entityX[adversary] - 15);
                entityLevel[adversary] = entityLevel[originalEntity];
                entityGround[adversary] = entityGround[originalEntity];
                int previousEntity = currentEntity;
                int previousHeight = entityY[adversary];
                entityY[adversary] = entityY[originalEntity];
                currentEntity = adversary;
                adjustVertical(previousHeight);
                currentEntity = previousEntity;
                setHeight(currentEntity, entityY[adversary]);
                entityDrawOrder[adversary] = entityDrawOrder[currentEntity] + 1;
                return adversary;
            }
        }
        return -1;
    }

    private boolean canAttackTarget() {
        if (listCounts[0] == 0) return false;
        if ((gameFlags & 2) != 0) return false;
        // No attack is possible while the player has flag 128 or 2048 set (2176 is both), holds an
        // item, is grabbed, or has status bit 4.
        if ((entityFlags[playerIndex] & 2176) != 0) return false;
        if (entityHeldItem[playerIndex] != -1) return false;
        if (entityGrabbedBy[playerIndex] != -1) return false;
        if ((entityStatus[playerIndex] & 4) != 0) return false;
        int deltaX = entityX[playerIndex] - entityX[currentEntity];
        int absoluteY = abs(entityY[playerIndex] - entityY[currentEntity]);
        // The player is in reach when less than 24 pixels ahead in the facing direction or at the
        // same x, on the same level, and under 6 apart on y. For example, deltaX -10 with facing 1
        // passes, but deltaX -24 does not.
        if (((deltaX <= -24 || deltaX >= 0 || entityFacing[currentEntity] != 1) && (deltaX >= 24 || deltaX <= 0 || entityFacing[currentEntity] != 0) && deltaX != 0) || entityLevel[currentEntity] != entityLevel[playerIndex] || absoluteY >= 6) return false;
        return true;
    }

    private int findHitTarget() {
        // The method returns the first match in list 4, or -1. An entity already holding something
        // never matches.
        if (entityHeldItem[currentEntity] != -1) return -1;
        int px = entityX[currentEntity];
        int pl = entityLevel[currentEntity];
        int pd = entityY[currentEntity];
        for (int item = listHeads[4]; item != -1; item = nextEntity[item]) {
            // An item is skipped if it is on another level, has flag 256, or has a type bit not in
            // actionMasks for this kind. Kind 0 (15) takes types 0 to 3, kind 2 (4) only type 2,
            // and kinds 4 to 7 (0) none.
            if (pl != entityLevel[item] || (entityFlags[item] & 256) != 0 || (1 << entityItemType[item] & actionMasks[entityKind[currentEntity]]) == 0) continue;
            int cl = entityX[item] + boxTable[entityItemType[item]][0];
            int ct = entityY[item] + boxTable[entityItemType[item]][1];
            int cw = cl + boxTable[entityItemType[item]][2];
            int ch = ct + boxTable[entityItemType[item]][3];
            boolean contact = false;
            // The inside test is strict. For example, type 2 at (100, 50) spans x 80 to 120 and y
            // 45 to 70, so a point at x 80 misses.
            if (px > cl && px < cw && pd > ct && pd < ch) contact = true;
            if (contact) return item;
        }
        return -1;
    }

    private void updateDifficulty() {
        // The level is a base from frameOrder by settings[1] (0, 3 or 4) plus one per 30000
        // points, capped at 7. For example, settings[1] 1 with score 65000 gives 3 + 2 = 5.
        // settings[1] must be 0 to 2.
        this.difficultyLevel = (byte) (this.frameOrder[this.settings[1]] + this.score / 30000);
        if (this.difficultyLevel > 7) this.difficultyLevel = 7;
    }

    private void computeInputFlags() {
        // Direction bits follow held keys, newly pressed keys or extraKeys. Bits 4096 and 8192 are
        // added only when that direction's extraKeys bit is clear.
        int pressed = this.heldKeys | this.pressedKeys;
        entityInput[playerIndex] = 0;
        if ((pressed & 1) != 0 || (extraKeys & 1) != 0) entityInput[playerIndex] |= 4;
        if ((pressed & 2) != 0 || (extraKeys & 2) != 0) entityInput[playerIndex] |= 8;
        if ((pressed & 4) != 0 || (extraKeys & 4) != 0) {
            entityInput[playerIndex] |= 1;
            if ((extraKeys & 4) == 0) entityInput[playerIndex] |= 4096;
        }
        if ((pressed & 8) != 0 || (extraKeys & 8) != 0) {
            entityInput[playerIndex] |= 2;
            if ((extraKeys & 8) == 0) entityInput[playerIndex] |= 8192;
        }
        // Action bits come only from pressedKeys, so holding a key does not repeat them.
        if ((pressedKeys & 256) != 0) entityInput[playerIndex] |= 16;
        if ((pressedKeys & 2048) != 0) entityInput[playerIndex] |= 32;
        if ((pressedKeys & 128) != 0) entityInput[playerIndex] |= 64;
        if ((pressedKeys & 1024) != 0) entityInput[playerIndex] |= 1024;
        if ((pressedKeys & 64) != 0) entityInput[playerIndex] |= 256;
        if ((pressedKeys & 8192) != 0) entityInput[playerIndex] |= 512;
        if ((pressedKeys & 16384) != 0) entityInput[playerIndex] |= 128;
        if ((pressedKeys & 32) != 0) entityInput[playerIndex] |= 16384;
    }

    private void updateEnemyAi() {
        // indexed by settings[1]
        int[] aiChaseChance = { 0, 3, 6 };
        int[] aiAttackThreshold = { 0, 4, 1 };
        int[] aiJumpChance = { 0, 1, 2 };

        // Bit 32 turns this entity's AI off and leaves aiCommand as it was.
        if ((aiFlags[currentEntity] & 32) != 0) return;

        int deltaX = entityX[playerIndex] - entityX[currentEntity];
        int deltaZ = entityY[playerIndex] - entityY[currentEntity];

        // Bit 4 is a pause counted down in aiTimer. Bit 512 makes the command picked with it last
        // exactly one tick: the next call zeroes aiCommand here, because the early return below
        // skips the reset further down.
        if ((aiFlags[currentEntity] & 4) != 0) {
            if ((aiFlags[currentEntity] & 512) != 0) {
                aiCommand = 0;
                aiFlags[currentEntity] &= ~512;
            }
            aiTimer[currentEntity]--;
            if (aiTimer[currentEntity] > 0) return;
            aiFlags[currentEntity] &= ~(4 | 512);
        }

        if ((entityFlags[currentEntity] & 16) != 0) {
            aiFlags[currentEntity] |= 4;
            // The pause skips this call and the next one. On the call after that, aiTimer reaches
            // 0 and the AI runs again.
            aiTimer[currentEntity] = 2;
            aiCommand = 0;
            return;
        }

        aiCommand = 0;
        // There are three x distance bands: over 50, 31 to 50, and 30 or less. The two far bands
        // drop any sidestep and may pick command 16 or 1024 when y differs by under 5; otherwise
        // the entity walks toward the player.
        if (abs(deltaX) > 50) {
            aiFlags[currentEntity] &= ~192;
            // The chance is aiChaseChance[settings[1]] in 16, so with settings[1] 0 this branch is
            // never taken.
            if (entityHeldItem[currentEntity] != -1 && deltaZ < 5 && deltaZ > -5 && abs(random.next() & 15) < aiChaseChance[this.settings[1]] && (entityAction[playerIndex] < 14 || entityAction[playerIndex] > 18) && entityAction[playerIndex] != 34) {
                if (entityHeldItem[currentEntity] == -1) {
                    if (entityKind[currentEntity] == 5) aiCommand = 1024;
                } else {
                    if (entityItemType[currentEntity] != 0) {
                        if (entityItemType[currentEntity] == 1) aiCommand = 1024;
                    } else aiCommand = 16;
                }
            } else if (findHitTarget() != -1) aiCommand = 16;
            if (aiCommand != 0) return;
            int wz = 0;
            if (deltaX > 0) {
                // If the 5-pixel probe with the true variant exceeds 109 minus the entity's level,
                // a kind 1 entity issues command 128 instead of walking.
                if ((wz = getTileValue(entityX[currentEntity] + 5, entityY[currentEntity], true)) > 109 - entityLevel[currentEntity]) {
                    if (entityKind[currentEntity] == 1) { aiCommand = 128; return; }
                }
                // A probe moves only if getTileValue returns 0 there: 10 pixels ahead on x or 6 on
                // y. Command 2 means larger x, 1 smaller x, 4 larger y and 8 smaller y. If every
                // probe fails, aiCommand stays 0.
                if ((wz = getTileValue(entityX[currentEntity] + 10, entityY[currentEntity], false)) == 0) { aiCommand = 2; return; }
                if ((wz = getTileValue(entityX[currentEntity], entityY[currentEntity] + 6, false)) == 0) { aiCommand = 4; return; }
                if ((wz = getTileValue(entityX[currentEntity], entityY[currentEntity] - 6, false)) == 0) { aiCommand = 8; return; }
            } else {
                if ((wz = getTileValue(entityX[currentEntity] - 5, entityY[currentEntity], true)) > 109 - entityLevel[currentEntity]) {
                    if (entityKind[currentEntity] == 1) { aiCommand = 128; return; }
                }
                if ((wz = getTileValue(entityX[currentEntity] - 10, entityY[currentEntity], false)) == 0) { aiCommand = 1; return; }
                if ((wz = getTileValue(entityX[currentEntity], entityY[currentEntity] + 6, false)) == 0) { aiCommand = 4; return; }
                if ((wz = getTileValue(entityX[currentEntity], entityY[currentEntity] - 6, false)) == 0) { aiCommand = 8; return; }
            }
        } else if (abs(deltaX) > 30) {
            aiFlags[currentEntity] &= ~192;
            // Masking with aiAttackThreshold gives these odds: 0 never passes, 1 passes half the
            // time, and 4 passes when bit 2 is set, which is also half.
            if (deltaZ < 5 && deltaZ > -5 && (random.next() & aiAttackThreshold[this.settings[1]]) != 0 && (entityAction[playerIndex] < 14 || entityAction[playerIndex] > 18) && entityAction[playerIndex] != 34) {
                if (entityHeldItem[currentEntity] == -1) {
                    if (entityKind[currentEntity] == 5 || entityKind[currentEntity] == 4) aiCommand = 1024;
                } else {
                    if (entityItemType[currentEntity] == 1) aiCommand = 1024; else aiCommand = 16;
                }
            } else if (findHitTarget() != -1) aiCommand = 16;
            if (aiCommand != 0) return;
            int wz = 0;
            if (deltaX > 0) {
                if ((wz = getTileValue(entityX[currentEntity] + 5, entityY[currentEntity], true)) > 109 - entityLevel[currentEntity]) {
                    if (entityKind[currentEntity] == 1) { aiCommand = 128; return; }
                }
                if ((wz = getTileValue(entityX[currentEntity] + 10, entityY[currentEntity], false)) == 0) { aiCommand = 2; return; }
                if ((wz = getTileValue(entityX[currentEntity], entityY[currentEntity] + 6, false)) == 0) { aiCommand = 4; return; }
                if ((wz = getTileValue(entityX[currentEntity], entityY[currentEntity] - 6, false)) == 0) { aiCommand = 8; return; }
            } else {
                if ((wz = getTileValue(entityX[currentEntity] - 5, entityY[currentEntity], true)) > 109 - entityLevel[currentEntity]) {
                    if (entityKind[currentEntity] == 1) { aiCommand = 128; return; }
                }
                if ((wz = getTileValue(entityX[currentEntity] - 10, entityY[currentEntity], false)) == 0) { aiCommand = 1; return; }
                if ((wz = getTileValue(entityX[currentEntity], entityY[currentEntity] + 6, false)) == 0) { aiCommand = 4; return; }
                if ((wz = getTileValue(entityX[currentEntity], entityY[currentEntity] - 6, false)) == 0) { aiCommand = 8; return; }
            }
        } else if ((aiFlags[currentEntity] & 128) != 0) {
            aiTimer[currentEntity]--;
            if (aiTimer[currentEntity] == 0) {
                aiFlags[currentEntity] &= ~192;
                aiFlags[currentEntity] |= 256;
                aiTimer[currentEntity] = 10;
                return;
            }
            int wz = getTileValue(entityX[currentEntity] + 10, entityY[currentEntity], false);
            // The x step waits until the timer is under 8. A sidestep started at 10 spends its
            // first two ticks moving only on y, while one started at 8 can step on x at once.
            if (wz == 0 && aiTimer[currentEntity] < 8) {
                aiCommand = 2;
                return;
            }
            wz = getTileValue(entityX[currentEntity], entityY[currentEntity] + 6, false);
            if (wz == 0) {
                aiCommand = 4;
                return;
            }
            wz = getTileValue(entityX[currentEntity], entityY[currentEntity] - 6, false);
            if (wz == 0) {
                aiCommand = 8;
                return;
            }
        } else if ((aiFlags[currentEntity] & 64) != 0) {
            aiTimer[currentEntity]--;
            if (aiTimer[currentEntity] == 0) {
                aiFlags[currentEntity] &= ~192;
                aiFlags[currentEntity] |= 256;
                aiTimer[currentEntity] = 10;
                return;
            }
            int wz = getTileValue(entityX[currentEntity] - 10, entityY[currentEntity], false);
            if (wz == 0 && aiTimer[currentEntity] < 8) {
                aiCommand = 1;
                return;
            }
            wz = getTileValue(entityX[currentEntity], entityY[currentEntity] + 6, false);
            if (wz == 0) {
                aiCommand = 4;
                return;
            }
            wz = getTileValue(entityX[currentEntity], entityY[currentEntity] - 6, false);
            if (wz == 0) {
                aiCommand = 8;
                return;
            }
        } else {
            if (deltaZ > 5) {
                if ((aiFlags[currentEntity] & 256) != 0) {
                    aiTimer[currentEntity]--;
                    if (aiTimer[currentEntity] == 0) aiFlags[currentEntity] &= ~256;
                } else if (abs(random.next() & 15) < aiJumpChance[this.settings[1]]) {
                    if (deltaX > 0) aiFlags[currentEntity] |= 128; else aiFlags[currentEntity] |= 64;
                    aiTimer[currentEntity] = 8;
                    return;
                }
                int wz = getTileValue(entityX[currentEntity], entityY[currentEntity] + 6, false);
                if (wz == 0) { aiCommand = 4; return; }
                wz = getTileValue(entityX[currentEntity] + 10, entityY[currentEntity], false);
                if (wz == 0 && deltaX > 0) { aiCommand = 2; return; }
                wz = getTileValue(entityX[currentEntity] - 10, entityY[currentEntity], false);
                if (wz == 0 && deltaX < 0) { aiCommand = 1; return; }
            } else if (deltaZ < -5) {
                if ((aiFlags[currentEntity] & 256) != 0) {
                    aiTimer[currentEntity]--;
                    if (aiTimer[currentEntity] == 0) aiFlags[currentEntity] &= ~256;
                } else if (abs(random.next() & 15) < aiJumpChance[this.settings[1]]) {
                    if (deltaX > 0) aiFlags[currentEntity] |= 128; else aiFlags[currentEntity] |= 64;
                    aiTimer[currentEntity] = 8;
                    return;
                }
                int wz = getTileValue(entityX[currentEntity], entityY[currentEntity] - 6, false);
                if (wz == 0) { aiCommand = 8; return; }
                wz = getTileValue(entityX[currentEntity] + 10, entityY[currentEntity], false);
                if (wz == 0 && deltaX > 0) { aiCommand = 2; return; }
                wz = getTileValue(entityX[currentEntity] - 10, entityY[currentEntity], false);
                if (wz == 0 && deltaX < 0) { aiCommand = 1; return; }
            } else {
                // Facing 1 looks toward smaller x, matching hasNearbyEnemy and canAttackTarget.
                if (deltaX < 0) entityFacing[currentEntity] = 1; else entityFacing[currentEntity] = 0;
                // While the player's action is 14 to 18 or 34, no attack is picked; the entity
                // only rests or may begin a sidestep. The far bands skip those actions too.
                if ((entityAction[playerIndex] >= 14 && entityAction[playerIndex] <= 18) || entityAction[playerIndex] == 34) {
                    if ((aiFlags[currentEntity] & 256) != 0) {
                        aiTimer[currentEntity]--;
                        if (aiTimer[currentEntity] > 0) return;
                        aiFlags[currentEntity] &= ~256;
                    } else {
                        if (abs(random.next() & 15) >= aiJumpChance[this.settings[1]]) return;
                        if (deltaX > 0) aiFlags[currentEntity] |= 128; else aiFlags[currentEntity] |= 64;
                        aiTimer[currentEntity] = 10;
                    }
                    return;
                }
                // random.next() & 15 gives 0 to 15, so each case is a 1 in 16 chance. Values 0 to
                // 2 pick command 48, 5 and 6 pick 32, 9 and 10 to 11 depend on entityKind, 12
                // picks 512, and 14 and 15 may start a sidestep. Values 3, 4, 7, 8 and 13 leave
                // aiCommand at 0.
                switch (abs(random.next() & 15)) {
                    case 0: case 1: case 2:
                        aiCommand = 48;
                        // After an attack pick, settings[1] 0 adds a 10-tick pause and 1 adds a
                        // 5-tick pause. Setting 2 returns with no pause, so a new choice comes on
                        // the next tick.
                        if (this.settings[1] == 0) { aiFlags[currentEntity] |= 516; aiTimer[currentEntity] = 10; } else if (this.settings[1] == 1) { aiFlags[currentEntity] |= 516; aiTimer[currentEntity] = 5; } else return;
                        break;
                    case 5: case 6:
                        aiCommand = 32;
                        if (this.settings[1] == 0) { aiFlags[currentEntity] |= 516; aiTimer[currentEntity] = 10; } else if (this.settings[1] == 1) { aiFlags[currentEntity] |= 516; aiTimer[currentEntity] = 5; } else return;
                        break;
                    case 9:
                        if (entityKind[currentEntity] == 2 || entityKind[currentEntity] == 4 || entityKind[currentEntity] == 5) aiCommand = 1024; else if (entityKind[currentEntity] == 3 || this.settings[1] == 0) aiCommand = 16; else aiCommand = 128;
                        if (this.settings[1] == 0) { aiFlags[currentEntity] |= 516; aiTimer[currentEntity] = 10; } else if (this.settings[1] == 1) { aiFlags[currentEntity] |= 516; aiTimer[currentEntity] = 5; } else return;
                        break;
                    case 10: case 11:
                        if (entityKind[currentEntity] == 2 || entityKind[currentEntity] == 4) aiCommand = 64;
                        else if (entityKind[currentEntity] == 5) aiCommand = 1024;
                        if (this.settings[1] == 0) { aiFlags[currentEntity] |= 516; aiTimer[currentEntity] = 10; } else if (this.settings[1] == 1) { aiFlags[currentEntity] |= 516; aiTimer[currentEntity] = 5; } else return;
                        break;
                    case 12:
                        aiCommand = 512;
                        break;
                    case 14: case 15:
                        if ((aiFlags[currentEntity] & 256) != 0) {
                            aiTimer[currentEntity]--;
                            if (aiTimer[currentEntity] == 0) aiFlags[currentEntity] &= ~256;
                            return;
                        }
                        if (abs(random.next() & 15) >= aiJumpChance[this.settings[1]]) return;
                        if (deltaX > 0) aiFlags[currentEntity] |= 128; else aiFlags[currentEntity] |= 64;
                        aiTimer[currentEntity] = 10;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void clampToScreen() {
        // hitboxOffsets give the box's left edge (-12) and width (24) relative to x, on a screen
        // 128 wide. For example, scrollX 100 and x 105 give leftEdge -7, so x moves to 112.
        int leftEdge = entityX[playerIndex] + this.hitboxOffsets[0] - this.scrollX;
        int rightEdge = entityX[playerIndex] + this.hitboxOffsets[0] + this.hitboxOffsets[2] - this.scrollX;
        if (leftEdge < 0) setX(playerIndex, entityX[playerIndex] - leftEdge);
        // This shifts the player left so the right edge lands exactly on 128.
        if (rightEdge >= 128) setX(playerIndex, entityX[playerIndex] - (rightEdge - 128));
    }

    private void runScript() {
        int spawnLimit = this.scrollX + 128;
        // Each row is an x followed by five spawnEntity arguments, sorted by x and ended by a row
        // with negative x. The loop has no length check, so that terminator is required.
        while (spawnScript[spawnIndex][0] >= 0) {
            // A row spawns once its x is at most scrollX + 128. spawnIndex persists, so no row
            // spawns twice.
            if (spawnLimit < spawnScript[spawnIndex][0]) return;
            spawnEntity(spawnScript[spawnIndex][1], spawnScript[spawnIndex][2], spawnScript[spawnIndex][3], spawnScript[spawnIndex][4], spawnScript[spawnIndex][5]);
            spawnIndex++;
        }
    }
}
