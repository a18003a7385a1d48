/*
 * Lazily created shared instance that asks the service for the in-app product list, handing the
 * delegate both to the operation and to the queue so that it receives the result.
 */
package com.lorsavia.android.TheUpperRoom.ecommerce;

import android.content.Context;

import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSInAppProductListOperation;

public class PurchaseHelper
{
    private static PurchaseHelper instance;

    public static PurchaseHelper getInstance()
    {
        // Created on the first call; later calls return the same object.
        if (instance == null)
            instance = new PurchaseHelper();
        return instance;
    }

    /**
     * Asks the server for this store's in-app products; the delegate gets the list.
     */
    public void requestProductList(LorsaviaService service, ServiceDelegate delegate, Context context)
    {
        // Front of the queue, so the product list is fetched ahead of work already waiting.
        service.addOperationToFrontOfQueue(
                WSInAppProductListOperation.createProductListOperation(context, service, delegate), delegate);
    }
}
