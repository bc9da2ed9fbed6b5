/*
 * Startup windows: a splash frame with a title, an optional splash image, a download progress bar
 * and a Close button, plus a modal error dialog whose Details button opens a second dialog with
 * the stack trace. The windows share two static listeners, so every Close button and every
 * window-close request ends the JVM. SplashScreen's fields are created in init, which must run
 * before its setters or progress calls; callers set the counters and call progressChanged, and the
 * text is redrawn through EventMerge. The static helpers place a window at the centre of a screen
 * or another window, clamped to the screens except on Linux.
 */
package octopus.ws;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import octopus.utils.EventMerge;
import octopus.utils.Platform;
import octopus.utils.Utils;

public class Gui {

	/**
	 * Shared by the Close buttons of all three windows.
	 */
	private static ActionListener exitActionListener = new ActionListener() {
		@Override
		public void actionPerformed(final ActionEvent e) {
			System.exit(0);
		}
	};

	/**
	 * Added to every window, so closing any of them from the title bar also exits.
	 */
	private static WindowListener windowExitListener = new WindowAdapter() {
		@Override
		public void windowClosing(final WindowEvent e) {
			System.exit(0);
		}
	};
	
	public static class SplashScreen extends Frame {

		private ImageIcon octIcon;
		private int downloadedFileCnt;
		private int fileCnt;
		private long downloadedBytes;
		private EventMerge merge;
		private JLabel title;
		private JProgressBar bar;
		private SimpleErrorScreen simpleError;

		/**
		 * Lays out a GridBagLayout with one reused constraints object, changing gridy and fill
		 * before each add. The rows are the title, the splash image when its resource exists, the
		 * bar and the right-aligned Close button.
		 */
		public void init() {
			setTitle("Octopus");
			
			URL octURL = OctopusWS.class.getResource("/octopus/ws/icon_61_32x32.png");
			// A missing resource leaves octIcon null; both error dialogs check for this before
			// using it.
			octIcon = octURL == null ? null : new ImageIcon(octURL, "");
			if(octIcon != null)
				setIconImage(octIcon.getImage());
			
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(5, 5, 5, 5);
	
			//title
			title = new JLabel();
			title.setText("Starting Octopus");
			gbc.weightx = 1;
			gbc.anchor = GridBagConstraints.LINE_START;
			add(title, gbc);
			
			URL splashURL = OctopusWS.class.getResource("/octopus/ws/splash.png");
			ImageIcon splashIcon = splashURL == null ? null : new ImageIcon(splashURL, "");
			if(splashIcon != null) {
				JLabel splashLabel = new JLabel(splashIcon);
				splashLabel.setPreferredSize(new Dimension(splashIcon.getIconWidth(), splashIcon.getIconHeight()));
				gbc.gridy = 1;
				gbc.fill = GridBagConstraints.BOTH;
				add(splashLabel, gbc);
			}
			
			//progress line
			bar = new JProgressBar();
			bar.setStringPainted(true);
			gbc.gridy = 2;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			add(bar, gbc);
	
			//close button
			JButton close = new JButton();
			close.setText("Close");
			close.addActionListener(exitActionListener);
			gbc.gridy = 3;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.LINE_END;
			add(close, gbc);
			
			// Progress updates go through EventMerge with a maximum wait of 100 ms, so the progress text is
			// refreshed from it rather than on every download event.
			merge = new EventMerge(new Runnable() {
				@Override
				public void run() {
					setProgressText();
				}}, 100, OctopusWS.log);
			
			// pack sizes the frame from its components' preferred sizes, including the splash
			// image size set above.
			pack();

			addWindowListener(windowExitListener);
		}
		
		@Override
		public void setVisible(final boolean b) {
			super.setVisible(b);
		}
		
		public void centerAtWindow() {
			centerWindowAtWindow(this, null, true);
		}
		
		public ImageIcon getOctIcon() {
			return octIcon;
		}

		public void setTitleText(final String text) {
			title.setText(text);
		}
		
		public void showAlert(final String message, final Throwable throwable) {
			// Only the first alert is shown; simpleError is never cleared, so later calls do
			// nothing.
			if(simpleError == null) {
				simpleError = new SimpleErrorScreen(this, message, throwable);
				centerWindowAtWindow(simpleError, null, true);
				// The dialog is modal, so this call blocks until it is hidden.
				simpleError.setVisible(true);
			}
		}
		
		/**
		 * Callers update the counters first and then call this; setProgressText reads them when
		 * EventMerge runs it.
		 */
		public void progressChanged() {
			merge.onEvent();
		}

		public void setDownloadedFileCnt(final int downloadedFileCnt) {
			this.downloadedFileCnt = downloadedFileCnt;
		}
		public void setFileCnt(final int fileCnt) {
			this.fileCnt = fileCnt;
			// The bar's maximum is the file count, so its value is the downloaded file count.
			bar.setMaximum(fileCnt);
		}
		public void setDownloadedBytes(final long downloadedBytes) {
			this.downloadedBytes = downloadedBytes;
		}
		
		private void setProgressText() {
			// Bytes are shown in whole megabytes by integer division, e.g. 5,767,168 bytes gives 5
			// MB.
			bar.setString("Downloaded " + downloadedFileCnt + " of " + fileCnt + " files (" + (downloadedBytes / 1024 / 1024) + " MB)");
			// The value stays unset until setFileCnt has given a positive maximum.
			if(bar.getMaximum() > 0)
				bar.setValue(downloadedFileCnt);
		}
	}

	public static class SimpleErrorScreen extends Dialog {
		
