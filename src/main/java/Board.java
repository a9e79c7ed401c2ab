/*
 * Runs the building layer of an isometric map: a packed occupancy grid of staggered cells, up to
 * 200 building Units, and a small state machine in actionState for moving, placing, selling,
 * storing and inspecting buildings. Pointer input flows pointerDown, then pointerDrag, then
 * pointerUp; the three share the drag box, the last touch sample, selIsoX/selIsoY,
 * pressedOnSelection and selected. tick turns the offset left by a release into a decaying camera
 * scroll, and scrolls automatically while a selection is dragged near the screen edge. markCells,
 * clearCells and isBlockedAt agree on the same footprint shapes, so a building's cells must be
 * cleared before it is moved and marked again once it is dropped. The grid is rebuilt from saved
 * buildings or from map records by markAllCells, and paint outlines the selection with
 * placementBad choosing the colour set.
 */
import javax.microedition.lcdui.Graphics;

public final class Board {

    /**
     * Drops the three static sprite sets that every Board shares, so that the next constructor
     * loads them again.
     */
    public static void clearSprites() {
        spritesLarge = null;
        spritesSmall = null;
        effectSprites = null;
    }

    /**
     * Arms touch filtering for isPointValid: mode 1 accepts only buildings whose typeId equals
     * stateType, and mode 2 accepts only the building that owns the grid entry at the pending
     * position. The tile row index packs the type as group*50+item, so 502 reads row 252. A
     * negative stateType keeps the previous cursorSize.
     */
    public final void beginSelection(int stateType, int worldX, int worldY, int mode) {
        this.mode = mode;
        active = true;
        pendingIsoX = screenX(worldX, worldY);
        pendingIsoY = screenY(worldX, worldY);
        this.targetType = stateType;

        if (2 == mode) {
            if (stateType >= 0) {
                cursorSize = getSlotField(stateType / 100 * 50 + stateType % 100, 15);
            }
            // The target point is shifted right by 48 pixels per cursor size unit, which is the
            // width of one grid column.
            GameFlags.setTarget(worldX + cursorSize * 48, worldY);
        }
    }

    /**
     * Coordinates of the building last chosen by selectNearest; confirmPlacement reads them right
     * after a successful call.
     */
    private static int nearestX;
    private static int nearestY;

    private boolean selectNearest(int worldX, int worldY) {
        // Closest state-500 building by squared distance; the camera is moved onto it
        int bestDist = 268435455;
        int bestIdx = -1;
        // Scans all 200 slots rather than only up to buildingCount, so empty slots in the middle
        // are skipped by the null test.
        for (int i = 0; i < 200; i++) {
            if (buildings[i] == null) continue;
            if (buildings[i].typeId != 500) continue;
            int dx = buildings[i].worldX - worldX;
            int dy = buildings[i].worldY - worldY;
            int d;
            // A strict comparison keeps the lowest slot index when two buildings are the same
            // distance away.
            if ((d = dx * dx + dy * dy) < bestDist) {
                bestDist = d;
                bestIdx = i;
            }
        }
        if (bestIdx != -1) {
            nearestX = buildings[bestIdx].worldX;
            nearestY = buildings[bestIdx].worldY;
            centerOn(buildings[bestIdx].worldX, buildings[bestIdx].worldY,
                    buildings[bestIdx].size);
            return true;
        }
        return false;
    }

    // ── Camera scroll — keep entity inside the view ───────────────────
    private static void centerOn(int worldX, int worldY, int size) {
        // The keep-visible box is one cell larger than the building: size 2 gives 144 by 72
        // pixels, so on the 400 by 240 view the right limit is 256 and the bottom limit is 168.
        int boxW = 48 * (size + 1);
        int boxH = 24 * (size + 1);
        int maxX = Game.screenWidth - boxW;
        int maxY = Game.screenHeight - boxH;
        int relX = worldX - Game.cameraX;
        int relY = worldY - Game.cameraY;
        int clampX = 0;
        int clampY = 0;
        // Past the right edge the overshoot is scrolled, e.g. relX 300 with size 2 scrolls by
        // 300-256=44; below 48 the relative position itself is passed to scrollBy.
        if (relX < 48) {
            clampX = relX;
        } else if (relX > maxX) {
            clampX = relX - maxX;
        }
        if (relY < 24) {
            clampY = relY;
        } else if (relY > maxY) {
            clampY = relY - maxY;
        }
        Game.scrollBy(clampX, clampY);
    }

    // Finds reference tile, fills 4x4 tile coordinate grids.
    public static void computeTileCoords(int[][] xs, int[][] ys, int mapW, byte[] mapData) {
        // When mapData holds no byte equal to 1, the reference stays at column 0, row 0.
        int refCol = 0, refRow = 0;
        for (int i = 0; i < mapData.length; i++) {
            if (mapData[i] == 1) {
                refCol = i % mapW;
                // The reference row is 16 rows above the first 1 tile: with mapW 20 and the first
                // 1 at index 405, refCol is 5 and refRow is 20-16=4.
                refRow = i / mapW - 16;
                break;
            }
        }
        int rowOff = 0;
        // Both arrays must be at least 4 by 4. Each step in c adds 8 to both coordinates, and each
        // step in r adds 8 to y and subtracts 8 from x; with the reference (5,4), r=1 and c=2 give
        // x=5-8+16=13 and y=4+8+16=28.
        for (int r = 0; r < 4; r++) {
            int cy = refRow + (r << 3);
            int cx = refCol - (r << 3);
            for (int c = 0; c < 4; c++) {
                ys[r][c] = cy + (c << 3);
                xs[r][c] = cx + (c << 3);
            }
        }
    }

    /**
     * Loads the map sections that have not been loaded yet, one call per section, because loadMap
     * with a positive count places only the units of that one section. With loadedCount 2 and
     * count 4, sections 3 and 4 are loaded.
     */
    public final void loadUpTo(int count) {
        for (int i = loadedCount; i < count; i++) {
            loadMap(saveSlot + 1, i + 1);
        }
        loadedCount = count;
    }

    public final void deactivate() {
        active = false;
    }

    /**
     * Shows the guidance cursor at the iso position of the given point; paint outlines it while
     * GameFlags.values[3] is 10 or 11. pointerDown, pointerDrag and pointerUp mark placementBad
     * unless the selection sits exactly on cursorIsoX/cursorIsoY.
     */
    public final void startCursor(int srcType, int worldX, int worldY) {
        cursorActive = true;
        cursorIsoX = screenX(worldX, worldY);
        cursorIsoY = screenY(worldX, worldY);
        if (srcType >= 0) {
            cursorSize = getSlotField(srcType / 100 * 50 + srcType % 100, 15);
        }
        GameFlags.setTarget(worldX + cursorSize * 48, worldY);
    }

    public final void stopCursor() {
        cursorActive = false;
    }

    // Records a touch sample at most every 50 ms
    private void recordTouch(int x, int y) {
        // A new sample is taken only when more than 50 ms have passed since the last one, e.g.
        // with the last sample at 1000 ms nothing is taken until elapsedMs reaches 1051;
        // pointerDown zeroes lastTouchTime so that its own sample is always taken.
        if (lastTouchTime + 50L >= Game.elapsedMs) return;
        lastTouchTime = Game.elapsedMs;
        // Only one sample slot exists, so each accepted sample overwrites the previous one.
        touchX[0] = x;
        touchY[0] = y;
    }

    /**
     * Returns -1 when no sample has been taken since pointerDown reset the slot.
     */
    private int getTouchX() {
        for (int i = 0; i < 1; i++) {
            if (touchX[0] != -1) {
                return touchX[0];
            }
        }
        return -1;
    }

    private int getTouchY() {
        for (int i = 0; i < 1; i++) {
            if (touchY[0] != -1) {
                return touchY[0];
            }
        }
        return -1;
    }

