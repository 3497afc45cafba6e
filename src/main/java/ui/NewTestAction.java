/*
 * A Swing action that starts a test for a subject, taken from a ValueModel or from the first
 * selected TestInfo row. testToUse looks up that subject's tests that have no events and offers
 * each one in turn for reuse. Answering No deletes that test and Cancel aborts the action. When a
 * test is chosen or created, a TestEntryFrame opens for it.
 */
package ui;

import com.jgoodies.binding.value.ValueModel;

import data.SubjectInfo;
import data.TestInfo;

import db.Rows;
import db.Transactional;
import db.TransactionalAspect;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Start a new TOVA test
 */
public class NewTestAction extends SelectionAction<TestInfo> {
	
	private final ValueModel selection;
	private Window parentToClose;
	
	/**
	 * For a ValueModel holding a SubjectInfo; the superclass receives no list selection or rows.
	 */
	public NewTestAction(String name, ValueModel selection) {
		super(name, null, null);
		this.selection = selection;
	}
	
	public NewTestAction(String name, ListSelectionModel selection, Rows<TestInfo> testRows) {
		super(name, selection, testRows);
		this.selection = null;
	}

	public void actionPerformed(ActionEvent e) {
		SubjectInfo subjectInfo;
		// The ValueModel, when present, takes precedence over the selected rows.
		if (selection != null) subjectInfo = (SubjectInfo)(selection.getValue());
		else subjectInfo = getSelections().get(0).getSubject();
		
		if (subjectInfo == null) return;
		
		TestInfo testInfo = testToUse(subjectInfo);
		if (testInfo != null) new TestEntryFrame(subjectInfo, testInfo);
		if (parentToClose != null) parentToClose.dispose();
	}
	
	@Transactional
	private TestInfo testToUse(SubjectInfo subjectInfo) {
		// Matches tests belonging to this subject whose events collection is empty.
		List<TestInfo> testHistory = TransactionalAspect.query(TestInfo.class,
				Restrictions.conjunction()
				.add(Restrictions.eq("subject", subjectInfo))
				.add(Restrictions.isEmpty("events")));
		if (testHistory == null || testHistory.isEmpty()) return new TestInfo();
		Session session = TransactionalAspect.getCurrentSession();
		for (Iterator<TestInfo> it = testHistory.iterator(); it.hasNext();) {
			TestInfo incompleteTest = it.next();
			String message = "Existing incomplete session found, created on "
				+ DateFormat.getDateTimeInstance().format(incompleteTest.getDate().getTime());
			if (incompleteTest.getTester() != null &&
					incompleteTest.getTester().length() > 0) {
				message += " by " + incompleteTest.getTester();
			}
			message += ". Reuse this test?";
			int choice = JOptionPane.showConfirmDialog(null, message,
					"Incomplete test found!", JOptionPane.YES_NO_CANCEL_OPTION);
			// Cancel returns null, so actionPerformed opens no TestEntryFrame.
			if (choice == JOptionPane.CANCEL_OPTION) {
				return null;
			} else if (choice == JOptionPane.YES_OPTION) {
				return incompleteTest;
			}
			// Reached when the user declines reuse; the declined test is deleted through the
			// current session before the next one is offered.
			session.delete(incompleteTest);
		}
		// Every incomplete test was declined, so a fresh test is started.
		return new TestInfo();
	}
}
