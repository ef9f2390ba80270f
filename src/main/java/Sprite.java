/*
 * Holds one sprite's position and animation cursor within a sequence whose anchors, frame deltas,
 * lengths and flags live in PngSpriteCache's static tables. setAnimation positions the sprite from
 * those tables. Each update copies this sprite's state into PngSpriteCache's shared static fields,
 * runs PngSpriteCache.updateAnimation on them, and copies the results back, so the cache works on
 * one sprite at a time. Drawing also delegates to PngSpriteCache, using the sequence, animation
 * and frame index.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
   public byte layer;
   public short x;
   public short y;
   public short startX;
   public short startY;
   public short animX;
   public short animY;
   public short loopCount;
   public byte frameIndex;
   public byte animIndex;
   public byte sequenceIndex;
   public byte animDirection;
   public long animStartTime;
   public boolean animFinished;

   /**
    * The id argument is not stored.
    */
   public Sprite(int id, int sequence, int animation, int posX, int posY, int layer) {
      this.init(id, sequence, animation, posX, posY, layer);
   }

   /**
    * Restarts timing from the current time; that start time reaches PngSpriteCache on each update.
    */
   public final void activate() {
      this.animStartTime = System.currentTimeMillis();
      this.animFinished = false;
   }

   public final void deactivate() {
      this.animFinished = true;
   }

   /**
    * Places the sprite at base plus the animation's anchor, then applies frame deltas. Example:
    * base (10,10), anchor (2,3) and a forward first delta of (1,0) give (13,13). When flag bit 32
    * marks the animation as reversed, with deltas (1,0), (2,0) and (0,4), every delta is summed,
    * giving (15,17), and play starts at frame 2 with direction -1. A zero-length animation keeps
    * the previous frameIndex and direction.
    */
   public final void setAnimation(int animation, int baseX, int baseY) {
      this.animIndex = (byte)animation;
      this.loopCount = 0;
      boolean reversed = false;
      if ((PngSpriteCache.sequenceFlags[this.sequenceIndex][animation] & 32) != 0) {
         reversed = true;
      }

      this.x = (short)(baseX + PngSpriteCache.anchors[this.sequenceIndex][animation * 2]);
      this.y = (short)(baseY + PngSpriteCache.anchors[this.sequenceIndex][animation * 2 + 1]);
      if (PngSpriteCache.sequenceLengths[this.sequenceIndex][animation] > 0) {
         int i;
         if (reversed) {
            this.animDirection = -1;

            for(i = 0; i < PngSpriteCache.sequenceLengths[this.sequenceIndex][animation]; ++i) {
               this.x += PngSpriteCache.frameDeltas[this.sequenceIndex][animation][i][0];
               this.y += PngSpriteCache.frameDeltas[this.sequenceIndex][animation][i][1];
            }

            this.frameIndex = (byte)(PngSpriteCache.sequenceLengths[this.sequenceIndex][animation] - 1);
         } else {
            this.animDirection = 1;
            this.frameIndex = 0;
            this.x += PngSpriteCache.frameDeltas[this.sequenceIndex][animation][0][0];
            this.y += PngSpriteCache.frameDeltas[this.sequenceIndex][animation][0][1];
         }
      }

      // The start, animation and current positions all begin at the computed point.
      this.startX = this.x;
      this.startY = this.y;
      this.animX = this.x;
      this.animY = this.y;
   }

   private void init(int id, int sequence, int animation, int posX, int posY, int layer) {
      this.sequenceIndex = (byte)sequence;
      // A new sprite starts finished, so it stays inactive until activate is called.
      this.animFinished = true;
      this.loopCount = 0;
      this.layer = (byte)layer;
      this.x = (short)posX;
      this.y = (short)posY;
      this.setAnimation(animation, this.x, this.y);
   }

   private final void storeState() {
      PngSpriteCache.startX = this.startX;
      PngSpriteCache.startY = this.startY;
      PngSpriteCache.currentX = this.x;
      PngSpriteCache.currentY = this.y;
      PngSpriteCache.animX = this.animX;
      PngSpriteCache.animY = this.animY;
      PngSpriteCache.currentFrameIndex = this.frameIndex;
      PngSpriteCache.animIndex = this.animIndex;
      PngSpriteCache.sequenceIndex = this.sequenceIndex;
      PngSpriteCache.animStartTime = this.animStartTime;
      PngSpriteCache.animDirection = this.animDirection;
      PngSpriteCache.loopCount = this.loopCount;
      PngSpriteCache.animFinished = this.animFinished;
   }

   /**
    * animIndex and sequenceIndex are not read back, so updateAnimation cannot change them for this
    * sprite.
    */
   private final void loadState() {
      this.startX = PngSpriteCache.startX;
      this.startY = PngSpriteCache.startY;
      this.x = PngSpriteCache.currentX;
      this.y = PngSpriteCache.currentY;
      this.animX = PngSpriteCache.animX;
      this.animY = PngSpriteCache.animY;
      this.frameIndex = PngSpriteCache.currentFrameIndex;
      this.animStartTime = PngSpriteCache.animStartTime;
      this.animDirection = PngSpriteCache.animDirection;
      this.loopCount = PngSpriteCache.loopCount;
      this.animFinished = PngSpriteCache.animFinished;
   }

   /**
    * The order matters: the shared fields must hold this sprite's state before updateAnimation
    * runs, and are copied back before another sprite overwrites them.
    */
   public final void update() {
      this.storeState();
      PngSpriteCache.updateAnimation();
      this.loadState();
   }

   public final void draw(Graphics graphics) {
      PngSpriteCache.drawSequenceFrame(this.sequenceIndex, this.animIndex, this.frameIndex, this.x, this.y, graphics);
   }
}
