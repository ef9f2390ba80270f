/*
 * Keeps sprite sheets read from a compact binary stream and rebuilds each frame on demand as a
 * complete PNG in memory (signature and IHDR, PLTE, optional tRNS, IDAT, IEND), which
 * Image.createImage then decodes. All state is static: per-sprite arrays filled by loadPngSprite,
 * per-frame-slot arrays filled by loadFrameSet and parseFrameData, and scratch fields that
 * isSpriteReady and setupFrame set and that the size and writer methods read. The expected order
 * is allocateSprites and allocateFrames, then loadPngSprite, then loadFrameSet, then the draw
 * methods. updateAnimation moves a frame cursor and position through one parsed sequence using
 * per-frame durations and deltas.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame builds share the static scratch fields below, so each build reads the values set by the
 * isSpriteReady and setupFrame calls made just before it.
 */
public final class PngSpriteCache {

	/**
	 * Byte length of the PNG buffer built for the latest frame, set by createFrameImage from
	 * computeChunkSize.
	 */
	public static int chunkSize = 0;
	/**
	 * Running count of bytes allocated while building frames; createFrameImage calls System.gc
	 * once it reaches gcThreshold and zeroes it, and isSpriteReady and flushCache also zero it.
	 */
	public static int bytesAllocated = 0;
	/**
	 * Fixed bytes every frame PNG carries besides IDAT data, set by isSpriteReady: 45 (33 for
	 * signature and IHDR, 12 for IDAT length, type and CRC), plus 13 for tRNS, plus the PLTE
	 * chunk, plus 12 for IEND. Example: a 60-byte PLTE chunk and no transparency give 45 + 0 + 60
	 * + 12 = 117.
	 */
	public static int estimatedSize = 0;
	/**
	 * 256-entry lookup table for crc32, built lazily and dropped by releaseCrcTable to keep memory
	 * low between builds.
	 */
	public static int[] crcTable;

	// PNG reconstruction variables
	
	private static int gcThreshold = 8096;

	/**
	 * Chunk type tags copied in front of generated IDAT and PLTE data; their bytes are covered by
	 * the chunk CRC.
	 */
	private static final byte[] idatType = { 'I', 'D', 'A', 'T' };
	private static final byte[] plteType = { 'P', 'L', 'T', 'E' };

	// IEND chunk
	private static final byte[] iendChunk = { 
		0x00, 0x00, 0x00, 0x00, 
		'I', 'E', 'N', 'D', (byte) 0xAE, 'B', 0x60, (byte) 0x82 };

	/**
	 * True while crcTable is held; crc32 checks it so the table is rebuilt after a release.
	 */
	public static boolean crcTableReady = false;

	/**
	 * Set by setupFrame when the resolved record type is in packedTypes; writeImageData then
	 * unpacks pixel indices and stores them itself instead of copying compressed bytes.
	 */
	public static boolean hasPalette = false;

	/**
	 * True when the requested frame's type is in referenceTypes, so its pixels come from another
	 * frame whose number follows the type byte.
	 */
	public static boolean isReference = false;
	
	/**
	 * True when the resolved record carries its own width and height (sizedTypes) instead of using
	 * the sheet size.
	 */
	public static boolean hasSubChunks = false;

	/**
	 * True when the resolved record also carries x and y offsets (offsetTypes), which adds a
	 * second size-pair to the record header.
	 */
	public static boolean hasAlphaData = false;

	/**
	 * Tested on the requested frame's own type byte: its record holds a palette override table
	 * that buildPaletteChunk applies.
	 */
	public static boolean hasFilterData = false;

	/**
	 * Same paletteTypes test on the resolved target record; computePaletteOverhead uses it to skip
	 * that record's override table before pixel data.
	 */
	public static boolean hasFilteredColor = false;

	/**
	 * 4 for non-PNG sheets, 0 for PNG sheets, set by isSpriteReady; it adjusts both the chunk size
	 * and the copy length on the compressed path.
	 */
	public static byte headerSkip = 4;

	/**
	 * Extra bytes per width/height or x/y pair when the sheet stores 16-bit values: 2 with
	 * hasExtendedPalette, else 0, set by isSpriteReady.
	 */
	public static byte paletteSkip = 2;

	// frame type letters
	public static final byte referenceTypes[] = new byte[] { 'g', 'h', 't', 'u' };
	/**
	 * setupFrame looks a frame's first byte up in each of these sets, and one letter can be in
	 * several: 'q' is packed, sized, offset and palette-overriding, while 'h' is a reference that
	 * also carries palette overrides.
	 */
	public static final byte packedTypes[] = new byte[] { 'n', 'o', 'p', 'q', 'r', 's' };
	public static final byte paletteTypes[] = new byte[] { 'f', 'h', 'k', 'm', 'o', 'q', 's', 'u' };
	public static final byte sizedTypes[] = new byte[] { 'j', 'k', 'l', 'm', 'p', 'q', 'r', 's' };
	public static final byte offsetTypes[] = new byte[] { 'j', 'k', 'p', 'q' };

	/**
	 * Index in rawData of the record whose bytes are decoded; for a reference it points at the
	 * target record, while dataOffset stays on the requesting one.
	 */
	public static int frameStart = 0;
	// rawData index position for current frame
	public static int dataOffset = 0;

	// mirror mask
	public static int flipMode = 0;

	/**
	 * Size of the frame being built: the sheet size unless the record is a sized type.
	 */
	public static short frameWidth = 0;
	public static short frameHeight = 0;

	/**
	 * Number of the frame whose data is decoded; setupFrame replaces it with the target number for
	 * references, and computeChunkSize and crcCache lookups use it.
	 */
	public static short frameNumber = 0;

	/**
	 * Placement of the frame inside the sheet area, read from offset-type records and 0 otherwise.
	 */
	public static short offsetX = 0;
	public static short offsetY = 0;

	/**
	 * Type byte of the resolved record; currentType is the requested frame's type, and the two
	 * differ only for references.
	 */
	public static byte chunkType = 0;
	public static byte currentType = 0;
	/**
	 * Bytes of zlib header written before the copied data on the compressed path: 2 by default, 0
	 * for packed frames.
	 */
	public static byte pixelStride = 2;

	/**
	 * Once true, updateAnimation makes no further progress.
	 */
	public static boolean animFinished = false;

	/**
	 * Per-sprite arrays, indexed by the slot loadPngSprite returns and sized by allocateSprites.
	 */
	public static boolean[] hasTransparency;
	/**
	 * When set, crcCache keeps each frame's IDAT CRC so rebuilding the same frame skips crc32.
	 */
	public static boolean[] keepData;
	/**
	 * Set when the stream's first byte is 0x50; it selects headerSkip 0 and makes writeImageData
	 * always write the IDAT CRC.
	 */
	public static boolean[] isPng;
	/**
	 * Set when the stream's second byte is 0x45; frame sizes and offsets are then 16-bit
	 * big-endian pairs instead of single bytes.
	 */
	public static boolean[] hasExtendedPalette;

	// holders
	public static byte[][] spriteData;
	/**
	 * PLTE chunk currently used for frames: spriteData itself, or a tinted or re-paletted copy
	 * made by tintPalette or selectPalette.
	 */
	public static byte[][] workingData;
	/**
	 * Concatenated frame records, each starting with its type byte; a null entry marks a free slot
	 * for findFreeSprite.
	 */
	public static byte[][] rawData;

	// palette data
	public static byte[][] paletteData;

	// transparency data
	public static byte[][] transparencyData;

	// header data
	public static byte[][] headerTemplate;

	// sprite dimensions
	public static short[] widths, heights;

	// sprite frames
	public static short[] frameCounts;

	// palette group count
	public static short[] splitIndex;

	// currently applied palette
	public static short[] currentPalette;

	// transparency index
	public static short[] transparencyIndex;

	// sprite health
	public static boolean[] spriteReady;

	//  |crcCache| holds the CRCs of generated frame data, kept when
	//  the sprite was loaded with |keepData| set.
	public static int[][] crcCache;

	// frame sizes
	public static short[][] frameSizes;
	// palette sizes
	public static short[][] groupSizes;

	/**
	 * -1 until allocateFrames runs; later calls leave the arrays as they are.
	 */
	public static int frameCapacity = -1;

	/**
	 * -1 until allocateSprites runs; later calls leave the arrays as they are.
	 */
	public static int spriteCapacity = -1;

	// prepared images
	public static Image[][] frames;

	// image offsets
	public static short[][][] frameOffsets;

	// frame ownership
	public static byte[] sheetIds;

	// occupied frame slots
	public static boolean[] frameAllocated;

	// animation cursor
	public static short currentX, currentY;

	// animation loop count
	public static short loopCount;

	// animation cursor (virtual)
	public static short animX, animY;

	// frame cursor
	public static byte currentFrameIndex;

	/**
	 * updateAnimation reads sequence arrays as [sequenceIndex][animIndex], so sequenceIndex picks
	 * the frame slot and animIndex the sequence inside it.
	 */
	public static byte animIndex;
	public static byte sequenceIndex;
	/**
	 * Step through the sequence, +1 or -1; a value of 1 moves by the next frame's delta, anything
	 * else subtracts the current frame's delta.
	 */
	public static byte animDirection;
	/**
	 * Time in milliseconds at which the current frame began; it is advanced by each frame's delay
	 * rather than reset to now, so lateness carries into the next frame's timing.
	 */
	public static long animStartTime;
	/**
	 * Position restored when a ping-pong sequence reaches its restart point.
	 */
	public static short startX;
	public static short startY;
	/**
	 * Output of nextAnimFrame: the direction to use after the frame it returns; callers copy it
	 * into animDirection on commit.
	 */
	private static byte direction;
	// group frame counts
	public static byte[][] groupFrameCounts;

