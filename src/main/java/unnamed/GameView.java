/*
 * Runs one game session on a 360 by 360 offscreen buffer. A mode change is requested through
 * nextMode, and update applies it on its next call, running that mode's setup once. In mode 0,
 * onKeyPressed and onKeyReleased keep a stack of held direction keys, and update walks with the
 * newest of them. Mode 50 sends keys to menuKey, which opens a list and hands choices to
 * GameCanvas states. draw repaints the buffer only while Ui.redraw is set, and save writes the
 * party, world and position into one record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game itself: mode 41 the opening, 40 entering a map, 0 walking, 50 the in-game menu.
public final class GameView {
    /**
     * Pixel side of a map tile; render uses it to centre the leader's tile on the buffer.
     */
    private static final int TILE = 24;
    // Held direction keys, newest first, -1 none.
    public int[] keys = {-1, -1, -1, -1};
    /**
     * True while keys[0] holds a direction; update repeats steps only while it is set.
     */
    public static boolean keyDown;
    /**
     * Starts at -1 so the first update sees it differ from nextMode and runs the opening's setup.
     */
    public int mode = -1;
    /**
     * Requested mode; skip, menuKey and onKeyPressed set it, and it takes effect on the next
     * update, not at once.
     */
    public int nextMode = 41;
    public Dialog dialog = new Dialog();
    public Party party = new Party();
    /**
     * -1 means no spawn point, so enterMap puts the leader on the map's '@' tile instead.
     */
    public int spawnX = -1;
    public int spawnY = -1;
    public short mapId;
    /**
     * Directions use the game key numbers: 2 up, 4 left, 6 right, 8 down.
     */
    public byte facing = 8;
    public static byte chapter;
    public static byte[][] currentMap;
    /**
     * Counts ticks: the opening's remaining length in mode 41, and the wait before the next
     * repeated step in mode 0.
     */
    private int timer;
    private Image buffer;

    /**
     * Starts a new game with chapter 0 and fresh Party and World tables; load must still run
     * before any map is entered.
     */
    public GameView(GameCanvas canvas) {
        chapter = 0;
        Party.reset();
        World.reset();
    }

    /**
     * Must run before the first enterMap, which indexes Maps.grids, and before draw, which copies
     * the buffer.
     */
    public void load() {
        Maps.load();
        buffer = Image.createImage(360, 360);
    }

    public void dispose() {
        Maps.grids = null;
        currentMap = null;
        buffer = null;
    }

    /**
     * Clears held keys so a key released while the game was paused does not keep the leader
     * walking.
     */
    public void resume() {
        for (int i = keys.length - 1; i >= 0; --i) {
            keys[i] = -1;
        }
        keyDown = false;
        Ui.redraw = true;
    }

    // Ends the opening at once.
    public void skip() {
        // Only requests mode 40; update switches to it and enters the map on its next call.
        nextMode = 40;
    }

    public void update() {
        // The setup below runs once, on the first update after nextMode changes.
        if (nextMode != mode) {
            mode = nextMode;
            Ui.redraw = true;
            if (mode == 41) {
                timer = 50;
                GameCanvas.titleBox.setSize(360, 360);
                GameCanvas.titleBox.setColor(16777215);
                GameCanvas.titleBox.setText(Texts.mapNames[mapId]);
            } else if (mode == 40) {
                // enterMap sets mode and nextMode to 0 itself, so mode 40 ends within this call.
                enterMap();
            } else if (mode == 50) {
                Ui.state = 1;
            } else {
                Ui.state = 0;
                dialog.close();
            }
        }
        // Setup sets timer to 50 and this decrement runs in that same update, so the opening ends
        // on its 50th update unless a key skips it.
        if (mode == 41 && --timer == 0) {
            skip();
        } else if (mode == 0 && keyDown && keys[0] > -1 && --timer <= 0) {
            step(keys[0]);
        }
    }

    private void enterMap() {
        currentMap = Maps.grids[mapId];
        int[] leader = party.members[party.leader];
        // With no spawn point the leader starts on the first '@'; otherwise spawnX and spawnY are
        // used unchanged.
        if (spawnX == -1) {
            place((byte) '@');
        } else {
            leader[0] = spawnX;
            leader[1] = spawnY;
        }
        leader[2] = facing;
        // Setting both keeps the next update from seeing a change and running a mode setup again.
        mode = nextMode = 0;
        Ui.state = 0;
        dialog.close();
    }

    // Puts the leader on the first tile of that kind.
    private void place(byte tile) {
        // Scans rows top to bottom, each left to right; with no match the leader keeps its old
        // coordinates.
        for (int y = 0; y < currentMap.length; ++y) {
            for (int x = 0; x < currentMap[y].length; ++x) {
                if (currentMap[y][x] == tile) {
                    party.members[party.leader][0] = x;
                    party.members[party.leader][1] = y;
                    return;
                }
            }
        }
    }

    private static byte tileAt(int x, int y) {
        // Cells off the grid read as wall '#', so step cannot leave the map and openChest finds no
        // chest there; x is checked against its own row, as rows may differ in length.
        if (y < 0 || y >= currentMap.length || x < 0 || x >= currentMap[y].length) {
            return '#';
        }
        return currentMap[y][x];
    }

    private static int dx(int dir) {
        // Direction 4 gives -1 and 6 gives +1; the others give 0.
        return dir == 4 ? -1 : dir == 6 ? 1 : 0;
    }

    private static int dy(int dir) {
        // y grows downward, so up (2) is -1 and down (8) is +1.
        return dir == 2 ? -1 : dir == 8 ? 1 : 0;
    }

    // Turns the leader to dir and moves it a tile that way, or through an exit to the other map.
    private void step(int dir) {
        int[] leader = party.members[party.leader];
        // The leader turns even when the tile ahead blocks the move.
        leader[2] = dir;
        timer = 3;
        Ui.redraw = true;
        int x = leader[0] + dx(dir);
        int y = leader[1] + dy(dir);
        byte tile = tileAt(x, y);
        // Exit digit d loads map d and puts the leader on that map's first tile bearing the digit
        // of the map just left; from map 1, stepping on '3' loads map 3 and lands on its first
        // '1'.
        if (tile >= '0' && tile <= '9') {
            byte from = (byte) ('0' + mapId);
            mapId = (short) (tile - '0');
            currentMap = Maps.grids[mapId];
            place(from);
        } else if (tile == '.' || tile == '@') {
            leader[0] = x;
            leader[1] = y;
        }
    }

    // Opens the chest the leader faces, once: its gold goes to the party.
    private void openChest() {
        int[] leader = party.members[party.leader];
        byte tile = tileAt(leader[0] + dx(leader[2]), leader[1] + dy(leader[2]));
        // Letters 'a' to 'z' are chests, each tied to World.entries[letter - 'a'].
        if (tile < 'a' || tile > 'z') {
            return;
        }
        World.Entry chest = World.entries[tile - 'a'];
        // State 0 is unopened; after opening it is 1, so a chest pays once and render draws it in
        // the darker colour.
        if (chest.state != 0) {
            return;
        }
        chest.state = 1;
        // nextInt(90) gives 0..89, so a chest holds 10..99 gold; the amount is kept in the entry,
        // which save writes out.
        chest.value = (byte) (10 + GameCanvas.random.nextInt(90));
        Party.gold += chest.value;
    }

    public void onKeyPressed(int key) {
        Ui.redraw = true;
        if (mode == 41) {
            skip();
        } else if (mode == 50) {
            menuKey(key);
        } else if (mode != 0) {
            // Keys do nothing in mode 40 or any other mode besides 41, 50 and 0.
            return;
        } else if (key == 2 || key == 4 || key == 6 || key == 8) {
            // Removing an earlier copy first keeps each key in the stack once; the shift drops the
            // oldest of the four.
            onKeyReleased(key);
            System.arraycopy(keys, 0, keys, 1, keys.length - 1);
            keys[0] = key;
            keyDown = true;
            step(key);
            timer = 4;
        } else if (key == 5) {
            openChest();
        } else if (key == 10) {
            // Key 10 opens the menu on the next update, which sets Ui.state to 1.
            nextMode = 50;
        }
    }

    public void onKeyReleased(int key) {
        // Removing a key shifts the older keys forward: with {6, 2, -1, -1}, releasing 6 leaves
        // {2, -1, -1, -1}, and walking goes on upward.
        for (int i = 0; i < keys.length; ++i) {
            if (keys[i] == key) {
                System.arraycopy(keys, i + 1, keys, i, keys.length - 1 - i);
                keys[keys.length - 1] = -1;
                break;
            }
        }
        keyDown = keys[0] > -1;
    }

    // The in-game menu: 5 opens the list, which leaves for the canvas's screens; right soft closes the list, then the menu.
    private void menuKey(int key) {
        // With no list open, fire or left soft opens the four-item list at its first entry, and
        // right soft returns to walking.
        if (dialog.items == null) {
            if (key == 5 || key == 10) {
                dialog.items = new String[] {Texts.recordMenu[0], Texts.recordMenu[1], Texts.mainMenu[2],
                        Texts.mainMenu[5]};
                dialog.selected = 0;
            } else if (key == 11) {
                nextMode = 0;
            }
            return;
        }
        switch (key) {
        case 2:
            if (dialog.selected > 0) {
                --dialog.selected;
            }
            break;
        case 8:
            // The cursor stops at the first and last items and does not wrap.
            if (dialog.selected < dialog.items.length - 1) {
                ++dialog.selected;
            }
            break;
        case 5:
        case 10:
            // Items 0 and 1 both go to canvas state -11, told apart by menuVariant; item 2 goes to
            // state 2 and the last to -8.
            switch (dialog.selected) {
            case 0:
                GameCanvas.menuVariant = 0;
                GameCanvas.nextState = -11;
                break;
            case 1:
                GameCanvas.menuVariant = 1;
                GameCanvas.nextState = -11;
                break;
            case 2:
                GameCanvas.nextState = 2;
                break;
            default:
                GameCanvas.nextState = -8;
                break;
            }
            break;
        case 11:
            // Closes only the list; a second right soft then takes the menu back to walking.
            dialog.close();
            break;
        default:
            break;
        }
    }

    public void draw(Graphics g) {
        if (Ui.redraw) {
            render(buffer.getGraphics());
            Ui.redraw = false;
        }
        // The clip is reset because calls such as RecordList.drawCell and Ui.drawSoftKey leave a
        // narrower one.
        g.setClip(0, 0, 360, 360);
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 360, 360);
        // Modes other than walking and the menu show only the title box, centred in the view.
        if (mode != 0 && mode != 50) {
            GameCanvas.titleBox.drawAnchored(g, 0, 0, Graphics.TOP | Graphics.HCENTER, 0, true);
            return;
        }
        int[] leader = party.members[party.leader];
        // Places the leader's tile centred at pixel 180: with TILE 24 and leader x 5, left = 180 -
        // 12 - 120 = 48, so that tile spans 168 to 192.
        int left = 180 - (TILE >> 1) - leader[0] * TILE;
        int top = 180 - (TILE >> 1) - leader[1] * TILE;
        for (int y = currentMap.length - 1; y >= 0; --y) {
            for (int x = currentMap[y].length - 1; x >= 0; --x) {
                byte tile = currentMap[y][x];
                if (tile == '#') {
                    g.setColor(0x406030);
                } else if (tile >= 'a' && tile <= 'z') {
                    // A chest is gold-coloured until opened, then brown.
                    g.setColor(World.entries[tile - 'a'].state == 0 ? 0xC09020 : 0x605040);
                } else if (tile >= '0' && tile <= '9') {
                    g.setColor(0x4060C0);
                } else {
                    g.setColor(0x90B070);
                }
                g.fillRect(left + x * TILE, top + y * TILE, TILE, TILE);
            }
        }
        g.setColor(0xC03030);
        g.fillRect(172, 172, 16, 16);
        g.setColor(16777215);
        // The 4-pixel dot sits 6 pixels toward the facing; facing 8 gives dy 1 and a dot at 178,
        // 184.
        g.fillRect(178 + dx(leader[2]) * 6, 178 + dy(leader[2]) * 6, 4, 4);
        g.setFont(GameCanvas.font);
        if (mode == 0) {
            GameCanvas.drawYesNo(g, 2, 358, 358, (byte) 3);
            return;
        }
        GameCanvas.drawYesNo(g, 2, 358, 358, (byte) 1);
        GameCanvas.drawYesNo(g, 2, 358, 358, (byte) 2);
        int m = party.leader;
        int line = GameCanvas.lineHeight;
        // The panel is four text lines plus 10 pixels high and shows the leader's level, health
        // and mana as current over total, and the party's gold.
        Util.drawBox(g, 80, 40, 200, line * 4 + 10, Ui.panelColor, Ui.dialogBorderColor);
        g.setColor(0);
        g.drawString("Уровень " + Party.levels[m], 90, 45, Graphics.TOP | Graphics.LEFT);
        g.drawString("Здоровье " + Party.currentHp[m] + "/" + Party.totals[m][0], 90, 45 + line,
                Graphics.TOP | Graphics.LEFT);
        g.drawString("Мана " + Party.currentMp[m] + "/" + Party.totals[m][1], 90, 45 + line * 2,
                Graphics.TOP | Graphics.LEFT);
        g.drawString("Золото " + Party.gold + "G", 90, 45 + line * 3, Graphics.TOP | Graphics.LEFT);
        if (dialog.items == null) {
            return;
        }
        // The list starts 10 pixels below the panel, which ends at 50 + 4 lines.
        int y = 60 + line * 4;
        Util.drawBox(g, 110, y, 140, line * dialog.items.length + 4, Ui.popupColor, Ui.popupBorderColor);
        g.setColor(Ui.cursorColor);
        // The cursor bar uses the same row spacing as the item text, so it covers the selected
        // item.
        g.fillRect(112, y + 2 + dialog.selected * line, 136, line);
        g.setColor(0);
        for (int i = dialog.items.length - 1; i >= 0; --i) {
            g.drawString(dialog.items[i], 180, y + 2 + i * line + GameCanvas.textBaseline,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Writes the game into one record in the order GameCanvas reads it back on entering the game.
    public void save(int record, int[] leader) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(chapter);
            // Most arrays are written from their last index down; a reader must walk them in the
            // same order.
            for (int i = 114; i >= 0; --i) {
                out.writeByte(World.entries[i].state);
                out.writeByte(World.entries[i].value);
            }
            // reversed writes the flag bytes last to first, matching the descending loops.
            out.write(reversed(World.flags));
            for (int i = 3; i >= 0; --i) {
                out.writeInt(Party.experience[i]);
                out.writeByte(Party.levels[i]);
                for (int j = 5; j >= 0; --j) {
                    out.writeShort(Party.skillLevels[i][j]);
                }
            }
            out.writeInt(Party.gold);
            out.writeShort(Party.itemCount);
            for (int i = Party.itemCount - 1; i >= 0; --i) {
                Item item = Party.items[i];
                out.writeShort(item.id);
                out.writeByte(item.type);
                // A zero byte pads each item, making every item 26 bytes: a short, four bytes and
                // five ints.
                out.writeByte(0);
                out.writeByte(item.rank);
                out.writeByte(item.index);
                out.writeInt(item.price);
                out.writeInt(item.minLevel);
                out.writeInt(item.maxLevel);
                out.writeInt(item.bonusValue);
                out.writeInt(item.extraValue);
            }
            out.writeInt(Party.progress);
            for (int i = Party.counters.length - 1; i >= 0; --i) {
                out.writeInt(Party.counters[i]);
            }
            // Unlike the arrays above, the stat tables go in forward order, four ints interleaved
            // for each stat.
            for (int row = 0; row < Party.baseStats.length; ++row) {
                for (int i = 0; i < Party.baseStats[row].length; ++i) {
                    out.writeInt(Party.baseStats[row][i]);
                    out.writeInt(Party.bonusStats[row][i]);
                    out.writeInt(Party.equipStats[row][i]);
                    out.writeInt(Party.skillStats[row][i]);
                }
            }
            out.write(Party.memberIds);
            for (int row = 0; row < Party.timers.length; ++row) {
                out.writeShort(Party.timers[row]);
            }
            for (int i = 3; i >= 0; --i) {
                out.writeInt(Party.currentHp[i]);
                out.writeInt(Party.currentMp[i]);
            }
            // The position, map id, switches and finally the facing close the record.
            out.writeInt(leader[0]);
            out.writeInt(leader[1]);
            out.writeShort(mapId);
            out.write(reversed(Party.switches));
            out.writeByte(leader[2]);
        } catch (IOException ex) {
            // A failure only logs; the bytes written so far are still stored.
            ex.printStackTrace();
        }
        GameCanvas.recordStore.write(record, bytes.toByteArray());
    }

    private static byte[] reversed(byte[] data) {
        // Returns a new array and leaves data unchanged; {1, 2, 3} gives {3, 2, 1}.
        byte[] copy = new byte[data.length];
        for (int i = data.length - 1; i >= 0; --i) {
            copy[data.length - 1 - i] = data[i];
        }
        return copy;
    }
}
