/*
 * Starts a remote KVM viewer session from a small login window. The static block sets JVM
 * properties, keeps a Mac awake while this process runs, and loads the native libraries before
 * RMConnection is first used. main shows the login frame. Pressing Enter or the login button runs
 * kvmLaunch, which rebuilds the arguments into the constructor's layout. The constructor fills the
 * shared Global.infoRepository and, when KVM security is requested, Global.sslSocketClient. Only
 * after that is run queued on the event thread, because run reads the repository to connect,
 * authenticate and open the Viewer.
 */
package tw.com.evvelio.ikvm;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import tw.com.evvelio.bean.ConnInfo;
import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.bean.KeymacrosInfo;
import tw.com.evvelio.bean.UserInfo;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.jni.RMConnection;
import tw.com.evvelio.ikvm.ui.Viewer;
import tw.com.evvelio.ikvm.util.Converter;
import tw.com.evvelio.ssl.SSLSocketClient;
import tw.com.evvelio.ssl.SSLSocketVirtualStorageClient;
import tw.com.evvelio.util.Const;
import tw.com.evvelio.util.Global;

@SuppressWarnings("restriction")
public class KVMMain implements Runnable 
{	
	static
	{
		// The architecture string picks the library suffix further down, so it is read before any
		// library is loaded.
		String OSARCH = System.getProperty("os.arch");
		System.setProperty("jsse.enableCBCProtection", "false");
		System.setProperty("sun.java2d.xrender", "false");
        
        if (System.getProperty("os.name").contains("Mac"))
        {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "KVMMain");
            
            // prevent Macbook go to sleep. "-i: create assertion to prevent OS from idle sleep".
			try 
			{
				// caffeinate -w exits when the given PID exits, so the sleep assertion lasts only
				// as long as this JVM.
				Runtime.getRuntime().exec("caffeinate -i -d -w "+getPID());
			} 
			catch (IOException e) 
			{ 
				System.err.println("main(): " + e.toString()); 
			}
        }
		
		try
		{
			// Any architecture name containing "64" selects the 64-bit names. For example, "amd64"
			// loads "iKVM64", while "x86" loads "iKVM32".
			if(OSARCH.indexOf("64") != -1)
			{
				System.loadLibrary(KVMParam.SAFEC_LIBRARY.concat("64"));
				System.loadLibrary(KVMParam.IKVM_LIBRARY.concat("64"));
				System.loadLibrary(KVMParam.VSTORAGE_LIBRARY.concat("64"));
			}		
			else
			{
				System.loadLibrary(KVMParam.SAFEC_LIBRARY.concat("32"));
				System.loadLibrary(KVMParam.IKVM_LIBRARY.concat("32"));
				System.loadLibrary(KVMParam.VSTORAGE_LIBRARY.concat("32"));
			}

			// Runs only if all three libraries loaded, and hands the bean classes to the native
			// side before any other RMConnection call.
			RMConnection.init(ConnInfo.class, UserInfo.class);
		}
		catch(UnsatisfiedLinkError error)
		{
			JOptionPane.showMessageDialog(null, error.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			// A missing native library is fatal: the process exits with status 1 after the dialog
			// is closed.
			System.exit(1);
		}
	}
	
	/**
	 * Needs Global.infoRepository to be set already, and does nothing if it has no keymacro info.
	 * Scanning starts at index 8, so entries appended after the fixed arguments are picked up.
	 */
	private void readKeymacros(String[] args)
	{
		KeymacrosInfo keymacroInfo = Global.infoRepository.getKeymacroInfo();
		if(keymacroInfo != null)
		{
			for(int i=8; i<args.length; i++)
			{
				// Whitespace and double quotes are stripped before splitting, so ` macro: "Ctl1" :
				// "a+b" ` gives ["macro","Ctl1","a+b"]. A value containing ':' gives more than
				// three tokens and is skipped.
				String[] tokens = args[i].replaceAll("\\s+", "").replace("\"", "").split(":");
				if(tokens.length == 3 && tokens[0].equals("macro"))
				{
					String name = tokens[1];
					String value = tokens[2];
					if(name != null && value != null)
					{
						keymacroInfo.add(name, value);
					}
				}
			}
		}
	}
	
