/*
 * Checked exception that keeps its text in a package-visible field, which subclasses set directly.
 */
package elrinor;

class ElrinorException extends Exception {
    private static final long serialVersionUID = 1L;
    String message;
    
    public ElrinorException () {
        message = "Error: No details available";
    }
    public ElrinorException (String s) {
        message = s;
    }
    /**
     * Returns this field, not Exception's own message.
     */
    public String getMessage () {
        return message;
    }
} // end of ElrinorException class
