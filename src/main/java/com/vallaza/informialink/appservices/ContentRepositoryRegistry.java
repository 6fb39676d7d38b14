/*
 * Looks up content repository settings in the IL_CONTENTREP table through a JDBC connection that
 * the caller supplies. getLocation keeps a static name-to-location cache: it fills the cache on
 * the first lookup and refills it whenever a name is missing. getContentRep and getDocProtection
 * query the table afresh on every call. Each method logs and swallows SQLException, so a failure
 * shows up as an empty string, an empty map or null rather than as an exception.
 */
package com.vallaza.informialink.appservices;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentRepositoryRegistry {
	private static Logger logger = Logger
			.getLogger(ArchiveUtil.LOG_ID_SERVICES);

	// cache of content repository locations by name
	private static Hashtable registry;
	
	/**
	 * Returns the cached location for contentRep, or reloads every row of IL_CONTENTREP and tries
	 * again, so a repository added to the table is found on the next miss.
	 */
	public static String getLocation(Connection connection, String contentRep) {

		logger.entering(ContentRepositoryRegistry.class.getName(),
				"getLocation");

		// this way it is given that the archive location is always returned like
		// i.e.
		// /root/test => /root/test/
		// /root/test/ => /root/test/

		if (registry != null
				&& registry.containsKey(contentRep)) {
			logger.finer("Registry found in HashTable");
			// A cache hit returns here without writing the exiting log entry.
			return registry.get(contentRep).toString();
		}
		// On a miss the old cache is thrown away and rebuilt from scratch, so a name that no
		// longer exists in the table drops out of the cache.
		registry = new Hashtable();

		try {
			Statement statement = connection.createStatement();

			String SQL = "SELECT * FROM IL_CONTENTREP ORDER BY NAME";

			logger.info(SQL);

			if (statement.execute(SQL)) {

				ResultSet rs = statement.getResultSet();

				String location;

				while (rs.next()) {

					location = rs.getString("LOCATION");

					// A location ending in either slash is kept as is; otherwise File.separator is
					// added, so on Windows "/root/test" becomes "/root/test\".
					if (!(location.endsWith("/") || location.endsWith("\\")))

						location = location + File.separator;

					logger.log(Level.FINER,
							"Content {0} Repository found", contentRep);

					// If two rows share a NAME, the later row in NAME order overwrites the earlier
					// one.
					registry.put(rs.getString("NAME"), location);
				}
			}
			statement.close();
			if (registry.containsKey(contentRep)) {

				logger.exiting(ContentRepositoryRegistry.class.getName(),
						"getLocation");

				return registry.get(contentRep).toString();
			}
		} catch (SQLException e) {

			logger.log(Level.SEVERE, "SQL Exception", e);

			e.printStackTrace();
		}
		logger.finer("Content Repository not found");
		logger.exiting(ContentRepositoryRegistry.class.getName(), "getLocation");
		// Reached when the name is not in the table or the query failed.
		return "";
	}

	public static HashMap<String, String> getContentRep(Connection connection, String contentRep)
	{
		logger.entering(ContentRepositoryRegistry.class.getName(),
				"getDocProtection");

		HashMap<String, String> crep = new HashMap<String, String>();

		try {
			String SQL = "SELECT * FROM IL_CONTENTREP WHERE NAME=?";

			PreparedStatement statement = connection.prepareStatement(SQL);
			statement.setString(1, contentRep);

			logger.info(SQL);
		
			if (statement.execute()) {
			
				ResultSet rs = statement.getResultSet();
				rs.next();
				// Map keys are the column names as the driver reports them, and every value is
				// read as a string.
				ResultSetMetaData meta = rs.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					crep.put(meta.getColumnName(i), rs.getString(i));
				}
			}
			statement.close();
		}catch (SQLException e) {

			logger.log(Level.SEVERE, "SQL Exception", e);

			e.printStackTrace();
		}

		logger.exiting(ContentRepositoryRegistry.class.getName(),
				"getDocProtection");
		return crep;

	}
	
	public static String getDocProtection(Connection connection, String contentRep) {

		logger.entering(ContentRepositoryRegistry.class.getName(),
				"getDocProtection");

		String docProtection = null;

		try {
			String SQL = "SELECT DEFAULTDOCPROT FROM IL_CONTENTREP WHERE NAME=?";

			PreparedStatement statement = connection.prepareStatement(SQL);
			statement.setString(1, contentRep);

			logger.info(SQL);

			if (statement.execute()) {
			
				ResultSet rs = statement.getResultSet();
				// If several rows match, the last one read wins; with no match docProtection stays
				// null.
				while (rs.next()) {
					docProtection = rs.getString("DEFAULTDOCPROT");
					logger.log(Level.FINER,
							"DEFAULTDOCPROT is {0}", contentRep);
				}
			}
			statement.close();
		}catch (SQLException e) {

			logger.log(Level.SEVERE, "SQL Exception", e);

			e.printStackTrace();
		}

		logger.exiting(ContentRepositoryRegistry.class.getName(),
				"getDocProtection");
		return docProtection;

	}
	
}
