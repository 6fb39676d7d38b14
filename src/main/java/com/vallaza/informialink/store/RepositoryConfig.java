/*
 * Loads repository definitions with Commons Digester, either from the web application's WEB-INF
 * resources or from a directory on disk. configRules.xml tells the digester how to turn
 * rep-config.xml into a RepositoryConfig. Repositories are kept in a map keyed by name, and
 * callers look a repository up by that name. Both loaders return a newly parsed object instead of
 * filling the one they are called on, and they return null if reading or parsing fails.
 */
package com.vallaza.informialink.store;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * This is the Entity for holding the repository configuration.
 * 
 */
public class RepositoryConfig {
	
	Map<String, Repository> repositories;
	Logger logger = Logger.getLogger(RepositoryConfig.class);
	
	/**
	 * Default Contructor
	 */
	public RepositoryConfig() {
		repositories = new HashMap<String, Repository>();
	}
	
	/**
	 * This method returns the instance of RepositoryConfig object using 
	 * digestion.
	 * @param servletContext
	 * @return
	 */
	public RepositoryConfig getInstance(ServletContext servletContext) {
		logger.info("Path : "+servletContext.getRealPath("/WEB-INF/configRules.xml"));
		
		try {
			Digester digester = DigesterLoader.createDigester(new InputSource(servletContext.getResourceAsStream("/WEB-INF/configRules.xml")));
			// The root object that the digester builds from the rules is cast to RepositoryConfig,
			// so the rules must create one as the top element.
			RepositoryConfig repConfig = (RepositoryConfig) digester.parse(servletContext.getResourceAsStream("/WEB-INF/rep-config.xml"));
			return repConfig;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public RepositoryConfig getInstance(String path) {
		logger.info("Path : "+path);
		
		try {
			Digester digester = DigesterLoader.createDigester(new InputSource(new FileInputStream(path+File.separatorChar+"configRules.xml")));
			RepositoryConfig repConfig = (RepositoryConfig) digester.parse(new FileInputStream(path+File.separatorChar+"rep-config.xml"));
			// This prints the header for the repositories of the object the method was called on,
			// not those of the freshly parsed one.
			printRepositories();
			return repConfig;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public void addRepository(Repository _repo) {
		// Keyed by name, so a second repository with the same name replaces the first.
		repositories.put(_repo.getName(), _repo);
	}

	public Map<String, Repository> getRepositories() {
		return repositories;
	}
	
	/**
	 * Retrieves the Repository Details for this Repository.
	 * @param _repoName
	 * @return
	 */
	public Repository getRepository(String _repoName) {
		return this.repositories.get(_repoName);
	}

	public String printRepositories() {
		StringBuffer buf = new StringBuffer();
		// HashMap gives no fixed order, so the lines can come out in any order.
		Iterator<Repository> iterator = repositories.values().iterator();
		System.out.println("Repositories Configured ...");
		while (iterator.hasNext()) {
			Repository repo =  iterator.next();
			buf.append(repo.getName() + "," + repo.getHost() + "," + repo.getStorageType() + "," + repo.getArcName() + "," + repo.getRepDir() +"\n");
		}
		return buf.toString();
	}
	
	public static void main(String[] args) throws Exception {
		RepositoryConfig sc = new RepositoryConfig().getInstance("D:/Development/InformiaLink-Me/src/web/resources");
		System.out.println(sc.printRepositories());
		System.out.println(sc.getRepository("IA").isComplete());
	}
}
