/**
 * A placed unit on a Board that runs as a mode-driven state machine. setMode enters a mode by
 * picking an animation and phase, restarting the run clock or claiming board cells. tick advances
 * the clock and moves to the next mode when a run ends. onClick charges costs and starts runs.
 * draw paints the base picture, and update paints the overlays and timers. Units are built only
 * through create, which stores each one in owner.buildings at its index; the constructor then
 * calls init, which reads the level row at typeSlot. startedAt, remainingMs and elapsedMs are
 * shared by tick, onClick, applyItem and drawTimer.
 */
public final class Unit extends Sprite
{
	// divisor applied to the level timer values
	static int timeScale = 50;

	// Property
    private Board owner;
    /**
     * Slot of this unit in owner.buildings; it is also passed to markCells and setPositionAt.
     */
    int index;
    /**
     * Last code computed by getCellKind; mode 1 returns this cached value unchanged.
     */
    private int cellKind;
    int mode;
    /**
     * Set by setMode before the switch; mode 7 keeps startedAt when coming from mode 4, and
     * leaving mode 10, 7 or 11 sets leftActive.
     */
    int previousMode;
    /**
     * category * 100 + variant; for example 302 is category 3, variant 2.
     */
    int typeId;
    int category;
    int variant;
    // copy of variant that init keeps (Game reads it as the unit's subtype)
    int subtype;
    /**
     * Row into the Board level data, category * 50 + variant; for example typeId 201 gives 2 * 50
     * + 1 = 101.
     */
    int typeSlot;
    /**
     * Column 16 of the type's typeData row, or 0 when that row is null.
     */
    private int frameLimit;
    /**
     * Footprint in cells from typeData column 15, or 2 by default; it scales drawAt, drawTimer,
     * isInRange and markCells.
     */
    int size;
    /**
     * Mode 7 run length: level column 11 times 1000, divided by timeScale; for example 100 gives
     * 100 * 1000 / 50 = 2000 ms.
     */
    private int timeoutMs;
    /**
     * Game.elapsedMs at the start of the current run; tick derives elapsedMs from it.
     */
    long startedAt;
    /**
     * Length of the current mode 3 or 14 run, compared against elapsedMs rather than counted down;
     * update draws no timer while it is negative.
     */
    int remainingMs;
    /**
     * Milliseconds since startedAt, recomputed by tick; it stays 0 while the unit is hidden.
     */
    int elapsedMs;
    /**
     * Sprite 20, loaded in the constructor; drawAt draws it and containsPoint tests against it.
     */
    private Position position;
    // second look for types whose level value 2 is 1: an animation whose picture is also image
    private Position altImage;
    private boolean usesAlt;
	public boolean leftActive = false;
    
    // Value
    boolean instant;
    /**
     * Cleared by hide. While false the shared effect sprite is drawn instead of the unit,
     * elapsedMs is held at 0 and clicks are ignored.
     */
    boolean visible;
    private static int modeA = 2;
    private static int modeB = 1;
    boolean itemUsed;

    /**
     * Set only by drawAt and cleared at the start of every update, so containsPoint and tick see
     * whether the sprite was drawn in this pass.
     */
    private boolean positionDrawn;
    private boolean hidden;
    /**
     * Set by applyItem; tick clears it once more than 6 whole seconds have passed since
     * flashStart.
     */
    private boolean flashing;
    /**
     * Whole seconds of Game.elapsedMs at the last applyItem.
     */
    private int flashStart;
    // Item use on the city (Game state 19): applyItem() uses the chosen item on this unit (the
    // caller sets itemUsed); age is the seconds since then and rewardReady says that its harvest
    // waits to be collected (mode 8). tick keeps both current.
    int age;
    boolean rewardReady;

