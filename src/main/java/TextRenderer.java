import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 *  |TextRenderer| strings, bitmap fonts, menus and text panels.
 *  String block: count (2 bytes, high first), then each string as
 *  DataOutputStream.writeUTF writes it (UTF-8); '\n' breaks a line.
 *  Font descriptor: one writeUTF string, the characters of the font in
 *  glyph order; glyph i is frame i of the font sheet, every glyph of the
 *  sheet's size. A character the font lacks (space) only advances.
 *  Panel frame set: the box of group s is the text area of panel style s
 *  (|selectedRow|); sequence |groupBase| + s * 3 is the panel, with
 *  |groupBase| 0 while it opens, 1 while more pages follow, 2 on the last
 *  page; frame 1 of each is the whole panel.
 */
public final class TextRenderer {

	// string blocks
	private static int[] blockIds;
	/**
	 * Parallel to blockIds; a slot whose id is -1 is free and holds no strings.
	 */
	private static String[][] blocks;

	// fonts, by frame-set slot
	public static int bankIndex;
	public static int[] rowHeights;
	public static int[][] bounds;
	private static String[] bankChars;
	private static int[] charSpacings;

	// colours
	public static int colorText;
	public static int colorHighlight;
	public static int colorShadow;
	public static int colorDim;
	public static int colorBack;

	// taken from the row height to give the line pitch
	public static int scrollY;

	// menu
	public static int screenType;
	public static byte cursorDefault;
	public static boolean drawReady;
	public static boolean lineEnabled = true;
	public static boolean hideLine;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelPad;
	public static int rowPitch;
	public static int titleFont;
	private static int panelHeight;
	private static int menuX;
	private static int itemSpacing;
	private static int itemBank;
	private static int style;
	private static boolean wrapCursor;
	private static boolean boxed;
	private static boolean shadow;
	private static boolean changed;
	private static boolean selectPending;
	private static Image panelImage;
	private static String title;
	private static String[] items;
	private static String[][] subTexts;
	private static byte[] itemFlags;
	private static byte[] optionFlags;
	private static byte[] optionIds;

	// text panel
	public static int revealRate;
	public static int selectedRow;
	public static int rowFirst;
	public static int rowStep;
	public static int groupBase;
	public static boolean dirty;
	private static int panelBank = -1;
	private static Sprite panel;
	private static String[] lines;
	private static int shown;
	private static boolean newPage;
	private static int firstRow;

	/*
	 *  |loadStrings| allocates the string block slots and the font tables
	 *  @param  blockCount  int  string blocks held at once
	 */
	public static void loadStrings(int blockCount) {
		// Every slot starts at -1 so that findBlock(-1) finds a free one.
		blockIds = new int[blockCount];
		blocks = new String[blockCount][];
		for (int i = 0; i < blockCount; i++) {
			blockIds[i] = -1;
		}
		// The font tables are indexed by frame-set slot, so PngSpriteCache.frameCapacity must be
		// set before this call.
		rowHeights = new int[PngSpriteCache.frameCapacity];
		bounds = new int[PngSpriteCache.frameCapacity][];
		bankChars = new String[PngSpriteCache.frameCapacity];
		charSpacings = new int[PngSpriteCache.frameCapacity];
	}

	private static int findBlock(int block) {
		for (int i = 0; i < blockIds.length; i++) {
			if (blockIds[i] == block) {
				return i;
			}
		}
		return -1;
	}

	public static void loadBlock(int block, byte[] data) {
		// Loading a block id that is already held replaces its strings in the same slot; otherwise
		// the first free slot is taken.
		int slot = findBlock(block);
		if (slot < 0) {
			slot = findBlock(-1);
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			String[] strings = new String[in.readUnsignedShort()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = in.readUTF();
			}
			// The slot is filled only after every string has been read, so a block that is cut
			// short leaves the slot as it was.
			blocks[slot] = strings;
			blockIds[slot] = block;
		} catch (IOException e) {
			// a broken block is not loaded
		}
	}

	public static String getString(int block, int index) {
		// For a block that is not loaded, findBlock gives -1 and the lookup throws
		// ArrayIndexOutOfBoundsException.
		return blocks[findBlock(block)][index];
	}

