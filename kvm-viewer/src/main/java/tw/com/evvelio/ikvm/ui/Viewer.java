/*
 * Builds the main KVM viewer window: a Swing frame whose menu bar offers virtual media, key
 * macros, language and mouse-mode choices, and whose scrollable centre holds the RemoteVideo pane
 * that does the remote work. The constructor wires the menu items to this frame's actionPerformed,
 * which hands each click to RemoteVideo or to a VirtualStorage window it creates on first use.
 * Menu text comes from a resource bundle resolved against the JVM default Locale, so every
 * language switch sets the Locale before calling reloadText. Window and focus events are forwarded
 * to RemoteVideo, and minimizing or restoring the frame does the same to each secondary window
 * RemoteVideo holds.
 */
package tw.com.evvelio.ikvm.ui;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.im.InputContext;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.bean.KeymacrosInfo;
import tw.com.evvelio.ikvm.KVMParam;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.bean.MouseMode;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.vstorage.VirtualStorage;

public class Viewer extends JFrame implements WindowListener , FocusListener, ActionListener {

	/**
	 * Base name of the bundle that reloadText reads; ResourceBundle picks the localized variant
	 * from the default Locale current at each call.
	 */
	public static final String RESOURCE_BUNDLE_NAME = "tw.com.evvelio.ikvm.impl.huawei.bundle.MainFrameStrings";
	private InfoRepository infoRepository;
	private KVMInfoRepository kvmInfoRepository;

	public JScrollPane scrollPane;
	private RemoteVideo remoteVideo;

	public JMenuBar menuBar;
	public JMenu menuSetHotKey;
	public JMenu menuVDevice;
	public JMenu menuOption;
	public JMenu menuExit;
	public JMenu menuScale;
	public JMenu menuPrivilege;
	public JMenu menuActionMacro;
	public JMenu menuCapture;
	public JMenu menuPowerCtr;
	
	public JMenu virtualDevMenu;
	private JMenuItem virtualMediaMenuItem;
	private JMenuItem virtualKeyboardMenuItem;
	
	public JMenu virtualKeyMenu;
	public JMenuItem holdRightAltMenuItem;
	public JMenuItem holdLeftAltMenuItem;
	public JMenuItem holdWindowsMenuItem;
	private JMenuItem windowsMenuItem;
	private JMenuItem ctrlAltDelMenuItem;
	private JMenuItem altEnterMenuItem;
	private JMenuItem altTabMenuItem;
	private JMenuItem altEscMenuItem;
	
	public JMenu viewMenu;
	private JMenuItem captureScreenMenuItem;
	public JMenuItem recordVideoMenuItem;
	private JMenuItem fullScreenModeMenuItem;
	public JMenuItem fitWindowNowMenuItem;
	
	public JMenu optionsMenu;
	private JMenuItem preferenceMenuItem;
	public JMenu languageMenu;
	public JMenuItem englishMenuItem;
	public JMenuItem chineseMenuItem;
	private ButtonGroup languageButtonGroup;
	public JMenuItem absoluteMouseMenuItem;
	public JMenuItem relativeMouseMenuItem;
	public JMenuItem singleMouseMenuItem;
	private ButtonGroup mouseButtonGroup;
	private JMenuItem keyboardMouseHotplugMenuItem;
	
	public boolean isFullScreenMode = false;
	public GraphicsDevice savedCurrGraphicsDevice = null;

	/**
	 * AWT asks the frame for its input context; InputContext.getInstance returns a new context on
	 * each call, which then tries to select the input method for the keyboard-layout Locale stored
	 * in the option info. The boolean result of selectInputMethod is ignored, so when no input
	 * method matches, the current one stays selected.
	 */
	@Override
	public InputContext getInputContext() {
		InputContext ctx = InputContext.getInstance();		
		ctx.selectInputMethod(kvmInfoRepository.getOptionInfo().getKbLayout());
		return ctx;
	}

