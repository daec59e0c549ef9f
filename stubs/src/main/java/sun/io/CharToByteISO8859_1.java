/*
 * Stand-in for sun.io.CharToByteISO8859_1, a JDK class that current JDKs no
 * longer ship; holds only the member that Router calls.
 */
package sun.io;

/**
 * Converts characters to ISO-8859-1 bytes.
 */
public class CharToByteISO8859_1 extends CharToByteConverter {
/**
 * Returns one byte per character.
 *
 * @param input the characters
 * @return the ISO-8859-1 bytes
 * @exception MalformedInputException for a character above 0xFF
 */
public byte[] convertAll(char[] input) throws MalformedInputException {
	byte[] output = new byte[input.length];
	for (int i = 0; i < input.length; i++) {
		if (input[i] > 0xFF) {
			throw new MalformedInputException();
		}
		output[i] = (byte) input[i];
	}
	return output;
}
}
