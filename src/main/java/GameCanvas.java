import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas that can draw into an off-screen buffer and rotate it onto the screen. In buffered mode,
 * width and height are reported swapped relative to the device.
 */
public class GameCanvas extends Canvas {
	private static ScreenPainter gfx = null;

	private static Image backBuffer = null;
	public static boolean bufferedMode = false;

	/** Sprite transform used to rotate the back buffer onto the screen. */
	int displayRotation = updateTransform();

	/** Cached display height. */
	private int cachedHeight = 0;
	/** Cached display width. */
	private int cachedWidth  = 0;

	/** Dirty flags; a repaint is requested while any bit is set. */
	public int dirtyFlags = 0;

	/**
	 * 1 allows the software key repeat and 2 suspends it until a release. 3 is set once native
	 * repeat events arrive and is never reset here, so the software repeat stops for good.
	 */
	private byte keyState = 1;

	private static int lastKey = 0;

	private static Timer repeatTimer = null;

	private int updateTransform() {
		if (DeviceInfo.platformType == 0) {
			displayRotation = Sprite.TRANS_ROT90;
		} else {
			displayRotation = Sprite.TRANS_ROT270;
		}
		return displayRotation;
	}

	public static void cancelRepeatTimer() {
		if (repeatTimer != null) {
			repeatTimer.cancel();
			repeatTimer = null;
		}
	}

	/**
	 * 0 released, 1 pressed, 2 repeating.
	 */
	private byte keyHoldState = 0;

	protected void keyPressed(int keyCode){
		// A new press while the previous key is still marked held suspends the software repeat and
		// drops the pending one.
		if ((StringUtil.keyLayout == -1 ||StringUtil.keyLayout == 4 ||!hasRepeatEvents()) && keyState == 1 && keyHoldState != 0) {
			keyState = 2;
			cancelRepeatTimer();
			keyHoldState = 0;
		}
		try{
			keyHoldState = 1;
			onKeyDown(mapKeyCode(keyCode));
		}catch(Exception ex){}

		// Without usable repeat events, the held key fires once after 800 ms. A release, a native
		// repeat or another press cancels it.
		if ((StringUtil.keyLayout == -1 ||StringUtil.keyLayout == 4 ||!hasRepeatEvents()) && keyState == 1) {
			lastKey = keyCode;
			cancelRepeatTimer();
			// The old timer is cancelled first, so at most one repeat is pending.
			repeatTimer = new Timer();
			DispatchTimerTask task = new DispatchTimerTask(2, this);
			repeatTimer.schedule(task, 800);
		}
	}

	public final void fireHeldKey() {
		// Sends the last pressed key straight to WebClient, bypassing onKeyDown.
		WebClient.instance.dispatchKey(mapKeyCode(GameCanvas.lastKey));
	}

	protected void keyReleased(int keyCode){
		try{
			if ((StringUtil.keyLayout == -1 ||StringUtil.keyLayout == 4 ||!hasRepeatEvents()) && keyState == 2) {
				keyState = 1;
			}
			keyHoldState = 0;
			cancelRepeatTimer();
			onKeyUp(mapKeyCode(keyCode));
		}catch(Exception ex){}
	}

	protected void keyRepeated(int keyCode){
		try{
			keyState = 3;
			keyHoldState = 2;
			cancelRepeatTimer();
			onKeyRepeat(mapKeyCode(keyCode));
		}catch(Exception ex){
		}
	}

	protected void onKeyDown(int keyCode) {}

	protected void onKeyUp(int keyCode) {}

	protected void onKeyRepeat(int keyCode) {}

	public int getWidth() {
		// Until the buffer exists, the device dimensions are swapped: a 240x320 screen reports
		// width 320.
		if (bufferedMode) {
			if (backBuffer == null) {
				return super.getHeight();
			}
			return backBuffer.getWidth();
		} else {
			if (cachedWidth > 0) {
				return cachedWidth;
			} else {
				return super.getWidth();
			}
		}
	}

	public int getHeight() {
		if (bufferedMode) {
			if (backBuffer == null) {
				return super.getWidth();
			}
			return backBuffer.getHeight();
		} else {
			if (cachedHeight > 0) {
				return cachedHeight;
			} else {
				return super.getHeight();
			}
		}
	}

	public static void clearBackBuffer() {
		backBuffer = null;
	}

	/**
	 * One painter is reused; only its Graphics changes on each paint.
	 */
	private static void preparePainter(Graphics graphics) {
		if (gfx == null) {
			gfx = new ScreenPainter(graphics);
		} else {
			gfx.setGraphics(graphics);
		}
	}

