import javax.microedition.lcdui.Graphics;

/**
 * Quest, dialogue, condition-script and message-box logic, kept as static helpers over the shared
 * state in GameCanvas, GameData and Unit.
 */
final class GameLogic
{
	public static byte lineCount;

	/**
	 * Each save block is 126 bytes per value of units[0].stats[0]: 63 row cells and then 63 column
	 * cells. A row of 0 or more wins; pass -1 to address a column. For example, block 1, column 4
	 * is byte 1*126+63+4 = 193.
	 */
	static void setCell(final int row, final int col, final byte value) {
		final int n = GameCanvas.units[0].stats[0];
		if (row >= 0) {
			GameCanvas.saveBuffer[n * 126 + row] = value;
		}
		else if (col >= 0) {
			GameCanvas.saveBuffer[n * 126 + 63 + col] = value;
		}
	}
	
	/**
	 * 读取存档缓冲区中指定位置的值
	 */
	static int getCell(final int n, final int n2) {
		final int n3 = GameCanvas.units[0].stats[0];
		if (n != -1) {
			return GameCanvas.saveBuffer[n3 * 126 + n];
		}
		return GameCanvas.saveBuffer[n3 * 126 + 63 + n2];
	}

	/**
	 * 载入(b 为 false)或释放(b 为 true)帧集数据
	 */
	static void loadAnimations(final boolean b) {
		// Loading builds a 2x6 grid, one pack per row, then shares frame tables read from pack
		// "/7". Releasing only clears and releases the existing sets.
		if (!b) {
			GameCanvas.spriteGrid = new FrameSet[2][];
		}
		for (int i = 0; i < 2; ++i) {
			if (!b) {
				if (i == 0) {
					GLoftMMN.openPack("/5");
				}
				else {
					GLoftMMN.openPack("/6");
				}
				GameCanvas.spriteGrid[i] = new FrameSet[6];
			}
			for (int j = 0; j < 6; ++j) {				
				if (!b) {
					MenuRenderer.loadSprite(0 + j, GameCanvas.spriteGrid[i], j, false, false, 1, false);
					final FrameSet set = GameCanvas.spriteGrid[i][j];
					// Only frame metadata is kept. The pixel buffers are dropped right away so
					// that peak memory stays low while all twelve sets load.
					set.texture = null;
					set.palette = null;
					set.colors = null;
					set.indices = null;
					set.mask = null;
					set.palette = null;
					set.extra = null;
					set.buffer = null;
					System.gc();
				}
				else {
					GameCanvas.spriteGrid[i][j].clear();
					GameCanvas.spriteGrid[i][j].release();
				}
			}
			if (!b) {
				GLoftMMN.closePack();
			}
		}
		if (!b) {
			GLoftMMN.openPack("/7");
			final FrameSet set2 = GameCanvas.spriteGrid[0][0];
			// The frame tables are read only while the first set still has a single frame, so a
			// second load does not read them again.
			if (set2.paletteCount == 1) {
				int f = 0;
				GLoftMMN.seekEntry(0);
				f = GLoftMMN.readInt();
				set2.paletteCount = f;
				set2.palettes = new int[f][];
				final byte[] array = new byte[16];
				for (int k = 0; k < f; ++k) {
					GLoftMMN.readBytes(array, 0, 16);
					set2.palettes[k] = new int[8];
					for (int l = 0; l < 8; ++l) {
						// Each table row holds 8 colours read from 16 bytes, each colour a
						// little-endian 16-bit value converted to ARGB.
						set2.palettes[k][l] = GameWorld.toArgb(((array[0 + l * 2] & 0xFF) | ((array[1 + l * 2] & 0xFF) << 8)));
					}
				}
				for (int n = 0; n < 2; ++n) {
					for (int n2 = 0; n2 < 6; ++n2) {
						// Column 5 gets its own table from entry 1, and all other columns share
						// the table from entry 0.
						if (n2 != 5) {
							GameCanvas.spriteGrid[n][n2].palettes = GameCanvas.spriteGrid[0][0].palettes;
							GameCanvas.spriteGrid[n][n2].paletteCount = f;
						}
					}
				}
				GLoftMMN.seekEntry(1);
				f = GLoftMMN.readInt();
				final FrameSet set3 = GameCanvas.spriteGrid[0][5];
				set3.paletteCount = f;
				set3.palettes = new int[f][];
				for (int n3 = 0; n3 < f; ++n3) {
					GLoftMMN.readBytes(array, 0, 16);
					set3.palettes[n3] = new int[8];
					for (int n4 = 0; n4 < 8; ++n4) {
						set3.palettes[n3][n4] = GameWorld.toArgb(((array[0 + n4 * 2] & 0xFF) | ((array[1 + n4 * 2] & 0xFF) << 8)));
					}
				}
				for (int n5 = 0; n5 < 2; ++n5) {
					GameCanvas.spriteGrid[n5][5].palettes = GameCanvas.spriteGrid[0][5].palettes;
					GameCanvas.spriteGrid[n5][5].paletteCount = f;
				}
			}
			GLoftMMN.closePack();
		}
	}

	/**
	 * 读取数值表中第 n 项的字段
	 */
	static int readTableValue(final int n, final int n2) {
		int n3 = Unit.tableOffsets[n];
		if (n2 > 0) {
			if (n2 == 1) {
				n3 += 2;
			}
			else if (n2 == 2) {
				n3 += 3;
			}
			else if (n2 == 3) {
				n3 += 4;
			}
			else if (n2 == 4) {
				n3 += 5;
			}
			else if (n2 == 5) {
				n3 += 6;
			}
			// Fields 2 and 3 are read as signed, except for entries 36 to 38, which are read
			// unsigned. All other byte fields are unsigned.
			if (n2 == 2 || n2 == 3) {
				if (n == 36 || n == 37 || n == 38) {
					return Unit.tableData[n3] & 0xFF;
				}
				return Unit.tableData[n3];
			}
			else {
				return Unit.tableData[n3] & 0xFF;
			}
		}
		else {
			return (Unit.tableData[n3 + 0] & 0xFF) | ((Unit.tableData[n3 + 1] & 0xFF) << 8);
		}
	}

	/**
	 * 返回包含 n2 的区间所对应的值,找不到时返回 -1
	 */
	static int findRangeValue(final int n, final int n2) {
		final int readTableValue = readTableValue(n, 5);
		for (int i = 0; i < readTableValue; ++i) {
			final int n3 = Unit.tableOffsets[n] + 7 + i * 4;
			final byte b = Unit.tableData[n3 + 2];
			final byte b2 = Unit.tableData[n3 + 3];
			final int n4 = (Unit.tableData[n3 + 0] & 0xFF) | ((Unit.tableData[n3 + 1] & 0xFF) << 8);
			if (n2 >= b && n2 <= b2) {
				return n4;
			}
		}
		return -1;
	}

	/**
	 * 查找包含 n2 的区间,写入区间上下限及其序号
	 */
	static void findRange(final int n, final int n2, final int[] array) {
		final int readTableValue = readTableValue(n, 5);
		for (int i = 0; i < readTableValue; ++i) {
			final int n3 = Unit.tableOffsets[n] + 7 + i * 4;
			final byte b = Unit.tableData[n3 + 2];
			final byte b2 = Unit.tableData[n3 + 3];
			if (n2 >= b && n2 <= b2) {
				array[0] = Unit.tableData[n3 + 2];
				array[1] = Unit.tableData[n3 + 3];
				array[2] = i;
				break;
			}
		}
	}

	/**
	 * 载入数值表并计算各项偏移
	 */
	static void loadTables() {
		GLoftMMN.openPack("/4");
		Unit.tableData = GLoftMMN.readEntry(0);
		Unit.statCount = Unit.tableData[0];
		Unit.tableOffsets = new int[Unit.statCount];
		int n = 1;
		for (int i = 0; i < Unit.statCount; ++i) {
			Unit.tableOffsets[i] = n;
			n = n + Unit.tableData[n + 6] * 4;
			n = n + 7;
		}
	}

	static void showLocalizedMessage(final int n, final int n2) {
		setMessage(GLoftMMN.getString(n), n2);
	}

	/**
	 * s must not be empty, because charAt(0) is read. A leading '~' is stripped. bestScore keeps n
	 * in its low byte, with bit 0x100 set to show a message is pending.
	 */
	static void setMessage(String s, final int n) {
		Unit.summaryText = s;
		if (Unit.summaryText.charAt(0) == '~') {
			Unit.summaryText = s.substring(1, Unit.summaryText.length());
		}
		Unit.bestScore = (n & 0xFF) | 0x100;
		Unit.startTime = GameData.gameTime;
	}

	static void queueMessageById(final int n) {
		boolean b = true;
		// Message 883 is shown at most once, latched through flags[11].
		if (n == 883) {
			if (GameData.scratch[11] != 0) {
				b = false;
			}
			else {
				GameData.scratch[11] = 1;
			}
		}
		if (b) {
			queueMessage(GLoftMMN.getString(n));
		}
	}