	/*
	 *  |freeBlock| frees a string block that is no longer needed
	 */
	public static void freeBlock(int block) {
		int slot = findBlock(block);
		if (slot >= 0) {
			blockIds[slot] = -1;
			blocks[slot] = null;
		}
	}

	/*
	 *  |loadBank| makes a font of a loaded sheet
	 *  @param  sheetId      int  sheet from PngSpriteCache.loadPngSprite
	 *  @param  descriptor   obj  font descriptor
	 *  @param  lineSpacing  int  added to the glyph height for the row height
	 *  @param  charSpacing  int  added to the glyph width for the advance
	 *  @return int          the font's frame-set slot, -1 on failure
	 */
	public static int loadBank(int sheetId, InputStream descriptor, int lineSpacing, int charSpacing) {
		String chars;
		try {
			// The descriptor is read before the frame set is made, so a broken descriptor takes no
			// slot.
			chars = new DataInputStream(descriptor).readUTF();
		} catch (IOException e) {
			return -1;
		}
		int bank = PngSpriteCache.loadFrameSet(sheetId, true, false, null);
		if (bank >= 0) {
			bankChars[bank] = chars;
			charSpacings[bank] = charSpacing;
			bounds[bank] = new int[] { PngSpriteCache.widths[sheetId], PngSpriteCache.heights[sheetId] };
			// For example, 8-pixel glyphs with lineSpacing -1 give a row height of 7.
			rowHeights[bank] = bounds[bank][1] + lineSpacing;
		}
		return bank;
	}

	/*
	 *  |rebuildBank| builds the glyph images of a font again
	 */
	public static void rebuildBank(int bank) {
		PngSpriteCache.prepareFrames(bank, false);
	}

	/*
	 *  |releaseBank| releases a font: its images only, or all of it
	 */
	public static void releaseBank(int bank, boolean imagesOnly) {
		PngSpriteCache.releaseFrame(bank, imagesOnly);
		if (!imagesOnly) {
			// Releasing only the images keeps the characters, so rebuildBank can make the glyphs
			// again later.
			bankChars[bank] = null;
		}
	}

