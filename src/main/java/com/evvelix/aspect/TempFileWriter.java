/*
 * Streams each thread's join point chunks, as serialized lists, into one temporary file per
 * thread, keeping the stream and the file in two static tables keyed by the same ThreadDetails.
 * writeToTempFile opens both on a thread's first chunk, appends every chunk and closes the stream
 * when told the chunk is last; getTempFile then hands back the file, and clear deletes each file
 * and empties both tables. main reads two lists back from a fixed file name.
 */
package com.evvelix.aspect;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Writes the join point lists of each thread to a temporary file.
 */
public class TempFileWriter {
  private static Hashtable threadObjectStreamMap = new Hashtable();

  private static Hashtable threadTempFileMap = new Hashtable();

  /** Clear all temporary objects */
  static void clear() {
    Iterator keysIte = threadTempFileMap.keySet().iterator();

    while (keysIte.hasNext()) {
      ThreadDetails threadDetails = (ThreadDetails) keysIte.next();
      File tempFile = (File) threadTempFileMap.get(threadDetails);
      tempFile.delete();
    }
    threadTempFileMap.clear();
    threadObjectStreamMap.clear();
  }

  /** get the temporary file for the specifed thread. */
  static File getTempFile(ThreadDetails threadDetails) {
    return (File) threadTempFileMap.get(threadDetails);
  }

  /**
   * Write joinpoints.
   * 
   * @return  true if writing is successful
   */
  static boolean writeToTempFile(ThreadDetails threadDetails,
      ArrayList joinpoints, boolean isLastChunk) {
    boolean success = true;
    try {
      ObjectOutputStream oos = (ObjectOutputStream) threadObjectStreamMap
          .get(threadDetails);

      if (oos == null) {
        String tempFileName = JoinPointMap.makeValidFileName(threadDetails
            .getThreadName());

        // The name is checked against the working directory, so if "main" exists it becomes
        // "main_1", then "main_1_1"; createTempFile still adds its own generated characters to the
        // name.
        while (new File(tempFileName).exists()) {
          tempFileName += "_1";
        }

        File tempFile = File.createTempFile(tempFileName, null);
        tempFile.deleteOnExit();

        oos = new ObjectOutputStream(new BufferedOutputStream(
            new FileOutputStream(tempFile, true)));
        threadObjectStreamMap.put(threadDetails, oos);
        threadTempFileMap.put(threadDetails, tempFile);
      }

      oos.writeObject(joinpoints);
      // Without reset the stream remembers each written list and writes it again only as a
      // back-reference, so new contents of a reused list would be lost.
      oos.reset();

      if (isLastChunk) {
        oos.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Errors reach the caller only through the false result, never as an exception.
      success = false;
    }

    return success;

  }

  public static void main(String[] args) throws Exception {
    try {
      FileInputStream fis = new FileInputStream("newFileName");

      System.err.println("Mark supported:" + fis.markSupported());

      ObjectInputStream ois = new ObjectInputStream(fis);

      ArrayList allJpList = (ArrayList) ois.readObject();
      System.err.println("Number of calls:" + allJpList.size());
      allJpList = (ArrayList) ois.readObject();
      System.err.println("Number of calls:" + allJpList.size());
      ois.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

}