	// group frame box
	public static byte[][][] spriteBounds;

	// group frame indices
	public static byte[][][] groupFrameIndices;

	// group 2D offsets
	public static byte[][][][] groupOffsets;

	// animation frame offsets (sprite-based)
	public static byte[][][][] frameDeltas;

	// animation anchors (sprite-based)
	public static short[][] anchors;

	// frame timing slices
	public static byte[][][] frameDurations;

	// sequence frame indices
	public static byte[][][] sequenceFrames;

	// sequence lengths
	public static byte[][] sequenceLengths;

	/**
	 * Sequence flag bits tested by updateAnimation: 4 smooth, 8 pingPong, 16 forwardRun, 32
	 * backRun; the high bit is stripped by parseFrameData.
	 */
	public static byte[][] sequenceFlags;

	// counters
	public static byte[] groupCount;

	/**
	 * Number of sequences in each slot; it and groupCount are the first two bytes parseFrameData
	 * reads.
	 */
	public static byte[] sequenceCount;

	/*
	 *  |allocateFrames| allocate space for animation frame data.
	 *  @param  frameCount  int  desired number of frames in memory/storage
	 */
	public static void allocateFrames(int frameCount) {
		// Only the first call allocates; every array is indexed by frame slot.
		if (frameCapacity == -1) {
			frameCapacity = frameCount;
			// Each slot's Image array is created later, by loadFrameSet or prepareFrames.
			frames = new Image[frameCount][];
			frameOffsets = new short[frameCount][][];
			sheetIds = new byte[frameCount];
			frameAllocated = new boolean[frameCount];
			// animation data
			groupFrameCounts = new byte[frameCount][];
			spriteBounds = new byte[frameCount][][];
			groupFrameIndices = new byte[frameCount][][];
			groupOffsets = new byte[frameCount][][][];
			frameDeltas = new byte[frameCount][][][];
			anchors = new short[frameCount][];
			frameDurations = new byte[frameCount][][];
			sequenceFrames = new byte[frameCount][][];
			sequenceLengths = new byte[frameCount][];
			sequenceFlags = new byte[frameCount][];
			groupCount = new byte[frameCount];
			sequenceCount = new byte[frameCount];
		}
	}
	/*
	 *  |findFreeFrame| searches frame space occupied or not.
	 *  @return -1 if full, otherwise a free slot index
	 */
	private static int findFreeFrame() {
		// Linear scan returning the lowest slot not marked by loadFrameSet.
		for (int i = 0; i < frameCapacity; i++) {
			if (frameAllocated[i] == false) {
				return i;
			}
		}
		return -1;
	}

