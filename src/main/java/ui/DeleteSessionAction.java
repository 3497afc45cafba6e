/*
 * Asks the user to confirm deleting the selected tests, then deletes all of them in one
 * transactional call.
 */
package ui;

import data.TestInfo;

import db.Rows;
import db.Transactional;
import db.TransactionalAspect;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.hibernate.Session;

/** Deletes the selected sessions, after the user confirms. */
@SuppressWarnings("serial")
public class DeleteSessionAction extends SelectionAction<TestInfo> {
	public DeleteSessionAction(String name, ListSelectionModel selection, Rows<TestInfo> rows) {
		super(name, selection, rows);
	}

	public void actionPerformed(ActionEvent e) {
		List<TestInfo> tests = getSelections();
		if (tests.isEmpty())
			return;
		// The dialog is placed over the component that fired the event; for any other source, null
		// places it over the screen.
		Component parent = e.getSource() instanceof Component ? (Component) e.getSource() : null;
		int choice = JOptionPane.showConfirmDialog(parent, "Delete " + tests.size()
				+ " session(s)?", "Delete Sessions",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (choice == JOptionPane.YES_OPTION)
			delete(tests);
	}

	/**
	 * The Hibernate session comes from TransactionalAspect inside the transaction this annotation
	 * marks. The passed instances are deleted as given, without being read again first.
	 */
	@Transactional
	static void delete(List<TestInfo> tests) {
		Session session = TransactionalAspect.getCurrentSession();
		for (TestInfo test : tests)
			session.delete(test);
	}
}
