/*
 * Runs the game's story and dialogue rules, the per-frame NPC reactions and the message, dialog
 * and gauge drawing, all as static methods over shared static state in GameCanvas, Unit and
 * GameData. Quest progress lives in GameData.progress and GameData.areaFlags, and it should be
 * written through setStateVar and setFlag, whose side effects (queued texts, opened places,
 * timers, forced trips) compare against the old value before storing the new one.
 * handleNpcInteraction, applyDialogChoices, applyChoice and updateTimedEvents push strings onto
 * Unit.messageQueue. drawMessageBox draws the head of that queue, and updateScreen picks the next
 * phase from the queue, a forced trip, a pending interaction or a pending menu. A byte-coded
 * condition table (opTable, evaluated by evalCondition) gates dialogue and the movement rules of
 * updateNpcMovement. loadTables, loadScriptTable and loadEventTables must run before the readers
 * of their tables.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds no state of its own beyond lineCount; everything else is read from and written to the
 * static fields of other classes.
 */
final class GameLogic
{
	/**
	 * Number of lines in the string most recently returned by wrapText; it is overwritten on each
	 * call.
	 */
	public static byte lineCount;

	/**
	 * The save buffer holds 126 bytes per block, the block being the player's stats[0]: bytes
	 * 0..62 are indexed by row and 63..125 by column. A row of zero or more wins; with both row
	 * and col negative nothing is written. For example block 1, row -1, col 4 writes index 126 +
	 * 63 + 4 = 193.
	 */
	static void setCell(final int row, final int col, final byte value) {
		final int block = GameCanvas.units[0].stats[0];
		if (row >= 0) {
			GameCanvas.wardrobeCells[block * 126 + row] = value;
		}
		else if (col >= 0) {
			GameCanvas.wardrobeCells[block * 126 + 63 + col] = value;
		}
	}
	
	/**
	 * Reads the save buffer cell that setCell writes. A row other than -1 wins; pass -1 to read a
	 * column.
	 */
	static int getCell(final int row, final int col) {
		final int block = GameCanvas.units[0].stats[0];
		if (row != -1) {
			return GameCanvas.wardrobeCells[block * 126 + row];
		}
		// Only reached with row equal to -1; for example block 0 and col 2 read index 65.
		return GameCanvas.wardrobeCells[block * 126 + 63 + col];
	}

	/**
	 * Loads (release false) or releases (release true) the frame sets.
	 */
	static void loadAnimations(final boolean release) {
		if (!release) {
			// Two rows are built, row 0 from pack "/5" and row 1 from pack "/6", each holding six
			// frame sets.
			GameCanvas.spriteGrid = new FrameSet[2][];
		}
		// The same loop serves both modes: on load it opens a pack per row and fills it, and on
		// release it walks the sets already stored, so release assumes a prior load has filled
		// spriteGrid.
		for (int i = 0; i < 2; ++i) {
			if (!release) {
				if (i == 0) {
					GLoftMMN.openPack("/5");
				}
				else {
					GLoftMMN.openPack("/6");
				}
				GameCanvas.spriteGrid[i] = new FrameSet[6];
			}
			for (int j = 0; j < 6; ++j) {				
				if (!release) {
					// Loads sprite j of the open pack into slot j of the current row.
					MenuRenderer.loadSprite(j, GameCanvas.spriteGrid[i], j, false, false, 1, false);
					final FrameSet frameSet = GameCanvas.spriteGrid[i][j];
					// Once loaded, the set's loader arrays are dropped and System.gc is asked to
					// reclaim them before the next sprite is read, so only what the set keeps
					// after loading stays on the heap.
					frameSet.texture = null;
					frameSet.palette = null;
					frameSet.colors = null;
					frameSet.indices = null;
					frameSet.mask = null;
					frameSet.palette = null;
					frameSet.extra = null;
					frameSet.buffer = null;
					System.gc();
				}
				else {
					// Release clears and then releases every one of the twelve sets.
					GameCanvas.spriteGrid[i][j].clear();
					GameCanvas.spriteGrid[i][j].release();
				}
			}
			if (!release) {
				// Each row's pack is closed before the next row opens its own.
				GLoftMMN.closePack();
			}
		}
		if (!release) {
			// Pack "/7" carries the shared palettes, and is read only when the first set still
			// reports a single palette; it is closed afterwards either way.
			GLoftMMN.openPack("/7");
			final FrameSet firstSet = GameCanvas.spriteGrid[0][0];
			if (firstSet.paletteCount == 1) {
				int paletteCount = 0;
				GLoftMMN.seekEntry(0);
				// Entry 0 starts with an int count followed by count rows of 16 bytes; each row is
				// eight little-endian 16-bit colours passed through GameWorld.toArgb. For example
				// bytes 0x1F, 0x00 give 0x001F.
				paletteCount = GLoftMMN.readInt();
				firstSet.paletteCount = paletteCount;
				firstSet.palettes = new int[paletteCount][];
				final byte[] rowBytes = new byte[16];
				for (int k = 0; k < paletteCount; ++k) {
					GLoftMMN.readBytes(rowBytes, 0, 16);
					firstSet.palettes[k] = new int[8];
					for (int colour = 0; colour < 8; ++colour) {
						firstSet.palettes[k][colour] = GameWorld.toArgb(((rowBytes[colour * 2] & 0xFF) | ((rowBytes[1 + colour * 2] & 0xFF) << 8)));
					}
				}
				// Every set except column 5, in both rows, is pointed at the same palettes array
				// read for spriteGrid[0][0], so a change to one of these palettes shows in all ten
				// sets.
				for (int row = 0; row < 2; ++row) {
					for (int col = 0; col < 6; ++col) {
						if (col != 5) {
							GameCanvas.spriteGrid[row][col].palettes = GameCanvas.spriteGrid[0][0].palettes;
							GameCanvas.spriteGrid[row][col].paletteCount = paletteCount;
						}
					}
				}
				// Entry 1 has the same layout and gives column 5 its own palette list, again
				// shared by both rows.
				GLoftMMN.seekEntry(1);
				paletteCount = GLoftMMN.readInt();
				final FrameSet lastColumnSet = GameCanvas.spriteGrid[0][5];
				lastColumnSet.paletteCount = paletteCount;
				lastColumnSet.palettes = new int[paletteCount][];
				for (int k = 0; k < paletteCount; ++k) {
					GLoftMMN.readBytes(rowBytes, 0, 16);
					lastColumnSet.palettes[k] = new int[8];
					for (int colour = 0; colour < 8; ++colour) {
						lastColumnSet.palettes[k][colour] = GameWorld.toArgb(((rowBytes[colour * 2] & 0xFF) | ((rowBytes[1 + colour * 2] & 0xFF) << 8)));
					}
				}
				for (int row = 0; row < 2; ++row) {
					GameCanvas.spriteGrid[row][5].palettes = GameCanvas.spriteGrid[0][5].palettes;
					GameCanvas.spriteGrid[row][5].paletteCount = paletteCount;
				}
			}
			GLoftMMN.closePack();
		}
	}

	/**
	 * Reads a field of the given entry of the value table.
	 */
	static int readTableValue(final int entry, final int field) {
		// Each entry starts with a 16-bit little-endian value (field 0) and then single bytes for
		// fields 1 to 5 at offsets 2 to 6. Fields 2 and 3 are read signed except in entries 36, 37
		// and 38, and fields 1, 4 and 5 are unsigned. A field above 5 gets no offset and reads the
		// low byte of field 0, unsigned; a negative field takes the 16-bit path.
		int offset = Unit.tableOffsets[entry];
		if (field > 0) {
			if (field == 1) {
				offset += 2;
			}
			else if (field == 2) {
				offset += 3;
			}
			else if (field == 3) {
				offset += 4;
			}
			else if (field == 4) {
				offset += 5;
			}
			else if (field == 5) {
				offset += 6;
			}
			// For example field 3 of entry 10 reads the byte at tableOffsets[10] + 4 as a signed
			// value, so 0xFF gives -1, while for entry 36 it gives 255.
			if (field == 2 || field == 3) {
				if (entry == 36 || entry == 37 || entry == 38) {
					return Unit.tableData[offset] & 0xFF;
				}
				return Unit.tableData[offset];
			}
			else {
				return Unit.tableData[offset] & 0xFF;
			}
		}
		else {
			return (Unit.tableData[offset] & 0xFF) | ((Unit.tableData[offset + 1] & 0xFF) << 8);
		}
	}

	/**
	 * Returns the value of the range that holds value, or -1 when none does.
	 */
	static int findRangeValue(final int entry, final int value) {
		// Field 5 is the number of 4-byte ranges that follow the 7-byte entry header.
		final int rangeCount = readTableValue(entry, 5);
		for (int i = 0; i < rangeCount; ++i) {
			// Each range is a 16-bit little-endian result followed by a signed low and high bound,
			// both inclusive; the first range that holds value wins. For example a range of low
			// -10 and high -1 matches value -5.
			final int offset = Unit.tableOffsets[entry] + 7 + i * 4;
			final byte low = Unit.tableData[offset + 2];
			final byte high = Unit.tableData[offset + 3];
			final int result = (Unit.tableData[offset] & 0xFF) | ((Unit.tableData[offset + 1] & 0xFF) << 8);
			if (value >= low && value <= high) {
				return result;
			}
		}
		return -1;
	}

	/**
	 * Finds the range that holds value and writes its low and high bounds and its index to result.
	 */
	static void findRange(final int entry, final int value, final int[] result) {
		// result must have at least three slots, and it is left untouched when no range holds
		// value, so callers need to preset it to tell a miss apart.
		final int rangeCount = readTableValue(entry, 5);
		for (int i = 0; i < rangeCount; ++i) {
			final int offset = Unit.tableOffsets[entry] + 7 + i * 4;
			final byte low = Unit.tableData[offset + 2];
			final byte high = Unit.tableData[offset + 3];
			// The low and high written out are the same signed bytes that were compared, and
			// result[2] is the range's position within the entry.
			if (value >= low && value <= high) {
				result[0] = Unit.tableData[offset + 2];
				result[1] = Unit.tableData[offset + 3];
				result[2] = i;
				break;
			}
		}
	}

	/**
	 * Loads the value table and works out the offset of each entry.
	 */
	static void loadTables() {
		// Pack "/4" is not closed here.
		GLoftMMN.openPack("/4");
		Unit.tableData = GLoftMMN.readEntry(0);
		// The first byte gives the entry count; entries follow from offset 1 and vary in length.
		Unit.statCount = Unit.tableData[0];
		Unit.tableOffsets = new int[Unit.statCount];
		int offset = 1;
		for (int i = 0; i < Unit.statCount; ++i) {
			Unit.tableOffsets[i] = offset;
			// An entry takes 7 header bytes plus 4 bytes per range, the range count being its byte
			// at offset 6. For example an entry at offset 1 with 3 ranges is followed by the next
			// one at 1 + 12 + 7 = 20.
			offset = offset + Unit.tableData[offset + 6] * 4;
			offset = offset + 7;
		}
	}

	/**
	 * Sets the pending message from string table entry stringId, with the given portrait.
	 */
	static void showLocalizedMessage(final int stringId, final int portrait) {
		setMessage(GLoftMMN.getString(stringId), portrait);
	}

	/**
	 * text must not be empty, because charAt(0) is read. A leading '~' is stripped. messageState keeps
	 * portrait in its low byte, with bit 0x100 set to show a message is pending.
	 */
	static void setMessage(String text, final int portrait) {
		Unit.messageText = text;
		if (Unit.messageText.charAt(0) == '~') {
			Unit.messageText = text.substring(1, Unit.messageText.length());
		}
		Unit.messageState = (portrait & 0xFF) | 0x100;
		// Stamps the message with the current game clock.
		Unit.messageTime = GameData.gameTime;
	}

