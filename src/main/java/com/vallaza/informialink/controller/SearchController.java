/*
 * Searches the bytes of a stored document component for a text pattern and replies with the
 * matching byte offsets as plain text. handleRequestInternal takes one JDBC connection, bumps the
 * ST_SEARCH counter in IL_STATS, picks a query builder by platform name for DocumentUtil and
 * ComponentUtil, validates the request and enforces security-key and read-protection rules. It
 * then resolves the component's id and file name, and either retrieves the component into a local
 * file through a XAM adapter or reads it where it lies in the repository's file-system folder.
 * search chains getSearchArray, which loads the requested byte range, with occurencesInArray,
 * which finds the matches; the body has the form "count;offset;offset;...".
 */
package com.vallaza.informialink.controller;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.appservices.ComponentUtil;
import com.vallaza.informialink.appservices.DocumentUtil;
import com.vallaza.informialink.dao.SearchControllerDAO;
import com.vallaza.informialink.data.SearchData;
import com.vallaza.informialink.dbutils.QueryBuilder;
import com.vallaza.informialink.dbutils.QueryBuilderDB2;
import com.vallaza.informialink.dbutils.QueryBuilderMSSQL;
import com.vallaza.informialink.dbutils.QueryBuilderOracle;
import com.vallaza.informialink.services.DocumentFileUtil;
import com.vallaza.informialink.store.Repository;
import com.vallaza.informialink.store.RepositoryConfig;
import com.vallaza.informialink.utils.DateUtil;
import com.vallaza.informialink.utils.FileUtil;
import com.vallaza.informialink.utils.SecurityFilter;
import com.vallaza.informialink.xam.XAMHandler;
import com.vallaza.xam.IXamAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class SearchController extends AbstractController {

    /**
     * One logger per controller instance.
     */
    Logger logger = Logger.getLogger(SearchController.class);
    /**
     * Platform names compared case-insensitively; any platform other than these two gets the
     * Oracle query builder.
     */
    public static final String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";
    public static final String DB2_ADAPTER = "DB2_ADAPTER";
    /**
     * Supplies the data source, the platform id and the XUID lookup for XAM-backed repositories.
     */
    SearchControllerDAO searchDAO;

    public SearchControllerDAO getSearchDAO() {
        return searchDAO;
    }

    public void setSearchDAO(SearchControllerDAO searchDAO) {
        this.searchDAO = searchDAO;
    }

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.info("\n\nProcessing search Command: "
                + request.getMethod());
        logger.info("URL: " + request.getRequestURL());
        logger.info("doGet");
        SearchData data = new SearchData();
        data.setData(request);
        Connection connection = searchDAO.getAmJdbcTemplate().getDataSource().getConnection();
        QueryBuilder qb = null;
        Integer platformId = searchDAO.getPlatformId();
        // Logs true when the connection is null.
        logger.info("connection is : " + (connection == null) + ", platform Id : " + platformId);
        PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
        PlatformBean platformBean = platformDAO.getPlatformDetails(searchDAO.getPlatformId());
        String platformName = platformBean.getPlatformName();
        //Save Stats to Database.
        String selectQuery = "SELECT * FROM IL_STATS WHERE ID = 1";
        String accessDate = DateUtil.getDate();
        String accessTime = DateUtil.getTime();
        String msSubsequentAccess = "UPDATE IL_STATS SET ST_SEARCH=ST_SEARCH+1,LASTACCESSTIME=CONVERT(CHAR(8),'" + accessTime + "',8),LASTACCESSDATE=CONVERT(CHAR(10),'" + accessDate + "',10) WHERE ID = 1";
        String msFirstAccess = "UPDATE IL_STATS SET ST_SEARCH=ST_SEARCH+1,STARTUPTIME=CONVERT(CHAR(8),'" + accessTime + "',8),STARTUPDATE=CONVERT(CHAR(10),'" + accessDate + "',10), LASTACCESSTIME=CONVERT(CHAR(8),'" + accessTime + "',8),LASTACCESSDATE=CONVERT(CHAR(10),'" + accessDate + "',10) WHERE ID = 1";
        String orclsubsequentAccess = "UPDATE IL_STATS SET ST_SEARCH=ST_SEARCH+1,LASTACCESSTIME=to_date('" + accessTime + "','hh24:mi:ss'),LASTACCESSDATE=to_date('" + accessDate + "','yyyy-mm-dd') WHERE ID = 1";
        String orclFirstAccess = "UPDATE IL_STATS SET ST_SEARCH=ST_SEARCH+1,STARTUPTIME=to_date('" + accessTime + "','hh24:mi:ss'),STARTUPDATE=to_date('" + accessDate + "','yyyy-mm-dd'), LASTACCESSTIME=to_date('" + accessTime + "','hh24:mi:ss'),LASTACCESSDATE=to_date('" + accessDate + "','yyyy-mm-dd') WHERE ID = 1";
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(selectQuery);
        // Same counter rules as for certificate uploads: first access only when both startup
        // columns are null, and no update or commit when row ID 1 is missing.
        if (resultSet.next()) {
            if (platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)) {
                if (resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null) {
                    statement.executeUpdate(msFirstAccess);
                } else {
                    statement.executeUpdate(msSubsequentAccess);
                }
            } else {
                if (resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null) {
                    statement.executeUpdate(orclFirstAccess);
                } else {

                    statement.executeUpdate(orclsubsequentAccess);
                }
            }
            connection.commit();
            logger.info("Adding Stats");
        }
        statement.close();
        // Both utilities are initialized with the platform's builder before their lookups run
        // further down.
        if (platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)) {
            qb = new QueryBuilderMSSQL();
            DocumentUtil.initQB(qb);
            ComponentUtil.initQB(qb);
        } else {
            if (platformName.equalsIgnoreCase(DB2_ADAPTER)) {
                qb = new QueryBuilderDB2();
                DocumentUtil.initQB(qb);
                ComponentUtil.initQB(qb);
            } else {
                qb = new QueryBuilderOracle();
                DocumentUtil.initQB(qb);
                ComponentUtil.initQB(qb);
            }

        }
        // Validation comes after the stats update, so rejected requests are still counted; the
        // connection is closed before each early return.
        if (data.invalid()) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            logger.info("doGet - Status "
                    + HttpServletResponse.SC_BAD_REQUEST);
            if (null != connection) {
                connection.close();
            }
            return null;
        }
        long componentId = -1;
        try {
            // docProt holds the document's protection flags; only the presence of "r" is checked
            // below.
            String docProt = DocumentUtil.getDocProt(data.getDocId(), connection);
            RepositoryConfig rc = new RepositoryConfig().getInstance(request.getSession().getServletContext());
            Repository repo = rc.getRepository(data.getContRep());
            // A supplied security key must pass SecurityFilter, else 401; a blank key skips this
            // check.
            if (data.getSecKey() != null && !data.getSecKey().trim().equals("")) {
                SecurityFilter secFilter = new SecurityFilter();
                if (secFilter.wrongSecKey(request)) {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    logger.info("doGet - Status "
                            + HttpServletResponse.SC_UNAUTHORIZED);
                    if (null != connection) {
                        connection.close();
                    }
                    return null;
                }
            }
            // A read-protected document needs a non-blank key and an access mode containing "r";
            // otherwise 401, unless the repository's noSignature is "Y" or null.
            if (docProt.indexOf("r") > -1 && (data.getSecKey() == null || data.getSecKey().trim().equals("") || data.getAccessMode().toLowerCase().indexOf("r") == -1)) {
                if (repo.getNoSignature() != null && !repo.getNoSignature().equalsIgnoreCase("Y")) {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    logger.info("doGet - Status "
                            + HttpServletResponse.SC_UNAUTHORIZED);
                    if (null != connection)
                        connection.close();
                    return null;
                }
            }
            // Any failure while resolving protection, repository or component id is answered with
            // 500.
            componentId = ComponentUtil.getComponentId(data.getContRep(), data.getDocId(), data.getCompId(), connection);
        } catch (Exception ex2) {
            ex2.printStackTrace();
            logger.info("Exception", ex2);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.info("doGet - Status "
                    + HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            if (null != connection) {
                connection.close();
            }
            return null;
        }
        try {
            // Extensions matching excludeFileExtensions become "bad". XAM-backed repositories keep
            // the stored base name; file-system-only ones use contRep, docId and componentId
            // joined, e.g. "A1", "D7", 5 and "report.txt" give "A1D75.txt".
            String receivedFileName = ComponentUtil.getComponentFileName(componentId, connection).trim();
            String fileExtension = null;
            String filename = null;
            if (receivedFileName.contains(".")) {
                fileExtension = receivedFileName.substring(receivedFileName.lastIndexOf(".") + 1);
                if (DocumentFileUtil.excludeFileExtensions.matcher(fileExtension).find()) {
                    fileExtension = "bad";
                }
                if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
                    filename = receivedFileName.substring(0, receivedFileName.lastIndexOf(".")) + "." + fileExtension;
                } else {
                    filename = data.getContRep() + data.getDocId() + componentId + "." + fileExtension;
                }
            } else {
                if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
                    filename = receivedFileName;
                } else {
                    filename = data.getContRep() + data.getDocId() + componentId;
                }
            }
            logger.info(filename);
            StringBuffer sb = new StringBuffer();
            int numResults = data.getNumResults();
            // The component is searched at this path inside the repository's file-system folder.
            String tempDir = FileUtil.getFileSystemLocationFolder(connection, data.getContRep());
            String tempFile = tempDir + File.separatorChar + filename;
            logger.info("Temp File : " + tempDir);
            IXamAdapter ixam = null;
            if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
                ixam = XAMHandler.createXAMAdapter(request, data.getContRep());
                String xuid = searchDAO.getXUID(data.getContRep(), data.getDocId(), componentId, filename);
                // Removes any leftover file so that a successful retrieval is what gets searched.
                if (new File(tempFile).exists()) {
                    new File(tempFile).delete();
                }
                if (XAMHandler.retreiveFile(ixam, xuid, tempFile)) {
                    // Results are capped at numResults; five matches with numResults 3 give
                    // "3;o1;o2;o3;".
                    int[] results = search(tempFile, data);
                    if (results.length < numResults) {
                        numResults = results.length;
                    }
                    sb.append(numResults + ";");
                    for (int i = 0; i < numResults; i++) {
                        sb.append(results[i] + ";");
                    }
                    PrintWriter w = response.getWriter();
                    w.print(sb.toString());
                    response.addHeader("Content-Type", "text/plain");
                    // The body holds only digits and semicolons, so its character count equals its
                    // byte count.
                    response.addHeader("Content-Length", "" + sb.length());
                    w.close();
                    response.setStatus(HttpServletResponse.SC_OK);
                    logger.info("doGet - Status SC_OK //200");
                } else {
                    logger.error("File could not be fetched from Storage Device.");
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    logger.info("doGet - status " + HttpServletResponse.SC_NOT_FOUND);
                }
                // The local copy is removed after a XAM retrieval whether or not the search ran.
                if (new File(tempFile).exists()) {
                    new File(tempFile).delete();
                    logger.info("Local file " + tempFile + " deleted after storing in Storage Device.");
                }
            } else {
                // In file-system-only mode the file is searched in place and left on disk.
                if (new File(tempFile).exists()) {
                    int[] results = search(tempFile, data);
                    if (results.length < numResults) {
                        numResults = results.length;
                    }
                    sb.append(numResults + ";");
                    for (int i = 0; i < numResults; i++) {
                        sb.append(results[i] + ";");
                    }
                    PrintWriter w = response.getWriter();
                    w.print(sb.toString());
                    response.addHeader("Content-Type", "text/plain");
                    response.addHeader("Content-Length", "" + sb.length());
                    w.close();
                    response.setStatus(HttpServletResponse.SC_OK);
                    logger.info("doGet - Status SC_OK //200");

                } else {
                    logger.error("File could not be found.");
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    logger.info("doGet - status " + HttpServletResponse.SC_NOT_FOUND);
                }
            }
        } catch (FileNotFoundException ex) {
            logger.info("FileNotFoundException", ex);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            logger.info("set status to 404");
        } catch (IOException ex) {
            logger.info("IOException", ex);
            response.setStatus(HttpServletResponse.SC_CONFLICT);
            logger.info("set status to 409");
        } catch (Exception ex1) {
            logger.info("Exception when determining a filepath", ex1);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            logger.info("set status to 404");
        }
        logger.info("\nProcessed search command!!\n\n");
        if (null != connection) {
            connection.close();
        }
        return null;
    }

    /**
     * Loads the requested byte range and returns the byte offsets of the pattern inside it.
     */
    private int[] search(String filename, SearchData data) throws FileNotFoundException, IOException {
        byte[] component = getSearchArray(filename, data);
        return occurencesInArray(data, component);
    }

    /**
     * Returns the selected byte range without searching it.
     */
    public byte[] searchTest(String filename, SearchData data) throws FileNotFoundException, IOException {
        return getSearchArray(filename, data);
    }

    /**
     * Normalizes the range: toOffset -1 means up to available(), swapped bounds are exchanged, the
     * end is clamped to the file length and the start to the end. From 50 to 20 on a 30-byte file
     * gives start 20, end 30 and a 10-byte array.
     */
    private byte[] getSearchArray(String filename, SearchData data) throws FileNotFoundException, IOException {
        logger.info("getSearchArray");
        File f = new File(filename);
        FileInputStream fis = new FileInputStream(f);
        int start = data.getFromOffset();
        int end = data.getToOffset();
        if (end == -1) {
            end = fis.available();
        }
        if (start > end) {
            start = end;
            end = data.getFromOffset();
        }
        // The length is capped at Integer.MAX_VALUE so the int comparison stays valid for large
        // files.
        int fileLength = (int) Math.min(f.length(), Integer.MAX_VALUE);
        if (end > fileLength) {
            end = fileLength;
        }
        if (start > end) {
            start = end;
        }
        byte[] component = new byte[end - start];

        try {
            logger.info("let us read..");
            int nbRead = -1;
            //Keep skipping until the start offset is reached, since skip may skip fewer bytes than requested.
            while ((nbRead = (int) fis.skip(start)) < start) {
                start = start - nbRead;
            }

            fis.read(component);
        } catch (Throwable t) {
            t.printStackTrace();

            logger.error("Throwable", t);
        } finally {
            fis.close();
        }
        logger.error("getSearchArray - return component value "
                + component);
        return component;
    }

    /**
     * Decodes the range with the default charset and scans left to right, resuming after each
     * match, so matches never overlap: "aa" in "aaaa" yields 0 and 2 plus fromOffset. A
     * case-insensitive search upper-cases both pattern and text.
     */
    private int[] occurencesInArray(SearchData data, byte[] component) {
        logger.info("occurencesInArray");
        String s = new String(component);
        boolean found = true;
        int index = 0;
        Vector<Integer> indexes = new Vector<Integer>();
        String pattern = data.getPattern();
        // Taken before upper-casing; the step after each match is the original pattern's character
        // count.
        int patternSize = pattern.length();
        if (!data.getCaseSensitive()) {
            pattern = pattern.toUpperCase();
            s = s.toUpperCase();
        }
        while (found) {
            if ((found = ((index = s.indexOf(pattern, index)) != -1))) {
                // the byte offset of the match, not its character index
                indexes.addElement(new Integer(s.substring(0, index).getBytes().length + data.getFromOffset()));
            }
            index += patternSize;
        }
        // Unboxes the Vector into the int array the caller formats.
        int[] indexesArray = new int[indexes.size()];
        for (int i = 0; i < indexesArray.length; i++) {
            indexesArray[i] = indexes.elementAt(i);
        }
        logger.info("occurencesInArray - return indexesArray value "
                + indexesArray);
        return (indexesArray);
    }

    /**
     * Overrides nothing with any work; no resources are held between requests.
     */
    public void destroy() {
    }
}