	/**
	 * Maps the mode to the code that setMode writes into the board cells through markCells; in
	 * mode 3 the category and type id decide it. Unlisted modes such as 4 return -1 without
	 * touching the cache. Examples: mode 3 with typeId 500 gives 2, typeId 302 gives 1, any other
	 * category 5 type gives 6, and modes 7 to 11 give 6.
	 */
	public final int getCellKind()
	{
		switch (mode)
		{
		case 1:
			break;

		case 3:
			switch (category)
			{
			case 5:
				switch (typeId)
				{
				case 500:
					cellKind = 2;
					break;

				default:
					cellKind = 6;
					break;
				}
				break;

			case 3:
				switch (typeId)
				{
				case 302:
					cellKind = 1;
					break;

				default:
					cellKind = 3;
					break;
				}
				break;

			case 0:
			case 1:
			case 2:
			case 4:
			case 6:
				cellKind = 3;
				break;

			default:
				cellKind = 3;
				break;
			}
			break;

		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			cellKind = 6;
			break;

		case 12:
		case 14:
		case 15:
		case 16:
			cellKind = 3;
			break;

		default:
			return -1;
		}
		return cellKind;
	}

    /**
     * Records the old mode, stores the new one, then runs the new mode's entry actions. For modes
     * 1 and 4 the animation index is 2 + size + 4 - 1, so size 2 gives 7.
     */
    public final void setMode(int value)
    {
        previousMode = mode;
        mode = value;

        // This class only sets this flag and never clears it.
        if(previousMode == 10 || previousMode == 7 || previousMode == 11)
            leftActive = true;

        switch (mode)
        {
            case 1:
                position.setAnimation(2 + size + 4 - 1, -1);
                setPhase(3);
                break;

            case 16:
                position.setAnimation(2, -1);
                setPhase(2);
                break;

            case 15:
                position.setAnimation(0, -1);
                setPhase(2);
                break;

            case 14:
                startedAt = Game.elapsedMs;
                remainingMs = 0;
                break;

            case 7:
                // Coming from mode 4 keeps the earlier startedAt, so elapsedMs keeps counting from
                // that start instead of restarting at 0.
                if (previousMode != 4)
                    startedAt = Game.elapsedMs;
                // Kind 6 matches what getCellKind returns for mode 7.
                owner.markCells(worldX, worldY, 6, index, size);
                setPhase(2);
                break;

            case 4:
                position.setAnimation(2 + size + 4 - 1, -1);
                setPhase(4);
                break;

            case 8:
                owner.markCells(worldX, worldY, 6, index, size);
                position.setAnimation(3, -1);
                startedAt = Game.elapsedMs;
                setPhase(2);
                break;

            case 11:
                setPhase(2);
                startedAt = Game.elapsedMs;
                break;

            case 9:
                position.setAnimation(4, -1);
                break;

            case 10:
                startedAt = Game.elapsedMs;
                break;

            case 3:
                switch (category)
                {
                    case 0:
                    case 1:
                        setPhase(2);
                        break;

                    case 5:
                    case 2:
                    case 6:
                        setPhase(2);
                        break;

                    case 4:
                        setPhase(2);
                        break;

                    case 3:
                        switch (typeId)
                        {
                            case 302:
                                setPhase(1);
                                break;

                            default:
                                if(usesAlt)
                                {
                                    altImage.setAnimation(0, -1);
                                    setPhase(3);
                                }
                                else
                                    setPhase(2);
                                break;
                        }
                        break;
                }
                // The board cell is claimed with the cell kind for the new mode. getCellKind
                // must therefore run after mode is set, or the old mode's code is stored.
                owner.markCells(worldX, worldY, getCellKind(), index, size);
                break;

            case 17:
                position.setAnimation(13, -1);
                break;

            case 6:
                startedAt = Game.elapsedMs;
                // The run length is set before the redirect. Entering mode 15, 16 or 3 does not
                // reset it, so it survives the recursive call.
                remainingMs = (Board.getSlotField(typeSlot, 11) * 1000) / timeScale;
                switch (category)
                {
                    case 0:
                        // This recursive setMode replaces mode 6 straight away. The markCells call
                        // below then records the code for the final mode, not 6.
                        setMode(15);
                        break;
                    case 1:
                    case 4:
                        setMode(16);
                        break;
                    case 2:
                    case 6:
                        setMode(3);
                        break;
                    case 3:
                    case 5:
                        setMode(3);
                        break;
                }
                owner.markCells(worldX, worldY, getCellKind(), index, size);
                break;

            case 100:
                setPhase(0);
                break;
        }

        // effectSprites is one Board-level sprite. Every mode change of a hidden unit, other than
        // to 1 or 4, restarts its animation 12.
        if (mode != 4 && mode != 1 && !visible)
            Board.effectSprites.setAnimation(12, -1);
    }

