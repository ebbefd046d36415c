package com.calvodex.itom.exception;

/**
 * <p>
 * This class represents an exception which is thrown for invalid data.
 * </p>
 *
 */
public class InvalidDataException extends Exception {

    /**
     * <p>
     * This constructor method creates an instance of <code>InvalidDataException</code> object.
     * </p>
     */
    public InvalidDataException() {
        // Callers in this package usually wrap this exception in a RuntimeException rather than
        // declaring it.
        super();
    }

    /**
     * <p>
     * This constructor method creates an instance of <code>InvalidDataException</code> object with the specified detail message.
     * </p>
     * @param description the detailed message
     */
    public InvalidDataException(String description) {
        // The message usually carries the toString of the address lookup failure.
        super(description);
    }
}
