package ui;

import data.SubjectInfo;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.hibernate.Session;

/**
 * Moves sessions to another subject by drag and drop: the selected rows of a subject box's test
 * table are dragged onto a row of the subjects table.
 */
@SuppressWarnings("serial")
public class ReassignSubjectHandler extends TransferHandler {
	private static final DataFlavor SESSIONS = new DataFlavor(
			DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List", "Sessions");
	private static final ReassignSubjectHandler instance = new ReassignSubjectHandler();

	public static ReassignSubjectHandler getInstance() {
		return instance;
	}

	private ReassignSubjectHandler() {
	}

	@Override
	public int getSourceActions(JComponent c) {
		return isTable(c, TestTableModel.class) ? MOVE : NONE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		if (!isTable(c, TestTableModel.class))
			return null;
		JTable table = (JTable) c;
		TestTableModel model = (TestTableModel) table.getModel();
		final List<TestInfo> tests = new ArrayList<TestInfo>();
		for (int row : table.getSelectedRows())
			tests.add(model.getRow(row));
		if (tests.isEmpty())
			return null;
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { SESSIONS };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return SESSIONS.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				return tests;
			}
		};
	}

	/** Only a drop on a row of the subjects table (any drop mode: the row under the pointer). */
	@Override
	public boolean canImport(TransferSupport support) {
		if (!support.isDrop() || !support.isDataFlavorSupported(SESSIONS)
				|| !isTable(support.getComponent(), SubjectTableModel.class))
			return false;
		int row = ((JTable.DropLocation) support.getDropLocation()).getRow();
		return row >= 0 && row < ((JTable) support.getComponent()).getRowCount();
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean importData(TransferSupport support) {
		if (!canImport(support))
			return false;
		JTable table = (JTable) support.getComponent();
		int row = ((JTable.DropLocation) support.getDropLocation()).getRow();
		SubjectInfo subject = ((SubjectTableModel) table.getModel()).getRow(row);
		try {
			move((List<TestInfo>) support.getTransferable().getTransferData(SESSIONS), subject);
		} catch (UnsupportedFlavorException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * The tests' subject becomes the given one. Each is loaded in this session first, so that
	 * the update knows the old subject and its opened row hears of the move too.
	 */
	@Transactional
	static void move(List<TestInfo> tests, SubjectInfo subject) {
		Session session = TransactionalAspect.getCurrentSession();
		for (TestInfo test : tests) {
			TestInfo stored = (TestInfo) session.get(TestInfo.class, test.getId());
			if (stored != null)
				stored.setSubject(subject);
		}
	}

	private static boolean isTable(Object c, Class<?> modelClass) {
		return c instanceof JTable && modelClass.isInstance(((JTable) c).getModel());
	}
}
