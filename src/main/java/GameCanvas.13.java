import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private String primaryText = "";
    private String secondaryText = "";
    private int cameraY = 0;
    private Image backgroundImage;
    /**
     * Each row holds source x, y, width and height, then anchor x and y offsets.
     */
    public final int[][] frameRects = {{92, 18, 21, 7, 0, 0}, {34, 0, 74, 9, 37, 0}, {0, 9, 112, 9, 56, 0}, {0, 18, 79, 8, 0, 0}, {0, 26, 66, 61, 0, 0}, {79, 18, 8, 8, 0, 0}};
    public final int[] frameOrder = {0, 3, 4};
    public final int[] menuWidths = {64, 44};
    public final int[] menuOffsets = {50, 35};
    public final int[] hitBoxes = {50, 15, 50, 15, 70, 100};
    /**
     * Maps a palette choice to its copy index in frameImages and frameSprites, so those inner
     * arrays need at least 4 entries.
     */
    public final int[] animationFrames = {1, 1, 2, 1, 1, 2, 3};
    public DOUBLEDRAGON midlet;
    public byte facing;
    public int counter;
    public boolean needsRedraw;
    public int blinkFrame;
    public int originX;
    public int originY;
    public int screenWidth;
    public int screenHeight;
    public byte currentStage;
    public int[] blockData;
    public int mapWidth;
    public int[][] grid;
    public int anchorY;
    public int scrollX;
    public int bossState;
    public int hoverIndex;
    /**
     * Per-layer count and list of entity slots that renderSprites draws.
     */
    public byte[] layerCounts = new byte[4];
    public int[][] layerSlots = new int[4][64];
    public byte countdown;
    public byte fadeLevel;
    public byte attackPhase;
    public short comboCount;
    public int score;
    public int cooldown;
    public int comboTimer;
    public int hitStun;
    public int[][] stageData;
    public int jumpCount;
    public int bonusTimer;
    public int confirmChoice;
    public int playerIndex;
    /**
     * Parallel per-entity arrays, indexed by slot 0 to 63.
     */
    public byte[] enabled = new byte[64];
    public int[] posX = new int[64];
    public int[] baseY = new int[64];
    public int[] zFixed = new int[64];
    public int[] zPos = new int[64];
    public int[] animType = new int[64];
    public int[] animFrame = new int[64];
    public int[] debrisXs = new int[64];
    public int[] debrisYs = new int[64];
    public int[] attackPower = new int[64];
    public int[] entityTimers = new int[64];
    public int[] entityStates = new int[64];
    public byte[] facingFlags = new byte[64];
    public int[] attributes = new int[64];
    public int[] enemySpeed = new int[64];
    public int[] damage = new int[64];
    public int[][][] convTables = new int[9][][];
    public Image[][] frameImages = new Image[6][];
    public Image backBuffer = null;
    public Image logoImage = null;
    public Image auxImage = null;
    public Sprite[][] frameSprites = new Sprite[6][];
    public Sprite cursorSprite = null;
    public Image bannerImage = null;
    public Image[] hudImages = new Image[3];
    public Image[] fontImages = new Image[5];
    /**
     * Horizontal shake added to every world-space draw.
     */
    public static int shakeX = 0;

    /**
     * Follows the player, applies the bounds of the current grid row and draws the visible tiles.
     * The view is 128 pixels wide and tiles are 10 pixels.
     */
    private void drawScrollingMap(Graphics graphics) {
        int limitafD = this.scrollX + 60;
        int limiteIlimitIlimite = (this.scrollX + 128) - 60;
        // Scroll position before following the player. It is the default left bound, so normally
        // the view cannot move back left.
        int minScrollX = this.scrollX;
        // Keeps the player between scrollX + 60 and scrollX + 68. For example, scrollX 100 with
        // the player at 180 moves scrollX to 112.
        if (limiteIlimitIlimite < posX[playerIndex]) {
            this.scrollX += posX[playerIndex] - limiteIlimitIlimite;
        }
        if (limitafD > posX[playerIndex]) {
            this.scrollX -= limitafD - posX[playerIndex];
        }
        if (anchorY >= 0) {
            // Bit 0 of counter is a one-shot request and is cleared here. It adds jumpCount << 4
            // to comboTimer, capped at 1440, which the HUD shows as 90.
            if ((counter & 1) != 0) {
                counter &= -2;
                comboTimer += jumpCount << 4;
                comboTimer = comboTimer > 1440 ? 1440 : comboTimer;
                // A negative first entry stops anchorY from advancing past that row.
                if (grid[anchorY][0] >= 0) {
                    anchorY++;
                }
                int ha = allocSprite(39, 5, 7, 98, 35, 0, 1);
                enabled[ha] = 3;
                animFrame[ha] = -1;
                enemySpeed[ha] = 0;
                bonusTimer |= 8;
                updateDifficulty();
            }
            // While the old scroll is left of entry 0 and the view's right edge is left of entry
            // 2, the default bounds apply. Otherwise entries 1 and 2 bound the view, and a
            // negative entry means no bound.
            if (minScrollX < grid[anchorY][0] && this.scrollX + 128 < grid[anchorY][2]) {
                bossState = minScrollX;
                hoverIndex = mapWidth * 10;
            } else {
                bossState = grid[anchorY][1];
                if (bossState < 0) {
                    bossState = minScrollX;
                }
                hoverIndex = grid[anchorY][2];
                if (hoverIndex < 0) {
                    hoverIndex = mapWidth * 10;
                }
            }
        } else {
            bossState = minScrollX;
            hoverIndex = mapWidth * 10;
        }
        // Row bounds are applied before the map bounds, so the map bounds win.
        if (bossState > this.scrollX) {
            this.scrollX = bossState;
        }
        if (hoverIndex < this.scrollX + 128) {
            this.scrollX = hoverIndex - 128;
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
        int finalColomn = this.scrollX % 10 > 2 ? (this.scrollX / 10) + 13 + 1 : (this.scrollX / 10) + 13;
        // 13 columns cover 130 pixels starting at -offset, enough for 128 only when the offset is
        // at most 2. An offset of 5 needs a 14th column.
        for (int colomn = this.scrollX / 10; colomn < finalColomn; colomn++) {
            // Row 0 is the bottom row at originY + 100, and rows go upward.
            int dy = originY + 100;
            for (int row = 0; row < 8; row++) {
                // blockData holds 8 tiles per column. Tile n is cut from bannerImage at column n %
                // 50, row n / 50, 10 pixels each.
                int baseX = (blockData[(colomn * 8) + row] % 50) * 10;
                int baseY = (blockData[(colomn * 8) + row] / 50) * 10;
                // The clip limits the whole-sheet draw to this one tile.
                setClipAt(graphics, dx + shakeX, dy + this.cameraY, 10, 10);
                drawImageAt(graphics, this.bannerImage, (dx - baseX) + shakeX, (dy - baseY) + this.cameraY, 20);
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
                int i2 = 0;
                // Selection sort ascending by zFixed. Drawing then runs from the end, so the
                // smallest zFixed is painted last and appears in front.
                while (i2 < this.layerCounts[z] - 1) {
                    int minIndex2 = i2;
                    for (int j = i2 + 1; j < this.layerCounts[z]; j++) {
                        if (this.zFixed[this.layerSlots[z][minIndex2]] > this.zFixed[this.layerSlots[z][j]]) {
                            minIndex2 = j;
                        }
                    }
                    if (minIndex2 != i2) {
                        int temp = this.layerSlots[z][minIndex2];
                        this.layerSlots[z][minIndex2] = this.layerSlots[z][i2];
                        this.layerSlots[z][i2] = temp;
                    }
                    i2++;
                }
                for (int k = this.layerCounts[z] - 1; k >= 0; k--) {
                    int idx = this.layerSlots[z][k];
                    int type = this.animType[idx];
                    int frame = this.animFrame[idx];
                    int px = z != 0 ? this.posX[idx] - this.scrollX : this.posX[idx];
                    int py = this.baseY[idx];
                    int pz = -this.zPos[idx];
                    byte flip = this.facingFlags[idx];
                    int f1 = this.debrisXs[idx];
                    int f2 = this.debrisYs[idx];
                    int f3 = this.attackPower[idx];
                    // Type 6 parts come from backBuffer, type 7 from logoImage, and all others
                    // from per-type sprites.
                    if (type == 6) {
                        drawFrameParts(g, px + shakeX, py, pz, f1, f2, f3);
                    } else if (type != 7) {
                        drawEntitySprite(g, type, frame, px + shakeX, py, pz, f1, f2, f3, flip);
                    } else {
                        drawTrap(g, px + shakeX, py, pz, f1);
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
                            if (this.enemySpeed[idx] > 0) {
                                g.setColor(16776960);
                                // The yellow fill is 20 * enemySpeed / hitBoxes[animType] pixels;
                                // 25 of 50 gives 10. hitBoxes has six entries, so animType must be
                                // below 6 here.
                                fillRectAt(g, rx2 + shakeX, ry2 + this.cameraY, (this.enemySpeed[idx] * 20) / this.hitBoxes[this.animType[idx]], h >> 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws everything when needsRedraw is set. Otherwise each field is repainted only when it
     * differs from the last drawn value, kept in fadeLevel, cooldown and hitStun.
     */
    private void renderHud(Graphics g) {
        if (this.needsRedraw) {
            drawHudSprite(g, 0, 32, 2, -12);
            drawHudSprite(g, 0, 33, 13, -10);
            drawHudSprite(g, 0, 20 + this.countdown, 19, -12);
        } else if (this.countdown != this.fadeLevel) {
            g.setColor(0);
            setClipAt(g, (this.originX + 23) - 4, this.originY + 6 - 3 - 15, 5, 9);
            fillRectAt(g, (this.originX + 23) - 4, this.originY + 6 - 3 - 15, 5, 9);
            drawHudSprite(g, 0, 20 + this.countdown, 19, -12);
            this.fadeLevel = this.countdown;
        }
        if (this.needsRedraw) {
            drawHudSprite(g, 0, 31, 49, -13);
        }
        if (this.needsRedraw || this.score != this.cooldown) {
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
            this.cooldown = this.score;
        }
        // Shows comboTimer / 16 as two digits. Under 10 it blinks, clearing on odd blinkFrame and
        // redrawing on even.
        int t2 = this.comboTimer >> 4;
        int dt2 = t2 / 10;
        if (this.needsRedraw) {
            drawHudSprite(g, 0, 30, 98, -10);
            drawHudSprite(g, 0, 0 + dt2, 102, 3);
            drawHudSprite(g, 0, 0 + (t2 % 10), 115, 3);
        } else if (t2 != this.hitStun || (t2 < 10 && (this.blinkFrame & 1) != 0)) {
            g.setColor(0);
            setClipAt(g, ((this.originX + 98) - 1) + 5, this.originY + 22 - 4 - 15, 32, 25);
            fillRectAt(g, ((this.originX + 98) - 1) + 5, this.originY + 22 - 4 - 15, 32, 25);
            drawHudSprite(g, 0, 0 + dt2, 102, 3);
            drawHudSprite(g, 0, 0 + (t2 % 10), 118, 3);
            this.hitStun = t2;
        } else if (t2 < 10 && (this.blinkFrame & 1) == 0) {
            drawHudSprite(g, 0, 0 + dt2, 102, 3);
            drawHudSprite(g, 0, 0 + (t2 % 10), 118, 3);
        }
        if (this.needsRedraw) {
            setClipAt(g, this.originX + 25, this.originY + 30 - 4 - 18, this.menuWidths[this.attackPhase] + 7, 15);
            g.setColor(10066329);
            drawRectAt(g, this.originX + 25, this.originY + 30 - 4 - 18, this.menuWidths[this.attackPhase] + 5, 14);
            g.setColor(16777215);
            drawRectAt(g, this.originX + 25, this.originY + 31 - 4 - 18, this.menuWidths[this.attackPhase] + 4, 12);
        }
        g.setColor(0);
        setClipAt(g, this.originX + 27, this.originY + 34 - 4 - 18, this.menuWidths[this.attackPhase], 8);
        fillRectAt(g, this.originX + 27, this.originY + 34 - 4 - 18, this.menuWidths[this.attackPhase], 7);
        int hbx = 0;
        if (this.enemySpeed[this.playerIndex] > 0 && this.menuOffsets[this.attackPhase] > 0) {
            // The bar is menuWidths[attackPhase] pixels for menuOffsets[attackPhase] units. In
            // phase 0 a value of 25 gives 25 * 64 / 50 = 32 pixels. At 12 or less it blinks.
            hbx = (this.enemySpeed[this.playerIndex] * this.menuWidths[this.attackPhase]) / this.menuOffsets[this.attackPhase];
            if (this.enemySpeed[this.playerIndex] > 12 || (this.blinkFrame & 1) != 0) {
                g.setColor(16776960);
                setClipAt(g, this.originX + 27, this.originY + 34 - 4 - 18, hbx, 8);
                fillRectAt(g, this.originX + 27, this.originY + 34 - 4 - 18, hbx, 7);
            }
        }
        // Pending damage is a red segment to the right of the yellow one. It shrinks by one unit
        // per call until gone.
        if (this.damage[this.playerIndex] > 0 && this.menuOffsets[this.attackPhase] > 0) {
            if (this.enemySpeed[this.playerIndex] > 12 || (this.blinkFrame & 1) != 0 || this.enemySpeed[this.playerIndex] <= 0) {
                int dmg = (this.damage[this.playerIndex] * this.menuWidths[this.attackPhase]) / this.menuOffsets[this.attackPhase];
                g.setColor(16711680);
                setClipAt(g, this.originX + 27 + hbx, this.originY + 34 - 4 - 18, dmg, 8);
                fillRectAt(g, this.originX + 27 + hbx, this.originY + 34 - 4 - 18, dmg, 7);
            }
            this.damage[this.playerIndex]--;
        }
        if (this.needsRedraw) {
            g.setColor(16777215);
            setClipAt(g, this.originX + 1, this.originY + 21 - 4 - 18, 25, 25);
            drawRectAt(g, this.originX + 1, this.originY + 21 - 4 - 18, 24, 24);
            drawHudSprite(g, 1, this.attackPhase, 2, 0);
        }
        if (this.comboCount > 1) {
            // Counts under 10 are padded with a space so the text keeps its width.
            drawTextAt(g, new StringBuffer().append(this.comboCount < 10 ? " " : "").append((int) this.comboCount).append(" Golpes").toString(), this.originX + 4, this.originY + 32, 20);
        }
    }

    /**
     * Draws a frame from a sheet chosen by ct: 0 to 2 use hudImages[ct] with spriteFrameTable[ct],
     * anything else uses fontImages[4] with frameRects. sx and sy are relative to originX,
     * originY.
     */
    private void drawHudSprite(Graphics g, int ct, int frame, int sx, int sy) {
        Image[] imageArr;
        int imageIdx;
        if (ct == 0) {
            imageArr = this.hudImages;
            imageIdx = 0;
        } else if (ct == 1) {
            imageArr = this.hudImages;
            imageIdx = 1;
        } else if (ct == 2) {
            imageArr = this.hudImages;
            imageIdx = 2;
        } else {
            imageArr = this.fontImages;
            imageIdx = 4;
        }
        Image objImage = imageArr[imageIdx];
        int[][] array = ct <= 2 ? this.spriteFrameTable[ct] : this.frameRects;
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
     * frameIdx picks the palette copy through animationFrames, with -1 meaning copy 0.
     */
    private void drawEntitySprite(Graphics graphics, int animIdx, int frameIdx, int x, int y, int yOff, int part1, int part2, int part3, int flipped) {
        int[] spriteIds = new int[3];
        int[][] coords = this.convTables[animIdx];
        int drawnCounter = 0;
        int paletteOffset;
        if (frameIdx == -1) {
            paletteOffset = 0;
        } else {
            paletteOffset = this.animationFrames[frameIdx];
        }
        try {
            Sprite spriteObj = animIdx <= 6 ? this.frameSprites[animIdx][paletteOffset] : this.cursorSprite;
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
                    // facing is 29 or 39.
                    if (this.facing != 29 && this.facing != 39) {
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
     * Draws up to three parts from backBuffer using convTables[6]. Only the top edge at originY +
     * 30 is clipped, moving the source down by the cut height.
     */
    private void drawFrameParts(Graphics graphics, int x, int y, int yOff, int part1, int part2, int part3) {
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
                drawImageAt(graphics, this.backBuffer, cx - rpx, cy - rpy + this.cameraY, 20);
            }
        }
    }

    /**
     * Draws one part from logoImage using convTables[7]. It is clipped to originY + 30 through
     * originY + 110 unless facing is 29.
     */
    private void drawTrap(Graphics graphics, int x, int y, int yOff, int part1) {
        int[][] coords = this.convTables[7];
        int tx = x + this.originX;
        int ty = y + this.originY;
        int cx = tx - coords[part1][4];
        int cy = ty - coords[part1][5] + yOff;
        int w = coords[part1][2];
        int h = coords[part1][3];
        int rpx = coords[part1][0];
        int rpy = coords[part1][1];
        if (this.facing != 29) {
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
        drawImageAt(graphics, this.logoImage, cx - rpx, cy - rpy + this.cameraY, 20);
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
    private void drawDialogBox(Graphics graphics, int baseY, int rowHeight) {
        int lineY;
        if (this.needsRedraw) {
            this.needsRedraw = false;
            fillBlack(graphics);
            drawImageAt(graphics, this.fontImages[3], this.originX + 4, this.originY + 12, 20);
            return;
        }
        int lineY2 = baseY + (this.confirmChoice * rowHeight);
        if (this.confirmChoice != -1) {
            graphics.setColor(0);
            fillRectAt(graphics, this.originX, this.originY + lineY2, this.screenWidth, 18);
            this.confirmChoice = -1;
        }
        // Redraw only the part of the row inside the dialog area
        if (lineY2 + 18 > 12 && lineY2 < 99) {
            // A row starting at 5 shows 11 pixels from 12, and a row starting at 90 shows 9
            // pixels.
            if (lineY2 < 12) {
                lineY = 18 + lineY2 - 12;
                lineY2 = 12;
            } else {
                lineY = lineY2 + 18 > 99 ? 99 - lineY2 : 18;
            }
            setClipAt(graphics, this.originX + 4, this.originY + lineY2, 120, lineY);
            drawImageAt(graphics, this.fontImages[3], (this.originX + 4) - 0, this.originY + 12, 20);
        }
    }

    private boolean loadImage2(String imageName) {
        try {
            this.bannerImage = Image.createImage(new StringBuffer().append("/").append(imageName).append(".png").toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Slots 0 to 5 load palette-coloured sheets, 6 loads backBuffer, 7 logoImage, and 8 auxImage
     * plus cursorSprite. Other slots load nothing yet return true. frameImages[slot] and
     * frameSprites[slot] must already be allocated.
     */
    private boolean loadFrames(int slot, String imgName, int hType) {
        try {
            if (slot < 6) {
                boolean result = loadSpriteSheet(slot, imgName, hType);
                if (!result) {
                    return false;
                }
            } else if (slot == 6) {
                this.backBuffer = Image.createImage(new StringBuffer().append("/").append(imgName).append(".png").toString());
            } else if (slot == 7) {
                this.logoImage = Image.createImage(new StringBuffer().append("/").append(imgName).append(".png").toString());
            } else if (slot == 8) {
                this.auxImage = Image.createImage(new StringBuffer().append("/").append(imgName).append(".png").toString());
            }
            if (slot < 6) {
                int idx = hType == -1 ? 0 : this.animationFrames[hType];
                this.frameSprites[slot][idx] = new Sprite(this.frameImages[slot][idx]);
            } else if (slot == 8) {
                this.cursorSprite = new Sprite(this.auxImage);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With hType -1, loads a plain image into fontImages[iconIdx]. Otherwise it always loads
     * palette 7 into fontImages[3], ignoring iconIdx and hType.
     */
    private boolean loadIcon(int iconIdx, String imgName, int hType) {
        try {
            if (hType == -1) {
                this.fontImages[iconIdx] = Image.createImage(new StringBuffer().append("/").append(imgName).append(".png").toString());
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
     * Loads a PNG. When hType is not -1, its palette is first replaced by paletteColors[hType], so
     * one sheet yields several coloured copies. Slots under 6 go to frameImages[slot] at index
     * animationFrames[hType], others to fontImages[3]. Returns false only on IOException.
     */
    private boolean loadSpriteSheet(int slot, String imgName, int hType) {
        Image img;
        int imgSlot;
        Image[] imgArr;
        try {
            CrcWriter crc = new CrcWriter();
            ByteArrayOutputStream bout = new ByteArrayOutputStream(2048);
            String pngPath = new StringBuffer().append("/").append(imgName).append(".png").toString();
            int pos = 0;
            byte[] raw2 = readResource(pngPath);
            int pos2 = 8;
            bout.reset();
            if (hType != -1) {
                // Replace the PNG's palette with the selected colours and fix its CRC
                int[] hColors = this.paletteColors[hType];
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
                while (!new String(raw2, pos2 + 4, 4).equals("PLTE")) {
                    pos2 += readInt(raw2, pos2) + 12;
                }
                int copyLen = paletteRaw.length;
                // The copy never exceeds the chunk's own length, so a longer colour table cannot
                // run into the next chunk; a shorter one leaves the last entries unchanged.
                if (copyLen > readInt(raw2, pos2)) {
                    copyLen = readInt(raw2, pos2);
                }
                System.arraycopy(paletteRaw, 0, raw2, pos2 + 8, copyLen);
                crc.writeCrc(pos2 + 8, raw2, -1);
                if (slot < 6) {
                    imgArr = this.frameImages[slot];
                    imgSlot = this.animationFrames[hType];
                    img = Image.createImage(raw2, 0, raw2.length);
                } else {
                    imgArr = this.fontImages;
                    imgSlot = 3;
                    img = Image.createImage(raw2, 0, raw2.length);
                }
            } else {
                if (slot <= 6) {
                    imgArr = this.frameImages[slot];
                    imgSlot = 0;
                } else {
                    imgArr = this.fontImages;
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
}
