package app.core.common;

/** A build ran out of memory; the message is shown to the user. */
public class LowMemoryException extends RuntimeException {

    public LowMemoryException(String message) {
        super(message);
    }
}
