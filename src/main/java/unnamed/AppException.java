/*
 * Unchecked exception that carries only a message, with no cause attached.
 */
package unnamed;

public final class AppException extends RuntimeException {
	public AppException(String msg) {
		super(msg);
	}
}