	/**
	 * Order matters here: the look and feel is set before any menu exists so the components pick
	 * it up, the default Locale is chosen before reloadText resolves the bundle, and RemoteVideo
	 * is started with go and syncMouse only after the frame is fully assembled.
	 */
	public Viewer(InfoRepository infoRepository, KVMInfoRepository kvmInfoRepository) {
		super("Java Viewer");
		this.infoRepository = infoRepository;
		this.kvmInfoRepository = kvmInfoRepository;
		menuBar = new JMenuBar();
	    
		// Stored in the shared Global field with the Locale current at construction; reloadText
		// below does not refresh it.
		Global.resUIString = ResourceBundle.getBundle(KVMParam.RES_LANGUAGE);
	    
	    // A failure to switch to the cross-platform look and feel is only printed; the window is
	    // still built with whatever look and feel is current.
	    try{
	    	UIManager.setLookAndFeel ( UIManager.getCrossPlatformLookAndFeelClassName () );
	    }
	    catch ( Exception e ){
	        System.out.println ( "Error setting Java LAF: " + e );
	    }
	    menuBar.addComponentListener(new ComponentListener(){

			@Override
			public void componentHidden(ComponentEvent arg0) {
			}

			@Override
			public void componentMoved(ComponentEvent arg0) {
			}

			@Override
			public void componentResized(ComponentEvent arg0) {
			}

			@Override
			public void componentShown(ComponentEvent arg0) {
			}
	    	
	    });
	       
		// These titles are placeholders: reloadText replaces the text of all seven menus added to
		// the bar below.
		menuSetHotKey = new  JMenu(" Set Hotkey "); 
		menuVDevice = new  JMenu(" Virtual Media ");
		menuActionMacro = new  JMenu(" Macro ");
		menuOption = new  JMenu(" Options ");
		menuScale =  new  JMenu(" Scale ");
		menuExit =  new  JMenu(" Exit ");
		menuPowerCtr =  new  JMenu(" Power Control ");
		
		menuPrivilege = new JMenu(" User List ");
		menuCapture = new JMenu(" Capture ");
		menuBar.add(menuVDevice);
		menuBar.add(menuActionMacro);
		menuBar.add(menuOption);
		menuBar.add(menuPrivilege);
		menuBar.add(menuCapture);
		menuBar.add(menuPowerCtr);
		menuBar.add(menuExit);

		// Items are created without text; reloadText fills it in.
		virtualMediaMenuItem = new JMenuItem();
		menuVDevice.add(virtualMediaMenuItem);
		languageMenu = new JMenu();
		englishMenuItem = new JRadioButtonMenuItem();
		chineseMenuItem = new JRadioButtonMenuItem();
		// Each ButtonGroup keeps at most one of its radio items selected, so choosing English
		// clears Chinese and choosing one mouse mode clears the other two.
		languageButtonGroup = new ButtonGroup();
		languageButtonGroup.add(englishMenuItem);
		languageButtonGroup.add(chineseMenuItem);
		languageMenu.add(englishMenuItem);
		languageMenu.add(chineseMenuItem);
		menuOption.add(languageMenu);
		absoluteMouseMenuItem = new JRadioButtonMenuItem();
		relativeMouseMenuItem = new JRadioButtonMenuItem();
		singleMouseMenuItem = new JRadioButtonMenuItem();
		mouseButtonGroup = new ButtonGroup();
		mouseButtonGroup.add(absoluteMouseMenuItem);
		mouseButtonGroup.add(relativeMouseMenuItem);
		mouseButtonGroup.add(singleMouseMenuItem);
		menuOption.add(absoluteMouseMenuItem);
		menuOption.add(relativeMouseMenuItem);
		menuOption.add(singleMouseMenuItem);
		// All six items report to actionPerformed, which tells them apart by comparing the event
		// source with each field.
		for (JMenuItem item : new JMenuItem[] {virtualMediaMenuItem, englishMenuItem, chineseMenuItem,
				absoluteMouseMenuItem, relativeMouseMenuItem, singleMouseMenuItem}) {
			item.addActionListener(this);
		}
		// One item per macro; its action command holds the keys it sends.
		KeymacrosInfo keymacrosInfo = infoRepository.getKeymacroInfo();
		// With a count of zero the Macro menu stays empty.
		for (int i = 0; i < keymacrosInfo.getCount(); i++) {
			JMenuItem macroMenuItem = new JMenuItem(keymacrosInfo.getName(i));
			macroMenuItem.setActionCommand(keymacrosInfo.getValue(i));
			macroMenuItem.addActionListener(this);
			menuActionMacro.add(macroMenuItem);
		}
		setJMenuBar(menuBar);

		
		// RemoteVideo receives this frame and both repositories; the scroll pane shows scroll bars
		// only when the pane is larger than the visible area.
		remoteVideo = new RemoteVideo(this, this.infoRepository, this.kvmInfoRepository);
		remoteVideo.setBackground(Color.WHITE);
		scrollPane = new JScrollPane(remoteVideo,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		// Only the exact string "CHN" selects simplified Chinese; any other language value falls
		// back to English. The Locale must be set before reloadText so the bundle lookup finds the
		// matching translation.
		if( infoRepository.getUserInfo().getLanguage().equals("CHN")){
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			chineseMenuItem.setSelected(true);
		}else {
			Locale.setDefault(Locale.ENGLISH);
			englishMenuItem.setSelected(true);
		}
		reloadText();
		add(scrollPane);
		// The size is set before setLocationRelativeTo(null) so the 640 by 480 frame is centred on
		// the screen.
		setSize(640, 480);
		// Keeps the root pane itself from taking keyboard focus.
		getRootPane().setFocusable(false);
		// On close the windowClosing listener runs first and shuts RemoteVideo down, and then the
		// JVM exits.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		addWindowListener(this);
		remoteVideo.addFocusListener(this);
		setLocationRelativeTo(null);
		remoteVideo.go();
		remoteVideo.syncMouse();
	}
	
	public RemoteVideo getVideoPane() {
		return remoteVideo;
	}
	
	/**
	 * Resolves the bundle against the current default Locale, so callers set the Locale first; a
	 * missing key throws MissingResourceException. Only the fixed menus and items are retitled:
	 * macro items keep the names from the key-macro info, and the virtual storage window is
	 * refreshed only if it exists.
	 */
	public void reloadText() {
		ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME);
		menuVDevice.setText(bundle.getString("menu.virtualMedia"));
		menuActionMacro.setText(bundle.getString("menu.macro"));
		menuOption.setText(bundle.getString("menu.options"));
		menuPrivilege.setText(bundle.getString("menu.userList"));
		menuCapture.setText(bundle.getString("menu.capture"));
		menuPowerCtr.setText(bundle.getString("menu.powerControl"));
		menuExit.setText(bundle.getString("menu.exit"));
		virtualMediaMenuItem.setText(bundle.getString("item.virtualMedia"));
		languageMenu.setText(bundle.getString("item.language"));
		englishMenuItem.setText(bundle.getString("item.english"));
		chineseMenuItem.setText(bundle.getString("item.chinese"));
		absoluteMouseMenuItem.setText(bundle.getString("item.absoluteMouse"));
		relativeMouseMenuItem.setText(bundle.getString("item.relativeMouse"));
		singleMouseMenuItem.setText(bundle.getString("item.singleMouse"));
		if(remoteVideo.vs!=null)
			remoteVideo.vs.reloadText();
	}

