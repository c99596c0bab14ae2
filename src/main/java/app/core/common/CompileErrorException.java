package app.core.common;

/** The project's sources do not compile. */
public class CompileErrorException extends Exception {

    public CompileErrorException(String message) {
        super(message);
    }
}
