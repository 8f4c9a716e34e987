import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Entity state lives in parallel arrays indexed by entity, and the step and input methods below
 * all act on the slot in currentIndex. Any code that points currentIndex elsewhere must restore it
 * before the next such call.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private String label = "";
    private String hint = "";
    private int cameraY = 0;
    private Image backgroundImage;
    public final int[][] frameRects = {
        { 92, 18, 21, 7, 0, 0 }, { 34, 0, 74, 9, 37, 0 }, { 0, 9, 112, 9, 56, 0 },
        { 0, 18, 79, 8, 0, 0 }, { 0, 26, 66, 61, 0, 0 }, { 79, 18, 8, 8, 0, 0 }
    };
    public final int[] stepFrames = { 0, 3, 4 };
    public final int[] jumpSpeeds = { 64, 44 };
    public final int[] dashSpeeds = { 50, 35 };
    public final int[] hitDurations = { 50, 15, 50, 15, 70, 100 };
    public final int[] offsetTable = { -12, -4, 24, 8 };
    public int actionCode = 0;
    public byte facing;
    public int actionBits;
    public int mapWidth;
    public int anchorY;
    public int scrollX;
    public int bossState;
    public int hoverIndex;
    public int frameDelay;
    public int score;
    public int bonusFlags;
    public int playerIndex;
    public int currentIndex;
    /**
     * Every array here shares the same entity index, so a valid index is below 64 and one entity's
     * state is spread across all of them.
     */
    public int[] actionCodes = new int[64];
    public int[] frameCounters = new int[64];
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
    public int[] angle = new int[64];
    public int[] blockStates = new int[64];
    public byte[] facingFlags = new byte[64];
    public int[] controlFlags = new int[64];
    public int[] stateFlags = new int[64];
    public int[] attributes = new int[64];
    public int[] grabTarget = new int[64];
    public int[] childIndex = new int[64];
    public int[] effects = new int[64];
    public int[] actionTimers = new int[64];
    public int bossTimer;

    // Applies the held keys to the current entity; returns 1 when a key started an action.
    private int processInput() {
        int unused = 0;
        int handled = 0;
        int flag;
        // Direction bits are tested in the order 4, 8, 1, 2 and only the first one set acts, so
        // holding two directions never moves on both axes in one call. Each branch tries a grab
        // first and moves only when tryGrabEnemy returns -1.
        if ((bonusFlags & 4) != 0) {
            int target;
            if ((target = tryGrabEnemy()) != -1) {
                int prevAnim = animState[currentIndex];
                queueAction(currentIndex, 46, 24);
                // Only an entity not already in animation 1 gets its 0x1c state bits and frame
                // counter cleared; one already there keeps its counter.
                if (prevAnim != 1) {
                    this.stateFlags[currentIndex] &= ~0x1c;
                    this.frameCounters[currentIndex] = 0;
                }
                queueAction(target, 20, 16);
                // The grabbed target gets the same reset plus bit 0x400, and grabTarget links the
                // grabber to it.
                this.stateFlags[target] &= ~0x1c;
                this.stateFlags[target] |= 0x400;
                this.frameCounters[target] = 0;
                grabTarget[currentIndex] = target;
            } else {
                setAcceleration(currentIndex, 0, 0);
                // The animation and frame restart only on entering action code 2, so a held
                // direction keeps the cycle running instead of resetting it every call. Animation
                // 32 replaces 1 while effects is 2.
                if (this.actionCodes[currentIndex] != 2) {
                    animState[currentIndex] = effects[currentIndex] != 2 ? 1 : 32;
                    this.actionCodes[currentIndex] = 2;
                    advanceFrame(1);
                }
                // Keys 4 and 8 use column 1 of the entity's physicsFixedTable row with opposite
                // signs; keys 1 and 2 use column 0.
                setBounds(currentIndex, physicsFixedTable[animType[currentIndex]][1], 0);
                stepYPosition();
                startFalling();
            }
            flag = 1;
            handled = flag;
        } else if ((bonusFlags & 8) != 0) {
            int target;
            if ((target = tryGrabEnemy()) != -1) {
                int prevAnim = animState[currentIndex];
                queueAction(currentIndex, 46, 24);
                if (prevAnim != 1) {
                    this.stateFlags[currentIndex] &= ~0x1c;
                    this.frameCounters[currentIndex] = 0;
                }
                queueAction(target, 20, 16);
                this.stateFlags[target] &= ~0x1c;
                this.stateFlags[target] |= 0x400;
                this.frameCounters[target] = 0;
                grabTarget[currentIndex] = target;
            } else {
                setAcceleration(currentIndex, 0, 0);
                if (this.actionCodes[currentIndex] != 2) {
                    animState[currentIndex] = effects[currentIndex] != 2 ? 1 : 32;
                    this.actionCodes[currentIndex] = 2;
                    advanceFrame(1);
                }
                setBounds(currentIndex, -physicsFixedTable[animType[currentIndex]][1], 0);
                stepYPosition();
                startFalling();
            }
            flag = 1;
            handled = flag;
        } else if ((bonusFlags & 1) != 0) {
            int target;
            if ((target = tryGrabEnemy()) != -1) {
                int prevAnim = animState[currentIndex];
                queueAction(currentIndex, 46, 24);
                if (prevAnim != 1) {
                    this.stateFlags[currentIndex] &= ~0x1c;
                    this.frameCounters[currentIndex] = 0;
                }
                queueAction(target, 20, 16);
                this.stateFlags[target] &= ~0x1c;
                this.stateFlags[target] |= 0x400;
                this.frameCounters[target] = 0;
                grabTarget[currentIndex] = target;
            } else {
                // facingFlags 1 pairs with the negated column-0 value and 0 with the positive one.
                // The other mirrored pairs in this class follow the same sign rule.
                this.facingFlags[currentIndex] = 1;
                // With bit 0x1000 held, an entity of animType 0 only turns. The early return also
                // skips the frame-counter update at the end of the method. Bit 0x2000 does the
                // same for the other direction.
                if (animType[currentIndex] == 0 && (bonusFlags & 0x1000) != 0) {
                    return 1;
                }
                setBounds(currentIndex, 0, 0);
                if (this.actionCodes[currentIndex] != 2) {
                    animState[currentIndex] = effects[currentIndex] != 2 ? 1 : 32;
                    this.actionCodes[currentIndex] = 2;
                    advanceFrame(1);
                }
                setAcceleration(currentIndex, -physicsFixedTable[animType[currentIndex]][0], 0);
                stepHorizontal();
                startFalling();
            }
            flag = 1;
            handled = flag;
        } else if ((bonusFlags & 2) != 0) {
            int target;
            if ((target = tryGrabEnemy()) != -1) {
                int prevAnim = animState[currentIndex];
                queueAction(currentIndex, 46, 24);
                if (prevAnim != 1) {
                    this.stateFlags[currentIndex] &= ~0x1c;
                    this.frameCounters[currentIndex] = 0;
                }
                queueAction(target, 20, 16);
                this.stateFlags[target] &= ~0x1c;
                this.stateFlags[target] |= 0x400;
                this.frameCounters[target] = 0;
                grabTarget[currentIndex] = target;
            } else {
                this.facingFlags[currentIndex] = 0;
                if (animType[currentIndex] == 0 && (bonusFlags & 0x2000) != 0) {
                    return 1;
                }
                setBounds(currentIndex, 0, 0);
                if (this.actionCodes[currentIndex] != 2) {
                    animState[currentIndex] = effects[currentIndex] != 2 ? 1 : 32;
                    this.actionCodes[currentIndex] = 2;
                    advanceFrame(1);
                }
                setAcceleration(currentIndex, physicsFixedTable[animType[currentIndex]][0], 0);
                stepHorizontal();
                startFalling();
            }
            flag = 1;
            handled = flag;
        }
        // The action bits below are checked independently of the direction chain above, so one
        // call can both move and start an action. They are tried in the order 0x10, 0x20, 0x200,
        // 0x80, then the per-animType bits, and only the first match acts.
        int target;
        if ((bonusFlags & 0x10) != 0) {
            setAcceleration(currentIndex, 0, 0);
            setBounds(currentIndex, 0, 0);
            // A childIndex of -1 means nothing is held. With a child held, 0x10 picks an animation
            // from effects and sets action code 35. An effects value outside 0 to 3 leaves both
            // unchanged.
            if (childIndex[currentIndex] != -1) {
                switch (effects[currentIndex]) {
                    case 0:
                        animState[currentIndex] = 25;
                        this.actionCodes[currentIndex] = 35;
                        break;
                    case 1:
                        animState[currentIndex] = 26;
                        this.actionCodes[currentIndex] = 35;
                        break;
                    case 2:
                        animState[currentIndex] = 29;
                        this.actionCodes[currentIndex] = 35;
                        break;
                    case 3:
                        animState[currentIndex] = 33;
                        this.actionCodes[currentIndex] = 35;
                        if (bossTimer == 0 && facing != 29) {
                            queueTrack(4);
                        }
                        break;
                }
            } else {
                int hit;
                int[] flags;
                int index;
                int flagValue;
                // Each branch picks an array, an index and a value, and the single store after the
                // if-chain applies it. That store sets bit 0x100 on the hit entity, sets action
                // code 7 on the current one, or toggles state bit 1.
                if ((hit = findHitTarget()) != -1) {
                    childIndex[currentIndex] = hit;
                    // The grabber copies the hit entity's effects, so the branches keyed on
                    // effects then follow the hit entity's value.
                    effects[currentIndex] = effects[hit];
                    int[] anims;
                    int idx;
                    int value;
                    if (effects[hit] == 2) {
                        anims = animState;
                        idx = currentIndex;
                        value = 28;
                    } else {
                        anims = animState;
                        idx = currentIndex;
                        value = 24;
                    }
                    anims[idx] = value;
                    this.actionCodes[currentIndex] = 34;
                    flags = this.stateFlags;
                    index = hit;
                    flagValue = flags[index] | 0x100;
                } else if (animType[currentIndex] == 0 && hasNearbyEnemy()) {
                    GameCanvas self;
                    int idx;
                    int value;
                    int value2;
                    if (this.facingFlags[currentIndex] != 0) {
                        self = this;
                        idx = currentIndex;
                        // 655360 is 10 << 16 and 163840 is 2.5 * 65536; both signs flip with
                        // facing.
                        value = -655360;
                        value2 = 163840;
                    } else {
                        self = this;
                        idx = currentIndex;
                        value = 655360;
                        value2 = -163840;
                    }
                    self.setAcceleration(idx, value, value2);
                    animState[currentIndex] = 38;
                    flags = this.actionCodes;
                    index = currentIndex;
                    flagValue = 7;
                } else {
                    // The animation is chosen from bit 1 before the bit is flipped, so repeated
                    // presses alternate between animations 3 and 4.
                    animState[currentIndex] = (this.stateFlags[currentIndex] & 1) == 0 ? 3 : 4;
                    this.actionCodes[currentIndex] = 3;
                    if ((this.stateFlags[currentIndex] & 1) == 0) {
                        flags = this.stateFlags;
                        index = currentIndex;
                        flagValue = flags[index] | 1;
                    } else {
                        flags = this.stateFlags;
                        index = currentIndex;
                        flagValue = flags[index] & ~1;
                    }
                }
                flags[index] = flagValue;
                advanceFrame(1);
            }
            flag = 1;
            handled = flag;
        } else if ((bonusFlags & 0x20) != 0) {
            // Velocity is zeroed even when neither branch below starts an action, and the call
            // still reports the key as handled.
            setAcceleration(currentIndex, 0, 0);
            setBounds(currentIndex, 0, 0);
            int[] actions;
            int index;
            int code;
            if (animType[currentIndex] == 0 && childIndex[currentIndex] == -1 && hasNearbyEnemy()) {
                animState[currentIndex] = 41;
                actions = this.actionCodes;
                index = currentIndex;
                code = 21;
                actions[index] = code;
                advanceFrame(1);
            } else if (effects[currentIndex] != 2) {
                animState[currentIndex] = 5;
                actions = this.actionCodes;
                index = currentIndex;
                code = 4;
                actions[index] = code;
                advanceFrame(1);
            }
            flag = 1;
            handled = flag;
        } else if ((bonusFlags & 0x200) != 0 && effects[currentIndex] != 2) {
            animState[currentIndex] = 9;
            this.actionCodes[currentIndex] = 6;
            advanceFrame(1);
            flag = 1;
            handled = flag;
        } else if ((bonusFlags & 0x80) != 0 && effects[currentIndex] != 2) {
            animState[currentIndex] = 6;
            this.actionCodes[currentIndex] = 9;
            advanceFrame(1);
            GameCanvas self;
            int index;
            int offset;
            if (this.facingFlags[currentIndex] != 0) {
                self = this;
                index = currentIndex;
                // Column 3 gives the x value, mirrored by facing. Columns 2 and 4 go to
                // setAccelerationY unmirrored.
                offset = -physicsFixedTable[animType[currentIndex]][3];
            } else {
                self = this;
                index = currentIndex;
                offset = physicsFixedTable[animType[currentIndex]][3];
            }
            self.setAcceleration(index, offset, 0);
            setAccelerationY(currentIndex, physicsFixedTable[animType[currentIndex]][2], physicsFixedTable[animType[currentIndex]][4]);
            setBounds(currentIndex, 0, 0);
            stepBoth();
            flag = 1;
            handled = flag;
        } else {
            switch (animType[currentIndex]) {
                case 0:
                    // For animType 0 the order is 0x100, 0x400, then 0x40, and the first match
                    // breaks out of the switch. While effects is 2, 0x100 only zeroes velocity.
                    if ((bonusFlags & 0x100) != 0) {
                        setAcceleration(currentIndex, 0, 0);
                        setBounds(currentIndex, 0, 0);
                        if (effects[currentIndex] != 2) {
                            // This releases a held child. The child's timer is chosen from the
                            // current effects value, so effects must still be intact here; it is
                            // cleared to -1 only after the child is set up. 262144 is 4 << 16,
                            // -393216 is -6 << 16 and 524288 is 8 << 16.
                            if (childIndex[currentIndex] != -1) {
                                int child = childIndex[currentIndex];
                                controlFlags[child] = 0;
                                int[] timers;
                                int index;
                                int value;
                                if (effects[currentIndex] == 3) {
                                    timers = this.actionTimers;
                                    index = child;
                                    value = 6;
                                } else {
                                    timers = this.actionTimers;
                                    index = child;
                                    value = 0;
                                }
                                timers[index] = value;
                                GameCanvas self;
                                int idx;
                                int value2;
                                if (this.facingFlags[currentIndex] != 0) {
                                    self = this;
                                    idx = child;
                                    value2 = -262144;
                                } else {
                                    self = this;
                                    idx = child;
                                    value2 = 262144;
                                }
                                self.setAcceleration(idx, value2, 0);
                                setAccelerationY(child, -393216, 524288);
                                this.actionCodes[child] = 43;
                                childIndex[currentIndex] = -1;
                                effects[currentIndex] = -1;
                            }
                            animState[currentIndex] = 35;
                            this.actionCodes[currentIndex] = 5;
                            advanceFrame(1);
                        }
                        flag = 1;
                        handled = flag;
                        break;
                    }
                    if ((bonusFlags & 0x400) != 0) {
                        setAcceleration(currentIndex, 0, 0);
                        setBounds(currentIndex, 0, 0);
                        // With effects 1 the key starts action 35 whether or not a child is held.
                        // Otherwise it starts action 22 only when nothing is held. With a child of
                        // any other kind, the key is consumed with only the velocity reset.
                        if (effects[currentIndex] == 1) {
                            animState[currentIndex] = 27;
                            this.actionCodes[currentIndex] = 35;
                            advanceFrame(1);
                        } else if (childIndex[currentIndex] == -1) {
                            animState[currentIndex] = 42;
                            this.actionCodes[currentIndex] = 22;
                            GameCanvas self;
                            int index;
                            int value;
                            int value2;
                            if (this.facingFlags[currentIndex] != 0) {
                                self = this;
                                index = currentIndex;
                                value = -393216;
                                value2 = 131072;
                            } else {
                                self = this;
                                index = currentIndex;
                                value = 393216;
                                value2 = -131072;
                            }
                            self.setAcceleration(index, value, value2);
                            stepHorizontal();
                            advanceFrame(1);
                        }
                        flag = 1;
                        handled = flag;
                        break;
                    }
                    if ((bonusFlags & 0x40) != 0 && childIndex[currentIndex] == -1) {
                        setAcceleration(currentIndex, 0, 0);
                        setBounds(currentIndex, 0, 0);
                        animState[currentIndex] = 40;
                        this.actionCodes[currentIndex] = 8;
                        advanceFrame(1);
                        flag = 1;
                        handled = flag;
                    }
                    break;
                case 1:
                    if ((bonusFlags & 0x400) != 0 && effects[currentIndex] == 1) {
                        setAcceleration(currentIndex, 0, 0);
                        setBounds(currentIndex, 0, 0);
                        animState[currentIndex] = 27;
                        this.actionCodes[currentIndex] = 35;
                        advanceFrame(1);
                        flag = 1;
                        handled = flag;
                    }
                    break;
                case 2:
                case 4:
                case 5:
                    // AnimTypes 2, 4 and 5 share this key. Only type 4 gets the mirrored 10 << 16
                    // / 2.5 * 65536 push and action code 29; the others take action code 8.
                    if ((bonusFlags & 0x400) != 0 && childIndex[currentIndex] == -1) {
                        setAcceleration(currentIndex, 0, 0);
                        setBounds(currentIndex, 0, 0);
                        animState[currentIndex] = 34;
                        if (animType[currentIndex] == 4) {
                            GameCanvas self;
                            int index;
                            int value;
                            int value2;
                            if (this.facingFlags[currentIndex] != 0) {
                                self = this;
                                index = currentIndex;
                                value = -655360;
                                value2 = 163840;
                            } else {
                                self = this;
                                index = currentIndex;
                                value = 655360;
                                value2 = -163840;
                            }
                            self.setAcceleration(index, value, value2);
                            this.actionCodes[currentIndex] = 29;
                            advanceFrame(1);
                            flag = 1;
                            handled = flag;
                            break;
                        }
                        this.actionCodes[currentIndex] = 8;
                        advanceFrame(1);
                        flag = 1;
                        handled = flag;
                        break;
                    }
                    // Here the current entity seizes the player. Only animTypes 4 and 2 do so;
                    // type 5 breaks out of the switch with the key unhandled.
                    if ((bonusFlags & 0x40) != 0 && childIndex[currentIndex] == -1 && canAttackTarget()) {
                        setAcceleration(currentIndex, 0, 0);
                        setBounds(currentIndex, 0, 0);
                        GameCanvas self;
                        int index;
                        int value;
                        if (animType[currentIndex] == 4) {
                            queueAction(currentIndex, 35, 31);
                            queueAction(playerIndex, 22, 18);
                            this.stateFlags[currentIndex] &= ~0x1c;
                            this.frameCounters[currentIndex] = 0;
                            this.stateFlags[playerIndex] &= ~0x1c;
                            this.stateFlags[playerIndex] |= 0x400;
                            this.frameCounters[playerIndex] = 0;
                            grabTarget[currentIndex] = playerIndex;
                            byte[] facingArr;
                            int idx;
                            byte bit;
                            // Place the player beside the grabbing entity and turn it to face it.
                            if (this.facingFlags[currentIndex] != 0) {
                                // adjustHorizontal works on the entity in currentIndex and takes
                                // its previous x. So currentIndex points at the player for that
                                // call and is restored before the grabber is placed. The grabber
                                // is then set from the player's adjusted x, so if the player was
                                // pushed the grabber follows. Example: a grabber at x 100 with
                                // facing set puts the player at 82 and, if unadjusted, the grabber
                                // back at 100.
                                int savedZ = posX[playerIndex];
                                int savedIndex = currentIndex;
                                setX(playerIndex, posX[currentIndex] - 18);
                                currentIndex = playerIndex;
                                adjustHorizontal(savedZ);
                                currentIndex = savedIndex;
                                setX(currentIndex, posX[playerIndex] + 18);
                                facingArr = this.facingFlags;
                                idx = playerIndex;
                                bit = 0;
                            } else {
                                int savedZ = posX[playerIndex];
                                int savedIndex = currentIndex;
                                setX(playerIndex, posX[currentIndex] + 18);
                                currentIndex = playerIndex;
                                adjustHorizontal(savedZ);
                                currentIndex = savedIndex;
                                setX(currentIndex, posX[playerIndex] - 18);
                                facingArr = this.facingFlags;
                                idx = playerIndex;
                                bit = 1;
                            }
                            // The player gets the opposite facing flag from the grabber, so the
                            // two face each other.
                            facingArr[idx] = bit;
                            self = this;
                            index = playerIndex;
                            // Type 4 puts the player at the grabber's baseY minus 15; type 2 uses
                            // the grabber's baseY unchanged.
                            value = baseY[currentIndex] - 15;
                        } else {
                            if (animType[currentIndex] != 2) {
                                break;
                            }
                            queueAction(currentIndex, 35, 30);
                            queueAction(playerIndex, 21, 17);
                            this.stateFlags[currentIndex] &= ~0x1c;
                            this.frameCounters[currentIndex] = 0;
                            this.stateFlags[playerIndex] &= ~0x1c;
                            this.stateFlags[playerIndex] |= 0x400;
                            this.frameCounters[playerIndex] = 0;
                            grabTarget[currentIndex] = playerIndex;
                            GameCanvas selfRef;
                            int idx;
                            int speed;
                            if (this.facingFlags[currentIndex] != 0) {
                                int savedZ = posX[playerIndex];
                                int savedIndex = currentIndex;
                                setX(playerIndex, posX[currentIndex] - 14);
                                currentIndex = playerIndex;
                                adjustHorizontal(savedZ);
                                currentIndex = savedIndex;
                                setX(currentIndex, posX[playerIndex] + 14);
                                this.facingFlags[playerIndex] = 0;
                                selfRef = this;
                                idx = playerIndex;
                                speed = 655360;
                            } else {
                                int savedZ = posX[playerIndex];
                                int savedIndex = currentIndex;
                                setX(playerIndex, posX[currentIndex] + 14);
                                currentIndex = playerIndex;
                                adjustHorizontal(savedZ);
                                currentIndex = savedIndex;
                                setX(currentIndex, posX[playerIndex] - 14);
                                this.facingFlags[playerIndex] = 1;
                                selfRef = this;
                                idx = playerIndex;
                                speed = -655360;
                            }
                            // The values mirror with facing: 655360 is 10 << 16, -1441792 is -22
                            // << 16 and 524288 is 8 << 16.
                            selfRef.setFrameData(idx, speed, -1441792, 0, 0, 524288, 0);
                            self = this;
                            index = playerIndex;
                            value = baseY[currentIndex];
                        }
                        self.setY(index, value);
                        // This adds one raw unit to the grabber's zFixed, which is 1/65536 in the
                        // 16.16 scale used by stepYPosition.
                        setHeightFixed(playerIndex, zFixed[currentIndex] + 1);
                        controlFlags[currentIndex] &= ~8;
                        flag = 1;
                        handled = flag;
                    }
                    break;
            }
        }
        int[] counters;
        int index;
        int count;
        // The frame counter counts down only while animState is 0 and the counter is nonzero. Any
        // other state, including one just set by an action above, clears bits 0x1c and zeroes the
        // counter.
        if (this.frameCounters[currentIndex] != 0 && animState[currentIndex] == 0) {
            counters = this.frameCounters;
            index = currentIndex;
            count = counters[index] - 1;
        } else {
            this.stateFlags[currentIndex] &= ~0x1c;
            counters = this.frameCounters;
            index = currentIndex;
            count = 0;
        }
        counters[index] = count;
        return handled;
    }

    // Positions are 16.16 fixed point; each step adds the speed, then the acceleration to the speed.
    private void stepHorizontal() {
        // Position advances with the old speed before the acceleration is added, so a new
        // acceleration first shows one step later. Example: xFixed 98304 (1.5) plus speed 32768
        // (0.5) gives 131072, so posX is 2. The arithmetic shift floors, so -1.5 becomes -2, not
        // -1.
        int prevX = posX[currentIndex];
        xFixed[currentIndex] += particleSpeeds[currentIndex];
        posX[currentIndex] = xFixed[currentIndex] >> 16;
        // adjustHorizontal receives the x from before the move.
        adjustHorizontal(prevX);
        particleSpeeds[currentIndex] += enemyDirection[currentIndex];
    }

    /**
     * This uses the same update order as stepHorizontal on the yFixed track: yFixed advances by
     * accelXFixed, baseY takes its integer part, then accelXFixed grows by accelYFixed. No adjust
     * call follows, so baseY is not corrected here.
     */
    private void stepXFraction() {
        yFixed[currentIndex] += accelXFixed[currentIndex];
        baseY[currentIndex] = yFixed[currentIndex] >> 16;
        accelXFixed[currentIndex] += accelYFixed[currentIndex];
    }

    /**
     * This uses the same scheme on the z track, and adjustVertical receives the previous zPos.
     */
    private void stepYPosition() {
        int prevZ = zPos[currentIndex];
        zFixed[currentIndex] += airTime[currentIndex];
        zPos[currentIndex] = zFixed[currentIndex] >> 16;
        adjustVertical(prevZ);
        airTime[currentIndex] += hitEffectTypes[currentIndex];
    }

    /**
     * This moves x and the yFixed track; zFixed is left alone.
     */
    private void stepBoth() {
        stepHorizontal();
        stepXFraction();
    }

    /**
     * While controlFlags bit 1 is clear, a 0x10 press by the player is stored in attributes bit 1.
     * Once controlFlags bit 1 is set, a stored press is replayed as the lunge or the alternating
     * animations 3 and 4. With none stored, the entity goes idle and re-reads the move keys. The
     * stored bit is cleared either way.
     */
    private void updateLanding() {
        int[] attrs;
        int index;
        int value;
        if ((controlFlags[currentIndex] & 1) == 1) {
            if ((this.attributes[currentIndex] & 1) == 1) {
                int[] actions;
                int idx;
                int code;
                if (animType[currentIndex] == 0 && hasNearbyEnemy()) {
                    GameCanvas self;
                    int idx2;
                    int value2;
                    int value3;
                    if (facingFlags[currentIndex] != 0) {
                        self = this;
                        idx2 = currentIndex;
                        value2 = -655360;
                        value3 = 163840;
                    } else {
                        self = this;
                        idx2 = currentIndex;
                        value2 = 655360;
                        value3 = -163840;
                    }
                    self.setAcceleration(idx2, value2, value3);
                    animState[currentIndex] = 38;
                    actions = this.actionCodes;
                    idx = currentIndex;
                    code = 7;
                } else {
                    animState[currentIndex] = (stateFlags[currentIndex] & 1) == 0 ? 3 : 4;
                    if ((stateFlags[currentIndex] & 1) == 0) {
                        actions = stateFlags;
                        idx = currentIndex;
                        code = actions[idx] | 1;
                    } else {
                        actions = stateFlags;
                        idx = currentIndex;
                        code = actions[idx] & ~1;
                    }
                }
                actions[idx] = code;
                advanceFrame(1);
            } else {
                animState[currentIndex] = 0;
                this.actionCodes[currentIndex] = 1;
                advanceFrame(1);
                handleMoveKeys();
            }
            attrs = this.attributes;
            index = currentIndex;
            value = attrs[index] & ~1;
        } else {
            if (currentIndex != playerIndex || (bonusFlags & 0x10) == 0) {
                return;
            }
            attrs = this.attributes;
            index = currentIndex;
            value = attrs[index] | 1;
        }
        attrs[index] = value;
    }

    /**
     * This acts only once controlFlags bit 1 is set. Animation 30 is used while a child is held, 0
     * otherwise.
     */
    private void resetIdleState() {
        if ((controlFlags[currentIndex] & 1) == 1) {
            animState[currentIndex] = childIndex[currentIndex] != -1 ? 30 : 0;
            actionCodes[currentIndex] = 1;
            setAcceleration(currentIndex, 0, 0);
            setBounds(currentIndex, 0, 0);
            advanceFrame(1);
            handleMoveKeys();
        }
    }

    /**
     * This does nothing unless isOnGround returns true, and any stored 0x10 press is dropped. The
     * speed is read from animState before it is overwritten with 7: 0 after animation 43,
     * otherwise 8 << 16. enemyDirection is added to the x speed on each stepHorizontal, and here
     * its sign is opposite to the one walking uses for the same facing.
     */
    private void startKick() {
        if (isOnGround()) {
            int speed = animState[currentIndex] != 43 ? 524288 : 0;
            setGroundLevel(currentIndex);
            if ((attributes[currentIndex] & 1) != 0) {
                attributes[currentIndex] &= ~1;
            }
            animState[currentIndex] = 7;
            actionCodes[currentIndex] = 11;
            int[] dirs;
            int idx;
            int value;
            if (facingFlags[currentIndex] != 0) {
                dirs = enemyDirection;
                idx = currentIndex;
                value = speed;
            } else {
                dirs = enemyDirection;
                idx = currentIndex;
                value = -speed;
            }
            dirs[idx] = value;
            setAccelerationY(currentIndex, 0, 0);
            advanceFrame(1);
        }
    }

    /**
     * Only animType 0 reads move keys here, with the same key order and grab-first rule as
     * processInput. Unlike there, the grabber's flags and counter are always reset, the walk
     * animation restarts on every call, and startFalling is not called.
     */
    private void handleMoveKeys() {
        if (animType[currentIndex] != 0) {
            return;
        }
        int unused = 0;
        if ((bonusFlags & 4) != 0) {
            int target;
            if ((target = tryGrabEnemy()) != -1) {
                queueAction(currentIndex, 46, 24);
                stateFlags[currentIndex] &= ~0x1c;
                frameCounters[currentIndex] = 0;
                queueAction(target, 20, 16);
                stateFlags[target] &= ~0x1c;
                stateFlags[target] |= 0x400;
                frameCounters[target] = 0;
                grabTarget[currentIndex] = target;
                return;
            }
            setAcceleration(currentIndex, 0, 0);
            animState[currentIndex] = effects[currentIndex] != 2 ? 1 : 32;
            actionCodes[currentIndex] = 2;
            advanceFrame(1);
            setBounds(currentIndex, physicsFixedTable[animType[currentIndex]][1], 0);
            stepYPosition();
            return;
        }
        if ((bonusFlags & 8) != 0) {
            int target;
            if ((target = tryGrabEnemy()) != -1) {
                queueAction(currentIndex, 46, 24);
                stateFlags[currentIndex] &= ~0x1c;
                frameCounters[currentIndex] = 0;
                queueAction(target, 20, 16);
                stateFlags[target] &= ~0x1c;
                stateFlags[target] |= 0x400;
                frameCounters[target] = 0;
                grabTarget[currentIndex] = target;
                return;
            }
            setAcceleration(currentIndex, 0, 0);
            animState[currentIndex] = effects[currentIndex] != 2 ? 1 : 32;
            actionCodes[currentIndex] = 2;
            advanceFrame(1);
            setBounds(currentIndex, -physicsFixedTable[animType[currentIndex]][1], 0);
            stepYPosition();
            return;
        }
        GameCanvas self;
        int index;
        int value;
        if ((bonusFlags & 1) != 0) {
            int target;
            if ((target = tryGrabEnemy()) != -1) {
                queueAction(currentIndex, 46, 24);
                stateFlags[currentIndex] &= ~0x1c;
                frameCounters[currentIndex] = 0;
                queueAction(target, 20, 16);
                stateFlags[target] &= ~0x1c;
                stateFlags[target] |= 0x400;
                frameCounters[target] = 0;
                grabTarget[currentIndex] = target;
                return;
            }
            facingFlags[currentIndex] = 1;
            if (animType[currentIndex] == 0 && (bonusFlags & 0x1000) != 0) {
                return;
            }
            setBounds(currentIndex, 0, 0);
            animState[currentIndex] = effects[currentIndex] != 2 ? 1 : 32;
            actionCodes[currentIndex] = 2;
            advanceFrame(1);
            self = this;
            index = currentIndex;
            value = -physicsFixedTable[animType[currentIndex]][0];
        } else {
            if ((bonusFlags & 2) == 0) {
                return;
            }
            int target;
            if ((target = tryGrabEnemy()) != -1) {
                queueAction(currentIndex, 46, 24);
                stateFlags[currentIndex] &= ~0x1c;
                frameCounters[currentIndex] = 0;
                queueAction(target, 20, 16);
                stateFlags[target] &= ~0x1c;
                stateFlags[target] |= 0x400;
                frameCounters[target] = 0;
                grabTarget[currentIndex] = target;
                return;
            }
            facingFlags[currentIndex] = 0;
            if (animType[currentIndex] == 0 && (bonusFlags & 0x2000) != 0) {
                return;
            }
            setBounds(currentIndex, 0, 0);
            animState[currentIndex] = effects[currentIndex] != 2 ? 1 : 32;
            actionCodes[currentIndex] = 2;
            advanceFrame(1);
            self = this;
            index = currentIndex;
            value = physicsFixedTable[animType[currentIndex]][0];
        }
        self.setAcceleration(index, value, 0);
        stepHorizontal();
    }

}