	/*
	 *  |allocateSprites| allocate space for sprites
	 *  @param  spriteCount  int  sprite count desired
	 */
	public static void allocateSprites(int spriteCount) {
		// Only the first call allocates; every array is indexed by sprite slot.
		if (spriteCapacity == -1) {
			PngSpriteCache.spriteCapacity = spriteCount;
			// sprite components
			hasTransparency = new boolean[spriteCount];
			keepData = new boolean[spriteCount];
			isPng = new boolean[spriteCount];
			hasExtendedPalette = new boolean[spriteCount];
			spriteData = new byte[spriteCount][];
			workingData = new byte[spriteCount][];
			rawData = new byte[spriteCount][];
			paletteData = new byte[spriteCount][];
			transparencyData = new byte[spriteCount][];
			headerTemplate = new byte[spriteCount][];
			// sizes
			widths = new short[spriteCount];
			heights = new short[spriteCount];
			frameCounts = new short[spriteCount];
			splitIndex = new short[spriteCount];
			currentPalette = new short[spriteCount];
			transparencyIndex = new short[spriteCount];
			spriteReady = new boolean[spriteCount];
			// cache related
			crcCache = new int[spriteCount][];
			// frame sizes
			frameSizes = new short[spriteCount][];
			groupSizes = new short[spriteCount][];
		}
	}
	/*
	 *  |findFreeSprite| searches sprite space occupied or not.
	 *  @return -1 if full, otherwise a free slot index
	 */
	private static int findFreeSprite() {
		for (int i = 0; i < spriteCapacity; i++) {
			// loadPngSprite sets rawData on success and releaseSprite nulls it, so null means the
			// slot can be reused.
			if (rawData[i] == null) {
				return i;
			}
		}
		return -1;
	}
	/*
	 *  |releaseFrame| remove frame from memory
	 */
	public static void releaseFrame(int frameId, boolean imagesOnly) {
		// With imagesOnly the slot, offsets and animation data stay, and only the Images are
		// dropped; loadGroupFrames rebuilds null entries when they are needed again.
		if (imagesOnly == false) {
			// frame offsets
			frameOffsets[frameId] = null;
			// frame animation data
			releaseFrameData(frameId);
			// free this frame
			frameAllocated[frameId] = false;
			frames[frameId] = null;
		} else {
			// images only
			for (int i = 0; i < frames[frameId].length; i++) {
				frames[frameId][i] = null;
			}
		}

		// Asks the VM to reclaim the dropped Images at once, since frame images are the largest
		// objects held.
		System.gc();

	}
	/*
	 *  |releaseSprite| remove sprite from memory
	 */
	public static void releaseSprite(int spriteId) {
		// sprite data
		rawData[spriteId] = null;
		// Frame slots whose sheetIds point at this sprite keep their images; only the sprite's
		// source data is dropped.
		spriteData[spriteId] = null;
		workingData[spriteId] = null;
		frameSizes[spriteId] = null;
		groupSizes[spriteId] = null;
		keepData[spriteId] = false;
		hasTransparency[spriteId] = false;
		hasExtendedPalette[spriteId] = false;
		isPng[spriteId] = false;
		transparencyData[spriteId] = null;
		headerTemplate[spriteId] = null;
		// cache related
		crcCache[spriteId] = null;
		// activation status
		spriteReady[spriteId] = false;
		System.gc();
	}
	/*
	 *  |drawSprite| prints prepared sprite frame to canvas
	 *  @param  spriteId  int   sprite index to grab frame image
	 *  @param  frameId   int   sprite frame number
	 *  @param  x         int   x location to draw on canvas
	 *  @param  y         int   y location to draw on canvas
	 *  @param  g         obj   graphics object/action to render sprite
	 */
	public static void drawSprite(int spriteId, int frameId, int x, int y, Graphics g) {
		// spriteId indexes frame slots here, as frames and frameOffsets are per slot; frame
		// offsets stay null unless loadFrameSet ran with offsets set, and the frame is then drawn
		// at x, y.
		int drawX, drawY;
		if ((frameOffsets[spriteId][frameId] != null)) {
			drawX = x + frameOffsets[spriteId][frameId][0];
			drawY = y + frameOffsets[spriteId][frameId][1];
			g.drawImage(frames[spriteId][frameId], drawX, drawY, Graphics.LEFT | Graphics.TOP);
		} else {
			drawX = x;
			drawY = y;
			g.drawImage(frames[spriteId][frameId], drawX, drawY, Graphics.LEFT | Graphics.TOP);
		}
	}
	/*
	 *  |updateAnimation| progress frame, using sprite data
	 */
	public static void updateAnimation() {
		// Each call advances at most one frame. A frame's delay is its duration byte times 8000,
		// shifted right 8 bits, in milliseconds: a byte of 32 gives 32 * 8000 >> 8 = 1000 ms.
		// Smooth sequences interpolate the position while waiting; the others jump by the whole
		// delta when the frame is due.
		long now = System.currentTimeMillis();
		byte newFrameIndex;
		// Booleans decoded from the sequence flag byte and passed on to nextAnimFrame.
		boolean pingPong = false, backRun = false, forwardRun = false;
		boolean smooth = false;
		int delay;
		long progress;
		// bump up?
		if (!animFinished && sequenceLengths[sequenceIndex][animIndex] > 1) {
			// smooth-running 
			if ((sequenceFlags[sequenceIndex][animIndex] & 4) != 0) {
				smooth = true;
			}
			if (((sequenceFlags[sequenceIndex][animIndex] & 8) != 0)) {
				pingPong = true;
			}
			if (((sequenceFlags[sequenceIndex][animIndex] & 16) != 0)) {
				forwardRun = true;
			}
			if (((sequenceFlags[sequenceIndex][animIndex] & 32) != 0)) {
				backRun = true;
			}
			// The candidate frame is computed first on every call; nextAnimFrame also writes
			// direction and can increment loopCount.
			newFrameIndex = nextAnimFrame(currentFrameIndex, pingPong, forwardRun, backRun);
			if (smooth) {
				// 8.8 ticks
				delay = ((frameDurations[sequenceIndex][animIndex][currentFrameIndex] & 0x0FF) * 8000) >> 8;
				progress = now - animStartTime;
				// Interpolates while the frame is not yet due, except when the coming step is the
				// ping-pong restart (to 0 without backRun, to the last frame with backRun), where
				// the position instead snaps to the start below.
				if (progress < delay && (pingPong == false || forwardRun == true || backRun == true || newFrameIndex != 0) && (pingPong == false || forwardRun == true || backRun == false || newFrameIndex != (sequenceLengths[sequenceIndex][animIndex] - 1))) {
					// 16.16 fixed point keeps sub-pixel precision through the division. Example:
					// from 10 to 20 with progress 250 of delay 1000 gives stepX = 655360 * 250 /
					// 1000 = 163840, and currentX = 819200 >> 16 = 12.
					int fromX = animX << 16;
					int fromY = animY << 16;
					int toX, toY;
					// An unchanged frame index means the sequence will hold, so there is no motion
					// to interpolate.
					if (currentFrameIndex == newFrameIndex) {
						toX = animX << 16;
						toY = animY << 16;
					} else {
						// Forward motion uses the delta stored on the destination frame; backward
						// motion undoes the delta of the frame being left.
						if (animDirection == 1) {
							// animDirection is fly to...
							toX = (animX + frameDeltas[sequenceIndex][animIndex][newFrameIndex][0]) << 16;
							toY = (animY + frameDeltas[sequenceIndex][animIndex][newFrameIndex][1]) << 16;
						} else {
							toX = (animX - frameDeltas[sequenceIndex][animIndex][currentFrameIndex][0]) << 16;
							toY = (animY - frameDeltas[sequenceIndex][animIndex][currentFrameIndex][1]) << 16;
						}
					}
					long stepX = (toX - fromX) * progress / delay;
					long stepY = (toY - fromY) * progress / delay;
					currentX = (short) ((fromX + stepX) >> 16);
					currentY = (short) ((fromY + stepY) >> 16);
				}
				// Nothing is committed until the frame's delay has elapsed.
				if (progress < delay) {
					return;
				}
				// nextAnimFrame returns the current frame when the sequence cannot move on, which
				// ends the animation.
				if (newFrameIndex == currentFrameIndex) {
					// system-halted
					animFinished = true;
				} else {
					// Advancing by the delay instead of resetting to now keeps later frames on
					// schedule.
					animStartTime += delay;
					// Restart point of a ping-pong sequence: the position snaps back to the start
					// instead of applying a delta, and one more loop is counted.
					if (pingPong == true && forwardRun == false && ((backRun == false && newFrameIndex == 0) || (backRun == true && newFrameIndex == (sequenceLengths[sequenceIndex][animIndex] - 1)))) {
						// reboot point
						currentX = animX = startX;
						currentY = animY = startY;
						loopCount++;
					} else {
						// Commits the whole delta of the step just taken to the virtual cursor.
						if (animDirection == 1) {
							animX += frameDeltas[sequenceIndex][animIndex][newFrameIndex][0];
							animY += frameDeltas[sequenceIndex][animIndex][newFrameIndex][1];
						} else {
							animX -= frameDeltas[sequenceIndex][animIndex][currentFrameIndex][0];
							animY -= frameDeltas[sequenceIndex][animIndex][currentFrameIndex][1];
						}
						// After the start time moved forward, this is the time already spent in
						// the new frame, so interpolation toward the next frame resumes from
						// there.
						progress = now - animStartTime;
						// prepare next step
						int fromX = animX << 16;
						int fromY = animY << 16;
						// the following frame is only peeked at, its direction is discarded
						byte savedDirection = direction;
						byte nextFrame = nextAnimFrame(newFrameIndex, pingPong, forwardRun, backRun);
						direction = savedDirection;
						// The following frame is the same, so the drawn position sits on the
						// cursor.
						if (nextFrame == newFrameIndex) {
							currentX = animX;
							currentY = animY;
						} else {
							int toX, toY;
							// direction was restored to the value set by the first nextAnimFrame
							// call, which is the one committed to animDirection just below.
							if (direction == 1) {
								toX = (animX + frameDeltas[sequenceIndex][animIndex][nextFrame][0]) << 16;
								toY = (animY + frameDeltas[sequenceIndex][animIndex][nextFrame][1]) << 16;
							} else {
								toX = (animX - frameDeltas[sequenceIndex][animIndex][newFrameIndex][0]) << 16;
								toY = (animY - frameDeltas[sequenceIndex][animIndex][newFrameIndex][1]) << 16;
							}
							long stepX = (toX - fromX) * progress / delay;
							long stepY = (toY - fromY) * progress / delay;
							currentX = (short) ((fromX + stepX) >> 16);
							currentY = (short) ((fromY + stepY) >> 16);
						}
					}
					// Commits the new frame and its direction together, so the next call steps
					// from here.
					currentFrameIndex = newFrameIndex;
					animDirection = direction;
				}
			} else {
				// framestepper direction
				// duration = 8.8 tick speed
				delay = ((frameDurations[sequenceIndex][animIndex][currentFrameIndex] & 0x0FF) * 8000) >> 8;
				// Stepper mode: the position only changes when the frame becomes due.
				if ((now - animStartTime) >= delay) {
					if (newFrameIndex == currentFrameIndex) {
						// system-halted
						animFinished = true;
					} else {
						animStartTime += delay;
						if ((pingPong == true && forwardRun == false) && ((backRun == false && newFrameIndex == 0) || (backRun == true && newFrameIndex == (sequenceLengths[sequenceIndex][animIndex] - 1)))) {
							// reboot point
							currentX = startX;
							currentY = startY;
							loopCount++;
						} else {
							if (animDirection == 1) {
								currentX += frameDeltas[sequenceIndex][animIndex][newFrameIndex][0];
								currentY += frameDeltas[sequenceIndex][animIndex][newFrameIndex][1];
							} else {
								currentX -= frameDeltas[sequenceIndex][animIndex][currentFrameIndex][0];
								currentY -= frameDeltas[sequenceIndex][animIndex][currentFrameIndex][1];
							}
							// peek ahead for its loop counting, keeping the direction
							byte savedDirection = direction;
							nextAnimFrame(newFrameIndex, pingPong, forwardRun, backRun);
							direction = savedDirection;
						}
						currentFrameIndex = newFrameIndex;
						animDirection = direction;
					}
				}
			}
		} else {
			// system-halted
			animFinished = true;
		}
	}
	/*
	 *  |nextAnimFrame| computes the next frame on the sequence and its direction
	 *  @param  frameIndex  byte  current frame on sequence
	 *  @return byte        byte  next frame on sequence
	 */
	private static byte nextAnimFrame(byte frameIndex, boolean pingPong, boolean forwardRun, boolean backRun) {
		// With no flags a sequence plays once and holds the last frame. pingPong alone wraps past
		// the end to 0, which updateAnimation treats as a restart. forwardRun alone bounces: a
		// 4-frame sequence plays 0,1,2,3,2,1,0 and then stops, because from 0 the step to -1 is
		// clamped back to 0 and the frame no longer changes.
		direction = animDirection;
		// Byte arithmetic; a step below 0 or at or past the length is handled by the cases below.
		byte nextFrame = (byte) (frameIndex + animDirection);
		boolean pastEnd = nextFrame >= sequenceLengths[sequenceIndex][animIndex];
		boolean pastStart = nextFrame < 0;
		// Clamp to the last frame: past the end without ping-pong when forwardRun and backRun
		// agree, or past the start in backward ping-pong.
		if ((pastEnd && pingPong == false && ((forwardRun == false && backRun == false) || (forwardRun == true && backRun == true))
		    ) || (pastStart == true && forwardRun == false && backRun == true && pingPong == true)) {
			nextFrame = (byte) (sequenceLengths[sequenceIndex][animIndex] - 1);
		} else {
			// Wrap to the first frame: past the end in plain ping-pong, or past the start without
			// ping-pong when exactly one of forwardRun and backRun is set.
			if (pastEnd && forwardRun == false && backRun == false && pingPong == true
			    || (pastStart == true && pingPong == false && ((forwardRun == false && backRun == true) || (forwardRun == true && backRun == false)))) {
				nextFrame = 0;
			} else {
				// Bounce off the start onto frame 1; one loop is counted when backRun is clear.
				if (pastStart && forwardRun == true && ((backRun == false && pingPong == true) || (backRun == true))) {
					nextFrame = 1;
					if (backRun == false) {
						loopCount++;
					}
				} else {
					// Bounce off the end onto the second-to-last frame; one loop is counted when
					// backRun is set.
					if (pastEnd && forwardRun == true && ((backRun == true && pingPong == true) || (backRun == false))) {
						nextFrame = (byte) (sequenceLengths[sequenceIndex][animIndex] - 2);
						if (backRun == true) {
							loopCount++;
						}
					}
				}
			}
		}
		// Bouncing ping-pong reverses whenever the new frame is at either end.
		if (pingPong == true && forwardRun == true && (nextFrame == 0 || nextFrame == (sequenceLengths[sequenceIndex][animIndex] - 1))) {
			direction = (byte) -animDirection;
		}
		// Without ping-pong, forwardRun turns forward at frame 0 when backRun is set, and backward
		// at the last frame when it is clear.
		if (pingPong == false && forwardRun == true) {
			if (nextFrame == 0 && backRun == true) {
				direction = 1;
			}
			if (nextFrame == (sequenceLengths[sequenceIndex][animIndex] - 1) && backRun == false) {
				direction = -1;
			}
		}
		return nextFrame;
	}
	/*
	 *  |drawSequenceFrame| prints prepared frame to canvas
	 *  @param  spriteId   int   sprite index
	 *  @param  sequenceId int   sequence index
	 *  @param  frameId    int   frame index
	 *  @param  x          int   x location on canvas
	 *  @param  y          int   y location on canvas
	 *  @param  g          obj   graphics object
	 */
	public static void drawSequenceFrame(int spriteId, int sequenceId, int frameId, int x, int y, Graphics g) {
		// spriteId is a frame slot; frame numbers past the sequence length draw nothing.
		if (frameId < sequenceLengths[spriteId][sequenceId]) {
			drawGroup(spriteId, sequenceFrames[spriteId][sequenceId][frameId], x, y, g);
		}
	}
	/*
	 *  |drawGroup| renders prepared group on canvas
	 *  @param  spriteId  int   sprite index
	 *  @param  groupId   int   group index
	 *  @param  x         int   x location for rendering
	 *  @param  y         int   y location for rendering
	 *  @param  g         obj   graphics object
	 */
	public static void drawGroup(int spriteId, int groupId, int x, int y, Graphics g) {
		// Each member of the group is drawn at the origin plus its signed byte offset (-128 to
		// 127); the frame index is masked to 0-255.
		int posX = 0;
		int posY = 0;
		for (int frameId = 0; frameId < groupFrameCounts[spriteId][groupId]; frameId++) {
			posX = x + groupOffsets[spriteId][groupId][frameId][0];
			posY = y + groupOffsets[spriteId][groupId][frameId][1];
			drawSprite(spriteId, groupFrameIndices[spriteId][groupId][frameId] & 0x0FF, posX, posY, g);
		}
	}
	/*
	 *  |createFrameImage| generates Image object from sprite data
	 *  @param  sheetId  int  sprite index
	 *  @param  frameId  int  frame index
	 *  @return Image    obj  generated Image object
	 */
	private static Image createFrameImage(int sheetId, int frameId) {
		// isSpriteReady also sets headerSkip, paletteSkip and estimatedSize, which
		// computeChunkSize uses, so it must run before setupFrame.
		if (! isSpriteReady(sheetId)) {
			return null;
		}
		dataOffset = -1;
		setupFrame(sheetId, frameId);
		chunkSize = computeChunkSize(sheetId);
		// The buffer is sized exactly; writeImageData fills everything except the last 12 bytes.
		byte[] imageBytes = new byte[chunkSize];
		writeImageData(sheetId, imageBytes, frameId);
		bytesAllocated += chunkSize;
		// IEND Chunk
		copyBytes(imageBytes, iendChunk, chunkSize - 12, 0, 0);
		Image image = Image.createImage(imageBytes, 0, chunkSize);
		// Collection is batched: it runs only after gcThreshold bytes of build buffers have piled
		// up.
		if (bytesAllocated >= gcThreshold) {
			System.gc();
			bytesAllocated = 0;
		}
		return image;
	}
	/*
	 *  |loadFrame| prepares frame image in memory
	 *  @param  frameId  index of frame to prepare.
	 *  @return MUTATES array of animation frames
	 */
	public static void loadFrame(int animId, int frameId, boolean flush) {
		// animId is a frame slot and sheetIds maps it to the sprite holding the data; a slot
		// without an Image array is left unbuilt.
		int sheetId = sheetIds[animId];
		if (frames[animId] == null) {
			return;
		}
		frames[animId][frameId] = createFrameImage(sheetId, frameId);
		if (flush) {
			flushCache();
		}
	}
	/*
	 *  |loadGroupFrames| prepares frames for group presentation
	 */
	private static void loadGroupFrames(int offset, int index) {
		// Frames already built are skipped, so a frame shared by several groups is decoded only
		// once.
		for (int frameCount = 0; frameCount < groupFrameCounts[offset][index]; frameCount++) {
			// just the indexed animation frames
			int dataIndex = groupFrameIndices[offset][index][frameCount] & 0x0FF;
			if (frames[offset][dataIndex] == null) {
				loadFrame(offset, dataIndex, false);
			}
		}
	}
	/*
	 *  |preloadSequence| prepares individual sequence frames
	 */
	public static void preloadSequence(int animId, int sequenceId) {
		// Builds every frame used by any group the sequence shows, without drawing anything.
		if (sequenceLengths[animId][sequenceId] > 0) {
			for (int frameId = 0; frameId < sequenceLengths[animId][sequenceId]; frameId++) {
				loadGroupFrames(animId, sequenceFrames[animId][sequenceId][frameId]);
			}
		}
	}
	/*
	 *  |prepareFrames| generates image objects (paletted)
	 *  from valid sprite data. Main filler of |frames[]|
	 *  @param  animId  int  current sprite index
	 *  @param  all     bool preload all images
	 */
	public static void prepareFrames(int animId, boolean all) {
		// The Image array has one entry per frame of the owning sprite.
		int sheetId = sheetIds[animId];
		if (frames[animId] == null) {
			frames[animId] = new Image[(frameCounts[sheetId])];
		}
		// With all set and group data parsed, only frames that some group uses are built;
		// otherwise every frame of the sheet is built.
		if (groupFrameCounts[animId] != null && all) {
			int pickerIndex = 0;
			while (pickerIndex < groupFrameCounts[animId].length) {
				// preload all grouped frames
				loadGroupFrames(animId, pickerIndex);
				pickerIndex++;
			}
		} else {
			int frameId = 0;
			// preload all frames
			while (frameId < frameCounts[sheetId]) {
				loadFrame(animId, frameId, false);
				frameId++;
			}
		}
	}
	/*
	 *  |loadFrameSet| generates image data from sprite index
	 *  Main entrypoint/filler, calls next lowest level.
	 *  @param  sheetId    int    sprite index to use for preparation
	 *  @param  offsets    bool   calculate frame offsets
	 *  @param  loadLazy   bool   build images minimally to speed up
	 *  @param  optional   obj    external resource if available
	 */
	public static int loadFrameSet(int sheetId, boolean offsets, boolean loadLazy, InputStream optional) {
		// Returns the new frame slot or -1 when the sprite is not ready or no slot is free.
		if (! isSpriteReady(sheetId)) {
			return -1;
		}
		int slot;
		if ((slot = findFreeFrame()) < 0) {
			return -1;
		}
		// support external source
		if (optional != null) {
			parseFrameData(slot, optional);
		}
		// Reset so no stale record position from an earlier build is left in dataOffset.
		dataOffset = -1;
		// record frame ownership
		sheetIds[slot] = (byte) sheetId;
		// frame image
		if (! loadLazy) {
			// Eager mode builds the frames now, then frees the CRC table those builds created.
			prepareFrames(slot, true);
			flushCache();
		} else {
			// Lazy mode only reserves entries; loadFrame or preloadSequence fill them later.
			frames[slot] = new Image[(frameCounts[sheetId])];
		}
		// frame offsets
		frameOffsets[slot] = new short[(frameCounts[sheetId])][];
		// setup offsets
		if (offsets) {
			// Without this, every offset entry stays null and drawSprite draws frames at the plain
			// position.
			computeFrameOffsets(slot);
		}
		// record occupation
		frameAllocated[slot] = true;
		return slot;
	}
	/**
	 * Offsets are mirrored when the frame is flipped: 128 horizontal, 64 vertical, 32 both,
	 * matching writeImageData. Example: sheet width 64, offsetX 10, frame width 20 flipped
	 * horizontally gives 64 - (10 + 20) = 34.
	 */
	private static void computeFrameOffset(int animId, int frameIndex) {
		int sheetId = sheetIds[animId];
		if (!isSpriteReady(sheetId)) {
			return;
		}
		int width = 0;
		int height = 0;
		// setup frame values
		setupFrame(sheetId, frameIndex);
		// set frame offsets, mirrored where the frame is flipped
		int frameX = offsetX;
		int frameY = offsetY;
		if (flipMode == 128 || flipMode == 32) {
			frameX = widths[sheetId] - (offsetX + frameWidth);
		}
		if (flipMode == 64 || flipMode == 32) {
			frameY = heights[sheetId] - (offsetY + frameHeight);
		}
		frameOffsets[animId][frameIndex] = new short[] { (short) frameX, (short) frameY };
	}
	/**
	 * One offset pair per frame of the owning sprite, each computed through setupFrame.
	 */
	public static void computeFrameOffsets(int animId) {
		int sheetId = sheetIds[animId];
		// sanity check
		if (! isSpriteReady(sheetId)) {
			return;
		}
		for (int frameCount = 0; frameCount < frameCounts[sheetId]; frameCount++) {
			computeFrameOffset(animId, frameCount);
		}
	}
	/*
	 *  |releaseFrameData| remove frame animation data from memory
	 */
	private static void releaseFrameData(int spriteId) {
		// Clears everything parseFrameData filled for this slot; the counts go back to 0.
		groupFrameCounts[spriteId] = null;
		spriteBounds[spriteId] = null;
		groupFrameIndices[spriteId] = null;
		groupOffsets[spriteId] = null;
		frameDeltas[spriteId] = null;
		anchors[spriteId] = null;
		frameDurations[spriteId] = null;
		sequenceFrames[spriteId] = null;
		sequenceLengths[spriteId] = null;
		sequenceFlags[spriteId] = null;
		groupCount[spriteId] = 0;
		sequenceCount[spriteId] = 0;
		// force cleanup
		System.gc();
	}
	/**
	 * Stream layout: a group count byte and a sequence count byte, then each group, then each
	 * sequence. A group's lead byte holds its frame count in the low 7 bits; a clear high bit
	 * means 4 bound bytes follow; each frame then has an index byte and two offset bytes. Any
	 * exception stops parsing and leaves whatever was read.
	 */
	private static void parseFrameData(int index, InputStream inStream) {
		byte leadByte = 0;
		groupCount[index] = 0;
		sequenceCount[index] = 0;
		int readByte = 0;
		DataInputStream dataStream = new DataInputStream(inStream);
		try {
			groupCount[index] = dataStream.readByte();
			// high bit flag of a count byte
			boolean highBit = false;
			sequenceCount[index] = dataStream.readByte();
			// Counts are masked to 0-255 for the total number of records to read.
			int total = (groupCount[index] & 255) + (sequenceCount[index] & 255);
			int cycleIndex = 0;
			groupOffsets[index] = new byte[groupCount[index]][][];
			groupFrameCounts[index] = new byte[groupCount[index]];
			groupFrameIndices[index] = new byte[groupCount[index]][];
			spriteBounds[index] = new byte[groupCount[index]][4];
			frameDeltas[index] = new byte[sequenceCount[index]][][];
			anchors[index] = new short[sequenceCount[index] * 2];
			frameDurations[index] = new byte[sequenceCount[index]][];
			sequenceFrames[index] = new byte[sequenceCount[index]][];
			sequenceLengths[index] = new byte[sequenceCount[index]];
			sequenceFlags[index] = new byte[sequenceCount[index]];
			for (int valueIndex = 0; valueIndex < total; valueIndex++) {
				highBit = false;
				// Records before groupCount are groups; the rest are sequences.
				if (valueIndex < groupCount[index]) {
					leadByte = dataStream.readByte();
					// 1XXXXXXX
					if (((leadByte >> 7) & 0x01) == 1) {
						highBit = true;
						// 0XXXXXXX
						leadByte &= 0x7F;
					}
					groupFrameCounts[index][valueIndex] = leadByte;
					groupFrameIndices[index][valueIndex] = new byte[leadByte];
					groupOffsets[index][valueIndex] = new byte[leadByte][2];
					// group frame rectangle
					if (highBit == false) {
						// Groups whose lead byte had the high bit set keep the zeroed bounds.
						dataStream.read(spriteBounds[index][valueIndex]);
					}
					for (int frameIndex = 0; frameIndex < leadByte; frameIndex++) {
						groupFrameIndices[index][valueIndex][frameIndex] = dataStream.readByte();
						dataStream.read(groupOffsets[index][valueIndex][frameIndex]);
					}
				} else {
					// ANIMATION FRAME CYCLES
					cycleIndex = valueIndex - groupCount[index];
					// flags, high bit marks an anchor
					leadByte = dataStream.readByte();
					// Anchors default to 0 so sequences without one have a defined value.
					anchors[index][(cycleIndex << 1)] = 0;
					anchors[index][((cycleIndex << 1) + 1)] = 0;
					// 1XXXXXXX
					if ((leadByte & 0x80) != 0) {
						anchors[index][(cycleIndex << 1)] = dataStream.readShort();
						anchors[index][((cycleIndex << 1) + 1)] = dataStream.readShort();
					}
					// 0XXXXXXX
					sequenceFlags[index][cycleIndex] = (byte) (leadByte & 0x7F);
					// frames in animation
					readByte = dataStream.readByte();
					// 1XXXXXXX
					if (((readByte >> 7) & 0x01) == 1) {
						highBit = true;
						// 0XXXXXXX
						readByte &= 0x7F;
					}
					sequenceLengths[index][cycleIndex] = (byte) readByte;
					sequenceFrames[index][cycleIndex] = new byte[readByte];
					frameDurations[index][cycleIndex] = new byte[readByte];
					frameDeltas[index][cycleIndex] = new byte[readByte][2];
					// Each frame holds a group index, a duration byte and, when flagged, an x/y
					// delta; without the flag the deltas stay 0.
					for (int frameIndex = 0; frameIndex < readByte; frameIndex++) {
						// index of frame, given from groups LUT
						sequenceFrames[index][cycleIndex][frameIndex] = dataStream.readByte();
						// playback speed
						frameDurations[index][cycleIndex][frameIndex] = (byte) dataStream.readUnsignedByte();
						if (highBit) {
							// offsets (align on sprite)
							dataStream.read(frameDeltas[index][cycleIndex][frameIndex]);
						}
					}
				}
			}
			// The stream is closed only after a full parse.
			inStream.close();
		} catch (Exception exception) {
			// incomplete data is left as read
		}
	}
	/*
	 *  |setupFrame| populates variables (positions)
	 *  for tracked frame.
	 *  @param  sheetId    int   sprite index
	 *  @param  frameId    int   frame  index
	 */
	private static void setupFrame(int sheetId, int frameId) {
		// Record layout: type byte, then for references a 2-byte target frame number; sized types
		// have width and height (1 byte each, or 2 with the extended format), then offset types x
		// and y. Example without extension: width at +1, height at +2, x at +3, y at +4; with
		// extension width at +1, height at +3, x at +5, y at +7.
		int pos = 0;
		frameNumber = (short) frameId;
		// A frame's start is the sum of the sizes of all frames before it.
		frameStart = sumFrameSizes(sheetId, frameNumber);
		dataOffset = frameStart;
		chunkType = rawData[sheetId][dataOffset];
		currentType = chunkType;
		pixelStride = 2;
		flipMode = 0;
		frameWidth = widths[sheetId];
		frameHeight = heights[sheetId];
		offsetX = 0;
		offsetY = 0;
		isReference = false;
		int typeLength = referenceTypes.length;
		// reference to another frame ('g','h','t','u')
		for (int i = 0; i < typeLength; i++) {
			if (referenceTypes[i] != currentType) {
				continue;
			}
			isReference = true;
			// Only frameStart moves to the target; dataOffset stays on the referencing record,
			// whose override table and flip byte are read later.
			frameNumber = bytesToShort(rawData[sheetId][dataOffset + 1], rawData[sheetId][dataOffset + 2]);
			frameStart = sumFrameSizes(sheetId, frameNumber);
			chunkType = rawData[sheetId][frameStart];
			break;
		}
		hasPalette = false;
		typeLength = packedTypes.length;
		// packed pixel chunk ('n','o','p','q','r','s')
		for (int i = 0; i < typeLength; i++) {
			// Tested on the resolved record, since the target holds the pixel data.
			if (packedTypes[i] == chunkType) {
				hasPalette = true;
				pixelStride = 0;
				break;
			}
		}
		hasSubChunks = false;
		typeLength = sizedTypes.length;
		// own frame size ('j','k','l','m','p','q','r','s')
		for (int i = 0; i < typeLength; i++) {
			if (sizedTypes[i] != chunkType) {
				continue;
			}
			hasSubChunks = true;
			if (hasExtendedPalette[sheetId]) {
				frameWidth = bytesToShort(rawData[sheetId][frameStart + 1], rawData[sheetId][frameStart + 2]);
				frameHeight = bytesToShort(rawData[sheetId][frameStart + 3], rawData[sheetId][frameStart + 4]);
			} else {
				frameWidth = (short) (rawData[sheetId][frameStart + 1] & 0xFF);
				frameHeight = (short) (rawData[sheetId][frameStart + 2] & 0xFF);
			}
			break;
		}
		hasAlphaData = false;
		typeLength = offsetTypes.length;
		// frame offset ('j','k','p','q')
		if (hasSubChunks) {
			for (int i = 0; i < typeLength; i++) {
				if (offsetTypes[i] == chunkType) {
					hasAlphaData = true;
					pos = 5;
					if (hasExtendedPalette[sheetId]) {
						offsetX = bytesToShort(rawData[sheetId][frameStart + pos], rawData[sheetId][frameStart + pos + 1]);
						pos += 2;
						offsetY = bytesToShort(rawData[sheetId][frameStart + pos], rawData[sheetId][frameStart + pos + 1]);
					} else {
						offsetX = (short) (rawData[sheetId][frameStart + pos - 2] & 0xFF);
						offsetY = (short) (rawData[sheetId][frameStart + pos - 1] & 0xFF);
					}
					break;
				}
			}
		}
		hasFilterData = false;
		typeLength = paletteTypes.length;
		// palette overrides
		for (int i = 0; i < typeLength; i++) {
			// Tested on the requested record, since a reference can carry its own palette
			// overrides.
			if (paletteTypes[i] == currentType) {
				hasFilterData = true;
				break;
			}
		}
		hasFilteredColor = false;
		// For a non-reference both type bytes are the same, so the result is copied.
		if (chunkType != currentType) {
			for (int i = 0; i < typeLength; i++) {
				if (paletteTypes[i] == chunkType) {
					hasFilteredColor = true;
					break;
				}
			}
		} else {
			hasFilteredColor = hasFilterData;
		}
		// A reference to a packed frame carries a flip byte after its type, target number and any
		// override table.
		if (isReference && hasPalette) {
			pos = computeAlphaOverhead(sheetId);
			flipMode = rawData[sheetId][dataOffset + pos] & 0xFF;
		}
	}
	public static int loadPngSprite(InputStream inStream, boolean keepData) {
		int combined = 0;
		byte[] bytes = null;
		short index = 0;
		short length = 0;
		int transparencySize = 0;
		// new slots
		int slot;
		// Returns -1 when every slot holds data.
		if ((slot = findFreeSprite()) < 0) {
			return -1;
		}
		// load compressed dump wrapped in PNG headers
		try {
			// prepare data
			if (spriteReady[slot]) {
				releaseSprite(slot);
			}
			PngSpriteCache.keepData[slot] = keepData;
			// input reader
			DataInputStream dataInputStream = new DataInputStream(inStream);
			// check compatibility
			if ((combined = dataInputStream.readUnsignedByte()) == 0x50) {
				isPng[slot] = true;
			}
			// check palette size
			if ((combined = dataInputStream.readUnsignedByte()) == 0x45) {
				PngSpriteCache.hasExtendedPalette[slot] = true;
			}
			combined = dataInputStream.readUnsignedByte();
			// set main sizes
			frameCounts[slot] = (short) (dataInputStream.readShort() - 1);
			widths[slot] = dataInputStream.readShort();
			heights[slot] = dataInputStream.readShort();
			splitIndex[slot] = (short) (dataInputStream.readShort() - 1);
			frameCounts[slot] -= splitIndex[slot];
			frameSizes[slot] = new short[frameCounts[slot]];
			groupSizes[slot] = new short[splitIndex[slot]];
			if (PngSpriteCache.keepData[slot]) {
				// cache related
				crcCache[slot] = new int[frameCounts[slot]];
			}
			dataInputStream.readShort();
			// standard header
			headerTemplate[slot] = new byte[] { (byte) 0x89, (byte) 'P', (byte) 'N', (byte) 'G', 13, 10, 0x1A, 10, 0x00, 0x00, 0x00, 0x0D, 'I', 'H', 'D', 'R', 0, 0, 0, 0, 0, 0, 0, 0, 0x08, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
			writeInt(widths[slot], headerTemplate[slot], 16);
			writeInt(heights[slot], headerTemplate[slot], 20);
			// crc calc
			writeInt(//
					crc32(headerTemplate[slot], 12, (headerTemplate[slot].length - 12) - 4), //
					headerTemplate[slot], //
					(headerTemplate[slot].length - 4));
			// palette chunk length
			length = dataInputStream.readShort();
			// The size table has two bytes per palette group and per frame, groups first.
			int count = (splitIndex[slot] + frameCounts[slot]) << 1;
			bytes = new byte[count];
			readFully(dataInputStream, 0, -1, bytes);
			int paletteLength = 0;
			int dataLength = 0;
			int currentIndex = 0;
			index = splitIndex[slot];
			int entrySize = 0;
			for (int headIndex = 0; headIndex < count; headIndex = headIndex + 2) {
				// Sizes are unsigned 16-bit; the group and frame totals give the lengths of
				// paletteData and rawData.
				entrySize = bytesToShort(bytes[headIndex], bytes[headIndex + 1]) & 0x0FFFF;
				if (currentIndex < index) {
					groupSizes[slot][currentIndex] = (short) entrySize;
					paletteLength += entrySize;
				} else {
					frameSizes[slot][currentIndex - index] = (short) entrySize;
					dataLength += entrySize;
				}
				currentIndex++;
			}
			combined = dataInputStream.readByte();
			// transparency index
			transparencyIndex[slot] = dataInputStream.readShort();
			// A stored value of -1 means the sheet has no tRNS chunk.
			if (transparencyIndex[slot] != -1) {
				hasTransparency[slot] = true;
				// size(4), type(4), index(1), crc(4)
				transparencySize = 13;
				transparencyData[slot] = new byte[transparencySize];
				transparencyData[slot][0] = (byte) 0;
				transparencyData[slot][1] = (byte) 0;
				transparencyData[slot][2] = (byte) 0;
				transparencyData[slot][3] = (byte) 0x01;
				transparencyData[slot][4] = (byte) 't';
				transparencyData[slot][5] = (byte) 'R';
				transparencyData[slot][6] = (byte) 'N';
				transparencyData[slot][7] = (byte) 'S';
				transparencyData[slot][8] = (byte) transparencyIndex[slot];
				transparencyData[slot][9] = 0;
				transparencyData[slot][10] = 0;
				transparencyData[slot][11] = 0;
				transparencyData[slot][12] = 0;
				// CRC covers the type and the single data byte, bytes 4 to 8.
				writeInt(crc32(transparencyData[slot], 4, transparencySize - 8), transparencyData[slot], transparencyData[slot].length - 4);
			}
			// palette chunk
			spriteData[slot] = new byte[12 + (length - 1)];
			dataInputStream.readByte();
			// chunk size
			writeInt((length - 1), spriteData[slot], 0);
			copyBytes(spriteData[slot], plteType, 4, 0, 0);
			readFully(dataInputStream, 8, length - 1, spriteData[slot]);
			// chunk crc
			writeInt(crc32(spriteData[slot], 4, spriteData[slot].length - 8), spriteData[slot], spriteData[slot].length - 4);
			// Shares the original until tintPalette or selectPalette makes a copy.
			workingData[slot] = spriteData[slot];
			currentPalette[slot] = 0;
			// load components here
			paletteData[slot] = new byte[paletteLength];
			rawData[slot] = new byte[dataLength];
			readFully(dataInputStream, 0, -1, paletteData[slot]);
			readFully(dataInputStream, 0, -1, rawData[slot]);
			inStream.close();
			spriteReady[slot] = true;
		} catch (IOException ex) {
			// Any IO failure reports -1 to the caller.
			spriteReady[slot] = false;
			slot = -1;
		}
		// just in case it was set early.
		releaseCrcTable();
		return slot;
	}
	/**
	 * A bytesToRead of -1 means fill the holder; reading repeats until the count is reached or the
	 * stream ends.
	 */
	private static void readFully(DataInputStream dataInputStream, int offset, int bytesToRead, byte[] holder) {
		int realRead = 0;
		int lastRead = 0;
		if (bytesToRead == -1) {
			bytesToRead = holder.length;
		}
		try {
			do {
				realRead = dataInputStream.read(holder, offset + lastRead, bytesToRead - lastRead);
				lastRead += realRead;
			} while (realRead != -1 && lastRead < bytesToRead);
		} catch (Exception exception) {
			// a failed read leaves the rest unfilled
		}

	}
	/**
	 * Reflected CRC-32 table with polynomial 0xEDB88320, the CRC used by PNG chunks.
	 */
	private static void buildCrcTable() {
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			crcTable[n] = c;
		}
		crcTableReady = true;
	}
	/**
	 * The table is rebuilt by the next crc32 call.
	 */
	private static void releaseCrcTable() {
		if (crcTableReady) {
			crcTable = null;
			crcTableReady = false;
			System.gc();
		}
	}
	/**
	 * Big-endian bytes, the order PNG uses for chunk lengths and checksums.
	 */
	private static byte[] intToBytes(int toConvert) {
		return new byte[] { //
		(byte) ((toConvert >>> 24) & 0xff), //
		(byte) ((toConvert >>> 16) & 0xff), //
		(byte) ((toConvert >>> 8) & 0xff), //
		(byte) ((toConvert & 0xff)) //
		};
	}
	/**
	 * Standard CRC-32: start at all ones, one table step per byte, final inversion; callers pass
	 * the chunk type and data range.
	 */
	private static int crc32(byte[] buffer, int offset, int length) {
		if (!crcTableReady) {
			buildCrcTable();
		}
		int crc = 0xFFFFFFFF;

		for (length--; length >= 0; length--) {
			crc = crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ (crc >>> 8);
		}
		return crc ^ 0xFFFFFFFF;
	}
	/**
	 * A length of 0 means the whole source; the returned count lets callers advance their write
	 * position.
	 */
	private static int copyBytes(byte[] dest, byte[] src, int destPos, int srcPos, int length) {
		if (length == 0) {
			length = src.length;
		}
		System.arraycopy(src, srcPos, dest, destPos, length);
		return length;
	}
	/**
	 * Big-endian write of four bytes at pos, used for chunk lengths, sizes and CRCs.
	 */
	private static void writeInt(int val, byte[] dest, int pos) {
		dest[pos++] = (byte) ((val >> 24) & 0xFF); // Most significant byte
		dest[pos++] = (byte) ((val >> 16) & 0xFF);
		dest[pos++] = (byte) ((val >> 8) & 0xFF);
		dest[pos] = (byte) (val & 0xFF);
	}
	/**
	 * Example: with frame sizes 40 and 25, frame 2 starts at 65.
	 */
	private static int sumFrameSizes(int sheetId, int frameNumber) {
		int offset = 0;
		for (int i = 0; i < frameNumber; i++) {
			offset += (frameSizes[sheetId][i] & 0x0FFFF);
		}
		return offset;
	}
	/**
	 * Packed frames: one filter byte per row, plus 11 for the 2-byte zlib header, 5-byte stored
	 * block header and 4-byte Adler-32. Example: 16x8 gives 128 + 8 + 11 = 147 IDAT bytes, plus
	 * estimatedSize.
	 */
	private static final int computeChunkSize(int sheetId) {
		if (hasPalette) {
			// rows with filter byte + zlib/stored block overhead
			return frameWidth * frameHeight + frameHeight + 11 + estimatedSize;
		}
		// stored frame size without its overhead
		int paletteSize = frameSizes[sheetId][frameNumber] & 0x0FFFF;
		// Compressed frames reuse the record's bytes after its header, plus the zlib header bytes
		// written before them, minus headerSkip.
		return (paletteSize - computePaletteOverhead(sheetId)) + estimatedSize + pixelStride - headerSkip;
	}
	/**
	 * IDAT data length alone, written as the chunk length and used as the CRC extent.
	 */
	private static final int computeDataSize(int sheetId) {
		return computeChunkSize(sheetId) - estimatedSize;
	}
	/**
	 * Counts the bytes before pixel data in the resolved record. Example: a sized offset record
	 * takes 1 + 2 + 2 = 5 bytes, or 1 + 4 + 4 = 9 with 16-bit sizes, plus any override table.
	 */
	private static int computePaletteOverhead(int sheetId) {
		// type byte
		int overhead = 1;
		if (hasSubChunks) {
			overhead += //j,k,l,m
			(2 + paletteSkip);
			if (hasAlphaData) {
				overhead += //p,q
				(2 + paletteSkip);
			}
		}
		if (hasFilteredColor) {
			overhead += computeCodeLength(sheetId, frameStart + overhead);
		}
		return overhead;
	}
	/**
	 * Type byte and 2-byte target number, plus the referencing record's override table when
	 * present.
	 */
	private static int computeAlphaOverhead(int sheetId) {
		int overhead = 3;
		if (hasFilterData) {
			overhead += computeCodeLength(sheetId, dataOffset + overhead);

		}
		return overhead;
	}
	/**
	 * Override table length: a count byte holding entries minus one, then 4 bytes per entry.
	 * Example: a count byte of 2 means 3 entries and 3 * 4 + 1 = 13 bytes.
	 */
	private static int computeCodeLength(int sheetId, int startingIndex) {
		int len = 0;
		len = (rawData[sheetId][startingIndex] & 0x0FF) + 1;
		len = (len << 2) + 1;
		return len;
	}
	/**
	 * Scratch values for tintPalette's current palette entry.
	 */
	public static int tintRed;
	public static int tintGreen;
	public static int tintBlue;
	/**
	 * Scales each palette entry by intensity percent from the original palette and optionally
	 * greys it by averaging. Example: 200 at 150 becomes 300 and is clamped to 255. currentPalette
	 * becomes -1, so selectPalette with 0 restores the original.
	 */
	public static void tintPalette(int spriteId, int intensity, boolean flatten) {
		int i;
		currentPalette[spriteId] = -1;
		// dereference
		workingData[spriteId] = null;
		// reset
		workingData[spriteId] = new byte[spriteData[spriteId].length];
		copyBytes(workingData[spriteId], spriteData[spriteId], 0, 0, 0);
		// Entry count excludes the 12 bytes of length, type and CRC; p starts after length and
		// type.
		int size = ((workingData[spriteId].length - 12) / 3);
		int p = 8;
		for (i = 0; i < size; i++) {
			tintRed = workingData[spriteId][p + 0] & 0x0FF;
			tintGreen = workingData[spriteId][p + 1] & 0x0FF;
			tintBlue = workingData[spriteId][p + 2] & 0x0FF;
			// tint it
			tintRed = (tintRed * intensity) / 100;
			tintGreen = (tintGreen * intensity) / 100;
			tintBlue = (tintBlue * intensity) / 100;
			// grayscale it
			if (flatten) {
				tintRed = (tintRed + tintBlue + tintGreen) / 3;
				tintGreen = tintRed;
				tintBlue = tintRed;
			}
			// handle overflow
			if (tintRed > 0xFF) {
				tintRed = 0xFF;
			}
			if (tintGreen > 0xFF) {
				tintGreen = 0xFF;
			}
			if (tintBlue > 0xFF) {
				tintBlue = 0xFF;
			}
			workingData[spriteId][p + 0] = (byte) tintRed;
			workingData[spriteId][p + 1] = (byte) tintGreen;
			workingData[spriteId][p + 2] = (byte) tintBlue;
			p += 3;
		} //for
		// The CRC is recomputed over type and data so the altered chunk stays valid PNG.
		writeInt(crc32(workingData[spriteId], 4, spriteData[spriteId].length - 8), workingData[spriteId], workingData[spriteId].length - 4);
		releaseCrcTable();
	}
	/**
	 * Palette 0 restores the original chunk; palette n copies the original and applies override
	 * group n - 1 from paletteData, so any tint is discarded.
	 */
	public static void selectPalette(int spriteId, int frameId) {
		int paletteIndex = 0;
		if (frameId == 0) {
			if (currentPalette[spriteId] != 0) {
				// dereference
				workingData[spriteId] = null;
				// back to the original palette
				workingData[spriteId] = spriteData[spriteId];
				currentPalette[spriteId] = (short) frameId;
			}
			return;
		}
		if (currentPalette[spriteId] != frameId) {
			// Switches only when the current palette number is at most splitIndex, which includes
			// the -1 left by tintPalette.
			if (currentPalette[spriteId] <= splitIndex[spriteId]) {
				currentPalette[spriteId] = (short) frameId;
				// offset RGB triplets and adjust size
				paletteIndex = 1;
				frameId--;
				// size index
				for (int palette = 0; palette < frameId; palette++) {
					// Groups are packed back to back, so the start is found by adding the sizes of
					// the groups before it.
					paletteIndex += (groupSizes[spriteId][palette]);
				}
				int entryCount = (paletteData[spriteId][paletteIndex] & 0x0FF) + 1;
				// dereference
				workingData[spriteId] = null;
				// reserve new RGB space
				workingData[spriteId] = new byte[spriteData[spriteId].length];
				copyBytes(workingData[spriteId], spriteData[spriteId], 0, 0, 0);
				// update limits
				paletteIndex++;
				for (int entry = 0; entry < entryCount; entry++) {
					int rgb = (paletteData[spriteId][paletteIndex] & 0x0FF);
					// Each entry is a palette index then R, G, B; index * 3 after the 8-byte chunk
					// head locates the triplet.
					copyBytes(workingData[spriteId], paletteData[spriteId], 8 + ((rgb << 2) - rgb),
					// tightfit
					paletteIndex + 1, 3);
					paletteIndex += 4;
				}
				writeInt(crc32(workingData[spriteId], 4, spriteData[spriteId].length - 8), workingData[spriteId], workingData[spriteId].length - 4);
				releaseCrcTable();
			}
		}
	}
	/**
	 * Writes header, PLTE, optional tRNS, then IDAT length, type and data, and finally the IDAT
	 * CRC. Compressed frames copy stored deflate data behind a zlib header; packed frames are
	 * unpacked to 8-bit indices and written as a stored deflate block.
	 */
	private static void writeImageData(int animId, byte[] writeInto, int frameIndex) {
		int pixelIndex = 0;
		int value = 0;
		int bits = 0;
		int indexSplit = 0;
		byte pixelValue = 0;
		// Header
		byte[] header = buildHeader(animId);
		int top = copyBytes(writeInto, header, 0, 0, 0);
		byte[] paletteChunk = buildPaletteChunk(animId);
		copyBytes(writeInto, paletteChunk, top, 0, 0);
		// The palette chunk always has the length of spriteData, so the write position advances by
		// that.
		top += spriteData[animId].length;
		int indexIndex = computePaletteOverhead(animId);
		int dataLength = computeDataSize(animId);
		if (hasTransparency[animId]) {
			// tRNS chunk
			top += copyBytes(writeInto, transparencyData[animId], top, 0, 0);
		}
		// start of the chunk type, where the CRC begins
		int startCRC = 0;
		int startPos = 0;
		// Compressed path: the zlib header is written first and the record's data is copied after
		// pixelStride bytes.
		if (!hasPalette) {
			top += copyBytes(writeInto, intToBytes(dataLength), top, 0, 0);
			startCRC = top;
			top += copyBytes(writeInto, idatType, top, 0, 0);
			writeInto[top + 0] = (byte) 0x78;
			writeInto[top + 1] = (byte) 0xDA;
			startPos = top;
			copyBytes(writeInto, rawData[animId], startPos + pixelStride, frameStart + indexIndex, //
				dataLength - pixelStride + headerSkip);
		} else {
			byte[] pIndex = null;
			// Packed record: bit depth byte, map length byte, map bytes, then packed pixel
			// indices.
			indexIndex += 2;
			byte bitDepth = rawData[animId][frameStart + indexIndex - 2];
			int paletteLength = (rawData[animId][frameStart + indexIndex - 1]) & 0x0FF;
			indexIndex += paletteLength;
			pixelIndex = 0;
			startPos = top;
			int rgbaIndex = frameStart + indexIndex;
			int srcLen = frameWidth * frameHeight;
			// An empty map means identity for depths below 8; at depth 8 the raw bytes are used as
			// palette indices directly.
			if (paletteLength == 0) {
				if (bitDepth != 8) {
					pIndex = new byte[1 << bitDepth];
					for (int pi = 0; pi < pIndex.length; pi++) {
						pIndex[pi] = (byte) pi;
					}
				}
			} else {
				pIndex = new byte[paletteLength];
				System.arraycopy(rawData[animId], frameStart + indexIndex - paletteLength, pIndex, 0, pIndex.length);
			}
			// 8 spare bytes absorb a last source byte that unpacks past width * height, such as
			// 1-bit frames whose pixel count is not a multiple of 8.
			byte[] colorValues = new byte[srcLen + 8];
			// unpack pixel indices
			switch (bitDepth) {
				case 1:
					while (pixelIndex < srcLen) {
						// Pixels are taken from the most significant bits first.
						pixelValue = (byte) ((rawData[animId][rgbaIndex] >> 7) & 0x01);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) ((rawData[animId][rgbaIndex] >> 6) & 0x01);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) ((rawData[animId][rgbaIndex] >> 5) & 0x01);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) ((rawData[animId][rgbaIndex] >> 4) & 0x01);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) ((rawData[animId][rgbaIndex] >> 3) & 0x01);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) ((rawData[animId][rgbaIndex] >> 2) & 0x01);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) ((rawData[animId][rgbaIndex] >> 1) & 0x01);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) ((rawData[animId][rgbaIndex]) & 0x01);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						rgbaIndex++;
					}
					break;
				case 2:
					while (pixelIndex < srcLen) {
						pixelValue = (byte) ((rawData[animId][rgbaIndex] >> 6) & 0x03);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) ((rawData[animId][rgbaIndex] >> 4) & 0x03);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) ((rawData[animId][rgbaIndex] >> 2) & 0x03);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) ((rawData[animId][rgbaIndex]) & 0x03);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						rgbaIndex++;
					}
					break;
				case 4:
					while (pixelIndex < srcLen) {
						pixelValue = (byte) ((rawData[animId][rgbaIndex] >> 4) & 0x0F);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) ((rawData[animId][rgbaIndex]) & 0x0F);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						rgbaIndex++;
					}
					break;
				case 6:
					while (pixelIndex < srcLen) {
						// Depth 6 packs 4 pixels into 3 bytes, read as one 24-bit value.
						bits = (((rawData[animId][rgbaIndex] & 0x0FF) << 16) | ((rawData[animId][rgbaIndex + 1] & 0x0FF) << 8) | (rawData[animId][rgbaIndex + 2] & 0x0FF));
						pixelValue = (byte) ((bits >> 18) & 0x3F);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) ((bits >> 12) & 0x3F);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) ((bits >> 6) & 0x3F);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						pixelValue = (byte) (bits & 0x3F);
						colorValues[pixelIndex++] = pIndex[pixelValue];
						rgbaIndex += 3;
					}
					break;
				case 8:
					while (pixelIndex < srcLen) {
						colorValues[pixelIndex++] = (byte) (rawData[animId][rgbaIndex++] & 0x0FF);
					}
					break;
				default:
					break;
			}
			// raw scanline bytes, one filter byte per row
			int rawSize = frameWidth * frameHeight + frameHeight;
			top += copyBytes(writeInto, intToBytes(rawSize + 11), top, 0, 0);
			startCRC = top;
			top += copyBytes(writeInto, idatType, top, 0, 0);
			value = 0;
			rgbaIndex = 0;
			// zlib header and stored block header
			writeInto[top + value++] = (byte) 0x78;
			writeInto[top + value++] = (byte) 0xDA;
			writeInto[top + value++] = (byte) 0x01;
			writeInto[top + value++] = (byte) rawSize;
			writeInto[top + value++] = (byte) (rawSize >>> 8);
			writeInto[top + value++] = (byte) ~rawSize;
			writeInto[top + value++] = (byte) (~rawSize >>> 8);
			startPos = top + value;
			pixelIndex = 0;
			// Image data
			switch (flipMode) {
				case 0:
					// no flip
					for (int y = 0; y < frameHeight; y++) {
						// Filter type 0 (None) starts each row, so the pixel bytes are used as
						// they are.
						writeInto[top + value++] = (byte) 0;
						System.arraycopy(colorValues, y * frameWidth, writeInto, top + value, frameWidth);
						value += frameWidth;
					}
					break;
				case 64:
					// vertical
					for (int y = 0; y < frameHeight; y++) {
						writeInto[top + value++] = (byte) 0;
						System.arraycopy(colorValues, ((frameHeight - y - 1) * frameWidth), writeInto, top + value, frameWidth);
						value += frameWidth;
					}
					break;
				case 128:
					// horizontal
					for (int y = 0; y < frameHeight; y++) {
						// Horizontal flip reads each source row from its end.
						indexSplit = ((y + 1) * frameWidth);
						writeInto[top + value++] = (byte) 0;
						for (int x = 0; x < frameWidth; x++) {
							indexSplit--;
							writeInto[top + value++] = colorValues[indexSplit];
						}
					}
					break;
				case 32:
					// vertical + horizontal
					for (int y = 0; y < frameHeight; y++) {
						// Both flips read rows from the bottom up, each from its end.
						indexSplit = ((frameHeight - (y)) * (frameWidth));
						writeInto[top + value++] = (byte) 0;
						for (int x = 0; x < frameWidth; x++) {
							indexSplit--;
							writeInto[top + value++] = colorValues[indexSplit];
						}
					}
					break;
				default:
					break;
			}
			bytesAllocated += colorValues.length;
			if (pIndex != null) {
				bytesAllocated += pIndex.length;
			}
			// Checksum
			copyBytes(writeInto, intToBytes((int) adler32Update(1L, writeInto, startPos, rawSize)), top + value, 0, 0);
		}
		// CRC covers the IDAT type and data; with keepData it is cached per frame, and a cached 0
		// counts as not yet computed.
		if (isPng[animId] || hasPalette) {
			int crc = 0;
			if (keepData[animId]) {
				if (crcCache[animId][frameIndex] != 0) {
					crc = crcCache[animId][frameIndex];
				} else {
					crc = crc32(writeInto, startCRC, dataLength + 4);
					crcCache[animId][frameIndex] = crc;
				}
			} else {
				crc = crc32(writeInto, startCRC, dataLength + 4);
			}
			// top is just past the type field, so top + dataLength is the end of the data.
			writeInt(crc, writeInto, top + dataLength);
		}
	}
	/**
	 * Frames with their own size get a patched IHDR copy with a fresh CRC; others share the sheet
	 * template.
	 */
	private static byte[] buildHeader(int animId) {
		byte[] newData = null;
		if (!hasSubChunks) {
			return headerTemplate[animId];
		}
		newData = new byte[headerTemplate[animId].length];
		copyBytes(newData, headerTemplate[animId], 0, 0, 0);
		writeInt(frameWidth, newData, 16);
		writeInt(frameHeight, newData, 20);
		writeInt(crc32(newData, 12, (newData.length - 12) - 4), newData, (newData.length - 4));
		return newData;
	}
	/**
	 * Overrides come from the requesting record, after its type byte and either a reference number
	 * or size and offset fields. They are applied on top of workingData, so a tint or selected
	 * palette stays beneath them.
	 */
	private static byte[] buildPaletteChunk(int animId) {
		byte[] data = null;
		if (!hasFilterData) {
			return workingData[animId];
		}
		int indexSplit = dataOffset + 1;
		// sub-chunk offset
		if (isReference) {
			indexSplit += 2;
		} else if (hasSubChunks) {
			indexSplit += (2 + paletteSkip);
			if (hasAlphaData) {
				indexSplit += (2 + paletteSkip);
			}
		}
		// size index
		int index = (rawData[animId][indexSplit] & 0x0FF) + 1;
		indexSplit++;
		// sprite post-process from palette
		data = new byte[spriteData[animId].length];
		copyBytes(data, workingData[animId], 0, 0, 0);
		// update limits
		int indexDest = 0;
		for (int i = 0; i < index; i++) {
			indexDest = (rawData[animId][indexSplit] & 0x0FF);
			copyBytes(data, rawData[animId], 8 + ((indexDest << 2) - indexDest), indexSplit + 1, 3);
			// tightfit
			indexSplit += 4;
		}
		writeInt(crc32(data, 4, spriteData[animId].length - 8), data, data.length - 4);
		return data;
	}
	/*
	 *  |isSpriteReady| checks a loaded sprite and sets up the
	 *  size parameters for building its frames
	 */
	private static boolean isSpriteReady(int sheetId) {
		// Sets the per-sheet scratch values that frame sizing reads; false stops a build on a
		// sheet not loaded.
		if (!spriteReady[sheetId]) {
			return false;
		}
		int transparencySize = 0;
		if (hasTransparency[sheetId]) {
			transparencySize = 13;
		}
		headerSkip = (byte) (isPng[sheetId] ? 0 : 4);
		paletteSkip = (byte) (hasExtendedPalette[sheetId] ? 2 : 0);
		// estimatedSize is derived here from the per-sheet flags.
		estimatedSize = 45 + transparencySize + spriteData[sheetId].length + 12;
		bytesAllocated = 0;
		return true;
	}
	/**
	 * Big-endian pair; example 0x01, 0x2C gives 300, and values above 32767 come out negative, so
	 * callers mask with 0xFFFF where sizes are unsigned.
	 */
	private static short bytesToShort(byte hi, byte lo) {
		return (short) (((hi & 0x0FF) << 8) | (lo & 0x0FF));
	}
	/**
	 * |adler32Update| continues an Adler-32 checksum given in |adler|
	 * over |count| bytes of |src| starting at |offset|.
	 */
	private static final long adler32Update(long adler, //
		byte[] src, //
		int offset, //
		int count) {
		// Standard Adler-32: a sums the bytes, b sums the running a, both modulo 65521, packed as
		// b in the high and a in the low 16 bits.
		long a = adler & 0x0ffff;
		long b = (adler >> 16) & 0x0ffff;
		while (count-- > 0) {
			a += src[offset++] & 0x0FF;
			b += a;
			a %= 65521;
			b %= 65521;
		}
		return ((b & 0x0FFFFL) << 16) | ((a & 0x0FFFFL));
	}
	/**
	 * Call after a batch of builds so the CRC table and allocation count do not linger.
	 */
	public static void flushCache() {
		// reset cache count
		bytesAllocated = 0;
		// dispose cached crc for smallest footprint possible
		if (!crcTableReady) {
			System.gc();
		} else {
			releaseCrcTable();
		}
	}
	/**
	 * The leading slash resolves the name from the root of the application's resources; any
	 * failure returns null.
	 */
	public static Image loadImage(String filename) {
		Image objImageLoaded = null;
		try {
			// Load the file as an Image
			objImageLoaded = Image.createImage("/" + filename);
		} catch (Exception e) {
			// a missing resource yields null
		}
		return objImageLoaded;
	}
}
