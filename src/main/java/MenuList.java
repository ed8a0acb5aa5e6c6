/*
 * A scrollable menu widget for a MIDP canvas, either a focusable row list or paged multi-line
 * text. setup sizes the item arrays, setStyle, setFonts, setTitle, setItem and setOptionItem fill
 * in look and content, and setOrigin then runs layout. Layout wraps labels, fills itemLayout and
 * pageOffsets, and decides whether to reserve room for scroll arrows, so it must run before paint,
 * update or keyPressed. keyPressed turns keys into focus moves, option changes, page requests or
 * one queued event, and update advances timers, applies page scrolling and hands that event back.
 * Fonts are passed as three-slot Object arrays that the static text helpers read.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList {
	/**
	 * Static arrow sprite that must be assigned before layout, which reads its height. paint shows
	 * only half of it at a time: the top half as the up arrow and the bottom half as the down
	 * arrow.
	 */
	static Image arrowImage;
	/**
	 * Half the arrow height plus 2, e.g. a 10 px image gives 7. It is the space kept above and
	 * below the content when arrows are shown.
	 */
	private short arrowHalfSize;
	private short arrowInset;
	/**
	 * Page request consumed by update: 1 moves to the next page, 2 to the previous one, 0 means
	 * none.
	 */
	private int pendingScroll;
	/**
	 * Pixel offset of the content top. Row mode sets it in whole rows from moveFocus, and page
	 * mode copies it from pageOffsets.
	 */
	private int scrollOffset;
	/**
	 * Start offset of each page in layout mode 1, rebuilt at the end of every non-measuring
	 * layout.
	 */
	private int[] pageOffsets;
	private int pageIndex;
	/**
	 * Bottom edge of the last item, i.e. its y offset plus its height.
	 */
	private int contentHeight;
	// 行滚动模式：视口内步长
	private int itemStep;
	private int arrowCenterX;
	private int arrowUpY;
	private int arrowDownY;
	/**
	 * animTimer and animFrame are scratch values for advanceAnimation. Callers load them from
	 * their own timer and index, then copy them back afterwards.
	 */
	private int animTimer;
	private int animFrame;
	/**
	 * Shared default fonts that setup applies to each list. setFonts ignores nulls, so any left
	 * unset keep the previous font.
	 */
	static Object[] defaultFontData;
	static Object[] selectedFontData;
	static Object[] titleFontData;
	private Object[] normalFontData;
	private int normalFontHeight;
	private Object[] altFontData;
	private int altFontHeight;
	private Object[] mainFontData;
	private int mainFontHeight;
	/**
	 * Font that splitLines reads implicitly. splitLines sets it back to null before returning, so
	 * it must be assigned right before every call.
	 */
	private static Object[] activeFontData;
	int style;
	private boolean drawBackground;
	private boolean drawFrame;
	private boolean hasHeader;
	private int backgroundColor;
	private int headerColor;
	private int selectionColor;
	private int highlightColor;
	private boolean showCursor;
	private int paddingX;
	private int paddingY;
	private int iconAreaWidth;
	private int iconAreaHeight;
	private int lineHeight;
	/**
	 * 0 is a focusable row list and 1 is paged text. setup turns 5 into 1 with auto-scroll. The
	 * values 3, 4 and 101 are only tested here.
	 */
	int layoutMode;
	int originX = 0;
	int originY = 0;
	int viewWidth;
	int viewHeight;
	private int itemCount;
	private boolean hasPendingEvent;
	/**
	 * Queued event: [0] is the kind (0 key, 1 item activated, 2 auto-scroll reached the end) and
	 * [1] is its payload. The same array is returned by update.
	 */
	private final int[] pendingEvent = new int[2];
	/**
	 * Soft key codes: [0] selects and [1] goes back. -1 means no key.
	 */
	final int[] softKeyIds = new int[2];
	private boolean hasTitle;
	private int alignFlags;
	private int scrollTimer;
	private int scrollIndex;
	private String titleText;
	private String[] titleLines;
	private int titleOffsetX;
	private int titleHeight;
	private int titleWidth;
	private int contentPaddingX;
	private int contentTop;
	private int contentWidth;
	private int contentViewHeight;
	private int layoutFlags;
	/**
	 * Per-item type, where -1 marks an empty slot. Types 0, 3, 4, 5 and 7 can take focus, 5
	 * carries options, and 10 is drawn highlighted.
	 */
	private int[] itemTypes;
	// 每项4个整数：x偏移、y偏移、宽、高
	private int[] itemLayout;
	/**
	 * Only allocated in layout mode 1. For each item, it is the number of leading wrapped lines
	 * drawn shifted by itemExtraOffset, and layout resets it to 0.
	 */
	private int[] itemIndent;
	private int[] itemTextWidth;
	private int[] itemExtraOffset;
	private String[] itemLabels;
	private String[][] itemWrappedLines;
	int focusedIndex;
	/**
	 * A value of 1 blocks activation and option changes, and hides the select soft key while that
	 * item has focus.
	 */
	private int[] itemDisabled;
	/**
	 * Payload sent with an event of kind 1 when the item is activated.
	 */
	private int[] itemValues;
	private int visibleRows;
	private int rowHeight;
	private int itemScrollTimer;
	private int itemScrollIndex;
	private int[] itemOptionWidth;
	private int[] itemOptionGap;
	/**
	 * Index of the shown option per item. It is allocated on the first setOptionItem call with
	 * itemCount entries.
	 */
	int[] selectedOption;
	private int[] optionCount;
	private String[][] itemOptions;
	/**
	 * Set by moveFocus so that the next resetItemScroll keeps itemScrollTimer at the full
	 * FRAME_TIME instead of zeroing it.
	 */
	private boolean skipScrollReset;
	/**
	 * Auto-scroll mode from setup mode 5. Layout reserves no arrow space, paint draws no arrows,
	 * and update moves through the pages by itself.
	 */
	private boolean scrollLocked = false;
	private boolean scrollPending = false;
	private int maxLineCount;
	IconSet iconSet;
	private int animCounter = 0;
	private int animPhase = 1;
	/**
	 * Prepares an empty list of itemTotal slots and must come before the other setters. It resets
	 * focus and scrolling, loads the default fonts, applies style 2 and fixes the drawing area at
	 * 128 by 128.
	 */
	public final void setup(int mode, int itemTotal, int align) {
		if (mode == 5) {
			layoutMode = 1;
			scrollLocked = true;
		} else
			layoutMode = mode;
		focusedIndex = -1;
		scrollOffset = pendingScroll = 0;
		layoutFlags = align;
		alignFlags = align;
		// Every slot starts as -1 so that nothing is focusable until setItem fills it.
		itemTypes = new int[itemTotal];
		for (int idx = 0; idx < itemTotal; idx++)
			itemTypes[idx] = -1;
		itemLabels = new String[itemTotal];
		itemWrappedLines = new String[itemTotal][];
		itemValues = new int[itemTotal];
		itemDisabled = new int[itemTotal];
		itemCount = itemTotal;
		hasTitle = false;
		softKeyIds[0] = -1;
		softKeyIds[1] = -1;
		setFonts(defaultFontData, selectedFontData, titleFontData);
		setStyle(2);
		iconAreaWidth = iconAreaHeight = 128;
		lineHeight = GameCanvas.getLineHeight();
	}
	/**
	 * Resets all look flags to a baseline, then switches on style. Styles 10, 11 and 19 load an
	 * IconSet, which makes paint draw its backdrop over the full 128 px area instead of filling
	 * with backgroundColor. Style 11 loads the set only if none exists yet, while style 19 always
	 * reloads it. The choice between set 3 and set 0 depends on layoutMode, so this method must
	 * run after setup.
	 */
	public final void setStyle(int style) {
		hasHeader = false;
		showCursor = false;
		drawBackground = true;
		drawFrame = false;
		backgroundColor = 0xffffff;
		headerColor = 0xe9ad00;
		selectionColor = 0x446688;
		highlightColor = 0x88daff;
		switch (style) {
			case 3:
				hasHeader = showCursor = true;
				break;
			case 10:
				if (iconSet == null) {
					int iconIndex = 0;
					// Icon set 1 is used when the platform is not configured, and set 0 otherwise.
					if (!Platform.isConfigured())
						iconIndex = 1;
					iconSet = IconSet.getInstance(iconIndex);
				}
				selectionColor = 10695763;
				showCursor = true;
				break;
			case 11:
			case 19:
				if (iconSet == null || style == 19) {
					if (layoutMode == 1 || layoutMode == 3)
						iconSet = IconSet.getInstance(3);
					else
						iconSet = IconSet.getInstance(0);
					selectionColor = 10695763;
					showCursor = true;
				}
				break;
			case 1:
				showCursor = true;
				backgroundColor = 0xffffff;
				break;
			case 13:
			case 22:
			case 21:
			case 12:
			case 9:
				drawFrame = hasHeader = true;
				break;
			case 16:
				drawFrame = true;
				hasHeader = false;
				break;
			case 5:
				drawFrame = true;
				break;
			case 18:
				drawFrame = true;
				break;
			case 14:
			case 20:
			case 15:
				drawFrame = true;
				break;
			case 8:
			case 23:
			case 2:
				drawBackground = false;
				break;
			case 4:
				drawFrame = true;
				break;
		}
		if ((drawFrame || style == 12 || style == 9 || style == 21 || style == 23)) {
			paddingX = 1;
			paddingY = 1;
		} else {
			paddingX = 1;
			paddingY = 1;
		}
		if (style == 10) {
			paddingX = 25;
		}
		this.style = style;
	}
	/**
	 * The title is wrapped at the next layout. icon only decides whether a title area exists and
	 * is not kept.
	 */
	public final void setTitle(String title, Image icon, int align) {
		hasTitle = !(title == null && icon == null);
		titleText = title;
		alignFlags = align;
	}
	/**
	 * index must be below the itemCount given to setup. Reusing a filled slot clears it first,
	 * which can move focus away from it.
	 */
	public final void setItem(int index, int type, String label, int value) {
		if (itemTypes[index] != -1)
			clearItem(index);
		itemTypes[index] = type;
		itemValues[index] = value;
		itemLabels[index] = label;
	}
	/**
	 * Stores the item as type 5. The selection restarts at option 0, and a null options array
	 * counts as zero options.
	 */
	public final void setOptionItem(int index, String label, String[] options, int value) {setItem(index, 5, label, value);
		if (selectedOption == null) {
			selectedOption = new int[itemCount];
			optionCount = new int[itemCount];
		}
		selectedOption[index] = 0;optionCount[index] = options == null ? 0 : options.length;
		if (itemOptions == null)
			itemOptions = new String[itemCount][];
		itemOptions[index] = options;
	}
	/**
	 * When the focused item is removed, focus moves to the next focusable item. If that search
	 * wraps to an earlier index, the nearest focusable item before it is taken instead. The slot's
	 * own type is still set during the search, so it can win if nothing else is focusable.
	 */
	private void clearItem(int index) {
		if (!(itemTypes[index] == -1) && focusedIndex == index) {
			focusedIndex = findNextFocusable(index);
			if (focusedIndex < index)
				focusedIndex = findPrevFocusable(index);
		}
		itemLabels[index] = null;
		itemWrappedLines[index] = null;
		itemTypes[index] = -1;
		if (itemOptions != null)
			itemOptions[index] = null;
	}
	/**
	 * Caches each font's pixel height, which includes the 2 px outline margin. Passing null for an
	 * argument leaves that font unchanged.
	 */
	public final void setFonts(Object[] normal, Object[] alt, Object[] main) {
		if (!(normal == null)) {
			normalFontHeight = measureFontHeight(normalFontData = normal);
		}
		if (!(alt == null))
			altFontHeight = measureFontHeight(altFontData = alt);
		if (!(main == null))
			mainFontHeight = measureFontHeight(mainFontData = main);
	}
	public final int measureWidth(int maxWidth) {
		// Measures with a 128 px width and an unbounded height.
		layout(128, Integer.MAX_VALUE, true);
		int base = Math.max(0, titleWidth);
		int maxExtra = 0;
		for (int idx = 0; idx < itemCount; idx++) {
			maxExtra = Math.max(maxExtra, itemLayout[(idx << 2) + 2]);
		}
		// Adding back the unused part of the content width gives twice paddingX plus the widest
		// item. For example, paddingX 1 and a widest item of 60 gives 62, and a frame adds 8 more.
		int width = Math.max(base, viewWidth - (contentWidth - maxExtra));
		if (drawFrame)
			width += 8;
		return width;
	}
	public final int measureHeight(int width, int height) {
		// Trimmed in row mode to a whole number of rows, e.g. 100 px with 14 px rows gives 98.
		layout(width, height, true);
		// Content higher than the viewport is cut to the viewport. The difference between
		// viewHeight and contentViewHeight is the title and margins, which are added back.
		int visibleHeight = Math.min(contentViewHeight, contentHeight);
		if (layoutMode == 0) {
			visibleHeight = visibleHeight / rowHeight;
			visibleHeight *= rowHeight;
		}
		int result = viewHeight - (contentViewHeight - visibleHeight);
		if (drawFrame)
			result += 8;
		return result;
	}private void layout(int width, int height, boolean measureOnly) {
		// The frame takes 4 px on each side. paint shifts the list by the same 4 px.
		if (drawFrame) {
			width -= 8;
			height -= 8;
		}
		viewWidth = width;viewHeight = height;
		contentPaddingX = paddingX;
		contentWidth = viewWidth - (contentPaddingX << 1);
		arrowHalfSize = (short)((arrowImage.getHeight() >> 1) + 2);
		arrowInset = arrowHalfSize;
		if (hasTitle) {
			// The title area is always one line of the normal font plus 2 px. When the title wraps
			// to more lines, update shows them one at a time.
			titleHeight = Math.max(normalFontHeight, 0) + 2;
			boolean hasLines = false;
			int totalWidth = viewWidth;
			int maxLineWidth = totalWidth - 2;
			if (titleText != null) titleLines = wrapTextWithFonts(titleText, normalFontData, maxLineWidth);
			int maxWidth = 0;
			if (titleLines != null) {
				hasLines = true;
				int lineIndex = 0;
				while (lineIndex < titleLines.length) {
					String line = titleLines[lineIndex];
					maxWidth = Math.max(maxWidth, measureTextWidth(normalFontData, line));
					lineIndex++;
				}
				// After a real layout the raw title is dropped, so later layouts keep the lines
				// already wrapped.
				if (!measureOnly) titleText = null;
			}
			totalWidth = 0;
			if (!hasLines)
				titleWidth = 0;
			else {
				// A framed mode-3 list with styles 9, 13, 21 or 22 gets a full-width title, and
				// style 12 gets 13/16 of the width. Any other title is as wide as its longest line
				// plus 2, capped at the view.
				if (layoutMode == 3 && (style == 9 || style == 22
						|| style == 21 || style == 13))
					titleWidth = viewWidth;
				else if (style == 12)
					titleWidth = viewWidth * 13 / 16;
				else titleWidth = Math.min(maxWidth, viewWidth - 2) + 2;
				totalWidth += titleWidth;
			}
			titleOffsetX = 0;
			if ((alignFlags & 1) != 0)
				titleOffsetX = viewWidth - totalWidth >> 1;
		} else
			titleHeight = 0;
		int bottom;
		int availHeight, contentHeightLocal, maxContentY;
		// Without a title the content starts below paddingY. The framed header styles add one more
		// pixel.
		int topMargin = hasTitle ? titleHeight : paddingY;
		if (style == 9 || style == 12 || style == 22 || style == 21)
			topMargin++;
		contentTop = topMargin;
		// Content must end one text line above the bottom of the 128 px area. With a 14 px
		// lineHeight that limit is y 114.
		maxContentY = iconAreaHeight - lineHeight;
		bottom = originY + viewHeight;
		// availHeight is the content height with no arrows. contentHeightLocal is the height left
		// after arrow space is taken from the top and the bottom.
		availHeight = Math.min(bottom - contentTop - paddingY, maxContentY - contentTop);
		contentHeightLocal = Math.min(bottom - paddingY - arrowInset, maxContentY) - contentTop - arrowHalfSize;
		boolean hasOptions = false;
		// The option width arrays exist only when a row-mode list holds option items.
		if (layoutMode == 0) {
			for (int tmp = 0; tmp < itemCount; tmp++) {
				hasOptions |= itemTypes[tmp] == 4 || itemTypes[tmp]
						== 5;
			}
		}
		itemLayout = new int[itemCount << 2];
		itemExtraOffset = new int[itemCount];
		itemTextWidth = new int[itemCount];
		if (layoutMode == 1)
			itemIndent = new int[itemCount];
		if (hasOptions) {
			itemOptionGap = new int[itemCount];
			itemOptionWidth = new int[itemCount];
		}
		// Each row is one main-font line plus 2 px.
		if (layoutMode == 0)
			rowHeight = Math.max(0, mainFontHeight + 2);
		int itemIndex = 0;
		while (itemIndex < itemCount) {
			itemExtraOffset[itemIndex] = 0;
			int y = 0;
			int lineCount = 0;
			// For option items, the local y holds a running item width. It starts with the widest
			// option plus 2 px, kept for the value at the right edge.
			if (itemTypes[itemIndex] == 5) {
				itemOptionGap[itemIndex] = 0;
				int optionWidth = 0;
				if (itemOptions[itemIndex] != null) {
					int optIdx = 0;
					while (optIdx < itemOptions[itemIndex].length) {
						String opt = itemOptions[itemIndex][optIdx];
						if (opt != null)
							optionWidth = Math.max(optionWidth, measureTextWidth(mainFontData, opt));
						optIdx++;
					}
					optionWidth += 2;
				}
				itemOptionWidth[itemIndex] = optionWidth;
				y = optionWidth;
			}
			if (layoutMode == 1)
				itemIndent[itemIndex] = 0;
			String[] wrapped = itemWrappedLines[itemIndex];
			String label = itemLabels[itemIndex];
			// A stored label is wrapped again to fit the width left after the option column.
			// Without a label, the lines wrapped earlier are reused.
			if (label != null) {
				int availableWidth = contentWidth - 2 - y;
				activeFontData = layoutMode == 0 ? mainFontData : altFontData;
				wrapped = splitLines(label, availableWidth, 0, 0, true);
			}
			if (wrapped != null) {
				int maxLineW = 0;
				int lineIdx = 0;
				while (lineIdx < wrapped.length) {
					String line = wrapped[lineIdx];
					int textWidth = layoutMode == 0 ? measureTextWidth(mainFontData, line)
							: measureTextWidth(altFontData, line);
					maxLineW = Math.max(maxLineW, textWidth);
					lineIdx++;
				}
				// lineCount briefly holds the clamped text width. For example, a widest line of 90
				// in a 100 px content width with no options gives min(90, 98) = 90, so the text
				// width is 92. After that, lineCount is set to the item height.
				lineCount = Math.min(maxLineW, contentWidth - y - 2);
				itemTextWidth[itemIndex] = lineCount + 2;
				y += itemTextWidth[itemIndex];
				// A row item is one line high and cycles through its extra lines over time. A
				// mode-1 item is tall enough for all of its wrapped lines.
				int heightCalc = layoutMode == 0 ? mainFontHeight + 2
						: altFontHeight * wrapped.length + 0 * wrapped.length;
				lineCount = Math.max(0, heightCalc);
				if (!measureOnly) itemLabels[itemIndex] = null;
				itemWrappedLines[itemIndex] = wrapped;
			}
			// In a real layout, option items span the whole content width, so the highlight fills
			// the row and the value sits at the right edge.
			if (!measureOnly && (itemTypes[itemIndex] == 5 || itemTypes[itemIndex] == 4))
				y = contentWidth;
			// Each row-mode item with text gets exactly one rowHeight. Items with no text keep
			// height 0.
			if (layoutMode == 0 && lineCount > 0)
				lineCount = rowHeight;
			itemLayout[(itemIndex << 2) + 2] = y;
			itemLayout[(itemIndex << 2) + 3] = lineCount;
			itemIndex++;
		}
		if (itemWrappedLines != null) {
			maxLineCount = 0;
			int wrapIdx = 0;
			while (wrapIdx < itemWrappedLines.length) {
				if (itemWrappedLines[wrapIdx] != null
						&& itemWrappedLines[wrapIdx].length > maxLineCount)
					maxLineCount = itemWrappedLines[wrapIdx].length;
				wrapIdx++;
			}
		}
		itemIndex = 0;
		while (itemIndex < itemCount) {
			// Bit 1 of layoutFlags centres each item horizontally within the content width.
			if ((layoutFlags & 1) != 0)
				itemLayout[itemIndex << 2] = contentWidth - itemLayout[(itemIndex << 2) + 2] >> 1;
			itemIndex++;
		}
		// 内容放不下（或可选项较多）时，重新排版并留出上下箭头的位置
		boolean adjust = false;
		// The first pass lays out with no arrows. If the content overflows, or if a cursor style
		// has room for at least three rows with arrows, a second pass reserves arrow space and
		// places the arrows. The flag switches off after that pass, so there are never more than
		// two passes.
		do {
			if (adjust) {
				contentTop = topMargin + arrowHalfSize;
				contentViewHeight = contentHeightLocal;
				arrowCenterX = viewWidth >> 1;
				arrowUpY = contentTop - arrowHalfSize + (arrowHalfSize >> 1);
				arrowDownY = contentTop + contentViewHeight + (arrowInset >> 1);
			} else {
				contentViewHeight = availHeight;
			}
			// Mode 1 leaves a 1 px gap above and below the text.
			if (layoutMode == 1) {
				contentTop++;
				contentViewHeight -= 2;
			}
			if (layoutMode == 1)
				itemStep = contentViewHeight / altFontHeight * altFontHeight;
			int accum = 0;
			for (int i = 0; i < itemCount; i++) {
				itemLayout[(i << 2) + 1] = accum;
				accum += itemLayout[(i << 2) + 3];
				// In mode 1 each item starts on the line grid. A running total of 30 with 14 px
				// lines is rounded up to 42.
				if (layoutMode == 1 && accum != 0)
					accum = ((accum - 1) / altFontHeight + 1) * altFontHeight;
			}
			if (itemCount > 0)
				contentHeight = itemLayout[(itemCount - 1 << 2) + 1]
						+ itemLayout[(itemCount - 1 << 2) + 3];
			if (adjust)
				adjust = false;
			else if (contentHeight > contentViewHeight && !scrollLocked)
				adjust = true;
			else if (!measureOnly && showCursor) {
				if (layoutMode == 0 && contentHeightLocal / rowHeight >= 3)
					adjust = true;
				else if (layoutMode == 1 && contentHeightLocal / altFontHeight >= 3)
					adjust = true;
			}
		} while (adjust);
		// Measuring stops here, before focus, scrolling and pages are touched.
		if (measureOnly)
			return;
		if (layoutMode == 0)
			visibleRows = contentViewHeight / rowHeight;
		if (focusedIndex == -1)
			focusedIndex = 0;
		// Focus stays on the current item if it is focusable. Otherwise it moves to the nearest
		// focusable item before it, wrapping around. Starting from -1, the search begins at item
		// 0.
		focusedIndex = findNextFocusable(focusedIndex);
		if (focusedIndex != -1)
			focusedIndex = findPrevFocusable(focusedIndex);
		scrollOffset = 0;
		pageIndex = 0;
		if (focusedIndex != -1)
			moveFocus(focusedIndex);
		if (layoutMode == 1) {
			// 计算每页的起始偏移，尽量不把多行项拆到两页
			Vector flatList = new Vector();
			int offset = 0;
			int idx = 0;
			int accum;
			// Each page starts at offset and nominally ends at offset plus itemStep. The scan
			// finds the first item that reaches that end. For types 1 and 10, the page break can
			// move back to that item's top. If the break would not move forward, the page advances
			// by a full step instead.
			while (offset < contentHeight) {
				flatList.addElement(new Integer(offset));
				accum = offset + itemStep;
				while (idx < itemCount && itemLayout[(idx << 2) + 1] + itemLayout[(idx
						<< 2) + 3] < accum)
					idx++;
				if (idx == itemCount)
					break;
				int itemTop = itemLayout[(idx << 2) + 1];
				if ((itemTypes[idx] == 1 || itemTypes[idx] == 10)
						&& (accum - itemTop) / altFontHeight < itemIndent[idx])
					accum = itemTop;
				offset = accum <= offset ? offset + itemStep : (accum);
			}
			pageOffsets = new int[flatList.size()];
			int flatIdx = 0;
			while (flatIdx < pageOffsets.length) {
				pageOffsets[flatIdx] = ((Integer) flatList.elementAt(flatIdx)).intValue();
				flatIdx++;
			}
		}
		// In row mode, pixels left over below the whole visible rows are split above and below.
		// For example, 100 px with 7 rows of 14 px leaves 2 px, so the content moves down 1 px.
		if (layoutMode == 0 && contentViewHeight < contentHeight)
			contentTop += contentViewHeight - visibleRows * rowHeight >> 1;
	}
	public final void setOrigin(int x, int y, int width, int height) {
		// Layout runs before the new origin is stored, so its bottom limit uses the originY left
		// from an earlier call (0 at first). The new x and y take effect when painting.
		layout(width, height, false);
		originX = x;
		originY = y;
	}
	/**
	 * Rebuilds the soft keys and restarts the title at its first line, which is held for a full
	 * FRAME_TIME.
	 */
	public final void reset() {
		resetItemScroll();
		scrollIndex = pendingScroll = 0;
		scrollTimer = FRAME_TIME;
	}
	/**
	 * Advances time by delta and returns the queued event once, or null. In auto-scroll mode
	 * animCounter waits FRAME_TIME between steps. Phase 1 moves forward one page at a time until
	 * the end. Phase 2 first posts an event of kind 2 after one more interval, then moves back to
	 * the top, and then phase 1 starts again.
	 */
	public final int[] update(int delta) {
		if (scrollLocked && contentHeight > contentViewHeight) {
			if (animCounter < FRAME_TIME) {
				animCounter += delta;
				if (animCounter >= FRAME_TIME && scrollPending) {
					pendingEvent[0] = 2;
					hasPendingEvent = true;
					scrollPending = false;
				}
			} else if (animPhase == 1) {
				if (scrollOffset < contentHeight - contentViewHeight) {
					pendingScroll = 1;
					animCounter = 0;
				} else {
					animPhase = 2;
					animCounter = 0;
					scrollPending = true;
				}
			} else if (animPhase == 2) {
				if (scrollOffset > 0) {
					pendingScroll = 2;
					animCounter = 0;
				} else {
					animPhase = 1;
					animCounter = 0;
				}
			}
		}
		// Applies a page request only when the content overflows, keeping pageIndex between 0 and
		// the last page.
		if (pendingScroll != 0 && contentHeight > contentViewHeight) {
			if (pendingScroll == 2)
				pageIndex = Math.max(0, pageIndex - 1);
			else if (pendingScroll == 1)
				pageIndex = Math.min(pageOffsets.length - 1, pageIndex + 1);
			scrollOffset = pageOffsets[pageIndex];
			pendingScroll = 0;
		}
		// Multi-line titles show one line at a time and move to the next line every FRAME_TIME.
		if (hasTitle) {
			String[] lines = null;
			if (titleLines != null)
				lines = titleLines;
			if (lines != null) {
				int frameCount = lines.length;
				animTimer = scrollTimer;
				animFrame = scrollIndex;
				advanceAnimation(delta, frameCount);scrollIndex = animFrame;
				scrollTimer = animTimer;
			}
		}
		// The focused item cycles through its wrapped lines the same way, using its own timer.
		for (int idx = 0; idx < itemCount; idx++)
			if (idx == focusedIndex && itemWrappedLines[idx] != null) {
				animTimer = itemScrollTimer;
				animFrame = itemScrollIndex;
				advanceAnimation(delta, itemWrappedLines[idx].length);
				itemScrollIndex = animFrame;
				itemScrollTimer = animTimer;
			}
		// The same array is handed back each time, so callers must read it before the next key
		// press queues another event.
		if (hasPendingEvent) {
			hasPendingEvent = false;
			return pendingEvent;
		} else
			return null;
	}
	/**
	 * Time between animation steps, in the same units as the delta passed to update.
	 */
	private static final int FRAME_TIME = 2000;
	/**
	 * Draws the header, background, frame, title, items and arrows, each under its own clip, and
	 * restores the caller's clip at the end. When an IconSet is loaded, the header and background
	 * use the full 128 px area instead of a colour fill.
	 */
	public final void paint(Graphics graphics) {
		int listX = originX;
		int listY = originY;
		if (drawFrame) {
			listX += 4;
			listY += 4;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		int titleX = 0, titleY = 0, titleW = 0, titleH = 0;
		int bgX = listX, bgY = listY, bgW = viewWidth, bgH = viewHeight;
		if (hasTitle) {
			titleX = listX;
			titleY = listY;
			titleW = viewWidth;
			titleH = titleHeight;
		}
		if (hasTitle && hasHeader) {
			if (iconSet != null)
				graphics.setClip(0, 0, 128, 128);
			else {
				graphics.setClip(titleX, titleY, titleW, titleH);
				fillBackground(graphics, titleX, titleY, titleW, titleH, headerColor);
			}
			bgY += titleH;
			bgH -= titleH;
		}
		if (drawBackground) {
			if (iconSet != null) {
				graphics.setClip(0, 0, 128, 128);
				IconSet.drawBackdrop(graphics);
			} else {
				graphics.setClip(bgX, bgY, bgW, bgH);
				fillBackground(graphics, bgX, bgY, bgW, bgH, backgroundColor);
			}
		}
		// Grows the background rectangle back over the header and 4 px outward on each side. It
		// then draws three dark outlines and one outline in the background colour at a 2 px inset.
		if (drawFrame) {
			if (hasHeader) {
				bgY -= titleH;
				bgH += titleH;
			}
			bgX -= 4;
			bgY -= 4;
			bgW += 8;
			bgH += 8;
			int frameH = bgH;
			int frameW = bgW;
			int frameY = bgY;
			int frameX = bgX;
			int saveX = graphics.getClipX();
			int saveY = graphics.getClipY();
			int saveW = graphics.getClipWidth();
			int saveH = graphics.getClipHeight();
			graphics.setClip(frameX, frameY, frameW, frameH);
			graphics.setColor(0x3b2a18);
			graphics.drawRect(frameX, frameY, frameW - 1, frameH - 1);
			graphics.drawRect(frameX + 1, frameY + 1, frameW - 3, frameH - 3);
			graphics.drawRect(frameX + 3, frameY + 3, frameW - 7, frameH - 7);
			graphics.setColor(backgroundColor);
			graphics.drawRect(frameX + 2, frameY + 2, frameW - 5, frameH - 5);
			graphics.setClip(saveX, saveY, saveW, saveH);
		}
		int bodyY = listY;
		if (hasTitle) {
			int titleDrawX = titleX + titleOffsetX;
			graphics.setClip(titleDrawX, titleY, titleW, titleHeight);
			if (style == 16)
				drawTitle(graphics, titleDrawX + titleHeight / 8, titleY + titleHeight / 8, titleH);
			else
				drawTitle(graphics, titleDrawX, titleY, titleH);
			bodyY += titleHeight;
		}
		graphics.setClip(listX, bodyY, viewWidth, (viewHeight - titleHeight));
		// Bit 2 of layoutFlags centres short content vertically within the viewport.
		if ((layoutFlags & 2) != 0 && contentHeight < contentViewHeight)
			listY += contentViewHeight - contentHeight >> 1;
		if (layoutMode == 0) {
			for (int idx = 0; idx < itemCount; idx++) {
				int drawX = listX + contentPaddingX + itemLayout[idx << 2];
				int drawY = itemLayout[(idx << 2) + 1] - scrollOffset;
				int drawW = itemLayout[(idx << 2) + 2];
				int drawH = itemLayout[(idx << 2) + 3];
				// In row mode, only rows that fit completely in the viewport are drawn.
				if (drawY >= 0 && drawY + drawH <= contentViewHeight) {
					drawY += listY + contentTop;
					graphics.setClip(listX + contentPaddingX, listY + contentTop,
							contentWidth, contentViewHeight);
					drawItem(graphics, idx, drawX, drawY, drawW, drawH, listX);
				}
			}
		} else if (layoutMode == 1)
			for (int idx = 0; idx < itemCount; idx++) {
				int drawX = contentPaddingX + itemLayout[idx << 2];
				int drawY = contentTop + itemLayout[(idx << 2) + 1] - scrollOffset;
				int drawW = itemLayout[(idx << 2) + 2];
				int drawH = itemLayout[(idx << 2) + 3];
				// In mode 1, any item that touches the viewport is drawn, and drawItem clips it to
				// the current page.
				if (drawY + drawH >= contentTop &&
						drawY < contentTop + contentViewHeight) {
					graphics.setClip(listX + contentPaddingX, listY + contentTop,
							contentWidth, contentViewHeight);
					drawItem(graphics, idx, listX + drawX, listY + drawY, drawW,
							drawH, listX);
				}
			}
		if (scrollLocked || layoutMode == 101) {
		} else {
			int showUp = scrollOffset > 0 ? 1 : 0;
			int showDown = scrollOffset + contentViewHeight < contentHeight ? 1 : 0;
			if (showUp != 0) {
				// The clip is half the image high, so only the top half of the sprite shows as the
				// up arrow.
				int upX = listX + arrowCenterX - (arrowImage.getWidth() >> 1);
				int upY = listY + arrowUpY - (arrowImage.getHeight() >> 2);
				graphics.setClip(upX, upY, arrowImage.getWidth(), arrowImage.getHeight()
						>> 1);
				graphics.drawImage(arrowImage, upX, upY, Graphics.TOP | Graphics.LEFT);
			}
			if (showDown != 0) {
				int downX = listX + arrowCenterX - (arrowImage.getWidth() >> 1);
				int downY = listY + arrowDownY - (arrowImage.getHeight() >> 2);
				graphics.setClip(downX, downY, arrowImage.getWidth(), arrowImage.getHeight()
						>> 1);
				// The image is drawn half its height higher, so the same half-height clip shows
				// its bottom half as the down arrow.
				graphics.drawImage(arrowImage, downX, downY - (arrowImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setClip(clipX, clipY, clipW, clipH);
	}
	/**
	 * action 0 handles keys mapped through GameCanvas, and action 3 handles soft keys matched
	 * against softKeyIds. Keys are ignored while an event is still queued. A result of 1 queues
	 * the focused item's value, and a result of 0 queues the key code.
	 */
	public final void keyPressed(int keyCode, int action) {
		int result = -1;
		if (hasPendingEvent) {
		} else {
			switch (action) {
				case 0: {
					int mappedKey = GameCanvas.mapKey(keyCode);
					if (layoutMode == 0 && focusedIndex != -1 && (itemTypes[focusedIndex]
							== 4 || itemTypes[focusedIndex] == 5) && itemDisabled[focusedIndex] != 1) {
						int oldOption = selectedOption[focusedIndex];
						if (mappedKey == Canvas.KEY_NUM4)
							selectedOption[focusedIndex]--;
						else if (mappedKey == Canvas.KEY_NUM6)
							selectedOption[focusedIndex]++;
						// Wraps the option index around, e.g. with 3 options, pressing 4 at index
						// 0 gives -1, and (-1 + 3) % 3 = 2. An event is raised only if the index
						// changed.
						selectedOption[focusedIndex] = (selectedOption[focusedIndex] + optionCount[focusedIndex]) % optionCount[focusedIndex];
						if (selectedOption[focusedIndex] != oldOption)
							result = 1;
					}
					// Key 5 activates a type-0 item or advances an option item in row mode. In
					// other modes it reports the select soft key code as an event of kind 0.
					if (mappedKey == Canvas.KEY_NUM5)
						if (layoutMode == 0 || layoutMode == 101) {
							if (focusedIndex != -1 && itemDisabled[focusedIndex] != 1) {
								if (itemTypes[focusedIndex] == 0)
									result = 1;
								else if (!(itemTypes[focusedIndex] != 5 && itemTypes[focusedIndex] != 4)) {
									selectedOption[focusedIndex] = (selectedOption[focusedIndex] + 1) % optionCount[focusedIndex];
									result = 1;
								}
							}
						} else if ((keyCode = softKeyIds[0]) != -1)
							result = 0;
					// Up and down move focus with wrap-around in row mode. In mode 1 they request
					// the previous or next page.
					if (mappedKey == Canvas.KEY_NUM2 && layoutMode != 101) {
						if (layoutMode == 0 || layoutMode == 101) {
							int prev;
							if ((prev = findPrevFocusable(focusedIndex)) != -1) {
								moveFocus(prev);
								resetItemScroll();
							}
						} else if (layoutMode == 1)
							pendingScroll = 2;
					}
					if (mappedKey == Canvas.KEY_NUM8 && layoutMode != 101)
						if (layoutMode == 0 || layoutMode == 101) {
							int next;
							if ((next = findNextFocusable(focusedIndex)) != -1) {
								moveFocus(next);
								resetItemScroll();
							}
						} else if (layoutMode == 1)
							pendingScroll = 1;
					break;
				}
				case 3:
					if (layoutMode == 0 || layoutMode == 101) {
						if (keyCode == softKeyIds[1])
							result = 0;
						if (focusedIndex != -1 && itemDisabled[focusedIndex] != 1 && keyCode == softKeyIds[0]) {
							if (itemTypes[focusedIndex] == 4 || itemTypes[focusedIndex] == 5)
								selectedOption[focusedIndex] = (selectedOption[focusedIndex] + 1) % optionCount[focusedIndex];
							result = 1;
						}
					} else
						result = 0;
					break;
			}
		}
		if (result != -1) {
			hasPendingEvent = true;
			pendingEvent[0] = result;
			if (result == 1)
				pendingEvent[1] = itemValues[focusedIndex];
			else
				pendingEvent[1] = keyCode;
		}
	}
	/**
	 * Focuses index if it is focusable, otherwise the next focusable item after it. In row mode
	 * the scroll centres the target row. For example, with 5 visible rows and the target at row 6,
	 * the top row becomes 4 and scrollOffset is 4 × rowHeight. The top row is capped so the last
	 * visible row is the end of the content.
	 */
	public final void moveFocus(int index) {
		int prevFocus = focusedIndex;
		focusedIndex = findNextFocusable(index - 1);
		if (focusedIndex == -1)
			return;
		if ((layoutMode == 3 || layoutMode == 4) && focusedIndex != prevFocus)
			((MenuList) null).moveFocus(0);
		itemScrollIndex = 0;
		itemScrollTimer = FRAME_TIME;
		skipScrollReset = true;
		if (contentHeight <= contentViewHeight || layoutMode == 101)
			scrollOffset = 0;
		else if (layoutMode == 0) {
			int topRow = scrollOffset / rowHeight;
			int maxRow = contentHeight / rowHeight;
			int targetRow = itemLayout[(index << 2) + 1] / rowHeight;
			int visibleLine = Math.max(Math.min(Math.max(topRow, targetRow - (visibleRows
					>> 1)), targetRow - (visibleRows - 1 >> 1)), 0);
			visibleLine = Math.min(visibleLine, maxRow - visibleRows) * rowHeight;
			scrollOffset = visibleLine;
		}
	}
	public static void fillBackground(Graphics graphics, int x, int y,
			int width, int height, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}
	public static String[] wrapTextWithFonts(String text, Object[] fonts, int width) {
		activeFontData = fonts;
		return splitLines(text, width, 0, 0, true);
	}
	/**
	 * Takes elapsed from the timer. When the timer drops below zero, it moves one frame forward,
	 * wrapping to 0, and adds one FRAME_TIME. For example, a timer of 500 with 700 elapsed gives
	 * -200, then the frame advances and the timer becomes 1800. Only one frame moves per call.
	 */
	private void advanceAnimation(int elapsed, int frames) {
		animTimer -= elapsed;
		if (animTimer < 0) {
			animFrame++;if (animFrame >= frames) animFrame = 0;
			animTimer += FRAME_TIME;
		}
	}
	private void drawTitle(Graphics graphics, int x, int y, int height) {
		// Index -2 tells drawItemText to draw the title lines with the title font.
		drawItemText(graphics, -2, x, y, titleWidth, height);
	}
	private void drawItem(Graphics graphics, int index, int x, int y,
			int width, int height, int baseX) {
		// In mode 1 the clip height is limited to the next page's start minus scrollOffset, so the
		// following page's lines stay hidden.
		if (layoutMode == 1) {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipW = graphics.getClipWidth();
			int clipH = graphics.getClipHeight();
			int itemTop = y + scrollOffset;
			int end = contentHeight;
			if (pageIndex < pageOffsets.length - 1)
				end = pageOffsets[pageIndex + 1];
			graphics.setClip(clipX, clipY, clipW, Math.min(clipH, end
					- (itemTop - y)));
		}
		int textW = itemTextWidth[index];
		int extraOff = itemExtraOffset[index];
		if (layoutMode == 1 && textW > 0)
			extraOff = 0;
		// The focused row in row mode and any type-10 item get a filled bar. Style 10 fills the
		// full width of the icon area.
		if ((index == focusedIndex && layoutMode == 0)
				|| itemTypes[index] == 10) {
			if (itemTypes[index] == 10)
				graphics.setColor(highlightColor);
			else graphics.setColor(selectionColor);
			if (style == 10) {
				graphics.setClip(0, 0, iconAreaWidth, iconAreaHeight);
				graphics.fillRect(0, y, iconAreaWidth, height);
			} else
				graphics.fillRect(baseX + contentPaddingX, y, contentWidth, height);
		}
		drawItemText(graphics, index, x + extraOff, y, textW, height);
		if (itemTypes[index] == 5) {
			int optW = itemOptionWidth[index];
			int gap = itemOptionGap[index];
			// The selected option is drawn right-aligned in its reserved column and centred
			// vertically in the row.
			int optX = x + width - optW - gap;
			int sel = selectedOption[index];
			if (itemOptions[index] != null) {
				String text = itemOptions[index][sel];
				if (text != null) {
					int textX = optX + gap + 1;
					int textY = y + (height - mainFontHeight >> 1);
					drawText(mainFontData, graphics, text, textX, textY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
	private void drawItemText(Graphics graphics, int index, int x, int y,
			int width, int height) {
		String[] lines;
		if (index == -2)
			lines = titleLines;
		else lines = itemWrappedLines[index];
		if (lines != null) {
			x++;
			int lineH;
			Object[] fontData;
			if (index == -2) {
				lineH = normalFontHeight;
				fontData = normalFontData;
			} else if (layoutMode == 0) {
				lineH = mainFontHeight;
				fontData = mainFontData;
			} else {
				lineH = altFontHeight;
				fontData = altFontData;
			}
			// Mode-1 items draw only the lines that fall in the clip. For example, with y 20, clip
			// top 48 and 14 px lines, the first line is (48 - 20) / 14 = 2. A clip 30 px high adds
			// ceil(30 / 14) = 3 lines, capped at the line count.
			if (index != -2 && layoutMode == 1) {
				int clipY = graphics.getClipY();
				int clipHeight = graphics.getClipHeight();
				int row = 0;
				if (y < clipY)
					row = (clipY - y) / lineH;
				int remainder = clipY + clipHeight - (y + row * lineH);
				int endRow = Math.min(row + (remainder == 0 ? 0
						: (remainder - 1) / lineH + 1), itemWrappedLines[index].length);
				int extraOffset = 0;
				int indentRows = 0;
				if (layoutMode == 1) {
					extraOffset = itemExtraOffset[index];
					indentRows = itemIndent[index];
				}
				for (; row < endRow; row++) {
					String line = itemWrappedLines[index][row];
					int lineX = x;
					int lineY = y + lineH * row;
					if (row < indentRows)
						lineX += extraOffset;
					else if ((layoutFlags & 1) != 0)
						lineX += (width - measureTextWidth(fontData, line)
								>> 1) - 1;
					drawText(fontData, graphics, line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// Single-line drawing is centred vertically. The title shows its current cycling
				// line, and is centred when alignFlags is exactly 1. The focused item shows its
				// cycling line, and other items show their first line.
				int lineY = y + (height - lineH >> 1);
				int li = 0;
				if (index == -2) {
					li = scrollIndex;
					if (alignFlags == 1 && lines.length > 1) {
						int textW = measureTextWidth(fontData, lines[li]);
						x += titleWidth - textW >> 1;
					}
				} else if (index == focusedIndex)
					li = itemScrollIndex;
				drawText(fontData, graphics, lines[li], x, lineY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	/**
	 * Rebuilds the soft keys through GameCanvas and leaves out the select key when the focused
	 * item is disabled. Mode 1 returns to the first page. If this call did not follow moveFocus,
	 * the zeroed timer makes the focused item change line at the next update.
	 */
	private void resetItemScroll() {
		GameCanvas.clearSoftKeys();
		int disabled = 0;
		int softKey;
		if (itemDisabled != null && focusedIndex < itemDisabled.length
				&& focusedIndex != -1) disabled = itemDisabled[focusedIndex];
		if ((softKey = softKeyIds[0]) != -1 && disabled != 1)
			GameCanvas.placeSoftKey(softKey, 0);
		if ((softKey = softKeyIds[1]) != -1)
			GameCanvas.placeSoftKey(softKey, 0);
		if (layoutMode == 1) {
			scrollOffset = 0;
			pageIndex = 0;
		}
		if (skipScrollReset) {
			skipScrollReset = false;
		} else itemScrollTimer = 0;
	}
	/**
	 * Checks each slot once in a circle, starting after from and ending with from itself. It
	 * returns -1 if no slot is focusable, and from -1 it starts at item 0.
	 */
	private int findNextFocusable(int from) {
		if (itemCount == 0)
			return -1;
		int index = from;
		for (int i = itemCount; i-- > 0; ) {
			index = (index + 1) % itemCount;
			if (isFocusable(index))
				return index;
		}
		return -1;
	}
	private int findPrevFocusable(int from) {
		if (itemCount == 0)
			return -1;
		int index = from;
		// Treating -1 as 0 makes the backward scan start at the last item.
		if (index == -1) index = 0;
		for (int i = itemCount; i-- > 0; ) {
			index = (index + itemCount - 1) % itemCount;
			if (isFocusable(index))
				return index;
		}
		return -1;
	}
	private boolean isFocusable(int index) {
		return itemTypes[index] == 0 || itemTypes[index] == 3 || itemTypes[index]
				== 4 || itemTypes[index] == 5 || itemTypes[index] == 7;
	}
	// 按文本中的两字符“\n”分段，再按像素宽度折行（优先在空格、'.'、'/' 处断开）
	private static String[] splitLines(String text, int width, int reserved1,
			int reserved2, boolean unusedFlag) {
		char[] separators = {'.', '/'};
		Object[] fonts = activeFontData;
		// The outline adds 2 px to every measured width, so the width available for glyphs shrinks
		// by the same amount.
		int maxWidth = width - (((boolean[]) fonts[0])[0] ? 2 : 0);
		int lineStart = 0;
		int lineEnd = 0;
		int textLength = text.length();
		Vector vector = new Vector();
		if (text.length() == 0)
			vector.addElement(text);
		while (lineEnd < textLength) {
			if ((lineEnd = text.indexOf("\\n", lineStart)) == -1)
				lineEnd = textLength;
			int lineDone = 0;
			while (lineDone == 0) {
				int pos = lineStart;
				int lineWidth = 0;
				int lastSpace = -1;
				while (lineWidth <= maxWidth && pos < lineEnd) {
					char ch = text.charAt(pos);
					lineWidth += ((Font) activeFontData[2]).charWidth(ch);
					pos++;
					if (ch == ' ')
						lastSpace = pos;
				}
				if (pos == lineEnd && lineWidth <= maxWidth)
					lineDone = 1;
				else if (lastSpace != -1)
					pos = lastSpace - 1;
				else {
					pos--;
					int breakFound = 0;
					for (int back = pos; back > lineStart && breakFound ==
							0; back--) {
						char ch2 = text.charAt(back);
						int sepIdx = separators.length;
						while (--sepIdx >= 0 && breakFound == 0)
							if (ch2 == separators[sepIdx]) {
								pos = back + 1;
								breakFound = 1;
							}
					}
				}
				vector.addElement(text.substring(lineStart, pos));
				if (lineDone != 0 && pos < textLength)
					pos += 2;
				else if (lastSpace != -1)
					pos++;
				lineStart = pos;
			}
		}
		String[] result = new String[vector.size()];
		int k = 0;
		while (k < result.length) {
			result[k] = (String) vector.elementAt(k);
			k++;
		}
		activeFontData = null;
		return result;
	}
	/**
	 * Empties every slot but keeps itemCount. Focus moves as each focused slot is cleared.
	 */
	public final void clearAllItems() {
		if (itemTypes != null) {
			int idx = 0;
			while (idx < itemCount) {
				clearItem(idx);
				idx++;
			}
		}
	}
	// fontData：[0] 是否描边，[1] {文字色, 描边色}，[2] 字体
	public static void initFontData(Object[] fontData, Font font, int color, int outlineColor) throws IOException {
		// fontData needs at least three slots. Outlining is on unless outlineColor is -1.
		boolean[] outlined = new boolean[1];
		fontData[0] = outlined;
		int[] colors = new int[2];
		fontData[1] = colors;
		fontData[2] = font;
		colors[0] = color;
		colors[1] = outlineColor;
		outlined[0] = outlineColor != -1;
	}
	public static final int measureTextWidth(Object[] fontData, String text) {
		// An outlined font adds 1 px on each side, so widths and heights grow by 2.
		return ((Font) fontData[2]).stringWidth(text) + (((boolean[]) fontData[0])[0] ? 2 : 0);
	}
	public static final int measureFontHeight(Object[] fontData) {
		return ((Font) fontData[2]).getHeight() + (((boolean[]) fontData[0])[0] ? 2 : 0);
	}
	/**
	 * Null text draws nothing. Outlined text is moved 1 px inward from its anchor so the outline
	 * stays within the measured box. It is drawn in the outline colour at the four 1 px
	 * neighbours, then in the text colour on top. The previous colour is restored afterwards.
	 */
	public static final void drawText(Object[] fontData, Graphics graphics,
			String text, int x, int y, int anchor) {
		if (text == null)
			return;
		graphics.setFont((Font) fontData[2]);
		int oldColor = graphics.getColor();
		if (((boolean[]) fontData[0])[0]) {
			if ((anchor & Graphics.LEFT) != 0)
				x++;
			else if ((anchor & Graphics.RIGHT) != 0)
				x--;
			if ((anchor & Graphics.TOP) != 0)
				y++;
			else if ((anchor & Graphics.BOTTOM) != 0)
				y--;
			graphics.setColor(((int[]) fontData[1])[1]);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}
		graphics.setColor(((int[]) fontData[1])[0]);
		graphics.drawString(text, x, y, anchor);
		graphics.setColor(oldColor);
	}
}
