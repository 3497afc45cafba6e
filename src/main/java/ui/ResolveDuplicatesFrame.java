package ui;

import data.FieldDef;
import data.SubjectInfo;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

import util.SmartCalendarFormat;

/**
 * Possible duplicate subjects. candidateMatches gives the stored subjects, other than the one
 * itself, that may be the same person: born on the same day, of the same gender, with the same
 * first name or the same last name; or with the same first and the same last name, whatever
 * the birth date. Names compare ignoring case and surrounding blanks; a blank name matches
 * nothing.
 *
 * Editing a subject shows its candidates (showProblem) and saves on "Save anyway". An import
 * queues its unsure tests from its own thread (addProblem); finished() then shows them, and the
 * user puts each test on one of the candidates or on its imported subject, saved as a new one.
 */
@SuppressWarnings("serial")
public class ResolveDuplicatesFrame extends JFrame {
	private static final String[] COLUMNS = { "Subject ID", "Name", "Birthdate", "Gender" };
	private static final Format dateFormat = SmartCalendarFormat.getDateInstance(DateFormat.SHORT);
	private static final Format dateTimeFormat = SmartCalendarFormat.getDateTimeInstance(DateFormat.SHORT);

	/** An imported test and the stored subjects it may belong to. */
	private static class Problem {
		final TestInfo test;
		final List<SubjectInfo> candidates;

		Problem(TestInfo test, List<SubjectInfo> candidates) {
			this.test = test;
			this.candidates = candidates;
		}
	}

	private final Runnable save;
	/** Imported tests not yet shown; used on the event thread only. */
	private final List<Problem> problems = new ArrayList<Problem>();

	/** For an import: problems come through addProblem and finished. */
	public ResolveDuplicatesFrame() {
		this(null);
	}

	/** For an edited subject: save runs on "Save anyway". */
	public ResolveDuplicatesFrame(Runnable save) {
		super("Possible Duplicate Subjects");
		this.save = save;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public static List<SubjectInfo> candidateMatches(SubjectInfo s) {
		return candidateMatches(s.getId(), s.getBirthDate(), s.isMale(), s.getFirstName(), s.getLastName());
	}

	@Transactional
	@SuppressWarnings("unchecked")
	public static List<SubjectInfo> candidateMatches(Long id, Calendar birth, Boolean male, String first, String last) {
		boolean hasFirst = first != null && first.trim().length() > 0;
		boolean hasLast = last != null && last.trim().length() > 0;
		Disjunction rules = Restrictions.disjunction();
		if (hasFirst && hasLast)
			rules.add(Restrictions.conjunction()
					.add(Restrictions.eq("firstName", first.trim()).ignoreCase())
					.add(Restrictions.eq("lastName", last.trim()).ignoreCase()));
		if (birth != null && (hasFirst || hasLast)) {
			Calendar day = new GregorianCalendar(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DATE));
			Calendar next = (Calendar) day.clone();
			next.add(Calendar.DATE, 1);
			Disjunction name = Restrictions.disjunction();
			if (hasFirst)
				name.add(Restrictions.eq("firstName", first.trim()).ignoreCase());
			if (hasLast)
				name.add(Restrictions.eq("lastName", last.trim()).ignoreCase());
			Conjunction sameDay = Restrictions.conjunction();
			sameDay.add(Restrictions.ge("birthDate", day)).add(Restrictions.lt("birthDate", next)).add(name);
			if (male != null)
				sameDay.add(Restrictions.eq("male", male));
			rules.add(sameDay);
		} else if (!(hasFirst && hasLast))
			// No rule applies (an empty disjunction would match everyone).
			return new ArrayList<SubjectInfo>();

		Criteria c = TransactionalAspect.getCurrentSession().createCriteria(SubjectInfo.class).add(rules);
		if (id != null)
			c.add(Restrictions.not(Restrictions.idEq(id)));
		return c.list();
	}

