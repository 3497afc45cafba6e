/*
 * Modal dialog that asks for a custom field name and a "Protected?" flag, prefilled from the
 * constructor arguments. Because the dialog is modal and setVisible(true) is called at the end of
 * the constructor, construction blocks until OK or Cancel hides it, so the caller reads getName
 * and isPersonal right afterwards. canceled starts true and only OK clears it, so Cancel or
 * closing the window makes getName return null.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class CustomFieldDialog extends JDialog {
	/**
	 * The anonymous actions use this field to reach the dialog, since inside them "this" is the
	 * action.
	 */
	final JDialog thisDialog;
	
	JTextField name;
	JCheckBox personal;
	boolean canceled = true;

	public CustomFieldDialog(JFrame aParent, String aTitle, String aName, boolean aChecked) throws HeadlessException {
		super(aParent, aTitle, true);
		thisDialog = this;
		setLayout(new BorderLayout());
		
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent e) {
				// Hiding the dialog ends the modal wait inside the constructor.
				thisDialog.setVisible(false);
				canceled = false;
			}
		}));
		buttons.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				thisDialog.setVisible(false);
			}
		}));

		add(new JLabel("Custom field name", SwingConstants.LEFT), BorderLayout.NORTH);
		JPanel fields = new JPanel(new BorderLayout());
		fields.add(name = new JTextField(aName),
				BorderLayout.CENTER);
		fields.add(personal = new JCheckBox("Protected?", aChecked), BorderLayout.SOUTH);
		add(fields, BorderLayout.CENTER);
		
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setVisible(true);
	}
	
	public boolean isPersonal() {
		return personal.isSelected();
	}
	
	/**
	 * Overrides Component.getName, so any code that asks this dialog for its name also gets null
	 * unless OK was pressed.
	 */
	@Override
	public String getName() {
		if (canceled)
			return null;
		return name.getText();
	}

}
