/*
 * Stand-in for the store billing library, which is not served: the listener for the owned list.
 */
package v2;

import java.util.ArrayList;

import z2.c_2;

public interface d_2 {
    void onGetOwnedProducts(c_2 errorVO, ArrayList<z2.d_2> ownedList);
}
