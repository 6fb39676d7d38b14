package com.vallaza.informialink.utils;

import com.vallaza.informialink.services.impl.CrawlerService;
import com.vallaza.informialink.store.Repository;

import org.apache.log4j.Logger;

public class ThreadCrawlerService extends Thread{
	public static Logger logger = Logger.getLogger(ThreadCrawlerService.class);
	
	String summeryFileName = "";
	Repository repo = null;
	
	public ThreadCrawlerService(String _summeryFileName, Repository _repo)
	{
		summeryFileName = _summeryFileName;
		repo = _repo;
	}

	@Override
	public void run() 
	{
		try
		{
			CrawlerService crawler = new CrawlerService(summeryFileName, repo);
			crawler.crawl();
		}
		catch (Exception ex)
		{
			logger.error("Error while Crawling: " + ex.getLocalizedMessage());
		}
	}

}
