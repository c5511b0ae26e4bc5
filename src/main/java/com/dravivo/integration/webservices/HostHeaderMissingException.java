/*
 * Checked exception with no added state beyond a fixed serialization version.
 */
package com.dravivo.integration.webservices;

public class HostHeaderMissingException extends Exception {

	private static final long serialVersionUID = 1L;

}
