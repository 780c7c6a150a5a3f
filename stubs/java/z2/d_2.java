/*
 * Stand-in for the store billing library, which is not served: an owned product.
 */
package z2;

public class d_2 extends e_2 {
    public d_2(String json) {
        super(json);
    }
}
