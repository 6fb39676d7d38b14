/*
 * Static helpers for component rows in IL_COMPONENT and their IL_DOCUMENT parents. Creating
 * components, printing date and time, and reading creation info all delegate to a QueryBuilder
 * held in a static field, so initQB must run before any of those calls. The lookup and delete
 * methods run SQL directly on the caller's connection. They join IL_COMPONENT to IL_DOCUMENT on
 * DOCUMENT_ID and match the repository (CONTENTREP), the document (DOCUMENTID) and, where given,
 * the component's COMPONENTID. Methods that run SQL here close their statements but never the
 * connection.
 */
package com.vallaza.informialink.appservices;

import com.vallaza.informialink.data.CreateData;
import com.vallaza.informialink.data.DeleteData;
import com.vallaza.informialink.dbutils.QueryBuilder;
import com.vallaza.informialink.utils.DateUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * This is a utility class for creatung 
 * document components
 * and getting stats from those components
 *
 */
public class ComponentUtil {
  
   /**
    * Set by initQB and shared by all the delegating static methods; a later initQB call replaces
    * it for every caller.
    */
   private static QueryBuilder qb = null;

   public static void initQB(QueryBuilder aqb) {
      qb = aqb;
   }
  

    // set up the logger
    private static Logger logger = Logger.getLogger(ArchiveUtil.LOG_ID_SERVICES);

    public final static String NBCOMPS = "x-numbercomps";

    /**
     * Any exception from the QueryBuilder, SQLException included, is printed and caught here. The
     * method then returns -1, which is the only sign of failure a caller sees.
     */
    public static long addData(CreateData data, long document_id, Connection connection, String creationTime, String creationDate) throws SQLException {
        long compId = -1;
        try {
           compId = qb.addData(data,document_id,connection,creationTime,creationDate);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return compId;
    }

    public static long addData(CreateData data, long document_id, Connection connection) throws SQLException {
        logger.info("ComponentUtil, addData - no time/date");
        // Stamps the component with DateUtil's current time and date.
        return addData(data,document_id, connection,DateUtil.getTime(),DateUtil.getDate());
    }
      
    /**
     * Stores the document first to obtain its id, then creates the component under that id. A
     * failure in either step is logged and turned into -1.
     */
    private long storeData(CreateData data, Connection connection) throws NamingException, SQLException {
        
        logger.info("ComponentUtil storeData");
        try {

            // store the Document data for this data
            long document_id =  DocumentUtil.storeDocument(data, connection) ;
            
            logger.info("ComponentUtil storeData");
            // create the component
            return createComponent(data, document_id, connection);
        } catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception", e);
            logger.info("ComponentUtil storeData");
            return -1;
        }
    }
    
    public static long createComponent(CreateData data, long document_id,Connection connection) throws SQLException {
        logger.info("Data is null?: " + (data == null) + ", document_id : " + document_id + ", connection is null?: " + (connection == null));
        return qb.createComponent(data, document_id, connection);
    }
    
 

  /**
   * These three printers pass straight through to the QueryBuilder, writing to a PrintWriter, the
   * response, or a servlet output stream.
   */
  public static void printDateTime( ResultSet rs, PrintWriter out) throws SQLException {
    qb.printDateTime( rs, out );
  }

  public static void printXDateTime(HttpServletResponse response, ResultSet rs) throws
      SQLException  {
    qb.printXDateTime(response, rs);
  }

  public static void printSOSDateTime(ResultSet rs, ServletOutputStream sos)
      throws IOException,
      SQLException  {
    qb.printSOSDateTime(rs, sos);
  }


  public static Map<String,Hashtable<String,String>> getComponentsCreationInfo( long documentid, Connection connection) throws SQLException {
    return qb.getComponentsCreationInfo(documentid,connection);
  }


