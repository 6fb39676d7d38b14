/*
 * Supports document updates: it inserts store rows, looks up XUIDs, deletes a document's component
 * files from disk and XAM storage, deletes its component rows, and restamps its date and time.
 * Each method opens its own connection from the template's data source. Inserts and lookups
 * release it through DataSourceUtils, while the delete and update methods close it directly. The
 * platform name from PlatformDAO picks the SQL dialect.
 */
package com.vallaza.informialink.dao;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.appservices.ComponentUtil;
import com.vallaza.informialink.appservices.DocumentUtil;
import com.vallaza.informialink.constants.SQLConstants;
import com.vallaza.informialink.data.CreateData;
import com.vallaza.informialink.dbutils.QueryBuilderMSSQL;
import com.vallaza.informialink.dbutils.QueryBuilderOracle;
import com.vallaza.informialink.services.DocumentFileUtil;
import com.vallaza.informialink.utils.FileUtil;
import com.vallaza.informialink.utils.TimeUtil;
import com.vallaza.informialink.xam.XAMHandler;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.xam.IXamAdapter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Extends SQLConstants, which is where the unqualified MICROSOFT_SQL_SERVER name comes from.
 */
public class UpdateControllerDAO extends SQLConstants {

	Logger logger = Logger.getLogger(UpdateControllerDAO.class);
	public static final String DB2_ADAPTER="DB2_ADAPTER";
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
	 * Reads the platformId field directly. The statement choice and return value work as on the
	 * create path: true when the insert stored a row, false on any exception.
	 */
	public boolean processTransaction(String _contentRep,String _docId, String _compId, String _filename, String _xuid) {
		logger.info("Processing docid : "+_docId+" and compId : "+_compId+" for xuid : "+_xuid+", platformid : "+platformId);
		Connection con = null;
		try{
			//PERFORM DB TRANSACTIONS
			con = amJdbcTemplate.getDataSource().getConnection();
			PreparedStatement pst=null;
			PlatformDAO platformDAO=(PlatformDAO)AMBeanFactory.get("platformDAO");
			PlatformBean platformBean=platformDAO.getPlatformDetails(platformId);
			String platformName=platformBean.getPlatformName();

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
	/**
	 * Unlike the search DAO's lookup, this trims the three strings, binds the component id as a
	 * number and reads the first column. Every row is read and each overwrites xuid, so with two
	 * matches the second one's value is returned. No match gives an empty string, and any
	 * exception gives null.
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
			logger.info("Fetching XUID for contrep :"+contRep+", docId : "+docId+", componentId : "+componentId+", filename : "+filename);
			// A null contRep, docId or filename throws on trim, which the catch turns into a null
			// result.
			pst.setString(1, contRep.trim());
			 pst.setString(2, docId.trim());
			 pst.setLong(3, componentId);
			 pst.setString(4, filename.trim());
			 ResultSet rs=pst.executeQuery();
			 while(rs.next()){
				 xuid=rs.getString(1);
				 logger.info("XUID : "+xuid);
			 }
			 logger.info("Fetched "+xuid+" for contrep :"+contRep+", docId : "+docId+", componentId : "+componentId+", filename : "+filename);
			 return xuid;
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error("Error Occurred while fetching XUID :",e);
			return null;
		}
		finally
		{
			DataSourceUtils.releaseConnection(con, amJdbcTemplate.getDataSource());
		}
		
	}
	/**
	 * For each component row of the document, rebuilds the stored file name and deletes that file
	 * if it lies inside the repository folder. When the repository is not file-system only, it
	 * also deletes the matching XAM object. Errors from the query or the folder lookup propagate
	 * to the caller. It must run before deleteComponents, which removes the rows this loop reads.
	 */
	public void deleteComponentFiles(HttpServletRequest request,CreateData data, long documentid) throws SQLException, Exception
	{
		
		logger.info("entering deleteComponentFiles");
		Connection connection = amJdbcTemplate.getDataSource().getConnection();
		Statement statement = null;
		try {
			statement = connection.createStatement();
			// documentid is a long, so the text holds only digits, e.g. 1001 gives
			// DOCUMENT_ID=1001.
			String sql="SELECT * FROM IL_COMPONENT WHERE DOCUMENT_ID="+documentid;
			logger.info("deleteComponentFiles : "+sql);
			ResultSet resultSet  = statement.executeQuery(sql);
			while(resultSet.next())
			{
				//get component file to delete from File System
				String tempDir = FileUtil.getFileSystemLocationFolder(connection,data.getContRep());
				String filename =null;
				String receivedFileName = resultSet.getString("COMPONENTID");
				String fileExtension=null;
				// The extension is the text after the last dot, and it becomes "bad" if the
				// exclusion pattern finds a match in it. In file-system-only mode the name is
				// rebuilt from the repository, document and component ids, so "A1", "D7",
				// component 3 and "scan.pdf" give "A1D73.pdf". Otherwise the part before the last
				// dot is kept, so "a.b.pdf" stays "a.b.pdf".
				if(receivedFileName.contains(".")){
					fileExtension = receivedFileName.substring(receivedFileName.lastIndexOf(".")+1);
					//do not store exe or other bad files..convert to bad if the extension is found
					if (DocumentFileUtil.excludeFileExtensions.matcher(fileExtension).find()){
						fileExtension = "bad";
					}
					if(!FileUtil.isOnlyFileSystem(request,data.getContRep())){
						filename = receivedFileName.substring(0,receivedFileName.lastIndexOf("."))+"."+fileExtension;
					}else{
						filename = data.getContRep()+data.getDocId()+resultSet.getString("COMPONENT_ID")+"."+fileExtension;
					}
				}else{
					if(!FileUtil.isOnlyFileSystem(request,data.getContRep())){
						filename = receivedFileName;
					}else{
						filename = data.getContRep()+data.getDocId()+resultSet.getString("COMPONENT_ID");
					}
				}
				File componentFile = new File(tempDir+File.separatorChar+filename);
				// Deletes only when the canonical path lies strictly below the folder, so a name
				// whose ".." parts resolve outside it is left alone.
				if(isWithinFolder(tempDir, componentFile) && componentFile.exists()){
					componentFile.delete();
				}

				//delete the component file from XAM
				if(!FileUtil.isOnlyFileSystem(request,data.getContRep()))
				{
					// Any failure creating the adapter, fetching the XUID or deleting is caught
					// and ignored, so the loop continues with the next row.
					try
					{
						IXamAdapter ixam=XAMHandler.createXAMAdapter(request,data.getContRep());
						if(null!=ixam)
						{
							// The lookup uses the rebuilt file name, so it matches only a store
							// row written under that same name.
							String xuid = getXUID(data.getContRep(), data.getDocId(), resultSet.getLong("COMPONENT_ID"),filename);
							// A null XUID from a failed lookup skips the XAM check.
							if( xuid != null && XAMHandler.exists(ixam, xuid) ){
								XAMHandler.delete(ixam, xuid);
							}
						}
					}
					catch(Exception e){}
				}
				logger.info("deleteComponentFiles : "+filename);
			}
		} finally {
			if (statement != null)
				statement.close();
			// Closing the statement also closes its result set; the connection is closed directly,
			// not through DataSourceUtils.
			connection.close();
		}
		

	}
	/**
	 * Canonical forms resolve ".", ".." and symbolic links before comparing. Path.startsWith
	 * compares whole name elements, so /data/repo/x is not inside /data/rep. Likewise
	 * /data/rep/../x.pdf resolves to /data/x.pdf and gives false, and the folder itself also gives
	 * false.
	 */
	private boolean isWithinFolder(String folder, File file) throws IOException
	{
		File base = new File(folder + File.separatorChar).getCanonicalFile();
		File target = file.getCanonicalFile();
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}
	/**
	 * Removes every component row of the document. A failure getting the connection or statement
	 * throws SQLException, while a failure of the delete itself is only logged.
	 */
	public void deleteComponents(long documentid) throws SQLException
	{
		logger.info("entering deleteComponents");
		Connection connection = amJdbcTemplate.getDataSource().getConnection();
		Statement statement = connection.createStatement();
		String sql="DELETE FROM IL_COMPONENT WHERE DOCUMENT_ID="+documentid;
		logger.info("deleteComponents : "+sql);
		try
		{
			Integer count = statement.executeUpdate(sql);
			logger.info("Number of components deleted : "+count);
		}
		catch(Exception e){
			e.printStackTrace();
			logger.info("Error while deleting the components.. ",e);
		} finally {
			statement.close();
			connection.close();
		}
		logger.info("exiting deleteComponents");

	}
	/**
	 * Stamps the document with the current date and time through SQL text from DocumentUtil. SQL
	 * Server installs the MSSQL query builders and every other platform name installs the Oracle
	 * ones, before the SQL is built. Update errors are logged, not rethrown, and the connection is
	 * still closed.
	 */
	public void updateDocument(CreateData data,long documentid) throws SQLException
	{
		logger.info("entering updateDocument");
		String date = TimeUtil.getDate();
		String time = TimeUtil.getTime();
		Connection connection = amJdbcTemplate.getDataSource().getConnection();
		
		PlatformDAO platformDAO=(PlatformDAO)AMBeanFactory.get("platformDAO");
		PlatformBean platformBean=platformDAO.getPlatformDetails(getPlatformId());
		String platformName=platformBean.getPlatformName();
		
		if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)){
			DocumentUtil.initQB(new QueryBuilderMSSQL());
			ComponentUtil.initQB(new QueryBuilderMSSQL());
		}
		else{
			DocumentUtil.initQB(new QueryBuilderOracle());
			ComponentUtil.initQB(new QueryBuilderOracle());
		}
		Statement statement = connection.createStatement();
		String sql = DocumentUtil.updateDocument(date,time,""+documentid);
		logger.info("updateDocument : "+sql);
		try
		{
			Integer count = statement.executeUpdate(sql);
			logger.info("No of documents update : "+count);
			// Closing again in finally does no harm, since closing an already closed JDBC
			// statement has no effect.
			statement.close();
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error("Error while updating document : ",e);
		} finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (Throwable e) {
					logger.error("Throwable", e);
				}
			}
			connection.close();
		}

		logger.info("exiting updateDocument");
	}
}
