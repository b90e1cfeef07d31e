package unique.packagename.attachement;

/**
 * The attachment files of chat events.
 */
public class AttachmentDownloader {

    private AttachmentDownloader() {
    }

    /** Which file of an attachment: the original. */
    public enum Type {
        ORIG
    }
}
