/*
 * Opens a separate ViewTestFrame window for each selected test, so selecting three rows opens
 * three windows.
 */
package ui;

import data.TestInfo;

import db.Rows;

import java.awt.event.ActionEvent;

import javax.swing.ListSelectionModel;

@SuppressWarnings("serial")
public class ViewSessionAction extends SelectionAction <TestInfo>
{
	public ViewSessionAction (String label, ListSelectionModel selection, Rows <TestInfo> model)
	{
		super (label, selection, model);
	}
	public void actionPerformed (ActionEvent e)
	{
		for (TestInfo session : getSelections())
			new ViewTestFrame (session);
	}
}
