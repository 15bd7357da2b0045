/*
 * Per-frame update and draw routines for a group of game screens: paged menus, character creation
 * with name typing, a shop for colours, furniture looks and room tiles, a staged loading sequence,
 * the title menu, a scrolling intro, a tip screen, a press-start screen and a sound prompt. Each
 * method is called once per frame, reads input from GameCanvas.keyStates and actionPressed, paints
 * into GameCanvas.frameGraphics, and advances by writing GameCanvas.phase, nextPhase, subState and
 * phaseTicks, which its next call reads back. Scratch values live in the shared
 * GameCanvas.screenVars array, whose slots mean different things per phase, so each phase sets the
 * slots that the next phase reads before switching to it. Sprite coordinates are in 8-bit fixed
 * point, which is why positions are written as a pixel value shifted left by 8 and bounds are
 * shifted right by 8 before use as pixels.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no fields or instances of its own; each method keeps its progress in static fields of other
 * classes, chiefly GameCanvas.phase, subState, phaseTicks and screenVars, so a value left behind
 * in one of them carries over into the next frame.
 */
public final class ScreenUpdater {

    /**
     * Runs one frame of a group of pages selected by GameCanvas.phase: 24, 26 and 27 are pages
     * flipped with keys 3 and 4, 25 is a one-time page reached only from 24, and 77 to 79 are
     * dialogs layered over page 27. Phase -1 is the exit step that pages write to leave. After the
     * switch, a shared tail repaints the top bar, clock and gold bar on page entry, draws the page
     * tab and applies any nextPhase request.
     */
    static void updateMainFlow() {
        // uiActors[7] is reused as the brush for most page graphics; its animation is switched
        // with setAnim before each draw, so its position and animation after this method are
        // whatever the last draw left.
        Sprite cursor = GameCanvas.uiActors[7];

        switch (GameCanvas.phase) {
        // Leaving: switches the screen state to 8 and sets phase to 0, a value no case of this
        // switch handles.
        case -1:
            GLoftMMN.playSound(3);
            MenuRenderer.setScreenState(8);

            GameCanvas.phase = 0;
            BattleView.drawTopBar(GameCanvas.frameGraphics, true, true);

            Unit.idleTime = 1000L;
            GameData.pendingText = null;
            GameCanvas.phaseTicks = 0;
            break;

        case 24:
            // Page 24 paints its background only on its entry frame (phaseTicks 0) or while
            // stateEntered is set; other frames draw over what is already on screen.
            if (GameCanvas.phaseTicks == 0 || GameCanvas.stateEntered) {
                cursor.x = 88 << 8;
                cursor.y = 110 << 8;
                cursor.setAnim(13);
                cursor.draw(GameCanvas.frameGraphics);
            }

            // The page stays until key 13 has a negative state or action is pressed; either one
            // leaves through phase -1.
            if (GameCanvas.keyStates[13] >= 0 && !GameCanvas.actionPressed) {
                break;
            }

            GameCanvas.phase = -1;

            // Bit 512 of messageState turns the leave into a visit to page 25: its scratch slots
            // are cleared and the bit is dropped, so the detour happens once per setting of the
            // bit.
            if ((Unit.messageState & 512) != 0) {
                GameCanvas.screenVars[2] = 0;
                GameCanvas.screenVars[3] = 0;
                GameCanvas.screenVars[4] = 0;
                GameCanvas.screenVars[0] = 0;
                GameCanvas.screenVars[1] = 0;
                GameCanvas.phase = 25;
                // phaseTicks is set to -1 because the tail adds one, so page 25 starts the next
                // frame with phaseTicks 0 and paints its background.
                GameCanvas.phaseTicks = -1;
                Unit.messageState &= ~512;
            }
            break;

        // Page 25 shows three entries. screenVars[0] is the highlighted entry (0 to 2),
        // screenVars[2] to [4] flag each entry as seen, and screenVars[1] becomes 1 once the
        // choice menu is open.
        case 25: {
                if (GameCanvas.phaseTicks == 0 || GameCanvas.stateEntered) {
                    cursor.x = 88 << 8;
                    cursor.y = 110 << 8;
                    cursor.setAnim(15);
                    cursor.draw(GameCanvas.frameGraphics);
                }

                // With the menu open, action stores the chosen row plus one as state variable 11
                // and leaves, so row 0 is stored as 1.
                if (GameCanvas.screenVars[1] == 1) {
                    MenuRenderer.updateMenuSelection(false);
                    MenuRenderer.drawMenuPanel(GameCanvas.frameGraphics, false, false);

                    if (GameCanvas.actionPressed) {
                        GameLogic.setStateVar(11, 1 + GameCanvas.menuParams[0]);
                        GameCanvas.phase = -1;
                    }
                    break;
                }

                final Sprite popupSprite = GameCanvas.uiActors[9];
                popupSprite.setAnim(17);
                popupSprite.x = 88 << 8;
                popupSprite.y = 110 << 8;
                popupSprite.draw(GameCanvas.frameGraphics);
                popupSprite.advance();

                // Marks the highlighted entry as seen; highlighting entry 2, for example, sets
                // screenVars[4].
                GameCanvas.screenVars[2 + GameCanvas.screenVars[0]] = 1;

                if (GameCanvas.actionPressed) {
                    // Action opens the choice menu only after all three entries have been seen
                    // (the flags sum to 3). Before that it writes -1 into keyStates[4], which the
                    // right-key check below then reads as a press, so action moves on to the next
                    // entry; e.g. with entries 0 and 1 seen and entry 1 highlighted, action moves
                    // to entry 2.
                    if (GameCanvas.screenVars[2] + GameCanvas.screenVars[3] + GameCanvas.screenVars[4] != 3) {
                        GameCanvas.keyStates[4] = -1;
                    } else {
                        MenuRenderer.initMenuItems(3, 0, false);
                        // The three menu rows show the text ids held in stats[1] of units 1, 2 and
                        // 3.
                        GameCanvas.menuRowTextIds[0] = GameCanvas.units[1].stats[1];
                        GameCanvas.menuRowTextIds[1] = GameCanvas.units[2].stats[1];
                        GameCanvas.menuRowTextIds[2] = GameCanvas.units[3].stats[1];
                        GameCanvas.menuParams[2] = 812;
                        GameCanvas.menuParams[3] = 813;
                        GameCanvas.menuParams[5] = 25;
                        GameCanvas.screenVars[1] = 1;
                    }
                }

                // Keys 3 and 4 move the highlight around the three entries, wrapping at both ends
                // (0 back to 2, and 2 forward to 0 through the modulo), and each move sets
                // phaseTicks to -1 so the next frame repaints the background.
                if (GameCanvas.keyStates[3] < 0) {
                    GameCanvas.phaseTicks = -1;
                    GameCanvas.screenVars[0]--;
                    if (GameCanvas.screenVars[0] < 0) {
                        GameCanvas.screenVars[0] = 2;
                    }
                }

                if (GameCanvas.keyStates[4] < 0) {
                    GameCanvas.phaseTicks = -1;
                    GameCanvas.screenVars[0]++;
                    GameCanvas.screenVars[0] %= 3;
                }
                break;
            }

        // Page 26 is a scrollable list of table entries; screenVars[0] is the scroll offset and is
        // reset to 0 on the entry frame.
        case 26: {
                GameCanvas.frameGraphics.setClip(0, 0, 176, 220);
                boolean redraw = GameCanvas.stateEntered;

                if (GameCanvas.phaseTicks == 0) {
                    redraw = true;
                    GameCanvas.screenVars[0] = 0;
                }

                // First pass counts the matching entries, second pass fills the list
                if (GameCanvas.shownStatIds == null) {
                    // The list is built only while shownStatIds is null. Entry i is kept when bit
                    // 0 of readTableValue(i, 1) is clear, for every i below the length of
                    // units[0].stats; e.g. flags 1, 0, 0, 1, 0 for i 0 to 4 give a list of {1, 2,
                    // 4}.
                    int count = 0;
                    for (int pass = 0; pass < 2; ++pass) {
                        for (int unitIndex = 0; unitIndex < GameCanvas.units[0].stats.length; ++unitIndex) {
                            final int flags = GameLogic.readTableValue(unitIndex, 1);
                            if ((flags & 0x1) != 0x1) {
                                if (pass == 1) {
                                    GameCanvas.shownStatIds[count] = unitIndex;
                                }
                                ++count;
                            }
                        }
                        if (pass == 0) {
                            GameCanvas.shownStatIds = new int[count];
                            count = 0;
                        }
                    }
                }

                // Keys 1 and 2 scroll two entries at a time. The offset is held between 0 and
                // length minus 4; e.g. with 12 entries the largest offset is 8, so 6 plus 2 gives
                // 8 and 8 plus 2 is clamped back to 8.
                if (GameCanvas.keyStates[1] < 0) {
                    redraw = true;
                    GameCanvas.screenVars[0] -= 2;
                    if (GameCanvas.screenVars[0] < 0) {
                        GameCanvas.screenVars[0] = 0;
                    }
                }

                if (GameCanvas.keyStates[2] < 0) {
                    redraw = true;
                    GameCanvas.screenVars[0] += 2;
                    if (GameCanvas.screenVars[0] >= GameCanvas.shownStatIds.length - 1 - 3) {
                        GameCanvas.screenVars[0] = GameCanvas.shownStatIds.length - 1 - 3;
                    }
                }

                // The background is repainted only on entry or after a scroll; the list animation
                // on uiActors[9] is drawn and stepped every frame.
                if (redraw) {
                    cursor.x = 88 << 8;
                    cursor.y = 110 << 8;
                    cursor.setAnim(18);
                    cursor.draw(GameCanvas.frameGraphics);
                }

                final Sprite popupSprite = GameCanvas.uiActors[9];
                popupSprite.setAnim(19);
                popupSprite.x = 88 << 8;
                popupSprite.y = 110 << 8;
                popupSprite.draw(GameCanvas.frameGraphics);
                popupSprite.advance();

                // Key 13 or key 6 leaves the page.
                if (GameCanvas.keyStates[13] < 0 || GameCanvas.keyStates[6] < 0) {
                    GameCanvas.phase = -1;
                }
                break;
            }

        // Page 27 lists party members. screenVars[1] is the partySlots index of the highlighted
        // unit, screenVars[2] its position among listed units, screenVars[4] the partySlots index
        // highlighted before the last move (-1 asks for every row to be repainted) and
        // screenVars[3] a chosen place index. menuParams[1] above 0 means the place menu is open,
        // below 0 that a confirm box is open.
        case 27: {
                Unit unit = null;
                // unit stays null when no slot is highlighted or the slot holds a negative id; the
                // menu and confirm branches below read unit.stats.
                final int slot = GameCanvas.screenVars[1];
                int unitId = -1;

                if (slot >= 0) {
                    unitId = Unit.partySlots[slot];
                }
                if (unitId >= 0) {
                    unit = GameCanvas.units[unitId];
                }

                // Entry frame: paints the background and counts listable units but draws no rows;
                // rows are drawn from the next frame on.
                if (GameCanvas.phaseTicks == 0 || GameCanvas.stateEntered) {
                    cursor.x = 88 << 8;
                    cursor.y = 110 << 8;
                    cursor.setAnim(20);
                    cursor.draw(GameCanvas.frameGraphics);

                    // The highlight and the menu count are reset only when stateEntered is clear.
                    // The dialogs of phases 77 to 79 come back with stateEntered set, which keeps
                    // the highlight on the unit they were about.
                    if (!GameCanvas.stateEntered) {
                        GameCanvas.screenVars[2] = 0;
                        GameCanvas.menuParams[1] = 0;
                    }

                    int displayedUnitCount = 0;
                    // Listing stops at the first partySlots value below 1, so the roster is read
                    // as a run of filled slots from index 0. Only units whose profileKind of
                    // state[13] is -1 are listed, and the drawing loop below applies the same
                    // filter.
                    for (int rosterIndex = 0; rosterIndex < Unit.partySlots.length && Unit.partySlots[rosterIndex] >= 1; ++rosterIndex) {
                        final Unit rosterUnit = GameCanvas.units[Unit.partySlots[rosterIndex]];
                        final int flags = BattleView.profileKind(rosterUnit.state[13]);
                        if (flags == -1) {
                            ++displayedUnitCount;
                        }
                    }

                    GameCanvas.rosterEmpty = (displayedUnitCount == 0);
                    // -1 makes the next frame draw every row instead of only the changed ones.
                    GameCanvas.screenVars[4] = -1;
                    break;
                }

                // Place menu open; its rows are built by phase 77.
                if (GameCanvas.menuParams[1] > 0) {
                    MenuRenderer.drawMenuPanel(GameCanvas.frameGraphics, false, false);
                    MenuRenderer.updateMenuSelection(false);

                    if (GameCanvas.keyStates[14] < 0 || GameCanvas.actionPressed) {
                        // The last row closes the menu: phaseTicks -1 re-enters the page on the
                        // next frame, whose entry branch clears menuParams[1] when stateEntered is
                        // clear.
                        if (GameCanvas.menuParams[0] == GameCanvas.menuParams[1] - 1) {
                            GameCanvas.phaseTicks = -1;
                            break;
                        }
                        // Turns the row's text id back into a place index by subtracting 141:
                        // phase 77 fills rows with 148, 169 and 155, giving 7, 28 and 14, the same
                        // indexes it tested in Unit.placeOpen. Setting menuParams[1] to -1 then
                        // switches the page to the confirm branch.
                        GameCanvas.screenVars[3] = GameCanvas.menuRowTextIds[GameCanvas.menuParams[0]] - 141;
                        GameCanvas.menuParams[1] = -1;
                        // When progress[25] is already above 0, the fixed string 881 is shown;
                        // otherwise the text is built from the unit's name id and the place text
                        // id 141 + screenVars[3].
                        if (GameData.progress[25] > 0) {
                            GameLogic.openConfirmBox(GLoftMMN.getString(881), (byte) 40);
                        } else {
                            GameLogic.openConfirmBox(GLoftMMN.getString(877) + GLoftMMN.getString(unit.stats[1]) + GLoftMMN.getString(876) + GLoftMMN.getString(141 + GameCanvas.screenVars[3]) + GLoftMMN.getString(878), (byte) 40);
                        }
                        // subState 0 is the confirm box's starting choice; the branch below treats
                        // 0 as cancel and 1 as accept.
                        GameCanvas.subState = 0;
                    }
                    break;
                }

                if (GameCanvas.menuParams[1] < 0) {
                    MenuRenderer.drawConfirmBox(GameCanvas.frameGraphics);

                    if (GameCanvas.actionPressed) {
                        // Cancel re-enters the page. Accept stores the unit id in progress[25] and
                        // the place index in progress[24], both cast to bytes, queues a message
                        // naming both, and leaves the page.
                        if (GameCanvas.subState == 0) {
                            GameCanvas.phaseTicks = -1;
                            break;
                        }

                        if (GameCanvas.subState == 1) {
                            GameData.progress[25] = (byte) unitId;
                            GameData.progress[24] = (byte) GameCanvas.screenVars[3];
                            GameLogic.queueMessage(GLoftMMN.getString(unit.stats[1]) + GLoftMMN.getString(875) + GLoftMMN.getString(141 + GameCanvas.screenVars[3]));
                            Unit.skipInteractionMenu = true;
                            GameCanvas.phase = -1;
                        }
                    }
                    break;
                }

                // Row layout: x comes from point 11 of animation 20, and each row sits one row
                // height below the previous, the height being the cursor's bounds height for that
                // row's animation. Bounds use the same fixed point as positions, so they add
                // directly to the shifted anchor y.
                cursor.x = 88 << 8;
                cursor.y = 110 << 8;
                cursor.setAnim(20);

                final int[] cursorAnchor = cursor.getPoint(11);
                cursor.x = cursorAnchor[0] << 8;

                int displayedUnitCount = 0;
                int rosterIndex;

                for (rosterIndex = 0; rosterIndex < Unit.partySlots.length && Unit.partySlots[rosterIndex] >= 1; ++rosterIndex) {
                    GameCanvas.frameGraphics.setClip(0, 0, 176, 220);

                    final Unit rosterUnit = GameCanvas.units[Unit.partySlots[rosterIndex]];
                    final int flags = BattleView.profileKind(rosterUnit.state[13]);
                    if (flags != -1) {
                        continue;
                    }

                    // screenVars[2] is the highlighted position among the listed units.
                    // screenVars[1] receives the roster index of that unit.
                    if (GameCanvas.screenVars[2] == displayedUnitCount) {
                        // The highlighted row uses animation 21; other rows alternate 22 and 23 by
                        // list position, so positions 0, 1, 2 get 22, 23, 22 when none of them is
                        // highlighted.
                        cursor.setAnim(21);
                        GameCanvas.screenVars[1] = rosterIndex;
                    } else {
                        cursor.setAnim(22 + displayedUnitCount % 2);
                    }

                    final int[] cursorBounds = cursor.getBounds();
                    GLoftMMN.getString(rosterUnit.stats[1]);
                    GameCanvas.screenVars[0] = rosterIndex;
                    // Example: anchor y 40 and a 16-pixel row height (4096 in fixed point) put
                    // list position 2 at (40 << 8) + 8192, which is pixel 72.
                    cursor.y = (cursorAnchor[1] << 8) + displayedUnitCount * (cursorBounds[3] - cursorBounds[1]);

                    // A row is repainted only when it is the highlighted or previously highlighted
                    // one, while phaseTicks is at most 3, or on a full repaint, so after the first
                    // frames a move redraws two rows instead of the whole list.
                    if (GameCanvas.screenVars[0] == GameCanvas.screenVars[1] || GameCanvas.screenVars[0] == GameCanvas.screenVars[4] || GameCanvas.phaseTicks <= 3 || GameCanvas.screenVars[4] == -1) {
                        cursor.draw(GameCanvas.frameGraphics);
                    }

                    ++displayedUnitCount;
                }

                // After one full pass the full-repaint marker is dropped, and later frames repaint
                // only changed rows.
                if (GameCanvas.screenVars[4] == -1) {
                    GameCanvas.screenVars[4] = 0;
                }

                // With nobody listed, string 805 is centred in place of the list and rosterEmpty
                // is set.
                if (displayedUnitCount == 0) {
                    GameCanvas.rosterEmpty = true;
                    GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(805), 88, 110, 3, 0);
                } else {
                    GameCanvas.rosterEmpty = false;
                }

                if (displayedUnitCount > 0) {
                    // Keys 1 and 2 save the old highlight in screenVars[4] so both rows repaint,
                    // then move the list position. It wraps at both ends: below 0 goes to the last
                    // row, and the modulo folds one past the last back to 0, e.g. with 3 rows 2
                    // plus 1 gives 0.
                    if (GameCanvas.keyStates[1] < 0) {
                        GameCanvas.screenVars[4] = GameCanvas.screenVars[1];
                        GameCanvas.screenVars[2]--;
                    }

                    if (GameCanvas.keyStates[2] < 0) {
                        GameCanvas.screenVars[4] = GameCanvas.screenVars[1];
                        GameCanvas.screenVars[2]++;
                    }

                    if (GameCanvas.screenVars[2] < 0) {
                        GameCanvas.screenVars[2] = displayedUnitCount - 1;
                    }

                    GameCanvas.screenVars[2] %= displayedUnitCount;

                    // Action opens a two-row menu (phase 77) only while progress[31] is 0 and at
                    // least one of places 7, 14 and 28 is open. The switch to 77 is made by the
                    // tail through nextPhase.
                    if (GameData.progress[31] == 0 && (Unit.placeOpen[14] == 1 || Unit.placeOpen[7] == 1 || Unit.placeOpen[28] == 1) && (GameCanvas.keyStates[14] < 0 || GameCanvas.actionPressed)) {
                        MenuRenderer.initMenuItems(2, 0, true);
                        GameCanvas.menuParams[2] = 802;
                        GameCanvas.menuParams[3] = 791;
                        GameCanvas.menuParams[5] = -1;
                        GameCanvas.menuRowTextIds[0] = 907;
                        GameCanvas.menuRowTextIds[1] = 908;
                        GameCanvas.nextPhase = 77;
                    }
                }

                if (GameCanvas.keyStates[13] < 0 || GameCanvas.keyStates[6] < 0) {
                    GameCanvas.phase = -1;
                }
                break;
            }

        // Dialog over page 27 with actions for the highlighted unit; the top bar is drawn every
        // frame with false as its second argument.
        case 77:
            MenuRenderer.drawMenuPanel(GameCanvas.frameGraphics, false, false);
            MenuRenderer.updateMenuSelection(false);
            BattleView.drawTopBar(GameCanvas.frameGraphics, false, true);

            if (GameCanvas.keyStates[14] < 0 || GameCanvas.actionPressed) {
                // The last row returns to page 27 with stateEntered set so the highlight is kept;
                // phaseTicks -1 becomes 0 in the tail, which runs because phase is 27 by then.
                if (GameCanvas.menuParams[0] == GameCanvas.menuParams[1] - 1) {
                    GameCanvas.menuParams[1] = 0;
                    GameCanvas.stateEntered = true;
                    GameCanvas.phase = 27;
                    GameCanvas.phaseTicks = -1;
                    break;
                }

                // Row 0 builds the place menu that page 27 shows: one row per open place in the
                // order 7, 28, 14, where place 14 also needs placeUnvisited[14] false, plus a
                // closing row with text 0 and icon 21 when any place was added. When progress[31]
                // is not 0 or no place qualifies, count stays 0 and page 27 shows no menu. With
                // only places 7 and 14 open and 14 visited, the rows are 148, 155 and the closing
                // row, so count is 3.
                if (GameCanvas.menuParams[0] == 0) {
                    MenuRenderer.initMenuItems(3, 0, true);
                    GameCanvas.menuParams[2] = 907;
                    GameCanvas.menuParams[3] = 781;
                    GameCanvas.menuParams[5] = -1;
                    int count = 0;
                    if (GameData.progress[31] == 0) {
                        if (Unit.placeOpen[7] == 1) {
                            GameCanvas.menuRowTextIds[count++] = 148;
                        }
                        if (Unit.placeOpen[28] == 1) {
                            GameCanvas.menuRowTextIds[count++] = 169;
                        }
                        if (Unit.placeOpen[14] == 1 && !Unit.placeUnvisited[14]) {
                            GameCanvas.menuRowTextIds[count++] = 155;
                        }
                        if (count != 0) {
                            GameCanvas.menuRowTextIds[count] = 0;
                            GameCanvas.menuRowIcons[count] = 21;
                            ++count;
                        }
                    }
                    GameCanvas.menuParams[1] = count;
                    GameCanvas.stateEntered = true;
                    GameCanvas.phase = 27;
                    GameCanvas.phaseTicks = 0;
                    break;
                }

                // Any other row acts on the highlighted unit: a unit whose id is in progress[25]
                // or progress[26] only gets a message (phase 79), and any other unit gets a
                // confirm box (phase 78) naming it.
                final int unitId = Unit.partySlots[GameCanvas.screenVars[1]];
                final Unit unit = GameCanvas.units[unitId];

                if (unitId == GameData.progress[25] || unitId == GameData.progress[26]) {
                    GameLogic.queueMessage(GLoftMMN.getString(910) + "{" + GLoftMMN.getString(unit.stats[1]) + "} " + GLoftMMN.getString(911));
                    GameCanvas.phase = 79;
                } else {
                    GameCanvas.subState = 0;
                    GameLogic.openConfirmBox(GLoftMMN.getString(909) + "{" + GLoftMMN.getString(unit.stats[1]) + "}", (byte) 40);
                    GameCanvas.phase = 78;
                }
                GameCanvas.phaseTicks = 0;
            }
            break;

        case 78:
            // Accepting clears the unit's keptLocation and copies every later slot down one place
            // over it, e.g. slots {3, 5, 8, ...} with index 1 taken out become {3, 8, ...}; the
            // copy reads partySlots[24]. Either answer returns to page 27 with stateEntered set.
            MenuRenderer.drawConfirmBox(GameCanvas.frameGraphics);

            if (GameCanvas.actionPressed) {
                if (GameCanvas.subState == 1) {
                    final Unit unit = GameCanvas.units[Unit.partySlots[GameCanvas.screenVars[1]]];
                    unit.keptLocation = null;

                    // Shift the remaining roster entries down over the removed one
                    int rosterIndex;
                    for (rosterIndex = GameCanvas.screenVars[1]; rosterIndex < 24; ++rosterIndex) {
                        Unit.partySlots[rosterIndex] = Unit.partySlots[rosterIndex + 1];
                    }
                }

                GameCanvas.phase = 27;
                GameCanvas.phaseTicks = -1;
                GameCanvas.menuParams[1] = 0;
                GameCanvas.stateEntered = true;
            }
            break;

        case 79:
            // Shows the queued message and, on action, empties the queue and returns to page 27.
            GameLogic.drawMessageBox(GameCanvas.frameGraphics);

            if (GameCanvas.actionPressed) {
                Unit.messageQueue.removeAllElements();
                GameCanvas.phase = 27;
                GameCanvas.phaseTicks = -1;
                GameCanvas.menuParams[1] = 0;
                GameCanvas.stateEntered = true;
            }
            break;

        default:
            break;
        }

