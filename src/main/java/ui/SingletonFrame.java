package ui;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

/**
 * Opens a frame of the given class, made by its no-argument constructor (the frames show
 * themselves). While the last one made is still displayable it is brought to the front instead,
 * so each class has one live frame however many of these actions exist.
 */
@SuppressWarnings("serial")
public class SingletonFrame extends AbstractAction {
	static final Map<Class<? extends JFrame>, JFrame> frames = new HashMap<Class<? extends JFrame>, JFrame>();
	final Class<? extends JFrame> frameClass;

	public SingletonFrame(String name, Class<? extends JFrame> frameClass) {
		super(name);
		this.frameClass = frameClass;
	}

	public void actionPerformed(ActionEvent e) {
		JFrame frame = frames.get(frameClass);
		if (frame != null && frame.isDisplayable()) {
			frame.toFront();
			return;
		}
		try {
			frames.put(frameClass, frameClass.getDeclaredConstructor().newInstance());
		} catch (Exception ex) {
			new ExceptionDialog(ex.getCause() != null ? ex.getCause() : ex);
		}
	}
}
