/*
 * Checks that setting the launch option stores its enum name under "launchOption" in the user
 * Preferences node of Prefs' package and reports the new value to a listener registered for that
 * property; the old value is put back afterwards.
 */
package data;

import static org.junit.Assert.assertEquals;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.Test;

public class PrefsTest {
	@Test
	public void aSetterStoresItsValueAndTellsListeners() {
		Prefs prefs = Prefs.getPrefs();
		final List<Object> heard = new ArrayList<Object>();
		PropertyChangeListener listener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				heard.add(event.getNewValue());
			}
		};
		prefs.addPropertyChangeListener("launchOption", listener);
		Prefs.LaunchOption old = prefs.getLaunchOption();
		// Chooses whichever of PTE and GRLDR the current value is not, so the setter always makes
		// a real change.
		Prefs.LaunchOption other = old == Prefs.LaunchOption.PTE ? Prefs.LaunchOption.GRLDR : Prefs.LaunchOption.PTE;
		try {
			prefs.setLaunchOption(other);
			assertEquals(other.name(), Preferences.userNodeForPackage(Prefs.class).get("launchOption", null));
			assertEquals(other, heard.get(0));
		} finally {
			prefs.removePropertyChangeListener("launchOption", listener);
			// Restoring in finally keeps a failed assertion from leaving the user's stored setting
			// changed.
			prefs.setLaunchOption(old);
		}
	}
}
