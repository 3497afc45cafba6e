/*
 * Wraps a window's dispose() as a named Swing action, so a button or menu item can close that
 * window.
 */
package ui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that closes (disposes) a window.
 */
@SuppressWarnings("serial")
public class DisposeAction extends AbstractAction {
	private final Window window;

	public DisposeAction(Window window, String name) {
		super(name);
		this.window = window;
	}

	public void actionPerformed(ActionEvent e) {
		window.dispose();
	}
}
