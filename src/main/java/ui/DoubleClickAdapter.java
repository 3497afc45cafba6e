package ui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/** Runs an action (when enabled) on a double click of the left button. */
public class DoubleClickAdapter extends MouseAdapter {
	private final Action action;

	public DoubleClickAdapter(Action action) {
		this.action = action;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && action.isEnabled())
			action.actionPerformed(new ActionEvent(e.getSource(),
					ActionEvent.ACTION_PERFORMED, null));
	}
}
