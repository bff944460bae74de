/*
 * Implements a popup menu whose items form a tree: each parent's children are a circular doubly
 * linked list, and a flat vector also holds every item added. Items are built with addItem or
 * addShortcut, show opens the menu by swapping the owner's soft-key commands, and close puts them
 * back. paint draws one cascading panel per level, from the top level down to the level of the
 * current item, and stores each visible row's bounds on its item. handlePointer hit-tests those
 * bounds and turns taps into the key actions that handleKey handles, which move the current
 * pointer, set canvas dirty flags and repaint.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListMenu {
	/**
	 * The owner's commands from before show; close restores them.
	 */
	Command selectCommand = null;
	Command backCommand = null;
	/**
	 * When mode is -125, rows have no number prefix and choosing a row sends its value as a key to
	 * the current page. Other negative modes route actions through dispatchAction, and
	 * non-negative modes through doAction.
	 */
	private byte mode = 0;
	/**
	 * Set to 1 by show and to 0 by close.
	 */
	byte state = 0;
	private BookmarkItem root = null;
	private BookmarkItem current = null;
	/**
	 * When false, paint resets posX and posY to the left edge and the toolbar top on every call.
	 */
	private boolean autoLayout = false;
	int posX = -1;
	int posY = -1;
	/**
	 * Running origin for the next panel; paintLevel moves it so that submenus cascade.
	 */
	private int drawX = -1;
	private int drawY = -1;
	private Vector nodes = null;
	private BrowserCanvas canvas = null;
	private MenuScreen owner = null;
	/**
	 * Rewritten from the current font on every paintLevel call.
	 */
	public static int minWidth = 60;

	public ListMenu(BrowserCanvas brwBrowserCanvas) {
		this(40, 0, brwBrowserCanvas);
	}

	public ListMenu(int iCap, int iMode, BrowserCanvas brwBrowserCanvas) {
		// Auto layout defaults to on only for mode 1.
		this(iCap, iMode, brwBrowserCanvas, iMode == 1);
	}

	public ListMenu(int iCap, int iMode, BrowserCanvas brwBrowserCanvas, boolean bAutoLayout) {
		this.nodes = new Vector(iCap);
		// Sentinel whose children are the top-level items; it is never painted itself.
		this.root = new BookmarkItem();
		this.canvas = brwBrowserCanvas;
		this.autoLayout = bAutoLayout;
		this.mode = (byte) iMode;
		this.root.label = "root";
	}

	public final BookmarkItem addItem(String sLabel, byte bAction, BookmarkItem bkParent) {
		return this.addShortcut(sLabel, 0, bAction, bkParent);
	}

	public final BookmarkItem addShortcut(String sLabel, int iValue, byte bAction, BookmarkItem bkParent) {
		BookmarkItem bk = new BookmarkItem();
		bk.label = sLabel;
		bk.value = iValue;
		bk.action = bAction;
		// A null parent means the item goes on the top level.
		if (bkParent == null) {
			bkParent = this.root;
		}
		bk.parent = bkParent;
		if (bkParent.child != null) {
			// walk the circular sibling list to its last element and append there
			BookmarkItem bkSibling = bkParent.child;
			while (true) {
				// The last sibling is the one whose next wraps to the first child; the four links
				// insert bk between it and the first child. For example, with the ring A<->B,
				// adding C gives B.next = C, C.next = A and A.prev = C.
				if (bkSibling.next == bkSibling.parent.child) {
					bkSibling.next = bk;
					bkParent.child.prev = bk;
					bk.prev = bkSibling;
					bk.next = bkParent.child;
					break;
				}
				bkSibling = bkSibling.next;
			}
		} else {
			// A lone child points to itself both ways, so loops that stop on returning to the
			// first child run exactly once.
			bkParent.child = bk;
			bk.next = bk;
			bk.prev = bk;
		}
		this.nodes.addElement(bk);
		return bk;
	}

	public final void paint(Graphics g) {
		if (!this.autoLayout) {
			this.posX = 1;
			this.posY = BrowserCanvas.toolbarBounds[0];
		}
		// Clears old bounds so that hitTest ignores rows not drawn in this pass.
		this.clearLayout(this.root);
		this.drawX = this.posX;
		this.drawY = this.posY;
		Stack sStack = new Stack();
		if (this.current == null) {
			this.current = this.root.child;
		}
		BookmarkItem bkCurrent = this.current;
		// Pushes from the current item up to the top level, so pops come outermost first; each
		// paintLevel leaves drawX and drawY where the next, deeper panel starts.
		do {
			sStack.push(bkCurrent);
		} while ((bkCurrent = bkCurrent.parent) != null && bkCurrent != this.root);
		while (sStack.size() != 0) {
			this.paintLevel((BookmarkItem) sStack.pop(), g);
		}
	}

	/**
	 * Draws the panel for bkNode's siblings and highlights bkNode.
	 */
	private final void paintLevel(BookmarkItem bkNode, Graphics g) {
		if (bkNode == null) {
			return;
		}
		BookmarkItem bkCurrent = bkNode;
		BookmarkItem bkSibling = bkNode.parent.child;
		Vector vcSiblings = new Vector(8);
		Font font = g.getFont();
		int iStyle = font.getStyle();
		int iSize = font.getSize();
		// iStyle is replaced by the key StringUtil.fontKey returns, and iSize by the height
		// StringUtil.fontHeight gives for that key.
		iStyle = StringUtil.fontKey(iStyle, iSize);
		iSize = StringUtil.fontHeight(iStyle);
		int iHighlight = 99999;
		int iWidth = 0;
		// Width of a number prefix, added to each row unless mode is -125; rows with children add
		// 6 more for the arrow.
		int iNumberWidth = StringUtil.stringWidth(iStyle, "9.");
		do {
			int iItemWidth = StringUtil.stringWidth(iStyle, bkSibling.label);
			if (this.mode != -125) {
				iItemWidth += iNumberWidth;
			}
			if (bkSibling.child != null) {
				iItemWidth += 6;
			}
			if (iWidth < iItemWidth) {
				iWidth = iItemWidth;
			}
			if (bkSibling == bkCurrent) {
				iHighlight = vcSiblings.size();
			}
			vcSiblings.addElement(bkSibling);
			bkSibling = bkSibling.next;
		} while (bkSibling != bkNode.parent.child);
		minWidth = StringUtil.stringWidth(iStyle, "\u7f2c\u7f2c\u7f2c ");
		if (iWidth < minWidth) {
			iWidth = minWidth;
		}
		// Adds 8 px of horizontal padding and makes each row 4 px taller than the font; a 14 px
		// font gives 18 px rows.
		iWidth += 8;
		iSize += 4;
		boolean bPagination = false;
		int iElementsCount = vcSiblings.size();
		int iHeight = iElementsCount * iSize;
		// Pages when the rows exceed toolbarBounds[0]. For example, 12 rows of 18 px give 216 >
		// 200, so 200 / 18 = 11 rows fit; 10 rows are shown and the height is 11 * 18, which
		// leaves half a row above and below for the arrows. The parent is marked paged for
		// hitTest.
		if (iHeight > BrowserCanvas.toolbarBounds[0]) {
			bPagination = true;
		}
		int iVisibleElements = BrowserCanvas.toolbarBounds[0] / iSize;
		if (bPagination) {
			iElementsCount = iVisibleElements - 1;
			iHeight = (iElementsCount + 1) * iSize;
			bkCurrent.parent.paged = 1;
		}
		// The top-level panel grows upward from posY. Nested panels start level with the parent
		// row and are pushed up to end above toolbarBounds[0] - 4, then clamped to the screen.
		if (bkNode.parent == this.root) {
			this.drawY -= iHeight;
		} else if (this.drawY + iHeight > BrowserCanvas.toolbarBounds[0] - 4) {
			this.drawY = (BrowserCanvas.toolbarBounds[0] - 4) - iHeight;
		}
		if (this.drawX + iWidth > BrowserCanvas.screenWidth) {
			this.drawX = BrowserCanvas.screenWidth - iWidth;
		}
		if (this.drawX < 0) {
			this.drawX = 0;
		}
		if (this.drawY < 0) {
			this.drawY = 0;
		}
		// Row 0 is the normal palette and row 1 the night palette. Columns: 0 fill, 1 and 2
		// borders, 3 and 4 highlight bands, 5 and 6 highlighted and plain text, 7 and 8
		// highlighted and plain arrows.
		int iColorFormat = canvas.nightMode ? 1 : 0;
		int[][] aiColors = {
				{ 14672871, 15725815, 5595244, 2303016, 2303016, 16777215, 2698551, 16777215, 2698551 },
				{ 1645344, 2171689, 0, 1129043, 1129043, 4877708, 4147541, 4877708, 4147541 } };
		g.setColor(aiColors[iColorFormat][0]);
		g.fillRect(this.drawX, this.drawY, iWidth, iHeight);
		g.setColor(aiColors[iColorFormat][1]);
		g.drawRect(this.drawX + 1, this.drawY + 1, iWidth - 2, iHeight - 2);
		g.setColor(aiColors[iColorFormat][2]);
		g.drawRect(this.drawX, this.drawY, iWidth, iHeight);
		int iOldY = this.drawY;
		int iStartIndex = 0;
		// Up arrow made of four widening lines; the rows then start half a row lower.
		if (bPagination) {
			int iCX = this.drawX + (iWidth >> 1);
			int iCY = this.drawY + (iSize >> 2);
			g.setColor(aiColors[iColorFormat][7]);
			for (int iRow = 0; iRow < 4; iRow++) {
				g.drawLine(iCX - iRow, iCY + iRow, iCX + iRow, iCY + iRow);
			}
			this.drawY += iSize >> 1;
			// Scrolls so the highlight is the last visible row. For example, with 10 visible rows
			// and the highlight at index 14, the start is 5 and rows 5 to 14 are drawn.
			if ((iHighlight - (iElementsCount - 1) > 0)) {
				iStartIndex = iHighlight - (iElementsCount - 1);
			}
		}
		// 48 is ASCII '0', so index 0 is prefixed "1.".
		int iAsciiIndex = iStartIndex + 1 + 48;
		for (int iElementIterator = iStartIndex; iElementIterator < iElementsCount + iStartIndex; iElementIterator++) {
			BookmarkItem bkEntry = (BookmarkItem) vcSiblings.elementAt(iElementIterator);
			// Bounds kept for hitTest; rows outside the window keep the -1 set by clearLayout.
			bkEntry.x = (short) this.drawX;
			bkEntry.y = (short) this.drawY;
			bkEntry.width = (short) iWidth;
			bkEntry.height = (short) iSize;
			if (iElementIterator == iHighlight) {
				// Records the highlighted row's y so the next panel opens level with it.
				iOldY = this.drawY;
				GraphicsUtil.saveState(g);
				GraphicsUtil.fillColorBands(new int[] { aiColors[iColorFormat][3], aiColors[iColorFormat][4] }, this.drawX + 2,
						this.drawY + 2, iWidth - 4, iSize - 3, false, g);
				GraphicsUtil.restoreState(g);
			}
			if (iElementIterator == iHighlight) {
				g.setColor(aiColors[iColorFormat][5]);
			} else {
				g.setColor(aiColors[iColorFormat][6]);
			}
			String sDisplayText;
			if (this.mode != -125) {
				sDisplayText = StringUtil.appendSuffix(new String(new byte[] { (byte) iAsciiIndex, '.' }), bkEntry.label);
			} else {
				sDisplayText = bkEntry.label;
			}
			GraphicsUtil.drawAlignedText(sDisplayText, this.drawX + 4, this.drawY, iWidth - 2, iSize, 1, 2, false, g);
			iAsciiIndex++;
			if (bkEntry.child != null) {
				int iCX = this.drawX + iWidth - 6;
				int iCY = this.drawY + (iSize >> 1);
				GraphicsUtil.saveState(g);
				if (iElementIterator == iHighlight) {
					g.setColor(aiColors[iColorFormat][7]);
				} else {
					g.setColor(aiColors[iColorFormat][8]);
				}
				g.fillTriangle(iCX + 2, iCY, iCX - 2, iCY + 4, iCX - 2, iCY - 4);
				GraphicsUtil.restoreState(g);
			}
			this.drawY += iSize;
		}
		if (bPagination) {
			int iCX = this.drawX + (iWidth >> 1);
			int iCY = this.drawY + (iSize >> 2);
			g.setColor(aiColors[iColorFormat][8]);
			for (int iRow = 0; iRow < 4; iRow++) {
				g.drawLine(iCX - iRow, iCY - iRow, iCX + iRow, iCY - iRow);
			}
		}
		this.drawY = iOldY;
		// The next panel starts at the highlighted row and overlaps this one's right edge by 2 px.
		this.drawX += iWidth - 2;
		vcSiblings.removeAllElements();
	}

	/**
	 * Tests panels from the innermost outward until one is hit. A miss everywhere closes the menu,
	 * 998 and 999 act as UP and DOWN, and 0 means hitTest already set current, so FIRE activates
	 * that item.
	 */
	public final void handlePointer(int iX, int iY) {
		if (this.current == null) {
			return;
		}
		Vector vcLevels = new Vector();
		BookmarkItem bkItem = this.current;
		do {
			vcLevels.addElement(bkItem);
		} while ((bkItem = bkItem.parent) != null && bkItem != this.root);
		int iResult = -1;
		while (vcLevels.size() != 0
				&& (iResult = this.hitTest((BookmarkItem) vcLevels.elementAt(0), iX, iY)) <= -1) {
			vcLevels.removeElementAt(0);
		}
		if (iResult == -1) {
			this.close();
		} else if (iResult == 998) {
			this.handleKey(Canvas.UP);
		} else if (iResult == 999) {
			this.handleKey(Canvas.DOWN);
		} else {
			this.handleKey(Canvas.FIRE);
		}
	}

	// Returns -1 for a miss, 0 for an item hit, 998 for the upper and 999 for the lower scroll arrow.
	private final int hitTest(BookmarkItem bkNode, int iX, int iY) {
		int iResult = -1;
		BookmarkItem bkStart;
		BookmarkItem bkItem;
		bkItem = bkStart = bkNode.parent.child;
		// Quick column reject using the first sibling's bounds; it is skipped when that row was
		// not laid out, for example when scrolled away.
		if (bkItem.x >= 0 && (iX < bkItem.x || iX > bkItem.x + bkItem.width)) {
			return -1;
		}
		boolean bHasPages = bkNode.parent.paged == 1;
		boolean bSeenFirst = false;
		boolean bSeenLast = false;
		// Each arrow zone is half the default font height.
		int iArrowHalf = StringUtil.fontHeight(this.canvas.defaultFont) >> 1;
		while (bkItem != null) {
			if (bSeenLast) {
				break;
			}
			// The zone just above the first laid-out row is the up arrow.
			if (bHasPages && !bSeenFirst && bkItem.width > 0) {
				bSeenFirst = true;
				if (bHasPages) {
					int iUpZone = bkItem.y - iArrowHalf;
					if (iY >= iUpZone && iY < bkItem.y) {
						return 998;
					}
				}
			}
			if (bkItem.width > 0) {
				if (StringUtil.inRect(iX, iY, bkItem.x, bkItem.y, bkItem.width, bkItem.height)) {
					iResult = 0;
					this.current = bkItem;
					break;
				}
				// A row whose next is not laid out is the last visible one, and the zone below it
				// is the down arrow.
				if (bHasPages && !bSeenLast && (bkItem.next == null || bkItem.next.width < 0)) {
					bSeenLast = true;
					if (bHasPages) {
						int iDownZone = bkItem.y + bkItem.height;
						if (iY >= iDownZone && iY < iDownZone + iArrowHalf) {
							return 999;
						}
					}
				}
			}
			if ((bkItem = bkItem.next) == bkStart) {
				break;
			}
		}
		return iResult;
	}

	public final void handleKey(int iAction) {
		if (this.current == null) {
			// With no current item, a shown menu simply closes.
			if (this.state == 1) {
				this.close();
			}
			return;
		}
		int markDirty = 1;
		if (BrowserCanvas.isNumericKey(iAction)) {
			// Outside mode -125, star steps up a level and pound steps down.
			if (this.mode != -125 && (iAction == Canvas.KEY_STAR || iAction == Canvas.KEY_POUND)) {
				if (iAction == Canvas.KEY_STAR) {
					this.stepLevel(-1);
				} else {
					this.stepLevel(1);
				}
			} else {
				BookmarkItem bkItem = this.current;
				int iIndex;
				Vector vcSiblings = new Vector(10);
				BookmarkItem bkStart = bkItem.parent.child;
				do {
					vcSiblings.addElement(bkStart);
				} while ((bkStart = bkStart.next) != bkItem.parent.child);
				// indexOf takes the key code as a char. In mode -125, '0' selects index 0 and '*'
				// and '#' select 10 and 11; otherwise '1' selects index 0. Keys with no row return
				// without a repaint.
				iIndex = this.mode == -125 ? "0123456789*#".indexOf(iAction) : "123456789".indexOf(iAction);
				if (iIndex == -1 || iIndex >= vcSiblings.size()) {
					return;
				}
				this.current = (BookmarkItem) vcSiblings.elementAt(iIndex);
				if (this.mode == -125) {
					this.close();
					int iVal = this.current.value;
					this.canvas.getCurrentPage().dispatchKey(iVal, 0);
				} else {
					byte bAction;
					bAction = this.current.action;
					// A leaf closes the menu and runs its action unless the action is -128; an
					// item with children opens its submenu.
					if (this.current.child == null) {
						this.close();
						if (bAction != -128) {
							if (this.mode >= 0) {
								this.canvas.doAction(bAction);
							} else {
								this.canvas.dispatchAction(this.mode, bAction, null);
							}
						}
					} else {
						this.stepLevel(1);
					}
				}
				vcSiblings.removeAllElements();
			}
		} else {
			switch (iAction) {
			// Raw codes: -7 closes the menu, and -6 acts like FIRE.
			case -7:
				this.close();
				break;
			case -6:
			case Canvas.FIRE:
				if (this.current != null) {
					if (this.mode == -125) {
						this.close();
						int iValue = this.current.value;
						this.canvas.getCurrentPage().dispatchKey(iValue, 0);
						break;
					}
					byte bAction;
					bAction = this.current.action;
					if (this.current.child == null) {
						this.close();
						if (bAction != -128) {
							if (this.mode >= 0) {
								this.canvas.doAction(bAction);
							} else {
								this.canvas.dispatchAction(this.mode, bAction, null);
							}
						}
					} else {
						this.stepLevel(1);
					}
				}
				break;
			case Canvas.UP:
				this.moveSibling(-1);
				// UP, DOWN and RIGHT skip the wider dirty mask because their helpers already set
				// bit 16.
				markDirty = 0;
				break;
			case Canvas.LEFT:
				this.stepLevel(-1);
				break;
			case Canvas.RIGHT:
				this.stepLevel(1);
				markDirty = 0;
				break;
			case Canvas.DOWN:
				this.moveSibling(1);
				markDirty = 0;
				break;
			default:
				break;
			}
		}
		if (markDirty != 0) {
			this.canvas.dirtyFlags |= 30;
		}
		this.canvas.repaintNow();
	}

	/**
	 * A depth of 1 descends to the first child, if there is one. A depth of -1 goes to the parent,
	 * or closes the menu when already at the top level.
	 */
	private void stepLevel(int iDepth) {
		if ((iDepth != -1 && iDepth != 1) || this.current == null) {
			return;
		}
		if (iDepth == 1) {
			if (this.current.child != null) {
				this.current = this.current.child;
			}
			this.canvas.dirtyFlags |= 16;
		} else if (iDepth == -1 && this.current.parent != null) {
			if (this.current.parent != this.root) {
				this.current = this.current.parent;
			} else {
				this.close();
				this.canvas.dirtyFlags |= 30;
			}
		}
	}

	/**
	 * Moves through the circular ring, so DOWN from the last sibling reaches the first.
	 */
	private void moveSibling(int iDirection) {
		if ((iDirection != -1 && iDirection != 1) || this.current == null) {
			return;
		}
		if (iDirection == 1) {
			this.current = this.current.next;
		} else if (iDirection == -1) {
			this.current = this.current.prev;
		}
		this.canvas.dirtyFlags |= 16;
	}

	/**
	 * Needs a prior show, since it uses owner before clearing it; it clears the owner's popup only
	 * if that popup is this menu.
	 */
	public final void close() {
		this.state = 0;
		this.owner.applyCommands(this.selectCommand, this.backCommand);
		if (this.owner.popup == this) {
			this.owner.popup = null;
		}
		this.owner = null;
		this.canvas.dirtyFlags |= 30;
	}

	/**
	 * Saves the owner's commands, puts closeMenuCommand on the right, and starts at the first
	 * top-level item.
	 */
	public final void show(MenuScreen mlOwner) {
		this.owner = mlOwner;
		this.current = this.root.child;
		this.selectCommand = mlOwner.leftCommand;
		this.backCommand = mlOwner.rightCommand;
		mlOwner.applyCommands(this.selectCommand, this.canvas.closeMenuCommand);
		this.state = 1;
	}

	/**
	 * Walks depth-first through children and then following siblings, resetting every bound to -1.
	 */
	private final void clearLayout(BookmarkItem bkNode) {
		if (bkNode == null) {
			return;
		}
		if (bkNode.child != null) {
			this.clearLayout(bkNode.child);
		}
		// Recursion stops when next wraps back to the first child. Width is reset too, so a row
		// that paging hides is not taken for a laid-out one.
		if (bkNode.next != null && bkNode.next != bkNode.parent.child) {
			this.clearLayout(bkNode.next);
		}
		bkNode.width = -1;
		bkNode.height = -1;
		bkNode.y = -1;
		bkNode.x = -1;
	}
}
