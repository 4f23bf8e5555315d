/*
 * Builds a fixed-layout Swing window for attaching up to three virtual storage devices and an
 * upload image, and passes each user action to native methods. Button, combo and tab listeners pop
 * a reusable VSBtnEventInfo from vsbtnEventPool, tag it with a device and an action, and add it to
 * eventQueue. The single EventThread takes the events in order, calls the matching native method
 * or opens a file chooser, then pushes the object back. The public NF* methods and dbgVMPrint take
 * values from their caller to enable controls from a bit-packed flag, track plug state, append
 * status lines and route log text.
 */
package tw.com.evvelio.vstorage;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.bean.PlatformInfo;
import tw.com.evvelio.ikvm.KVMParam;
import tw.com.evvelio.ikvm.ui.Viewer;
import tw.com.evvelio.util.Log;
import tw.com.evvelio.vstorage.bean.VSBtnEventInfo;

public class VirtualStorage extends JFrame {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds this frame for listeners and inner classes, where a bare this would mean the inner
	 * object. The constructor sets it after initialize(), and the handlers read it only when they
	 * run.
	 */
	private VirtualStorage pthis = null;
	/**
	 * Set by SetVSInfo. SetLangIdxToVM reads the language index and the status tables from it, so
	 * it must be set before NFGetMsgID can run.
	 */
	private InfoRepository infoRepository = null;
	private String id = null;
	private String password  = null;
	private String ipaddr = null;
	/**
	 * Appended to the window title and returned by the static GetVSVersion. Both version fields
	 * are static, so all instances share them, and NFFillVMVersion overwrites the second.
	 */
	private static String vm_java_version = "2.5.14 r1" ;
	private static String vm_lib_version  = "2.5.14 r1" ;
	private int port    = 0 ;
	/**
	 * Starts as the virtual USB security type. The constructor raises it from 1 to 2 when the KVM
	 * connection type is 2, and SetVSParameters passes it to JASetUNamePwdIPPort.
	 */
	private int sectype = 0;
	/*用來儲存控件上每次點擊的事件內容。*/
	private LinkedBlockingDeque<VSBtnEventInfo> vsbtnEventPool;
	/**
	 * A bounded, non-fair ArrayBlockingQueue of EVENT_CAPACITY slots. Listeners use add(), which
	 * throws IllegalStateException when the queue is full instead of waiting. EventThread is its
	 * only consumer.
	 */
	private BlockingQueue<Object> eventQueue;
	private PlatformInfo platformInfo;
	/**
	 * Chooses which tabs SetVSParameters removes and which branch changeUILanguage takes: 87, 88
	 * and 96 form one group, 89 and 97 the other.
	 */
	private int platformVer;
	private Viewer parent;
	/**
	 * The last language index loaded into VMStatusString. It starts at 0xFF, so the first
	 * SetLangIdxToVM call loads a table for any index other than 255.
	 */
	private int org_lang_idx = 0xFF;
	int companyId;
	int boardId;

	/**
	 * The queue capacity. The pool holds only 100 event objects, so at most 100 events can be in
	 * flight even though the queue has room for 200.
	 */
	static final private int EVENT_CAPACITY = 200;
	/**
	 * Device numbers are 1-based in events, pluggedIn_dev uses dev-1, and the natives also get
	 * dev-1. UPLOAD has no combo, so EventThread drops its events.
	 */
	static final private int DEVICE1 = 1;
	static final private int DEVICE2 = 2;
	static final private int DEVICE3 = 3;
	static final private int UPLOAD = 4;
	/**
	 * Action codes stored as the button index of a VSBtnEventInfo. EventThread switches on them,
	 * and the upload-only codes UPLOADIMG and PLUGOUTIMG fall into its default branch.
	 */
	static final private int REFRESH = 0x01;
	static final private int PLUGIN = 0x02;
	static final private int PLUGOUT = 0x03;
	static final private int OPIMGFILE = 0x04;
	static final private int UPLOADIMG = 0x05;
	static final private int PLUGOUTIMG = 0x06;
	static final private int CB_SELECT = 0x07;
	/*來自VM的Device Object*/
	static final private int GUI_OBJ_DEV1 = 0x0;
	/**
	 * The values of the top three bits (mask 0xe0000000) that select the device in
	 * NFChangeGUIObject and NFGetMsgID flags. For example, 0x40000000 means device 3, and all
	 * three bits clear means device 1.
	 */
	static final private int GUI_OBJ_DEV2 = 0x20000000;
	static final private int GUI_OBJ_DEV3 = 0x40000000;
	/*來自VM的GUI Object*/
	static final private int GUI_OBJ_PLUGIN              = 0x00000001;
	/**
	 * Single-bit enable flags that NFChangeGUIObject tests in the low bits of its flag. Each bit
	 * is checked independently, so any combination can arrive in one call.
	 */
	static final private int GUI_OBJ_PLUGOUT             = 0x00000002;
	static final private int GUI_OBJ_REFRESH             = 0x00000004;
	static final private int GUI_OBJ_OPEN_DEV_FILE_MF_EN = 0x00000200;
	static final private int GUI_OBJ_OK		    		= 0x00000008;
	static final private int GUI_OBJ_CB                  = 0x00000010;
	static final private int GUI_OBJ_FILE_PATH_FIELD     = 0x00000020;
	static final private int GUI_OBJ_OPEN_DEV_FILE       = 0x00000040;
	static final private int GUI_OBJ_SET_CB_IDX          = 0x00000080;
	static final private int GUI_OBJ_DEV_NAME            = 0x00000100;
	/**
	 * Covers bits 23 to 28. After a shift right by 23 this gives a combo index from 0 to 63.
	 * MAX_CB_IDX is a separate value: the length of the arrays handed to RefreshDevCBContents.
	 */
	static final private int MASK_CB_IDX                 = 0x1f800000;
	static final private int MAX_CB_IDX                  = 512;

	/**
	 * The window, in milliseconds, within which getDiffCtm treats a repeated plug-in or plug-out
	 * click on the same device as the same action.
	 */
	static final private int CTM_2_SECONDS = 2000;

	static final private String newline = "\n";

	private JPanel jvsuiContentPane = null;
	private JTabbedPane jAllDevTPane = null;
	private JPanel jDevHealthPanel = null;
	private JScrollPane	jMsgScreenScrollPane = null;
	private JTextArea jMsgScreenTextArea = null;
	/**
	 * Default English captions, set on the buttons when they are built. reloadText later replaces
	 * the button texts and the three device names from a resource bundle.
	 */
	private String s_gui_mt = "Plug In" ;
	private String s_gui_unmt = "Unplug" ;
	private String s_gui_refresh = "Refresh" ;
	private String s_gui_ok = "OK" ;
	private String s_gui_name_dev1 = "Device 1" ;
	private String s_gui_name_dev2 = "Device 2" ;
	private String s_gui_name_dev3 = "Device 3" ;
	/**
	 * Set to 1 or 0 by NFChangeGUIObject from bit 0x200 for whichever device the flag names, but
	 * stored once rather than per device. The next OPIMGFILE event for any device reads it.
	 */
	private int MountFolder_en = 0 ;
	 
	/**
	 * 1 when a CB_SELECT event came from a tab change, 0 when it came from a combo. EventThread
	 * reads the field when it handles the event and passes it to ChangeCBSelect.
	 */
	private int sw_dev = 0 ;
	/**
	 * Plug state per device, indexed by device-1. NFChangeGUIObject sets it from the button-enable
	 * pattern, and EventThread skips CB_SELECT for a device marked 1.
	 */
	private int[] pluggedIn_dev = {0, 0, 0};
	/**
	 * The previous call's time, device and action, which getDiffCtm uses to spot a repeated click.
	 */
	private long lOldCtm = 0;
	private int iOldDevIdx = 0;
	private int iOldActIdx = 0;
	private JButton jBtOpFileDev1 = null;
	private JButton jBtRefreshDev1 = null;
	private JButton jBtPlugInDev1 = null;
	private JButton jBtPlugOutDev1 = null;
	private JButton jBtOKDev1 = null;
	private JComboBox jCBDev1 = null;
	private JLabel jLabDevHealthHeaderDev1 = null;
	private JLabel jLabPicDev1 = null;
	private JLabel jLabLDTSelHeaderDev1 = null;
	private JLabel jLabFileHeaderDev1 = null;
	private JPanel jDevPanelDev1 = null;
	private JPanel jSetPanelDev1 = null;
	private JTextField jTFDev1 = null;

	/**
	 * Combo entries for device 1, filled by RefreshDevCBContents in the constructor and read up to
	 * the first null. changeUILanguage rebuilds the combo from this array, while a Refresh uses a
	 * fresh array and leaves this field unchanged.
	 */
	private String[] stringArray1 = null;
	
	private JButton jBtOpFileDev2 = null;
	private JButton jBtRefreshDev2 = null;
	private JButton jBtPlugInDev2 = null;
	private JButton jBtPlugOutDev2 = null;
	private JButton jBtOKDev2 = null;
	private JComboBox jCBDev2 = null;
	private JLabel jLabDevHealthHeaderDev2 = null;
	private JLabel jLabPicDev2 = null;
	private JLabel jLabLDTSelHeaderDev2 = null;
	private JLabel jLabFileHeaderDev2 = null;
	private JPanel jDevPanelDev2 = null;
	private JPanel jSetPanelDev2 = null;
	private JTextField jTFDev2 = null;

