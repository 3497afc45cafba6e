/*
 * Table model for session rows (TestInfo), loaded through the Hibernate query base class over five
 * properties. It turns free text into Hibernate criteria and reloads whenever SubjectTestModel
 * reports a change to subjects or tests.
 */
package ui;

import data.Prefs;
import data.SubjectInfo;
import data.TestInfo;

import db.HibernateQueryTableModel;
import db.QueryThread;
import db.SubjectTestListener;
import db.SubjectTestModel;

import java.text.ParseException;
import java.util.Calendar;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;

import util.SmartCalendarFormat;

public class SessionTableModel extends HibernateQueryTableModel<TestInfo>
        implements SubjectTestListener {
    private static final SmartCalendarFormat dateFormat
            = SmartCalendarFormat.getDateInstance(-1);

    public SessionTableModel(QueryThread queries) {
        super(TestInfo.class, queries,
                "session", "date",
                "subject.lastName", "subject.firstName", "subject.birthDate");
        
        // The initial sort depends on whether the user's column preferences include "date". If
        // they do, sort(1) is called twice on the date column; otherwise the model sorts once by
        // session id.
        String columns[] = Prefs.getPrefs().getSessionColumns();
        boolean date = false;
        for (String c : columns) {
            if (c.equals("date")) {
                date = true;
                break;
            }
        }
        if (date) {
            sort(1);
            sort(1);
        } else {
            sort(0);
        }

        SubjectTestModel.getInstance().addListener(this);
    }

    @Override
    public Object getValueAt(int row, int col) {
        TestInfo t = getRow(row);
        switch (col) {
            case 0: return new Integer(t.getSession());
            case 1: return t.getDate();
            case 2: return t.getSubject().getLastName();
            case 3: return t.getSubject().getFirstName();
            case 4: return t.getSubject().getBirthDate();
            default: return null;
        }
    }

    /**
     * Only session id (0) and date (1) pass through. The subject name and birthdate columns map to
     * -1. For example, sort(3) becomes super.sort(-1).
     */
    @Override
    public void sort(int column) {
        if (column <= 1)
            super.sort(column);
        else
            super.sort(-1);
    }

    /**
     * The text is split on single spaces, and the pieces are OR-ed together. For example, "12
     * smith" matches sessions that match either piece. A double space yields an empty piece, which
     * createCriteria turns into null and which is then skipped.
     */
    public void setSearchTerm(String term) {
        term = (term == null? "": term.trim());
        if (term.length() == 0) {
            setCriterion(null);
            return;
        }
        Disjunction d = Restrictions.disjunction();
        for (String t: term.split(" ")) {
            Criterion c = createCriteria(t);
            if (c != null)
                d.add(c);
        }
        setCriterion(d);
    }

    /**
     * A term that parses as a date matches only sessions whose date lies between that moment and
     * one day later, and no other test is tried. Any other term matches either an equal session
     * id, if the term is an integer, or a session custom field containing it.
     */
    private static Criterion createCriteria(String term) {
        if (term == null) return null;
        term = term.trim();
        if (term.length() == 0) return null;

        try {
            Calendar date = dateFormat.parseObject(term);
            Calendar end = (Calendar)date.clone();
            end.add(Calendar.DATE, 1);
            return Restrictions.between("date", date, end);
        } catch (ParseException e) { /* not a date */ }

        Junction or = Restrictions.disjunction();
        try {
            or.add(Restrictions.eq("session", Integer.parseInt(term)));
        } catch (NumberFormatException e) { /* not a number */ }
        or.add(Restrictions.sqlRestriction("sessionid in (select sessionid from sessionCustomFields where elt like ?)",
                "%" + term + "%", StandardBasicTypes.STRING));
        return or;
    }

    /**
     * Both kinds of change trigger a full reload, because each row shows subject fields as well as
     * session fields.
     */
    public void fireSubjectsChanged() {
        updateList();
    }

    public void fireTestsChanged(SubjectInfo subject) {
        updateList();
    }
}
