import java.util.Random;

import javax.microedition.lcdui.Canvas;

final class Game
extends Canvas
  implements Runnable, Drawable
{
  private static String currentText;
  private static byte[] keyBytes;
  public static int cameraX;
  public static int cameraY;
  private static int currentLevelId;
  public static int defaultLevel;
  public static int screenState;
  static int frameCount;
  static boolean needsRedraw;
  private static int fontCount;
  public static BitmapFont[] fonts;
  static int coinCount;
  static int[][] gridData;
  private static int[] keyBuffer;
  private static Board activeScreen;
  private static Board activeId;
  static long elapsedMs;
  public static long frameStartTime;
  static boolean flushPending;
  public static boolean needsRedraw2;
  public static int animFrame;
  public static int cursorX;
  public static int cursorY;
  private static long fps;
  public static byte saveVersionByte;
  private static boolean bossActive;
  private static boolean bossPhase2;
  public static String configEntry1;
  private static int drawCount;
  static boolean demoMode;
  public static int pendingTransition;
  private static BitmapFont activeLayer;
  private static Random random;

  /**
   * Makes a new screen state current, remembering the previous one in defaultLevel. When enter is
   * false only the bookkeeping changes and no entry actions run. The loop lets a case move
   * straight on to another state in the same call.
   */
  public static void setState(int state, boolean enter)
  {
    while (true)
    {
      // On a chained pass this records the state being left, so after state 30 moves on to 14,
      // defaultLevel ends up as 30.
      defaultLevel = screenState;
      screenState = state;
      frameCount = 0;
      if (!enter) {
        return;
      }
      switch (screenState)
      {
      case -1: 
        return;
      case 1: 
        return;
      case 2: 
        GameScreen.needsRedraw = true;
        GameScreen.activate(0, true);
        return;
      case 3: 
        return;
      case 4: 
      {
        GameScreen.needsRedraw = true;
        long l = System.currentTimeMillis();
        loadResource("/3");
        int i = 0;
        // The font array is created once at size fontCount. Font 0 is built only while it is still
        // null, so entering state 4 again reuses it.
        if (fonts == null) {
          fonts = new BitmapFont[fontCount];
        }
        if (fonts[0] == null)
        {
          fonts[0] = new BitmapFont();
          byte[] arrayOfByte = loadResource(0);
          fonts[0].load(arrayOfByte, 0);
          for (int j = 0; j < fonts[0].glyphCount; j++) {
            fonts[0].addGlyph(j, 0, -1, -1);
          }
          // With i at 0, the widths come from entry fontCount, the one just past the font slots.
          short[] arrayOfShort = (short[])readObject(i + fontCount);
          fonts[0].setWidths(arrayOfShort);
          fonts[0].ready = 1;
        }
        // Loaded resources are released only after font 0 has been fully built from them.
        releaseResources();
        long l1 = System.currentTimeMillis();
        new StringBuffer().append("LoadFont").append(l1 - l).toString();
        SoundPlayer.enabled = true;
        GameScreen.activate(1, true);
        SoundPlayer.setVolume(0);
        SoundPlayer.init();
        SoundPlayer.play(0, 1, false);
        return;
      }
      case 5: 
      {
        GameScreen.activate(12, true);
        GameScreen.activate(12, true);
        coinCount = 0;
        drawCount = 0;
        GameScreen.needsRedraw = true;
        long l1 = System.currentTimeMillis();
        // One Random is kept and reseeded from the clock on each entry, so every run draws a fresh
        // sequence.
        if (random == null) {
          random = new Random(l1);
        } else {
          random.setSeed(l1);
        }
        // An even draw gives 1 and an odd draw gives 2. State 19 later plays the track chosen
        // here.
        LevelData.tiles[1][0] = (randomRange(0, 10) % 2 == 0 ? 1 : 2);
        pendingTransition = LevelData.tiles[1][0];
        return;
      }
      case 6: 
        return;
      case 7: 
        return;
      case 8: 
        return;
      case 9: 
        GameScreen.needsRedraw = true;
        animFrame = 0;
        needsRedraw2 = true;
        return;
      case 11: 
        GameScreen.needsRedraw = true;
        animFrame = 0;
        needsRedraw2 = true;
        return;
      case 12: 
        GameScreen.needsRedraw = true;
        return;
      case 13: 
        return;
      case 14: 
        GameScreen.needsRedraw = true;
        GameScreen.selectedIndex = -1;
        SoundPlayer.pause();
        return;
      case 15: 
        GameScreen.needsRedraw = true;
        GameScreen.selectedIndex = -1;
        return;
      case 16: 
        GameScreen.needsRedraw = true;
        GameScreen.selectedIndex = -1;
        return;
      case 17: 
        GameScreen.needsRedraw = true;
        initLevel();
        GameScreen.activate(11, false);
        return;
      case 18: 
        return;
      case 19: 
        flushPending = true;
        SoundPlayer.play(pendingTransition, 1, false);
        return;
      case 20: 
        // Instance 19 is used only when selectedIndex2 is not 3. cleanupState checks the same
        // condition before releasing it.
        if (3 != GameScreen.selectedIndex2)
        {
          GameScreen.activate(19, true);
          return;
        }
        break;
      case 22: 
        GameScreen.needsRedraw = true;
        animFrame = 0;
        needsRedraw2 = true;
        return;
      case 25: 
        // Audio is paused only when channel 0 is playing track 1 or 2.
        if (SoundPlayer.isPlaying(0) && (SoundPlayer.currentTrack == 1 || SoundPlayer.currentTrack == 2)) {
          SoundPlayer.pause();
        }
        cameraX = 0;
        cameraY = 18;
        if (!demoMode)
        {
          // Outside demo mode cameraY ends at 16 instead of 18.
          cameraY -= 2;
          return;
        }
        break;
      case 26: 
        cursorX = 16;
        cursorY = 0;
        return;
      case 27: 
        GameScreen.needsRedraw = true;
        GameScreen.dispatchEvent(20, 0, 0, 1, false);
        return;
      case 28: 
        saveVersionByte = 1;
        // Level id 10000 keeps its activeId and its pending flush.
        if (currentLevelId != 10000)
        {
          activeId = null;
          flushPending = false;
        }
        // The save runs before the teardown below, while the game state is still in place.
        if (!GameFlags.enabled) {
          saveGame();
        }
        Position.setEnabled(0, true);
        applyLevelTiles();
        GameScreen.releaseInstances(13);
        GameScreen.releaseInstances(14);
        SoundPlayer.stop();
        GameScreen.releaseInstances(2);
        // Demo mode uses instance 3 where normal play uses 25.
        GameScreen.releaseInstances(demoMode ? 3 : 25);
        GameScreen.releaseInstances(21);
        GameScreen.releaseInstances(22);
        GameScreen.releaseInstances(20);
        GameScreen.releaseInstances(16);
        GameScreen.releaseInstances(17);
        GameScreen.releaseInstances(15);
        activeScreen = null;
        ResourceLoader.clear();
        Cache.clear();
        Board.clear();
        Renderer.reset();
        if (GameScreen.overlayImage != null) {
          GameScreen.overlayImage = null;
        }
        GameScreen.reset();
        MenuController.showMessage(loadText(11307), 0);
        return;
      case 29: 
        GameScreen.activate(24, false);
        GameScreen.needsRedraw = true;
        GameScreen.dispatchEvent(24, 0, 0, 1, false);
        return;
      case 30: 
      {
        openUrl(currentText);
        String s = "SetState CUSTOMER CARE";
        // go on to state 14 in the same call
        enter = true;
        state = 14;
        continue;
      }
      default: 
        break;
      }
      return;
    }
  }

  /**
   * Undoes what setState did on entering the given state, mostly by releasing the screen instances
   * it activated.
   */
  public static void cleanupState(int state)
  {
    switch (state)
    {
    case -1: 
      return;
    case 1: 
      return;
    case 2: 
      GameScreen.deactivate(0, true);
      return;
    case 3: 
      return;
    case 4: 
      GameScreen.releaseInstances(23);
      GameScreen.releaseInstances(1);
      // Any exception from querying or stopping the player is swallowed, so SoundPlayer.stop still
      // runs.
      try
      {
        if (Position.getPlayer(0).getState() == 400) {
          Position.getPlayer(0).stop();
        }
      }
      catch (Exception localException) {}
      SoundPlayer.stop();
      return;
    case 5: 
      GameScreen.releaseInstances(12);
      return;
    case 6: 
      return;
    case 7: 
      return;
    case 8: 
      return;
    case 9: 
      GameScreen.releaseInstances(4);
      return;
    case 11: 
      GameScreen.releaseInstances(5);
      return;
    case 12: 
      return;
    case 13: 
      return;
    case 14: 
      // Which instance is released depends on the boss flags. The overlay is dropped only when
      // saveVersionByte is 1, the value state 28 sets.
      if (bossActive)
      {
        if (bossPhase2) {
          GameScreen.releaseInstances(22);
        } else {
          GameScreen.releaseInstances(21);
        }
        if (saveVersionByte == 1) {
          GameScreen.overlayImage = null;
        }
      }
      else
      {
        GameScreen.releaseInstances(13);
      }
      GameScreen.releaseInstances(20);
      GameScreen.releaseInstances(24);
      return;
    case 17: 
      GameScreen.releaseInstances(11);
      return;
    case 18: 
      return;
    case 19: 
      return;
    case 20: 
      if (3 != GameScreen.selectedIndex2) {
        GameScreen.releaseInstances(19);
      }
      break;
    case 22: 
      GameScreen.releaseInstances(18);
      return;
    case 27: 
      return;
    default: 
      break;
    }
  }
}
