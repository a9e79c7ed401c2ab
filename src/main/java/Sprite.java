/*
 * Base class for map objects that keep a world position and draw relative to the view scrolled by
 * Game.cameraX and Game.cameraY. A sprite shows either one image tile or an animated Position frame.
 * getBounds and queueRedraw use the frame when it is set and fall back to the image otherwise. On
 * some state changes, setPhase queues a last draw of the current look through Game.queueDraw.
 */
abstract class Sprite
{

    /**
     * Slack around the screen edges used by checkBounds.
     */
    private static int margin = 38;
    int offsetX;
    int tileIndex;
    int worldX;
    int worldY;
    int depthKey;
    int prevX;
    int prevY;
    int layer;
    Position frame;
    BitmapFont image;
    boolean invalid;
    boolean inBounds = true;
    protected int state;

    final void setPositionAt(int ignored, int x, int y)
    {
        setPosition(x, y);
    }

    final void setPosition(int worldX, int worldY)
    {
        this.worldX = worldX;
        this.worldY = worldY;
    }

    /**
     * Writes screen coordinates into pos; when pos is this sprite's own frame, it also updates the
     * world position.
     */
    protected final void placeFrame(Position pos, int worldX, int worldY)
    {
        int screenX = worldX - Game.cameraX;
        int screenY = worldY - Game.cameraY;
        pos.x = screenX;
        pos.y = screenY;
        if(pos == frame)
        {
            this.worldX = worldX;
            this.worldY = worldY;
        }
    }

    /**
     * Places pos at the world point as placeFrame does and draws its current frame there on
     * Game.screenGraphics.
     */
    protected final void drawPosition(Position pos, int worldX, int worldY)
    {
        placeFrame(pos, worldX, worldY);
        pos.paint(Game.screenGraphics, pos.x, pos.y);
    }

    abstract void update();

    /**
     * Sorts by row, then by column: worldY 10 and worldX 5 give 10*1024+5 = 10245. The order holds
     * while worldX stays within 0 to 1023.
     */
    void computeKey()
    {
        depthKey = (worldY << 10) + worldX;
    }

    final boolean checkBounds()
    {
        inBounds = true;
        if(worldX - Game.cameraX < -margin || worldX - Game.cameraX > Game.screenWidth + margin)
            inBounds = false;
        if(worldY - Game.cameraY < -margin || worldY - Game.cameraY > Game.screenHeight + margin)
            inBounds = false;
        return inBounds;
    }

    boolean isActive()
    {
        return true;
    }

    /**
     * measure writes the drawn rectangle's offsets into bounds, which then shift into screen
     * coordinates, with x in entries 0 and 2 and y in entries 1 and 3. The array needs at least
     * four entries. A frame index of -1 is measured as 0.
     */
    final void getBounds(int bounds[])
    {
        if(frame == null)
        {
            if(image != null)
                image.measure(bounds, tileIndex, 0, 0, image.measureFlags);
        } else
        {
            frame.font.measure(bounds, ((frame.index) != -1 ? frame.index : 0), frame.frameIndex, 0, 0, 0);
        }
        bounds[0] = bounds[0] + worldX - Game.cameraX;
        bounds[1] = bounds[1] + worldY - Game.cameraY;
        bounds[2] = bounds[2] + worldX - Game.cameraX;
        bounds[3] = bounds[3] + worldY - Game.cameraY;
    }

    public void draw()
    {
        if(invalid)
        {
            Game.debugLog("DrawOnTile ERROR");
            return;
        } else
        {
            drawImageAt(image, tileIndex, worldX, worldY, 0);
            return;
        }
    }

    /**
     * Leaving state 1 or 2 always queues a draw of the current look; leaving state 3 or 4 does so
     * only when entering 1 or 2. The new state is stored even when it is unchanged.
     */
    public final void setPhase(int newState)
    {
        if(newState != state)
        {
            switch(state)
            {
            default:
                break;

            case 1: // '\001'
                queueRedraw();
                break;

            case 2: // '\002'
                queueRedraw();
                break;

            case 3: // '\003'
                if(newState != 1 && newState != 2)
                    break;
                queueRedraw();
                break;

            case 4: // '\004'
                if(newState != 1 && newState != 2)
                    break;
                queueRedraw();
                break;
            }
        }
        state = newState;
    }

    private void queueRedraw()
    {
        if(frame == null)
            Game.queueDraw(image, tileIndex, worldX, worldY);
        else
            Game.queueDraw(frame.font, frame.frameIndex, worldX, worldY);
    }

    /**
     * Draws one glyph on Game.screenGraphics at the scrolled screen position; the last argument is
     * not used.
     */
    protected final void drawImage(BitmapFont font, int tile, int x, int y, int unused)
    {
        int screenX = x - Game.cameraX;
        int screenY = y - Game.cameraY;
        font.paint(Game.screenGraphics, tile, screenX, screenY, 0, 0, 0);
    }

    protected static void drawSprite(BitmapFont font, int tile, int x, int y, int flags)
    {
        Position.drawAt(0, font, tile, x, y, flags);
    }

    protected final void drawImageAt(BitmapFont font, int tile, int x, int y, int unused)
    {
        drawSprite(font, tile, x, y, 0);
    }
}