	/**
	 * Queues a string for the message box; string 883 is shown only once, remembered in
	 * areaFlags[11].
	 */
	static void queueMessageById(final int stringId) {
		boolean show = true;
		if (stringId == 883) {
			if (GameData.areaFlags[11] != 0) {
				show = false;
			}
			else {
				// The flag is stored directly rather than through setFlag, so no flag side effects
				// run.
				GameData.areaFlags[11] = 1;
			}
		}
		if (show) {
			queueMessage(GLoftMMN.getString(stringId));
		}
	}

	/**
	 * With skip set nothing is updated, not even the opening hours.
	 */
	static void updateTimedEvents(final boolean skip) {
		final long gameTime = GameData.gameTime;
		if (skip) {
			return;
		}
		// progress[2] is read as the hour of day.
		final byte hour = GameData.progress[2];
		// Places 29, 9, 32 and 33 are closed from 22:00 through 07:59 and open otherwise, and
		// place 21 is closed from 02:00 through 10:59. These are rewritten on every call, so an
		// opening set elsewhere lasts only until the next call.
		if ((hour >= 22 && hour <= 23) || (hour >= 0 && hour < 8)) {
			Unit.placeOpen[29] = 0;
			Unit.placeOpen[9] = 0;
			Unit.placeOpen[32] = 0;
			Unit.placeOpen[33] = 0;
		}
		else {
			Unit.placeOpen[29] = 1;
			Unit.placeOpen[9] = 1;
			Unit.placeOpen[32] = 1;
			Unit.placeOpen[33] = 1;
		}
		if (hour >= 2 && hour < 11) {
			Unit.placeOpen[21] = 0;
		}
		else {
			Unit.placeOpen[21] = 1;
		}
		// Timed events fire only in phase 0 with no phase change pending; otherwise they stay
		// armed and are tried again later.
		if (GameCanvas.phase != 0 || GameCanvas.nextPhase != -1) {
			return;
		}
		// Each of the five slots holds a due time on the game clock; zero or less means idle. A
		// due slot is cleared after its case unless the case clears fired. Slot 2 has no case, so
		// it is just cleared.
		for (int i = 0; i < 5; ++i) {
			final long dueTime = Unit.eventTimes[i];
			if (dueTime <= 0L || gameTime < dueTime) {
				continue;
			}
			boolean fired = true;
			switch (i) {
				case 0: {
					// While the current place is 0, 1, 2 or 5, slot 0 is held back by clearing
					// fired, and retried on a later call.
					if (GameCanvas.currentPlace < 0 || GameCanvas.currentPlace > 2) {
						if (GameCanvas.currentPlace != 5) {
							if (GameData.progress[6] != 3 && GameData.progress[0] < 40) {
								queueMessageById(498);
								queueMessageById(499);
								setStateVar(6, 1);
								Unit.placeOpen[0] = 0;
								Unit.placeOpen[1] = 0;
								// Clearing fired keeps the slot, because it was just rescheduled
								// rather than consumed.
								fired = false;
								Unit.eventTimes[0] = GameData.gameTime + 4320000L;
								break;
							}
							// Elsewhere, when variable 6 is 3 or the main step has reached 40, the
							// slot is consumed without effect.
							break;
						}
					}
					fired = false;
					break;
				}
				case 1: {
					setStateVar(1, 1);
					queueMessageById(847);
					queueMessageById(500);
					queueMessageById(501);
					queueMessageById(502);
					queueMessageById(503);
					queueMessageById(504);
					queueMessageById(754);
					queueMessageById(755);
					break;
				}
				case 3: {
					// Event 3 carries out, on a timer, the same outcome as the immediate dialogue
					// path in applyDialogChoices: variable 4 to 12, objective zone 5 and the
					// player prompt.
					setStateVar(4, 12);
					queueMessageById(652);
					Unit.objectiveZone = 5;
					// Portrait 2 is used when the player's stats[0] is 1, else portrait 13; this
					// choice recurs wherever the player is prompted.
					if (GameCanvas.units[0].stats[0] == 1) {
						setMessage(GLoftMMN.getString(647) + " " + GLoftMMN.getString(648) + " " + GLoftMMN.getString(649), 2);
					}
					else {
						setMessage(GLoftMMN.getString(647) + " " + GLoftMMN.getString(648) + " " + GLoftMMN.getString(649), 13);
					}
					GameData.progress[31] = 0;
					GameCanvas.forcedTripPlace = 0;
					break;
				}
				case 4: {
					queueMessageById(846);
					setStateVar(13, 0);
					// Adds the negation of the current stat 24, bringing it to zero through
					// addStat rather than a direct store.
					GameCanvas.units[0].addStat(24, -GameCanvas.units[0].stats[24]);
					GameCanvas.forcedTripPlace = 26;
					GameData.progress[31] = 0;
					break;
				}
			}
			if (fired) {
				Unit.eventTimes[i] = 0L;
			}
		}
	}

	static void resetGame() {
		// All 39 places start closed and unvisited, so each grantMilestone reward can be earned
		// again.
		for (int i = 0; i < 39; ++i) {
			Unit.placeOpen[i] = 0;
			Unit.placeUnvisited[i] = true;
		}
		// The new game clock must be set before the event timer below is derived from it.
		GameData.gameTime = 540000L;
		// The slot 1 timer is computed from the new game's clock.
		Unit.placeOpen[1] = 1;
		// Event slot 1 is armed 333 ticks into the new game, so updateTimedEvents fires it soon
		// after play starts in phase 0.
		Unit.eventTimes[1] = GameData.gameTime + 333L;
		GameData.timeScale = 100L;
		GameData.timerTarget = -1;
		if (GameData.slotTimes != null) {
			for (int j = 0; j < GameData.slotTimes.length; ++j) {
				GameData.slotTimes[j] = 0;
			}
		}
		// Stat 35 is the money stat (drawMessageBox adds money rewards to it and shows them with
		// "$"); a new game starts with 50.
		GameCanvas.units[0].stats[35] = 50;
		Unit.objectiveZone = -1;
	}

