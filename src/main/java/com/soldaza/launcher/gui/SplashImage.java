/*
 * Shows an undecorated, always-on-top launcher splash window holding an image with a one-line
 * status label below it. The constructor builds the frame and fills the static label. show()
 * displays the window and starts a timer thread that, after four seconds, adds two localized delay
 * notices unless displayDownloadJavaVersion() has cleared the flag first. hide() blocks until the
 * window has been visible for at least one second. The static setLoadingInfoText methods write to
 * the label of the most recently constructed instance, so a SplashImage must exist before they are
 * called.
 */
package com.soldaza.launcher.gui;

import com.soldaza.launcher.helper.Helper;
import com.soldaza.launcher.localisation.Loc;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.milafen.javacollection.swing.components.ComponentHelper;
import net.milafen.javacollection.swing.components.layouts.StackLayout;

public class SplashImage {
	protected JFrame frame;

	/**
	 * Milliseconds after show() that hide() waits before closing the window.
	 */
	protected static final int MIN_DISPLAY_TIME = 1000;
	protected static final int MIN_DISPLAY_TIME_DEV_MODE = 1000;
	/**
	 * Milliseconds after show() at which the delay notices are added, if they are still allowed.
	 */
	protected static final int TIME_WHEN_DELAY_LABEL_APPEARS = 4000;

	protected long startTime;

	private static ImageIcon bgImage;
	/**
	 * Static so that setLoadingInfoText can be called without an instance; each new SplashImage
	 * replaces it.
	 */
	private static JLabel loadingInfo;
	private JPanel panel;
	private JLabel background;
	/**
	 * Volatile because the timer thread started in show() reads it, while
	 * displayDownloadJavaVersion() may clear it from another thread.
	 */
	private volatile boolean displayDelayLabel = true;

	public SplashImage() {
		this.frame = new JFrame();

		setFavicon();

		SplashImage.bgImage = Helper.createIcon("splash_icon_new.png");

		this.frame.setBackground(Color.RED);
		this.frame.setAlwaysOnTop(true);
		this.frame.setUndecorated(true);
		// The extra 24 pixels of height leave room for the status label under the image.
		this.frame.setSize(SplashImage.bgImage.getIconWidth(), SplashImage.bgImage.getIconHeight() + 24);

		this.panel = new JPanel(new StackLayout());
		this.panel.setBackground(Color.BLACK);

		this.background = new JLabel(SplashImage.bgImage);
		this.background.setSize(SplashImage.bgImage.getIconWidth(), SplashImage.bgImage.getIconHeight());

		this.panel.add(this.background);

		SplashImage.loadingInfo = new JLabel(" ");
		SplashImage.loadingInfo.setForeground(Color.WHITE);
		SplashImage.loadingInfo.setFont(new Font("Verdana", Font.PLAIN, 10));
		ComponentHelper.wrapComponent(this.panel, Color.BLACK, 0, 0, 10, 0);
		this.panel.add(SplashImage.loadingInfo);

		setLoadingInfoText("");

		this.frame.setContentPane(this.panel);
		this.frame.setLocationRelativeTo(null);
	}

	public void show() {

		this.frame.setVisible(true);
		this.frame.requestFocus();
		// Recorded for hide(), which measures the minimum display time from this moment.
		startTime = Calendar.getInstance().getTimeInMillis();

		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(TIME_WHEN_DELAY_LABEL_APPEARS);

					// if loading is still running after the delay, inform the user
					if (displayDelayLabel) {
						// The notices are added on the Swing event thread because components must
						// not be changed from the timer thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								displayDelayInfoText();
							}
						});
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	public void hide() {
		// Polls every 250 ms; if show() was never called, startTime is 0 and the loop ends at
		// once.
		while (Calendar.getInstance().getTimeInMillis() - startTime < MIN_DISPLAY_TIME) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		this.frame.setVisible(false);
	}

	private void setFavicon() {

		this.frame.setIconImages(Arrays.asList(
				Helper.createIcon("favicons/xbook_16.png").getImage(),
				Helper.createIcon("favicons/xbook_24.png").getImage(),
				Helper.createIcon("favicons/xbook_32.png").getImage(),
				Helper.createIcon("favicons/xbook_48.png").getImage(),
				Helper.createIcon("favicons/xbook_64.png").getImage(),
				Helper.createIcon("favicons/xbook_96.png").getImage(),
				Helper.createIcon("favicons/xbook_128.png").getImage()));

	}

	public static void setLoadingInfoText(String text, boolean addDots) {
		// Example: text "Loading" with addDots true shows "  Loading...", with one leading space
		// added here and one in the next step.
		String s = " " + text;
		if (addDots) {
			s += "...";
		}
		SplashImage.loadingInfo.setText(" " + s);
	}

	public static void setLoadingInfoText(String text) {
		setLoadingInfoText(text, false);
	}

	public void displayDelayInfoText() {
		JLabel delayInfo1 = new JLabel(Loc.get("DELAY1"));
		JLabel delayInfo2 = new JLabel(Loc.get("DELAY2"));

		delayInfo1.setOpaque(true);
		delayInfo2.setOpaque(true);

		delayInfo1.setBackground(Colors.BACKGROUND_YELLOW);
		delayInfo2.setBackground(Colors.BACKGROUND_YELLOW);

		delayInfo1.setForeground(Color.BLACK);
		delayInfo2.setForeground(Color.BLACK);

		delayInfo1.setFont(new Font("Verdana", Font.PLAIN, 10));
		delayInfo2.setFont(new Font("Verdana", Font.PLAIN, 10));

		this.panel.add(delayInfo1);
		this.panel.add(delayInfo2);

		// Grows the frame by another 28 pixels so that both delay notices fit below the image and
		// the status line.
		this.frame.setSize(SplashImage.bgImage.getIconWidth(), SplashImage.bgImage.getIconHeight() + 28 + 24);

		this.frame.invalidate();
		this.frame.validate();
		this.frame.repaint();
	}

	public void displayDownloadJavaVersion(String prefix, int percentage) {
		// Clearing the flag stops the delay notices if the timer has not checked it yet; for
		// example ("Java", 42) shows "  Java 42 %...".
		this.displayDelayLabel = false;
		SplashImage.setLoadingInfoText(prefix + " " + percentage + " %", true);
	}
}
