/*
 * Overrides the accessors and the XUID lookup of SearchControllerDAO with this class's own
 * template and platform fields. getXUID queries il_store for the XUID stored for a repository,
 * document, component and filename, opening a connection from amJdbcTemplate and releasing it in
 * finally, so the template must be set first.
 */
package com.vallaza.informialink.dao;

import com.vallaza.informialink.constants.SQLConstants;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class AttrSearchControllerDAO extends SearchControllerDAO{

	/**
	 * The overridden accessors and getXUID read and write these fields.
	 */
	AMJdbcTemplate amJdbcTemplate;
	Integer platformId;
	Logger logger = Logger.getLogger(AttrSearchControllerDAO.class);
	
	@Override
	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}
	@Override
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}
	@Override
	public Integer getPlatformId() {
		return platformId;
	}
	@Override
	public void setPlatformId(Integer platformId) {
		this.platformId = platformId;
	}
	/**
	 * Binds the four keys to GET_FROM_STORE, with the component id as its decimal text, and takes
	 * XUID from the first row only. It gives "" when nothing matches and null after any exception.
	 */
	@Override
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