	static void handleNpcInteraction(final int unitIndex) {
		final Unit npc = GameCanvas.units[unitIndex];
		final Unit player = GameCanvas.units[0];
		int joinResult = 0;
		// npcKind comes from the unit's profile; -1 means the unit has no profile, and those units
		// also run the generic block near the end.
		final int npcKind = BattleView.profileKind(npc.state[13]);
		String firstLine = null;
		String secondLine = null;
		String thirdLine = null;
		// skipInteractionMenu starts set, and each branch may clear it. If no text is produced at the
		// end, it is cleared.
		Unit.skipInteractionMenu = true;
		// For units without a profile some actions and condition 247 answer with a single queued
		// message and end the interaction at once.
		if (npcKind == -1) {
			if (npc.state[2] == 66 || npc.state[2] == 62) {
				queueMessageById(623);
				return;
			}
			if (npc.state[2] == 69) {
				queueMessageById(632);
				Unit.skipInteractionMenu = false;
				return;
			}
			if (evalCondition(247, npc, false)) {
				queueMessageById(643);
				Unit.skipInteractionMenu = false;
				return;
			}
		}
		// Before variable 1 reaches 10, kinds 2 and 13 get a hint line; a later branch may
		// overwrite firstLine.
		if (GameData.progress[1] < 10) {
			if (npcKind == 2 || npcKind == 13) {
				if (GameData.progress[1] == 1) {
					firstLine = GLoftMMN.getString(598);
				}
				else if (GameData.progress[1] == 2) {
					firstLine = GLoftMMN.getString(599);
				}
			}
		}
		// Branches below are chosen in order, the first matching one only, keyed mostly on npcKind
		// and the main step progress[0].
		if (npcKind == 1) {
			if (GameData.progress[0] == 0) {
				setStateVar(0, 1);
				setStateVar(1, 10);
				firstLine = GLoftMMN.getString(601);
				secondLine = GLoftMMN.getString(602);
				setStateVar(6, 0);
				// Arms event slot 0, which updateTimedEvents handles by closing places 0 and 1 and
				// setting variable 6 to 1; it fires 4320000 ticks later.
				Unit.eventTimes[0] = GameData.gameTime + 4320000L;
				if (GameCanvas.units[0].stats[0] == 1) {
					setMessage(GLoftMMN.getString(606) + " " + GLoftMMN.getString(607), 2);
				}
				else {
					setMessage(GLoftMMN.getString(606) + " " + GLoftMMN.getString(607), 13);
				}
				Unit.objectiveZone = 5;
				Unit.placeOpen[5] = 1;
				Unit.placeOpen[4] = 1;
				Unit.placeOpen[12] = 1;
				Unit.placeOpen[26] = 1;
				Unit.placeOpen[25] = 1;
				Unit.placeOpen[33] = 1;
				Unit.skipInteractionMenu = true;
			}
			else if (GameData.progress[6] == 1) {
				// Costs 100 money; paying resets variable 6, which reopens places 0 and 1, and
				// rearms slot 0 with a longer delay of 10080000 ticks.
				if (player.stats[35] >= 100) {
					firstLine = GLoftMMN.getString(604);
					secondLine = GLoftMMN.getString(605);
					player.addStat(35, -100);
					Unit.eventTimes[0] = GameData.gameTime + 10080000L;
					setStateVar(6, 0);
					if (GameData.progress[0] <= 6) {
						setStateVar(0, 8);
						if (GameCanvas.units[0].stats[0] == 1) {
							setMessage(GLoftMMN.getString(617) + " " + GLoftMMN.getString(618) + " " + GLoftMMN.getString(619), 2);
						}
						else {
							setMessage(GLoftMMN.getString(617) + " " + GLoftMMN.getString(618) + " " + GLoftMMN.getString(619), 13);
						}
						// Adds bit 0x200 to the state that setMessage has just written.
						Unit.messageState |= 0x200;
					}
				}
				else {
					firstLine = GLoftMMN.getString(603);
				}
			}
			else if (GameData.progress[6] == 0) {
				Unit.skipInteractionMenu = false;
				queueMessageById(654);
			}
		}
		else if (GameData.progress[0] == 3 && npcKind == -1) {
			setStateVar(0, 4);
			firstLine = GLoftMMN.getString(608);
		}
		else if (npcKind == 0 && GameData.progress[0] > 0 && GameData.progress[0] != 3 && GameData.progress[5] == 0) {
			firstLine = GLoftMMN.getString(609);
			secondLine = GLoftMMN.getString(610);
			thirdLine = GLoftMMN.getString(611);
			if (GameData.progress[0] < 6) {
				setStateVar(0, 3);
			}
			Unit.skipInteractionMenu = false;
		}
		else if ((npcKind == 2 || npcKind == 13) && GameData.progress[1] > 9) {
			if (GameData.progress[0] < 3) {
				firstLine = GLoftMMN.getString(606);
				secondLine = GLoftMMN.getString(607);
				if ((joinResult = addPartyMember(npc)) != -1 && joinResult == -3) {
				}
			}
			else if (GameData.progress[0] >= 7 && GameData.progress[0] < 20) {
				firstLine = GLoftMMN.getString(617);
				secondLine = GLoftMMN.getString(618);
				thirdLine = GLoftMMN.getString(619);
			}
			else if (GameData.progress[0] == 23 && GameData.progress[7] == 14) {
				if (GameData.progress[8] < 4) {
					if (GameData.progress[8] == 3) {
						queueMessageById(665);
					}
					queueMessageById(660);
					Unit.skipInteractionMenu = true;
					setStateVar(8, 1);
					return;
				}
				if (GameData.progress[8] == 4) {
					Unit.skipInteractionMenu = true;
					queueMessageById(658);
					queueMessageById(659);
					if (GameCanvas.units[0].stats[0] == 1) {
						setMessage(GLoftMMN.getString(658) + " " + GLoftMMN.getString(659), 2);
					}
					else {
						setMessage(GLoftMMN.getString(658) + " " + GLoftMMN.getString(659), 13);
					}
					setStateVar(0, 24);
				}
			}
			else if (GameData.progress[0] == 24) {
				Unit.skipInteractionMenu = true;
				queueMessageById(659);
				return;
			}
			else if (GameData.progress[0] == 40 && GameData.progress[7] == 20) {
				Unit.skipInteractionMenu = true;
				queueMessageById(688);
				return;
			}
			else if (GameData.progress[0] == 40) {
				queueMessageById(689);
				queueMessageById(690);
				queueMessageById(691);
				queueMessageById(692);
				if (GameCanvas.units[0].stats[0] == 1) {
					setMessage(GLoftMMN.getString(692), 2);
				}
				else {
					setMessage(GLoftMMN.getString(692), 13);
				}
				setStateVar(0, 41);
				Unit.objectiveZone = 5;
				Unit.skipInteractionMenu = true;
				return;
			}
			else if (GameData.progress[0] == 60) {
				queueMessageById(693);
				queueMessageById(694);
				if (GameCanvas.units[0].stats[0] == 1) {
					setMessage(GLoftMMN.getString(694), 2);
				}
				else {
					setMessage(GLoftMMN.getString(694), 13);
				}
				Unit.skipInteractionMenu = true;
				return;
			}
		}
		else if (npcKind == 4 && npc.state[2] == 60 && GameData.progress[3] < 2) {
			firstLine = GLoftMMN.getString(624);
		}
		else if (npcKind == 4 && npc.state[2] != 60 && GameData.progress[3] == 0) {
			firstLine = GLoftMMN.getString(625);
			secondLine = GLoftMMN.getString(630);
			addPartyMember(npc);
			setStateVar(3, 1);
			npc.stats[39] = 10;
			Unit.skipInteractionMenu = false;
		}
		else if (npcKind == 6) {
			// Kind 6 needs player stat 16 of at least 35 and 10 money; the 10 is charged only
			// while areaFlags[5] is 0.
			if (player.stats[16] < 35) {
				firstLine = GLoftMMN.getString(650);
				secondLine = GLoftMMN.getString(695);
			}
			else if (player.stats[35] < 10) {
				firstLine = GLoftMMN.getString(656);
			}
			else if (evalCondition(28, npc, false)) {
				queueMessageById(354);
			}
			else {
				firstLine = GLoftMMN.getString(651);
				if (GameData.areaFlags[5] == 0) {
					player.addStat(35, -10);
					// setFlag(5, 1) also sets flag 4 and may move the main step from 21 to 22 or
					// from 22 to 23.
					setFlag(5, 1);
				}
			}
		}
		else if (npcKind == 8) {
			if (evalCondition(272, npc, false)) {
				setFlag(5, 1);
			}
			else {
				if (Unit.placeOpen[19] == 0) {
					firstLine = GLoftMMN.getString(653);
				}
				else {
					firstLine = GLoftMMN.getString(748);
					Unit.skipInteractionMenu = true;
				}
				if (evalCondition(28, npc, false)) {
					secondLine = GLoftMMN.getString(354);
				}
				else if (GameData.progress[8] == 4 && GameData.progress[7] == 14) {
					Unit.skipInteractionMenu = false;
				}
			}
		}
		else if ((npcKind == 3 || npcKind == 14) && GameCanvas.currentPlace == 11) {
			if (GameData.progress[11] == 1) {
				if (GameData.progress[0] > 6 && GameData.progress[0] < 10) {
					firstLine = GLoftMMN.getString(666);
					secondLine = GLoftMMN.getString(622);
					setStateVar(0, 9);
				}
				else if (GameData.progress[0] == 11) {
					firstLine = GLoftMMN.getString(631);
				}
				else if (GameData.areaFlags[0] == 1) {
					firstLine = GLoftMMN.getString(620);
					secondLine = GLoftMMN.getString(621);
				}
				else if (GameData.areaFlags[0] == 0) {
					firstLine = GLoftMMN.getString(669);
					Unit.skipInteractionMenu = false;
				}
				else if (GameData.progress[4] == 2) {
					firstLine = GLoftMMN.getString(631);
				}
			}
			else if (GameData.progress[7] == 11) {
				if (player.stats[30] >= 35) {
					if (GameData.areaFlags[9] == 0) {
						// Confirm box id 3 is answered through applyChoice, which sets flag 9 when
						// the popup is accepted.
						openConfirmBox(GLoftMMN.getString(921), (byte)3);
					}
					else if (GameData.areaFlags[9] == 2) {
						firstLine = GLoftMMN.getString(707);
					}
					else {
						firstLine = GLoftMMN.getString(705);
					}
				}
				else {
					firstLine = GLoftMMN.getString(922);
				}
			}
		}
		else if ((npcKind == 10 || npcKind == 16) && GameCanvas.currentPlace == 11) {
			if (GameData.progress[0] > 6 && GameData.progress[0] < 10) {
				firstLine = GLoftMMN.getString(666);
				secondLine = GLoftMMN.getString(622);
				setStateVar(0, 9);
			}
			else if (GameData.progress[4] == 2) {
				firstLine = GLoftMMN.getString(631);
			}
			else if (GameData.areaFlags[0] == 1) {
				firstLine = GLoftMMN.getString(670);
				secondLine = GLoftMMN.getString(671);
			}
			else if (GameData.areaFlags[0] == 0) {
				firstLine = GLoftMMN.getString(632);
				secondLine = GLoftMMN.getString(669);
				Unit.skipInteractionMenu = false;
			}
		}
		else if ((npcKind == 9 || npcKind == 15) && GameCanvas.currentPlace == 11) {
			if (GameData.progress[0] > 6 && GameData.progress[0] < 9) {
				firstLine = GLoftMMN.getString(666);
				secondLine = GLoftMMN.getString(622);
				setStateVar(0, 9);
			}
			else if (GameData.progress[4] == 2) {
				firstLine = GLoftMMN.getString(631);
			}
			else if (GameData.areaFlags[0] == 1) {
				firstLine = GLoftMMN.getString(667);
				thirdLine = GLoftMMN.getString(668);
			}
			else if (GameData.areaFlags[0] == 0) {
				GLoftMMN.getString(632);
				firstLine = GLoftMMN.getString(669);
				Unit.skipInteractionMenu = false;
			}
		}
		else if (npcKind == 11 && GameData.progress[0] == 26) {
			firstLine = GLoftMMN.getString(696);
			secondLine = GLoftMMN.getString(697);
			setStateVar(0, 27);
			Unit.skipInteractionMenu = true;
		}
		else if (npcKind == 11 && GameData.progress[0] == 27) {
			firstLine = GLoftMMN.getString(698);
			secondLine = GLoftMMN.getString(699);
			setStateVar(0, 28);
			setMessage(GLoftMMN.getString(699), 11);
			Unit.objectiveZone = 0;
			Unit.skipInteractionMenu = true;
		}
		else if (npcKind == 11 && GameData.progress[0] == 28) {
			firstLine = GLoftMMN.getString(700);
			secondLine = GLoftMMN.getString(701);
			Unit.placeOpen[21] = 1;
			Unit.placeKnown[21] = 1;
			setStateVar(0, 29);
			if (GameCanvas.units[0].stats[0] == 1) {
				setMessage(GLoftMMN.getString(702), 2);
			}
			else {
				setMessage(GLoftMMN.getString(702), 13);
			}
			Unit.objectiveZone = 5;
		}
		else if (npcKind == 11 && GameData.progress[0] == 29) {
			firstLine = GLoftMMN.getString(703);
		}
		else if (npcKind == 12 && GameData.progress[0] == 29) {
			if (player.stats[13] < 25) {
				firstLine = GLoftMMN.getString(769);
				secondLine = GLoftMMN.getString(770);
				Unit.skipInteractionMenu = true;
			}
			else {
				firstLine = GLoftMMN.getString(704);
				Unit.skipInteractionMenu = false;
			}
		}
		else if (npcKind == 17) {
			if (GameData.progress[7] == 29) {
				if (player.stats[16] >= 35) {
					if (GameData.areaFlags[9] == 0) {
						// Confirm box id 2 is answered through applyChoice, which sets flag 9 and
						// queues message 706.
						openConfirmBox(GLoftMMN.getString(705), (byte)2);
					}
					else if (GameData.areaFlags[9] == 2) {
						firstLine = GLoftMMN.getString(707);
					}
					else {
						firstLine = GLoftMMN.getString(705);
					}
				}
				else {
					firstLine = GLoftMMN.getString(708);
				}
			}
			else if (GameData.progress[7] == 32) {
				if (player.stats[13] >= 45) {
					if (GameData.areaFlags[9] == 0) {
						firstLine = GLoftMMN.getString(709);
						secondLine = GLoftMMN.getString(710);
						// On this path flag 9 is set directly through setFlag, with no confirm
						// box.
						setFlag(9, 1);
					}
					else if (GameData.areaFlags[9] == 2) {
						firstLine = GLoftMMN.getString(707);
					}
					else {
						firstLine = GLoftMMN.getString(710);
					}
				}
				else {
					firstLine = GLoftMMN.getString(711);
				}
			}
		}
		else if (npcKind == 19) {
			// markKept is called on every talk with kind 19, whatever the step.
			npc.markKept();
			if (GameData.progress[0] == 41) {
				firstLine = GLoftMMN.getString(712);
				secondLine = GLoftMMN.getString(713);
				Unit.skipInteractionMenu = false;
			}
			else if (GameData.progress[0] == 42) {
				// The step 42 to 43 payment costs 500 money; setStateVar then opens place 31 and
				// sets objective zone 6.
				if (player.stats[35] >= 500) {
					queueMessageById(714);
					player.addStat(35, -500);
					setStateVar(0, 43);
					Unit.skipInteractionMenu = true;
					return;
				}
				queueMessageById(733);
				Unit.skipInteractionMenu = true;
				return;
			}
		}
		else if (npcKind == 20 || npcKind == 21) {
			if (GameData.progress[0] == 43) {
				queueMessageById(715);
				queueMessageById(716);
				Unit.skipInteractionMenu = false;
				npc.markKept();
			}
			else if (GameData.progress[0] >= 44 && GameData.progress[0] < 60) {
				queueMessageById(685);
				Unit.skipInteractionMenu = true;
			}
			else if (GameData.progress[0] == 60) {
				queueMessageById(717);
				queueMessageById(718);
				if (GameCanvas.units[0].stats[0] == 1) {
					setMessage(GLoftMMN.getString(718), 21);
				}
				else {
					setMessage(GLoftMMN.getString(718), 20);
				}
				setStateVar(0, 61);
				Unit.placeOpen[24] = 1;
				Unit.placeKnown[24] = 1;
				Unit.objectiveZone = 1;
				Unit.skipInteractionMenu = true;
				return;
			}
			else if (GameData.progress[0] == 61 && GameData.progress[7] != 24) {
				queueMessageById(718);
			}
			else if (GameData.progress[0] == 61) {
				firstLine = GLoftMMN.getString(720);
				// Before moving on to step 62, the player's stats[33] is set to 1.
				player.stats[33] = 1;
				setStateVar(0, 62);
				if (GameCanvas.units[0].stats[0] == 1) {
					setMessage(GLoftMMN.getString(923), 2);
				}
				else {
					setMessage(GLoftMMN.getString(923), 13);
				}
				Unit.objectiveZone = -1;				
			}
		}
		else if (npcKind == 22) {
			// Kind 22 refuses to speak until player stat 16 reaches 60.
			if (player.stats[16] < 60) {
				queueMessageById(771);
				Unit.skipInteractionMenu = true;
				return;
			}
			if (GameData.progress[0] == 45) {
				queueMessageById(722);
				queueMessageById(723);
				queueMessageById(724);
				Unit.skipInteractionMenu = false;
				npc.markKept();
			}
			else if (GameData.progress[0] == 46) {
				// Paying 500 at step 46 jumps the main step straight to 60.
				if (player.stats[35] >= 500) {
					queueMessageById(726);
					player.addStat(35, -500);
					setStateVar(0, 60);
					if (GameCanvas.units[0].stats[0] == 1) {
						setMessage(GLoftMMN.getString(727), 2);
					}
					else {
						setMessage(GLoftMMN.getString(727), 13);
					}
					Unit.objectiveZone = 2;
					Unit.skipInteractionMenu = true;
					return;
				}
				else {
					queueMessageById(725);
				}
			}
		}
		else if (npcKind == 18) {
			firstLine = GLoftMMN.getString(731);
			if (GameData.areaFlags[10] == 0) {
				if (player.stats[24] < 60) {
					if (GameData.progress[12] <= 0) {
						// Confirm box id 1 is answered through applyChoice, which charges 10
						// money. firstLine is cleared so that the code at the end clears
						// skipInteractionMenu.
						openConfirmBox(GLoftMMN.getString(728), (byte)1);
						firstLine = null;
					}
				}
				else if (player.stats[24] < 80) {
					firstLine = GLoftMMN.getString(729);
					Unit.skipInteractionMenu = false;
				}
				else if (player.stats[24] < 90) {
					firstLine = GLoftMMN.getString(730);
					Unit.skipInteractionMenu = false;
				}
			}
		}
		else if (npcKind == 3 || npcKind == 14 || npcKind == 9 || npcKind == 15 || npcKind == 10 || npcKind == 16) {
			if (GameData.progress[0] >= 20) {
				if (GameData.progress[0] < 30) {
					if (GameData.progress[4] == 8) {
						setStateVar(4, 9);
						firstLine = GLoftMMN.getString(642);
						if (evalCondition(247, npc, false)) {
							secondLine = GLoftMMN.getString(643);
						}
						Unit.skipInteractionMenu = false;
					}
					else if (evalCondition(247, npc, false)) {
						queueMessageById(643);
						Unit.skipInteractionMenu = false;
					}
				}
			}
			else if (GameData.progress[4] == 2 || GameData.progress[4] == 3) {
				firstLine = GLoftMMN.getString(634);
				setStateVar(4, 3);
				Unit.skipInteractionMenu = false;
			}
			else if (GameData.progress[4] == 4 && GameData.areaFlags[0] == 0) {
				firstLine = GLoftMMN.getString(635);
			}
			else if (GameData.progress[4] == 4 && GameData.areaFlags[0] == 1) {
				firstLine = GLoftMMN.getString(640);
				setStateVar(4, 5);
				Unit.skipInteractionMenu = false;
			}
			else if (GameData.progress[4] == 5) {
				if (evalCondition(85, npc, false)) {
					firstLine = GLoftMMN.getString(586);
				}
				else {
					firstLine = GLoftMMN.getString(915);
				}
				Unit.skipInteractionMenu = false;
			}
		}
		// The check for npcKind == 7 inside this block can never pass, because npcKind is -1
		// here.
		if (npcKind == -1) {
			if (npcKind == 7 && evalCondition(15, npc, false)) {
				queueMessageById(646);
			}
			if (evalCondition(59, npc, false)) {
				queueMessageById(775);
			}
			else {
				if (evalCondition(253, npc, false) && !evalCondition(236, npc, false)) {
					if (evalCondition(64, npc, false)) {
						queueMessageById(773);
					}
					else if (evalCondition(63, npc, false) && !evalCondition(20, npc, false)) {
						queueMessageById(774);
					}
					else {
						queueMessageById(645);
					}
				}
				else if (evalCondition(252, npc, false)) {
					queueMessageById(644);
				}
				Unit.skipInteractionMenu = false;
			}
		}
		// Lines are queued in order after any messages queued earlier by this method. Second and
		// third lines are queued only alongside a first line, and either may be null on its own.
		if (firstLine != null) {
			queueMessage(firstLine);
			if (secondLine != null) {
				queueMessage(secondLine);
			}
			if (thirdLine != null) {
				queueMessage(thirdLine);
			}
		}
		else {
			// With no line chosen, the interaction menu is allowed even if a branch had asked to
			// skip it.
			Unit.skipInteractionMenu = false;
		}
	}

