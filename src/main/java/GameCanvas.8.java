import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   private String label = "";
   private String hint = "";
   private Image backgroundImage;
   public final int[] frameOrder = new int[] { 0, 3, 4 };
   public final int[] menuWidths = new int[] { 64, 44 };
   public final int[] menuOffsets = new int[] { 50, 35 };
   public final int[] hitBoxes = new int[] { 50, 15, 50, 15, 70, 100 };
   public final int[] hitboxOffsets = new int[] { -12, -4, 24, 8 };
   /**
    * Base frame per effects value; the update methods add actionTimers to it, so effects must stay
    * 0..3.
    */
   public final int[] heightOffsets = new int[] { 0, 8, 17, 26 };
   /**
    * One row per effects value, 0..3; the eight values are copied in order into offsetX,
    * bottomEdges, leftEdges, extentX, extentY, extentZ, hitboxDepth and rightBounds. Row 3 is all
    * zero.
    */
   public final int[][] hitTable = new int[][] { { -5, -4, -4, 12, 12, 8, 5, 30 }, { -12, -3, -6, 24, 10, 12, 8, 32 }, { -10, -14, -2, 21, 15, 25, 5, 33 }, { 0, 0, 0, 0, 0, 0, 0, 0 } };
   public final int[][] chaseStates = new int[][] { { 7, 5, 2 }, { 8, 6, 4 } };
   /**
    * Two layouts of nine {x, y} points each, picked at random by updateWander.
    */
   public final int[][][] levelLayouts = new int[][][] { { { 145, 35 }, { 160, 35 }, { 175, 35 }, { 155, 20 }, { 170, 20 }, { 185, 20 }, { 155, 20 }, { 170, 50 }, { 185, 50 } }, { { 215, 35 }, { 230, 35 }, { 245, 35 }, { 225, 20 }, { 240, 20 }, { 255, 20 }, { 225, 50 }, { 240, 50 }, { 255, 50 } } };
   public int actionCode = 0;
   public MersenneRandom random = new MersenneRandom();
   public byte facing;
   public int counter;
   public int actionBits;
   public byte currentStage;
   public int scrollX;
   public byte countdown;
   public byte attackPhase;
   public short comboCount;
   public short hitFlashTimer;
   public int score;
   public int comboTimer;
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
   public int bonusFlags;
   public int playerIndex;
   public int fadeTimer;
   public int currentIndex;
   /**
    * Parallel per-entity arrays: index i in every array describes the same one of 64 slots.
    */
   public int[] actionCodes = new int[64];
   public int[] directions = new int[64];
   public int[] behaviors = new int[64];
   public int[] countdowns = new int[64];
   public byte[] enabled = new byte[64];
   // 16.16 fixed-point x; posX holds its integer part
   public int[] xFixed = new int[64];
   public int[] posX = new int[64];
   public int[] yFixed = new int[64];
   public int[] baseY = new int[64];
   public int[] zFixed = new int[64];
   public int[] posZ = new int[64];
   public int[] particleSpeeds = new int[64];
   public int[] enemyDirection = new int[64];
   public int[] velocityY = new int[64];
   public int[] animType = new int[64];
   public int[] aiFlags = new int[64];
   public int[] animState = new int[64];
   public int[] entityAnim = new int[64];
   public int[] animFrame = new int[64];
   public int[] debrisXs = new int[64];
   public int[] lastHitter = new int[64];
   public int[] attackPower = new int[64];
   public int[] attackIndex = new int[64];
   public int[] boxLeft = new int[64];
   public int[] hitboxDepth = new int[64];
   public int[] offsetX = new int[64];
   public int[] bottomEdges = new int[64];
   public int[] leftEdges = new int[64];
   public int[] extentX = new int[64];
   public int[] extentY = new int[64];
   public int[] extentZ = new int[64];
   public byte[] facingFlags = new byte[64];
   public int[] controlFlags = new int[64];
   public int[] stateFlags = new int[64];
   public int[] attributes = new int[64];
   public int[] hitboxIds = new int[64];
   public int[] grabTarget = new int[64];
   public int[] childIndex = new int[64];
   public int[] effects = new int[64];
   public int[] rightBounds = new int[64];
   public int[] enemySpeed = new int[64];
   public int[] damage = new int[64];
   public int[] actionTimers = new int[64];
   public int[] spawnTimers = new int[64];
   public int[] actionIds = new int[64];
   public int[] counts2 = new int[6];
   public int muted;
   public int[] settings = new int[16];

   private int spawnChild() {
      // Read before the updates below, which may change childIndex.
      int c = this.childIndex[this.currentIndex];
      this.advanceFrame(1);
      this.stepHorizontal();
      if (this.directions[this.currentIndex] == 2) {
         this.updateEnemyAi();
      }

      int x;
      if ((this.controlFlags[this.currentIndex] & 16) != 0) {
         switch (this.effects[this.currentIndex]) {
            case 0:
            case 1:
               if (this.facingFlags[this.currentIndex] != 0) {
                  this.setSpeed(c, -12, 0);
               } else {
                  this.setSpeed(c, 12, 0);
               }

               // Inverts the debrisXs = heightOffsets[effects] + actionTimers rule used by the
               // update methods, so the child keeps its current frame.
               this.actionTimers[c] = this.debrisXs[c] - this.heightOffsets[this.effects[this.currentIndex]];
               this.actionCodes[c] = 42;
               break;
            case 2:
               x = this.attackHitboxTable[this.animType[this.currentIndex]][2][1][1];
               int bx;
               this.facingFlags[c] = this.facingFlags[this.currentIndex];
               if (this.facingFlags[this.currentIndex] != 0) {
                  bx = this.posX[c] + x;
                  this.setX(c, this.posX[this.currentIndex] - x);
                  if (this.effects[this.currentIndex] == 2) {
                     // adjustHorizontal works on currentIndex, so switch to the child for the call
                     int saved = this.currentIndex;
                     this.currentIndex = c;
                     this.adjustHorizontal(bx);
                     this.currentIndex = saved;
                     // Places the parent x away from the child's adjusted position, so the pair
                     // stays x apart.
                     this.setX(this.currentIndex, this.posX[c] + x);
                  }
               } else {
                  bx = this.posX[c] - x;
                  this.setX(c, this.posX[this.currentIndex] + x);
                  if (this.effects[this.currentIndex] == 2) {
                     int saved = this.currentIndex;
                     this.currentIndex = c;
                     this.adjustHorizontal(bx);
                     this.currentIndex = saved;
                     this.setX(this.currentIndex, this.posX[c] - x);
                  }
               }

               if (this.facingFlags[this.currentIndex] != 0) {
                  this.setSpeed(c, -8, 0);
               } else {
                  this.setSpeed(c, 8, 0);
               }

               // In 16.16, -524288 is -8.0 and 327680 is 5.0.
               this.setAccelerationY(c, -524288, 327680);
               this.actionTimers[c] = 0;
               this.actionIds[c] = 0;
               this.actionCodes[c] = 44;
               break;
            default:
               break;
         }

         if (this.directions[this.currentIndex] == 0) {
            this.stateFlags[c] |= 512;
         }

         this.animState[c] = 0;
         // A negative attackIndex means no offset: entry 0 is taken from the height, entry 1 is
         // mirrored by facing onto x, and entry 2 is added to y.
         if (this.attackIndex[this.currentIndex] >= 0) {
            x = this.attackHitboxTable[this.animType[this.currentIndex]][this.effects[this.currentIndex]][this.attackIndex[this.currentIndex]][0];
            int x1 = this.attackHitboxTable[this.animType[this.currentIndex]][this.effects[this.currentIndex]][this.attackIndex[this.currentIndex]][1];
            int y = this.attackHitboxTable[this.animType[this.currentIndex]][this.effects[this.currentIndex]][this.attackIndex[this.currentIndex]][2];
            this.facingFlags[c] = this.facingFlags[this.currentIndex];
            if (this.facingFlags[this.currentIndex] != 0) {
               this.setX(c, this.posX[this.currentIndex] - x1);
            } else {
               this.setX(c, this.posX[this.currentIndex] + x1);
            }

            this.setY(c, this.baseY[this.currentIndex] + y);
            this.setHeightFixed(c, this.zFixed[this.currentIndex] - x);
         }

         // Marking both fields -1 makes the spawn above run only once per child.
         this.childIndex[this.currentIndex] = -1;
         this.effects[this.currentIndex] = -1;
      }

      if ((this.controlFlags[this.currentIndex] & 1) != 0) {
         this.setAcceleration(this.currentIndex, 0, 0);
         // childIndex was just cleared if a spawn ran, so 30 is used only when no spawn happened.
         this.animState[this.currentIndex] = this.childIndex[this.currentIndex] != -1 ? 30 : 0;
         this.actionCodes[this.currentIndex] = 1;
         this.advanceFrame(1);
         this.handleMoveKeys();
      }

      this.enqueueActive();
      this.updateTimers();
      this.addToLayer(2);
      return 0;
   }

   private int updateBossPhase() {
      // -2 is ~1, clearing bit 0 every call.
      this.bonusTimer &= -2;
      // comboCount survives only while hitFlashTimer is above zero.
      if (this.hitFlashTimer > 0) {
         --this.hitFlashTimer;
      } else {
         this.comboCount = 0;
      }

      // blinkTimer counts consecutive frames that meet every condition; any break resets it.
      if (this.counts2[2] <= 0 && (this.bonusTimer & 8) == 0 && this.animState[this.playerIndex] == 0 && this.facing == 6) {
         ++this.blinkTimer;
      } else {
         this.blinkTimer = 0;
      }

      int i;
      // Bit 8 keeps this to one sprite until updateGuard clears it.
      if (this.blinkTimer >= 12 && (this.bonusTimer & 8) == 0) {
         i = this.allocSprite(39, 5, 7, 98, 35, 0, 1);
         this.enabled[i] = 3;
         this.animFrame[i] = -1;
         this.enemySpeed[i] = 0;
         this.bonusTimer |= 8;
      }

      if ((this.bonusTimer & 2) != 0) {
         // In the bit-1 phase, exitCode 9 spends a countdown or sets counter bit 2 when none is
         // left, and exitCode 10 resets the player and starts the bit-4 phase.
         ++this.exitCode;
         if (this.exitCode == 9) {
            if (this.countdown == 0) {
               this.counter |= 4;
            } else {
               --this.countdown;
            }
         } else if (this.exitCode == 10) {
            this.animState[this.playerIndex] = 0;
            this.actionCodes[this.playerIndex] = 1;
            this.setX(this.playerIndex, this.scrollX + 50);
            switch (this.currentStage) {
               case 0:
                  this.setHeight(this.playerIndex, 20);
                  break;
               case 1:
                  this.setHeight(this.playerIndex, 30);
                  break;
               case 2:
                  this.setHeight(this.playerIndex, 25);
                  break;
               default:
                  break;
            }

            this.setGroundLevel(this.playerIndex);
            this.setFrameData(this.playerIndex, 0, 0, 0, 0, 0, 0);
            this.entityAnim[this.playerIndex] = -1;
            this.controlFlags[this.playerIndex] = 0;
            this.stateFlags[this.playerIndex] = 128;
            this.attributes[this.playerIndex] = 0;
            this.facingFlags[this.playerIndex] = 0;
            this.enabled[this.playerIndex] = 0;
            this.aiFlags[this.playerIndex] = 0;
            this.enemySpeed[this.playerIndex] = this.attackPhase == 0 ? 50 : 35;
            this.damage[this.playerIndex] = 0;
            this.hitboxIds[this.playerIndex] = -1;
            this.animType[this.playerIndex] = 0;
            this.countdowns[this.playerIndex] = 20;
            this.exitCode = 0;
            // Ends the bit-1 phase and starts the bit-4 phase, which runs until exitCode reaches
            // 20.
            this.bonusTimer &= -3;
            this.bonusTimer |= 4;
            this.counter &= -3;
            this.comboTimer = 1440;
         }
      }

      if ((this.bonusTimer & 4) != 0) {
         // Sets stateFlags bit 2 on odd ticks only.
         if ((this.exitCode & 1) != 0) {
            this.stateFlags[this.playerIndex] |= 2;
         }

         ++this.exitCode;
         if (this.exitCode == 20) {
            this.bonusTimer &= -5;
            // -2177 is ~2176, clearing bits 128 and 2048, including the 128 set during the reset.
            this.stateFlags[this.playerIndex] &= -2177;
            this.exitCode = 0;
         }
      }

      return 0;
   }

   private int updateDirectionFlags() {
      // Moves bit 0 into bit 1 and then clears bit 0, so bit 1 holds the previous call's bit 0:
      // 0b01 becomes 0b10, 0b10 becomes 0b00.
      this.chargeLevel = (this.chargeLevel & 1) != 0 ? this.chargeLevel | 2 : this.chargeLevel & -3;
      this.chargeLevel &= -2;
      return 0;
   }

   private int updateHeld() {
      this.advanceFrame(1);
      // Returns 2 without drawing once controlFlags bit 1 is set.
      if ((this.controlFlags[this.currentIndex] & 1) != 0) {
         return 2;
      } else {
         this.addToLayer(0);
         return 0;
      }
   }

   private int updateGuard() {
      this.advanceFrame(1);
      if ((this.controlFlags[this.currentIndex] & 1) != 0) {
         if (this.animState[this.currentIndex] == 1) {
            // Clearing bit 8 lets updateBossPhase spawn another sprite after 12 more idle frames.
            this.bonusTimer &= -9;
         }

         return 2;
      } else {
         this.addToLayer(0);
         return 0;
      }
   }

   private int updateGrab() {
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

   private int updateLanding() {
      if ((this.stateFlags[this.currentIndex] & 256) == 0) {
         this.debrisXs[this.currentIndex] = this.heightOffsets[this.effects[this.currentIndex]] + this.actionTimers[this.currentIndex];
      }

      this.lastHitter[this.currentIndex] = -1;
      this.attackPower[this.currentIndex] = -1;
      this.addToLayer(2);
      return 0;
   }

   private int updateFalling() {
      this.xFixed[this.currentIndex] += this.particleSpeeds[this.currentIndex];
      this.posX[this.currentIndex] = this.xFixed[this.currentIndex] >> 16;
      this.particleSpeeds[this.currentIndex] += this.enemyDirection[this.currentIndex];
      this.debrisXs[this.currentIndex] = this.heightOffsets[this.effects[this.currentIndex]] + this.actionTimers[this.currentIndex];
      this.actionTimers[this.currentIndex]--;
      // Wraps the counter into 0..7; decrementing 0 gives -1 & 7 = 7, so the frames cycle
      // backwards.
      this.actionTimers[this.currentIndex] &= 7;
      this.offsetX[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][0];
      this.bottomEdges[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][1];
      this.leftEdges[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][2];
      this.extentX[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][3];
      this.extentY[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][4];
      this.extentZ[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][5];
      this.hitboxDepth[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][6];
      this.rightBounds[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][7];
      this.controlFlags[this.currentIndex] |= 4;
      this.enqueueActive();
      this.addToLayer(2);
      // Returns 2 once x leaves the open range scrollX+20 to scrollX+196; with scrollX 100 the
      // entity is kept at 121..295.
      return this.posX[this.currentIndex] > this.scrollX + 20 && this.posX[this.currentIndex] < this.scrollX + 196 ? 0 : 2;
   }

   private int updateDying() {
      this.stepBoth();
      this.debrisXs[this.currentIndex] = this.heightOffsets[this.effects[this.currentIndex]] + this.actionTimers[this.currentIndex];
      // Effect 3 holds a still frame and later uses 6 as its timer.
      if (this.effects[this.currentIndex] != 3) {
         this.actionTimers[this.currentIndex]--;
         this.actionTimers[this.currentIndex] &= 7;
      }

      if (this.isOnGround()) {
         this.setGroundLevel(this.currentIndex);
         this.setForces(this.currentIndex, 0, 0);
         this.controlFlags[this.currentIndex] = 0;
         this.stateFlags[this.currentIndex] = 0;
         this.actionCodes[this.currentIndex] = 41;
         this.animState[this.currentIndex] = -1;
         this.actionTimers[this.currentIndex] = this.effects[this.currentIndex] == 3 ? 6 : 0;
      }

      this.addToLayer(2);
      return 0;
   }

   private int updateKnockback() {
      this.stepBoth();
      // Bit 64 asks for a reversal: the speed is negated, the facing is flipped and the bit is
      // consumed, so it acts once.
      if ((this.stateFlags[this.currentIndex] & 64) != 0) {
         this.setAcceleration(this.currentIndex, -this.particleSpeeds[this.currentIndex], 0);
         this.facingFlags[this.currentIndex] ^= 1;
         this.stateFlags[this.currentIndex] &= -65;
         if (this.muted == 0 && this.facing != 29) {
            this.playSound(3);
         }
      }

      // 262144 is 4.0 in 16.16; the frame is chosen from the vertical speed.
      if (this.velocityY[this.currentIndex] > 262144) {
         this.debrisXs[this.currentIndex] = 21;
      } else if (this.velocityY[this.currentIndex] > 0) {
         this.debrisXs[this.currentIndex] = 24;
      } else {
         this.debrisXs[this.currentIndex] = 23;
      }

      this.offsetX[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][0];
      this.bottomEdges[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][1];
      this.leftEdges[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][2];
      this.extentX[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][3];
      this.extentY[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][4];
      this.extentZ[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][5];
      this.hitboxDepth[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][6];
      this.rightBounds[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][7];
      this.controlFlags[this.currentIndex] |= 4;
      if (this.isOnGround()) {
         this.setGroundLevel(this.currentIndex);
         // The ground is hit with actionIds 0, 1, 2: the first two landings bounce with 10.0 and
         // then 5.0 (655360 is 10.0 in 16.16), and the third stops the body and switches to action
         // 45.
         if (this.actionIds[this.currentIndex] == 2) {
            this.setForces(this.currentIndex, 0, 0);
            // 131072 is 2.0 in 16.16, pointing away from the facing side.
            this.enemyDirection[this.currentIndex] = this.facingFlags[this.currentIndex] != 0 ? 131072 : -131072;
            this.actionIds[this.currentIndex] = 0;
            this.actionCodes[this.currentIndex] = 45;
         } else {
            // each bounce is half as high as the previous one
            this.setAccelerationY(this.currentIndex, -(655360 >> this.actionIds[this.currentIndex]), 327680);
            this.actionIds[this.currentIndex]++;
         }

         if (this.muted == 0 && this.facing != 29) {
            this.playSound(3);
         }

         this.debrisXs[this.currentIndex] = 22;
      }

      this.enqueueActive();
      this.addToLayer(2);
      return 0;
   }

   private int updateSliding() {
      this.stepHorizontal();
      if ((this.stateFlags[this.currentIndex] & 64) != 0) {
         this.setAcceleration(this.currentIndex, -this.particleSpeeds[this.currentIndex], -this.enemyDirection[this.currentIndex]);
         this.facingFlags[this.currentIndex] ^= 1;
         this.stateFlags[this.currentIndex] &= -65;
         if (this.muted == 0 && this.facing != 29) {
            this.playSound(3);
         }
      }

      // Once the speed points opposite to what the facing allows, it is zeroed so the check below
      // ends the slide.
      if (this.facingFlags[this.currentIndex] != 0 ? this.particleSpeeds[this.currentIndex] > 0 : this.particleSpeeds[this.currentIndex] < 0) {
         this.setAcceleration(this.currentIndex, 0, 0);
      }

      this.debrisXs[this.currentIndex] = this.heightOffsets[this.effects[this.currentIndex]] + this.actionTimers[this.currentIndex];
      if (this.particleSpeeds[this.currentIndex] == 0) {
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

      this.offsetX[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][0];
      this.bottomEdges[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][1];
      this.leftEdges[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][2];
      this.extentX[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][3];
      this.extentY[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][4];
      this.extentZ[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][5];
      this.hitboxDepth[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][6];
      this.rightBounds[this.currentIndex] = this.hitTable[this.effects[this.currentIndex]][7];
      this.controlFlags[this.currentIndex] |= 4;
      this.enqueueActive();
      this.addToLayer(2);
      return 0;
   }

   private int updateChaseRight() {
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

   private int updateChaseLeft() {
      if (this.posX[this.currentIndex] + 300 < this.scrollX) {
         return 2;
      }

      this.advanceFrame(1);
      // Mirror of updateChaseRight: the player must be 31 to 129 pixels to the left.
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
         if (++this.spawnTimers[this.currentIndex] == this.actionIds[this.currentIndex]) {
            int slot = this.random.nextInt() % 9;
            // actionTimers selects one of the two layouts; layout y is measured upward from 109.
            this.setPosition(this.currentIndex, this.levelLayouts[this.actionTimers[this.currentIndex]][slot][0], 109 - this.levelLayouts[this.actionTimers[this.currentIndex]][slot][1], 30);
            this.animState[this.currentIndex] = 0;
            this.entityAnim[this.currentIndex] = -1;
         }
      } else {
         this.advanceFrame(1);
         if ((this.controlFlags[this.currentIndex] & 1) != 0) {
            this.animState[this.currentIndex] = -1;
            this.spawnTimers[this.currentIndex] = 0;
            // Hidden for (0..7) + 5, that is 5 to 12 frames, before the check above fires.
            this.actionIds[this.currentIndex] = (this.random.nextInt() & 7) + 5;
         } else {
            this.enqueueActive();
            this.addToLayer(3);
         }
      }

      return 0;
   }

   private int updateFreeze() {
      this.advanceFrame(1);
      this.addToLayer(2);
      return 0;
   }
}
