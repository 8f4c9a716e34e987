import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Indexed by settings[5] in resetState and loadAssets. Keep three entries or clamp that
     * setting.
     */
    public final int[] speedTable = {145, 145, 145};

    private String label = "";

    private String hint = "";

    public final int[] delayTable = {3000, 5000, 10000};

    public final int[] frameOrder = {0, 3, 4};

    public final int[] menuWidths = {64, 44};

    public final int[] menuOffsets = {50, 35};

    public final int[] hitboxOffsets = {-12, -4, 24, 8};

    public final int[] heightOffsets = {0, 8, 17, 26};

    public final int[][] animationSteps = {{12, 12, 16, 20, 20, 24, 24, 32}, {20, 20, 16, 16, 12, 12, 8, 8}, {8, 8, 12, 16, 16, 20, 20, 24}, {24, 24, 20, 20, 16, 16, 12, 12}};

    public final int[][] boxTable = {{-10, -7, 20, 14}, {-10, -7, 20, 14}, {-20, -5, 40, 25}, {-30, -20, 50, 25}};

    public final int[][] hitTable = {{-5, -4, -4, 12, 12, 8, 5, 30}, {-12, -3, -6, 24, 10, 12, 8, 32}, {-10, -14, -2, 21, 15, 25, 5, 33}, {0, 0, 0, 0, 0, 0, 0, 0}};

    public final int[][] frameRanges = {{0, -1, 290}, {290, 290, 600}, {590, 590, 799}, {-1, -1, -1}};

    public final int[][] cameraBounds = {{0, 0, 180}, {180, 180, 340}, {290, 290, 550}, {550, -1, 760}, {700, 700, 1069}, {-1, -1, -1}};

    public final int[][] hitRanges = {{0, -1, 170}, {270, 270, 520}, {610, 610, 800}, {800, 800, 989}, {-1, -1, -1}};

    public final int[][] bonusSlots = {{430, 2, 12, 470, 10}, {670, 4, 17, 710, 20}, {620, 3, 14, 660, 30}};

    public final String[] storyTitles = {"A Hist\u00f3ria do Jogo", "A Hist\u00f3ria do Jogo"};

    public byte facing;

    public static int creditsStep = 0;

    public int[][] layerSlots = new int[4][64];

    public boolean needsRedraw;

    public int screenWidth;

    public int screenHeight;

    public int currentKeys;

    public int inputFlags;

    public int actionBits;

    public int mapWidth;

    public int[][] grid;

    public int cursor;

    public int confirmChoice;

    public int eventCounter;

    private Image backgroundImage;

    public int scrollX;

    public Vector pageList = null;

    public int bossState;

    public int hoverIndex;

    public int anchorY;

    public int bossTimer;

    public int fadeTimer;

    public int currentIndex;

    /**
     * The 64-slot arrays below are parallel, one index per entity. nextLinks chains slots into the
     * six lists headed by headLinks, with -1 ending a list.
     */
    public int[] nextLinks = new int[64];

    public int[] posX = new int[64];

    public int[] baseY = new int[64];

    public int[] doneFlags = new int[64];

    public int[] actionCodes = new int[64];

    public int[] directions = new int[64];

    public int[] frameCounters = new int[64];

    public byte[] enabled = new byte[64];

    public int[] stateFlags = new int[64];

    public int[] effects = new int[64];

    public int[] enemySpeed = new int[64];

    public int[] damage = new int[64];

    public int entityCount;

    public Image[] fontImages = new Image[5];

    private int cameraY = 0;

    public int originX;

    public int originY;

    public int frameDelay;

    public int auxCounter;

    public int auxTimer;

    public int auxIndex;

    public int auxValue;

    public int bonusValue;

    public int comboTimer2;

    public int pendingFlags;

    public int stageTimer;

    public int stageCounter;

    public int stageValue;

    public int stageFlags;

    public int stageStep;

    public int menuIndex;

    public int hitCount;

    public int currentPage;

    public int bonusFlags;

    public int playerIndex;

    public int[] xFixed = new int[64];

    public int[] yFixed = new int[64];

    public int[] entityHealth = new int[64];

    public int[] entityDepth = new int[64];

    public int[] particleSpeeds = new int[64];

    public int[] accelXFixed = new int[64];

    public int[] airTime = new int[64];

    public int[] entityTargets = new int[64];

    public int[] animType = new int[64];

    public int[] aiFlags = new int[64];

    public int[] animState = new int[64];

    public int[] entityTimers = new int[64];

    public int[] animFrame = new int[64];

    public int[] entityCounters = new int[64];

    public int[] entityExtraX = new int[64];

    public int[] entityExtraY = new int[64];

    public int[] entityExtraW = new int[64];

    public int[] entityExtraH = new int[64];

    public int[] entityScores = new int[64];

    public int[] entityOwners = new int[64];

    public byte[] facingFlags = new byte[64];

    public int[] controlFlags = new int[64];

    public int[] attributes = new int[64];

    public int[] childIndex = new int[64];

    public int[] headLinks = new int[6];

    public int[] settings = new int[16];

    public static Image indicatorImage = null;

    private void drawPageNavigation(Graphics g) {
        setClipAt(g, originX, originY, 128, 150);

        if (needsRedraw) {
            fillBlack(g);
            drawImageAt(g, fontImages[3], originX + 4, originY + 12, 20);
            g.setColor(16777215);
            drawText(g, storyTitles[0], (screenWidth >> 1) + 3, originY - 7, 18);
            // The return value is the index of the last page; the navigation tests compare
            // currentPage against it.
            hitCount = drawWrappedText(g, pageList, originY + 20, currentPage);
            drawChoiceBox(g, label, hint);

            int sx2 = screenWidth >> 1;
            int sy2 = originY + 96 + 36;
            int anchor = 18;
            Image img = indicatorImage;
            // The counter is one-based. For example, page 0 of pages 0..3 reads "1/4".
            String str = (new StringBuffer()).append(currentPage + 1).append("/").append(hitCount + 1).toString();
            drawTextImage(g, str, sx2, sy2, anchor, img);
        }

        // && binds tighter than ||. This leaves the pages on back at page 0 or on forward at the
        // last page; both cases set state 26 and skip the page change below.
        if ((inputFlags & 262144) != 0 && currentPage == 0 || (inputFlags & 524288) != 0 && currentPage == hitCount) {
            label = "Voltar";
            hint = "";
            cursor = 0;
            needsRedraw = true;
            facing = 26;
            return;
        }

        if ((inputFlags & 524288) != 0) {
            if (currentPage == 0) {
                label = "Voltar";
                hint = "Pr\u00f3ximo";
            } else if (currentPage == hitCount - 1) {
                label = "Voltar";
                hint = "Menu";
            }
            if (currentPage != hitCount) {
                currentPage++;
            }
        } else if ((inputFlags & 262144) != 0 && currentPage != 0) {
            if (currentPage == 1) {
                label = "Menu";
                hint = "Pr\u00f3ximo";
            } else if (currentPage == hitCount) {
                label = "Voltar";
                hint = "Pr\u00f3ximo";
            }
            currentPage--;
        }
    }

    private void resetState(Graphics g) {
        // settings[5] indexes speedTable, so it must stay in 0..2.
        frameDelay = speedTable[settings[5]];
        resetQueues();
        initSpritePool();
        scrollX = 0;
        mapWidth = 12;
        bossState = -1;
        hoverIndex = -1;
        anchorY = 0;
        bonusValue = 0;
        comboTimer2 = 0;
        pendingFlags = 0;
        // Slot indexes from allocSprite are kept in playerIndex and fadeTimer. Both slots get the
        // same speed and zero damage but opposite facing flags.
        playerIndex = allocSprite(49, 0, 0, 46, 81, 0, 51);
        facingFlags[playerIndex] = 0;
        animFrame[playerIndex] = -1;
        enabled[playerIndex] = 0;
        enemySpeed[playerIndex] = 30000;
        damage[playerIndex] = 0;
        fadeTimer = allocSprite(49, 0, 0, 86, 81, 0, 51);
        attributes[fadeTimer] = 32;
        facingFlags[fadeTimer] = 1;
        animFrame[fadeTimer] = 0;
        enabled[fadeTimer] = 1;
        enemySpeed[fadeTimer] = 30000;
        damage[fadeTimer] = 0;
        label = "";
        hint = "";
        queueTrack(13);
        cursor = 0;
        confirmChoice = 0;
        eventCounter = 0;
        inputFlags = 0;
        needsRedraw = true;
        // Switches to state 39 and draws its first frame in this same call.
        facing = 39;
        drawFadeIn(g);
    }

    private void loadAssets(Graphics g) {
        String s = "";
        boolean flag = false;
        switch (cursor) {
            case 0:
                // The frame delay stays at 10 while assets load; case 4 restores the speed from
                // settings[5].
                frameDelay = 10;
                releaseLevelAssets();
                break;

            case 1:
                if (!loadIcon(3, "title", 7)) {
                    s = "TITLE IMG LOAD ERROR!";
                    flag = true;
                }
                break;

            case 2:
                if (!loadFrames(0, "billy", -1)) {
                    s = "BILLY LOAD ERROR!";
                    flag = true;
                }
                break;

            case 3:
                if (!loadFrames(0, "billy", 0)) {
                    s = "JIMMY LOAD ERROR!";
                    flag = true;
                }
                break;

            case 4:
                confirmChoice = 0;
                frameDelay = speedTable[settings[5]];
                break;

            default:
                flag = true;
                break;
        }
        if (flag) {
            // After a load failure cursor becomes -1. Later calls then land in the default branch,
            // so the error text is drawn only once, and the screen waits for bit 16 to exit.
            if (cursor >= 0) {
                cursor = -1;
                fillBlack(g);
                g.setColor(16777215);
                drawTextAt(g, s, 0, 0, 20);
            }
            if ((inputFlags & 16) != 0) {
                exitGame();
            }
        } else {
            drawLoading(g, cursor, 4);
            // One asset is loaded per call. cursor stays at 4 once state 37 is set.
            if (cursor == 4) {
                facing = 37;
            } else {
                cursor++;
            }
        }
    }

    private void drawFadeIn(Graphics g) {
        resetQueues();
        setClipAt(g, originX, originY, 128, 150);

        if (needsRedraw) {
            fillBlack(g);
            drawImageAt(g, fontImages[3], originX + 4, originY + 12 + 8, 20);
        }

        if (confirmChoice < 8) {
            // Fade the text in, hold it, then fade it out
            if (cursor < 3) {
                // Steps up through the grays 63, 127 and 191 for cursor 0..2. For example, cursor
                // 1 gives 127, which is 0x7F7F7F.
                int j = 63 + cursor * 64;
                g.setColor((j << 16) + (j << 8) + j);
            } else if (cursor < 21) {
                g.setColor(16777215);
            } else if (cursor < 24) {
                // Steps back down for cursor 21..23: 255 - 1*64 = 191, then 127, then 63.
                int k = 255 - (cursor - 20) * 64;
                g.setColor((k << 16) + (k << 8) + k);
                // On the last dim frame, request a full clear so the next page starts on black.
                if (cursor == 23) {
                    needsRedraw = true;
                }
            }
            for (int i1 = 0; i1 < 5; i1++) {
                if (storyTexts[confirmChoice][i1].equals("")) {
                }
            }

            // cursor is incremented whether or not the test passes. Text is drawn for values
            // 0..23, then values 24..28 give blank frames, and the story moves to the next page
            // once cursor passes 28.
            if (cursor++ < 24) {
                for (int j1 = 0; j1 < 5; j1++) {
                    drawText(g, storyTexts[confirmChoice][j1], (screenWidth >> 1) + 7, originY + 21 + j1 * 16 + 8, 18);
                }

            } else if (cursor > 28) {
                cursor = 0;
                confirmChoice++;
            }
        } else {
            updateObjects();
            if (cursor < 5) {
                g.setColor(0);
                setClipAt(g, originX, originY, 128, 150);
                // A black band grows by 10 rows per frame around the screen middle, and sprites
                // are clipped to it. At cursor 0 it is 10 rows starting at screenHeight/2 - 9; at
                // cursor 4 it is 50 rows starting at screenHeight/2 - 29, which matches the fixed
                // band below.
                fillRectAt(g, originX, (screenHeight >> 1) - 10 - 5 * (cursor + 1) + 6, 128, 10 * (cursor + 1));
                setClipAt(g, originX, (screenHeight >> 1) - 10 - 5 * (cursor + 1) + 6, 128, 10 * (cursor + 1));
            } else {
                g.setColor(16777215);
                drawText(g, "Obrigado", (screenWidth >> 1) + 5, originY + 5, 18);
                drawText(g, "por jogar!", (screenWidth >> 1) + 5, originY + 20, 18);
                g.setColor(0);
                setClipAt(g, originX, originY, 128, 150);
                fillRectAt(g, originX, (screenHeight >> 1) - 35 + 6, 128, 50);
                setClipAt(g, originX, (screenHeight >> 1) - 35 + 6, 128, 50);
            }

            // Sprites on this screen render with cameraY 13. The previous value is restored
            // afterwards so later frames are unaffected.
            int k1 = cameraY;
            cameraY = 13;
            renderSprites(g);
            cameraY = k1;

            if (cursor > 50) {
                inputFlags |= 16;
            }
            cursor++;
        }

        if ((inputFlags & 16) != 0) {
            if (confirmChoice < 8) {
                needsRedraw = true;
                confirmChoice++;
                // A skip moves to the next story page at cursor 3, so it opens at full white with
                // no fade-in.
                cursor = 3;
            } else if (confirmChoice >= 8 && cursor > 15) {
                flagTrackStop();
                stopTrack();
                freeAllSprites();
                cursor = 0;
                confirmChoice = 0;
                eventCounter = 0;
                facing = 44;
            }
        }
    }

    private void startDistribution(Graphics g) {
        cursor = 0;
        confirmChoice = 0;
        eventCounter = 0;
        needsRedraw = true;
        facing = 41;
        // Draws the first frame in the same call that sets state 41.
        drawDistribution(g);
    }

    private void drawDistribution(Graphics g) {
        if (needsRedraw) {
            fillWhite(g);
            drawTextAt(g, "Distribu\u00eddo por", 27, 33, 0);
            drawHudSprite(g, 3, 4, 32, 45);
            drawHudSprite(g, 3, 5, 101, 45);
            creditsStep = 0;
        }
        needsRedraw = false;
        cursor++;
        // The screen holds for 16 frames before moving to state 46.
        if (cursor > 15) {
            facing = 46;
        }
    }

    private void startLogo(Graphics g) {
        cursor = 0;
        needsRedraw = true;
        facing = 47;
        drawLogo(g);
    }

    private void drawLogo(Graphics g) {
        if (needsRedraw) {
            fillWhite(g);
            try {
                drawImageAt(g, Image.createImage("/TecToy_LOGO.png"), 64, 70, 1 | 16);
                drawTextAt(g, "Localizado pela", 27, 43, 0);
            } catch (Exception exception) {
            }
        }
        cursor++;
        if (cursor > 15) {
            facing = 10;
        }
    }

    // Walks the six entity lists, updating live entities and freeing finished ones
    private void updateObjects() {
        int i = 0;
        do {
            if (i >= 6) {
                break;
            }
            currentIndex = headLinks[i];
            int j;
            for (; currentIndex != -1; currentIndex = j) {
                // A nonzero low byte of doneFlags marks a slot as finished. The next link is read
                // before freeSprite, so freeing the slot cannot break the walk.
                if ((doneFlags[currentIndex] & 0xff) != 0) {
                    j = nextLinks[currentIndex];
                    freeSprite(currentIndex);
                } else {
                    // Step methods read bonusFlags as this entity's command bits. It must be
                    // loaded from aiFlags before dispatch.
                    bonusFlags = aiFlags[currentIndex];
                    int k = dispatchAction();
                    // xFixed and yFixed hold 16 fractional bits. For example, 0xa0000 >> 16 gives
                    // a pixel position of 10.
                    posX[currentIndex] = xFixed[currentIndex] >> 16;
                    baseY[currentIndex] = yFixed[currentIndex] >> 16;
                    // The dispatch result is ORed in here, so a slot that reports done is freed on
                    // the next walk, not this one. Every step method shown returns 0.
                    doneFlags[currentIndex] |= k;
                    j = nextLinks[currentIndex];
                }
            }

            i++;
        } while (true);
    }

    // Runs the update for the current entity's action code; unknown codes yield 0
    private int dispatchAction() {
        // Codes with no case leave j at 0, so such an entity is never marked done by dispatch.
        // Codes 4, 8, 21 and 22 share stepAttack.
        int j = 0;
        switch (actionCodes[currentIndex]) {
            case 1:
                j = stepIdle();
                break;

            case 2:
                j = stepWalk();
                break;

            case 3:
                j = stepJump();
                break;

            case 4:
                j = stepAttack();
                break;

            case 5:
                j = stepTurn();
                break;

            case 6:
                j = stepDodge();
                break;

            case 7:
                j = stepFall();
                break;

            case 8:
                j = stepAttack();
                break;

            case 15:
                j = updatePunch();
                break;

            case 14:
                j = updateKick();
                break;

            case 19:
                j = updateThrow();
                break;

            case 11:
                j = stepSpawn();
                break;

            case 16:
                j = updateFall();
                break;

            case 23:
                j = stepHurt();
                break;

            case 9:
                j = stepCrouch();
                break;

            case 17:
                j = updateCrouch();
                break;

            case 18:
                j = updateBlock();
                break;

            case 21:
                j = stepAttack();
                break;

            case 22:
                j = stepAttack();
                break;

            case 26:
                j = updateHit();
                break;

            case 20:
                j = updateStun();
                break;

            case 30:
                j = updateFinish();
                break;

            case 27:
                j = updateShoot();
                break;

            case 24:
                j = updateGrab();
                break;

            case 25:
                j = updateHold();
                break;

            case 10:
                j = stepLand();
                break;

            case 13:
                j = updateJump();
                break;

            case 28:
                j = updateGetUp();
                break;

            case 29:
                j = updateSwing();
                break;

            case 31:
                j = updateSpecial();
                break;

            case 39:
                j = updateFlight();
                break;

            case 40:
                j = updateRise();
                break;

            case 41:
                j = updateSlide();
                break;

            case 42:
                j = updateBurst();
                break;

            case 43:
                j = updateLunge();
                break;

            case 50:
                j = noop();
                break;

            case 12:
                j = updateIdle();
                break;

            case 44:
                j = updateSpin();
                break;

            case 32:
                j = updateDeath();
                break;

            case 37:
                j = updateTimeout();
                break;

            case 36:
                j = updateJumpKick();
                break;

            case 35:
                j = updateDodgeRoll();
                break;

            case 38:
                j = updateWarp();
                break;

            case 47:
                j = updateTaunt();
                break;

            case 45:
                j = updateCharge();
                break;

            case 46:
                j = updateRelease();
                break;

            case 34:
                j = updateRecover();
                break;

            case 48:
                j = updateSummon();
                break;

            case 49:
                j = updateRevive();
                break;
        }
        return j;
    }

    private int stepIdle() {
        advanceFrame(1);
        // Slots with direction 2 get their commands from updateEnemyAi before processInput runs.
        if (directions[currentIndex] == 2) {
            updateEnemyAi();
        }
        processInput();
        updateTimers();
        addToLayer(2);
        return 0;
    }

    private int stepWalk() {
        advanceFrame(1);
        if (directions[currentIndex] == 2) {
            updateEnemyAi();
        }
        if (processInput() == 0) {
            // When input stops, the entity returns to idle. Animation 30 or 31 is used when a
            // child slot is set, depending on whether effects is 2.
            if (childIndex[currentIndex] != -1) {
                if (effects[currentIndex] == 2) {
                    animState[currentIndex] = 31;
                } else {
                    animState[currentIndex] = 30;
                }
            } else {
                animState[currentIndex] = 0;
            }
            actionCodes[currentIndex] = 1;
            advanceFrame(1);
            setAcceleration(currentIndex, 0, 0);
            setBounds(currentIndex, 0, 0);
        }
        updateTimers();
        addToLayer(2);
        return 0;
    }

    private int stepJump() {
        advanceFrame(1);
        if (directions[currentIndex] == 2) {
            updateEnemyAi();
        }
        updateLanding();
        enqueueActive();
        updateTimers();
        addToLayer(2);
        return 0;
    }

    private int stepAttack() {
        advanceFrame(1);
        if (directions[currentIndex] == 2) {
            updateEnemyAi();
        }
        if (animState[currentIndex] == 42) {
            stepHorizontal();
            startFalling();
        }
        resetIdleState();
        enqueueActive();
        updateTimers();
        addToLayer(2);
        return 0;
    }

    private int stepTurn() {
        if (bonusFlags == 16) {
            // Each command 16 toggles bit 0 of stateFlags, so repeated presses alternate between
            // animations 3 and 4.
            animState[currentIndex] = (stateFlags[currentIndex] & 1) == 0 ? 3 : 4;
            actionCodes[currentIndex] = 3;
            if ((stateFlags[currentIndex] & 1) == 0) {
                stateFlags[currentIndex] |= 1;
            } else {
                stateFlags[currentIndex] &= -2;
            }
        } else if (bonusFlags == 256) {
            animState[currentIndex] = 0;
            actionCodes[currentIndex] = 1;
        }
        advanceFrame(1);
        stepHorizontal();
        // Horizontal speed is dropped when it points against the facing direction.
        if (facingFlags[currentIndex] != 0) {
            if (particleSpeeds[currentIndex] > 0) {
                setAcceleration(currentIndex, 0, 0);
            }
        } else if (particleSpeeds[currentIndex] < 0) {
            setAcceleration(currentIndex, 0, 0);
        }
        // Bit 0 of controlFlags sends the entity back to idle: animation 0 with action 1.
        if ((controlFlags[currentIndex] & 1) == 1) {
            animState[currentIndex] = 0;
            actionCodes[currentIndex] = 1;
            advanceFrame(1);
        }
        startFalling();
        updateTimers();
        addToLayer(2);
        return 0;
    }

    private int stepDodge() {
        if (directions[currentIndex] == 2) {
            updateEnemyAi();
        }
        // bonusFlags is compared for equality, so when two command bits are set together none of
        // these movement branches match. Only one branch runs per frame.
        if (bonusFlags == 4) {
            animState[currentIndex] = 1;
            actionCodes[currentIndex] = 2;
            particleSpeeds[currentIndex] = 0;
            airTime[currentIndex] = physicsFixedTable[animType[currentIndex]][1];
            stepYPosition();
        } else if (bonusFlags == 8) {
            animState[currentIndex] = 1;
            actionCodes[currentIndex] = 2;
            particleSpeeds[currentIndex] = 0;
            airTime[currentIndex] = -physicsFixedTable[animType[currentIndex]][1];
            stepYPosition();
        } else if (bonusFlags == 1) {
            // Facing flag 1 goes with negative x speed and 0 with positive. The turn, fall and
            // hurt steps rely on this when they cancel speed that opposes the facing.
            facingFlags[currentIndex] = 1;
            animState[currentIndex] = 1;
            actionCodes[currentIndex] = 2;
            particleSpeeds[currentIndex] = -physicsFixedTable[animType[currentIndex]][0];
            airTime[currentIndex] = 0;
            stepHorizontal();
        } else if (bonusFlags == 2) {
            facingFlags[currentIndex] = 0;
            animState[currentIndex] = 1;
            actionCodes[currentIndex] = 2;
            particleSpeeds[currentIndex] = physicsFixedTable[animType[currentIndex]][0];
            airTime[currentIndex] = 0;
            stepHorizontal();
        } else if (bonusFlags == 512) {
            animState[currentIndex] = childIndex[currentIndex] == -1 ? 0 : 30;
            actionCodes[currentIndex] = 1;
        } else if (animType[currentIndex] == 0 && childIndex[currentIndex] == -1) {
            if (bonusFlags == 16) {
                animState[currentIndex] = 39;
                actionCodes[currentIndex] = 7;
                if (facingFlags[currentIndex] != 0) {
                    // The pair is mirrored by facing: 655360 and 0xa0000 are both 10 << 16, and
                    // 163840 is 2.5 << 16.
                    setAcceleration(currentIndex, -655360, 163840);
                } else {
                    setAcceleration(currentIndex, 0xa0000, -163840);
                }
                // The sound is queued only while bossTimer is 0 and the state is not 29.
                if (bossTimer == 0 && facing != 29) {
                    queueTrack(2);
                }
            } else if (bonusFlags == 32) {
                animState[currentIndex] = 43;
                actionCodes[currentIndex] = 23;
                if (facingFlags[currentIndex] != 0) {
                    setFrameData(currentIndex, -655360, -2097152, 0, 163840, 1703936, 0);
                } else {
                    setFrameData(currentIndex, 0xa0000, -2097152, 0, -163840, 1703936, 0);
                }
                if (bossTimer == 0 && facing != 29) {
                    queueTrack(2);
                }
            }
        }
        advanceFrame(1);
        if ((controlFlags[currentIndex] & 1) == 1) {
            animState[currentIndex] = childIndex[currentIndex] == -1 ? 0 : 30;
            actionCodes[currentIndex] = 1;
            advanceFrame(1);
        }
        updateTimers();
        addToLayer(2);
        return 0;
    }

    private int stepFall() {
        advanceFrame(1);
        stepHorizontal();
        resetIdleState();
        if (facingFlags[currentIndex] != 0) {
            if (particleSpeeds[currentIndex] > 0) {
                setAcceleration(currentIndex, 0, 0);
            }
        } else if (particleSpeeds[currentIndex] < 0) {
            setAcceleration(currentIndex, 0, 0);
        }
        startFalling();
        enqueueActive();
        updateTimers();
        addToLayer(2);
        return 0;
    }

    private int stepHurt() {
        advanceFrame(1);
        stepBoth();
        startKick();
        if (facingFlags[currentIndex] != 0) {
            if (particleSpeeds[currentIndex] > 0) {
                setAcceleration(currentIndex, 0, 0);
            }
        } else if (particleSpeeds[currentIndex] < 0) {
            setAcceleration(currentIndex, 0, 0);
        }
        enqueueActive();
        updateTimers();
        addToLayer(2);
        return 0;
    }

    private int stepCrouch() {
        advanceFrame(1);
        if (directions[currentIndex] == 2) {
            updateEnemyAi();
        }
        if (animType[currentIndex] <= 1) {
            if (bonusFlags == 32) {
                animState[currentIndex] = 8;
                actionCodes[currentIndex] = 10;
                advanceFrame(1);
                enqueueActive();
            } else if (animType[currentIndex] == 0 && (bonusFlags & 0x4000) != 0) {
                if (childIndex[currentIndex] == -1) {
                    attributes[currentIndex] |= 1;
                }
            } else if ((attributes[currentIndex] & 1) != 0 && (bonusFlags & 0x80) != 0) {
                // Firing consumes the armed bit, so each arm allows one launch.
                attributes[currentIndex] &= -2;
                animState[currentIndex] = 50;
                actionCodes[currentIndex] = 28;
                // 1048576 is 16 << 16 and 393216 is 6 << 16.
                setAccelerationY(currentIndex, accelXFixed[currentIndex] - 1048576, 393216);
                advanceFrame(1);
                enqueueActive();
            }
        }
        stepBoth();
        startKick();
        updateTimers();
        addToLayer(2);
        return 0;
    }

    private int stepLand() {
        advanceFrame(1);
        stepBoth();
        startKick();
        enqueueActive();
        updateTimers();
        addToLayer(2);
        return 0;
    }

    private int stepSpawn() {
        advanceFrame(1);
        stepHorizontal();
        resetIdleState();
        checkTileAction();
        // Once enemySpeed reaches 0, motion stops and the entity switches action: to 32 for
        // animType 0, otherwise to 19.
        if (enemySpeed[currentIndex] == 0) {
            if (animType[currentIndex] == 0) {
                setAcceleration(currentIndex, 0, 0);
                setAccelerationY(currentIndex, 0, 0);
                animState[currentIndex] = 34;
                actionCodes[currentIndex] = 32;
            } else {
                setAcceleration(currentIndex, 0, 0);
                setAccelerationY(currentIndex, 0, 0);
                animState[currentIndex] = 14;
                actionCodes[currentIndex] = 19;
            }
            advanceFrame(1);
        }
        updateTimers();
        addToLayer(2);
        return 0;
    }

}
