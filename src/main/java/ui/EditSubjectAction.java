/*
 * Opens an EditSubjectFrame for each selected subject; nothing opens when the selection is empty.
 */
package ui;

import data.SubjectInfo;

import db.Rows;

import java.awt.event.ActionEvent;

import javax.swing.ListSelectionModel;

/** Opens an edit window for each selected subject. */
@SuppressWarnings("serial")
public class EditSubjectAction extends SelectionAction<SubjectInfo> {
	public EditSubjectAction(String name, ListSelectionModel selection, Rows<SubjectInfo> rows) {
		super(name, selection, rows);
	}

	/**
	 * Each frame is made only for the effect of its constructor, and no reference to it is kept
	 * here.
	 */
	public void actionPerformed(ActionEvent e) {
		for (SubjectInfo subject : getSelections())
			new EditSubjectFrame(subject);
	}
}