	/**
	 * Side effects compare against oldValue. The value is stored last, and value may be replaced
	 * first (44 may become 45, and 7 becomes 8). Nested setStateVar calls run before this
	 * store.
	 */
	static void setStateVar(final int index, int value) {
		// oldValue is read before any nested setStateVar, so side effects compare against the
		// value as it was on entry.
		final byte oldValue = GameData.progress[index];
		int portrait = 13;
		if (GameCanvas.units[0].stats[0] == 1) {
			portrait = 2;
		}
		switch (index) {
			case 0: {
				// Step 42 is announced with portrait 19 regardless of the player's stats[0].
				if (value == 42) {
					queueMessageById(732);
					queueMessageById(733);
					setMessage(GLoftMMN.getString(733), 19);
					Unit.skipInteractionMenu = true;
				}
				else if (value == 43) {
					setMessage(GLoftMMN.getString(734), portrait);
					Unit.objectiveZone = 6;
					Unit.placeOpen[31] = 1;
				}
				else if (value == 44) {
					// Reaching step 44 with secondHomeValue of 2000 or more stores 45 instead and
					// shows the step-45 text, so step 44 is skipped entirely.
					if (GameData.secondHomeValue < 2000) {
						setMessage(GLoftMMN.getString(777) + GLoftMMN.getString(778), portrait);
						Unit.objectiveZone = 2;
					}
					else {
						value = 45;
						setMessage(GLoftMMN.getString(779), portrait);
						Unit.objectiveZone = 5;
					}
				}
				else if (value == 45) {
					setMessage(GLoftMMN.getString(735), portrait);
					Unit.objectiveZone = 5;
				}
				// On difficulty 1, any forward step of the main quest variable sets difficultyPromptDue.
				if (value > oldValue && GameCanvas.difficultyLevel == 1) {
					GameCanvas.difficultyPromptDue = true;
				}
				break;
			}
			case 1: {
				// Variable 1 stepping from 1 to 2 queues a message; reaching 3 from below reopens
				// places 0 and 1 and forces a trip to place 0.
				if (oldValue == 1 && value == 2) {
					queueMessageById(613);
				}
				else if (oldValue < 3 && value == 3) {
					Unit.placeOpen[1] = 1;
					Unit.placeOpen[0] = 1;
					queueMessageById(614);
					GameCanvas.forcedTripPlace = 0;
				}
				break;
			}
			case 4: {
				if (value == 4 && GameData.areaFlags[0] == 0) {
					queueMessageById(635);
					Unit.skipInteractionMenu = true;
				}
				else if (value == 7) {
					setStateVar(0, 20);
					value = 8;
					queueMessageById(641);
					GameCanvas.forcedTripPlace = 1;
					setMessage(GLoftMMN.getString(672), portrait);
					Unit.objectiveZone = 0;
					GameData.progress[31] = 1;
				}
				break;
			}
			case 5: {
				if (value == 1) {
					queueMessageById(655);
				}
				break;
			}
			case 6: {
				// Variable 6 dropping from 1 to 0 reopens the places that event slot 0 closed.
				if (value == 0 && oldValue == 1) {
					Unit.placeOpen[0] = 1;
					Unit.placeOpen[1] = 1;
				}
				break;
			}
			case 11: {
				// Only the first rise of variable 11 above zero while the main step is 8 opens and
				// reveals place 11.
				if (value > 0 && oldValue == 0 && GameData.progress[0] == 8) {
					setMessage(GLoftMMN.getString(674), portrait);
					Unit.objectiveZone = 6;
					Unit.placeOpen[11] = 1;
					Unit.placeKnown[11] = 1;
				}
				break;
			}
			case 13: {
				// Variable 13 going from 0 to 1 arms event slot 4 for 1440000 ticks later and
				// forces a trip to place 25.
				if (value == 1 && oldValue == 0) {
					Unit.eventTimes[4] = GameData.gameTime + 1440000L;
					queueMessageById(394);
					queueMessageById(901);
					GameCanvas.forcedTripPlace = 25;
					GameData.progress[31] = 1;
				}
				break;
			}
		}
		// Values are stored as bytes, so value must fit in -128..127.
		GameData.progress[index] = (byte)value;
	}

	static void setFlag(final int index, final int value) {
		switch (index) {
			case 0: {
				// Flag 0 drives sound outside places 0, 9, 17 and 30: value 1 stops all sounds and
				// plays sound 4; value 0 stops channel 0 only if sound 4 is playing there.
				if (GameCanvas.currentPlace != 0 && GameCanvas.currentPlace != 9 && GameCanvas.currentPlace != 17 && GameCanvas.currentPlace != 30) {
					if (value == 1) {
						GLoftMMN.stopSounds();
						GLoftMMN.playSound(4);
					}
					else if (value == 0 && GLoftMMN.isSoundPlaying(0, 4)) {
						GLoftMMN.stopSound(0);
					}
					break;
				}
				break;
			}
			case 2: {
				if (value == 1) {
					queueMessageById(736);
				}
				break;
			}
			case 5: {
				// Flag 5 is mirrored into flag 4: value 1 sets it and any other value clears it.
				// Setting flag 5 also steps the main step from 21 to 22 or from 22 to 23, one step
				// per call.
				if (value == 1) {
					setFlag(4, 1);
					if (GameData.progress[0] == 21) {
						setStateVar(0, 22);
					}
					else if (GameData.progress[0] == 22) {
						setStateVar(0, 23);
					}
				}
				else {
					setFlag(4, 0);
				}
				break;
			}
			case 12: {
				if (value == 1) {
					queueMessageById(918);
				}
				break;
			}
		}
		// As with setStateVar, the value is stored only after its side effects have run.
		GameData.areaFlags[index] = (byte)value;
	}

