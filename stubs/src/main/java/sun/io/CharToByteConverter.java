/*
 * Stand-in for sun.io.CharToByteConverter, a JDK class that current JDKs no
 * longer ship; holds only the member that Router calls.
 */
package sun.io;

/**
 * Converts characters to the bytes of one encoding.
 */
public abstract class CharToByteConverter {
/**
 * Converts all of the given characters.
 *
 * @param input the characters
 * @return the bytes
 * @exception MalformedInputException when a character has no byte in the encoding
 */
public abstract byte[] convertAll(char[] input) throws MalformedInputException;
}
