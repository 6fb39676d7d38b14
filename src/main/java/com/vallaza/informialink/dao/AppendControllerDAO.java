/*
 * Reads and rewrites rows of the il_store table, which maps a content repository, document id and
 * component id (plus filename for reads) to an XUID. getXUID looks up the XUID currently stored
 * for a component. processTransaction replaces an old XUID with a new one and stamps the change
 * time, choosing the SQL dialect from the platform named by platformId. Both methods open their
 * own connection from amJdbcTemplate's data source and release it in finally, so amJdbcTemplate
 * must be set before either is called, and platformId before processTransaction.
 */
package com.vallaza.informialink.dao;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.constants.SQLConstants;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class AppendControllerDAO extends SQLConstants
{
	Logger logger = Logger.getLogger(AppendControllerDAO.class);
	/**
	 * Platform name that selects the DB2 update; it is compared without regard to case against the
	 * name returned by the platform lookup.
	 */
	public static final String DB2_ADAPTER = "DB2_ADAPTER";
	AMJdbcTemplate amJdbcTemplate;
	int platformId;
	
	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}
	public int getPlatformId() {
		return platformId;
	}
	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}
	
	/**
	 * Runs GET_FROM_STORE with four string parameters and returns the XUID of the first matching
	 * row. It returns "" when no row matches and null when any exception occurs, so callers can
	 * tell "not stored" from "lookup failed".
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
			// The numeric component id is bound as its decimal text, for example 12 becomes "12",
			// to match the string parameter the query takes.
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
			// Spring's releaseConnection does nothing for a null connection, so this is also fine
			// when getConnection itself threw.
			DataSourceUtils.releaseConnection(con, amJdbcTemplate.getDataSource());
		}
		return xuid; 
	}
	
	/**
	 * Swaps old_xuid for new_xuid on the il_store row for the given repository, document and
	 * component, and returns true only when exactly one row changed.
	 */
	public boolean processTransaction(String _contentRep,
			String _docId,
			String _compId,
			String _filename,
			String new_xuid,
			String old_xuid) 
	{
		logger.info("Processing docid : "+_docId+" and compId : "+_compId+" for xuid : "+new_xuid);
		boolean status = false;
		PreparedStatement pst = null; 
		// The three statements differ only in the current-time expression each database
		// understands: GETDATE(), SYSDATE and CURRENT TIMESTAMP.
		String mssqlUpdateQuery = "update il_store set xuid=?,TRANS_DATETIME=GETDATE() where XUID=? and "
	  			+"CONT_REP_NAME=? and "
	  			+"DOCUMENT_ID=? and "
	  			+"COMPONENT_ID=?";	  	
	  	String orclUpdateQuery = "update il_store set xuid=?,TRANS_DATETIME=SYSDATE where XUID=? and "
	  			+"CONT_REP_NAME=? and "
	  			+"DOCUMENT_ID=? and "
	  			+"COMPONENT_ID=?";
	  	
	  	String db2UpdateQuery = "update il_store set xuid=?,TRANS_DATETIME=CURRENT TIMESTAMP where XUID=?"
	  	  			+" and CONT_REP_NAME=?"
	  	  			+" and DOCUMENT_ID=?"
	  	  			+" and COMPONENT_ID=?";
		Connection con = null;
		try{
			con = amJdbcTemplate.getDataSource().getConnection();
			// Decide which query to use as per platform
			PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO");
			PlatformBean platformBean = platformDAO.getPlatformDetails(getPlatformId());
			String platformName = platformBean.getPlatformName();
			if( platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)){
				pst = con.prepareStatement(mssqlUpdateQuery);
			}
			else if( platformName.equalsIgnoreCase(DB2_ADAPTER)){
				pst = con.prepareStatement(db2UpdateQuery);
			}
			else{
				pst = con.prepareStatement(orclUpdateQuery);
			}
			// The bind order must follow the placeholders: the new value in the SET clause first,
			// then the old XUID, repository, document and component in the WHERE clause.
			pst.setString(1, new_xuid);
			pst.setString(2, old_xuid);
			pst.setString(3, _contentRep);
			pst.setString(4, _docId);
			pst.setString(5, _compId);
			int rowCount = pst.executeUpdate();
			// A count of 0 (old XUID not found) or more than 1 leaves status false.
			if(rowCount == 1)
				status = true;
			if(status)
				logger.info("Processed docid : "+_docId+" and compId : "+_compId+" for xuid : "+new_xuid);
			
		}catch (Exception e) {
			e.printStackTrace();
			logger.error("Processing Failed : ", e);
			// Any exception, including a failed platform lookup, is logged and reported as false
			// instead of being thrown.
			return false;
		}
		finally {
			DataSourceUtils.releaseConnection(con, amJdbcTemplate.getDataSource());
		}
		return status; 
	}
}
