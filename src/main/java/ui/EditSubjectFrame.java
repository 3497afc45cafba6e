/*
 * Edits a SubjectInfo through a JGoodies PresentationModel; every field is bound to a buffered
 * model, so edits reach the bean only when save calls triggerCommit. Custom fields come from
 * SubjectFieldDef rows; each one is wrapped in a MapValueAdapter over the customFields map and
 * buffered on the same trigger channel. Save reads the buffered values and passes them to
 * validate, which checks the birth date and age and searches for likely duplicate subjects. It
 * then either saves at once or opens ResolveDuplicatesFrame, whose callback saves. save commits
 * the buffers, assigns the next subject number if none was given, stores the bean in the current
 * Hibernate session and closes the window.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;

import data.FieldDef;
import data.SubjectInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFormattedTextField.AbstractFormatter;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.hibernate.Session;

import util.EmptyFormatter;
import util.SmartCalendarFormat;

public class EditSubjectFrame extends JFrame {
	private final PresentationModel<SubjectInfo> subjectModel;

	public EditSubjectFrame(SubjectInfo subject) {
		super("Edit Subject");

		subjectModel = new PresentationModel(subject);
		JPanel fields = new LabelledPanel();
		fields.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		NumberFormat nf = NumberFormat.getInstance();
		// With grouping off, subject 12345 is shown as "12345" rather than "12,345", so it parses
		// back as a plain integer.
		nf.setGroupingUsed(false);
		BufferedValueModel idModel = subjectModel.getBufferedModel("subject");
		JFormattedTextField id = BasicComponentFactory.createIntegerField(idModel, nf);
		id.setColumns(30);
		fields.add("Subject Id:", id);

		BufferedValueModel nameModel = subjectModel.getBufferedModel("name");
		fields.add("Name:", BasicComponentFactory.createTextField(nameModel, false));

		Container dob = Box.createHorizontalBox();
		final ValueModel birthDateModel = subjectModel.getBufferedModel("birthDate");
		EmptyFormatter birthDateFormatter = new EmptyFormatter(SmartCalendarFormat.getDateInstance(DateFormat.SHORT));
		JTextField birthField = BasicComponentFactory.createFormattedTextField(birthDateModel, birthDateFormatter);
		// Parses the text with the field's own formatter and computes the age against today; an
		// unparsable date or an age outside 2 to 125 shows an error and returns false, and
		// shouldYieldFocus delegates here so focus stays in the field until the date is fixed.
		birthField.setInputVerifier(new InputVerifier() {
			@Override
			public boolean verify(JComponent input) {
				if (input instanceof JFormattedTextField) {
					JFormattedTextField ftf = (JFormattedTextField) input;
					AbstractFormatter formatter = ftf.getFormatter();
					if (formatter != null) {
						String text = ftf.getText();
						try {
							double years = SubjectInfo.getAge(new GregorianCalendar(), (Calendar) formatter.stringToValue(text));
							if (years < 2 || years > 125) {
								JOptionPane.showMessageDialog(EditSubjectFrame.this, "The subject must be between 2 and 125 years of age. Please verify the birth date.", "Invalid age", JOptionPane.ERROR_MESSAGE);
								return false;
							}
						} catch (ParseException pe) {
							JOptionPane.showMessageDialog(EditSubjectFrame.this, "This date was not recognized. Please enter a valid date.", "Invalid date", JOptionPane.ERROR_MESSAGE);
							return false;
						}
					}
				}
				return true;
			}

			@Override
			public boolean shouldYieldFocus(JComponent input) {
				return verify(input);
			}
		});
		dob.add(birthField);
		// The age label is derived by AgeConverter from the same buffered birth-date model as the
		// text field.
		dob.add(BasicComponentFactory.createLabel(new AgeConverter(birthDateModel)));
		fields.add("Birthdate:", dob);

		JPanel genderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// Both radio buttons share one model: choosing Male stores TRUE and Female stores FALSE.
		final ValueModel genderModel = subjectModel.getBufferedModel("male");
		genderPanel.add(BasicComponentFactory.createRadioButton(genderModel, Boolean.TRUE, "Male"));
		genderPanel.add(BasicComponentFactory.createRadioButton(genderModel, Boolean.FALSE, "Female"));
		fields.add("Gender:", genderPanel);

		// The custom-field buffers use the model's own trigger channel, so the single
		// triggerCommit in save flushes them along with the standard fields.
		ValueModel trigger = subjectModel.getTriggerChannel();
		ValueModel customFieldsModel = subjectModel.getModel("customFields");
		for (FieldDef customField : getFields()) {
			ValueModel model = new MapValueAdapter(customFieldsModel, customField);
			BufferedValueModel buffer = new BufferedValueModel(model, trigger);
			fields.add(customField + ":", BasicComponentFactory.createTextField(buffer, false));
		}

		add(fields, BorderLayout.CENTER);

		Box subjectButtonBox = Box.createHorizontalBox();
		@SuppressWarnings("serial")
		final Action saveAction = new AbstractAction("Save") {
			public void actionPerformed(ActionEvent e) {
				// Values come from the buffers, not the bean, because the bean is updated only at
				// commit; the bean's database id is passed to candidateMatches together with the
				// typed values.
				Long id = subjectModel.getBean().getId();
				Calendar birthDate = (Calendar) birthDateModel.getValue();
				Boolean gender = (Boolean) genderModel.getValue();
				String name = (String) nameModel.getValue();
				Integer subjectNumber = (Integer) idModel.getValue();
				validate(id, birthDate, gender, name, subjectNumber);
			}
		};
		Action revertAction = new DisposeAction(this, "Cancel");
		subjectButtonBox.add(Box.createHorizontalGlue());
		subjectButtonBox.add(new JButton(saveAction));
		JButton cancel = new JButton(revertAction);
		// Cancel closes the form even while the birth date is refused.
		cancel.setVerifyInputWhenFocusTarget(false);
		subjectButtonBox.add(cancel);
		subjectButtonBox.add(Box.createHorizontalGlue());
		add(subjectButtonBox, BorderLayout.SOUTH);

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Repeats the verifier's age rule because Save can be pressed while the birth date is empty,
	 * and it adds the duplicate search before saving.
	 */
	@Transactional
	private void validate(Long id, Calendar birthDate, Boolean gender, String fullName, Integer subjectNumber) {
		if (birthDate == null) {
			JOptionPane.showMessageDialog(EditSubjectFrame.this, "Please fill in the birth date.");
			return;
		}
		double years = SubjectInfo.getAge(new GregorianCalendar(), birthDate);
		if (years < 2 || years > 125) {
			JOptionPane.showMessageDialog(EditSubjectFrame.this, "The subject must be between 2 and 125 years of age. Please verify the birth date.", "Invalid age", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// A throwaway SubjectInfo used only to split the full name into first and last name for
		// the duplicate query; null parts become empty strings.
		SubjectInfo subject = new SubjectInfo();
		subject.setName(fullName);
		subject.setSubject(subjectNumber);
		subject.setBirthDate(birthDate);
		subject.setMale(gender);
		String lastName = subject.getLastName();
		if (lastName == null) {
			lastName = "";
		}
		String firstName = subject.getFirstName();
		if (firstName == null) {
			firstName = "";
		}

		List<SubjectInfo> matching = ResolveDuplicatesFrame.candidateMatches(id, birthDate, gender, firstName, lastName);
		if (matching == null || matching.size() <= 0) {
			save();
			return;
		}

		// Possible duplicates: let the user resolve them before saving.
		ResolveDuplicatesFrame dupsFrame = new ResolveDuplicatesFrame(new Runnable() {
			@Transactional
			public void run() {
				save();
			}
		});
		dupsFrame.showProblem(subject, matching);
		dupsFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dupsFrame.setVisible(true);
	}

	final void save() {
		// Needs a current session, so it may only be called from @Transactional code such as
		// validate or the duplicate callback.
		Session session = TransactionalAspect.getCurrentSession();
		SubjectInfo bean = subjectModel.getBean();
		// Commit comes before the subject check so that a typed subject number is kept; with the
		// field blank and a highest stored subject of 41, the new subject gets 42, and an empty
		// table gives 1.
		subjectModel.triggerCommit();
		if (bean.getSubject() == null) {
			// Generate a new subject id
			Integer maxSubject = (Integer) session
					.createQuery("select max(o.subject) from data.SubjectInfo o").uniqueResult();
			if (maxSubject == null)
				bean.setSubject(1);
			else
				bean.setSubject(maxSubject + 1);
		}
		// Inserts a new subject or updates the existing one; the window closes only after the
		// save.
		session.saveOrUpdate(bean);
		dispose();
	}

	@Transactional
	private static List<FieldDef> getFields() {
		// Loads every SubjectFieldDef row by entity name, in the order the query returns them, and
		// each row becomes one extra text field on the form.
		return (List<FieldDef>) TransactionalAspect.getCurrentSession().createCriteria("SubjectFieldDef").list();
	}

}