	static void updateTimedEvents(final boolean b) {
		final long gameTime = GameData.gameTime;
		if (b) {
			return;
		}
		final byte b2 = GameData.progress[2];
		// The achieved flags here are recomputed from stateVars[2] on every call, so values set
		// elsewhere for these indices are overwritten.
		if ((b2 >= 22 && b2 <= 23) || (b2 >= 0 && b2 < 8)) {
			Unit.eventFlags[29] = 0;
			Unit.eventFlags[9] = 0;
			Unit.eventFlags[32] = 0;
			Unit.eventFlags[33] = 0;
		}
		else {
			Unit.eventFlags[29] = 1;
			Unit.eventFlags[9] = 1;
			Unit.eventFlags[32] = 1;
			Unit.eventFlags[33] = 1;
		}
		if (b2 >= 2 && b2 < 11) {
			Unit.eventFlags[21] = 0;
		}
		else {
			Unit.eventFlags[21] = 1;
		}
		// Timers only fire in phase 0 with no phase change pending. Until then they stay armed.
		if (GameCanvas.phase != 0 || GameCanvas.nextPhase != -1) {
			return;
		}
		for (int i = 0; i < 5; ++i) {
			final long n = Unit.eventTimes[i];
			// A slot fires once gameTime reaches its stored time. A value of 0 or less means the
			// slot is unused.
			if (n <= 0L || gameTime < n) {
				continue;
			}
			boolean b3 = true;
			switch (i) {
				case 0: {
					if (GameCanvas.pendingIndex < 0 || GameCanvas.pendingIndex > 2) {
						if (GameCanvas.pendingIndex != 5) {
							if (GameData.progress[6] != 3 && GameData.progress[0] < 40) {
								queueMessageById(498);
								queueMessageById(499);
								setStateVar(6, 1);
								Unit.eventFlags[0] = 0;
								Unit.eventFlags[1] = 0;
								// Clearing b3 keeps the slot, because it was just rescheduled
								// rather than consumed.
								b3 = false;
								Unit.eventTimes[0] = GameData.gameTime + 4320000L;
								break;
							}
							break;
						}
					}
					// When the condition is not met, the slot is left armed so it is checked again
					// on the next call.
					b3 = false;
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
					setStateVar(4, 12);
					queueMessageById(652);
					Unit.dialogPortrait = 5;
					if (GameCanvas.units[0].stats[0] == 1) {
						setMessage(GLoftMMN.getString(647) + " " + GLoftMMN.getString(648) + " " + GLoftMMN.getString(649), 2);
					}
					else {
						setMessage(GLoftMMN.getString(647) + " " + GLoftMMN.getString(648) + " " + GLoftMMN.getString(649), 13);
					}
					GameData.progress[31] = 0;
					GameCanvas.pendingState = 0;
					break;
				}
				case 4: {
					queueMessageById(846);
					setStateVar(13, 0);
					final Unit unit = GameCanvas.units[0];
					unit.addStat(24, -GameCanvas.units[0].stats[24]);
					GameCanvas.pendingState = 26;
					GameData.progress[31] = 0;
					break;
				}
			}
			// Only slots that actually fired are cleared.
			if (b3) {
				Unit.eventTimes[i] = 0L;
			}
		}
	}

	static void resetGame() {
		for (int i = 0; i < 39; ++i) {
			Unit.eventFlags[i] = 0;
			Unit.eventSeen[i] = true;
		}
		GameData.gameTime = 540000L;
		// The slot 1 timer is computed from the new game's clock.
		Unit.eventFlags[1] = 1;
		Unit.eventTimes[1] = GameData.gameTime + 333L;
		GameData.timeScale = 100L;
		GameData.timerTarget = -1;
		if (GameData.slotTimes != null) {
			for (int j = 0; j < GameData.slotTimes.length; ++j) {
				GameData.slotTimes[j] = 0;
			}
		}
		GameCanvas.units[0].stats[35] = 50;
		Unit.dialogPortrait = -1;
	}

