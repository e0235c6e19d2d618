/*
 * Streams one audio track, chosen by the numeric id parameter and the base parameter, to an
 * authenticated session with music access. Because service is overridden, every HTTP method is
 * handled the same way, and a missing or non-numeric id makes parseInt throw
 * NumberFormatException.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.AudioManager;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.StorageBase;

public class AudioServlet extends AuthenticatedServlet {

    protected void service(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
        Connection conn = new Connection(req);
        Host host = getHost(conn);
        AudioManager audioManager = host.getAudioManager();
        
        StorageBase storageBase = getStorageBase(req);
        int id = Integer.parseInt(req.getParameter("id"));
        File f = new File(audioManager.getTrackFileName(storageBase, id));
        FileProvider.sendFile(resp, f, null, false);
    }
    
    @Override
    public int getPermissions() {
        return PERMISSION_AUTHENTICATED | PERMISSION_MUSIC_ACCESS;
    }
}
