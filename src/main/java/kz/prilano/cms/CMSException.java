package kz.prilano.cms;

/**
 * A CMS structure that cannot be built or read.
 */
public class CMSException extends Exception {

    public CMSException(String message) {
        super(message);
    }
}
