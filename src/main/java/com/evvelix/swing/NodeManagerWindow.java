/*
 * Builds a single Swing window that drives tracing across up to five node agents through one
 * shared static EvveLixNodeManager. Each of the five host/port rows has its own connection-tester
 * listener. The synchronize button joins the filled rows into "host:port" strings and passes them
 * to sync; the start/stop button stays disabled until a sync returns something other than the
 * not-tested error. After that, the start/stop button toggles on its own label text, calling
 * startTracing or stopTracing and showing the returned file table through SwingStartStop. The
 * download button asks the manager to copy trace files into a chosen folder.
 */
package com.evvelix.swing;

import com.evvelix.aspect.JoinPointMap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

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
 * Swing version of EvveLix trace generator to capture distributed transactions
 * spanned in multiple JVMs. A EvveLix node agent runs where each subject application runs.
 * 
 * <ul>
 *   <li>Host Name and Port of the node agent will be entered in this GUI</li>
 *   <li>Click Test Connection button to test the connection to the node agent</li>
 *   <li>When all node agents are tested click Synchronize Nodes.</li>
 *   <li>Click Start Tracing to trace all nodes</li>
 *   <li>Click Stop Tracing to stop tracing all nodes.</li>
 *   <li>Trace files will be created on each node with the name entered in the Scenario Name text box</li>
 *   <li>Download all trace files to a designated folder.</li>
 * </ul>
 */
public class NodeManagerWindow {
	private static final String SYNC_VMS = "Synchronize Nodes";
	/**
	 * START and STOP are both button captions and the keys the start/stop listener compares
	 * against to pick an action, so editing either string changes behaviour, not just wording.
	 */
	private static final String START = "Start Tracing";
	private static final String STOP = "Stop Tracing";
	static final String TEST_CONNECTION = "Test Connection";
	static final String CONNECTION_TESTED = "Tested";
	
	/**
	 * Shown in the top pane from startup until a sync succeeds, when it is replaced by
	 * START_MSG_HTML.
	 */
	private static final String INIT_MSG_HTML = "<table border='0' width='580'><tr bgcolor='#FFFFFF'><td><font size='3' face='Arial'>Enter the host names or IP addresses and port numbers of the EvveLix node agents where the subject applications are running. After testing all connections, click 'Synchronize Nodes' button.</font></td></tr></table>";
	
	private static final String STOP_MSG_HTML = "<table border='0' width='580'><tr bgcolor='#FFFFFF'><td><font size='3' face='Arial'><b>Stop Tracing: </b>Enter the scenario name and click Stop Tracing. Trace files will be created with this name on all machines where subject applications are running.</font></td></tr></table>";
	private static final String START_MSG_HTML = "<table border='0' width='580'><tr bgcolor='#FFFFFF'><td><font size='3' face='Arial'><b>Start Tracing: </b>Click Start Tracing button to turn on tracing on all subject applications.</font></td></tr></table>";
	
	/**
	 * Short texts for the label beside the start/stop button; they swap in step with the HTML
	 * texts in the top pane.
	 */
	private static final String STOP_MSG = "Enter the scenario name and click.";
	private static final String START_MSG = "Click to turn on tracing on all nodes.";
	
	/**
	 * One instance is shared by every tester listener and by the sync, start/stop and download
	 * listeners, so all of them act on the same manager state.
	 */
	private static EvveLixNodeManager nodeManager = new EvveLixNodeManager();

