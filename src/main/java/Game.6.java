import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Game extends Canvas implements Runnable, Drawable {
	static int screenWidth = 400;
	
	static int screenHeight = 240;
	
	private static int frameDelayMs = 40;
	
	// delay in milliseconds to sleep on each update (for throttling)
	// <0=no sleep, ==0 = Thread.yield(), >0 = Thread.sleep(sleepMs)
	private static int sleepMs = -1;
	
	// game state global data
	public static Graphics screenGraphics = null;
	private static Graphics backGraphics = null;
	public static Graphics paintGraphics = null;
	static boolean urlPending = false;
	private static String pendingUrl = null;
	static int frameOffset;
	public static int frameCount2;
	public static long frameDuration;
	public static long frameStartTime;
	public static String configEntry1;
	public static String configEntry2;
	public static String configEntry3;
	public static String configEntry4;
	public static int bonusTimer;
	public static int gameFlags;
	
	// shake time, 0=inactive
	private static int shakeTime;

	public static int cameraX;
	public static int cameraY;
	private static byte[] dataBuffer;
	private static int[][] decodeTables;
	public static BitmapFont[] fonts;
	
	// game system state global data
	static MIDlet midlet;
	private static Display display;
	private static int frameCounter;
	private static int totalElapsed;
	private static long lastPaintTime;
	static int frameDelta;

	private long lastFrameTime;
	private static long frameTimeNow;
	public static int screenState;
	
	private static boolean firstFrame;
	static int runState;
	
	// screen flashes efect
	private static int flashCount = 25;
	private static byte[] prevFlashes;
	private static byte[] flashes;
	private static Random random;
	
	public static boolean altErrorText;
	
	// used for data-loading
	private static InputStream resourceStream;
	private static int bytesConsumed;
	private static boolean compressedFlag;
	private static byte[][] dataChunks;
	private static byte[] inputBuffer;
	private static int inputLength;
	private static long rangeValue;
	private static long codeValue;
	private static byte[] outputBuffer;
	private static int inputPos;
	private static short[] probabilities;
	
	public static int balance;
	static int capacity;
	
	private static int pendingAction2;
	static int prevCursorX;
	static int prevCursorY;
	static int curCursorX;
	static int curCursorY;
	private static int savedCursorX;
	private static int savedCursorY;
	private static boolean needRedrawA;
	private static boolean needRedrawB;
	private static boolean needRedrawC;
	
	public static byte saveVersionByte;
			
	static int[][] buyCounts;
	static int selectedCost;
	static int gameState;
	static boolean busy;
	
	static int[] activeCosts;
	private static int[] keySettings;
	
	static int paletteIndex;
	
	public static int secondOfferIndex;
	public static int firstOfferIndex;
	public static int thirdOfferIndex;
	

	static int idleTimeout;

	
	private static int nextState;
	private static BitmapFont activeLayer;
	private static String[] menuItems2;
	private static String[] labels;
	private static int menuIndex1;
	private static int menuIndex2;
	
	public static int firstOfferFrame;
	public static int secondOfferFrame;
	public static int thirdOfferFrame;
	public static boolean hasFourthOffer;
	static boolean needsInit;
	private static BitmapFont[] drawQueue;
	private static Entity mainEntity;
	private static Entity overlayEntity;
	static boolean optionFlag;
	private static Thread gameThread;
	public static int menuSelection;
	public static int menuScroll;
	public static int menuCount;
	
	private static boolean updateMenu() {
		Game game = GloftLBCE.game;
		int iapState = IapManager.getState();
		if ((nextState = IapManager.getError()) > 0) {
			gameState = 1;
			DialogManager.show(1, 12295, true, true);
			busy = false;
		} else {
			switch (iapState) {
			case 6: {
				if (!busy) {
					int offer = -1;
					// The offer number is found by matching the chosen price against the even cost
					// slots. No match leaves -1.
					if (selectedCost == activeCosts[0]) {
						offer = 1;
					} else if (selectedCost == activeCosts[2]) {
						offer = 2;
					} else if (selectedCost == activeCosts[4]) {
						offer = 3;
					} else if (selectedCost == activeCosts[6]) {
						offer = 4;
					}
					busy = true;
					game.startPurchase(offer);
					// The purchase gets 30000 ms. Later frames count it down by frameDelta.
					idleTimeout = 30000;
				} else {
					idleTimeout -= frameDelta;
				}
				break;
			}
			case 4: {
				if (labels != null) {
					String string = labels[menuIndex1];
					IapManager.sendPrimary(string);
				} else {
					idleTimeout -= frameDelta;
				}
				break;
			}
			case 2: {
				return true;
			}
			case 5: {
				if (menuItems2 != null) {
					String string = menuItems2[menuIndex2];
					IapManager.sendSecondary(string);
				} else {
					idleTimeout -= frameDelta;
				}
				break;
			}
			case 3: {
				nextState = IapManager.getError();
				gameState = 6;
				gameState = 1;
				int message = 12295;
				switch (nextState) {
				case -9: {
					message = altErrorText ? 12401 : 12400;
					break;
				}
				case -2: {
					message = 12398;
					break;
				}
				case -4: {
					message = 12399;
					break;
				}
				case -1: {
					message = altErrorText ? 12401 : 12400;
					break;
				}
				}
				DialogManager.show(1, message, true, true);
				busy = false;
				IapManager.reset();
				break;
			}
			case 0: {
				idleTimeout -= frameDelta;
				String string = getConfigString(0);
				IapManager.init(string);
				// getOfferName may throw for an offer that does not exist. That offer is then
				// treated as absent (null).
				try {
					configEntry1 = GloftLBCE.game.getOfferName(1);
				} catch (ArrayIndexOutOfBoundsException e) {
					configEntry1 = null;
				}
				try {
					configEntry2 = GloftLBCE.game.getOfferName(2);
				} catch (ArrayIndexOutOfBoundsException e) {
					configEntry2 = null;
				}
				try {
					configEntry3 = GloftLBCE.game.getOfferName(3);
				} catch (ArrayIndexOutOfBoundsException e) {
					configEntry3 = null;
				}
				try {
					configEntry4 = GloftLBCE.game.getOfferName(4);
				} catch (ArrayIndexOutOfBoundsException e) {
					configEntry4 = null;
				}
				break;
			}
			case 7: {
				busy = false;
				gameState = 6;
				// Only a completed purchase credits balance, and the state is saved right away.
				balance += selectedCost;
				saveState();
				return false;
			}
			case 8: {
				DialogManager.showText(1, getText(12295));
				gameState = 5;
				break;
			}
			case 1: {
				idleTimeout -= frameDelta;
				break;
			}
			}
		}
		// On timeout with no error code, the IAP state times 10 is positive and matches no case
		// below, so the generic message 12295 is shown.
		if (idleTimeout <= 0) {
			if ((nextState = IapManager.getError()) == 0) {
				nextState = iapState * 10;
			}
			gameState = 1;
			int message = 12295;
			switch (nextState) {
			case -9: {
				message = altErrorText ? 12401 : 12400;
				break;
			}
			case -2: {
				message = 12398;
				break;
			}
			case -4: {
				message = 12399;
				break;
			}
			case -1: {
				message = altErrorText ? 12401 : 12400;
				break;
			}
			}
			DialogManager.show(1, message, true, true);
			busy = false;
			IapManager.reset();
		}
		return false;
	}
	
	// Fills the offer prices and moves the available offers to the front slots
	private static void setupOffers() {
		activeCosts[0] = (int) IapManager.getAmount(110L, 1);
		activeCosts[2] = (int) IapManager.getAmount(110L, 2);
		activeCosts[4] = (int) IapManager.getAmount(110L, 3);
		activeCosts[6] = (int) IapManager.getAmount(110L, 4);
		String[] names = new String[4];
		names[0] = configEntry1;
		names[1] = configEntry2;
		names[2] = configEntry3;
		names[3] = configEntry4;
		if (configEntry4 != null) {
			hasFourthOffer = true;
		}
		int[] costSlots = {0, 2, 4, 6};
		int[] extraCosts = {activeCosts[1], activeCosts[3], activeCosts[5], activeCosts[7]};
		int[] frames = {14, 15, 16, 17};
		// The compaction is only exact when getOfferCount() equals the number of non-null names.
		// For example, names {null, A, null, B} with count 2 give entry1 = A (slot 2, frame 15)
		// and entry2 = B (slot 6, frame 17).
		if (getOfferCount() != 1) {
			if (getOfferCount() == 2) {
				int i;
				for (i = 0; i < names.length; i++) {
					if (names[i] != null) {
						configEntry1 = names[i];
						firstOfferIndex = costSlots[i];
						firstOfferFrame = frames[i];
						break;
					}
				}
				i++;
				for (; i < names.length; i++) {
					if (names[i] != null) {
						configEntry2 = names[i];
						secondOfferIndex = costSlots[i];
						secondOfferFrame = frames[i];
					}
				}
				configEntry3 = null;
			} else {
				if (getOfferCount() != 3) {
					// Any count other than 1, 2 or 3 returns here, leaving all names, including
					// configEntry4, as they were.
					return;
				}
				int i;
				for (i = 0; i < names.length; i++) {
					if (names[i] != null) {
						configEntry1 = names[i];
						firstOfferIndex = costSlots[i];
						firstOfferFrame = frames[i];
						break;
					}
				}
				i++;
				for (; i < names.length; i++) {
					if (names[i] != null) {
						configEntry2 = names[i];
						secondOfferIndex = costSlots[i];
						secondOfferFrame = frames[i];
						break;
					}
				}
				i++;
				for (; i < names.length; i++) {
					if (names[i] != null) {
						configEntry3 = names[i];
						thirdOfferIndex = costSlots[i];
						thirdOfferFrame = frames[i];
					}
				}
			}
		} else {
			for (int i = 0; i < names.length; i++) {
				if (names[i] != null) {
					configEntry1 = names[i];
					firstOfferIndex = costSlots[i];
					firstOfferFrame = frames[i];
				}
			}
			configEntry2 = null;
			configEntry3 = null;
		}
		configEntry4 = null;
	}
	
	static void reloadFonts() {
		applyFontMappings();
		for (int i = 0; i < 3; ++i) {
			BitmapFont.reset(i);
			BitmapFont.applySetting(i, keySettings[i]);
		}
	}
	
	private static void applyFontMappings() {
		for (int i = 0; i < 3; ++i) {
			for (int k = 0; k < BitmapFont.mappings[i].length; ++k) {
				BitmapFont font = BitmapFont.instances[i][k];
				short mapping = BitmapFont.mappings[i][k];
				if (font == null || mapping == -1) continue;
				// Each mapping packs two fields: the bits above bit 10 and the low 10 bits
				// (0..1023). -1 means no mapping. For example, 0x0805 gives remap(2, 5).
				font.remap(mapping >> 10, (mapping & 0x3FF));
			}
		}
	}
	
	static void applyPalette(BitmapFont font) {
		font.setPalette(paletteIndex);
	}
	
	public static void drawProgressBar(int x, int y, int value, int max) {
		x -= 10;
		y -= 10;
		screenGraphics.setColor(12311978);
		fillBox(screenGraphics, x, y, 22, 7, true);
		screenGraphics.setColor(16763921);
		// The bar is 22 px wide, so max must be at least 22 or the divisor becomes zero. For
		// example, value 50 and max 100 give 100/22 = 4, so the width is 12. Rounding can
		// overshoot, hence the clamp.
		int width = value / (max / 22);
		if (width > 22) {
			width = 22;
		}
		fillBox(screenGraphics, x, y, width, 7, true);
		screenGraphics.setColor(1135872);
		drawRoundBox(screenGraphics, x - 1, y, 22, 7, 2, 2, true);
	}
	
	public static void ensureLevel() {
		// The resource is loaded once and kept for later calls.
		if (activeLayer == null) {
			openResource("/s03");
			byte[] data = loadResource(0);
			activeLayer = new BitmapFont();
			activeLayer.load(data, 0);
			closeResource();
		}
	}
	
	public static String pickMenuText() {
		String string = " ";
		String[] stringArray = new String[4];
		stringArray[0] = IapManager.getItemPrice(1, "Cash");
		stringArray[1] = IapManager.getItemPrice(2, "Cash");
		stringArray[2] = IapManager.getItemPrice(3, "Cash");
		stringArray[3] = IapManager.getItemPrice(4, "Cash");
		// The last offer with a non-blank price supplies the label. If there is none, the text is
		// " ".
		for (int i = 0; i < stringArray.length; ++i) {
			if (stringArray[i] == null || " ".equals(stringArray[i]) || "".equals(stringArray[i])) continue;
			string = IapManager.getItemLabel(i + 1, "Cash");
		}
		if (string == null || "".equals(string)) {
			string = " ";
		}
		return string;
	}
	
	protected final void startLoop() {
		// A runState of 0 or more means the loop thread already exists, so the thread starts only
		// once.
		if (runState > -1) {
			return;
		}
		screenWidth = 400;
		screenHeight = 240;
		prevFlashes = new byte[flashCount];
		flashes = new byte[flashCount];
		pendingAction2 = 0;
		long now = System.currentTimeMillis();
		if (random == null) {
			random = new Random(now);
		} else {
			random.setSeed(now);
		}
		runState = 0;
		new Thread(this).start();
	}
	
	public final void hideNotify() {
		// Saving happens only in the listed screens and only when not suspended. needsInit then
		// halts the update loop until resume.
		if (!needsInit) {
			SoundPlayer.stopAll();
			if (!GameFlags.suspended) {
				switch (screenState) {
				case 9:
				case 13:
				case 14:
				case 15:
				case 17:
				case 18:
				case 19:
				case 22: {
					saveState();
					break;
				}
				}
			}
			if (!needsInit) {
				needsInit = true;
				PauseScreen.show();
			}
		}
	}
	
	public final void showNotify() {
		resume();
	}
	
	private void setFullscreen() {
			this.setFullScreenMode(true);
			if (display != null && display.getCurrent() != this) {
				display.setCurrent(this);
			}
	}
	
	public final void run() {
		try {
			setFullscreen();
			this.firstFrame = false;
			while (runState > -1) {
				// While paused, the loop only idles. lastFrameTime is kept no later than now, so
				// resuming does not compute a negative elapsed time.
				if (needsInit) {
					this.lastFrameTime = Math.min(this.lastFrameTime, System.currentTimeMillis());
					Thread.sleep(1L);
					continue;
				}
				this.repaint();
				this.serviceRepaints();
				long now = System.currentTimeMillis();
				this.lastFrameTime = Math.min(this.lastFrameTime, now);
				if (sleepMs >= 0) {
					if (sleepMs == 0) {
						Thread.yield();
					} else {
						Thread.sleep(sleepMs);
					}
				} else {
					// The loop sleeps for whatever is left of the frame budget, but at least 1 ms.
					// For example, with frameDelayMs 40 and a frame taking 15 ms, it sleeps 25 ms.
					Thread.sleep(Math.max(1L, frameDelayMs - (now - this.lastFrameTime)));
				}
				this.lastFrameTime = System.currentTimeMillis();
			}
		} catch (Exception exception) {
			runState = -1;
		}
		this.prevFlashes = null;
		this.flashes = null;
		dataChunks = null;
		System.gc();
		midlet.notifyDestroyed();
	}
	
	public final void paint(Graphics graphics) {
		paintGraphics = graphics;
		// firstFrame is true while a frame is being updated, so a nested paint call does not run
		// the update a second time.
		if (!needsInit && !this.firstFrame) {
			this.firstFrame = true;
			for (int i = 0; i < flashCount; ++i) {
				this.prevFlashes[i] = this.flashes[i];
				if (this.flashes[i] == 0) continue;
				if (this.flashes[i] < 0) {
					this.flashes[i] = 0;
					continue;
				}
				// Flash counters below index 18 count up while nonzero and stop at 126. Counters
				// from 18 on are negated after the increment and cleared on the next frame, so
				// they last a single frame.
				if (this.flashes[i] >= 126) continue;
				byte[] byteArray = this.flashes;
				byteArray[i] = (byte) (byteArray[i] + 1);
				if (i < 18) continue;
				byteArray = this.flashes;
				byteArray[i] = (byte) (-byteArray[i]);
			}
			if (shakeTime > 0) {
				// A shakeTime of 0x7FFFFFFF never counts down. While shaking, both flash buffers
				// are cleared every frame.
				if (shakeTime != 0x7FFFFFFF) {
					shakeTime -= this.frameDelta;
				}
				resetFlashes();
			}
			
			switch (this.pendingAction2) {
			case 1: {
				processInput(4);
				break;
			}
			case 2: {
				processInput(0);
			}
			}
			// prevCursor gets the value saved on the previous frame, so it always trails curCursor
			// by one frame.
			this.prevCursorX = this.savedCursorX;
			this.prevCursorY = this.savedCursorY;
			// At most one redraw kind runs per frame, in the order A, B, C. Handling B also drops
			// a pending C.
			if (this.needRedrawA) {
				processInput(1);
				this.needRedrawA = false;
			} else if (this.needRedrawB) {
				processInput(2);
				this.needRedrawB = false;
				this.needRedrawC = false;
			} else if (this.needRedrawC) {
				processInput(3);
				this.needRedrawC = false;
			}
			this.savedCursorX = this.curCursorX;
			this.savedCursorY = this.curCursorY;
			this.frameTimeNow = System.currentTimeMillis();
			// The delta is clamped to 0..1000 ms, so a clock step backwards or a long stall cannot
			// push timers negative or make them skip ahead far.
			this.frameDelta = (int) (this.frameTimeNow - lastPaintTime);
			if (this.frameDelta < 0) {
				this.frameDelta = 0;
			}
			if (this.frameDelta > 1000) {
				this.frameDelta = 1000;
			}
			lastPaintTime = this.frameTimeNow;
			this.totalElapsed += this.frameDelta;
			++this.frameCounter;
			try {
				backGraphics = graphics;
				screenGraphics = graphics;
				updateAndDraw();
			} catch (Exception exception) {
				runState = -1;
			}
			this.firstFrame = false;
			paintGraphics = null;
			return;
		}
	}

	static final void openUrl(String url) {
		urlPending = true;
		pendingUrl = url;
		new Thread(new UrlRequestTask()).start();
	}

	static final void launchPendingUrl() {
		urlPending = false;
		if (pendingUrl != null) {
			try {
				midlet.platformRequest(pendingUrl);
			} catch (Exception e) {
			}
		}
	}
	
	// Clears both flash buffers
	private static void resetFlashes() {
		if (prevFlashes != null && flashes != null) {
			for(int i = 0; i < flashCount; ++i) {
				prevFlashes[i] = 0;
				flashes[i] = 0;
			}
		}
	}

	// Misc helper methods
	static void debugLog(String s) {
	}
	
	static int randomRange(int n, int n2) {
		if (n2 == n) {
			return n2;
		}
		int n3 = random.nextInt();
		if (n3 < 0) {
			n3 = -n3;
		}
		// The result lies in [n, n2), or is n when the bounds are equal.
		return n + n3 % (n2 - n);
	}
	
	// Reads a resource; compressed resources are unpacked with an LZMA range decoder
	private static byte[] loadResource(int index) {
		int size = getResourceSize(index);
		byte[] decompress = null;
		if (!compressedFlag) {
			decompress = new byte[size];
			readResource(decompress, 0, decompress.length);
		} else {
			try {
				byte[] compressed = new byte[size + 1];
				readFully(resourceStream, compressed, 0, size);
				
				// parse size of uncompressed chunk 
				int uncompressedSize = 0;
				// Only the low 4 bytes of the 8-byte little-endian size field (header bytes 5..12)
				// are read. For example, bytes 00 10 00 00 give 4096.
				for (int i = 0; i < 4; i++)
					uncompressedSize += (compressed[5 + i] & 0xFF) << (i << 3);
				
				// decode properties
				int propDecode = compressed[0] & 0xFF;
				// The properties byte packs pb*45 + lp*9 + lc. For example, 93 gives pb=2, lp=0,
				// lc=3, so probCount = 1846 + (768 << 3) = 7990.
				int pb = propDecode / 45;
				int remainder = propDecode % 45;
				int lp = remainder / 9;
				int lc = remainder % 9;
				int probCount = 1846 + (768 << lc + lp);
				outputBuffer = new byte[uncompressedSize];
				probabilities = new short[probCount];
				int probBytes = probCount << 1;
				int requiredCount = 1846 + (768 << lc + lp);
				int state = 0;
				int prevIsMatch = 0;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;
				int posMask = (1 << pb) - 1;
				int litPosMask = (1 << lp) - 1;
				if (probBytes >= requiredCount << 1) {
					for (int i = 0; i < requiredCount; i++)
						probabilities[i] = 1024;
					// rc_init()
					inputBuffer = compressed;
					inputLength = compressed.length;
					inputPos = 13; // header size
					codeValue = 0L;
					rangeValue = 0xFFFFFFFFL;
					// The buffer has one extra byte set to 0xFF, so the range decoder can read one
					// byte past the stream end during normalization without going out of bounds.
					compressed[inputLength - 1] = -1;
					for (int i = 0; i < 5; i++) {
						codeValue = (codeValue << 8) | (inputBuffer[inputPos++] & 0xFF);
					}
					while (outPos < uncompressedSize) {
						int posState = outPos & posMask;
						// Probability layout: 0 isMatch, 192 isRep, 204 isRepG0, 216 isRepG1, 228
						// isRepG2, 240 isRep0Long, 432 posSlot, 688 special distances, 802 align,
						// 818 match length, 1332 rep length, 1846 literals.
						if (decodeBit(0 + (state << 4) + posState) == 0) {
							// literal
							int litBase = 1846 + 768 * (((outPos & litPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
							// Literal state transition: states 0..3 go to 0, states 4..9 drop by
							// 3, and states 10..11 drop by 6.
							if (state < 4) {
								state = 0;
							} else if (state < 10) {
								state -= 3;
							} else {
								state -= 6;
							}
							// After a match, the byte at distance rep0 guides the bit
							// probabilities until the first mismatching bit. After that, plain
							// literal decoding finishes the byte.
							if (prevIsMatch != 0) {
								byte matchByte = outputBuffer[outPos - rep0];
								int symbol = 1;
								do {
									int matchBit = matchByte >> 7 & 1;
									matchByte <<= 1;
									int bit = decodeBit(litBase + (matchBit + 1 << 8) + symbol);
									symbol = symbol << 1 | bit;
									if (matchBit != bit) {
										for (; symbol < 256; symbol = symbol << 1 | decodeBit(litBase + symbol)) {}
										break;
									}
								} while (symbol < 256);
								prevByte = symbol & 0xFF;
								prevIsMatch = 0;
							} else {
								int symbol = 1;
								while ((symbol = symbol << 1 | decodeBit(litBase + symbol)) < 256) {}
								prevByte = symbol & 0xFF;
							}
							outputBuffer[outPos++] = (byte) prevByte;
							continue;
						}
						prevIsMatch = 1;
						int len;
						if (decodeBit(state + 192) == 1) {
							// repeated match
							if (decodeBit(state + 204) == 0) {
								if (decodeBit(240 + (state << 4) + posState) == 0) {
									// short rep: a single byte
									state = state < 7 ? 9 : 11;
									prevByte = outputBuffer[outPos - rep0] & 0xFF;
									outputBuffer[outPos++] = (byte) prevByte;
									continue;
								}
							} else {
								int distance;
								if (decodeBit(state + 216) == 0) {
									distance = rep1;
								} else {
									if (decodeBit(state + 228) == 0) {
										distance = rep2;
									} else {
										distance = rep3;
										rep3 = rep2;
									}
									rep2 = rep1;
								}
								rep1 = rep0;
								rep0 = distance;
							}
							len = decodeLength(1332, posState);
							state = state < 7 ? 8 : 11;
						} else {
							// new match
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							state = state < 7 ? 7 : 10;
							len = decodeLength(818, posState);
							int posSlot;
							// The posSlot tree is chosen by length (0..3, with longer matches
							// sharing tree 3), each tree having 64 probabilities.
							if ((posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
								int numDirectBits = (posSlot >> 1) - 1;
								int base = (2 | posSlot & 1) << numDirectBits;
								if (posSlot < 14) {
									// posSlot 4..13 take their low bits from the reverse trees
									// starting at 688. For example, posSlot 5 gives base 6, 1 bit,
									// so the distance is 6 or 7.
									rep0 = base + decodeReverseBitTree(base + 688 - posSlot - 1, numDirectBits);
								} else {
									// rc_direct_decode
									int count = numDirectBits - 4;
									long range = rangeValue;
									long code = codeValue;
									int direct = 0;
									for (int i = count; i > 0; i--) {
										range >>= 1;
										direct <<= 1;
										if (code >= range) {
											code -= range;
											direct |= 1;
										}
										// The coder renormalizes whenever the range drops below
										// 2^24, pulling in one more input byte.
										if (range < 16777216L) {
											range <<= 8;
											code = code << 8 | inputBuffer[inputPos++] & 0xFF;
										}
									}
									rangeValue = range;
									codeValue = code;
									rep0 = base + (direct << 4) + decodeReverseBitTree(802, 4);
								}
							} else {
								rep0 = posSlot;
							}
							// Distances are decoded zero-based, but rep0 is used as a one-based
							// back offset into outputBuffer.
							rep0++;
						}
						// Match lengths are decoded from 0 and the minimum match is 2. The copy
						// stops at uncompressedSize even if len is not used up.
						len += 2;
						do {
							prevByte = outputBuffer[outPos - rep0] & 0xFF;
							outputBuffer[outPos++] = (byte) prevByte;
						} while (--len > 0 && outPos < uncompressedSize);
					}
				}
				probabilities = null;
				inputBuffer = null;
				System.gc();
				bytesConsumed += size;
				decompress = outputBuffer;
				outputBuffer = null;
			} catch(Exception e) { }
		}
		return decompress;
	}
}
