/*
 * Adds a new il_store row that links a repository, document, component and filename to an XUID.
 * processTransaction looks up the platform name for platformId through the bean-factory
 * platformDAO, picks the SQL Server, DB2 or default insert statement from SQLConstants, binds the
 * five values and reports whether a row was written. amJdbcTemplate and platformId must be set
 * before it is called; the connection is released in finally.
 */
package com.vallaza.informialink.dao;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.constants.SQLConstants;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class CreateControllerDAO extends SQLConstants{
	AMJdbcTemplate amJdbcTemplate;
	/**
	 * Platform name matched, ignoring case, to pick INSERT_STORE_DB2.
	 */
	public static final String DB2_ADAPTER = "DB2_ADAPTER";
	Integer platformId;
	Logger logger = Logger.getLogger(CreateControllerDAO.class);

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
	 * Returns true when the insert reports at least one row and false otherwise, including after
	 * any exception, which is logged and not thrown.
	 */
	public boolean processTransaction(String _contentRep,
										String _docId,
										String _compId,
										String _filename,
										String _xuid) 
	{
		logger.info("Processing docid : "+_docId+" and compId : "+_compId+" for xuid : "+_xuid);
		boolean status=false;
		Connection con = null;
		try{

			con = amJdbcTemplate.getDataSource().getConnection();
			PreparedStatement pst = null;
			PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO");
			PlatformBean platformBean = platformDAO.getPlatformDetails(platformId);
			String platformName = platformBean.getPlatformName();
			// Only the SQL Server constant and DB2_ADAPTER get their own statement; every other
			// platform name uses the Oracle insert.
			if( platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)){
				pst = con.prepareStatement(SQLConstants.INSERT_STORE_MSSQL); // insert to store table 
			}
			else if( platformName.equalsIgnoreCase(DB2_ADAPTER)){
				pst = con.prepareStatement(SQLConstants.INSERT_STORE_DB2); // insert to store table
			}
			else{
				pst = con.prepareStatement(SQLConstants.INSERT_STORE_ORCL);
			}
			// Bind order is repository, document id, component id, filename, XUID; the three
			// insert constants must all take their placeholders in this order.
			pst.setString(1, _contentRep); 
			pst.setString(2, _docId);
			pst.setString(3, _compId);
			pst.setString(4, _filename);
			pst.setString(5, _xuid);
			
			status = pst.executeUpdate() > 0;
			if(status)
				logger.info("Processed docid : "+_docId+" and compId : "+_compId+" for xuid : "+_xuid);
			
		}catch (Exception e) {
			e.printStackTrace();
			logger.error("Processing Failed : ", e);
			return false;
		}
		finally {
			DataSourceUtils.releaseConnection(con, amJdbcTemplate.getDataSource());
		}
		return status; 
	}  
}