	protected void paint(Graphics g) {
		if (bufferedMode) {
			int clipWidth;
			updateTransform();
			// If the device size changed since the buffer was made, a new buffer is built.
			if (backBuffer != null && (cachedHeight != super.getHeight() || cachedWidth != super.getWidth())) {
				backBuffer = null;
			}
			if (backBuffer == null) {
				try {
					// The buffer takes the device height as its width: a 240x320 screen gives a
					// 320x240 buffer.
					clipWidth  = super.getHeight();
					int clipHeight = super.getWidth();
					cachedHeight = clipWidth;
					cachedWidth  = clipHeight;
					// A negative device size falls back to the clip size.
					if (clipHeight < 0) {
						clipHeight = g.getClipHeight();
					}
					if (clipWidth < 0) {
						clipWidth = g.getClipWidth();
					}
					backBuffer = Image.createImage(clipWidth, clipHeight);
				} catch (Throwable ex) {
					// Image creation failed - continue without back buffer
				}
			}
			try {
				// If creation failed, backBuffer is still null here and the catch below switches
				// buffered mode off.
				Graphics bufferGraphics = backBuffer.getGraphics();
				preparePainter(bufferGraphics);
				int bufWidth  = backBuffer.getWidth();
				int bufHeight = backBuffer.getHeight();
				bufferGraphics.setClip(0, 0, bufWidth, bufHeight);

				try {
					drawContent(gfx);
				} catch (Exception ex) {
					// Content drawing failed
				}

				// The clip is in screen space, so the buffer dimensions are swapped back to match
				// the rotation.
				g.setClip(0, 0, bufHeight, bufWidth);
				Sprite sprite = new Sprite(backBuffer);
				sprite.setTransform(displayRotation);
				sprite.defineReferencePixel(0, 0);
				sprite.setPosition(0, 0);
				sprite.paint(g);
			} catch (Throwable e) {
				// Any failure leaves buffered mode off, so later paints draw directly.
				bufferedMode = false;
				backBuffer = null;
			}
		} else {
			preparePainter(g);
			try {
				drawContent(gfx);
			} catch (Throwable e) {}
		}
		if (gfx != null) {
			// Detaches the Graphics so the painter holds none outside paint.
			gfx.setGraphics(null);
		}
	}

	protected void drawContent(ScreenPainter painter) {
		// Override in subclasses
	}

	public final void markDirty() {
		// 0x1e sets bits 1 to 4 (binary 11110) and leaves bit 0 as it is.
		dirtyFlags = dirtyFlags | 0x1e;
		repaint();
	}

	public final void repaintIfDirty() {
		if (dirtyFlags != 0) {
			repaint();
		}
	}

	public final void requestRepaint() {
		repaint();
	}

	/**
	 * Transforms pointer coordinates from screen space to back-buffer space.
	 * Uses the display rotation (platform-dependent) to map (x, y) to
	 * the correct buffer-space position.
	 *
	 * @param screenX raw screen X
	 * @param screenY raw screen Y
	 * @return int[2] = { bufferX, bufferY }
	 */
	private int[] mapPointer(int screenX, int screenY) {
		int[] result = new int[2];
		if (bufferedMode) {
			// Example with ROT90 on a 240-wide screen: a touch at (10, 50) maps to buffer (50,
			// 230).
			if (displayRotation == Sprite.TRANS_ROT90) {
				result[0] = screenY;
				result[1] = super.getWidth() - screenX;
			} else {
				result[0] = super.getHeight() - screenY;
				result[1] = screenX;
			}
		} else {
			result[0] = screenX;
			result[1] = screenY;
		}
		return result;
	}

	/**
	 * Handles pointer press events, transforming coordinates to buffer space
	 * before delegating to the subclass.
	 *
	 * @param x raw screen X
	 * @param y raw screen Y
	 */
	protected void pointerPressed(int x, int y)
	{
		int[] mapped = mapPointer(x, y);
		onPointerPressed(mapped[0], mapped[1]);
	}

	/**
	 * Handles pointer release events.
	 *
	 * @param x raw screen X
	 * @param y raw screen Y
	 */
	protected void pointerReleased(int x, int y)
	{
		int[] mapped = mapPointer(x, y);
		onPointerReleased(mapped[0], mapped[1]);
	}

	/**
	 * Handles pointer drag events.
	 *
	 * @param x raw screen X
	 * @param y raw screen Y
	 */
	protected void pointerDragged(int x, int y)
	{
		int[] mapped = mapPointer(x, y);
		onPointerDragged(mapped[0], mapped[1]);
	}

	/** Override in subclass to handle pointer press. */
	protected void onPointerPressed(int x, int y)   {}
	/** Override in subclass to handle pointer release. */
	protected void onPointerReleased(int x, int y)   {}
	/** Override in subclass to handle pointer drag. */
	protected void onPointerDragged(int x, int y)          {}

