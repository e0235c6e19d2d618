/*
 * Keeps one process-wide UploadProcessor, which the setter installs once or the getter creates
 * lazily as a JakartaUploadProcessor.
 */
package nextapp.echo.filetransfer.receiver;

public class UploadProcessorFactory {
    
    private static UploadProcessor instance;

    public static synchronized UploadProcessor getUploadProcessor() {
        if (instance == null) {
            instance = new JakartaUploadProcessor();
        }
        
        return instance;
    }
    
    /**
     * Sets the global <code>UploadProcessor</code> instance.
     * 
     * @param uploadProcessor the instance to set.
     */
    public static synchronized void setUploadProcessor(UploadProcessor uploadProcessor) {
        // Only one assignment is allowed, and getUploadProcessor also fills the slot, so this must
        // be called before the first get or it throws.
        if (instance != null) {
            throw new IllegalStateException("UploadProcessor already configured");
        }
        instance = uploadProcessor;
    }
}
