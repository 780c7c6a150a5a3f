/*
 * Stand-in for the store billing library, which is not served: a request's outcome, code 0 for success.
 */
package z2;

public class c_2 {
    private final int code;
    private final String message;

    public c_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String a() {
        return message;
    }

    public int b() {
        return code;
    }
}