	/**
	 * Order matters: numeric keys come first, then the key name, then the raw code tables, then
	 * the game action. -99999 marks an unrecognised name.
	 */
	private int mapKeyCode(int rawKeyCode) {
		int mapped;
		if (isNumericKey(rawKeyCode)) {
			return rawKeyCode;
		}
		String keyname = null;
		try {
			keyname = getKeyName(rawKeyCode);
		} catch (Exception ex) {}
		if (keyname != null) {
			String normalized = keyname;
			if (!StringUtil.isEmpty(keyname)) {
				normalized = normalized.toLowerCase();
				if (normalized.equals("sk2(left)")) {
					mapped = -6;
				} else if (normalized.equals("sk1(right)")) {
					mapped = -7;
				} else {
					// Check for soft key patterns
					boolean isSoft = normalized.indexOf("soft") != -1;
					if (isSoft && (normalized.charAt(normalized.length() - 1) == '1' || normalized.startsWith("left"))) {
						// A soft name ending in 1 or starting with left means left soft (-6),
						// unless the raw code is already -7. The right branch mirrors this.
						mapped = rawKeyCode == -7 ? -7 : -6;
					} else if (isSoft && (normalized.charAt(normalized.length() - 1) == '2' ||
							normalized.startsWith("right") || normalized.charAt(normalized.length() - 1) == '4')) {
						mapped = rawKeyCode == -6 ? -6 : -7;
					} else if (normalized.equals("clear")) {
						mapped = -8;
					} else if (normalized.equals("select") || normalized.equals("ok") ||
							normalized.equals("send") || normalized.equals("fire") ||
							normalized.equals("navi-center") || normalized.equals("start") ||
							normalized.equals("enter")) {
						mapped = FIRE;
					} else if (normalized.equals("up") || normalized.equals("navi-up") ||
							normalized.equals("up arrow") || normalized.equals("\u2191")) {
						mapped = UP;
					} else if (normalized.equals("down") || normalized.equals("navi-down") ||
							normalized.equals("down arrow") || normalized.equals("\u2193")) {
						mapped = DOWN;
					} else if (normalized.equals("left") || normalized.equals("navi-left") ||
							normalized.equals("left arrow") || normalized.equals("sideup") ||
							normalized.equals("\u2190")) {
						mapped = LEFT;
					} else if (normalized.equals("right") || normalized.equals("navi-right") ||
							normalized.equals("right arrow") || normalized.equals("sidedown") ||
							normalized.equals("\u2192")) {
						mapped = RIGHT;
					} else {
						mapped = -99999;
					}
				}
			} else {
				mapped = -99999;
			}
			if (mapped != -99999) {
				return mapped;
			}
		}
		// Check direct key codes
		if ((rawKeyCode >= 97 && rawKeyCode <= 122) || (rawKeyCode >= 65 && rawKeyCode <= 90)) {
			return rawKeyCode;
		}
		// Handle platform-specific key mappings
		if (rawKeyCode == -11 && StringUtil.keyLayout == 0) {
			return 0;
		}
		if (rawKeyCode == -11 && StringUtil.keyLayout == 3) {
			return -11;
		}
		if (rawKeyCode == -22 && StringUtil.keyLayout == 2) {
			return 0;
		}
		// Left soft key
		if (rawKeyCode == -6 || rawKeyCode == 21 || rawKeyCode == -21 ||
				rawKeyCode == -202 || rawKeyCode == 57345 ||
				rawKeyCode == 113 || rawKeyCode == 65 || rawKeyCode == 66) {
			return -6;
		}
		// Right soft key
		if (rawKeyCode == -7 || (rawKeyCode == -22 && StringUtil.keyLayout != 3) ||
				rawKeyCode == 22 || rawKeyCode == -203 || rawKeyCode == 57346 ||
				rawKeyCode == 68 || rawKeyCode == 67 || rawKeyCode == 112 || rawKeyCode == 106) {
			return -7;
		}
		// Fire key
		if (rawKeyCode == -5 || rawKeyCode == -10 ||
				(rawKeyCode == -20 && StringUtil.keyLayout != 3) ||
				rawKeyCode == 20 || rawKeyCode == 23 ||
				rawKeyCode == -14 || rawKeyCode == -26 ||
				rawKeyCode == -200 || rawKeyCode == 13) {
			return FIRE;
		}
		// Clear key
		if (rawKeyCode == -8 || rawKeyCode == 8) {
			return -8;
		}
		// These codes all collapse to -10000. -11 only reaches here on layouts other than 0 and 3.
		if (rawKeyCode == -11 || rawKeyCode == -16 ||
				rawKeyCode == -19 || rawKeyCode == -204) {
			return -10000;
		}
		// Try platform game action mapping
		int gameAction = mapGameAction(rawKeyCode);
		// getGameAction yields 0 for no action, and in that case the raw code is returned.
		if (gameAction != 0) {
			return gameAction;
		}
		return rawKeyCode;
	}

	/**
	 * Determines whether a key code represents a numeric dial pad key.
	 *
	 * @param keyCode the raw key code
	 * @return true if the key is a numeric key (0-9), asterisk, or pound
	 */
	public static boolean isNumericKey(int keyCode) {
		if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
			return true;
		}
		return false;
	}

	private int mapGameAction(int keyCode) {
		// Letters, 63, 33, -8, -11 and 43 to 45 skip getGameAction and come back unchanged.
		if (!((keyCode >= 97 && keyCode <= 122) || (keyCode >= 65 && keyCode <= 90)) &&
				keyCode != 63 && keyCode != -8 && keyCode != 33 && keyCode != -11 &&
			    (keyCode < 43 || keyCode > 45)) {
			int ca = 0;
			try {
				ca = getGameAction(keyCode);
			} catch (Exception e) {}
			return ca;
		} else {
			return keyCode;
		}
	}
}
