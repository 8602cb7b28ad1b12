/*
 * Unchecked exception carrying an int code plus either lookup arguments or a payload. Each
 * constructor fills only its own fields: the code-only form always leaves data null, and the
 * message form always leaves args null.
 */
package live.thearchy.stone.commmon.exception;

/**
 * A business failure. Built from a code alone, its message is the code as text, so the handlers
 * look the text up under that code with the args; built with a message, that message is shown.
 */
public class BusinessException extends RuntimeException {
    private final int code;
    private final Object[] args;
    private final Object data;

    /**
     * Example: new BusinessException(2001, "stone") has the message "2001" and args ["stone"], and
     * the tests expect "stone" to appear in the rendered text.
     */
    public BusinessException(int code, Object... args) {
        super(String.valueOf(code));
        this.code = code;
        this.args = args;
        this.data = null;
    }

    /**
     * A call with a String and one more argument binds here and not to the varargs form, because
     * Java tries fixed-arity overloads first. To pass two lookup args whose first is a String,
     * wrap them in an explicit Object[].
     */
    public BusinessException(int code, String message, Object data) {
        super(message);
        this.code = code;
        this.args = null;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public Object[] getArgs() {
        return args;
    }

    public Object getData() {
        return data;
    }
}