	static void handleNpcInteraction(final int n) {
		final Unit unit = GameCanvas.units[n];
		final Unit unit2 = GameCanvas.units[0];
		int addPartyMember = 0;
		final int tileFlags = BattleView.tileFlags(unit.state[13]);
		String localizedString = null;
		String localizedString2 = null;
		String localizedString3 = null;
		// The popup flag starts set, and each branch may clear it. If no text is produced at the
		// end, it is cleared.
		Unit.storyAdvanced = true;
		if (tileFlags == -1) {
			if (unit.state[2] == 66 || unit.state[2] == 62) {
				queueMessageById(623);
				return;
			}
			if (unit.state[2] == 69) {
				queueMessageById(632);
				Unit.storyAdvanced = false;
				return;
			}
			if (evalCondition(247, unit, false)) {
				queueMessageById(643);
				Unit.storyAdvanced = false;
				return;
			}
		}
		if (GameData.progress[1] < 10) {
			if (tileFlags == 2 || tileFlags == 13) {
				if (GameData.progress[1] == 1) {
					localizedString = GLoftMMN.getString(598);
				}
				else if (GameData.progress[1] == 2) {
					localizedString = GLoftMMN.getString(599);
				}
			}
		}
		if (tileFlags == 1) {
			if (GameData.progress[0] == 0) {
				setStateVar(0, 1);
				setStateVar(1, 10);
				localizedString = GLoftMMN.getString(601);
				localizedString2 = GLoftMMN.getString(602);
				setStateVar(6, 0);
				Unit.eventTimes[0] = GameData.gameTime + 4320000L;
				if (GameCanvas.units[0].stats[0] == 1) {
					setMessage(GLoftMMN.getString(606) + " " + GLoftMMN.getString(607), 2);
				}
				else {
					setMessage(GLoftMMN.getString(606) + " " + GLoftMMN.getString(607), 13);
				}
				Unit.dialogPortrait = 5;
				Unit.eventFlags[5] = 1;
				Unit.eventFlags[4] = 1;
				Unit.eventFlags[12] = 1;
				Unit.eventFlags[26] = 1;
				Unit.eventFlags[25] = 1;
				Unit.eventFlags[33] = 1;
				Unit.storyAdvanced = true;
			}
			else if (GameData.progress[6] == 1) {
				if (unit2.stats[35] >= 100) {
					localizedString = GLoftMMN.getString(604);
					localizedString2 = GLoftMMN.getString(605);
					unit2.addStat(35, -100);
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
						Unit.bestScore |= 0x200;
					}
				}
				else {
					localizedString = GLoftMMN.getString(603);
				}
			}
			else if (GameData.progress[6] == 0) {
				Unit.storyAdvanced = false;
				queueMessageById(654);
			}
		}
		else if (GameData.progress[0] == 3 && tileFlags == -1) {
			setStateVar(0, 4);
			localizedString = GLoftMMN.getString(608);
		}
		else if (tileFlags == 0 && GameData.progress[0] > 0 && GameData.progress[0] != 3 && GameData.progress[5] == 0) {
			localizedString = GLoftMMN.getString(609);
			localizedString2 = GLoftMMN.getString(610);
			localizedString3 = GLoftMMN.getString(611);
			if (GameData.progress[0] < 6) {
				setStateVar(0, 3);
			}
			Unit.storyAdvanced = false;
		}
		else if ((tileFlags == 2 || tileFlags == 13) && GameData.progress[1] > 9) {
			if (GameData.progress[0] < 3) {
				localizedString = GLoftMMN.getString(606);
				localizedString2 = GLoftMMN.getString(607);
				// The result is evaluated only for its side effect. Joining the party can fail
				// with -2 (already present) or -3 (party full).
				if ((addPartyMember = addPartyMember(unit)) != -1 && addPartyMember == -3) {
				}
			}
			else if (GameData.progress[0] >= 7 && GameData.progress[0] < 20) {
				localizedString = GLoftMMN.getString(617);
				localizedString2 = GLoftMMN.getString(618);
				localizedString3 = GLoftMMN.getString(619);
			}
			else if (GameData.progress[0] == 23 && GameData.progress[7] == 14) {
				if (GameData.progress[8] < 4) {
					if (GameData.progress[8] == 3) {
						queueMessageById(665);
					}
					queueMessageById(660);
					Unit.storyAdvanced = true;
					setStateVar(8, 1);
					return;
				}
				if (GameData.progress[8] == 4) {
					Unit.storyAdvanced = true;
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
				Unit.storyAdvanced = true;
				queueMessageById(659);
				return;
			}
			else if (GameData.progress[0] == 40 && GameData.progress[7] == 20) {
				Unit.storyAdvanced = true;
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
				Unit.dialogPortrait = 5;
				Unit.storyAdvanced = true;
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
				Unit.storyAdvanced = true;
				return;
			}
		}
		else if (tileFlags == 4 && unit.state[2] == 60 && GameData.progress[3] < 2) {
			localizedString = GLoftMMN.getString(624);
		}
		else if (tileFlags == 4 && unit.state[2] != 60 && GameData.progress[3] == 0) {
			localizedString = GLoftMMN.getString(625);
			localizedString2 = GLoftMMN.getString(630);
			addPartyMember(unit);
			setStateVar(3, 1);
			unit.stats[39] = 10;
			Unit.storyAdvanced = false;
		}
		else if (tileFlags == 6) {
			if (unit2.stats[16] < 35) {
				localizedString = GLoftMMN.getString(650);
				localizedString2 = GLoftMMN.getString(695);
			}
			else if (unit2.stats[35] < 10) {
				localizedString = GLoftMMN.getString(656);
			}
			else if (evalCondition(28, unit, false)) {
				queueMessageById(354);
			}
			else {
				localizedString = GLoftMMN.getString(651);
				if (GameData.scratch[5] == 0) {
					unit2.addStat(35, -10);
					setFlag(5, 1);
				}
			}
		}
		else if (tileFlags == 8) {
			if (evalCondition(272, unit, false)) {
				setFlag(5, 1);
			}
			else {
				if (Unit.eventFlags[19] == 0) {
					localizedString = GLoftMMN.getString(653);
				}
				else {
					localizedString = GLoftMMN.getString(748);
					Unit.storyAdvanced = true;
				}
				if (evalCondition(28, unit, false)) {
					localizedString2 = GLoftMMN.getString(354);
				}
				else if (GameData.progress[8] == 4 && GameData.progress[7] == 14) {
					Unit.storyAdvanced = false;
				}
			}
		}
		else if ((tileFlags == 3 || tileFlags == 14) && GameCanvas.pendingIndex == 11) {
			if (GameData.progress[11] == 1) {
				if (GameData.progress[0] > 6 && GameData.progress[0] < 10) {
					localizedString = GLoftMMN.getString(666);
					localizedString2 = GLoftMMN.getString(622);
					setStateVar(0, 9);
				}
				else if (GameData.progress[0] == 11) {
					localizedString = GLoftMMN.getString(631);
				}
				else if (GameData.scratch[0] == 1) {
					localizedString = GLoftMMN.getString(620);
					localizedString2 = GLoftMMN.getString(621);
				}
				else if (GameData.scratch[0] == 0) {
					localizedString = GLoftMMN.getString(669);
					Unit.storyAdvanced = false;
				}
				else if (GameData.progress[4] == 2) {
					localizedString = GLoftMMN.getString(631);
				}
			}
			else if (GameData.progress[7] == 11) {
				if (unit2.stats[30] >= 35) {
					if (GameData.scratch[9] == 0) {
						setTooltip(GLoftMMN.getString(921), (byte)3);
					}
					else if (GameData.scratch[9] == 2) {
						localizedString = GLoftMMN.getString(707);
					}
					else {
						localizedString = GLoftMMN.getString(705);
					}
				}
				else {
					localizedString = GLoftMMN.getString(922);
				}
			}
		}
		else if ((tileFlags == 10 || tileFlags == 16) && GameCanvas.pendingIndex == 11) {
			if (GameData.progress[0] > 6 && GameData.progress[0] < 10) {
				localizedString = GLoftMMN.getString(666);
				localizedString2 = GLoftMMN.getString(622);
				setStateVar(0, 9);
			}
			else if (GameData.progress[4] == 2) {
				localizedString = GLoftMMN.getString(631);
			}
			else if (GameData.scratch[0] == 1) {
				localizedString = GLoftMMN.getString(670);
				localizedString2 = GLoftMMN.getString(671);
			}
			else if (GameData.scratch[0] == 0) {
				localizedString = GLoftMMN.getString(632);
				localizedString2 = GLoftMMN.getString(669);
				Unit.storyAdvanced = false;
			}
		}
		else if ((tileFlags == 9 || tileFlags == 15) && GameCanvas.pendingIndex == 11) {
			if (GameData.progress[0] > 6 && GameData.progress[0] < 9) {
				localizedString = GLoftMMN.getString(666);
				localizedString2 = GLoftMMN.getString(622);
				setStateVar(0, 9);
			}
			else if (GameData.progress[4] == 2) {
				localizedString = GLoftMMN.getString(631);
			}
			else if (GameData.scratch[0] == 1) {
				localizedString = GLoftMMN.getString(667);
				localizedString3 = GLoftMMN.getString(668);
			}
			else if (GameData.scratch[0] == 0) {
				GLoftMMN.getString(632);
				localizedString = GLoftMMN.getString(669);
				Unit.storyAdvanced = false;
			}
		}
		else if (tileFlags == 11 && GameData.progress[0] == 26) {
			localizedString = GLoftMMN.getString(696);
			localizedString2 = GLoftMMN.getString(697);
			setStateVar(0, 27);
			Unit.storyAdvanced = true;
		}
		else if (tileFlags == 11 && GameData.progress[0] == 27) {
			localizedString = GLoftMMN.getString(698);
			localizedString2 = GLoftMMN.getString(699);
			setStateVar(0, 28);
			setMessage(GLoftMMN.getString(699), 11);
			Unit.dialogPortrait = 0;
			Unit.storyAdvanced = true;
		}
		else if (tileFlags == 11 && GameData.progress[0] == 28) {
			localizedString = GLoftMMN.getString(700);
			localizedString2 = GLoftMMN.getString(701);
			Unit.eventFlags[21] = 1;
			Unit.savedFlags[21] = 1;
			setStateVar(0, 29);
			if (GameCanvas.units[0].stats[0] == 1) {
				setMessage(GLoftMMN.getString(702), 2);
			}
			else {
				setMessage(GLoftMMN.getString(702), 13);
			}
			Unit.dialogPortrait = 5;
		}
		else if (tileFlags == 11 && GameData.progress[0] == 29) {
			localizedString = GLoftMMN.getString(703);
		}
		else if (tileFlags == 12 && GameData.progress[0] == 29) {
			if (unit2.stats[13] < 25) {
				localizedString = GLoftMMN.getString(769);
				localizedString2 = GLoftMMN.getString(770);
				Unit.storyAdvanced = true;
			}
			else {
				localizedString = GLoftMMN.getString(704);
				Unit.storyAdvanced = false;
			}
		}
		else if (tileFlags == 17) {
			if (GameData.progress[7] == 29) {
				if (unit2.stats[16] >= 35) {
					if (GameData.scratch[9] == 0) {
						setTooltip(GLoftMMN.getString(705), (byte)2);
					}
					else if (GameData.scratch[9] == 2) {
						localizedString = GLoftMMN.getString(707);
					}
					else {
						localizedString = GLoftMMN.getString(705);
					}
				}
				else {
					localizedString = GLoftMMN.getString(708);
				}
			}
			else if (GameData.progress[7] == 32) {
				if (unit2.stats[13] >= 45) {
					if (GameData.scratch[9] == 0) {
						localizedString = GLoftMMN.getString(709);
						localizedString2 = GLoftMMN.getString(710);
						setFlag(9, 1);
					}
					else if (GameData.scratch[9] == 2) {
						localizedString = GLoftMMN.getString(707);
					}
					else {
						localizedString = GLoftMMN.getString(710);
					}
				}
				else {
					localizedString = GLoftMMN.getString(711);
				}
			}
		}
		else if (tileFlags == 19) {
			unit.recordSpawn();
			if (GameData.progress[0] == 41) {
				localizedString = GLoftMMN.getString(712);
				localizedString2 = GLoftMMN.getString(713);
				Unit.storyAdvanced = false;
			}
			else if (GameData.progress[0] == 42) {
				if (unit2.stats[35] >= 500) {
					queueMessageById(714);
					unit2.addStat(35, -500);
					setStateVar(0, 43);
					Unit.storyAdvanced = true;
					return;
				}
				queueMessageById(733);
				Unit.storyAdvanced = true;
				return;
			}
		}
		else if (tileFlags == 20 || tileFlags == 21) {
			if (GameData.progress[0] == 43) {
				queueMessageById(715);
				queueMessageById(716);
				Unit.storyAdvanced = false;
				unit.recordSpawn();
			}
			else if (GameData.progress[0] >= 44 && GameData.progress[0] < 60) {
				queueMessageById(685);
				Unit.storyAdvanced = true;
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
				Unit.eventFlags[24] = 1;
				Unit.savedFlags[24] = 1;
				Unit.dialogPortrait = 1;
				Unit.storyAdvanced = true;
				return;
			}
			else if (GameData.progress[0] == 61 && GameData.progress[7] != 24) {
				queueMessageById(718);
			}
			else if (GameData.progress[0] == 61) {
				localizedString = GLoftMMN.getString(720);
				unit2.stats[33] = 1;
				setStateVar(0, 62);
				final int actionCode = 0;
				if (GameCanvas.units[0].stats[0] == 1) {
					setMessage(GLoftMMN.getString(923), 2);
				}
				else {
					setMessage(GLoftMMN.getString(923), 13);
				}
				Unit.dialogPortrait = -1;				
			}
		}
		else if (tileFlags == 22) {
			if (unit2.stats[16] < 60) {
				queueMessageById(771);
				Unit.storyAdvanced = true;
				return;
			}
			if (GameData.progress[0] == 45) {
				queueMessageById(722);
				queueMessageById(723);
				queueMessageById(724);
				Unit.storyAdvanced = false;
				unit.recordSpawn();
			}
			else if (GameData.progress[0] == 46) {
				if (unit2.stats[35] >= 500) {
					queueMessageById(726);
					unit2.addStat(35, -500);
					setStateVar(0, 60);
					if (GameCanvas.units[0].stats[0] == 1) {
						setMessage(GLoftMMN.getString(727), 2);
					}
					else {
						setMessage(GLoftMMN.getString(727), 13);
					}
					Unit.dialogPortrait = 2;
					Unit.storyAdvanced = true;
					return;
				}
				else {
					queueMessageById(725);
				}
			}
		}
		else if (tileFlags == 18) {
			localizedString = GLoftMMN.getString(731);
			if (GameData.scratch[10] == 0) {
				if (unit2.stats[24] < 60) {
					if (GameData.progress[12] <= 0) {
						setTooltip(GLoftMMN.getString(728), (byte)1);
						localizedString = null;
					}
				}
				else if (unit2.stats[24] < 80) {
					localizedString = GLoftMMN.getString(729);
					Unit.storyAdvanced = false;
				}
				else if (unit2.stats[24] < 90) {
					localizedString = GLoftMMN.getString(730);
					Unit.storyAdvanced = false;
				}
			}
		}
		else if (tileFlags == 3 || tileFlags == 14 || tileFlags == 9 || tileFlags == 15 || tileFlags == 10 || tileFlags == 16) {
			if (GameData.progress[0] >= 20) {
				if (GameData.progress[0] < 30) {
					if (GameData.progress[4] == 8) {
						setStateVar(4, 9);
						localizedString = GLoftMMN.getString(642);
						if (evalCondition(247, unit, false)) {
							localizedString2 = GLoftMMN.getString(643);
						}
						Unit.storyAdvanced = false;
					}
					else if (evalCondition(247, unit, false)) {
						queueMessageById(643);
						Unit.storyAdvanced = false;
					}
				}
			}
			else if (GameData.progress[4] == 2 || GameData.progress[4] == 3) {
				localizedString = GLoftMMN.getString(634);
				setStateVar(4, 3);
				Unit.storyAdvanced = false;
			}
			else if (GameData.progress[4] == 4 && GameData.scratch[0] == 0) {
				localizedString = GLoftMMN.getString(635);
			}
			else if (GameData.progress[4] == 4 && GameData.scratch[0] == 1) {
				localizedString = GLoftMMN.getString(640);
				setStateVar(4, 5);
				Unit.storyAdvanced = false;
			}
			else if (GameData.progress[4] == 5) {
				if (evalCondition(85, unit, false)) {
					localizedString = GLoftMMN.getString(586);
				}
				else {
					localizedString = GLoftMMN.getString(915);
				}
				Unit.storyAdvanced = false;
			}
		}
		// The check for tileFlags == 7 inside this block can never pass, because tileFlags is -1
		// here.
		if (tileFlags == -1) {
			if (tileFlags == 7 && evalCondition(15, unit, false)) {
				queueMessageById(646);
			}
			if (evalCondition(59, unit, false)) {
				queueMessageById(775);
			}
			else {
				if (evalCondition(253, unit, false) && !evalCondition(236, unit, false)) {
					if (evalCondition(64, unit, false)) {
						queueMessageById(773);
					}
					else if (evalCondition(63, unit, false) && !evalCondition(20, unit, false)) {
						queueMessageById(774);
					}
					else {
						queueMessageById(645);
					}
				}
				else if (evalCondition(252, unit, false)) {
					queueMessageById(644);
				}
				Unit.storyAdvanced = false;
			}
		}
		// Follow-up lines are queued only when a first line exists.
		if (localizedString != null) {
			queueMessage(localizedString);
			if (localizedString2 != null) {
				queueMessage(localizedString2);
			}
			if (localizedString3 != null) {
				queueMessage(localizedString3);
			}
		}
		else {
			Unit.storyAdvanced = false;
		}
	}

