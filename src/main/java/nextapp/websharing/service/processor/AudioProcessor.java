/*
 * Answers audio requests by handing each child of the request element to a ProcessorFactory that
 * holds two nested processors, one for "list" and one for "upload-store". The list processor reads
 * a type and an index range, queries the host's AudioManager for one storage base, and writes a
 * paged list of albums, artists, playlists or tracks into a new response element. The upload-store
 * processor finds a finished upload by its id, moves each uploaded file into a new folder under
 * "Music/" on the chosen storage base, asks the host to scan the moved files, and answers "ok" or
 * "error".
 */
package nextapp.websharing.service.processor;

import java.io.File;

import nextapp.echo.filetransfer.model.Upload;
import nextapp.echo.filetransfer.model.UploadProcess;
import nextapp.echo.filetransfer.receiver.UploadProcessManager;
import nextapp.websharing.host.AudioAlbum;
import nextapp.websharing.host.AudioArtist;
import nextapp.websharing.host.AudioManager;
import nextapp.websharing.host.AudioPlaylist;
import nextapp.websharing.host.AudioQuery;
import nextapp.websharing.host.AudioTrack;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.QueryResult;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.service.AccessDeniedException;
import nextapp.websharing.service.Context;
import nextapp.websharing.service.Processor;
import nextapp.websharing.service.ProcessorFactory;
import nextapp.websharing.service.Synchronizer;
import nextapp.websharing.util.DomUtil;
import nextapp.websharing.util.FileUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AudioProcessor implements Processor {
    
    /**
     * Holds the nested processors for the lifetime of this instance; the constructor fills it, and
     * process only delegates to it.
     */
    private ProcessorFactory processorFactory = new ProcessorFactory();
    
    public AudioProcessor() {
        processorFactory.register(new ListProcessor());
        processorFactory.register(new UploadStoreProcessor());
    }
    
    public String getName() {
        return "audio";
    }
    
    public void process(Context context, Element dir)
    throws AccessDeniedException, HostException {
        processorFactory.processContent(context, dir);
    }
    
    public int getPermissions() {
        // Combines the authenticated flag and the music-access flag into one mask; the nested
        // processors build their own masks from this value.
        return PERMISSION_AUTHENTICATED | PERMISSION_MUSIC_ACCESS;
    }
    
    private class ListProcessor implements Processor {

        public String getName() {
            return "list";
        }

        public int getPermissions() {
            // Listing reuses the outer mask, so any caller allowed into audio can also list.
            return AudioProcessor.this.getPermissions();
        }

        public void process(Context context, Element list)
        throws AccessDeniedException, HostException {
            // A missing attribute reads as an empty string under DOM, which matches no branch and
            // ends in the HostException below.
            String type = list.getAttribute("type");
            if ("tracks".equals(type)) {
                processTracks(context, list);
            } else if ("artists".equals(type)) {
                processArtists(context, list);
            } else if ("albums".equals(type)) {
                processAlbums(context, list);
            } else if ("playlists".equals(type)) {
                processPlaylists(context, list);
            } else {
                throw new HostException("Illegal list type: " + type, null);
            }
        }

        private void processAlbums(Context context, Element list) {
            Host host = context.getHost();
            AudioManager audioManager = host.getAudioManager();
            
            // The range comes straight from the request; a missing or non-numeric attribute makes
            // parseInt throw NumberFormatException, which is unchecked and leaves this method
            // before any response element is added.
            int startIndex = Integer.parseInt(list.getAttribute("start-index"));
            int endIndex = Integer.parseInt(list.getAttribute("end-index"));
            StorageBase storageBase = Synchronizer.getStorageBase(list);

            Element response = context.addResponseElement();
            Document document = response.getOwnerDocument();
            Element albumList = document.createElement("album-list");
            // The start and end indexes are passed through unchanged, so AudioManager decides how
            // the range is clipped.
            QueryResult<AudioAlbum> qr = audioManager.getAlbums(storageBase, startIndex, endIndex);
            // The attributes echo the QueryResult rather than the request, so the client sees the
            // count and range actually returned.
            albumList.setAttribute("count", Integer.toString(qr.getCount()));
            albumList.setAttribute("start-index", Integer.toString(qr.getStartIndex()));
            albumList.setAttribute("end-index", Integer.toString(qr.getEndIndex()));
            for (AudioAlbum album:qr.getValues()) {
                Element item = document.createElement("item");
                DomUtil.setPropertyElementValue(item, "id", Integer.toString(album.getId()));
                DomUtil.setPropertyElementValue(item, "name", album.getName());
                DomUtil.setPropertyElementValue(item, "artist", album.getArtist());
                // The art property gets "1" when the album has art and null otherwise.
                DomUtil.setPropertyElementValue(item, "art", album.hasArt() ? "1" : null);
                albumList.appendChild(item);
            }
            response.appendChild(albumList);
        }
        
        private void processArtists(Context context, Element list) {
            Host host = context.getHost();
            AudioManager audioManager = host.getAudioManager();
            
            int startIndex = Integer.parseInt(list.getAttribute("start-index"));
            int endIndex = Integer.parseInt(list.getAttribute("end-index"));
            // Same paging and storage-base steps as albums; only the query and the per-item
            // properties differ.
            StorageBase storageBase = Synchronizer.getStorageBase(list);

            Element response = context.addResponseElement();
            Document document = response.getOwnerDocument();
            Element artistList = document.createElement("artist-list");
            QueryResult<AudioArtist> qr = audioManager.getArtists(storageBase, startIndex, endIndex);
            artistList.setAttribute("count", Integer.toString(qr.getCount()));
            artistList.setAttribute("start-index", Integer.toString(qr.getStartIndex()));
            artistList.setAttribute("end-index", Integer.toString(qr.getEndIndex()));
            for (AudioArtist artist:qr.getValues()) {
                Element item = document.createElement("item");
                DomUtil.setPropertyElementValue(item, "id", Integer.toString(artist.getId()));
                DomUtil.setPropertyElementValue(item, "name", artist.getName());
                artistList.appendChild(item);
            }
            response.appendChild(artistList);
        }

        private void processPlaylists(Context context, Element list) {
            Host host = context.getHost();
            AudioManager audioManager = host.getAudioManager();
            
            int startIndex = Integer.parseInt(list.getAttribute("start-index"));
            int endIndex = Integer.parseInt(list.getAttribute("end-index"));
            StorageBase storageBase = Synchronizer.getStorageBase(list);
            
            Element response = context.addResponseElement();
            Document document = response.getOwnerDocument();
            Element playlistList = document.createElement("playlist-list");
            QueryResult<AudioPlaylist> qr = audioManager.getPlaylists(storageBase, startIndex, endIndex);
            playlistList.setAttribute("count", Integer.toString(qr.getCount()));
            playlistList.setAttribute("start-index", Integer.toString(qr.getStartIndex()));
            playlistList.setAttribute("end-index", Integer.toString(qr.getEndIndex()));
            for (AudioPlaylist playlist:qr.getValues()) {
                Element item = document.createElement("item");
                DomUtil.setPropertyElementValue(item, "id", Integer.toString(playlist.getId()));
                DomUtil.setPropertyElementValue(item, "name", playlist.getName());
                playlistList.appendChild(item);
            }
            response.appendChild(playlistList);
        }
        
        private void processTracks(Context context, Element list) {
            Host host = context.getHost();
            AudioManager audioManager = host.getAudioManager();

            int startIndex = Integer.parseInt(list.getAttribute("start-index"));
            int endIndex = Integer.parseInt(list.getAttribute("end-index"));
            StorageBase storageBase = Synchronizer.getStorageBase(list);
            
            // The filter is picked by precedence: an album id wins over an artist id, which wins
            // over a playlist id, and only the first property found is parsed.
            AudioQuery query = null;
            String value;
            value = DomUtil.getPropertyElementValue(list, "album");
            if (value != null) {
                // A non-numeric id throws NumberFormatException here, before a response element is
                // added.
                query = AudioQuery.forAlbum(Integer.parseInt(value));
            } else {
                value = DomUtil.getPropertyElementValue(list, "artist");
                if (value != null) {
                    query = AudioQuery.forArtist(Integer.parseInt(value));
                } else {
                    value = DomUtil.getPropertyElementValue(list, "playlist");
                    if (value != null) {
                        query = AudioQuery.forPlaylist(Integer.parseInt(value));
                    }
                }
            }

            // When none of the three properties is present, query stays null and is passed to
            // getTracks as is.
            Element response = context.addResponseElement();
            Document document = response.getOwnerDocument();
            Element trackList = document.createElement("track-list");
            QueryResult<AudioTrack> qr = audioManager.getTracks(storageBase, startIndex, endIndex, query);
            trackList.setAttribute("count", Integer.toString(qr.getCount()));
            trackList.setAttribute("start-index", Integer.toString(qr.getStartIndex()));
            trackList.setAttribute("end-index", Integer.toString(qr.getEndIndex()));
            for (AudioTrack track:qr.getValues()) {
                Element item = document.createElement("item");
                DomUtil.setPropertyElementValue(item, "id", Integer.toString(track.getId()));
                DomUtil.setPropertyElementValue(item, "artist", track.getArtist());
                DomUtil.setPropertyElementValue(item, "album", track.getAlbum());
                DomUtil.setPropertyElementValue(item, "name", track.getName());
                // The duration is written as the plain integer from AudioTrack, with no unit
                // conversion.
                DomUtil.setPropertyElementValue(item, "duration", Integer.toString(track.getDuration()));
                String type = track.getContentType();
                if (type != null) {
                    // Strips only the "audio/" prefix, e.g. "audio/mpeg" becomes "mpeg", while a
                    // type such as "application/ogg" is kept whole; a null type writes no type
                    // property at all.
                    if (type.startsWith("audio/")) {
                        type = type.substring(6);
                    }
                    DomUtil.setPropertyElementValue(item, "type", type);
                }
                trackList.appendChild(item);
            }
            response.appendChild(trackList);
        }
    }
    
    private class UploadStoreProcessor implements Processor {
        
        public String getName() {
            return "upload-store";
        }
        
        public void process(Context context, Element uploadStore)
        throws AccessDeniedException, HostException {
            System.err.println("****UPLOADSTORE");
            Element response = context.addResponseElement();
            
            Host host = context.getHost();
            String uploadId = DomUtil.getPropertyElementValue(uploadStore, "upload-id");
            // A null result means no upload is known under this id for the request, and the
            // response becomes "error" without touching storage.
            UploadProcess uploadProcess = UploadProcessManager.get(context.getConnection().getRequest(), uploadId, false);
            if (uploadProcess == null) {
                DomUtil.setElementText(response, "error");
                System.err.println("Upload store, not found: " + uploadId);
            } else {
                
                StorageBase base = Synchronizer.getStorageBase(uploadStore);
                
                // uploadedFiles lines up index by index with uploads, so a file that could not be
                // moved leaves a null in its slot.
                Upload[] uploads = uploadProcess.getUploads();
                File[] uploadedFiles = new File[uploads.length];
                String storagePath = "Music/";
                File baseStorageDirectory = host.getSystemStoragePath(base, storagePath);
                // Each store request gets a new folder named from the current time in base 36,
                // e.g. 1000 ms gives "WSUpload_rs", so files from separate requests land in
                // separate folders.
                File storageDirectory = new File(baseStorageDirectory, "WSUpload_" + Long.toString(System.currentTimeMillis(), 36));
                if (!storageDirectory.exists()) storageDirectory.mkdirs();
                
                // If the directory could not be created, no file is moved, the array passed to
                // scanMedia holds only nulls, and the response is "error".
                boolean stored = storageDirectory.exists();
                if (stored) {
                    for (int i = 0; i < uploads.length; ++i) {
                        File tempFile = uploads[i].getFile();
                        // The folder is checked again for every file; if it has vanished or is not
                        // writable, the target falls back to the temp file's own folder, and later
                        // files go there too.
                        if ((!storageDirectory.exists()) || (!storageDirectory.canWrite())) storageDirectory = tempFile.getParentFile();
                        
                        // resolveNameConflict is applied to the target, so two uploads with the
                        // same file name in one request are not both renamed onto one path.
                        File targetFile = FileUtil.resolveNameConflict(new File(storageDirectory, 
                                getLocalFileName(uploads[i].getFileName(), tempFile)));
                        // A failed move leaves the file in the upload cache, unscanned, and makes the
                        // response "error".
                        if (tempFile.renameTo(targetFile)) {
                            uploadedFiles[i] = targetFile;
                        } else {
                            stored = false;
                        }
                    }
                }
                
                // Only successfully moved files hold entries here; the whole array is passed,
                // nulls included, even when some moves failed.
                host.scanMedia(uploadedFiles);
    
                // The answer is "ok" only if the folder existed and every rename succeeded.
                DomUtil.setElementText(response, stored ? "ok" : "error");
            }
        }
        
        public int getPermissions() {
            // Storing uploads requires the base audio permissions plus music update, so listing
            // rights alone are not enough.
            return AudioProcessor.this.getPermissions() | PERMISSION_MUSIC_UPDATE;
        }
        
        /**
         * Derives the stored name from the client's file name, keeping only its last path
         * component, e.g. "a/b/song.mp3" becomes "song.mp3", so the target stays inside
         * storageDirectory. An empty name, "." or ".." would name the folder itself or its parent,
         * so the temp file's own name is used instead.
         */
        private String getLocalFileName(String fileName, File tempFile) {
            String name = new File(fileName).getName();
            if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
                name = tempFile.getName();
            }
            return name;
        }
    }
}
