package org.galteza.pdf2;

import java.io.IOException;

/**
 * An IOException signalling a password problem.
 */

public class PasswordException extends IOException {
	PasswordException(String s) {
		super(s);
	}
}
