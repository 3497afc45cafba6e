/*
 * Shows a full-screen sequence of cards on the last screen device, each an image or HTML text,
 * while playing a matching mp3 for each card. The constructor builds one JLabel card per event
 * into a CardLayout, binds Escape to a quit action and makes the window visible. It then calls
 * run() directly, so beforePractice and afterPractice return only when the sequence ends. For each
 * event, run() plays the audio to completion, optionally waits for the USB microswitch, then flips
 * to the next card on the event thread. The quit action closes the player and sets stopFlag, which
 * run() checks at the top of each pass.
 */
package ui;

import java.awt.CardLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.FactoryRegistry;
import javazoom.jl.player.Player;

import org.apache.log4j.Logger;

import usbd.USBD;

/**
 * Plays one or more audio segments while displaying corresponding text on a separate
 * monitor. Displays look like this:
 * 
 * +----------+
 * | Image xx |
 * +----------+
 * 
 */
public class MultimediaInstructions extends JFrame {

	static Logger logger = Logger.getLogger(MultimediaInstructions.class);
	
	/**
	 * Panel that holds the images and text.
	 */
	private final JPanel mainPanel = new JPanel(new CardLayout());
	
	/**
	 * The device we're displaying the instructions on.
	 */
	private final GraphicsDevice device;
	
	/**
	 * Events composing this sequence.
	 */
	private final MMEvent[] events;
	
	/**
	 * The player for the clip now playing; the quit action closes it so that a blocked play()
	 * returns.
	 */
	private Player player;
	
	private boolean stopFlag = false;
	
	private static class MMEvent {
		public final String label;

		public final String sound;

		/**
		 * When true, run() waits for a microswitch press after this event's audio, before
		 * advancing.
		 */
		public final boolean waitForSwitch;

		/**
		 * The label is either a media file name or text to display.
		 */
		public MMEvent(String label, String sound, boolean waitForSwitch) {
			this.label = label;
			this.sound = sound;
			this.waitForSwitch = waitForSwitch;
		}

		/**
		 * Decides whether label is loaded as an image from media/ or shown as text; the suffix
		 * match is case-sensitive and covers only these three extensions.
		 */
		public boolean isMedia() {
			return label.endsWith(".jpg") || label.endsWith(".png")
					|| label.endsWith(".gif");
		}
	}

	/**
	 * Each entry pairs a card with the base name of an mp3 under media/; the array order is the
	 * order shown.
	 */
	private static MMEvent visualPretestEvents[] = {
		new MMEvent("TOVA_Brochure_1.jpg", "Instructions1", false),
		new MMEvent("TOVA_Brochure_2.jpg", "Instructions2", true),
		new MMEvent("TOVA_Brochure_3.jpg", "Instructions3", false),
		new MMEvent("TOVA_Brochure_4.jpg", "Instructions4", false),
		new MMEvent("TOVA_Brochure_5.jpg", "Instructions5", false),
		new MMEvent("TOVA_Brochure_6.jpg", "Instructions6", false),
		new MMEvent("TOVA_Brochure_7.jpg", "Instructions7", false),
		new MMEvent("TOVA_animation.gif",  "Instructions8", false),
		new MMEvent("TOVA_Brochure_8.jpg", "Instructions9", false),
		new MMEvent("<html><font size=+20>Press the Microswitch to begin a short practice session.</font></html>", "Instructions10", true),
	};
	
	private static MMEvent visualPracticeEvents[] = {
		new MMEvent("TOVA_Brochure_9.jpg", "Instructions11", false),
		new MMEvent("<html><font size=+20>Press the Microswitch to begin the TOVA visual test.</font></html>", "Instructions12", true),
	};
	
	/**
	 * @return The last graphics device of the system
	 */
	private static GraphicsDevice getOutputDevice() {
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		// Takes the last array element, which on a single-monitor system is the only screen.
		return devices[devices.length-1];
	}
	
	/**
	 * Runs the multimedia instructions before practice test.
	 */
	public static void beforePractice() {
		new MultimediaInstructions(getOutputDevice(), visualPretestEvents);
	}
	
