/*
 * Drives a menu tree built from data. load reads each item's text, type byte and parent index.
 * setCursor lays out the group holding the selected item, and draw paints that group according to
 * the type of its parent item. onKey moves the cursor within the group or passes the item to
 * runAction. Items are numbered from 1, and itemGroups holds each item's parent item index.
 * Visibility comes from isHidden, which combines fixed game-state rules with the isLocked hook.
 * Types that runAction does not handle go to the onChange hook, and settings changes are written
 * straight into Midlet statics.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Menu {
	// current menu scaffold
	// handles input and rendering of the active screen

	// current cursor position
	public int cursor;

	// menu dimensions and position
	public static int itemHeight;
	public static int itemGap = 2;
	public static int itemWidth;
	/**
	 * Scroll position for a typePages group; onKey keeps it within 0 to scrollLimit - 1.
	 */
	public static int scrollOffset;
	public static int scrollLimit;
	/**
	 * Set by setCursor. For centred lists this is the centre x, and for settings and scores it is
	 * the left edge; originY is the top of the first row.
	 */
	public int originX;
	public int originY;
	/**
	 * Pixel height of the laid-out group; setCursor leaves it unchanged for typeHidden groups.
	 */
	public int totalHeight;

	// menu type constants
	public static byte typeNone = 0;
	/**
	 * Compared against the bytes read by load: a group's parent type picks the layout, and an
	 * item's own type picks its action.
	 */
	public static byte typeSelectable = 1;
	public static byte typeExit = 2;
	public static byte typeQuitRace = 3;
	public static byte typeSettings = 6;
	public static byte typeScores = 7;
	public static byte typeHidden = 9;
	public static byte typeSound = 11;
	public static byte typeSpeed = 12;
	public static byte typeLocked = 13;
	public static byte typeBack = 10;
	public static byte typeOpponent = 16;
	public static byte typeEnable = 20;
	public static byte typeDisable = 21;
	public static byte typeDialog = 23;
	public static byte typeContinue = 25;
	public static byte typeNewGame = 26;
	public static byte typePages = 27;
	public static byte textInset = 6;

	/**
	 * Item arrays are 1-based and slot 0 stays zero, so itemTypes[0] is typeNone and top-level
	 * items (group 0) are drawn as a centred list.
	 */
	public int itemCount;
	public byte[] itemTypes;
	/**
	 * Each entry is the index of the item whose selection opens this item's group.
	 */
	public byte[] itemGroups;
	public String[] itemTexts;

	private Midlet midlet;

    public final void load(Midlet midlet, String textResource, String typeResource) {
		// set origin to top left corner
		this.midlet = midlet;
		originX = 0;
		originY = 0;
		// read item texts, then the type and group of each item
            DataReader reader = new DataReader(textResource);
            DataReader typeReader = new DataReader(typeResource);
            // A failure partway leaves the remaining entries at zero, and neither reader is
            // closed.
            try {
                String line = reader.readLine();
                itemCount = ItemList.countItems(line);
                // Sized itemCount + 1 so that items can be addressed from 1.
                itemTexts = new String[itemCount + 1];
                itemTypes = new byte[itemCount + 1];
				itemGroups = new byte[itemCount + 1];
				for (int i = 1; i <= itemCount; i++) {
                    itemTexts[i] = ItemList.getItem(line, i);
                    itemTypes[i] = typeReader.readByte();
                    itemGroups[i] = typeReader.readByte();
                }
                reader.close();
                typeReader.close();
            } catch (Exception ex) {
            }
        }

	// handle key event
	public final void onKey(int keyCode) {
		// item walks away from the cursor while cursor stays put, so the loops below keep
		// comparing against the starting group.
		int item = cursor;
		// In a dialog group the cursor sits on the text item, and the two answers are the next two
		// items.
		if (itemTypes[itemGroups[cursor]] == typeDialog) {
			// pick one of the two items following the dialog text
			if (keyCode == KeyMapper.softLeft || keyCode == KeyMapper.fire) {
				cursor++;
				runAction();
			} else if (keyCode == KeyMapper.softRight) {
				// Soft right runs the second answer.
				cursor += 2;
				runAction();
			}
		} else if (itemTypes[itemGroups[cursor]] == typePages) {
			if (keyCode == KeyMapper.down) {
				// Keeps scrollOffset within 0 to scrollLimit - 1.
				if (scrollOffset < scrollLimit - 1) {
					scrollOffset++;
				}
			} else if (keyCode == KeyMapper.up) {
				if (scrollOffset > 0) {
					scrollOffset--;
				}
			} else if (keyCode == KeyMapper.fire || keyCode == KeyMapper.softLeft) {
				runAction();
			}
		} else if (keyCode == KeyMapper.down) {
			// Steps to the next visible item of the same group, wrapping from itemCount to 1; with
			// only one visible item it returns to the cursor.
			do {
				item++;
				if (item > itemCount) {
					item = 1;
				}
			} while (itemGroups[item] != itemGroups[cursor] || isHidden(item));
			cursor = item;
		} else if (keyCode == KeyMapper.up) {
			do {
				item--;
				if (item < 1) {
					item = itemCount;
				}
			} while (itemGroups[item] != itemGroups[cursor] || isHidden(item));
			cursor = item;
		} else if (keyCode == KeyMapper.fire) {
			runAction();
		} else if (keyCode == KeyMapper.left) {
			if (itemTypes[cursor] == typeSound) {
				toggleSound();
			} else if (itemTypes[cursor] == typeSpeed) {
				// Left lowers the level and stops at 0, whereas runAction wraps; gameSpeed must
				// follow every change of difficultyLevel.
				Midlet.difficultyLevel--;
				if (Midlet.difficultyLevel < 0) {
					Midlet.difficultyLevel = 0;
				}
				Midlet.gameSpeed = Midlet.gameSpeeds[Midlet.difficultyLevel];
			} else if (itemTypes[cursor] == typeOpponent) {
				// The opponent level is kept within 1 to 3.
				Midlet.opponent--;
				if (Midlet.opponent < 1) {
					Midlet.opponent = 1;
				}
			}
		} else if (keyCode == KeyMapper.right) {
			if (itemTypes[cursor] == typeSound) {
				toggleSound();
			} else if (itemTypes[cursor] == typeSpeed) {
				Midlet.difficultyLevel++;
				if (Midlet.difficultyLevel > Midlet.maxDifficulty) {
					Midlet.difficultyLevel = Midlet.maxDifficulty;
				}
				Midlet.gameSpeed = Midlet.gameSpeeds[Midlet.difficultyLevel];
			} else if (itemTypes[cursor] == typeOpponent) {
				Midlet.opponent++;
				if (Midlet.opponent > Midlet.maxOpponent) {
					Midlet.opponent = Midlet.maxOpponent;
				}
			}
		} else if (keyCode == KeyMapper.softRight) {
			// Soft right returns to the race only while one is running.
			if (Midlet.inGame) {
				midlet.showGameView();
			}
		}
	}

	// count visible items in a group
	private int countInGroup(int group) {
		// Counts the visible members of a group; setCursor uses the count for totalHeight.
		int result = 0;
		for (int index = 1; index <= itemCount; index++) {
			if (itemGroups[index] == group && !isHidden(index)) {
				result++;
			}
		}
		return result;
	}

	// paint menu
	public final void draw(Graphics g) {
		// Cursor 0 means no menu is shown, so nothing is painted.
		if (cursor == 0) {
			return;
		}
		// Layout follows the type of the group's parent item, which is the same choice setCursor
		// makes when setting originX and totalHeight.
		if (itemTypes[itemGroups[cursor]] == typeNone
				|| itemTypes[itemGroups[cursor]] == typeNewGame) {
			drawGroup(g, 1);
		} else if (itemTypes[itemGroups[cursor]] == typeScores) {
			drawRecords(g);
		} else if (itemTypes[itemGroups[cursor]] == typeHidden) {
			drawListPage(g);
		} else if (itemTypes[itemGroups[cursor]] == typeSettings) {
			drawChoices(g);
		} else if (itemTypes[itemGroups[cursor]] == typeDialog) {
			drawDialog(g);
		} else {
			paintExtra(g);
		}
	}

	// draw dialog text and softkey icons
	public final void drawDialog(Graphics g) {
		// Text is centred horizontally and starts one line above mid-screen; the icons sit 5
		// pixels in from the bottom corners.
		Midlet.font.drawWrapped(g, itemTexts[cursor], Midlet.screenWidth / 2, Midlet.screenHeight / 2 - Midlet.font.lineHeight, Midlet.screenWidth - 8, 1, false);
		Midlet.drawMenuIcon(g, 0, 5, Midlet.screenHeight - 5 - Midlet.softKeyImage.getHeight());
		Midlet.drawMenuIcon(g, 1, Midlet.screenWidth - 5 - Midlet.softKeyImage.getWidth(), Midlet.screenHeight - 5 - Midlet.softKeyImage.getHeight());
	}

	// draw all selectable items in the same group
	public final void drawGroup(Graphics g, int align) {
		// Rows run downward from originY, spaced itemHeight + itemGap apart, skipping hidden items
		// so the spacing matches totalHeight from setCursor.
		int y = originY;
		countInGroup(itemGroups[cursor]);
		for (int index = 1; index <= itemCount; index++) {
			if (itemGroups[index] == itemGroups[cursor] && !isHidden(index)) {
				drawItem(g, originX, y, index, align);
				y += itemGap + itemHeight;
			}
		}
	}

	// draw one item with its selector box
	public final void drawItem(Graphics g, int x, int y, int item, int align) {
		drawSelector(g, x, y, item, align);
		// Centres the text vertically in the row: with itemHeight 20 and lineHeight 12 it starts 4
		// pixels down.
		Midlet.font.drawString(g, itemTexts[item], x, y + (itemHeight - Midlet.font.lineHeight) / 2, align, false);
	}

	// draw item selector box
	public final void drawSelector(Graphics g, int x, int y, int item, int align) {
		// Works out the box's left edge from x. Align 2 treats x as 5 less than the right edge,
		// align 1 as the centre, and any other value as 5 right of the left edge. With itemWidth
		// 100 and x 120, centring gives 70.
		int boxX;
		if (align == 2) {
			boxX = x - itemWidth + 5;
		} else if (align == 1) {
			boxX = x - itemWidth / 2;
		} else {
			boxX = x - 5;
		}
		// The selected item uses the larger image, shifted left by buttonOffsetX.
		if (cursor == item) {
			g.drawImage(Midlet.largeButtonImage, boxX - Midlet.buttonOffsetX, y, 0);
		} else {
			g.drawImage(Midlet.buttonImage, boxX, y, 0);
		}
	}

	// menu extensibility hooks:
	// allow derived menus to paint extra screens and handle action callbacks
	public abstract void paintExtra(Graphics g);

	public abstract void onChange();

  // draw high score table
	private void drawRecords(Graphics g) {
		// Five score rows share a central column: the rank is right-aligned 5 pixels left of
		// centre, and the score is left-aligned 5 pixels right of it.
		for (int index = 0; index < 5; index++) {
			String s;
			if ((s = Long.toString(Midlet.highScores[index])) != null) {
				Midlet.font.drawString(g, s, Midlet.screenWidth / 2 + 5, originY + (itemHeight + itemGap) * index, 0, false);
			}
			Midlet.font.drawString(g, "" + (index + 1) + ".", Midlet.screenWidth / 2 - 5,
					originY + (itemHeight + itemGap) * index, 2, false);
		}
		// The sixth row holds the selected item, matching the 6 rows and 5 gaps that setCursor
		// reserves.
		drawItem(g, Midlet.screenWidth / 2, originY + (itemHeight + itemGap) * 5, cursor, 1);
	}

	// draw label page with items stacked from the bottom
	private void drawListPage(Graphics g) {
		// Clears to black and draws the label at the top, then stacks items upward from 5 pixels
		// above the bottom, so the highest-numbered item ends up lowest.
		g.setColor(0);
		g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
		Midlet.font.drawWrapped(g, midlet.label, Midlet.screenWidth / 2, 5,
				Midlet.screenWidth - 8, 1, false);
		countInGroup(itemGroups[cursor]);
		int y = Midlet.screenHeight - 5 - itemHeight;
		for (int index = itemCount; index >= 1; index--) {
			if (itemGroups[index] == itemGroups[cursor] && !isHidden(index)) {
				drawItem(g, originX, y, index, 1);
				y -= itemGap + itemHeight;
			}
		}
	}

	// draw settings items with their current values
	private void drawChoices(Graphics g) {
		int y = originY;
		for (int index = 1; index <= itemCount; index++) {
			if (itemGroups[index] == itemGroups[cursor] && !isHidden(index)) {
				// With align 0 and x set to originX + 5, the box starts at originX.
				drawSelector(g, originX + 5, y, index, 0);
				if (itemTypes[index] != typeBack) {
					// Names are inset by textInset, the back item is centred, and values are
					// right-aligned textInset in from the box's right edge.
					Midlet.font.drawString(g, itemTexts[index], originX + textInset, y + (itemHeight - Midlet.font.lineHeight) / 2, 0, false);
				} else {
					Midlet.font.drawString(g, itemTexts[index], originX + itemWidth / 2, y + (itemHeight - Midlet.font.lineHeight) / 2, 1, false);
				}
				if (itemTypes[index] == typeSound) {
					if (Midlet.soundOn) {
						// textTable entry 7 is shown while soundOn is set, and entry 8 otherwise.
						Midlet.font.drawString(g, Midlet.textTable[7], originX + itemWidth - textInset, y + (itemHeight - Midlet.font.lineHeight) / 2, 2, false);
					} else {
						Midlet.font.drawString(g, Midlet.textTable[8], originX + itemWidth - textInset, y + (itemHeight - Midlet.font.lineHeight) / 2, 2, false);
					}
				}
				if (itemTypes[index] == typeSpeed) {
					// difficultyLevel is 0-based, so level 0 is shown as 1.
					Midlet.font.drawString(g, String.valueOf(Midlet.difficultyLevel + 1), originX + itemWidth - textInset, y + (itemHeight - Midlet.font.lineHeight) / 2, 2, false);
				}
				if (itemTypes[index] == typeOpponent) {
					// Opponent levels 1 to 3 select textTable entries 9 to 11.
					Midlet.font.drawString(g, Midlet.textTable[8 + Midlet.opponent], originX + itemWidth - textInset, y + (itemHeight - Midlet.font.lineHeight) / 2, 2, false);
				}
				y += itemHeight + itemGap;
			}
		}
	}

	// choose selected item
	// compute menu position and size
	public final void setCursor(int index) {
		// Index 0 clears the menu, so draw then paints nothing.
		cursor = index;
		if (cursor == 0) {
			return;
		}
		// Moves forward past hidden items, so the target needs a visible item at or after it.
		while (isHidden(cursor)) {
			// find next selectable item
			cursor = cursor + 1;
		}
		int selectableCount = countInGroup(itemGroups[cursor]);
		if (itemTypes[itemGroups[cursor]] == typeNone
				|| itemTypes[itemGroups[cursor]] == typeNewGame) {
			// Rows plus the gaps between them: three items of height 20 with gap 2 give 64.
			totalHeight = itemHeight * selectableCount + itemGap * (selectableCount - 1);
			originX = Midlet.screenWidth / 2;
		} else if (itemTypes[itemGroups[cursor]] == typeSettings) {
			totalHeight = itemHeight * selectableCount + itemGap * (selectableCount - 1);
			originX = (Midlet.screenWidth - itemWidth) / 2;
		} else if (itemTypes[itemGroups[cursor]] == typeScores) {
			totalHeight = itemHeight * 6 + itemGap * 5;
			originX = (Midlet.screenWidth - itemWidth) / 2;
        } else if (itemTypes[itemGroups[cursor]] == typeHidden) {
            // totalHeight keeps its previous value here.
            originX = Midlet.screenWidth / 2;
        } else if (itemTypes[itemGroups[cursor]] == typeDialog) {
            int lineCount = TextMetrics.count(Midlet.font.splitText(itemTexts[cursor], Midlet.screenWidth - 10));
            // One extra line of height is added to the wrapped text.
            totalHeight = (1 + lineCount) * Midlet.font.lineHeight;
            originX = Midlet.screenWidth / 2;
		}
		// Places the block three quarters of the way into the free space: a screen height of 200
		// with totalHeight 80 gives originY 90.
		originY = (Midlet.screenHeight - totalHeight) * 3 / 4;
	}

	// check whether item should be hidden
	public final boolean isHidden(int index) {
		// Locked items show only while midlet.loading is set and the command listener is active.
		if (itemTypes[index] == typeLocked) {
			if (!midlet.loading) {
				return true;
			}
			if (!midlet.commandListener.isActive()) {
				return true;
			}
		}
		if (itemTypes[index] == typeHidden) {
			return true;
		}
		if (itemTypes[index] == typeNewGame && Midlet.inGame) {
			return true;
		}
		if (itemTypes[index] == typeSelectable && Midlet.inGame) {
			return true;
		}
		// Continue shows during a game, or outside one only when saved progress exists.
		if (itemTypes[index] == typeContinue && !Midlet.inGame && !Midlet.hasProgress()) {
			// hide resume when no progress exists
			return true;
		}
		if (itemTypes[index] == typeExit && Midlet.inGame) {
			// hidden during a game
			return true;
		}
		if (itemTypes[index] == typeQuitRace && !Midlet.inGame) {
			// hidden outside a game
			return true;
		}
		if (itemTypes[index] == typeOpponent && Midlet.inGame) {
			// hidden during a game
			return true;
		}
		// Items that pass the fixed rules still go through the subclass hook.
		return isLocked(index);
	}

	// additional hide check of derived menus
	public abstract boolean isLocked(int index);

	// run selected action
	public final void runAction() {
		// Container types open their group, meaning the first item whose parent is the cursor; if
		// none matches, nothing changes.
		if (itemTypes[cursor] == typeNone
				|| itemTypes[cursor] == typeHidden
				|| itemTypes[cursor] == typeScores
				|| itemTypes[cursor] == typeSettings
				|| (itemTypes[cursor] >= 60 && itemTypes[cursor] <= 64)
				|| itemTypes[cursor] == typeDialog) {
			// open the first item whose group is this item
            for (int index = 0; index <= itemCount; index++) {
                if (itemGroups[index] == cursor) {
                    setCursor(index);
                    return;
                }
            }
		} else if (itemTypes[cursor] == typeNewGame) {
			midlet.restartGame();
		} else if (itemTypes[cursor] == typeExit) {
			midlet.exitApp();
		} else if (itemTypes[cursor] == typeLocked) {
			// Runs the midlet's handler, then moves to the following item, or to the next visible
			// one after it.
			midlet.handleMenu();
			setCursor(cursor + 1);
		} else if (itemTypes[cursor] == typeBack) {
			// return to the parent menu
			if (itemTypes[itemGroups[cursor]] == typeSettings) {
				Midlet.saveSettings();
			}
			setCursor(itemGroups[cursor]);
		} else if (itemTypes[cursor] == typeEnable) {
			Midlet.soundOn = true;
			Midlet.saveSettings();
			// Both sound choices save the setting and go back to item 1.
			setCursor(1);
		} else if (itemTypes[cursor] == typeDisable) {
			Midlet.soundOn = false;
			Midlet.saveSettings();
			setCursor(1);
		} else if (itemTypes[cursor] == typeContinue) {
			if (Midlet.inGame) {
				midlet.showGameView();
			} else {
				midlet.beginLevel();
			}
		} else if (itemTypes[cursor] == typeQuitRace) {
			// quit the race for the main menu
			Midlet.pendingReset = true;
			midlet.leaveRace(1);
		} else if (itemTypes[cursor] == typeSound) {
			toggleSound();
		} else if (itemTypes[cursor] == typeSpeed) {
			// Selecting wraps past maxDifficulty back to 0, unlike the right key which stops.
			Midlet.difficultyLevel++;
			if (Midlet.difficultyLevel > Midlet.maxDifficulty) {
				Midlet.difficultyLevel = 0;
			}
			Midlet.gameSpeed = Midlet.gameSpeeds[Midlet.difficultyLevel];
		} else if (itemTypes[cursor] == typeOpponent) {
			Midlet.opponent++;
			if (Midlet.opponent > Midlet.maxOpponent) {
				Midlet.opponent = 1;
			}
		} else {
			// Any other type goes to the subclass hook.
			onChange();
		}
	}

	/**
	 * Flips soundOn without saving; the save happens when a settings group is left through its
	 * back item.
	 */
	private static void toggleSound() {
		Midlet.soundOn = !Midlet.soundOn;
	}

}
