/*
 * Supplies a table of one subject's tests, restricted to tests that have at least one event, with
 * columns for test type, date and tester. Rows come from a Hibernate criteria query run through
 * the given QueryThread, and the model reloads when the shared SubjectTestModel reports changes.
 */
package ui;

import data.SubjectInfo;
import data.TestInfo;

import db.HibernateQueryTableModel;
import db.QueryThread;
import db.SubjectTestListener;
import db.SubjectTestModel;

import org.hibernate.criterion.Restrictions;

@SuppressWarnings("serial")
public class TestTableModel extends HibernateQueryTableModel <TestInfo> implements SubjectTestListener
{
	private final SubjectInfo subject;

	public TestTableModel (QueryThread update, SubjectInfo subject)
	{
		super(TestInfo.class, update, "testType", "date", "tester");
		this.subject = subject;
		// Column 1 is the date column, so rows start ordered by test date.
		sort (1);
		setCriterion();
		SubjectTestModel.getInstance().addListener (this);
	}
	public Object getValueAt(int row, int col)
	{
		TestInfo t = getRow(row);
		switch (col)
		{
			case 0: return t.isVisual() ? "Visual" : "Auditory";
			case 1: return t.getDate();
			case 2: return t.getTester();
			default: return null;
		}
	}
	private void setCriterion()
	{
		setCriterion (Restrictions.conjunction()
				.add (Restrictions.eq ("subject", subject))
				.add (Restrictions.isNotEmpty ("events")));
	}
	/**
	 * Only changes to this table's own subject trigger a reload; changes to other subjects are
	 * ignored.
	 */
	public void fireTestsChanged (SubjectInfo subject)
	{
		if (subject.equals (this.subject))
			updateList();
	}
	/**
	 * Any change to the subject list reloads, whatever the subject.
	 */
	public void fireSubjectsChanged()
	{
		updateList();
	}
}
