// Stands in for the Bmob SDK (cn.bmob.v3), a cloud database that can't be had here: the error a request answers.
package cn.bmob.v3.exception;

@SuppressWarnings("serial")
public class BmobException extends Exception {

    private final int errorCode;

    public BmobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "BmobException{code=" + errorCode + ", message=" + getMessage() + "}";
    }
}
