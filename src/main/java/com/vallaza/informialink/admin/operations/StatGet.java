/*
 * Produces the statistics reply as one line of name="value"; pairs. processRequest writes a fixed
 * set of values built in code, without reading the request or any store, and answers 200. getStats
 * reads the first row of IL_STATS through a connection supplied by its caller. It fills the
 * per-command counters and the start-up and last-access time and date from that row's columns and
 * writes "0" for every other field. Both methods log the reply after writing it.
 */
package com.vallaza.informialink.admin.operations;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StatGet implements ContentRepAdminOperation {

    Logger logger = Logger.getLogger(StatGet.class);

    public StatGet ( ) {
    }


    public void init( ) throws ServletException {


        System.out.println( "INIT FROM " + this.getClass( ).getName( ) );


    }

    /**
     * Every call gets the same text, whatever parameters the request carries.
     */
    @Override
    public void processRequest( HttpServletRequest request,
                                HttpServletResponse response ) throws ServletException,
            IOException, NullPointerException {
        //DUMMY
        String aResp = "requests=\"" + "6" + "\";"
                + "programErrors=\"" + "0" + "\";" + "processAttach=\""
                + "1" + "\";" + "processDetach=\"" + "0" + "\";" + "get=\""
                + "4" + "\";" + "docGet=\"" + "0" + "\";" + "delete=\""
                + "0" + "\";" + "search=\"" + "0" + "\";" + "attrSearch=\""
                + "0" + "\";" + "info=\"" + "0" + "\";" + "create=\"" + "0"
                + "\";" + "mCreate=\"" + "0" + "\";" + "append=\"" + "0" + "\";"
                + "serverInfo=\"" + "0" + "\";" + "putCert=\"" + "0" + "\";"
                + "adminContRep=\"" + "2" + "\";" + "badCommands=\"" + "0" + "\";"
                + "badParameters=\"" + "0" + "\";" + "internalErrors=\"" + "0" + "\";"
                + "writeClientBytes=\"" + "20589" + "\";" + "readClientBytes=\"" + "0" + "\";"
                + "exports=\"" + "0" + "\";" + "exportDocs=\"" + "0" + "\";"
                + "exportComps=\"" + "0" + "\";" + "exportBytes=\"" + "0" + "\";"
                + "imports=\"" + "0" + "\";" + "importDocs=\"" + "0" + "\";"
                + "importComps=\"" + "0" + "\";" + "importBytes=\"" + "0" + "\";"
                + "STARTUPTIME=\"" + "08:00:52" + "\";" + "startUpDate=\"" + "1999-06-16" + "\";"
                + "lastAccessTime=\"" + "08:40:23" + "\";" + "lastAccessDate=\"" + "1999-06-16" + "\";" + "\n";

        PrintWriter out = response.getWriter( );
        out.print( aResp );

        response.setStatus( HttpServletResponse.SC_OK );
        logger.info( "statget Response: " + aResp );
        logger.info( "statGet is done!" );
    }

    public void getStats( HttpServletRequest request,
                          HttpServletResponse response, Connection connection ) throws ServletException,
            IOException, NullPointerException {
        // contRep is only echoed to the console. The query has no filter, so every repository
        // receives the same IL_STATS row.
        String sContRep = request.getParameter( "contRep" );

        String selectQuery = "SELECT * FROM IL_STATS";
        System.out.println( "sContRep:" + sContRep );
        String aResp = null;

        try {
            Statement stmt = connection.createStatement( );
            ResultSet rs = stmt.executeQuery( selectQuery );
            // Only the first row is used. With no rows aResp stays null, and PrintWriter.print
            // writes the text "null".
            if ( rs.next( ) ) {
                // Counters for the tracked commands come from the ST_ columns, and getInt yields 0
                // for a SQL NULL. Request, error, byte and import/export totals are always "0".
                // Times and dates use the java.sql Time and Date text forms, HH:mm:ss and
                // yyyy-mm-dd, and a NULL column prints as "null".
                aResp = "requests=\"" + "0" + "\";"
                        + "programErrors=\"" + "0" + "\";"
                        + "processAttach=\"" + "0" + "\";" + "processDetach=\""
                        + "0" + "\";" + "get=\"" + rs.getInt( "ST_GET" ) + "\";"
                        + "docGet=\"" + rs.getInt( "ST_DOCGET" ) + "\";"
                        + "delete=\"" + rs.getInt( "ST_DELETE" ) + "\";" + "search=\""
                        + rs.getInt( "ST_SEARCH" ) + "\";" + "attrSearch=\""
                        + rs.getInt( "ST_ATTRSEARCH" ) + "\";" + "info=\""
                        + rs.getInt( "ST_INFO" ) + "\";" + "create=\""
                        + rs.getInt( "ST_CREATE" ) + "\";" + "mCreate=\"" +
                        rs.getInt( "ST_MCREATE" ) + "\";" + "append=\"" +
                        rs.getInt( "ST_APPEND" ) + "\";" + "serverInfo=\"" +
                        rs.getInt( "ST_SERVERINFO" ) + "\";" + "putCert=\"" + "" +
                        rs.getInt( "ST_PUTCERT" ) + "\";" + "adminContRep=\"" +
                        rs.getInt( "ST_ADMINCONTREP" ) + "\";"
                        + "badCommands=\"" + "0" + "\";" + "badParameters=\"" + "0"
                        + "\";" + "internalErrors=\"" + "0" + "\";"
                        + "writeClientBytes=\"" + "0" + "\";" + "readClientBytes=\""
                        + "0" + "\";" + "exports=\"" + "0" + "\";" + "exportDocs=\""
                        + "0" + "\";" + "exportComps=\"" + "0" + "\";" + "exportBytes=\""
                        + "0" + "\";" + "imports=\"" + "0" + "\";" + "importDocs=\""
                        + "0" + "\";" + "importComps=\"" + "0" + "\";"
                        + "importBytes=\"" + "0" + "\";" + "startUpTime=\""
                        + rs.getTime( "STARTUPTIME" ) + "\";" + "startUpDate=\""
                        + rs.getDate( "STARTUPDATE" ) + "\";" + "lastAccessTime=\""
                        + rs.getTime( "LASTACCESSTIME" ) + "\";" + "lastAccessDate=\""
                        + rs.getDate( "LASTACCESSDATE" ) + "\";" + "\n"
                ;
            }


            PrintWriter out = response.getWriter( );
            out.print( aResp );

        } catch ( Exception e ) {
            // Any failure lands here, including a null connection or an unknown column. If it
            // happens before print, the body stays empty, and the status below is still set to
            // 200.
            logger.error( "Error in retriving stats" );
        }
        response.setStatus( HttpServletResponse.SC_OK );
        logger.info( "statget Response: " + aResp );
        logger.info( "statGet is done!" );
    }

}
