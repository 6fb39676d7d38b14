/*
 * Keeps trying to delete a file in the background until the delete succeeds or the file no longer
 * exists.
 */
package com.vallaza.informialink.utils;

import java.io.File;

public class ThreadFileDeleter extends Thread {
	File file = null;

	public ThreadFileDeleter(File file) {
		this.file = file;
	}

	public void run() {
		while (!file.delete())
		{
			// Runs garbage collection and then waits 200 ms between attempts; an interrupt only
			// ends the wait early.
			System.gc();
			try {
				sleep(200);
			} catch (InterruptedException ex) {
			}
			if( !file.exists() ) break;
		}
	}
}
