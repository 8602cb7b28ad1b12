/*
 * Mutable bean holding a text code, a message and data of any type, each null until set. The
 * getters make each one a JSON property, which is why the reactive test can read
 * errors[0].data.orderId.
 */
package live.thearchy.stone.commmon.base;

/**
 * One entry of an error body's "errors" list.
 */
public class ResultVO {
    private String code;
    private String message;
    private Object data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
