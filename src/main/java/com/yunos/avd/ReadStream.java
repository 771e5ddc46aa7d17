package com.yunos.avd;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.apache.log4j.Logger;

/**
 * Copies a process's output line by line, appended to logFile, or to System.out when logFile is
 * null, until the stream ends.
 */
public class ReadStream extends Thread {
	static Logger log = Logger.getLogger(ReadStream.class);
	private final InputStream mIn;
	private final String mLogFile;

	public ReadStream(String name, InputStream in, String logFile) {
		super(name);
		mIn = in;
		mLogFile = logFile;
	}

	public void run() {
		PrintStream out = System.out;
		try {
			if (mLogFile != null) {
				out = new PrintStream(new FileOutputStream(mLogFile, true), true, "UTF-8");
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(mIn));
			String line;
			while ((line = reader.readLine()) != null) {
				out.println(line);
			}
			reader.close();
		} catch (Exception e) {
			log.error(e.getMessage());
		} finally {
			if (out != System.out) {
				out.close();
			}
		}
	}
}
