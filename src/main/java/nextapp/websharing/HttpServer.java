/*
 * Runs the embedded Jetty web server for the sharing service and keeps the CPU awake while it
 * serves requests. start builds a new server bound to the configured address and port, wraps a
 * context collection in the wake-lock handler, and adds a /service servlet context and a root
 * asset context before starting it. stop shuts the server down and drops the wake lock. start
 * creates the wake lock that PrimaryHandler uses on every request, so it must come before any
 * request and before stop.
 */
package nextapp.websharing;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.HostFactory;
import nextapp.websharing.hostimpl.HostFactoryImpl;
import nextapp.websharing.service.AudioArtServlet;
import nextapp.websharing.service.AudioDownloadServlet;
import nextapp.websharing.service.AudioServlet;
import nextapp.websharing.service.DownloadServlet;
import nextapp.websharing.service.FileServlet;
import nextapp.websharing.service.ImageDownloadServlet;
import nextapp.websharing.service.ImageServlet;
import nextapp.websharing.service.ServiceServlet;
import nextapp.websharing.service.UploadServlet;
import nextapp.websharing.service.VideoDownloadServlet;
import nextapp.websharing.service.VideoServlet;
import nextapp.websharing.service.VideoThumbServlet;
import nextapp.websharing.webdav.WebDavHandler;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.handler.HandlerWrapper;
import org.mortbay.jetty.servlet.ServletHolder;

public class HttpServer {

    private Server server;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private Context androidContext;

    /**
     * Only keeps the context and power manager; no server or wake lock exists until start is
     * called.
     */
    public HttpServer(Context context) {
        this.androidContext = context;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public boolean start(Configuration configuration) {
        server = new Server();

        // A partial wake lock keeps the CPU running while the screen may turn off. Reference
        // counting lets overlapping requests each acquire and release without one release dropping
        // the lock while another request is still in progress.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HttpServer.class.getName());
        wakeLock.setReferenceCounted(true);
        
        SocketConnector connector = new SocketConnector();
        connector.setHost(configuration.getIpAddress());
        connector.setPort(configuration.getPort());
        connector.setMaxIdleTime(WebSharing.MAX_IDLE_TIME);
        server.setConnectors(new Connector[]{connector});

        // PrimaryHandler wraps the whole collection, so every request passes through the wake-lock
        // code first, whichever context serves it.
        PrimaryHandler primary = new PrimaryHandler();
        server.setHandler(primary);
        
        ContextHandlerCollection mainContext = new ContextHandlerCollection();
        primary.setHandler(mainContext);
        
        HostFactory hostFactory = new HostFactoryImpl(androidContext, configuration);
        
        // Requests under /service reach the servlets below, which are mapped by path inside this
        // context; ServiceServlet at / takes service paths that match no other mapping.
        org.mortbay.jetty.servlet.Context servletContext = new org.mortbay.jetty.servlet.Context(mainContext, "/service",
                org.mortbay.jetty.servlet.Context.SESSIONS);
        // Servlets look up the shared HostFactory through this attribute, keyed by the interface's
        // class name.
        servletContext.setAttribute(HostFactory.class.getName(), hostFactory);
        servletContext.addServlet(new ServletHolder(AudioArtServlet.class), "/audioart");
        servletContext.addServlet(new ServletHolder(AudioDownloadServlet.class), "/audiodownload");
        servletContext.addServlet(new ServletHolder(AudioServlet.class), "/audio");
        servletContext.addServlet(new ServletHolder(DownloadServlet.class), "/download");
        servletContext.addServlet(new ServletHolder(FileServlet.class), "/file");
        servletContext.addServlet(new ServletHolder(ImageDownloadServlet.class), "/imagedownload");
        servletContext.addServlet(new ServletHolder(ImageServlet.class), "/image");
        servletContext.addServlet(new ServletHolder(ServiceServlet.class), "/");
        servletContext.addServlet(new ServletHolder(UploadServlet.class), "/upload");
        servletContext.addServlet(new ServletHolder(VideoDownloadServlet.class), "/videodownload");
        servletContext.addServlet(new ServletHolder(VideoServlet.class), "/video");
        servletContext.addServlet(new ServletHolder(VideoThumbServlet.class), "/videothumb");

        // Root context that serves the bundled web assets for paths that /service does not claim.
        org.mortbay.jetty.servlet.Context webAssetContext = new org.mortbay.jetty.servlet.Context(mainContext, "/",
                org.mortbay.jetty.servlet.Context.SESSIONS);
        WebAssetHandler webAssets = new WebAssetHandler(androidContext.getAssets());
        webAssetContext.setHandler(webAssets);
        
        boolean lite = true;
        
        if (!lite && configuration.isWebDavEnabled()) {
            org.mortbay.jetty.servlet.Context webDavContext = new org.mortbay.jetty.servlet.Context(mainContext, "/",
                    org.mortbay.jetty.servlet.Context.SESSIONS);
            WebDavHandler webDav = new WebDavHandler(hostFactory, configuration);
            webDavContext.setHandler(webDav);
        }

        // A failed start is logged and reported as false rather than thrown; the server and wake
        // lock fields stay assigned.
        try {
            server.start();
        } catch (Exception ex) {
            Log.e("WebSharing", "Failed to start server.", ex);
            return false;
        }
        
        return true;
    }

    /**
     * A wrapper handler to provide basic, global services.
     */
    private class PrimaryHandler extends HandlerWrapper {

        
        /**
         * Acquire and release are paired in try/finally, so the lock count returns to its prior
         * value even when the wrapped handler throws.
         */
        @Override
        public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException, ServletException {
            try {
                // Hold the wake lock while the request is being handled.
                synchronized (wakeLock) {
                    wakeLock.acquire();
                }
                super.handle(target, request, response, dispatch);
            } finally {
                synchronized (wakeLock) {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Does nothing if start was never called or an earlier stop succeeded, because server is
     * nulled afterwards. Turning reference counting off before the release makes one release drop
     * the lock no matter how many acquisitions are outstanding. If server.stop throws, the
     * exception is only logged and both fields keep their values.
     */
    public void stop() {
        if (server != null) {
            try {
                long start = System.currentTimeMillis();
                server.stop();
                Log.d("WebSharing", "ServletContainer stopped in: " + (System.currentTimeMillis() - start) + "ms");
                server = null;
                wakeLock.setReferenceCounted(false);
                wakeLock.release();
                wakeLock = null;
            } catch (Exception ex) {
                Log.e("WebSharing", "Failed to stop server.", ex);
            }
        }
    }
}
