package com.vallaza.informialink.admin.operations;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Accepts a reset request but changes no counters. It only sets status 200, and only when contRep
 * is not blank.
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
            java.io.IOException, NullPointerException {
        String sContRep = request.getParameter( "contRep" );

        request.getParameter( "pVersion" );
        // With a missing or blank contRep no status is set, so the container's default is sent.
        if ( sContRep != null && sContRep.trim( ).length( ) > 0 ) {

            response.setStatus( 200 );

        }
    }

}
