/*
 * A PurchaseManager whose bind, purchase, consume and restore calls do nothing.
 */
package com.rensazo.camu;

import android.content.Context;

public class DummyStore extends PurchaseManager
{
    public DummyStore() {
    }

    @Override
    public void bind() {

    }

    @Override
    public void unbind() {

    }

    @Override
    public ProductResponse []  requestProductDetails(Context ctx, String [] products) {
        // Callers receive null rather than an empty array.
        return null;
    }

    @Override
    public void buy(Context ctx, String item) {

    }

    @Override
    public void consume(Context ctx, String item)
    {

    }

    @Override
    public void restorePurchases(Context ctx, boolean fromBackground) {

    }
}
