package netscape.javascript;

/**
 * Stand-in for the Java plug-in's JSException: thrown when an applet has no JavaScript window.
 */
public class JSException extends RuntimeException {

	static final long serialVersionUID = 1L;

	public JSException(String message) {
		super(message);
	}
}