	/**
	 * Acts on the dialogue choices held at the top of the selection stack.
	 */
	static void applyDialogChoices(final Unit unit) {
		final Unit player = GameCanvas.units[0];
		// Requires selectionDepth of at least 2; the three bytes at the top of the selection stack
		// are the choices made at each dialogue level, the last one possibly -1.
		final byte firstChoice = GameCanvas.selectionStack[GameCanvas.selectionDepth - 2];
		final byte secondChoice = GameCanvas.selectionStack[GameCanvas.selectionDepth - 1];
		final byte thirdChoice = GameCanvas.selectionStack[GameCanvas.selectionDepth];
		final int npcKind = BattleView.profileKind(unit.state[13]);
		// The checks below are independent ifs, so one triple can trigger several of them; for
		// example (1, 1, 0) with a reward runs this block and also the stat-39 check further down.
		if (firstChoice == 1 && secondChoice == 1 && thirdChoice == 0 && GameCanvas.lastActionReward > 0) {
			unit.addStat(26, 30);
			Unit.skipInteractionMenu = true;
			if (npcKind == 3 || npcKind == 14 || npcKind == 9 || npcKind == 15 || npcKind == 10 || npcKind == 16) {
				if (GameData.progress[4] == 3) {
					setStateVar(4, 4);
				}
			}
		}
		// Choice (1, 0, 0) always skips the interaction menu, whether or not variable 4 moves to
		// 5.
		if (firstChoice == 1 && secondChoice == 0 && thirdChoice == 0) {
			if (GameCanvas.lastActionReward > 0 && GameData.progress[4] == 4 && GameData.areaFlags[0] == 1) {
				if (npcKind == 3 || npcKind == 14 || npcKind == 9 || npcKind == 15 || npcKind == 10 || npcKind == 16) {
					setStateVar(4, 5);
					Unit.skipInteractionMenu = true;
				}
			}
			Unit.skipInteractionMenu = true;
		}
		if (firstChoice == 2 && secondChoice == 2 && thirdChoice == -1 && GameCanvas.lastActionReward > 0) {
			if (npcKind == 3 || npcKind == 14 || npcKind == 9 || npcKind == 15 || npcKind == 10 || npcKind == 16) {
				if (GameData.progress[4] == 9) {
					setStateVar(4, 11);
					setStateVar(0, 22);
					// Arms event slot 3 for 7000 ticks later; that slot later sets variable 4 to
					// 12 and the objective, as the next block does at once.
					Unit.eventTimes[3] = GameData.gameTime + 7000L;
					setStateVar(11, 0);
				}
			}
			queueMessageById(749);
			Unit.skipInteractionMenu = true;
		}
		// This path needs the unit's stat 42 to be positive, and spends all of it while giving the
		// player one point of stat 38.
		if (firstChoice == 2 && secondChoice == 3 && thirdChoice == -1 && unit.stats[42] > 0) {
			if (npcKind == 3 || npcKind == 14 || npcKind == 9 || npcKind == 15 || npcKind == 10 || npcKind == 16) {
				if (GameData.progress[4] == 9) {
					setStateVar(4, 12);
					queueMessageById(652);
					GameCanvas.forcedTripPlace = 0;
					Unit.objectiveZone = 5;
					if (GameCanvas.units[0].stats[0] == 1) {
						setMessage(GLoftMMN.getString(647) + " " + GLoftMMN.getString(648) + " " + GLoftMMN.getString(649), 2);
					}
					else {
						setMessage(GLoftMMN.getString(647) + " " + GLoftMMN.getString(648) + " " + GLoftMMN.getString(649), 13);
					}
					setStateVar(0, 22);
					GameData.progress[31] = 0;
				}
			}
			setStateVar(11, 0);
			unit.addStat(42, -unit.stats[42]);
			player.addStat(38, 1);
		}
		// With (1, 1) and a reward, condition 236 empties the unit's stat 39, the value drawGauge
		// shows.
		if (firstChoice == 1 && secondChoice == 1 && GameCanvas.lastActionReward > 0) {
			if (evalCondition(236, unit, false)) {
				unit.addStat(39, -unit.stats[39]);
			}
		}
		else if (firstChoice >= 0 && evalCondition(236, unit, false) && GameData.progress[13] == 0) {
			queueMessageById(737);
		}
		if (npcKind == 8 && firstChoice == 1 && secondChoice == 1 && thirdChoice == 1 && GameCanvas.lastActionReward > 0) {
			setFlag(4, 1);
			if (GameData.progress[0] == 24) {
				setStateVar(0, 25);
			}
			Unit.placeOpen[19] = 1;
			queueMessageById(664);
			Unit.skipInteractionMenu = true;
		}
		if (npcKind == 18 && GameCanvas.lastActionReward > 0) {
			if (firstChoice == 1 && secondChoice == 1 && thirdChoice == 4) {
				player.addStat(35, 300);
				setFlag(10, 1);
				Unit.skipInteractionMenu = true;
			}
			else if (firstChoice == 1 && secondChoice == 1 && thirdChoice == 3) {
				player.addStat(35, 500);
				setFlag(10, 1);
				Unit.skipInteractionMenu = true;
			}
		}
		// Choice (1, 1, 5) undoes variable 12 set by confirm box id 1 and takes one from the
		// unit's stat 33.
		if (firstChoice == 1 && secondChoice == 1 && thirdChoice == 5 && GameCanvas.lastActionReward > 0) {
			if (GameData.progress[12] > 0) {
				setStateVar(12, 0);
				unit.addStat(33, -1);
				queueMessageById(738);
				queueMessageById(739);
			}
		}
		// A choice with no reward lets kind 11 queue its refusal when condition 58 holds.
		if (firstChoice >= 0 && GameCanvas.lastActionReward < 1) {
			if (evalCondition(58, unit, false)) {
				if (npcKind == 11) {
					queueMessageById(740);
					queueMessageById(741);
					Unit.skipInteractionMenu = true;
				}
			}
		}
	}

	/**
	 * Only stores the text and choice id; applyChoice acts on the id later, and the code here does
	 * not draw the box.
	 */
	static void openConfirmBox(final String text, final byte choiceId) {
		Unit.confirmText = text;
		Unit.confirmChoice = choiceId;
	}

	/**
	 * Nothing happens unless pendingPopup is set; choice ids match those passed to openConfirmBox.
	 */
	static void applyChoice(final int choice, final boolean pendingPopup) {
		final Unit player = GameCanvas.units[0];
		switch (choice) {
			case 1: {
				if (pendingPopup) {
					// Choice 1 charges 10 money; without it message 434 is queued and nothing is
					// set.
					if (player.stats[35] >= 10) {
						setStateVar(12, 1);
						player.addStat(35, -10);
						queueMessageById(750);
						setFlag(10, 1);
					}
					else {
						queueMessageById(434);
					}
					Unit.skipInteractionMenu = true;
				}
				break;
			}
			case 2: {
				if (pendingPopup) {
					setFlag(9, 1);
					queueMessageById(706);
					Unit.skipInteractionMenu = true;
				}
				break;
			}
			case 3: {
				if (pendingPopup) {
					setFlag(9, 1);
					queueMessageById(763);
					queueMessageById(764);
					Unit.skipInteractionMenu = true;
				}
				break;
			}
		}
	}

	/**
	 * Sets the flags tied to a milestone the first time it is reached.
	 */
	static void grantMilestone(final int milestone) {
		// Each milestone grants its rewards only once per game, until resetGame marks it unvisited
		// again; ids without a case are just marked visited.
		if (!Unit.placeUnvisited[milestone]) {
			return;
		}
		Unit.placeUnvisited[milestone] = false;
		switch (milestone) {
			case 4: {
				Unit.placeOpen[6] = 1;
				Unit.placeKnown[6] = 1;
				// Message 751 is queued only while place 7 is still closed.
				if (Unit.placeOpen[7] == 0) {
					queueMessageById(751);
				}
				break;
			}
			case 6: {
				Unit.placeOpen[9] = 1;
				break;
			}
			case 7: {
				Unit.placeOpen[16] = 1;
				Unit.placeOpen[32] = 1;
				Unit.placeKnown[32] = 1;
				Unit.placeOpen[33] = 1;
				Unit.placeKnown[33] = 1;
				break;
			}
			case 11: {
				Unit.placeOpen[30] = 1;
				Unit.placeKnown[30] = 1;
				queueMessageById(765);
				break;
			}
			case 12: {
				Unit.placeOpen[18] = 1;
				Unit.placeKnown[18] = 1;
				Unit.placeOpen[13] = 1;
				Unit.placeOpen[7] = 1;
				Unit.placeKnown[7] = 1;
				Unit.placeOpen[14] = 1;
				Unit.placeKnown[26] = 1;
				Unit.placeOpen[26] = 1;
				break;
			}
			case 18: {
				Unit.placeKnown[29] = 1;
				break;
			}
			case 20: {
				Unit.placeOpen[22] = 1;
				Unit.placeKnown[22] = 1;
				Unit.placeOpen[37] = 1;
				Unit.placeKnown[37] = 1;
				break;
			}
			case 22: {
				Unit.placeOpen[34] = 1;
				Unit.placeKnown[34] = 1;
				Unit.placeOpen[23] = 1;
				Unit.placeKnown[23] = 1;
				Unit.placeOpen[22] = 1;
				Unit.placeKnown[22] = 1;
				break;
			}
			case 24: {
				Unit.placeOpen[27] = 1;
				break;
			}
			case 30: {
				Unit.placeOpen[28] = 1;
				Unit.placeKnown[28] = 1;
				break;
			}
			case 34: {
				Unit.placeOpen[35] = 1;
				Unit.placeKnown[35] = 1;
				break;
			}
		}
	}

	/**
	 * Only a count of exactly 30 queues anything, and then messages 742 and 743 are queued in that
	 * order.
	 */
	static void queueOnceMessages(final int count) {
		if (count == 30) {
			queueMessageById(742);
		}
		if (count == 30) {
			queueMessageById(743);
		}
	}

	static void checkTutorialStep() {
		// The step-11 advance needs variable 14 to be 1 on this very call, because it is reset to
		// 0 below whether or not the advance happens.
		if (GameData.progress[4] == 2 && GameData.progress[0] < 11 && GameData.progress[14] == 1) {
			setStateVar(0, 11);
			Unit.objectiveZone = 5;
			if (GameCanvas.units[0].stats[0] == 1) {
				setMessage(GLoftMMN.getString(744), 2);
			}
			else {
				setMessage(GLoftMMN.getString(744), 13);
			}
		}
		setStateVar(14, 0);
	}

	static void showScoreMessage() {
		// Below main step 30 nothing is shown.
		if (GameData.progress[0] >= 30) {
			// At step 44 with secondHomeValue of 2000 or more, the story moves to 45 instead of
			// showing the value.
			if (GameData.secondHomeValue >= 2000 && GameData.progress[0] == 44) {
				queueMessage(GLoftMMN.getString(766));
				setStateVar(0, 45);
				return;
			}
			queueMessage(GLoftMMN.getString(919) + "$ " + GameData.secondHomeValue + " !");
		}
	}

	static boolean canAccess(final int itemKind) {
		// Kind 18 is blocked until variable 1 reaches 2, and kinds 57, 63 and 60 while flag 9 is 0
		// or 2; each refusal queues its own message, and any other kind is allowed.
		if (itemKind == 18) {
			if (GameData.progress[1] < 2) {
				queueMessageById(504);
				return false;
			}
		}
		else if (itemKind == 57) {
			if (GameData.areaFlags[9] == 0 || GameData.areaFlags[9] == 2) {
				queueMessageById(745);
				return false;
			}
		}
		else if (itemKind == 63) {
			if (GameData.areaFlags[9] == 0 || GameData.areaFlags[9] == 2) {
				queueMessageById(767);
				return false;
			}
		}
		else if (itemKind == 60 && (GameData.areaFlags[9] == 0 || GameData.areaFlags[9] == 2)) {
			queueMessageById(768);
			return false;
		}
		return true;
	}

	static void drawStatusEffectMarker(final Graphics graphics) {
		graphics.setClip(0, 20, 176, 176);
		final Unit player = GameCanvas.units[0];
		// Both sprites are created once, on first use, from the second UI sprite set.
		if (Unit.statusBubbleSprite == null) {
			Unit.statusBubbleSprite = new Sprite(GameCanvas.uiSprites[1], 0, 0, null);
			Unit.statusIconSprite = new Sprite(GameCanvas.uiSprites[1], 0, 0, null);
			Unit.statusBubbleSprite.animIndex = -1;
		}
		// Status effects are eight 5-byte slots; the slot with the highest index whose first byte
		// is positive is shown.
		final byte[] slotTable = player.statusEffects;
		int slot = -1;
		int slotOffset = 0;
		for (int i = 7; i >= 0; --i) {
			slotOffset = i * 5;
			if (slotTable[slotOffset] > 0) {
				slot = i;
				break;
			}
		}
		if (slot != -1) {
			// A description is queued only while both message queues are empty; its string id is
			// 798 plus the slot's byte 4, and byte 1 is recorded as the shown effect.
			if (GameData.messages.size() <= 0 && Unit.messageQueue.size() == 0) {
				BattleView.queueMessage(GLoftMMN.getString(slotTable[slotOffset + 4] + 798), 0);
				Unit.shownStatusEffect = slotTable[slotOffset + 1];
			}
			final int slotBase = slot * 5;
			// The bubble appears after 1500 ms idle and plays animation 27, then 28 once 27
			// finishes; the icon follows only during 28.
			if (Unit.idleTime >= 1500L) {
				if (Unit.statusBubbleSprite.animIndex == -1) {
					Unit.statusBubbleSprite.setAnim(27);
				}
				else if (Unit.statusBubbleSprite.animIndex == 27 && Unit.statusBubbleSprite.isFinished()) {
					Unit.statusBubbleSprite.setAnim(28);
				}
				// Positions are 8-bit fixed point: 1792 is 7 pixels right of the player and -11776
				// + 2048 is 38 pixels up.
				Unit.statusBubbleSprite.x = GameCanvas.actors[0].x + 1792;
				Unit.statusBubbleSprite.y = GameCanvas.actors[0].y - 11776 + 2048;
				Unit.statusBubbleSprite.draw(graphics);
				boolean finished = false;
				if (Unit.statusBubbleSprite.animIndex == 28 && Unit.statusBubbleSprite.isFinished()) {
					finished = true;
				}
				if (!finished) {
					Unit.statusBubbleSprite.advance();
				}
				if (Unit.statusBubbleSprite.animIndex == 28) {
					// The icon is placed at the point the bubble's current frame provides, using
					// the slot's byte 1 as its animation.
					final int[] point = Unit.statusBubbleSprite.getPoint();
					Unit.statusIconSprite.x = point[0];
					Unit.statusIconSprite.y = point[1];
					Unit.statusIconSprite.setAnim(slotTable[slotBase + 1]);
					Unit.statusIconSprite.draw(graphics);
					Unit.statusIconSprite.advance();
				}
			}
			else {
				// Leaving idle resets both animations to -1, so the bubble restarts from animation
				// 27 next time.
				Unit.statusBubbleSprite.animIndex = -1;
				Unit.statusIconSprite.animIndex = -1;
			}
		}
	}

