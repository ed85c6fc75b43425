/*
 * Keeps one open socket and one line writer per node agent, both under the same "host:port" key,
 * and drives the agents with newline-terminated text commands over those sockets. testNodeAlive
 * fills the two maps. sync then drops any connection that is not in the list it is given and sends
 * START_SYNC. startTracing and stopTracing broadcast to each stored node, and stopTracing reads
 * back each node's list of trace files. downloadTracefiles pulls the files over the same sockets
 * into a local folder. Every method reads both maps, so they must stay keyed alike.
 */
package com.evvelix.swing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EvveLixNodeManager {

    /**
     * sync returns this when a requested "host:port" has no writer; it returns 0 on success.
     */
    public static int ERROR_ALL_CONNECTIONS_ARE_NOT_TESTED = 100;

    /**
     * A node sends this line to end its list of trace files during stopTracing.
     */
    public static String END_OF_TRACE_FILE_NAMES = "******//??????\\******";
    private static final String START_SYNC = "START_SYNC";
    private static final String START_TRACING = "START_TRACING";
    private static final String STOP_TRACING = "STOP_TRACING";
    private static final String DOWNLOAD_TRACE_FILES = "DOWNLOAD_TRACE_FILES";
    private static final int FILE_TRANSFER_BUFFER_SIZE = 8192; // 8 kb
    /**
     * Each file count, file length and name length in the download stream arrives as a fixed
     * 20-byte field of decimal digits followed by -128 padding bytes.
     */
    private static final int NUMBER_BYTE_ARRAY_LENGTH = 20;

    /**
     * Raw maps: keys are "host:port" strings, values are Socket in the first map and
     * BufferedWriter in the second.
     */
    private HashMap nodeSocketMap = new HashMap();
    private HashMap nodeWriterMap = new HashMap();

    /**
     * Returns error msg if connection to the host was not successful. Returns
     * null otherwise.
     *
     * Opens a socket to the node and keeps it, together with a writer on it,
     * under the "host:port" key, replacing any earlier connection.
     */
    public String testNodeAlive(String ipOrHostName, int port) {
        String errorMessage = null;
        Socket clientSocket = null;
        // For example, host "node1" and port 7000 give "node1:7000"; sync must be passed keys in
        // this same form.
        String hostAndPort = new StringBuffer().append(ipOrHostName).append(":").append(port).toString();
        try {
            // A repeated test for the same key closes the earlier socket first, so a retest leaves
            // no older connection open.
            if (this.nodeSocketMap.get(hostAndPort) != null) {
                ((Socket) nodeSocketMap.get(hostAndPort)).close();
                nodeSocketMap.remove(hostAndPort);
            }
            if (this.nodeWriterMap.get(hostAndPort) != null) {
                ((BufferedWriter) nodeWriterMap.get(hostAndPort)).close();
                nodeWriterMap.remove(hostAndPort);
            }

            // This blocks until the socket connects or fails. On failure the key is absent from
            // both maps, since any old entries were already removed.
            clientSocket = new Socket(ipOrHostName, port);
            nodeSocketMap.put(hostAndPort, clientSocket);
            nodeWriterMap.put(hostAndPort,
                    new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream())));

        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so it must be caught first to get
            // its own message. Errors are returned as text and are not thrown.
            errorMessage = new StringBuffer().append("Couldn't resolve ").append(ipOrHostName).toString();
            System.err.println(errorMessage);
        } catch (IOException e) {
            errorMessage = new StringBuffer().append("Couldn't connect to ").append(hostAndPort).append(
                    ". Check if the EvveLix node agent is running.").toString();
            System.err.println(errorMessage);
        }

        return errorMessage;
    }

    public int sync(String[] nodeAgentHostPort) throws Exception {

        // The list view exists only for the contains check below.
        List nodeAgentHostPortList = Arrays.asList(nodeAgentHostPort);

        // if the list of the tested nodes does not maintain the list contained
        // in the parameter remove
        List deleteList = new ArrayList();
        // Keys are gathered here and removed in a second loop, because removing entries while the
        // keySet iterator is open would throw ConcurrentModificationException.
        Iterator writerMapIte = nodeWriterMap.keySet().iterator();
        while (writerMapIte.hasNext()) {
            String hostIP = (String) writerMapIte.next();
            if (!nodeAgentHostPortList.contains(hostIP)) {
                deleteList.add(hostIP);
            }
        }

        // a dropped node's connection is closed, so no later command waits on it
        for (int i = 0; i < deleteList.size(); i++) {
            ((BufferedWriter) nodeWriterMap.remove(deleteList.get(i))).close();
            nodeSocketMap.remove(deleteList.get(i));
        }

        // The send loop stops at the first null slot, so only the prefix filled from the argument
        // receives the signal.
        BufferedWriter[] writersArr = new BufferedWriter[50];

        // first find all the writers, if one writer is not found, return.
        for (int i = 0; i < nodeAgentHostPort.length; i++) {
            // One missing writer makes the method return 100 before anything is sent; with
            // ["a:1","b:2"] and only "a:1" tested, no node gets START_SYNC, but nodes outside the
            // list have already been dropped.
            writersArr[i] = (BufferedWriter) nodeWriterMap.get(nodeAgentHostPort[i]);
            if (writersArr[i] == null) {
                return ERROR_ALL_CONNECTIONS_ARE_NOT_TESTED;
            }
        }

        // the sync signal is sent twice to every node
        int i;
        for (int j = 0; j < 2; j++) {
            for (i = 0; i < writersArr.length; i++) {
                if (writersArr[i] != null) {
                    writersArr[i].write(START_SYNC);
                    writersArr[i].newLine();
                    writersArr[i].flush();
                } else {
                    break;
                }
            }
        }

        return 0;
    }

    public void startTracing() throws Exception {
        // An IOException from one writer ends the loop, so nodes later in the iteration get no
        // START_TRACING.
        Iterator writerMapIte = nodeWriterMap.keySet().iterator();
        while (writerMapIte.hasNext()) {
            String hostIP = (String) writerMapIte.next();
            BufferedWriter writer = (BufferedWriter) nodeWriterMap.get(hostIP);

            writer.write(START_TRACING);
            writer.newLine();
            writer.flush();
        }
    }

    public String[][] stopTracing(String scenarioName) throws Exception {
        Iterator writerMapIte = nodeWriterMap.keySet().iterator();
        while (writerMapIte.hasNext()) {
            String hostIP = (String) writerMapIte.next();
            BufferedWriter writer = (BufferedWriter) nodeWriterMap.get(hostIP);

            // The scenario name is appended with no separator, e.g. "STOP_TRACINGrun1".
            writer.write(new StringBuffer().append(STOP_TRACING).append(scenarioName).toString());
            writer.newLine();
            writer.flush();
        }

        ArrayList traceFilesList = new ArrayList();
        // Replies are read only after every node has been sent the stop command, one node at a
        // time in key order.
        Iterator socketMapIte = nodeSocketMap.keySet().iterator();
        while (socketMapIte.hasNext()) {
            String hostIP = (String) socketMapIte.next();
            Socket clientSocket = (Socket) nodeSocketMap.get(hostIP);

            String nodeName = clientSocket.getInetAddress().getHostName();
            int nodePort = clientSocket.getPort();

            // A header row "On host:port" with an empty size marks where each node's files begin
            // in the result.
            traceFilesList.add(new String[]{new StringBuffer().append("On ").append(nodeName).append(":").append(
                    nodePort).toString(), ""});

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    clientSocket.getInputStream()));
            String inputLine;
            try {
                // Each file arrives as two lines, its name then its size, until the end marker
                // line or the end of the stream.
                while ((inputLine = in.readLine()) != null
                        && !END_OF_TRACE_FILE_NAMES.equals(inputLine)) {
                    String[] traceFileAndSize = new String[2];

                    traceFileAndSize[0] = inputLine;
                    // This is null if the stream ends right after a name line.
                    traceFileAndSize[1] = in.readLine();

                    traceFilesList.add(traceFileAndSize);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Copies the list into a two-column array; a node reporting two files contributes three
        // rows, its header row and two file rows.
        String[][] filesAndSizes = new String[traceFilesList.size()][2];
        for (int i = 0; i < traceFilesList.size(); i++) {
            String[] traceFileAndSize = (String[]) traceFilesList.get(i);
            filesAndSizes[i][0] = traceFileAndSize[0];
            filesAndSizes[i][1] = traceFileAndSize[1];
        }
        return filesAndSizes;
    }

    public int downloadTracefiles(String localFolderName) throws Exception {
        int totalFilesDownloaded = 0;

        Iterator writerMapIte = nodeWriterMap.keySet().iterator();
        while (writerMapIte.hasNext()) {
            String hostIP = (String) writerMapIte.next();
            BufferedWriter writer = (BufferedWriter) nodeWriterMap.get(hostIP);

            // Each node gets the command and is read to the end of its reply before the next node
            // is asked.
            writer.write(DOWNLOAD_TRACE_FILES);
            writer.newLine();
            writer.flush();

            Socket clientSocket = (Socket) nodeSocketMap.get(hostIP);
            // readFully waits for a whole block, which may arrive in several pieces
            DataInputStream bis = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));

            // Reply layout: a count field, then for each file a length field, a name-length field,
            // the name bytes and the content bytes.
            byte[] numOfFilesByteArr = new byte[NUMBER_BYTE_ARRAY_LENGTH];
            bis.readFully(numOfFilesByteArr);
            int numOfFiles = Integer.parseInt(new String(getValidArrFromByteArray(numOfFilesByteArr)));
            Logger.printDebug(new StringBuffer().append("Read number of files:").append(numOfFiles).toString());

            for (int i = 0; i < numOfFiles; i++) {
                // preapre to read length of a file
                byte[] fileLengthByteArr = new byte[NUMBER_BYTE_ARRAY_LENGTH];
                bis.readFully(fileLengthByteArr);
                long fileLength = Long.parseLong(new String(getValidArrFromByteArray(fileLengthByteArr)));
                Logger.printDebug("");
                Logger.printDebug(new StringBuffer().append("Read length of file:").append(fileLength).toString());

                // prepare to read the name length of the trace file and the
                // trace file itself
                byte[] fileNameLengthByteArr = new byte[NUMBER_BYTE_ARRAY_LENGTH];
                bis.readFully(fileNameLengthByteArr);
                int fileNameLength = Integer.parseInt(new String(getValidArrFromByteArray(fileNameLengthByteArr)));
                Logger.printDebug(new StringBuffer().append("Read length of file name:").append(fileNameLength).toString());

                byte[] fileNameByteArr = new byte[fileNameLength];
                bis.readFully(fileNameByteArr);
                // The name bytes are decoded with the platform default charset.
                String traceFileName = new String(fileNameByteArr);
                Logger.printDebug(new StringBuffer().append("Read trace file name:").append(traceFileName).toString());

                long totalBytesRead = 0;
                byte[] readBytesArr = new byte[FILE_TRANSFER_BUFFER_SIZE];
                // start reading the actual contents of the log file
                BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(resolveInFolder(new StringBuffer().append(localFolderName).
                                append(File.separator).toString(), traceFileName)));
                try {
                    while (true) {
                        long bytesRemaining = fileLength - totalBytesRead;
                        // Reads at most the bytes still owed to this file so the next file's
                        // header stays in the stream; for a 20000-byte file the reads ask for
                        // 8192, 8192, then 3616.
                        int bytesToRead = (int) ((bytesRemaining >= FILE_TRANSFER_BUFFER_SIZE) ? FILE_TRANSFER_BUFFER_SIZE : bytesRemaining);

                        // read from the stream
                        int bytesRead = bis.read(readBytesArr, 0, bytesToRead);
                        Logger.printDebug(new StringBuffer().append("Bytes read:").append(bytesRead).toString());

                        // read returns -1 at the end of the stream
                        if (bytesRead == -1) {
                            Logger.printDebug("EOF reached. Breaking.");
                            break;
                        }

                        totalBytesRead = totalBytesRead + bytesRead;

                        // write to your output stream
                        bos.write(readBytesArr, 0, bytesRead);

                        // A zero-length file still makes one read of 0 bytes before it stops here.
                        if (fileLength == totalBytesRead) {
                            Logger.printDebug(new StringBuffer().append("All bytes read for this file :").append(totalBytesRead).toString());
                            break;
                        }
                    } // end of while loop
                } finally {
                    // close this log file
                    bos.close();
                }
                // set the successfully downloaded files value
                ++totalFilesDownloaded;
            } // end of for loop for no of files
        }

        // The total covers the files of every node.
        return totalFilesDownloaded;
    }

    /**
     * Both paths are made canonical, and the target must start with the folder path plus a
     * separator; with folder "/data/out", the name "../x" resolves to "/data/x" and is refused,
     * and the trailing separator keeps "/data/outside" from matching.
     */
    private static File resolveInFolder(String folderPrefix, String fileName) throws IOException {
        String folderPath = new File(folderPrefix).getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        // The caller's prefix already ends with the separator, so plain concatenation forms the
        // path.
        File target = new File(folderPrefix + fileName).getCanonicalFile();
        if (!target.getPath().startsWith(folderPath)) {
            throw new IOException("Trace file name points outside the download folder: " + fileName);
        }
        return target;
    }

    /**
     * For example, the bytes '4','2' followed by eighteen -128 bytes give "42"; a field with no
     * -128 keeps all 20 bytes.
     */
    private byte[] getValidArrFromByteArray(byte[] fileLengthArr) {
        int numOfChars = 0;
        // count the bytes before the first -128 padding byte
        for (int ctr = 0; ctr < fileLengthArr.length && fileLengthArr[ctr] != -128; ctr++) {
            numOfChars++;
        }

        byte[] actualArr = new byte[numOfChars];
        System.arraycopy(fileLengthArr, 0, actualArr, 0, numOfChars);

        return actualArr;
    }
}
