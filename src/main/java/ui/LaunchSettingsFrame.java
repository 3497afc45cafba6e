/*
 * A Swing window for choosing how one test session is launched: three mutually exclusive radio
 * buttons, plus two checkboxes that apply only to the Precision Test Environment choice. reset()
 * loads the stored defaults from Prefs when the window is built and again from the "Reset to
 * Defaults" button. Each load, and each radio click, goes through actionPerformed to switch the
 * checkboxes on or off. The public fields expose the current choices, and both buttons call back
 * into the parent TestEntryFrame, passing true on Close and false on reset.
 */
package ui;

import data.Prefs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * The UI for changing the options of a temporary test session
 */
public class LaunchSettingsFrame extends JFrame implements ActionListener {
	static Logger logger = Logger.getLogger(LaunchSettingsFrame.class);

	/**
	 * These three buttons share one ButtonGroup, so selecting one clears the others.
	 */
	public final JRadioButton grLoaderTest = new JRadioButton("Test grloader");
	public final JRadioButton usbTest = new JRadioButton("T.O.V.A. USB Device");
	public final JRadioButton pteTest = new JRadioButton("T.O.V.A. Precision Test Environment");

	/**
	 * Enabled only while pteTest is selected; actionPerformed keeps that in step.
	 */
	public final JCheckBox bootCD  = new JCheckBox("Use Boot CD");
	public final JCheckBox rebootLater = new JCheckBox("Reboot later");
	
	public LaunchSettingsFrame(final TestEntryFrame parent) {
		super("Temporary Options");
		
		Box top = Box.createVerticalBox();
		top.setBorder(new EmptyBorder(6,6,6,6));
		top.add(new JLabel("Launch this T.O.V.A. session using:"));
		top.add(grLoaderTest);
		top.add(usbTest);
		top.add(pteTest);
		
		Box sub = Box.createVerticalBox();
		// The 24-pixel left inset indents the checkboxes under the radio buttons they depend on.
		sub.setBorder(new EmptyBorder(0,24,0,0));
		sub.add(bootCD);
		sub.add(rebootLater);
		top.add(sub);
		
		ButtonGroup g = new ButtonGroup();
		g.add(grLoaderTest);
		g.add(usbTest);
		g.add(pteTest);
		
		// Only the radio buttons get this listener, because only they change which checkboxes are
		// enabled.
		grLoaderTest.addActionListener(this);
		usbTest.addActionListener(this);
		pteTest.addActionListener(this);
		
		JPanel bottom = new JPanel();
		bottom.add(new JButton(new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				parent.updateLaunchDescription(true);
			}
		}));
		bottom.add(new JButton(new AbstractAction("Reset to Defaults") {
			public void actionPerformed(ActionEvent e) {
				reset();
				parent.updateLaunchDescription(false);
			}
		}));
		
		setLayout(new BorderLayout(5, 5));
		add(top, BorderLayout.NORTH);
		add(bottom, BorderLayout.SOUTH);
		
		// Runs before pack() so the window is laid out with its initial selections.
		reset();
		pack();
		setLocationRelativeTo(null); // center the window
	}
	
	/**
	 * Ignores its event argument, which lets reset() call it with null.
	 */
	public void actionPerformed(ActionEvent e) {
		boolean pteIsSelected = pteTest.isSelected();
		bootCD.setEnabled(pteIsSelected);
		rebootLater.setEnabled(pteIsSelected);
	}
	
	private void reset() {
		// A launch option other than these three cases leaves the current radio selection
		// unchanged.
		switch (Prefs.getPrefs().getLaunchOption()) {
		case GRLDR:
			grLoaderTest.setSelected(true);
			break;
		case PTE:
			pteTest.setSelected(true);
			break;
		case USB:
			usbTest.setSelected(true);
			break;
		}
		
		bootCD.setSelected(Prefs.getPrefs().getUseBootCD());
		rebootLater.setSelected(Prefs.getPrefs().getRebootLater());
		
		// setSelected does not fire action events, so the checkbox enabled state is synced by this
		// explicit call.
		actionPerformed(null);
	}
}
