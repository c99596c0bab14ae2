package app.core.common;

/** A build step could not run (its input is missing). */
public class BuildStepException extends Exception {

    public BuildStepException(String message) {
        super(message);
    }
}
