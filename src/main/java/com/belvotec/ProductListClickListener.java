/*
 * Handles taps in a product list the same way ProductClickListener does, but indexes the fixed
 * list passed to its constructor instead of the store's live list. PurchaseStore.showMessage uses
 * it for its one-product list, whose product is not in the store's list.
 */
package com.belvotec;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;

class ProductListClickListener implements AdapterView.OnItemClickListener
{
    final PurchaseStore manager;

    private final Activity activity;
    private final Context context;
    private final ArrayList productList;

    ProductListClickListener( PurchaseStore aManager, ArrayList productList, Activity activity, Context context )
    {
        this.manager = aManager;
        this.productList = productList;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onItemClick( AdapterView parent, View view, int position, long id )
    {
        // The position must be below the size of this listener's own list. Otherwise no purchase
        // starts and a short toast shows the position.
        if(	( this.productList != null ) && ( position < this.productList.size() ) )
        {
            IapProduct pi = (IapProduct)this.productList.get( position );
            this.manager.launchPurchase( this.activity, pi );
        }
        else if( this.context != null )
            Toast.makeText( this.context, "Wrong product clicked. No purchase made. " + position, 0 ).show();
    }
}
