/*
 * Loads level tables from packed resource entries into GameData, walks their variable-length
 * records, and drives the battle and menu screens: pairing units, picking a nearby target, the
 * action wheel and its sub-menu, the bottom message bar, the clock and gold readouts, and timed
 * player actions with their animated stat changes. All shared state is static fields on GameCanvas
 * and GameData. refreshTargets fills targetIndices and targetCount, which pickNearbyTarget and
 * drawActionWheel read. applyStats fills statSnapshot and statLabels, which finishAction,
 * drawGoldBar and drawStatRows read. startAction sets up an action that finishAction then checks
 * on every call until it completes and hands on through nextPhase 6 or 7. The loaders (loadData,
 * loadActionRecords, loadUnitActionTable, loadProfileTable) must run before any lookup that reads
 * their tables.
 */
import javax.microedition.lcdui.Graphics;

/**
 * BattleView — level tables access and battle/menu rendering.
 */
final class BattleView {

    // =================================================================
    //  PAIR UNITS
    // =================================================================

    static void pairUnits(int slot) {
        // Starts at index 1, so units[0], which the rest of this class treats as the player, is
        // never paired. A slot of -1 pairs every match; any other value pairs only where either
        // unit's state[6] low byte equals slot.
        for (int u = 1; u < GameCanvas.units.length; u++) {
            Unit unit;
            if ((unit = GameCanvas.units[u]) != null && unit.isActive()) {
                // Clearing the low 8 bits snaps the 8.8 fixed-point position to the origin of its
                // tile, so the plus or minus 256 probes below land on the diagonal neighbour
                // tiles.
                int x = unit.position[0] & 0xFFFFFF00;
                int y = unit.position[1] & 0xFFFFFF00;
                // The low byte of state[2] is this unit's type, which indexes the 5-byte rows of
                // unitActionTable.
                int type = unit.state[2] & 0xFF;
                int kind;
                // unitActionTable stores 5 bytes per type after a 1-byte header; byte 2 is the partner
                // kind, where 255 means no pairing.
                if ((kind = GameData.unitActionTable[1 + type * 5 + 2] & 0xFF) != 255) {
                    Unit partner = null;
                    int partnerIdx;
                    // Bits 9-13 of the cell flags (mask 0x3E00) hold a unit index, with 0 meaning
                    // the cell has no unit. For example, flags 0x0A00 give index 5. The +x, -y
                    // neighbour is checked first.
                    if ((partnerIdx = (GameWorld.getCellFlags(x + 256, y - 256) & 0x3E00) >> 9) != 0) {
                        partner = GameCanvas.units[partnerIdx];
                    } else {
                        int fallbackIdx;
                        // The opposite diagonal is tried only when the first neighbour holds no
                        // unit.
                        if ((fallbackIdx = (GameWorld.getCellFlags(x - 256, y + 256) & 0x3E00) >> 9) != 0) {
                            partner = GameCanvas.units[fallbackIdx];
                        }
                    }
                    // Either unit matching slot is enough, so pairing a single slot also
                    // repositions the pair it belongs to.
                    if (partner != null && (slot == -1 || (unit.state[6] & 0xFF) == slot
                            || (partner.state[6] & 0xFF) == slot)) {
                        // Byte 3 of the type row is a percentage of a tile. The 8.8 offset is 255
                        // * pct / 100, so pct 50 gives 127, about half a tile, applied as +x and
                        // -y from the unit's exact position.
                        int pct = GameData.unitActionTable[1 + type * 5 + 3] & 0xFF;
                        int off = 255 * pct / 100;
                        partner.setPosition(unit.position[0] + off, unit.position[1] - off);
                        // Each unit is told the other's kind, with role 0 for the unit and 1 for
                        // the partner, so their animations are set up as a pair.
                        unit.setAnimation(type, 0, kind);
                        partner.setAnimation(kind, 1, type);
                        if (partner.effectSprite != null) {
                            // The partner's effect sprite is pulled left in proportion to the same
                            // percentage. With pct 50, (32 * 50 << 8) / 200 = 2048, which is 8
                            // pixels in 8.8.
                            partner.effectSprite.x -= (32 * pct << 8) / 200;
                        }
                        // Each unit keeps the other's slot byte so the two can later be found as a
                        // pair; openActionWheel reads this through state[12].
                        unit.state[12] = partner.state[6];
                        partner.state[12] = unit.state[6];
                    }
                }
            }
        }
    }

    // =================================================================
    //  FIND ENTRY
    // =================================================================

    static int findEntry(int group, int index) {
        // actionRecords is a run of groups, each a 4-byte header whose byte 3 counts entries; every
        // entry has a 7-byte header, byte 6 rows of 4 bytes each, then byte 5 sub-records that
        // each have 3 bytes, a count byte and 4 bytes per count.
        int pos = 0;
        // With index -1, the result is the offset of group `group`'s 4-byte header; with index of
        // 0 or more, it is the offset of entry `index` inside that group. For findEntry(1, -1),
        // the first pass skips all of group 0 and group becomes 0, so the loop stops at group 1's
        // header. For findEntry(1, 2), group is 0 after that pass but index is not -1, so a second
        // pass returns the entry-2 offset. An index at or past the group's count falls out with
        // group -1 and returns the offset just past that group.
        do {
            int count = GameData.actionRecords[pos + 3] & 0xFF;
            int k = 0;
            // Only the call (0, -1) skips this block; it runs once and returns 0, the first
            // group's header.
            if (group != 0 || index != -1) {
                pos += 4;
                for (; k < count; k++) {
                    // The early return can only fire on the pass where group has been counted down
                    // to 0, that is, inside the requested group.
                    if (group == 0 && index != -1 && k == index) return pos;
                    int subCount = GameData.actionRecords[pos + 5] & 0xFF;
                    int rows = GameData.actionRecords[pos + 6] & 0xFF;
                    pos += 7;
                    pos += rows * 4;
                    for (; subCount > 0; subCount--) {
                        pos += 3;
                        pos += 1 + (GameData.actionRecords[pos] & 0xFF) * 4;
                    }
                }
                group--;
            }
        } while (group > 0 || group >= 0 && index != -1);
        return pos;
    }

    // =================================================================
    //  LOAD ACTION RECORDS
    // =================================================================

    static void loadActionRecords() {
        // Replaces the table that findEntry, drawActionWheel and drawMenuList walk, so those must
        // not run before this.
        GameData.actionRecords = GLoftMMN.readEntry(1);
    }

    // =================================================================
    //  LOAD UNIT ACTION TABLE
    // =================================================================

    static void loadUnitActionTable() {
        // pairUnits indexes this table as a 1-byte header followed by 5 bytes per unit type.
        GameData.unitActionTable = GLoftMMN.readEntry(3);
    }

    // =================================================================
    //  LOAD PROFILE TABLE
    // =================================================================

    static void loadProfileTable() {
        // profileFieldOffset and profileKind read this table's column offsets, so it must be
        // loaded before either runs.
        GameData.profileTable = GLoftMMN.readEntry(2);
    }

    // =================================================================
    //  PROFILE FIELD OFFSET
    // =================================================================

    static int profileFieldOffset(int col, int row) {
        // The first 2 * colCount bytes after the count byte at 0 are little-endian offsets, one per
        // column; col must be below profileTable[0].
        int idx = (GameData.profileTable[1 + col * 2] & 0xFF)
                | (GameData.profileTable[1 + col * 2 + 1] & 0xFF) << 8;
        // The count sits right after the offset table, at 1 + colCount * 2, and is used for every
        // column when row is negative.
        int colCount = GameData.profileTable[0] & 0xFF;
        int count = GameData.profileTable[1 + colCount * 2] & 0xFF;
        // Skips the column's first byte, which profileKind returns as the column kind; values
        // start after it.
        idx++;
        int limit = row;
        if (row < 0) {
            limit = count;
        }
        // Steps over `limit` values, each an op byte whose low 2 bits give its size. Mode 0 has 1
        // more byte, mode 1 has 2, mode 2 has (op >> 2) & 63 more, and mode 3 has none. For
        // example, op 0x0E is mode 2 with 3 payload bytes, 4 bytes in all. A negative row skips
        // `count` values, which yields the end of the column.
        for (int k = 0; k < limit; k++) {
            byte op;
            int mode;
            if ((mode = (op = GameData.profileTable[idx++]) & 3) == 0) {
                idx++;
            } else if (mode == 1) {
                idx += 2;
            } else if (mode == 2) {
                idx += (op & 0xFC) >> 2;
            }
        }
        return idx;
    }

    // =================================================================
    //  PROFILE KIND
    // =================================================================

    static int profileKind(int col) {
        // Same little-endian column offset as profileFieldOffset. The byte there is returned
        // signed, and drawUnitInfo treats a negative result as no marker.
        int idx = (GameData.profileTable[1 + col * 2] & 0xFF)
                | (GameData.profileTable[1 + col * 2 + 1] & 0xFF) << 8;
        return GameData.profileTable[idx];
    }

    // =================================================================
    //  OPEN ACTION WHEEL
    // =================================================================

    static void openActionWheel(Graphics graphics, int action) {
        // At depth 2 the wheel is past its last level, so action 4 hands off to drawMenuList with
        // closing true, which either starts the interaction or moves to phase 16.
        if (GameCanvas.selectionDepth == 2 && action == 4) {
            drawMenuList(graphics, true);
        } else {
            // An entity target only needs facing. A unit target at the top level also clears the
            // three selection levels and turns both units toward each other.
            if (GameData.targetEntity >= 0) {
                GameWorld.faceEntity(GameData.targetEntity);
            } else if (GameCanvas.selectionDepth == 0) {
                GameCanvas.selectionStack[0] = -1;
                GameCanvas.selectionStack[1] = -1;
                GameCanvas.selectionStack[2] = -1;
                Unit self = GameCanvas.units[0];
                Unit other = GameCanvas.units[GameData.targetUnit];
                // state[5] of a unit is the index of its Sprite in GameCanvas.actors.
                Sprite otherActor = GameCanvas.actors[other.state[5]];
                GameWorld.faceUnit(self, other);
                GameWorld.faceUnit(other, self);
                otherActor.setAnim(0);
                int partnerIdx;
                // state[12] holds the partner slot byte that pairUnits stored, used here as a
                // units index; 0 means no partner, and the partner's animation is reset too.
                if ((partnerIdx = other.state[12] & 0xFF) != 0) {
                    GameCanvas.actors[GameCanvas.units[partnerIdx].state[5] & 255].setAnim(0);
                }
                // Pausing the target must come after both units face each other and their
                // animations are reset.
                other.paused = true;
            }
            // nextPhase records which wheel (3 or 4) was opened. Animation 15 on the panel is the
            // opening animation that drawActionWheel plays before listing rows.
            GameCanvas.nextPhase = (byte) action;
            GameCanvas.uiActors[0].setAnim(15);
            GameCanvas.selectedSlot = 0;
        }
    }

