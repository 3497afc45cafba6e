/*
 * Shows a small window with a description while a worker thread sends one command through
 * util.ServiceConnect. If the reply equals "DONE", ignoring case, the window disposes itself on
 * the event thread. Otherwise the reply is appended to the text and a Cancel button appears.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class ServiceConnectFrame extends JFrame {

	JTextArea status;
	JButton close;
	private String response;
	public String command;
	Thread myThread;
	
	public ServiceConnectFrame(String iCommand,String iDescription)
	{
		super("Service Connect");
	
		command=iCommand;

		setPreferredSize(new Dimension(300, 170));
		setLayout(new BorderLayout());

		status = new JTextArea(iDescription,5,20);
		status.setLineWrap(true);
		status.setWrapStyleWord(true);
		status.setEditable(false);

		JScrollPane sp=new JScrollPane(status);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		Border paneEdge = BorderFactory.createEmptyBorder(10,10,10,10);	       
		sp.setBorder(paneEdge);

		add(sp, BorderLayout.NORTH);
		
		// The button stays hidden until a reply other than "DONE" arrives.
		close =new JButton(new DisposeAction(this, "Cancel"));
		add(close, BorderLayout.SOUTH);
		close.setVisible(false);
		
		pack();
		setLocationRelativeTo(null);
		setVisible(true);

		// The worker thread starts once the text area and button exist, and hands the reply to
		// the event thread.
		myThread = new Thread(new ServiceConnect());
		myThread.start();
	}
	
	void UpdateDialog()
	{
		// response is written on the worker thread and read here on the event thread after the
		// worker has stored it.
		SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						status.setText(status.getText()+"\n"+response);
						close.setVisible(true);
					}
				});
	}	
	
	public class ServiceConnect implements Runnable {
		public void run() {
			util.ServiceConnect sc = new util.ServiceConnect();
			response=sc.SendCommand(command);
			
			if(response.compareToIgnoreCase("DONE")==0)
				SwingUtilities.invokeLater(ServiceConnectFrame.this::dispose);
			else
				UpdateDialog();
		}
	}
}
