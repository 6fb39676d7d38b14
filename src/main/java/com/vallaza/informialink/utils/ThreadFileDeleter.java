package com.vallaza.informialink.utils;

import java.io.File;

public class ThreadFileDeleter extends Thread {
	File fl = null;

	public ThreadFileDeleter(File fl) {
		this.fl = fl;
	}

	public void run() {
		while (!fl.delete())
		{
			System.gc();
			try {
				sleep(200);
			} catch (InterruptedException ex) {
			}
			if( !fl.exists() ) break;
		}
	}
}
