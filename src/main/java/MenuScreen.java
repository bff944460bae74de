/*
 * Holds one browsing view: a history list of page entries with a cursor, a keyed cache of detached
 * entries, the soft-key commands, popup menus, and the key handling, focus movement, scrolling and
 * painting of the entry under the cursor. Keys enter through handleKey and dispatchKey. An open
 * ListMenu gets them first; otherwise they become canvas actions, focus moves (moveFocus), scrolls
 * (moveScroll) or edits of form Card objects. setPage appends entries and trims history through
 * releaseItems and releaseRange, and goHistory moves the cursor. The state byte decides the soft
 * keys and when a pending PageView is cancelled, and overlays are chained through setOverlay and
 * torn down by dispose. paint records the visible line range and scroll position that moveFocus
 * and the sideways-scroll key read later.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MenuScreen
{
	/**
	 * Owning canvas that supplies commands, menus and actions; dispose nulls it, and refresh and
	 * requestRedraw check for that.
	 */
	BrowserCanvas canvas = null;
	
	/**
	 * In mode 0 this comes from canvas.mainMenu, or from container.menu after setBookmarkScreen;
	 * while its state is 1 it takes every key.
	 */
	ListMenu mainMenu = null;

	/**
	 * Links of the overlay chain: setOverlay sets both ends, getSubMenu walks down to the deepest
	 * overlay, and dispose unlinks them.
	 */
	private MenuScreen parentMenu = null;
	private MenuScreen subMenu = null;
	
	/**
	 * Soft-key commands: key -6 runs leftCommand and key -7 runs rightCommand through
	 * handleCommand; refreshCommands re-applies both.
	 */
	Command leftCommand = null;
	Command rightCommand = null;

	/**
	 * Context menu opened by showMenu; dispatchKey drops the reference once the menu's state falls
	 * back to 0.
	 */
	ListMenu popup = null;
	
	/**
	 * History entries in visit order; cursor indexes the current one and -1 means there is none.
	 */
	Vector items;
	/**
	 * Detached PageContext objects keyed by string; findEntry removes each one it hands out, and
	 * clearEntries releases whatever is left.
	 */
	Hashtable entries = new Hashtable();
	
	/**
	 * Kept in step with items by setPage, releaseItems and goHistory; every lookup goes through
	 * getItemAt, so -1 yields null.
	 */
	private int cursor = -1;
	/**
	 * Load tied to this view; it is cancelled when replaced by a different task, on setState(0)
	 * and in dispose.
	 */
	PageView pendingTask = null;
	/**
	 * 0 is idle and 1 is loading; 3 also counts as pending in isLoadPending, and 2 is set by
	 * dispose.
	 */
	private byte state = 0;
	
	/**
	 * 0 is the normal view with history and a menu key; the constructor gives 1 save/cancel keys
	 * and 9 ok/cancel keys. Any mode above 0 makes the view an overlay with no history moves.
	 */
	byte mode = 0;
	/**
	 * Progress values; entering state 1 resets done to 0 and total to 1, and entering state 0 or 3
	 * clears the label.
	 */
	String progressLabel = null;
	int progressDone = 0;
	int progressTotal = 1;
	/**
	 * When set, keys and soft-key commands go to this screen instead of being handled here.
	 */
	BookmarkScreen container = null;
	

	public MenuScreen(BrowserCanvas canvas)
	{
		// A plain view is mode 0, which takes the canvas main menu and the menu soft key.
		this(canvas, (byte)0);
	}
	
	
	public MenuScreen(BrowserCanvas canvas, byte mode)
	{
		this.canvas = canvas;
		this.mode = mode;
		this.items = new Vector();
		// mainMenu is assigned before applyCommands in mode 0, so setCommandPair can update a menu
		// that is already showing; modes not listed get no commands.
		switch(mode)
		{
			case 0:
				mainMenu = canvas.mainMenu;
				applyCommands(canvas.menuCommand, null);
				break;
			case 1:
				applyCommands(canvas.saveCommand, canvas.cancelInputCommand);
				break;
			case 9:
				applyCommands(canvas.okCommand, canvas.cancelInputCommand);
				break;
		}
	}
	
	
	/**
	 * Hands out a cached entry and removes it from the cache. Lookup is first by key; if that
	 * misses and name is given, every entry is scanned for a url equal to name. The scan does not
	 * stop at a match, so with duplicates the last one in enumeration order wins, and key is
	 * switched to that entry's key so the right mapping is removed. Example: key "a" missing,
	 * entry "b" has url name, so "b" is removed and returned.
	 */
	public final PageContext findEntry(String key, String name)
	{
		// When StringUtil.prefetchMode is 0 no lookup is done and the cache is left as it is.
		if(StringUtil.prefetchMode == 0)
			return null;
		
		PageContext item = null;
		if((item = (PageContext)entries.get(key)) == null && name != null)
		{
			Enumeration e = entries.keys();
			String k = null;
			while(e.hasMoreElements())
			{
				k = (String)e.nextElement();
				PageContext candidate = (PageContext)entries.get(k);
				if(name.equals(candidate.url))
				{
					item = candidate;
					key = k;
				}
			}
		}
		if(item != null)
		{
			entries.remove(key);
			return item;
		}
		return null;
	}
	
	
	/**
	 * menu must be non-null, since its menu field is read at once; from then on keys and commands
	 * go to it.
	 */
	public final void setBookmarkScreen(BookmarkScreen menu)
	{
		container = menu;
		mainMenu = container.menu;
	}
	
	
	/**
	 * mainMenu is checked before popup, so if both are open the main menu is reported.
	 */
	public final ListMenu getActiveMenu()
	{
		if(mainMenu != null && mainMenu.state == 1)
			return mainMenu;
		if(popup != null && popup.state == 1)
			return popup;
		return null;
	}
	
	
	/**
	 * Recurses to the end of the overlay chain: with A over B over C, A.getSubMenu() returns C and
	 * C.getSubMenu() returns null.
	 */
	public final MenuScreen getSubMenu()
	{
		MenuScreen sub = null;
		if(subMenu != null)
		{
			if((sub = subMenu.getSubMenu()) == null)
				return subMenu;
			else
				return sub;
		}
		return null;
	}
	
	
	/**
	 * A null overlay is ignored; linking a screen to itself throws an unchecked exception, and
	 * sneakyThrow never returns, so the throw only satisfies the compiler.
	 */
	public final void setOverlay(MenuScreen menu)
	{
		if(menu == null)
			return;
		if(menu == this)
			throw sneakyThrow(new Exception());
		subMenu = menu;
		subMenu.parentMenu = this;
	}
	
	
	/**
	 * Only a real change of state does anything, so repeating setState(0) never cancels a second
	 * time. States 0 and 3 bring back the menu soft key; state 1 shows only the cancel-load key
	 * and restarts progress at 0 of 1.
	 */
	public final void setState(int state)
	{
		if(this.state == state)
			return;
		this.state = (byte)state;
		switch(state)
		{
			case 0:
			case 3:
				// If a ListMenu is showing for this page, only its commands change; otherwise
				// applyCommands sets the soft keys, which also re-runs setCommandPair.
				if(!setCommandPair(canvas.menuCommand, null))
				{
					applyCommands(canvas.menuCommand, null);
				}
				progressLabel = null;
				break;
			case 1:
				applyCommands(null, canvas.cancelLoadCommand);
				progressDone = 0;
				progressTotal = 1;
				break;
		}
		// Only the move to idle cancels the load; state 3 keeps the pending task.
		if(pendingTask != null && state == 0)
		{
			pendingTask.cancel();
			pendingTask = null;
		}
	}
	
	
	/**
	 * Puts the pair on whichever list menu is open, main menu first, but only while this screen is
	 * the canvas's current page; returns whether a menu took them.
	 */
	private final boolean setCommandPair(Command l, Command r)
	{
		boolean changed = false;
		if(mainMenu != null && mainMenu.state == 1 && this == canvas.getCurrentPage())
		{
			mainMenu.selectCommand = l;
			mainMenu.backCommand = r;
			changed = true;
		}
		else if(popup != null && popup.state == 1 && this == canvas.getCurrentPage())
		{
			popup.selectCommand = l;
			popup.backCommand = r;
			changed = true;
		}
		return changed;
	}
	
	
	public final void refreshCommands()
	{
		applyCommands(leftCommand, rightCommand);
	}
	
	
	/**
	 * Stores the pair as this screen's soft keys and also pushes it to any open menu.
	 */
	public final void applyCommands(Command l, Command r)
	{
		setCommandPair(l, r);
		leftCommand = l;
		rightCommand = r;
		// the main menu offers "back" only when there is a previous item
		if((rightCommand == null || rightCommand == canvas.backCommand) && mode == 0 && l == canvas.menuCommand)
		{
			// With the cursor at 2 of 3 entries, findNextIndex(-1) gives 1 and the back key
			// appears; at 0 it gives -1 and the right key is cleared.
			if(findNextIndex(-1) != -1)
				rightCommand = canvas.backCommand;
			else
				rightCommand = null;
		}
	}
	
	
	/**
	 * Setting the same task again cancels nothing; a different task cancels the old one before
	 * replacing it.
	 */
	public final void setLoader(PageView task)
	{
		if(pendingTask != null && task != pendingTask)
		{
			pendingTask.cancel();
		}
		pendingTask = task;
	}
	
	
	/**
	 * Appends an entry and makes it current, trimming history first. Entries with a negative
	 * contentType are ignored.
	 */
	public final void setPage(PageContext item)
	{
		if(item == null || item.contentType < 0)
			return;
		// Maximum list length: the history limit plus one, or 3 for overlays.
		int size = StringUtil.historyLimit() + 1;
		if(isOverlay())
			size = 3;
		// Entries after the cursor are dropped first, as a new page replaces the forward history;
		// e.g. 5 entries with cursor 2 gives forwardCount 2, removing entries 3 and 4.
		int forwardCount = (items.size() - cursor) - 1;
		if(cursor != items.size() - 1)
		{
			releaseItems((byte)4, forwardCount, 0);
		}
		// Count of oldest entries to drop so that the list holds at most size entries after the
		// append. Example: size 5, 6 entries, cursor 5: bound is 2, entries 0 and 1 go, cursor
		// becomes 3, and the new entry lands at index 4. A bound of 0 or less removes nothing.
		int bound = items.size() - (size - 1);
		releaseItems((byte)4, bound, 0);
		items.addElement(item);
		// setCursor takes a byte, so list positions above 127 would wrap to negative values.
		setCursor((byte)(items.size() - 1));
	}
	
	
	/**
	 * Releases up to size entries and returns how many were handled. method 1 releases text, 2
	 * images, 3 the whole entry once, and 4 releases and removes the entry. Entries after the
	 * cursor are handled first, then the oldest from index 0 for the rest of the budget. Any
	 * Throwable is swallowed and the count so far is returned.
	 */
	public final int releaseItems(byte method, int size, int count)
	{
		int result = 0;
		try
		{
			if(cursor == 0 && cursor == -1)
				return 0;
			int total = items.size();
			int last = total - 1;
			// The budget is capped at the last index, so with method 4 the budget can never remove
			// every entry.
			int limit = size > last ? last : size;
			if(limit <= 0 && method == 4)
				return 0;
			// With at most two entries and no load pending, text or image release covers the
			// whole list, including the current entry.
			if(limit <= 1 && total <= 2 && !isLoadPending() 
			&& (method == 1 || method == 2))
			{
				return releaseRange(method, 0, total, 0);
			}
			// Everything after the cursor is processed regardless of the budget, and the number
			// handled counts against it.
			result = releaseRange(method, cursor + 1, total, 0);
			int rest = limit - result;
			// result is passed in as the starting count, so the returned total covers both ranges.
			result = releaseRange(method, 0, rest, result);
			// Only method 4 removes entries, so only then does the cursor shift back by the number
			// removed from the front.
			if(method == 4 && rest > 0)
			{
				cursor -= rest;
			}
			StringUtil.compact();
		}
		catch(Throwable t)
		{
		}
		return result;
	}
	
	
	/**
	 * Processes indexes from to to-1, counting only non-null entries, and returns count plus that
	 * number. Method 3 sets status bit 2 so each entry is released once; goHistory reads the same
	 * bit to reopen the content.
	 */
	private int releaseRange(byte method, int from, int to, int count)
	{
		for(int i = from; i < to; i++)
		{
			PageContext item = null;
			if((item = getItemAt(i)) != null)
			{
				if(method == 1)
				{
					item.releaseText();
				}
				else if(method == 2)
				{
					item.releaseImages();
				}
				else if(method == 3)
				{
					if(!StringUtil.hasFlag(item.status, 2))
					{
						item.release(false);
						item.status |= 2;
					}
				}
				else if(method == 4)
					item.release(false);
				count++;
			}
		}
		// Removal always takes index from, because each removal shifts the next entry into that
		// slot; e.g. from 3 to 5 removes at index 3 twice.
		for(int i = from; i < to; i++)
		{
			if(method == 4)
				items.removeElementAt(from);
		}
		return count;
	}
	
	
	/**
	 * Returns null for a missing list, an empty list, a negative index or an index past the end;
	 * the out-of-range exception is caught here.
	 */
	private PageContext getItemAt(int index)
	{
		PageContext item = null;
		try
		{
			if(items == null || items.isEmpty() || index < 0)
				return null;
			item = (PageContext)items.elementAt(index);
		}
		catch(Exception ee)
		{
			item = null;
		}
		return item;
	}
	
	
	/**
	 * Each cached entry is released before the table is emptied.
	 */
	public final void clearEntries()
	{
		if(entries == null || entries.isEmpty())
			return;
		Enumeration e = entries.elements();
		PageContext item = null;
		while(e.hasMoreElements())
		{
			item = (PageContext)e.nextElement();
			item.release(false);
		}
		entries.clear();
	}
	
	
	/**
	 * Moves one step back (-1) or forward (1) and returns whether it moved; overlays never move.
	 */
	public final boolean goHistory(byte direction)
	{
		boolean nested = (mode > 0);
		byte pos = -1;
		
		if(nested)
			return false;
		if((pos = findNextIndex(direction)) == -1)
			return false;
		// The target is read before setCursor, since findNextIndex works from the current cursor.
		PageContext next = peekItem(direction);
		setCursor(pos);
		requestRedraw(30);
		// An entry released by method 3 has status bit 2 set and is reopened through the canvas;
		// otherwise only the soft keys are updated, so the back key matches the new position.
		if(next != null && StringUtil.hasFlag(next.status, 2))
		{
			canvas.openPageContent(next);
		}
		else
			refreshCommands();
		return true;
	}
	
	
	/**
	 * Every cursor change also requests a repaint.
	 */
	private void setCursor(byte newCursor)
	{
		cursor = newCursor;
		canvas.requestRepaint();
	}
	
	
	/**
	 * Returns -1 at either end, so the wrap-around assignments below never take effect while the
	 * cursor is inside the list. An entry flagged with bit 1 in flags also blocks the move.
	 */
	private byte findNextIndex(int direction)
	{
		// Example: cursor 1 in 4 entries, direction 1 gives 2, which is returned unless entry 2 is
		// null or flagged; direction 0 returns the cursor itself.
		int l = items.size();
		if(cursor == -1)
			return -1;
		if(cursor == 0 && direction == -1)
			return -1;
		if(cursor == l - 1 && direction == 1)
			return -1;
		int value = cursor + direction;
		if(value > l - 1)
		{
			value = 0;
		}
		if(value < 0)
		{
			value = l - 1;
		}
		PageContext next = getItemAt(value);
		if(next != null && !StringUtil.hasFlag(next.flags, 1))
			return (byte)value;
		return -1;
	}
	
	
	/**
	 * Tears down this screen and its overlays. The pending task is cancelled and the yield gives
	 * other threads a chance to run before the entries below are released.
	 */
	public final void dispose()
	{
		if(pendingTask != null)
		{
			pendingTask.cancel();
			Thread.yield();
		}
		pendingTask = null;
		int l = items.size();
		for(int i = 0; i < l; i++)
		{
			PageContext item = getItemAt(i);
			if(item != null)
				item.release(false);
		}
		items.removeAllElements();
		StringUtil.compact();
		clearEntries();
		canvas = null;
		mainMenu = null;
		popup = null;
		leftCommand = null;
		rightCommand = null;
		items = null;
		entries = null;
		progressLabel = null;
		// State 2 marks the menu as disposed. Fields are nulled, so any later call that touches
		// canvas or items fails.
		state = 2;
		// The overlay is disposed first; it then finds this screen's list already null, so it
		// marks nothing here.
		if(subMenu != null)
		{
			subMenu.dispose();
			subMenu = null;
		}
		// When an overlay closes, the parent's current entry gets paint bit 2 so its next paint is
		// a full repaint, and the link is cut at both ends.
		if(parentMenu != null && parentMenu.subMenu != null)
		{
			PageContext current = parentMenu.getCurrentItem();
			if(current != null)
			{
				current.paintFlags |= 2;
			}
			parentMenu.subMenu = null;
			parentMenu = null;
		}
		StringUtil.compact();
	}
	
	
	/**
	 * A blocked move gives index -1, which getItemAt turns into null.
	 */
	private PageContext peekItem(byte direction)
	{
		PageContext next = null;
		try
		{
			next = getItemAt(findNextIndex(direction));
		}
		catch(Exception e)
		{
			next = null;
		}
		return next;
	}
	
	
	/**
	 * Null when the cursor is -1 or the list has been disposed.
	 */
	public final PageContext getCurrentItem()
	{
		PageContext current = null;
		try
		{
			current = getItemAt(cursor);
		}
		catch(Exception e)
		{
			current = null;
		}
		return current;
	}
	
	
	/**
	 * True for states 1 and 3; isLoading below accepts only state 1.
	 */
	public final boolean isLoadPending()
	{
		if(state != 1 && state != 3)
			return false;
		else
			return true;
	}
	
	
	public final boolean isLoading()
	{
		if(state == 1)
			return true;
		return false;
	}
	
	
	/**
	 * Once a bookmark screen is attached, it takes every key and the type is not passed on.
	 */
	public final void handleKey(int keyCode, int type)
	{
		if(container != null)
		{
			container.handleKey(keyCode);
		}
		else
			dispatchKey(keyCode, type);
	}
	
	
	/**
	 * Routes a key by code; type is 1 for one kind of press and selects the column-aware search in
	 * moveFocus. An open menu consumes the key, and the cases that read item need a current entry.
	 */
	public final void dispatchKey(int keyCode, int type)
	{
		PageContext item = getCurrentItem();

		if(mainMenu != null && mainMenu.state == 1)
		{
			mainMenu.handleKey(keyCode);
			return;
		}
		// A popup that closes while handling the key is forgotten at once, so the next key goes to
		// the page.
		if(popup != null && popup.state == 1)
		{
			popup.handleKey(keyCode);
			if(popup != null && popup.state == 0)
				popup = null;
			return;
		}
		// The negative codes from -1001 to -1012 trigger canvas actions; most of them run only
		// when canMove allows, and otherwise fall out of the switch with no effect.
		switch(keyCode)
		{
			case -1012:
				if(canMove(false))
				{
					canvas.toggleFullScreen();
					return;
				}
				else
					break;
			case -1011:
				if(canMove(false))
				{
					canvas.toggleImageMode();
					return;
				}
				else
					break;
			case -1010:
				jumpToFarEnd(item);
				canvas.requestRepaint();
				return;
			case -1009:
				if(canMove(false))
				{
					canvas.doAction((byte)30);
					return;
				}
				else
					break;
			case -1008:
				if(canMove(false))
				{
					canvas.doAction((byte)62);
					return;
				}
				else
					break;
			case -1007:
				canvas.doAction((byte)24);
				return;
			case -1006:
				if(canMove(false))
				{
					canvas.doAction((byte)25);
					return;
				}
				else
					break;
			case -1005:
				if(canMove(false))
				{
					canvas.doAction((byte)13);
					return;
				}
				else
					break;
			case -1004:
				canvas.doAction((byte)22);
				return;
			case -1003:
				if(canMove(false))
				{
					canvas.doAction((byte)4);
					return;
				}
				else
					break;
			case -1002:
				if(canMove(false))
				{
					canvas.doAction((byte)28);
					return;
				}
				else
					break;
			case -1001:
				if(canMove(false))
				{
					canvas.doAction((byte)2);
					return;
				}
				else
					break;
			case -11:
				// Does the same action 12 as the back command, but only while the back key is
				// shown and type is not 1.
				if(rightCommand == canvas.backCommand && type != 1)
				{
					canvas.doAction((byte)12);
					return;
				}
				else
					break;
			case -8:
				canvas.doAction((byte)24);
				return;
			case -7: // right soft key
				handleCommand(rightCommand);
				return;
			case -6: // left soft key
				handleCommand(leftCommand);
				return;
			case Canvas.UP:
			case Canvas.DOWN:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM8:
				// Down and 8 move forward (+1), Up and 2 move back (-1), and the press type picks
				// the search style.
				moveFocus(item, keyCode != Canvas.UP && keyCode != Canvas.KEY_NUM2 ? 1 : -1, type);
				refresh();
				return;
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM6:
			{
				if(item.pageMode == -9)
				{
					// pages of this type are shifted sideways
					int shift = (BrowserCanvas.contentWidth >> 3) 
					* (keyCode != Canvas.LEFT && keyCode != Canvas.KEY_NUM4 ? 1 : -1);
					if(item.extraOffset == null)
						item.extraOffset = new short[2];
					// Each press shifts by an eighth of the content width; with a width of 240,
					// Right subtracts 30 from the x offset that paint applies.
					item.extraOffset[0] -= shift;
					refresh();
					return;
				}
				// One page of scroll: view height less the extra y offset and one text line with
				// margin, so pages overlap by about a line. Example: view 300, font 16, margin 4
				// gives 279, negated for Left or 4.
				int step = (item.viewHeight() - (item.extraOffset != null ? item.extraOffset[1] : (short)0) 
				- (StringUtil.fontHeight(canvas.defaultFont) + RequestBuilder.controlMargin + 1))
				* (keyCode != Canvas.LEFT && keyCode != Canvas.KEY_NUM4 ? 1 : -1);
				moveScroll(item, step);
				// paint records the scroll it last drew in paintedScrollY, so equal values mean
				// moveScroll was held at a page end.
				if(item.paintedScrollY == item.scrollY)
				{
					// the page did not move: select the last or first selectable item
					if(step > 0)
					{
						// Walks back from the last item to the first one with nonzero size that
						// can be selected; the loop for Left below walks forward from the first.
						for(short s = (short)(item.itemCount - 1); s >= 0; s--)
						{
							if(StringUtil.hasArea(item.itemWidth[s], item.itemHeight[s]) 
							&& StringUtil.isSelectable(item.itemType[s], item.itemSubtype[s]))
							{
								item.selected = s;
								item.lastSelected = s;
								break;
							}
						}
					}
					else if(step < 0)
					{
						for(short s = 0; s < item.itemCount; s++)
						{
							if(StringUtil.hasArea(item.itemWidth[s], item.itemHeight[s]) 
							&& StringUtil.isSelectable(item.itemType[s], item.itemSubtype[s]))
							{
								item.selected = s;
								item.lastSelected = s;
								break;
							}
						}
					}
				}
				refresh();
				return;
			}
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
			{
				// on platforms -1 and 4 the item is only activated while no load is pending
				if((StringUtil.platform != -1 && StringUtil.platform != 4) || !isLoadPending())
				{
					// Only an item whose box overlaps the view is activated; the switch then acts
					// on the item type.
					short pos = item.selected;
					if(isItemVisible(item))
					{
						switch(item.itemType[pos])
						{
							case 4:
							{
								// Type 4 items carry a URL and a flag byte, read by
								// getTextAndFlagCurrent; the flag is passed on as the content
								// type.
								Object[] r = getTextAndFlagCurrent(item);
								String url = (String)r[0];
								if(item.itemSubtype[pos] == 0)
								{
									// Subtype 0 items are recoloured in the page stream through
									// setItemColor before the URL opens.
									setItemColor(item, item.selected, 13639824);
								}
								canvas.openUrlInTab(url, null, ((Byte)r[1]).byteValue());
								return;
							}
							case 12:
								switch(item.itemSubtype[pos])
								{
									case -120:
									{
										// Runs action 2, the same as key -1001, only when the
										// card's name text equals the literal; read errors are
										// ignored.
										Card card = (Card)item.cards.elementAt(item.cardIndex[item.selected]);
										try
										{
											String text = StringUtil.toText(card.name);
											if(text.equals("ext:uip"))
												canvas.doAction((byte)2);
										}
										catch(Exception e)
										{
										}
										return;
									}
									case 0:
									case 1:
									case 18:
									{
										// Text inputs: a card with checked set opens an empty box,
										// any other opens with card.text.
										Card card = (Card)item.cards.elementAt(item.cardIndex[item.selected]);
										String text = "";
										if(!card.checked)
											text = card.text;
										// Maximum length is a big-endian 16-bit value in params[2]
										// and params[3]; e.g. 1 and 0 give 256.
										int maxSize = ((card.params[2] & 0xff) << 8) + (card.params[3] & 0xff);
										// A TextBox rejects preset text longer than its maximum
										// size, so the limit is raised to the text length plus
										// 2048.
										if(text.length() > maxSize)
										{
											maxSize = text.length() + 2048;
										}
										if(StringUtil.platform == 4)
										{
											// Platform 4 uses a fixed limit of 2000, or the
											// preset text's length when that is longer.
											maxSize = Math.max(2000, text.length());
										}
										// Input constraints come from the int at params offset 4,
										// plus UNEDITABLE for read-only cards and PASSWORD for
										// subtype 1.
										int constraints = StringUtil.readInt(card.params, 4) | (card.readOnly ? TextField.UNEDITABLE : 0);
										if(item.itemSubtype[item.selected] == 1)
										{
											constraints |= TextField.PASSWORD;
										}
										TextBox input = new TextBox("", text, maxSize, constraints);
										input.addCommand(canvas.inputOkCommand);
										input.addCommand(canvas.dialogCancelCommand);
										input.addCommand(canvas.clearCommand);
										input.addCommand(canvas.pasteCommand);
										input.addCommand(canvas.copyCommand);
										// The canvas gets the box's commands, so the edited text
										// is handled there after the box replaces the canvas on
										// screen.
										input.setCommandListener(canvas);
										canvas.display.setCurrent(input);
										return;
									}
									case 2:
									{
										Card card = (Card)item.cards.elementAt(item.cardIndex[item.selected]);
										// Check boxes flip their state; a card with autoSubmit
										// also submits the page form through openUrlInTab with no
										// URL.
										card.checked = !card.checked;
										if(card.autoSubmit)
										{
											canvas.openUrlInTab(null, item, item.contentType);
										}
										refresh();
										return;
									}
									case 3:
										selectRadio(item);
										return;
									case 4:
									case 5:
									case 8:
									case 9:
									{
										byte subtype = item.itemSubtype[item.selected];
										// Of the four subtypes that reach here, 5 resets its form
										// group and redraws, while 4, 8 and 9 submit the page.
										if(subtype != 4 && subtype != 28 && subtype != 9 && subtype != 8)
										{
											if(subtype == 5)
											{
												resetGroup(item);
												requestRedraw(30);
												return;
											}
											break;
										}
										canvas.openUrlInTab(null, item, item.contentType);
										return;
									}
									case 14:
										canvas.showSelectDialog((Card)item.cards.elementAt(item.cardIndex[item.selected]));
										return;
									case 30:
										// Menu entries run the same action 99 as the ok command.
										canvas.dispatchAction((byte)99, (byte)-128, item);
										return;
									case 31:
									{
										// Subtype 31 flips the Boolean in slot 1 of the card's
										// first option; paint draws it as the check box.
										Object[] option = (Object[])((Card)item.cards.elementAt(item.cardIndex[item.selected])).options.elementAt(0);
										option[1] = new Boolean(!((Boolean)option[1]).booleanValue());
										refresh();
										return;
									}
									default:
										break;
								}
								break;
							default:
								break;
						}
					}
				}
				return;
			}
			case Canvas.KEY_POUND:
				canvas.doAction((byte)120);
				break;
			case Canvas.KEY_STAR:
				if(canMove(false))
				{
					canvas.doAction((byte)14);
					return;
				}
				else
					break;
			case Canvas.KEY_NUM0:
				if(canMove(false))
				{
					canvas.doAction((byte)1);
					return;
				}
				else
					break;
			case Canvas.KEY_NUM1:
				canvas.doAction((byte)102);
				return;
			case Canvas.KEY_NUM3:
				canvas.doAction((byte)21);
				return;
			case Canvas.KEY_NUM7:
				if(canMove(true))
				{
					canvas.doAction((byte)12);
					return;
				}
				else
					break;
			case Canvas.KEY_NUM9:
				if(canMove(true))
				{
					canvas.doAction((byte)11);
					return;
				}
				else
					break;
		}
	}
	
	
	/**
	 * A soft key with no command does nothing; with a bookmark screen attached the command goes
	 * there.
	 */
	private void handleCommand(Command cmd)
	{
		if(cmd == null)
			return;
		if(container != null)
		{
			container.onCommand(cmd);
		}
		else
			onCommand(cmd);
	}
	
	
	/**
	 * Runs the action for a soft-key command, then requests a redraw. After either of the two
	 * branches that dispose the current page, canvas is null here, so that redraw does nothing.
	 */
	public final void onCommand(Command c)
	{
		if(mainMenu != null && c == canvas.menuCommand)
		{
			mainMenu.show(this);
		}
		else if(c == canvas.cancelInputCommand)
		{
			// The page disposed may be this screen or another one that is current.
			BrowserCanvas canvas = this.canvas;
			// Keeps the canvas in a local because dispose nulls the canvas field.
			canvas.getCurrentPage().dispose();
			canvas.requestRepaint();
		}
		else if(c == canvas.cancelLoadCommand)
		{
			setState(0);
		}
		else if(c == canvas.okCommand)
		{
			// Ok and save pass the current entry to the canvas with actions 99 and 100; save then
			// shows a message and closes the current page like cancel does.
			canvas.dispatchAction((byte)99, (byte)-128, getCurrentItem());
		}
		else if(c == canvas.saveCommand)
		{
			canvas.dispatchAction((byte)100, (byte)-128, getCurrentItem());
			canvas.showMessageOnCurrent("\u4fdd\u5b58\u6210\u529f");
			BrowserCanvas canvas = this.canvas;
			canvas.getCurrentPage().dispose();
			canvas.requestRepaint();
		}
		else if(c == canvas.backCommand)
		{
			canvas.doAction((byte)12);
		}
		requestRedraw(30);
	}
	
	
	/**
	 * Allows the gated key actions only in mode 0, with no load pending, and when the current
	 * entry lacks flags bit 4.
	 */
	private final boolean canMove(boolean historyMove)
	{
		boolean success = true;
		PageContext current = getCurrentItem();
		boolean nested = (mode > 0);
		// current is used without a null check, so this needs a loaded entry whenever the menu is
		// in mode 0 with no load pending.
		if(nested || isLoadPending() || StringUtil.hasFlag(current.flags, 4))
		{
			success = false;
		}
		return success;
	}
	
	
	/**
	 * Opens a context menu, closing any popup already open. Given x and y are used unless both are
	 * -1, which means a default spot; a visible selected item moves the anchor onto itself.
	 */
	public final void showMenu(PageContext item, ListMenu popup, int x, int y)
	{
		if(this.popup != null)
		{
			this.popup.close();
		}
		boolean visible = (item == null) ? false : (isItemVisible(item));
		if(x == -1 && y == -1)
		{
			// Subtraction binds before the shift, so x is (contentWidth - minWidth) / 2; y is half
			// plus an eighth of the screen height, e.g. 200 on a 320 screen.
			x = BrowserCanvas.contentWidth - ListMenu.minWidth >> 1;
			y = (BrowserCanvas.screenHeight >> 1) + (BrowserCanvas.screenHeight >> 3);
		}
		if(visible)
		{
			short i = item.selected;
			short itemX = item.itemX[i], wd = item.itemWidth[i];
			int itemY = item.itemY[i];
			// Item coordinates may be stored negated, so Math.abs recovers them; the popup is anchored
			// at the horizontal middle of the selected item.
			x = Math.abs(itemX) + (wd > 0 ? wd >> 1 : 0);
			// Page y becomes screen y by subtracting the scroll and adding the top of the page
			// area.
			y = Math.abs(itemY) - item.scrollY + item.scrollBounds[1];
		}
		// An explicit popup wins; otherwise the canvas menu is chosen by the item's kind, and the
		// window menu is used when nothing visible is selected.
		if(popup != null)
		{
			this.popup = popup;
		}
		else if(visible)
		{
			short idx = item.selected;
			byte type = item.itemType[idx];
			byte subtype = item.itemSubtype[idx];
			if(StringUtil.isImage(type, subtype))
				this.popup = canvas.imageMenu;
			else if(StringUtil.isLink(type, subtype))
				this.popup = canvas.linkMenu;
			else
				this.popup = canvas.windowMenu;
		}
		else
			this.popup = canvas.windowMenu;
		this.popup.posX = x;
		this.popup.posY = y;
		this.popup.show(this);
	}
	
	
	/**
	 * Tells whether the selected item's box overlaps the view. A negative height holds the item's
	 * bottom edge as a positive number.
	 */
	private static boolean isItemVisible(PageContext item)
	{
		short cur = item.selected;
		if(cur < 0 || cur > item.itemCount)
			return false;
		int startY = Math.abs(item.itemY[cur]);
		int endY = item.itemHeight[cur] < 0 ? Math.abs(item.itemHeight[cur]) 
		: (startY + item.itemHeight[cur]);
		boolean visible = false;
		int yTop = item.scrollY;
		int yBottom = item.scrollY + item.viewHeight();
		// Visible if the item covers the whole view or either edge lies inside it; e.g. scrollY
		// 100, view 200, item 250 to 320 counts because its top is inside.
		if((startY <= yTop && endY >= yBottom) 
		|| (startY >= yTop && startY <= yBottom) 
		|| (endY >= yTop && endY <= yBottom))
		{
			visible = true;
		}
		return visible;
	}
	
	
	/**
	 * Puts every card in the selected card's form back to its initial selection, checked state and
	 * text. The scan starts at the index equal to the form number. An exception skips the rest of
	 * that card's reset but not the other cards.
	 */
	private static void resetGroup(PageContext item)
	{
		short idx = item.cardIndex[item.selected];
		int groupId = ((Card)item.cards.elementAt(idx)).formIndex;
		int l = item.cards.size();
		for(int i = groupId; i < l; i++)
		{
			Card c = (Card)item.cards.elementAt(i);
			if(c.formIndex == groupId)
			{
				try
				{
					System.arraycopy(c.initialSelection, 0, c.selection, 0, c.selection.length);
					c.checked = c.initialChecked;
					c.text = StringUtil.toText(c.initialText);
				}
				catch(Exception e)
				{
				}
			}
		}
	}
	
	
	/**
	 * Joins the text of items into one string. On an exception the text collected so far is
	 * returned; on out of memory the result is null.
	 */
	final String getText(PageContext item, int type)
	{
		PageContext page = (item == null) ? getCurrentItem() : item;
		// Kind 0 reads only the selected link; types 1 and 2 use kind 2, textual items
		// across a range.
		int kind = type == 0 ? 0 : 2;
		int head = 0, tail = 0;
		if(type == 0)
		{
			head = tail = page.selected;
		}
		else if(type == 1)
		{
			short[] range = getItemBounds(page);
			head = range[2];
			tail = range[3];
		}
		else if(type == 2)
		{
			// Type 2 covers the whole page; index itemCount is read as well, and getItemTextOfKind
			// returns null for it.
			tail = page.itemCount;
		}
		StringBuffer buf = new StringBuffer();
		String result = null;
		
		try
		{
			for(; head <= tail; head++)
			{
				String s = null;
				if((s = getItemTextOfKind(page, head, kind)) != null)
				{
					buf.append(s);
				}
			}
			result = buf.toString();
		}
		catch(Exception e)
		{
			result = buf.toString();
		}
		catch(OutOfMemoryError e)
		{
			result = null;
		}
		return result;
	}
	
	
	/**
	 * Returns an item's text if it matches the kind filter (0 links, 1 plain text, 2 any textual
	 * item), or null.
	 */
	private String getItemTextOfKind(PageContext item, int itemIndex, int kind)
	{
		PageContext page = (item == null) ? getCurrentItem() : item;
		String result = null;
		if(page == null)
			return null;
		if(itemIndex == -1)
			return result;
		if(itemIndex >= page.itemCount)
			return result;
		byte type = page.itemType[itemIndex];
		byte subtype = page.itemSubtype[itemIndex];
		if(kind == 0 && !StringUtil.isLink(type, subtype))
			return result;
		if(kind == 1 && !StringUtil.isPlainText(type))
			return result;
		if(kind == 2 && !StringUtil.isTextual(type, subtype))
			return result;
		int offset = page.itemOffset[itemIndex];
		
		try
		{
			if(StringUtil.isLink(type, subtype))
			{
				// Links carry 4 more bytes before their fields; the string index is then
				// 12 bytes further on.
				offset += 4;
			}
			offset += 12;
			// The int at that offset indexes the char arrays in item.textChars; a bad index is
			// caught and gives null.
			int index = StringUtil.readInt(page.stream, offset);
			char[] chars = (char[])item.textChars.elementAt(index);
			result = new String(chars, 0, chars.length);
		}
		catch(Exception e)
		{
		}
		return result;
	}
	

	/**
	 * Image URL of an item, or null if the item is not an image kind.
	 */
	public static String getImageUrl(PageContext item, int itemIndex)
	{
		return (String)getObjectValue(item, itemIndex, 0);
	}
	
	
	/**
	 * Only type 4 subtype 6, type 6, and type 12 subtype 8 items carry an image source; others
	 * give null.
	 */
	private static Object getObjectValue(PageContext item, int itemIndex, int kind)
	{
		Object r = null;
		if(itemIndex == -1)
			return r;
		if(item.itemType[itemIndex] == 4)
		{
			if(item.itemSubtype[itemIndex] != 6)
				return r;
		}
		else if(item.itemType[itemIndex] == 6)
		{
		}
		else
		{
			if(item.itemType[itemIndex] != 12)
				return r;
			if(item.itemSubtype[itemIndex] != 8)
				return r;
		}
		int offset = item.itemOffset[itemIndex];
		
		try
		{
			// The entry is parsed before its stream is read; for type 4 the source index sits 4
			// bytes further on.
			item.ensureParsed();
			if(item.itemType[itemIndex] == 4)
			{
				offset += 4;
			}
			int index = StringUtil.readInt(item.stream, offset);
			r = ((String)item.imageSources.elementAt(index));
		}
		catch(Exception e)
		{
		}
		return r;
	}
	
	
	/**
	 * Reads a type 4 item's URL and flag byte from the raw bytes. The int at the item's stream
	 * offset gives a position; the flag is 7 bytes past it, then a 2-byte length and the
	 * characters. Example: position 100 gives the flag at 107, the length at 108 and the text from
	 * 110. On failure the slots stay null, but a non-null array is still returned.
	 */
	public static Object[] getTextAndFlag(PageContext item, int itemIndex)
	{
		Object[] results = null;
		int offset;
		
		if(itemIndex == -1)
			return results;
		if(item.itemType[itemIndex] != 4)
			return results;
		results = new Object[2];
		offset = item.itemOffset[itemIndex];
		
		try
		{
			item.ensureParsed();
			int pos = StringUtil.readInt(item.stream, offset);
			pos += 7;
			byte flag = item.rawBytes[pos];
			pos++;
			int length = StringUtil.readLength(item.rawBytes, pos);
			pos += 2;
			StringBuffer buf = new StringBuffer(length);
			StringUtil.readChars(item.rawBytes, pos, length, buf, 0);
			results[0] = buf.toString();
			results[1] = new Byte(flag);
			buf.setLength(0);
		}
		catch(Exception e1)
		{
		}
		return results;
	}
	
	
	/**
	 * Writes value into the page stream 4 bytes past the item's offset, for type 4 items or any
	 * item with subtype 0; errors are ignored.
	 */
	public static void setItemColor(PageContext item, int itemIndex, int value)
	{
		try
		{
			if(itemIndex == -1)
				return;
			byte type = item.itemType[itemIndex];
			byte subtype = item.itemSubtype[itemIndex];
			if(!(type == 4 || subtype == 0))
				return;
			int offset = item.itemOffset[itemIndex];
			offset += 4;
			if(item.stream != null)
			{
				StringUtil.writeInt(item.stream, offset, value);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	
	public static Object[] getTextAndFlagCurrent(PageContext item)
	{
		return getTextAndFlag(item, item.selected);
	}


	/**
	 * Checks the selected radio button and unchecks the others in its group. Clicking a button
	 * already checked changes nothing.
	 */
	private void selectRadio(PageContext item)
	{
		short idx = item.cardIndex[item.selected];
		Card card = (Card)item.cards.elementAt(idx);

		if(!card.checked)
		{
			card.checked = true;
			int size = item.cards.size();
			for(int i = 0; i < size; i++)
			{
				Card c = (Card)item.cards.elementAt(i);
				// uncheck the other members of the same group
				if(c.kind == 12 && c.subKind == 3
				&& i != idx && c.formIndex == card.formIndex
				&& StringUtil.sameText(card.name, c.name))
				{
					c.checked = false;
				}
			}
			if(card.autoSubmit)
			{
				canvas.openUrlInTab(null, item, item.contentType);
			}
			refresh();
		}
	}
	

	/**
	 * Moves the selection by step through items with nonzero size that can be selected. keyType 0
	 * takes the first such item. keyType 1 picks, in the first row past the current item, the item
	 * whose x is closest, so moves keep to a column. If the search runs off the page, the view
	 * scrolls a quarter page unless styleFlags bit 8 asks for a wrap. Errors are swallowed.
	 */
	private synchronized void moveFocus(PageContext item, int step, int keyType)
	{
		if(item.itemCount <= 0)
			return;
		int selected = item.selected, wrapPass = 0, wrapped = 0, visitCount = 0;
		int viewHeight = item.viewHeight() - (item.extraOffset == null ? (short)0 : item.extraOffset[1]);
		int fontHeight = StringUtil.fontHeight(StringUtil.fontFor(item.font) != null ? item.font : canvas.defaultFont);
		try
		{
			StringUtil.sleep(5L);
			// With no selection, moving down starts at the first item. visitCount 1 lets that
			// first item be chosen itself instead of being skipped.
			if(selected < 0)
			{
				if(step == 1)
				{
					selected = 0;
					visitCount = 1;
				}
				else
				{
					selected = item.itemCount - 1;
				}
			}
			do
			{
				int startY = Math.abs(item.itemY[selected]);
				int endY = (item.itemY[selected] >= 0) ? (item.itemY[selected] + item.itemHeight[selected]) 
				: (Math.abs(item.itemHeight[selected]) + fontHeight);
				// the current item is off screen: start from the visible range
				if((endY <= item.scrollY || startY >= item.scrollY + viewHeight) && wrapPass == 0)
				{
					visitCount = 1;
					if(step == 1)
					{
						// The search is limited to the visible lines that paint recorded; a
						// negative first item on the last line means up to the page end. Down
						// picks the first item whose top is at or below scrollY.
						for(int j = item.lineFirstItem[item.firstVisibleLine];
						j <= (item.lineFirstItem[item.lastVisibleLine] < 0 ? item.itemCount - 1 
						: item.lineFirstItem[item.lastVisibleLine]); j++)
						{
							int t = (item.itemY[j] >= 0) ? item.itemY[j] : Math.abs(item.itemHeight[j]);
							if(t >= item.scrollY)
							{
								selected = j;
								break;
							}
						}
					}
					else
					{
						// Up picks, walking back, the last item whose bottom is within the view,
						// with a text line for items of negative height.
						for(int j = item.lineFirstItem[item.lastVisibleLine] < 0 ? item.itemCount - 1 
						: item.lineFirstItem[item.lastVisibleLine]; j >= item.lineFirstItem[item.firstVisibleLine]; j--)
						{
							int t = 0;
							if((t = item.itemHeight[j]) < 0)
							{
								t = fontHeight;
							}
							if(Math.abs(item.itemY[j]) + t <= item.scrollY + viewHeight)
							{
								selected = j;
								break;
							}
						}
					}
				}
				int refY = 0, refX = 0;
				// For keyType 1 the reference point is the edge of the current item in the direction
				// of travel plus its x, so moves favour items in the same column.
				if(keyType == 1 && item.selected >= 0)
				{
					int y;
					if((y = item.itemY[item.selected]) > 0)
					{
						refY = step == 1 ? y + item.itemHeight[item.selected] : y;
						refX = item.itemX[item.selected];
					}
					else
					{
						refY = step == 1 ? Math.abs(item.itemHeight[item.selected]) : Math.abs(y);
						refX = Math.abs(item.itemX[item.selected]);
					}
				}
				int candidate = -1, minY = -1, minDist = -1;
				while(true)
				{
					if(selected >= 0 && selected <= item.itemCount - 1)
					{
						byte type = item.itemType[selected];
						byte subtype = item.itemSubtype[selected];
						short itemX = item.itemX[selected];
						int itemY = item.itemY[selected];
						short wd = item.itemWidth[selected];
						int ht = item.itemHeight[selected];
						// The first item visited is skipped unless visitCount started at 1, so
						// the search does not land on where it began.
						if(visitCount++ >= 1 && StringUtil.isSelectable(type, subtype) && wd != 0 && ht != 0)
						{
							// The plain search, and the pass after a wrap, take the first item
							// that qualifies.
							if(keyType == 0 || wrapPass != 0)
							{
								break;
							}
							int x = Math.abs(itemX);
							if(step == 1)
							{
								int y = Math.abs(itemY);
								// Column search, e.g. refX 100 and a row with items at x 10, 60
								// and 140: distances 90, 40, 40; the third is no closer, so x 60
								// wins. Distance under 5 takes the item at once, and reaching a
								// new row takes the best candidate.
								if(y > refY)
								{
									if(y != minY && minY != -1)
									{
										selected = candidate;
										break;
									}
									int d = 0;
									if((d = Math.abs(x - refX)) < 5)
										break;
									if(d >= minDist && minDist != -1)
									{
										selected = candidate;
										break;
									}
									minDist = d;
									minY = y;
									candidate = selected;
								}
							}
							else
							{
								int y = itemY > 0 ? itemY + ht : Math.abs(ht);
								if(y < refY)
								{
									if(y != minY && minY != -1)
									{
										selected = candidate;
										break;
									}
									int d = 0;
									if((d = Math.abs(x - refX)) < 5)
										break;
									if(d >= minDist && minDist != -1)
									{
										selected = candidate;
										break;
									}
									minDist = d;
									minY = y;
									candidate = selected;
								}
							}
						}
						selected += step;
						continue;
					}
					// Running past the end in column mode falls back to the best candidate found.
					if(candidate != -1 && selected != candidate && keyType == 1)
					{
						selected = candidate;
					}
					break;
				}
				wrapPass = 0;
				if(selected < 0 || selected > item.itemCount - 1)
				{
					if(!StringUtil.hasFlag(item.styleFlags, 8))
					{
						moveScroll(item, step * (viewHeight >> 2));
						return;
					}
					// wrap around to the other end of the page
					jumpToFarEnd(item);
					wrapPass = 1;
					// Wraps the index: with 10 items, -1 becomes 9 and 10 becomes 0; the next pass
					// may pick that index, since visitCount is already past 1.
					selected = (selected + item.itemCount) % item.itemCount; 
					wrapped = 1;
				}
			}
			while(wrapPass != 0);
			// After a wrap the view was already jumped to the far end, so the item is selected
			// with no visibility check.
			if(wrapped != 0)
			{
				if(StringUtil.isSelectable(item.itemType[selected], item.itemSubtype[selected]))
					item.selected = (short)selected;
				return;
			}
			int startY = Math.abs(item.itemY[selected]);
			int endY;
			if((endY = (item.itemY[selected] + item.itemHeight[selected])) < 0)
				endY = Math.abs(item.itemHeight[selected]);
			if((startY >= item.scrollY && startY <= (item.scrollY + viewHeight))
			|| (endY >= item.scrollY && endY <= (item.scrollY + viewHeight)) 
			|| (startY < item.scrollY && endY > (item.scrollY + viewHeight)))
			{
				// An item that only shows less than one text line at the leading edge scrolls the
				// page by a quarter view instead of being selected.
				if((Math.max((endY - fontHeight), startY) < item.scrollY && step == -1) 
				|| (Math.min(endY, (startY + fontHeight)) > (item.scrollY + viewHeight) && step == 1))
				{
					moveScroll(item, step * (viewHeight >> 2));
					return;
				}
				if(StringUtil.isSelectable(item.itemType[selected], item.itemSubtype[selected]))
					item.selected = (short)selected;
				return;
			}
			// The target is off screen, so the page scrolls a quarter of the view toward it.
			moveScroll(item, step * (viewHeight >> 2));
		}
		catch(Exception ee)
		{
		}
	}
	

	/**
	 * Pages that fit in the view stay put. At or past the middle of the scroll range the view goes
	 * to the top, otherwise to the bottom; e.g. height 1000, view 200: scrollY 450 is past 400, so
	 * it goes to the top.
	 */
	private void jumpToFarEnd(PageContext item)
	{
		if(item.totalHeight <= item.viewHeight())
			return;
		boolean scrollToTop = (item.scrollY >= ((item.totalHeight - item.viewHeight()) >> 1));
		if(scrollToTop)
		{
			scrollToOffset(item, 0);
			return;
		}
		scrollToOffset(item, item.totalHeight - item.viewHeight());
	}

	
	/**
	 * Converts an absolute scroll position into the relative step moveScroll takes.
	 */
	public final void scrollToOffset(PageContext item, int offset)
	{
		moveScroll(item, offset - item.scrollY);
	}
	

	public final void moveScroll(PageContext item, int step)
	{
		int viewHeight = item.viewHeight() - (item.extraOffset == null ? (short)0 : item.extraOffset[1]);
		boolean scrolled = false;
		// in these layouts the toolbar scrolls away with the page first
		if((item.totalHeight - viewHeight > 0 || 
		item.totalHeight - viewHeight - item.scrollBounds[0] > 0) && 
		(canvas.layoutMode == 4 || 
		canvas.layoutMode == 0))
		{
			// Scrolling down first hides the bar. Example with bar 30 and bar fully shown: step 50
			// moves the page 20 and hides the bar, while step 20 hides 20 of the bar and leaves
			// the page still.
			if(step > 0 && item.scrollBounds[0] != -BrowserCanvas.toolbarHeight)
			{
				scrolled = true;
				step -= BrowserCanvas.toolbarHeight;
				if(step <= 0 && item.scrollBounds[0] > step)
				{
					item.scrollBounds[0] -= (step + BrowserCanvas.toolbarHeight);
				}
				else
				{
					item.scrollY += step;
					item.scrollBounds[0] = -BrowserCanvas.toolbarHeight;
				}
			}
			else if(step < 0 && item.scrollBounds[0] < 0)
			{
				scrolled = true;
				int offset = item.scrollY + step;
				if((item.scrollY + step) < 0)
				{
					item.scrollY = 0;
					if(offset >= -BrowserCanvas.toolbarHeight 
					&& offset < 0
					&& (item.scrollBounds[0] - offset) < 0)
					{
						item.scrollBounds[0] -= offset;
					}
					else
						item.scrollBounds[0] = 0;
				}
				else
				{
					item.scrollBounds[0] = -BrowserCanvas.toolbarHeight;
					item.scrollY = offset;
				}
			}
		}
		if(!scrolled)
			item.scrollY = item.scrollY + step;
		else
		{
			// The top of the page area follows the bar, with 4 more pixels when there are several
			// tabs; viewHeight is read again after that change.
			item.scrollBounds[1] = item.scrollBounds[0] 
			+ (canvas.hasMultipleTabs ? (BrowserCanvas.toolbarHeight + 4) : BrowserCanvas.toolbarHeight);
			viewHeight = item.viewHeight() - (item.extraOffset == null ? (short)0 : item.extraOffset[1]);
		}
		// Bit 2 makes the next paint a full repaint.
		item.paintFlags |= 2;
		// The upper bound is applied before the lower one, so a page shorter than the view ends at
		// 0.
		if(item.scrollY > (item.totalHeight - viewHeight)) 
			item.scrollY = item.totalHeight - viewHeight;
		if(item.scrollY < 0)
			item.scrollY = 0;
	}
	
	
	/**
	 * Slots 0 and 1 of the result are the first and last visible lines, and 2 and 3 the first and
	 * last visible items, as paint uses them.
	 */
	public final short[] getItemBounds(PageContext item)
	{
		return GraphicsUtil.findLineBounds(item, item.viewHeight(), canvas);
	}
	
	
	/**
	 * Draws the focus frame: an outer rectangle in the background colour, four edge lines that
	 * skip the corners, and an inner rectangle; image items also get a white inner line. The clip
	 * width stops at the content edge.
	 */
	static void drawFrame(Graphics g, int x, int y, int wd, int ht, int type, int subtype)
	{
		GraphicsUtil.saveClip(g);
		g.setClip(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, 
		x + BrowserCanvas.drawOffsetX + wd >= BrowserCanvas.contentWidth 
		? (BrowserCanvas.contentWidth - x - BrowserCanvas.drawOffsetX) : wd, ht);
		int c = BrowserCanvas.backgroundColor;
		g.setColor(c);
		g.drawRect(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, wd - 1, ht - 1);
		c = 0x00316ecb;
		g.setColor(c);
		g.drawLine(x + 1 + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, 
		x + wd - 2 + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY);
		g.drawLine(x + 1 + BrowserCanvas.drawOffsetX, y + ht - 1 + BrowserCanvas.drawOffsetY, 
		x + wd - 2 + BrowserCanvas.drawOffsetX, y + ht - 1 + BrowserCanvas.drawOffsetY);
		g.drawLine(x + BrowserCanvas.drawOffsetX, y + 1 + BrowserCanvas.drawOffsetY, 
		x + BrowserCanvas.drawOffsetX, y + ht - 2 + BrowserCanvas.drawOffsetY);
		g.drawLine(x + wd - 1 + BrowserCanvas.drawOffsetX, y + 1 + BrowserCanvas.drawOffsetY, 
		x + wd - 1 + BrowserCanvas.drawOffsetX, y + ht - 2 + BrowserCanvas.drawOffsetY);
		g.drawRect(x + 1 + BrowserCanvas.drawOffsetX, y + 1 + BrowserCanvas.drawOffsetY, wd - 3, ht - 3);
		if(StringUtil.isImage(type, subtype))
		{
			g.setColor(0x00FFFFFF);
			g.drawRect(x + 2 + BrowserCanvas.drawOffsetX, y + 2 + BrowserCanvas.drawOffsetY, wd - 5, ht - 5);
		}
		GraphicsUtil.restoreClip(g);
	}

	
	/**
	 * Marks canvas dirty bits and repaints only while this screen is the current page; 30 sets
	 * bits 1 to 4.
	 */
	public final void requestRedraw(int flag)
	{
		if(canvas != null && canvas.getCurrentPage() == this)
		{
			canvas.dirtyFlags |= flag;
			canvas.repaintIfDirty();
		}
	}
	
	
	/**
	 * Safe to call after dispose, which nulls canvas; it sets dirty bit 2 only for the current
	 * page.
	 */
	public final void refresh()
	{
		if(canvas == null)
			return;
		if(canvas.getCurrentPage() == this)
		{
			requestRedraw(1 << 1);
		}
	}


	/**
	 * Draws the title bar and the visible items of the current entry, and returns whether this was
	 * a full repaint. With no entry it draws nothing and returns true.
	 */
	public final boolean paint(Graphics g)
	{
		if(getCurrentItem() == null)
			return true;
		PageContext item = getCurrentItem();
		// In layouts 4 and 0 with only the base header height, the bar is fully shown at the top
		// of the page and hidden once scrolled.
		if(item.headerHeight() == (canvas.hasMultipleTabs ? 4 : 0) 
		&& (canvas.layoutMode == 4
		|| canvas.layoutMode == 0))
		{
			if(item.scrollY == 0)
			{
				item.scrollBounds[0] = 0;
			}
			else
				item.scrollBounds[0] = -BrowserCanvas.toolbarHeight;
		}
		if(canvas.layoutMode != 2 
		&& canvas.layoutMode != 1)
		{
			item.scrollBounds[1] = item.scrollBounds[0] + BrowserCanvas.toolbarHeight + (canvas.hasMultipleTabs ? 4 : 0);
		}
		else
		{
			item.scrollBounds[0] = 0;
			item.scrollBounds[1] = canvas.hasMultipleTabs ? 4 : 0;
		}
		// With several tabs the tab strip is 3 pixels high and ends one pixel above the page area;
		// otherwise it has no height.
		if(canvas.hasMultipleTabs)
		{
			BrowserCanvas.tabBarBounds[1] = item.scrollBounds[1] - 1;
			BrowserCanvas.tabBarBounds[0] = BrowserCanvas.tabBarBounds[1] - 3;
		}
		else
			BrowserCanvas.tabBarBounds[0] = BrowserCanvas.tabBarBounds[1] = 0;
		
		// title bar
		if(item.scrollBounds[1] != item.scrollBounds[0] && item.scrollBounds[1] != 0)
		{
			int barHeight = item.headerHeight();
			GraphicsUtil.saveClip(g);
			g.setClip(0, item.scrollBounds[0], BrowserCanvas.screenWidth, barHeight + 1);
			int barTop = item.scrollBounds[0];
			int barWidth = BrowserCanvas.screenWidth;
			g.setColor(canvas.nightMode ? 1710878 : 1315860);
			g.fillRect(0, barTop, barWidth, barHeight);
			g.setColor(0);
			g.drawLine(0, barTop + barHeight - 1, barWidth, barTop + barHeight - 1);
			GraphicsUtil.restoreClip(g);
			PageContext current;
			if((current = getCurrentItem()) != null && current.scrollBounds[1] > (canvas.hasMultipleTabs ? 4 : 0))
			{
				// The title is inset on each side by one glyph width plus 4, and is cut to fit
				// with a dotted suffix.
				int margin = 4 + StringUtil.stringWidth(canvas.defaultFont, "\u987e");
				int clipHeight = current.scrollBounds[1] - current.scrollBounds[0];
				int maxWidth = BrowserCanvas.screenWidth - margin - margin;
				int clipWidth = BrowserCanvas.screenWidth - margin;
				g.setClip(margin, current.scrollBounds[0] - 2, clipWidth, clipHeight);
				String caption;
				if(StringUtil.isEmpty(caption = current.title))
				{
					caption = "MiniView";
				}
				GraphicsUtil.saveState(g);
				g.setColor(canvas.nightMode ? 4869461 : 16777215);
				g.setFont(StringUtil.fontFor(canvas.defaultFont));
				GraphicsUtil.drawAlignedText(StringUtil.fitText(caption, maxWidth, canvas.defaultFont, "...."), margin, 
				current.scrollBounds[0] + (canvas.hasMultipleTabs ? 4 : 0), maxWidth,
				current.scrollBounds[1] - current.scrollBounds[0] - (canvas.hasMultipleTabs ? 4 : 0), 1, 2, false, g);
				GraphicsUtil.restoreState(g);
			}
		}
		if(item == null)
			return true;
		boolean fullRepaint;
		// A full repaint is needed unless only the selection moved between two valid items on a
		// normal page; bit 2 is cleared so one request gives one full repaint.
		if(fullRepaint = (item.selected == item.lastSelected || item.selected == -1 || item.lastSelected == -1 
		|| item.pageMode == -9 || StringUtil.hasFlag(item.paintFlags, 2)))
		{
			item.paintFlags = (byte)StringUtil.clearFlag(item.paintFlags, 2);
		}
		int offsetX = 0;
		int offsetY = -item.scrollY + item.scrollBounds[1];
		if(item.extraOffset != null)
		{
			offsetX = item.extraOffset[0];
			offsetY += item.extraOffset[1];
		}
		GraphicsUtil.setOffset(offsetX, offsetY);
		try
		{
			int top = item.scrollBounds[1];
			int width = BrowserCanvas.contentWidth;
			int height = item.viewHeight();
			GraphicsUtil.saveClip(g);
			g.setClip(0, top, BrowserCanvas.screenWidth, height);
			item.ensureParsed();
			if(item.stream != null)
			{
				// A page colour equal to the marker -1140850689, or night mode, gives the default
				// background.
				int bgColor = -1140850689 != item.bgColor && !canvas.nightMode ? item.bgColor : BrowserCanvas.backgroundColor;
				if(fullRepaint)
				{
					g.setColor(bgColor);
					g.fillRect(0, top, width, height);
				}
				g.setColor(0);
				g.setFont(StringUtil.fontFor(item.font) != null ? StringUtil.fontFor(item.font) 
				: StringUtil.fontFor(canvas.defaultFont));
				g.setStrokeStyle(Graphics.SOLID);
				short[] range = GraphicsUtil.findLineBounds(item, height, canvas);
				// Scroll and visible line range are stored for dispatchKey, which compares
				// paintedScrollY, and for moveFocus, which limits its search to these lines.
				item.paintedScrollY = item.scrollY;
				int line = item.firstVisibleLine = range[0];
				short lastLine = item.lastVisibleLine = range[1];
				short firstItem = range[2];
				short lastItem = range[3];
				GraphicsUtil.saveState(g);
				if(fullRepaint)
				{
					// line backgrounds
					for(; line <= lastLine; line++)
					{
						int color;
						// Lines with the marker -285212672 get a fixed theme colour; in night mode
						// the first line with any other colour ends the loop.
						if((color = item.lineColors[line]) == -285212672)
						{
							color = canvas.nightMode ? 1382170 : 14145495;
						}
						else if(canvas.nightMode)
						{
							break;
						}
						if(color != -1140850689)
						{
							// A line ends where the next one starts, and the last line ends at the
							// page height.
							int bottom = line == item.lineCount - 1 ? item.totalHeight : item.lineStarts[line + 1];
							g.setColor(color);
							g.fillRect(0 + BrowserCanvas.drawOffsetX, item.lineStarts[line] + BrowserCanvas.drawOffsetY, 
							width, bottom - item.lineStarts[line]);
						}
					}
				}
				GraphicsUtil.restoreState(g);
				int fontHeight = g.getFont().getHeight();
				int visibility;
				// The loop stops at the first item with visibility 1 and skips -1 and 2; a partial
				// repaint redraws only the newly and previously selected items.
				for(int i = firstItem; i <= lastItem && (visibility = StringUtil.itemVisibility(item, i, fontHeight, height)) != 1; i++)
				{
					if(visibility == -1 || visibility == 2 || !(fullRepaint || item.selected == i || item.lastSelected == i))
						continue;
					GraphicsUtil.saveClip(g);
					// erase the previous selection highlight
					if(!fullRepaint && item.lastSelected == i && item.lastSelected != -1 && item.itemX[i] > 0 && item.itemY[i] > 0
					&& item.itemWidth[i] > 0 && item.itemHeight[i] > 0)
					{
						int color;
						if((color = item.lineColors[item.itemLine[i]]) == -1140850689 || canvas.nightMode)
						{
							color = BrowserCanvas.backgroundColor;
						}
						if(color == -285212672)
						{
							color = canvas.nightMode ? 1382170 : 14145495;
						}
						g.setColor(color);
						g.setClip(item.itemX[i] + BrowserCanvas.drawOffsetX, item.itemY[i] + BrowserCanvas.drawOffsetY,
						item.itemWidth[i] + item.itemX[i] + BrowserCanvas.drawOffsetX > BrowserCanvas.contentWidth 
						? BrowserCanvas.contentWidth - item.itemX[i] - BrowserCanvas.drawOffsetX
						: item.itemWidth[i], item.itemHeight[i]);
						g.fillRect(item.itemX[i] + BrowserCanvas.drawOffsetX, item.itemY[i] + BrowserCanvas.drawOffsetY, 
						item.itemWidth[i], item.itemHeight[i]);
					}
					GraphicsUtil.restoreClip(g);
					try
					{
						// Drawing errors are caught per item, so one bad item does not stop the
						// rest.
						byte type = item.itemType[i];
						byte subtype = item.itemSubtype[i];
						switch(type)
						{
							case -120:
								BookmarkScreen.drawItem(g, item, i, 3239627);
								break;
							case 0:
								GraphicsUtil.drawTextRun(i, item, g, canvas);
								break;
							case 4:
								if(subtype == 0)
								{
									GraphicsUtil.drawTextRun(i, item, g, canvas);
									break;
								}
								if(subtype == 6)
								{
									drawImageItem(i, item, g, true);
								}
								break;
							case 6:
								drawImageItem(i, item, g, true);
								break;
							case 12:
							{
								if(subtype == 7)
									break;
								Card card = (Card)item.cards.elementAt(item.cardIndex[i]);
								switch(subtype)
								{
									case -120:
										drawTextItem(i, 3, StringUtil.toText(card.params), item, g);
										break;
									case 0:
									case 1:
										drawTextItem(i, subtype, card.text, item, g);
										break;
									case 2:
										GraphicsUtil.drawCheckBox(card.checked, item.itemX[i], item.itemY[i], 
										item.itemWidth[i], item.itemHeight[i], g);
										break;
									case 3:
										g.drawImage(card.checked ? StringUtil.loadIcon((byte)2) : StringUtil.loadIcon((byte)3),
										item.itemX[i] + BrowserCanvas.drawOffsetX, item.itemY[i] + BrowserCanvas.drawOffsetY, 0);
										break;
									case 8:
										drawImageItem(i, item, g, true);
										break;
									case 14:
									{
										// combo box
										GraphicsUtil.saveState(g);
										String selectedText = null;
										// The chosen option's text is shown only when params[0] is
										// 0 and the first selection is a valid option index.
										if(card.params[0] == 0 && card.selection[0] >= 0 && card.selection[0] < card.options.size())
										{
											selectedText = (String)((Object[])card.options.elementAt(card.selection[0]))[0];
										}
										g.setColor(canvas.nightMode ? 2171691 : 16777215);
										g.fillRect(item.itemX[i] + BrowserCanvas.drawOffsetX, item.itemY[i] + BrowserCanvas.drawOffsetY,
										item.itemWidth[i], item.itemHeight[i]);
										short left = item.itemX[i];
										int itemTop = item.itemY[i];
										int right = item.itemX[i] + item.itemWidth[i] - 1;
										int bottom = item.itemY[i] + item.itemHeight[i] - 1;
										// A 20-pixel button with a down triangle sits at the right
										// edge of the box.
										int buttonX = right - 20;
										g.setColor(canvas.nightMode ? 4935258 : 13290186);
										g.fillRect(buttonX + BrowserCanvas.drawOffsetX, itemTop + BrowserCanvas.drawOffsetY, 20, item.itemHeight[i]);
										g.setColor(canvas.nightMode ? 5395809 : 16777215);
										g.drawRect(buttonX + BrowserCanvas.drawOffsetX + 1, itemTop + BrowserCanvas.drawOffsetY + 1, 18,
										item.itemHeight[i] - 3);
										g.setColor(canvas.nightMode ? 3487552 : 3355443);
										g.drawRect(item.itemX[i] + BrowserCanvas.drawOffsetX, item.itemY[i] + BrowserCanvas.drawOffsetY,
										item.itemWidth[i] - 1, item.itemHeight[i] - 1);
										g.setColor(canvas.nightMode ? 3487552 : 3355443);
										g.drawLine(buttonX + BrowserCanvas.drawOffsetX, itemTop + BrowserCanvas.drawOffsetY, 
										buttonX + BrowserCanvas.drawOffsetX, bottom + BrowserCanvas.drawOffsetY);
										int centerX = buttonX + (right - buttonX >> 1);
										int centerY = itemTop + (bottom - itemTop >> 1);
										g.setColor(0);
										g.fillTriangle(centerX + BrowserCanvas.drawOffsetX, centerY + 2 + BrowserCanvas.drawOffsetY,
										centerX - 4 + BrowserCanvas.drawOffsetX, centerY - 2 + BrowserCanvas.drawOffsetY, 
										centerX + 4 + BrowserCanvas.drawOffsetX, centerY - 2 + BrowserCanvas.drawOffsetY);
										if(StringUtil.isNotEmpty(selectedText))
										{
											g.setColor(canvas.nightMode ? 5132637 : 3355443);
											GraphicsUtil.drawAlignedText(selectedText, left + 5, itemTop, buttonX - left - 10, item.itemHeight[i], 1, 2, g);
										}
										GraphicsUtil.restoreState(g);
										break;
									}
									case 18:
									{
										// multi-line text area
										String text = card.text;
										byte rows = card.params[0];
										GraphicsUtil.saveState(g);
										short left = item.itemX[i];
										int itemTop = item.itemY[i];
										int bottom = item.itemY[i] + item.itemHeight[i];
										g.setColor(canvas.nightMode ? 723984 : 16777215);
										g.fillRect(left + BrowserCanvas.drawOffsetX, itemTop + BrowserCanvas.drawOffsetY, 
										item.itemWidth[i], item.itemHeight[i]);
										if(text != null && text.length() > 0)
										{
											g.setColor(canvas.nightMode ? 4147541 : 3355443);
											int rowY = itemTop;
											// Rows share the height evenly; each row takes as much
											// text as fits, and the rest moves on to the next row.
											// E.g. height 60 with 3 rows gives 20 each.
											int rowHeight = item.itemHeight[i] / rows;
											for(int r = 0; r < rows && rowY <= bottom; r++)
											{
												int maxWidth = item.itemWidth[i] - 5;
												int n = StringUtil.fitLineLength(text, maxWidth,
												StringUtil.fontKey(g.getFont().getStyle(), g.getFont().getSize()), true);
												GraphicsUtil.drawAlignedText(text.substring(0, n), left + 5, rowY, item.itemWidth[i] - 5, rowHeight,
												1, 2, g);
												if(n == text.length())
												{
													break;
												}
												rowY += rowHeight;
												text = text.substring(n, text.length());
											}
										}
										GraphicsUtil.drawBorder(left, itemTop, item.itemWidth[i], item.itemHeight[i],
										new int[] { canvas.nightMode ? 2631981 : 3355443 },
										new int[] { canvas.nightMode ? 2631981 : 7829367 }, true, g);
										GraphicsUtil.restoreState(g);
										break;
									}
									case 30:
									case 31:
									{
										// menu entry, with a check box for 31
										GraphicsUtil.saveState(g);
										boolean focused = i == item.selected;
										// Subtype 31 leaves a 14-pixel box for the check box; the
										// highlight fills only the label area.
										int boxWidth = card.subKind == 31 ? 14 : 0;
										int boxHeight = card.subKind == 31 ? 14 : 0;
										short x = item.itemX[i];
										int y = item.itemY[i];
										short wd = item.itemWidth[i];
										int ht = item.itemHeight[i];
										int boxY = y + (ht - boxHeight >> 1);
										Object[] option = (Object[])card.options.elementAt(0);
										String label = (String)option[0];
										int highlight = canvas.nightMode ? 2508917 : 4286945;
										if(focused)
										{
											g.setColor(highlight);
											g.fillRect(x + boxWidth + 2 + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY,
											wd - boxWidth - 2, ht);
										}
										if(card.subKind == 31)
										{
											GraphicsUtil.drawCheckBox(((Boolean)option[1]).booleanValue(), x, boxY, 14, 14, g);
										}
										g.setColor(focused ? (canvas.nightMode ? 4491491 : 16777215)
										: (canvas.nightMode ? 2508917 : 1602765));
										GraphicsUtil.drawAlignedText(label, x + boxWidth + 4, y, wd - boxWidth - 6, ht, 1, 2, true, g);
										GraphicsUtil.restoreState(g);
										break;
									}
									default:
									{
										// button
										String label = StringUtil.isEmpty(card.label) ? card.text : card.label;
										GraphicsUtil.saveState(g);
										GraphicsUtil.fillColorBands(new int[] { canvas.nightMode ? 2961206 : 14084087 }, item.itemX[i],
										item.itemY[i], item.itemWidth[i], item.itemHeight[i], true, g);
										short x = item.itemX[i];
										int y = item.itemY[i];
										g.setColor(canvas.nightMode ? 3487552 : 6334422);
										g.drawRect(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, 
										item.itemWidth[i] - 1, item.itemHeight[i] - 1);
										g.setColor(canvas.nightMode ? 3290430 : 16777215);
										g.drawRect(x + BrowserCanvas.drawOffsetX + 1, y + BrowserCanvas.drawOffsetY + 1,
										item.itemWidth[i] - 3, item.itemHeight[i] - 3);
										GraphicsUtil.restoreState(g);
										if(label != null)
										{
											g.setColor(canvas.nightMode ? 5921634 : 1586291);
											GraphicsUtil.drawAlignedText(label, item.itemX[i], item.itemY[i], item.itemWidth[i], item.itemHeight[i],
											2, 2, g);
										}
										break;
									}
								}
								break;
							}
							case 27:
							{
								// horizontal rule
								GraphicsUtil.saveState(g);
								int offset = item.itemOffset[i];
								// Thickness and style are ints at the item offset. Style 0 with
								// size 1 draws one dotted line across the item; otherwise size
								// lines one pixel apart, solid for style 1.
								int size = StringUtil.readInt(item.stream, offset);
								offset += 4;
								int style;
								if((style = StringUtil.readInt(item.stream, offset)) == 0 && size == 1)
								{
									g.setStrokeStyle(Graphics.DOTTED);
									g.setColor(6908265);
									g.drawLine(item.itemX[i] + BrowserCanvas.drawOffsetX, item.itemY[i] + BrowserCanvas.drawOffsetY,
									item.itemX[i] + item.itemWidth[i] - 1 + BrowserCanvas.drawOffsetX, item.itemY[i] + BrowserCanvas.drawOffsetY);
								}
								else
								{
									g.setColor(canvas.nightMode ? 1645602 : 11382189);
									for(int k = 0; k < size; k++)
									{
										g.setStrokeStyle(style == 1 ? Graphics.SOLID : Graphics.DOTTED);
										g.drawLine(0 + BrowserCanvas.drawOffsetX, item.itemY[i] + k + BrowserCanvas.drawOffsetY,
										item.itemWidth[i] + BrowserCanvas.drawOffsetX, item.itemY[i] + k + BrowserCanvas.drawOffsetY);
									}
								}
								GraphicsUtil.restoreState(g);
								break;
							}
							default:
								break;
						}
					}
					catch(Exception e)
					{
					}
				}
			}
			else
			{
				g.setColor(BrowserCanvas.backgroundColor);
				g.fillRect(0, top, width, height);
			}
		}
		catch(Throwable t)
		{
			// The finally block still runs on this path, so the selection is recorded and the
			// loader is woken.
			return fullRepaint;
		}
		finally
		{
			if(item != null)
			{
				// Recording the selection lets the next paint see that it moved and erase the old
				// highlight.
				item.lastSelected = item.selected;
			}
			canvas.wakeLoader();
		}
		return fullRepaint;
	}
	
	
	/**
	 * Draws an image item, or a placeholder box while its image is not available. The int in the
	 * stream selects a slot in imageIndex, which gives the image slot.
	 */
	private final void drawImageItem(int i, PageContext item, Graphics g, boolean allowLoad)
	{
		GraphicsUtil.saveState(g);
		try
		{
			int offset = item.itemOffset[i];
			if(item.itemType[i] == 4)
			{
				offset += 4;
			}
			int index = StringUtil.readInt(item.stream, offset);
			offset += 4;
			short imgIndex = item.imageIndex[index];
			short x = item.itemX[i], wd = item.itemWidth[i];
			int y = item.itemY[i], ht = item.itemHeight[i];
			Image image = null;
			boolean validImg = false;
			if(imgIndex >= 0 && imgIndex < item.images.size())
			{
				try
				{
					String key = getImageUrl(item, i);
					// 0: load now, 1: queue the load, 2: only use what is already there
					int mode = allowLoad ? (StringUtil.platform != 0 
					&& StringUtil.platform != -1 
					? 1 : 0) : 2;
					Image temp;
					// An image cached under the item's URL comes first, then the entry's own image
					// slot.
					if((temp = canvas.getCachedImage(key)) == null)
						temp = (Image)item.images.elementAt(imgIndex);
					// Loading is skipped in mode 2, and in any mode but 0 while canvas.actionState
					// is 2; it needs raw image data in the slot.
					if(mode != 2 
					&& (canvas.actionState != 2 || mode == 0) 
					&& temp == null)
					{
						if(item.imageData.elementAt(imgIndex) != null)
						{
							if(mode == 0)
							{
								temp = item.loadImage(imgIndex);
							}
							else
							{
								canvas.queueLoad(item, key, imgIndex);
							}
						}
					}
					image = temp;
					// Tells whether raw data exists, which picks the plain fill over the framed
					// box with its text.
					validImg = (item.imageData.elementAt(imgIndex) != null);
				}
				catch(Throwable e)
				{
				}
			}
			if(image != null && wd > 0 && ht > 0)
			{
				GraphicsUtil.saveClip(g);
				g.setClip(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, 
				(image.getWidth() + x + BrowserCanvas.drawOffsetX > BrowserCanvas.contentWidth ? 
				(BrowserCanvas.contentWidth - x - BrowserCanvas.drawOffsetX) : image.getWidth()), ht);
				g.drawImage(image, x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.restoreClip(g);
			}
			else if(wd > 0 && ht > 0)
			{
				// placeholder with the alternative text
				GraphicsUtil.saveClip(g);
				g.setClip(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, 
				(wd + x + BrowserCanvas.drawOffsetX > BrowserCanvas.contentWidth 
				? (BrowserCanvas.contentWidth - x - BrowserCanvas.drawOffsetX) : wd), ht);
				int darkEdge = 0x00646464;
				int lightEdge = 0x00e4e4e4;
				int fillColor = 0x00c7c7c7;
				// The placeholder text follows the image index in the stream; an empty one is
				// replaced by a fixed glyph.
				String text = (String)StringUtil.readUtf(item.stream, offset)[0];
				text = StringUtil.isEmpty(text) ? "\u56fe" : text;
				if(validImg)
				{
					g.setColor(0x00dcdcdc);
					g.fillRect(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, wd, ht);
					GraphicsUtil.restoreClip(g);
				}
				else
				{
					g.setColor(fillColor);
					g.fillRect(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, wd, ht);
					g.setColor(darkEdge);
					g.drawLine(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, x + wd - 1 + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY);
					g.drawLine(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, x + BrowserCanvas.drawOffsetX, y + ht - 1 + BrowserCanvas.drawOffsetY);
					g.setColor(lightEdge);
					g.drawLine(x + wd - 1 + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, x + wd - 1 + BrowserCanvas.drawOffsetX, y + ht - 1 + BrowserCanvas.drawOffsetY);
					g.drawLine(x + BrowserCanvas.drawOffsetX, y + ht - 1 + BrowserCanvas.drawOffsetY, x + wd - 1 + BrowserCanvas.drawOffsetX, y + ht - 1 + BrowserCanvas.drawOffsetY);
					GraphicsUtil.restoreClip(g);
					g.setColor(canvas.nightMode ? 4147541 : 0);
					g.setFont(StringUtil.fontFor(canvas.smallFont));
					GraphicsUtil.drawAlignedText(text, x + 1, y + 1, wd - 2, ht - 2, 
					1, 1, g);
				}
			}
		}
		catch(Exception e)
		{
			return;
		}
		finally
		{
			GraphicsUtil.restoreState(g);
		}
	}
	
	
	/**
	 * Draws a text field, inset from the top by half the control margin plus 1. Type 0 shows the
	 * value cut with a suffix, type 1 a fixed mask, and type 3 the value after an icon; the
	 * selected field also gets the focus frame.
	 */
	private final void drawTextItem(int i, int type, String val, PageContext item, Graphics g)
	{
		GraphicsUtil.saveState(g);
		short x = item.itemX[i];
		int y = item.itemY[i];
		g.setColor(canvas.nightMode ? 723984 : 16777215);
		g.fillRect(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY + RequestBuilder.controlMargin / 2 + 1, 
		item.itemWidth[i], item.itemHeight[i] - RequestBuilder.controlMargin / 2 - 1);
		int extraOffset = 0;
		if(val != null && val.length() > 0)
		{
			g.setColor(canvas.nightMode ? 4147541 : 3355443);
			int maxWidth = item.itemWidth[i] - 10;
			int n = StringUtil.fitLength(val, maxWidth, StringUtil.fontKey(g.getFont().getStyle(), g.getFont().getSize()));
			String text = null;
			if(type == 0)
			{
				if(n != val.length())
				{
					text = StringUtil.appendSuffix(val.substring(0, n), "..");
				}
				else
					text = val;
			}
			else
				if(type == 1)
			{
				text = "*********";
			}
			else
				if(type == 3)
			{
				text = val;
				// The icon's returned width pushes the text to the right.
				extraOffset = drawIcon(g, StringUtil.loadIcon((byte)1), x, y + 2, item.itemWidth[i], item.itemHeight[i] - 2);
			}
			GraphicsUtil.drawAlignedText(text, x + extraOffset + 5, y + RequestBuilder.controlMargin / 2 + 1, item.itemWidth[i] - 10, item.itemHeight[i] - 
			RequestBuilder.controlMargin / 2 - 1, 1, 2, g);
		}
		GraphicsUtil.drawBorder(x, y + RequestBuilder.controlMargin / 2 + 1,
		item.itemWidth[i], item.itemHeight[i] - RequestBuilder.controlMargin / 2 - 1, 
		new int[] { canvas.nightMode ? 2631981 : 3355443 },
		new int[] { canvas.nightMode ? 2631981 : 7829367 }, true, g);
		if(item.selected == i)
		{
			drawFrame(g, x, y + RequestBuilder.controlMargin / 2 + 1, 
			item.itemWidth[i], item.itemHeight[i] - RequestBuilder.controlMargin / 2 - 1, 0xc, type);
		}
		GraphicsUtil.restoreState(g);
	}

	
	/**
	 * Draws the icon 5 pixels in from x, centred vertically, and returns the width it took (icon
	 * width plus 5), or 0 when there is no icon or drawing fails.
	 */
	private static int drawIcon(Graphics g, Image icon, int x, int y, int wd, int ht)
	{
		Image temp  = null;
		GraphicsUtil.saveState(g);
		int offset = 0;
		try
		{
			temp = icon;
			if(icon != null)
			{
				int y1 = 0;
				GraphicsUtil.saveClip(g);
				g.setClip(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, wd, ht);
				y1 = y + ((ht - temp.getHeight()) >> 1);
				g.drawImage(temp, x + 5 + BrowserCanvas.drawOffsetX, y1 + BrowserCanvas.drawOffsetY, Graphics.TOP | Graphics.LEFT);
				offset += temp.getWidth() + 5;
				GraphicsUtil.restoreClip(g);
			}
		}
		catch(Exception e)
		{
		}
		GraphicsUtil.restoreState(g);
		return offset;
	}
	
	
	/**
	 * Modes 1 and 9 from the constructor count as overlays, with no history and no gated key
	 * actions.
	 */
	public final boolean isOverlay()
	{
		if(mode > 0)
			return true;
		return false;
	}


	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is erased at run time, so a checked exception passes through with no throws
		// clause; the return type lets callers write throw sneakyThrow(...).
		throw (T)thrown;
	}
}
