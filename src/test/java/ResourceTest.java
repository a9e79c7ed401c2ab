import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the start rests on: reading items and typed values from packs, tables, and texts. */
@RunWith(EmulatorRunner.class)
public class ResourceTest {
    @Test
    public void itemsOfAPackAreFoundByTheirOffsets() {
        Game.loadResource("/3");
        byte[] font = Game.readBlockBytes(0);
        Object advances = Game.readObject(1);
        Game.releaseResources();
        // The font's first bytes are its palette count (3) and its colour count (2).
        assertEquals(3, font[0]);
        assertEquals(2, font[1]);
        assertEquals(96, ((short[]) advances).length);
    }

    @Test
    public void aStringTableReadBetweenItemsLeavesThePackWhereItWas() {
        Game.loadResource("/8");
        byte[] layer = Game.readBlockBytes(2);
        Game.releaseResources();
        Game.loadResource("/8");
        Game.readBlockBytes(0);
        Game.loadStringTable("/strings");
        assertArrayEquals(layer, Game.readBlockBytes(2));
        Game.releaseResources();
        assertEquals("Coins", Game.getString(0));
    }

    @Test
    public void aTableHasItsRowsAndColumns() {
        ResourceReader table = new ResourceReader().readResource("/9", 0);
        assertTrue(table.rows > 0);
        assertEquals(table.columns, table.data[0].length);
        for (int row = 0; row < table.rows; row++) {
            // Column 4 holds the type id: category * 100 + variant.
            assertTrue(table.data[row][4] >= 0 && table.data[row][4] < 1000);
        }
    }

    @Test
    public void textsAreFoundBySectionAndEntry() {
        assertEquals("The purchase could not be completed.", Game.getText(12295));
        // An entry that the section does not hold.
        assertNull(Game.getText(11310));
    }
}