		public SimpleErrorScreen(final SplashScreen splashScreen, final String message, final Throwable throwable) {
			// Created with no owner window and as a modal dialog.
			super(null, true);
			setTitle("Error");
	
			ImageIcon octIcon = splashScreen.getOctIcon();
			if(octIcon != null)
				setIconImage(octIcon.getImage());
				
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(5, 5, 5, 5);
	
			//title
			JLabel title = new JLabel();
			title.setText("Unable to launch the application");
			title.setFont(title.getFont().deriveFont(18f));
			title.setBorder(new EmptyBorder(40, 40, 40, 40));
			gbc.anchor = GridBagConstraints.LINE_START;
			add(title, gbc);
	
			JPanel panel = new JPanel();
			panel.setBackground(getBackground());
			panel.setLayout(new FlowLayout());
			gbc.gridy = 2;
			gbc.anchor = GridBagConstraints.LINE_END;
			add(panel, gbc);
	
			//close button
			JButton close = new JButton();
			close.setText("Close");
			panel.add(close);
			close.addActionListener(exitActionListener);
	
			//details button
			JButton details = new JButton();
			details.setText("Details");
			panel.add(details);
			details.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// The details screen gets the same message and throwable.
					ErrorDetailsScreen detailsScreen = new ErrorDetailsScreen(splashScreen, message, throwable);
					centerWindowAtWindow(detailsScreen, null, true);
					detailsScreen.setVisible(true);
					setVisible(false);
				}});

			pack();
			
			addWindowListener(windowExitListener);
		}
	}

	public static class ErrorDetailsScreen extends Dialog {
		
		public ErrorDetailsScreen(final SplashScreen splashScreen, String message, final Throwable throwable) {
			super(null, true);
			setTitle("Error details");
			
			ImageIcon octIcon = splashScreen.getOctIcon();
			if(octIcon != null)
				setIconImage(octIcon.getImage());
	
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(5, 5, 5, 5);

			// When there is no message, the throwable's message is used after passing through
			// blankToNull.
			if(message == null && throwable != null)
				message = Utils.blankToNull(throwable.getMessage());
			
			//error text
			final JScrollPane scroll = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			gbc.gridy = 1;
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.BOTH;
			scroll.setPreferredSize(new Dimension(900, 300));
			add(scroll, gbc);
	
			JTextArea console = new JTextArea();
			console.setEditable(false);
			if(throwable != null) {
				// The message line is followed by the stack trace text.
				console.setText(message + "\n" + Utils.getExceptionStackTrace(throwable));
			} else {
				console.setText(message);
			}
			scroll.setViewportView(console);
			//to make scrolled to top
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Deferred to the event queue so it runs after the text area's pending
					// updates, leaving the top of the text in view.
					scroll.getVerticalScrollBar().setValue(0);
				}
			});
			
			//close button
			JButton close = new JButton();
			close.setText("Close");
			close.addActionListener(exitActionListener);
			gbc.gridy = 2;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.LINE_END;
			add(close, gbc);
	
			pack();
	
			addWindowListener(windowExitListener);
		}
	}

	public static void centerWindowAtScreen(final Window win, final boolean watchBorders) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres on the default toolkit's screen size, e.g. 1920x1080 gives (960, 540).
		Gui.centerWindowAt(win, new Point((int )screenSize.getWidth() / 2, (int )screenSize.getHeight() / 2), watchBorders);
	}

	public static void centerWindowAtWindow(final Window win, final Window parent, final boolean watchBorders) {
		if(parent == null) {
			centerWindowAtScreen(win, watchBorders);
		} else {
			Dimension winSize = parent.getSize();
			// Uses the parent's midpoint: a parent at (100, 50) sized 800x600 gives (500, 350).
			int middleX = parent.getX() + winSize.width / 2;
			int middleY = parent.getY() + winSize.height / 2;
			centerWindowAt(win, new Point(middleX, middleY), watchBorders);
		}
	}

	public static void centerWindowAt(final Window win, final Point point, final boolean watchBorders) {
		//center
		Dimension winSize = win.getSize();
	    // Top-left corner that puts the window's centre at point: (960, 540) with a 400x300 window
	    // gives (760, 390).
	    double x = point.x - winSize.getWidth() / 2;
	    double y = point.y - winSize.getHeight() / 2;
	    
	    // Clamping is skipped on Linux. Elsewhere each edge is pushed back inside the union of all
	    // screens, left and top checked before right and bottom, with no margin since dist is 0.
	    if(watchBorders && !Platform.getPlatform().equals(Platform.LINUX)) {
			Rectangle screenBounds = getScreenBoundsForWindow(win);
		    int dist = 0;
		    if (x < dist + screenBounds.x)
		    	x = dist + screenBounds.x;
		    if (y < dist + screenBounds.y)
		    	y = dist + screenBounds.y;
		    if ((x + winSize.getWidth()) > screenBounds.x + screenBounds.getWidth() - dist)
		    	x = screenBounds.x + screenBounds.getWidth() - winSize.getWidth() - dist;
		    if ((y + winSize.getHeight()) > screenBounds.y + screenBounds.getHeight() - dist)
		    	y = screenBounds.y + screenBounds.getHeight() - winSize.getHeight() - dist;
	    }
	    win.setBounds((int )x, (int )y, (int )winSize.getWidth(), (int )winSize.getHeight());
	}

	public static Rectangle getScreenBoundsForWindow(final Window window) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle screenBounds = new Rectangle();
		for(GraphicsDevice device : ge.getScreenDevices()) {
		    if(device.getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
		    	// Starts from an empty Rectangle and unions in the bounds of every raster screen
		    	// device.
		    	screenBounds = device.getDefaultConfiguration().getBounds().union(screenBounds);
		    }
		}
		return screenBounds;
	}
}
