/*
 * Resets the statistics counters for an admin request. processRequest takes the JDBC connection
 * stored as request attribute "connection" and runs one parameterized UPDATE on IL_STATS.
 */
package com.vallaza.informialink.admin.operations;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets the command counters of the IL_STATS row with ID 1 to 0 and answers 200, only when contRep
 * is not blank. The start-up and last-access dates stay as they are.
 */
public class StatReset implements ContentRepAdminOperation {

    public StatReset ( ) {
    }

    public void init( ) throws ServletException {
        System.out.println( "INIT FROM " + this.getClass( ).getName( ) );
    }

    @Override
    public void processRequest( HttpServletRequest request,
                                HttpServletResponse response ) throws ServletException,
            IOException, NullPointerException {
        String sContRep = request.getParameter( "contRep" );

        // contRep only gates the reset. The UPDATE does not use it, so any non-blank name resets
        // the same row.
        if ( sContRep != null && sContRep.trim( ).length( ) > 0 ) {
            Connection connection = (Connection) request.getAttribute( "connection" );
            try {
                PreparedStatement statement = connection.prepareStatement( "UPDATE IL_STATS SET ST_GET=0,ST_DOCGET=0,"
                        + "ST_DELETE=0,ST_SEARCH=0,ST_ATTRSEARCH=0,ST_INFO=0,ST_CREATE=0,ST_MCREATE=0,ST_APPEND=0,"
                        + "ST_SERVERINFO=0,ST_PUTCERT=0,ST_ADMINCONTREP=0 WHERE ID = ?" );
                statement.setInt( 1, 1 );
                statement.executeUpdate( );
                statement.close( );
            } catch ( SQLException e ) {
                // Database errors surface as a ServletException, so the 200 below is never set on
                // that path.
                throw new ServletException( "statReset failed", e );
            }

            response.setStatus( HttpServletResponse.SC_OK );

        }
    }

}
