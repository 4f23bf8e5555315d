/*
 * Draws the host's screen and forwards local keyboard and mouse input to it. go starts a daemon
 * thread that polls RMConnection.readFrame about every 200 ms and hands each frame to the event
 * thread. closeRemoteVideo clears running to stop that loop and closes the connection. Input is
 * sent only while both active (the window is activated) and caught (doCatch(1)) hold, but the
 * pointer position is recorded in all cases so syncMouse can resend it. Held keys are tracked in
 * pressedKeys so they can all be released later, and every key event carries the lock LED bits
 * from keyboardled.
 */
package tw.com.evvelio.ikvm.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.bean.KeyboardEventInfo;
import tw.com.evvelio.ikvm.bean.MouseMode;
import tw.com.evvelio.ikvm.jni.RMConnection;
import tw.com.evvelio.util.Log;
import tw.com.evvelio.vstorage.VirtualStorage;

/**
 * Shows the host's screen and sends the keyboard and the mouse to the host while the viewer is
 * active and the input is caught.
 */
public class RemoteVideo extends JPanel implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Pause after each frame, so the loop asks for at most about five frames a second, plus the
	 * time readFrame itself takes.
	 */
	private static final int FRAME_INTERVAL_MSEC = 200;
	/**
	 * keyboardled bits, as RMConnection.setKeyboardLED takes them.
	 */
	private static final int[] LED_KEYS = {KeyEvent.VK_NUM_LOCK, KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_SCROLL_LOCK};

	public VirtualStorage vs;
	public JFrame hotKeyDialog;
	public JFrame optionDialog;
	public JFrame kb;
	public JFrame userListDialog;
	/**
	 * Bit 0 is Num Lock, bit 1 Caps Lock and bit 2 Scroll Lock. sendKey splits these bits into
	 * three flags, and setLEDstatus sends the whole value.
	 */
	public int keyboardled;

	private InfoRepository infoRepository;
	private KVMInfoRepository kvmInfoRepository;
	/**
	 * Replaced and read only on the event thread, so painting never sees a half-built image.
	 */
	private BufferedImage frame;
	/**
	 * Volatile because the frame thread reads it while closeRemoteVideo clears it from another
	 * thread.
	 */
	private volatile boolean running;
	private volatile boolean active;
	private volatile boolean caught;
	private boolean singleMouseCaught;
	/**
	 * Mask of the buttons held now, in sendMouseEvent's bit layout.
	 */
	private int buttons;
	/**
	 * Last pointer position in panel coordinates. It is kept even when input is not caught, so
	 * syncMouse can send where the pointer is now.
	 */
	private int lastX;
	private int lastY;
	/**
	 * The insertion order is the order releasePressedKeys sends the keys in, and auto-repeat
	 * presses add no duplicates. Every access locks the set itself.
	 */
	private final Set<Integer> pressedKeys = new LinkedHashSet<Integer>();

	public RemoteVideo(Viewer viewer, InfoRepository infoRepository, KVMInfoRepository kvmInfoRepository) {
		this.infoRepository = infoRepository;
		this.kvmInfoRepository = kvmInfoRepository;
		setFocusable(true);
		// Without this, Tab and Shift+Tab would move focus instead of reaching keyPressed and the
		// host.
		setFocusTraversalKeysEnabled(false);
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
	}

	/**
	 * Starts asking the host for its screen until closeRemoteVideo or a lost connection.
	 */
	public void go() {
		running = true;
		Thread frameThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int[] size = new int[2];
				while (running) {
					int[] pixels = RMConnection.readFrame(size);
					// A null frame means the connection is gone, so the loop ends and the last
					// frame stays on screen.
					if (pixels == null) {
						Log.DLOG_ERR("RemoteVideo: no frame from the host");
						break;
					}
					showFrame(size[0], size[1], pixels);
					try {
						Thread.sleep(FRAME_INTERVAL_MSEC);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}, "RemoteVideo");
		// As a daemon, the thread cannot keep the JVM running after the windows close.
		frameThread.setDaemon(true);
		frameThread.start();
	}

	private void showFrame(final int width, final int height, int[] pixels) {
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// The scan width equals the image width, so pixel (x, y) is at index y*width+x; for a
		// 400-wide frame, (300, 250) is at index 100300.
		image.setRGB(0, 0, width, height, pixels, 0, width);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Layout is redone only on the first frame or when the size changes. For example,
				// a 400x300 host makes the preferred size 400x300.
				if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
					setPreferredSize(new Dimension(width, height));
					revalidate();
				}
				frame = image;
				repaint();
			}
		});
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (frame != null) {
			g.drawImage(frame, 0, 0, null);
		}
	}

	/**
	 * Sends the pointer's last position on the screen, so the host's pointer stands there too.
	 */
	public void syncMouse() {
		// Sent whether or not input is caught, with a wheel of 0 so nothing scrolls.
		RMConnection.sendMouseEvent(lastX, lastY, buttons, 0);
	}

	/**
	 * 1 catches the keyboard and the mouse for the host, 0 lets them go.
	 */
	public void doCatch(int catchInput) {
		// Any value other than 1 releases the input.
		caught = (catchInput == 1);
	}

	public void windowActivated() {
		active = true;
	}

	public void windowDeactivated() {
		active = false;
	}

	public void closeRemoteVideo() {
		// The loop stops only after its current readFrame and sleep finish.
		running = false;
		RMConnection.close();
		if (vs != null) {
			vs.VS_Terminate();
			vs.dispose();
		}
	}

	/**
	 * 0 English, 7 Chinese.
	 */
	public void SetUILanguage(int langIdx) {
		infoRepository.setLangIdx(langIdx);
	}

	public void changeMouseMode(MouseMode mode) {
		// Restores the hidden pointer first, so it does not stay hidden after leaving single mode.
		CheckAndReleaseSingleMouse();
		// The option changes only when the host accepts the mode; on refusal the old mode stays
		// recorded.
		if (RMConnection.setMouseMode(mode.ordinal())) {
			kvmInfoRepository.getOptionInfo().setMouseMode(mode);
		} else {
			Log.DLOG_ERR("RemoteVideo: the host did not take mouse mode " + mode);
		}
	}

	/**
	 * The local Num, Caps and Scroll Lock state as keyboardled bits.
	 */
	public int getLEDstatus() {
		int led = 0;
		for (int i = 0; i < LED_KEYS.length; i++) {
			try {
				if (Toolkit.getDefaultToolkit().getLockingKeyState(LED_KEYS[i])) {
					// Bit i stands for LED_KEYS[i]; for example, Caps Lock and Scroll Lock on
					// gives 2|4 = 6.
					led |= 1 << i;
				}
			} catch (UnsupportedOperationException e) {
				// this platform cannot tell the key's state
			}
		}
		return led;
	}

	public void setLEDstatus() {
		RMConnection.setKeyboardLED(keyboardled);
	}

	/**
	 * In single mode a click catches the pointer and hides the local one; this lets it go.
	 */
	public void CheckAndReleaseSingleMouse() {
		if (kvmInfoRepository.getOptionInfo().getMouseMode() == MouseMode.SINGLE && singleMouseCaught) {
			singleMouseCaught = false;
			setCursor(Cursor.getDefaultCursor());
		}
	}

	public void releasePressedKeys() {
		List<Integer> keys;
		// The set is copied and cleared under the lock, and the native sends happen after the lock
		// is let go.
		synchronized (pressedKeys) {
			keys = new ArrayList<Integer>(pressedKeys);
			pressedKeys.clear();
		}
		for (int keyCode : keys) {
			// Sent with the standard location, so the extended flag is 0 even for keys that were
			// pressed on the right side.
			sendKey(keyCode, KeyEvent.KEY_LOCATION_STANDARD, false);
		}
	}

	/**
	 * Sends a macro: KeyEvent VK_ names without the prefix joined by '+', pressed in order and
	 * released in reverse.
	 */
	public void sendMacro(String keys) {
		// The plus sign is escaped because split takes a regex. For example, CONTROL+ALT+DELETE
		// yields VK_CONTROL 17, VK_ALT 18 and VK_DELETE 127.
		String[] names = keys.split("\\+");
		int[] keyCodes = new int[names.length];
		try {
			for (int i = 0; i < names.length; i++) {
				// The name is looked up as a public static KeyEvent field. If any name is unknown
				// the lookup throws, and nothing of the macro is sent.
				keyCodes[i] = KeyEvent.class.getField("VK_" + names[i].toUpperCase()).getInt(null);
			}
		} catch (Exception e) {
			Log.DLOG_ERR("RemoteVideo: unknown key in macro " + keys);
			return;
		}
		// Macro keys never enter pressedKeys, because each one is released right away below.
		for (int i = 0; i < keyCodes.length; i++) {
			sendKey(keyCodes[i], KeyEvent.KEY_LOCATION_STANDARD, true);
		}
		for (int i = keyCodes.length - 1; i >= 0; i--) {
			sendKey(keyCodes[i], KeyEvent.KEY_LOCATION_STANDARD, false);
		}
	}

	private void sendKey(int keyCode, int location, boolean press) {
		// Right-side and numpad keys, such as right Ctrl, get extended flag 1; all others get 0.
		int extended = (location == KeyEvent.KEY_LOCATION_RIGHT || location == KeyEvent.KEY_LOCATION_NUMPAD) ? 1 : 0;
		// The scan code is always 0. With keyboardled 5 the flags are Num 1, Caps 0 and Scroll 1.
		RMConnection.sendKeyboardEvent(new KeyboardEventInfo(keyCode, 0, extended, press ? 1 : 0,
				keyboardled & 1, (keyboardled >> 1) & 1, (keyboardled >> 2) & 1));
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (active && caught) {
			synchronized (pressedKeys) {
				// Recorded before sending, so a focus loss right after can still release the key.
				pressedKeys.add(e.getKeyCode());
			}
			sendKey(e.getKeyCode(), e.getKeyLocation(), true);
			// Consumed so Swing does not also act on the key locally.
			e.consume();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (active && caught) {
			synchronized (pressedKeys) {
				pressedKeys.remove(e.getKeyCode());
			}
			sendKey(e.getKeyCode(), e.getKeyLocation(), false);
			e.consume();
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
		// Typed characters are never forwarded; the host gets only presses and releases.
		e.consume();
	}

	private void sendMouse(MouseEvent e, int wheel) {
		lastX = e.getX();
		lastY = e.getY();
		if (active && caught) {
			RMConnection.sendMouseEvent(lastX, lastY, buttons, wheel);
		}
	}

	/**
	 * Left maps to 1, right (BUTTON3) to 2 and middle (BUTTON2) to 4. Other buttons map to 0 and
	 * leave the mask unchanged.
	 */
	private static int buttonBit(MouseEvent e) {
		switch (e.getButton()) {
		case MouseEvent.BUTTON1:
			return 1;
		case MouseEvent.BUTTON3:
			return 2;
		case MouseEvent.BUTTON2:
			return 4;
		default:
			return 0;
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Takes focus so that later key events reach this panel.
		requestFocusInWindow();
		if (kvmInfoRepository.getOptionInfo().getMouseMode() == MouseMode.SINGLE && !singleMouseCaught) {
			singleMouseCaught = true;
			// A fully transparent 1x1 cursor hides the local pointer while single mode holds it.
			setCursor(Toolkit.getDefaultToolkit().createCustomCursor(
					new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "none"));
		}
		// Holding left and then pressing right gives 1|2 = 3; a release clears only that button's
		// bit.
		buttons |= buttonBit(e);
		sendMouse(e, 0);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		buttons &= ~buttonBit(e);
		sendMouse(e, 0);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		sendMouse(e, 0);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		sendMouse(e, 0);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		sendMouse(e, e.getWheelRotation());
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
}