    /**
     * Defaults only; the constructor replaces both from Position.mapSizes.
     */
    private int gridCols = 40;
    private int gridRows = 20;
    /**
     * Each cell packs the building slot in bits 16 and up, a footprint piece number in bits 8 to
     * 11, and a kind code in the low byte (1, 2, 3 or 6 from markAllCells, 8 for blocked map
     * tiles); 0 means empty.
     */
    private int[][] grid;       // int[rows][cols]
    private int gridSize;       // cols * rows
    /**
     * Bounding box of all pointer positions since pointerDown; pointerDrag sets dragged once it is
     * 15 pixels wide or tall.
     */
    private int dragMinX;
    private int dragMaxX;
    private int dragMinY;
    private int dragMaxY;
    /**
     * Camera position plus pointer position, updated by every pointer handler and used as the
     * spawn point by startPlacement.
     */
    public static int hoverWorldX;
    public static int hoverWorldY;
    private int drawX;
    private int drawY;
    /**
     * Grid index of the tile under the pointer at the last pointer event.
     */
    private int lastTile = -1;
    private int tileIndex;
    /**
     * Loops over buildings stop at this count, while buildings holds 200 slots.
     */
    int buildingCount;
    Unit[] buildings;
    static int pendingCount = 0;
    private static int frameCount;
    /**
     * Iso position of the point where the current press started; a release at the same iso
     * position counts as a tap on the selection.
     */
    private int selIsoX;
    private int selIsoY;
    /**
     * Static so every Board instance reuses the same sprite sets once they are loaded.
     */
    static Position spritesLarge;
    static Position spritesSmall;
    static Position effectSprites;
    private long lastTouchTime;
    private int[] touchX = new int[1];
    private int[] touchY = new int[1];
    private int buildingType;  // selected building type id
    /**
     * While false, isPointValid lets every point through.
     */
    boolean active = false;
    private int mode;
    private int pendingIsoX;
    private int pendingIsoY;
    /**
     * Building type filter used by isPointValid in mode 1; -1 matches no building when set.
     */
    int targetType = -1;
    private boolean cursorActive = false;
    private int cursorIsoX;
    private int cursorIsoY;
    private int cursorSize;
    private int loadedCount;
    Unit hoverBuilding;
    private boolean dragged;
    private static int colorNone = 0;
    private static int colorRed = 1;
    private static int colorYellow = 2;
    private static int sideTop = 1;      // bitmask for upper outline
    private static int sideBottom = 2;   // bitmask for lower outline
    private static int highlightMask = sideTop | sideBottom;
    /**
     * 0 is idle, 1 moves an existing building, 2 and 5 place a new one, 3 shows information and 4
     * stores a building; setActionState(0) also drops the selection.
     */
    int actionState;
    /**
     * Read back by cancelMove and written by saveBuildings instead of the live position while a
     * building is being moved (mode 4).
     */
    private int origX;       // worldX before move
    private int origY;       // worldY before move
    /**
     * True when the current press landed on the selected unit, so drags move it instead of
     * scrolling the camera; pointerUp clears it at the end of every release.
     */
    private boolean pressedOnSelection;
    public Unit selected;
    /**
     * Building an upgrade would replace; set by updatePlacementState or startPlacement and
     * consumed by confirmPlacement.
     */
    private Unit replacedBuilding;
    private int drawSize;
    /**
     * True while the current footprint is blocked or off target, which makes paint use the second
     * outline colour set.
     */
    public static boolean placementBad;
    /**
     * Output of computeOrigin, read straight after the call by moveBuildingTo and placeBuildingAt.
     */
    private int adjustedX;
    private int adjustedY;
    /**
     * Pixel scale between a building size and the size passed to the outline painter; size 2
     * becomes 4.
     */
    private static int scale = 2;
    public static int[][] typeData;
    /**
     * Edge scrolling state of updateScroll: the time of the last speed-up and the extra speed on
     * each axis.
     */
    private long scrollTimeX;
    private long scrollTimeY;
    private int scrollStepX;
    private int scrollStepY;
    /**
     * Pending camera scroll, halved by tick every frame until integer division brings it to 0.
     */
    private int scrollX;
    private int scrollY;
    private int saveSlot;
    private static int tickDelay = 10;
    private int scrollDirX;   // 0/1/2
    private int scrollDirY;   // 0/4/8

    /**
     * Grid rows are twice the map height because cells are staggered in half rows. Slot 10000
     * loads the whole of map block 0; any other slot loads only section count of block saveSlot+1.
     * markAllCells then fills the grid from the loaded buildings.
     */
    public Board(int saveSlot, boolean load, int count) {
        this.saveSlot = saveSlot;
        buildingCount = 0;
        gridCols = Position.mapSizes[0][2];
        gridRows = Position.mapSizes[0][3] << 1;
        gridSize = gridCols * gridRows;
        grid = new int[gridRows][gridCols];
        buildings = new Unit[200];
        if (spritesLarge == null) {
            spritesLarge = SpriteLoader.load(40);
        }
        if (spritesSmall == null) {
            spritesSmall = SpriteLoader.load(20);
        }
        setActionState(0);
        if (effectSprites == null) {
            effectSprites = SpriteLoader.load(20);
            // The effect sprite set is started once when first loaded and then advanced by tick
            // every frame.
            effectSprites.play(12, -1);
        }
        if (load) {
            if (saveSlot == 10000) {
                loadMap(0, -1);
            } else {
                loadedCount = count;
                loadMap(saveSlot + 1, count);
            }
            markAllCells();
        }
    }

    /**
     * Loads table "/9" only once; field 4 of each row is the type id, stored at id/100*50+id%100,
     * so 302 goes to 152 and each hundred-block of ids gets 50 slots. The 400 slots cover groups 0
     * to 7.
     */
    public static void loadTypeData() {
        if (typeData == null) {
            typeData = new int[400][];
            ResourceReader table = new ResourceReader().readResource("/9", 0);
            for (int i = 0; i < table.rows; i++) {
                int id = table.data[i][4];
                typeData[id / 100 * 50 + id % 100] = table.data[i];
            }
        }
    }

    /**
     * Returns -1 when the row is missing or too short; only the upper bound of index is checked,
     * so callers pass a non-negative index.
     */
    public static int getSlotField(int index, int field) {
        if (index < typeData.length && typeData[index] != null && field < typeData[index].length) {
            return typeData[index][field];
        }
        return -1;
    }