	/**
	 * Builds every component and wires the listeners; main runs it through invokeLater so it runs
	 * on the event dispatch thread.
	 */
	private static void createAndShowGUI () {
		JScrollPane bottomScrollPane = new JScrollPane();
		final JEditorPane bottomMessagesPane = new JEditorPane ();		

		// Declared final and assigned in the block below so the anonymous listeners further down
		// can capture it.
		final JEditorPane startStopMessagePane;

		{
			startStopMessagePane = new JEditorPane();
			startStopMessagePane.setEditable(false);
			startStopMessagePane.setContentType("text/html");
			startStopMessagePane.setBorder(new EmptyBorder(0,0,0,0));
		}
		

		
		final JScrollPane topMessageScrollPane = new JScrollPane();
		topMessageScrollPane.setViewportView(startStopMessagePane);
		startStopMessagePane.setText(INIT_MSG_HTML);		
		
		final JFrame frame = new JFrame ();
		frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
		frame.setTitle("EvveLix - Capture trace files in multiple JVMs");

		Container contentPane = frame.getContentPane ();
		contentPane.setLayout (new BorderLayout ());

		final JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		
		
		JPanel labelpanel = new JPanel (new FlowLayout (FlowLayout.LEFT));		
		labelpanel.add(topMessageScrollPane);

		
		// The row count 5 is repeated in these array sizes and in the loops that build, read and
		// add the rows; all of them must change together.
		final JPanel [] testNodeConnectionPanels = new JPanel [5];
		
		final JTextField [] hostNameTFs = new JTextField[5];
		final JTextField [] portTFs = new JTextField [5]; 		
		
        for (int i = 0; i < 5; i++) {
        	JPanel jp = new JPanel (new FlowLayout (FlowLayout.LEFT));
        	hostNameTFs[i] = new JTextField (20);
        	portTFs[i] = new JTextField(5);
        	jp.add(new JLabel("Host Name or IP: "));
        	jp.add(hostNameTFs[i]);
        	jp.add(new JLabel("Port: "));
        	jp.add(portTFs[i]);
        	JButton testVMButton = new JButton(TEST_CONNECTION);
        	
        	// Each row's listener gets that row's own fields and button, plus topPanel as the
        	// parent for any dialogs.
        	testVMButton.addActionListener(new ConnectionTesterActionListner (hostNameTFs[i], portTFs[i], topPanel
        		, nodeManager, testVMButton));
        	jp.add(testVMButton);
        	testNodeConnectionPanels[i] = jp;

        }

		
		// Created disabled with empty text; its caption is set further down from JoinPointMap, and
		// it is enabled only by the sync listener.
		final JButton startStopButton = new JButton ("");
		startStopButton.setEnabled(false);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		{
			final JPanel jp = new JPanel (new FlowLayout (FlowLayout.LEFT));
			final JButton syncNodesButton = new JButton(SYNC_VMS);			
			jp.add(syncNodesButton);
			jp.add(new JLabel ("Click to synchronize nodes. This is required to merge the trace files generated on different nodes."));
			buttonPanel.add(jp);
			
			syncNodesButton.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					try {
						ArrayList nodeAgentHostIPList = new ArrayList ();
						
				        for (int i = 0; i < 5; i++) {
				        	if ( !isEmpty(hostNameTFs[i].getText())  && !isEmpty(portTFs[i].getText()) ) {
				        		nodeAgentHostIPList.add(new StringBuffer (hostNameTFs[i].getText()).append(":").append(portTFs[i].getText()).toString());
				        	}
				        }
				        
				        // With no filled rows, sync is never called and the start/stop button
				        // stays disabled.
				        if ( nodeAgentHostIPList.size() == 0 ) {
				        	JOptionPane.showMessageDialog(topPanel,"No nodes to synchronize.");
				        	return ;
				        }

						// On the not-tested error the method returns early, leaving start/stop
						// disabled. A result of 0 shows a confirmation. Any other result falls
						// through silently and still enables start/stop.
						int result = nodeManager.sync((String [])nodeAgentHostIPList.toArray(new String[nodeAgentHostIPList.size()]));
						if ( result == EvveLixNodeManager.ERROR_ALL_CONNECTIONS_ARE_NOT_TESTED ) {
							JOptionPane.showMessageDialog(topPanel,"Connections to all nodes are not tested. Test and sync again.");	
							return ;						
						} else if (result == 0) {
							JOptionPane.showMessageDialog(topPanel,"Nodes are synchronized.");
						} 
						
						startStopButton.setEnabled(true);
						startStopMessagePane.setText(START_MSG_HTML);
						
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}
			});
		}
		
		//Use case name
		final JTextField traceFileTF = new JTextField ("scenario1", 30);
		{
			JPanel jp = new JPanel(new FlowLayout(FlowLayout.LEFT));
			jp.add(new JLabel("Scenario Name: "));
			jp.add(traceFileTF);	
			buttonPanel.add(jp);
		}
		
		//Start, stop button
		{
			
			// The initial caption comes from the local JoinPointMap flag, so if recording is
			// already on in this JVM the button starts as Stop.
			String startText = JoinPointMap.getAddJoinPoint() ? STOP : START;
			String offText = JoinPointMap.getAddJoinPoint() ? STOP_MSG : START_MSG;
			
			final JLabel startStopMessageLabel = new JLabel(offText);
	    	
			startStopButton.setText(startText);

	    	JPanel jp = new JPanel (new FlowLayout (FlowLayout.LEFT));
			jp.add(startStopButton);
			jp.add(startStopMessageLabel);
			buttonPanel.add(jp);		
		
		
		startStopButton.addActionListener (
			new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					try {
						// The action is chosen from the button's current caption. Any other
						// caption, such as the empty initial text, does nothing.
						if (STOP.equals(startStopButton.getText())) {
							String scenarionName = traceFileTF.getText() ;
							// An empty scenario name is rejected before any call to the manager.
							if ( scenarionName == null || scenarionName.length() == 0 ) {
								JOptionPane.showMessageDialog(topPanel,"Scenario name cannot be empty");
								return ;
							}
							
							// Each returned row is rendered as [0] file name and [1] number of
							// calls. Captions switch back to Start only after this call returns
							// without throwing, so a failure leaves the button on Stop.
							String [][] filesAndSizes = nodeManager.stopTracing(scenarionName);

							startStopButton.setText(START);
							startStopMessagePane.setText(START_MSG_HTML);
							startStopMessageLabel.setText(START_MSG);
							
							bottomMessagesPane.setText(SwingStartStop.getGeneratedTracesMessageHtml(filesAndSizes));
						}else if (START.equals(startStopButton.getText())){
							// As with stopping, the captions flip to Stop only if startTracing
							// does not throw.
							nodeManager.startTracing();
							
							startStopButton.setText(STOP);
							startStopMessagePane.setText(STOP_MSG_HTML);
							startStopMessageLabel.setText(STOP_MSG);
						} 

					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}
			});
			
		}
		

		// The results pane is read-only HTML and is filled only by a successful stop.
		bottomMessagesPane.setEditable(false);
		bottomMessagesPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		bottomScrollPane.setViewportView (bottomMessagesPane);
		bottomMessagesPane.setContentType("text/html");

		topPanel.add(labelpanel);

		// Rows are added in creation order beneath the instruction pane, followed by the sync,
		// scenario and start/stop panels.
		for (int i = 0; i < 5; i++) {
        	topPanel.add(testNodeConnectionPanels[i]);
        }

		topPanel.add(buttonPanel);		
		
		//Download Traces
		final JPanel downloadButtonPanel = new JPanel();
		downloadButtonPanel.setLayout(new BoxLayout(downloadButtonPanel, BoxLayout.Y_AXIS));
    	final JPanel chooseDownloadFolderPanel = new JPanel (new FlowLayout (FlowLayout.LEFT));
    	chooseDownloadFolderPanel.add(new JLabel("Choose folder to download trace files:"));
    	final JTextField downloadFolderTF = new JTextField (35);
    	downloadFolderTF.requestFocus();
    	chooseDownloadFolderPanel.add(downloadFolderTF);
    	
    	JButton browseFolderButton = new JButton("Browse Folder");
    	chooseDownloadFolderPanel.add(browseFolderButton);
    	
    	final JFileChooser dirChooser = new JFileChooser();
    	// The chooser opens in the process's working directory and only accepts directories.
    	dirChooser.setCurrentDirectory(new java.io.File("."));
    	dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    	dirChooser.setAcceptAllFileFilterUsed(false);
    	    	
    	browseFolderButton.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				if (dirChooser.showOpenDialog(chooseDownloadFolderPanel)
						== JFileChooser.APPROVE_OPTION) { 
					// A trailing separator is appended, e.g. choosing /tmp/traces fills the field
					// with /tmp/traces/.
					String folder = new StringBuffer (dirChooser.getSelectedFile().toString()).append(File.separator).toString();
					downloadFolderTF.setText(folder);
					downloadFolderTF.requestFocus();
				}	
			}				
    	});
    	
    	downloadButtonPanel.add(chooseDownloadFolderPanel);
    	
    	final JPanel downloadTracesButtonPanel = new JPanel (new FlowLayout (FlowLayout.LEFT));
    	final JButton downloadTracesButton = new JButton ("Download Trace Files From All Nodes");
    	downloadTracesButtonPanel.add(downloadTracesButton);
    	
    	downloadTracesButton.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				try {
					String traceFilesFolder = downloadFolderTF.getText();
					// Without a folder, no download is attempted.
					if (traceFilesFolder == null || traceFilesFolder.length() == 0 ) {
						JOptionPane.showMessageDialog(downloadButtonPanel,"Please choose the folder to download the trace files");
						return ;
					}
					// The returned count is reported as-is, so a reply of 0 still shows a
					// success-style dialog.
					int filesDownloaded = nodeManager.downloadTracefiles(traceFilesFolder);
					JOptionPane.showMessageDialog(downloadButtonPanel, new StringBuffer (String.valueOf(filesDownloaded))
						.append(" trace file(s) are downloaded to ").append(traceFilesFolder).toString());	
			
					
				} catch ( Exception exp) {
					exp.printStackTrace();
				}
			}
		});
    
    	downloadButtonPanel.add(downloadTracesButtonPanel);
    	
		contentPane.add (topPanel, BorderLayout.NORTH);
		contentPane.add (bottomScrollPane, BorderLayout.CENTER);
		contentPane.add(downloadButtonPanel, BorderLayout.SOUTH);
		

		// The frame has a fixed initial size; the results pane in the centre takes whatever height
		// the top and bottom panels leave.
		frame.setSize (650, 700);
		frame.setVisible (true);
	}
	
	/**
	 * True for null or zero-length text only; whitespace is not trimmed.
	 */
	private static boolean isEmpty(String textVal) {
		if  (textVal == null || textVal.length() == 0) {
			return true;
		}
		return false;
	}	

    /**
     * A first argument of "debug" turns on Logger output before the window is built.
     */
    public static void main (String args []) {
		if (args.length > 0 && "debug".equals(args[0])) {
			Logger.loggingOn = true;
		}

        try {
            // If the system look and feel cannot be set, the error is printed and the default look
            // and feel is used.
            UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName ());
        } catch (Exception cnfe) {
        	cnfe.printStackTrace();
        }
                             	
        SwingUtilities.invokeLater (
        	new Runnable () {
            	public void run () {
                	createAndShowGUI ();
	            }
            }
        );     
    }
    
}
