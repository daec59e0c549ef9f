/*
 * Stand-in for sun.io.MalformedInputException, a JDK class that current JDKs
 * no longer ship.
 */
package sun.io;

/**
 * Thrown when a character cannot be converted.
 */
public class MalformedInputException extends java.io.CharConversionException {
}
