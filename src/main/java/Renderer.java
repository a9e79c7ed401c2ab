import javax.microedition.lcdui.Graphics;

/**
 * Draws the city's map objects each frame. update lists the buildings of the board in view and the
 * walkers that are out, in depth order (Sprite.depthKey, back to front); between the ground (Position
 * layer 0) and the board's front drawing, drawObjects draws them and drawOverlay runs their update,
 * which draws what goes over them (timers, effects) and places the walkers for the next frame.
 */
final class Renderer {

    /** The draw list, back to front: the board's 200 buildings and the walkers. */
    static Sprite[] items = new Sprite[210];
    static int count;

    static void reset() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }

    /** Lists the active sprites in depth order. */
    static void update() {
        reset();
        Board board = Game.getCurrentView();
        if (board != null && board.buildings != null) {
            for (int i = 0; i < board.buildingCount; i++) {
                add(board.buildings[i]);
            }
        }
        if (ResourceLoader.persons != null) {
            for (int i = 0; i < ResourceLoader.persons.length; i++) {
                add(ResourceLoader.persons[i]);
            }
        }
    }

    // insertion by depth key; equal keys keep the order they were added in
    private static void add(Sprite sprite) {
        if (sprite == null || count == items.length || !sprite.isActive()) {
            return;
        }
        sprite.computeKey();
        int i = count++;
        while (i > 0 && items[i - 1].depthKey > sprite.depthKey) {
            items[i] = items[i - 1];
            i--;
        }
        items[i] = sprite;
    }

    /** Opens the whole picture for drawing and clears it. */
    static void prepareFrame() {
        Graphics g = Game.screenGraphics;
        Game.setClipMirrored(g, 0, 0, Game.screenWidth, Game.screenHeight, true);
        g.setColor(0);
        Game.fillRectMirrored(g, 0, 0, Game.screenWidth, Game.screenHeight, true);
    }

    /** The ground follows the camera that the map objects are placed by. */
    static void prepareLayers() {
        Position.set(0, Game.cameraX, Game.cameraY);
    }

    static void drawObjects() {
        for (int i = 0; i < count; i++) {
            Sprite sprite = items[i];
            if (sprite.frame != null) {
                sprite.frame.paint(Game.screenGraphics, sprite.frame.x, sprite.frame.y);
            } else {
                sprite.draw();
            }
        }
    }

    static void drawOverlay() {
        for (int i = 0; i < count; i++) {
            items[i].update();
        }
    }
}
