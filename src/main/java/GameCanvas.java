import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Holds the game's constant tables together with all per-slot state. As a Runnable it can drive
 * the Thread stored in gameThread, and as a PlayerListener it receives media player events.
 */
public final class GameCanvas
extends Canvas
implements Runnable, PlayerListener {
    private String label = "";
    private String hint = "";
    private int cameraY = 0;
    private Image backgroundImage;
    /**
     * This field is static, so its value outlives any single canvas and is shared by every
     * instance in the running VM.
     */
    public static int creditsStep = 0;
    /**
     * Each frame entry has six values, which is the same row shape used by frameRects.
     */
    public final int[][][] spriteFrameTable = new int[][][]{
        {{0, 0, 10, 15, 0, 0}, {30, 0, 6, 15, -2, 0}, {10, 0, 10, 15, 0, 0}, {10, 15, 10, 15, 0, 0}, {10, 30, 10, 15, 0, 0}, {20, 0, 10, 15, 0, 0}, {0, 15, 10, 15, 0, 0}, {0, 30, 10, 15, 0, 0}, {20, 15, 10, 15, 0, 0}, {20, 30, 10, 15, 0, 0}, {30, 19, 5, 7, 0, 0}, {40, 41, 3, 7, -1, 0}, {46, 32, 5, 7, 0, 0}, {46, 39, 5, 7, 0, 0}, {35, 19, 5, 7, 0, 0}, {40, 19, 5, 7, 0, 0}, {45, 19, 5, 7, 0, 0}, {36, 6, 5, 7, 0, 0}, {41, 6, 5, 7, 0, 0}, {46, 6, 5, 7, 0, 0}, {36, 13, 4, 6, 0, 0}, {40, 57, 1, 6, -2, 0}, {44, 13, 4, 6, 0, 0}, {40, 13, 4, 6, 0, 0}, {43, 0, 4, 6, 0, 0}, {41, 57, 4, 6, 0, 0}, {45, 57, 4, 6, 0, 0}, {43, 45, 3, 6, -1, 0}, {47, 0, 4, 6, 0, 0}, {46, 26, 4, 6, 0, 0}, {0, 45, 28, 7, 0, 0}, {24, 63, 28, 6, 0, 0}, {36, 0, 7, 6, 0, 0}, {30, 15, 3, 3, 0, 0}, {0, 63, 24, 6, -4, -3}, {21, 45, 19, 6, -6, -3}, {0, 45, 21, 6, -6, -3}, {0, 51, 30, 6, -1, -3}, {30, 51, 20, 6, -6, -3}, {0, 57, 20, 6, -6, -3}, {20, 57, 20, 6, -6, -3}, {51, 45, 10, 15, 0, 0}, {30, 26, 6, 15, 0, 0}, {36, 26, 10, 15, 0, 0}, {61, 30, 10, 15, 0, 0}, {60, 15, 11, 15, 0, 0}, {61, 0, 10, 15, 0, 0}, {51, 30, 10, 15, 0, 0}, {61, 45, 10, 15, 0, 0}, {51, 0, 10, 15, 0, 0}, {50, 15, 10, 15, 0, 0}},
        {{0, 0, 23, 23, 0, 0}, {23, 0, 23, 23, 0, 0}, {0, 23, 23, 23, 0, 0}, {23, 23, 23, 23, 0, 0}},
        {{0, 0, 120, 15, 56, 7}}
    };
    public final int[][] frameRects = new int[][]{
        {92, 18, 21, 7, 0, 0}, {34, 0, 74, 9, 37, 0}, {0, 9, 112, 9, 56, 0}, {0, 18, 79, 8, 0, 0}, {0, 26, 66, 61, 0, 0}, {79, 18, 8, 8, 0, 0}
    };
    /**
     * speedTable, delayTable and frameOrder each have three entries.
     */
    public final int[] speedTable = new int[]{145, 145, 145};
    public final int[] delayTable = new int[]{3000, 5000, 10000};
    public final int[] frameOrder = new int[]{0, 3, 4};
    /**
     * menuWidths and menuOffsets both have two entries.
     */
    public final int[] menuWidths = new int[]{64, 44};
    public final int[] menuOffsets = new int[]{50, 35};
    public final int[] hitBoxes = new int[]{50, 15, 50, 15, 70, 100};
    public final int[] hitboxOffsets = new int[]{-12, -4, 24, 8};
    /**
     * Every value here is a whole multiple of 65536. Read as 16.16 fixed point, which the name and
     * those exact multiples fit, 393216 is 6.0, 262144 is 4.0, -1441792 is -22.0 and 1048576 is
     * 16.0.
     */
    public final int[][] physicsFixedTable = new int[][]{
        {393216, 393216, -1441792, 393216, 1048576, 1048576}, {327680, 327680, -1441792, 327680, 1048576, 1048576}, {262144, 262144, -1441792, 262144, 1048576, 1048576}, {393216, 393216, -1441792, 393216, 1048576, 1048576}, {196608, 196608, -1441792, 196608, 1048576, 1048576}, {393216, 393216, -1441792, 393216, 1048576, 1048576}
    };
    public final int[] animationFrames = new int[]{1, 1, 2, 1, 1, 2, 3};
    /**
     * There are eight rows of 16 entries each. The first seven rows start with 16711935, while the
     * last row starts with 0.
     */
    public final int[][] paletteColors = new int[][]{
        {16711935, 26214, 26316, 0, 3355545, 204, 6710886, 6724095, 255, 10079487, 13421772, 16777215, 153, 52428, 39321, 65535}, {16711935, 102, 0, 3355443, 3355545, 13382451, 13158, 26214, 13209, 39321, 3368652, 52428, 6724095, 65535, 6697779, 16737894}, {16711935, 13158, 0, 3355443, 3368601, 10066329, 3368601, 3342438, 10066380, 6684825, 13421823, 10040268, 13434879, 13395711, 10053222, 13421772}, {16711935, 3355392, 3355443, 51, 0, 6710835, 6710886, 13158, 10066329, 3368601, 13421772, 6724044, 16777215, 0, 0, 0}, {16711935, 6684723, 26265, 6724044, 6737151, 0, 0, 16777215, 3355443, 6710886, 6710886, 6710988, 13421823, 13421772, 0, 0}, {16711935, 3355392, 3355443, 13056, 0, 3368499, 6710886, 26163, 10066329, 3381606, 13421772, 6737049, 16777215, 0, 0, 0}, {16711935, 10053222, 3355443, 3355443, 0, 16777215, 6710886, 10066329, 10066329, 13421772, 13421772, 13434879, 16777215, 0, 0, 0}, {0, 0, 0, 0, 0, 34, 8704, 17442, 0, 8772, 2236928, 2245734, 4473924, 4482662, 1842278, 86}
    };
    public final int[] heightOffsets = new int[]{0, 8, 17, 26};
    public final int[][] animationFrameTable = new int[][]{
        {0, 0, 5, 13, 0}, {1, 10, 5, 13, 0}, {1, 11, 5, 13, 0}, {2, 12, 5, 13, 0}, {3, 13, 3, 13, 0}, {4, 13, 5, 13, 0}, {6, 13, 5, 13, 0}, {7, 13, 3, 13, 0}, {8, 16, 8, 16, 0}, {4, 19, 5, 19, 0}
    };
    public final int[][] soundEventTable = new int[][]{
        {2, 100, 0}, {2, 100, 1}, {4, 200, 0}, {2, 200, 0}, {4, 300, 0}, {6, 300, 1}, {4, 200, 1}, {6, 400, 0}, {4, 200, 1}, {4, 300, 1}, {4, 200, 0}, {6, 200, 1}, {4, 200, 1}, {2, 100, 1}, {4, 0, 1}, {2, 100, 0}, {2, 100, 1}, {4, 200, 1}, {4, 200, 0}, {6, 400, 1}, {8, 600, 0}, {8, 400, 1}, {4, 200, 0}, {6, 400, 0}, {8, 600, 1}, {2, 100, 0}, {6, 400, 1}, {4, 200, 0}, {6, 200, 1}, {15, 400, 0}, {15, 0, 5}, {4, 300, 1}, {6, 0, 1}, {10, 0, 1}, {4, 300, 0}, {20, 0, 1}, {30, 0, 5}
    };
    public final int[][] animationSteps = new int[][]{
        {12, 12, 16, 20, 20, 24, 24, 32}, {20, 20, 16, 16, 12, 12, 8, 8}, {8, 8, 12, 16, 16, 20, 20, 24}, {24, 24, 20, 20, 16, 16, 12, 12}
    };
    /**
     * Several inner entries are zero-length arrays, and the last two outer entries are empty as
     * well. Code that reaches an entry through [i][j][k] must check lengths first, because
     * indexing an empty array throws ArrayIndexOutOfBoundsException.
     */
    public final int[][][][] attackHitboxTable = new int[][][][]{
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
    public final int[] actionMasks = new int[]{15, 7, 4, 8, 0, 0, 0, 0};
    /**
     * The last row is all zeros.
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
    public final int[][][] levelLayouts = new int[][][]{
        {{145, 35}, {160, 35}, {175, 35}, {155, 20}, {170, 20}, {185, 20}, {155, 20}, {170, 50}, {185, 50}}, {{215, 35}, {230, 35}, {245, 35}, {225, 20}, {240, 20}, {255, 20}, {225, 50}, {240, 50}, {255, 50}}
    };
    public final int[][] stageEventTable = new int[][]{
        {1, 15, -1, -1}, {1, 15, -1, -1}, {1, 15, -1, -1}, {1, 15, -1, 1}, {1, 15, -1, 1}, {1, 15, -1, 1}, {1, 15, -1, 2}, {1, 15, -1, 2}, {1, 15, -1, 2}, {3, 15, -1, -1}, {3, 15, -1, -1}, {3, 15, -1, 4}, {3, 15, -1, 4}, {2, 30, -1, -1}, {2, 35, -1, 5}, {2, 40, -1, 5}, {2, 50, -1, 3}, {4, 70, -1, -1}, {5, 100, -1, -1}, {8, 0, -1, -1}
    };
    /**
     * Field initializers run top to bottom, so each "+ this.elapsedTicks" and "+ this.actionCode"
     * in the tables below adds 0 when the canvas is built. Later changes to these two fields never
     * alter the stored table values. Moving these declarations below the tables would still add 0,
     * since that is the default for an int field.
     */
    public int elapsedTicks = 0;
    public int actionCode = 0;
    /**
     * Rows are in ascending order of the first value (0, 0, 190, 220, 220, 300 and so on), and the
     * last row is the only one whose first value is -1. Keep both properties when adding rows.
     * itemSpawnTable and bossSpawnTable follow the same pattern.
     */
    public final int[][] enemySpawnTable = new int[][]{
        {0, -1, 5, -1, 1, 20}, {0, 0, 190 + this.elapsedTicks, 15, 0, -1}, {190, 0, 210 + this.elapsedTicks, 15, 0, -1}, {220, 0, 240 + this.elapsedTicks, 25, 2, 0}, {220, 0, 30 + this.actionCode, 25, 0, -1}, {300, -1, 6, -1, 33, 40}, {340, 0, 360 + this.elapsedTicks, 5, 0, -1}, {350, 0, 370 + this.elapsedTicks, 25, 0, -1}, {400, 0, 420 + this.elapsedTicks, 5, 0, -1}, {420, 0, 230 + this.actionCode, 15, 0, -1}, {500, 1, 520 + this.elapsedTicks, 5, 0, -1}, {500, 0, 460, 29, 0, -1}, {620, 2, 640 + this.elapsedTicks, 15, 2, 1}, {650, 0, 670 + this.elapsedTicks, 15, 0, -1}, {650, 0, 430 + this.actionCode, 15, 2, 2}, {-1, 0, 0, 0, 0, 0}
    };
    public final int[][] itemSpawnTable = new int[][]{
        {0, -1, 3, -1, 1, 20}, {0, 3, 190 + this.elapsedTicks, 28, 0, -1}, {0, 3, 200 + this.elapsedTicks, 38, 0, -1}, {0, 3, 200 + this.elapsedTicks, 23, 0, -1}, {190, -1, 6, -1, 1, 20}, {220, 5, 240 + this.elapsedTicks, 33, 2, 3}, {300, 3, 320 + this.elapsedTicks, 38, 2, 4}, {300, 5, 320 + this.elapsedTicks, 28, 2, 5}, {350, -1, 5, -1, 1, 20}, {380, 3, 400 + this.elapsedTicks, 28, 0, -1}, {450, 3, 260, 38, 2, 6}, {500, 3, 520 + this.elapsedTicks, 30, 2, 7}, {560, -1, 4, -1, 33, 20}, {700, 5, 720 + this.elapsedTicks, 15, 0, -1}, {730, 3, 540 + this.actionCode, 38, 0, -1}, {750, 3, 770 + this.elapsedTicks, 30, 0, -1}, {750, 3, 560 + this.actionCode, 35, 0, -1}, {850, 3, 870 + this.elapsedTicks, 10, 0, -1}, {850, 3, 660 + this.actionCode, 35, 0, -1}, {900, 5, 920 + this.elapsedTicks, 30, 2, 8}, {920, 3, 940 + this.elapsedTicks, 35, 2, 9}, {940, 3, 960 + this.elapsedTicks, 10, 2, 10}, {-1, 0, 0, 0, 0, 0}
    };
    public final int[][] bossSpawnTable = new int[][]{
        {0, -1, 2, -1, 1, 20}, {0, 14, 190 + this.elapsedTicks, 15, 0, -1}, {0, 14, 195 + this.elapsedTicks, 20, 0, -1}, {180, -5, 0, 30, 0, -1}, {190, -6, 0, 30, 0, -1}, {270, -1, 2, -1, 1, 20}, {320, -4, 409 + this.elapsedTicks, 119, 0, -1}, {390, -3, 460 + this.elapsedTicks, 119, 0, -1}, {400, 14, 420 + this.elapsedTicks, 28, 0, -1}, {470, 14, 490 + this.elapsedTicks, 25, 0, -1}, {520, -4, 609 + this.elapsedTicks, 119, 0, -1}, {700, -1, 4, -1, 33, 20}, {710, 14, 675, 39, 2, 11}, {770, 14, 745, 39, 2, 12}, {810, -2, 0, 0, 8, 8}, {900, 14, 925 + this.elapsedTicks, 30, 0, -1}, {920, 14, 750 + this.actionCode, 25, 2, 13}, {920, 14, 950 + this.elapsedTicks, 30, 2, 14}, {-1, 0, 0, 0, 0, 0}
    };
    public final int[][] doorTriggerTable = new int[][]{
        {0, 310 + this.elapsedTicks, 5, 0, -1}, {16, 799, 15, 12, 12}, {0, 430 + this.actionCode, 15, 0, -1}, {3, 360 + this.elapsedTicks, 30, 0, -1}, {3, 160 + this.actionCode, 38, 0, -1}, {3, 360 + this.elapsedTicks, 25, 0, -1}, {3, 270 + this.actionCode, 38, 0, -1}, {3, 270 + this.actionCode, 25, 0, -1}, {17, 1069, 30, 12, 12}, {3, 680 + this.elapsedTicks, 35, 2, 10}, {3, 680 + this.elapsedTicks, 10, 2, 9}, {14, 675, 39, 0, -1}, {14, 745, 39, 0, -1}, {14, 850 + this.actionCode, 25, 18, 15}, {14, 940 + this.actionCode, 25, 18, 16}, {14, 940 + this.actionCode, 38, 18, 17}, {14, 840 + this.actionCode, 38, 18, 14}, {14, 900 + this.actionCode, 38, 18, 18}, {18, 900 + this.actionCode, 30, 20, -1}
    };
    /**
     * frameRanges, cameraBounds and hitRanges each end with a row of all -1s, a row that appears
     * nowhere else in those tables. Other rows may contain a single -1 in one position.
     */
    public final int[][] frameRanges = new int[][]{
        {0, -1, 290}, {290, 290, 600}, {590, 590, 799}, {-1, -1, -1}
    };
    public final int[][] cameraBounds = new int[][]{
        {0, 0, 180}, {180, 180, 340}, {290, 290, 550}, {550, -1, 760}, {700, 700, 1069}, {-1, -1, -1}
    };
    public final int[][] hitRanges = new int[][]{
        {0, -1, 170}, {270, 270, 520}, {610, 610, 800}, {800, 800, 989}, {-1, -1, -1}
    };
    public final int[][] bonusSlots = new int[][]{
        {430, 2, 12, 470, 10}, {670, 4, 17, 710, 20}, {620, 3, 14, 660, 30}
    };
    public final String[] menuItems = new String[]{
        "1: Vibrar", "2: Continuar", "3: Menu Principal"
    };
    /**
     * Numbering restarts at each "1:", so this single array holds several menus back to back and
     * is read by fixed positions. "  do jogo" at index 8 continues the text at index 7, and
     * indices 15 and 16 are empty strings. Inserting or removing an entry shifts every index after
     * it.
     */
    public final String[] mainMenuLabels = new String[]{
        "1: Jogar", "2: Op\u00e7\u00f5es", "3: Ajuda", "4: Recordes", "5: Sair", "1: Novo jogo", "2: Continuar", "1: Sobre a hist\u00f3ria", "  do jogo", "2: Como jogar", "3: Suporte", "1: Dificuldade ", "2: Volume ", "3: Vibrar ", "4: Ouvir a m\u00fasica:", "", "", "1:Recordes Locais", "2:Recordes Globais"
    };
    public final String[] stageNames = new String[]{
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
    public boolean exitConfirm = false;
    public long lastFrameTime;
    public long currentTime;
    public byte facing;
    public byte pendingInput;
    public int counter;
    public boolean needsRedraw;
    public int blinkFrame;
    public int originX;
    public int originY;
    public int screenWidth;
    public int screenHeight;
    public int comboCount2;
    public int currentKeys;
    public int inputFlags;
    public int actionBits;
    public byte currentStage;
    public int[] blockData;
    public int[] enemyStates;
    public int mapWidth;
    public int[][] grid;
    public int anchorY;
    public int scrollX;
    public int bossState;
    public int hoverIndex;
    /**
     * The counts are bytes, so each holds at most 127. That covers the 64 slots per layer, but it
     * would wrap if the slot arrays grew past 127.
     */
    public byte[] layerCounts = new byte[4];
    /**
     * activeCount, enemyCount and deferredCount have the same 127 byte limit against their
     * 64-entry arrays.
     */
    public byte activeCount;
    public byte enemyCount;
    public byte deferredCount;
    public int[][] layerSlots = new int[4][64];
    public int[] activeList = new int[64];
    public int[] enemyYs = new int[64];
    public int[] deferredIds = new int[64];
    public int[] deferredModes = new int[64];
    public int[] deferredValues = new int[64];
    public byte countdown;
    public byte fadeLevel;
    public byte credits;
    public byte attackPhase;
    public byte animPhase;
    public byte difficulty;
    public short comboCount;
    public short hitFlashTimer;
    public int frameDelay;
    public int score;
    public int attackTimer;
    public int cooldown;
    public int comboTimer;
    public int hitStun;
    public int[][] enemyTable;
    public int bonusValue;
    public int comboTimer2;
    public int pendingFlags;
    public int jumpCount;
    public int bonusTimer;
    public int chargeLevel;
    public int exitCode;
    public int blinkTimer;
    public int cursor;
    public int confirmChoice;
    public int eventCounter;
    public int characterIndex;
    public int hitCount;
    public int currentPage;
    /**
     * This field starts as null, so any read must test for null before the first assignment.
     */
    public Vector pageList = null;
    public int bonusFlags;
    public int playerIndex;
    public int fadeTimer;
    public int currentIndex;
    public boolean gameOver = false;
    /**
     * These per-slot arrays are all 64 long. Give any added per-slot array the same length, so
     * that a slot index valid for one is valid for all.
     */
    public int[] prevLinks = new int[64];
    public int[] nextLinks = new int[64];
    public int[] doneFlags = new int[64];
    public int[] actionCodes = new int[64];
    public int[] directions = new int[64];
    public int[] frameCounters = new int[64];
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
    public int[] aiFlags = new int[64];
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

}
