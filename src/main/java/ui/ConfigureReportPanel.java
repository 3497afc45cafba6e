package ui;

import data.Prefs;
import data.TestInfo;

import java.awt.event.ActionEvent;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Picks the pages of a test's report: one box per page, ticked as the preferences say at first.
 * Apply redraws the report with the ticked pages; the preferences are left as they are.
 */
@SuppressWarnings("serial")
public class ConfigureReportPanel extends JPanel
{
	private final Map<Prefs.Page, JCheckBox> boxes = new EnumMap<Prefs.Page, JCheckBox> (Prefs.Page.class);

	public ConfigureReportPanel (final TestInfo test, final ReportPanel reportPanel)
	{
		setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));
		setBorder (new TitledBorder ("Report pages"));
		EnumSet<Prefs.Page> pages = Prefs.getPrefs().getPages();
		for (Prefs.Page page : Prefs.Page.values()) {
			JCheckBox box = new JCheckBox (page.toString(), pages.contains (page));
			boxes.put (page, box);
			add (box);
		}
		add (Box.createVerticalStrut (5));
		add (new JButton (new AbstractAction ("Apply") {
			public void actionPerformed (ActionEvent e) {
				EnumSet<Prefs.Page> selected = EnumSet.noneOf (Prefs.Page.class);
				for (Map.Entry<Prefs.Page, JCheckBox> entry : boxes.entrySet())
					if (entry.getValue().isSelected())
						selected.add (entry.getKey());
				reportPanel.setPages (selected);
				reportPanel.refresh (test);
			} }));
	}
}
