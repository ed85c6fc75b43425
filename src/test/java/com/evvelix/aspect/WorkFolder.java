package com.evvelix.aspect;

import java.io.File;

/**
 * Tests run in a working folder under target/; each test class starts without the trace files of
 * earlier runs.
 */
public class WorkFolder {

	public static void clean() {
		delete(new File(".").getAbsoluteFile(), false);
	}

	private static void delete(File folder, boolean all) {
		File[] files = folder.listFiles();
		for(int i = 0; i < files.length; i++) {
			if(files[i].isDirectory())
				delete(files[i], true);
			if(all || files[i].getName().endsWith(".ser"))
				files[i].delete();
		}
	}
}
