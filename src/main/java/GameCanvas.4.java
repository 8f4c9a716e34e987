import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * facing names the current screen. Each handler here runs one step or frame per call, using cursor
 * as its step counter and inputFlags for key and menu-confirm bits.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static final int FACING_LEVEL_FADE = 5;
    private static final int FACING_OPTIONS = 21;
    private static final int INIT_BOMB_NUM = 1;

    private String softkeyText = "";
    private String softkeyCenterText = "";
    private Image currentImage;
    public static int creditsStep = 0;

    /**
     * Indexed by settings[5] and by difficulty, so both must stay within 0..2.
     */
    public final int[] speedTable = {145, 145, 145};
    public final int[] frameOrder = {0, 3, 4};
    public final int[] hpTable = {50, 35};
    public final int[] hitBoxes = {50, 15, 50, 15, 70, 100};
    public final int[] hitboxOffsets = {-12, -4, 24, 8};
    public final int[] animationFrames = {1, 1, 2, 1, 1, 2, 3};
    public final int[] actionMasks = {15, 7, 4, 8, 0, 0, 0, 0};

    public final int[][][] levelLayouts = {{{145, 35}, {160, 35}, {175, 35}, {155, 20}, {170, 20}, {185, 20}, {155, 20},
            {170, 50}, {185, 50}},
            {{215, 35}, {230, 35}, {245, 35}, {225, 20}, {240, 20}, {255, 20}, {225, 50}, {240, 50}, {255, 50}}};

    // per-stage ranges, used as grid when the stage is loaded
    public final int[][] frameRanges = {{0, -1, 290}, {290, 290, 600}, {590, 590, 799}, {-1, -1, -1}};
    /**
     * As in frameRanges, each row holds three ints and each table ends with a row of -1.
     */
    public final int[][] cameraBounds = {{0, 0, 180}, {180, 180, 340}, {290, 290, 550}, {550, -1, 760}, {700, 700, 1069},
            {-1, -1, -1}};
    public final int[][] hitRanges = {{0, -1, 170}, {270, 270, 520}, {610, 610, 800}, {800, 800, 989}, {-1, -1, -1}};
    public final int[][] spawnEvents = {{430, 2, 12, 470, 10}, {670, 4, 17, 710, 20}, {620, 3, 14, 660, 30}};

    public final String[] creditLines = {"Example Games Inc.", "/ Sample Studio", "Vers\u00e3o 1.0.1", "Para suporte t\u00e9cnico",
            "entre em contato", "atrav\u00e9s do site:", "www.support.example"};

    public boolean quitDialogOpen = false;
    public byte facing;
    public boolean needsRedraw;
    public int originX;
    public int originY;
    public int screenWidth;
    public int screenHeight;
    public int inputFlags;
    public int actionBits;
    public byte currentStage;
    public int[][] grid;
    public int[][] objectStates = new int[4][64];
    public byte attackPhase;
    public byte difficulty;
    public int softkeyDelay;
    public int score;
    public int[][] enemyTable;
    public int cursor;
    public int prevCursor;
    public int eventCounter;
    public int characterIndex;
    public int[] worldY = new int[64];
    public int[] eventPhase = new int[64];
    public int[] eventFrameShift = new int[64];
    public int[] eventRenderFlag = new int[64];
    public Image[][] frameImages = new Image[6][];
    public Sprite[][] frameSprites = new Sprite[6][];
    public Image[] hudImages = new Image[3];
    public Image[] fontImages = new Image[5];
    public boolean soundOn = true;
    public int bossTimer;
    public int curBgmId = -1;
    public int activeLevelId = -1;
    public int activeBgm = 0;
    public int[] settings = new int[16];

    // one loading step per call, cursor selects the step
    private void loadAssets2( Graphics graphics) {

        String status = "";

        boolean error = false;

        switch (this.cursor) {

        case 1:

            // settings[0] == 100 marks saved data as usable. Anything else, including a failed
            // load, resets all 16 settings to defaults and writes them back.
            if (!loadSaveData() || this.settings[0] != 100) {

                this.settings[0] = 100;
                this.settings[1] = 1;
                this.settings[2] = INIT_BOMB_NUM;
                this.settings[3] = 1;
                this.settings[4] = 1;
                this.settings[5] = 1;
                this.settings[6] = 0;
                this.settings[7] = 0;
                this.settings[8] = 2;
                this.settings[9] = 2;
                this.settings[10] = 10000;
                this.settings[11] = 7000;
                this.settings[12] = 5000;
                this.settings[13] = 3000;
                this.settings[14] = 1000;
                this.settings[15] = 0;

                // Step 12 repeats these two derivations, so they also run when saved settings were
                // loaded without being reset.
                this.bossTimer = this.settings[2];

                this.soundOn = this.settings[3] == 1;

                writeSaveData();
            }
            break;

        case 2:

            this.frameImages[0] = new Image[2];
            this.frameImages[1] = new Image[3];
            this.frameImages[2] = new Image[4];
            this.frameImages[3] = new Image[2];
            this.frameImages[4] = new Image[1];
            this.frameImages[5] = new Image[1];

            this.frameSprites[0] = new Sprite[2];
            this.frameSprites[1] = new Sprite[3];
            this.frameSprites[2] = new Sprite[4];
            this.frameSprites[3] = new Sprite[2];
            this.frameSprites[4] = new Sprite[1];
            this.frameSprites[5] = new Sprite[1];
            break;

        case 3:

            if (!loadFrames(7, "effect", -1)) {

                error = true;
                status = "EFFECT IMG LOAD ERROR!";
            }
            break;

        case 4:

            if (!loadFrames(7, "effect", -1)) {

                error = true;
                status = "EFFECT IMG LOAD ERROR!";
            }
            break;

        case 5:

            if (!loadFrames(7, "effect", -1)) {

                error = true;
                status = "EFFECT IMG LOAD ERROR!";
            }
            break;

        case 6:

            if (loadHudImage(0, "screen")) {
                break;
            }

            error = true;
            status = "SCREEN IMG LOAD ERROR!";
            break;

        case 7:

            if (loadHudImage(1, "face")) {
                break;
            }

            error = true;
            status = "FACE LOAD ERROR!";
            break;

        case 8:

            loadConvTable( 0);
            loadActTable(0);
            break;

        case 11:

            loadConvTable( 7);
            loadActTable(7);
            break;

        case 12:

            // Step 12 returns before the shared tail, so cursor restarts at 0 for the next handler
            // instead of advancing, and facing 9 takes over.
            drawLoading(graphics, this.cursor, 12);
            this.bossTimer = this.settings[2];

            this.soundOn = this.settings[3] == 1;

            this.actionBits = 0;
            this.cursor = 0;
            this.prevCursor = 0;

            this.facing = 9;
            return;

        // Steps with no case, such as 0, 9 and 10, do no work but still draw progress and advance
        // cursor. A cursor of -1 left by a failure also lands here with no error, so the next call
        // draws progress and moves on to step 0.
        default:

            break;
        }

        if( error){

            // Setting cursor to -1 makes the message draw only once; later calls skip this block
            // and just wait for 0x10.
            if ((this.cursor >= 0)) {

                this.cursor = -1;
                fillBlack(graphics);
                // 16777215 is 0xFFFFFF, white. The failing step's message goes at the top left,
                // using anchor 20 (TOP|LEFT).
                graphics.setColor(16777215);
                drawTextAt(graphics, status, 0, 0, 20);
            }

            if ((this.inputFlags & 0x10) != 0) {

                // XOR with 0xFFFFFFFF gives ~0x10, so only the select bit is cleared and other
                // flags survive.
                this.inputFlags &= (0x10 ^ 0xFFFFFFFF);
                exitGame();
            }
        } else {

            drawLoading(graphics, this.cursor, 12);
            // creditsStep stays 1 once any boot step succeeds; loadTitleAssets then draws a full
            // 6-of-6 bar instead of per-step progress.
            this.creditsStep = 1;

            this.cursor += 1;
        }
    }

    private void loadTitleAssets(Graphics graphics) {

        String status = "";

        boolean error = false;

        switch (this.cursor) {

        case 0:

            this.softkeyDelay = 10;
            releaseLevelAssets();
            break;

        case 1:

            if (!loadIcon( 3, "title", -1)) {

                error = true;
                status = "TITLE IMG LOAD ERROR!";
            }
            break;

        case 2:

            if (!loadIcon( 0, "wall1", -1)) {

                error = true;
                status = "WALL IMG LOAD ERROR!";
            }
            break;

        case 3:

            if (!loadIcon( 2, "arm", -1)) {

                error = true;
                status = "ARM IMG LOAD ERROR!";
            }
            break;

        case 4:

            if (!loadIcon( 1, "wall2", -1)) {

                error = true;
                status = "BLOCK IMG LOAD ERROR!";
            }
            break;

        case 5:

            if (!loadIcon( 4, "copy", -1)) {

                error = true;
                status = "COPY RIGHT IMG LOAD ERROR!";
            }
            break;

        case 6:

            this.softkeyDelay = this.speedTable[this.settings[5]];
            break;

        default:

            // A failed step leaves cursor at -1, which lands here. The error then stays on screen
            // without being redrawn, and only a 0x10 press leaves, through exitGame.
            error = true;
            break;
        }

        if( error){

            if ((this.cursor >= 0)) {

                this.cursor = -1;
                fillBlack(graphics);
                graphics.setColor(16777215);
                drawTextAt(graphics, status, 0, 0, 20);
            }

            if ((this.inputFlags & 0x10) != 0) {

                this.inputFlags &= (0x10 ^ 0xFFFFFFFF);
                exitGame();
            }
        } else {

            if (this.creditsStep == 1) {

                drawProgressBar(graphics, 6, 6);
            } else {

                drawLoading(graphics, this.cursor, 6);
            }

            // Step 6 is the last and does not advance cursor. A characterIndex above 0, set by the
            // main menu's 0x60000 branch, goes to facing 10 with BGM 8; otherwise the next facing
            // is 40.
            if (this.cursor == 6) {

                if (this.characterIndex > 0) {

                    this.facing = 10;
                    this.curBgmId = 8;
                } else {

                    this.facing = 40;
                }
                return;
            }

            this.cursor += 1;
        }
    }

    /**
     * Draws the first title frame at once, so drawPanel runs with cursor 0, paints the background
     * and leaves cursor at 1.
     */
    private void resetGame( Graphics graphics) {

        this.cursor = 0;
        this.prevCursor = 0;
        this.eventCounter = 0;
        this.characterIndex = 0;
        this.activeLevelId = -1;

        this.facing = 11;
        drawPanel(graphics);
    }

    // title sequence, one frame per call
    private void drawPanel(Graphics graphics) {

        // The clip and the red flash fill share the 136 x 196 rectangle that starts 4 px left of
        // and 18 px above the origin.
        graphics.setClip(this.originX - 4, this.originY - 18, 136, 196);

        this.currentImage = this.fontImages[1];

        // Cursor 0, or a redraw request before step 22, paints the tiled background and the
        // centred fontImages[0]. The later steps form the timed sequence.
        if ((this.cursor == 0 || (this.needsRedraw && this.cursor < 22))) {
            int dy;
            int dx;

            for (dy = 0; dy < 7; dy++) {

                // Even rows draw 4 tiles and odd rows 5, with odd rows shifted left by 32 px so
                // the 64 px tiles interlock. Row 0, tile 0 sits at originX - 34; row 1, tile 0 at
                // originX - 66.
                for (dx = 0; dx < (3 + (dy & 1)) + 1; dx++) {

                    graphics.drawImage(this.fontImages[1], this.originX + 64 * dx - (dy & 1) * 32 - 30 - 4, this.originY - 8 + dy * 32 - 18, 20);
                }
            }
            drawImageAt(graphics, this.fontImages[0], (this.screenWidth >> 1) - 38, 
                                                 (this.screenHeight >> 1) - 61, 20);
        } else {

            if (this.cursor == 22) {

                int dx;
                int dy;

                for (dy = 0; dy < 7; dy++) {
                    for (dx = 0; dx < (3 + (dy & 1)) + 1; dx++) {
                        graphics.drawImage(this.fontImages[1], this.originX + 64 * dx - (dy & 1) * 32 - 30 - 4, this.originY - 8 + dy * 32 - 18, 20);
                    }
                }

                drawImageAt(graphics, this.fontImages[0], (screenWidth >> 1) - 38, 
                                                                 (screenHeight >> 1) - 61, 20);
                drawImageAt(graphics, this.fontImages[2], (screenWidth >> 1) - 33, this.originY + 50, 20);
            } else if (this.cursor == 23 || this.cursor == 25) {

                // Steps 23 to 26 alternate red and white over the clipped area.
                graphics.setColor(16711680);
                graphics.fillRect(this.originX - 4, this.originY - 18, 136, 196);
            } else if (this.cursor == 24 || this.cursor == 26) {

                fillWhite(graphics);
            } else if (this.cursor == 27 || this.needsRedraw) {

                int dx;
                int dy;

                for (dy = 0; dy < 7; dy++) {
                    for (dx = 0; dx < (3 + (dy & 1)) + 1; dx++) {
                        graphics.drawImage(this.fontImages[1], this.originX + 64 * dx - (dy & 1) * 32 - 30 - 4, this.originY - 8 + dy * 32 - 18, 20);
                    }
                }

                graphics.setColor( 0);
                setClipAt(graphics, this.originX - 4, this.originY + 14, 136, 87);
                fillRectAt(graphics, this.originX - 4, this.originY + 14, 136, 87);
                drawImageAt(graphics, this.fontImages[3], this.originX + 4, this.originY + 14, 20);

                // Clearing every flag drops any key pressed before this frame, including a 0x10
                // skip.
                this.inputFlags = 0;
            } else if (this.cursor == 30 || (this.needsRedraw && this.cursor > 30)) {

                drawText(graphics, "INICIAR", this.screenWidth >> 1, ((this.originY + 75) + 34), 18);

                drawHudSprite(graphics, 3, 0, 105, -2);
                drawHudSprite(graphics, 3, 1, this.screenWidth >> 1, 128);
                drawHudSprite(graphics, 3, 2, this.screenWidth >> 1, 139);
            }
        }

        this.needsRedraw = false;
        this.cursor++;

        // 0x10 skips only after step 29. Otherwise the sequence ends once cursor passes 86, that
        // is after 87 calls.
        if ((((this.inputFlags & 0x10) != 0 && this.cursor > 29) || this.cursor > 86)) {

            this.cursor = 0;
            this.prevCursor = 0;

            this.facing = 12;
            this.softkeyDelay = 10;
            return;
        }

        // 0x20000 quits only after step 29, and only when the 0x10 exit above has not already
        // returned.
        if ((((this.inputFlags & 0x20000) != 0) && this.cursor > 29)) {

            exitGame();
        }
    }

    private void loadMenuAssets(Graphics graphics) {

        String status = "";

        boolean error = false;

        switch (this.cursor) {

        case 0:

            this.softkeyDelay = 10;
            releaseLevelAssets();
            break;

        case 1:

            if (!loadIcon( 3, "title", 7)) {

                error = true;
                status = "TITLE IMG LOAD ERROR!";

            }
            break;

        case 2:

        case 3:

        case 4:

        case 5:

        case 6:

            break;

        case 7:

            if (!loadIcon( 1, "cursor", -1)) {

                error = true;
                status = "TITLE IMG LOAD ERROR!";

            }
            break;

        case 8:

            this.prevCursor = 0;
            this.softkeyDelay = this.speedTable[this.settings[5]];
            break;

        default:

            error = true;
            break;
        }

        if( error){

            if ((this.cursor >= 0)) {

                this.cursor = -1;
                fillBlack(graphics);
                graphics.setColor(16777215);
                drawTextAt(graphics, status, 0, 0, 20);
            }

            if ((this.inputFlags & 0x10) != 0) {

                exitGame();
            }
        } else {

            drawLoading(graphics, this.cursor, 8);

            if (this.cursor == 8) {

                if (this.eventCounter == 0) {

                    this.facing = 13;
                } else {

                    this.facing = 25;
                }
                return;
            }

            this.cursor += 1;
        }
    }

    /**
     * Resets the cursor and forces a full redraw, then draws the first menu frame in the same
     * call.
     */
    private void openMainMenu( Graphics graphics) {

        this.cursor = 0;
        this.prevCursor = 0;

        this.needsRedraw = true;
        this.facing = 14;

        this.softkeyText = "Voltar";
        this.softkeyCenterText = "";

        drawMainMenu(graphics);
    }

    private void drawMainMenu( Graphics graphics) {

        // Up and down are ignored while the quit prompt is open. The cursor wraps over five
        // entries: up from 0 goes to 4, down from 4 goes to 0.
        if ((this.inputFlags & 1) != 0 && !quitDialogOpen) {

            this.prevCursor = this.cursor;

            this.cursor = ((this.cursor - 1) < 0 ? 4 : (this.cursor - 1));
        }

        if ((this.inputFlags & 2) != 0 && !quitDialogOpen) {

            this.prevCursor = this.cursor;

            this.cursor = (this.cursor + 1 >= 5 ? 0 : this.cursor + 1);
        }

        // Five rows, 19 px apart; the cursor image sits 5 px above its text row.
        drawDialogBox(graphics, 5, 19);

        for (int i = 0; i < 5; i++) {

            if (i != this.cursor) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor( 16776960);
            }

            drawTextAt(graphics, mainMenuLabels[0 + i], this.originX + 20 + 9, this.originY + 10 + (i * 19), 0x14);
        }

        setClipAt(graphics, this.originX, this.originY, 128, 150);

        drawImageAt(graphics, this.fontImages[1], this.originX + 9, this.originY + 5 + (this.cursor * 19), 0x14);

        // a confirmed entry sets its own bit, starting at 0x40
        if ((this.inputFlags & 0x10) != 0) {

            // The shift binds after the addition, so this is 32 << (cursor + 1): cursor 0 gives
            // 0x40 and cursor 4 gives 0x400, the five bits tested below.
            this.inputFlags |= 32 << this.cursor + 1;
        }

        // While the prompt is open, only 0x40000 (quit) and 0x80000 (close) act. Entry bits set
        // above are not handled in this branch.
        if ((this.quitDialogOpen)) {

            graphics.setColor( 0x555555);
            setClipAt(graphics, 0, (this.screenHeight / 2) - 11, this.screenWidth, 25);
            fillRectAt(graphics, 0, (this.screenHeight / 2) - 11, this.screenWidth, 25);

            graphics.setColor( 0x000000);
            setClipAt(graphics, 0, (this.screenHeight / 2) - 10, this.screenWidth, 23);
            fillRectAt(graphics, 0, (this.screenHeight / 2) - 10, this.screenWidth, 23);

            graphics.setColor( 255, 255, 255);
            drawTextAt(graphics, "Sair?", (this.screenWidth / 2) + -14, (this.screenHeight / 2) - 5, 0x14);

            if ((this.inputFlags & 0x40000) != 0) {

                this.inputFlags &= 0x40000 ^ 0xFFFFFFFF;
                exitGame();
            } else if ((this.inputFlags & 0x80000) != 0) {

                this.needsRedraw = true;
                quitDialogOpen = false;
                this.softkeyText = "Voltar";
                this.softkeyCenterText = "";
                this.inputFlags &= 0x80000 ^ 0xFFFFFFFF;
            }
        } else if ((this.inputFlags & 0x40) != 0) {

            // settings[6] picks the start target: 0 goes to facing 33, any other value to 20.
            if (this.settings[6] == 0) {

                this.facing = 33;
            } else {

                this.facing = 20;
            }
        } else if ((this.inputFlags & 0x80) != 0) {

            this.facing = 23;
        } else if ((this.inputFlags & 0x100) != 0) {

            this.facing = 25;
        } else if ((this.inputFlags & 0x200) != 0) {

            this.facing = 31;
        } else if ((this.inputFlags & 0x400) != 0) {

            // exit
            this.inputFlags &= 0x400 ^ 0xFFFFFFFF;
            // The 0x400 bit was cleared first so the next frame does not reopen the prompt; the
            // softkeys now read yes and no.
            this.softkeyText = "Sim";
            this.softkeyCenterText = "Não";
            this.quitDialogOpen = true;
        } else if ((this.inputFlags & 0x60000) != 0) {

            // Reached only when the prompt is closed: 0x40000 or 0x80000 leaves the menu for
            // facing 9 with characterIndex 1.
            this.softkeyCenterText = "";
            this.cursor = 0;
            this.prevCursor = 0;
            this.characterIndex = 1;
            this.facing = 9;
            this.softkeyDelay = 10;
        }
    }

    private void loadStageOne( Graphics graphics) {

        String status = "";

        boolean error = false;

        switch (this.cursor) {

        case 0:

            this.softkeyDelay = 10;
            releaseLevelAssets();
            break;

        case 1:

            if (!loadImage2("stg0")) {

                error = true;
                status = "ST1 MAPCHIP LOAD ERROR!";
            }
            break;

        case 2:

            // attackPhase 1 loads the same "billy" set with argument 0 instead of -1 and reports a
            // different message on failure.
            if (this.attackPhase == 1) {

                if (!loadFrames(0, "billy", 0)) {

                    error = true;
                    status = "JIMMY LOAD ERROR!";
                }
            } else if (!loadFrames(0, "billy", -1)) {

                error = true;
                status = "BILLY LOAD ERROR!";

            }
            break;

        case 3:

            if (!loadFrames(1, "zako", -1)) {

                error = true;
                status = "ZAKO LOAD ERROR!";
            }
            break;

        case 4:

            if (!loadFrames(2, "abobo", 3)) {

                error = true;
                status = "ABOBO2 LOAD ERROR!";
            }
            break;

        case 5:

            loadConvTable(1);
            loadActTable(1);
            break;

        case 6:

            loadConvTable(2);
            loadActTable(2);
            break;

        case 7:

            loadMonsterCodes(0);
            loadMoveData(0);

            // The last step binds this stage's grid and spawn table. Stage 1 uses frameRanges,
            // stage 2 cameraBounds and stage 3 hitRanges.
            this.grid = frameRanges;
            this.enemyTable = enemySpawnTable;

            this.currentStage = 0;
            this.curBgmId = 9;
            this.activeBgm = 9;
            this.softkeyDelay = this.speedTable[this.settings[5]];
            break;

        default:

            error = true;
            break;
        }

        if( error){

            if ((this.cursor >= 0)) {

                this.cursor = -1;
                fillBlack(graphics);
                graphics.setColor(16777215);
                drawTextAt(graphics, status, 0, 0, 20);
            }

            if ((this.inputFlags & 0x10) != 0) {

                this.inputFlags &= (0x10 ^ 0xFFFFFFFF);
                exitGame();
            }
        } else {

            // The total passed here equals the terminal case number (7 here, 9 for stage three),
            // so the last step shows a full bar.
            drawLoading(graphics, this.cursor, 7);

            if (this.cursor == 7) {

                this.facing = FACING_LEVEL_FADE;
                return;
            }

            this.cursor += 1;
        }
    }

    private void loadStageTwo( Graphics graphics) {

        String status = "";

        boolean error = false;

        switch (this.cursor) {

        case 0:

            this.softkeyDelay = 10;
            releaseLevelAssets();
            break;

        case 1:

            if (!loadImage2("stg1")) {

                error = true;
                status = "ST2 MAPCHIP LOAD ERROR!";
            }
            break;

        case 2:

            if (this.attackPhase == 1) {

                if (!loadFrames(0, "billy", 0)) {

                    error = true;
                    status = "JIMMY LOAD ERROR!";
                }
            } else if (!loadFrames(0, "billy", -1)) {
                error = true;
                status = "BILLY LOAD ERROR!";
            }
            break;

        case 3:

            if (!loadFrames(1, "zako", 1)) {

                error = true;
                status = "ZAKO LOAD ERROR!";
            }
            break;

        case 4:

            if (!loadFrames(4, "bull", -1)) {

                error = true;
                status = "BURNOV LOAD ERROR!";
            }
            break;

        case 5:

            loadConvTable(1);
            loadActTable(1);
            break;

        case 6:

            loadConvTable(4);
            loadActTable(4);
            break;

        case 7:

            loadMonsterCodes(1);
            loadMoveData(1);

            this.grid = cameraBounds;
            this.enemyTable = itemSpawnTable;

            this.currentStage = 1;

            this.curBgmId = 10;
            this.activeBgm = 10;
            this.softkeyDelay = this.speedTable[this.settings[5]];
            break;

        default:

            error = true;
            break;
        }

        if( error){

            if ((this.cursor >= 0)) {

                this.cursor = -1;
                fillBlack(graphics);
                graphics.setColor(16777215);
                drawTextAt(graphics, status, 0, 0, 20);
            }

            if ((this.inputFlags & 0x10) != 0) {

                exitGame();
            }
        } else {

            drawLoading(graphics, this.cursor, 7);

            if (this.cursor == 7) {

                this.facing = FACING_LEVEL_FADE;
                return;
            }

            this.cursor += 1;
        }
    }

    private void loadStageThree( Graphics graphics) {

        String status = "";

        boolean error = false;

        switch (this.cursor) {

        case 0:

            this.softkeyDelay = 10;
            releaseLevelAssets();
            break;

        case 1:

            if (!loadImage2("stg2")) {
                error = true;
                status = "ST3 MAPCHIP LOAD ERROR!";
            }
            break;

        case 2:

            if (this.attackPhase == 1) {

                if (!loadFrames(0, "billy", 0)) {

                    error = true;
                    status = "JIMMY LOAD ERROR!";
                }
            } else if (!loadFrames(0, "billy", -1)) {
                error = true;
                status = "BILLY LOAD ERROR!";
            }
            break;

        case 3:

            if (!loadFrames(2, "abobo", 5)) {
                error = true;
                status = "ABOBO1 LOAD ERROR!";
            }
            break;

        case 4:

            if (!loadFrames(5, "willy", -1)) {

                error = true;
                status = "WILLY LOAD ERROR!";
            }
            break;

        case 5:

            if (!loadFrames(6, "obj", -1)) {

                error = true;
                status = "TRAP LOAD ERROR!";
            }
            break;

        case 6:

            loadConvTable(2);
            loadActTable(2);
            break;

        case 7:

            loadConvTable(5);
            loadActTable(5);
            break;

        case 8:

            loadConvTable(6);
            loadActTable(6);
            break;

        case 9:

            loadMonsterCodes(2);
            loadMoveData(2);

            this.grid = hitRanges;
            this.enemyTable = bossSpawnTable;

            this.currentStage = 2;

            this.curBgmId = 11;
            this.activeBgm = 11;
            this.softkeyDelay = this.speedTable[this.settings[5]];
            break;

        default:

            error = true;
            break;
        }

        if( error){

            if ((this.cursor >= 0)) {

                this.cursor = -1;
                fillBlack(graphics);
                graphics.setColor(16777215);
                drawTextAt(graphics, status, 0, 0, 20);
            }

            if ((this.inputFlags & 0x10) != 0) {

                exitGame();
            }
        } else {

            drawLoading(graphics, this.cursor, 9);

            if (this.cursor == 9) {

                this.facing = FACING_LEVEL_FADE;
                return;
            }

            this.cursor += 1;
        }
    }

    // loads the game over image, errors are ignored
    private void loadOverlay() {

        this.softkeyText = "";
        this.softkeyCenterText = "";

        // If over.png fails, the title icon load is skipped too, but cursor, facing 19 and
        // softkeyDelay are still set below.
        try {
            this.hudImages[2] = Image.createImage("/over.png");
            loadIcon(3, "title", 7);
        } catch (Exception e) {
        }

        this.cursor = 0;
        this.prevCursor = 0;

        this.facing = 19;
        // Here difficulty indexes speedTable, while the loaders use settings[5].
        this.softkeyDelay = this.speedTable[this.difficulty];
    }

    private void drawGameOverScreen( Graphics graphics) {

        // Cursor values 0 to 3 flash black and white before the image appears.
        if (this.cursor == 0 || this.cursor == 2) {
            fillBlack(graphics);

        } else if (this.cursor == 1 || this.cursor == 3) {
            fillWhite(graphics);

        } else {
            fillBlack(graphics);

            drawImageAt(graphics, hudImages[2], (screenWidth >> 1) - 35 + 3, (screenHeight >> 1) - 20, 20);
            if (cursor < 20) {
                graphics.setColor( 0);
                // From step 4, two 10 px black bars hide the image and pull back 6 px per frame
                // from opposite sides. At cursor 10 the lower bar is 72 px wide and the upper one
                // starts at originX + 63. From cursor 20 the bars are no longer drawn.
                fillRectAt(graphics, originX + 3, (screenHeight >> 1) - 15, 132 - cursor * 6, 10);
                fillRectAt(graphics, originX + cursor * 6 + 3, (screenHeight >> 1) - 25, 132, 10);
            }
        }
        cursor++;

        // The screen ends on its own at cursor 50, or on 0x10 once cursor passes 35.
        if ((cursor == 50) || (cursor > 35 && ((inputFlags & 0x10) != 0))) {

            // A non-negative recordHighScore result is kept in prevCursor with cursor 1; a
            // negative one zeroes both. The save is written either way.
            this.prevCursor = recordHighScore(this.score);
            if (this.prevCursor >= 0) {
                this.cursor = 1;
            } else {
                this.cursor = 0;
                this.prevCursor = 0;
            }
            this.eventCounter = 0;
            this.needsRedraw = true;
            softkeyText = "Menu";

            this.facing = 32;

            writeSaveData();
        }

    }

    private void resetToTitle() {
        cursor = 0;
        prevCursor = 0;

        facing = 45;

        softkeyDelay = speedTable[difficulty];
    }

    private void updateIntro() {
        cursor++;

        if ((cursor == 50) || ((inputFlags & 0x10) != 0)) {

            prevCursor = recordHighScore(score);
            if (prevCursor >= 0) {
                cursor = 1;
            } else {
                cursor = 0;
                prevCursor = 0;
            }
            eventCounter = 0;

            // Cursor is set to 1 whatever recordHighScore returned, so this path always sets
            // facing 32. Unlike the game-over screen, 0x10 ends it with no minimum wait.
            cursor = 1;

            if (cursor > 0) {
                needsRedraw = true;
                softkeyText = "Menu";

                facing = 32;
            } else {
                facing = 12;
                softkeyDelay = 10;
            }
            writeSaveData();
        }
    }

    /**
     * Like openMainMenu: resets the cursor, forces a redraw and draws the first frame at once.
     */
    private void openOptionsMenu( final Graphics g) {
        cursor = 0;
        prevCursor = 0;

        needsRedraw = true;
        facing = FACING_OPTIONS;

        drawOptionsMenu( g);
    }

    private void drawOptionsMenu( final Graphics graphics) {
        final int optionsLen = 2;

        // prevCursor is -1 on every frame the cursor stays put; it holds the old position only on
        // the frame the cursor moves.
        prevCursor = -1;
        if ((inputFlags & 1) != 0) {
            prevCursor = cursor;
            cursor--;
            cursor = ((cursor < 0) ? (optionsLen - 1) : cursor);

        }
        if ((inputFlags & 2) != 0) {
            prevCursor = cursor;
            cursor++;
            cursor = ((cursor >= optionsLen) ? 0 : cursor);

        }

        // 102 - 83 is 19, the row spacing used for the text and the cursor image.
        drawDialogBox(graphics, 5, 102 - 83);

        for (int i = 0; i < optionsLen; i++) {
            if (i == cursor) {
                graphics.setColor( 16776960);

            } else {
                graphics.setColor(0xFFFFFF);

            }
            // Option labels follow the five main menu labels, at indices 5 and 6.
            drawTextAt(graphics, mainMenuLabels[5 + i], originX + 20 + 9, originY + 10 + i * 19, 0x14);

        }

        setClipAt(graphics, originX, originY, 128, 150);
        drawImageAt(graphics, fontImages[1], originX + 9, originY + 5 + cursor * 19, 0x14);

        if ((inputFlags & 0x10) != 0) {
            // Same bit scheme as the main menu: cursor 0 sets 0x40 and cursor 1 sets 0x80.
            inputFlags |= 32 << (cursor + 1);
        }

        if( (inputFlags & 0x40) != 0) {

            facing = 33;
        } else if( (inputFlags & 0x80) != 0) {

            needsRedraw = true;
            // Entry 1 asks for a redraw and goes to facing 22; back (0x60000) returns to facing
            // 13.
            facing = 22;
        } else if( (inputFlags & 0x60000) != 0) {

            facing = 13;
        }
    }

}