	private String[] stringArray2 = null;
	
	private JButton jBtOpFileDev3 = null;
	private JButton jBtRefreshDev3 = null;
	private JButton jBtPlugInDev3 = null;
	private JButton jBtPlugOutDev3 = null;
	private JButton jBtOKDev3 = null;
	private JComboBox jCBDev3 = null;
	private JLabel jLabDevHealthHeaderDev3 = null;
	private JLabel jLabPicDev3 = null;
	private JLabel jLabLDTSelHeaderDev3 = null;
	private JLabel jLabFileHeaderDev3 = null;
	private JPanel jDevPanelDev3 = null;
	private JPanel jSetPanelDev3 = null;
	private JTextField jTFDev3 = null;

	private String[] stringArray3 = null;

	private JButton jBtOpFileUpload = null;
	private JButton jBtIMAUpload = null;
	private JButton jBtPlugOutUpload = null;
	private JButton jBtOKUpload = null;
	private JLabel jLabFileHeaderUpload = null;
	private JPanel jUploadPanel = null;
	private JPanel jSetUploadPanel = null;
	private JTextField jTFUpload = null;
	/**
	 * Java threads that run the long-lived native Start* calls and the EventThread loop. The
	 * constructor starts all of them except GetDevHealthStatusThread, which has no field here.
	 */
	private Thread dev1thread, dev2thread, dev3thread, devstatusthread, eventThread, showmsgThread,ChangeGUIObjectThread,CheckDevExistThread;

	/**
	 * Status message table indexed by the low 29 bits of an NFGetMsgID value. SetLangIdxToVM
	 * replaces it whenever the language index changes.
	 */
	String[] VMStatusString;

	/**
	 * Native methods. Device indices passed to them are 0-based. RefreshDevCBContents gets a Java
	 * array that the caller reads back at once through updateComboBox, so entries are expected to
	 * be filled from index 0.
	 */
	public native void RefreshDevCBContents(int f_dev_idx, int pri_idx, String[] fillContents);
	public native void VUSPlugIn(int dev_idx, String imageName, int imgfolderIdx, String ldthd);
	public native void VUSPlugOut(int dev_idx, int idx);
	public native void ChangeCBSelect(int dev_idx, int idx, int sw_dev);
	public native void JThterminate(boolean en);
	public native void JASWInit(int platformVer, int companyid, int modelid);
	public native void JASetUNamePwdIPPort(String UserN, String Password, String ipaddr, int port, int sectype);
	/**
	 * Each Start* native runs in its own Java thread: once for the device, status and exist-check
	 * threads, and in an endless loop for the message, GUI-object and health threads.
	 */
	public native void StartDev1Thread();
	public native void StartDev2Thread();
	public native void StartDev3Thread();
	public native void StartDevStatusThread();
	public native void StartShowMsgThread();
	public native void StartChangeGUIObjectThread();
	public native void StartCheckDevExistThread();
	public native void StartGetDevHealthStatusThread();
	public native void ResetLANDisconnect();
	
	/**
	 * Replaces the static vm_lib_version, so the new string is seen by every instance.
	 */
	public void NFFillVMVersion(String VMVersion){
		vm_lib_version = VMVersion ;
	};

	/**
	 * Logs "VM Native: " followed by every argument except the first, each with a trailing space,
	 * at the level given by the digit at index 1 of args[0]. For example, a first argument "x4"
	 * logs through DLOG_WARNING. Digits 8 and 9 log nothing. A first string shorter than two
	 * characters, or without a digit there, makes the parse throw, and the catch logs that
	 * exception as an error instead of the message.
	 */
	public void dbgVMPrint(Object... args){
		String dbg_msg = "VM Native: ";
		String dbg_level = (String)args[0];
		int val = -1;
		for (Object dbg: args) {
			// This is a reference comparison, so an argument that is the very same String object
			// as args[0] is also left out, while an equal but separate string is kept.
			if(dbg != dbg_level)
				dbg_msg += dbg + " ";
		}

		// The second character of the first argument carries the debug level
		try {
			val = Integer.parseInt(dbg_level.substring(1, 2));
			switch (val) {
			case 0:
				Log.DLOG_EMERG(dbg_msg);
				break;
			case 1:
				Log.DLOG_ALERT(dbg_msg);
				break;
			case 2:
				Log.DLOG_CRIT(dbg_msg);
				break;
			case 3:
				Log.DLOG_ERR(dbg_msg);
				break;
			case 4:
				Log.DLOG_WARNING(dbg_msg);
				break;
			case 5:
				Log.DLOG_NOTICE(dbg_msg);
				break;
			case 6:
				Log.DLOG_INFO(dbg_msg);
				break;
			case 7:
				Log.DLOG_DEBUG(dbg_msg);
				break;
			}
		} catch (Exception e){
			Log.DLOG_ERR(e.toString());
		}

	};

	/**
	 * Only logs the count it receives and changes no state.
	 */
	public void NFGetVMCount(int go_count_idx){
		Log.DLOG_INFO ("VMCount="+ go_count_idx);
	};
	
	/**
	 * Decodes one packed flag for a device. The top three bits pick the device's controls, bits
	 * 0x01, 0x02, 0x04, 0x10 and 0x20 enable plug-in, plug-out, refresh, the combo and open-file,
	 * bit 0x80 asks for a combo index from bits 23 to 28, and bit 0x200 sets MountFolder_en. For
	 * example, 0x20000012 selects device 2, enables only the combo and plug-out, and marks device
	 * 2 as plugged in.
	 */
	public void NFChangeGUIObject(int flag){
		JButton jBtOpFileDev = null;
		JButton jBtPlugInDev = null;
		JButton jBtPlugOutDev = null;
		JButton jBtRefreshDev = null;
		JComboBox jCBDev = null;
		int device_idx = 0;
		boolean plugEn, plugOutEn, refrEn;

		// GUI_OBJ_DEV1 is 0, so a flag whose top three bits are all clear addresses device 1.
		if ((flag & 0xe0000000) == GUI_OBJ_DEV1)	{
			jBtOpFileDev = jBtOpFileDev1;
			jBtPlugInDev = jBtPlugInDev1;
			jBtPlugOutDev = jBtPlugOutDev1;
			jBtRefreshDev = jBtRefreshDev1;
			jCBDev = jCBDev1;
			device_idx = DEVICE1;
		} else if ((flag & 0xe0000000) == GUI_OBJ_DEV2) {

			jBtOpFileDev = jBtOpFileDev2;
			jBtPlugInDev = jBtPlugInDev2;
			jBtPlugOutDev = jBtPlugOutDev2;
			jBtRefreshDev = jBtRefreshDev2;
			jCBDev = jCBDev2;
			device_idx = DEVICE2;
		}
		else if ((flag & 0xe0000000) == GUI_OBJ_DEV3) {

			jBtOpFileDev = jBtOpFileDev3;
			jBtPlugInDev = jBtPlugInDev3;
			jBtPlugOutDev = jBtPlugOutDev3;
			jBtRefreshDev = jBtRefreshDev3;
			jCBDev = jCBDev3;
			device_idx = DEVICE3;
		}

		jBtOpFileDev.setEnabled(((flag  & GUI_OBJ_FILE_PATH_FIELD) == GUI_OBJ_FILE_PATH_FIELD));

		plugEn = (flag  & GUI_OBJ_PLUGIN) == GUI_OBJ_PLUGIN;
		jBtPlugInDev.setEnabled(plugEn);

		plugOutEn = (flag  & GUI_OBJ_PLUGOUT) == GUI_OBJ_PLUGOUT;
		jBtPlugOutDev.setEnabled(plugOutEn);

		refrEn = (flag  & GUI_OBJ_REFRESH) == GUI_OBJ_REFRESH;
		jBtRefreshDev.setEnabled(refrEn);

		jCBDev.setEnabled(((flag  & GUI_OBJ_CB) == GUI_OBJ_CB));

		// For example, flag bits 0x01800000 plus 0x80 select combo index 3. Without bit 0x80 the
		// index bits are ignored.
		if((flag  & GUI_OBJ_SET_CB_IDX) == GUI_OBJ_SET_CB_IDX)
			jCBDev.setSelectedIndex((flag & MASK_CB_IDX) >> 23);

		MountFolder_en = ((flag  & GUI_OBJ_OPEN_DEV_FILE_MF_EN) == GUI_OBJ_OPEN_DEV_FILE_MF_EN)? 1 : 0;

		// Only two exact patterns change the plug state: plug-out alone sets it to 1, and plug-in
		// with refresh but no plug-out sets it to 0. Any other mix keeps the previous value.
		if(device_idx != 0)
		{
			if(!plugEn && plugOutEn && !refrEn)
				pluggedIn_dev[device_idx - 1] = 1;
			else if(plugEn && !plugOutEn && refrEn)
				pluggedIn_dev[device_idx - 1] = 0;
		}
	};

