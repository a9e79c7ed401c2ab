import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Game extends Canvas implements Runnable, Drawable {

	public static boolean ready;

	private static String currentText;

	public static boolean smsAvailable;

	private static int currentLevelId;

	public static int defaultLevel;

	public static int screenState;

	static int frameCount;

	static int dragY;

	static boolean needsRedraw;

	static int coinCount;

	public static int coins;

	public static int balance;

	public static int bonusTimer;

	public static int killCount;

	public static int levelTarget;

	public static int frameCount2;

	public static int capacity;

	public static int cashLimit;

	static int[][] gridData;

	static int[] rowTotals;

	private static int[] keyBuffer;

	private static Board activeScreen;

	private static Board fontBank;

	static long elapsedMs;

	static int mapWidth2;

	static boolean isLoaded;

	public static long elapsedTime;

	static int[][] buyCounts;

	public static String configEntry1;

	public static String configEntry2;

	public static String configEntry3;

	public static String configEntry4;

	private static int drawCount;

	private static BitmapFont[] drawQueue;

	private static int[] drawX;

	private static int[] drawOffsetX;

	private static int[] drawOffsetY;

	static final int[] baseCosts;

	private static int[] premiumCosts;

	static int[] activeCosts;

	static boolean busy;

	static int gameState;

	private static int startState;

	static int stateCounter;

	static int selectedCost;

	private static String[] labels;

	private static String[] menuItems2;

	private static int menuIndex1;

	private static int menuIndex2;

	private static int pendingPurchase;

	public static int lastCost;

	private static String appVersion;

	static boolean iapWithSms;

	private static int payType;

	static boolean demoMode;

	public static int queuedAction;

	private static Graphics backGraphics = null;

	public static void onSell(Unit unit) {
        int i = unit.id;
        int sellable = Board.getAttribute(i, 5);

        int sellPrice = Board.getSellPrice(unit);
        // Ids above 500 add 10 percent of attribute 7 of id 500; a value of 200 there adds 20.
        if (i > 500) {
            sellPrice = Board.getSellPrice(unit) + Board.getAttribute(500, 7) * 0xa / 100;
        }

        // A sellable value of -1 blocks the sale before any counter changes.
        if (sellable == -1) return;

        if (sellable == 0 || demoMode == false) {
            addCoins(sellPrice);
        }

        // The id packs row and column: 503 is row 5, column 3.
        int row = i / 100;
        int col = i % 100;

        // Update totals
        gridData[row][col]--;
        rowTotals[row]--;

        new StringBuffer().append("Sell count ").append(gridData[row][col])
                .toString();

        // Update BoardGrid
        BoardGrid.prevCounts[row][col]--;
        BoardGrid.prevTotals[row]--;

        new StringBuffer().append("Sell prev count ").append(row).append("_")
                .append(col).append(":")
                .append(BoardGrid.prevCounts[row][col])
                .toString();

        // A planted crop also frees its plot (5,0)
        if (row == 5 && col != 0) {
            gridData[row][0]--;
            rowTotals[row]--;

            new StringBuffer().append("Sell count plot").append(gridData[row][0])
                    .toString();

            BoardGrid.prevCounts[row][0]--;
            BoardGrid.prevTotals[row]--;

            new StringBuffer().append("Sell prev count ").append(row).append("_0:")
                    .append(BoardGrid.prevCounts[row][0])
                    .toString();
        }

        // Remove the unit's stat contributions
        addPoints(-Board.getAttribute(i, 8));
        addTarget(-Board.getAttribute(i, 18));

        boolean adjust = false;
        // The reserve shrinks only for row 2 units whose attribute 6 is 0.
        if (row == 2 && Board.getAttribute(i, 6) == 0) {
            adjust = true;
        }
        if (adjust) {
            adjustReserve(-Board.getAttribute(i, 17));
        }

        // Capacity is always the row 1 count. When it exceeds cashLimit, only the cashLimit
        // nearest type 1 entities stay visible; otherwise all objects are made visible.
        if (row == 2 || row == 1) {
            capacity = rowTotals[1];
            if (cashLimit < capacity) {
                sortEntitiesByDistance(cashLimit);
            } else {
                markAllDirty();
            }
        }
    }

    private static void adjustReserve(int amount) {
        cashLimit += amount;
        // Clamped at zero: a reserve of 3 reduced by 5 becomes 0.
        if (cashLimit < 0) {
            cashLimit = 0;
        }
    }

    public static void nextStage() {
        // Stage 50 is the last one; killCount is set to the target instead of advancing.
        if (frameCount2 == 50) {
            killCount = levelTarget;
        } else {
            frameCount2++;
            // Kills above the old target carry over: 12 kills against a target of 10 leave 2.
            killCount = killCount - levelTarget;
            // Once the stage number equals the table length, the last entry is reused as the
            // target.
            if (frameCount2 == keyBuffer.length) {
                levelTarget = keyBuffer[frameCount2 - 1];
            } else {
                levelTarget = keyBuffer[frameCount2];
            }
            BoardGrid.setLevel(frameCount2);

            GameConstants.setLevel(frameCount2);

            setState(17, true);

            SoundPlayer.play(8, 1);
        }
    }

    public static void onPlace(Unit unit) {
        onBuild(unit, false);
    }

	public static void onBuild(Unit unit, boolean flag) {
        // Counting happens only while currentLevelId is 10000. Other levels change no counters.
        if (currentLevelId != 10000) {
            return;
        }

        int type = unit.type;
        int subtype = unit.subtype;

        // Update board tracking
        gridData[type][subtype]++;
        rowTotals[type]++;

        // Only when flag is set does a type 5 crop also count its plot (5,0). onPlace passes
        // false.
        if (flag && type == 5) {
            if (subtype != 0) {
                new StringBuffer().append("Build plot count ")
                        .append(gridData[type][subtype])
                        .toString();
                gridData[type][0]++;
                rowTotals[type]++;
            }
        }

        // Update points/target
        addPoints(Board.readAttribute(unit.data, 8));
        addTarget(Board.readAttribute(unit.data, 18));

        // Handle reserve system
        if (!flag && unit.instant) {
            adjustReserve(Board.readAttribute(unit.data, 17));
        }

        // Update capacity
        if (type == 2 || type == 1) {
            capacity = rowTotals[1];
            if (cashLimit < capacity) {
                sortEntitiesByDistance(cashLimit);
                // The sound is suppressed while screenState is 5.
                if (screenState != 5) {
                    SoundPlayer.play(11, 1);
                }
            } else {
                markAllDirty();
            }
        }

        // Sync with BoardGrid
        if (isLoaded) {
            BoardGrid.onBuild(unit);
        }

        GameFlags.trigger(0xe);
    }

	public static void markAllDirty() {
        for (int i = 0; i < 200; i++) {
            if (activeScreen.objects[i] != null) {
                activeScreen.objects[i].visible = true;
            }
        }
    }

    public static void sortEntitiesByDistance(int maxVisible) {
        int unitCount = 0;
        // Room for at most 66 instant objects and 100 type 1 objects among the 200 slots.
        int[] positionsX = new int[66]; 
        int[] positionsY = new int[66];
        int[] entityDistances = new int[100];
        int[] entityIndices = new int[100];
        int i;
        for (i = 0; i < 200; i++) {
            if (activeScreen.objects[i] != null && activeScreen.objects[i].instant) {
                // Horizontal position is offsetX plus 48 per column. The y comes from MapEntity,
                // so every instant and every type 1 object here must be a MapEntity.
                positionsX[unitCount] = activeScreen.objects[i].offsetX + (activeScreen.objects[i].column * 48);
                positionsY[unitCount] = ((MapEntity) activeScreen.objects[i]).y;
                unitCount++;
            }
        }

        int entityCount = 0;
        for (i = 0; i < 200; i++) {
            if (activeScreen.objects[i] != null && activeScreen.objects[i].type == 1) {
                int posX = activeScreen.objects[i].offsetX + (activeScreen.objects[i].column * 48);
                int posY = ((MapEntity) activeScreen.objects[i]).y;

                // Starts above any expected squared distance. With no instant objects, every
                // entity keeps this value and the order stays the slot order.
                entityDistances[entityCount] = 268435455;
                for (int j = 0; j < unitCount; j++) {
                    int unitX = positionsX[j];
                    int unitY = positionsY[j];
                    // Squared distance is enough because only the ordering is used.
                    int currentDist = (unitX - posX) * (unitX - posX) +
                            (unitY - posY) * (unitY - posY);

                    if (entityDistances[entityCount] > currentDist) {
                        entityDistances[entityCount] = currentDist;
                    }
                }

                entityIndices[entityCount] = i;
                entityCount++;
            }
        }

        String str = "sort before!!"; // Fake assignment

        int count = entityCount;
        // Bubble sort, ascending by distance, moving slot indices with their distances. The strict
        // comparison keeps equal distances in slot order.
        for (i = count - 1; i >= 0; --i) {
            for (int j = 0; j < i; ++j) {
                if (entityDistances[j] > entityDistances[j + 1]) {
                    int temp = entityDistances[j];
                    int temp2 = entityIndices[j];
                    entityDistances[j] = entityDistances[j + 1];
                    entityIndices[j] = entityIndices[j + 1];
                    entityDistances[j + 1] = temp;
                    entityIndices[j + 1] = temp2;
                }
            }
        }
        String str3 = "sort after!!";

        // The maxVisible entities nearest to any instant object stay visible and the rest are
        // deselected. A maxVisible of 0 deselects all of them.
        for (i = 0; i < entityCount; ++i) {
            if (i < maxVisible) {
                activeScreen.objects[entityIndices[i]].visible = true;
            } else {
                activeScreen.objects[entityIndices[i]].deselect();
            }
        }
    }

    public static void onClear(Unit unit) {
        int type = unit.type;
        int subtype = unit.subtype;
        // Only planted crops count here; plots and other rows are left alone. Unlike onSell, the
        // plot counter (5,0) is not decremented.
        if (type != 5 || subtype == 0) {
            return;
        }
        // Remove planted unit
        gridData[type][subtype]--;
        rowTotals[type]--;
        new StringBuffer().append("PlantClear count ")
                .append(gridData[type][subtype])
                .toString();
        BoardGrid.prevCounts[type][subtype]--;
        BoardGrid.prevTotals[type]--;
        new StringBuffer().append("PlantClear prev count ")
                .append(type).append("_").append(subtype)
                .append(":")
                .append(BoardGrid.prevCounts[type][subtype])
                .toString();
    }

	public static void onHarvest(Unit unit) {
        int type = unit.type;
        int subtype = unit.subtype;

        // BoardGrid is told before the counters below are decremented.
        if (isLoaded) {
            BoardGrid.onHarvest(unit);
        }

        switch (type) {
            case 5:
                // Fires for every type 5 unit, plots included, but only crops change counters.
                GameFlags.trigger(16);

                if (subtype != 0) {
                    gridData[type][subtype]--;
                    rowTotals[type]--;

                    new StringBuffer().append("Harvest count ")
                            .append(gridData[type][subtype])
                            .toString();
                    BoardGrid.prevCounts[type][subtype]--;
                    BoardGrid.prevTotals[type]--;
                    new StringBuffer().append("Harvest prev count ")
                            .append(type).append("_").append(subtype)
                            .append(":")
                            .append(BoardGrid.prevCounts[type][subtype])
                            .toString();
                }
                break;
        }
    }

    public static void queueDraw(BitmapFont font, int textId, int x,
                                 int y) {
        // Requests with no font, a negative frame id or no allocated queue are dropped.
        if (font != null && textId >= 0 && drawQueue != null) {
            drawQueue[drawCount] = font;
            // drawX holds the frame id. x and y are offsets added to the frame's own position in
            // flushDraws.
            drawX[drawCount] = textId;
            drawOffsetX[drawCount] = x;
            drawOffsetY[drawCount] = y;
            drawCount++;
        }
    }

    private static void flushDraws() {
        try {
            for (int i = 0; i < drawCount; i++) {
                if (drawQueue[i] == null) {
                    continue;
                }

                int x = drawQueue[i].getFrameX(drawX[i]) + drawOffsetX[i];
                int y = drawQueue[i].getFrameY(drawX[i]) + drawOffsetY[i];
                int width = drawQueue[i].getFrameWidth(drawX[i]);
                int height = drawQueue[i].getFrameHeight(drawX[i]);
                int maxX = x + width;
                int maxY = y + height;

                // Only the top-left corner is clamped to zero while maxX and maxY keep their
                // values, so a partly off-screen rectangle shrinks rather than shifts.
                if (x < 0) {
                    x = 0;
                }

                if (y < 0) {
                    y = 0;
                }

                // Later requests whose rectangles touch or overlap this one are merged into it and
                // nulled, so each area is invalidated once. Edges are inclusive. The scan runs
                // forward once, so an entry already passed is not rechecked after the union grows.
                // Example: (10,10)-(30,20) and (25,15)-(40,40) become one region at (10,10), 30
                // wide and 30 high.
                for (int j = i + 1; j < drawCount; j++) {
                    if (drawQueue[j] != null) {
                        int otherX = drawQueue[j].getFrameX(drawX[j]) + drawOffsetX[j];
                        int otherY = drawQueue[j].getFrameY(drawX[j]) + drawOffsetY[j];
                        int otherWidth = drawQueue[j].getFrameWidth(drawX[j]);
                        int otherHeight = drawQueue[j].getFrameHeight(drawX[j]);
                        int otherMaxX = otherX + otherWidth;
                        int otherMaxY = otherY + otherHeight;
                        if (otherX < 0) {
                            otherX = 0;
                        }

                        if (otherY < 0) {
                            otherY = 0;
                        }

                        if (maxX >= otherX && x <= otherMaxX &&
                                maxY >= otherY && y <= otherMaxY) {
                            if (otherX < x) {
                                x = otherX;
                            }

                            if (otherY < y) {
                                y = otherY;
                            }

                            if (otherMaxX > maxX) {
                                maxX = otherMaxX;
                            }

                            if (otherMaxY > maxY) {
                                maxY = otherMaxY;
                            }

                            drawQueue[j] = null;
                        }
                    }
                }

                Position.invalidate(0, x, y, maxX - x, maxY - y);
            }
        } catch (Exception ignored) {
            ;
        }
        // Reset outside the try, so the queue empties even when a frame lookup throws part way
        // through.
        drawCount = 0;
    }

    public static String formatDigits(int number, int digits) {
        StringBuffer buffer = new StringBuffer();

        int divisor;
        int i;
        // Pads with leading zeros, so (42, 4) gives "0042". Extra digits are not cut, so (12345,
        // 3) gives "12345". A digits value of 0 or less gives "".
        for (divisor = 1, i = 0; i < digits - 1; ++i) {
            divisor *= 10;
        }

        for (i = digits; i > 0; --i) {
            buffer.append(number / divisor);
            number %= divisor;
            divisor /= 10;
        }

        return buffer.toString();
    }

    static int stateFlags() {
        // States 2 and 7 give 8192, the listed states give 4096, and any other state gives 0.
        switch (gameState) {
            default:
                return 0;
            case 2:
            case 7:
                return 8192;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 14:
                return 4096;
        }
    }

    static boolean isChoiceValid(int choice) {
        // In state 1, each payment mode from 1 to 4 allows exactly one of the choices 100, 1, 150
        // and 170. Other choices fall through to the general rule.
        if (getPaymentMode() == 1 && gameState == 1) {
            if (choice == 100) {
                return true;
            } else if (choice == 1) {
                return false;
            } else if (choice == 150) {
                return false;
            } else if (choice == 170) {
                return false;
            }
        }

        if (getPaymentMode() == 2 && gameState == 1) {
            if (choice == 100) {
                return false;
            } else if (choice == 1) {
                return true;
            } else if (choice == 150) {
                return false;
            } else if (choice == 170) {
                return false;
            }
        }

        if (getPaymentMode() == 3 && gameState == 1) {
            if (choice == 100) {
                return false;
            } else if (choice == 1) {
                return false;
            } else if (choice == 150) {
                return true;
            } else if (choice == 170) {
                return false;
            }
        }

        if (getPaymentMode() == 4 && gameState == 1) {
            if (choice == 100) {
                return false;
            } else if (choice == 1) {
                return false;
            } else if (choice == 150) {
                return false;
            } else if (choice == 170) {
                return true;
            }
        }

        // Choice 0 is always valid. Otherwise the choice must equal the current state.
        return choice == 0 || choice == gameState;
    }

    static void appendDigit(int digit) {
        // Codes 10 to 19 are aliases of digits 0 to 9.
        switch (digit) {
            case 10:
                digit = 0;
                break;
            case 11:
                digit = 1;
                break;
            case 12:
                digit = 2;
                break;
            case 13:
                digit = 3;
                break;
            case 14:
                digit = 4;
                break;
            case 15:
                digit = 5;
                break;
            case 16:
                digit = 6;
                break;
            case 17:
                digit = 7;
                break;
            case 18:
                digit = 8;
                break;
            case 19:
                digit = 9;
        }

        // 21 clears the code and 20 drops its last digit. Other digits append while fewer than
        // five digits are held. A leading 0 is lost because countDigits(0) is 0, so entering 0
        // then 7 gives 7.
        if (digit == 21) {
            stateCounter = 0;
        } else if (digit == 20) {
            stateCounter /= 10;
        } else if (countDigits(stateCounter) < 5) {
            // mở rộng thành 5 chữ số
            stateCounter = stateCounter * 10 + digit;
        }
    }

    static int digitAt(int pos) {
        int digits;
        // Position 0 is the least significant digit, so for 1234 position 2 gives 2. A counter of
        // 0 or a position past the last digit gives -1.
        if ((digits = countDigits(stateCounter)) > 0 && pos < digits) {
            if (pos == 0) {
                return stateCounter % 10;
            } else {
                int temp = stateCounter;
                int divisor = 1;

                // tăng lên đến 10^pos
                for (int i = 0; i < pos; ++i) {
                    divisor *= 10;
                }

                return temp / divisor % 10;
            }
        }

        return -1;
    }

    /**
     * Zero and negative numbers count as 0 digits.
     */
    private static int countDigits(int number) {
        int digits;
        // Đếm số chữ số
        for (digits = 0; number > 0; ++digits) {
            number /= 10;
        }

        return digits;
    }

    static void buyItem2(int id) {
        // pendingPurchase stays set when the balance is short or id matches neither pair. It is
        // cleared only on a completed purchase.
        pendingPurchase = id;

        // id is compared with the values in baseCosts[1] and baseCosts[3]. The matching pair
        // charges baseCosts[0] or baseCosts[2] from balance for that many coins.
        if (id == baseCosts[1] ) {
            if (balance >= baseCosts[0]) {
                coins += baseCosts[1];
                lastCost = baseCosts[1];
                balance -= baseCosts[0];
                gameState = 7;
                pendingPurchase = -1;
            } else
            // Not enough balance
            DialogManager.show(1, 12314, true, true);
        } else if (id == baseCosts[3] ) {
            if (balance >= baseCosts[2]) {
                coins += baseCosts[3];
                lastCost = baseCosts[3];
                balance -= baseCosts[2];
                gameState = 7;
                pendingPurchase = -1;
            } else
            // Not enough balance
            	DialogManager.show(1, 12314, true, true);
        }
    }

    static void confirmPurchase() {
        boolean isok = false;
        if (IapManager.getState() == 2 || IapManager.hasPending()) {
            // call IAP
            if (isok = IapManager.verifyCode(stateCounter)) {

                // Packs 1 to 4 read the even slots 0, 2, 4 and 6, the credited amounts of those
                // pairs. Any other pack still counts as verified but credits nothing.
                if (IapManager.getSelectedPack() == 1) {
                    selectedCost = activeCosts[0];
                } else if (IapManager.getSelectedPack() == 2) {
                    selectedCost = activeCosts[2];
                } else if (IapManager.getSelectedPack() == 3) {
                    selectedCost = activeCosts[4];
                } else if (IapManager.getSelectedPack() == 4) {
                    selectedCost = activeCosts[6];
                } else {
                    selectedCost = 0;
                }
                busy = false;
            } else {
                // Verification failed
            	DialogManager.show(1, 12379, true, true);
            }
        }
        // Success only when the code held in stateCounter was verified; the balance is credited
        // before the game is saved.
        if (isok) {
            gameState = 6;
            balance = balance + selectedCost;
            saveGame();
        }
    }

    private void loadAppProperties() {
        // Parse AppProperties
        try {
            // Runs once. A missing MIDlet-Version leaves appVersion null, so the properties are
            // read again next time.
            if (appVersion != null) {
                return;
            }
            appVersion = ((MIDlet) GloftLBCE.instance)
                    .getAppProperty("MIDlet-Version");

            // iapWithSms and demoMode always take the same value here.
            iapWithSms = demoMode = "1".equals(((MIDlet) GloftLBCE.instance)
                    .getAppProperty("IAP-EnableIAP"))
                    && IapManager.isSupported();
            try {
                // ready needs a URL-SUPPORT value longer than 10 characters.
                if ((currentText = ((MIDlet) GloftLBCE.instance)
                        .getAppProperty("URL-SUPPORT")) != null
                        && !currentText.equals("0")
                        && !currentText.equals("")
                        && !currentText.equals(" ")
                        && currentText.length() > 10) {
                    ready = true;
                } else {
                    ready = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            payType = iapWithSms ? 2 : 1;
            smsAvailable = isIapEnabled();
            new StringBuffer().append("s_isIapWithSms ").append(iapWithSms)
                    .toString();
            new StringBuffer().append("PayType ").append(payType).toString();
            new StringBuffer().append("version ").append(appVersion).toString();
        } catch (Exception ex) {
        }
    }

    static void selectPack(int pack) {
        queuedAction = pack;

        // With SMS no coins change here; state 3 moves on to code entry. Pack -1 resets the
        // pending purchase instead.
        if (iapWithSms) {
            if (pack != -1) {
                selectedCost = activeCosts[pack];
            } else {
                IapManager.resetPurchase();
            }
            gameState = 3;
        } else if (coins >= activeCosts[pack + 1]) {
            selectedCost = activeCosts[pack];
            // Success update cost
            coins -= activeCosts[pack + 1];
            balance += activeCosts[pack];
            gameState = 6; // buy successfully
        } else {
            // Not enough coins
        	DialogManager.show(1, 12313, true, true);
        }
        // The entered code restarts for every selection.
        stateCounter = 0;
    }

    static void initSession(boolean forceRetry, int backState) {
        // Nothing is prepared unless both iapWithSms and demoMode are set.
        if (!iapWithSms) {
            return;
        }

        if (!demoMode) {
            return;
        }

        boolean isLabelGetError = false;

        stateCounter = 0;
        selectedCost = -1;
        // A fresh array, so restartLevel can drop it by nulling the field.
        activeCosts = new int[baseCosts.length];

        if (iapWithSms) {
            for (int i = 0; i < activeCosts.length; i++) {
                activeCosts[i] = premiumCosts[i];
            }
        } else {
            for (int i = 0; i < activeCosts.length; i++) {
                activeCosts[i] = baseCosts[i];
            }
        }

        // Remembered for restartLevel; -1 sends it to defaultLevel instead.
        startState = backState;

        setState(22, true);

        gameState = 1;
        IapManager.setMessage(getOptionText(0));
        try {
            // Read the four optional config entries
            if ((configEntry1 = GloftLBCE.config.getEntry(1)) == " "
                    || configEntry1 == "") {
                configEntry1 = null;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // An out-of-range entry counts as absent.
            configEntry1 = null;
        }

        try {
            if ((configEntry2 = GloftLBCE.config.getEntry(2)) == " "
                    || configEntry2 == "") {
                configEntry2 = null;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            configEntry2 = null;
        }

        try {
            if ((configEntry3 = GloftLBCE.config.getEntry(3)) == " "
                    || configEntry3 == "") {
                configEntry3 = null;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            configEntry3 = null;
        }

        try {
            if ((configEntry4 = GloftLBCE.config.getEntry(4)) == " "
                    || configEntry4 == "") {
                configEntry4 = null;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            configEntry4 = null;
        }

        setupMenuItems();

        IapManager.getState();
        // A pending purchase jumps straight to state 5.
        if ((busy = IapManager.hasPending()) && demoMode) {
            gameState = 5;
        }

        // -1 means no option has been chosen yet. A null list picks 0 and an empty one is an
        // error.
        if (menuIndex1 == -1) {
            if ((labels = IapManager.getPrimaryOptions()) == null) {
                menuIndex1 = 0;
            } else if (labels.length >= 1) {
                menuIndex1 = 0;
                IapManager.selectOption(labels[0]);
            } else {
                isLabelGetError = true;
            }
        }

        if (menuIndex2 == -1) {
            // A null list or one with exactly one entry sets index 0 without selecting anything.
            if ((menuItems2 = IapManager.getSecondaryOptions()) != null
                    && menuItems2.length != 1) {
                if (menuItems2.length >= 1) {
                    menuIndex2 = 0;
                    IapManager.selectOption(menuItems2[0]);
                } else {
                    isLabelGetError = true;
                }
            } else {
                menuIndex2 = 0;
            }
        }

        // State 12 when the primary option is still unchosen, otherwise 13.
        if (isLabelGetError) {
            if (menuIndex1 == -1) {
                gameState = 12;
            } else {
                gameState = 13;
            }
        }

        // Applied last, so forceRetry overrides any state set above.
        if (forceRetry) {
            gameState = 2;
        }
    }

    static void restartLevel() {
        activeCosts = null;
        setState(screenState);

        if (startState != -1) {
            setState(startState, false);
        } else {
            setState(defaultLevel, false);
        }
    }

    static int getPaymentMode() {
        // States 2 and 7 always report mode 2. With SMS the mode is the number of config entries
        // present, from 0 to 4; otherwise it is 1.
        if (gameState == 2 || gameState == 7) {
            return 2;
        } else if (iapWithSms) {
            int count = 0;

            if (configEntry1 != null) {
                ++count;
            }

            if (configEntry2 != null) {
                ++count;
            }

            if (configEntry3 != null) {
                ++count;
            }

            if (configEntry4 != null) {
                ++count;
            }

            return count;
        } else {
            return 1;
        }
    }

}
