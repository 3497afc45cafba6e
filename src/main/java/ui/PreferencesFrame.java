/*
 * Builds a preferences window where a list on the left switches a CardLayout of titled panels.
 * Most controls are bound through a JGoodies PresentationModel to the shared Prefs object, so each
 * edit is written into that object as it is made, and there is no apply step. The two custom-field
 * panels work differently. They read field definitions from the database once, at construction.
 * Their Add, Edit and Remove buttons then update two parallel in-memory list models and the
 * matching rows through the @Transactional helpers. The constructor packs and shows the frame
 * itself, so creating an instance is all a caller does.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;

import data.FieldDef;
import data.Prefs;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class PreferencesFrame extends JFrame {
	public static void main(String[] args) {
		new PreferencesFrame();
	}

	/**
	 * cardPanel must exist before the first createTab call, because createTab adds each panel to
	 * it. Each createTab result is reassigned to p, so the controls that follow go into the most
	 * recently created tab. The list order comes from the enum, not from this creation order.
	 */
	public PreferencesFrame() {
		super("Preferences");

		setLayout(new BorderLayout());

		// Final so the list selection listener below can switch cards with it.
		final CardLayout cl = new CardLayout();
		cardPanel = new JPanel(cl);
		add(cardPanel, BorderLayout.CENTER);

		// Every string passed to getModel below must name a bean property of Prefs, for example
		// "launchOption" or "TOPASPort".
		model = new PresentationModel<>(Prefs.getPrefs());
		JComponent p;

		p = createTab(makeCustomFieldsPanel(Tabs.CUSTOM_SUBJECT_FIELDS.title, "SubjectFieldDef"), Tabs.CUSTOM_SUBJECT_FIELDS);

		p = createTab(makeCustomFieldsPanel(Tabs.CUSTOM_SESSION_FIELDS.title, "SessionFieldDef"), Tabs.CUSTOM_SESSION_FIELDS);

		p = createTab(Box.createVerticalBox(), Tabs.SESSION_LAUNCH);
		p.add(BasicComponentFactory.createCheckBox(model.getModel("verifyLaunchSettings"), "<html>Verify launch settings before launching test"));

		p.add(Box.createRigidArea(new Dimension(0, 10)));
		Box fields = Box.createVerticalBox();
		fields.setBorder(BorderFactory.createTitledBorder("Default Test Options"));
		fields.add(new JLabel("Launch T.O.V.A. session using:"));
		// One ValueModel is shared by the three radio buttons; each button is selected when the
		// value equals its own LaunchOption constant, and clicking it writes that constant back.
		final ValueModel launchOptionModel = model.getModel("launchOption");
		fields.add(BasicComponentFactory.createRadioButton(launchOptionModel, Prefs.LaunchOption.GRLDR, "Test grloader"));
		fields.add(BasicComponentFactory.createRadioButton(launchOptionModel, Prefs.LaunchOption.USB, "T.O.V.A. USB Device"));
		fields.add(BasicComponentFactory.createRadioButton(launchOptionModel, Prefs.LaunchOption.PTE, "T.O.V.A. Precision Test Environment"));

		Box options = Box.createVerticalBox();
		options.setBorder(new EmptyBorder(0, 24, 0, 0));
		final JCheckBox useBootCD;
		options.add(useBootCD = BasicComponentFactory.createCheckBox(model.getModel("useBootCD"), "Use Boot CD"));
		final JCheckBox rebootLater;
		options.add(rebootLater = BasicComponentFactory.createCheckBox(model.getModel("rebootLater"), "Reboot Later"));
		fields.add(options);

		// The instance initializer runs propertyChange(null) once, so the two check boxes start in
		// the right enabled state before any change; the event argument is never read, so null is
		// harmless. Choosing USB or GRLDR disables both boxes, and choosing PTE enables them.
		launchOptionModel.addValueChangeListener(new PropertyChangeListener() {
			// apply the initial enabled state right away
			{
				propertyChange(null);
			}

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				boolean enabled = launchOptionModel.getValue().toString().equals("PTE");
				useBootCD.setEnabled(enabled);
				rebootLater.setEnabled(enabled);
			}
		});
		p.add(fields);

		p = createTab(Box.createVerticalBox(), Tabs.UPDATES);

		ValueModel valueModel = model.getModel("automaticUpdate");
		p.add(BasicComponentFactory.createRadioButton(valueModel, Prefs.AutomaticUpdate.Download, "Download automatically"));
		p.add(BasicComponentFactory.createRadioButton(valueModel, Prefs.AutomaticUpdate.CheckOnly, "Check, but notify only"));
		p.add(BasicComponentFactory.createRadioButton(valueModel, Prefs.AutomaticUpdate.NoCheck, "Do not check automatically"));

		p = createTab(Box.createVerticalBox(), Tabs.PHI);

		valueModel = model.getModel("subjectDisplayOption");
		p.add(BasicComponentFactory.createRadioButton(valueModel, Prefs.SubjectDisplayOption.SHOW_ONE, "Display only one subject when matched by a search"));
		p.add(BasicComponentFactory.createRadioButton(valueModel, Prefs.SubjectDisplayOption.BUTTON, "Display a 'Show all' button on the Subject Table"));
		p.add(BasicComponentFactory.createRadioButton(valueModel, Prefs.SubjectDisplayOption.SHOW_ALL, "Display multiple subjects in the Subject Table"));

		p = createTab(Box.createVerticalBox(), Tabs.OTHER);

		p.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		valueModel = model.getModel("autoTestTime");
		p.add(BasicComponentFactory.createCheckBox(valueModel, "Automatic Test Date/Time"));

		valueModel = model.getModel("uniqueIDs");
		p.add(BasicComponentFactory.createCheckBox(valueModel, "Enforce unique IDs"));

		JPanel p2 = new LabelledPanel();
		valueModel = model.getModel("TOPASPort");
		p2.add("T.O.V.A. PTE Activation Service port", BasicComponentFactory.createIntegerField(valueModel));
		p.add(p2);

		// The list shows the Tabs constants in declaration order, with each title as its text. The
		// selected title is also the card name, which matches the key createTab used.
		final JList tabs = new JList<>(Tabs.values());
		tabs.setSelectedIndex(0);
		// By default CardLayout shows the first card added, which is the custom subject fields
		// panel. Calling valueChanged(null) here shows the card for selected index 0, Session
		// Launch, so the card agrees with the list from the start.
		tabs.addListSelectionListener(new ListSelectionListener() {
			// show the initially selected tab right away
			{
				valueChanged(null);
			}

			@Override
			public void valueChanged(ListSelectionEvent e) {
				cl.show(cardPanel, tabs.getSelectedValue().toString());
			}
		});
		JScrollPane sp;
		add(sp = new JScrollPane(tabs), BorderLayout.WEST);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		p = new JPanel();
		add(p, BorderLayout.SOUTH);
		JButton close = new JButton(new DisposeAction(this, "Close"));
		p.add(close);
		// Making Close the default button lets the Enter key dispose the window.
		getRootPane().setDefaultButton(close);

		// pack runs before setLocationRelativeTo(null) so the final size is known when the frame
		// is centered on the screen.
		pack();
		setLocationRelativeTo(null);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setVisible(true);
		tabs.requestFocusInWindow();
	}

	/**
	 * The declaration order sets the order of the tab list. Each title is both the list text,
	 * through toString, and the CardLayout card name.
	 */
	public enum Tabs {
		SESSION_LAUNCH("Session Launch"), UPDATES("Updates"), CUSTOM_SUBJECT_FIELDS("Custom subject fields"), CUSTOM_SESSION_FIELDS("Custom session fields"), PHI(
				"Protected health information"), OTHER("Other");

		public String title;

		Tabs(String tabTitle) {
			title = tabTitle;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * The names and the personal flags come from two separate queries, both ordered by id, so
	 * index i in customModel and in personalsModel describes the same row. Every button below
	 * keeps that pairing by adding, setting or removing at the same index in both models. The
	 * entity argument is the Hibernate entity name; removeField also uses it to choose the value
	 * table.
	 */
	private static JPanel makeCustomFieldsPanel(String title, final String entity) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createTitledBorder(title));

		final DefaultListModel<String> customModel = new DefaultListModel<>();
		final DefaultListModel<Boolean> personalsModel = new DefaultListModel<>();

		for (String name : fieldNames(entity)) {
			customModel.addElement(name);
		}
		for (Boolean personal : fieldPersonals(entity)) {
			personalsModel.addElement(personal);
		}

		final JList customList = new JList<>(customModel);
		p.add(new JScrollPane(customList), BorderLayout.CENTER);

		JPanel buttons = new JPanel();

		buttons.add(new JButton(new AbstractAction("Add") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The name is trimmed. A null result, a blank name or a name already in the list
				// ends the action with no change. For example, "  Age " becomes "Age" and is
				// dropped if "Age" is already listed. Otherwise both models grow together and the
				// row is saved.
				CustomFieldDialog dialog = new CustomFieldDialog(null, "Add Custom Field", "", true);
				String name = dialog.getName();

				if (name == null) { return; }
				name = name.trim();
				if (name.length() <= 0) { return; }
				if (customModel.contains(name)) { return; }

				customModel.addElement(name);
				personalsModel.addElement(dialog.isPersonal());
				addField(entity, name, dialog.isPersonal());
			}
		}));

		buttons.add(new JButton(new AbstractAction("Edit") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With no selection the index is -1 and nothing happens.
				int sel = customList.getSelectedIndex();
				if (sel >= 0) {
					String oldName = customModel.get(sel);
					CustomFieldDialog dialog = new CustomFieldDialog(null, "Edit Custom Field", oldName, personalsModel.get(sel));
					String name = dialog.getName();

					if (name == null) { return; }
					name = name.trim();
					if (name.length() <= 0) { return; }
					// An existing name is rejected only when it differs from the old one, so
					// keeping the same name lets the user change just the personal flag. Renaming
					// "Age" to "Height" when "Height" already exists is ignored.
					if (customModel.contains(name) && !oldName.equals(name)) { return; }

					customModel.set(sel, name);
					personalsModel.set(sel, dialog.isPersonal());
					changeField(entity, oldName, name, dialog.isPersonal());
				}
			}
		}));

		buttons.add(new JButton(new AbstractAction("Remove") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The database row is removed using the name at sel before both models drop that
				// index.
				int sel = customList.getSelectedIndex();
				if (sel >= 0) {
					removeField(entity, customModel.get(sel));
					customModel.remove(sel);
					personalsModel.remove(sel);
				}
			}
		}));

		p.add(buttons, BorderLayout.SOUTH);

		return p;
	}

	private final PresentationModel<Prefs> model;

	/**
	 * The card key and the border title are both tab.title, and that is the string the list
	 * listener passes to CardLayout.show.
	 */
	private JComponent createTab(JComponent panel, Tabs tab) {
		cardPanel.add(panel, tab.title);
		panel.setBorder(BorderFactory.createTitledBorder(tab.title));

		return panel;
	}

	/**
	 * Returns names in id order for the given Hibernate entity name. An empty table gives an
	 * empty list.
	 */
	@Transactional
	private static List<String> fieldNames(String entity) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria c = session.createCriteria(entity);
		c.setProjection(Projections.property("name"));
		c.addOrder(Order.asc("id"));
		// Each row has a single projected column, read at index 0. The cursor is closed once the
		// loop has read every row.
		ScrollableResults results = c.scroll(ScrollMode.FORWARD_ONLY);

		List<String> names = new ArrayList<>();
		while (results.next())
			names.add((String) results.get(0));
		results.close();

		return names;
	}

	/**
	 * Runs the same criteria and id ordering as fieldNames but projects "personal", so the two
	 * lists line up by position.
	 */
	@Transactional
	private static List<Boolean> fieldPersonals(String entity) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria c = session.createCriteria(entity);
		c.setProjection(Projections.property("personal"));
		c.addOrder(Order.asc("id"));
		ScrollableResults results = c.scroll(ScrollMode.FORWARD_ONLY);

		List<Boolean> personals = new ArrayList<>();
		while (results.next())
			personals.add((Boolean) results.get(0));
		results.close();

		return personals;
	}

	/**
	 * Looks the field up by name, and uniqueResult returns null when there is no match. A new
	 * FieldDef is saved only in that case, so a duplicate name leaves the table unchanged. The
	 * save is made under the entity name because the same FieldDef class serves both entities.
	 */
	@Transactional
	private static void addField(String entity, String name, boolean isPersonal) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria c = session.createCriteria(entity);
		c.add(Restrictions.eq("name", name));
		FieldDef field = (FieldDef) c.uniqueResult();

		if (field == null) {
			field = new FieldDef(name);
			field.setPersonal(isPersonal);
			session.save(entity, field);
		}
	}

	/**
	 * Finds the row by its old name and updates its name and flag in place; if no row has that
	 * name, nothing changes.
	 */
	@Transactional
	private static void changeField(String entity, String oldName, String name, boolean isPersonal) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria c = session.createCriteria(entity);
		c.add(Restrictions.eq("name", oldName));
		FieldDef field = (FieldDef) c.uniqueResult();

		if (field != null) {
			field.setName(name);
			field.setPersonal(isPersonal);
			session.update(entity, field);
		}
	}

	/**
	 * The value table is chosen from the entity name. "SubjectFieldDef" maps to customFields, and
	 * any other entity maps to sessionCustomFields. Its rows are matched on fielddefid with the
	 * field's id. Nothing is deleted when no field has the name.
	 */
	@Transactional
	static void removeField(String entity, String name) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria c = session.createCriteria(entity);
		c.add(Restrictions.eq("name", name));
		FieldDef field = (FieldDef) c.uniqueResult();

		if (field != null) {
			// The values stored in the field refer to it, so they go first.
			session.createSQLQuery("delete from " + (entity.equals("SubjectFieldDef") ? "customFields" : "sessionCustomFields")
					+ " where fielddefid = ?").setLong(0, field.getId()).executeUpdate();
			session.delete(field);
		}
	}

	/**
	 * Assigned in the constructor before any createTab call, and read by createTab and by the list
	 * listener.
	 */
	JPanel cardPanel;
}