    // =================================================================
    //  DRAW ACTION WHEEL
    // =================================================================

    static void drawActionWheel(Graphics graphics, int action) {
        // Stays -1 except at depth 1 of action 4, where it holds the group chosen at depth 0.
        byte selectedGroup = -1;
        Sprite panel = GameCanvas.uiActors[0];
        Sprite listSprite = GameCanvas.uiActors[3];
        Sprite cursor = GameCanvas.uiActors[4];
        // Sprite coordinates are 8.8 fixed point, so 12800 and 38912 place the panel at pixel (50,
        // 152).
        panel.x = 12800;
        panel.y = 38912;
        // The row count of the shown level is set before the opening animation too, since the
        // keys are taken (GameCanvas phases 3/4) while the panel still opens.
        if (action == 3) {
            GameCanvas.panelRowCount = GameData.targetCount;
        } else if (action == 4) {
            if (GameCanvas.selectionDepth == 0) {
                GameCanvas.panelRowCount = 4;
            } else if (GameCanvas.selectionDepth == 1) {
                // At depth 1 the entry list comes from the group chosen at depth 0; selectedGroup
                // is kept for the row lookups below.
                int entry = findEntry(selectedGroup = GameCanvas.selectionStack[GameCanvas.selectionDepth - 1], -1);
                // Byte 3 of a group header is its entry count.
                GameCanvas.panelRowCount = GameData.actionRecords[entry + 3];
            }
        }
        // On the first frame of the opening animation, the map and units are refreshed once so the
        // panel draws over an up-to-date scene.
        if (panel.animIndex == 15 && panel.frame == 0) {
            updateNearest();
            GameWorld.drawMap(graphics);
            refreshUnits();
        }
        // While the opening animation plays, only the panel frames are drawn and the call returns
        // early. When it finishes, animIndex becomes -1, so the next call skips this block and
        // lists the rows.
        if (panel.animIndex == 15) {
            panel.frames.paintAFrame(graphics, 5, 0, panel.x >> 8, panel.y >> 8, 0, 0, 0);
            panel.frames.paintAFrame(graphics, 6, 0, panel.x >> 8, panel.y >> 8, 0, 0, 0);
            panel.draw(graphics);
            if (panel.isFinished()) {
                panel.animIndex = -1;
                return;
            }
            panel.advance();
            return;
        }
        // Each selected slot has its own panel animation, 17 + slot.
        panel.setAnim(17 + GameCanvas.selectedSlot);
        int frameKind;
        int changed;
        // Frames 16-19 are the settled panel frames. Any other frame means the panel is moving, so
        // the scene is redrawn. slotChanged then forces one more redraw on the first settled
        // frame, after which it is cleared. Trace: a moving frame sets changed 1 and slotChanged
        // true; on the next settled frame changed is 0 but slotChanged triggers the redraw and is
        // set false.
        if ((changed = (frameKind = GameWorld.getCurrentFrame(panel)) != 16
                && frameKind != 17 && frameKind != 18 && frameKind != 19 ? 1 : 0) != 0
                || GameCanvas.slotChanged) {
            updateNearest();
            GameWorld.drawMap(graphics);
            refreshUnits();
            if (changed != 0) {
                GameCanvas.slotChanged = true;
            } else {
                GameCanvas.slotChanged = false;
            }
        }
        panel.frames.paintAFrame(graphics, 5, 0, panel.x >> 8, panel.y >> 8, 0, 0, 0);
        panel.frames.paintAFrame(graphics, 6, 0, panel.x >> 8, panel.y >> 8, 0, 0, 0);
        listSprite.setAnim(4);
        // The list backdrop is skipped in phases 34 and 16.
        if (GameCanvas.phase != 34 && GameCanvas.phase != 16) {
            listSprite.x = panel.x;
            listSprite.y = panel.y;
            listSprite.draw(graphics);
            listSprite.advance();
        }
        // Rows are drawn from last to first. Each row's pixel position is the panel's plus the
        // per-row offset that the panel's frame set gives for the current frameKind.
        for (int row = GameCanvas.panelRowCount - 1; row >= 0; row--) {
            int px = (panel.x >> 8) + panel.frames.getOffsetX(frameKind, row);
            int py = (panel.y >> 8) + panel.frames.getOffsetY(frameKind, row);
            panel.frames.paintAFrame(graphics, 14, 0, px, py, 0, 0, 0);
            if (row == GameCanvas.selectedSlot) {
                cursor.x = px << 8;
                cursor.y = py << 8;
                // The cursor uses animation 9 in phase 34 and 8 otherwise.
                if (GameCanvas.phase == 34) {
                    cursor.setAnim(9);
                } else {
                    cursor.setAnim(8);
                }
                cursor.draw(graphics);
            }
            int icon = -1;
            int label = -1;
            // For action 3, the rows are the target actions that refreshTargets gathered. A -1
            // entry shows icon 21 with string 0. Otherwise the action row's byte 5 is used both as
            // the label string id and as the key for findItemSlot, whose byte 1 gives the icon.
            if (action == 3) {
                int slotIdx;
                if ((slotIdx = GameData.targetIndices[row]) == -1) {
                    icon = 21;
                    label = 0;
                } else {
                    icon = findItemSlot(label = readItemByte(slotIdx, 5), 1);
                }
            } else if (GameCanvas.selectionDepth == 0) {
                // At depth 0 each row is a group, with its label at header byte 0 and icon at byte
                // 2. At depth 1 the same bytes are read from the entries of the chosen group.
                int entry = findEntry(row, -1);
                icon = GameData.actionRecords[entry + 2];
                label = GameData.actionRecords[entry];
            } else if (GameCanvas.selectionDepth == 1) {
                int entry = findEntry(selectedGroup, row);
                icon = GameData.actionRecords[entry + 2];
                label = GameData.actionRecords[entry];
            }
            GameCanvas.uiSprites[1].paintAFrame(graphics, icon, 0, px, py, 0, 0, 0);
            if (row == GameCanvas.selectedSlot) {
                int[] pos;
                // The label is drawn only for the selected row, at the cursor's point 0, and is
                // skipped when the cursor frame has no such point (null).
                if ((pos = cursor.getPoint(0)) != null) {
                    GameCanvas.fontSprite.drawText(graphics, GLoftMMN.getString(label),
                            pos[0], pos[1], 20, 1);
                }
                if (!cursor.isFinished()) {
                    cursor.advance();
                }
            }
        }
    }

    // =================================================================
    //  DRAW MENU LIST
    // =================================================================

    static void drawMenuList(Graphics graphics, boolean closing) {
        // uiActors[4] is the same sprite drawActionWheel uses as its cursor, so the sub-menu is
        // anchored where the cursor last stood.
        Sprite panel = GameCanvas.uiActors[0];
        Sprite list = GameCanvas.uiActors[4];
        // Needs selectionDepth of at least 2, as the entry is found from the two most recent
        // selections.
        byte group = GameCanvas.selectionStack[GameCanvas.selectionDepth - 2];
        // group is the depth-0 choice and index the depth-1 choice, so findEntry lands on the
        // chosen entry.
        byte index = GameCanvas.selectionStack[GameCanvas.selectionDepth - 1];
        int entry = findEntry(group, index);
        // Entry byte 5 counts the sub-items, which start after the 7-byte header and byte-6 rows
        // of 4 bytes each.
        int count = GameData.actionRecords[entry + 5] & 0xFF;
        int itemPos = entry + (7 + (GameData.actionRecords[entry + 6] & 0xFF) * 4);
        // Closing with no sub-items starts the interaction at once; otherwise phase 16 shows the
        // sub-menu with its first item selected.
        if (closing) {
            if (count <= 0) {
                GameWorld.startInteraction(graphics, false);
            } else {
                GameCanvas.phase = 16;
                GameCanvas.selectedSlot = 0;
            }
        } else {
            // Selection depth and slot are temporarily rewound so drawActionWheel redraws the
            // parent level with the chosen entry highlighted. Both are restored afterwards, and
            // phase is forced to 16.
            byte savedSlot = GameCanvas.selectedSlot;
            GameCanvas.selectedSlot = index;
            GameCanvas.selectionDepth--;
            drawActionWheel(graphics, 4);
            GameCanvas.phase = 16;
            GameCanvas.selectionDepth++;
            GameCanvas.selectedSlot = savedSlot;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            int[] labels = new int[count];
            for (int k = 0; k < count; k++) {
                // Each sub-item begins with a 2-byte label id. Its size is 4 bytes plus 4 for each
                // count in byte 3, the same stride findEntry uses.
                labels[k] = (GameData.actionRecords[itemPos] & 0xFF)
                        | (GameData.actionRecords[itemPos + 1] << 8);
                itemPos += 4 + (GameData.actionRecords[itemPos + 3] & 0xFF) * 4;
            }
            int[] anchor = list.getPoint(0);
            // Items are drawn bottom-up, each 13 pixels above the next, with the last item at the
            // sprite's y. With count 3, item 0 sits 26 pixels higher. Frame 12 marks the selected
            // item and 11 the rest.
            for (int k = count - 1; k >= 0; k--) {
                int frame = 11;
                if (k == GameCanvas.selectedSlot) {
                    frame = 12;
                }
                panel.frames.paintAFrame(graphics, frame, 0,
                        list.x >> 8, (list.y >> 8) - 13 * (count - 1 - k), 0, 0, 0);
                int tx = anchor[0];
                // Text is placed relative to the cursor's point 0; the last item's text is 12
                // pixels above it and each earlier item 13 more.
                int ty = anchor[1] - 13 * (count - k) + 1;
                GameCanvas.fontSprite.drawText(graphics, GLoftMMN.getString(labels[k]),
                        tx, ty, 20, 1);
            }
        }
    }