	private static int readPackedShort(final int conditionId) {
		// opTable begins with two bytes and then a 16-bit little-endian start offset per condition
		// id; for example condition 3 reads bytes 8 and 9.
		return (Unit.opTable[2 + conditionId * 2] & 0xFF) | ((Unit.opTable[2 + conditionId * 2 + 1] & 0xFF) << 8);
	}

	static void loadScriptTable() {
		// Reads entry 4 with no openPack call of its own.
		Unit.opTable = GLoftMMN.readEntry(4);
	}

	/**
	 * An operand byte encodes its source in the low 2 bits. 0 means stats[operand>>2] of the given
	 * unit, 1 means the player's stats, and 3 means flags (when bit 2 is 0) or stateVars (when bit 2
	 * is 1), indexed by operand>>3. Source 2 yields 0. For example, 13 reads player stats[3], and 31
	 * reads stateVars[3].
	 */
	private static int resolveOperand(final int operand, final Unit unit) {
		final Unit player = GameCanvas.units[0];
		final int source = operand & 0x3;
		final int statIndex = operand >> 2;
		if (source == 0) {
			// Source 0 reads from unit, so a null unit can only be used with operands of other
			// sources.
			return unit.stats[statIndex];
		}
		if (source == 1) {
			return player.stats[statIndex];
		}
		if (source == 3) {
			final int varIndex = operand >> 3;
			if (((operand & 0x4) >> 2) == 0) {
				return GameData.areaFlags[varIndex];
			}
			return GameData.progress[varIndex];
		}
		else {
			return 0;
		}
	}

	/**
	 * Evaluates condition conditionId for unit. With collect set, the result ids of the conditions
	 * that pass are gathered in collectedIds.
	 */
	static boolean evalCondition(final int conditionId, final Unit unit, final boolean collect) {
		// The collection is reset only at the top level; nested conditions reached through opcode
		// 7 add to the same list.
		if (collect) {
			for (int i = 0; i < 16; ++i) {
				Unit.collectedIds[i] = -1;
			}
			Unit.collectedCount = 0;
		}
		return evalConditionEx(conditionId, unit, collect, false);
	}

	private static boolean evalConditionEx(final int conditionId, final Unit unit, final boolean collect, final boolean negate) {
		final int start = readPackedShort(conditionId);
		boolean term = false;
		// The header's low 2 bits choose how terms combine: 0 keeps the last term, 1 ANDs, 2 ORs,
		// and 3 leaves the result false. Bits 3 and up give the term count, with 0 read as 1. For
		// example 0x11 is mode 1 with two terms.
		final int header = Unit.opTable[start] & 0xFF;
		final int combineMode = header & 0x3;
		int termCount = header >> 3;
		if (termCount == 0) {
			termCount = 1;
		}
		// A 16-bit result id follows the header, and terms start after it.
		final int resultId = (Unit.opTable[start + 1] & 0xFF) | ((Unit.opTable[start + 1 + 1] & 0xFF) << 8);
		int pos = start + 3;
		boolean result = false;
		if (combineMode == 1) {
			result = true;
		}
		// Every term is read and evaluated with no short-circuit, because pos must walk past each
		// one in turn.
		for (int i = 0; i < termCount; ++i) {
			final int opcode = Unit.opTable[pos++] & 0xFF;
			switch (opcode) {
				// Opcode 0 takes an operand and a signed inclusive low and high; for example low 5
				// and high 10 pass for values 5 to 10.
				case 0: {
					final int operand = Unit.opTable[pos++] & 0xFF;
					final byte low = Unit.opTable[pos++];
					final byte high = Unit.opTable[pos++];
					final int value = resolveOperand(operand, unit);
					if (value >= low && value <= high) {
						term = true;
						break;
					}
					term = false;
					break;
				}
				case 7: {
					final int negateFlag = Unit.opTable[pos++] & 0xFF;
					// Opcode 7 evaluates another condition by id, inverted when its flag byte is
					// 1.
					term = evalConditionEx((Unit.opTable[pos++] & 0xFF) | ((Unit.opTable[pos++] & 0xFF) << 8), unit, collect, negateFlag == 1);
					break;
				}
				case 8: {
					term = (GameData.spawnMode == 0);
					break;
				}
				case 9: {
					term = (GameData.spawnMode == 1);
					break;
				}
				case 10: {
					term = false;
					if (unit != null) {
						final int skillId = Unit.opTable[pos++] & 0xFF;
						for (int j = 0; j < unit.skillIds.length; ++j) {
							if (unit.skillIds[j] == skillId) {
								term = true;
								break;
							}
						}
						break;
					}
					break;
				}
				default: {
					// Opcodes 1 to 6 compare two resolved operands with >, >=, <, <=, != and ==.
					final int left = resolveOperand(Unit.opTable[pos++] & 0xFF, unit);
					final int right = resolveOperand(Unit.opTable[pos++] & 0xFF, unit);
					if (opcode == 1) {
						term = (left > right);
						break;
					}
					if (opcode == 2) {
						term = (left >= right);
						break;
					}
					if (opcode == 3) {
						term = (left < right);
						break;
					}
					if (opcode == 4) {
						term = (left <= right);
						break;
					}
					if (opcode == 5) {
						term = (left != right);
						break;
					}
					if (opcode == 6) {
						term = (left == right);
						break;
					}
					break;
				}
			}
			if (combineMode == 0) {
				result = term;
			}
			else if (combineMode == 1) {
				result = (result && term);
			}
			else if (combineMode == 2) {
				result = (result || term);
			}
		}
		// Negation comes before collection, so an inverted condition records its id when its
		// inverted result is true; id 65535 means nothing is recorded.
		if (negate) {
			result = !result;
		}
		if (collect && result && resultId != 65535) {
			// collectedCount wraps as a byte, but collectedIds has 16 slots, so at most 16 results
			// can be collected.
			Unit.collectedIds[Unit.collectedCount & 0xFF] = (short)resultId;
			++Unit.collectedCount;
		}
		return result;
	}

	/**
	 * Reads the offset of the given entry of the action table.
	 */
	static int actionEntryOffset(final int entry) {
		// The action table starts with one byte, then a 16-bit little-endian offset per entry.
		return (Unit.actionTable[1 + entry * 2] & 0xFF) | ((Unit.actionTable[1 + entry * 2 + 1] & 0xFF) << 8);
	}

	/**
	 * offset comes in as an entry id and is turned into that entry's offset. This skips count
	 * records, each a 10-byte header followed by a stat block whose length applyStats returns.
	 */
	static int skipEntries(int offset, final int count) {
		offset = actionEntryOffset(offset) + 1;
		for (int i = 0; i < count; ++i) {
			offset = BattleView.applyStats(null, Unit.actionTable, offset + 10, true, false);
		}
		return offset;
	}

	private static int movementRuleOffset(int rule) {
		// The movement rule table has the same layout: byte 0 is the rule count, then 16-bit
		// offsets.
		return (Unit.movementRules[1 + rule * 2] & 0xFF) | ((Unit.movementRules[1 + rule * 2 + 1] & 0xFF) << 8);
	}

	static void loadEventTables() {
		Unit.actionTable = GLoftMMN.readEntry(5);
		Unit.movementRules = GLoftMMN.readEntry(6);
	}

	private static boolean isNormalMap() {
		// Phases in which NPCs react to the player.
		return (GameCanvas.phase == 0 || GameCanvas.phase == 1 || GameCanvas.phase == 19 || GameCanvas.phase == 6);
	}

	static boolean isUnitUpdatePhase() {
		// A wider set of phases than isNormalMap.
		return (GameCanvas.phase == 0 || GameCanvas.phase == 1 || GameCanvas.phase == 2 || GameCanvas.phase == 5 || GameCanvas.phase == 19 || GameCanvas.phase == 6 || GameCanvas.phase == 7 || GameCanvas.phase == 11 || GameCanvas.phase == 12);
	}

	static void updateNpcMovement() {
		if (!isNormalMap()) {
			return;
		}
		for (int i = 1; i < GameCanvas.units.length; ++i) {
			final Unit unit = GameCanvas.units[i];
			// Index 0 is the player and is skipped; units that are missing or not visible are left
			// alone.
			if (unit != null && unit.visible) {
				if (unit.state[13] >= 0) {
					final int npcKind = BattleView.profileKind(unit.state[13]);
					if (npcKind == 22 && unit.state[2] == 87) {
						continue;
					}
				}
				int rule;
				int inRange;
				for (rule = 0; rule < (Unit.movementRules[0] & 0xFF); ++rule) {
					int ruleOffset = movementRuleOffset(rule);
					inRange = 0;
					// The unit's level is the low 3 bits of the second byte of its action's 5-byte
					// record in unitActionTable.
					final int level = GameData.unitActionTable[1 + unit.state[2] * 5 + 1] & 0x7;
					// A rule record is radius, level, a 16-bit condition and a sub-rule count; a
					// rule applies when the unit is already reacting or the rule's level is at
					// least the unit's.
					if (unit.state[3] == 1 || Unit.movementRules[ruleOffset + 1] >= level) {
						final int radius = Unit.movementRules[ruleOffset] & 0xFF;
						if (radius == 255) {
							inRange = 1;
						}
						else {
							// The radius is in tenths and 255 means unlimited. For example 50
							// gives 1280, which is 5.0 in 8-bit fixed point, and 1280 * 1280 >> 8
							// = 6400, which is 25.0, to compare with the squared distance.
							final int radiusFixed = (radius << 8) / 10;
							final int radiusSquared = radiusFixed * radiusFixed >> 8;
							inRange = ((unit.playerDistanceSquared <= radiusSquared) ? 1 : 0);
						}
					}
					if (inRange != 0) {
						final int conditionId = (Unit.movementRules[ruleOffset + 2] & 0xFF) | ((Unit.movementRules[ruleOffset + 3] & 0xFF) << 8);
						if (evalCondition(conditionId, unit, false)) {
							final int subRuleCount = Unit.movementRules[ruleOffset + 4] & 0xFF;
							ruleOffset += 5;
							int j = 0;
							// Sub-rules are 3 bytes each: a 16-bit condition and the action to
							// switch to. The first one that passes wins.
							while (j < subRuleCount) {
								final int subConditionId = (Unit.movementRules[ruleOffset] & 0xFF) | ((Unit.movementRules[ruleOffset + 1] & 0xFF) << 8);
								if (!evalCondition(subConditionId, unit, false)) {
									ruleOffset += 3;
									++j;
									continue;
								}
								final byte oldAction = unit.state[2];
								final byte newAction = Unit.movementRules[ruleOffset + 2];
								final Sprite playerSprite = GameCanvas.actors[0];
								final Sprite unitSprite = GameCanvas.actors[unit.state[5]];
								if (newAction != oldAction) {
									unit.state[3] = 1;
									// The action and facing from before the reaction are saved
									// only once, so chained reactions still restore the first
									// ones.
									if (unit.state[4] == -1) {
										unit.state[4] = oldAction;
										unit.state[7] = (byte)unitSprite.flip;
									}
									unit.setAnimation(newAction, -1, -1);
								}
								// The unit turns to face the player even when its action does not
								// change.
								if (playerSprite.x > unitSprite.x) {
									unitSprite.flip = 0;
								}
								else {
									unitSprite.flip = 1;
								}
								break;
							}
							// j != subRuleCount means a sub-rule fired, so the remaining rules are
							// skipped.
							if (j != subRuleCount) {
								break;
							}
						}
					}
				}
				// No sub-rule fired in any rule, so a reacting unit returns to its saved action
				// and facing and is handed by id to BattleView.pairUnits.
				if (rule == (Unit.movementRules[0] & 0xFF) && unit.state[3] == 1) {
					if (unit.state[7] != -1) {
						GameCanvas.actors[unit.state[5]].flip = unit.state[7];
						unit.state[7] = -1;
					}
					unit.setAnimation(unit.state[4], -1, -1);
					unit.state[4] = -1;
					unit.state[3] = 0;
					inRange = (unit.state[6] & 0xFF);
					BattleView.pairUnits(inRange);
				}
			}
		}
	}

