/*
 * Table model for subject rows (SubjectInfo). It also acts as the hierarchical model, giving each
 * row a SubjectBox child that reuses the model's query thread. Free text becomes Hibernate
 * criteria over names, ids, dates and custom fields. The model reloads on subject changes and
 * ignores test changes.
 */
package ui;

import data.Prefs;
import data.SessionInfo;
import data.SubjectInfo;

import db.HibernateQueryTableModel;
import db.QueryThread;
import db.SubjectTestListener;
import db.SubjectTestModel;

import java.awt.Component;
import java.text.ParseException;
import java.util.Calendar;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.type.StandardBasicTypes;

import util.SmartCalendarFormat;

public class SubjectTableModel extends HibernateQueryTableModel<SubjectInfo>
        implements SubjectTestListener, HierarchicalTableModel {
    private static final SmartCalendarFormat dateFormat
            = SmartCalendarFormat.getDateInstance(-1);

    public SubjectTableModel(QueryThread queries) {
        super(SubjectInfo.class, queries,
                "subject", "lastName", "firstName", "birthDate", "male");
        
        // The initial sort is by last name (column 1) when the column preferences include
        // "lastName", and otherwise by subject id (column 0).
        String columns[] = Prefs.getPrefs().getSubjectColumns();
        boolean name = false;
        for (String c : columns) {
            if (c.equals("lastName")) {
                name = true;
                break;
            }
        }
        sort(name? 1: 0);

        SubjectTestModel.getInstance().addListener(this);
    }

    @Override
    public Object getValueAt(int row, int col) {
        SubjectInfo s = getRow(row);
        switch (col) {
            case 0: return new Integer(s.getSubject());
            case 1: return s.getLastName();
            case 2: return s.getFirstName();
            case 3: return s.getBirthDate();
            case 4: return (s.isMale()? "Male": "Female");
            default: return null;
        }
    }

    /**
     * A new SubjectBox is built on each call, wrapping the row's subject and the inherited query
     * thread.
     */
    public Component getChild(int row) {
        return new SubjectBox(getRow(row), queries);
    }

    /**
     * The text is split on single spaces, and each piece's criterion is OR-ed in. Empty pieces
     * from repeated spaces give null and are skipped. Blank input clears the criterion.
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
     * A date term matches subjects born on that date, or subjects with a session between that
     * moment and one day later. The subquery projects the subject of each matching session, and no
     * name or id test is tried. Any other term matches a case-insensitive substring of either
     * name, an equal subject id if it parses as an integer, or a subject or session custom field
     * containing it. For example, "42" matches subject 42 and names or fields containing 42.
     */
    private static Criterion createCriteria(String term) {
        if (term == null) return null;
        term = term.trim();
        if (term.length() == 0) return null;

        try {
            Calendar date = dateFormat.parseObject(term);
            Calendar end = (Calendar)date.clone();
            end.add(Calendar.DATE, 1);

            DetachedCriteria s = DetachedCriteria.forClass(SessionInfo.class)
                    .setProjection(Projections.property("subject"))
                    .add(Restrictions.between("date", date, end));
            return Restrictions.disjunction()
                    .add(Restrictions.eq("birthDate", date))
                    .add(Subqueries.propertyIn("subjectid", s));
        } catch (ParseException e) { /* not a date */ }

        Junction or = Restrictions.disjunction()
                .add(Restrictions.ilike("lastName", term, MatchMode.ANYWHERE))
                .add(Restrictions.ilike("firstName", term, MatchMode.ANYWHERE));
        try {
            or.add(Restrictions.eq("subject", Integer.parseInt(term)));
        } catch (NumberFormatException e) { /* not a number */ }
        or.add(Restrictions.sqlRestriction("subjectid in (select subjectid from customFields where elt like ?)",
                "%" + term + "%", StandardBasicTypes.STRING));
        or.add(Restrictions.sqlRestriction(
                "subjectid in (select subjectid from sessions where sessionid in (select sessionid from sessionCustomFields where elt like ?))",
                "%" + term + "%", StandardBasicTypes.STRING));
        return or;
    }

    public void fireSubjectsChanged() {
        updateList();
    }

    /**
     * getValueAt reads only subject fields, so a change to a subject's tests leaves every row here
     * unchanged.
     */
    public void fireTestsChanged(SubjectInfo subject) {
        // do nothing
    }
}