        GameCanvas.frameGraphics.setClip(0, 0, 176, 220);

        // Page-entry repaint of the status widgets. On page 27 and its dialogs, drawTopBar's third
        // argument is true only on page 27 itself with no menu open; other pages always pass true.
        // gameState 8 skips this and the tab code below.
        if (GameCanvas.gameState != 8 && (GameCanvas.phaseTicks == 0 || GameCanvas.stateEntered)) {
            if (GameCanvas.phase == 27 || GameCanvas.phase >= 77) {
                BattleView.drawTopBar(GameCanvas.frameGraphics, true, GameCanvas.phase < 77 && GameCanvas.menuParams[1] == 0);
            } else {
                BattleView.drawTopBar(GameCanvas.frameGraphics, true, true);
            }

            // The cursor is moved to the centre for the clock and gold bar draws and then put back
            // with the position and animation the page left it with.
            final int savedX = cursor.x;
            final int savedY = cursor.y;
            final int savedFrame = cursor.animIndex;

            cursor.x = 88 << 8;
            cursor.y = 110 << 8;

            GameData.highlightIndex = -1;
            BattleView.drawClock(GameCanvas.frameGraphics, false);

            Unit.previousMoney = -1;
            BattleView.drawGoldBar(GameCanvas.frameGraphics, false);

            cursor.x = savedX;
            cursor.y = savedY;
            cursor.animIndex = savedFrame;
        }