	/**
	 * When no slot is free, owner.buildings must already have room at index buildingCount, because
	 * the array is not grown here.
	 */
	public static Unit create(Board owner, int x, int y, int graphicsId, int info[])
    {
		// The first free slot is reused before the list grows. Each unit's index stays equal to
		// its slot in owner.buildings.
		for(int i=0;i<owner.buildingCount;i++)
        {
			if (owner.buildings[i] == null)
            {
				Unit unit = owner.buildings[i] = new Unit(owner, i, x, y, graphicsId, info);
				return unit;
			}
		}

		Unit sprite = new Unit(owner, owner.buildingCount, x, y, graphicsId, info);
		owner.buildings[owner.buildingCount] = sprite;
		owner.buildingCount++;
		return sprite;
	}

    // Unit Constructor
	private Unit(Board owner, int index, int x, int y, int graphicsId, int info[])
    {
		this.owner = owner;
		this.index = index;
		// The category is the graphics id minus 2; init uses category + 2 for loading, which gives
		// the same id back.
		category = graphicsId - 2;
		variant = info[0];
		// info needs at least two entries. A negative tileIndex makes draw and update skip the
		// unit.
		tileIndex = info[1];
		// The type id packs category and variant as category * 100 + variant, so variant must
		// stay below 100 for init to split it again.
		typeId = category * 100 + variant;
		// position, owner and state are set before init, because init can call setMode(8), which
		// uses position and owner.
		position = SpriteLoader.load(20);
		state = 2;
		init(typeId, x, y);
	}

	/**
	 * Rebuilds the unit for a type id: splits it into category and variant, reads level fields,
	 * frees the old graphics, loads new ones and places the sprite. tick also calls it to turn a
	 * unit into type 500 in place. An exception anywhere is swallowed, so the fields set before it
	 * keep their new values.
	 */
	private void init(int id, int px, int py)
    {
        try
        {
			visible = true;
			itemUsed = false;
			typeId = id;
			category = id / 100;
			variant = id % 100;
			int graphicsId = category + 2;
			subtype = variant;
			typeSlot = category * 50 + variant;
            try {
                // instant is true only for category 2 types whose column 6 is 0; their mode 3 run
                // never ends in tick, and applyItem refuses them. If a field read throws, these
                // three fields keep their previous values.
                instant = category == 2 && Board.getSlotField(typeSlot, 6) == 0;
                timeoutMs = (Board.getSlotField(typeSlot, 11) * 1000) / timeScale;
                usesAlt = Board.getSlotField(typeSlot, 2) == 1;
            }catch(Exception e){}

            // init can run again on the same unit, so the pictures it held are released before new
            // ones are loaded.
            if (altImage != null) {
                SpriteLoader.release(altImage);
            }

            if (image != null) {
                SpriteLoader.release(image);
            }

			// Type 500 always loads variant 0 with tileIndex 0. Any other category 5 type with a
			// positive tileIndex starts in mode 8, harvest waiting.
			if (category == 5)
            {
				switch (typeId)
                {
					case 500:
						loadGraphics(graphicsId, 0, usesAlt);
						tileIndex = 0;
						break;
					default:
						loadGraphics(graphicsId, subtype, usesAlt);
						if (tileIndex > 0)
							setMode(8);
						break;

				}
			}
            else
            {
                loadGraphics(graphicsId, subtype, usesAlt);
			}
			int snappedX = Board.screenX(px + 24, py);
			int snappedY = Board.screenY(px + 24, py);
			// A type with no typeData row gets a 2-cell footprint.
			if (Board.typeData[typeSlot] != null)
            {
				frameLimit = Board.typeData[typeSlot][16];
				size = Board.typeData[typeSlot][15];
            } 
            else
            {
				frameLimit = 0;
				size = 2;
			}
			
			// Place Sprite
			super.setPositionAt(index, snappedX, snappedY);
		} 
        catch (Exception e)
        {
		}
	}
	
