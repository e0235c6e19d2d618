package nextapp.websharing;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.util.ContentTypes;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.util.URIUtil;

/**
 * This class resolves and returns static web resources from the application assets.
 * 
 */
public class WebAssetHandler extends AbstractHandler {
    
    private static final String DEFAULT_FILE = "index.html";
    private static final String WEB_ASSET_PATH = "web/";

    private AssetManager assets;
    private long lastModified;

    /**
     * Constructs a new <code>WebAssetHandler</code>.
     * 
     * @param assets The asset manager from which web resources should be loaded.
     */
    public WebAssetHandler(AssetManager assets) {
        this.assets = assets;
        // A single timestamp for all assets, since they only change with the application. Clients
        // see every asset as modified at handler creation.
        this.lastModified = System.currentTimeMillis();
    }

    /**
     * @see org.mortbay.jetty.handler.AbstractHandler#handle(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int)
     */
    public void handle(String target, HttpServletRequest jettyRequest, HttpServletResponse httpResponse, int dispatch) 
    throws IOException, ServletException {

        Request request;
        if (jettyRequest instanceof Request) {
            request = (Request) jettyRequest;
        } else {
            HttpConnection connection = HttpConnection.getCurrentConnection();
            request = connection.getRequest();
        }
        
        if (request.isHandled()) {
            return;
        }
        
        boolean sendContent;
        // GET writes the body, and HEAD sends only the headers. Any other method is left for
        // later handlers.
        if ("GET".equals(jettyRequest.getMethod())) {
            sendContent = true;
        } else if ("HEAD".equals(jettyRequest.getMethod())) {
            sendContent = false;
        } else {
            return;
        }
        
        String path;
        // Example: target "/css/a.css" maps to the asset "web/css/a.css"; "/" maps to "web/",
        // which then falls back to "web/index.html".
        if (target.startsWith("/")) {
            path = WEB_ASSET_PATH + target.substring(1);
        } else {
            path = WEB_ASSET_PATH + target;
        }

        InputStream in = null;
        try {
            // First assume it is a file.
            try {
                in = assets.open(path);
            } catch (IOException ioex) {
                // Not a file.
            }
            
            if (in == null) {
                // Appears to be a directory name.  Try opening the default file.
                boolean slash = path.endsWith("/");
                path += (slash ? "" : "/") + DEFAULT_FILE;
                try {
                    in = assets.open(path);
                } catch (IOException ioex) {
                    // There is nothing we can do; the file requested does not exist or is not available.
                }
                
                if (in == null) {
                    return;
                }
                
                // Without the trailing slash, relative links in the index page would resolve
                // against the parent path, so the client is redirected to the slash form instead.
                if (!slash) {
                    // Prefer URIs terminated in "/".
                    String redirectUrl = URIUtil.addPaths(jettyRequest.getRequestURI(), "/");
                    httpResponse.sendRedirect(redirectUrl);
                    return;
                }
            }

            request.setHandled(true);
            
            String contentType = ContentTypes.getContentType(path);
            // Assumes ContentTypes returns a non-null type for every path.
            if (contentType.startsWith("text/")) {
                contentType += "; charset=utf-8";
            }
            httpResponse.setContentType(contentType);
            httpResponse.setDateHeader("Last-Modified", lastModified);
            
            if (contentType.startsWith("image/")) {
                // We'll only cache images.
                httpResponse.setHeader("Cache-Control", "max-age=3600");
                // The Expires header is one day ahead, but max-age of one hour takes precedence
                // for HTTP/1.1 clients.
                httpResponse.setDateHeader("Expires", System.currentTimeMillis() + (1000L * 60L * 60L * 24L));
            } else {
                httpResponse.setHeader("Cache-Control", "no-cache");
            }
            
            if (!sendContent) {
                return;
            }
            
            OutputStream out = httpResponse.getOutputStream();
            byte[] buffer = new byte[4096];

            while (true) {
                int count = in.read(buffer);
                if (-1 == count) {
                    break;
                }
                out.write(buffer, 0, count);
            }
            
            // The stream is closed before the finally block runs. The asset stream is always
            // closed there, even when writing fails.
            out.close();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

}