	/**
	 * Each activation calls RemoteVideo.windowActivated and doCatch(1), then asks for focus on the
	 * video pane so keystrokes reach it.
	 */
	@Override
	public void windowActivated(WindowEvent e) {
		remoteVideo.windowActivated();
		remoteVideo.doCatch(1);
		remoteVideo.requestFocusInWindow();
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Runs before EXIT_ON_CLOSE ends the JVM: it repeats the deactivation steps and then calls
	 * closeRemoteVideo while the process is still alive.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		remoteVideo.windowDeactivated();
		remoteVideo.doCatch(0);
		remoteVideo.closeRemoteVideo();
	}

	/**
	 * Mirror of windowActivated, passing 0 to doCatch and requesting no focus.
	 */
	@Override
	public void windowDeactivated(WindowEvent e) {
		remoteVideo.windowDeactivated();
		remoteVideo.doCatch(0);
	}

	/**
	 * Each secondary window RemoteVideo holds is restored along with the frame; a null field is
	 * skipped.
	 */
	@Override
	public void windowDeiconified(WindowEvent e) {
		if(remoteVideo.vs!=null)
			remoteVideo.vs.setExtendedState(Frame.NORMAL);
		if(remoteVideo.hotKeyDialog!=null)
			remoteVideo.hotKeyDialog.setExtendedState(Frame.NORMAL);
		if(remoteVideo.optionDialog!=null)
			remoteVideo.optionDialog.setExtendedState(Frame.NORMAL);
		if(remoteVideo.kb!=null)
			remoteVideo.kb.setExtendedState(Frame.NORMAL);
		if(remoteVideo.userListDialog!=null)
			remoteVideo.userListDialog.setExtendedState(Frame.NORMAL);
	}

