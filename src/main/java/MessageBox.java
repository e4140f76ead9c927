/*
 * Draws one of three popups from shared static state: a selectable list under a title header (mode
 * 1), a paged text message under a header (mode 2), or a bordered text window with no header (mode
 * 3). init must run first, since paint reads the palette, fonts and arrow image it sets. Then
 * showList, showMessage or showWindow resets all state through clearState and sets the box;
 * addItem or setText fills it. paint runs each frame and uses Renderer.needsRedraw to decide what
 * to draw again. wrapText turns text into pages of lines, where "img=<n>" entries point into
 * pageImages.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {

	/**
	 * -1 until the first show call, 0 after clearState, then 1 list, 2 message or 3 window; paint
	 * draws nothing for any other value.
	 */
	protected static int					mode			= -1;

	public static Image						icon;

	// 0 = left aligned, 1 = centered
	private static int						align			= 0;

	/**
	 * True only when setText produced more than one page; scroll ignores its amount otherwise.
	 */
	private static boolean					scrollable;

	/**
	 * Index into pageLines of the page shown; scroll keeps it within 0 to pages-1.
	 */
	private static int						scrollOffset;

	/**
	 * One strip of 12-pixel bands: the arrow methods clip a 12x12 window onto band 0 (up), band 1
	 * (down) or band 2 (down with bar).
	 */
	private static Image					arrowIcon;

	/**
	 * Counts filled list rows; addItem raises it by at most one per call, so rows must be added in
	 * index order to all be painted.
	 */
	private static int						itemCount		= 0;

	/**
	 * Highlighted list row, taken from Renderer.cursor on each scroll call.
	 */
	protected static int					selectedIndex	= 0;

	/**
	 * Largest item icon sizes seen so far, plus the box; -1 marks a side as unset until a show
	 * method sets it.
	 */
	private static int						maxIconHeight,
													maxIconWidth,
													x				= -1,
													y				= -1,
													width			= -1,
													height			= -1;

	/**
	 * Palette passed to init, read at indices 0 to 8 by the paint methods; the caller's array is
	 * kept, not copied.
	 */
	private static int[]					colors;

	/**
	 * Start of the header title animation in milliseconds; 0 means not started.
	 */
	private static long						startTime;

	private static Image[]					itemIcons;

	/**
	 * itemLines holds the wrapped lines of each list row; pageLines holds the pages produced by
	 * setText.
	 */
	private static String[][]				itemLines,
													pageLines;

	/**
	 * Wrapped header title, one entry per line; null in window mode, so no header is drawn there.
	 */
	private static String[]					lines;

	/**
	 * Per-row flags; a row whose flag is 2 is drawn in colors[5], even when it is selected.
	 */
	private static int[]					itemFlags;

	/**
	 * textWidth is the wrap width for setText: width-32 for messages and width-16 for windows.
	 * headerHeight is 30 or the icon height plus 2. An opacity of 0 makes paintWindow skip its
	 * fill and border.
	 */
	private static int						textWidth		= -1,
													headerHeight	= -1,
													headerTop		= -1,
													opacity			= -1;

	/**
	 * Window text, fill and border colors, in that order; -1 selects the palette entry instead.
	 */
	private static int[]					colorOverrides	= new int[3];

	private static Font						boldFont, plainFont;

	/**
	 * Wrapping uses whichever style is set at that moment, so changing a style later does not
	 * rewrap lines already stored.
	 */
	private static TextRenderer				titleStyle, bodyStyle;

	/**
	 * Set when the header text was null; the header icon is then drawn centered instead of beside
	 * a title.
	 */
	private static boolean					emptyText;

	/**
	 * Images of the last wrapText call, indexed by the "img=<n>" entries; every wrapText call
	 * replaces the array, including header and list-row wrapping.
	 */
	private static Image[]					pageImages;

	/**
	 * Copies of the last showWindow arguments, recorded only while Renderer.getDisplayState() is
	 * 1.
	 */
	public static int						savedX, savedY, savedWidth, savedHeight, savedAlpha, savedAlign;

	/**
	 * Holds the caller's array reference, unlike colorOverrides, which copies the values.
	 */
	public static int[]						savedRgb;

	public static String					savedText;

	public static boolean					windowSaved;

	/**
	 * True once the last page is shown; setText sets it at once for a single page.
	 */
	private static boolean					atEnd;

	/**
	 * Pixels kept free at the bottom of the screen by setHeader and by the centered layout in
	 * paintBackground.
	 */
	private static int						bottomMargin;

	/**
	 * Replaces both text styles, so any setStyle call must come after init.
	 */
	public final static void init(int[] colorOverrides_) {
		boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
		plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		titleStyle = new TextRenderer(null, null, boldFont);
		bodyStyle = new TextRenderer(null, null, plainFont);
		bottomMargin = 20;
		colors = colorOverrides_;
		arrowIcon = ImageStore.getImage(-2147483647);
		Renderer.needsRedraw = true;
	}

	/**
	 * Selector 0 sets the body style and 1 sets the title style; any other value is ignored.
	 */
	public final static void setStyle(TextRenderer style_, int which) {
		switch (which) {
			case 0:
				bodyStyle = style_;
				break;
			case 1:
				titleStyle = style_;
				break;
		}
	}

	public final static void paint(Graphics g) {
		switch (mode) {
			case 3:
				paintWindow(g);
				break;
			case 1:
				paintList(g);
				break;
			case 2:
				paintText(g);
				break;
		}
		// Repainting stops only when the header needs no animation: a null title, a window with no
		// header, or a one-line title. A multi-line title keeps needsRedraw set, so every frame
		// repaints fully while it scrolls.
		if ((emptyText) || (lines == null) || (lines.length == 1)) Renderer.needsRedraw = false;
	}

	/**
	 * The item arrays are sized by items, so addItem indices must stay below it. setHeader runs
	 * after x..height are set, because it moves y below the header and fills in a width or height
	 * of -1.
	 */
	public final static void showList(int items, Image headerIcon, String headerText, int align_, int x_, int y_, int width_, int height_, String name) {
		itemCount = 0;
		clearState();
		itemIcons = new Image[items];
		itemLines = new String[items][];
		itemFlags = new int[items];
		x = x_;
		y = y_;
		width = width_;
		height = height_;
		mode = 1;
		align = align_;
		setHeader(headerIcon, headerText, name);
		startTime = 0;
		Renderer.needsRedraw = true;
	}

	public final static void showMessage(Image headerIcon, String headerText, int align_, int x_, int y_, int width_, int height_, String name) {
		clearState();
		mode = 2;
		x = x_;
		y = y_;
		width = width_;
		height = height_;
		opacity = 255;
		align = align_;
		setHeader(headerIcon, headerText, name);
		// Uses the width after setHeader has filled and clamped it. For example, with width -1 on
		// a 240-pixel screen, width becomes 240 and textWidth 208, leaving 16 pixels on each side.
		textWidth = width - 32;
		startTime = 0;
		Renderer.needsRedraw = true;
	}

	/**
	 * Unlike the other show methods, it calls no setHeader: lines stays null and y is not moved
	 * below a header.
	 */
	public final static void showWindow(int x_, int y_, int width_, int height_, int opacity_, int align_, int[] colorOverrides_) {

		clearState();
		mode = 3;
		opacity = opacity_;
		align = align_;
		x = x_;
		y = y_;
		width = width_;

		// Keeps the box on screen: x 200 and width 100 on a 240-pixel screen give width 40.
		width = Math.min(width, GameMIDlet.width - x);

		height = height_;
		height = Math.min(height, GameMIDlet.height - y);

		textWidth = width - 16;

		if (colorOverrides_ != null) {
			for (int i = 0; i < 3; i++) {
				colorOverrides[i] = colorOverrides_[i];
			}
		}
		Renderer.needsRedraw = true;

		// The saved values are the arguments as passed, before clamping.
		if (Renderer.getDisplayState() == 1) {
			savedX = x_;
			savedY = y_;
			savedWidth = width_;
			savedHeight = height_;
			savedAlpha = opacity_;
			savedAlign = align_;
			savedRgb = colorOverrides_;
			windowSaved = true;
		}
	}

	/**
	 * clearState leaves mode at 0, so later paints draw nothing until another show call.
	 */
	public final static void refresh() {
		clearState();
		Renderer.needsRedraw = true;
	}

	public final static void addItem(int itemIndex, Image icon, String text, int flags) {
		if (mode == 1) {
			if (icon != null) {
				maxIconHeight = Math.max(maxIconHeight, icon.getHeight());
				maxIconWidth = Math.max(maxIconWidth, icon.getWidth());
			}
			// Passing index 5 when itemCount is 0 raises it only to 1, so row 5 is not painted.
			if (itemIndex + 1 > itemCount) itemCount++;
			if (icon != null) itemIcons[itemIndex] = icon;
			// Wraps against the widest icon seen so far; rows added earlier keep the narrower
			// wrap.
			itemLines[itemIndex] = wrapTextWidth(text, width - 24 - maxIconWidth, bodyStyle);
			itemFlags[itemIndex] = flags;
		}
	}

	public final static void setText(String text) {
		// Page height is the box height less 40: with height 200 and a 20-pixel line height, each
		// page holds 8 lines. A show method must run first to set height and textWidth.
		pageLines = wrapText(text, height - 24 - 16, textWidth, bodyStyle);
		if (pageLines.length > 1) {
			scrollable = true;
			scrollOffset = 0;
		} else {
			atEnd = true;
		}
		Renderer.needsRedraw = true;
		if (Renderer.getDisplayState() == 1) {
			savedText = text;
		}
	}

	/**
	 * Example: with 3 pages at offset 1, scroll(5) clamps the offset to 2 and sets atEnd.
	 */
	public final static void scroll(int amount) {
		if (scrollable) {
			scrollOffset += amount;
			scrollOffset = Math.max(0, scrollOffset);
			scrollOffset = Math.min(pageLines.length - 1, scrollOffset);
			atEnd = (scrollOffset == pageLines.length - 1);
		}
		Renderer.needsRedraw = true;
		selectedIndex = Renderer.cursor;
	}

	public final static boolean isAtEnd() {
		return atEnd;
	}

	private static void setHeader(Image headerIcon, String headerText, String name) {
		emptyText = false;
		icon = headerIcon;
		if (headerText == null) {
			lines = new String[] {""};
			emptyText = true;
		} else {
			// The title starts at x 26 after an icon and at x 9 without one, so about that much is
			// taken from the screen width.
			int headerWidth_ = GameMIDlet.width - 1;
			if (icon != null) {
				headerWidth_ -= 25;
			} else headerWidth_ -= 8;

			lines = wrapTextWidth(headerText, headerWidth_, titleStyle);
			// An empty title wraps to no lines; it is kept as one empty line.
			if (lines.length == 0) lines = new String[] {""};
		}
		headerTop = 0;
		headerHeight = 30;
		if (icon != null) {
			headerHeight = Math.max(headerHeight, icon.getHeight() + 2);
		}

		// Starts the box below the header: a y of 0 becomes 30 under a plain header.
		y = Math.max(y, headerTop + headerHeight);

		if (width == -1) width = GameMIDlet.width;
		width = Math.min(width, GameMIDlet.width - x);

		if (height == -1) height = GameMIDlet.height;
		// Ends the box bottomMargin above the screen bottom: on a 320-pixel screen with y 30,
		// height is at most 270.
		height = Math.min(GameMIDlet.height - y - bottomMargin, height);

		Renderer.needsRedraw = true;
	}

	/**
	 * Fonts, palette and startTime are kept; everything tied to the current popup is reset.
	 */
	private static void clearState() {
		mode = 0;
		lines = null;
		atEnd = false;
		scrollOffset = 0;
		itemCount = 0;
		selectedIndex = 0;
		icon = null;
		itemIcons = null;
		maxIconHeight = 0;
		maxIconWidth = 0;
		pageImages = null;
		itemLines = null;
		itemFlags = null;
		pageLines = null;
		textWidth = -1;
		x = -1;
		y = -1;
		width = -1;
		height = -1;
		headerHeight = -1;
		headerTop = -1;
		opacity = -1;
		for (int i = 0; i < colorOverrides.length; i++) {
			colorOverrides[i] = -1;
		}

		scrollable = false;
		// Saved window values survive a reset unless the display state is 1.
		if (Renderer.getDisplayState() == 1) {
			windowSaved = false;
		}
	}

	private static void paintList(Graphics g) {
		paintBackground(g);
		if (Renderer.needsRedraw) {
			// Base row height fits one text line or the tallest icon plus 2; each further wrapped
			// line adds one line height.
			int itemHeight_ = Math.max(bodyStyle.getLineHeight(), maxIconHeight + 2);
			int yCtr = 0;
			int xText = x + 16 + maxIconWidth;
			int xImage = x + 8;
			if (align == Graphics.HCENTER) {
				xText = x + (width >> 1);
			}
			int yText = 8, yLine = 0, yUp = y + 12 + 8;
			boolean upArrow = false, dnArrow = false;
			// visibleItems counts base-height rows that fit, and highItem is how many rows are
			// kept above the selection.
			int drawH = height - 40;
			int visibleItems = drawH / itemHeight_;
			int highItem = (visibleItems - 1) >> 1;
			int topItem = 0;
			yText = (itemHeight_ - maxIconHeight) >> 1;
			topItem = 0;
			yLine = (itemHeight_ - bodyStyle.getLineHeight()) >> 1;
			topItem = itemHeight_;
			int itemHeight;
			int pixelCount = 0;
			int selectedTopItem = 0;
			// Finds the pixel offset of the selected row (topItem) and the total list height
			// (pixelCount).
			for (int i = 0; i < itemCount; i++) {
				String[] itemLines_ = itemLines[i];
				if (i == selectedIndex) {
					topItem = pixelCount;
				}
				itemHeight = itemHeight_ + bodyStyle.getLineHeight() * (itemLines_.length - 1);
				pixelCount += itemHeight;
			}
			// scroll so that the selected item stays near the middle of the visible area
			selectedTopItem = topItem - highItem * itemHeight_;
			upArrow = false;
			dnArrow = false;
			// Scroll offset is clamped between 0 and the overflow. Example: base row 20, 5
			// visible, selection at 100, total 200: 100-2*20 = 60 and 200-100 = 100, so the list
			// shifts up 60 pixels from yUp.
			yCtr = yUp - Math.max(0, Math.min(selectedTopItem, pixelCount - visibleItems * itemHeight_));
			for (int i = 0; i < itemCount; i++) {
				String[] itemLines_ = itemLines[i];
				if (i == selectedIndex) { /* draw cursor */
					g.setColor(colors[6]);
					if (GameMIDlet.getInstance().deviceType == 1) {
						g.setColor(0x90C0D6);
					}
					g.fillRect(x + 8, yCtr, width - 16, itemHeight_ + bodyStyle.getLineHeight() * (itemLines_.length - 1));
				}
				if (itemFlags[i] == 2) g.setColor(colors[5]);
				else {
					g.setColor(colors[2]);
					if (GameMIDlet.getInstance().deviceType == 1 || GameMIDlet.getInstance().deviceType == 4) {
						g.setColor(0);
					}
					if (i == selectedIndex) {
						g.setColor(colors[7]);
						if (GameMIDlet.getInstance().deviceType == 1) {
							g.setColor(0xFFFFFF);
						}
					}
				}
				int anchor_ = Graphics.TOP + Graphics.HCENTER;
				if (align == 0) anchor_ = Graphics.TOP + Graphics.LEFT;
				for (int c = 0; c < itemLines_.length; c++) {
					// A line outside the drawing band is skipped and only marks an arrow: rows
					// above the selection ask for an up arrow, the others a down arrow.
					if ((yCtr < yUp) || (yCtr + itemHeight_ > yUp + drawH)) {
						if (i < selectedIndex) upArrow = true;
						else dnArrow = true;
					} else {
						// The icon goes beside the first line only.
						if ((itemIcons[i] != null) && (c == 0)) {
							int xOff = 0;
							if (align == Graphics.HCENTER) {
								int itemWidth = 0;
								for (int d = 0; d < itemLines_.length; d++) {
									itemWidth = Math.max(itemWidth, bodyStyle.measureWidth(itemLines_[d]));
								}
								// xText already holds the list's x, which xImage holds too.
								xOff = xText - ((itemWidth >> 1) + maxIconWidth + 8) - xImage;
							}
							g.drawImage(itemIcons[i], xImage + xOff, yCtr + yText, Graphics.LEFT + Graphics.TOP);
						}
						bodyStyle.drawText(g, itemLines_[c], xText, yCtr + yLine, anchor_);
					}
					// Lines after the first move down by one line height; the row then advances by
					// the base height.
					if (c < itemLines_.length - 1) yCtr += bodyStyle.getLineHeight();
				}
				yCtr += itemHeight_;
			}
			if (upArrow) drawUpArrow(g, x + width / 2 - 6, y + 8, true);
			if (dnArrow) drawDownArrow(g, x + width / 2 - 6, y + height - 12 - 8, false);
		}
	}

	private static void paintText(Graphics g) {
		paintBackground(g);
		if (Renderer.needsRedraw) paintLines(g, false);
	}

	/**
	 * Has no header or background pass; with opacity 0 only the text and arrows appear.
	 */
	private static void paintWindow(Graphics g) {
		if (Renderer.needsRedraw) {
			int x2 = x + width;
			int y2 = y + height;

			// The border lines at x2 and y2 lie one pixel past width and height.
			g.setClip(x, y, width + 1, height + 1);

			if (opacity != 0x00) {
				if (colorOverrides[1] == -1) g.setColor(colors[4]);
				else g.setColor(colorOverrides[1]);

				g.fillRect(x, y, width, height);
				if (colorOverrides[2] == -1) g.setColor(colors[8]);
				else g.setColor(colorOverrides[2]);
				g.drawLine(x, y, x2, y);
				g.drawLine(x2, y, x2, y2);
				g.drawLine(x, y2, x2, y2);
				g.drawLine(x, y, x, y2);
			}
			paintLines(g, true);
		}
	}

	private static void paintBackground(Graphics g) {
		g.setClip(0, 0, GameMIDlet.width, GameMIDlet.height);
		// Device types 1, 2 and 4 get a plain white screen and no header title; the return below
		// skips the title code for them.
		if (GameMIDlet.getInstance().deviceType == 2 || GameMIDlet.getInstance().deviceType == 4 || GameMIDlet.getInstance().deviceType == 1) {

			if (Renderer.needsRedraw) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameMIDlet.width, GameMIDlet.height);
				if (GameMIDlet.getInstance().deviceType == 2) {
					int pageHeight = bodyStyle.getLineHeight() * pageLines.length;
					int available = GameMIDlet.height - bottomMargin;
					// Centers the icon in the space above the bottom margin, moved up by half of
					// pageHeight, then moves y relative to the icon, which the text is laid out
					// from.
					int top = (available >> 1) - (pageHeight >> 1);
					g.drawImage(icon, GameMIDlet.width >> 1, top, Graphics.HCENTER + Graphics.VCENTER);
					y = top + (icon.getHeight() >> 1) - 12;
				}
			}
			return;
		}

		int startPos = 9;
		g.setColor(colors[1]);
		// A null title shows only the icon, centered at the top.
		if (emptyText) {
			if (Renderer.needsRedraw) g.drawImage(icon, GameMIDlet.width >> 1, headerTop + 1, Graphics.HCENTER + Graphics.TOP);
		} else if ((Renderer.needsRedraw) || (lines.length > 1)) {
			if (icon != null) {
				g.drawImage(icon, 1, headerTop + 1, Graphics.LEFT + Graphics.TOP);
				startPos = 26;
			}
		}
		if (lines == null) return;
		// Centers a title line in the header: a 30-pixel header and 20-pixel line put the text 5
		// pixels down.
		int txtY = headerTop + ((headerHeight - titleStyle.getLineHeight()) >> 1);
		g.setColor(colors[0]);
		int titleAlign = Graphics.LEFT + Graphics.TOP;
		if ((icon == null) && (align == Graphics.HCENTER)) {
			startPos = GameMIDlet.width >> 1;
			titleAlign = Graphics.HCENTER + Graphics.TOP;
		}
		if (lines.length > 1) {
			// multi-line titles show one line at a time and scroll up to the next one
			long endTime = System.currentTimeMillis();
			// A startTime of 0 means the clock has not started, so the first paint of a multi-line
			// title starts it. showList and showMessage reset it and clearState does not.
			if (startTime == 0) startTime = endTime;
			int elapsedTime_ = (int) (endTime - startTime);
			int interval = 1500;
			int wait = interval - 500;
			int cycle = interval * lines.length;
			cycle += 500;
			int overflow = elapsedTime_ % cycle;
			int shownText = overflow / interval;
			overflow -= interval * shownText;
			if (shownText < lines.length) overflow -= wait;
			else shownText = -1;
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// Clips to the header band so the sliding lines cannot draw over the box; the previous
			// clip is restored after.
			g.setClip(0, headerTop, GameMIDlet.width, headerHeight);
			String line1 = null;
			if (shownText >= 0) line1 = lines[shownText];
			if (overflow < 0) {
				if (line1 != null) titleStyle.drawText(g, line1, startPos, txtY, titleAlign);
			} else {
				String line2 = null;
				if (shownText + 1 < lines.length) line2 = lines[shownText + 1];
				// Slide distance grows with time: a 30-pixel header at 250 ms into the slide moves
				// 15 pixels.
				int delta = headerHeight * overflow / 500;
				if (line1 != null) titleStyle.drawText(g, line1, startPos, txtY - delta, titleAlign);
				if (line2 != null) titleStyle.drawText(g, line2, startPos, txtY + headerHeight - delta, titleAlign);
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} else if (Renderer.needsRedraw) {
			titleStyle.drawText(g, lines[0], startPos, txtY, titleAlign);
		}
	}

	/**
	 * Draws the page at scrollOffset, starting 20 pixels below y, inside a clip set to the box.
	 */
	private static void paintLines(Graphics g, boolean windowed) {
		int x1 = x;
		int x3 = x + width / 2;
		int y1 = y;
		int y2 = y + height;
		int yCtr = y1 + 8;
		int lineH_ = bodyStyle.getLineHeight();
		int xText = x1 + 8;
		if (mode == 2) xText += 8;
		int xImage = xText;
		if (colorOverrides[0] == -1) g.setColor(colors[2]);
		else g.setColor(colorOverrides[0]);
		if (GameMIDlet.getInstance().deviceType == 2) {
			g.setColor(0);
		}

		// The up arrow marks earlier pages and sits 2 pixels below the top edge.
		if (scrollable && scrollOffset > 0) drawUpArrow(g, x3 - 6, y1 + 2, false);
		yCtr += 12;
		g.setClip(x1, y1, width, height);
		for (int i = 0; i < pageLines[scrollOffset].length; i++) {
			// Entries are told apart from image references only by containing "img=".
			if (pageLines[scrollOffset][i].indexOf("img=") == -1) // text
			{
				if (align != Graphics.HCENTER) bodyStyle.drawText(g, pageLines[scrollOffset][i], xText, yCtr, Graphics.TOP + Graphics.LEFT);
				else bodyStyle.drawText(g, pageLines[scrollOffset][i], x3, yCtr, Graphics.TOP + Graphics.HCENTER);
				yCtr += lineH_;
			} else {
				// "img=<n>" refers to pageImages[n]
				int picNr = Integer.parseInt(pageLines[scrollOffset][i].substring(4));
				if (align != Graphics.HCENTER) g.drawImage(pageImages[picNr], xImage, yCtr, Graphics.TOP + Graphics.LEFT);
				else g.drawImage(pageImages[picNr], x3, yCtr, Graphics.TOP + Graphics.HCENTER);
				yCtr += pageImages[picNr].getHeight();
			}
		}
		// At the last page, a window shows the bar-style down arrow and a message shows none;
		// otherwise a multi-page text shows the plain down arrow.
		if (atEnd) {
			if (windowed) drawDownArrow(g, x3 - 6, y2 - 12 - 1, true);
		} else if (scrollable) {
			drawDownArrow(g, x3 - 6, y2 - 12 - 1, false);
		}
		g.setClip(0, 0, GameMIDlet.width, GameMIDlet.height);
	}

	/**
	 * With bar false the clip is left on the arrow, so the caller must reset it; paintLines does
	 * so right after.
	 */
	public final static void drawUpArrow(Graphics g, int x, int y, boolean bar) {
		g.setClip(x, y, 12, 12);
		g.drawImage(arrowIcon, x, y, Graphics.LEFT + Graphics.TOP);
		if (bar) g.setClip(0, 0, GameMIDlet.width, GameMIDlet.height);
	}

	public final static void drawDownArrow(Graphics g, int x, int y, boolean bar) {
		if (bar) {
			y -= 24;
			g.setClip(x, y + 24, 12, 12);
			g.drawImage(arrowIcon, x, y, Graphics.LEFT + Graphics.TOP);
		} else {
			g.setClip(x, y, 12, 12);
			g.drawImage(arrowIcon, x, y - 12, Graphics.LEFT + Graphics.TOP);
		}
		g.setClip(0, 0, GameMIDlet.width, GameMIDlet.height);
	}

	/**
	 * Splits text at the two-character sequence backslash-n, then wraps each piece to maxWidth. A
	 * piece is a single image when "img=" comes before the next break. Lines go onto pages of at
	 * most maxHeight pixels; -1 means one unbounded page. Empty text gives one page with no lines.
	 */
	public final static String[][] wrapText(String text, int maxHeight, int maxWidth, TextRenderer style) {
		int idx = 0, idx2 = 0, pos = 0, writtenWidth = 0, textLength = text.length(), mbreak;
		Vector workPage = new Vector();
		Vector finalPage = new Vector();
		int lineWidth, lineHeight, spaceLeft = maxHeight, imgHeight;
		Image img;
		Vector imgList = new Vector();
		while (idx < textLength) {
			// get first piece (}n) AND/OR img
			idx = text.indexOf("\\n", pos);

			if (idx == -1) idx = textLength;

			boolean done = false;
			// scan for img=
			idx2 = text.indexOf("img=", pos);
			// The image number is read from four characters after the piece start, so the tag must
			// open the piece, such as "img=3".
			if ((idx2 != -1) && (idx2 < idx)) {
				idx2 = text.indexOf("\\n", pos);
				if (idx2 == -1) idx2 = textLength;

				img = ImageStore.getImage(Integer.parseInt(text.substring(pos + 4, idx2)));
				// check page state here
				imgList.addElement(img);
				imgHeight = img.getHeight();
				if (maxHeight != -1) {
					// A line or image that does not fit the space left closes the page and opens a
					// new one.
					if (spaceLeft - imgHeight < 0) {
						finalPage.addElement(workPage);
						spaceLeft = maxHeight;
						workPage = new Vector();
					}
				}
				spaceLeft -= imgHeight;
				workPage.addElement("img=" + (imgList.size() - 1));

				pos = idx2 + "\\n".length();
				done = true;
			}

			while (!done) {
				idx2 = pos;
				lineWidth = 0;
				mbreak = -1;
				// Adds character widths until the width is reached; mbreak remembers the position
				// just after the last space.
				while ((lineWidth < maxWidth) && (idx2 < idx)) {
					char char_ = text.charAt(idx2++);
					lineWidth += style.measureWidth(char_ + "");
					if (char_ == ' ') mbreak = idx2;
				}
				// Example at width 30 with 10-pixel characters: in "ab cd" the loop stops after
				// "ab " at 30, so the line breaks after the space and keeps it. "cd" then fits and
				// ends the piece. With no space, the one character that overflowed goes back.
				if ((idx2 == idx) && (lineWidth <= maxWidth)) done = true;
				else {
					if (mbreak != -1) idx2 = mbreak;
					else idx2--;
				}
				lineHeight = style.getLineHeight();
				if (maxHeight != -1) {
					if (spaceLeft - lineHeight < 0) {
						finalPage.addElement(workPage);
						spaceLeft = maxHeight;
						workPage = new Vector();
					}
				}
				spaceLeft -= lineHeight;
				workPage.addElement(text.substring(pos, idx2));
				// Steps over the backslash-n that ended the piece; an empty piece yields an empty
				// line.
				if (done && (idx2 < textLength)) idx2 += 2;
				pos = idx2;
			}
		}
		finalPage.addElement(workPage);
		String[][] strPages = new String[finalPage.size()][];
		for (int i = 0; i < finalPage.size(); i++) {
			Vector lineList_ = (Vector) finalPage.elementAt(i);
			int lineCount_ = lineList_.size();
			strPages[i] = new String[lineCount_];
			for (int c = 0; c < lineCount_; c++) {
				strPages[i][c] = (String) lineList_.elementAt(c);
			}
		}
		pageImages = new Image[imgList.size()];
		for (int i = 0; i < imgList.size(); i++) {
			pageImages[i] = (Image) imgList.elementAt(i);
		}
		return strPages;
	}

	/**
	 * Wraps with no height limit, so all lines come back in one page.
	 */
	public final static String[] wrapTextWidth(String text, int maxWidth, TextRenderer style) {
		return wrapText(text, -1, maxWidth, style)[0];
	}
}