	/**
	 * Loads either a still picture or an animated sprite. In the animated case the sprite's
	 * picture also becomes image, so code that reads image works for both kinds.
	 */
	private void loadGraphics(int graphicsId, int variant, boolean animated)
    {
		if (!animated)
        {
			image = SpriteLoader.loadPicture(graphicsId, variant, true, true);
		} 
        else
        {
			altImage = SpriteLoader.load(graphicsId, variant);
			image = altImage.picture;
		}
	}

	final void reset()
    {
		setMode(100);
	}

	/**
	 * In state 1, typeId 302 without an alt look is drawn through drawImageAt, and every other
	 * type except 302 is drawn through drawSprite; a 302 with an alt look draws nothing. Otherwise
	 * mode 3 with an alt look plays altImage, modes 9 and 10 only call playEffect, and modes 0 and
	 * unlisted modes draw nothing.
	 */
	public final void draw()
    {
		if (tileIndex < 0)
			return;
		if (state == 1)
        {
			switch (typeId)
            {
                case 302:
					if (!usesAlt)
                    {
						drawImageAt(image, tileIndex, worldX, worldY, 0);
						return;
					}
					break;

				default:
					drawSprite(image, tileIndex, worldX, worldY, 0);
					return;
			}
			return;
		}
		
        switch (mode) 
        {
            default:
                return;

			case 3:
				if (usesAlt) {
					drawPosition(altImage, worldX, worldY);
					altImage.reset();
				} else {
					drawImage(image, tileIndex, worldX, worldY, 0);
				}
				return;

			case 1:
			case 14:
			case 15:
			case 16:
			case 7:
			case 8:
			case 11:
                drawImage(image, tileIndex, worldX, worldY, 0);
                return;

			case 9:
			case 10:
				playEffect();
				return;

			case 17:
                drawImage(image, tileIndex, worldX, worldY, 0);
				return;

			case 4:
				drawImage(image, tileIndex, worldX, worldY, 0);
				return;

			case 18:
				drawImage(image, tileIndex, worldX, worldY, 0);
				return;

			case 0:
				return;
		}
	}

	/**
	 * Overlay pass over the same modes as tick. It clears positionDrawn first, so only a drawAt in
	 * this pass re-enables containsPoint and tick's animation step. The timers for modes 10 and 11
	 * use the same 5000 and 1000 ms limits that tick checks.
	 */
	final void update()
    {
		positionDrawn = false;
		hidden = false;
		if (tileIndex < 0 || state == 1)
        {
			return;
		}
		switch (mode)
        {
            default:
                return;

			case 3:
				switch (category)
                {
					case 0:
					case 1:
					case 2:
					case 4:
					case 6:
                        if (category == 6)
                        {
                            // Category 6 also draws the position sprite 120 pixels below its usual
                            // spot.
                            drawAt(worldX, worldY + 120, size);
                        }
                        if (remainingMs >= 0)
                        {
                            drawTimer(elapsedMs, remainingMs);
                        }
                        break;
                    default:
                        break;
                }
                return;

			case 8:
				drawAt(worldX, worldY, size);
				return;

			case 7:
				drawTimer(elapsedMs, timeoutMs);
				return;

			case 11:
				drawTimer(elapsedMs, 1000);
				return;

			case 10:
				drawTimer(elapsedMs, 5000);
                return;

			case 9:
                drawAt(worldX, worldY, size);
                return;

			case 18:
				return;
            case 17:
                drawAt(worldX, worldY, size);
                return;

            case 15:
                drawAt(worldX, worldY, size);
                return;

            case 16:
                drawAt(worldX, worldY, size);
                return;

            case 14:
				drawTimer(elapsedMs, 1000);
				return;
		}
	}

