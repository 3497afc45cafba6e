package ui;

import data.SubjectInfo;
import data.TestInfo;

import db.Rows;
import db.Transactional;
import db.TransactionalAspect;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ListSelectionModel;

import org.hibernate.criterion.Restrictions;

/** Opens the export window for all taken tests of the selected subjects. */
@SuppressWarnings("serial")
public class ExportSubjectsAction extends SelectionAction<SubjectInfo> {
	public ExportSubjectsAction(String name, ListSelectionModel selection, Rows<SubjectInfo> rows) {
		super(name, selection, rows);
	}

	public void actionPerformed(ActionEvent e) {
		new ExportFrame(testsOf(getSelections()));
	}

	/** Tests with events (as the subject boxes list them), subject by subject. */
	@Transactional
	private static List<TestInfo> testsOf(List<SubjectInfo> subjects) {
		List<TestInfo> tests = new ArrayList<TestInfo>();
		for (SubjectInfo subject : subjects)
			tests.addAll(TransactionalAspect.query(TestInfo.class,
					Restrictions.conjunction()
					.add(Restrictions.eq("subject", subject))
					.add(Restrictions.isNotEmpty("events"))));
		return tests;
	}
}