  /**
   * Counts the rows matching sWhere by scrolling to the last row and reading its row number.
   * sWhere is appended to the SQL as given, so it must be a complete condition. Two matches return
   * 2; no match returns -1, not 0.
   */
  public static long getComponents(Connection connection, String sWhere) throws SQLException {
    logger.info("ComponentUtil getComponents");
    Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    String sql = "SELECT * FROM IL_COMPONENT WHERE " + sWhere;
    logger.info(sql);
    try {
      statement.execute(sql);
      ResultSet rs = statement.getResultSet();
      logger.info("ComponentUtil getComponents");
      if (rs.last()) {
        return rs.getRow();
      }
      else {
        return -1;
      }
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
  }

  /**
   * Returns "" when the component exists but CONTENTTYPE is NULL, and null when no component has
   * that id, so callers can tell the two cases apart.
   */
  public static String getContentType(Connection connection, long iComponentID) throws SQLException {
    logger.info("ComponentUtil getComponents");
    Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    String sql = "SELECT CONTENTTYPE FROM IL_COMPONENT WHERE COMPONENT_ID = " + iComponentID;
    logger.info(sql);
    try {
      statement.execute(sql);
      ResultSet rs = statement.getResultSet();
      logger.info("ComponentUtilgetComponents");
      if (rs.last()) {
        return (rs.getString("CONTENTTYPE") == null) ? "" : rs.getString("CONTENTTYPE");
      }
      else {
        return null;
      }
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
  }
    
   /**
    * Prints every IL_COMPONENT column label, then each row's values each followed by '#', to
    * standard output. Errors are logged and not rethrown.
    */
   private void dumpData(Connection connection) throws NamingException, SQLException {
        logger.info("ComponentUtildumpData");
        Statement statement = null;
        try {
            statement = connection.createStatement();
            String sql = "SELECT * FROM IL_COMPONENT";
            logger.info(sql);
            if (statement.execute(sql))
            {
                ResultSet jdbcResultSet = statement.getResultSet();
                try
                {
                int returnedRows = 0;
                ResultSetMetaData jdbcMetaData =
                jdbcResultSet.getMetaData();
                int columnCount = jdbcMetaData.getColumnCount();
                for (int i = 1; i <= columnCount; ++i)
                {
                System.out.print( jdbcMetaData.getColumnLabel(i));
                }
                while ( jdbcResultSet.next())
                {
                ++returnedRows;
                for (int i = 1; i <= columnCount; ++i)
                {
                System.out.print( jdbcResultSet.getString(i)+"#");
                }
                }
                jdbcResultSet.close();
                logger.info("done processing data");
                }
                catch ( Exception e )
                {
                e.printStackTrace();
                logger.error("Exeption", e);
                } finally {
                  if ( statement != null ) {
                    statement.close( );
                  }
                }
            } 
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exeption", e);
        }
        finally {
          if ( statement != null ) {
            statement.close( );
          }
        }
        logger.info("ComponentUtildumpData");
    }

  /**
   * Returns the internal COMPONENT_ID of the component compId in document docId of repository
   * contRep, or -1 when nothing matches. If several rows match, the first one returned is used.
   */
  public static long getComponentId(String contRep, String docId, String compId, Connection connection) throws SQLException,Exception {
    logger.info("getComponentId");
    ResultSet resultSet   = null;
    String sql   = "SELECT IL_COMPONENT.COMPONENT_ID FROM IL_COMPONENT INNER JOIN IL_DOCUMENT ON"+
        " IL_COMPONENT.DOCUMENT_ID=IL_DOCUMENT.DOCUMENT_ID"+
        " WHERE IL_COMPONENT.COMPONENTID =? AND "+
        "CONTENTREP=? AND "+
        "DOCUMENTID=?";
    PreparedStatement statement  = connection.prepareStatement(sql);
    try {
      statement.setString(1, compId);
      statement.setString(2, contRep);
      statement.setString(3, docId);

      logger.info(sql);
      // execute returns false when the statement gives an update count instead of a result set. A
      // SELECT does not normally do that, and the case is turned into a RuntimeException that
      // quotes the SQL.
      if (statement.execute())
      {
        resultSet = statement.getResultSet();
        if (resultSet.next()) {
          logger.error("getComponentId return >= 0");
          return resultSet.getLong( "COMPONENT_ID");
        }
        else {
          logger.error("getComponentId return -1");
          return -1;
        }

      }
      else{
        RuntimeException re = new RuntimeException("Error when running the following statement:\n"+ sql);
        logger.error("RuntimeException",re);
        throw re;
      }
    } finally {
      statement.close();
    }
  }

  /**
   * Collects the COMPONENT_ID of every component of the document, in the order the database
   * returns them. An unknown document gives an empty Vector rather than an error.
   */
  public static Vector<Long> getComponentIds(String contRep, String docId, Connection connection) throws
      SQLException, Exception {
    logger.info("getComponentIds");

    Vector<Long> componentIds = new Vector<Long> ();
    ResultSet resultSet     = null;
    String sql              ="SELECT IL_COMPONENT.COMPONENT_ID FROM IL_COMPONENT INNER JOIN IL_DOCUMENT ON"+
                              " IL_COMPONENT.DOCUMENT_ID=IL_DOCUMENT.DOCUMENT_ID"+
                              " WHERE CONTENTREP=? AND "+
                              "DOCUMENTID=?";
    PreparedStatement statement = connection.prepareStatement(sql);
    try {
      statement.setString(1, contRep);
      statement.setString(2, docId);
      logger.info(sql);
      if (statement.execute())
      {
        resultSet = statement.getResultSet();
        while ( resultSet.next()) {
          logger.error("getComponentId return >= 0");
          componentIds.addElement(resultSet.getLong("COMPONENT_ID"));
        }
        return componentIds;
      }
      else{
        RuntimeException re = new RuntimeException("Error when running the following statement:\n"+ sql);
        logger.error("RuntimeException",re);
        throw re;
      }
    } finally {
      statement.close();
    }

  }


  /**
   * With a component name set, deletes only that component. Otherwise it deletes all components of
   * the document and then the document row. The subselect picks component keys through the join
   * because the DELETE names only IL_COMPONENT. Success leaves the response status untouched.
   */
  public static void removeRecord(
      DeleteData data,
      HttpServletResponse response,
      Connection connection
      ) throws SQLException, Exception {
    logger.info("removeRecord");
    PreparedStatement statement = null;
    int nbmodified=-1;
    try {
      String sql=null;
      //not null if deleting component
      if( data.getCompId()!=null ) {

        sql = "DELETE FROM IL_COMPONENT WHERE COMPONENT_ID IN(SELECT IL_COMPONENT.COMPONENT_ID FROM IL_COMPONENT INNER JOIN IL_DOCUMENT ON"+
        " IL_COMPONENT.DOCUMENT_ID=IL_DOCUMENT.DOCUMENT_ID"+
        " WHERE IL_COMPONENT.COMPONENTID =? AND "+
        "CONTENTREP=? AND "+
        "DOCUMENTID=?)";

        logger.info(sql);
        statement = connection.prepareStatement(sql);
        statement.setString(1, data.getCompId());
        statement.setString(2, data.getContRep());
        statement.setString(3, data.getDocId());
        statement.executeUpdate();

      }
      //null if deleting record
      else{
        sql="DELETE FROM IL_COMPONENT WHERE COMPONENT_ID IN(SELECT IL_COMPONENT.COMPONENT_ID FROM IL_COMPONENT INNER JOIN IL_DOCUMENT ON"+
        " IL_COMPONENT.DOCUMENT_ID=IL_DOCUMENT.DOCUMENT_ID"+
        " WHERE CONTENTREP=? AND "+
        "DOCUMENTID=?)";

        logger.info(sql);
        statement = connection.prepareStatement(sql);
        statement.setString(1, data.getContRep());
        statement.setString(2, data.getDocId());
        statement.executeUpdate();
        // Components are removed before their document, so no component row is left referring to a
        // deleted DOCUMENT_ID.
        statement.close();
        statement = connection.prepareStatement( "DELETE FROM IL_DOCUMENT WHERE CONTENTREP=? AND DOCUMENTID=?");
        statement.setString(1, data.getContRep());
        statement.setString(2, data.getDocId());
        nbmodified= statement.executeUpdate();
        // Example: a missing document removes 0 components and 0 documents, so the caller gets
        // 404. Single-component deletion never sets 404, even when nothing matched.
        if(nbmodified==0) {
          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
          logger.error("removeRecord - status 404");
          return;
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      logger.error("Exception",e);
      // Rethrown after logging; the finally block still closes whichever statement is current.
      throw e;
    } finally {
      if (statement != null)
        statement.close();
    }
    logger.info("removed Record successfully!");

  }

  /**
   * Maps an internal COMPONENT_ID back to the row's COMPONENTID string, the value getComponentId
   * matches on. Returns null when no row has that id.
   */
  public static String getComponentFileName(long componentId, Connection connection) throws SQLException,Exception {
    logger.info("getCOMPONENTID");
    Statement statement  = connection.createStatement();
    try {
      ResultSet resultSet   = null;
      String sql   = "SELECT IL_COMPONENT.COMPONENTID FROM IL_COMPONENT WHERE IL_COMPONENT.COMPONENT_ID = "+componentId;
      logger.info(sql);
      if (statement.execute(sql))
      {
        resultSet = statement.getResultSet();
        if (resultSet.next()) {
          logger.error("getComponentId return >= 0");
          return resultSet.getString("COMPONENTID");
        }
        else {
          logger.error("getComponentId return -1");
          return null;
        }

      }
      else{
        RuntimeException re = new RuntimeException("Error when running the following statement:\n"+ sql);
        logger.error("RuntimeException",re);
        throw re;
      }
    } finally {
      statement.close();
    }
  }
    
}
