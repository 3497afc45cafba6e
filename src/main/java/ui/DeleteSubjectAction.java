package ui;

import data.SessionInfo;
import data.SubjectInfo;

import db.Rows;
import db.Transactional;
import db.TransactionalAspect;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/** Deletes the selected subjects with all their sessions, after the user confirms. */
@SuppressWarnings("serial")
public class DeleteSubjectAction extends SelectionAction<SubjectInfo> {
	public DeleteSubjectAction(String name, ListSelectionModel selection, Rows<SubjectInfo> rows) {
		super(name, selection, rows);
	}

	public void actionPerformed(ActionEvent e) {
		List<SubjectInfo> subjects = getSelections();
		if (subjects.isEmpty())
			return;
		Component parent = e.getSource() instanceof Component ? (Component) e.getSource() : null;
		int choice = JOptionPane.showConfirmDialog(parent, "Delete " + subjects.size()
				+ " subject(s) and all their sessions?", "Delete Subjects",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (choice == JOptionPane.YES_OPTION)
			delete(subjects);
	}

	/**
	 * The subjects are read again in this session (their sessions hold the stored instances),
	 * and their sessions are deleted before them.
	 */
	@Transactional
	static void delete(List<SubjectInfo> subjects) {
		Session session = TransactionalAspect.getCurrentSession();
		for (SubjectInfo subject : subjects) {
			Object stored = session.get(SubjectInfo.class, subject.getId());
			if (stored == null)
				continue;
			for (Object s : session.createCriteria(SessionInfo.class)
					.add(Restrictions.eq("subject", stored)).list())
				session.delete(s);
			session.delete(stored);
		}
	}
}
