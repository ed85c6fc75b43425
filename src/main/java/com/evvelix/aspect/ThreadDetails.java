package com.evvelix.aspect;

/**
 * Identifies a thread by its identity hash code and name. Used as a map key, made anew for each
 * lookup.
 */
class ThreadDetails {

	private int threadId;
	private String threadName;

	ThreadDetails(int threadId, String threadName) {
		this.threadId = threadId;
		this.threadName = threadName;
	}

	int getThreadId() {
		return threadId;
	}

	String getThreadName() {
		return threadName;
	}

	public boolean equals(Object object) {
		if(!(object instanceof ThreadDetails))
			return false;
		ThreadDetails other = (ThreadDetails) object;
		return threadId == other.threadId && threadName.equals(other.threadName);
	}

	public int hashCode() {
		return threadId * 31 + threadName.hashCode();
	}
}
