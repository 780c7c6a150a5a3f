/*
 * Redeclares four inherited callbacks as abstract, each taking an error value first and result
 * data second, so that one concrete subclass must implement all four before it can be passed where
 * any of the interfaces is expected.
 */
package com.zalvovan.samsung;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import v2.b_2;
import v2.c_2;
import v2.d_2;
import v2.e_2;

import z2.f_2;

public abstract class IAPListener implements e_2, c_2, d_2, b_2 {
    @Override
    public abstract void onPayment(@NotNull z2.c_2 errorVO, f_2 purchaseVO);
    @Override
    public abstract void onConsumePurchasedItems(@NotNull z2.c_2 errorVO, @NotNull ArrayList<z2.b_2> consumeList);
    @Override
    public abstract void onGetOwnedProducts(@NotNull z2.c_2 errorVO, @NotNull ArrayList<z2.d_2> ownedList);
    @Override
    public abstract void onGetProducts(@NotNull z2.c_2 errorVO, @NotNull ArrayList<z2.e_2> productList);
}
