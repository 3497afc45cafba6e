/*
 * Builds a search screen: one text box sits above two tabs, a subjects table and a sessions table.
 * Both tables are backed by table models that share a single QueryThread started here. Each table
 * takes its columns from a static map, and the names stored in Prefs choose which columns appear
 * and in what order. A preference listener rebuilds a table's column model whenever those names
 * change. Each table has a row of actions whose enabled state follows its selection. The search
 * box's action passes the same text to both models.
 */
package ui;

import data.Prefs;
import data.SubjectInfo;
import data.TestInfo;

import db.QueryThread;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SearchPanel extends TablePanel {
    /**
     * Keys are the property names stored in Prefs. The first argument to column is the model
     * index, and it must match the cases in SubjectTableModel.getValueAt (0 id, 1 last name, 2
     * first name, 3 birthdate, 4 gender). The TableColumn objects are static, so every SearchPanel
     * and every rebuilt column model reuses the same instances.
     */
    private static final Map<String, TableColumn> subjectColumns
            = new HashMap<String, TableColumn>();
    static {
        subjectColumns.put("subject",   column(0, "Subject ID", null));
        subjectColumns.put("lastName",  column(1, "Last", null));
        subjectColumns.put("firstName", column(2, "First", null));
        subjectColumns.put("birthDate", column(3, "Birthdate",
                new DateRenderer(DateFormat.getDateInstance(DateFormat.SHORT))));
        subjectColumns.put("male",      column(4, "Gender",
                new BooleanRenderer("Male", "Female")));
    }

    /**
     * The model indices match SessionTableModel.getValueAt (0 session id, 1 date, 2 last name, 3
     * first name, 4 birthdate). Keys with a subject prefix are the names Prefs uses for the
     * subject's fields as seen from a session.
     */
    private static final Map<String, TableColumn> sessionColumns
            = new HashMap<String, TableColumn>();
    static {
        sessionColumns.put("session",
                column(0, "Session ID", null));
        sessionColumns.put("date",
                column(1, "Test Date",
                        new DateRenderer(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT))));
        sessionColumns.put("subject.lastName",
                column(2, "Last", null));
        sessionColumns.put("subject.firstName",
                column(3, "First", null));
        sessionColumns.put("subject.birthDate",
                column(4, "Birthdate",
                        new DateRenderer(DateFormat.getDateInstance(DateFormat.SHORT))));
    }

    /**
     * Columns are added in the order of columnNames, so the preference array decides both which
     * columns show and their left-to-right order. Every name must be a key of the given map.
     */
    private TableColumnModel makeColumns(Map<String, TableColumn> columns,
                                         String[] columnNames) {
        TableColumnModel columnModel = new DefaultTableColumnModel();
        for (String name: columnNames)
            columnModel.addColumn(columns.get(name));
        return columnModel;
    }

    @SuppressWarnings("serial")
    public SearchPanel() {
        super(new BorderLayout());

        // A single query thread serves both models, so subject and session queries go through the
        // same worker.
        QueryThread queries = new QueryThread();
        queries.start();

        final Prefs prefs = Prefs.getPrefs();
        final SubjectTableModel subjectTableModel = new SubjectTableModel(queries);
        final JTable subjects = new HierarchicalTable(subjectTableModel,
                makeColumns(subjectColumns, prefs.getSubjectColumns()));
        // The new column model is built from the current preference names. Columns kept across the
        // change are the same TableColumn objects, so they carry over whatever state those objects
        // hold, such as width.
        prefs.addPropertyChangeListener("subjectColumns", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                TableColumnModel old = subjects.getColumnModel();
                subjects.setColumnModel(makeColumns(subjectColumns,
                        prefs.getSubjectColumns()));
                // The shared columns let go of the old model, which listens to them.
                while (old.getColumnCount() > 0)
                    old.removeColumn(old.getColumn(0));
            }
        });
        new TableSortMouseListener(subjects.getTableHeader(), subjectTableModel);

        final ListSelectionModel subjectSelectionModel
                = subjects.getSelectionModel();

        // Creating a subject does not depend on the selection, so this is the only subject action
        // that the selection listener below never disables.
        final Action newSubjectAction = new AbstractAction("New") {
            public void actionPerformed(ActionEvent e) {
                new EditSubjectFrame(new SubjectInfo())
                        .setLocationRelativeTo(SearchPanel.this);
            }
        };
        final Action editSubjectAction = new EditSubjectAction("Edit",
                subjectSelectionModel, subjectTableModel);
        final Action deleteSubjectAction = new DeleteSubjectAction("Delete",
                subjectSelectionModel, subjectTableModel);
        addDeleteHandler(subjects, deleteSubjectAction);
        final Action exportSubjectsAction =
                new ExportSubjectsAction("Export", subjectSelectionModel, subjectTableModel);

        // The subjects table uses the same transfer handler instance that SubjectBox installs on
        // its session tables.
        subjects.setTransferHandler(ReassignSubjectHandler.getInstance());

        JPanel subjectsButtons = new JPanel();
        subjectsButtons.add(new JButton(newSubjectAction));
        subjectsButtons.add(new JButton(editSubjectAction));
        subjectsButtons.add(new JButton(deleteSubjectAction));
        subjectsButtons.add(new JButton(exportSubjectsAction));

        // The instance initializer runs valueChanged(null) once when the listener is created. This
        // sets the buttons' enabled state before any selection event arrives. The handler never
        // reads its event argument, so null is acceptable.
        subjectSelectionModel.addListSelectionListener(new ListSelectionListener() {
            { valueChanged(null); }
            public void valueChanged(ListSelectionEvent e) {
                boolean hasSelection
                        = !subjectSelectionModel.isSelectionEmpty();
                editSubjectAction.setEnabled(hasSelection);
                deleteSubjectAction.setEnabled(hasSelection);
                exportSubjectsAction.setEnabled(hasSelection);
            }
        });

        final SessionTableModel sessionTableModel
                = new SessionTableModel(queries);
        final JTable sessions = new JTable(sessionTableModel,
                makeColumns(sessionColumns, prefs.getSessionColumns()));
        prefs.addPropertyChangeListener("sessionColumns",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent event) {
                        TableColumnModel old = sessions.getColumnModel();
                        sessions.setColumnModel(makeColumns(sessionColumns,
                                prefs.getSessionColumns()));
                        // The shared columns let go of the old model, which listens to them.
                        while (old.getColumnCount() > 0)
                            old.removeColumn(old.getColumn(0));
                    }
                });
        new TableSortMouseListener(sessions.getTableHeader(), sessionTableModel);

        final ListSelectionModel sessionSelectionModel
                = sessions.getSelectionModel();

        final Action newSessionAction = new NewTestAction("New",
                sessionSelectionModel, sessionTableModel);
        final Action showSessionAction = new ViewSessionAction("Show",
                sessionSelectionModel, sessionTableModel);
        final Action deleteSessionAction = new DeleteSessionAction("Delete",
                sessionSelectionModel, sessionTableModel);
        addDeleteHandler(sessions, deleteSessionAction);
        final Action exportSessionAction = new AbstractAction("Export") {
            public void actionPerformed(ActionEvent e) {
                List<TestInfo> export = new ArrayList<TestInfo>();
                // No row sorter is set on this table, since sorting goes through the model, so
                // each selected view index is also the model row passed to getRow.
                for (int i : sessions.getSelectedRows())
                    export.add(sessionTableModel.getRow(i));
                new ExportFrame(export);
            }
        };

        JPanel sessionsButtons = new JPanel();
        sessionsButtons.add(new JButton(newSessionAction));
        sessionsButtons.add(new JButton(showSessionAction));
        sessionsButtons.add(new JButton(deleteSessionAction));
        sessionsButtons.add(new JButton(exportSessionAction));

        sessionSelectionModel.addListSelectionListener(new ListSelectionListener() {
            { valueChanged(null); }
            public void valueChanged(ListSelectionEvent e) {
                boolean hasSelection
                        = !sessionSelectionModel.isSelectionEmpty();
                // Starting a new test needs exactly one selected session. With two rows selected,
                // New is disabled while Show, Delete and Export stay enabled.
                newSessionAction.setEnabled(sessions.getSelectedRowCount() == 1);
                showSessionAction.setEnabled(hasSelection);
                deleteSessionAction.setEnabled(hasSelection);
                exportSessionAction.setEnabled(hasSelection);
            }
        });

        JPanel search = new JPanel(new BorderLayout());
        search.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        search.add(new JLabel("Search: "), BorderLayout.WEST);
        final JTextField searchBox = new JTextField();
        search.add(searchBox, BorderLayout.CENTER);

        // The action fires when the user presses Enter in the field. Both models receive the same
        // untrimmed text and each builds its own criteria from it.
        searchBox.setAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                subjectTableModel.setSearchTerm(searchBox.getText());
                sessionTableModel.setSearchTerm(searchBox.getText());
            }
        });

        add(search, BorderLayout.NORTH);

        // The search bar sits in the north of the panel and the tabs fill the centre, so the one
        // search box filters both tabs.
        JTabbedPane tabs = new JTabbedPane();
        tabs.add("Subjects", makeTablePanel("Subjects", subjectsButtons, subjects));
        tabs.add("Sessions", makeTablePanel("Sessions", sessionsButtons, sessions));
        add(tabs);
    }
}