	/**
	 * True only if the position sprite was drawn since the last update and the point lies, edges
	 * included, inside its current frame's bounds. The frame-relative bounds are shifted by the
	 * picture origin at the sprite's x and y. Any exception gives false.
	 */
	public final boolean containsPoint(int px, int py)
    {
        int x1 = 0;
        int y1 = 0;
		int frameIndex = 0;
        try
        {
            if(!positionDrawn)
				return false;
            if(positionDrawn)
            {
                frameIndex = position.currentFrame();
                x1 = position.picture.ox(position.x, position.y);
                y1 = position.picture.oy(position.x, position.y);
            }
            int bounds[] = new int[4];
            position.picture.computeBounds(bounds, frameIndex, position.ox, position.oy, 0, false);
            bounds[0] += x1;
            bounds[1] += y1;
            bounds[2] += x1;
            bounds[3] += y1;
            int left = bounds[0];
            int top = bounds[1];
            int right = bounds[2];
            int bottom = bounds[3];
            return px >= left && px <= right && py >= top && py <= bottom;
        }
        catch (Exception _ex)
        {
            return false;
        }
    }

    /**
     * Screen-space test over every frame of animation 0 of image, placed at world position minus
     * camera. Here bounds[2] and [3] are a width and height, not edges: for example baseX 100,
     * bounds[0] -10 and width 40 cover x 90 to 130. Any exception gives false.
     */
    public final boolean hitTest(int px, int py)
    {
        try
        {
            int baseX = worldX - Game.cameraX;
            int baseY = worldY - Game.cameraY;
            int bounds[] = new int[4];
            int count = image.frameCount(0);
            for (int n = 0; n < count; n++)
            {
                image.getFrameBounds(0, n, bounds, 0);
                int left = baseX + bounds[0];
                int top = baseY + bounds[1];
                int width = bounds[2];
                int height = bounds[3];
                if (px < left || px > left + width || py < top || py > top + height)
                    continue;
                return true;
            }

            return false;
        }
        catch (Exception _ex)
        {
            return false;
        }
    }

    /**
     * The touch point is moved into world space by adding the camera offset; then both points are
     * turned into iso coordinates. For example, size 2 gives extent 48, and isoY 200 gives a box
     * spanning y 152 to 200.
     */
    public final boolean isInRange(int px, int py)
    {
        int offX = Game.cameraX;
        int offY = Game.cameraY;
        int isoX = Board.toIsoX(worldX, worldY);
        int isoY = Board.toIsoY(worldX, worldY);
        int touchIsoX = Board.toIsoX(px + offX, py + offY);
        int touchIsoY = Board.toIsoY(px + offX, py + offY);
        // Size is multiplied by 24 in the units that Board.toIsoX and Board.toIsoY return. The box
        // reaches upward from the unit's isoY.
        int extent = size * 24;
        int top = isoY - extent;
        if (touchIsoX >= isoX && touchIsoX <= isoX + extent && touchIsoY >= top && touchIsoY <= top + extent)
            return true;
        else
            return false;
    }

    private void drawAt(int x, int y, int footprint)
    {
        // While the board filter is on, only units whose type id matches the filter are drawn.
        if (owner.active && owner.targetType != typeId)
            return;
        // Centres the sprite over the footprint and lifts it by the base frame height; size 2 adds
        // 48 to x and 24 minus the offset to y.
        x += footprint * 48 / 2;
        y += footprint * 24 / 2 - getOffset();
        // A hidden unit draws the shared effect sprite and leaves positionDrawn false, so it
        // cannot be hit by containsPoint.
        if (!visible)
        {
            drawPosition(Board.effectSprites, x, y);
            Board.effectSprites.reset();
        }
        else
        {
            drawPosition(position, x, y);
            positionDrawn = true;
            position.reset();
        }
    }

    /**
     * Offline it always passes and spawns nothing. Online it passes while the player's balance is
     * not negative, then spawns 200 coins and 2 population for kind 6, or 100 coins and 1
     * population for any other kind.
     */
    private boolean checkCost(int kind)
    {
        boolean flag = true;
        if (Game.online)
        {
            flag = Player.balance(Hud.playerId) >= 0;
            if (flag && kind == 6)
            {
                Game.spawnCoins(200, this);
                Game.spawnPopulation(2, this);
            }
            else if (flag)
            {
                Game.spawnCoins(100, this);
                Game.spawnPopulation(1, this);
            }
        }
        return flag;
    }

