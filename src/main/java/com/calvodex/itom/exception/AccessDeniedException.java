package com.calvodex.itom.exception;

/**
 * <p>
 * This class represents an exception which is thrown for security and other access related issues.
 * </p>
 *
 */
public class AccessDeniedException extends Exception {

    /**
     * <p>
     * This constructor method creates an instance of <code>AccessDeniedException</code> object.
     * </p>
     */
    public AccessDeniedException() {
        // Callers in this package wrap this exception in a RuntimeException, so it reaches callers
        // unchecked.
        super();
    }

    /**
     * <p>
     * This constructor method creates an instance of <code>AccessDeniedException</code> object with the specified detail message.
     * </p>
     * @param description the detailed message
     */
    public AccessDeniedException(String description) {
        // The message is passed unchanged to Exception, so getMessage returns it as given.
        super(description);
    }
}
