import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the game's constant tables together with all per-slot state. As a Runnable it can drive
 * the Thread stored in gameThread, and as a PlayerListener it receives media player events.
 */
public final class GameCanvas
extends Canvas
implements Runnable, PlayerListener {
    // texto da tecla -1 (vazio desativa a tecla)
    private String leftSoftKeyText = "";
    // texto da tecla -4 (vazio desativa a tecla)
    private String rightSoftKeyText = "";
    private int cameraY = 0;
    private Image backgroundImage;
    /**
     * This field is static, so its value outlives any single canvas and is shared by every
     * instance in the running VM.
     */
    public static int bootLoadDone = 0;
    /**
     * Each frame entry has six values, which is the same row shape used by frameRects.
     */
    public final int[][][] spriteFrameTable = new int[][][]{
        {{0, 0, 10, 15, 0, 0}, {30, 0, 6, 15, -2, 0}, {10, 0, 10, 15, 0, 0}, {10, 15, 10, 15, 0, 0}, {10, 30, 10, 15, 0, 0}, {20, 0, 10, 15, 0, 0}, {0, 15, 10, 15, 0, 0}, {0, 30, 10, 15, 0, 0}, {20, 15, 10, 15, 0, 0}, {20, 30, 10, 15, 0, 0}, {30, 19, 5, 7, 0, 0}, {40, 41, 3, 7, -1, 0}, {46, 32, 5, 7, 0, 0}, {46, 39, 5, 7, 0, 0}, {35, 19, 5, 7, 0, 0}, {40, 19, 5, 7, 0, 0}, {45, 19, 5, 7, 0, 0}, {36, 6, 5, 7, 0, 0}, {41, 6, 5, 7, 0, 0}, {46, 6, 5, 7, 0, 0}, {36, 13, 4, 6, 0, 0}, {40, 57, 1, 6, -2, 0}, {44, 13, 4, 6, 0, 0}, {40, 13, 4, 6, 0, 0}, {43, 0, 4, 6, 0, 0}, {41, 57, 4, 6, 0, 0}, {45, 57, 4, 6, 0, 0}, {43, 45, 3, 6, -1, 0}, {47, 0, 4, 6, 0, 0}, {46, 26, 4, 6, 0, 0}, {0, 45, 28, 7, 0, 0}, {24, 63, 28, 6, 0, 0}, {36, 0, 7, 6, 0, 0}, {30, 15, 3, 3, 0, 0}, {0, 63, 24, 6, -4, -3}, {21, 45, 19, 6, -6, -3}, {0, 45, 21, 6, -6, -3}, {0, 51, 30, 6, -1, -3}, {30, 51, 20, 6, -6, -3}, {0, 57, 20, 6, -6, -3}, {20, 57, 20, 6, -6, -3}, {51, 45, 10, 15, 0, 0}, {30, 26, 6, 15, 0, 0}, {36, 26, 10, 15, 0, 0}, {61, 30, 10, 15, 0, 0}, {60, 15, 11, 15, 0, 0}, {61, 0, 10, 15, 0, 0}, {51, 30, 10, 15, 0, 0}, {61, 45, 10, 15, 0, 0}, {51, 0, 10, 15, 0, 0}, {50, 15, 10, 15, 0, 0}},
        {{0, 0, 23, 23, 0, 0}, {23, 0, 23, 23, 0, 0}, {0, 23, 23, 23, 0, 0}, {23, 23, 23, 23, 0, 0}},
        {{0, 0, 120, 15, 56, 7}}
    };
    /**
     * Each row holds source x, y, width and height, then anchor x and y offsets.
     */
    public final int[][] frameRects = new int[][]{
        {92, 18, 21, 7, 0, 0}, {34, 0, 74, 9, 37, 0}, {0, 9, 112, 9, 56, 0}, {0, 18, 79, 8, 0, 0}, {0, 26, 66, 61, 0, 0}, {79, 18, 8, 8, 0, 0}
    };
    /**
     * speedTable, stageBonusPoints and baseDifficultyLevels each have three entries.
     */
    /**
     * Indexed by settings[5] and by difficulty, so both must stay within 0..2.
     */
    /**
     * Indexed by settings[5] in setupEndingScene and loadEndingAssets. Keep three entries or clamp that
     * setting.
     */
    public final int[] speedTable = new int[]{145, 145, 145};
    public final int[] stageBonusPoints = new int[]{3000, 5000, 10000};
    public final int[] baseDifficultyLevels = new int[]{0, 3, 4};
    /**
     * healthBarWidths and fighterMaxHealth both have two entries.
     */
    public final int[] healthBarWidths = new int[]{64, 44};
    public final int[] fighterMaxHealth = new int[]{50, 35};
    public final int[] maxHealthByType = new int[]{50, 15, 50, 15, 70, 100};
    public final int[] hitboxOffsets = new int[]{-12, -4, 24, 8};
    /**
     * Every value here is a whole multiple of 65536. Read as 16.16 fixed point, which the name and
     * those exact multiples fit, 393216 is 6.0, 262144 is 4.0, -1441792 is -22.0 and 1048576 is
     * 16.0.
     */
    public final int[][] physicsFixedTable = new int[][]{
        {393216, 393216, -1441792, 393216, 1048576, 1048576}, {327680, 327680, -1441792, 327680, 1048576, 1048576}, {262144, 262144, -1441792, 262144, 1048576, 1048576}, {393216, 393216, -1441792, 393216, 1048576, 1048576}, {196608, 196608, -1441792, 196608, 1048576, 1048576}, {393216, 393216, -1441792, 393216, 1048576, 1048576}
    };
    /**
     * Maps a palette choice to its copy index in frameImages and frameSprites, so those inner
     * arrays need at least 4 entries.
     */
    public final int[] paletteCopySlots = new int[]{1, 1, 2, 1, 1, 2, 3};
    /**
     * There are eight rows of 16 entries each. The first seven rows start with 16711935, while the
     * last row starts with 0.
     */
    public final int[][] paletteColors = new int[][]{
        {16711935, 26214, 26316, 0, 3355545, 204, 6710886, 6724095, 255, 10079487, 13421772, 16777215, 153, 52428, 39321, 65535}, {16711935, 102, 0, 3355443, 3355545, 13382451, 13158, 26214, 13209, 39321, 3368652, 52428, 6724095, 65535, 6697779, 16737894}, {16711935, 13158, 0, 3355443, 3368601, 10066329, 3368601, 3342438, 10066380, 6684825, 13421823, 10040268, 13434879, 13395711, 10053222, 13421772}, {16711935, 3355392, 3355443, 51, 0, 6710835, 6710886, 13158, 10066329, 3368601, 13421772, 6724044, 16777215, 0, 0, 0}, {16711935, 6684723, 26265, 6724044, 6737151, 0, 0, 16777215, 3355443, 6710886, 6710886, 6710988, 13421823, 13421772, 0, 0}, {16711935, 3355392, 3355443, 13056, 0, 3368499, 6710886, 26163, 10066329, 3381606, 13421772, 6737049, 16777215, 0, 0, 0}, {16711935, 10053222, 3355443, 3355443, 0, 16777215, 6710886, 10066329, 10066329, 13421772, 13421772, 13434879, 16777215, 0, 0, 0}, {0, 0, 0, 0, 0, 34, 8704, 17442, 0, 8772, 2236928, 2245734, 4473924, 4482662, 1842278, 86}
    };
    /**
    * Base frame per itemType value; the update methods add actionTimers to it, so itemType must stay
    * 0..3.
    */
    public final int[] itemBaseFrames = new int[]{0, 8, 17, 26};
    public final int[][] hitReactionTable = new int[][]{
        {0, 0, 5, 13, 0}, {1, 10, 5, 13, 0}, {1, 11, 5, 13, 0}, {2, 12, 5, 13, 0}, {3, 13, 3, 13, 0}, {4, 13, 5, 13, 0}, {6, 13, 5, 13, 0}, {7, 13, 3, 13, 0}, {8, 16, 8, 16, 0}, {4, 19, 5, 19, 0}
    };
    public final int[][] attackTable = new int[][]{
        {2, 100, 0}, {2, 100, 1}, {4, 200, 0}, {2, 200, 0}, {4, 300, 0}, {6, 300, 1}, {4, 200, 1}, {6, 400, 0}, {4, 200, 1}, {4, 300, 1}, {4, 200, 0}, {6, 200, 1}, {4, 200, 1}, {2, 100, 1}, {4, 0, 1}, {2, 100, 0}, {2, 100, 1}, {4, 200, 1}, {4, 200, 0}, {6, 400, 1}, {8, 600, 0}, {8, 400, 1}, {4, 200, 0}, {6, 400, 0}, {8, 600, 1}, {2, 100, 0}, {6, 400, 1}, {4, 200, 0}, {6, 200, 1}, {15, 400, 0}, {15, 0, 5}, {4, 300, 1}, {6, 0, 1}, {10, 0, 1}, {4, 300, 0}, {20, 0, 1}, {30, 0, 5}
    };
    /**
     * The row is playerCharacter << 1, plus 1 when entityGroups is 0, so playerCharacter must be 0 or 1. The
     * column is difficultyLevel, so it must be 0..7. Entries are damage multipliers in sixteenths: 16
     * leaves damage unchanged, 8 halves it and 24 gives 1.5x.
     */
    /**
     * Damage multipliers in sixteenths, indexed [row][difficultyLevel]. Rows 0 and 2 serve non-player
     * attackers and rows 1 and 3 serve the player.
     */
    public final int[][] damageScaleTable = new int[][]{
        {12, 12, 16, 20, 20, 24, 24, 32}, {20, 20, 16, 16, 12, 12, 8, 8}, {8, 8, 12, 16, 16, 20, 20, 24}, {24, 24, 20, 20, 16, 16, 12, 12}
    };
    /**
     * Several inner entries are zero-length arrays, and the last two outer entries are empty as
     * well. Code that reaches an entry through [i][j][k] must check lengths first, because
     * indexing an empty array throws ArrayIndexOutOfBoundsException.
     */
    public final int[][][][] carryPointTable = new int[][][][]{
        {{{-1, 10, -30, 6}, {1, 14, -27, 6}, {-1, 14, -20, 6}, {1, 5, -3, 0}, {-1, 23, -31, 0}, {-1, 22, -37, 7}, {1, -6, -31, 5}, {-1, 12, -24, 2}, {-1, 0, -40, 4}, {1, 27, -23, 0}, {-1, 4, -23, 2}}, {{-1, 9, -33, 16}, {-1, 13, -32, 16}, {-1, 13, -23, 16}, {1, 8, -2, 8}, {-1, 25, -30, 8}, {-1, 25, -38, 15}, {1, -9, -33, 13}, {-1, 11, -23, 10}, {-1, -9, -21, 12}, {-1, 26, -27, 8}, {-1, -9, -26, 12}, {-1, 3, -22, 10}}, {{1, 15, 2, 22}, {1, 3, -41, 25}}, {{-1, 12, -30, 26}, {-1, 16, -29, 26}, {-1, 16, -21, 26}, {1, 4, -1, 32}, {-1, 27, -26, 36}, {-1, 27, -37, 35}, {1, -12, -34, 29}, {-1, 15, -19, 31}, {-1, 4, -38, 27}, {1, 7, -15, 28}, {1, 7, -16, 34}, {-1, 6, -17, 31}}},
        {{{-1, 10, -30, 6}, {-1, 2, -33, 5}, {-1, -8, -31, 6}, {-1, 9, -5, 0}, {-1, -9, -28, 6}, {-1, -8, -24, 5}, {-1, -4, -40, 3}, {-1, 0, 0, -1}, {-1, -8, -40, 4}, {1, 28, -27, 0}}, {{-1, 10, -32, 16}, {-1, -1, -35, 13}, {-1, -9, -34, 16}, {-1, 12, -3, 8}, {-1, -9, -31, 16}, {-1, -11, -25, 13}, {-1, -8, -40, 11}, {-1, 1, -43, 13}, {-1, -10, -21, 12}, {-1, 23, -21, 8}, {-1, -11, -23, 12}}, {{-1, 15, 2, 22}, {1, 2, -43, 25}}, new int[0][],},
        {new int[0][], new int[0][], {{-1, 14, -7, 17}, {-1, -14, -46, 23}, {1, 0, -47, 25}}, new int[0][],},
        {new int[0][], new int[0][], new int[0][], {{-1, 9, -29, 26}, {-1, 5, -32, 26}, {-1, 8, -18, 35}, {-1, 12, 2, 36}, {-1, 10, -27, 35}, {-1, 20, -24, 31}, {-1, -2, -35, 27}, {1, 13, -16, 28}, {1, 0, -17, 34}},},
        new int[0][][],
        new int[0][][]
    };
    public final int[][] boxTable = new int[][]{
        {-10, -7, 20, 14}, {-10, -7, 20, 14}, {-20, -5, 40, 25}, {-30, -20, 50, 25}
    };
    public final int[] pickupTypeMasks = new int[]{15, 7, 4, 8, 0, 0, 0, 0};
    /**
     * The last row is all zeros.
     */
    /**
    * One row per itemType value, 0..3; the eight values are copied in order into attackOffsetX,
    * attackOffsetY, attackOffsetZ, extentX, extentY, extentZ, attackHitType and attackKind. Row 3 is all
    * zero.
    */
    public final int[][] hitTable = new int[][]{
        {-5, -4, -4, 12, 12, 8, 5, 30}, {-12, -3, -6, 24, 10, 12, 8, 32}, {-10, -14, -2, 21, 15, 25, 5, 33}, {0, 0, 0, 0, 0, 0, 0, 0}
    };
    public final int[][] chaseStates = new int[][]{
        {7, 5, 2}, {8, 6, 4}
    };
    /**
     * The second layout's x values are the first layout's x values plus 70 (145 becomes 215, 185
     * becomes 255).
     */
    /**
     * Two sets of nine x, y pairs.
     */
    /**
    * Two layouts of nine {x, y} points each, picked at random by updateWander.
    */
    public final int[][][] wanderSpots = new int[][][]{
        {{145, 35}, {160, 35}, {175, 35}, {155, 20}, {170, 20}, {185, 20}, {155, 20}, {170, 50}, {185, 50}}, {{215, 35}, {230, 35}, {245, 35}, {225, 20}, {240, 20}, {255, 20}, {225, 50}, {240, 50}, {255, 50}}
    };
    public final int[][] spawnTypeTable = new int[][]{
        {1, 15, -1, -1}, {1, 15, -1, -1}, {1, 15, -1, -1}, {1, 15, -1, 1}, {1, 15, -1, 1}, {1, 15, -1, 1}, {1, 15, -1, 2}, {1, 15, -1, 2}, {1, 15, -1, 2}, {3, 15, -1, -1}, {3, 15, -1, -1}, {3, 15, -1, 4}, {3, 15, -1, 4}, {2, 30, -1, -1}, {2, 35, -1, 5}, {2, 40, -1, 5}, {2, 50, -1, 3}, {4, 70, -1, -1}, {5, 100, -1, -1}, {8, 0, -1, -1}
    };
    /**
     * Field initializers run top to bottom, so each "+ this.rightSpawnOffset" and "+ this.leftSpawnOffset"
     * in the tables below adds 0 when the canvas is built. Later changes to these two fields never
     * alter the stored table values. Moving these declarations below the tables would still add 0,
     * since that is the default for an int field.
     */
    public int rightSpawnOffset = 0;
    public int leftSpawnOffset = 0;
    /**
     * Rows are in ascending order of the first value (0, 0, 190, 220, 220, 300 and so on), and the
     * last row is the only one whose first value is -1. Keep both properties when adding rows.
     * stageTwoSpawnTable and stageThreeSpawnTable follow the same pattern.
     */
    public final int[][] stageOneSpawnTable = new int[][]{
        {0, -1, 5, -1, 1, 20}, {0, 0, 190 + this.rightSpawnOffset, 15, 0, -1}, {190, 0, 210 + this.rightSpawnOffset, 15, 0, -1}, {220, 0, 240 + this.rightSpawnOffset, 25, 2, 0}, {220, 0, 30 + this.leftSpawnOffset, 25, 0, -1}, {300, -1, 6, -1, 33, 40}, {340, 0, 360 + this.rightSpawnOffset, 5, 0, -1}, {350, 0, 370 + this.rightSpawnOffset, 25, 0, -1}, {400, 0, 420 + this.rightSpawnOffset, 5, 0, -1}, {420, 0, 230 + this.leftSpawnOffset, 15, 0, -1}, {500, 1, 520 + this.rightSpawnOffset, 5, 0, -1}, {500, 0, 460, 29, 0, -1}, {620, 2, 640 + this.rightSpawnOffset, 15, 2, 1}, {650, 0, 670 + this.rightSpawnOffset, 15, 0, -1}, {650, 0, 430 + this.leftSpawnOffset, 15, 2, 2}, {-1, 0, 0, 0, 0, 0}
    };
    public final int[][] stageTwoSpawnTable = new int[][]{
        {0, -1, 3, -1, 1, 20}, {0, 3, 190 + this.rightSpawnOffset, 28, 0, -1}, {0, 3, 200 + this.rightSpawnOffset, 38, 0, -1}, {0, 3, 200 + this.rightSpawnOffset, 23, 0, -1}, {190, -1, 6, -1, 1, 20}, {220, 5, 240 + this.rightSpawnOffset, 33, 2, 3}, {300, 3, 320 + this.rightSpawnOffset, 38, 2, 4}, {300, 5, 320 + this.rightSpawnOffset, 28, 2, 5}, {350, -1, 5, -1, 1, 20}, {380, 3, 400 + this.rightSpawnOffset, 28, 0, -1}, {450, 3, 260, 38, 2, 6}, {500, 3, 520 + this.rightSpawnOffset, 30, 2, 7}, {560, -1, 4, -1, 33, 20}, {700, 5, 720 + this.rightSpawnOffset, 15, 0, -1}, {730, 3, 540 + this.leftSpawnOffset, 38, 0, -1}, {750, 3, 770 + this.rightSpawnOffset, 30, 0, -1}, {750, 3, 560 + this.leftSpawnOffset, 35, 0, -1}, {850, 3, 870 + this.rightSpawnOffset, 10, 0, -1}, {850, 3, 660 + this.leftSpawnOffset, 35, 0, -1}, {900, 5, 920 + this.rightSpawnOffset, 30, 2, 8}, {920, 3, 940 + this.rightSpawnOffset, 35, 2, 9}, {940, 3, 960 + this.rightSpawnOffset, 10, 2, 10}, {-1, 0, 0, 0, 0, 0}
    };
    public final int[][] stageThreeSpawnTable = new int[][]{
        {0, -1, 2, -1, 1, 20}, {0, 14, 190 + this.rightSpawnOffset, 15, 0, -1}, {0, 14, 195 + this.rightSpawnOffset, 20, 0, -1}, {180, -5, 0, 30, 0, -1}, {190, -6, 0, 30, 0, -1}, {270, -1, 2, -1, 1, 20}, {320, -4, 409 + this.rightSpawnOffset, 119, 0, -1}, {390, -3, 460 + this.rightSpawnOffset, 119, 0, -1}, {400, 14, 420 + this.rightSpawnOffset, 28, 0, -1}, {470, 14, 490 + this.rightSpawnOffset, 25, 0, -1}, {520, -4, 609 + this.rightSpawnOffset, 119, 0, -1}, {700, -1, 4, -1, 33, 20}, {710, 14, 675, 39, 2, 11}, {770, 14, 745, 39, 2, 12}, {810, -2, 0, 0, 8, 8}, {900, 14, 925 + this.rightSpawnOffset, 30, 0, -1}, {920, 14, 750 + this.leftSpawnOffset, 25, 2, 13}, {920, 14, 950 + this.rightSpawnOffset, 30, 2, 14}, {-1, 0, 0, 0, 0, 0}
    };
    public final int[][] deathSpawnTable = new int[][]{
        {0, 310 + this.rightSpawnOffset, 5, 0, -1}, {16, 799, 15, 12, 12}, {0, 430 + this.leftSpawnOffset, 15, 0, -1}, {3, 360 + this.rightSpawnOffset, 30, 0, -1}, {3, 160 + this.leftSpawnOffset, 38, 0, -1}, {3, 360 + this.rightSpawnOffset, 25, 0, -1}, {3, 270 + this.leftSpawnOffset, 38, 0, -1}, {3, 270 + this.leftSpawnOffset, 25, 0, -1}, {17, 1069, 30, 12, 12}, {3, 680 + this.rightSpawnOffset, 35, 2, 10}, {3, 680 + this.rightSpawnOffset, 10, 2, 9}, {14, 675, 39, 0, -1}, {14, 745, 39, 0, -1}, {14, 850 + this.leftSpawnOffset, 25, 18, 15}, {14, 940 + this.leftSpawnOffset, 25, 18, 16}, {14, 940 + this.leftSpawnOffset, 38, 18, 17}, {14, 840 + this.leftSpawnOffset, 38, 18, 14}, {14, 900 + this.leftSpawnOffset, 38, 18, 18}, {18, 900 + this.leftSpawnOffset, 30, 20, -1}
    };
    /**
     * stageOneSections, stageTwoSections and stageThreeSections each end with a row of all -1s, a row that appears
     * nowhere else in those tables. Other rows may contain a single -1 in one position.
     */
    /**
     * Each stage's section table ends with a {-1, -1, -1} row.
     */
    // per-stage ranges, used as scrollSections when the stage is loaded
    public final int[][] stageOneSections = new int[][]{
        {0, -1, 290}, {290, 290, 600}, {590, 590, 799}, {-1, -1, -1}
    };
    /**
     * As in stageOneSections, each row holds three ints and each table ends with a row of -1.
     */
    public final int[][] stageTwoSections = new int[][]{
        {0, 0, 180}, {180, 180, 340}, {290, 290, 550}, {550, -1, 760}, {700, 700, 1069}, {-1, -1, -1}
    };
    public final int[][] stageThreeSections = new int[][]{
        {0, -1, 170}, {270, 270, 520}, {610, 610, 800}, {800, 800, 989}, {-1, -1, -1}
    };
    // Per stage: scroll x, section, map column, player x, player z
    public final int[][] stageCheckpoints = new int[][]{
        {430, 2, 12, 470, 10}, {670, 4, 17, 710, 20}, {620, 3, 14, 660, 30}
    };
    public final String[] pauseMenuItems = new String[]{
        "1: Vibrar", "2: Continuar", "3: Menu Principal"
    };
    /**
     * Numbering restarts at each "1:", so this single array holds several menus back to back and
     * is read by fixed positions. "  do jogo" at index 8 continues the text at index 7, and
     * indices 15 and 16 are empty strings. Inserting or removing an entry shifts every index after
     * it.
     */
    public final String[] menuLabels = new String[]{
        "1: Jogar", "2: Op\u00e7\u00f5es", "3: Ajuda", "4: Recordes", "5: Sair", "1: Novo jogo", "2: Continuar", "1: Sobre a hist\u00f3ria", "  do jogo", "2: Como jogar", "3: Suporte", "1: Dificuldade ", "2: Volume ", "3: Vibrar ", "4: Ouvir a m\u00fasica:", "", "", "1:Recordes Locais", "2:Recordes Globais"
    };
    public final String[] musicTrackNames = new String[]{
        "[Double Dragon]", "[Fase 1: Periferia]", "[Fase 2: F\u00e1brica]", "[Fase 3: Castelo]", "[Chefe Final]", "[Fight of Fate]", "[Miss\u00e3o Conclu\u00edda]"
    };
    /**
     * The pages differ in length: the fourth page has five lines and the others have four. Loops
     * over a page must use that row's own length.
     */
    public final String[][] controlHelpLines = new String[][]{
        {"Direcional: Mover", "3: Socar", "6: Chutar", "9: Pular"}, {"2: Cotovelada", "5: Cabe\u00e7ada", "1: Defender", "8: Agachar"}, {"Quando estiver ", " agarrando o inimigo...", "3: Arremessa", "6: Joelhada"}, {"Quando estiver", "  agachado...", "3: RYU-JIN-KEN", "6: RYU-JIN-KYAKU", ""}, {"Durante o pulo...", "6: Voadora", "", ""}, {"Os inimigos podem ser", "golpeados com uma", "cabe\u00e7ada ou voadora", "quando est\u00e3o caindo."}
    };
    public final String[] creditLines = new String[]{
        "Acme Entertainment", "/ Studio Nova", "Vers\u00e3o 1.0.1", "Para suporte t\u00e9cnico", "entre em contato", "atrav\u00e9s do site:", "www.game-help.example"
    };
    public final String[] storyTitles = new String[]{
        "A Hist\u00f3ria do Jogo", "A Hist\u00f3ria do Jogo"
    };
    public final String[] ordinalLabels = new String[]{
        "1\u00f6", "2\u00f6", "3\u00f6", "4\u00f6", "5\u00f6"
    };
    public final String[] phaseNames = new String[]{
        "Soco de F\u00faria", "Despertar do Drag\u00e3o", "Poder da Mente"
    };
    /**
     * There are eight pages, each padded to exactly five lines with empty strings.
     */
    public final String[][] storyTexts = new String[][]{
        {"Willy se encontra", "moribundo com seu", "poder se esvaindo", "rapidamente.", ""}, {"O reino dos", "Guerreiros da Sombra", "foi desmantelado", "pelos dois irm\u00e3os", "Lee"}, {"Eles conseguiram", "recuperar a esperan\u00e7a", "t\u00e3o necess\u00e1ria \u00e0", "cidade de Nova York", ""}, {"Nos anos seguintes,", "gra\u00e7as a este corajoso", "triunfo, um futuro", "brilhante passou a", "ser constru\u00eddo,"}, {"fazendo com que", "nenhum de nossos", "her\u00f3is fosse", "visto novamente.", ""}, {"O desaparecimento", "de Billy, Jimmy", "e Marian continua", "sendo um mist\u00e9rio.", ""}, {"Os irm\u00e3os deixaram", "para tr\u00e1s somente", "a lenda de seus", "nomes.", ""}, {"", "Essa \u00e9 a", "lenda do", "Double Dragon.", ""}
    };
    public DOUBLEDRAGON game;
    public MersenneRandom random = new MersenneRandom();
    public Thread gameThread = null;
    public boolean quitDialogOpen = false;
    /**
     * When set, the pause menu shows the "Sair?" prompt and answers only the soft keys.
     */
    public boolean exitConfirm = false;
    public long lastFrameTime;
    public long currentTime;
    public byte screenState;
    public byte stateBeforeHide;
    public int gameFlags;
    public boolean needsRedraw;
    public int blinkFrame;
    public int originX;
    public int originY;
    public int screenWidth;
    public int screenHeight;
    public int heldKeys;
    public int pendingKeys;
    public int inputFlags;
    public int actionBits;
    public byte currentStage;
    public int[] blockData;
    public int[] mapCells;
    public int mapWidth;
    public int[][] scrollSections;
    public int sectionIndex;
    public int scrollX;
    public int scrollLeftBound;
    public int scrollRightBound;
    /**
     * The counts are bytes, so each holds at most 127. That covers the 64 slots per layer, but it
     * would wrap if the slot arrays grew past 127.
     */
    /**
     * Per-layer count and list of entity slots that renderSprites draws.
     */
    public byte[] layerCounts = new byte[4];
    /**
     * attackerCount, targetCount and deferredCount have the same 127 byte limit against their
     * 64-entry arrays.
     */
    public byte attackerCount;
    public byte targetCount;
    public byte deferredCount;
    public int[][] layerSlots = new int[4][64];
    /**
     * attackerList and targetList hold entity indices, counted by attackerCount and targetCount. Attackers
     * come from the first list and targets from the second.
     */
    public int[] attackerList = new int[64];
    public int[] targetList = new int[64];
    public int[] deferredIds = new int[64];
    public int[] deferredModes = new int[64];
    public int[] deferredValues = new int[64];
    public byte livesLeft;
    public byte shownLives;
    public byte credits;
    public byte playerCharacter;
    public byte difficultyLevel;
    public byte difficulty;
    public short comboCount;
    public short comboWindow;
    public int frameDelay;
    public int score;
    public int prevScore;
    public int shownScore;
    public int timeLeft;
    public int shownTime;
    public int[][] enemyTable;
    public int nextSpawnRow;
    public int waveKillsLeft;
    public int waveFlags;
    public int waveTimeBonus;
    public int fightFlags;
    public int playerSideFlags;
    public int phaseTicks;
    public int idleFrames;
    public int cursor;
    public int confirmChoice;
    public int eventCounter;
    public int characterIndex;
    public int lastPageIndex;
    public int currentPage;
    /**
     * This field starts as null, so any read must test for null before the first assignment.
     */
    public Vector storyLines = null;
    public int commandFlags;
    public int playerIndex;
    public int secondFighterIndex;
    public int currentIndex;
    public boolean spritePoolActive = false;
    /**
     * These per-slot arrays are all 64 long. Give any added per-slot array the same length, so
     * that a slot index valid for one is valid for all.
     */
    public int[] prevLinks = new int[64];
    /**
     * The 64-slot arrays below are parallel, one index per entity. nextLinks chains slots into the
     * six lists headed by headLinks, with -1 ending a list.
     */
    // linked lists of entities: next index, or -1 at the end
    public int[] nextLinks = new int[64];
    public int[] doneFlags = new int[64];
    /**
     * Entity arrays hold 64 slots, indexed by entity number 0 to 63.
     */
    /**
    * Parallel per-entity arrays: index i in every array describes the same one of 64 slots.
    */
    /**
     * Every array here shares the same entity index, so a valid index is below 64 and one entity's
     * state is spread across all of them.
     */
    /**
     * Per-entity arrays are indexed by the entity slot 0..63.
     */
    public int[] actionCodes = new int[64];
    public int[] entityGroups = new int[64];
    public int[] frameCounters = new int[64];
    public int[] invulnerableTimers = new int[64];
    /**
     * Parallel per-entity arrays, indexed by slot 0 to 63.
     */
    public byte[] teamIds = new byte[64];
    // Positions are kept both as 16.16 fixed point and as whole pixels
    // 16.16 fixed-point x; posX holds its integer part
    public int[] xFixed = new int[64];
    public int[] posX = new int[64];
    public int[] yFixed = new int[64];
    public int[] baseY = new int[64];
    public int[] zFixed = new int[64];
    public int[] zPos = new int[64];
    public int[] xVelocity = new int[64];
    public int[] xAcceleration = new int[64];
    public int[] yVelocity = new int[64];
    public int[] yAcceleration = new int[64];
    public int[] zVelocity = new int[64];
    public int[] zAcceleration = new int[64];
    public int[] entityKind = new int[64];
    public int[] entityCommands = new int[64];
    public int[] animState = new int[64];
    public int[] loadedAnim = new int[64];
    public int[] scriptPos = new int[64];
    public int[] paletteIndex = new int[64];
    public int[] framePart1 = new int[64];
    public int[] framePart2 = new int[64];
    public int[] framePart3 = new int[64];
    public int[] carryPointIndex = new int[64];
    public int[] boxOffsetX = new int[64];
    public int[] boxOffsetY = new int[64];
    public int[] boxOffsetZ = new int[64];
    public int[] boxWidth = new int[64];
    public int[] boxHeight = new int[64];
    public int[] boxDepth = new int[64];
    public int[] attackHitType = new int[64];
    public int[] attackOffsetX = new int[64];
    public int[] attackOffsetY = new int[64];
    public int[] attackOffsetZ = new int[64];

	// ── Tamanho base do jogo (referência) ────────────────────────
	// A área do jogo é centralizada na tela real
	private static final int GAME_W = 128;
	private static final int GAME_H = 150;
	public static int shakeX = 0;
	public int[] extentX = new int[64];
	public int[] extentY = new int[64];
	public int[] extentZ = new int[64];
	public int[] spriteTimer = new int[64];
	public byte[] facingFlags = new byte[64];
	public int[] controlFlags = new int[64];
	public int[] stateFlags = new int[64];
	public int[] attributes = new int[64];
	public int[] lockedAttacker = new int[64];
	public int[] lockedAttackAnim = new int[64];
	public int[] grabTarget = new int[64];
	public int[] childIndex = new int[64];
	public int[] itemType = new int[64];
	public int[] attackKind = new int[64];
	public int[] hitPoints = new int[64];
	public int[] lastDamage = new int[64];
	public int[] actionTimers = new int[64];
	public int[] countdowns = new int[64];
	public int[] actionIds = new int[64];

	public int[] headLinks = new int[6];
	public int[] tailLinks = new int[6];
	public int[] groupCounts = new int[6];
	public int freeListHead;
	public int usedSlotCount;
	public int[][][] convTables = new int[9][][];
	public int[][][] actTables = new int[8][][];
	public Image[][] frameImages = new Image[6][];

	public Image objectImage = null;
	public Image effectImage = null;

	public Image auxImage = null;
	public Sprite[][] frameSprites = new Sprite[6][];
	public Sprite auxSprite = null;
	public Image tileSheet = null;
	public Image[] hudImages = new Image[3];
	public Image[] menuImages = new Image[5];

	public Player soundPlayer = null;
	public boolean soundOn = true;
	public boolean trackStarted = false;
	private boolean backFromHowToPlay;
	public int soundMode;
	public int queuedTrackId = -1;
	public int loadedTrackId = -1;
	public int activeBgm = 0;

	public boolean stopPending = false;
	public boolean playRequested = false;
	public int[] settings = new int[16];

	// Fontes: pares (posição X, largura) e imagens dos glifos
	public static short[] fontWidths;
	public static Image fontImage = null;
	public static Image fontMenu = null;
	public static Image fontHighlight = null;
	public static Image fontGray = null;

    private static final int STATE_STAGE_SETUP = 5;
    private static final int STATE_PLAY_MENU = 21;
    private static final int DEFAULT_SOUND_MODE = 1;
    // Read or written by no method.
    public int auxCounter;
    public int auxTimer;
    public int auxIndex;
    public int auxValue;
    public int[] entityTimers = new int[64];
    public int[] entityCounters = new int[64];
    public int[] entityExtraX = new int[64];
    public int[] entityExtraY = new int[64];
    public int[] entityExtraW = new int[64];
    public int[] entityExtraH = new int[64];
    public int[] entityScores = new int[64];
    public int[] entityOwners = new int[64];
    public int[] worldY = new int[64];
    public int[] eventPhase = new int[64];
    public int[] eventFrameShift = new int[64];
    public int[] eventRenderFlag = new int[64];

	// ── Construtor ────────────────────────────────────────────
	public GameCanvas(DOUBLEDRAGON mid) {
		game = mid;
		setFullScreenMode(true);
		screenWidth  = getWidth();
		screenHeight = getHeight();

		// A 240×320 screen gives origin (56, 85). A screen smaller than 128×150 gives a negative
		// origin.
		originX = (screenWidth  - GAME_W) / 2;
		originY = (screenHeight - GAME_H) / 2;

		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		screenState     = 0;

		// difficulty must be 0 to 2 to index speedTable. All three entries give the same 145 ms
		// delay.
		frameDelay = speedTable[difficulty];

		gameThread = new Thread(this);
		gameThread.start();
	}

	// ── Resize ────────────────────────────────────────────────
	public final void sizeChanged(int w, int h) {
		screenWidth  = w;
		screenHeight = h;
		// The shift rounds down, while the division in the constructor rounds toward zero. For an
		// odd negative difference they disagree: -3 / 2 is -1, but -3 >> 1 is -2.
		originX = (screenWidth  - GAME_W) >> 1;
		originY = (screenHeight - GAME_H) >> 1;
	}

	// ── Encerramento de aplicação ─────────────────────────────
	public final synchronized void stopThread() { gameThread = null; }

	private void exitGame() {
		game.destroyApp(true);
		game.notifyDestroyed();
		game = null;
	}

	// ─────────────────────────────────────────────────────────
	// [MISC]
	// ─────────────────────────────────────────────────────────

	public final void shutdown() {
		if (trackStarted) { flagTrackStop(); stopTrack(); }
		releaseAllAssets();
		if (spritePoolActive) freeAllSprites();
	}

	public final void hideNotify() {

		// Bit 8 of gameFlags is set while the canvas is hidden. showNotify clears it with & -9 (~8).
		gameFlags |= 8;

		flagTrackStop();
		stopTrack();

		stateBeforeHide = (byte)screenState;
		// screenState is saved so showNotify can tell it was 6 and reset the cursor. A screenState of 6
		// becomes 8, and the texts set here enable the -1 and -4 keys.
		if (screenState == 6) { screenState = 8; leftSoftKeyText = "Continuar"; rightSoftKeyText = soundOn ? "Vol: 100" : "Vol: 0"; }
	}

	public final void showNotify() {

		gameFlags &= -9;

		if (soundMode == 1 && soundOn && screenState == 6) queueTrack(activeBgm);

		// Key state is wiped so that keys released while the canvas was hidden do not leave bits
		// set.
		heldKeys = 0;
		pendingKeys = 0;
		actionBits  = 0;

		if (stateBeforeHide == 6) cursor = 0;
		// -1 means no saved state is waiting for showNotify.
		stateBeforeHide = -1;

		needsRedraw = true;
	}

	// ─────────────────────────────────────────────────────────
	// [FONTE] Carregamento e renderização
	// ─────────────────────────────────────────────────────────

	/**
	 * Lê pares (posição X, largura) de um arquivo .dat.
	 */
	private short[] loadFontWidths(String resourcePath) {
		short[] result = null;
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + resourcePath));
			// The file holds a count N followed by N (X, width) pairs, so 2N shorts in all. A
			// missing resource returns null. If reading fails partway, the array comes back with
			// the unread entries at zero.
			result = new short[2 * dis.readShort()];
			for (int i = 0; i < result.length; i++) result[i] = dis.readShort();
			dis.close();
		} catch (IOException e) { System.out.println("IOException reading font"); }
		  catch (Exception e)   { System.out.println("Exception reading font: " + e.getMessage()); }
		return result;
	}

	/**
	 * Renderiza texto alinhado, recortando cada glifo da imagem de fonte com setClip.
	 *
	 * @param text     texto a renderizar
	 * @param ax, ay   posição de âncora
	 * @param anchor   combinação de TOP/BASELINE/BOTTOM/LEFT/RIGHT/HCENTER (BASELINE centraliza na vertical)
	 * @param font     imagem do sprite sheet de fonte
	 * @param widths   array [posX, width, ...] carregado por loadFontWidths()
	 * @param gHeight  altura de cada glifo em pixels
	 * @param g        Graphics de destino
	 * @return largura total do texto em pixels
	 */
	private static int drawText(String text, int ax, int ay, int anchor,
	                             Image font, short[] widths, int gHeight, Graphics g) {
		int charIdx = 0, x = 0, topY = 0, totalW = 0;
		try {
			// Somar largura total
			for (int i = 0; i < text.length(); i++) {
				// Codes 32 to 191 map straight to slots 0 to 159. From 192 up the index drops by
				// 65, so 'À' (192) lands on slot 95, right after '~' (126 → 94), and codes 127 to
				// 191 share slots with 192 to 256. Codes below 32 give a negative index.
				charIdx = text.charAt(i) - 32;
				if (charIdx >= 160) charIdx -= 65;
				// The total uses full glyph widths, but drawing advances by width minus one. The
				// returned width is therefore one pixel per character wider than the drawn text:
				// widths 6 and 5 return 11 for a 10-pixel span.
				totalW += widths[2 * charIdx + 1];
			}
			// LEFT takes priority over the other horizontal flags. With none of LEFT, HCENTER or
			// RIGHT set, the text starts at ax.
			if ((anchor & Graphics.LEFT) == 0) {
				if ((anchor & Graphics.HCENTER) != 0) x = ax - (totalW >> 1);
				else if ((anchor & Graphics.RIGHT) != 0) x = ax - totalW;
				else x = ax;
			} else {
				x = ax;
			}
			if ((anchor & Graphics.TOP) == 0) {
				// BASELINE centers the text on ay. With 16 px glyphs and ay 100, the top is at 92.
				if ((anchor & Graphics.BASELINE) != 0) topY = ay - (gHeight >> 1);
				else if ((anchor & Graphics.BOTTOM) != 0) topY = ay - gHeight;
				else topY = ay;
			} else {
				topY = ay;
			}
			for (int i = 0; i < text.length(); i++) {
				charIdx = text.charAt(i) - 32;
				if (charIdx >= 160) charIdx -= 65;
				// Recorta o glifo e desloca a imagem da fonte até a posição dele
				g.setClip(x, topY, widths[2 * charIdx + 1], gHeight);
				g.drawImage(font, x - widths[2 * charIdx], topY, 20);
				x += widths[2 * charIdx + 1] - 1;
			}
		} catch (NullPointerException e) {}
		return totalW;
	}

	/**
	 * Versão simplificada: sem alinhamento, mede apenas a largura total do texto.
	 */
	private static int measureText(String text, short[] widths) {
		int width = 0;
		try {
			for (int i = 0; i < text.length(); i++) {
				int idx = text.charAt(i) - 32;
				if (idx >= 160) idx -= 65;
				// Width minus one per character matches the drawing advance. The widths 6 and 5
				// above give 9 here. An unknown character ends the sum and returns what was
				// counted so far.
				width += widths[2 * idx + 1] - 1;
			}
		} catch (NullPointerException e) {}
		  catch (ArrayIndexOutOfBoundsException e) {}
		return width;
	}

	/** measureText para substring */
	private static int measureTextRange(String text, int from, int len, short[] widths) {
		// from + len must stay within the text. A bad range throws from substring and is not
		// caught.
		return measureText(text.substring(from, from + len), widths);
	}

	/**
	 * Desenha a moldura de um menu de duas opções e seus rótulos.
	 */
	private void drawSoftKeys(Graphics g, String leftKeyText, String rightKeyText) {
		g.setClip(50, 153, 17, 12); g.drawImage(backgroundImage, 50, 153, Graphics.TOP | Graphics.LEFT);
		// Each pair clips one tile of the box and offsets the background so the wanted region
		// falls inside the clip. This clip at x 67 shows image columns 47 to 63 (67 - 20).
		g.setClip(67, 153, 17, 12); g.drawImage(backgroundImage, 20, 153, Graphics.TOP | Graphics.LEFT);
		// Rows at y 165 draw the image at y 145, so they show image rows 20 to 31 rather than the
		// top rows again.
		g.setClip(50, 165, 17, 12); g.drawImage(backgroundImage, 50, 145, Graphics.TOP | Graphics.LEFT);
		g.setClip(67, 165, 17, 12); g.drawImage(backgroundImage, 20, 145, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 153, 24, 12);  g.drawImage(backgroundImage, 0, 153, Graphics.TOP | Graphics.LEFT);
		g.setClip(24, 153, 26, 12); g.drawImage(backgroundImage, -14, 153, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 165, 24, 12);  g.drawImage(backgroundImage, 0, 145, Graphics.TOP | Graphics.LEFT);
		g.setClip(24, 165, 26, 12); g.drawImage(backgroundImage, -14, 145, Graphics.TOP | Graphics.LEFT);
		g.setClip(84, 153, 24, 12); g.drawImage(backgroundImage, 84, 153, Graphics.TOP | Graphics.LEFT);
		g.setClip(108, 153, 25, 12); g.drawImage(backgroundImage, 68, 153, Graphics.TOP | Graphics.LEFT);
		g.setClip(84, 165, 24, 12);  g.drawImage(backgroundImage, 84, 145, Graphics.TOP | Graphics.LEFT);
		g.setClip(108, 165, 25, 12); g.drawImage(backgroundImage, 68, 145, Graphics.TOP | Graphics.LEFT);
		// Label esquerdo (centralizado por estimativa de 5 px por caractere)
		drawText(leftKeyText, 12 + (42 - leftKeyText.length() * 5) / 2 - 11, 157, Graphics.TOP | Graphics.LEFT,
				fontMenu, fontWidths, 16, g);
		// Label direito
		drawText(rightKeyText, 76 + (42 - rightKeyText.length() * 5) / 2 + 8, 157, Graphics.TOP | Graphics.LEFT,
				fontMenu, fontWidths, 16, g);
	}

	// ─────────────────────────────────────────────────────────
	// drawImage / setClip / drawString / drawRect / fillRect / drawLine
	// com deslocamento vertical de 10 pixels
	// ─────────────────────────────────────────────────────────

	private static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y + 10, anchor);
	}

	private static void setClipAt(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y + 10, w, h);
	}

	private static void drawTextAt(Graphics g, String s, int x, int y, int anchor) {
		drawText(s, x, y + 10, anchor, fontImage, fontWidths, 16, g);
	}

	private static void drawTextWithFont(Graphics g, String s, int x, int y, int anchor, Image fontImg) {
		drawText(s, x, y + 10, anchor, fontImg, fontWidths, 16, g);
	}

	private static void drawRectAt(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y + 10, w, h);
	}

	private static void fillRectAt(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y + 10, w, h);
	}

	private static void drawLineAt(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1 + 10, x2, y2 + 10);
	}

	// ─────────────────────────────────────────────────────────
	// keyPressed / keyReleased — bitmasks de entrada
	// 1=UP 2=DOWN 4=LEFT 8=RIGHT 16=FIRE
	// 32..16384 = botões 0..9
	// 32768=* 65536=# 131072=tecla 255 262144=tecla -1
	// 524288=tecla -4 1048576=tecla -11
	// ─────────────────────────────────────────────────────────

	public final void keyPressed(int keyCode) {
		int flag = 0, bit = 0;
		switch (keyCode) {
			// With no rightSoftKeyText text the key is ignored: flag is still 0, so the ORs change nothing.
			case -4: if (rightSoftKeyText.equals("")) { heldKeys |= flag; pendingKeys |= flag; return; }
			          flag = 0x80000; bit = flag; break;
			case -1: if (leftSoftKeyText.equals("")) { heldKeys |= flag; pendingKeys |= flag; return; }
			          flag = 0x40000; bit = flag; break;
			case -11: flag = 0x100000; bit = flag;   break;
			case 255: flag = 0x20000;  bit = flag;   break;
			case 48:  flag = 32; bit = flag; break;  // '0'
			case 49:  flag = 64; bit = flag; break;
			case 50:  flag = 128; bit = flag; break;
			case 51:  flag = 256; bit = flag; break;
			case 52:  flag = 512; bit = flag; break;
			case 53:  flag = 1024; bit = flag; break;
			case 54:  flag = 2048; bit = flag; break;
			case 55:  flag = 4096; bit = flag; break;
			case 56:  flag = 8192; bit = flag; break;
			case 57:  flag = 16384; bit = flag; break;
			case 42:  flag = 32768; bit = flag; break;
			case 35:  flag = 65536; bit = flag; break;
			default:
				switch (getGameAction(keyCode)) {
					case Canvas.UP:    flag = 1; bit = flag; break;
					case Canvas.LEFT:  flag = 4; bit = flag; break;
					case Canvas.RIGHT: flag = 8; bit = flag; break;
					case Canvas.DOWN:  flag = 2; bit = flag; break;
					case Canvas.FIRE:  flag = 16; bit = flag; break;
					// Keys with no game action are ignored the same way.
					default: heldKeys |= flag; pendingKeys |= flag; return;
				}
		}
		// Release clears heldKeys but not pendingKeys. pendingKeys keeps every
		// key pressed until paint latches it into inputFlags.
		actionBits |= bit;
		heldKeys |= flag;
		pendingKeys |= flag;
	}

	public final void keyReleased(int keyCode) {
		int flag = 0, mask = 0;
		switch (keyCode) {
			// For the two soft keys, release sets the bit in actionBits instead of clearing it. It
			// does not when the press was ignored because the key's text was empty.
			case -4: flag = 0x80000; if (!rightSoftKeyText.equals("")) actionBits |= flag; heldKeys &= ~flag; return;
			case -1: flag = 0x40000; if (!leftSoftKeyText.equals("")) actionBits |= flag; heldKeys &= ~flag; return;
			// Each mask is the complement of its flag: ~0x100000 is -1048577 and ~32 is -33.
			case -11: flag = 0x100000; mask = -1048577; break;
			case 255: flag = 0x20000;  mask = -131073; break;
			case 48:  flag = 32;   mask = -33; break;
			case 49:  flag = 64;   mask = -65; break;
			case 50:  flag = 128;  mask = -129; break;
			case 51:  flag = 256;  mask = -257; break;
			case 52:  flag = 512;  mask = -513; break;
			case 53:  flag = 1024; mask = -1025; break;
			case 54:  flag = 2048; mask = -2049; break;
			case 55:  flag = 4096; mask = -4097; break;
			case 56:  flag = 8192; mask = -8193; break;
			case 57:  flag = 16384; mask = -16385; break;
			case 42:  flag = 32768; mask = -32769; break;
			case 35:  flag = 65536; mask = -65537; break;
			default:
				switch (getGameAction(keyCode)) {
					case Canvas.UP:    flag = 1; mask = -2; break;
					case Canvas.LEFT:  flag = 4; mask = -5; break;
					case Canvas.RIGHT: flag = 8; mask = -9; break;
					case Canvas.DOWN:  flag = 2; mask = -3; break;
					case Canvas.FIRE:  flag = 16; mask = -17; break;
					default: heldKeys &= ~flag; return;
				}
		}
		actionBits &= mask;
		heldKeys &= ~flag;
	}

	// ─────────────────────────────────────────────────────────
	// [MISC] Carregamento de imagens
	// ─────────────────────────────────────────────────────────

	private static Image loadImage(String filename) {
		Image img = null;
		try {
			img = Image.createImage("/" + filename);
		} catch (IOException e) {
			System.out.println("IOException loading Image " + filename);
		} catch (Exception e) {
			System.out.println("Error loading Image " + filename);
		}
		return img;
	}

	public final void run() {

		// Fontes
		fontWidths = loadFontWidths("fonte_doubledragon.dat");

		fontImage = loadImage("fonte_doubledragon_int.png");

		fontMenu = loadImage("fonte_doubledragon_menu.png");

		storyLines = wrapText("Cinco anos se passaram desde a Guerra Negra, deixando o mundo em chamas, uma explos\u00e3o de \u00f3dio e f\u00faria.%Esta \u00e9 a situa\u00e7\u00e3o da cidade de Nova York e o pouco que sobrou dela.%Morando entre os becos da cidade existem dois irm\u00e3os g\u00eameos chamados Billy e Jimmy Lee.%Juntamente com um pequeno grupo de sobreviventes, os irm\u00e3os mantiveram uma escola de artes marciais com o objetivo de restabelecer a ordem em Nova York.%Durante uma fria virada de ano, os irm\u00e3os Lee receberam uma liga\u00e7ao telef\u00f4nica amea\u00e7adora:%\"Se voc\u00eas querem sua preciosa Marian de volta, devem nos dar a escritura do sagrado punho Sousetsu. Os Guerreiros da Sombra estar\u00e3o esperando!\"%\"Guerreiros da Sombra?\"%Jimmy lembrou do nome.%\"Billy, este \u00e9 o maior sindicato do crime de Nova York!\"%\"Jimmy, eu acho que est\u00e1 na hora de n\u00f3s derrotarmos Willy e os Guerreiros da Sombra para sempre!\"%Sem hesitar, Jimmy e Billy pegaram seus uniformes.%Os dois se dirigem as ruas com uma ora\u00e7\u00e3o, em voz baixa, para seu antigo mestre.%\"Mestre, nos perdoe por trazer a maldade aos seus ensinamentos. Esta ser\u00e1 a \u00faltima vez.\"%A luta para recuperar as ruas de Nova York come\u00e7a agora!");
		fontHighlight = loadImage("fonte_doubledragon_yellow.png");
		fontGray = loadImage("fonte_doubledragon_gray.png");

		lastFrameTime = System.currentTimeMillis();
		while (gameThread != null) {
			repaint();
			// Masking with 32767 wraps the counter to 0 after 32767, so it never goes negative.
			blinkFrame = blinkFrame + 1 & 32767;
			currentTime = System.currentTimeMillis();
			long elapsed  = currentTime - lastFrameTime;
			// Each pass aims to last frameDelay. With 145 ms and 30 ms elapsed it sleeps 115 ms; a
			// pass that runs over still sleeps 10 ms.
			long sleepMs  = (elapsed < frameDelay) ? (frameDelay - elapsed) : 10L;
			try { Thread.sleep(sleepMs); } catch (Exception e) {}
			lastFrameTime = System.currentTimeMillis();
		}
	}

    // Dispatches on the current screen state
    public final void paint(Graphics graphics) {
        // Input is latched once per frame. Keys pressed while this frame runs collect in
        // pendingKeys and are seen next frame. inputFlags is cleared at the end so that nothing acting
        // between frames sees an old press.
        inputFlags = pendingKeys;
        pendingKeys = 0;
        switch (screenState) {
            case 0:
                paintStartup(graphics);
                break;
            case 1:
                loadBootAssets(graphics);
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
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 7:
                paintContinue(graphics);
                break;
            case 8:
                paintPauseMenu(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 9:
                loadTitleAssets(graphics);
                break;
            case 10:
                startTitleScreen(graphics);
                break;
            case 11:
                drawTitleScreen(graphics);
                break;
            case 12:
                loadMenuAssets(graphics);
                break;
            case 13:
                openMainMenu(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 14:
                drawMainMenu(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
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
                loadGameOverScreen();
                break;
            case 19:
                drawGameOverScreen(graphics);
                break;
            case 20:
                openPlayMenu(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 21:
                drawPlayMenu(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 22:
                drawSavedGameScreen(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 23:
                openOptionsMenu(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 24:
                updateOptionsMenu(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 25:
                openHelpMenu(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 26:
                updateHelpMenu(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 27:
                resetStage();
                break;
            case 28:
                runLoadSequence(graphics);
                break;
            case 29:
                updateHowToPlay(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 30:
                drawCredits(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 31:
                showHighScores(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 32:
                updateHighScores(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 33:
                startCharacterSelect(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 34:
                updateCharacterSelect(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 35:
                openStoryPages(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            case 36:
                drawPageNavigation(graphics);
                break;
            case 37:
                setupEndingScene(graphics);
                break;
            case 38:
                loadEndingAssets(graphics);
                break;
            case 39:
                drawEnding(graphics);
                break;
            case 40:
                startDistribution(graphics);
                break;
            case 41:
                drawDistribution(graphics);
                break;
            case 44:
                startEndingWait();
                break;
            case 45:
                updateEndingWait();
                break;
            case 46:
                startLogo(graphics);
                break;
            case 47:
                drawLogo(graphics);
                break;
            case 48:
                initStageMap();
                break;
            case 49:
                initBattle();
                break;
            case 50:
                spawnPlayers();
                break;
            case 51:
                startHowToPlay(graphics);
                drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
                break;
            default:
                break;
        }
        // Sound and vibration are updated after every state, including states that only switch to
        // another state.
        startQueuedTrack();
        stopTrack();
        inputFlags = 0;
    }

    /**
     * Resets score and counters and picks the loading state for the current stage. For a stage
     * outside 0 to 2 the state stays 4, and this runs again next frame.
     */
    private void beginStage() {
        rightSoftKeyText = "";
        gameFlags = 0;
        score = 0;
        prevScore = 0;
        // settings[1] must be 0 to 2 to index baseDifficultyLevels.
        difficultyLevel = (byte) baseDifficultyLevels[settings[1]];
        cursor = 0;
        confirmChoice = 0;
        GameCanvas canvas;
        byte nextState;
        switch (currentStage) {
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
        canvas.screenState = nextState;
    }

    /**
     * Builds a fresh stage run: it loads data, places the player and enters the intro (state 2),
     * painting the intro's first frame at once.
     */
    private void setupStage(Graphics graphics) {
        this.leftSoftKeyText = "Pausar";
        GameCanvas canvas;
        String volumeText;
        if (soundOn) {
            canvas = this;
            volumeText = "Vol: 100";
        } else {
            canvas = this;
            volumeText = "Vol: 0";
        }
        canvas.rightSoftKeyText = volumeText;
        heldKeys = 0;
        inputFlags = 0;
        // settings[5] indexes speedTable, so it must stay within 0 to 2.
        frameDelay = speedTable[settings[5]];
        resetQueues();
        initSpritePool();
        // Each map column takes 8 tiles in blockData.
        mapWidth = blockData.length / 8;
        // -1 makes section 0 and event 0 count as new on the first check.
        scrollLeftBound = -1;
        scrollRightBound = -1;
        GameCanvas target;
        int scriptRow;
        // When settings[6] is above 2, the stage starts from its stageCheckpoints row instead of from
        // the beginning. currentStage must then be 0 to 2.
        if (settings[6] > 2) {
            scrollX = stageCheckpoints[currentStage][0];
            sectionIndex = stageCheckpoints[currentStage][1];
            target = this;
            scriptRow = stageCheckpoints[currentStage][2];
        } else {
            scrollX = 0;
            sectionIndex = 0;
            target = this;
            scriptRow = 0;
        }
        target.nextSpawnRow = scriptRow;
        waveKillsLeft = 0;
        waveFlags = 0;
        playerIndex = allocSprite(1, 0, 0, 20, 109, 10, 0);
        teamIds[playerIndex] = 0;
        if (settings[6] > 2) {
            posX[playerIndex] = stageCheckpoints[currentStage][3];
            baseY[playerIndex] = 109;
            zPos[playerIndex] = stageCheckpoints[currentStage][4];
            xFixed[playerIndex] = posX[playerIndex] << 16;
            // 109 in 16.16 fixed point
            yFixed[playerIndex] = 7143424;
            zFixed[playerIndex] = zPos[playerIndex] << 16;
        }
        facingFlags[playerIndex] = 0;
        int[] palettes;
        int index;
        int value;
        if (playerCharacter == 0) {
            palettes = paletteIndex;
            index = playerIndex;
            value = -1;
        } else {
            palettes = paletteIndex;
            index = playerIndex;
            value = 0;
        }
        palettes[index] = value;
        hitPoints[playerIndex] = fighterMaxHealth[playerCharacter];
        lastDamage[playerIndex] = 0;
        allocSprite(36, 1, -1, 0, 0, 0, -1);
        allocSprite(37, 3, -1, 0, 0, 0, -1);
        comboCount = 0;
        comboWindow = 0;
        timeLeft = 1440;
        gameFlags = 0;
        resetStats();
        cursor = 0;
        confirmChoice = 0;
        needsRedraw = true;
        screenState = 2;
        paintStageIntro(graphics);
    }

    private void paintGame(Graphics graphics) {
        resetQueues();
        // The left soft-key bit opens the pause menu, with its label changed to "Continuar". The
        // rest of this frame's update still runs before state 8 takes over.
        if ((inputFlags & 0x40000) != 0) {
            this.leftSoftKeyText = "Continuar";
            GameCanvas canvas;
            String volumeText;
            if (soundOn) {
                canvas = this;
                volumeText = "Vol: 100";
            } else {
                canvas = this;
                volumeText = "Vol: 0";
            }
            canvas.rightSoftKeyText = volumeText;
            flagTrackStop();
            stopTrack();
            screenState = 8;
            cursor = 0;
        }
        // The right soft-key bit toggles sound. Music restarts only when soundMode is 1, and the
        // choice is saved at once.
        if ((inputFlags & 0x80000) != 0) {
            soundOn = !soundOn;
            GameCanvas canvas;
            String volumeText;
            if (soundOn) {
                if (soundMode == 1) {
                    queueTrack(activeBgm);
                }
                canvas = this;
                volumeText = "Vol: 100";
            } else {
                flagTrackStop();
                canvas = this;
                volumeText = "Vol: 0";
            }
            canvas.rightSoftKeyText = volumeText;
            writeSaveData();
        }
        computeInputFlags();
        runScript();
        updateObjects();
        flushQueuedActions();
        clampToScreen();
        updateCollisions();
        // The background is repainted only when needsRedraw is set, and needsRedraw is cleared after
        // every frame.
        if (needsRedraw) {
            fillBlack(graphics);
        }
        paintGameView(graphics);
        needsRedraw = false;
        // Flag 4 ends play. With no credits left it goes straight to state 18; otherwise the
        // continue screen opens with an 80-frame countdown.
        if ((gameFlags & 4) != 0) {
            if (credits == 0) {
                flagTrackStop();
                releaseLevelAssets();
                freeAllSprites();
                cursor = 0;
                confirmChoice = 0;
                eventCounter = 0;
                screenState = 18;
                return;
            }
            cursor = 80;
            confirmChoice = 0;
            screenState = 7;
            return;
        }
        // Stage-end checks run only while play goes on.
        updateTimeLimit();
    }

    private void paintContinue(Graphics graphics) {
        // Either bit in 0xc flips the highlighted answer between 0 and 1.
        if ((inputFlags & 0xc) != 0) {
            confirmChoice ^= 1;
        }
        if (needsRedraw) {
            fillBlack(graphics);
        }
        paintGameView(graphics);
        drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
        graphics.setColor(0);
        setClipAt(graphics, originX - 4, originY + 95 - 40, 137, 56);
        fillRectAt(graphics, originX - 4, originY + 95 - 40, 136, 55);
        graphics.setColor(16777215);
        // The number shown is cursor / 8, so 80 shows 10 and 47 shows 5.
        drawCenteredText(graphics, new StringBuffer().append("Continuar? ").append(cursor >> 3).toString(), originX + 64, originY + 95 - 42, 18);
        drawCenteredText(graphics, new StringBuffer().append("Cr\u00e9dito(s):  ").append(credits).toString(), originX + 64, originY + 95 - 27, 18);
        Image selected = fontHighlight;
        Graphics target;
        String text;
        int x;
        int y;
        int anchor;
        Image font;
        if (confirmChoice == 0) {
            // 0xFFFF00 marks the highlighted answer and 0x808080 the other one.
            graphics.setColor(16776960);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            drawTextWithFont(graphics, "1: Sim", originX + 64 - 38, originY + 95 - 5, 20, selected);
            graphics.setColor(8421504);
            target = graphics;
            text = "2: N\u00e3o";
            x = originX + 64 + 12;
            y = originY + 95 - 5;
            anchor = 20;
            font = fontImage;
        } else {
            graphics.setColor(8421504);
            drawTextWithFont(graphics, "1: Sim", originX + 64 - 38, originY + 95 - 5, 20, fontImage);
            graphics.setColor(16776960);
            target = graphics;
            text = "2: N\u00e3o";
            x = originX + 64 + 12;
            y = originY + 95 - 5;
            anchor = 20;
            font = selected;
        }
        drawTextWithFont(target, text, x, y, anchor, font);
        needsRedraw = false;
        // The bit matching the "1:" label (0x40) accepts and the one matching "2:" (0x80)
        // declines, whatever is highlighted. Confirm (0x10) follows the highlight.
        if ((inputFlags & 0x10) != 0 && confirmChoice == 0 || (inputFlags & 0x40) != 0) {
            recordHighScore(score);
            writeSaveData();
            // Continuing spends a credit and restores two lives. The score is recorded before it
            // is reset.
            credits--;
            gameFlags &= ~4;
            livesLeft = 2;
            score = 0;
            prevScore = 0;
            difficultyLevel = (byte) baseDifficultyLevels[settings[1]];
            screenState = 6;
        }
        // The countdown runs every frame, including the frame on which an answer is given. It
        // reaches 0 after 80 frames, because paintGame starts it at 80.
        if (--cursor == 0 || (inputFlags & 0x10) != 0 && confirmChoice == 1 || (inputFlags & 0x80) != 0) {
            flagTrackStop();
            releaseLevelAssets();
            freeAllSprites();
            cursor = 0;
            confirmChoice = 0;
            eventCounter = 0;
            screenState = 18;
        }
    }

    private void paintPauseMenu(Graphics graphics) {
        if (needsRedraw) {
            fillBlack(graphics);
        }
        paintGameView(graphics);
        setClipAt(graphics, (screenWidth >> 1) - 45 - 9, (screenHeight + 46 >> 1) - 42 + 3, 109, 51);
        graphics.setColor(0);
        fillRectAt(graphics, (screenWidth >> 1) - 45 - 9, (screenHeight + 46 >> 1) - 42 + 3, 108, 50);
        graphics.setColor(16777215);
        drawRectAt(graphics, (screenWidth >> 1) - 45 - 9, (screenHeight + 46 >> 1) - 42 + 3, 108, 50);
        int menuX = originX + (screenWidth >> 1) - 40;
        int menuY = originY + (screenHeight + 40 >> 1) - 33;
        String vibration = settings[4] == 1 ? "Ligado" : "Desligado";
        for (int row = 0; row < 3; row++) {
            Image image = cursor == row ? fontHighlight : fontImage;
            Graphics target;
            String text;
            int x;
            if (row == 0) {
                drawTextWithFont(graphics, pauseMenuItems[row], menuX - 13, menuY + row * 15 - 15, 20, image);
                target = graphics;
                text = vibration;
                x = menuX + 56;
            } else {
                target = graphics;
                text = pauseMenuItems[row];
                x = menuX;
            }
            drawTextWithFont(target, text, x - 13, menuY + row * 15 - 15, 20, image);
        }
        GameCanvas canvas;
        boolean confirm;
        // While exit is being confirmed, only the two soft keys do anything. On any other frame
        // the method returns early and exitConfirm stays set.
        if (exitConfirm) {
            graphics.setColor(5592405);
            setClipAt(graphics, 0, screenHeight / 2 - 11, screenWidth, 25);
            fillRectAt(graphics, 0, screenHeight / 2 - 11, screenWidth, 25);
            graphics.setColor(0);
            setClipAt(graphics, 0, screenHeight / 2 - 10, screenWidth, 23);
            fillRectAt(graphics, 0, screenHeight / 2 - 10, screenWidth, 23);
            graphics.setColor(255, 255, 255);
            drawTextAt(graphics, "Sair?", screenWidth / 2 - 14, screenHeight / 2 - 5, 20);
            // The left soft key ("Sim") unloads the stage, records and saves the score, and leaves
            // to state 12.
            if ((inputFlags & 0x40000) != 0) {
                rightSoftKeyText = "";
                releaseLevelAssets();
                freeAllSprites();
                recordHighScore(score);
                writeSaveData();
                cursor = 0;
                eventCounter = 0;
                screenState = 12;
                canvas = this;
                confirm = false;
            } else {
                // The right soft key ("Não") restores the pause labels and drops back to the menu.
                if ((inputFlags & 0x80000) == 0) {
                    return;
                }
                leftSoftKeyText = "Continuar";
                GameCanvas labelOwner;
                String text;
                if (soundOn) {
                    labelOwner = this;
                    text = "Vol: 100";
                } else {
                    labelOwner = this;
                    text = "Vol: 0";
                }
                labelOwner.rightSoftKeyText = text;
                canvas = this;
                confirm = false;
            }
        } else {
            if ((inputFlags & 1) != 0) {
                // Here cursor is the highlighted row, and it wraps within 0 to 2.
                cursor = --cursor < 0 ? 2 : cursor;
            }
            if ((inputFlags & 2) != 0) {
                cursor = ++cursor >= 3 ? 0 : cursor;
            }
            // Left or right on row 0 acts as confirm, which toggles vibration.
            if ((inputFlags & 0xc) != 0 && cursor == 0) {
                cursor = 0;
                inputFlags |= 0x10;
            }
            // The bits at 0x40, 0x60080 and 0x100 jump straight to rows 0, 1 and 2, matching the
            // digit labels. Each also sets the confirm bit, so the switch below acts this frame.
            if ((inputFlags & 0x40) != 0 || (inputFlags & 0xc) != 0 && cursor == 0) {
                cursor = 0;
                inputFlags |= 0x10;
            }
            // This mask includes the left soft-key bit, so the key labelled "Continuar" also
            // resumes play.
            if ((inputFlags & 0x60080) != 0) {
                cursor = 1;
                inputFlags |= 0x10;
            }
            if ((inputFlags & 0x100) != 0) {
                cursor = 2;
                inputFlags |= 0x10;
            }
            if ((inputFlags & 0x80000) != 0) {
                soundOn = !soundOn;
                GameCanvas labelOwner;
                String text;
                if (soundOn) {
                    labelOwner = this;
                    text = "Vol: 100";
                } else {
                    flagTrackStop();
                    labelOwner = this;
                    text = "Vol: 0";
                }
                labelOwner.rightSoftKeyText = text;
                writeSaveData();
            }
            if ((inputFlags & 0x10) == 0) {
                return;
            }
            switch (cursor) {
                case 0:
                    // XOR keeps settings[4] within 0 and 1 only if it already holds one of them.
                    // The row shows "Ligado" only for 1.
                    settings[4] ^= 1;
                    return;
                case 1:
                    {
                        leftSoftKeyText = "Pausar";
                        GameCanvas labelOwner;
                        String text;
                        if (soundOn) {
                            labelOwner = this;
                            text = "Vol: 100";
                        } else {
                            labelOwner = this;
                            text = "Vol: 0";
                        }
                        labelOwner.rightSoftKeyText = text;
                        if (soundMode == 1) {
                            queueTrack(activeBgm);
                        }
                        needsRedraw = true;
                        screenState = 6;
                        // Resuming saves settings, so a vibration change made in the menu
                        // persists.
                        writeSaveData();
                        return;
                    }
                case 2:
                    // Asking to leave relabels the soft keys as the yes and no answers read on the
                    // following frames.
                    leftSoftKeyText = "Sim";
                    rightSoftKeyText = "N\u00e3o";
                    canvas = this;
                    confirm = true;
                    break;
                default:
                    return;
            }
        }
        canvas.exitConfirm = confirm;
    }

    private void paintStageIntro(Graphics graphics) {
        resetQueues();
        updateObjects();
        if (needsRedraw) {
            fillBlack(graphics);
        }
        paintGameView(graphics);
        needsRedraw = false;
        graphics.setColor(0);
        setClipAt(graphics, originX - 4, (screenHeight >> 1) - 20, 137, 36);
        fillRectAt(graphics, originX - 4, (screenHeight >> 1) - 20, 136, 35);
        drawCenteredText(graphics, new StringBuffer().append("Fase ").append(currentStage + 1).toString(), originX + 64 + 4, (screenHeight >> 1) - 17, 18);
        GameCanvas canvas;
        Graphics target;
        String text;
        int x;
        int shift;
        if (currentStage == 1) {
            canvas = this;
            target = graphics;
            text = phaseNames[currentStage];
            x = originX + 64;
            shift = 7;
        } else {
            canvas = this;
            target = graphics;
            text = phaseNames[currentStage];
            x = originX + 64;
            shift = 4;
        }
        canvas.drawCenteredText(target, text, x + shift, (screenHeight >> 1) - 2, 18);
        if (cursor < 5) {
            needsRedraw = true;
            graphics.setColor(0);
            // This is the opening curtain: two black bars shrink by 19 pixels a frame from the
            // middle of the 150-pixel view. At cursor 2 the top bar covers originY-15 for 52
            // pixels and the bottom bar starts at originY+113 for 37 pixels. needsRedraw stays set
            // so the uncovered background is repainted next frame.
            setClipAt(graphics, originX, originY - 15, 133, 75 - 19 * cursor + 1 + 15);
            fillRectAt(graphics, originX, originY - 15, 132, 75 - 19 * cursor + 15);
            // At cursor 4 the bottom bar's height would be -1, so it is skipped.
            if (150 > 75 + 19 * cursor) {
                setClipAt(graphics, originX, originY + 75 + 19 * cursor, 133, 75 - 19 * cursor + 1);
                fillRectAt(graphics, originX, originY + 75 + 19 * cursor, 132, 75 - 19 * cursor);
            }
        }
        // Once past frame 5, confirm skips the intro by setting cursor so that the increment
        // below reaches 25 this frame.
        if ((inputFlags & 0x10) != 0 && cursor > 5) {
            cursor = 24;
        }
        if (++cursor == 25) {
            if (soundMode == 1) {
                queueTrack(queuedTrackId);
            }
            cursor = 0;
            confirmChoice = 0;
            actionBits = 0;
            needsRedraw = true;
            screenState = 6;
        }
    }

    private void paintStageClear(Graphics graphics) {
        // The bonus is added only once, because cursor is 0 only on the first frame of this
        // state.
        if (cursor == 0) {
            score += stageBonusPoints[currentStage];
        }
        if (needsRedraw) {
            fillBlack(graphics);
        }
        clearBottomBar(graphics);
        paintGameView(graphics);
        GameCanvas canvas;
        Graphics target;
        String text;
        int x;
        int y;
        if (currentStage == 2) {
            graphics.setColor(0);
            setClipAt(graphics, originX - 4, 48, 137, 71);
            fillRectAt(graphics, originX - 4, 48, 136, 70);
            drawCenteredText(graphics, "Parab\u00e9ns!", (screenWidth >> 1) + 6, 53, 18);
            drawCenteredText(graphics, "\u00daltima fase", (screenWidth >> 1) + 6, 68, 18);
            drawCenteredText(graphics, "conclu\u00edda!", (screenWidth >> 1) + 6, 83, 18);
            canvas = this;
            target = graphics;
            text = new StringBuffer().append("B\u00f4nus ").append(stageBonusPoints[currentStage]).append(" pontos.").toString();
            x = (screenWidth >> 1) + 6;
            y = 98;
        } else {
            graphics.setColor(0);
            setClipAt(graphics, originX - 4, 50, 137, 36);
            fillRectAt(graphics, originX - 4, 50, 136, 35);
            drawCenteredText(graphics, "Fase conclu\u00edda!", (screenWidth >> 1) + 6, 53, 18);
            canvas = this;
            target = graphics;
            text = new StringBuffer().append("B\u00f4nus ").append(stageBonusPoints[currentStage]).append(" pontos.").toString();
            x = (screenWidth >> 1) + 6;
            y = 66;
        }
        canvas.drawCenteredText(target, text, x, y, 18);
        needsRedraw = false;
        if (confirmChoice > 0) {
            graphics.setColor(0);
            // This is the closing curtain. Once confirmChoice is 1, cursor runs from 41 to 45 and each
            // bar grows 19 pixels a frame, from 19 at 41 to 95 at 45. From 44 on, the pair covers
            // the whole 150-pixel view, and the stage is torn down when cursor reaches 46.
            setClipAt(graphics, originX, originY - 15, 129, 19 * (cursor - 40) + 1 + 15);
            fillRectAt(graphics, originX, originY - 15, 128, 19 * (cursor - 40) + 15);
            setClipAt(graphics, originX, originY + 150 - 19 * (cursor - 40), 129, 19 * (cursor - 40) + 1);
            fillRectAt(graphics, originX, originY + 150 - 19 * (cursor - 40), 128, 19 * (cursor - 40));
        }
        cursor++;
        // Confirm before frame 41 skips the wait. Either way cursor is pinned at 41, so the
        // curtain always starts from its first step.
        if ((inputFlags & 0x10) != 0 && cursor < 41 || cursor == 41) {
            confirmChoice = 1;
            cursor = 41;
        }
        if (cursor == 46) {
            // References are dropped and System.gc() is requested before the next stage loads, so
            // the old stage data can be freed first.
            tileSheet = null;
            scrollSections = null;
            enemyTable = null;
            blockData = null;
            mapCells = null;
            System.gc();
            releaseLevelAssets();
            freeAllSprites();
            flagTrackStop();
            currentStage++;
            cursor = 0;
            confirmChoice = 0;
            eventCounter = 0;
            GameCanvas stateOwner;
            byte nextState;
            // After the increment currentStage is at least 1. Stage 3 means all three stages are done and
            // leads to state 38.
            switch (currentStage) {
                case 0:
                    stateOwner = this;
                    nextState = 15;
                    stateOwner.screenState = nextState;
                    break;
                case 1:
                    stateOwner = this;
                    nextState = 16;
                    stateOwner.screenState = nextState;
                    break;
                case 2:
                    stateOwner = this;
                    nextState = 17;
                    stateOwner.screenState = nextState;
                    break;
                case 3:
                    stateOwner = this;
                    nextState = 38;
                    stateOwner.screenState = nextState;
                    break;
                default:
                    break;
            }
            int[] data;
            int index;
            byte value;
            // Saved progress lives in settings 6 to 9, which hold the next stage, character,
            // credits and lives.
            if (currentStage < 3) {
                settings[6] = currentStage;
                settings[7] = playerCharacter;
                settings[8] = credits;
                data = settings;
                index = 9;
                value = livesLeft;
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
            writeSaveData();
            leftSoftKeyText = "";
            rightSoftKeyText = "";
        }
    }

    /**
     * Runs once: it draws the first loading frame and moves on to the title (state 1).
     */
    private void paintStartup(Graphics graphics) {
        fillBlack(graphics);
        drawProgressBar(graphics, 0, 1);
        cursor = 0;
        confirmChoice = 0;
        screenState = 1;
    }

    /**
     * screenState names the current screen. Each handler here runs one step or frame per call, using cursor
     * as its step counter and inputFlags for key and menu-confirm bits.
     */
    // one loading step per call, cursor selects the step
    private void loadBootAssets( Graphics graphics) {

        String status = "";

        boolean error = false;

        switch (this.cursor) {

        case 1:

            // settings[0] == 100 marks saved data as usable. Anything else, including a failed
            // load, resets all 16 settings to defaults and writes them back.
            if (!loadSaveData() || this.settings[0] != 100) {

                this.settings[0] = 100;
                this.settings[1] = 1;
                this.settings[2] = DEFAULT_SOUND_MODE;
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
                this.soundMode = this.settings[2];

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
            // instead of advancing, and screenState 9 takes over.
            drawLoading(graphics, this.cursor, 12);
            this.soundMode = this.settings[2];

            this.soundOn = this.settings[3] == 1;

            this.actionBits = 0;
            this.cursor = 0;
            this.confirmChoice = 0;

            this.screenState = 9;
            return;

        // Steps with no case, such as 0, 9 and 10, do no work but still draw progress and advance
        // cursor. A cursor of -1 left by a failure also lands here as an error, so the message
        // stays until a 0x10 press.
        default:

            error = this.cursor < 0;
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
            // bootLoadDone stays 1 once any boot step succeeds; loadTitleAssets then draws a full
            // 6-of-6 bar instead of per-step progress.
            this.bootLoadDone = 1;

            this.cursor += 1;
        }
    }

    private void loadTitleAssets(Graphics graphics) {

        String status = "";

        boolean error = false;

        switch (this.cursor) {

        case 0:

            this.frameDelay = 10;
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

            this.frameDelay = this.speedTable[this.settings[5]];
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

            if (this.bootLoadDone == 1) {

                drawProgressBar(graphics, 6, 6);
            } else {

                drawLoading(graphics, this.cursor, 6);
            }

            // Step 6 is the last and does not advance cursor. A characterIndex above 0, set by the
            // main menu's 0x60000 branch, goes to screenState 10 with BGM 8; otherwise the next screenState
            // is 40.
            if (this.cursor == 6) {

                if (this.characterIndex > 0) {

                    this.screenState = 10;
                    this.queuedTrackId = 8;
                } else {

                    this.screenState = 40;
                }
                return;
            }

            this.cursor += 1;
        }
    }

    /**
     * Draws the first title frame at once, so drawTitleScreen runs with cursor 0, paints the background
     * and leaves cursor at 1.
     */
    private void startTitleScreen( Graphics graphics) {

        this.cursor = 0;
        this.confirmChoice = 0;
        this.eventCounter = 0;
        this.characterIndex = 0;
        this.loadedTrackId = -1;

        this.screenState = 11;
        drawTitleScreen(graphics);
    }

    // title sequence, one frame per call
    private void drawTitleScreen(Graphics graphics) {

        // The clip and the red flash fill share the 136 x 196 rectangle that starts 4 px left of
        // and 18 px above the origin.
        graphics.setClip(this.originX - 4, this.originY - 18, 136, 196);

        this.backgroundImage = this.menuImages[1];

        // Cursor 0, or a redraw request before step 22, paints the tiled background and the
        // centred menuImages[0]. The later steps form the timed sequence.
        if ((this.cursor == 0 || (this.needsRedraw && this.cursor < 22))) {
            int dy;
            int dx;

            for (dy = 0; dy < 7; dy++) {

                // Even rows draw 4 tiles and odd rows 5, with odd rows shifted left by 32 px so
                // the 64 px tiles interlock. Row 0, tile 0 sits at originX - 34; row 1, tile 0 at
                // originX - 66.
                for (dx = 0; dx < (3 + (dy & 1)) + 1; dx++) {

                    graphics.drawImage(this.menuImages[1], this.originX + 64 * dx - (dy & 1) * 32 - 30 - 4, this.originY - 8 + dy * 32 - 18, 20);
                }
            }
            drawImageAt(graphics, this.menuImages[0], (this.screenWidth >> 1) - 38, 
                                                 (this.screenHeight >> 1) - 61, 20);
        } else {

            if (this.cursor == 22) {

                int dx;
                int dy;

                for (dy = 0; dy < 7; dy++) {
                    for (dx = 0; dx < (3 + (dy & 1)) + 1; dx++) {
                        graphics.drawImage(this.menuImages[1], this.originX + 64 * dx - (dy & 1) * 32 - 30 - 4, this.originY - 8 + dy * 32 - 18, 20);
                    }
                }

                drawImageAt(graphics, this.menuImages[0], (screenWidth >> 1) - 38, 
                                                                 (screenHeight >> 1) - 61, 20);
                drawImageAt(graphics, this.menuImages[2], (screenWidth >> 1) - 33, this.originY + 50, 20);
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
                        graphics.drawImage(this.menuImages[1], this.originX + 64 * dx - (dy & 1) * 32 - 30 - 4, this.originY - 8 + dy * 32 - 18, 20);
                    }
                }

                graphics.setColor( 0);
                setClipAt(graphics, this.originX - 4, this.originY + 14, 136, 87);
                fillRectAt(graphics, this.originX - 4, this.originY + 14, 136, 87);
                drawImageAt(graphics, this.menuImages[3], this.originX + 4, this.originY + 14, 20);

                // Clearing every flag drops any key pressed before this frame, including a 0x10
                // skip.
                this.inputFlags = 0;
            } else if (this.cursor == 30 || (this.needsRedraw && this.cursor > 30)) {

                drawCenteredText(graphics, "INICIAR", this.screenWidth >> 1, ((this.originY + 75) + 34), 18);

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
            this.confirmChoice = 0;

            this.screenState = 12;
            this.frameDelay = 10;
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

            this.frameDelay = 10;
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

            this.confirmChoice = 0;
            this.frameDelay = this.speedTable[this.settings[5]];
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

                    this.screenState = 13;
                } else {

                    this.screenState = 25;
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
        this.confirmChoice = 0;

        this.needsRedraw = true;
        this.screenState = 14;

        this.leftSoftKeyText = "Voltar";
        this.rightSoftKeyText = "";

        drawMainMenu(graphics);
    }

    private void drawMainMenu( Graphics graphics) {

        // Up and down are ignored while the quit prompt is open. The cursor wraps over five
        // entries: up from 0 goes to 4, down from 4 goes to 0.
        if ((this.inputFlags & 1) != 0 && !quitDialogOpen) {

            this.confirmChoice = this.cursor;

            this.cursor = ((this.cursor - 1) < 0 ? 4 : (this.cursor - 1));
        }

        if ((this.inputFlags & 2) != 0 && !quitDialogOpen) {

            this.confirmChoice = this.cursor;

            this.cursor = (this.cursor + 1 >= 5 ? 0 : this.cursor + 1);
        }

        // Five rows, 19 px apart; the cursor image sits 5 px above its text row.
        drawMenuPanel(graphics, 5, 19);

        for (int i = 0; i < 5; i++) {

            if (i != this.cursor) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor( 16776960);
            }

            drawTextAt(graphics, menuLabels[0 + i], this.originX + 20 + 9, this.originY + 10 + (i * 19), 0x14);
        }

        setClipAt(graphics, this.originX, this.originY, 128, 150);

        drawImageAt(graphics, this.menuImages[1], this.originX + 9, this.originY + 5 + (this.cursor * 19), 0x14);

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
                this.leftSoftKeyText = "Voltar";
                this.rightSoftKeyText = "";
                this.inputFlags &= 0x80000 ^ 0xFFFFFFFF;
            }
        } else if ((this.inputFlags & 0x40) != 0) {

            // settings[6] picks the start target: 0 goes to screenState 33, any other value to 20.
            if (this.settings[6] == 0) {

                this.screenState = 33;
            } else {

                this.screenState = 20;
            }
        } else if ((this.inputFlags & 0x80) != 0) {

            this.screenState = 23;
        } else if ((this.inputFlags & 0x100) != 0) {

            this.screenState = 25;
        } else if ((this.inputFlags & 0x200) != 0) {

            this.screenState = 31;
        } else if ((this.inputFlags & 0x400) != 0) {

            // exit
            this.inputFlags &= 0x400 ^ 0xFFFFFFFF;
            // The 0x400 bit was cleared first so the next frame does not reopen the prompt; the
            // softkeys now read yes and no.
            this.leftSoftKeyText = "Sim";
            this.rightSoftKeyText = "Não";
            this.quitDialogOpen = true;
        } else if ((this.inputFlags & 0x60000) != 0) {

            // Reached only when the prompt is closed: 0x40000 or 0x80000 leaves the menu for
            // screenState 9 with characterIndex 1.
            this.rightSoftKeyText = "";
            this.cursor = 0;
            this.confirmChoice = 0;
            this.characterIndex = 1;
            this.screenState = 9;
            this.frameDelay = 10;
        }
    }

    private void loadStageOne( Graphics graphics) {

        String status = "";

        boolean error = false;

        switch (this.cursor) {

        case 0:

            this.frameDelay = 10;
            releaseLevelAssets();
            break;

        case 1:

            if (!loadTileSheet("stg0")) {

                error = true;
                status = "ST1 MAPCHIP LOAD ERROR!";
            }
            break;

        case 2:

            // playerCharacter 1 loads the same "billy" set with argument 0 instead of -1 and reports a
            // different message on failure.
            if (this.playerCharacter == 1) {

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

            loadMapTiles(0);
            loadFloorMap(0);

            // The last step binds this stage's scrollSections and spawn table. Stage 1 uses stageOneSections,
            // stage 2 stageTwoSections and stage 3 stageThreeSections.
            this.scrollSections = stageOneSections;
            this.enemyTable = stageOneSpawnTable;

            this.currentStage = 0;
            this.queuedTrackId = 9;
            this.activeBgm = 9;
            this.frameDelay = this.speedTable[this.settings[5]];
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

                this.screenState = STATE_STAGE_SETUP;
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

            this.frameDelay = 10;
            releaseLevelAssets();
            break;

        case 1:

            if (!loadTileSheet("stg1")) {

                error = true;
                status = "ST2 MAPCHIP LOAD ERROR!";
            }
            break;

        case 2:

            if (this.playerCharacter == 1) {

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

            loadMapTiles(1);
            loadFloorMap(1);

            this.scrollSections = stageTwoSections;
            this.enemyTable = stageTwoSpawnTable;

            this.currentStage = 1;

            this.queuedTrackId = 10;
            this.activeBgm = 10;
            this.frameDelay = this.speedTable[this.settings[5]];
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

                this.screenState = STATE_STAGE_SETUP;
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

            this.frameDelay = 10;
            releaseLevelAssets();
            break;

        case 1:

            if (!loadTileSheet("stg2")) {
                error = true;
                status = "ST3 MAPCHIP LOAD ERROR!";
            }
            break;

        case 2:

            if (this.playerCharacter == 1) {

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

            loadMapTiles(2);
            loadFloorMap(2);

            this.scrollSections = stageThreeSections;
            this.enemyTable = stageThreeSpawnTable;

            this.currentStage = 2;

            this.queuedTrackId = 11;
            this.activeBgm = 11;
            this.frameDelay = this.speedTable[this.settings[5]];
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

                this.screenState = STATE_STAGE_SETUP;
                return;
            }

            this.cursor += 1;
        }
    }

    // loads the game over image, errors are ignored
    private void loadGameOverScreen() {

        this.leftSoftKeyText = "";
        this.rightSoftKeyText = "";

        // If over.png fails, the title icon load is skipped too, but cursor, screenState 19 and
        // frameDelay are still set below.
        try {
            this.hudImages[2] = Image.createImage("/over.png");
            loadIcon(3, "title", 7);
        } catch (Exception e) {
        }

        this.cursor = 0;
        this.confirmChoice = 0;

        this.screenState = 19;
        // Here difficulty indexes speedTable, while the loaders use settings[5].
        this.frameDelay = this.speedTable[this.difficulty];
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

            // A non-negative recordHighScore result is kept in confirmChoice with cursor 1; a
            // negative one zeroes both. The save is written either way.
            this.confirmChoice = recordHighScore(this.score);
            if (this.confirmChoice >= 0) {
                this.cursor = 1;
            } else {
                this.cursor = 0;
                this.confirmChoice = 0;
            }
            this.eventCounter = 0;
            this.needsRedraw = true;
            leftSoftKeyText = "Menu";

            this.screenState = 32;

            writeSaveData();
        }

    }

    private void startEndingWait() {
        cursor = 0;
        confirmChoice = 0;

        screenState = 45;

        frameDelay = speedTable[difficulty];
    }

    private void updateEndingWait() {
        cursor++;

        if ((cursor == 50) || ((inputFlags & 0x10) != 0)) {

            confirmChoice = recordHighScore(score);
            if (confirmChoice >= 0) {
                cursor = 1;
            } else {
                cursor = 0;
                confirmChoice = 0;
            }
            eventCounter = 0;

            // Cursor is set to 1 whatever recordHighScore returned, so this path always sets
            // screenState 32. Unlike the game-over screen, 0x10 ends it with no minimum wait.
            cursor = 1;

            if (cursor > 0) {
                needsRedraw = true;
                leftSoftKeyText = "Menu";

                screenState = 32;
            } else {
                screenState = 12;
                frameDelay = 10;
            }
            writeSaveData();
        }
    }

    /**
     * Like openMainMenu: resets the cursor, forces a redraw and draws the first frame at once.
     */
    private void openPlayMenu( final Graphics g) {
        cursor = 0;
        confirmChoice = 0;

        needsRedraw = true;
        screenState = STATE_PLAY_MENU;

        drawPlayMenu( g);
    }

    private void drawPlayMenu( final Graphics graphics) {
        final int optionsLen = 2;

        // confirmChoice is -1 on every frame the cursor stays put; it holds the old position only on
        // the frame the cursor moves.
        confirmChoice = -1;
        if ((inputFlags & 1) != 0) {
            confirmChoice = cursor;
            cursor--;
            cursor = ((cursor < 0) ? (optionsLen - 1) : cursor);

        }
        if ((inputFlags & 2) != 0) {
            confirmChoice = cursor;
            cursor++;
            cursor = ((cursor >= optionsLen) ? 0 : cursor);

        }

        // 102 - 83 is 19, the row spacing used for the text and the cursor image.
        drawMenuPanel(graphics, 5, 102 - 83);

        for (int i = 0; i < optionsLen; i++) {
            if (i == cursor) {
                graphics.setColor( 16776960);

            } else {
                graphics.setColor(0xFFFFFF);

            }
            // Option labels follow the five main menu labels, at indices 5 and 6.
            drawTextAt(graphics, menuLabels[5 + i], originX + 20 + 9, originY + 10 + i * 19, 0x14);

        }

        setClipAt(graphics, originX, originY, 128, 150);
        drawImageAt(graphics, menuImages[1], originX + 9, originY + 5 + cursor * 19, 0x14);

        if ((inputFlags & 0x10) != 0) {
            // Same bit scheme as the main menu: cursor 0 sets 0x40 and cursor 1 sets 0x80.
            inputFlags |= 32 << (cursor + 1);
        }

        if( (inputFlags & 0x40) != 0) {

            screenState = 33;
        } else if( (inputFlags & 0x80) != 0) {

            needsRedraw = true;
            // Entry 1 asks for a redraw and goes to screenState 22; back (0x60000) returns to screenState
            // 13.
            screenState = 22;
        } else if( (inputFlags & 0x60000) != 0) {

            screenState = 13;
        }
    }

   private void drawSavedGameScreen(Graphics g) {
      // The static parts are drawn only once after needsRedraw is set. Input is still checked on
      // every call.
      if(this.needsRedraw) {
         this.needsRedraw = false;
         fillBlack(g);
         drawImageAt(g, this.menuImages[3], this.originX + 4, this.originY + 12, 20);
         g.setColor(16777215);
         this.drawCenteredText(g, "Continuar", this.screenWidth >> 1, this.originY + 12, 18);
         // Values 0 to 2 and values from 3 up both map to a stage index, with the shown number
         // always the stage plus one. For example 4 gives currentStage 1 and "Fase 2", and 0 gives
         // stage 0 and "Fase 1".
         if(this.settings[6] > 2) {
            this.drawCenteredText(g, "Fase " + (this.settings[6] - 2), this.screenWidth >> 1, this.originY + 35, 18);
         } else {
            this.drawCenteredText(g, "Fase " + (this.settings[6] + 1), this.screenWidth >> 1, this.originY + 35, 18);
         }

         setClipAt(g, this.originX, this.originY, 128, 150);
         fillRectAt(g, this.originX + 50, this.originY + 55, 27, 27);
         this.drawHudSprite(g, 1, this.settings[7], 52, 57);
         setClipAt(g, this.originX, this.originY + 85, 128, 15);
         if(this.settings[7] == 1) {
            this.drawCenteredText(g, "Jimmy", this.screenWidth >> 1, this.originY + 85, 18);
         } else {
            this.drawCenteredText(g, "Billy", this.screenWidth >> 1, this.originY + 85, 18);
         }
      }

      if((this.inputFlags & 16) != 0) {
         if(this.settings[6] > 2) {
            // This uses the same mapping as the number drawn above, so the resumed stage matches
            // what the screen showed.
            this.currentStage = (byte)(this.settings[6] - 3);
         } else {
            this.currentStage = (byte)this.settings[6];
         }

         this.playerCharacter = (byte)this.settings[7];
         this.credits = 2;
         this.livesLeft = 2;
         this.screenState = 4;
      } else if((this.inputFlags & 393216) != 0) {
         this.cursor = 1;
         this.needsRedraw = true;
         this.screenState = 21;
      }

   }

   private void openOptionsMenu(Graphics g) {
      this.eventCounter = 4;
      this.cursor = 0;
      this.confirmChoice = 0;
      this.characterIndex = 0;
      this.queuedTrackId = 8;
      this.needsRedraw = true;
      this.screenState = 24;
      this.updateOptionsMenu(g);
   }

   private void updateOptionsMenu(Graphics g) {
      if((this.inputFlags & 1) != 0) {
         // confirmChoice keeps the row the cursor left before it moves. The cursor wraps within 0
         // to eventCounter - 1.
         this.confirmChoice = this.cursor;
         --this.cursor;
         this.cursor = this.cursor < 0?this.eventCounter - 1:this.cursor;
      }

      if((this.inputFlags & 2) != 0) {
         this.confirmChoice = this.cursor;
         ++this.cursor;
         this.cursor = this.cursor >= this.eventCounter?0:this.cursor;
      }

      drawMenuPanel(g, 5, 19);

      for(int row = 0; row < this.eventCounter; ++row) {
         String text = this.menuLabels[11 + row];
         if(row == this.cursor) {
            g.setColor(16776960);
         } else {
            g.setColor(16777215);
         }

         switch(row) {
         case 0:
            if(this.settings[1] == 0) {
               text = text + " 1";
            } else if(this.settings[1] == 1) {
               text = text + " 2";
            } else {
               text = text + " 3";
            }
            break;
         case 1:
            if(this.soundOn) {
               text = text + " 100";
            } else {
               text = text + " 0";
            }
            break;
         case 2:
            if(this.settings[4] == 1) {
               text = text + " Sim";
            } else {
               text = text + " N\u00e3o";
            }
            break;
         case 3:
            // Row 3 draws its name one row lower, at originY + 86. That strip is blanked first so
            // a shorter name does not leave the old text behind.
            setClipAt(g, this.originX, this.originY + 10 + row * 19 + 19, 128, 20);
            g.setColor(0);
            fillRectAt(g, this.originX, this.originY + 10 + row * 19 + 19, 128, 20);
            setClipAt(g, this.originX, this.originY + 29 + row * 19, 128, 20);
            drawImageAt(g, this.menuImages[3], this.originX + 4, this.originY + 12, 20);
            this.drawCenteredText(g, this.musicTrackNames[this.characterIndex], 74, this.originY + 10 + row * 19 + 19, 18);
            break;
         default:
            break;
         }

         drawTextAt(g, text, this.originX + 18 + 9, this.originY + 10 + row * 19, 20);
      }

      setClipAt(g, this.originX, this.originY, 128, 150);
      drawImageAt(g, this.menuImages[1], this.originX + 9, this.originY + 5 + this.cursor * 19, 20);
      // left/right turn into the action bit of the selected row
      if((this.inputFlags & 12) != 0) {
         // Left or right on row n sets bit 32 << (n + 1): row 0 gives 64, row 1 gives 128, row 2
         // gives 256 and row 3 gives 512. The branches below handle each row through these bits,
         // and bit 4 still marks left.
         this.inputFlags |= 32 << this.cursor + 1;
      }

      if((this.inputFlags & 64) != 0) {
         this.confirmChoice = this.cursor;
         if((this.inputFlags & 4) != 0) {
            // settings[1] cycles through 0, 1 and 2 in both directions, and is shown above as 1, 2
            // and 3.
            if(--this.settings[1] < 0) {
               this.settings[1] = 2;
            }
         } else if(++this.settings[1] > 2) {
            this.settings[1] = 0;
         }

         // After a change the cursor is put back on the row that was changed.
         this.cursor = 0;
         this.needsRedraw = true;
      } else if((this.inputFlags & 128) != 0) {
         this.confirmChoice = this.cursor;
         this.soundOn = !this.soundOn;
         if(this.soundOn) {
            // Tracks 8 to 14 follow characterIndex, so the preview matches the row 3 selection
            // once sound is back on.
            this.queueTrack(8 + this.characterIndex);
         } else {
            this.flagTrackStop();
         }

         this.cursor = 1;
         this.needsRedraw = true;
      } else if((this.inputFlags & 256) != 0) {
         this.confirmChoice = this.cursor;
         this.settings[4] ^= 1;
         this.cursor = 2;
         this.needsRedraw = true;
      } else if((this.inputFlags & 512) != 0) {
         this.confirmChoice = this.cursor;
         if((this.inputFlags & 4) != 0) {
            // characterIndex wraps within 0 to 6, one value for each of the seven musicTrackNames
            // entries.
            if(--this.characterIndex < 0) {
               this.characterIndex = 6;
            }
         } else if(++this.characterIndex >= 7) {
            this.characterIndex = 0;
         }

         this.cursor = 3;
      } else if((this.inputFlags & 16) != 0 && this.cursor == 3) {
         // Select on row 3 plays the track for the shown name without changing any setting.
         this.queueTrack(8 + this.characterIndex);
      } else if((this.inputFlags & 393216) != 0) {
         this.cursor = 1;
         this.confirmChoice = 0;
         this.needsRedraw = true;
         this.screenState = 14;
         // Leaving the menu stops the preview and then writes the settings.
         this.flagTrackStop();
         this.writeSaveData();
      }

   }

   private void openHelpMenu(Graphics g) {
      if(this.backFromHowToPlay) {
         this.cursor = 2;
         this.backFromHowToPlay = false;
      } else {
         this.cursor = 0;
      }

      this.needsRedraw = true;
      this.screenState = 26;
      this.leftSoftKeyText = "Voltar";
      this.rightSoftKeyText = "";
      this.updateHelpMenu(g);
   }

   private void updateHelpMenu(Graphics g) {
      this.confirmChoice = -1;
      // row 1 is never selected on its own; it is highlighted together with row 0
      if((this.inputFlags & 1) != 0) {
         this.confirmChoice = this.cursor;
         --this.cursor;
         // Wrapping upward lands on 3, so a step up from 2 reaches 1 and the check below moves it
         // on to 0.
         this.cursor = this.cursor < 0?3:this.cursor;
         if(this.cursor == 1) {
            --this.cursor;
         }
      }

      if((this.inputFlags & 2) != 0) {
         this.confirmChoice = this.cursor;
         ++this.cursor;
         this.cursor = this.cursor >= 4?0:this.cursor;
         if(this.cursor == 1) {
            ++this.cursor;
         }
      }

      drawMenuPanel(g, 5, 19);

      for(int row = 0; row < 4; ++row) {
         if(row != this.cursor && (row != 1 || this.cursor != 0)) {
            g.setColor(16777215);
         } else {
            g.setColor(16776960);
         }

         drawTextAt(g, this.menuLabels[7 + row], this.originX + 20 + 9, this.originY + 10 + row * 19, 20);
      }

      setClipAt(g, this.originX, this.originY, 128, 150);
      drawImageAt(g, this.menuImages[1], this.originX + 9, this.originY + 5 + this.cursor * 19, 20);
      if((this.inputFlags & 16) != 0) {
         int flags = this.inputFlags;
         int base;
         int shift;
         if(this.cursor < 2) {
            // The cursor here is only ever 0, 2 or 3, so the shifts give 64, 128 and 256. These
            // are the three action bits tested below, and row 1 has no bit of its own.
            base = 32;
            shift = this.cursor + 1;
         } else {
            base = 32;
            shift = this.cursor;
         }

         this.inputFlags = flags | base << shift;
      }

      if((this.inputFlags & 64) != 0) {
         this.cursor = 0;
         this.confirmChoice = 0;
         this.screenState = 35;
      } else if((this.inputFlags & 128) != 0) {
         this.leftSoftKeyText = "";
         this.rightSoftKeyText = "";
         this.cursor = 0;
         this.confirmChoice = 0;
         this.screenState = 28;
      } else if((this.inputFlags & 256) != 0) {
         this.needsRedraw = true;
         this.screenState = 30;
      } else if((this.inputFlags & 393216) != 0) {
         this.cursor = 2;
         this.needsRedraw = true;
         this.screenState = 14;
      }

   }

   private void resetStage() {
      this.gameFlags = 0;
      this.score = 0;
      this.prevScore = 0;
      this.loadMapTiles(0);
      this.loadFloorMap(0);
      this.screenState = 28;
   }

   private void initStageMap() {
      this.scrollSections = this.stageOneSections;
      this.enemyTable = this.stageOneSpawnTable;
      this.currentStage = 0;
      this.difficultyLevel = 0;
      // settings[5] indexes speedTable, so it must be 0, 1 or 2.
      this.frameDelay = this.speedTable[this.settings[5]];
      this.resetQueues();
      this.screenState = 28;
   }

   private void initBattle() {
      this.initSpritePool();
      this.mapWidth = 13;
      this.scrollX = 0;
      this.scrollLeftBound = -1;
      this.scrollRightBound = -1;
      this.sectionIndex = 0;
      this.nextSpawnRow = 0;
      this.waveKillsLeft = 0;
      this.waveFlags = 0;
      this.screenState = 28;
   }

   private void spawnPlayers() {
      this.playerIndex = this.allocSprite(1, 0, 0, 20, 109, 10, 0);
      this.facingFlags[this.playerIndex] = 0;
      this.teamIds[this.playerIndex] = 0;
      // The player and the second fighter in startHowToPlay are set up the same way. They differ in
      // slot, facingFlags, teamIds, and the attributes value set only on the second.
      this.paletteIndex[this.playerIndex] = -1;
      this.hitPoints[this.playerIndex] = 30000;
      this.lastDamage[this.playerIndex] = 0;
      this.allocSprite(36, 1, -1, 0, 0, 0, -1);
      this.fightFlags = 0;
      this.allocSprite(37, 3, -1, 0, 0, 0, -1);
      this.playerSideFlags = 0;
      this.screenState = 28;
   }

   private void startHowToPlay(Graphics g) {
      this.secondFighterIndex = this.allocSprite(1, 2, 1, 100, 109, 10, 0);
      this.attributes[this.secondFighterIndex] = 32;
      this.facingFlags[this.secondFighterIndex] = 1;
      this.paletteIndex[this.secondFighterIndex] = -1;
      this.teamIds[this.secondFighterIndex] = 1;
      this.hitPoints[this.secondFighterIndex] = 30000;
      this.lastDamage[this.secondFighterIndex] = 0;
      this.gameFlags = 0;
      this.currentIndex = -1;
      this.cursor = 0;
      this.confirmChoice = 0;
      this.eventCounter = 0;
      this.actionBits = 0;
      this.screenState = 29;
      this.heldKeys = 0;
      this.inputFlags = 0;
      this.leftSoftKeyText = "Menu";
      this.rightSoftKeyText = "Pr\u00f3ximo";
      this.updateHowToPlay(g);
   }

   private void runLoadSequence(Graphics g) {
      String message = "";
      boolean failed = false;
      switch(this.cursor) {
      case 0:
         this.frameDelay = 10;
         this.releaseLevelAssets();
         break;
      case 1:
         if(!this.loadFrames(0, "billy", -1)) {
            message = "BILLY LOAD ERROR!";
            failed = true;
         }
         break;
      case 2:
         if(!this.loadFrames(1, "zako", -1)) {
            message = "ZAKO LOAD ERROR!";
            failed = true;
         }
         break;
      case 3:
         this.loadConvTable(1);
         this.loadActTable(1);
         break;
      case 4:
         this.screenState = 27;
         break;
      case 5:
         this.screenState = 48;
         break;
      case 6:
         this.screenState = 49;
         break;
      case 7:
         this.screenState = 50;
         break;
      case 8:
         this.confirmChoice = 0;
         this.frameDelay = this.speedTable[this.settings[5]];
         break;
      default:
         failed = true;
      }

      if(failed) {
         if(this.cursor >= 0) {
            // A cursor of -1 makes every later call fall into the default case. The error text is
            // drawn only once, and the screen then waits for select (bit 16) before exiting.
            this.cursor = -1;
            fillBlack(g);
            g.setColor(16777215);
            drawTextAt(g, message, 0, 0, 20);
         }

         if((this.inputFlags & 16) != 0) {
            this.exitGame();
         }
      } else {
         drawLoading(g, this.cursor, 8);
         if(this.cursor == 8) {
            this.screenState = 51;
         } else {
            // Each call runs one step, so each item loads in its own frame. Steps 4 to 7 change
            // screenState but still advance the cursor. Step 8 is last and does not advance it.
            ++this.cursor;
         }
      }

   }

   private void updateHowToPlay(Graphics g) {
      this.resetQueues();
      this.computeInputFlags();
      this.updateObjects();
      this.flushQueuedActions();
      this.clampToScreen();
      this.updateCollisions();
      fillBlack(g);
      this.renderSprites(g);
      g.setColor(16777215);
      setClipAt(g, this.originX, this.originY, 128, 150);

      for(int line = 0; line < 4; ++line) {
         // Text starts 20 pixels above originY + 5, so the first line is partly cut off by the
         // clip set above.
         drawTextAt(g, this.controlHelpLines[this.confirmChoice][line], this.originX + 4, this.originY + 5 + 12 * line - 20, 20);
      }

      this.awardExtraLives();
      // Both fighters are reset to 30000 on every frame of the help screen. Whatever the update
      // steps above did to them lasts only one frame.
      this.hitPoints[this.playerIndex] = 30000;
      this.hitPoints[this.secondFighterIndex] = 30000;
      // Bit 262144 on page 0 and bit 524288 on page 5 both leave the help pages. Pages run from 0
      // to 5, so controlHelpLines needs six rows of four lines.
      if((this.inputFlags & 262144) != 0 && this.confirmChoice == 0 || (this.inputFlags & 524288) != 0 && this.confirmChoice == 5) {
         this.leftSoftKeyText = "";
         this.rightSoftKeyText = "";
         this.resetStats();
         this.freeAllSprites();
         this.eventCounter = 2;
         this.screenState = 12;
         // The next openHelpMenu call reads this flag once, opens with the cursor on row 2 and
         // clears it.
         this.backFromHowToPlay = true;
      } else if((this.inputFlags & 524288) != 0) {
         if(this.confirmChoice == 0) {
            this.leftSoftKeyText = "Voltar";
            this.rightSoftKeyText = "Pr\u00f3ximo";
         } else if(this.confirmChoice == 4) {
            this.leftSoftKeyText = "Voltar";
            this.rightSoftKeyText = "Menu";
         }

         if(this.confirmChoice == 5) {
            return;
         }

         ++this.confirmChoice;
      } else if((this.inputFlags & 262144) != 0 && this.confirmChoice != 0) {
         if(this.confirmChoice == 1) {
            this.leftSoftKeyText = "Menu";
            this.rightSoftKeyText = "Pr\u00f3ximo";
         } else if(this.confirmChoice == 5) {
            this.leftSoftKeyText = "Voltar";
            this.rightSoftKeyText = "Pr\u00f3ximo";
         }

         --this.confirmChoice;
      }
   }

   private void drawCredits(Graphics g) {
      setClipAt(g, this.originX, this.originY, 128, 150);
      if(this.needsRedraw) {
         this.needsRedraw = false;
         fillBlack(g);
         drawImageAt(g, this.menuImages[3], this.originX + 4, this.originY + 12, 20);
         g.setColor(16777215);

         for(int line = 0; line < 7; ++line) {
            this.drawCenteredText(g, this.creditLines[line], this.screenWidth >> 1, this.originY + 8 + line * 14 - 5, 18);
         }
      }

      if((this.inputFlags & 393216) != 0) {
         this.cursor = 3;
         this.needsRedraw = true;
         this.screenState = 26;
      }

   }

   private void showHighScores(Graphics g) {
      this.cursor = -1;
      this.confirmChoice = 0;
      this.needsRedraw = true;
      this.screenState = 32;
      this.updateHighScores(g);
   }

   private void updateHighScores(Graphics g) {
      if(this.needsRedraw) {
         this.needsRedraw = false;
         fillBlack(g);
         drawImageAt(g, this.menuImages[3], this.originX + 4, this.originY + 12, 20);
         this.drawCenteredText(g, "Recordes", this.screenWidth >> 1, this.originY + 2 - 10, 18);
      }

      for(int rank = 0; rank < 5; ++rank) {
         Image font;
         int color;
         // A cursor above 0 means a new score is being shown, and confirmChoice holds its rank
         // from 0 to 4. Ranks are read from settings[10] to settings[14].
         if(this.cursor > 0 && this.confirmChoice == rank) {
            // blinking highlight for the newly entered score
            int fade = this.blinkFrame << 6 & 255 ^ 255;
            if((fade << 16) + (fade << 8) < 9000000) {
               font = fontImage;
            } else {
               font = fontHighlight;
            }

            color = 16711680;
         } else {
            font = fontImage;
            color = 16776960;
         }

         drawTextWithFont(g, this.ordinalLabels[rank], this.originX + 20, this.originY + 23 + rank * 18 - 9, 20, font);
         drawTextWithFont(g, "" + this.settings[10 + rank], this.originX + 128 - 20, this.originY + 23 + rank * 18 - 9, 24, font);
         g.setColor(color);
         int lineY = this.originY + 19 + 15 + rank * 18;
         setClipAt(g, this.originX, this.originY, 128, 150);
         drawLineAt(g, this.originX + 10, lineY - 6, this.originX + 122 - 5, lineY - 6);
      }

      if(this.cursor == -1) {
         if((this.inputFlags & 393216) != 0) {
            this.cursor = 3;
            this.needsRedraw = true;
            this.screenState = 14;
         }
      } else {
         ++this.eventCounter;
         // With a new entry shown, the screen leaves by itself once eventCounter passes 80, which
         // takes 81 calls, unless bit 262144 comes first.
         if((this.inputFlags & 262144) != 0 || this.eventCounter > 80) {
            this.leftSoftKeyText = "";
            this.cursor = 0;
            this.confirmChoice = 0;
            this.eventCounter = 0;
            this.screenState = 12;
            this.frameDelay = 10;
         }
      }

   }

   private void startCharacterSelect(Graphics g) {
      this.cursor = 0;
      this.needsRedraw = true;
      this.screenState = 34;
      this.updateCharacterSelect(g);
   }

   private void updateCharacterSelect(Graphics g) {
      if((this.inputFlags & 4) != 0 || (this.inputFlags & 8) != 0) {
         // The cursor holds only 0 or 1, and left or right toggles it.
         this.cursor ^= 1;
      }

      setClipAt(g, this.originX, this.originY, 128, 150);
      if(this.needsRedraw) {
         this.needsRedraw = false;
         fillBlack(g);
         drawImageAt(g, this.menuImages[3], this.originX + 4, this.originY + 12, 20);
         g.setColor(16777215);
         this.drawCenteredText(g, "Escolha um", this.screenWidth >> 1, this.originY + 5 - 8, 18);
         this.drawCenteredText(g, "personagem", this.screenWidth >> 1, this.originY + 20 - 8, 18);
      }

      // A cursor of 1 selects Jimmy. The red box marks the chosen fighter and grey marks the
      // other.
      if(this.cursor > 0) {
         setClipAt(g, this.originX, this.originY, 128, 150);
         this.drawTextImage(g, "Billy", this.originX + 30, this.originY + 80, 18, fontGray);
         this.drawTextImage(g, "Jimmy", this.originX + 100, this.originY + 80, 18, fontImage);
         g.setColor(8355711);
         setClipAt(g, this.originX + 18, this.originY + 53, 28, 28);
         fillRectAt(g, this.originX + 18, this.originY + 53, 27, 27);
         this.drawHudSprite(g, 1, 2, 20, 55);
         g.setColor(16711680);
         setClipAt(g, this.originX + 86, this.originY + 53, 28, 28);
         fillRectAt(g, this.originX + 86, this.originY + 53, 27, 27);
         this.drawHudSprite(g, 1, 1, 88, 55);
      } else {
         setClipAt(g, this.originX, this.originY, 128, 150);
         this.drawTextImage(g, "Billy", this.originX + 30, this.originY + 80, 18, fontImage);
         this.drawTextImage(g, "Jimmy", this.originX + 100, this.originY + 80, 18, fontGray);
         g.setColor(16711680);
         setClipAt(g, this.originX + 18, this.originY + 53, 28, 28);
         fillRectAt(g, this.originX + 18, this.originY + 53, 27, 27);
         this.drawHudSprite(g, 1, 0, 20, 55);
         g.setColor(8355711);
         setClipAt(g, this.originX + 86, this.originY + 53, 28, 28);
         fillRectAt(g, this.originX + 86, this.originY + 53, 27, 27);
         this.drawHudSprite(g, 1, 3, 88, 55);
      }

      if((this.inputFlags & 16) != 0) {
         this.settings[6] = 0;
         // The saved game screen reads settings[7] back, showing 1 as "Jimmy" and anything else as
         // "Billy".
         this.settings[7] = this.cursor;
         this.settings[8] = 2;
         this.settings[9] = 2;
         this.livesLeft = 2;
         this.credits = 2;
         this.currentStage = 0;
         this.playerCharacter = (byte)this.cursor;
         this.screenState = 4;
      } else if((this.inputFlags & 393216) != 0) {
         // Back goes to state 13 when settings[6] is still 0, and to 20 otherwise.
         if(this.settings[6] == 0) {
            this.screenState = 13;
         } else {
            this.screenState = 20;
         }
      }

   }

   private void openStoryPages(Graphics g) {
      this.cursor = 0;
      this.confirmChoice = 0;
      this.currentPage = 0;
      this.needsRedraw = true;
      this.screenState = 36;
      this.leftSoftKeyText = "Menu";
      this.rightSoftKeyText = "Pr\u00f3ximo";
      this.drawPageNavigation(g);
   }

    private void drawPageNavigation(Graphics g) {
        setClipAt(g, originX, originY, 128, 150);

        if (needsRedraw) {
            fillBlack(g);
            drawImageAt(g, menuImages[3], originX + 4, originY + 12, 20);
            g.setColor(16777215);
            drawCenteredText(g, storyTitles[0], (screenWidth >> 1) + 3, originY - 7, 18);
            // The return value is the index of the last page; the navigation tests compare
            // currentPage against it.
            lastPageIndex = drawWrappedText(g, storyLines, originY + 20, currentPage);
            drawSoftKeys(g, leftSoftKeyText, rightSoftKeyText);

            int counterX = screenWidth >> 1;
            int counterY = originY + 96 + 36;
            int anchor = 18;
            Image img = fontMenu;
            // The counter is one-based. For example, page 0 of pages 0..3 reads "1/4".
            String pageCounterText = (new StringBuffer()).append(currentPage + 1).append("/").append(lastPageIndex + 1).toString();
            drawTextImage(g, pageCounterText, counterX, counterY, anchor, img);
        }

        // && binds tighter than ||. This leaves the pages on back at page 0 or on forward at the
        // last page; both cases set state 26 and skip the page change below.
        if ((inputFlags & 262144) != 0 && currentPage == 0 || (inputFlags & 524288) != 0 && currentPage == lastPageIndex) {
            leftSoftKeyText = "Voltar";
            rightSoftKeyText = "";
            cursor = 0;
            needsRedraw = true;
            screenState = 26;
            return;
        }

        if ((inputFlags & 524288) != 0) {
            if (currentPage == 0) {
                leftSoftKeyText = "Voltar";
                rightSoftKeyText = "Pr\u00f3ximo";
            } else if (currentPage == lastPageIndex - 1) {
                leftSoftKeyText = "Voltar";
                rightSoftKeyText = "Menu";
            }
            if (currentPage != lastPageIndex) {
                currentPage++;
            }
        } else if ((inputFlags & 262144) != 0 && currentPage != 0) {
            if (currentPage == 1) {
                leftSoftKeyText = "Menu";
                rightSoftKeyText = "Pr\u00f3ximo";
            } else if (currentPage == lastPageIndex) {
                leftSoftKeyText = "Voltar";
                rightSoftKeyText = "Pr\u00f3ximo";
            }
            currentPage--;
        }
    }

    private void setupEndingScene(Graphics g) {
        // settings[5] indexes speedTable, so it must stay in 0..2.
        frameDelay = speedTable[settings[5]];
        resetQueues();
        initSpritePool();
        scrollX = 0;
        mapWidth = 12;
        scrollLeftBound = -1;
        scrollRightBound = -1;
        sectionIndex = 0;
        nextSpawnRow = 0;
        waveKillsLeft = 0;
        waveFlags = 0;
        // Slot indexes from allocSprite are kept in playerIndex and secondFighterIndex. Both slots get the
        // same hitPoints and zero lastDamage but opposite facing flags.
        playerIndex = allocSprite(49, 0, 0, 46, 81, 0, 51);
        facingFlags[playerIndex] = 0;
        paletteIndex[playerIndex] = -1;
        teamIds[playerIndex] = 0;
        hitPoints[playerIndex] = 30000;
        lastDamage[playerIndex] = 0;
        secondFighterIndex = allocSprite(49, 0, 0, 86, 81, 0, 51);
        attributes[secondFighterIndex] = 32;
        facingFlags[secondFighterIndex] = 1;
        paletteIndex[secondFighterIndex] = 0;
        teamIds[secondFighterIndex] = 1;
        hitPoints[secondFighterIndex] = 30000;
        lastDamage[secondFighterIndex] = 0;
        leftSoftKeyText = "";
        rightSoftKeyText = "";
        queueTrack(13);
        cursor = 0;
        confirmChoice = 0;
        eventCounter = 0;
        inputFlags = 0;
        needsRedraw = true;
        // Switches to state 39 and draws its first frame in this same call.
        screenState = 39;
        drawEnding(g);
    }

    private void loadEndingAssets(Graphics g) {
        String loadError = "";
        boolean loadFailed = false;
        switch (cursor) {
            case 0:
                // The frame delay stays at 10 while assets load; case 4 restores the speed from
                // settings[5].
                frameDelay = 10;
                releaseLevelAssets();
                break;

            case 1:
                if (!loadIcon(3, "title", 7)) {
                    loadError = "TITLE IMG LOAD ERROR!";
                    loadFailed = true;
                }
                break;

            case 2:
                if (!loadFrames(0, "billy", -1)) {
                    loadError = "BILLY LOAD ERROR!";
                    loadFailed = true;
                }
                break;

            case 3:
                if (!loadFrames(0, "billy", 0)) {
                    loadError = "JIMMY LOAD ERROR!";
                    loadFailed = true;
                }
                break;

            case 4:
                confirmChoice = 0;
                frameDelay = speedTable[settings[5]];
                break;

            default:
                loadFailed = true;
                break;
        }
        if (loadFailed) {
            // After a load failure cursor becomes -1. Later calls then land in the default branch,
            // so the error text is drawn only once, and the screen waits for bit 16 to exit.
            if (cursor >= 0) {
                cursor = -1;
                fillBlack(g);
                g.setColor(16777215);
                drawTextAt(g, loadError, 0, 0, 20);
            }
            if ((inputFlags & 16) != 0) {
                exitGame();
            }
        } else {
            drawLoading(g, cursor, 4);
            // One asset is loaded per call. cursor stays at 4 once state 37 is set.
            if (cursor == 4) {
                screenState = 37;
            } else {
                cursor++;
            }
        }
    }

    private void drawEnding(Graphics g) {
        resetQueues();
        setClipAt(g, originX, originY, 128, 150);

        if (needsRedraw) {
            fillBlack(g);
            drawImageAt(g, menuImages[3], originX + 4, originY + 12 + 8, 20);
        }

        if (confirmChoice < 8) {
            // Fade the text in, hold it, then fade it out
            if (cursor < 3) {
                // Steps up through the grays 63, 127 and 191 for cursor 0..2. For example, cursor
                // 1 gives 127, which is 0x7F7F7F.
                int fadeInGray = 63 + cursor * 64;
                g.setColor((fadeInGray << 16) + (fadeInGray << 8) + fadeInGray);
            } else if (cursor < 21) {
                g.setColor(16777215);
            } else if (cursor < 24) {
                // Steps back down for cursor 21..23: 255 - 1*64 = 191, then 127, then 63.
                int fadeOutGray = 255 - (cursor - 20) * 64;
                g.setColor((fadeOutGray << 16) + (fadeOutGray << 8) + fadeOutGray);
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
                    drawCenteredText(g, storyTexts[confirmChoice][j1], (screenWidth >> 1) + 7, originY + 21 + j1 * 16 + 8, 18);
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
                drawCenteredText(g, "Obrigado", (screenWidth >> 1) + 5, originY + 5, 18);
                drawCenteredText(g, "por jogar!", (screenWidth >> 1) + 5, originY + 20, 18);
                g.setColor(0);
                setClipAt(g, originX, originY, 128, 150);
                fillRectAt(g, originX, (screenHeight >> 1) - 35 + 6, 128, 50);
                setClipAt(g, originX, (screenHeight >> 1) - 35 + 6, 128, 50);
            }

            // Sprites on this screen render with cameraY 13. The previous value is restored
            // afterwards so later frames are unaffected.
            int savedCameraY = cameraY;
            cameraY = 13;
            renderSprites(g);
            cameraY = savedCameraY;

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
                screenState = 44;
            }
        }
    }

    private void startDistribution(Graphics g) {
        cursor = 0;
        confirmChoice = 0;
        eventCounter = 0;
        needsRedraw = true;
        screenState = 41;
        // Draws the first frame in the same call that sets state 41.
        drawDistribution(g);
    }

    private void drawDistribution(Graphics g) {
        if (needsRedraw) {
            fillWhite(g);
            drawTextAt(g, "Distribu\u00eddo por", 27, 33, 0);
            drawHudSprite(g, 3, 4, 32, 45);
            drawHudSprite(g, 3, 5, 101, 45);
            bootLoadDone = 0;
        }
        needsRedraw = false;
        cursor++;
        // The screen holds for 16 frames before moving to state 46.
        if (cursor > 15) {
            screenState = 46;
        }
    }

    private void startLogo(Graphics g) {
        cursor = 0;
        needsRedraw = true;
        screenState = 47;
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
            screenState = 10;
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
            int nextSlot;
            for (; currentIndex != -1; currentIndex = nextSlot) {
                // A nonzero low byte of doneFlags marks a slot as finished. The next link is read
                // before freeSprite, so freeing the slot cannot break the walk.
                if ((doneFlags[currentIndex] & 0xff) != 0) {
                    nextSlot = nextLinks[currentIndex];
                    freeSprite(currentIndex);
                } else {
                    // Step methods read commandFlags as this entity's command bits. It must be
                    // loaded from entityCommands before dispatch.
                    commandFlags = entityCommands[currentIndex];
                    int actionResult = dispatchAction();
                    // xFixed and yFixed hold 16 fractional bits. For example, 0xa0000 >> 16 gives
                    // a pixel position of 10.
                    posX[currentIndex] = xFixed[currentIndex] >> 16;
                    baseY[currentIndex] = yFixed[currentIndex] >> 16;
                    // The dispatch result is ORed in here, so a slot that reports done is freed on
                    // the next walk, not this one. Every step method shown returns 0.
                    doneFlags[currentIndex] |= actionResult;
                    nextSlot = nextLinks[currentIndex];
                }
            }

            i++;
        } while (true);
    }

    // Runs the update for the current entity's action code; unknown codes yield 0
    private int dispatchAction() {
        // Codes with no case leave actionResult at 0, so such an entity is never marked done by dispatch.
        // Codes 4, 8, 21 and 22 share stepAttack.
        int actionResult = 0;
        switch (actionCodes[currentIndex]) {
            case 1:
                actionResult = stepIdle();
                break;

            case 2:
                actionResult = stepWalk();
                break;

            case 3:
                actionResult = stepPunch();
                break;

            case 4:
                actionResult = stepAttack();
                break;

            case 5:
                actionResult = stepBlock();
                break;

            case 6:
                actionResult = stepCrouched();
                break;

            case 7:
                actionResult = stepLungePunch();
                break;

            case 8:
                actionResult = stepAttack();
                break;

            case 15:
                actionResult = updateFalling();
                break;

            case 14:
                actionResult = updateKnockback();
                break;

            case 19:
                actionResult = updateKnockedDown();
                break;

            case 11:
                actionResult = stepLanding();
                break;

            case 16:
                actionResult = updateGrabbed();
                break;

            case 23:
                actionResult = stepCrouchKick();
                break;

            case 9:
                actionResult = stepJumpOrFall();
                break;

            case 17:
                actionResult = updateLaunched();
                break;

            case 18:
                actionResult = updateCarried();
                break;

            case 21:
                actionResult = stepAttack();
                break;

            case 22:
                actionResult = stepAttack();
                break;

            case 26:
                actionResult = updateThrowFinish();
                break;

            case 20:
                actionResult = updateGetUp();
                break;

            case 30:
                actionResult = updateEnemyThrow();
                break;

            case 27:
                actionResult = updateGrabKnee();
                break;

            case 24:
                actionResult = updateGrabHold();
                break;

            case 25:
                actionResult = updateGrabControl();
                break;

            case 10:
                actionResult = stepJumpKick();
                break;

            case 13:
                actionResult = updateHurtHeld();
                break;

            case 28:
                actionResult = updateDoubleJump();
                break;

            case 29:
                actionResult = updateSkid();
                break;

            case 31:
                actionResult = updateCarry();
                break;

            case 39:
                actionResult = updateGoArrow();
                break;

            case 40:
                actionResult = updateAttachedEffect();
                break;

            case 41:
                actionResult = updateRestingItem();
                break;

            case 42:
                actionResult = updateFlyingItem();
                break;

            case 43:
                actionResult = updateFallingItem();
                break;

            case 50:
                actionResult = updateNone();
                break;

            case 12:
                actionResult = updateHurt();
                break;

            case 44:
                actionResult = updateBouncingItem();
                break;

            case 32:
                actionResult = updatePlayerDeath();
                break;

            case 37:
                actionResult = latchPlayerSideFlags();
                break;

            case 36:
                actionResult = updateGameController();
                break;

            case 35:
                actionResult = updateThrowItem();
                break;

            case 38:
                actionResult = updateHitEffect();
                break;

            case 47:
                actionResult = updateSentryLeft();
                break;

            case 45:
                actionResult = updateSliding();
                break;

            case 46:
                actionResult = updateSentryRight();
                break;

            case 34:
                actionResult = updatePickUp();
                break;

            case 48:
                actionResult = updateWander();
                break;

            case 49:
                actionResult = updateAnimOnly();
                break;
        }
        return actionResult;
    }

    private int stepIdle() {
        advanceFrame(1);
        // Slots with entityGroups 2 get their commands from updateEnemyAi before processInput runs.
        if (entityGroups[currentIndex] == 2) {
            updateEnemyAi();
        }
        processInput();
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int stepWalk() {
        advanceFrame(1);
        if (entityGroups[currentIndex] == 2) {
            updateEnemyAi();
        }
        if (processInput() == 0) {
            // When input stops, the entity returns to idle. Animation 30 or 31 is used when a
            // child slot is set, depending on whether itemType is 2.
            if (childIndex[currentIndex] != -1) {
                if (itemType[currentIndex] == 2) {
                    animState[currentIndex] = 31;
                } else {
                    animState[currentIndex] = 30;
                }
            } else {
                animState[currentIndex] = 0;
            }
            actionCodes[currentIndex] = 1;
            advanceFrame(1);
            setMotionX(currentIndex, 0, 0);
            setMotionZ(currentIndex, 0, 0);
        }
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int stepPunch() {
        advanceFrame(1);
        if (entityGroups[currentIndex] == 2) {
            updateEnemyAi();
        }
        updateAttackChain();
        enqueueActive();
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int stepAttack() {
        advanceFrame(1);
        if (entityGroups[currentIndex] == 2) {
            updateEnemyAi();
        }
        if (animState[currentIndex] == 42) {
            stepHorizontal();
            startFalling();
        }
        resetIdleState();
        enqueueActive();
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int stepBlock() {
        if (commandFlags == 16) {
            // Each command 16 toggles bit 0 of stateFlags, so repeated presses alternate between
            // animations 3 and 4.
            animState[currentIndex] = (stateFlags[currentIndex] & 1) == 0 ? 3 : 4;
            actionCodes[currentIndex] = 3;
            if ((stateFlags[currentIndex] & 1) == 0) {
                stateFlags[currentIndex] |= 1;
            } else {
                stateFlags[currentIndex] &= -2;
            }
        } else if (commandFlags == 256) {
            animState[currentIndex] = 0;
            actionCodes[currentIndex] = 1;
        }
        advanceFrame(1);
        stepHorizontal();
        // Horizontal speed is dropped when it points against the facing direction.
        if (facingFlags[currentIndex] != 0) {
            if (xVelocity[currentIndex] > 0) {
                setMotionX(currentIndex, 0, 0);
            }
        } else if (xVelocity[currentIndex] < 0) {
            setMotionX(currentIndex, 0, 0);
        }
        // Bit 0 of controlFlags sends the entity back to idle: animation 0 with action 1.
        if ((controlFlags[currentIndex] & 1) == 1) {
            animState[currentIndex] = 0;
            actionCodes[currentIndex] = 1;
            advanceFrame(1);
        }
        startFalling();
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int stepCrouched() {
        if (entityGroups[currentIndex] == 2) {
            updateEnemyAi();
        }
        // commandFlags is compared for equality, so when two command bits are set together none of
        // these movement branches match. Only one branch runs per frame.
        if (commandFlags == 4) {
            animState[currentIndex] = 1;
            actionCodes[currentIndex] = 2;
            xVelocity[currentIndex] = 0;
            zVelocity[currentIndex] = physicsFixedTable[entityKind[currentIndex]][1];
            stepDepth();
        } else if (commandFlags == 8) {
            animState[currentIndex] = 1;
            actionCodes[currentIndex] = 2;
            xVelocity[currentIndex] = 0;
            zVelocity[currentIndex] = -physicsFixedTable[entityKind[currentIndex]][1];
            stepDepth();
        } else if (commandFlags == 1) {
            // Facing flag 1 goes with negative x speed and 0 with positive. The stepBlock, stepLungePunch and
            // stepCrouchKick steps rely on this when they cancel speed that opposes the facing.
            facingFlags[currentIndex] = 1;
            animState[currentIndex] = 1;
            actionCodes[currentIndex] = 2;
            xVelocity[currentIndex] = -physicsFixedTable[entityKind[currentIndex]][0];
            zVelocity[currentIndex] = 0;
            stepHorizontal();
        } else if (commandFlags == 2) {
            facingFlags[currentIndex] = 0;
            animState[currentIndex] = 1;
            actionCodes[currentIndex] = 2;
            xVelocity[currentIndex] = physicsFixedTable[entityKind[currentIndex]][0];
            zVelocity[currentIndex] = 0;
            stepHorizontal();
        } else if (commandFlags == 512) {
            animState[currentIndex] = childIndex[currentIndex] == -1 ? 0 : 30;
            actionCodes[currentIndex] = 1;
        } else if (entityKind[currentIndex] == 0 && childIndex[currentIndex] == -1) {
            if (commandFlags == 16) {
                animState[currentIndex] = 39;
                actionCodes[currentIndex] = 7;
                if (facingFlags[currentIndex] != 0) {
                    // The pair is mirrored by facing: 655360 and 0xa0000 are both 10 << 16, and
                    // 163840 is 2.5 << 16.
                    setMotionX(currentIndex, -655360, 163840);
                } else {
                    setMotionX(currentIndex, 0xa0000, -163840);
                }
                // The sound is queued only while soundMode is 0 and the state is not 29.
                if (soundMode == 0 && screenState != 29) {
                    queueTrack(2);
                }
            } else if (commandFlags == 32) {
                animState[currentIndex] = 43;
                actionCodes[currentIndex] = 23;
                if (facingFlags[currentIndex] != 0) {
                    setMotion(currentIndex, -655360, -2097152, 0, 163840, 1703936, 0);
                } else {
                    setMotion(currentIndex, 0xa0000, -2097152, 0, -163840, 1703936, 0);
                }
                if (soundMode == 0 && screenState != 29) {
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
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int stepLungePunch() {
        advanceFrame(1);
        stepHorizontal();
        resetIdleState();
        if (facingFlags[currentIndex] != 0) {
            if (xVelocity[currentIndex] > 0) {
                setMotionX(currentIndex, 0, 0);
            }
        } else if (xVelocity[currentIndex] < 0) {
            setMotionX(currentIndex, 0, 0);
        }
        startFalling();
        enqueueActive();
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int stepCrouchKick() {
        advanceFrame(1);
        stepBoth();
        checkLanding();
        if (facingFlags[currentIndex] != 0) {
            if (xVelocity[currentIndex] > 0) {
                setMotionX(currentIndex, 0, 0);
            }
        } else if (xVelocity[currentIndex] < 0) {
            setMotionX(currentIndex, 0, 0);
        }
        enqueueActive();
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int stepJumpOrFall() {
        advanceFrame(1);
        if (entityGroups[currentIndex] == 2) {
            updateEnemyAi();
        }
        if (entityKind[currentIndex] <= 1) {
            if (commandFlags == 32) {
                animState[currentIndex] = 8;
                actionCodes[currentIndex] = 10;
                advanceFrame(1);
                enqueueActive();
            } else if (entityKind[currentIndex] == 0 && (commandFlags & 0x4000) != 0) {
                if (childIndex[currentIndex] == -1) {
                    attributes[currentIndex] |= 1;
                }
            } else if ((attributes[currentIndex] & 1) != 0 && (commandFlags & 0x80) != 0) {
                // Firing consumes the armed bit, so each arm allows one launch.
                attributes[currentIndex] &= -2;
                animState[currentIndex] = 50;
                actionCodes[currentIndex] = 28;
                // 1048576 is 16 << 16 and 393216 is 6 << 16.
                setMotionY(currentIndex, yVelocity[currentIndex] - 1048576, 393216);
                advanceFrame(1);
                enqueueActive();
            }
        }
        stepBoth();
        checkLanding();
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int stepJumpKick() {
        advanceFrame(1);
        stepBoth();
        checkLanding();
        enqueueActive();
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int stepLanding() {
        advanceFrame(1);
        stepHorizontal();
        resetIdleState();
        checkTileAction();
        // Once hitPoints reaches 0, motion stops and the entity switches action: to 32 for
        // entityKind 0, otherwise to 19.
        if (hitPoints[currentIndex] == 0) {
            if (entityKind[currentIndex] == 0) {
                setMotionX(currentIndex, 0, 0);
                setMotionY(currentIndex, 0, 0);
                animState[currentIndex] = 34;
                actionCodes[currentIndex] = 32;
            } else {
                setMotionX(currentIndex, 0, 0);
                setMotionY(currentIndex, 0, 0);
                animState[currentIndex] = 14;
                actionCodes[currentIndex] = 19;
            }
            advanceFrame(1);
        }
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    /**
     * All sprite state lives in parallel 64-entry arrays indexed by currentIndex, so currentIndex must stay in
     * 0..63. Each update method below works on sprite currentIndex and returns 0, except updateKnockedDown,
     * which can return 2.
     */
    private int updateHurt() {
        advanceFrame(1);
        stepHorizontal();
        if (xVelocity[currentIndex] == 0) {
            xAcceleration[currentIndex] = 0;
        }
        // Bits 4 and 8 together mark a combined state. The sprite then gains 0x10 and sets bit 0
        // of playerSideFlags when entityGroups is 0, otherwise bit 0 of fightFlags.
        if ((stateFlags[currentIndex] & 4) != 0 && (stateFlags[currentIndex] & 8) != 0) {
            stateFlags[currentIndex] |= 0x10;
            if (entityGroups[currentIndex] == 0) {
                playerSideFlags |= 1;
            } else {
                fightFlags |= 1;
            }
        }
        // This check runs before the animation-end check, so a sprite with no life and a zero
        // entityKind goes to action 32 instead of recovering, even on the last frame.
        if (entityKind[currentIndex] == 0 && hitPoints[currentIndex] == 0) {
            animState[currentIndex] = 34;
            actionCodes[currentIndex] = 32;
            advanceFrame(1);
        } else if ((controlFlags[currentIndex] & 1) != 0) {
            if ((stateFlags[currentIndex] & 4) != 0 && (stateFlags[currentIndex] & 8) != 0) {
                animState[currentIndex] = 12;
                actionCodes[currentIndex] = 13;
                advanceFrame(1);
                // Clears bits 4 and 8 so the combined-state check at the top no longer sets 0x10
                // on later frames.
                stateFlags[currentIndex] &= ~0xc;
                frameCounters[currentIndex] = 0;
            } else {
                animState[currentIndex] = 0;
                actionCodes[currentIndex] = 1;
                advanceFrame(1);
            }
        }
        startFalling();
        enqueueTarget();
        addToLayer(2);
        // This is decremented after addToLayer on every frame, including the frame that reset it
        // to 0, so it ends that frame at -1.
        frameCounters[currentIndex]--;
        return 0;
    }

    private int updateHurtHeld() {
        advanceFrame(1);
        // Unlike updateHurt, 0x10 and the side flag are set on every frame. 0x10 is cleared only
        // when the animation ends.
        stateFlags[currentIndex] |= 0x10;
        if (entityGroups[currentIndex] == 0) {
            playerSideFlags |= 1;
        } else {
            fightFlags |= 1;
        }
        stepHorizontal();
        if (xVelocity[currentIndex] == 0) {
            xAcceleration[currentIndex] = 0;
        }
        if (entityKind[currentIndex] == 0 && hitPoints[currentIndex] == 0) {
            animState[currentIndex] = 34;
            actionCodes[currentIndex] = 32;
            advanceFrame(1);
        } else if ((controlFlags[currentIndex] & 1) != 0) {
            stateFlags[currentIndex] &= ~0x10;
            animState[currentIndex] = 0;
            actionCodes[currentIndex] = 1;
            advanceFrame(1);
        }
        startFalling();
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    /**
     * The landing step on currentIndex, as checkLanding takes it: attributes bit 1 (a stored 0x10 press,
     * or the jump's armed launch) is dropped, so it does not act once the body is back on its feet.
     */
    private void landOnGround() {
        attributes[currentIndex] &= ~1;
    }

    private int updateKnockback() {
        advanceFrame(1);
        stateFlags[currentIndex] |= 0x800;
        stepBoth();
        // Rebound off a wall
        if ((stateFlags[currentIndex] & 0x40) != 0) {
            // The arithmetic shift keeps the sign, so a speed of 262144 rebounds at -65536.
            // Negative odd values round down, so -5 becomes -2.
            setMotionX(currentIndex, -(xVelocity[currentIndex] >> 2), 0);
            setMotionY(currentIndex, -393216, 1048576);
            animState[currentIndex] = 16;
            actionCodes[currentIndex] = 15;
            advanceFrame(1);
            // && binds tighter than ||. Vibration fires when entityKind is 0, or when type
            // flag 0x10 is set and life has reached 0.
            if (entityKind[currentIndex] == 0 || (attributes[currentIndex] & 0x10) != 0 && hitPoints[currentIndex] == 0) {
                vibrate(200);
            }
        }
        if (isOnGround()) {
            landOnGround();
            setGroundLevel(currentIndex);
            setMotionX(currentIndex, xVelocity[currentIndex] >> 2, 0);
            setMotionY(currentIndex, -131072, 131072);
            actionCodes[currentIndex] = 15;
            advanceFrame(1);
            if (entityKind[currentIndex] == 0 || (attributes[currentIndex] & 0x10) != 0 && hitPoints[currentIndex] == 0) {
                vibrate(200);
            }
        }
        enqueueActive();
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int updateFalling() {
        advanceFrame(1);
        stateFlags[currentIndex] |= 0x800;
        stepBoth();
        if ((stateFlags[currentIndex] & 0x40) != 0) {
            setMotionX(currentIndex, -(xVelocity[currentIndex] >> 2), 0);
            setMotionY(currentIndex, -393216, 1048576);
            animState[currentIndex] = 16;
            actionCodes[currentIndex] = 15;
            advanceFrame(1);
            if (entityKind[currentIndex] == 0 || (attributes[currentIndex] & 0x10) != 0 && hitPoints[currentIndex] == 0) {
                vibrate(200);
            }
        }
        if (isOnGround()) {
            landOnGround();
            setGroundLevel(currentIndex);
            setMotionX(currentIndex, 0, 0);
            setMotionY(currentIndex, 0, 0);
            // Spec 16 comes from a wall rebound, so a landing after a rebound uses 17 and any
            // other landing uses 14.
            animState[currentIndex] = animState[currentIndex] == 16 ? 17 : 14;
            actionCodes[currentIndex] = 19;
            advanceFrame(1);
            if (entityKind[currentIndex] == 0 || (attributes[currentIndex] & 0x10) != 0 && hitPoints[currentIndex] == 0) {
                vibrate(500);
            }
        }
        addToLayer(2);
        return 0;
    }

    private int updateGrabbed() {
        // The animation is not advanced here, so the sprite keeps its current frame while moving.
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int updateLaunched() {
        advanceFrame(1);
        stateFlags[currentIndex] |= 0x800;
        // Gravity, rebound and landing apply only while animation flag 0x10 is set. This method
        // never calls enqueueTarget.
        if ((controlFlags[currentIndex] & 0x10) != 0) {
            stepBoth();
            if ((stateFlags[currentIndex] & 0x40) != 0) {
                setMotionX(currentIndex, -(xVelocity[currentIndex] >> 2), 0);
                setMotionY(currentIndex, -393216, 1048576);
                animState[currentIndex] = 16;
                actionCodes[currentIndex] = 15;
                advanceFrame(1);
            }
            if (isOnGround()) {
                landOnGround();
                setGroundLevel(currentIndex);
                setMotionX(currentIndex, xVelocity[currentIndex] >> 2, 0);
                setMotionY(currentIndex, -131072, 131072);
                animState[currentIndex] = 14;
                actionCodes[currentIndex] = 15;
                advanceFrame(1);
            }
        }
        enqueueActive();
        addToLayer(2);
        return 0;
    }

    private int updateCarried() {
        stateFlags[currentIndex] |= 0x800;
        advanceFrame(1);
        // Once the animation ends, the sprite switches to action 14 and is launched 655360
        // horizontally toward its facing side.
        if ((controlFlags[currentIndex] & 1) != 0) {
            animState[currentIndex] = 13;
            actionCodes[currentIndex] = 14;
            setMotion(currentIndex, facingFlags[currentIndex] != 0 ? 655360 : -655360, -1572864, 0, 0, 983040, 0);
            advanceFrame(1);
        }
        addToLayer(2);
        return 0;
    }

    // Returns 2 once a defeated enemy's animation has finished.
    private int updateKnockedDown() {
        advanceFrame(1);
        // A held sprite is released here exactly once. childIndex and itemType are reset
        // to -1 afterwards, so later frames skip this block. The released sprite is first moved
        // onto the holder's position.
        if (childIndex[currentIndex] != -1) {
            int thrown = childIndex[currentIndex];
            setPositionUnits(thrown, posX[currentIndex], baseY[currentIndex], zPos[currentIndex]);
            if (itemType[currentIndex] == 2) {
                // setMotionXUnits gets small values (±6), while setMotionX below gets
                // much larger ones, so the two calls are not interchangeable.
                setMotionXUnits(thrown, facingFlags[currentIndex] != 0 ? -6 : 6, 0);
                setMotionY(thrown, -458752, 237568);
                actionTimers[thrown] = 0;
                actionIds[thrown] = 0;
                animState[thrown] = 0;
                actionCodes[thrown] = 44;
            } else {
                controlFlags[thrown] = 0;
                // Throw type 3 leaves the released sprite stunned for 6. Any other type except 2
                // clears the stun.
                actionTimers[thrown] = itemType[currentIndex] == 3 ? 6 : 0;
                setMotionX(thrown, facingFlags[currentIndex] != 0 ? -131072 : 131072, 0);
                setMotionY(thrown, -262144, 262144);
                actionCodes[thrown] = 43;
            }
            childIndex[currentIndex] = -1;
            itemType[currentIndex] = -1;
        }
        if (hitPoints[currentIndex] > 0) {
            if ((controlFlags[currentIndex] & 1) != 0) {
                // A sprite that still has life picks its get-up spec from the landing spec: 14
                // leads to 15, anything else to 18.
                animState[currentIndex] = animState[currentIndex] == 14 ? 15 : 18;
                actionCodes[currentIndex] = 20;
                advanceFrame(1);
            }
        } else if (entityKind[currentIndex] != 0) {
            controlFlags[currentIndex] |= 0x20;
            if ((controlFlags[currentIndex] & 1) != 0) {
                // When waveKillsLeft drop to 0 or below, the record is saved before waveFlags is
                // cleared. The save check reads bit 0x20 of waveFlags, so the order matters.
                if ((waveFlags & 1) != 0) {
                    waveKillsLeft--;
                    if (waveKillsLeft <= 0) {
                        gameFlags |= 1;
                        if ((waveFlags & 0x20) != 0) {
                            settings[6] = currentStage + 3;
                            writeSaveData();
                        }
                        waveKillsLeft = 0;
                        waveFlags = 0;
                    }
                }
                if ((attributes[currentIndex] & 8) != 0) {
                    spawnOnDeath();
                } else if ((attributes[currentIndex] & 0x10) != 0) {
                    queueTrack(14);
                    cursor = 0;
                    screenState = 3;
                }
                // Returning here skips addToLayer for this frame.
                return 2;
            }
        } else if ((controlFlags[currentIndex] & 1) != 0) {
            animState[currentIndex] = 34;
            actionCodes[currentIndex] = 32;
            advanceFrame(1);
        }
        addToLayer(2);
        return 0;
    }

    private int updateGetUp() {
        advanceFrame(1);
        if ((controlFlags[currentIndex] & 1) != 0) {
            // Getting up sets 0x80, zeroes all motion and resets the attack state before the next
            // frame.
            invulnerableTimers[currentIndex] = 1;
            stateFlags[currentIndex] |= 0x80;
            animState[currentIndex] = 0;
            actionCodes[currentIndex] = 1;
            advanceFrame(1);
            setMotion(currentIndex, 0, 0, 0, 0, 0, 0);
            handleMoveKeys();
        }
        addToLayer(2);
        return 0;
    }

    private int updateGrabHold() {
        int target = grabTarget[currentIndex];
        advanceFrame(1);
        if ((controlFlags[currentIndex] & 0x10) != 0) {
            setX(target, facingFlags[currentIndex] != 0 ? posX[currentIndex] - 20 : posX[currentIndex] + 20);
        }
        if ((controlFlags[currentIndex] & 1) != 0) {
            queueAction(currentIndex, 49, 25);
            queueAction(target, 23, 16);
            stateFlags[target] &= ~0x1c;
        }
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int updateGrabControl() {
        int target = grabTarget[currentIndex];
        advanceFrame(1);
        // Key bit 0x10 throws and 0x20 knees, and the throw wins when both are pressed.
        // enqueueTarget runs only on frames without a throw.
        if ((commandFlags & 0x10) != 0) {
            stateFlags[target] &= ~0x1c;
            queueAction(currentIndex, 47, 26);
            queueAction(target, 21, 17);
            setX(target, facingFlags[currentIndex] != 0 ? posX[currentIndex] - 20 : posX[currentIndex] + 20);
            // The launch direction follows the target's own facing, while the placement beside the
            // holder follows the holder's facing.
            if (facingFlags[target] != 0) {
                setMotion(target, -655360, -1441792, 0, 0, 524288, 0);
            } else {
                setMotion(target, 655360, -1441792, 0, 0, 524288, 0);
            }
        } else {
            if ((commandFlags & 0x20) != 0) {
                queueAction(currentIndex, 48, 27);
                if ((stateFlags[target] & 4) != 0 && (stateFlags[target] & 8) != 0) {
                    queueAction(target, 13, 14);
                    setMotion(target, facingFlags[currentIndex] != 0 ? -262144 : 262144, -2097152, 0, 0, 786432, 0);
                    stateFlags[target] |= 0x10;
                    stateFlags[target] &= ~0x400;
                } else {
                    queueAction(target, 22, 16);
                    stateFlags[target] |= stateFlags[target] + 4 & ~4;
                    stateFlags[target] |= 4;
                }
            }
            enqueueTarget();
        }
        addToLayer(2);
        return 0;
    }

    private int updateThrowFinish() {
        int target = grabTarget[currentIndex];
        advanceFrame(1);
        if ((controlFlags[currentIndex] & 1) != 0) {
            // grabTarget must hold a valid index here, since it is used directly as an array index.
            // Life is stored before the hit so that, after the clamp at zero, lastDamage holds
            // only the damage actually dealt: 20 life hit for 30 records 20.
            lastDamage[target] = hitPoints[target];
            if (entityGroups[currentIndex] == 0) {
                score += attackTable[attackKind[currentIndex]][1];
                // The multiply runs before the shift, so this is (base * scale) >> 4. For example,
                // base 10 with scale 24 removes 15. A zero entityGroups takes the odd row and also
                // adds score and bumps comboCount.
                hitPoints[target] -= attackTable[attackKind[currentIndex]][0]
                        * damageScaleTable[1 + (playerCharacter << 1)][difficultyLevel] >> 4;
                comboCount++;
                comboWindow = 10;
            } else {
                hitPoints[target] -= attackTable[attackKind[currentIndex]][0]
                        * damageScaleTable[playerCharacter << 1][difficultyLevel] >> 4;
                comboWindow = 0;
            }
            if (hitPoints[target] < 0) {
                hitPoints[target] = 0;
            }
            lastDamage[target] = lastDamage[target] - hitPoints[target];
            setMotionX(currentIndex, 0, 0);
            animState[currentIndex] = 0;
            actionCodes[currentIndex] = 1;
            advanceFrame(1);
            // The thrower turns round once the throw completes.
            facingFlags[currentIndex] ^= 1;
            entityCommands[currentIndex] = 0;
            actionBits = 0;
            stateFlags[target] &= ~0x400;
            grabTarget[currentIndex] = -1;
        }
        addToLayer(2);
        return 0;
    }

    private int updateGrabKnee() {
        int target = grabTarget[currentIndex];
        if ((controlFlags[currentIndex] & 0x10) != 0) {
            // The effect's X has scrollX subtracted before allocSprite. The
            // holder's position is used unshifted everywhere else.
            int effectX = facingFlags[currentIndex] != 0 ? posX[currentIndex] - 12 : posX[currentIndex] + 12;
            int effect = allocSprite(38, 5, 7, effectX - scrollX, baseY[currentIndex] - 18,
                    zPos[currentIndex], 0);
            teamIds[effect] = 3;
            paletteIndex[effect] = -1;
            hitPoints[effect] = 10;
            lastDamage[target] = hitPoints[target];
            if (entityGroups[currentIndex] == 0) {
                score += attackTable[attackKind[currentIndex]][1];
                hitPoints[target] -= attackTable[attackKind[currentIndex]][0]
                        * damageScaleTable[1 + (playerCharacter << 1)][difficultyLevel] >> 4;
                comboCount++;
                comboWindow = 10;
            } else {
                hitPoints[target] -= attackTable[attackKind[currentIndex]][0]
                        * damageScaleTable[playerCharacter << 1][difficultyLevel] >> 4;
                comboWindow = 0;
            }
            if (hitPoints[target] < 0) {
                hitPoints[target] = 0;
            }
            lastDamage[target] = lastDamage[target] - hitPoints[target];
            // The hit sound is skipped when soundMode is nonzero or screenState is 29.
            if (soundMode == 0 && screenState != 29) {
                queueTrack(attackTable[attackKind[currentIndex]][2]);
            }
        }
        advanceFrame(1);
        if ((controlFlags[currentIndex] & 1) != 0) {
            // If the target carries 0x10, the hold ends. Otherwise both sprites return to the hold
            // pair 49/25 and 23/16, the same pair updateGrabHold sets.
            if ((stateFlags[target] & 0x10) != 0) {
                stateFlags[target] &= ~0x1c;
                animState[currentIndex] = 0;
                actionCodes[currentIndex] = 1;
                advanceFrame(1);
                grabTarget[currentIndex] = -1;
            } else {
                queueAction(currentIndex, 49, 25);
                queueAction(target, 23, 16);
            }
        }
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int updateDoubleJump() {
        advanceFrame(1);
        stepBoth();
        checkLanding();
        enqueueActive();
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int updateSkid() {
        advanceFrame(1);
        if ((controlFlags[currentIndex] & 0x10) != 0) {
            stepHorizontal();
            // Stop once the speed points against the facing direction
            if (facingFlags[currentIndex] != 0 ? xVelocity[currentIndex] > 0 : xVelocity[currentIndex] < 0) {
                setMotionX(currentIndex, 0, 0);
            }
        }
        if ((controlFlags[currentIndex] & 1) != 0) {
            animState[currentIndex] = 0;
            actionCodes[currentIndex] = 1;
            advanceFrame(1);
        }
        startFalling();
        enqueueActive();
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

    private int updateEnemyThrow() {
        int target = grabTarget[currentIndex];
        advanceFrame(1);
        if ((controlFlags[currentIndex] & 1) != 0) {
            lastDamage[target] = hitPoints[target];
            hitPoints[target] -= attackTable[attackKind[currentIndex]][0]
                    * damageScaleTable[playerCharacter << 1][difficultyLevel] >> 4;
            if (hitPoints[target] < 0) {
                hitPoints[target] = 0;
            }
            lastDamage[target] = lastDamage[target] - hitPoints[target];
            comboWindow = 0;
            setMotionX(currentIndex, 0, 0);
            animState[currentIndex] = 0;
            actionCodes[currentIndex] = 1;
            advanceFrame(1);
            // Damage goes to grabTarget, but the 0x400 release uses playerIndex.
            stateFlags[playerIndex] &= ~0x400;
            grabTarget[currentIndex] = -1;
        }
        addToLayer(2);
        return 0;
    }

    private int updateCarry() {
        int target = grabTarget[currentIndex];
        advanceFrame(1);
        // Animation flag 4 marks the hit frame. The held sprite is placed 29 to the facing side
        // and 21 up, then damaged. Without flag 4 or 0x10 it is held 18 to the side and 15 up.
        // With 0x10 alone it is not moved.
        if ((controlFlags[currentIndex] & 4) != 0) {
            setX(playerIndex, facingFlags[currentIndex] != 0 ? posX[currentIndex] - 29 : posX[currentIndex] + 29);
            setY(playerIndex, baseY[currentIndex] - 21);
            lastDamage[target] = hitPoints[target];
            hitPoints[target] -= attackTable[attackKind[currentIndex]][0]
                    * damageScaleTable[playerCharacter << 1][difficultyLevel] >> 4;
            if (hitPoints[target] < 0) {
                hitPoints[target] = 0;
            }
            lastDamage[target] = lastDamage[target] - hitPoints[target];
            comboWindow = 0;
            if (soundMode == 0 && screenState != 29) {
                queueTrack(attackTable[attackKind[currentIndex]][2]);
            }
        } else if ((controlFlags[currentIndex] & 0x10) == 0) {
            setX(playerIndex, facingFlags[currentIndex] != 0 ? posX[currentIndex] - 18 : posX[currentIndex] + 18);
            setY(playerIndex, baseY[currentIndex] - 15);
        }
        if ((controlFlags[currentIndex] & 1) != 0) {
            setMotionX(currentIndex, 0, 0);
            animState[currentIndex] = 0;
            actionCodes[currentIndex] = 1;
            advanceFrame(1);
            stateFlags[playerIndex] &= ~0x400;
            grabTarget[currentIndex] = -1;
        }
        addToLayer(2);
        return 0;
    }

    private int updatePlayerDeath() {
        advanceFrame(1);
        // Bit 2 of gameFlags is set on every frame of this action. On animation end the
        // method switches to action 50 and returns without addToLayer.
        gameFlags |= 2;
        if ((controlFlags[currentIndex] & 1) != 0) {
            fightFlags |= 2;
            phaseTicks = 0;
            actionCodes[currentIndex] = 50;
            return 0;
        }
        addToLayer(2);
        return 0;
    }

    private static int updateNone() {
        return 0;
    }

    private int updatePickUp() {
        advanceFrame(1);
        if ((controlFlags[currentIndex] & 1) != 0) {
            animState[currentIndex] = itemType[currentIndex] == 2 ? 31 : 30;
            actionCodes[currentIndex] = 1;
            advanceFrame(1);
        }
        enqueueTarget();
        addToLayer(2);
        return 0;
    }

   private int updateThrowItem() {
      // Read before the updates below, which may change childIndex.
      int heldChild = this.childIndex[this.currentIndex];
      this.advanceFrame(1);
      this.stepHorizontal();
      if (this.entityGroups[this.currentIndex] == 2) {
         this.updateEnemyAi();
      }

      int x;
      if ((this.controlFlags[this.currentIndex] & 16) != 0) {
         switch (this.itemType[this.currentIndex]) {
            case 0:
            case 1:
               if (this.facingFlags[this.currentIndex] != 0) {
                  this.setMotionXUnits(heldChild, -12, 0);
               } else {
                  this.setMotionXUnits(heldChild, 12, 0);
               }

               // Inverts the framePart1 = itemBaseFrames[itemType] + actionTimers rule used by the
               // update methods, so the child keeps its current frame.
               this.actionTimers[heldChild] = this.framePart1[heldChild] - this.itemBaseFrames[this.itemType[this.currentIndex]];
               this.actionCodes[heldChild] = 42;
               break;
            case 2:
               x = this.carryPointTable[this.entityKind[this.currentIndex]][2][1][1];
               int bx;
               this.facingFlags[heldChild] = this.facingFlags[this.currentIndex];
               if (this.facingFlags[this.currentIndex] != 0) {
                  bx = this.posX[heldChild] + x;
                  this.setX(heldChild, this.posX[this.currentIndex] - x);
                  if (this.itemType[this.currentIndex] == 2) {
                     // adjustHorizontal works on currentIndex, so switch to the child for the call
                     int saved = this.currentIndex;
                     this.currentIndex = heldChild;
                     this.adjustHorizontal(bx);
                     this.currentIndex = saved;
                     // Places the parent x away from the child's adjusted position, so the pair
                     // stays x apart.
                     this.setX(this.currentIndex, this.posX[heldChild] + x);
                  }
               } else {
                  bx = this.posX[heldChild] - x;
                  this.setX(heldChild, this.posX[this.currentIndex] + x);
                  if (this.itemType[this.currentIndex] == 2) {
                     int saved = this.currentIndex;
                     this.currentIndex = heldChild;
                     this.adjustHorizontal(bx);
                     this.currentIndex = saved;
                     this.setX(this.currentIndex, this.posX[heldChild] - x);
                  }
               }

               if (this.facingFlags[this.currentIndex] != 0) {
                  this.setMotionXUnits(heldChild, -8, 0);
               } else {
                  this.setMotionXUnits(heldChild, 8, 0);
               }

               // In 16.16, -524288 is -8.0 and 327680 is 5.0.
               this.setMotionY(heldChild, -524288, 327680);
               this.actionTimers[heldChild] = 0;
               this.actionIds[heldChild] = 0;
               this.actionCodes[heldChild] = 44;
               break;
            default:
               break;
         }

         if (this.entityGroups[this.currentIndex] == 0) {
            this.stateFlags[heldChild] |= 512;
         }

         this.animState[heldChild] = 0;
         // A negative carryPointIndex means no offset: entry 0 is taken from the depth, entry 1 is
         // mirrored by facing onto x, and entry 2 is added to y.
         if (this.carryPointIndex[this.currentIndex] >= 0) {
            x = this.carryPointTable[this.entityKind[this.currentIndex]][this.itemType[this.currentIndex]][this.carryPointIndex[this.currentIndex]][0];
            int carryOffsetX = this.carryPointTable[this.entityKind[this.currentIndex]][this.itemType[this.currentIndex]][this.carryPointIndex[this.currentIndex]][1];
            int y = this.carryPointTable[this.entityKind[this.currentIndex]][this.itemType[this.currentIndex]][this.carryPointIndex[this.currentIndex]][2];
            this.facingFlags[heldChild] = this.facingFlags[this.currentIndex];
            if (this.facingFlags[this.currentIndex] != 0) {
               this.setX(heldChild, this.posX[this.currentIndex] - carryOffsetX);
            } else {
               this.setX(heldChild, this.posX[this.currentIndex] + carryOffsetX);
            }

            this.setY(heldChild, this.baseY[this.currentIndex] + y);
            this.setZFixed(heldChild, this.zFixed[this.currentIndex] - x);
         }

         // Marking both fields -1 makes the spawn above run only once per child.
         this.childIndex[this.currentIndex] = -1;
         this.itemType[this.currentIndex] = -1;
      }

      if ((this.controlFlags[this.currentIndex] & 1) != 0) {
         this.setMotionX(this.currentIndex, 0, 0);
         // childIndex was just cleared if a spawn ran, so 30 is used only when no spawn happened.
         this.animState[this.currentIndex] = this.childIndex[this.currentIndex] != -1 ? 30 : 0;
         this.actionCodes[this.currentIndex] = 1;
         this.advanceFrame(1);
         this.handleMoveKeys();
      }

      this.enqueueActive();
      this.enqueueTarget();
      this.addToLayer(2);
      return 0;
   }

   private int updateGameController() {
      // -2 is ~1, clearing bit 0 every call.
      this.fightFlags &= -2;
      // comboCount survives only while comboWindow is above zero.
      if (this.comboWindow > 0) {
         --this.comboWindow;
      } else {
         this.comboCount = 0;
      }

      // idleFrames counts consecutive frames that meet every condition; any break resets it.
      if (this.groupCounts[2] <= 0 && (this.fightFlags & 8) == 0 && this.animState[this.playerIndex] == 0 && this.screenState == 6) {
         ++this.idleFrames;
      } else {
         this.idleFrames = 0;
      }

      int goArrowSlot;
      // Bit 8 keeps this to one sprite until updateGoArrow clears it.
      if (this.idleFrames >= 12 && (this.fightFlags & 8) == 0) {
         goArrowSlot = this.allocSprite(39, 5, 7, 98, 35, 0, 1);
         this.teamIds[goArrowSlot] = 3;
         this.paletteIndex[goArrowSlot] = -1;
         this.hitPoints[goArrowSlot] = 0;
         this.fightFlags |= 8;
      }

      if ((this.fightFlags & 2) != 0) {
         // In the bit-1 phase, phaseTicks 9 spends a life or sets gameFlags bit 2 when none is
         // left, and phaseTicks 10 resets the player and starts the bit-4 phase.
         ++this.phaseTicks;
         if (this.phaseTicks == 9) {
            if (this.livesLeft == 0) {
               this.gameFlags |= 4;
            } else {
               --this.livesLeft;
            }
         } else if (this.phaseTicks == 10) {
            this.animState[this.playerIndex] = 0;
            this.actionCodes[this.playerIndex] = 1;
            this.setX(this.playerIndex, this.scrollX + 50);
            switch (this.currentStage) {
               case 0:
                  this.setZ(this.playerIndex, 20);
                  break;
               case 1:
                  this.setZ(this.playerIndex, 30);
                  break;
               case 2:
                  this.setZ(this.playerIndex, 25);
                  break;
               default:
                  break;
            }

            this.setGroundLevel(this.playerIndex);
            this.setMotion(this.playerIndex, 0, 0, 0, 0, 0, 0);
            this.loadedAnim[this.playerIndex] = -1;
            this.controlFlags[this.playerIndex] = 0;
            this.stateFlags[this.playerIndex] = 128;
            this.attributes[this.playerIndex] = 0;
            this.facingFlags[this.playerIndex] = 0;
            this.teamIds[this.playerIndex] = 0;
            this.entityCommands[this.playerIndex] = 0;
            this.hitPoints[this.playerIndex] = this.playerCharacter == 0 ? 50 : 35;
            this.lastDamage[this.playerIndex] = 0;
            this.lockedAttacker[this.playerIndex] = -1;
            this.entityKind[this.playerIndex] = 0;
            this.invulnerableTimers[this.playerIndex] = 20;
            this.phaseTicks = 0;
            // Ends the bit-1 phase and starts the bit-4 phase, which runs until phaseTicks reaches
            // 20.
            this.fightFlags &= -3;
            this.fightFlags |= 4;
            this.gameFlags &= -3;
            this.timeLeft = 1440;
         }
      }

      if ((this.fightFlags & 4) != 0) {
         // Sets stateFlags bit 2 on odd ticks only.
         if ((this.phaseTicks & 1) != 0) {
            this.stateFlags[this.playerIndex] |= 2;
         }

         ++this.phaseTicks;
         if (this.phaseTicks == 20) {
            this.fightFlags &= -5;
            // -2177 is ~2176, clearing bits 128 and 2048, including the 128 set during the reset.
            this.stateFlags[this.playerIndex] &= -2177;
            this.phaseTicks = 0;
         }
      }

      return 0;
   }

   private int latchPlayerSideFlags() {
      // Moves bit 0 into bit 1 and then clears bit 0, so bit 1 holds the previous call's bit 0:
      // 0b01 becomes 0b10, 0b10 becomes 0b00.
      this.playerSideFlags = (this.playerSideFlags & 1) != 0 ? this.playerSideFlags | 2 : this.playerSideFlags & -3;
      this.playerSideFlags &= -2;
      return 0;
   }

   private int updateHitEffect() {
      this.advanceFrame(1);
      // Returns 2 without drawing once controlFlags bit 1 is set.
      if ((this.controlFlags[this.currentIndex] & 1) != 0) {
         return 2;
      } else {
         this.addToLayer(0);
         return 0;
      }
   }

   private int updateGoArrow() {
      this.advanceFrame(1);
      if ((this.controlFlags[this.currentIndex] & 1) != 0) {
         if (this.animState[this.currentIndex] == 1) {
            // Clearing bit 8 lets updateGameController spawn another sprite after 12 more idle frames.
            this.fightFlags &= -9;
         }

         return 2;
      } else {
         this.addToLayer(0);
         return 0;
      }
   }

   private int updateAttachedEffect() {
      int parent = this.grabTarget[this.currentIndex];
      this.advanceFrame(1);
      // Follows the parent every frame; the y offset is 3, or 14 on stage 2, shifted into 16.16.
      this.setPositionFixed(this.currentIndex, this.xFixed[parent], this.yFixed[parent] + ((this.currentStage != 2 ? 3 : 14) << 16), this.zFixed[parent]);
      if ((this.controlFlags[this.currentIndex] & 1) != 0) {
         return 2;
      } else {
         this.addToLayer(1);
         return 0;
      }
   }

   private int updateRestingItem() {
      if ((this.stateFlags[this.currentIndex] & 256) == 0) {
         this.framePart1[this.currentIndex] = this.itemBaseFrames[this.itemType[this.currentIndex]] + this.actionTimers[this.currentIndex];
      }

      this.framePart2[this.currentIndex] = -1;
      this.framePart3[this.currentIndex] = -1;
      this.addToLayer(2);
      return 0;
   }

   private int updateFlyingItem() {
      this.xFixed[this.currentIndex] += this.xVelocity[this.currentIndex];
      this.posX[this.currentIndex] = this.xFixed[this.currentIndex] >> 16;
      this.xVelocity[this.currentIndex] += this.xAcceleration[this.currentIndex];
      this.framePart1[this.currentIndex] = this.itemBaseFrames[this.itemType[this.currentIndex]] + this.actionTimers[this.currentIndex];
      this.actionTimers[this.currentIndex]--;
      // Wraps the counter into 0..7; decrementing 0 gives -1 & 7 = 7, so the frames cycle
      // backwards.
      this.actionTimers[this.currentIndex] &= 7;
      this.attackOffsetX[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][0];
      this.attackOffsetY[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][1];
      this.attackOffsetZ[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][2];
      this.extentX[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][3];
      this.extentY[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][4];
      this.extentZ[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][5];
      this.attackHitType[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][6];
      this.attackKind[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][7];
      this.controlFlags[this.currentIndex] |= 4;
      this.enqueueActive();
      this.addToLayer(2);
      // Returns 2 once x leaves the open range scrollX+20 to scrollX+196; with scrollX 100 the
      // entity is kept at 121..295.
      return this.posX[this.currentIndex] > this.scrollX + 20 && this.posX[this.currentIndex] < this.scrollX + 196 ? 0 : 2;
   }

   private int updateFallingItem() {
      this.stepBoth();
      this.framePart1[this.currentIndex] = this.itemBaseFrames[this.itemType[this.currentIndex]] + this.actionTimers[this.currentIndex];
      // Effect 3 holds a still frame and later uses 6 as its timer.
      if (this.itemType[this.currentIndex] != 3) {
         this.actionTimers[this.currentIndex]--;
         this.actionTimers[this.currentIndex] &= 7;
      }

      if (this.isOnGround()) {
         this.setGroundLevel(this.currentIndex);
         this.setMotionYUnits(this.currentIndex, 0, 0);
         this.controlFlags[this.currentIndex] = 0;
         this.stateFlags[this.currentIndex] = 0;
         this.actionCodes[this.currentIndex] = 41;
         this.animState[this.currentIndex] = -1;
         this.actionTimers[this.currentIndex] = this.itemType[this.currentIndex] == 3 ? 6 : 0;
      }

      this.addToLayer(2);
      return 0;
   }

   private int updateBouncingItem() {
      this.stepBoth();
      // Bit 64 asks for a reversal: the speed is negated, the facing is flipped and the bit is
      // consumed, so it acts once.
      if ((this.stateFlags[this.currentIndex] & 64) != 0) {
         this.setMotionX(this.currentIndex, -this.xVelocity[this.currentIndex], 0);
         this.facingFlags[this.currentIndex] ^= 1;
         this.stateFlags[this.currentIndex] &= -65;
         if (this.soundMode == 0 && this.screenState != 29) {
            this.queueTrack(3);
         }
      }

      // 262144 is 4.0 in 16.16; the frame is chosen from the vertical speed.
      if (this.yVelocity[this.currentIndex] > 262144) {
         this.framePart1[this.currentIndex] = 21;
      } else if (this.yVelocity[this.currentIndex] > 0) {
         this.framePart1[this.currentIndex] = 24;
      } else {
         this.framePart1[this.currentIndex] = 23;
      }

      this.attackOffsetX[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][0];
      this.attackOffsetY[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][1];
      this.attackOffsetZ[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][2];
      this.extentX[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][3];
      this.extentY[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][4];
      this.extentZ[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][5];
      this.attackHitType[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][6];
      this.attackKind[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][7];
      this.controlFlags[this.currentIndex] |= 4;
      if (this.isOnGround()) {
         this.setGroundLevel(this.currentIndex);
         // The ground is hit with actionIds 0, 1, 2: the first two landings bounce with 10.0 and
         // then 5.0 (655360 is 10.0 in 16.16), and the third stops the body and switches to action
         // 45.
         if (this.actionIds[this.currentIndex] == 2) {
            this.setMotionYUnits(this.currentIndex, 0, 0);
            // 131072 is 2.0 in 16.16, pointing away from the facing side.
            this.xAcceleration[this.currentIndex] = this.facingFlags[this.currentIndex] != 0 ? 131072 : -131072;
            this.actionIds[this.currentIndex] = 0;
            this.actionCodes[this.currentIndex] = 45;
         } else {
            // each bounce is half as high as the previous one
            this.setMotionY(this.currentIndex, -(655360 >> this.actionIds[this.currentIndex]), 327680);
            this.actionIds[this.currentIndex]++;
         }

         if (this.soundMode == 0 && this.screenState != 29) {
            this.queueTrack(3);
         }

         this.framePart1[this.currentIndex] = 22;
      }

      this.enqueueActive();
      this.addToLayer(2);
      return 0;
   }

   private int updateSliding() {
      this.stepHorizontal();
      if ((this.stateFlags[this.currentIndex] & 64) != 0) {
         this.setMotionX(this.currentIndex, -this.xVelocity[this.currentIndex], -this.xAcceleration[this.currentIndex]);
         this.facingFlags[this.currentIndex] ^= 1;
         this.stateFlags[this.currentIndex] &= -65;
         if (this.soundMode == 0 && this.screenState != 29) {
            this.queueTrack(3);
         }
      }

      // Once the speed points opposite to what the facing allows, it is zeroed so the check below
      // ends the slide.
      if (this.facingFlags[this.currentIndex] != 0 ? this.xVelocity[this.currentIndex] > 0 : this.xVelocity[this.currentIndex] < 0) {
         this.setMotionX(this.currentIndex, 0, 0);
      }

      this.framePart1[this.currentIndex] = this.itemBaseFrames[this.itemType[this.currentIndex]] + this.actionTimers[this.currentIndex];
      if (this.xVelocity[this.currentIndex] == 0) {
         this.controlFlags[this.currentIndex] = 0;
         this.stateFlags[this.currentIndex] = 0;
         this.actionCodes[this.currentIndex] = 41;
         this.animState[this.currentIndex] = -1;
      } else {
         if (this.facingFlags[this.currentIndex] != 0) {
            // The animation runs backwards when facing flag is set.
            this.actionTimers[this.currentIndex]--;
         } else {
            this.actionTimers[this.currentIndex]++;
         }

         // Wraps into 0..3 in either direction, as -1 & 3 = 3.
         this.actionTimers[this.currentIndex] &= 3;
      }

      this.attackOffsetX[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][0];
      this.attackOffsetY[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][1];
      this.attackOffsetZ[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][2];
      this.extentX[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][3];
      this.extentY[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][4];
      this.extentZ[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][5];
      this.attackHitType[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][6];
      this.attackKind[this.currentIndex] = this.hitTable[this.itemType[this.currentIndex]][7];
      this.controlFlags[this.currentIndex] |= 4;
      this.enqueueActive();
      this.addToLayer(2);
      return 0;
   }

   private int updateSentryRight() {
      // Dropped once more than 300 pixels behind scrollX.
      if (this.posX[this.currentIndex] + 300 < this.scrollX) {
         return 2;
      }

      this.advanceFrame(1);
      // The player must be 31 to 129 pixels to the right; settings[1] must be 0..2 to index
      // chaseStates.
      if (this.posX[this.currentIndex] + 30 < this.posX[this.playerIndex] && this.posX[this.currentIndex] + 130 > this.posX[this.playerIndex]) {
         this.animState[this.currentIndex] = this.chaseStates[0][this.settings[1]];
      } else {
         this.animState[this.currentIndex] = 1;
      }

      this.enqueueActive();
      this.addToLayer(3);
      return 0;
   }

   private int updateSentryLeft() {
      if (this.posX[this.currentIndex] + 300 < this.scrollX) {
         return 2;
      }

      this.advanceFrame(1);
      // Mirror of updateSentryRight: the player must be 31 to 129 pixels to the left.
      if (this.posX[this.currentIndex] - 130 < this.posX[this.playerIndex] && this.posX[this.currentIndex] - 30 > this.posX[this.playerIndex]) {
         this.animState[this.currentIndex] = this.chaseStates[1][this.settings[1]];
      } else {
         this.animState[this.currentIndex] = 3;
      }

      this.enqueueActive();
      this.addToLayer(3);
      return 0;
   }

   private int updateWander() {
      // This one is dropped at 200 pixels behind scrollX.
      if (this.posX[this.currentIndex] + 200 < this.scrollX) {
         return 2;
      }

      if (this.animState[this.currentIndex] == -1) {
         // hidden: reappear at a random spot of the layout once the delay runs out
         if (++this.countdowns[this.currentIndex] == this.actionIds[this.currentIndex]) {
            int slot = abs(this.random.nextInt() % 9);
            // actionTimers selects one of the two layouts; layout y is measured upward from 109.
            this.setPositionUnits(this.currentIndex, this.wanderSpots[this.actionTimers[this.currentIndex]][slot][0], 109 - this.wanderSpots[this.actionTimers[this.currentIndex]][slot][1], 30);
            this.animState[this.currentIndex] = 0;
            this.loadedAnim[this.currentIndex] = -1;
         }
      } else {
         this.advanceFrame(1);
         if ((this.controlFlags[this.currentIndex] & 1) != 0) {
            this.animState[this.currentIndex] = -1;
            this.countdowns[this.currentIndex] = 0;
            // Hidden for (0..7) + 5, that is 5 to 12 frames, before the check above fires.
            this.actionIds[this.currentIndex] = (this.random.nextInt() & 7) + 5;
         } else {
            this.enqueueActive();
            this.addToLayer(3);
         }
      }

      return 0;
   }

   private int updateAnimOnly() {
      this.advanceFrame(1);
      this.addToLayer(2);
      return 0;
   }

    /**
     * Entity state lives in parallel arrays indexed by entity, and the step and input methods below
     * all act on the slot in currentIndex. Any code that points currentIndex elsewhere must restore it
     * before the next such call.
     */
    // Applies the held keys to the current entity; returns 1 when a key started an action.
    private int processInput() {
        int unused = 0;
        int handled = 0;
        int flag;
        // Direction bits are tested in the order 4, 8, 1, 2 and only the first one set acts, so
        // holding two directions never moves on both axes in one call. Each branch tries a grab
        // first and moves only when tryGrabEnemy returns -1.
        if ((commandFlags & 4) != 0) {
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
                setMotionX(currentIndex, 0, 0);
                // The animation and frame restart only on entering action code 2, so a held
                // direction keeps the cycle running instead of resetting it every call. Animation
                // 32 replaces 1 while effects is 2.
                if (this.actionCodes[currentIndex] != 2) {
                    animState[currentIndex] = itemType[currentIndex] != 2 ? 1 : 32;
                    this.actionCodes[currentIndex] = 2;
                    advanceFrame(1);
                }
                // Keys 4 and 8 use column 1 of the entity's physicsFixedTable row with opposite
                // signs; keys 1 and 2 use column 0.
                setMotionZ(currentIndex, physicsFixedTable[entityKind[currentIndex]][1], 0);
                stepDepth();
                startFalling();
            }
            flag = 1;
            handled = flag;
        } else if ((commandFlags & 8) != 0) {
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
                setMotionX(currentIndex, 0, 0);
                if (this.actionCodes[currentIndex] != 2) {
                    animState[currentIndex] = itemType[currentIndex] != 2 ? 1 : 32;
                    this.actionCodes[currentIndex] = 2;
                    advanceFrame(1);
                }
                setMotionZ(currentIndex, -physicsFixedTable[entityKind[currentIndex]][1], 0);
                stepDepth();
                startFalling();
            }
            flag = 1;
            handled = flag;
        } else if ((commandFlags & 1) != 0) {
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
                // With bit 0x1000 held, an entity of entityKind 0 only turns. The early return also
                // skips the frame-counter update at the end of the method. Bit 0x2000 does the
                // same for the other direction.
                if (entityKind[currentIndex] == 0 && (commandFlags & 0x1000) != 0) {
                    return 1;
                }
                setMotionZ(currentIndex, 0, 0);
                if (this.actionCodes[currentIndex] != 2) {
                    animState[currentIndex] = itemType[currentIndex] != 2 ? 1 : 32;
                    this.actionCodes[currentIndex] = 2;
                    advanceFrame(1);
                }
                setMotionX(currentIndex, -physicsFixedTable[entityKind[currentIndex]][0], 0);
                stepHorizontal();
                startFalling();
            }
            flag = 1;
            handled = flag;
        } else if ((commandFlags & 2) != 0) {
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
                if (entityKind[currentIndex] == 0 && (commandFlags & 0x2000) != 0) {
                    return 1;
                }
                setMotionZ(currentIndex, 0, 0);
                if (this.actionCodes[currentIndex] != 2) {
                    animState[currentIndex] = itemType[currentIndex] != 2 ? 1 : 32;
                    this.actionCodes[currentIndex] = 2;
                    advanceFrame(1);
                }
                setMotionX(currentIndex, physicsFixedTable[entityKind[currentIndex]][0], 0);
                stepHorizontal();
                startFalling();
            }
            flag = 1;
            handled = flag;
        }
        // The action bits below are checked independently of the direction chain above, so one
        // call can both move and start an action. They are tried in the order 0x10, 0x20, 0x200,
        // 0x80, then the per-entityKind bits, and only the first match acts.
        int target;
        if ((commandFlags & 0x10) != 0) {
            setMotionX(currentIndex, 0, 0);
            setMotionZ(currentIndex, 0, 0);
            // A childIndex of -1 means nothing is held. With a child held, 0x10 picks an animation
            // from itemType and sets action code 35. An itemType value outside 0 to 3 leaves both
            // unchanged.
            if (childIndex[currentIndex] != -1) {
                switch (itemType[currentIndex]) {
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
                        if (soundMode == 0 && screenState != 29) {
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
                if ((hit = findPickupItem()) != -1) {
                    childIndex[currentIndex] = hit;
                    // The grabber copies the hit entity's itemType, so the branches keyed on
                    // itemType then follow the hit entity's value.
                    itemType[currentIndex] = itemType[hit];
                    int[] anims;
                    int idx;
                    int value;
                    if (itemType[hit] == 2) {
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
                } else if (entityKind[currentIndex] == 0 && hasNearbyEnemy()) {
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
                    self.setMotionX(idx, value, value2);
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
        } else if ((commandFlags & 0x20) != 0) {
            // Velocity is zeroed even when neither branch below starts an action, and the call
            // still reports the key as handled.
            setMotionX(currentIndex, 0, 0);
            setMotionZ(currentIndex, 0, 0);
            int[] actions;
            int index;
            int code;
            if (entityKind[currentIndex] == 0 && childIndex[currentIndex] == -1 && hasNearbyEnemy()) {
                animState[currentIndex] = 41;
                actions = this.actionCodes;
                index = currentIndex;
                code = 21;
                actions[index] = code;
                advanceFrame(1);
            } else if (itemType[currentIndex] != 2) {
                animState[currentIndex] = 5;
                actions = this.actionCodes;
                index = currentIndex;
                code = 4;
                actions[index] = code;
                advanceFrame(1);
            }
            flag = 1;
            handled = flag;
        } else if ((commandFlags & 0x200) != 0 && itemType[currentIndex] != 2) {
            animState[currentIndex] = 9;
            this.actionCodes[currentIndex] = 6;
            advanceFrame(1);
            flag = 1;
            handled = flag;
        } else if ((commandFlags & 0x80) != 0 && itemType[currentIndex] != 2) {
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
                // setMotionY unmirrored.
                offset = -physicsFixedTable[entityKind[currentIndex]][3];
            } else {
                self = this;
                index = currentIndex;
                offset = physicsFixedTable[entityKind[currentIndex]][3];
            }
            self.setMotionX(index, offset, 0);
            setMotionY(currentIndex, physicsFixedTable[entityKind[currentIndex]][2], physicsFixedTable[entityKind[currentIndex]][4]);
            setMotionZ(currentIndex, 0, 0);
            stepBoth();
            flag = 1;
            handled = flag;
        } else {
            switch (entityKind[currentIndex]) {
                case 0:
                    // For entityKind 0 the order is 0x100, 0x400, then 0x40, and the first match
                    // breaks out of the switch. While itemType is 2, 0x100 only zeroes velocity.
                    if ((commandFlags & 0x100) != 0) {
                        setMotionX(currentIndex, 0, 0);
                        setMotionZ(currentIndex, 0, 0);
                        if (itemType[currentIndex] != 2) {
                            // This releases a held child. The child's timer is chosen from the
                            // current itemType value, so itemType must still be intact here; it is
                            // cleared to -1 only after the child is set up. 262144 is 4 << 16,
                            // -393216 is -6 << 16 and 524288 is 8 << 16.
                            if (childIndex[currentIndex] != -1) {
                                int child = childIndex[currentIndex];
                                controlFlags[child] = 0;
                                int[] timers;
                                int index;
                                int value;
                                if (itemType[currentIndex] == 3) {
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
                                self.setMotionX(idx, value2, 0);
                                setMotionY(child, -393216, 524288);
                                this.actionCodes[child] = 43;
                                childIndex[currentIndex] = -1;
                                itemType[currentIndex] = -1;
                            }
                            animState[currentIndex] = 35;
                            this.actionCodes[currentIndex] = 5;
                            advanceFrame(1);
                        }
                        flag = 1;
                        handled = flag;
                        break;
                    }
                    if ((commandFlags & 0x400) != 0) {
                        setMotionX(currentIndex, 0, 0);
                        setMotionZ(currentIndex, 0, 0);
                        // With itemType 1 the key starts action 35 whether or not a child is held.
                        // Otherwise it starts action 22 only when nothing is held. With a child of
                        // any other kind, the key is consumed with only the velocity reset.
                        if (itemType[currentIndex] == 1) {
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
                            self.setMotionX(index, value, value2);
                            stepHorizontal();
                            advanceFrame(1);
                        }
                        flag = 1;
                        handled = flag;
                        break;
                    }
                    if ((commandFlags & 0x40) != 0 && childIndex[currentIndex] == -1) {
                        setMotionX(currentIndex, 0, 0);
                        setMotionZ(currentIndex, 0, 0);
                        animState[currentIndex] = 40;
                        this.actionCodes[currentIndex] = 8;
                        advanceFrame(1);
                        flag = 1;
                        handled = flag;
                    }
                    break;
                case 1:
                    if ((commandFlags & 0x400) != 0 && itemType[currentIndex] == 1) {
                        setMotionX(currentIndex, 0, 0);
                        setMotionZ(currentIndex, 0, 0);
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
                    // EntityKinds 2, 4 and 5 share this key. Only type 4 gets the mirrored 10 << 16
                    // / 2.5 * 65536 push and action code 29; the others take action code 8.
                    if ((commandFlags & 0x400) != 0 && childIndex[currentIndex] == -1) {
                        setMotionX(currentIndex, 0, 0);
                        setMotionZ(currentIndex, 0, 0);
                        animState[currentIndex] = 34;
                        if (entityKind[currentIndex] == 4) {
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
                            self.setMotionX(index, value, value2);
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
                    // Here the current entity seizes the player. Only entityKinds 4 and 2 do so;
                    // type 5 breaks out of the switch with the key unhandled.
                    if ((commandFlags & 0x40) != 0 && childIndex[currentIndex] == -1 && canGrabPlayer()) {
                        setMotionX(currentIndex, 0, 0);
                        setMotionZ(currentIndex, 0, 0);
                        GameCanvas self;
                        int index;
                        int value;
                        if (entityKind[currentIndex] == 4) {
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
                                int playerPrevX = posX[playerIndex];
                                int savedIndex = currentIndex;
                                setX(playerIndex, posX[currentIndex] - 18);
                                currentIndex = playerIndex;
                                adjustHorizontal(playerPrevX);
                                currentIndex = savedIndex;
                                setX(currentIndex, posX[playerIndex] + 18);
                                facingArr = this.facingFlags;
                                idx = playerIndex;
                                bit = 0;
                            } else {
                                int playerPrevX = posX[playerIndex];
                                int savedIndex = currentIndex;
                                setX(playerIndex, posX[currentIndex] + 18);
                                currentIndex = playerIndex;
                                adjustHorizontal(playerPrevX);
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
                            if (entityKind[currentIndex] != 2) {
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
                                int playerPrevX = posX[playerIndex];
                                int savedIndex = currentIndex;
                                setX(playerIndex, posX[currentIndex] - 14);
                                currentIndex = playerIndex;
                                adjustHorizontal(playerPrevX);
                                currentIndex = savedIndex;
                                setX(currentIndex, posX[playerIndex] + 14);
                                this.facingFlags[playerIndex] = 0;
                                selfRef = this;
                                idx = playerIndex;
                                speed = 655360;
                            } else {
                                int playerPrevX = posX[playerIndex];
                                int savedIndex = currentIndex;
                                setX(playerIndex, posX[currentIndex] + 14);
                                currentIndex = playerIndex;
                                adjustHorizontal(playerPrevX);
                                currentIndex = savedIndex;
                                setX(currentIndex, posX[playerIndex] - 14);
                                this.facingFlags[playerIndex] = 1;
                                selfRef = this;
                                idx = playerIndex;
                                speed = -655360;
                            }
                            // The values mirror with facing: 655360 is 10 << 16, -1441792 is -22
                            // << 16 and 524288 is 8 << 16.
                            selfRef.setMotion(idx, speed, -1441792, 0, 0, 524288, 0);
                            self = this;
                            index = playerIndex;
                            value = baseY[currentIndex];
                        }
                        self.setY(index, value);
                        // This adds one raw unit to the grabber's zFixed, which is 1/65536 in the
                        // 16.16 scale used by stepYPosition.
                        setZFixed(playerIndex, zFixed[currentIndex] + 1);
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
        xFixed[currentIndex] += xVelocity[currentIndex];
        posX[currentIndex] = xFixed[currentIndex] >> 16;
        // adjustHorizontal receives the x from before the move.
        adjustHorizontal(prevX);
        xVelocity[currentIndex] += xAcceleration[currentIndex];
    }

    /**
     * This uses the same update order as stepHorizontal on the yFixed track: yFixed advances by
     * yVelocity, baseY takes its integer part, then yVelocity grows by yAcceleration. No adjust
     * call follows, so baseY is not corrected here.
     */
    private void stepVertical() {
        yFixed[currentIndex] += yVelocity[currentIndex];
        baseY[currentIndex] = yFixed[currentIndex] >> 16;
        yVelocity[currentIndex] += yAcceleration[currentIndex];
    }

    /**
     * This uses the same scheme on the z track, and adjustDepth receives the previous zPos.
     */
    private void stepDepth() {
        int prevZ = zPos[currentIndex];
        zFixed[currentIndex] += zVelocity[currentIndex];
        zPos[currentIndex] = zFixed[currentIndex] >> 16;
        adjustDepth(prevZ);
        zVelocity[currentIndex] += zAcceleration[currentIndex];
    }

    /**
     * This moves x and the yFixed track; zFixed is left alone.
     */
    private void stepBoth() {
        stepHorizontal();
        stepVertical();
    }

    /**
     * While controlFlags bit 1 is clear, a 0x10 press by the player is stored in attributes bit 1.
     * Once controlFlags bit 1 is set, a stored press is replayed as the lunge or the alternating
     * animations 3 and 4. With none stored, the entity goes idle and re-reads the move keys. The
     * stored bit is cleared either way.
     */
    private void updateAttackChain() {
        int[] attrs;
        int index;
        int value;
        if ((controlFlags[currentIndex] & 1) == 1) {
            if ((this.attributes[currentIndex] & 1) == 1) {
                int[] actions;
                int idx;
                int code;
                if (entityKind[currentIndex] == 0 && hasNearbyEnemy()) {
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
                    self.setMotionX(idx2, value2, value3);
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
            if (currentIndex != playerIndex || (commandFlags & 0x10) == 0) {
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
            setMotionX(currentIndex, 0, 0);
            setMotionZ(currentIndex, 0, 0);
            advanceFrame(1);
            handleMoveKeys();
        }
    }

    /**
     * This does nothing unless isOnGround returns true, and any stored 0x10 press is dropped. The
     * speed is read from animState before it is overwritten with 7: 0 after animation 43,
     * otherwise 8 << 16. xAcceleration is added to the x speed on each stepHorizontal, and here
     * its sign is opposite to the one walking uses for the same facing.
     */
    private void checkLanding() {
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
                dirs = xAcceleration;
                idx = currentIndex;
                value = speed;
            } else {
                dirs = xAcceleration;
                idx = currentIndex;
                value = -speed;
            }
            dirs[idx] = value;
            setMotionY(currentIndex, 0, 0);
            advanceFrame(1);
        }
    }

    /**
     * Only entityKind 0 reads move keys here, with the same key order and grab-first rule as
     * processInput. Unlike there, the grabber's flags and counter are always reset, the walk
     * animation restarts on every call, and startFalling is not called.
     */
    private void handleMoveKeys() {
        if (entityKind[currentIndex] != 0) {
            return;
        }
        int unused = 0;
        if ((commandFlags & 4) != 0) {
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
            setMotionX(currentIndex, 0, 0);
            animState[currentIndex] = itemType[currentIndex] != 2 ? 1 : 32;
            actionCodes[currentIndex] = 2;
            advanceFrame(1);
            setMotionZ(currentIndex, physicsFixedTable[entityKind[currentIndex]][1], 0);
            stepDepth();
            return;
        }
        if ((commandFlags & 8) != 0) {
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
            setMotionX(currentIndex, 0, 0);
            animState[currentIndex] = itemType[currentIndex] != 2 ? 1 : 32;
            actionCodes[currentIndex] = 2;
            advanceFrame(1);
            setMotionZ(currentIndex, -physicsFixedTable[entityKind[currentIndex]][1], 0);
            stepDepth();
            return;
        }
        GameCanvas self;
        int index;
        int value;
        if ((commandFlags & 1) != 0) {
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
            if (entityKind[currentIndex] == 0 && (commandFlags & 0x1000) != 0) {
                return;
            }
            setMotionZ(currentIndex, 0, 0);
            animState[currentIndex] = itemType[currentIndex] != 2 ? 1 : 32;
            actionCodes[currentIndex] = 2;
            advanceFrame(1);
            self = this;
            index = currentIndex;
            value = -physicsFixedTable[entityKind[currentIndex]][0];
        } else {
            if ((commandFlags & 2) == 0) {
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
            if (entityKind[currentIndex] == 0 && (commandFlags & 0x2000) != 0) {
                return;
            }
            setMotionZ(currentIndex, 0, 0);
            animState[currentIndex] = itemType[currentIndex] != 2 ? 1 : 32;
            actionCodes[currentIndex] = 2;
            advanceFrame(1);
            self = this;
            index = currentIndex;
            value = physicsFixedTable[entityKind[currentIndex]][0];
        }
        self.setMotionX(index, value, 0);
        stepHorizontal();
    }

    private boolean hasNearbyEnemy() {
        // Nothing is found unless bit 0 of fightFlags or playerSideFlags is set. Only lists 0 and 2 are
        // scanned, and only members with flag 16.
        if ((fightFlags & 1) == 0 && (playerSideFlags & 1) == 0) return false;
        for (int i = 0; i <= 2; i += 2) {
            for (int adversary = headLinks[i]; adversary != -1; adversary = nextLinks[adversary]) {
                if ((stateFlags[adversary] & 16) == 0) continue;
                boolean inRange = false;
                if (facingFlags[currentIndex] != 0) {
                    // The reach is 40 pixels toward smaller x for a nonzero facing, and toward
                    // larger x for facing 0. The two ±4 y bands overlap when y differs by at most
                    // 8.
                    if (posX[adversary] >= posX[currentIndex] - 40 && posX[adversary] <= posX[currentIndex] && zPos[adversary] - 4 <= zPos[currentIndex] + 4 && zPos[adversary] + 4 >= zPos[currentIndex] - 4) {
                        inRange = true;
                    }
                } else if (posX[adversary] <= posX[currentIndex] + 40 && posX[adversary] >= posX[currentIndex] && zPos[adversary] - 4 <= zPos[currentIndex] + 4 && zPos[adversary] + 4 >= zPos[currentIndex] - 4) {
                    inRange = true;
                }
                if (inRange) return true;
            }
        }
        return false;
    }

    private int tryGrabEnemy() {
        // Only a kind 0 entity with an empty hand can grab, and only when bit 0 of fightFlags or
        // playerSideFlags is set. The method returns the grabbed index, or -1.
        if (childIndex[currentIndex] != -1) return -1;
        if (entityKind[currentIndex] != 0) return -1;
        if ((fightFlags & 1) == 0 && (playerSideFlags & 1) == 0) return -1;
        for (int i = 0; i <= 2; i += 2) {
            for (int adversary = headLinks[i]; adversary != -1; adversary = nextLinks[adversary]) {
                if ((stateFlags[adversary] & 16) == 0) continue;
                if (facingFlags[currentIndex] != 0) {
                    // A nonzero facing grabs only an adversary facing 0 that stands 0 to 20 pixels
                    // toward smaller x, within 8 on y and on the same level.
                    if (facingFlags[adversary] != 0 || posX[adversary] < posX[currentIndex] - 20 || posX[adversary] > posX[currentIndex] || zPos[adversary] - 4 > zPos[currentIndex] + 4 || zPos[adversary] + 4 < zPos[currentIndex] - 4 || baseY[adversary] != baseY[currentIndex]) continue;
                    int originalEntity = currentIndex;
                    int originalX = posX[adversary];
                    // currentIndex points at the adversary during adjustHorizontal. The grabber
                    // is then placed from the adversary's resulting x, so the 15-pixel gap holds
                    // even if the adversary moved.
                    setX(adversary, posX[originalEntity] - 15);
                    currentIndex = adversary;
                    adjustHorizontal(originalX);
                    currentIndex = originalEntity;
                    setX(originalEntity, posX[adversary] + 15);
                    baseY[adversary] = baseY[originalEntity];
                    yFixed[adversary] = yFixed[originalEntity];
                    int previousEntity = currentIndex;
                    int previousHeight = zPos[adversary];
                    // The adversary takes the grabber's level, ground and y. The grabber then
                    // takes the adversary's y after adjustDepth, so both end at one height.
                    zPos[adversary] = zPos[originalEntity];
                    currentIndex = adversary;
                    adjustDepth(previousHeight);
                    currentIndex = previousEntity;
                    setZ(currentIndex, zPos[adversary]);
                    // The grabbed entity is drawn one step after the grabber.
                    zFixed[adversary] = zFixed[currentIndex] + 1;
                    return adversary;
                }
                if (facingFlags[adversary] != 1 || posX[adversary] > posX[currentIndex] + 20 || posX[adversary] < posX[currentIndex] || zPos[adversary] - 4 > zPos[currentIndex] + 4 || zPos[adversary] + 4 < zPos[currentIndex] - 4 || baseY[adversary] != baseY[currentIndex]) continue;
                int originalEntity = currentIndex;
                int originalX = posX[adversary];
                setX(adversary, posX[originalEntity] + 15);
                currentIndex = adversary;
                adjustHorizontal(originalX);
                currentIndex = originalEntity;
                setX(originalEntity, posX[adversary] - 15);
                baseY[adversary] = baseY[originalEntity];
                yFixed[adversary] = yFixed[originalEntity];
                int previousEntity = currentIndex;
                int previousHeight = zPos[adversary];
                zPos[adversary] = zPos[originalEntity];
                currentIndex = adversary;
                adjustDepth(previousHeight);
                currentIndex = previousEntity;
                setZ(currentIndex, zPos[adversary]);
                zFixed[adversary] = zFixed[currentIndex] + 1;
                return adversary;
            }
        }
        return -1;
    }

    private boolean canGrabPlayer() {
        if (groupCounts[0] == 0) return false;
        if ((fightFlags & 2) != 0) return false;
        // No attack is possible while the player has flag 128 or 2048 set (2176 is both), holds an
        // item, is grabbed, or has status bit 4.
        if ((stateFlags[playerIndex] & 2176) != 0) return false;
        if (childIndex[playerIndex] != -1) return false;
        if (grabTarget[playerIndex] != -1) return false;
        if ((controlFlags[playerIndex] & 4) != 0) return false;
        int deltaX = posX[playerIndex] - posX[currentIndex];
        int distanceZ = abs(zPos[playerIndex] - zPos[currentIndex]);
        // The player is in reach when less than 24 pixels ahead in the facing direction or at the
        // same x, on the same level, and under 6 apart on y. For example, deltaX -10 with facing 1
        // passes, but deltaX -24 does not.
        if (((deltaX <= -24 || deltaX >= 0 || facingFlags[currentIndex] != 1) && (deltaX >= 24 || deltaX <= 0 || facingFlags[currentIndex] != 0) && deltaX != 0) || baseY[currentIndex] != baseY[playerIndex] || distanceZ >= 6) return false;
        return true;
    }

    private int findPickupItem() {
        // The method returns the first match in list 4, or -1. An entity already holding something
        // never matches.
        if (childIndex[currentIndex] != -1) return -1;
        int selfX = posX[currentIndex];
        int selfY = baseY[currentIndex];
        int selfZ = zPos[currentIndex];
        for (int item = headLinks[4]; item != -1; item = nextLinks[item]) {
            // An item is skipped if it is on another level, has flag 256, or has a type bit not in
            // pickupTypeMasks for this kind. Kind 0 (15) takes types 0 to 3, kind 2 (4) only type 2,
            // and kinds 4 to 7 (0) none.
            if (selfY != baseY[item] || (stateFlags[item] & 256) != 0 || (1 << itemType[item] & pickupTypeMasks[entityKind[currentIndex]]) == 0) continue;
            int itemMinX = posX[item] + boxTable[itemType[item]][0];
            int itemMinZ = zPos[item] + boxTable[itemType[item]][1];
            int itemMaxX = itemMinX + boxTable[itemType[item]][2];
            int itemMaxZ = itemMinZ + boxTable[itemType[item]][3];
            boolean contact = false;
            // The inside test is strict. For example, type 2 at (100, 50) spans x 80 to 120 and y
            // 45 to 70, so a point at x 80 misses.
            if (selfX > itemMinX && selfX < itemMaxX && selfZ > itemMinZ && selfZ < itemMaxZ) contact = true;
            if (contact) return item;
        }
        return -1;
    }

    private void updateDifficulty() {
        // The level is a base from baseDifficultyLevels by settings[1] (0, 3 or 4) plus one per 30000
        // points, capped at 7. For example, settings[1] 1 with score 65000 gives 3 + 2 = 5.
        // settings[1] must be 0 to 2.
        this.difficultyLevel = (byte) (this.baseDifficultyLevels[this.settings[1]] + this.score / 30000);
        if (this.difficultyLevel > 7) this.difficultyLevel = 7;
    }

    private void computeInputFlags() {
        // Direction bits follow held keys, newly pressed keys or actionBits. Bits 4096 and 8192 are
        // added only when that direction's actionBits bit is clear.
        int pressed = this.heldKeys | this.inputFlags;
        entityCommands[playerIndex] = 0;
        if ((pressed & 1) != 0 || (actionBits & 1) != 0) entityCommands[playerIndex] |= 4;
        if ((pressed & 2) != 0 || (actionBits & 2) != 0) entityCommands[playerIndex] |= 8;
        if ((pressed & 4) != 0 || (actionBits & 4) != 0) {
            entityCommands[playerIndex] |= 1;
            if ((actionBits & 4) == 0) entityCommands[playerIndex] |= 4096;
        }
        if ((pressed & 8) != 0 || (actionBits & 8) != 0) {
            entityCommands[playerIndex] |= 2;
            if ((actionBits & 8) == 0) entityCommands[playerIndex] |= 8192;
        }
        // Action bits come only from inputFlags, so holding a key does not repeat them.
        if ((inputFlags & 256) != 0) entityCommands[playerIndex] |= 16;
        if ((inputFlags & 2048) != 0) entityCommands[playerIndex] |= 32;
        if ((inputFlags & 128) != 0) entityCommands[playerIndex] |= 64;
        if ((inputFlags & 1024) != 0) entityCommands[playerIndex] |= 1024;
        if ((inputFlags & 64) != 0) entityCommands[playerIndex] |= 256;
        if ((inputFlags & 8192) != 0) entityCommands[playerIndex] |= 512;
        if ((inputFlags & 16384) != 0) entityCommands[playerIndex] |= 128;
        if ((inputFlags & 32) != 0) entityCommands[playerIndex] |= 16384;
    }

    private void updateEnemyAi() {
        // indexed by settings[1]
        int[] aiChaseChance = { 0, 3, 6 };
        int[] aiAttackThreshold = { 0, 4, 1 };
        int[] aiJumpChance = { 0, 1, 2 };

        // Bit 32 turns this entity's AI off and leaves commandFlags as it was.
        if ((attributes[currentIndex] & 32) != 0) return;

        int deltaX = posX[playerIndex] - posX[currentIndex];
        int deltaZ = zPos[playerIndex] - zPos[currentIndex];

        // Bit 4 is a pause counted down in countdowns. Bit 512 makes the command picked with it last
        // exactly one tick: the next call zeroes commandFlags here, because the early return below
        // skips the reset further down.
        if ((attributes[currentIndex] & 4) != 0) {
            if ((attributes[currentIndex] & 512) != 0) {
                commandFlags = 0;
                attributes[currentIndex] &= ~512;
            }
            countdowns[currentIndex]--;
            if (countdowns[currentIndex] > 0) return;
            attributes[currentIndex] &= ~(4 | 512);
        }

        if ((stateFlags[currentIndex] & 16) != 0) {
            attributes[currentIndex] |= 4;
            // The pause skips this call and the next one. On the call after that, countdowns reaches
            // 0 and the AI runs again.
            countdowns[currentIndex] = 2;
            commandFlags = 0;
            return;
        }

        commandFlags = 0;
        // There are three x distance bands: over 50, 31 to 50, and 30 or less. The two far bands
        // drop any sidestep and may pick command 16 or 1024 when y differs by under 5; otherwise
        // the entity walks toward the player.
        if (abs(deltaX) > 50) {
            attributes[currentIndex] &= ~192;
            // The chance is aiChaseChance[settings[1]] in 16, so with settings[1] 0 this branch is
            // never taken.
            if (childIndex[currentIndex] != -1 && deltaZ < 5 && deltaZ > -5 && abs(random.nextInt() & 15) < aiChaseChance[this.settings[1]] && (animState[playerIndex] < 14 || animState[playerIndex] > 18) && animState[playerIndex] != 34) {
                if (childIndex[currentIndex] == -1) {
                    if (entityKind[currentIndex] == 5) commandFlags = 1024;
                } else {
                    if (itemType[currentIndex] != 0) {
                        if (itemType[currentIndex] == 1) commandFlags = 1024;
                    } else commandFlags = 16;
                }
            } else if (findPickupItem() != -1) commandFlags = 16;
            if (commandFlags != 0) return;
            int tileValue = 0;
            if (deltaX > 0) {
                // If the 5-pixel probe with the true variant exceeds 109 minus the entity's level,
                // a kind 1 entity issues command 128 instead of walking.
                if ((tileValue = getTileValue(posX[currentIndex] + 5, zPos[currentIndex], true)) > 109 - baseY[currentIndex]) {
                    if (entityKind[currentIndex] == 1) { commandFlags = 128; return; }
                }
                // A probe moves only if getTileValue returns 0 there: 10 pixels ahead on x or 6 on
                // y. Command 2 means larger x, 1 smaller x, 4 larger y and 8 smaller y. If every
                // probe fails, commandFlags stays 0.
                if ((tileValue = getTileValue(posX[currentIndex] + 10, zPos[currentIndex], false)) == 0) { commandFlags = 2; return; }
                if ((tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] + 6, false)) == 0) { commandFlags = 4; return; }
                if ((tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] - 6, false)) == 0) { commandFlags = 8; return; }
            } else {
                if ((tileValue = getTileValue(posX[currentIndex] - 5, zPos[currentIndex], true)) > 109 - baseY[currentIndex]) {
                    if (entityKind[currentIndex] == 1) { commandFlags = 128; return; }
                }
                if ((tileValue = getTileValue(posX[currentIndex] - 10, zPos[currentIndex], false)) == 0) { commandFlags = 1; return; }
                if ((tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] + 6, false)) == 0) { commandFlags = 4; return; }
                if ((tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] - 6, false)) == 0) { commandFlags = 8; return; }
            }
        } else if (abs(deltaX) > 30) {
            attributes[currentIndex] &= ~192;
            // Masking with aiAttackThreshold gives these odds: 0 never passes, 1 passes half the
            // time, and 4 passes when bit 2 is set, which is also half.
            if (deltaZ < 5 && deltaZ > -5 && (random.nextInt() & aiAttackThreshold[this.settings[1]]) != 0 && (animState[playerIndex] < 14 || animState[playerIndex] > 18) && animState[playerIndex] != 34) {
                if (childIndex[currentIndex] == -1) {
                    if (entityKind[currentIndex] == 5 || entityKind[currentIndex] == 4) commandFlags = 1024;
                } else {
                    if (itemType[currentIndex] == 1) commandFlags = 1024; else commandFlags = 16;
                }
            } else if (findPickupItem() != -1) commandFlags = 16;
            if (commandFlags != 0) return;
            int tileValue = 0;
            if (deltaX > 0) {
                if ((tileValue = getTileValue(posX[currentIndex] + 5, zPos[currentIndex], true)) > 109 - baseY[currentIndex]) {
                    if (entityKind[currentIndex] == 1) { commandFlags = 128; return; }
                }
                if ((tileValue = getTileValue(posX[currentIndex] + 10, zPos[currentIndex], false)) == 0) { commandFlags = 2; return; }
                if ((tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] + 6, false)) == 0) { commandFlags = 4; return; }
                if ((tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] - 6, false)) == 0) { commandFlags = 8; return; }
            } else {
                if ((tileValue = getTileValue(posX[currentIndex] - 5, zPos[currentIndex], true)) > 109 - baseY[currentIndex]) {
                    if (entityKind[currentIndex] == 1) { commandFlags = 128; return; }
                }
                if ((tileValue = getTileValue(posX[currentIndex] - 10, zPos[currentIndex], false)) == 0) { commandFlags = 1; return; }
                if ((tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] + 6, false)) == 0) { commandFlags = 4; return; }
                if ((tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] - 6, false)) == 0) { commandFlags = 8; return; }
            }
        } else if ((attributes[currentIndex] & 128) != 0) {
            countdowns[currentIndex]--;
            if (countdowns[currentIndex] == 0) {
                attributes[currentIndex] &= ~192;
                attributes[currentIndex] |= 256;
                countdowns[currentIndex] = 10;
                return;
            }
            int tileValue = getTileValue(posX[currentIndex] + 10, zPos[currentIndex], false);
            // The x step waits until the timer is under 8. A sidestep started at 10 spends its
            // first two ticks moving only on y, while one started at 8 can step on x at once.
            if (tileValue == 0 && countdowns[currentIndex] < 8) {
                commandFlags = 2;
                return;
            }
            tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] + 6, false);
            if (tileValue == 0) {
                commandFlags = 4;
                return;
            }
            tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] - 6, false);
            if (tileValue == 0) {
                commandFlags = 8;
                return;
            }
        } else if ((attributes[currentIndex] & 64) != 0) {
            countdowns[currentIndex]--;
            if (countdowns[currentIndex] == 0) {
                attributes[currentIndex] &= ~192;
                attributes[currentIndex] |= 256;
                countdowns[currentIndex] = 10;
                return;
            }
            int tileValue = getTileValue(posX[currentIndex] - 10, zPos[currentIndex], false);
            if (tileValue == 0 && countdowns[currentIndex] < 8) {
                commandFlags = 1;
                return;
            }
            tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] + 6, false);
            if (tileValue == 0) {
                commandFlags = 4;
                return;
            }
            tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] - 6, false);
            if (tileValue == 0) {
                commandFlags = 8;
                return;
            }
        } else {
            if (deltaZ > 5) {
                if ((attributes[currentIndex] & 256) != 0) {
                    countdowns[currentIndex]--;
                    if (countdowns[currentIndex] == 0) attributes[currentIndex] &= ~256;
                } else if (abs(random.nextInt() & 15) < aiJumpChance[this.settings[1]]) {
                    if (deltaX > 0) attributes[currentIndex] |= 128; else attributes[currentIndex] |= 64;
                    countdowns[currentIndex] = 8;
                    return;
                }
                int tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] + 6, false);
                if (tileValue == 0) { commandFlags = 4; return; }
                tileValue = getTileValue(posX[currentIndex] + 10, zPos[currentIndex], false);
                if (tileValue == 0 && deltaX > 0) { commandFlags = 2; return; }
                tileValue = getTileValue(posX[currentIndex] - 10, zPos[currentIndex], false);
                if (tileValue == 0 && deltaX < 0) { commandFlags = 1; return; }
            } else if (deltaZ < -5) {
                if ((attributes[currentIndex] & 256) != 0) {
                    countdowns[currentIndex]--;
                    if (countdowns[currentIndex] == 0) attributes[currentIndex] &= ~256;
                } else if (abs(random.nextInt() & 15) < aiJumpChance[this.settings[1]]) {
                    if (deltaX > 0) attributes[currentIndex] |= 128; else attributes[currentIndex] |= 64;
                    countdowns[currentIndex] = 8;
                    return;
                }
                int tileValue = getTileValue(posX[currentIndex], zPos[currentIndex] - 6, false);
                if (tileValue == 0) { commandFlags = 8; return; }
                tileValue = getTileValue(posX[currentIndex] + 10, zPos[currentIndex], false);
                if (tileValue == 0 && deltaX > 0) { commandFlags = 2; return; }
                tileValue = getTileValue(posX[currentIndex] - 10, zPos[currentIndex], false);
                if (tileValue == 0 && deltaX < 0) { commandFlags = 1; return; }
            } else {
                // Facing 1 looks toward smaller x, matching hasNearbyEnemy and canGrabPlayer.
                if (deltaX < 0) facingFlags[currentIndex] = 1; else facingFlags[currentIndex] = 0;
                // While the player's action is 14 to 18 or 34, no attack is picked; the entity
                // only rests or may begin a sidestep. The far bands skip those actions too.
                if ((animState[playerIndex] >= 14 && animState[playerIndex] <= 18) || animState[playerIndex] == 34) {
                    if ((attributes[currentIndex] & 256) != 0) {
                        countdowns[currentIndex]--;
                        if (countdowns[currentIndex] > 0) return;
                        attributes[currentIndex] &= ~256;
                    } else {
                        if (abs(random.nextInt() & 15) >= aiJumpChance[this.settings[1]]) return;
                        if (deltaX > 0) attributes[currentIndex] |= 128; else attributes[currentIndex] |= 64;
                        countdowns[currentIndex] = 10;
                    }
                    return;
                }
                // random.nextInt() & 15 gives 0 to 15, so each case is a 1 in 16 chance. Values 0 to
                // 2 pick command 48, 5 and 6 pick 32, 9 and 10 to 11 depend on entityKind, 12
                // picks 512, and 14 and 15 may start a sidestep. Values 3, 4, 7, 8 and 13 leave
                // commandFlags at 0.
                switch (abs(random.nextInt() & 15)) {
                    case 0: case 1: case 2:
                        commandFlags = 48;
                        // After an attack pick, settings[1] 0 adds a 10-tick pause and 1 adds a
                        // 5-tick pause. Setting 2 returns with no pause, so a new choice comes on
                        // the next tick.
                        if (this.settings[1] == 0) { attributes[currentIndex] |= 516; countdowns[currentIndex] = 10; } else if (this.settings[1] == 1) { attributes[currentIndex] |= 516; countdowns[currentIndex] = 5; } else return;
                        break;
                    case 5: case 6:
                        commandFlags = 32;
                        if (this.settings[1] == 0) { attributes[currentIndex] |= 516; countdowns[currentIndex] = 10; } else if (this.settings[1] == 1) { attributes[currentIndex] |= 516; countdowns[currentIndex] = 5; } else return;
                        break;
                    case 9:
                        if (entityKind[currentIndex] == 2 || entityKind[currentIndex] == 4 || entityKind[currentIndex] == 5) commandFlags = 1024; else if (entityKind[currentIndex] == 3 || this.settings[1] == 0) commandFlags = 16; else commandFlags = 128;
                        if (this.settings[1] == 0) { attributes[currentIndex] |= 516; countdowns[currentIndex] = 10; } else if (this.settings[1] == 1) { attributes[currentIndex] |= 516; countdowns[currentIndex] = 5; } else return;
                        break;
                    case 10: case 11:
                        if (entityKind[currentIndex] == 2 || entityKind[currentIndex] == 4) commandFlags = 64;
                        else if (entityKind[currentIndex] == 5) commandFlags = 1024;
                        if (this.settings[1] == 0) { attributes[currentIndex] |= 516; countdowns[currentIndex] = 10; } else if (this.settings[1] == 1) { attributes[currentIndex] |= 516; countdowns[currentIndex] = 5; } else return;
                        break;
                    case 12:
                        commandFlags = 512;
                        break;
                    case 14: case 15:
                        if ((attributes[currentIndex] & 256) != 0) {
                            countdowns[currentIndex]--;
                            if (countdowns[currentIndex] == 0) attributes[currentIndex] &= ~256;
                            return;
                        }
                        if (abs(random.nextInt() & 15) >= aiJumpChance[this.settings[1]]) return;
                        if (deltaX > 0) attributes[currentIndex] |= 128; else attributes[currentIndex] |= 64;
                        countdowns[currentIndex] = 10;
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
        int leftEdge = posX[playerIndex] + this.hitboxOffsets[0] - this.scrollX;
        int rightEdge = posX[playerIndex] + this.hitboxOffsets[0] + this.hitboxOffsets[2] - this.scrollX;
        if (leftEdge < 0) setX(playerIndex, posX[playerIndex] - leftEdge);
        // This shifts the player left so the right edge lands exactly on 128.
        if (rightEdge >= 128) setX(playerIndex, posX[playerIndex] - (rightEdge - 128));
    }

    private void runScript() {
        int spawnLimit = this.scrollX + 128;
        // Each row is an x followed by five spawnEntity arguments, sorted by x and ended by a row
        // with negative x. The loop has no length check, so that terminator is required.
        while (enemyTable[nextSpawnRow][0] >= 0) {
            // A row spawns once its x is at most scrollX + 128. nextSpawnRow persists, so no row
            // spawns twice.
            if (spawnLimit < enemyTable[nextSpawnRow][0]) return;
            spawnEntity(enemyTable[nextSpawnRow][1], enemyTable[nextSpawnRow][2], enemyTable[nextSpawnRow][3], enemyTable[nextSpawnRow][4], enemyTable[nextSpawnRow][5]);
            nextSpawnRow++;
        }
    }

    /**
     * Entity data lives in parallel arrays with 64 slots, indexed by sprite number. Most private
     * methods act on the slot named by currentIndex, so it must be set before they are called.
     */
    private void spawnOnDeath() {
        int triggerRow = this.actionIds[currentIndex];
        // The table row is passed straight through as type, x, z, flags and value, in column
        // order. The local names do not describe those parameters.
        int rowType = this.deathSpawnTable[triggerRow][0];
        int rowX = this.deathSpawnTable[triggerRow][1];
        int rowZ = this.deathSpawnTable[triggerRow][2];
        int rowFlags = this.deathSpawnTable[triggerRow][3];
        int rowValue = this.deathSpawnTable[triggerRow][4];
        spawnEntity(rowType, rowX, rowZ, rowFlags, rowValue);
    }

    private void spawnEntity(int type, int x, int z, int flags, int value) {
        // Flag 8 records the track to play. The track is queued at once only while soundMode is 1.
        if ((flags & 8) != 0) {
            this.queuedTrackId = value;
            this.activeBgm = value;
            if (this.soundMode == 1) {
                queueTrack(value);
            }
        }
        int kind;
        int initialHitPoints;
        int effect;
        int frame;
        int sprite;
        
        switch (type) {
            case -6:
                sprite = allocSprite(48, 2, 6, x, 109, z, -1);
                if (sprite == -1) {
                    return;
                }
                this.facingFlags[sprite] = 0;
                this.teamIds[sprite] = 3;
                this.paletteIndex[sprite] = -1;
                // Type -6 matches type -5 except that it also sets actionTimers to 1 and
                // countdowns to 0.
                this.actionTimers[sprite] = 1;
                this.countdowns[sprite] = 0;
                // The low three random bits plus one give an action id from 1 to 8.
                this.actionIds[sprite] = (this.random.nextInt() & 7) + 1;
                this.hitPoints[sprite] = 0;
                this.lastDamage[sprite] = 0;
                break;
            case -5:
                sprite = allocSprite(48, 2, 6, x, 109, z, -1);
                if (sprite == -1) {
                    return;
                }
                this.facingFlags[sprite] = 0;
                this.teamIds[sprite] = 3;
                this.paletteIndex[sprite] = -1;
                this.actionIds[sprite] = (this.random.nextInt() & 7) + 1;
                this.hitPoints[sprite] = 0;
                this.lastDamage[sprite] = 0;
                break;
            case -4:
                sprite = allocSprite(47, 2, 6, x, 109, z, 3);
                if (sprite == -1) {
                    return;
                }
                this.facingFlags[sprite] = 0;
                this.teamIds[sprite] = 3;
                this.paletteIndex[sprite] = -1;
                this.hitPoints[sprite] = 0;
                this.lastDamage[sprite] = 0;
                break;
            case -3:
                sprite = allocSprite(46, 2, 6, x, 109, z, 1);
                if (sprite == -1) {
                    return;
                }
                this.facingFlags[sprite] = 0;
                this.teamIds[sprite] = 3;
                this.paletteIndex[sprite] = -1;
                this.hitPoints[sprite] = 0;
                this.lastDamage[sprite] = 0;
                break;
            // Type -1 only stores its x, flags and value for later use, and spawns nothing.
            case -1:
                this.waveKillsLeft = x;
                this.waveFlags = flags;
                this.waveTimeBonus = value;
                return;
            default:
                // other negative types spawn nothing
                if (type < 0) {
                    return;
                }
                kind = this.spawnTypeTable[type][0];
                initialHitPoints = this.spawnTypeTable[type][1];
                effect = this.spawnTypeTable[type][2];
                frame = this.spawnTypeTable[type][3];
                if (kind == 8) {
                    sprite = this.allocSprite(41, 4, 8, x, 109, z, -1);
                    if (sprite == -1) {
                        return;
                    }
                    this.setGroundLevel(sprite);
                    this.itemType[sprite] = effect;
                    this.paletteIndex[sprite] = -1;
                    this.facingFlags[sprite] = 0;
                    this.teamIds[sprite] = 2;
                    this.hitPoints[sprite] = 0;
                    this.lastDamage[sprite] = 0;
                } else {
                    sprite = this.allocSprite(1, 2, kind, x, 109, z, 0);
                    if (sprite == -1) {
                        return;
                    }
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
                                this.teamIds[grabber] = 3;
                                this.hitPoints[grabber] = 0;
                                this.grabTarget[grabber] = sprite;
                                this.paletteIndex[grabber] = -1;
                            }
                        } else {
                            this.attributes[sprite] = 0;
                        }
                    }
                    
                    this.paletteIndex[sprite] = frame;
                    this.facingFlags[sprite] = 0;
                    this.teamIds[sprite] = 1;
                    this.hitPoints[sprite] = initialHitPoints;
                    this.lastDamage[sprite] = 0;
                    this.entityKind[sprite] = kind;
                    
                    // A negative effect means no child sprite is made, and childIndex is left as
                    // allocSprite set it.
                    if (effect < 0) {
                        return;
                    }
                    
                    int child;
                    child = this.allocSprite(41, 4, 8, x, 109, z, -1);
                    if (child == -1) {
                        return;
                    }
                    this.setGroundLevel(child);
                    // Bit 256 marks the child. childIndex and itemType on the parent link the two.
                    this.stateFlags[child] = 256;
                    this.itemType[child] = effect;
                    this.paletteIndex[child] = -1;
                    this.facingFlags[child] = 0;
                    this.teamIds[child] = 2;
                    this.hitPoints[child] = 0;
                    this.lastDamage[child] = 0;
                    
                    this.childIndex[sprite] = child;
                    this.itemType[sprite] = effect;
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
        int tileType = this.mapCells[column * 4 + row] >> 8 & 255;
        int height = this.mapCells[column * 4 + row] & 255;
        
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

    private void adjustDepth(int targetZ) {
        int column = this.posX[currentIndex] / 10;
        int row = this.zPos[currentIndex] / 10;
        if (this.zPos[currentIndex] < 0) {
            this.setZ(currentIndex, 0);
            this.stateFlags[currentIndex] |= 64;
            return;
        }
        // Depth is limited to 0-39, which is the four 10-unit rows of the map. Out-of-range values
        // are clamped and bit 64 is set.
        if (this.zPos[currentIndex] >= 40) {
            this.setZ(currentIndex, 39);
            this.stateFlags[currentIndex] |= 64;
            return;
        }
        if (column < 0) {
            return;
        }
        if (column >= this.mapWidth) {
            return;
        }
        int tileType = this.mapCells[column * 4 + row] >> 8 & 255;
        int height = this.mapCells[column * 4 + row] & 255;
        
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
                this.setZ(currentIndex, row * 10 - 1);
            } else if (delta < 0) {
                this.setZ(currentIndex, (row + 1) * 10);
            }
            this.stateFlags[currentIndex] |= 64;
        }
    }

    private boolean isOnGround() {
        // When the group is 0, the position is clamped to the screen before the cell is looked
        // up.
        if (this.entityGroups[currentIndex] == 0) {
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
        int height = this.mapCells[column * 4 + row] & 255;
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
        int height = this.mapCells[column * 4 + row] & 255;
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
    private int getFloorY(int index) {
        int column = this.posX[index] / 10;
        int row = this.zPos[index] / 10;
        // Outside the map the floor is y 109, the same value a height of 0 gives.
        if (column < 0 || row < 0 || column >= this.mapWidth || row >= 4) {
            return 109;
        }
        int height = this.mapCells[column * 4 + row] & 255;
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
            this.xAcceleration[currentIndex] = 0;
            // The horizontal acceleration is zeroed, and the vertical acceleration comes from column
            // 4 of this animation type's physics row.
            this.setMotionY(currentIndex, 0, this.physicsFixedTable[this.entityKind[currentIndex]][4]);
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
        int tileType = this.mapCells[column * 4 + row] >> 8 & 255;
        // Tile 4 only acts once the sprite is at or below the cell's floor. It moves the hitPoints
        // into lastDamage, stops the sprite, releases its child through tryLock and clears the child
        // link.
        if (tileType == 4 && this.baseY[currentIndex] >= this.getFloorY(currentIndex)) {
            this.lastDamage[currentIndex] = this.hitPoints[currentIndex];
            this.hitPoints[currentIndex] = 0;
            if (this.childIndex[currentIndex] != -1) {
                this.tryLock(this.childIndex[currentIndex]);
            }
            this.childIndex[currentIndex] = -1;
            this.itemType[currentIndex] = -1;
        } else if (tileType == 5 && this.baseY[currentIndex] >= this.getFloorY(currentIndex)) {
            this.lastDamage[currentIndex] = this.hitPoints[currentIndex];
            this.hitPoints[currentIndex] = 0;
            // Tile 5 queues track 5 only while soundMode is 0 and screenState is not 29.
            if (this.soundMode == 0 && this.screenState != 29) {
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
            int height = this.mapCells[column * 4 + row] & 255;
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
        return this.mapCells[column * 4 + row] >> 8 & 255;
    }

    private void setPositionUnits(int index, int x, int y, int z) {
        this.setX(index, x);
        this.setY(index, y);
        this.setZ(index, z);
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

    private void setZ(int index, int z) {
        this.zPos[index] = z;
        this.zFixed[index] = z << 16;
    }

    private void setPositionFixed(int index, int fixedX, int fixedY, int fixedZ) {
        this.setXFixed(index, fixedX);
        this.setYFixed(index, fixedY);
        this.setZFixed(index, fixedZ);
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

    private void setZFixed(int index, int fixedZ) {
        this.zFixed[index] = fixedZ;
        this.zPos[index] = fixedZ >> 16;
    }

    /**
     * setMotionXUnits and setMotionYUnits take whole units and convert them to fixed point. setMotionX
     * and setMotionY store values that are already fixed point.
     */
    private void setMotionXUnits(int index, int speed, int accelerationX) {
        this.xVelocity[index] = speed << 16;
        this.xAcceleration[index] = accelerationX << 16;
    }

    private void setMotionYUnits(int index, int velocityY, int accelerationY) {
        this.yVelocity[index] = velocityY << 16;
        this.yAcceleration[index] = accelerationY << 16;
    }

    private void setMotion(int index, int velocityX, int velocityY, int velocityZ, int accelerationX, int accelerationY, int accelerationZ) {
        // Arguments are regrouped as velocityX/accelerationX, velocityY/accelerationY and velocityZ/accelerationZ. This is
        // not the order of the parameter list.
        this.setMotionX(index, velocityX, accelerationX);
        this.setMotionY(index, velocityY, accelerationY);
        this.setMotionZ(index, velocityZ, accelerationZ);
    }

    private void setMotionX(int index, int velocityX, int accelerationX) {
        this.xVelocity[index] = velocityX;
        this.xAcceleration[index] = accelerationX;
    }

    private void setMotionY(int index, int velocityY, int accelerationY) {
        this.yVelocity[index] = velocityY;
        this.yAcceleration[index] = accelerationY;
    }

    private void setMotionZ(int index, int velocityZ, int accelerationZ) {
        this.zVelocity[index] = velocityZ;
        this.zAcceleration[index] = accelerationZ;
    }

    private void resetStats() {
        this.fightFlags = 0;
        this.playerSideFlags = 0;
        this.phaseTicks = 0;
        this.idleFrames = 0;
    }

    private void resetQueues() {
        this.attackerCount = 0;
        this.targetCount = 0;
        this.layerCounts[0] = 0;
        this.layerCounts[1] = 0;
        this.layerCounts[2] = 0;
        this.layerCounts[3] = 0;
        this.deferredCount = 0;
    }

    private void enqueueActive() {
        // The list holds at most 64 entries, and extra entities are dropped. The byte counter
        // cannot overflow because it stops at 64.
        if (this.attackerCount < 64) {
            if ((this.controlFlags[currentIndex] & 4) != 0) {
                this.attackerList[this.attackerCount++] = currentIndex;
            }
        }
    }

    private void enqueueTarget() {
        if ((this.stateFlags[currentIndex] & 128) != 0) {
            if (this.invulnerableTimers[currentIndex] > 0) {
                this.invulnerableTimers[currentIndex]--;
            } else {
                // 2176 is bits 128 and 2048. Both are cleared once the delay runs out.
                this.stateFlags[currentIndex] &= ~2176;
            }
        } else {
            // While bit 128 is set, the entity is kept out of the enemy list.
            if (this.targetCount < 64) {
                if ((this.controlFlags[currentIndex] & 8) != 0) {
                    this.targetList[this.targetCount++] = currentIndex;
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
                if (this.carryPointIndex[currentIndex] < 0) {
                    this.stateFlags[currentIndex] |= 2;
                } else {
                    child = this.childIndex[currentIndex];
                    // Each carry point row holds the z offset at index 0, the x offset at 1, the
                    // y offset at 2 and a framePart1 value at 3.
                    int attackOffsetX = this.carryPointTable[this.entityKind[currentIndex]][this.itemType[currentIndex]][this.carryPointIndex[currentIndex]][1];
                    int offsetY = this.carryPointTable[this.entityKind[currentIndex]][this.itemType[currentIndex]][this.carryPointIndex[currentIndex]][2];
                    int offsetZ = this.carryPointTable[this.entityKind[currentIndex]][this.itemType[currentIndex]][this.carryPointIndex[currentIndex]][0];
                    int debris = this.carryPointTable[this.entityKind[currentIndex]][this.itemType[currentIndex]][this.carryPointIndex[currentIndex]][3];
                    
                    // When facing is non-zero, the x offset is mirrored so the child stays in
                    // front of its parent.
                    if (this.facingFlags[currentIndex] != 0) {
                        attackOffsetX = -attackOffsetX;
                    }
                    
                    this.facingFlags[child] = this.facingFlags[currentIndex];
                    this.framePart1[child] = debris;
                    this.framePart2[child] = -1;
                    this.framePart3[child] = -1;
                    this.setX(child, this.posX[currentIndex] + attackOffsetX);
                    this.setY(child, this.baseY[currentIndex] + offsetY);
                    // Depth is subtracted in fixed point, so the parent's sub-unit depth carries
                    // over to the child.
                    this.setZFixed(child, this.zFixed[currentIndex] - offsetZ);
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


    private void updateCollisions() {
        int[] attackBox = new int[6];
        int[] hurtBox = new int[6];

        for (int activeSlot = 0; activeSlot < this.attackerCount; ++activeSlot) {
            int attacker = this.attackerList[activeSlot];
            // A set facing flag mirrors the box about posX. For example, with offset 10, extent 20
            // and posX 100, the box spans 110..130 unmirrored and 70..90 mirrored.
            if (this.facingFlags[attacker] != 0) {
                attackBox[0] = -this.attackOffsetX[attacker] - this.extentX[attacker];
            } else {
                attackBox[0] = this.attackOffsetX[attacker];
            }

            attackBox[0] += this.posX[attacker];
            attackBox[1] = this.attackOffsetY[attacker] + this.baseY[attacker] - this.zPos[attacker];
            attackBox[2] = -this.zPos[attacker] + this.attackOffsetZ[attacker];
            attackBox[3] = attackBox[0] + this.extentX[attacker];
            attackBox[4] = attackBox[1] + this.extentY[attacker];
            attackBox[5] = attackBox[2] + this.extentZ[attacker];

            for (int targetSlot = 0; targetSlot < this.targetCount; ++targetSlot) {
                int target = this.targetList[targetSlot];
                // A pair is tested only if all of these hold. The two are on different sides by
                // teamIds[], unless the attacker has control bit 2. They are not the same entity.
                // The target is not already locked to this attacker. A target with bit 128 is hit
                // only by an attacker with bit 64. The player is skipped while state bit 1024 is
                // set.
                if ((this.teamIds[attacker] != this.teamIds[target] || (this.controlFlags[attacker] & 2) != 0) && attacker != target && this.lockedAttacker[target] != attacker && ((this.controlFlags[target] & 128) == 0 || (this.controlFlags[attacker] & 64) != 0) && (target != this.playerIndex || (this.stateFlags[this.playerIndex] & 1024) == 0)) {
                    // The hurt box is mirrored the same way as the attack box, using the box
                    // fields set by script opcode -3.
                    if (this.facingFlags[target] != 0) {
                        hurtBox[0] = -this.boxOffsetX[target] - this.boxWidth[target];
                    } else {
                        hurtBox[0] = this.boxOffsetX[target];
                    }

                    hurtBox[0] += this.posX[target];
                    hurtBox[1] = this.boxOffsetY[target] + this.baseY[target] - this.zPos[target];
                    hurtBox[2] = -this.zPos[target] + this.boxOffsetZ[target];
                    hurtBox[3] = hurtBox[0] + this.boxWidth[target];
                    hurtBox[4] = hurtBox[1] + this.boxHeight[target];
                    hurtBox[5] = hurtBox[2] + this.boxDepth[target];
                    if (overlap3D(attackBox, hurtBox)) {
                        // This rewrites the attacker's hit type before it selects the row of
                        // hitReactionTable below, so it must stay ahead of that lookup.
                        if ((this.entityKind[target] == 0 && (this.playerSideFlags & 2) != 0) || (this.animState[target] == 12 && (this.attackHitType[attacker] == 1 || this.attackHitType[attacker] == 2 || this.attackHitType[attacker] == 3))) {
                            this.attackHitType[attacker] = 5;
                        }

                        // Bit 2 of playerSideFlags is cleared after any landed hit, so it can upgrade
                        // only one hit.
                        this.playerSideFlags &= -3;
                        // A carried child is dropped before the reaction is applied. Effect 2
                        // throws it with action 44, and any other effect sends it off with action
                        // 43. The link is then cleared so it is not dropped twice.
                        if (this.childIndex[target] != -1) {
                            int child = this.childIndex[target];
                            if (this.itemType[target] == 2) {
                                if (this.facingFlags[target] != 0) {
                                    this.setMotionXUnits(child, -8, 0);
                                } else {
                                    this.setMotionXUnits(child, 8, 0);
                                }

                                if (this.yFixed[target] - this.yFixed[child] <= 0) {
                                    this.setY(child, this.baseY[child] - 8);
                                }

                                // Speeds and accelerations use 65536 per unit, like `unit` below.
                                // -524288 is -8.0 and 327680 is 5.0.
                                this.setMotionY(child, -524288, 327680);
                                this.actionTimers[child] = 0;
                                this.actionIds[child] = 0;
                                this.animState[child] = 0;
                                this.actionCodes[child] = 44;
                            } else {
                                this.controlFlags[child] = 0;
                                this.actionTimers[child] = this.itemType[target] == 3 ? 6 : 0;
                                if (this.facingFlags[target] != 0) {
                                    this.setMotionX(child, -262144, 0);
                                } else {
                                    this.setMotionX(child, 262144, 0);
                                }

                                if (this.yFixed[target] - this.yFixed[child] <= 0) {
                                    this.setY(child, this.baseY[child] - 6);
                                }

                                this.setMotionY(child, -393216, 524288);
                                this.actionCodes[child] = 43;
                            }

                            this.childIndex[target] = -1;
                            this.itemType[target] = -1;
                        }

                        // Reaction kind and animation come from the airborne or grounded columns of the hit type.
                        int hitType = this.attackHitType[attacker];
                        int reaction;
                        int reactionAnim;
                        if (this.baseY[target] < this.getFloorY(target)) {
                            reaction = this.hitReactionTable[hitType][2];
                            reactionAnim = this.hitReactionTable[hitType][3];
                        } else {
                            reaction = this.hitReactionTable[hitType][0];
                            reactionAnim = this.hitReactionTable[hitType][1];
                        }

                        // A target of entityKind 0 in animation 35, 36 or 37, hit by an attacker
                        // facing the other way, turns reaction 1 or 2 into reaction 9. Reaction 9
                        // takes no damage.
                        if (this.entityKind[target] == 0 && this.facingFlags[target] != this.facingFlags[attacker]) {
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
                                    this.setZ(this.currentIndex, snappedZ - 2);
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
                        int brakeSign;
                        int unit = 65536;
                        // Reactions 1, 2 and 9 push via setAcceleration. Reactions 3 to 8 launch
                        // via setMotion. In both cases the horizontal sign follows the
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
                                    brakeSign = 1;
                                } else {
                                    directionX = 1;
                                    brakeSign = -1;
                                }

                                // 16384 is 0.25 of a unit, so the target is pushed 1.0 sideways
                                // and 0.25 vertically.
                                this.setMotionX(this.currentIndex, directionX * unit, brakeSign * 16384);
                                this.advanceFrame(1);
                                break;
                            case 2:
                                this.animState[this.currentIndex] = reactionAnim;
                                this.actionCodes[this.currentIndex] = 13;
                                if (this.facingFlags[attacker] != 0) {
                                    directionX = -1;
                                    brakeSign = 1;
                                } else {
                                    directionX = 1;
                                    brakeSign = -1;
                                }

                                this.setMotionX(this.currentIndex, directionX * 131072, brakeSign * 65536);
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

                                this.setMotion(this.currentIndex, directionX * unit, -36 * unit, 0, 0, 16 * unit, 0);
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

                                this.setMotion(this.currentIndex, directionX * unit, -24 * unit, 0, 0, 15 * unit, 0);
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

                                this.setMotion(this.currentIndex, directionX * unit, -22 * unit, 0, 0, 15 * unit, 0);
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

                                this.setMotion(this.currentIndex, directionX * unit, -40 * unit, 0, 0, 16 * unit, 0);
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

                                this.setMotion(this.currentIndex, directionX * unit, -40 * unit, 0, 0, 16 * unit, 0);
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

                                this.setMotion(this.currentIndex, directionX * unit, -6 * unit, 0, 0, 10 * unit, 0);
                                this.advanceFrame(1);
                                break;
                            case 9:
                                this.animState[this.currentIndex] = reactionAnim;
                                this.actionCodes[this.currentIndex] = 5;
                                if (this.facingFlags[attacker] != 0) {
                                    directionX = -1;
                                    brakeSign = 1;
                                } else {
                                    directionX = 1;
                                    brakeSign = -1;
                                }

                                this.setMotionX(this.currentIndex, directionX * unit, brakeSign * 32768);
                                this.advanceFrame(1);
                                break;
                            default:
                                break;
                        }

                        // Reaction 9 deals no damage. lastDamage first holds the health before
                        // the hit and, after the clamp, the amount actually lost. For example,
                        // health 30 hit for 50 ends at 0 with lastDamage 30.
                        if (reaction != 9) {
                            this.lastDamage[target] = this.hitPoints[target];
                            if (attacker != this.playerIndex && (this.stateFlags[attacker] & 512) == 0) {
                                // The damage is (base × step) >> 4, since * binds tighter than >>,
                                // so a step of 16 means ×1. For example, base 20 with step 12
                                // gives 240 >> 4 = 15. Even rows of damageScaleTable apply here and
                                // odd rows in the branch below. playerCharacter must be 0 or 1 and
                                // difficultyLevel 0..7, or the index is out of range.
                                this.hitPoints[target] -= this.attackTable[this.attackKind[attacker]][0] * this.damageScaleTable[this.playerCharacter << 1][this.difficultyLevel] >> 4;
                                this.comboWindow = 0;
                            } else {
                                this.score += this.attackTable[this.attackKind[attacker]][1];
                                this.hitPoints[target] -= this.attackTable[this.attackKind[attacker]][0] * this.damageScaleTable[1 + (this.playerCharacter << 1)][this.difficultyLevel] >> 4;
                                ++this.comboCount;
                                this.comboWindow = 10;
                            }

                            if (this.hitPoints[target] < 0) {
                                this.hitPoints[target] = 0;
                            }

                            this.lastDamage[target] -= this.hitPoints[target];
                        }

                        if (this.soundMode == 0 && this.screenState != 29) {
                            this.queueTrack(this.attackTable[this.attackKind[attacker]][2]);
                        }

                        // Locks the target to this attacker and its current animation, so one
                        // swing cannot hit it again on later ticks.
                        this.lockedAttacker[target] = attacker;
                        this.lockedAttackAnim[target] = this.animState[attacker];
                        // The hit effect is spawned at the centre of the hurt box, in screen x
                        // (scrollX subtracted).
                        this.currentIndex = this.allocSprite(38, 5, 7, hurtBox[0] + (this.boxWidth[target] >> 1) - this.scrollX, this.boxOffsetY[target] + this.baseY[target] + (this.boxHeight[target] >> 1), this.zPos[target], 0);
                        this.teamIds[this.currentIndex] = 3;
                        this.paletteIndex[this.currentIndex] = -1;
                        this.hitPoints[this.currentIndex] = 10;
                        if (this.teamIds[attacker] == 2 && this.itemType[attacker] == 0) {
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
        // The hit lock set in updateCollisions lasts only while the attacker stays in the animation that landed
        // the hit. Once that changes, the same attacker can hit this entity again.
        if (this.lockedAttacker[this.currentIndex] != -1 && this.lockedAttackAnim[this.currentIndex] != this.animState[this.lockedAttacker[this.currentIndex]]) {
            this.lockedAttacker[this.currentIndex] = -1;
            this.lockedAttackAnim[this.currentIndex] = -1;
        }

        // Clears bit 64 so that the check after adjustHorizontal in updateCollisions sees only what that call
        // sets.
        this.stateFlags[this.currentIndex] &= -65;
        // While the animation is unchanged, only mode 1 counts the frame timer down. The script
        // advances once the timer goes below zero. A new animState restarts the script at position
        // 0 with cleared control flags.
        if (this.animState[this.currentIndex] == this.loadedAnim[this.currentIndex]) {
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
            this.loadedAnim[this.currentIndex] = this.animState[this.currentIndex];
            this.scriptPos[this.currentIndex] = 0;
            this.controlFlags[this.currentIndex] = 0;
        }

        int[][] table = this.actTables[this.entityKind[this.currentIndex]];
        int anim = this.animState[this.currentIndex];
        int position = this.scriptPos[this.currentIndex];

        // Negative entries are opcodes: -2 jump, -3 hurt box, -4 attack box, -7 hit type, -5 skip, -1 end.
        int entry;
        // Each row of the animation script is a flat int list read from scriptPos[] onward. A -2
        // entry jumps to the position stored in the next slot. Then the opcodes are honoured only
        // in this fixed order: -3, -4, -7, -5, then a frame. A row that lists them in another
        // order leaves the later ones for the next call.
        if ((entry = table[anim][position]) == -2) {
            position = table[anim][position + 1];
            entry = table[anim][position];
        }

        if (entry == -3) {
            int index = position + 1;
            this.boxOffsetX[this.currentIndex] = table[anim][index++];
            this.boxOffsetY[this.currentIndex] = table[anim][index++];
            this.boxOffsetZ[this.currentIndex] = table[anim][index++];
            this.boxWidth[this.currentIndex] = table[anim][index++];
            this.boxHeight[this.currentIndex] = table[anim][index++];
            this.boxDepth[this.currentIndex] = table[anim][index];
            position += 7;
            entry = table[anim][position];
        }

        if (entry == -4) {
            int index = position + 1;
            this.attackHitType[this.currentIndex] = table[anim][index++];
            this.attackOffsetX[this.currentIndex] = table[anim][index++];
            this.attackOffsetY[this.currentIndex] = table[anim][index++];
            this.attackOffsetZ[this.currentIndex] = table[anim][index++];
            this.extentX[this.currentIndex] = table[anim][index++];
            this.extentY[this.currentIndex] = table[anim][index++];
            this.extentZ[this.currentIndex] = table[anim][index];
            position += 8;
            entry = table[anim][position];
        }

        if (entry == -7) {
            ++position;
            this.attackKind[this.currentIndex] = table[anim][position++];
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
            this.framePart1[this.currentIndex] = table[anim][index++];
            this.framePart2[this.currentIndex] = table[anim][index++];
            this.framePart3[this.currentIndex] = table[anim][index++];
            this.carryPointIndex[this.currentIndex] = table[anim][index];
            position += 6;
            this.scriptPos[this.currentIndex] = position;
            return;
        }

        // -1 sets control bit 1, which makes later calls return early while the animation stays
        // the same, holding the last frame.
        if (entry == -1) {
            this.controlFlags[this.currentIndex] |= 1;
            ++position;
        }

        this.scriptPos[this.currentIndex] = position;
    }

    private void updateTimeLimit() {
        // gameFlags bit 2 makes the finisher run only once. If the timer has reached 0 while the
        // player is off the ground, it retries on each call until the player lands.
        if ((this.gameFlags & 2) == 0) {
            if (this.timeLeft > 0) {
                --this.timeLeft;
            }

            if (this.timeLeft == 0) {
                // Set before isOnGround and advanceFrame, which act on currentIndex.
                this.currentIndex = this.playerIndex;
                if (this.isOnGround()) {
                    this.gameFlags |= 2;
                    this.animState[this.playerIndex] = 34;
                    this.actionCodes[this.playerIndex] = 32;
                    // lastDamage keeps the health the player had before it is set to 0.
                    this.lastDamage[this.playerIndex] = this.hitPoints[this.playerIndex];
                    this.hitPoints[this.playerIndex] = 0;
                    if (this.childIndex[this.playerIndex] != -1) {
                        int child = this.childIndex[this.playerIndex];
                        if (this.itemType[this.playerIndex] == 2) {
                            if (this.facingFlags[this.playerIndex] != 0) {
                                this.setMotionXUnits(child, -6, 0);
                            } else {
                                this.setMotionXUnits(child, 6, 0);
                            }

                            this.setMotionY(child, -458752, 237568);
                            this.actionTimers[child] = 0;
                            this.actionIds[child] = 0;
                            this.animState[child] = 0;
                            this.actionCodes[child] = 44;
                        } else {
                            this.controlFlags[child] = 0;
                            this.actionTimers[child] = this.itemType[this.playerIndex] == 3 ? 6 : 0;
                            if (this.facingFlags[this.playerIndex] != 0) {
                                this.setMotionX(child, -131072, 0);
                            } else {
                                this.setMotionX(child, 131072, 0);
                            }

                            this.setMotionY(child, -262144, 262144);
                            this.actionCodes[child] = 43;
                        }

                        this.childIndex[this.playerIndex] = -1;
                        this.itemType[this.playerIndex] = -1;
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

    private void awardExtraLives() {
        // Caps the score at 8 digits.
        if (this.score > 99999999) {
            this.score = 99999999;
        }

        // prevScore holds the score from the previous call. Crossing 20000, and then each
        // multiple of 50000, adds one to livesLeft, capped at 9. Only one is added per call, so a
        // jump from 19000 to 52000 adds just one.
        if (this.prevScore < 20000 && this.score >= 20000) {
            ++this.livesLeft;
            if (this.livesLeft > 9) {
                this.livesLeft = 9;
            }
        } else if (this.score / 50000 > this.prevScore / 50000) {
            ++this.livesLeft;
            if (this.livesLeft > 9) {
                this.livesLeft = 9;
            }
        }

        this.prevScore = this.score;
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
    private void paintGameView(Graphics graphics) {
        this.drawScrollingMap(graphics);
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
        this.awardExtraLives();
    }

    /**
     * Follows the player, applies the bounds of the current scrollSections row and draws the visible tiles.
     * The view is 128 pixels wide and tiles are 10 pixels.
     */
    private void drawScrollingMap(Graphics graphics) {
        int followMinX = this.scrollX + 60;
        int followMaxX = (this.scrollX + 128) - 60;
        // Scroll position before following the player. It is the default left bound, so normally
        // the view cannot move back left.
        int minScrollX = this.scrollX;
        // Keeps the player between scrollX + 60 and scrollX + 68. For example, scrollX 100 with
        // the player at 180 moves scrollX to 112.
        if (followMaxX < posX[playerIndex]) {
            this.scrollX += posX[playerIndex] - followMaxX;
        }
        if (followMinX > posX[playerIndex]) {
            this.scrollX -= followMinX - posX[playerIndex];
        }
        if (sectionIndex >= 0) {
            // Bit 0 of gameFlags is a one-shot request and is cleared here. It adds waveTimeBonus << 4
            // to timeLeft, capped at 1440, which the HUD shows as 90.
            if ((gameFlags & 1) != 0) {
                gameFlags &= -2;
                timeLeft += waveTimeBonus << 4;
                timeLeft = timeLeft > 1440 ? 1440 : timeLeft;
                // A negative first entry stops sectionIndex from advancing past that row.
                if (scrollSections[sectionIndex][0] >= 0) {
                    sectionIndex++;
                }
                int goArrowSlot = allocSprite(39, 5, 7, 98, 35, 0, 1);
                teamIds[goArrowSlot] = 3;
                paletteIndex[goArrowSlot] = -1;
                hitPoints[goArrowSlot] = 0;
                fightFlags |= 8;
                updateDifficulty();
            }
            // While the old scroll is left of entry 0 and the view's right edge is left of entry
            // 2, the default bounds apply. Otherwise entries 1 and 2 bound the view, and a
            // negative entry means no bound.
            if (minScrollX < scrollSections[sectionIndex][0] && this.scrollX + 128 < scrollSections[sectionIndex][2]) {
                scrollLeftBound = minScrollX;
                scrollRightBound = mapWidth * 10;
            } else {
                scrollLeftBound = scrollSections[sectionIndex][1];
                if (scrollLeftBound < 0) {
                    scrollLeftBound = minScrollX;
                }
                scrollRightBound = scrollSections[sectionIndex][2];
                if (scrollRightBound < 0) {
                    scrollRightBound = mapWidth * 10;
                }
            }
        } else {
            scrollLeftBound = minScrollX;
            scrollRightBound = mapWidth * 10;
        }
        // Row bounds are applied before the map bounds, so the map bounds win.
        if (scrollLeftBound > this.scrollX) {
            this.scrollX = scrollLeftBound;
        }
        if (scrollRightBound < this.scrollX + 128) {
            this.scrollX = scrollRightBound - 128;
        }
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
        // Keeps scrollX below mapWidth * 10 - 128.
        if (this.scrollX >= (mapWidth * 10) - 128) {
            this.scrollX = ((mapWidth * 10) - 128) - 1;
        }
        int dx = (-(this.scrollX % 10)) + originX;
        // One extra column is needed when the view is not aligned to a tile
        int endColumn = this.scrollX % 10 > 2 ? (this.scrollX / 10) + 13 + 1 : (this.scrollX / 10) + 13;
        // 13 columns cover 130 pixels starting at -offset, enough for 128 only when the offset is
        // at most 2. An offset of 5 needs a 14th column.
        for (int column = this.scrollX / 10; column < endColumn; column++) {
            // Row 0 is the bottom row at originY + 100, and rows go upward.
            int dy = originY + 100;
            for (int row = 0; row < 8; row++) {
                // blockData holds 8 tiles per column. Tile n is cut from tileSheet at column n %
                // 50, row n / 50, 10 pixels each.
                int tileSrcX = (blockData[(column * 8) + row] % 50) * 10;
                int tileSrcY = (blockData[(column * 8) + row] / 50) * 10;
                // The clip limits the whole-sheet draw to this one tile.
                setClipAt(graphics, dx + shakeX, dy + this.cameraY, 10, 10);
                drawImageAt(graphics, this.tileSheet, (dx - tileSrcX) + shakeX, (dy - tileSrcY) + this.cameraY, 20);
                dy -= 10;
            }
            dx += 10;
        }
    }

    /**
     * Draws layers 3 down to 0, so layer 0 ends on top. Layer 0 uses screen coordinates; the other
     * layers are shifted by scrollX.
     */
    private void renderSprites(Graphics g) {
        int i = 0;
        for (int z = 3; z >= 0; z--) {
            if (this.layerCounts[z] > 0) {
                // Sort the layer's slots by depth
                int sortPos = 0;
                // Selection sort ascending by zFixed. Drawing then runs from the end, so the
                // smallest zFixed is painted last and appears in front.
                while (sortPos < this.layerCounts[z] - 1) {
                    int minIndex = sortPos;
                    for (int j = sortPos + 1; j < this.layerCounts[z]; j++) {
                        if (this.zFixed[this.layerSlots[z][minIndex]] > this.zFixed[this.layerSlots[z][j]]) {
                            minIndex = j;
                        }
                    }
                    if (minIndex != sortPos) {
                        int temp = this.layerSlots[z][minIndex];
                        this.layerSlots[z][minIndex] = this.layerSlots[z][sortPos];
                        this.layerSlots[z][sortPos] = temp;
                    }
                    sortPos++;
                }
                for (int k = this.layerCounts[z] - 1; k >= 0; k--) {
                    int idx = this.layerSlots[z][k];
                    int type = this.entityKind[idx];
                    int frame = this.paletteIndex[idx];
                    int px = z != 0 ? this.posX[idx] - this.scrollX : this.posX[idx];
                    int py = this.baseY[idx];
                    int pz = -this.zPos[idx];
                    byte flip = this.facingFlags[idx];
                    int part1 = this.framePart1[idx];
                    int part2 = this.framePart2[idx];
                    int part3 = this.framePart3[idx];
                    // Type 6 parts come from objectImage, type 7 from effectImage, and all others
                    // from per-type sprites.
                    if (type == 6) {
                        drawObjectSprite(g, px + shakeX, py, pz, part1, part2, part3);
                    } else if (type != 7) {
                        drawEntitySprite(g, type, frame, px + shakeX, py, pz, part1, part2, part3, flip);
                    } else {
                        drawEffectSprite(g, px + shakeX, py, pz, part1);
                    }
                    // Health bar above the entity
                    if ((this.attributes[idx] & 16) != 0) {
                        int h = 4;
                        int hbx = px + this.originX;
                        int hby = py + this.originY;
                        int rx = hbx - 11;
                        int rx2 = rx + 1;
                        // The bar sits 53 pixels above the entity, or 46 on stage 2.
                        int ry = hby + pz - (this.currentStage != 2 ? 53 : 46);
                        // Nothing is drawn above originY + 30. A bar crossing that line is
                        // shortened, and one fully above it is skipped.
                        if (ry < this.originY + 30) {
                            h = ry + 4 - (this.originY + 30);
                            if (h <= 0) {
                                continue;
                            }
                            ry = this.originY + 30;
                        }
                        int ry2 = ry + 1;
                        if (ry >= this.originY + 30) {
                            setClipAt(g, rx + shakeX, ry + this.cameraY, 23, h + 1);
                            g.setColor(16777215);
                            fillRectAt(g, rx + shakeX, ry + this.cameraY, 22, h);
                            g.setColor(16711680);
                            fillRectAt(g, rx2 + shakeX, ry2 + this.cameraY, 20, h >> 1);
                            if (this.hitPoints[idx] > 0) {
                                g.setColor(16776960);
                                // The yellow fill is 20 * hitPoints / maxHealthByType[entityKind] pixels;
                                // 25 of 50 gives 10. maxHealthByType has six entries, so entityKind must be
                                // below 6 here.
                                fillRectAt(g, rx2 + shakeX, ry2 + this.cameraY, (this.hitPoints[idx] * 20) / this.maxHealthByType[this.entityKind[idx]], h >> 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws everything when needsRedraw is set. Otherwise each field is repainted only when it
     * differs from the last drawn value, kept in shownLives, shownScore and shownTime.
     */
    private void renderHud(Graphics g) {
        if (this.needsRedraw) {
            drawHudSprite(g, 0, 32, 2, -12);
            drawHudSprite(g, 0, 33, 13, -10);
            drawHudSprite(g, 0, 20 + this.livesLeft, 19, -12);
        } else if (this.livesLeft != this.shownLives) {
            g.setColor(0);
            setClipAt(g, (this.originX + 23) - 4, this.originY + 6 - 3 - 15, 5, 9);
            fillRectAt(g, (this.originX + 23) - 4, this.originY + 6 - 3 - 15, 5, 9);
            drawHudSprite(g, 0, 20 + this.livesLeft, 19, -12);
            this.shownLives = this.livesLeft;
        }
        if (this.needsRedraw) {
            drawHudSprite(g, 0, 31, 49, -13);
        }
        if (this.needsRedraw || this.score != this.shownScore) {
            g.setColor(0);
            setClipAt(g, this.originX + 32, this.originY + 11 - 15, 53, 12);
            fillRectAt(g, this.originX + 32, this.originY + 11 - 15, 53, 12);
            // The ones digit is always drawn at 77. The loop then draws higher digits leftward
            // every 6 pixels and stops at the first zero quotient, so there are no leading zeros:
            // 305 draws 5, 0, 3. Frames 10 to 19 hold the digits.
            drawHudSprite(g, 0, (this.score % 10) + 10, 77, -4);
            int divisor = 1;
            for (int i = 6; i >= 0; i--) {
                divisor *= 10;
                int digit = this.score / divisor;
                if (digit == 0) {
                    break;
                }
                drawHudSprite(g, 0, (digit % 10) + 10, 46 + (i * 6) - 11, -4);
            }
            this.shownScore = this.score;
        }
        // Shows timeLeft / 16 as two digits. Under 10 it blinks, clearing on odd blinkFrame and
        // redrawing on even.
        int secondsLeft = this.timeLeft >> 4;
        int secondsTens = secondsLeft / 10;
        if (this.needsRedraw) {
            drawHudSprite(g, 0, 30, 98, -10);
            drawHudSprite(g, 0, 0 + secondsTens, 102, 3);
            drawHudSprite(g, 0, 0 + (secondsLeft % 10), 115, 3);
        } else if (secondsLeft != this.shownTime || (secondsLeft < 10 && (this.blinkFrame & 1) != 0)) {
            g.setColor(0);
            setClipAt(g, ((this.originX + 98) - 1) + 5, this.originY + 22 - 4 - 15, 32, 25);
            fillRectAt(g, ((this.originX + 98) - 1) + 5, this.originY + 22 - 4 - 15, 32, 25);
            if (secondsLeft >= 10 || (this.blinkFrame & 1) == 0) {
                drawHudSprite(g, 0, 0 + secondsTens, 102, 3);
                drawHudSprite(g, 0, 0 + (secondsLeft % 10), 118, 3);
            }
            this.shownTime = secondsLeft;
        } else if (secondsLeft < 10 && (this.blinkFrame & 1) == 0) {
            drawHudSprite(g, 0, 0 + secondsTens, 102, 3);
            drawHudSprite(g, 0, 0 + (secondsLeft % 10), 118, 3);
        }
        if (this.needsRedraw) {
            setClipAt(g, this.originX + 25, this.originY + 30 - 4 - 18, this.healthBarWidths[this.playerCharacter] + 7, 15);
            g.setColor(10066329);
            drawRectAt(g, this.originX + 25, this.originY + 30 - 4 - 18, this.healthBarWidths[this.playerCharacter] + 5, 14);
            g.setColor(16777215);
            drawRectAt(g, this.originX + 25, this.originY + 31 - 4 - 18, this.healthBarWidths[this.playerCharacter] + 4, 12);
        }
        g.setColor(0);
        setClipAt(g, this.originX + 27, this.originY + 34 - 4 - 18, this.healthBarWidths[this.playerCharacter], 8);
        fillRectAt(g, this.originX + 27, this.originY + 34 - 4 - 18, this.healthBarWidths[this.playerCharacter], 7);
        int healthFillWidth = 0;
        if (this.hitPoints[this.playerIndex] > 0 && this.fighterMaxHealth[this.playerCharacter] > 0) {
            // The bar is healthBarWidths[playerCharacter] pixels for fighterMaxHealth[playerCharacter] units. For
            // character 0 a value of 25 gives 25 * 64 / 50 = 32 pixels. At 12 or less it blinks.
            healthFillWidth = (this.hitPoints[this.playerIndex] * this.healthBarWidths[this.playerCharacter]) / this.fighterMaxHealth[this.playerCharacter];
            if (this.hitPoints[this.playerIndex] > 12 || (this.blinkFrame & 1) != 0) {
                g.setColor(16776960);
                setClipAt(g, this.originX + 27, this.originY + 34 - 4 - 18, healthFillWidth, 8);
                fillRectAt(g, this.originX + 27, this.originY + 34 - 4 - 18, healthFillWidth, 7);
            }
        }
        // Pending damage is a red segment to the right of the yellow one. It shrinks by one unit
        // per call until gone.
        if (this.lastDamage[this.playerIndex] > 0 && this.fighterMaxHealth[this.playerCharacter] > 0) {
            if (this.hitPoints[this.playerIndex] > 12 || (this.blinkFrame & 1) != 0 || this.hitPoints[this.playerIndex] <= 0) {
                int dmg = (this.lastDamage[this.playerIndex] * this.healthBarWidths[this.playerCharacter]) / this.fighterMaxHealth[this.playerCharacter];
                g.setColor(16711680);
                setClipAt(g, this.originX + 27 + healthFillWidth, this.originY + 34 - 4 - 18, dmg, 8);
                fillRectAt(g, this.originX + 27 + healthFillWidth, this.originY + 34 - 4 - 18, dmg, 7);
            }
            this.lastDamage[this.playerIndex]--;
        }
        if (this.needsRedraw) {
            g.setColor(16777215);
            setClipAt(g, this.originX + 1, this.originY + 21 - 4 - 18, 25, 25);
            drawRectAt(g, this.originX + 1, this.originY + 21 - 4 - 18, 24, 24);
            drawHudSprite(g, 1, this.playerCharacter, 2, 0);
        }
        if (this.comboCount > 1) {
            // Counts under 10 are padded with a space so the text keeps its width.
            drawTextAt(g, new StringBuffer().append(this.comboCount < 10 ? " " : "").append((int) this.comboCount).append(" Golpes").toString(), this.originX + 4, this.originY + 32, 20);
        }
    }

    /**
     * Draws a frame from a sheet chosen by sheetId: 0 to 2 use hudImages[sheetId] with spriteFrameTable[sheetId],
     * anything else uses menuImages[4] with frameRects. sx and sy are relative to originX,
     * originY.
     */
    private void drawHudSprite(Graphics g, int sheetId, int frame, int sx, int sy) {
        Image[] imageArr;
        int imageIdx;
        if (sheetId == 0) {
            imageArr = this.hudImages;
            imageIdx = 0;
        } else if (sheetId == 1) {
            imageArr = this.hudImages;
            imageIdx = 1;
        } else if (sheetId == 2) {
            imageArr = this.hudImages;
            imageIdx = 2;
        } else {
            imageArr = this.menuImages;
            imageIdx = 4;
        }
        Image objImage = imageArr[imageIdx];
        int[][] array = sheetId <= 2 ? this.spriteFrameTable[sheetId] : this.frameRects;
        int sx2 = sx + this.originX;
        int sy2 = sy + this.originY;
        // A frame row holds source x, y, width and height, then an anchor offset subtracted from
        // the target. frameRects[1] draws a 74-pixel frame centred on sx.
        int x = array[frame][0];
        int y = array[frame][1];
        int w = array[frame][2];
        int h = array[frame][3];
        int ox = array[frame][4];
        int oy = array[frame][5];
        int tx = sx2 - ox;
        int ty = sy2 - oy;
        setClipAt(g, tx, ty, w, h);
        // The clip plus the offset draw only the source rectangle out of the whole sheet.
        drawImageAt(g, objImage, tx - x, ty - y, 20);
    }

    /**
     * Draws up to three parts of an entity from convTables[animIdx], skipping any part of -1.
     * paletteId picks the palette copy through paletteCopySlots, with -1 meaning copy 0.
     */
    private void drawEntitySprite(Graphics graphics, int animIdx, int paletteId, int x, int y, int yOff, int part1, int part2, int part3, int flipped) {
        int[] spriteIds = new int[3];
        int[][] coords = this.convTables[animIdx];
        int drawnCounter = 0;
        int paletteOffset;
        if (paletteId == -1) {
            paletteOffset = 0;
        } else {
            paletteOffset = this.paletteCopySlots[paletteId];
        }
        try {
            Sprite spriteObj = animIdx <= 6 ? this.frameSprites[animIdx][paletteOffset] : this.auxSprite;
            // 2 is Sprite.TRANS_MIRROR.
            int transform = flipped != 0 ? 2 : 0;
            spriteIds[0] = part1;
            spriteIds[1] = part2;
            spriteIds[2] = part3;
            int targetX = x + this.originX;
            int targetY = y + this.originY;
            for (int part = 0; part < 3; part++) {
                if (spriteIds[part] != -1) {
                    int tx;
                    if (flipped != 0) {
                        // Mirrored parts are placed so their anchor reflects about targetX.
                        tx = targetX + coords[spriteIds[part]][4] - coords[spriteIds[part]][2] + 1;
                    } else {
                        tx = targetX - coords[spriteIds[part]][4];
                    }
                    int ty = targetY - coords[spriteIds[part]][5] + yOff;
                    int w = coords[spriteIds[part]][2];
                    int h = coords[spriteIds[part]][3];
                    int rpx = coords[spriteIds[part]][0] + coords[spriteIds[part]][4];
                    int rpy = coords[spriteIds[part]][1] + coords[spriteIds[part]][5];
                    // Parts are cut to the band from originY + 30 to originY + 110, except when
                    // screenState is 29 or 39.
                    if (this.screenState != 29 && this.screenState != 39) {
                        if (ty < this.originY + 30) {
                            h = (ty + h) - (this.originY + 30);
                            if (h <= 0) {
                                continue;
                            }
                            ty = this.originY + 30;
                        } else if (ty + h > this.originY + 110) {
                            h = (this.originY + 110) - ty;
                        }
                    }
                    setClipAt(graphics, tx, ty + this.cameraY, w, h);
                    // The reference pixel is the part's anchor in the sheet, so mirroring flips
                    // around it and the anchor stays at targetX, targetY + yOff.
                    spriteObj.defineReferencePixel(rpx, rpy);
                    spriteObj.setRefPixelPosition(targetX, targetY + yOff);
                    spriteObj.setTransform(transform);
                    spriteObj.setPosition(spriteObj.getX() + 0, spriteObj.getY() + 10 + this.cameraY);
                    spriteObj.paint(graphics);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a palette copy that was never loaded, ends drawing of the
            // remaining parts.
            System.out.println(new StringBuffer().append("stp: ").append(drawnCounter).toString());
            return;
        }
        drawnCounter++;
    }

    /**
     * Draws up to three parts from objectImage using convTables[6]. Only the top edge at originY +
     * 30 is clipped, moving the source down by the cut height.
     */
    private void drawObjectSprite(Graphics graphics, int x, int y, int yOff, int part1, int part2, int part3) {
        int[] parts = {0, 0, 0};
        int[][] coords = this.convTables[6];
        parts[0] = part1;
        parts[1] = part2;
        parts[2] = part3;
        int tx = x + this.originX;
        int ty = y + this.originY;
        for (int i = 0; i < 3; i++) {
            if (parts[i] != -1) {
                int cx = tx - coords[parts[i]][4];
                int cy = ty - coords[parts[i]][5] + yOff;
                int w = coords[parts[i]][2];
                int h = coords[parts[i]][3];
                int rpx = coords[parts[i]][0];
                int rpy = coords[parts[i]][1];
                if (cy < this.originY + 30) {
                    h = (cy + h) - (this.originY + 30);
                    rpy += coords[parts[i]][3] - h;
                    cy = this.originY + 30;
                }
                setClipAt(graphics, cx, cy + this.cameraY, w, h);
                drawImageAt(graphics, this.objectImage, cx - rpx, cy - rpy + this.cameraY, 20);
            }
        }
    }

    /**
     * Draws one part from effectImage using convTables[7]. It is clipped to originY + 30 through
     * originY + 110 unless screenState is 29.
     */
    private void drawEffectSprite(Graphics graphics, int x, int y, int yOff, int part1) {
        int[][] coords = this.convTables[7];
        int tx = x + this.originX;
        int ty = y + this.originY;
        int cx = tx - coords[part1][4];
        int cy = ty - coords[part1][5] + yOff;
        int w = coords[part1][2];
        int h = coords[part1][3];
        int rpx = coords[part1][0];
        int rpy = coords[part1][1];
        if (this.screenState != 29) {
            if (cy < this.originY + 30) {
                h = (cy + h) - (this.originY + 30);
                if (h <= 0) {
                    return;
                }
                rpy += coords[part1][3] - h;
                cy = this.originY + 30;
            } else if (cy + h > this.originY + 110) {
                h = (this.originY + 110) - cy;
            }
        }
        setClipAt(graphics, cx, cy + this.cameraY, w, h);
        drawImageAt(graphics, this.effectImage, cx - rpx, cy - rpy + this.cameraY, 20);
    }

    /**
     * Clears the screen and draws a 100-pixel bar centred on screen, filled current * 100 / total
     * pixels; 3 of 12 fills 25. total must not be 0.
     */
    private void drawLoading(Graphics graphics, int current, int total) {
        fillBlack(graphics);
        graphics.setColor(16711680);
        fillRectAt(graphics, (this.screenWidth >> 1) - 50, (this.screenHeight >> 1) - 6, (current * 100) / total, 14);
        graphics.setColor(16777215);
        drawRectAt(graphics, (this.screenWidth >> 1) - 50, (this.screenHeight >> 1) - 6, 100, 14);
        graphics.setColor(16777215);
        drawTextAt(graphics, "Carregando...", (this.originX + 128) - 95, ((this.originY + 150) - 15) - 27, 20);
    }

    /**
     * Same bar without clearing the screen.
     */
    private void drawProgressBar(Graphics graphics, int current, int total) {
        graphics.setColor(16711680);
        fillRectAt(graphics, (this.screenWidth >> 1) - 50, (this.screenHeight >> 1) - 6, (current * 100) / total, 14);
        graphics.setColor(16777215);
        drawRectAt(graphics, (this.screenWidth >> 1) - 50, (this.screenHeight >> 1) - 6, 100, 14);
    }

    /**
     * When needsRedraw is set, draws the whole dialog image and clears the flag. Otherwise erases
     * the 18-pixel row at confirmChoice and redraws the image beneath it.
     */
    private void drawMenuPanel(Graphics graphics, int baseY, int rowHeight) {
        int visibleHeight;
        if (this.needsRedraw) {
            this.needsRedraw = false;
            fillBlack(graphics);
            drawImageAt(graphics, this.menuImages[3], this.originX + 4, this.originY + 12, 20);
            return;
        }
        int rowY = baseY + (this.confirmChoice * rowHeight);
        if (this.confirmChoice != -1) {
            graphics.setColor(0);
            fillRectAt(graphics, this.originX, this.originY + rowY, this.screenWidth, 18);
            this.confirmChoice = -1;
        }
        // Redraw only the part of the row inside the dialog area
        if (rowY + 18 > 12 && rowY < 99) {
            // A row starting at 5 shows 11 pixels from 12, and a row starting at 90 shows 9
            // pixels.
            if (rowY < 12) {
                visibleHeight = 18 + rowY - 12;
                rowY = 12;
            } else {
                visibleHeight = rowY + 18 > 99 ? 99 - rowY : 18;
            }
            setClipAt(graphics, this.originX + 4, this.originY + rowY, 120, visibleHeight);
            drawImageAt(graphics, this.menuImages[3], (this.originX + 4) - 0, this.originY + 12, 20);
        }
    }

    private boolean loadTileSheet(String imageName) {
        try {
            this.tileSheet = Image.createImage(new StringBuffer().append("/").append(imageName).append(".png").toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Slots 0 to 5 load palette-coloured sheets, 6 loads backBuffer, 7 logoImage, and 8 auxImage
     * plus auxSprite. Other slots load nothing yet return true. frameImages[slot] and
     * frameSprites[slot] must already be allocated.
     */
    private boolean loadFrames(int slot, String imgName, int paletteId) {
        try {
            if (slot < 6) {
                boolean result = loadSpriteSheet(slot, imgName, paletteId);
                if (!result) {
                    return false;
                }
            } else if (slot == 6) {
                this.objectImage = Image.createImage(new StringBuffer().append("/").append(imgName).append(".png").toString());
            } else if (slot == 7) {
                this.effectImage = Image.createImage(new StringBuffer().append("/").append(imgName).append(".png").toString());
            } else if (slot == 8) {
                this.auxImage = Image.createImage(new StringBuffer().append("/").append(imgName).append(".png").toString());
            }
            if (slot < 6) {
                int idx = paletteId == -1 ? 0 : this.paletteCopySlots[paletteId];
                this.frameSprites[slot][idx] = new Sprite(this.frameImages[slot][idx]);
            } else if (slot == 8) {
                this.auxSprite = new Sprite(this.auxImage);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With paletteId -1, loads a plain image into menuImages[iconIdx]. Otherwise it always loads
     * palette 7 into menuImages[3], ignoring iconIdx and paletteId.
     */
    private boolean loadIcon(int iconIdx, String imgName, int paletteId) {
        try {
            if (paletteId == -1) {
                this.menuImages[iconIdx] = Image.createImage(new StringBuffer().append("/").append(imgName).append(".png").toString());
                return true;
            } else if (loadSpriteSheet(9, imgName, 7)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private boolean loadHudImage(int slot, String imgName) {
        try {
            this.hudImages[slot] = Image.createImage(new StringBuffer().append("/").append(imgName).append(".png").toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Big-endian 32-bit read. Each byte is masked with 255 to undo sign extension, so {0, 0, 1, 2}
     * gives 258.
     */
    private static int readInt(byte[] buf, int offset) {
        return ((buf[offset] & 255) << 24) | ((buf[offset + 1] & 255) << 16) | ((buf[offset + 2] & 255) << 8) | (255 & buf[offset + 3]);
    }

    /**
     * Loads a PNG. When paletteId is not -1, its palette is first replaced by paletteColors[paletteId], so
     * one sheet yields several coloured copies. Slots under 6 go to frameImages[slot] at index
     * paletteCopySlots[paletteId], others to menuImages[3]. Returns false only on IOException.
     */
    private boolean loadSpriteSheet(int slot, String imgName, int paletteId) {
        Image img;
        int imgSlot;
        Image[] imgArr;
        try {
            CrcWriter crc = new CrcWriter();
            ByteArrayOutputStream bout = new ByteArrayOutputStream(2048);
            String pngPath = new StringBuffer().append("/").append(imgName).append(".png").toString();
            int pos = 0;
            byte[] pngBytes = readResource(pngPath);
            int chunkPos = 8;
            bout.reset();
            if (paletteId != -1) {
                // Replace the PNG's palette with the selected colours and fix its CRC
                int[] hColors = this.paletteColors[paletteId];
                for (int i = 0; i < hColors.length; i++) {
                    // The low byte is written first, so each colour int is laid out as 0xBBGGRR to
                    // give the red, green, blue order of PLTE entries.
                    bout.write(hColors[i] & 255);
                    bout.write((hColors[i] >> 8) & 255);
                    bout.write((hColors[i] >> 16) & 255);
                }
                byte[] paletteRaw = bout.toByteArray();
                // Walks PNG chunks from just after the 8-byte signature. Each chunk is a 4-byte
                // length, a 4-byte type, the data and a 4-byte CRC, hence length + 12.
                while (!new String(pngBytes, chunkPos + 4, 4).equals("PLTE")) {
                    chunkPos += readInt(pngBytes, chunkPos) + 12;
                }
                int copyLen = paletteRaw.length;
                // The copy never exceeds the chunk's own length, so a longer colour table cannot
                // run into the next chunk; a shorter one leaves the last entries unchanged.
                if (copyLen > readInt(pngBytes, chunkPos)) {
                    copyLen = readInt(pngBytes, chunkPos);
                }
                System.arraycopy(paletteRaw, 0, pngBytes, chunkPos + 8, copyLen);
                crc.writeCrc(chunkPos + 8, pngBytes, -1);
                if (slot < 6) {
                    imgArr = this.frameImages[slot];
                    imgSlot = this.paletteCopySlots[paletteId];
                    img = Image.createImage(pngBytes, 0, pngBytes.length);
                } else {
                    imgArr = this.menuImages;
                    imgSlot = 3;
                    img = Image.createImage(pngBytes, 0, pngBytes.length);
                }
            } else {
                if (slot <= 6) {
                    imgArr = this.frameImages[slot];
                    imgSlot = 0;
                } else {
                    imgArr = this.menuImages;
                    imgSlot = 3;
                }
                img = Image.createImage(pngPath);
            }
            imgArr[imgSlot] = img;
            bout.reset();
        } catch (IOException e) {
            return false;
        }
        // Lets the raw PNG bytes and the palette buffer be reclaimed before the next load.
        System.gc();
        return true;
    }

	/**
	 * Keeps actTables 0 to 2 and 7, and convTables 0 to 2 and 7. releaseAllAssets frees those as
	 * well.
	 */
	private void releaseLevelAssets()
	{
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < frameSprites[i].length; j++) {
				frameSprites[i][j] = null;
			}
		}
		auxSprite = null;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < frameImages[i].length; j++) {
				frameImages[i][j] = null;
			}
		}
		objectImage = null;
		auxImage = null;
		tileSheet = null;
		hudImages[2] = null;
		for (int i = 0; i < 5; i++) {
			menuImages[i] = null;
		}
		for (int i = 3; i < 7; i++) {
			actTables[i] = null;
		}
		for (int i = 3; i < 9; i++) {
			if (i != 7) {
				convTables[i] = null;
			}
		}
		if (blockData != null) {
			blockData = null;
		}
		if (mapCells != null) {
			mapCells = null;
		}
		scrollSections = null;
		enemyTable = null;
		System.gc();
	}

	private void releaseAllAssets()
	{
		releaseLevelAssets();
		effectImage = null;
		hudImages[0] = null;
		hudImages[1] = null;
		actTables[0] = null;
		actTables[1] = null;
		actTables[2] = null;
		actTables[7] = null;
		convTables[0] = null;
		convTables[1] = null;
		convTables[2] = null;
		convTables[7] = null;
		System.gc();
	}

	// 每个设置值以8位十进制数字保存在第1条记录中
	private boolean loadSaveData()
	{
		RecordStore store = null;
		int offset = 0;
		try
		{
			store = RecordStore.openRecordStore("DDragonNV", true);
			if (store.getNumRecords() == 0)
			{
				store.closeRecordStore();
				return false;
			}
			byte[] record = store.getRecord(1);
			// Reads the 16 fixed-width 8-digit fields written by writeSaveData.
			for (int i = 0; i < 16; i++)
			{
				settings[i] = Integer.parseInt(new String(record, offset, 8), 10);
				offset += 8;
			}
			store.closeRecordStore();
			return true;
		} catch (Exception exception)
		{
			exception.getMessage();
		}
		try
		{
			store.closeRecordStore();
		} catch (Exception e) { }
		return false;
	}

	/**
	 * The stored values for settings 2 and 3 are copied from the live fields first, so the saved
	 * record always matches the current state.
	 */
	private void writeSaveData()
	{
		RecordStore store = null;
		String recordText = "";
		settings[2] = soundMode;
		settings[3] = soundOn ? 1 : 0;
		try
		{
			store = RecordStore.openRecordStore("DDragonNV", true);
			// The whole store is deleted and recreated so that the new record gets ID 1 again,
			// which is the ID loadSaveData reads.
			if (store.getNumRecords() != 0)
			{
				store.deleteRecord(1);
				store.closeRecordStore();
				RecordStore.deleteRecordStore("DDragonNV");
			} else
			{
				store.closeRecordStore();
			}
		} catch (RecordStoreException exception)
		{
			System.out.println((new StringBuffer()).append("Record Write Error1:").append(exception.getMessage()).toString());
			try
			{
				store.closeRecordStore();
			} catch (Exception e) { }
		}
		store = null;
		try
		{
			store = RecordStore.openRecordStore("DDragonNV", true);
			// Each value becomes exactly 8 decimal digits, so the record is 128 bytes; for
			// example, 1234 is written as "00001234". Digits above the eighth are dropped, so
			// values must stay below 100000000.
			for (int i = 0; i < 16; i++)
			{
				int settingValue = settings[i];
				recordText = (new StringBuffer()).append(recordText).append(settingValue / 10000000 % 10).toString();
				recordText = (new StringBuffer()).append(recordText).append(settingValue / 1000000 % 10).toString();
				recordText = (new StringBuffer()).append(recordText).append(settingValue / 100000 % 10).toString();
				recordText = (new StringBuffer()).append(recordText).append(settingValue / 10000 % 10).toString();
				recordText = (new StringBuffer()).append(recordText).append(settingValue / 1000 % 10).toString();
				recordText = (new StringBuffer()).append(recordText).append(settingValue / 100 % 10).toString();
				recordText = (new StringBuffer()).append(recordText).append(settingValue / 10 % 10).toString();
				recordText = (new StringBuffer()).append(recordText).append(settingValue % 10).toString();
			}

			byte[] bytes = recordText.getBytes();
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (RecordStoreException exception)
		{
			try
			{
				store.closeRecordStore();
			} catch (Exception e) { }
			System.out.println((new StringBuffer()).append("Record Write Error2:").append(exception.getMessage()).toString());
		}
		System.gc();
	}

	private static void fillBlack(Graphics g)
	{
		g.setColor(0);
		g.setClip(0, 0, 132, 176);
		g.fillRect(0, 0, 132, 176);
	}

	private static void fillWhite(Graphics g)
	{
		g.setColor(0xffffff);
		g.setClip(0, 0, 132, 176);
		g.fillRect(0, 0, 132, 176);
	}

	/**
	 * Restores the caller's clip afterwards, so drawing that follows is not limited to the bar.
	 */
	private static void clearBottomBar(Graphics g)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setColor(0);
		g.setClip(0, 144, 132, 32);
		g.fillRect(0, 144, 132, 32);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Bit 2 of alignFlags centres the text by shifting it left by half its measured width. Anchor 20 is
	 * TOP|LEFT.
	 */
	private void drawCenteredText(Graphics g, String s, int textX, int textY, int alignFlags)
	{
		int halfWidth = 0;
		if ((alignFlags & 2) != 0)
		{
			halfWidth = measureText(s, fontWidths) >> 1;
		}
		drawTextAt(g, s, textX - halfWidth, textY, 20);
	}

	private void drawTextImage(Graphics g, String s, int textX, int textY, int alignFlags, Image image)
	{
		int halfWidth = 0;
		if ((alignFlags & 2) != 0)
		{
			halfWidth = measureText(s, fontWidths) >> 1;
		}
		drawTextWithFont(g, s, textX - halfWidth, textY, 20, image);
	}

	private int drawWrappedText(Graphics graphics, Vector vector, int y, int page)
	{
		// Anchor 17 is TOP|HCENTER.
		return drawTextPage(graphics, vector, 64, y, page, 17);
	}

	// 返回总页数
	private int drawTextPage(
	Graphics graphics, Vector vector,
	int x, int y, int page,
	int anchor)
	{
		// Lines are budgeted at 20 pixels each; for example, with y = 40 the page is 120 pixels
		// high and holds 6 lines.
		int pageHeight = 160 - y;
		int totalHeight = 16 * vector.size() + 5 * (vector.size() - 1);
		int pages = totalHeight / pageHeight;
		int linesPerPage = pageHeight / 20;
		int first = page * linesPerPage;
		int last = first + linesPerPage;
		last = Math.min(last, vector.size());
		for (int line = first; line < last; line++)
		{
			String text;
			// The blank lines added by wrapText are the same literal "", so the identity test
			// picks them out and gives them an 8-pixel gap instead of a full line.
			if ((text = (String) vector.elementAt(line)) != "")
			{
				drawTextAt(graphics, text, x + 10, y, anchor);
				y += 16;
			} else
			{
				y += 8;
			}
		}

		return pages;
	}

	// 按128像素宽度换行, '%' 强制换行并插入空行
	private static Vector wrapText(String s)
	{
		Vector vector = new Vector();
		StringBuffer buffer = new StringBuffer(s);
		int i = 0;
		int lineStart = 0;
		int lastSpace = 0;
		while (i < buffer.length())
		{
			for (; i < buffer.length() && buffer.charAt(i) != ' '; i++)
			{
				if (buffer.charAt(i) == '%')
				{
					if (measureTextRange(buffer.toString(), lineStart, i - lineStart, fontWidths) <= 128)
					{
						char word[] = new char[i - lineStart];
						buffer.getChars(lineStart, i, word, 0);
						vector.addElement(new String(word));
					} else
					{
						char word[] = new char[lastSpace - lineStart];
						buffer.getChars(lineStart, lastSpace, word, 0);
						vector.addElement(new String(word));
						char tail[] = new char[i - lastSpace - 1];
						buffer.getChars(lastSpace + 1, i, tail, 0);
						vector.addElement(new String(tail));
					}
					vector.addElement("");
					lastSpace = ++i;
					lineStart = i;
				}
			}

			int lastBreak = lastSpace;
			lastSpace = i;
			if (measureTextRange(buffer.toString(), lineStart, buffer.length() - lineStart, fontWidths) <= 128)
			{
				char word[] = new char[buffer.length() - lineStart];
				buffer.getChars(lineStart, buffer.length(), word, 0);
				vector.addElement(new String(word));
				i = buffer.length();
			} else if (measureTextRange(buffer.toString(), lineStart, i - lineStart, fontWidths) >= 128)
			{
				if (lastBreak != lineStart)
				{
					char word[] = new char[lastBreak - lineStart];
					buffer.getChars(lineStart, lastBreak, word, 0);
					vector.addElement(new String(word));
					i = lastBreak;
				} else
				{
					char word[] = new char[i - lineStart];
					buffer.getChars(lineStart, i, word, 0);
					vector.addElement(new String(word));
				}
				i++;
				// Spaces after a cut are removed from the buffer so the next line does not start
				// with a space.
				while (i < buffer.length() && buffer.charAt(i) == ' ')
				{
					buffer = buffer.delete(i, i + 1);
				}

				lastSpace = i;
				lineStart = i;
			}
			while (i < buffer.length() && buffer.charAt(i) == ' ')
			{
				i++;
			}
		}
		return vector;
	}

	private static int abs(int i)
	{
		if (i < 0)
		{
			return -i;
		}
		return i;
	}

	// 小于8的编号为音效(wav), 其余为音乐(midi)
	private void playTrack(int trackId)
	{
		// loadedTrackId holds the id currently loaded, so asking for the same id again does
		// nothing.
		if (trackId == loadedTrackId)
		{
			return;
		}
		try
		{
			if (trackId < 8)
			{
				if (soundPlayer != null)
				{
					// stopTrack only releases the player when stopPending is set, and flagTrackStop
					// sets it only if a track was started.
					flagTrackStop();
					stopTrack();
				}
				InputStream stream = getClass().getResourceAsStream((new StringBuffer()).append("/").append(trackId).append(".wav").toString());
				soundPlayer = Manager.createPlayer(stream, "audio/x-wav");
				soundPlayer.realize();
				soundPlayer.setLoopCount(1);
				soundPlayer.prefetch();
				loadedTrackId = trackId;
				return;
			}
			if (soundPlayer != null)
			{
				flagTrackStop();
				stopTrack();
			}
			InputStream stream = getClass().getResourceAsStream((new StringBuffer()).append("/").append(trackId).append(".mid").toString());
			soundPlayer = Manager.createPlayer(stream, "audio/midi");
			soundPlayer.realize();
			// Track 14 plays once; every other MIDI track loops forever (-1).
			if (trackId == 14)
			{
				soundPlayer.setLoopCount(1);
			} else
			{
				soundPlayer.setLoopCount(-1);
			}
			soundPlayer.prefetch();
			loadedTrackId = trackId;
			return;
		} catch (IOException e)
		{
			return;
		} catch (MediaException e)
		{
			return;
		}
	}

	/**
	 * Only records the id; playback happens on the next startQueuedTrack call, and only if sound is on.
	 */
	private void queueTrack(int trackId)
	{
		queuedTrackId = trackId;
		if (!soundOn)
		{
			return;
		} else
		{
			playRequested = true;
			return;
		}
	}

	private void flagTrackStop()
	{
		if (trackStarted)
		{
			stopPending = true;
		}
	}

	private void startQueuedTrack()
	{
		if (soundOn && playRequested)
		{
			playTrack(queuedTrackId);
			try
			{
				if (soundPlayer == null)
				{
					return;
				} else
				{
					soundPlayer.start();
					soundPlayer.addPlayerListener(this);
					trackStarted = true;
					playRequested = false;
					return;
				}
			} catch (MediaException e)
			{
				// The pending request is cleared even when start fails, so it is not retried on
				// every call.
				trackStarted = true;
				playRequested = false;
			}
			trackStarted = true;
			playRequested = false;
			return;
		} else
		{
			return;
		}
	}

	private void stopTrack()
	{
		if (!stopPending)
		{
			return;
		}
		try
		{
			if (soundPlayer != null)
			{
				soundPlayer.stop();
				soundPlayer.deallocate();
				soundPlayer.close();
				soundPlayer = null;
			}
		} catch (Exception e) { }
		trackStarted = false;
		stopPending = false;
		loadedTrackId = -1;
	}

	public final void playerUpdate(Player player, String s, Object obj)
	{
		if (s.equals(PlayerListener.END_OF_MEDIA) && soundOn && screenState == 6 && soundMode == 1)
		{
			queueTrack(activeBgm);
		}
	}

	private void vibrate(int durationMs)
	{
		System.out.println("VIB");
		// Vibration is used only when setting 4 is 1.
		if (settings[4] == 1)
		{
			game.display.vibrate(durationMs);
		}
	}

	// 64个槽位组成双向链表: 一个空闲链表和6个分组链表
	private void initSpritePool()
	{
		for (int i = 0; i < 6; i++)
		{
			headLinks[i] = -1;
			tailLinks[i] = -1;
			groupCounts[i] = 0;
		}
		freeListHead = 0;
		usedSlotCount = 0;
		for (int j = 0; j < 64; j++)
		{
			if (j == 0)
			{
				prevLinks[j] = -1;
				nextLinks[j] = j + 1;
			} else if (j == 63)
			{
				prevLinks[j] = j - 1;
				nextLinks[j] = -1;
			} else
			{
				prevLinks[j] = j - 1;
				nextLinks[j] = j + 1;
			}
			doneFlags[j] = 0;
		}

		spritePoolActive = true;
	}

	/**
	 * Takes the free-list head and appends it to the tail of group groupId. Returns -1 once all 64 slots
	 * are in use, so callers must check the result before indexing.
	 */
	private int allocSprite(int startAction, int groupId, int kind, int startX, int startY, int startZ,
	int startAnim)
	{
		if (64 <= usedSlotCount)
		{
			return -1;
		}
		int newSlot = freeListHead;
		int prevTail = tailLinks[groupId];
		tailLinks[groupId] = freeListHead;
		freeListHead = nextLinks[freeListHead];
		if (freeListHead != -1)
		{
			prevLinks[freeListHead] = -1;
		}
		if (prevTail == -1)
		{
			headLinks[groupId] = newSlot;
			prevLinks[newSlot] = -1;
		} else
		{
			nextLinks[prevTail] = newSlot;
			prevLinks[newSlot] = prevTail;
		}
		nextLinks[newSlot] = -1;
		actionCodes[newSlot] = startAction;
		doneFlags[newSlot] = 0;
		// The group number is kept above bit 8 so freeSprite can find the owning list; the low
		// byte is left for state flags.
		doneFlags[newSlot] += groupId << 8;
		groupCounts[groupId]++;
		usedSlotCount++;
		entityGroups[newSlot] = groupId;
		entityKind[newSlot] = kind;
		animState[newSlot] = startAnim;
		// Positions are kept twice, as whole pixels and as 16.16 fixed point; for example, 5
		// becomes 327680.
		xFixed[newSlot] = startX << 16;
		yFixed[newSlot] = startY << 16;
		zFixed[newSlot] = startZ << 16;
		posX[newSlot] = startX;
		baseY[newSlot] = startY;
		zPos[newSlot] = startZ;
		loadedAnim[newSlot] = -1;
		controlFlags[newSlot] = 0;
		stateFlags[newSlot] = 0;
		attributes[newSlot] = 0;
		entityCommands[newSlot] = 0;
		lockedAttacker[newSlot] = -1;
		grabTarget[newSlot] = -1;
		lockedAttackAnim[newSlot] = -1;
		itemType[newSlot] = -1;
		childIndex[newSlot] = -1;
		actionTimers[newSlot] = 0;
		countdowns[newSlot] = 0;
		actionIds[newSlot] = 0;
		return newSlot;
	}

	/**
	 * Unlinks the slot from its group list and pushes it onto the front of the free list. The slot
	 * must currently be allocated, because the group is read from doneFlags.
	 */
	private void freeSprite(int freedSlot)
	{
		int freeHead = freeListHead;
		int slotGroup = doneFlags[freedSlot] >> 8;
		if (prevLinks[freedSlot] == -1 && nextLinks[freedSlot] == -1)
		{
			headLinks[slotGroup] = -1;
			tailLinks[slotGroup] = -1;
		} else if (prevLinks[freedSlot] == -1)
		{
			headLinks[slotGroup] = nextLinks[freedSlot];
			prevLinks[headLinks[slotGroup]] = -1;
		} else if (nextLinks[freedSlot] == -1)
		{
			tailLinks[slotGroup] = prevLinks[freedSlot];
			nextLinks[tailLinks[slotGroup]] = -1;
		} else
		{
			nextLinks[prevLinks[freedSlot]] = nextLinks[freedSlot];
			prevLinks[nextLinks[freedSlot]] = prevLinks[freedSlot];
		}
		if (freeHead == -1)
		{
			freeListHead = freedSlot;
			prevLinks[freedSlot] = -1;
			nextLinks[freedSlot] = -1;
		} else
		{
			prevLinks[freeHead] = freedSlot;
			freeListHead = freedSlot;
			prevLinks[freedSlot] = -1;
			nextLinks[freedSlot] = freeHead;
		}
		groupCounts[slotGroup]--;
		usedSlotCount--;
	}

	/**
	 * Each freeSprite call moves the head forward, so the loop ends once the group list is empty.
	 */
	private void freeAllSprites()
	{
		for (int i = 0; i < 6; i++)
		{
			while (headLinks[i] != -1) 
				freeSprite(headLinks[i]);
		}

		spritePoolActive = false;
	}

	/**
	 * Succeeds only when the low-byte flags are all clear; the group bits above bit 8 do not block
	 * it.
	 */
	private int tryLock(int spriteSlot)
	{
		if ((doneFlags[spriteSlot] & 0xff) == 0)
		{
			doneFlags[spriteSlot] |= 2;
			return 1;
		}
		return 0;
	}

	/**
	 * The format is a 3-digit decimal row count, then 6 entries per row. Each entry is a sign
	 * digit (1 means positive, anything else negative) followed by 3 hex digits; for example,
	 * "10FF" is 255 and "0010" is -16. If the resource cannot be read, the previous table is left
	 * in place.
	 */
	private void loadConvTable(int tableId)
	{
		confirmChoice = 1;
		byte data[] = null;
		int readPos = 0;
		if ((data = readResource((new StringBuffer()).append("/conv_").append(tableId).toString())) == null)
		{
			return;
		}
		int rowCount = Integer.parseInt(new String(data, readPos, 3), 10);
		readPos += 3;
		convTables[tableId] = new int[rowCount][6];
		for (int i1 = 0; i1 < rowCount; i1++)
		{
			for (int k1 = 0; k1 < 6; k1++)
			{
				int signFactor = Integer.parseInt(new String(data, readPos, 1), 10);
				signFactor = signFactor == 1 ? 1 : -1;
				readPos++;
				int cellValue = Integer.parseInt(new String(data, readPos, 3), 16);
				cellValue *= signFactor;
				readPos += 3;
				convTables[tableId][i1][k1] = cellValue;
			}

		}

		System.gc();
	}

	/**
	 * The format is a 2-digit decimal row count. Each row has a 2-digit decimal length, then
	 * entries made of a sign digit and 2 hex digits; for example, "114" is 20 and "014" is -20.
	 */
	private void loadActTable(int tableId)
	{
		byte data[] = null;
		int readPos = 0;
		if ((data = readResource((new StringBuffer()).append("/act_").append(tableId).toString())) == null)
		{
			return;
		}
		int rowCount = Integer.parseInt(new String(data, readPos, 2), 10);
		readPos += 2;
		actTables[tableId] = new int[rowCount][];
		for (int i1 = 0; i1 < rowCount; i1++)
		{
			int rowLength = Integer.parseInt(new String(data, readPos, 2), 10);
			readPos += 2;
			actTables[tableId][i1] = new int[rowLength];
			for (int k1 = 0; k1 < rowLength; k1++)
			{
				int signFactor = Integer.parseInt(new String(data, readPos, 1), 10);
				signFactor = signFactor == 1 ? 1 : -1;
				readPos++;
				int cellValue = Integer.parseInt(new String(data, readPos, 2), 16);
				cellValue *= signFactor;
				readPos += 2;
				actTables[tableId][i1][k1] = cellValue;
			}

		}

		System.gc();
	}

	/**
	 * The format is a 4-digit decimal count followed by 2 hex digits per value.
	 */
	private void loadMapTiles(int stageId)
	{
		byte data[] = null;
		int readPos = 0;
		if ((data = readResource((new StringBuffer()).append("/mc_").append(stageId).toString())) == null)
		{
			return;
		}
		int valueCount = Integer.parseInt(new String(data, readPos, 4), 10);
		readPos += 4;
		blockData = new int[valueCount];
		for (int i1 = 0; i1 < valueCount; i1++)
		{
			int cellValue = Integer.parseInt(new String(data, readPos, 2), 16);
			readPos += 2;
			blockData[i1] = cellValue;
		}

	}

	/**
	 * The format is a 3-digit decimal count followed by 3 hex digits per value.
	 */
	private void loadFloorMap(int stageId)
	{
		byte data[] = null;
		int readPos = 0;
		if ((data = readResource((new StringBuffer()).append("/md_").append(stageId).toString())) == null)
		{
			return;
		}
		int valueCount = Integer.parseInt(new String(data, readPos, 3), 10);
		readPos += 3;
		mapCells = new int[valueCount];
		for (int i1 = 0; i1 < valueCount; i1++)
		{
			int cellValue = Integer.parseInt(new String(data, readPos, 3), 16);
			readPos += 3;
			mapCells[i1] = cellValue;
		}

	}

	/**
	 * Returns null if the resource cannot be opened or read, and every loader then returns without
	 * touching its table.
	 */
	private byte[] readResource(String resPath)
	{
		byte data[] = null;
		try
		{
			InputStream input = getClass().getResourceAsStream(resPath);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int i;
			while ((i = input.read()) >= 0)
			{
				output.write(i);
			}
			input.close();
			data = output.toByteArray();
			output.close();
		} catch (Exception exception)
		{
			System.out.println((new StringBuffer()).append("getRes ERROR:").append(exception.getMessage()).toString());
			exception.printStackTrace();
		}
		System.gc();
		return data;
	}
}