	/**
	 * Splits msg_idx into a device (top three bits) and a status index (low 29 bits), then appends
	 * the localized device name and status text to the history area. For example, 0x40000005
	 * appends the device 3 name and VMStatusString[5]. Indices above 36 other than 55 append
	 * nothing, and only status 0 is logged.
	 */
	public void NFGetMsgID(int msg_idx){
		int vm_device_id = msg_idx & 0xe0000000 ;
		int vm_status_idx = msg_idx & 0x1FFFFFFF ;
		// Must run before VMStatusString is indexed, so the table exists and matches the current
		// language.
		SetLangIdxToVM();

		if(	vm_status_idx > 36 && vm_status_idx != 55){
			Log.DLOG_ERR ("vm_status_idx is out of range: "+ vm_status_idx) ;
			vm_status_idx = 0 ;
		}else{
			if(vm_device_id == GUI_OBJ_DEV1 ) {
				// Device values other than the three known ones append the status text with no
				// device prefix.
				jMsgScreenTextArea.append(s_gui_name_dev1 +" :");
			} else if(vm_device_id == GUI_OBJ_DEV2) {
				jMsgScreenTextArea.append(s_gui_name_dev2 +" :");
			} else if(vm_device_id == GUI_OBJ_DEV3) {
				jMsgScreenTextArea.append(s_gui_name_dev3 +" :");
			}

			jMsgScreenTextArea.append( VMStatusString[vm_status_idx] + newline );
			// Moves the caret back by the message length from the end of the text, close to the
			// newest line, so the scroll pane scrolls to show it.
			jMsgScreenTextArea.setCaretPosition(jMsgScreenTextArea.getText().length() - VMStatusString[vm_status_idx].length());
		}

		Log.DLOG_INFO("" + VMStatusString[vm_status_idx]);
	};

 	/**
 	 * 建構子
 	 * */
	public VirtualStorage(Viewer parent, InfoRepository repository) {
		// The steps must stay in this order: read settings, call SetVSInfo, then JASWInit.
		// initialize() builds every component that reloadText and the combo fills need. The pool
		// and queue must exist before the combos are filled, and credentials go to the native side
		// last, through SetVSParameters.
		super();
		this.parent = parent;
		platformInfo = repository.getPlatformInfo();
		id = repository.getUserInfo().getKVMSID();
		password = repository.getUserInfo().getPassword();
		ipaddr = repository.getConnInfo().getIp();
		platformVer = platformInfo.getPlatformVer();
		companyId = platformInfo.getCompanyId();
		boardId = platformInfo.getBoardId();
		port = repository.getVirtualUsbInfo().getPort();
		sectype = repository.getVirtualUsbInfo().getSecType();
		// Security type 1 on the virtual USB link becomes 2 when the KVM connection itself uses
		// type 2. Any other pair keeps the virtual USB value.
		if(sectype==1 && repository.getConnInfo().getKVMSecType()==2){
			sectype = 2;
		}
		// Sets infoRepository so SetLangIdxToVM has a source before any status message arrives.
		SetVSInfo(repository);
		
		System.out.println("platformVer =" + platformVer);
		System.out.println("companyId =" + companyId);
		System.out.println("boardId =" + boardId);
		System.out.println("sectype =" + sectype);
		JASWInit(platformVer, companyId, boardId);
		Log.DLOG_ALERT("JASWInit End !!!!!");
		//將除字樣加入Frame
		initialize();
		//本類別
		pthis  = this;
		//初始化消息，單一事件物件
		vsbtnEventPool  = new LinkedBlockingDeque<VSBtnEventInfo>();
		// Preallocated event objects. Handlers take the head out with pop(), and EventThread
		// pushes the object back to the front after handling it.
		for (int i = 0; i < 100; i++) {
			// Pops on an empty pool throw NoSuchElementException, so the 100 objects cap the
			// number of actions waiting at once.
			vsbtnEventPool.add(new VSBtnEventInfo());
		}
		//初始化 event Queue 並啟動處理執行緒
		eventQueue = new ArrayBlockingQueue<Object>(EVENT_CAPACITY, false);
		// EventThread has to be consuming before the combo fills below. Adding items to an empty
		// combo can select one and fire its ActionListener, which posts CB_SELECT events.
		eventThread = new Thread( new EventThread() );
		eventThread.start();
		showmsgThread = new Thread( new ShowMsgThread());
		showmsgThread.start();
		Log.DLOG_ALERT("EventThread, showmsgThread start !!");
		ChangeGUIObjectThread = new Thread( new C_GUIObjectThread());
		ChangeGUIObjectThread.start();
		CheckDevExistThread = new Thread( new C_DevExistThread());
		CheckDevExistThread.start();
		Log.DLOG_ALERT("ChangeGUIObjectThread.End and CheckDevExistThread.End !!");
		// Each array has MAX_CB_IDX slots. updateComboBox stops at the first null, so slots left
		// empty simply end the list.
		stringArray1 = new String[MAX_CB_IDX];
		stringArray2 = new String[MAX_CB_IDX];
		stringArray3 = new String[MAX_CB_IDX];

		// Initial fills use 0-based device numbers with pri_idx 1, while the Refresh path in
		// EventThread passes 0.
		RefreshDevCBContents(0, 1, stringArray1);
		updateComboBox(jCBDev1, stringArray1);

		RefreshDevCBContents(1, 1, stringArray2);
		updateComboBox(jCBDev2, stringArray2);

		RefreshDevCBContents(2, 1, stringArray3);
		updateComboBox(jCBDev3, stringArray3);
		Log.DLOG_ALERT("RefreshDevCBContents End !!");

		// Each device thread blocks in its native Start call and ends when that call returns.
		dev1thread = new Thread( new Dev1Thread() );
		dev1thread.start();
		dev2thread = new Thread( new Dev2Thread() );
		dev2thread.start();
		dev3thread = new Thread( new Dev3Thread() );
		dev3thread.start();
		devstatusthread = new Thread( new DevStatusThread() );
		devstatusthread.start();
		Log.DLOG_ALERT("device thread End !!");
		// Sends credentials to the native side and then trims the tabs, so this must run after the
		// tab pane exists.
		SetVSParameters();		
	}
	public void SetVSInfo(InfoRepository infoRepository) {
		this.infoRepository = infoRepository;
	}
	/**
	 * Platforms 87, 88 and 96 lose the upload tab, and 89 and 97 also lose device 3. Any other
	 * platformVer keeps all four tabs. Device tabs stay at indices 0 to 2 or 0 to 1, so the tab
	 * listener's index mapping still holds for them.
	 */
	public void SetVSParameters() {
		JASetUNamePwdIPPort(id, password, ipaddr, port, sectype);
		System.out.println("sectype =" + sectype);
		// Remove the tabs the platform does not support
		if(platformVer==87||platformVer==88||platformVer==96){
			jAllDevTPane.remove(getJUploadPanel());
		}else if(platformVer==89||platformVer==97){
			jAllDevTPane.remove(getJDevPanelDev3());
			jAllDevTPane.remove(getJUploadPanel());
		}

	}
	/**
	 * Static, so it can be read before any window exists. It returns the Java-side version, not
	 * vm_lib_version.
	 */
	public static String GetVSVersion() {
		return vm_java_version;
	}
	public void ShowVSUI() {
		pthis.setVisible(true);
	}
	/**
	 * Passes false to the native terminate call. No Java thread is stopped here.
	 */
	public void VS_Terminate() {
		JThterminate(false);
	}
	public void VSReset_LANDisconnect(){
		ResetLANDisconnect();
	}
	
