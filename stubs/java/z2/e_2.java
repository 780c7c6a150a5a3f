/*
 * Stand-in for the store billing library, which is not served: a product, kept as its JSON text.
 */
package z2;

public class e_2 {
    private final String json;

    public e_2(String json) {
        this.json = json;
    }

    public String k() {
        return json;
    }
}
