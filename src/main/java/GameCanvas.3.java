import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private String leftLabel = "";
    private String rightLabel = "";
    private Image bufferImage;
    public final int[] difficultyValues = {145, 145, 145};
    public final int[] stageBonus = {3000, 5000, 10000};
    public final int[] startCounters = {0, 3, 4};
    public final int[] characterReach = {64, 44};
    public final int[] characterHealth = {50, 35};
    public final int[] attackTimes = {50, 15, 50, 15, 70, 100};
    public final int[] hitBox = {-12, -4, 24, 8};
    public final int[] damageTable = {1, 1, 2, 1, 1, 2, 3};
    public final int[] comboTable = {15, 7, 4, 8, 0, 0, 0, 0};
    /**
     * Two sets of nine x, y pairs.
     */
    public final int[][][] hudPositions = {{{145, 35}, {160, 35}, {175, 35}, {155, 20}, {170, 20}, {185, 20}, {155, 20},
            {170, 50}, {185, 50}},
            {{215, 35}, {230, 35}, {245, 35}, {225, 20}, {240, 20}, {255, 20}, {225, 50}, {240, 50}, {255, 50}}};
    /**
     * Each stage's section table ends with a {-1, -1, -1} row.
     */
    public final int[][] stageOneSections = {{0, -1, 290}, {290, 290, 600}, {590, 590, 799}, {-1, -1, -1}};
    public final int[][] stageTwoSections = {{0, 0, 180}, {180, 180, 340}, {290, 290, 550}, {550, -1, 760}, {700, 700, 1069},
            {-1, -1, -1}};
    public final int[][] stageThreeSections = {{0, -1, 170}, {270, 270, 520}, {610, 610, 800}, {800, 800, 989}, {-1, -1, -1}};
    // Per stage: scroll x, section, map column, player x, player z
    public final int[][] checkpoints = {{430, 2, 12, 470, 10}, {670, 4, 17, 710, 20}, {620, 3, 14, 660, 30}};
    public final String[] pauseItems = {"1: Vibrar", "2: Continuar", "3: Menu Principal"};
    public final String[] stageNames = {"Soco de F\u00faria", "Despertar do Drag\u00e3o", "Poder da Mente"};
    /**
     * When set, the pause menu shows the "Sair?" prompt and answers only the soft keys.
     */
    public boolean confirmExit = false;
    public byte state;
    public int gameFlags;
    public boolean fullRedraw;
    public int offsetX;
    public int offsetY;
    public int screenWidth;
    public int screenHeight;
    public int tick;
    public int pendingKeys;
    public int keys;
    public int stageTimer;
    public byte stage;
    public int[] stageObjects;
    public int[] stageEvents;
    public int stageObjectCount;
    public int[][] stageMap;
    public int section;
    public int scrollX;
    public int lastSection;
    public int lastEvent;
    public int[][] entityExtra = new int[4][64];
    public byte lives;
    public byte credits;
    public byte character;
    public byte startCounter;
    public short hitCount;
    public short hitTimer;
    public int difficultyValue;
    public int score;
    public int roundScore;
    public int viewX;
    public int timeLeft;
    public int viewY;
    public int[][] stageLayers;
    public int mapColumn;
    public int scrollOffset;
    public int scrollTarget;
    public int bossIndex;
    public int bossHealth;
    public int waveIndex;
    public int waveTimer;
    public int spawnTimer;
    public int counter;
    public int choice;
    public int subState;
    public int shakeTimer;
    public int flashTimer;
    public int messageTimer;
    public int bonusTimer;
    public int player;
    public int targetX;
    public int targetY;
    /**
     * Entity arrays hold 64 slots, indexed by entity number 0 to 63.
     */
    public int[] entityType = new int[64];
    public int[] entityAction = new int[64];
    public byte[] entityFlags = new byte[64];
    // Positions are kept both as 16.16 fixed point and as whole pixels
    public int[] entityFixedX = new int[64];
    public int[] entityX = new int[64];
    public int[] entityFixedY = new int[64];
    public int[] entityY = new int[64];
    public int[] entityFixedZ = new int[64];
    public int[] entityZ = new int[64];
    public int[] entitySpeedX = new int[64];
    public int[] entitySpeedY = new int[64];
    public int[] entitySpeedZ = new int[64];
    public int[] entityFrame = new int[64];
    public int[] entityFrameTimer = new int[64];
    public int[] entityWidth = new int[64];
    public int[] entityHeight = new int[64];
    public int[] entityPalette = new int[64];
    public int[] entityTarget = new int[64];
    public int[] entityCooldown = new int[64];
    public int[] entityAttack = new int[64];
    public byte[] entityDirection = new byte[64];
    public int[] entityHealth = new int[64];
    public int[] entityHitTimer = new int[64];
    public int stageEnd;
    public Image stageImage = null;
    public boolean soundOn = true;
    public int soundState;
    public int stageMusic = -1;
    public int currentMusic = 0;
    public int[] settings = new int[16];
    public static Image normalFont = null;
    public static Image selectedFont = null;

    // Dispatches on the current screen state
    public final void paint(Graphics graphics) {
        // Input is latched once per frame. Keys pressed while this frame runs collect in
        // pendingKeys and are seen next frame. keys is cleared at the end so that nothing acting
        // between frames sees an old press.
        keys = pendingKeys;
        pendingKeys = 0;
        switch (state) {
            case 0:
                paintStartup(graphics);
                break;
            case 1:
                paintTitle(graphics);
                break;
            case 2:
                paintStageIntro(graphics);
                break;
            case 3:
                paintStageClear(graphics);
                break;
            case 4:
                beginStage();
                break;
            case 5:
                setupStage(graphics);
                break;
            case 6:
                paintGame(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 7:
                paintContinue(graphics);
                break;
            case 8:
                paintPauseMenu(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 9:
                paintState9(graphics);
                break;
            case 10:
                paintState10(graphics);
                break;
            case 11:
                paintState11(graphics);
                break;
            case 12:
                paintState12(graphics);
                break;
            case 13:
                paintState13(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 14:
                paintState14(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 15:
                loadStageOne(graphics);
                break;
            case 16:
                loadStageTwo(graphics);
                break;
            case 17:
                loadStageThree(graphics);
                break;
            case 18:
                gameOver();
                break;
            case 19:
                paintState19(graphics);
                break;
            case 20:
                paintState20(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 21:
                paintState21(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 22:
                paintState22(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 23:
                paintState23(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 24:
                paintState24(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 25:
                paintState25(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 26:
                paintState26(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 27:
                runState27();
                break;
            case 28:
                paintState28(graphics);
                break;
            case 29:
                paintState29(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 30:
                paintState30(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 31:
                paintState31(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 32:
                paintState32(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 33:
                paintState33(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 34:
                paintState34(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 35:
                paintState35(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            case 36:
                paintState36(graphics);
                break;
            case 37:
                paintState37(graphics);
                break;
            case 38:
                paintEnding(graphics);
                break;
            case 39:
                paintState39(graphics);
                break;
            case 40:
                paintState40(graphics);
                break;
            case 41:
                paintState41(graphics);
                break;
            case 44:
                runState44();
                break;
            case 45:
                runState45();
                break;
            case 46:
                paintState46(graphics);
                break;
            case 47:
                paintState47(graphics);
                break;
            case 48:
                runState48();
                break;
            case 49:
                runState49();
                break;
            case 50:
                runState50();
                break;
            case 51:
                paintState51(graphics);
                drawSoftKeys(graphics, leftLabel, rightLabel);
                break;
            default:
                break;
        }
        // Sound and vibration are updated after every state, including states that only switch to
        // another state.
        updateSound();
        updateVibration();
        keys = 0;
    }

    /**
     * Resets score and counters and picks the loading state for the current stage. For a stage
     * outside 0 to 2 the state stays 4, and this runs again next frame.
     */
    private void beginStage() {
        rightLabel = "";
        gameFlags = 0;
        score = 0;
        roundScore = 0;
        // settings[1] must be 0 to 2 to index startCounters.
        startCounter = (byte) startCounters[settings[1]];
        counter = 0;
        choice = 0;
        GameCanvas canvas;
        byte nextState;
        switch (stage) {
            case 0:
                canvas = this;
                nextState = 15;
                break;
            case 1:
                canvas = this;
                nextState = 16;
                break;
            case 2:
                canvas = this;
                nextState = 17;
                break;
            default:
                return;
        }
        canvas.state = nextState;
    }

    /**
     * Builds a fresh stage run: it loads data, places the player and enters the intro (state 2),
     * painting the intro's first frame at once.
     */
    private void setupStage(Graphics graphics) {
        leftLabel = "Pausar";
        GameCanvas canvas;
        String label;
        if (soundOn) {
            canvas = this;
            label = "Vol: 100";
        } else {
            canvas = this;
            label = "Vol: 0";
        }
        canvas.rightLabel = label;
        tick = 0;
        keys = 0;
        // settings[5] indexes difficultyValues, so it must stay within 0 to 2.
        difficultyValue = difficultyValues[settings[5]];
        updateFrame();
        loadStageData();
        // Each stage object takes 8 ints in stageObjects.
        stageObjectCount = stageObjects.length / 8;
        // -1 makes section 0 and event 0 count as new on the first check.
        lastSection = -1;
        lastEvent = -1;
        GameCanvas target;
        int column;
        // When settings[6] is above 2, the stage starts from its checkpoints row instead of from
        // the beginning. stage must then be 0 to 2.
        if (settings[6] > 2) {
            scrollX = checkpoints[stage][0];
            section = checkpoints[stage][1];
            target = this;
            column = checkpoints[stage][2];
        } else {
            scrollX = 0;
            section = 0;
            target = this;
            column = 0;
        }
        target.mapColumn = column;
        scrollOffset = 0;
        scrollTarget = 0;
        player = spawnEntity(1, 0, 0, 20, 109, 10, 0);
        entityFlags[player] = 0;
        if (settings[6] > 2) {
            entityX[player] = checkpoints[stage][3];
            entityY[player] = 109;
            entityZ[player] = checkpoints[stage][4];
            entityFixedX[player] = entityX[player] << 16;
            // 109 in 16.16 fixed point
            entityFixedY[player] = 7143424;
            entityFixedZ[player] = entityZ[player] << 16;
        }
        entityDirection[player] = 0;
        int[] palettes;
        int index;
        int value;
        if (character == 0) {
            palettes = entityPalette;
            index = player;
            value = -1;
        } else {
            palettes = entityPalette;
            index = player;
            value = 0;
        }
        palettes[index] = value;
        entityHealth[player] = characterHealth[character];
        entityHitTimer[player] = 0;
        spawnEntity(36, 1, -1, 0, 0, 0, -1);
        spawnEntity(37, 3, -1, 0, 0, 0, -1);
        hitCount = 0;
        hitTimer = 0;
        timeLeft = 1440;
        gameFlags = 0;
        initStageState();
        counter = 0;
        choice = 0;
        fullRedraw = true;
        state = 2;
        paintStageIntro(graphics);
    }

    private void paintGame(Graphics graphics) {
        updateFrame();
        // The left soft-key bit opens the pause menu, with its label changed to "Continuar". The
        // rest of this frame's update still runs before state 8 takes over.
        if ((keys & 0x40000) != 0) {
            leftLabel = "Continuar";
            GameCanvas canvas;
            String label;
            if (soundOn) {
                canvas = this;
                label = "Vol: 100";
            } else {
                canvas = this;
                label = "Vol: 0";
            }
            canvas.rightLabel = label;
            stopMusic();
            updateVibration();
            state = 8;
            counter = 0;
        }
        // The right soft-key bit toggles sound. Music restarts only when soundState is 1, and the
        // choice is saved at once.
        if ((keys & 0x80000) != 0) {
            soundOn = !soundOn;
            GameCanvas canvas;
            String label;
            if (soundOn) {
                if (soundState == 1) {
                    playMusic(currentMusic);
                }
                canvas = this;
                label = "Vol: 100";
            } else {
                stopMusic();
                canvas = this;
                label = "Vol: 0";
            }
            canvas.rightLabel = label;
            saveSettings();
        }
        updatePlayer();
        updateEnemies();
        updateScroll();
        updateEntities();
        updateAttacks();
        updateItems();
        // The background is repainted only when fullRedraw is set, and fullRedraw is cleared after
        // every frame.
        if (fullRedraw) {
            paintBackground(graphics);
        }
        paintEntities(graphics);
        fullRedraw = false;
        // Flag 4 ends play. With no credits left it goes straight to state 18; otherwise the
        // continue screen opens with an 80-frame countdown.
        if ((gameFlags & 4) != 0) {
            if (credits == 0) {
                stopMusic();
                unloadStage();
                resetGame();
                counter = 0;
                choice = 0;
                subState = 0;
                state = 18;
                return;
            }
            counter = 80;
            choice = 0;
            state = 7;
            return;
        }
        // Stage-end checks run only while play goes on.
        checkStageEnd();
    }

    private void paintContinue(Graphics graphics) {
        // Either bit in 0xc flips the highlighted answer between 0 and 1.
        if ((keys & 0xc) != 0) {
            choice ^= 1;
        }
        if (fullRedraw) {
            paintBackground(graphics);
        }
        paintEntities(graphics);
        drawSoftKeys(graphics, leftLabel, rightLabel);
        graphics.setColor(0);
        clipRect(graphics, offsetX - 4, offsetY + 95 - 40, 137, 56);
        fillBox(graphics, offsetX - 4, offsetY + 95 - 40, 136, 55);
        graphics.setColor(16777215);
        // The number shown is counter / 8, so 80 shows 10 and 47 shows 5.
        drawCenteredText(graphics, new StringBuffer().append("Continuar? ").append(counter >> 3).toString(), offsetX + 64, offsetY + 95 - 42, 18);
        drawCenteredText(graphics, new StringBuffer().append("Cr\u00e9dito(s):  ").append(credits).toString(), offsetX + 64, offsetY + 95 - 27, 18);
        Image selected = selectedFont;
        Graphics target;
        String text;
        int x;
        int y;
        int anchor;
        Image font;
        if (choice == 0) {
            // 0xFFFF00 marks the highlighted answer and 0x808080 the other one.
            graphics.setColor(16776960);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            drawFontText(graphics, "1: Sim", offsetX + 64 - 38, offsetY + 95 - 5, 20, selected);
            graphics.setColor(8421504);
            target = graphics;
            text = "2: N\u00e3o";
            x = offsetX + 64 + 12;
            y = offsetY + 95 - 5;
            anchor = 20;
            font = normalFont;
        } else {
            graphics.setColor(8421504);
            drawFontText(graphics, "1: Sim", offsetX + 64 - 38, offsetY + 95 - 5, 20, normalFont);
            graphics.setColor(16776960);
            target = graphics;
            text = "2: N\u00e3o";
            x = offsetX + 64 + 12;
            y = offsetY + 95 - 5;
            anchor = 20;
            font = selected;
        }
        drawFontText(target, text, x, y, anchor, font);
        fullRedraw = false;
        // The bit matching the "1:" label (0x40) accepts and the one matching "2:" (0x80)
        // declines, whatever is highlighted. Confirm (0x10) follows the highlight.
        if ((keys & 0x10) != 0 && choice == 0 || (keys & 0x40) != 0) {
            recordScore(score);
            saveSettings();
            // Continuing spends a credit and restores two lives. The score is recorded before it
            // is reset.
            credits--;
            gameFlags &= ~4;
            lives = 2;
            score = 0;
            roundScore = 0;
            startCounter = (byte) startCounters[settings[1]];
            state = 6;
        }
        // The countdown runs every frame, including the frame on which an answer is given. It
        // reaches 0 after 80 frames, because paintGame starts it at 80.
        if (--counter == 0 || (keys & 0x10) != 0 && choice == 1 || (keys & 0x80) != 0) {
            stopMusic();
            unloadStage();
            resetGame();
            counter = 0;
            choice = 0;
            subState = 0;
            state = 18;
        }
    }

    private void paintPauseMenu(Graphics graphics) {
        if (fullRedraw) {
            paintBackground(graphics);
        }
        paintEntities(graphics);
        clipRect(graphics, (screenWidth >> 1) - 45 - 9, (screenHeight + 46 >> 1) - 42 + 3, 109, 51);
        graphics.setColor(0);
        fillBox(graphics, (screenWidth >> 1) - 45 - 9, (screenHeight + 46 >> 1) - 42 + 3, 108, 50);
        graphics.setColor(16777215);
        drawBox(graphics, (screenWidth >> 1) - 45 - 9, (screenHeight + 46 >> 1) - 42 + 3, 108, 50);
        int menuX = offsetX + (screenWidth >> 1) - 40;
        int menuY = offsetY + (screenHeight + 40 >> 1) - 33;
        String vibration = settings[4] == 1 ? "Ligado" : "Desligado";
        for (int row = 0; row < 3; row++) {
            Image image = counter == row ? selectedFont : normalFont;
            Graphics target;
            String text;
            int x;
            if (row == 0) {
                drawFontText(graphics, pauseItems[row], menuX - 13, menuY + row * 15 - 15, 20, image);
                target = graphics;
                text = vibration;
                x = menuX + 56;
            } else {
                target = graphics;
                text = pauseItems[row];
                x = menuX;
            }
            drawFontText(target, text, x - 13, menuY + row * 15 - 15, 20, image);
        }
        GameCanvas canvas;
        boolean confirm;
        // While exit is being confirmed, only the two soft keys do anything. On any other frame
        // the method returns early and confirmExit stays set.
        if (confirmExit) {
            graphics.setColor(5592405);
            clipRect(graphics, 0, screenHeight / 2 - 11, screenWidth, 25);
            fillBox(graphics, 0, screenHeight / 2 - 11, screenWidth, 25);
            graphics.setColor(0);
            clipRect(graphics, 0, screenHeight / 2 - 10, screenWidth, 23);
            fillBox(graphics, 0, screenHeight / 2 - 10, screenWidth, 23);
            graphics.setColor(255, 255, 255);
            drawText(graphics, "Sair?", screenWidth / 2 - 14, screenHeight / 2 - 5, 20);
            // The left soft key ("Sim") unloads the stage, records and saves the score, and leaves
            // to state 12.
            if ((keys & 0x40000) != 0) {
                rightLabel = "";
                unloadStage();
                resetGame();
                recordScore(score);
                saveSettings();
                counter = 0;
                subState = 0;
                state = 12;
                canvas = this;
                confirm = false;
            } else {
                // The right soft key ("Não") restores the pause labels and drops back to the menu.
                if ((keys & 0x80000) == 0) {
                    return;
                }
                leftLabel = "Continuar";
                GameCanvas labelOwner;
                String text;
                if (soundOn) {
                    labelOwner = this;
                    text = "Vol: 100";
                } else {
                    labelOwner = this;
                    text = "Vol: 0";
                }
                labelOwner.rightLabel = text;
                canvas = this;
                confirm = false;
            }
        } else {
            if ((keys & 1) != 0) {
                // Here counter is the highlighted row, and it wraps within 0 to 2.
                counter = --counter < 0 ? 2 : counter;
            }
            if ((keys & 2) != 0) {
                counter = ++counter >= 3 ? 0 : counter;
            }
            // Left or right on row 0 acts as confirm, which toggles vibration.
            if ((keys & 0xc) != 0 && counter == 0) {
                counter = 0;
                keys |= 0x10;
            }
            // The bits at 0x40, 0x60080 and 0x100 jump straight to rows 0, 1 and 2, matching the
            // digit labels. Each also sets the confirm bit, so the switch below acts this frame.
            if ((keys & 0x40) != 0 || (keys & 0xc) != 0 && counter == 0) {
                counter = 0;
                keys |= 0x10;
            }
            // This mask includes the left soft-key bit, so the key labelled "Continuar" also
            // resumes play.
            if ((keys & 0x60080) != 0) {
                counter = 1;
                keys |= 0x10;
            }
            if ((keys & 0x100) != 0) {
                counter = 2;
                keys |= 0x10;
            }
            if ((keys & 0x80000) != 0) {
                soundOn = !soundOn;
                GameCanvas labelOwner;
                String text;
                if (soundOn) {
                    labelOwner = this;
                    text = "Vol: 100";
                } else {
                    stopMusic();
                    labelOwner = this;
                    text = "Vol: 0";
                }
                labelOwner.rightLabel = text;
                saveSettings();
            }
            if ((keys & 0x10) == 0) {
                return;
            }
            switch (counter) {
                case 0:
                    // XOR keeps settings[4] within 0 and 1 only if it already holds one of them.
                    // The row shows "Ligado" only for 1.
                    settings[4] ^= 1;
                    return;
                case 1:
                    {
                        leftLabel = "Pausar";
                        GameCanvas labelOwner;
                        String text;
                        if (soundOn) {
                            labelOwner = this;
                            text = "Vol: 100";
                        } else {
                            labelOwner = this;
                            text = "Vol: 0";
                        }
                        labelOwner.rightLabel = text;
                        if (soundState == 1) {
                            playMusic(currentMusic);
                        }
                        fullRedraw = true;
                        state = 6;
                        // Resuming saves settings, so a vibration change made in the menu
                        // persists.
                        saveSettings();
                        return;
                    }
                case 2:
                    // Asking to leave relabels the soft keys as the yes and no answers read on the
                    // following frames.
                    leftLabel = "Sim";
                    rightLabel = "N\u00e3o";
                    canvas = this;
                    confirm = true;
                    break;
                default:
                    return;
            }
        }
        canvas.confirmExit = confirm;
    }

    private void paintStageIntro(Graphics graphics) {
        updateFrame();
        updateScroll();
        if (fullRedraw) {
            paintBackground(graphics);
        }
        paintEntities(graphics);
        fullRedraw = false;
        graphics.setColor(0);
        clipRect(graphics, offsetX - 4, (screenHeight >> 1) - 20, 137, 36);
        fillBox(graphics, offsetX - 4, (screenHeight >> 1) - 20, 136, 35);
        drawCenteredText(graphics, new StringBuffer().append("Fase ").append(stage + 1).toString(), offsetX + 64 + 4, (screenHeight >> 1) - 17, 18);
        GameCanvas canvas;
        Graphics target;
        String text;
        int x;
        int shift;
        if (stage == 1) {
            canvas = this;
            target = graphics;
            text = stageNames[stage];
            x = offsetX + 64;
            shift = 7;
        } else {
            canvas = this;
            target = graphics;
            text = stageNames[stage];
            x = offsetX + 64;
            shift = 4;
        }
        canvas.drawCenteredText(target, text, x + shift, (screenHeight >> 1) - 2, 18);
        if (counter < 5) {
            fullRedraw = true;
            graphics.setColor(0);
            // This is the opening curtain: two black bars shrink by 19 pixels a frame from the
            // middle of the 150-pixel view. At counter 2 the top bar covers offsetY-15 for 52
            // pixels and the bottom bar starts at offsetY+113 for 37 pixels. fullRedraw stays set
            // so the uncovered background is repainted next frame.
            clipRect(graphics, offsetX, offsetY - 15, 133, 75 - 19 * counter + 1 + 15);
            fillBox(graphics, offsetX, offsetY - 15, 132, 75 - 19 * counter + 15);
            // At counter 4 the bottom bar's height would be -1, so it is skipped.
            if (150 > 75 + 19 * counter) {
                clipRect(graphics, offsetX, offsetY + 75 + 19 * counter, 133, 75 - 19 * counter + 1);
                fillBox(graphics, offsetX, offsetY + 75 + 19 * counter, 132, 75 - 19 * counter);
            }
        }
        // Once past frame 5, confirm skips the intro by setting counter so that the increment
        // below reaches 25 this frame.
        if ((keys & 0x10) != 0 && counter > 5) {
            counter = 24;
        }
        if (++counter == 25) {
            if (soundState == 1) {
                playMusic(stageMusic);
            }
            counter = 0;
            choice = 0;
            stageTimer = 0;
            fullRedraw = true;
            state = 6;
        }
    }

    private void paintStageClear(Graphics graphics) {
        // The bonus is added only once, because counter is 0 only on the first frame of this
        // state.
        if (counter == 0) {
            score += stageBonus[stage];
        }
        if (fullRedraw) {
            paintBackground(graphics);
        }
        paintOverlay(graphics);
        paintEntities(graphics);
        GameCanvas canvas;
        Graphics target;
        String text;
        int x;
        int y;
        if (stage == 2) {
            graphics.setColor(0);
            clipRect(graphics, offsetX - 4, 48, 137, 71);
            fillBox(graphics, offsetX - 4, 48, 136, 70);
            drawCenteredText(graphics, "Parab\u00e9ns!", (screenWidth >> 1) + 6, 53, 18);
            drawCenteredText(graphics, "\u00daltima fase", (screenWidth >> 1) + 6, 68, 18);
            drawCenteredText(graphics, "conclu\u00edda!", (screenWidth >> 1) + 6, 83, 18);
            canvas = this;
            target = graphics;
            text = new StringBuffer().append("B\u00f4nus ").append(stageBonus[stage]).append(" pontos.").toString();
            x = (screenWidth >> 1) + 6;
            y = 98;
        } else {
            graphics.setColor(0);
            clipRect(graphics, offsetX - 4, 50, 137, 36);
            fillBox(graphics, offsetX - 4, 50, 136, 35);
            drawCenteredText(graphics, "Fase conclu\u00edda!", (screenWidth >> 1) + 6, 53, 18);
            canvas = this;
            target = graphics;
            text = new StringBuffer().append("B\u00f4nus ").append(stageBonus[stage]).append(" pontos.").toString();
            x = (screenWidth >> 1) + 6;
            y = 66;
        }
        canvas.drawCenteredText(target, text, x, y, 18);
        fullRedraw = false;
        if (choice > 0) {
            graphics.setColor(0);
            // This is the closing curtain. Once choice is 1, counter runs from 41 to 45 and each
            // bar grows 19 pixels a frame, from 19 at 41 to 95 at 45. From 44 on, the pair covers
            // the whole 150-pixel view, and the stage is torn down when counter reaches 46.
            clipRect(graphics, offsetX, offsetY - 15, 129, 19 * (counter - 40) + 1 + 15);
            fillBox(graphics, offsetX, offsetY - 15, 128, 19 * (counter - 40) + 15);
            clipRect(graphics, offsetX, offsetY + 150 - 19 * (counter - 40), 129, 19 * (counter - 40) + 1);
            fillBox(graphics, offsetX, offsetY + 150 - 19 * (counter - 40), 128, 19 * (counter - 40));
        }
        counter++;
        // Confirm before frame 41 skips the wait. Either way counter is pinned at 41, so the
        // curtain always starts from its first step.
        if ((keys & 0x10) != 0 && counter < 41 || counter == 41) {
            choice = 1;
            counter = 41;
        }
        if (counter == 46) {
            // References are dropped and System.gc() is requested before the next stage loads, so
            // the old stage data can be freed first.
            stageImage = null;
            stageMap = null;
            stageLayers = null;
            stageObjects = null;
            stageEvents = null;
            System.gc();
            unloadStage();
            resetGame();
            stopMusic();
            stage++;
            counter = 0;
            choice = 0;
            subState = 0;
            GameCanvas stateOwner;
            byte nextState;
            // After the increment stage is at least 1. Stage 3 means all three stages are done and
            // leads to state 38.
            switch (stage) {
                case 0:
                    stateOwner = this;
                    nextState = 15;
                    stateOwner.state = nextState;
                    break;
                case 1:
                    stateOwner = this;
                    nextState = 16;
                    stateOwner.state = nextState;
                    break;
                case 2:
                    stateOwner = this;
                    nextState = 17;
                    stateOwner.state = nextState;
                    break;
                case 3:
                    stateOwner = this;
                    nextState = 38;
                    stateOwner.state = nextState;
                    break;
                default:
                    break;
            }
            int[] data;
            int index;
            byte value;
            // Saved progress lives in settings 6 to 9, which hold the next stage, character,
            // credits and lives.
            if (stage < 3) {
                settings[6] = stage;
                settings[7] = character;
                settings[8] = credits;
                data = settings;
                index = 9;
                value = lives;
            } else {
                // Game finished: mark it and reset the saved progress
                settings[15] |= 1;
                settings[6] = 0;
                settings[7] = 0;
                settings[8] = 2;
                data = settings;
                index = 9;
                value = 2;
            }
            data[index] = value;
            saveSettings();
            leftLabel = "";
            rightLabel = "";
        }
    }

    /**
     * Runs once: it draws the first loading frame and moves on to the title (state 1).
     */
    private void paintStartup(Graphics graphics) {
        paintBackground(graphics);
        paintLoading(graphics, 0, 1);
        counter = 0;
        choice = 0;
        state = 1;
    }
}
