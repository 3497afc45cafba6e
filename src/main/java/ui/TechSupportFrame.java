/*
 * Builds a Swing window where a user writes a support request and can send it, preview it or save
 * it to a file, optionally with USB device details and log files. Send gathers the form text and,
 * when the logs box is ticked, device info and log files on a background thread, uploads them as
 * multipart data and shows the server reply. Preview and Export go through waitForCollection
 * instead. It hides this window behind a small progress frame, builds one combined text on a
 * worker thread, and hands that text to filesReady on the event thread. The fields collectedText,
 * waitingForWhat and interruptThread link these steps, and waitingForWhat must be set before
 * waitForCollection runs.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

import usbd.USBD;
import usbd.USBDDeviceMissingException;

import util.MultipartFileUpload;
import util.ServiceConnect;

/**
 * The constructor ends with pack, centering and setVisible, so callers only need to construct the
 * frame.
 */
public class TechSupportFrame extends JFrame {
	JCheckBox sendLogs;
	JLabel lastLabel;
	static Logger logger = Logger.getLogger(TechSupportFrame.class);
	
	/**
	 * Keyed by the visible label text; collectFieldInfo writes each key as the name in a
	 * "name=value" line, so renaming a key changes the report.
	 */
	HashMap<String,JTextField> textFields = new HashMap<String,JTextField>();
	HashMap<String,JTextArea> textAreas = new HashMap<String,JTextArea>();
	
	/**
	 * Set by getMSSysInfo to the temp report it creates; exportContent uses its own local file
	 * instead.
	 */
	File file;
	/**
	 * Replaced by the worker in waitForCollection before it schedules filesReady, which reads it
	 * for preview or export.
	 */
	String collectedText = "No information collected.";

	/**
	 * Lets the anonymous listeners reach the outer frame, since inside them this refers to the
	 * listener.
	 */
	final JFrame parentPane = this;
	/**
	 * Second top-level window holding statusLabel and a Cancel button; it is shown in place of
	 * this frame while waitForCollection runs.
	 */
	final JFrame waitFrame;
	final JLabel statusLabel = new JLabel("Beginning process", SwingConstants.CENTER);
	boolean interruptThread; // used to cancel waiting

	/**
	 * Set by the Preview or Export button just before waitForCollection; it supplies the wait
	 * frame's title and picks the branch in filesReady.
	 */
	Activities waitingForWhat;

