import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Game extends Canvas implements Runnable, Drawable {
   private static byte[] keyBytes;
   private static byte[] dataBuffer;
   private static int[][] decodeTables;
   private static int[][] mapLayers;
   private static int mapWidthInfo;
   private static int mapHeightInfo;
   public static int viewMode;
   private static int currentLevelId;
   static int frameTick;
   public static int screenState;
   static int cameraX;
   static int cameraY;
   static boolean needsRedraw;
   private static boolean running;
   public static BitmapFont[] fonts;
   static int loopCount;
   public static int coins;
   private static int savedReserve;
   public static int balance;
   public static int bonusTimer;
   public static int killCount;
   public static int levelTarget;
   public static int frameCount2;
   public static int ammoCount;
   public static int buildingLimit;
   public static int capacity;
   public static int cashLimit;
   public static int bonusRate;
   static int[][] gridData;
   static int[] rowTotals;
   private static int[] keyBuffer;
   static int[][] col1D;
   private static Board activeScreen;
   private static Board levelBoard;
   static long elapsedMs;
   static int mapWidth;
   static int mapHeight;
   static boolean isLoaded;
   public static int previousCoins;
   public static long frameStartTime;
   public static int previousBalance;
   public static long elapsedTime;
   public static int previousBonusTimer;
   public static long frameDuration;
   static boolean flushPending;
   private static int[] pendingRewards;
   private static long fps;
   private static int blockInput;
   private static int keyPressedMask;
   private static int keyReleasedMask;
   public static byte saveVersionByte;
   private static int barValue;
   private static boolean barVisible;
   private static int barTimer;
   private static boolean pendingReset;
   private static boolean bossActive;
   private static boolean bossPhase2;
   private static boolean mapLoaded;
   static boolean needsRedraw3;
   static byte decodeMode;
   public static boolean needsReload;
   private static int pointerX;
   private static int pointerY;
   static int gameState;
   private static int startState;
   static boolean demoMode;
   private static BitmapFont activeLayer;
   public static Graphics screenGraphics = null;
   private static Display display;
   static MIDlet midlet;
   private static Hashtable keyCodeMap;
   private static Random random;
   private static int[] loadedLevel;
   private static InputStream resourceStream;
   private static boolean compressedFlag;
   private static int[] sectionIndex;
   private static byte[][] sectionBytes;
   private static int[] sectionSizes;
   private static int[][] sectionData;

   // Maps a key code to its bit in the key masks.
   private static int getKeyMask(int keyCode) {
      // Negative key codes are folded to positive before matching. Unknown codes give 0, so they
      // leave the masks unchanged.
      if(keyCode < 0) {
         keyCode = -keyCode;
      }
      switch(keyCode) {
      case -11:
         return 4194304;
      case -8:
         return 8388608;
      case 1:
         return 1024;
      case 2:
         return 4096;
      case 5:
         return 8192;
      case 6:
         return 2048;
      case 10:
         return 1048576;
      case 11:
         return 2097152;
      case 20:
         return 16384;
      case 21:
         return 32768;
      case 22:
         return 65536;
      case 35:
         return 524288;
      case 42:
         return 262144;
      // Codes 48-57 are the MIDP digit keys 0-9 and take bits 0-9; 35 and 42 are '#' and '*'.
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      case 255:
         return 131072;
      default:
         return 0;
      }
   }

   protected final void keyPressed(int keyCode) {
      handleBarKey(keyCode);
      // The bar key is handled even while input is blocked. Only the mask update waits for
      // blockInput to reach 0.
      if(blockInput <= 0) {
         keyPressedMask |= getKeyMask(keyCode);
      }

   }

   public static void saveGame() {
      // The screen stores its state first so the record written below includes it.
      activeScreen.storeState();
      needsRedraw3 = true;
      // Only the low 8 bits of frameCount2 fit in the header byte.
      decodeMode = (byte)frameCount2;
      writeSaveData();
   }

   private static boolean loadGame() {
      byte[] data = readRecord("LittleCityGameData");
      try {
         // Fields are read in the exact order writeSaveData writes them. Any change to one side
         // must be mirrored in the other, or every later offset shifts.
         int offset = loadSlot(0, data);
         if(offset == -1) {
            return false;
         }

         if(data == null) {
            offset = -1;
         } else {
            coins = readInt(data, offset);
            offset += 4;
            savedReserve = readInt(data, offset);
            offset += 4;
            balance = readInt(data, offset);
            offset += 4;
            bonusTimer = readInt(data, offset);
            offset += 4;
            killCount = readInt(data, offset);
            offset += 4;
            frameCount2 = readInt(data, offset);
            offset += 4;
            // frameCount2 indexes keyBuffer below, so it is kept at 1 or more.
            if(frameCount2 <= 0) {
               frameCount2 = 1;
            }

            // ammoCount and buildingLimit are not saved; every load resets them to these defaults.
            ammoCount = 10;
            buildingLimit = 100;
            capacity = readInt(data, offset);
            offset += 4;
            cashLimit = readInt(data, offset);
            offset += 4;
            bonusRate = readInt(data, offset);
            offset += 4;
            // When frameCount2 equals keyBuffer.length, the last entry is used so the lookup stays
            // in bounds.
            if(frameCount2 != keyBuffer.length) {
               levelTarget = keyBuffer[frameCount2];
            } else {
               levelTarget = keyBuffer[frameCount2 - 1];
            }
         }

         if(offset == -1) {
            return false;
         }

         offset = GameFlags.load(offset, data);
         if(GameFlags.locked) {
            return false;
         }

         offset = GameConstants.load(offset, data);
         if(offset == -1) {
            return false;
         }

         offset = BoardGrid.load(offset, data);
         return SaveManager.load(offset, data) != -1;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   private static void writeSaveData() {
      // The size must cover everything written below: 24 header bytes, nine ints (36 bytes), then
      // the GameFlags, GameConstants, BoardGrid and SaveManager sections. For example, with a row
      // value of 2 and 3 items: 473 + 1 + 4 * 55 + 240 + 4 + 72 = 1010 bytes.
      byte[] data = new byte[473 + (1 + 4 * (34 + 10 * BoardGrid.rows[BoardGrid.currentRow][5] + 1) + 240 + 4 + 24 * SaveManager.items.size())];
      // Slot header: 24 bytes, read back by loadSlot.
      int offset = writeByte(data, 0, (byte)(true == needsRedraw3?1:0));
      offset = writeByte(data, offset, decodeMode);
      offset = writeByte(data, offset, flushPending?(byte)1:(byte)0);
      offset = writeInt(data, offset, currentLevelId);
      offset = writeInt(data, offset, GameScreen.savedState);
      offset = writeInt(data, offset, BoardGrid.savedValue);
      offset = writeLong(data, offset, fps);
      offset = writeByte(data, offset, saveVersionByte);
      offset = writeInt(data, offset, coins);
      offset = writeInt(data, offset, savedReserve);
      offset = writeInt(data, offset, balance);
      offset = writeInt(data, offset, bonusTimer);
      offset = writeInt(data, offset, killCount);
      offset = writeInt(data, offset, frameCount2);
      offset = writeInt(data, offset, capacity);
      offset = writeInt(data, offset, cashLimit);
      offset = writeInt(data, offset, bonusRate);
      offset = GameFlags.save(offset, data);
      offset = GameConstants.save(offset, data);
      offset = BoardGrid.save(offset, data);
      SaveManager.save(offset, data);
      writeRecord("LittleCityGameData", data);
   }

   private static int loadSlot(int start, byte[] data) {
      if(data == null) {
         return -1;
      }

      try {
         needsRedraw3 = 1 == data[0];
         if(!needsRedraw3) {
            // A slot whose first byte is not 1, as written by clearSlot, counts as empty. Data
            // shorter than 24 bytes throws and also yields -1.
            return -1;
         }

         decodeMode = data[1];
         flushPending = false;
         // Byte 2 holds flushPending on disk but is skipped here. flushPending always comes back
         // false after a load.
         currentLevelId = readInt(data, 3);
         GameScreen.savedState = readInt(data, 7);
         BoardGrid.savedValue = readInt(data, 11);
         fps = readLong(data, 15);
         saveVersionByte = data[23];
         if(needsRedraw3) {
            return 24;
         }
      } catch (Exception e) {
         return -1;
      }

      return 24;
   }

   protected final void keyRepeated(int keyCode) {
      handleBarKey(keyCode);
   }

   private static void handleBarKey(int keyCode) {
      if(keyCode == 255 && barValue < 100) {
         ++barValue;
      } else if(keyCode == 255 && barValue > 0) {
         --barValue;
      }

      if(keyCode == 255 || keyCode == 255) {
         barVisible = true;
         barTimer = 5;

         try {
            Position.updateBar(barValue);
         } catch (Exception e) {
            ;
         }
      }

   }

   protected final void keyReleased(int keyCode) {
      handleBarKey(keyCode);
      if(blockInput <= 0) {
         keyReleasedMask |= getKeyMask(keyCode);
      }

   }

   private static void updateGame() {
      try {
         if(pendingReset && IapManager.isAvailable() && demoMode) {
            changeState(false, -1);
            gameState = 5;
            startState = 18;
         }

         // The reset request is dropped every tick, whether or not it was acted on.
         pendingReset = false;
         getCurrentView().update();
         SaveManager.update();
         if(screenState != 17) {
            BoardGrid.update();
         }

         GameFlags.update();
         GameConstants.update();
         // ResourceLoader does not advance while GameFlags is locked.
         if(!GameFlags.locked) {
            ResourceLoader.update();
         }

         Renderer.update();
         GameScreen.update(demoMode?3:25);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void refreshViews() {
      try {
         getCurrentView().update();
         SaveManager.update();
         Renderer.update();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static String getText(int textId) {
      String text = getFontName(textId);
      if(text == null) {
         // Each section holds 1024 ids: id 3077 is entry 5 of section 3. The section tables have
         // 32 slots, covering sections 0-31.
         int section = textId >> 10;
         releaseSection(section);
         openResource("/EN");
         seekToPosition(section);
         if(sectionIndex == null) {
            sectionIndex = new int[32];

            for(int index = 0; index < 32; ++index) {
               sectionIndex[index] = -1;
            }

            sectionBytes = new byte[32][];
            sectionData = new int[32][];
            sectionSizes = new int[32];
         }

         // A compressed section is read fully into memory before decoding. Otherwise it is decoded
         // straight from the open stream.
         if(compressedFlag) {
            ByteArrayInputStream stream = new ByteArrayInputStream(loadResource(section));
            sectionIndex[section] = decodeStream(stream);
         } else {
            sectionIndex[section] = decodeStream(resourceStream);
         }

         releaseResources();
         // The lookup is repeated after the section is decoded. It can still return null if the id
         // is absent.
         text = getFontName(textId);
      }

      return text;
   }

   private static void loadMap(int mapId) {
      BitmapFont font = FontLoader.get(0);
      openResource("/6");
      Position.setViewport(400, 240, 48, 24);
      if(mapId == 10000) {
         dataBuffer = loadResource(1);
         keyBytes = loadResource(0);
         // The 16-bit halves are combined into one value: byte 0 is the low half, byte 1 the high
         // half.
         mapWidthInfo = dataBuffer[0] | dataBuffer[1] << 16;
         mapHeightInfo = dataBuffer[2] | dataBuffer[3] << 16;
         Position.loadTiles(0, dataBuffer, keyBytes, null, font, 0, 16, 0, 0, true);
         Board.decode(decodeTables, mapLayers, mapWidthInfo, keyBytes);
      } else {
         // Resources 0 and 1 belong to map 10000. Map n uses key resource 2 + 2n and data resource
         // 3 + 2n, so map 3 uses 8 and 9.
         int keyIndex = 2 + (mapId << 1);
         int dataIndex = keyIndex + 1;
         dataBuffer = loadResource(dataIndex);
         keyBytes = loadResource(keyIndex);
         mapWidthInfo = dataBuffer[0] | dataBuffer[1] << 16;
         mapHeightInfo = dataBuffer[2] | dataBuffer[3] << 16;
         byte[] tiles = loadResource(dataIndex);
         Position.loadTiles(0, tiles, loadResource(keyIndex), null, font, 0, 16, 0, 0, true);
         Board.decode(decodeTables, mapLayers, mapWidthInfo, keyBytes);
      }

      mapWidth = Position.tileData[0][5];
      mapHeight = Position.tileData[0][6];
      String message = "Load MAP width:" + mapWidth + ",height:" + mapHeight;
      releaseResources();
   }

   static void initialize() {
      try {
         try {
            byte[] header = readRecord("RMSHeader");
            if(header == null) {
               header = new byte[4];
            } else if(header.length < 4) {
               header = new byte[4];
            }

            header[0] = 0;
            String version = midlet.getAppProperty("MIDlet-Version");
            if(version == null) {
               version = "0.0.0";
            }

            // This expects a single-digit "d.d.d" version: "1.2.3" gives 1, 2, 3. A parse failure
            // is caught here, and start-up goes on without the header.
            header[1] = (byte)Integer.parseInt(version.substring(0, 1));
            header[2] = (byte)Integer.parseInt(version.substring(2, 3));
            header[3] = (byte)Integer.parseInt(version.substring(4, 5));
            writeRecord("RMSHeader", header);
         } catch (Exception e) {
            e.printStackTrace();
         }

         FontLoader.init();
         SoundPlayer.load(17);
         Board.init();
         GameScreen.loadSprites("/8", 30, 17, true);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // This runs even if loading above failed.
      setState(2, true);
   }

   private static void loadCommonResources() {
      try {
         activeLayer = null;
         openResource("/2");
         loadedLevel = (int[])readObject(0);
         readObject(1);
         releaseResources();
         long now = System.currentTimeMillis();
         // The generator is reseeded with the current time on every call.
         if(random == null) {
            random = new Random(now);
         } else {
            random.setSeed(now);
         }

         GameFlags.init();
         GameConstants.init();
      } catch (Exception e) {
         e.printStackTrace();
      }

      GameScreen.setVisible(16, true);
      GameScreen.setVisible(17, true);
      GameScreen.setVisible(15, true);
      MenuController.init(GloftLBCE.instance, GloftLBCE.screenDisplay, 400, 240);
      bossActive = MenuController.isPrimaryAvailable();
      bossPhase2 = MenuController.isSecondaryAvailable();
   }

   private static void loadTitleResources() {
      GameScreen.setVisible(13, true);
      GameScreen.setVisible(14, true);
      if(saveVersionByte == 0) {
         if(GameScreen.splashImage == null) {
            openResource("/4");
            byte[] imageData = loadResource(0);

            try {
               GameScreen.splashImage = Image.createImage(new ByteArrayInputStream(imageData));
            } catch (Exception e) {
               ;
            }

            releaseResources();
         }

      }
   }

   private static void resetCounters() {
      previousCoins = 0;
      frameStartTime = 0L;
      previousBalance = 0;
      elapsedTime = 0L;
      previousBonusTimer = 0;
      frameDuration = 0L;
      // The grid is kept while a map is loaded; the row totals are always rebuilt.
      if(!mapLoaded) {
         gridData = new int[7][100];
      }

      rowTotals = new int[7];
      isLoaded = false;
   }

   public static void clearSlot() {
      needsRedraw3 = false;
      decodeMode = 0;
      flushPending = false;
      // The whole record is still written, but with a zero first byte, so loadGame rejects it.
      writeSaveData();
   }

   public static void scrollTo(int x, int y) {
      // Calls scrollBy only when the target differs from the current camera.
      if(cameraX != x || cameraY != y) {
         scrollBy(x - cameraX, y - cameraY);
      }

   }

   public static void startLevel(int levelId, int entryPoint) {
      // needsReload is cleared only when switching to a different level, not on re-entering the
      // same one.
      if(currentLevelId != levelId) {
         needsReload = false;
      }

      currentLevelId = levelId;
      Renderer.reset();
      ResourceLoader.reset();
      // Level 10000 uses the shared activeScreen; any other id builds a fresh Board, as
      // getCurrentView expects.
      if(levelId == 10000) {
         loadMap(10000);
      } else {
         loadMap(levelId + 0);
         levelBoard = new Board(currentLevelId, true, 1);
         levelBoard.start(entryPoint);
      }

      // The camera starts centred on the map: a 1200-pixel-wide map gives cameraX 400. This start
      // position is not clamped.
      cameraX = (mapWidth >> 1) - 200;
      cameraY = (mapHeight >> 1) - 120;
      Position.setPosition(0, cameraX, cameraY);
      Position.refresh(0);
   }

   public static Board getCurrentView() {
      return currentLevelId == 10000?activeScreen:levelBoard;
   }

   public static void scrollBy(int dx, int dy) {
      int x = cameraX + dx;
      int y = cameraY + dy;
      // The camera is clamped so the 400x240 view stays inside the map.
      if(x < 0) {
         x = 0;
      } else if(x > mapWidth - 400) {
         x = mapWidth - 400;
      }

      if(y < 0) {
         y = 0;
      } else if(y > mapHeight - 240) {
         y = mapHeight - 240;
      }

      // The pointer follows the camera only when the clamped position actually moved.
      if(cameraX != x || cameraY != y) {
         cameraX = x;
         cameraY = y;
         pointerX = cameraX;
         pointerY = cameraY;
      }

   }

   private static void renderPausedFrame() {
      try {
         prepareRender();
         Renderer.prepareFrame();
         Renderer.prepareLayers();
         Position.draw(screenGraphics, 0, 0, 0);
         getCurrentView().drawBack(screenGraphics);
         Renderer.drawObjects();
         Renderer.drawOverlay();
         getCurrentView().drawFront(screenGraphics);
         SaveManager.draw();
         // Only the paused frame draws this full-screen panel. It goes after the world and before
         // the top GameScreen layers, which stay uncovered.
         drawPanel(screenGraphics, 0, 0, 400, 240, true);
         GameScreen.draw(screenGraphics, 2, 0, 0);
         GameScreen.draw(screenGraphics, demoMode?3:25, 0, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void renderFrame() {
      try {
         prepareRender();
         Renderer.prepareFrame();
         Renderer.prepareLayers();
         Position.draw(screenGraphics, 0, 0, 0);
         getCurrentView().drawBack(screenGraphics);
         Renderer.drawObjects();
         Renderer.drawOverlay();
         getCurrentView().drawFront(screenGraphics);
         SaveManager.draw();
         GameScreen.draw(screenGraphics, 2, 0, 0);
         GameScreen.draw(screenGraphics, !demoMode?25:3, 0, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void addPoints(int amount) {
      if(amount != 0) {
         ammoCount += amount;
         if(ammoCount < 0) {
            ammoCount = 0;
         }

         // Only gains trigger a grid refresh, and only once loading has finished.
         if(isLoaded && amount >= 0) {
            BoardGrid.refresh();
         }

      }
   }

   private static void addTarget(int amount) {
      if(amount == 0) {
         ;
      } else {
         buildingLimit += amount;
         if(buildingLimit < 0) {
            buildingLimit = 0;
         }

      }
   }

   public static void addGoods(int amount) {
      previousBonusTimer = bonusTimer;
      bonusTimer += amount;
      if(bonusTimer < 0) {
         bonusTimer = 0;
      }

      // The timestamp moves only on a real change. Subtracting from 0 clamps back to 0 and records
      // nothing.
      if(previousBonusTimer != bonusTimer) {
         frameDuration = elapsedMs;
      }

   }

   public static void addItems(int amount, Entity source) {
      SaveManager.spawn(source, 4, amount);
   }

   public static boolean useGoods(int amount) {
      // The balance is checked before deducting, so a failed use leaves bonusTimer unchanged.
      if(bonusTimer - amount < 0) {
         String message = "UseGoods Fail:" + bonusTimer + "-" + amount;
         DialogManager.show(1, 12312, true, true);
         return false;
      } else {
         addGoods(-amount);
         GameFlags.trigger(15);
         SoundPlayer.play(14, 1);
         return true;
      }
   }

   public static void addPopulation(int amount) {
      killCount += amount;
      if(killCount < 0) {
         killCount = 0;
      } else if(killCount >= levelTarget) {
         levelUp();
      }
   }

   public static void addWorkers(int amount, Entity source) {
      // At most 3 spawns, each worth at least 3. Example: amount 2 gives two spawns of 3; amount 7
      // gives three spawns of 7.
      int count = amount > 3?3:amount;
      int value = amount > 3?amount:3;

      for(int index = 0; index < count; ++index) {
         SaveManager.spawn(source, 2, value);
      }

   }

   public static void addCoins(int amount) {
      previousCoins = coins;
      coins += amount;
      if(coins < 0) {
         coins = 0;
      }

      // The timestamp is recorded only if the clamped value actually changed.
      if(previousCoins != coins) {
         frameStartTime = elapsedMs;
      }

   }

   public static boolean useCoins(int amount) {
      // Coins are checked before deducting, so a failed use changes nothing.
      if(coins - amount < 0) {
         String message = "UseCoin Fail:" + coins + "-" + amount;
         GameScreen.showShortage(0);
         return false;
      } else {
         addCoins(-amount);
         return true;
      }
   }

   // Splits the amount over at most five spawned objects.
   public static void addObjects(int amount, Entity source) {
      if(amount > 0) {
         // count is amount / 100 rounded up, at most 5, and the last share takes the remainder.
         // Example: 250 gives 83, 83 and 84; 1000 gives five shares of 200.
         int count = (amount - 1) / 100 + 1;
         if(count > 5) {
            count = 5;
         }

         int remaining = amount;
         int share = amount / count;

         for(int index = 0; index < count; ++index) {
            if(index == count - 1) {
               share = remaining;
            } else {
               remaining -= share;
            }

            SaveManager.spawn(source, 1, share);
         }
      }

   }

   public static void addCash(int amount) {
      previousBalance = balance;
      balance += amount;
      if(balance < 0) {
         balance = 0;
      }

      if(previousBalance != balance) {
         elapsedTime = elapsedMs;
      }

   }

   private static boolean useCash(int amount) {
      // Cash is checked before deducting, so a failed use changes nothing.
      if(balance - amount < 0) {
         String message = "UseCash Fail:" + balance + "-" + amount;
         GameScreen.showShortage(1);
         return false;
      } else {
         addCash(-amount);
         return true;
      }
   }

   public static void addBonusObjects(int amount, Entity source) {
      if(amount > 0) {
         int count = (amount - 1) / 100 + 1;
         if(count > 5) {
            count = 5;
         }

         int remaining = amount;
         int share = amount / count;

         for(int index = 0; index < count; ++index) {
            if(index == count - 1) {
               share = remaining;
            } else {
               remaining -= share;
            }
         }

         SaveManager.spawn(source, 5, share);
      }

   }

   public static boolean canAffordCoins(int itemId) {
      int currency = Board.getAttribute(itemId, 5);
      int price = Board.getAttribute(itemId, 7);
      if(currency == -1) {
         return false;
      } else {
         // Pricing here must match buyItem so the check and the charge agree. In demo mode,
         // currency 1 keeps price % 100 (250 becomes 50). Otherwise prices over 100 drop to a
         // multiple of 100 (250 becomes 200).
         if(demoMode) {
            if(currency == 1) {
               price %= 100;
            }
         } else if(price > 100) {
            price -= price % 100;
         }

         // Cash is used only in demo mode with a non-zero currency. Every other item is paid in
         // coins.
         if(currency != 0 && demoMode) {
            if(balance - price < 0) {
               GameScreen.showShortage(1);
               return false;
            }
         } else {
            // Items in group 7 cost price * (1 + bonusRate): price 50 with bonusRate 2 gives 150.
            if(7 == itemId / 100) {
               price += bonusRate * price;
            }

            if(coins - price < 0) {
               GameScreen.showShortage(0);
               return false;
            }
         }

         // Group 0 items also need room: attribute 8 plus ammoCount must not exceed buildingLimit.
         if(0 == itemId / 100) {
            int space = Board.getAttribute(itemId, 8);
            if(ammoCount + space > buildingLimit) {
               DialogManager.show(1, 11294, true, true);
               return false;
            }
         }

         return true;
      }
   }

   public static boolean buyItem(int itemId) {
      int currency = Board.getAttribute(itemId, 5);
      int price = Board.getAttribute(itemId, 7);
      if(currency == -1) {
         return true;
      } else {
         // Same price rules as canAffordCoins. No room check is made here.
         if(demoMode) {
            if(currency == 1) {
               price %= 100;
            }
         } else if(price > 100) {
            price -= price % 100;
         }

         if(currency != 0 && demoMode) {
            return useCash(price);
         } else {
            if(7 == itemId / 100) {
               price += bonusRate * price;
            }

            return useCoins(price);
         }
      }
   }
}
