package ui;

import com.jgoodies.binding.value.ValueModel;

import data.SubjectInfo;

import java.util.Calendar;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer showing the age at the row's date (a Calendar), against the birth date held
 * by a value model; the value is read at each paint, so edits to it show.
 */
@SuppressWarnings("serial")
public class AgeRenderer extends DefaultTableCellRenderer {
	private final ValueModel birthDate;

	public AgeRenderer(ValueModel birthDate) {
		this.birthDate = birthDate;
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof Calendar)
			setText(SubjectInfo.ageString(SubjectInfo.getAge((Calendar) value,
					(Calendar) birthDate.getValue())));
		else
			super.setValue(value);
	}
}
