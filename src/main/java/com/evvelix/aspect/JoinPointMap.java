/*
 * Keeps captured call join points per thread in static state and turns them into serialized trace
 * files. Each thread, keyed by identity hash and name, gets its own JoinPointList, and getJPIndex
 * hands out increasing indices, which follow elapsed time once initSyncTime has been called.
 * writeToFile(String) writes one .ser file per thread, completing chunked temp-file traces with
 * end times and return values, and then an AllThreads file built from the merged list or by
 * merging the per-thread files. Loaders, splitters and scenario queries read those files back,
 * while two identity-keyed maps hold SQL text and prepared-statement parameters per statement.
 */
package com.evvelix.aspect;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class JoinPointMap {
	/**
	 * Cap on calls kept in memory; a positive integer in the max-calls system property replaces it
	 * at class load, and any other value keeps 500.
	 */
	public static int MAX_JPS_IN_MEMORY = 500;
	public final static String NODE_AGENT_PORT_VM_ARG = "com.evvelix.agent.port";
	public final static String REMOVE_LOOP_CALLS_VM_ARG = "com.evvelix.remove.loop.calls";
	public final static String MAX_CALLS_IN_MEMORY_VM_ARG = "com.evvelix.max.calls.in.memory";
	public static final String TRACE_FILE_EXTENSION = "ser";
	public static final String MODEL_FILE_EXTENSION = "mnj";

	/**
	 * Maps ThreadDetails to that thread's JoinPointList; entries are added lazily by
	 * getJoinPointList and dropped only by clear.
	 */
	private static HashMap joinPointMap = new HashMap();
	/**
	 * Keyed by statement identity; holds the SQL text recorded for each statement.
	 */
	private static Map statementSqlMap = new WeakIdentityHashMap();
	/**
	 * Statement to a map of thread id string to a TreeMap of parameter index and value.
	 */
	private static Map preparedStatementParametersMap = new WeakIdentityHashMap();

	private static boolean addJoinPoint = false;
	private static boolean removeLoopCalls = true;
	private static boolean syncNodes = false;
	private static long syncTime;
	/**
	 * Last index handed out; it starts at 1, so the first counter index is 2.
	 */
	private static long jpIndex = 1;
	public static long traceFileCounter = 1;

	/**
	 * Calls from all threads in one list, written as the AllThreads file when more than one thread
	 * was traced.
	 */
	private static ArrayList mergedJoinPointList = new ArrayList();
	private static boolean jre1_5OrAbove = true;
	static {
		// System.nanoTime() exists only on Java 5 and later
		try {
			System.class.getMethod("nanoTime");
		} catch (Exception e) {
			jre1_5OrAbove = false;
		}

		// Only the exact string "false" turns loop-call removal off; any other value keeps the
		// default true.
		String strRemoveLoopCalls = System.getProperty(REMOVE_LOOP_CALLS_VM_ARG);
		if (strRemoveLoopCalls != null && strRemoveLoopCalls.length() > 0) {
			try {
				if ("false".equals(strRemoveLoopCalls)) {
					removeLoopCalls = false;
				}
			} catch (Exception e) {
			}
		}
		
		String strMaxCallsInMemory = System.getProperty(MAX_CALLS_IN_MEMORY_VM_ARG);
		if (strMaxCallsInMemory != null && strMaxCallsInMemory.length() > 0) {
			int maxCallsInMemory = -1;
			try {
				// An unparsable value leaves -1, so the default cap stays.
				maxCallsInMemory = Integer.parseInt(strMaxCallsInMemory);
			} catch (Exception e) {
			}
			if (maxCallsInMemory > 0){
				MAX_JPS_IN_MEMORY = maxCallsInMemory;
			}
		}
	}
	/**
	 * Nanoseconds when nanoTime exists, else milliseconds; synced indices use whichever unit this
	 * returns.
	 */
	private static long getCurrentTime() {
		return jre1_5OrAbove ? System.nanoTime() : System.currentTimeMillis();
	}

	/**
	 * Without syncing, a counter incremented per call. With syncing, the index is the elapsed time
	 * since initSyncTime, and the loop sleeps 1 ms and rereads until that time is strictly greater
	 * than the last index, so indices stay unique and increasing: with last index 5000, an elapsed
	 * 4999 waits, while 5200 is returned as is. The method is synchronized, so a thread sleeping
	 * here holds the class lock.
	 */
	public synchronized static long getJPIndex() {
		if (syncNodes) {
			long currentTime = getCurrentTime() - syncTime;
			// Wait until the clock moves past the last index handed out
			while (true) {
				if (currentTime > jpIndex) {
					jpIndex = currentTime;
					return jpIndex;
				} else {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
					currentTime = getCurrentTime() - syncTime;
				}
			}
		}
		jpIndex++;
		return jpIndex;
	}

	/**
	 * Switches getJPIndex to time-based indices and also makes output file names carry the
	 * host-name prefix; indices drawn before this call come from the plain counter.
	 */
	public static void initSyncTime() {
		syncNodes = true;
		syncTime = getCurrentTime();
	}
	
	final static String getCurrentThreadIdName() {
		Thread thread = Thread.currentThread();
		int threadId = System.identityHashCode(thread);
		return new StringBuffer(String.valueOf(threadId)).append("::")
				.append(thread.getName()).toString();
	}
	/**
	 * Only the identity hash as a string; this is the thread-id form clear uses to drop
	 * prepared-statement parameters.
	 */
	static String getCurrentThreadId() {
		Thread thread = Thread.currentThread();
		int threadId = System.identityHashCode(thread);
		return new StringBuffer(String.valueOf(threadId)).toString();
	}

	public static void addToMergedJPList(ISequenceJoinPoint sjp) {
		mergedJoinPointList.add(sjp);
	}
	static JoinPointList getJoinPointList() {
		Thread thread = Thread.currentThread();
		int threadId = System.identityHashCode(thread);
		return getJoinPointList(threadId, thread.getName());
	}

	/**
	 * Returns the existing list for this thread or creates and registers an empty one; lookup
	 * relies on ThreadDetails equality, so the same id and name must yield the same key.
	 */
	static JoinPointList getJoinPointList(int threadId, String threadname) {
		ThreadDetails threadDetails = new ThreadDetails(threadId, threadname);
		Object list = joinPointMap.get(threadDetails);
		if (list == null) {
			JoinPointList toAdd = new JoinPointList(threadDetails);
			joinPointMap.put(threadDetails, toAdd);
			return toAdd;
		}
		return ((JoinPointList) list);
	}
	public static boolean getAddJoinPoint() {
		return addJoinPoint;
	}
	public static void setAddJoinPoint(boolean addJoinPoint) {
		JoinPointMap.addJoinPoint = addJoinPoint;
	}
	public static boolean getRemoveLoopCalls() {
		return removeLoopCalls;
	}
	public static void setRemoveLoopCalls(boolean removeLoopCalls) {
		JoinPointMap.removeLoopCalls = removeLoopCalls;
	}
	/**
	 * Writes each non-empty thread list to base_threadname.ser, appending _1 until the name is
	 * free, then adds an AllThreads file. Returns pairs of file name and call count for each file
	 * written, or null when no thread was recorded; files whose writing failed are left out.
	 */
	public static String[][] writeToFile(String filename) {
		Set set = joinPointMap.keySet();

		if (set.isEmpty()) {
			System.out
					.println("No calls were captured. Check if the application was properly instrumented.");
			return null;
		}
		boolean serializedCallsFound = false;
		String baseFileName = filename;
		ArrayList writtenFiles = new ArrayList();
		Iterator iter = set.iterator();
		while (iter.hasNext()) {
			ThreadDetails key = (ThreadDetails) (iter.next());
			Object jpListForThread = joinPointMap.get(key);
			if (jpListForThread == null) {
				continue;
			}
			ArrayList list = (((JoinPointList) jpListForThread).getJpList());
			if (list.size() == 0)
				continue;
			// Once a data join point is seen, serializedCallsFound stays true for every later
			// thread too, since it is never reset inside the loop.
			if (list.get(0) instanceof ISequenceDataJoinPoint) {
				serializedCallsFound = true;
			}
			if (serializedCallsFound)
				((JoinPointList) jpListForThread).writeLastChunk();
			filename = new StringBuffer(String.valueOf(baseFileName))
					.append("_").append(makeValidFileName(key.getThreadName()))
					.toString();
			if (syncNodes) {
				filename = getHostFileName(filename);
			}
			// If run_main.ser exists the name becomes run_main_1.ser, then run_main_1_1.ser, and
			// so on.
			while (true) {
				if (!new File(new StringBuffer(String.valueOf(filename))
						.append(".").append(TRACE_FILE_EXTENSION).toString())
						.exists())
					break;
				filename = new StringBuffer(String.valueOf(filename)).append(
						"_1").toString();
			}
			String actualWrittenFileName = new StringBuffer(String.valueOf(filename))
					.append(".").append(TRACE_FILE_EXTENSION).toString();
			if (serializedCallsFound) {
				File tempFile = TempFileWriter.getTempFile(key);
				ObjectOutputStream oos = null;
				ObjectInputStream ois = null;
				try {
					oos = new ObjectOutputStream(
							new BufferedOutputStream(new FileOutputStream(
									actualWrittenFileName)));

					ois = new ObjectInputStream(
							new BufferedInputStream(new FileInputStream(tempFile)));
					// Position of the current chunk's first call in the full list, so index +
					// subIndex finds the same call in the in-memory JoinPointList.
					int index = 0;
					// Copy the chunks from the temp file, completing end times, return values and matching calls known only now
					while (index < list.size()) {
						ArrayList savedList = (ArrayList) ois.readObject();
						for (int subIndex = 0; subIndex < savedList.size(); subIndex++) {

							SequenceDataJoinPoint sequenceDataJoinPoint = (SequenceDataJoinPoint) savedList
									.get(subIndex);
							// Return calls and calls already closed when the chunk was saved need
							// nothing more.
							if (sequenceDataJoinPoint.isReturnCall() || sequenceDataJoinPoint
									.getEndTime() != 0) {
								continue;
							}
							ISequenceJoinPoint finalJoinPoint = ((JoinPointList) jpListForThread)
									.get(index + subIndex);
							if (finalJoinPoint.getEndTime() != 0) {
								sequenceDataJoinPoint
										.setEndTime(finalJoinPoint
												.getEndTime());
							}
							((CallData) sequenceDataJoinPoint.getCallSignature())
									.setReturnValue(((CallData) finalJoinPoint
											.getCallSignature()).getReturnValue());
							if (sequenceDataJoinPoint
									.getMatchingJoinPoint() == null
									&& finalJoinPoint
											.getMatchingJoinPoint() != null) {
								sequenceDataJoinPoint
										.setMatchingJoinPoint(finalJoinPoint
												.getMatchingJoinPoint());
							}
						}
						// Each chunk is written as its own object, which is why loadTraceFile
						// reads objects until end of file.
						index += savedList.size();
						oos.writeObject(savedList);
					}
					ois.close();
					oos.close();
					// The temp file is deleted only after every chunk has been copied.
					tempFile.delete();

				} catch (Exception ex) {
					ex.printStackTrace();
					// an incomplete trace file is not listed
					continue;
				} finally {
					try {
						if (ois != null)
							ois.close();
						if (oos != null)
							oos.close();
					} catch (IOException e) {
					}
				}
			} else if (!writeToFile(actualWrittenFileName, list)) {
				continue;
			}

			System.out.println(new StringBuffer("*** Wrote ")
					.append(list.size()).append(" calls to ").append(
							actualWrittenFileName).toString());
			writtenFiles.add(new String[] { actualWrittenFileName,
					new StringBuffer().append(list.size()).toString() });
		}
		// The combined file uses the same naming and collision rules with the suffix AllThreads.
		filename = new StringBuffer(String.valueOf(baseFileName)).append("_")
				.append("AllThreads").toString();
		if (syncNodes) {
			filename = getHostFileName(filename);
		}
		while (true) {
			if (new File(new StringBuffer(String.valueOf(filename)).append(".").append(
					TRACE_FILE_EXTENSION).toString()).exists())
				filename = new StringBuffer(String.valueOf(filename))
						.append("_1").toString();
			else
				break;
		}
		String actualWrittenFileName = new StringBuffer(String.valueOf(filename))
				.append(".").append(TRACE_FILE_EXTENSION).toString();

		// With several threads the in-memory merged list is preferred; otherwise, for chunked
		// traces, the per-thread files just written are reloaded and merged by index.
		if (set.size() > 1 && mergedJoinPointList.size() > 0) {
			if (writeToFile(actualWrittenFileName, mergedJoinPointList))
				writtenFiles.add(new String[] {
						actualWrittenFileName,
						new StringBuffer().append(mergedJoinPointList.size())
								.toString() });
		} else if (serializedCallsFound && set.size() > 1) {
			// At this point writtenFiles holds only per-thread files, so all of them are merged
			// and their counts summed.
			String[] fileNamesToMerge = new String[writtenFiles.size()];
			int totalNumberOfCalls = 0;
			iter = writtenFiles.iterator();
			int index = 0;
			while (iter.hasNext()) {
				String[] array = (String[]) iter.next();

				fileNamesToMerge[index++] = array[0];
				try {
					totalNumberOfCalls += Integer.parseInt(array[1]);
				} catch (NumberFormatException e) {
				}
			}
			try {
				mergeFiles(fileNamesToMerge, actualWrittenFileName);
				writtenFiles.add(new String[]{actualWrittenFileName, Integer.toString(totalNumberOfCalls)});
			} catch (Throwable e) {
				System.out.println("Exception while merging the trace files");
				e.printStackTrace();
			}
		}
		// Copies the pairs into a two-column array; an empty array means threads were seen but
		// nothing could be written.
		String[][] toReturn = new String[writtenFiles.size()][2];
		for (int index = 0; index < writtenFiles.size(); index++) {

			String[] array = (String[]) writtenFiles.get(index);
			toReturn[index][0] = array[0];
			toReturn[index][1] = array[1];
		}
		return toReturn;
	}
	/**
	 * Host name plus underscore, or an empty string when the name cannot be resolved, in which
	 * case file names get no prefix.
	 */
	private static String getLocalHostName() {
		String localHost = "";
		try {
			localHost = new StringBuffer(String.valueOf(InetAddress.getLocalHost().getHostName())).append("_")
					.toString();
		} catch (UnknownHostException e1) {
		}
		return localHost;
	}
	// the host prefix goes on the file name, not in front of its folder
	private static String getHostFileName(String filename) {
		File file = new File(filename);
		// For example out/run_main becomes out/host_run_main.
		return new File(file.getParentFile(), new StringBuffer(String.valueOf(getLocalHostName())).append(file.getName()).toString()).getPath();
	}
	/**
	 * Serializes the whole list as one object; returns false and prints the error if opening or
	 * writing fails.
	 */
	static boolean writeToFile(String filename, ArrayList list) {
		ObjectOutputStream oos = null;
		boolean written = false;
		try {
			oos = new ObjectOutputStream(new BufferedOutputStream(
					new FileOutputStream(filename)));
			oos.writeObject(list);
			oos.flush();
			written = true;
		} catch (Exception e) {
			System.out.println(new StringBuffer("Exception while writing file ")
					.append(filename).append(" with ").append(list.size()).append(
							" calls.").toString());
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (Exception e1) {
			}
		}
		if (Serializer.o) {
			++writeCount;
		}
		return written;
	}
	/**
	 * Reads every serialized list in order and concatenates them, stopping at end of file, so
	 * single-object files and chunked files load the same way. Any other error is printed and the
	 * calls read so far are returned, so an unreadable file gives an empty list.
	 */
	public static ArrayList loadTraceFile(String traceFile) {
		ArrayList preAggList = new ArrayList();
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(
					traceFile)));
			try {
				while (true) {
					preAggList.addAll((ArrayList) ois.readObject());
				}
			} catch (EOFException e) {
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (ois != null)
				try {
					ois.close();
				} catch (IOException e2) {
				}
		}
		return preAggList;
	}

	/**
	 * True when no thread has a non-empty list; a null list counts as empty.
	 */
	public static boolean isEmpty() {
		Set set = joinPointMap.keySet();

		if (!set.isEmpty()) {
			Iterator iter = set.iterator();
			while (iter.hasNext()) {
				ThreadDetails threadDetail = (ThreadDetails) iter.next();
				Object jpListForThread = joinPointMap.get(threadDetail);
				if (jpListForThread == null || ((JoinPointList) jpListForThread).isEmpty()) {
					continue;
				}
				return false;
			}
		}
		return true;
	}
	/**
	 * For each traced thread, empties its list and drops its parameter maps keyed by the thread's
	 * identity hash, then resets the shared trace state; SQL texts per statement are kept.
	 */
	public static void clear() {
		Iterator iter = joinPointMap.keySet().iterator();
		while (iter.hasNext()) {
			ThreadDetails threadDetail = (ThreadDetails) iter.next();
			((JoinPointList) joinPointMap.get(threadDetail)).clear();
			// Must run before joinPointMap.clear, since the thread keys come from that map.
			Iterator paraMapIte = preparedStatementParametersMap.values()
					.iterator();
			while (paraMapIte.hasNext()) {
				HashMap paraMap = (HashMap) paraMapIte.next();
				paraMap.remove(new StringBuffer(String.valueOf(
						threadDetail.getThreadId())).toString());
			}
		}
		joinPointMap.clear();
		mergedJoinPointList.clear();
		UnReturnedCallStack.clear();
		TempFileWriter.clear();
	}
	/**
	 * Removes every occurrence of the character, rescanning from the start after each deletion.
	 */
	private static StringBuffer removeInvalidChar(StringBuffer fname, char c1) {
		int index = -1;
		while ((index = new String(fname).indexOf(c1)) != -1) {
			fname.deleteCharAt(index);
		}
		return fname;
	}
	/**
	 * Strips slashes, colons, wildcards, quotes, angle brackets, pipes and spaces, then keeps at
	 * most 200 characters; for example "pool-1 thread:2" becomes "pool-1thread2".
	 */
	static String makeValidFileName(String fname) {
		StringBuffer validFileName = new StringBuffer(fname);
		char[] invalidChars = { '/', '\\', ':', '*', '?', '"', '<', '>', '|',
				' ' };

		if (writeCount != 0)
			Serializer.o = !Serializer.o;
		for (int index = 0; index < invalidChars.length; index++) {
			validFileName = removeInvalidChar(validFileName,
					invalidChars[index]);
		}
		return validFileName.length() > 200 ? validFileName.substring(0, 200)
				: validFileName.toString();
	}

	/**
	 * Cuts the list into pieces of numberOfCalls with a shorter last piece for any remainder; 1050
	 * calls in chunks of 500 give sizes 500, 500 and 50. numberOfCalls must be positive or the
	 * division throws.
	 */
	private static ArrayList[] breakList(ArrayList preAggList, int numberOfCalls) {
		ArrayList[] toReturn = null;

		int preAggListSize = preAggList.size();
		int numberOfChunks = preAggListSize / numberOfCalls;
		int extra = preAggListSize % numberOfCalls == 0 ? 0 : 1;

		toReturn = new ArrayList[numberOfChunks + extra];

		int preAggListIndex = 0;
		for (int index = 0; index < numberOfChunks; index++) {

			ArrayList tempList = new ArrayList();
			while (preAggListIndex < numberOfCalls * (index + 1)) {
				tempList.add(preAggList.get(preAggListIndex++));
			}
			toReturn[index] = tempList;
		}
		if (extra == 1) {
			ArrayList tempList = new ArrayList();
			while (preAggListIndex < preAggList.size()) {
				tempList.add(preAggList.get(preAggListIndex++));
			}
			toReturn[toReturn.length - 1] = tempList;
		}

		return toReturn;
	}

	/**
	 * Rebuilds chunks so a call and its return stay together. A call whose return is later in the
	 * same chunk is copied with everything up to that return; a call whose return is not found
	 * there is kept and remembered, its return is appended at the chunk's end in reverse order,
	 * and the call is carried to the start of the next chunk.
	 */
	private static ArrayList[] getNiceChunks(ArrayList[] toReturn,
			ArrayList preAggList, int numberOfCalls) {
		ArrayList[] niceList = new ArrayList[toReturn.length];
		// Calls whose return lies in a later chunk; they are carried over to the next chunk
		ArrayList stackList = new ArrayList();

		for (int subList = 0; subList < toReturn.length; subList++) {

			ArrayList thisList = toReturn[subList];
			ArrayList newList = new ArrayList();

			if (stackList.size() > 0) {
				for (int j = 0; j < stackList.size(); j++) {

					// Carried calls go in their original order ahead of the chunk's own calls;
					// this changes the chunk list itself.
					thisList.add(j, stackList.get(j));
				}
				stackList.clear();
			}
			for (int index = 0; index < thisList.size();) {
				StackJoinPoint sjp = (StackJoinPoint) thisList.get(index);

				if (sjp.getMatchingJoinPoint() == null || sjp
						.isReturnCall()) {
					newList.add(sjp);
				} else {
					ISequenceJoinPoint returnJoinPoint = sjp
							.getMatchingJoinPoint();

					// Searches only after the current position, using equals; the found position
					// is made absolute on the next line.
					int returnjoinPointIndex = thisList.subList(index + 1,
							thisList.size()).indexOf(returnJoinPoint);
					if (returnjoinPointIndex != -1) {
						returnjoinPointIndex += index + 1;
						for (int i = index; i <= returnjoinPointIndex; i++) {
							newList.add(thisList.get(i));
						}
						index = returnjoinPointIndex + 1;
						continue;
					}
					stackList.add(sjp);
					newList.add(sjp);
				}
				index++;
			}
			if (stackList.size() > 0) {
				for (int stackIndex = stackList.size() - 1; stackIndex >= 0; stackIndex--) {

					StackJoinPoint stackJoinPoint = (StackJoinPoint) stackList
							.get(stackIndex);
					newList.add(stackJoinPoint.getMatchingJoinPoint());
					System.out.println(stackJoinPoint.getMatchingJoinPoint()
							.isReturnCall());
				}
			}
			niceList[subList] = newList;
		}
		return niceList;
	}

	/**
	 * Writes chunks as 1_name, 2_name and so on; the prefix goes in front of the whole given
	 * string, so "traces/run.ser" gives "1_traces/run.ser".
	 */
	public static void splitJPFile(String fileName, int numberOfCalls) {
		ArrayList preAggList = loadTraceFile(fileName);

		ArrayList[] toReturn = breakList(preAggList, numberOfCalls);

		toReturn = getNiceChunks(toReturn, preAggList, numberOfCalls);

		for (int j = 0; j < toReturn.length; j++) {
			String file = new StringBuffer(String.valueOf(j + 1)).append("_")
					.append(fileName).toString();
			writeToFile(file, toReturn[j]);
		}
	}

	/**
	 * Distinct caller and target class names across the trace, in first-seen order.
	 */
	public static String[] getClassesInScenario(String fileName) {
		ArrayList preAggList = loadTraceFile(fileName);
		ArrayList classList = new ArrayList();

		for (int index = 0; index < preAggList.size(); index++) {

			ISequenceJoinPoint sjp = (ISequenceJoinPoint) preAggList.get(index);

			if (!classList.contains(sjp.getThisClass()))
				classList.add(sjp.getThisClass());
			if (!classList.contains(sjp.getTargetClass()))
				classList.add(sjp.getTargetClass());
		}

		return (String[]) classList.toArray(new String[0]);
	}
	public static HashMap getClassesAndMethodsInScenario(String fileName) {
		ArrayList trace = loadTraceFile(fileName);
		return getClassesAndMethodsInScenario(trace);
	}
	/**
	 * Maps each target class to its distinct method long names in first-seen order; duplicates are
	 * skipped by a linear contains check.
	 */
	public static HashMap getClassesAndMethodsInScenario(ArrayList preAggList) {
		HashMap classesAndMethods = new HashMap();

		for (int index = 0; index < preAggList.size(); index++) {

			ISequenceJoinPoint sjp = (ISequenceJoinPoint) preAggList.get(index);
			String targetClass = sjp.getTargetClass();

			if (classesAndMethods.get(targetClass) == null)
				classesAndMethods.put(targetClass, new ArrayList());
			ArrayList methodsList = (ArrayList) classesAndMethods
					.get(targetClass);
			CallSignature callSignature = sjp.getCallSignature();
			if (!methodsList.contains(callSignature.getLongName()))
				methodsList.add(callSignature.getLongName());
		}
		return classesAndMethods;
	}

	/**
	 * Keeps the first non-null SQL for a statement; later calls only fill a missing or null entry.
	 */
	public static void setStatementSQLPair(Statement stmt, String sql) {
		if (statementSqlMap.containsKey(stmt)
				&& statementSqlMap.get(stmt) != null) {
			return;
		}
		statementSqlMap.put(stmt, sql);
	}
	public static String getStatementSQL(Statement stmt) {
		return (String) statementSqlMap.get(stmt);
	}
	public static void setPreparedStatementParamsPair(PreparedStatement stmt,
			String threadId, int index, String para) {
		// Null statement or thread id and indices below 1 are ignored, matching JDBC's 1-based
		// parameter positions.
		if (stmt == null || threadId == null || index < 1) {
			return;
		}
		HashMap paraMap = (HashMap) preparedStatementParametersMap.get(stmt);
		if (paraMap == null) {
			paraMap = new HashMap();
			preparedStatementParametersMap.put(stmt, paraMap);
		}
		TreeMap paramTree = (TreeMap) paraMap.get(threadId);
		if (paramTree == null) {
			paramTree = new TreeMap();
			paraMap.put(threadId, paramTree);
		}
		// Like the SQL map, the first value set for an index is kept until the thread's parameters
		// are removed.
		if (!paramTree.containsKey(new Integer(index))) {
			paramTree.put(new Integer(index), para);
		}
	}
	/**
	 * Hands back and removes this thread's parameters, sorted by index; returns an empty TreeMap
	 * when none were set.
	 */
	public static TreeMap removePreparedStatementParamsForThread(
			PreparedStatement stmt, String threadId) {
		TreeMap toReturn = new TreeMap();
		HashMap paraMap = (HashMap) preparedStatementParametersMap.get(stmt);
		if (paraMap != null && paraMap.containsKey(threadId)) {
			toReturn = (TreeMap) paraMap.remove(threadId);
		}
		return toReturn;
	}

	/**
	 * Concatenates all files, sorts by index and writes the result. An empty or unreadable input
	 * throws before anything is written, and so does any pair with equal indices, which the
	 * comparator reports with both calls.
	 */
	public static void mergeFiles(String[] filesToMerge, String mergedFileName)
			throws IOException, ClassNotFoundException {
		ArrayList list = new ArrayList();
		for (int i = 0; i < filesToMerge.length; i++) {
			ArrayList preAggList = loadTraceFile(filesToMerge[i]);
			if (preAggList.size() == 0) {
				throw new RuntimeException(new StringBuffer("Trace file merge failed. Trace file cannot be read or is empty.\n")
						.append(filesToMerge[i]).toString());
			}
			list.addAll(preAggList);
		}
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				ISequenceJoinPoint sjp1 = (ISequenceJoinPoint) o1;
				ISequenceJoinPoint sjp2 = (ISequenceJoinPoint) o2;
				if (sjp1.getIndex() == sjp2.getIndex()) {
					throw new RuntimeException(new StringBuffer("Trace file merge failed. Two joinpoints have same index.\n")
							.append(getPrintableJoinpoint(sjp1))
							.append("\n").append(
									getPrintableJoinpoint(sjp2)).toString());
				}
				return sjp1.getIndex() < sjp2.getIndex() ? -1 : 1;
			}
		});
		if (!writeToFile(mergedFileName, list)) {
			throw new IOException(new StringBuffer("Trace file merge failed. Trace file cannot be written.\n")
					.append(mergedFileName).toString());
		}
	}

	/**
	 * Format is caller->target.method--Index:n, used in merge error messages.
	 */
	private static String getPrintableJoinpoint(ISequenceJoinPoint sjp) {
		return new StringBuffer(String.valueOf(sjp.getThisClass())).append("->")
				.append(sjp.getTargetClass()).append(".").append(
						sjp.getCallSignature().getMediumName()).append(
						"--Index:").append(sjp.getIndex()).toString();
	}

	/**
	 * Returns a copy of the list in which each call with no later return of the same unique call
	 * code is followed by a synthetic return. Those returns take indices after the last element's
	 * index, so a last index of 90 gives 91, 92 and so on; the input list is not changed.
	 */
	public static ArrayList rebuildJPsWithReturnCalls(ArrayList sequenceJPs) {
		ArrayList toReturn = new ArrayList();
		if (sequenceJPs.isEmpty()) {
			return toReturn;
		}
		long startIndex = ((ISequenceJoinPoint) sequenceJPs.get(sequenceJPs
				.size() - 1)).getIndex();
		for (int index = 0; index < sequenceJPs.size(); index++) {

			ISequenceJoinPoint currentJP = (ISequenceJoinPoint) sequenceJPs
					.get(index);
			toReturn.add(currentJP);
			if (currentJP.isReturnCall()) {
				continue;
			}
			boolean foundReturnCall = false;
			for (int lookAheadIndex = index + 1; lookAheadIndex < sequenceJPs.size(); lookAheadIndex++) {

				ISequenceJoinPoint tempSJP = (ISequenceJoinPoint) sequenceJPs
						.get(lookAheadIndex);
				if (tempSJP.isReturnCall()
						&& currentJP.getUniqueCallCode() == tempSJP.getUniqueCallCode()) {
					foundReturnCall = true;
					break;
				}
			}

			// Add a synthetic return call for calls that never returned
			if (!foundReturnCall) {
				// The synthetic return copies the call's signature, classes, call code, thread,
				// line number and within type, with empty or zero values elsewhere.
				StackJoinPoint returnSJP = new StackJoinPoint(++startIndex,
						true, currentJP.getCallSignature(), currentJP
								.getThisClass(), currentJP.getTargetClass(),
						"", 0, currentJP.getUniqueCallCode(), 0,
						currentJP.getThreadId(), currentJP.getLineNumber(),
						currentJP.getWithinType());
				toReturn.add(returnSJP);
			}
		}
		return toReturn;
	}
	public static int writeCount;

	public static void main(String[] args) throws Exception {
	}
}
