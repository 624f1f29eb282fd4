package org.galteza.util;

/**
 * Creates unique identifiers, such as the identifier given to the XMP
 * metadata of a new document.
 */
public class UUID {
	private UUID() {
	}

	/**
	 * Return a new random (version 4) UUID in its standard text form of
	 * 36 characters, for example <code>3b241101-e2bb-4255-8caf-4136c566a962</code>.
	 */
	public static String getUUID() {
		return java.util.UUID.randomUUID().toString();
	}
}