    // =================================================================
    //  PICK NEARBY TARGET
    // =================================================================

    static void pickNearbyTarget(int x, int y) {
        // x and y are 8.8 positions. The previous targets are kept so that a change can be
        // detected after the search.
        int prevEntity = GameData.targetEntity;
        int prevUnit = GameData.targetUnit;
        // Both targets are cleared first, so if nothing qualifies the call returns with both at -1
        // and leaves the message queue as it was.
        GameData.targetEntity = -1;
        GameData.targetUnit = -1;
        int tx = x >> 8;
        int ty = y >> 8;
        // The search covers the 3x3 tiles around (x, y). The tile the player faces, found by
        // adding self.direction, wins outright. Otherwise the closest qualifying candidate is
        // kept, and ties go to the later tile.
        int best = 25600000;
        Unit self = GameCanvas.units[0];
        int sx = x + self.direction[0];
        int sy = y + self.direction[1];
        int sxTile = sx >> 8;
        int syTile = sy >> 8;
        for (int cx = tx - 1; cx <= tx + 1; cx++) {
            for (int cy = ty - 1; cy <= ty + 1; cy++) {
                int tile = GameWorld.getCellFlags(cx << 8, cy << 8);
                int cellX = (cx << 8) + 127;
                int cellY = (cy << 8) + 127;
                if ((tile & 0x3E00) != 0) {
                    int idx = (tile & 0x3E00) >> 9;
                    // Units are skipped when the low byte of state[11] is 6, when they are not
                    // visible, or when their sprite is at pixel x 0 or less or at pixel y 196 or
                    // more, which is the bottom bar.
                    if ((GameCanvas.units[idx].state[11] & 0xFF) != 6) {
                        Sprite sp = GameCanvas.actors[GameCanvas.units[idx].state[5] & 0xFF];
                        if (GameCanvas.units[idx].visible
                                && sp.x >> 8 > 0 && sp.y >> 8 < 196) {
                            // The distance runs from the cell centre, 127 in 8.8, and is squared
                            // and shifted down by 8. A centre 127 away in x only gives 127 * 127
                            // >> 8 = 63.
                            int dist = ((cellX - x) * (cellX - x) >> 8)
                                    + ((cellY - y) * (cellY - y) >> 8);
                            if (cx == sxTile && cy == syTile) {
                                GameData.targetUnit = idx;
                                GameData.targetEntity = -1;
                                // Setting both counters past the range ends the inner loop now and
                                // the outer loop on its next step; the guard at the entity check
                                // also sees them.
                                cx = tx + 2;
                                cy = ty + 2;
                            } else if (dist <= best) {
                                GameData.targetUnit = idx;
                                GameData.targetEntity = -1;
                                best = dist;
                            }
                        }
                    }
                }
                // Tiles whose low bits are 2 carry object slots; bits 2-8 give a cell holding 4
                // cellSlots bytes, where -1 means empty.
                if (cx != tx + 2 && cy != ty + 2 && (tile & 3) == 2) {
                    int cell = (tile & 0x1FC) >> 2;
                    for (int k = 0; k < 4; k++) {
                        byte slotByte;
                        if ((slotByte = GameData.cellSlots[cell * 4 + k]) != -1) {
                            int entityId = slotByte & 0xFF;
                            short kind;
                            // An entity qualifies only with kind below 90, the table value for its
                            // state (entityData[3]) at 6 or less, and at least one available
                            // action from refreshTargets.
                            if ((kind = GameData.entityData[entityId][0]) < 90
                                    && GameWorld.readTableField(kind, 1,
                                    GameData.entityData[entityId][3]) <= 6) {
                                // refreshTargets overwrites targetIndices for each candidate,
                                // which is why it runs again below for the entity finally chosen.
                                refreshTargets(entityId);
                                // Kind 57 is left out while currentPlace is 23, 28 or 31.
                                if (GameData.targetCount > 0 && (kind != 57
                                        || GameCanvas.currentPlace != 28
                                        && GameCanvas.currentPlace != 23
                                        && GameCanvas.currentPlace != 31)) {
                                    if (cx == sxTile && cy == syTile) {
                                        GameData.targetEntity = entityId;
                                        GameData.targetUnit = -1;
                                        cx = tx + 2;
                                        cy = ty + 2;
                                        break;
                                    }
                                    int entityDist;
                                    // An entity can only become nearest while no unit is chosen,
                                    // so any qualifying unit takes precedence over entities. A
                                    // later unit with a distance no greater than best can still
                                    // replace an entity.
                                    if (GameData.targetUnit == -1
                                            && (entityDist = ((cellX - x) * (cellX - x) >> 8)
                                            + ((cellY - y) * (cellY - y) >> 8)) <= best) {
                                        GameData.targetEntity = entityId;
                                        GameData.targetUnit = -1;
                                        best = entityDist;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        Sprite hud1 = GameCanvas.uiActors[1];
        Sprite hud2 = GameCanvas.uiActors[2];
        String msg = null;
        int changedFlag;
        if (GameData.targetUnit == -1) {
            if (GameData.targetEntity == -1) {
                return;
            }
            changedFlag = prevEntity != GameData.targetEntity ? 1 : 0;
            // Rebuilds targetIndices for the chosen entity, since the search left them for the
            // last entity tested.
            refreshTargets(GameData.targetEntity);
            // Finds which range the entity's value falls in by subtracting each range length in
            // turn. With lengths 3 and 4 and value 5, 5 is not below 3, leaving 2; 2 is below 4,
            // so found is 1. found stays -1 when the value is past every range.
            int remaining = GameData.entityData[GameData.targetEntity][3];
            int found = -1;
            short kind;
            int count = GameWorld.readTableField(kind = GameData.entityData[GameData.targetEntity][0], 3, -1);
            for (int k = 0; k < count; k++) {
                int cost = GameWorld.readTableField(kind, 4, k);
                if (remaining < cost) {
                    found = k;
                    break;
                }
                remaining -= cost;
            }
            msg = GameWorld.getEntityName(GameData.entityData[GameData.targetEntity][0], found);
        } else {
            changedFlag = prevUnit != GameData.targetUnit ? 1 : 0;
        }
        // A new target restarts the hud animations and the idle count. An unchanged one counts up
        // frameDelta, and once idleTicks reaches 300 hud2 plays animation 2 and then 3.
        if (changedFlag != 0) {
            hud1.animIndex = -1;
            hud1.setAnim(0);
            hud2.animIndex = -1;
            GameData.idleTicks = 0;
        } else {
            if (GameData.idleTicks >= 300 && hud2.animIndex == -1) {
                hud2.setAnim(2);
            }
            if (hud2.animIndex == 2 && hud2.isFinished()) {
                hud2.setAnim(3);
            }
            GameData.idleTicks = (int) (GameData.idleTicks + GameCanvas.frameDelta);
        }
        // Drops the head message and, for an entity, queues its name with prefix 0. For a unit
        // target the queue only loses its head.
        dismissMessage();
        if (msg != null) {
            queueMessage(msg, 0);
        }
    }

    // =================================================================
    //  DRAW UNIT INFO
    // =================================================================

    static void drawUnitInfo(Graphics graphics, Sprite target, boolean showBubble, boolean showPanel, boolean hasTarget, Unit unit) {
        // The clip is the play area between the top bar (rows 0-19) and the bottom bar (from row
        // 196).
        Sprite hud1 = GameCanvas.uiActors[1];
        Sprite hud2 = GameCanvas.uiActors[2];
        graphics.setClip(0, 20, 176, 176);
        // The bubble over the target shows only once Unit.idleTime exceeds 500. With hasTarget it
        // sits 46 pixels (11776 in 8.8) above the target's anchor; otherwise it is centred
        // horizontally over the target's bounds at their top edge.
        if (showBubble && Unit.idleTime > 500L) {
            int[] bounds = target.getBounds();
            if (hasTarget) {
                hud2.x = target.x;
                hud2.y = target.y - 11776;
            } else {
                hud2.x = bounds[2] + bounds[0] >> 1;
                hud2.y = bounds[1];
            }
            // Animation 0 is replaced by 3 here, and a negative index leaves the bubble hidden.
            if (hud2.animIndex == 0) {
                hud2.setAnim(3);
            }
            if (hud2.animIndex >= 0) {
                hud2.draw(graphics);
                hud2.advance();
            }
        } else {
            int tileFlag;
            // Without the bubble, a unit whose profile column (state[13]) has a kind of 0 or more
            // gets marker frame 87 at the target's pixel x and the unit's top bound.
            if (unit != null && (tileFlag = profileKind(unit.state[13])) >= 0) {
                graphics.setClip(0, 20, 176, 176);
                GameCanvas.uiSprites[1].paintAFrame(graphics, 87, 0,
                        target.x >> 8, unit.bounds[1], 0, 0, 0);
            }
        }
        if (showPanel) {
            Sprite anchor = GameCanvas.actors[0];
            hud1.x = anchor.x;
            hud1.y = anchor.y - 11776;
            // Above the player the panel would sit higher than pixel 28 (7168), so it is moved 16
            // pixels left and placed 23 pixels above the anchor instead.
            if (hud1.y < 7168) {
                hud1.x = anchor.x - 4096;
                hud1.y = anchor.y - 5888;
            }
            hud1.draw(graphics);
            // When animation 1 ends it is set again so it repeats.
            if (hud1.animIndex == 1 && hud1.isFinished()) {
                hud1.animIndex = -1;
                hud1.setAnim(1);
            }
            if (!hud1.isFinished()) {
                hud1.advance();
            }
        }
    }

    // =================================================================
    //  CHECK TRAVEL SPOT
    // =================================================================

    static boolean checkTravelSpot(int x, int y) {
        // Travel spots are only checked while progress[31] is 0, on tiles whose low bits are 2,
        // through the same cellSlots layout pickNearbyTarget uses.
        int tile = GameWorld.getCellFlags(x, y);
        if (GameData.progress[31] == 0 && (tile & 3) == 2) {
            int cell = (tile & 0x1FC) >> 2;
            for (int k = 0; k < 4; k++) {
                byte slotByte;
                if ((slotByte = GameData.cellSlots[cell * 4 + k]) != -1) {
                    int entityId = slotByte & 0xFF;
                    short kind;
                    short param;
                    // Kind 94 with a parameter above -2 marks a travel spot.
                    if ((kind = GameData.entityData[entityId][0]) == 94
                            && (param = GameData.entityData[entityId][4]) > -2) {
                        // Hovering a new spot clears both targets and restarts hud1's animation 1.
                        // Staying on the same spot only refreshes the message.
                        if (GameData.hoverEntity != entityId) {
                            GameData.hoverEntity = entityId;
                            GameData.targetEntity = -1;
                            GameData.targetUnit = -1;
                            Sprite hud;
                            (hud = GameCanvas.uiActors[1]).animIndex = -1;
                            hud.setAnim(1);
                        }
                        dismissMessage();
                        // The message id is 141 plus the parameter's low byte; low bytes above
                        // 127, such as -1 read as 255, use 400 instead, and the id 169 (byte 28)
                        // is replaced by 917. For example, parameter 5 gives 146. Prefix 1 makes
                        // drawMessages use the hover styling.
                        int paramByte = param & 0xFF;
                        int msgId = 141 + paramByte;
                        if (paramByte > 127) {
                            msgId = 400;
                        }
                        if (msgId == 169) {
                            msgId = 917;
                        }
                        queueMessage(GLoftMMN.getString(msgId), 1);
                        return true;
                    }
                }
            }
        }
        // Leaving a travel spot resets hoverEntity so the next hover counts as new.
        GameData.hoverEntity = -1;
        return false;
    }

    // =================================================================
    //  DRAW TOP BAR
    // =================================================================

    static void drawTopBar(Graphics graphics, boolean showTop, boolean showBottom) {
        // Nothing is drawn while sequenceState is 1.
        if (GameCanvas.sequenceState == 1) {
            return;
        }
        graphics.setClip(0, 0, 176, 220);
        Sprite bar;
        // uiActors[7] is shared with drawMessages, drawClock and drawGoldBar, so its position and
        // animation are saved and restored around the drawing. Its bar position is pixel (88,
        // 110).
        int savedX = (bar = GameCanvas.uiActors[7]).x;
        int savedY = bar.y;
        int savedState = bar.animIndex;
        bar.x = 22528;
        bar.y = 28160;
        if (showTop) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 20);
            // Clearing the top strip wipes the gold readout. Setting previousMoney to -1 makes
            // drawGoldBar's comparison fail, unless stats[35] is itself -1, so the amount is
            // redrawn.
            Unit.previousMoney = -1;
            bar.setAnim(24);
            bar.draw(graphics);
        }
        if (showBottom) {
            graphics.setColor(0);
            graphics.fillRect(0, 196, 176, 24);
            bar.setAnim(25);
            bar.draw(graphics);
        }
        bar.x = savedX;
        bar.y = savedY;
        bar.animIndex = savedState;
    }

    // =================================================================
    //  QUEUE MESSAGE
    // =================================================================

    static void queueMessage(String text, int prefix) {
        // The prefix becomes the first character of the stored string. drawMessages drops exactly
        // one character, so the prefix must be a single digit, as the 0 and 1 used here are.
        GameData.messages.addElement(new StringBuffer().append(Integer.toString(prefix)).append(text).toString());
    }

    // =================================================================
    //  DRAW MESSAGES
    // =================================================================

    static void drawMessages(Graphics graphics) {
        // On entering a state, idleTime is set to 1000, past the 700 threshold below, and
        // lastMessage is cleared, so the head message is drawn again at once.
        if (GameData.messages == null) return;
        if (GameCanvas.stateEntered) {
            Unit.idleTime = 1000L;
            GameData.lastMessage = null;
        }
        graphics.setClip(0, 196, 176, 24);
        Sprite bar;
        (bar = GameCanvas.uiActors[7]).x = 22528;
        bar.y = 28160;
        // With an empty queue the bar is cleared with animation 30 only once, on the first frame
        // after a message was shown.
        if (GameData.messages.size() <= 0) {
            if (GameData.lastMessage != null) {
                bar.setAnim(30);
                bar.draw(graphics);
                GameData.lastMessage = null;
            }
        } else {
            // The head message is only read here and stays queued; dismissMessage is what removes
            // it.
            String text = (String) GameData.messages.elementAt(0);
            // Outside gameState 8 the bar is drawn every frame; in state 8 it is drawn only for
            // new text and once Unit.idleTime reaches 700.
            if (GameCanvas.gameState != 8
                    || (GameData.lastMessage == null
                    || GameData.lastMessage.compareTo(text) != 0)
                    && Unit.idleTime >= 700L) {
                int textFlag = 0;
                int pointIdx = 3;
                // A hovered travel spot uses animation 27 with text at point 2 and flag 1. An
                // entity target uses 29, and anything else uses 26, both with text at point 3.
                if (GameData.hoverEntity != -1) {
                    bar.setAnim(27);
                    bar.draw(graphics);
                    pointIdx = 2;
                    textFlag = 1;
                } else if (GameData.targetEntity != -1) {
                    bar.setAnim(29);
                    bar.draw(graphics);
                } else {
                    bar.setAnim(26);
                    bar.draw(graphics);
                }
                int[] pos = bar.getPoint(pointIdx);
                GameCanvas.fontSprite.drawText(graphics, text.substring(1),
                        pos[0], pos[1], 20, textFlag);
                GameData.lastMessage = text;
            }
        }
    }

    // =================================================================
    //  DISMISS MESSAGE
    // =================================================================

    static void dismissMessage() {
        // Removes only the head; the queue must already exist, as this does not check for null.
        if (GameData.messages.size() > 0)
            GameData.messages.removeElementAt(0);
    }

    // =================================================================
    //  CLEAR FINISHED HIGHLIGHT
    // =================================================================

    static void clearFinishedHighlight() {
        // The effect shown over Unit.highlighted (marker uiActors[18], arrow uiActors[17]) ends
        // once the arrow animation has played out.
        if (Unit.highlighted != null && GameCanvas.uiActors[17].isFinished()) {
            // Clearing highlighted once the arrow animation has finished ends the effect.
            Unit.highlighted = null;
        }
    }

    // =================================================================
    //  FORMAT TIME HELPER
    // =================================================================

    private static String formatTime(int hour, int minute) {
        // Takes a 24-hour time and returns only a two-digit 12-hour hour followed by suffix string
        // 839 or 840. Hours 1-11 and any hour-0 time except 0:00 use 839 (hour 0 shows as 12).
        // Exactly 0:00 shows 12 with 840, and 12-23 use 840, with 13-23 reduced by 12. For
        // example, 15:05 gives "03" plus string 840.
        int suffixIdx;
        if (minute == 0 && hour == 0) {
            hour = 12;
            suffixIdx = 840;
        } else if (hour == 0) {
            hour += 12;
            suffixIdx = 839;
        } else if (hour >= 1 && hour <= 11) {
            suffixIdx = 839;
        } else if (hour >= 12 && hour < 13) {
            suffixIdx = 840;
        } else {
            hour -= 12;
            suffixIdx = 840;
        }
        String suffix = GLoftMMN.getString(suffixIdx);
        if (hour < 10) {
            return new StringBuffer().append("0").append(hour).append(suffix).toString();
        }
        return new StringBuffer().append(hour).append(suffix).toString();
    }

    // =================================================================
    //  FORMAT CLOCK
    // =================================================================

    static String formatClock(long time, boolean twelveHour) {
        // time is in seconds. At 54300 seconds the hour is 15 and the minute 5, giving "15:05", or
        // in 12-hour form "03:05" followed by the suffix.
        long hours = time / 3600L % 24L;
        long minutes = time / 60L % 60L;
        String mm = new StringBuffer().append("").append(minutes).toString();
        if (minutes < 10L) {
            mm = new StringBuffer().append("0").append(mm).toString();
        }
        String result;
        if (twelveHour) {
            String full;
            // The 12-hour form splices ":mm" in before the last two characters of formatTime's
            // result, so this relies on the suffix being two characters long.
            int length = (full = formatTime((int) hours, (int) minutes)).length();
            result = new StringBuffer().append(full.substring(0, length - 2))
                    .append(":").append(mm).append(full.substring(length - 2, length)).toString();
        } else {
            String hh = new StringBuffer().append("").append(hours).toString();
            if (hours < 10L) {
                hh = new StringBuffer().append("0").append(hours).toString();
            }
            result = new StringBuffer().append(hh).append(":").append(mm).toString();
        }
        return result;
    }

    // =================================================================
    //  IS NIGHT
    // =================================================================

    static boolean isNight() {
        long seconds;
        long hour;
        // gameTime is in milliseconds, and each second of it counts as one game minute, so
        // gameTime / 1000 * 60 is game seconds. For example, 1,260,000 ms is 75,600 seconds, hour
        // 21, which counts as night. Night is hours 21-23 and 0-4; together with the morning,
        // afternoon and evening checks, every hour falls in exactly one period.
        if ((hour = (seconds = GameData.gameTime / 1000L * 60L) / 3600L % 24L) < 21L && hour > 4L) {
            return false;
        }
        return true;
    }

    // =================================================================
    //  IS EVENING
    // =================================================================

    static boolean isEvening() {
        long seconds;
        long hour;
        // Evening is hours 17 to 20.
        if ((hour = (seconds = GameData.gameTime / 1000L * 60L) / 3600L % 24L) >= 17L && hour < 21L) {
            return true;
        }
        return false;
    }

    // =================================================================
    //  IS MORNING
    // =================================================================

    static boolean isMorning() {
        long seconds;
        long hour;
        // Morning is hours 5 to 8, both inclusive.
        if ((hour = (seconds = GameData.gameTime / 1000L * 60L) / 3600L % 24L) >= 5L && hour <= 8L) {
            return true;
        }
        return false;
    }

    // =================================================================
    //  IS AFTERNOON
    // =================================================================

    static boolean isAfternoon() {
        long seconds;
        long hour;
        // The daytime hours left between morning (5-8) and evening (17-20).
        if ((hour = (seconds = GameData.gameTime / 1000L * 60L) / 3600L % 24L) >= 9L && hour < 17L) {
            return true;
        }
        return false;
    }

    // =================================================================
    //  DRAW CLOCK
    // =================================================================

    static void drawClock(Graphics graphics, boolean initial) {
        if (GameData.clockFormat == -1) {
            // The two literals never compare equal, so clockFormat always becomes 0 and the clock
            // uses 24-hour format.
            if ("IT".compareTo("EN") == 0) {
                GameData.clockFormat = 1;
            } else {
                GameData.clockFormat = 0;
            }
        }
        // Except on the initial call, an 88x11 strip at the bar's point 1 is cleared and the clock
        // text is drawn there; animation 24 is set first so the point comes from that frame.
        if (!initial) {
            graphics.setClip(0, 0, 176, 220);
            GameCanvas.uiActors[7].setAnim(24);
            int[] pos = GameCanvas.uiActors[7].getPoint(1);
            graphics.setColor(0);
            graphics.fillRect(pos[0], pos[1], 88, 11);
            String clock = formatClock(GameData.gameTime / 1000L * 60L, GameData.clockFormat == 1);
            GameCanvas.fontSprite.drawText(graphics, clock, pos[0], pos[1], 20, 0);
        }
        long seconds;
        long hour = (seconds = GameData.gameTime / 1000L * 60L) / 3600L % 24L;
        long minute = seconds / 60L % 60L;
        // On difficulty 2 the skip flag is raised when the hour wraps from 23 to 0; progress[2]
        // holds the last hour seen.
        if (GameCanvas.difficultyLevel == 2 && hour == 0L && GameData.progress[2] == 23) {
            GameCanvas.difficultyPromptDue = true;
        }
        // The hour is stored on every call so the 23-to-0 wrap above can be seen on the next one.
        GameData.progress[2] = (byte) (int) hour;
        // Each new game minute counts the stat timers down by the minutes passed, wrapping across
        // the hour: last 58 and now 2 gives -56 + 60 = 4. Timers at -1 are left alone, and the
        // others stop at 0. The pass loop runs once.
        if (minute != GameData.lastMinute) {
            for (int pass = 0; pass < 1; pass++) {
                long delta;
                if ((delta = minute - GameData.lastMinute) < 0L) {
                    delta = 60L + delta;
                }
                for (int k = 0; k < Unit.statCount; k++) {
                    if (Unit.statTimers[k] != -1L) {
                        Unit.statTimers[k] -= delta;
                        if (Unit.statTimers[k] < 0L) {
                            Unit.statTimers[k] = 0L;
                        }
                    }
                }
            }
        }
        GameData.lastMinute = (int) minute;
    }

    // =================================================================
    //  FORMAT GOLD
    // =================================================================

    static String formatGold(int gold) {
        // Amounts above a million are shortened to the first digits of the value scaled by 100,
        // with a comma after the first digit and a marker character.
        String result = "";
        if (gold > 1000000000) {
            String digits;
            // For example, 1,500,000,000 * 100 / 1e9 = 150, which gives "1,50<". The long
            // arithmetic keeps gold * 100 from overflowing an int.
            int length = (digits = Integer.toString((int) (gold * 100L / 1000000000L))).length();
            for (int k = 0; k < length; k++) {
                result = new StringBuffer().append(result).append(digits.substring(k, k + 1)).toString();
                if (k == 0) {
                    result = new StringBuffer().append(result).append(",").toString();
                }
            }
            result = new StringBuffer().append(result).append("<").toString();
        } else if (gold > 1000000) {
            String digits;
            // For example, 2,340,000 becomes 234 and then "2,34>".
            int length = (digits = Integer.toString((int) (gold * 100L / 1000000L))).length();
            for (int k = 0; k < length; k++) {
                result = new StringBuffer().append(result).append(digits.substring(k, k + 1)).toString();
                if (k == 0) {
                    result = new StringBuffer().append(result).append(",").toString();
                }
            }
            result = new StringBuffer().append(result).append(">").toString();
        } else {
            // Smaller amounts get a comma before each group of three digits counted from the
            // right, so 12345 becomes "12,345".
            String digits;
            int length = (digits = Integer.toString(gold)).length();
            for (int k = 0; k < digits.length(); k++) {
                result = new StringBuffer().append(result).append(digits.substring(k, k + 1)).toString();
                if (k != length - 1 && (length - 1 - k) % 3 == 0) {
                    result = new StringBuffer().append(result).append(",").toString();
                }
            }
        }
        return result;
    }

    // =================================================================
    //  DRAW GOLD BAR
    // =================================================================

    static void drawGoldBar(Graphics graphics, boolean changed) {
        // Everything in the block below is redrawn only on a gold change, a money value different
        // from the last one drawn, a freshly entered state or goldDirty, and goldDirty is cleared
        // on every call.
        Unit self = GameCanvas.units[0];
        Sprite anchor = GameCanvas.actors[0];
        graphics.setClip(0, 0, 176, 220);
        if (changed || self.stats[35] != Unit.previousMoney
                || GameCanvas.stateEntered || GameData.goldDirty) {
            Sprite bar;
            int savedX = (bar = GameCanvas.uiActors[7]).x;
            int savedY = bar.y;
            bar.x = 22528;
            bar.y = 28160;
            bar.setAnim(24);
            // The gold readout starts at the bar's point 2 and is cleared from there to the right
            // edge before the icon (animation 80 while changing, 79 otherwise) is drawn.
            int[] textPos = bar.getPoint(2);
            graphics.setColor(0);
            graphics.fillRect(textPos[0], textPos[1], 176 - textPos[0], 11);
            Sprite goldSprite;
            (goldSprite = GameCanvas.uiActors[11]).x = textPos[0] << 8;
            goldSprite.y = textPos[1] << 8;
            if (changed) {
                goldSprite.setAnim(80);
            } else {
                goldSprite.setAnim(79);
            }
            goldSprite.draw(graphics);
            goldSprite.advance();
            int[] valuePos = bar.getPoint(3);
            String text;
            if (changed) {
                // statSnapshot keeps each stat's value before an applyStats run at index stat * 2
                // and after it at stat * 2 + 1, so 70 and 71 are gold (stat 35) before and after.
                // The difference is shown with an explicit sign.
                int before = GameData.statSnapshot[70];
                int after;
                int diff;
                String diffText = formatGold(Math.abs(diff = (after = GameData.statSnapshot[71]) - before));
                if (diff < 0) {
                    text = new StringBuffer().append("-").append(diffText).toString();
                } else {
                    text = new StringBuffer().append("+").append(diffText).toString();
                }
                Sprite popup;
                (popup = GameCanvas.uiActors[12]).x = goldSprite.x;
                popup.y = 5120;
                // A loss shows animation 82 at pixel y 20 beside the icon. A gain shows animation
                // 81 flying from 46 pixels above the player to the icon over 6 ticks.
                if (diff < 0) {
                    popup.setAnim(82);
                } else {
                    popup.setAnim(81);
                    int tick;
                    // step runs 0 to 256 in 8.8 as phaseTicks % 6 goes 0 to 5; tick 3 gives 768 /
                    // 5 = 153, about 0.6. At step 256, y reduces to -11776 + 66 * 256 = 5120,
                    // pixel 20, the loss popup's height, and x reaches the icon.
                    int step = ((tick = GameCanvas.phaseTicks % 6) << 8) / 5;
                    popup.x = anchor.x + (goldSprite.x - anchor.x >> 8) * step;
                    popup.y = anchor.y - 11776 + (20 - ((anchor.y >> 8) - 46)) * step;
                }
                // The popup is not drawn in gameState 18.
                if (GameCanvas.gameState != 18) {
                    graphics.setClip(0, 0, 176, 220);
                    popup.draw(graphics);
                    popup.advance();
                }
            } else {
                // In the steady state the current gold is shown and remembered in previousMoney,
                // so later calls skip the redraw until it changes.
                text = formatGold(self.stats[35]);
                Unit.previousMoney = self.stats[35];
            }
            GameCanvas.fontSprite.drawText(graphics, text, valuePos[0], valuePos[1], 24, 0);
            bar.x = savedX;
            bar.y = savedY;
        }
        GameData.goldDirty = false;
    }

    // =================================================================
    //  APPLY STATS
    // =================================================================

    static int applyStats(Unit unit, byte[] data, int pos, boolean skip, boolean dryRun) {
        // For the player, each stat's value before the change goes into the even slots of
        // statSnapshot; the array is made on first use with two ints per stat.
        if (unit == GameCanvas.units[0]) {
            if (GameData.statSnapshot == null) {
                GameData.statSnapshot = new int[unit.stats.length * 2];
            }
            for (int k = 0; k < unit.stats.length; k++) {
                GameData.statSnapshot[k * 2] = unit.stats[k];
            }
        }
        // Labels are cleared on every call, including skip and dry runs, so statLabels[0] stays
        // null unless this run applied at least one stat.
        for (int k = 0; k < GameData.statLabels.length; k++) {
            GameData.statLabels[k] = null;
        }
        // The block is a count byte followed by (stat id, signed amount) byte pairs. A skip
        // returns the offset just past it; for count 2 that is pos + 5.
        int count = data[pos] & 0xFF;
        if (skip) {
            return pos + 1 + count * 2;
        }
        for (int k = 0; k < count; k++) {
            byte statId = data[pos + 1 + k * 2];
            int amount = data[pos + 1 + k * 2 + 1];
            // Gold amounts are stored divided by 5, so a stored -4 means -20 gold.
            if (statId == 35) {
                amount *= 5;
            }
            if (!dryRun) {
                // Each label is "+" or "-" (no sign for a zero amount), then the stat's name
                // string, then "#" and the id, for example "+Name#13". drawStatRows splits labels
                // on the "#".
                GameData.statLabels[k] = GLoftMMN.getString(GameLogic.readTableValue(statId, 0));
                if (amount != 0) {
                    if (amount > 0) {
                        GameData.statLabels[k] = new StringBuffer().append("+").append(GameData.statLabels[k]).toString();
                    } else {
                        GameData.statLabels[k] = new StringBuffer().append("-").append(GameData.statLabels[k]).toString();
                    }
                }
                GameData.statLabels[k] = new StringBuffer().append(GameData.statLabels[k]).append("#").append(statId).toString();
                // The before and after values are compared through findRangeValue. For a unit
                // whose state[6] is 0, the first tracked stat whose increase moves it into a new
                // range is stored in state[17]; drawStatRows later checks state[17].
                int before = unit.stats[statId];
                unit.addStat(statId, amount);
                int after = unit.stats[statId];
                if (unit.state[6] == 0) {
                    for (int j = 0; j < Unit.trackedStats.length; j++) {
                        byte trackedId;
                        if ((trackedId = Unit.trackedStats[j]) == statId) {
                            int rangeBefore = GameLogic.findRangeValue(statId, before);
                            int rangeAfter = GameLogic.findRangeValue(statId, after);
                            if (after > before && rangeBefore != rangeAfter) {
                                if (unit.state[17] == 0) {
                                    unit.state[17] = statId;
                                }
                                break;
                            }
                        }
                    }
                }
            } else if (statId == 35) {
                // A dry run applies nothing and returns at the first gold entry, giving the gold
                // cost (the negated, scaled amount) or 0 for a gain.
                if (amount < 0) {
                    return -amount;
                }
                return 0;
            }
        }
        // After a real run the player's new values go into the odd slots, pairing with the values
        // saved above.
        if (unit == GameCanvas.units[0]) {
            for (int k = 0; k < unit.stats.length; k++) {
                GameData.statSnapshot[k * 2 + 1] = unit.stats[k];
            }
        }
        // -1 means either a real run or a dry run that met no gold entry.
        return -1;
    }

    // =================================================================
    //  FIND ITEM SLOT
    // =================================================================

    static int findItemSlot(int id, int field) {
        // Linear search for the first slot record whose byte 0 equals id. Field -1 returns the
        // record's index, fields 2 and 4 read 16-bit little-endian values, and any other field
        // reads one byte. Returns -1 when no record matches.
        for (int k = 0; k < GameData.slotTypeCount; k++) {
            int off = GameData.slotOffsets[k];
            if ((GameData.slotData[off] & 0xFF) == id) {
                if (field == -1) {
                    return k;
                }
                if (field != 2 && field != 4) {
                    return GameData.slotData[off + field] & 0xFF;
                }
                return (GameData.slotData[off + field] & 0xFF)
                        | (GameData.slotData[off + field + 1] & 0xFF) << 8;
            }
        }
        return -1;
    }

    // =================================================================
    //  REFRESH TARGETS
    // =================================================================

    static void refreshTargets(int entityId) {
        // Holds at most 4 action rows; targetCount is rebuilt from 0 on every call.
        if (GameData.targetIndices == null) {
            GameData.targetIndices = new int[4];
        }
        GameData.targetCount = 0;
        short kind = GameData.entityData[entityId][0];
        int pos = 0;
        for (int row = 0; row < GameData.entityActionRowCount; row++) {
            int rowOwner;
            // Each 11-byte row applies when its byte 0 is 255 (any place) or equals currentPlace
            // and its byte 1 equals the entity's kind. Bytes 2-3 form a 16-bit mask of the entity
            // ranges the row is offered in.
            if (((rowOwner = GameData.entityActionRows[pos] & 0xFF) == 255
                    || rowOwner == GameCanvas.currentPlace)
                    && (GameData.entityActionRows[pos + 1] & 0xFF) == kind) {
                int anim = GameData.sprites[entityId].animIndex;
                int mask = (GameData.entityActionRows[pos + 2] & 0xFF)
                        | (GameData.entityActionRows[pos + 3] & 0xFF) << 8;
                // A row is added once, on the first masked range that contains the entity's
                // current animation; setting bit to 16 ends the scan for that row.
                for (int bit = 0; bit < 16; bit++) {
                    if ((mask & 1 << bit) != 0) {
                        int idx = bit;
                        int start = rangeStart(kind, idx);
                        int span = GameWorld.readTableField(kind, 4, idx);
                        // The range for idx starts at the summed lengths of the earlier ranges and
                        // spans its own length. With lengths 3 and 4, mask bit 1 and animation 5,
                        // the start is 3 and the span 4, so 3 <= 5 < 7 and the row is added.
                        if (anim >= start && anim < start + span) {
                            GameData.targetIndices[GameData.targetCount++] = row;
                            bit = 16;
                            // Kind 85 stops collecting after three rows by pushing row past the
                            // end.
                            if (GameData.targetCount == 3 && kind == 85) {
                                row = GameData.entityActionRowCount;
                            }
                        }
                    }
                }
            }
            // pos must advance even for rows that do not match, to stay on the 11-byte row
            // boundary.
            pos += 11;
        }
    }

    // =================================================================
    //  RANGE START
    // =================================================================

    static int rangeStart(int kind, int idx) {
        // Sums the lengths of the ranges before idx, so idx 0 starts at 0. With lengths 3, 4 and
        // 2, rangeStart(kind, 2) is 7.
        int sum = 0;
        for (int k = 0; k < idx; k++) {
            sum += GameWorld.readTableField(kind, 4, k);
        }
        return sum;
    }

    // =================================================================
    //  FIND SUB INDEX
    // =================================================================

    private static int findSubIndex(int entityId, int anim) {
        short kind;
        // With range lengths 3, 4 and 2, animation 5 lies in range 1 (3 to 6), so 1 is returned.
        int rangeCount = GameWorld.readTableField(kind = GameData.entityData[entityId][0], 3, -1);
        int result = 0;
        // Falls back to 0 when anim is in none of the ranges, including the last one.
        for (int k = 0; k < rangeCount - 1; k++) {
            if (anim >= rangeStart(kind, k) && anim < rangeStart(kind, k + 1)) {
                result = k;
                break;
            }
        }
        return result;
    }

    // =================================================================
    //  READ ITEM BYTE
    // =================================================================

    static int readItemByte(int rowIdx, int col) {
        // Rows of entityActionRows are 11 bytes wide, so row 3, column 5 reads byte 38; refreshTargets
        // steps pos by the same 11 and loadData allocates entityActionRowCount * 11.
        return GameData.entityActionRows[rowIdx * 11 + col] & 0xFF;
    }

    // =================================================================
    //  START ACTION
    // =================================================================

    static void startAction(int actionId, boolean keep) {
        // sequenceVars[2] is what finishAction uses to tell a first completion from a repeated
        // one, so keep false starts that count over.
        if (!keep) {
            GameCanvas.sequenceVars[2] = 0;
        }
        GameData.selectedAction = (byte) actionId;
        int actionType = readItemByte(actionId, 5);
        // Progress flags 25 and 26 above 0, or flag 31 equal to 1, block the screen actions of
        // types 5 and 62.
        boolean blocked = GameData.progress[26] > 0 || GameData.progress[25] > 0
                || GameData.progress[31] == 1;
        // Types 5, 62 and 64 do not play at the target. Each either moves to phase 36 with its own
        // next phase (37, 58 or 61) or queues a message and returns to phase 0.
        if (actionType == 5) {
            if ((GameData.progress[0] & 0xFF) >= 1 && !blocked) {
                MenuRenderer.setScreenState(18);
                GameCanvas.phase = 36;
                GameCanvas.nextPhase = 37;
                GameCanvas.subState = 0;
            } else {
                GameLogic.queueMessageById(872);
                GameCanvas.phase = 0;
            }
            return;
        }
        if (actionType == 62) {
            if (blocked) {
                GameLogic.queueMessageById(872);
                GameCanvas.phase = 0;
            } else {
                MenuRenderer.setScreenState(18);
                GameCanvas.phase = 36;
                GameCanvas.nextPhase = 58;
                GameCanvas.subState = 0;
            }
            return;
        }
        if (actionType == 64) {
            // Type 64 needs stat 22 above 40 and progress[30] equal to 1, which finishAction sets
            // when a type-18 action completes.
            if (GameCanvas.units[0].stats[22] > 40 && GameData.progress[30] == 1) {
                MenuRenderer.setScreenState(18);
                GameCanvas.phase = 36;
                GameCanvas.nextPhase = 61;
                GameCanvas.subState = 0;
            } else {
                GameLogic.queueMessageById(354);
                GameCanvas.phase = 0;
            }
            return;
        }
        boolean allowEntity = true;
        // Types 1, 3 and 4 toggle areaFlags[0]. When it is set, this call clears it, stops sound 0
        // if playing and refreshes the item sprites instead of acting. Otherwise sound 4 starts
        // and allowEntity is cleared so the actor is not moved to the approach point.
        if (actionType == 3 || actionType == 1 || actionType == 4) {
            if (GameData.areaFlags[0] != 0) {
                if (GLoftMMN.isSoundPlaying(0, 4)) {
                    GLoftMMN.stopSound(0);
                }
                GameCanvas.phase = 0;
                GameData.areaFlags[0] = 0;
                GameWorld.refreshItemSprites();
                GameCanvas.stateEntered = true;
                return;
            }
            GLoftMMN.stopSounds();
            GLoftMMN.playSound(4);
            allowEntity = false;
        }
        if (actionType == 56 && GameData.progress[12] == 1) {
            GameLogic.queueMessageById(904);
            GameCanvas.phase = 0;
            return;
        }
        if (GameData.hasSpecial && actionType == 10) {
            GameLogic.queueMessageById(912);
            GameCanvas.phase = 0;
            return;
        }
        // The player's actor plays the animation in the action row's byte 6, and activeSprite
        // keeps the target's sprite for finishAction to restore.
        Sprite actor;
        (actor = GameCanvas.actors[0]).setAnim(readItemByte(GameData.selectedAction, 6));
        actor.flip = 0;
        GameData.activeSprite = GameData.sprites[GameData.targetEntity];
        // Byte 8 packs the repeat count in bits 1-7 and actionFlag in bit 0, so a byte of 7 means
        // 3 repeats with the flag set.
        GameData.actionCount = (byte) ((readItemByte(GameData.selectedAction, 8) & 254) >> 1);
        GameData.actionLength = (GameData.actionCount & 0xFF) * actor.getAnimLength(actor.animIndex);
        // The action's length in game minutes is field 2 of the slot record keyed by the action
        // type.
        GameData.actionMinutes = findItemSlot(readItemByte(GameData.selectedAction, 5), 2);
        // For example, 3 repeats of an 8-frame animation give 24 frames, and ratioBase = (24 << 8)
        // / 12 = 512. With 30 minutes, timeScale = (3000 << 8) / 512 = 1500.
        int ratioBase = (GameData.actionLength << 8) / 12;
        // timeScale is minutes*100 per twelfth of the animation length in 8.8. A repeat count of
        // 0 ends the action at once (finishAction), so the clock keeps real time.
        GameData.timeScale = ratioBase == 0 ? 100L : (GameData.actionMinutes * 100 << 8) / ratioBase;
        // One game minute is 1000 ms of gameTime, so minutes * 60 * 1000 / 60 adds 30,000 ms for
        // 30 minutes.
        GameData.actionEndTime = GameData.gameTime
                + GameData.actionMinutes * 60L * 1000L / 60L;
        GameData.actionCounter = 0;
        GameData.actionFlag = (readItemByte(GameData.selectedAction, 8) & 1) == 1;
        GameData.actionTarget = (byte) readItemByte(GameData.selectedAction, 9);
        int startTarget;
        // Byte 9 read as 255 gives -1 once cast to byte, meaning the actor walks to the target's
        // own approach point; any other value uses the approach point of the entity
        // findLinkedEntity returns.
        if (GameData.actionTarget == -1) {
            int[] pos;
            if ((pos = GameWorld.findApproachPoint(GameData.targetEntity)) != null
                    && allowEntity) {
                actor.x = pos[0] << 8;
                actor.y = pos[1] << 8;
            }
            startTarget = GameData.targetEntity;
        } else {
            int linkedEntity;
            int[] pos = GameWorld.findApproachPoint(linkedEntity = GameWorld.findLinkedEntity());
            actor.x = pos[0] << 8;
            actor.y = pos[1] << 8;
            startTarget = linkedEntity;
        }
        // The player's position is saved so finishAction can put it back after the action moves
        // it.
        GameCanvas.savedPlayerPosition[0] = GameCanvas.units[0].position[0];
        GameCanvas.savedPlayerPosition[1] = GameCanvas.units[0].position[1];
        // Converts the actor's new screen pixel (less the 20-pixel top bar) plus the camera back
        // into the player's world position.
        GameWorld.isoUnproject((actor.x >> 8) - 0 + GameData.cameraX,
                (actor.y >> 8) - 20 + GameData.cameraY, GameCanvas.units[0].position);
        int tile;
        // On an open tile whose low bits are not 1, the actor faces the middle of the target's
        // bounds. Otherwise it copies the start target's flip. The per-type checks below then
        // override the facing.
        if (!GameWorld.isPathBlocked(tile = GameWorld.getCellFlags(GameCanvas.units[0].position[0],
                GameCanvas.units[0].position[1]), GameCanvas.units[0].position[0],
                GameCanvas.units[0].position[1], -1, false) && (tile & 3) != 1) {
            int[] bounds;
            int mid = (bounds = GameData.sprites[GameData.targetEntity].getBounds())[0] + (bounds[2] - bounds[0]) / 2;
            if (actor.x > mid) {
                actor.flip = 1;
            } else {
                actor.flip = 0;
            }
        } else {
            actor.flip = GameData.sprites[startTarget].flip;
        }
        if (actionType == 34) {
            if (GameData.sprites[startTarget].flip == 0) {
                actor.flip = 1;
            } else {
                actor.flip = 0;
            }
        }
        if (actionType == 53) {
            actor.flip = 0;
        }
        if (actionType == 41) {
            actor.flip = 0;
        }
        if (actionType == 42) {
            actor.flip = 1;
        }
        if (actionType == 23 && GameCanvas.currentPlace == 11) {
            actor.flip = 1;
        }
        if (actionType == 31 && GameCanvas.currentPlace == 11) {
            actor.flip = 0;
        }
        // The target's current animation is saved for finishAction. The target then plays the
        // frame set at its current range's start plus the row's byte 4. With range 1 starting at 3
        // and byte 4 equal to 2, that is animation 5.
        GameData.savedTargetAnim = GameData.activeSprite.animIndex;
        int rowOffset = readItemByte(GameData.selectedAction, 4);
        int curState = GameData.sprites[GameData.targetEntity].animIndex;
        int rowIdx = findSubIndex(GameData.targetEntity, curState);
        int frameBase = rangeStart(GameData.entityData[GameData.targetEntity][0], rowIdx);
        GameData.activeSprite.setAnim(frameBase + rowOffset);
        GameCanvas.nextPhase = 5;
        GameData.actionFrames = 1;
        int hudIcon;
        // Byte 10 names an overlay animation drawn with the actor, using its position and flip;
        // 255 means none.
        if ((hudIcon = readItemByte(GameData.selectedAction, 10) & 0xFF) != 255) {
            GameCanvas.playerActionOverlay[0].x = actor.x;
            GameCanvas.playerActionOverlay[0].y = actor.y;
            GameCanvas.playerActionOverlay[0].flip = actor.flip;
            GameCanvas.playerActionOverlay[0].setAnim(hudIcon);
        }
    }

    // =================================================================
    //  FINISH ACTION
    // =================================================================

    static void finishAction() {
        // Called once per frame while the action runs. When not done it only counts actionFrames.
        Sprite actor = GameCanvas.actors[0];
        boolean done = false;
        // A repeat count from 1 to 126 waits for that many finished loops of the actor's
        // animation. A count of 0, or one of 127 or more, completes on the first call.
        if (GameData.actionCount > 0 && GameData.actionCount < 127) {
            if (actor.isFinished()) {
                GameData.actionCounter++;
            }
            if (GameData.actionCounter == GameData.actionCount) {
                done = true;
            }
        } else {
            done = true;
        }
        if (done) {
            int actionType;
            // Completing a type-18 action sets progress[30], which startAction requires for type
            // 64.
            if ((actionType = readItemByte(GameData.selectedAction, 5)) == 18) {
                GameData.progress[30] = 1;
            }
            GameData.activeSprite.setAnim(GameData.savedTargetAnim);
            GameData.actionFlag = false;
            // The slot record for the action type holds, from byte 6, the stat block that
            // applyStats reads, followed by a conditional op list.
            int slotRow = GameData.slotOffsets[findItemSlot(actionType, -1)];
            boolean alreadyMarked;
            // The first completion only marks sequenceVars[2]; stats and condition ops run only
            // when it was already 1, and startAction with keep false clears it again.
            if (!(alreadyMarked = GameCanvas.sequenceVars[2] == 1)) {
                GameCanvas.sequenceVars[2] = 1;
            }
            // timeScale returns to the normal 100 once the action ends.
            GameData.timeScale = 100L;
            // When sequenceVars[3] is 1 the game clock is not advanced to the action's end
            // time.
            if (GameCanvas.sequenceVars[3] != 1) {
                GameData.gameTime = GameData.actionEndTime;
            }
            if (alreadyMarked) {
                applyStats(GameCanvas.units[0], GameData.slotData, slotRow + 6, false, false);
            }
            // Skips the 7-byte head and the stat pairs to reach the op entries' count byte. Each
            // entry is a 16-bit condition code, an op count, and 2 bytes per op.
            int pos = slotRow + (7 + (GameData.slotData[slotRow + 6] & 0xFF) * 2);
            int entries = GameData.slotData[pos] & 0xFF;
            pos++;
            if (alreadyMarked) {
                for (int entryIdx = 0; entryIdx < entries; entryIdx++) {
                    int code = (GameData.slotData[pos] & 0xFF)
                            | GameData.slotData[pos + 1] << 8;
                    int subCount = GameData.slotData[pos + 2] & 0xFF;
                    // Only the first entry whose condition holds applies its ops; the break below
                    // stops the scan, and failing entries are skipped whole by the pos += 3 +
                    // subCount * 2 step.
                    if (GameLogic.evalCondition(code, null, false)) {
                        pos += 3;
                        for (int opIdx = 0; opIdx < subCount; opIdx++) {
                            int op = GameData.slotData[pos] & 0xFF;
                            int arg = GameData.slotData[pos + 1] & 0xFF;
                            // Op byte layout: bit 5 picks setFlag over setStateVar, bits 6-7 equal
                            // to 128 mean assign arg outright, otherwise arg is added to the
                            // current previewAnims value, and bits 0-4 give the index (0-31).
                            boolean isSet = (op & 32) != 0;
                            int kindBits = op & 192;
                            int flagIdx = op & 31;
                            // For example, op 0xA3 has bit 5 set and bits 6-7 equal to 128, so it
                            // calls setFlag(3, arg).
                            if (isSet) {
                                if (kindBits == 128) {
                                    GameLogic.setFlag(flagIdx, arg);
                                } else {
                                    GameLogic.setFlag(flagIdx,
                                            GameData.areaFlags[flagIdx] + arg);
                                }
                            } else if (kindBits == 128) {
                                GameLogic.setStateVar(flagIdx, arg);
                            } else {
                                GameLogic.setStateVar(flagIdx,
                                        GameData.progress[flagIdx] + arg);
                            }
                            pos += 2;
                        }
                        break;
                    }
                    pos += 3 + subCount * 2;
                }
            }
            // The actor returns to animation 0 and the player to the saved position.
            actor.setAnim(0);
            GameCanvas.units[0].position[0] = GameCanvas.savedPlayerPosition[0];
            GameCanvas.units[0].position[1] = GameCanvas.savedPlayerPosition[1];
            // No labels means no stats were applied, so the level state is reset and the state is
            // re-entered.
            if (GameData.statLabels[0] == null) {
                GameLogic.resetLevelState();
                GameCanvas.stateEntered = true;
                return;
            }
            // A gold change puts the old amount back into stats[35] and goes to phase 6;
            // drawStatRows later writes the new amount from statSnapshot[71]. Any other stat
            // change goes to phase 7.
            int goldBefore = GameData.statSnapshot[70];
            int goldAfter;
            if ((goldAfter = GameData.statSnapshot[71]) != goldBefore) {
                GameCanvas.units[0].stats[35] = goldBefore;
                GameCanvas.nextPhase = 6;
                return;
            }
            GameCanvas.nextPhase = 7;
            return;
        }
        GameData.actionFrames++;
    }

    // =================================================================
    //  DRAW STAT BAR
    // =================================================================

    static void drawStatBar(Graphics graphics, int statId, int x, int y, int icon) {
        // findRange fills the stat's low bound, high bound and a step count for the current value.
        int value = GameCanvas.units[0].stats[statId];
        int[] range = {0, 0, 0};
        GameLogic.findRange(statId, value, range);
        int count = range[2];
        for (int part = 0; part < 3; part++) {
            int frame = -1;
            if (part == 0) {
                frame = 0;
            } else if (part == 1) {
                frame = 4;
                // A range whose high bound is not above the low bound ends the drawing here,
                // before the divisions below could divide by zero.
                if (range[1] <= range[0]) {
                    return;
                }
                int left = 1 + x;
                // The fill covers 11 pixels per step plus up to 9 for the position within the
                // range. For a value of 15 in 10 to 20 with 2 steps, it is 22 + 9 * 5 / 10 = 26
                // pixels.
                int right = left + count * 11 + 9 * (value - range[0]) / (range[1] - range[0]);
                graphics.setClip(left, y, right - left, 220);
            } else if (part == 2) {
                // The frame is chosen by step count: 2 or fewer uses 1, 3 uses 2, and more uses 3.
                if (count <= 2) {
                    frame = 1;
                } else if (count <= 3) {
                    frame = 2;
                } else {
                    frame = 3;
                }
                int left;
                int width = (left = 1 + x) + count * 11 - left;
                graphics.setClip(left, y, width, 220);
            }
            if (frame >= 0) {
                GameCanvas.uiSprites[2].paintAFrame(graphics, frame, 0, x, y, 0, 0, 0);
            }
        }
        // The icon is clipped to the value's share of 56 pixels; the same 15-in-10-to-20 value
        // shows 28.
        graphics.setClip(x, y, 56 * (value - range[0]) / (range[1] - range[0]), 220);
        GameCanvas.uiSprites[2].paintAFrame(graphics, icon, 0, x, y, 0, 0, 0);
    }

    // =================================================================
    //  DRAW STAT ROWS
    // =================================================================

    static void drawStatRows(Graphics graphics) {
        // row counts the rows actually drawn this frame; it sets both their spacing and the final
        // tick checked at the end.
        int row = 0;
        Unit self = GameCanvas.units[0];
        // Row sprites are made once, one for each label slot.
        if (GameData.menuRowSprites == null) {
            GameData.menuRowSprites = new Sprite[GameData.statLabels.length];
            for (int k = 0; k < GameData.menuRowSprites.length; k++) {
                GameData.menuRowSprites[k] = new Sprite(GameCanvas.uiSprites[1], 0, 0, null);
            }
        }
        // On tick 0, stats 13-31 are set back to their before values so each row can animate from
        // old to new.
        if (GameCanvas.phaseTicks == 0) {
            for (int k = 13; k < 32; k++) {
                self.stats[k] = GameData.statSnapshot[k * 2];
            }
        } else {
            // Each row gets 20 ticks in turn, from tick 1, so tick 25 is row 1 at step 4.
            int page = (GameCanvas.phaseTicks - 1) / 20;
            int within = GameCanvas.phaseTicks - 1 - page * 20;
            // Empty labels and the gold stat (35) get no row.
            for (int k = 0; k < GameData.statLabels.length; k++) {
                String label;
                int statIdx;
                if ((label = GameData.statLabels[k]) == null
                        || (statIdx = Integer.parseInt(label.substring(label.indexOf('#') + 1, label.length()))) == 35) {
                    continue;
                }
                graphics.setClip(0, 0, 176, 220);
                // Rows are 21 pixels apart, starting at pixel y 60.
                int rowY = 60 + row * 21;
                GameLogic.drawFramedRect(graphics, 60, rowY, 114, 22, 12875393, 16777215, 0);
                int rowFrame;
                // A '+' label uses animation 77 and bar frame 5; any other uses 78 and frame 6.
                // The drawn name drops the sign and the "#id" tail.
                if (label.charAt(0) == '+') {
                    GameData.menuRowSprites[k].setAnim(77);
                    rowFrame = 5;
                } else {
                    GameData.menuRowSprites[k].setAnim(78);
                    rowFrame = 6;
                }
                GameCanvas.fontSprite.drawText(graphics,
                        label.substring(1, label.indexOf('#')), 63, rowY + 1, 20, 0);
                // Only the current row interpolates. With from 10, to 20 and within 10, step is
                // 128, giving 10 + (10 * 128 >> 8) = 15. Earlier rows keep their last interpolated
                // value, and later rows show the before value.
                if (row == page && within < 20) {
                    int from = GameData.statSnapshot[statIdx * 2];
                    int to;
                    int span = (to = GameData.statSnapshot[statIdx * 2 + 1]) - from;
                    int step = (within << 8) / 20;
                    if (span != 0) {
                        self.stats[statIdx] = from + ((to - from) * step >> 8);
                    }
                }
                drawStatBar(graphics, statIdx, 63, rowY + 12, rowFrame);
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(16777215);
                // The right end of the row is cleared before the sprite is drawn at pixel x 160.
                graphics.fillRect(160, rowY, 16, 21);
                GameData.menuRowSprites[k].x = 40960;
                GameData.menuRowSprites[k].y = rowY << 8;
                GameData.menuRowSprites[k].draw(graphics);
                // Only the current row's sprite advances; the others are held at frame 0.
                if (row == page) {
                    GameData.menuRowSprites[k].advance();
                } else {
                    GameData.menuRowSprites[k].frame = 0;
                    GameData.menuRowSprites[k].timer = 0;
                }
                GameCanvas.fontSprite.drawText(graphics,
                        Integer.toString(self.stats[statIdx]), 158, rowY + 5, 24, 0);
                row++;
            }
        }
        // Five ticks after the last row's 20 ticks, every stat from 13 to 31 and gold take their
        // after values. A targeted unit then leads to phase 15. Otherwise the level state is
        // reset, and phase 8 follows only when state[17] was set and the unit message queue's head
        // starts with '!'.
        if (GameCanvas.phaseTicks - 1 == row * 20 + 5) {
            for (int k = 13; k < 32; k++) {
                self.stats[k] = GameData.statSnapshot[k * 2 + 1];
            }
            self.stats[35] = GameData.statSnapshot[71];
            if (GameData.targetUnit != -1) {
                GameCanvas.nextPhase = 15;
            } else {
                GameLogic.resetLevelState();
                if (self.state[17] > 0
                        && Unit.messageQueue.size() > 0
                        && ((String) Unit.messageQueue.elementAt(0)).charAt(0) == '!') {
                    GameCanvas.nextPhase = 8;
                } else {
                    GameCanvas.phase = 0;
                    GameCanvas.stateEntered = true;
                }
            }
        }
    }

    // =================================================================
    //  UPDATE NEAREST
    // =================================================================

    static void updateNearest() {
        // Updates every active unit except the player and records its squared distance to the
        // player. Only units with an effect sprite can become nearestIndex, which stays -1 when
        // none has one.
        int[] delta = {0, 0};
        GameData.nearestIndex = -1;
        for (int u = 1; u < GameCanvas.units.length; u++) {
            if (GameCanvas.units[u] != null && GameCanvas.units[u].isActive()) {
                GameCanvas.units[u].update();
                delta[0] = GameCanvas.units[0].position[0] - GameCanvas.units[u].position[0];
                // Squared distances are shifted down by 8 to keep them within int range; the
                // result is kept in playerDistanceSquared to compare units.
                delta[0] = delta[0] * delta[0] >> 8;
                delta[1] = GameCanvas.units[0].position[1] - GameCanvas.units[u].position[1];
                delta[1] = delta[1] * delta[1] >> 8;
                GameCanvas.units[u].playerDistanceSquared = delta[0] + delta[1];
                // Ties keep the lower index, since the comparison is strict.
                if (GameCanvas.units[u].effectSprite != null
                        && (GameData.nearestIndex == -1
                        || GameCanvas.units[u].playerDistanceSquared
                        < GameCanvas.units[GameData.nearestIndex].playerDistanceSquared)) {
                    GameData.nearestIndex = (byte) u;
                }
            }
        }
        GameData.needsRefresh = false;
    }

    // =================================================================
    //  REFRESH UNITS
    // =================================================================

    static void refreshUnits() {
        // Unit animations only advance in the phases where units update.
        if (!GameLogic.isUnitUpdatePhase()) {
            return;
        }
        // Each active unit's actor advances one frame, and then the unit's tick is applied.
        for (int u = 1; u < GameCanvas.units.length; u++) {
            if (GameCanvas.units[u] != null && GameCanvas.units[u].isActive()) {
                GameCanvas.actors[GameCanvas.units[u].state[5]].advance();
                GameCanvas.units[u].applyTick();
            }
        }
    }

    // =================================================================
    //  LOAD DATA
    // =================================================================

    static void loadData() {
        // Pack "/9" entry 0 is a row-count byte followed by that many 11-byte action rows, the
        // layout readItemByte and refreshTargets assume.
        try {
            GLoftMMN.openPack("/9");
            GLoftMMN.seekEntry(0);
            GameData.entityActionRowCount = GLoftMMN.readByte();
            GameData.entityActionRows = new byte[GameData.entityActionRowCount * 11];
            GLoftMMN.readFully(GameData.entityActionRows);
            GameData.entityNameIds = GLoftMMN.readEntry(1);
            GameData.slotData = GLoftMMN.readEntry(2);
            // slotData begins with a record count byte; each record's start is precomputed here so
            // findItemSlot and finishAction can index records directly.
            GameData.slotTypeCount = GameData.slotData[0] & 0xFF;
            GameData.slotOffsets = new int[GameData.slotTypeCount];
            GameData.slotTimes = new long[GameData.slotTypeCount];
            int off = 1;
            for (int k = 0; k < GameData.slotTypeCount; k++) {
                GameData.slotOffsets[k] = off;
                // A record is 7 bytes with the stat count in byte 6 and 2 bytes per stat, then an
                // entry count byte, then entries of 3 bytes plus 2 per op count in their byte 2.
                // For example, 1 stat and one entry with 2 ops is 9 + 1 + 7 = 17 bytes.
                off += 7 + (GameData.slotData[off + 6] & 0xFF) * 2;
                int subCount = GameData.slotData[off] & 0xFF;
                off++;
                for (int j = 0; j < subCount; j++) {
                    off += 3 + (GameData.slotData[off + 2] & 0xFF) * 2;
                }
            }
            GLoftMMN.closePack();
        } catch (Exception ex) {
        }
    }
}
