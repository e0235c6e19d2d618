/*
 * Answers WebDAV OPTIONS requests without requiring login. It advertises DAV compliance classes 1
 * and 2, the supported methods in an Allow header and the MS-Author-Via header, writes no body,
 * and reports the request as handled.
 */
package nextapp.websharing.webdav;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.util.StringUtil;

public class OptionsProcessor extends WebDavProcessor {

    public OptionsProcessor(Configuration configuration) {
        super(configuration);
    }
    
    @Override
    protected int getAuthenticationMode() {
        return AUTHENTICATION_MODE_NONE;
    }

    /**
     * Builds the Allow value with entries separated by a comma and a space, e.g. "OPTIONS,
     * PROPFIND, GET, ...", rebuilding the list on each request.
     */
    private String determineMethodsAllowed() {
        List<String> list = new ArrayList<String>();
        list.add("OPTIONS");
        list.add("PROPFIND");
        list.add("GET");
        list.add("POST");
        list.add("PUT");
        list.add("HEAD");
        list.add("COPY");
        list.add("MOVE");
        list.add("MKCOL");
        list.add("LOCK");
        list.add("UNLOCK");
        list.add("PROPPATCH");
        return StringUtil.join(list, ", ");
    }
    
    @Override
    protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.addHeader("DAV", "1,2");

        response.addHeader("Allow", determineMethodsAllowed());
        response.addHeader("MS-Author-Via", "DAV");

        return true;
    }
}
