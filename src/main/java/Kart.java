/*
 * Simulates and draws one racing kart, driven by the player (playerIndex 0) or by the computer.
 * Positions are kept in 8-bit fixed point (posXFixed) and copied into whole pixels (posX) and
 * 16-pixel tiles (gridX). reset() must run before update(), because it derives the limits,
 * gearRatio, inertia, map bounds and starting checkpoint that the physics divides by or clamps
 * against. Each update() either runs a straight-line mode when race.isBoss or steers, accelerates
 * and moves the kart, rebuilds its corner rectangle for game.checkCollision, and spawns dust and
 * skid marks. Dust lives in a six-slot pool and skid marks in a twenty-slot pool; paint() and
 * paintSkids() draw the kart and these marks relative to a camera.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Kart {
   /**
    * Read in rows of ten per race.carSlot: entry 0 and entry 5 are starting checkpoint numbers for
    * slow and fast races, and entry 2 is the last checkpoint of a slow-race lap; each is doubled
    * because checkpoints holds x,y pairs.
    */
   public static int[] trackTable = new int[]{
      10, 11, 20, 192, 7, 19, 20, 36, 65, 6,
      12, 13, 23, 65, 7, 22, 23, 33, 65, 6,
      8, 9, 20, 90, 7, 19, 20, 30, 65, 6,
      8, 9, 20, 65, 7, 19, 20, 35, 65, 4
   };
   /**
    * Starting values that updateLimits copies into lowSpeedTurn and maxTurn before subtracting
    * elapsed ticks.
    */
   public int lowSpeedTurnLevel;
   public int maxTurnLevel;
   public int frontHp;
   public int rearHp;
   public int tickCount;
   public int halfWidth;
   public int halfLength;
   public int playerIndex;
   public int checkIndex = 0;
   public int frame = 0;
   public static int imageCount = 4;
   /**
    * Shared by every kart; each kart picks its image with frame % imageCount, so at most four
    * different looks exist.
    */
   public static Image[] carFrames = new Image[imageCount];
   public GameCanvas game = null;
   public Sprite carSprite = null;
   public Sprite shadowSprite = null;
   public static Image shadowImage = null;
   public boolean finished;
   public boolean bumped;
   public boolean spinning;
   public boolean canTurnLeft = true;
   public boolean canTurnRight = true;
   /**
    * Index 0 is read by update as the accelerate flag (0 accelerates, anything else brakes);
    * indexes 1 and 2 are the left and right flags that setSteer writes.
    */
   public byte[] steerState;
   /**
    * Position times 256; syncPosition drops the fraction into posX and posY, and the bounds in
    * minX..maxY use the same scale.
    */
   public int posXFixed;
   public int posYFixed;
   /**
    * An angle where 256 units make a full turn; update masks it with 255 after steering.
    */
   public int heading;
   public int sideHeading;
   /**
    * In normal races this is fixed point (speed >> 8 is the whole part used for steering); in the
    * straight-line mode it is compared directly with rpmThresholds instead.
    */
   public int speed;
   public int velX;
   public int velY;
   public int gear;
   public int rpm;
   public int posX;
   public int posY;
   public int screenX;
   public int screenY;
   public int gridX;
   public int gridY;
   public int forwardX;
   public int forwardY;
   public int contactOffsetY;
   public int contactOffsetX;
   public int contactVelX;
   public int contactVelY;
   public int engineHeat;
   public int fuelLevel;
   public int lapTime;
   public int steerVel;
   public int steerAmount;
   public int inertia;
   /**
    * cornerX/cornerY hold four quarter-turn rotations of the forward vector,
    * cornerWorldX/cornerWorldY the rectangle corners in pixels, edgeDx/edgeDy the sides going 0 to
    * 1 to 2 to 3 and back to 0, and prevCorner the corners from the previous updateCorners call.
    */
   public int[] cornerX;
   public int[] cornerY;
   public int[] edgeDx;
   public int[] edgeDy;
   public int[] cornerWorldX;
   public int[] cornerWorldY;
   public int[] prevCornerX;
   public int[] prevCornerY;
   public int[] distances;
   public boolean racing = true;
   public int frameAngle;
   public int slideTimer;
   public int collision;
   public int lowSpeedTurn;
   public int maxTurn;
   public int gripFactor;
   public int engineForce;
   public int steerFactor;
   public int gearRatio;
   public int thrust;
   public int prevThrust;
   public int dragFactor;
   public int frameCount;
   /**
    * Movement bounds in the fixed-point scale of posXFixed, set by reset from the map size.
    */
   private int minX;
   private int maxX;
   private int minY;
   private int maxY;
   /**
    * Upper speed limit of gears 1 to 5; a speed of 30720 or more is gear 6.
    */
   public static final int[] gearSpeeds = new int[]{10240, 15360, 19200, 23040, 30720};
   /**
    * Indexed by gear - 1 when converting speed to rpm, so gear must be between 1 and 6 there.
    */
   public static final int[] gearScale = new int[]{80, 50, 30, 20, 15, 10};
   /**
    * Speed ceilings per gear for the straight-line mode: the current gear's band runs from entry
    * gear - 1 up to entry gear.
    */
   public static int[] rpmThresholds = new int[]{100, 160, 240, 300, 360, 480, 600};
   /**
    * Speed gained per step in the straight-line mode, indexed by the gear itself.
    */
   private static int[] revBoost = new int[]{4, 4, 4, 3, 2, 2, 1};
   public int lapNumber = 1;
   public int penalty = 0;
   private int nitroTicks;
   public boolean nitroOn = false;
   public boolean engineBlown = false;
   public int dustRate = 20;
   public boolean overRevving = false;
   public long overRevStart = 0L;
   public int gearShiftBoost = 0;
   /**
    * -666 means no shift hint is active; updateDragRace sets 0, 1 or 2 as the kart stays
    * over-revved longer.
    */
   public int shiftFeedback = -666;
   private int revTimeLimit = 0;
   public long nitroStart = 0L;
   public boolean nitroRunning = false;
   public boolean skidding;
   public int prevHeading;
   public int[] skidX;
   public int[] skidY;
   public int lastSteerAmount;
   public int randX = 0;
   public int randY = 0;
   public int[] checkpoints = null;
   public int overtakeState = 1;
   public int prevTick;
   public int prevRear;
   public int baseM;
   public int lapsLeft = 0;
   public long lastSpawn = 0L;
   public int spawnDelay = 0;
   public Rect[] sparks;
   public Box[] skids;
   public boolean nitroUsed = false;

   /**
    * The stats set here depend on the race kind, but reset() later assigns frontHp, rearHp and
    * thrust again. Tile coordinates become pixels by a shift of 4, with posX moved 19 pixels left,
    * and syncFixed then fills the fixed-point copy and the grid cell.
    */
   public Kart(int playerIndex, int tileX, int tileY, int heading, GameCanvas game) {
      this.playerIndex = playerIndex;

      if (game.race.isBoss) {
         this.frontHp = 3;
         this.thrust = 3;
         this.rearHp = 3;
      } else {
         if (game.race.mode == 20) {
            this.overtakeState = 0;
            this.frontHp = 3;
            this.thrust = 3;
            this.rearHp = 4;
         } else {
            this.frontHp = 4;
            this.thrust = 4;
            this.rearHp = 4;
         }
      }

      this.game = game;
      this.lapsLeft = game.race.laps;
      this.steerState = new byte[3];
      this.heading = heading;
      this.posX = (tileX << 4) - 19;
      this.posY = tileY << 4;
      this.syncFixed();
      this.cornerX = new int[4];
      this.cornerY = new int[4];
      this.edgeDx = new int[4];
      this.edgeDy = new int[4];
      this.cornerWorldX = new int[4];
      this.cornerWorldY = new int[4];
      this.prevCornerX = new int[4];
      this.prevCornerY = new int[4];
      this.distances = new int[4];
      this.skidX = new int[4];
      this.skidY = new int[4];
      this.sparks = new Rect[6];
      this.skids = new Box[20];

      int i;
      for (i = 0; i < 6; ++i) {
         this.sparks[i] = new Rect();
      }

      for (i = 0; i < 20; ++i) {
         this.skids[i] = new Box();
      }

      // The dirt image is stored on the shared game object, so only the first kart loads it; if
      // loading fails the field stays null.
      if (game.dirtImage == null) {
         try {
            game.dirtImage = Image.createImage("/dirt0.png");
         } catch (IOException e) {
         }
      }
   }

   /**
    * Takes the first free slot (frameIndex below zero) and gives it ten frames of life; with all
    * six slots busy the spark is dropped. The position is stored times 256 and the velocity goes
    * into width and height.
    */
   public void addSpark(int x, int y, int dx, int dy) {
      for (int i = 0; i < 6; ++i) {
         if (this.sparks[i].frameIndex < 0) {
            this.sparks[i].frameIndex = 10;
            this.sparks[i].x = x << 8;
            this.sparks[i].y = y << 8;
            this.sparks[i].width = dx;
            this.sparks[i].height = dy;
            return;
         }
      }
   }

   /**
    * Takes the first slot whose depth is below zero and keeps the line for 30 updates; if all
    * twenty are busy the mark is not recorded.
    */
   public void addSkid(int x1, int y1, int x2, int y2) {
      for (int i = 0; i < 20; ++i) {
         if (this.skids[i].depth < 0) {
            this.skids[i].left = x1;
            this.skids[i].top = y1;
            this.skids[i].right = x2;
            this.skids[i].bottom = y2;
            this.skids[i].depth = 30;
            return;
         }
      }
   }

   /**
    * Each live spark moves by half its stored velocity and rises 64 units, a quarter pixel, per
    * update. Starting at 10, frameIndex reaches -1 after eleven calls, which frees the slot for
    * addSpark.
    */
   public void updateSparks() {
      for (int i = 0; i < 6; ++i) {
         if (this.sparks[i].frameIndex > -1) {
            this.sparks[i].x += this.sparks[i].width >> 1;
            this.sparks[i].y += this.sparks[i].height >> 1;
            this.sparks[i].y -= 64;
            this.sparks[i].frameIndex--;
         }
      }
   }

   /**
    * Counts each live mark down until it reaches -1, where paintSkids stops drawing it and addSkid
    * may reuse the slot.
    */
   public void updateSkids() {
      for (int i = 0; i < 20; ++i) {
         if (this.skids[i].depth > -1) {
            this.skids[i].depth--;
         }
      }
   }

   public void clearSparks() {
      for (int i = 0; i < 6; ++i) {
         this.sparks[i].frameIndex = -1;
      }
   }

   public void clearSkids() {
      for (int i = 0; i < 20; ++i) {
         this.skids[i].depth = -1;
      }
   }

   /**
    * A NullPointerException anywhere in the body, for instance from a sprite whose image failed to
    * load, ends the call quietly, so the kart just is not drawn that frame.
    */
   public void paint(Graphics g, int camX, int camY, int viewWidth, int viewHeight, boolean selected) {
    try {
      // Refresh posX and posY from the fixed-point position so the screen coordinates below match
      // the latest physics step.
      this.syncPosition();
      this.paintSparks(g, camX, camY, viewWidth, viewHeight);

      if (shadowImage == null) {
         try {
            shadowImage = Image.createImage("/shadow.png");
         } catch (IOException e) {
         }
      }

      if (this.carSprite == null) {
         try {
            this.carSprite = new Sprite(carFrames[this.frame % imageCount], 38, 38);
         } catch (Exception e) {
         }
      }

      try {
         if (this.shadowSprite == null) {
            this.shadowSprite = new Sprite(shadowImage, 38, 38);
         }
      } catch (Exception e) {
      }

      boolean mirrored = false;

      // In the straight-line mode karts stand in fixed columns around screen centre, 32 pixels
      // apart: with screenWidth 240 the left edges are 70, 102 and 134.
      if (this.game.race.isBoss) {
         if (this.playerIndex == 0) {
            this.screenX = (this.game.race.screenWidth >> 1) - 16 * 2 - 18;
         } else if (this.playerIndex == 1) {
            this.screenX = (this.game.race.screenWidth >> 1) - 18;
         } else if (this.playerIndex == 2) {
            this.screenX = (this.game.race.screenWidth >> 1) + 16 * 2 - 18;
         }
      } else {
         this.screenX = this.posX - camX - 18;
      }

      this.screenY = this.posY - camY - 18;

      // The 38-pixel sprite is drawn only if some of it can overlap the view.
      if (this.screenX > -38 && this.screenX < viewWidth && this.screenY > -38 && this.screenY < viewHeight) {
         g.setClip(0, 0, this.game.race.screenWidth, this.game.race.screenHeight);

         // Headings from 128 up reuse the frames of the other half turn with a horizontal mirror
         // (transform 2); updateSide has already folded frameAngle into range for them.
         if (this.heading >= 128) {
            mirrored = true;
         }

         this.shadowSprite.setFrame(this.frameAngle);
         if (mirrored) {
            this.shadowSprite.setTransform(2);
         } else {
            this.shadowSprite.setTransform(0);
         }

         // The shadow goes down first, two pixels right and down, so the car covers most of it.
         this.shadowSprite.setPosition(this.screenX + 2, this.screenY + 2);
         this.shadowSprite.paint(g);
         this.carSprite.setFrame(this.frameAngle);
         if (mirrored) {
            this.carSprite.setTransform(2);
         } else {
            this.carSprite.setTransform(0);
         }

         this.carSprite.setPosition(this.screenX, this.screenY);
         this.carSprite.paint(g);
      }

      if (this.nitroOn) {
         g.setClip(0, 0, this.game.race.screenWidth, this.game.race.screenHeight);
         g.setColor(0xFFFFFF);
         int[] offsetsX = new int[5];
         int[] offsetsY = new int[5];
         // The flame origin sits behind the kart centre, offset against the direction of travel by
         // the sine entry and the entry a quarter turn away, both scaled down by 2048.
         int originX = this.screenX + 19 - (GameCanvas.sinTable[this.heading] >> 11);
         int originY = this.screenY + 19 + (GameCanvas.sinTable[64 - this.heading & 255] >> 11);

         for (int i = 0; i < offsetsX.length; ++i) {
            // nextInt() % 10 can be negative, so each streak starts up to nine pixels either side
            // of the origin and is drawn backwards at half the origin offset's scale.
            offsetsX[i] = this.game.race.rng.nextInt() % (offsetsX.length << 1);
            offsetsY[i] = this.game.race.rng.nextInt() % (offsetsY.length << 1);
            g.drawLine(originX + offsetsX[i], originY + offsetsY[i], originX + offsetsX[i] - (GameCanvas.sinTable[this.heading] >> 12), originY + offsetsY[i] + (GameCanvas.sinTable[64 - this.heading & 255] >> 12));
         }
      }
    } catch (NullPointerException e) {
    }
   }

   /**
    * Derives the forward vector and sprite frame from heading. frameAngle maps 0..255 onto 0..37,
    * and values from 19 up are folded back with 37 - x so only frames 0 to 18 are needed: heading
    * 64 gives 9, heading 128 gives 19 and then 18, heading 200 gives 29 and then 8.
    */
   private void updateSide() {
      this.sideHeading = this.heading + 64 & 255;
      this.forwardX = -GameCanvas.sinTable[this.heading] >> 7;
      this.forwardY = GameCanvas.sinTable[this.sideHeading] >> 7;
      this.frameAngle = this.heading * 256 / 1724;
      if (this.frameAngle >= 19) {
         this.frameAngle = 37 - this.frameAngle;
      }
   }

   /**
    * Adds force along the given direction to the velocity, scaled by 36/128 after removing 8
    * fraction bits, and turns torque into spin by dividing by inertia, which is only non-zero
    * after reset. Setting slideTimer lets update apply that spin for up to 15 ticks.
    */
   public void applyImpulse(int force, int dirX, int dirY, int torque) {
      this.velX += (force * dirX >> 8) * 36 >> 7;
      this.velY += (force * dirY >> 8) * 36 >> 7;
      this.steerVel += (force * torque >> 12) / this.inertia;
      this.slideTimer = 15;
   }

   /**
    * Goes from whole pixels to the fixed-point copy, the reverse of syncPosition; call it after
    * writing posX or posY directly.
    */
   public void syncFixed() {
      this.posXFixed = this.posX << 8;
      this.posYFixed = this.posY << 8;
      this.gridX = this.posX >> 4;
      this.gridY = this.posY >> 4;
   }

   /**
    * Only runs while game.phase is 4. steerAmount is cleared each call, so turning happens only on
    * even frames where it is recomputed.
    */
   public void update() {
      if (this.game.phase != 4) {
         return;
      }

      this.steerAmount = 0;
      ++this.frameCount;

      // Computer karts decide their steering and overtake state from checkpoints before the
      // physics below reads them.
      if (this.playerIndex != 0 && !this.game.race.isBoss) {
         this.checkCheckpoint();
      }

      if (this.game.race.isBoss) {
         this.updateDragRace();
      } else {
         this.prevHeading = this.heading;

         // Spin from applyImpulse is added to heading and shrinks by one each tick; steerVel 3
         // turns the kart by 3, 2 and 1 and then stops the slide even if slideTimer has ticks
         // left.
         if (this.slideTimer != 0) {
            --this.slideTimer;
            this.heading += this.steerVel;

            if (this.steerVel > 0) {
               --this.steerVel;
            } else if (this.steerVel < 0) {
               ++this.steerVel;
            }

            if (this.slideTimer < 1 || this.steerVel == 0) {
               this.slideTimer = 0;
               this.steerVel = 0;
            }
         }

         if ((this.frameCount & 1) == 0) {
            // Below 5120 (20 whole units) the kart turns at the fixed low-speed rate; above it the
            // turn rate grows with speed up to maxTurn.
            if (this.speed <= 5120) {
               this.steerAmount = this.lowSpeedTurn;
            } else {
               this.steerAmount = Math.abs(this.speed >> 8);
               if (this.steerAmount > this.maxTurn) {
                  this.steerAmount = this.maxTurn;
               }
            }

            this.steerAmount = this.steerAmount * 256 >> 8;
         }

         this.prevThrust = this.thrust;

         if (this.steerAmount > 0 && this.racing) {
            // Left subtracts from heading and right adds. Each turning tick costs speed: 124/128
            // normally, so 12800 becomes 12400; a computer kart whose last steering request was
            // smaller turns only by that amount and keeps 126/128.
            if (this.steerState[1] == 1 && this.canTurnLeft) {
               if (this.playerIndex != 0 && this.lastSteerAmount > 0 && this.lastSteerAmount < this.steerAmount) {
                  this.steerAmount = -this.lastSteerAmount;
                  this.heading += this.steerAmount;
                  this.speed = this.speed * 126 >> 7;
               } else {
                  this.steerAmount = -this.steerAmount;
                  this.heading += this.steerAmount;
                  this.speed = this.speed * 124 >> 7;
               }
            } else if (this.steerState[2] == 1 && this.canTurnRight) {
               if (this.playerIndex != 0 && this.lastSteerAmount > 0 && this.lastSteerAmount < this.steerAmount) {
                  this.steerAmount = this.lastSteerAmount;
                  this.heading += this.steerAmount;
                  this.speed = this.speed * 126 >> 7;
               } else {
                  this.heading += this.steerAmount;
                  this.speed = this.speed * 124 >> 7;
               }
            } else {
               this.steerAmount = 0;
            }
         }

         // Masking first keeps heading in 0..255 so the snap windows below compare correctly,
         // including the window around 0 that wraps to 254 and 255.
         this.heading &= 255;

         // Snap headings close to the main directions
         if (this.heading >= 63 && this.heading <= 65) {
            this.heading = 64;
         } else if (this.heading <= 1 || this.heading >= 254) {
            this.heading = 0;
         } else if (this.heading <= 195 && this.heading >= 190) {
            this.heading = 192;
         } else if (this.heading >= 125 && this.heading <= 132) {
            this.heading = 128;
         }

         // For the player, being more than 825 pixels from the current checkpoint sets the shared
         // wrong-way flag, and coming back within 825 clears it; checkpoints are tile coordinates,
         // hence the shift by 4.
         if (this.playerIndex == 0 && this.checkpoints != null) {
            if (RaceGame.distance(this.posX, this.posY, this.checkpoints[this.checkIndex] << 4, this.checkpoints[this.checkIndex + 1] << 4) > 825) {
               RaceGame.wrongWay = true;
            }

            if (RaceGame.wrongWay && RaceGame.distance(this.posX, this.posY, this.checkpoints[this.checkIndex] << 4, this.checkpoints[this.checkIndex + 1] << 4) < 825) {
               RaceGame.wrongWay = false;
            }
         }

         this.updateSide();

         if (this.speed > 0) {
            // rpm rises with speed times gearScale, divided by gearRatio from updateLimits, on top
            // of an idle 5120. With gearRatio 80, speed 10240 in gear 2 gives 10240*50*4/80 + 5120
            // = 30720.
            this.rpm = this.speed * gearScale[this.gear - 1] << 2;
            this.rpm /= this.gearRatio;
            this.rpm += 5120;
         } else {
            this.rpm = 5120;
         }

         if (this.racing) {
            if (this.steerState[0] == 0) {
               // Thrust falls as rpm rises, (25600 - rpm) >> 8 turns negative past 25600, and the
               // integer factor steerFactor / (2 * gear) shrinks in higher gears: steerFactor 20
               // gives 10 in gear 1 but 1 in gear 6.
               this.thrust = this.gripFactor + (25600 - this.rpm >> 8);
               this.thrust *= this.steerFactor / (this.gear << 1);
               int powerLevel = 4;

               // For spawnDelay milliseconds after reset the kart gets a quarter of its thrust,
               // which staggers starts unless race.carSlot is -99.
               if (this.game.race.carSlot != -99 && System.currentTimeMillis() - this.lastSpawn < this.spawnDelay) {
                  this.thrust >>= 2;
               }

               // Computer karts behind the player (overtakeState 2, and only those with
               // playerIndex up to race.level) get double thrust and the top-speed step 6; karts
               // ahead of it (state 0) get a quarter and step 3.
               if (this.playerIndex != 0 && this.overtakeState == 2 && this.playerIndex <= this.game.race.level) {
                  this.thrust <<= 1;
                  powerLevel = 6;
               } else if (this.overtakeState == 0) {
                  this.thrust >>= 2;
                  powerLevel = 3;
               }

               // The first tick with nitroOn only starts the clock; the next 5000 ms quadruple
               // thrust, then nitro switches itself off.
               if (this.nitroOn) {
                  if (!this.nitroRunning) {
                     this.nitroRunning = true;
                     this.nitroStart = System.currentTimeMillis();
                  } else if (System.currentTimeMillis() - this.nitroStart < 5000L) {
                     this.thrust <<= 2;
                  } else {
                     this.nitroOn = false;
                     this.nitroRunning = false;
                  }
               }

               this.speed += this.thrust * 256 >> 8;
               // This replaces the engineForce set by updateLimits with a top speed chosen by
               // powerLevel: 3 gives 38400, 4 gives 40960, 6 gives 46080. gearRatio keeps the
               // value updateLimits derived.
               this.engineForce = lerp(powerLevel, 6, 30720, 46080);
               // A per-kart handicap that is zero for the player: playerIndex 2 in state 1 at
               // level 3 loses 2*2*12 = 48 each tick.
               this.speed -= this.playerIndex * (this.overtakeState + 1) * (15 - this.game.race.level);
               if (this.speed > this.engineForce) {
                  this.speed = this.engineForce;
               }
            } else {
               // Braking or reversing removes 3072 per tick and allows speeds down to -7168; once
               // the kart stops racing it only coasts down to zero.
               this.speed -= 3072;
               if (this.speed < -7168) {
                  this.speed = -7168;
               }
            }
         } else {
            this.speed -= 3072;
            if (this.speed < 0) {
               this.speed = 0;
            }
         }

         // Negative speeds fall into gear 1, which keeps gearScale[gear - 1] in range.
         if (this.speed < gearSpeeds[0]) {
            this.gear = 1;
         } else if (this.speed < gearSpeeds[1]) {
            this.gear = 2;
         } else if (this.speed < gearSpeeds[2]) {
            this.gear = 3;
         } else if (this.speed < gearSpeeds[3]) {
            this.gear = 4;
         } else if (this.speed < gearSpeeds[4]) {
            this.gear = 5;
         } else {
            this.gear = 6;
         }

         // A heading change of more than 7 units either way, or a thrust change of 64 or more,
         // counts as skidding; heading 10 turning to 2 gives a difference of 8.
         int headingDelta = this.prevHeading - this.heading & 255;

         if (!(headingDelta > 7 && headingDelta < 249) && Math.abs(this.prevThrust - this.thrust) < 64) {
            this.skidding = false;
         } else {
            this.skidding = true;
         }

         if (this.skidding) {
            // The start of each skid line is taken from the rear corners 3 and 2 before the kart
            // moves; the end is taken after the move.
            this.skidX[0] = this.cornerWorldX[3];
            this.skidY[0] = this.cornerWorldY[3];
            this.skidX[2] = this.cornerWorldX[2];
            this.skidY[2] = this.cornerWorldY[2];
         }

         // Speed 25600 becomes 25600*256/365/160 = 112 units of forward velocity.
         int forwardSpeed = (this.speed << 8) / 365 / 160;
         // The new velocity is a weighted mix of the old velocity and the target, which points
         // against the forward vector, with dragFactor/16 going to the target; dragFactor is 1 to
         // 3 after updateLimits. Only half of it is added to the position each tick.
         this.velX = this.velX * (16 - this.dragFactor) - (forwardSpeed * this.forwardX >> 3) * this.dragFactor >> 4;
         this.velY = this.velY * (16 - this.dragFactor) - (forwardSpeed * this.forwardY >> 3) * this.dragFactor >> 4;
         this.posXFixed += this.velX >> 1;
         this.posYFixed += this.velY >> 1;
         // Reaching the map margin stops the kart dead on both axes, not only the axis that hit
         // it.
         if (this.posXFixed < this.minX) {
            this.posXFixed = this.minX;
            this.velX = 0;
            this.velY = 0;
         } else if (this.posXFixed > this.maxX) {
            this.posXFixed = this.maxX;
            this.velX = 0;
            this.velY = 0;
         }

         if (this.posYFixed < this.minY) {
            this.posYFixed = this.minY;
            this.velX = 0;
            this.velY = 0;
         } else if (this.posYFixed > this.maxY) {
            this.posYFixed = this.maxY;
            this.velX = 0;
            this.velY = 0;
         }

         // Pixel position and corners must be current before game.checkCollision reads them.
         this.syncPosition();
         this.updateCorners();
         this.collision = this.game.checkCollision(this);

         // A result of -1 costs about 6 percent of speed (60/64).
         if (this.collision == -1) {
            this.speed = this.speed * 60 >> 6;
         }

         int dustVelX = this.velX * 3 >> 2;
         int dustVelY = this.velY * 3 >> 2;

         // Dust comes from the two rear corners at different rates, every fourth and every third
         // frame, and drifts at three quarters of the kart's velocity.
         if (this.collision >= -1 && this.racing) {
            if (this.frameCount % 4 == 0) {
               this.addSpark(this.cornerWorldX[2], this.cornerWorldY[2], dustVelX, dustVelY);
            }

            if (this.frameCount % 3 == 0) {
               this.addSpark(this.cornerWorldX[3], this.cornerWorldY[3], dustVelX, dustVelY);
            }
         }

         // Skid lines are only laid above 50 whole units of speed, so a sharp turn at low speed
         // leaves no mark.
         if (this.skidding && this.speed >> 8 > 50) {
            this.skidX[1] = this.cornerWorldX[3];
            this.skidY[1] = this.cornerWorldY[3];
            this.skidX[3] = this.cornerWorldX[2];
            this.skidY[3] = this.cornerWorldY[2];
            this.addSkid(this.skidX[0], this.skidY[0], this.skidX[1], this.skidY[1]);
            this.addSkid(this.skidX[2], this.skidY[2], this.skidX[3], this.skidY[3]);
         }

         this.updateSparks();
         this.updateSkids();
      }
   }

   /**
    * Runs instead of the steering physics when race.isBoss. revRatio places speed within the
    * current gear's band on a 0..256 scale: in gear 1 (100 to 160) speed 130 gives 30*256/60 =
    * 128, and reaching the top of the band counts as over-revving.
    */
   private void updateDragRace() {
      int lowThreshold = 0;
      if (this.gear >= 1) {
         lowThreshold = rpmThresholds[this.gear - 1];
      }

      // gear must stay at most 6 here, because rpmThresholds has seven entries.
      int highThreshold = rpmThresholds[this.gear];
      int revRatio = (this.speed - lowThreshold << 8) / (highThreshold - lowThreshold);
      if (revRatio < 0) {
         revRatio = 0;
      }

      if (revRatio >= 255 && !this.overRevving) {
         this.overRevving = true;
         this.overRevStart = System.currentTimeMillis();
         // Each over-rev episode draws a random shift moment between 900 and 1499 ms, used by
         // computer karts below.
         this.revTimeLimit = RaceGame.abs(this.game.race.rng.nextInt() % 600) + 900;
      } else if (revRatio >= 255 && this.overRevving) {
         long elapsed = System.currentTimeMillis() - this.overRevStart;
         // After a pause the over-rev clock restarts so paused time does not count towards blowing
         // the engine.
         if (this.game.race.pauseShown) {
            this.game.race.pauseShown = false;
            this.overRevStart = System.currentTimeMillis();
            elapsed = System.currentTimeMillis() - this.overRevStart;
         }

         // Up to 1000 ms the hint is 0, up to 1400 ms it is 1, up to 3000 ms it is 2, and past
         // that the engine blows.
         if (this.gear < 6) {
            if (elapsed > 3000L) {
               this.engineBlown = true;
               this.shiftFeedback = -666;
            } else if (elapsed > 1400L) {
               this.shiftFeedback = 2;
            } else if (elapsed > 1000L) {
               this.shiftFeedback = 1;
            } else {
               this.shiftFeedback = 0;
            }

            // Only computer karts change gear here; shifting with hint 1 gives a +20 boost, hint 0
            // none, and later shifts -20.
            if (this.playerIndex > 0 && elapsed >= this.revTimeLimit) {
               ++this.gear;
               if (this.shiftFeedback == 1) {
                  this.gearShiftBoost = 20;
               } else if (this.shiftFeedback == 0) {
                  this.gearShiftBoost = 0;
               } else {
                  this.gearShiftBoost = -20;
               }
            }
         }
      } else {
         this.overRevving = false;
         this.shiftFeedback = -666;
      }

      // A blown engine on the player's kart spins it 7 units per tick, lays skid lines from the
      // rear corners before and after each turn, and bleeds off 5 speed per tick until it stops.
      if (this.engineBlown && this.playerIndex == 0) {
         this.skidX[0] = this.cornerWorldX[3];
         this.skidY[0] = this.cornerWorldY[3];
         this.skidX[2] = this.cornerWorldX[2];
         this.skidY[2] = this.cornerWorldY[2];
         this.heading += 7;
         this.heading %= 256;
         this.syncPosition();
         this.updateCorners();
         this.skidX[1] = this.cornerWorldX[3];
         this.skidY[1] = this.cornerWorldY[3];
         this.skidX[3] = this.cornerWorldX[2];
         this.skidY[3] = this.cornerWorldY[2];
         this.addSkid(this.skidX[0], this.skidY[0], this.skidX[1], this.skidY[1]);
         this.addSkid(this.skidX[2], this.skidY[2], this.skidX[3], this.skidY[3]);
         this.updateSkids();
         this.updateSide();
         if (this.speed > 0) {
            --this.speed;
            --this.speed;
            --this.speed;
            --this.speed;
            --this.speed;
         } else if (this.speed < 0) {
            this.speed = 0;
         }
      } else {
         // Every third frame speed grows by twice the gear's revBoost plus the nitro and shift
         // bonuses (gear 1 adds 8 with no bonus), and the shift bonus moves one step back toward
         // zero.
         if (this.frameCount % 3 == 0) {
            this.speed += (revBoost[this.gear] << 1) + this.nitroTicks + this.gearShiftBoost;
            if (this.gearShiftBoost > 0) {
               --this.gearShiftBoost;
            } else if (this.gearShiftBoost < 0) {
               ++this.gearShiftBoost;
            }
         }

         // Above the last threshold, 600, speed drops by 2 per tick unless nitro is building;
         // otherwise the current gear's ceiling holds speed there, which is what drives revRatio
         // to the top and starts over-revving.
         if (this.speed > rpmThresholds[6] && this.nitroTicks <= 0) {
            --this.speed;
            --this.speed;
         } else if (this.gear < 6 && this.speed > rpmThresholds[this.gear]) {
            this.speed = rpmThresholds[this.gear];
         }

         // Nitro here lasts 1000 ms, during which nitroTicks grows by one per tick; afterwards it
         // shrinks by one per tick, so the extra speed fades as slowly as it built up.
         if (this.nitroOn) {
            if (!this.nitroRunning) {
               this.nitroRunning = true;
               this.nitroStart = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.nitroStart < 1000L) {
               this.nitroTicks++;
            } else {
               this.nitroOn = false;
               this.nitroRunning = false;
            }
         } else if (this.nitroTicks > 0) {
            this.nitroTicks--;
         }
      }

      // The kart only moves up the screen: speed 600 moves it 600*8/256, about 18.75 pixels, per
      // tick.
      this.posYFixed -= this.speed << 3;
   }

   /**
    * Sets exactly one of the left and right flags, or neither for zero, and returns the size of
    * the request; update compares that size with its own turn rate.
    */
   public int setSteer(int direction) {
      if (direction > 0) {
         this.steerState[2] = 1;
         this.steerState[1] = 0;
         return direction;
      } else if (direction < 0) {
         this.steerState[2] = 0;
         this.steerState[1] = 1;
         return Math.abs(direction);
      } else {
         this.steerState[2] = 0;
         this.steerState[1] = 0;
         return 0;
      }
   }

   /**
    * overtakeState becomes 1 when the player has the same checkIndex and lapsLeft as this kart, 2
    * when the player's checkIndex is at least this kart's and its lapsLeft at most this kart's
    * with one of them different, and 0 otherwise.
    */
   public void checkCheckpoint() {
      if (this.game.race.player.checkIndex >= this.checkIndex && this.game.race.player.lapsLeft <= this.lapsLeft) {
         if (this.game.race.player.checkIndex <= this.checkIndex && this.game.race.player.lapsLeft >= this.lapsLeft) {
            this.overtakeState = 1;
         } else {
            this.overtakeState = 2;
         }
      } else {
         this.overtakeState = 0;
      }

      // Reaching within 3 tiles of the target on both axes moves on to the next x,y pair and draws
      // a new aim offset of -2 to 2 pixels for each axis.
      if (RaceGame.abs(this.gridX - this.checkpoints[this.checkIndex]) < 3 && RaceGame.abs(this.gridY - this.checkpoints[this.checkIndex + 1]) < 3) {
         this.checkIndex += 2;
         this.randX = this.game.race.rng.nextInt() % 3;
         this.randY = this.game.race.rng.nextInt() % 3;
         // In slow races the lap ends past the checkpoint given by trackTable entry 2 (one pair
         // later for carSlot 2) rather than at the end of the route; running out of laps ends the
         // race as lost for the player.
         if (this.game.race.isSlow) {
            if (this.game.race.carSlot == 2) {
               if (this.checkIndex > trackTable[this.game.race.carSlot * 10 + 2] * 2 + 2) {
                  this.checkIndex = 0;
                  --this.lapsLeft;
                  if (this.lapsLeft <= 0) {
                     this.game.race.raceLost = true;
                     this.game.race.isEnded = true;
                     this.racing = false;
                  }
               }
            } else if (this.checkIndex > trackTable[this.game.race.carSlot * 10 + 2] * 2) {
               this.checkIndex = 0;
               --this.lapsLeft;
               if (this.lapsLeft <= 0) {
                  this.game.race.raceLost = true;
                  this.game.race.isEnded = true;
                  this.racing = false;
               }
            }
         } else if (this.checkIndex >= this.checkpoints.length) {
            this.checkIndex = 0;
            --this.lapsLeft;
            this.nitroUsed = false;
         }

         if (this.lapsLeft <= 0 && this.game.trackEnd > this.gridX) {
            this.game.race.raceLost = true;
            this.game.race.isEnded = true;
            this.racing = false;
         }
      } else {
         // Between checkpoints, steer toward the jittered target and remember the size of the
         // request so update can limit turning to it.
         this.lastSteerAmount = this.setSteer(RaceGame.steerToward(this.posX, this.posY, (this.checkpoints[this.checkIndex] << 4) + this.randX, (this.checkpoints[this.checkIndex + 1] << 4) + this.randY, this.forwardX, this.forwardY));
      }
   }

   /**
    * Integer interpolation, truncating: lerp(4, 6, 30720, 46080) = 4*15360/6 + 30720 = 40960. A
    * step above steps goes past to.
    */
   public static int lerp(int step, int steps, int from, int to) {
      return step * (to - from) / steps + from;
   }

   /**
    * Turns the stats into physics factors, each reduced by elapsed ticks and clamped at zero. A
    * turn level of zero or less, or a negative thrust, frontHp or rearHp, marks the kart finished
    * and stops it racing. frontLevel subtracts tickCount itself, while the others subtract a
    * difference from prevTick, prevRear or baseM.
    */
   private void updateLimits() {
      this.lowSpeedTurn = this.lowSpeedTurnLevel;
      if (this.lowSpeedTurn <= 0) {
         this.finished = true;
         this.racing = false;
      }

      this.lowSpeedTurn -= this.tickCount - this.prevTick;
      if (this.lowSpeedTurn < 0) {
         this.lowSpeedTurn = 0;
      }

      this.maxTurn = this.maxTurnLevel;
      if (this.maxTurn <= 0) {
         this.finished = true;
         this.racing = false;
      }

      this.maxTurn -= this.tickCount - this.prevTick;
      if (this.maxTurn < 0) {
         this.maxTurn = 0;
      }

      int thrustLevel = this.thrust;
      if (thrustLevel < 0) {
         this.finished = true;
         this.racing = false;
      }

      thrustLevel -= this.tickCount - this.prevRear;
      if (thrustLevel < 0) {
         thrustLevel = 0;
      }

      // Levels 0..6 map gripFactor to 96..192, engineForce to 30720..46080 and steerFactor to
      // 15..30. After reset (thrust 0, frontHp 4, rearHp 2, no ticks) that gives 96, 40960 and 20.
      this.gripFactor = lerp(thrustLevel, 6, 96, 192);
      int frontLevel = this.frontHp;
      if (frontLevel < 0) {
         this.finished = true;
         this.racing = false;
      }

      frontLevel -= this.tickCount;
      if (frontLevel < 0) {
         frontLevel = 0;
      }

      this.engineForce = lerp(frontLevel, 6, 30720, 46080);
      int rearLevel = this.rearHp;
      if (rearLevel < 0) {
         this.finished = true;
         this.racing = false;
      }

      rearLevel -= this.tickCount - this.baseM;
      if (rearLevel < 0) {
         rearLevel = 0;
      }

      this.steerFactor = lerp(rearLevel, 6, 15, 30);
      // dragFactor is steerFactor/8, so 20 gives 2; gearRatio is engineForce/512, so 40960 gives
      // 80.
      this.dragFactor = this.steerFactor * 256 >> 11;
      this.gearRatio = this.engineForce >> 9;
   }

   public void syncPosition() {
      this.posX = this.posXFixed >> 8;
      this.posY = this.posYFixed >> 8;
      this.gridX = this.posX >> 4;
      this.gridY = this.posY >> 4;
   }

   /**
    * Builds the rectangle from halfWidth across and halfLength along the forward vector, treating
    * forwardX and forwardY as fractions of 256. Corners 2 and 3 lie on the side opposite the
    * direction of travel, which is why dust and skids use them.
    */
   private void updateCorners() {
      int widthY = this.halfWidth * this.forwardY >> 8;
      int lengthY = this.halfLength * this.forwardY >> 8;
      int widthX = this.halfWidth * -this.forwardX >> 8;
      int lengthX = this.halfLength * -this.forwardX >> 8;
      this.cornerX[0] = -this.forwardX;
      this.cornerY[0] = -this.forwardY;
      this.cornerX[1] = this.forwardY;
      this.cornerY[1] = -this.forwardX;
      this.cornerX[2] = this.forwardX;
      this.cornerY[2] = this.forwardY;
      this.cornerX[3] = -this.forwardY;
      this.cornerY[3] = this.forwardX;

      for (int i = 0; i < 4; ++i) {
         // The old corners are saved before being overwritten, so prevCornerX/prevCornerY always
         // trail one call behind.
         this.prevCornerX[i] = this.cornerWorldX[i];
         this.prevCornerY[i] = this.cornerWorldY[i];
      }

      this.cornerWorldX[0] = this.posX - widthY + lengthX;
      this.cornerWorldY[0] = this.posY - lengthY - widthX;
      this.cornerWorldX[1] = this.posX + widthY + lengthX;
      this.cornerWorldY[1] = this.posY - lengthY + widthX;
      this.cornerWorldX[2] = this.posX + widthY - lengthX;
      this.cornerWorldY[2] = this.posY + lengthY + widthX;
      this.cornerWorldX[3] = this.posX - widthY - lengthX;
      this.cornerWorldY[3] = this.posY + lengthY - widthX;
      this.edgeDx[0] = this.cornerWorldX[1] - this.cornerWorldX[0];
      this.edgeDy[0] = this.cornerWorldY[1] - this.cornerWorldY[0];
      this.edgeDx[1] = this.cornerWorldX[2] - this.cornerWorldX[1];
      this.edgeDy[1] = this.cornerWorldY[2] - this.cornerWorldY[1];
      this.edgeDx[2] = this.cornerWorldX[3] - this.cornerWorldX[2];
      this.edgeDy[2] = this.cornerWorldY[3] - this.cornerWorldY[2];
      this.edgeDx[3] = this.cornerWorldX[0] - this.cornerWorldX[3];
      this.edgeDy[3] = this.cornerWorldY[0] - this.cornerWorldY[3];
   }

   /**
    * Prepares the kart for a race; call it after the map size, race settings and trackRoute are
    * known, and before update.
    */
   public void reset() {
      this.halfWidth = 8;
      this.halfLength = 17;
      this.lowSpeedTurnLevel = 7;
      this.maxTurnLevel = 13;
      this.thrust = 2;
      this.frontHp = 4;
      this.rearHp = 2;
      this.nitroOn = false;
      this.nitroUsed = false;
      this.rpm = 5120;
      this.gear = 1;
      // thrust ends at 0 before updateLimits reads it, which gives the lowest gripFactor of 96.
      this.thrust = 0;
      this.velY = 0;
      this.velX = 0;
      this.speed = 0;
      this.updateLimits();
      this.updateCorners();
      // With halfWidth 8 and halfLength 17: 149*(64+289)*4/256 = 821, the divisor applyImpulse
      // uses for spin.
      this.inertia = 149 * (this.halfWidth * this.halfWidth + this.halfLength * this.halfLength) << 2 >> 8;
      this.slideTimer = 0;
      int tileSize = 16;
      this.lapsLeft = this.game.race.laps;
      // 4864 is 19 pixels in fixed point, the margin kept on every side of the map.
      this.minX = 4864;
      this.minY = 4864;
      this.maxX = (tileSize * this.game.mapWidth << 8) - this.minX;
      this.maxY = (tileSize * this.game.mapHeight << 8) - this.minY;
      // Slow and fast races start partway along the route: carSlot 1 starts at pair 12 (index 24)
      // when slow and pair 22 (index 44) when fast.
      if (this.game.race.isSlow) {
         this.checkIndex = trackTable[this.game.race.carSlot * 10 + 0] * 2;
      } else if (this.game.race.isFast) {
         this.checkIndex = trackTable[this.game.race.carSlot * 10 + 5] * 2;
      } else {
         this.checkIndex = 0;
      }

      this.checkpoints = RaceGame.trackRoute;
      this.prevThrust = 0;
      this.skidding = false;
      this.prevHeading = this.heading;

      for (int i = 0; i < 4; ++i) {
         this.skidX[i] = this.posX;
         this.skidY[i] = this.posY;
      }

      this.clearSparks();
      this.clearSkids();
      this.updateSide();
      if (this.playerIndex == 0) {
         this.frame = this.game.race.carImageIndex;
      } else {
         // Computer karts take the next images after the player's, wrapping at four.
         this.frame = (this.game.race.carImageIndex + this.playerIndex) % imageCount;
      }

      this.lastSpawn = System.currentTimeMillis();
      // Computer karts wait 1000 ms plus a random extra that shrinks with level: up to 2000 ms
      // more at level 0 and up to 1100 ms more at level 3; the player always waits 1000 ms.
      this.spawnDelay = 1000 + RaceGame.abs(this.game.race.rng.nextInt() % (2001 - this.game.race.level * 300));
      if (this.playerIndex == 0) {
         this.spawnDelay = 1000;
      }
   }

   /**
    * Each spark draws one 16-pixel cell of the dirt strip, clipped to that cell; anchor 20 is
    * top-left.
    */
   public void paintSparks(Graphics g, int camX, int camY, int viewWidth, int viewHeight) {
      for (int i = 0; i < 6; ++i) {
         if (this.sparks[i].frameIndex > -1) {
            int drawX = (this.sparks[i].x >> 8) - camX - 8;
            int drawY = (this.sparks[i].y >> 8) - camY - 8;
            if (drawX > -16 && drawX < viewWidth && drawY > -16 && drawY < viewHeight) {
               g.setClip(drawX, drawY, 16, 16);
               // Pick the animation cell from the vertical strip
               int cellOffset = this.sparks[i].frameIndex >> 1 << 4;
               // frameIndex 10 selects the cell 80 pixels down and frameIndex 0 the first cell, so
               // the animation runs backwards up the strip as the spark ages.
               g.drawImage(this.game.dirtImage, drawX, drawY - cellOffset, 20);
            }
         }
      }
   }

   /**
    * The default colour depends on race.carSlot, and the track value at each line's start may
    * switch it to the dark colour for that line.
    */
   public void paintSkids(Graphics g, int camX, int camY, int viewWidth, int viewHeight) {
      g.setClip(0, 0, viewWidth, viewHeight);
      if (this.game.race.carSlot <= 1) {
         g.setColor(0x333333);
      } else {
         g.setColor(0x98836F);
      }

      for (int i = 0; i < 20; ++i) {
         if (this.skids[i].depth > -1) {
            int x1 = this.skids[i].left - camX;
            int y1 = this.skids[i].top - camY;
            int x2 = this.skids[i].right - camX;
            int y2 = this.skids[i].bottom - camY;
            int trackValue = this.game.trackValueAt(this.skids[i].left, this.skids[i].top);
            if (this.game.race.isBoss || trackValue <= 6 || trackValue >= 79 && trackValue <= 90) {
               g.setColor(0x333333);
            } else if (this.game.race.carSlot > 1) {
               g.setColor(0x98836F);
            }

            // A line is skipped when it has zero length or when both ends lie off the same side of
            // the screen; the second line from one pixel down and right thickens the mark.
            if ((x1 != x2 || y2 != y1) && (x1 > 0 || x2 > 0) && (y1 > 0 || y2 > 0) && (x1 < this.game.race.screenWidth || x2 < this.game.race.screenWidth) && (y1 < this.game.race.screenHeight || y2 < this.game.race.screenHeight)) {
               g.drawLine(x1, y1, x2, y2);
               g.drawLine(x1 + 1, y1 + 1, x2, y2);
            }
         }
      }
   }
}