	// Constructor, Start
	@SuppressWarnings("serial")
	public KVMMain(String[] args) throws Exception
	{
		// Expected layout: ip, token, user, password, host name, KVM security, HID security,
		// virtual USB security, port, then optional virtual USB port (default "623"), company id,
		// board id and language. Fewer than nine entries throws ArrayIndexOutOfBoundsException,
		// and a non-numeric value throws NumberFormatException.
		String ip = Converter.toIP(args[0]);
		String oneTimeToken = args[1];
		String user = args[2];
		String password = args[3];
		String hostName = args[4];
		String kvmSec = args[5];
		String hidSec = args[6];
		String vusbSec = args[7];
		String port = args[8];
		String vusbPort = (args.length>9)? args[9] : "623";
		int cid = (args.length>10)? Integer.parseInt(args[10]) : 0;
		int bid = (args.length>11)? Integer.parseInt(args[11]) : 0;
		String language = (args.length>12)? args[12] : "None";
		
		// The user language is fixed to "ENG". The language argument goes to ConnInfo.setLangStr
		// instead.
		final String lang = "ENG";
		String kvmSecName = "None";
		int supportJCE = 0;
		
		// A security type of zero or less skips the SSL client, so supportJCE stays 0 and the
		// mismatch warning below cannot appear.
		if(Integer.parseInt(kvmSec) > 0)
		{
			try
			{
				Global.sslSocketClient = new SSLSocketClient(ip, Integer.parseInt(port), Integer.parseInt(kvmSec));
				kvmSecName = Global.sslSocketClient.getSecName();
				supportJCE = Global.sslSocketClient.getSecType();
			}
			catch(Exception exception)
			{
				System.err.println("KVMMain.KVMMain(): "+exception.toString());
				// Rethrown after logging so that kvmLaunch can report the failure in a dialog.
				throw exception;
			}
		}
		
		if(Integer.parseInt(vusbSec) == 1)
		{
			SSLSocketVirtualStorageClient.initForNativeCode();
		}

		// data initial
		{
			// Replaces any earlier repository, so every setter below writes to this new instance.
			Global.infoRepository = new InfoRepository();
		
			Global.infoRepository.getConnInfo().setIp(ip);
			Global.infoRepository.getConnInfo().setPort(Integer.parseInt(port));
			Global.infoRepository.getConnInfo().setKVMSecType(Integer.parseInt(kvmSec));
			Global.infoRepository.getConnInfo().setHIDSecType(Integer.parseInt(hidSec));
			Global.infoRepository.getConnInfo().setHostName(hostName);
			Global.infoRepository.getConnInfo().setSecName(kvmSecName);
			Global.infoRepository.getConnInfo().setLangStr(language);
			Global.infoRepository.getConnInfo().setOneTimeToken(oneTimeToken);
			
			Global.infoRepository.getUserInfo().setUserName(user);
			Global.infoRepository.getUserInfo().setPassword(password);
			Global.infoRepository.getUserInfo().setLanguage(lang);
			
			Global.infoRepository.getVirtualUsbInfo().setPort(Integer.parseInt(vusbPort));
			Global.infoRepository.getVirtualUsbInfo().setSecType(Integer.parseInt(vusbSec));
			
			Global.infoRepository.getPlatformInfo().setCompanyId(cid);
			Global.infoRepository.getPlatformInfo().setBoardId(bid);
			
			// Must come after the repository is created, because readKeymacros reads it from
			// Global.
			readKeymacros(args);
		}
		
		// warn when the negotiated security type differs from the requested one.
		if(supportJCE != 0 && Integer.parseInt(kvmSec) != supportJCE)
		{
			// The warning does not stop construction. For example, a request of 2 answered with
			// type 1 shows the dialog and then returns normally.
			ResourceBundle resUIString = ResourceBundle.getBundle(KVMParam.RES_LANGUAGE); 	
			JOptionPane.showMessageDialog(null, resUIString.getString("dialog.JCEPolicy"),resUIString.getString("dialog.warning"),JOptionPane.WARNING_MESSAGE);	
		} 	
	}
	
