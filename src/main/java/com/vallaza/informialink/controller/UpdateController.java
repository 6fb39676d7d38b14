/*
 * Handles HTTP update requests for stored documents: a PUT replaces one named component of an
 * existing document with the raw request body, and a POST replaces all of a document's components
 * with the file parts of a multipart body. Both handlers open a JDBC connection from the injected
 * DAO's data source and choose a platform-specific query builder, which they register with the
 * document and component utilities. They then validate the request, look up the document and check
 * the security key and the document's protection before changing anything. Component bytes are
 * written either to a folder on the file system or, for other repositories, through a temporary
 * file to a XAM storage device whose returned XUID is recorded with processTransaction. Commits
 * and rollbacks are issued explicitly on the per-request connection, and the DAO must be set
 * through setUpdateDAO before any request arrives.
 */
package com.vallaza.informialink.controller;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.ComponentFactory;
import com.vallaza.informialink.ComponentFileItem;
import com.vallaza.informialink.appservices.ComponentUtil;
import com.vallaza.informialink.appservices.DocumentUtil;
import com.vallaza.informialink.dao.UpdateControllerDAO;
import com.vallaza.informialink.data.UpdateData;
import com.vallaza.informialink.dbutils.QueryBuilder;
import com.vallaza.informialink.dbutils.QueryBuilderDB2;
import com.vallaza.informialink.dbutils.QueryBuilderMSSQL;
import com.vallaza.informialink.dbutils.QueryBuilderOracle;
import com.vallaza.informialink.fileupload.FileUpload;
import com.vallaza.informialink.services.DocumentFileUtil;
import com.vallaza.informialink.store.Repository;
import com.vallaza.informialink.store.RepositoryConfig;
import com.vallaza.informialink.utils.FileUtil;
import com.vallaza.informialink.utils.SecurityFilter;
import com.vallaza.informialink.xam.XAMHandler;
import com.vallaza.xam.IXamAdapter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.snia.xam.InvalidXUIDException;
import org.snia.xam.XSetInaccessibleException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class UpdateController extends AbstractController {
	Logger logger = Logger.getLogger(UpdateController.class);
	/**
	 * Supplies the data source, the platform id and the document and component persistence calls
	 * that both handlers use; it is dereferenced before any validation.
	 */
	UpdateControllerDAO updateDAO;
    /**
     * Header giving the number of components in a POST; a trimmed value of "0" makes doPost stop
     * after the existing components are deleted, answering 200 with none added.
     */
    public static final String NBCOMPS = "x-numbercomps";
    /**
     * Compared case-insensitively with the platform record's name; any name other than these two
     * selects the Oracle query builder.
     */
    public static final String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";
    public static final String DB2_ADAPTER = "DB2_ADAPTER";
	
    
    @Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
    	logger.info("\n\nProcessing update command ... " + request.getMethod() );
        logger.info("URL: " + request.getRequestURL());
        if (request.getMethod().equalsIgnoreCase("POST"))
            doPost(request, response);
        else if (request.getMethod().equalsIgnoreCase("PUT"))
            doPut(request, response);
        logger.info("Processed update command ... \n\n");
		return null;
	}

    /**
     * Replaces one component with the request body, in this order: request validation (400),
     * declared content length (400), document lookup (404), key and protection checks (401), new
     * component row, stored file name, bytes written, old component row removed, commit.
     */
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
        logger.info("doPut");
        QueryBuilder qb = null;
        Connection connection = null;
        try {
			// Opening the connection comes first so that the early returns below can close it; if
			// opening it or the platform lookup fails, the exception is only printed, and
			// connection may then still be null.
			connection = updateDAO.getAmJdbcTemplate().getDataSource().getConnection();
			logger.info("connection is : " + (connection == null) + ", platform Id : " + updateDAO.getPlatformId());
			PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO");
			PlatformBean platformBean = platformDAO.getPlatformDetails(updateDAO.getPlatformId());
			String platformName = platformBean.getPlatformName();
			if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)) {
				qb = new QueryBuilderMSSQL();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}
			else if(platformName.equalsIgnoreCase(DB2_ADAPTER)) {
				qb = new QueryBuilderDB2();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}
			else {
				qb = new QueryBuilderOracle();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        UpdateData data = new UpdateData();
        // The update parameters are read from the request here; invalid() then decides whether the
        // request may proceed at all.
        data.setData(request);
        if (data.invalid()) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            logger.error("doPut - Status 400");
            if (null != connection) connection.close();
            return;
        }
        // getContentLength returns -1 when the length is unknown, so a body sent without a
        // declared length is refused before the database is touched.
        int contentLength = request.getContentLength();
        if (contentLength < 0) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            logger.error("doPut - Status 400");    
            if (null != connection) connection.close();
            return;
        }
        try {
            try {
                // A negative id means no document matches the request's repository and document
                // id.
                long documentid = DocumentUtil.getDocumentID(data, connection);
                if (documentid < 0) {
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    logger.error("doPut - Status 404 - document not found");
                    if (null != connection) connection.close();
                    return;
                }

                String docProt = DocumentUtil.getDocProt(data.getDocId(), connection);
                RepositoryConfig rc = new RepositoryConfig().getInstance(request.getSession()
                        .getServletContext());
                Repository repo = rc.getRepository(data.getContRep());
                // A non-blank security key must pass SecurityFilter; a missing or blank key skips
                // this check and is judged by the protection rule below instead.
                if (data.getSecKey() != null && ! data.getSecKey().trim().equals("")) {
                    SecurityFilter secFilter = new SecurityFilter();
                    if (secFilter.wrongSecKey(request)){
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        logger.error("doPut - Status 401");
                        if (null != connection) connection.close();
                        return;
                    }
                }
                // Refused when the document's protection contains "u" and the key is missing or
                // blank, or the access mode lacks "u", unless the repository's no-signature flag
                // is "Y" in any case. Example: protection "ru", key given, access mode "r", flag
                // "N" gives 401. A null flag lets the request through.
                if (docProt.indexOf("u") > - 1
                        && (data.getSecKey() == null || data.getSecKey().trim().equals("") || data.getAccessMode().toLowerCase().indexOf("u") == -1)
                        && repo.getNoSignature() != null && !repo.getNoSignature().equalsIgnoreCase("Y")) {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    logger.error("doPut - Status 401");
                    if (null != connection) connection.close();
                    return;
                }
                // the component sent replaces the one of the same name, which goes once the new one is stored
                long oldComponentid = ComponentUtil.getComponentId(data.getContRep(), data.getDocId(), data.getCompId(), connection);
                // The new row is created before the old one is removed, so the two ids differ; the
                // old id, which is negative when no component of that name exists, is kept for the
                // XUID lookup and the final delete.
                long componentid = ComponentUtil.createComponent(data, documentid, connection);
                // Folder that receives the component file, taken from the repository's file-system
                // location.
                String tempDir = FileUtil.getFileSystemLocationFolder(connection, data.getContRep());
                String receivedFileName = data.getCompId();
                String fileExtension = null;
                String filename = null;

                // Outside file-system-only repositories the received name is kept,
                // otherwise the name is built from repository, document and component ids
                if (receivedFileName.contains(".")) {
                    // The extension is whatever follows the last dot, so "scan.v2.pdf" gives "pdf"
                    // and the base name "scan.v2".
                    fileExtension = receivedFileName.substring(receivedFileName.lastIndexOf(".") + 1);

                    if (DocumentFileUtil.excludeFileExtensions
                            .matcher(fileExtension).find()) {
                        // An extension matched by excludeFileExtensions is stored as "bad", so
                        // "run.exe" would become "run.bad" if "exe" matches.
                        fileExtension = "bad";
                    }

                    if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
                        filename = receivedFileName.substring(0, receivedFileName
                                .lastIndexOf("."))
                                + "." + fileExtension;
                    }
                    else {
                        // The name is built by string concatenation, so repository "A1", document
                        // "D7" and component id 42 with extension pdf give "A1D742.pdf".
                        filename = (data.getContRep() + data.getDocId() + componentid)
                        + "." + fileExtension;
                    }
                }
                else {
                    // A source file without extension is saved without extension
                    if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
                        filename = receivedFileName;
                    }
                    else {
                        filename = data.getContRep() + data.getDocId() + componentid;
                    }
                }
                // The component id comes from the client, so a name such as "../x" could point
                // outside tempDir; any path that does not resolve under it is refused with 400
                // after a rollback.
                String tempFile = tempDir + File.separatorChar + filename;
                if (!isInsideFolder(tempDir, tempFile)) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    logger.error("doPut - Status 400");
                    connection.rollback();
                    if (null != connection) connection.close();
                    return;
                }
                
                logger.info("temp file : " + tempFile);
                logger.info("doPut : " + filename);
                // Status 200 is set as soon as the document row is updated; the catch blocks below
                // overwrite it when a later step fails.
                updateDAO.updateDocument(data, documentid);
                response.setStatus(HttpServletResponse.SC_OK);

                // Any file already at the target path is removed so the new bytes do not mix with
                // old content.
                if (new File(tempFile).exists()) {
                    new File(tempFile).delete();
                }

                String xuid = "";
                // In a file-system-only repository the stored path itself serves as the
                // component's XUID.
                if (FileUtil.isOnlyFileSystem(request, data.getContRep())) {
                    DocumentFileUtil.writeDocumentAsStream(tempFile, request
                            .getInputStream());
                    xuid = tempFile;
                } 
                else {
                    try {
                    	Map<String, String> customAttrs = new HashMap();
						IXamAdapter ixam = XAMHandler.createXAMAdapter(request, data.getContRep());
						// The XUID is looked up under the old component id; if an object with that
						// XUID exists on the device, it is deleted before the new bytes are
						// stored.
						xuid = updateDAO.getXUID(
								data.getContRep(), data.getDocId(), oldComponentid,
								filename);
						if ((null != xuid) && (xuid.length() > 0)) {
							if (XAMHandler.exists(ixam, xuid))
								XAMHandler.delete(ixam, xuid);
						}
						// Writing temporary file
						DocumentFileUtil.writeDocumentAsStream(tempFile, request
								.getInputStream());
						// Storing in Storage Device and retrieving XUID
						xuid = ixam.storeFile(request.getInputStream(), tempFile,
								customAttrs);
						logger.info("XUID for " + filename + " is : "
								+ xuid);
                    }
					catch (InvalidXUIDException inv) {
                        // An invalid XUID or an inaccessible XSet ends the request with 404 and
                        // closes the connection without a commit.
                        logger.info("Document/component does not exist!");
                        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        if (null != connection) connection.close();
                        return;
                    }
					catch (XSetInaccessibleException xse) {
						logger.error("doPut - status 404");
						response.setStatus(HttpServletResponse.SC_NOT_FOUND);
						if (null != connection) connection.close();
						return;
					}
					catch (Exception ex) {
                        // Any other storage failure ends the request with 500 and closes the
                        // connection without a commit.
                        logger.info("Cannot create the following file" + filename);
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        logger.error("doPut - Status 500");
                        if (null != connection) connection.close();
                        return;
                    } 
                	// In doPut the file name and XUID are recorded only for device-backed
                	// repositories, since this call sits in the non-file-system branch.
                	updateDAO.processTransaction(data.getContRep(),
							data.getDocId(), String.valueOf(componentid), filename,
							xuid);

					if (null != xuid) {
						// If the file was stored in storage device - it should be
						// deleted from default file system
						if (new File(tempFile).exists()) {
							new File(tempFile).delete();
							logger.info("Local file" + tempFile
									+ " deleted after storing in Storage Device.");
						}
					} 
                	else {
                        logger.error("An ERROR occured while appending the document in the storage device.");
                    }
                }
                // When a component of the same name existed, its row is deleted. In a
                // file-system-only repository its file is deleted too, its name rebuilt from
                // repository, document and old id plus the extension of the new name.
                if (oldComponentid >= 0) {
                    PreparedStatement remove = connection.prepareStatement("DELETE FROM IL_COMPONENT WHERE COMPONENT_ID = ?");
                    remove.setLong(1, oldComponentid);
                    remove.executeUpdate();
                    if (FileUtil.isOnlyFileSystem(request, data.getContRep()))
                        new File(tempDir, data.getContRep() + data.getDocId() + oldComponentid
                                + (fileExtension == null ? "" : "." + fileExtension)).delete();
                }
            } 
            catch (Exception ex) {
                // Any failure after validation ends in 500, with a rollback and autocommit
                // switched back on; errors during the rollback are only logged.
                ex.printStackTrace();
                logger.error("SQLException", ex);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                logger.error("doPut - Status 500");
                try {
                    connection.rollback();
                    connection.setAutoCommit(true);
                    logger.info("rollback..");
                } catch (Throwable ex2) {
                    logger.error("Throwable", ex2);
                }
                logger.info("doPut SC_OK//200");
                if (null != connection) connection.close();
                return;
            }
            // This single commit makes the new component row, the document update and the removal
            // of the old row permanent together.
            connection.commit();
            if (null != connection) connection.close();
        }
        catch (SQLException sqle) {
            // Catches SQLExceptions raised by the commit or by the closes in the outer block;
            // everything else inside it is handled by the inner catch.
            logger.error("Throwable", sqle);
            sqle.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.info("CreateServer, doPost() - status 500");
        }
    }

    /**
     * Replaces every component of a document with the file parts of a multipart body. After the
     * same checks as doPut, it updates the document, saves the old components' creation date and
     * time and deletes their files and rows. It then adds a row for each file part, reusing the
     * saved date and time when the component id matches, commits it and writes the bytes,
     * answering 201.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException, Exception {
        logger.info("doPost");
		logger.info("doPut");
		QueryBuilder qb = null; 
		Connection connection = null;
		try {
			connection = updateDAO.getAmJdbcTemplate().getDataSource().getConnection();
			logger.info("connection is : " + (connection == null) + ", platform Id : " + updateDAO.getPlatformId());
			PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO");
			PlatformBean platformBean = platformDAO.getPlatformDetails(updateDAO.getPlatformId());
			String platformName = platformBean.getPlatformName();
			if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)) {
				qb = new QueryBuilderMSSQL();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}
			else if(platformName.equalsIgnoreCase(DB2_ADAPTER)) {
				qb = new QueryBuilderDB2();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}
			else {
				qb = new QueryBuilderOracle();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    UpdateData data = new UpdateData();
        data.setData(request);
        // POST requests are validated by invalidPost, which does not require the content-length
        // check that doPut applies.
        if (data.invalidPost()) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            logger.error("doPost - status 400");
            if (null != connection) connection.close();
            return;
        }
        boolean test = false;
        if (test) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            logger.error("doPost - status 401");
            if (null != connection) connection.close();
            return;
        }
        // The parser builds ComponentFileItem parts through ComponentFactory, and each part
        // carries its own component id.
        FileUpload fub = new FileUpload(new ComponentFactory(request));
        try {
          long documentid = DocumentUtil.getDocumentID(data, connection);
          logger.info("document id : " + documentid);
            if (documentid < 0) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                logger.error("doPost - status 404");
                if (null != connection) connection.close();
                return;
            }
            String docProt = DocumentUtil.getDocProt(data.getDocId(), connection);
            logger.info("doc Prot : " + docProt);
            RepositoryConfig rc = (new RepositoryConfig()).getInstance(request.getSession()
                    .getServletContext());
            Repository repo = rc.getRepository(data.getContRep());
            if (data.getSecKey() != null && ! data.getSecKey().trim().equals(""))
            {
                SecurityFilter secFilter = new SecurityFilter();
                if (secFilter.wrongSecKey(request)) {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    logger.error("doPost - status 401");
                    if (null != connection) connection.close();
                    return;
                }
            }
            // Same protection rule as in doPut: a protection containing "u" needs a non-blank key
            // and an access mode containing "u", unless the repository's no-signature flag is "Y"
            // or null.
            if (docProt.indexOf("u") > -1 && (data.getSecKey() == null || data.getSecKey().trim().equals("") || data.getAccessMode().toLowerCase().indexOf("u") == -1)
                    && repo.getNoSignature() != null && !repo.getNoSignature().equalsIgnoreCase("Y")) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                logger.error("doPost - status 401");
                if (null != connection) connection.close();
                return;
            }

            updateDAO.updateDocument(data, documentid);

            // Creation date and time of the existing components, reused for the replacing ones
            Map<String, Hashtable<String, String>> map = getComponentsCreationInfo(documentid, connection);
            // Both tables are keyed by component id; either may be null, which the loop below
            // checks before reusing a date or time.
            Hashtable<String, String> htDate = map.get("DATE");
            Hashtable<String, String> htTime = map.get("TIME");
            
            // All existing component files and rows are removed before the body is parsed, so
            // afterwards the document's components are exactly the parts sent.
            updateDAO.deleteComponentFiles(request, data, documentid);
            updateDAO.deleteComponents(documentid);
            

            if (request.getHeader(NBCOMPS) != null
                    && "0".equals(request.getHeader(NBCOMPS).trim())) {
                response.setStatus(HttpServletResponse.SC_OK);
                connection.commit();
                logger.info("doPost - status SC_OK //200");
                if (null != connection) connection.close();
                return;
            }
          
            // Parts are handled in body order, and form fields are skipped, so only file parts
            // become components.
            List l = fub.parseRequest(request);
            Iterator iter = l.iterator();
            while (iter.hasNext()) {
                ComponentFileItem fi = (ComponentFileItem) iter.next();
                
                if (!fi.isFormField()) {
                    data.setCompId(fi.getXcompID());
                    // The part size is narrowed to int, so sizes above 2,147,483,647 bytes do not
                    // keep their value in the stored content length.
                    data.setContentLength((int) fi.getSize());
                    data.setContentType(fi.getContentType());

                    long componentid = -1;
                    // A part whose component id existed before keeps its earlier creation date and
                    // time; a new id gets the values addData assigns.
                    if (map != null && htDate != null && htTime != null
                			&& htDate.containsKey(fi.getXcompID())) {
                        componentid = ComponentUtil.addData(data, documentid,
								connection, htTime.get(fi.getXcompID()), htDate
										.get(fi.getXcompID()));
                    } 
                    else {
                        componentid = ComponentUtil.addData(data, documentid,
                                connection);
                    }
                    String tempDir = FileUtil.getFileSystemLocationFolder(connection, data.getContRep());
                    logger.info("temp Dir : " + tempDir);
                    String receivedFileName = data.getCompId();
                    String fileExtension = null;
                    String filename = null;

                    // Outside file-system-only repositories the received name is kept,
                    // otherwise the name is built from repository, document and component ids
                    if (receivedFileName.contains(".")) {
                        fileExtension = receivedFileName.substring(receivedFileName.lastIndexOf(".") + 1);

                        if (DocumentFileUtil.excludeFileExtensions
                                .matcher(fileExtension).find()) {
                            fileExtension = "bad";
                        }
                        
                        if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
                            filename = receivedFileName.substring(0, receivedFileName.lastIndexOf("."))
                                    + "." + fileExtension;
                        } 
                        else {
                            filename = (data.getContRep() + data.getDocId() + componentid)
                            + "." + fileExtension;
                        }
                    } 
                    else {
                        // A source file without extension is saved without extension
                        if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
                            filename = receivedFileName;
                        } 
                        else {
                            filename = data.getContRep() + data.getDocId() + componentid;
                        }
                    }
                    
                    // Same containment check as in doPut: a name resolving outside tempDir gives
                    // 400 and a rollback of the part's uncommitted row.
                    String tempFile = tempDir + File.separatorChar + filename;
                    if (!isInsideFolder(tempDir, tempFile)) {
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        logger.error("doPost - status 400");
                        connection.rollback();
                        if (null != connection) connection.close();
                        return;
                    }
                    logger.info("do Post : " + filename);
                    // Each part's row is committed before its bytes are written, so parts already
                    // handled stay committed if a later part fails.
                    connection.commit();

                    if (new File(tempFile).exists()) {
                        new File(tempFile).delete();
                    }
                    String xuid = "";
                    if (FileUtil.isOnlyFileSystem(request, data.getContRep())) {
                        DocumentFileUtil.writeDocumentAsStream(tempFile, fi.getInputStream());
                        xuid = tempFile;
                    }
                    else {
                        try {
                            IXamAdapter ixam = XAMHandler.createXAMAdapter(request, data
                                    .getContRep());
                            // With no adapter nothing is sent to the device and xuid stays the
                            // empty string, which processTransaction still records.
                            if (null != ixam) {
                            	Map<String, String> customAttrs = new HashMap();
                                xuid = updateDAO.getXUID(data.getContRep(), data.getDocId(),
                                        componentid, filename);
                                if ((null != xuid) && (xuid.length() > 0)) {
                                    if (XAMHandler.exists(ixam, xuid))
                                        XAMHandler.delete(ixam, xuid);
                                }
                                //Writing temporary file
                                DocumentFileUtil.writeDocumentAsStream(tempFile, fi.getInputStream());
                                //Storing in Storage Device and retrieving XUID
                                xuid = ixam.storeFile(fi.getInputStream(), tempFile, customAttrs);
                                logger.info("XUID for " + filename + " is : "
                                        + xuid);
                                
                            }
                            if (null != xuid) {
                                // If the file was stored in storage device - it should be
                                // deleted from default file system
                                if (new File(tempFile).exists()) {
                                    new File(tempFile).delete();
                                    logger.info("Local file" + tempFile + " deleted after storing in Storage Device.");
                                }
                            } else
                                logger.error("An ERROR occured while appending the document in the storage device.");

                        } catch (InvalidXUIDException inv) {
                            logger.info("Document/component does not exist!");
                        } catch (Exception ex) {
                            logger.error("IOException", ex);
                            logger.info("Cannot create the following file" + filename);
                            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                            logger.error("doPost - status 501");
                            if (null != connection) connection.close();
                            return;
                        }
                    }
                    // Records the file name and XUID for each file part, whether it went to the
                    // file system or to the device.
                    updateDAO.processTransaction(data.getContRep(), data.getDocId(), String
                            .valueOf(componentid), filename, xuid);                   
                }
            }

            // The rows were committed part by part, so no final commit is needed before answering
            // 201.
            response.setStatus(HttpServletResponse.SC_CREATED);
            logger.info("doPost - status 201");
            if (null != connection) connection.close();
        } catch (Exception ex) {
            // The rollback here undoes only the work done since the last commit, for example a
            // part's row added after the previous part's commit.
            logger.error("Exception", ex);
            ex.printStackTrace();
            if (connection != null) {
                try {
                    connection.rollback();
                    logger.info("rollback..");
                } catch (SQLException ex2) {
                	ex2.printStackTrace();
                    logger.error("SQLException", ex);
                }
            }
            logger.error("doPost - status 500");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            if (null != connection) connection.close();
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." steps, and checks that the file lies
     * under the folder. Example: folder /data/repo and file /data/repo/../etc/x resolve to
     * /data/repo and /data/etc/x; the latter lacks the prefix "/data/repo/", so the result is
     * false.
     */
    private static boolean isInsideFolder(String folder, String file) throws IOException {
        String base = new File(folder + File.separatorChar).getCanonicalPath();
        // A canonical path keeps a trailing separator only for a root such as "/", so one is added
        // otherwise; without it, /data/repo2/x would pass as inside /data/repo.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return new File(file).getCanonicalPath().startsWith(base);
    }

    /**
     * Chooses and registers a query builder for the platform as the handlers do, then reads the
     * existing components' creation information, which doPost looks up under the keys "DATE" and
     * "TIME". Builder errors are only printed; SQL errors from the lookup propagate to doPost's
     * catch.
     */
    private Map<String, Hashtable<String,String>> getComponentsCreationInfo(long documentid, Connection connection) throws SQLException {
		QueryBuilder qb = null; 
		try {
			logger.info("connection is : " + (connection == null) + ", platform Id : " + updateDAO.getPlatformId());
			PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO");
			PlatformBean platformBean = platformDAO.getPlatformDetails(updateDAO.getPlatformId());
			String platformName = platformBean.getPlatformName();
			if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)) {
				qb = new QueryBuilderMSSQL();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}
			else if(platformName.equalsIgnoreCase(DB2_ADAPTER)) {
				qb = new QueryBuilderDB2();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}
			else {
				qb = new QueryBuilderOracle();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return ComponentUtil.getComponentsCreationInfo(documentid, connection);
    }
	public UpdateControllerDAO getUpdateDAO() {
		return updateDAO;
	}

	/**
	 * Injection point for the DAO; both handlers dereference it before any validation, so it must
	 * be set first.
	 */
	public void setUpdateDAO(UpdateControllerDAO updateDAO) {
		this.updateDAO = updateDAO;
	}

}