	/** Fills the frame with the entered subject and its candidates; the caller shows it. */
	public void showProblem(SubjectInfo subject, List<SubjectInfo> candidates) {
		Box top = Box.createVerticalBox();
		top.add(new JLabel("Stored subjects that may be the same person as"));
		top.add(new JLabel(describe(subject) + ":"));
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Save anyway") {
			public void actionPerformed(ActionEvent e) {
				save.run();
				dispose();
			}
		}));
		buttons.add(new JButton(new DisposeAction(this, "Cancel")));
		fill(top, new JScrollPane(subjectTable(candidates, candidates.size())), buttons);
	}

	/** Queues an imported test whose subject is unsure; any thread may call it. */
	public void addProblem(final TestInfo test, final List<SubjectInfo> candidates) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				problems.add(new Problem(test, candidates));
			}
		});
	}

	/** Ends an import: shows the frame when problems were queued. Any thread may call it. */
	public void finished() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showProblems();
			}
		});
	}

	private void showProblems() {
		if (problems.isEmpty())
			return;
		final List<Problem> shown = new ArrayList<Problem>(problems);
		problems.clear();
		final List<JTable> tables = new ArrayList<JTable>();
		Box list = Box.createVerticalBox();
		for (Problem p : shown) {
			// The last row is the imported subject itself, chosen unless the user picks another.
			List<SubjectInfo> rows = new ArrayList<SubjectInfo>(p.candidates);
			rows.add(p.test.getSubject());
			JTable table = subjectTable(rows, p.candidates.size());
			table.setRowSelectionInterval(rows.size() - 1, rows.size() - 1);
			tables.add(table);
			JScrollPane pane = new JScrollPane(table);
			pane.setBorder(BorderFactory.createTitledBorder("Test of "
					+ dateTimeFormat.format(p.test.getDate()) + " for " + describe(p.test.getSubject())));
			list.add(pane);
		}
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Apply") {
			public void actionPerformed(ActionEvent e) {
				List<SubjectInfo> chosen = new ArrayList<SubjectInfo>();
				for (int i = 0; i < shown.size(); i++) {
					List<SubjectInfo> candidates = shown.get(i).candidates;
					int row = tables.get(i).getSelectedRow();
					chosen.add(row >= 0 && row < candidates.size() ? candidates.get(row) : null);
				}
				save(shown, chosen);
				dispose();
			}
		}));
		buttons.add(new JButton(new DisposeAction(this, "Cancel")));
		fill(new JLabel("Choose the subject of each imported test; a \"New subject\" row imports its own."),
				new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
				buttons);
		setVisible(true);
	}

	private void fill(JComponent top, JComponent center, JComponent buttons) {
		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		content.add(top, BorderLayout.NORTH);
		content.add(center, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		// Many imported tests scroll.
		setSize(getWidth(), Math.min(getHeight(), 600));
		setLocationRelativeTo(null);
	}

	/** Puts each test on its chosen subject, or (null) on its own subject saved as new. */
	@Transactional
	private static void save(List<Problem> shown, List<SubjectInfo> chosen) {
		Session session = TransactionalAspect.getCurrentSession();
		for (int i = 0; i < shown.size(); i++) {
			TestInfo test = shown.get(i).test;
			if (chosen.get(i) != null)
				test.setSubject(chosen.get(i));
			else {
				storeFields(session, "SubjectFieldDef", test.getSubject().getCustomFields());
				session.save(test.getSubject());
			}
			storeFields(session, "SessionFieldDef", test.getCustomFields());
			session.save(test);
		}
	}

	/**
	 * Saves the custom-field definitions not stored yet; a new one named as a stored one is
	 * replaced in the map by the stored one.
	 */
	private static void storeFields(Session session, String entity, Map<FieldDef, String> custom) {
		if (custom == null)
			return;
		for (FieldDef field : new ArrayList<FieldDef>(custom.keySet())) {
			if (field.getId() != null)
				continue;
			FieldDef stored = (FieldDef) session.createCriteria(entity)
					.add(Restrictions.eq("name", field.getName())).uniqueResult();
			if (stored == null)
				session.save(entity, field);
			else
				custom.put(stored, custom.remove(field));
		}
	}

	/** Rows after the first candidates ones are imported subjects, named "New subject". */
	private static JTable subjectTable(final List<SubjectInfo> rows, final int candidates) {
		JTable table = new JTable(new AbstractTableModel() {
			public int getRowCount() {
				return rows.size();
			}

			public int getColumnCount() {
				return COLUMNS.length;
			}

			@Override
			public String getColumnName(int col) {
				return COLUMNS[col];
			}

			public Object getValueAt(int row, int col) {
				SubjectInfo s = rows.get(row);
				switch (col) {
					case 0: return s.getSubject();
					case 1: return row < candidates ? s.getName() : "New subject: " + s.getName();
					case 2: return date(s.getBirthDate());
					default: return s.isMale() ? "Male" : "Female";
				}
			}
		});
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getColumn(1).setPreferredWidth(240);
		table.setPreferredScrollableViewportSize(new Dimension(540, table.getRowHeight() * Math.min(rows.size(), 6)));
		return table;
	}

	private static String describe(SubjectInfo s) {
		return s.getName() + " (subject " + (s.getSubject() == null ? "without number" : s.getSubject()) + "), born "
				+ date(s.getBirthDate()) + ", " + (s.isMale() ? "male" : "female");
	}

	private static String date(Calendar c) {
		return c == null ? "" : dateFormat.format(c);
	}
}
