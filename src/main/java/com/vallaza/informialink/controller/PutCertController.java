/*
 * Accepts an X.509 certificate uploaded as the raw request body, counts the call in the single
 * IL_STATS row, and stores the certificate hex-encoded for the content repository named by the
 * contRep parameter. handleRequestInternal takes one JDBC connection from the DAO's data source,
 * bumps ST_PUTCERT with SQL chosen by platform name, then reads the declared number of body bytes
 * and hands them with the same connection to storeSecKey, closing the connection in its finally
 * block. storeSecKey's boolean becomes status 200 or 406, and a SQLException from it becomes 500.
 * putCertDAO must be set before the first request.
 */
package com.vallaza.informialink.controller;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.admin.common.CertificateInterface;
import com.vallaza.informialink.appservices.HexUtils;
import com.vallaza.informialink.constants.SQLConstants;
import com.vallaza.informialink.dao.PutCertControllerDAO;
import com.vallaza.informialink.data.PutCertData;
import com.vallaza.informialink.utils.DateUtil;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class PutCertController extends AbstractController
{
    /**
     * One logger shared by all instances of this controller.
     */
    static Logger logger = Logger.getLogger(PutCertController.class);
    /**
     * Compared case-insensitively with the platform name; any other platform name gets the
     * Oracle-style to_date statements and the Oracle insert.
     */
    public static final String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";
    /**
     * Supplies the JDBC template whose data source gives the connection, and the platform id used
     * to look up the platform name.
     */
    PutCertControllerDAO putCertDAO;

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        logger.info("\n\nProcessing Create command ... " +
                request.getMethod());
        logger.info("URL: " + request.getRequestURL());
        PutCertData data = new PutCertData();
        data.setData(request);
        // Obtained before the try, so the finally below closes it on every exit from that block,
        // including exceptions.
        Connection connection = putCertDAO.getAmJdbcTemplate().getDataSource().getConnection();
        try
        {
            PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
            PlatformBean platformBean = platformDAO.getPlatformDetails(putCertDAO.getPlatformId());
            String platformName = platformBean.getPlatformName();
            // All counters live in the row with ID 1; if that row is missing, neither update nor
            // commit runs and the upload is still processed.
            String selectQuery = "SELECT * FROM IL_STATS WHERE ID = 1";
            String accessDate = DateUtil.getDate();
            String accessTime = DateUtil.getTime();
            // First-access variants also set STARTUPTIME and STARTUPDATE; subsequent variants
            // touch only the counter and the last-access columns.
            String msSubsequentAccess = "UPDATE IL_STATS SET ST_PUTCERT=ST_PUTCERT+1,LASTACCESSTIME=CONVERT(CHAR(8),'" + accessTime + "',8),LASTACCESSDATE=CONVERT(CHAR(10),'" + accessDate + "',10) WHERE ID = 1";
            String msFirstAccess = "UPDATE IL_STATS SET ST_PUTCERT=ST_PUTCERT+1,STARTUPTIME=CONVERT(CHAR(8),'" + accessTime + "',8),STARTUPDATE=CONVERT(CHAR(10),'" + accessDate + "',10), LASTACCESSTIME=CONVERT(CHAR(8),'" + accessTime + "',8),LASTACCESSDATE=CONVERT(CHAR(10),'" + accessDate + "',10) WHERE ID = 1";
            String orclsubsequentAccess = "UPDATE IL_STATS SET ST_PUTCERT=ST_PUTCERT+1,LASTACCESSTIME=to_date('" + accessTime + "','hh24:mi:ss'),LASTACCESSDATE=to_date('" + accessDate + "','yyyy-mm-dd') WHERE ID = 1";
            String orclFirstAccess = "UPDATE IL_STATS SET ST_PUTCERT=ST_PUTCERT+1,STARTUPTIME=to_date('" + accessTime + "','hh24:mi:ss'),STARTUPDATE=to_date('" + accessDate + "','yyyy-mm-dd'), LASTACCESSTIME=to_date('" + accessTime + "','hh24:mi:ss'),LASTACCESSDATE=to_date('" + accessDate + "','yyyy-mm-dd') WHERE ID = 1";
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(selectQuery);
            if (resultSet.next())
            {
                if (platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER))
                {
                    // Counts as a first access only when both startup columns are null; if only
                    // one of them is set, the subsequent-access update runs.
                    if (resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null)
                    {
                        statement.executeUpdate(msFirstAccess);
                    } else
                    {
                        statement.executeUpdate(msSubsequentAccess);
                    }
                } else
                {
                    if (resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null)
                    {
                        statement.executeUpdate(orclFirstAccess);
                    } else
                    {

                        statement.executeUpdate(orclsubsequentAccess);
                    }
                }
                // Commits the counter update on this connection before the certificate work that
                // shares it.
                connection.commit();
                logger.info("Adding Stats");
            }
            statement.close();
            // With a content length of zero or less nothing is read and no status is set, so the
            // response keeps its default.
            if (data.getContentLength() > 0)
            {
                try
                {
                    ServletInputStream sis = request.getInputStream();

                    int read = 0, off = 0;
                    // The loop stops at the declared length or at end of stream; for example, 250
                    // expected bytes arrive as reads of at most 100, 100 and 50.
                    int expected = data.getContentLength();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte chunk[] = new byte[100];
                    // Read in chunks of at most 100 bytes up to the declared content length
                    while (off < expected && (read = sis.read(chunk, 0, Math.min(chunk.length, expected - off))) > -1)
                    {
                        bos.write(chunk, 0, read);
                        off += read;
                    }
                    byte b[] = bos.toByteArray();
                    // A null contRep fails inside storeSecKey once the certificate has parsed, and
                    // is answered as 406.
                    if (storeSecKey(b, connection, request.getParameter("contRep")))
                    {
                        System.out.println("OK");
                        response.setStatus(HttpServletResponse.SC_OK);
                    } else
                    {
                        System.out.println("406");
                        response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                    }
                } catch (SQLException ex)
                {
                    System.out.println("Exception");
                    ex.printStackTrace();
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return null;
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } finally
        {
            if (null != connection)
                connection.close();
        }
        return null;
    }

    /**
     * Returns true when the repository already holds a certificate with identical issuer and
     * subject names or a new row is inserted; returns false on a body that does not parse, an
     * unknown repository, or any exception before the finally block.
     */
    private boolean storeSecKey(byte[] b, Connection connection, String contentRep) throws SQLException
    {
        ResultSet rs = null;
        PreparedStatement pst = null;
        String contentRepId = "";
        try
        {
            X509Certificate cert = CertificateInterface.getCertData(b);
            if (cert == null)
                return false;
            logger.info("SQL connection success?: " + (connection != null) + ", platform Id : " + putCertDAO.getPlatformId());
            // COUNT_CERT takes the upper-cased repository name and yields CONTENTREP_ID plus the
            // stored certificate as a hex string in CONTENT.
            pst = connection.prepareStatement(SQLConstants.COUNT_CERT);
            pst.setString(1, contentRep.toUpperCase());
            rs = pst.executeQuery();
            // Compares by issuer and subject name strings only, so a re-issued certificate with
            // the same names counts as already present; without a match, contentRepId keeps the
            // last row's id.
            while (rs.next())
            {
                contentRepId = rs.getString("CONTENTREP_ID");
                byte localb[] = HexUtils.convert(rs.getString("CONTENT"));
                X509Certificate localCert = CertificateInterface.getCertData(localb);
                if (cert.getIssuerDN().getName().equals((localCert.getIssuerDN().getName()))
                        && cert.getSubjectDN().getName().equals(localCert.getSubjectDN().getName()))
                {
                    logger.info("Found Matching certificate already available .. with ArchiveBridge.");
                    return true;
                }
            }
            // With no stored certificates, the repository id comes from il_contentrep by
            // upper-cased name; if no row matches, false is returned below.
            if (StringUtils.isEmpty(contentRepId))
            {
                pst = connection.prepareStatement("SELECT  contentrep_id FROM il_contentrep WHERE name =?");
                pst.setString(1, contentRep.toUpperCase());
                rs = pst.executeQuery();
                if (rs.next())
                {
                    contentRepId = rs.getString("contentrep_id");
                }
            }
            if (StringUtils.isNotEmpty(contentRepId))
            {
                PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
                PlatformBean platformBean = platformDAO.getPlatformDetails(putCertDAO.getPlatformId());
                String platformName = platformBean.getPlatformName();
                // The insert is chosen per platform like the stats SQL; parameter 1 is the
                // uploaded bytes as hex, parameter 2 the repository id.
                if (platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER))
                {
                    pst = connection.prepareStatement(SQLConstants.INSERT_NEW_CERT_MSSQL);
                } else
                {
                    pst = connection.prepareStatement(SQLConstants.INSERT_NEW_CERT_ORCL);
                }
                pst.setString(1, HexUtils.convert(b));
                pst.setString(2, contentRepId);
                Integer result = pst.executeUpdate();
                logger.info("No of certificates stored : " + result);
            } else
            {
                return false;
            }
            // True after the insert whatever update count was returned.
            return true;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        } finally
        {
            // Close failures propagate as SQLException, which the caller answers with 500.
            if (rs != null)
            {
                rs.close();
            }
            if (pst != null)
            {
                pst.close();
            }
        }
    }

    public PutCertControllerDAO getPutCertDAO()
    {
        return putCertDAO;
    }

    public void setPutCertDAO(PutCertControllerDAO putCertDAO)
    {
        this.putCertDAO = putCertDAO;
    }
}
