/*
 * Holds the parameters of an append call: DocData's common fields plus compId and a content
 * length. setData fills the inherited fields first, then compId and the length. invalid() requires
 * contRep, docId, pVersion, compId and a length other than -1, so its answer depends on setData or
 * the setters having run first.
 */
package com.vallaza.informialink.data;

import com.vallaza.informialink.appservices.ArchiveUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppendData extends DocData {

    /**
     * Stays -1 until a length is read; invalid() treats -1 as absent.
     */
    private int contentLength;
    private String compId;

    private static Logger logger = Logger.getLogger(ArchiveUtil.LOG_ID_ARCVLNK);

    public AppendData() {
        logger.info("AppendData()");
        contentLength = -1;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    @Override
    public boolean invalid() {
        logger.info("in/out invalid()");
        return (getContRep() == null
                || getDocId() == null
                || getCompId() == null
                || getPVersion() == null
                || getContentLength() == -1);
    }


    @Override
    public void setData(HttpServletRequest req) {
        logger.info("setData");
        super.setData(req);
        setCompId(req.getParameter("compId"));
        // An explicit Content-Length parameter takes precedence over the request's own length,
        // which the servlet API reports as -1 when unknown. A non-numeric parameter such as "abc"
        // is logged and leaves the field unchanged, which is -1 on a new object, so invalid() then
        // returns true.
        String contentLength = req.getParameter("Content-Length");
        try {
            if (contentLength == null)
                setContentLength(req.getContentLength());
            else
                setContentLength(Integer.parseInt(contentLength));

        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, "NumberFormatException", e);
            e.printStackTrace();
        }
        logger.info("setData()");


    }

    public String getCompId() {
        return compId;
    }

    /**
     * Lowercased, so "Data1" and "data1" give the same id; null stays null, which makes invalid()
     * true.
     */
    public void setCompId(String compId) {
        this.compId = compId == null ? null : compId.toLowerCase();
    }
}
