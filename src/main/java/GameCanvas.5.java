import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   private String label = "";
   private String hint = "";
   private Image backgroundImage;
   public final int[] speedTable = new int[]{145, 145, 145};
   public final int[] frameOrder = new int[]{0, 3, 4};
   public final int[] menuWidths = new int[]{64, 44};
   public final int[] menuOffsets = new int[]{50, 35};
   public final int[] hitboxOffsets = new int[]{-12, -4, 24, 8};
   public final int[] animationFrames = new int[]{1, 1, 2, 1, 1, 2, 3};
   public final int[] actionMasks = new int[]{15, 7, 4, 8, 0, 0, 0, 0};
   public final int[][] frameRanges = new int[][]{{0, -1, 290}, {290, 290, 600}, {590, 590, 799}, {-1, -1, -1}};
   public final String[] stageNames = new String[]{"[Double Dragon]", "[Fase 1: Periferia]", "[Fase 2: F\u00e1brica]",
           "[Fase 3: Castelo]", "[Chefe Final]", "[Fight of Fate]", "[Miss\u00e3o Conclu\u00edda]"};
   public final String[] creditLines = new String[]{"Editora Exemplo", "/ Estudio Exemplo", "Vers\u00e3o 1.0.1", "Para suporte t\u00e9cnico",
           "entre em contato", "atrav\u00e9s do site:", "www.suporte.example"};
   public final String[] ordinalLabels = new String[]{"1\u00f6", "2\u00f6", "3\u00f6", "4\u00f6", "5\u00f6"};
   public byte facing;
   public int counter;
   public boolean needsRedraw;
   public int blinkFrame;
   public int originX;
   public int originY;
   public int screenWidth;
   public int comboCount2;
   public int inputFlags;
   public int actionBits;
   public byte currentStage;
   public int mapWidth;
   public int[][] grid;
   public int anchorY;
   public int scrollX;
   public int bossState;
   public int hoverIndex;
   public byte countdown;
   public byte credits;
   public byte attackPhase;
   public byte animPhase;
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
   public int currentPage;
   public int playerIndex;
   public int fadeTimer;
   public int currentIndex;
   public int[] directions = new int[64];
   public int[] delayTimers = new int[64];
   public byte[] enabled = new byte[64];
   public int[] baseY = new int[64];
   public int[] zFixed = new int[64];
   public int[] enemyDirection = new int[64];
   public int[] accelXFixed = new int[64];
   public int[] airTime = new int[64];
   public int[] hitEffectTypes = new int[64];
   public int[] aiFlags = new int[64];
   public int[] animState = new int[64];
   public int[] animFrame = new int[64];
   public int[] attackPower = new int[64];
   public int[] boxLeft = new int[64];
   public byte[] facingFlags = new byte[64];
   public int[] attributes = new int[64];
   public int[] enemySpeed = new int[64];
   public int[] damage = new int[64];
   public int entityCount;
   public Image[] fontImages = new Image[5];
   public boolean soundOn = true;
   private boolean initialized;
   public int bgmId = -1;
   public int[] settings = new int[16];
   public static Image fontImage = null;
   public static Image fontHighlight = null;
   public static Image fontBlue = null;

   private void drawPauseMenu2(Graphics g) {
      // The static parts are drawn only once after needsRedraw is set. Input is still checked on
      // every call.
      if(this.needsRedraw) {
         this.needsRedraw = false;
         fillBlack(g);
         drawImageAt(g, this.fontImages[3], this.originX + 4, this.originY + 12, 20);
         g.setColor(16777215);
         this.drawText(g, "Continuar", this.screenWidth >> 1, this.originY + 12, 18);
         // Values 0 to 2 and values from 3 up both map to a stage index, with the shown number
         // always the stage plus one. For example 4 gives currentStage 1 and "Fase 2", and 0 gives
         // stage 0 and "Fase 1".
         if(this.settings[6] > 2) {
            this.drawText(g, "Fase " + (this.settings[6] - 2), this.screenWidth >> 1, this.originY + 35, 18);
         } else {
            this.drawText(g, "Fase " + (this.settings[6] + 1), this.screenWidth >> 1, this.originY + 35, 18);
         }

         setClipAt(g, this.originX, this.originY, 128, 150);
         fillRectAt(g, this.originX + 50, this.originY + 55, 27, 27);
         this.drawHudSprite(g, 1, this.settings[7], 52, 57);
         setClipAt(g, this.originX, this.originY + 85, 128, 15);
         if(this.settings[7] == 1) {
            this.drawText(g, "Jimmy", this.screenWidth >> 1, this.originY + 85, 18);
         } else {
            this.drawText(g, "Billy", this.screenWidth >> 1, this.originY + 85, 18);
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

         this.attackPhase = (byte)this.settings[7];
         this.credits = 2;
         this.countdown = 2;
         this.facing = 4;
      } else if((this.inputFlags & 393216) != 0) {
         this.cursor = 1;
         this.needsRedraw = true;
         this.facing = 21;
      }

   }

   private void openOptionsMenu2(Graphics g) {
      this.eventCounter = 4;
      this.cursor = 0;
      this.confirmChoice = 0;
      this.characterIndex = 0;
      this.bgmId = 8;
      this.needsRedraw = true;
      this.facing = 24;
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

      drawDialogBox(g, 5, 19);

      for(int row = 0; row < this.eventCounter; ++row) {
         String text = this.mainMenuLabels[11 + row];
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
            drawImageAt(g, this.fontImages[3], this.originX + 4, this.originY + 12, 20);
            this.drawText(g, this.stageNames[this.characterIndex], 74, this.originY + 10 + row * 19 + 19, 18);
            break;
         default:
            break;
         }

         drawTextAt(g, text, this.originX + 18 + 9, this.originY + 10 + row * 19, 20);
      }

      setClipAt(g, this.originX, this.originY, 128, 150);
      drawImageAt(g, this.fontImages[1], this.originX + 9, this.originY + 5 + this.cursor * 19, 20);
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
            // characterIndex wraps within 0 to 6, one value for each of the seven stageNames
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
         this.facing = 14;
         // Leaving the menu stops the preview and then writes the settings.
         this.flagTrackStop();
         this.writeSaveData();
      }

   }

   private void enterMainMenu(Graphics g) {
      if(this.initialized) {
         this.cursor = 2;
         this.initialized = false;
      } else {
         this.cursor = 0;
      }

      this.needsRedraw = true;
      this.facing = 26;
      this.label = "Voltar";
      this.hint = "";
      this.updateMainMenu(g);
   }

   private void updateMainMenu(Graphics g) {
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

      drawDialogBox(g, 5, 19);

      for(int row = 0; row < 4; ++row) {
         if(row != this.cursor && (row != 1 || this.cursor != 0)) {
            g.setColor(16777215);
         } else {
            g.setColor(16776960);
         }

         drawTextAt(g, this.mainMenuLabels[7 + row], this.originX + 20 + 9, this.originY + 10 + row * 19, 20);
      }

      setClipAt(g, this.originX, this.originY, 128, 150);
      drawImageAt(g, this.fontImages[1], this.originX + 9, this.originY + 5 + this.cursor * 19, 20);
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
         this.facing = 35;
      } else if((this.inputFlags & 128) != 0) {
         this.label = "";
         this.hint = "";
         this.cursor = 0;
         this.confirmChoice = 0;
         this.facing = 28;
      } else if((this.inputFlags & 256) != 0) {
         this.needsRedraw = true;
         this.facing = 30;
      } else if((this.inputFlags & 393216) != 0) {
         this.cursor = 2;
         this.needsRedraw = true;
         this.facing = 14;
      }

   }

   private void resetStage() {
      this.counter = 0;
      this.score = 0;
      this.attackTimer = 0;
      this.loadMonsterCodes(0);
      this.loadMoveData(0);
      this.facing = 28;
   }

   private void initStageMap() {
      this.grid = this.frameRanges;
      this.enemyTable = this.enemySpawnTable;
      this.currentStage = 0;
      this.animPhase = 0;
      // settings[5] indexes speedTable, so it must be 0, 1 or 2.
      this.frameDelay = this.speedTable[this.settings[5]];
      this.resetQueues();
      this.facing = 28;
   }

   private void initBattle() {
      this.initSpritePool();
      this.mapWidth = 13;
      this.scrollX = 0;
      this.bossState = -1;
      this.hoverIndex = -1;
      this.anchorY = 0;
      this.bonusValue = 0;
      this.comboTimer2 = 0;
      this.pendingFlags = 0;
      this.facing = 28;
   }

   private void spawnPlayers() {
      this.playerIndex = this.allocSprite(1, 0, 0, 20, 109, 10, 0);
      this.facingFlags[this.playerIndex] = 0;
      this.enabled[this.playerIndex] = 0;
      // The player and the second fighter in startGame are set up the same way. They differ in
      // slot, facingFlags, enabled, and the attributes value set only on the second.
      this.animFrame[this.playerIndex] = -1;
      this.enemySpeed[this.playerIndex] = 30000;
      this.damage[this.playerIndex] = 0;
      this.allocSprite(36, 1, -1, 0, 0, 0, -1);
      this.bonusTimer = 0;
      this.allocSprite(37, 3, -1, 0, 0, 0, -1);
      this.chargeLevel = 0;
      this.facing = 28;
   }

   private void startGame(Graphics g) {
      this.fadeTimer = this.allocSprite(1, 2, 1, 100, 109, 10, 0);
      this.attributes[this.fadeTimer] = 32;
      this.facingFlags[this.fadeTimer] = 1;
      this.animFrame[this.fadeTimer] = -1;
      this.enabled[this.fadeTimer] = 1;
      this.enemySpeed[this.fadeTimer] = 30000;
      this.damage[this.fadeTimer] = 0;
      this.counter = 0;
      this.currentIndex = -1;
      this.cursor = 0;
      this.confirmChoice = 0;
      this.eventCounter = 0;
      this.actionBits = 0;
      this.facing = 29;
      this.comboCount2 = 0;
      this.inputFlags = 0;
      this.label = "Menu";
      this.hint = "Pr\u00f3ximo";
      this.updateLevelSelect(g);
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
         this.facing = 27;
         break;
      case 5:
         this.facing = 48;
         break;
      case 6:
         this.facing = 49;
         break;
      case 7:
         this.facing = 50;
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
            this.facing = 51;
         } else {
            // Each call runs one step, so each item loads in its own frame. Steps 4 to 7 change
            // facing but still advance the cursor. Step 8 is last and does not advance it.
            ++this.cursor;
         }
      }

   }

   private void updateLevelSelect(Graphics g) {
      this.resetQueues();
      this.computeInputFlags();
      this.updateObjects();
      this.freeAllSprites();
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

      this.updateScore();
      // Both fighters are reset to 30000 on every frame of the help screen. Whatever the update
      // steps above did to them lasts only one frame.
      this.enemySpeed[this.playerIndex] = 30000;
      this.enemySpeed[this.fadeTimer] = 30000;
      // Bit 262144 on page 0 and bit 524288 on page 5 both leave the help pages. Pages run from 0
      // to 5, so controlHelpLines needs six rows of four lines.
      if((this.inputFlags & 262144) != 0 && this.confirmChoice == 0 || (this.inputFlags & 524288) != 0 && this.confirmChoice == 5) {
         this.label = "";
         this.hint = "";
         this.resetStats();
         this.clearTutorialState();
         this.eventCounter = 2;
         this.facing = 12;
         // The next enterMainMenu call reads this flag once, opens with the cursor on row 2 and
         // clears it.
         this.initialized = true;
      } else if((this.inputFlags & 524288) != 0) {
         if(this.confirmChoice == 0) {
            this.label = "Voltar";
            this.hint = "Pr\u00f3ximo";
         } else if(this.confirmChoice == 4) {
            this.label = "Voltar";
            this.hint = "Menu";
         }

         if(this.confirmChoice == 5) {
            return;
         }

         ++this.confirmChoice;
      } else if((this.inputFlags & 262144) != 0 && this.confirmChoice != 0) {
         if(this.confirmChoice == 1) {
            this.label = "Menu";
            this.hint = "Pr\u00f3ximo";
         } else if(this.confirmChoice == 5) {
            this.label = "Voltar";
            this.hint = "Pr\u00f3ximo";
         }

         --this.confirmChoice;
      }
   }

   private void drawCredits(Graphics g) {
      setClipAt(g, this.originX, this.originY, 128, 150);
      if(this.needsRedraw) {
         this.needsRedraw = false;
         fillBlack(g);
         drawImageAt(g, this.fontImages[3], this.originX + 4, this.originY + 12, 20);
         g.setColor(16777215);

         for(int line = 0; line < 7; ++line) {
            this.drawText(g, this.creditLines[line], this.screenWidth >> 1, this.originY + 8 + line * 14 - 5, 18);
         }
      }

      if((this.inputFlags & 393216) != 0) {
         this.cursor = 3;
         this.needsRedraw = true;
         this.facing = 26;
      }

   }

   private void showHighScores(Graphics g) {
      this.cursor = -1;
      this.confirmChoice = 0;
      this.needsRedraw = true;
      this.facing = 32;
      this.updateHighScores(g);
   }

   private void updateHighScores(Graphics g) {
      if(this.needsRedraw) {
         this.needsRedraw = false;
         fillBlack(g);
         drawImageAt(g, this.fontImages[3], this.originX + 4, this.originY + 12, 20);
         this.drawText(g, "Recordes", this.screenWidth >> 1, this.originY + 2 - 10, 18);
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
            this.facing = 14;
         }
      } else {
         ++this.eventCounter;
         // With a new entry shown, the screen leaves by itself once eventCounter passes 80, which
         // takes 81 calls, unless bit 262144 comes first.
         if((this.inputFlags & 262144) != 0 || this.eventCounter > 80) {
            this.label = "";
            this.cursor = 0;
            this.confirmChoice = 0;
            this.eventCounter = 0;
            this.facing = 12;
            this.frameDelay = 10;
         }
      }

   }

   private void startCharacterSelect(Graphics g) {
      this.cursor = 0;
      this.needsRedraw = true;
      this.facing = 34;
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
         drawImageAt(g, this.fontImages[3], this.originX + 4, this.originY + 12, 20);
         g.setColor(16777215);
         this.drawText(g, "Escolha um", this.screenWidth >> 1, this.originY + 5 - 8, 18);
         this.drawText(g, "personagem", this.screenWidth >> 1, this.originY + 20 - 8, 18);
      }

      // A cursor of 1 selects Jimmy. The red box marks the chosen fighter and grey marks the
      // other.
      if(this.cursor > 0) {
         setClipAt(g, this.originX, this.originY, 128, 150);
         this.drawTextImage(g, "Billy", this.originX + 30, this.originY + 80, 18, fontBlue);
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
         this.drawTextImage(g, "Jimmy", this.originX + 100, this.originY + 80, 18, fontBlue);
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
         // The pause menu reads settings[7] back, showing 1 as "Jimmy" and anything else as
         // "Billy".
         this.settings[7] = this.cursor;
         this.settings[8] = 2;
         this.settings[9] = 2;
         this.countdown = 2;
         this.credits = 2;
         this.currentStage = 0;
         this.attackPhase = (byte)this.cursor;
         this.facing = 4;
      } else if((this.inputFlags & 393216) != 0) {
         // Back goes to state 13 when settings[6] is still 0, and to 20 otherwise.
         if(this.settings[6] == 0) {
            this.facing = 13;
         } else {
            this.facing = 20;
         }
      }

   }

   private void startStageIntro(Graphics g) {
      this.cursor = 0;
      this.confirmChoice = 0;
      this.currentPage = 0;
      this.needsRedraw = true;
      this.facing = 36;
      this.label = "Menu";
      this.hint = "Pr\u00f3ximo";
      this.drawPageNavigation(g);
   }
}
