/*
 * Serves music downloads to authenticated sessions that hold music access. A GET with a
 * comma-separated tracks parameter sends one file directly or zips several. An albums parameter
 * zips every track of each album, with one folder per album when more than one is requested. Ids
 * resolve to file paths through the session Host's AudioManager, for the storage base chosen by
 * the base parameter.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.AudioAlbum;
import nextapp.websharing.host.AudioManager;
import nextapp.websharing.host.AudioQuery;
import nextapp.websharing.host.AudioTrack;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.QueryResult;
import nextapp.websharing.host.StorageBase;

public class AudioDownloadServlet extends AuthenticatedServlet {
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException {
        // tracks wins when both parameters are present; with neither, nothing is written to the
        // response.
        Map parameters = req.getParameterMap();
        if (parameters.containsKey("tracks")) {
            sendTracks(req, resp);
        } else if (parameters.containsKey("albums")) {
            sendAlbums(req, resp);
        }
    }
    
    public int getPermissions() {
        return PERMISSION_AUTHENTICATED | PERMISSION_MUSIC_ACCESS;
    }
    
    private void sendAlbums(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException {
        Connection conn = new Connection(req);
        Host host = getHost(conn);
        AudioManager audioManager = host.getAudioManager();
        String[] albumIdStrings = req.getParameter("albums").split(",");
        StorageBase storageBase = getStorageBase(req);
        
        String outputName = "Albums.zip";
        // For albums=7 the zip is named after that album and tracks sit at the archive root; for
        // albums=7,9 it is Albums.zip with one folder per album name.
        if (albumIdStrings.length == 1) {
            AudioAlbum album = audioManager.getAlbum(storageBase, Integer.parseInt(albumIdStrings[0]));
            outputName = album.getName() + ".zip";
        }
        
        ZipProvider zp = new ZipProvider(host, resp, outputName, false);
        
        // Known limitation: Returns max of 1000 tracks per album.
        for (int i = 0; i < albumIdStrings.length; i++) {
            String folderName;
            if (albumIdStrings.length == 1) {
                folderName = "";
            } else {
                AudioAlbum album = audioManager.getAlbum(storageBase, Integer.parseInt(albumIdStrings[i]));
                folderName = album.getName();
            }
            
            AudioQuery query = AudioQuery.forAlbum(Integer.parseInt(albumIdStrings[i]));
            // Asks for positions 0 up to 1000, so tracks past the first 1000 of an album are left
            // out.
            QueryResult<AudioTrack> tracks = audioManager.getTracks(storageBase, 0, 1000, query);
            AudioTrack[] tracksArray = tracks.getValues();
            for (AudioTrack track : tracksArray) {
                File f = new File(audioManager.getTrackFileName(storageBase, track.getId()));
                zp.writeFile(folderName, f);
            }
        }
        zp.close();
    }
    
    private void sendTracks(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException {
        Connection conn = new Connection(req);
        Host host = getHost(conn);
        AudioManager audioManager = host.getAudioManager();
        
        StorageBase storageBase = getStorageBase(req);
        // Each piece must parse as an integer: "3,,5" splits into "3", "" and "5", and the empty
        // piece makes parseInt throw NumberFormatException.
        String[] trackIdStrings = req.getParameter("tracks").split(",");
        File[] files = new File[trackIdStrings.length];
        for (int i = 0; i < trackIdStrings.length; i++) {
            files[i] = new File(audioManager.getTrackFileName(storageBase, Integer.parseInt(trackIdStrings[i])));
        }
        
        // A single track is sent as a plain file rather than wrapped in a one-entry zip.
        if (files.length == 1) {
            FileProvider.sendFile(resp, files[0], null, true);
        } else {
            ZipProvider.sendFiles(resp, host, "Tracks.zip", files, false);
        }
    }
}