	/*
	 *  |drawText| draws with the font in |bankIndex|
	 *  @param  anchor     int  Graphics.HCENTER, Graphics.RIGHT, else left
	 *  @param  charCount  int  characters drawn, -1 for all
	 */
	public static void drawText(String text, int x, int y, Graphics g, int anchor, int charCount) {
		// Width without the trailing spacing. For example, five glyphs 5 wide with spacing 1
		// measure 29, so a centred text starts 14 pixels left of x.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= measureText(text, false) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= measureText(text, false);
		}
		if (charCount < 0 || charCount > text.length()) {
			charCount = text.length();
		}
		// Every character advances by the same amount, including characters the font lacks.
		int advance = bounds[bankIndex][0] + charSpacings[bankIndex];
		for (int i = 0; i < charCount; i++) {
			// The glyph index is the character's position in the descriptor string; -1 leaves a
			// blank advance.
			int glyph = bankChars[bankIndex].indexOf(text.charAt(i));
			if (glyph >= 0) {
				PngSpriteCache.drawSprite(bankIndex, glyph, x, y, g);
			}
			x += advance;
		}
	}

	public static int measureText(String text, boolean withLastSpacing) {
		int width = text.length() * (bounds[bankIndex][0] + charSpacings[bankIndex]);
		// For example, "ABC" with glyph width 5 and spacing 1 measures 18 with the last spacing
		// and 17 without; an empty text gives 0.
		return withLastSpacing || text.length() == 0 ? width : width - charSpacings[bankIndex];
	}

	public static void drawDigits(String digits, int x, int y, boolean alignRight, Graphics g) {
		drawText(digits, x, y, g, alignRight ? Graphics.RIGHT : Graphics.LEFT, -1);
	}

	/*
	 *  |layoutMenu| lays out a menu; rows with a flag are selectable, rows
	 *  with sub texts change them with left/right
	 *  @param  type         int   menu id, handed to GameScreen.handleCommand through |screenType|
	 *  @param  width        int   panel width, 0 to fit the rows
	 *  @param  cursorRow    int   row the cursor starts on
	 *  @param  padding      int   space inside the panel
	 *  @param  image        obj   drawn at the panel's corner, if any
	 *  @param  layoutStyle  int   1: cursor bar; 0x80: rows left in a column
	 *                             of width |layoutStyle| >> 8, else centred
	 */
	public static void layoutMenu(int type, int centerX, int centerY, int width, int cursorRow, boolean box, int spacing,
			String[] texts, String[][] subs, byte[] flags, byte[] options, byte[] ids,
			int padding, Image image, String titleText, boolean wrap, boolean withShadow, boolean noLine,
			int bank, int titleBank, int layoutStyle) {
		screenType = type;
		items = texts;
		subTexts = subs;
		itemFlags = flags;
		optionFlags = options;
		optionIds = ids;
		title = titleText;
		boxed = box;
		shadow = withShadow;
		wrapCursor = wrap;
		hideLine = noLine;
		panelImage = image;
		itemSpacing = spacing;
		itemBank = bank;
		titleFont = titleBank;
		style = layoutStyle;
		panelPad = padding;
		menuX = centerX;
		// For example, row height 10, scrollY 2 and spacing 3 give a pitch of 11.
		rowPitch = rowHeights[bank] - scrollY + spacing;
		// Each width is measured with its own font, then the caller's font is put back.
		int savedBank = bankIndex;
		bankIndex = titleBank;
		int contentWidth = title == null ? 0 : measureText(title, false);
		bankIndex = bank;
		for (int i = 0; i < items.length; i++) {
			contentWidth = Math.max(contentWidth, measureText(rowText(i), false));
		}
		bankIndex = savedBank;
		// For example, with width 0, a widest row of 60 and padding 4 the panel is 68 wide.
		panelWidth = width > 0 ? width : contentWidth + 2 * padding;
		panelHeight = 2 * padding + titleHeight() + spacing + items.length * rowPitch;
		panelX = centerX - panelWidth / 2;
		panelY = centerY - panelHeight / 2;
		cursorDefault = (byte) cursorRow;
		// cursorRow must be a valid row. If that row has no flag, the cursor moves down to the
		// next flagged row.
		if (selectable() && itemFlags[cursorDefault] == 0) {
			moveCursor(1);
		}
		selectPending = false;
		lineEnabled = true;
		drawReady = true;
	}

	private static int titleHeight() {
		return title == null ? 0 : bounds[titleFont][1];
	}

	private static String rowText(int row) {
		if (subTexts != null && subTexts[row] != null) {
			// optionFlags[row] is the index of the chosen sub text, shown as "Item <Option>".
			return new StringBuffer().append(items[row]).append(" <").append(subTexts[row][optionFlags[row]]).append(">").toString();
		}
		return items[row];
	}

	private static boolean selectable() {
		for (int i = 0; i < items.length; i++) {
			if (itemFlags[i] != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Callers check selectable() first: with wrapping on and no flagged row, this loop would not
	 * end.
	 */
	private static void moveCursor(int step) {
		int row = cursorDefault;
		do {
			row += step;
			if (row < 0 || row >= items.length) {
				// Without wrapping, the cursor stays where it is at either end.
				if (!wrapCursor) {
					return;
				}
				row = row < 0 ? items.length - 1 : 0;
			}
		} while (itemFlags[row] == 0);
		cursorDefault = (byte) row;
	}

	/*
	 *  |beginFrame| takes the key pressed for the open menu
	 */
	public static void beginFrame() {
		int action = GameScreen.gameAction;
		int key = GameScreen.lastKeyCode;
		if (action == 0 && key == 0) {
			return;
		}
		// The key is cleared once taken, so each press counts only once.
		GameScreen.gameAction = 0;
		GameScreen.lastKeyCode = 0;
		changed = true;
		// A menu with no selectable row closes on any key.
		if (!selectable()) {
			selectPending = true;
			return;
		}
		boolean hasOptions = subTexts != null && subTexts[cursorDefault] != null;
		if (action == Canvas.UP || action == Canvas.DOWN) {
			moveCursor(action == Canvas.UP ? -1 : 1);
		} else if (hasOptions && (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE || key == Canvas.KEY_NUM5)) {
			int count = subTexts[cursorDefault].length;
			// LEFT adds count - 1, which steps back once modulo count; for example, with 3
			// options, 0 goes to 2. The other keys step forward.
			optionFlags[cursorDefault] = (byte) ((optionFlags[cursorDefault] + (action == Canvas.LEFT ? count - 1 : 1)) % count);
			GameScreen.handleCommand(optionIds[cursorDefault], optionFlags[cursorDefault]);
		} else if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
			selectPending = true;
		}
	}

	/*
	 *  |drawFrame| draws the open menu, all of it when |drawReady| or after a key
	 *  @return bool  true when the menu closes; GameScreen.state is then the chosen option id, unless it is -1
	 */
	public static boolean drawFrame(Graphics g) {
		// Setting lineEnabled false holds a close back for this frame only: it is reset to true
		// here, and the pending select is dropped.
		boolean close = selectPending && lineEnabled;
		selectPending = false;
		lineEnabled = true;
		if (drawReady || changed) {
			drawReady = false;
			changed = false;
			drawMenu(g);
		}
		if (!close) {
			return false;
		}
		// A menu with no selectable row, or an option id of -1, closes without changing
		// GameScreen.state.
		if (selectable() && optionIds[cursorDefault] != -1) {
			GameScreen.state = optionIds[cursorDefault];
		}
		return true;
	}

	private static void drawMenu(Graphics g) {
		if (boxed) {
			if (shadow) {
				g.setColor(colorShadow);
				// The shadow is drawn first, 3 pixels down and to the right, so the panel covers
				// all of it except the offset edge.
				g.fillRect(panelX + 3, panelY + 3, panelWidth, panelHeight);
			}
			g.setColor(colorDim);
			g.fillRect(panelX, panelY, panelWidth, panelHeight);
			g.setColor(colorBack);
			// drawRect covers width + 1 pixels, hence the -1.
			g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
			if (panelImage != null) {
				g.drawImage(panelImage, panelX, panelY, Graphics.LEFT | Graphics.TOP);
			}
		}
		int savedBank = bankIndex;
		if (title != null) {
			g.setColor(colorText);
			// The title band reaches one pixel above and one pixel below the title glyphs.
			g.fillRect(panelX + 1, panelY + panelPad - 1, panelWidth - 2, titleHeight() + 2);
			bankIndex = titleFont;
			drawText(title, menuX, panelY + panelPad, g, Graphics.HCENTER, -1);
		}
		bankIndex = itemBank;
		// For example, style 0x6481 gives a column of width 100 starting at menuX - 50, with a
		// cursor bar.
		int rowX = (style & 0x80) != 0 ? menuX - (style >> 8) / 2 : menuX;
		for (int i = 0; i < items.length; i++) {
			int y = panelY + panelPad + titleHeight() + itemSpacing + i * rowPitch;
			if ((style & 1) != 0 && itemFlags[i] != 0 && i == cursorDefault) {
				g.setColor(colorHighlight);
				// The bar reaches half the row spacing above the row and is one pitch tall.
				g.fillRect(panelX + panelPad / 2, y - itemSpacing / 2 - 1, panelWidth - panelPad, rowPitch);
				g.setColor(colorBack);
				g.drawRect(panelX + panelPad / 2, y - itemSpacing / 2 - 1, panelWidth - panelPad - 1, rowPitch - 1);
			}
			drawText(rowText(i), rowX, y, g, (style & 0x80) != 0 ? Graphics.LEFT : Graphics.HCENTER, -1);
		}
		bankIndex = savedBank;
	}

	/*
	 *  |setBank| names the panel frame set of the text panel
	 */
	public static void setBank(int frameSet) {
		panelBank = frameSet;
		PngSpriteCache.prepareFrames(frameSet, true);
	}

	/*
	 *  |showText| starts a text in the panel, wrapped to the text area of |selectedRow|
	 */
	public static void showText(String text) {
		// The third box value is read unsigned; for example, a stored byte of -56 gives a width of
		// 200.
		int width = PngSpriteCache.spriteBounds[panelBank][selectedRow][2] & 0xff;
		String[] wrapped = new String[text.length() + 1];
		int count = 0;
		StringBuffer line = new StringBuffer();
		// Using <= runs the loop once more at the end, so empty text gives one empty line, as does
		// a trailing '\n'.
		for (int start = 0; start <= text.length();) {
			int end = start;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
				end++;
			}
			String word = text.substring(start, end);
			// A word moves to a new line only if the current line is not empty, so a word wider
			// than the area sits alone on its line, unbroken.
			if (line.length() > 0 && measureText(line.toString(), true) + measureText(" ", true) + measureText(word, false) > width) {
				wrapped[count++] = line.toString();
				line.setLength(0);
			}
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);
			if (end >= text.length() || text.charAt(end) == '\n') {
				wrapped[count++] = line.toString();
				line.setLength(0);
			}
			start = end + 1;
		}
		lines = new String[count];
		System.arraycopy(wrapped, 0, lines, 0, count);
		shown = 0;
		// The starting row is kept so that scrollPanel can put rowFirst back when the last page is
		// turned.
		firstRow = rowFirst;
		groupBase = 0;
		// With no panel sprite, scrollPanel begins the opening sequence again.
		panel = null;
		newPage = true;
	}

	/*
	 *  |update| reveals |revealRate| more characters; |dirty| tells that the screen behind is to be drawn again
	 */
	public static void update() {
		// dirty is true for exactly one update after a text or page starts.
		dirty = newPage;
		newPage = false;
		shown += revealRate;
	}

	/*
	 *  |scrollPanel| draws the panel and the lines of the page moved by (x, y); fire or 5 shows the page whole, then turns it
	 *  @return bool  true once the last page is turned; |rowFirst| is then back on the row the text opened on
	 */
	public static boolean scrollPanel(int x, int y, Graphics g) {
		int pitch = rowHeights[bankIndex] - scrollY;
		// For example, a text area 60 high with a pitch of 12 gives 5 rows per page.
		int perPage = rowStep > 0 ? rowStep : (PngSpriteCache.spriteBounds[panelBank][selectedRow][3] & 0xff) / pitch;
		boolean lastPage = rowFirst + perPage >= lines.length;
		// The phase stays 0 until the opening animation has finished, then becomes 1, or 2 on the
		// last page.
		int phase = groupBase == 0 && (panel == null || !panel.animFinished) ? 0 : lastPage ? 2 : 1;
		// A new sprite is made only when the phase changes, so a running sequence is not
		// restarted.
		if (panel == null || phase != groupBase) {
			groupBase = phase;
			panel = new Sprite(0, panelBank, groupBase + selectedRow * 3, 0, 0, 0);
			panel.activate();
		}
		panel.update();
		PngSpriteCache.drawSequenceFrame(panelBank, panel.animIndex, panel.frameIndex, panel.x + x, panel.y + y, g);
		// Returning here, before any key is read, leaves a key pressed during the opening pending.
		if (groupBase == 0) {
			return false;
		}
		// The reveal runs through the lines in order. For example, with shown 7 and lines of 5 and
		// 6 characters, the first is drawn whole and 2 characters of the second.
		int left = shown;
		int pageChars = 0;
		for (int i = rowFirst; i < rowFirst + perPage && i < lines.length; i++) {
			drawText(lines[i], x + (PngSpriteCache.spriteBounds[panelBank][selectedRow][0] & 0xff),
					y + (PngSpriteCache.spriteBounds[panelBank][selectedRow][1] & 0xff) + (i - rowFirst) * pitch, g, Graphics.LEFT, Math.max(left, 0));
			left -= lines[i].length();
			pageChars += lines[i].length();
		}
		if (GameScreen.gameAction != Canvas.FIRE && GameScreen.lastKeyCode != Canvas.KEY_NUM5) {
			return false;
		}
		GameScreen.gameAction = 0;
		GameScreen.lastKeyCode = 0;
		// The first press on a page that is still revealing completes it without turning it.
		if (shown < pageChars) {
			shown = pageChars;
			return false;
		}
		if (lastPage) {
			rowFirst = firstRow;
			return true;
		}
		rowFirst += perPage;
		// The next page reveals from its first character, and newPage makes dirty true for the
		// next update.
		shown = 0;
		newPage = true;
		return false;
	}

	/*
	 *  |reset| ends the text panel and releases its frame set
	 */
	public static void reset() {
		if (panelBank >= 0) {
			PngSpriteCache.releaseFrame(panelBank, false);
		}
		panelBank = -1;
		panel = null;
		lines = null;
	}
}
