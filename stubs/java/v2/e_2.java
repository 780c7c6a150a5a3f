/*
 * Stand-in for the store billing library, which is not served: the listener for a payment.
 */
package v2;

import z2.c_2;
import z2.f_2;

public interface e_2 {
    void onPayment(c_2 errorVO, f_2 purchaseVO);
}
