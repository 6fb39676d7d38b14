/*
 * Search request fixed to the "descr" component: compId is forced after parsing, whatever the
 * request sends.
 */
package com.vallaza.informialink.data;

import javax.servlet.http.HttpServletRequest;

public class AttrSearchData extends SearchData {

    public AttrSearchData() {
        super();
        setCompId("descr");

    }

    @Override
    public void setData(HttpServletRequest req) {
        super.setData(req);
        setCompId("descr");
    }

}
