package com.evvelix.aspect;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * ArrayList of JoinPoints with specific methods like add,
 * getSubList etc.
 */
class JoinPointList {

	/**
	 * this flag is used to check whether the joinpoints has to be added or not
	 */
	private boolean addJoinPoint = true;

	/**
	 * list of joinpoints encountered in the program
	 */
	private ArrayList joinPointList = new ArrayList();

	/**
	 * Current call depth. The aspect increments it on entry and decrements it on exit to set each
	 * join point's nested level.
	 */
	int nestedLevel = 0;

	/**
	 * corresponding threadDetails
	 */
	private ThreadDetails threadDetails;

	JoinPointList(ThreadDetails threadDetails) {
		this.threadDetails = threadDetails;
	}

	public boolean getAddJoinPoint() {
		return addJoinPoint;
	}

	public void setAddJoinPoint(boolean addJp) {
		this.addJoinPoint = addJp;
	}

	/**
	 * A chunk is flushed only when the join point just added is a SequenceDataJoinPoint and the
	 * size is a multiple of MAX_JPS_IN_MEMORY. Entries stay in the list; only their call data is
	 * freed.
	 */
	public void add(ISequenceJoinPoint jp) {
		joinPointList.add(jp);
		boolean hasContextData = false;
		if (jp != null) {
			String name = jp.getClass().getName();
			if (name.equals(SequenceDataJoinPoint.class.getName()))
				hasContextData = true;
		}
		// if maximum join points in memory is reached then write to temp file
		if (hasContextData
				&& (joinPointList.size() % JoinPointMap.MAX_JPS_IN_MEMORY == 0)) {
			// Suppose MAX_JPS_IN_MEMORY is 1000 and the size is 3000. Then noOfChunks is 3 and
			// entries 2000 to 2999 are written.
			int noOfChunks = joinPointList.size()
					/ JoinPointMap.MAX_JPS_IN_MEMORY;
			ArrayList nextChunk = getSubList(joinPointList,
					(noOfChunks - 1) * JoinPointMap.MAX_JPS_IN_MEMORY,
					joinPointList.size());
			backupList(nextChunk, false);
		}

	}

	private ArrayList getSubList(ArrayList list, int start, int end) {
		ArrayList newList = new ArrayList();
		for (int i = start; i < end; i++)
			newList.add(list.get(i));

		return newList;
	}

	/**
	 * write list of joinpoints to a temp file.
	 */
	private synchronized void backupList(ArrayList subList,
			boolean isLastChunk) {
		// Writes first, then frees the call data, so the file gets the full values.
		TempFileWriter.writeToTempFile(threadDetails, subList, isLastChunk);
		Iterator subListIte = subList.iterator();
		while (subListIte.hasNext()) {
			SequenceDataJoinPoint sdjp = (SequenceDataJoinPoint) subListIte
					.next();
			sdjp.freeCallData();
		}
	}

	void writeLastChunk() {
		// Returns on an empty list. At an exact multiple of MAX_JPS_IN_MEMORY, the size at which
		// add flushes, the last chunk is empty and only closes the temp file.
		if (joinPointList.isEmpty())
			return;
		int noOfChunks = joinPointList.size() / JoinPointMap.MAX_JPS_IN_MEMORY;
		ArrayList lastChunk = null;
		// With 1000 per chunk and a size of 2500, entries 2000 to 2499 are written. Below 1000 the
		// whole list is written.
		if (noOfChunks == 0)
			lastChunk = joinPointList;
		else
			lastChunk = getSubList(joinPointList, noOfChunks
					* JoinPointMap.MAX_JPS_IN_MEMORY, joinPointList.size());
		backupList(lastChunk, true);
	}

	ArrayList getJpList() {
		return joinPointList;
	}

	boolean isEmpty() {
		return joinPointList.isEmpty();
	}

	public ISequenceJoinPoint[] getJoinPoints() {
		return (ISequenceJoinPoint[]) joinPointList
				.toArray(new ISequenceJoinPoint[0]);
	}

	/**
	 * reset the joinpoint in memory.
	 */
	public void clear() {
		joinPointList.clear();
	}

	/**
	 * return the current number of joinpoints in memory list.
	 */
	public int getSize() {
		return joinPointList.size();
	}

	/**
	 * get joinpoint @ index
	 */
	public ISequenceJoinPoint get(int index) {
		return (ISequenceJoinPoint) joinPointList.get(index);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(3);
	}

}
