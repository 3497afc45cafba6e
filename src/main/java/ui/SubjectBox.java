/*
 * Builds a panel listing one subject's tests. SubjectTableModel.getChild creates one for each
 * expanded subject row in the hierarchical table. The table sits directly in the panel with its
 * header placed on top, and a row of flat buttons below. The buttons view, compare, export or
 * delete the selected tests, or start a new one for the subject. A PresentationModel around the
 * subject feeds its birthdate to the age column and the subject itself to the New action.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.value.ValueModel;

import data.SubjectInfo;
import data.TestInfo;

import db.QueryThread;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;

public class SubjectBox extends TablePanel {
    /**
     * An empty inset, wider on the left, is wrapped around an etched line, so the box appears
     * indented under its subject row.
     */
    private static final Border SESSIONS_BORDER
            = BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(20, 40, 20, 20),
                    BorderFactory.createEtchedBorder());

    /**
     * Three columns read model column 1 and differ only in their renderer: date, time, and age
     * measured against the given birthdate. Type reads column 0 with two enum labels, and Tester
     * reads column 2.
     */
    private static TableColumnModel makeSessionColumnModel(ValueModel birthDate) {
        TableColumnModel model = new DefaultTableColumnModel();
        model.addColumn(column(0, "Type",
                new EnumRenderer("Auditory", "Visual")));
        model.addColumn(column(1, "Date",
                new DateRenderer(DateFormat.getDateInstance(DateFormat.SHORT))));
        model.addColumn(column(1, "Time",
                new DateRenderer(DateFormat.getTimeInstance(DateFormat.SHORT))));
        model.addColumn(column(1, "Age",
                new AgeRenderer(birthDate)));
        model.addColumn(column(2, "Tester", null));
        return model;
    }

    public SubjectBox(SubjectInfo subject, QueryThread update) {
        super(new BorderLayout());

        setBorder(SESSIONS_BORDER);
        setOpaque(true);
        setBackground(Color.WHITE);

        // The "birthDate" value model lets AgeRenderer read the birthdate through the
        // PresentationModel. The bean channel hands NewTestAction the subject this box was built
        // for.
        final PresentationModel<SubjectInfo> subjectModel
                = new PresentationModel<SubjectInfo>(subject);
        final TestTableModel testModel = new TestTableModel(update, subject);
        final JTable tests = new JTable(testModel,
                makeSessionColumnModel(subjectModel.getModel("birthDate")));

        tests.setShowGrid(false);
        tests.setColumnSelectionAllowed(false);
        tests.getTableHeader().setReorderingAllowed(false);
        // The table is not inside a scroll pane, so its header would not show on its own. It is
        // added here by hand above the rows.
        add(tests.getTableHeader(), BorderLayout.NORTH);
        add(tests, BorderLayout.CENTER);

        // New does not depend on the selection, so the selection listener never changes its state.
        final NewTestAction newTest
                = new NewTestAction("New", subjectModel.getBeanChannel());
        final ViewSessionAction viewSession
                = new ViewSessionAction("Show", tests.getSelectionModel(), testModel);
        final CompareSessionAction compare
                = new CompareSessionAction("Compare", tests.getSelectionModel(), testModel);
        final Action exportAction = new AbstractAction("Export") {
            public void actionPerformed(ActionEvent e) {
                List<TestInfo> export = new ArrayList<TestInfo>();
                for (int i : tests.getSelectedRows())
                    export.add(testModel.getRow(i));
                new ExportFrame(export);
            }
        };
        final DeleteSessionAction deleteSessionAction
                = new DeleteSessionAction("Delete",
                        tests.getSelectionModel(), testModel);
        addDeleteHandler(tests, deleteSessionAction);

        JPanel sessionsButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        sessionsButtons.add(button(newTest));
        sessionsButtons.add(button(viewSession));
        sessionsButtons.add(button(compare));
        sessionsButtons.add(button(exportAction));
        sessionsButtons.add(button(deleteSessionAction));
        add(sessionsButtons, BorderLayout.SOUTH);

        tests.addMouseListener(new DoubleClickAdapter(viewSession));
        // The listener calls valueChanged(null) once when created, so the buttons start in the
        // right state. Compare needs at least two selected rows; View, Export and Delete need at
        // least one.
        tests.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            { valueChanged(null); }
            public void valueChanged(ListSelectionEvent e) {
                final int numSelected = tests.getSelectedRowCount();
                viewSession.setEnabled(numSelected > 0);
                compare.setEnabled(numSelected > 1);
                exportAction.setEnabled(numSelected > 0);
                deleteSessionAction.setEnabled(numSelected > 0);
            }
        });

        // Dragging is enabled so selected tests can be dragged from this table, and the shared
        // transfer handler is the same one SearchPanel puts on the subjects table.
        tests.setDragEnabled(true);
        tests.setTransferHandler(ReassignSubjectHandler.getInstance());
    }

    /**
     * The border and content area are turned off so the buttons blend into the white panel.
     */
    private static JButton button(Action action) {
        JButton button = new JButton(action);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        return button;
    }
}