	/**
	 * Minimizes every existing secondary window together with the main frame, using the same null
	 * checks as windowDeiconified.
	 */
	@Override
	public void windowIconified(WindowEvent e) {
		if(remoteVideo.vs!=null)
			remoteVideo.vs.setExtendedState(Frame.ICONIFIED);
		if(remoteVideo.hotKeyDialog!=null)
			remoteVideo.hotKeyDialog.setExtendedState(Frame.ICONIFIED);
		if(remoteVideo.optionDialog!=null)
			remoteVideo.optionDialog.setExtendedState(Frame.ICONIFIED);
		if(remoteVideo.kb!=null)
			remoteVideo.kb.setExtendedState(Frame.ICONIFIED);
		if(remoteVideo.userListDialog!=null)
			remoteVideo.userListDialog.setExtendedState(Frame.ICONIFIED);
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	/**
	 * The source is tested against each item in turn; the cast in the macro test holds because
	 * only JMenuItems are registered with this listener. Macro items are recognized by membership
	 * in the Macro menu rather than by identity, since they are created in a loop and kept in no
	 * field.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource();
		if (object.equals(virtualMediaMenuItem)) {
			// The virtual storage window is created on the first click and reused afterwards, so
			// later clicks only show it again.
			if (remoteVideo.vs == null)
				remoteVideo.vs = new VirtualStorage(this, infoRepository);
			remoteVideo.vs.ShowVSUI();
		}else if (menuActionMacro.isMenuComponent((JMenuItem) object)) {
			remoteVideo.sendMacro(e.getActionCommand());
		}else if (object.equals(englishMenuItem)) {
			// RemoteVideo is told the new language first, then the Locale is changed so reloadText
			// retrieves the matching bundle; the Chinese branch uses the same order.
			remoteVideo.SetUILanguage(0);
			Locale.setDefault(Locale.ENGLISH);
			reloadText();
		}else if (object.equals(chineseMenuItem)) {
			remoteVideo.SetUILanguage(7);
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			reloadText();
		}else if (object.equals(absoluteMouseMenuItem)) {
			// Mouse-mode changes run on a new thread so the Swing event thread is not held while
			// changeMouseMode runs; each click starts its own thread.
			new Thread(new Runnable(){
				@Override
				public void run() {
					remoteVideo.changeMouseMode(MouseMode.ABSOLUTE);
				}
			}).start();
	    }
	    else if (object.equals(relativeMouseMenuItem)) {
		    new Thread(new Runnable(){
				@Override
				public void run() {
					remoteVideo.changeMouseMode(MouseMode.NORMAL);
				}
			}).start();
		}
		else if (object.equals(singleMouseMenuItem)) {
		    new Thread(new Runnable(){
				@Override
				public void run() {
					remoteVideo.changeMouseMode(MouseMode.SINGLE);
				}
			}).start();
		}
	}

	/**
	 * Called when the video pane gains focus; it calls setLEDstatus, while focusLost below saves
	 * the current state into keyboardled.
	 */
	@Override
	public void focusGained(FocusEvent arg0) {
		remoteVideo.setLEDstatus();
	}

	/**
	 * On focus loss the LED state is captured first, then CheckAndReleaseSingleMouse and
	 * releasePressedKeys run, all on RemoteVideo.
	 */
	@Override
	public void focusLost(FocusEvent arg0) {
		remoteVideo.keyboardled = remoteVideo.getLEDstatus();
		remoteVideo.CheckAndReleaseSingleMouse();
		remoteVideo.releasePressedKeys();
	}
	
	
}