	/**
	 * Parses the leading number of the runtime name, e.g. "12345@host" gives 12345. A name without
	 * a numeric prefix throws NumberFormatException.
	 */
	public static long getPID()
	{
	    String processName = ManagementFactory.getRuntimeMXBean().getName();
	    String pid = processName.split("@")[0];
	    return Long.parseLong(pid);
	}
	
	public static void main(String[] args) throws Exception
	{
		// The login path needs six arguments: IP, KVM security, virtual USB security, KVM port,
		// virtual USB port and language.
		if (args.length < 6)
		{
			JOptionPane.showMessageDialog(null, "Usage: <IP> <SEC_KVM> <SEC_VM> <PORT_KVM> <PORT_VM> <LANG>", "Error", JOptionPane.ERROR_MESSAGE);
			
			return;
		}
		
		ConnInfo connInfo = new ConnInfo();
		connInfo.setLangStr(args[5]);
		
		SwingUtilities.invokeLater(new Runnable() 
		{
			// These fields are initialised when the anonymous Runnable is constructed in main,
			// before invokeLater queues it.
			ResourceBundle resUIString = ResourceBundle.getBundle(KVMParam.RES_LANGUAGE); 
			JFrame fmLogin	= new JFrame(resUIString.getString("login.title"));
			JLabel lbName	= new JLabel(resUIString.getString("login.username"));
			JTextField fdName 
							= new JTextField();
			JLabel lbPwd	= new JLabel(resUIString.getString("login.password"));
			JPasswordField fdPwd 
							= new JPasswordField();
			JButton btnLogin= new JButton(resUIString.getString("login.login"));
			
			// Weights equal the cell spans, so a cell two columns wide takes twice the spare space
			// of a one-column cell.
			private GridBagConstraints makeGbc(int x, int y, int width, int height) 
			{
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.fill		= GridBagConstraints.BOTH;
		  		gbc.insets 		= new Insets(3, 3, 3, 3);
		  		gbc.gridx 		= x;
		  		gbc.gridy 		= y;
		  		gbc.gridwidth 	= width;
		  		gbc.gridheight	= height;
		  		gbc.weightx 	= width;
		  		gbc.weighty 	= height;
		  		
		  		return gbc;
			}
			
			// Maps the login arguments onto the constructor layout. [ip, kSec, vSec, kPort, vPort,
			// lang] becomes [ip, "NULL", user, pwd, "NULL", kSec, "0", vSec, kPort, vPort, "0",
			// "0", lang]. HID security, company id and board id are set to zero.
			public void kvmLaunch(String[] kvmArgs) 
			{	
				String[] params = new String[kvmArgs.length + 7]; // adds token, user name, password, host name, HID security, company id and board id
				params[0] = kvmArgs[0];
				params[1] = "NULL";
				params[2] = fdName.getText();
				params[3] = new String(fdPwd.getPassword());
				params[4] = "NULL";
				params[5] = kvmArgs[1];
				params[6] = "0";
				params[7] = kvmArgs[2];
				params[8] = kvmArgs[3];
				params[9] = kvmArgs[4];
				params[10]= "0";
				params[11]= "0";
				params[12]= kvmArgs[5];
				
				// Extra arguments shift by seven, so index 6 lands at 13. These are the positions
				// readKeymacros scans for macro entries.
				for(int i=6; i<kvmArgs.length; i++)
				{
					params[7+i] = kvmArgs[i];
				}
				
				fmLogin.setVisible(false);
				
				KVMMain kvmMain = null;
				
				try
				{
					// On failure the error is shown and the viewer is not started.
					kvmMain = new KVMMain(params);
				}
				catch(Exception exception)
				{
					System.err.println("KVMMain.main(): "+exception.toString());
					JOptionPane.showMessageDialog(null, exception.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);	
					return;
				}
				// Queued only after construction succeeds, because run depends on the repository
				// that the constructor fills.
				SwingUtilities.invokeLater(kvmMain);
			}
			
			public void run()
			{
				fdName.setColumns(10);
				fdPwd.setColumns(10);
				
				fmLogin.getContentPane().setLayout(new GridBagLayout());
				// Two rows hold a label and a field, each spanning two columns, and the login
				// button spans all four columns on the third row.
				fmLogin.add(lbName, 	makeGbc(0, 0, 2, 1));
				fmLogin.add(fdName, 	makeGbc(2, 0, 2, 1));
				fmLogin.add(lbPwd,  	makeGbc(0, 1, 2, 1));
				fmLogin.add(fdPwd,  	makeGbc(2, 1, 2, 1));
				fmLogin.add(btnLogin, 	makeGbc(0, 2, 4, 1));
				
				fmLogin.pack();
				fmLogin.setLocationRelativeTo(null);
				fmLogin.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				fmLogin.setVisible(true);
				
				fdPwd.addKeyListener(new KeyListener() 
				{
					@Override
					public void keyTyped(KeyEvent arg0) 
					{
						
					}
					
					@Override
					public void keyReleased(KeyEvent arg0) 
					{
						
					}
					
					@Override
					public void keyPressed(KeyEvent arg0) 
					{
						// Enter in the password field starts the launch just as the button does.
						if (arg0.getKeyCode() == KeyEvent.VK_ENTER)
						{
							kvmLaunch(args);	
						}
					}
				});
				
				btnLogin.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent arg0) 
					{
						if(arg0.getSource().equals(btnLogin))
						{
							kvmLaunch(args);							
						}
					}
				});
			}
		});
	}

	@Override
	public void run() 
	{
		// If the connection cannot be kept active, a dialog is shown and the process ends with
		// status 0.
		if(RMConnection.keepActive(Global.infoRepository.getConnInfo()) == false)
		{
			ResourceBundle resUIString = ResourceBundle.getBundle(KVMParam.RES_LANGUAGE); 	
			JOptionPane.showMessageDialog(null, resUIString.getString("dialog.connectionFailed"), resUIString.getString("dialog.networkIssue"), JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		else
		{
			int retCode = RMConnection.checkValidUser(Global.infoRepository.getUserInfo());
			final String sessionId = RMConnection.getKVMSessionID();
			
			// The session id is stored even when authentication fails.
			Global.infoRepository.getUserInfo().setKVMSID(sessionId);
			
			if (retCode != Const.Rfb.Auth.PERMISSION_VALID) 
			{
				ResourceBundle resUIString = ResourceBundle.getBundle(KVMParam.RES_LANGUAGE); 
				// Each known refusal code has its own message. Any other code that is not
				// PERMISSION_VALID falls to the generic authentication message, and every refusal
				// ends the process.
				switch(retCode)
				{
					case Const.Rfb.Auth.PERMISSION_MAX_SESS:
						JOptionPane.showMessageDialog(null, 
													resUIString.getString("dialog.maximumSessionReached"), 
													resUIString.getString("dialog.sessionIssue"), 
													JOptionPane.ERROR_MESSAGE);
						break;
					case Const.Rfb.Auth.PERMISSION_DUP_SESS:
						JOptionPane.showMessageDialog(null, 
													resUIString.getString("dialog.duplicateSessionFail"), 
													resUIString.getString("dialog.sessionIssue"), 
													JOptionPane.ERROR_MESSAGE);
						break;
					case Const.Rfb.Auth.PERMISSION_MIS_IP:		
						JOptionPane.showMessageDialog(null, 
													resUIString.getString("dialog.mismatchIPFail"), 
													resUIString.getString("dialog.sessionIssue"), 
													JOptionPane.ERROR_MESSAGE);	
						break;
					default:	
						JOptionPane.showMessageDialog(null, 
													resUIString.getString("dialog.authenticationFail"), 
													resUIString.getString("dialog.sessionIssue"), 
													JOptionPane.ERROR_MESSAGE);
						break;
				}
				System.exit(0);
			}
			else
			{
				KVMInfoRepository kvmInfoRepository = new KVMInfoRepository();
				// Set just before the Viewer is created, so the login frame is shown without it.
				System.setProperty("sun.java2d.opengl", "true");
		    	new Viewer(Global.infoRepository, kvmInfoRepository).setVisible(true);
			}
		}
	}
}
