/*
 * Fetches the XUID that il_store holds for a repository, document, component and filename, using a
 * connection from amJdbcTemplate that is released in finally. The template must be set before
 * getXUID runs; platformId is kept only for its accessors.
 */
package com.vallaza.informialink.dao;

import com.vallaza.informialink.constants.SQLConstants;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class DocGetControllerDAO {

	Logger logger = Logger.getLogger(DocGetControllerDAO.class);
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
	 * Unlike the other lookups, this one takes the component id as a String and binds it
	 * unchanged. The result is the first row's XUID, "" for no match, or null after any exception.
	 */
	public String getXUID(String contRep,
			String docId,
			String componentId,
			String filename) 
	{
		String xuid="";
		Connection con = null;
		try{
			con = amJdbcTemplate.getDataSource().getConnection();
			PreparedStatement pst = con.prepareStatement(SQLConstants.GET_FROM_STORE);
			pst.setString(1, contRep);
			pst.setString(2, docId);
			pst.setString(3, componentId);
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
			// Runs on both the normal and the error path; Spring skips the release when
			// getConnection failed and con is still null.
			DataSourceUtils.releaseConnection(con, amJdbcTemplate.getDataSource());
		}
		return xuid; 
	}
}