	/**
	 * Runs the multimedia instructions before attention test.
	 */
	public static void afterPractice() {
		new MultimediaInstructions(getOutputDevice(), visualPracticeEvents);
	}
	
	private MultimediaInstructions(GraphicsDevice device, MMEvent[] events) {
		super(device.getDefaultConfiguration());
		
		this.device = device;
		this.events = events;
		
		setUndecorated(true);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// The frame goes full screen on the chosen device before any content is added.
		device.setFullScreenWindow(this);
		
		logger.debug("Secondary monitor bounds: " + device.getDefaultConfiguration().getBounds());
		
		setLocation(device.getDefaultConfiguration().getBounds().getLocation());
		add(mainPanel);
		
		AbstractAction quitAction = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				if (player != null)
					player.close();
				stopFlag = true;
				dispose();
			}
		};
		
		for (MMEvent e : events) {
			JLabel l;
			if (e.isMedia()) {
				String path = "media/" + e.label;
				// Resources resolve relative to the UI class. A missing image becomes placeholder
				// text, so each event still adds exactly one card.
				URL picture = UI.class.getResource(path);
				if (picture == null) l = new JLabel("[Insert " + path + " here]", JLabel.CENTER);
				else l = new JLabel(new ImageIcon(picture), JLabel.CENTER);
			} else {
				l = new JLabel(e.label, JLabel.CENTER);
			}
			// Cards are added in event order and reached with next(), not by name, so the empty
			// constraint is enough and card position matches index e in run().
			mainPanel.add(l, "");
		}
		
		// WHEN_IN_FOCUSED_WINDOW lets Escape work no matter which component has focus.
		InputMap im = mainPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = mainPanel.getActionMap();
		
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		am.put("cancel", quitAction);
		
		setVisible(true);
		
		run();
	}
	
	private void startAudio(URL soundFile) {
		try {
			// If the mp3 is missing, audio() returns null and the exception raised here is
			// reported in an ExceptionDialog; run() then moves on.
			InputStream inputStream = new BufferedInputStream(soundFile.openStream());
			AudioDevice audioDevice = FactoryRegistry.systemRegistry().createAudioDevice();
			player = new Player(inputStream, audioDevice);
			// play() returns only when the clip ends or the quit action closes the player.
			player.play();
		} catch (Exception e) {
			new ExceptionDialog(e);
		}
	}
	
	private void waitMicroswitch()  {
		try {
			USBD usbd = new USBD();
			usbd.waitForButtonPress();
			// Polls the device until the microswitch status leaves WAITING.
			while (usbd.getStatus().microswitch == USBD.MicroswitchStatus.WAITING) {}
		} catch (Exception e) {
			new ExceptionDialog(e);
		}
	}
	
	private URL audio(int mmEvent) {
		// For example, sound "Instructions3" gives "media/Instructions3.mp3".
		String soundFile = "media/" + events[mmEvent].sound + ".mp3";
		return UI.class.getResource(soundFile);
	}
	
	private void run() {
		final CardLayout cl = (CardLayout)(mainPanel.getLayout());
		
	    /** The event we're showing right now */
	    int e = 0;
	    
		// For the two practice events: play Instructions11, e becomes 1, show the second card;
		// play Instructions12, wait for the switch, e becomes 2, which is at least 2, so the loop
		// breaks.
		while (!stopFlag) {
			startAudio(audio(e));
			if (events[e].waitForSwitch) waitMicroswitch();
			e++;
			if (e >= events.length) break; // we're done
			try {
				// invokeAndWait ensures the new card is on screen before the next clip starts.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						cl.next(mainPanel);
					}});
			} catch (Exception ie) {
				new ExceptionDialog(ie);
			}
		}
		dispose();
	}
	
	@Override
	public void dispose() {
		// Leaves full-screen mode on the device before releasing the frame.
		device.setFullScreenWindow(null);
		super.dispose();
	}
	
	public static void main(String[] args) {
		beforePractice();
	}
}