    public final void onIdle()
	{
	}

    // Uses one of the item chosen in item-use mode (a speed-up, BoardGrid.items) on this unit: the
    // run it is timing ends at once (a cycle pays out, a crop ripens at its next tick), one item
    // leaves the stock and the unit flashes; tick ends the flash after 6 seconds. A unit that
    // times nothing now (waiting for a tap, ripe, a field, a decoration) takes none: dialog 11324.
    final void applyItem()
    {
        // run is the length of what is being timed: a mode 3 run for the timed categories, or the
        // mode 7 timeout; it is -1 when nothing is timed.
        int run = -1;
        if (mode == 3 && !instant && category != 3 && category != 5)
            run = remainingMs;
        else if (mode == 7)
            run = timeoutMs;
        // With no stock of the chosen item the call returns silently, before the dialog check.
        if (GameConstants.getCount(GameScreen.selectedIndex) <= 0)
            return;
        if (run < 0 || !visible)
        {
            DialogManager.show(1, 11324, true, false);
            return;
        }
        // Moving the start back by run + 1 ms makes elapsedMs exceed run at the next tick. For
        // example, run 2000 at clock 10000 gives startedAt 7999 and elapsedMs 2001.
        startedAt = Game.elapsedMs - run - 1;
        GameConstants.add(GameScreen.selectedIndex, -1);
        flashing = true;
        flashStart = (int)(Game.elapsedMs / 1000L);
    }

    public final void hide()
    {
        visible = false;
        Board.effectSprites.setAnimation(12, -1);
    }

