/*
 * Records calls in the current JVM by toggling JoinPointMap's recording flag, and writes the
 * recorded calls to trace files when stopped. Start clears the map and turns recording on. Stop
 * turns recording off, checks the entered path, writes the map when it is not empty, clears it,
 * and lists the written files in the results pane. The public HTML builders here are also used by
 * NodeManagerWindow to render stop results from remote nodes.
 */
package com.evvelix.swing;

import com.evvelix.aspect.JoinPointMap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Swing version of EvveLix trace generator to capture classes and operations
 * for a specific use case.
 *
 */
public class SwingStartStop {

	private static final String START = "Start Tracing";

	private static final String STOP = "Stop Tracing";
	
	/**
	 * Shown in the top pane while recording is on; START_MSG replaces it once recording stops.
	 */
	private static final String STOP_MSG = "<table border='0' width='580'><tr bgcolor='#FFFFFF'><td><font size='4' face='Arial'><b>Stop Tracing: </b>Enter the trace file name without extension and click Stop Tracing (Ex: C:\\CallTrace)</font></td></tr></table>";
	private static final String START_MSG = "<table border='0' width='580'><tr bgcolor='#FFFFFF'><td><font size='4' face='Arial'><b>Start Tracing: </b>Click Start Tracing button to turn on tracing. After tracing is turned on, call trace will be logged for any action performed in the application.</font></td></tr></table>";


