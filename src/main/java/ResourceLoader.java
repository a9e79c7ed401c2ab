/**
 * Manages up to two walkers that move diagonally across the map in fixed-point coordinates with 8
 * fraction bits. resetAll allocates the shared persons array and must run before updateAll. On each
 * call, updateAll moves every walker and stops any that leaves the map. It also reverses a walker
 * when the point eight steps ahead is not on tile value 1. Every 20 seconds it either fills the
 * first empty slot with a new walker or restarts the first stopped one at the fixed start point.
 */
public final class ResourceLoader extends Sprite
{

    /**
     * Shared walker slots; the array is null until resetAll allocates it, and each entry stays null
     * until a walker is spawned there.
     */
    static ResourceLoader[] persons;
    private static int personCount = 0;
    /**
     * Game.elapsedMs of the last spawn or spawn attempt; updateAll waits until 20000 ms have
     * passed since it.
     */
    private static long lastSpawnTime = 0L;
    /**
     * Number of slots the loops visit; it must not exceed the length that resetAll gives persons.
     */
    private static int maxPersons = 2;
    /**
     * Position in fixed point, i.e. the world coordinate shifted left by 8 bits.
     */
    private int fixedX;
    private int fixedY;
    private int velX;
    private int velY;
    /**
     * 0 means stopped; 1 to 4 select one of the four diagonal headings in setDirection.
     */
    private int direction;
    /**
     * Step per update in fixed point: 300 is about 1.17 world units in x, and halfSpeed 150 is
     * about 0.59 in y.
     */
    private int speed;
    private int halfSpeed;
    /**
     * True while the tile under the walker at the last update had value 1; isActive requires it.
     */
    private boolean onPath;

    /**
     * Resets the spawn timer and allocates two empty slots; updateAll does not check persons for
     * null, so this must come first.
     */
    public static void resetAll()
    {
        personCount = 0;
        lastSpawnTime = 0L;
        persons = new ResourceLoader[maxPersons];
    }

    /**
     * Setting direction 0 halts each walker and makes its slot eligible for respawn.
     */
    public static void stopAll()
    {
        if(persons == null)
            return;
        for(int i = 0; i < maxPersons; i++)
            if(persons[i] != null)
                persons[i].direction = 0;

    }

    /**
     * Builds a walker with direction 0, so it stays still until resetPosition runs. Only type 0
     * sets a frame and speed; any other type logs and keeps frameId 0 and speed 0. Creating a
     * walker also restarts the spawn timer.
     */
    private ResourceLoader(int type, int x, int y)
    {
        onPath = false;
        setPosition(0, 0);
        fixedX = 0;
        fixedY = 0;
        // With invalid set, Sprite.draw logs and returns instead of drawing.
        invalid = true;
        int frameId = 0;
        switch(type)
        {
        case 0: // '\0'
            frameId = 19;
            speed = 300;
            halfSpeed = speed >> 1;
            break;

        default:
            Game.debugLog((new StringBuffer()).append("Error: Unknown Person type:").append(type).toString());
            break;
        }
        frame = SpriteLoader.load(frameId);
        lastSpawnTime = Game.elapsedMs;
        state = 3;
    }

    /**
     * Places the frame on screen unless layerLoading is set or screenState is 13, but advances the
     * animation in either case.
     */
    final void update()
    {
        if(!Game.layerLoading && Game.screenState != 13)
            placeFrame(frame, worldX, worldY);
        frame.advance();
    }

    /**
     * Sets velocity and animation sequence for a heading. An unchanged heading returns early and
     * leaves both untouched; 0 stores the heading but keeps the old velocity.
     */
    private void setDirection(int dir)
    {
        if(direction == dir)
            return;
        direction = dir;
        switch(direction)
        {
        case 1: // '\001'
            velX = speed;
            velY = -halfSpeed;
            frame.play(0, -1);
            break;

        case 2: // '\002'
            velX = -speed;
            velY = -halfSpeed;
            frame.play(1, -1);
            break;

        case 3: // '\003'
            velX = speed;
            velY = halfSpeed;
            frame.play(2, -1);
            break;

        case 4: // '\004'
            velX = -speed;
            velY = halfSpeed;
            frame.play(3, -1);
            break;
        }
    }

