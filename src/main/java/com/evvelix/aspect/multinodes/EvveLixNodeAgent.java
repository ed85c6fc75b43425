package com.evvelix.aspect.multinodes;

import com.evvelix.aspect.JoinPointMap;
import com.evvelix.swing.EvveLixNodeManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A node agent will be started in each system of a distributed application being traced. It should be connected by 
 * EvveLixNodeManager from where tracing operation can be initiated in distributed way. 
 *
 */
public class EvveLixNodeAgent {
	
	/** Command to sync the system time of the node with the manager. */
	private static final String START_SYNC = "START_SYNC";
	/** Command to start tracing. */
	private static final String START_TRACING = "START_TRACING";
	/** Command to stop the trace for a scenario. */
	private static final String STOP_TRACING = "STOP_TRACING";
	/** Command to download trace file generated in this node. */
	private static final String DOWNLOAD_TRACE_FILES = "DOWNLOAD_TRACE_FILES";
	/** Buffer size to read and send trace file to remote manager. */
	private static final int FILE_TRANSFER_BUFFER_SIZE = 8192;
	/** Numbers are sent in fixed blocks of 20 bytes. */
	private static final int NUMBER_BYTE_ARRAY_LENGTH = 20;
	/** These trace files were generated during the last tracing operation on this node. 
	 * First dimension will have the trace file directories.
	 * The second dimension will have two values, 0 and 1. 0 will have joinpoint file name. 1 will have scenario name */
	private static String[][] lastGeneratedTraceFiles;
	/** Server port for this agent */
	private int serverPort;
	/** Prohibit the agent from creating with default constructor. */
	private EvveLixNodeAgent() {		
	}
	
	/** Recieve commands from manager node and act accordingly. */
	public EvveLixNodeAgent(int serverPort) throws Exception {
		this.serverPort = serverPort;
		// Listen for connections
		System.out.println("Starting EvveLix node agent on port " + serverPort);
		ServerSocket serverSocket = new ServerSocket(serverPort);
		while(true) {
			Socket clientSocket = serverSocket.accept();
			BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
			BufferedOutputStream fileTransferOutputStream = new BufferedOutputStream(clientSocket.getOutputStream());
			// loop until there is a command
			String inputLine;
			try {
				while((inputLine=reader.readLine()) != null) {
					if(START_SYNC.equals(inputLine)) {
						JoinPointMap.initSyncTime();						
					} else if(START_TRACING.equals(inputLine)) {
						JoinPointMap.clear();
						JoinPointMap.setAddJoinPoint(true);					
					} else if(inputLine != null && inputLine.startsWith(STOP_TRACING)) {
						String scenarioName = inputLine.substring(inputLine.indexOf(STOP_TRACING) + STOP_TRACING.length());
						stopTracing(scenarioName, writer);
					} else if(DOWNLOAD_TRACE_FILES.equals(inputLine)) {
						uploadTraceFiles(fileTransferOutputStream);
					}
				}
			}catch(Exception e) {
				// the command failed: the connection is dropped, which ends the manager's read
				e.printStackTrace();
 			}
			reader.close();
			writer.close();
			fileTransferOutputStream.close();
			clientSocket.close();
		}
	}
	
	/** Get unique name for this node from LocalHost class. */
	private String getThisNodeName() {
		String hostName = "";
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		}catch(Exception e) {
			// Ignore
		}
		return hostName + ":" + serverPort;
	}
	
	/** Stop tracing and write trace file and send the written trace files to writer. */
	private void stopTracing(String scenarioName, BufferedWriter writer) throws Exception {
		JoinPointMap.setAddJoinPoint(false);
		if (!JoinPointMap.isEmpty()) {						
			lastGeneratedTraceFiles = JoinPointMap.writeToFile(scenarioName);
			JoinPointMap.clear();
			// Send the trace file directory list and scenario name to Node Manager
			for(int ctr = 0; ctr < lastGeneratedTraceFiles.length; ctr++) {
				writer.write(new File(lastGeneratedTraceFiles[ctr][0]).getAbsolutePath());
				writer.newLine();
				writer.write(lastGeneratedTraceFiles[ctr][1]);
				writer.newLine();
			}
		} else {
			writer.write("Call trace is empty on " + getThisNodeName());
			writer.newLine();
			writer.write("");
			writer.newLine();						
		}
		// send end of trace file to indicate completion
		writer.write(EvveLixNodeManager.END_OF_TRACE_FILE_NAMES);
		writer.newLine();
		writer.flush();
	}
	
	/** Send trace files from this node. First send the number of trace files, ex: first send 4, if this node has four 
	 * trace files, then for each trace file, send first the file size. The second one you send will be the file name
	 * length. Third one will be the file name, followed by the file content.
	 * @throws IOException Any network interrupted. */
	private void uploadTraceFiles(BufferedOutputStream fileTransferOutputStream) throws IOException {
		long numOfFiles = 0;
		if(lastGeneratedTraceFiles != null && lastGeneratedTraceFiles.length > 0) {
			numOfFiles = lastGeneratedTraceFiles.length;
		}
		fileTransferOutputStream.write(getStringAsByteArr(numOfFiles + "", NUMBER_BYTE_ARRAY_LENGTH));
		fileTransferOutputStream.flush();
		for(int ctr = 0; ctr < numOfFiles; ctr++) {
			File traceFile = new File(lastGeneratedTraceFiles[ctr][0]);
			long fileLength = traceFile.length();
			// First send the file length.
			fileTransferOutputStream.write(getStringAsByteArr(fileLength + "", NUMBER_BYTE_ARRAY_LENGTH));
			fileTransferOutputStream.flush();
			// Then send the file name length and the file name.
			byte[] fileNameByteArr = traceFile.getName().getBytes();
			fileTransferOutputStream.write(getStringAsByteArr(fileNameByteArr.length + "", NUMBER_BYTE_ARRAY_LENGTH));
			fileTransferOutputStream.flush();
			fileTransferOutputStream.write(fileNameByteArr);
			fileTransferOutputStream.flush();
			// Next read and send trace file
			long totalBytesRead = 0;
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(traceFile));
			try {
				byte[] readBytesArr = new byte[FILE_TRANSFER_BUFFER_SIZE]; 
				int bytesRead;
				do {
					bytesRead = bis.read(readBytesArr, 0, FILE_TRANSFER_BUFFER_SIZE);
					if(bytesRead == -1) {
						break;
					}
					totalBytesRead += bytesRead;				
					fileTransferOutputStream.write(readBytesArr, 0, bytesRead);
				}while(fileLength != totalBytesRead);
				fileTransferOutputStream.flush();
			} finally {
				bis.close();
			}
		}
	}
	
	/** Get the bytes of a string in an array of the given length, the unused bytes are filled with -128. */
	private byte[] getStringAsByteArr(String string, int arrayLength) {
		byte[] byteArr = new byte[arrayLength];
		byte[] stringAsByteArr = string.getBytes();
		for(int ctr=0; ctr<byteArr.length; ctr++) {
			byteArr[ctr]=-128;
		}
		for(int ctr=0; ctr<stringAsByteArr.length; ctr++) {
			byteArr[ctr]=stringAsByteArr[ctr];
		}		
		return byteArr;
	}
}
