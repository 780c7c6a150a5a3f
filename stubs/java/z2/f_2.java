/*
 * Stand-in for the store billing library, which is not served: a purchase.
 */
package z2;

public class f_2 extends e_2 {
    public f_2(String json) {
        super(json);
    }
}