    /**
     * Counts the items of one group whose fields 0 and 1 are both 1, looking at slots group*50 to
     * group*50+49.
     */
    static int countEnabled(int group) {
        int count = 0;
        for (int i = 0; i < 50; i++) {
            if (typeData[group * 50 + i] != null && typeData[group * 50 + i][0] == 1 && typeData[group * 50 + i][1] == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Splits a type id into group and item the same way as loadTypeData, e.g. 501 reads slot 251;
     * a missing row gives -1, but field itself is not range checked.
     */
    static int getTypeField(int id, int field) {
        int group = id / 100;
        int item = id % 100;
        if (typeData[group * 50 + item] != null) {
            return typeData[group * 50 + item][field];
        }
        return -1;
    }

    static int getTypeFieldAt(int group, int item, int field) {
        if (typeData[group * 50 + item] != null) {
            return typeData[group * 50 + item][field];
        }
        return -1;
    }

    /**
     * Only state 0 changes anything else: it drops the current selection.
     */
    final void setActionState(int state) {
        this.actionState = state;
        switch (this.actionState) {
            case 0:
                selected = null;
                break;
            default:
                break;
        }
    }

    /**
     * Writes every loaded building into the grid with a kind code chosen by typeId: 302 gives 1,
     * 500 gives 2, 501 gives 6 and any other gives 3. getGridType and getCellValue later return
     * this code from the low byte.
     */
    private void markAllCells() {
        for (int i = 0; i < buildingCount; i++) {
            switch (buildings[i].typeId) {
                case 302:
                    markCells(buildings[i].worldX, buildings[i].worldY, 1, buildings[i].index, buildings[i].size);
                    break;
                case 500:
                    markCells(buildings[i].worldX, buildings[i].worldY, 2, buildings[i].index, buildings[i].size);
                    break;
                case 501:
                    markCells(buildings[i].worldX, buildings[i].worldY, 6, buildings[i].index, buildings[i].size);
                    break;
                default:
                    markCells(buildings[i].worldX, buildings[i].worldY, 3, buildings[i].index, buildings[i].size);
                    break;
            }
        }
    }

    private static void paintHighlight(Graphics g, int px, int py, int s,
                                       int sides, int colorType) {
        // Pulsing outline offset derived from the frame counter
        int t;
        // frameCount/5%4 runs 0,1,2,3 and the fold turns that into 1,2,1,0 after the increment,
        // each phase lasting five frames, so the rings swell and shrink.
        if ((t = frameCount / 5 % 4) > 1) {
            t = 2 - t;
        }
        t++;
        // Five diamonds are drawn at offsets t-2 to t+2; colorType 1 draws all of them in one
        // colour, while types 0 and 2 give each ring its own colour.
        if (colorType == 0) {
            paintRect(g, px, py, 65280, s, t - 2, sides);
            paintRect(g, px, py, 65280, s, t - 1, sides);
            paintRect(g, px, py, 6710886, s, t, sides);
            paintRect(g, px, py, 10066329, s, t + 1, sides);
            paintRect(g, px, py, 13421772, s, t + 2, sides);
        } else if (colorType == colorRed) {
            paintRect(g, px, py, 16711680, s, t - 2, sides);
            paintRect(g, px, py, 16711680, s, t - 1, sides);
            paintRect(g, px, py, 16711680, s, t, sides);
            paintRect(g, px, py, 16711680, s, t + 1, sides);
            paintRect(g, px, py, 16711680, s, t + 2, sides);
        } else if (colorType == colorYellow) {
            paintRect(g, px, py, 16748544, s, t - 2, sides);
            paintRect(g, px, py, 16756811, s, t - 1, sides);
            paintRect(g, px, py, 16765270, s, t, sides);
            paintRect(g, px, py, 16772239, s, t + 1, sides);
            paintRect(g, px, py, 16777157, s, t + 2, sides);
        }
    }

    private static void paintRect(Graphics g, int px, int py, int color, int s, int t,
                                  int sides) {
        g.setColor(color);
        // Each step of t widens the diamond by 2 pixels per side and raises it by 1: with s=4 and
        // t=1, halfW is 48+2=50 and halfH is 24+1=25, and the left point moves 2 pixels left so
        // the shape stays centred.
        int left = px - (t << 1);
        int halfW = (s * 24 >> 1) + (t << 1);
        int halfH = (s * 12 >> 1) + t;
        // World coordinates become screen coordinates by subtracting the camera position.
        int sx = left - Game.cameraX;
        int sy = py - Game.cameraY;
        if ((sides & sideTop) != 0) {
            // upper two edges of the diamond
            int topY = sy - halfH;
            int midX = sx + halfW;
            Game.drawLineMirrored(g, sx - 1, sy, midX, topY, true);
            Game.drawLineMirrored(g, midX, topY, sx + (halfW << 1), sy, true);
        }
        if ((sides & sideBottom) != 0) {
            // lower two edges of the diamond
            int bottomY = sy + halfH;
            int midX = sx + halfW;
            Game.drawLineMirrored(g, sx - 1, sy, midX, bottomY, true);
            Game.drawLineMirrored(g, midX, bottomY, sx + (halfW << 1), sy, true);
        }
    }

    public final void paintNothing(Graphics g) {
    }

    /**
     * Turns a map point into the iso X axis after removing an offset of (24,12), halving X with
     * truncation; (100,50) gives 38+38=76.
     */
    static int toIsoX(int mapX, int mapY) {
        return (mapY - 12) + (mapX - 24) / 2;
    }

    private static int snapIsoX(int mapX, int mapY) {
        int isoX = toIsoX(mapX, mapY);
        // Java remainder truncates toward zero, so 76 snaps to 72 and -30 snaps to -24.
        return isoX - isoX % (12 << 1);
    }

    private static int snapIsoY(int mapX, int mapY) {
        // round away from zero to the next multiple of 24
        int isoY = toIsoY(mapX, mapY);
        // The result is the next multiple of 24 at or above the value: 30 becomes 48, -30 becomes
        // -24, and exact multiples are kept.
        if (isoY % (12 << 1) != 0) {
            if (isoY > 0) {
                isoY = isoY - isoY % (12 << 1) + (12 << 1);
            } else {
                isoY = isoY - isoY % (12 << 1);
            }
        }
        return isoY;
    }

    static int toIsoY(int mapX, int mapY) {
        return (mapY - 12) - (mapX - 24) / 2;
    }

    /**
     * Converts snapped iso coordinates back to a screen X; (100,50) gives isoX 72 and isoY 0, so
     * 72-0+24=96.
     */
    static int screenX(int mapX, int mapY) {
        return snapIsoX(mapX, mapY) - snapIsoY(mapX, mapY) + (12 << 1);
    }

    /**
     * For (100,50) the snapped iso pair (72,0) gives (72+0)/2+12=48.
     */
    static int screenY(int mapX, int mapY) {
        return (snapIsoX(mapX, mapY) + snapIsoY(mapX, mapY)) / 2 + 12;
    }

    /**
     * Finds the staggered grid cell of a point: rows are 12 pixels high and columns 48 wide, and
     * odd rows are shifted by 24. (100,50) goes to screen (96,48), row 4, even, col 2; (24,12)
     * goes to (24,12), row 1, odd, col (24+24)/48=1.
     */
    private int tileIndexOf(int mapX, int mapY) {
        int sx = screenX(mapX, mapY);
        int sy = screenY(mapX, mapY);
        int row = sy / 12;
        int col;
        if (row % 2 == 0) {
            col = sx / (12 << 2);
        } else {
            col = (sx + (12 << 1)) / (12 << 2);
        }
        return row * gridCols + col;
    }

    /**
     * Returns -1 both for points off the grid and for empty cells, so callers cannot tell the two
     * apart.
     */
    private int getGridEntry(int x, int y) {
        int idx = tileIndexOf(x, y);
        if (idx < 0 || idx >= gridSize) {
            return -1;
        }
        int val = grid[idx / gridCols][idx % gridCols];
        if (val == 0) {
            return -1;
        }
        return val;
    }

    private int getGridType(int x, int y) {
        int entry = getGridEntry(x, y);
        if (entry == -1) {
            return -1;
        }
        // Keeps only the low byte, the kind code, dropping the slot and piece bits.
        return entry & 255;
    }

    private int getCellValue(int index) {
        // Same lookup as getGridEntry but from a ready index; a -1 index from neighborIndex falls
        // into the range test and reads as empty.
        int value = ((index < 0 || index >= this.gridSize) ? -1 : (this.grid[index / this.gridCols][index % this.gridCols] == 0 ? -1 : this.grid[index / this.gridCols][index % this.gridCols]));
        if (value == -1) {
            return -1;
        }
        return value & 255;
    }

    /**
     * Returns the kind code of the cell under (x,y), or -1 when it is empty or outside the grid.
     */
    public final int tileAt(int kind, int x, int y) {
        return getCellValue(neighborIndex(tileIndexOf(x, y), 16));
    }

    /**
     * A building of size n covers n*n cells: 1, 4, 9 or 16. Every cell gets the same slot and kind
     * and its own piece number in bits 8 to 11 (256 is piece 1, 512 piece 2, 768 piece 3 and so
     * on). Larger footprints grow to the right in steps of one column, reached by direction 14,
     * and neighbours that fall off the grid are skipped because setGridCell ignores -1.
     */
    public final void markCells(int x, int y, int kind, int index, int size) {
        int origTileIndex = tileIndexOf(x, y);
        int value = (index << 16) | kind;
        switch (size) {
            case 1:
                setGridCell(neighborIndex(origTileIndex, 16), value);
                break;
            case 2:
                setGridCell(neighborIndex(origTileIndex, 16), value);
                setGridCell(neighborIndex(origTileIndex, 0), value | 256);
                setGridCell(neighborIndex(origTileIndex, 3), value | 512);
                setGridCell(neighborIndex(origTileIndex, 14), value | 1024);
                break;
            case 3:
                setGridCell(neighborIndex(origTileIndex, 16), value);
                setGridCell(neighborIndex(origTileIndex, 0), value | 256);
                setGridCell(neighborIndex(origTileIndex, 3), value | 512);
                setGridCell(neighborIndex(origTileIndex, 14), value | 1024);
                // The second column of a size-3 footprint is only marked when the cell to the
                // right of the origin exists.
                int rightCol = neighborIndex(origTileIndex, 14);
                if (rightCol != -1) {
                    setGridCell(neighborIndex(rightCol, 12), value | 768);
                    setGridCell(neighborIndex(rightCol, 15), value | 1280);
                    setGridCell(neighborIndex(rightCol, 0), value | 1792);
                    setGridCell(neighborIndex(rightCol, 3), value | 2048);
                    setGridCell(neighborIndex(rightCol, 14), value | 2816);
                    break;
                }
                break;
            case 4:
                setGridCell(neighborIndex(origTileIndex, 16), value);
                setGridCell(neighborIndex(origTileIndex, 0), value | 256);
                setGridCell(neighborIndex(origTileIndex, 3), value | 512);
                setGridCell(neighborIndex(origTileIndex, 14), value | 1024);
                setGridCell(neighborIndex(origTileIndex, 8), value | 1536);
                setGridCell(neighborIndex(origTileIndex, 11), value | 2304);
                int secondCol = neighborIndex(origTileIndex, 14);
                if (secondCol != -1) {
                    setGridCell(neighborIndex(secondCol, 12), value | 768);
                    setGridCell(neighborIndex(secondCol, 15), value | 1280);
                    setGridCell(neighborIndex(secondCol, 0), value | 1792);
                    setGridCell(neighborIndex(secondCol, 3), value | 2048);
                    setGridCell(neighborIndex(secondCol, 14), value | 2816);
                }
                // With secondCol at -1 this is also -1, so the third column is skipped as well.
                int thirdCol = neighborIndex(secondCol, 14);
                if (thirdCol != -1) {
                    setGridCell(neighborIndex(thirdCol, 12), value | 2560);
                    setGridCell(neighborIndex(thirdCol, 15), value | 3072);
                    setGridCell(neighborIndex(thirdCol, 0), value | 3328);
                    setGridCell(neighborIndex(thirdCol, 3), value | 3584);
                    setGridCell(neighborIndex(thirdCol, 14), value | 3840);
                    break;
                }
                break;
        }
    }

    // Returns true when any covered cell is taken or the origin lies outside the grid
    private boolean isBlockedAt(int x, int y, int size) {
        // The checks use the same cell shapes as markCells. A cell outside the grid reads as -1
        // and does not count as taken; only the origin itself must lie inside.
        int origTileIndex = tileIndexOf(x, y);
        boolean blocked = false;
        if (origTileIndex >= 0) {
            if (origTileIndex < gridSize) {
                switch (size) {
                    case 1:
                        blocked = (getCellValue(neighborIndex(origTileIndex,
                                16)) > 0);
                        break;
                    case 2:
                        blocked = (getCellValue(neighborIndex(origTileIndex,
                                16)) > 0 ? true : (getCellValue(neighborIndex(origTileIndex,
                                0)) > 0 ? true : (getCellValue(neighborIndex(origTileIndex,
                                3)) > 0 ? true : (getCellValue(neighborIndex(origTileIndex,
                                14)) > 0))));
                        break;
                    case 3:
                        if (getCellValue(neighborIndex(origTileIndex, 16)) > 0
                                || getCellValue(neighborIndex(origTileIndex, 0)) > 0
                                || getCellValue(neighborIndex(origTileIndex, 3)) > 0
                                || getCellValue(neighborIndex(origTileIndex, 14)) > 0) {
                            blocked = true;
                        }
                        int rightCol = neighborIndex(origTileIndex, 14);
                        if (rightCol != -1 && (getCellValue(neighborIndex(rightCol, 12)) > 0
                                || getCellValue(neighborIndex(rightCol, 15)) > 0 || getCellValue(neighborIndex(rightCol,
                                0)) > 0 || getCellValue(neighborIndex(rightCol, 3)) > 0 || getCellValue(neighborIndex(rightCol, 14)) > 0)) {
                            blocked = true;
                        }
                        break;
                    case 4:
                        if (getCellValue(neighborIndex(origTileIndex, 16)) > 0
                                || getCellValue(neighborIndex(origTileIndex,
                                0)) > 0 || getCellValue(neighborIndex(origTileIndex,
                                3)) > 0 || getCellValue(neighborIndex(origTileIndex,
                                14)) > 0 || getCellValue(neighborIndex(origTileIndex,
                                8)) > 0 || getCellValue(neighborIndex(origTileIndex,
                                11)) > 0) {
                            blocked = true;
                        }
                        int secondCol = neighborIndex(origTileIndex, 14);
                        if (secondCol != -1 && (getCellValue(neighborIndex(secondCol, 12)) > 0
                                || getCellValue(neighborIndex(secondCol, 15)) > 0 || getCellValue(neighborIndex(secondCol,
                                0)) > 0 || getCellValue(neighborIndex(secondCol, 3)) > 0 || getCellValue(neighborIndex(secondCol, 14)) > 0)) {
                            blocked = true;
                        }
                        int thirdCol = neighborIndex(secondCol, 14);
                        if (thirdCol != -1 && (getCellValue(neighborIndex(thirdCol, 12)) > 0
                                || getCellValue(neighborIndex(thirdCol, 15)) > 0 || getCellValue(neighborIndex(thirdCol,
                                0)) > 0 || getCellValue(neighborIndex(thirdCol, 3)) > 0 || getCellValue(neighborIndex(thirdCol, 14)) > 0)) {
                            blocked = true;
                            break;
                        }
                        break;
                }
                return blocked;
            }
        }
        return true;
    }

    /**
     * Writes 0 over the same footprint that markCells wrote, so the cells read as empty again.
     * pointerDown calls it before a move so the building's own cells do not block it.
     */
    private void clearCells(int x, int y, int size) {
        int origTileIndex = tileIndexOf(x, y);
        switch (size) {
            case 1:
                setGridCell(neighborIndex(origTileIndex, 16), 0);
                break;
            case 2:
                setGridCell(neighborIndex(origTileIndex, 16), 0);
                setGridCell(neighborIndex(origTileIndex, 0), 0);
                setGridCell(neighborIndex(origTileIndex, 3), 0);
                setGridCell(neighborIndex(origTileIndex, 14), 0);
                break;
            case 3:
                setGridCell(neighborIndex(origTileIndex, 16), 0);
                setGridCell(neighborIndex(origTileIndex, 0), 0);
                setGridCell(neighborIndex(origTileIndex, 3), 0);
                setGridCell(neighborIndex(origTileIndex, 14), 0);
                int rightCol = neighborIndex(origTileIndex, 14);
                if (rightCol != -1) {
                    setGridCell(neighborIndex(rightCol, 12), 0);
                    setGridCell(neighborIndex(rightCol, 15), 0);
                    setGridCell(neighborIndex(rightCol, 0), 0);
                    setGridCell(neighborIndex(rightCol, 3), 0);
                    setGridCell(neighborIndex(rightCol, 14), 0);
                    break;
                }
                break;
            case 4:
                setGridCell(neighborIndex(origTileIndex, 16), 0);
                setGridCell(neighborIndex(origTileIndex, 0), 0);
                setGridCell(neighborIndex(origTileIndex, 3), 0);
                setGridCell(neighborIndex(origTileIndex, 14), 0);
                setGridCell(neighborIndex(origTileIndex, 8), 0);
                setGridCell(neighborIndex(origTileIndex, 11), 0);
                int secondCol = neighborIndex(origTileIndex, 14);
                if (secondCol != -1) {
                    setGridCell(neighborIndex(secondCol, 12), 0);
                    setGridCell(neighborIndex(secondCol, 15), 0);
                    setGridCell(neighborIndex(secondCol, 0), 0);
                    setGridCell(neighborIndex(secondCol, 3), 0);
                    setGridCell(neighborIndex(secondCol, 14), 0);
                }
                int thirdCol = neighborIndex(secondCol, 14);
                if (thirdCol != -1) {
                    setGridCell(neighborIndex(thirdCol, 12), 0);
                    setGridCell(neighborIndex(thirdCol, 15), 0);
                    setGridCell(neighborIndex(thirdCol, 0), 0);
                    setGridCell(neighborIndex(thirdCol, 3), 0);
                    setGridCell(neighborIndex(thirdCol, 14), 0);
                    break;
                }
                break;
        }
    }

    /**
     * Filters presses while beginSelection is active. In pointerDown, selIsoX/selIsoY were just
     * set from this very point, so any existing selection lets the press through.
     */
    private boolean isPointValid(int x, int y) {
        if (!active) {
            return true;
        }
        int sx = screenX(x, y);
        int sy = screenY(x, y);

        if (selected != null && sx == selIsoX && sy == selIsoY) {
            return true;
        }
        Unit unit = null;

        if (mode == 1) {
            // The loop keeps overwriting unit, so the matching building in the highest slot wins.
            for (int i = 0; i < buildingCount; i++) {
                if (buildings[i] == null) continue;
                if (buildings[i].typeId != targetType) continue;

                unit = buildings[i];
            }
        } else if (mode == 2) {
            int gridEntry = getGridEntry(pendingIsoX, pendingIsoY);

            // A bare blocked-tile entry (8) has no building, so it counts as no slot; otherwise
            // bits 16 to 23 give the slot.
            int buildingSlot = ((gridEntry == -1 || gridEntry == 8) ? -1 : (gridEntry >> 16) & 255);
            if (buildingSlot == -1) {
                return false;
            }
            if (buildings[buildingSlot] != null) {
                unit = buildings[buildingSlot];
            }
        }
        if (unit == null) {
            return false;
        }
        return touchesUnit(x, y, unit);
    }

    /**
     * Reads the given block of resource "/7" as a list of records. Control 1 moves the camera,
     * 2 to 7 create units, and 9 ends a section. With section -1 every unit is created; otherwise
     * only the units of that section are, and reading stops once currentSection passes it.
     */
    private void loadMap(int block, int section) {
        Game.loadResource("/7");
        byte[] data = Game.readBlockBytes(block);
        int offset = 0;
        int[] params = null;
        int currentSection = 0;
        while (offset < data.length) {
            // record: control, 2 skipped bytes, x, y, param count, params
            int control = data[offset++] & 255;
            offset += 2;
            short x = Game.readShort(data, offset);
            offset += 2;
            short y = Game.readShort(data, offset);
            offset += 2;
            int paramCount;
            if ((paramCount = data[offset++] & 255) > 0) {
                params = new int[paramCount];
                for (int p = 0; p < params.length; p++) {
                    params[p] = Game.readShort(data, offset);
                    offset += 2;
                }
            }
            switch (control) {
                case 1:  // set camera origin
                    Game.cameraX = x;
                    Game.cameraY = y;
                    Position.set(0, Game.cameraX, Game.cameraY);
                    break;
                case 2:  // place unit
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    if (section == -1 || currentSection == section) {
                        Unit entity = Unit.create(this, x, y, control, params);
                        // Units that come back in mode 8 keep it; all others are switched to mode
                        // 6 before being passed to Game.onBuild.
                        if (entity.mode != 8) {
                            entity.setMode(6);
                        }
                        Game.onBuild(entity, true);
                    }
                    break;
                case 9:  // section separator
                    currentSection++;
                    break;
                default:
                    break;
            }
            // Cleared so that a record without parameters passes null rather than the previous
            // record's array.
            params = null;
            if (section != -1 && currentSection > section) {
                break;
            }
        }
        Game.releaseResources();
    }

    /**
     * Saves every building that is not in mode 1, the mode startPlacement gives a new building
     * that has not been placed yet. An 8-byte header block holds loadedCount as a short at offset
     * 0 and the record count as an int at offset 2.
     */
    public final void saveBuildings() {
        int count = 0;
        for (int i = 0; i < buildingCount; i++) {
            if (buildings[i] != null && buildings[i].mode != 1) {
                count++;
            }
        }
        byte[] header = new byte[8];
        int pos = Game.writeShort(header, 0, (short) loadedCount);
        pos = Game.writeInt(header, pos, count);
        Game.saveRecord(new StringBuffer().append(saveSlot).append("buildingsave").toString(), header);
        // buildings are stored in chunks of up to 20 records, 44 bytes each
        int saved = 0;
        byte[] chunk = null;
        int chunkEnd = 0;
        for (int i = 0; i < buildingCount && saved < count; i++) {
            if (chunk == null) {
                int records = saved + 20 < count ? 20 : count - saved;
                // Each chunk key ends in the count of records saved before it plus 20, so 45
                // buildings are written as 20, 20 and 5 records under keys ending in 20, 40 and
                // 60.
                chunkEnd = saved + 20;
                chunk = new byte[records * 11 << 2];
                pos = 0;
            }
            if (buildings[i] != null && buildings[i].mode != 1) {
                saved++;
                // Stored as category+2, the same type code that startPlacement passes to
                // Unit.create.
                int next = Game.writeInt(chunk, pos, buildings[i].category + 2);
                // A building being moved (mode 4) is saved at its position before the move, with
                // its previous mode in both mode fields, so it loads back as it was before the
                // move.
                if (buildings[i].mode == 4) {
                    next = Game.writeInt(chunk, Game.writeInt(chunk, Game.writeInt(chunk, Game.writeInt(chunk, next, origX), origY),
                            buildings[i].previousMode), buildings[i].previousMode);
                } else {
                    next = Game.writeInt(chunk, Game.writeInt(chunk, Game.writeInt(chunk, Game.writeInt(chunk, next, buildings[i].worldX),
                            buildings[i].worldY), buildings[i].mode), buildings[i].previousMode);
                }
                pos = Game.writeInt(chunk,
                        Game.writeInt(chunk, Game.writeLong(chunk, Game.writeInt(chunk, Game.writeInt(chunk, next, buildings[i].variant),
                                buildings[i].tileIndex), buildings[i].startedAt), buildings[i].remainingMs), buildings[i].elapsedMs);
            }
            // A chunk is written once its last record is filled; the record count sizes the last
            // chunk to the records left, so it also ends exactly full.
            if (pos >= chunk.length) {
                Game.saveRecord(new StringBuffer().append(saveSlot).append("buildingsave").append(chunkEnd).toString(), chunk);
                chunk = null;
            }
        }
    }

    /**
     * Reads the header and chunk layout written by saveBuildings, always under the 10000 key
     * prefix. Chunks are fetched when loaded is 0, 20, 40 and so on, matching the save keys 20,
     * 40, 60. A missing or empty chunk stops the load early and skips markAllCells.
     */
    public final void loadBuildings(int slot) {
        int[] params = new int[3];
        byte[] header = Game.loadRecord(new StringBuffer().append(10000).append("buildingsave").toString());
        loadedCount = Game.readShort(header, 0);
        int total = Game.readInt(header, 2);
        int loaded = 0;
        byte[] chunk = null;
        int pos = 0;
        do {
            if (chunk == null || pos >= chunk.length) {
                chunk = Game.loadRecord(new StringBuffer().append(10000).append("buildingsave").append(loaded + 20).toString());
                pos = 0;
                if (chunk == null || chunk.length == 0) {
                    return;
                }
            }
            int type = Game.readInt(chunk, pos);
            pos += 4;
            int x = Game.readInt(chunk, pos);
            pos += 4;
            int y = Game.readInt(chunk, pos);
            pos += 4;
            int savedMode = Game.readInt(chunk, pos);
            pos += 4;
            int savedPreviousMode = Game.readInt(chunk, pos);
            pos += 4;
            int variant = Game.readInt(chunk, pos);
            pos += 4;
            int state = Game.readInt(chunk, pos);
            pos += 4;
            // params[2] stays 0 here, while startPlacement passes -1.
            params[0] = variant;
            params[1] = state;
            long startTime = Game.readLong(chunk, pos);
            pos += 8;
            int timer = Game.readInt(chunk, pos);
            pos += 4;
            int counter = Game.readInt(chunk, pos);
            pos += 4;
            Unit unit;
            if ((unit = Unit.create(this, x, y, type, params)).mode != 8) {
                // The previous mode is assigned straight to the field first, then setMode is
                // called with the saved current mode.
                unit.mode = savedPreviousMode;
                unit.setMode(savedMode);
                unit.remainingMs = timer;
                unit.elapsedMs = counter;
                unit.startedAt = startTime;
            }
            Game.onBuild(unit, true);
        } while (++loaded < total);
        markAllCells();
    }

    /**
     * Searches the draw list from its last entry backwards and returns the first Unit hit by
     * hitTest or isInRange. Buildings with typeId 302 that are not in the draw list are then
     * checked by range alone.
     */
    private Unit findBuildingAt(int x, int y, int kind) {
        for (int i = Renderer.count - 1; i >= 0; i--) {
            Unit unit;
            if (Renderer.items[i] != null && Renderer.items[i] instanceof Unit
                    && ((unit = (Unit) Renderer.items[i]).hitTest(x, y) || unit.isInRange(x, y))) {
                return unit;
            }
        }
        for (int i = 0; i < buildingCount; i++) {
            if (buildings[i] != null && buildings[i].typeId == 302 && buildings[i].isInRange(x, y)) {
                return buildings[i];
            }
        }
        return null;
    }

    private static boolean touchesUnit(int x, int y, Unit unit) {
        if (unit == null) {
            return false;
        }
        if (!unit.containsPoint(x, y) && !unit.hitTest(x, y) && !unit.isInRange(x, y)) {
            return false;
        }
        return true;
    }

    /**
     * Starts a gesture: it resets the drag box, the touch sample and the tap position, then acts
     * on the press according to actionState. pressedOnSelection records whether the press landed
     * on the selection, which decides whether later drags move it or scroll the camera.
     */
    public final void pointerDown(int x, int y) {
        int camX = Game.cameraX;
        int camY = Game.cameraY;
        dragged = false;
        dragMinX = x;
        dragMaxX = x;
        dragMinY = y;
        dragMaxY = y;
        lastTouchTime = 0L;
        touchX[0] = -1;
        touchY[0] = -1;
        recordTouch(x, y);
        tileIndex = tileIndexOf(x + camX, y + camY);
        if (lastTile != tileIndex) {
            lastTile = tileIndex;
        }
        selIsoX = screenX(x, y);
        selIsoY = screenY(x, y);
        if (!isPointValid(x, y)) {
            return;
        }
        hoverWorldX = x + camX;
        hoverWorldY = y + camY;
        switch (actionState) {
            case 1: {
                selIsoX = screenX(x, y);
                selIsoY = screenY(x, y);
                Unit unit;
                // Picking a building for a move: its current position is kept for cancelMove and
                // saveBuildings, and its cells are cleared so isBlockedAt does not see the
                // building itself.
                if (selected == null && (unit = findBuildingAt(x, y, 1)) != null && unit.typeId != 302) {
                    selected = unit;
                    setDrawPos(selected.worldX, selected.worldY, selected.size);
                    selected.setMode(4);
                    origX = selected.worldX;
                    origY = selected.worldY;
                    placementBad = false;
                    clearCells(selected.worldX, selected.worldY, selected.size);
                    setDrawPos(selected.worldX, selected.worldY, selected.size);
                }
                break;
            }
            case 2:
                selIsoX = screenX(x, y);
                selIsoY = screenY(x, y);
                break;
            case 3:
                selected = findBuildingAt(x, y, 1);
                if (selected != null) {
                    setDrawPos(selected.worldX, selected.worldY, selected.size);
                    placementBad = false;
                }
                break;
            case 4:
                selected = findBuildingAt(x, y, 1);
                if (selected != null) {
                    setDrawPos(selected.worldX, selected.worldY, selected.size);
                    placementBad = false;
                }
                break;
            case 5:
                selIsoX = screenX(x, y);
                selIsoY = screenY(x, y);
                break;
            default:
                break;
        }
        if (touchesUnit(x, y, selected)) {
            pressedOnSelection = true;
        } else {
            pressedOnSelection = false;
        }
        // While the guidance cursor is active, any position other than the cursor's marks the
        // placement as bad.
        if (cursorActive && selected != null) {
            if (cursorIsoX == selected.worldX && cursorIsoY == selected.worldY) {
                placementBad = false;
                return;
            }
            placementBad = true;
        }
    }

    /**
     * Snaps the point to the footprint origin for the building's size, moves the unit there and
     * tests only for occupied cells, unlike placeBuildingAt.
     */
    private void moveBuildingTo(Unit unit, int worldX, int worldY) {
        computeOrigin(worldX, worldY, unit.size);
        unit.worldX = adjustedX;
        unit.worldY = adjustedY;
        setDrawPos(unit.worldX, unit.worldY, unit.size);
        placementBad = isBlockedAt(unit.worldX, unit.worldY, unit.size);
    }

    private void placeBuildingAt(Unit unit, int worldX, int worldY) {
        computeOrigin(worldX, worldY, unit.size);
        unit.worldX = adjustedX;
        unit.worldY = adjustedY;
        setDrawPos(unit.worldX, unit.worldY, unit.size);
        updatePlacementState(unit);
    }

    /**
     * Upgrades (category 5, typeId other than 500) are valid only when the cell under them
     * belongs to a state-500 building with exactly the same origin; that building is kept in
     * replacedBuilding for confirmPlacement.
     */
    private void updatePlacementState(Unit unit) {
        if (unit.category == 5) {
            switch (unit.typeId) {
                case 500:
                    placementBad = isBlockedAt(unit.worldX, unit.worldY, unit.size);
                    break;
                default: {
                    // an upgrade must sit exactly on a state-500 building
                    int entry = getGridEntry(unit.worldX, unit.worldY);
                    // Bits 16 and up of the entry give the slot of the building that owns the
                    // cell.
                    replacedBuilding = entry != -1 ? buildings[entry >> 16 & 0xffff] : null;
                    if (replacedBuilding != null) {
                        if (replacedBuilding.typeId == 500 && replacedBuilding.worldX == unit.worldX
                                && replacedBuilding.worldY == unit.worldY) {
                            placementBad = false;
                            break;
                        }
                        placementBad = true;
                        break;
                    }
                    placementBad = true;
                    break;
                }
            }
        } else {
            placementBad = isBlockedAt(unit.worldX, unit.worldY, unit.size);
        }
    }

    /**
     * A drag counts as such once the pointer has moved 15 pixels on either axis from the extremes
     * seen since pointerDown, e.g. from x 100 to 115. In states 1, 2 and 5 a press that started on
     * the selection drags it; every other case samples the touch and scrolls the camera by the
     * pointer delta.
     */
    public final void pointerDrag(int x, int y) {
        if (x < dragMinX) {
            dragMinX = x;
        }
        if (x > dragMaxX) {
            dragMaxX = x;
        }
        if (y < dragMinY) {
            dragMinY = y;
        }
        if (y > dragMaxY) {
            dragMaxY = y;
        }
        if (dragMaxX - dragMinX >= 15) {
            dragged = true;
        }
        if (dragMaxY - dragMinY >= 15) {
            dragged = true;
        }
        int camX = Game.cameraX;
        int camY = Game.cameraY;
        hoverWorldX = x + camX;
        hoverWorldY = y + camY;
        tileIndex = tileIndexOf(x + camX, y + camY);
        if (lastTile != tileIndex) {
            lastTile = tileIndex;
        }
        switch (actionState) {
            case 0:
                recordTouch(x, y);
                // The camera follows the finger by the distance moved since the previous pointer
                // event.
                Game.scrollBy(Game.prevCursorX - Game.curCursorX, Game.prevCursorY - Game.curCursorY);
                break;
            case 1:
                if (pressedOnSelection) {
                    moveBuildingTo(selected, hoverWorldX, hoverWorldY);
                    break;
                }
                recordTouch(x, y);
                Game.scrollBy(Game.prevCursorX - Game.curCursorX, Game.prevCursorY - Game.curCursorY);
                break;
            case 2:
                if (pressedOnSelection) {
                    placeBuildingAt(selected, hoverWorldX, hoverWorldY);
                    break;
                }
                recordTouch(x, y);
                Game.scrollBy(Game.prevCursorX - Game.curCursorX, Game.prevCursorY - Game.curCursorY);
                break;
            case 3:
                recordTouch(x, y);
                Game.scrollBy(Game.prevCursorX - Game.curCursorX, Game.prevCursorY - Game.curCursorY);
                break;
            case 4:
                recordTouch(x, y);
                Game.scrollBy(Game.prevCursorX - Game.curCursorX, Game.prevCursorY - Game.curCursorY);
                break;
            case 5:
                if (pressedOnSelection) {
                    placeBuildingAt(selected, hoverWorldX, hoverWorldY);
                    break;
                }
                recordTouch(x, y);
                Game.scrollBy(Game.prevCursorX - Game.curCursorX, Game.prevCursorY - Game.curCursorY);
                break;
            default:
                break;
        }
        if (cursorActive && selected != null) {
            if (cursorIsoX == selected.worldX && cursorIsoY == selected.worldY) {
                placementBad = false;
                return;
            }
            placementBad = true;
        }
    }

    // Marks cells of the map's blocked areas with type 8, clearing old marks first
    public final void markBlockedTiles(int mapW, byte[] mapData) {
        // Walks every cell, finds the map byte under it and sets kind 8 where the map blocks the
        // cell. px is the cell's left edge, 24 pixels further left on odd rows, and rowPixel/24
        // equals row/2. For row 3, col 2, px is 72, so the map index is mapW+1.
        int rowPixel = 0;
        for (int row = 0; row < gridRows; row++) {
            int px = -(row % 2 * 24);
            for (int col = 0; col < gridCols; col++) {
                int cell = px / 48;
                byte tile = mapData[rowPixel / 24 * mapW + cell];
                // Earlier blocked marks are cleared first, keeping the upper bits, so a changed
                // map does not leave stale blocks.
                if ((grid[row][col] & 0xff) == 8) {
                    grid[row][col] = grid[row][col] & ~0xff;
                }
                // Tiles 0 and 4 never block; tile 2 blocks only cells that start on a 48-pixel
                // boundary (even rows), and tile 3 only the shifted odd-row cells, since px%48 is
                // ±24 there.
                if (tile != 0 && tile != 4 && (tile != 2 || px % 48 == 0) && (tile != 3 || px % 48 != 0)) {
                    grid[row][col] |= 8;
                }
                px += 48;
            }
            rowPixel += 12;
        }
    }

    /**
     * An index of -1 is ignored, which lets callers pass neighborIndex results straight through.
     */
    private boolean setGridCell(int index, int value) {
        if (index < 0) {
            return false;
        }
        grid[index / gridCols][index % gridCols] = value;
        return true;
    }

    // Index of the cell in direction dir on the staggered grid; 16 is the cell itself, -1 when outside
    private int neighborIndex(int index, int dir) {
        // A -1 input stays -1, so calls can be chained without checks.
        if (index < 0) {
            return -1;
        }
        int row = index / gridCols;
        int col = index % gridCols;
        int parity = row % 2;
        int colShift0 = 0;
        int colShift1 = 0;
        int colShift2 = 0;
        int colShift3 = 0;
        int colShift4 = 0;
        int colShift5 = 0;
        int colShift6 = 0;
        int colShift7 = 0;
        int colShift8 = 0;
        int colShift9 = 0;
        int colShift10 = 0;
        int colShift11 = 0;
        // The column shifts depend on row parity because odd rows sit 24 pixels to the left:
        // direction 0 from an even row goes up one row and one column right, while from an odd row
        // it stays in the same column.
        if (parity == 1) {
            colShift0 = 0;
            colShift1 = -1;
            colShift2 = -1;
            colShift3 = 0;
            colShift4 = 1;
            colShift5 = -1;
            colShift6 = -1;
            colShift7 = 1;
            colShift8 = 1;
            colShift9 = -2;
            colShift10 = -2;
            colShift11 = 1;
        } else if (parity == 0) {
            colShift0 = 1;
            colShift1 = 0;
            colShift2 = 0;
            colShift3 = 1;
            colShift4 = 1;
            colShift5 = -1;
            colShift6 = -1;
            colShift7 = 1;
            colShift8 = 2;
            colShift9 = -1;
            colShift10 = -1;
            colShift11 = 2;
        }
        switch (dir) {
            case 0:
                row--;
                col += colShift0;
                break;
            case 1:
                row++;
                col += colShift1;
                break;
            case 2:
                row--;
                col += colShift2;
                break;
            case 3:
                row++;
                col += colShift3;
                break;
            case 4:
                row -= 2;
                col += colShift4;
                break;
            case 5:
                row += 2;
                col += colShift5;
                break;
            case 6:
                row -= 2;
                col += colShift6;
                break;
            case 7:
                row += 2;
                col += colShift7;
                break;
            case 8:
                row -= 3;
                col += colShift8;
                break;
            case 9:
                row += 3;
                col += colShift9;
                break;
            case 10:
                row -= 3;
                col += colShift10;
                break;
            case 11:
                row += 3;
                col += colShift11;
                break;
            // Directions 12 and 15 keep the column on both row parities, since shift 6 and shift 5
            // are both -1 before the +1.
            case 12:
                row -= 2;
                col += colShift6 + 1;
                break;
            case 13:
                col--;
                break;
            case 14:
                col++;
                break;
            case 15:
                row += 2;
                col += colShift5 + 1;
                break;
            default:
                break;
        }
        // The column is checked on its own, so moving off a row end gives -1 instead of wrapping
        // into the next row.
        if (row >= 0 && row < gridRows) {
            if (col >= 0 && col < gridCols) {
                return row * gridCols + col;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Sets the fling after a release as the distance from the last sampled touch to the release
     * point: a sample at (200,100) and a release at (180,100) give scrollX 20, which tick then
     * halves each frame.
     */
    private void setScrollOffset(int touchX, int touchY, int clickX, int clickY) {
        this.scrollX = touchX - clickX;
        this.scrollY = touchY - clickY;
    }

    /**
     * Edge auto-scroll while a selection is dragged. For size 2 the horizontal margin is 48+30=78
     * pixels around the building's centre and the vertical margin is 3*24/2=36. Inside the margin
     * the speed starts at 10 and grows by 5 every 300 ms; leaving it resets the speed and the
     * timer.
     */
    private void updateScroll() {
        int xThreshold = this.selected.size * 48 / 2 + 30;
        int yThreshold = (this.selected.size + 1) * 24 / 2;
        int width = this.selected.size * 48;
        int centerX = this.selected.worldX + width / 2;
        int relX = centerX - Game.cameraX;
        int relY = this.selected.worldY - Game.cameraY;
        if (relX < xThreshold) {
            this.scrollDirX = 1;
        } else if (relX > Game.screenWidth - xThreshold) {
            this.scrollDirX = 2;
        } else {
            this.scrollStepX = 0;
            this.scrollTimeX = 0L;
            this.scrollDirX = 0;
        }
        if (relY < yThreshold) {
            this.scrollDirY = 4;
        } else if (relY > Game.screenHeight - yThreshold) {
            this.scrollDirY = 8;
        } else {
            this.scrollStepY = 0;
            this.scrollTimeY = 0L;
            this.scrollDirY = 0;
        }
        switch (this.scrollDirX) {
            case 1:  // left
                if (this.scrollTimeX + 300L < Game.elapsedMs) {
                    this.scrollTimeX = Game.elapsedMs;
                    this.scrollStepX += 5;
                }
                // tick halves this before scrolling, so a speed of 10 moves the camera 5 pixels in
                // that frame.
                this.scrollX = -(10 + this.scrollStepX);
                break;
            case 2:  // right
                if (this.scrollTimeX + 300L < Game.elapsedMs) {
                    this.scrollTimeX = Game.elapsedMs;
                    this.scrollStepX += 5;
                }
                this.scrollX = 10 + this.scrollStepX;
                break;
            default:
                break;
        }
        switch (this.scrollDirY) {
            case 4:  // up
                if (this.scrollTimeY + 300L < Game.elapsedMs) {
                    this.scrollTimeY = Game.elapsedMs;
                    this.scrollStepY += 5;
                }
                this.scrollY = -(10 + this.scrollStepY);
                return;
            case 8:  // down
                if (this.scrollTimeY + 300L < Game.elapsedMs) {
                    this.scrollTimeY = Game.elapsedMs;
                    this.scrollStepY += 5;
                }
                this.scrollY = 10 + this.scrollStepY;
                break;
            default:
                break;
        }
    }

    /**
     * Sells the selected building: its cells are cleared and its slot is emptied before the unit
     * is reset. The caller must ensure selected is not null.
     */
    public final void removeSelected() {
        Game.onSell(selected);
        clearCells(selected.worldX, selected.worldY, selected.size);
        buildings[selected.index] = null;
        selected.reset();
        // When staff is below businessCount the entities are re-sorted; otherwise all are made
        // visible.
        if (Game.staff < Game.businessCount) {
            Game.sortEntitiesByDistance(Game.staff);
        } else {
            Game.showAllBuildings();
        }
    }

    public final void clearActiveFlags() {
        for (int i = 0; i < this.buildingCount; i++) {
            if (this.buildings[i] != null) {
                this.buildings[i].itemUsed = false;
            }
        }
    }

    // ── Building income — returns income based on building type ─────
    static int getBuildingIncome(Unit entity) {
        // Income is 10% of field 7 of the type row, using type 500's row for category 5. A field
        // of 250 gives 25; a missing row gives -1 and so 0.
        int baseVal;
        if (entity.category == 5) {
            baseVal = (getTypeField(500, 7) * 10) / 100;
        } else {
            baseVal = (getTypeField(entity.typeId, 7) * 10) / 100;
        }
        // Types with field 5 set to 1 are rounded down to a multiple of 10 above 10: 25 becomes
        // 20, while 10 stays 10.
        if (getTypeField(entity.typeId, 5) == 1 && baseVal > 10) {
            baseVal -= baseVal % 10;
        }
        return baseVal;
    }

    /**
     * Ends a gesture and acts on it according to actionState; any press that became a drag only
     * sets the fling offset. A tap in state 0 selects or clicks a building, state 3 shows its
     * information, state 4 stores it, and states 1, 2 and 5 settle the selection where it was
     * tapped. pressedOnSelection is cleared at the end so the next gesture starts fresh.
     */
    public final void pointerUp(int x, int y) {
        int releaseIsoX;
        int releaseIsoY;
        String[] args;
        int camX = Game.cameraX;
        int camY = Game.cameraY;
        hoverWorldX = x + camX;
        hoverWorldY = y + camY;
        if (!isPointValid(x, y)) {
            return;
        }
        switch (this.actionState) {
            case 0: {
                Unit unit = findBuildingAt(x, y, 1);
                setScrollOffset(getTouchX(), getTouchY(), x, y);
                if (this.dragged) {
                    return;
                }
                if (unit == null) {
                    if (Game.itemUseMode) {
                        this.selected = null;
                    }
                    return;
                }
                // With itemUseMode set, a building other than category 3 is selected only if it
                // has no itemUsed and the count for the selected screen item is positive; a zero
                // count shows a dialog instead.
                if (Game.itemUseMode) {
                    unit.onIdle();
                    if (unit.category != 3 && !unit.itemUsed && GameConstants.getCount(GameScreen.selectedIndex) > 0) {
                        this.selected = unit;
                    } else if (unit.category != 3 && GameConstants.getCount(GameScreen.selectedIndex) <= 0) {
                        DialogManager.show(1, 9220, true, false);
                        this.selected = null;
                    } else {
                        this.selected = unit;
                    }
                } else {
                    unit.onClick();
                }
                break;
            }
            case 1:
                if (!this.pressedOnSelection) {
                    this.setScrollOffset(getTouchX(), getTouchY(), x, y);
                }
                if (this.dragged) {
                    return;
                }
                releaseIsoX = screenX(x, y);
                releaseIsoY = screenY(x, y);
                // A release at the same iso position as the press is a tap, which snaps the
                // selection to the tapped point.
                if (this.selected != null && releaseIsoX == this.selIsoX && releaseIsoY == this.selIsoY) {
                    this.moveBuildingTo(this.selected, hoverWorldX, hoverWorldY);
                }
                break;
            case 2:
                releaseIsoX = screenX(x, y);
                releaseIsoY = screenY(x, y);
                if (this.selected != null && releaseIsoX == this.selIsoX && releaseIsoY == this.selIsoY) {
                    this.placeBuildingAt(this.selected, hoverWorldX, hoverWorldY);
                }
                if (!this.pressedOnSelection) {
                    setScrollOffset(this.getTouchX(), this.getTouchY(), x, y);
                    if (this.dragged) {
                        return;
                    }
                }
                if (this.cursorActive && this.selected != null) {
                    if (cursorIsoX == this.selected.worldX && cursorIsoY == this.selected.worldY) {
                        placementBad = false;
                        GameFlags.stepDone(10);
                    } else {
                        placementBad = true;
                    }
                }
                break;
            case 3:
                if (this.dragged) {
                    return;
                }
                if (this.selected == null || this.selected.typeId == 302) break;
                if (0 != getTypeField(this.selected.typeId, 5) && Game.demoMode) {
                    DialogManager.show(1, 11292, true, false);
                } else {
                    args = new String[2];
                    // Types above 500 sit on a state-500 building, so the name and the income of
                    // both are combined.
                    if (this.selected.typeId > 500) {
                        StringBuffer name = new StringBuffer();
                        name.append(GameScreen.findName(500));
                        name.append(" + ");
                        name.append(GameScreen.findName(this.selected.typeId));
                        args[0] = name.toString();
                        args[1] = String.valueOf((Board.getBuildingIncome(this.selected) + ((Board.getTypeField(this.selected.typeId, 7) * 10) / 100)));
                    } else {
                        args[0] = GameScreen.findName(this.selected.typeId);
                        args[1] = String.valueOf(Board.getBuildingIncome(this.selected));
                    }
                    // Args 0 and 1 are the building name and its income, used to fill text 11291.
                    DialogManager.show(2, Game.format(Game.getText(11291), args));
                }
                break;
            case 4:
                if (this.dragged) {
                    return;
                }
                if (this.selected != null) {
                    // appends the building type to the stored-buildings list
                    byte[] oldBlock = Game.loadRecord(BuildControls.STORE);
                    // Block layout: a flag byte at offset 0, a short count at offset 1, then count
                    // shorts of type ids. With count 2 the old 7 bytes are copied and the new id
                    // goes at offset 7, giving 9 bytes.
                    short count = oldBlock != null && oldBlock[0] != 0 ? Game.readShort(oldBlock, 1) : 0;
                    byte[] storeBlock = new byte[3 + (count + 1 << 1)];
                    int writePos;
                    if (count > 0) {
                        oldBlock = Game.loadRecord(BuildControls.STORE);
                        int i;
                        for (i = 0; i < 3 + (count << 1); i++) {
                            storeBlock[i] = oldBlock[i];
                        }
                        writePos = i;
                    } else {
                        // A first entry gets the flag byte 1 and starts writing at offset 3.
                        writePos = Game.writeShort(storeBlock, Game.writeByte(storeBlock, 0, (byte) 1), (short) 1);
                    }
                    // The count is written again after the copy so it covers the id being added.
                    Game.writeShort(storeBlock, 1, (short) (count + 1));
                    // Category 5 buildings are stored as type 500.
                    if (this.selected.category == 5) {
                        Game.writeShort(storeBlock, writePos, (short) 500);
                    } else {
                        Game.writeShort(storeBlock, writePos, (short) this.selected.typeId);
                    }
                    Game.saveRecord(BuildControls.STORE, storeBlock);
                    // Once stored, the building leaves the map in the same way as in
                    // removeSelected, without the sell call.
                    clearCells(this.selected.worldX, this.selected.worldY, this.selected.size);
                    this.buildings[this.selected.index] = null;
                    this.selected.reset();
                    if (Game.staff < Game.businessCount) {
                        Game.sortEntitiesByDistance(Game.staff);
                    } else {
                        Game.showAllBuildings();
                    }
                }
                break;
            case 5:
                releaseIsoX = screenX(x, y);
                releaseIsoY = screenY(x, y);
                if (this.selected != null && releaseIsoX == this.selIsoX && releaseIsoY == this.selIsoY) {
                    this.placeBuildingAt(this.selected, hoverWorldX, hoverWorldY);
                }
                if (!this.pressedOnSelection) {
                    setScrollOffset(this.getTouchX(), this.getTouchY(), x, y);
                    if (this.dragged) {
                        return;
                    }
                }
                if (this.cursorActive && this.selected != null) {
                    if (cursorIsoX == this.selected.worldX && cursorIsoY == this.selected.worldY) {
                        placementBad = false;
                        GameFlags.stepDone(10);
                    } else {
                        placementBad = true;
                    }
                }
                break;
            default:
                break;
        }
        if (this.cursorActive && this.selected != null) {
            if (cursorIsoX == this.selected.worldX && cursorIsoY == this.selected.worldY) {
                placementBad = false;
            } else {
                placementBad = true;
            }
        }
        this.pressedOnSelection = false;
    }

    // Snaps a world point to the origin cell of a building of the given size
    private boolean computeOrigin(int x, int y, int size) {
        int sx = screenX(x, y);
        int sy = screenY(x, y);
        int corner;
        switch (size) {
            case 1:
                corner = 0;
                break;
            case 2:
                corner = 2;
                break;
            case 3:
                corner = 4;
                break;
            case 4:
                corner = 8;
                break;
            default:
                return false;
        }
        adjustedX = sx;
        adjustedY = sy;
        switch (corner) {
            case 2:
                adjustedX -= 24;
                adjustedY -= 12;
                break;
            case 4:
                adjustedX -= 48;
                break;
            case 8:
                adjustedX -= 72;
                adjustedY -= 12;
                break;
            default:
                adjustedX = sx;
                adjustedY = sy;
                break;
        }
        return true;
    }

    /**
     * Runs once per frame: edge scroll while a selection is dragged in states 1, 2 or 5, then the
     * halved pending scroll, the highlight pulse counter, the shared effect sprites and every
     * building's own tick.
     */
    public final void tick() {
        Unit e;
        switch (this.actionState) {
            case 1:
                if (this.selected != null && this.pressedOnSelection) {
                    updateScroll();
                }
                break;
            case 2:
                if (this.selected != null && this.pressedOnSelection) {
                    this.updateScroll();
                }
                break;
            case 5:
                if (this.selected != null && this.pressedOnSelection) {
                    this.updateScroll();
                }
                break;
            default:
                break;
        }
        // Halving before scrolling makes a fling of 20 move 10, 5, 2, 1 and then stop; -3 goes to
        // -1 and then 0, because integer division truncates.
        if (this.scrollX != 0) {
            this.scrollX /= 2;
        }
        if (this.scrollY != 0) {
            this.scrollY /= 2;
        }
        Game.scrollBy(this.scrollX, this.scrollY);
        frameCount++;
        effectSprites.advance(Game.frameDelta);
        for (int i = 0; i < this.buildingCount; i++) {
            if (this.buildings[i] != null) {
                e = this.buildings[i];
                e.tick();
                // A building that sets leftActive asks for one full redraw; the flag is cleared so the
                // request is acted on once.
                if (e.leftActive) {
                    Game.fullRedraw = true;
                    e.leftActive = false;
                }
            }
        }
    }

    /**
     * Ends a move or placement: the unit goes back to its previous mode and its cells are marked
     * with the code from getCellKind as the kind.
     */
    public final void dropSelected() {
        if (selected == null) {
            return;
        }
        UnitEvents.onDrop(selected);
        selected.setMode(selected.previousMode);
        markCells(selected.worldX, selected.worldY, selected.getCellKind(), selected.index, selected.size);
        selected = null;
        if (Game.staff < Game.businessCount) {
            Game.sortEntitiesByDistance(Game.staff);
            return;
        }
        Game.showAllBuildings();
    }

    /**
     * Puts the building back at the position saved in pointerDown and marks its cells again,
     * undoing the clearCells done when the move started.
     */
    public final void cancelMove() {
        if (this.selected == null) {
            this.setActionState(0);
            return;
        }
        this.selected.worldX = this.origX;
        this.selected.worldY = this.origY;
        this.selected.setMode(this.selected.previousMode);
        this.markCells(this.selected.worldX, this.selected.worldY, this.selected.getCellKind(), this.selected.index, this.selected.size);
        this.setDrawPos(this.selected.worldX, this.selected.worldY, this.selected.size);
        this.selected = null;
        this.setActionState(0);
    }

    public final void clearHover() {
        this.hoverBuilding = null;
    }

    /**
     * The type id packs category and variant, so 502 is category 5, variant 2, created as unit type
     * 7 with params (2, 0, -1). Given fixed coordinates, the unit spawns there; otherwise it takes
     * the first free spot in a fixed order of eight offsets around the hover point, or the hover
     * point itself when all are taken. The new unit gets mode 1 and the board enters state 2.
     */
    public final void startPlacement(int typeId, int fixedX, int fixedY) {
        this.buildingType = typeId;
        int buildingCategory = typeId / 100;
        int variantIndex = typeId % 100;
        int[] params = new int[3];
        params[0] = variantIndex;
        params[1] = 0;
        params[2] = -1;
        int spawnX = hoverWorldX;
        int spawnY = hoverWorldY;
        if (fixedX != -1 || fixedY != -1) {
            spawnX = fixedX;
            spawnY = fixedY;
            hoverWorldX = spawnX;
            hoverWorldY = spawnY;
        } else {
            // first free neighbouring spot around the hover point
            int offsetChoice = (this.getGridType(spawnX + 48, spawnY - 24) == -1) ? 1 : ((this.getGridType(spawnX + 48, spawnY + 24) == -1) ? 2 : ((this.getGridType(spawnX - 48, spawnY - 24) == -1) ? 3 : ((this.getGridType(spawnX - 48, spawnY + 24) == -1) ? 4 : ((this.getGridType(spawnX, spawnY - 48) == -1) ? 5 : ((this.getGridType(spawnX, spawnY + 48) == -1) ? 6 : ((this.getGridType(spawnX - 96, spawnY) == -1) ? 7 : ((this.getGridType(spawnX + 96, spawnY) == -1) ? 8 : -1)))))));
            switch (offsetChoice) {
                case 1:
                    spawnX += 48;
                    spawnY -= 24;
                    break;
                case 2:
                    spawnX += 48;
                    spawnY += 24;
                    break;
                case 3:
                    spawnX -= 48;
                    spawnY -= 24;
                    break;
                case 4:
                    spawnX -= 48;
                    spawnY += 24;
                    break;
                case 5:
                    spawnY -= 48;
                    break;
                case 6:
                    spawnY += 48;
                    break;
                case 7:
                    spawnX -= 96;
                    break;
                case 8:
                    spawnX += 96;
                    break;
            }
            hoverWorldX = spawnX;
            hoverWorldY = spawnY;
            centerOn(spawnX, spawnY, 2);
            placementBad = false;
        }
        this.selected = Unit.create(this, spawnX, spawnY, (2 + buildingCategory), params);
        // An upgrade started while a building is hovered goes straight onto that building and is
        // confirmed at once; confirmPlacement may clear selected, which the next test covers.
        if (this.hoverBuilding != null && buildingCategory == 5 && typeId != 500) {
            this.selected.worldX = this.hoverBuilding.worldX;
            this.selected.worldY = this.hoverBuilding.worldY;
            this.replacedBuilding = this.hoverBuilding;
            this.hoverBuilding = null;
            this.confirmPlacement();
        }
        if (this.selected != null) {
            this.updatePlacementState(this.selected);
            this.setDrawPos(this.selected.worldX, this.selected.worldY, this.selected.size);
            this.selected.setMode(1);
            this.setActionState(2);
        }
    }

    /**
     * Does nothing unless Game.buyItem accepts the type. Category 5 buildings can chain: after a
     * state-500 placement, placement of the same type restarts next to it; after an upgrade, it
     * moves to the nearest state-500 building while coins or balance cover the field-7 price, else
     * state 18 is set.
     */
    public final void confirmPlacement() {
        if (this.selected == null) {
            return;
        }
        if (!Game.buyItem(this.selected.typeId)) {
            return;
        }
        switch (this.selected.category) {
            case 3:
                Game.onPlace(this.selected);
                this.selected.setMode(6);
                this.setActionState(0);
                this.selected = null;
                SoundPlayer.play(3, 1);
                break;
            case 5:
                switch (this.selected.typeId) {
                    case 500:
                        this.selected.setMode(6);
                        SoundPlayer.play(3, 1);
                        break;
                    default:
                        // The upgrade replaces the building under it, so that building's slot is
                        // emptied and the unit reset before the upgrade takes mode 7.
                        this.buildings[this.replacedBuilding.index] = null;
                        this.replacedBuilding.reset();
                        this.replacedBuilding = null;
                        this.selected.setMode(7);
                        SoundPlayer.play(3, 1);
                        break;
                }
                Game.onPlace(this.selected);
                if (this.selected.typeId == 500 && Game.coins < Board.getTypeField(this.selected.typeId, 7)) {
                    GameScreen.showShortage(0);
                    this.selected = null;
                    this.setActionState(0);
                    return;
                }
                if (this.selected.typeId > 500) {
                    if (Board.getTypeField(this.selected.typeId, 5) == 0) {
                        if (this.selectNearest(this.selected.worldX, this.selected.worldY) && Game.coins >= Board.getTypeField(this.selected.typeId, 7)) {
                            this.selected = null;
                            // selectNearest has just filled nearestX/nearestY and scrolled the
                            // camera onto that building.
                            this.startPlacement(this.buildingType, nearestX, nearestY);
                            this.drawX = nearestX;
                            this.drawY = nearestY;
                            placementBad = false;
                        } else {
                            if (Game.coins < Board.getTypeField(this.selected.typeId, 7)) {
                                this.selected = null;
                            }
                            this.setActionState(0);
                            Game.setState(18, true);
                        }
                    } else if (this.selectNearest(this.selected.worldX, this.selected.worldY) && Game.balance >= Board.getTypeField(this.selected.typeId, 7) % 100) {
                        this.selected = null;
                        this.startPlacement(this.buildingType, nearestX, nearestY);
                        this.drawX = nearestX;
                        this.drawY = nearestY;
                        placementBad = false;
                    } else {
                        if (Game.coins < Board.getTypeField(this.selected.typeId, 7)) {
                            this.selected = null;
                        }
                        this.setActionState(0);
                        Game.setState(18, true);
                    }
                } else {
                    // The hover point is moved to the placed building so that the next placement
                    // starts from a free cell next to it.
                    hoverWorldX = this.selected.worldX;
                    hoverWorldY = this.selected.worldY;
                    this.selected = null;
                    this.startPlacement(this.buildingType, -1, -1);
                }
                break;
            default:
                SoundPlayer.play(3, 1);
                this.selected.setMode(6);
                Game.onPlace(this.selected);
                this.setActionState(0);
                this.selected = null;
                break;
        }
    }

    /**
     * Discards the selection without touching the grid; buildingCount goes down only when the slot
     * index equals it.
     */
    public final void deleteSelected() {
        if (this.hoverBuilding != null) {
            this.hoverBuilding = null;
        }
        if (this.selected == null) {
            return;
        }
        this.buildings[this.selected.index] = null;
        if (this.selected.index == this.buildingCount) {
            this.buildingCount--;
        }
        this.selected = null;
        this.setActionState(0);
    }

    /**
     * Only states 0, 1 and 2 draw the selection outline, with the second colour set while
     * placementBad is true; state 2 hides it while GameFlags.busy is set. The guidance cursor is
     * drawn on top in the third colour set.
     */
    public final void paint(Graphics g) {
        switch (this.actionState) {
            case 0:
                if (this.selected != null) {
                    this.paintSelection(g, highlightMask, 0);
                }
                break;
            case 1:
                if (this.selected != null) {
                    this.paintSelection(g, highlightMask, placementBad ? colorRed : 0);
                }
                break;
            // a stored building being put back (BuildControls) shows where it may stand too
            case 5:
            case 2:
                if (this.selected != null && !GameFlags.busy) {
                    this.paintSelection(g, highlightMask, placementBad ? colorRed : 0);
                }
                break;
            default:
                break;
        }
        if (cursorActive && (GameFlags.values[3] == 11 || GameFlags.values[3] == 10)) {
            paintHighlight(g, cursorIsoX, cursorIsoY, cursorSize * scale, highlightMask, colorYellow);
        }
    }

    /**
     * The outline painter works in half-cell units, so size 2 becomes drawSize 4, a diamond 96
     * pixels wide at offset 0.
     */
    public final void setDrawPos(int worldX, int worldY, int size) {
        this.drawX = worldX;
        this.drawY = worldY;
        this.drawSize = size * scale;
    }

    private void paintSelection(Graphics g, int outlineMask, int colorType) {
        paintHighlight(g, this.drawX, this.drawY, this.drawSize, outlineMask, colorType);
    }
}