    /**
     * Moves the walker to the start point and picks a random heading. Values 0 to 3 map to
     * headings 1 to 4, and any other value gives 0. Callers only reset walkers whose direction is
     * already 0, so a 0 makes setDirection return early and the walker stays stopped.
     */
    private void resetPosition()
    {
        setPosition(217, 208);
        // The fixed-point state must be re-synced here, or the next update would continue from the
        // old position.
        fixedX = worldX << 8;
        fixedY = worldY << 8;
        int dir = 0;
        switch(Game.randomRange(0, 4))
        {
        case 0: // '\0'
            dir = 1;
            break;

        case 1: // '\001'
            dir = 2;
            break;

        case 2: // '\002'
            dir = 3;
            break;

        case 3: // '\003'
            dir = 4;
            break;
        }
        setDirection(dir);
    }

    public static void updateAll()
    {
        for(int index = 0; index < maxPersons; index++)
            if(persons[index] != null)
            {
                ResourceLoader person = persons[index];
                if(person.direction != 0)
                {
                    // Advance in fixed point, then drop the 8 fraction bits to get the world
                    // position; for example, 55552 + 300 = 55852 gives x 218.
                    person.fixedX += person.velX;
                    person.fixedY += person.velY;
                    person.setPosition(person.fixedX >> 8, person.fixedY >> 8);
                    if(person.worldX < 0 || person.worldX > Game.mapWidth || person.worldY < 0 || person.worldY > Game.mapHeight)
                    {
                        // Leaving the map stops the walker, and the spawn step later reuses its
                        // slot.
                        person.direction = 0;
                    } else
                    {
                        person.frame.step(Game.frameDelta);
                        person.placeFrame(person.frame, person.worldX, person.worldY);
                        if(Game.getCurrentView().tileAt(0, person.worldX, person.worldY) == 1)
                        {
                            person.onPath = true;
                            // Looks eight updates ahead. Because + binds before >>, this is
                            // (fixedX + velX*8) >> 8; from 55552 with velX 300 it gives 57952 >> 8
                            // = 226.
                            int nextX = person.fixedX + (person.velX << 3) >> 8;
                            int nextY = person.fixedY + (person.velY << 3) >> 8;
                            if(Game.getCurrentView().tileAt(0, nextX, nextY) != 1)
                            {
                                int newDir = 0;
                                // Turns to the opposite diagonal (1 with 4, 2 with 3), which
                                // negates both velocity components, so the walker turns back
                                // before it leaves tile 1.
                                switch(person.direction)
                                {
                                case 1: // '\001'
                                    newDir = 4;
                                    break;

                                case 2: // '\002'
                                    newDir = 3;
                                    break;

                                case 3: // '\003'
                                    newDir = 2;
                                    break;

                                case 4: // '\004'
                                    newDir = 1;
                                    break;
                                }
                                person.setDirection(newDir);
                            }
                        } else
                        {
                            person.onPath = false;
                        }
                    }
                }
            }

        // Spawn step, run at most once per 20000 ms: it reuses the first empty slot, or else the
        // first stopped walker.
        if(Game.elapsedMs - lastSpawnTime > 20000L)
        {
            int type = 0;
            for(int slot = 0; slot < maxPersons; slot++)
                if(persons[slot] == null)
                {
                    ResourceLoader person = new ResourceLoader(type, 0, 0);
                    persons[personCount] = person;
                    personCount++;
                    person.resetPosition();
                    lastSpawnTime = Game.elapsedMs;
                    return;
                }
                else
                if(persons[slot].direction == 0)
                {
                    persons[slot].resetPosition();
                    lastSpawnTime = Game.elapsedMs;
                    return;
                }

            // When no slot was free, the timer still restarts, so the next attempt waits another
            // 20 seconds.
            lastSpawnTime = Game.elapsedMs;
        }
    }

    /**
     * A walker counts only when it is moving and on tile 1; the result then comes from
     * checkBounds.
     */
    final boolean isActive()
    {
        if(direction != 0 && onPath)
            return checkBounds();
        else
            return false;
    }

    static 
    {
        personCount = 0;
        lastSpawnTime = 0L;
        maxPersons = 2;
    }
}