	private static void createAndShowGUI() {
		JScrollPane bottomScrollPane = new JScrollPane();
		final JEditorPane bottomMessagesPane = new JEditorPane ();		
		
		final JButton startStopButton = new JButton ("");
		// Holds the trace path without extension; the browse button fills in a folder and the user
		// types the file name after it.
		final JTextField textField = new JTextField(35);
		final JFileChooser dirChooser = new JFileChooser();
    	dirChooser.setCurrentDirectory(new java.io.File("."));
    	dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    	dirChooser.setAcceptAllFileFilterUsed(false);
		final JEditorPane startStopMessagePane;

		{
			startStopMessagePane = new JEditorPane();
			startStopMessagePane.setEditable(false);
			startStopMessagePane.setContentType("text/html");
			startStopMessagePane.setBorder(new EmptyBorder(0,0,0,0));
		}
		

		
		final JScrollPane topMessageScrollPane = new JScrollPane();
		topMessageScrollPane.setViewportView(startStopMessagePane);
		// The initial text follows whether recording is already on, matching the button caption
		// chosen below.
		startStopMessagePane.setText(JoinPointMap.getAddJoinPoint() ? STOP_MSG : START_MSG);
		
		
		
		final JFrame frame = new JFrame ();
		frame.setTitle("EvveLix - Start and Stop Tracing");

		Container contentPane = frame.getContentPane ();
		contentPane.setLayout (new BorderLayout ());

		final JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		
		
		final JPanel labelpanel = new JPanel (new FlowLayout (FlowLayout.LEFT));		
		labelpanel.add(topMessageScrollPane);
		
		final JPanel combopanel = new JPanel (new FlowLayout (FlowLayout.LEFT));
		combopanel.add(new JLabel("Trace File : "));
		
		
        textField.requestFocus();
        combopanel.add(textField);
        
        JButton browseFolderButton = new JButton("Browse Folder");
    	combopanel.add(browseFolderButton);
    	
    	
    	browseFolderButton.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				if (dirChooser.showOpenDialog(combopanel)
						== JFileChooser.APPROVE_OPTION) { 
					// The separator is appended so the user only has to type a bare file name,
					// e.g. C:\traces becomes C:\traces\.
					String folder = new StringBuffer (dirChooser.getSelectedFile().toString()).append(File.separator).toString();
					textField.setText(folder);
					textField.requestFocus();
				}	
			}				
    	});
		
		
		final JPanel buttonpanel = new JPanel (new FlowLayout (FlowLayout.LEFT));
		String buttonText = JoinPointMap.getAddJoinPoint() ? STOP : START;
		
		startStopButton.setText(buttonText);
        buttonpanel.add(startStopButton);

        startStopButton.addActionListener (
		new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				if (STOP.equals(startStopButton.getText())) {
					// Recording is switched off before the name is checked, so a rejected name
					// leaves the caption on Stop while nothing further is recorded. A later Stop
					// with a valid name still writes what was captured.
					JoinPointMap.setAddJoinPoint(false);
					
					String traceFileError = isTraceFileNameValid (textField.getText());
					if ( traceFileError != null ) {
						JOptionPane.showMessageDialog(topPanel,traceFileError);
						return ;
					}
					String messageText = "";
					// With an empty map nothing is written and the advice message is shown instead
					// of a file table.
					if (JoinPointMap.isEmpty()) {
						messageText = getTraceEmptyMessageHtml();
					} else {
						// Each returned row is shown as [0] file name and [1] number of calls. The
						// map is cleared only after writing.
						String [][] serFiles = JoinPointMap.writeToFile(textField.getText());
						JoinPointMap.clear();
						messageText = SwingStartStop.getGeneratedTracesMessageHtml(serFiles);
					}
					startStopButton.setText(START);
					
					startStopMessagePane.setText(START_MSG);
					
					bottomMessagesPane.setText(messageText);

				}else if (START.equals(startStopButton.getText())){
					// Clearing before enabling ensures the next trace holds only calls made after
					// this click.
					JoinPointMap.clear();
					JoinPointMap.setAddJoinPoint(true);
					startStopButton.setText(STOP);
					startStopMessagePane.setText(STOP_MSG);
					// Blanks the results from the previous stop.
					bottomMessagesPane.setText("<table border='0' width='580'><tr><td></td></tr></table>");
				} 
			}
		});

		bottomMessagesPane.setEditable(false);
		bottomMessagesPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		bottomScrollPane.setViewportView (bottomMessagesPane);
		bottomMessagesPane.setContentType("text/html");

		topPanel.add(labelpanel);
		topPanel.add(combopanel);
		topPanel.add(buttonpanel);

		contentPane.add (topPanel, BorderLayout.NORTH);
		contentPane.add (bottomScrollPane, BorderLayout.CENTER);

		// Pressing Enter in the trace-file field triggers the start/stop button.
		frame.getRootPane().setDefaultButton(startStopButton);
		frame.setSize (600, 400);
		frame.setVisible (true);
	}

	/**
	 * Returns null when the path is acceptable, or the message to show. The checks use the
	 * platform separator: on Windows, "CallTrace" fails (no separator), "C:\traces\" fails
	 * (nothing after the last separator), "C:\traces\Call.txt" fails (has a dot), and
	 * "C:\CallTrace" passes. On a system using "/" the Windows example path would fail the
	 * separator test.
	 */
	private static String isTraceFileNameValid(String traceFileName) {
		String error = null;
		if (traceFileName == null || traceFileName.length() == 0 ) {
			error = "Trace file name cannot be empty";
		} else if (traceFileName.indexOf(File.separator) == -1) {
			error = "Please provide the absolute path of the trace file like c:\\CallTrace";
		} else {
			int lastSeparatorIndex = traceFileName.lastIndexOf(File.separator);
			if (lastSeparatorIndex+1 == traceFileName.length()) {
				error = "There is no trace file name.";
			} else {
				// Only the part after the last separator is checked for a dot, so dots in folder
				// names are allowed.
				String justFile = traceFileName.substring(lastSeparatorIndex+1);
				if (justFile.indexOf(".") != -1) {
					error = "Enter file name without any extension like c:\\CallTrace";
				}
			}
		}
		return error;
	}

	/**
	 * Builds a three-row table: a red heading and two suggested causes for an empty trace.
	 */
	public static String getTraceEmptyMessageHtml () {
		String html = "<table border='0' width='580' bgcolor='#FAF8CC'>";
			html = new StringBuffer(html).append("<tr bgcolor='#FFFFFF'><td><font size='4' face='Arial' color='#FF0000'><b>Call trace is empty.<b></font></td></tr>").toString();
			html = new StringBuffer(html).append("<tr bgcolor='#FFFFFF'><td><font size='4' face='Arial'>1. Between 'Start Tracing' and 'Stop Tracing', did you run a use case that uses the classes in the package(s) selected in the EvveLix tab of the launch configuration?</font></td></tr>").toString();
			html = new StringBuffer(html).append("<tr bgcolor='#FFFFFF'><td><font size='4' face='Arial'>2. If that is not the problem, there is something wrong with the instrumentation. Check the EvveLix FAQ entry for 'Trace file is not generated'.</font></td></tr>").toString();
		html = new StringBuffer (html).append("</table>").toString();
		return html;		
	}
	
	/**
	 * Single-row intro table placed above the file list.
	 */
	private static String getGeneratedTracesMessageHeaderHtml () {
		String html = "<table border='0' width='580'>";
	    html = new StringBuffer (html).append("<tr bgcolor='#FFFFFF'><td colspan=2><font size='4' face='Arial'>The following trace files are generated. Copy them to a EvveLix Trace Files Project and open to view the UML diagrams. To create EvveLix Trace Files project in Eclipse, click File->New->Project->EvveLix->EvveLix Trace Files Project.</font></td></tr>").toString();	
		html = new StringBuffer (html).append("</table>").toString();
		return html;
	}
	
	/**
	 * Builds the intro table, then a bordered table with one row per entry, reading [0] as the
	 * file name and [1] as the number of calls. An empty array yields only the intro and the
	 * column headings.
	 */
	public static String getGeneratedTracesMessageHtml(String [][] filesAndSizes) {
		String html = getGeneratedTracesMessageHeaderHtml ();
		
		html = new StringBuffer(html).append("<table border='1' width='580'>").toString();
			html = new StringBuffer(html).append("<tr bgcolor='#FFFFFF'><td width='365' align='left'><font size='4' face='Arial'><b>Trace File Name</b></font></td><td width='110' align='left'><font size='4' face='Arial'><b>Number of Calls</b></font></td></tr>").toString();				    
				for (int i=0; i < filesAndSizes.length; i++) {
	    			html = new StringBuffer(html).append("<tr bgcolor='#FFFFFF'><td><font size='4' face='Arial'>").append(filesAndSizes[i][0]).append("</font></td><td><font size='4' face='Arial'>").append(filesAndSizes[i][1]).append("</font></td></tr>").toString();				    
				}
		html = new StringBuffer (html).append("</table>").toString();
		return html;
	}

	public static void main (String args []) {
		
        try {
            // Uses the cross-platform look and feel; a failure is printed and startup continues.
            UIManager.setLookAndFeel (UIManager.getCrossPlatformLookAndFeelClassName ());
        } catch (Exception cnfe) {
        	cnfe.printStackTrace();
        }
                             	
        // The window is built on the event dispatch thread.
        SwingUtilities.invokeLater (
        	new Runnable () {
            	public void run () {
                	createAndShowGUI ();
	            }
            }
        );     
	}

}
