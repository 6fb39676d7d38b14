/*
 * Inserts document and store rows over a connection taken from the template's data source. It
 * picks the SQL text by the platform name that PlatformDAO returns for the configured platform id.
 * Both insert methods follow the same path: borrow a connection, fetch the platformDAO bean,
 * compare the name without regard to case, bind parameters, and count success as an update count
 * above zero. Any exception is logged and turned into false, and the connection is handed back in
 * finally whatever happened. The template and the platform id are read afresh on each call.
 */
package com.vallaza.informialink.dao;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.constants.SQLConstants;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.xam.types.StorageType;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class MCreateControllerDAO extends CreateControllerDAO {
	Logger logger = Logger.getLogger(MCreateControllerDAO.class);
	public static final String DB2_ADAPTER="DB2_ADAPTER";
	AMJdbcTemplate amJdbcTemplate;
	Integer platformId;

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
	 * Binds only the document id and the storage type's toString text, in that order. SQL Server
	 * gets the MSSQL statement; every other name, DB2_ADAPTER included, gets the Oracle statement.
	 */
	public boolean storeToDB(String _docId,String _storageId,StorageType _storageType) {
		PreparedStatement pst=null;
		Connection connection = null;
		try{
			//PERFORM DB TRANSACTIONS
			connection = amJdbcTemplate.getDataSource().getConnection();
			PlatformDAO platformDAO=(PlatformDAO)AMBeanFactory.get("platformDAO");
			PlatformBean platformBean=platformDAO.getPlatformDetails(getPlatformId());
			String platformName=platformBean.getPlatformName();

			if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER))
				pst=connection.prepareStatement(SQLConstants.INSERT_DOC_MSSQL);
			else
				pst=connection.prepareStatement(SQLConstants.INSERT_DOC_ORCL);
			pst.setString(1,_docId);
			pst.setString(2,_storageType.toString());
			Integer result = pst.executeUpdate();
			logger.info("No of Documents inserted : "+result);
			// One inserted row gives 1 > 0, so true; zero rows gives false.
			return (result > 0);
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error(e);
			return false;
		}
		finally {
			// DataSourceUtils closes the connection unless it belongs to a Spring-managed
			// transaction, in which case it is left for that transaction to finish.
			DataSourceUtils.releaseConnection(connection, amJdbcTemplate.getDataSource());
		}
	}
	
	/**
	 * Returns true when the insert stored a row. Any exception gives false.
	 */
	@Override
	public boolean processTransaction(String _contentRep,String _docId, String _compId, String _filename, String _xuid) {
		logger.info("Processing docid : "+_docId+" and compId : "+_compId+" for xuid : "+_xuid);
		PreparedStatement pst=null;
		Connection con = null;
		try{
			//PERFORM DB TRANSACTIONS
			con = amJdbcTemplate.getDataSource().getConnection();
			PlatformDAO platformDAO=(PlatformDAO)AMBeanFactory.get("platformDAO");
			PlatformBean platformBean=platformDAO.getPlatformDetails(getPlatformId());
			String platformName=platformBean.getPlatformName();

			// Three-way choice: SQL Server first, then the DB2_ADAPTER name, with every other name
			// falling to the Oracle statement.
			if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER))
				pst=con.prepareStatement(SQLConstants.INSERT_STORE_MSSQL);
			else if(platformName.equalsIgnoreCase(DB2_ADAPTER))
				pst=con.prepareStatement(SQLConstants.INSERT_STORE_DB2);
			else
				pst=con.prepareStatement(SQLConstants.INSERT_STORE_ORCL);
			pst.setString(1, _contentRep);
			pst.setString(2, _docId);
			pst.setString(3, _compId);
			pst.setString(4, _filename);
			pst.setString(5, _xuid);
			boolean status=pst.executeUpdate() > 0;
			if(status)logger.info("Processed docid : "+_docId+" and compId : "+_compId+" for xuid : "+_xuid);
			return status;
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error("Processing Failed : ", e);
			return false;
		}
		finally {
			DataSourceUtils.releaseConnection(con, amJdbcTemplate.getDataSource());
		}
	}
}
