package ui;

import data.Prefs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import util.DownloadUpdate;

/**
 * The main window: the subject and session search, and the menus reaching import, preferences,
 * credits and help. At start it checks for an update as the preferences say.
 */
@SuppressWarnings("serial")
public class SubjectsFrame extends JFrame {
	static Logger logger = Logger.getLogger(SubjectsFrame.class);

	public SubjectsFrame() {
		super("Subjects");
		add(new SearchPanel(), BorderLayout.CENTER);

		JMenuBar bar = new JMenuBar();
		JMenu menu = new JMenu("File");
		menu.add(new ImportAction("Import", this));
		menu.addSeparator();
		menu.add(new AbstractAction("Exit") {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		bar.add(menu);
		menu = new JMenu("Tools");
		menu.add(new SingletonFrame("Preferences", PreferencesFrame.class));
		bar.add(menu);
		menu = new JMenu("Credits");
		menu.add(new SingletonFrame("Order Credits", CreditsFrame.class));
		bar.add(menu);
		menu = new JMenu("Help");
		menu.add(new SingletonFrame("Help", HelpFrame.class));
		bar.add(menu);
		setJMenuBar(bar);

		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);

		checkUpdate(Prefs.getPrefs().getAutomaticUpdate());
	}

	/**
	 * An opened subject row lays its test buttons out in one line; at the table's default width
	 * the last of them (Delete) falls out of sight.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		size.width = Math.max(size.width, 600);
		return size;
	}

	/** Checks (and downloads, or tells of) a newer version on a thread of its own. */
	private void checkUpdate(final Prefs.AutomaticUpdate mode) {
		if (mode == Prefs.AutomaticUpdate.NoCheck)
			return;
		new Thread() {
			public void run() {
				try {
					final DownloadUpdate du = DownloadUpdate.check(SubjectsFrame.this);
					if (du == null)
						return;
					if (mode == Prefs.AutomaticUpdate.Download) {
						du.download();
						return;
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(SubjectsFrame.this, NarrowOptionMessage.get(
									"A new version, " + du.getAvailableVersion()
									+ ", is available. Check for Updates in the Help window downloads it."),
									"Update available", JOptionPane.INFORMATION_MESSAGE);
						}
					});
				} catch (IOException e) {
					logger.warn("Automatic update check failed", e);
				}
			}
		}.start();
	}
}
