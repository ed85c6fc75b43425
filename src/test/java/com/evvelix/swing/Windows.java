/*
 * Finds frames, components and buttons by polling or walking the component tree, and clicks
 * buttons on the Swing event thread so that a test sees each click's effects. The finders throw
 * AssertionError when nothing matches, which fails the calling test.
 */
package com.evvelix.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the project's windows through their own components, as a user would.
 */
public class Windows {

	/**
	 * Polls up to 100 times with a 100 ms pause, so a frame that shows within about ten seconds is
	 * found.
	 */
	public static Frame findFrame(String title) throws Exception {
		for(int wait = 0; wait < 100; wait++) {
			Frame[] frames = Frame.getFrames();
			for(int i = 0; i < frames.length; i++) {
				if(title.equals(frames[i].getTitle()) && frames[i].isShowing())
					return frames[i];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No window " + title);
	}

	/**
	 * Depth-first: a matching component comes before any matches nested inside it, and an empty
	 * list means there was no match.
	 */
	public static ArrayList find(Container container, Class type) {
		ArrayList found = new ArrayList();
		Component[] components = container.getComponents();
		for(int i = 0; i < components.length; i++) {
			if(type.isInstance(components[i]))
				found.add(components[i]);
			if(components[i] instanceof Container)
				found.addAll(find((Container) components[i], type));
		}
		return found;
	}

	public static JButton button(Container container, String text) {
		ArrayList buttons = find(container, JButton.class);
		for(int i = 0; i < buttons.size(); i++) {
			if(text.equals(((JButton) buttons.get(i)).getText()))
				return (JButton) buttons.get(i);
		}
		throw new AssertionError("No button " + text);
	}

	/**
	 * invokeAndWait returns only after doClick and its listeners have run on the event thread.
	 */
	public static void click(final JButton button) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * Clicks a button that answers with a message dialog, closes the dialog and returns its message.
	 */
	public static String clickForMessage(final JButton button) throws Exception {
		// invokeLater is needed because a click that opens a modal dialog would not return until
		// that dialog closed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		for(int wait = 0; wait < 100; wait++) {
			Window[] windows = Window.getWindows();
			for(int i = 0; i < windows.length; i++) {
				if(windows[i] instanceof JDialog && windows[i].isShowing()) {
					JOptionPane pane = (JOptionPane) find((JDialog) windows[i], JOptionPane.class).get(0);
					windows[i].dispose();
					// Waiting on an empty task lets the event thread handle the events queued
					// before it, including the dialog's closing, before the message is returned.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
						}
					});
					return String.valueOf(pane.getMessage());
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No message after " + button.getText());
	}
}
