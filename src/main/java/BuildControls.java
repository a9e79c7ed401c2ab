/*
 * The city's building controls behind the screens (GameScreen): what the shop's pages list (page 4
 * the building types of /9 on sale, page 5 the crops, page 6 the buildings in storage), what
 * picking an entry does, and the OK / Cancel buttons of the Board's modes (actionState 1 move,
 * 2 place a bought building, 3 sell, 4 store, 5 put back one from storage).
 */
final class BuildControls
{

    // the stored buildings (Board's store branch): flag byte, u16 count, u16 type ids
    static final String STORE = "buildingStoreSave";

    private BuildControls()
    {
    }

    /**
     * The type ids a shop page lists, in table order: page 4 the types on sale (columns 0 and 1 are
     * 1, as Board.countEnabled counts them, and a currency) but the crops, page 5 the crops (501…),
     * page 6 each stored type once.
     */
    static int[] entries(int page)
    {
        if (page == 6)
        {
            int[] stored = stored();
            int[] types = new int[stored.length];
            int n = 0;
            for (int i = 0; i < stored.length; i++)
            {
                if (indexOf(types, n, stored[i]) < 0)
                {
                    types[n++] = stored[i];
                }
            }
            return cut(types, n);
        }
        Board.loadTypeData();
        int[] types = new int[Board.typeData.length];
        int n = 0;
        for (int slot = 0; slot < Board.typeData.length; slot++)
        {
            int[] row = Board.typeData[slot];
            if (row == null || row[0] != 1 || row[1] != 1 || row[5] == -1)
            {
                continue;
            }
            boolean crop = row[4] / 100 == 5 && row[4] % 100 != 0;
            if (crop == (page == 5))
            {
                types[n++] = row[4];
            }
        }
        return cut(types, n);
    }

    /** What entry index of a page shows (name and price, or name and how many are stored); null when there is none. */
    static String label(int page, int index)
    {
        int[] types = entries(page);
        if (index < 0 || index >= types.length)
        {
            return null;
        }
        int id = types[index];
        if (page == 6)
        {
            return GameScreen.findName(id) + " x" + count(stored(), id);
        }
        return GameScreen.findName(id) + " " + Game.priceOf(id) + (Game.inCash(id) ? " " + Game.getText(11532) : "");
    }

    /**
     * Picks entry index of a shop page: back to the city, then page 4 places the type bought
     * (when Game.canAffordCoins lets it; it shows the shortage or no-room dialog otherwise), page 5
     * sows the crop on the field that was tapped (or places it to be dragged onto one), page 6
     * puts a stored building back (actionState 5, no price).
     */
    static void pick(int page, int index)
    {
        int[] types = entries(page);
        if (index < 0 || index >= types.length)
        {
            return;
        }
        int id = types[index];
        Board board = Game.getCurrentView();
        Unit field = board.actionState == 0 && board.selected != null && board.selected.typeId == 500 ? board.selected : null;
        Game.cleanupState(Game.screenState);
        Game.setState(18, true);
        board.setActionState(0);
        if (page != 6 && !Game.canAffordCoins(id))
        {
            return;
        }
        if (page == 5 && field != null)
        {
            // the upgrade path: the crop stands on the field and is paid at once; the Board
            // chains to the nearest other empty field while the coins last
            board.startPlacement(id, field.worldX, field.worldY);
            board.confirmPlacement();
            if (board.actionState == 0)
            {
                board.setActionState(0);
            }
            return;
        }
        // the new building starts in the middle of the view
        Board.hoverWorldX = Game.cameraX + Game.screenWidth / 2;
        Board.hoverWorldY = Game.cameraY + Game.screenHeight / 2;
        board.startPlacement(id, -1, -1);
        if (page == 6)
        {
            board.setActionState(5);
        }
    }

    /** Enters a mode with nothing selected (a field tapped before would be taken for the pick of a move). */
    static void enter(int actionState)
    {
        Board board = Game.getCurrentView();
        board.setActionState(0);
        board.setActionState(actionState);
    }

    /** OK of a mode: drop the moved building, pay for the placed one, put the stored one down, or leave the mode. */
    static void ok()
    {
        Board board = Game.getCurrentView();
        Unit unit = board.selected;
        switch (board.actionState)
        {
            case 1:
                if (unit != null)
                {
                    if (Board.placementBad)
                    {
                        return;
                    }
                    board.dropSelected();
                }
                board.setActionState(0);
                break;
            case 2:
                if (unit != null && !Board.placementBad)
                {
                    board.confirmPlacement();
                }
                break;
            case 5:
                if (unit != null && !Board.placementBad)
                {
                    unstore(unit.typeId);
                    unit.setMode(6);
                    SoundPlayer.play(3, 1);
                    board.setActionState(0);
                }
                break;
            default:
                board.setActionState(0);
                break;
        }
    }

    /** Cancel of a mode: the moved building goes back, a placed one is taken away, else the mode ends. */
    static void cancel()
    {
        Board board = Game.getCurrentView();
        switch (board.actionState)
        {
            case 1:
                board.cancelMove();
                break;
            case 2:
            case 5:
                board.deleteSelected();
                board.setActionState(0);
                break;
            default:
                board.setActionState(0);
                break;
        }
    }

    /** The stored type ids, in the order they were stored. */
    static int[] stored()
    {
        byte[] data = Game.loadRecord(STORE);
        int n = data != null && data.length >= 3 && data[0] != 0 ? Game.readShort(data, 1) : 0;
        int[] types = new int[n];
        for (int i = 0; i < n; i++)
        {
            types[i] = Game.readShort(data, 3 + (i << 1));
        }
        return types;
    }

    /** Takes one building of type id out of storage. */
    static void unstore(int id)
    {
        int[] types = stored();
        int at = indexOf(types, types.length, id);
        if (at < 0)
        {
            return;
        }
        byte[] data = new byte[3 + (types.length - 1 << 1)];
        int pos = Game.writeShort(data, Game.writeByte(data, 0, (byte) 1), (short) (types.length - 1));
        for (int i = 0; i < types.length; i++)
        {
            if (i != at)
            {
                pos = Game.writeShort(data, pos, (short) types[i]);
            }
        }
        Game.saveRecord(STORE, data);
    }

    private static int count(int[] types, int id)
    {
        int n = 0;
        for (int i = 0; i < types.length; i++)
        {
            if (types[i] == id)
            {
                n++;
            }
        }
        return n;
    }

    private static int indexOf(int[] types, int n, int id)
    {
        for (int i = 0; i < n; i++)
        {
            if (types[i] == id)
            {
                return i;
            }
        }
        return -1;
    }

    private static int[] cut(int[] types, int n)
    {
        int[] out = new int[n];
        System.arraycopy(types, 0, out, 0, n);
        return out;
    }
}
