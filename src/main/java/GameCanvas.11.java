import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Entity data lives in parallel arrays with 64 slots, indexed by sprite number. Most private
 * methods act on the slot named by currentIndex, so it must be set before they are called.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private String label = "";
    private String hint = "";

    private Image	backgroundImage;

    public final int[] speedTable = new int[] {
        145, 145, 145
    };public final int[] frameOrder = new int[] {
        0, 3, 4
    };
    public final int[] menuWidths = new int[] {
        64, 44
    };
    public final int[] menuOffsets = new int[] {
        50, 35
    };
    public final int[] hitBoxes = new int[] {
        50, 15, 50, 15, 70, 100
    };
    public final int[] hitboxOffsets = new int[] {
        -12, -4, 24, 8
    };
    public int actionCode = 0;
    public MersenneRandom random = new MersenneRandom();
    public byte facing;
    public int counter;
    public int[] enemyStates;
    public int mapWidth;
    public byte[] layerCounts = new byte[4];
    public byte activeCount;
    public byte enemyCount;
    public byte deferredCount;
    public int[][] layerSlots = new int[4][64];
    public int[] activeList = new int[64];
    public int[] enemyYs = new int[64];
    public int[] deferredIds = new int[64];
    public int[] deferredModes = new int[64];
    public int[] deferredValues = new int[64];

    public int comboTimer2;
    public int pendingFlags;
    public int jumpCount;
    public int bonusTimer;
    public int chargeLevel;
    public int exitCode;
    public int blinkTimer;
    public int currentIndex;
    public int[] actionCodes = new int[64];
    public int[] directions = new int[64];
    public int[] delayTimers = new int[64];
    public byte[] enabled = new byte[64];
    public int[] xFixed = new int[64];
    public int[] posX = new int[64];
    public int[] yFixed = new int[64];
    public int[] baseY = new int[64];
    public int[] zFixed = new int[64];
    public int[] zPos = new int[64];
    public int[] particleSpeeds = new int[64];
    public int[] enemyDirection = new int[64];
    public int[] accelXFixed = new int[64];
    public int[] accelYFixed = new int[64];
    public int[] airTime = new int[64];
    public int[] hitEffectTypes = new int[64];
    public int[] animType = new int[64];
    public int[] animState = new int[64];
    public int[] animFrame = new int[64];
    public int[] debrisXs = new int[64];
    public int[] debrisTypes = new int[64];
    public int[] attackPower = new int[64];
    public int[] attackIndex = new int[64];
    public int[] boxHeight = new int[64];
    public byte[] facingFlags = new byte[64];
    public int[] controlFlags = new int[64];
    public int[] stateFlags = new int[64];
    public int[] attributes = new int[64];
    public int[] grabTarget = new int[64];
    public int[] childIndex = new int[64];
    public int[] effects = new int[64];
    public int[] enemySpeed = new int[64];
    public int[] damage = new int[64];
    public int[] actionTimers = new int[64];
    public int[] countdowns = new int[64];
    public int[] actionIds = new int[64];
    public int bossTimer;
    public int bgmId = -1;
    public int activeBgm = 0;

    private void applyAnimationFrame() {
        int actionIndex = this.actionIds[currentIndex];
        // The table row is passed straight through as type, x, z, flags and value, in column
        // order. The local names do not describe those parameters.
        int spawnX = this.doorTriggerTable[actionIndex][0];
        int triggerY = this.doorTriggerTable[actionIndex][1];
        int triggerW = this.doorTriggerTable[actionIndex][2];
        int triggerH = this.doorTriggerTable[actionIndex][3];
        int triggerType = this.doorTriggerTable[actionIndex][4];
        spawnEntity(spawnX, triggerY, triggerW, triggerH, triggerType);
    }

    private void spawnEntity(int type, int x, int z, int flags, int value) {
        // Flag 8 records the track to play. The track is queued at once only while bossTimer is 1.
        if ((flags & 8) != 0) {
            this.bgmId = value;
            this.activeBgm = value;
            if (this.bossTimer == 1) {
                queueTrack(value);
            }
        }
        int kind;
        int speed;
        int effect;
        int frame;
        int sprite;
        
        switch (type) {
            case -6:
                sprite = allocSprite(48, 2, 6, x, 109, z, -1);
                this.facingFlags[sprite] = 0;
                this.enabled[sprite] = 3;
                this.animFrame[sprite] = -1;
                // Type -6 matches type -5 except that it also sets actionTimers to 1 and
                // countdowns to 0.
                this.actionTimers[sprite] = 1;
                this.countdowns[sprite] = 0;
                // The low three random bits plus one give an action id from 1 to 8.
                this.actionIds[sprite] = (this.random.nextInt() & 7) + 1;
                this.enemySpeed[sprite] = 0;
                this.damage[sprite] = 0;
                break;
            case -5:
                sprite = allocSprite(48, 2, 6, x, 109, z, -1);
                this.facingFlags[sprite] = 0;
                this.enabled[sprite] = 3;
                this.animFrame[sprite] = -1;
                this.actionIds[sprite] = (this.random.nextInt() & 7) + 1;
                this.enemySpeed[sprite] = 0;
                this.damage[sprite] = 0;
                break;
            case -4:
                sprite = allocSprite(47, 2, 6, x, 109, z, 3);
                this.facingFlags[sprite] = 0;
                this.enabled[sprite] = 3;
                this.animFrame[sprite] = -1;
                this.enemySpeed[sprite] = 0;
                this.damage[sprite] = 0;
                break;
            case -3:
                sprite = allocSprite(46, 2, 6, x, 109, z, 1);
                this.facingFlags[sprite] = 0;
                this.enabled[sprite] = 3;
                this.animFrame[sprite] = -1;
                this.enemySpeed[sprite] = 0;
                this.damage[sprite] = 0;
                break;
            // Type -1 only stores its x, flags and value for later use, and spawns nothing.
            case -1:
                this.comboTimer2 = x;
                this.pendingFlags = flags;
                this.jumpCount = value;
                return;
            default:
                // other negative types spawn nothing
                if (type < 0) {
                    return;
                }
                kind = this.stageEventTable[type][0];
                speed = this.stageEventTable[type][1];
                effect = this.stageEventTable[type][2];
                frame = this.stageEventTable[type][3];
                if (kind == 8) {
                    sprite = this.allocSprite(41, 4, 8, x, 109, z, -1);
                    this.setGroundLevel(sprite);
                    this.effects[sprite] = effect;
                    this.animFrame[sprite] = -1;
                    this.facingFlags[sprite] = 0;
                    this.enabled[sprite] = 2;
                    this.enemySpeed[sprite] = 0;
                    this.damage[sprite] = 0;
                } else {
                    sprite = this.allocSprite(1, 2, kind, x, 109, z, 0);
                    if(effect == 2){
                        this.animState[sprite] = 31;
                    }
                    // Flag 16 places the sprite at y -91. Without it, the sprite snaps to the
                    // floor of its cell.
                    if((flags & 16) != 0) {
                        this.setY(sprite, -91);
                    } else {
                        this.setGroundLevel(sprite);
                    }
                    // Flag 2 takes precedence over flag 4. With flag 2, value becomes the sprite's
                    // action id.
                    if((flags & 2) != 0) {
                        this.attributes[sprite] = 8;
                        this.actionIds[sprite] = value;
                    } else {
                        if((flags & 4) != 0) {
                            this.attributes[sprite] = 16;
                            int grabber;
                            // The grabber starts at the new sprite's position and points back to
                            // it through grabTarget. If allocation returns -1, the sprite still
                            // spawns, just without a grabber.
                            if((grabber = this.allocSprite(40, 5, 7, this.posX[sprite], this.baseY[sprite], this.zPos[sprite], 2)) != -1) {
                                this.facingFlags[grabber] = 0;
                                this.enabled[grabber] = 3;
                                this.enemySpeed[grabber] = 0;
                                this.grabTarget[grabber] = sprite;
                                this.animFrame[grabber] = -1;
                            }
                        } else {
                            this.attributes[sprite] = 0;
                        }
                    }
                    
                    this.animFrame[sprite] = frame;
                    this.facingFlags[sprite] = 0;
                    this.enabled[sprite] = 1;
                    this.enemySpeed[sprite] = speed;
                    this.damage[sprite] = 0;
                    this.animType[sprite] = kind;
                    
                    // A negative effect means no child sprite is made, and childIndex is left as
                    // allocSprite set it.
                    if (effect < 0) {
                        return;
                    }
                    
                    int child;
                    child = this.allocSprite(41, 4, 8, x, 109, z, -1);
                    this.setGroundLevel(child);
                    // Bit 256 marks the child. childIndex and effects on the parent link the two.
                    this.stateFlags[child] = 256;
                    this.effects[child] = effect;
                    this.animFrame[child] = -1;
                    this.facingFlags[child] = 0;
                    this.enabled[child] = 2;
                    this.enemySpeed[child] = 0;
                    this.damage[child] = 0;
                    
                    this.childIndex[sprite] = child;
                    this.effects[sprite] = effect;
                }
        }
    }

    private void adjustHorizontal(int targetX) {
        // Integer division truncates toward zero, so posX -1 to -9 still lands in column 0. Only
        // posX -10 or less is caught as negative.
        int column = this.posX[currentIndex] / 10;
        int row = this.zPos[currentIndex] / 10;
        if (column < 0 || row < 0) {
            this.setX(currentIndex, 0);
            this.stateFlags[currentIndex] |= 0x40;
            return;
        }
        if (column >= this.mapWidth || row >= 4) {
            this.setX(currentIndex, this.mapWidth * 10 - 1);
            this.stateFlags[currentIndex] |= 64;
            return;
        }
        // A map cell packs its tile type in bits 8-15 and its floor height in the low byte. Cells
        // are stored four per column, so posX 37, zPos 25 gives column 3, row 2 and index 14.
        int tileType = this.enemyStates[column * 4 + row] >> 8 & 255;
        int height = this.enemyStates[column * 4 + row] & 255;
        
        // Raw heights 255, 254 and 253 decode to -100, 9999 and -10. Every other value is taken as
        // is. The same decoding is repeated in each map reader below, so any change must be made
        // in all of them.
        if (height == 255) {
            height = -100;
        } else if (height == 254) {
            height = 9999;
        } else if (height == 253) {
            height = -10;
        }
        
        // A cell blocks when its tile type is 1 or when its floor top (109 - height) lies above
        // the entity's y. Height 9999 therefore always blocks.
        if (tileType == 1 || 109 - height < this.baseY[currentIndex]) {
            // The sign of delta picks the cell edge to snap to. A positive delta means the
            // fixed-point x is past targetX, so the entity goes one unit left of the blocked
            // column. A negative delta puts it on the first unit of the next column. After
            // snapping, the recursive calls re-check the neighbouring cell and then the original
            // target.
            int delta = this.xFixed[currentIndex] - (targetX << 16);
            if (delta > 0) {
                this.setX(currentIndex, column * 10 - 1);
                this.adjustHorizontal(this.posX[currentIndex] - 1);
            } else if (delta < 0) {
                this.setX(currentIndex, (column + 1) * 10);
                this.adjustHorizontal(this.posX[currentIndex] + 1);
            }
            if (delta != 0) {
                this.adjustHorizontal(targetX);
            }
            this.stateFlags[currentIndex] |= 64;
        }
    }

    private void adjustVertical(int targetZ) {
        int column = this.posX[currentIndex] / 10;
        int row = this.zPos[currentIndex] / 10;
        if (this.zPos[currentIndex] < 0) {
            this.setHeight(currentIndex, 0);
            this.stateFlags[currentIndex] |= 64;
            return;
        }
        // Depth is limited to 0-39, which is the four 10-unit rows of the map. Out-of-range values
        // are clamped and bit 64 is set.
        if (this.zPos[currentIndex] >= 40) {
            this.setHeight(currentIndex, 39);
            this.stateFlags[currentIndex] |= 64;
            return;
        }
        if (column < 0) {
            return;
        }
        if (column >= this.mapWidth) {
            return;
        }
        int tileType = this.enemyStates[column * 4 + row] >> 8 & 255;
        int height = this.enemyStates[column * 4 + row] & 255;
        
        if (height == 255) {
            height = -100;
        } else if (height == 254) {
            height = 9999;
        } else if (height == 253) {
            height = -10;
        }
        
        if (tileType == 1 || 109 - height < this.baseY[currentIndex]) {
            int delta = this.zPos[currentIndex] - targetZ;
            if (delta > 0) {
                this.setHeight(currentIndex, row * 10 - 1);
            } else if (delta < 0) {
                this.setHeight(currentIndex, (row + 1) * 10);
            }
            this.stateFlags[currentIndex] |= 64;
        }
    }

    private boolean isOnGround() {
        // When the direction is 0, the position is clamped to the screen before the cell is looked
        // up.
        if (this.directions[currentIndex] == 0) {
            this.clampToScreen();
        }
        int column = this.posX[currentIndex] / 10;
        int row = this.zPos[currentIndex] / 10;
        // Off the map, y 109 or below counts as standing.
        if (column < 0 || row < 0 || column >= this.mapWidth || row >= 4) {
            if (this.baseY[currentIndex] >= 109) {
                return true;
            }
            return false;
        }
        int height = this.enemyStates[column * 4 + row] & 255;
        if (height == 255) {
            height = -100;
        } else if (height == 254) {
            height = 9999;
        } else if (height == 253) {
            height = -10;
        }
        
        if (this.baseY[currentIndex] >= 109 - height) {
            return true;
        }
        return false;
    }

    private void setGroundLevel(int index) {
        int column = this.posX[index] / 10;
        int row = this.zPos[index] / 10;
        if (column < 0 || row < 0) {
            return;
        }
        if (column >= this.mapWidth || row >= 4) {
            return;
        }
        int height = this.enemyStates[column * 4 + row] & 255;
        if (height == 255) {
            height = -100;
        } else if (height == 254) {
            height = 9999;
        } else if (height == 253) {
            height = -10;
        }
        
        this.setY(index, 109 - height);
    }

    // The low byte of a map cell is its floor height (253-255 stand for special heights),
    // the next byte is the cell's tile type.
    private int getGroundDistance(int index) {
        int column = this.posX[index] / 10;
        int row = this.zPos[index] / 10;
        // Outside the map the floor is y 109, the same value a height of 0 gives.
        if (column < 0 || row < 0 || column >= this.mapWidth || row >= 4) {
            return 109;
        }
        int height = this.enemyStates[column * 4 + row] & 255;
        if (height == 255) {
            height = -100;
        } else if (height == 254) {
            height = 9999;
        } else if (height == 253) {
            height = -10;
        }
        return 109 - height;
    }

    private void startFalling() {
        if (!this.isOnGround()) {
            this.enemyDirection[currentIndex] = 0;
            // The horizontal direction is zeroed, and the vertical acceleration comes from column
            // 4 of this animation type's physics row.
            this.setAccelerationY(currentIndex, 0, this.physicsFixedTable[this.animType[currentIndex]][4]);
            this.animState[currentIndex] = 6;
            this.actionCodes[currentIndex] = 9;
            this.advanceFrame(1);
        }
    }

    private int checkTileAction() {
        int column = this.posX[currentIndex] / 10;
        int row = this.zPos[currentIndex] / 10;
        if (column < 0 || row < 0) {
            return 0;
        }
        if (column >= this.mapWidth || row >= 4) {
            return 0;
        }
        int tileType = this.enemyStates[column * 4 + row] >> 8 & 255;
        // Tile 4 only acts once the sprite is at or below the cell's floor. It moves the speed
        // into damage, stops the sprite, releases its child through tryLock and clears the child
        // link.
        if (tileType == 4 && this.baseY[currentIndex] >= this.getGroundDistance(currentIndex)) {
            this.damage[currentIndex] = this.enemySpeed[currentIndex];
            this.enemySpeed[currentIndex] = 0;
            if (this.childIndex[currentIndex] != -1) {
                this.tryLock(this.childIndex[currentIndex]);
            }
            this.childIndex[currentIndex] = -1;
            this.effects[currentIndex] = -1;
        } else if (tileType == 5 && this.baseY[currentIndex] >= this.getGroundDistance(currentIndex)) {
            this.damage[currentIndex] = this.enemySpeed[currentIndex];
            this.enemySpeed[currentIndex] = 0;
            // Tile 5 queues track 5 only while bossTimer is 0 and facing is not 29.
            if (this.bossTimer == 0 && this.facing != 29) {
                queueTrack(5);
            }
        }
        // The tile type is returned, or 0 off the map. Note that this differs from getTileValue,
        // which reports 1 off the map.
        return tileType;
    }

    private int getTileValue(int x, int z, boolean wantHeight) {
        int column = x / 10;
        int row = z / 10;
        if (wantHeight) {
            if (column < 0 || row < 0 || column >= this.mapWidth || row >= 4) {
                return 0;
            }
            int height = this.enemyStates[column * 4 + row] & 255;
            if (height == 255) {
                height = -100;
            } else if (height == 254) {
                height = 9999;
            } else if (height == 253) {
                height = -10;
            }
            return height;
        }
        // Outside the map, height reads as 0 and tile type reads as 1. Type 1 is the type the
        // collision checks treat as blocking.
        if (column < 0 || row < 0 || column >= this.mapWidth || row >= 4) {
            return 1;
        }
        return this.enemyStates[column * 4 + row] >> 8 & 255;
    }

    private void setPosition2(int index, int x, int y, int z) {
        this.setX(index, x);
        this.setY(index, y);
        this.setHeight(index, z);
    }

    private void setX(int index, int x) {
        this.posX[index] = x;
        // Positions are kept in two forms: whole units and 16.16 fixed point. Every setter updates
        // both, so x 5 is stored as 327680 (5 << 16).
        this.xFixed[index] = x << 16;
    }

    private void setY(int index, int y) {
        this.baseY[index] = y;
        this.yFixed[index] = y << 16;
    }

    private void setHeight(int index, int z) {
        this.zPos[index] = z;
        this.zFixed[index] = z << 16;
    }

    private void setPositionFixed(int index, int fixedX, int fixedY, int fixedZ) {
        this.setXFixed(index, fixedX);
        this.setYFixed(index, fixedY);
        this.setHeightFixed(index, fixedZ);
    }

    private void setXFixed(int index, int fixedX) {
        this.xFixed[index] = fixedX;
        // The arithmetic shift floors, so fixed -1 gives -1, not 0.
        this.posX[index] = fixedX >> 16;
    }

    private void setYFixed(int index, int fixedY) {
        this.yFixed[index] = fixedY;
        this.baseY[index] = fixedY >> 16;
    }

    private void setHeightFixed(int index, int fixedZ) {
        this.zFixed[index] = fixedZ;
        this.zPos[index] = fixedZ >> 16;
    }

    /**
     * setSpeed and setSpeedRange take whole units and convert them to fixed point. setAcceleration
     * and setAccelerationY store values that are already fixed point.
     */
    private void setSpeed(int index, int speed, int direction) {
        this.particleSpeeds[index] = speed << 16;
        this.enemyDirection[index] = direction << 16;
    }

    private void setSpeedRange(int index, int accelX, int accelY) {
        this.accelXFixed[index] = accelX << 16;
        this.accelYFixed[index] = accelY << 16;
    }

    private void setFrameData(int index, int speed, int accelX, int air, int direction, int accelY, int effectType) {
        // Arguments are regrouped as speed/direction, accelX/accelY and air/effectType. This is
        // not the order of the parameter list.
        this.setAcceleration(index, speed, direction);
        this.setAccelerationY(index, accelX, accelY);
        this.setBounds(index, air, effectType);
    }

    private void setAcceleration(int index, int speed, int direction) {
        this.particleSpeeds[index] = speed;
        this.enemyDirection[index] = direction;
    }

    private void setAccelerationY(int index, int accelX, int accelY) {
        this.accelXFixed[index] = accelX;
        this.accelYFixed[index] = accelY;
    }

    private void setBounds(int index, int air, int effectType) {
        this.airTime[index] = air;
        this.hitEffectTypes[index] = effectType;
    }

    private void resetStats() {
        this.bonusTimer = 0;
        this.chargeLevel = 0;
        this.exitCode = 0;
        this.blinkTimer = 0;
    }

    private void resetQueues() {
        this.activeCount = 0;
        this.enemyCount = 0;
        this.layerCounts[0] = 0;
        this.layerCounts[1] = 0;
        this.layerCounts[2] = 0;
        this.layerCounts[3] = 0;
        this.deferredCount = 0;
    }

    private void enqueueActive() {
        // The list holds at most 64 entries, and extra entities are dropped. The byte counter
        // cannot overflow because it stops at 64.
        if (this.activeCount < 64) {
            if ((this.controlFlags[currentIndex] & 4) != 0) {
                this.activeList[this.activeCount++] = currentIndex;
            }
        }
    }

    private void updateTimers() {
        if ((this.stateFlags[currentIndex] & 128) != 0) {
            if (this.delayTimers[currentIndex] > 0) {
                this.delayTimers[currentIndex]--;
            } else {
                // 2176 is bits 128 and 2048. Both are cleared once the delay runs out.
                this.stateFlags[currentIndex] &= ~2176;
            }
        } else {
            // While bit 128 is set, the entity is kept out of the enemy list.
            if (this.enemyCount < 64) {
                if ((this.controlFlags[currentIndex] & 8) != 0) {
                    this.enemyYs[this.enemyCount++] = currentIndex;
                }
            }
        }
    }

    private void addToLayer(int layer) {
        int child;
        
        // Entities with bit 2 set are skipped for this layer.
        if (this.layerCounts[layer] < 64 && (this.stateFlags[currentIndex] & 2) == 0) {
            this.layerSlots[layer][this.layerCounts[layer]++] = currentIndex;
            
            if (this.childIndex[currentIndex] != -1) {
                if (this.attackIndex[currentIndex] < 0) {
                    this.stateFlags[currentIndex] |= 2;
                } else {
                    child = this.childIndex[currentIndex];
                    // Each attack hitbox row holds the z offset at index 0, the x offset at 1, the
                    // y offset at 2 and a debris value at 3.
                    int offsetX = this.attackHitboxTable[this.animType[currentIndex]][this.effects[currentIndex]][this.attackIndex[currentIndex]][1];
                    int offsetY = this.attackHitboxTable[this.animType[currentIndex]][this.effects[currentIndex]][this.attackIndex[currentIndex]][2];
                    int offsetZ = this.attackHitboxTable[this.animType[currentIndex]][this.effects[currentIndex]][this.attackIndex[currentIndex]][0];
                    int debris = this.attackHitboxTable[this.animType[currentIndex]][this.effects[currentIndex]][this.attackIndex[currentIndex]][3];
                    
                    // When facing is non-zero, the x offset is mirrored so the child stays in
                    // front of its parent.
                    if (this.facingFlags[currentIndex] != 0) {
                        offsetX = -offsetX;
                    }
                    
                    this.facingFlags[child] = this.facingFlags[currentIndex];
                    this.debrisXs[child] = debris;
                    this.debrisTypes[child] = -1;
                    this.attackPower[child] = -1;
                    this.setX(child, this.posX[currentIndex] + offsetX);
                    this.setY(child, this.baseY[currentIndex] + offsetY);
                    // Depth is subtracted in fixed point, so the parent's sub-unit depth carries
                    // over to the child.
                    this.setHeightFixed(child, this.zFixed[currentIndex] - offsetZ);
                }
            }
        }
        
        // Control flag 32 flips bit 2 on every call, so the entity joins a layer only every other
        // call. Without flag 32, bit 2 is cleared. Either way, this overrides the bit set above in
        // the same call.
        if ((this.controlFlags[currentIndex] & 32) != 0) {
            this.stateFlags[currentIndex] ^= 2;
        } else {
            // -3 is ~2, so this clears bit 2 only.
            this.stateFlags[currentIndex] &= -3;
        }
    }

    private void queueAction(int index, int mode, int value) {
        // Once 64 actions are queued, further requests are dropped without notice.
        if (this.deferredCount >= 64) {
            return;
        }
        this.deferredIds[this.deferredCount] = index;
        this.deferredModes[this.deferredCount] = mode;
        this.deferredValues[this.deferredCount] = value;
        this.deferredCount++;
    }

    private void flushQueuedActions() {
        for (int i = 0; i < this.deferredCount; i++) {
            // currentIndex is overwritten and left at the last queued entity. The count is not
            // reset here; resetQueues does that.
            this.currentIndex = this.deferredIds[i];
            this.animState[currentIndex] = this.deferredModes[i];
            this.actionCodes[currentIndex] = this.deferredValues[i];
            this.advanceFrame(1);
        }
    }

}