	/**
	 * Draws a filled box with a 1-pixel border and a 2-pixel shadow lying outside its bottom and
	 * right edges; for example x 2 and width 27 put the right shadow at columns 29 and 30.
	 */
	static void drawFramedRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int fillColor, final int borderColor, final int shadowColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		graphics.fillRect(x, y, width, 1);
		graphics.fillRect(x, y + height - 1, width, 1);
		graphics.fillRect(x, y, 1, height);
		graphics.fillRect(x + width - 1, y, 1, height);
		graphics.setColor(shadowColor);
		graphics.fillRect(x + 2, y + height, width, 2);
		graphics.fillRect(x + width, y + 2, 2, height);
	}

	static void drawGauge(final Graphics graphics, final Unit unit, final int x, final int y) {
		graphics.setClip(0, 20, 176, 176);
		// Frame 65 is the normal bar, 63 is used when stat 39 is negative and 67 when stat 42 is
		// positive; frame + 1 is the filled version of each.
		int frame = 65;
		if (unit.stats[39] < 0) {
			frame = 63;
		}
		else if (unit.stats[42] > 0) {
			frame = 67;
		}
		final int value = unit.stats[39];
		// The range results of entry 39 are used as consecutive indices, so differences between
		// them count gauge cells.
		final int zeroLevel = findRangeValue(39, 0);
		final int tenLevel = findRangeValue(39, 10);
		final int level = findRangeValue(39, value);
		// Five empty 11-pixel cells are drawn first, and the fill is drawn over them; a value from
		// 0 to 9 shows only the empty cells.
		for (int i = 0; i < 5; ++i) {
			GameCanvas.uiSprites[1].paintAFrame(graphics, frame, 0, x + 11 * i, y, 0, 0, 0);
		}
		if (value < 0) {
			final int clipX = x;
			// A negative value is drawn as a clipped bar: 11 + 43*|value|/100 pixels. For example,
			// -50 gives 32 pixels.
			int j = 11 + 43 * (Math.abs(value) - 0) / 100;
			graphics.setClip(clipX, 20, j, 176);
			for (j = 0; j < 5; ++j) {
				GameCanvas.uiSprites[1].paintAFrame(graphics, frame + 1, 0, x + 11 * j, y, 0, 0, 0);
			}
		}
		else if (value >= 10) {
			// Cells up to level minus the level of 10 are filled, at most five.
			int lastCell = level - tenLevel;
			if (lastCell > 4) {
				lastCell = 4;
			}
			int cellX = 0;
			for (int cell = 0; cell <= lastCell; ++cell) {
				cellX = x + 11 * cell;
				GameCanvas.uiSprites[1].paintAFrame(graphics, frame + 1, 0, cellX, y, 0, 0, 0);
			}
			if (lastCell < 4) {
				// The partial cell reads the bounds of the range one past the range that holds
				// value, counted from the range of 0.
				final int offset = Unit.tableOffsets[39] + 7 + (level - zeroLevel + 1) * 4;
				final byte low = Unit.tableData[offset + 2];
				final byte high = Unit.tableData[offset + 3];
				cellX += 11;
				// The partial cell width scales the progress within the current range onto 30/4
				// pixels. For example, low=10, high=20, value=15 gives 30*5/40 = 3.
				int partialWidth = 30 * (value - low) / (4 * (high - low));
				if (partialWidth < 0) {
					partialWidth = 0;
				}
				graphics.setClip(cellX, 20, partialWidth, 176);
				GameCanvas.uiSprites[1].paintAFrame(graphics, frame + 1, 0, cellX, y, 0, 0, 0);
			}
		}
	}

	static void drawDialog(final Graphics graphics, final boolean showBanner, final int shift, final boolean scrollName) {
		graphics.setClip(0, 20, 176, 176);
		// The dialog is shifted down by shift pixels while the player is high on screen, and the
		// shift is undone at the end.
		final boolean shifted = GameCanvas.actors[0].y >> 8 < 165 && GameData.progress[0] >= 1;
		if (shifted) {
			graphics.translate(0, shift);
		}
		if (!showBanner) {
			// Without the banner, a portrait box and name bar show the target unit, its face drawn
			// with the unit's palette state[15].
			drawFramedRect(graphics, 2, 21, 27, 27, 4891536, 0, 0);
			drawFramedRect(graphics, 28, 35, 145, 13, 3635849, 0, 0);
			final Unit unit = GameCanvas.units[GameData.targetUnit];
			final byte actorIndex = unit.state[5];
			GameCanvas.actors[actorIndex].frames.currentPalette = unit.state[15];
			GameCanvas.actors[actorIndex].frames.paintAFrame(graphics, 66, 0, 15, 34, 0, 0, 0);
			String name = GLoftMMN.getString(unit.stats[1]);
			graphics.setClip(32, 35, 83, 13);
			int x = 32;
			// After 1000 ms the name grows with titles and skill text and scrolls left 32 pixels a
			// second, wrapping over the text width plus the 83-pixel clip. At 1000 ms x is 115,
			// the clip's right edge.
			if (scrollName && Unit.nameScrollTime >= 1000L) {
				unit.updateTitles();
				final String separator = GLoftMMN.getString(836);
				name = name + separator + Unit.titleText + separator + GLoftMMN.getString(837) + " " + Unit.skillText + separator;
				GameCanvas.fontSprite.measureText(name);
				x = x - (int)((Unit.nameScrollTime - 1000L) * 32L) / 1000 % (FrameSet.textWidth + 83) + 83;
			}
			GameCanvas.fontSprite.drawText(graphics, name, x, 35, 20, 0);
			drawGauge(graphics, unit, 116, 37);
			// The scroll timer grows by each frame's delta here; the code shown never resets it.
			Unit.nameScrollTime += GameCanvas.frameDelta;
		}
		else if (Unit.replyText != null) {
			drawFramedRect(graphics, 2, 47, 171, 59, 16777215, 0, 0);
			if (GameCanvas.nextPhase == -1) {
				// The reveal starts 20 ticks into the phase, and only while no phase change is
				// pending.
				GameCanvas.fontSprite.beginReveal(graphics, 2, 47, 171, 59, 20, GameCanvas.phaseTicks - 20);
			}
			else {
				graphics.setClip(2, 47, 171, 50);
			}
			Unit.replyReveal = drawCenteredText(graphics, Unit.replyText, Unit.replyReveal, 49);
			GameCanvas.fontSprite.endReveal();
			graphics.setClip(0, 0, 176, 220);
			// From tick 4 on, the arrow shows for 2 ticks out of every 4.
			if (GameCanvas.phaseTicks >= 4 && (GameCanvas.phaseTicks - 4) % 4 < 2) {
				GameCanvas.uiActors[7].frames.paintAFrame(graphics, 31, 0, 167, 102, 0, 0, 0);
			}
		}
		if (shifted) {
			graphics.translate(0, -shift);
		}
	}

	static void drawMessageBox(final Graphics graphics) {
		graphics.setClip(0, 20, 176, 176);
		// The text below is revealed from phaseTicks, which the journal (state 16) and the shops
		// (state 18) do not advance; while their box is up it is advanced here.
		if (GameCanvas.gameState == 16 || GameCanvas.gameState == 18) {
			++GameCanvas.phaseTicks;
		}
		// The head of the queue is only drawn here; it is not removed.
		if (Unit.messageQueue.size() > 0) {
			String text = (String)Unit.messageQueue.elementAt(0);
			String title;
			int frameColor;
			int titleColor;
			// The first character chooses the kind of message, so every queued string must be
			// non-empty.
			if (text.charAt(0) == '#') {
				Unit.skipInteractionMenu = true;
				if (GameCanvas.phaseTicks == 0) {
					GLoftMMN.playSound(2);
					System.out.println("Warning played.");
				}
				title = GLoftMMN.getString(841);
				text = text.substring(1, text.length());
				frameColor = 16711680;
				titleColor = 0;
			}
			else {
				// A '!' message switches to phase 8 without drawing anything.
				if (text.charAt(0) == '!') {
					GameCanvas.nextPhase = 8;
					return;
				}
				if (text.charAt(0) == '%') {
					// A reward message needs a target unit; without one it goes to phase 8.
					if (GameData.targetUnit <= 0) {
						GameCanvas.nextPhase = 8;
						return;
					}
					final Unit target = GameCanvas.units[GameData.targetUnit];
					final int statValue = target.stats[41];
					int row = 0;
					// rangeTable rows are 4 ints: lo, hi, money reward, kind of random change. The
					// first row whose lo..hi holds stat 41 is used.
					while (row < GameCanvas.rangeTable.length && (statValue < GameCanvas.rangeTable[row] || statValue > GameCanvas.rangeTable[row + 1])) {
						row += 4;
					}
					String rewardText = text + GLoftMMN.getString(target.stats[1]) + GLoftMMN.getString(885);
					GameCanvas.nextPhase = 8;
					// A positive money reward goes to stat 35; otherwise the row's change kind
					// gives a new outfit style.
					if (GameCanvas.rangeTable[row + 2] > 0) {
						rewardText = rewardText + Integer.toString(GameCanvas.rangeTable[row + 2]) + " $";
						GameCanvas.units[0].addStat(35, GameCanvas.rangeTable[row + 2]);
					}
					else {
						final int changeKind = GameCanvas.rangeTable[row + 3];
						final Unit player = GameCanvas.units[0];
						final int bodyType = player.stats[0];
						int tries = 0;
						// Kind 1 picks a new style index in stats[6] that differs from the old
						// one, retrying up to 32 times while the row cell is already set, and
						// shifts stats[7] by a random amount modulo the palette count.
						if (changeKind == 1) {
							final int oldStyle = player.stats[6];
							final int styleCount = GameCanvas.outfitStyles[bodyType].length / 3;
							int style;
							do {
								style = GLoftMMN.randomExcept(0, styleCount, oldStyle);
							} while (++tries < 32 && getCell(style, -1) != -1);
							// The old style is kept as -(old + 1) for kind 1 and +(old + 1) for
							// kind 2, so the sign tells them apart; for example old style 3 gives
							// -4 or 4.
							Unit.rewardType = (byte)((player.stats[6] + 1) * -1);
							Unit.rewardValue = (byte)player.stats[7];
							player.stats[6] = style;
							player.stats[7] += GLoftMMN.randomInt(1, 255);
							player.stats[7] %= GameCanvas.spriteGrid[bodyType][2].paletteCount;
							rewardText += GLoftMMN.getString(882);
							setCell(style, -1, (byte)player.stats[7]);
						}
						else if (changeKind == 2) {
							final int oldStyle = player.stats[8];
							final int styleCount = GameCanvas.spriteGrid[bodyType][4].moduleCount / GameCanvas.modulesPerStyle[bodyType][4];
							int style;
							do {
								style = GLoftMMN.randomExcept(0, styleCount, oldStyle);
							} while (++tries < 32 && getCell(-1, style) != -1);
							Unit.rewardType = (byte)(player.stats[8] + 1);
							Unit.rewardValue = (byte)player.stats[9];
							player.stats[8] = style;
							player.stats[9] += GLoftMMN.randomInt(1, 255);
							player.stats[9] %= GameCanvas.spriteGrid[bodyType][4].paletteCount;
							rewardText += GLoftMMN.getString(882);
							setCell(-1, style, (byte)player.stats[9]);
						}
						GameCanvas.subState = 0;
						GameCanvas.nextPhase = 68;
					}
					// The head is replaced by the reward text rather than removed.
					Unit.messageQueue.setElementAt(rewardText, 0);
					return;
				}
				else if (text.charAt(0) == '~') {
					Unit speaker = null;
					final int activeIndex = GameData.targetUnit;
					// Without a target, the first unit with a dialog script or stats[43] of 0 or
					// more and state[20] of 1 speaks; the target is restored to -1 before
					// returning.
					if (GameData.targetUnit == -1) {
						for (int i = 1; i < GameCanvas.units.length; ++i) {
							if (GameCanvas.units[i] != null && (GameCanvas.units[i].dialogScript != null || GameCanvas.units[i].stats[43] >= 0) && GameCanvas.units[i].state[20] == 1) {
								speaker = GameCanvas.units[i];
								GameData.targetUnit = i;
								break;
							}
						}
					}
					else {
						speaker = GameCanvas.units[GameData.targetUnit];
					}
					if (speaker == null) {
						// With no one to speak, subState is set to 255 and nothing is drawn.
						GameCanvas.subState = 255;
						return;
					}
					graphics.setClip(0, 0, 176, 220);
					drawDialog(graphics, false, 76, false);
					// The header is drawn first, with the previous reply, and the box is then
					// drawn again with the new reply text wrapped to 153 pixels.
					Unit.replyText = wrapText(text.substring(1, text.length()), 153);
					drawDialog(graphics, true, 76, false);
					GameData.targetUnit = activeIndex;
					return;
				}
				title = GLoftMMN.getString(842);
				frameColor = 0;
				titleColor = 11632793;
			}
			// Title bar and body box share the frame colour chosen above, with the title centred
			// at x 88.
			drawFramedRect(graphics, 2, 79, 168, 14, titleColor, frameColor, frameColor);
			GameCanvas.fontSprite.drawText(graphics, title, 88, 79, 17, 0);
			drawFramedRect(graphics, 2, 91, 168, 61, -1, frameColor, frameColor);
			final String wrapped = wrapText(text, 153);
			if (GameCanvas.nextPhase == -1) {
				GameCanvas.fontSprite.beginReveal(graphics, 2, 91, 168, 61, 20, GameCanvas.phaseTicks - 20);
			}
			else {
				graphics.setClip(2, 91, 168, 52);
			}
			Unit.replyReveal = drawCenteredText(graphics, wrapped, Unit.replyReveal, 93);
			GameCanvas.fontSprite.endReveal();
			graphics.setClip(0, 0, 176, 220);
			if (GameCanvas.phaseTicks >= 4 && (GameCanvas.phaseTicks - 4) % 4 < 2) {
				GameCanvas.uiActors[7].frames.paintAFrame(graphics, 31, 0, 164, 148, 0, 0, 0);
			}
		}
	}

	/**
	 * progress counts two steps per character: once it is full the text is drawn whole,
	 * else as far as the reveal has come. Returns the progress shown.
	 */
	private static int drawCenteredText(final Graphics graphics, final String text, final int progress, final int y) {
		if (progress >= text.length() << 1) {
			GameCanvas.fontSprite.endReveal();
		}
		// Text is drawn centred on x 85.
		GameCanvas.fontSprite.drawText(graphics, text, 85, y, 17, 1);
		return GameCanvas.fontSprite.revealed(text.length()) << 1;
	}

	/**
	 * This grows a substring until it reaches maxWidth, then backs up to the last space or
	 * newline and breaks there. lineCount ends as the number of lines. The input must not be
	 * empty.
	 */
	static String wrapText(final String text, final int maxWidth) {
		int lineStart = 0;
		int i = 1;
		String wrapped = "";
		GameLogic.lineCount = 1;
		do {
			GameCanvas.fontSprite.measureText(text.substring(lineStart, i));
			if (FrameSet.textWidth >= maxWidth) {
				// When char i is a space, the text measured up to i already ends a word that
				// overflows, so the search starts one back and breaks before that word.
				if (text.charAt(i) == ' ') {
					--i;
				}
				while (i >= 0 && text.charAt(i) != ' ' && text.charAt(i) != '\n') {
					--i;
				}
				// For example with a break found at i 14, the line is text[0..14) and the next one
				// starts at 15, so the space itself is dropped.
				wrapped = wrapped + text.substring(lineStart, i) + "\n";
				++GameLogic.lineCount;
				lineStart = i + 1;
				i = lineStart + 1;
			}
			else {
				++i;
			}
		} while (i < text.length());
		return wrapped + text.substring(lineStart, text.length());
	}

	static int addPartyMember(final Unit unit) {
		// A unit's party id is its state[6] as an unsigned byte, and slot values below 1 count as
		// free.
		final int unitId = unit.state[6] & 0xFF;
		// Units with a profile skip the size cap and join as long as a slot is free.
		final boolean exempt = BattleView.profileKind(unit.state[13]) != -1;
		for (int i = 0; i < 25; ++i) {
			// The return codes are -2 when already in the party, -3 when the cap is reached, -1
			// when all 25 slots are taken and 1 on success.
			if (Unit.partySlots[i] == unitId) {
				return -2;
			}
		}
		if (!exempt && isPartyFull()) {
			return -3;
		}
		int freeSlot = -1;
		for (int j = 0; j < 25; ++j) {
			if (Unit.partySlots[j] < 1) {
				freeSlot = j;
				break;
			}
		}
		if (freeSlot == -1) {
			return -1;
		}
		Unit.partySlots[freeSlot] = unitId;
		unit.markKept();
		return 1;
	}

	private static boolean isPartyFull() {
		int count = 0;
		for (int i = 0; i < 25; ++i) {
			// Only members without a profile count toward the cap of 9.
			if (Unit.partySlots[i] > 0 && BattleView.profileKind(GameCanvas.units[Unit.partySlots[i]].state[13]) == -1) {
				++count;
			}
		}
		return count >= 9;
	}

	static boolean isInParty(final Unit unit) {
		for (int i = 0; i < 25; ++i) {
			if (Unit.partySlots[i] == (unit.state[6] & 0xFF)) {
				return true;
			}
		}
		return false;
	}

	static void queueMessage(final String text) {
		// Messages are shown in queue order; the text may start with '#', '!', '%' or '~' to
		// choose how drawMessageBox treats it.
		Unit.messageQueue.addElement(text);
	}

	/**
	 * While active is true, this keeps the maximum value. Clearing resets it only if anim was
	 * that maximum.
	 */
	static void trackEmoteAnim(final boolean active, final int anim) {
		if (active) {
			if (anim > Unit.emoteAnim) {
				Unit.emoteAnim = anim;
			}
		}
		else if (Unit.emoteAnim == anim) {
			Unit.emoteAnim = -1;
		}
	}

	/**
	 * This reads min, max, count and up to 8 ids from the stream. It then returns a random number
	 * of picks between min and max, skipping ids in excluded, or null when the number is 0. Picked
	 * ids are marked -1.
	 */
	static byte[] pickRandomSubset(final byte[] excluded) {
		final byte[] ids = new byte[8];
		// Reads from profileTable at the shared cursor, which moves past min, max, count and the
		// ids even when null is returned.
		int minPicks = GameData.profileTable[Unit.profileCursor++] & 0xFF;
		int maxPicks = GameData.profileTable[Unit.profileCursor++] & 0xFF;
		final int idCount = GameData.profileTable[Unit.profileCursor++] & 0xFF;
		for (int i = 0; i < idCount; ++i) {
			ids[i] = GameData.profileTable[Unit.profileCursor++];
		}
		if (excluded != null) {
			int remaining = idCount;
			// Each match of an excluded id against the list removes one from what remains.
			for (int j = 0; j < excluded.length; ++j) {
				for (int k = 0; k < idCount; ++k) {
					if (ids[k] == excluded[j]) {
						--remaining;
					}
				}
			}
			// The maximum is capped by how many ids remain once those in excluded are left out.
			if (maxPicks > remaining) {
				maxPicks = remaining;
			}
			if (minPicks > maxPicks) {
				minPicks = maxPicks;
			}
		}
		int picked;
		if ((picked = GLoftMMN.randomInt(minPicks, maxPicks + 1)) > 0) {
			final byte[] picks = new byte[picked];
			for (int i = 0; i < picks.length; ++i) {
				picks[i] = -1;
				boolean isExcluded = false;
				// Draws again until the pick is neither an id already taken (marked -1) nor
				// excluded; ids stored as -1 in the table are therefore never picked.
				while (picks[i] == -1 || isExcluded) {
					picked = GLoftMMN.randomInt(0, idCount);
					picks[i] = ids[picked];
					isExcluded = false;
					if (excluded != null) {
						for (int j = 0; j < excluded.length; ++j) {
							if (picks[i] == excluded[j]) {
								isExcluded = true;
								break;
							}
						}
					}
				}
				ids[picked] = -1;
			}
			return picks;
		}
		return null;
	}

	static boolean isAltPoseAnim(final int anim) {
		// Only the ids in the second group return true; every id not listed returns false.
		switch (anim) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 8:
			case 10:
			case 11:
			case 87:
			case 89:
			case 90:
			case 93:
			case 95:
			case 96: {
				return false;
			}
			case 1:
			case 6:
			case 7:
			case 9:
			case 12:
			case 13:
			case 88:
			case 91:
			case 92:
			case 94:
			case 97:
			case 98: {
				return true;
			}
			default: {
				return false;
			}
		}
	}

	static void updateScreen(final Graphics graphics) {
		// Queued messages come first and return at once, so skipInteractionMenu and pendingMenu
		// stay set until the queue empties.
		if (Unit.messageQueue.size() > 0) {
			GameCanvas.nextPhase = 17;
			return;
		}
		else {
			// Otherwise a forced trip wins over an interaction with the target unit, and that over
			// a pending menu.
			if (GameCanvas.forcedTripPlace >= 0) {
				GameCanvas.nextPhase = 18;
				GameCanvas.phaseTime = 0;
				GameCanvas.currentPlace = GameCanvas.forcedTripPlace;
				GameCanvas.forcedTripPlace = -1;
			}
			else if (GameData.targetUnit >= 0 && !Unit.skipInteractionMenu && !GameCanvas.recruitJoined) {
				GameWorld.startInteraction(graphics, true);
			}
			else if (Unit.pendingMenu != 0) {
				MenuRenderer.setScreenState(Unit.pendingMenu);
				GameCanvas.phase = Unit.pendingPhase;
				Unit.pendingPhase = 0;
				GameCanvas.phaseTicks = 0;
				GameCanvas.nextPhase = -1;
			}
		}
		// Both requests are used up on every call that gets this far.
		Unit.skipInteractionMenu = false;
		Unit.pendingMenu = 0;
	}

	static void resetLevelState() {
		if (GameData.selectedAction != -1) {
			// A selected action records the current game time in the slot of the item read from
			// its byte 5.
			final int itemSlot = BattleView.findItemSlot(BattleView.readItemByte(GameData.selectedAction, 5), -1);
			GameData.slotTimes[itemSlot] = GameData.gameTime;
		}
		// The player's animation goes back to 0 and the selection is cleared before returning to
		// phase 0.
		GameCanvas.actors[0].setAnim(0);
		GameData.selectedAction = -1;
		BattleView.dismissMessage();
		GameCanvas.nextPhase = 0;
		GameCanvas.sequenceVars[3] = 0;
		GameWorld.refreshItemSprites();
	}
}
