/* Stand-in of the libbox proxy core (io.nekohasekai.libbox), written for this project from its callers. */
package io.nekohasekai.libbox;

/** One DNS question handed to the platform: it answers with success or an error code. */
public final class ExchangeContext {
    private int errorCode;
    private String result;

    public void errorCode(int code) {
        errorCode = code;
    }

    /** Addresses, one a line. */
    public void success(String addresses) {
        result = addresses;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getResult() {
        return result;
    }
}
