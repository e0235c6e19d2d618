package nextapp.websharing.service;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.AudioManager;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.util.IOUtil;
import nextapp.websharing.util.ImageUtil;

/**
 * Sends the album art of the album given by "id"; an album without art gets a white placeholder
 * PNG, as image thumbnails do.
 */
public class AudioArtServlet extends AuthenticatedServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        AudioManager audioManager = host.getAudioManager();

        StorageBase storageBase = getStorageBase(request);
        // A missing or non-numeric id throws NumberFormatException.
        int id = Integer.parseInt(request.getParameter("id"));
        // Looking the album up records where its art is kept, so getAlbumArt can find it.
        audioManager.getAlbum(storageBase, id);
        // A null stream means the album has no art, and the placeholder is sent instead.
        InputStream in = audioManager.getAlbumArt(storageBase, id);
        if (in == null) {
            // The placeholder is PNG and real art is JPEG, so the content type is set in each
            // branch, before any body is written.
            response.setContentType("image/png");
            IOUtil.pipe(ImageUtil.getWhitePng(), response.getOutputStream());
        } else {
            response.setContentType("image/jpeg");
            IOUtil.pipe(in, response.getOutputStream());
        }
    }

    @Override
    public int getPermissions() {
        // Both bits are needed: an authenticated user with music access.
        return PERMISSION_AUTHENTICATED | PERMISSION_MUSIC_ACCESS;
    }
}
