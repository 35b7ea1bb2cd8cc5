/*
 * Stores the given text in the inherited field that getMessage returns.
 */
package elrinor;

class BadImageFormatException extends ElrinorException {
    private static final long serialVersionUID = 1L;

    public BadImageFormatException (String s) {
        message = s;
    }

} // end of BadImageFormatException class
