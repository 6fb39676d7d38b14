/*
 * Looks up the XUID stored for a content repository, document, component and file name. It borrows
 * a connection from the template's data source and hands it back through DataSourceUtils in
 * finally. The platform id property is not read by the lookup.
 */
package com.vallaza.informialink.dao;

import com.vallaza.informialink.constants.SQLConstants;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class SearchControllerDAO {
	Logger logger = Logger.getLogger(SearchControllerDAO.class);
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
	 * Returns the XUID of the first matching row, an empty string when no row matches, or null
	 * when any step throws. The component id is bound as decimal text, so 42 becomes "42".
	 */
	public String getXUID(String contRep,String docId, long componentId,String filename)
	{
		String xuid="";
		Connection con = null;
		try
		{
			//PERFORM DB TRANSACTIONS
			 con = amJdbcTemplate.getDataSource().getConnection();
			 PreparedStatement pst=con.prepareStatement(SQLConstants.GET_FROM_STORE);
			 pst.setString(1, contRep);
			 pst.setString(2, docId);
			 pst.setString(3, String.valueOf(componentId));
			 pst.setString(4, filename);
			 ResultSet rs=pst.executeQuery();
			 if(rs.next()){
				xuid=rs.getString("XUID");
			 }
			  logger.info("Fetched "+xuid+" for contrep :"+contRep+", docId : "+docId+", componentId : "+componentId+", filename : "+filename);
			 return xuid;
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.error("Error Occurred while fetching XUID :",e);
			return null;
		}
		finally
		{
			DataSourceUtils.releaseConnection(con, amJdbcTemplate.getDataSource());
		}
	}
	

}
