/*
 * Stand-in for the store billing library, which is not served: the listener for product details.
 */
package v2;

import java.util.ArrayList;

import z2.c_2;
import z2.e_2;

public interface b_2 {
    void onGetProducts(c_2 errorVO, ArrayList<e_2> productList);
}
