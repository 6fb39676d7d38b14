/*
 * Contract each admin operation here implements: processRequest reads one request's parameters and
 * attributes and writes status and body to the response.
 */
package com.vallaza.informialink.admin.operations;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ContentRepAdminOperation {
  public void processRequest(HttpServletRequest request, HttpServletResponse response)
                              throws ServletException, IOException, NullPointerException;
}
