package jdbc;

/**
 * A backup step failed; the message is meant for the user.
 */
public class BackupException extends Exception {

    public BackupException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause alongside the user-facing message.
     */
    public BackupException(String message, Throwable cause) {
        super(message, cause);
    }
}