	/**
	 * 說明: Virtual Media 的初始情況。
	 * */
	private void initialize() {
		// The window keeps a fixed 630x360 size because every child uses absolute bounds. Closing
		// only hides the frame, both through HIDE_ON_CLOSE and the windowClosing listener.
		this.setSize(630, 360);
		this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		this.setResizable(false);
		this.setContentPane(getJVSUIContentPane());
		changeTitle("Virtual Storage");
		this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                pthis.setVisible(false);
            }
		});
		// Must stay after setContentPane(getJVSUIContentPane()), because reloadText dereferences
		// labels, buttons and borders that the lazy getters create.
		reloadText();
	}

	private void changeTitle(String vsTitle) {
		// Every title change appends vm_java_version after a space.
		setTitle(vsTitle + " " + vm_java_version);
	}

	private JPanel getJVSUIContentPane() {
		// Built once with a null layout, so the tab pane and message pane appear only at the
		// bounds their getters set.
		if (jvsuiContentPane == null) {

			jvsuiContentPane = new JPanel();
			jvsuiContentPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			jvsuiContentPane.setLayout(null);
			jvsuiContentPane.add(getJAllDevTPane(), null);
			jvsuiContentPane.add(getJMsgScreenPanel(), null);

		}
		return jvsuiContentPane;
	}

	/**
	 * Tabs are added in a fixed order (device 1, 2, 3, upload). The change listener maps selected
	 * indices 0 to 2 to DEVICE1 to DEVICE3, and any other index to UPLOAD.
	 */
	public JTabbedPane getJAllDevTPane(){
		if(jAllDevTPane == null)
		{
			jAllDevTPane = new JTabbedPane();
			jAllDevTPane.setBounds(new Rectangle(10, 11, 602, 174));
			jAllDevTPane.addTab(s_gui_name_dev1, null, getJDevPanelDev1(), null);
			jAllDevTPane.addTab(s_gui_name_dev2, null, getJDevPanelDev2(), null);
			jAllDevTPane.addTab(s_gui_name_dev3, null, getJDevPanelDev3(), null);
			jAllDevTPane.addTab("Upload IMA", null, getJUploadPanel(), null);
			// Selecting device tab 0-2 posts CB_SELECT with sw_dev = 1. Any other tab, such as
			// upload, posts CB_SELECT for UPLOAD, which EventThread drops.
			jAllDevTPane.addChangeListener( new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent chgEvt) {
					// Each tab change uses a pooled object even for the upload tab. EventThread
					// drops that event but still returns the object to the pool.
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
				     System.out.println("Tab: " + jAllDevTPane.getSelectedIndex());
					switch(jAllDevTPane.getSelectedIndex()){
					case 0:
						vsbtnEvtInfo.set(DEVICE1, CB_SELECT);
						sw_dev = 1;
						break;
					case 1:
						vsbtnEvtInfo.set(DEVICE2, CB_SELECT);
						sw_dev = 1;
						break;
					case 2:
						vsbtnEvtInfo.set(DEVICE3, CB_SELECT);
						sw_dev = 1;
						break;
					default:
						System.out.println("Abnormal Tab index: " + jAllDevTPane.getSelectedIndex());
						vsbtnEvtInfo.set(UPLOAD, CB_SELECT);
				        break;
					}
					// Unlike the combo listeners, tab changes set sw_dev to 1 before posting
					// CB_SELECT.
					eventQueue.add(vsbtnEvtInfo);
				}

			});
		}
		return jAllDevTPane;
	}

	/**
	 * Builds a titled panel with a header label and an empty 18x20 icon label per device, at y
	 * positions 41, 64 and 86, so each icon sits beside its header.
	 */
	private JPanel getJDevHealthPanel(){
		if(jDevHealthPanel == null){
			jLabPicDev3 = new JLabel();
			jLabPicDev3.setBounds(new Rectangle(121, 86, 18, 20));
			jLabPicDev3.setText("");
			jLabPicDev2 = new JLabel();
			jLabPicDev2.setBounds(new Rectangle(121, 64, 18, 20));
			jLabPicDev2.setText("");
			jLabPicDev1 = new JLabel();
			jLabPicDev1.setBounds(new Rectangle(121, 41, 18, 20));
			jLabPicDev1.setText("");
			jLabDevHealthHeaderDev3 = new JLabel();
			jLabDevHealthHeaderDev3.setText("Device 3 Health");
			jLabDevHealthHeaderDev3.setBounds(new Rectangle(20, 84, 100, 18));
			jLabDevHealthHeaderDev2 = new JLabel();
			jLabDevHealthHeaderDev2.setText("Device 2 Health");
			jLabDevHealthHeaderDev2.setBounds(new Rectangle(20, 63, 100, 18));
			jLabDevHealthHeaderDev1 = new JLabel();
			jLabDevHealthHeaderDev1.setText("Device 1 Health");
			jLabDevHealthHeaderDev1.setBounds(new Rectangle(20, 44, 100, 18));
			jDevHealthPanel = new JPanel();
			jDevHealthPanel.setLayout(null);
			jDevHealthPanel.setBounds(new Rectangle(10, 189, 177, 132));
			jDevHealthPanel.setBorder(BorderFactory.createTitledBorder(null, "Device Health", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			jDevHealthPanel.add(jLabDevHealthHeaderDev1, null);
			jDevHealthPanel.add(jLabDevHealthHeaderDev2, null);
			jDevHealthPanel.add(jLabDevHealthHeaderDev3, null);
			jDevHealthPanel.add(jLabPicDev1, null);
			jDevHealthPanel.add(jLabPicDev2, null);
			jDevHealthPanel.add(jLabPicDev3, null);
		}
		return jDevHealthPanel;
	}

	/**
	 * Both scroll bars are always shown. The titled border set here is replaced by reloadText and,
	 * on some platforms, by changeUILanguage.
	 */
	public JScrollPane getJMsgScreenPanel(){
		if(jMsgScreenScrollPane == null){
			jMsgScreenScrollPane = new JScrollPane();
			jMsgScreenScrollPane.setBounds(new Rectangle(194, 190, 420, 131));
			jMsgScreenScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			jMsgScreenScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			jMsgScreenScrollPane.setBorder(BorderFactory.createTitledBorder(null, "Connection Status History", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			jMsgScreenScrollPane.setViewportView(getMsgScreenJTextArea());
		}
		return jMsgScreenScrollPane;
	}

	/**
	 * Read-only, so only NFGetMsgID adds text through append().
	 */
	private JTextArea getMsgScreenJTextArea(){
		if(jMsgScreenTextArea == null)
		{
			jMsgScreenTextArea = new JTextArea();
			jMsgScreenTextArea.setEditable(false);
		}
		return jMsgScreenTextArea;
	}

	/**
	 * Loads one fixed bundle and applies its strings to the first three tabs, panel borders,
	 * labels and buttons. It also replaces the three device names that NFGetMsgID uses as message
	 * prefixes. It runs inside initialize(), before SetVSParameters removes any tab, so indices 0
	 * to 2 still exist.
	 */
	public void reloadText() {
		ResourceBundle bundle = ResourceBundle.getBundle("tw.com.evvelio.ikvm.impl.huawei.bundle.VirtualMediaFrameStrings");
		changeTitle(bundle.getString("title"));

		((TitledBorder)jSetPanelDev1.getBorder()).setTitle(bundle.getString("panel.dev1"));
		((TitledBorder)jSetPanelDev2.getBorder()).setTitle(bundle.getString("panel.dev2"));
		((TitledBorder)jSetPanelDev3.getBorder()).setTitle(bundle.getString("panel.dev3"));
		jMsgScreenScrollPane.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("panel.history")
				, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)
				, new Color(51, 51, 51)));

		jLabLDTSelHeaderDev1.setText(bundle.getString("label.devType"));
		jLabLDTSelHeaderDev2.setText(bundle.getString("label.devType"));
		jLabLDTSelHeaderDev3.setText(bundle.getString("label.devType"));
		jLabFileHeaderDev1.setText(bundle.getString("label.filePath"));
		jLabFileHeaderDev2.setText(bundle.getString("label.filePath"));
		jLabFileHeaderDev3.setText(bundle.getString("label.filePath"));

		jBtPlugInDev1.setText(bundle.getString("button.plugin"));
		jBtPlugInDev2.setText(bundle.getString("button.plugin"));
		jBtPlugInDev3.setText(bundle.getString("button.plugin"));
		jBtPlugOutDev1.setText(bundle.getString("button.plugout"));
		jBtPlugOutDev2.setText(bundle.getString("button.plugout"));
		jBtPlugOutDev3.setText(bundle.getString("button.plugout"));
		jBtOpFileDev1.setText(bundle.getString("button.openImage"));
		jBtOpFileDev2.setText(bundle.getString("button.openImage"));
		jBtOpFileDev3.setText(bundle.getString("button.openImage"));
		jBtRefreshDev1.setText(bundle.getString("button.refresh"));
		jBtRefreshDev2.setText(bundle.getString("button.refresh"));
		jBtRefreshDev3.setText(bundle.getString("button.refresh"));
		jBtOKDev1.setText(bundle.getString("button.ok"));
		jBtOKDev2.setText(bundle.getString("button.ok"));
		jBtOKDev3.setText(bundle.getString("button.ok"));

		jAllDevTPane.setTitleAt(0, bundle.getString("tab.dev1"));
		jAllDevTPane.setTitleAt(1, bundle.getString("tab.dev2"));
		jAllDevTPane.setTitleAt(2, bundle.getString("tab.dev3"));
		s_gui_name_dev1 = bundle.getString("tab.dev1");
		s_gui_name_dev2 = bundle.getString("tab.dev2");
		s_gui_name_dev3 = bundle.getString("tab.dev3");
	}

	/**
	 * Applies the replacements in order, each one to the result of the one before. If a translated
	 * text contains a later key such as "Folder", that part is replaced again. Because the combo
	 * shows the result, EventThread's comparison with "ISO File" only matches when that
	 * translation leaves the text unchanged.
	 */
	private String convertToMultilanguage(String operand) {
		ResourceBundle bundle = ResourceBundle.getBundle(KVMParam.RES_LANGUAGE);
		String outcome = operand.replace("No Select", bundle.getString("vm.noSelect"));
		outcome = outcome.replace("ISO File", bundle.getString("vm.isoFile"));
		outcome = outcome.replace("IMA/IMG File", bundle.getString("vm.imaImgFile"));
		outcome = outcome.replace("Upload IMA", bundle.getString("vm.uploadIma"));
		outcome = outcome.replace("Web ISO", bundle.getString("vm.webIso"));
		outcome = outcome.replace("Folder", bundle.getString("vm.folder"));
		outcome = outcome.replace("HD Image", bundle.getString("vm.hdImage"));
		outcome = outcome.replace("HDD", bundle.getString("vm.hdd"));
		outcome = outcome.replace("Flash", bundle.getString("vm.flash"));
		outcome = outcome.replace("CDROM", bundle.getString("vm.cdrom"));
		return outcome;
	}

	/**
	 * Clears the combo and adds translated entries until the first null. An array with null at
	 * index 0 leaves the combo empty. Adding items can fire the combo's ActionListener and post
	 * CB_SELECT events.
	 */
	private void updateComboBox(JComboBox jtfDev, String[] stringArray) {
		jtfDev.removeAllItems();
		for(String item : stringArray) {
			if(item == null) break;
			jtfDev.addItem(convertToMultilanguage(item));
		}
	}

	/**
	 * Reads KVMParam.RES_LANGUAGE and retitles only the device tabs that the platform keeps.
	 * addTab on a panel already in the pane moves it to the end under the new title, so re-adding
	 * in device order keeps the order. Combos are rebuilt from the construction-time arrays, not
	 * from later refreshes. Platforms outside both groups only get a new window title.
	 */
	public void changeUILanguage(){
		ResourceBundle bundle = ResourceBundle.getBundle(KVMParam.RES_LANGUAGE);
		if(platformVer==89||platformVer==97){
			jSetPanelDev1.setBorder(BorderFactory.createTitledBorder(null,
					bundle.getString("vm.settingsDevice1"),TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog",
							java.awt.Font.BOLD, 12), new java.awt.Color(51,51,51)));
			jSetPanelDev2.setBorder(BorderFactory.createTitledBorder(null,
					bundle.getString("vm.settingsDevice2"),TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog",
							java.awt.Font.BOLD, 12), new java.awt.Color(51,51,51)));
			jMsgScreenScrollPane.setBorder(BorderFactory.createTitledBorder(null,
					bundle.getString("vm.connectionHistory"),TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog",
							java.awt.Font.BOLD, 12), new java.awt.Color(51,51,51)));

			jLabLDTSelHeaderDev1.setText(bundle.getString("vm.logicalDriveType"));
			jLabLDTSelHeaderDev2.setText(bundle.getString("vm.logicalDriveType"));
			jLabFileHeaderDev1.setText(bundle.getString("vm.imagePath"));
			jLabFileHeaderDev2.setText(bundle.getString("vm.imagePath"));

			jBtPlugInDev1.setText(bundle.getString("vm.plugIn"));
			jBtPlugInDev2.setText(bundle.getString("vm.plugIn"));
			jBtPlugOutDev1.setText(bundle.getString("vm.plugOut"));
			jBtPlugOutDev2.setText(bundle.getString("vm.plugOut"));
			jBtOpFileDev1.setText(bundle.getString("vm.openImage"));
			jBtOpFileDev2.setText(bundle.getString("vm.openImage"));
			jBtRefreshDev1.setText(bundle.getString("vm.refresh"));
			jBtRefreshDev2.setText(bundle.getString("vm.refresh"));
			jBtOKDev1.setText(bundle.getString("ui.ok"));
			jBtOKDev2.setText(bundle.getString("ui.ok"));
			jAllDevTPane.addTab(bundle.getString("vm.USBFloppyFlash"), null, getJDevPanelDev1(), null);
			jAllDevTPane.addTab(bundle.getString("vm.CDROM&ISO"), null, getJDevPanelDev2(), null);
			s_gui_name_dev1 = bundle.getString("vm.USBFloppyFlash");
			s_gui_name_dev2 = bundle.getString("vm.CDROM&ISO");


			updateComboBox(jCBDev1, stringArray1);
			updateComboBox(jCBDev2, stringArray2);
		}else if(platformVer==87||platformVer==88||platformVer==96){
			jSetPanelDev1.setBorder(BorderFactory.createTitledBorder(null,
					bundle.getString("vm.settingsDevice1"),TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog",
							java.awt.Font.BOLD, 12), new java.awt.Color(51,51,51)));
			jSetPanelDev2.setBorder(BorderFactory.createTitledBorder(null,
					bundle.getString("vm.settingsDevice2"),TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog",
							java.awt.Font.BOLD, 12), new java.awt.Color(51,51,51)));
			jSetPanelDev3.setBorder(BorderFactory.createTitledBorder(null,
					bundle.getString("vm.settingsDevice3"),TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog",
							java.awt.Font.BOLD, 12), new java.awt.Color(51,51,51)));
			jMsgScreenScrollPane.setBorder(BorderFactory.createTitledBorder(null,
					bundle.getString("vm.connectionHistory"),TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog",
							java.awt.Font.BOLD, 12), new java.awt.Color(51,51,51)));

			jLabLDTSelHeaderDev1.setText(bundle.getString("vm.logicalDriveType"));
			jLabLDTSelHeaderDev2.setText(bundle.getString("vm.logicalDriveType"));
			jLabLDTSelHeaderDev3.setText(bundle.getString("vm.logicalDriveType"));
			jLabFileHeaderDev1.setText(bundle.getString("vm.imagePath"));
			jLabFileHeaderDev2.setText(bundle.getString("vm.imagePath"));
			jLabFileHeaderDev3.setText(bundle.getString("vm.imagePath"));

			jBtPlugInDev1.setText(bundle.getString("vm.plugIn"));
			jBtPlugInDev2.setText(bundle.getString("vm.plugIn"));
			jBtPlugInDev3.setText(bundle.getString("vm.plugIn"));
			jBtPlugOutDev1.setText(bundle.getString("vm.plugOut"));
			jBtPlugOutDev2.setText(bundle.getString("vm.plugOut"));
			jBtPlugOutDev3.setText(bundle.getString("vm.plugOut"));
			jBtOpFileDev1.setText(bundle.getString("vm.openImage"));
			jBtOpFileDev2.setText(bundle.getString("vm.openImage"));
			jBtOpFileDev3.setText(bundle.getString("vm.openImage"));
			jBtRefreshDev1.setText(bundle.getString("vm.refresh"));
			jBtRefreshDev2.setText(bundle.getString("vm.refresh"));
			jBtRefreshDev3.setText(bundle.getString("vm.refresh"));
			jBtOKDev1.setText(bundle.getString("ui.ok"));
			jBtOKDev2.setText(bundle.getString("ui.ok"));
			jBtOKDev3.setText(bundle.getString("ui.ok"));
			jAllDevTPane.addTab(bundle.getString("vm.device1"), null, getJDevPanelDev1(), null);
			jAllDevTPane.addTab(bundle.getString("vm.device2"), null, getJDevPanelDev2(), null);
			jAllDevTPane.addTab(bundle.getString("vm.device3"), null, getJDevPanelDev3(), null);
			s_gui_name_dev1 = bundle.getString("vm.device1");
			s_gui_name_dev2 = bundle.getString("vm.device2");
			s_gui_name_dev3 = bundle.getString("vm.device3");

			updateComboBox(jCBDev1, stringArray1);
			updateComboBox(jCBDev2, stringArray2);
			updateComboBox(jCBDev3, stringArray3);
		}
		
		setTitle(bundle.getString("vm.virtualStorage") + " " + vm_java_version);
	}
	/**
	 * Reloads the table only when the language index changes. Index 0 or 7 loads the table for
	 * that index, and any other index loads the repository's default table.
	 */
	public void SetLangIdxToVM(){
		int lang_idx = infoRepository.getLangIdx();

		if(org_lang_idx != lang_idx) {
			org_lang_idx = lang_idx;
			if(lang_idx == 0 || lang_idx == 7)
				VMStatusString = infoRepository.getVMStatusString(lang_idx);
			else
				VMStatusString = infoRepository.getVMStatusString();
		}
	}

	/**
	 * Device 1 tab: a settings panel on top, with refresh, plug-in, plug-out and OK buttons in a
	 * row below it.
	 */
	private JPanel getJDevPanelDev1() {
		if (jDevPanelDev1 == null) {
			jDevPanelDev1 = new JPanel();
			jDevPanelDev1.setLayout(null);
			jDevPanelDev1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			jDevPanelDev1.add(getJSetPanelDev1(), null);
			jDevPanelDev1.add(getJBTRefreshDev1(), null);
			jDevPanelDev1.add(getJBTPlugInDev1(), null);
			jDevPanelDev1.add(getJBTPlugOutDev1(), null);
			jDevPanelDev1.add(getJBTOKDev1(), null);
		}
		return jDevPanelDev1;
	}

	/**
	 * The two header labels are created only here, so reloadText and changeUILanguage depend on
	 * this getter having run.
	 */
	private JPanel getJSetPanelDev1() {
		if (jSetPanelDev1 == null) {
			jLabFileHeaderDev1 = new JLabel();
			jLabFileHeaderDev1.setText("Image Filename and Full Path");
			jLabFileHeaderDev1.setBounds(new Rectangle(216, 27, 228, 18));
			jLabLDTSelHeaderDev1 = new JLabel();
			jLabLDTSelHeaderDev1.setText("Logical Drive Type");
			jLabLDTSelHeaderDev1.setBounds(new Rectangle(17, 27, 168, 18));
			jSetPanelDev1 = new JPanel();
			jSetPanelDev1.setLayout(null);
			jSetPanelDev1.setBounds(new Rectangle(9, 7, 578, 92));
			jSetPanelDev1.setBorder(BorderFactory.createTitledBorder(null, "Setting for Device 1", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			jSetPanelDev1.add(jLabLDTSelHeaderDev1, null);
			jSetPanelDev1.add(jLabFileHeaderDev1, null);
			jSetPanelDev1.add(getJCBDev1(), null);

			jSetPanelDev1.add(getJTFDev1(), null);
			jSetPanelDev1.add(getJBtOpFileDev1(), null);
		}
		return jSetPanelDev1;
	}

	private JComboBox getJCBDev1() {
		if (jCBDev1 == null) {
			jCBDev1 = new JComboBox();
			jCBDev1.setBounds(new Rectangle(17, 49, 140, 23));
			jCBDev1.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Every combo action posts CB_SELECT with sw_dev 0, including actions fired by
					// updateComboBox and NFChangeGUIObject.
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE1, CB_SELECT);
					sw_dev = 0;
					eventQueue.add(vsbtnEvtInfo);
				}
			});
		}
		return jCBDev1;
	}

	/**
	 * Disabled and read-only. Its text is set only by EventThread after a file choice, and PLUGIN
	 * sends that text to VUSPlugIn.
	 */
	private JTextField getJTFDev1() {
		if (jTFDev1 == null) {
			jTFDev1 = new JTextField();
			jTFDev1.setBounds(new Rectangle(182, 49, 268, 23));
			jTFDev1.setEnabled(false);
			jTFDev1.setEditable(false);
		}
		return jTFDev1;
	}

	/**
	 * Starts disabled. Only an NFChangeGUIObject flag with bit 0x20 for device 1 enables it.
	 */
	private JButton getJBtOpFileDev1() {
		if (jBtOpFileDev1 == null) {
			jBtOpFileDev1 = new JButton();
			jBtOpFileDev1.setBounds(new Rectangle(461, 49, 102, 23));
			jBtOpFileDev1.setEnabled(false);
			jBtOpFileDev1.setText("Open Image");
			jBtOpFileDev1.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE1, OPIMGFILE);
					eventQueue.add(vsbtnEvtInfo);
				}
			});
		}
		return jBtOpFileDev1;
	}

	private JButton getJBTRefreshDev1() {
		if (jBtRefreshDev1 == null) {
			jBtRefreshDev1 = new JButton();
			jBtRefreshDev1.setBounds(new Rectangle(39, 106, 100, 24));
			jBtRefreshDev1.setText(s_gui_refresh);
			jBtRefreshDev1.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE1, REFRESH);
					eventQueue.add(vsbtnEvtInfo);
				}
			});
		}
		return jBtRefreshDev1;
	}
	// true: This is a continuous action. false: two different actions
	public boolean getDiffCtm(int dev_idx, int act_idx){
		long lNewCtm = System.currentTimeMillis();
		long lEftCtm = lOldCtm;

		if(iOldDevIdx != dev_idx || iOldActIdx != act_idx){
			lEftCtm = 0;
			iOldDevIdx = dev_idx;
			iOldActIdx = act_idx;
		}

		long lDiffCtm = lNewCtm - lEftCtm;
		lOldCtm = lNewCtm;

		Log.DLOG_NOTICE("dev:"+dev_idx+", act:"+act_idx+", getDiffCtm:"+ lDiffCtm);
		return (lDiffCtm < CTM_2_SECONDS);
	}

	private JButton getJBTPlugInDev1() {
		if (jBtPlugInDev1 == null) {
			jBtPlugInDev1 = new JButton();
			jBtPlugInDev1.setBounds(new Rectangle(178, 106, 100, 24));
			jBtPlugInDev1.setText(s_gui_mt);
			jBtPlugInDev1.addActionListener( new ActionListener() {
              public void actionPerformed(ActionEvent e) {
		// A repeat within two seconds is only logged. No pool object is taken and nothing is
		// queued.
		if(getDiffCtm(DEVICE1, PLUGIN)) {
			Log.DLOG_NOTICE("The action is processing");
		} else {
                VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
				vsbtnEvtInfo.set(DEVICE1, PLUGIN);
				eventQueue.add(vsbtnEvtInfo);
		}
              }
			});
		}
		return jBtPlugInDev1;
	}

	private JButton getJBTPlugOutDev1() {
		if (jBtPlugOutDev1 == null) {
			jBtPlugOutDev1 = new JButton();
			jBtPlugOutDev1.setBounds(new Rectangle(317, 106, 100, 24));
			// Starts disabled, so a device cannot be unplugged until an NFChangeGUIObject flag
			// sets bit 0x02.
			jBtPlugOutDev1.setEnabled(false);
			jBtPlugOutDev1.setText(s_gui_unmt);
			jBtPlugOutDev1.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
		if(getDiffCtm(DEVICE1, PLUGOUT)) {
			Log.DLOG_NOTICE("The action is processing");
		} else {	
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE1, PLUGOUT);
					eventQueue.add( vsbtnEvtInfo );
		} 					
				}
			});
		}
		return jBtPlugOutDev1;
	}

	private JButton getJBTOKDev1() {
		if (jBtOKDev1 == null) {
			jBtOKDev1 = new JButton();
			jBtOKDev1.setBounds(new Rectangle(456, 106, 100, 24));
			jBtOKDev1.setText(s_gui_ok);
			jBtOKDev1.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Four getParent calls climb from the tab pane through the content pane,
					// layered pane and root pane to this frame, so the whole window is hidden.
					jAllDevTPane.getParent().getParent().getParent().getParent().setVisible(false);
				}
			});
		}
		return jBtOKDev1;
	}

	/**
	 * Device 2 tab, built like device 1. Its listeners post DEVICE2, which EventThread maps to
	 * index 1 for the native calls.
	 */
	private JPanel getJDevPanelDev2() {
		if (jDevPanelDev2 == null) {
			jDevPanelDev2 = new JPanel();
			jDevPanelDev2.setLayout(null);
			jDevPanelDev2.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			jDevPanelDev2.add(getJSetPanelDev2(), null);
			jDevPanelDev2.add(getJBTRefreshDev2(), null);
			jDevPanelDev2.add(getJBTPlugInDev2(), null);
			jDevPanelDev2.add(getJBTPlugOutDev2(), null);
			jDevPanelDev2.add(getJBTOKDev2(), null);
		}
		return jDevPanelDev2;
	}

	/**
	 * Creates device 2's header labels, which reloadText and changeUILanguage later retitle.
	 */
	private JPanel getJSetPanelDev2() {
		if (jSetPanelDev2 == null) {
			jLabFileHeaderDev2 = new JLabel();
			jLabFileHeaderDev2.setBounds(new Rectangle(216, 27, 228, 18));
			jLabFileHeaderDev2.setText("Image Filename and Full Path");
			jLabLDTSelHeaderDev2 = new JLabel();
			jLabLDTSelHeaderDev2.setBounds(new Rectangle(17, 27, 168, 18));
			jLabLDTSelHeaderDev2.setText("Logical Drive Type");
			jSetPanelDev2 = new JPanel();
			jSetPanelDev2.setLayout(null);
			jSetPanelDev2.setBounds(new Rectangle(9, 7, 578, 92));
			jSetPanelDev2.setBorder(BorderFactory.createTitledBorder(null, "Setting for Device 2", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			jSetPanelDev2.add(jLabLDTSelHeaderDev2, null);
			jSetPanelDev2.add(jLabFileHeaderDev2, null);
			jSetPanelDev2.add(getJCBDev2(), null);
			jSetPanelDev2.add(getJTFDev2(), null);
			jSetPanelDev2.add(getJBtOpFileDev2(), null);
		}
		return jSetPanelDev2;
	}

	private JComboBox getJCBDev2() {
		if (jCBDev2 == null) {
			jCBDev2 = new JComboBox();
			jCBDev2.setBounds(new Rectangle(17, 49, 140, 23));
			jCBDev2.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Combo changes for device 2 post CB_SELECT with sw_dev 0.
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE2, CB_SELECT);
					sw_dev = 0;
					eventQueue.add( vsbtnEvtInfo );
				}
			});
		}
		return jCBDev2;
	}

	/**
	 * Read-only and disabled. EventThread fills it after a file choice.
	 */
	private JTextField getJTFDev2() {
		if (jTFDev2 == null) {
			jTFDev2 = new JTextField();
			jTFDev2.setBounds(new Rectangle(182, 49, 268, 23));
			jTFDev2.setEditable(false);
			jTFDev2.setEnabled(false);
		}
		return jTFDev2;
	}

	private JButton getJBtOpFileDev2() {
		if (jBtOpFileDev2 == null) {
			jBtOpFileDev2 = new JButton();
			jBtOpFileDev2.setBounds(new Rectangle(461, 49, 102, 23));
			jBtOpFileDev2.setText("Open Image");
			// Disabled until NFChangeGUIObject sets bit 0x20 for device 2.
			jBtOpFileDev2.setEnabled(false);
			jBtOpFileDev2.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE2, OPIMGFILE);
					eventQueue.add( vsbtnEvtInfo );
				}
			});
		}
		return jBtOpFileDev2;
	}

	private JButton getJBTRefreshDev2() {
		if (jBtRefreshDev2 == null) {
			jBtRefreshDev2 = new JButton();
			jBtRefreshDev2.setBounds(new Rectangle(39, 106, 100, 24));
			jBtRefreshDev2.setText(s_gui_refresh);
			jBtRefreshDev2.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE2, REFRESH);
					eventQueue.add( vsbtnEvtInfo );
				}
			});
		}
		return jBtRefreshDev2;
	}

	private JButton getJBTPlugInDev2() {
		if (jBtPlugInDev2 == null) {
			jBtPlugInDev2 = new JButton();
			jBtPlugInDev2.setBounds(new Rectangle(178, 106, 100, 24));
			jBtPlugInDev2.setText(s_gui_mt);
			jBtPlugInDev2.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
		// Repeats within CTM_2_SECONDS of the last identical action are dropped. The check shares
		// one timestamp with every other device and action.
		if(getDiffCtm(DEVICE2, PLUGIN)) {
			Log.DLOG_NOTICE("The action is processing");
		} else {				
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE2, PLUGIN);
					eventQueue.add( vsbtnEvtInfo );
		}                
				}
			});
		}
		return jBtPlugInDev2;
	}

	private JButton getJBTPlugOutDev2() {
		if (jBtPlugOutDev2 == null) {
			jBtPlugOutDev2 = new JButton();
			jBtPlugOutDev2.setBounds(new Rectangle(317, 106, 100, 24));
			jBtPlugOutDev2.setText(s_gui_unmt);
			// Enabled only through NFChangeGUIObject bit 0x02 with device 2 in the top bits.
			jBtPlugOutDev2.setEnabled(false);
			jBtPlugOutDev2.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
		if(getDiffCtm(DEVICE2, PLUGOUT)) {
			Log.DLOG_NOTICE("The action is processing");
		} else {	
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE2, PLUGOUT);
					eventQueue.add( vsbtnEvtInfo );
		}                
				}
			});
		}
		return jBtPlugOutDev2;
	}

	private JButton getJBTOKDev2() {
		if (jBtOKDev2 == null) {
			jBtOKDev2 = new JButton();
			jBtOKDev2.setBounds(new Rectangle(456, 106, 100, 24));
			jBtOKDev2.setText(s_gui_ok);
			jBtOKDev2.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Hides this frame by walking up to it from the tab pane, the same way as
					// device 1's OK button.
					jAllDevTPane.getParent().getParent().getParent().getParent().setVisible(false);
				}
			});
		}
		return jBtOKDev2;
	}

	/**
	 * Device 3 tab, built like device 1. SetVSParameters removes it for platforms 89 and 97.
	 */
	private JPanel getJDevPanelDev3() {
		if (jDevPanelDev3 == null) {
			jDevPanelDev3 = new JPanel();
			jDevPanelDev3.setLayout(null);
			jDevPanelDev3.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			jDevPanelDev3.add(getJSetPanelDev3(), null);
			jDevPanelDev3.add(getJBTRefreshDev3(), null);
			jDevPanelDev3.add(getJBTPlugInDev3(), null);
			jDevPanelDev3.add(getJBTPlugOutDev3(), null);
			jDevPanelDev3.add(getJBTOKDev3(), null);
		}
		return jDevPanelDev3;
	}

	/**
	 * Creates device 3's header labels, which reloadText retitles. changeUILanguage retitles them
	 * only for the 87/88/96 group.
	 */
	private JPanel getJSetPanelDev3() {
		if (jSetPanelDev3 == null) {
			jLabFileHeaderDev3 = new JLabel();
			jLabFileHeaderDev3.setBounds(new Rectangle(216, 27, 228, 18));
			jLabFileHeaderDev3.setText("Image Filename and Full Path");
			jLabLDTSelHeaderDev3 = new JLabel();
			jLabLDTSelHeaderDev3.setBounds(new Rectangle(17, 27, 168, 18));
			jLabLDTSelHeaderDev3.setText("Logical Drive Type");
			jSetPanelDev3 = new JPanel();
			jSetPanelDev3.setLayout(null);
			jSetPanelDev3.setBounds(new Rectangle(9, 7, 578, 92));
			jSetPanelDev3.setBorder(BorderFactory.createTitledBorder(null, "Setting for Device 3", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			jSetPanelDev3.add(jLabLDTSelHeaderDev3, null);
			jSetPanelDev3.add(jLabFileHeaderDev3, null);
			jSetPanelDev3.add(getJCBDev3(), null);
			jSetPanelDev3.add(getJTFDev3(), null);
			jSetPanelDev3.add(getJBtOpFileDev3(), null);
		}
		return jSetPanelDev3;
	}

	private JComboBox getJCBDev3() {
		if (jCBDev3 == null) {
			jCBDev3 = new JComboBox();
			jCBDev3.setBounds(new Rectangle(17, 49, 140, 23));
			jCBDev3.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Posts CB_SELECT for device 3. EventThread skips it while pluggedIn_dev[2] is
					// 1.
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE3, CB_SELECT);
					sw_dev = 0;
					eventQueue.add( vsbtnEvtInfo );
				}
			});
		}
		return jCBDev3;
	}

	/**
	 * Read-only and disabled. EventThread writes the chosen path here.
	 */
	private JTextField getJTFDev3() {
		if (jTFDev3 == null) {
			jTFDev3 = new JTextField();
			jTFDev3.setBounds(new Rectangle(182, 49, 268, 23));
			jTFDev3.setEditable(false);
			jTFDev3.setEnabled(false);
		}
		return jTFDev3;
	}

	private JButton getJBtOpFileDev3() {
		if (jBtOpFileDev3 == null) {
			jBtOpFileDev3 = new JButton();
			jBtOpFileDev3.setBounds(new Rectangle(461, 49, 102, 23));
			jBtOpFileDev3.setText("Open Image");
			// Disabled until NFChangeGUIObject sets bit 0x20 with GUI_OBJ_DEV3 in the top bits.
			jBtOpFileDev3.setEnabled(false);
			jBtOpFileDev3.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE3, OPIMGFILE);
					eventQueue.add( vsbtnEvtInfo );
				}
			});
		}
		return jBtOpFileDev3;
	}

	private JButton getJBTRefreshDev3() {
		if (jBtRefreshDev3 == null) {
			jBtRefreshDev3 = new JButton();
			jBtRefreshDev3.setBounds(new Rectangle(39, 106, 100, 24));
			jBtRefreshDev3.setText(s_gui_refresh);
			jBtRefreshDev3.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE3, REFRESH);
					eventQueue.add( vsbtnEvtInfo );
				}
			});
		}
		return jBtRefreshDev3;
	}

	private JButton getJBTPlugInDev3() {
		if (jBtPlugInDev3 == null) {
			jBtPlugInDev3 = new JButton();
			jBtPlugInDev3.setBounds(new Rectangle(178, 106, 100, 24));
			jBtPlugInDev3.setText(s_gui_mt);
			jBtPlugInDev3.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
		// Uses the shared two-second repeat check with DEVICE3 and PLUGIN as the key.
		if(getDiffCtm(DEVICE3, PLUGIN)) {
			Log.DLOG_NOTICE("The action is processing");
		} else {
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE3, PLUGIN);
					eventQueue.add( vsbtnEvtInfo );
		}                
				}
			});
		}
		return jBtPlugInDev3;
	}

	private JButton getJBTPlugOutDev3() {
		if (jBtPlugOutDev3 == null) {
			jBtPlugOutDev3 = new JButton();
			jBtPlugOutDev3.setBounds(new Rectangle(317, 106, 100, 24));
			jBtPlugOutDev3.setText(s_gui_unmt);
			// Starts disabled, and plug-out for device 3 is filtered by getDiffCtm like the
			// others.
			jBtPlugOutDev3.setEnabled(false);
			jBtPlugOutDev3.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
		if(getDiffCtm(DEVICE3, PLUGOUT)) {
			Log.DLOG_NOTICE("The action is processing");
		} else {  	
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(DEVICE3, PLUGOUT);
					eventQueue.add( vsbtnEvtInfo );
		}                
				}
			});
		}
		return jBtPlugOutDev3;
	}

	private JButton getJBTOKDev3() {
		if (jBtOKDev3 == null) {
			jBtOKDev3 = new JButton();
			jBtOKDev3.setBounds(new Rectangle(456, 106, 100, 24));
			jBtOKDev3.setText(s_gui_ok);
			jBtOKDev3.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Hides this frame by walking up to it from the tab pane, the same way as the
					// other OK buttons.
					jAllDevTPane.getParent().getParent().getParent().getParent().setVisible(false);
				}
			});
		}
		return jBtOKDev3;
	}
	
	/**
	 * Upload tab with upload, plug-out and OK buttons but no refresh or plug-in. SetVSParameters
	 * removes it for platforms 87, 88, 89, 96 and 97.
	 */
	private JPanel getJUploadPanel() {
		if (jUploadPanel == null) {
			jUploadPanel = new JPanel();
			jUploadPanel.setLayout(null);
			jUploadPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			jUploadPanel.add(getJSetUploadPanel(), null);
			jUploadPanel.add(getJBTIMAUpload(), null);
			jUploadPanel.add(getJBTPlugOut() , null);
			jUploadPanel.add(getJBTOKUpload(), null);
		}
		return jUploadPanel;
	}
	
	private JPanel getJSetUploadPanel() {
		if (jSetUploadPanel == null) {
			jLabFileHeaderUpload = new JLabel();
			jLabFileHeaderUpload.setBounds(new Rectangle(19, 27, 228, 18));
			jLabFileHeaderUpload.setText("IMA Filepath");
			jSetUploadPanel = new JPanel();
			jSetUploadPanel.setLayout(null);
			jSetUploadPanel.setBounds(new Rectangle(9, 7, 578, 92));
			jSetUploadPanel.setBorder(BorderFactory.createTitledBorder(null, "Upload Image", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			jSetUploadPanel.add(jLabFileHeaderUpload, null);
			jSetUploadPanel.add(getJTFUpload(), null);
			jSetUploadPanel.add(getJBtOpFileUpload(), null);
		}
		return jSetUploadPanel;
	}
	/**
	 * Unlike the device path fields, this one is enabled and editable, and no handler in this
	 * class writes to it.
	 */
	private JTextField getJTFUpload() {
		if (jTFUpload == null) {
			jTFUpload = new JTextField();
			jTFUpload.setBounds(new Rectangle(17, 49, 268, 23));
			jTFUpload.setEditable(true);
			jTFUpload.setEnabled(true);
		}
		return jTFUpload;
	}	
	private JButton getJBtOpFileUpload() {
		if (jBtOpFileUpload == null) {
			jBtOpFileUpload = new JButton();
			jBtOpFileUpload.setBounds(new Rectangle(296, 49, 102, 23));
			jBtOpFileUpload.setText("Open Image");
			jBtOpFileUpload.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Posts an UPLOAD event. EventThread finds no combo for device 4, so it only
					// returns the object to the pool.
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(UPLOAD, OPIMGFILE);
					eventQueue.add(vsbtnEvtInfo);
				}
			});
		}
		return jBtOpFileUpload;
	}	
	 
	private JButton getJBTIMAUpload() {
		if (jBtIMAUpload == null) {
			jBtIMAUpload = new JButton();
			jBtIMAUpload.setBounds(new Rectangle(39, 106, 100, 24));
			jBtIMAUpload.setText("Upload");
			jBtIMAUpload.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent a) {
					// UPLOADIMG with UPLOAD is dropped by EventThread in the same way, since only
					// DEVICE1 to DEVICE3 are handled.
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(UPLOAD, UPLOADIMG);
					eventQueue.add(vsbtnEvtInfo);
				}
			});
		}
		return jBtIMAUpload;
	}
	
	private JButton getJBTPlugOut() {
		if (jBtPlugOutUpload == null) {
			jBtPlugOutUpload = new JButton();
			jBtPlugOutUpload.setBounds(new Rectangle(178, 106, 100, 24));
			jBtPlugOutUpload.setText(s_gui_unmt);
			// Starts disabled, and NFChangeGUIObject only addresses device buttons, so nothing in
			// this class enables it.
			jBtPlugOutUpload.setEnabled(false);
			jBtPlugOutUpload.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					VSBtnEventInfo vsbtnEvtInfo = vsbtnEventPool.pop();
					vsbtnEvtInfo.set(UPLOAD, PLUGOUTIMG);
					eventQueue.add(vsbtnEvtInfo);
				}
			});
		}
		return jBtPlugOutUpload;
	}	
	
	private JButton getJBTOKUpload() {
		if (jBtOKUpload == null) {
			jBtOKUpload = new JButton();
			jBtOKUpload.setBounds(new Rectangle(317, 106, 100, 24));
			jBtOKUpload.setText(s_gui_ok);
			jBtOKUpload.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Hides the frame directly through pthis, while the device OK buttons walk up
					// the parent chain to reach it.
					pthis.setVisible(false);
				}
			});
		}
		return jBtOKUpload;
	}

	/**
	 * The only consumer of eventQueue, so native calls and file dialogs run one at a time in
	 * posting order. Objects that are not VSBtnEventInfo are taken and dropped without any pool
	 * push. An interrupt while waiting prints the trace and ends the thread for good.
	 */
	private class EventThread implements Runnable
	{
		@Override
		public void run()
		{
			try {
				while(true){
					//撈取Event Queue中的元素
					Object event = eventQueue.take();
					
					if(event instanceof VSBtnEventInfo)
					{
						//轉型，VSBtnEventInfo才有get, set method.
						VSBtnEventInfo vsbtnEvtInfo = ( VSBtnEventInfo )( event );
						int dev_idx = vsbtnEvtInfo.getDevIdx();
						// Events use 1-based devices, and the natives and pluggedIn_dev use
						// 0-based ones.
						int native_dev_idx = dev_idx -1;
						JComboBox jCBDev = null;
						JTextField jtfDev = null;
						switch(dev_idx)
						{
						case DEVICE1:
							jCBDev = jCBDev1;
							jtfDev = jTFDev1;
							break;
						case DEVICE2:
							jCBDev = jCBDev2;
							jtfDev = jTFDev2;
							break;
						case DEVICE3:
							jCBDev = jCBDev3;
							jtfDev = jTFDev3;
							break;
						default:
							break;
						}

						
						// Upload events (UPLOAD) have no combo, so they are not handled here.
						if(jCBDev != null)
						{
							switch(vsbtnEvtInfo.getBtnIdx())
							{
							case REFRESH:
							{
								// Each refresh uses a fresh array, so entries from an earlier,
								// longer list cannot linger. The stringArrayN fields are not
								// updated here.
								String[] stringArray = new String[MAX_CB_IDX];
								RefreshDevCBContents(native_dev_idx, 0, stringArray);
								updateComboBox(jCBDev, stringArray);
								break;
							}
							case PLUGIN:
								// Sends the path text, the selected combo index and the displayed,
								// possibly translated, entry text.
								VUSPlugIn(native_dev_idx, jtfDev.getText(), jCBDev.getSelectedIndex(), (String)jCBDev.getSelectedItem());
								break;
							case PLUGOUT:
								VUSPlugOut(native_dev_idx, jCBDev.getSelectedIndex());
								break;
							case OPIMGFILE:
							{
								// The ISO File entry sets an ISO/IMG/IMA filter and allows
								// directories. MountFolder_en set to 1 then overrides this with
								// directories only. Cancel leaves path empty, so the field is
								// cleared.
								JFileChooser chooser = new JFileChooser();
								String path = "";
							
								System.out.println("OPIMGFILE MountFolder_en=" + MountFolder_en);
								
								if(jCBDev.getSelectedItem().equals("ISO File")){
								    FileNameExtensionFilter filter = new FileNameExtensionFilter("ISO/IMG/IMA", "iso", "img", "ima");
								    chooser.setFileFilter(filter);
									chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
								}

								if(MountFolder_en == 1)
									chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

								if (chooser.showOpenDialog(pthis) == JFileChooser.APPROVE_OPTION) {
									path = chooser.getSelectedFile().getPath();
								}

								jtfDev.setText(path);
								break;
							}
							case CB_SELECT:
								// Skipped while the device is marked plugged in, so changing the
								// combo then does not reach the native side.
								if(pluggedIn_dev[native_dev_idx] != 1)
									ChangeCBSelect(native_dev_idx, jCBDev.getSelectedIndex(), sw_dev);
								break;
							default:
								break;
							}

						}
						// push() puts the object back at the head of the pool, and the next pop()
						// takes it first.
						vsbtnEventPool.push( vsbtnEvtInfo );
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts itself from the constructor and then switches the label forever: the given icon for
	 * one second, then the placeholder for one second. A NullPointerException while setting the
	 * placeholder is swallowed.
	 */
	private class InnerThread extends Thread{
		JLabel jLabelPtr = null;
		String colorPic = null;
		InnerThread(String n, JLabel jLabel, String pic) {
			super(n);

			jLabelPtr = jLabel;
			colorPic = pic;
			start();
		}
		public void run() {
			while(true) {
				jLabelPtr.setIcon(new ImageIcon(getClass().getResource(colorPic)));
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try{
					jLabelPtr.setIcon(new ImageIcon(getClass().getResource("/res/nocolor.jpg")));
				}
				catch(NullPointerException e) {

				}
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Runs the native device 1 loop once. The thread ends when StartDev1Thread returns.
	 */
	private class Dev1Thread implements Runnable
	{
		@Override
		public void run() {
			StartDev1Thread() ;
		}
	}
	private class Dev2Thread implements Runnable
	{
		@Override
		public void run() {
			StartDev2Thread() ;
		}
	}
	private class Dev3Thread implements Runnable
	{
		@Override
		public void run() {
			StartDev3Thread() ;
		}
	}

	private class DevStatusThread implements Runnable
	{
		@Override
		public void run() {
			StartDevStatusThread() ;
		}
	}

	/**
	 * Calls the native method again each time it returns, so the thread never ends on its own.
	 */
	private class GetDevHealthStatusThread implements Runnable
	{
		@Override
		public void run() {
			while(true){
				StartGetDevHealthStatusThread();
			}
		}
	}

	/**
	 * Restarts the native message call each time it returns. It is started in the constructor
	 * before the combos are filled.
	 */
	private class ShowMsgThread implements Runnable
	{
		@Override
		public void run() {
			while(true){
				
				StartShowMsgThread();
			}
		}
	}
	/**
	 * Restarts the native GUI-object call each time it returns, for the life of the program.
	 */
	private class C_GUIObjectThread implements Runnable
	{
		@Override
		public void run() {
			while(true){
				StartChangeGUIObjectThread();
			}
		}
	}
	/**
	 * Runs the native existence check once, with no loop, so the thread ends when that call
	 * returns.
	 */
	private class C_DevExistThread implements Runnable
	{
		@Override
		public void run() {
				StartCheckDevExistThread();
		}
	}


}
