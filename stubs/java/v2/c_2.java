/*
 * Stand-in for the store billing library, which is not served: the listener for consumed items.
 */
package v2;

import java.util.ArrayList;

public interface c_2 {
    void onConsumePurchasedItems(z2.c_2 errorVO, ArrayList<z2.b_2> consumeList);
}
