/**
 * Loads a table of ints from a resource block. A 16-bit column count sits at offset 4 and a row
 * count at offset 6. Next come one type byte per column and a layout byte that must be 'H',
 * followed by the values in row-major order. Each column's type sets the width of its values, and
 * readResource returns this reader with columns, rows and data filled.
 */
public final class ResourceReader
{

    public int columns;
    public int rows;
    public int data[][];
    private int valueSize;

    public final ResourceReader readResource(String name, int id)
    {
        Game.loadResource(name);
        byte buffer[] = Game.readBlockBytes(id);
        Game.releaseResources();
        int pos = 0;
        // Bytes 0 to 3 are skipped, so after the two counts parsing continues at offset 8.
        pos += 2;
        pos += 2;
        columns = Game.readShort(buffer, 4);
        pos += 2;
        rows = Game.readShort(buffer, 6);
        pos += 2;
        // A row count of 0 leaves an empty table.
        data = new int[rows][columns];
        if(rows > 0)
        {
            byte types[] = new byte[columns];
            for(int col = 0; col < columns; col++)
            {
                types[col] = buffer[pos];
                pos++;
            }

            char kind = (char)buffer[pos];
            pos++;
            // Only layout 'H' is read; any other value leaves every cell at 0.
            if(kind == 'H')
            {
                for(int row = 0; row < rows; row++)
                {
                    for(int col = 0; col < columns; col++)
                    {

                        int value;
                        byte type = types[col];
                        switch(type)
                        {
                        // An unknown type stores -1 and keeps the previous valueSize, so the read
                        // position moves by the last column's width (0 before any typed column).
                        default:
                            Game.debugLog("Reources::readArgTypeData  Error default case");
                            value = -1;
                            break;

                        // Casting a negative byte to char extends it to 16 bits, so 0xFF reads as
                        // 65535 here, while type 1 reads it as -1.
                        case 8: // '\b'
                            valueSize = 1;
                            value = (char)buffer[pos];
                            break;

                        case 1: // '\001'
                            valueSize = 1;
                            value = buffer[pos];
                            break;

                        case 16: // '\020'
                            valueSize = 2;
                            value = Game.readShort(buffer, pos);
                            break;

                        case 2: // '\002'
                            valueSize = 2;
                            value = Game.readShort(buffer, pos);
                            break;

                        case 32: // ' '
                            valueSize = 4;
                            value = Game.readInt(buffer, pos);
                            break;

                        case 4: // '\004'
                            valueSize = 4;
                            value = Game.readInt(buffer, pos);
                            break;
                        }
                        data[row][col] = value;
                        pos += valueSize;
                    }

                }

            } else
            {
                Game.debugLog(" integerAlignType only use H");
            }
        }
        return this;
    }
}