	/**
	 * Side effects compare against the old value b. The value is stored last, and n2 may be
	 * replaced first (44 may become 45, and 7 becomes 8). Nested setStateVar calls run before this
	 * store.
	 */
	static void setStateVar(final int n, int n2) {
		final byte b = GameData.progress[n];
		int n3 = 13;
		if (GameCanvas.units[0].stats[0] == 1) {
			n3 = 2;
		}
		switch (n) {
			case 0: {
				if (n2 == 42) {
					queueMessageById(732);
					queueMessageById(733);
					setMessage(GLoftMMN.getString(733), 19);
					Unit.storyAdvanced = true;
				}
				else if (n2 == 43) {
					setMessage(GLoftMMN.getString(734), n3);
					Unit.dialogPortrait = 6;
					Unit.eventFlags[31] = 1;
				}
				else if (n2 == 44) {
					if (GameData.bonusB < 2000) {
						setMessage(GLoftMMN.getString(777) + GLoftMMN.getString(778), n3);
						Unit.dialogPortrait = 2;
					}
					else {
						n2 = 45;
						setMessage(GLoftMMN.getString(779), n3);
						Unit.dialogPortrait = 5;
					}
				}
				else if (n2 == 45) {
					setMessage(GLoftMMN.getString(735), n3);
					Unit.dialogPortrait = 5;
				}
				// On difficulty 1, any forward step of the main quest variable sets skipFlag.
				if (n2 > b && GameCanvas.difficultyLevel == 1) {
					GameCanvas.skipFlag = true;
				}
				break;
			}
			case 1: {
				if (b == 1 && n2 == 2) {
					queueMessageById(613);
				}
				else if (b < 3 && n2 == 3) {
					Unit.eventFlags[1] = 1;
					Unit.eventFlags[0] = 1;
					queueMessageById(614);
					GameCanvas.pendingState = 0;
				}
				break;
			}
			case 4: {
				if (n2 == 4 && GameData.scratch[0] == 0) {
					queueMessageById(635);
					Unit.storyAdvanced = true;
				}
				else if (n2 == 7) {
					setStateVar(0, 20);
					n2 = 8;
					queueMessageById(641);
					GameCanvas.pendingState = 1;
					setMessage(GLoftMMN.getString(672), n3);
					Unit.dialogPortrait = 0;
					GameData.progress[31] = 1;
				}
				break;
			}
			case 5: {
				if (n2 == 1) {
					queueMessageById(655);
				}
				break;
			}
			case 6: {
				if (n2 == 0 && b == 1) {
					Unit.eventFlags[0] = 1;
					Unit.eventFlags[1] = 1;
				}
				break;
			}
			case 11: {
				if (n2 > 0 && b == 0 && GameData.progress[0] == 8) {
					setMessage(GLoftMMN.getString(674), n3);
					Unit.dialogPortrait = 6;
					Unit.eventFlags[11] = 1;
					Unit.savedFlags[11] = 1;
				}
				break;
			}
			case 13: {
				if (n2 == 1 && b == 0) {
					Unit.eventTimes[4] = GameData.gameTime + 1440000L;
					queueMessageById(394);
					queueMessageById(901);
					GameCanvas.pendingState = 25;
					GameData.progress[31] = 1;
				}
				break;
			}
		}
		// Values are stored as bytes, so n2 must fit in -128..127.
		GameData.progress[n] = (byte)n2;
	}