        // Tab strip and paging run only on pages: phase 0 and up, excluding the dialogs 77 to 79.
        if (GameCanvas.gameState != 8 && GameCanvas.phase >= 0 && GameCanvas.phase != 77 && GameCanvas.phase != 78 && GameCanvas.phase != 79) {
            // Page tab animation: phase 25 has none, and phases above 25 are shifted down one so
            // the pages map to 8, 10 and 12: 24 gives 8 + 0, 26 gives 8 + (25 - 24) * 2 = 10, and
            // 27 gives 12.
            if (GameCanvas.phase != 25 && GameCanvas.phase > 0) {
                int frameIndex = GameCanvas.phase;

                if (frameIndex > 25) {
                    --frameIndex;
                }

                GameCanvas.uiActors[8].setAnim(8 + (frameIndex - 24) * 2);
                GameCanvas.uiActors[8].x = 88 << 8;
                GameCanvas.uiActors[8].y = 110 << 8;
                GameCanvas.uiActors[8].frames.paintAFrame(GameCanvas.frameGraphics, GameCanvas.uiActors[8].animIndex - 1, 0, 88, 110, 0, 0, 0);
                GameCanvas.uiActors[8].draw(GameCanvas.frameGraphics);
                GameCanvas.uiActors[8].advance();
            }

            // Paging with keys 3 and 4 (state 1) is blocked while bit 512 of messageState is set,
            // on page 25, and while a confirm box is up. It cycles through 24, 26 and 27 and skips
            // 25: from 24, key 3 gives 23, which is below 24 and becomes 27; from 26 it gives 25,
            // which is stepped again to 24; key 4 from 27 gives 28, above 27, which becomes 24.
            if ((Unit.messageState & 512) == 0 && GameCanvas.phase != 25 && Unit.confirmText == null) {
                if (GameCanvas.keyStates[3] == 1) {
                    GameCanvas.nextPhase = (byte) (GameCanvas.phase - 1);

                    if (GameCanvas.nextPhase == 25) {
                        --GameCanvas.nextPhase;
                    }
                    if (GameCanvas.nextPhase < 24) {
                        GameCanvas.nextPhase = 27;
                    }
                }

                if (GameCanvas.keyStates[4] == 1) {
                    GameCanvas.nextPhase = (byte) (GameCanvas.phase + 1);

                    if (GameCanvas.nextPhase == 25) {
                        ++GameCanvas.nextPhase;
                    }
                    if (GameCanvas.nextPhase > 27) {
                        GameCanvas.nextPhase = 24;
                    }
                }
            }

            // nextPhase is a one-shot request: applying it restarts phaseTicks at 0 and resets the
            // request to -1; otherwise phaseTicks counts frames on the current page.
            if (GameCanvas.nextPhase >= 0) {
                GameCanvas.phase = GameCanvas.nextPhase;
                GameCanvas.nextPhase = -1;
                GameCanvas.phaseTicks = 0;
            } else {
                ++GameCanvas.phaseTicks;
            }
        }
    }

    /**
     * Runs one frame of character creation. subState selects the row being edited: 0 body type
     * (stats[0], 0 or 1), 1 name, 2 random look, 3 to 5 the styles in stats 4, 6 and 8, 6 to 8 the
     * palettes in stats 5, 7 and 9, and 9 the colour set in stats[12]. subState 63 is
     * letter-by-letter name typing entered from row 1, and -1 asks for a full repaint. Key 14
     * opens a confirm box whose acceptance frees the screen's sound and moves on to phase 67.
     */
    static void updateNameEntry() {
        // unit 0 holds the look being edited; hero is the actor whose sprite set follows the body
        // type.
        final Unit unit = GameCanvas.units[0];
        final Sprite hero = GameCanvas.actors[0];
        final Sprite cursor = GameCanvas.uiActors[7];
        final Sprite popupSprite = GameCanvas.uiActors[8];

        GameCanvas.frameGraphics.setClip(0, 0, 176, 220);

        // First frame only: resets the look to fixed defaults, builds the unit's images, sets the
        // default name and loads and starts sound 5.
        if (!GameCanvas.nameEntryStarted) {
            GameCanvas.currentImage = null;
            GameLogic.loadAnimations(false);

            // Clears stats 4 to 11 before the defaults are written, so stats[8], [10] and [11] end
            // at 0.
            for (int i = 4; i <= 10; i += 2) {
                unit.stats[i] = 0;
                unit.stats[i + 1] = 0;
            }

            unit.stats[6] = 0;
            unit.stats[4] = 0;
            unit.stats[5] = 9;
            unit.stats[9] = 17;
            unit.stats[7] = 41;
            unit.stats[12] = 1;

            // Palette stats hold group * 8 + colour, with the colour taken from stats[12]. With
            // stats[12] = 1, 17 / 8 = 2 gives 2 * 8 + 1 = 17 and 41 / 8 = 5 gives 41, so the
            // defaults already match; row 9 reuses the same step for a new colour.
            int col = unit.stats[9] / 8;
            unit.stats[9] = col * 8 + unit.stats[12];

            col = unit.stats[7] / 8;
            unit.stats[7] = col * 8 + unit.stats[12];

            // Frame id 7 + body * 2 is 7 or 9, the resource ids the loading sequence read the two
            // sprite sets from; (id - 7) / 2 maps them back to sprite set 0 or 1.
            unit.buildImages(7 + unit.stats[0] * 2, 0, true);
            GameCanvas.playerName = GLoftMMN.getString(417);
            GameCanvas.subState = 0;
            GameCanvas.stateEntered = true;
            GLoftMMN.openPack("/18");
            GLoftMMN.loadSound(5);
            GLoftMMN.closePack();
            GLoftMMN.playSound(5, 1);
            GameCanvas.nameEntryStarted = true;
        }

        // Full repaint on request or on state entry. On entry the name is reset to the body's
        // default (402 for body 0, 417 for body 1). Focus returns to row 0 here in both cases.
        if (GameCanvas.subState == -1 || GameCanvas.stateEntered) {
            GameCanvas.frameGraphics.setColor(9806814);
            GameCanvas.frameGraphics.fillRect(0, 0, 176, 220);

            if (GameCanvas.stateEntered) {
                if (unit.stats[0] == 0) {
                    GameCanvas.playerName = GLoftMMN.getString(402);
                } else {
                    GameCanvas.playerName = GLoftMMN.getString(417);
                }
            }
            GameCanvas.subState = 0;
            cursor.x = 88 << 8;
            cursor.y = 110 << 8;
            cursor.setAnim(33);
            cursor.draw(GameCanvas.frameGraphics);
            BattleView.drawTopBar(GameCanvas.frameGraphics, true, true);
        }

        Unit.imageSetCounters[0] = 0;
        Unit.imageSetCounters[1] = 0;

        boolean redrawCursor = false;

        if (GameCanvas.subState == -1) {
            return;
        }

        // While a confirm box is up, only it is handled. Choice 0 closes it and sets subState -1
        // so the next frame repaints; choice 1 frees sound 5, reloads animations and moves to
        // phase 67.
        if (Unit.confirmText != null) {
            MenuRenderer.drawConfirmBox(GameCanvas.frameGraphics);
            GameCanvas.frameGraphics.setColor(0);
            GameCanvas.frameGraphics.fillRect(0, 189, 176, 25);

            if (GameCanvas.actionPressed) {
                if (GameCanvas.subState == 0) {
                    Unit.confirmText = null;
                    GameCanvas.subState = -1;
                    return;
                }

                GLoftMMN.freeSound(5);
                GameLogic.loadAnimations(true);
                MenuRenderer.setScreenState(8);
                GameCanvas.phase = 67;
                GameCanvas.phaseTicks = 0;
                GameCanvas.nextPhase = -1;
                GameCanvas.subState = 0;
            }
        } else {
            int frameId = 7 + unit.stats[0] * 2;
            int spriteIndex = (frameId - 7) / 2;

            // Directions are read only in state 1. Action also counts as down except on rows 1 and
            // 2, so on the other rows it steps to the next row.
            final boolean left = GameCanvas.keyStates[3] == 1;
            final boolean right = GameCanvas.keyStates[4] == 1;
            final boolean up = GameCanvas.keyStates[1] == 1;
            final boolean down = GameCanvas.keyStates[2] == 1 || GameCanvas.actionPressed && GameCanvas.subState != 2 && GameCanvas.subState != 1;

            // Key 5 on row 1 starts typing: screenVars[2] is the cursor position (0 to 9, and 10
            // when full), screenVars[3] the letter within the current key's group, screenVars[4]
            // the idle time since the last key and screenVars[5] the pending key (-1 for none).
            // The name becomes ten dashes, and clearKeyStates drops the press so it is not read
            // again.
            if (GameCanvas.subState == 1 && GameCanvas.keyStates[5] < 0) {
                GameCanvas.subState = 63;
                GameCanvas.screenVars[2] = 0;
                GameCanvas.screenVars[3] = -1;
                GameCanvas.screenVars[4] = -1;
                GameCanvas.screenVars[5] = -1;
                GameCanvas.playerName = "----------";
                GameCanvas.typedName = null;
                GameCanvas.clearKeyStates();
            } else if (GameCanvas.subState != 63) {
                // Outside typing, up and down move between rows 0 and 9 and wrap at both ends.
                if (up) {
                    --GameCanvas.subState;
                }

                if (down) {
                    ++GameCanvas.subState;
                }

                if (GameCanvas.subState < 0) {
                    GameCanvas.subState = 9;
                }
                if (GameCanvas.subState > 9) {
                    GameCanvas.subState = 0;
                }
            }

            boolean update = false;
            int labelFrame = 0;
            int[] previousCursorAnchor = null;

            cursor.x = 88 << 8;
            cursor.y = 110 << 8;
            cursor.animIndex = -1;
            cursor.setAnim(33);

            // Style and palette rows share a sprite part: rows 3 and 6 use part 5, rows 4 and 7
            // part 2, rows 5 and 8 part 4. limit is 1 + moduleCount / modulesPerStyle for that
            // part, plus the body's extra style count minus one for part 5; e.g. 40 modules at 8
            // per style gives 6, and with 3 extra styles 8. limit and the part are also left in
            // screenVars[0] and [1].
            int focusSlot = -1;
            int limit = -1;

            if (GameCanvas.subState == 3 || GameCanvas.subState == 6) {
                focusSlot = 5;
            }
            if (GameCanvas.subState == 4 || GameCanvas.subState == 7) {
                focusSlot = 2;
            }
            if (GameCanvas.subState == 5 || GameCanvas.subState == 8) {
                focusSlot = 4;
            }

            if (focusSlot != -1) {
                limit = 1 + GameCanvas.spriteGrid[spriteIndex][focusSlot].moduleCount / GameCanvas.modulesPerStyle[spriteIndex][focusSlot];
                if (focusSlot == 5) {
                    if (unit.stats[0] == 0) {
                        limit += Unit.primaryExtraStyles.length - 1;
                    } else {
                        limit += Unit.secondaryExtraStyles.length - 1;
                    }
                }
                GameCanvas.screenVars[0] = limit;
                GameCanvas.screenVars[1] = focusSlot;
            }

            if (GameCanvas.subState == 0) {
                labelFrame = 35;
                previousCursorAnchor = cursor.getPoint(26);

                // Left or right flips the body type, swaps the name only if it is still the other
                // body's default, points the hero at the other sprite set and resets the look as
                // on the first frame; stats[12] keeps its value.
                if (left || right) {
                    if (unit.stats[0] == 1 && GameCanvas.playerName.compareTo(GLoftMMN.getString(417)) == 0) {
                        GameCanvas.playerName = GLoftMMN.getString(402);
                    } else if (unit.stats[0] == 0 && GameCanvas.playerName.compareTo(GLoftMMN.getString(402)) == 0) {
                        GameCanvas.playerName = GLoftMMN.getString(417);
                    }
                    unit.stats[0] = (unit.stats[0] + 1) % 2;
                    frameId = 7 + unit.stats[0] * 2;
                    spriteIndex = (frameId - 7) / 2;
                    hero.frames = GameCanvas.sprites[spriteIndex];

                    for (int i = 4; i <= 10; i += 2) {
                        unit.stats[i] = 0;
                        unit.stats[i + 1] = 0;
                    }

                    unit.stats[4] = 0;
                    unit.stats[5] = 9;
                    unit.stats[9] = 17;
                    unit.stats[7] = 41;
                    update = true;
                }
            } else if (GameCanvas.subState == 1) {
                labelFrame = 37;
                previousCursorAnchor = cursor.getPoint(28);
            } else if (GameCanvas.subState == 63) {
                // typedName keeps the name without the blinking '?': the first typing frame copies
                // it, and later frames restore playerName from it, undoing the '?' written on the
                // previous frame.
                if (GameCanvas.typedName == null) {
                    GameCanvas.typedName = GameCanvas.playerName;
                } else {
                    GameCanvas.playerName = GameCanvas.typedName;
                }
                // Multi-tap letter groups, one per key
                final char[][] letters = {
                    {
                        'A',
                        'B',
                        'C'
                    },
                    {
                        'D',
                        'E',
                        'F'
                    },
                    {
                        'G',
                        'H',
                        'I'
                    },
                    {
                        'J',
                        'K',
                        'L'
                    },
                    {
                        'M',
                        'N',
                        'O'
                    },
                    {
                        'P',
                        'Q',
                        'R',
                        'S'
                    },
                    {
                        'T',
                        'U',
                        'V'
                    },
                    {
                        'W',
                        'X',
                        'Y',
                        'Z'
                    },
                    {
                        ' '
                    }
                };
                labelFrame = 37;
                previousCursorAnchor = cursor.getPoint(28);
                BattleView.drawTopBar(GameCanvas.frameGraphics, false, true);

                // Nine inputs pick a letter group: keys 1, 8, 3, action, 4, 9, 2, 10 and 6 select
                // groups 0 to 8 in that order, and a later check wins when several are pressed.
                // Input is read only while the position is at most 9 and keyIsAction is false.
                int key = -1;
                if (GameCanvas.screenVars[2] <= 9) {
                    if (!GameCanvas.keyIsAction) {
                        if (GameCanvas.keyStates[1] < 0) {
                            key = 0;
                        }
                        if (GameCanvas.keyStates[8] < 0) {
                            key = 1;
                        }
                        if (GameCanvas.keyStates[3] < 0) {
                            key = 2;
                        }
                        if (GameCanvas.actionPressed) {
                            key = 3;
                        }
                        if (GameCanvas.keyStates[4] < 0) {
                            key = 4;
                        }
                        if (GameCanvas.keyStates[9] < 0) {
                            key = 5;
                        }
                        if (GameCanvas.keyStates[2] < 0) {
                            key = 6;
                        }
                        if (GameCanvas.keyStates[10] < 0) {
                            key = 7;
                        }
                        if (GameCanvas.keyStates[6] < 0) {
                            key = 8;
                        }
                    }

                    // No key adds frameDelta to the idle time. The same key again cycles within
                    // its group; a different key first commits any pending letter by moving the
                    // position on, then starts at its group's first letter. Pressing the key of
                    // group 5 four times gives P, Q, R, S, and a fifth time P again.
                    if (key == -1) {
                        GameCanvas.screenVars[4] += GameCanvas.frameDelta;
                    } else {
                        if (GameCanvas.screenVars[5] == key) {
                            GameCanvas.screenVars[3]++;
                            GameCanvas.screenVars[3] %= letters[key].length;
                        } else {
                            if (GameCanvas.screenVars[5] >= 0) {
                                GameCanvas.screenVars[2]++;
                            }
                            GameCanvas.screenVars[3] = 0;
                        }
                        GameCanvas.screenVars[5] = key;
                        GameCanvas.screenVars[4] = 0;
                    }
                }

                // The pending letter is written at the position every frame. After more than 1000
                // units of idle time it is committed: the position moves on and nothing is
                // pending.
                if (GameCanvas.screenVars[2] <= 9 && GameCanvas.screenVars[5] >= 0) {
                    GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.screenVars[2]) + letters[GameCanvas.screenVars[5]][GameCanvas.screenVars[3]] + GameCanvas.playerName.substring(GameCanvas.screenVars[2] + 1, GameCanvas.playerName.length());

                    if (GameCanvas.screenVars[4] > 1000) {
                        GameCanvas.screenVars[2]++;
                        GameCanvas.screenVars[4] = 0;
                        GameCanvas.screenVars[5] = -1;
                    }
                }

                // When no letter is pending, the cursor position blinks as '?' two frames out of
                // every four. pendingText keeps the text without the '?'.
                if (GameCanvas.frameCounter % 4L >= 2L || GameCanvas.screenVars[5] >= 0 || GameCanvas.screenVars[2] > 9) {
                    GameCanvas.typedName = GameCanvas.playerName;
                } else {
                    // Example: frameCounter 5 gives 5 % 4 = 1, so with nothing pending the
                    // character at the position is shown as '?'.
                    GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.screenVars[2]) + "?" + GameCanvas.playerName.substring(GameCanvas.screenVars[2] + 1, GameCanvas.playerName.length());
                }

                // Key 13 deletes. When full (position 10) it steps back and turns the last
                // character into '-'. Otherwise it steps back and writes two dashes over the
                // previous character and the slot after it, which also clears a pending letter: AB
                // followed by eight dashes at position 2 becomes A followed by nine dashes at
                // position 1. At position 0 nothing happens.
                if (GameCanvas.keyStates[13] < 0) {
                    if (GameCanvas.screenVars[2] > 0) {
                        if (GameCanvas.screenVars[2] == 10) {
                            GameCanvas.screenVars[2]--;
                            GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.playerName.length() - 1) + "-";
                        } else {
                            GameCanvas.screenVars[2]--;
                            GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.screenVars[2]) + "--" + GameCanvas.playerName.substring(GameCanvas.screenVars[2] + 2, GameCanvas.playerName.length());
                        }

                        GameCanvas.screenVars[4] = 0;
                        GameCanvas.screenVars[5] = -1;
                        GameCanvas.typedName = GameCanvas.playerName;
                    }
                } else if (GameCanvas.keyStates[14] < 0 || GameCanvas.actionPressed && GameCanvas.keyIsAction) {
                    char terminator = '-';

                    int index = GameCanvas.playerName.indexOf('?');
                    if (index >= 0) {
                        terminator = '?';
                    }

                    index = GameCanvas.playerName.indexOf(terminator);
                    if (index >= 0) {
                        GameCanvas.playerName = GameCanvas.playerName.substring(0, index);
                    }

                    if (GameCanvas.playerName.length() <= 2) {
                        if (unit.stats[0] == 1) {
                            GameCanvas.playerName = GLoftMMN.getString(417);
                        } else {
                            GameCanvas.playerName = GLoftMMN.getString(402);
                        }
                        GameCanvas.subState = 1;
                    } else {
                        GameCanvas.subState = 2;
                    }

                    // redrawCursor skips the row labels this frame and forces the centre panel to
                    // repaint.
                    BattleView.drawTopBar(GameCanvas.frameGraphics, true, true);
                    GameCanvas.clearKeyStates();
                    redrawCursor = true;
                }
            } else if (GameCanvas.subState == 2) {
                labelFrame = 38;
                previousCursorAnchor = cursor.getPoint(32);

                // Action picks a random look. styleLimit ends at limit - 1 for body 1 and limit -
                // 2 for body 0, one above the largest index row 3 allows; stats[6] uses the same
                // option count as row 4, and the palette stats are drawn from the full palette
                // count of their part.
                if (GameCanvas.actionPressed) {
                    int styleLimit = 1 + GameCanvas.spriteGrid[spriteIndex][5].moduleCount / GameCanvas.modulesPerStyle[spriteIndex][5];

                    if (unit.stats[0] == 0) {
                        styleLimit += Unit.primaryExtraStyles.length - 1;
                    } else {
                        styleLimit += Unit.secondaryExtraStyles.length - 1;
                    }

                    --styleLimit;

                    if (unit.stats[0] == 0) {
                        --styleLimit;
                    }

                    unit.stats[4] = GLoftMMN.randomInt(0, styleLimit);
                    unit.stats[5] = GLoftMMN.randomInt(0, GameCanvas.spriteGrid[spriteIndex][5].paletteCount);
                    unit.stats[6] = GLoftMMN.randomInt(0, GameCanvas.outfitStyles[spriteIndex].length / 3 - 4);
                    unit.stats[7] = GLoftMMN.randomInt(0, GameCanvas.spriteGrid[spriteIndex][2].paletteCount);
                    unit.stats[8] = GLoftMMN.randomInt(0, GameCanvas.spriteGrid[spriteIndex][4].moduleCount / GameCanvas.modulesPerStyle[spriteIndex][4]);
                    unit.stats[9] = GLoftMMN.randomInt(0, GameCanvas.spriteGrid[spriteIndex][4].paletteCount);
                    update = true;
                }
            } else if (GameCanvas.subState == 3) {
                labelFrame = 39;
                previousCursorAnchor = cursor.getPoint(34);

                // stats[4] wraps over 0 to limit - 2 for body 1 and 0 to limit - 3 for body 0;
                // limit 8 with body 0 gives 0 to 5.
                if (left) {
                    unit.stats[4]--;
                }
                if (right) {
                    unit.stats[4]++;
                }

                int maxDelta = -2;
                if (unit.stats[0] == 0) {
                    maxDelta = -3;
                }
                if (unit.stats[4] < 0) {
                    unit.stats[4] = limit + maxDelta;
                }
                if (unit.stats[4] > limit + maxDelta) {
                    unit.stats[4] = 0;
                }
                if (left || right) {
                    update = true;
                }
            } else if (GameCanvas.subState == 4) {
                // The label sits 15 pixels below row 3's, and row 5 uses 30. The option count is
                // the outfitStyles length / 3 - 4, so 30 values give 6 options, 0 to 5.
                labelFrame = 39;
                (previousCursorAnchor = cursor.getPoint(34))[1] = previousCursorAnchor[1] + 15;
                int optionCount = GameCanvas.outfitStyles[spriteIndex].length / 3;
                optionCount -= 4;

                if (left) {
                    unit.stats[6]--;
                }
                if (right) {
                    unit.stats[6]++;
                }
                if (unit.stats[6] < 0) {
                    unit.stats[6] = optionCount - 1;
                }
                if (unit.stats[6] > optionCount - 1) {
                    unit.stats[6] = 0;
                }
                if (left || right) {
                    update = true;
                }
            } else if (GameCanvas.subState == 5) {
                // stats[8] ranges from -1 to limit - 2 and wraps both ways; limit 5 gives -1 to 3.
                labelFrame = 39;
                (previousCursorAnchor = cursor.getPoint(34))[1] = previousCursorAnchor[1] + 30;

                if (left) {
                    unit.stats[8]--;
                }
                if (right) {
                    unit.stats[8]++;
                }
                if (unit.stats[8] < -1) {
                    unit.stats[8] = limit - 2;
                }
                if (unit.stats[8] >= limit - 1) {
                    unit.stats[8] = -1;
                }
                if (left || right) {
                    update = true;
                }
            } else if (GameCanvas.subState == 6) {
                // stats[5] wraps over every palette of part 5.
                labelFrame = 42;
                previousCursorAnchor = cursor.getPoint(34);
                final int count = GameCanvas.spriteGrid[spriteIndex][5].paletteCount;

                if (left) {
                    unit.stats[5]--;
                }
                if (right) {
                    unit.stats[5]++;
                }
                if (unit.stats[5] < 0) {
                    unit.stats[5] = count - 1;
                }
                if (unit.stats[5] > count - 1) {
                    unit.stats[5] = 0;
                }
                if (left || right) {
                    update = true;
                }
            } else if (GameCanvas.subState == 7) {
                // stats[7] moves a whole group of 8 at a time, keeping its place within the group
                // while inside 1 to count - 1. Past either end it wraps to 1 or to count - 7; with
                // 48 palettes, 41 + 8 = 49 becomes 1 and 1 - 8 becomes 41.
                labelFrame = 42;
                (previousCursorAnchor = cursor.getPoint(34))[1] = previousCursorAnchor[1] + 15;
                final int count = GameCanvas.spriteGrid[spriteIndex][2].paletteCount;

                if (left) {
                    unit.stats[7] -= 8;
                }
                if (right) {
                    unit.stats[7] += 8;
                }
                if (unit.stats[7] < 1) {
                    unit.stats[7] = count - 8 + 1;
                }
                if (unit.stats[7] > count - 1) {
                    unit.stats[7] = 1;
                }
                if (left || right) {
                    update = true;
                }
            } else if (GameCanvas.subState == 8) {
                // Same scheme as row 7, for stats[9] and part 4.
                labelFrame = 42;
                (previousCursorAnchor = cursor.getPoint(34))[1] = previousCursorAnchor[1] + 30;
                final int count = GameCanvas.spriteGrid[spriteIndex][4].paletteCount;

                if (left) {
                    unit.stats[9] -= 8;
                }
                if (right) {
                    unit.stats[9] += 8;
                }
                if (unit.stats[9] < 1) {
                    unit.stats[9] = count - 8 + 1;
                }
                if (unit.stats[9] > count - 1) {
                    unit.stats[9] = 1;
                }
                if (left || right) {
                    update = true;
                }
            } else if (GameCanvas.subState == 9) {
                // Changing the colour set rewrites the place within the current group of both
                // palette stats; stats[9] 17 with stats[12] 3 becomes 2 * 8 + 3 = 19.
                labelFrame = 45;
                previousCursorAnchor = cursor.getPoint(41);

                if (left) {
                    unit.stats[12]--;
                }
                if (right) {
                    unit.stats[12]++;
                }
                // stats[12] ranges from 1 to unitColors.length-1 (the colour set drawn for it);
                // index 0 is never chosen.
                if (unit.stats[12] < 1) {
                    unit.stats[12] = GameCanvas.unitColors.length - 1;
                }
                if (unit.stats[12] >= GameCanvas.unitColors.length) {
                    unit.stats[12] = 1;
                }

                if (left || right) {
                    int col = unit.stats[9] / 8;
                    unit.stats[9] = col * 8 + unit.stats[12];

                    col = unit.stats[7] / 8;
                    unit.stats[7] = col * 8 + unit.stats[12];
                    update = true;
                }
            }

            // The centre panel is repainted after a move, a change or a forced redraw, except
            // while typing.
            if (GameCanvas.subState != 63 && (up || down || update || redrawCursor)) {
                cursor.x = 88 << 8;
                cursor.y = 110 << 8;
                cursor.setAnim(33);
                cursor.draw(GameCanvas.frameGraphics);
            }

            // Labels of rows other than the style and palette rows are drawn at the row's anchor
            // point; rows 0 and 9 add a second animation on uiActors[8] at the same spot.
            if (!redrawCursor) {
                if (previousCursorAnchor != null && labelFrame != 39 && labelFrame != 42) {
                    GameCanvas.frameGraphics.setClip(0, 0, 176, 220);
                    cursor.x = previousCursorAnchor[0] << 8;
                    cursor.y = previousCursorAnchor[1] << 8;
                    cursor.animIndex = -1;
                    cursor.setAnim(labelFrame);
                    cursor.draw(GameCanvas.frameGraphics);

                    if (GameCanvas.subState == 0 || GameCanvas.subState == 9) {
                        if (GameCanvas.subState == 0) {
                            popupSprite.setAnim(36);
                        } else {
                            popupSprite.setAnim(46);
                        }
                        popupSprite.x = cursor.x;
                        popupSprite.y = cursor.y;
                        popupSprite.draw(GameCanvas.frameGraphics);
                        popupSprite.advance();
                    }
                }
                GameCanvas.frameGraphics.setClip(0, 0, 176, 220);

                // After a change, cached images of the current body's sprite parts are dropped and
                // rebuilt from the new stats.
                if (update) {
                    for (int group = 0; group < GameCanvas.spriteGrid.length; ++group) {
                        for (int i = 0; i < GameCanvas.spriteGrid[group].length; ++i) {
                            if (GameCanvas.spriteGrid[spriteIndex][i] != null) {
                                GameCanvas.spriteGrid[spriteIndex][i].images = null;
                            }
                        }
                    }
                    unit.buildImages(frameId, 0, true);
                }

                // Centre panel overlay: animation 41 on style rows, 34 otherwise.
                cursor.x = 88 << 8;
                cursor.y = 110 << 8;

                if (labelFrame == 39) {
                    cursor.setAnim(41);
                } else {
                    cursor.setAnim(34);
                }
                cursor.draw(GameCanvas.frameGraphics);

                // Style and palette rows draw their label after the overlay; palette rows also
                // draw animation 44 first, and the label gets animation 40 (style) or 43 (palette)
                // on uiActors[8].
                if ((labelFrame == 39 || labelFrame == 42) && previousCursorAnchor != null) {
                    GameCanvas.frameGraphics.setClip(0, 0, 176, 220);
                    if (labelFrame == 42) {
                        cursor.setAnim(44);
                        cursor.draw(GameCanvas.frameGraphics);
                    }
                    cursor.x = previousCursorAnchor[0] << 8;
                    cursor.y = previousCursorAnchor[1] << 8;
                    cursor.animIndex = -1;
                    cursor.setAnim(labelFrame);
                    cursor.draw(GameCanvas.frameGraphics);
                    popupSprite.x = cursor.x;
                    popupSprite.y = cursor.y;

                    if (labelFrame == 39) {
                        popupSprite.setAnim(40);
                    } else {
                        popupSprite.setAnim(43);
                    }
                    popupSprite.draw(GameCanvas.frameGraphics);
                    popupSprite.advance();
                }
            }

            // Key 14 outside typing asks for confirmation with string 865; subState 0 makes cancel
            // the starting choice, which the confirm branch above treats as closing the box.
            if (GameCanvas.subState != 63 && GameCanvas.keyStates[14] < 0) {
                GameLogic.openConfirmBox(GLoftMMN.getString(865), (byte) -56);
                GameCanvas.subState = 0;
            }
        }
    }

    /**
     * Runs one frame of the shop, selected by phase. Phase 36 loads its sprites; a three-way menu
     * (37, 38) leads to colour lists (40 to 44, 59 and 60), a part-5 palette (62 to 65), or, after
     * a place is chosen in 45, to furniture looks (46 to 50) or room tile styles (52 to 55).
     * Purchases go through confirm boxes, deduct gold from stats[35] and show message 434 through
     * phase 57 when gold is short; phase 66 tears the shop down over several frames and returns to
     * phase 20. Furniture values are rebuilt from GameCanvas.furnitureLooks at the start of every
     * frame, so the furniture phases write each choice back into that byte.
     */
    static void updateShopFlow() {
        final Sprite arrowSprite = GameCanvas.uiActors[13];
        final Sprite optionIcon = GameCanvas.uiActors[15];
        final Sprite menuItemSprite = GameCanvas.uiActors[16];
        final Unit unit = GameCanvas.units[0];
        // Set when phase 43 is cancelled or phase 44 is answered, to skip the overlay drawn near
        // the end.
        boolean arrowAnimUpdated = false;

        // uiActors[13] to [16] exist only between phase 36 and teardown, so the arrow may be null
        // here.
        if (arrowSprite != null) {
            arrowSprite.x = 88 << 8;
            arrowSprite.y = 110 << 8;
        }

        // Shared list handling for phases 40, 59 and 62. screenVars[1] is the selected list
        // position, screenVars[2] the tab (0 or 1, chosen with keys 3 and 4), screenVars[3] the
        // page, screenVars[4] the list length and screenVars[5] a counter that forces a background
        // repaint when it equals 2.
        if (GameCanvas.phase == 40 || GameCanvas.phase == 59 || GameCanvas.phase == 62) {
            boolean listChanged = true;

            if (GameCanvas.keyStates[3] < 0) {
                GameCanvas.screenVars[1] = 0;
                GameCanvas.screenVars[2] = 0;
                GameCanvas.screenVars[5] = 2;
            } else if (GameCanvas.keyStates[4] < 0) {
                GameCanvas.screenVars[1] = 0;
                GameCanvas.screenVars[2] = 1;
                GameCanvas.screenVars[5] = 2;
            }

            // List length: phase 62 uses units[0].state[1] - 1, and the other phases a fixed count
            // by tab and body (43 or 48 for tab 0, 12 or 15 for tab 1). Phases 40 and 62 add one
            // leading entry; in phase 40, position p stands for cell p - 1, as phase 43 stores it.
            if (GameCanvas.phase == 62) {
                GameCanvas.screenVars[4] = GameCanvas.units[0].state[1] - 1;
            } else if (GameCanvas.screenVars[2] == 0) {
                if (GameCanvas.units[0].stats[0] == 0) {
                    GameCanvas.screenVars[4] = 43;
                } else {
                    GameCanvas.screenVars[4] = 48;
                }
            } else if (GameCanvas.units[0].stats[0] == 0) {
                GameCanvas.screenVars[4] = 12;
            } else {
                GameCanvas.screenVars[4] = 15;
            }

            if (GameCanvas.phase != 59) {
                GameCanvas.screenVars[4]++;
            }

            // Phase 59 lists only entries whose cell is set (getCell not -1), keeping their
            // indexes in ownedStyleList, and its length is that count plus the leading entry;
            // cells set at 2 and 5 give {2, 5} and a length of 3.
            if (GameCanvas.phase == 59) {
                GameCanvas.ownedStyleCount = 0;
                for (int i = 0; i < GameCanvas.screenVars[4]; ++i) {
                    int cell;
                    if (GameCanvas.screenVars[2] == 0) {
                        cell = GameLogic.getCell(i, -1);
                    } else {
                        cell = GameLogic.getCell(-1, i);
                    }
                    if (cell != -1) {
                        GameCanvas.ownedStyleList[GameCanvas.ownedStyleCount++] = i;
                    }
                }

                GameCanvas.screenVars[4] = GameCanvas.ownedStyleCount + 1;
            }

            // Up moves the selection when key 1 is in state 1 or above 2 or was the last key, and
            // down likewise with key 2. The selection is clamped to the list, not wrapped, and a
            // move sets screenVars[5] to 0. With no vertical or horizontal input after the first
            // frame, listChanged is false and the list background is not repainted.
            if (GameCanvas.keyStates[1] <= 2 && GameCanvas.keyStates[1] != 1 && GameCanvas.lastKeyIndex != 1) {
                if (GameCanvas.keyStates[2] <= 2 && GameCanvas.keyStates[2] != 1 && GameCanvas.lastKeyIndex != 2) {
                    if (GameCanvas.subState != 0 && GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[4] >= 0) {
                        listChanged = false;
                    }
                } else {
                    GameCanvas.lastKeyIndex = 0;
                    if (GameCanvas.screenVars[1] < GameCanvas.screenVars[4] - 1) {
                        GameCanvas.screenVars[5] = 0;
                        GameCanvas.screenVars[1]++;
                    }
                }
            } else {
                GameCanvas.lastKeyIndex = 0;
                if (GameCanvas.screenVars[1] > 0) {
                    GameCanvas.screenVars[5] = 0;
                    GameCanvas.screenVars[1]--;
                }
            }

            boolean refreshTopBar = false;

            // First frame of a list: gameState is 16 only for drawTopBar and is left at 18 for the
            // clock, the gold bar and the rest of the shop.
            if (GameCanvas.subState == 0 || GameCanvas.stateEntered) {
                GameCanvas.gameState = 16;
                BattleView.drawTopBar(GameCanvas.frameGraphics, true, true);
                GameCanvas.gameState = 18;
                BattleView.drawClock(GameCanvas.frameGraphics, false);
                BattleView.drawGoldBar(GameCanvas.frameGraphics, false);
                GameCanvas.subState = 1;
                refreshTopBar = true;
            }

            // Nine rows per page: position 20 is on page 2, and phase 41 then finds it at row 20 -
            // 18 = 2.
            GameCanvas.screenVars[3] = GameCanvas.screenVars[1] / 9;

            // List background: animation 2 for phase 59, 1 for 62 and 0 for 40.
            if (listChanged || GameCanvas.screenVars[5] == 2 || refreshTopBar) {
                if (GameCanvas.phase == 59) {
                    arrowSprite.setAnim(2);
                } else if (GameCanvas.phase == 62) {
                    arrowSprite.setAnim(1);
                } else {
                    arrowSprite.setAnim(0);
                }
                arrowSprite.draw(GameCanvas.frameGraphics);
            }

            // Tab header (4 or 6) and its icon (5 or 7) follow the tab; phase 62 has no tabs.
            if (GameCanvas.phase != 62) {
                arrowSprite.setAnim(4 + GameCanvas.screenVars[2] * 2);
                arrowSprite.draw(GameCanvas.frameGraphics);
            }

            if (GameCanvas.phase != 62) {
                optionIcon.x = 88 << 8;
                optionIcon.y = 110 << 8;
                optionIcon.setAnim(4 + GameCanvas.screenVars[2] * 2 + 1);
                optionIcon.draw(GameCanvas.frameGraphics);
                optionIcon.advance();
            }

            menuItemSprite.x = 88 << 8;
            menuItemSprite.y = 110 << 8;
            menuItemSprite.setAnim(8);
            menuItemSprite.draw(GameCanvas.frameGraphics);
            menuItemSprite.advance();

            ++GameCanvas.screenVars[5];
        }

        int itemAnimByte = -1;
        int itemKey = -1;
        int itemCategoryIndex = -1;
        int selectedItemId = -1;
        int itemRow = -1;
        Sprite activeItemSprite = null;

        // Furniture phases: screenVars[12] picks a pair in itemList holding an entity index and
        // its item key. The key's look byte in furnitureLooks[key - 1] gives the variant and
        // category, and the variant becomes the sprite's current palette.
        if (GameCanvas.phase == 47 || GameCanvas.phase == 48 || GameCanvas.phase == 49 || GameCanvas.phase == 50) {
            GameData.selectedEntry = GameCanvas.itemList[GameCanvas.screenVars[12] * 2];
            activeItemSprite = GameData.sprites[GameData.selectedEntry];
            itemKey = GameCanvas.itemList[GameCanvas.screenVars[12] * 2 + 1];
            // Each furnitureLooks byte packs two nibbles: the high nibble is the selected variant and
            // the low nibble is the category. For example, 0x23 gives variant 2 and category 3.
            itemAnimByte = GameCanvas.furnitureLooks[itemKey - 1] & 0xFF;
            selectedItemId = (itemAnimByte & 0xF0) >> 4;
            activeItemSprite.frames.currentPalette = selectedItemId;
            GameCanvas.screenVars[14] = selectedItemId;

            itemCategoryIndex = (itemAnimByte & 0xF) >> 0;
            // The animation is the first of the category's range for the entity's type.
            activeItemSprite.setAnim(BattleView.rangeStart(GameData.entityData[GameData.selectedEntry][0], itemCategoryIndex));
            activeItemSprite.getBounds();

            short offsetValue = -1;
            // furnitureRecords rows are 17 shorts long: [0] stage key, [1] entry type, [2] item key,
            // then per-category values from [3]. The search stops at 64 rows or at the end of the
            // table, whichever comes first. offsetValue stays -1 when no row matches.
            for (int i = 0; i < 64; ++i) {
                final int rowOffset = i * 17;

                if (rowOffset >= GameCanvas.furnitureRecords.length) {
                    break;
                }
                final short rowKey = GameCanvas.furnitureRecords[rowOffset + 2];

                if (rowKey == itemKey) {
                    itemRow = i;
                    offsetValue = GameCanvas.furnitureRecords[rowOffset + 3 + itemCategoryIndex];
                    break;
                }
            }

            // screenVars[19] carries the matched row's value for the category into phase 50, which
            // charges it as the price.
            GameCanvas.screenVars[19] = offsetValue;

            // Any missing image for the variant drops the whole images array before cache is asked
            // for the selected variant.
            if (activeItemSprite.frames.images == null || activeItemSprite.frames.images[selectedItemId] == null) {
                activeItemSprite.frames.images = null;
                activeItemSprite.frames.cache(selectedItemId, 0, -1, -1, selectedItemId);
            }
        }

        switch (GameCanvas.phase) {
        case 36: {
                // Takes two frames: the first paints string 829 on black, and the second loads the
                // shop sprite set from pack /10 into uiSprites[4] and wraps it in four actors
                // (uiActors 13 to 16). The shop then continues in nextPhase, and the current place
                // is saved for teardown to restore.
                if (GameCanvas.subState == 0) {
                    GameCanvas.frameGraphics.setColor(0);
                    GameCanvas.frameGraphics.fillRect(0, 0, 176, 220);
                    GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(829), 88, 110, 3, 0);
                    ++GameCanvas.subState;
                } else {
                    GameCanvas.subState = 0;

                    if (GameCanvas.freeMemoryOnLoad) {
                        GameData.introImage = null;
                    }

                    GLoftMMN.openPack("/10");
                    MenuRenderer.loadSprite(4, GameCanvas.uiSprites, 4, true, true, 1, true);
                    GLoftMMN.closePack();
                    GameCanvas.uiActors[13] = new Sprite(GameCanvas.uiSprites[4], 0, 0, null);
                    GameCanvas.uiActors[14] = new Sprite(GameCanvas.uiSprites[4], 0, 0, null);
                    GameCanvas.uiActors[15] = new Sprite(GameCanvas.uiSprites[4], 0, 0, null);
                    GameCanvas.uiActors[16] = new Sprite(GameCanvas.uiSprites[4], 0, 0, null);

                    GameCanvas.phase = GameCanvas.nextPhase;
                    GameCanvas.previewAnims[0] = 0;
                    GameCanvas.shopEntryPlace = GameCanvas.currentPlace;
                }
                break;
            }
        case 37:
            // Builds the three-row shop menu (texts 815 to 817) and moves to 38 to run it.
            GameCanvas.frameGraphics.setColor(0);
            GameCanvas.frameGraphics.fillRect(0, 0, 176, 220);
            MenuRenderer.initMenuItems(3, 0, false);

            for (int i = 0; i < 3; ++i) {
                GameCanvas.menuRowTextIds[i] = 815 + i;
            }

            GameCanvas.menuParams[2] = 818;
            GameCanvas.menuParams[3] = 819;
            GameCanvas.menuParams[5] = -1;
            GameCanvas.subState = 0;
            GameCanvas.phase = 38;
            break;

        case 38:
            // Choice 0 goes to the colour list through 39; choices 1 and 2 go to the place menu of
            // phase 45 with subState -1 so it builds itself, and nextPhase (46 or 52) picks where
            // 45 leads.
            MenuRenderer.updateMenuSelection(false);
            MenuRenderer.drawMenuPanel(GameCanvas.frameGraphics, false, false);

            if (GameCanvas.actionPressed) {
                GameCanvas.frameGraphics.setColor(0);
                GameCanvas.frameGraphics.fillRect(0, 0, 176, 220);
                GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(829), 88, 110, 3, 0);

                final int choice = GameCanvas.menuParams[0];

                if (choice == 0) {
                    GameCanvas.phase = 39;
                } else {
                    GameCanvas.screenVars[20] = GameCanvas.currentPlace;
                    GameCanvas.subState = -1;
                    GameCanvas.phase = 45;

                    if (choice == 1) {
                        GameCanvas.nextPhase = 46;
                    } else {
                        GameCanvas.nextPhase = 52;
                    }
                }
            }
            break;

        case 39:
        case 58:
        case 61:
            // Shared set-up for the lists: frees sound data and the stage, reloads animations,
            // then picks 59, 62 or 40. Phase 61 first saves stats[4] and [5] in screenVars[15] and
            // [16] so leaving 62 or 63 without buying can restore them. The list starts at
            // position 0, tab 0, with a forced background repaint (screenVars[5] = 2).
            GLoftMMN.soundData = null;
            GLoftMMN.soundPlayers = null;
            GameWorld.releaseStage();
            GameLogic.loadAnimations(false);
            GLoftMMN.openPack("/3", 0);

            if (GameCanvas.phase == 58) {
                GameCanvas.phase = 59;
            } else if (GameCanvas.phase == 61) {
                GameCanvas.screenVars[15] = unit.stats[4];
                GameCanvas.screenVars[16] = unit.stats[5];
                GameCanvas.phase = 62;
            } else {
                GameCanvas.phase = 40;
            }

            GameCanvas.screenVars[0] = -1;
            GameCanvas.screenVars[1] = 0;
            GameCanvas.screenVars[2] = 0;
            GameCanvas.screenVars[5] = 2;
            GameCanvas.subState = 0;
            break;

        case 40:
            // Action starts the buy animation (41) and seeds screenVars[10] with the tab's current
            // palette stat: stats[7] for tab 0, stats[9] for tab 1.
            if (GameCanvas.actionPressed) {
                GameCanvas.phase = 41;
                int statIndex = 7;

                if (GameCanvas.screenVars[2] == 1) {
                    statIndex = 9;
                }

                GameCanvas.screenVars[10] = GameCanvas.units[0].stats[statIndex];
            }
            break;

        case 41:
        case 60:
        case 64: {
                // Plays animation 12 of uiActors[14] at screenVars[6], [7], draws the list sprites
                // again over it, and acts once it finishes. screenVars[0] holds the row on the
                // page only around the cursor draw and is -1 otherwise.
                final Sprite cursorSprite = GameCanvas.uiActors[14];
                final int listRow = GameCanvas.screenVars[1] - GameCanvas.screenVars[3] * 9;
                GameCanvas.screenVars[0] = listRow;

                cursorSprite.setAnim(12);
                cursorSprite.x = GameCanvas.screenVars[6] << 8;
                cursorSprite.y = GameCanvas.screenVars[7] << 8;
                cursorSprite.draw(GameCanvas.frameGraphics);
                cursorSprite.advance();
                GameCanvas.screenVars[0] = -1;

                if (GameCanvas.phase != 64) {
                    arrowSprite.draw(GameCanvas.frameGraphics);
                }

                menuItemSprite.draw(GameCanvas.frameGraphics);
                menuItemSprite.advance();

                if (cursorSprite.isFinished()) {
                    // Phase 64 needs 10 gold to go on to 63; otherwise it shows message 434 and
                    // returns to 62.
                    if (GameCanvas.phase == 64) {
                        if (unit.stats[35] >= 10) {
                            GameCanvas.phase = 63;
                            GameCanvas.subState = 0;
                        } else {
                            GameCanvas.phase = 57;
                            GameCanvas.nextPhase = 62;
                            GameLogic.queueMessageById(434);
                        }
                    } else if (GameCanvas.phase == 60) {
                        // Phase 60 copies screenVars[11] to [14] into stats 8, 9, 6 and 7, sets
                        // progress[14] and returns to list 59 at position 0.
                        unit.stats[8] = GameCanvas.screenVars[11];
                        unit.stats[9] = GameCanvas.screenVars[12];
                        unit.stats[6] = GameCanvas.screenVars[13];
                        unit.stats[7] = GameCanvas.screenVars[14];
                        GameCanvas.screenVars[1] = 0;
                        GameCanvas.phase = 59;
                        GameCanvas.subState = 0;
                        GameData.progress[14] = 1;
                    } else {
                        // The price comes from itemPrices, indexed by body type, tab and list
                        // position, and is compared against the gold in stats[35].
                        final byte price = GameCanvas.itemPrices[unit.stats[0]][GameCanvas.screenVars[2]][GameCanvas.screenVars[1]];

                        // Enough gold opens the row chooser (42); otherwise message 434 is shown
                        // and phase 57 returns to 40.
                        if (unit.stats[35] >= price) {
                            GameCanvas.phase = 42;
                            GameCanvas.subState = 0;
                        } else {
                            GameCanvas.phase = 57;
                            GameCanvas.nextPhase = 40;
                            GameLogic.queueMessageById(434);
                        }
                    }
                }
                break;
            }

        case 42: {
                // Picks the palette group: keys 3 and 4 move the row over paletteCount / 8 rows of
                // part 4 (tab 1) or part 2 (tab 0) and wrap. With 48 palettes there are 6 rows, so
                // value 41 (row 5, column 1) moved forward becomes row 0, value 1.
                boolean moved = true;
                // screenVars[10] holds row*8 + col. Only the row changes here, wrapping over
                // count/8 rows. For example, 19 gives row 2 and column 3.
                int row = GameCanvas.screenVars[10] / 8;
                final int col = GameCanvas.screenVars[10] % 8;

                if (GameCanvas.keyStates[3] < 0) {
                    --row;
                } else if (GameCanvas.keyStates[4] < 0) {
                    ++row;
                } else {
                    moved = false;
                }

                final FrameSet spriteSet = GameCanvas.screenVars[2] == 1 ? GameCanvas.spriteGrid[unit.stats[0]][4] : GameCanvas.spriteGrid[unit.stats[0]][2];
                final int rowCount = spriteSet.paletteCount / 8;

                if (row >= rowCount) {
                    row = 0;
                }

                if (row < 0) {
                    row = rowCount - 1;
                }

                GameCanvas.screenVars[10] = row * 8 + col;

                // The background is repainted on the first frame and after each move; action asks
                // for confirmation in 43.
                if (moved || GameCanvas.subState == 0) {
                    GameCanvas.screenVars[5] = 2;
                    GameCanvas.subState = 1;

                    arrowSprite.setAnim(0);
                    arrowSprite.draw(GameCanvas.frameGraphics);
                }

                arrowSprite.setAnim(4 + GameCanvas.screenVars[2] * 2);
                arrowSprite.draw(GameCanvas.frameGraphics);

                menuItemSprite.setAnim(15);
                menuItemSprite.draw(GameCanvas.frameGraphics);
                menuItemSprite.advance();

                if (GameCanvas.actionPressed) {
                    GameCanvas.phase = 43;
                    GameCanvas.subState = -1;
                }
                break;
            }

        case 43: {
                // subState -1 opens the confirm box with the price, and later frames run it.
                // Accepting stores screenVars[10] in cell p - 1 for list position p, as setCell's
                // first argument for tab 0 or its second for tab 1, records the gold before and
                // after in statSnapshot[70] and [71], and goes through 56, which commits the gold,
                // to 44.
                final byte inventoryPrice = GameCanvas.itemPrices[unit.stats[0]][GameCanvas.screenVars[2]][GameCanvas.screenVars[1]];

                if (GameCanvas.subState == -1) {
                    GameLogic.openConfirmBox(GLoftMMN.getString(864) + " $" + BattleView.formatGold(inventoryPrice), (byte) -56);
                    GameCanvas.subState = 0;
                } else {
                    MenuRenderer.drawConfirmBox(GameCanvas.frameGraphics);

                    if (GameCanvas.actionPressed) {
                        if (GameCanvas.subState == 0) {
                            arrowAnimUpdated = true;
                            GameCanvas.phase = 42;
                        } else if (GameCanvas.subState == 1) {
                            final int cellIndex = GameCanvas.screenVars[1] - 1;

                            if (GameCanvas.screenVars[2] == 0) {
                                GameLogic.setCell(cellIndex, -1, (byte) GameCanvas.screenVars[10]);
                            } else {
                                GameLogic.setCell(-1, cellIndex, (byte) GameCanvas.screenVars[10]);
                            }

                            GameCanvas.phase = 56;
                            GameCanvas.nextPhase = 44;
                            GameCanvas.subState = -1;
                            GameCanvas.phaseTicks = 0;
                            GameData.statSnapshot[70] = unit.stats[35];
                            GameData.statSnapshot[71] = unit.stats[35] - inventoryPrice;
                        }
                    }
                }
                break;
            }

        case 44:
            // After buying, asks with string 863; accepting copies screenVars[11] to [14] into
            // stats 8, 9, 6 and 7 and sets progress[14]. Both answers return to list 40 at
            // position 0.
            if (GameCanvas.subState == -1) {
                GameLogic.openConfirmBox(GLoftMMN.getString(863), (byte) -56);
                GameCanvas.subState = 0;
            } else {
                MenuRenderer.drawConfirmBox(GameCanvas.frameGraphics);

                if (GameCanvas.actionPressed) {
                    if (GameCanvas.subState == 1) {
                        unit.stats[8] = GameCanvas.screenVars[11];
                        unit.stats[9] = GameCanvas.screenVars[12];
                        unit.stats[6] = GameCanvas.screenVars[13];
                        unit.stats[7] = GameCanvas.screenVars[14];
                        GameData.progress[14] = 1;
                    }

                    GameCanvas.screenVars[1] = 0;
                    GameCanvas.phase = 40;
                    GameCanvas.subState = 0;
                    arrowAnimUpdated = true;
                }
            }
            break;

        case 45:
            // Place menu: choices 0 and 1 pick a place id that depends on whether progress[0] has
            // reached 30, restart map loading at step 0 and continue in nextPhase; any other
            // choice exits through 66.
            if (GameCanvas.subState == -1) {
                GameCanvas.frameGraphics.setColor(0);
                GameCanvas.frameGraphics.fillRect(0, 0, 176, 220);
                MenuRenderer.initMenuItems(2, 0, true);
                GameCanvas.menuParams[2] = 830;
                GameCanvas.menuParams[3] = 831;
                GameCanvas.menuRowTextIds[0] = 832;
                GameCanvas.menuRowTextIds[1] = 833;
                GameCanvas.subState = 0;
            } else {
                MenuRenderer.updateMenuSelection(false);
                MenuRenderer.drawMenuPanel(GameCanvas.frameGraphics, false, false);

                if (GameCanvas.actionPressed) {
                    GameCanvas.frameGraphics.setColor(0);
                    GameCanvas.frameGraphics.fillRect(0, 0, 176, 220);
                    GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(829), 88, 110, 3, 0);

                    final int choice = GameCanvas.menuParams[0];

                    if (choice == 0) {
                        if (GameData.progress[0] >= 30) {
                            GameCanvas.screenVars[11] = 22;
                        } else {
                            GameCanvas.screenVars[11] = 0;
                        }

                        GameData.loadStep = 0;
                        GameCanvas.phase = GameCanvas.nextPhase;
                    } else if (choice == 1) {
                        if (GameData.progress[0] >= 30) {
                            GameCanvas.screenVars[11] = 34;
                        } else {
                            GameCanvas.screenVars[11] = 1;
                        }

                        GameData.loadStep = 0;
                        GameCanvas.phase = GameCanvas.nextPhase;
                    } else {
                        GameCanvas.phase = 66;
                    }
                }
            }
            break;

        case 46: {
                // Loads the chosen place one step per frame; loadMapStep returns true once loading
                // is done. While GameData.loadStep is 1, the text set at step 0 is drawn.
                GameCanvas.currentPlace = GameCanvas.screenVars[11];

                if (GameData.loadStep == 0) {
                    Unit.replyText = GLoftMMN.getString(829);
                }

                if (GameWorld.loadMapStep(GameCanvas.frameGraphics, GameCanvas.currentPlace)) {
                    GameCanvas.phase = 47;
                    GameData.dirty = true;
                    GameCanvas.screenVars[0] = -1;
                    GameCanvas.screenVars[12] = 0;
                    GameCanvas.screenVars[13] = 0;

                    // Collect the scene entries that have an offset table row for this stage
                    for (int i = 0; i < 64; ++i) {
                        final int rowOffset = i * 17;

                        if (rowOffset >= GameCanvas.furnitureRecords.length) {
                            break;
                        }
                        final short rowStageKey = GameCanvas.furnitureRecords[rowOffset];
                        final short rowEntryType = GameCanvas.furnitureRecords[rowOffset + 1];

                        // An entity is listed when its type (low 8 bits of entityData[j][0])
                        // equals the row's entry type, the row's stage key is the current place
                        // and entityData[j][10] equals the row's item key. Each match appends the
                        // pair (entity index, item key) to itemList and bumps the count in
                        // screenVars[13]; two matches fill itemList[0] to [3] and leave the count
                        // at 2.
                        for (int j = 0; j < GameData.entityCount; ++j) {
                            final int entryType = GameData.entityData[j][0] & 255;

                            if (entryType != rowEntryType || GameCanvas.currentPlace != rowStageKey) {
                                continue;
                            }

                            final short rowItemKey = GameCanvas.furnitureRecords[rowOffset + 2];

                            if (rowItemKey != GameData.entityData[j][10]) {
                                continue;
                            }

                            final int slotPos = GameCanvas.screenVars[13];
                            GameCanvas.itemList[slotPos * 2] = j;
                            GameCanvas.itemList[slotPos * 2 + 1] = GameCanvas.furnitureRecords[rowOffset + 2];
                            ++GameCanvas.screenVars[13];
                        }
                    }

                    // gameState is 16 only for drawTopBar and stays 18 afterwards, as in the list
                    // set-up.
                    GameCanvas.gameState = 16;
                    BattleView.drawTopBar(GameCanvas.frameGraphics, true, true);
                    GameCanvas.gameState = 18;
                    BattleView.drawClock(GameCanvas.frameGraphics, false);
                    BattleView.drawGoldBar(GameCanvas.frameGraphics, false);
                    Unit.replyText = null;
                } else if (GameData.loadStep == 1) {
                    GameCanvas.frameGraphics.setClip(0, 0, 176, 220);
                    GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, Unit.replyText, 88, 110, 3, 0);
                }
                break;
            }

        case 47: {
                // Browses the listed entities on the map. Unit 0's position is set from the
                // entity's coordinates before the camera is updated, and the item is drawn
                // relative to the camera, 20 pixels lower, with a marker at the centre of its top
                // edge and a red box blinking on two frames of every four when it has width.
                final short posX = GameData.entityData[GameData.selectedEntry][1];
                final short posY = GameData.entityData[GameData.selectedEntry][2];
                GameWorld.isoUnproject(posX, posY, unit.position);
                MenuRenderer.updateCamera(unit);
                GameWorld.drawMap(GameCanvas.frameGraphics);
                GameData.dirty = false;

                activeItemSprite.x = posX - GameData.cameraX + 0 << 8;
                activeItemSprite.y = posY - GameData.cameraY + 20 << 8;

                final int[] entryBounds = activeItemSprite.getBounds();
                final Sprite markerSprite = GameCanvas.uiActors[2];
                // Bounds are fixed point, so averaging the left and right edges gives the centre
                // without unshifting.
                markerSprite.x = entryBounds[2] + entryBounds[0] >> 1;
                markerSprite.y = entryBounds[1];

                markerSprite.setAnim(27);
                markerSprite.draw(GameCanvas.frameGraphics);
                markerSprite.advance();

                if (GameCanvas.frameCounter % 4L < 2L && entryBounds[2] - entryBounds[0] != 0) {
                    final int[] spriteBounds = activeItemSprite.getBounds();
                    GameCanvas.frameGraphics.setColor(16711680);
                    GameCanvas.frameGraphics.drawRect(spriteBounds[0] >> 8, spriteBounds[1] >> 8, spriteBounds[2] - spriteBounds[0] >> 8, spriteBounds[3] - spriteBounds[1] >> 8);
                }

                // Changing the selection sets dirty so the map is drawn again on the next frame.
                if (GameCanvas.keyStates[3] < 0) {
                    GameData.cameraX = -1000;
                    GameData.dirty = true;
                    GameCanvas.screenVars[12]--;
                }

                if (GameCanvas.keyStates[4] < 0) {
                    GameData.cameraX = -1000;
                    GameData.dirty = true;
                    GameCanvas.screenVars[12]++;
                }

                // The selection wraps over the screenVars[13] collected entries.
                if (GameCanvas.screenVars[12] < 0) {
                    GameCanvas.screenVars[12] = GameCanvas.screenVars[13] - 1;
                }
                if (GameCanvas.screenVars[12] >= GameCanvas.screenVars[13]) {
                    GameCanvas.screenVars[12] = 0;
                }

                // Key 13 or key 11 goes back to the place menu, which then reloads the map through
                // 46.
                if (GameCanvas.keyStates[13] < 0 || GameCanvas.keyStates[11] < 0) {
                    GLoftMMN.playSound(3);
                    GameCanvas.phase = 45;
                    GameCanvas.nextPhase = 46;
                    GameCanvas.subState = -1;
                }

                // The look byte is saved in screenVars[18] so phases 48 to 50 can restore it on
                // cancel.
                if (GameCanvas.actionPressed) {
                    GameCanvas.screenVars[18] = itemAnimByte;
                    GameCanvas.phase = 48;
                }
                break;
            }

        case 48: {
                // Category chooser. slotCount comes from the entity type's table, and a negative
                // value in the row's column for a category marks it as unavailable. Each frame the
                // category first skips forward past unavailable ones, wrapping to 0.
                final int slotCount = GameWorld.readTableField(GameData.entityData[GameData.selectedEntry][0], 3, -1);

                while (GameCanvas.furnitureRecords[itemRow * 17 + 3 + itemCategoryIndex] < 0) {
                    if (++itemCategoryIndex >= slotCount) {
                        itemCategoryIndex = 0;
                    }
                }

                arrowSprite.setAnim(16);
                arrowSprite.draw(GameCanvas.frameGraphics);

                optionIcon.x = arrowSprite.x;
                optionIcon.y = arrowSprite.y;
                optionIcon.setAnim(18);
                optionIcon.draw(GameCanvas.frameGraphics);
                optionIcon.advance();
                arrowSprite.setAnim(19);
                arrowSprite.draw(GameCanvas.frameGraphics);

                // Key 13 restores the saved look and returns to browsing; action or key 14 goes on
                // to the variant.
                if (GameCanvas.keyStates[13] < 0) {
                    GLoftMMN.playSound(3);
                    GameCanvas.furnitureLooks[itemKey - 1] = (byte) GameCanvas.screenVars[18];
                    GameCanvas.phase = 47;
                } else if (GameCanvas.actionPressed || GameCanvas.keyStates[14] < 0) {
                    GameCanvas.phase = 49;
                } else {
                    // Keys 3 and 4 step to the previous or next available category with wrap, and
                    // the choice is written into the low nibble, keeping the variant: look 0x23
                    // with category 1 becomes 0x21. The next frame reads it back at the top of
                    // this method.
                    if (GameCanvas.keyStates[3] < 0) {
                        do {
                            if (--itemCategoryIndex < 0) {
                                itemCategoryIndex = slotCount - 1;
                            }
                        } while (GameCanvas.furnitureRecords[itemRow * 17 + 3 + itemCategoryIndex] < 0);
                    }

                    if (GameCanvas.keyStates[4] < 0) {
                        do {
                            if (++itemCategoryIndex >= slotCount) {
                                itemCategoryIndex = 0;
                            }
                        } while (GameCanvas.furnitureRecords[itemRow * 17 + 3 + itemCategoryIndex] < 0);
                    }

                    GameCanvas.furnitureLooks[itemKey - 1] &= 240;
                    GameCanvas.furnitureLooks[itemKey - 1] |= itemCategoryIndex << 0;
                }
                break;
            }

        case 49: {
                // Variant chooser: keys 3 and 4 move over paletteCount / 3 variants and wrap, so
                // 12 palettes give variants 0 to 3. The new variant goes into the high nibble,
                // keeping the category.
                arrowSprite.setAnim(16);
                arrowSprite.draw(GameCanvas.frameGraphics);
                arrowSprite.setAnim(19);
                arrowSprite.draw(GameCanvas.frameGraphics);

                optionIcon.x = arrowSprite.x;
                optionIcon.y = arrowSprite.y;
                optionIcon.setAnim(20);
                optionIcon.draw(GameCanvas.frameGraphics);
                optionIcon.advance();

                if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[4] < 0) {
                    if (GameCanvas.keyStates[3] < 0) {
                        --selectedItemId;
                    }

                    if (GameCanvas.keyStates[4] < 0) {
                        ++selectedItemId;
                    }

                    if (selectedItemId >= activeItemSprite.frames.paletteCount / 3) {
                        selectedItemId = 0;
                    } else if (selectedItemId < 0) {
                        selectedItemId = activeItemSprite.frames.paletteCount / 3 - 1;
                    }

                    GameCanvas.furnitureLooks[itemKey - 1] &= 15;
                    GameCanvas.furnitureLooks[itemKey - 1] |= selectedItemId << 4;

                    // Frees palette images no entity needs: the new variant and each palette index
                    // in entityData[i][4] of an entity sharing these frames are marked, and each
                    // unmarked image is dropped before System.gc().
                    final byte[] usedPaletteFlags = new byte[activeItemSprite.frames.images.length];
                    activeItemSprite.frames.cache(selectedItemId, 0, -1, -1, selectedItemId);
                    usedPaletteFlags[selectedItemId] = 1;

                    for (int i = 0; i < GameData.sprites.length; ++i) {
                        final Sprite sprite = GameData.sprites[i];

                        if (sprite != null && sprite.frames == activeItemSprite.frames) {
                            final short paletteIndex = GameData.entityData[i][4];

                            if (paletteIndex >= 0) {
                                usedPaletteFlags[paletteIndex] = 1;
                            }
                        }
                    }

                    // Drop palette images no longer used by any entry
                    for (int i = 0; i < activeItemSprite.frames.images.length; ++i) {
                        if (usedPaletteFlags[i] == 0) {
                            activeItemSprite.frames.images[i] = null;
                        }
                    }

                    System.gc();
                }

                // Key 13 restores the whole saved look, category included, and returns to the
                // category chooser.
                if (GameCanvas.keyStates[13] < 0) {
                    GLoftMMN.playSound(3);
                    GameCanvas.furnitureLooks[itemKey - 1] = (byte) GameCanvas.screenVars[18];
                    GameCanvas.phase = 48;
                }

                // Action or key 14 goes to buying, where subState -1 starts its message or confirm
                // box.
                if (GameCanvas.actionPressed || GameCanvas.keyStates[14] < 0) {
                    GameCanvas.phase = 50;
                    GameCanvas.subState = -1;
                }
                break;
            }

        case 50: {
                // The price is the category's value from the record row. Without enough gold,
                // message 434 is queued once and, on action, the saved look is restored. With
                // enough, a confirm box asks; cancel restores the look, and accept deducts the
                // price and commits the look to the entity.
                final int price = GameCanvas.screenVars[19];

                if (unit.stats[35] < price) {
                    if (GameCanvas.subState == -1) {
                        GameLogic.queueMessageById(434);
                        GameCanvas.subState = 0;
                    }
                    GameLogic.drawMessageBox(GameCanvas.frameGraphics);

                    if (GameCanvas.actionPressed) {
                        GameCanvas.furnitureLooks[itemKey - 1] = (byte) GameCanvas.screenVars[18];
                        Unit.messageQueue.removeAllElements();
                        GameCanvas.phase = 47;
                    }
                } else if (GameCanvas.subState == -1) {
                    GameLogic.openConfirmBox(GLoftMMN.getString(864) + " $" + BattleView.formatGold(price), (byte) -56);
                    GameCanvas.subState = 0;
                } else {
                    MenuRenderer.drawConfirmBox(GameCanvas.frameGraphics);

                    if (GameCanvas.actionPressed) {
                        if (GameCanvas.subState == 0) {
                            GameCanvas.furnitureLooks[itemKey - 1] = (byte) GameCanvas.screenVars[18];
                            GameCanvas.phase = 47;
                        } else if (GameCanvas.subState == 1) {
                            unit.stats[35] -= price;
                            GameCanvas.phase = 47;

                            // Commit: the entity's palette (entry[4]) becomes the variant, its
                            // width and height are read from the type table for entry[3], and its
                            // screen bounds are recomputed at its map position and stored in
                            // pixels. The map is then flagged for a full redraw.
                            final short[] entry = GameData.entityData[GameData.selectedEntry];
                            entry[4] = (short) activeItemSprite.frames.currentPalette;

                            GameData.entityWidth[GameData.selectedEntry] = (byte) GameWorld.readTableField(entry[0], 1, entry[3]);
                            GameData.entityHeight[GameData.selectedEntry] = (byte) GameWorld.readTableField(entry[0], 2, entry[3]);

                            activeItemSprite.x = entry[1] << 8;
                            activeItemSprite.y = entry[2] << 8;

                            final int[] bounds = activeItemSprite.getBounds();
                            GameData.entityBounds[GameData.selectedEntry][0] = bounds[0] >> 8;
                            GameData.entityBounds[GameData.selectedEntry][1] = bounds[1] >> 8;
                            GameData.entityBounds[GameData.selectedEntry][2] = bounds[2] >> 8;
                            GameData.entityBounds[GameData.selectedEntry][3] = bounds[3] >> 8;
                            BattleView.drawGoldBar(GameCanvas.frameGraphics, false);
                            GameData.cameraX = -1000;
                            GameData.dirty = true;
                            GameCanvas.stateEntered = true;
                        }
                    }
                }
                break;
            }

        case 52:
            // Loads the place for tile editing and, once done, paints the map and snapshots the
            // tier's four style bytes, read as unsigned, in screenVars[11] to [14] so that
            // cancelling can restore them. screenVars[15] 0 starts in the column sub-mode.
            GameCanvas.currentPlace = GameCanvas.screenVars[11];
            if (GameWorld.loadMapStep(GameCanvas.frameGraphics, GameCanvas.currentPlace)) {
                GameCanvas.phase = 53;
                GameData.dirty = true;
                GameCanvas.screenVars[0] = -1;
                GameCanvas.gameState = 16;
                BattleView.drawTopBar(GameCanvas.frameGraphics, true, true);
                GameCanvas.gameState = 18;
                BattleView.drawClock(GameCanvas.frameGraphics, false);
                BattleView.drawGoldBar(GameCanvas.frameGraphics, false);
                MenuRenderer.updateCamera(unit);
                GameWorld.drawMap(GameCanvas.frameGraphics);
                GameData.dirty = false;
                final int spawnIndex = GameData.tierIndex * 4;
                GameCanvas.screenVars[11] = GameCanvas.roomTileStyles[spawnIndex] & 255;
                GameCanvas.screenVars[12] = GameCanvas.roomTileStyles[spawnIndex + 1] & 255;
                GameCanvas.screenVars[13] = GameCanvas.roomTileStyles[spawnIndex + 2] & 255;
                GameCanvas.screenVars[14] = GameCanvas.roomTileStyles[spawnIndex + 3] & 255;
                GameCanvas.screenVars[15] = 0;
                GameCanvas.subState = 0;
            }
            break;

        case 53: {
                // Edits the first style pair (roomTileStyles[tier * 4] and the byte after it)
                // using wallStyles. screenVars[15] is the sub-mode: 0 changes the column, 1 the
                // row within it. subState -1, set when coming back from 55, forces a full map
                // repaint.
                if (GameCanvas.subState == -1) {
                    GameData.dirty = true;
                    GameWorld.drawMap(GameCanvas.frameGraphics);
                    GameData.dirty = false;
                    GameCanvas.subState = 0;
                }

                arrowSprite.setAnim(16);
                arrowSprite.draw(GameCanvas.frameGraphics);
                arrowSprite.setAnim(19);
                arrowSprite.draw(GameCanvas.frameGraphics);

                optionIcon.x = arrowSprite.x;
                optionIcon.y = arrowSprite.y;

                if (GameCanvas.screenVars[15] == 1) {
                    optionIcon.setAnim(20);
                } else {
                    optionIcon.setAnim(17);
                }

                optionIcon.draw(GameCanvas.frameGraphics);
                optionIcon.advance();

                final int spawnIndex = GameData.tierIndex * 4;
                final int spawnCol = GameCanvas.roomTileStyles[spawnIndex] & 255;
                final int spawnRow = GameCanvas.roomTileStyles[spawnIndex + 1] & 255;

                // Key 13 in column mode restores the pair from the snapshot and returns to the
                // place menu with 52 next; in row mode it goes back to column mode.
                if (GameCanvas.keyStates[13] < 0) {
                    GLoftMMN.playSound(3);

                    if (GameCanvas.screenVars[15] == 0) {
                        GameCanvas.phase = 45;
                        GameCanvas.nextPhase = 52;
                        GameCanvas.subState = -1;
                        GameCanvas.roomTileStyles[spawnIndex] = (byte) GameCanvas.screenVars[11];
                        GameCanvas.roomTileStyles[spawnIndex + 1] = (byte) GameCanvas.screenVars[12];
                    } else {
                        GameCanvas.screenVars[15] = 0;
                    }
                } else if (!GameCanvas.actionPressed && GameCanvas.keyStates[14] >= 0) {
                    // Without action or key 14, keys 3 and 4 edit. screenVars[16] takes the price
                    // of the row for the current column, read before this frame's change.
                    int rowIndex = -1;
                    final int rowCount = GameCanvas.wallStyles.length / 23;

                    // wallStyles rows are 23 values long: [0] column, [1] price, [2] default
                    // row, then 20 row options from [3]. Negative options are unused. rowIndex stays
                    // -1 if no row has the current column.
                    for (int i = 0; i < GameCanvas.wallStyles.length; i += 23) {
                        if (GameCanvas.wallStyles[i] == spawnCol) {
                            rowIndex = i / 23;
                            break;
                        }
                    }

                    GameCanvas.screenVars[16] = GameCanvas.wallStyles[rowIndex * 23 + 1];
                    boolean changed = true;
                    int oldCol = -1;
                    int oldRow = -1;

                    // Row mode finds the current row among the 20 options and counts the
                    // non-negative ones, then steps and wraps over that count. Options {4, 7, 9,
                    // -1, ...} with row 7 give index 1; moving forward gives 9, then 4.
                    if (GameCanvas.screenVars[15] == 1) {
                        int entryIndex = -1;
                        int entryCount = 0;

                        for (int i = 0; i < 20; ++i) {
                            final int value = GameCanvas.wallStyles[rowIndex * 23 + 3 + i];

                            if (value >= 0) {
                                ++entryCount;
                            }

                            if (spawnRow == value) {
                                entryIndex = i;
                            }
                        }

                        if (GameCanvas.keyStates[3] < 0) {
                            --entryIndex;
                        } else if (GameCanvas.keyStates[4] < 0) {
                            ++entryIndex;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            oldCol = spawnCol;
                            oldRow = spawnRow;

                            if (entryIndex < 0) {
                                entryIndex = entryCount - 1;
                            }

                            if (entryIndex >= entryCount) {
                                entryIndex = 0;
                            }

                            final int newRow = GameCanvas.wallStyles[rowIndex * 23 + 3 + entryIndex];
                            GameCanvas.roomTileStyles[spawnIndex + 1] = (byte) newRow;
                        }
                    } else {
                        // Column mode steps over the table rows with wrap and takes the new row's
                        // column. The row becomes the snapshot row when the column is the original
                        // one, else the table's default row.
                        if (GameCanvas.keyStates[3] < 0) {
                            --rowIndex;
                        } else if (GameCanvas.keyStates[4] < 0) {
                            ++rowIndex;
                        } else {
                            changed = false;
                        }

                        if (rowIndex < 0) {
                            rowIndex = rowCount - 1;
                        }

                        if (rowIndex >= rowCount) {
                            rowIndex = 0;
                        }

                        if (changed) {
                            oldCol = spawnCol;
                            oldRow = spawnRow;

                            final int newCol = GameCanvas.wallStyles[rowIndex * 23];
                            final int defaultRow = GameCanvas.wallStyles[rowIndex * 23 + 2];
                            GameCanvas.roomTileStyles[spawnIndex] = (byte) newCol;

                            if (newCol == GameCanvas.screenVars[11]) {
                                GameCanvas.roomTileStyles[spawnIndex + 1] = (byte) GameCanvas.screenVars[12];
                            } else {
                                GameCanvas.roomTileStyles[spawnIndex + 1] = (byte) defaultRow;
                            }
                        }
                    }

                    // The first pair spans two adjacent columns, so both images of the old pair
                    // are dropped and both of the new pair are cached.
                    if (changed) {
                        for (int i = 0; i < 2; ++i) {
                            if (oldCol != -1 && oldRow != -1) {
                                GameData.frameSets[0].images[oldRow][oldCol + i] = null;
                            }

                            GameData.frameSets[0].cache(GameCanvas.roomTileStyles[spawnIndex + 1] & 255, (GameCanvas.roomTileStyles[spawnIndex] & 255) + i, (GameCanvas.roomTileStyles[spawnIndex] & 255) + i, -1,
                                    GameCanvas.roomTileStyles[spawnIndex + 1] & 255);
                            System.gc();
                        }
                    }
                } else if (GameCanvas.screenVars[15] == 0) {
                    // Action or key 14 moves from column mode to row mode, and from row mode on to
                    // the second pair in phase 54.
                    GameCanvas.screenVars[15] = 1;
                } else {
                    GameCanvas.screenVars[15] = 0;
                    GameCanvas.phase = 54;
                }
                break;
            }

        case 54: {
                // Edits the second pair (roomTileStyles[tier * 4 + 2] and the byte after it) with
                // floorStyles, in the same two sub-modes. Key 13 backs out one sub-mode, from
                // column mode into phase 53's row mode; action moves forward, from row mode to
                // buying in 55.
                arrowSprite.setAnim(16);
                arrowSprite.draw(GameCanvas.frameGraphics);
                arrowSprite.setAnim(19);
                arrowSprite.draw(GameCanvas.frameGraphics);

                if (GameCanvas.screenVars[15] == 1) {
                    optionIcon.setAnim(20);
                } else {
                    optionIcon.setAnim(18);
                }
                optionIcon.draw(GameCanvas.frameGraphics);
                optionIcon.advance();

                final int spawnIndex = GameData.tierIndex * 4;
                final int spawnCol = GameCanvas.roomTileStyles[spawnIndex + 2] & 0xFF;
                final int spawnRow = GameCanvas.roomTileStyles[spawnIndex + 3] & 0xFF;

                if (GameCanvas.keyStates[13] < 0) {
                    GLoftMMN.playSound(3);

                    if (GameCanvas.screenVars[15] == 0) {
                        GameCanvas.screenVars[15] = 1;
                        GameCanvas.phase = 53;
                    } else {
                        GameCanvas.screenVars[15] = 0;
                    }
                } else if (GameCanvas.actionPressed) {
                    if (GameCanvas.screenVars[15] == 0) {
                        GameCanvas.screenVars[15] = 1;
                    } else {
                        GameCanvas.phase = 55;
                        GameCanvas.subState = -1;
                    }
                } else {
                    // Same editing as phase 53, except that table rows are 22 values long, options
                    // start at [2] and the pair uses a single column, so one image is dropped and
                    // one cached.
                    int rowIndex = -1;
                    boolean changed = true;
                    final int totalSpawns = GameCanvas.floorStyles.length / 22;

                    // floorStyles rows are 22 values long: [0] key, [1] default row, then
                    // 20 row options from [2]. Negative options are unused.
                    for (int i = 0; i < GameCanvas.floorStyles.length; i += 22) {
                        if (GameCanvas.floorStyles[i] == spawnCol) {
                            rowIndex = i / 22;
                            break;
                        }
                    }

                    int oldCol = -1;
                    int oldRow = -1;

                    if (GameCanvas.screenVars[15] == 0) {
                        if (GameCanvas.keyStates[3] < 0) {
                            --rowIndex;
                        } else if (GameCanvas.keyStates[4] < 0) {
                            ++rowIndex;
                        } else {
                            changed = false;
                        }

                        if (rowIndex < 0) {
                            rowIndex = totalSpawns - 1;
                        }

                        if (rowIndex >= totalSpawns) {
                            rowIndex = 0;
                        }

                        if (changed) {
                            oldCol = spawnCol;
                            oldRow = spawnRow;

                            final int newCol = GameCanvas.floorStyles[rowIndex * 22];
                            final int spawnCellRow = GameCanvas.floorStyles[rowIndex * 22 + 1];
                            GameCanvas.roomTileStyles[spawnIndex + 2] = (byte) newCol;

                            if (newCol == GameCanvas.screenVars[13]) {
                                GameCanvas.roomTileStyles[spawnIndex + 3] = (byte) GameCanvas.screenVars[14];
                            } else {
                                GameCanvas.roomTileStyles[spawnIndex + 3] = (byte) spawnCellRow;
                            }
                        }
                    } else {
                        int totalForRow = 0;
                        int entryIndex = -1;

                        for (int i = 0; i < 20; ++i) {
                            final int cellValue = GameCanvas.floorStyles[rowIndex * 22 + 2 + i];

                            if (cellValue >= 0) {
                                ++totalForRow;
                            }

                            if (spawnRow == cellValue) {
                                entryIndex = i;
                            }
                        }

                        if (GameCanvas.keyStates[3] < 0) {
                            --entryIndex;
                        } else if (GameCanvas.keyStates[4] < 0) {
                            ++entryIndex;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            oldCol = spawnCol;
                            oldRow = spawnRow;

                            if (entryIndex < 0) {
                                entryIndex = totalForRow - 1;
                            }
                            if (entryIndex >= totalForRow) {
                                entryIndex = 0;
                            }
                            GameCanvas.roomTileStyles[spawnIndex + 3] = (byte) GameCanvas.floorStyles[rowIndex * 22 + 2 + entryIndex];
                        }
                    }

                    if (changed) {
                        if (oldCol != -1 && oldRow != -1) {
                            GameData.frameSets[0].images[oldRow][oldCol] = null;
                        }

                        GameData.frameSets[0].cache(GameCanvas.roomTileStyles[spawnIndex + 3] & 0xFF, GameCanvas.roomTileStyles[spawnIndex + 2] & 0xFF, GameCanvas.roomTileStyles[spawnIndex + 2] & 0xFF, -1,
                                GameCanvas.roomTileStyles[spawnIndex + 3] & 0xFF);

                        System.gc();
                    }
                }
                break;
            }

        case 55: {
                // Buys both pairs for screenVars[16], the price noted in phase 53. Short of gold,
                // message 434 shows and action returns to 53; cancel also returns to 53, and
                // accept deducts the price and exits through 66.
                final int price = GameCanvas.screenVars[16];

                if (unit.stats[35] < price) {
                    if (GameCanvas.subState == -1) {
                        GameLogic.queueMessageById(434);
                        GameCanvas.subState = 0;
                    }

                    GameLogic.drawMessageBox(GameCanvas.frameGraphics);

                    if (GameCanvas.actionPressed) {
                        Unit.messageQueue.removeAllElements();
                        GameCanvas.phase = 53;
                    }
                } else if (GameCanvas.subState == -1) {
                    GameLogic.openConfirmBox(GLoftMMN.getString(864) + " $" + BattleView.formatGold(price), (byte) -56);
                    GameCanvas.subState = 0;
                } else {
                    MenuRenderer.drawConfirmBox(GameCanvas.frameGraphics);

                    if (GameCanvas.actionPressed) {
                        if (GameCanvas.subState == 0) {
                            GameCanvas.phase = 53;
                        } else if (GameCanvas.subState == 1) {
                            unit.stats[35] -= price;
                            GameCanvas.phase = 66;
                        }
                    }
                }

                // Going back restores the original spawn cells and reloads their images
                if (GameCanvas.phase == 53) {
                    // Returning restores both pairs from the snapshot taken in 52, replacing their
                    // cached images, and subState -1 makes phase 53 repaint the map.
                    GameCanvas.subState = -1;

                    final int spawnIndex = GameData.tierIndex * 4;
                    final int oldCol = GameCanvas.roomTileStyles[spawnIndex] & 0xFF;
                    final int oldRow = GameCanvas.roomTileStyles[spawnIndex + 1] & 0xFF;

                    GameCanvas.roomTileStyles[spawnIndex] = (byte) GameCanvas.screenVars[11];
                    GameCanvas.roomTileStyles[spawnIndex + 1] = (byte) GameCanvas.screenVars[12];

                    for (int i = 0; i < 2; ++i) {
                        if (oldCol != -1 && oldRow != -1) {
                            GameData.frameSets[0].images[oldRow][oldCol + i] = null;
                        }

                        GameData.frameSets[0].cache(GameCanvas.roomTileStyles[spawnIndex + 1] & 0xFF, (GameCanvas.roomTileStyles[spawnIndex] & 0xFF) + i, (GameCanvas.roomTileStyles[spawnIndex] & 0xFF) + i, -1,
                                GameCanvas.roomTileStyles[spawnIndex + 1] & 0xFF);
                    }

                    final int oldStateCol = GameCanvas.roomTileStyles[spawnIndex + 2] & 0xFF;
                    final int oldStateRow = GameCanvas.roomTileStyles[spawnIndex + 3] & 0xFF;

                    GameCanvas.roomTileStyles[spawnIndex + 2] = (byte) GameCanvas.screenVars[13];
                    GameCanvas.roomTileStyles[spawnIndex + 3] = (byte) GameCanvas.screenVars[14];

                    if (oldStateCol != -1 && oldStateRow != -1) {
                        GameData.frameSets[0].images[oldStateRow][oldStateCol] = null;
                    }

                    GameData.frameSets[0].cache(GameCanvas.roomTileStyles[spawnIndex + 3] & 0xFF, GameCanvas.roomTileStyles[spawnIndex + 2] & 0xFF, GameCanvas.roomTileStyles[spawnIndex + 2] & 0xFF, -1,
                            GameCanvas.roomTileStyles[spawnIndex + 3] & 0xFF);

                    System.gc();
                }
                break;
            }

        case 56:
            // The gold is committed from the value stored on confirm, which is the old gold minus
            // the price. statSnapshot[70] keeps the pre-purchase amount.
            unit.stats[35] = GameData.statSnapshot[71];
            // subState -1 lets the next phase (44 after a colour purchase) open its confirm box.
            GameCanvas.subState = -1;
            GameCanvas.phase = GameCanvas.nextPhase;
            GameCanvas.nextPhase = (byte) -1;
            break;

        case 57:
            // Shows the queued message and, on action, continues in nextPhase with subState 0.
            GameLogic.drawMessageBox(GameCanvas.frameGraphics);

            if (GameCanvas.actionPressed) {
                GameCanvas.phase = GameCanvas.nextPhase;
                GameCanvas.subState = 0;
            }
            break;

        case 59:
            // Action on lists 59 and 62 starts the cursor animation of 60 or 64.
            if (GameCanvas.actionPressed) {
                GameCanvas.phase = 60;
            }
            break;

        case 62:
            if (GameCanvas.actionPressed) {
                GameCanvas.phase = 64;
            }
            break;

        case 63: {
                // Chooses stats[5] over the palettes of part 5 for body stats[0], wrapping, and
                // writes it straight into the unit. Action asks to buy in 65. Keys 13, 1 or 2
                // restore stats[5] from the copy phase 61 saved and return to list 62;
                // keyStates[13] is zeroed so the shop-exit check below does not also act on the
                // same press.
                boolean moved = true;
                final int listSize = GameCanvas.spriteGrid[unit.stats[0]][5].paletteCount;
                int selection = unit.stats[5];

                if (GameCanvas.keyStates[3] < 0) {
                    --selection;
                } else if (GameCanvas.keyStates[4] < 0) {
                    ++selection;
                } else {
                    moved = false;
                }

                if (selection < 0) {
                    selection = listSize - 1;
                }

                if (selection >= listSize) {
                    selection = 0;
                }

                unit.stats[5] = selection;

                if (moved || GameCanvas.subState == 0) {
                    GameCanvas.screenVars[5] = 2;
                    GameCanvas.subState = 1;

                    arrowSprite.setAnim(1);
                    arrowSprite.draw(GameCanvas.frameGraphics);
                }

                menuItemSprite.setAnim(15);
                menuItemSprite.draw(GameCanvas.frameGraphics);
                menuItemSprite.advance();

                if (GameCanvas.actionPressed) {
                    GameCanvas.phase = 65;
                    GameCanvas.subState = -1;
                }

                if (GameCanvas.keyStates[13] < 0 || GameCanvas.keyStates[1] < 0 || GameCanvas.keyStates[2] < 0) {
                    GLoftMMN.playSound(3);
                    GameCanvas.phase = 62;
                    GameCanvas.keyStates[13] = 0;
                    unit.stats[5] = GameCanvas.screenVars[16];
                }
                break;
            }

        case 65:
            // Fixed price of 10 gold. Cancel restores stats[5] and returns to the chooser; accept
            // deducts 10 and exits through 66.
            if (GameCanvas.subState == -1) {
                GameLogic.openConfirmBox(GLoftMMN.getString(864) + " $" + BattleView.formatGold(10), (byte) -56);
                GameCanvas.subState = 0;
            } else {
                MenuRenderer.drawConfirmBox(GameCanvas.frameGraphics);

                if (GameCanvas.actionPressed) {
                    if (GameCanvas.subState == 0) {
                        unit.stats[5] = GameCanvas.screenVars[16];
                        GameCanvas.phase = 63;
                    } else if (GameCanvas.subState == 1) {
                        unit.stats[35] -= 10;
                        GameCanvas.phase = 66;
                    }
                }
            }
            break;

        default:
            break;
        }

        // Overlay animation 3 on the list and colour screens once subState is non-zero; the
        // arrow's previous animation is put back afterwards.
        if (arrowSprite != null && !arrowAnimUpdated && GameCanvas.subState != 0 && (GameCanvas.phase == 59 || GameCanvas.phase == 62 || GameCanvas.phase == 63 || GameCanvas.phase > 39 && GameCanvas.phase < 43)) {
            final int savedFrame = arrowSprite.animIndex;
            arrowSprite.setAnim(3);
            arrowSprite.draw(GameCanvas.frameGraphics);
            arrowSprite.setAnim(savedFrame);
        }

        // Back keys: in the row chooser 42 and the palette chooser 63, keys 13, 1 or 2 return to
        // list 40 or 62. On lists 40, 59 and 62, key 13 leaves the shop through 66; leaving 62
        // restores stats[4] and [5], and leaving 40 or 59 calls checkTutorialStep.
        if (GameCanvas.phase != 40 && GameCanvas.phase != 59 && GameCanvas.phase != 62) {
            if ((GameCanvas.phase == 42 || GameCanvas.phase == 63) && (GameCanvas.keyStates[13] < 0 || GameCanvas.keyStates[1] < 0 || GameCanvas.keyStates[2] < 0)) {
                GLoftMMN.playSound(3);
                if (GameCanvas.phase == 42) {
                    GameCanvas.phase = 40;
                    GameCanvas.subState = 0;
                } else {
                    GameCanvas.phase = 62;
                }
            }
        } else if (GameCanvas.keyStates[13] < 0) {
            GLoftMMN.playSound(3);
            if (GameCanvas.phase != 40 && GameCanvas.phase != 59) {
                if (GameCanvas.phase == 62) {
                    unit.stats[4] = GameCanvas.screenVars[15];
                    unit.stats[5] = GameCanvas.screenVars[16];
                }
            } else {
                GameLogic.checkTutorialStep();
            }
            GameCanvas.phase = 66;
        }

        // Leaving the shop releases its resources one step per frame
        if (GameCanvas.phase == 66) {
            // Teardown runs one step per frame. The first frame drops the shop sprites and sets
            // subState 0, which the increment at the end turns into 1; steps 1 to 6 then reload
            // animations, drop both sprite grids, release frames, dispose frame set 0, dispose
            // frame sets from index 3 up, and release the stage. Step 7 restores the place the
            // shop was entered from and hands over to phase 20, and it is the only step that does
            // not advance subState.
            if (GameCanvas.uiSprites[4] != null) {
                GameCanvas.subState = 0;
                GameCanvas.uiSprites[4] = null;
                GameCanvas.uiActors[13] = null;
                GameCanvas.uiActors[14] = null;
                GameCanvas.uiActors[15] = null;
                GameCanvas.uiActors[16] = null;
            } else if (GameCanvas.subState == 1) {
                GameLogic.loadAnimations(true);
            } else if (GameCanvas.subState == 2) {
                GameCanvas.spriteGrid[0] = null;
                GameCanvas.spriteGrid[1] = null;
            } else if (GameCanvas.subState == 3) {
                GameWorld.releaseAllFrames();
            } else if (GameCanvas.subState == 4) {
                if (GameData.frameSets[0] != null) {
                    GameData.frameSets[0].dispose();
                    GameData.frameSets[0].release();
                    GameData.frameSets[0] = null;
                }
            } else if (GameCanvas.subState == 5) {
                for (int i = 3; i < GameData.frameSets.length; ++i) {
                    if (GameData.frameSets[i] != null) {
                        GameData.frameSets[i].dispose();
                        GameData.frameSets[i].release();
                        GameData.frameSets[i] = null;
                    }
                }
            } else if (GameCanvas.subState == 6) {
                GameWorld.releaseStage();
            } else if (GameCanvas.subState == 7) {
                GameCanvas.currentPlace = GameCanvas.shopEntryPlace;
                MenuRenderer.setScreenState(8);
                GameCanvas.phase = 20;
                GameCanvas.nextPhase = -1;
                GameCanvas.phaseTime = 0;
                GameData.loadStep = 0;
            }

            if (GameCanvas.subState != 7) {
                ++GameCanvas.subState;
            }
        }
    }

    /**
     * Runs one loading step per frame, chosen by subState 0 to 8, and draws a red progress bar
     * under it whose clip width is 170 * subState / 7 for a new game and 170 * subState / 30 when
     * continuing; step 3 of a new game gives 72 pixels. An exception thrown by a step is
     * swallowed, and subState still advances, so the sequence moves on.
     */
    static void runLoadingSequence() {
        if (GameCanvas.stateEntered) {
            GameCanvas.frameGraphics.setClip(0, 0, 176, 220);
            GameCanvas.frameGraphics.setColor(0);
            GameCanvas.frameGraphics.fillRect(0, 0, 176, 220);
        }

        try {
            GameCanvas.frameGraphics.setClip(0, 0, 176, 220);

            if (GameCanvas.subState == 0) {
                GLoftMMN.prepareLoading();
                GameCanvas.sequenceState = 1;
                GameCanvas.frameGraphics.setClip(0, 0, 176, 440);
                GameCanvas.frameGraphics.setColor(0);
                GameCanvas.frameGraphics.fillRect(0, 0, 176, 440);
            }

            if (GameCanvas.subState == 1) {
                // Step 1 shows message 752 for a new game or 753 when continuing, clears bit 256
                // of messageState when continuing, and decodes entry 1 of pack /1 into
                // currentImage, the picture the title screens draw.
                GLoftMMN.openPack("/3", 0);

                GameLogic.setMessage(GLoftMMN.getString(!GameData.continueMode ? 752 : 753), 2);

                if (GameData.continueMode) {
                    Unit.messageState &= ~256;
                }
                GLoftMMN.openPack("/1");
                final byte[] imageData = GLoftMMN.readEntry(1);
                GLoftMMN.closePack();
                GameCanvas.currentImage = Image.createImage(imageData, 0, imageData.length);

                final Sprite loadingSprite = GameCanvas.uiActors[7];
                loadingSprite.x = 88 << 8;
                loadingSprite.y = 110 << 8;
                loadingSprite.setAnim(47);
                loadingSprite.draw(GameCanvas.frameGraphics);
            }

            if (GameCanvas.subState == 2) {
                // Step 2 allocates 28 actors and 28 units; screenW stays 0 until step 4 sets 192
                // by 192.
                GameData.screenW = 0;

                GameCanvas.actors = new Sprite[28];
                GameCanvas.playerActionOverlay = new Sprite[1];
                GameCanvas.units = new Unit[28];
            }

            if (GameCanvas.subState == 3) {
                // Step 3 seeds the shared random generator with the current time.
                GLoftMMN.random = new Random(System.currentTimeMillis());
            }
            if (GameCanvas.subState == 4) {
                GameData.screenW = 192;
                GameData.screenH = 192;
            }

            if (GameCanvas.subState == 5) {
                GameLogic.loadTables();
                BattleView.loadActionRecords();
                BattleView.loadProfileTable();
                BattleView.loadUnitActionTable();
                GameLogic.loadScriptTable();
                GameLogic.loadEventTables();
            }

            if (GameCanvas.subState == 6) {
                // Step 6 loads sprite sets 7 and 9 into sprites[0] and [1], each with its part
                // table from the following pack entry (8 and 10). modulesPerStyle has six counters
                // because the part kinds run 0 to 5; updateNameEntry divides moduleCount by these
                // counts. The player unit 0 is created last.
                GameCanvas.moduleParts = new byte[2][];
                GameCanvas.modulesPerStyle = new byte[2][];

                for (int i = 7; i <= 9; i += 2) {
                    final int pack = (i - 7) / 2;
                    MenuRenderer.loadSprite(i, GameCanvas.sprites, pack, false, false, -1, false);
                    GameCanvas.moduleParts[pack] = GLoftMMN.readEntry(i + 1);
                    GameCanvas.modulesPerStyle[pack] = new byte[6];

                    // Count the modules of each part kind
                    for (int j = 0; j < GameCanvas.moduleParts[pack].length; ++j) {
                        byte cellValue;

                        if ((cellValue = GameCanvas.moduleParts[pack][j]) < 0) {
                            continue;
                        }
                        // Counts how many modules of each part kind (0 to 5) the set holds. Negative
                        // entries are skipped.
                        ++GameCanvas.modulesPerStyle[pack][cellValue];
                    }
                }

                GLoftMMN.closePack();
                GameLogic.loadAnimations(false);
                GameCanvas.units[0] = new Unit(9, 0, 0, false, false);
                GLoftMMN.closePack();
            }

            if (GameCanvas.subState == 7) {
                // Step 7 loads stage data and reads the progress bytes from entry 6.
                GameWorld.loadStageData(false);
                GameData.areaFlags = new byte[16];
                GameData.progress = GLoftMMN.readEntry(6);
                GLoftMMN.closePack();
            }

            if (GameCanvas.subState == 8) {
                // Step 8 finishes: continuing loads the save and goes to phase 20, while a new
                // game switches to screen state 17 and clears nameEntryStarted, which
                // updateNameEntry checks to run its first-frame set-up. subState -2 becomes -1
                // after the increment below.
                GameCanvas.sequenceState = 0;
                BattleView.loadData();
                GameWorld.loadUiSprites(true);

                if (GameData.continueMode) {
                    MenuRenderer.setScreenState(8);
                    MenuRenderer.saveOrLoadGame(false, false, false);

                    GameCanvas.phase = 20;
                    GameCanvas.phaseTime = 0;
                    GameCanvas.nextPhase = -1;
                } else {
                    MenuRenderer.setScreenState(17);
                    GameCanvas.nameEntryStarted = false;
                    GameCanvas.subState = -2;
                }
            }
        } catch (Exception ex) {
        }

        if (GameData.continueMode) {
            GameCanvas.frameGraphics.setClip(0, 0, 170 * GameCanvas.subState / 30, 220);
        } else {
            GameCanvas.frameGraphics.setClip(0, 0, 170 * GameCanvas.subState / 7, 220);
        }

        GameCanvas.frameGraphics.setColor(16711680);
        GameCanvas.frameGraphics.fillRect(5, 195, 176, 2);

        ++GameCanvas.subState;
    }

    /**
     * Runs the title menu. Entering the state sets subState -1, which rebuilds the menu over
     * currentImage; an open confirm box takes all input until answered. Action maps the visible
     * row to one of seven actions, and string 39 blinks on two frames of every four.
     */
    static void updateTitleMenu() {
        if (GameCanvas.stateEntered) {
            GameCanvas.subState = -1;
        }

        // Quit confirmation: choice 0 closes it and rebuilds the menu on the next frame; choice 1
        // calls destroyApp(true) on the app instance.
        if (Unit.confirmText != null) {
            if (GameCanvas.stateEntered) {
                GameCanvas.frameGraphics.drawImage(GameCanvas.currentImage, 88, 110, 3);
                MenuRenderer.drawMenuPanel(GameCanvas.frameGraphics, false, false);
            }

            MenuRenderer.drawConfirmBox(GameCanvas.frameGraphics);

            if (GameCanvas.actionPressed) {
                if (GameCanvas.subState == 0) {
                    Unit.confirmText = null;
                    GameCanvas.subState = -1;
                    return;
                }

                if (GameCanvas.subState == 1) {
                    GLoftMMN.instance.destroyApp(true);
                }
            }
            return;
        }

        if (GameCanvas.subState == -1) {
            GameCanvas.frameGraphics.drawImage(GameCanvas.currentImage, 88, 110, 3);
            // A save is checked with saveOrLoadGame, in a mode picked by whether saveHandle
            // exists; the row count passed on is 7 with a save and 6 without.
            int saveMask = 0;

            if (GameCanvas.saveHandle == null) {
                if (MenuRenderer.saveOrLoadGame(false, true, true)) {
                    saveMask = 1;
                }
            } else if (MenuRenderer.saveOrLoadGame(false, true, false)) {
                saveMask = 1;
            }

            GameCanvas.subState = 7;

            if (saveMask == 0) {
                --GameCanvas.subState;
            }

            MenuRenderer.initMenuItems(GameCanvas.subState, 0, false);
            int actionIndex = 0;

            // Rows use action ids 3 to 10 as text ids, skipping 6: 3 always, 4 only with a save, 5
            // only when appPropsValid, and 7 to 10 always. The row with text 5 shows icon 26 until
            // extrasVisited is set, which action 2 does.
            for (int menuAction = 3; menuAction <= 10; ++menuAction) {
                if (menuAction != 6) {
                    if (saveMask == 1 && menuAction == 4 || menuAction >= 7 || menuAction == 3 || menuAction == 5 && GameCanvas.appPropsValid) {
                        GameCanvas.menuRowTextIds[actionIndex] = menuAction;

                        if (menuAction == 5 && GameCanvas.appPropsValid) {
                            MenuRenderer.saveOrLoadSettings(false, true);

                            if (GameCanvas.extrasVisited == 0) {
                                GameCanvas.menuRowIcons[actionIndex] = 26;
                            }
                        }
                        ++actionIndex;
                    }
                }
            }
            GameCanvas.menuParams[2] = 11;
            GameCanvas.menuParams[3] = 12;
            GameCanvas.menuParams[5] = -1;
            GameCanvas.subState = 0;
        }

        MenuRenderer.updateMenuSelection(false);
        MenuRenderer.drawMenuPanel(GameCanvas.frameGraphics, false, false);

        if (GameCanvas.actionPressed) {
            // The chosen position becomes an action number by skipping rows not shown. With
            // menuParams[1] at 6, the count passed when no save was found, every position above 0
            // moves up one past action 1; without appPropsValid, every result from 2 moves up one
            // more. With no save and appPropsValid set, position 1 (text 5) becomes action 2; with
            // a save but no appPropsValid, position 2 (text 7) becomes action 3.
            int menuResult = GameCanvas.menuParams[0];

            // Map the visible menu position to the action, skipping hidden entries
            if (GameCanvas.menuParams[1] == 6 && menuResult > 0) {
                if (++menuResult >= 2) {
                    if (!GameCanvas.appPropsValid) {
                        ++menuResult;
                    }
                }
            } else if (menuResult >= 2) {
                if (!GameCanvas.appPropsValid) {
                    ++menuResult;
                }
            }

            switch (menuResult) {
                // Actions 0 and 1 start the loading sequence (screen state 7) for a new game or a
                // continue, as continueMode tells it, and free sound 5.
                case 0:
                    GameData.continueMode = false;
                    MenuRenderer.setScreenState(7);
                    GLoftMMN.freeSound(5);
                    break;

                case 1:
                    GameData.continueMode = true;
                    MenuRenderer.setScreenState(7);
                    GLoftMMN.freeSound(5);
                    break;

                case 2:
                    // Action 2 resets the next screen's selection and counters, marks the row as
                    // visited, reads the settings and moves to phase 69 under screen state 23.
                    GameCanvas.selectedIndex = 0;
                    GameCanvas.optionCount = 0;
                    GameCanvas.activeUrlCount = 0;
                    GameCanvas.menuCursorY = 52 + 35 * GameCanvas.selectedIndex;
                    GameCanvas.extrasVisited = 1;
                    MenuRenderer.saveOrLoadSettings(true, false);
                    GameCanvas.subState = 0;
                    GameCanvas.phase = 69;
                    System.out.println("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
                    GLoftMMN.playSound(5);
                    MenuRenderer.setScreenState(23);
                    break;

                case 3:
                    MenuRenderer.handleOptionMenu(28, 1);
                    MenuRenderer.setScreenState(19);
                    break;

                case 4:
                    MenuRenderer.setScreenState(21);
                    GameCanvas.subState = -1;
                    break;

                case 5:
                    MenuRenderer.setScreenState(20);
                    GameCanvas.subState = -1;
                    break;

                case 6:
                    GameLogic.openConfirmBox(GLoftMMN.getString(40), (byte) 40);
                    break;

                default:
                    break;
            }
        }

        // Blink: on two frames of every four the string is drawn twice, the first copy one pixel
        // right and down with style 1; on the other frames only its band is redrawn from
        // currentImage, which erases it.
        if (GameCanvas.frameCounter % 4L < 2L) {
            GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(39), 89, 196, 33, 1);
            GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(39), 88, 195, 33, 0);
            return;
        }

        GameCanvas.frameGraphics.setClip(0, 195 - FrameSet.textHeight, 176, 13);
        GameCanvas.frameGraphics.drawImage(GameCanvas.currentImage, 88, 110, 3);
    }

    /**
     * Scrolls intro text lines up the screen one at a time. subState is the scroll offset in
     * pixels, with the line buffer drawn at y = 220 - subState; phase is the string id of the line
     * (0 to 17, then 0 again); phaseTicks is the line's text height; phaseTime counts the pause at
     * mid-screen. Key 13 skips to screen state 6 and frees the buffer.
     */
    static void runIntroScroll() {
        if (GameCanvas.subState == -1) {
            GameCanvas.subState = 440;
            GameCanvas.phase = -1;
            GameCanvas.phaseTime = 0;
            GameCanvas.phaseTicks = 0;
            GLoftMMN.openPack("/3", 2);
            GLoftMMN.closePack();
            GameData.introImage = Image.createImage(176, 220);
            GameData.introGraphics = GameData.introImage.getGraphics();
        }

        GameCanvas.frameGraphics.setClip(0, 0, 176, 220);
        GameCanvas.frameGraphics.setColor(0);
        GameCanvas.frameGraphics.fillRect(0, 0, 176, 220);

        // Once the current line has scrolled out, render the next one into the buffer
        if (GameCanvas.subState >= 220 + GameCanvas.phaseTicks) {
            // The new line is drawn at the top of the 176 by 220 buffer, and its height comes from
            // FrameSet.textHeight after measureText.
            GameCanvas.phaseTime = 0;
            GameCanvas.subState = 0;
            GameCanvas.phase++;

            if (GameCanvas.phase == 18) {
                GameCanvas.phase = 0;
            }
            final Graphics introGfx = GameData.introGraphics;
            introGfx.setColor(0);
            introGfx.fillRect(0, 0, 176, 220);
            final String line = GLoftMMN.getString(GameCanvas.phase);
            GameCanvas.fontSprite.measureText(line);
            GameCanvas.phaseTicks = FrameSet.textHeight;
            GameCanvas.fontSprite.drawText(introGfx, line, 88, 0, 17, 0);
        }

        boolean scrolled = false;

        // Once the line's middle reaches mid-screen (220 - offset + height / 2 at most 110) it is
        // held there: the offset is snapped to 110 + height / 2, so a 40-pixel line sits at offset
        // 130, drawn at y 90 with its middle at 110. phaseTime grows by 83 per held frame while
        // below 1500, so the hold lasts 19 frames; after that the line moves 5 pixels a frame
        // until the offset reaches 220 + height.
        if (GameCanvas.phaseTime < 1500 && 220 - GameCanvas.subState + GameCanvas.phaseTicks / 2 <= 110) {
            GameCanvas.phaseTime += 83;
            GameCanvas.subState = 220 + GameCanvas.phaseTicks / 2 - 110;
            scrolled = true;
        }

        GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(19), 175, 208, 40, 0);
        GameCanvas.uiSprites[3].paintAFrame(GameCanvas.frameGraphics, 31, 0, 164, 211, 0, 0, 0);

        // Text is clipped to the top 198 pixels, keeping it off the bottom strip with string 19
        // and its icon.
        GameCanvas.frameGraphics.setClip(0, 0, 176, 198);
        GameCanvas.frameGraphics.drawImage(GameData.introImage, 0, 220 - GameCanvas.subState, 20);

        if (!scrolled) {
            GameCanvas.subState += 5;
        }

        if (GameCanvas.keyStates[13] < 0) {
            GameCanvas.subState = -1;
            GameCanvas.phase = -1;
            GameCanvas.phaseTime = -1;
            MenuRenderer.setScreenState(6);
            GLoftMMN.openPack("/3", 1);
            GLoftMMN.closePack();
            GameData.introImage = null;
            GameData.introGraphics = null;
        }
    }

    /**
     * Shows one of two tips (strings 754 and 755), wrapped to 140 pixels; subState is the tip
     * index and -1 on entry. Key 14 cycles the tips and key 13 returns to screen state 6.
     */
    static void runTipScreen() {
        final short[] tipIds = {
            754, 755
        };
        GameCanvas.frameGraphics.setColor(0);
        GameCanvas.frameGraphics.fillRect(0, 0, 176, 220);

        if (GameCanvas.subState == -1) {
            GameCanvas.subState = 0;
            GLoftMMN.openPack("/3", 0);
            GLoftMMN.closePack();
        }

        GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GameLogic.wrapText(GLoftMMN.getString(tipIds[GameCanvas.subState]), 140), 88, 110, 3, 0);
        GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(794), 175, 208, 40, 0);
        GameCanvas.uiSprites[3].paintAFrame(GameCanvas.frameGraphics, 31, 0, 164, 211, 0, 0, 0);
        GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(900), 1, 208, 36, 0);
        GameCanvas.uiSprites[3].paintAFrame(GameCanvas.frameGraphics, 31, 0, 12, 211, 0, 0, 0);

        if (GameCanvas.keyStates[14] < 0) {
            ++GameCanvas.subState;
            GameCanvas.subState %= tipIds.length;
        }

        if (GameCanvas.keyStates[13] < 0) {
            GameCanvas.subState = -1;
            MenuRenderer.setScreenState(6);
            GLoftMMN.openPack("/3", 1);
            GLoftMMN.closePack();
        }
    }

    /**
     * Press-start screen: the first frame (subState 0) loads sound 20 from pack /19 and plays
     * sound 5. A pending restart or action moves to screen state 6 and leaves subState -1 for the
     * next screen. String 1 blinks on two frames of every four over currentImage.
     */
    static void runPressStart() {
        if (GameCanvas.subState == 0) {
            GLoftMMN.openPack("/19");
            GLoftMMN.loadSound(20);
            GLoftMMN.closePack();
            GLoftMMN.playSound(5);
            GameCanvas.subState = 1;
        }

        if (GameCanvas.restartPending) {
            GameCanvas.restartPending = false;
            GameCanvas.subState = -1;
            MenuRenderer.setScreenState(6);
            return;
        }

        GameCanvas.frameGraphics.drawImage(GameCanvas.currentImage, 88, 110, 3);

        if (GameCanvas.frameCounter % 4L < 2L) {
            GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(1), 89, 196, 33, 1);
            GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(1), 88, 195, 33, 0);
        }

        if (GameCanvas.actionPressed) {
            GameCanvas.subState = -1;
            MenuRenderer.setScreenState(6);
        }
    }

    /**
     * Shows string 0 with strings 14 and 13 in the bottom right and left corners; key 13 sets
     * soundEnabled false and key 14 sets it true, and both go to screen state 5 with subState 0.
     */
    static void runSoundOptions() {
        GameCanvas.frameGraphics.setColor(0);
        GameCanvas.frameGraphics.fillRect(0, 0, 176, 220);
        GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(0), 88, 110, 3, 0);
        GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(14), 175, 211, 40, 0);
        GameCanvas.fontSprite.drawText(GameCanvas.frameGraphics, GLoftMMN.getString(13), 2, 211, 36, 0);

        if (GameCanvas.keyStates[13] < 0) {
            GLoftMMN.soundEnabled = false;
            MenuRenderer.setScreenState(5);
            GameCanvas.subState = 0;
        }

        if (GameCanvas.keyStates[14] < 0) {
            GLoftMMN.soundEnabled = true;
            MenuRenderer.setScreenState(5);
            GameCanvas.subState = 0;
        }
    }

}