    /**
     * A hidden unit ignores clicks unless it is in mode 2, and no case below handles mode 2.
     */
    public final void onClick()
    {
        if (mode != 2 && !visible)
            return;
        switch (mode)
        {
            case 0:
                return;
            case 1:
                return;
            case 3:
                if (!Game.online)
                {
                    if (!visible)
                    {
                        DialogManager.show(1, 11293, true, false);
                        return;
                    }
                    switch (typeId)
                    {
                        case 500:
                            // Offline, tapping a type 500 unit opens Hud panel 5 and records this
                            // unit as the board's selection.
                            Hud.open(5, -1);
                            owner.selected = this;
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 4:
                if (!Game.online)
                {
                   return;
                }
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                // A ripe harvest, once paid for, goes to mode 11, which tick ends after 1 second.
                if (checkCost(3))
                {
                    setMode(11);
                    SoundPlayer.play(7, 1);
                }
                break;
            case 9:
                if (checkCost(4))
                {
                   setMode(10);
                }
                break;
            case 10:
                return;
            case 11:
                return;
            case 12:
                return;
            case 15:
                if (!Game.online)
                {
                    // While the flags are enabled and flag value 3 is 0, the click is ignored.
                    if (true == GameFlags.enabled && 0 == GameFlags.values[3])
                    {
                        return;
                    }
                    if (Game.useGoods(Board.getSlotField(typeSlot, 13)))
                    {
                        startedAt = Game.elapsedMs;
                        remainingMs = (Board.getSlotField(typeSlot, 11) * 1000) / timeScale;
                        if (GameFlags.enabled)
                        {
                            remainingMs = 6000;
                        }
                        // startedAt and remainingMs are set before setMode(3), which leaves them
                        // untouched, so the run counts from this click.
                        Scheduler.add(this);
                        setMode(3);
                        return;
                    }
                    return;
                }
                if (checkCost(0))
                {
                    startedAt = Game.elapsedMs;
                    remainingMs = (Board.getSlotField(typeSlot, 11) * 1000) / timeScale;
                    if (Player.count(Hud.playerId, 0) > 0)
                    {
                        // Cuts the timer by a tenth, e.g. 6000 ms becomes 5400.
                        remainingMs -= (remainingMs * 10) / 100;
                    }
                    Scheduler.add(this);
                    setMode(3);
                    return;
                }
                return;
            case 16:
                if (!visible)
                {
                    DialogManager.show(1, 11293, true, false);
                    return;
                }
                if (!Game.online)
                {
                    // Offline, mode 16 spends coins from column 14, whereas mode 15 spends goods
                    // from column 13.
                    if (Game.useCoins(Board.getSlotField(typeSlot, 14)))
                    {
                        startedAt = Game.elapsedMs;
                        remainingMs = (Board.getSlotField(typeSlot, 11) * 1000) / timeScale;
                        Scheduler.add(this);
                        setMode(3);
                        return;
                    }
                    return;
                }
                if (checkCost(0))
                {
                    startedAt = Game.elapsedMs;
                    remainingMs = (Board.getSlotField(typeSlot, 11) * 1000) / timeScale;
                    if (Player.count(Hud.playerId, 0) > 0)
                    {
                        remainingMs -= (remainingMs * 10) / 100;
                    }
                    Scheduler.add(this);
                    setMode(3);
                    return;
                }
                return;
            case 17:
                // Paying clears the unit to mode 0 and spawns 2 population.
                if (checkCost(5))
                {
                    setMode(0);
                    Game.spawnPopulation(2, this);
                    return;
                }
                break;
        }
    }

	/**
	 * Draws frame 1 of the large sprite sheet only for type ids above 500 whose level column 24 is
	 * 1; otherwise it draws nothing.
	 */
	private void playEffect()
    {
		if (typeId > 500)
        {
			switch (Board.getSlotField(typeSlot, 24))
            {
				case 1:
					drawImage(Board.spritesLarge.picture, 1, worldX, worldY, 0); 
					break;
			}
		}
    }

	// progress bar with the remaining time as hh:mm:ss above the unit
	private void drawTimer(int elapsed, int total)
    {
		// Nothing is drawn when the run is over, has zero length, or the unit is hidden.
		if (total < elapsed || total == 0 || !visible)
        {
            return;
        }
		// Adds 300 ms before both the bar and the countdown. For example, total 5000 and elapsed
		// 1200 give 5300 - 1200 = 4100 ms, or 4 seconds, shown as 00:00:04.
		total += 300;
		int drawX = worldX;
		int drawY = worldY;
		int halfWidth = (size * 48) / 2;
		int halfHeight = (size * 24) / 2 - getOffset();
		// Unlike drawAt, this draws in screen space, so the camera is subtracted here.
		drawX += halfWidth - Game.cameraX;
		drawY += halfHeight - Game.cameraY;
		Game.drawProgressBar(drawX, drawY, elapsed, total);
		total -= elapsed;
		total /= 1000;
        Game.screenGraphics.setColor(0xff00);
		int digits[] = new int[6];
		digits[0] = (total / 3600) / 10;
		digits[1] = (total / 3600) % 10;
		digits[2] = ((total / 60) % 60) / 10;
		digits[3] = ((total / 60) % 60) % 10;
		digits[4] = (total % 60) / 10;
		digits[5] = total % 10;
		String time = (new StringBuffer()).append("").append(digits[0]).append(digits[1]).append(":").append(digits[2]).append(digits[3]).append(":").append(digits[4]).append(digits[5]).toString();
		
		// The text sits 15 pixels above the bar. Font style 3 is used for it and then put back to
		// 0.
		drawY -= 15;
		Game.fonts[0].setStyle(3);
		Game.fonts[0].drawString(Game.screenGraphics, time, drawX, drawY, 33);
		Game.fonts[0].setStyle(0);
    }
	
	/**
	 * Height of frame 0 of the picture on show; drawAt and drawTimer use it to lift overlays above
	 * the base.
	 */
	private int getOffset()
	{
		if (usesAlt) {
			return altImage.picture.frameHeight(0);
		} else {
			return image.frameHeight(0);
		}
	}
	
	/**
	 * Per-frame step. A hidden unit keeps restarting its clock, so its run starts again from zero
	 * when it is shown. Modes 1 and 4 draw and advance their own sprite here. A run that expires
	 * moves the unit to its next mode.
	 */
	final void tick()
    {
		if (visible)
			elapsedMs = (int)(Game.elapsedMs - startedAt);
		else
        {
			elapsedMs = 0;
			startedAt = Game.elapsedMs;
		}
		if (flashing && Game.elapsedMs / 1000L - flashStart > 6L)
			flashing = false;
		age = (int)(Game.elapsedMs / 1000L) - flashStart;
		rewardReady = mode == 8;
		if (positionDrawn)
			position.advance(Game.frameDelta);
		switch (mode)
        {
			default:
				break;

			case 1:
			case 4:
				drawPosition(position, worldX, worldY);
				position.advance(Game.frameDelta);
				return;

			// Only the timed categories leave mode 3 when the run expires; categories 3 and 5 stay
			// there.
			case 3:
				switch(category)
                {
                    case 0:
                    case 1:
                    case 4:
                    case 2:
                    case 6:
                        if (elapsedMs > remainingMs && !instant)
                        {
                            setMode(14);
                        }
                        break;
                    default:
                        break;
                }
				if (usesAlt)
                {
					altImage.advance(Game.frameDelta);
					return;
				}
				break;

			case 7:
				// Only type ids above 500 ripen: tileIndex switches to 1 and the harvest waits in
				// mode 8.
				if (typeId > 500 && elapsedMs > timeoutMs)
                {
					tileIndex = 1;
					setMode(8);
					SoundPlayer.play(6, 1);
					return;
				}
				break;

			case 8:
				return;
	
			case 9:
				return;
		
			case 10:
				if(elapsedMs > 5000)
                {
					Game.onClear(this);
					init(500, worldX, worldY);
					setMode(3);
					return;
				}
				break;

			case 11:
				if(elapsedMs > 1000)
                {
					Game.onHarvest(this);
					// Only level rows whose column 24 is 1 turn into state 500; a missing row reads
					// as -1.
					if(Board.getSlotField(typeSlot, 24) == 1)
                    {
						if(!Game.online)
                        {
							Game.spawnPopulation(1, this);
							Game.spawnGoods(Board.getSlotField(typeSlot, 22), this);
                        }
						init(500, worldX, worldY);
				    }
					setMode(3);
					return;
				}
				break;

			case 14:
				// setMode(14) sets remainingMs to 0, so the payout happens at the first tick after
				// any time passes. Then a new run length is loaded from column 11.
				if (elapsedMs > remainingMs)
                {
					startedAt = Game.elapsedMs;
					remainingMs = (Board.getSlotField(typeSlot, 11) * 1000)/timeScale;
					if(!Game.online)
                    {
						// For typeId 201, column 10 splits into its last two digits and the rest;
						// for example 1250 gives 50 cash in demo mode, or 1200 coins otherwise.
						if(typeId == 201 && Game.demoMode)
							Game.spawnCash(Board.getSlotField(typeSlot, 10) % 100, this);
						else
                        if(typeId == 201)
							Game.spawnCoins((Board.getSlotField(typeSlot, 10) - Board.getSlotField(typeSlot, 10) % 100), this);
						else
							Game.spawnCoins(Board.getSlotField(typeSlot, 10), this);
						Game.spawnPopulation(1, this);
					}
					Game.onHarvest(this);
					// Category 0 and 1 wait for a click in mode 15 or 16; categories 2, 4 and 6
					// start the next run at once.
					switch(category)
                    {
                        case 0:
                            setMode(15);
                            return;

                        case 1:
                            setMode(16);
                            break;

                        case 2:
                        case 4:
                        case 6:
                            setMode(3);
                            return;
					}
				}
				break;

			case 15:
                return;

			case 16:
                return;

			case 17:
				return;

			case 18:
                return;
		}
	}

    final boolean isActive()
    {
        return true;
    }

	// draw order key; units in modes 1 and 4 sort after the rest
	final void computeKey()
    {
		// worldY is shifted by 10 bits, so rows sort first and worldX breaks ties while it stays
		// below 1024; for example worldY 5 and worldX 3 give 5123. 0x100000 adds the weight of
		// 1024 rows.
		depthKey = (worldY << 10) + worldX;
		if(mode == 1 || mode == 4) 
			depthKey += 0x100000;
	}
}
