package ui;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

import util.ApplicationSingleton;
import util.ServiceConnect;

public class UI extends JFrame
{
	public static ApplicationSingleton as;
	static Logger logger;

	public static void main (String args[]) throws Exception
	{
		// grab the operating system name using system properties
		String sys= System.getProperty("os.name");
		String logFile;

		// based on the OS name, set the Main Log file location
		if (sys.equals("Mac OS X")) {
			logFile = System.getProperty("user.home") + "/Library/Logs/tova_8_jui";
		}
		else if (sys.startsWith("Windows")) {
			/* under windows, need to locate All User Profile */			
			logFile = System.getenv("AllUsersProfile") + "\\Application Data\\TOVA\\tova_8_jui.log";
		} else if (sys.equals("Linux")) {
			logFile = "/var/lib/TOVA/tova_8_jui.log";		
		}
		else {	
			// just store log in current application directory
			logFile = "tova_8_jui.log";
		}

		/* 
		 *	The file appender location is configured
		 *  programmatically here.
		 */
		FileAppender fa = (FileAppender)Logger.getRootLogger().getAppender("file");
		// Applies only when the log configuration defines an appender named "file".
		// activateOptions makes the new path take effect.
		if(fa!=null)
			{
			fa.setFile(logFile);
			fa.activateOptions();
			}
		
		logger = Logger.getLogger (UI.class);
		/* done with loggin stuff. */

		logger.info ("Starting application.");
		as = new ApplicationSingleton();
		
		// Skip Test Mode checks on Linux/Mac
		if(sys.startsWith("Windows"))
		{
			// check if the system is prepared for test mode, if so
			// ask the user to reboot, exit the JUI or cancel test mode
			ServiceConnect sc = new ServiceConnect();
			String response = sc.SendCommand("PREPARED");
			// A failed check is reported, but startup still continues unless the reply is exactly
			// TRUE.
			if (response.startsWith("ERROR")) {
				JOptionPane.showMessageDialog(null,NarrowOptionMessage.get("Test Mode check failed.\n" + response), "Service Connect Error",JOptionPane.ERROR_MESSAGE);
			}
			if (response.equals("TRUE")) {
				// Buttons map by position to YES, NO and CANCEL; the initial value "Exit JUI" is the
				// default button.
				int ret = JOptionPane.showOptionDialog(null, NarrowOptionMessage.get("The JUI cannot run while the system is prepared for Test mode.\n\nWould you like to reboot your system now?"),"Prepared for Test mode",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,new String[]{"Reboot","Exit JUI","Cancel Test Mode"},"Exit JUI");
	
				switch (ret) {
				case JOptionPane.YES_OPTION:
					// Reboot
					sc  = new ServiceConnect();
					response = sc.SendCommand("REBOOT");
					if (!response.equals("DONE")) {
						JOptionPane.showMessageDialog(null,NarrowOptionMessage.get("Reboot failed.\n" + response), "Service Connect Error",JOptionPane.ERROR_MESSAGE);
					}
					break;
				case JOptionPane.CANCEL_OPTION:
					// cleanup (cancel test mode) and continue
					sc  = new ServiceConnect();
					response = sc.SendCommand("CLEANUP");
					if (!response.equals("DONE")) {
						JOptionPane.showMessageDialog(null,NarrowOptionMessage.get("Cleanup failed.\n" + response), "Service Connect Error",JOptionPane.ERROR_MESSAGE);
					} else {
						// CANCELED is the only value that lets startup go on. Reboot, exit, a
						// closed dialog or a failed cleanup all end the application.
						response = "CANCELED";
					}
					break;
				default:
					// Covers "Exit JUI" and a dialog closed without a choice.
					response = "DONE"; 
					break;
				}
	
				// if anything other than CANCEL then do the exit
				if (!response.equals("CANCELED")) {
					// exit the application immediately
					System.exit(0);
				}
			}
		}
		
		// From here on, an uncaught exception on any thread is shown in a dialog.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				new ExceptionDialog (e);
			}});
		
		// If the system look and feel cannot be set, the default is kept.
		try { UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName()); }
        catch (Exception e) {}

        SubjectsFrame sf = new SubjectsFrame();
        
        // Only the first argument is checked, and case is ignored.
        if (args.length > 0 && args[0].compareToIgnoreCase("-new") == 0)
        	new NewUpdate (sf);
	}
}
