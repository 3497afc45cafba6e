/*
 * Holds the user's settings in the java.util.prefs user node for this class's package, reached
 * through one lazily created instance. Each getter returns a default when its key is unset, and
 * enums are stored by their constant names. Because the class is Bound and extends BoundBean, each
 * single-argument setter, after storing, makes the aspect fire a property change carrying the
 * getter's new value to listeners added through the inherited methods.
 */
package data;

import java.util.EnumSet;
import java.util.prefs.Preferences;

/**
 * Prefs.java: The user's preferences, kept with java.util.prefs. Each setter stores its value;
 * being {@link Bound}, each also tells the listeners.
 */
@Bound
public class Prefs extends BeanEventAspect.BoundBean {

	public enum LaunchOption { GRLDR, USB, PTE }

	public enum AutomaticUpdate { Download, CheckOnly, NoCheck }

	public enum SubjectDisplayOption { SHOW_ONE, BUTTON, SHOW_ALL }

	/** The pages of a test's report. */
	public enum Page {
		/**
		 * toString gives the title for display, while the name() of a constant is what the pages
		 * key stores.
		 */
		SUMMARY("Summary"), QUARTERS("Quarters and halves"), SESSION("Session details");

		private final String title;

		Page(String title) {
			this.title = title;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	private static Prefs prefs;

	/**
	 * Synchronized so that two threads calling first cannot create two instances; the private
	 * constructor leaves this as the only way to get one.
	 */
	public static synchronized Prefs getPrefs() {
		if (prefs == null)
			prefs = new Prefs();
		return prefs;
	}

	private final Preferences store = Preferences.userNodeForPackage(Prefs.class);

	private Prefs() {
	}

	public boolean getVerifyLaunchSettings() {
		return store.getBoolean("verifyLaunchSettings", true);
	}

	public void setVerifyLaunchSettings(boolean verify) {
		store.putBoolean("verifyLaunchSettings", verify);
	}

	public LaunchOption getLaunchOption() {
		// A stored name that matches no constant makes valueOf throw IllegalArgumentException
		// rather than fall back to the default.
		return LaunchOption.valueOf(store.get("launchOption", LaunchOption.USB.name()));
	}

	public void setLaunchOption(LaunchOption option) {
		store.put("launchOption", option.name());
	}

	public boolean getUseBootCD() {
		return store.getBoolean("useBootCD", false);
	}

	public void setUseBootCD(boolean useBootCD) {
		store.putBoolean("useBootCD", useBootCD);
	}

	public boolean getRebootLater() {
		return store.getBoolean("rebootLater", false);
	}

	public void setRebootLater(boolean rebootLater) {
		store.putBoolean("rebootLater", rebootLater);
	}

	public AutomaticUpdate getAutomaticUpdate() {
		return AutomaticUpdate.valueOf(store.get("automaticUpdate", AutomaticUpdate.CheckOnly.name()));
	}

	public void setAutomaticUpdate(AutomaticUpdate update) {
		store.put("automaticUpdate", update.name());
	}

	public SubjectDisplayOption getSubjectDisplayOption() {
		return SubjectDisplayOption.valueOf(store.get("subjectDisplayOption", SubjectDisplayOption.SHOW_ALL.name()));
	}

	public void setSubjectDisplayOption(SubjectDisplayOption option) {
		store.put("subjectDisplayOption", option.name());
	}

	public boolean getAutoTestTime() {
		return store.getBoolean("autoTestTime", true);
	}

	public void setAutoTestTime(boolean auto) {
		store.putBoolean("autoTestTime", auto);
	}

	public boolean getUniqueIDs() {
		return store.getBoolean("uniqueIDs", false);
	}

	public void setUniqueIDs(boolean unique) {
		store.putBoolean("uniqueIDs", unique);
	}

	public int getTOPASPort() {
		return store.getInt("TOPASPort", 8181);
	}

	public void setTOPASPort(int port) {
		store.putInt("TOPASPort", port);
	}

	public EnumSet<Page> getPages() {
		EnumSet<Page> pages = EnumSet.noneOf(Page.class);
		// A stored value of "SUMMARY,SESSION" gives the set {SUMMARY, SESSION} in enum order; an
		// empty value splits to one empty name, which the length check skips, so the set comes
		// back empty.
		for (String name : store.get("pages", "SUMMARY,QUARTERS,SESSION").split(","))
			if (name.length() > 0)
				pages.add(Page.valueOf(name));
		return pages;
	}

	/** The subject table's columns, by property name. */
	public String[] getSubjectColumns() {
		// Split on commas, so the default gives five names; no entry is trimmed or checked here.
		return store.get("subjectColumns", "subject,lastName,firstName,birthDate,male").split(",");
	}

	/** The session table's columns, by property name. */
	public String[] getSessionColumns() {
		return store.get("sessionColumns", "session,date,subject.lastName,subject.firstName,subject.birthDate").split(",");
	}
}