	/**
	 * Sound and quest side effects run before the flag value is written.
	 */
	static void setFlag(final int n, final int n2) {
		switch (n) {
			case 0: {
				// Pending screens 0, 9, 17 and 30 skip the sound change.
				if (GameCanvas.pendingIndex != 0 && GameCanvas.pendingIndex != 9 && GameCanvas.pendingIndex != 17 && GameCanvas.pendingIndex != 30) {
					if (n2 == 1) {
						GLoftMMN.stopSounds();
						GLoftMMN.playSound(4);
					}
					else if (n2 == 0 && GLoftMMN.isSoundPlaying(0, 4)) {
						GLoftMMN.stopSound(0);
					}
					break;
				}
				break;
			}
			case 2: {
				if (n2 == 1) {
					queueMessageById(736);
				}
				break;
			}
			case 5: {
				if (n2 == 1) {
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
				if (n2 == 1) {
					queueMessageById(918);
				}
				break;
			}
		}
		GameData.scratch[n] = (byte)n2;
	}

	/**
	 * 根据选项栈处理对话选择结果
	 */
	static void checkMoveEvents(final Unit unit) {
		final Unit unit2 = GameCanvas.units[0];
		final byte b = GameCanvas.selectionStack[GameCanvas.selectionDepth - 2];
		final byte b2 = GameCanvas.selectionStack[GameCanvas.selectionDepth - 1];
		final byte b3 = GameCanvas.selectionStack[GameCanvas.selectionDepth];
		final int tileFlags = BattleView.tileFlags(unit.state[13]);
		if (b == 1 && b2 == 1 && b3 == 0 && GameCanvas.lastSelectKey > 0) {
			unit.addStat(26, 30);
			Unit.storyAdvanced = true;
			if (tileFlags == 3 || tileFlags == 14 || tileFlags == 9 || tileFlags == 15 || tileFlags == 10 || tileFlags == 16) {
				if (GameData.progress[4] == 3) {
					setStateVar(4, 4);
				}
			}
		}
		if (b == 1 && b2 == 0 && b3 == 0) {
			if (GameCanvas.lastSelectKey > 0 && GameData.progress[4] == 4 && GameData.scratch[0] == 1) {
				if (tileFlags == 3 || tileFlags == 14 || tileFlags == 9 || tileFlags == 15 || tileFlags == 10 || tileFlags == 16) {
					setStateVar(4, 5);
					Unit.storyAdvanced = true;
				}
			}
			Unit.storyAdvanced = true;
		}
		if (b == 2 && b2 == 2 && b3 == -1 && GameCanvas.lastSelectKey > 0) {
			if (tileFlags == 3 || tileFlags == 14 || tileFlags == 9 || tileFlags == 15 || tileFlags == 10 || tileFlags == 16) {
				if (GameData.progress[4] == 9) {
					setStateVar(4, 11);
					setStateVar(0, 22);
					Unit.eventTimes[3] = GameData.gameTime + 7000L;
					setStateVar(11, 0);
				}
			}
			queueMessageById(749);
			Unit.storyAdvanced = true;
		}
		if (b == 2 && b2 == 3 && b3 == -1 && unit.stats[42] > 0) {
			if (tileFlags == 3 || tileFlags == 14 || tileFlags == 9 || tileFlags == 15 || tileFlags == 10 || tileFlags == 16) {
				if (GameData.progress[4] == 9) {
					setStateVar(4, 12);
					queueMessageById(652);
					GameCanvas.pendingState = 0;
					Unit.dialogPortrait = 5;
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
			unit2.addStat(38, 1);
		}
		if (b == 1 && b2 == 1 && GameCanvas.lastSelectKey > 0) {
			if (evalCondition(236, unit, false)) {
				unit.addStat(39, -unit.stats[39]);
			}
		}
		else if (b >= 0 && evalCondition(236, unit, false) && GameData.progress[13] == 0) {
			queueMessageById(737);
		}
		if (tileFlags == 8 && b == 1 && b2 == 1 && b3 == 1 && GameCanvas.lastSelectKey > 0) {
			setFlag(4, 1);
			if (GameData.progress[0] == 24) {
				setStateVar(0, 25);
			}
			Unit.eventFlags[19] = 1;
			queueMessageById(664);
			Unit.storyAdvanced = true;
		}
		if (tileFlags == 18 && GameCanvas.lastSelectKey > 0) {
			if (b == 1 && b2 == 1 && b3 == 4) {
				unit2.addStat(35, 300);
				setFlag(10, 1);
				Unit.storyAdvanced = true;
			}
			else if (b == 1 && b2 == 1 && b3 == 3) {
				unit2.addStat(35, 500);
				setFlag(10, 1);
				Unit.storyAdvanced = true;
			}
		}
		if (b == 1 && b2 == 1 && b3 == 5 && GameCanvas.lastSelectKey > 0) {
			if (GameData.progress[12] > 0) {
				setStateVar(12, 0);
				unit.addStat(33, -1);
				queueMessageById(738);
				queueMessageById(739);
			}
		}
		if (b >= 0 && GameCanvas.lastSelectKey < 1) {
			if (evalCondition(58, unit, false)) {
				if (tileFlags == 11) {
					queueMessageById(740);
					queueMessageById(741);
					Unit.storyAdvanced = true;
				}
			}
		}
	}

	static void setTooltip(final String milestoneKey, final byte milestoneLevel) {
		Unit.milestoneKey = milestoneKey;
		Unit.milestoneLevel = milestoneLevel;
	}

	static void applyChoice(final int n, final boolean pendingPopup) {
		final Unit unit = GameCanvas.units[0];
		switch (n) {
			case 1: {
				if (pendingPopup) {
					if (unit.stats[35] >= 10) {
						setStateVar(12, 1);
						unit.addStat(35, -10);
						queueMessageById(750);
						setFlag(10, 1);
					}
					else {
						queueMessageById(434);
					}
					Unit.storyAdvanced = true;
				}
				break;
			}
			case 2: {
				if (pendingPopup) {
					setFlag(9, 1);
					queueMessageById(706);
					Unit.storyAdvanced = true;
				}
				break;
			}
			case 3: {
				if (pendingPopup) {
					setFlag(9, 1);
					queueMessageById(763);
					queueMessageById(764);
					Unit.storyAdvanced = true;
				}
				break;
			}
		}
	}

	/**
	 * 首次达成时设置相关成就标志
	 */
	static void grantMilestone(final int n) {
		if (!Unit.eventSeen[n]) {
			return;
		}
		Unit.eventSeen[n] = false;
		switch (n) {
			case 4: {
				Unit.eventFlags[6] = 1;
				Unit.savedFlags[6] = 1;
				if (Unit.eventFlags[7] == 0) {
					queueMessageById(751);
				}
				break;
			}
			case 6: {
				Unit.eventFlags[9] = 1;
				break;
			}
			case 7: {
				Unit.eventFlags[16] = 1;
				Unit.eventFlags[32] = 1;
				Unit.savedFlags[32] = 1;
				Unit.eventFlags[33] = 1;
				Unit.savedFlags[33] = 1;
				break;
			}
			case 11: {
				Unit.eventFlags[30] = 1;
				Unit.savedFlags[30] = 1;
				queueMessageById(765);
				break;
			}
			case 12: {
				Unit.eventFlags[18] = 1;
				Unit.savedFlags[18] = 1;
				Unit.eventFlags[13] = 1;
				Unit.eventFlags[7] = 1;
				Unit.savedFlags[7] = 1;
				Unit.eventFlags[14] = 1;
				Unit.savedFlags[26] = 1;
				Unit.eventFlags[26] = 1;
				break;
			}
			case 18: {
				Unit.savedFlags[29] = 1;
				break;
			}
			case 20: {
				Unit.eventFlags[22] = 1;
				Unit.savedFlags[22] = 1;
				Unit.eventFlags[37] = 1;
				Unit.savedFlags[37] = 1;
				break;
			}
			case 22: {
				Unit.eventFlags[34] = 1;
				Unit.savedFlags[34] = 1;
				Unit.eventFlags[23] = 1;
				Unit.savedFlags[23] = 1;
				Unit.eventFlags[22] = 1;
				Unit.savedFlags[22] = 1;
				break;
			}
			case 24: {
				Unit.eventFlags[27] = 1;
				break;
			}
			case 30: {
				Unit.eventFlags[28] = 1;
				Unit.savedFlags[28] = 1;
				break;
			}
			case 34: {
				Unit.eventFlags[35] = 1;
				Unit.savedFlags[35] = 1;
				break;
			}
		}
	}

	static void queueOnceMessages(final int n) {
		if (n == 30) {
			queueMessageById(742);
		}
		if (n == 30) {
			queueMessageById(743);
		}
	}

	static void checkTutorialStep() {
		if (GameData.progress[4] == 2 && GameData.progress[0] < 11 && GameData.progress[14] == 1) {
			setStateVar(0, 11);
			Unit.dialogPortrait = 5;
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
		if (GameData.progress[0] >= 30) {
			if (GameData.bonusB >= 2000 && GameData.progress[0] == 44) {
				queueMessage(GLoftMMN.getString(766));
				setStateVar(0, 45);
				return;
			}
			queueMessage(GLoftMMN.getString(919) + "$ " + GameData.bonusB + " !");
		}
	}

	static boolean canAccess(final int n) {
		if (n == 18) {
			if (GameData.progress[1] < 2) {
				queueMessageById(504);
				return false;
			}
		}
		else if (n == 57) {
			if (GameData.scratch[9] == 0 || GameData.scratch[9] == 2) {
				queueMessageById(745);
				return false;
			}
		}
		else if (n == 63) {
			if (GameData.scratch[9] == 0 || GameData.scratch[9] == 2) {
				queueMessageById(767);
				return false;
			}
		}
		else if (n == 60 && (GameData.scratch[9] == 0 || GameData.scratch[9] == 2)) {
			queueMessageById(768);
			return false;
		}
		return true;
	}

	static void drawPlayerSprite(final Graphics graphics) {
		graphics.setClip(0, 20, 176, 176);
		final Unit unit = GameCanvas.units[0];
		if (Unit.cursorSprite == null) {
			Unit.cursorSprite = new Sprite(GameCanvas.spritesB[1], 0, 0, null);
			Unit.markerSprite = new Sprite(GameCanvas.spritesB[1], 0, 0, null);
			Unit.cursorSprite.animIndex = -1;
		}
		final byte[] slotTable = unit.statusEffects;
		int n = -1;
		int n2 = 0;
		// This picks the highest of 8 slots, each 5 bytes, whose first byte is positive.
		for (int i = 7; i >= 0; --i) {
			n2 = i * 5;
			if (slotTable[n2 + 0] > 0) {
				n = i;
				break;
			}
		}
		if (n != -1) {
			// The slot label is queued only when no other message or event is waiting.
			if (GameData.messages.size() <= 0 && Unit.queue.size() == 0) {
				BattleView.queueMessage(GLoftMMN.getString(slotTable[n2 + 4] + 798), 0);
				Unit.selectedSlotValue = slotTable[n2 + 1];
			}
			final int n3 = n * 5;
			// The animation starts only after lastTick reaches 1500. Below that, both sprites are
			// reset so the animation restarts.
			if (Unit.idleTime >= 1500L) {
				if (Unit.cursorSprite.animIndex == -1) {
					Unit.cursorSprite.setAnim(27);
				}
				else if (Unit.cursorSprite.animIndex == 27 && Unit.cursorSprite.isFinished()) {
					Unit.cursorSprite.setAnim(28);
				}
				Unit.cursorSprite.x = GameCanvas.actors[0].x + 1792;
				Unit.cursorSprite.y = GameCanvas.actors[0].y - 11776 + 2048;
				Unit.cursorSprite.draw(graphics);
				boolean b = false;
				if (Unit.cursorSprite.animIndex == 28 && Unit.cursorSprite.isFinished()) {
					b = true;
				}
				if (!b) {
					Unit.cursorSprite.advance();
				}
				if (Unit.cursorSprite.animIndex == 28) {
					final int[] point = Unit.cursorSprite.getPoint();
					Unit.markerSprite.x = point[0];
					Unit.markerSprite.y = point[1];
					Unit.markerSprite.setAnim(slotTable[n3 + 1]);
					Unit.markerSprite.draw(graphics);
					Unit.markerSprite.advance();
				}
			}
			else {
				Unit.cursorSprite.animIndex = -1;
				Unit.markerSprite.animIndex = -1;
			}
		}
	}

	/**
	 * The script offset table starts at byte 2 and has one little-endian 16-bit offset per
	 * condition id.
	 */
	private static int readPackedShort(final int n) {
		return (Unit.opTable[2 + n * 2 + 0] & 0xFF) | ((Unit.opTable[2 + n * 2 + 1] & 0xFF) << 8);
	}

	static void loadScriptTable() {
		Unit.opTable = GLoftMMN.readEntry(4);
	}

	/**
	 * An operand byte encodes its source in the low 2 bits. 0 means stats[n>>2] of the given unit,
	 * 1 means the player's stats, and 3 means flags (when bit 2 is 0) or stateVars (when bit 2 is
	 * 1), indexed by n>>3. Source 2 yields 0. For example, 13 reads player stats[3], and 31 reads
	 * stateVars[3].
	 */
	private static int resolveOperand(final int n, final Unit unit) {
		final Unit unit2 = GameCanvas.units[0];
		final int n2 = n & 0x3;
		final int n3 = n >> 2;
		if (n2 == 0) {
			return unit.stats[n3];
		}
		if (n2 == 1) {
			return unit2.stats[n3];
		}
		if (n2 == 3) {
			final int n4 = n >> 3;
			if (((n & 0x4) >> 2) == 0) {
				return GameData.scratch[n4];
			}
			return GameData.progress[n4];
		}
		else {
			return 0;
		}
	}

	/**
	 * 获取条件判断结果
	 */
	static boolean evalCondition(final int n, final Unit unit, final boolean b) {
		if (b) {
			for (int i = 0; i < 16; ++i) {
				Unit.statHistory[i] = -1;
			}
			Unit.selectedCount = 0;
		}
		final boolean evalConditionEx = evalConditionEx(n, unit, b, false);
		return evalConditionEx;
	}

	private static boolean evalConditionEx(final int n, final Unit unit, final boolean b, final boolean b2) {
		final int readPackedShort = readPackedShort(n);
		boolean b3 = false;
		// The header byte holds the combine mode in bits 0-1 (0 keeps the last term, 1 is AND, 2
		// is OR) and the term count in bits 3 and up, where 0 means 1. A 16-bit result id follows,
		// with 65535 meaning none.
		final int n2 = Unit.opTable[readPackedShort + 0] & 0xFF;
		final int n3 = n2 & 0x3;
		int n4 = n2 >> 3;
		if (n4 == 0) {
			n4 = 1;
		}
		final int n5 = (Unit.opTable[readPackedShort + 1 + 0] & 0xFF) | ((Unit.opTable[readPackedShort + 1 + 1] & 0xFF) << 8);
		int n6 = readPackedShort + 3;
		boolean b4 = false;
		// For AND, the accumulator starts true. For OR and "last", it starts false.
		if (n3 == 1) {
			b4 = true;
		}
		for (int i = 0; i < n4; ++i) {
			final int n7 = Unit.opTable[n6++] & 0xFF;
			switch (n7) {
				case 0: {
					final int n8 = Unit.opTable[n6++] & 0xFF;
					final byte b5 = Unit.opTable[n6++];
					final byte b6 = Unit.opTable[n6++];
					final int resolveOperand = resolveOperand(n8, unit);
					// Opcode 0 checks an inclusive range whose bounds are signed bytes.
					if (resolveOperand >= b5 && resolveOperand <= b6) {
						b3 = true;
						break;
					}
					b3 = false;
					break;
				}
				case 7: {
					final int n9 = Unit.opTable[n6++] & 0xFF;
					// Opcode 7 evaluates a nested condition. A first byte of 1 negates its result.
					b3 = evalConditionEx((Unit.opTable[n6++] & 0xFF) | ((Unit.opTable[n6++] & 0xFF) << 8), unit, b, n9 == 1);
					break;
				}
				case 8: {
					b3 = (GameData.spawnMode == 0);
					break;
				}
				case 9: {
					b3 = (GameData.spawnMode == 1);
					break;
				}
				case 10: {
					b3 = false;
					// With a null unit, the skill id byte is not consumed, so the following terms
					// are read from the wrong position.
					if (unit != null) {
						final int n10 = Unit.opTable[n6++] & 0xFF;
						for (int j = 0; j < unit.skillIds.length; ++j) {
							if (unit.skillIds[j] == n10) {
								b3 = true;
								break;
							}
						}
						break;
					}
					break;
				}
				default: {
					final int n11 = resolveOperand(Unit.opTable[n6++] & 0xFF, unit);
					final int n12 = resolveOperand(Unit.opTable[n6++] & 0xFF, unit);
					if (n7 == 1) {
						b3 = (n11 > n12);
						break;
					}
					if (n7 == 2) {
						b3 = (n11 >= n12);
						break;
					}
					if (n7 == 3) {
						b3 = (n11 < n12);
						break;
					}
					if (n7 == 4) {
						b3 = (n11 <= n12);
						break;
					}
					if (n7 == 5) {
						b3 = (n11 != n12);
						break;
					}
					if (n7 == 6) {
						b3 = (n11 == n12);
						break;
					}
					break;
				}
			}
			if (n3 == 0) {
				b4 = b3;
			}
			else if (n3 == 1) {
				b4 = (b4 && b3);
			}
			else if (n3 == 2) {
				b4 = (b4 || b3);
			}
		}
		if (b2) {
			b4 = !b4;
		}
		if (b && b4 && n5 != 65535) {
			// selectedCount wraps as a byte, but itemCounts has 16 slots, so at most 16 results
			// can be collected.
			Unit.statHistory[Unit.selectedCount & 0xFF] = (short)n5;
			++Unit.selectedCount;
		}
		return b4;
	}

	/**
	 * 读取表中第 n 项的偏移
	 */
	static int readAsEntry(final int n) {
		return (Unit.actionTable[1 + n * 2 + 0] & 0xFF) | ((Unit.actionTable[1 + n * 2 + 1] & 0xFF) << 8);
	}

	/**
	 * This skips n2 records, each a 10-byte header followed by a stat block whose length
	 * applyStats returns.
	 */
	static int skipEntries(int n, final int n2) {
		n = readAsEntry(n) + 1;
		for (int i = 0; i < n2; ++i) {
			n = BattleView.applyStats(null, Unit.actionTable, n + 10, true, false);
		}
		return n;
	}

	private static int readAtEntry(int n) {
		return (Unit.colSprites[1 + n * 2 + 0] & 0xFF) | ((Unit.colSprites[1 + n * 2 + 1] & 0xFF) << 8);
	}

	static void loadEventTables() {
		Unit.actionTable = GLoftMMN.readEntry(5);
		Unit.colSprites = GLoftMMN.readEntry(6);
	}

	private static boolean isNormalMap() {
		return (GameCanvas.phase == 0 || GameCanvas.phase == 1 || GameCanvas.phase == 19 || GameCanvas.phase == 6);
	}

	static boolean isOutdoorMap() {
		return (GameCanvas.phase == 0 || GameCanvas.phase == 1 || GameCanvas.phase == 2 || GameCanvas.phase == 5 || GameCanvas.phase == 19 || GameCanvas.phase == 6 || GameCanvas.phase == 7 || GameCanvas.phase == 11 || GameCanvas.phase == 12);
	}

	static void updateNpcMovement() {
		if (!isNormalMap()) {
			return;
		}
		for (int i = 1; i < GameCanvas.units.length; ++i) {
			final Unit unit = GameCanvas.units[i];
			if (unit != null && unit.visible) {
				if (unit.state[13] >= 0) {
					final int tileFlags = BattleView.tileFlags(unit.state[13]);
					if (tileFlags == 22 && unit.state[2] == 87) {
						continue;
					}
				}
				int n2;
				int n3;
				// Each movement rule has a radius byte, a level byte, a 16-bit condition id, and
				// then a count of 3-byte sub-rules (condition id and target action). The first
				// sub-rule whose condition passes applies and ends the scan.
				for (n2 = 0; n2 < (Unit.colSprites[0] & 0xFF); ++n2) {
					int readAtEntry = readAtEntry(n2);
					n3 = 0;
					final int n4 = GameData.rateTable[1 + unit.state[2] * 5 + 1] & 0x7;
					// A unit that is already reacting (state[3] == 1) ignores the level gate.
					if (unit.state[3] == 1 || Unit.colSprites[readAtEntry + 1] >= n4) {
						final int n5 = Unit.colSprites[readAtEntry + 0] & 0xFF;
						if (n5 == 255) {
							n3 = 1;
						}
						else {
							// The radius is converted to fixed-point 8.8 and squared. For example,
							// radius 20 gives 512 and then 512*512>>8 = 1024. A radius of 255
							// means there is no distance limit.
							final int n6 = (n5 << 8) / 10;
							final int n7 = n6 * n6 >> 8;
							n3 = ((unit.tag <= n7) ? 1 : 0);
						}
					}
					if (n3 != 0) {
						final int n8 = (Unit.colSprites[readAtEntry + 2] & 0xFF) | ((Unit.colSprites[readAtEntry + 3] & 0xFF) << 8);
						if (evalCondition(n8, unit, false)) {
							final int n9 = Unit.colSprites[readAtEntry + 4] & 0xFF;
							readAtEntry += 5;
							int j = 0;
							while (j < n9) {
								final int n10 = (Unit.colSprites[readAtEntry + 0] & 0xFF) | ((Unit.colSprites[readAtEntry + 1] & 0xFF) << 8);
								if (!evalCondition(n10, unit, false)) {
									readAtEntry += 3;
									++j;
									continue;
								}
								final byte b = unit.state[2];
								final byte b2 = Unit.colSprites[readAtEntry + 2];
								final Sprite sprite = GameCanvas.actors[0];
								final Sprite sprite2 = GameCanvas.actors[unit.state[5]];
								if (b2 != b) {
									unit.state[3] = 1;
									// The original action and facing are saved only on the first
									// override, so they can be restored later.
									if (unit.state[4] == -1) {
										unit.state[4] = b;
										unit.state[7] = (byte)sprite2.flip;
									}
									unit.setAnimation(b2, -1, -1);
								}
								if (sprite.x > sprite2.x) {
									sprite2.flip = 0;
								}
								else {
									sprite2.flip = 1;
								}
								break;
							}
							// j != n9 means a sub-rule fired, so the remaining rules are skipped.
							if (j != n9) {
								break;
							}
						}
					}
				}
				// No rule matched, so a reacting unit returns to its saved action and facing.
				if (n2 == (Unit.colSprites[0] & 0xFF) && unit.state[3] == 1) {
					if (unit.state[7] != -1) {
						GameCanvas.actors[unit.state[5]].flip = unit.state[7];
						unit.state[7] = -1;
					}
					unit.setAnimation(unit.state[4], -1, -1);
					unit.state[4] = -1;
					unit.state[3] = 0;
					n3 = (unit.state[6] & 0xFF);
					BattleView.pairUnits(n3);
				}
			}
		}
	}

	static void drawFramedRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
		graphics.setColor(n5);
		graphics.fillRect(n, n2, n3, n4);
		graphics.setColor(n6);
		graphics.fillRect(n, n2, n3, 1);
		graphics.fillRect(n, n2 + n4 - 1, n3, 1);
		graphics.fillRect(n, n2, 1, n4);
		graphics.fillRect(n + n3 - 1, n2, 1, n4);
		graphics.setColor(n7);
		// The last two fills draw a 2-pixel drop shadow below and to the right.
		graphics.fillRect(n + 2, n2 + n4, n3, 2);
		graphics.fillRect(n + n3, n2 + 2, 2, n4);
	}

	static void drawGauge(final Graphics graphics, final Unit unit, final int n, final int n2) {
		graphics.setClip(0, 20, 176, 176);
		int n3 = 65;
		if (unit.stats[39] < 0) {
			n3 = 63;
		}
		else if (unit.stats[42] > 0) {
			n3 = 67;
		}
		final int n4 = unit.stats[39];
		final int findRangeValue = findRangeValue(39, 0);
		final int findRangeValue2 = findRangeValue(39, 10);
		final int findRangeValue3 = findRangeValue(39, n4);
		// The gauge has 5 cells, 11 pixels apart. Empty cells are drawn first and filled cells on
		// top.
		for (int i = 0; i < 5; ++i) {
			GameCanvas.spritesB[1].paintAFrame(graphics, n3, 0, n + 11 * i, n2, 0, 0, 0);
		}
		if (n4 < 0) {
			final int n5 = 0;
			final int n6 = 0;
			final int n7 = n;
			// A negative value is drawn as a clipped bar: 11 + 43*|n4|/100 pixels. For example,
			// -50 gives 32 pixels.
			int j = 11 + 43 * (Math.abs(n4) - 0) / 100;
			graphics.setClip(n7, 20, j, 176);
			for (j = 0; j < 5; ++j) {
				GameCanvas.spritesB[1].paintAFrame(graphics, n3 + 1, 0, n + 11 * j, n2, 0, 0, 0);
			}
		}
		else if (n4 >= 10) {
			int k = findRangeValue3 - findRangeValue2;
			if (k > 4) {
				k = 4;
			}
			int x = 0;
			for (int l = 0; l <= k; ++l) {
				x = n + 11 * l;
				GameCanvas.spritesB[1].paintAFrame(graphics, n3 + 1, 0, x, n2, 0, 0, 0);
			}
			if (k < 4) {
				final int n8 = Unit.tableOffsets[39] + 7 + (findRangeValue3 - findRangeValue + 1) * 4;
				final byte b = Unit.tableData[n8 + 2];
				final byte b2 = Unit.tableData[n8 + 3];
				x += 11;
				// The partial cell width scales the progress within the current range onto 30/4
				// pixels. For example, b=10, b2=20, n4=15 gives 30*5/40 = 3.
				int n9 = 30 * (n4 - b) / (4 * (b2 - b));
				if (n9 < 0) {
					n9 = 0;
				}
				graphics.setClip(x, 20, n9, 176);
				GameCanvas.spritesB[1].paintAFrame(graphics, n3 + 1, 0, x, n2, 0, 0, 0);
			}
		}
	}

	static void drawDialog(final Graphics graphics, final boolean b, final int n, final boolean b2) {
		graphics.setClip(0, 20, 176, 176);
		// The dialog is shifted down by n while the player is high on screen, and the shift is
		// undone at the end.
		final boolean b3 = GameCanvas.actors[0].y >> 8 < 165 && GameData.progress[0] >= 1;
		if (b3) {
			graphics.translate(0, n);
		}
		if (!b) {
			drawFramedRect(graphics, 2, 21, 27, 27, 4891536, 0, 0);
			drawFramedRect(graphics, 28, 35, 145, 13, 3635849, 0, 0);
			final Unit unit = GameCanvas.units[GameData.targetUnit];
			final byte actorIndex = unit.state[5];
			GameCanvas.actors[actorIndex].frames.currentPalette = unit.state[15];
			GameCanvas.actors[actorIndex].frames.paintAFrame(graphics, 66, 0, 15, 34, 0, 0, 0);
			String s = GLoftMMN.getString(unit.stats[1]);
			graphics.setClip(32, 35, 83, 13);
			int x = 32;
			if (b2 && Unit.bubbleTime >= 1000L) {
				unit.updateTitles();
				final String l = GLoftMMN.getString(836);
				s = s + l + Unit.titleText + l + GLoftMMN.getString(837) + " " + Unit.skillText + l;
				GameCanvas.fontSprite.measureText(s);
				// The name scrolls at 32 pixels per second after a 1 second pause. It wraps over
				// the text width plus the 83-pixel window.
				x = x - (int)((Unit.bubbleTime - 1000L) * 32L) / 1000 % (FrameSet.textWidth + 83) + 83;
			}
			GameCanvas.fontSprite.drawText(graphics, s, x, 35, 20, 0);
			drawGauge(graphics, unit, 116, 37);
			Unit.bubbleTime += GameCanvas.frameDelta;
		}
		else if (Unit.bannerText != null) {
			drawFramedRect(graphics, 2, 47, 171, 59, 16777215, 0, 0);
			if (GameCanvas.nextPhase == -1) {
				GameCanvas.fontSprite.beginReveal(graphics, 2, 47, 171, 59, 20, GameCanvas.phaseTicks - 20);
			}
			else {
				graphics.setClip(2, 47, 171, 50);
			}
			Unit.pendingCount = drawCenteredText(graphics, Unit.bannerText, Unit.pendingCount, 49);
			GameCanvas.fontSprite.endReveal();
			graphics.setClip(0, 0, 176, 220);
			if (GameCanvas.phaseTicks >= 4 && (GameCanvas.phaseTicks - 4) % 4 < 2) {
				GameCanvas.uiActors[7].frames.paintAFrame(graphics, 31, 0, 167, 102, 0, 0, 0);
			}
		}
		if (b3) {
			graphics.translate(0, -n);
		}
	}

	static void drawMessageBox(final Graphics graphics) {
		graphics.setClip(0, 20, 176, 176);
		// The text below is revealed from phaseTicks, which the journal (state 16) and the shops
		// (state 18) do not advance; while their box is up it is advanced here.
		if (GameCanvas.gameState == 16 || GameCanvas.gameState == 18) {
			++GameCanvas.phaseTicks;
		}
		if (Unit.queue.size() > 0) {
			String s = (String)Unit.queue.elementAt(0);
			String s2;
			int n;
			int n2;
			// Message prefixes: '#' is a warning box with a sound, '!' switches to phase 8, '%' is
			// a reward text, and '~' is a speech bubble from the active unit. Any other text is a
			// plain box.
			if (s.charAt(0) == '#') {
				Unit.storyAdvanced = true;
				if (GameCanvas.phaseTicks == 0) {
					GLoftMMN.playSound(2);
					System.out.println("Warning played.");
				}
				s2 = GLoftMMN.getString(841);
				s = s.substring(1, s.length());
				n = 16711680;
				n2 = 0;
			}
			else {
				if (s.charAt(0) == '!') {
					GameCanvas.nextPhase = 8;
					return;
				}
				if (s.charAt(0) == '%') {
					if (GameData.targetUnit <= 0) {
						GameCanvas.nextPhase = 8;
						return;
					}
					final Unit unit = GameCanvas.units[GameData.targetUnit];
					final int n3 = unit.stats[41];
					int n4 = 0;
					// rangeTable rows are 4 ints: lo, hi, money reward, kind of random change. The
					// first row whose lo..hi holds stat 41 is used.
					while (n4 < GameCanvas.rangeTable.length && (n3 < GameCanvas.rangeTable[n4 + 0] || n3 > GameCanvas.rangeTable[n4 + 1])) {
						n4 += 4;
					}
					String expConfirmText = s + GLoftMMN.getString(unit.stats[1]) + GLoftMMN.getString(885);
					GameCanvas.nextPhase = 8;
					if (GameCanvas.rangeTable[n4 + 2] > 0) {
						expConfirmText = expConfirmText + Integer.toString(GameCanvas.rangeTable[n4 + 2]) + " $";
						GameCanvas.units[0].addStat(35, GameCanvas.rangeTable[n4 + 2]);
					}
					else {
						final int n6 = GameCanvas.rangeTable[n4 + 3];
						final Unit unit2 = GameCanvas.units[0];
						final int n7 = unit2.stats[0];
						int n8 = 0;
						if (n6 == 1) {
							final int n9 = unit2.stats[6];
							final int n10 = GameCanvas.levelData[n7].length / 3;
							int n11;
							do {
								n11 = GLoftMMN.randomExcept(0, n10, n9);
							} while (++n8 < 32 && getCell(n11, -1) != -1);
							Unit.rewardType = (byte)((unit2.stats[6] + 1) * -1);
							Unit.rewardValue = (byte)unit2.stats[7];
							unit2.stats[6] = n11;
							unit2.stats[7] += GLoftMMN.randomInt(1, 255);
							unit2.stats[7] %= GameCanvas.spriteGrid[n7][2].paletteCount;
							expConfirmText += GLoftMMN.getString(882);
							setCell(n11, -1, (byte)unit2.stats[7]);
						}
						else if (n6 == 2) {
							final int n12 = unit2.stats[8];
							final int n13 = GameCanvas.spriteGrid[n7][4].moduleCount / GameCanvas.tileCells[n7][4];
							int n14;
							do {
								n14 = GLoftMMN.randomExcept(0, n13, n12);
							} while (++n8 < 32 && getCell(-1, n14) != -1);
							Unit.rewardType = (byte)(unit2.stats[8] + 1);
							Unit.rewardValue = (byte)unit2.stats[9];
							unit2.stats[8] = n14;
							unit2.stats[9] += GLoftMMN.randomInt(1, 255);
							unit2.stats[9] %= GameCanvas.spriteGrid[n7][4].paletteCount;
							expConfirmText += GLoftMMN.getString(882);
							setCell(-1, n14, (byte)unit2.stats[9]);
						}
						GameCanvas.subState = 0;
						GameCanvas.nextPhase = 68;
					}
					// The message is replaced in place, so the reward text shows on the next draw
					// without being applied again.
					Unit.queue.setElementAt(expConfirmText, 0);
					return;
				}
				else if (s.charAt(0) == '~') {
					Unit unit3 = null;
					final int activeIndex = GameData.targetUnit;
					if (GameData.targetUnit == -1) {
						for (int i = 1; i < GameCanvas.units.length; ++i) {
							if (GameCanvas.units[i] != null && (GameCanvas.units[i].dialogScript != null || GameCanvas.units[i].stats[43] >= 0) && GameCanvas.units[i].state[20] == 1) {
								unit3 = GameCanvas.units[i];
								GameData.targetUnit = i;
								break;
							}
						}
					}
					else {
						unit3 = GameCanvas.units[GameData.targetUnit];
					}
					if (unit3 == null) {
						GameCanvas.subState = 255;
						return;
					}
					graphics.setClip(0, 0, 176, 220);
					drawDialog(graphics, false, 76, false);
					Unit.bannerText = wrapText(s.substring(1, s.length()), 153);
					drawDialog(graphics, true, 76, false);
					// activeIndex may have been set while searching above, and it is restored
					// here.
					GameData.targetUnit = activeIndex;
					return;
				}
				s2 = GLoftMMN.getString(842);
				n = 0;
				n2 = 11632793;
			}
			drawFramedRect(graphics, 2, 79, 168, 14, n2, n, n);
			GameCanvas.fontSprite.drawText(graphics, s2, 88, 79, 17, 0);
			drawFramedRect(graphics, 2, 91, 168, 61, -1, n, n);
			final String wrapText = wrapText(s, 153);
			if (GameCanvas.nextPhase == -1) {
				GameCanvas.fontSprite.beginReveal(graphics, 2, 91, 168, 61, 20, GameCanvas.phaseTicks - 20);
			}
			else {
				graphics.setClip(2, 91, 168, 52);
			}
			Unit.pendingCount = drawCenteredText(graphics, wrapText, Unit.pendingCount, 93);
			GameCanvas.fontSprite.endReveal();
			graphics.setClip(0, 0, 176, 220);
			if (GameCanvas.phaseTicks >= 4 && (GameCanvas.phaseTicks - 4) % 4 < 2) {
				GameCanvas.uiActors[7].frames.paintAFrame(graphics, 31, 0, 164, 148, 0, 0, 0);
			}
		}
	}

	/**
	 * n is the progress at two steps per character: once it is full the text is drawn whole,
	 * else as far as the reveal has come. Returns the progress shown.
	 */
	private static int drawCenteredText(final Graphics graphics, final String s, final int n, final int n2) {
		if (n >= s.length() << 1) {
			GameCanvas.fontSprite.endReveal();
		}
		GameCanvas.fontSprite.drawText(graphics, s, 85, n2, 17, 1);
		return GameCanvas.fontSprite.revealed(s.length()) << 1;
	}

	/**
	 * This grows a substring until it reaches the width n, then backs up to the last space or
	 * newline and breaks there. lineCount ends as the number of lines. The input must not be
	 * empty.
	 */
	static String wrapText(final String s, final int n) {
		int n2 = 0;
		int i = 1;
		String s2 = "";
		GameLogic.lineCount = 1;
		do {
			GameCanvas.fontSprite.measureText(s.substring(n2, i));
			if (FrameSet.textWidth >= n) {
				if (s.charAt(i) == ' ') {
					--i;
				}
				while (i >= 0 && s.charAt(i) != ' ' && s.charAt(i) != '\n') {
					--i;
				}
				s2 = s2 + s.substring(n2, i) + "\n";
				++GameLogic.lineCount;
				n2 = i + 1;
				i = n2 + 1;
			}
			else {
				++i;
			}
		} while (i < s.length());
		return s2 + s.substring(n2, s.length());
	}

	static int addPartyMember(final Unit unit) {
		final int n = unit.state[6] & 0xFF;
		// Units whose tile has a flag bypass the party size limit.
		final boolean b = BattleView.tileFlags(unit.state[13]) != -1;
		for (int i = 0; i < 25; ++i) {
			if (Unit.slots[i] == n) {
				return -2;
			}
		}
		if (!b && isPartyFull()) {
			return -3;
		}
		int n2 = -1;
		for (int j = 0; j < 25; ++j) {
			if (Unit.slots[j] < 1) {
				n2 = j;
				break;
			}
		}
		if (n2 == -1) {
			return -1;
		}
		Unit.slots[n2] = n;
		unit.recordSpawn();
		return 1;
	}

	private static boolean isPartyFull() {
		int n = 0;
		for (int i = 0; i < 25; ++i) {
			if (Unit.slots[i] > 0 && BattleView.tileFlags(GameCanvas.units[Unit.slots[i]].state[13]) == -1) {
				++n;
			}
		}
		// Only members on flag -1 tiles count toward the limit of 9.
		return n >= 9;
	}

	static boolean isInParty(final Unit unit) {
		for (int i = 0; i < 25; ++i) {
			if (Unit.slots[i] == (unit.state[6] & 0xFF)) {
				return true;
			}
		}
		return false;
	}

	static void queueMessage(final String s) {
		Unit.queue.addElement(s);
	}

	/**
	 * While b is true, this keeps the maximum value. Clearing resets it only if n was that
	 * maximum.
	 */
	static void trackValue(final boolean b, final int n) {
		if (b) {
			if (n > Unit.emoteAnim) {
				Unit.emoteAnim = n;
			}
		}
		else if (Unit.emoteAnim == n) {
			Unit.emoteAnim = -1;
		}
	}

	/**
	 * This reads min, max, count and up to 8 ids from the stream. It then returns a random number
	 * of picks between min and max, skipping ids in array, or null when the number is 0. Picked
	 * ids are marked -1.
	 */
	static byte[] pickRandomSubset(final byte[] array) {
		final byte[] array2 = new byte[8];
		int n = 0;
		int n2 = GameData.mapTable[Unit.profileIndex++] & 0xFF;
		int n3 = GameData.mapTable[Unit.profileIndex++] & 0xFF;
		final int n4 = GameData.mapTable[Unit.profileIndex++] & 0xFF;
		for (int i = 0; i < n4; ++i) {
			array2[i] = GameData.mapTable[Unit.profileIndex++];
		}
		if (array != null) {
			int n5 = n4;
			for (int j = 0; j < array.length; ++j) {
				for (int k = 0; k < n4; ++k) {
					if (array2[k] == array[j]) {
						--n5;
					}
				}
			}
			// The maximum is capped by how many ids remain after excluding those in array.
			if (n3 > n5) {
				n3 = n5;
			}
			if (n2 > n3) {
				n2 = n3;
			}
		}
		int picked;
		if ((picked = GLoftMMN.randomInt(n2, n3 + 1)) > 0) {
			final byte[] array3 = new byte[picked];
			for (int l = 0; l < array3.length; ++l) {
				array3[l] = -1;
				final boolean b = false;
				boolean b2 = false;
				while (array3[l] == -1 || b2) {
					picked = GLoftMMN.randomInt(0, n4);
					array3[l] = array2[picked];
					b2 = b;
					if (array != null) {
						for (int n6 = 0; n6 < array.length; ++n6) {
							if (array3[l] == array[n6]) {
								b2 = true;
								break;
							}
						}
					}
				}
				array2[picked] = -1;
			}
			return array3;
		}
		return null;
	}

	static boolean isPercentType(final int n) {
		switch (n) {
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

	/**
	 * Priority order: queued messages, then a pending screen, then player movement, then a pending
	 * menu. Popup and menu requests last for only one call.
	 */
	static void updateScreen(final Graphics graphics) {
		if (Unit.queue.size() > 0) {
			GameCanvas.nextPhase = 17;
			return;
		}
		else {
			if (GameCanvas.pendingState >= 0) {
				GameCanvas.nextPhase = 18;
				GameCanvas.phaseTime = 0;
				GameCanvas.pendingIndex = GameCanvas.pendingState;
				GameCanvas.pendingState = -1;
			}
			else if (GameData.targetUnit >= 0 && !Unit.storyAdvanced && !GameCanvas.exitFlag) {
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
		Unit.storyAdvanced = false;
		Unit.pendingMenu = 0;
	}

	static void resetLevelState() {
		if (GameData.selectedAction != -1) {
			final int itemSlot = BattleView.findItemSlot(BattleView.readItemByte(GameData.selectedAction, 5), -1);
			GameData.slotTimes[itemSlot] = GameData.gameTime;
		}
		GameCanvas.actors[0].setAnim(0);
		GameData.selectedAction = -1;
		BattleView.dismissMessage();
		GameCanvas.nextPhase = 0;
		GameCanvas.selectionCounts[3] = 0;
		GameWorld.refreshItemSprites();
	}
}
