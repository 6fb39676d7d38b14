/*
 * Looks up the XUID stored in il_store for a repository, document, component and filename. getXUID
 * takes a connection from amJdbcTemplate's data source, runs GET_FROM_STORE and releases the
 * connection in finally, so the template must be set before the call. platformId is only stored
 * and returned.
 */
package com.vallaza.informialink.dao;

import com.vallaza.informialink.constants.SQLConstants;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class DeleteControllerDAO {

	Logger logger = Logger.getLogger(DeleteControllerDAO.class);
	AMJdbcTemplate amJdbcTemplate;
	Integer platformId;

	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}
	public Integer getPlatformId() {
		return platformId;
	}
	public void setPlatformId(Integer platformId) {
		this.platformId = platformId;
	}
	
	
	/**
	 * Returns the XUID of the first matching row, "" when there is none, and null when any
	 * exception is caught and logged.
	 */
	public String getXUID(String contRep,
			String docId,
			long componentId,
			String filename) 
	{
		String xuid="";
		Connection con = null;
		try{
			con = amJdbcTemplate.getDataSource().getConnection();
			PreparedStatement pst = con.prepareStatement(SQLConstants.GET_FROM_STORE);
			pst.setString(1, contRep);
			pst.setString(2, docId);
			// The long component id is turned into its decimal string, so 7 is bound as "7".
			pst.setString(3, String.valueOf(componentId));
			pst.setString(4, filename);
			ResultSet rs = pst.executeQuery();
			if(rs.next()){
				xuid = rs.getString("XUID");
			}
			logger.info("Fetched "
					+xuid+ " for contrep :"
					+contRep+", docId : "
					+docId+", componentId : "
					+componentId+", filename : "
					+filename);
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error("Error Occurred while fetching XUID :", e);
			return null;
		}
		finally {
			DataSourceUtils.releaseConnection(con, amJdbcTemplate.getDataSource());
		}
		return xuid; 
	}
	
}