	public TechSupportFrame() {
		super("Contact Technical Support");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setPreferredSize(new Dimension(500, 500));

		// Create the progress frame for online support
		waitFrame = new JFrame();
		waitFrame.setLayout(new BorderLayout());
		waitFrame.add(statusLabel, BorderLayout.CENTER);
		waitFrame.setPreferredSize(new Dimension(350, 100));

		// Cancel only raises the flag and swaps the windows back; the worker keeps running until
		// its next interruptThread check, then drops its result without calling filesReady.
		waitFrame.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e)
			{
				interruptThread=true;
				waitFrame.setVisible(false);
				parentPane.setVisible(true);								
			}
		}), BorderLayout.SOUTH);

		JPanel contactInfo = new JPanel();
		contactInfo.setLayout(new BoxLayout(contactInfo, BoxLayout.X_AXIS));
		contactInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Each label is linked to its field with setLabelFor, and the field is registered in
		// textFields under the same text as the label.
		contactInfo.add(lastLabel = new JLabel("Contact name"));
		contactInfo.add(Box.createRigidArea(new Dimension(5,0)));
		JTextField contactName = new JTextField(40);
		lastLabel.setLabelFor(contactName);
		contactInfo.add(contactName);
		textFields.put("Contact name", contactName);
		contactInfo.add(Box.createRigidArea(new Dimension(20,0)));
		contactInfo.add(lastLabel = new JLabel("Contact phone"));
		contactInfo.add(Box.createRigidArea(new Dimension(5,0)));
		JTextField contactPhone = new JTextField(15);
		lastLabel.setLabelFor(contactPhone);
		contactInfo.add(contactPhone);
		textFields.put("Contact phone",contactPhone);

		JPanel contactInfo2 = new JPanel();
		contactInfo2.setLayout(new BoxLayout(contactInfo2,BoxLayout.X_AXIS));
		contactInfo2.setAlignmentX(Component.LEFT_ALIGNMENT);
		contactInfo2.add(lastLabel = new JLabel("Contact email"));
		contactInfo2.add(Box.createRigidArea(new Dimension(5,0)));
		JTextField contactEmail = new JTextField(30);
		lastLabel.setLabelFor(contactEmail);
		contactInfo2.add(contactEmail);
		textFields.put("Contact email", contactEmail);
		contactInfo2.add(Box.createRigidArea(new Dimension(20,0)));
		contactInfo2.add(lastLabel = new JLabel("ATTN"));
		contactInfo2.add(Box.createRigidArea(new Dimension(5,0)));
		JTextField attn = new JTextField(30);
		lastLabel.setLabelFor(attn);
		contactInfo2.add(attn);
		textFields.put("ATTN", attn);
		
		//Top panel
		Box upperPanel = Box.createVerticalBox();
		upperPanel.setBorder(BorderFactory.createEmptyBorder(5,5,0,5));
		upperPanel.add(new JLabel("<html>T.O.V.A. Technical Support is always free, and here you can contact tech support" +
		" at the press of a button. This system must be connected to the internet to send your support request," +
		" or you can export the information and send it by your own means (copy it to another system and email from there, for instance.).</html>"));

		upperPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		upperPanel.add(new JLabel("<html>The best tech support tool we have is information. Therefore, the TOVA collects information about" +
		" your system's configuration and any errors that may have occurred, etc. Because we also respect your privacy, we will not send this" +
		" information without your consent. Please uncheck the box below if you do not want to send technical information with your support request.</html>"));
		
		upperPanel.add(Box.createRigidArea(new Dimension(0,5)));

		upperPanel.add(contactInfo);
		upperPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		upperPanel.add(contactInfo2);
		
		upperPanel.add(Box.createRigidArea(new Dimension(0, 5)));

		upperPanel.add(new JLabel("<html>Problem - a simple summary of the problems or questions you have</html>"));
		JTextArea textArea;
		JScrollPane scrollPane;
		upperPanel.add(scrollPane= new JScrollPane(textArea = new JTextArea()));
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT); // Align left
		// Keeps the Problem box at least 40 pixels tall when the vertical box is squeezed; the two
		// rows set below give its preferred height.
		scrollPane.setMinimumSize(new Dimension(scrollPane.getMinimumSize().width, 40));
		textArea.setRows(2);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textAreas.put("Problem", textArea);

		// Center panel
		upperPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		upperPanel.add(new JLabel("<html>Details - as much information you can give us, error messages, background, history, theories, etc.</html>"));
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
		centerPanel.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
		centerPanel.add(scrollPane = new JScrollPane(textArea = new JTextArea()));
		centerPanel.setAlignmentX(Component.LEFT_ALIGNMENT); // Align left
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT); // Align left
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textAreas.put("Details", textArea);

		//Bottom panel buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		JButton button;
		// Send skips collectedText and the wait frame: the form text is the first text part, and
		// any chosen logs follow it.
		buttonPanel.add(button = new JButton(new AbstractAction("Send") {
			public void actionPerformed(ActionEvent e)
			{
				final ArrayList<File> files = new ArrayList<File>();
				final ArrayList<String> text = new ArrayList<String>();

				text.add(collectFieldInfo());                

				// Index to source: 0 device info, sent as text; 1 Windows system info; 2 JUI log,
				// through the default branch; 3 PTE service log; 4 install log. Indexes 1 to 4 are
				// sent as files.
				final int numLogsAvailable = 5;
				final boolean include = sendLogs.isSelected();
				// The logs are gathered and sent on a thread of their own, so the window keeps
				// painting while the device, msinfo32 and the server are waited for. Send stays
				// disabled meanwhile.
				setEnabled(false);
				new Thread()
				{
					public void run()
					{
						String label = "Unidentified file";
						// With the box unticked the loop body never runs, so only the form text is
						// uploaded.
						for(int i = 0; include && i < numLogsAvailable; ++i)
						{
							try
							{
								switch(i)
								{
								case 0:
									label = "USB device info";
									text.add(getDeviceInfo());
									break;
								case 1:
									String sys = System.getProperty("os.name");
									if(sys.startsWith("Windows"))
									{
										label = sys + " system info";
										files.add(getMSSysInfo());
									}
									break;							
								case 3:
									label = "PTE service log file";
									files.add(getPTEServiceLog());
									break;
								case 4:
									label = "Install log file";
									files.add(getInstallLog());							
									break;
								default:
									label = "JUI log file";
									files.add(getJUILog());
								}
							}
							catch(Exception ex)
							{
								// A failing source becomes a text part such as "Unable to include
								// Install log file:\n" plus the exception message, and the loop
								// goes on with the next index.
								text.add("Unable to include " + label + ":\n" + ex.getMessage());
							}
						} 

						// Upload blocks this worker thread; its reply is shown on the event
						// thread, and then the frame is disposed.
						final String response = new MultipartFileUpload().Upload(text.toArray(new String[text.size()]), files.toArray(new File[files.size()]));
						SwingUtilities.invokeLater(new Runnable() {
							public void run()
							{
								displayText("Tech Support server response", response);
								dispose();
							}
						});
					}
				}.start();
			}}));
		button.setMnemonic(KeyEvent.VK_S);
		buttonPanel.add(button = new JButton(new AbstractAction("Export support request") {
			public void actionPerformed(ActionEvent e)
			{
				waitingForWhat = Activities.EXPORT;
				waitForCollection();
			}
		}));
		button.setMnemonic(KeyEvent.VK_E);
		buttonPanel.add(button = new JButton(new DisposeAction(this, "Cancel")));
		button.setMnemonic(KeyEvent.VK_C);

		JPanel sendLogsPanel = new JPanel();
		sendLogsPanel.setLayout(new BoxLayout(sendLogsPanel, BoxLayout.X_AXIS));
		sendLogsPanel.add(sendLogs=new JCheckBox("Send error logs, system information with report"));
		sendLogs.setMnemonic(KeyEvent.VK_L);

		sendLogsPanel.add(button = new JButton(new AbstractAction("Preview") {
			public void actionPerformed(ActionEvent e)
			{
				waitingForWhat = Activities.PREVIEW;
				waitForCollection();
			}
		}));
		button.setMnemonic(KeyEvent.VK_P);

		//Bottom panel
		JPanel lowerPanel = new JPanel();
		lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.Y_AXIS));
		lowerPanel.add(sendLogsPanel);
		lowerPanel.add(buttonPanel);

		add(upperPanel, BorderLayout.NORTH);
		add(centerPanel, BorderLayout.CENTER);
		add(lowerPanel, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Called from worker threads, so the label change is posted to the event thread; a status of
	 * "Reading X" shows as "Reading X...".
	 */
	private void updateStatusLabel(final String status)
	{		
		SwingUtilities.invokeLater(new Runnable() {		
			public void run()
			{
				statusLabel.setText(status + "...");
				pack();
			}});			
	}

	/**
	 * Must run with waitingForWhat already set; it clears interruptThread for this run before
	 * starting the worker.
	 */
	private synchronized void waitForCollection()
	{
		// show the wait frame once we're about to start the data collection
		waitFrame.setTitle("Collecting information for " + waitingForWhat.toString());
		statusLabel.setText("Beginning process");
		waitFrame.pack();
		waitFrame.setLocationRelativeTo(null);
		waitFrame.setVisible(true);
		parentPane.setVisible(false);
		interruptThread = false;

		new Thread()
		{
			public void run()
			{
				// The logs checkbox decides between the full collection and the form fields only.
				if(sendLogs.isSelected())
					collectedText = collectAllInfo();
				else
					collectedText = collectFieldInfo();

				// After a Cancel, filesReady is never scheduled, so neither the preview nor the
				// save dialog opens.
				if(interruptThread)
					return;

				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						filesReady();
					}
				});
			}
		}.start();		
	}	

	private void previewContent()
	{
		displayText("Preview support request", collectedText);
	}

	/**
	 * Writes collectedText to the chosen path. A write error is shown in an ExceptionDialog. The
	 * frame is disposed after either outcome, but not when the save dialog is dismissed.
	 */
	private void exportContent()
	{
		JFileChooser filechooser = new JFileChooser();
		int result = filechooser.showSaveDialog(null);
		if(result != JFileChooser.APPROVE_OPTION)
			return;

		File file = filechooser.getSelectedFile();
		try {
			if (file == null)
				throw new IllegalArgumentException("File should not be null.");

			Writer output = new BufferedWriter(new FileWriter(file));
			output.write(collectedText);
			output.close();
		}
		catch(Exception ex)
		{
			new ExceptionDialog(ex);
		}

		this.dispose();
	}	

	/**
	 * Runs on the event thread, posted by the worker in waitForCollection; it restores this window
	 * before opening the preview or the save dialog.
	 */
	private synchronized void filesReady()
	{
		waitFrame.setVisible(false);
		parentPane.setVisible(true);

		switch(waitingForWhat)
		{
		case PREVIEW:
			previewContent();
			break;

		case EXPORT:
			exportContent();
			break;

		default:
			break;
		}
	}

	/**
	 * Reads the whole stream into memory in chunks of up to 8192 chars; for example, a 20000-char
	 * file takes reads of 8192, 8192 and 3616 before read returns -1. Closing the reader also
	 * closes the given stream.
	 */
	private static String readString(InputStream in, final String charset) throws IOException
	{
		Reader          reader = new InputStreamReader(in, charset);
		char[]          data   = new char[8192];
		StringBuilder   buf    = new StringBuilder();
		int             n       = 0;
		while ( (n=reader.read(data)) > 0 )
			buf.append(data, 0, n);
		reader.close();
		return buf.toString();
	}	

	/**
	 * Produces "Support Info", then one "name=value" line per text field, then one per text area,
	 * e.g. "\nContact phone=555". Because HashMap iteration order is unspecified, the order within
	 * each group need not match the screen. Text area values keep their own newlines.
	 */
	protected String collectFieldInfo()
	{
		String text = "Support Info\n";

		updateStatusLabel("Collecting field info");

		for(String fieldName : textFields.keySet())
		{
			text = text + "\n" + fieldName + "=" + textFields.get(fieldName).getText();
		}

		for(String fieldName : textAreas.keySet())
		{
			text = text + "\n" + fieldName + "=" + textAreas.get(fieldName).getText();
		}


		return text;
	}

	/**
	 * Builds the text for preview and export: the form fields, a dashed separator, the device
	 * info, then each log file read in full behind another separator. Any interruptThread check
	 * that finds the flag set returns an empty string.
	 */
	private synchronized String collectAllInfo()
	{
		String text = collectFieldInfo();

		if(interruptThread)
			return "";

		text = text + "\n\n-----------------\n";
		// Read from the USB device
		try
		{
			String title = "USB Device information";
			updateStatusLabel("Getting " + title);
			text = text + title;			
			text = text + "\n" + getDeviceInfo();
		}
		catch(USBDDeviceMissingException e)
		{
			text += "\n\nNo T.O.V.A. device detected.";
		}
		catch(Exception e)
		{
			text += "\n\nFailed to reach USB device.";
		}

		if(interruptThread)
			return "";

		String label = "Unidentified file";
		// Index to source here: 0 Windows system info; 1 JUI log, through the default branch; 2
		// PTE service log; 3 install log. The device was already read above.
		final int numLogsAvailable = 4;
		for(int i = 0; i < numLogsAvailable; ++i)
		{
			try
			{
				// The msinfo32 report is read as UTF-16; every other file is read as UTF-8.
				String type="UTF-8";
				text = text + "\n\n-----------------\n";
				File file;
				switch(i)
				{
				case 0:
					String sys = System.getProperty("os.name");
					if(sys.startsWith("Windows"))
					{
						label = sys + " system info";	
						file = getMSSysInfo();
						type="UTF-16";
					}
					else
						continue;
					break;
				case 2:
					label = "PTE service log file";
					file = getPTEServiceLog();
					break;
				case 3:
					label = "Install log file";
					file = getInstallLog();							
					break;
				default:
					label = "JUI log file";
					file = getJUILog();
				}

				if(interruptThread)
					return "";

				// A null from a getter becomes a FileNotFoundException, so it is reported the same
				// way as the other missing files.
				if(file == null)
					throw new FileNotFoundException();

				String title = label + " - '" + file.getName() + "'";
				updateStatusLabel("Reading " + title);
				text = text + title;						
				text = text + "\n\n" + readString(new FileInputStream(file), type);

				if(interruptThread)
					return "";
			}
			catch(Exception ex)
			{
				// The error text follows the separator directly, e.g. "Error processing Install
				// log file" and then the exception message; a message-less exception contributes
				// the word null.
				text = text + "Error processing " + label + "\n\n" + ex.getMessage();
			}
		}

		if(interruptThread)
			return "";

		return text;
	}

	/**
	 * Opens a separate read-only frame on each call; pack sizes it from the 40-row by 100-column
	 * area, which overrides the 300 by 300 size set just before.
	 */
	protected void displayText(String title, String text)
	{

		JFrame	previewFrame = new JFrame(title);
		JTextArea	textArea = new JTextArea(40,100);
		textArea.setEditable(false);
		textArea.setText(text);		
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
		previewFrame.add( scrollPane );
		previewFrame.setSize(300, 300);
		previewFrame.pack();
		previewFrame.setLocationRelativeTo(null);
		previewFrame.setVisible(true);
	}

	/**
	 * Opens a USBD connection and lists the user type, serial number, remaining credits, attached
	 * device versions and the lines returned for the terminal command "getstatus". Any failure
	 * propagates to the caller, which reports it.
	 */
	private synchronized String getDeviceInfo() throws Exception
	{
		StringBuilder text = new StringBuilder();

		// Query the attached USB device
		USBD usb = new USBD();
		text.append("\nUser type: " + usb.getUserType().toString());
		text.append("\nSerial number: " + usb.getSerialNumber().toString());
		text.append("\nCredits Remaining: " + usb.getRemainingCredits());

		Vector<USBD.DeviceVersion> device = usb.getAttachedDeviceList();
		text.append("\nDevice version(s): ");
		for(int i=0;i<device.size();i++)
			text.append("\n" + device.get(i).toString());

		Vector<String> stati = usb.sendTerminalCommand("getstatus");
		text.append("\nUSBD Errors: ");
		for(int i=0;i<stati.size();i++)
			text.append("\n" + stati.get(i));
		
		return text.toString();
	}

	/**
	 * Looks for TOVA8Install.log directly inside the Java temp directory.
	 */
	private synchronized File getInstallLog() throws Exception
	{
		updateStatusLabel("Finding install/update log");
		String tempDir = System.getProperty("java.io.tmpdir");
		// A separator is added unless the path already ends in a backslash, so "C:\\Temp\\" is
		// used as it is and "/tmp" becomes "/tmp/".
		if(!tempDir.endsWith("\\"))
			tempDir += System.getProperty("file.separator"); 
		File file = new File(tempDir + "TOVA8Install.log");
		// A missing log is reported like the others, and the request goes without it.
		if(!file.exists())
			throw new FileNotFoundException(file.getPath());
		return file;
	}

	private synchronized File getJUILog() throws Exception
	{
		updateStatusLabel("Finding JUI log");
		// Uses the root logger's appender named "file". An appender of that name that is not a
		// FileAppender fails the cast, and callers report that like any other failure.
		FileAppender fileAppender = (FileAppender)Logger.getRootLogger().getAppender("file"); 
		if(fileAppender == null)
			throw new FileNotFoundException("JUI logging is disabled.");
		return new File(fileAppender.getFile());
	}

	/**
	 * Creates an empty temp file and sends its absolute path to the service, appended to "GETLOG"
	 * with no space; only the reply "DONE" counts as success.
	 */
	private synchronized File getPTEServiceLog() throws Exception
	{
		updateStatusLabel("Exporting service log");
		File file = File.createTempFile("PTESvc", ".log");
		ServiceConnect serv = new ServiceConnect();
		String response = serv.SendCommand("GETLOG" + file.getAbsolutePath());
		if(!response.equals("DONE"))
			throw new Exception("Could not read PTE Activation Service log.");
		return file;
	}

	private synchronized File getMSSysInfo() throws Exception
	{
		String label = "Getting Windows system info";
		String sys = System.getProperty("os.name");
		// The html wrapper lets the status label show the Vista note on a second line.
		if(sys.contains("Vista"))
			label = "<html>" + label + "<br>This operation takes significantly longer on Windows Vista.";
			
		updateStatusLabel(label);
		// Issue the command execute msinfo32
		file = File.createTempFile("sysinfo", ".txt");
		// Asks msinfo32 for only the Components and Storage categories, written as a text report
		// into the temp file.
		String[] args = new String[] {"this", "/categories", "+ComponentsStorage", "/report", file.getAbsolutePath()};
		// Take out the msinfo32 command and prepend the System environment variable to keep
		// the command line portable. Assume that the system environment variable exists.
		args[0] = System.getenv("ProgramFiles") + "\\common files\\microsoft shared\\msinfo\\msinfo32";
		Process process = Runtime.getRuntime().exec(args);
		// Blocks the calling worker until msinfo32 exits, so the returned file holds the finished
		// report.
		process.waitFor();
		return file;
	}

	/**
	 * The word is what toString returns, so the wait frame's title reads, for example, "Collecting
	 * information for export".
	 */
	protected enum Activities
	{
		PREVIEW("preview"),
		EXPORT("export");

		public String word;

		private Activities(String value)
		{
			word = value;
		}

		public String toString()
		{
			return word;
		}
	}
}
