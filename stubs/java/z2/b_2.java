/*
 * Stand-in for the store billing library, which is not served: a consumed purchase, kept as its JSON text.
 */
package z2;

public class b_2 {
    private final String json;

    public b_2(String json) {
        this.json = json;
    }

    public String a() {
        return json;
    }
}
