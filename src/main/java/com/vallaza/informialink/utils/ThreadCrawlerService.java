/*
 * Runs one CrawlerService crawl for a repository on its own thread, with the given summary file
 * name. Failures are logged and do not propagate.
 */
package com.vallaza.informialink.utils;

import com.vallaza.informialink.services.impl.CrawlerService;
import com.vallaza.informialink.store.Repository;

import org.apache.log4j.Logger;

public class ThreadCrawlerService extends Thread{
	public static Logger logger = Logger.getLogger(ThreadCrawlerService.class);
	
	String summaryFileName = "";
	Repository repo = null;
	
	public ThreadCrawlerService(String _summaryFileName, Repository _repo)
	{
		summaryFileName = _summaryFileName;
		repo = _repo;
	}

	@Override
	public void run() 
	{
		try
		{
			// The crawler is created inside run, so errors from its constructor are also caught
			// and logged.
			CrawlerService crawler = new CrawlerService(summaryFileName, repo);
			crawler.crawl();
		}
		catch (Exception ex)
		{
			logger.error("Error while Crawling: " + ex.getLocalizedMessage());
		}
	}

}
